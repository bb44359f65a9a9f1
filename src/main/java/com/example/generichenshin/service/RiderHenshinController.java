/*
 * Runs the timed transformation for riders that match this controller's predicate. tryHenshin
 * checks the boots-slot belt, creates a Run, optionally swaps in a marked temporary form item in
 * the main hand, and starts the animation. tick freezes the player, equips armor once at the
 * earlier of armorAppearTick and lockTicks, then ends the run and stops the animation at
 * lockTicks. clear and restoreMainHand let outside code cancel a run or return the real main-hand
 * item early. giveBack restores that item at most once per run.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinTimingConfig;
import com.example.generichenshin.network.PlayerAnimationPacket;
import com.example.generichenshin.network.StopPlayerAnimationPacket;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 各骑士变身控制器的共通实现：播放 HenshinTimingConfig 的动画，定身 lockTicks，
 * 在 armorAppearTick 完成变身（与 HenshinService 无控制器路径相同）。
 * showItem 的骑士在变身中主手显示一个临时的基础形态道具（generic_henshin_temp）。
 */
public final class RiderHenshinController {

    /**
     * Custom-data flag that marks the temporary item, so giveBack can find and delete it wherever
     * it ended up.
     */
    private static final String TEMP = "generic_henshin_temp";

    /**
     * State for one transformation in progress. start is the game time at which it began, and done
     * records that armor has already been handed out.
     */
    private static final class Run {
        final ServerPlayer player;
        final HenshinTimingConfig.RiderTiming timing;
        final boolean initial;
        final long start;
        boolean done;
        /**
         * real is null whenever there is no item to return, either because no temporary item was
         * shown or because it has already been given back.
         */
        ItemStack real; // 被临时道具替换的主手物品
        int slot;

        Run(ServerPlayer player, HenshinTimingConfig.RiderTiming timing, boolean initial, long start) {
            this.player = player; this.timing = timing; this.initial = initial; this.start = start;
        }
    }

    private final Predicate<String> rider;
    private final boolean showItem;
    /**
     * At most one run per player UUID. tryHenshin refuses to start a second one.
     */
    private final Map<UUID, Run> runs = new ConcurrentHashMap<>();

    public RiderHenshinController(Predicate<String> rider, boolean showItem) {
        this.rider = rider;
        this.showItem = showItem;
    }

    public boolean tryHenshin(ServerPlayer p, boolean initial) {
        ItemStack feet = p.getItemBySlot(EquipmentSlot.FEET);
        if (feet.isEmpty() || !KrcCompat.isBelt(feet.getItem()) || runs.containsKey(p.getUUID())) return false;
        // The animation key comes from the belt's rider name, and it decides both whether this
        // controller matches and which timing is used.
        String key = HenshinService.animationKey(RiderKick.riderOf(feet));
        // 再召唤（initial=false）只接管有存储盔甲的情况，其余由 toggleArmor 直接从背包穿戴
        if (!rider.test(key) || !initial && !ArmorStorageService.hasStoredArmor(p, KrcCompat.ensureBeltSerial(feet)))
            return false;
        // Timing is looked up once and stays fixed for the whole run.
        Run r = new Run(p, HenshinTimingConfig.rider(key), initial, p.level().getGameTime());
        Item base = showItem ? KrcCompat.getDefaultFormItem(feet) : null;
        // When the belt has no usable default form item, the main hand is left alone and real
        // stays null.
        if (base != null && base != Items.AIR) {
            ItemStack temp = new ItemStack(base);
            CompoundTag tag = new CompoundTag();
            tag.putBoolean(TEMP, true);
            temp.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            // The hotbar slot is recorded so the real item returns to the same slot even if the
            // player changes selection during the run.
            r.slot = p.getInventory().selected;
            r.real = p.getMainHandItem();
            p.setItemInHand(InteractionHand.MAIN_HAND, temp);
        }
        // The run is stored before the animation starts, so isActive is already true for anything
        // the packet sets off.
        runs.put(p.getUUID(), r);
        animate(p, r, true);
        GenericHenshinMod.LOGGER.info("[GH] henshin anim start: rider={}, anim={}, initial={}", key, r.timing.animationId(), initial);
        return true;
    }

