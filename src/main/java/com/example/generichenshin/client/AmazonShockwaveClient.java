/*
 * Draws the Amazon kick shockwave on the client from the payload's centre and radius: one
 * explosion particle just above the centre, plus a ring of cloud particles moving outward.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.network.AmazonShockwavePayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Amazon 踢击的冲击波：中心爆炸 + 沿半径向外扩散的一圈烟尘。 */
public final class AmazonShockwaveClient {

    private static final int POINTS = 32;

    private AmazonShockwaveClient() {}

    public static void handle(AmazonShockwavePayload p, IPayloadContext context) {
        context.enqueueWork(() -> {
            ClientLevel level = Minecraft.getInstance().level;
            // There is no level while the client is outside a world, and the payload is then
            // dropped.
            if (level == null) return;
            level.addParticle(ParticleTypes.EXPLOSION, p.x(), p.y() + 0.5, p.z(), 0, 0, 0);
            for (int i = 0; i < POINTS; i++) {
                // The 32 points sit at 11.25-degree steps on a circle of radius 1 around the
                // centre. Their outward speed is radius times 0.1, so radius 4 gives 0.4 per tick.
                double a = Math.PI * 2 * i / POINTS, cos = Math.cos(a), sin = Math.sin(a);
                level.addParticle(ParticleTypes.CLOUD, p.x() + cos, p.y() + 0.1, p.z() + sin,
                        cos * p.radius() * 0.1, 0.02, sin * p.radius() * 0.1);
            }
        });
    }
}
