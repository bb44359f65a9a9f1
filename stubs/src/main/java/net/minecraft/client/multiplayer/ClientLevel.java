// Stand-in for Minecraft's ClientLevel: the client's view of the server level's entities (the
// local player in place of its server copy) and blocks; particles go to the particle engine.
package net.minecraft.client.multiplayer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final ServerLevel server;

    public ClientLevel(ServerLevel server) {
        super(true, server.dimension());
        this.server = server;
    }

    @Override
    public long getGameTime() { return server.getGameTime(); }

    @Override
    public MinecraftServer getServer() { return null; }

    @Override
    protected Map<Integer, Entity> entityMap() {
        Map<Integer, Entity> out = new LinkedHashMap<>();
        for (Entity e : server.getAllEntities()) out.put(e.getId(), e);
        Player local = Minecraft.getInstance().player;
        if (local != null && out.containsKey(local.getId())) out.put(local.getId(), local);
        return out;
    }

    @Override
    public List<net.minecraft.client.player.AbstractClientPlayer> players() {
        // Only the local player here; Minecraft's list holds every player the client has loaded.
        net.minecraft.client.player.AbstractClientPlayer local = Minecraft.getInstance().player;
        return local == null ? List.of() : List.of(local);
    }

    /** The server's blocks, as the chunk sync shows them. */
    @Override
    public net.minecraft.world.level.block.state.BlockState getBlockState(net.minecraft.core.BlockPos pos) { return server.getBlockState(pos); }

    @Override
    public boolean addFreshEntity(Entity entity) { return false; }

    @Override
    public void removeEntity(Entity entity) {}

    @Override
    public void addParticle(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {
        // Every particle reaches the engine here; Minecraft goes through the level renderer, which
        // can skip it by camera distance or the particles option.
        Minecraft.getInstance().particleEngine.createParticle(options, x, y, z, dx, dy, dz);
    }
}
