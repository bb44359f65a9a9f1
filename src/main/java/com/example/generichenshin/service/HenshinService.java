/*
 * Runs the server-side side of rider transformation for players who wear a KRC belt in the feet
 * slot. NeoForge event handlers cover world start, player and server ticks, item use, effect
 * application, login, logout, death and respawn cloning, and drive the per-rider henshin
 * controllers each player tick. Public entry points such as transform, cycleForm, switchToForm,
 * saveWeapons, listForms and the client switch/delete handlers share helpers that read the belt's
 * form slots and the remembered forms held by HenshinConfig. Per-player state lives in static
 * UUID-keyed maps that track the last belt, armor, game mode, form and switch time.
 * onServerStarting must run before any of it so a new world starts from empty caches.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.agito.AgitoHenshinController;
import com.example.generichenshin.amazon.AmazonHenshinController;
import com.example.generichenshin.blacksun.BlackSunHenshinController;
import com.example.generichenshin.blade.BladeHenshinController;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.compat.KrcCompatExt;
import com.example.generichenshin.compat.krcsm.KrcsmCompatController;
import com.example.generichenshin.config.FlightReplaceConfig;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.config.HenshinTimingConfig;
import com.example.generichenshin.decade.DecadeHenshinController;
import com.example.generichenshin.decade.DecadeKickController;
import com.example.generichenshin.faiz.FaizHenshinController;
import com.example.generichenshin.ichigo.IchigoHenshinController;
import com.example.generichenshin.kabuto.KabutoHenshinController;
import com.example.generichenshin.kaixa.KaixaHenshinController;
import com.example.generichenshin.kuuga.KuugaHenshinController;
import com.example.generichenshin.network.FormListSyncPacket;
import com.example.generichenshin.network.FormSwitchResultPacket;
import com.example.generichenshin.network.KickModeSyncPacket;
import com.example.generichenshin.ryuki.RyukiHenshinController;
import com.example.generichenshin.tojima.TojimaMaskController;
import com.example.generichenshin.tojima.TojimaMaskService;
import com.example.generichenshin.zio.ZioHenshinController;
import com.example.generichenshin.zio.ZioKickController;
import com.kelco.kamenridercraft.item.base_items.RiderDriverItem;
import com.kelco.kamenridercraft.item.base_items.RiderFormChangeItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Static-only holder: every handler and helper is static, and all per-player state sits in the
 * class-level maps below. These maps are emptied on server start and, for most of them, on logout.
 */
public final class HenshinService {

    private HenshinService() {}

    /**
     * Setting the world directory comes first so that the loads that follow read this world's
     * files. All in-memory caches are cleared before those loads, so a world without data files
     * keeps empty state instead of inheriting the previously opened world's.
     */
    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        // 重要：开启新存档时，必须把上一个存档可能残留的“内存缓存”彻底清空。
        HenshinConfig.setWorldDir(event.getServer().getWorldPath(LevelResource.ROOT));
        // Clearing happens before any load call; loading first and then clearing would wipe the
        // freshly loaded data.
        HenshinConfig.clearWorldState();
        lastBeltSerial.clear();
        lastGameMode.clear();
        lastFormSeen.clear();
        lastTransformedSeen.clear();
        lastSwitchTick.clear();
        // Restarting the counter puts onServerTick's every-10-ticks form tracking back on a fresh
        // cadence for the new world.
        tickCounter = 0;

        // 之后从磁盘加载：新世界如果没有数据文件，就会保持为空。
        HenshinConfig.loadSettings();
        // The one-time migration sits between the settings load and the weapon, remembered-form
        // and form-weapon loads, and this order is kept here.
        HenshinConfig.migrateWorldDataOnce();
        HenshinConfig.loadWeaponMappings();
        HenshinConfig.loadRememberedForms();
        HenshinConfig.loadFormWeapons();

        // Weapon bookkeeping is reset after the config loads, so no summoned-weapon state from the
        // previous world survives.
        WeaponService.clearAll();

