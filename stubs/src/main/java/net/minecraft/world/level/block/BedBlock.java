// Stand-in for Minecraft's BedBlock (an interactive block; only its class is tested).
package net.minecraft.world.level.block;

public class BedBlock extends Block {
    public BedBlock(Properties p) { super(p); }
}
