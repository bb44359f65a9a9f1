/*
 * Shared timing and hit logic for one rider's kick, with a separate Run per player keyed by UUID.
 * press or start launches the player upward and sends the optional input-lock packet. tick then
 * counts server ticks from the start, dashes once at DASH_AT, leaves trail particles, and ends the
 * kick on a hit within 1.5 blocks, on landing, on death or after TIMEOUT. After a hit, the
 * bouncing set keeps fall damage away until the player lands. The static helpers riderOf, isRider,
 * targets and strike are also used by other services.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.IntFunction;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 骑士踢的共通实现（各骑士的 KickController 持有一个实例）：
 * 起跳 → 第 8 tick 向前方目标（无目标时沿视线）俯冲 → 命中前方活体（伤害、击退、粒子、爆炸声）后反弹，
 * 或落地即结束，最长 30 tick。按 server tick 计时，每 tick 或每 2 tick 推进均可。
 */
public final class RiderKick {

    /**
     * In server ticks: the dash at tick 8 and a forced end after tick 30. The aim radius is 8
     * blocks.
     */
    private static final int DASH_AT = 8;
    private static final int TIMEOUT = 30;
    private static final double AIM_REACH = 8;
    /** 踢键发动后的 KRC 技能冷却 */
    private static final int COOLDOWN_TICKS = 100;

    /**
     * start is the server tick count at launch, and dashed ensures the dash velocity is set only
     * once.
     */
    private static final class Run {
        final int start;
        boolean dashed;

        Run(int start) { this.start = start; }
    }

    private final String name;
    private final float damage;
    private final ParticleOptions trail;
    /** 踢击期间锁定客户端移动输入的包（参数为锁定 tick，0 = 解除），可为 null */
    private final IntFunction<CustomPacketPayload> lock;
    /** 命中或落地时的追加效果（命中目标或落点的位置），可为 null */
    private final BiConsumer<ServerPlayer, Vec3> impact;
    /**
     * runs holds kicks in progress, while bouncing holds players flung back by a hit until they
     * touch the ground.
     */
    private final Map<UUID, Run> runs = new ConcurrentHashMap<>();
    private final Set<UUID> bouncing = ConcurrentHashMap.newKeySet();

    public RiderKick(String name, float damage, ParticleOptions trail,
                     IntFunction<CustomPacketPayload> lock, BiConsumer<ServerPlayer, Vec3> impact) {
        this.name = name;
        this.damage = damage;
        this.trail = trail;
        this.lock = lock;
        this.impact = impact;
    }

