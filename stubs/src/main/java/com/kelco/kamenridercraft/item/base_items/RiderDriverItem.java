// Stand-in for KRC's belt item: worn on the feet, keeps its form slots in the stack's custom data; transformed = belt plus its three armour pieces worn.
package com.kelco.kamenridercraft.item.base_items;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class RiderDriverItem extends Item {
    private static final String FORMS = "forms";

    public final String riderName;
    public final Item baseFormItem, helmet, chestplate, leggings;
    /** Form that setToArmorForm puts into slot 1; none of the stand-in belts has one. */
    public Item armorFormItem;
    public final int numBaseFormItems;
    /** Default forms of slots 2..numBaseFormItems. */
    private final List<Item> extraBaseFormItem;
    /** Forms the wearer showed at the last setPoseData. */
    public final List<Item> poseData = new ArrayList<>();

    public RiderDriverItem(String riderName, Item baseFormItem, Item helmet, Item chestplate, Item leggings,
                           List<Item> extraBaseFormItem, Properties properties) {
        super(properties);
        this.riderName = riderName;
        this.baseFormItem = baseFormItem;
        this.helmet = helmet;
        this.chestplate = chestplate;
        this.leggings = leggings;
        this.extraBaseFormItem = extraBaseFormItem;
        this.numBaseFormItems = 1 + extraBaseFormItem.size();
    }

    public boolean isTransformed(LivingEntity entity) {
        return entity.getItemBySlot(EquipmentSlot.FEET).getItem() == this
                && entity.getItemBySlot(EquipmentSlot.HEAD).is(helmet)
                && entity.getItemBySlot(EquipmentSlot.CHEST).is(chestplate)
                && entity.getItemBySlot(EquipmentSlot.LEGS).is(leggings);
    }

    public void clearPoseData() {
        poseData.clear();
    }

    public void setPoseData(LivingEntity entity) {
        ItemStack belt = entity.getItemBySlot(EquipmentSlot.FEET);
        for (int slot = 1; slot <= numBaseFormItems; slot++) {
            Item form = getFormItem(belt, slot);
            if (form != null) poseData.add(form);
        }
    }

    /** The form written into the slot, else the belt's default for it; null past the belt's base slots. */
    public static Item getFormItem(ItemStack belt, int slot) {
        CompoundTag forms = data(belt).getCompound(FORMS);
        String key = String.valueOf(slot);
        if (forms.contains(key)) return BuiltInRegistries.ITEM.get(ResourceLocation.parse(forms.getString(key)));
        if (!(belt.getItem() instanceof RiderDriverItem driver) || slot < 1 || slot > driver.numBaseFormItems) return null;
        return slot == 1 ? driver.baseFormItem : driver.extraBaseFormItem.get(slot - 2);
    }

    public static void setFormItem(ItemStack belt, Item form, int slot) {
        put(belt, FORMS, slot, form);
    }

    public static void setOldFormItem(ItemStack belt, Item form, int slot) {
        put(belt, "old_forms", slot, form);
    }

    /** Back to the default forms. */
    public static void resetFormItem(ItemStack belt) {
        edit(belt, tag -> tag.remove(FORMS));
    }

    /** The worn armour takes on the form now in slot 1. */
    public static void setUpdateForm(ItemStack belt) {
        Item form = getFormItem(belt, 1);
        if (form != null) edit(belt, tag -> tag.putString("shown_form", BuiltInRegistries.ITEM.getKey(form).toString()));
    }

    private static CompoundTag data(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? new CompoundTag() : data.copyTag();
    }

    private static void edit(ItemStack belt, Consumer<CompoundTag> change) {
        if (belt.isEmpty()) return;
        CompoundTag tag = data(belt);
        change.accept(tag);
        belt.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    private static void put(ItemStack belt, String key, int slot, Item form) {
        edit(belt, tag -> {
            CompoundTag forms = tag.getCompound(key);
            forms.putString(String.valueOf(slot), BuiltInRegistries.ITEM.getKey(form).toString());
            tag.put(key, forms);
        });
    }
}
