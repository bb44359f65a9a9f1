// Stand-in for Minecraft's air block.
package net.minecraft.world.level.block;

public class AirBlock extends Block {
    public AirBlock(Properties p) { super(p); }

    @Override
    public boolean isAir() { return true; }
}