    /** 腰带的骑士名（小写）；不是腰带时为空串。 */
    public static String riderOf(ItemStack belt) {
        String n = belt == null || belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())
                ? null : KrcCompat.getRiderName(belt.getItem());
        // Any missing, empty or non-belt stack gives "", which contains no non-empty token.
        return n == null ? "" : n.toLowerCase();
    }

    /** 脚部腰带的骑士名含任一关键字。 */
    public static boolean isRider(Player player, String... tokens) {
        String n = riderOf(player.getItemBySlot(EquipmentSlot.FEET));
        // This is a substring test, so a token matches any rider name that contains it.
        for (String t : tokens) if (n.contains(t)) return true;
        return false;
    }

    /** 玩家碰撞箱外扩 reach 内、视线前方的活体（不含自己与创造模式玩家），近的在前。 */
    public static List<LivingEntity> targets(ServerPlayer p, double reach) {
        Vec3 look = p.getLookAngle();
        // The search box is the player's hitbox grown by reach on every side. A positive dot
        // product with the look vector keeps only entities in the half-space in front of the
        // player's feet.
        return p.level().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(reach),
                        e -> e != p && e.isAlive() && !(e instanceof Player q && q.isCreative())
                                && look.dot(e.position().subtract(p.position())) > 0)
                .stream().sorted(Comparator.comparingDouble(p::distanceToSqr)).toList();
    }

    /** 伤害 + 沿视线击退 + 粒子 + 音效。 */
    public static void strike(ServerPlayer p, LivingEntity target, float damage, double push,
                              ParticleOptions fx, SoundEvent sound) {
        Vec3 look = p.getLookAngle();
        target.hurt(p.damageSources().playerAttack(p), damage);
        // The vertical push is always 0.3, and push scales only the horizontal look components.
        target.push(look.x * push, 0.3, look.z * push);
        target.hurtMarked = true;
        p.serverLevel().sendParticles(fx, target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(),
                8, 0.3, 0.3, 0.3, 0.05);
        p.level().playSound(null, target.getX(), target.getY(), target.getZ(), sound, SoundSource.PLAYERS, 0.8F, 1.0F);
    }

    /** 踢键：rider 为真且已变身时接管按键；踢击中或 KRC 冷却中吞掉按键。 */
    public boolean press(ServerPlayer p, boolean rider) {
        if (!rider || !KrcCompat.isTransformed(p)) return false;
        // A key pressed during a kick or a cooldown is still swallowed, because the method returns
        // true. It just doesn't start anything.
        if (!runs.containsKey(p.getUUID()) && KrcCompat.getAbilityCooldown(p) <= 0) {
            KrcCompat.setAbilityCooldown(p, COOLDOWN_TICKS);
            start(p);
        }
        return true;
    }

    /** 起跳；已在踢击中则忽略。 */
    public void start(ServerPlayer p) {
        // putIfAbsent keeps a second launch from resetting the start tick of a kick already
        // running.
        if (runs.putIfAbsent(p.getUUID(), new Run(p.server.getTickCount())) != null) return;
        p.setDeltaMovement(0, 1.0, 0);
        p.hurtMarked = true;
        p.serverLevel().sendParticles(ParticleTypes.CLOUD, p.getX(), p.getY(), p.getZ(), 12, 0.4, 0.1, 0.4, 0.02);
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.0F, 0.8F);
        // The client is locked for TIMEOUT ticks, and end sends 0 to release it.
        if (lock != null) PacketDistributor.sendToPlayer(p, lock.apply(TIMEOUT));
        GenericHenshinMod.LOGGER.info("{} kick started for {}", name, p.getName().getString());
    }

    public void tick(ServerPlayer p) {
        Run r = runs.get(p.getUUID());
        if (r == null) {
            // 命中后反弹到落地也是踢击自身的飞行，不累积摔落伤害
            if (bouncing.contains(p.getUUID())) {
                p.fallDistance = 0.0f;
                if (p.onGround()) bouncing.remove(p.getUUID());
            }
            return;
        }
        // Elapsed ticks are measured on the server clock, so the result is the same whether this
        // is called every tick or every 2 ticks.
        int t = p.server.getTickCount() - r.start;
        // Timing out ends the kick without the impact callback.
        if (!p.isAlive() || t > TIMEOUT) {
            end(p);
            return;
        }
        p.fallDistance = 0.0f; // 踢击自身的飞行不累积摔落伤害
        // During the rise the player moves only on the upward push from start.
        if (t < DASH_AT) return;
        Vec3 look = p.getLookAngle();
        if (!r.dashed) {
            r.dashed = true;
            List<LivingEntity> aim = targets(p, AIM_REACH);
            // With no target, the player dives at 1.6 horizontally along the look and −0.5
            // vertically. With a target, the player flies straight at the nearest one at speed
            // 1.6.
            p.setDeltaMovement(aim.isEmpty() ? new Vec3(look.x * 1.6, -0.5, look.z * 1.6)
                    : aim.get(0).position().subtract(p.position()).normalize().scale(1.6));
            p.hurtMarked = true;
        }
        p.serverLevel().sendParticles(trail, p.getX(), p.getY() + 0.3, p.getZ(), 6, 0.2, 0.2, 0.2, 0.01);
        // Every living entity in front within 1.5 blocks is struck, not just the nearest one.
        List<LivingEntity> hit = targets(p, 1.5);
        if (!hit.isEmpty()) {
            for (LivingEntity e : hit) strike(p, e, damage, 1.5, ParticleTypes.EXPLOSION, SoundEvents.GENERIC_EXPLODE.value());
            // 反弹
            p.setDeltaMovement(-look.x * 0.5, 0.5, -look.z * 0.5);
            p.hurtMarked = true;
            bouncing.add(p.getUUID());
            GenericHenshinMod.LOGGER.info("{} kick hit {} target(s) for {}", name, hit.size(), p.getName().getString());
            // The impact effect is placed at the nearest target hit.
            finish(p, hit.get(0).position());
        } else if (p.onGround() && t > DASH_AT + 2) {
            finish(p, p.position());
        }
    }

    private void finish(ServerPlayer p, Vec3 at) {
        if (impact != null) impact.accept(p, at);
        end(p);
    }

    private void end(ServerPlayer p) {
        // The unlock packet is sent only when a run was actually removed, so repeated end calls
        // send nothing more.
        if (runs.remove(p.getUUID()) != null && lock != null) PacketDistributor.sendToPlayer(p, lock.apply(0));
    }

    public boolean isActive(UUID id) {
        return runs.containsKey(id);
    }

    public void clear(UUID id) {
        // Drops both the active kick and any pending bounce without sending the unlock packet.
        runs.remove(id);
        bouncing.remove(id);
    }
}
