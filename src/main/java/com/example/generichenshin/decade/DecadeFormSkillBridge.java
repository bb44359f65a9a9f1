/*
 * Routes Faiz and Blade sword skills to a player transformed as Decade whose belt holds one of the
 * listed cards. isDecadeWithCard is the single gate for every path. It checks the KRC
 * transformation, a belt in the feet slot, a rider name containing "decade", and the id path of
 * the belt's form item. The combat first-hit hook uses it to fire a stab. Damage events and the
 * public empty-slash handlers use it to fire a slash when the matching sword is in the main hand.
 */
package com.example.generichenshin.decade;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.api.CombatHitHook;
import com.example.generichenshin.blade.combat.BladeCombatSkillModule;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.faiz.combat.FaizCombatSkillModule;
import com.example.generichenshin.service.MightyCombatService;
import com.example.generichenshin.service.PunchPassiveGate;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * 当玩家变身为 Decade 且腰带中装有特定卡牌时，
 * 本类调用 Blade/Faiz 的剑技逻辑。
 */
public final class DecadeFormSkillBridge {

    /**
     * Matched by id path alone. The two sets share no names, so a form item selects at most one
     * skill family.
     */
    private static final Set<String> BLADE_CARDS = Set.of("blade_ace_card", "blade_jack_card", "blade_king_card");

    private static final Set<String> FAIZ_CARDS = Set.of("faiz_card", "faiz_axel_card", "faiz_blaster_card");

    /**
     * Set by install, so repeat calls return early and the listener and hook are registered once.
     */
    private static volatile boolean installed;

    private DecadeFormSkillBridge() {}

    public static void install() {
        if (installed) return;
        installed = true;
        NeoForge.EVENT_BUS.register(DecadeFormSkillBridge.class);
        MightyCombatService.registerCombatHitHook(DecadeFirstHitHook.INSTANCE);
    }

    private static final class DecadeFirstHitHook implements CombatHitHook {
        private static final DecadeFirstHitHook INSTANCE = new DecadeFirstHitHook();

        static void install() {
            MightyCombatService.registerCombatHitHook(INSTANCE);
        }

        @Override
        public void onCombatFirstHit(ServerPlayer player) {
            // The first-hit stab needs the passive unlock, but the damage-event slash below has no
            // such gate.
            if (!PunchPassiveGate.isUnlocked(player)) return;
            if (isDecadeWithCard(player, FAIZ_CARDS)) {
                // Uses the internal entry, which skips the Faiz form check that tryStab performs.
                FaizCombatSkillModule.tryStabInternal(player);
            } else if (isDecadeWithCard(player, BLADE_CARDS)) {
                BladeCombatSkillModule.tryBladeStab(player);
            }
        }
    }

    @SubscribeEvent
    public static void onAttackHit(LivingDamageEvent.Post event) {
        // Falls back to the direct entity when the credited source is not a server player, so
        // either attribution counts.
        Entity sourceEntity = event.getSource().getEntity();
        if (!(sourceEntity instanceof ServerPlayer)) {
            sourceEntity = event.getSource().getDirectEntity();
        }
        if (!(sourceEntity instanceof ServerPlayer player)) return;

        // The card picks the family, but the held sword must still match. For example, a Faiz card
        // with a Blade sword in hand does nothing.
        if (isDecadeWithCard(player, FAIZ_CARDS)) {
            if (FaizCombatSkillModule.isFaizSword(player.getMainHandItem())) {
                FaizCombatSkillModule.trySlash(player);
            }
        } else if (isDecadeWithCard(player, BLADE_CARDS)) {
            if (BladeCombatSkillModule.isBladeSword(player.getMainHandItem())) {
                BladeCombatSkillModule.tryBladeSlash(player);
            }
        }
    }

    /**
     * Empty-swing counterpart of the Blade branch above, for swings that hit nothing.
     */
    public static void handleBladeEmptySlash(ServerPlayer player) {
        if (!isDecadeWithCard(player, BLADE_CARDS)) return;
        if (BladeCombatSkillModule.isBladeSword(player.getMainHandItem())) {
            BladeCombatSkillModule.tryBladeSlash(player);
        }
    }

    public static void handleFaizEmptySlash(ServerPlayer player) {
        if (!isDecadeWithCard(player, FAIZ_CARDS)) return;
        if (FaizCombatSkillModule.isFaizSword(player.getMainHandItem())) {
            FaizCombatSkillModule.trySlash(player);
        }
    }

    public static boolean isDecadeWithCard(ServerPlayer player, Set<String> cards) {
        // Any throw from the KRC lookups is logged at debug level and read as false, so callers
        // never see an exception.
        try {
            if (!KrcCompat.ensureInit()) return false;
            if (!KrcCompat.isTransformed(player)) return false;
            ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
            if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) return false;
            String riderName = KrcCompat.getRiderName(belt.getItem());
            if (riderName == null || !riderName.toLowerCase().contains("decade")) return false;

            // Slot index 1 of the belt is read as the current form card.
            Item formItem = KrcCompat.getFormItem(belt, 1);
            if (formItem == null) return false;
            ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(formItem);
            if (itemId == null) return false;
            // The namespace is ignored. For example, a form item whose id path is "faiz_axel_card"
            // matches FAIZ_CARDS.
            return cards.contains(itemId.getPath());
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.debug("DecadeBridge: card check failed: {}", t.toString());
            return false;
        }
    }
}
