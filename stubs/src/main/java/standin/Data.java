// The host's part of the game's data-pack loading at server start: the loot tables
// (data/<ns>/loot_table/<path>.json, each posted in a LootTableLoadEvent), the recipes
// (data/<ns>/recipe/<path>.json, into the server's RecipeManager) and the enchantments
// (data/<ns>/enchantment/<path>.json, into the enchantment registry) of the class path and of the
// world's datapacks/<pack>/ folders. Plainest formats: item entries with weight and functions,
// constant rolls; shapeless ingredients by item and a result.
package standin;

import java.net.URI;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.LootTableLoadEvent;

public final class Data {
    /** The running world's loot tables by id. */
    public static final Map<ResourceLocation, LootTable> LOOT_TABLES = new HashMap<>();

    private Data() {}

    /** The class path's folders of this name, in directories and in jars, in class-path order. */
    public static List<Path> roots(String folder) {
        List<Path> roots = new ArrayList<>();
        try {
            for (var url : Collections.list(Data.class.getClassLoader().getResources(folder))) {
                URI uri = url.toURI();
                roots.add(uri.getScheme().equals("jar") ? jar(uri).provider().getPath(uri) : Path.of(uri));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot list " + folder + " on the class path", e);
        }
        return roots;
    }

    static void load(MinecraftServer server, Path worldDir) {
        LOOT_TABLES.clear();
        List<Path> roots = roots("data");
        try {
            if (Files.isDirectory(worldDir.resolve("datapacks"))) {
                try (Stream<Path> packs = Files.list(worldDir.resolve("datapacks"))) {
                    // World packs come after the class-path roots, sorted by folder name. A later
                    // loot table replaces an earlier one with the same id, so a world pack
                    // overrides the mods' tables. The game orders packs by the world's
                    // enabled-pack list instead.
                    packs.map(p -> p.resolve("data")).filter(Files::isDirectory).sorted().forEach(roots::add);
                }
            }
            for (Path root : roots) {
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".json")).sorted()::iterator) {
                        String[] rel = root.relativize(f).toString().replace('\\', '/').split("/", 3);
                        if (rel.length < 3) continue;
                        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(rel[0], rel[2].substring(0, rel[2].length() - 5));
                        JsonObject json = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
                        if (rel[1].equals("loot_table")) {
                            LOOT_TABLES.put(id, NeoForge.EVENT_BUS.post(new LootTableLoadEvent(id, table(json))).getTable());
                        } else if (rel[1].equals("recipe")) {
                            server.getRecipeManager().add(new RecipeHolder<>(id, recipe(json)));
                        } else if (rel[1].equals("enchantment") && !BuiltInRegistries.ENCHANTMENT.containsKey(id)) {
                            JsonElement d = json.get("description");
                            BuiltInRegistries.ENCHANTMENT.register(ResourceKey.create(Registries.ENCHANTMENT, id), new Enchantment(
                                    d.isJsonObject() ? Component.translatable(d.getAsJsonObject().get("translate").getAsString()) : Component.literal(d.getAsString()),
                                    json.get("supported_items").getAsString(), json.get("max_level").getAsInt()));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load the data packs", e);
        }
    }

    private static java.nio.file.FileSystem jar(URI uri) throws java.io.IOException {
        try {
            return FileSystems.newFileSystem(uri, Map.of());
        } catch (FileSystemAlreadyExistsException e) {
            return FileSystems.getFileSystem(uri);
        }
    }

    private static LootTable table(JsonObject json) {
        LootTable table = new LootTable();
        for (JsonElement p : array(json, "pools")) {
            JsonObject pool = p.getAsJsonObject();
            List<LootItem> entries = new ArrayList<>();
            for (JsonElement e : array(pool, "entries")) {
                JsonObject entry = e.getAsJsonObject();
                List<LootItemFunction> functions = new ArrayList<>();
                for (JsonElement f : array(entry, "functions")) {
                    var type = BuiltInRegistries.LOOT_FUNCTION_TYPE.get(ResourceLocation.parse(f.getAsJsonObject().get("function").getAsString()));
                    if (type == null) throw new IllegalArgumentException("unknown loot function in " + f);
                    functions.add(type.codec().decode(f.getAsJsonObject()));
                }
                // Every entry is read as an item entry; its type and conditions are not read.
                entries.add(new LootItem(item(entry.get("name")), entry.has("weight") ? entry.get("weight").getAsInt() : 1, functions));
            }
            // The bonus_rolls and pool conditions are never read: bonus rolls are always 0 and the
            // condition list is empty.
            table.addPool(new LootPool(ConstantValue.exactly(pool.get("rolls").getAsFloat()), ConstantValue.exactly(0), List.of(), entries));
        }
        return table;
    }

    private static Recipe recipe(JsonObject json) {
        List<Ingredient> ingredients = new ArrayList<>();
        // The recipe's type is not read, and only the item form of an ingredient is. A shaped
        // recipe, which has no ingredients array, therefore loads with none.
        for (JsonElement i : array(json, "ingredients")) ingredients.add(Ingredient.of(item(i.getAsJsonObject().get("item"))));
        JsonObject result = json.getAsJsonObject("result");
        return new Recipe(ingredients, new ItemStack(item(result.get("id")), result.has("count") ? result.get("count").getAsInt() : 1));
    }

    private static Item item(JsonElement id) {
        ResourceLocation rl = ResourceLocation.parse(id.getAsString());
        if (!BuiltInRegistries.ITEM.containsKey(rl)) throw new IllegalArgumentException("unknown item " + rl);
        return BuiltInRegistries.ITEM.get(rl);
    }

    private static JsonArray array(JsonObject o, String key) { return o.has(key) ? o.getAsJsonArray(key) : new JsonArray(); }
}
