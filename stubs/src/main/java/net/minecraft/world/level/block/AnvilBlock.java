// Stand-in for Minecraft's AnvilBlock (an interactive block; only its class is tested).
package net.minecraft.world.level.block;

public class AnvilBlock extends Block {
    public AnvilBlock(Properties p) { super(p); }
}
