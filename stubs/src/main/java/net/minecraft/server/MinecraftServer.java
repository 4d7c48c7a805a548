// Stand-in for Minecraft's MinecraftServer: one overworld, the player list, data-driven registries,
// tags, recipes and loot tables loaded from the packs, and the tick; no networking or chunk storage.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import java.io.Reader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.function.Function;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import standin.HostHooks;

public class MinecraftServer {
    private final Path worldDir;
    private final HostHooks host;
    private final PlayerList playerList = new PlayerList(this);
    private final RecipeManager recipeManager = new RecipeManager();
    private final GameRules gameRules = new GameRules();
    private final Map<UUID, Integer> permissions = new HashMap<>();
    /**
     * Tasks given to execute always wait here for the next tick or managedBlock, even when queued
     * from the server thread, whereas the game's execute runs such a task at once on that thread.
     */
    private final Queue<Runnable> tasks = new java.util.concurrent.ConcurrentLinkedQueue<>();
    private final Function<MinecraftServer, List<MultiPackResourceManager.PackRoot>> packs;
    /**
     * Null until reloadResources first runs, as is the empty registry access above; the game
     * builds the server with its resources already loaded.
     */
    private MultiPackResourceManager resourceManager;
    private RegistryAccess.Frozen registryAccess = RegistryAccess.of(Map.of());
    private final StructureTemplateManager structureManager = new StructureTemplateManager(this);
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final PackRepository packRepository = new PackRepository();
    private net.minecraft.commands.Commands commands;
    private net.minecraft.world.item.alchemy.PotionBrewing potionBrewing;
    private final ServerLevel overworld;
    private int tickCount;
    private boolean running = true;

    /** @param packs the data packs to load, in order (classpath first, world data packs on top) */
    public MinecraftServer(Path worldDir, HostHooks host, Function<MinecraftServer, List<MultiPackResourceManager.PackRoot>> packs) {
        this.worldDir = worldDir;
        this.host = host;
        this.packs = packs;
        Bootstrap.bootStrap();
        this.overworld = new ServerLevel(this);
    }

    public HostHooks host() { return host; }
    public PlayerList getPlayerList() { return playerList; }
    public ServerLevel overworld() { return overworld; }
    public RegistryAccess.Frozen registryAccess() { return registryAccess; }
    public ReloadableServerRegistries.Holder reloadableRegistries() { return new ReloadableServerRegistries.Holder(registryAccess); }
    public RecipeManager getRecipeManager() { return recipeManager; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public StructureTemplateManager getStructureManager() { return structureManager; }
    public GameRules getGameRules() { return gameRules; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public PackRepository getPackRepository() { return packRepository; }

    public net.minecraft.commands.Commands getCommands() {
        if (commands == null) commands = new net.minecraft.commands.Commands();
        return commands;
    }

    /** The server's own command source (permission level 4, no player). */
    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
        return new net.minecraft.commands.CommandSourceStack(this, null, 4);
    }

    /** The brewing table: the vanilla container mixes over the registered potions, built once. */
    public net.minecraft.world.item.alchemy.PotionBrewing potionBrewing() {
        if (potionBrewing == null) {
            net.minecraft.world.item.alchemy.PotionBrewing.Builder b = new net.minecraft.world.item.alchemy.PotionBrewing.Builder(net.minecraft.world.flag.FeatureFlags.DEFAULT_FLAGS);
            net.minecraft.world.item.alchemy.PotionBrewing.addVanillaMixes(b);
            potionBrewing = b.build();
        }
        return potionBrewing;
    }
    public int getTickCount() { return tickCount; }
    public Path getWorldPath(LevelResource r) { return worldDir.resolve(r.id()).normalize(); }
    public Path getServerDirectory() { return worldDir.getParent() == null ? worldDir : worldDir.getParent().getParent(); }

    /** Runs the task on the server thread: queued and run at the start of the next tick. */
    public void execute(Runnable r) { tasks.add(r); }

    /** Runs queued tasks on this (the server) thread until the condition holds. */
    public void managedBlock(java.util.function.BooleanSupplier done) {
        while (!done.getAsBoolean()) {
            Runnable r = tasks.poll();
            if (r != null) r.run();
            else Thread.onSpinWait();
        }
    }

    public int getProfilePermissions(GameProfile profile) { return permissions.getOrDefault(profile.getId(), 0); }
    public void setPermissionLevel(UUID player, int level) { permissions.put(player, level); }

    /** Selects the given repository packs and reads the data again (at once; the future is already done). */
    public java.util.concurrent.CompletableFuture<Void> reloadResources(java.util.Collection<String> selectedIds) {
        packRepository.setSelected(selectedIds);
        try {
            reloadResources();
            return java.util.concurrent.CompletableFuture.completedFuture(null);
        } catch (RuntimeException e) {
            return java.util.concurrent.CompletableFuture.failedFuture(e);
        }
    }

    /** Reads registries, tags, recipes, loot tables and advancements from the packs again. */
    public void reloadResources() {
        List<MultiPackResourceManager.PackRoot> roots = new ArrayList<>();
        List<MultiPackResourceManager.PackRoot> top = new ArrayList<>();
        for (Pack p : packRepository.getSelectedPacks()) {
            MultiPackResourceManager.PackRoot root = new MultiPackResourceManager.PackRoot(p.getId(), p.open().root());
            (p.getDefaultPosition() == Pack.Position.BOTTOM ? roots : top).add(root);
        }
        roots.addAll(packs.apply(this));
        roots.addAll(top);
        resourceManager = new MultiPackResourceManager(PackType.SERVER_DATA, roots);
        Map<ResourceKey<?>, Registry<?>> dynamic = new LinkedHashMap<>();
        dynamic.put(Registries.BIOME, load(Registries.BIOME, "worldgen/biome", j -> new Biome(j.getAsJsonObject())));
        MappedRegistry<StructureTemplatePool> pools = load(Registries.TEMPLATE_POOL, "worldgen/template_pool", StructureTemplatePool::fromJson);
        dynamic.put(Registries.TEMPLATE_POOL, pools);
        dynamic.put(Registries.STRUCTURE, load(Registries.STRUCTURE, "worldgen/structure", j -> Structure.fromJson(j.getAsJsonObject(), pools.asLookup())));
        dynamic.put(Registries.LOOT_TABLE, load(Registries.LOOT_TABLE, "loot_table", LootTable::fromJson));
        dynamic.put(Registries.ENCHANTMENT, load(Registries.ENCHANTMENT, "enchantment", net.minecraft.world.item.enchantment.Enchantment::fromJson));
        dynamic.put(Registries.DAMAGE_TYPE, load(Registries.DAMAGE_TYPE, "damage_type", net.minecraft.world.damagesource.DamageType::fromJson));
        dynamic.put(Registries.BANNER_PATTERN, load(Registries.BANNER_PATTERN, "banner_pattern", net.minecraft.world.level.block.entity.BannerPattern::fromJson));
        dynamic.put(Registries.TRIM_PATTERN, load(Registries.TRIM_PATTERN, "trim_pattern", net.minecraft.world.item.armortrim.TrimPattern::fromJson));
        dynamic.put(Registries.JUKEBOX_SONG, load(Registries.JUKEBOX_SONG, "jukebox_song", net.minecraft.world.item.JukeboxSong::fromJson));
        dynamic.put(Registries.PAINTING_VARIANT, load(Registries.PAINTING_VARIANT, "painting_variant", net.minecraft.world.entity.decoration.PaintingVariant::fromJson));
        registryAccess = RegistryAccess.of(dynamic);
        for (Registry<?> r : BuiltInRegistries.all()) TagLoader.loadInto(resourceManager, (MappedRegistry<?>) r);
        for (Registry<?> r : dynamic.values()) TagLoader.loadInto(resourceManager, (MappedRegistry<?>) r);
        Map<ResourceLocation, JsonElement> recipes = new LinkedHashMap<>();
        readJson("recipe").forEach(recipes::put);
        recipeManager.apply(recipes);
        advancements.apply(readJson("advancement"));
        // NeoForge: mods add reload listeners at each data load; they run once the data above is read.
        net.neoforged.neoforge.event.AddReloadListenerEvent reload = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.AddReloadListenerEvent());
        // Only listeners that are ResourceManagerReloadListeners are run, after all other data is
        // read; the game runs every added listener as part of the reload itself.
        for (net.minecraft.server.packs.resources.PreparableReloadListener l : reload.getListeners()) {
            if (l instanceof net.minecraft.server.packs.resources.ResourceManagerReloadListener r) r.onResourceManagerReload(resourceManager);
        }
    }

