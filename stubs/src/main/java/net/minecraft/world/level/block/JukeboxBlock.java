// Stand-in for Minecraft's JukeboxBlock (an interactive block; only its class is tested).
package net.minecraft.world.level.block;

public class JukeboxBlock extends Block {
    public JukeboxBlock(Properties p) { super(p); }
}
