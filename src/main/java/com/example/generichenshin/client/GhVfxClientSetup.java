/*
 * Registers the client-side factory for each particle type and pairs it with that type's sprite
 * set; this must run during the particle-provider registration event. The two fireball types share
 * one provider class, so they differ only in their sprite sets. The pixel type uses a factory
 * method instead of a constructor.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.vfx.GhEeParticles;
import com.example.generichenshin.vfx.GhVfxParticles;

import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

public final class GhVfxClientSetup {
    private GhVfxClientSetup() {
    }

    public static void registerParticleProviders(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(GhEeParticles.BLASTWAVE.get(), GhEeBlastWaveParticle.Provider::new);
        event.registerSpriteSet(GhEeParticles.FIREBALL.get(), GhEeFireballParticle.Provider::new);
        event.registerSpriteSet(GhEeParticles.BLANK_FIREBALL.get(), GhEeFireballParticle.Provider::new);
        event.registerSpriteSet(GhEeParticles.SMOKE.get(), GhEeSmokeParticle.Provider::new);
        event.registerSpriteSet(GhEeParticles.SPARKS.get(), GhEeSparksParticle.Provider::new);

        event.registerSpriteSet(GhVfxParticles.GH_PIXEL.get(), GhVfxParticle::pixelProvider);
    }
}
