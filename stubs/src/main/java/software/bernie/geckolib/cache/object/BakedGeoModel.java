// Stand-in for GeckoLib's baked model: its bone tree.
package software.bernie.geckolib.cache.object;

import java.util.List;
import java.util.Optional;

public record BakedGeoModel(List<GeoBone> topLevelBones) {
    public Optional<GeoBone> getBone(String name) { return Optional.ofNullable(find(topLevelBones, name)); }

    private static GeoBone find(List<GeoBone> bones, String name) {
        for (GeoBone bone : bones) {
            GeoBone found = bone.getName().equals(name) ? bone : find(bone.getChildBones(), name);
            if (found != null) return found;
        }
        return null;
    }
}
