// Stand-in for FML's paths: GAMEDIR is set by the launcher, CONFIGDIR is config/ under it.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config");

    /**
     * Defaults to run; FML has no such default and takes the game directory from the launch.
     */
    private static Path gameDir = Path.of("run");
    private final String relative;

    FMLPaths(String relative) { this.relative = relative; }

    public static void setGameDir(Path dir) { gameDir = dir; }

    public Path get() { return relative.isEmpty() ? gameDir : gameDir.resolve(relative); }
}
