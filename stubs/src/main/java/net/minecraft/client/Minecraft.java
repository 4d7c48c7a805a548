// Stand-in for Minecraft's Minecraft (the client): player, level, screen, options, font, HUD, a fixed window, mouse and keyboard, the connection to the integrated server; no rendering thread (standin.ClientHost drives it).
package net.minecraft.client;

import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.HitResult;
import standin.ClientHost;

public class Minecraft {
    private static Minecraft instance;

    public final Options options;
    public final Font font = new Font();
    public final Gui gui;
    public final MouseHandler mouseHandler;
    public final KeyboardHandler keyboardHandler;
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public MultiPlayerGameMode gameMode;
    /** What the crosshair points at (a block, an entity or a miss), picked each tick by the host (standin.ClientHost). */
    public HitResult hitResult;

    private final Window window = new Window(854, 480, 2.0);
    private final Thread gameThread = Thread.currentThread();
    private final Queue<Runnable> pendingRunnables = new ConcurrentLinkedQueue<>();
    private final ReloadableResourceManager resourceManager = new ReloadableResourceManager(PackType.CLIENT_RESOURCES);
    private final java.util.function.Supplier<List<MultiPackResourceManager.PackRoot>> resourcePacks;
    private final LanguageManager languageManager;
    private final SoundManager soundManager;
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final ToastComponent toasts = new ToastComponent();
    private final PackRepository resourcePackRepository = new PackRepository();
    private final Path resourcePackDirectory;
    private ClientPacketListener connection;
    private IntegratedServer singleplayerServer;
    private ServerData currentServer;

    /** Made once by the host (standin.ClientHost); the instance is the one getInstance() returns. */
    public Minecraft(Path gameDirectory, java.util.function.Supplier<List<MultiPackResourceManager.PackRoot>> resourcePacks) {
        instance = this;
        this.resourcePackDirectory = gameDirectory.resolve("resourcepacks");
        this.options = new Options(gameDirectory);
        this.resourcePacks = resourcePacks;
        this.resourceManager.createReload(resourcePacks.get());
        this.languageManager = new LanguageManager(options.languageCode);
        this.languageManager.onResourceManagerReload(resourceManager);
        this.soundManager = new SoundManager(resourceManager);
        this.gui = new Gui(this);
        this.mouseHandler = new MouseHandler(this);
        this.keyboardHandler = new KeyboardHandler(this);
    }

    public static Minecraft getInstance() { return instance; }

    public Window getWindow() { return window; }
    public DeltaTracker getTimer() { return DeltaTracker.ZERO; }
    public ClientPacketListener getConnection() { return connection; }
    public IntegratedServer getSingleplayerServer() { return singleplayerServer; }
    public boolean hasSingleplayerServer() { return singleplayerServer != null; }
    public boolean isSingleplayer() { return singleplayerServer != null; }
    public boolean isLocalServer() { return singleplayerServer != null; }
    /** The multiplayer server entry; none while playing on the integrated server. */
    public ServerData getCurrentServer() { return currentServer; }

    public ResourceManager getResourceManager() { return resourceManager; }
    public LanguageManager getLanguageManager() { return languageManager; }
    public SoundManager getSoundManager() { return soundManager; }
    public DebugScreenOverlay getDebugOverlay() { return debugOverlay; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }
    public RenderBuffers renderBuffers() { return renderBuffers; }
    public ToastComponent getToasts() { return toasts; }
    public PackRepository getResourcePackRepository() { return resourcePackRepository; }
    public Path getResourcePackDirectory() { return resourcePackDirectory; }

    /** The host connects the client to the integrated server, or (server null) to a multiplayer server, or disconnects it with nulls. */
    public void setConnection(IntegratedServer server, ClientPacketListener connection) {
        this.singleplayerServer = server;
        this.connection = connection;
        // The entry is only named "Server" here, with no address; Minecraft keeps the entry the
        // player joined.
        this.currentServer = server == null && connection != null ? new ServerData("Server") : null;
    }

    /** Reloads the client resources: the packs found again, the selected language, then each registered reload listener. */
    public CompletableFuture<Void> reloadResourcePacks() {
        resourceManager.createReload(resourcePacks.get());
        languageManager.onResourceManagerReload(resourceManager);
        for (var listener : ClientHost.reloadListeners) listener.onResourceManagerReload(resourceManager);
        // The reload runs at once and the future is already finished; Minecraft reloads in the
        // background and completes the future later.
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Shows the screen (null: back to the game): the old one is told it closes and removed, the new
     * one added and initialised at the window's GUI size; the mouse is released while a screen is open.
     */
    public void setScreen(Screen guiScreen) {
        // A null screen stays null here; Minecraft shows the title screen when there is no level
        // and the death screen for a dead player.
        Screen old = screen;
        if (old != null && guiScreen != old) {
            ClientHost.events().screenClosing(old);
            old.removed();
        }
        screen = guiScreen;
        if (screen != null) screen.added();
        if (guiScreen != null) {
            mouseHandler.releaseMouse();
            KeyMapping.releaseAll();
            guiScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        } else {
            mouseHandler.grabMouse();
        }
    }

    public boolean isSameThread() { return Thread.currentThread() == gameThread; }

    /** Runs the task now on the client thread, or queues it for the next tick from another thread. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else pendingRunnables.add(task);
    }

    /** Queues the task for the next tick, whatever thread calls (a packet the server sent is handled there). */
    public void tell(Runnable task) { pendingRunnables.add(task); }

    /** Runs the tasks queued from other threads (at the start of each tick). */
    public void runAllTasks() {
        for (Runnable r; (r = pendingRunnables.poll()) != null;) r.run();
    }
}
