// Stand-in for Kamen Rider Craft's main class: registers the KRC content the mod names (belts with their armour and forms, weapons, masks, the ability registries, a rider mob) and KRC's listeners.
package com.kelco.kamenridercraft;

import com.kelco.kamenridercraft.attachments.AttachmentTypes;
import com.kelco.kamenridercraft.client.gui.overlays.AbilityHudOverlay;
import com.kelco.kamenridercraft.effects.EffectCore;
import com.kelco.kamenridercraft.entity.mobs.bosses.AnotherAgitoEntity;
import com.kelco.kamenridercraft.item.base_items.RiderDriverItem;
import com.kelco.kamenridercraft.item.base_items.RiderFormChangeItem;
import com.kelco.kamenridercraft.particle.ModParticles;
import com.kelco.kamenridercraft.world.attribute.KRCAttributes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class KamenRiderCraftCore {
    public static final String MODID = "kamenridercraft";
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, MODID);
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(Registries.ENTITY_TYPE, MODID);
    public static final DeferredHolder<EntityType<?>, EntityType<AnotherAgitoEntity>> ANOTHER_AGITO = ENTITY_TYPES.register("another_agito",
            () -> EntityType.Builder.of(AnotherAgitoEntity::new, MobCategory.MONSTER).sized(0.6F, 1.95F).build("another_agito"));

    /** Items by path, filled as registration runs, so later entries can name earlier ones. */
    private static final Map<String, Item> MADE = new HashMap<>();
    /** Belts whose base form is not "{rider}_form". */
    private static final Map<String, String> BASE_FORM = Map.of("decade", "decade_card", "kabuto", "kabuto_masked_form", "zi_o", "zi_o_ridewatch");

    static {
        forms("kuuga", "kuuga_form", "kuuga_rising_dragon", "kuuga_rising_pegasus", "kuuga_rising_titan");
        for (String kind : new String[] {"dragon", "pegasus", "titan"})
            add("kuuga_" + kind, () -> form("kuuga").shift(item("kuuga_rising_" + kind)));
        forms("agito", "agito_form", "agito_storm", "agito_flame", "agito_trinity", "agito_burning", "agito_shining");
        forms("decade", "decade_card", "blade_ace_card", "blade_jack_card", "blade_king_card", "faiz_card", "faiz_axel_card", "faiz_blaster_card");
        forms("blade", "blade_form", "fusion_eagle", "evolution_caucasus", "silver_evolution_caucasus");
        forms("faiz", "faiz_form", "faiz_axel");
        add("kabuto_rider_form", () -> form("kabuto").ability("clock_up"));
        add("kabuto_masked_form", () -> form("kabuto").switchTo(item("kabuto_rider_form")));
        forms("kabuto", "hyper_zecter", "hyper_zecter_clock_up");
        // No gatack_hyper_zecter_clock_up: the mod treats that form as optional.
        forms("gatack", "gatack_form", "gatack_hyper_zecter");
        forms("dark_kabuto", "dark_hyper_zecter");
        forms("zi_o", "zi_o_ridewatch");
        forms("black_rx", "rx_core", "robo_core", "bio_core");
        forms("drive", "speedshift", "wildshift", "technicshift", "deadheatshift", "formulashift");
        forms("ex_aid", "mighty_action_x_gashat");
        forms("zero_one", "rising_hopper_progrisekey");
        forms("geats", "geats_rider_core_id");
        for (String rider : new String[] {"kaixa", "ryuki", "amazon_alpha", "ichigo", "black_sun", "hibiki", "another_agito"})
            forms(rider, rider + "_form");
        for (String rider : new String[] {"kuuga", "agito", "decade", "blade", "faiz", "kaixa", "kabuto", "gatack", "ryuki", "zi_o",
                "amazon_alpha", "ichigo", "black_sun", "hibiki", "another_agito"}) {
            for (String part : new String[] {"head", "troso", "legs"}) add(rider + part, () -> new Item(props()));
            String base = BASE_FORM.getOrDefault(rider, rider + "_form");
            add(rider + "_driver", () -> new RiderDriverItem(rider, item(base), item(rider + "head"), item(rider + "troso"),
                    item(rider + "legs"), List.of(), props()));
        }
        for (String plain : new String[] {"dragon_rod", "pegasus_bowgun", "titan_sword", "revolcane", "vortech_shooter", "bio_blade",
                "storm_halberd", "flame_saber", "shining_caliber", "shining_caliber_summoned", "handle_sword", "gashacon_breaker",
                "progrise_hopper_blade", "ride_booker", "magnum_shooter_40x", "blayrouzer", "kingrouzer", "faiz_edge", "faiz_shot",
                "faiz_blaster", "ichigo_mask", "v3_mask"})
            add(plain, () -> new Item(props()));
    }

    private KamenRiderCraftCore() {}

    /** Host: attaches the KRC registries and listeners; call once, with the mod bus, before registration fires. */
    public static void init(IEventBus modBus) {
        ITEMS.register(modBus);
        ENTITY_TYPES.register(modBus);
        EffectCore.MOB_EFFECTS.register(modBus);
        KRCAttributes.ATTRIBUTES.register(modBus);
        AttachmentTypes.ATTACHMENT_TYPES.register(modBus);
        ModParticles.PARTICLE_TYPES.register(modBus);
        modBus.addListener(KamenRiderCraftCore::addPlayerAttributes);
        modBus.addListener(KamenRiderCraftCore::createMobAttributes);
        NeoForge.EVENT_BUS.addListener(KamenRiderCraftCore::tickAbilities);
        if (FMLEnvironment.dist.isClient()) modBus.addListener(KamenRiderCraftCore::registerLayers);
    }

    /** A registered KRC item by path (null before registration). */
    public static Item item(String path) {
        return MADE.get(path);
    }

    private static void add(String path, Supplier<Item> factory) {
        ITEMS.register(path, () -> {
            Item made = factory.get();
            MADE.put(path, made);
            return made;
        });
    }

    private static void forms(String rider, String... paths) {
        for (String path : paths) add(path, () -> form(rider));
    }

    private static RiderFormChangeItem form(String rider) {
        return new RiderFormChangeItem(props(), 1, rider);
    }

    private static Item.Properties props() {
        return new Item.Properties().stacksTo(1);
    }

    /** Counts the ability cooldown and ability tick down; the used ability ends with its tick. */
    private static void tickAbilities(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        if (player.level().isClientSide()) return;
        int cooldown = player.getData(AttachmentTypes.ABILITY_COOLDOWN);
        if (cooldown > 0) player.setData(AttachmentTypes.ABILITY_COOLDOWN, cooldown - 1);
        int tick = player.getData(AttachmentTypes.ABILITY_TICK);
        if (tick > 0) player.setData(AttachmentTypes.ABILITY_TICK, tick - 1);
        if (tick == 1) player.setData(AttachmentTypes.USED_ABILITY, "");
    }

    private static void addPlayerAttributes(EntityAttributeModificationEvent event) {
        event.add(EntityType.PLAYER, KRCAttributes.ABILITY_METER);
        event.add(EntityType.PLAYER, KRCAttributes.MAX_ABILITY_METER);
    }

    private static void createMobAttributes(EntityAttributeCreationEvent event) {
        event.put(ANOTHER_AGITO.get(), Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 80).add(Attributes.ATTACK_DAMAGE, 8).build());
    }

    private static void registerLayers(RegisterGuiLayersEvent event) {
        event.registerAboveAll(ResourceLocation.fromNamespaceAndPath(MODID, "ability_hud"), new AbilityHudOverlay());
    }
}
