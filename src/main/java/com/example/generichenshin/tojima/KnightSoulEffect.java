/*
 * Beneficial status effect whose presence marks the V1 knight soul state; it adds no tick logic of
 * its own.
 */
package com.example.generichenshin.tojima;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * 仮面ライダーナイトV1の魂状態を示すエフェクト。
 * 付与・除去は {@link KnightSoulService} が行う。
 */
public final class KnightSoulEffect extends MobEffect {

    public KnightSoulEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xC8A24B);
    }
}
