// Stand-in for Minecraft's DefaultAttributes: the attribute supplier of each living entity type.
// Every living type the stand-in registers gets its vanilla attributes (the living, mob and monster bases and its own values).
package net.minecraft.world.entity.ai.attributes;

import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public final class DefaultAttributes {
    private DefaultAttributes() {}

    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS = new IdentityHashMap<>();

    /** LivingEntity.createLivingAttributes: every living entity has these. */
    private static AttributeSupplier.Builder living() {
        // Only six living attributes here; the game's base set also holds others, such as scale,
        // gravity and step height, which this stub never registers.
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS).add(Attributes.JUMP_STRENGTH);
    }

    /** Mob.createMobAttributes: a follow range of 16. */
    private static AttributeSupplier.Builder mob() { return living().add(Attributes.FOLLOW_RANGE, 16.0); }

    /** Monster.createMonsterAttributes: a mob that attacks (2 by default). */
    private static AttributeSupplier.Builder monster() { return mob().add(Attributes.ATTACK_DAMAGE); }

    static {
        SUPPLIERS.put(EntityType.PLAYER, living().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1f).add(Attributes.ATTACK_SPEED).build());
        SUPPLIERS.put(EntityType.PIG, mob().add(Attributes.MAX_HEALTH, 10.0).add(Attributes.MOVEMENT_SPEED, 0.25).build());
        SUPPLIERS.put(EntityType.COW, mob().add(Attributes.MAX_HEALTH, 10.0).add(Attributes.MOVEMENT_SPEED, 0.2f).build());
        SUPPLIERS.put(EntityType.CAT, mob().add(Attributes.MAX_HEALTH, 10.0).add(Attributes.MOVEMENT_SPEED, 0.3f).add(Attributes.ATTACK_DAMAGE, 3.0).build());
        SUPPLIERS.put(EntityType.OCELOT, mob().add(Attributes.MAX_HEALTH, 10.0).add(Attributes.MOVEMENT_SPEED, 0.3f).add(Attributes.ATTACK_DAMAGE, 3.0).build());
        SUPPLIERS.put(EntityType.ZOMBIE, monster().add(Attributes.FOLLOW_RANGE, 35.0).add(Attributes.MOVEMENT_SPEED, 0.23f)
                .add(Attributes.ATTACK_DAMAGE, 3.0).add(Attributes.ARMOR, 2.0).build());
        SUPPLIERS.put(EntityType.GHAST, mob().add(Attributes.MAX_HEALTH, 10.0).add(Attributes.FOLLOW_RANGE, 100.0).build());
        SUPPLIERS.put(EntityType.ENDER_DRAGON, mob().add(Attributes.MAX_HEALTH, 200.0).build());
        SUPPLIERS.put(EntityType.WITHER, monster().add(Attributes.MAX_HEALTH, 300.0).add(Attributes.MOVEMENT_SPEED, 0.6f)
                .add(Attributes.FOLLOW_RANGE, 40.0).add(Attributes.ARMOR, 4.0).build());
    }

    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) { return SUPPLIERS.get(type); }

    /**
     * Only the nine types put above give true; any other living type, which has a supplier in the
     * game, keeps a max health of 20 in this stub's LivingEntity.
     */
    public static boolean hasSupplier(EntityType<?> type) { return SUPPLIERS.containsKey(type); }
}
