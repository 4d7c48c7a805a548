/*
 * Connects NeoForge client events to the item panel, search bar, storage views, structure preview
 * and interaction engine. Render hooks draw the panel, slot frames, hints, the engine HUD and a
 * redrawn carried item. Input hooks on container screens check a fixed order of cases to decide
 * whether a click, scroll, key or typed character is handled by LEI (and cancelled) or passed to
 * vanilla. Login and logout reset caches and session state and arm or disarm a recipe prewarm,
 * which the client tick counts down and steps. Tooltip suppression is a per-frame flag cleared and
 * set in onRenderPre and read in onTooltipPre. ScreenRestore keeps static state for returning to
 * the earlier screen and cursor position.
 */
package com.brirotra.dondong.client.event;

import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.client.codex.LeiCodexView;
import com.brirotra.dondong.client.codex.LeiStructurePreview;
import com.brirotra.dondong.client.codex.vanilla.LeiBiomeGeneratedJson;
import com.brirotra.dondong.client.compat.LeiAgeratumCompat;
import com.brirotra.dondong.client.compat.LeiPatchouliCompat;
import com.brirotra.dondong.client.debug.LeiDebugMode;
import com.brirotra.dondong.client.input.LeiImeFix;
import com.brirotra.dondong.client.interact.LeiInteractEngine;
import com.brirotra.dondong.client.lei.LeiClientCaches;
import com.brirotra.dondong.client.lei.LeiDiag;
import com.brirotra.dondong.client.lei.LeiMetaBridge;
import com.brirotra.dondong.client.lei.LeiMetaEngine;
import com.brirotra.dondong.client.lei.LeiObservation;
import com.brirotra.dondong.client.lei.LeiPlayerMetaStore;
import com.brirotra.dondong.client.panel.LeiCleanSession;
import com.brirotra.dondong.client.panel.LeiGrid;
import com.brirotra.dondong.client.panel.LeiHints;
import com.brirotra.dondong.client.panel.LeiItemFacts;
import com.brirotra.dondong.client.panel.LeiItemSource;
import com.brirotra.dondong.client.panel.LeiKeysView;
import com.brirotra.dondong.client.panel.LeiPanel;
import com.brirotra.dondong.client.panel.LeiPanelAdjustView;
import com.brirotra.dondong.client.panel.LeiPanelService;
import com.brirotra.dondong.client.panel.LeiRecipeButtonHint;
import com.brirotra.dondong.client.panel.LeiRenderUtil;
import com.brirotra.dondong.client.panel.LeiSearch;
import com.brirotra.dondong.client.panel.LeiSearchBar;
import com.brirotra.dondong.client.panel.LeiSearchSession;
import com.brirotra.dondong.client.panel.LeiThirdPartyOverlay;
import com.brirotra.dondong.client.panel.LeiTipLine;
import com.brirotra.dondong.client.panel.LeiView;
import com.brirotra.dondong.client.panel.LeiViewStack;
import com.brirotra.dondong.client.recipe.LeiRecipeCache;
import com.brirotra.dondong.client.recipe.LeiRecipeView;
import com.brirotra.dondong.client.state.LeiKeybindsStore;
import com.brirotra.dondong.client.state.LeiServerState;
import com.brirotra.dondong.client.state.LeiStateStore;
import com.brirotra.dondong.client.state.LeiUiPrefs;
import com.brirotra.dondong.client.storage.DataBackpack;
import com.brirotra.dondong.client.storage.LeiCaptureView;
import com.brirotra.dondong.client.storage.LeiCasket;
import com.brirotra.dondong.client.storage.LeiCasketView;
import com.brirotra.dondong.client.storage.LeiCloudModesView;
import com.brirotra.dondong.client.storage.LeiCraftView;
import com.brirotra.dondong.client.storage.LeiPrefsStore;
import com.brirotra.dondong.client.storage.LeiRules;
import com.brirotra.dondong.client.storage.LeiRulesView;
import com.brirotra.dondong.client.storage.LeiScanView;
import com.brirotra.dondong.client.storage.LeiStorageTransfer;
import com.brirotra.dondong.client.storage.LeiStorageView;
import com.brirotra.dondong.client.storage.LeiTankView;
import com.brirotra.dondong.client.workshop.LeiDebugUtil;
import com.brirotra.dondong.client.workshop.LeiTagEditView;
import com.brirotra.dondong.client.workshop.LeiWorkshopModules;
import com.brirotra.dondong.client.workshop.LeiWorkshopView;
import com.brirotra.dondong.common.cloud.CapturePackets;
import com.brirotra.dondong.common.cloud.CloudMode;
import com.brirotra.dondong.common.cloud.CloudPackets;
import com.brirotra.dondong.common.cloud.RulesPackets;
import com.brirotra.dondong.common.cloud.StructurePackets;
import com.brirotra.dondong.common.util.LeiReflect;
import com.brirotra.dondong.common.util.LeiSlots;
import com.brirotra.dondong.lei.data.ItemRef;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.datafixers.util.Either;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderTooltipEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.event.GameShuttingDownEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.lwjgl.glfw.GLFW;

/**
 * 客户端 GUI / 输入 / tick 事件分发。
 */
@EventBusSubscriber(modid = "lazy_enough_items", value = Dist.CLIENT)
public final class LeiGuiEvents {
    /**
     * All members are static event handlers registered through the class-level subscriber
     * annotation, so no instance is needed.
     */
    private LeiGuiEvents() {}

    /** 帧首判定本帧是否抑制原版物品提示。 */
    @SubscribeEvent
    public static void onRenderPre(ScreenEvent.Render.Pre event) {
        // 新帧重置抑制标记
        LeiRenderUtil.clearTooltipSuppression();
        // The decision is made once at the start of each screen frame, so onTooltipPre later in
        // the same frame reads a stable flag. Because the flag is cleared first, a frame where the
        // search bar no longer asks for suppression lets vanilla tooltips show again.
        boolean suppressed = LeiSearchBar.suppressItemTooltip();
        if (suppressed) {
            LeiRenderUtil.suppressTooltipsThisFrame();
        }
        logPreSuppress(suppressed, event);
    }

    /**
     * Signature of the last logged pre-frame decision. A line is logged only when the flag or the
     * screen class changes, so "true|InventoryScreen" repeated every frame produces one log line.
     */
    private static String preSuppressSig = "";

    /** 诊断：抑制判定变化时记一行。 */
    private static void logPreSuppress(boolean suppressed, ScreenEvent.Render.Pre event) {
        if (!LeiDiag.enabled()) return;
        // The screen's simple class name is part of the signature, so switching screens while the
        // flag stays the same still logs.
        String sig = suppressed + "|" + event.getScreen().getClass().getSimpleName();
        if (sig.equals(preSuppressSig)) return;
        preSuppressSig = sig;
        LeiDiag.info("[LEI诊断] 帧首抑制：抑制={} 屏={} 光标={},{}",
                suppressed, event.getScreen().getClass().getSimpleName(),
                event.getMouseX(), event.getMouseY());
    }

    /** 本帧被抑制时取消原版提示渲染。 */
    @SubscribeEvent
    public static void onTooltipPre(RenderTooltipEvent.Pre event) {
        // Reads the flag set by onRenderPre for this frame. Cancelling stops only the vanilla
        // tooltip render; nothing else drawn this frame is affected.
        boolean suppressed = LeiRenderUtil.tooltipsSuppressed();
        logTooltipPre(suppressed, event.getItemStack());
        if (suppressed) event.setCanceled(true);
    }

    /** 诊断：记录原版提示的抑制状态。 */
    private static void logTooltipPre(boolean suppressed, ItemStack stack) {
        if (!LeiDiag.enabled()) return;
        // A null or empty stack is logged with a placeholder, because tooltips that are not for an
        // item arrive without a real stack.
        LeiDiag.info("[LEI诊断] 原版提示：抑制={} 物品={}",
                suppressed, stack == null || stack.isEmpty() ? "（非物品）" : stack.getHoverName().getString());
    }

    /** 诊断：拉手按下命中时记一行。 */
    private static void logSugbarDrag(int mouseX, int mouseY) {
        // Called from onMousePressed when a press lands on the suggestion bar's handle.
        LeiDiag.info("[LEI诊断] 拉手按下：命中 ({}, {})", mouseX, mouseY);
    }

