/*
 * Looks up two attribute holders by reflection, trying each candidate class name in order, and
 * keeps them in static fields that stay null when no candidate supplies them, so callers must
 * check for null.
 */
package com.example.generichenshin.compat;

import com.example.generichenshin.GenericHenshinMod;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;

/**
 * KRC Attribute Holder 的反射解析。
 * 所在类名可能按版本不同（KRCAttributes / Attributes），统一反射。
 */
public final class KrcAttributes {

    /**
     * Must stay declared before the holder fields: static initialisers run in order, and resolve
     * iterates this array.
     */
    private static final String[] CANDIDATES = new String[] {
        "com.kelco.kamenridercraft.world.attribute.KRCAttributes",
        "com.kelco.kamenridercraft.world.attribute.Attributes"
    };

    public final static Holder<Attribute> ABILITY_METER = resolve("ABILITY_METER");
    public final static Holder<Attribute> MAX_ABILITY_METER = resolve("MAX_ABILITY_METER");

    private KrcAttributes() {}

    @SuppressWarnings("unchecked")
    private static Holder<Attribute> resolve(String name) {
        for (String candidate : CANDIDATES) {
            try {
                Class<?> clazz = Class.forName(candidate);
                Object holder = clazz.getField(name).get(null);
                // The first candidate whose public static field holds a Holder wins; a missing
                // class, a missing field or a value that is not a holder moves on to the next
                // candidate.
                if (holder instanceof Holder<?>) return (Holder<Attribute>) holder;
            } catch (Throwable t) {
                // 继续下一个候选
            }
        }
        GenericHenshinMod.LOGGER.warn("[GH] KrcAttributes: 无法解析 {}（KRC 版本不匹配？）", name);
        return null;
    }
}
