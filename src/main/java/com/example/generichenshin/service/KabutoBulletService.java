/*
 * Starts a timed BULLET window through TimeclockCompat for transformed players whose belt or form
 * grants clock_up, and cancels their incoming damage until a per-player game-time deadline.
 * tryBulletTime is the manual entry point. It filters by form, belt and cooldown, fires
 * KrcCompat's clock_up, settles the ability meter and checks the USED_ABILITY attachment. It then
 * records the protection deadline, queues a cooldown clear and may swap the belt into a hyper
 * clock_up form. The per-tick handler drains that queue, reverts hyper forms when their deadline
 * passes, and starts a separate window when the belt form first changes into an axel form. All
 * state lives in static concurrent maps keyed by player UUID, which login resets and logout partly
 * clears.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.compat.TimeclockCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.kabuto.KabutoForms;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * 仮面ライダーカブト 的「クロックアップ」子弹时间。
 *
 * <p>触发 KRC 的 clock_up 能力，并通过 timeclock 启动 BULLET 时间；
 * 期间玩家免疫伤害。hyper_zecter / gatack_hyper_zecter 形态触发时额外切换到
 * 对应的 Hyper Clock Up 形态，到期切回。Faiz Axel 形态切入时也会启动子弹时间。
 *
 * <p>整个服务异常时静默降级。
 */
public final class KabutoBulletService {

    private KabutoBulletService() {}

    /** Kabuto 系列骑士名关键字。 */
    private static final String[] KABUTO_SERIES_RIDERS = {
            "kabuto", "gatack", "thebee", "drake", "sasword", "dark_kabuto", "caucasus", "hercus", "ketaros"
    };

    public static final int ENERGY_COST = 150;

    public static final int ENERGY_REFUND = 100;

    public static final int COOLDOWN_TICKS = 100;

    /**
     * 基础子弹时间持续 (ticks, 7s)
     */
    public static final int BULLET_DURATION_TICKS = 140;

    /**
     * 传给 timeclock 的子弹时间虚拟 tick rate。
     */
    public static final float BULLET_VIRTUAL_TICKRATE = 2.0f;

    // ===========================================================================
    // 子弹时间被创建时记录，单个玩家免疫 LivingIncomingDamage
    // ===========================================================================

    //  FAIZ_AXEL 形态跨帧去重 — 避免每 tick 都触发子弹时间
    private static final Map<UUID, String> LAST_FAIZ_AXEL_FORM = new ConcurrentHashMap<>();

    /** FAIZ_AXEL 子弹时间持续 (ticks, 10s = 200 ticks) */
    public static final int FAIZ_AXEL_BULLET_DURATION_TICKS = 200;

    /** key=玩家 UUID, value=子弹时间持续到的 gameTime */
    private static final Map<UUID, Long> BULLET_PROTECT_END = new ConcurrentHashMap<>();

    /**
     * 玩家是否装备有「Kabuto 系列腰带」。
     *
     * <p>三道判定顺序：
     * <ol>
     *   <li>{@link KrcCompat#getRiderName} — riderName 含 "kabuto"</li>
     *   <li>腰带 registryId 字符串含 "kabuto" / "zect_buckle"</li>
     *   <li>当前形态 registryId 含 "kabuto"</li>
     * </ol>
     *
     * <p>任一命中即视为 Kabuto 腰带。
     */
    public static boolean isKabutoBelt(ItemStack belt) {
        // A null or empty stack is never a Kabuto belt. Each of the three checks below sits in its
        // own try, so a failing lookup falls through to the next check instead of ending the
        // method.
        if (belt == null || belt.isEmpty()) return false;
        // 1) riderName 命中
        try {
            String riderName = KrcCompat.getRiderName(belt.getItem());
            // Matching is a case-insensitive substring test, so a riderName such as "Dark_Kabuto"
            // also matches.
            if (riderName != null && riderName.toLowerCase().contains("kabuto")) return true;
        } catch (Throwable ignored) {}
        // 2) registryId 命中
        try {
            // String.valueOf turns a null key into the text "null", so regId is never null here
            // and the substring tests simply fail.
            String regId = String.valueOf(BuiltInRegistries.ITEM.getKey(belt.getItem()));
            if (regId != null) {
                String lc = regId.toLowerCase();
                if (lc.contains("kabuto") || lc.contains("zect_buckle")) return true;
            }
        } catch (Throwable ignored) {}
        // 3) 当前形态 registryId 含 "kabuto"
        try {
            // Slot index 1 is the same form slot that getCurrentFormRegName reads and setFormItem
            // writes elsewhere in this class.
            Item formItem = KrcCompat.getFormItem(belt, 1);
            String formRegId = formItem != null
                    ? String.valueOf(BuiltInRegistries.ITEM.getKey(formItem))
                    : null;
            // Unlike the first two checks, this result is returned directly, so a form id without
            // "kabuto" ends the method with false.
            return formRegId != null && formRegId.toLowerCase().contains("kabuto");
        } catch (Throwable ignored) {}
        return false;
    }

