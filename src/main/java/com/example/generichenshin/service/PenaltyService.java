/*
 * Applies defeat penalties on the server to players in a mask form or a transformed (KRC) rider
 * form, and runs the rider line system. A post-damage listener fires a penalty when the hit left
 * health at or below zero and came from a living mob that is not a player. Each penalty writes
 * deadline timestamps into per-UUID maps that the tick and equipment-change handlers then read.
 * While a lock is active, those handlers keep stripping, reverting or re-equipping armor. Death,
 * respawn and logout clear the maps. A second, timer-driven part shows a line once and then
 * re-shows it from the server tick until its tick budget runs out.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.amazon.AmazonPenaltyBranch;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.kuuga.KuugaPenaltyBranch;
import com.example.generichenshin.tojima.TojimaMaskController;
import com.example.generichenshin.tojima.TojimaMaskService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Defeat penalties for rider and mask forms:
 * explosion, cooldown, equip lock and randomized rider lines.
 */
public final class PenaltyService {
    /**
     * All state lives in static maps keyed by player UUID and every member is static, so the class
     * is never instantiated.
     */
    private PenaltyService() {}

    // cooldown end timestamp per player
    private static final Map<UUID, Long> PENALTY_COOLDOWN_UNTIL = new ConcurrentHashMap<>();
    // equip lock: while > now, rider armor handling is enforced every tick
    private static final Map<UUID, Long> PENALTY_EQUIP_LOCK_UNTIL = new ConcurrentHashMap<>();
    // mask penalty equip lock
    private static final Map<UUID, Long> MASK_EQUIP_LOCK_UNTIL = new ConcurrentHashMap<>();
    // re-entrancy guard for mask equip revert (prevents infinite recursion)
    private static final Set<UUID> MASK_REVERTING = ConcurrentHashMap.newKeySet();

    // ===== Damage listener — mask penalty + KRC penalty (two independent systems) =====
    @SubscribeEvent
    public static void onPlayerHurt(LivingDamageEvent.Post event) {
        // Besides filtering out non-server players, the pattern binds `player` for all the checks
        // below.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (player.level().isClientSide()) {
            return;
        }
        // This global switch is checked before either branch, so turning it off disables both the
        // mask penalty and the rider penalty.
        if (!HenshinConfig.isPenaltyEnabled()) {
            return;
        }
        // Creative players are exempt only when creative immunity is also configured; with it off,
        // a creative player can still be penalized.
        if (HenshinConfig.isCreativeImmune() && player.isCreative()) {
            return;
        }

        // ---- MASK PENALTY (independent of KRC) ----
        if (TojimaMaskService.isMaskForm(player) && !KrcCompat.isTransformed(player)) {
            // This is a Post event, so getHealth already reflects the damage. The mask penalty
            // needs all of these: it is enabled, the shared cooldown has passed, health is zero or
            // below, and the source entity is a living non-player. Because the cooldown map is
            // shared, a mask defeat also blocks a rider penalty until the cooldown ends.
            if (HenshinConfig.isMaskPenaltyEnabled() && !isInCooldown(player)
                    && player.getHealth() <= 0
                    && event.getSource().getEntity() instanceof LivingEntity attacker
                    && !(attacker instanceof Player)) {
                triggerMaskPenalty(player);
            }
            // The return is reached whether or not the mask penalty fired. A player who is in mask
            // form and also transformed skips the block above and falls through to the rider
            // checks.
            return; // mask form: no KRC penalty
        }

