// Stand-in host part: posts NeoForge's client events where the game posts them (the stand-in client calls these hooks).
package standin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.datafixers.util.Either;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderTooltipEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

final class ClientEvents implements ClientHost.Events {
    private final Map<Class<? extends TooltipComponent>, Function<TooltipComponent, ClientTooltipComponent>> tooltipFactories = new HashMap<>();
    private final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();

    /** Posts the registration of tooltip renderers on the mod bus (the factories answer tooltipComponent) and of client commands on the game bus. */
    ClientEvents(IEventBus modBus) {
        modBus.post(new RegisterClientTooltipComponentFactoriesEvent(tooltipFactories));
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
    }

    private static boolean canceled(ICancellableEvent e) {
        NeoForge.EVENT_BUS.post((net.neoforged.bus.api.Event) e);
        return e.isCanceled();
    }

    /**
     * Only Init.Post is posted; NeoForge also posts a cancellable Init.Pre before the screen's
     * init, so handlers of Pre never run here.
     */
    @Override public boolean screenInit(Screen screen, boolean post) {
        if (post) NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(screen));
        return false;
    }

    @Override public void screenClosing(Screen screen) { NeoForge.EVENT_BUS.post(new ScreenEvent.Closing(screen)); }

    @Override public boolean screenRender(Screen screen, GuiGraphics g, int mouseX, int mouseY, float partialTick, boolean post) {
        if (post) {
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, g, mouseX, mouseY));
            return false;
        }
        return canceled(new ScreenEvent.Render.Pre(screen, g, mouseX, mouseY));
    }

    @Override public boolean screenMouseClicked(Screen screen, double x, double y, int button) {
        return canceled(new ScreenEvent.MouseButtonPressed.Pre(screen, x, y, button)) || screen.mouseClicked(x, y, button);
    }

    @Override public boolean screenMouseReleased(Screen screen, double x, double y, int button) {
        return canceled(new ScreenEvent.MouseButtonReleased.Pre(screen, x, y, button)) || screen.mouseReleased(x, y, button);
    }

    @Override public boolean screenMouseDragged(Screen screen, double x, double y, int button, double dx, double dy) {
        return canceled(new ScreenEvent.MouseDragged.Pre(screen, x, y)) || screen.mouseDragged(x, y, button, dx, dy);
    }

    @Override public boolean screenMouseScrolled(Screen screen, double x, double y, double scrollX, double scrollY) {
        return canceled(new ScreenEvent.MouseScrolled.Pre(screen, x, y, scrollY)) || screen.mouseScrolled(x, y, scrollX, scrollY);
    }

    @Override public boolean screenKeyPressed(Screen screen, int keyCode, int scanCode, int modifiers) {
        return canceled(new ScreenEvent.KeyPressed.Pre(screen, keyCode)) || screen.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override public boolean screenCharTyped(Screen screen, char codePoint, int modifiers) {
        return canceled(new ScreenEvent.CharacterTyped.Pre(screen, codePoint)) || screen.charTyped(codePoint, modifiers);
    }

    /**
     * Only the Pre event is posted, and only when post is false; NeoForge also posts
     * InputEvent.MouseButton.Post after the click.
     */
    @Override public boolean mouseButton(int button, int action, int modifiers, boolean post) {
        return !post && canceled(new InputEvent.MouseButton.Pre(button, action, modifiers));
    }

    @Override public boolean mouseScrolling(double scrollX, double scrollY, double mouseX, double mouseY, int heldButton) {
        return canceled(new InputEvent.MouseScrollingEvent(scrollY));
    }

    /**
     * Only ClientTickEvent.Post is posted; NeoForge also posts ClientTickEvent.Pre at the start of
     * each tick.
     */
    @Override public void clientTick(boolean post) {
        if (post) NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    @Override public void guiPost(GuiGraphics g, DeltaTracker deltaTracker) { NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(g)); }

    @Override public boolean guiLayerPre(ResourceLocation layer, GuiGraphics g, DeltaTracker deltaTracker) {
        return canceled(new RenderGuiLayerEvent.Pre(g, layer));
    }

    @Override public void guiLayerPost(ResourceLocation layer, GuiGraphics g, DeltaTracker deltaTracker) {
        NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(g, layer));
    }

    /**
     * Screen size and max width are not passed to GatherComponents here, unlike NeoForge's event,
     * which carries them.
     */
    @Override public void tooltipGather(ItemStack stack, int screenWidth, int screenHeight, List<Either<FormattedText, TooltipComponent>> elements, int maxWidth) {
        NeoForge.EVENT_BUS.post(new RenderTooltipEvent.GatherComponents(stack, elements));
    }

    @Override public boolean tooltipPre(ItemStack stack, GuiGraphics g, int x, int y, int screenWidth, int screenHeight, List<ClientTooltipComponent> components, net.minecraft.client.gui.Font font) {
        return canceled(new RenderTooltipEvent.Pre(stack));
    }

    @Override public ClientTooltipComponent tooltipComponent(TooltipComponent component) {
        Function<TooltipComponent, ClientTooltipComponent> f = tooltipFactories.get(component.getClass());
        return f == null ? null : f.apply(component);
    }

    /** A command runs on the client's dispatcher when a client command has its name (NeoForge's ClientCommandHandler), else on the server as the player; a chat line goes to every player. */
    @Override public void chat(String message) {
        var client = net.minecraft.client.Minecraft.getInstance().player;
        if (client != null && message.startsWith("/") && clientCommands.getRoot().getChild(message.substring(1).split(" ", 2)[0]) != null) {
            // The client's source: the local player at its permission level, no server.
            CommandSourceStack source = new CommandSourceStack(null, null, 0) {
                @Override public boolean hasPermission(int level) { return client.hasPermissions(level); }
            };
            try {
                clientCommands.execute(message.substring(1), source);
            } catch (CommandSyntaxException e) {
                source.sendFailure(net.minecraft.network.chat.Component.literal(e.getMessage()));
            }
            return;
        }
        var server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        var sp = server == null || client == null ? null : server.getPlayerList().getPlayer(client.getUUID());
        if (sp == null) return;
        if (message.startsWith("/")) {
            server.getCommands().performPrefixedCommand(sp.createCommandSourceStack(), message.substring(1));
        } else {
            var line = net.minecraft.network.chat.Component.literal("<" + sp.getGameProfile().getName() + "> " + message);
            for (var p : server.getPlayerList().getPlayers()) p.displayClientMessage(line, false);
        }
    }
}
