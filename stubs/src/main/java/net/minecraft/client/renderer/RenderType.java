// Stand-in for Minecraft's render type: a name with its texture, shown in what renderers record.
package net.minecraft.client.renderer;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private final String name;

    protected RenderType(String name) { this.name = name; }

    public static RenderType breezeWind(ResourceLocation texture, float u, float v) {
        // Only a name is built from the arguments, with no shader, texture or blend state behind
        // it, where Minecraft's breezeWind sets up a full render type.
        return new RenderType(String.format(Locale.ROOT, "breeze_wind(%s, %.2f, %.2f)", texture, u, v));
    }

    @Override
    public String toString() { return name; }
}
