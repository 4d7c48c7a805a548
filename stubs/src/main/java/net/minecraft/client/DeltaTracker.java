// Stand-in for Minecraft's DeltaTracker: the partial tick of a frame; frames here fall on whole ticks.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = new DeltaTracker() {
        @Override public float getGameTimeDeltaTicks() { return 0; }
        @Override public float getGameTimeDeltaPartialTick(boolean runsNormally) { return 0; }
        @Override public float getRealtimeDeltaTicks() { return 0; }
    };
    DeltaTracker ONE = new DeltaTracker() {
        @Override public float getGameTimeDeltaTicks() { return 1; }
        @Override public float getGameTimeDeltaPartialTick(boolean runsNormally) { return 1; }
        @Override public float getRealtimeDeltaTicks() { return 1; }
    };

    float getGameTimeDeltaTicks();
    float getGameTimeDeltaPartialTick(boolean runsNormally);
    float getRealtimeDeltaTicks();
}
