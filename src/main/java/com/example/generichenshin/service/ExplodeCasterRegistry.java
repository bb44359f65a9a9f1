/*
 * Process-wide map from the UUID of an entity carrying an explosion mark to the UUID of the entity
 * that placed it. get returns null for an entity that was never marked or has been removed.
 */
package com.example.generichenshin.service;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** 被挂上爆炸标记的实体 → 施放者，用于爆炸时不伤及施放者。 */
public final class ExplodeCasterRegistry {
    private static final Map<UUID, UUID> CASTERS = new ConcurrentHashMap<>();

    private ExplodeCasterRegistry() {}

    public static void put(UUID target, UUID caster) {
        // A second put for the same target replaces the earlier caster.
        CASTERS.put(target, caster);
    }

    public static UUID get(UUID target) {
        return CASTERS.get(target);
    }

    public static void remove(UUID target) {
        CASTERS.remove(target);
    }
}
