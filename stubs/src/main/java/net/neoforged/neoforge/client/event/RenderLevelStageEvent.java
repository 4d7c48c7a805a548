// Stand-in for NeoForge's RenderLevelStageEvent: game-bus event at a stage of drawing the world.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.neoforged.bus.api.Event;

public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final PoseStack poseStack;
    private final Camera camera;

    public RenderLevelStageEvent(Stage stage, PoseStack poseStack, Camera camera) {
        this.stage = stage;
        this.poseStack = poseStack;
        this.camera = camera;
    }

    public Stage getStage() { return stage; }
    public PoseStack getPoseStack() { return poseStack; }
    public Camera getCamera() { return camera; }

    /** A point in the world's drawing at which the event fires. */
    public static final class Stage {
        /** After translucent blocks (water, glass) are drawn. */
        public static final Stage AFTER_TRANSLUCENT_BLOCKS = new Stage();

        /**
         * Only this stage exists; NeoForge defines many more.
         */
        private Stage() {
        }
    }
}
