// Stand-in for the player-animation library's animation registry: every animation in assets/<ns>/player_animations/*.json on the classpath, as <ns>:<name>.
package com.zigythebird.playeranim.animation;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

public final class PlayerAnimResources {
    private static Map<ResourceLocation, Animation> animations;

    private PlayerAnimResources() {}

    // Length in ticks; endless when "loop" is true or "hold_on_last_frame".
    public record Animation(int ticks, boolean endless) {}

    public static synchronized Animation get(ResourceLocation id) {
        if (animations == null) animations = load();
        return animations.get(id);
    }

    /**
     * Keeps only each animation's length and loop flag, loaded once from the classpath, while the
     * library parses the full keyframes it plays.
     */
    private static Map<ResourceLocation, Animation> load() {
        Map<ResourceLocation, Animation> map = new HashMap<>();
        try {
            for (Path assets : standin.Data.roots("assets")) {
                List<Path> files;
                try (Stream<Path> walk = Files.walk(assets, 3)) {
                    files = walk.filter(p -> assets.relativize(p).getNameCount() == 3 && p.toString().endsWith(".json")
                            && p.getParent().getFileName().toString().equals("player_animations")).toList();
                }
                for (Path f : files) {
                    String ns = assets.relativize(f).getName(0).toString();
                    try (Reader r = Files.newBufferedReader(f)) {
                        JsonParser.parseReader(r).getAsJsonObject().getAsJsonObject("animations").entrySet().forEach(e -> {
                            JsonObject a = e.getValue().getAsJsonObject();
                            map.put(ResourceLocation.fromNamespaceAndPath(ns, e.getKey()), new Animation(
                                    a.has("animation_length") ? Math.round(a.get("animation_length").getAsFloat() * 20) : 0,
                                    a.has("loop") && !a.get("loop").getAsString().equals("false")));
                        });
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read player animations", e);
        }
        return map;
    }
}
