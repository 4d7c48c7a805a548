// Stand-in for Minecraft's ItemEntity: a dropped stack with its age and thrower.
package net.minecraft.world.entity.item;

import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private UUID thrower;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        item = stack;
    }

    public ItemStack getItem() { return item; }
    public int getAge() { return age; }
    public void setThrower(Entity e) { thrower = e == null ? null : e.getUUID(); }

    /** The entity that dropped this stack, if it is still in the level. */
    public Entity getOwner() {
        if (thrower == null || level() == null) return null;
        for (Entity e : level().getAllEntities()) if (e.getUUID().equals(thrower)) return e;
        for (Entity p : level().players()) if (p.getUUID().equals(thrower)) return p;
        return null;
    }

    @Override public void tick() {
        super.tick();
        age++;
        // Only an empty stack discards the entity here; the game also removes an item once its age
        // reaches its lifespan.
        if (item.isEmpty()) discard();
    }
}
