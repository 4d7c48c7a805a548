// Stand-in for Minecraft's MinecraftServer: one overworld, the player list, data-driven registries,
// tags, recipes and loot tables loaded from the packs, and the tick; no networking or chunk storage.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import java.io.Reader;
import java.nio.file.Path;
import java.util.ArrayDeque;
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
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Function<MinecraftServer, List<MultiPackResourceManager.PackRoot>> packs;
    private MultiPackResourceManager resourceManager;
    private RegistryAccess.Frozen registryAccess = RegistryAccess.of(Map.of());
    private final StructureTemplateManager structureManager = new StructureTemplateManager(this);
    private final ServerLevel overworld;
    private int tickCount;
    private boolean running = true;

    /** @param packs the data packs to load, in order (classpath first, world data packs on top) */
    public MinecraftServer(Path worldDir, HostHooks host, Function<MinecraftServer, List<MultiPackResourceManager.PackRoot>> packs) {
        this.worldDir = worldDir;
        this.host = host;
        this.packs = packs;
        this.overworld = new ServerLevel(this);
    }

    public HostHooks host() { return host; }
    public PlayerList getPlayerList() { return playerList; }
    public ServerLevel overworld() { return overworld; }
    public Iterable<ServerLevel> getAllLevels() { return List.of(overworld); }
    public RegistryAccess.Frozen registryAccess() { return registryAccess; }
    public ReloadableServerRegistries.Holder reloadableRegistries() { return new ReloadableServerRegistries.Holder(registryAccess); }
    public RecipeManager getRecipeManager() { return recipeManager; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public StructureTemplateManager getStructureManager() { return structureManager; }
    public GameRules getGameRules() { return gameRules; }
    public int getTickCount() { return tickCount; }
    public boolean isRunning() { return running; }
    public boolean isSingleplayer() { return true; }
    public boolean isDedicatedServer() { return false; }
    public Path getWorldPath(LevelResource r) { return worldDir.resolve(r.id()).normalize(); }
    public Path getServerDirectory() { return worldDir.getParent() == null ? worldDir : worldDir.getParent().getParent(); }

    /** Runs the task on the server thread: queued and run at the start of the next tick. */
    public void execute(Runnable r) { tasks.add(r); }

    public int getProfilePermissions(GameProfile profile) { return permissions.getOrDefault(profile.getId(), 0); }
    public void setPermissionLevel(UUID player, int level) { permissions.put(player, level); }

    /** Reads registries, tags, recipes and loot tables from the packs again. */
    public void reloadResources() {
        resourceManager = new MultiPackResourceManager(PackType.SERVER_DATA, packs.apply(this));
        Map<ResourceKey<?>, Registry<?>> dynamic = new LinkedHashMap<>();
        dynamic.put(Registries.BIOME, load(Registries.BIOME, "worldgen/biome", j -> new Biome(j.getAsJsonObject())));
        MappedRegistry<StructureTemplatePool> pools = load(Registries.TEMPLATE_POOL, "worldgen/template_pool", StructureTemplatePool::fromJson);
        dynamic.put(Registries.TEMPLATE_POOL, pools);
        dynamic.put(Registries.STRUCTURE, load(Registries.STRUCTURE, "worldgen/structure", j -> Structure.fromJson(j.getAsJsonObject(), pools.asLookup())));
        dynamic.put(Registries.LOOT_TABLE, load(Registries.LOOT_TABLE, "loot_table", LootTable::fromJson));
        registryAccess = RegistryAccess.of(dynamic);
        for (Registry<?> r : BuiltInRegistries.all()) TagLoader.loadInto(resourceManager, (MappedRegistry<?>) r);
        for (Registry<?> r : dynamic.values()) TagLoader.loadInto(resourceManager, (MappedRegistry<?>) r);
        Map<ResourceLocation, JsonElement> recipes = new LinkedHashMap<>();
        readJson("recipe").forEach(recipes::put);
        recipeManager.apply(recipes);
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

    public void removePlayer(ServerPlayer p) {
        p.closeContainer();
        playerList.getPlayers().remove(p);
    }

    /** One server tick: queued tasks, tick events, the level and each player. */
    public void tickServer() {
        for (Runnable r; (r = tasks.poll()) != null;) r.run();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        tickCount++;
        overworld.advanceTime();
        overworld.tickEntities();
        for (ServerPlayer p : new ArrayList<>(playerList.getPlayers())) {
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(p));
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(p));
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    public void halt() { running = false; }
}
