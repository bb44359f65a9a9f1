// Stand-in for Minecraft's LeverBlock (an interactive block; only its class is tested).
package net.minecraft.world.level.block;

public class LeverBlock extends Block {
    public LeverBlock(Properties p) { super(p); }
}
