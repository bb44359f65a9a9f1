// Stand-in for Minecraft's resource manager: assets/<ns>/<path> on the class path.
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class ResourceManager {
    public Optional<Resource> getResource(ResourceLocation id) {
        String path = "assets/" + id.getNamespace() + "/" + id.getPath();
        return ResourceManager.class.getClassLoader().getResource(path) == null ? Optional.empty() : Optional.of(new Resource(path));
    }
}
