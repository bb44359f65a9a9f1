// Stand-in for Minecraft's text field: a value cut to its maximum length.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) value = value.substring(0, maxLength);
    }

    /**
     * Cuts to the maximum length but has no filter or responder, unlike Minecraft's setValue.
     */
    public void setValue(String text) { value = text.length() > maxLength ? text.substring(0, maxLength) : text; }

    public String getValue() { return value; }

    @Override
    public void onClick(double mouseX, double mouseY) {}

    @Override
    public String describe() { return "text box '" + value + "'"; }
}
