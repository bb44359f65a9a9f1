// Stand-in for Minecraft's GrindstoneBlock (an interactive block; only its class is tested).
package net.minecraft.world.level.block;

public class GrindstoneBlock extends Block {
    public GrindstoneBlock(Properties p) { super(p); }
}
