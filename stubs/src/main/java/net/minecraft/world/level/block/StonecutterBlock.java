// Stand-in for Minecraft's StonecutterBlock (an interactive block; only its class is tested).
package net.minecraft.world.level.block;

public class StonecutterBlock extends Block {
    public StonecutterBlock(Properties p) { super(p); }
}
