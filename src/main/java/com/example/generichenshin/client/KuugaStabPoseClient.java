/*
 * Keeps, per entity id, a timed window measured in GUI ticks during which the stab pose plays.
 * handle records the window's start and end from a packet. sampleAnimTime turns elapsed ticks into
 * seconds of animation, or returns -1 when no window is active, dropping expired entries as it
 * finds them. isStabbing just checks that result.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.network.KuugaStabPosePacket;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class KuugaStabPoseClient {

    private static final Map<Integer, Integer> STAB_UNTIL = new ConcurrentHashMap<>();
    private static final Map<Integer, Integer> STAB_START = new ConcurrentHashMap<>();

    private static final double WINDOW_ANIM_START = 0.0;
    private static final double WINDOW_ANIM_END = 1.2917;

    private KuugaStabPoseClient() {}

    public static void handle(KuugaStabPosePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                int now = Minecraft.getInstance().gui.getGuiTicks();
                // At least one tick is granted, so a zero or negative count still opens a window;
                // with now 100 and 10 active ticks, the window ends at 110.
                int until = now + Math.max(1, packet.activeTicks());
                STAB_UNTIL.put(packet.entityId(), until);
                STAB_START.put(packet.entityId(), now);
                GenericHenshinMod.LOGGER.debug("Kuuga stab pose window for entity {} ({}t)",
                        packet.entityId(), packet.activeTicks());
            } catch (Throwable t) {
                GenericHenshinMod.LOGGER.debug("Kuuga stab pose handler failed: {}", t.toString());
            }
        });
    }

    public static boolean isStabbing(int entityId) {
        return sampleAnimTime(entityId) >= 0.0;
    }

    public static double sampleAnimTime(int entityId) {
        Integer until = STAB_UNTIL.get(entityId);
        if (until == null) return -1.0;
        int now = Minecraft.getInstance().gui.getGuiTicks();
        if (now >= until) {
            STAB_UNTIL.remove(entityId);
            STAB_START.remove(entityId);
            return -1.0;
        }
        Integer start = STAB_START.get(entityId);
        if (start == null) return WINDOW_ANIM_START;
        // Ticks are converted at 20 per second and clamped to the animation's end: 30 elapsed
        // ticks give 1.5 s, which is returned as 1.2917.
        double elapsed = (now - start) / 20.0;
        return Math.min(WINDOW_ANIM_START + elapsed, WINDOW_ANIM_END);
    }

    public static void clear(int entityId) {
        STAB_UNTIL.remove(entityId);
        STAB_START.remove(entityId);
    }
}
