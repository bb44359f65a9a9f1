/*
 * Loads, once per run, three weighted item pools plus a chance, tier weights and per-tier count
 * pairs from a classpath JSON resource, overwriting the public static defaults with what it finds.
 * Pool entries are kamenridercraft item paths with weights. Unknown paths are dropped, and the mid
 * tier also drops items classed as form or belt items. Any parse error silently ends loading, and
 * fields assigned before it keep their new values.
 */
package com.example.generichenshin.fullset;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class KrcPoolLoader {
    /**
     * Default used when the JSON has no "chance" key.
     */
    public static float chance = 1f / 3f;
    public static int[] tierWeights = {500, 300, 200};
    /**
     * Count settings are two-element arrays filled by pair from the first two JSON values.
     */
    public static int[] countHigh = {1, 5};
    public static int[] countMid = {1, 2};
    public static int[] countLow = {1, 1};
    public static List<Entry> HIGH = new ArrayList<>();
    public static List<Entry> MID = new ArrayList<>();
    public static List<Entry> LOW = new ArrayList<>();
    /**
     * Set before reading, so a missing or broken file is never read again.
     */
    private static boolean loaded;

    private KrcPoolLoader() {
    }

    public static synchronized void load() {
        if (loaded) return;
        loaded = true;
        try (InputStream in = KrcPoolLoader.class.getResourceAsStream("/data/generic_henshin/krc_pools.json")) {
            // Without the resource, all defaults stay as declared.
            if (in == null) return;
            JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            if (o.has("chance")) chance = o.get("chance").getAsFloat();
            if (o.has("tierWeights")) {
                JsonArray w = o.getAsJsonArray("tierWeights");
                // Only the first three values are read; fewer throw, which the catch swallows, so
                // the count settings and pools keep their defaults.
                tierWeights = new int[]{w.get(0).getAsInt(), w.get(1).getAsInt(), w.get(2).getAsInt()};
            }
            if (o.has("counts")) {
                JsonObject c = o.getAsJsonObject("counts");
                // All three keys must be present; a missing one makes pair fail, which ends
                // loading.
                countHigh = pair(c.getAsJsonArray("high"));
                countMid = pair(c.getAsJsonArray("mid"));
                countLow = pair(c.getAsJsonArray("low"));
            }
            // A missing pool array yields an empty list, not the default.
            HIGH = read(o.getAsJsonArray("high"), false);
            MID = read(o.getAsJsonArray("mid"), true); // 中档不允许变身饰品
            LOW = read(o.getAsJsonArray("low"), false);
        } catch (Throwable ignored) {
        }
    }

    private static int[] pair(JsonArray a) {
        return new int[]{a.get(0).getAsInt(), a.get(1).getAsInt()};
    }

    private static List<Entry> read(JsonArray a, boolean noForm) {
        List<Entry> out = new ArrayList<>();
        if (a == null) return out;
        for (JsonElement e : a) {
            // Each element must be a [path, weight] array.
            JsonArray p = e.getAsJsonArray();
            String path = p.get(0).getAsString();
            int w = p.get(1).getAsInt();
            Item it = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("kamenridercraft", path));
            if (it == null || it == Items.AIR) continue;
            if (noForm && isFormOrBelt(it)) continue;
            // Weights below 1 are raised to 1, so 0 or -5 both become 1.
            out.add(new Entry(it, Math.max(1, w)));
        }
        return out;
    }

    public static boolean isFormOrBelt(Item it) {
        // Classifies first by substrings of the lowercased class name, then by substrings of the
        // registry path, so any path containing "belt" counts.
        String cn = it.getClass().getName().toLowerCase();
        if (cn.contains("formchange") || cn.contains("formitem") || cn.contains("henshinitem")) return true;
        String p = BuiltInRegistries.ITEM.getKey(it).getPath();
        return p.contains("driver") || p.contains("belt") || p.contains("buckle") || p.contains("zecter");
    }

    public static Map<Item, Integer> weightMap(List<Entry> l) {
        Map<Item, Integer> m = new HashMap<>();
        // Duplicate items sum their weights: entries of 3 and 2 for one item give 5.
        for (Entry e : l) m.merge(e.item, e.weight, Integer::sum);
        return m;
    }

    public static final class Entry {
        public final Item item;
        public final int weight;

        Entry(Item item, int weight) {
            this.item = item;
            this.weight = weight;
        }
    }
}
