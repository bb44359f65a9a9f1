// Stand-in for Minecraft's entity renderer factory and its (empty) creation context.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    /**
     * Carries nothing here, where Minecraft's context supplies models, dispatchers and resources.
     */
    class Context {}
}
