/*
 * Client-side helpers for the HUD skill slots. Each helper reads the local player's in-progress
 * KRC ability and the belt in the feet slot through KrcCompat. getClientAbility decides which slot
 * an ability belongs to, and the hide and replica checks build on it. Icon and logo lookups return
 * a ResourceLocation only when that texture exists, and each existence check is cached.
 */
package com.example.generichenshin.compat;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * HUD 技能槽辅助（客户端）。技能 id 取本地玩家进行中的 KRC USED_ABILITY：名字含 "kick" 的属踢槽（1），
 * 其余属拳槽（2）。某槽技能进行中时显示其图标（KRC textures/mob_effect/&lt;id&gt;.png），另一槽隐藏。
 * 复制形态：腰带槽位 1 的形态物品属于另一位骑士（如 Decade 装入他人卡牌）。
 */
public final class FormAbilityHelper {
    /** 贴图是否存在的缓存（含不存在的结果）。 */
    private static final Map<ResourceLocation, Boolean> EXISTS = new HashMap<>();

    private FormAbilityHelper() {}

    /**
     * The punch slot hides while a kick ability (slot 1) is running, so only the active slot's
     * icon shows.
     */
    public static boolean shouldHidePunch() {
        return getClientAbility(1) != null;
    }

    public static boolean shouldHideKick() {
        return getClientAbility(2) != null;
    }

    /** 骑士名 → logo 名：小写，非 [a-z0-9_] 换成下划线，再按别名表规范化。 */
    public static String normalizeLogoName(String riderName) {
        // For example, " Kuuga Rising! " trims to "kuuga rising!" and becomes "kuuga_rising_"
        // before canonicalRiderKey maps it.
        return KrcCompat.canonicalRiderKey(riderName.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]+", "_"));
    }

    /** 复制形态存在时，该槽正在进行的技能；否则 null。 */
    @Nullable
    public static String resolveReplicaAbility(Player player, boolean kick) {
        // Gives null unless the belt holds another rider's form item. The slot is then resolved
        // the same way as for the local player.
        return replicaRider(player) == null ? null : getClientAbility(kick ? 1 : 2);
    }

    @Nullable
    public static ResourceLocation getAbilityIcon(String abilityId) {
        // tryBuild gives null for a path with characters a ResourceLocation does not allow, and
        // existing() then also returns null.
        return existing(ResourceLocation.tryBuild("kamenridercraft", "textures/mob_effect/" + abilityId.toLowerCase(Locale.ROOT) + ".png"));
    }

    @Nullable
    public static ResourceLocation getReplicaRiderLogo(Player player) {
        String rider = replicaRider(player);
        return rider == null ? null : existing(ResourceLocation.fromNamespaceAndPath(
                "kamenridercraft", "textures/item/" + normalizeLogoName(rider) + "_logo.png"));
    }

    /** 本地玩家在该槽（1=踢，2=拳）正在进行（KRC 技能计时未走完）的技能 id；无则 null。 */
    @Nullable
    public static String getClientAbility(int abilitySlot) {
        LocalPlayer player = Minecraft.getInstance().player;
        // An ability only counts while its KRC tick is above 0. Once the timer runs out, both
        // slots show again.
        String used = player == null || KrcCompat.getAbilityTick(player) <= 0 ? null : KrcCompat.getUsedAbility(player);
        if (used == null || used.isEmpty()) return null;
        // The slot is chosen by whether the lowercase id contains "kick". For example,
        // "rider_kick" is returned for slot 1 and gives null for slot 2, while "rider_punch" is
        // the reverse.
        return used.toLowerCase(Locale.ROOT).contains("kick") == (abilitySlot == 1) ? used : null;
    }

    @Nullable
    private static String replicaRider(Player player) {
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        // Only a KRC belt in the feet slot can hold a copied form.
        if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) return null;
        String rider = KrcCompat.getFormItemRiderName(KrcCompat.getFormItem(belt, 1));
        // It is a replica only when the form item in belt slot 1 names a rider that differs,
        // ignoring case, from the belt's own rider.
        return rider == null || rider.isEmpty() || rider.equalsIgnoreCase(KrcCompat.getRiderName(belt.getItem())) ? null : rider;
    }

    @Nullable
    private static ResourceLocation existing(@Nullable ResourceLocation id) {
        if (id == null) return null;
        // Both present and missing results stay in the map, and nothing here clears it, so each
        // id's resource manager check runs once.
        return EXISTS.computeIfAbsent(id, k -> Minecraft.getInstance().getResourceManager().getResource(k).isPresent()) ? id : null;
    }
}
