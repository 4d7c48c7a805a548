// Stand-in for Minecraft's SpawnEggItem: an item naming the entity type it spawns.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

public class SpawnEggItem extends Item {
    private static final Map<EntityType<?>, SpawnEggItem> BY_ID = new IdentityHashMap<>();

    public SpawnEggItem(EntityType<? extends Mob> type, Properties properties) {
        super(properties);
        BY_ID.put(type, this);
    }

    public static SpawnEggItem byId(EntityType<?> type) { return BY_ID.get(type); }
}
