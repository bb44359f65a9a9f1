// Stand-in for Minecraft's TrapDoorBlock (an interactive block; only its class is tested).
package net.minecraft.world.level.block;

public class TrapDoorBlock extends Block {
    public TrapDoorBlock(Properties p) { super(p); }
}
