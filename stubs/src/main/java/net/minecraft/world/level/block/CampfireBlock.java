// Stand-in for Minecraft's CampfireBlock (an interactive block; only its class is tested).
package net.minecraft.world.level.block;

public class CampfireBlock extends Block {
    public CampfireBlock(Properties p) { super(p); }
}
