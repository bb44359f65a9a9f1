// Stand-in for Minecraft's ServerPlayer: the server side of the one logged-in player. Its messages
// reach the client as what the player reads (action bar or chat).
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import net.minecraft.world.scores.Scoreboard;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    public final AbstractContainerMenu containerMenu = new AbstractContainerMenu();

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name, UUID uuid) {
        super(level, name, uuid);
        this.server = server;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level; }

    @Override
    public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }

    @Override
    public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }

    public boolean setGameMode(GameType type) { return gameMode.changeGameModeForPlayer(type); }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Only out-of-world damage gets past creative invulnerability here, while the game lets
        // every type in its bypasses-invulnerability tag through, generic_kill among them.
        return super.isInvulnerableTo(source) || getAbilities().invulnerable && !source.is(DamageTypes.FELL_OUT_OF_WORLD);
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        standin.Recorder.record((actionBar ? "action bar: " : "chat: ") + message.getString());
    }

    public Scoreboard getScoreboard() { return server.getScoreboard(); }

    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this); }

    /** The player's own tick, as the connection drives it each server tick. */
    public void doTick() { tick(); }
}
