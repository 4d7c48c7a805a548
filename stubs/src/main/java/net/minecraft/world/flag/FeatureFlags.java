// Stand-in for Minecraft's FeatureFlags: the vanilla feature flags and the default set.
package net.minecraft.world.flag;

import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public final class FeatureFlags {
    private FeatureFlags() {}

    public static final ResourceLocation VANILLA = ResourceLocation.withDefaultNamespace("vanilla");

    public static final FeatureFlagSet VANILLA_SET = new FeatureFlagSet(Set.of(VANILLA));
    public static final FeatureFlagSet DEFAULT_FLAGS = VANILLA_SET;
}
