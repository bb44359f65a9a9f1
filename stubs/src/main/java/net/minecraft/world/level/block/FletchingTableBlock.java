// Stand-in for Minecraft's FletchingTableBlock (an interactive block; only its class is tested).
package net.minecraft.world.level.block;

public class FletchingTableBlock extends Block {
    public FletchingTableBlock(Properties p) { super(p); }
}
