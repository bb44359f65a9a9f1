// Stand-in for Minecraft's game modes.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public boolean isCreative() { return this == CREATIVE; }

    public String getName() { return name().toLowerCase(); }
}