    /**
     * Two independent steps with separate exception handling. Icon lines are appended first, so
     * the observation loop below also sees those new right-side entries, but it skips them because
     * it only collects left-side text.
     */
    @SubscribeEvent
    public static void onGatherTooltipComponents(RenderTooltipEvent.GatherComponents event) {
        appendFactComponents(event);
        try {
            ItemStack stack = event.getItemStack();
            // Tooltips with no item stack are not observed; icon lines may still have been
            // appended above.
            if (stack == null || stack.isEmpty()) return;
            ItemRef ref = LeiMetaBridge.refOf(stack);
            // Stacks that LeiMetaBridge cannot map to an ItemRef are not recorded.
            if (ref == null) return;
            List<String> texts = new ArrayList<>();
            // Only the text (left) side of each element is kept, in tooltip order. Image
            // components, including the LeiTipComponent rows added above, are dropped. Null
            // elements are skipped.
            for (Either<FormattedText, TooltipComponent> el : event.getTooltipElements()) {
                if (el == null) continue;
                Optional<FormattedText> text = el.left();
                if (text.isPresent()) texts.add(text.get().getString());
            }
            // The observation gets the ref, the hover name and the plain strings of every text
            // line.
            LeiObservation.capture(ref, stack.getHoverName().getString(), texts);
        } catch (Throwable t) {
            // 观察记录失败只记日志，不打断 tooltip 流
            LazyEnoughItems.LOGGER.warn("[LEI降级] 物品观察记录失败（跳过本条）", t);
        }
    }

