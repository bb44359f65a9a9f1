// Stand-in for Minecraft's ServerLevel: holds and ticks the entities (honouring the timeclock
// stand-in's pause and slow motion) and sends particles to the client.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final Map<Integer, Entity> entities = newEntityMap();
    private final List<ServerPlayer> players = new ArrayList<>();
    private long gameTime;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(false, dimension);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() { return server; }

    @Override
    public long getGameTime() { return gameTime; }

    @Override
    protected Map<Integer, Entity> entityMap() { return entities; }

    @Override
    public List<ServerPlayer> players() { return players; }

    public List<ServerPlayer> getPlayers(java.util.function.Predicate<? super ServerPlayer> filter) {
        return players.stream().filter(filter).toList();
    }

    public Entity getEntity(UUID id) {
        for (Entity e : entities.values()) if (e.getUUID().equals(id)) return e;
        return null;
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved()) return false;
        entity.setLevel(this);
        // No EntityJoinLevelEvent is posted, and an entity is never refused for a UUID already in
        // the level; a second entity with the same id number replaces the first.
        entities.put(entity.getId(), entity);
        if (entity instanceof ServerPlayer p && !players.contains(p)) players.add(p);
        return true;
    }

    @Override
    public void removeEntity(Entity entity) {
        if (entities.remove(entity.getId(), entity)) {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent(entity, this));
        }
        players.remove(entity);
    }

    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() { return server.getRecipeManager(); }

    /** One level tick: game time, the timeclock stand-in, then each entity that may tick now. */
    public void tick() {
        gameTime++;
        timeclock.api.TimeClock.tickLevel(this);
        for (Entity e : new ArrayList<>(entities.values())) {
            if (e.isRemoved() || !timeclock.api.TimeClock.shouldTick(e)) continue;
            if (e instanceof ServerPlayer p) {
                p.doTick();
            } else if (!net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Pre(e)).isCanceled()) {
                e.tick();
                net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Post(e));
            }
        }
    }

    public <T extends ParticleOptions> int sendParticles(T options, double x, double y, double z, int count, double dx, double dy,
                                                         double dz, double speed) {
        PacketDistributor.sendParticlesToClients(this, options, x, y, z, count, dx, dy, dz, speed);
        // Counts every player in the level, while the game counts only players close enough to the
        // position to be sent the particles.
        return players.size();
    }
}
