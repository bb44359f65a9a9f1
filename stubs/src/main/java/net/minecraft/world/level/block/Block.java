// Stand-in for Minecraft's Block: a default state; solid unless it is air.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final BlockState defaultState;

    /**
     * Each block has one state here, unlike Minecraft, which can build many.
     */
    public Block(Properties properties) { defaultState = new BlockState(this); }

    public final BlockState defaultBlockState() { return defaultState; }

    public boolean isAir() { return false; }

    public boolean hasBlockEntity() { return false; }

    public static class Properties {
        public static Properties of() { return new Properties(); }
    }
}
