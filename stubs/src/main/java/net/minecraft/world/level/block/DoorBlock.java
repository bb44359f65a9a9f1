// Stand-in for Minecraft's DoorBlock (an interactive block; only its class is tested).
package net.minecraft.world.level.block;

public class DoorBlock extends Block {
    public DoorBlock(Properties p) { super(p); }
}
