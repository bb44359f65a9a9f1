/*
 * Creates the mod's mob effects and slash-wave entity types through deferred registers, then wires
 * every feature class onto the mod bus and the game bus when the loader constructs the mod. The
 * static holders exist as soon as the class loads, but they only resolve after the mod bus
 * processes the registers attached in the constructor, so calling get() on one earlier fails.
 * Payload, particle and combat setup runs on both sides. Key mappings, HUD layers, particle
 * providers, entity renderers and client tick listeners are referenced only inside the client
 * branch, so a dedicated server never registers them.
 */
package com.example.generichenshin;

import com.example.generichenshin.addon.ItemWheelData;
import com.example.generichenshin.addon.client.ItemWheelClient;
import com.example.generichenshin.addon.client.ItemWheelHud;
import com.example.generichenshin.addon.network.ItemWheelNetwork;
import com.example.generichenshin.amazon.AmazonKickController;
import com.example.generichenshin.blade.combat.BladeCombatSkillModule;
import com.example.generichenshin.blade.combat.entity.BladeSlashWaveEntity;
import com.example.generichenshin.client.ClientGameEvents;
import com.example.generichenshin.client.ClientHudOverlay;
import com.example.generichenshin.client.FaizSlashParticle;
import com.example.generichenshin.client.GenericHenshinConfigScreen;
import com.example.generichenshin.client.GhVfxClientSetup;
import com.example.generichenshin.client.KuugaKickLockClient;
import com.example.generichenshin.client.PlayerAnimationClient;
import com.example.generichenshin.client.TojimaHenshinWorldRenderer;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.decade.DecadeFormSkillBridge;
import com.example.generichenshin.effect.DazeEffect;
import com.example.generichenshin.faiz.combat.FaizCombatParticles;
import com.example.generichenshin.faiz.combat.FaizCombatSkillModule;
import com.example.generichenshin.faiz.combat.FaizExplodeEffect;
import com.example.generichenshin.faiz.combat.entity.FaizSlashWaveEntity;
import com.example.generichenshin.kuuga.KuugaKickController;
import com.example.generichenshin.network.NetworkHandler;
import com.example.generichenshin.service.DazeControl;
import com.example.generichenshin.service.HenshinService;
import com.example.generichenshin.service.KabutoBulletService;
import com.example.generichenshin.service.MightyCombatService;
import com.example.generichenshin.service.MobSkillService;
import com.example.generichenshin.service.PenaltyService;
import com.example.generichenshin.service.WeaponService;
import com.example.generichenshin.tojima.KnightSoulEffect;
import com.example.generichenshin.tojima.KnightSoulEffectV3;
import com.example.generichenshin.tojima.KnightSoulService;
import com.example.generichenshin.tojima.TojimaEnergyRecovery;
import com.example.generichenshin.tojima.TojimaHenshinRing;
import com.example.generichenshin.tojima.TojimaKickService;
import com.example.generichenshin.tojima.TojimaMaskController;
import com.example.generichenshin.tojima.TojimaPunchService;
import com.example.generichenshin.vfx.GhEeParticles;
import com.example.generichenshin.vfx.GhVfxParticles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * 通用变身（Kamen Rider Craft 附属）主类：注册内容，并把各部分接到 mod 总线与游戏总线上。
 */
@Mod(GenericHenshinMod.MODID)
public final class GenericHenshinMod {
    public static final String MODID = "generic_henshin";
    /**
     * Shared logger; other classes such as AgitoSlashService log through it.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(MODID);

    /**
     * Entries queued on these registers only become real registry objects once register(modBus)
     * runs in the constructor.
     */
    private static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(Registries.MOB_EFFECT, MODID);
    private static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(Registries.ENTITY_TYPE, MODID);

    /**
     * DAZE is matched by id, so renaming "daze" breaks existing data that refers to it.
     */
    public static final DeferredHolder<MobEffect, DazeEffect> DAZE = EFFECTS.register("daze", DazeEffect::new);
    public static final DeferredHolder<MobEffect, FaizExplodeEffect> FAIZ_EXPLODE_MARK =
            EFFECTS.register("faiz_explode_mark", FaizExplodeEffect::new);
    public static final DeferredHolder<MobEffect, KnightSoulEffect> KNIGHT_SOUL = EFFECTS.register("knight_soul", KnightSoulEffect::new);
    public static final DeferredHolder<MobEffect, KnightSoulEffectV3> KNIGHT_SOUL_V3 =
            EFFECTS.register("knight_soul_v3", KnightSoulEffectV3::new);
    /** 吃瘪冷却：PenaltyService 与物品轮盘按 id 查找。 */
    public static final DeferredHolder<MobEffect, MobEffect> PENALTY_COOLDOWN =
            EFFECTS.register("penalty_cooldown", () -> new MobEffect(MobEffectCategory.HARMFUL, 0x5A5A5A) {});

