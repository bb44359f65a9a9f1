// Stand-in for Minecraft's CakeBlock (an interactive block; only its class is tested).
package net.minecraft.world.level.block;

public class CakeBlock extends Block {
    public CakeBlock(Properties p) { super(p); }
}
