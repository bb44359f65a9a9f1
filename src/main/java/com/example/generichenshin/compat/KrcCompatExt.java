/*
 * Two helpers around the driver item. One clears the pose data of the RiderDriverItem worn in the
 * feet slot and sets it again from the entity. The other logs, in one line, which reflective
 * fields of KrcCompat are set. Both catch every Throwable and only log it, so callers never
 * receive an exception from them.
 */
package com.example.generichenshin.compat;

import com.example.generichenshin.GenericHenshinMod;
import com.kelco.kamenridercraft.item.base_items.RiderDriverItem;

import java.lang.reflect.Field;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * KRC `RiderDriverItem` 的辅助方法：
 *
 * <ol>
 *   <li>`refreshPoseData(entity)` —— 清除并重新设置脚部 Driver 的 pose 数据。</li>
 *   <li>`logStatus()` —— 打印 KrcCompat 各字段的注入状态。</li>
 * </ol>
 */
public final class KrcCompatExt {

    private KrcCompatExt() {}

    /** 清除并重新设置脚部 Driver 的 pose 数据。 */
    public static void refreshPoseData(LivingEntity entity) {
        try {
            // Any failure here is logged at debug level only, so it does not show in normal logs.
            clearPoseDataImpl(entity);
        } catch (Throwable t) {
            // 失败不影响主流程
            GenericHenshinMod.LOGGER.debug("[GH] refreshPoseData skipped: {}", t.toString());
        }
    }

    private static void clearPoseDataImpl(LivingEntity entity) {
        if (entity == null) return;
        ItemStack feet =
            entity.getItemBySlot(EquipmentSlot.FEET);
        // Nothing happens for a null entity, an empty feet slot or an item that is not a
        // RiderDriverItem.
        if (feet.isEmpty()) return;
        Object item = feet.getItem();
        if (item instanceof RiderDriverItem driver) {
            // 直接调 KRC 的清除 + 重置 API
            driver.clearPoseData();
            driver.setPoseData(entity);
        }
    }

    /** 诊断用：把所有反射字段注入状态打印一次。 */
    public static void logStatus() {
        try {
            // Each field is reported as OK when non-null, NULL when null, and ERR when it does not
            // exist on KrcCompat or cannot be read; all twelve go into a single info line.
            Class<?> k = KrcCompat.class;
            GenericHenshinMod.LOGGER.info(
                "[GH] KRC compat status: driver={} form={} kick={} punch={} hit={} ability={} attach={} meter={} maxMeter={} formLock={} flying={} glide={}",
                readField(k, "riderDriverClass"),
                readField(k, "riderFormChangeClass"),
                readField(k, "genericRiderKickHandle"),
                readField(k, "genericRiderPunchHandle"),
                readField(k, "detectHitHandle"),
                readField(k, "calculateAbilityHandle"),
                readField(k, "abilityTickSupplier"),
                readField(k, "abilityMeterField"),
                readField(k, "maxAbilityMeterField"),
                readField(k, "formLockField"),
                readField(k, "flyingField"),
                readField(k, "glideField")
            );
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("[GH] KRC compat status check failed: {}", t.toString());
        }
    }

    private static Object readField(Class<?> k, String name) {
        try {
            Field f = k.getDeclaredField(name);
            // getDeclaredField also finds non-public fields, so access is forced before reading.
            // get(null) reads the value as static, and an instance field would throw and report
            // ERR.
            f.setAccessible(true);
            Object v = f.get(null);
            return v == null ? "NULL" : "OK";
        } catch (Throwable t) {
            return "ERR";
        }
    }
}
