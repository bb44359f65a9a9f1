// Stand-in for Minecraft's command source (who runs a command).
package net.minecraft.commands;

import net.minecraft.world.entity.Entity;

public record CommandSourceStack(Entity entity) {
    public Entity getEntity() { return entity; }
}
