// Stand-in for net.minecraft.world.flag.FeatureFlagSet.
package net.minecraft.world.flag;

public class FeatureFlagSet {
}
