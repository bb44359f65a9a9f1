// Stand-in for Minecraft's FenceGateBlock (an interactive block; only its class is tested).
package net.minecraft.world.level.block;

public class FenceGateBlock extends Block {
    public FenceGateBlock(Properties p) { super(p); }
}
