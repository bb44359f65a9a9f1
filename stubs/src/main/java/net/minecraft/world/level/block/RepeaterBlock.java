// Stand-in for Minecraft's RepeaterBlock (an interactive block; only its class is tested).
package net.minecraft.world.level.block;

public class RepeaterBlock extends Block {
    public RepeaterBlock(Properties p) { super(p); }
}
