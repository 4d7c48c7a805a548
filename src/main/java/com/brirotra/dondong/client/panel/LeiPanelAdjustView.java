/*
 * Runs an on-screen layout editor for the LEI panel and the HUD modules. It draws outlines,
 * labels, overlap highlights, a readout and a clickable hint block over the container area, and
 * its mouse and key handlers move, stretch, scale and reset whichever target is selected. All
 * state is static. open() sets the scope and selection and turns on LeiPanel.adjustMode, and
 * close() turns it off and saves. A left click that starts a drag records the pointer,
 * mouseDragged applies each delta with snapping, and mouseReleased ends the drag and saves. Panel
 * geometry goes through LeiPanel and every other module goes through LeiHudModules.
 */
package com.brirotra.dondong.client.panel;

import com.brirotra.dondong.client.lei.LeiDiag;
import com.brirotra.dondong.client.state.LeiUiPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class LeiPanelAdjustView {


    /**
     * Target that the hint block, readout, nudges and drags act on; open() always resets it to a
     * module inside the current scope.
     */
    private static HudTarget selected = LeiHudModules.Mod.PANEL;
    /**
     * False while no module has been clicked, in which case reset applies to every module in scope
     * instead of just the selected one.
     */
    private static boolean modulePicked = false;
    /**
     * Null means every target from LeiHudModules.targets(); otherwise an immutable copy that
     * limits which modules are drawn, pickable and reset.
     */
    private static List<HudTarget> scope = null;
    /**
     * Nonzero only between a click that started a move or stretch and mouseReleased; mouseDragged
     * ignores events while it is 0.
     */
    private static int drag = 0;
    /**
     * -1 while dragging the panel's top edge, 1 for the bottom edge, 0 when a drag moves a module
     * instead of stretching.
     */
    private static int stretchEdge = 0;
    /**
     * Pointer position at the previous click or drag event; drags apply the rounded difference
     * from it, not the distance from the click.
     */
    private static double lastMx;
    private static double lastMy;
    /**
     * Offset that snapping added on the previous drag event. It is subtracted from the next step
     * so snaps never pile up: a snap of +3 followed by a raw step of +1 stores +1-3 = -2, which
     * puts the unsnapped position exactly one pixel past the old raw one before it is snapped
     * again.
     */
    private static int snapOffX;
    private static int snapOffY;
    /**
     * Grab tolerance in pixels at panel scale 1; panelEdgeAt scales it with the panel and keeps it
     * at least 2.
     */
    private static final int STRETCH_TOL = 3;
    private static final float READOUT_SCALE = 0.6F;

    private static final int PRESET_LAYOUT_DEFAULT = 0;
    private static final int PRESET_LAYOUT_STRETCH = 1;
    private static final int PRESET_LAYOUT_FILL = 2;
    /**
     * Last preset applied through applyPanelPreset; currentPanelPreset reports it only while the
     * panel layout is customized.
     */
    private static int panelPresetState = PRESET_LAYOUT_DEFAULT;
    /**
     * Amount commitPreset removes from the stretch height on each shrinking pass before it starts
     * lowering the scale.
     */
    private static final int PRESET_STRETCH_STEP = 8;
    /**
     * Upper bound on commitPreset's shrinking passes, so the loop ends even if the panel never
     * fits.
     */
    private static final int PRESET_GUARD = 128;
    /**
     * Short status message shown as an extra run at the bottom of the hint block until flashUntil
     * passes.
     */
    private static final long FLASH_MS = 2500L;
    private static Component flashText;
    private static long flashUntil;

    /**
     * Grid spacing in pixels; every GRID_MAJOR_EVERY-th line is drawn brighter and is what
     * snapPanel aligns to.
     */
    public static final int GRID = 8;
    private static final int GRID_MAJOR_EVERY = 4;
    /**
     * Largest distance, in pixels, that snapPanel and snapHud will close in a single drag event.
     */
    public static final int SNAP = 4;
    /**
     * Public nudge step sizes in pixels: default, fine and coarse.
     */
    public static final int NUDGE_STEP = 8;
    public static final int NUDGE_FINE = 1;
    public static final int NUDGE_COARSE = 32;
    /**
     * Extra horizontal slack around a hint run for the hover colour only; clicks go through
     * HintBlock.hit, which uses the run's exact bounds.
     */
    private static final int HINT_PAD = 2;

    /**
     * ARGB colours; the grid and ghost colours use low alpha so the HUD stays visible beneath
     * them.
     */
    private static final int COLOR_GRID = 0x14FFFFFF;
    private static final int COLOR_GRID_MAJOR = 0x24FFFFFF;
    private static final int COLOR_HINT_MAIN = 0xFFFFE082;
    private static final int COLOR_HINT_SUB = 0xFFE6ECF2;
    private static final int COLOR_RESET = 0xFFFF5252;
    private static final int COLOR_RESET_HOVER = 0xFFFFA0A0;
    private static final int COLOR_LINK = 0xFF8FD8FF;
    private static final int COLOR_LINK_HOVER = 0xFFC7ECFF;
    private static final int COLOR_HINT_BANNER = 0xC8101418;
    private static final int COLOR_MODULE_SEL = 0xFF6DFFA8;
    private static final int COLOR_MODULE_IDLE = 0x66FFFFFF;
    private static final int COLOR_GHOST = 0x55FFFFFF;
    private static final int COLOR_OVERLAP = 0x33FFB300;
    private static final int COLOR_OVERLAP_EDGE = 0xAAFFB300;
    private static final int COLOR_BOX_BG = 0xFF101418;

    /**
     * Kind codes carried by hint runs and tested by hit(); 0 marks plain text. TB_PRESET0 plus 0
     * to 2 covers codes 5 to 7 for the three preset slots.
     */
    private static final int TB_RESET = 1, TB_ANCHOR = 2, TB_HIDE = 3, TB_LOCK = 4,
            TB_PRESET0 = 5,
            TB_EXPORT = 8, TB_IMPORT = 9, TB_CHATBG = 10,
            TB_LAYOUT_DEFAULT = 11, TB_LAYOUT_STRETCH = 12, TB_LAYOUT_FILL = 13;

    /**
     * Scope label used when any module in scope is not LEI-owned.
     */
    private static final Component VANILLA_HUD_NAME = Component.translatable("gui.lazy_enough_items.workshop.module.vanilla_hud");
    /**
     * render lifts its pose by this depth so the whole overlay draws in front of earlier GUI
     * layers.
     */
    private static final float Z_OVERLAY = 600.0F;

    /**
     * Replaces any message still showing and restarts the FLASH_MS countdown.
     */
    private static void flash(Component text) {
        flashText = text;
        flashUntil = System.currentTimeMillis() + FLASH_MS;
    }

    /**
     * Null once the countdown has passed, so hintBlock adds no flash run.
     */
    private static Component currentFlash() {
        return System.currentTimeMillis() < flashUntil ? flashText : null;
    }

    private LeiPanelAdjustView() {}

    public static boolean isActive() { return LeiPanel.adjustMode; }

    public static void open() { open(null); }
    public static void open(List<HudTarget> scopeModules) { open(scopeModules, null); }

    /**
     * captureReturn runs before popToHub so that close can hand back to the earlier view through
     * restoreReturn. A null or empty scopeModules list means all modules. PANEL is selected first
     * when it is in scope, otherwise the first module. A non-null want overrides that only if it
     * is in scope, and only then counts as a picked module.
     */
    public static void open(List<HudTarget> scopeModules, HudTarget want) {
        LeiViewStack.captureReturn();
        LeiViewStack.popToHub();
        LeiPanel.resetToSearchLayout();
        // List.copyOf keeps later changes to the caller's list from altering the scope, and throws
        // if the list holds a null element.
        scope = scopeModules != null && !scopeModules.isEmpty() ? List.copyOf(scopeModules) : null;
        LeiPanel.adjustMode = true;
        LeiThirdPartyOverlay.hide();
        drag = 0;
        // modules().get(0) needs a non-empty module list; an explicit scope is never empty here,
        // but an empty targets() list would throw.
        selected = modules().contains(LeiHudModules.Mod.PANEL) ? LeiHudModules.Mod.PANEL : modules().get(0);
        modulePicked = false;
        if (want != null && modules().contains(want)) { selected = want; modulePicked = true; }
        logDiag();
    }

    /**
     * Builds a signature from the scope size, the selection, the panel and HUD flags and the ids
     * of modules that need a preview. It logs a diagnostic line only when that signature differs
     * from the last one, so reopening with the same state writes nothing.
     */
    private static void logDiag() {
        StringBuilder prev = new StringBuilder();
        Minecraft mc = Minecraft.getInstance();
        for (HudTarget m : modules()) if (LeiHudPreview.needed(m, mc)) {
            if (prev.length() > 0) prev.append(' ');
            prev.append(m.id());
        }
        // The preview ids are space-separated, so the signature changes whenever the set of
        // previewed modules changes.
        String sig = (scope == null ? "all" : String.valueOf(scope.size())) + "|" + selected.id()
                + "|" + panelInScope() + "|" + hudInScope() + "|" + prev;
        if (sig.equals(lastDiag)) return;
        lastDiag = sig;
        int[] cr = containerRect(mc);
        LeiDiag.info("[LEI诊断] 调整页：作用域={} 选中={} LEI面板={} 真实HUD={} 示例={} 容器={} 选框={}",
                scope == null ? "全部模块" : scope.size() + " 项",
                selected.id(), panelInScope() ? "显示" : "隐藏", hudInScope() ? "补画" : "不补画",
                (prev.length() == 0 ? "无" : prev.toString()),
                mc.screen == null ? "null" : mc.screen.getClass().getSimpleName(),
                cr == null ? "null" : (cr[0] + "," + cr[1] + " " + cr[2] + "x" + cr[3]));
    }
    private static String lastDiag = "";

    public static boolean panelInScope() { return scope == null || scope.contains(LeiHudModules.Mod.PANEL); }

    /**
     * True when the scope is null or holds at least one non-panel module, meaning the real HUD has
     * something to show.
     */
    public static boolean hudInScope() {
        if (scope == null) return true;
        for (HudTarget m : scope) if (!m.isPanel()) return true;
        return false;
    }

    /**
     * Draws the vanilla HUD only while a world and a player exist; on a title or menu screen it
     * does nothing.
     */
    public static void renderRealHud(GuiGraphics graphics, Minecraft mc) {
        if (mc == null || mc.gui == null || mc.level == null || mc.player == null) return;
        mc.gui.render(graphics, mc.getTimer());
    }

    private static List<HudTarget> modules() { return scope != null ? scope : LeiHudModules.targets(); }

    /**
     * Clears the drag and stretch state before restoring the previous view, so no half-finished
     * drag survives into the next open, and saves at the end.
     */
    public static void close() {
        LeiPanel.adjustMode = false;
        LeiThirdPartyOverlay.restore();
        drag = 0; stretchEdge = 0;
        scope = null;
        LeiViewStack.restoreReturn();
        LeiPanelService.saveState();
    }

    /**
     * Returns [left, top, right, bottom] in screen pixels at the module's current position;
     * containerLeft matters only for the panel.
     */
    private static int[] moduleBox(HudTarget m, int containerLeft, int screenWidth, int screenHeight) {
        return m.isPanel() ? LeiPanel.panelBox(containerLeft, screenWidth, screenHeight)
                : LeiHudModules.box(m, screenWidth, screenHeight);
    }

    /**
     * Default, unmoved box for a HUD module. The panel has no separate default here, so it gets
     * its current box.
     */
    private static int[] moduleBaseBox(HudTarget m, int containerLeft, int screenWidth, int screenHeight) {
        return m.isPanel() ? LeiPanel.panelBox(containerLeft, screenWidth, screenHeight)
                : LeiHudModules.baseBox(m, screenWidth, screenHeight);
    }


    /**
     * Draws short bars centred on the panel's top and bottom edges to show where stretching can
     * start. The panel is 147 wide and bookH tall, both multiplied by the effective scale. At
     * scale 1 the half-width is 6 and the thickness 1, giving 12-pixel bars. They use the selected
     * colour while the panel is selected.
     */
    private static void renderStretchHandles(GuiGraphics graphics, int containerLeft, int screenWidth,
                                             int screenHeight) {
        if (!panelInScope()) return;
        float s = LeiPanel.effectiveScale(containerLeft, screenWidth, screenHeight);
        int bx = LeiPanel.panelX(containerLeft, screenWidth, screenHeight);
        int by = LeiPanel.panelY(containerLeft, screenWidth, screenHeight);
        int w = Math.round(147.0F * s);
        int h = Math.round(LeiLayout.bookH() * s);
        int half = Math.max(4, Math.round(6F * s));
        int thick = Math.max(1, Math.round(s));
        int cx = bx + w / 2;
        int color = selected.isPanel() ? COLOR_MODULE_SEL : COLOR_MODULE_IDLE;
        graphics.fill(cx - half, by - 1, cx + half, by - 1 + thick, color);
        graphics.fill(cx - half, by + h, cx + half, by + h + thick, color);
    }

    // -1 = top edge, 1 = bottom edge, 0 = not on a stretch edge
    private static int panelEdgeAt(double mx, double my, int containerLeft, int screenWidth, int screenHeight) {
        // Uses the same size formula as renderStretchHandles, so the hit zones follow the drawn
        // bars. The top zone lies only inside the panel from its top edge down; the bottom zone
        // reaches tol pixels to either side of the bottom edge. At scale 2, tol is max(2, 6) = 6.
        if (!panelInScope()) return 0;
        float s = LeiPanel.effectiveScale(containerLeft, screenWidth, screenHeight);
        int bx = LeiPanel.panelX(containerLeft, screenWidth, screenHeight);
        int by = LeiPanel.panelY(containerLeft, screenWidth, screenHeight);
        int w = Math.round(147.0F * s);
        int h = Math.round(LeiLayout.bookH() * s);
        int tol = Math.max(2, Math.round(STRETCH_TOL * s));
        if (mx < bx || mx >= bx + w) return 0;
        if (my >= by && my <= by + tol) return -1;
        if (my >= by + h - tol && my <= by + h + tol) return 1;
        return 0;
    }

    /**
     * Dragging the bottom edge down, or the top edge up, makes the panel taller. Stretch height is
     * clamped to 0 up to the cap, which is at most 240. For the top edge the panel moves up by the
     * amount actually applied, so the bottom edge stays put. Example: top edge, stepY -10, stretch
     * 100: next 110, applied 10, panelDy decreases by 10.
     */
    private static void stretchPanel(int stepY, int containerLeft, int screenWidth, int screenHeight) {
        if (stepY == 0) return;
        int cap = Math.min(240, LeiPanel.maxStretchH(containerLeft, screenWidth, screenHeight));
        int before = LeiLayout.stretchH();
        int next = stretchEdge > 0 ? before + stepY : before - stepY;
        LeiLayout.setStretchH(Math.max(0, Math.min(cap, next)));
        // Measured after the setter rather than taken from stepY, so a clamped stretch moves the
        // panel only as far as it really grew.
        int applied = LeiLayout.stretchH() - before;
        if (stretchEdge < 0) LeiPanel.panelDy -= applied;
        LeiPanel.clampPanel(containerLeft, screenWidth, screenHeight);
    }

    private static Component moduleName(HudTarget m) {
        return m.displayName();
    }

    private static Component resetText() {
        // Picks the "reset all" label while nothing is picked; otherwise panel or HUD wording, to
        // match the branch doReset takes.
        String key = !modulePicked ? "reset_all" : (selected.isPanel() ? "reset_panel" : "reset_hud");
        return Component.translatable("gui.lazy_enough_items.panel_adjust." + key);
    }

    private static Component anchorText() {
        return Component.translatable("gui.lazy_enough_items.panel_adjust.anchor",
                Component.translatable(LeiHudModules.anchor(selected).langKey()));
    }

    /**
     * With no module picked, resets the panel when it is in scope and resets each non-panel module
     * in scope; otherwise resets only the selection. The panel is clamped right after its reset so
     * the default box lies on screen, and the result is saved.
     */
    private static void doReset(int containerLeft, int screenWidth, int screenHeight) {
        if (!modulePicked) {
            if (modules().contains(LeiHudModules.Mod.PANEL)) { LeiPanel.resetPanelLayout(); LeiPanel.clampPanel(containerLeft, screenWidth, screenHeight); }
            for (HudTarget m : modules()) if (!m.isPanel()) LeiHudModules.reset(m);
        } else if (selected.isPanel()) {
            LeiPanel.resetPanelLayout(); LeiPanel.clampPanel(containerLeft, screenWidth, screenHeight);
        } else {
            LeiHudModules.reset(selected);
        }
        LeiPanelService.saveState();
    }

    /**
     * Computes from the window's GUI-scaled size when that is available, not from the size passed
     * in. DEFAULT restores the stock layout. FILL starts with zero stretch, takes the largest
     * fitting scale, then adds as much stretch as fits at that scale. STRETCH keeps the current
     * scale clamped to 0.6 to 4, adds as much stretch as fits, then tries the largest scale with
     * that stretch, and commitPreset gives up stretch before scale when the pair does not fit.
     */
    private static void applyPanelPreset(int kind, int containerLeft, int screenWidth, int screenHeight) {
        int[] size = presetScreenSize(screenWidth, screenHeight);
        int w = size[0], h = size[1];
        panelPresetState = kind;
        if (kind == PRESET_LAYOUT_DEFAULT) {
            LeiPanel.resetPanelLayout();
            LeiPanel.clampPanel(containerLeft, w, h);
        } else if (kind == PRESET_LAYOUT_FILL) {
            LeiPanel.beginCustomLayout(containerLeft, w, h);
            LeiLayout.setStretchH(0);
            commitPreset(presetMaxScale(containerLeft, w, h), 0, containerLeft, w, h);
            // Reads LeiPanel.panelScale after the first commit, so the stretch pass uses whatever
            // scale that commit actually settled on.
            commitPreset(LeiPanel.panelScale,
                    presetStretchCap(containerLeft, w, h),
                    containerLeft, w, h);
        } else {
            LeiPanel.beginCustomLayout(containerLeft, w, h);
            LeiPanel.panelScale = Math.max(0.6F, Math.min(4.0F,
                    LeiPanel.effectiveScale(containerLeft, w, h)));
            LeiPanel.clampPanel(containerLeft, w, h);
            commitPreset(LeiPanel.panelScale,
                    presetStretchCap(containerLeft, w, h),
                    containerLeft, w, h);
            commitPreset(presetMaxScale(containerLeft, w, h), LeiLayout.stretchH(),
                    containerLeft, w, h);
        }
        LeiPanelService.saveState();
    }

    public static int cyclePanelPreset(int containerLeft, int screenWidth, int screenHeight) {
        // Cycles 0 to 1 to 2 and back to 0. A panel that is not customized counts as DEFAULT, so
        // the next preset is STRETCH.
        int next = (currentPanelPreset() + 1) % 3;
        applyPanelPreset(next, containerLeft, screenWidth, screenHeight);
        return next;
    }

    public static int currentPanelPreset() { return LeiPanel.panelCustomized ? panelPresetState : PRESET_LAYOUT_DEFAULT; }

    /**
     * Unknown kinds fall back to the default label, matching presetTipKey.
     */
    public static String presetLabelKey(int kind) {
        return switch (kind) {
            case PRESET_LAYOUT_STRETCH -> "gui.lazy_enough_items.panel_adjust.layout_preset_stretch";
            case PRESET_LAYOUT_FILL -> "gui.lazy_enough_items.panel_adjust.layout_preset_fill";
            default -> "gui.lazy_enough_items.panel_adjust.layout_preset_default";
        };
    }

    public static String presetTipKey(int kind) {
        return switch (kind) {
            case PRESET_LAYOUT_STRETCH -> "gui.lazy_enough_items.panel_adjust.layout_preset_stretch_tip";
            case PRESET_LAYOUT_FILL -> "gui.lazy_enough_items.panel_adjust.layout_preset_fill_tip";
            default -> "gui.lazy_enough_items.panel_adjust.layout_preset_default_tip";
        };
    }

    private static int[] presetScreenSize(int screenWidth, int screenHeight) {
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.getWindow() != null) return new int[] { mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight() };
        return new int[] { screenWidth, screenHeight };
    }

    /**
     * Same 240 cap that stretchPanel uses for manual stretching.
     */
    private static int presetStretchCap(int containerLeft, int screenWidth, int screenHeight) {
        return Math.min(240, LeiPanel.maxStretchH(containerLeft, screenWidth, screenHeight));
    }

    /**
     * Largest scale at which the panel still fits, limited to 0.6 to 4; it never drops below 0.6
     * even when the fitting scale is smaller.
     */
    private static float presetMaxScale(int containerLeft, int screenWidth, int screenHeight) {
        float cap = Math.min(4.0F, LeiPanel.maxFitScale(containerLeft, screenWidth, screenHeight));
        return Math.max(0.6F, cap);
    }

    // Shrinks stretch first, then scale, until the panel group fits on screen
    private static void commitPreset(float scale, int stretchH, int containerLeft,
                                     int screenWidth, int screenHeight) {
        // Inputs are clamped to 0.6 to 4 for scale and 0 to 240 for stretch before fitting starts.
        // Example: scale 2.0 with stretch 100 that does not fit drops the stretch 100, 92, and so
        // on down to 4 and then 0 over 13 passes, and only then lowers the scale in steps of 0.05.
        // Whatever values remain after PRESET_GUARD passes or at the 0.6 floor are applied even if
        // they still do not fit, and clampPanel then positions the panel.
        float s = Math.max(0.6F, Math.min(4.0F, scale));
        int stretch = Math.max(0, Math.min(240, stretchH));
        for (int guard = 0; guard < PRESET_GUARD
                && !presetFits(s, stretch, containerLeft, screenWidth, screenHeight); guard++) {
            if (stretch > 0) stretch = Math.max(0, stretch - PRESET_STRETCH_STEP);
            else if (s > 0.6F) s = Math.max(0.6F, s - 0.05F);
            else break;
        }
        LeiPanel.panelScale = s;
        LeiLayout.setStretchH(stretch);
        LeiPanel.clampPanel(containerLeft, screenWidth, screenHeight);
    }

    private static boolean presetFits(float scale, int stretchH, int containerLeft,
                                      int screenWidth, int screenHeight) {
        // Asks LeiPanel for the whole group's box at the trial scale and book height without
        // changing the live layout.
        int[] box = LeiPanel.groupBoxAt(containerLeft, screenWidth, screenHeight,
                scale, LeiLayout.bookH(stretchH));
        // The box counts as [left, top, right, bottom] and must lie fully inside the screen.
        return box[0] >= 0 && box[1] >= 0 && box[2] <= screenWidth && box[3] <= screenHeight;
    }

    /**
     * Marks the target as customized before any offset changes, so the drag's offsets take effect,
     * and clears snapOffX and snapOffY left over from an earlier drag.
     */
    private static void beginDrag(HudTarget m, int containerLeft, int screenWidth, int screenHeight) {
        if (m.isPanel()) LeiPanel.beginCustomLayout(containerLeft, screenWidth, screenHeight);
        else LeiHudModules.setCustomized(m, true);
        drag = 1;
        snapOffX = 0; snapOffY = 0;
    }

    /**
     * Draws one-pixel lines every GRID pixels and makes every fourth line major: x = 32 or 64 is
     * bright, x = 40 is faint.
     */
    public static void renderGrid(GuiGraphics graphics, int screenWidth, int screenHeight) {
        for (int x = 0; x < screenWidth; x += GRID) {
            graphics.fill(x, 0, x + 1, screenHeight, (x % (GRID * GRID_MAJOR_EVERY) == 0) ? COLOR_GRID_MAJOR : COLOR_GRID);
        }
        for (int y = 0; y < screenHeight; y += GRID) {
            graphics.fill(0, y, screenWidth, y + 1, (y % (GRID * GRID_MAJOR_EVERY) == 0) ? COLOR_GRID_MAJOR : COLOR_GRID);
        }
    }

    private static int majorStep() { return GRID * GRID_MAJOR_EVERY; }

    /**
     * Labels start centred in the box, with no negative offset when the label is wider than the
     * box. Labels for thin bar modules go 4 pixels to the left of the box if they stay at least 2
     * pixels from the screen edge, otherwise to the right, and centred if neither fits. Other
     * known ids use fixed insets near an edge.
     */
    private static int[] labelSpot(HudTarget m, int[] mb, int lw, int lh, int screenWidth) {
        int cx = mb[0] + Math.max(0, (mb[2] - mb[0] - lw) / 2);
        int cy = mb[1] + Math.max(0, (mb[3] - mb[1] - lh) / 2);
        return switch (m.id()) {
            case "hotbar", "status", "xp", "item_name", "mount" -> {
                int lx = mb[0] - lw - 4;
                if (lx >= 2) yield new int[] { lx, cy };
                int rx = mb[2] + 4;
                yield rx + lw <= screenWidth - 2 ? new int[] { rx, cy } : new int[] { cx, cy };
            }
            case "scoreboard" -> new int[] { mb[0] + 2, cy };
            case "boss" -> new int[] { mb[0] + 2, mb[1] + 1 };
            case "chat" -> new int[] { cx, mb[1] + 3 };
            case "tab" -> new int[] { cx, mb[3] - lh - 3 };
            case "panel" -> new int[] { mb[0] + 2, mb[1] + 2 };
            default -> new int[] { cx, cy };
        };
    }

    private static float uiFactor(Minecraft mc) { return LeiRenderUtil.uiScaleFactor(mc); }

    /**
     * Snaps the panel's right edge and top edge to the nearest major grid line when it is within
     * SNAP. A right edge of 126 rounds to 4 × 32 = 128, so the panel shifts +2. A right edge of
     * 140 rounds to 128, which is 12 away, so nothing moves.
     */
    private static void snapPanel(int containerLeft, int screenWidth, int screenHeight) {
        int[] box = LeiPanel.panelBox(containerLeft, screenWidth, screenHeight);
        int step = majorStep();
        int dRight = Math.round((float) box[2] / step) * step - box[2];
        if (Math.abs(dRight) <= SNAP) LeiPanel.panelDx += dRight;
        int dTop = Math.round((float) box[1] / step) * step - box[1];
        if (Math.abs(dTop) <= SNAP) LeiPanel.panelDy += dTop;
    }

    /**
     * Each axis takes at most one snap, in this order: the module's centre to the screen centre,
     * then its left or top edge to 0, then its right or bottom edge to the screen size. The new
     * offsets are written even when no snap applied.
     */
    private static void snapHud(HudTarget m, int screenWidth, int screenHeight) {
        // Passes 0 for containerLeft because moduleBox uses it only for the panel.
        int[] b = moduleBox(m, 0, screenWidth, screenHeight);
        int dx = LeiHudModules.dx(m), dy = LeiHudModules.dy(m);
        int cx = (b[0] + b[2]) / 2;
        if (Math.abs(cx - screenWidth / 2) <= SNAP) dx += (screenWidth / 2 - cx);
        else if (Math.abs(b[0]) <= SNAP) dx += (-b[0]);
        else if (Math.abs(b[2] - screenWidth) <= SNAP) dx += (screenWidth - b[2]);
        int cy = (b[1] + b[3]) / 2;
        if (Math.abs(cy - screenHeight / 2) <= SNAP) dy += (screenHeight / 2 - cy);
        else if (Math.abs(b[1]) <= SNAP) dy += (-b[1]);
        else if (Math.abs(b[3] - screenHeight) <= SNAP) dy += (screenHeight - b[3]);
        LeiHudModules.setDx(m, dx); LeiHudModules.setDy(m, dy);
    }

    /**
     * Returns [left, top, width, height]; this differs from the [left, top, right, bottom] form of
     * module boxes. It returns null when the current screen is not a container screen.
     */
    public static int[] containerRect(Minecraft mc) {
        if (mc != null && mc.screen instanceof AbstractContainerScreen<?> acs) {
            return new int[] { acs.getGuiLeft(), acs.getGuiTop(), acs.getXSize(), acs.getYSize() };
        }
        return null;
    }

    /**
     * Covers the full-height strips left and right of the container with the opaque box colour;
     * both ends are clamped to the screen, and empty strips are skipped.
     */
    public static void renderSideCovers(GuiGraphics graphics, int screenWidth, int screenHeight) {
        int[] r = containerRect(Minecraft.getInstance());
        if (r == null) return;
        RenderType overlayType = RenderType.guiOverlay();
        int leftEnd = Math.max(0, Math.min(screenWidth, r[0]));
        if (leftEnd > 0) graphics.fill(overlayType, 0, 0, leftEnd, screenHeight, COLOR_BOX_BG);
        int rightStart = Math.max(0, Math.min(screenWidth, r[0] + r[2]));
        if (rightStart < screenWidth) graphics.fill(overlayType, rightStart, 0, screenWidth, screenHeight, COLOR_BOX_BG);
    }

    /**
     * The background box is enlarged on a creative inventory screen by 56 above, 28 to the left
     * and 4 to the right. The one-pixel white frame is always drawn on the exact container
     * rectangle.
     */
    public static void renderContainerBox(GuiGraphics graphics, Minecraft mc) {
        int[] r = containerRect(mc);
        if (r == null) return;
        boolean creative = mc.screen instanceof CreativeModeInventoryScreen;
        int up = creative ? 56 : 0;
        int padL = creative ? 28 : 0;
        int padR = creative ? 4 : 0;
        int x0 = r[0] - padL, y0 = r[1] - up, x1 = r[0] + r[2] + padR, y1 = r[1] + r[3];
        RenderType overlayType = RenderType.guiOverlay();
        graphics.fill(overlayType, x0, y0, x1, y1, COLOR_BOX_BG);
        int fx0 = r[0], fy0 = r[1], fx1 = r[0] + r[2], fy1 = r[1] + r[3];
        graphics.fill(overlayType, fx0, fy0, fx1, fy0 + 1, 0xFFFFFFFF);
        graphics.fill(overlayType, fx0, fy1 - 1, fx1, fy1, 0xFFFFFFFF);
        graphics.fill(overlayType, fx0, fy0, fx0 + 1, fy1, 0xFFFFFFFF);
        graphics.fill(overlayType, fx1 - 1, fy0, fx1, fy1, 0xFFFFFFFF);
    }


    /**
     * A laid-out piece of hint text with its screen bounds, kind code, normal and hover colours,
     * and the scale it was measured at.
     */
    private record HintRun(Component text, int x, int y, int w, int h, int kind, int color, int hover, float scale) {}
    /**
     * An unpositioned piece of hint text produced by hintGroups, before line layout.
     */
    private record HintSeg(Component text, int color, int hover, int kind) {}

    private static final class HintBlock {
        final List<HintRun> runs = new java.util.ArrayList<>();
        float scale;
        int boxX, boxY, boxW, boxH;

        /**
         * Returns the first run of the given kind whose half-open bounds contain the point, or
         * null; there is no hover padding here.
         */
        HintRun hit(double mx, double my, int kind) {
            for (HintRun r : runs) if (r.kind() == kind && mx >= r.x() && mx < r.x() + r.w() && my >= r.y() && my < r.y() + r.h()) return r;
            return null;
        }
    }

    /**
     * Lays the hint text out inside the container rectangle. The scale starts at 0.9 × uiFactor
     * and is multiplied by 0.88 up to 8 times until the lines fit, stopping early once it is at or
     * below 0.5. Spare height then widens the gaps between lines, up to 2.5 line heights. The
     * block is centred vertically and each line horizontally. render and mouseClicked both call
     * this, so click targets come from the same layout as the drawn runs.
     */
    private static HintBlock hintBlock(Minecraft mc, int containerLeft, int screenWidth, int screenHeight) {
        HintBlock b = new HintBlock();
        float k = uiFactor(mc);
        int[] r = containerRect(mc);
        // Without a container screen, falls back to a centred box of at most 176 × 166 that leaves
        // an 8-pixel margin.
        if (r == null) { int w = Math.min(176, screenWidth - 16), h = Math.min(166, screenHeight - 16); r = new int[]{(screenWidth - w) / 2, (screenHeight - h) / 2, w, h}; }
        b.boxX = r[0]; b.boxY = r[1]; b.boxW = r[2]; b.boxH = r[3];
        int pad = Math.round(6 * k);
        int innerW = Math.max(40, b.boxW - pad * 2), innerH = Math.max(20, b.boxH - pad * 2);
        List<List<HintSeg>> groups = hintGroups(mc, containerLeft, screenWidth, screenHeight);
        List<List<HintSeg>> lines = List.of();
        float scale = 0.9F * k;
        for (int guard = 0; guard < 8; guard++) {
            lines = layoutItems(mc, groups, innerW, scale);
            int lineH = hintTextH(scale), gap = itemGap(scale);
            int need = lines.size() * lineH + Math.max(0, lines.size() - 1) * gap;
            if (need <= innerH || scale <= 0.50F) break;
            scale *= 0.88F;
        }
        b.scale = scale;
        int lineH = hintTextH(scale), n = lines.size(), gapMax = itemGap(scale);
        int gapComfort = Math.max(gapMax, Math.round(2.5F * lineH));
        // Spreads spare height over the n-1 gaps, between itemGap and the comfort limit. Example
        // with lineH 8, ten lines, innerH 154 and scale 0.9: (154 - 80) / 9 = 8, which lies
        // between 3 and 20, so the gap is 8.
        int gap = n > 1 ? Math.min(gapComfort, Math.max(gapMax, (innerH - n * lineH) / (n - 1))) : 0;
        int blockH = n * lineH + Math.max(0, n - 1) * gap;
        int y = b.boxY + Math.max(0, (b.boxH - blockH) / 2);
        int segGap = Math.max(2, Math.round(4 * scale));
        for (List<HintSeg> line : lines) {
            int lineW = segGap * Math.max(0, line.size() - 1);
            for (HintSeg s : line) lineW += hintTextW(mc, s.text(), scale);
            int x = b.boxX + Math.max(0, (b.boxW - lineW) / 2);
            for (HintSeg s : line) {
                int w = hintTextW(mc, s.text(), scale);
                b.runs.add(new HintRun(s.text(), x, y, w, lineH, s.kind(), s.color(), s.hover(), scale));
                x += w + segGap;
            }
            y += lineH + gap;
        }
        Component fb = currentFlash();
        if (fb != null) {
            int w = hintTextW(mc, fb, scale);
            // The flash goes under the last line but never past the box's inner bottom edge, so it
            // may overlap the final line when space is short.
            int fy = Math.min(b.boxY + b.boxH - pad - lineH, y);
            b.runs.add(new HintRun(fb, b.boxX + Math.max(0, (b.boxW - w) / 2), fy, w, lineH, 0, COLOR_RESET_HOVER, COLOR_RESET_HOVER, scale));
        }
        return b;
    }

    /**
     * Each returned group is meant to become one line, in this order: reset, description, anchor
     * (HUD modules only), show and lock toggles, the three preset slots, export, import and chat
     * background (chat only), and layout presets plus the stretch hint (panel in scope only). The
     * translated usage text is split on " · " into one line per part, and blank parts are dropped.
     */
    private static List<List<HintSeg>> hintGroups(Minecraft mc, int containerLeft, int screenWidth, int screenHeight) {
        List<List<HintSeg>> groups = new ArrayList<>();
        groups.add(List.of(new HintSeg(resetText(), COLOR_RESET, COLOR_RESET_HOVER, TB_RESET)));
        groups.add(List.of(new HintSeg(descText(mc, containerLeft, screenWidth, screenHeight), COLOR_HINT_MAIN, COLOR_HINT_MAIN, 0)));
        if (!selected.isPanel()) groups.add(List.of(new HintSeg(anchorText(), COLOR_LINK, COLOR_LINK_HOVER, TB_ANCHOR)));
        List<HintSeg> row1 = new ArrayList<>();
        boolean hidden = LeiHudModules.isHidden(selected);
        // The label shows the action a click performs; it uses the link colour while hidden, so a
        // hidden module stands out.
        row1.add(new HintSeg(Component.translatable(hidden ? "gui.lazy_enough_items.panel_adjust.show_on"
                : "gui.lazy_enough_items.panel_adjust.show_off"), hidden ? COLOR_LINK : COLOR_HINT_SUB, COLOR_LINK_HOVER, TB_HIDE));
        boolean locked = LeiUiPrefs.isLockLayout();
        row1.add(new HintSeg(Component.translatable(locked ? "gui.lazy_enough_items.panel_adjust.lock_on"
                : "gui.lazy_enough_items.panel_adjust.lock_off"), locked ? COLOR_RESET : COLOR_HINT_SUB, COLOR_RESET_HOVER, TB_LOCK));
        groups.add(row1);
        List<HintSeg> row2 = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            boolean used = LeiHudPresets.isUsed(i);
            row2.add(new HintSeg(Component.translatable(used ? "gui.lazy_enough_items.panel_adjust.preset_used"
                    : "gui.lazy_enough_items.panel_adjust.preset_empty", i + 1),
                    used ? COLOR_LINK : COLOR_MODULE_IDLE, COLOR_LINK_HOVER, TB_PRESET0 + i));
        }
        groups.add(row2);
        List<HintSeg> row3 = new ArrayList<>();
        row3.add(new HintSeg(Component.translatable("gui.lazy_enough_items.panel_adjust.export"), COLOR_LINK, COLOR_LINK_HOVER, TB_EXPORT));
        row3.add(new HintSeg(Component.translatable("gui.lazy_enough_items.panel_adjust.import"), COLOR_LINK, COLOR_LINK_HOVER, TB_IMPORT));
        if (selected == LeiHudModules.Mod.CHAT) {
            // Treats any chat opacity above 0.01 as a background being on, the same test the click
            // handler uses when it toggles.
            boolean bg = mc.options != null && mc.options.chatOpacity().get() > 0.01;
            row3.add(new HintSeg(Component.translatable(bg ? "gui.lazy_enough_items.panel_adjust.chat_bg_off"
                    : "gui.lazy_enough_items.panel_adjust.chat_bg_on"), COLOR_HINT_SUB, COLOR_LINK_HOVER, TB_CHATBG));
        }
        groups.add(row3);
        if (panelInScope()) {
            List<HintSeg> row4 = new ArrayList<>();
            row4.add(new HintSeg(Component.translatable(presetLabelKey(PRESET_LAYOUT_DEFAULT)), COLOR_LINK, COLOR_LINK_HOVER, TB_LAYOUT_DEFAULT));
            row4.add(new HintSeg(Component.translatable(presetLabelKey(PRESET_LAYOUT_STRETCH)), COLOR_LINK, COLOR_LINK_HOVER, TB_LAYOUT_STRETCH));
            row4.add(new HintSeg(Component.translatable(presetLabelKey(PRESET_LAYOUT_FILL)), COLOR_LINK, COLOR_LINK_HOVER, TB_LAYOUT_FILL));
            groups.add(row4);
            groups.add(List.of(new HintSeg(Component.translatable("gui.lazy_enough_items.panel_adjust.how_stretch"),
                    COLOR_HINT_SUB, COLOR_HINT_SUB, 0)));
        }
        for (String part : Component.translatable("gui.lazy_enough_items.panel_adjust.how").getString().split(" \u00b7 ")) {
            if (!part.isBlank()) groups.add(List.of(new HintSeg(Component.literal(part.trim()), COLOR_HINT_SUB, COLOR_HINT_SUB, 0)));
        }
        return groups;
    }

    /**
     * Spacing used between hint lines; at scale 0.9 it is round(3.15) = 3, and it never falls
     * below 2.
     */
    private static int itemGap(float scale) {
        return Math.max(2, Math.round(3.5F * scale));
    }

    // Pairs that vanilla draws in the same slot, so their overlap is expected
    private static boolean vanillaSameSlot(HudTarget a, HudTarget b) {
        String x = a.id(), y = b.id();
        // Symmetric in its arguments, so the pair order coming from the module list does not
        // matter.
        return (x.equals("xp") && y.equals("jump_meter")) || (x.equals("jump_meter") && y.equals("xp"))
                || (x.equals("status") && y.equals("mount")) || (x.equals("mount") && y.equals("status"));
    }

    /**
     * A multi-piece group stays on one line only when all of it fits innerW; otherwise each piece
     * gets its own line. Only plain text (kind 0) wider than innerW is word-wrapped. Clickable
     * pieces are never split, so each stays a single hit area even when it is too wide.
     */
    private static List<List<HintSeg>> layoutItems(Minecraft mc, List<List<HintSeg>> groups, int innerW, float scale) {
        List<List<HintSeg>> lines = new ArrayList<>();
        int gap = Math.max(2, Math.round(4 * scale));
        for (List<HintSeg> group : groups) {
            int total = gap * Math.max(0, group.size() - 1);
            for (HintSeg s : group) total += hintTextW(mc, s.text(), scale);
            if (group.size() > 1 && total <= innerW) { lines.add(group); continue; }
            for (HintSeg it : group) {
                if (it.kind() == 0 && hintTextW(mc, it.text(), scale) > innerW) {
                    List<HintSeg> wrapped = new ArrayList<>();
                    wrapByWidth(mc, wrapped, it.text().getString(), it.color(), it.hover(), innerW, scale);
                    for (HintSeg w : wrapped) lines.add(List.of(w));
                    continue;
                }
                lines.add(List.of(it));
            }
        }
        return lines;
    }

    /**
     * Splits after a space, slash, fullwidth parenthesis, ideographic comma or fullwidth comma,
     * keeping the break character with the piece before it, then fills lines greedily. A token too
     * wide on its own is cut per character. Its final partial piece is carried into the current
     * line so following tokens can join it. Output segments are kind 0 and trimmed, except
     * character-cut pieces.
     */
    private static void wrapByWidth(Minecraft mc, List<HintSeg> out, String text, int color, int hover, int innerW, float scale) {
        List<String> tokens = new ArrayList<>();
        StringBuilder tok = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            tok.append(c);
            if (c == ' ' || c == '/' || c == '\uff08' || c == '\uff09' || c == '\u3001' || c == '\uff0c') {
                tokens.add(tok.toString());
                tok.setLength(0);
            }
        }
        if (tok.length() > 0) tokens.add(tok.toString());
        StringBuilder line = new StringBuilder();
        for (String t : tokens) {
            if (line.length() > 0 && hintTextW(mc, Component.literal(line + t), scale) > innerW) {
                out.add(new HintSeg(Component.literal(line.toString().trim()), color, hover, 0));
                line.setLength(0);
            }
            if (hintTextW(mc, Component.literal(t.trim()), scale) > innerW) {
                // A single token wider than the line is split per character
                StringBuilder piece = new StringBuilder();
                for (int i = 0; i < t.length(); i++) {
                    char c = t.charAt(i);
                    if (piece.length() > 0 && hintTextW(mc, Component.literal(piece.toString() + c), scale) > innerW) {
                        out.add(new HintSeg(Component.literal(piece.toString()), color, hover, 0));
                        piece.setLength(0);
                    }
                    piece.append(c);
                }
                line.append(piece);
                continue;
            }
            line.append(t);
        }
        if (line.length() > 0) out.add(new HintSeg(Component.literal(line.toString().trim()), color, hover, 0));
    }

    private static Component scopeName() {
        if (scope == null) return Component.translatable("gui.lazy_enough_items.panel_adjust.scope.all");
        // One module that is not LEI-owned is enough to label the whole scope as the vanilla HUD.
        for (HudTarget m : scope) if (!m.isLeiOwned()) return VANILLA_HUD_NAME;
        return Component.translatable("gui.lazy_enough_items.workshop.module.lei_hud");
    }

    /**
     * Handles the reset, anchor, hide, lock and preset-slot runs and returns false for everything
     * else, so mouseClicked goes on to the remaining buttons. Hide is ignored for the panel but
     * the click is still consumed. Shift-clicking a preset slot saves into it; a plain click loads
     * it or reports that it is empty.
     */
    private static boolean handleHintClick(HintBlock hb, double mx, double my, int containerLeft, int screenWidth, int screenHeight) {
        if (hb.hit(mx, my, TB_RESET) != null) { doReset(containerLeft, screenWidth, screenHeight); return true; }
        if (hb.hit(mx, my, TB_ANCHOR) != null) {
            LeiHudModules.cycleAnchor(selected);
            // Clamps after changing the anchor so the module stays on screen under its new
            // reference point before the state is saved.
            LeiHudModules.clampAll(selected, screenWidth, screenHeight);
            LeiPanelService.saveState(); return true;
        }
        if (hb.hit(mx, my, TB_HIDE) != null) {
            if (!selected.isPanel()) { LeiHudModules.setHidden(selected, !LeiHudModules.isHidden(selected)); LeiPanelService.saveState(); }
            return true;
        }
        if (hb.hit(mx, my, TB_LOCK) != null) {
            LeiUiPrefs.setLockLayout(!LeiUiPrefs.isLockLayout());
            LeiPanelService.saveState();
            return true;
        }
        for (int i = 0; i < 3; i++) if (hb.hit(mx, my, TB_PRESET0 + i) != null) {
            if (Screen.hasShiftDown()) { LeiHudPresets.save(i); flash(Component.translatable("gui.lazy_enough_items.panel_adjust.msg_saved", i + 1)); }
            else if (LeiHudPresets.load(i)) flash(Component.translatable("gui.lazy_enough_items.panel_adjust.msg_loaded", i + 1));
            else flash(Component.translatable("gui.lazy_enough_items.panel_adjust.msg_empty", i + 1));
            return true;
        }
        return false;
    }

    /**
     * Measures text with LeiRenderUtil.globalBold applied and the snapped scale, rounding to whole
     * pixels.
     */
    private static int hintTextW(Minecraft mc, Component text, float requestScale) {
        float snap = LeiRenderUtil.snappedScale(requestScale);
        return Math.round(mc.font.width(LeiRenderUtil.globalBold(text)) * snap);
    }

    private static int hintTextH(float requestScale) {
        // 9 is the base font line height; the result is at least 1 so line maths never uses a zero
        // height.
        return Math.max(1, Math.round(9 * LeiRenderUtil.snappedScale(requestScale)));
    }

    /**
     * Scale is shown as a rounded percent of the effective scale. A customized target whose
     * requested scale is more than 0.001 above the effective one is reported as capped: panelScale
     * 1.5 with effective 1.2 shows the capped text with 120. For the panel the line also gives GUI
     * scale, layout status and book height.
     */
    private static MutableComponent descText(Minecraft mc, int containerLeft, int screenWidth, int screenHeight) {
        Component scaleText;
        if (selected.isPanel()) {
            float eff = LeiPanel.effectiveScale(containerLeft, screenWidth, screenHeight);
            boolean capped = LeiPanel.panelCustomized && LeiPanel.panelScale > eff + 0.001F;
            if (!LeiPanel.panelCustomized) {
                scaleText = Component.translatable("gui.lazy_enough_items.panel_adjust.info_auto", Math.round(eff * 100));
            } else {
                scaleText = Component.translatable(capped ? "gui.lazy_enough_items.panel_adjust.info_capped"
                        : "gui.lazy_enough_items.panel_adjust.info", Math.round(eff * 100));
            }
        } else {
            float hs = LeiHudModules.effectiveScale(selected, screenWidth, screenHeight);
            boolean capped = LeiHudModules.isCustomized(selected) && LeiHudModules.scale(selected) > hs + 0.001F;
            scaleText = Component.translatable(capped ? "gui.lazy_enough_items.panel_adjust.info_capped"
                    : "gui.lazy_enough_items.panel_adjust.info", Math.round(hs * 100));
        }
        MutableComponent desc = Component.empty().append(scaleText);
        if (selected.isPanel()) {
            // A missing window reports GUI scale 0; the value is printed with no decimals in the
            // root locale.
            double guiScale = mc.getWindow() == null ? 0.0 : mc.getWindow().getGuiScale();
            desc.append(" \u00b7 ")
                    .append(Component.translatable("gui.lazy_enough_items.panel_adjust.screen",
                            String.format(Locale.ROOT, "%.0f", guiScale)))
                    .append(" \u00b7 ")
                    .append(Component.translatable(LeiPanel.panelCustomized
                            ? "gui.lazy_enough_items.panel_adjust.layout_custom"
                            : "gui.lazy_enough_items.panel_adjust.layout_default"))
                    .append(" \u00b7 ")
                    .append(Component.translatable("gui.lazy_enough_items.panel_adjust.info_h", LeiLayout.bookH()));
        }
        return desc;
    }

    /**
     * Draws in a fixed order so later layers cover earlier ones: module previews, outlines and
     * labels, overlap highlights, stretch handles, the default-position ghost, the readout, the
     * title and scope banners, the hint runs, and finally the preset tooltip. The pushed pose is
     * popped at the end.
     */
    public static void render(GuiGraphics graphics, Minecraft mc, int containerLeft, int screenWidth, int screenHeight, int mouseX, int mouseY) {
        // Runs before drawing so the panel box used by outlines, handles and readout reflects the
        // current hide anchor.
        if (panelInScope()) LeiPanel.syncHideAnchor(containerLeft, screenWidth, screenHeight);
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, Z_OVERLAY);
        for (HudTarget m : modules()) if (LeiHudPreview.needed(m, mc)) LeiHudPreview.render(graphics, mc, m, screenWidth, screenHeight);
        float ls = 0.55F * uiFactor(mc);
        int lh = Math.max(1, Math.round(9 * ls));
        for (HudTarget m : modules()) {
            int[] mb = moduleBox(m, containerLeft, screenWidth, screenHeight);
            boolean sel = (m == selected);
            int color = sel ? COLOR_MODULE_SEL : COLOR_MODULE_IDLE;
            // Outlines sit one pixel outside the box, so they do not cover the module's own edge
            // pixels.
            graphics.fill(mb[0] - 1, mb[1] - 1, mb[2] + 1, mb[1], color); graphics.fill(mb[0] - 1, mb[3], mb[2] + 1, mb[3] + 1, color);
            graphics.fill(mb[0] - 1, mb[1] - 1, mb[0], mb[3] + 1, color); graphics.fill(mb[2], mb[1] - 1, mb[2] + 1, mb[3] + 1, color);
            Component name = moduleName(m); int lw = hintTextW(mc, name, ls);
            int[] lp = labelSpot(m, mb, lw, lh, screenWidth);
            LeiRenderUtil.drawScaledText(graphics, mc, name, lp[0], lp[1], sel ? COLOR_MODULE_SEL : COLOR_HINT_SUB, ls);
        }
        renderOverlaps(graphics, containerLeft, screenWidth, screenHeight);
        int[] base = moduleBaseBox(selected, containerLeft, screenWidth, screenHeight);
        renderStretchHandles(graphics, containerLeft, screenWidth, screenHeight);
        // Panel has no separate default box, so only HUD modules get the dashed outline: 3-pixel
        // dashes every 6 pixels.
        if (!selected.isPanel()) {
            // Dashed outline of the module's default position
            for (int x = base[0]; x < base[2]; x += 6) {
                graphics.fill(x, base[1], Math.min(x + 3, base[2]), base[1] + 1, COLOR_GHOST);
                graphics.fill(x, base[3] - 1, Math.min(x + 3, base[2]), base[3], COLOR_GHOST);
            }
            for (int y = base[1]; y < base[3]; y += 6) {
                graphics.fill(base[0], y, base[0] + 1, Math.min(y + 3, base[3]), COLOR_GHOST);
                graphics.fill(base[2] - 1, y, base[2], Math.min(y + 3, base[3]), COLOR_GHOST);
            }
        }
        int[] cur = moduleBox(selected, containerLeft, screenWidth, screenHeight);
        String readout = (selected.isPanel() ? ""
                : "x " + LeiHudModules.dx(selected) + "  y " + LeiHudModules.dy(selected) + "  ")
                + Math.round(LeiPanel.effectiveScale(containerLeft, screenWidth, screenHeight) * 100) + "%";
        if (!selected.isPanel()) readout = "x " + LeiHudModules.dx(selected) + "  y " + LeiHudModules.dy(selected) + "  " + Math.round(LeiHudModules.effectiveScale(selected, screenWidth, screenHeight) * 100) + "%";
        float rs = READOUT_SCALE * uiFactor(mc); int rw = Math.round(mc.font.width(readout) * rs);
        // Placed 2 pixels under the box and aligned to its left edge, then clamped to stay 2
        // pixels inside the screen.
        int rx = Math.max(2, Math.min(cur[0], screenWidth - rw - 2)), ry = Math.min(screenHeight - Math.round(9 * rs) - 2, cur[3] + 2);
        LeiRenderUtil.drawScaledText(graphics, mc, Component.literal(readout), rx, ry, COLOR_HINT_MAIN, rs);
        HintBlock b = hintBlock(mc, containerLeft, screenWidth, screenHeight);
        float ts = 0.55F * uiFactor(mc);
        int th = hintTextH(ts);
        // Title and scope banners sit on one row just above the hint box, never above y = 2.
        int ty = Math.max(2, b.boxY - th - 2);
        Component boxTitle = Component.translatable("gui.lazy_enough_items.panel_adjust.backpack");
        int tw = hintTextW(mc, boxTitle, ts);
        int lineX0 = Math.max(2, Math.min(b.boxX, screenWidth - tw - 2));
        int lineX1 = Math.min(b.boxX + b.boxW, screenWidth - 2);
        Component scopeText = Component.translatable("gui.lazy_enough_items.panel_adjust.scope", scopeName());
        float scopeTs = ts;
        int sw = hintTextW(mc, scopeText, ts);
        int availForScope = lineX1 - (lineX0 + tw + 6);
        // When the scope label is wider than the space right of the title and that space exceeds 8
        // pixels, its scale shrinks in proportion, down to 0.2.
        if (sw > availForScope && availForScope > 8) { scopeTs = Math.max(0.20F, ts * availForScope / sw); sw = hintTextW(mc, scopeText, scopeTs); }
        // Right-aligned to the box edge but never placed over the title plus a 6-pixel gap.
        int sx = Math.max(lineX0 + tw + 6, lineX1 - sw);
        graphics.fill(lineX0 - 2, ty - 1, lineX0 + tw + 2, ty + th + 1, COLOR_HINT_BANNER);
        LeiRenderUtil.drawScaledText(graphics, mc, boxTitle, lineX0, ty, COLOR_HINT_SUB, ts);
        graphics.fill(sx - 2, ty - 1, sx + sw + 2, ty + th + 1, COLOR_HINT_BANNER);
        LeiRenderUtil.drawScaledText(graphics, mc, scopeText, sx, ty, COLOR_HINT_MAIN, scopeTs);
        for (HintRun run : b.runs) {
            boolean hover = mouseX >= run.x() - HINT_PAD && mouseX < run.x() + run.w() + HINT_PAD
                    && mouseY >= run.y() - 1 && mouseY < run.y() + run.h() + 1;
            LeiRenderUtil.drawScaledText(graphics, mc, run.text(), run.x(), run.y(), hover ? run.hover() : run.color(), run.scale());
        }
        HintRun presetRun = null;
        // Shows a tooltip for the first layout-preset run under the cursor, tested on exact bounds
        // as clicks are.
        for (int k = TB_LAYOUT_DEFAULT; k <= TB_LAYOUT_FILL && presetRun == null; k++) presetRun = b.hit(mouseX, mouseY, k);
        if (presetRun != null) {
            renderPresetTip(graphics, mc, presetRun.kind(), mouseX, mouseY, screenWidth, screenHeight);
        }
        graphics.pose().popPose();
    }

    /**
     * Checks every pair of modules in scope once and highlights their intersection, skipping pairs
     * that share a vanilla slot. Intersections thinner than 2 pixels in either direction are
     * ignored, so boxes that merely touch are not flagged.
     */
    private static void renderOverlaps(GuiGraphics graphics, int containerLeft, int screenWidth, int screenHeight) {
        List<HudTarget> mods = modules();
        for (int i = 0; i < mods.size(); i++) {
            int[] a = moduleBox(mods.get(i), containerLeft, screenWidth, screenHeight);
            for (int j = i + 1; j < mods.size(); j++) {
                if (vanillaSameSlot(mods.get(i), mods.get(j))) continue;
                int[] c = moduleBox(mods.get(j), containerLeft, screenWidth, screenHeight);
                int x0 = Math.max(a[0], c[0]), y0 = Math.max(a[1], c[1]);
                int x1 = Math.min(a[2], c[2]), y1 = Math.min(a[3], c[3]);
                if (x1 - x0 < 2 || y1 - y0 < 2) continue;
                graphics.fill(x0, y0, x1, y1, COLOR_OVERLAP);
                graphics.fill(x0, y0, x1, y0 + 1, COLOR_OVERLAP_EDGE);
                graphics.fill(x0, y1 - 1, x1, y1, COLOR_OVERLAP_EDGE);
                graphics.fill(x0, y0, x0 + 1, y1, COLOR_OVERLAP_EDGE);
                graphics.fill(x1 - 1, y0, x1, y1, COLOR_OVERLAP_EDGE);
            }
        }
    }

    /**
     * Wraps the tip to the screen width minus 16, at least 40, and places it 10 right and 12 below
     * the cursor, clamped 2 pixels inside the screen. The background is drawn 2 pixels up and left
     * of the text origin.
     */
    private static void renderPresetTip(GuiGraphics graphics, Minecraft mc, int kind, int mouseX, int mouseY, int screenWidth, int screenHeight) {
        float ts = 0.75F * uiFactor(mc);
        List<HintSeg> lines = new java.util.ArrayList<>();
        wrapByWidth(mc, lines, Component.translatable(presetTipKey(kind)).getString(), COLOR_HINT_MAIN, COLOR_HINT_MAIN, Math.max(40, screenWidth - 16), ts);
        if (lines.isEmpty()) return;
        // Two extra pixels per line keep wrapped tooltip lines apart.
        int lh = hintTextH(ts) + 2, tw = 0;
        for (HintSeg s : lines) tw = Math.max(tw, hintTextW(mc, s.text(), ts));
        int boxW = tw + 4, boxH = lines.size() * lh + 2;
        int bx = Math.max(2, Math.min(screenWidth - boxW - 2, mouseX + 10)), by = Math.max(2, Math.min(screenHeight - boxH - 2, mouseY + 12));
        graphics.fill(bx - 2, by - 2, bx + boxW - 2, by + boxH - 2, COLOR_HINT_BANNER);
        int y = by;
        for (HintSeg s : lines) {
            LeiRenderUtil.drawScaledText(graphics, mc, s.text(), bx, y, COLOR_HINT_MAIN, ts);
            y += lh;
        }
    }


    /**
     * Every path returns true, so the editor consumes all clicks, and buttons other than left do
     * nothing. Order matters: hint block actions first, then stretch edges unless locked, then
     * module picking; clicking empty space clears modulePicked. With the layout locked a click
     * still changes the selection but starts no drag.
     */
    public static boolean mouseClicked(double mx, double my, int button, int containerLeft, int screenWidth, int screenHeight) {
        if (button != 0) return true;
        Minecraft mc = Minecraft.getInstance();

        HintBlock hb = hintBlock(mc, containerLeft, screenWidth, screenHeight);
        if (handleHintClick(hb, mx, my, containerLeft, screenWidth, screenHeight)) return true;
        // Export needs a keyboard handler for the clipboard; without one the click is consumed
        // silently.
        if (hb.hit(mx, my, TB_EXPORT) != null) { if (mc.keyboardHandler != null) { mc.keyboardHandler.setClipboard(LeiHudPresets.exportJson()); flash(Component.translatable("gui.lazy_enough_items.panel_adjust.msg_exported")); } return true; }
        // Passes null to importJson when there is no keyboard handler, and reports success or
        // failure from its result.
        if (hb.hit(mx, my, TB_IMPORT) != null) { String s = mc.keyboardHandler == null ? null : mc.keyboardHandler.getClipboard(); flash(Component.translatable(LeiHudPresets.importJson(s) ? "gui.lazy_enough_items.panel_adjust.msg_imported" : "gui.lazy_enough_items.panel_adjust.msg_import_fail")); return true; }
        // Toggles chat opacity between 0 and 1 and saves the game options right away.
        if (hb.hit(mx, my, TB_CHATBG) != null) { if (mc.options != null) { boolean on = mc.options.chatOpacity().get() > 0.01; mc.options.chatOpacity().set(on ? 0.0 : 1.0); mc.options.save(); flash(Component.translatable(on ? "gui.lazy_enough_items.panel_adjust.msg_chatbg_off" : "gui.lazy_enough_items.panel_adjust.msg_chatbg_on")); } return true; }
        if (hb.hit(mx, my, TB_LAYOUT_DEFAULT) != null) { applyPanelPreset(PRESET_LAYOUT_DEFAULT, containerLeft, screenWidth, screenHeight); return true; }
        if (hb.hit(mx, my, TB_LAYOUT_STRETCH) != null) { applyPanelPreset(PRESET_LAYOUT_STRETCH, containerLeft, screenWidth, screenHeight); return true; }
        if (hb.hit(mx, my, TB_LAYOUT_FILL) != null) { applyPanelPreset(PRESET_LAYOUT_FILL, containerLeft, screenWidth, screenHeight); return true; }
        boolean locked = LeiUiPrefs.isLockLayout();
        int edge = locked ? 0 : panelEdgeAt(mx, my, containerLeft, screenWidth, screenHeight);
        // A stretch grab always selects the panel and begins a custom layout before the first drag
        // event arrives.
        if (edge != 0) {
            selected = LeiHudModules.Mod.PANEL; modulePicked = true;
            LeiPanel.beginCustomLayout(containerLeft, screenWidth, screenHeight); drag = 1; stretchEdge = edge;
            lastMx = mx; lastMy = my;
            return true;
        }
        // Pick the smallest module under the cursor
        HudTarget best = null; int bestArea = Integer.MAX_VALUE;
        for (HudTarget m : modules()) {
            int[] mb = moduleBox(m, containerLeft, screenWidth, screenHeight);
            if (mx >= mb[0] && mx < mb[2] && my >= mb[1] && my < mb[3]) {
                int area = (mb[2] - mb[0]) * (mb[3] - mb[1]);
                if (area < bestArea) { bestArea = area; best = m; }
            }
        }
        if (best != null) {
            selected = best; modulePicked = true;
            if (!locked) { beginDrag(best, containerLeft, screenWidth, screenHeight); lastMx = mx; lastMy = my; }
            return true;
        }
        modulePicked = false;
        return true;
    }

    /**
     * Scrolls only with ctrl held and the layout unlocked; otherwise it returns false so the
     * scroll can be handled elsewhere. The new scale is rounded onto a 0.05 grid: 1.23 scrolled up
     * gives 1.28 / 0.05 = 25.6, rounded to 26, so 1.30. Modules are limited to 2.0 and the panel
     * to 4.0, both also by their fitting scale. The lower bound never exceeds the cap, so the
     * clamp stays consistent.
     */
    public static boolean mouseScrolled(double deltaY, boolean ctrl, int containerLeft, int screenWidth, int screenHeight) {
        if (!isActive() || !ctrl || deltaY == 0 || LeiUiPrefs.isLockLayout()) return false;
        float dir = (float) Math.signum(deltaY);
        if (!selected.isPanel()) {
            LeiHudModules.setCustomized(selected, true);
            float cur = LeiHudModules.effectiveScale(selected, screenWidth, screenHeight);
            float next = Math.round((cur + dir * 0.05F) / 0.05F) * 0.05F;
            float cap = Math.min(2.0F, LeiHudModules.maxFitScale(selected, screenWidth, screenHeight));
            float lo = Math.min(0.5F, cap);
            LeiHudModules.setScale(selected, Math.max(lo, Math.min(cap, next)));
            LeiHudModules.clampAll(selected, screenWidth, screenHeight);
            LeiPanelService.saveState();
            return true;
        }
        LeiPanel.beginCustomLayout(containerLeft, screenWidth, screenHeight);
        float cur = LeiPanel.effectiveScale(containerLeft, screenWidth, screenHeight);
        float next = Math.round((cur + dir * 0.05F) / 0.05F) * 0.05F;
        float cap = Math.min(4.0F, LeiPanel.maxFitScale(containerLeft, screenWidth, screenHeight));
        float lo = Math.min(0.6F, cap);
        LeiPanel.panelScale = Math.max(lo, Math.min(cap, next));
        LeiPanel.clampPanel(containerLeft, screenWidth, screenHeight);
        LeiPanelService.saveState();
        return true;
    }


    public static void mouseDragged(double mx, double my, int containerLeft, int screenWidth, int screenHeight) {
        // Checks the lock on every event, so locking mid-drag freezes the target without ending
        // the drag.
        if (!isActive() || drag == 0) return;
        if (LeiUiPrefs.isLockLayout()) return;
        // Steps are taken from the previous event, not the click point; rounding each step
        // separately keeps positions in whole pixels.
        int stepX = (int) Math.round(mx - lastMx), stepY = (int) Math.round(my - lastMy);
        lastMx = mx; lastMy = my;
        // A stretch drag only changes height, from the vertical step; the horizontal step is
        // dropped.
        if (stretchEdge != 0) { stretchPanel(stepY, containerLeft, screenWidth, screenHeight); return; }
        if (selected.isPanel()) {
            LeiPanel.panelDx += stepX - snapOffX; LeiPanel.panelDy += stepY - snapOffY;
            // Raw values are kept before snapping so snapOffX and snapOffY record exactly what the
            // snap added, for removal on the next event.
            int rawDx = LeiPanel.panelDx, rawDy = LeiPanel.panelDy;
            snapPanel(containerLeft, screenWidth, screenHeight);
            snapOffX = LeiPanel.panelDx - rawDx; snapOffY = LeiPanel.panelDy - rawDy;
            // Clamping runs after the snap offset is recorded, so a clamp correction is not undone
            // by the next event.
            LeiPanel.clampPanel(containerLeft, screenWidth, screenHeight);
        } else {
            LeiHudModules.setDx(selected, LeiHudModules.dx(selected) + stepX - snapOffX);
            LeiHudModules.setDy(selected, LeiHudModules.dy(selected) + stepY - snapOffY);
            int rawDx = LeiHudModules.dx(selected), rawDy = LeiHudModules.dy(selected);
            snapHud(selected, screenWidth, screenHeight);
            snapOffX = LeiHudModules.dx(selected) - rawDx; snapOffY = LeiHudModules.dy(selected) - rawDy;
            LeiHudModules.clampAll(selected, screenWidth, screenHeight);
        }
    }

    /**
     * Saves only when a drag or stretch was in progress, so ordinary clicks do not trigger a save.
     */
    public static void mouseReleased() {
        if (drag != 0) { drag = 0; stretchEdge = 0; LeiPanelService.saveState(); }
    }

    /**
     * Keyboard moves skip snapping and save after every step. Like a drag, they first mark the
     * target as customized so the offsets take effect, and the target is clamped back on screen
     * afterwards.
     */
    public static void nudge(int stepX, int stepY, int containerLeft, int screenWidth, int screenHeight) {
        if (!isActive() || (stepX == 0 && stepY == 0) || LeiUiPrefs.isLockLayout()) return;
        if (!selected.isPanel()) {
            LeiHudModules.setCustomized(selected, true);
            LeiHudModules.setDx(selected, LeiHudModules.dx(selected) + stepX);
            LeiHudModules.setDy(selected, LeiHudModules.dy(selected) + stepY);
            LeiHudModules.clampAll(selected, screenWidth, screenHeight);
        } else {
            LeiPanel.beginCustomLayout(containerLeft, screenWidth, screenHeight);
            LeiPanel.panelDx += stepX; LeiPanel.panelDy += stepY;
            LeiPanel.clampPanel(containerLeft, screenWidth, screenHeight);
        }
        LeiPanelService.saveState();
    }


}
