/*
 * Plays a server-chosen animation on a mob on the client. The entity is looked up by network id on
 * the main thread, and the animation is triggered through GeckoLib.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.network.MobSkillAnimationPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import software.bernie.geckolib.animatable.GeoEntity;

public final class MobSkillAnimationClient {
    private MobSkillAnimationClient() {}

    /** Triggers the animation on a GeckoLib mob (any controller that declares it). */
    public static void handle(MobSkillAnimationPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Before a level is loaded there is nothing to look up, so entity stays null.
            Entity entity = Minecraft.getInstance().level == null ? null
                    : Minecraft.getInstance().level.getEntity(packet.entityId());
            if (entity instanceof GeoEntity geo) {
                // Passing null as the controller name lets GeckoLib try every controller that
                // declares this animation name.
                geo.triggerAnim(null, packet.animationName());
            }
            // The log line runs even when the entity is missing or is not a GeoEntity, and then it
            // shows null or the plain entity.
            GenericHenshinMod.LOGGER.debug("Mob animation '{}' -> {}", packet.animationName(), entity);
        });
    }
}
