// Stand-in for Minecraft's DeltaTracker: the partial tick of a frame; frames here fall on whole ticks.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = new DeltaTracker() {
        @Override public float getGameTimeDeltaPartialTick(boolean runsNormally) { return 0; }
    };

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
