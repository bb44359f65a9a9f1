// Stand-in for Minecraft's key binding: pressed state and queued clicks, set by the launcher.
package net.minecraft.client;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    /** Every key mapping by its name, as the controls screen lists them. */
    public static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private final String name;
    private final String category;
    private final InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = new InputConstants.Key(type, keyCode);
        this.category = category;
        ALL.put(name, this);
    }

    public KeyMapping(String name, int keyCode, String category) { this(name, InputConstants.Type.KEYSYM, keyCode, category); }

    public String getName() { return name; }

    public InputConstants.Key getKey() { return key; }

    public boolean isDown() { return down; }

    public void setDown(boolean down) {
        // Counts a click on each press here; Minecraft's setDown only sets the flag.
        if (down && !this.down) clickCount++;
        this.down = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /**
     * Ignores the scan code and key type; Minecraft compares the scan code for unknown key codes.
     */
    public boolean matches(int keyCode, int scanCode) { return key.value() == keyCode; }
}
