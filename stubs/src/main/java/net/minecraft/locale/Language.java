// Stand-in for Minecraft's Language: en_us.json of every namespace on the class path.
package net.minecraft.locale;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public final class Language {
    private static final Pattern LANG = Pattern.compile("assets/[a-z0-9_.-]+/lang/en_us\\.json");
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
        java.util.Set<String> entries = new java.util.LinkedHashSet<>(java.util.List.of(System.getProperty("java.class.path").split(File.pathSeparator)));
        // The launcher under exec:java loads the game from a class loader of its own, not the class path.
        if (Language.class.getClassLoader() instanceof java.net.URLClassLoader ucl) {
            for (java.net.URL u : ucl.getURLs()) if (u.getProtocol().equals("file")) entries.add(new File(u.getPath()).getPath());
        }
        for (String entry : entries) {
            Path p = Path.of(entry);
            try {
                if (Files.isDirectory(p)) {
                    try (Stream<Path> files = Files.walk(p)) {
                        for (Path f : (Iterable<Path>) files::iterator) {
                            String rel = p.relativize(f).toString().replace(File.separatorChar, '/');
                            if (LANG.matcher(rel).matches()) {
                                try (InputStream in = Files.newInputStream(f)) {
                                    lang.read(in);
                                }
                            }
                        }
                    }
                } else if (entry.endsWith(".jar") && Files.exists(p)) {
                    try (JarFile jar = new JarFile(p.toFile())) {
                        for (var e : (Iterable<java.util.jar.JarEntry>) jar.stream()::iterator) {
                            if (LANG.matcher(e.getName()).matches()) {
                                try (InputStream in = jar.getInputStream(e)) {
                                    lang.read(in);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read language files in " + entry, e);
            }
        }
        return lang;
    }

    private void read(InputStream in) {
        JsonElement root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        root.getAsJsonObject().entrySet().forEach(e -> table.put(e.getKey(), e.getValue().getAsString()));
    }
}
