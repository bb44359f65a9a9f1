// Stand-in for Minecraft's air item (the empty stack's item).
package net.minecraft.world.item;

public class AirItem extends Item {
    public AirItem(Properties properties) { super(properties); }
}
