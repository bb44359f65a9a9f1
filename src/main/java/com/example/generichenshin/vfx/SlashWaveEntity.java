/*
 * Subclasses supply the range, half width, damage and per-tick particles, and the movement and hit
 * logic runs only on the server. Owner and direction are set only by the second constructor and
 * are never saved. An entity built with only the first constructor, as happens on load, has a null
 * owner and removes itself on its first server tick. The damage search box moves along with the
 * wave, and the hit set is what keeps repeat hits out.
 */
package com.example.generichenshin.vfx;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 斩击波：从施放者胸口沿视线每 tick 推进 1 格，到射程后移除；路径上的每个活体（施放者、
 * 其他玩家与盔甲架除外）只受一次魔法伤害。没有施放者（如从存档载入）时直接移除。
 */
public abstract class SlashWaveEntity extends Entity {
    /**
     * Holds the UUIDs of entities already damaged by this wave. Search boxes on consecutive ticks
     * overlap, so this set is what limits each target to one hit.
     */
    private final Set<UUID> hit = new HashSet<>();
    private ServerPlayer owner;
    private Vec3 dir = Vec3.ZERO;

    protected SlashWaveEntity(EntityType<?> type, Level level) {
        super(type, level);
        noPhysics = true;
        setNoGravity(true);
    }

    protected SlashWaveEntity(EntityType<?> type, Level level, ServerPlayer owner, Vec3 direction) {
        this(type, level);
        this.owner = owner;
        // Normalising makes each tick advance exactly one block, whatever the length of the passed
        // vector.
        this.dir = direction.normalize();
        setPos(owner.getX(), owner.getY() + owner.getBbHeight() * 0.5, owner.getZ());
    }

    protected abstract double range();

    protected abstract double halfWidth();

    protected abstract float damage();

    /** 每 tick 在当前位置显示颗粒（通常调用 {@link #arc}）。 */
    protected abstract void showParticles(ServerLevel level);

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) return;
        // tickCount rises by one per tick and the wave moves one block per tick, so range() acts
        // as a distance in blocks. For example, range 10 lets the wave move on ticks 1 to 10 and
        // removes it on tick 11.
        if (owner == null || tickCount > range()) {
            discard();
            return;
        }
        Vec3 pos = position().add(dir);
        setPos(pos.x, pos.y, pos.z);
        showParticles(level);
        double w = halfWidth();
        // The search box reaches halfWidth sideways and one block up and down around the new
        // position. The filter excludes the owner, dead entities, armor stands and every player.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(pos, pos).inflate(w, 1.0, w),
                e -> e != owner && e.isAlive() && !(e instanceof ArmorStand) && !(e instanceof Player))) {
            // Set.add returns false for a UUID that is already present, so a target hit earlier is
            // skipped.
            if (!hit.add(e.getUUID())) continue;
            // 刚被剑击中的目标仍在无敌帧内，清零后伤害才能生效。
            e.invulnerableTime = 0;
            e.hurt(damageSources().magic(), damage());
        }
    }

    /** 垂直于前进方向的水平弧线（两端略向后弯），9 个点。 */
    protected void arc(ServerLevel level, ParticleOptions options) {
        Vec3 side = new Vec3(-dir.z, 0, dir.x).normalize();
        double w = halfWidth();
        for (int i = -4; i <= 4; i++) {
            double k = i / 4.0;
            // k runs from -1 to 1 in steps of 0.25. The sideways offset is k·w and the backward
            // offset is k²·w·0.4. Example with w = 2: the two end points sit 2 blocks to the side
            // and 0.8 back, and the middle point sits at the wave's position.
            Vec3 p = position().add(side.scale(k * w)).subtract(dir.scale(k * k * w * 0.4));
            level.sendParticles(options, p.x, p.y, p.z, 1, 0, 0, 0, 0);
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}
}
