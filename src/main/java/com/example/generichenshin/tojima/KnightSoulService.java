/*
 * Runs once per server-player tick, reading the mask kind and the mask-only state from
 * TojimaMaskService to decide whether the soul state is active. While it is active, one of the two
 * soul effects is kept topped up, the other variant is removed, and a transient attack-damage
 * modifier is rebuilt from the player's missing health. When it is inactive, both effects and the
 * modifier are removed. All state lives on the player itself, as effects and as one modifier under
 * a fixed ID, so the class keeps no map of its own. Any exception ends that tick's work silently.
 */
package com.example.generichenshin.tojima;

import com.example.generichenshin.GenericHenshinMod;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * 仮面ライダーナイトの「魂」状態を管理する。
 *
 * <ul>
 *   <li>マスクのみの状態でマスクの種類がある間、種類に応じて {@link KnightSoulEffect} または
 *       {@link KnightSoulEffectV3} を付与し、もう一方は除去する。</li>
 *   <li>その間、攻撃力に {@code (max_hp - current_hp) / 2}（切り捨て）を加算する。
 *       ただし上限は最大HPの半分（切り捨て）。</li>
 *   <li>条件を満たさなくなったら両エフェクトと攻撃力ボーナスを取り除く。</li>
 * </ul>
 */
public final class KnightSoulService {

    /** 魂ボーナス用の攻撃力modifierのID。 */
    private static final ResourceLocation MODIFIER_ID =
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "knight_soul_bonus");

    private KnightSoulService() {}

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        try {
            // Client-side players are skipped, so effects and attributes change only on the
            // server.
            if (!(event.getEntity() instanceof ServerPlayer player)) return;

            TojimaMaskService.MaskKind kind = TojimaMaskService.maskKind(player);
            boolean knightKind = kind != TojimaMaskService.MaskKind.NONE;
            // マスクの種類がない、またはマスクのみの状態でなければすべてクリア。
            boolean active = knightKind && TojimaMaskService.isMaskOnly(player);

            AttributeInstance ad = player.getAttribute(Attributes.ATTACK_DAMAGE);

            if (!active) {
                removeIfPresent(player, GenericHenshinMod.KNIGHT_SOUL);
                removeIfPresent(player, GenericHenshinMod.KNIGHT_SOUL_V3);
                // Removal goes by ID, so this also runs when no bonus was ever added.
                if (ad != null) ad.removeModifier(MODIFIER_ID);
                return;
            }

            boolean v3 = kind == TojimaMaskService.MaskKind.V3;
            // Every kind other than NONE and V3 falls through to the V1 effect.
            Holder<MobEffect> active_effect = v3 ? GenericHenshinMod.KNIGHT_SOUL_V3 : GenericHenshinMod.KNIGHT_SOUL;
            Holder<MobEffect> other_effect = v3 ? GenericHenshinMod.KNIGHT_SOUL : GenericHenshinMod.KNIGHT_SOUL_V3;

            // 現在の種類と異なるバリアントの魂が残っていたら除去。
            removeIfPresent(player, other_effect);

            // 残り時間が少なくなったら魂エフェクトを付け直す。
            MobEffectInstance current = player.getEffect(active_effect);
            // Each instance lasts 40 ticks and is replaced once fewer than 10 remain, so the
            // effect never lapses between ticks. For example, it is applied at 40 and re-added
            // when it reaches 9.
            if (current == null || current.getDuration() < 10) {
                // Amplifier 0, not ambient, with particles and icon visible.
                player.addEffect(new MobEffectInstance(active_effect, 40, 0, false, true, true));
            }

            if (ad != null) {
                // HP減少量 / 2 を切り捨てて整数化し、最大HPの半分を上限にする。
                int bonus = (int) Math.floor((player.getMaxHealth() - player.getHealth()) / 2.0);
                int cap = (int) Math.floor(player.getMaxHealth() / 2.0);
                if (bonus > cap) bonus = cap;
                // The old modifier is removed first because an attribute rejects a second modifier
                // with the same ID. Rebuilding it every tick lets the value follow current health.
                ad.removeModifier(MODIFIER_ID);
                // At full health, or when the loss is under 2, the bonus is 0 and no modifier is
                // left on the attribute. Transient modifiers are not saved with the player.
                if (bonus > 0) {
                    ad.addTransientModifier(new AttributeModifier(MODIFIER_ID, bonus, AttributeModifier.Operation.ADD_VALUE));
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private static void removeIfPresent(ServerPlayer player, Holder<MobEffect> effect) {
        // Checking first avoids removing an effect the player does not have.
        if (player.hasEffect(effect)) player.removeEffect(effect);
    }
}
