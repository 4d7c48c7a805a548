/*
 * Applies per-module HUD layout as GUI layers render. Before each layer that a HUD module owns,
 * the layer is either cancelled because the module is hidden, or wrapped in a pose push that
 * shifts it and scales it about an anchor. The Post handler pops that pose, so Pre and Post must
 * give the same needsTransform answer for a layer to keep pushes and pops balanced. The class also
 * draws the index bar after the experience bar and timestamps chat and boss bar events for the
 * preview.
 */
package com.brirotra.dondong.client.event;

import com.brirotra.dondong.client.lei.LeiDiag;
import com.brirotra.dondong.client.panel.HudTarget;
import com.brirotra.dondong.client.panel.LeiHudModules;
import com.brirotra.dondong.client.panel.LeiHudPreview;
import com.brirotra.dondong.client.panel.LeiIndexBar;
import com.brirotra.dondong.client.panel.LeiPanelService;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * HUD 布局：按模块设置隐藏 GUI 层，或围绕锚点做用户 dx/dy 平移与缩放；
 * 另在经验条后绘制索引栏，并记录聊天/Boss 条出现时刻供预览使用。
 */
@EventBusSubscriber(modid = "lazy_enough_items", value = Dist.CLIENT)
public final class LeiHudLayoutEvents {
    private LeiHudLayoutEvents() {
    }

    /** 已诊断过的 GUI 层，每层只记一次。 */
    private static final Set<ResourceLocation> LOGGED_LAYERS = ConcurrentHashMap.newKeySet();

    /** 诊断：每个 GUI 层首次出现时记录层名、命名空间与是否已登记。 */
    private static void logLayerOnce(ResourceLocation name) {
        if (name == null || !LOGGED_LAYERS.add(name)) return;
        LeiDiag.info("[LEI诊断] GUI层：{}（命名空间 {}）{}", name, name.getNamespace(),
                owner(name) != null ? "已登记" : "未登记");
    }

    private static HudTarget owner(ResourceLocation name) {
        return LeiHudModules.ownerOf(name);
    }

    /** 该元件当前是否需要平移/缩放（已登记、已自定义且没被隐藏）。 */
    private static boolean needsTransform(ResourceLocation name) {
        HudTarget target = owner(name);
        return target != null && LeiHudModules.isCustomized(target) && !LeiHudModules.isHidden(target);
    }

    /** 渲染前：归一化布局、取消隐藏层，或施加平移与锚点缩放。 */
    @SubscribeEvent
    public static void onLayerPre(RenderGuiLayerEvent.Pre event) {
        // Logging runs for every layer, including unowned ones, which is why it comes before the
        // owner check.
        logLayerOnce(event.getName());
        HudTarget target = owner(event.getName());
        if (target == null) return;

        Minecraft mc = Minecraft.getInstance();
        // 布局按当前屏幕尺寸归一化有变化时保存。
        if (mc.getWindow() != null
                && LeiHudModules.normalizeTo(mc.getWindow().getGuiScaledWidth(),
                        mc.getWindow().getGuiScaledHeight())) {
            LeiPanelService.saveState();
        }
        // Returning before any push matters here: needsTransform is false for hidden modules, so
        // Post also skips the pop.
        if (LeiHudModules.isHidden(target)) {
            event.setCanceled(true);
            return;
        }
        // A module that isn't customized renders untouched, with no pose pushed.
        if (!needsTransform(event.getName())) return;
        if (mc.getWindow() == null) return;

        int sw = mc.getWindow().getGuiScaledWidth();
        int sh = mc.getWindow().getGuiScaledHeight();
        float scale = LeiHudModules.effectiveScale(target, sw, sh);
        // The stored offsets are clamped against the current screen size before use.
        int dx = LeiHudModules.clampedDx(target, sw, sh, LeiHudModules.dx(target));
        int dy = LeiHudModules.clampedDy(target, sw, sh, LeiHudModules.dy(target));
        // 缩放围绕 anchorPoint 进行，平移量叠在锚点上。
        int[] a = LeiHudModules.anchorPoint(target, sw, sh);
        GuiGraphics g = event.getGuiGraphics();
        g.pose().pushPose();
        // A point p ends up at dx + a + scale*(p - a). For example, with anchor (100,200), scale 2
        // and dx 10, the point (110,200) becomes (130,200), while the anchor itself only moves by
        // dx.
        g.pose().translate(dx, dy, 0);
        g.pose().translate(a[0], a[1], 0);
        g.pose().scale(scale, scale, 1);
        g.pose().translate(-a[0], -a[1], 0);
    }

    /** 渲染后：弹回渲染前注入的平移/缩放。 */
    @SubscribeEvent
    public static void onLayerPost(RenderGuiLayerEvent.Post event) {
        // 经验条渲染后绘制索引栏。
        if (VanillaGuiLayers.EXPERIENCE_BAR.equals(event.getName())) {
            // This is drawn before the pop below, so if the experience bar layer is itself
            // transformed, the index bar inherits the same shift and scale.
            LeiIndexBar.render(event.getGuiGraphics(), Minecraft.getInstance());
        }
        // 只有渲染前 push 过的层才 pop。
        if (!needsTransform(event.getName()) || Minecraft.getInstance().getWindow() == null) return;
        // Pops the pose pushed in onLayerPre. This relies on needsTransform and the window check
        // answering as they did at Pre time within the same frame.
        event.getGuiGraphics().pose().popPose();
    }

    /** 记聊天消息到达时刻。 */
    @SubscribeEvent
    public static void onChatReceived(ClientChatReceivedEvent event) {
        LeiHudPreview.markChat();
    }

    /** 记 Boss 条出现时刻。 */
    @SubscribeEvent
    public static void onBossBar(CustomizeGuiOverlayEvent.BossEventProgress event) {
        LeiHudPreview.markBoss();
    }
}
