// Stand-in for Minecraft's DaylightDetectorBlock (an interactive block; only its class is tested).
package net.minecraft.world.level.block;

public class DaylightDetectorBlock extends Block {
    public DaylightDetectorBlock(Properties p) { super(p); }
}
