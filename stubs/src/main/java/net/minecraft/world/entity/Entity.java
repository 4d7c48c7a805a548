// Stand-in for Minecraft's Entity: id, type, level, position and motion; no physics or AI.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = IDS.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    /** Ticks this entity has lived. */
    public int tickCount;
    private boolean removed;
    /**
     * Starts true, where Minecraft's Entity starts with onGround false.
     */
    private boolean onGround = true;
    private boolean noGravity;
    private boolean shiftKeyDown;
    private Component customName;
    private Entity vehicle;
    protected final RandomSource random = RandomSource.create();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public RandomSource getRandom() { return random; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public float getYRot() { return yRot; }
    public void setYRot(float r) { yRot = r; }
    public float getXRot() { return xRot; }
    public void setXRot(float r) { xRot = r; }
    public float getBbWidth() { return type.width(); }
    public float getBbHeight() { return type.height(); }
    public float getEyeHeight() { return getBbHeight() * 0.85f; }
    public Vec3 getEyePosition() { return new Vec3(x, y + getEyeHeight(), z); }

    /** The unit vector this entity looks along (from its pitch and yaw). */
    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double c = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * c, -Math.sin(pitch), Math.cos(yaw) * c);
    }

    /** The horizontal direction this entity faces. */
    public net.minecraft.core.Direction getDirection() { return net.minecraft.core.Direction.fromYRot(yRot); }

    /**
     * The first non-air block along the look from the eyes within the distance, or a miss at the end of the
     * ray. Blocks are whole cubes here; fluids count only when asked for.
     */
    public net.minecraft.world.phys.HitResult pick(double distance, float partialTicks, boolean fluids) {
        Vec3 from = getEyePosition();
        Vec3 look = getLookAngle();
        Vec3 to = from.add(look.scale(distance));
        if (level != null) {
            int bx = (int) Math.floor(from.x), by = (int) Math.floor(from.y), bz = (int) Math.floor(from.z);
            int sx = look.x > 0 ? 1 : -1, sy = look.y > 0 ? 1 : -1, sz = look.z > 0 ? 1 : -1;
            double tdx = look.x == 0 ? Double.MAX_VALUE : Math.abs(1.0 / look.x);
            double tdy = look.y == 0 ? Double.MAX_VALUE : Math.abs(1.0 / look.y);
            double tdz = look.z == 0 ? Double.MAX_VALUE : Math.abs(1.0 / look.z);
            double tx = look.x == 0 ? Double.MAX_VALUE : ((sx > 0 ? bx + 1 - from.x : from.x - bx) * tdx);
            double ty = look.y == 0 ? Double.MAX_VALUE : ((sy > 0 ? by + 1 - from.y : from.y - by) * tdy);
            double tz = look.z == 0 ? Double.MAX_VALUE : ((sz > 0 ? bz + 1 - from.z : from.z - bz) * tdz);
            double t = 0;
            net.minecraft.core.Direction face = net.minecraft.core.Direction.UP;
            while (t <= distance) {
                BlockPos pos = new BlockPos(bx, by, bz);
                net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
                boolean fluid = !state.getFluidState().isEmpty();
                if (!state.isAir() && (!fluid || fluids)) {
                    return new net.minecraft.world.phys.BlockHitResult(from.add(look.scale(t)), face, pos, false);
                }
                if (tx <= ty && tx <= tz) {
                    t = tx; tx += tdx; bx += sx;
                    face = sx > 0 ? net.minecraft.core.Direction.WEST : net.minecraft.core.Direction.EAST;
                } else if (ty <= tz) {
                    t = ty; ty += tdy; by += sy;
                    face = sy > 0 ? net.minecraft.core.Direction.DOWN : net.minecraft.core.Direction.UP;
                } else {
                    t = tz; tz += tdz; bz += sz;
                    face = sz > 0 ? net.minecraft.core.Direction.NORTH : net.minecraft.core.Direction.SOUTH;
                }
            }
        }
        // A miss here faces the yaw's horizontal direction, while Minecraft's block clip picks the
        // direction nearest the ray's axis.
        return net.minecraft.world.phys.BlockHitResult.miss(to, net.minecraft.core.Direction.fromYRot(yRot), BlockPos.containing(to));
    }
    public boolean fireImmune() { return type.fireImmune(); }

    /** The stack creative pick-block gives for this entity; plain entities give none. */
    public net.minecraft.world.item.ItemStack getPickResult() { return null; }

    public void setPos(double nx, double ny, double nz) {
        x = nx;
        y = ny;
        z = nz;
    }

    public void moveTo(double nx, double ny, double nz) { setPos(nx, ny, nz); }

    public AABB getBoundingBox() {
        double w = getBbWidth() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(double dx, double dy, double dz) { deltaMovement = new Vec3(dx, dy, dz); }
    public boolean onGround() { return onGround; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean g) { noGravity = g; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean s) { shiftKeyDown = s; }
    public boolean isSpectator() { return false; }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity e) { return distanceToSqr(e.x, e.y, e.z); }

    public boolean isRemoved() { return removed; }
    public boolean isAlive() { return !removed; }
    public void discard() { remove(); }

    public void remove() {
        removed = true;
        if (vehicle != null) vehicle = null;
        if (level != null) level.removeEntity(this);
    }

    public Component getName() { return customName != null ? customName : type.getDescription(); }
    public Component getDisplayName() { return getName(); }

    public Entity getVehicle() { return vehicle; }

    public boolean startRiding(Entity v, boolean force) {
        if (v == this || v == null) return false;
        // Only records the vehicle and ignores the force flag; unlike Minecraft, the vehicle gets
        // no passenger entry and no riding checks run.
        vehicle = v;
        return true;
    }

    public void stopRiding() { vehicle = null; }

    /** Where a passenger of this entity sits: on top of it. */
    public Vec3 getPassengerRidingPosition(Entity passenger) { return position().add(0, getBbHeight(), 0); }

    /** Moves a passenger to where it sits on this entity (each tick, while it rides). */
    public void positionRider(Entity passenger) {
        Vec3 p = getPassengerRidingPosition(passenger);
        passenger.setPos(p.x, p.y, p.z);
    }

    /** Writes this entity's id, position and custom name (Mojang writes far more). */
    public boolean saveAsPassenger(CompoundTag tag) {
        if (removed) return false;
        tag.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
        saveWithoutId(tag);
        return true;
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Writes the position under separate x, y and z keys, where Minecraft's Entity stores a
        // Pos list.
        tag.putDouble("x", x);
        tag.putDouble("y", y);
        tag.putDouble("z", z);
        tag.putFloat("yRot", yRot);
        // Keeps only the name's plain text, while Minecraft serializes the whole component.
        if (customName != null) tag.putString("CustomName", customName.getString());
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        setPos(tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z"));
        yRot = tag.getFloat("yRot");
        if (tag.contains("CustomName")) customName = Component.literal(tag.getString("CustomName"));
        readAdditionalSaveData(tag);
    }

    protected void addAdditionalSaveData(CompoundTag tag) {}
    protected void readAdditionalSaveData(CompoundTag tag) {}

    /** One game tick; plain entities only move by their motion. */
    public void tick() {
        tickCount++;
        // Minecraft's Entity.tick does not apply the motion itself; this stub moves the entity by
        // its motion with no collision.
        if (deltaMovement != Vec3.ZERO) setPos(x + deltaMovement.x, y + deltaMovement.y, z + deltaMovement.z);
    }

    @Override public String toString() { return getClass().getSimpleName() + "[" + BuiltInRegistries.ENTITY_TYPE.getKey(type) + " #" + id + "]"; }
}
