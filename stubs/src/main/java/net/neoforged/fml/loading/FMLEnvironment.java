// Stand-in for FML's environment: this host is one process with a client.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /**
     * Fixed to client here; FML sets it from how the game was launched.
     */
    public static Dist dist = Dist.CLIENT;
    public static boolean production = false;

    private FMLEnvironment() {}
}
