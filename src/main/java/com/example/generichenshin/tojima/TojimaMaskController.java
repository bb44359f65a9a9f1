/*
 * Runs the mask transformation on the server. start either removes a worn mask or, for a held
 * mask, equips it at once when the animation is disabled. Otherwise it records the player in
 * ACTIVE at tick 0. The player tick handler then advances that counter: it puts the mask on HEAD
 * and starts the ring at tick 10, sends particles at 15 and stops the animation at 29. MASK_SEEN
 * keeps each player's mask-form state from the previous tick, so a mask that leaves HEAD by some
 * other path is logged. Both maps are keyed by player UUID and are emptied on death, logout and
 * server stop.
 */
package com.example.generichenshin.tojima;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.network.PlayerAnimationPacket;
import com.example.generichenshin.network.StopPlayerAnimationPacket;
import com.example.generichenshin.service.PenaltyService;
import com.kelco.kamenridercraft.particle.ModParticles;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 도지마 가면 변신.
 *
 * <p>가면을 들고 버튼 누르면, 그 가면을 HEAD에 장착 (가면폼).
 * 가면폼에서 버튼 누르면 → 해제 (가면을 손/인벤토리로 반환).
 *
 * <p>서버 틱에서 HEAD 슬롯의 가면을 직접 확인하여 외부에서 빠진 것을 로그로 남깁니다.
 */
public final class TojimaMaskController {

    /**
     * Animation id sent to every player in the dimension when an animated transformation begins.
     */
    public static final String ANIM_HENSHIN = "tojima_henshin";
    /**
     * Path of the sound event under the generic_henshin namespace, played only for the ICHIGO
     * mask.
     */
    public static final String SOUND_HENSHIN = "tojima_bs";

    /**
     * Counted per post-tick: start stores 0 and the next tick makes it 1, so the mask is equipped
     * on the tenth tick, particles appear on the fifteenth and the run ends on the twenty-ninth.
     */
    private static final int EQUIP_TICK = 10;
    private static final int VFX_TICK = 15;
    private static final int END_TICK = 29;

    /**
     * Tick counter of an animated transformation still in progress. An entry also blocks a second
     * start and keeps the external-removal log quiet.
     */
    private static final Map<UUID, Integer> ACTIVE = new ConcurrentHashMap<>();
    /** 가면폼 감지 추적 (외부 제거 감지용) */
    private static final Map<UUID, Boolean> MASK_SEEN = new ConcurrentHashMap<>();

    private TojimaMaskController() {
    }

    /**
     * 가면폼이면 detransform, 가면 들었으면 transform, 아니면 null.
     */
    public static Component start(ServerPlayer player) {
        // Returns a message only for the penalty lock, and null in every other case. An exception
        // also drops any ACTIVE entry, so the player is not left stuck mid-transformation.
        try {
            // The penalty check comes first, so a locked player can neither put on nor take off
            // the mask with this button.
            if (PenaltyService.isMaskPenaltyLocked(player)) {
                return Component.translatable("message.generic_henshin.mask_penalty_locked");
            }
            // A worn mask takes priority over a held one, so a player wearing a mask and holding
            // another is detransformed.
            if (TojimaMaskService.isMaskForm(player)) {
                return detransform(player);
            }
            if (!TojimaMaskService.isHoldingMask(player)) {
                return null;
            }
            // Ignores repeated presses while an animated transformation is running.
            if (ACTIVE.containsKey(player.getUUID())) return null;

            TojimaMaskService.MaskKind kind = TojimaMaskService.maskKind(player.getMainHandItem());
            // Any kind other than V3 uses the ichigo config key. With the animation disabled, the
            // mask goes on immediately with no animation, sound, ring or particles.
            if (!HenshinConfig.isMaskAnimationEnabled(kind == TojimaMaskService.MaskKind.V3 ? "v3" : "ichigo")) {
                equipMask(player);
                return null;
            }

            // Storing 0 hands control to onPlayerTick, which equips the mask at EQUIP_TICK. Until
            // then the mask stays in the hand.
            ACTIVE.put(player.getUUID(), 0);
            sendAnimation(player, ANIM_HENSHIN);
            // Only the ICHIGO mask plays the sound here. V3 instead gets extra red particles at
            // VFX_TICK.
            if (kind == TojimaMaskService.MaskKind.ICHIGO) {
                playHenshinSound(player);
            }
            return null;
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("TojimaMask.start failed: {}", t.toString());
            ACTIVE.remove(player.getUUID());
            return null;
        }
    }

