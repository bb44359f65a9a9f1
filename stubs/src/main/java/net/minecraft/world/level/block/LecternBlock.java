// Stand-in for Minecraft's LecternBlock (an interactive block; only its class is tested).
package net.minecraft.world.level.block;

public class LecternBlock extends Block {
    public LecternBlock(Properties p) { super(p); }
}
