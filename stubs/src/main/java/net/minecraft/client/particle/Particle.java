// Stand-in for Minecraft's client particle: position, motion, age and lifetime, ticked by the ParticleEngine (no collision).
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;

public abstract class Particle {
    protected final ClientLevel level;
    protected double xo, yo, zo, x, y, z, xd, yd, zd;
    protected boolean hasPhysics = true;
    protected boolean removed;
    protected final RandomSource random = RandomSource.create();
    protected int age, lifetime;
    protected float gravity, rCol = 1.0F, gCol = 1.0F, bCol = 1.0F, alpha = 1.0F, friction = 0.98F;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        this.x = this.xo = x;
        this.y = this.yo = y;
        this.z = this.zo = z;
        this.lifetime = (int) (4.0F / (random.nextFloat() * 0.9F + 0.1F));
    }

    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (age++ >= lifetime) {
            remove();
        } else {
            yd -= 0.04 * gravity;
            move(xd, yd, zd);
            xd *= friction;
            // Minecraft also slows xd and zd by 0.7 on the ground; this stub has no ground check.
            yd *= friction;
            zd *= friction;
        }
    }

    public abstract ParticleRenderType getRenderType();

    /**
     * Moves straight through blocks whatever hasPhysics says; Minecraft collides with blocks when
     * hasPhysics is true.
     */
    public void move(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
    }

    public void setParticleSpeed(double xd, double yd, double zd) {
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
    }

    public void setColor(float r, float g, float b) {
        rCol = r;
        gCol = g;
        bCol = b;
    }

    protected void setAlpha(float alpha) { this.alpha = alpha; }

    // The stand-in world has no light map: every spot is at full block and sky light.
    protected int getLightColor(float partialTick) { return 15728880; }

    public void remove() { removed = true; }

    public boolean isAlive() { return !removed; }
}
