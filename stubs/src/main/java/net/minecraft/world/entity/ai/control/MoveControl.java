// Stand-in for Minecraft's move control: keeps the wanted position (no AI moves the mob there).
package net.minecraft.world.entity.ai.control;

public class MoveControl {
    protected double wantedX, wantedY, wantedZ, speedModifier;

    public void setWantedPosition(double x, double y, double z, double speed) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        speedModifier = speed;
    }

    public double getWantedX() { return wantedX; }

    public double getWantedY() { return wantedY; }

    public double getWantedZ() { return wantedZ; }
}
