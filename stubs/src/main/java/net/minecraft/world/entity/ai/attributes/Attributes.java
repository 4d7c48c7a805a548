// Stand-in for Minecraft's Attributes: the attributes the code names, registered under their 1.21.1 ids.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Attributes {
    private Attributes() {}

    public static final Holder<Attribute> ARMOR = register("generic.armor", 0.0, 0.0, 30.0);
    public static final Holder<Attribute> ARMOR_TOUGHNESS = register("generic.armor_toughness", 0.0, 0.0, 20.0);
    public static final Holder<Attribute> ATTACK_DAMAGE = register("generic.attack_damage", 2.0, 0.0, 2048.0);
    public static final Holder<Attribute> ATTACK_SPEED = register("generic.attack_speed", 4.0, 0.0, 1024.0);
    public static final Holder<Attribute> FOLLOW_RANGE = register("generic.follow_range", 32.0, 0.0, 2048.0);
    public static final Holder<Attribute> JUMP_STRENGTH = register("generic.jump_strength", 0.42, 0.0, 32.0);
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = register("generic.knockback_resistance", 0.0, 0.0, 1.0);
    public static final Holder<Attribute> MAX_HEALTH = register("generic.max_health", 20.0, 1.0, 1024.0);
    public static final Holder<Attribute> MOVEMENT_SPEED = register("generic.movement_speed", 0.7, 0.0, 1024.0);

    /**
     * This stub's Attribute drops the min and max given here, so no value is ever clamped, unlike
     * the game's ranged attributes, which clamp to them.
     */
    private static Holder<Attribute> register(String id, double def, double min, double max) {
        return ((MappedRegistry<Attribute>) BuiltInRegistries.ATTRIBUTE).register(
                ResourceKey.create(Registries.ATTRIBUTE, ResourceLocation.withDefaultNamespace(id)),
                new Attribute("attribute.name." + id, def, min, max));
    }
}
