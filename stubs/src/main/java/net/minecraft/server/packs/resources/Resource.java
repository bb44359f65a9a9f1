// Stand-in for Minecraft's resource: a file on the class path.
package net.minecraft.server.packs.resources;


/**
 * Unlike the game's Resource, this one has no way to open the file.
 */
public record Resource(String path) {
}
