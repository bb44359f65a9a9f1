// Stand-in for Minecraft's Language: en_us.json of every namespace on the class path.
package net.minecraft.locale;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public final class Language {
    private static Language instance;
    private final Map<String, String> table = new HashMap<>();

    public static synchronized Language getInstance() {
        if (instance == null) instance = load();
        return instance;
    }

    public boolean has(String key) { return table.containsKey(key); }

    public String getOrDefault(String key) { return table.getOrDefault(key, key); }

    public String getOrDefault(String key, String fallback) { return table.getOrDefault(key, fallback); }

    private static Language load() {
        Language lang = new Language();
        try {
            // Reads en_us.json of every namespace under each root in listing order, so a key
            // defined twice keeps the file read last; no other language is ever loaded, unlike
            // Minecraft's client.
            for (Path assets : standin.Data.roots("assets")) {
                try (Stream<Path> namespaces = Files.list(assets)) {
                    for (Path f : (Iterable<Path>) namespaces.map(n -> n.resolve("lang/en_us.json")).filter(Files::isRegularFile)::iterator) {
                        try (InputStream in = Files.newInputStream(f)) {
                            lang.read(in);
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the language files", e);
        }
        return lang;
    }

    private void read(InputStream in) {
        JsonElement root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        // Strings are stored as written, without the placeholder rewriting Minecraft applies while
        // loading.
        root.getAsJsonObject().entrySet().forEach(e -> table.put(e.getKey(), e.getValue().getAsString()));
    }
}
