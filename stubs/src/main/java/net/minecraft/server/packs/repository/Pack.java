// Stand-in for net.minecraft.server.packs.repository.Pack.
package net.minecraft.server.packs.repository;

public class Pack {
}
