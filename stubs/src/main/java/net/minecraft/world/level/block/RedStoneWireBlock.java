// Stand-in for Minecraft's RedStoneWireBlock (an interactive block; only its class is tested).
package net.minecraft.world.level.block;

public class RedStoneWireBlock extends Block {
    public RedStoneWireBlock(Properties p) { super(p); }
}
