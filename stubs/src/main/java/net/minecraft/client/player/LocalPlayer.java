// Stand-in for Minecraft's LocalPlayer: the client's copy of the server player, mirrored every
// client tick (position, equipment, effects, attributes, health, attachments), as the game's sync would.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class LocalPlayer extends AbstractClientPlayer {
    public final Input input = new Input();
    private ServerPlayer server;

    public LocalPlayer(ClientLevel level, ServerPlayer server) {
        super(level, server.getScoreboardName(), server.getUUID());
        this.server = server;
        setId(server.getId());
        mirror();
    }

    /** The server player this client player mirrors (the host's connection). */
    public ServerPlayer server() { return server; }

    @Override
    public boolean isCreative() { return server.isCreative(); }

    @Override
    public boolean isSpectator() { return server.isSpectator(); }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        // Recorded instead of shown; Minecraft puts it on the action bar or in chat.
        standin.Recorder.record((actionBar ? "action bar: " : "chat: ") + message.getString());
    }

    /** The client's half of an attack: its event only; the hit itself is the server's. */
    @Override
    public void attack(net.minecraft.world.entity.Entity target) {
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.AttackEntityEvent(this, target));
    }

    /** Copies the server player's state, as the game's entity and attribute sync would. */
    public void mirror() {
        moveTo(server.getX(), server.getY(), server.getZ(), server.getYRot(), server.getXRot());
        setDeltaMovement(server.getDeltaMovement());
        setOnGround(server.onGround());
        setFallFlying(server.isFallFlying());
        setSprinting(server.isSprinting());
        fallDistance = server.fallDistance;
        getInventory().replaceWith(server.getInventory());
        for (AttributeInstance a : server.getAttributes().instances()) getAttributes().add(a.getAttribute()).replaceFrom(a);
        getActiveEffectsMap().clear();
        for (MobEffectInstance e : server.getActiveEffects()) getActiveEffectsMap().put(e.getEffect(), new MobEffectInstance(e));
        setHealth(server.getHealth());
        copyAttachmentsFrom(server, false);
        getAbilities().flying = server.getAbilities().flying;
        getAbilities().mayfly = server.getAbilities().mayfly;
        tickCount = server.tickCount;
    }

    /** The client player's tick: its tick events and animations; movement stays with the server. */
    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        // Only the shift flag is set here; Minecraft fills the whole input from the keyboard
        // before posting this event.
        input.shiftKeyDown = isShiftKeyDown();
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.MovementInputUpdateEvent(this, input));
        playerAnimLib$getAnimManager().tick();
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }
}
