// Stand-in for Blaze3D's input constants.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final int KEY_LSHIFT = 340;
    public static final int KEY_LCONTROL = 341;

    private InputConstants() {}

    public enum Type { KEYSYM, SCANCODE, MOUSE }

    public record Key(Type type, int value) {}

    /**
     * In this stub getKey always returns a KEYSYM key and ignores the scancode, unlike Minecraft,
     * which returns a SCANCODE key built from the scancode when the key code is -1 (unknown).
     */
    public static Key getKey(int key, int scancode) { return new Key(Type.KEYSYM, key); }
}
