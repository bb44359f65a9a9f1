// Stand-in for Minecraft's chat Component.
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component {
    ComponentContents getContents();

    List<Component> getSiblings();

    default String getString() {
        StringBuilder sb = new StringBuilder(getContents().text());
        for (Component c : getSiblings()) sb.append(c.getString());
        return sb.toString();
    }

    /**
     * Copies siblings deeply, while Minecraft's copy reuses the sibling objects and keeps the
     * style.
     */
    default MutableComponent copy() {
        MutableComponent m = new MutableComponent(getContents());
        getSiblings().forEach(s -> m.append(s.copy()));
        return m;
    }

    static MutableComponent literal(String text) { return new MutableComponent(new PlainTextContents(text)); }

    static MutableComponent empty() { return literal(""); }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, args));
    }
}
