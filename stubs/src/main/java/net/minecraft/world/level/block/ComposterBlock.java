// Stand-in for Minecraft's ComposterBlock (an interactive block; only its class is tested).
package net.minecraft.world.level.block;

public class ComposterBlock extends Block {
    public ComposterBlock(Properties p) { super(p); }
}
