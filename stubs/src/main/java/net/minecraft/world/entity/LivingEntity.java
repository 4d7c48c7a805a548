// Stand-in for Minecraft's LivingEntity: health, hands, move input and last attacker; no AI.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    private float health;
    private float maxHealth = 20f;
    private ItemStack mainHand = ItemStack.EMPTY;
    private LivingEntity lastHurtByMob;
    private LivingEntity lastHurtMob;
    protected boolean jumping;
    public float xxa;
    public float yya;
    public float zza;

    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        health = maxHealth;
    }

    public float getHealth() { return health; }
    public void setHealth(float h) { health = Math.max(0, Math.min(h, maxHealth)); }
    public float getMaxHealth() { return maxHealth; }
    public void heal(float h) { setHealth(health + h); }
    public boolean isDeadOrDying() { return health <= 0; }
    @Override public boolean isAlive() { return super.isAlive() && !isDeadOrDying(); }

    public ItemStack getMainHandItem() { return mainHand; }
    public void setMainHandItem(ItemStack s) { mainHand = s; }
    public boolean isUsingItem() { return false; }

    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public void setLastHurtByMob(LivingEntity e) { lastHurtByMob = e; }
    public LivingEntity getLastHurtMob() { return lastHurtMob; }
    public void setLastHurtMob(Entity e) { lastHurtMob = e instanceof LivingEntity le ? le : null; }

    @Override protected void addAdditionalSaveData(CompoundTag tag) { tag.putFloat("Health", health); }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { if (tag.contains("Health")) health = tag.getFloat("Health"); }
}
