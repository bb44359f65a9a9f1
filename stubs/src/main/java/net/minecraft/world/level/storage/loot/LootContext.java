// Stand-in for Minecraft's loot context: the level, the random source and the parameters.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

public class LootContext {
    private final ServerLevel level;
    private final RandomSource random;
    private final Map<LootContextParam<?>, Object> params = new HashMap<>();

    public LootContext(ServerLevel level, RandomSource random) {
        this.level = level;
        this.random = random;
    }

    /**
     * Adds a parameter to this same context, unlike Minecraft, whose context takes fixed
     * parameters checked when LootParams is built.
     */
    public <T> LootContext with(LootContextParam<T> param, T value) {
        params.put(param, value);
        return this;
    }

    public ServerLevel getLevel() { return level; }

    public RandomSource getRandom() { return random; }

    @SuppressWarnings("unchecked")
    public <T> T getParamOrNull(LootContextParam<T> param) { return (T) params.get(param); }
}
