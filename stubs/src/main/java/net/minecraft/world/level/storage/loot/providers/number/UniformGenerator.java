// Stand-in for Minecraft's uniform loot number.
package net.minecraft.world.level.storage.loot.providers.number;

import net.minecraft.util.Mth;
import net.minecraft.world.level.storage.loot.LootContext;

public record UniformGenerator(float min, float max) implements NumberProvider {
    public static UniformGenerator between(float min, float max) { return new UniformGenerator(min, max); }

    @Override
    public float getFloat(LootContext context) { return Mth.nextFloat(context.getRandom(), min, max); }

    /**
     * Here the bounds are floored, whereas vanilla rounds them, so between(0.5, 2.5) gives 0 to 2
     * here but 1 to 3 in vanilla.
     */
    @Override
    public int getInt(LootContext context) { return Mth.nextInt(context.getRandom(), Mth.floor(min), Mth.floor(max)); }
}
