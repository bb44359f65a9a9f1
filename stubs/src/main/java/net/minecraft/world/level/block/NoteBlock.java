// Stand-in for Minecraft's NoteBlock (an interactive block; only its class is tested).
package net.minecraft.world.level.block;

public class NoteBlock extends Block {
    public NoteBlock(Properties p) { super(p); }
}
