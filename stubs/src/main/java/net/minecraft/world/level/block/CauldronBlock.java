// Stand-in for Minecraft's CauldronBlock (an interactive block; only its class is tested).
package net.minecraft.world.level.block;

public class CauldronBlock extends Block {
    public CauldronBlock(Properties p) { super(p); }
}
