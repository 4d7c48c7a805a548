// Stand-in for FML's FMLLoader: the versions and side of this host.
package net.neoforged.fml.loading;

public final class FMLLoader {
    /**
     * Fixed here; NeoForge fills these at launch.
     */
    private static final VersionInfo VERSION = new VersionInfo("21.1.77", "4.0.29", "1.21.1", "20240808.144430");

    private FMLLoader() {}

    public static VersionInfo versionInfo() { return VERSION; }
}
