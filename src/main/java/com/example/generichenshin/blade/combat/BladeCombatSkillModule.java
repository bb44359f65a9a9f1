package com.example.generichenshin.blade.combat;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.api.CombatHitHook;
import com.example.generichenshin.blade.combat.entity.BladeSlashWaveEntity;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.service.AbilityMeterService;
import com.example.generichenshin.service.ExplodeCasterRegistry;
import com.example.generichenshin.service.MightyCombatService;
import com.example.generichenshin.service.PunchPassiveGate;
import com.example.generichenshin.service.TickTasks;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

import org.joml.Vector3f;

/**
 * Blade-form combat skills:
 *
 *  - SLASH: a melee hit (or empty swing) with the Blade sword spawns a slash wave.
 *  - STAB: a Mighty Combat first hit sends a spark trail forward, slows the
 *    targets near the impact point and damages them after a short delay.
 *
 * Both skills cost energy and have their own cooldown. Blade form is detected
 * through {@link KrcCompat}.
 */
public final class BladeCombatSkillModule {
    private static final int SLOW_TICKS = 3 * 20;
    private static final int SLOW_AMPLIFIER = 2;

    // --- Spark visuals ---------------------------------------------------------------
    // Base: electric (blue). Upgraded form: gold. Uses KRC's
    // gold_spark_particles / electric_spark_particles, with dust as fallback.
    private static final float SHOCK_SIZE = 0.8f;
    /**
     * Tier 0 uses blue dust. Any other tier uses gold dust.
     */
    private static final Vector3f TRAIL_BLUE = new Vector3f(0.25f, 0.55f, 1.0f);
    private static final Vector3f TRAIL_GOLD = new Vector3f(1.0f, 0.82f, 0.2f);
    private static final float TRAIL_DUST_SIZE = 0.6f;

    // --- Stab ------------------------------------------------------------------------
    private static final double STAB_DIST = 3.0;
    private static final int STAB_HIT_DELAY = 4;
    private static final double STAB_HIT_RADIUS = 3.0;

    // 75 energy per use + 600 tick (30 s) cooldown per skill
    private static final int ENERGY_COST = 75;
    private static final int COOLDOWN_TICKS = 600;

    private static final int SLASH_MAGIC_DAMAGE = 15;
    private static final int STAB_MAGIC_DAMAGE = 10;   // 15 * 2/3, rounded
    private static final int EXPLODE_POWER = 3;
    private static final int EXPLODE_DELAY_TICKS = 40;

    private static final ResourceLocation SLASH_SOUND = ResourceLocation.fromNamespaceAndPath("generic_henshin", "blade_card_loading");
    private static final ResourceLocation STAB_SOUND = ResourceLocation.fromNamespaceAndPath("generic_henshin", "blade_card_loading");

    private static final Map<UUID, Long> SLASH_CD = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> STAB_CD = new ConcurrentHashMap<>();

    private static volatile boolean installed = false;
    private BladeCombatSkillModule() {}

    public static void install() {
        // Repeated calls return here, so the event handler and the hit hook are registered only
        // once.
        if (installed) return;
        installed = true;
        NeoForge.EVENT_BUS.register(BladeCombatSkillModule.class);
        MightyCombatFirstHitHook.install();
    }

    /** SLASH: a hit dealt by a Blade-form player holding the Blade sword. */
    @SubscribeEvent
    public static void onAttackHit(LivingDamageEvent.Post event) {
        Entity attacker = event.getSource().getEntity();
        // Falls back to the direct entity when the source's owning entity is not a player.
        if (!(attacker instanceof ServerPlayer)) attacker = event.getSource().getDirectEntity();
        if (!(attacker instanceof ServerPlayer p)) return;
        if (!isBladeForm(p)) return;
        ItemStack held = p.getMainHandItem();
        if (!isBladeSword(held)) return;
        tryBladeSlash(p);
    }

