/*
 * Tells whether a player wears a mask by checking the Tojima mask form, then the head slot, then
 * every slot of the curios item handler. Head and curios items count only when their registry ID
 * equals one of two fixed IDs. The curios handler is fetched by reflection through a capability
 * built from a fixed name, so any failure there reads as no mask.
 */
package com.example.generichenshin.compat;

import com.example.generichenshin.tojima.TojimaMaskService;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.capabilities.EntityCapability;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * KCD（krc_curios_delight）兼容：检测 KCD_ichigo_mask / KCD V3 Mask（外形面具）。
 *
 * 同时兼容我们自己的 {@link TojimaMaskService#isMaskForm} 形态面具。
 */
public final class KrcCuriosDelightCompat {

    private static final String MASK_ICHIGO = "krc_curios_delight:ichigo_mask";
    private static final String MASK_V3     = "krc_curios_delight:v3_mask";

    /**
     * The capability is identified by the name curios:item_handler and takes no context; in the
     * shown code only curiosHasMask uses it.
     */
    private static final EntityCapability<IItemHandler, Void> CURIOS_INVENTORY =
            EntityCapability.createVoid(
                    ResourceLocation.fromNamespaceAndPath("curios", "item_handler"),
                    IItemHandler.class);

    private KrcCuriosDelightCompat() {}

    /**
     * 玩家当前是否装备了任意面具（KCD 外形面具 或 我们自己的 Tojima 形态面具）。
     * 执行顺序：MaskService（形态面具）→ 头部装备位 → Curios 多槽扫描。
     */
    public static boolean hasMaskEquipped(Player player) {
        if (player == null) return false;

        // 我们开发的 Tojima 形态面具，经 MaskService 统一访问，无需依赖 KCD
        if (TojimaMaskService.isMaskForm(player)) return true;

        // 头部装备位
        Item helm = player.getItemBySlot(EquipmentSlot.HEAD).getItem();
        // The head slot is checked before the curios scan, so a mask worn on the head returns
        // without any reflection.
        if (isMaskItem(helm)) return true;

        // Curios / KCD / 其他模组面具饰位
        return curiosHasMask(player);
    }

    /** 判断某个 Item 是否属于特定 mask registry ID */
    private static boolean isMaskItem(Item item) {
        // Air and unregistered items are rejected before the ID string is compared; empty curios
        // stacks arrive here as air.
        if (item == null || item == Items.AIR) return false;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        if (id == null) return false;
        String str = id.toString();
        return MASK_ICHIGO.equals(str) || MASK_V3.equals(str);
    }

    /** 反射扫描 Curios 饰位看是否有任意面具；无 curiosapi 时返回 false */
    private static boolean curiosHasMask(Player player) {
        try {
            // 拿到 Curios 饰位句柄
            IItemHandler handler = null;
            try {
                // getCapability is looked up and invoked reflectively; a missing method or an
                // exception inside the call ends the scan with false.
                Object cap = Player.class.getMethod("getCapability", EntityCapability.class)
                        .invoke(player, CURIOS_INVENTORY);
                handler = (IItemHandler) cap;
            } catch (Throwable ignored) {
                return false;
            }
            // No attached handler means there are no curios slots to scan.
            if (handler == null) return false;
            // Slots are scanned in order and the first mask found returns true; a handler with
            // zero slots gives false.
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                ItemStack stack = handler.getStackInSlot(slot);
                if (isMaskItem(stack.getItem())) return true;
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }
}
