// Stand-in for Minecraft's DefaultAttributes: the attribute supplier of each living entity type.
// Every living type the stand-in registers gets the attributes a mob has, at their default values.
package net.minecraft.world.entity.ai.attributes;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public final class DefaultAttributes {
    private DefaultAttributes() {}

    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS = new IdentityHashMap<>();

    private static AttributeSupplier mobDefaults() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS).add(Attributes.JUMP_STRENGTH)
                .add(Attributes.FOLLOW_RANGE).add(Attributes.ATTACK_DAMAGE)
                .build();
    }

    static {
        SUPPLIERS.put(EntityType.PLAYER, AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS).add(Attributes.JUMP_STRENGTH)
                .add(Attributes.ATTACK_DAMAGE).add(Attributes.ATTACK_SPEED).build());
        for (EntityType<? extends LivingEntity> t : List.of(EntityType.PIG, EntityType.COW, EntityType.CAT, EntityType.OCELOT,
                EntityType.ZOMBIE, EntityType.GHAST, EntityType.ENDER_DRAGON, EntityType.WITHER)) {
            SUPPLIERS.put(t, mobDefaults());
        }
    }

    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) { return SUPPLIERS.get(type); }

    public static boolean hasSupplier(EntityType<?> type) { return SUPPLIERS.containsKey(type); }
}
