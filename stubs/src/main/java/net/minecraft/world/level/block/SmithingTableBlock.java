// Stand-in for Minecraft's SmithingTableBlock (an interactive block; only its class is tested).
package net.minecraft.world.level.block;

public class SmithingTableBlock extends Block {
    public SmithingTableBlock(Properties p) { super(p); }
}
