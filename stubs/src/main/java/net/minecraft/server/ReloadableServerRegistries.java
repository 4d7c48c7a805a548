// Stand-in for Minecraft's ReloadableServerRegistries: the loot tables and other reloadable registries.
package net.minecraft.server;

import net.minecraft.core.RegistryAccess;

public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {}

    public record Holder(RegistryAccess.Frozen access) {
        public RegistryAccess.Frozen get() { return access; }
    }
}