    /** 形态 registry id 是否含 "kabuto"。 */
    public static boolean isKabutoForm(String formRegistryId) {
        // isBulletAvailable uses this for Decade belts. For example "a:kabuto_x" gives true, while
        // null and "" give false.
        return formRegistryId != null && !formRegistryId.isEmpty()
                && formRegistryId.toLowerCase().contains("kabuto");
    }

    /**
     * Kabuto 系列腰带识别。
     * <p>riderName 匹配 {@link #KABUTO_SERIES_RIDERS} 任一 token。
     */
    public static boolean isKabutoSeriesBelt(ItemStack belt) {
        if (belt == null || belt.isEmpty()) return false;
        try {
            String riderName = KrcCompat.getRiderName(belt.getItem());
            if (riderName == null || riderName.isEmpty()) return false;
            String lc = riderName.toLowerCase();
            // The substring test means "dark_kabuto" is already covered by "kabuto". Any matching
            // token returns true, and an exception from KrcCompat falls through to false.
            for (String token : KABUTO_SERIES_RIDERS) if (lc.contains(token)) return true;
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * 玩家当前是否有子弹时间能力可触发。
     * <ul>
     *   <li>脚部腰带是 <b>Kabuto 系列腰带</b> → 可用</li>
     *   <li>脚部腰带是 <b>Decade</b> → 当前形态是 kabuto 形态 → 可用</li>
     *   <li>其他情况 → 当前形态的一段能力是 {@code clock_up} → 可用</li>
     * </ul>
     */
    public static boolean isBulletAvailable(Player sp) {
        // The order matters: a series belt wins outright, and a Decade belt returns its own answer
        // without reaching the clock_up form lookup.
        if (sp == null) return false;
        ItemStack belt = sp.getItemBySlot(EquipmentSlot.FEET);
        if (isKabutoSeriesBelt(belt)) return true;
        // Decade：当前形态是 kabuto 形态；其他：当前形态的一段能力是 clock_up
        if (ZioTimeStopService.isDecadeBelt(belt)) {
            // A Decade belt's result depends only on whether the current form id contains
            // "kabuto". hasClockUpForm is never consulted for it.
            return isKabutoForm(ZioTimeStopService.currentFormId(sp, belt));
        }
        return hasClockUpForm(sp, belt);
    }

    // === clock_up 形态识别（脚部腰带槽一段形态反查 KRC Item.getSlotOneAbility()） ===

    /** clock_up 结算后的净消耗 */
    private static final int clockUpCost = 50;
    /** 触发 clock_up 前记录的 ability_meter */
    private static volatile double clockUpMeterBefore = -1.0;

    /** 反射懒加载：RiderFormChangeItem 类 + getSlotOneAbility 方法。 */
    private static Class<?> riderFormChangeItemClass;
    private static Method slotOneAbilityMethod;
    /**
     * ensureClockUpReflection sets the tried flag before the lookup, so the class lookup runs at
     * most once per run. The ok flag records whether slotOneAbilityMethod may be invoked.
     */
    private static volatile boolean clockUpReflectionTried = false;
    private static volatile boolean clockUpReflectionOk = false;

    /** 当前形态的一段能力是否为 clock_up。任何反射失败一律返回 false。 */
    public static boolean hasClockUpForm(Player sp, ItemStack belt) {
        // A missing player or empty belt returns false before any reflection is attempted.
        if (sp == null || belt == null || belt.isEmpty()) return false;
        try {
            // slotOneAbilityMethod stays null unless reflection succeeded, so this guard must come
            // before the invoke below.
            if (!ensureClockUpReflection()) return false;
            String formId = ZioTimeStopService.currentFormId(sp, belt);
            if (formId == null || formId.isEmpty()) return false;
            // The form id text is resolved back to its Item so that the ability method can be
            // called on that item.
            Item item = formItemById(formId);
            if (item == null) return false;
            // Invoking on an item of another class throws, and the catch turns that into false.
            // The ability is compared through its lowercase toString, so "CLOCK_UP" also counts.
            Object ableObj = slotOneAbilityMethod.invoke(item);
            return ableObj != null && "clock_up".equals(ableObj.toString().toLowerCase());
        } catch (Throwable t) {
            return false;
        }
    }

    private static Item formItemById(String formId) {
        try {
            // tryParse gives null for malformed ids, for example one containing uppercase letters
            // or spaces, and the method then returns null.
            ResourceLocation rl = ResourceLocation.tryParse(formId);
            if (rl == null) return null;
            // ITEM 是带默认值的注册表，get 对未知 id 返回 air 而非 null
            return BuiltInRegistries.ITEM.getOptional(rl).orElse(null);
        } catch (Throwable t) { return null; }
    }

    /** 当前形态 registry id 是否为 KRC Hyper Clock Up 形态。 */
    public static boolean isHyperClockUpForm(String formRegistryId) {
        if (formRegistryId == null || formRegistryId.isEmpty()) return false;
        String lc = formRegistryId.toLowerCase();
        // The suffix includes the namespace colon, so "x:hyper_zecter" gives false and
        // "x:gatack_hyper_zecter_clock_up" gives true.
        return lc.endsWith(":hyper_zecter_clock_up")
            || lc.endsWith(":gatack_hyper_zecter_clock_up");
    }

    /**
     * 根据当前形态返回对应的 KRC Hyper Clock Up 形态 item id。
     * 仅 hyper_zecter / gatack_hyper_zecter 触发;clock_up 形态不二次触发; 其他返回 null。
     */
    private static String hyperClockUpFormFor(String formRegistryId) {
        if (formRegistryId == null || formRegistryId.isEmpty()) return null;
        String lc = formRegistryId.toLowerCase();
        // An id that already ends in _clock_up matches neither suffix and yields null. This is
        // what keeps an active hyper form from being switched a second time.
        if (lc.endsWith(":gatack_hyper_zecter")) return GATACK_HYPER_ZECTER_CLOCK_UP_ID;
        if (lc.endsWith(":hyper_zecter")) return HYPER_ZECTER_CLOCK_UP_ID;
        return null;
    }

    /** 根据 Hyper Clock Up 形态返回原 base 形态 item id。 */
    private static String hyperBaseFormFor(String formRegistryId) {
        if (formRegistryId == null || formRegistryId.isEmpty()) return null;
        String lc = formRegistryId.toLowerCase();
        // This is the inverse of hyperClockUpFormFor. The login recovery uses it when no stored
        // restore target exists.
        if (lc.endsWith(":gatack_hyper_zecter_clock_up")) return GATACK_HYPER_ZECTER_ID;
        if (lc.endsWith(":hyper_zecter_clock_up")) return HYPER_ZECTER_ID;
        return null;
    }

    /** 给玩家叠 hyper clock_up 增强 buff(每 tick 刷一次). */
    private static void applyHyperFormEffects(ServerPlayer sp) {
        // 40 tick = 2s, 持续期间每 tick 刷新
        sp.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 40, 2, true, false));
        // Amplifiers are zero-based, so 4 shows as level V and 2 as level III. The 40-tick length
        // lapses two seconds after tickHyperClockUp stops refreshing.
        sp.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 40, 4, true, false));
        sp.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 40, 3, true, false));
        sp.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 40, 2, true, false));
        sp.addEffect(new MobEffectInstance(MobEffects.JUMP, 40, 4, true, false));
        // Night vision runs 400 ticks instead of 40, so it lingers about twenty seconds after the
        // last refresh.
        sp.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 400, 0, true, false));
    }

    /**
     * 给玩家叠 glide effect(经 KrcCompat 解析句柄,缺失即跳过)。
     * <p>仅用于 hyper_zecter_clock_up; gatack_hyper_zecter_clock_up 保留原有飞行状态。
     */
    private static void applyGlide(ServerPlayer sp, int ticks) {
        // KrcCompat may not resolve the effect. A null handle skips only the glide, and the other
        // hyper buffs still apply.
        Holder<MobEffect> glide = KrcCompat.getGlideEffect();
        if (glide == null) return;
        // amplifier=0, ambient, 无粒子, 显示图标
        sp.addEffect(new MobEffectInstance(glide, ticks, 0, true, false, true));
    }

    /** 进入 hyper clock_up:切脚部腰带形态 + 叠 buff + 补 glide + 记 deadline 与原 base 形态. */
    private static void enterHyperClockUp(ServerPlayer sp, String clockUpItemId, String baseFormId) {
        // Both failure paths return before any deadline or target is recorded, so tickHyperClockUp
        // finds nothing to act on.
        Item clockUpItem = formItemById(clockUpItemId);
        if (clockUpItem == null) {
            GenericHenshinMod.LOGGER.warn("GH-Bullet: hyper clock_up item not found: {}", clockUpItemId);
            return;
        }
        ItemStack belt = sp.getItemBySlot(EquipmentSlot.FEET);
        // The belt is switched into the clock_up form in slot 1. A false result from KrcCompat
        // aborts the whole entry.
        boolean ok = KrcCompat.setFormItem(belt, clockUpItem, 1);
        if (!ok) {
            GenericHenshinMod.LOGGER.warn("GH-Bullet: hyper clock_up setFormItem failed for {}", sp.getName().getString());
            return;
        }
        // For example, at gameTime 5000 the deadline is 5410. The base form id is stored next to
        // it so tickHyperClockUp can restore it.
        long deadline = sp.level().getGameTime() + HYPER_CLOCK_UP_TICKS;
        HYPER_CLOCK_END.put(sp.getUUID(), deadline);
        HYPER_CLOCK_TARGET.put(sp.getUUID(), baseFormId);
        // Buffs are applied right away; after that, tickHyperClockUp refreshes them each tick
        // until the deadline.
        applyHyperFormEffects(sp);
        // 仅 hyper_zecter_clock_up 补 glide; gatack 保留原有飞行状态
        if (HYPER_ZECTER_CLOCK_UP_ID.equals(clockUpItemId)) {
            applyGlide(sp, HYPER_CLOCK_UP_TICKS);
        } else {
            GenericHenshinMod.LOGGER.info("GH-Bullet: glide skipped for {} (gatack keeps original flight state)", sp.getName().getString());
        }
        GenericHenshinMod.LOGGER.info("GH-Bullet: {} entered hyper clock_up ({}) for {}t",
                sp.getName().getString(), clockUpItemId, HYPER_CLOCK_UP_TICKS);
    }

    /** per-tick 检查 hyper clock_up 是否到点要切回 base 形态. */
    private static void tickHyperClockUp(ServerPlayer sp, String curForm) {
        UUID uuid = sp.getUUID();
        Long end = HYPER_CLOCK_END.get(uuid);
        // Having no entry means this player never entered hyper clock_up or has already been
        // cleared.
        if (end == null) return; // 不在 hyper clock_up 期间
        // 形态已不是 hyper clock_up: 清账
        if (!isHyperClockUpForm(curForm)) {
            // When the player has changed to any other form, the entries are dropped without
            // touching the belt, so the new form is kept.
            HYPER_CLOCK_END.remove(uuid);
            HYPER_CLOCK_TARGET.remove(uuid);
            GenericHenshinMod.LOGGER.info("GH-Bullet: hyper clock_up cleared for {} (form changed to '{}')", sp.getName().getString(), curForm);
            return;
        }
        // The check uses >=, so with end 5410 the swap back happens on the first tick where
        // gameTime reaches 5410.
        if (sp.level().getGameTime() >= end) {
            String baseFormId = HYPER_CLOCK_TARGET.remove(uuid);
            HYPER_CLOCK_END.remove(uuid);
            // When no restore target was stored, this falls back to the plain hyper base id. The
            // target is removed before the swap, so the revert runs once.
            Item baseItem = formItemById(baseFormId != null ? baseFormId : HYPER_ZECTER_ID);
            if (baseItem != null) {
                ItemStack belt = sp.getItemBySlot(EquipmentSlot.FEET);
                KrcCompat.setFormItem(belt, baseItem, 1);
            }
            GenericHenshinMod.LOGGER.info("GH-Bullet: hyper clock_up ended for {} -> back to '{}'", sp.getName().getString(), baseFormId);
            return;
        }
        // 持续生效期间每 tick 重新叠 buff
        applyHyperFormEffects(sp);
    }

    /**
     * 登录时兜底: 玩家仍处于 hyper clock_up 形态而内存记录已不存在时,
     * 立刻恢复 base 形态。
     */
    private static void revertStuckHyperClockUp(ServerPlayer sp) {
        // This runs at login after the hyper maps were cleared, so the base form comes from the id
        // suffix and not from HYPER_CLOCK_TARGET.
        String curForm = getCurrentFormRegName(sp);
        if (!isHyperClockUpForm(curForm)) return;
        String baseFormId = hyperBaseFormFor(curForm);
        Item baseItem = formItemById(baseFormId);
        if (baseItem == null) return;
        ItemStack belt = sp.getItemBySlot(EquipmentSlot.FEET);
        if (KrcCompat.setFormItem(belt, baseItem, 1)) {
            GenericHenshinMod.LOGGER.info("GH-Bullet: recovered stuck hyper clock_up for {} -> '{}'", sp.getName().getString(), baseFormId);
        }
    }

    private static boolean ensureClockUpReflection() {
        // Once tried, later calls return the cached result and never retry, even after a failure.
        if (clockUpReflectionTried) return clockUpReflectionOk;
        clockUpReflectionTried = true;
        try {
            // Looks up the form-change item class by name together with its no-argument
            // getSlotOneAbility method.
            riderFormChangeItemClass = Class.forName(
                    "com.kelco.kamenridercraft.item.base_items.RiderFormChangeItem");
            slotOneAbilityMethod = riderFormChangeItemClass.getMethod("getSlotOneAbility");
            clockUpReflectionOk = true;
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("GH-Bullet: clock_up form detection unavailable: {}", t.toString());
            clockUpReflectionOk = false;
        }
        return clockUpReflectionOk;
    }

    /**
     * 尝试触发子弹时间。
     *
     * @return true 表示已处理（用于短路；实际效果由 KRC / timeclock 决定）
     */
    public static boolean tryBulletTime(ServerPlayer sp) {
        // A false return means not handled, so the caller can fall back to a normal attack. A true
        // return means the input was consumed, even if no BULLET window started.
        try {
            // 0) 面具形态 → 跳过 clock_up, 走普通攻击
            String curFormId = getCurrentFormRegName(sp);
            // Mask forms are excluded first, before any belt or ability checks run.
            if (KabutoForms.isMaskForm(sp, curFormId)) {
                GenericHenshinMod.LOGGER.info(
                        "GH-Bullet: {} masked form -> generic punch (skip clock_up) formId='{}'",
                        sp.getName().getString(), curFormId);
                return false;
            }
            // 1.5) 已是 Hyper Clock Up 形态 → 跳过 clock_up, 走普通攻击
            if (isHyperClockUpForm(curFormId)) {
                GenericHenshinMod.LOGGER.info(
                        "GH-Bullet: {} hyper clock_up form -> generic punch (skip clock_up) formId='{}'",
                        sp.getName().getString(), curFormId);
                // An active hyper clock_up form is also rejected, so clock_up cannot be triggered
                // a second time while the swapped form lasts.
                return false;
            }
            // 1.7) 当前 base 形态对应的 Hyper Clock Up 形态(无则 null)
            String hyperTargetId = hyperClockUpFormFor(curFormId);
            // 1) 当前装备有子弹时间能力
            if (!isBulletAvailable(sp)) return false;
            // 2) KRC 已在变身态
            if (!KrcCompat.ensureInit()) return false;
            // A missing ability, a failed KrcCompat init, an untransformed player or an absent
            // timeclock all return false. The protection and cooldown checks below return true
            // instead, which swallows the input.
            if (!KrcCompat.isTransformed(sp)) return false;
            // 3) timeclock 在场
            if (!TimeclockCompat.isLoaded()) return false;
            // 4) 已经在子弹时间中 → 吞掉
            if (isBulletProtectionActive(sp)) return true;

            // 5) KRC ability cooldown 未结束 → 吞掉
            int remainingCooldown = KrcCompat.getAbilityCooldown(sp);
            // Any positive remaining cooldown consumes the trigger without firing clock_up.
            if (remainingCooldown > 0) return true;

            // 6) 记录触发前的 meter，触发 KRC clock_up 后按 clockUpCost 结算净消耗
            clockUpMeterBefore = KrcCompat.getAbilityMeter(sp);
            // The meter was read before triggering, so the net cost is settled against the
            // pre-trigger value, whatever clock_up itself deducted.
            KrcCompat.triggerAbility(sp, "clock_up");
            try {
                double before = clockUpMeterBefore;
                // A negative before value skips settlement. The meter is also null when the player
                // lacks the attribute.
                AttributeInstance meter = before >= 0
                        ? sp.getAttribute(KrcCompat.getAbilityMeterAttribute())
                        : null;
                if (meter != null) {
                    double max = KrcCompat.getMaxAbilityMeter(sp);
                    // For example, a before value of 120 gives a target of 70, and 30 gives 0
                    // through the floor. The target is clamped to max only when max is positive.
                    double target = Math.max(0.0, before - clockUpCost);
                    if (max > 0 && target > max) target = max;
                    // The base moves by the difference, so the shown value becomes the target
                    // with any modifier still on top of the base.
                    meter.setBaseValue(meter.getBaseValue() + target - meter.getValue());
                    GenericHenshinMod.LOGGER.info(
                            "GH-Bullet: clock_up cost settled for {} ({} -> {}, configured net cost {})",
                            sp.getName().getString(), before, target, clockUpCost);
                }
            } catch (Throwable ignored) {}
            // 严格判定: USED_ABILITY 必须真实为 "clock_up" 才进 BULLET。
            String used = getUsedAbility(sp);
            // The window starts only when the attachment now reads clock_up. Otherwise true is
            // returned so the input is still consumed, and the meter stays as already settled.
            if (!"clock_up".equalsIgnoreCase(used)) {
                GenericHenshinMod.LOGGER.info(
                        "GH-Bullet: KRC clock_up not triggered for {} (USED_ABILITY='{}'), skip BULLET",
                        sp.getName().getString(), used);
                return true;
            }
            // 时长取设置 kabutoBulletDurationTicks
            int protectTicks = HenshinConfig.getKabutoBulletDurationTicks();
            // The protection deadline and the queued cooldown clear are set only when timeclock
            // reports that the window started.
            if (TimeclockCompat.startBulletTime(sp.level(), sp,
                    protectTicks, BULLET_VIRTUAL_TICKRATE)) {
                // 保护期与 BULLET 持续同长，期间免疫伤害
                // The protection window matches the bullet duration. At gameTime 1000 the end is
                // 1140, and damage is cancelled while gameTime is below 1140.
                long endTime = sp.level().getGameTime() + protectTicks;
                // put overwrites any earlier deadline for this player, including one left by an
                // axel window.
                BULLET_PROTECT_END.put(sp.getUUID(), endTime);
                // 下一 tick 再清 KRC 冷却
                PENDING_COOLDOWN_CLEAR.add(sp.getUUID());
                GenericHenshinMod.LOGGER.info(
                        "GH-Bullet: triggered for {} (KRC clock_up + timeclock BULLET, duration={}t, pending cooldown clear next tick)",
                        sp.getName().getString(), protectTicks);
                // hyperTargetId and curFormId were both read before the trigger, so the original
                // base form becomes the restore target of the hyper swap.
                if (hyperTargetId != null) {
                    enterHyperClockUp(sp, hyperTargetId, curFormId);
                }
            }
            return true;
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("GH-Bullet: tryBulletTime error: {}", t.toString());
            // Any unexpected failure is treated as not handled, so the caller falls back.
            return false;
        }
    }

    /** 写 ability_meter attribute base */
    private static void setAbilityMeter(LivingEntity entity, double value) {
        try {
            AttributeInstance ai = entity.getAttribute(KrcCompat.getAbilityMeterAttribute());
            if (ai != null) {
                // The base value is floored at zero, so -5 is stored as 0. A missing attribute or
                // a failing lookup leaves the meter unchanged.
                ai.setBaseValue(Math.max(0, value));
            }
        } catch (Throwable ignored) {}
    }

    /** 读 KRC USED_ABILITY attachment 当前值。任何反射失败返回空串。 */
    private static String getUsedAbility(LivingEntity entity) {
        // Returns the empty string rather than null, so tryBulletTime can compare the result with
        // equalsIgnoreCase directly.
        if (entity == null) return "";
        try {
            Class<?> atCls = Class.forName("com.kelco.kamenridercraft.attachments.AttachmentTypes");
            java.lang.reflect.Field f = atCls.getField("USED_ABILITY");
            Object holder = f.get(null);
            // The static field holds a holder whose get() yields the AttachmentType.
            // Entity.getData is then invoked with it.
            Object type = holder.getClass().getMethod("get").invoke(holder);
            Class<?> attachmentTypeCls = Class.forName("net.neoforged.neoforge.attachment.AttachmentType");
            Method getData = Entity.class.getMethod("getData", attachmentTypeCls);
            Object val = getData.invoke(entity, type);
            // A null attachment value and every reflection failure both become "", which
            // tryBulletTime treats as not triggered.
            return val == null ? "" : val.toString();
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("GH-Bullet: getUsedAbility reflection failed: {}", t.toString());
            return "";
        }
    }

    /**
     * 懒队列：触发 clock_up 后**下一 tick** 清 KRC 冷却。
     */
    private static final Set<UUID> PENDING_COOLDOWN_CLEAR = ConcurrentHashMap.newKeySet();

    /** 登录事件 → 清该玩家的静态状态与 KRC 能力 attachment. */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent e) {
        try {
            if (!(e.getEntity() instanceof ServerPlayer sp)) return;
            UUID uuid = sp.getUUID();
            BULLET_PROTECT_END.remove(uuid);
            // Dropping the pending entry stops the next tick from clearing a cooldown that belongs
            // to a session that has ended.
            PENDING_COOLDOWN_CLEAR.remove(uuid);
            // 以当前形态为起点：登录时已处于 Axel 形态不算“切入”
            LAST_FAIZ_AXEL_FORM.put(uuid, getCurrentFormRegName(sp));
            // The hyper maps are cleared before revertStuckHyperClockUp runs, so the revert relies
            // only on the form suffix.
            HYPER_CLOCK_END.remove(uuid);
            HYPER_CLOCK_TARGET.remove(uuid);
            // 清 KRC 能力相关 attachment
            clearKrcAttachments(sp);
            // 仍处于 hyper clock_up 形态时切回 base
            revertStuckHyperClockUp(sp);
            GenericHenshinMod.LOGGER.info("GH-Bullet: cleared static + KRC attachment state for {} on join",
                    sp.getName().getString());
        } catch (Throwable ignored) {}
    }

    /**
     * 反射清 KRC 的能力 attachment(USED_ABILITY / ABILITY_COOLDOWN / ABILITY_TICK),
     * 逐个 setData(type, default).
     */
    private static void clearKrcAttachments(LivingEntity entity) {
        // Does nothing for a null entity. Failures are logged and not rethrown.
        if (entity == null) return;
        try {
            Class<?> atCls = Class.forName("com.kelco.kamenridercraft.attachments.AttachmentTypes");
            Method setData = Entity.class.getMethod("setData",
                    Class.forName("net.neoforged.neoforge.attachment.AttachmentType"), Object.class);
            String[] fields = {"USED_ABILITY", "ABILITY_COOLDOWN", "ABILITY_TICK"};
            Object[] defaults = {"", 0, 0};
            // Field names and defaults are paired by index. An exception on any field ends the
            // loop, and the later fields stay unchanged.
            for (int i = 0; i < fields.length; i++) {
                java.lang.reflect.Field f = atCls.getField(fields[i]);
                Object holder = f.get(null);
                Object type = holder.getClass().getMethod("get").invoke(holder);
                setData.invoke(entity, type, defaults[i]);
            }
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("GH-Bullet: clearKrcAttachments failed: {}", t.toString());
        }
    }

    /**
     * Clears only ABILITY_COOLDOWN and USED_ABILITY, leaving ABILITY_TICK as it is. If the
     * cooldown write throws, USED_ABILITY is not cleared either.
     */
    private static void clearAbilityCooldown(LivingEntity entity) {
        if (entity == null) return;
        try {
            Class<?> atCls = Class.forName("com.kelco.kamenridercraft.attachments.AttachmentTypes");
            Class<?> attachmentTypeCls = Class.forName("net.neoforged.neoforge.attachment.AttachmentType");
            // ABILITY_COOLDOWN: setData(INT, 0)
            java.lang.reflect.Field fCd = atCls.getField("ABILITY_COOLDOWN");
            Object cdHolder = fCd.get(null);
            Object cdType = cdHolder.getClass().getMethod("get").invoke(cdHolder);
            // setData takes an Object value, so a single Method handle serves both the int and the
            // String attachments.
            Method setData = Entity.class.getMethod("setData", attachmentTypeCls, Object.class);
            // INT 原语 0 自动装箱成 Integer
            setData.invoke(entity, cdType, 0);
            // USED_ABILITY: setData(STRING, "")
            java.lang.reflect.Field fUa = atCls.getField("USED_ABILITY");
            Object uaHolder = fUa.get(null);
            Object uaType = uaHolder.getClass().getMethod("get").invoke(uaHolder);
            setData.invoke(entity, uaType, "");
            GenericHenshinMod.LOGGER.info("GH-Bullet: cleared COOLDOWN + USED_ABILITY for {}", entity.getName().getString());
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("GH-Bullet: clearAbilityCooldown failed: {}", t.toString());
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post e) {
        try {
            // Only server players are handled. The client-side check below guards the same
            // condition a second time.
            if (!(e.getEntity() instanceof ServerPlayer sp)) return;
            if (sp.level().isClientSide()) return;
            UUID uuid = sp.getUUID();
            // remove returns true once per queued entry, so the clear runs only on the tick after
            // the trigger.
            if (PENDING_COOLDOWN_CLEAR.remove(uuid)) {
                clearAbilityCooldown(sp);
                GenericHenshinMod.LOGGER.info("GH-Bullet: cooldown cleared next tick for {} (rider kick now available)", sp.getName().getString());
            }
            // 收尾 hyper clock_up: 到点切回 base / 形态被打断清账
            String curForm = getCurrentFormRegName(sp);
            // curForm is read once per tick and shared by the hyper check and the axel edge
            // detection.
            tickHyperClockUp(sp, curForm);
            // 形态刚切入 Faiz Axel 时触发子弹时间
            String prevForm = LAST_FAIZ_AXEL_FORM.getOrDefault(sp.getUUID(), "");
            // This fires on a rising edge only. A previous "" with a current form containing
            // "axel" fires once, and staying in that form does not fire again.
            if (isFaizAxelForm(curForm) && !isFaizAxelForm(prevForm)) {
                tryFaizAxelBullet(sp);
            }
            // The map is updated every tick, empty forms included, so leaving and re-entering an
            // axel form fires again.
            LAST_FAIZ_AXEL_FORM.put(sp.getUUID(), curForm);
        } catch (Throwable ignored) {}
    }

    /** 判断是否为 FAIZ_AXEL 形态 — 腰带形态 ID 含 "axel" 即认定 */
    private static boolean isFaizAxelForm(String formId) {
        // Case-insensitive substring match, so any form id containing "axel" anywhere counts.
        return formId != null && !formId.isEmpty() && formId.toLowerCase().contains("axel");
    }

    /** 读取玩家当前腰带形态注册名 */
    public static String getCurrentFormRegName(ServerPlayer sp) {
        // Returns "" rather than null when there is no belt, no form item or any failure, so
        // callers compare without null checks.
        try {
            ItemStack belt = sp.getItemBySlot(EquipmentSlot.FEET);
            if (belt == null || belt.isEmpty()) return "";
            Item formItem = KrcCompat.getFormItem(belt, 1);
            return formItem != null ? String.valueOf(BuiltInRegistries.ITEM.getKey(formItem)) : "";
        } catch (Throwable t) { return ""; }
    }

    /** Faiz Axel 子弹时间 — 10s BULLET 效果 */
    private static void tryFaizAxelBullet(ServerPlayer sp) {
        try {
            // Only timeclock's presence and its start result gate this window. It has no belt,
            // cooldown, meter or transformation checks.
            if (!TimeclockCompat.isLoaded()) return;
            if (TimeclockCompat.startBulletTime(sp.level(), sp,
                    FAIZ_AXEL_BULLET_DURATION_TICKS, BULLET_VIRTUAL_TICKRATE)) {
                // For example, at gameTime 2000 protection lasts until 2200. This overwrites any
                // deadline set by tryBulletTime.
                long endTime = sp.level().getGameTime() + FAIZ_AXEL_BULLET_DURATION_TICKS;
                BULLET_PROTECT_END.put(sp.getUUID(), endTime);
                GenericHenshinMod.LOGGER.info("GH-Bullet: Faiz Axel triggered for {} (duration={}t)",
                    sp.getName().getString(), FAIZ_AXEL_BULLET_DURATION_TICKS);
            }
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("GH-Bullet: tryFaizAxelBullet error: {}", t.toString());
        }
    }

    /** 检查玩家是否处于子弹时间免疫期 */
    public static boolean isBulletProtectionActive(Player player) {
        if (player == null) return false;
        Long end = BULLET_PROTECT_END.get(player.getUUID());
        // The test is a strict <, so protection ends on the tick when gameTime equals the stored
        // end. An expired entry stays in the map until it is overwritten or removed at login or
        // logout.
        return end != null && player.level().getGameTime() < end;
    }

    /** 子弹时间期间免疫受到的所有伤害 */
    @SubscribeEvent
    public static void onLivingIncomingDamage(LivingIncomingDamageEvent e) {
        try {
            LivingEntity entity = e.getEntity();
            // Only players are protected. Other living entities always take damage normally.
            if (entity instanceof Player player && isBulletProtectionActive(player)) {
                e.setCanceled(true);
            }
        } catch (Throwable ignored) {}
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent e) {
        try {
            // Logout clears protection and hyper state. The pending cooldown and Faiz Axel entries
            // are reset at the next login.
            BULLET_PROTECT_END.remove(e.getEntity().getUUID());
            HYPER_CLOCK_END.remove(e.getEntity().getUUID());
            HYPER_CLOCK_TARGET.remove(e.getEntity().getUUID());
        } catch (Throwable ignored) {}
    }

    // ====== 以下为 Hyper Clock Up 强化形态参数 ======

    // 两个 base 形态各对应一个 clock_up 变体;
    // hyper_zecter_clock_up 额外补 glide, gatack_hyper_zecter_clock_up 保留原有飞行状态
    private static final String HYPER_ZECTER_ID             = "kamenridercraft:hyper_zecter";
    /**
     * The constants are matched by exact equality in enterHyperClockUp and in the glide choice,
     * while the form checks above match only their suffixes.
     */
    private static final String HYPER_ZECTER_CLOCK_UP_ID    = "kamenridercraft:hyper_zecter_clock_up";
    private static final String GATACK_HYPER_ZECTER_ID      = "kamenridercraft:gatack_hyper_zecter";
    private static final String GATACK_HYPER_ZECTER_CLOCK_UP_ID = "kamenridercraft:gatack_hyper_zecter_clock_up";
    /** Hyper Clock Up 强化形态持续时间(ticks, 410 = 20.5 秒) */
    public static final int HYPER_CLOCK_UP_TICKS = 410;
    /** key=玩家 uuid, val=hyper clock_up 结束 deadline(game time) */
    private static final Map<UUID, Long> HYPER_CLOCK_END = new ConcurrentHashMap<>();
    /** key=玩家 uuid, val=到期后切回的 base 形态 item id */
    private static final Map<UUID, String> HYPER_CLOCK_TARGET = new ConcurrentHashMap<>();
}