    /** 经原版提示通道追加物品信息图标行；异常降级不打断 tooltip 流。 */
    private static void appendFactComponents(RenderTooltipEvent.GatherComponents event) {
        try {
            // Each LeiTipLine becomes one image element appended after the existing elements, so
            // the icon rows appear below the vanilla text. If an exception happens partway, the
            // lines added before it stay in the tooltip.
            for (LeiTipLine line : LeiItemFacts.lines(event.getItemStack())) {
                event.getTooltipElements().add(Either.right(new LeiTipComponent(line)));
            }
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI降级] 原版提示图标行追加失败（跳过）", t);
        }
    }

    /**
     * The order matters. Server detection runs first because the magnet-circle packet is sent only
     * when serverHasLei is true. The session and world caches are invalidated before rebuildMeta
     * runs. The local stores load last.
     */
    @SubscribeEvent
    public static void onClientLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        // 先探测服务端状态，再做依赖它的初始化
        LeiServerState.detectOnLogin();
        if (LeiServerState.serverHasLei()) {
            // Sends the client's current magnet-circle display setting to the server.
            RulesPackets.sendMagnetCircle(LeiCloudModesView.magnetCircleShow());
        }
        LeiKeybindsStore.load();
        // 登录时重置所有跨会话缓存
        LeiClientCaches.invalidateSession();
        LeiClientCaches.invalidateWorld();
        LeiClientCaches.rebuildMeta();
        // 配方预热：30 tick 后请求结构列表，并切片构建配方索引
        recipePrewarmTicks = 30;
        // Makes onClientTick call LeiRecipeCache.stepPrewarm every tick until it reports that it
        // is finished.
        recipePrewarmSlicing = true;
        DataBackpack.load();
        LeiPrefsStore.applyClientLocal();
        LeiRules.load();
    }

    /** 资源重载后失效世界缓存并重建元数据。 */
    @SubscribeEvent
    public static void onRegisterClientReload(RegisterClientReloadListenersEvent event) {
        // Runs on every resource reload. It invalidates the world caches and the biome JSON and
        // rebuilds the metadata. Unlike login, it leaves the session caches in place.
        event.registerReloadListener((ResourceManagerReloadListener) rm -> {
            LeiClientCaches.invalidateWorld();
            LeiClientCaches.rebuildMeta();
            LeiBiomeGeneratedJson.invalidate();
        });
    }

    /**
     * “返回原屏”状态：记下呼出模组界面前的屏幕、关闭时是否回退，以及鼠标位置。
     */
    public static final class ScreenRestore {
        /**
         * Only holds static state; it is not instantiated.
         */
        private ScreenRestore() {}

        /**
         * The screen that was open when begin ran. It is null if no screen was open then, or after
         * clear.
         */
        private static Screen savedScreen = null;
        /**
         * Whether closing the LEI UI should go back to savedScreen. It is set to true only by
         * begin or setRestoreOnClose.
         */
        private static boolean restoreOnClose = false;
        /** 呼出时记下的鼠标位置，关闭模组界面后复位到此处。 */
        private static double savedMouseX = 0, savedMouseY = 0;

        public static Screen savedScreen() {
            return savedScreen;
        }

        public static void setSavedScreen(Screen v) {
            savedScreen = v;
        }

        public static boolean isRestoreOnClose() {
            return restoreOnClose;
        }

        public static void setRestoreOnClose(boolean v) {
            restoreOnClose = v;
        }

        /** 模组界面呼出：记录当前屏、开启关闭时回退、记下鼠标位置。 */
        public static void begin(Minecraft mc) {
            // A null Minecraft makes begin do nothing, and any state saved earlier is kept.
            if (mc == null) return;
            savedScreen = mc.screen;
            restoreOnClose = true;
            // Saves the cursor in raw window coordinates from mouseHandler, the same space
            // glfwSetCursorPos uses in restoreMouse.
            rememberMouse(mc);
        }

        /** 记下当前鼠标位置。 */
        public static void rememberMouse(Minecraft mc) {
            // There is no null check, unlike begin, so callers must pass a live Minecraft
            // instance.
            savedMouseX = mc.mouseHandler.xpos();
            savedMouseY = mc.mouseHandler.ypos();
        }

        /** 把系统鼠标指针复位到记下的位置。 */
        public static void restoreMouse(Minecraft mc) {
            // Any exception from the window lookup or GLFW is reported through degradeOnce under a
            // fixed key and otherwise ignored, so the cursor just stays where it is.
            try {
                GLFW.glfwSetCursorPos(
                        mc.getWindow().getWindow(), savedMouseX, savedMouseY);
            } catch (Exception e) {
                LeiReflect.degradeOnce("ScreenRestore#restoreMouse", e.toString());
            }
        }

        /** 清空全部状态。 */
        public static void clear() {
            // Returns every field to its initial value. Logout calls this so the next session
            // cannot restore a screen or cursor position from the previous one.
            savedScreen = null;
            restoreOnClose = false;
            savedMouseX = 0;
            savedMouseY = 0;
        }
    }

    /**
     * Server state and authority are reset before the UI session is cleared. The player meta store
     * is flushed before hints and debug mode are reset. The recipe prewarm is disarmed last, so
     * the tick handler stops counting down.
     */
    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        LeiServerState.reset();
        LeiClientCaches.invalidateAuthority();
        resetSessionForDisconnect();
        LeiCraftView.onLogout();
        LeiClientCaches.invalidateSession();
        // 持久化落盘
        LeiPlayerMetaStore.flush();
        LeiHints.clear();
        LeiDebugMode.reset();
        // 归还系统输入法
        LeiImeFix.restore();
        ScreenRestore.clear();
        // -1 is the disarmed value, because onClientTick only counts down while the value is above
        // zero. Index stepping can still continue while LeiRecipeCache.indexBuilding() reports
        // true.
        recipePrewarmTicks = -1;
        recipePrewarmSlicing = false;
    }

    /** 断连时重置会话状态，避免带入下一会话。 */
    private static void resetSessionForDisconnect() {
        LeiViewStack.popToHub();                 // 视图栈 → 仅余底部 HUB
        LeiTagEditView.close();
        LeiCleanSession.cancel();
        LeiPanelService.closeAllOverlays();
        // The returned index is ignored; the call is made only for its effect on the pending
        // release.
        LeiCaptureView.consumePendingRelease();
        LeiInteractEngine.resetForLogout();
        // After this reset, the first tick of the next session compares against false, so a
        // descend key already held at login is sent once as true.
        petDescendDown = false;
    }

    /**
     * LOWEST priority makes this run after other Post listeners, so LEI's panel, frames, hints and
     * carried item are drawn on top. Any Throwable skips the rest of this frame's LEI drawing
     * instead of breaking the screen.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPost(ScreenEvent.Render.Post event) {
        try {
            onRenderPostInner(event);
        } catch (Throwable t) {
            // 渲染异常只跳过本帧，同种异常只记一次
            degrade(t);
        }
    }

    private static void onRenderPostInner(ScreenEvent.Render.Post event) {
        GuiGraphics graphics = event.getGuiGraphics();
        Minecraft mc = Minecraft.getInstance();

        // The panel and slot frames are drawn only on container screens; other screens get only
        // the hints.
        if (LeiPanel.isVisible() && event.getScreen() instanceof AbstractContainerScreen<?> acs) {
            // The container's left edge and image width, together with the full screen size, give
            // the panel what it needs to lay itself out around the container.
            LeiPanel.render(graphics, acs.getGuiLeft(), acs.getXSize(), acs.width, acs.height,
                    event.getMouseX(), event.getMouseY());
            // Adjust mode hides all three kinds of slot frame.
            if (!LeiPanel.adjustMode) {
                // 容器物品框：置顶 / 搜索命中 / 清理选中
                drawSlotFrames(graphics, acs, SlotFrame.PIN);
                // Search-hit frames are drawn only when there is a non-empty query, so an empty
                // search never frames every slot.
                if (!LeiSearchSession.searchQuery().isEmpty()) {
                    drawSlotFrames(graphics, acs, SlotFrame.SEARCH_HIT);
                }
                if (LeiCleanSession.pending()) drawSlotFrames(graphics, acs, SlotFrame.CLEAN);
            }
        }
        // 悬浮提示在所有 Screen 之上绘制
        LeiHints.render(graphics, mc);
        // Drawn last so the carried item sits above the panel, the frames and the hints.
        redrawCarriedItem(graphics, mc, event);
    }

    /** 记录渲染异常（同种异常去重）。 */
    private static void degrade(Throwable t) {
        // The key is the class name plus the message, for example
        // "java.lang.NullPointerException:null". The same exception type with a different message
        // counts as a new kind and is logged again.
        String key = t.getClass().getName() + ":" + t.getMessage();
        // add returns false for a key already seen, so each kind is logged once. The set only
        // grows in this class.
        if (!RENDER_DEGRADED.add(key)) return;
        LazyEnoughItems.LOGGER.warn(
                "[LEI降级] 屏幕渲染异常，已跳过这一帧（LEI 面板/HUD/提示）：{}", key);
    }

    /**
     * Insertion-ordered set of exception keys that have already been logged by degrade.
     */
    private static final Set<String> RENDER_DEGRADED = new LinkedHashSet<>();

    /**
     * 光标物品补画：全屏 LEI 视图或指针在面板组内、且未悬停面板物品时，
     * 在面板之上重画手持物品。
     */
    private static void redrawCarriedItem(GuiGraphics graphics, Minecraft mc, ScreenEvent.Render.Post event) {
        if (mc == null || mc.player == null) return;
        // Only container screens have a menu with a carried stack.
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> acs)) return;
        ItemStack carried = acs.getMenu().getCarried();
        int mx = event.getMouseX();
        int my = event.getMouseY();
        // Any view other than HUB counts as full-screen, so the carried item is redrawn wherever
        // the pointer is.
        boolean fullScreenLeiView = LeiViewStack.current() != LeiView.HUB;
        boolean inPanel = LeiPanel.insideGroupRect(mx, my, acs.getGuiLeft(), acs.width, acs.height);
        boolean hovering = LeiPanel.hoveringItem();
        // The item is redrawn only when the cursor holds an item, LEI covers the pointer
        // (full-screen view or inside the panel group), and the panel is not hovering one of its
        // own items.
        if (!carried.isEmpty() && (fullScreenLeiView || inPanel) && !hovering) {
            graphics.pose().pushPose();
            // The z offset of 1000 lifts the item above the panel drawn earlier. The push/pop pair
            // keeps the offset from affecting later drawing.
            graphics.pose().translate(0, 0, 1000);
            // The colour is reset to opaque white so a tint left over from earlier panel drawing
            // does not tint the item.
            graphics.setColor(1f, 1f, 1f, 1f);
            // Subtracting 8 centres the 16-pixel item on the cursor; a cursor at (100,50) draws it
            // at (92,42).
            graphics.renderItem(carried, mx - 8, my - 8);
            graphics.renderItemDecorations(mc.font, carried, mx - 8, my - 8);
            graphics.pose().popPose();
            // 诊断：每秒最多记一次
            carriedLogAt = logCarriedRedraw(carried, mx, my, carriedLogAt);
        } else if (fullScreenLeiView || inPanel) {
            // Logged only when LEI covers the pointer but nothing was drawn, because the stack is
            // empty or a panel item is hovered.
            logCarriedSkip(carried, fullScreenLeiView, inPanel, hovering);
        }
    }

    /**
     * Time in milliseconds of the last carried-item diagnostic. It is shared by the redraw
     * throttle and the skip logger, so a skip log also holds back the next redraw log by up to a
     * second.
     */
    private static long carriedLogAt = 0L;
    private static String carriedLogSig = ""; // 按因子签名去重，只在变化时记录

    /**
     * Text scales for the HUD: 0.6 for the main row, 0.5 for the lock row and the percentage.
     */
    private static final float HUD_TEXT_SCALE = 0.6F;
    private static final float HUD_SUB_TEXT_SCALE = 0.5F;
    /**
     * Box heights in GUI pixels for the main HUD row and the lock row.
     */
    private static final int HUD_ROW_H = 12;
    private static final int HUD_SUB_ROW_H = 10;
    private static final int HUD_HP_BAR_W = 40;
    private static final int HUD_HP_BAR_H = 3;
    /** 光标物品居中偏移。 */
    private static final int CARRIED_ITEM_OFFSET = 8;
    /** 物品槽外框边长。 */
    private static final int SLOT_FRAME_SIZE = 18;
    /**
     * Inner edge offset of 17, so fills run from offset 1 to 17 and stay between the 1-pixel
     * border lines.
     */
    private static final int SLOT_FRAME_INNER = SLOT_FRAME_SIZE - 1;
    /** 容器物品框填底色。 */
    private static final int COLOR_SLOT_PIN_FILL = 0x1F3E82AC;
    private static final int COLOR_SLOT_CLEAN_FILL = 0x1FB85C5C;
    /**
     * Horizontal padding on each side of the HUD text inside its box.
     */
    private static final int HUD_TEXT_PAD_X = 5;
    private static final int HUD_TEXT_V_DIV = 2;
    /** 血条与百分比文字间距。 */
    private static final int HUD_BAR_TEXT_GAP = 3;
    /** 满亮度光照值。 */
    private static final int LIGHT_FULL_BRIGHT = 15728880;

    private static void logCarriedSkip(ItemStack carried, boolean fullScreenLeiView,
                                       boolean inPanel, boolean hovering) {
        if (!LeiDiag.enabled()) return;
        // The signature covers the item and the three conditions, so a log line is written only
        // when one of them changes.
        String sig = (carried.isEmpty() ? "空" : carried.getItem().toString())
                + "|" + fullScreenLeiView + "|" + inPanel + "|" + hovering;
        if (sig.equals(carriedLogSig)) return;
        carriedLogSig = sig;
        // Also stamps the shared timestamp, which holds back the next redraw log as well.
        carriedLogAt = System.currentTimeMillis();
        LazyEnoughItems.LOGGER.info("[LEI诊断] 光标物品未补画：物品={} 全屏LEI页={} 面板组内={} 悬停面板物品={}",
                carried.isEmpty() ? "空" : carried.getItem(), fullScreenLeiView, inPanel, hovering);
    }

    /**
     * Returns the new timestamp when it logs and last unchanged otherwise, and the caller stores
     * the result. With last=5000, a call at 5600 returns 5000 without logging; a call at 6000 logs
     * and returns 6000.
     */
    private static long logCarriedRedraw(ItemStack carried, int mx, int my, long last) {
        if (!LeiDiag.enabled()) return last;
        long now = System.currentTimeMillis();
        if (now - last < 1000) return last;
        LazyEnoughItems.LOGGER.info("[LEI诊断] 补画光标物品：{} z={}", carried.getItem(), 1000);
        return now;
    }

    /** 无界面时在 HUD 上绘制悬浮提示。 */
    @SubscribeEvent
    public static void onRenderHints(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // With a screen open, onRenderPostInner draws the hints, so they are drawn by exactly one
        // of the two paths each frame.
        if (mc != null && mc.screen == null) {
            LeiHints.render(event.getGuiGraphics(), mc);
        }
    }

    /**
     * 交互引擎运行时的 HUD：屏幕中央下方显示运行方式（点击模式附 cps），
     * 有锁定目标时再显示名字、距离和血量条。
     */
    @SubscribeEvent
    public static void onRenderGuiPost(RenderGuiEvent.Post event) {
        if (!LeiInteractEngine.isRunning()) return;
        Minecraft mc = Minecraft.getInstance();
        // The HUD is shown only in-world, with no screen open and the engine running.
        if (mc == null || mc.player == null || mc.screen != null) return;
        // A side value of 0 picks the left label, and a mode value of 1 adds the clicks-per-second
        // part.
        boolean left = LeiInteractEngine.runningSide() == 0;
        boolean click = LeiInteractEngine.runningMode() == 1;
        Component txt = Component.translatable("gui.lazy_enough_items.storage.interact_hud",
                LeiRulesView.interactLabel(left));
        if (click) {
            // txt is typed as Component, so copy() supplies a MutableComponent that can be
            // appended to.
            txt = txt.copy().append(" · ").append(Component.translatable(
                    "gui.lazy_enough_items.storage.interact_cps_val",
                    LeiInteractEngine.cps()));
        }
        GuiGraphics g = event.getGuiGraphics();
        float s = HUD_TEXT_SCALE;
        // Width is scaled and rounded. For example, text 100 pixels wide at 0.6 gives 60, and the
        // box is 60 + 2×5 = 70 wide.
        int tw = Math.round(mc.font.width(txt) * s);
        int sw = mc.getWindow().getGuiScaledWidth();
        int sh = mc.getWindow().getGuiScaledHeight();
        int w = tw + 2 * HUD_TEXT_PAD_X;
        int h = HUD_ROW_H;
        int x = (sw - w) / 2;
        int y = sh / 2 + 16;  // 准星下方
        LeiRenderUtil.drawDeepButton(g, x, y, w, h,
                0xCC2E3B4C, 0xFF2E3B4C);
        LeiRenderUtil.drawInsetBevel(g, x, y, w, h);
        // Centres vertically using a 9-pixel line scaled to round(5.4)=5, which gives an offset of
        // (12−5)/2 = 3.
        LeiRenderUtil.drawScaledText(g, mc, txt, x + HUD_TEXT_PAD_X,
                y + (h - Math.round(9 * s)) / 2, 0xFFFFFFFF, s);

        // 锁定目标行：名字 + 距离，血量可得时再画血条
        String name = LeiInteractEngine.lockDisplayName(mc);
        // An empty name means nothing is locked, so the lock row and health bar are skipped.
        if (!name.isEmpty()) {
            double dist = LeiInteractEngine.lockDistance(mc);
            Component lock = Component.translatable("gui.lazy_enough_items.storage.interact_lock_hud",
                    Component.literal(name), Math.round(dist));
            float ls = HUD_SUB_TEXT_SCALE;
            int lw = Math.round(mc.font.width(lock) * ls);
            int bw = lw + 2 * HUD_TEXT_PAD_X;
            int bx = (sw - bw) / 2;
            int by = y + h + 2;  // 紧贴主按钮下方
            LeiRenderUtil.drawDeepButton(g, bx, by, bw, HUD_SUB_ROW_H,
                    0xCC2E3B4C, 0xFF2E3B4C);
            LeiRenderUtil.drawInsetBevel(g, bx, by, bw, HUD_SUB_ROW_H);
            LeiRenderUtil.drawScaledText(g, mc, lock, bx + HUD_TEXT_PAD_X,
                    by + (HUD_SUB_ROW_H - Math.round(9 * ls)) / 2, 0xFFFFFFFF, ls);
            float hp = LeiInteractEngine.lockHpFraction(mc);
            // A negative fraction means health is not available, and the bar and percentage are
            // skipped.
            if (hp >= 0) {
                int pct = Math.round(hp * 100f);
                Component pc = Component.literal(pct + "%");
                float ps = HUD_SUB_TEXT_SCALE;
                int pw = Math.round(mc.font.width(pc) * ps);
                int barW = HUD_HP_BAR_W, barH = HUD_HP_BAR_H;
                // The bar, the gap and the percentage text are centred as one unit: total = 40 + 3
                // + text width.
                int total = barW + HUD_BAR_TEXT_GAP + pw;
                int px = (sw - total) / 2;
                int py = by + HUD_SUB_ROW_H + 2;
                // The frame extends 1 pixel beyond the bar on every side.
                g.fill(px - 1, py - 1, px + barW + 1, py + barH + 1, 0xFF2E3B4C); // 底框
                g.fill(px, py, px + barW, py + barH, 0x33000000);                  // 底色
                // Clamped to [0, 40]. A health fraction of 0.37 fills round(14.8)=15 pixels, and
                // any value above 1 fills the whole bar.
                int fillW = Math.max(0, Math.min(barW, Math.round(barW * hp)));
                // 按血量分三档着色：>50% / >25% / 其余
                int fillC = hp > 0.5f ? 0xFF5A9E5A : hp > 0.25f ? 0xFFFF8866 : 0xFFB85C5C;
                g.fill(px, py, px + fillW, py + barH, fillC);
                LeiRenderUtil.drawScaledText(g, mc, pc, px + barW + HUD_BAR_TEXT_GAP, py + (barH - Math.round(9 * ps)) / 2,
                        0xFFFFFFFF, ps);
            }
        }
    }

    /** 槽位物品框的种类。 */
    private enum SlotFrame { PIN, SEARCH_HIT, CLEAN }

    /** 画一种槽位物品框。 */
    private static void drawSlotFrames(GuiGraphics graphics, AbstractContainerScreen<?> acs, SlotFrame mode) {
        // 置顶框受偏好开关控制，无置顶物品时不画
        if (mode == SlotFrame.PIN && (LeiItemSource.hasNoPinnedItems()
                || !LeiUiPrefs.isContainerPinFrames())) return;
        // The z offset of 300 is pushed once for the whole loop and popped afterwards, so it does
        // not leak into later drawing.
        graphics.pose().pushPose();
        graphics.pose().translate(0, 0, 300);
        for (Slot slot : acs.getMenu().slots) {
            ItemStack st = slot.getItem();
            // Empty slots are never framed, even if the clean session has them selected.
            if (st.isEmpty() || !slotFrameApplies(slot, mode)) continue;
            // Shifted by 1 so the 18-pixel frame surrounds the 16-pixel slot area. A slot at x=8
            // with guiLeft 100 gets a frame starting at 107.
            int sx = acs.getGuiLeft() + slot.x - 1;
            int sy = acs.getGuiTop() + slot.y - 1;
            int color = slotFrameColor(mode);
            // 置顶与清理框额外填底
            if (mode == SlotFrame.PIN || mode == SlotFrame.CLEAN) {
                // Fills only the interior, from sx+1 to sx+17, leaving room for the border strips
                // drawn next.
                graphics.fill(sx + 1, sy + 1, sx + SLOT_FRAME_INNER, sy + SLOT_FRAME_INNER,
                        mode == SlotFrame.PIN ? COLOR_SLOT_PIN_FILL : COLOR_SLOT_CLEAN_FILL);
            }
            // 四边框
            graphics.fill(sx, sy, sx + SLOT_FRAME_SIZE, sy + 1, color);
            // The four strips are each 1 pixel thick and 18 pixels long: top, bottom, left and
            // right.
            graphics.fill(sx, sy + SLOT_FRAME_SIZE - 1, sx + SLOT_FRAME_SIZE, sy + SLOT_FRAME_SIZE, color);
            graphics.fill(sx, sy, sx + 1, sy + SLOT_FRAME_SIZE, color);
            graphics.fill(sx + SLOT_FRAME_SIZE - 1, sy, sx + SLOT_FRAME_SIZE, sy + SLOT_FRAME_SIZE, color);
        }
        graphics.pose().popPose();
    }

    /** 该格是否属于此种物品框。 */
    private static boolean slotFrameApplies(Slot slot, SlotFrame mode) {
        // The switch is exhaustive with no default, so a new SlotFrame constant needs a case here
        // and in slotFrameColor.
        return switch (mode) {
            // PIN and SEARCH_HIT test the slot's item, while CLEAN tests whether the slot itself
            // is selected.
            case PIN -> LeiItemSource.isPinned(slot.getItem());
            case SEARCH_HIT -> LeiSearchSession.matchesSearch(slot.getItem());
            case CLEAN -> LeiCleanSession.isSelected(slot);
        };
    }

    private static int slotFrameColor(SlotFrame mode) {
        return switch (mode) {
            case PIN -> 0xFF63B3DE;
            case SEARCH_HIT -> 0xFF3E82AC;
            case CLEAN -> 0xFFB85C5C;
        };
    }

    /**
     * 世界内抓取：Ctrl + 空手右键生物时请求服务端捕获，并取消原交互。
     */
    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // Every gate must pass: capture mode enabled, LEI on the server, Ctrl held and an empty
        // main hand.
        if (!LeiRules.modeEnabled(CloudMode.CAPTURE)) return;
        if (!LeiServerState.serverHasLei()) return;
        Player player = event.getEntity();
        if (player == null || !Screen.hasControlDown() || !player.getMainHandItem().isEmpty()) return;
        Entity target = event.getTarget();
        // The target must be a living entity that is not the player and has not been removed.
        if (!(target instanceof LivingEntity le) || le == player || le.isRemoved()) return;
        CapturePackets.requestCapture(target.getId());
        // Only the entity id is sent. Cancelling stops the normal entity interaction on this
        // client.
        event.setCanceled(true);
    }

    /**
     * 有待释放的捕获时，右键方块即请求在该位置释放，并取消原交互。
     */
    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Checking first avoids consuming anything on ordinary block clicks.
        if (!LeiCaptureView.hasPendingRelease()) return;
        int index = LeiCaptureView.consumePendingRelease();
        // A negative index means there is nothing to release, so the vanilla interaction goes
        // ahead.
        if (index < 0) return;
        BlockPos pos = event.getPos();
        // Uses the clicked block's own position, not the position next to the clicked face.
        CapturePackets.requestRelease(
                index, pos.getX(), pos.getY(), pos.getZ());
        event.setCanceled(true);
    }

    /**
     * 结构预览：按锚点平移、缩放后逐块以满亮度渲染。
     */
    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The event fires once per stage, so this filter draws the preview once per frame, after
        // translucent blocks.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (!LeiStructurePreview.active) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.getBlockRenderer() == null) return;

        PoseStack pose = event.getPoseStack();
        Camera cam = event.getCamera();
        MultiBufferSource.BufferSource buffer = mc.renderBuffers().bufferSource();
        BlockRenderDispatcher dispatcher = mc.getBlockRenderer();

        BlockPos anchor = LeiStructurePreview.anchor();
        // The effective scale is the product of the preview scale and its scale factor.
        float scale = LeiStructurePreview.scale()
                * LeiStructurePreview.scaleFactor();
        Vec3 camPos = cam.getPosition();
        // The anchor is made camera-relative, and the Y offset is added only to the vertical part.
        double ox = anchor.getX() - camPos.x;
        double oy = anchor.getY() - camPos.y + LeiStructurePreview.yOffset();
        double oz = anchor.getZ() - camPos.z;

        for (Map.Entry<BlockPos, BlockState> e
                : LeiStructurePreview.blocks().entrySet()) {
            BlockPos rel = e.getKey();
            // Each block gets its own push/pop, so translations do not add up from one block to
            // the next.
            pose.pushPose();
            pose.translate(ox, oy, oz);                       // 平移到锚点（相机相对）
            pose.scale(scale, scale, scale);                  // 围锚点缩放
            pose.translate(rel.getX(), rel.getY(), rel.getZ()); // 在缩放空间平移到块位
            dispatcher.renderSingleBlock(
                    e.getValue(), pose, buffer, LIGHT_FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }
        // Flushes all buffered block geometry once, after the loop.
        buffer.endBatch();
    }

    /** 结构预览激活时：Ctrl+滚轮缩放，普通滚轮调高度。 */
    @SubscribeEvent
    public static void onWorldMouseScrolled(InputEvent.MouseScrollingEvent event) {
        // Only while the preview is active; the scroll is then cancelled, so vanilla does not also
        // handle it.
        if (!LeiStructurePreview.active) return;
        double delta = event.getScrollDeltaY();
        if (delta == 0) return;
        if (Screen.hasControlDown()) {
            // Scaling is multiplicative: 1.15 in and 0.87 out. One notch up then one down gives
            // 1.0005, not exactly 1.
            LeiStructurePreview.adjustScale(delta > 0 ? 1.15f : 0.87f);
        } else {
            // Moves one unit per event whatever the scroll size, with the direction taken only
            // from the sign.
            LeiStructurePreview.adjustY(delta > 0 ? 1 : -1);
        }
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onWorldMousePressed(InputEvent.MouseButton.Pre event) {
        // Every world mouse-button event is forwarded with its action and modifiers. This handler
        // never cancels it.
        LeiInteractEngine.onMousePress(Minecraft.getInstance(), event.getButton(), event.getAction(),
                event.getModifiers());
    }

    @SubscribeEvent
    public static void onScreenClosing(ScreenEvent.Closing event) {
        // Panel state is saved only for container screens, the same screens where the panel is
        // shown.
        if (event.getScreen() instanceof AbstractContainerScreen) {
            LeiPanel.saveState();
        }
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // Cleared on every screen init, whatever the screen type.
        LeiRecipeButtonHint.clear();
        if (event.getScreen() instanceof AbstractContainerScreen) {
            // A container screen that is (re)initialised starts without the keys view, clean
            // session, adjust mode or a pending rebind.
            LeiKeysView.closeSilently();
            LeiCleanSession.cancel();
            if (LeiPanel.adjustMode) {
                LeiPanelAdjustView.close();
            }
            LeiKeysView.rebindTarget = null;
            // shouldAutoShow decides whether the panel shows itself on open. If the panel ends up
            // visible, its hide animation is reset.
            if (LeiPanel.shouldAutoShow()) {
                LeiPanel.show();
            }
            if (LeiPanel.isVisible()) {
                LeiPanel.resetHideAnimForScreenOpen();
            }
        }
    }

    /**
     * Double-click tracking for handleActiveViewPressed: the time of the last empty-space click
     * and the index of the last slot clicked, where -1 means the last tracked click was empty
     * space.
     */
    private static long lastSlotClickTime = 0;
    private static int lastSlotIndex = -1;
    private static long lastRightClickTime = 0;
    private static int lastRightSlotIndex = -1;

    /**
     * HIGHEST priority lets LEI decide before the screen and other listeners. The cases are
     * checked in order and the first match wins: recipe-button toggle, clean session,
     * suggestion-bar drag, adjust mode, suggestion dropdown, Shift+right casket, right-click on
     * blank space, active storage views, Ctrl+left icon, Ctrl fill, then panel clicks.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMousePressed(ScreenEvent.MouseButtonPressed.Pre event) {
        // 点击配方按钮提示区切换面板
        if (event.getButton() == 0 && LeiUiPrefs.isBindPanel()
                && LeiRecipeButtonHint.hit(event.getScreen(), event.getMouseX(), event.getMouseY())
                && (!LeiRecipeButtonHint.claimedByOtherMod() || Screen.hasControlDown())) {
            // When another mod claims the recipe-button area, Ctrl must be held for the click to
            // toggle the panel.
            LeiPanel.toggle();
            event.setCanceled(true);
            return;
        }
        // Every case below requires a visible panel on a container screen.
        if (!LeiPanel.isVisible()) return;
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> acs)) return;
        // 清理选择进行中：点击全部交给清理会话
        if (LeiCleanSession.pending()) {
            handleCleanPendingClick(event, acs);
            event.setCanceled(true);
            return;
        }
        if (event.getButton() == 0 && LeiSearchBar.suggestBarPressed(event.getMouseX(), event.getMouseY())) {
            // Starts a drag; onMouseDragged moves the bar and onMouseReleased ends the drag.
            LeiSearchBar.suggestBarDragging = true;
            LeiSearchBar.suggestBarDragged(event.getMouseY()); // 按下即跳到点击位置
            logSugbarDrag((int) event.getMouseX(), (int) event.getMouseY());
            event.setCanceled(true);
            return;
        }
        // 调整模式：右键面板组外退出，其余交给面板
        if (LeiPanel.adjustMode) {
            // A right click outside the panel group exits adjust mode. Every other click goes to
            // the panel, even outside it, and is cancelled, so the container cannot be clicked in
            // adjust mode.
            if (event.getButton() == 1 && !Boolean.TRUE.equals(LeiPanel.insideGroupRect(
                    event.getMouseX(), event.getMouseY(), acs.getGuiLeft(), acs.width, acs.height))) {
                LeiPanelAdjustView.close();
                event.setCanceled(true);
                return;
            }
            LeiPanel.mouseClicked(event.getMouseX(), event.getMouseY(),
                    event.getButton(), acs.getGuiLeft(), acs.width, acs.height);
            event.setCanceled(true);
            return;
        }
        // 点在搜索建议下拉内
        if (event.getButton() == 0
                && LeiSearchBar.hitSuggestDropdown(event.getMouseX(), event.getMouseY())) {
            event.setCanceled(true);
            return;
        }
        // Any click that gets this far is passed with its position to the search bar to decide
        // whether suggestion focus is dropped.
        LeiSearchBar.dismissSuggestFocus(event.getMouseX(), event.getMouseY());
        // Shift+右键容器格：打开该物品所在的收纳页
        if (event.getButton() == 1 && Screen.hasShiftDown()
                && !LeiPanel.insideGroupRect(event.getMouseX(), event.getMouseY(), acs.getGuiLeft(), acs.width, acs.height)) {
            // If there is no slot, the slot is empty or no casket page opens, the click falls
            // through to the later cases.
            Slot g = hitSlot(acs, event.getMouseX(), event.getMouseY());
            if (g != null && !g.getItem().isEmpty()
                    && LeiCasketView.openPageOfSlotItem(g.getItem())) {
                event.setCanceled(true);
                return;
            }
        }
        // 右键空白处（面板组外、容器界面外、非格子、非控件）：逐级收起或退一层视图
        if (event.getButton() == 1 && !Boolean.TRUE.equals(LeiPanel.insideGroupRect(
                event.getMouseX(), event.getMouseY(), acs.getGuiLeft(), acs.width, acs.height))
                && outsideContainerGui(acs, event.getMouseX(), event.getMouseY())
                && hitSlot(acs, event.getMouseX(), event.getMouseY()) == null
                && !hitVisibleWidget(acs, event.getMouseX(), event.getMouseY())) {
            // Collapsing goes one level per right click: mod group, then dimension group, then one
            // view pop. With both groups expanded, three clicks collapse both and leave one view.
            if (LeiGrid.modGroup().isExpanded()) {
                LeiGrid.modGroup().collapse();
                event.setCanceled(true);
                return;
            }
            if (LeiGrid.dimGroup().isExpanded()) {
                LeiGrid.dimGroup().collapse();
                event.setCanceled(true);
                return;
            }
            if (LeiViewStack.escape()) {
                event.setCanceled(true);
                return;
            }
        }
        // While a storage or casket view is active, handleActiveViewPressed decides alone. If it
        // declines, the click goes to vanilla and the cases below are never reached.
        if (LeiStorageView.isActive() || LeiCasketView.isActive()) {
            if (handleActiveViewPressed(event, acs)) event.setCanceled(true);
            return;
        }
        // Ctrl+左键格子：扫描编辑中时设为图标
        if (event.getButton() == 0 && Screen.hasControlDown()
                && LeiScanView.editingNow()) {
            Slot iconSlot = hitSlot(acs, event.getMouseX(), event.getMouseY());
            // Also called with a null slot when the click misses; a false result lets the click
            // continue.
            if (LeiScanView.setIconFromSlot(iconSlot)) {
                event.setCanceled(true);
                return;
            }
        }
        if (handleCtrlFillPress(event, acs)) {
            event.setCanceled(true);
            return;
        }
        // 面板内事件 → 面板分发；面板外 → 透传原版容器交互
        if (!LeiPanel.insideGroupRect(event.getMouseX(), event.getMouseY(), acs.getGuiLeft(), acs.width, acs.height)) return;
        LeiPanel.mouseClicked(event.getMouseX(), event.getMouseY(),
                event.getButton(), acs.getGuiLeft(), acs.width, acs.height);
        event.setCanceled(true);
    }

    /**
     * 收纳/仓库视图激活时的点击：双击空白处全部存入，Shift+左键格子存入该格。
     * @return true=消费（吞掉原版点击），false=放行原版
     */
    private static boolean handleActiveViewPressed(ScreenEvent.MouseButtonPressed.Pre event,
                                                   AbstractContainerScreen<?> acs) {
        // Clicks inside the panel group always go to the panel and are consumed.
        if (LeiPanel.insideGroupRect(event.getMouseX(), event.getMouseY(), acs.getGuiLeft(), acs.width, acs.height)) {
            LeiPanel.mouseClicked(event.getMouseX(), event.getMouseY(), event.getButton(), acs.getGuiLeft(), acs.width, acs.height);
            return true;
        }
        Slot hit = hitSlot(acs, event.getMouseX(), event.getMouseY());
        if (hit == null) {
            // 300ms 内两次点空白处：存入容器中的全部物品
            long now = System.currentTimeMillis();
            // A double click is two empty-space clicks less than 300 ms apart. The stamp is
            // updated on every empty click, so clicks at 1000, 1250 and 1400 ms trigger store-all
            // twice.
            boolean dblEmpty = now - lastSlotClickTime < 300 && lastSlotIndex == -1;
            lastSlotClickTime = now; lastSlotIndex = -1;
            if (dblEmpty) LeiStorageTransfer.storeAllFromContainer();
            // The first empty-space click is not consumed and reaches vanilla.
            return dblEmpty;
        }
        if (hit.getItem().isEmpty()) return false;
        if (event.getButton() != 0) return false;
        // A left click on a filled slot breaks the empty-space chain, because lastSlotIndex is no
        // longer -1.
        lastSlotIndex = hit.index;
        if (!Screen.hasShiftDown()) return false;
        if (creativeMenu(acs)) {
            // In the creative inventory a hint is shown and the click is consumed, with no
            // transfer.
            LeiHints.show("gui.lazy_enough_items.storage.creative_slot_hint");
            return true;
        }
        // The whole stack's count is requested. On success, the item key is assigned to the
        // casket's store destination if there is one.
        if (LeiStorageTransfer.storeFromSlot(hit, hit.getItem().getCount())) {
            String dest = LeiCasket.storeDestId();
            if (dest != null) LeiCasket.assign(
                    LeiItemSource.itemKey(hit.getItem()), dest);
            return true;
        }
        return false;
    }

    /**
     * Ctrl+左/右键容器内格子：向容器或背包补齐该物品；点空白处且手上无物品时智能填充。
     */
    private static boolean handleCtrlFillPress(ScreenEvent.MouseButtonPressed.Pre event,
                                               AbstractContainerScreen<?> acs) {
        Minecraft mcFill = Minecraft.getInstance();
        // Not handled in the creative inventory, without Ctrl, without LEI on the server, or
        // inside the panel group.
        if (mcFill.player == null || creativeMenu(acs)) return false;
        if (!Screen.hasControlDown() || !LeiServerState.serverHasLei()) return false;
        if (LeiPanel.insideGroupRect(event.getMouseX(), event.getMouseY(), acs.getGuiLeft(), acs.width, acs.height)) return false;
        // 菜单里没有容器格则不处理
        boolean fillMenuHasContainer = false;
        // Only menus with at least one container-side slot are handled; otherwise the click goes
        // on to the panel or vanilla.
        for (Slot slotCheck : acs.getMenu().slots) {
            if (LeiSlots.isContainer(slotCheck, mcFill.player)) { fillMenuHasContainer = true; break; }
        }
        if (!fillMenuHasContainer) return false;
        Slot fs = hitSlot(acs, event.getMouseX(), event.getMouseY());
        if (fs != null && !fs.getItem().isEmpty()) {
            boolean playerSide = LeiSlots.isPlayerCarried(fs, mcFill.player);
            boolean containerSide = LeiSlots.isContainer(fs, mcFill.player);
            if (playerSide || containerSide) {
                int fbtn = event.getButton();
                // 背包侧左键 → 补到容器；容器侧右键 → 补到容器
                boolean toContainer = playerSide && fbtn == 0 || containerSide && fbtn == 1;
                int menuId = acs.getMenu().containerId;
                // The stack is copied so the packet keeps its own snapshot. The fill level and the
                // allow-new-stack setting come from the UI preferences.
                CloudPackets.sendContainerTopup(menuId, toContainer, fs.getItem().copy(), LeiUiPrefs.getFillLevel(),
                        LeiUiPrefs.isFillAllowNewStack());
                return true;
            }
        }
        // Only empty space with nothing on the cursor triggers smart fill, with true for a left
        // click. An empty slot, or clicking while carrying an item, returns false.
        if (fs == null && acs.getMenu().getCarried().isEmpty()) {
            LeiSearch.smartFill(event.getButton() == 0);
            return true;
        }
        return false;
    }

    /** 清理选择进行中的点击：工具栏放行，面板内或格外取消，Ctrl 整侧切换，格子单独切换。 */
    private static void handleCleanPendingClick(ScreenEvent.MouseButtonPressed.Pre event,
                                                AbstractContainerScreen<?> acs) {
        double mx = event.getMouseX();
        double my = event.getMouseY();
        int button = event.getButton();
        // A toolbar hit is handled by the panel. The caller cancels the event in every case.
        if (LeiPanel.clickToolbarOnly(mx, my, button, acs.getGuiLeft(), acs.width, acs.height)) {
            return;
        }
        // Any other click inside the panel group ends the session.
        if (LeiPanel.insideGroupRect(mx, my, acs.getGuiLeft(), acs.width, acs.height)) {
            LeiCleanSession.cancel();
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        if (player == null) { LeiCleanSession.cancel(); return; }
        // Ctrl+点击 = 按侧整体切换选择
        boolean ctrl = Screen.hasControlDown();
        // Ctrl+left toggles the whole side with false, and Ctrl+right with true. Other buttons
        // with Ctrl fall through to the single-slot toggle.
        if (ctrl && button == 0) {
            LeiCleanSession.toggleWholeSide(false, player);
            return;
        }
        if (ctrl && button == 1) {
            LeiCleanSession.toggleWholeSide(true, player);
            return;
        }
        Slot hit = hitSlot(acs, mx, my);
        if (hit != null) {
            LeiCleanSession.toggle(hit, player);
            return;
        }
        // A click outside every slot cancels the session.
        LeiCleanSession.cancel();
    }

    private static boolean creativeMenu(AbstractContainerScreen<?> acs) {
        return acs instanceof CreativeModeInventoryScreen;
    }

    /**
     * Returns the first slot in menu order whose 18×18 box contains the point; the right and
     * bottom edges are excluded. With guiLeft 100 and slot.x 8, x from 108 to 125 hits and 126
     * does not.
     */
    private static Slot hitSlot(AbstractContainerScreen<?> acs, double mx, double my) {
        for (Slot slot : acs.getMenu().slots) {
            int sx = acs.getGuiLeft() + slot.x, sy = acs.getGuiTop() + slot.y;
            if (mx >= sx && mx < sx + SLOT_FRAME_SIZE && my >= sy && my < sy + SLOT_FRAME_SIZE) return slot;
        }
        return null;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMouseReleased(ScreenEvent.MouseButtonReleased.Pre event) {
        // Ending a suggestion-bar drag takes priority and does not depend on the panel or the
        // screen type.
        if (LeiSearchBar.suggestBarDragging) {
            LeiSearchBar.suggestBarDragging = false;
            event.setCanceled(true);
            return;
        }
        if (!LeiPanel.isVisible()) return;
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> acs)) return;
        // In adjust mode every release goes to the adjust view and is cancelled; otherwise only
        // releases inside the panel group are taken.
        if (LeiPanel.adjustMode) {
            LeiPanelAdjustView.mouseReleased();
            event.setCanceled(true);
            return;
        }
        if (LeiPanel.insideGroupRect(event.getMouseX(), event.getMouseY(), acs.getGuiLeft(), acs.width, acs.height)) {
            LeiPanel.mouseReleased(event.getMouseX(), event.getMouseY(), acs.getGuiLeft(), acs.width, acs.height);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMouseDragged(ScreenEvent.MouseDragged.Pre event) {
        // A suggestion-bar drag moves the bar. Otherwise drags are taken only in adjust mode, and
        // all other drags go to vanilla.
        if (LeiPanel.isVisible() && LeiSearchBar.suggestBarDragging) {
            LeiSearchBar.suggestBarDragged(event.getMouseY());
            event.setCanceled(true);
            return;
        }
        if (!LeiPanel.isVisible() || !LeiPanel.adjustMode) return;
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> acs)) return;
        LeiPanelAdjustView.mouseDragged(event.getMouseX(), event.getMouseY(),
                acs.getGuiLeft(), acs.width, acs.height);
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMouseScrolled(ScreenEvent.MouseScrolled.Pre event) {
        // Order of checks: adjust view, then the panel in adjust mode, then the panel when the
        // pointer is over its group, then wheel restock.
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> acs)) return;
        // 调整模式：先交调整视图，未消费再交面板
        if (LeiPanel.adjustMode && LeiPanel.isVisible()) {
            boolean consumed = LeiPanelAdjustView.mouseScrolled(event.getScrollDeltaY(), Screen.hasControlDown(),
                    acs.getGuiLeft(), acs.width, acs.height);
            // In adjust mode the scroll is cancelled even when neither the adjust view nor the
            // panel uses it.
            if (consumed) { event.setCanceled(true); return; }
            LeiPanel.mouseScrolled(event.getMouseX(), event.getMouseY(), event.getScrollDeltaY(),
                    acs.getGuiLeft(), acs.width, acs.height);
            event.setCanceled(true);
            return;
        }
        if (LeiPanel.isVisible() && LeiPanel.insideGroupRect(event.getMouseX(), event.getMouseY(),
                acs.getGuiLeft(), acs.width, acs.height)) {
            LeiPanel.mouseScrolled(event.getMouseX(), event.getMouseY(), event.getScrollDeltaY(),
                    acs.getGuiLeft(), acs.width, acs.height);
            event.setCanceled(true);
            return;
        }
        if (wheelCloudTransfer(event, acs)) {
            event.setCanceled(true);
        }
    }

    /**
     * 滚轮补给：在玩家身上的物品格上滚动时与云端存取一步。
     */
    private static boolean wheelCloudTransfer(ScreenEvent.MouseScrolled.Pre event,
                                              AbstractContainerScreen<?> acs) {
        double delta = event.getScrollDeltaY();
        Minecraft mc = Minecraft.getInstance();
        // Zero deltas, a missing player and the creative inventory are ignored.
        if (delta == 0 || mc.player == null || creativeMenu(acs)) return false;
        // Needs restock enabled locally, LEI on the server and the restock mode available.
        if (!LeiRules.restockEnabled
                || !LeiServerState.serverHasLei()) return false;
        if (!LeiCloudModesView.isAvailable(CloudMode.RESTOCK)) return false;
        Slot hit = hitSlot(acs, event.getMouseX(), event.getMouseY());
        // Only filled slots on the player's side qualify; the direction is passed as delta > 0.
        if (hit == null || hit.getItem().isEmpty()
                || !LeiSlots.isPlayerCarried(hit, mc.player)) return false;
        return LeiStorageTransfer.wheelStep(hit, delta > 0);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onKeyPressed(ScreenEvent.KeyPressed.Pre event) {
        // Only container screens. Adjust mode takes every key before any other check.
        if (!(event.getScreen() instanceof AbstractContainerScreen)) return;
        if (LeiPanel.adjustMode) {
            handleAdjustModeKey(event);
            return;
        }
        // 清理选择进行中：切换键取消会话，Esc 放行，其余键吞掉
        if (LeiCleanSession.pending()) {
            // The toggle key cancels the clean session but is not consumed, so it goes on to the
            // checks below and can toggle the panel. Escape also passes; any other key is
            // cancelled.
            if (event.getKeyCode() == LeiKeyMapping.TOGGLE.getKey().getValue()) {
                LeiCleanSession.cancel();
            }
            else if (event.getKeyCode() != 256) { event.setCanceled(true); return; }
        }
        // 改键录制：捕获目标键
        if (LeiKeysView.rebindTarget != null) {
            // Rebinding captures any key, including Escape.
            LeiKeysView.applyRebind(event.getKeyCode());
            event.setCanceled(true);
            return;
        }
        // 搜索框有焦点时独占按键
        if (LeiSearchSession.isSearchFocused()) {
            // A focused search box receives every key, including Escape.
            LeiPanel.searchKeyPressed(event.getKeyCode());
            event.setCanceled(true);
            return;
        }
        // While the codex or a help or keys page is active, every key except Escape is cancelled.
        // Escape returns here uncancelled, so vanilla can close the screen.
        if (swallowKeyIfActive(event, LeiCodexView.isActive(), true)) return;
        if (swallowKeyIfActive(event,
                LeiSearch.helpOpen || LeiSearch.gestureHelpOpen || LeiSearch.rulesHelpOpen || LeiKeysView.active,
                true)) return;
        // With the panel hidden, only the toggle key is handled.
        if (!LeiPanel.isVisible()) {
            if (event.getKeyCode() == LeiKeyMapping.TOGGLE.getKey().getValue()) {
                LeiPanel.toggle();
                event.setCanceled(true);
            }
            return;
        }
        int key = event.getKeyCode();
        boolean isRecipes = key == LeiKeyMapping.RECIPES.getKey().getValue();
        boolean isUses = key == LeiKeyMapping.USES.getKey().getValue();
        if (isRecipes || isUses) {
            // 指针在面板组内且悬停物品时，打开配方/用途
            if (!(event.getScreen() instanceof AbstractContainerScreen<?> acsRu)) return;
            Minecraft mc = Minecraft.getInstance();
            Window win = mc.getWindow();
            // Guards the division below against a window with zero size.
            if (win == null || win.getScreenWidth() <= 0 || win.getScreenHeight() <= 0) return;
            // Key events carry no cursor position, so the raw window cursor is converted to GUI
            // coordinates. For example, xpos 960 on a 1920-wide window with a scaled width of 480
            // gives 240.
            double mx = mc.mouseHandler.xpos() * win.getGuiScaledWidth() / win.getScreenWidth();
            double my = mc.mouseHandler.ypos() * win.getGuiScaledHeight() / win.getScreenHeight();
            if (!Boolean.TRUE.equals(LeiPanel.insideGroupRect(mx, my, acsRu.getGuiLeft(), acsRu.width, acsRu.height))) return;
            ItemStack target = LeiPanel.getHoveredItem();
            if (target == null || target.isEmpty()) return;
            // The uses key tries the machine view first and then the item or codex. The recipes
            // key goes straight to the item or codex.
            boolean opened = isUses
                    ? LeiRecipeView.openMachine(target)
                        || LeiPanel.openItemOrCodex(target)
                    : LeiPanel.openItemOrCodex(target);
            if (opened) {
                // The panel is shown only when something opened; otherwise the key goes to vanilla
                // uncancelled.
                LeiPanel.show();
                event.setCanceled(true);
            }
            return;
        }
        // With swallowAll false, an active view stops the toggle check below but leaves the key
        // uncancelled for vanilla.
        if (swallowKeyIfActive(event, LeiWorkshopView.isActive(), false)) return;
        if (swallowKeyIfActive(event, LeiRecipeView.isActive(), false)) return;
        if (swallowKeyIfActive(event, LeiStorageView.isActive(), false)) return;
        if (event.getKeyCode() == LeiKeyMapping.TOGGLE.getKey().getValue()) {
            LeiPanel.toggle();
            event.setCanceled(true);
        }
    }

    /** 调整模式按键：方向键微移面板（Ctrl=32，Shift=1，默认 8），Esc 放行，其余吞掉。 */
    private static void handleAdjustModeKey(ScreenEvent.KeyPressed.Pre event) {
        int key = event.getKeyCode();
        // Escape returns uncancelled so vanilla can close the screen. Adjust mode is not closed
        // here.
        if (key == 256) return;
        // GLFW arrow codes: 263 left, 262 right, 265 up, 264 down. Ctrl+Right moves 32 pixels
        // right.
        int dx = key == 263 ? -1 : key == 262 ? 1 : 0;
        int dy = key == 265 ? -1 : key == 264 ? 1 : 0;
        if (dx != 0 || dy != 0) {
            int step = Screen.hasControlDown() ? 32 : Screen.hasShiftDown() ? 1 : 8;
            AbstractContainerScreen<?> acsKeys = (AbstractContainerScreen<?>) event.getScreen();
            LeiPanelAdjustView.nudge(dx * step, dy * step, acsKeys.getGuiLeft(), acsKeys.width, acsKeys.height);
        }
        // Every key except Escape is cancelled in adjust mode, even keys that do not nudge the
        // panel.
        event.setCanceled(true);
    }

    /**
     * 视图激活时处理按键：Esc 只视为已处理而不取消；swallowAll 时取消其余按键。
     * @return true=已处理
     */
    private static boolean swallowKeyIfActive(ScreenEvent.KeyPressed.Pre event, boolean active, boolean swallowAll) {
        // An inactive view returns false so the caller goes on to its next check.
        if (!active) return false;
        if (event.getKeyCode() == 256) return true; // Esc 不取消，交给原版关闭
        if (swallowAll) event.setCanceled(true);
        return true;
    }

    /** 坐标是否在容器界面矩形之外。 */
    private static boolean outsideContainerGui(AbstractContainerScreen<?> acs, double mx, double my) {
        // Half-open rectangle built from guiLeft/guiTop and the container's xSize/ySize.
        return mx < acs.getGuiLeft() || mx >= acs.getGuiLeft() + acs.getXSize()
                || my < acs.getGuiTop() || my >= acs.getGuiTop() + acs.getYSize();
    }

    /** 是否点到可见的界面控件。 */
    private static boolean hitVisibleWidget(AbstractContainerScreen<?> acs, double mx, double my) {
        // Only visible AbstractWidget children count; other listeners are ignored.
        for (GuiEventListener child : acs.children()) {
            if (child instanceof AbstractWidget w && w.visible
                    && w.isMouseOver(mx, my)) {
                return true;
            }
        }
        return false;
    }

    /** 字符输入：清理选择进行中全部吞掉，否则交给搜索框。 */
    @SubscribeEvent
    public static void onCharacterTyped(ScreenEvent.CharacterTyped.Pre event) {
        // No screen-type check. While a clean session is pending every character is cancelled;
        // otherwise the search box decides.
        if (LeiCleanSession.pending()) {
            event.setCanceled(true);
            return;
        }
        if (LeiPanel.searchCharTyped(event.getCodePoint())) event.setCanceled(true);
    }

    // ==================== 客户端 Tick ====================

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Per-tick order: module releases, debug and meta flush, overlay handling, interaction
        // engine and IME, toggle key, pet key sync, compat modules, scan and tank views, then the
        // recipe prewarm.
        LeiWorkshopModules.tickRelease();
        LeiDebugUtil.onClientTick();
        LeiMetaEngine.flushApiChanges();
        LeiThirdPartyOverlay.tickRelease();
        // 非调整模式下恢复被隐藏的第三方叠层
        if (!LeiPanel.adjustMode && LeiThirdPartyOverlay.hidden()) {
            LeiThirdPartyOverlay.restore();
        }
        LeiInteractEngine.tick(Minecraft.getInstance());
        LeiImeFix.tick(Minecraft.getInstance());

        // 切换键：结构预览中则停止预览（本 tick 到此结束），否则切换面板
        if (LeiKeyMapping.TOGGLE.consumeClick()) {
            if (LeiStructurePreview.active) {
                LeiStructurePreview.stop();
                return;
            }
            LeiPanel.toggle();
        }
        // 宠物下降键状态变化时同步给服务端
        boolean descendNow = LeiKeyMapping.PET_DESCEND.isDown();
        // Edge detection: holding the key for 40 ticks sends one true, and releasing it sends one
        // false. Without LEI on the server the state is still tracked but nothing is sent.
        if (descendNow != petDescendDown) {
            petDescendDown = descendNow;
            if (LeiServerState.serverHasLei()) {
                CapturePackets.sendPetDescend(descendNow);
            }
        }
        LeiPatchouliCompat.tick();
        LeiAgeratumCompat.tick();
        LeiScanView.clientTick(Minecraft.getInstance());
        LeiTankView.clientTick(Minecraft.getInstance());

        // 配方预热：倒计时结束时请求结构列表
        if (recipePrewarmTicks > 0) {
            recipePrewarmTicks--;
            if (recipePrewarmTicks == 0 && LeiServerState.serverHasLei()) {
                StructurePackets.sendStructureListRequest();
            }
        }
        // 切片构建配方索引，完成后停止
        if (recipePrewarmSlicing || LeiRecipeCache.indexBuilding()) {
            if (LeiRecipeCache.stepPrewarm(Minecraft.getInstance())) {
                recipePrewarmSlicing = false;
            }
        }
    }

    /**
     * Ticks left before the structure-list request: armed to 30 at login and set to -1 at logout.
     */
    private static int recipePrewarmTicks = -1;
    private static boolean recipePrewarmSlicing = false;
    /**
     * Last pet-descend state sent, compared each tick to detect changes.
     */
    private static boolean petDescendDown = false;

    @SubscribeEvent
    public static void onGameShuttingDown(GameShuttingDownEvent event) {
        // On shutdown the state store is saved first, then the backpack is force-saved.
        LeiStateStore.save();
        DataBackpack.forceSave();
    }
}
