// Stand-in for Minecraft's mutable chat component (contents plus appended siblings).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;


public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();

    public MutableComponent(ComponentContents contents) { this.contents = contents; }

    @Override
    public ComponentContents getContents() { return contents; }

    @Override
    public List<Component> getSiblings() { return siblings; }

    public MutableComponent append(Component c) {
        siblings.add(c);
        return this;
    }

    public MutableComponent append(String s) { return append(Component.literal(s)); }

    /**
     * Gives the plain text, where Minecraft prints a debug form naming contents and siblings.
     */
    @Override
    public String toString() { return getString(); }
}
