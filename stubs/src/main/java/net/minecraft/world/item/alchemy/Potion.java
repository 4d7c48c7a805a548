// Stand-in for Minecraft's Potion: a registered potion type with its effects.
package net.minecraft.world.item.alchemy;

import java.util.List;
import net.minecraft.world.effect.MobEffectInstance;

public class Potion {
    private final String name;
    private final List<MobEffectInstance> effects;

    public Potion(String name, MobEffectInstance... effects) {
        this.name = name;
        this.effects = List.of(effects);
    }

    /** The translation key of a potion-holding item: the prefix plus the potion's name, or "empty". */
    public static String getName(java.util.Optional<net.minecraft.core.Holder<Potion>> potion, String prefix) {
        if (potion.isPresent()) {
            String n = potion.get().value().name;
            if (n != null) return prefix + n;
            return prefix + potion.get().unwrapKey().map(k -> k.location().getPath()).orElse("empty");
        }
        return prefix + "empty";
    }
    public List<MobEffectInstance> getEffects() { return effects; }
}
