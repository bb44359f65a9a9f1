// Stand-in for Minecraft's score holder (players).
package net.minecraft.world.scores;

public interface ScoreHolder {
    String getScoreboardName();
}
