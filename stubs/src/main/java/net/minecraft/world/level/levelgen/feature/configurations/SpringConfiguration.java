// Stand-in for Minecraft's SpringConfiguration: a fluid spring.
package net.minecraft.world.level.levelgen.feature.configurations;

import net.minecraft.world.level.material.FluidState;

public class SpringConfiguration {
    public final FluidState state;

    public SpringConfiguration(FluidState state) {
        this.state = state;
    }
}
