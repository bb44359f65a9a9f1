// Stand-in for Minecraft's ShulkerBoxBlock (an interactive block; only its class is tested).
package net.minecraft.world.level.block;

public class ShulkerBoxBlock extends Block {
    public ShulkerBoxBlock(Properties p) { super(p); }
}
