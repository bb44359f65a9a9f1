/*
 * Optional hook for Mob Champions: when KRC armour on a mob is replaced by a non-KRC item, the
 * original piece is put back. It subscribes only when that mod is loaded and reads the toggle on
 * every event, so the config can change at runtime.
 */
package com.example.generichenshin.littlejoys;

import com.example.generichenshin.config.HenshinConfig;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;

/**
 * Mob Champions 联动：mobChampionArmorProtect 开启时，KRC 骑士怪或已穿 KRC 盔甲的怪物被 Mob Champions
 * 换下的 KRC 盔甲会被穿回。Mob Champions 用怪物的 setItemSlot 直接换装、没有自己的事件，
 * 所以听 NeoForge 的 LivingEquipmentChangeEvent（怪物下一 tick 发出）。
 */
public final class MobChampionsLink {
    private MobChampionsLink() {}

    public static void init(IEventBus modEventBus) {
        // 只在装了 Mob Champions 时才联动
        if (ModList.get().isLoaded("mobchampions")) NeoForge.EVENT_BUS.addListener(MobChampionsLink::onEquipmentChange);
    }

    private static void onEquipmentChange(LivingEquipmentChangeEvent event) {
        // 看被换下的那件（换装后怪物可能已不穿 KRC 盔甲）：KRC 盔甲被非 KRC 物品顶替时穿回原件
        if (HenshinConfig.isMobChampionArmorProtectEnabled() && event.getEntity() instanceof Mob mob
                && event.getSlot().getType() == EquipmentSlot.Type.HUMANOID_ARMOR
                && isKrc(event.getFrom()) && !event.getTo().isEmpty() && !isKrc(event.getTo())) {
            // A copy is equipped so the event's stack is not shared with the slot.
            mob.setItemSlot(event.getSlot(), event.getFrom().copy());
        }
    }

    private static boolean isKrc(ItemStack stack) {
        // Matches on the item's registry namespace alone, so every item from that mod counts, and
        // so does an empty stack only if its item has that namespace.
        return "kamenridercraft".equals(BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace());
    }
}
