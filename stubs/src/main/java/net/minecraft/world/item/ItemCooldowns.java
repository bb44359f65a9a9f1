// Stand-in for Minecraft's per-item cooldowns (field names as the game's, read by reflection).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike the game's, addCooldown here tells no one; the game calls onCooldownStarted, which the
 * server uses to notify the client.
 */
public class ItemCooldowns {
    private final Map<Item, CooldownInstance> cooldowns = new HashMap<>();
    private int tickCount;

    public boolean isOnCooldown(Item item) { return getCooldownPercent(item, 0) > 0; }

    public float getCooldownPercent(Item item, float partialTick) {
        CooldownInstance c = cooldowns.get(item);
        if (c == null) return 0;
        float total = c.endTime - c.startTime;
        float left = c.endTime - (tickCount + partialTick);
        return Math.max(0, Math.min(1, left / total));
    }

    public void tick() {
        tickCount++;
        cooldowns.values().removeIf(c -> c.endTime <= tickCount);
    }

    public void addCooldown(Item item, int ticks) { cooldowns.put(item, new CooldownInstance(tickCount, tickCount + ticks)); }

    static class CooldownInstance {
        final int startTime;
        final int endTime;

        CooldownInstance(int startTime, int endTime) {
            this.startTime = startTime;
            this.endTime = endTime;
        }
    }
}
