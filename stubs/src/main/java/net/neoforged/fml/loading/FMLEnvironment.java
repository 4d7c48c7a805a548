// Stand-in for FML's FMLEnvironment: this host runs the client distribution in production.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    private FMLEnvironment() {}

    /**
     * Always CLIENT here; NeoForge sets it at launch.
     */
    public static final Dist dist = Dist.CLIENT;
    public static final boolean production = true;
}