    /**
     * Both wave types come from their classes' createType builders; on the client they get a
     * renderer that draws nothing, and only particles show them.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BladeSlashWaveEntity>> BLADE_SLASH_WAVE =
            ENTITY_TYPES.register("blade_slash_wave", BladeSlashWaveEntity::createType);
    public static final DeferredHolder<EntityType<?>, EntityType<FaizSlashWaveEntity>> FAIZ_SLASH_WAVE =
            ENTITY_TYPES.register("faiz_slash_wave", FaizSlashWaveEntity::createType);

    /**
     * The loader passes in the mod's own event bus and container. The registers are attached
     * before any listener, so the holders are bound by the time later events read them.
     */
    public GenericHenshinMod(IEventBus modBus, ModContainer container) {
        LOGGER.info("Generic Henshin starting");
        EFFECTS.register(modBus);
        ENTITY_TYPES.register(modBus);
        GhEeParticles.PARTICLES.register(modBus);
        GhVfxParticles.PARTICLES.register(modBus);
        FaizCombatParticles.PARTICLES.register(modBus);
        // Each network class registers its own payloads on the same registration event.
        modBus.addListener(NetworkHandler::registerPayloads);
        modBus.addListener(ItemWheelNetwork::registerPayloads);

        // Passing a Class object subscribes only its static @SubscribeEvent methods, so every
        // listener in these classes must be static to be called.
        for (Class<?> c : new Class<?>[] {HenshinConfig.class, HenshinService.class, WeaponService.class, PenaltyService.class,
                DazeControl.class, KabutoBulletService.class, KuugaKickController.class, AmazonKickController.class,
                MobSkillService.class, ItemWheelData.class, ItemWheelNetwork.class, KnightSoulService.class,
                TojimaEnergyRecovery.class, TojimaHenshinRing.class, TojimaKickService.class, TojimaMaskController.class,
                TojimaPunchService.class}) {
            NeoForge.EVENT_BUS.register(c);
        }
        // The combat service takes the mod bus for its own listeners; the three install calls run
        // once, during construction.
        MightyCombatService.init(modBus);
        FaizCombatSkillModule.install();
        BladeCombatSkillModule.install();
        DecadeFormSkillBridge.install();

        // Everything inside this branch touches client-only classes, so it must stay behind the
        // physical-side check.
        if (FMLEnvironment.dist.isClient()) {
            // The first lambda parameter is ignored; the config screen is built from the parent
            // screen only.
            container.registerExtensionPoint(IConfigScreenFactory.class,
                    (IConfigScreenFactory) (c, parent) -> GenericHenshinConfigScreen.create(parent));
            PlayerAnimationClient.registerLayerFactory();
            modBus.addListener(ClientGameEvents::registerKeyMappings);
            modBus.addListener(ItemWheelClient::registerKeyMappings);
            modBus.addListener(ClientHudOverlay::onRegisterGuiLayers);
            modBus.addListener(ItemWheelHud::registerGuiLayers);
            modBus.addListener(GhVfxClientSetup::registerParticleProviders);
            modBus.addListener(FaizSlashParticle::registerProviders);
            // 斩击波只靠颗粒显示，实体本身不画
            modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
                // get() works here because the renderer registration event fires after the entity
                // type registry has been filled.
                e.registerEntityRenderer(BLADE_SLASH_WAVE.get(), NoopRenderer::new);
                e.registerEntityRenderer(FAIZ_SLASH_WAVE.get(), NoopRenderer::new);
            });
            // Client-side game-bus listeners: key handling, HUD, wheel input, kick movement lock
            // and a world renderer.
            for (Class<?> c : new Class<?>[] {ClientGameEvents.class, ClientHudOverlay.class, ItemWheelClient.class,
                    KuugaKickLockClient.class, TojimaHenshinWorldRenderer.class}) {
                NeoForge.EVENT_BUS.register(c);
            }
        }
    }
}
