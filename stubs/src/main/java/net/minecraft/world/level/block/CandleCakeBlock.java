// Stand-in for Minecraft's CandleCakeBlock (an interactive block; only its class is tested).
package net.minecraft.world.level.block;

public class CandleCakeBlock extends Block {
    public CandleCakeBlock(Properties p) { super(p); }
}
