// Stand-in for Minecraft's move control: the host runs no mob AI, so a wanted position moves nothing.
package net.minecraft.world.entity.ai.control;

public class MoveControl {
    /**
     * Ignores its arguments; Minecraft stores the wanted move for the mob to act on.
     */
    public void setWantedPosition(double x, double y, double z, double speed) {}
}
