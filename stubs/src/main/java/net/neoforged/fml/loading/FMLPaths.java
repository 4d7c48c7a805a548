// Stand-in for FML's FMLPaths: the game folder (-Dlei.gamedir, default run/) and its config folder.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config"), MODSDIR("mods");

    private final String relative;

    FMLPaths(String relative) { this.relative = relative; }

    public Path get() {
        // Read from a system property on each call here; NeoForge sets it once at launch.
        Path game = Path.of(System.getProperty("lei.gamedir", "run")).toAbsolutePath().normalize();
        return relative.isEmpty() ? game : game.resolve(relative);
    }
}