        // ---- RIDER PENALTY (only when in KRC form) ----
        if (!KrcCompat.isTransformed(player)) {
            // The rider penalty applies only while KRC reports the player as transformed.
            return;
        }
        // This stops repeated hits that land while health is still at or below zero from stacking
        // penalties inside one cooldown window.
        if (isInCooldown(player)) {
            return;
        }
        // Damage with no causing entity, such as falling or drowning, has a null source entity and
        // fails this test, so only mob-caused defeats count.
        if (!(event.getSource().getEntity() instanceof LivingEntity)) {
            return;
        }
        // Player kills never trigger the rider penalty; PvP defeats are left to normal game
        // handling.
        if (event.getSource().getEntity() instanceof Player) {
            return;
        }
        // Health is checked last. triggerPenalty then sets health back to the configured reset
        // value.
        if (player.getHealth() <= 0) {
            triggerPenalty(player);
        }
    }

    // ===== Enforce mask and equip locks every tick =====
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs for every player on every tick, so each check here must stay cheap. Only server
        // players are handled.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Safety net: force-remove any mask that somehow survived the penalty
        if (isMaskPenaltyLocked(player) && TojimaMaskService.isMaskForm(player)) {
            // The mask lock is enforced before the rider lock check and uses its own map. A mask
            // put back on during the mask lock is removed again on the next tick, even when no
            // rider lock is active.
            TojimaMaskController.removeMaskForPenalty(player);
        }
        // Everything below runs only while the rider equip-lock deadline is still in the future.
        if (!isEquipLocked(player)) {
            return;
        }

        // Amazon branch lock: keep the rider armor locked on the body.
        if (AmazonPenaltyBranch.isInOriginLock(player)) {
            // The branch locks do the opposite of the normal lock: missing pieces are pulled from
            // the inventory back onto the body every tick. The early return skips the stripping
            // logic further down.
            ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
            if (!belt.isEmpty() && KrcCompat.isBelt(belt.getItem())) {
                lockArmorOnBody(player, belt.getItem());
            }
            return;
        }

        // Kuuga growing lock: same as the Amazon lock
        if (KuugaPenaltyBranch.isInGrowingLock(player)) {
            // Kuuga is checked after Amazon. If both locks are active at once, only the Amazon
            // block runs.
            ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
            if (!belt.isEmpty() && KrcCompat.isBelt(belt.getItem())) {
                lockArmorOnBody(player, belt.getItem());
            }
            return;
        }

        // On the normal lock path, an empty feet slot or a non-belt item there leaves nothing to
        // enforce.
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) {
            return;
        }

        // Check if any of the 3 armor pieces is equipped on body
        Item bh = KrcCompat.getBeltHelmet(belt.getItem());
        // Any piece lookup may return null. A null piece never counts as worn, because each clause
        // below tests for null first.
        Item bc = KrcCompat.getBeltChestplate(belt.getItem());
        Item bl = KrcCompat.getBeltLeggings(belt.getItem());
        // True if any one matching piece is on its slot. For example, with only the helmet worn,
        // hasArmor is true but the full-armor check below fails, so the helmet goes back to the
        // inventory.
        boolean hasArmor = (bh != null && player.getItemBySlot(EquipmentSlot.HEAD).getItem() == bh)
                || (bc != null && player.getItemBySlot(EquipmentSlot.CHEST).getItem() == bc)
                || (bl != null && player.getItemBySlot(EquipmentSlot.LEGS).getItem() == bl);
        if (hasArmor) {
            // A complete set is handed to ArmorStorageService, and a partial set is moved to the
            // inventory. Since this runs every tick, re-equipping rider armor during the lock is
            // undone on the next tick.
            if (ArmorService.isWearingFullArmor(player, belt.getItem())) {
                // All 3 armor pieces worn → store them
                ArmorStorageService.storeWornArmor(player, belt.getItem());
            } else {
                // Only some pieces worn → move them back to the inventory
                ArmorService.unequipArmorToInventory(player, belt.getItem());
            }
        }
        // Belt alone in feet → allowed
    }

    // ====== Death handler ======

    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        // A real death clears every penalty structure, so no lock or cooldown carries over into
        // the next life.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (player.level().isClientSide()) {
            return;
        }
        // Take off the rider armor if the player dies while transformed
        if (KrcCompat.isTransformed(player)) {
            // Armor is taken off and the weapon captured before the state below is cleared,
            // because forceUnhenshin reads the belt and the recorded form.
            forceUnhenshin(player, false);
        }
        // The four maps are cleared here and again in onPlayerRespawn. The branch locks are
        // cleared only here.
        PENALTY_COOLDOWN_UNTIL.remove(player.getUUID());
        PENALTY_EQUIP_LOCK_UNTIL.remove(player.getUUID());
        MASK_EQUIP_LOCK_UNTIL.remove(player.getUUID());
        MASK_REVERTING.remove(player.getUUID());
        AmazonPenaltyBranch.clearLock(player);
        KuugaPenaltyBranch.clearLock(player);
    }

    // ====== Check if a player is locked after mask penalty ======

    public static boolean isMaskPenaltyLocked(ServerPlayer player) {
        // A null player yields false instead of an exception, so callers can pass a player without
        // checking it first.
        if (player == null) {
            return false;
        }
        // The lock expires by time alone, and expired entries stay in the map until death or
        // respawn removes them. For example, a lock set to now+30000 reads false 30 seconds later
        // even though the entry is still there.
        Long until = MASK_EQUIP_LOCK_UNTIL.get(player.getUUID());
        return until != null && System.currentTimeMillis() < until;
    }

    // ====== Mask death penalty — physical removal + harsh rewear cooldown ======

    private static void triggerMaskPenalty(ServerPlayer player) {
        // The seconds value times 1000L is computed as a long, so large configured values do not
        // overflow int. For example, 60 seconds becomes 60000 ms.
        long cooldownMs = HenshinConfig.getPenaltyCooldownSeconds() * 1000L;
        // This is the same cooldown map the rider path uses, so the damage listener's isInCooldown
        // check blocks both penalty kinds.
        PENALTY_COOLDOWN_UNTIL.put(player.getUUID(),
                System.currentTimeMillis() + cooldownMs);

        // Register a separate equip-lock timestamp for mask (also blocks rewear)
        MASK_EQUIP_LOCK_UNTIL.put(player.getUUID(),
                System.currentTimeMillis() + HenshinConfig.getPenaltyEquipLockSeconds() * 1000L);

        // General death reset
        player.setHealth(HenshinConfig.getPenaltyResetHealth());

        // Move worn armor (except the mask) into the bag
        stripMaskPenaltyArmor(player);

        // Remove the mask itself
        TojimaMaskController.removeMaskForPenalty(player);

        // Visible penalty: MobEffect that lasts for the lock duration.
        var effectHolder = BuiltInRegistries.MOB_EFFECT.getHolder(
                ResourceKey.create(Registries.MOB_EFFECT,
                        ResourceLocation.fromNamespaceAndPath("generic_henshin", "penalty_cooldown")));
        // The effect is looked up by registry key, and if it is not registered ifPresent skips it.
        // The duration is lock seconds × 20 ticks (30 s → 600 ticks), with amplifier 0, not
        // ambient, particles visible and icon shown.
        effectHolder.ifPresent(h -> player.addEffect(
                new MobEffectInstance(h,
                        HenshinConfig.getPenaltyEquipLockSeconds() * 20,
                        0, false, true, true)));

        // Explosion
        int explosionPower = HenshinConfig.getExplosionPower();
        // A power of zero or below skips the explosion. ExplosionInteraction.NONE with fire off
        // means terrain is left intact, and the player is passed as the source entity.
        if (explosionPower > 0) {
            player.level().explode(player, player.getX(), player.getY() + 0.5, player.getZ(),
                    explosionPower, false, Level.ExplosionInteraction.NONE);
        }
        // The sound plays even when the explosion is skipped. A null player argument means every
        // nearby client hears it, and pitch is randomized between 1.0 and 1.2.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 1.0F, 1.0F + player.getRandom().nextFloat() * 0.2F);

        // Knockback
        int knockback = HenshinConfig.getKnockbackStrength();
        if (knockback > 0) {
            // The velocity is the reversed look vector scaled by the strength, plus 1 upward.
            // Looking straight along +X with strength 2 gives (-2, 1, 0). hurtMarked makes the
            // server send the new velocity to the client.
            player.setDeltaMovement(player.getLookAngle().reverse().scale(knockback).add(0, 1, 0));
            player.hurtMarked = true;
        }

        // Brief invulnerability
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 100, 4));
        // These three effects, 100 ticks (5 s) each, follow the resistance applied just above;
        // that resistance has amplifier 4, which is level V, giving full damage immunity under
        // vanilla rules.
        player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 100, 1));
        player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 100, 0));

        // Smoke particles
        if (player.level() instanceof ServerLevel sl) {
            // Ten large smoke particles are spawned at chest height with a 0.5 spread. The
            // ServerLevel pattern guards the cast.
            sl.sendParticles(ParticleTypes.LARGE_SMOKE,
                    player.getX(), player.getY() + 1, player.getZ(),
                    10, 0.5, 0.5, 0.5, 0.1);
        }

        // Slowness during cooldown
        int coolTicks = HenshinConfig.getPenaltyCooldownSeconds() * 20;
        // Slowness lasts for the whole cooldown, with particles hidden but the icon shown. A
        // cooldown of zero or less gives zero or negative ticks and is skipped.
        if (coolTicks > 0) {
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, coolTicks, 0, false, false, true));
        }

        // Taunt line
        if (HenshinConfig.isPenaltyLinesEnabled() && player.getRandom().nextInt(100) < HenshinConfig.getPenaltyLineChance()) {
            // nextInt(100) gives 0–99, so a chance of 25 passes on 0–24, which is 25%. A chance of
            // 0 never shows a line and 100 always does. The line is shown once, not repeated.
            String line = randomLine(player);
            if (line != null) {
                player.displayClientMessage(Component.literal(line), true);
            }
        }

        GenericHenshinMod.LOGGER.info("[GH] mask penalty triggered for {} (mask removed, 4 slots locked, cooldown={}s)",
                player.getName().getString(), HenshinConfig.getPenaltyCooldownSeconds());
    }

    // ====== Mask death armor strip — remove all body armor to inventory ======

    static void stripMaskPenaltyArmor(ServerPlayer player) {
        // Remove all 4 armor slots and store in bag.
        // A mask in the head slot is skipped here; it is removed via removeMaskForPenalty().
        stripArmorSlotsToBag(player, true, true);
        // This logs whether each slot is empty after stripping. The head slot can still report
        // non-empty when a mask was skipped.
        GenericHenshinMod.LOGGER.info("[GH] maskPenaltyArmor: slots cleared head={}, chest={}, legs={}, feet={}",
                player.getItemBySlot(EquipmentSlot.HEAD).isEmpty(),
                player.getItemBySlot(EquipmentSlot.CHEST).isEmpty(),
                player.getItemBySlot(EquipmentSlot.LEGS).isEmpty(),
                player.getItemBySlot(EquipmentSlot.FEET).isEmpty());
    }

    /**
     * Remove armor items from equipment slots, store them in inventory or drop as entities.
     */
    public static void stripArmorSlotsToBag(ServerPlayer player, boolean includeHead, boolean includeFeet) {
        // Only the head slot skips mask items. A mask item in any other slot is stripped like
        // ordinary armor.
        if (includeHead) {
            stripSlotToBag(player, EquipmentSlot.HEAD, true);
        }
        // CHEST and LEGS are always stripped
        stripSlotToBag(player, EquipmentSlot.CHEST, false);
        stripSlotToBag(player, EquipmentSlot.LEGS, false);
        if (includeFeet) {
            stripSlotToBag(player, EquipmentSlot.FEET, false);
        }
        // The inventory is marked changed and the menu synced once, after all slots are processed,
        // rather than per slot.
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
    }

    /**
     * Empty slots and, when asked, mask items are left in place. Otherwise the slot is emptied and
     * its stack goes to the inventory or the ground.
     */
    private static void stripSlotToBag(ServerPlayer player, EquipmentSlot slot, boolean skipMask) {
        ItemStack current = player.getItemBySlot(slot);
        if (current.isEmpty()) return;
        if (skipMask && TojimaMaskService.isMaskItem(current)) return;

        // The slot is copied before it is cleared, so the stack placed in the inventory is
        // separate from the slot's stack and no item is duplicated.
        ItemStack toStore = current.copy();
        player.setItemSlot(slot, ItemStack.EMPTY);

        // Try to add to inventory. If full, drop at player's feet.
        if (!player.getInventory().add(toStore)) {
            ItemEntity ei = new ItemEntity(
                    player.level(), player.getX(), player.getY() + 1, player.getZ(), toStore);
            // A 20-tick (1 s) pickup delay stops the dropped remainder from being collected on the
            // very next tick.
            ei.setPickUpDelay(20);
            player.level().addFreshEntity(ei);
        }
    }

    // ====== Reset penalty state on respawn ======

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // The maps are cleared for the fresh body. Branch locks and pending lines are not touched
        // here; the branch locks are cleared in onPlayerDeath.
        if (event.getEntity() instanceof ServerPlayer player) {
            // Clear all lock state — player has fresh body, no penalty lock
            MASK_EQUIP_LOCK_UNTIL.remove(player.getUUID());
            MASK_REVERTING.remove(player.getUUID());
            PENALTY_COOLDOWN_UNTIL.remove(player.getUUID());
            PENALTY_EQUIP_LOCK_UNTIL.remove(player.getUUID());
        }
    }

    // ====== Equipment change — revert armor equips during mask lock ======

    @SubscribeEvent
    public static void onEquipmentChange(LivingEquipmentChangeEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Equipment changes pass through untouched unless the mask penalty lock is still active.
        if (!isMaskPenaltyLocked(player)) {
            return;
        }

        // Hands and any other non-armor slot are ignored. Only the four armor slots are reverted.
        EquipmentSlot slot = event.getSlot();
        if (slot != EquipmentSlot.HEAD && slot != EquipmentSlot.CHEST
                && slot != EquipmentSlot.LEGS && slot != EquipmentSlot.FEET) {
            return;
        }

        // Only revert when equipping (to is non-empty)
        ItemStack wearing = event.getTo();
        // Removing an item (an empty 'to') is always allowed, so the penalty's own stripping and
        // the player's unequips are never undone.
        if (wearing.isEmpty()) {
            return;
        }

        // Use a re-entrancy guard to prevent infinite recursion when we call
        // setItemSlot below (which fires this event again)
        if (!MASK_REVERTING.add(player.getUUID())) {
            return; // already reverting this player — prevent recursion
        }
        // setItemSlot below fires this event again for the same slot. The guard entry added just
        // above makes that nested call return, because Set.add returns false when the UUID is
        // already present.
        try {
            // Revert: put back what was in the slot before, store what was equipped
            player.setItemSlot(slot, event.getFrom().copy());
            // For example, putting a helmet on an empty head gives from=empty and to=helmet. The
            // head is set back to empty and a copy of the helmet goes to the inventory, or is
            // dropped if it does not fit.
            if (!player.getInventory().add(wearing.copy())) {
                player.drop(wearing.copy(), false);
            }
        } catch (Throwable t) {
            // Throwable is caught so a revert failure is logged and not thrown back into the event
            // bus.
            GenericHenshinMod.LOGGER.warn("PenaltyService: mask equip revert failed: {}", t.toString());
        } finally {
            // The guard is removed in finally. Otherwise one failed revert would leave the UUID in
            // the set, and every later equip during the lock would pass unreverted.
            MASK_REVERTING.remove(player.getUUID());
        }
    }

    // ====== Trigger penalty ======

    private static void triggerPenalty(ServerPlayer player) {
        // The cooldown is set first, before any branch logic, so the damage listener is blocked
        // for the full cooldown whichever path runs.
        long cooldownMs = HenshinConfig.getPenaltyCooldownSeconds() * 1000L;
        PENALTY_COOLDOWN_UNTIL.put(player.getUUID(),
                System.currentTimeMillis() + cooldownMs);

        // Check first-defeat branches
        boolean branchTriggered = false;
        // The Kuuga branch is tried first. Because of the else, the Amazon branch is consulted
        // only when Kuuga declines, so at most one first-defeat handler reports true per call.
        if (KuugaPenaltyBranch.handleFirstDefeat(player)) {
            branchTriggered = true;
        } else if (AmazonPenaltyBranch.handleFirstDefeat(player)) {
            branchTriggered = true;
        }

        // On the branch path the armor is not removed. The equip lock lasts the full cooldown, and
        // the tick handler then keeps the rider armor on the body.
        if (branchTriggered) {
            // Branch path: lock for the cooldown duration and apply the branch locks
            PENALTY_EQUIP_LOCK_UNTIL.put(player.getUUID(),
                    System.currentTimeMillis() + cooldownMs);
            // Both lock appliers are called whichever branch fired, each with the cooldown length
            // in milliseconds.
            AmazonPenaltyBranch.applyOriginLock(player, cooldownMs);
            KuugaPenaltyBranch.applyGrowingLock(player, cooldownMs);
            // Visible penalty
            var ph = BuiltInRegistries.MOB_EFFECT.getHolder(
                    ResourceKey.create(Registries.MOB_EFFECT,
                            ResourceLocation.fromNamespaceAndPath("generic_henshin", "penalty_cooldown")));
            // On the branch path the visible effect matches the cooldown (seconds × 20 ticks), not
            // the shorter equip-lock setting.
            ph.ifPresent(h -> player.addEffect(
                    new MobEffectInstance(h, HenshinConfig.getPenaltyCooldownSeconds() * 20, 0, false, true, true)));
        } else {
            // Normal penalty path
            PENALTY_EQUIP_LOCK_UNTIL.put(player.getUUID(),
                    System.currentTimeMillis() + HenshinConfig.getPenaltyEquipLockSeconds() * 1000L);
            // Visible penalty
            var ph = BuiltInRegistries.MOB_EFFECT.getHolder(
                    ResourceKey.create(Registries.MOB_EFFECT,
                            ResourceLocation.fromNamespaceAndPath("generic_henshin", "penalty_cooldown")));
            // On the normal path the effect matches the equip lock. forceUnhenshin then removes
            // the armor, and the tick handler keeps it off for the lock duration.
            ph.ifPresent(h -> player.addEffect(
                    new MobEffectInstance(h, HenshinConfig.getPenaltyEquipLockSeconds() * 20, 0, false, true, true)));
            // Take off the rider armor and capture the weapon
            forceUnhenshin(player);
        }

        // General
        player.setHealth(HenshinConfig.getPenaltyResetHealth());

        // Explosion
        int explosionPower = HenshinConfig.getExplosionPower();
        // From here on the sequence matches the mask penalty: no explosion when power is zero or
        // less, and terrain is not damaged.
        if (explosionPower > 0) {
            player.level().explode(player, player.getX(), player.getY() + 0.5, player.getZ(),
                    explosionPower, false, Level.ExplosionInteraction.NONE);
        }
        // The sound plays regardless of explosion power, at a pitch between 1.0 and 1.2.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 1.0F, 1.0F + player.getRandom().nextFloat() * 0.2F);

        // Knockback
        int knockback = HenshinConfig.getKnockbackStrength();
        // A strength of zero or less skips the knockback. Otherwise the reversed look vector is
        // scaled and lifted by 1, and hurtMarked syncs the velocity to the client.
        if (knockback > 0) {
            player.setDeltaMovement(player.getLookAngle().reverse().scale(knockback).add(0, 1, 0));
            player.hurtMarked = true;
        }

        // Brief invulnerability
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 100, 4));
        // Together with the level V resistance just above, these give five seconds of protection
        // right after the health reset.
        player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 100, 1));
        player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 100, 0));

        // Smoke particles
        if (player.level() instanceof ServerLevel sl) {
            // Ten large smoke particles at chest height, spawned only when the level is a
            // ServerLevel.
            sl.sendParticles(ParticleTypes.LARGE_SMOKE,
                    player.getX(), player.getY() + 1, player.getZ(),
                    10, 0.5, 0.5, 0.5, 0.1);
        }

        // Slowness during cooldown
        int coolTicks = HenshinConfig.getPenaltyCooldownSeconds() * 20;
        // A non-positive cooldown gives no slowness. Otherwise slowness lasts the cooldown, with
        // hidden particles and a visible icon.
        if (coolTicks > 0) {
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, coolTicks, 0, false, false, true));
        }

        // Taunt line (randomized per chance)
        if (HenshinConfig.isPenaltyLinesEnabled()
                && player.getRandom().nextInt(100) < HenshinConfig.getPenaltyLineChance()) {
            // randomLine can return null when both line pools are empty, so the message is shown
            // only when a line exists.
            String line = randomLine(player);
            if (line != null) {
                player.displayClientMessage(Component.literal(line), true);
            }
        }
    }

    /**
     * Unhenshin: takes the rider armor off (stored or moved to the inventory)
     * and captures the weapon of the current form.
     */
    private static void forceUnhenshin(ServerPlayer player) {
        // The penalty path passes true. onPlayerDeath calls the two-argument form directly with
        // false.
        forceUnhenshin(player, true);
    }

    /**
     * Nothing happens unless a belt is in the feet slot. A null serial skips both the summoned-out
     * clear and the weapon capture, while the armor is still removed.
     */
    private static void forceUnhenshin(ServerPlayer player, boolean playerInitiated) {
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (!belt.isEmpty() && KrcCompat.isBelt(belt.getItem())) {
            String serial = KrcCompat.ensureBeltSerial(belt);
            // The form id is read before the armor is touched, while the belt and its recorded
            // form are as they were at defeat.
            String currentFormId = currentFormId(player, belt);
            if (serial != null) {
                ArmorStorageService.clearSummonedOut(player, serial);
            }
            // As in the tick handler, a full set goes to armor storage and a partial set only to
            // the inventory.
            if (ArmorService.isWearingFullArmor(player, belt.getItem())) {
                ArmorStorageService.storeWornArmor(player, belt.getItem());
            } else {
                ArmorService.unequipArmorToInventory(player, belt.getItem());
            }
            if (serial != null && currentFormId != null) {
                // The weapon is captured only when both the serial and a form id are known.
                WeaponService.captureWeapon(player, serial, currentFormId);
            }
        }
    }

    /**
     * The last form recorded for this player and belt serial is preferred, then the belt's first
     * base form, then null. For example, with no recorded form and base forms [a, b], the result
     * is a.
     */
    private static String currentFormId(ServerPlayer player, ItemStack belt) {
        String serial = KrcCompat.ensureBeltSerial(belt);
        // A null serial skips the config lookup and goes straight to the base-form fallback.
        String currentForm = serial == null ? null : HenshinConfig.lastForm(player.getUUID(), serial);
        if (currentForm != null) {
            return currentForm;
        }
        List<String> forms = KrcCompat.getBeltBaseFormIds(belt.getItem());
        return forms.isEmpty() ? null : forms.get(0);
    }

    /** Move armor items from inventory to body slots, keeping belt in FEET. */
    private static void lockArmorOnBody(ServerPlayer player, Item belt) {
        // Never interfere with an active mask
        if (TojimaMaskService.isMaskForm(player)) {
            // An active mask form always wins: no rider armor is forced on while a mask is worn.
            return;
        }
        // Tracks whether any slot was filled, so the inventory is synced only when something
        // changed.
        boolean changed = false;
        Item bh = KrcCompat.getBeltHelmet(belt);
        Item bc = KrcCompat.getBeltChestplate(belt);
        Item bl = KrcCompat.getBeltLeggings(belt);

        // The non-short-circuit |= makes all three slots run even after one reports a change.
        changed |= lockSlot(player, EquipmentSlot.HEAD, bh);
        changed |= lockSlot(player, EquipmentSlot.CHEST, bc);
        changed |= lockSlot(player, EquipmentSlot.LEGS, bl);

        // The sync is sent only after a piece was actually placed, so ticks where the armor is
        // already in place send nothing.
        if (changed) {
            player.getInventory().setChanged();
            player.containerMenu.broadcastChanges();
        }
    }

    private static boolean lockSlot(ServerPlayer player, EquipmentSlot slot, Item armor) {
        // A null piece or a slot already holding the expected item needs no change.
        if (armor == null || player.getItemBySlot(slot).getItem() == armor) {
            return false;
        }
        ItemStack equipped = player.getItemBySlot(slot);
        // A foreign item in the slot is pushed to the inventory, with any leftover dropped, and
        // the slot is cleared before a replacement is searched for.
        if (!equipped.isEmpty()) {
            if (!player.getInventory().add(equipped)) player.drop(equipped, false);
            player.setItemSlot(slot, ItemStack.EMPTY);
        }
        // Every inventory slot is scanned in order, and only the first stack of the expected item
        // is used.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (!stack.isEmpty() && stack.getItem() == armor) {
                // A single-item copy goes on the body and the source stack shrinks by one. A stack
                // of one becomes empty, and a stack of two leaves one behind.
                ItemStack copy = stack.copy();
                copy.setCount(1);
                player.setItemSlot(slot, copy);
                stack.shrink(1);
                return true;
            }
        }
        return false;
    }

    // ====== Lock checks ======

    private static boolean isInCooldown(ServerPlayer player) {
        // The check is strict: at the exact deadline millisecond the cooldown already counts as
        // over.
        Long until = PENALTY_COOLDOWN_UNTIL.get(player.getUUID());
        return until != null && until > System.currentTimeMillis();
    }

    /**
     * Public so other code can test the rider equip lock. Like the cooldown, it expires by time
     * and the entry is not removed.
     */
    public static boolean isEquipLocked(ServerPlayer player) {
        Long until = PENALTY_EQUIP_LOCK_UNTIL.get(player.getUUID());
        return until != null && until > System.currentTimeMillis();
    }

    // ====== Randomized line system ======
    // Penalty lines per rider key.
    private static final Map<String,List<String>> RIDER_LINES = buildRiderLines();

    // Additional penalty lines per rider key, pooled with RIDER_LINES
    private static final Map<String,List<String>> RIDER_EXTRA_LINES = buildRiderExtraLines();

    // Transform lines per rider key
    private static final Map<String,List<String>> RIDER_TRANSFORM_LINES = buildRiderTransformLines();

    // Lines being re-shown per player.
    // Entries are removed by the server tick once their time is used up.
    private static final Map<UUID, PendingLine> PENDING_LINES = new ConcurrentHashMap<>();

    /** What to say, how often to repeat it, and how much time is left. */
    private static final class PendingLine {
        final String line;
        final int interval; // re-shown every this many ticks
        /**
         * Ticks left before the next re-show. It counts down from interval each server tick.
         */
        int ticks;
        /**
         * The remaining display budget, reduced by interval at each re-show. The entry is dropped
         * once it reaches zero or below.
         */
        int remainingTicks;
        PendingLine(String line, int interval, int ticks, int remainingTicks) {
            this.line = line;
            this.interval = interval;
            this.ticks = ticks;
            this.remainingTicks = remainingTicks;
        }
    }

    // ---- Line maps (edit these to change what lines appear) ----

    private static Map<String,List<String>> buildRiderLines() {
        // The keys must match the values riderKey returns. "generic" is the fallback, and unknown
        // keys fall back to it in both randomLine and maybePlayTransformLine.
        Map<String,List<String>> m = new ConcurrentHashMap<>();
        m.put("generic", List.of("可恶……变身撑不住了……！","不行……这身力量到极限了吗……！","怎么会……被打破了吗……！","还不能……在这里倒下……！","呜……铠甲在崩溃……！","这就是……吃瘪的感觉吗……！"));
        m.put("kabuto", List.of("Clock Up 也……来不及了吗……！","甲斗的变身……被打破了……！","天道的速度……竟然也会输……！","奶奶说过……真正的强者不会在这里倒下！"));
        m.put("kuuga", List.of("为了笑容……我还不能输……！","空我的力量……到极限了……！","这条腰带……在悲鸣……！","我一定会……守护住大家的笑容！"));
        m.put("agito", List.of("觉醒的力量……还不够吗……！","亚极陀的光……要熄灭了吗……！","我不能在这里停下……！","这份力量……是守护人类的希望！"));
        m.put("faiz", List.of("555……连变身都撑不住了……！","巧爷的腰带……在报警……！","还没有结束……我还能战斗……！","为了保护梦想……不能倒下！"));
        m.put("decade", List.of("连接世界的骑士……也会吃瘪吗……！","Decade……卡片在燃烧……！","这个次元……还轮不到我认输！","路过的假面骑士……可不会就这样退场！"));
        m.put("deno", List.of("老子……要在这条线上……！","电车的线路……断了吗……！","还没到终点站……我不能下车……！","桃塔罗斯那家伙……会笑话我的吧……！"));
        m.put("ryuki", List.of("镜世界……要关闭了吗……！","龙骑的卡片……在碎裂……！","战斗……还没分出胜负……！","就算是吃瘪……我也不会逃避！"));
        m.put("blade", List.of("封印卡片……失控了吗……！","剑崎……还不能在这里输……！","Undead 还在……我不能倒下！","这把剑……还能继续战斗！"));
        m.put("hibiki", List.of("音击……被打断了吗……！","响鬼的鼓声……不能停……！","鬼的力量……到极限了……！","我还要……继续敲响守护之音！"));
        m.put("kiva", List.of("Kiva 的月夜……要被打破了吗……！","德兰城堡……在震动……！","吸血鬼之王……也有败北的时候吗……！","为了同伴……我不能倒下！"));
        m.put("w", List.of("W 的连组……解除了吗……！","菲利普……看来这次要重新读取了……！","两个人的侦探……不会在这里结束！","风都……还在等着我们回去！"));
        m.put("ooo", List.of("核心硬币……散落了吗……！","OOO 的欲望……还不够吗……！","Ankh 那家伙……又要生气了……！","我想要的……不是这种结局！"));
        m.put("fourze", List.of("宇宙开关……失灵了吗……！","Fourze 的友情之力……不会输！","青春……才不会在这里毕业！","还要和朋友一起……飞向宇宙！"));
        m.put("wizard", List.of("魔法……被解除了吗……！","Wizard 的戒指……在黯淡……！","希望……还没有消失……！","最后的魔法……不该是这种结局！"));
        m.put("gaim", List.of("海姆冥界的果实……在吞噬我……！","铠武的锁种……在碎裂……！","为了大家……我不能输！","这场游戏……我还没有放弃！"));
        m.put("drive", List.of("Drive 的引擎……熄火了吗……！","腰带先生……抱歉让你担心了……！","正义的加速……还不能停！","案件……还没有解决！"));
        m.put("exaid", List.of("Continue……已经不行了吗……！","Ex-Aid 的游戏……要 Game Over 了吗……！","医生是不会放弃患者的！","这种结局……我才不接受！"));
        m.put("build", List.of("Best Match……被解除了吗……！","Build 的瓶子……在漏气……！","科学的力量……还没有到极限！","这场实验……我还没有做完！"));
        m.put("zio", List.of("庆贺吧……不对，现在不是庆贺的时候……！","Zi-O 的表盘……在破碎……！","王的道路……不会在这里结束！","未来……由我来改变！"));
        m.put("zero_one", List.of("Zero-One 的程序……被病毒入侵了吗……！","飞电的社长……可不会轻易倒下！","人类的梦想……由我来守护！","跳跃……还不够高吗……！"));
        m.put("saber", List.of("圣剑……在悲鸣……！","Saber 的故事……不会在这里断章！","书页……还没有翻完！","为了守护世界……我不能输！"));
        m.put("revice", List.of("Revice 的羁绊……在动摇吗……！","Vice 那家伙……这次可别笑我……！","两个人的力量……不该止步于此！","恶魔……也要学会守护！"));
        m.put("geats", List.of("DGP 的观众……看到我吃瘪了吗……！","Geats 的推进器……过热了吗……！","游戏还没有结束……！","我可是……要赢到最后的人！"));
        m.put("gotchard", List.of("Chemy 卡片……飞散了吗……！","Gotchard 的卡片……还能再合体！","约定……还没有完成！","抓住未来……不能在这里松手！"));
        m.put("gavv", List.of("Gavv 的饱藏……碎了吗……！","这份力量……是为了守护重要的人！","就算吃瘪……我也不会放弃！","味道……还不够甜吗……！"));
        // The lists are immutable List.of instances, which is why randomLine copies before
        // appending.
        return m;
    }

    private static Map<String,List<String>> buildRiderExtraLines() {
        // Same keys as RIDER_LINES. randomLine appends these to the base list for the same key, so
        // each rider's pool is the two lists together.
        Map<String,List<String>> m = new ConcurrentHashMap<>();
        m.put("generic", List.of("力量……正在流失……！","这条腰带……在拒绝我……！","身体……不听使唤了……！","可我还不能……就这样结束……！"));
        m.put("kabuto", List.of("Clock Up 的加速……也会被打破吗……！","天道总司……绝不会认输！","变身……竟然会被强制解除……！","奶奶说过……真正的胜者，是坚持到最后的人！"));
        m.put("kuuga", List.of("空我的力量……是为了守护笑容！","这条腰带……还不想停……！","就算吃瘪……我也要站起来！","大家的笑容……由我来守护！"));
        m.put("agito", List.of("亚极陀……不会就这样熄灭！","觉醒的光……还没有消失！","人类……由我来守护！","就算倒下……也要再站起来！"));
        m.put("faiz", List.of("555……能量不足了吗……！","巧爷……才不会在这里倒下！","为了保护梦想……我不能输！","这个腰带……还在燃烧！"));
        m.put("decade", List.of("Decade……卡片还能再战斗！","这个次元……还没结束！","路过的骑士……可不会轻易退场！","连接世界的力量……不会断！"));
        m.put("deno", List.of("老子……还没到站呢！","电车……还能继续跑！","桃塔罗斯……别笑我啊！","这条线……由我来守护！"));
        m.put("ryuki", List.of("镜世界……还没关闭！","龙骑……还能再战！","我不会逃避战斗！","卡片……还在发烫！"));
        m.put("blade", List.of("封印……还没有完成！","剑崎……不能在这里倒下！","Undead 还在……我不能输！","这把剑……还能继续挥动！"));
        m.put("hibiki", List.of("音击……不能停！","响鬼……还能再敲！","鬼的力量……不会消失！","守护之音……不会断绝！"));
        m.put("kiva", List.of("Kiva……月夜还未结束！","德兰城堡……还在等我！","王的力——不会就此熄灭！","为了同伴……我还能战斗！"));
        m.put("w", List.of("W……两个人的羁绊不会断！","菲利普……我们还能重新读取！","风都……还等着我们回去！","二合一……不是这么容易倒下的！"));
        m.put("ooo", List.of("OOO……欲望还没有耗尽！","核心硬币……还能再聚合！","Ankh……那家伙肯定在嘲笑我！","我想要的……不是这种结局！"));
        m.put("fourze", List.of("Fourze……友情不会熄灭！","宇宙……还在等我！","青春……还没有结束！","和朋友一起……就能再站起来！"));
        m.put("wizard", List.of("Wizard……希望还没消失！","魔法……还能再发动！","最后的希望……由我来守护！","戒指……还在发光！"));
        m.put("gaim", List.of("铠武……锁种还能再开！","海姆冥界……还没吞噬我！","为了大家的未来……我不能输！","这场游戏……我还没有放弃！"));
        m.put("drive", List.of("Drive……引擎还能再启动！","腰带先生……抱歉让你担心了！","正义的加速……不会停下！","案件……还没有解决！"));
        m.put("exaid", List.of("Ex-Aid……还能继续游戏！","医生……不会放弃患者！","Game Over……还不属于我！","这条命……还要用来拯救！"));
        m.put("build", List.of("Build……瓶子还能再融合！","Best Match……不会失败！","科学的力量……还没到极限！","这场实验……我还没做完！"));
        m.put("zio", List.of("Zi-O……王的道路不会结束！","庆贺吧……现在还不是时候！","未来……由我来改变！","表盘……还在转动！"));
        m.put("zero_one", List.of("Zero-One……程序还能重启！","飞电的社长……不会轻易倒下！","人类的梦想……由我来守护！","跳跃……还没有到极限！"));
        m.put("saber", List.of("Saber……圣剑还在！","故事……还没有写完！","书页……还能继续翻！","为了守护世界……我不能输！"));
        m.put("revice", List.of("Revice……羁绊不会断！","Vice……那家伙肯定在笑我！","两个人的力量……还能再起！","恶魔……也要学会守护！"));
        m.put("geats", List.of("Geats……游戏还没结束！","DGP……观众还没看到我赢！","推进器……还能再启动！","我……会赢到最后！"));
        m.put("gotchard", List.of("Gotchard……卡片还能再合体！","Chemy……还在等我！","约定……还没有完成！","抓住未来……不能松手！"));
        m.put("gavv", List.of("Gavv……饱藏还没碎完！","这份力量……是为了守护！","就算吃瘪……我也不会放弃！","味道……还不够甜……！"));
        // If a key exists in RIDER_LINES but not here, randomLine uses the generic extra lines for
        // it.
        return m;
    }

    private static Map<String,List<String>> buildRiderTransformLines() {
        // Transform lines are drawn alone, with no extra pool, in maybePlayTransformLine.
        Map<String,List<String>> m = new ConcurrentHashMap<>();
        m.put("generic", List.of("变身！","Henshin！","假面骑士……参上！","要上了！"));
        m.put("kabuto", List.of("变身！","Henshin！","天道的选择，不会错！","Clock Up……开始！"));
        m.put("kuuga", List.of("变身！","为了守护大家的笑容！","空我……觉醒！","这条腰带，与我的信念同在！"));
        m.put("agito", List.of("变身！","觉醒吧，亚极陀！","这份力量，用来守护人类！","光……在我体内燃烧！"));
        m.put("faiz", List.of("变身！","555……Standing By！","Complete……变身！","为了梦想，我不会输！"));
        m.put("decade", List.of("变身！","Kamen Ride……Decade！","路过的假面骑士，给我记住了！","连接所有世界的骑士，参上！"));
        m.put("deno", List.of("变身！","老子，参上！","这条线，由我守护！","电车出发——！"));
        m.put("ryuki", List.of("变身！","龙骑……降临！","镜世界的大门，打开了！","战斗，开始！"));
        m.put("blade", List.of("变身！","Change……Blade！","封印骑士，剑崎参上！","Turn Up！"));
        m.put("hibiki", List.of("变身！","响鬼……参上！","音击道，开始！","敲响守护之音！"));
        m.put("kiva", List.of("变身！","Kiva……觉醒！","月夜的王者，参上！","德兰城堡，听我号令！"));
        m.put("w", List.of("变身！","W……二人一体！","风都的守护者，来了！","好了，来享受今天的风吧！"));
        m.put("ooo", List.of("变身！","OOO……变身！","核心硬币，与我共鸣！","欲望，由我来掌控！"));
        m.put("fourze", List.of("变身！","Fourze……青春变身！","宇宙来了！","朋友的力量，是无敌的！"));
        m.put("wizard", List.of("变身！","Wizard……变身！","最后的希望，由我守护！","魔法，开始了！"));
        m.put("gaim", List.of("变身！","铠武……变身！","锁种，开放！","这场游戏，我来改写！"));
        m.put("drive", List.of("变身！","Drive……变身！","引擎启动！","正义的加速，开始！"));
        m.put("exaid", List.of("变身！","Ex-Aid……变身！","Game Start！","医生，开始治疗！"));
        m.put("build", List.of("变身！","Build……变身！","Best Match！","实验开始！"));
        m.put("zio", List.of("变身！","Zi-O……变身！","庆贺吧！","王者之路，由此开始！"));
        m.put("zero_one", List.of("变身！","Zero-One……变身！","跳跃！","人类的梦想，由我守护！"));
        m.put("saber", List.of("变身！","Saber……变身！","圣剑，拔刀！","故事，由此翻开！"));
        m.put("revice", List.of("变身！","Revice……变身！","我和Vice，一起上！","羁绊的力量，变身！"));
        m.put("geats", List.of("变身！","Geats……变身！","Ready……Fight！","我会赢到最后！"));
        m.put("gotchard", List.of("变身！","Gotchard……变身！","Chemy，与我同在！","抓住未来！"));
        m.put("gavv", List.of("变身！","Gavv……变身！","饱藏，开吃！","这份力量，守护重要的人！"));
        return m;
    }

    private static String randomLine(ServerPlayer player) {
        // The key comes from the belt currently in the feet slot, so it reflects the rider worn at
        // the moment of defeat.
        String key = riderKey(player);
        // Copied into an ArrayList because the map values are immutable. For kuuga, the 4 base
        // lines plus the 4 extra lines give a pool of 8, drawn with nextInt(8).
        List<String> pool = new ArrayList<>(RIDER_LINES.getOrDefault(key, RIDER_LINES.get("generic")));
        pool.addAll(RIDER_EXTRA_LINES.getOrDefault(key, RIDER_EXTRA_LINES.get("generic")));
        // The pool is empty only if both lists are empty. Callers treat null as "show nothing".
        if (pool.isEmpty()) {
            return null;
        }
        return pool.get(player.getRandom().nextInt(pool.size()));
    }

    /**
     * Public entry point for transform lines. It applies the enable switch and chance roll, then
     * hands the chosen line to showLine for repeated display.
     */
    public static void maybePlayTransformLine(ServerPlayer player) {
        if (!HenshinConfig.isTransformLinesEnabled()) {
            return;
        }
        // A value of nextInt(100) at or above the chance skips the line. A chance of 30 lets 0–29
        // through.
        if (player.getRandom().nextInt(100) >= HenshinConfig.getTransformLineChance()) {
            return;
        }
        String key = riderKey(player);
        List<String> pool = RIDER_TRANSFORM_LINES.getOrDefault(key, RIDER_TRANSFORM_LINES.get("generic"));
        // Covers a missing "generic" entry, in which case getOrDefault would return null.
        if (pool == null || pool.isEmpty()) {
            return;
        }
        String line = pool.get(player.getRandom().nextInt(pool.size()));
        // Unlike penalty lines, which are shown once, transform lines are re-shown through
        // PENDING_LINES.
        showLine(player, line);
    }

    /**
     * Show a line now, then repeat it at intervals.
     * The interval is read from config (lineDisplayRedelayTicks).
     */
    private static void showLine(ServerPlayer player, String line) {
        // At least 1, or the line never runs out and repeats every tick
        int d = Math.max(1, HenshinConfig.getLineDisplayRedelayTicks());
        // For example, a configured value of 0 is raised to 1, so the line still expires.
        showLine(player, line, d);
    }

    /**
     * Show a line and repeat every `interval` ticks for interval + 60 ticks in total.
     */
    private static void showLine(ServerPlayer player, String line, int interval) {
        // For example, interval 20 gives a total of 80 ticks: the line is shown now and re-shown
        // at 20, 40, 60 and 80 ticks, and then removed.
        showLine(player, line, interval, interval + 60); // initial + 3s trailing
    }

    private static void showLine(ServerPlayer player, String line, int interval, int totalTicks) {
        // The line is shown immediately. put replaces any pending line for this player, so only
        // the most recent one keeps repeating.
        player.displayClientMessage(Component.literal(line), true);
        // ticks starts at interval, so the first re-show comes one full interval after the
        // immediate display.
        PENDING_LINES.put(player.getUUID(), new PendingLine(line, interval, interval, totalTicks));
    }

    /** Server tick handler — re-shows pending lines and drops finished ones. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // This cheap check skips the removeIf pass on the many ticks when no line is pending.
        if (PENDING_LINES.isEmpty()) {
            return;
        }
        // PendingLine objects are changed in place inside the predicate, and returning true
        // removes the entry from the concurrent map.
        PENDING_LINES.entrySet().removeIf(e -> {
            PendingLine pl = e.getValue();
            pl.ticks--;
            if (pl.ticks <= 0) {
                // An offline player gets no message, but the countdown still runs, so the entry
                // expires on schedule.
                ServerPlayer p = event.getServer().getPlayerList().getPlayer(e.getKey());
                if (p != null) {
                    p.displayClientMessage(Component.literal(pl.line), true);
                }
                // An entry ends when remainingTicks reaches zero or below.
                pl.remainingTicks -= pl.interval;
                // The budget is checked after the re-show, so the final display happens on the
                // tick the budget runs out.
                if (pl.remainingTicks <= 0) {
                    return true;
                }
                // The countdown restarts for the next interval.
                pl.ticks = pl.interval;
            }
            return false;
        });
    }

    /** Remove any pending line for a player who logged out. */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Only pending lines are cleared on logout; the penalty maps are left unchanged.
            PENDING_LINES.remove(player.getUUID());
        }
    }

    /**
     * Maps the belt's rider name to a line-map key by substring tests on the lower-cased name,
     * falling back to "generic".
     */
    private static String riderKey(ServerPlayer player) {
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) {
            return "generic";
        }
        String name = KrcCompat.getRiderName(belt.getItem());
        if (name == null) {
            return "generic";
        }
        String n = name.toLowerCase();
        // Order matters because these are substring tests: the first match wins, so a name
        // containing several tokens takes the earliest key listed.
        if (n.contains("kabuto")) return "kabuto";
        if (n.contains("kuuga")) return "kuuga";
        if (n.contains("agito")) return "agito";
        if (n.contains("faiz")) return "faiz";
        if (n.contains("decade")) return "decade";
        // The short "den" test catches any name containing those three letters that reached this
        // point and maps it to "deno".
        if (n.contains("den")) return "deno";
        if (n.contains("ryuki")) return "ryuki";
        if (n.contains("blade")) return "blade";
        if (n.contains("hibiki")) return "hibiki";
        if (n.contains("kiva")) return "kiva";
        // "w" matches only "double", an inner "_w_" or a leading "w_". A name like "wizard" does
        // not start with "w_" and falls through to the wizard check below.
        if (n.contains("double") || n.contains("_w_") || n.startsWith("w_")) return "w";
        if (n.contains("ooo") || n.contains("o_oo")) return "ooo";
        if (n.contains("fourze")) return "fourze";
        if (n.contains("wizard")) return "wizard";
        if (n.contains("gaim")) return "gaim";
        if (n.contains("drive")) return "drive";
        if (n.contains("ex_aid") || n.contains("exaid")) return "exaid";
        if (n.contains("build")) return "build";
        if (n.contains("zi_o") || n.contains("zio")) return "zio";
        if (n.contains("zero_one") || n.contains("zeroone")) return "zero_one";
        if (n.contains("saber")) return "saber";
        if (n.contains("revice")) return "revice";
        if (n.contains("geats")) return "geats";
        if (n.contains("gotchard")) return "gotchard";
        if (n.contains("gavv")) return "gavv";
        // Names that match no token get the generic lines.
        return "generic";
    }
}
