// Stand-in for Minecraft's integrated server: one level, the player list, the tick loop and its
// task queue (tasks run after the current tick).
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final Path worldDir;
    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList();
    private final Scoreboard scoreboard = new Scoreboard();
    private final Commands commands = new Commands();
    private final net.minecraft.world.item.crafting.RecipeManager recipes = new net.minecraft.world.item.crafting.RecipeManager();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private int tickCount;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        this.overworld = new ServerLevel(this, Level.OVERWORLD);
    }

    public ServerLevel overworld() { return overworld; }

    public Iterable<ServerLevel> getAllLevels() { return List.of(overworld); }

    /**
     * Only the overworld exists in this stub, so the Nether or the End key gives null here, while
     * the game's server always holds all three levels.
     */
    public ServerLevel getLevel(ResourceKey<Level> key) { return key == Level.OVERWORLD ? overworld : null; }

    public PlayerList getPlayerList() { return playerList; }

    public Scoreboard getScoreboard() { return scoreboard; }

    public Commands getCommands() { return commands; }

    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() { return recipes; }

    public RegistryAccess registryAccess() { return RegistryAccess.BUILTIN; }

    public int getTickCount() { return tickCount; }

    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.id()).normalize(); }

    public void tell(TickTask task) { tasks.add(task); }

    /** One server tick: the tick events around the level tick, then the queued tasks. */
    public void tickServer() {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        overworld.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        for (int n = tasks.size(); n > 0 && !tasks.isEmpty(); n--) tasks.poll().run();
    }
}
