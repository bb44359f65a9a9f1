// Stand-in for Minecraft's entity renderer base (the stand-in client draws no entities).
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    /**
     * Ignores the context, where Minecraft's renderer takes its dispatcher and font from it.
     */
    protected EntityRenderer(EntityRendererProvider.Context context) {}
}
