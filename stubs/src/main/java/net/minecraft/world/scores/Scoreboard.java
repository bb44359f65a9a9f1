// Stand-in for Minecraft's scoreboard: objectives and scores kept in maps.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, Objective> objectives = new HashMap<>();
    private final Map<String, Integer> scores = new HashMap<>();

    public Objective getObjective(String name) { return objectives.get(name); }

    public Objective addObjective(String name) { return objectives.computeIfAbsent(name, Objective::new); }

    public ReadOnlyScoreInfo getPlayerScoreInfo(ScoreHolder holder, Objective objective) {
        Integer v = scores.get(holder.getScoreboardName() + "/" + objective.name());
        return v == null ? null : () -> v;
    }

    public void setScore(ScoreHolder holder, Objective objective, int value) {
        scores.put(holder.getScoreboardName() + "/" + objective.name(), value);
    }
}
