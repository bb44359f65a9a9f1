/*
 * Plays server-requested player animations on two custom playerAnim layers: one for Kuuga moves
 * and a higher-priority one for transformation sequences. Packet handlers run on the main client
 * thread through enqueueWork. They make sure both layers exist on the target player, then either
 * fade in the named animation or stop both layers; a death also stops both. A post-tick hook
 * watches the local player's tick count and, while Timeclock reports time paused, drives the
 * animation processor by hand so playback keeps going. registerLayerFactory is guarded so that
 * only its first call registers anything.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.TimeclockCompat;
import com.example.generichenshin.network.PlayerAnimationPacket;
import com.example.generichenshin.network.StopPlayerAnimationPacket;
import com.zigythebird.playeranim.accessors.IAnimatedPlayer;
import com.zigythebird.playeranim.animation.PlayerAnimManager;
import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranim.api.PlayerAnimationFactory;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractFadeModifier;
import com.zigythebird.playeranimcore.easing.EasingType;
import com.zigythebird.playeranimcore.enums.PlayState;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class PlayerAnimationClient {

    public static final ResourceLocation KUUGA_LAYER_ID =
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "kuuga_layer");
    private static final int KUUGA_LAYER_PRIORITY = 18500;

    public static final ResourceLocation TRANSFORM_LAYER_ID =
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "transform_layer");
    private static final int TRANSFORM_LAYER_PRIORITY = 24600;

    /**
     * Set only after both factories are registered, so later calls to registerLayerFactory return
     * early.
     */
    private static volatile boolean factoryRegistered = false;

    /**
     * Last seen tickCount per entity id; an unchanged value between client ticks marks the player
     * as not ticking.
     */
    private static final Map<Integer, Integer> LAST_TICK_COUNT = new ConcurrentHashMap<>();
    /**
     * Makes the keep-alive info message log once per pause; it is cleared whenever time runs
     * normally.
     */
    private static volatile boolean timePauseLogged = false;

    private PlayerAnimationClient() {}

    public static void handle(PlayerAnimationPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                // No level means no world is loaded, so there is no entity to animate.
                if (Minecraft.getInstance().level == null) return;
                Entity entity = Minecraft.getInstance().level.getEntity(packet.entityId());
                if (!(entity instanceof AbstractClientPlayer player)) {
                    GenericHenshinMod.LOGGER.warn("PlayerAnimationClient: entity {} not an AbstractClientPlayer",
                            packet.entityId());
                    return;
                }

                // Layers are attached by hand here in case the player was created without them
                // from the factory.
                ensureLayer(player);

                // Names containing henshin or starting with tojima_, ignoring case, go to the
                // transform layer. For example, kuuga_henshin plays there and kuuga_stab plays on
                // the Kuuga layer. A null name goes to the Kuuga layer.
                boolean isTransform = isTransformAnimation(packet.animationName());
                IAnimation layer = PlayerAnimationAccess.getPlayerAnimationLayer(
                        player, isTransform ? TRANSFORM_LAYER_ID : KUUGA_LAYER_ID);
                if (layer instanceof PlayerAnimationController controller) {
                    // Clearing modifiers first keeps earlier fades from stacking. The new
                    // animation then replaces whatever was playing with a linear fade-in of length
                    // 3.
                    controller.removeAllModifiers();
                    boolean loaded = controller.replaceAnimationWithFade(
                            AbstractFadeModifier.standardFadeIn(3, EasingType.LINEAR),
                            ResourceLocation.fromNamespaceAndPath("generic_henshin", packet.animationName()),
                            true);
                    GenericHenshinMod.LOGGER.debug("Kuuga player animation '{}' -> {} (loaded={})",
                            packet.animationName(), player.getName().getString(), loaded);
                } else {
                    GenericHenshinMod.LOGGER.warn("Kuuga animation layer missing for {} (layer={})",
                            player.getName().getString(), layer);
                }
            } catch (Throwable t) {
                GenericHenshinMod.LOGGER.warn("PlayerAnimationClient failed to play {}: {}",
                        packet.animationName(), t.toString());
            }
        });
    }

    public static void handleStop(StopPlayerAnimationPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                if (Minecraft.getInstance().level == null) return;
                Entity entity = Minecraft.getInstance().level.getEntity(packet.entityId());
                // Packets for non-players are dropped silently here, whereas the play handler logs
                // a warning.
                if (!(entity instanceof AbstractClientPlayer player)) return;

                // The stop packet names no layer, so both layers are stopped.
                stopLayer(player, TRANSFORM_LAYER_ID);
                stopLayer(player, KUUGA_LAYER_ID);

                GenericHenshinMod.LOGGER.debug("Stopped player animation for {} (both layers)",
                        player.getName().getString());
            } catch (Throwable t) {
                GenericHenshinMod.LOGGER.warn("PlayerAnimationClient failed to stop animation: {}", t.toString());
            }
        });
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Only client-side player entities are handled. Their tick record is also dropped, so the
        // pause check starts fresh afterwards.
        if (event.getEntity() instanceof AbstractClientPlayer player) {
            try {
                LAST_TICK_COUNT.remove(player.getId());
                stopLayer(player, TRANSFORM_LAYER_ID);
                stopLayer(player, KUUGA_LAYER_ID);
            } catch (Throwable t) {
                GenericHenshinMod.LOGGER.warn("PlayerAnimationClient death cleanup failed: {}", t.toString());
            }
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        try {
            Minecraft mc = Minecraft.getInstance();
            LocalPlayer player = mc.player;
            if (player == null || mc.level == null) return;

            int id = player.getId();
            int current = player.tickCount;
            // A tick count of zero or less means the player was just created or reset, so the
            // stale record is cleared and no pause is inferred.
            if (current <= 0) {
                LAST_TICK_COUNT.remove(id);
                return;
            }
            // An unchanged tick count means the player is not ticking (e.g. time is frozen).
            Integer previous = LAST_TICK_COUNT.put(id, current);
            // Unboxing previous makes this a value comparison. On the first tick previous is null,
            // so that tick never counts as paused.
            boolean paused = previous != null && previous == current;
            // Keep-alive runs only when the tick count stalled and Timeclock also reports time
            // paused. Any other case resets the log flag so the next pause logs again.
            if (!paused || !TimeclockCompat.isTimePaused(player.level())) {
                timePauseLogged = false;
                return;
            }

            advanceFrozenAnimation(player);
        } catch (Throwable ignored) {

        }
    }

    private static void advanceFrozenAnimation(LocalPlayer player) {
        try {
            // The player must expose playerAnim's accessor interface to reach its manager and
            // processor; otherwise nothing happens.
            if (!(player instanceof IAnimatedPlayer animatedPlayer)) return;

            PlayerAnimManager manager = animatedPlayer.playerAnimLib$getAnimManager();
            // Nothing is driven unless the manager reports an active animation.
            if (manager == null || !manager.isActive()) return;

            if (!timePauseLogged) {
                timePauseLogged = true;
                GenericHenshinMod.LOGGER.info(
                        "Player animation keep-alive engaged (time manipulation detected, timeScale={})",
                        TimeclockCompat.getTimeScale(player.level()));
            }

            // Drives the animation processor directly with partial tick 0, so the animation
            // advances even though the player itself is not ticking.
            animatedPlayer.playerAnimLib$getAnimProcessor().handleAnimations(0.0f, true);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.debug("Player animation keep-alive failed: {}", t.toString());
        }
    }

    public static void registerLayerFactory() {
        if (factoryRegistered) return;
        // Both layers use a state handler that always returns STOP, so they play nothing on their
        // own; playback comes only from animations set through handle.
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
                KUUGA_LAYER_ID,
                KUUGA_LAYER_PRIORITY,
                player -> new PlayerAnimationController(player,
                        (ctrl, state, setter) -> PlayState.STOP));
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
                TRANSFORM_LAYER_ID,
                TRANSFORM_LAYER_PRIORITY,
                player -> new PlayerAnimationController(player,
                        (ctrl, state, setter) -> PlayState.STOP));
        factoryRegistered = true;
        GenericHenshinMod.LOGGER.info("Registered kuuga player animation layer factory");
    }

    private static void ensureLayer(AbstractClientPlayer player) {

        ensureSingleLayer(player, KUUGA_LAYER_ID, KUUGA_LAYER_PRIORITY);
        ensureSingleLayer(player, TRANSFORM_LAYER_ID, TRANSFORM_LAYER_PRIORITY);
    }

    private static void ensureSingleLayer(AbstractClientPlayer player, ResourceLocation id, int priority) {
        IAnimation layer = PlayerAnimationAccess.getPlayerAnimationLayer(player, id);
        // A layer that is already a controller is left untouched, so repeated calls keep the
        // current animation.
        if (layer instanceof PlayerAnimationController) return;

        PlayerAnimManager manager = PlayerAnimationAccess.getPlayerAnimManager(player);
        // The manual layer uses the same priority and STOP-only handler as the factory layer for
        // that id.
        manager.addAnimLayer(priority,
                new PlayerAnimationController(player, (ctrl, state, setter) -> PlayState.STOP));
        GenericHenshinMod.LOGGER.info("Manually attached animation layer {} (priority {}) to {}",
                id, priority, player.getName().getString());
    }

    private static boolean isTransformAnimation(String animationName) {
        if (animationName == null) return false;
        String lower = animationName.toLowerCase(Locale.ROOT);
        return lower.contains("henshin") || lower.startsWith("tojima_");
    }

    private static void stopLayer(AbstractClientPlayer player, ResourceLocation layerId) {
        IAnimation layer = PlayerAnimationAccess.getPlayerAnimationLayer(player, layerId);
        if (layer instanceof PlayerAnimationController controller) {
            controller.stopTriggeredAnimation();
        }
    }

    private static float kickPrepSpeed(String animationName) {
        return 1.0f;
    }
}
