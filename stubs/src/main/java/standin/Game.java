// The host's launcher: boots the mods found on the class path (as FML would), runs an integrated
// server with one logged-in player and one client, and takes host actions one a line from
// standard input, printing what the player would see. Tests drive the same API.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import com.kelco.kamenridercraft.KamenRiderCraftCore;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class Game {
    public static final String PLAYER_NAME = "Dev";
    public static final UUID PLAYER_UUID = UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8));
    /** Other mods this host provides as stand-ins, loaded before the mods found on the class path. */
    private static final List<String> HOST_MODS = List.of("minecraft", "neoforge", "kamenridercraft", "curios", "krc_curios_delight",
            "geckolib", "player_animation_lib", "timeclock", "mobchampions", "littlejoys");
    private static final Map<String, ModContainer> MODS = new LinkedHashMap<>();
    private static Minecraft client;

    public final Path gameDir;
    public final Minecraft mc;
    public MinecraftServer server;
    public ServerPlayer player;

    private Game(Path gameDir) {
        this.gameDir = gameDir;
        this.mc = client;
    }

    /** Boots the mods once per process, then starts a world in gameDir/world and logs the player in. */
    public static synchronized Game start(Path gameDir) {
        FMLPaths.setGameDir(gameDir);
        if (client == null) boot();
        Game g = new Game(gameDir);
        g.startServer();
        g.login();
        return g;
    }

    // ---- boot (FML's part) ----

    private static void boot() {
        FMLEnvironment.dist = Dist.CLIENT;
        client = new Minecraft();
        for (String id : HOST_MODS) container(id);
        java.util.Objects.requireNonNull(net.minecraft.world.level.block.Blocks.AIR); // the vanilla blocks, as the game's bootstrap registers them
        net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES.key();
        net.minecraft.world.item.Items.AIR.asItem(); // the vanilla items, registered before any run names them
        net.minecraft.world.effect.MobEffects.MOVEMENT_SPEED.value(); // the vanilla effects, as the game's bootstrap registers them
        KamenRiderCraftCore.init(MODS.get("kamenridercraft").getEventBus());
        curios.Curios.init(MODS.get("curios").getEventBus());
        try {
            for (String cls : scanModClasses()) loadModClass(cls);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load the mods", e);
        }
        for (Registry<?> r : registrationOrder()) postModBus(new RegisterEvent(r));
        postModBus(new EntityAttributeCreationEvent());
        postModBus(new EntityAttributeModificationEvent());
        postModBus(new RegisterCapabilitiesEvent());
        postModBus(new RegisterPayloadHandlersEvent());
        postModBus(new FMLCommonSetupEvent());
        postModBus(new RegisterKeyMappingsEvent());
        postModBus(new RegisterGuiLayersEvent(client.gui.layers));
        postModBus(new RegisterParticleProvidersEvent(client.particleEngine));
        postModBus(new net.neoforged.neoforge.client.event.EntityRenderersEvent.RegisterRenderers());
        postModBus(new FMLClientSetupEvent());
    }

    private static ModContainer container(String id) {
        return MODS.computeIfAbsent(id, k -> {
            ModContainer c = new ModContainer(k, BusBuilder.builder().markerType(IModBusEvent.class).build());
            ModList.get().add(c);
            return c;
        });
    }

    private static void postModBus(Event event) {
        // Each event reaches every mod bus in turn on this one thread: the HOST_MODS first, then
        // the scanned mods in discovery order. FML instead orders mods by their declared
        // dependencies.
        for (ModContainer c : MODS.values()) c.getEventBus().post(event);
    }

    /** Attributes, components, sounds, effects and particles first, then blocks, items and entity types, then the rest. */
    private static List<Registry<?>> registrationOrder() {
        List<String> first = List.of("attribute", "data_component_type", "sound_event", "mob_effect", "particle_type", "block",
                "item", "entity_type");
        List<Registry<?>> out = new ArrayList<>();
        for (String p : first) out.add(BuiltInRegistries.REGISTRY.get(ResourceLocation.withDefaultNamespace(p)));
        for (Registry<?> r : BuiltInRegistries.REGISTRY) if (!out.contains(r)) out.add(r);
        return out;
    }

    /** The @Mod and @EventBusSubscriber classes in the class path entry that holds META-INF/neoforge.mods.toml. */
    private static List<String> scanModClasses() throws IOException {
        // Only the class-path entry holding this toml is scanned, and the toml itself is never
        // read, so mod ids come from the @Mod annotations alone. FML reads the mods.toml of every
        // mod file it finds.
        URL toml = Game.class.getClassLoader().getResource("META-INF/neoforge.mods.toml");
        if (toml == null) throw new IllegalStateException("No META-INF/neoforge.mods.toml on the class path");
        List<String> mods = new ArrayList<>();
        List<String> subscribers = new ArrayList<>();
        String url = toml.toString();
        if (url.startsWith("jar:")) {
            try (JarFile jar = new JarFile(Path.of(java.net.URI.create(url.substring(4, url.indexOf("!/")))).toFile())) {
                for (var e : (Iterable<java.util.jar.JarEntry>) jar.stream()::iterator) {
                    if (e.getName().endsWith(".class")) {
                        try (InputStream in = jar.getInputStream(e)) {
                            classify(in, mods, subscribers);
                        }
                    }
                }
            }
        } else {
            Path root = Path.of(java.net.URI.create(url)).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class")).sorted()::iterator) {
                    try (InputStream in = Files.newInputStream(f)) {
                        classify(in, mods, subscribers);
                    }
                }
            }
        }
        mods.addAll(subscribers);
        return mods;
    }

    private static void classify(InputStream in, List<String> mods, List<String> subscribers) throws IOException {
        ClassReader reader = new ClassReader(in);
        String name = reader.getClassName().replace('/', '.');
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                if (desc.equals("Lnet/neoforged/fml/common/Mod;")) mods.add(name);
                if (desc.equals("Lnet/neoforged/fml/common/EventBusSubscriber;")) subscribers.add(name);
                return null;
            }
        }, ClassReader.SKIP_CODE);
    }

    private static void loadModClass(String name) throws Exception {
        Class<?> cls = Class.forName(name);
        Mod mod = cls.getAnnotation(Mod.class);
        if (mod != null) {
            ModContainer c = container(mod.value());
            // Whichever public constructor reflection lists first is used. A parameter of any type
            // other than IEventBus, ModContainer or Dist gets null, where FML rejects a mod whose
            // constructor asks for an unsupported type.
            Constructor<?> ctor = cls.getConstructors()[0];
            Object[] args = Arrays.stream(ctor.getParameterTypes())
                    .map(t -> t == IEventBus.class ? c.getEventBus() : t == ModContainer.class ? c : t == Dist.class ? FMLEnvironment.dist : null)
                    .toArray();
            ctor.newInstance(args);
            return;
        }
        EventBusSubscriber sub = cls.getAnnotation(EventBusSubscriber.class);
        if (sub == null || !Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) return;
        IEventBus bus = sub.bus() == EventBusSubscriber.Bus.MOD ? container(sub.modid()).getEventBus() : NeoForge.EVENT_BUS;
        bus.register(cls);
    }

    public static ModContainer mod(String id) { return MODS.get(id); }

    // ---- world and player ----

    private void startServer() {
        server = new MinecraftServer(gameDir.resolve("world"));
        // Data is loaded and the three events are posted back to back, with no tick between them.
        // The game also posts ServerAboutToStartEvent before these, which never fires here.
        Data.load(server, gameDir.resolve("world"));
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(server.overworld()));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    private void stopServer() {
        // ServerStoppedEvent is never posted and this method saves nothing of the world. The only
        // thing written on the way out is logout's player file.
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(server.overworld()));
        timeclock.api.TimeClock.unload(server.overworld());
    }

    private Path playerFile() { return server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT).resolve("playerdata/" + PLAYER_UUID + ".dat"); }

    /** Logs the player in: the saved player data if any, the client's level and player, PlayerLoggedInEvent. */
    public void login() {
        player = new ServerPlayer(server, server.overworld(), PLAYER_NAME, PLAYER_UUID);
        // This is set before loadPlayer, and the saved data holds no position, so every login
        // starts the player at this spot. The game puts a returning player back where they left.
        player.moveTo(0.5, Entity.GROUND_Y, 0.5, 0, 0);
        loadPlayer();
        server.overworld().addFreshEntity(player);
        server.getPlayerList().getPlayers().add(player);
        Net.connect(player);
        mc.setLevel(new ClientLevel(server.overworld()));
        mc.player = new LocalPlayer(mc.level, player);
        // Only the server-side login event is posted. The client's
        // ClientPlayerNetworkEvent.LoggingIn, which the game fires on joining, never is, and
        // LoggingOut is likewise absent from logout.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Logs the player out: PlayerLoggedOutEvent, the player data saved, the client left without a world. */
    public void logout() {
        if (player == null) return;
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        savePlayer();
        server.getPlayerList().getPlayers().remove(player);
        player.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        Net.connect(null);
        mc.setScreen(null);
        mc.player = null;
        mc.setLevel(null);
        player = null;
    }

    /** After death, as the game's respawn does: a new ServerPlayer, PlayerEvent.Clone(wasDeath), the dead one removed, PlayerRespawnEvent. */
    public void respawn() {
        ServerPlayer old = player;
        player = new ServerPlayer(server, server.overworld(), PLAYER_NAME, PLAYER_UUID);
        player.moveTo(0.5, Entity.GROUND_Y, 0.5, 0, 0);
        // This method copies only the game mode onto the new player before Clone is posted. The
        // game's respawn itself also carries persisted player data and copy-on-death attachments
        // across, so here anything meant to survive depends on Clone listeners.
        player.setGameMode(old.gameMode.getGameModeForPlayer());
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(player, old, old.isDeadOrDying()));
        server.getPlayerList().getPlayers().remove(old);
        old.remove(Entity.RemovalReason.DISCARDED);
        server.overworld().addFreshEntity(player);
        server.getPlayerList().getPlayers().add(player);
        Net.connect(player);
        mc.player = new LocalPlayer(mc.level, player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player));
    }

    /** Leaves the world and opens it again: the mods see the server stop and start. */
    public void restart() {
        logout();
        stopServer();
        startServer();
        login();
    }

    /** Logs out and stops the server. */
    public void close() {
        logout();
        stopServer();
    }

    private void savePlayer() {
        // Only inventory, selected slot, persistent data, attachments, game mode and health are
        // stored. Effects, food, experience and position are not, so they reset on the next login,
        // whereas the game's player file keeps them.
        CompoundTag tag = new CompoundTag();
        ListTag inv = new ListTag();
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (s.isEmpty()) continue;
            CompoundTag t = (CompoundTag) s.save(RegistryAccess.BUILTIN);
            t.putInt("Slot", i);
            inv.add(t);
        }
        tag.put("Inventory", inv);
        tag.putInt("SelectedItemSlot", player.getInventory().selected);
        tag.put("NeoForgeData", player.getPersistentData().copy());
        tag.put("neoforge:attachments", player.saveAttachments());
        tag.putString("GameType", player.gameMode.getGameModeForPlayer().name());
        tag.putFloat("Health", player.getHealth());
        try {
            Files.createDirectories(playerFile().getParent());
            NbtIo.writeCompressed(tag, playerFile());
        } catch (IOException e) {
            throw new IllegalStateException("Cannot save the player", e);
        }
    }

    private void loadPlayer() {
        if (!Files.exists(playerFile())) return;
        try {
            CompoundTag tag = NbtIo.readCompressed(playerFile(), NbtAccounter.unlimitedHeap());
            ListTag inv = tag.getList("Inventory", Tag.TAG_COMPOUND);
            for (int i = 0; i < inv.size(); i++) {
                CompoundTag t = inv.getCompound(i);
                player.getInventory().setItem(t.getInt("Slot"), ItemStack.parseOptional(RegistryAccess.BUILTIN, t));
            }
            player.getInventory().selected = tag.getInt("SelectedItemSlot");
            player.getPersistentData().merge(tag.getCompound("NeoForgeData"));
            player.loadAttachments(tag.getCompound("neoforge:attachments"));
            player.setGameMode(GameType.valueOf(tag.getString("GameType")));
            player.setHealth(tag.getFloat("Health"));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the player", e);
        }
    }

    // ---- running ----

    /** One game tick: the server's queued work and tick, then the client's queued work, tick and a frame. */
    public void tick() {
        Net.runWork(Net.SERVER_WORK);
        server.tickServer();
        Net.runWork(Net.CLIENT_WORK);
        mc.tick();
        if (mc.player != null) {
            // Exactly one frame per tick is drawn, and only the AFTER_TRANSLUCENT_BLOCKS stage,
            // with a fresh pose stack and camera. The game posts every stage each frame, at a
            // frame rate not tied to ticks.
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, new PoseStack(),
                    new Camera(), DeltaTracker.ONE));
        }
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) tick();
    }

    /** Runs one host action and returns what the player would see. */
    public List<String> run(String line) {
        String l = line.strip();
        int hash = l.indexOf('#');
        if (hash >= 0) l = l.substring(0, hash).strip();
        if (l.isEmpty()) return List.of();
        String[] w = l.split("\\s+");
        List<String> out = new ArrayList<>();
        try {
            out.addAll(act(w));
        } catch (RuntimeException e) {
            out.add("error: " + e);
        }
        List<String> seen = Recorder.drain();
        seen.addAll(out);
        return seen;
    }

    private List<String> act(String[] w) {
        List<String> out = new ArrayList<>();
        // Work the server queued from packets runs before the next action (the real server runs it
        // between ticks), and the client's copy catches up with the server (as the sync would).
        Net.runWork(Net.SERVER_WORK);
        if (mc.player != null) mc.player.mirror();
        switch (w[0]) {
            case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            case "status" -> out.addAll(status());
            case "screen" -> {
                if (w.length > 1 && w[1].equals("config")) openConfigScreen(w.length > 2 ? w[2] : "generic_henshin");
                else if (w.length > 1 && w[1].equals("close") && mc.screen != null) mc.screen.onClose();
                out.addAll(screen());
            }
            case "click" -> {
                widget(w[1]).onClick(0, 0);
                out.addAll(screen());
            }
            case "type" -> {
                if (!(widget(w[1]) instanceof EditBox box)) throw new IllegalArgumentException("widget " + w[1] + " is not a text box");
                box.setValue(w.length > 2 ? String.join(" ", Arrays.copyOfRange(w, 2, w.length)) : "");
                out.addAll(screen());
            }
            case "hud" -> {
                mc.renderHud();
                out.addAll(Recorder.drain());
            }
            case "key" -> {
                KeyMapping k = key(w[1]);
                // The key is down for exactly one tick. The server work its packets queued then
                // runs at once instead of waiting for the next tick as the game's server would.
                k.setDown(true);
                tick();
                k.setDown(false);
                Net.runWork(Net.SERVER_WORK);
            }
            case "hold" -> {
                if (w[1].equals("ctrl")) mc.controlDown = true;
                else key(w[1]).setDown(true);
            }
            case "release" -> {
                if (w[1].equals("ctrl")) mc.controlDown = false;
                else key(w[1]).setDown(false);
            }
            case "give" -> player.getInventory().add(new ItemStack(item(w[1]), w.length > 2 ? Integer.parseInt(w[2]) : 1));
            case "wear" -> on(w, 3).setItemSlot(EquipmentSlot.valueOf(w[1].toUpperCase()),
                    w.length < 3 ? ItemStack.EMPTY : w[2].equals("hand") ? player.getInventory().removeItemNoUpdate(player.getInventory().selected)
                    : new ItemStack(item(w[2])));
            case "damage" -> player.getMainHandItem().hurtAndBreak(Integer.parseInt(w[1]), player, EquipmentSlot.MAINHAND);
            case "enchant" -> {
                ItemStack st = player.getItemBySlot(EquipmentSlot.valueOf(w[1].toUpperCase()));
                var h = holder(BuiltInRegistries.ENCHANTMENT, w[2]);
                st.set(net.minecraft.core.component.DataComponents.ENCHANTMENTS, net.minecraft.world.item.enchantment.EnchantmentHelper
                        .getEnchantmentsForCrafting(st).with(h, w.length > 3 ? Integer.parseInt(w[3]) : 1));
            }
            // This binds an entity type into an entity-type tag at run time. In the game, tags
            // come only from data packs.
            case "tag" -> net.minecraft.tags.TagKey.add(net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.ENTITY_TYPE,
                    ResourceLocation.parse(w[1])), ResourceLocation.parse(w[2]));
            case "setblock" -> server.overworld().setBlockAndUpdate(new net.minecraft.core.BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]),
                    Integer.parseInt(w[3])), BuiltInRegistries.BLOCK.get(ResourceLocation.parse(w[4])).defaultBlockState());
            case "timepause" -> timeclock.api.TimeClock.pause(server.overworld(), entity(w[2]), Integer.parseInt(w[1]));
            case "select" -> player.getInventory().selected = Integer.parseInt(w[1]);
            case "gamemode" -> player.setGameMode(GameType.valueOf(w[1].toUpperCase()));
            case "spawn" -> out.add(spawn(w[1], w.length > 2 ? Double.parseDouble(w[2]) : 2));
            case "target" -> ((net.minecraft.world.entity.Mob) entity(w[1])).setTarget(w.length > 2 ? (LivingEntity) entity(w[2]) : player);
            case "mobhit" -> {
                LivingEntity victim = w.length > 2 ? (LivingEntity) entity(w[2]) : player;
                out.add("hit " + ((net.minecraft.world.entity.Mob) entity(w[1])).doHurtTarget(victim)
                        + String.format(", health %.1f", victim.getHealth()));
                tick();
            }
            case "ability" -> { // KRC's ability key
                com.kelco.kamenridercraft.abilities.AbilityUtil.calculateAbility(player, w[1]);
                tick();
            }
            case "attack" -> {
                Entity target = entity(w[1]);
                // The client's and the server's player each attack directly, with no packet
                // between them as in the game.
                mc.player.attack(target);
                mc.player.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
                player.attack(target);
                player.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
                tick();
            }
            case "swing" -> {
                mc.player.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
                if (w.length > 4 && w[1].equals("block")) { // a hit on a block: the client's event, then the server's on the start-destroy packet
                    var pos = new net.minecraft.core.BlockPos(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
                    NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(mc.player, pos, net.minecraft.core.Direction.UP, PlayerInteractEvent.LeftClickBlock.Action.START));
                    NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, net.minecraft.core.Direction.UP, PlayerInteractEvent.LeftClickBlock.Action.START));
                } else NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickEmpty(mc.player));
                tick();
            }
            case "use" -> {
                use(w);
                tick();
            }
            case "hurt" -> {
                Entity by = w.length > 3 && w[2].equals("by") ? entity(w[3]) : null;
                var src = by instanceof net.minecraft.world.entity.player.Player p ? player.damageSources().playerAttack(p)
                        : by instanceof LivingEntity le ? player.damageSources().mobAttack(le) : player.damageSources().generic();
                out.add("hurt " + player.hurt(src, Float.parseFloat(w[1])) + String.format(", health %.1f", player.getHealth()));
            }
            case "effect" -> {
                var h = holder(BuiltInRegistries.MOB_EFFECT, w[1]);
                on(w, 4).addEffect(new MobEffectInstance(h, Integer.parseInt(w[2]), w.length > 3 ? Integer.parseInt(w[3]) : 0));
            }
            case "attr" -> {
                var a = on(w, 2).getAttribute(holder(BuiltInRegistries.ATTRIBUTE, w[1]));
                out.add(w[1] + (a == null ? " absent" : String.format(" %.2f (base %.2f)", a.getValue(), a.getBaseValue())));
            }
            case "look" -> player.moveTo(player.getX(), player.getY(), player.getZ(), Float.parseFloat(w[1]), w.length > 2 ? Float.parseFloat(w[2]) : 0);
            case "tp" -> player.teleportTo(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
            case "jump" -> {
                player.setDeltaMovement(player.getDeltaMovement().add(0, w.length > 1 ? Math.sqrt(0.16 * Double.parseDouble(w[1])) + 0.04 : 0.42, 0));
                player.setOnGround(false);
            }
            case "toss" -> {
                ItemStack held = player.getMainHandItem().split(1);
                var e = player.drop(held, true);
                if (e != null && NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.item.ItemTossEvent(e, player)).isCanceled()) {
                    e.discard();
                }
            }
            // Gliding is switched directly, without the elytra and airborne checks the game makes
            // before starting a glide.
            case "glide" -> player.setFallFlying(!w[1].equals("off"));
            case "curio" -> curios.Curios.setCurio(player, Integer.parseInt(w[1]), w.length > 2 ? new ItemStack(item(w[2])) : ItemStack.EMPTY);
            case "scroll" -> {
                var ev = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.InputEvent.MouseScrollingEvent(Double.parseDouble(w[1])));
                if (!ev.isCanceled()) player.getInventory().selected = Math.floorMod(player.getInventory().selected - (int) Math.signum(Double.parseDouble(w[1])), 9);
                tick();
            }
            case "mouse" -> {
                int action = w[2].equals("press") ? 1 : 0;
                var ev = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.InputEvent.MouseButton.Pre(Integer.parseInt(w[1]), action));
                // Only the input events fire. No click reaches a screen or the world here,
                // whatever the events' outcome.
                if (!ev.isCanceled()) NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.InputEvent.MouseButton.Post(Integer.parseInt(w[1]), action));
            }
            case "kill" -> {
                LivingEntity e = (LivingEntity) entity(w[1]);
                // Unlike the kill command's damage, which bypasses invulnerability, this generic
                // hit can be reduced or cancelled like any other.
                e.hurt(e.damageSources().generic(), Float.MAX_VALUE);
            }
            case "loot" -> out.add(loot(ResourceLocation.parse(w[1]), w.length > 2 ? Integer.parseInt(w[2]) : 1));
            case "champion" -> mobchampions.MobChampions.equip((net.minecraft.world.entity.Mob) entity(w[1]),
                    EquipmentSlot.valueOf(w[2].toUpperCase()), new ItemStack(item(w[3])));
            case "trace" -> Net.trace = !w[1].equals("off");
            case "logout" -> logout();
            case "login" -> login();
            case "restart" -> restart();
            case "respawn" -> respawn();
            default -> throw new IllegalArgumentException("unknown action: " + String.join(" ", w));
        }
        return out;
    }

    /**
     * Right click, per hand (the main hand, then the offhand, until one takes the action): at an entity, a block, or with what
     * the hand holds. At an entity or a block the client's event goes first, then the server's, as the client sends the packet
     * whether or not its event was cancelled.
     */
    private void use(String[] w) {
        for (var hand : net.minecraft.world.InteractionHand.values()) {
            var result = net.minecraft.world.InteractionResult.PASS;
            if (w.length > 2 && w[1].equals("entity")) {
                Entity target = entity(w[2]);
                var ev = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(mc.player, hand, target));
                NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, hand, target));
                if (ev.isCanceled()) result = ev.getCancellationResult();
            } else if (w.length > 4 && w[1].equals("block")) {
                var pos = new net.minecraft.core.BlockPos(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
                NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(mc.player, hand, pos, net.minecraft.core.Direction.UP));
                // A click on a block leaves the result at PASS, so both hands' events are always
                // posted. In the game, the offhand is skipped once the main hand's click on the
                // block is consumed.
                NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos, net.minecraft.core.Direction.UP));
            } else if (mc.player.getItemInHand(hand).isEmpty()) {
                NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickEmpty(mc.player, hand));
            } else if (!NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(mc.player, hand)).isCanceled()) {
                result = player.gameMode.useItem(player, player.level(), player.getItemInHand(hand), hand);
            }
            if (result != net.minecraft.world.InteractionResult.PASS && result != net.minecraft.world.InteractionResult.FAIL) return;
        }
    }

    /** Rolls a loot table n times at the player (ORIGIN = the player's position); the items got, summed by id. */
    private String loot(ResourceLocation id, int n) {
        var table = Data.LOOT_TABLES.get(id);
        if (table == null) throw new IllegalArgumentException("unknown loot table: " + id);
        Map<String, Integer> got = new java.util.TreeMap<>();
        for (int i = 0; i < n; i++) {
            var context = new net.minecraft.world.level.storage.loot.LootContext(server.overworld(), server.overworld().random)
                    .with(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN, player.position());
            for (ItemStack s : table.getRandomItems(context)) got.merge(s.getItem().toString(), s.getCount(), Integer::sum);
        }
        return "loot " + id + " x" + n + ": " + (got.isEmpty() ? "nothing" : got);
    }

    /** Spawns an entity type (kamenridercraft: or minecraft:) dist blocks in front of the player, facing it. */
    private String spawn(String id, double dist) {
        ResourceLocation rl = ResourceLocation.parse(id.contains(":") ? id : "kamenridercraft:" + id);
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(rl)) rl = ResourceLocation.parse(id);
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(rl)) throw new IllegalArgumentException("unknown entity type: " + id);
        Entity e = BuiltInRegistries.ENTITY_TYPE.get(rl).create(server.overworld());
        var look = player.getLookAngle();
        e.moveTo(player.getX() + look.x * dist, player.getY(), player.getZ() + look.z * dist, player.getYRot() + 180, 0);
        server.overworld().addFreshEntity(e);
        return "spawned " + e.getId() + " " + rl;
    }

    /** The living entity named by "on ID" at word i, else the player. */
    private LivingEntity on(String[] w, int i) {
        return w.length > i + 1 && w[i].equals("on") ? (LivingEntity) entity(w[i + 1]) : player;
    }

    private static <T> net.minecraft.core.Holder<T> holder(Registry<T> registry, String id) {
        return registry.getHolder(ResourceLocation.parse(id)).orElseThrow(() -> new IllegalArgumentException("unknown " + registry.key().location().getPath() + " " + id));
    }

    /** An entity of the world by id ("me" is the player). */
    public Entity entity(String ref) {
        if (ref.equals("me")) return player;
        Entity e = server.overworld().getEntity(Integer.parseInt(ref));
        if (e == null) throw new IllegalArgumentException("no entity " + ref);
        return e;
    }

    public static net.minecraft.world.item.Item item(String id) {
        ResourceLocation rl = ResourceLocation.parse(id.contains(":") ? id : "kamenridercraft:" + id);
        if (!BuiltInRegistries.ITEM.containsKey(rl)) rl = ResourceLocation.parse(id);
        if (!BuiltInRegistries.ITEM.containsKey(rl)) throw new IllegalArgumentException("unknown item: " + id);
        return BuiltInRegistries.ITEM.get(rl);
    }

    /** A key mapping by its name or the last part of its name (e.g. "transform"). */
    public static KeyMapping key(String name) {
        KeyMapping k = KeyMapping.ALL.get(name);
        if (k != null) return k;
        for (KeyMapping m : KeyMapping.ALL.values()) if (m.getName().endsWith("." + name)) return m;
        throw new IllegalArgumentException("unknown key: " + name);
    }

    // ---- what the player sees ----

    public List<String> status() {
        List<String> out = new ArrayList<>();
        if (player == null) return List.of("not logged in");
        out.add(String.format("player %s id=%d health %.1f/%.1f at (%.2f, %.2f, %.2f)%s mode %s food %d/%.1f speed %.3f", PLAYER_NAME, player.getId(),
                player.getHealth(), player.getMaxHealth(), player.getX(), player.getY(), player.getZ(), player.onGround() ? " on ground" : " in air",
                player.gameMode.getGameModeForPlayer().getName(), player.getFoodData().getFoodLevel(), player.getFoodData().getSaturationLevel(),
                player.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED)));
        worn(player, "  ", out);
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack st = player.getInventory().getItem(i);
            if (!st.isEmpty() && !(i == player.getInventory().selected || i >= Inventory.INVENTORY_SIZE)) out.add("  slot " + i + ": " + describe(st));
        }
        for (MobEffectInstance e : player.getActiveEffects()) out.add("  effect " + e);
        if (player.getItemBySlot(EquipmentSlot.FEET).getItem() instanceof com.kelco.kamenridercraft.item.base_items.RiderDriverItem) {
            out.add(String.format("  krc meter %.1f ability '%s' tick %d cooldown %d",
                    player.getAttributeValue(com.kelco.kamenridercraft.world.attribute.KRCAttributes.ABILITY_METER),
                    player.getData(com.kelco.kamenridercraft.attachments.AttachmentTypes.USED_ABILITY),
                    player.getData(com.kelco.kamenridercraft.attachments.AttachmentTypes.ABILITY_TICK),
                    player.getData(com.kelco.kamenridercraft.attachments.AttachmentTypes.ABILITY_COOLDOWN)));
        }
        float scale = timeclock.api.TimeClock.timeScale(server.overworld());
        if (scale != 1) out.add("  time scale " + scale + " (others tick " + (scale == 0 ? "never)" : "every " + Math.round(1 / scale) + "th tick)"));
        for (Entity e : server.overworld().getAllEntities()) {
            if (e == player) continue;
            String extra = e instanceof LivingEntity le ? String.format(" health %.1f", le.getHealth())
                    + (e instanceof net.minecraft.world.entity.Mob m && m.isNoAi() ? " NoAi" : "")
                    : e instanceof net.minecraft.world.entity.item.ItemEntity ie ? " " + describe(ie.getItem()) : "";
            out.add(String.format("  entity %d %s at (%.2f, %.2f, %.2f)%s", e.getId(), e.getType(), e.getX(), e.getY(), e.getZ(), extra));
            if (e instanceof LivingEntity le) {
                worn(le, "    ", out);
                for (MobEffectInstance ef : le.getActiveEffects()) out.add("    effect " + ef);
            }
        }
        String live = mc.particleEngine.countParticles();
        if (!live.equals("0")) out.add("  client particles alive: " + live);
        return out;
    }

    /** What the entity wears, one line a slot. */
    private static void worn(LivingEntity e, String indent, List<String> out) {
        for (EquipmentSlot s : EquipmentSlot.values()) {
            ItemStack st = e.getItemBySlot(s);
            if (!st.isEmpty()) out.add(indent + s.getName() + ": " + describe(st));
        }
    }

    public static String describe(ItemStack s) {
        String data = s.has(net.minecraft.core.component.DataComponents.CUSTOM_DATA)
                ? " " + s.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA) : "";
        String dmg = s.isDamageableItem() && s.getDamageValue() > 0 ? " damage " + s.getDamageValue() + "/" + s.getMaxDamage() : "";
        StringBuilder ench = new StringBuilder();
        net.minecraft.world.item.enchantment.EnchantmentHelper.getEnchantmentsForCrafting(s).entrySet()
                .forEach(e -> ench.append(" enchanted ").append(e.getKey().getRegisteredName()).append(' ').append(e.getIntValue()));
        return s + dmg + ench + data;
    }

    private void openConfigScreen(String modId) {
        ModContainer c = MODS.get(modId);
        IConfigScreenFactory f = c == null ? null : c.getCustomExtension(IConfigScreenFactory.class).orElse(null);
        if (f == null) throw new IllegalArgumentException("mod " + modId + " has no config screen");
        mc.setScreen(f.createScreen(c, null));
    }

    /** The open screen: its title, what it draws, and its widgets by index. */
    public List<String> screen() {
        if (mc.screen == null) return List.of("no screen open");
        Screen s = mc.screen;
        Recorder.drain();
        s.render(new GuiGraphics(s.width, s.height), 0, 0, 0);
        List<String> drawn = Recorder.drain();
        List<String> out = new ArrayList<>();
        out.add("screen '" + s.getTitle().getString() + "'");
        Pattern text = Pattern.compile("text '(.*)' at (-?\\d+),(-?\\d+).*");
        Map<Integer, String> rowLabels = new LinkedHashMap<>();
        for (String d : drawn) {
            Matcher m = text.matcher(d);
            if (m.matches()) {
                out.add("  " + m.group(1));
                rowLabels.putIfAbsent(Integer.parseInt(m.group(3)) - 6, m.group(1));
            }
        }
        List<AbstractWidget> ws = s.renderables();
        for (int i = 0; i < ws.size(); i++) {
            AbstractWidget wd = ws.get(i);
            String row = rowLabels.get(wd.getY());
            String tip = wd.getTooltip() == null ? "" : " (" + wd.getTooltip().message().getString() + ")";
            out.add("  [" + i + "] " + wd.describe() + (row == null ? "" : " row '" + row + "'") + tip);
        }
        return out;
    }

    /** A widget of the open screen by index, or the first whose message is the label. */
    private AbstractWidget widget(String ref) {
        if (mc.screen == null) throw new IllegalStateException("no screen open");
        List<AbstractWidget> ws = mc.screen.renderables();
        if (ref.matches("\\d+")) return ws.get(Integer.parseInt(ref));
        for (AbstractWidget wd : ws) if (wd.getMessage().getString().equals(ref)) return wd;
        throw new IllegalArgumentException("no widget " + ref);
    }

    // ---- standard input ----

    public static void main(String[] args) throws IOException {
        Path dir = Path.of(args.length > 0 ? args[0] : "run");
        Game game = start(dir);
        Recorder.drain().forEach(System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String l = line.strip();
            if (l.isEmpty() || l.startsWith("#")) continue;
            System.out.println("> " + l);
            if (l.equals("quit")) break;
            game.run(l).forEach(s -> System.out.println("  " + s));
        }
        game.close();
        Recorder.drain();
        System.exit(0);
    }

}
