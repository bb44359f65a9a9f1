// Stand-in for KRC's form item: used with a compatible belt on the feet, it writes itself (or its switch/shift form) into the belt's form slot.
package com.kelco.kamenridercraft.item.base_items;

import com.kelco.kamenridercraft.effects.EffectCore;

import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class RiderFormChangeItem extends Item {
    // Field names are read by reflection (KrcCompat, HenshinService).
    private final int slot;
    private final String riderName;
    /** Used again while already in the slot, the form gives way to this one. */
    private Item switchItem;
    /** Used while sneaking, this form is applied instead when it can change. */
    private Item shiftItem;
    // Only looked up by KrcCompat's forced apply; no stand-in form sets them.
    private final List<Item> needItem = List.of();
    private Item alsoChange1stSlot;
    private boolean attackForm, resetForm, resetToMainForm, setToArmorForm;
    private String slotOneAbility;

    public RiderFormChangeItem(Properties properties, int slot, String riderName) {
        super(properties);
        this.slot = slot;
        this.riderName = riderName;
    }

    public RiderFormChangeItem switchTo(Item item) {
        switchItem = item;
        return this;
    }

    public RiderFormChangeItem shift(Item item) {
        shiftItem = item;
        return this;
    }

    public RiderFormChangeItem ability(String ability) {
        slotOneAbility = ability;
        return this;
    }

    public boolean isCompatible(RiderDriverItem belt) {
        return riderName.equals(belt.riderName);
    }

    /** A form lock or timeout on the player blocks any change. */
    public boolean canChange(Player player, RiderDriverItem belt, ItemStack beltStack) {
        return beltStack.is(belt) && isCompatible(belt)
                && !player.hasEffect(EffectCore.FORM_LOCK) && !player.hasEffect(EffectCore.FORM_TIMEOUT);
    }

    public String getSlotOneAbility() {
        return slotOneAbility;
    }

    /** No stand-in form borrows another item's model. */
    public String getModel(String rider) {
        return "";
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (level.isClientSide() || !(belt.getItem() instanceof RiderDriverItem driver)) return InteractionResultHolder.pass(held);
        RiderFormChangeItem form = player.isShiftKeyDown() && shiftItem instanceof RiderFormChangeItem shifted
                && shifted.canChange(player, driver, belt) ? shifted : this;
        if (!form.canChange(player, driver, belt)) return InteractionResultHolder.fail(held);
        boolean toggle = form.switchItem != null && RiderDriverItem.getFormItem(belt, form.slot) == form;
        RiderDriverItem.setFormItem(belt, toggle ? form.switchItem : form, form.slot);
        RiderDriverItem.setUpdateForm(belt);
        return InteractionResultHolder.success(held);
    }
}
