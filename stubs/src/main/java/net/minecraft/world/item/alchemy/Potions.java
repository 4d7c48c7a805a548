// Stand-in for Minecraft's Potions: the one registered potion the code looks up by id (minecraft:water).
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public class Potions {
    static { Registry.register(BuiltInRegistries.POTION, "water", new Potion("water")); }

    private Potions() {}
}
