// Stand-in for FML's ModList: which mod ids the host loaded.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public static ModList get() { return INSTANCE; }

    /**
     * Filled by add() here, unlike FML's list, which is built during loading.
     */
    public void add(ModContainer container) { mods.put(container.getModId(), container); }

    public boolean isLoaded(String modId) { return mods.containsKey(modId); }

    public Iterable<ModContainer> all() { return mods.values(); }
}
