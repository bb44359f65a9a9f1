// Stand-in for Minecraft's frame timing (the host renders whole ticks).
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = new DeltaTracker() {};

    /**
     * Always 1 here, ignoring the argument; Minecraft's tracker gives the fraction of a tick
     * passed.
     */
    default float getGameTimeDeltaPartialTick(boolean runsNormally) { return 1.0f; }
}
