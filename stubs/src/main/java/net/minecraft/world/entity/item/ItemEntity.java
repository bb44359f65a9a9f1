// Stand-in for Minecraft's dropped item entity: a stack with a pickup delay, picked up by a
// player standing on it.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;
    private int age;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setItem(stack);
    }

    public ItemStack getItem() { return item; }

    public void setItem(ItemStack stack) { item = stack; }

    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }

    @Override
    public void tick() {
        super.tick();
        age++;
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
        if (level.isClientSide() || isRemoved()) return;
        // Uses a fixed 6000-tick lifespan and fires no ItemExpireEvent, unlike NeoForge, which
        // fires it and can extend the life.
        if (item.isEmpty() || age >= 6000) {
            discard();
            return;
        }
        // Unlike Minecraft, item stacks never merge with nearby item entities here.
        if (pickupDelay == 0) {
            for (Player p : level.players()) {
                if (p.isAlive() && p.getBoundingBox().inflate(1, 0.5, 1).intersects(getBoundingBox()) && p.getInventory().add(item)) {
                    if (item.isEmpty()) discard();
                    break;
                }
            }
        }
    }
}
