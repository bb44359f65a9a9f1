// Stand-in for Minecraft's ComparatorBlock (an interactive block; only its class is tested).
package net.minecraft.world.level.block;

public class ComparatorBlock extends Block {
    public ComparatorBlock(Properties p) { super(p); }
}