    /** True when {@code p} is transformed with a belt whose rider name contains
     *  "blade" (but not "blades"), excluding items whose id starts with {@code v_buckle_}. */
    public static boolean isBladeForm(ServerPlayer p) {
        if (!KrcCompat.ensureInit() || !KrcCompat.isTransformed(p)) return false;
        ItemStack be = p.getItemBySlot(EquipmentSlot.FEET);
        if (be.isEmpty() || !KrcCompat.isBelt(be.getItem())) return false;
        String name = KrcCompat.getRiderName(be.getItem());
        if (name == null) return false;
        String ln = name.toLowerCase();
        if (!ln.contains("blade") || ln.contains("blades")) return false;
        // The v_buckle_ belts would otherwise pass the contains("blade") check.
        ResourceLocation rk = BuiltInRegistries.ITEM.getKey(be.getItem());
        // An item with no registry key is not treated as a v_buckle_ belt.
        return rk == null || !rk.getPath().startsWith("v_buckle_");
    }

    /** SLASH item gate: only {@code blayrouzer} or {@code kingrouzer}. */
    public static boolean isBladeSword(ItemStack held) {
        if (held == null || held.isEmpty()) return false;
        Item it = held.getItem();
        return it == krcItem("blayrouzer") || it == krcItem("kingrouzer");
    }

    /** Resolve a KRC item by path, no hard compile dependency. */
    private static Item krcItem(String path) {
        return BuiltInRegistries.ITEM.get(
                ResourceLocation.fromNamespaceAndPath("kamenridercraft", path));
    }

    /** 1 when the belt's form item is one of the upgrade items listed below, else 0.
     *  Drives the spark colour and the slash/stab effect size. */
    public static int formTier(ServerPlayer p) {
        // Any failure while reading the belt counts as the base tier.
        try {
            ItemStack be = p.getItemBySlot(EquipmentSlot.FEET);
            if (be.isEmpty() || !KrcCompat.isBelt(be.getItem())) return 0;
            Item form = KrcCompat.getFormItem(be, 1);
            if (form == null) return 0;
            ResourceLocation k = BuiltInRegistries.ITEM.getKey(form);
            if (k == null) return 0;
            String path = k.getPath();
            return (path.equals("fusion_eagle")
                    || path.equals("evolution_caucasus")
                    || path.equals("silver_evolution_caucasus")
                    || path.equals("blade_jack_card")
                    || path.equals("blade_king_card")) ? 1 : 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Does no form or item check itself. Callers must do that gate first.
     */
    public static void tryBladeSlash(ServerPlayer player) {
        if (!checkAndConsume(player, SLASH_CD, "slash")) return;
        GenericHenshinMod.LOGGER.info("BladeCombat: slash triggered by {}", player.getName().getString());
        playSound(player, SLASH_SOUND);
        ServerLevel level = player.serverLevel();
        int tier = formTier(player); // spark color + wave size by power
        level.addFreshEntity(new BladeSlashWaveEntity(GenericHenshinMod.BLADE_SLASH_WAVE.get(), level, player, player.getLookAngle(), tier));
    }

    public static void tryBladeStab(ServerPlayer player) {
        if (!checkAndConsume(player, STAB_CD, "stab")) return;
        GenericHenshinMod.LOGGER.info("BladeCombat: stab triggered by {}", player.getName().getString());
        playSound(player, STAB_SOUND);
        ServerLevel level = player.serverLevel();
        int tier = formTier(player); // spark color + explosion size by power
        Vec3 look = player.getLookAngle();
        Vec3 origin = player.position().add(0, player.getEyeHeight() - 0.25, 0);
        // Only the horizontal part of the look vector is used and the height stays at origin, so
        // the impact moves closer when looking up or down. At a 60° pitch the horizontal length is
        // 0.5, putting impact 1.5 blocks ahead instead of 3.
        Vec3 impact = origin.add(look.x * STAB_DIST, 0, look.z * STAB_DIST);

        for (int i = 1; i <= 4; i++) {
            // Steps of 0.6, 1.2, 1.8 and 2.4 blocks. The trail ends short of the impact at 3.0.
            double f = STAB_DIST * i / 5.0;
            spawnSparkTrail(level, origin.add(look.x * f, 0, look.z * f), tier);
        }
        spawnSparkShock(level, origin.add(look.x * 1.4, 0, look.z * 1.4), tier);

        // Rolled once per stab, from 10 to 17 inclusive, so every target of the same stab takes
        // the same amount.
        final int dmg = player.getRandom().nextInt(10, 18);
        // The area check runs STAB_HIT_DELAY (4) ticks after the trigger around the impact point
        // captured now, so targets are taken from that fixed spot even if the player has moved or
        // turned since.
        TickTasks.tell(new TickTask(level.getServer().getTickCount() + STAB_HIT_DELAY, () -> {
            if (player.isRemoved() || !player.isAlive()) return;
            // A cube extending 3 blocks from impact on each axis (6 wide), so its corners reach
            // farther than a 3-block sphere would.
            AABB box = new AABB(impact, impact).inflate(STAB_HIT_RADIUS);
            // Leaves out the stabbing player, armor stands, every other player, dead entities and
            // anything immune to magic damage.
            List<Entity> hits = player.serverLevel().getEntities(player, box, e -> e instanceof LivingEntity l && l.isAlive()
                    && !(l instanceof ArmorStand) && !(l instanceof Player)
                    && !l.isInvulnerableTo(player.damageSources().magic()));
            for (Entity e : hits) {
                LivingEntity le = (LivingEntity) e;
                // Slowness III for 3s.
                le.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, SLOW_TICKS, SLOW_AMPLIFIER, false, true));
                // Spark cluster on the struck entity.
                spawnCluster(player.serverLevel(), le, tier);
                final UUID entId = le.getUUID();
                final ServerLevel slevel = player.serverLevel();
                // Delay the damage by ~0.6s without blocking the tick. Re-resolve the
                // entity by UUID and re-check liveness when the task fires.
                int delay = 12; // ~0.6s
                // Damage lands 12 ticks after the area check, so 16 ticks after the trigger. Each
                // target gets its own task, and both the player and the target are looked up and
                // checked again when it fires.
                TickTasks.tell(new TickTask(player.serverLevel().getServer().getTickCount() + delay, () -> {
                    if (player.isRemoved() || !player.isAlive()) return;
                    Entity e2 = slevel.getEntity(entId);
                    if (!(e2 instanceof LivingEntity l2) || !l2.isAlive()) return;
                    // Clears the hit cooldown so the damage is not dropped when the target was
                    // hurt a moment before.
                    l2.invulnerableTime = 0; // reset iframes so the hit lands
                    boolean hurt = l2.hurt(player.damageSources().magic(), dmg);
                    // Burst; mark for explosion when below a third of max health.
                    spawnBurst(slevel, l2, tier);
                    // Checked after the damage. With 20 max health the mark is applied below about
                    // 6.67.
                    if (l2.getHealth() < l2.getMaxHealth() / 3.0f) {
                        l2.addEffect(new MobEffectInstance(GenericHenshinMod.FAIZ_EXPLODE_MARK, EXPLODE_DELAY_TICKS, EXPLODE_POWER, false, true));
                        ExplodeCasterRegistry.put(l2.getUUID(), player.getUUID());
                    }
                    GenericHenshinMod.LOGGER.debug("BladeCombat: stab hit {} dmg {} dealt {} slowness3", l2.getName().getString(), dmg, hurt);
                }));
            }
        }));
    }

