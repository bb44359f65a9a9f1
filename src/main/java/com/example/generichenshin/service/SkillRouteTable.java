/*
 * Ordered tables of skills tried for the punch and kick keys. The caller walks a list and stops at
 * the first skill that returns true. Because of this, order sets priority, and an earlier skill
 * that swallows a key hides the ones after it.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.amazon.AmazonKickController;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.decade.DecadeKickController;
import com.example.generichenshin.kuuga.KuugaKickController;
import com.example.generichenshin.kuuga.KuugaPunchService;
import com.example.generichenshin.tojima.TojimaKickService;
import com.example.generichenshin.tojima.TojimaMaskService;
import com.example.generichenshin.tojima.TojimaPunchService;
import com.example.generichenshin.zio.ZioKickController;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * 拳键 / 踢键的技能路由：按顺序尝试，第一个返回 true 的技能接管本次按键，
 * 都不接管时走 KickService 的普通拳 / 踢。SUMMON 为按 action 名直达的技能（目前没有）。
 */
public final class SkillRouteTable {

    @FunctionalInterface
    public interface PunchSkill { boolean apply(ServerPlayer player); }

    @FunctionalInterface
    public interface KickSkill { boolean apply(ServerPlayer player); }

    /**
     * The mask-form punch comes first and always takes the key while its form is active. Bullet
     * time is tried only while enabled in the config.
     */
    public static final List<PunchSkill> PUNCH = List.of(
            p -> TojimaMaskService.isMaskForm(p) && show(p, TojimaPunchService.start(p)),
            p -> HenshinConfig.isKabutoBulletEnabled() && KabutoBulletService.tryBulletTime(p),
            ZioTimeStopService::tryTimeStop,
            KuugaPunchService::punch);

    /**
     * Each kick controller decides for itself whether the current belt is its own, and returns
     * false otherwise.
     */
    public static final List<KickSkill> KICK = List.of(
            p -> TojimaMaskService.isMaskForm(p) && show(p, TojimaKickService.start(p)),
            KuugaKickController::start,
            DecadeKickController::start,
            ZioKickController::start,
            AmazonKickController::start);

    /**
     * An empty immutable map, so there is no direct-by-name skill.
     */
    public static final Map<String, Consumer<ServerPlayer>> SUMMON = Map.of();

    private SkillRouteTable() {}

    /** Tojima 技能返回的提示（冷却、能量不足）显示在快捷栏上方。 */
    private static boolean show(ServerPlayer player, Component msg) {
        // Always returns true, so the mask-form skill takes the key whether or not it produced a
        // message.
        if (msg != null) player.displayClientMessage(msg, true);
        return true;
    }
}
