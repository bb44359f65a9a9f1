/*
 * Wraps the optional timeclock mod. Every call checks isLoaded first and, when the mod is absent,
 * returns the neutral result: false, or a time scale of 1.
 */
package com.example.generichenshin.compat;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import timeclock.api.TimeClock;

/**
 * 可选模组 timeclock 的封装：子弹时间（整个维度减速，发动者除外）与时停。
 * 未安装时一律降级（不减速、不暂停、时间倍率 1）。
 */
public final class TimeclockCompat {

    /**
     * Null means not probed yet. volatile makes a finished probe visible to all threads.
     */
    private static volatile Boolean loaded;

    private TimeclockCompat() {}

    public static boolean isLoaded() {
        if (loaded == null) {
            // Probing by class name avoids linking TimeClock when the mod is absent. Two first
            // calls at once may both probe, and both store the same answer.
            try {
                Class.forName("timeclock.api.TimeClock");
                loaded = true;
            } catch (Throwable t) {
                loaded = false;
            }
        }
        return loaded;
    }

    /** 子弹时间：维度按 virtualTickRate（tick/秒）运行 durationTicks，player 保持正常速度。 */
    public static boolean startBulletTime(Level level, ServerPlayer player, int durationTicks, float virtualTickRate) {
        // The && short-circuit means TimeClock is only touched after the probe has succeeded.
        return isLoaded() && TimeClock.slow(level, player, durationTicks, virtualTickRate);
    }

    /** 时停：维度暂停 durationTicks，player 不受影响。 */
    public static boolean pauseTime(Level level, ServerPlayer player, int durationTicks) {
        return isLoaded() && TimeClock.pause(level, player, durationTicks);
    }

    public static boolean isTimePaused(Level level) {
        return isLoaded() && TimeClock.isPaused(level);
    }

    public static float getTimeScale(Level level) {
        return isLoaded() ? TimeClock.timeScale(level) : 1f;
    }
}
