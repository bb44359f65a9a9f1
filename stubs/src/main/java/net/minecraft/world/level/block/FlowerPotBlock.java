// Stand-in for Minecraft's FlowerPotBlock (an interactive block; only its class is tested).
package net.minecraft.world.level.block;

public class FlowerPotBlock extends Block {
    public FlowerPotBlock(Properties p) { super(p); }
}
