/*
 * Calls the form-change item's canChange only after checking that no argument is null and that
 * both items have the expected types, and turns any failure into false.
 */
package com.example.generichenshin.compat;

import com.kelco.kamenridercraft.item.base_items.RiderDriverItem;
import com.kelco.kamenridercraft.item.base_items.RiderFormChangeItem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * 安全封装：在调用 KRC 的 `RiderFormChangeItem#canChange` 之前先做 null 与类型检查，
 * 调用出错时返回 false。
 */
public final class KrcCompatPatch {

    private KrcCompatPatch() {}

    /**
     * player / driverStack / alternative 任意为 null 或类型不符时返回 false。
     */
    public static boolean canChangeForm(ServerPlayer player, ItemStack driverStack, Item alternative) {
        if (player == null || driverStack == null || alternative == null) return false;
        if (!(alternative instanceof RiderFormChangeItem form)) return false;
        Object driverObj = driverStack.getItem();
        if (!(driverObj instanceof RiderDriverItem driver)) return false;
        try {
            // Boolean.TRUE.equals yields true only for an actual TRUE result, and any Throwable
            // thrown by canChange counts as false.
            return Boolean.TRUE.equals(form.canChange(player, driver, driverStack));
        } catch (Throwable t) {
            return false;
        }
    }
}