    /**
     * Cooldown is checked before energy, so a use still on cooldown costs nothing. The cooldown
     * only starts once energy has been spent, so a failed payment leaves the skill ready.
     */
    private static boolean checkAndConsume(ServerPlayer player, Map<UUID, Long> cd, String kind) {
        long now = player.serverLevel().getGameTime();
        Long until = cd.get(player.getUUID());
        if (until != null && now < until) {
            GenericHenshinMod.LOGGER.info("BladeCombat: [energy] {} REJECT cooldown until={} now={}", kind, until, now);
            return false;
        }
        if (!AbilityMeterService.consume(player, ENERGY_COST, "BladeCombat", kind)) return false;
        // Stored as the absolute game time at which the skill becomes ready again, 600 ticks from
        // now.
        cd.put(player.getUUID(), now + COOLDOWN_TICKS);
        return true;
    }

    /** Empty-hand swing handler. Returns true when the slash was attempted
     *  (Blade form holding the Blade sword). */
    public static boolean handleEmptySlash(ServerPlayer player) {
        if (!isBladeForm(player)) return false;
        if (!isBladeSword(player.getMainHandItem())) return false;
        tryBladeSlash(player);
        return true;
    }

    private static void playSound(ServerPlayer p, ResourceLocation id) {
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvent.createVariableRangeEvent(id),
                SoundSource.PLAYERS, 1.0f, 1.0f);
    }

    /** Pick KRC's spark particle by form tier (gold upgraded / electric base),
     *  or null when it isn't available. */
    private static ParticleOptions krcSpark(int tier) {
        try {
            String name = tier == 0 ? "electric_spark_particles" : "gold_spark_particles";
            var t = BuiltInRegistries.PARTICLE_TYPE.get(
                    ResourceLocation.fromNamespaceAndPath("kamenridercraft", name));
            // When a lookup for the requested name returns the same entry as a lookup for a name
            // that does not exist, the spark is treated as unregistered and dust is used.
            if (t == null || t == BuiltInRegistries.PARTICLE_TYPE.get(
                    ResourceLocation.fromNamespaceAndPath("kamenridercraft", "__dummy_missing__")))
                return null;
            // The cast only succeeds for particle types that are also their own options. Any other
            // type throws, is caught, and falls back to dust.
            return (ParticleOptions) t;
        } catch (Throwable t) { return null; }
    }
    private static void spawnSparkTrail(ServerLevel level, Vec3 c, int tier) {
        var o = krcSpark(tier);
        if (o != null) level.sendParticles(o, c.x, c.y, c.z, 5, 0.2, 0.2, 0.2, 0);
        else level.sendParticles(new DustParticleOptions(tier == 0 ? TRAIL_BLUE : TRAIL_GOLD, TRAIL_DUST_SIZE), c.x, c.y, c.z, 5, 0.2, 0.2, 0.2, 0);
    }
    private static void spawnSparkShock(ServerLevel level, Vec3 c, int tier) {
        var o = krcSpark(tier);
        if (o != null) level.sendParticles(o, c.x, c.y, c.z, 16, 0.5, 0.35, 0.5, 0);
        else level.sendParticles(new DustParticleOptions(tier == 0 ? TRAIL_BLUE : TRAIL_GOLD, SHOCK_SIZE), c.x, c.y, c.z, 16, 0.5, 0.35, 0.5, 0);
    }
    private static void spawnCluster(ServerLevel level, LivingEntity le, int tier) {
        var o = krcSpark(tier);
        double x = le.getX(), y = le.getY() + le.getBbHeight() * 0.5, z = le.getZ();
        // Small blast on hit.
        if (o != null) level.sendParticles(o, x, y, z, 18, 0.1, 0.12, 0.1, 0);
        else level.sendParticles(new DustParticleOptions(tier == 0 ? TRAIL_BLUE : TRAIL_GOLD, 0.9f), x, y, z, 18, 0.1, 0.12, 0.1, 0);
    }
    private static void spawnBurst(ServerLevel level, LivingEntity le, int tier) {
        var o = krcSpark(tier);
        double x = le.getX(), y = le.getY() + le.getBbHeight() * 0.5, z = le.getZ();
        // Wide spreading burst plus a small tight core.
        if (o != null) {
            // Only the wide burst gets particle speed (0.06), so it spreads out while the core
            // stays tight.
            level.sendParticles(o, x, y, z, 48, 0.9, 0.7, 0.9, 0.06);
            level.sendParticles(o, x, y, z, 6, 0.15, 0.15, 0.15, 0);
        } else {
            level.sendParticles(new DustParticleOptions(tier == 0 ? TRAIL_BLUE : TRAIL_GOLD, SHOCK_SIZE), x, y, z, 48, 0.9, 0.7, 0.9, 0.06);
            level.sendParticles(new DustParticleOptions(tier == 0 ? TRAIL_BLUE : TRAIL_GOLD, 1.2f), x, y, z, 6, 0.15, 0.15, 0.15, 0);
        }
    }

    /**
     * Mighty Combat first hit: in Blade form, with at least one punch/kick
     * skill unlocked, triggers the stab.
     */
    private static final class MightyCombatFirstHitHook implements CombatHitHook {
        private static final MightyCombatFirstHitHook INSTANCE = new MightyCombatFirstHitHook();
        static void install() { MightyCombatService.registerCombatHitHook(INSTANCE); }

        @Override
        public void onCombatFirstHit(ServerPlayer attacker) {
            // The unlock gate runs before the form check, so players outside Blade form still get
            // this debug line.
            if (!PunchPassiveGate.isUnlocked(attacker)) {
                GenericHenshinMod.LOGGER.debug("BladeCombat: stab gated (no punch/kick skill unlocked) for {}", attacker.getName().getString());
                return;
            }
            if (!isBladeForm(attacker)) return;
            tryBladeStab(attacker);
        }
    }
}
