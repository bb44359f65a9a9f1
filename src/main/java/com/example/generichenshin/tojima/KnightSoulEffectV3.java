package com.example.generichenshin.tojima;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * 仮面ライダーナイトV3の魂状態を示すエフェクト（{@link KnightSoulEffect} のV3版）。
 * 付与・除去は {@link KnightSoulService} が行う。
 */
public final class KnightSoulEffectV3 extends MobEffect {

    /**
     * Beneficial like the V1 effect; only the colour value differs from it.
     */
    public KnightSoulEffectV3() {
        // V1と区別できる色味。
        super(MobEffectCategory.BENEFICIAL, 0x2C8C5A);
    }
}