        // Log compat status once per world
        KrcCompatExt.logStatus();
        GenericHenshinMod.LOGGER.info("[GH] per-world data reset for level: {}", event.getServer().getWorldPath(LevelResource.ROOT));
    }

    /*
     * 当变身道具被丢出时，把“临时拷贝”实体直接删除。
     *
     * 规则：
     * - 只对 GH 的拷贝 ItemStack 生效（CustomData 里带：generic_henshin_temp=true）
     * - 丢出实体同时取消掉动作，避免它落到地上
     */
    @SubscribeEvent
    public static void onItemToss(ItemTossEvent event) {
        // Every step sits in a catch-all, so any failure while inspecting the stack leaves the
        // toss to proceed normally.
        try {
            var stack = event.getEntity().getItem();
            // Stacks without custom data, or whose tag cannot be read, are ordinary items and are
            // dropped as usual.
            if (stack.isEmpty()) return;
            if (!stack.has(DataComponents.CUSTOM_DATA)) return;

            var customData = stack.get(DataComponents.CUSTOM_DATA);
            if (customData == null) return;

            var tag = customData.copyTag();
            if (tag == null) return;

            // getBoolean yields false when the key is absent, so only stacks explicitly tagged as
            // temporary copies are removed.
            if (tag.getBoolean("generic_henshin_temp")) {
                // Cancelling the toss and discarding the entity together make the temporary copy
                // vanish rather than become a pickable item.
                event.setCanceled(true);
                event.getEntity().discard();
                if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
                    GenericHenshinMod.LOGGER.debug("HenshinService: 丢出的临时变身道具已删除（防刷） item={}", stack.getItem());
                }
            }
        } catch (Throwable ignored) {
        }
    }

    // ===== 升格状态：KRC 的 Scoreboard 目标 krc.henshin-stage =====
    private static final String HENSHIN_STAGE_SCORE = "krc.henshin-stage";

    private static void setHenshinStage(ServerPlayer player, int stage) {
        try {
            if (stage <= 0) {
                player.server.getCommands().performPrefixedCommand(
                        player.createCommandSourceStack(),
                        "scoreboard players reset @s " + HENSHIN_STAGE_SCORE
                );
            } else {
                player.server.getCommands().performPrefixedCommand(
                        player.createCommandSourceStack(),
                        "scoreboard players set @s " + HENSHIN_STAGE_SCORE + " " + stage
                );
            }
        } catch (Throwable t) {
            if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
                GenericHenshinMod.LOGGER.debug("HenshinService: setHenshinStage({}) failed: {}", stage, t.toString());
            }
        }
    }

    /**
     * 读取玩家当前的 {@value #HENSHIN_STAGE_SCORE} 分数。
     *
     * @return 分数；目标不存在、无分数或读取失败返回 0。
     */
    public static int getHenshinStage(ServerPlayer player) {
        // Reads the scoreboard directly instead of through a command. Both a missing objective and
        // a player with no score fall back to 0, as does any exception.
        try {
            var sb = player.getScoreboard();
            var obj = sb.getObjective(HENSHIN_STAGE_SCORE);
            if (obj == null) return 0;
            var info = sb.getPlayerScoreInfo(player, obj);
            return info == null ? 0 : info.value();
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * 判断 KRC 的音效联动包是否存在。
     *
     * 做法：检测 Scoreboard 里是否注册了 {@value #HENSHIN_STAGE_SCORE} 这个目标（Objective）。
     */
    public static boolean isKrcSoundPackPresent(ServerPlayer player) {
        // Only checks that the objective is registered. The player's own score is not read, so a
        // player without a score still counts as present.
        try {
            return player.getScoreboard().getObjective(HENSHIN_STAGE_SCORE) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // 记录上一次检测到的游戏模式（用于检测离开创造模式）
    private static final Map<UUID, GameType> lastGameMode = new ConcurrentHashMap<>();

    // 记录上一次检测到的脚部物品 id（用于检测更换皮带）
    private static final Map<UUID, String> lastBeltItem = new ConcurrentHashMap<>();
    // 记录上一次检测到的皮带 serial
    private static final Map<UUID, String> lastBeltSerial = new ConcurrentHashMap<>();

    /**
     * Server players only. The order is: game-mode tracking, then the controller ticks, then
     * belt-change handling, then armor-edge weapon handling, and finally the periodic lock, armor
     * and flight checks.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Work runs only on even tickCount values. The modulo checks below therefore fire only on
        // ticks that are both even and a multiple of their interval. An interval of 40 or 20 is
        // unaffected, but an odd lock-clear interval such as 5 fires only at 10, 20, 30, so in
        // effect every 10 ticks.
        if (player.tickCount % 2 != 0) return;
        UUID id = player.getUUID();

        // --- 游戏模式追踪：离开创造模式时重置玩家能力 ---
        GameType currentGm = player.gameMode.getGameModeForPlayer();
        // Only a creative-to-non-creative transition resets the kick ability. On a player's first
        // processed tick there is no previous mode, so nothing is reset.
        GameType prevGm = lastGameMode.get(id);
        if (prevGm != null && prevGm.isCreative() && !currentGm.isCreative()) {
            KickService.resetPlayerAbility(player);
        }
        lastGameMode.put(id, currentGm);

        // --- 各控制器 Tick ---
        KuugaHenshinController.tick(player);
        IchigoHenshinController.tick(player);
        ZioHenshinController.tick(player);
        ZioKickController.tick(player);
        AgitoHenshinController.tick(player);
        DecadeHenshinController.tick(player);
        BladeHenshinController.tick(player);
        FaizHenshinController.tick(player);
        KaixaHenshinController.tick(player);
        KabutoHenshinController.tick(player);
        RyukiHenshinController.tick(player);
        AmazonHenshinController.tick(player);
        BlackSunHenshinController.tick(player);
        DecadeKickController.tick(player);
        ZioTimeStopService.tick(player);
        KrcsmCompatController.tick(player);

        // An empty feet slot maps to the empty string, so the stored value is never null and a
        // belt removal shows up as a change to "".
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        String nowBeltItem = feet.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(feet.getItem()).toString();
        String prevBeltItem = lastBeltItem.get(id);
        // nowBeltItem is never null, so on the first processed tick for a player prevBeltItem is
        // null and this branch always runs, recording the belt and sending the form list. The
        // comparison uses registry ids, so swapping one belt for another stack of the same item is
        // not seen here.
        if (prevBeltItem == null ? nowBeltItem != null : !prevBeltItem.equals(nowBeltItem)) {
            // Weapons are captured under the old belt's serial with no form before the new belt is
            // recorded. Summoned weapons belonging to other serials are cleared only when the new
            // feet item is itself a belt.
            var oldSerial = lastBeltSerial.remove(id);
            if (oldSerial != null) {
                WeaponService.captureWeapon(player, oldSerial, null);
                if (!feet.isEmpty() && KrcCompat.isBelt(feet.getItem())) {
                    WeaponService.clearNearbyForeignSummoned(player, KrcCompat.ensureBeltSerial(feet));
                }
            }
            lastBeltItem.put(id, nowBeltItem);
            // Only belts get a tracked serial. After taking a belt off, lastBeltSerial stays empty
            // until a belt is worn again.
            if (!feet.isEmpty() && KrcCompat.isBelt(feet.getItem())) {
                lastBeltSerial.put(id, KrcCompat.ensureBeltSerial(feet));
            }
            // Sent on every change, including removal, so the client list is emptied as soon as
            // the belt is gone.
            sendFormList(player);
        }

        // 武器存取：盔甲由齐变不齐 → 回收武器；由不齐变齐 → 发放当前形态武器。
        // 只看「变身器存在 + 盔甲齐」，不依赖 isTransformed()。
        boolean armorWorn = !feet.isEmpty() && KrcCompat.isBelt(feet.getItem())
                && ArmorService.isWearingFullArmor(player, feet.getItem());
        // Weapons react only to edges. A switch from worn to not worn captures them, but only
        // while the belt is still on the feet, because belt removal is handled by the capture
        // above. On the first tick lastArmor is null, so a player already in full armor receives
        // the current form's weapon once.
        var lastArmor = lastArmorWorn.get(id);
        if (lastArmor != null && lastArmor && !armorWorn && KrcCompat.isBelt(feet.getItem())) {
            String armorFormId = currentFormId(player, feet);
            WeaponService.captureWeapon(player, KrcCompat.ensureBeltSerial(feet), armorFormId);
        } else if (armorWorn && (lastArmor == null || !lastArmor)) {
            String formId = currentFormId(player, feet);
            WeaponService.giveFormWeapon(player, KrcCompat.ensureBeltSerial(feet), formId);
        }
        lastArmorWorn.put(id, armorWorn);

        // 强制去变身锁：按配置的间隔清除变身锁定
        if (player.tickCount % HenshinConfig.getRemoveFormLockClearIntervalTicks() == 0
                && HenshinConfig.isRemoveFormLockEnabled()
                && !feet.isEmpty() && KrcCompat.isBelt(feet.getItem())) {
            KrcCompat.removeFormLock(player);
        }

        // 定期检查盔甲缺失
        if (player.tickCount % 40 == 0) {
            ArmorStorageService.checkArmorMissing(player);
        }

        // 关闭"飞行替换为漂浮"后，恢复之前被替换掉的飞行效果
        if (player.tickCount % 20 == 0) {
            restoreFlightWhenDisabled(player);
        }
    }

    // 正在替换原版飞行时用来防重入（我们给玩家加 glide 效果也会触发 MobEffectEvent.Applicable）
    private static boolean replacingFlight = false;

    // 记录被我们"替换"的飞行效果信息：[expireGameTime, amplifier]
    private static final Map<UUID, long[]> replacedFlying =
            new ConcurrentHashMap<>();

    /**
     * The record is removed before anything else, so a second call does nothing. The glide effect
     * is removed, and flight is re-added only for the time that was left. For example, an expiry
     * of 12000 at game time 11400 leaves 600, so flight is re-added for 600 ticks at the stored
     * amplifier. A record that has already expired only removes glide and logs remain=0.
     */
    private static void restoreFlightWhenDisabled(ServerPlayer player) {
        // 开关仍开启时，不需要"恢复"（因为现在还在用替代）
        if (HenshinConfig.isReplaceFlyWithGlideEnabled()) return;

        // 先检查是否有我们记录到的被替换飞行
        long[] stored = replacedFlying.remove(player.getUUID());
        if (stored == null) return;

        // 清掉我们可能还残留的替代效果
        Holder<MobEffect> glide = KrcCompat.getGlideEffect();
        if (glide != null) player.removeEffect(glide);

        // 再把原版飞行补回去
        Holder<MobEffect> flying = KrcCompat.getFlyingEffect();
        // Remaining ticks are the stored absolute expiry minus the current game time, and the
        // result can be zero or negative.
        long remain = stored[0] - player.level().getGameTime();
        if (flying != null && remain > 0) {
            int amp = (int) stored[1];
            // Remaining time is a long and is clamped before it is narrowed to the int that
            // MobEffectInstance takes.
            int duration = (int) Math.min(remain, Integer.MAX_VALUE);
            player.addEffect(new MobEffectInstance(
                    flying, duration, amp, true, false, true));
        }
        GenericHenshinMod.LOGGER.info("GH-Flight: restored flight for {} (remain={}t, replaceFlyWithGlide now OFF)",
                player.getName().getString(), Math.max(0, remain));
    }

    /**
     * Two independent checks. The first blocks the form-lock and timeout effects while removal is
     * enabled and a belt is worn. The second turns an incoming flying effect into glide with the
     * same duration, amplifier and display flags, and records it so it can be restored later.
     */
    @SubscribeEvent
    public static void onMobEffectApplicable(MobEffectEvent.Applicable event) {
        if (!(event.getEntity() instanceof Player player)) return;

        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        if (HenshinConfig.isRemoveFormLockEnabled()
                && !feet.isEmpty() && KrcCompat.isBelt(feet.getItem())
                && KrcCompat.isFormLockOrTimeout(event.getEffectInstance())) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
        // The replacement runs only while no other replacement is in progress, and only while the
        // flight-replace setting is on.
        if (!replacingFlight
                && FlightReplaceConfig.isEnabled()
                && KrcCompat.isFlyingEffect(event.getEffectInstance())) {
            // 关键：让"原版飞行进不来"
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);

            Holder<MobEffect> glide = KrcCompat.getGlideEffect();
            if (glide != null) {
                MobEffectInstance inFly = event.getEffectInstance();
                int duration = inFly.getDuration();
                // The flag is raised around addEffect because that call fires this event again for
                // the glide instance.
                replacingFlight = true;
                try {
                    player.addEffect(new MobEffectInstance(
                            glide,
                            duration,
                            inFly.getAmplifier(),
                            inFly.isAmbient(),
                            inFly.isVisible(),
                            inFly.showIcon()));

                    // 记录"被替换的飞行"，用于开关关闭后恢复
                    if (!player.level().isClientSide()) {
                        long expire = player.level().getGameTime() + duration;
                        replacedFlying.put(player.getUUID(), new long[]{expire, inFly.getAmplifier()});
                    }
                } finally {
                    // Reset in finally, so an exception from addEffect cannot leave the guard
                    // stuck on and block every later replacement.
                    replacingFlight = false;
                }
            }
        }
    }

    /**
     * Server side only. This takes over the right-click of a KRC form-change item that is
     * compatible with the worn belt: it cancels the event, calls use() itself, and compares the
     * form slots before and after to decide what to remember, which weapon to give, and what to
     * store as the last form.
     */
    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!KrcCompat.ensureInit()) return;

        if (event.getItemStack().isEmpty()) return;
        if (!KrcCompat.isFormChangeItem(event.getItemStack().getItem())) return;

        // 须装备兼容的皮带
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        if (feet.isEmpty() || !KrcCompat.isBelt(feet.getItem())) return;
        if (!KrcCompat.isCompatibleForm(event.getItemStack().getItem(), feet.getItem())) return;

        var formItemKey = BuiltInRegistries.ITEM.getKey(event.getItemStack().getItem());
        if (formItemKey == null) return;
        String formItemId = formItemKey.toString();
        // 必须在 use() 之前读取——use() 可能更新形态槽，导致读取到更新后的值
        int targetSlot = KrcCompat.getFormSlot(event.getItemStack().getItem());
        String preUseFormId = KrcCompat.getFormItemId(feet, targetSlot); // 使用前的形态
        // Cancelling stops the normal item-use path, so the explicit use() call below is the only
        // one that runs for this click.
        event.setCanceled(true);

        // 点变身器 → 清除变身锁定，让形态切换始终可用
        if (HenshinConfig.isRemoveFormLockEnabled()) {
            KrcCompat.removeFormLock(player);
        }

        // The transformed flag, the sneak-shift result and the slot snapshot are all taken before
        // use(), because use() can change each of them.
        boolean wasTransformedBeforeUse = KrcCompat.isTransformed(player);
        boolean viaShift = isViaShiftForm(player, (RiderFormChangeItem) event.getItemStack().getItem(), feet);
        String[] beforeUse = snapshotFormSlots(feet);

        // 交给 KRC 原生逻辑处理形态切换
        try {
            // A failing native use() is only logged. The post-use reads still run, and if nothing
            // changed the snapshot compares equal and nothing is remembered.
            event.getItemStack().use(event.getLevel(), player, event.getHand());
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("Failed to execute KRC native form item use for {}: {}", formItemId, t.toString());
        }

        // 调用 use() 后再次读取
        boolean changed = !Arrays.equals(beforeUse, snapshotFormSlots(feet));
        boolean transformedNow = KrcCompat.isTransformed(player);
        String postUseFormId = KrcCompat.getFormItemId(feet, targetSlot);
        // 读不到形态槽时用被使用的形态物品 id 兜底
        if (postUseFormId == null) postUseFormId = formItemId;

        // A sneak-shift use remembers whatever landed in the slot, which is the shift item's form.
        // A normal use remembers the clicked item's id.
        String resolvedFormId = viaShift ? postUseFormId : formItemId;
        boolean newlyRemembered = false;
        // A form is remembered only when the slots changed and the player was transformed before
        // or after the click. Merely holding a belt and clicking does not record anything.
        if (changed && (wasTransformedBeforeUse || transformedNow) && resolvedFormId != null) {
            newlyRemembered = rememberFormForBelt(player.getUUID(), feet.getItem(), resolvedFormId);
        }

        // The last form is stored per belt serial on every click, even when nothing changed, so
        // currentFormId follows the slot contents.
        String serial = KrcCompat.ensureBeltSerial(feet);
        HenshinConfig.setLastForm(player.getUUID(), serial, postUseFormId);

        // 点击变身器后再次清除变身锁定
        if (HenshinConfig.isRemoveFormLockEnabled()) {
            KrcCompat.removeFormLock(player);
        }

        // 形态槽内容变化时才发放对应武器
        if (preUseFormId == null || !preUseFormId.equals(postUseFormId)) {
            WeaponService.giveFormWeapon(player, serial, postUseFormId);
        }

        // The message shows only when rememberFormForBelt actually added a new entry, not for
        // forms already known.
        if (newlyRemembered) {
            player.displayClientMessage(Component.translatable("message.generic_henshin.remembered", formName(resolvedFormId)), true);
        }
        sendFormList(player);
    }

    // ================= 变身/解除 =================


    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // On login the client gets both the current form list and the saved kick mode, so its UI
        // matches the server from the start.
        if (event.getEntity() instanceof ServerPlayer sp) {
            sendFormList(sp);
            PacketDistributor.sendToPlayer(sp,
                    new KickModeSyncPacket(HenshinConfig.kickMode(sp.getUUID())));
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Pending saves are flushed before HenshinConfig.clearPlayer drops the in-memory entries;
        // clearing first would lose unsaved data. Main hands are restored before any controller's
        // clear call, and this order is kept here and in onLivingDeath.
        if (event.getEntity() instanceof ServerPlayer sp) {
            UUID id = sp.getUUID();
            // 玩家离开时，立即把"可能还没写入磁盘的内存数据"落盘，并清掉该玩家的内存索引。
            HenshinConfig.flushPendingSaves();
            HenshinConfig.clearPlayer(id);
            WeaponService.clearPlayer(id);
            lastArmorWorn.remove(id);
            lastBeltItem.remove(id);
            lastBeltSerial.remove(id);
            lastSwitchTick.remove(id);
            lastFormSeen.remove(id);
            lastTransformedSeen.remove(id);
            // 恢复变身过程中被替换的主手物品
            DecadeHenshinController.restoreMainHand(sp);
            BladeHenshinController.restoreMainHand(sp);
            FaizHenshinController.restoreMainHand(sp);
            KaixaHenshinController.restoreMainHand(sp);
            KabutoHenshinController.restoreMainHand(sp);
            KrcsmCompatController.restoreMainHand(sp);

            // 清理所有控制器的变身状态
            KuugaHenshinController.clear(id);
            IchigoHenshinController.clear(id);
            ZioHenshinController.clear(id);
            ZioKickController.clear(id);
            AgitoHenshinController.clear(id);
            DecadeHenshinController.clear(id);
            BladeHenshinController.clear(id);
            FaizHenshinController.clear(id);
            KaixaHenshinController.clear(id);
            KabutoHenshinController.clear(id);
            RyukiHenshinController.clear(id);
            AmazonHenshinController.clear(id);
            BlackSunHenshinController.clear(id);
            DecadeKickController.clear(id);
            MightyCombatService.clear(id);
            KrcsmCompatController.clear(id);
        }
    }

    /**
     * Cleanup on player death: restore main hand, reset meter state and clear controller state.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // The whole cleanup is inside a catch-all that logs a warning, so a failure part-way
        // leaves the remaining steps undone but never breaks the death event.
        try {
            if (!(event.getEntity() instanceof ServerPlayer sp)) return;
            UUID id = sp.getUUID();

            // The meter state is reset first, so a respawned player starts from a fresh meter even
            // if a later cleanup step throws.
            KrcCompat.resetMeterInitialized(id);

            // 恢复主手
            DecadeHenshinController.restoreMainHand(sp);
            BladeHenshinController.restoreMainHand(sp);
            FaizHenshinController.restoreMainHand(sp);
            KaixaHenshinController.restoreMainHand(sp);
            KabutoHenshinController.restoreMainHand(sp);
            KrcsmCompatController.restoreMainHand(sp);

            // 清理控制器状态
            KuugaHenshinController.clear(id);
            IchigoHenshinController.clear(id);
            ZioHenshinController.clear(id);
            ZioKickController.clear(id);
            AgitoHenshinController.clear(id);
            DecadeHenshinController.clear(id);
            BladeHenshinController.clear(id);
            FaizHenshinController.clear(id);
            KaixaHenshinController.clear(id);
            KabutoHenshinController.clear(id);
            RyukiHenshinController.clear(id);
            AmazonHenshinController.clear(id);
            BlackSunHenshinController.clear(id);
            DecadeKickController.clear(id);
            MightyCombatService.clear(id);
            KrcsmCompatController.clear(id);

            // 通知同维度玩家停止该玩家的动画
            if (sp.level() instanceof ServerLevel) {
                var anim = new com.example.generichenshin.network.StopPlayerAnimationPacket(
                        sp.getId());
                PacketDistributor.sendToPlayersInDimension(
                        (ServerLevel) sp.level(), anim);
            }

        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("HenshinService death cleanup failed: {}", t.toString());
        }
    }

    /**
     * 统一变身入口：先处理面具形态/手持面具与惩罚锁定，
     * 再按皮带与盔甲状态决定收纳/召唤盔甲或首次变身。
     */
    public static Component transform(ServerPlayer player) {
        // The checks run in strict priority: mask form, held mask, equip lock, mask penalty, KRC
        // presence, belt. A null return means either success or silent handling, and any Component
        // is a message for the player.
        if (TojimaMaskService.isMaskForm(player))
            return TojimaMaskController.detransform(player);

        if (TojimaMaskService.isHoldingMask(player))
            return TojimaMaskController.start(player);

        // The equip lock returns null with no message, unlike the mask penalty below.
        if (PenaltyService.isEquipLocked(player))
            return null;
        // 检查假面惩罚
        if (PenaltyService.isMaskPenaltyLocked(player))
            return Component.translatable("message.generic_henshin.mask_penalty_locked");
        if (!KrcCompat.ensureInit())
            return Component.translatable("message.generic_henshin.no_krc");

        // 检查是否持有KRC变身器（足部装备槽）
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        if (feet.isEmpty() || !KrcCompat.isBelt(feet.getItem()))
            return Component.translatable("message.generic_henshin.no_belt");

        String serial = KrcCompat.ensureBeltSerial(feet);

        // 固定逻辑：穿着完整盔甲 → 卸防
        if (ArmorService.isWearingFullArmor(player, feet.getItem())) {
            GenericHenshinMod.LOGGER.info("[GH] transform: wearing-full -> toggleArmor(store), serial={}", serial);
            return toggleArmor(player, feet);
        }

        // 皮带已使用且有盔甲存储/存储循环 → 切换盔甲
        boolean used = KrcCompat.isBeltUsed(feet);
        boolean hasStoredOrCycle = ArmorStorageService.hasStoredArmor(player, serial)
                        || ArmorStorageService.hasStorageCycle(feet);
        if (used && hasStoredOrCycle) {
            GenericHenshinMod.LOGGER.info("[GH] transform: used + stored/cycle -> toggleArmor, serial={}", serial);
            return toggleArmor(player, feet);
        }

        GenericHenshinMod.LOGGER.info("[GH] transform: first-henshin path (used={}, hasStored={}, hasCycle={}), serial={}",
                used, ArmorStorageService.hasStoredArmor(player, serial), ArmorStorageService.hasStorageCycle(feet), serial);

        // initial=true tells the controllers this is a first henshin. If any of them becomes
        // active, it owns the animation and armor, and this method returns null without summoning.
        playHenshinIfNeeded(player, true);
        KrcsmCompatController.tryHenshin(player, true);

        // These thirteen flags are the same set that anyControllerActive checks.
        boolean hasControllerAnim = KuugaHenshinController.isActive(player.getUUID())
                || IchigoHenshinController.isActive(player.getUUID())
                || ZioHenshinController.isActive(player.getUUID());
        if (!hasControllerAnim && !AgitoHenshinController.isActive(player.getUUID())
                && !DecadeHenshinController.isActive(player.getUUID())
                && !BladeHenshinController.isActive(player.getUUID())
                && !FaizHenshinController.isActive(player.getUUID())
                && !KaixaHenshinController.isActive(player.getUUID())
                && !KabutoHenshinController.isActive(player.getUUID())
                && !RyukiHenshinController.isActive(player.getUUID())
                && !AmazonHenshinController.isActive(player.getUUID())
                && !BlackSunHenshinController.isActive(player.getUUID())
                && !KrcsmCompatController.isActive(player.getUUID())) {
            // 没有控制器接管动画：直接召唤全套盔甲
            String id = currentFormId(player, feet);
            // A failed summon returns before the belt is marked used, so the next attempt still
            // takes this first-henshin path.
            Component armorErr = ArmorService.summonArmor(player, feet.getItem());
            if (armorErr != null) return armorErr;

            // 成功后把默认形态写入形态槽
            try {
                // The default form item goes into its own target slot and the belt is flagged for
                // update. Any failure, including an unparseable id, is only logged and the henshin
                // still counts as done.
                String defaultFormId = defaultFormItemId(player, feet);
                if (defaultFormId != null) {
                    Item defaultItem = BuiltInRegistries.ITEM.get(ResourceLocation.parse(defaultFormId));
                    if (defaultItem != null && KrcCompat.isFormChangeItem(defaultItem)) {
                        int targetForm = KrcCompat.getFormSlot(defaultItem);
                        KrcCompat.setFormItem(feet, defaultItem, targetForm);
                        KrcCompat.setUpdateForm(feet);
                        if (GenericHenshinMod.LOGGER.isDebugEnabled())
                            GenericHenshinMod.LOGGER.debug("HenshinService: 形态槽已写入 form={} slot={}", defaultFormId, targetForm);
                    }
                }
            } catch (Throwable t) {
                GenericHenshinMod.LOGGER.warn("HenshinService: setFormItem on transform failed: {}", t.toString());
            }

            // Marking the belt used lets a later transform take the toggle path once armor has
            // been stored for this serial.
            KrcCompat.markBeltUsed(feet);
            WeaponService.giveFormWeapon(player, serial, id);
            PenaltyService.maybePlayTransformLine(player);
        }
        return null;
    }

    private static final Map<UUID, Long> lastSwitchTick = new ConcurrentHashMap<>();

    /**
     * Two outcomes. Full armor is stored and its weapon captured. Otherwise leftover controller
     * state is reset, controllers get a non-initial henshin attempt, and armor is summoned from
     * storage or equipped from the inventory.
     */
    private static Component toggleArmor(ServerPlayer player, ItemStack feet) {
        if (PenaltyService.isEquipLocked(player)) {
            GenericHenshinMod.LOGGER.info("[GH] toggleArmor: equip locked, return");
            return null;
        }
        // 穿着完整盔甲 → 收纳盔甲并回收武器
        if (ArmorService.isWearingFullArmor(player, feet.getItem())) {
            Component storeResult = ArmorStorageService.storeWornArmor(player, feet.getItem());
            GenericHenshinMod.LOGGER.info("[GH] toggleArmor: wearing-full -> store, result={}",
                    storeResult == null ? "OK" : storeResult.getString());
            WeaponService.captureWeapon(player, KrcCompat.ensureBeltSerial(feet), currentFormId(player, feet));
            return null;
        }
        GenericHenshinMod.LOGGER.info("[GH] toggleArmor: NOT wearing full armor, belt={}",
                BuiltInRegistries.ITEM.getKey(feet.getItem()));
        String serial = KrcCompat.ensureBeltSerial(feet);
        // Both flags require a serial. staleActive means a controller still reports active
        // although the armor is not worn.
        boolean hasStored = serial != null && ArmorStorageService.hasStoredArmor(player, serial);
        boolean staleActive = serial != null && anyControllerActive(player.getUUID());
        // 召唤前重置残留的控制器状态
        if (hasStored || staleActive) {
            UUID id = player.getUUID();
            IchigoHenshinController.clear(id);
            ZioHenshinController.clear(id);
            KuugaHenshinController.clear(id);
            AgitoHenshinController.clear(id);
            DecadeHenshinController.clear(id);
            BladeHenshinController.clear(id);
            FaizHenshinController.clear(id);
            KaixaHenshinController.clear(id);
            KabutoHenshinController.clear(id);
            RyukiHenshinController.clear(id);
            AmazonHenshinController.clear(id);
            BlackSunHenshinController.clear(id);
            KrcsmCompatController.clear(id);
            if (hasStored) {
                GenericHenshinMod.LOGGER.info("[GH] toggleArmor: reset active before summon, serial={}", serial);
            } else {
                // Stale state without stored armor shows a notice, because the armor then has to
                // come from the inventory.
                player.displayClientMessage(Component.literal("需要准备新的盔甲"), true);
                GenericHenshinMod.LOGGER.info("[GH] toggleArmor: reset stale active, re-transform, serial={}", serial);
            }
        }

        // initial=false marks this as a re-summon. If a controller takes over, the method returns
        // before any armor is touched here.
        playHenshinIfNeeded(player, false);
        KrcsmCompatController.tryHenshin(player, false);
        UUID id = player.getUUID();
        // 有控制器接管动画时由控制器继续处理
        if (anyControllerActive(id)) return null;

        // The serial is read again after the controller attempts, and the summon is checked
        // against that value.
        String currentSerial = KrcCompat.ensureBeltSerial(feet);
        if (ArmorStorageService.hasStoredArmor(player, currentSerial)) {
            Component summonResult = ArmorStorageService.summonStoredArmor(player, feet.getItem());
            GenericHenshinMod.LOGGER.info("[GH] toggleArmor: no-armor + stored -> summon, result={}",
                    summonResult == null ? "OK" : summonResult.getString());
            // Only a successful stored summon gives the form weapon. On failure the inventory
            // equip is tried next.
            if (summonResult == null) {
                WeaponService.giveFormWeapon(player, currentSerial, currentFormId(player, feet));
                PenaltyService.maybePlayTransformLine(player);
                return null;
            }
            return equipFromInventoryWithMessage(player, feet);
        }
        GenericHenshinMod.LOGGER.info("[GH] toggleArmor: no-armor + no-stored -> quick-equip/missing");
        return equipFromInventoryWithMessage(player, feet);
    }

    /**
     * Returns the missing-armor message when equipFromInventory reports an error. On success it
     * gives the current form's weapon and may play the transform line.
     */
    private static Component equipFromInventoryWithMessage(ServerPlayer player, ItemStack feet) {
        if (ArmorService.equipFromInventory(player, feet.getItem()) != null)
            return Component.translatable("message.generic_henshin.missing_full_armor");
        String formId = currentFormId(player, feet);
        WeaponService.giveFormWeapon(player, KrcCompat.ensureBeltSerial(feet), formId);
        PenaltyService.maybePlayTransformLine(player);
        return null;
    }

    /**
     * Validates the target id, records the previous form, and requires full armor from the
     * inventory before applying. It tries forceApplyForm first and falls back to native use(). The
     * result then drives form memory, the weapon swap, the stored last form, the cooldown and a
     * list resync. A null return means success.
     */
    public static Component switchToForm(ServerPlayer player, ItemStack feet, String formId) {
        if (PenaltyService.isEquipLocked(player)) return null;
        if (formId == null || formId.isEmpty()) return null;

        Item formItem = BuiltInRegistries.ITEM.get(ResourceLocation.parse(formId));
        if (formItem == null || !KrcCompat.isFormChangeItem(formItem)) {
            GenericHenshinMod.LOGGER.warn("Cannot switch: form item not found/valid: {}", formId);
            return Component.translatable("message.generic_henshin.no_forms");
        }
        if (!(formItem instanceof RiderFormChangeItem fci)) {
            GenericHenshinMod.LOGGER.warn("Cannot switch: not a KRC RiderFormChangeItem: {}", formId);
            return Component.translatable("message.generic_henshin.no_forms");
        }

        // The previous form is captured before the slots change, because the weapon swap at the
        // end needs both ends.
        String prevFormId = currentFormId(player, feet);
        // Armor is checked and equipped before any form change, so a form is never applied without
        // the suit.
        Component armorErr = ArmorService.equipFromInventoryChecked(player, feet.getItem());
        if (armorErr != null) return armorErr;

        // This snapshot is the baseline for both the fallback success test and the changed flag
        // below.
        String[] before = snapshotFormSlots(feet);
        boolean applied;
        try {
            applied = KrcCompat.forceApplyForm(player, formItem, feet);
            if (!applied) {
                // 强制应用失败 → 回退到 KRC 原生 use()，以形态槽是否变化判断成功
                KrcCompat.removeFormLock(player);
                try {
                    // The fallback always uses MAIN_HAND and the item type directly, so it does
                    // not depend on what the player is actually holding.
                    fci.use(player.level(), player, InteractionHand.MAIN_HAND);
                } catch (Throwable t) {
                    GenericHenshinMod.LOGGER.warn("switchToForm: native use() fallback failed for {}: {}", formId, t.toString());
                }
                // The fallback counts as successful only if one of slots 1 to 5 changed.
                applied = !Arrays.equals(before, snapshotFormSlots(feet));
            }
            // A successful application is followed by a belt update, a lock clear and a pose
            // refresh, so the new form takes effect at once.
            if (applied) {
                KrcCompat.setUpdateForm(feet);
                KrcCompat.removeFormLock(player);
                KrcCompatExt.refreshPoseData(player);
            }
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("switchToForm: force apply failed for {}: {}", formId, t.toString());
            return Component.translatable("message.generic_henshin.form_condition_not_met");
        }
        if (!applied)
            return Component.translatable("message.generic_henshin.form_condition_not_met");

        boolean changed = !Arrays.equals(before, snapshotFormSlots(feet));
        // The applied id is read from the slot the requested item targets. If that slot reads
        // null, the requested id is used.
        String appliedFormId = KrcCompat.getFormItemId(feet, KrcCompat.getFormSlot(formItem));
        if (appliedFormId == null) appliedFormId = formId;
        String serial = KrcCompat.ensureBeltSerial(feet);
        String riderName = KrcCompat.getRiderName(feet.getItem());
        // As in onRightClickItem, a sneak-shift application remembers the resulting slot form and
        // a normal one remembers the requested id.
        String rememberId = isViaShiftForm(player, fci, feet) ? appliedFormId : formId;
        if (changed && rememberId != null && riderName != null && !riderName.isEmpty()) {
            rememberFormForBelt(player.getUUID(), feet.getItem(), rememberId);
        }
        WeaponService.swapWeaponsForForm(player, serial, prevFormId, appliedFormId);
        HenshinConfig.setLastForm(player.getUUID(), serial, appliedFormId);
        // The cooldown timestamp is written only on this success path, so failed switches do not
        // start a cooldown.
        lastSwitchTick.put(player.getUUID(), player.level().getGameTime());
        sendFormList(player);
        return null;
    }

    /**
     * Returns false when there is no belt or no rider name, so animations stay enabled unless the
     * timing config switches off this rider's key.
     */
    private static boolean isHenshinAnimationDisabled(ServerPlayer player) {
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        if (feet.isEmpty() || !KrcCompat.isBelt(feet.getItem())) return false;
        String riderName = KrcCompat.getRiderName(feet.getItem());
        if (riderName == null) return false;
        return !HenshinTimingConfig.isAnimationEnabled(animationKey(riderName));
    }

    /** 把骑士名归并为动画配置使用的 key（变身控制器也按它认领骑士）。 */
    static String animationKey(String riderName) {
        // The checks run in order on the lowercased name. For example, "zi_o_ohma" gives "zi_o",
        // "amazon_omega" gives "amazon_alpha", "shadowmoon" gives "black_sun", and any other name
        // is returned lowercased unchanged.
        String key = riderName.toLowerCase();
        if (key.contains("zi_o") || key.contains("ohma")) {
            key = "zi_o";
        } else if (key.contains("amazon")) {
            key = "amazon_alpha";
        } else if (key.contains("black_sun") || key.contains("shadowmoon")) {
            key = "black_sun";
        }
        return key;
    }

    // ================= 保存武器 =================

    public static Component saveWeapons(ServerPlayer player) {
        // The weapons are saved under the belt serial and current form. A result equal to
        // CLEARED_MARK means the saved entry was cleared, an empty result means nothing was held,
        // and any other text is shown in the saved message.
        if (!KrcCompat.ensureInit())
            return Component.translatable("message.generic_henshin.no_krc");
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        if (feet.isEmpty() || !KrcCompat.isBelt(feet.getItem()))
            return Component.translatable("message.generic_henshin.no_belt");

        String formId = currentFormId(player, feet);
        String result = WeaponService.saveCurrentFormWeapons(
                player, KrcCompat.ensureBeltSerial(feet), formId);
        if (WeaponService.CLEARED_MARK.equals(result))
            return Component.translatable("message.generic_henshin.weapon_cleared", formName(formId));
        if (result.isEmpty())
            return Component.translatable("message.generic_henshin.no_weapon_held");
        return Component.translatable("message.generic_henshin.weapon_saved", formName(formId), result);
    }

    // ================= 形态列表/切换 =================

    public static Component cycleForm(ServerPlayer player) {
        // This applies the switch cooldown and the optional lock clear, then moves to the next
        // remembered form through switchToForm. For example, with forms [A, B, C], a current form
        // of C moves to A via (2+1)%3=0. A current form not in the list counts as index 0 and
        // moves to B. A single form [A] picks A again.
        if (!KrcCompat.ensureInit()) return Component.translatable("message.generic_henshin.no_krc");
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        if (feet.isEmpty() || !KrcCompat.isBelt(feet.getItem())) return Component.translatable("message.generic_henshin.no_belt");
        Component cd = switchCooldownCheck(player);
        if (cd != null) return cd;

        if (HenshinConfig.isRemoveFormLockEnabled()) KrcCompat.removeFormLock(player);

        List<String> forms = availableForms(player, feet);
        if (forms.isEmpty()) return Component.translatable("message.generic_henshin.no_forms");

        String cur = currentFormId(player, feet);
        int idx = forms.indexOf(cur);
        if (idx < 0) idx = 0;
        String next = forms.get((idx + 1) % forms.size());
        return switchToForm(player, feet, next);
    }


    /**
     * 向客户端发送当前可选形态列表
     * 列表来源：该骑士各记录 key 下已记忆、且可用于当前皮带的形态
     */
    public static void sendFormList(ServerPlayer player) {
        // Without a belt it sends an empty list and a null current form, which clears the client
        // list.
        if (!KrcCompat.ensureInit()) return;
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        if (feet.isEmpty() || !KrcCompat.isBelt(feet.getItem())) {
            PacketDistributor.sendToPlayer(player, new FormListSyncPacket(new ArrayList<>(), null));
            return;
        }
        List<String> forms = availableForms(player, feet);
        String current = currentFormId(player, feet);
        PacketDistributor.sendToPlayer(player, new FormListSyncPacket(forms, current));
    }

    /**
     * 处理客户端发来的形态切换请求
     */
    public static void handleSwitchRequest(ServerPlayer player, String targetFormId) {
        // A target outside availableForms is rejected with a failure packet, and switchToForm is
        // never called for it. The packet reports success only when switchToForm returns null.
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        if (!KrcCompat.ensureInit()) return;
        if (feet.isEmpty() || !KrcCompat.isBelt(feet.getItem())) return;

        // 验证目标形态是否在可选列表中
        List<String> available = availableForms(player, feet);
        if (!available.contains(targetFormId)) {
            PacketDistributor.sendToPlayer(player,
                    new FormSwitchResultPacket(false, "切换失败，保持原状"));
            return;
        }

        // 执行形态切换（内置变身条件验证）
        Component err = switchToForm(player, feet, targetFormId);
        if (err == null) {
            PacketDistributor.sendToPlayer(player, new FormSwitchResultPacket(true, ""));
        } else {
            PacketDistributor.sendToPlayer(player,
                    new FormSwitchResultPacket(false, "切换失败，保持原状"));
        }
    }

    /**
     * 形态列表中的删除键 → 从记忆列表中移除该形态，结果以提示消息告知玩家
     */
    public static void handleFormDelete(ServerPlayer player, String targetFormId) {
        // Base forms of the belt cannot be deleted. Any other form must exist under at least one
        // record key; it is then removed from every record key. If it was the current form, the
        // player is switched to the default form, or to the first remaining form when there is no
        // default.
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        if (!KrcCompat.ensureInit()) return;
        if (feet.isEmpty() || !KrcCompat.isBelt(feet.getItem())) return;

        // 不允许删除皮带基础形态
        List<String> baseFormIds = KrcCompat.getBeltBaseFormIds(feet.getItem());
        if (baseFormIds != null && baseFormIds.contains(targetFormId)) {
            player.displayClientMessage(Component.translatable("message.generic_henshin.form_delete_base"), true);
            return;
        }

        // 在本地配置中找到并删除该形态
        String riderName = KrcCompat.getRiderName(feet.getItem());
        List<String> keys = KrcCompat.riderRecordKeys(riderName);
        boolean found = false;
        for (String key : keys) {
            if (HenshinConfig.rememberedForms(player.getUUID(), key).contains(targetFormId)) {
                found = true;
                break;
            }
        }
        if (!found) {
            player.displayClientMessage(Component.translatable("message.generic_henshin.form_delete_missing"), true);
            return;
        }

        // 从所有相关key中删除该形态
        for (String key : keys) {
            HenshinConfig.forgetForm(player.getUUID(), key, targetFormId);
        }

        // 若删除的是当前形态，切回基础形态
        if (targetFormId.equals(currentFormId(player, feet))) {
            // The return value of switchToForm is ignored here. The list is resent and the
            // deletion message is shown even when the switch back fails.
            String defaultForm = defaultFormItemId(player, feet);
            if (defaultForm != null) {
                switchToForm(player, feet, defaultForm);
            } else {
                // fallback：取当前列表中剩余的第一个
                List<String> remaining = availableForms(player, feet);
                if (!remaining.isEmpty()) {
                    switchToForm(player, feet, remaining.get(0));
                }
            }
        }

        // 刷新客户端列表
        sendFormList(player);
        player.displayClientMessage(Component.translatable("message.generic_henshin.form_deleted", formName(targetFormId)), true);
    }

    /**
     * 获取当前皮带的默认形态物品 ID
     */
    private static String defaultFormItemId(ServerPlayer player, ItemStack feet) {
        try {
            // Both a null default item and AIR mean no default form, and any exception also yields
            // null.
            Item defaultItem = KrcCompat.getDefaultFormItem(feet);
            if (defaultItem == null || defaultItem == net.minecraft.world.item.Items.AIR) return null;
            ResourceLocation key = BuiltInRegistries.ITEM.getKey(defaultItem);
            return key == null ? null : key.toString();
        } catch (Throwable ignored) { return null; }
    }

    // ================= 便捷方法 =================

    private static Component switchCooldownCheck(ServerPlayer player) {
        // Compares game-time ticks. For example, with a cooldown of 20 and the last switch at tick
        // 1000, tick 1015 gives 15<20 and the cooldown message, while tick 1020 passes. A cooldown
        // of 0 never blocks, and a player who has never switched is never blocked.
        long now = player.level().getGameTime();
        Long prev = lastSwitchTick.get(player.getUUID());
        long cd = HenshinConfig.getSwitchCooldownTicks();
        if (prev != null && now - prev < cd)
            return Component.translatable("message.generic_henshin.switch_cooldown");
        return null;
    }

    /**
     * 查看已记忆变身形态。空列表返回带提示的组件，non-empty 返回格式化的形态列表。
     * 若玩家没有装备皮带，则显示该玩家记忆的全部形态。
     */
    public static Component listForms(ServerPlayer player) {
        // Without a belt the list is every remembered form of this player across all riders. With
        // a belt it is filtered to what the belt can use.
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        List<String> forms;
        if (feet.isEmpty() || !KrcCompat.isBelt(feet.getItem())) {
            forms = new ArrayList<>(allRememberedForms(player.getUUID()));
        } else {
            forms = availableForms(player, feet);
        }
        if (forms.isEmpty())
            return Component.translatable("message.generic_henshin.no_forms");

        // The header gets the count, and each entry is appended on a new line as its display name
        // from formName.
        MutableComponent msg = Component.translatable("message.generic_henshin.form_list_header", forms.size());
        for (String formId : forms) {
            msg = msg.copy().append("\n")
                     .append(Component.translatable("message.generic_henshin.form_list_entry", formName(formId)));
        }
        return msg;
    }

    /**
     * 汇总玩家的所有已记忆变身形态（去重，保留首次遇到的顺序）。
     * 只聚合「当前玩家」在各 rider key 下的数据。
     */
    private static List<String> allRememberedForms(UUID playerId) {
        // Keys in the combined map start with the player's UUID followed by "|", so this prefix
        // selects only this player's entries. Legacy entries are added first, and the
        // LinkedHashSet drops later duplicates while keeping first-seen order.
        String prefix = playerId + "|";
        LinkedHashSet<String> seen = new LinkedHashSet<>();

        // 先兼容旧格式
        List<String> legacy = HenshinConfig.legacyRememberedForms(playerId);
        if (legacy != null) seen.addAll(legacy);

        for (var e : HenshinConfig.rememberedFormsAll().entrySet()) {
            if (!e.getKey().startsWith(prefix)) continue;
            seen.addAll(e.getValue());
        }
        return new ArrayList<>(seen);
    }

    // ================= 内部工具 =================

    private static final Map<UUID, Boolean> lastArmorWorn = new ConcurrentHashMap<>();

    /**
     * Builds the list only from remembered forms under every record key of the belt's rider,
     * keeping those the belt can use and skipping blank or unresolved ids. The rider's hyper form
     * is appended if it is remembered under any key. Order follows the record keys and then the
     * remembered order, without duplicates.
     */
    private static List<String> availableForms(ServerPlayer player, ItemStack feet) {
        // 列表 = 本地记忆中可用于该皮带的形态 + 已记忆的 HYPER 形态
        // 注意，不依赖KRC内部列表，仅从记忆过的形态中读取
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        Item beltItem = feet.getItem();
        // The canonical rider key is computed once and passed to beltCanUseForm for its rider-name
        // fallback match.
        String riderKey = KrcCompat.canonicalRiderKey(KrcCompat.getRiderName(beltItem));
        for (String recordKey : KrcCompat.riderRecordKeys(KrcCompat.getRiderName(beltItem))) {
            for (String raw : HenshinConfig.rememberedForms(player.getUUID(), recordKey)) {
                if (raw == null || raw.isEmpty()) continue;
                Item resolved = BuiltInRegistries.ITEM.get(ResourceLocation.parse(raw));
                if (resolved == null) continue;
                if (beltCanUseForm(resolved, beltItem, riderKey)) seen.add(raw);
            }
        }

        if (!(beltItem instanceof net.minecraft.world.item.AirItem)) {
            String hyper = hyperFormIdForRider(KrcCompat.getRiderName(beltItem));
            if (hyper != null) {
                for (String recordKey : KrcCompat.riderRecordKeys(KrcCompat.getRiderName(beltItem))) {
                    // The hyper form is added without the beltCanUseForm check. Being remembered
                    // under one of the rider's keys is enough.
                    if (HenshinConfig.rememberedForms(player.getUUID(), recordKey).contains(hyper)) {
                        seen.add(hyper);
                        break;
                    }
                }
            }
        }

        return new ArrayList<>(seen);
    
    }

    private static void migrateRememberedForms(UUID playerId, String rawBelt, ItemStack beltStack) {
    }

    /**
     * Index 0 is always null and indexes 1 to 5 hold each slot's form id. An exception part-way
     * leaves the later entries null. Two snapshots are compared only with Arrays.equals.
     */
    private static String[] snapshotFormSlots(ItemStack feet) {
        String[] out = new String[6];
        try {
            for (int i = 1; i <= 5; i++) out[i] = KrcCompat.getFormItemId(feet, i);
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * Forms are stored under the rider's canonical key, or under the raw rider name when there is
     * no canonical key. The method returns true only when the form was newly added. A duplicate,
     * missing input or any exception returns false.
     */
    private static boolean rememberFormForBelt(UUID playerId, Item beltItem, String formId) {
        try {
            if (playerId == null || formId == null || formId.isEmpty()) return false;
            String riderName = KrcCompat.getRiderName(beltItem);
            if (riderName == null || riderName.isEmpty()) return false;
            String canonicalKey = KrcCompat.canonicalRiderKey(riderName);
            if (canonicalKey == null || canonicalKey.isEmpty()) canonicalKey = riderName;
            List<String> existing = HenshinConfig.rememberedForms(playerId, canonicalKey);
            if (existing.contains(formId)) return false;
            HenshinConfig.rememberForm(playerId, canonicalKey, formId);
            if (GenericHenshinMod.LOGGER.isDebugEnabled())
                GenericHenshinMod.LOGGER.debug("rememberForm(strict): rider={} key={} form={}", riderName, canonicalKey, formId);
            return true;
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("rememberFormForBelt failed: {}", t.toString());
            return false;
        }
    }

    /**
     * Three tests in order: KRC's own compatibility check, then a case-insensitive match of the
     * form's rider name to the belt's canonical key, then the same match on the form rider's
     * canonical key. A blank key on either side rejects the form.
     */
    private static boolean beltCanUseForm(Item formItem, Item beltItem, String canonicalRiderKey) {
        try {
            if (KrcCompat.isCompatibleForm(formItem, beltItem)) return true;
            if (canonicalRiderKey == null || canonicalRiderKey.isEmpty()) return false;
            String formRiderKey = KrcCompat.getFormItemRiderName(formItem);
            if (formRiderKey == null || formRiderKey.isEmpty()) return false;
            if (formRiderKey.equalsIgnoreCase(canonicalRiderKey)) return true;
            String canonicalFormRiderKey = KrcCompat.canonicalRiderKey(formRiderKey);
            return canonicalFormRiderKey != null && canonicalFormRiderKey.equalsIgnoreCase(canonicalRiderKey);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * 若 rider 支持 HYPER ZECTER（Kabuto/GaTack/DarkKabuto），返回其 formId。
     * 仅当该物品在注册表中存在时返回，否则返回 null。
     */
    public static String hyperFormIdForRider(String riderName) {
        // The checks run in order. "gatack" and "dark_kabuto" come before the plain "kabuto" test,
        // because both of those names also contain "kabuto". The id is returned only when the
        // registry lookup is non-null.
        if (riderName == null) return null;
        String n = riderName.toLowerCase();
        String id = null;
        if (n.contains("gatack")) {
            id = "kamenridercraft:gatack_hyper_zecter";
        } else if (n.contains("dark_kabuto")) {
            id = "kamenridercraft:dark_hyper_zecter";
        } else if (n.contains("kabuto")) {
            id = "kamenridercraft:hyper_zecter";
        }
        if (id == null) return null;
        return BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)) != null ? id : null;
    }

    /**
     * 把 HYPER 形态 id 映射为当前骑士专属的 HYPER ZECTER；
     * 非 HYPER 形态或无对应骑士时原样返回。
     */
    public static String mapHyperFormToRider(String riderName, String legacyFormId) {
        // An id is treated as a hyper form if it contains "_hyper" or is the generic hyper zecter.
        // For example, rider "gatack" with "kamenridercraft:hyper_zecter" becomes
        // "kamenridercraft:gatack_hyper_zecter". Non-hyper ids, and riders without a hyper form,
        // come back unchanged.
        if (legacyFormId == null) return null;
        boolean isHyper = legacyFormId.contains("_hyper") || "kamenridercraft:hyper_zecter".equals(legacyFormId);
        if (!isHyper) return legacyFormId;
        String correct = hyperFormIdForRider(riderName);
        return correct != null ? correct : legacyFormId;
    }

    /**
     * Resolution order: the last form saved for this belt serial, then the player's shared last
     * form mapped to this rider's hyper variant, kept only if it is a form-change item compatible
     * with the belt, then the belt's first base form id, and null when no base forms exist.
     */
    static String currentFormId(ServerPlayer player, ItemStack feet) {
        String serial = KrcCompat.ensureBeltSerial(feet);
        String saved = HenshinConfig.lastForm(player.getUUID(), serial);
        if (saved == null) {
            // fallback：玩家共享的最后形态
            String shared = HenshinConfig.lastFormShared(player.getUUID());
            if (shared != null) {
                saved = mapHyperFormToRider(KrcCompat.getRiderName(feet.getItem()), shared);
            }
        }
        if (saved != null) {
            Item savedItem =
                BuiltInRegistries.ITEM.get(ResourceLocation.parse(saved));
            // 这里故意要校验“是 FormChangeItem + 可用于该皮带”：确保后续 switchToForm 真的能成功
            if (savedItem != null && KrcCompat.isFormChangeItem(savedItem)) {
                if (KrcCompat.isCompatibleForm(savedItem, feet.getItem())) return saved;
            }
        }

        // fallback：使用KRC腰带类里的baseFormIds列表取基础形态
        List<String> ids = feet.getItem() instanceof net.minecraft.world.item.AirItem
                ? java.util.Collections.emptyList() : KrcCompat.getBeltBaseFormIds(feet.getItem());
        return ids.isEmpty() ? null : ids.get(0);
    }

    /**
     * The display name is chosen in this order: a translation for the id plus ".form", the item's
     * own translation, the id's path when the item resolves, and otherwise the raw id. For
     * example, an untranslated "mod:foo" is shown as "foo". A null id shows "?".
     */
    private static Component formName(String id) {
        if (id == null) return Component.literal("?");
        Item item =
            BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
        // 形态物品带 .form 后缀的翻译优先匹配
        String formKey = id + ".form";
        if (net.minecraft.locale.Language.getInstance().has(formKey))
            return Component.translatable(formKey);
        String descKey = item != null ? item.getDescriptionId() : null;
        if (descKey != null && net.minecraft.locale.Language.getInstance().has(descKey))
            return Component.translatable(descKey);
        if (item != null)
            return Component.literal(
                ResourceLocation.parse(id).getPath());
        return Component.literal(id);
    }

    /** 通过反射读取 RiderFormChangeItem 的 shiftItem 字段 */
    private static Item getShiftItemReflect(RiderFormChangeItem item) {
        // The private field is looked up on every call. Any reflection failure, or a missing
        // field, yields null.
        try {
            java.lang.reflect.Field f =
                    RiderFormChangeItem.class.getDeclaredField("shiftItem");
            f.setAccessible(true);
            return (Item) f.get(item);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Only counts while the player is sneaking and the item's shiftItem is itself a form-change
     * item whose canChange returns TRUE for this belt. A non-driver belt fails the cast, which is
     * caught and returns false.
     */
    private static boolean isViaShiftForm(ServerPlayer player, RiderFormChangeItem item, ItemStack feet) {
        try {
            if (!player.isShiftKeyDown()) return false;
            Item shiftItem = getShiftItemReflect(item);
            if (!(shiftItem instanceof RiderFormChangeItem shift)) return false;
            return Boolean.TRUE.equals(shift.canChange(player, (RiderDriverItem) feet.getItem(), feet));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Holds the slot-1 form id that trackFormChange last saw per player; null entries are allowed.
     */
    private static final Map<UUID, String> lastFormSeen = new ConcurrentHashMap<>();
    /**
     * Holds the transformed flag that trackFormChange last saw per player.
     */
    private static final Map<UUID, Boolean> lastTransformedSeen = new ConcurrentHashMap<>();
    /**
     * Counts server ticks since the last server start, where onServerStarting resets it to 0.
     */
    private static int tickCounter = 0;

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        try {
            // The player scan runs every 10th server tick. Any exception skips the rest of that
            // pass.
            if (++tickCounter % 10 != 0) return; // 每 0.5 秒检查一次
            for (ServerPlayer p : event.getServer().getPlayerList().getPlayers())
                trackFormChange(p);
        } catch (Throwable ignored) {}
    }

    /**
     * Remembers forms reached by any path, including KRC's own handling, by watching slot 1 and
     * the transformed flag. A form is recorded only while transformed and when it differs from the
     * last one seen, or when the player has just become transformed. Switch items are mapped back
     * to the form that owns them before the compatibility check.
     */
    private static void trackFormChange(ServerPlayer player) {
        try {
            UUID id = player.getUUID();
            ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
            if (feet.isEmpty() || !KrcCompat.isBelt(feet.getItem())) {
                // Removing both entries when no belt is worn makes the next observation with a
                // belt count as a change.
                lastFormSeen.remove(id); lastTransformedSeen.remove(id);
                return;
            }

            // 读取形态槽 1；为空时取皮带的第一个基础形态
            String now = KrcCompat.getFormItemId(feet, 1);
            // An empty slot 1 falls back to the belt's first computed base form, and to null when
            // there is none.
            if (now == null) {
                now = KrcCompat.computeBeltBaseFormIds(feet.getItem()).stream().findFirst().orElse(null);
            }
            // Both maps are updated before the early returns below. This way a detransformed state
            // is still recorded, and the next transform is seen as a change.
            String prev = lastFormSeen.put(id, now);
            boolean nowT = KrcCompat.isTransformed(player);
            Boolean wasT = lastTransformedSeen.put(id, nowT);

            // 仅在变身状态下，形态或变身状态发生变化时记忆
            if (!nowT || now == null) return;

            // On the first observation prev is null, which counts as changed. A switch of wasT
            // from false or null to true also counts, even when the form itself stayed the same.
            boolean changed = prev == null || !now.equals(prev) || !Boolean.TRUE.equals(wasT);
            if (!changed) return;

            // 把切换得到的形态物品映射回拥有它的形态物品
            String canonicalFormId = canonicalFormItemId(now);
            if (canonicalFormId == null) return;
            Item canonicalFormItem =
                BuiltInRegistries.ITEM.get(
                    ResourceLocation.parse(canonicalFormId));
            if (canonicalFormItem == null) return;

            String rName = KrcCompat.getRiderName(feet.getItem());
            String rKey = KrcCompat.canonicalRiderKey(rName);
            if (!beltCanUseForm(canonicalFormItem, feet.getItem(), rKey)) return;

            rememberFormForBelt(id, feet.getItem(), canonicalFormId);
        } catch (Throwable ignored) {}
    }

    /** 缓存：switchItem 的 id → 拥有它的形态物品 id */
    private static final Map<String, String> SWITCH_OWNER_CACHE =
            new ConcurrentHashMap<>();
    /**
     * Volatile, so the unsynchronized first check reads the published value. It is set even when
     * the reflection fails, so the scan never retries and lookups then return ids unchanged.
     */
    private static volatile boolean switchOwnerCacheBuilt = false;

    /** 扫描 ITEM 注册表，建立 switchItem_id → owner_formItem_id 的反向映射一次 */
    @SuppressWarnings("unchecked")
    private static void ensureSwitchOwnerCache() {
        // Double-checked: the second check inside the lock stops a thread that waited on the lock
        // from scanning again.
        if (switchOwnerCacheBuilt) return;
        synchronized (HenshinService.class) {
            if (switchOwnerCacheBuilt) return;
            try {
                java.lang.reflect.Field swItem =
                    RiderFormChangeItem.class.getDeclaredField("switchItem");
                swItem.setAccessible(true);
                // Every registered form-change item is scanned. putIfAbsent keeps the first owner
                // in registry order when several forms share the same switchItem, and a failure on
                // one item skips only that item.
                for (Item item : BuiltInRegistries.ITEM) {
                    if (!(item instanceof RiderFormChangeItem fci)) continue;
                    try {
                        Object target = swItem.get(fci);
                        if (target == null) continue;
                        var targetKey = BuiltInRegistries.ITEM.getKey(
                            (Item) target);
                        var ownerKey = BuiltInRegistries.ITEM.getKey(item);
                        if (targetKey != null && ownerKey != null) {
                            SWITCH_OWNER_CACHE.putIfAbsent(
                                targetKey.toString(), ownerKey.toString());
                        }
                    } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {}
            switchOwnerCacheBuilt = true;
        }
    }

    /**
     * 把一个形态物品 id 归到拥有它（以其为 switchItem）的形态物品 id。
     * 查不到归属时原样返回，让后续 isCompatibleForm 自己排除掉。
     */
    private static String canonicalFormItemId(String formItemId) {
        // For example, if form A has switchItem B, then B resolves to A and A stays A. Ids with no
        // owner, and any failure, come back unchanged.
        try {
            ensureSwitchOwnerCache();
            String mapped = SWITCH_OWNER_CACHE.get(formItemId);
            return mapped != null ? mapped : formItemId;
        } catch (Throwable ignored) {
            return formItemId;
        }
    }

    /** 反射读取 RiderFormChangeItem 的内部 riderName 字段。 */
    @SuppressWarnings("unused")
    private static String getFormItemRiderName(RiderFormChangeItem item) {
        try {
            var f = RiderFormChangeItem.class.getDeclaredField("riderName");
            f.setAccessible(true);
            Object v = f.get(item);
            return v instanceof String s ? s : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean hasSwitchItem(String id) {
        try {
            Item item =
                BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
            if (!(item instanceof RiderFormChangeItem fci)) return false;
            java.lang.reflect.Field f = RiderFormChangeItem.class.getDeclaredField("switchItem");
            f.setAccessible(true);
            return f.get(fci) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * 依次让各骑士的变身控制器尝试播放变身动画；当前骑士的动画被禁用时直接跳过。
     * 单个控制器失败只记录日志，不影响其余控制器。
     */
    private static void playHenshinIfNeeded(ServerPlayer player, boolean initial) {
        // Twelve controllers get an attempt. KrcsmCompatController is not among them: transform
        // and toggleArmor call it directly, outside this animation-disabled check.
        if (isHenshinAnimationDisabled(player)) return;
        try { IchigoHenshinController.tryHenshin(player, initial); } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("playHenshinIfNeeded(ichigo) failed: {}", t.toString());
        }
        try { ZioHenshinController.tryHenshin(player, initial); } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("playHenshinIfNeeded(zio) failed: {}", t.toString());
        }
        try { KuugaHenshinController.tryHenshin(player, initial); } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("playHenshinIfNeeded(kuuga) failed: {}", t.toString());
        }
        try { AgitoHenshinController.tryHenshin(player, initial); } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("playHenshinIfNeeded(agito) failed: {}", t.toString());
        }
        try { DecadeHenshinController.tryHenshin(player, initial); } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("playHenshinIfNeeded(decade) failed: {}", t.toString());
        }
        try { BladeHenshinController.tryHenshin(player, initial); } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("playHenshinIfNeeded(blade) failed: {}", t.toString());
        }
        try { FaizHenshinController.tryHenshin(player, initial); } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("playHenshinIfNeeded(faiz) failed: {}", t.toString());
        }
        try { KaixaHenshinController.tryHenshin(player, initial); } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("playHenshinIfNeeded(kaixa) failed: {}", t.toString());
        }
        try { KabutoHenshinController.tryHenshin(player, initial); } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("playHenshinIfNeeded(kabuto) failed: {}", t.toString());
        }
        try { RyukiHenshinController.tryHenshin(player, initial); } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("playHenshinIfNeeded(ryuki) failed: {}", t.toString());
        }
        try { AmazonHenshinController.tryHenshin(player, initial); } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("playHenshinIfNeeded(amazon_alpha) failed: {}", t.toString());
        }
        try { BlackSunHenshinController.tryHenshin(player, initial); } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("playHenshinIfNeeded(black_sun) failed: {}", t.toString());
        }
    }

    /**
     * Covers the thirteen henshin controllers. The kick controllers and MightyCombatService do not
     * count as active here.
     */
    private static boolean anyControllerActive(UUID id) {
        return IchigoHenshinController.isActive(id)
                || ZioHenshinController.isActive(id)
                || KuugaHenshinController.isActive(id)
                || AgitoHenshinController.isActive(id)
                || DecadeHenshinController.isActive(id)
                || BladeHenshinController.isActive(id)
                || FaizHenshinController.isActive(id)
                || KaixaHenshinController.isActive(id)
                || KabutoHenshinController.isActive(id)
                || RyukiHenshinController.isActive(id)
                || AmazonHenshinController.isActive(id)
                || BlackSunHenshinController.isActive(id)
                || KrcsmCompatController.isActive(id);
    }

    /**
     * 死亡重生时保留盔甲存储数据。
     * - clone(wasDeath=true)：把旧玩家的存储复制到新玩家
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Only death clones copy storage; any other clone returns at once. The copied compound
        // replaces whatever the new player already holds under the storage root.
        if (!event.isWasDeath()) return;
        CompoundTag oldData = event.getOriginal().getPersistentData();
        if (!oldData.contains(ArmorStorageService.STORAGE_ROOT))
            return;
        // A copy of the compound is stored, so the new player's tag does not share an instance
        // with the old entity's data.
        CompoundTag realStorage = oldData.getCompound(ArmorStorageService.STORAGE_ROOT).copy();
        CompoundTag newData = event.getEntity().getPersistentData();
        newData.put(ArmorStorageService.STORAGE_ROOT, realStorage);
        GenericHenshinMod.LOGGER.info("[GH] playerClone: storage kept across death, entries={}", realStorage.size());
    }
}