    /**
     * 가면 해제 — 벨트를 가방으로 옮긴 뒤 가면을 인벤토리/손에 반환.
     */
    public static Component detransform(ServerPlayer player) {
        // Belt armor moves to the bag and the special states are cleared before HEAD is checked,
        // so both happen even when no mask is worn. The method returns null in every case.
        try {
            // 1) FEET 슬롯에 벨트가 있으면 갑옷 슬롯을 가방으로 이동
            stripBeltArmorToBag(player);

            // 2) 가면폼 특수상태 해제 (변신예약/펀치/킥)
            clearMaskStates(player);

            // 3) HEAD에서 가면을 꺼내 인벤토리/손에 반환
            ItemStack head = player.getItemBySlot(EquipmentSlot.HEAD);
            if (!TojimaMaskService.isMaskItem(head)) return null;

            // One item is copied out before the slot is cleared, so the returned stack is separate
            // from the emptied HEAD stack.
            ItemStack mask = head.copyWithCount(1);
            player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
            // 추적 해제 (정규 해제)
            MASK_SEEN.put(player.getUUID(), false);

            giveBackMask(player, mask);
            // The true flag shows the message on the action bar rather than in chat.
            player.displayClientMessage(Component.translatable("message.generic_henshin.tojima_untransform"), true);
            if (GenericHenshinMod.LOGGER.isDebugEnabled())
                GenericHenshinMod.LOGGER.debug("TojimaMask: {} detransform by player", player.getName().getString());
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("TojimaMask.detransform failed: {}", t.toString());
        }
        return null;
    }

