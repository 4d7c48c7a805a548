// Stand-in for Minecraft's Level: blocks, block entities and entities in plain maps; no chunks, light or physics.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(
            ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("dimension")), ResourceLocation.withDefaultNamespace("overworld"));

    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final ResourceKey<Level> dimension;
    private long gameTime;
    /** The time of day in ticks (advances with the game time). */
    protected long dayTime;

    /**
     * clientSide is ignored here; Minecraft keeps it as isClientSide.
     */
    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
    }

    public abstract RegistryAccess registryAccess();
    public abstract RecipeManager getRecipeManager();
    public abstract MinecraftServer getServer();
    public abstract List<? extends Player> players();

    public ResourceKey<Level> dimension() { return dimension; }
    public long getGameTime() { return gameTime; }
    public void advanceTime() {
        gameTime++;
        dayTime++;
    }
    public long getDayTime() { return dayTime; }

    private final net.minecraft.world.scores.Scoreboard scoreboard = new net.minecraft.world.scores.Scoreboard();

    public net.minecraft.world.scores.Scoreboard getScoreboard() { return scoreboard; }

    /** The enabled feature flags: the vanilla set. */
    public net.minecraft.world.flag.FeatureFlagSet enabledFeatures() { return net.minecraft.world.flag.FeatureFlags.DEFAULT_FLAGS; }
    /**
     * Fixed to the overworld's range for every dimension, where Minecraft reads the range from the
     * dimension type.
     */
    public int getMinBuildHeight() { return -64; }
    public int getMaxBuildHeight() { return 320; }

    @Override public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }
    public boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    /** Sets the block and replaces the block entity at the position with the new block's own. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        pos = pos.immutable();
        if (state.isAir() && state.getBlock() == Blocks.AIR) blocks.remove(pos);
        else blocks.put(pos, state);
        blockEntities.remove(pos);
        BlockEntity be = state.getBlock().newBlockEntity(pos, state);
        if (be != null) {
            be.setLevel(this);
            blockEntities.put(pos, be);
        }
        return true;
    }

    /** Replaces the block with air (water stays out of it: no fluid states are kept here). */
    public boolean removeBlock(BlockPos pos, boolean isMoving) { return setBlock(pos, Blocks.AIR.defaultBlockState(), 3); }

    public <T, C> T getCapability(net.neoforged.neoforge.capabilities.BlockCapability<T, C> cap, BlockPos pos, C context) {
        return cap.getCapability(getBlockEntity(pos));
    }

    public boolean mayInteract(Player player, BlockPos pos) { return true; }

    /**
     * Always plains (or an empty biome if plains is not registered), whatever pos is, unlike
     * Minecraft.
     */
    public Holder<Biome> getBiome(BlockPos pos) {
        var reg = registryAccess().registryOrThrow(Registries.BIOME);
        return reg.getHolder(ResourceLocation.withDefaultNamespace("plains")).<Holder<Biome>>map(h -> h)
                .orElseGet(() -> Holder.direct(new Biome()));
    }

    public boolean addFreshEntity(Entity e) {
        e.setLevel(this);
        entities.put(e.getId(), e);
        return true;
    }

    public void removeEntity(Entity e) { entities.remove(e.getId()); }
    public Entity getEntity(int id) { return entities.get(id); }
    public List<Entity> getAllEntities() { return new ArrayList<>(entities.values()); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (type.isInstance(e) && !e.isRemoved() && box.intersects(e.getBoundingBox()) && filter.test(type.cast(e))) out.add(type.cast(e));
        }
        for (Player p : players()) {
            if (type.isInstance(p) && !out.contains(p) && box.intersects(p.getBoundingBox()) && filter.test(type.cast(p))) out.add(type.cast(p));
        }
        return out;
    }

    /**
     * Both overloads are empty here; Minecraft plays or broadcasts the sound.
     */
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public GameRules getGameRules() { return getServer().getGameRules(); }

    /** One tick: every entity ticks, removed ones leave; then each rider (players too) is moved to its seat on its vehicle, or gets off while it sneaks (the game's rideTick). */
    public void tickEntities() {
        for (Entity e : getAllEntities()) if (!e.isRemoved()) e.tick();
        List<Entity> riders = new ArrayList<>(getAllEntities());
        riders.addAll(players());
        for (Entity e : riders) {
            if (e.isRemoved() || e.getVehicle() == null || e.getVehicle().isRemoved()) continue;
            if (e.isShiftKeyDown()) e.stopRiding();
            else e.getVehicle().positionRider(e);
        }
    }
}
