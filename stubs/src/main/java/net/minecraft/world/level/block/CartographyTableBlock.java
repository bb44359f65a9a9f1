// Stand-in for Minecraft's CartographyTableBlock (an interactive block; only its class is tested).
package net.minecraft.world.level.block;

public class CartographyTableBlock extends Block {
    public CartographyTableBlock(Properties p) { super(p); }
}
