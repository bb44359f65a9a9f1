// Stand-in for the optional "timeclock" mod (reached through TimeclockCompat): per-level slow
// motion and time pause. The host honours it: tickLevel(level) once per level tick, and an entity
// of that level ticks only when shouldTick(entity) is true.
package timeclock.api;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class TimeClock {
    /** every: 0 = paused, n = entities tick once every n level ticks; free entities tick always. */
    private static final class State {
        final int every;
        int left;
        long count;
        final Set<UUID> free = ConcurrentHashMap.newKeySet();

        State(int every, int left) { this.every = every; this.left = left; }
    }

    private static final Map<ResourceKey<Level>, State> STATES = new ConcurrentHashMap<>();

    private TimeClock() {}

    /** Slows the level to tickRate ticks a second for ticks level ticks; exempt keeps full speed. */
    public static boolean slow(Level level, Entity exempt, int ticks, float tickRate) {
        return start(level, exempt, ticks, Math.max(1, Math.round(20f / tickRate)));
    }

    /** Pauses the level for ticks level ticks; exempt keeps moving. */
    public static boolean pause(Level level, Entity exempt, int ticks) {
        return start(level, exempt, ticks, 0);
    }

    private static boolean start(Level level, Entity exempt, int ticks, int every) {
        if (ticks <= 0) return false;
        State old = STATES.get(level.dimension());
        // A running pause is not turned into slow motion.
        if (old != null && old.every == 0 && every != 0) return false;
        State s = new State(every, ticks);
        if (old != null && old.every == every) s.free.addAll(old.free);
        s.free.add(exempt.getUUID());
        STATES.put(level.dimension(), s);
        return true;
    }

    public static boolean isPaused(Level level) {
        State s = STATES.get(level.dimension());
        return s != null && s.every == 0;
    }

    /** 1 = normal, 0 = paused, 1/n while slowed. */
    public static float timeScale(Level level) {
        State s = STATES.get(level.dimension());
        return s == null ? 1f : s.every == 0 ? 0f : 1f / s.every;
    }

    /** Host: a level's slow motion or pause ends when its world closes. */
    public static void unload(Level level) {
        STATES.remove(level.dimension());
    }

    /** Host: once per tick of the level, before its entities tick. */
    public static void tickLevel(Level level) {
        State s = STATES.get(level.dimension());
        if (s == null) return;
        s.count++;
        if (--s.left <= 0) STATES.remove(level.dimension(), s);
    }

    /** Host: whether this entity ticks in the current tick of its level. */
    public static boolean shouldTick(Entity entity) {
        State s = STATES.get(entity.level().dimension());
        return s == null || s.free.contains(entity.getUUID()) || s.every > 0 && s.count % s.every == 0;
    }
}
