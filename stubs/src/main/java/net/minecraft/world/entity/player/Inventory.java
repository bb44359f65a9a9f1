// Stand-in for Minecraft's player inventory: 36 main slots, 4 armour slots, the offhand.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int INVENTORY_SIZE = 36;
    public final ItemStack[] items = new ItemStack[INVENTORY_SIZE];
    public final ItemStack[] armor = new ItemStack[4];
    public final ItemStack[] offhand = new ItemStack[1];
    public int selected;
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
        Arrays.fill(items, ItemStack.EMPTY);
        Arrays.fill(armor, ItemStack.EMPTY);
        offhand[0] = ItemStack.EMPTY;
    }

    public int getContainerSize() { return INVENTORY_SIZE + 5; }

    public ItemStack getItem(int i) {
        if (i < INVENTORY_SIZE) return items[i];
        if (i < INVENTORY_SIZE + 4) return armor[i - INVENTORY_SIZE];
        return i == INVENTORY_SIZE + 4 ? offhand[0] : ItemStack.EMPTY;
    }

    public void setItem(int i, ItemStack stack) {
        if (stack == null) stack = ItemStack.EMPTY;
        if (i < INVENTORY_SIZE) items[i] = stack;
        else if (i < INVENTORY_SIZE + 4) armor[i - INVENTORY_SIZE] = stack;
        else if (i == INVENTORY_SIZE + 4) offhand[0] = stack;
    }

    public ItemStack removeItem(int i, int count) { return getItem(i).split(count); }

    public ItemStack removeItemNoUpdate(int i) {
        ItemStack s = getItem(i);
        setItem(i, ItemStack.EMPTY);
        return s;
    }

    public ItemStack getSelected() { return items[selected]; }

    public int getFreeSlot() {
        for (int i = 0; i < INVENTORY_SIZE; i++) if (items[i].isEmpty()) return i;
        return -1;
    }

    /** Merges into matching stacks, then the first free slot (selected slot first when empty). True when all was added. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (stack.isStackable()) {
            for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
                ItemStack s = items[i];
                if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack) && s.getCount() < s.getMaxStackSize()) {
                    int n = Math.min(stack.getCount(), s.getMaxStackSize() - s.getCount());
                    s.grow(n);
                    stack.shrink(n);
                }
            }
            if (stack.isEmpty()) return true;
        }
        // Minecraft merges into the selected slot, then the offhand, and puts a new stack in the
        // first empty main slot. This code never merges into the offhand and puts a new stack in
        // the selected slot when that slot is empty.
        int slot = items[selected].isEmpty() ? selected : getFreeSlot();
        // After a partial merge with no free slot this returns false, whereas Minecraft returns
        // true once any items were moved.
        if (slot < 0) return false;
        items[slot] = stack.copy();
        stack.setCount(0);
        return true;
    }

    public boolean contains(ItemStack stack) {
        for (int i = 0; i < getContainerSize(); i++) if (ItemStack.isSameItemSameComponents(getItem(i), stack)) return true;
        return false;
    }

    public boolean isEmpty() {
        for (int i = 0; i < getContainerSize(); i++) if (!getItem(i).isEmpty()) return false;
        return true;
    }

    public void clearContent() {
        for (int i = 0; i < getContainerSize(); i++) setItem(i, ItemStack.EMPTY);
    }

    /**
     * Does nothing; Minecraft counts the change here.
     */
    public void setChanged() {}

    public List<ItemStack> all() {
        ItemStack[] out = new ItemStack[getContainerSize()];
        for (int i = 0; i < out.length; i++) out[i] = getItem(i);
        return List.of(out);
    }

    public void replaceWith(Inventory other) {
        for (int i = 0; i < getContainerSize(); i++) setItem(i, other.getItem(i));
        selected = other.selected;
    }
}
