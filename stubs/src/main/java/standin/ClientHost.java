// Stand-in host part: the client's entry points for the launcher (make the client, join the world, show a server menu, tick, draw a frame, input) and the points where the game fires client events (Events, set by the launcher).
package standin;

import com.mojang.datafixers.util.Either;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.CraftingScreen;
import net.minecraft.client.gui.screens.inventory.FurnaceScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.lwjgl.glfw.GLFW;

/**
 * The client has no window or thread of its own here: the launcher makes it, joins it to the
 * integrated server, and then ticks it, draws frames and feeds it input through these methods.
 * Where the game would post a NeoForge client event, the client calls {@link #events()}; the
 * defaults do only what the game does without any listener.
 */
public final class ClientHost {
    private ClientHost() {}

    /** The places where the game posts client events; the launcher sets one that posts them. */
    public interface Events {
        /** ScreenEvent.Init.Pre (post false; true skips the screen's own init) and ScreenEvent.Init.Post (post true). */
        default boolean screenInit(Screen screen, boolean post) { return false; }
        /** ScreenEvent.Closing, before the screen is removed. */
        default void screenClosing(Screen screen) {}
        /** ScreenEvent.Render.Pre (post false; true skips drawing the screen) and ScreenEvent.Render.Post. */
        default boolean screenRender(Screen screen, GuiGraphics graphics, int mouseX, int mouseY, float partialTick, boolean post) { return false; }
        /** ScreenEvent.MouseButtonPressed.Pre/Post around the screen's handling; true when handled. */
        default boolean screenMouseClicked(Screen screen, double mouseX, double mouseY, int button) { return screen.mouseClicked(mouseX, mouseY, button); }
        /** ScreenEvent.MouseButtonReleased.Pre/Post around the screen's handling; true when handled. */
        default boolean screenMouseReleased(Screen screen, double mouseX, double mouseY, int button) { return screen.mouseReleased(mouseX, mouseY, button); }
        /** ScreenEvent.MouseDragged.Pre/Post around the screen's handling; true when handled. */
        default boolean screenMouseDragged(Screen screen, double mouseX, double mouseY, int button, double dragX, double dragY) {
            return screen.mouseDragged(mouseX, mouseY, button, dragX, dragY);
        }
        /** ScreenEvent.MouseScrolled.Pre/Post around the screen's handling; true when handled. */
        default boolean screenMouseScrolled(Screen screen, double mouseX, double mouseY, double scrollX, double scrollY) {
            return screen.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
        /** ScreenEvent.KeyPressed.Pre/Post around the screen's handling; true when handled. */
        default boolean screenKeyPressed(Screen screen, int keyCode, int scanCode, int modifiers) { return screen.keyPressed(keyCode, scanCode, modifiers); }
        /** ScreenEvent.KeyReleased.Pre/Post around the screen's handling; true when handled. */
        default boolean screenKeyReleased(Screen screen, int keyCode, int scanCode, int modifiers) { return screen.keyReleased(keyCode, scanCode, modifiers); }
        /** ScreenEvent.CharacterTyped.Pre/Post around the screen's handling; true when handled. */
        default boolean screenCharTyped(Screen screen, char codePoint, int modifiers) { return screen.charTyped(codePoint, modifiers); }
        /** InputEvent.MouseButton.Pre (post false; true cancels the press) and InputEvent.MouseButton.Post. */
        default boolean mouseButton(int button, int action, int modifiers, boolean post) { return false; }
        /** InputEvent.MouseScrollingEvent, the wheel without a screen; true cancels. */
        default boolean mouseScrolling(double scrollX, double scrollY, double mouseX, double mouseY, int heldButton) { return false; }
        /** InputEvent.Key. */
        default void keyInput(int keyCode, int scanCode, int action, int modifiers) {}
        /** ClientTickEvent.Pre (post false) and ClientTickEvent.Post. */
        default void clientTick(boolean post) {}
        /** RenderGuiEvent.Pre; true skips the HUD. */
        default boolean guiPre(GuiGraphics graphics, DeltaTracker deltaTracker) { return false; }
        /** RenderGuiEvent.Post. */
        default void guiPost(GuiGraphics graphics, DeltaTracker deltaTracker) {}
        /** RenderGuiLayerEvent.Pre; true skips the layer. */
        default boolean guiLayerPre(ResourceLocation layer, GuiGraphics graphics, DeltaTracker deltaTracker) { return false; }
        /** RenderGuiLayerEvent.Post. */
        default void guiLayerPost(ResourceLocation layer, GuiGraphics graphics, DeltaTracker deltaTracker) {}
        /** RenderTooltipEvent.GatherComponents: listeners may change the elements. */
        default void tooltipGather(ItemStack stack, int screenWidth, int screenHeight, List<Either<FormattedText, TooltipComponent>> elements, int maxWidth) {}
        /** RenderTooltipEvent.Pre; true skips the tooltip. */
        default boolean tooltipPre(ItemStack stack, GuiGraphics graphics, int x, int y, int screenWidth, int screenHeight,
                List<ClientTooltipComponent> components, Font font) { return false; }
        /** The client form of a tooltip image, from the factories of RegisterClientTooltipComponentFactoriesEvent; null if none. */
        default ClientTooltipComponent tooltipComponent(TooltipComponent component) { return null; }
        /** A chat line or a command ("/..."), sent from the client. */
        default void chat(String message) {}
    }

