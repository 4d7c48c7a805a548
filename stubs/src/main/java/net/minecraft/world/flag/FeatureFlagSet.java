// Stand-in for Minecraft's FeatureFlagSet: a set of feature flags (by id).
package net.minecraft.world.flag;

import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public final class FeatureFlagSet {
    /**
     * Holds flag ids in a plain set; the game keeps a bitmask over a flag universe.
     */
    private final Set<ResourceLocation> flags;

    FeatureFlagSet(Set<ResourceLocation> flags) { this.flags = Set.copyOf(flags); }

    public boolean isSubsetOf(FeatureFlagSet other) { return other.flags.containsAll(flags); }

    @Override public boolean equals(Object o) { return o instanceof FeatureFlagSet f && f.flags.equals(flags); }
    @Override public int hashCode() { return flags.hashCode(); }
    @Override public String toString() { return "FeatureFlagSet" + flags; }
}
