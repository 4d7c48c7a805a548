// Stand-in host part: the launcher, doing for this mod what NeoForge and the game do (load, start a world, log one player in, run commands).
package standin;

import com.mojang.authlib.GameProfile;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.event.GameShuttingDownEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * One game process: the mods are found and constructed once, then a world is started, one player
 * logs in, and commands are read one a line. Tests drive the same launcher in-process.
 */
public final class Launcher implements HostHooks {
    public static final String PLAYER_NAME = "Player";
    public static final UUID PLAYER_ID = UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER_NAME).getBytes(StandardCharsets.UTF_8));

    private final PrintStream out;
    private final Path classesRoot;
    private final IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
    private final List<ModContainer> containers = new ArrayList<>();
    private final List<String> payloads = new ArrayList<>();
    private IntegratedServer server;
    private ServerPlayer serverPlayer;
    private LocalPlayer clientPlayer;
    private boolean loaded;

    public Launcher(PrintStream out) {
        this.out = out;
        try {
            this.classesRoot = Path.of(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        // As in the game, the game's and the mod's classes load through Mixin: this main runs again inside that loader.
        if (standin.mixin.MixinBoot.relaunch(Launcher.class, args)) return;
        Launcher l = new Launcher(System.out);
        l.start();
        try (Reader r = args.length > 0 ? Files.newBufferedReader(Path.of(args[0]), StandardCharsets.UTF_8)
                : new InputStreamReader(System.in, StandardCharsets.UTF_8)) {
            BufferedReader br = new BufferedReader(r);
            for (String line; (line = br.readLine()) != null;) {
                if (!l.run(line)) break;
            }
        }
        if (l.server != null) l.run("quit");
    }

    public MinecraftServer server() { return server; }
    public ServerPlayer serverPlayer() { return serverPlayer; }
    public IEventBus modBus() { return modBus; }
    /** Every payload handled so far, as "direction id", oldest first. */
    public List<String> payloads() { return payloads; }

    /** Loads the mods (once per process), then starts the world and logs the player in. */
    public void start() {
        if (!loaded) {
            loadMods();
            loaded = true;
        }
        startServer();
    }

    // ---- loading (FML's part) ----

    private void loadMods() {
        // The built-in registries are filled before any mod code runs, as the game's bootstrap does.
        net.minecraft.server.Bootstrap.bootStrap();
        // The client exists before the mods load (the game loads them while making it): Minecraft.getInstance() is set.
        Minecraft mc = ClientHost.create(FMLPaths.GAMEDIR.get(), this::clientPacks);
        ConfigHost.modBus = modBus;
        Net.trace = (flow, id) -> payloads.add(flow + " " + id);
        ModList.get().add(new ModContainer("minecraft", modBus));
        ModList.get().add(new ModContainer("neoforge", modBus));
        // The other mods that -Dlei.mods names load before this one.
        OtherMods.load(modBus);

        List<Class<?>> mods = new ArrayList<>();
        List<Class<?>> subscribers = new ArrayList<>();
        for (Class<?> c : scanClasses()) {
            if (c.isAnnotationPresent(Mod.class)) mods.add(c);
            if (c.isAnnotationPresent(EventBusSubscriber.class)) subscribers.add(c);
        }
        // The common (both-side) mod class is constructed before the client-only one.
        mods.sort((a, b) -> Boolean.compare(clientOnly(a), clientOnly(b)));
        for (Class<?> c : mods) construct(c);
        for (Class<?> c : subscribers) {
            if (List.of(c.getAnnotation(EventBusSubscriber.class).value()).contains(Dist.CLIENT)) registerSubscriber(c);
        }
        // Client setup, as NeoForge posts it on the mod bus.
        modBus.post(new RegisterKeyMappingsEvent(mc.options));
        mc.options.load();
        modBus.post(new RegisterGuiLayersEvent(mc.gui.layers()));
        modBus.post(new RegisterClientReloadListenersEvent(l -> ClientHost.reloadListeners.add((ResourceManagerReloadListener) l)));
        ClientHost.setEvents(new ClientEvents(modBus));
        modBus.post(new RegisterCapabilitiesEvent());
        ConfigHost.load(ModConfig.Type.CLIENT, FMLPaths.CONFIGDIR.get());
        modBus.post(new RegisterPayloadHandlersEvent());
        mc.reloadResourcePacks();
        out.println("loaded " + mods.size() + " mod classes, " + subscribers.size() + " event subscribers, "
                + Net.channels().size() + " payload types");
    }

    private static boolean clientOnly(Class<?> c) {
        Dist[] d = c.getAnnotation(Mod.class).dist();
        return d.length == 1 && d[0] == Dist.CLIENT;
    }

    private void construct(Class<?> c) {
        String modId = c.getAnnotation(Mod.class).value();
        ModContainer container = containers.stream().filter(m -> m.getModId().equals(modId)).findFirst().orElseGet(() -> {
            ModContainer m = new ModContainer(modId, modBus);
            containers.add(m);
            ModList.get().add(m);
            return m;
        });
        try {
            Constructor<?> ctor = c.getConstructors()[0];
            Object[] args = new Object[ctor.getParameterCount()];
            Class<?>[] types = ctor.getParameterTypes();
            for (int i = 0; i < args.length; i++) {
                if (types[i] == IEventBus.class) args[i] = modBus;
                else if (types[i] == ModContainer.class) args[i] = container;
                else if (types[i] == Dist.class) args[i] = Dist.CLIENT;
                else throw new IllegalStateException("Unsupported mod constructor argument " + types[i]);
            }
            ModLoadingContext.get().setActiveContainer(container);
            ctor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct mod class " + c.getName(), e);
        } finally {
            ModLoadingContext.get().setActiveContainer(null);
        }
    }

    /** Each static @SubscribeEvent method goes to the bus its event belongs to. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void registerSubscriber(Class<?> c) {
        for (Method m : c.getDeclaredMethods()) {
            SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
            if (sub == null || !Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1) continue;
            Class<? extends Event> type = (Class<? extends Event>) m.getParameterTypes()[0];
            IEventBus bus = IModBusEvent.class.isAssignableFrom(type) ? modBus : NeoForge.EVENT_BUS;
            m.setAccessible(true);
            Consumer<Event> call = e -> {
                try {
                    m.invoke(null, e);
                } catch (ReflectiveOperationException ex) {
                    Throwable t = ex.getCause() != null ? ex.getCause() : ex;
                    if (t instanceof RuntimeException re) throw re;
                    throw new IllegalStateException(t);
                }
            };
            bus.addListener(sub.priority(), sub.receiveCanceled(), (Class) type, (Consumer) call);
        }
    }

    private List<Class<?>> scanClasses() {
        List<Class<?>> out = new ArrayList<>();
        try (Stream<Path> s = Files.walk(classesRoot)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                String rel = classesRoot.relativize(p).toString().replace('\\', '/');
                if (!rel.endsWith(".class") || rel.contains("$") && !rel.matches(".*\\$[A-Za-z]\\w*\\.class")) continue;
                if (rel.startsWith("net/minecraft/") || rel.startsWith("net/neoforged/") || rel.startsWith("com/mojang/") || rel.startsWith("standin/") || OtherMods.isStandIn(rel)) continue;
                String name = rel.substring(0, rel.length() - 6).replace('/', '.');
                // FML reads annotations without loading classes; a mixin class must never be loaded.
                if (standin.mixin.MixinBoot.isMixinClass(name)) continue;
                try {
                    // Unlike FML, which reads the annotations from the class bytes, each candidate
                    // class is loaded here (though not initialised). A class that fails to load is
                    // skipped, so any @Mod or @EventBusSubscriber on it is never seen.
                    out.add(Class.forName(name, false, Launcher.class.getClassLoader()));
                } catch (ClassNotFoundException | LinkageError e) {
                    // a class that cannot load holds no mod entry point
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot scan " + classesRoot, e);
        }
        return out;
    }

    // ---- the world (the game's part) ----

    private Path worldDir() { return FMLPaths.GAMEDIR.get().resolve("saves").resolve("world"); }

    private List<MultiPackResourceManager.PackRoot> packs(MinecraftServer s) { return packs(s.getWorldPath(LevelResource.DATAPACK_DIR)); }

    /** The client's resources: the mods', then each folder in <game dir>/resourcepacks/, as the game finds them at each reload. */
    private List<MultiPackResourceManager.PackRoot> clientPacks() { return packs(FMLPaths.GAMEDIR.get().resolve("resourcepacks")); }

    /** The mods' resources, then each folder in dp as a pack "file/<folder>", by name. */
    private List<MultiPackResourceManager.PackRoot> packs(Path dp) {
        List<MultiPackResourceManager.PackRoot> packs = new ArrayList<>();
        packs.add(new MultiPackResourceManager.PackRoot("mod_resources", classesRoot));
        if (Files.isDirectory(dp)) {
            try (Stream<Path> list = Files.list(dp)) {
                list.filter(Files::isDirectory).sorted().forEach(p -> packs.add(new MultiPackResourceManager.PackRoot("file/" + p.getFileName(), p)));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return packs;
    }

    private void startServer() {
        server = new IntegratedServer(worldDir(), this, this::packs);
        // The world's pack repository is made before the server runs; mods add their pack sources to it.
        modBus.post(new net.neoforged.neoforge.event.AddPackFindersEvent(net.minecraft.server.packs.PackType.SERVER_DATA,
                server.getPackRepository()::addPackFinder));
        server.getPackRepository().reload();
        ServerLifecycleHooks.setCurrentServer(server);
        Net.registryAccess = server.registryAccess();
        ConfigHost.load(ModConfig.Type.SERVER, worldDir().resolve("serverconfig"));
        server.reloadResources();
        Net.registryAccess = server.registryAccess();
        NeoForge.EVENT_BUS.post(new TagsUpdatedEvent());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));

        GameProfile profile = new GameProfile(PLAYER_ID, PLAYER_NAME);
        serverPlayer = server.placeNewPlayer(profile);
        // What the player is shown, from the server or from the client's own code, is printed.
        clientPlayer = new LocalPlayer(new ClientLevel(server), profile) {
            @Override public void displayClientMessage(Component message, boolean actionBar) { out.println((actionBar ? "actionbar: " : "chat: ") + message.getString()); }
        };
        Net.clientPlayer = () -> clientPlayer;
        Net.serverPlayer = id -> server == null ? null : server.getPlayerList().getPlayer(id);
        // The operator level kept in the world folder holds from the login on.
        int op = readOp();
        server.setPermissionLevel(PLAYER_ID, op);
        clientPlayer.setPermissionLevel(op);
        // The client takes the login before it handles anything the server sends at login.
        ClientHost.join(server, clientPlayer, Boolean.getBoolean("lei.remote"));
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(serverPlayer));
        NeoForge.EVENT_BUS.post(new TagsUpdatedEvent());
        out.println("world started at " + worldDir() + ", " + PLAYER_NAME + " logged in" + (op > 0 ? " (operator level " + op + ")" : "")
                + (Boolean.getBoolean("lei.remote") ? ", joined as to a dedicated server" : ""));
        Net.deliverQueued();
        flushPayloads();
    }

    /** Logs the player out, stops the world (which saves) and forgets it. */
    public void stopServer() {
        if (server == null) return;
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        ClientHost.leave();
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(serverPlayer));
        server.removePlayer(serverPlayer);
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.halt();
        ConfigHost.unload(ModConfig.Type.SERVER);
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
        Net.clientPlayer = null;
        Net.deliverQueued();   // none connected: what is still on its way is lost
        server = null;
        serverPlayer = null;
        clientPlayer = null;
        out.println("world stopped");
    }

    // ---- commands ----

    /** Runs one command line; false once the launcher should end. */
    public boolean run(String line) {
        String[] a = line.trim().split("\\s+");
        if (a.length == 0 || a[0].isEmpty() || a[0].startsWith("#")) return true;
        if (server == null && !a[0].equals("quit")) {
            out.println("no world is running");
            return true;
        }
        try {
            switch (a[0]) {
                case "tick" -> {
                    int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
                    for (int i = 0; i < n; i++) {
                        // Each side handles what reached it before it ticks, as the game's main threads do.
                        Net.deliverQueued();
                        server.tickServer();
                        Net.deliverQueued();
                        ClientHost.tick();
                    }
                    out.println("ticked " + n);
                }
                case "key" -> {
                    int code = keyCode(a.length > 1 ? a[1] : "");
                    ClientHost.key(code);
                    out.println("key " + a[1] + " (" + code + ")");
                }
                case "type" -> {
                    String text = line.trim().length() > 4 ? line.trim().substring(5) : "";
                    ClientHost.type(text);
                    out.println("typed \"" + text + "\"");
                }
                case "click" -> {
                    boolean world = Minecraft.getInstance().screen == null;
                    ClientHost.click(Double.parseDouble(a[1]), Double.parseDouble(a[2]), a.length > 3 ? Integer.parseInt(a[3]) : 0);
                    // With no screen open the click acts on the world, as the game handles the attack and use keys.
                    String did = world ? ClientHost.useClicks() : "";
                    out.println("clicked " + a[1] + "," + a[2] + (did.isEmpty() ? "" : ": " + did));
                }
                case "press", "release" -> {
                    int code = keyCode(a.length > 1 ? a[1] : "");
                    if (a[0].equals("press")) ClientHost.keyDown(code);
                    else ClientHost.keyUp(code);
                    out.println((a[0].equals("press") ? "holding " : "released ") + a[1] + " (" + code + ")");
                }
                case "look" -> look(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]));
                case "setblock" -> setblock(a);
                case "summon" -> summon(a);
                case "xp" -> {
                    serverPlayer.giveExperiencePoints(Integer.parseInt(a[1]));
                    out.println("xp " + a[1] + ": level " + serverPlayer.experienceLevel + ", " + serverPlayer.totalExperience + " points");
                }
                case "kill" -> kill();
                case "scroll" -> {
                    ClientHost.scroll(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]));
                    out.println("scrolled " + a[3] + " at " + a[1] + "," + a[2]);
                }
                case "move" -> {
                    ClientHost.moveMouse(Double.parseDouble(a[1]), Double.parseDouble(a[2]));
                    out.println("moved to " + a[1] + "," + a[2]);
                }
                case "frame" -> frame();
                case "chat" -> {
                    String text = line.trim().length() > 4 ? line.trim().substring(5) : "";
                    ClientHost.events().chat(text);
                    out.println("sent \"" + text + "\"");
                }
                case "give" -> give(a);
                case "enchant" -> enchant(a);
                case "op" -> {
                    int level = a.length > 1 && a[1].equals("on") ? 4 : 0;
                    server.setPermissionLevel(serverPlayer.getUUID(), level);
                    clientPlayer.setPermissionLevel(level);
                    writeOp(level);
                    out.println("permission level " + level);
                }
                case "screen" -> screen(a.length > 1 ? a[1] : "");
                case "quit" -> {
                    stopServer();
                    NeoForge.EVENT_BUS.post(new GameShuttingDownEvent());
                    return false;
                }
                default -> out.println("unknown command: " + a[0]);
            }
        } catch (RuntimeException e) {
            out.println("error: " + e);
        }
        // What the command sent is handled now, after the sender's code returned: its replies are there for the next command.
        Net.deliverQueued();
        flushPayloads();
        return true;
    }

    private void give(String[] a) {
        ResourceLocation id = a.length > 1 ? ResourceLocation.tryParse(a[1]) : null;
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
            out.println("unknown item: " + (a.length > 1 ? a[1] : ""));
            return;
        }
        Item item = BuiltInRegistries.ITEM.get(id);
        int count = a.length > 2 ? Integer.parseInt(a[2]) : 1;
        ItemStack stack = new ItemStack(item, count);
        // Whatever does not fit in the inventory is only reported and then discarded. The game's
        // /give instead drops the rest at the player as an item entity.
        serverPlayer.getInventory().add(stack);
        out.println("gave " + (count - stack.getCount()) + " " + id + (stack.isEmpty() ? "" : " (" + stack.getCount() + " did not fit)"));
    }

    /** As the game's /enchant on the player: adds the enchantment (from the data) to the held item. */
    private void enchant(String[] a) {
        ResourceLocation id = a.length > 1 ? ResourceLocation.tryParse(a[1]) : null;
        var holder = id == null ? java.util.Optional.<net.minecraft.core.Holder.Reference<net.minecraft.world.item.enchantment.Enchantment>>empty()
                : server.registryAccess().registryOrThrow(net.minecraft.core.registries.Registries.ENCHANTMENT).getHolder(id);
        int level = a.length > 2 ? Integer.parseInt(a[2]) : 1;
        ItemStack held = serverPlayer.getMainHandItem();
        if (holder.isEmpty()) out.println("unknown enchantment: " + (a.length > 1 ? a[1] : ""));
        else if (held.isEmpty()) out.println(PLAYER_NAME + " is not holding any item");
        else if (!holder.get().value().isSupportedItem(held)) out.println(held.getItem() + " cannot support that enchantment");
        else if (level > holder.get().value().getMaxLevel()) out.println(level + " is higher than the maximum level of " + holder.get().value().getMaxLevel() + " supported by that enchantment");
        else {
            // Unlike the game's /enchant, nothing here checks that the enchantment can be combined
            // with those already on the item.
            var e = new net.minecraft.world.item.enchantment.ItemEnchantments.Mutable(
                    held.getOrDefault(net.minecraft.core.component.DataComponents.ENCHANTMENTS, net.minecraft.world.item.enchantment.ItemEnchantments.EMPTY));
            e.upgrade(holder.get(), level);
            held.set(net.minecraft.core.component.DataComponents.ENCHANTMENTS, e.toImmutable());
            out.println("enchanted " + held.getItem() + " with " + id + " " + level);
        }
    }

    private void screen(String what) {
        switch (what) {
            case "crafting" -> serverPlayer.openMenu(new SimpleMenuProvider((id, inv, p) -> new CraftingMenu(id, inv), Component.translatable("container.crafting")));
            case "furnace" -> serverPlayer.openMenu(new SimpleMenuProvider((id, inv, p) -> new FurnaceMenu(id, inv), Component.translatable("container.furnace")));
            case "chest" -> serverPlayer.openMenu(new SimpleMenuProvider((id, inv, p) -> ChestMenu.threeRows(id, inv, new SimpleContainer(27)), Component.translatable("container.chest")));
            case "inventory" -> {
                Minecraft.getInstance().setScreen(new InventoryScreen(clientPlayer));
                out.println("screen inventory");
            }
            case "close" -> {
                if (clientPlayer.containerMenu != clientPlayer.inventoryMenu) clientPlayer.closeContainer();
                Minecraft.getInstance().setScreen(null);
                out.println("screen closed");
            }
            default -> out.println("unknown screen: " + what);
        }
    }

    // ---- the player's actions in the world ----

    /** The operators of this world, kept as the game keeps them: ops.json, a list of {uuid, name, level, bypassesPlayerLimit}. */
    private Path opsFile() { return worldDir().resolve("ops.json"); }

    private int readOp() {
        if (!Files.isRegularFile(opsFile())) return 0;
        try {
            for (var e : com.google.gson.JsonParser.parseString(Files.readString(opsFile())).getAsJsonArray()) {
                var o = e.getAsJsonObject();
                if (PLAYER_ID.toString().equals(o.get("uuid").getAsString())) return o.get("level").getAsInt();
            }
        } catch (IOException | RuntimeException e) {
            out.println("cannot read " + opsFile() + ": " + e);
        }
        return 0;
    }

    private void writeOp(int level) {
        var list = new com.google.gson.JsonArray();
        if (level > 0) {
            var o = new com.google.gson.JsonObject();
            o.addProperty("uuid", PLAYER_ID.toString());
            o.addProperty("name", PLAYER_NAME);
            o.addProperty("level", level);
            o.addProperty("bypassesPlayerLimit", false);
            list.add(o);
        }
        try {
            Files.createDirectories(worldDir());
            // The whole file is replaced by a list holding only this player, or an empty list when
            // the level is 0. Any other entries are lost, where the game's operator list keeps the
            // other operators.
            Files.writeString(opsFile(), list.toString());
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Turns the player (both sides) so its eyes look at the point, then picks the crosshair target. */
    private void look(double x, double y, double z) {
        var d = new net.minecraft.world.phys.Vec3(x, y, z).subtract(clientPlayer.getEyePosition());
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z)) + 0f;   // no -0.0
        float pitch = (float) Math.toDegrees(Math.atan2(-d.y, d.horizontalDistance())) + 0f;
        for (var p : List.of(clientPlayer, serverPlayer)) {
            p.setYRot(yaw);
            p.setXRot(pitch);
        }
        ClientHost.pick();
        out.println("looking at " + ClientHost.target(Minecraft.getInstance()));
    }

    /** Places the block on the server (and the client's copy, as the block update shows it); a container gets the listed items in its first slots. */
    private void setblock(String[] a) {
        var pos = new net.minecraft.core.BlockPos(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
        ResourceLocation id = ResourceLocation.tryParse(a[4]);
        if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) {
            out.println("unknown block: " + a[4]);
            return;
        }
        var state = BuiltInRegistries.BLOCK.get(id).defaultBlockState();
        server.overworld().setBlock(pos, state, 3);
        Minecraft.getInstance().level.setBlock(pos, state, 3);
        StringBuilder with = new StringBuilder();
        if (server.overworld().getBlockEntity(pos) instanceof net.minecraft.world.Container c) {
            for (int i = 5, slot = 0; i + 1 < a.length && slot < c.getContainerSize(); i += 2, slot++) {
                ResourceLocation item = ResourceLocation.tryParse(a[i]);
                if (item == null || !BuiltInRegistries.ITEM.containsKey(item)) throw new IllegalArgumentException("unknown item: " + a[i]);
                c.setItem(slot, new ItemStack(BuiltInRegistries.ITEM.get(item), Integer.parseInt(a[i + 1])));
                with.append(slot == 0 ? " with " : ", ").append(a[i + 1]).append(' ').append(item);
            }
        } else if (a.length > 5) {
            with.append(" (not a container: no items)");
        }
        out.println("set " + id + " at " + pos.getX() + "," + pos.getY() + "," + pos.getZ() + with);
    }

    /** Spawns a mob, an experience orb worth the given points, or an item entity holding the given item and count, in the level. */
    private void summon(String[] a) {
        ResourceLocation id = ResourceLocation.tryParse(a[1]);
        if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
            out.println("unknown entity: " + a[1]);
            return;
        }
        var type = BuiltInRegistries.ENTITY_TYPE.get(id);
        double x = Double.parseDouble(a[2]), y = Double.parseDouble(a[3]), z = Double.parseDouble(a[4]);
        net.minecraft.world.entity.Entity e = type == net.minecraft.world.entity.EntityType.EXPERIENCE_ORB
                ? new net.minecraft.world.entity.ExperienceOrb(server.overworld(), x, y, z, a.length > 5 ? Integer.parseInt(a[5]) : 1)
                : type == net.minecraft.world.entity.EntityType.ITEM && a.length > 5
                ? new net.minecraft.world.entity.item.ItemEntity(server.overworld(), x, y, z,
                        new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(a[5])), a.length > 6 ? Integer.parseInt(a[6]) : 1))
                : type.create(server.overworld());
        if (e == null) {
            out.println("cannot summon " + id);
            return;
        }
        e.moveTo(x, y, z);
        server.overworld().addFreshEntity(e);
        out.println("summoned " + id + " #" + e.getId() + " at " + x + "," + y + "," + z
                + (e instanceof net.minecraft.world.entity.ExperienceOrb orb ? " worth " + orb.getValue() + " xp" : "")
                + (e instanceof net.minecraft.world.entity.item.ItemEntity item ? " holding " + item.getItem().getCount() + " " + a[5] : ""));
    }

    /** The player dies (LivingDeathEvent; unless keepInventory, the items drop and the experience is lost), then respawns at the world spawn. */
    private void kill() {
        serverPlayer.kill();
        if (!serverPlayer.isDeadOrDying()) {
            out.println("the death was cancelled");
            return;
        }
        if (!server.getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_KEEPINVENTORY)) {
            var inv = serverPlayer.getInventory();
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ItemStack st = inv.getItem(i);
                inv.setItem(i, ItemStack.EMPTY);
                serverPlayer.drop(st, true);
            }
            // The levels are simply cleared. The game instead drops part of the experience as orbs
            // when keepInventory is off.
            serverPlayer.giveExperienceLevels(-serverPlayer.experienceLevel);
        }
        serverPlayer.setHealth(serverPlayer.getMaxHealth());
        // The same player objects are kept and always moved to 0,0,0. The game makes a new
        // ServerPlayer at the world spawn or at the player's own respawn point.
        for (var p : List.of(clientPlayer, serverPlayer)) p.moveTo(0, 0, 0);
        out.println(PLAYER_NAME + " died and respawned at 0,0,0");
    }

    /** A GLFW key code by number or by its saved name (O, ESCAPE, LEFT_CONTROL, TAB ...). */
    private static int keyCode(String name) {
        if (name.matches("\\d+")) return Integer.parseInt(name);
        var key = com.mojang.blaze3d.platform.InputConstants.getKey("key.keyboard." + name.toLowerCase(java.util.Locale.ROOT).replace('_', '.'));
        if (key == com.mojang.blaze3d.platform.InputConstants.UNKNOWN) throw new IllegalArgumentException("unknown key: " + name);
        return key.getValue();
    }

    /** Renders one frame and prints what was drawn, sorted by y then x. */
    private void frame() {
        List<GuiGraphics.Drawn> drawn = new ArrayList<>(ClientHost.frame());
        drawn.sort(java.util.Comparator.comparingInt(GuiGraphics.Drawn::y).thenComparingInt(GuiGraphics.Drawn::x));
        Screen screen = Minecraft.getInstance().screen;
        out.println("frame: " + (screen == null ? "no screen" : screen.getClass().getSimpleName()) + ", " + drawn.size() + " drawn");
        for (GuiGraphics.Drawn d : drawn) out.println("  " + d);
    }

    /** After each command: the payloads handled, the sounds the player heard and the particles the server sent to the player. */
    private void flushPayloads() {
        for (String p : payloads.subList(printed, payloads.size())) out.println("payload " + p);
        printed = payloads.size();
        List<ResourceLocation> sounds = Minecraft.getInstance().getSoundManager().played();
        for (ResourceLocation s : sounds.subList(heard, sounds.size())) out.println("sound " + s);
        heard = sounds.size();
        if (particles > 0) out.println("particles " + particles);
        particles = 0;
    }

    private int printed, heard, particles;

    // ---- what the server tells the host ----

    @Override public void onMenuOpened(ServerPlayer player, AbstractContainerMenu menu, Component title) {
        out.println("menu opened: " + menu.getClass().getSimpleName() + " #" + menu.containerId + " \"" + title.getString() + "\"");
        if (clientPlayer != null) ClientHost.openMenu(menu, title);
    }

    @Override public void onParticles(int count) { particles += count; }

    @Override public void onPlayerMessage(ServerPlayer player, Component message, boolean actionBar) {
        if (clientPlayer == null) {
            out.println((actionBar ? "actionbar: " : "chat: ") + message.getString());
            return;
        }
        // The posted event carries no message, and whether it was cancelled is never checked, so
        // the message is always shown. NeoForge's client chat event carries the message, and a
        // cancelled one is not displayed. Action-bar messages post no event here, while NeoForge
        // posts its system-chat event for them as well.
        if (!actionBar) NeoForge.EVENT_BUS.post(new ClientChatReceivedEvent());
        clientPlayer.displayClientMessage(message, actionBar);
    }
}
