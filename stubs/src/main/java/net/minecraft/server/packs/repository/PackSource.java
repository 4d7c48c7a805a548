// Stand-in for net.minecraft.server.packs.repository.PackSource.
package net.minecraft.server.packs.repository;

public class PackSource {
}
