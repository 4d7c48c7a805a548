// Stand-in for Minecraft's EntityRenderDispatcher: only the F3+B hit-box switch; entities draw nothing.
package net.minecraft.client.renderer.entity;

public class EntityRenderDispatcher {
    private boolean renderHitBoxes;

    public boolean shouldRenderHitBoxes() { return renderHitBoxes; }
    public void setRenderHitBoxes(boolean renderHitBoxes) { this.renderHitBoxes = renderHitBoxes; }
}
