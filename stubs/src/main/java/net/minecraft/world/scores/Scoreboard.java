// Stand-in for Minecraft's scoreboard: objectives and scores kept in maps.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.Map;

public class Scoreboard {
    /**
     * Nothing fills these maps here, unlike Minecraft's scoreboard, so lookups find nothing.
     */
    private final Map<String, Objective> objectives = new HashMap<>();
    private final Map<String, Integer> scores = new HashMap<>();

    public Objective getObjective(String name) { return objectives.get(name); }

    public ReadOnlyScoreInfo getPlayerScoreInfo(ScoreHolder holder, Objective objective) {
        Integer v = scores.get(holder.getScoreboardName() + "/" + objective.name());
        return v == null ? null : () -> v;
    }
}
