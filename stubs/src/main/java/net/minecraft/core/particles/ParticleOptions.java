// Stand-in for Minecraft's particle options: the type a particle is sent with.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
