// Stand-in for Minecraft's RepositorySource: offers packs to the pack repository each time it is scanned.
package net.minecraft.server.packs.repository;

import java.util.function.Consumer;

@FunctionalInterface
public interface RepositorySource {
    void loadPacks(Consumer<Pack> onLoad);
}
