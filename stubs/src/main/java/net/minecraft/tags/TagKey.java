// Stand-in for Minecraft's TagKey; membership is read from data/<ns>/tags/<registry>/<path>.json.
package net.minecraft.tags;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    private static final Map<TagKey<?>, Set<ResourceLocation>> MEMBERS = new ConcurrentHashMap<>();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    public static boolean contains(TagKey<?> tag, ResourceLocation id) {
        return MEMBERS.computeIfAbsent(tag, TagKey::load).contains(id);
    }

    /** Adds members in code, as a mod's data generator or another mod's tag file would. */
    public static void add(TagKey<?> tag, ResourceLocation id) {
        MEMBERS.computeIfAbsent(tag, TagKey::load).add(id);
    }

    private static Set<ResourceLocation> load(TagKey<?> tag) {
        Set<ResourceLocation> out = new HashSet<>();
        String path = "data/" + tag.location.getNamespace() + "/tags/" + tag.registry.location().getPath() + "/"
                + tag.location.getPath() + ".json";
        // Only the first file with this path on the class path is read, while the game merges the
        // tag from every data pack unless one sets replace.
        try (InputStream in = TagKey.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) return out;
            JsonElement root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (JsonElement e : root.getAsJsonObject().getAsJsonArray("values")) {
                String v = e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString();
                if (v.startsWith("#")) {
                    out.addAll(load(new TagKey<>(tag.registry, ResourceLocation.parse(v.substring(1)))));
                } else {
                    out.add(ResourceLocation.parse(v));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Bad tag file " + path, e);
        }
        return out;
    }
}
