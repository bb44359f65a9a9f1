// Stand-in for GeckoLib's model: resource ids, and the bone tree baked once from the .geo.json on the classpath.
package software.bernie.geckolib.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

public abstract class GeoModel<T extends GeoAnimatable> {
    private static final Map<ResourceLocation, BakedGeoModel> BAKED = new ConcurrentHashMap<>();

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    public BakedGeoModel getBakedModel(ResourceLocation location) { return BAKED.computeIfAbsent(location, GeoModel::bake); }

    /**
     * Only bone names and parents from the first geometry are read; pivots, rotations and cubes
     * are dropped. Baking happens on first request and is kept for the process, whereas GeckoLib
     * bakes models on resource reload.
     */
    private static BakedGeoModel bake(ResourceLocation location) {
        InputStream in = GeoModel.class.getClassLoader()
                .getResourceAsStream("assets/" + location.getNamespace() + "/" + location.getPath());
        if (in == null) throw new IllegalStateException("Unable to find model " + location);
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonArray bones = JsonParser.parseReader(r).getAsJsonObject().getAsJsonArray("minecraft:geometry")
                    .get(0).getAsJsonObject().getAsJsonArray("bones");
            Map<String, GeoBone> byName = new HashMap<>();
            for (JsonElement e : bones) {
                String name = e.getAsJsonObject().get("name").getAsString();
                byName.put(name, new GeoBone(name));
            }
            List<GeoBone> top = new ArrayList<>();
            for (JsonElement e : bones) {
                JsonObject b = e.getAsJsonObject();
                (b.has("parent") ? byName.get(b.get("parent").getAsString()).getChildBones() : top)
                        .add(byName.get(b.get("name").getAsString()));
            }
            return new BakedGeoModel(top);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