    private <T> MappedRegistry<T> load(ResourceKey<Registry<T>> key, String dir, Function<JsonElement, T> parse) {
        MappedRegistry<T> reg = new MappedRegistry<>(key);
        readJson(dir).forEach((id, json) -> reg.register(ResourceKey.create(key, id), parse.apply(json)));
        return reg;
    }

    /** Every JSON file under data/<ns>/<dir>/, keyed by its id (path below dir, without .json). */
    public Map<ResourceLocation, JsonElement> readJson(String dir) {
        Map<ResourceLocation, JsonElement> out = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, Resource> e : resourceManager.listResources(dir, id -> id.getPath().endsWith(".json")).entrySet()) {
            String p = e.getKey().getPath();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(e.getKey().getNamespace(), p.substring(dir.length() + 1, p.length() - 5));
            try (Reader r = e.getValue().openAsReader()) {
                out.put(id, JsonParser.parseReader(r));
            } catch (Exception ex) {
                org.slf4j.LoggerFactory.getLogger(MinecraftServer.class).error("Couldn't parse data file {} from {}", id, e.getKey(), ex);
            }
        }
        return out;
    }

    /** Adds the player to the world (the login; the launcher fires the login event). */
    public ServerPlayer placeNewPlayer(GameProfile profile) {
        ServerPlayer p = new ServerPlayer(this, overworld, profile);
        playerList.getPlayers().add(p);
        return p;
    }

    /** The logout: the player's menu closed, its advancements saved. */
    public void removePlayer(ServerPlayer p) {
        p.closeContainer();
        p.getAdvancements().save();
        playerList.getPlayers().remove(p);
    }

    /** One server tick: queued tasks, tick events, the level and each player (its advancements sent to its client). */
    public void tickServer() {
        for (Runnable r; (r = tasks.poll()) != null;) r.run();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        tickCount++;
        overworld.advanceTime();
        overworld.tickEntities();
        for (ServerPlayer p : new ArrayList<>(playerList.getPlayers())) {
            // Pre and Post fire back to back with nothing between them, whereas in the game the
            // player's own tick runs between the two events.
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(p));
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(p));
            p.getAdvancements().flushDirty(p);
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    public void halt() { running = false; }

    /**
     * The flag is ignored in this stub; in the game, passing true also waits for the server thread
     * to finish.
     */
    public void halt(boolean waitForServer) { halt(); }
}
