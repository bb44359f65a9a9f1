// Stand-in for Minecraft's path navigation: the host has no pathfinding, it only keeps the wanted goal.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;

public class PathNavigation {
    private Entity goal;

    /**
     * Always true; Minecraft returns false when it finds no path.
     */
    public boolean moveTo(Entity entity, double speed) {
        goal = entity;
        return true;
    }

    public void stop() { goal = null; }
}
