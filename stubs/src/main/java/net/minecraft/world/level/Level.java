// Stand-in for Minecraft's Level: entities, game time, a flat stone world below GROUND_Y with
// placed blocks above, sounds and explosions (recorded for the player to see).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("dimension")),
                    ResourceLocation.withDefaultNamespace("overworld"));
    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final DamageSources damageSources = new DamageSources();
    protected final Map<BlockPos, BlockState> blocks = new HashMap<>();

    protected Level(boolean clientSide, ResourceKey<Level> dimension) {
        this.isClientSide = clientSide;
        this.dimension = dimension;
    }

    public boolean isClientSide() { return isClientSide; }

    public ResourceKey<Level> dimension() { return dimension; }

    public RandomSource getRandom() { return random; }

    public abstract long getGameTime();

    public abstract MinecraftServer getServer();

    public RegistryAccess registryAccess() { return RegistryAccess.BUILTIN; }

    public DamageSources damageSources() { return damageSources; }

    // ---- entities ----

    /** All entities of this level by id. */
    protected abstract Map<Integer, Entity> entityMap();

    public Iterable<Entity> getAllEntities() { return new ArrayList<>(entityMap().values()); }

    public Entity getEntity(int id) { return entityMap().get(id); }

    public abstract List<? extends Player> players();

    public abstract boolean addFreshEntity(Entity entity);

    public abstract void removeEntity(Entity entity);

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        }
        return out;
    }

    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    // ---- blocks ----

    public BlockState getBlockState(BlockPos pos) {
        BlockState s = blocks.get(pos);
        if (s != null) return s;
        return (pos.getY() < Entity.GROUND_Y ? Blocks.STONE : Blocks.AIR).defaultBlockState();
    }

    /**
     * Unlike the game's, flags are ignored, the result is always true, and no neighbour updates,
     * block entities or height limits apply.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        blocks.put(pos.immutable(), state);
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }

    /**
     * Every position counts as loaded, unlike the game's chunk check.
     */
    public boolean isLoaded(BlockPos pos) { return true; }

    // ---- effects ----

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // Only recorded: the except player is ignored and no player is sent the sound, unlike the
        // game's server level.
        standin.Recorder.record(String.format("sound %s at (%.1f, %.1f, %.1f)", sound.getLocation(), x, y, z));
    }

    public void playSound(Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        playSound(except, x, y, z, sound.value(), source, volume, pitch);
    }

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(Player except, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, entity.getX(), entity.getY(), entity.getZ(), sound, source, volume, pitch);
    }

    public void addParticle(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {}

    public void addParticle(ParticleOptions options, boolean force, double x, double y, double z, double dx, double dy, double dz) {
        addParticle(options, x, y, z, dx, dy, dz);
    }

    public void levelEvent(Player except, int type, BlockPos pos, int data) {
        // Recorded only; the game's server level sends the event to nearby players.
        standin.Recorder.record("level event " + type + " at " + pos);
    }

    public Explosion explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return explode(source, null, null, x, y, z, radius, false, interaction);
    }

    public Explosion explode(Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        return explode(source, null, null, x, y, z, radius, fire, interaction);
    }

    public Explosion explode(Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator, double x, double y,
                             double z, float radius, boolean fire, ExplosionInteraction interaction) {
        Explosion e = new Explosion(this, source, damageSource, calculator, x, y, z, radius, fire, interaction);
        if (!isClientSide) e.explode();
        return e;
    }

    public Explosion explode(Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator, Vec3 pos,
                             float radius, boolean fire, ExplosionInteraction interaction) {
        return explode(source, damageSource, calculator, pos.x, pos.y, pos.z, radius, fire, interaction);
    }

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT, TRIGGER }

    protected static Map<Integer, Entity> newEntityMap() { return new LinkedHashMap<>(); }
}
