// Stand-in for Minecraft's resource: a file on the class path.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

public record Resource(String path) {
    public InputStream open() throws IOException {
        InputStream in = Resource.class.getClassLoader().getResourceAsStream(path);
        if (in == null) throw new IOException("Missing resource " + path);
        return in;
    }
}
