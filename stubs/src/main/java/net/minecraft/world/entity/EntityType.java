// Stand-in for Minecraft's EntityType: a registered entity kind with its factory and size.
package net.minecraft.world.entity;

import java.util.Optional;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Registers only eleven entity types, and pigs, cats and ocelots are built as plain Mob instances
 * rather than Minecraft's own classes for them.
 */
public final class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = register("player", null, MobCategory.MISC, 0.6f, 1.8f);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new, MobCategory.MISC, 0.25f, 0.25f);
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb", ExperienceOrb::new, MobCategory.MISC, 0.5f, 0.5f);
    public static final EntityType<Mob> PIG = register("pig", Mob::new, MobCategory.CREATURE, 0.9f, 0.9f);
    public static final EntityType<net.minecraft.world.entity.animal.Cow> COW = register("cow", net.minecraft.world.entity.animal.Cow::new, MobCategory.CREATURE, 0.9f, 1.4f);
    public static final EntityType<Mob> CAT = register("cat", Mob::new, MobCategory.CREATURE, 0.6f, 0.7f);
    public static final EntityType<Mob> OCELOT = register("ocelot", Mob::new, MobCategory.CREATURE, 0.6f, 0.7f);
    public static final EntityType<Zombie> ZOMBIE = register("zombie", Zombie::new, MobCategory.MONSTER, 0.6f, 1.95f);
    public static final EntityType<Ghast> GHAST = register("ghast", Ghast::new, MobCategory.MONSTER, 4f, 4f).fireImmune(true);
    public static final EntityType<EnderDragon> ENDER_DRAGON = register("ender_dragon", EnderDragon::new, MobCategory.MONSTER, 16f, 8f).fireImmune(true);
    public static final EntityType<WitherBoss> WITHER = register("wither", WitherBoss::new, MobCategory.MONSTER, 0.9f, 3.5f).fireImmune(true);

    private final Factory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;
    private boolean fireImmune;

    private EntityType(Factory<T> factory, MobCategory category, float width, float height) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
    }

    private static <T extends Entity> EntityType<T> register(String id, Factory<T> f, MobCategory c, float w, float h) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, id, new EntityType<>(f, c, w, h));
    }

    private EntityType<T> fireImmune(boolean f) {
        fireImmune = f;
        return this;
    }

    public boolean fireImmune() { return fireImmune; }
    public net.minecraft.core.Holder<EntityType<?>> builtInRegistryHolder() { return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(this); }
    public boolean is(net.minecraft.tags.TagKey<EntityType<?>> tag) { return builtInRegistryHolder().is(tag); }

    /** The loot table mobs of this type drop: entities/<path>. */
    public net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable> getDefaultLootTable() {
        return net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.LOOT_TABLE,
                BuiltInRegistries.ENTITY_TYPE.getKey(this).withPrefix("entities/"));
    }

    public float width() { return width; }
    public float height() { return height; }
    public MobCategory getCategory() { return category; }
    public String getDescriptionId() { return BuiltInRegistries.ENTITY_TYPE.getKey(this).toLanguageKey("entity"); }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    public T create(Level level) { return factory == null ? null : factory.create(this, level); }

    /** Creates the entity named by the tag's "id" and loads the tag into it. */
    public static Optional<Entity> create(CompoundTag tag, Level level) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) return Optional.empty();
        Entity e = BuiltInRegistries.ENTITY_TYPE.get(id).create(level);
        if (e == null) return Optional.empty();
        e.load(tag);
        return Optional.of(e);
    }

    /**
     * Gives "entity." plus the id with its colon, unlike Minecraft's EntityType, which returns the
     * dotted description id.
     */
    @Override public String toString() { return "entity." + BuiltInRegistries.ENTITY_TYPE.getKey(this); }

    public interface Factory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
