// Stand-in for Minecraft's client player base, with the player-animation library's manager
// (the real library adds it with a mixin).
package net.minecraft.client.player;

import java.util.UUID;

import com.zigythebird.playeranim.accessors.IAnimatedPlayer;
import com.zigythebird.playeranim.animation.PlayerAnimManager;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player implements IAnimatedPlayer {
    private final PlayerAnimManager animManager = new PlayerAnimManager(this);

    protected AbstractClientPlayer(ClientLevel level, String name, UUID uuid) { super(level, name, uuid); }

    @Override
    public PlayerAnimManager playerAnimLib$getAnimManager() { return animManager; }
}
