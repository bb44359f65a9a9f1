/*
 * Runs the time-stop punch skill. tryTimeStop checks the belt and transformation, asks the
 * timeclock compat layer to pause the dimension, puts the cooldown effect on the caster, and
 * records the tick at which the stop ends. tick, called for each player, plays the end sound once
 * that tick is reached. The cooldown effect has two jobs: it blocks reuse, and it tells the client
 * HUD which player owns the pause.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.compat.TimeclockCompat;
import com.example.generichenshin.config.HenshinConfig;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * ジオウの时停（拳键，经 SkillRouteTable.PUNCH）：通过 timeclock 暂停所在维度 STOP_TICKS，
 * 发动者照常行动；同时挂上冷却效果（自发动起 COOLDOWN_TICKS），冷却中按键被吞掉。
 * Zi-O 系腰带可用；Decade 腰带在 zi_o 形态时也可用。音效：开始正放、结束倒放（可在设置中关闭）。
 */
public final class ZioTimeStopService {

    /**
     * Both in ticks: the stop lasts 100 ticks, and reuse is blocked for 600 ticks from activation.
     */
    private static final int STOP_TICKS = 100;
    private static final int COOLDOWN_TICKS = 600;

    private static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, GenericHenshinMod.MODID);
    /**
     * A neutral effect with no behaviour of its own, used only as a cooldown marker. It must be
     * registered through registerCooldownEffect before use.
     */
    public static final DeferredHolder<MobEffect, MobEffect> COOLDOWN = EFFECTS.register("time_stop_cooldown",
            () -> new MobEffect(MobEffectCategory.NEUTRAL, 0xC9A13B) {});

    /** key=发动者 UUID, value=时停结束的 server tick */
    private static final Map<UUID, Integer> STOP_END = new ConcurrentHashMap<>();

    private ZioTimeStopService() {}

    public static void registerCooldownEffect(IEventBus modBus) {
        EFFECTS.register(modBus);
    }

    public static boolean isDecadeBelt(ItemStack belt) {
        return RiderKick.riderOf(belt).contains("decade");
    }

    /** 腰带一段形态的 registry id（"ns:path"），读不到时为 null。 */
    public static String currentFormId(Player player, ItemStack belt) {
        // Reads the belt's form slot 1 through KrcCompat.
        return KrcCompat.getFormItemId(belt, 1);
    }

    private static boolean isAvailable(Player player) {
        if (RiderKick.isRider(player, "zi_o", "ohma")) return true;
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        // Other belts count only when their current form id contains "zi_o".
        String form = isDecadeBelt(belt) ? currentFormId(player, belt) : null;
        return form != null && form.contains("zi_o");
    }

    /** 拳键：可用且已变身时接管按键；冷却中或 timeclock 拒绝时吞掉。 */
    public static boolean tryTimeStop(ServerPlayer sp) {
        // When timeclock is not loaded the key is not taken, so the next punch skill or the normal
        // punch runs.
        if (!isAvailable(sp) || !KrcCompat.isTransformed(sp) || !TimeclockCompat.isLoaded()) return false;
        // Once this skill owns the key, a cooldown or a refused pause returns true and swallows
        // the key with no effect.
        if (sp.hasEffect(COOLDOWN) || !TimeclockCompat.pauseTime(sp.level(), sp, STOP_TICKS)) return true;
        // Applied only after the pause succeeds, with amplifier 0 and no ambient particles, so
        // only the icon shows.
        sp.addEffect(new MobEffectInstance(COOLDOWN, COOLDOWN_TICKS, 0, false, false, true));
        STOP_END.put(sp.getUUID(), sp.server.getTickCount() + STOP_TICKS);
        playSound(sp, "time_stop");
        GenericHenshinMod.LOGGER.info("GH-TimeStop: {} stopped time for {}t", sp.getName().getString(), STOP_TICKS);
        return true;
    }

    /** HenshinService 每 2 tick 调用：时停到点时播放结束音效。 */
    public static void tick(ServerPlayer sp) {
        Integer end = STOP_END.get(sp.getUUID());
        // With end = start + 100, the sound plays on the first call at or after that tick, which
        // can be a tick late at a 2-tick cadence.
        if (end == null || sp.server.getTickCount() < end) return;
        STOP_END.remove(sp.getUUID());
        playSound(sp, "time_stop_reverse");
        GenericHenshinMod.LOGGER.info("GH-TimeStop: time resumed for {}", sp.getName().getString());
    }

    private static void playSound(ServerPlayer sp, String id) {
        if (!HenshinConfig.isTimeStopSoundEnabled()) return;
        // The sound id is built in the mod namespace at each call, with no registered lookup.
        sp.level().playSound(null, sp.getX(), sp.getY(), sp.getZ(),
                SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath(GenericHenshinMod.MODID, id)),
                SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /** 该玩家发动的时停正在进行（客户端 HUD 读取）。 */
    public static boolean isTimeStopActive(Player player) {
        // True only while this player has the cooldown and their level is paused. Because the
        // cooldown lasts 600 ticks, it does not show on its own that this player's pause is the
        // current one.
        return player.hasEffect(COOLDOWN) && TimeclockCompat.isTimePaused(player.level());
    }

    /** 时停中拳槽显示的图标：当前形态物品的贴图（如 zi_o_ridewatch），无形态时 null。 */
    public static ResourceLocation getSkillIcon(Player player) {
        String id = currentFormId(player, player.getItemBySlot(EquipmentSlot.FEET));
        ResourceLocation rl = id == null ? null : ResourceLocation.tryParse(id);
        // A form id "ns:path" becomes ns:textures/item/path.png. An unparsable id gives null.
        return rl == null ? null : ResourceLocation.fromNamespaceAndPath(rl.getNamespace(), "textures/item/" + rl.getPath() + ".png");
    }
}