    private static Events events = new Events() {};

    /** Listeners registered through RegisterClientReloadListenersEvent; Minecraft.reloadResourcePacks runs them. */
    public static final List<ResourceManagerReloadListener> reloadListeners = new ArrayList<>();

    public static Events events() { return events; }

    public static void setEvents(Events e) { events = e == null ? new Events() {} : e; }

    /** Makes the client; from now on it is Minecraft.getInstance(). Options are read from gameDir/options.txt; the packs are asked for at each reload. */
    public static Minecraft create(Path gameDir, java.util.function.Supplier<List<MultiPackResourceManager.PackRoot>> resourcePacks) {
        return new Minecraft(gameDir, resourcePacks);
    }

    /** The client joins the integrated server as this player (the login): level, connection, game mode; remote: as if it were a dedicated server. */
    public static void join(IntegratedServer server, LocalPlayer player, boolean remote) {
        Minecraft mc = Minecraft.getInstance();
        mc.level = (ClientLevel) player.level();
        mc.level.players().add(player);
        mc.player = player;
        ClientPacketListener connection = new ClientPacketListener(mc, new ClientAdvancements());
        mc.setConnection(remote ? null : server, connection);
        player.connection = connection;
        mc.gameMode = new MultiPlayerGameMode(mc);
        ServerPlayer sp = serverPlayer();
        if (sp != null) player.containerMenu = sp.containerMenu;
        mc.setScreen(null);
    }

