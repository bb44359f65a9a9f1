// Stand-in for Minecraft's ButtonBlock (an interactive block; only its class is tested).
package net.minecraft.world.level.block;

public class ButtonBlock extends Block {
    public ButtonBlock(Properties p) { super(p); }
}
