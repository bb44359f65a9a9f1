// Stand-in for Minecraft's ScaffoldingBlock (an interactive block; only its class is tested).
package net.minecraft.world.level.block;

public class ScaffoldingBlock extends Block {
    public ScaffoldingBlock(Properties p) { super(p); }
}
