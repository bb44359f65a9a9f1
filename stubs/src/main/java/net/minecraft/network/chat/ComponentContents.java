// Stand-in for Minecraft's chat component contents.
package net.minecraft.network.chat;

public interface ComponentContents {
    String text();
}