    /**
     * 패널티용 가면 제거 — 가면만 HEAD에서 꺼내 인벤토리/손에 반환.
     */
    public static boolean removeMaskForPenalty(ServerPlayer player) {
        // Works like detransform, but moves no belt armor and shows no message. It returns true
        // only when a mask was on HEAD and was handed back, and false on any exception.
        try {
            clearMaskStates(player);
            ItemStack head = player.getItemBySlot(EquipmentSlot.HEAD);
            if (!TojimaMaskService.isMaskItem(head)) return false;
            ItemStack mask = head.copyWithCount(1);
            player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
            MASK_SEEN.put(player.getUUID(), false);
            giveBackMask(player, mask);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 변신/해제 공통 특수상태 해제 (변신예약 + 펀치 + 킥 + 애니메이션 종료) */
    private static void clearMaskStates(ServerPlayer player) {
        // Ends any punch or kick run and the on-screen animation too, so none of them outlives the
        // mask coming off.
        UUID uuid = player.getUUID();
        ACTIVE.remove(uuid);
        TojimaPunchService.cancel(uuid);
        TojimaKickService.cancel(uuid);
        stopAnimation(player);
    }

    /** FEET 슬롯에 벨트가 있으면 갑옷 슬롯을 가방으로 이동 */
    private static void stripBeltArmorToBag(ServerPlayer player) {
        // The empty check runs first, so isBelt is only asked about a real item.
        var feetStack = player.getItemBySlot(EquipmentSlot.FEET);
        if (!feetStack.isEmpty()
                && KrcCompat.isBelt(feetStack.getItem())) {
            PenaltyService.stripArmorSlotsToBag(player, false, true);
        }
    }

    /** 가면을 대상에게 반환 (빈 주손 > 인벤토리 > 드롭) */
    private static void giveBackMask(ServerPlayer player, ItemStack mask) {
        // An empty main hand takes the mask directly. Otherwise the inventory gets it, and if add
        // reports failure the mask drops one block above the feet with a 20-tick pickup delay.
        if (player.getMainHandItem().isEmpty()) {
            player.setItemInHand(InteractionHand.MAIN_HAND, mask);
        } else if (!player.getInventory().add(mask)) {
            ItemEntity ie = new ItemEntity(player.level(), player.getX(), player.getY() + 1, player.getZ(), mask.copy());
            ie.setPickUpDelay(20);
            player.level().addFreshEntity(ie);
        }
    }

    /**
     * True from start until the run reaches END_TICK or is cleared.
     */
    public static boolean isTransforming(UUID uuid) {
        return ACTIVE.containsKey(uuid);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Every exception is swallowed so the server tick keeps running. Only server players
        // change state.
        try {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID uuid = player.getUUID();

        // (1) 가면폼 상태 변화 감지
        boolean masked = TojimaMaskService.isMaskForm(player);
        // put returns last tick's value, so the first tick after login or cleanup has no previous
        // value and logs nothing. A change from true to false with no run in progress means the
        // mask left HEAD by another path.
        Boolean prev = MASK_SEEN.put(uuid, masked);
        if (prev != null && prev && !masked && !ACTIVE.containsKey(uuid)) {
            // 가면이 외부에서 빠짐 — 로그만 남기고 아무 조치 안 함.
            GenericHenshinMod.LOGGER.info("[GH] tojima mask removed externally: head={}, hand={}, alive={}, tick={}",
                    player.getItemBySlot(EquipmentSlot.HEAD).toString(),
                    player.getMainHandItem().toString(),
                    player.isAlive(), player.tickCount);
        }

        // (2) 진행 중인 변신 애니메이션 틱 처리
        Integer tick = ACTIVE.get(uuid);
        if (tick == null) return;
        // Example: a stored 9 becomes 10 and equips the mask, and a stored 28 becomes 29 and ends
        // the run without being stored.
        int next = tick + 1;

        if (next == EQUIP_TICK) {
            // If the hand no longer holds a mask by this tick, the run is dropped and the
            // animation stopped, with HEAD left as it was.
            if (!equipMask(player)) {
                ACTIVE.remove(uuid);
                stopAnimation(player);
                return;
            }
            // 面具戴到头上之后开始变身光环
            TojimaHenshinRing.start(player);
        }
        if (next == VFX_TICK) {
            // Kind is read from HEAD because the mask was moved there at EQUIP_TICK.
            TojimaMaskService.MaskKind kind = TojimaMaskService.maskKind(player);
            spawnHenshinVfx(player, kind);
        }
        // Removing the entry before returning means the next tick finds no counter and returns
        // early.
        if (next >= END_TICK) {
            ACTIVE.remove(uuid);
            stopAnimation(player);
            return;
        }
        ACTIVE.put(uuid, next);
        } catch (Throwable t) { /* swallow — never crash the server tick */ }
    }

    /**
     * Moves one mask from the main hand to HEAD. It returns false and changes nothing when the
     * hand holds no mask. Whatever was on HEAD goes to the inventory or, if that fails, drops
     * above the player with a 20-tick pickup delay.
     */
    private static boolean equipMask(ServerPlayer player) {
        ItemStack main = player.getMainHandItem();
        if (!TojimaMaskService.isMaskItem(main)) return false;
        ItemStack oldHead = player.getItemBySlot(EquipmentSlot.HEAD);
        ItemStack mask = main.copyWithCount(1);
        // The copy is taken before shrinking, since shrinking a one-item stack empties it.
        main.shrink(1);
        player.setItemSlot(EquipmentSlot.HEAD, mask);
        if (!oldHead.isEmpty() && !player.getInventory().add(oldHead)) {
            ItemEntity ie = new ItemEntity(player.level(), player.getX(), player.getY() + 1, player.getZ(), oldHead.copy());
            ie.setPickUpDelay(20);
            player.level().addFreshEntity(ie);
        }
        return true;
    }

    /**
     * Sends 100 white sparks at chest height with zero spread and speed 1.0 to clients in the
     * level. V3 adds 40 red sparks at speed 0.6.
     */
    private static void spawnHenshinVfx(ServerPlayer player, TojimaMaskService.MaskKind kind) {
        ServerLevel level = player.serverLevel();
        level.sendParticles(
                (SimpleParticleType) ModParticles.WHITE_SPARK_PARTICLES.get(),
                player.getX(), player.getY() + 1.0, player.getZ(), 100, 0, 0, 0, 1.0);
        if (kind == TojimaMaskService.MaskKind.V3) {
            level.sendParticles(
                    (SimpleParticleType) ModParticles.RED_SPARK_PARTICLES.get(),
                    player.getX(), player.getY() + 1.0, player.getZ(), 40, 0, 0, 0, 0.6);
        }
    }

    /**
     * Builds the sound event from its id on each call. The null player argument plays it to every
     * nearby player, including the one transforming. Failures are ignored.
     */
    private static void playHenshinSound(ServerPlayer player) {
        try {
            var soundLoc = ResourceLocation.fromNamespaceAndPath("generic_henshin", SOUND_HENSHIN);
            var sound = SoundEvent.createVariableRangeEvent(soundLoc);
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(), sound, SoundSource.PLAYERS, 1f, 1f);
        } catch (Throwable ignored) {}
    }

    /**
     * Also used by the punch service. The packet goes to every player in the dimension, and send
     * failures are ignored.
     */
    public static void sendAnimation(ServerPlayer player, String animationName) {
        try {
            PacketDistributor.sendToPlayersInDimension(player.serverLevel(),
                    new PlayerAnimationPacket(player.getId(), animationName));
        } catch (Throwable ignored) {}
    }

    /**
     * Tells every client in the dimension to stop this player's animation.
     */
    public static void stopAnimation(ServerPlayer player) {
        try {
            PacketDistributor.sendToPlayersInDimension(player.serverLevel(),
                    new StopPlayerAnimationPacket(player.getId()));
        } catch (Throwable ignored) {}
    }

    // ── 클린업 ──
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // With MASK_SEEN cleared, the next tick starts with no previous state and logs nothing.
        if (event.getEntity() instanceof ServerPlayer player) {
            ACTIVE.remove(player.getUUID());
            MASK_SEEN.remove(player.getUUID());
        }
    }
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        ACTIVE.remove(event.getEntity().getUUID());
        MASK_SEEN.remove(event.getEntity().getUUID());
    }
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        ACTIVE.clear();
        MASK_SEEN.clear();
    }
}
