// Stand-in for Minecraft's ParticleTypes: the particles the code names (nothing is drawn).
package net.minecraft.core.particles;

public final class ParticleTypes {
    private ParticleTypes() {}

    /**
     * Bare markers, unlike Minecraft, where each is a registered SimpleParticleType.
     */
    public static final ParticleOptions HAPPY_VILLAGER = new ParticleOptions() {};
    public static final ParticleOptions ELECTRIC_SPARK = new ParticleOptions() {};
    public static final ParticleOptions SMOKE = new ParticleOptions() {};
}