    /** The client leaves the world: screen closed, no player, level or connection. */
    public static void leave() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != null) mc.setScreen(null);
        mc.player = null;
        mc.level = null;
        mc.gameMode = null;
        mc.setConnection(null, null);
    }

    private static ServerPlayer serverPlayer() {
        Minecraft mc = Minecraft.getInstance();
        return Net.serverPlayer == null || mc.player == null ? null : Net.serverPlayer.apply(mc.player.getUUID());
    }

    /** The server opened a menu for the player: the client takes it as its open menu and shows its screen. */
    public static Screen openMenu(AbstractContainerMenu menu, Component title) {
        Minecraft mc = Minecraft.getInstance();
        mc.player.containerMenu = menu;
        Screen s = screenFor(mc.player, menu, title);
        mc.setScreen(s);
        return s;
    }

    private static Screen screenFor(LocalPlayer player, AbstractContainerMenu menu, Component title) {
        if (menu instanceof InventoryMenu) return new InventoryScreen(player);
        if (menu instanceof CraftingMenu m) return new CraftingScreen(m, player.getInventory(), title);
        if (menu instanceof FurnaceMenu m) return new FurnaceScreen(m, player.getInventory(), title);
        if (menu instanceof ChestMenu m) return new ContainerScreen(m, player.getInventory(), title);
        throw new IllegalArgumentException("No screen for menu " + menu.getClass().getSimpleName());
    }

    /**
     * One client tick, as the game's: queued tasks, ClientTickEvent.Pre, the menu the server closed,
     * the HUD tick, the crosshair target, the screen tick, the key mappings when no screen is open, sneaking and jumping, ClientTickEvent.Post.
     */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        mc.runAllTasks();
        events.clientTick(false);
        ServerPlayer sp = serverPlayer();
        if (sp != null && mc.player.containerMenu != sp.containerMenu) {
            if (sp.containerMenu == sp.inventoryMenu) mc.player.clientSideCloseContainer();
            else mc.player.containerMenu = sp.containerMenu;
        }
        mc.gui.tick();
        pick();
        if (mc.screen != null) mc.screen.tick();
        if (mc.screen == null && mc.player != null) handleKeybinds(mc);
        // The player sneaks while the sneak key is held with no screen open; the server hears of it (the game's player command packet).
        boolean sneak = mc.screen == null && mc.options.keyShift.isDown();
        if (mc.player != null && mc.player.isShiftKeyDown() != sneak) {
            mc.player.setShiftKeyDown(sneak);
            if (sp != null) sp.setShiftKeyDown(sneak);
        }
        // The jump key held with no screen open: the server hears the jump (the game's player input packet), which a ridden mount reads.
        if (sp != null) sp.setJumping(mc.screen == null && mc.options.keyJump.isDown());
        events.clientTick(true);
    }

    /** The game's own key mappings: inventory, hotbar slots, chat and command. */
    private static void handleKeybinds(Minecraft mc) {
        for (int i = 0; i < 9; i++) {
            if (mc.options.keyHotbarSlots[i].consumeClick()) {
                mc.player.getInventory().selected = i;
                mc.getConnection().send(new ServerboundSetCarriedItemPacket(i));
            }
        }
        while (mc.options.keyInventory.consumeClick()) mc.setScreen(new InventoryScreen(mc.player));
        while (mc.options.keyChat.consumeClick()) mc.setScreen(new ChatScreen(""));
        if (mc.screen == null && mc.options.keyCommand.consumeClick()) mc.setScreen(new ChatScreen("/"));
        if (mc.screen == null) useClicks();
        // A held attack key keeps breaking the block aimed at.
        if (mc.screen == null && mc.options.keyAttack.isDown() && mc.mouseHandler.isMouseGrabbed() && mc.hitResult instanceof BlockHitResult b
                && b.getType() == HitResult.Type.BLOCK) mc.gameMode.continueDestroyBlock(b.getBlockPos(), b.getDirection());
    }

    /**
     * The crosshair target, as the game's renderer picks it: the first block within 4.5 blocks, unless a
     * living entity's box is hit nearer and within 3. Sets Minecraft.hitResult and returns it.
     */
    public static HitResult pick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return mc.hitResult = null;
        HitResult block = mc.player.pick(4.5, 1.0F, false);
        Vec3 eye = mc.player.getEyePosition();
        Vec3 look = mc.player.getLookAngle();
        double best = block.getType() == HitResult.Type.MISS ? 3.0 : Math.min(3.0, block.getLocation().subtract(eye).length());
        HitResult hit = block;
        for (Entity e : mc.level.getAllEntities()) {
            if (!(e instanceof LivingEntity) || e == mc.player || e.isRemoved()) continue;
            double t = clip(e.getBoundingBox(), eye, look);
            if (t >= 0 && t <= best) {
                best = t;
                hit = new EntityHitResult(e, eye.add(look.scale(t)));
            }
        }
        return mc.hitResult = hit;
    }

    /** How far along the ray (from, unit dir) it enters the box; -1 if it misses. */
    private static double clip(AABB box, Vec3 from, Vec3 dir) {
        double[] o = {from.x, from.y, from.z}, d = {dir.x, dir.y, dir.z};
        double[] lo = {box.minX, box.minY, box.minZ}, hi = {box.maxX, box.maxY, box.maxZ};
        double t0 = 0, t1 = Double.MAX_VALUE;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1e-9) {
                if (o[i] < lo[i] || o[i] > hi[i]) return -1;
                continue;
            }
            double a = (lo[i] - o[i]) / d[i], b = (hi[i] - o[i]) / d[i];
            t0 = Math.max(t0, Math.min(a, b));
            t1 = Math.min(t1, Math.max(a, b));
            if (t0 > t1) return -1;
        }
        return t0;
    }

    /**
     * The attack and use clicks waiting on their key mappings, handled as the game's startAttack and
     * startUseItem do on the crosshair target; returns what they did ("" if there were none).
     */
    public static String useClicks() {
        Minecraft mc = Minecraft.getInstance();
        StringBuilder did = new StringBuilder();
        while (mc.options.keyAttack.consumeClick()) did.append(did.isEmpty() ? "" : "; ").append(startAttack(mc));
        while (mc.options.keyUse.consumeClick()) did.append(did.isEmpty() ? "" : "; ").append(startUseItem(mc));
        return did.toString();
    }

    private static String startAttack(Minecraft mc) {
        mc.player.swing(InteractionHand.MAIN_HAND);
        if (mc.hitResult instanceof EntityHitResult e) {
            mc.gameMode.attack(mc.player, e.getEntity());
            return "attacked " + target(mc);
        }
        if (mc.hitResult instanceof BlockHitResult b && b.getType() == HitResult.Type.BLOCK) {
            String what = target(mc);
            mc.gameMode.startDestroyBlock(b.getBlockPos(), b.getDirection());
            return (mc.level.isEmptyBlock(b.getBlockPos()) ? "broke " : "started breaking ") + what;
        }
        return "attacked nothing";
    }

    /** Each hand in turn uses the held item on the entity or block aimed at, else in the air, until one use counts. */
    private static String startUseItem(Minecraft mc) {
        String on = target(mc);
        for (InteractionHand hand : InteractionHand.values()) {
            InteractionResult r = InteractionResult.PASS;
            if (mc.hitResult instanceof EntityHitResult e) {
                r = mc.gameMode.interactAt(mc.player, e.getEntity(), e, hand);
                if (!r.consumesAction()) r = mc.gameMode.interact(mc.player, e.getEntity(), hand);
            } else if (mc.hitResult instanceof BlockHitResult b && b.getType() == HitResult.Type.BLOCK) {
                r = mc.gameMode.useItemOn(mc.player, hand, b);
            }
            if (!r.consumesAction() && r != InteractionResult.FAIL && !mc.player.getItemInHand(hand).isEmpty()) r = mc.gameMode.useItem(mc.player, hand);
            if (r.consumesAction() || r == InteractionResult.FAIL) {
                if (r.shouldSwing()) mc.player.swing(hand);
                return "used " + on + " (" + r + ")";
            }
        }
        return "used " + on + " (PASS)";
    }

    /** What the crosshair is on, for the launcher: "minecraft:pig #3", "minecraft:stone at 1,1,2" or "nothing". */
    public static String target(Minecraft mc) {
        if (mc.hitResult instanceof EntityHitResult e) {
            return BuiltInRegistries.ENTITY_TYPE.getKey(e.getEntity().getType()) + " #" + e.getEntity().getId();
        }
        if (mc.hitResult instanceof BlockHitResult b && b.getType() == HitResult.Type.BLOCK) {
            BlockPos p = b.getBlockPos();
            return BuiltInRegistries.BLOCK.getKey(mc.level.getBlockState(p).getBlock()) + " at " + p.getX() + "," + p.getY() + "," + p.getZ();
        }
        return "nothing";
    }

    /** The mouse position in GUI coordinates. */
    public static int mouseX() {
        Minecraft mc = Minecraft.getInstance();
        return (int) (mc.mouseHandler.xpos() * mc.getWindow().getGuiScaledWidth() / mc.getWindow().getScreenWidth());
    }

    public static int mouseY() {
        Minecraft mc = Minecraft.getInstance();
        return (int) (mc.mouseHandler.ypos() * mc.getWindow().getGuiScaledHeight() / mc.getWindow().getScreenHeight());
    }

    /**
     * One frame, as the game's renderer draws it: the HUD (with a level), then the open screen and
     * its tooltip between the render events. Returns the strings and items drawn, in drawing order.
     */
    public static List<GuiGraphics.Drawn> frame() {
        Minecraft mc = Minecraft.getInstance();
        GuiGraphics.frameLog.clear();
        GuiGraphics g = new GuiGraphics(mc, mc.renderBuffers().bufferSource());
        float partialTick = mc.getTimer().getGameTimeDeltaPartialTick(false);
        if (mc.level != null) mc.gui.render(g, mc.getTimer());
        Screen screen = mc.screen;
        if (screen != null) {
            int mx = mouseX();
            int my = mouseY();
            if (!events.screenRender(screen, g, mx, my, partialTick, false)) screen.renderWithTooltip(g, mx, my, partialTick);
            events.screenRender(screen, g, mx, my, partialTick, true);
        }
        g.flush();
        return List.copyOf(GuiGraphics.frameLog);
    }

    /** Moves the cursor to a point in GUI coordinates. */
    public static void moveMouse(double guiX, double guiY) {
        Minecraft mc = Minecraft.getInstance();
        double scale = mc.getWindow().getGuiScale();
        mc.mouseHandler.onMove(mc.getWindow().getWindow(), guiX * scale, guiY * scale);
    }

    /** A click (press and release) of the button at a point in GUI coordinates. */
    public static void click(double guiX, double guiY, int button) {
        Minecraft mc = Minecraft.getInstance();
        moveMouse(guiX, guiY);
        frame(); // the game draws a frame with the cursor there before the button goes down
        // GLFW passes the held modifier keys with the button.
        int mods = (Screen.hasShiftDown() ? GLFW.GLFW_MOD_SHIFT : 0) | (Screen.hasControlDown() ? GLFW.GLFW_MOD_CONTROL : 0)
                | (Screen.hasAltDown() ? GLFW.GLFW_MOD_ALT : 0);
        mc.mouseHandler.onPress(mc.getWindow().getWindow(), button, GLFW.GLFW_PRESS, mods);
        mc.mouseHandler.onPress(mc.getWindow().getWindow(), button, GLFW.GLFW_RELEASE, mods);
    }

    /** The wheel turned by delta (positive: up) with the cursor at a point in GUI coordinates. */
    public static void scroll(double guiX, double guiY, double delta) {
        Minecraft mc = Minecraft.getInstance();
        moveMouse(guiX, guiY);
        frame();
        mc.mouseHandler.onScroll(mc.getWindow().getWindow(), 0, delta);
    }

    /** A key goes down (and stays down until keyUp), e.g. a modifier held for the next click. */
    public static void keyDown(int keyCode) {
        Minecraft mc = Minecraft.getInstance();
        mc.keyboardHandler.keyPress(mc.getWindow().getWindow(), keyCode, 0, GLFW.GLFW_PRESS, 0);
    }

    public static void keyUp(int keyCode) {
        Minecraft mc = Minecraft.getInstance();
        mc.keyboardHandler.keyPress(mc.getWindow().getWindow(), keyCode, 0, GLFW.GLFW_RELEASE, 0);
    }

    /** A key press and release. */
    public static void key(int keyCode) {
        keyDown(keyCode);
        keyUp(keyCode);
    }

    /** Types the text, one character at a time. */
    public static void type(String text) {
        Minecraft mc = Minecraft.getInstance();
        text.codePoints().forEach(cp -> mc.keyboardHandler.charTyped(mc.getWindow().getWindow(), cp, 0));
    }
}
