// Stand-in for Minecraft's LoomBlock (an interactive block; only its class is tested).
package net.minecraft.world.level.block;

public class LoomBlock extends Block {
    public LoomBlock(Properties p) { super(p); }
}
