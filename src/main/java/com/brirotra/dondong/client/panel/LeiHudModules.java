/*
 * Keeps per-module HUD layout state (offset, scale, anchor, hidden, customized) in a static map
 * keyed by target id, and turns it into screen geometry and render transforms. The Mod enum
 * supplies each target's default size, default position and render layers, and the static
 * initializer copies every constant into the target list that lookup, reset and save code iterate.
 * Geometry always runs in the same order: default box, then anchor point, then effective scale,
 * then offsets clamped to the screen; box, pushOverlayPose and toScreen each repeat this order.
 * Offsets are stored in pixels of the reference size, and normalizeTo rescales them when the
 * window size changes. fromEntries and toEntries convert the same state to and from saved entries.
 */
package com.brirotra.dondong.client.panel;

import com.brirotra.dondong.client.state.LeiState;
import com.brirotra.dondong.core.config.LeiClientConfigSpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HUD 模块化：把原版 HUD 元素抽象成「可单独拖动/缩放/隐藏」的模块。
 * <p>每个模块 = 它对应的 {@link VanillaGuiLayers} 层集合 + 自身的拖动/缩放/隐藏状态。
 * LEI 面板、结构投影与轻提示带为 LEI 自管模块。
 * <p>状态持久化：本类 {@link #toEntries()}/{@link #fromEntries} 编解码为 {@link LeiState.HudModuleEntry}。
 * 偏移按 {@link #refWidth}×{@link #refHeight} 基准保存，{@link #normalizeTo} 等比换算到当前窗口。
 * <p>坐标模型：当前框 = 默认框以 anchor 为轴等比缩放 + dx/dy 偏移（偏移夹在屏幕内）。
 */
public final class LeiHudModules {
    /**
     * Used only for the one-time warning in hintCfgScale.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("LEI");
    /**
     * Returned by PROJECTION.layers(), so ownerOf maps this layer back to PROJECTION.
     */
    public static final ResourceLocation LAYER_STRUCTURE_PROJECTION = ResourceLocation.fromNamespaceAndPath("lazy_enough_items",
            "structure_projection");

    /** 对齐方式 = 缩放时保持不动的那个点。 */
    public enum Anchor {
        /**
         * cycleAnchor steps through these constants in declaration order, and toEntries saves the
         * ordinal. Reordering them changes what saved anchors mean.
         */
        BOTTOM_CENTER("anchor_bc"),
        BOTTOM_LEFT("anchor_bl"),
        BOTTOM_RIGHT("anchor_br"),
        CENTER("anchor_c");

        /**
         * Suffix appended to the panel_adjust language-key prefix in langKey().
         */
        final String key;

        Anchor(String key) {
            this.key = key;
        }

        public String langKey() {
            return "gui.lazy_enough_items.panel_adjust." + key;
        }
    }

    /**
     * 可独立管理的 HUD 目标：LEI 面板，或原版 HUD 模块。
     * 每个目标有稳定 id（存档键）、对应的渲染层、以及固有的默认布局。
     */
    public enum Mod implements HudTarget {
        /**
         * The first argument is the save key that byId and fromEntries match on. The two numbers
         * are the default width and height. PANEL is 0x0, so maxFitScale returns 2.0 for it.
         */
        PANEL("panel", 0, 0),
        HOTBAR("hotbar", 182, 22),
        STATUS("status", 182, 19),            // 心/盔/饥/气泡 一组
        XP("xp", 182, 5),                     // 经验条 + 等级
        ITEM_NAME("item_name", 182, 9),
        MOUNT("mount", 60, 9),                // 坐骑血量条
        CHAT("chat", 320, 60),                // 聊天框（左下）
        BOSS("boss", 182, 20),                // boss 血量条
        SCOREBOARD("scoreboard", 180, 100),   // 侧边计分板（右）
        TAB("tab", 160, 90),                  // 玩家列表
        CROSSHAIR("crosshair", 15, 35),       // 准星
        JUMP("jump_meter", 182, 5),           // 骑乘跳跃条
        EFFECTS("effects", 120, 32),          // 药水效果图标
        MESSAGE("overlay_message", 182, 9),   // 动作栏条
        SUBTITLE("subtitle_overlay", 320, 10), // 字幕
        PROJECTION("structure_projection", 182, 24), // 结构投影（LEI 自管）
        HINT("hint", 182, 46); // 轻提示带（LEI 自管），高度随配置字号伸缩

        /**
         * Raw constructor values. HINT ignores w and h through the w() and h() overrides below.
         */
        final String id;
        final int w;
        final int h;

        Mod(String id, int w, int h) {
            this.id = id;
            this.w = w;
            this.h = h;
        }

        @Override
        public String id() {
            return id;
        }

        @Override
        public int w() {
            // For HINT the field value 182 is only the fallback used when no container screen is
            // open.
            return this == HINT ? hintWidth(w) : w;
        }

        @Override
        public int h() {
            // HINT height comes from the config scale. At scale 1.0 it is round(1.0*(11*4+2)) =
            // 46, which matches the field.
            return this == HINT ? hintBandH() : h;
        }

        @Override
        public String modId() {
            return isLeiOwned() ? "lazy_enough_items" : "minecraft";
        }

        @Override
        public Component displayName() {
            return Component.translatable(langKey());
        }

        public String langKey() {
            return "gui.lazy_enough_items.panel_adjust.module_" + id;
        }

        @Override
        public boolean isPanel() {
            return this == PANEL;
        }

        /** 是否 LEI 自管模块（非原版 HUD）。 */
        @Override
        public boolean isLeiOwned() {
            // PROJECTION counts as LEI-owned even though it has a render layer. Only PANEL and
            // HINT have empty layer sets.
            return this == PANEL || this == PROJECTION || this == HINT;
        }

        /** 该模块对应的 HUD 渲染层（用于拦截绘制）。PANEL 与 HINT 无对应层。 */
        @Override
        public Set<ResourceLocation> layers() {
            // The switch covers every constant. PANEL and HINT return empty sets, so ownerOf can
            // never resolve to them.
            return switch (this) {
                case HOTBAR -> Set.of(VanillaGuiLayers.HOTBAR);
                case STATUS -> Set.of(VanillaGuiLayers.PLAYER_HEALTH, VanillaGuiLayers.ARMOR_LEVEL, VanillaGuiLayers.FOOD_LEVEL, VanillaGuiLayers.AIR_LEVEL);
                case XP -> Set.of(VanillaGuiLayers.EXPERIENCE_BAR, VanillaGuiLayers.EXPERIENCE_LEVEL);
                case ITEM_NAME -> Set.of(VanillaGuiLayers.SELECTED_ITEM_NAME);
                case MOUNT -> Set.of(VanillaGuiLayers.VEHICLE_HEALTH);
                case CHAT -> Set.of(VanillaGuiLayers.CHAT);
                case BOSS -> Set.of(VanillaGuiLayers.BOSS_OVERLAY);
                case SCOREBOARD -> Set.of(VanillaGuiLayers.SCOREBOARD_SIDEBAR);
                case TAB -> Set.of(VanillaGuiLayers.TAB_LIST);
                case CROSSHAIR -> Set.of(VanillaGuiLayers.CROSSHAIR);
                case JUMP -> Set.of(VanillaGuiLayers.JUMP_METER);
                case EFFECTS -> Set.of(VanillaGuiLayers.EFFECTS);
                case MESSAGE -> Set.of(VanillaGuiLayers.OVERLAY_MESSAGE);
                case SUBTITLE -> Set.of(VanillaGuiLayers.SUBTITLE_OVERLAY);
                case PROJECTION -> Set.of(LAYER_STRUCTURE_PROJECTION);
                case HINT -> Set.of();
                case PANEL -> Set.of();
            };
        }

        /** 该元素在「默认位置」时的左上角（屏幕坐标，与原版 guiX/guiY 同系）。 */
        @Override
        public int baseX(int screenWidth) {
            return switch (this) {
                // Example at width 320: (320+182)/2-60 = 191, so the right edge is 191+60 = 251.
                // That equals the hotbar's right edge, 69+182.
                case MOUNT -> (screenWidth + 182) / 2 - 60;   // 右缘与快捷栏右缘对齐
                case CHAT -> 2;
                case BOSS -> screenWidth / 2 - 91;
                // With the default width 180 this leaves a 4-pixel margin on the right.
                case SCOREBOARD -> screenWidth - 184;
                case TAB -> screenWidth / 2 - 80;             // 默认宽 160
                case CROSSHAIR -> (screenWidth - 15) / 2;
                case EFFECTS -> screenWidth - 120 - 3;        // 贴右上角，留 3 边距
                case SUBTITLE -> (screenWidth - 320) / 2;
                // 结构投影：紧贴快捷栏左侧，至少留 2 边距
                case PROJECTION -> Math.max(2, Mod.HOTBAR.baseX(screenWidth) - Mod.PROJECTION.w() - 2);
                // 轻提示带：有容器时贴容器左缘，否则水平居中
                case HINT -> hintBaseX(screenWidth);
                // Used by PANEL, HOTBAR, STATUS, XP, ITEM_NAME, JUMP and MESSAGE. They all centre
                // a 182-wide box, including PANEL, whose width is 0.
                default -> (screenWidth - 182) / 2;           // 其余默认水平居中
            };
        }

        @Override
        public int baseY(int screenHeight) {
            // PROJECTION works out to screenHeight-22+(22-24)/2. Java integer division gives -1,
            // so the result is screenHeight-23.
            return switch (this) {
                // Evaluates to screenHeight-49. With height 19 the status box ends at
                // screenHeight-30.
                case STATUS -> screenHeight - 39 - /*PLAYER_HEALTH 高*/ 9 - 1;
                case XP -> screenHeight - 32 + 3;
                case ITEM_NAME -> screenHeight - 59;
                case MOUNT -> screenHeight - 49 + 10;
                case CHAT -> screenHeight - 100;
                case BOSS -> 12;
                case SCOREBOARD -> 20;
                case TAB -> 8;
                case CROSSHAIR -> (screenHeight - 15) / 2;
                case JUMP -> screenHeight - 32 + 3;
                case EFFECTS -> 3;
                case MESSAGE -> screenHeight - 68;
                case SUBTITLE -> screenHeight - 82;
                // 结构投影：与快捷栏垂直居中对齐
                case PROJECTION -> screenHeight - Mod.HOTBAR.h() + (Mod.HOTBAR.h() - Mod.PROJECTION.h()) / 2;
                // 轻提示带：有容器时贴容器下方，否则在状态条上方
                case HINT -> hintBaseY(screenHeight);
                // Reached only by HOTBAR (screenHeight-22) and PANEL. PANEL has height 0, so its
                // box is empty and sits on the bottom edge.
                default -> screenHeight - h;                  // 贴屏幕底部
            };
        }

        @Override
        public Anchor defaultAnchor() {
            // The EFFECTS branch returns the same value as default. Every module not listed here
            // anchors at CENTER.
            return switch (this) {
                case HOTBAR, STATUS, XP, JUMP -> Anchor.BOTTOM_CENTER;
                case MOUNT -> Anchor.BOTTOM_RIGHT;
                case CHAT -> Anchor.BOTTOM_LEFT;
                case EFFECTS -> Anchor.CENTER;
                default -> Anchor.CENTER;
            };
        }

        /** 配置屏上代表该模块的图标。 */
        @Override
        public ItemStack icon() {
            // Builds a new stack on every call.
            return new ItemStack(switch (this) {
                case PANEL -> Items.ITEM_FRAME;
                case HOTBAR -> Items.IRON_SWORD;
                case STATUS -> Items.GOLDEN_APPLE;
                case XP -> Items.EXPERIENCE_BOTTLE;
                case ITEM_NAME -> Items.NAME_TAG;
                case MOUNT -> Items.SADDLE;
                case CHAT -> Items.PAPER;
                case BOSS -> Items.DRAGON_EGG;
                case SCOREBOARD -> Items.MAP;
                case TAB -> Items.PLAYER_HEAD;
                case CROSSHAIR -> Items.TARGET;
                case JUMP -> Items.RABBIT_FOOT;
                case EFFECTS -> Items.POTION;
                case MESSAGE -> Items.OAK_SIGN;
                case SUBTITLE -> Items.BOOK;
                case PROJECTION -> Items.STRUCTURE_BLOCK;
                case HINT -> Items.BELL;
            });
        }
    }

    /** 轻提示配置字号下限。 */
    public static final float SCALE_MIN = 0.50F;
    /** 轻提示配置字号上限。 */
    public static final float SCALE_MAX = 2.00F;
    /** 字号调整步进。 */
    public static final float SCALE_STEP = 0.05F;

    /**
     * Set once on the first failed read and never cleared, so later failures fall back to 1.0
     * silently.
     */
    private static boolean hintScaleWarned = false;

    /**
     * 读配置字号：配置未加载或重载瞬间读取会抛 RuntimeException，
     * 此时按 1.0 渲染（只警告一次，别刷屏）。
     */
    public static float hintCfgScale() {
        // A value that is not a Double throws ClassCastException, which is also a RuntimeException
        // and lands in the same fallback.
        try {
            return ((Double) LeiClientConfigSpec.HINT_SCALE.get()).floatValue();
        } catch (RuntimeException ignored) {
            if (!hintScaleWarned) {
                hintScaleWarned = true;
                LOGGER.warn("[LEI降级] 轻提示字号配置读取失败（按默认 1.0 渲染，只报一次）", ignored);
            }
            return 1.0F;
        }
    }

    /** 轻提示带的行高、行数与边距。 */
    public static final int HINT_LINE_H = 11;
    public static final int HINT_LINES = 4;
    public static final int HINT_BAND_PAD = 2;

    /** 轻提示带按配置字号伸缩后的高度。 */
    public static int hintBandH() {
        // Example: scale 1.5 gives round(1.5*46) = 69. The configured minimum 0.5 gives 23.
        return Math.round(hintCfgScale() * (HINT_LINE_H * HINT_LINES + HINT_BAND_PAD));
    }

    /**
     * 当前打开容器界面时返回 [左, 上, 宽, 高]，否则返回 null。
     */
    private static int[] containerRectForHud() {
        // Checked for null before the screen is read. Any screen that is not a container screen
        // also yields null.
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.screen instanceof AbstractContainerScreen<?> acs) {
            // Gives the container's GUI origin plus its xSize/ySize. Every HINT geometry helper
            // re-reads this, so the band follows whichever container is open right now.
            return new int[]{acs.getGuiLeft(), acs.getGuiTop(), acs.getXSize(), acs.getYSize()};
        }
        return null;
    }

    /** 轻提示带宽：有容器时取容器宽（至少 60），否则用默认宽。 */
    private static int hintWidth(int fallback) {
        int[] r = containerRectForHud();
        // Example: a 40-wide container still gives a 60-wide band.
        return r == null ? fallback : Math.max(60, r[2]);
    }

    /** 轻提示带左：有容器时取容器左缘；上：容器底 + 2。无容器时居中、位于状态条上方。 */
    private static int hintBaseX(int screenWidth) {
        int[] r = containerRectForHud();
        // With no container, Mod.HINT.w() falls back to 182, so width 320 gives (320-182)/2 = 69.
        return r == null ? (screenWidth - Mod.HINT.w()) / 2 : r[0];
    }
    private static int hintBaseY(int screenHeight) {
        int[] r = containerRectForHud();
        // With no container the band sits directly above the STATUS box. Example at height 240 and
        // scale 1.0: 191-46 = 145. With a container it starts 2 pixels below the container's
        // bottom edge.
        return r == null ? Mod.STATUS.baseY(screenHeight) - Mod.HINT.h() : r[1] + r[3] + 2;
    }

    private static final Mod[] MODS = Mod.values();

    /** 单模块状态。 */
    private static final class St {
        /**
         * Offset in pixels relative to the reference size refW x refH. normalizeTo rescales it.
         */
        int dx;
        int dy;
        /**
         * Stored as given. effectiveScale treats 0.01 or less as 1 and caps it at screen fit when
         * it is read.
         */
        float scale = 1.0F;
        /**
         * Marks user adjustment. setDx, setDy and setScale leave it alone; cycleAnchor and
         * setHidden set it.
         */
        boolean custom;
        boolean hidden;
        /**
         * Starts as the target's defaultAnchor() when the entry is created lazily in st().
         */
        Anchor anchor;

        St(Anchor a) {
            anchor = a;
        }
    }

    /**
     * Keyed by id string rather than enum, so every HudTarget that reports the same id shares one
     * state entry.
     */
    private static final Map<String, St> STATE = new HashMap<>();
    /**
     * The live list returned by targets(). ownerOf builds its cache from the list contents on the
     * first call and never rebuilds it.
     */
    private static final List<HudTarget> TARGETS = new ArrayList<>();

    // 渲染层 → 所属目标的反查缓存，首次查询时构建。
    private static Map<ResourceLocation, HudTarget> ownerCache;

    static {
        // Runs before any lookup, so byId, ownerOf, resetAll and toEntries all see every Mod
        // constant.
        for (Mod m : MODS) TARGETS.add(m);
    }

    private LeiHudModules() {}

    private static St st(HudTarget m) {
        // Any getter call creates a default entry. normalizeTo then rescales that entry, and
        // toEntries skips it while it stays at defaults.
        return STATE.computeIfAbsent(m.id(), k -> new St(m.defaultAnchor()));
    }

    // ---------- 目标清单与反查 ----------

    /** 全体可调 HUD 目标清单。 */
    public static List<HudTarget> targets() {
        return TARGETS;
    }

    /**
     * 由渲染层 id 反查所属模块；未知层返回 null。目标清单在静态初始化后不变，缓存首次按需建立。
     */
    public static HudTarget ownerOf(ResourceLocation layer) {
        // If two targets listed the same layer, the later one in the list would win, because put
        // overwrites.
        if (layer == null) return null;
        if (ownerCache == null) {
            Map<ResourceLocation, HudTarget> m = new HashMap<>();
            for (HudTarget t : targets()) {
                for (ResourceLocation l : t.layers()) m.put(l, t);
            }
            ownerCache = m;
        }
        return ownerCache.get(layer);
    }

    // ---------- 状态读写 ----------

    public static int dx(HudTarget m) {
        return st(m).dx;
    }

    public static int dy(HudTarget m) {
        return st(m).dy;
    }

    public static void setDx(HudTarget m, int v) {
        // Writes the raw value. Clamping happens only when geometry is computed or clampAll is
        // called.
        st(m).dx = v;
    }

    public static void setDy(HudTarget m, int v) {
        st(m).dy = v;
    }

    public static float scale(HudTarget m) {
        return st(m).scale;
    }

    public static void setScale(HudTarget m, float v) {
        st(m).scale = v;
    }

    /** 是否被用户调整过。 */
    public static boolean isCustomized(HudTarget m) {
        return st(m).custom;
    }

    public static void setCustomized(HudTarget m, boolean v) {
        st(m).custom = v;
    }

    public static Anchor anchor(HudTarget m) {
        return st(m).anchor;
    }

    /** 切换到下一个缩放锚点（循环）。 */
    public static void cycleAnchor(HudTarget m) {
        Anchor[] all = Anchor.values();
        St s = st(m);
        // Cycle order: BOTTOM_CENTER, BOTTOM_LEFT, BOTTOM_RIGHT, CENTER, then back to
        // BOTTOM_CENTER. dx and dy are kept, so with any scale other than 1 the box moves when the
        // anchor changes.
        s.anchor = all[(s.anchor.ordinal() + 1) % all.length];
        s.custom = true;
    }

    public static boolean isHidden(HudTarget m) {
        return st(m).hidden;
    }

    public static void setHidden(HudTarget m, boolean v) {
        St s = st(m);
        s.hidden = v;
        s.custom = true; // 显隐也是一种调整
    }

    /** 本模块是否需要运行期干预（调整过或隐藏）。 */
    public static boolean isTouched(HudTarget m) {
        St s = st(m);
        // True for hidden modules even when custom is false, which can happen after fromEntries or
        // setCustomized(false).
        return s.custom || s.hidden;
    }

    public static void reset(HudTarget m) {
        St s = st(m);
        s.dx = 0;
        s.dy = 0;
        s.scale = 1.0F;
        s.custom = false;
        s.hidden = false;
        // Also restores the anchor, so a reset module matches a freshly created entry in every
        // field.
        s.anchor = m.defaultAnchor();
    }

    public static void resetAll() {
        // Leaves the panel's state untouched.
        for (HudTarget m : targets()) if (!m.isPanel()) reset(m); // 面板不属重置
    }

    // ---------- 分辨率基准 ----------

    private static int refW = 0;
    /**
     * Together with refW, 0 means unknown. normalizeTo then adopts the current size without
     * rescaling anything.
     */
    private static int refH = 0;

    public static int refWidth() {
        return refW;
    }

    public static int refHeight() {
        return refH;
    }

    /**
     * Only records the size. Stored offsets are not rescaled.
     */
    public static void setRefSize(int w, int h) {
        refW = w;
        refH = h;
    }

    /**
     * 把已存的 dx/dy 从 (refW,refH) 等比换算到当前 (screenWidth, screenHeight)。
     * 基准未知时只记录当前尺寸；尺寸相同或无效时不动。返回基准是否有变化。
     */
    public static boolean normalizeTo(int screenWidth, int screenHeight) {
        // Example: reference 1920x1080 with dx=100 and dy=-50, resized to 960x540. kx = ky = 0.5,
        // giving dx=50 and dy=-25. This applies to every entry in STATE, including the panel.
        if (screenWidth <= 0 || screenHeight <= 0) return false;
        if (refW <= 0 || refH <= 0) {
            refW = screenWidth;
            refH = screenHeight;
            return true;
        }
        if (refW == screenWidth && refH == screenHeight) return false;
        float kx = (float) screenWidth / refW;
        float ky = (float) screenHeight / refH;
        for (St s : STATE.values()) {
            if (s.dx != 0) s.dx = Math.round(s.dx * kx);
            if (s.dy != 0) s.dy = Math.round(s.dy * ky);
        }
        refW = screenWidth;
        refH = screenHeight;
        return true;
    }

    // ---------- 几何 ----------

    /** 该模块在当前屏幕尺寸下的默认框 {x0,y0,x1,y1}。 */
    public static int[] baseBox(HudTarget m, int screenWidth, int screenHeight) {
        // Width and height are read fresh on each call, so HINT's box tracks the open container
        // and the config scale.
        int bx = m.baseX(screenWidth);
        int by = m.baseY(screenHeight);
        return new int[]{bx, by, bx + m.w(), by + m.h()};
    }

    /** 屏幕能完整放下本元素的最大缩放（至少 0.05）。宽或高无效时返回 2.0。 */
    public static float maxFitScale(HudTarget m, int screenWidth, int screenHeight) {
        // Example: HOTBAR (182x22) on a 320x240 screen gives byW ≈ 1.758 and byH ≈ 10.9. The
        // result is about 1.758, so width is the limit.
        if (m.w() <= 0 || m.h() <= 0) return 2.0F;
        float byW = (float) screenWidth / m.w();
        float byH = (float) screenHeight / m.h();
        return Math.max(0.05F, Math.min(byW, byH));
    }

    /** 生效缩放：不大于 0.01 视为 1，且不超过 maxFitScale。 */
    public static float effectiveScale(HudTarget m, int sw, int sh) {
        float s = st(m).scale;
        // A stored 3.0 on that 320x240 screen renders at about 1.758, but the stored value is kept
        // until clampAll runs.
        return Math.min(s <= 0.01F ? 1.0F : s, maxFitScale(m, sw, sh));
    }

    /** 当前屏幕下的 anchor 锚点 [x, y]。 */
    public static int[] anchorPoint(HudTarget m, int screenWidth, int screenHeight) {
        int[] b = baseBox(m, screenWidth, screenHeight);
        // The default branch is BOTTOM_CENTER. Centre coordinates use integer division.
        return switch (st(m).anchor) {
            case BOTTOM_LEFT -> new int[]{b[0], b[3]};
            case BOTTOM_RIGHT -> new int[]{b[2], b[3]};
            case CENTER -> new int[]{(b[0] + b[2]) / 2, (b[1] + b[3]) / 2};
            default -> new int[]{(b[0] + b[2]) / 2, b[3]};
        };
    }

    /**
     * 当前效果框 {x0,y0,x1,y1}：默认框按 anchor 缩放，再加夹在屏幕内的 dx/dy。
     */
    public static int[] box(HudTarget m, int screenWidth, int screenHeight) {
        St s = st(m);
        int[] b = baseBox(m, screenWidth, screenHeight);
        int[] p = anchorPoint(m, screenWidth, screenHeight);
        float sc = effectiveScale(m, screenWidth, screenHeight);
        // The clamp bounds come from the scaled box without offset. An out-of-range stored offset
        // is limited here but stays in state.
        int dx = clampedDx(m, screenWidth, screenHeight, s.dx);
        int dy = clampedDy(m, screenWidth, screenHeight, s.dy);
        // Example: HOTBAR on 320x240 at capped scale 1.758 with BOTTOM_CENTER gives base
        // [69,218,251,240] and anchor (160,240). x0 = round(160-91*1.758) = 0, x1 = 320, y0 =
        // round(240-22*1.758) = 201, y1 = 240.
        int x0 = Math.round(p[0] + (b[0] - p[0]) * sc) + dx;
        int y0 = Math.round(p[1] + (b[1] - p[1]) * sc) + dy;
        int x1 = Math.round(p[0] + (b[2] - p[0]) * sc) + dx;
        int y1 = Math.round(p[1] + (b[3] - p[1]) * sc) + dy;
        return new int[]{x0, y0, x1, y1};
    }

    /** 把水平偏移夹到使缩放后的框留在屏幕内的范围；放不下时贴左边。 */
    public static int clampedDx(HudTarget m, int sw, int sh, int dx) {
        // Example: a scaled box spanning x 50..150 on width 320 gives lo=-50 and hi=170, so dx=200
        // becomes 170. If the box is wider than the screen, hi<lo and the left edge is pinned to
        // 0.
        int[] e = box0(m, sw, sh, 0, 0);
        int lo = -Math.min(e[0], e[2]);
        int hi = sw - Math.max(e[0], e[2]);
        return hi < lo ? lo : Math.max(lo, Math.min(hi, dx));
    }

    /** 同上，垂直方向；放不下时贴上边。 */
    public static int clampedDy(HudTarget m, int sw, int sh, int dy) {
        int[] e = box0(m, sw, sh, 0, 0);
        int lo = -Math.min(e[1], e[3]);
        int hi = sh - Math.max(e[1], e[3]);
        return hi < lo ? lo : Math.max(lo, Math.min(hi, dy));
    }

    /** 缩放后的框，加上给定偏移（不夹）。 */
    private static int[] box0(HudTarget m, int sw, int sh, int dx, int dy) {
        // Every caller passes a zero offset, so this is the scaled box before any shift.
        int[] b = baseBox(m, sw, sh);
        int[] p = anchorPoint(m, sw, sh);
        float sc = effectiveScale(m, sw, sh);
        return new int[]{
                Math.round(p[0] + (b[0] - p[0]) * sc) + dx,
                Math.round(p[1] + (b[1] - p[1]) * sc) + dy,
                Math.round(p[0] + (b[2] - p[0]) * sc) + dx,
                Math.round(p[1] + (b[3] - p[1]) * sc) + dy};
    }

    /** 以当前屏幕尺寸把已存的偏移与缩放收进有效范围。 */
    public static void clampAll(HudTarget m, int sw, int sh) {
        St s = st(m);
        s.dx = clampedDx(m, sw, sh, s.dx);
        s.dy = clampedDy(m, sw, sh, s.dy);
        // A stored scale of 0.01 or less becomes 1.0 here, and an oversized one becomes the fit
        // maximum. The clamps above already used that same effective value.
        s.scale = effectiveScale(m, sw, sh); // 缩放也收进屏幕上限
    }

    // ---------- 渲染代理 ----------

    /**
     * 压栈并施加 z 平移、(dx,dy) 平移与以 anchor 为轴的等比缩放。
     * 调用方须自行 {@code pose().popPose()}。
     */
    public static void pushOverlayPose(GuiGraphics g, HudTarget m, float defaultZ,
                                       int screenWidth, int screenHeight) {
        // Order matters: z first, then the clamped offset, then scaling pivoted on the anchor by
        // moving to it, scaling and moving back. As a result the offset is applied in unscaled
        // screen pixels.
        int[] a = anchorPoint(m, screenWidth, screenHeight);
        float s = effectiveScale(m, screenWidth, screenHeight);
        g.pose().pushPose();
        g.pose().translate(0, 0, defaultZ);
        g.pose().translate(clampedDx(m, screenWidth, screenHeight, dx(m)), clampedDy(m, screenWidth, screenHeight, dy(m)), 0);
        g.pose().translate(a[0], a[1], 0);
        g.pose().scale(s, s, 1);
        g.pose().translate(-a[0], -a[1], 0);
    }

    /**
     * 把相对默认左上角的逻辑矩形 [lx,ly,lw,lh] 变换到当前屏幕 [x,y,w,h]（宽高至少 1）。
     */
    public static int[] toScreen(HudTarget m, int screenWidth, int screenHeight, int lx, int ly, int lw, int lh) {
        int[] b = baseBox(m, screenWidth, screenHeight);
        int[] a = anchorPoint(m, screenWidth, screenHeight);
        float s = effectiveScale(m, screenWidth, screenHeight);
        int dx = clampedDx(m, screenWidth, screenHeight, dx(m));
        int dy = clampedDy(m, screenWidth, screenHeight, dy(m));
        // The logical point is measured from the default top-left corner, scaled about the anchor,
        // then shifted. At scale 1 with offset 0 the result is just (b0+lx, b1+ly, lw, lh).
        int sx = Math.round(a[0] + (b[0] + lx - a[0]) * s) + dx;
        int sy = Math.round(a[1] + (b[1] + ly - a[1]) * s) + dy;
        int sw = Math.max(1, Math.round(lw * s));
        int sh = Math.max(1, Math.round(lh * s));
        return new int[]{sx, sy, sw, sh};
    }

    public static HudTarget byId(String id) {
        if (id == null) return null;
        // Linear search over the target list. An unknown id or null returns null.
        for (HudTarget m : targets()) if (m.id().equals(id)) return m;
        return null;
    }

    // ---------- 存档 ----------

    /** 各模块状态 → 存档项（仅存动过/隐藏过的）。 */
    public static List<LeiState.HudModuleEntry> toEntries() {
        // Offsets are written in pixels of the current reference size, which is why
        // refWidth/refHeight are exposed for saving alongside them.
        List<LeiState.HudModuleEntry> out = new ArrayList<>();
        for (HudTarget m : targets()) {
            if (m.isPanel()) continue; // 面板不存
            St s = st(m);
            // Skips entries that are fully at defaults. Scale is compared within 0.001 to absorb
            // float error.
            if (!s.custom && !s.hidden && s.dx == 0 && s.dy == 0 && Math.abs(s.scale - 1.0F) <= 0.001F) continue;
            LeiState.HudModuleEntry e = new LeiState.HudModuleEntry();
            e.id = m.id();
            e.dx = s.dx;
            e.dy = s.dy;
            e.scale = s.scale;
            e.customized = s.custom;
            // The anchor is saved as an ordinal, which ties saved data to the declaration order of
            // Anchor.
            e.anchor = s.anchor.ordinal();
            e.hidden = s.hidden;
            out.add(e);
        }
        return out;
    }

    /** 存档项 → 各模块状态（id 不认识即跳过）。 */
    public static void fromEntries(List<LeiState.HudModuleEntry> entries) {
        // Clears every entry, the panel's included. Panel entries in the list are skipped, so the
        // panel falls back to a default entry. Modules missing from the list also revert to
        // defaults on their next access.
        STATE.clear();
        if (entries == null) return;
        for (LeiState.HudModuleEntry e : entries) {
            // A null entry maps to byId(null), which returns null and skips the entry.
            HudTarget m = byId(e == null ? null : e.id);
            if (m == null || m.isPanel()) continue;
            St s = st(m);
            s.dx = e.dx;
            s.dy = e.dy;
            s.scale = e.scale <= 0.01F ? 1.0F : e.scale;
            s.custom = e.customized;
            s.hidden = e.hidden;
            Anchor[] all = Anchor.values();
            // An out-of-range ordinal is clamped. Example: 7 becomes CENTER and -1 becomes
            // BOTTOM_CENTER.
            s.anchor = all[Math.max(0, Math.min(all.length - 1, e.anchor))];
        }
    }

    /**
     * 把旧版的全局位移/缩放迁到快捷栏、状态条、经验条、物品名和坐骑血量五个模块。
     * 旧值全为默认且未调整过时不动。
     */
    public static void migrateLegacy(int dx, int dy, float scale, boolean customized) {
        // When it applies, the same offset and scale go to all five bottom-HUD modules, which are
        // marked customized. Anchor and hidden are left unchanged, and every other module is
        // untouched.
        if (!customized && dx == 0 && dy == 0 && Math.abs(scale - 1.0F) <= 0.001F) return;
        for (Mod m : new Mod[]{Mod.HOTBAR, Mod.STATUS, Mod.XP, Mod.ITEM_NAME, Mod.MOUNT}) {
            St s = st(m);
            s.dx = dx;
            s.dy = dy;
            s.scale = scale <= 0.01F ? 1.0F : scale;
            s.custom = true;
        }
    }
}
