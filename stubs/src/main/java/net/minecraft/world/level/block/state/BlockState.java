// Stand-in for Minecraft's block state: its block, air-ness and a full-cube or empty shape.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;

    public BlockState(Block block) { this.block = block; }

    public Block getBlock() { return block; }

    public boolean is(Block other) { return block == other; }

    public boolean isAir() { return block.isAir(); }

    public boolean hasBlockEntity() { return block.hasBlockEntity(); }

    /**
     * Every non-air block is a full cube here, unlike Minecraft's per-block shapes.
     */
    public VoxelShape getCollisionShape(Level level, BlockPos pos) { return isAir() ? VoxelShape.EMPTY : VoxelShape.BLOCK; }

    @Override
    public String toString() { return "Block{" + net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(block) + "}"; }
}
