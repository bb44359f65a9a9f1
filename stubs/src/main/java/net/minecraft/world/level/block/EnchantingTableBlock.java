// Stand-in for Minecraft's EnchantingTableBlock (an interactive block; only its class is tested).
package net.minecraft.world.level.block;

public class EnchantingTableBlock extends Block {
    public EnchantingTableBlock(Properties p) { super(p); }
}
