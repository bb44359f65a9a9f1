// Stand-in for Minecraft's particle sprite set: the frame for an age.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public interface SpriteSet {
    TextureAtlasSprite get(int age, int lifetime);

    /** A random frame. */
    default TextureAtlasSprite get(net.minecraft.util.RandomSource random) { return get(random.nextInt(1000), 1000); }
}
