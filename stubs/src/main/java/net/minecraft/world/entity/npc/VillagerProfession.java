// Stand-in for Minecraft's VillagerProfession: a registered villager job (by name); no work stations or sounds.
package net.minecraft.world.entity.npc;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public record VillagerProfession(String name) {
    public static final VillagerProfession NONE = Registry.register(BuiltInRegistries.VILLAGER_PROFESSION, "none", new VillagerProfession("none"));

    @Override public String toString() { return name; }
}
