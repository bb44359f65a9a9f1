package com.example.generichenshin.littlejoys;

import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.service.KickService;

import mobchampions.event.ChampionEquipEvent;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Mob Champions 联动：mobChampionArmorProtect 开启时，Mob Champions 不替换 KRC 骑士怪
 * 或已穿 KRC 盔甲的怪物的盔甲。
 */
public final class MobChampionsLink {
    private MobChampionsLink() {}

    public static void init(IEventBus modEventBus) {
        // 只在装了 Mob Champions 时才碰它的类
        if (ModList.get().isLoaded("mobchampions")) NeoForge.EVENT_BUS.addListener(MobChampionsLink::onChampionEquip);
    }

    private static void onChampionEquip(ChampionEquipEvent event) {
        Mob mob = event.getEntity();
        if (HenshinConfig.isMobChampionArmorProtectEnabled()
                && (KickService.isRiderMob(mob) || wearsKrcArmor(mob))) {
            event.setCanceled(true);
        }
    }

    private static boolean wearsKrcArmor(Mob mob) {
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            if ("kamenridercraft".equals(BuiltInRegistries.ITEM.getKey(mob.getItemBySlot(slot).getItem()).getNamespace())) return true;
        }
        return false;
    }
}
