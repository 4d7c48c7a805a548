// Stand-in for net.minecraft.server.packs.repository.RepositorySource.
package net.minecraft.server.packs.repository;

public class RepositorySource {
}
