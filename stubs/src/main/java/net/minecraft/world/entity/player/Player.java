// Stand-in for Minecraft's Player: inventory, menus, experience, food and profile; no movement.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final GameProfile gameProfile;
    private final FoodData foodData = new FoodData();
    private final Abilities abilities = new Abilities();
    private final net.minecraft.world.item.ItemCooldowns cooldowns = new net.minecraft.world.item.ItemCooldowns();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public int experienceLevel;
    public float experienceProgress;
    public int totalExperience;

    protected Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        setUUID(profile.getId());
        this.inventoryMenu = new InventoryMenu(inventory, this);
        this.containerMenu = inventoryMenu;
    }

    public Inventory getInventory() { return inventory; }
    public GameProfile getGameProfile() { return gameProfile; }
    @Override public Component getName() { return Component.literal(gameProfile.getName()); }
    public FoodData getFoodData() { return foodData; }
    public Abilities getAbilities() { return abilities; }
    public net.minecraft.world.item.ItemCooldowns getCooldowns() { return cooldowns; }
    @Override public ItemStack getOffhandItem() { return inventory.offhand.get(0); }
    @Override public ItemStack getMainHandItem() { return inventory.getSelected(); }

    public abstract boolean isCreative();
    public abstract boolean hasPermissions(int level);
    public abstract void displayClientMessage(Component message, boolean actionBar);

    public void sendSystemMessage(Component message) { displayClientMessage(message, false); }

    /** Drops the stack as an item entity at the player. */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        if (stack.isEmpty()) return null;
        // No motion or pickup delay is set here, while the game gives a dropped item both and
        // spawns it just below the player's eyes.
        ItemEntity e = new ItemEntity(level(), getX(), getY() + 1.3, getZ(), stack);
        e.setThrower(this);
        level().addFreshEntity(e);
        return e;
    }

    public ItemStack eat(Level level, ItemStack food) {
        FoodProperties fp = food.get(DataComponents.FOOD);
        if (fp != null) {
            foodData.eat(fp);
            // The stack shrinks even for a creative player, whose food the game keeps, and no
            // sound or food effect follows here.
            food.shrink(1);
        }
        return food;
    }

    public void closeContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    public int getXpNeededForNextLevel() {
        return experienceLevel >= 30 ? 112 + (experienceLevel - 30) * 9
                : experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    public void giveExperiencePoints(int points) {
        experienceProgress += (float) points / getXpNeededForNextLevel();
        totalExperience = Math.max(0, totalExperience + points);
        while (experienceProgress < 0) {
            float p = experienceProgress * getXpNeededForNextLevel();
            if (experienceLevel > 0) {
                giveExperienceLevels(-1);
                experienceProgress = 1 + p / getXpNeededForNextLevel();
            } else {
                giveExperienceLevels(-1);
                experienceProgress = 0;
            }
        }
        while (experienceProgress >= 1) {
            experienceProgress = (experienceProgress - 1) * getXpNeededForNextLevel();
            giveExperienceLevels(1);
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    public void giveExperienceLevels(int levels) {
        experienceLevel = Math.max(0, experienceLevel + levels);
        if (experienceLevel == 0) {
            experienceProgress = 0;
            totalExperience = 0;
        }
    }
}
