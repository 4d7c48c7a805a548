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
    public float yBodyRot;
    public float yHeadRot;
    public float yHeadRotO;
    public float xxa;
    public float zza;

    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        if (net.minecraft.world.entity.ai.attributes.DefaultAttributes.hasSupplier(type)) {
            maxHealth = (float) net.minecraft.world.entity.ai.attributes.DefaultAttributes.getSupplier(type).getBaseValue(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
        }
        health = maxHealth;
    }

    public float getHealth() { return health; }
    public void setHealth(float h) { health = Math.max(0, Math.min(h, maxHealth)); }
    public float getMaxHealth() { return maxHealth; }
    public boolean isDeadOrDying() { return health <= 0; }

    /** Kills this entity: LivingDeathEvent is posted, and unless it is cancelled the health drops to 0. */
    public void kill() {
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingDeathEvent(this)).isCanceled()) return;
        health = 0;
    }
    @Override public boolean isAlive() { return super.isAlive() && !isDeadOrDying(); }

    public ItemStack getMainHandItem() { return mainHand; }
    /**
     * Always false in this stub; in Minecraft it is true while an item is in use, as when eating
     * or drawing a bow.
     */
    public boolean isUsingItem() { return false; }
    /** The jump input (the game sets it from the player's input each tick). */
    public void setJumping(boolean jumping) { this.jumping = jumping; }

    private ItemStack offHand = ItemStack.EMPTY;
    private final java.util.Map<net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect>, net.minecraft.world.effect.MobEffectInstance> activeEffects = new java.util.LinkedHashMap<>();
    public boolean swinging;
    public net.minecraft.world.InteractionHand swingingArm;

    public ItemStack getOffhandItem() { return offHand; }

    public ItemStack getItemInHand(net.minecraft.world.InteractionHand hand) {
        return hand == net.minecraft.world.InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
    }

    /** Starts the arm swing animation (only the state is kept here). */
    public void swing(net.minecraft.world.InteractionHand hand) {
        swinging = true;
        swingingArm = hand;
    }

    public java.util.Collection<net.minecraft.world.effect.MobEffectInstance> getActiveEffects() { return activeEffects.values(); }

    public boolean canBreatheUnderwater() { return getType().is(net.minecraft.tags.EntityTypeTags.CAN_BREATHE_UNDER_WATER); }

    /** The entity's size scale (no scale attribute here: always 1). */
    public float getScale() { return 1.0f; }

    /** A passenger sits on top of this entity, at its scaled height. */
    @Override
    public net.minecraft.world.phys.Vec3 getPassengerRidingPosition(Entity passenger) {
        return position().add(0, getBbHeight() * getScale(), 0);
    }

    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public void setLastHurtByMob(LivingEntity e) { lastHurtByMob = e; }
    public LivingEntity getLastHurtMob() { return lastHurtMob; }
    public void setLastHurtMob(Entity e) { lastHurtMob = e instanceof LivingEntity le ? le : null; }

    /**
     * Only the health is saved here; Minecraft also saves effects, attributes and more.
     */
    @Override protected void addAdditionalSaveData(CompoundTag tag) { tag.putFloat("Health", health); }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { if (tag.contains("Health")) health = tag.getFloat("Health"); }
}
