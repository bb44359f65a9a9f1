/*
 * A slash wave that reads its reach and its per-target damage from HenshinConfig each time the
 * base SlashWaveEntity asks for them, so config changes reach waves that are already flying. The
 * base class drives the wave, and the overrides here supply its numbers and particles. createType
 * builds the entity type with a 0.5 by 0.5 box, a client tracking range of 4 chunks and a position
 * update every tick.
 */
package com.example.generichenshin.faiz.combat.entity;

import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.faiz.combat.FaizCombatParticles;
import com.example.generichenshin.faiz.combat.FaizSlashParticleOptions;
import com.example.generichenshin.vfx.SlashWaveEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** 仮面啦斩击波：推进 faizSlashReachBlocks 格，每目标一次 faizSlashMagicDamage（上限 faizSlashMaxDamage）。 */
public class FaizSlashWaveEntity extends SlashWaveEntity {

    public FaizSlashWaveEntity(EntityType<FaizSlashWaveEntity> type, Level level) {
        super(type, level);
    }

    public FaizSlashWaveEntity(EntityType<FaizSlashWaveEntity> type, Level level, ServerPlayer owner, Vec3 direction) {
        super(type, level, owner, direction);
    }

    public static EntityType<FaizSlashWaveEntity> createType() {
        return EntityType.Builder.<FaizSlashWaveEntity>of(FaizSlashWaveEntity::new, MobCategory.MISC)
                .sized(0.5F, 0.5F).clientTrackingRange(4).updateInterval(1).noSave().build("faiz_slash_wave");
    }

    @Override
    protected double range() {
        // Read on every call rather than cached, so the current config value always applies.
        return HenshinConfig.getFaizSlashReachBlocks();
    }

    @Override
    protected double halfWidth() {
        // Fixed at 1.5 and, unlike reach and damage, not configurable.
        return 1.5;
    }

    @Override
    protected float damage() {
        // Magic damage clamped by the configured maximum; for example, magic 30 with a maximum of
        // 20 gives 20, and magic 12 with a maximum of 20 gives 12.
        return Math.min(HenshinConfig.getFaizSlashMagicDamage(), HenshinConfig.getFaizSlashMaxDamage());
    }

    @Override
    protected void showParticles(ServerLevel level) {
        // The bottom arc is drawn first with 1.2F, then the top arc with 0.8F; the colour
        // constants are narrowed to int for the options.
        arc(level, new FaizSlashParticleOptions(FaizCombatParticles.FAIZ_SLASH_BOT.get(), (int) FaizCombatParticles.COLOR_BOT, 1.2F));
        arc(level, new FaizSlashParticleOptions(FaizCombatParticles.FAIZ_SLASH_TOP.get(), (int) FaizCombatParticles.COLOR_TOP, 0.8F));
    }
}
