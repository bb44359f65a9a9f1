// Stand-in for Minecraft's BellBlock (an interactive block; only its class is tested).
package net.minecraft.world.level.block;

public class BellBlock extends Block {
    public BellBlock(Properties p) { super(p); }
}