    /** 每 2 tick 调用一次。 */
    public void tick(ServerPlayer p) {
        Run r = runs.get(p.getUUID());
        if (r == null) return;
        // 定身
        p.setDeltaMovement(Vec3.ZERO);
        p.hurtMarked = true;
        // Ticks since the run began. Because tick is called every 2 ticks, the deadlines below can
        // be passed by one tick.
        long t = p.level().getGameTime() - r.start;
        // With armorAppearTick 40 and lockTicks 30, armor appears at 30. The done flag keeps
        // finish to a single call even though later ticks still satisfy the test.
        if (!r.done && t >= Math.min(r.timing.armorAppearTick(), r.timing.lockTicks())) {
            r.done = true;
            giveBack(p, r);
            finish(p, r.initial);
        }
        // When armorAppearTick is no larger than lockTicks, armor comes before or on the same call
        // as the unlock, so a run never ends without having called finish.
        if (t >= r.timing.lockTicks()) {
            runs.remove(p.getUUID());
            animate(p, r, false);
        }
    }

    public boolean isActive(UUID id) {
        return runs.containsKey(id);
    }

    public void clear(UUID id) {
        // Cancelling does not equip armor. It only returns the hand item and stops the animation.
        Run r = runs.remove(id);
        if (r == null) return;
        giveBack(r.player, r);
        animate(r.player, r, false);
    }

    public void restoreMainHand(ServerPlayer p) {
        Run r = runs.get(p.getUUID());
        // Returns the item but keeps the run, so freezing and the armor step still go ahead.
        if (r != null) giveBack(p, r);
    }

    private static void animate(ServerPlayer p, Run r, boolean play) {
        String a = r.timing.animationId();
        // Riders whose timing has no animation id send no packets at all.
        if (a == null || a.isEmpty()) return;
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(p,
                play ? new PlayerAnimationPacket(p.getId(), a) : new StopPlayerAnimationPacket(p.getId()));
    }

    /** 删除临时道具，把原主手物品放回原槽位（被占用则进背包/掉落）。 */
    private static void giveBack(ServerPlayer p, Run r) {
        ItemStack real = r.real;
        if (real == null) return;
        // Cleared before any inventory work, so a second giveBack for the same run does nothing.
        r.real = null;
        Inventory inv = p.getInventory();
        // The whole inventory is scanned because the temporary item may have been moved out of the
        // recorded slot.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            CustomData d = inv.getItem(i).get(DataComponents.CUSTOM_DATA);
            if (d != null && d.copyTag().getBoolean(TEMP)) inv.setItem(i, ItemStack.EMPTY);
        }
        // An occupied slot sends the real item into the inventory, and a full inventory drops it
        // at the player.
        if (inv.getItem(r.slot).isEmpty()) inv.setItem(r.slot, real);
        else if (!real.isEmpty() && !inv.add(real)) p.drop(real, false);
    }

    /** 盔甲出现：首次变身=存储盔甲或皮带盔甲+默认形态+标记已用；再召唤=存储/背包盔甲。之后发武器和台词。 */
    private static void finish(ServerPlayer p, boolean initial) {
        ItemStack feet = p.getItemBySlot(EquipmentSlot.FEET);
        // The belt is checked again because it may have been removed during the lock.
        if (feet.isEmpty() || !KrcCompat.isBelt(feet.getItem())) return;
        Item belt = feet.getItem();
        String serial = KrcCompat.ensureBeltSerial(feet);
        Component err;
        // A re-summon takes armor only from the inventory or storage. A first transformation
        // prefers stored armor and falls back to summonArmor when there is none or the stored
        // summon fails.
        if (!initial)
            err = ArmorService.equipFromInventory(p, belt) == null ? null
                    : Component.translatable("message.generic_henshin.missing_full_armor");
        else if (ArmorStorageService.hasStoredArmor(p, serial) && ArmorStorageService.summonStoredArmor(p, belt) == null)
            err = null;
        else
            err = ArmorService.summonArmor(p, belt);
        // On failure the error is shown above the hotbar, and no form, belt marking, weapon or
        // line follows.
        if (err != null) {
            p.displayClientMessage(err, true);
            return;
        }
        if (initial) {
            Item def = KrcCompat.getDefaultFormItem(feet);
            // The default form is written only when KRC recognises the item as a form-change item.
            if (KrcCompat.isFormChangeItem(def)) {
                KrcCompat.setFormItem(feet, def, KrcCompat.getFormSlot(def));
                KrcCompat.setUpdateForm(feet);
            }
            KrcCompat.markBeltUsed(feet);
        }
        // The weapon is chosen from the form that is current after any default form has been set
        // above.
        WeaponService.giveFormWeapon(p, serial, HenshinService.currentFormId(p, feet));
        PenaltyService.maybePlayTransformLine(p);
    }
}
