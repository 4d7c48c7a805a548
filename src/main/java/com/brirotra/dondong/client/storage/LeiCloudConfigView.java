/*
 * Builds the configuration page as three collapsible sections of small cards laid five per row:
 * cloud mode and interaction toggles, panel and merge switches, and entry points to other settings
 * views. Card lists are cached per section and rebuilt whenever the local counter or the rule
 * revision changes. Each frame, rendering first snaps the scroll offset to a title or row top,
 * then draws only elements that fit fully in the visible band, and rebuilds the click boxes only
 * when their layout key changes. Clicks and wheel events read those cached boxes and row tops, so
 * they act on what the last render laid out.
 */
package com.brirotra.dondong.client.storage;

import com.brirotra.dondong.client.compat.LeiPatchouliCompat;
import com.brirotra.dondong.client.input.LeiImeFix;
import com.brirotra.dondong.client.panel.LeiLayout;
import com.brirotra.dondong.client.panel.LeiNav;
import com.brirotra.dondong.client.panel.LeiPanelService;
import com.brirotra.dondong.client.panel.LeiRenderUtil;
import com.brirotra.dondong.client.panel.LeiView;
import com.brirotra.dondong.client.panel.LeiViewRegistry;
import com.brirotra.dondong.client.panel.LeiViewStack;
import com.brirotra.dondong.client.state.LeiInteractState;
import com.brirotra.dondong.client.state.LeiUiPrefs;
import com.brirotra.dondong.client.workshop.LeiWorkshopModules;
import com.brirotra.dondong.common.cloud.CloudMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * 【配置】二级视图：模块网格。3 个分区（每块都可收起/展开）：
 * <ul>
 *   <li>云仓功能开关：各云仓模式开关 + 便捷交互 / 填充几项</li>
 *   <li>功能开关：面板行为、语言、视觉与合并开关、面板预设</li>
 *   <li>全局配置：服务端 / 本地 / 按键 / 原版 HUD / LEI 面板</li>
 * </ul>
 * 点开关翻转即生效；点配置模块跳入对应页面。收起/展开状态只存于内存（不写盘）。
 */
public final class LeiCloudConfigView {

    /**
     * Height of each section title bar; sectionH, titleY, cardsY and the title click boxes all
     * depend on it.
     */
    private static final int TITLE_H = 14;
    private static final int BASE_TEXT_H = 9;   // 标题条里字的基准高度
    /**
     * Spacing between sections, between a title and its grid, and between card rows; a row pitch
     * of 22 + 2 gives the 24 used for row tops.
     */
    private static final int GAP = 2;
    private static final int COUNT_RIGHT_INSET = 6; // 计数文字与标题条右沿的内距
    /**
     * Divides the free vertical space in the title bar to center the scaled count text.
     */
    private static final int CENTER_DIV = 2;

    /** 三个分区的展开态；open() 每次进页全收起，点开才展开。 */
    private static boolean openCloud = false;
    /**
     * The initial values are overwritten by open(), so the page always starts with every section
     * collapsed.
     */
    private static boolean openSwitch = true;
    private static boolean openConfig = true;
    /** 本页滚动像素。总是对齐到某个停靠行顶（分区标题或格行），而非逐像素滑，这样标题 + 收起箭头都露满、文字不被裁。 */
    private static int scroll = 0;
    /** 分区标题点击框（x,y,w,h,sec）。 */
    private static final List<int[]> titleBoxes = new ArrayList<>();
    /** 卡片点击框（x,y,w,h,sec,idx）。
     *  命中框跨帧缓存：仅在 hitBoxKey 变化（滚动 / 展开 / 卡片集合 / 位置 / 尺寸变）时才整表重建。 */
    private static final List<int[]> cardBoxes = new ArrayList<>();
    /**
     * Long.MIN_VALUE together with hitBoxBuilt == false forces the first render to build the
     * boxes.
     */
    private static long hitBoxKey = Long.MIN_VALUE;
    private static boolean hitBoxBuilt = false;

    /**
     * Folds every input that moves a title or card box into one 31-based polynomial: card counter,
     * rule revision, scroll, open flags as three bits, origin and view height. A change to any of
     * them changes the key, and the next render then rebuilds both box lists.
     */
    private static long hitBoxKeyOf(int bx, int by) {
        long k = cardRev * 31L + LeiRules.revision();
        k = k * 31L + scroll;
        k = k * 31L + (openCloud ? 1 : 0) + (openSwitch ? 2 : 0) + (openConfig ? 4 : 0);
        k = k * 31L + bx;
        k = k * 31L + by;
        k = k * 31L + viewH();
        return k;
    }

    private LeiCloudConfigView() {
    }

    /** 一张开关卡片：图标 + 名 + 开关态 + 可用态 + 悬浮提示 + 点击动作（可用时才生效）。 */
    private record Card(ItemStack icon, Component name, boolean on, boolean usable,
                        Supplier<List<Component>> tip, Runnable action) {
    }

    /**
     * Maps a section index to its title key; any index other than 0 or 1 falls to the global
     * config title.
     */
    private static String titleKey(int sec) {
        return switch (sec) {
            case 0 -> "gui.lazy_enough_items.cloud.switches_title";
            case 1 -> "gui.lazy_enough_items.cloud.global_switch_title";
            default -> "gui.lazy_enough_items.cloud.global_config_title";
        };
    }

    /**
     * Reads the open flag for a section with the same 0 / 1 / other split as titleKey and
     * toggleOpen.
     */
    private static boolean openOf(int sec) {
        return switch (sec) {
            case 0 -> openCloud;
            case 1 -> openSwitch;
            default -> openConfig;
        };
    }

    /**
     * Flips one section's open flag; the flag is part of hitBoxKeyOf, so the next render rebuilds
     * the boxes.
     */
    private static void toggleOpen(int sec) {
        switch (sec) {
            case 0 -> openCloud = !openCloud;
            case 1 -> openSwitch = !openSwitch;
            default -> openConfig = !openConfig;
        }
    }

    /**
     * Returns the cached card list for a section, building it on first use after the key changes;
     * the three sections are cached independently.
     */
    private static List<Card> cardsOf(int sec) {
        // Combines the local counter and the rule revision, so a rules change elsewhere also
        // discards every cached section.
        int key = cardRev * 31 + LeiRules.revision();
        if (cardCacheKey != key) {
            cardCache.clear();
            cardCacheKey = key;
        }
        List<Card> hit = cardCache.get(sec);
        if (hit != null) return hit;
        List<Card> built = switch (sec) {
            case 0 -> cloudCards();
            case 1 -> switchCards();
            default -> configCards();
        };
        cardCache.put(sec, built);
        return built;
    }

    /**
     * Section index to its built card list; cleared as a whole whenever the cache key changes.
     */
    private static final Map<Integer, List<Card>> cardCache = new HashMap<>();
    /**
     * Incremented by invalidateCards; it feeds both the card cache key and the hit box key.
     */
    private static int cardRev = 0;
    /**
     * Sentinel that cannot match a fresh key, so the next cardsOf call clears and rebuilds.
     */
    private static int cardCacheKey = Integer.MIN_VALUE;

    /** 让卡片缓存失效，下次取用时重建。 */
    public static void invalidateCards() {
        // Bumping the counter also changes hitBoxKeyOf, so the next frame lays out new boxes as
        // well as new cards.
        cardRev++;
        cardCacheKey = Integer.MIN_VALUE;
        cardCache.clear();
    }

    /** 分区① 云仓功能开关：各模式开关 + 便捷交互开关。 */
    private static List<Card> cloudCards() {
        // One card per CloudMode followed by five fixed interaction and fill cards.
        List<Card> out = new ArrayList<>(15);
        for (CloudMode m : CloudMode.values()) {
            // 提示与点击动作在调用时重新读取可用态与开关态
            boolean avail = LeiCloudModesView.isAvailable(m);
            // A card shows as on only when its mode is available and enabled; an unavailable mode
            // is drawn disabled and its click does nothing.
            out.add(new Card(modeIcon(m.ordinal()), Component.translatable(m.labelKey()),
                    avail && LeiRules.modeEnabled(m), avail, () -> {
                        boolean usable = LeiCloudModesView.isAvailable(m);
                        List<Component> tip = new ArrayList<>(3);
                        tip.add(Component.translatable(m.labelKey()));
                        tip.add(Component.translatable(usable
                                ? (LeiRules.modeEnabled(m) ? "gui.lazy_enough_items.cloud.mode_on"
                                : "gui.lazy_enough_items.cloud.mode_off")
                                : "gui.lazy_enough_items.cloud.mode_unavailable"));
                        tip.add(Component.translatable(m.descKey()));
                        return tip;
                    }, () -> {
                        // Availability is checked again at click time, because it may have changed
                        // since the card was built.
                        if (LeiCloudModesView.isAvailable(m)) LeiRules.setModeEnabled(m, !LeiRules.modeEnabled(m));
                    }));
        }
        // 便捷交互开关
        out.add(new Card(new ItemStack(Items.COMPASS), Component.translatable("gui.lazy_enough_items.storage.interact_seek"),
                LeiInteractState.autoSeek(), true,
                () -> tip3("gui.lazy_enough_items.storage.interact_seek", LeiInteractState.autoSeek(),
                        "gui.lazy_enough_items.storage.interact_seek_tip"),
                () -> {
                    LeiInteractState.setAutoSeek(!LeiInteractState.autoSeek());
                    LeiPanelService.saveState();
                }));
        out.add(new Card(new ItemStack(Items.IRON_PICKAXE), Component.translatable("gui.lazy_enough_items.storage.interact_dig_same"),
                LeiInteractState.digSameLayer(), true,
                () -> tip3("gui.lazy_enough_items.storage.interact_dig_same", LeiInteractState.digSameLayer(),
                        "gui.lazy_enough_items.storage.interact_dig_same_tip"),
                () -> {
                    LeiInteractState.setDigSameLayer(!LeiInteractState.digSameLayer());
                    LeiPanelService.saveState();
                }));
        // Its tooltip adds a plain-text fourth line with the server magnet radius on top of the
        // usual three.
        out.add(new Card(new ItemStack(Items.MAP), Component.translatable("gui.lazy_enough_items.storage.magnet_circle"),
                LeiCloudModesView.magnetCircleShow(), true,
                () -> {
                    List<Component> tip = new ArrayList<>(tip3("gui.lazy_enough_items.storage.magnet_circle", LeiCloudModesView.magnetCircleShow(),
                            "gui.lazy_enough_items.storage.magnet_circle_tip"));
                    // Literal text, not translated, so it reads the same in every language.
                    tip.add(Component.literal("server magnet radius: " + LeiCloudModesView.magnetRadius()));
                    return tip;
                }, () -> LeiCloudModesView.setMagnetCircle(!LeiCloudModesView.magnetCircleShow())));
        // The on flag comes from the preference at build time; invalidateCards after each click
        // rebuilds it.
        out.add(new Card(new ItemStack(Items.BARREL), Component.translatable("gui.lazy_enough_items.manage.fill_new"),
                LeiUiPrefs.isFillAllowNewStack(), true,
                () -> tip3("gui.lazy_enough_items.manage.fill_new", LeiUiPrefs.isFillAllowNewStack(),
                        "gui.lazy_enough_items.manage.fill_new_desc"), () -> {
                    // Toggles the preference, then writes panel state so the choice persists.
                    LeiUiPrefs.setFillAllowNewStack(!LeiUiPrefs.isFillAllowNewStack());
                    LeiPanelService.saveState();
                }));
        // 填充等级（非布尔，自成一卡显示当前档，点击循环）：全满 / 一半 / 固定。
        out.add(new Card(new ItemStack(Items.CLOCK), Component.translatable("gui.lazy_enough_items.manage.fill_level"),
                false, true,
                () -> List.of(Component.translatable("gui.lazy_enough_items.manage.fill_level"),
                        Component.translatable(fillLevelLabelKey()),
                        Component.translatable("gui.lazy_enough_items.manage.fill_level_desc")),
                () -> {
                    // The on flag for this card is fixed at false, so it is never highlighted; its
                    // current level appears only in the tooltip via fillLevelLabelKey.
                    LeiUiPrefs.cycleFillLevel();
                    LeiPanelService.saveState();
                }));
        // Every card here is usable except mode cards whose mode is unavailable.
        return out;
    }

    /** 分区② 功能开关：面板行为、语言、视觉与合并开关、面板预设；最后按 orderedSwitchCards 排序。 */
    private static List<Card> switchCards() {
        // Appends exactly fifteen cards in a fixed order: four panel behavior cards (0–3),
        // language (4), pin (5), pin top (6), suggest (7), merge NBT (8), smart IME (9), four
        // merge cards (10–13) and preset (14); orderedSwitchCards indexes by these positions.
        List<Card> out = new ArrayList<>(14);
        addPanelBehaviorCards(out);
        // ── 语言卡：在客户端切换 UI 语言（zh_cn ⇄ en_us）。
        out.add(new Card(new ItemStack(Items.OAK_SIGN), Component.translatable("gui.lazy_enough_items.manage.lang"), false, true,
                () -> {
                    // A null language falls back to showing zh_cn as the current one in the
                    // tooltip.
                    String cur = currentLang();
                    // Same rule as toggleLanguage: any code starting with "zh" goes to en_us,
                    // everything else, including null, goes to zh_cn.
                    String next = (cur != null && cur.startsWith("zh")) ? "en_us" : "zh_cn";
                    return List.of(Component.translatable("gui.lazy_enough_items.manage.lang"),
                            Component.translatable("gui.lazy_enough_items.manage.lang_desc",
                                    langName(cur == null ? "zh_cn" : cur), langName(next)));
                }, LeiCloudConfigView::toggleLanguage));
        // ── 容器钉住开关。
        out.add(new Card(new ItemStack(Items.LIGHT_BLUE_DYE), Component.translatable("gui.lazy_enough_items.manage.container_pin"),
                LeiUiPrefs.isContainerPinFrames(), true,
                () -> tip3("gui.lazy_enough_items.manage.container_pin", LeiUiPrefs.isContainerPinFrames(),
                        "gui.lazy_enough_items.manage.container_pin_desc"), () -> {
                    LeiUiPrefs.setContainerPinFrames(!LeiUiPrefs.isContainerPinFrames());
                    LeiPanelService.saveState();
                }));
        // ── 模块内置顶开关。
        out.add(new Card(new ItemStack(Items.ARROW), Component.translatable("gui.lazy_enough_items.manage.pin_top"),
                LeiUiPrefs.isPinTopInModules(), true,
                () -> tip3("gui.lazy_enough_items.manage.pin_top", LeiUiPrefs.isPinTopInModules(),
                        "gui.lazy_enough_items.manage.pin_top_desc"), () -> {
                    LeiUiPrefs.setPinTopInModules(!LeiUiPrefs.isPinTopInModules());
                    LeiPanelService.saveState();
                }));
        // ── 建议开关。
        out.add(new Card(new ItemStack(Items.MAP), Component.translatable("gui.lazy_enough_items.manage.suggest"),
                LeiUiPrefs.isSuggestEnabled(), true,
                () -> tip3("gui.lazy_enough_items.manage.suggest", LeiUiPrefs.isSuggestEnabled(),
                        "gui.lazy_enough_items.manage.suggest_desc"), () -> {
                    LeiUiPrefs.setSuggestEnabled(!LeiUiPrefs.isSuggestEnabled());
                    LeiPanelService.saveState();
                }));
        out.add(new Card(new ItemStack(Items.BUNDLE), Component.translatable("gui.lazy_enough_items.manage.merge_nbt"),
                LeiUiPrefs.isMergeNbt(), true,
                () -> tip3("gui.lazy_enough_items.manage.merge_nbt", LeiUiPrefs.isMergeNbt(),
                        "gui.lazy_enough_items.manage.merge_nbt_desc"), () -> {
                    LeiUiPrefs.setMergeNbt(!LeiUiPrefs.isMergeNbt());
                    LeiPanelService.saveState();
                }));
        out.add(new Card(new ItemStack(Items.NAME_TAG), Component.translatable("gui.lazy_enough_items.manage.smart_ime"),
                LeiUiPrefs.isSmartIme(), true,
                () -> tip3("gui.lazy_enough_items.manage.smart_ime", LeiUiPrefs.isSmartIme(),
                        "gui.lazy_enough_items.manage.smart_ime_desc"), () -> {
                    LeiUiPrefs.setSmartIme(!LeiUiPrefs.isSmartIme());
                    // 关闭时立即复原输入法，不等下次聚焦。
                    if (!LeiUiPrefs.isSmartIme()) LeiImeFix.restore();
                    LeiPanelService.saveState();
                }));
        // 合并相关开关
        addMergeCards(out);
        // 面板预设：点击循环切换。
        out.add(new Card(new ItemStack(Items.BOOKSHELF), Component.translatable("gui.lazy_enough_items.manage.panel_preset"),
                LeiPanelService.currentPanelPreset() != 0, true, LeiCloudConfigView::panelPresetTip, () -> {
                    // Preset cycling takes gui left, screen width and screen height, which are
                    // elements 0, 2 and 3 of the geometry array.
                    int[] g = containerGeom();
                    LeiPanelService.cyclePanelPreset(g[0], g[2], g[3]);
                }));
        // Reorders for display; inserting or removing a card above shifts the indices that
        // orderedSwitchCards reads.
        return orderedSwitchCards(out);
    }

    /** 面板行为开关组：绑定面板、停靠面、自动收起、锁定布局。 */
    private static void addPanelBehaviorCards(List<Card> out) {
        // ── 绑定面板。
        out.add(new Card(new ItemStack(Items.BOOK), Component.translatable("gui.lazy_enough_items.manage.bind_panel"),
                LeiUiPrefs.isBindPanel(), true,
                () -> tip3("gui.lazy_enough_items.manage.bind_panel", LeiUiPrefs.isBindPanel(),
                        "gui.lazy_enough_items.manage.bind_panel_desc"), () -> {
                    LeiUiPrefs.setBindPanel(!LeiUiPrefs.isBindPanel());
                    LeiPanelService.saveState();
                }));
        // ── 停靠面（左 / 右 / 自动）循环；切换后把面板夹回屏内。
        out.add(new Card(new ItemStack(Items.OAK_DOOR), Component.translatable("gui.lazy_enough_items.manage.dock_side"),
                LeiPanelService.dockMode() != 0, true, LeiCloudConfigView::tipDock, () -> {
                    // Without an open container the geometry holds zeros for the container left
                    // and width, plus the scaled window size.
                    int[] g = containerGeom();
                    LeiPanelService.cycleDockMode(g[0], g[1], g[2], g[3]);
                    // Keeps the panel inside the screen after the dock side changes; this does
                    // nothing when no container screen is open.
                    clampPanelAfterDockFlip();
                    LeiPanelService.saveState();
                }));
        // ── 自动收起面板。
        out.add(new Card(new ItemStack(Items.SPRUCE_DOOR), Component.translatable("gui.lazy_enough_items.manage.hide_panel"),
                LeiPanelService.autoHide(), true,
                () -> tip3("gui.lazy_enough_items.manage.hide_panel", LeiPanelService.autoHide(),
                        "gui.lazy_enough_items.manage.hide_panel_desc"), () -> {
                    LeiPanelService.toggleAutoHide();
                    LeiPanelService.saveState();
                }));
        // ── 锁定布局。
        out.add(new Card(new ItemStack(Items.CHAIN), Component.translatable("gui.lazy_enough_items.manage.lock_layout"),
                LeiUiPrefs.isLockLayout(), true,
                () -> tip3("gui.lazy_enough_items.manage.lock_layout", LeiUiPrefs.isLockLayout(),
                        "gui.lazy_enough_items.manage.lock_layout_desc"), () -> {
                    LeiUiPrefs.setLockLayout(!LeiUiPrefs.isLockLayout());
                    LeiPanelService.saveState();
                }));
    }

    /** 合并相关开关：同族、建筑块、矿辞、显示物品名。 */
    private static void addMergeCards(List<Card> out) {
        out.add(new Card(new ItemStack(Items.WHITE_WOOL), Component.translatable("gui.lazy_enough_items.manage.merge_family"),
                LeiUiPrefs.isMergeFamily(), true,
                () -> tip3("gui.lazy_enough_items.manage.merge_family", LeiUiPrefs.isMergeFamily(),
                        "gui.lazy_enough_items.manage.merge_family_desc"), () -> {
                    LeiUiPrefs.setMergeFamily(!LeiUiPrefs.isMergeFamily());
                    LeiPanelService.saveState();
                }));
        out.add(new Card(new ItemStack(Items.STONE_BRICK_STAIRS), Component.translatable("gui.lazy_enough_items.manage.merge_building"),
                LeiUiPrefs.isMergeBuilding(), true,
                () -> tip3("gui.lazy_enough_items.manage.merge_building", LeiUiPrefs.isMergeBuilding(),
                        "gui.lazy_enough_items.manage.merge_building_desc"), () -> {
                    LeiUiPrefs.setMergeBuilding(!LeiUiPrefs.isMergeBuilding());
                    LeiPanelService.saveState();
                }));
        out.add(new Card(new ItemStack(Items.COPPER_INGOT), Component.translatable("gui.lazy_enough_items.manage.merge_oredict"),
                LeiUiPrefs.isMergeOredict(), true,
                () -> tip3("gui.lazy_enough_items.manage.merge_oredict", LeiUiPrefs.isMergeOredict(),
                        "gui.lazy_enough_items.manage.merge_oredict_desc"), () -> {
                    LeiUiPrefs.setMergeOredict(!LeiUiPrefs.isMergeOredict());
                    LeiPanelService.saveState();
                }));
        out.add(new Card(new ItemStack(Items.NAME_TAG), Component.translatable("gui.lazy_enough_items.manage.show_names"),
                LeiUiPrefs.isShowItemNames(), true,
                () -> tip3("gui.lazy_enough_items.manage.show_names", LeiUiPrefs.isShowItemNames(),
                        "gui.lazy_enough_items.manage.show_names_desc"), () -> {
                    LeiUiPrefs.setShowItemNames(!LeiUiPrefs.isShowItemNames());
                    LeiPanelService.saveState();
                }));
    }

    /**
     * Three lines: the current preset label inside a state line, the tip for that preset, then a
     * general description.
     */
    private static List<Component> panelPresetTip() {
        int state = LeiPanelService.currentPanelPreset();
        return List.of(
                Component.translatable("gui.lazy_enough_items.manage.panel_preset_state",
                        Component.translatable(LeiPanelService.presetLabelKey(state))),
                Component.translatable(LeiPanelService.presetTipKey(state)),
                Component.translatable("gui.lazy_enough_items.manage.panel_preset_desc"));
    }

    /**
     * Returns an immutable list in display order, with the preset moved up beside the panel
     * behavior cards and language moved last; it needs at least fifteen entries or get throws.
     */
    private static List<Card> orderedSwitchCards(List<Card> built) {
        return List.of(
                built.get(0),   // 绑定面板
                built.get(1),   // 停靠面
                built.get(2),   // 自动收起
                built.get(14),  // 面板预设
                built.get(3),   // 锁定布局
                built.get(8),   // 合并 NBT
                built.get(10),  // 同族合并
                built.get(11),  // 建筑块合并
                built.get(12),  // 矿辞合并
                built.get(13),  // 显示物品名
                built.get(9),   // 智能输入法
                built.get(5),   // 容器钉住
                built.get(6),   // 模块内置顶
                built.get(7),   // 建议
                built.get(4));  // 语言
    }

    /**
     * Uses the open container's gui left and screen size; other screens are skipped because the
     * panel only clamps against a container.
     */
    private static void clampPanelAfterDockFlip() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof AbstractContainerScreen<?> acs) {
            LeiPanelService.clampPanel(acs.getGuiLeft(), acs.width, acs.height);
        }
    }

    /**
     * Five navigation cards, all drawn as off; the server card is usable only when
     * LeiServerConfigView allows it.
     */
    private static List<Card> configCards() {
        List<Card> out = new ArrayList<>(5);
        // When not allowed, the card is drawn disabled and the click handler skips its action,
        // while its tooltip explains that admin rights are needed.
        out.add(new Card(new ItemStack(Items.COMPARATOR), Component.translatable("gui.lazy_enough_items.cloud.config_server"),
                false, LeiServerConfigView.allowed(), LeiCloudConfigView::serverCardTip,
                LeiServerConfigView::open));
        out.add(new Card(new ItemStack(Items.WRITABLE_BOOK), Component.translatable("gui.lazy_enough_items.cloud.config_client"),
                false, true,
                () -> List.of(Component.translatable("gui.lazy_enough_items.cloud.config_client"),
                        Component.translatable("gui.lazy_enough_items.cloud.config_client_tip"),
                        Component.translatable("gui.lazy_enough_items.cloud.config_client_native_tip")),
                LeiClientSettingsView::open));
        // 按键设置入口。
        out.add(new Card(new ItemStack(Items.LEVER), Component.translatable("gui.lazy_enough_items.cloud.config_keys"),
                false, true,
                () -> List.of(Component.translatable("gui.lazy_enough_items.cloud.config_keys"),
                        Component.translatable("gui.lazy_enough_items.cloud.config_keys_tip")),
                LeiPanelService::openKeys));
        out.add(new Card(new ItemStack(Items.PAINTING), Component.translatable("gui.lazy_enough_items.cloud.config_vanilla_hud"),
                false, true,
                () -> List.of(Component.translatable("gui.lazy_enough_items.cloud.config_vanilla_hud"),
                        Component.translatable("gui.lazy_enough_items.cloud.config_vanilla_hud_tip")),
                () -> openAdjust(true)));
        out.add(new Card(new ItemStack(Items.ITEM_FRAME), Component.translatable("gui.lazy_enough_items.cloud.config_lei_panel"),
                false, true,
                () -> List.of(Component.translatable("gui.lazy_enough_items.cloud.config_lei_panel"),
                        Component.translatable("gui.lazy_enough_items.cloud.config_lei_panel_tip")),
                () -> openAdjust(false)));
        return out;
    }

    /** 打开 HUD 调整页：原版 HUD 或 LEI 面板作用域。 */
    private static void openAdjust(boolean scopeVanilla) {
        // Picks the vanilla or LEI workshop scope and passes null as the second argument.
        LeiNav.openHudAdjust(scopeVanilla
                ? LeiWorkshopModules.vanillaScope()
                : LeiWorkshopModules.leiScope(), null);
    }

    /* ---------- 工具 ---------- */

    private static Component onOff(boolean on) {
        // Shared on/off wording, also used by the mode cards' tooltips.
        return Component.translatable(on ? "gui.lazy_enough_items.cloud.mode_on" : "gui.lazy_enough_items.cloud.mode_off");
    }

    /** 通用开关卡提示三行：名 / 当前开关态（复用模式开关同款） / 用途说明。 */
    private static List<Component> tip3(String nameKey, boolean on, String descKey) {
        // The on/off line reflects the value passed in, so callers pass a fresh read from inside
        // their tooltip supplier.
        return List.of(Component.translatable(nameKey), onOff(on), Component.translatable(descKey));
    }

    /** 停靠模式三态提示：当前落边（自动时标注它算到哪边）+ 说明。 */
    private static List<Component> tipDock() {
        // Mode 1 is right, mode 2 is auto with the side it currently resolves to, and any other
        // value is shown as left.
        Component state = switch (LeiPanelService.dockMode()) {
            case 1 -> Component.translatable("gui.lazy_enough_items.manage.dock_right");
            // Builds a combined text such as "auto·right" by copying the translated label and
            // appending the resolved side.
            case 2 -> Component.translatable("gui.lazy_enough_items.manage.dock_auto").copy()
                    .append("·").append(Component.translatable(LeiPanelService.dockRight()
                            ? "gui.lazy_enough_items.manage.dock_right" : "gui.lazy_enough_items.manage.dock_left"));
            default -> Component.translatable("gui.lazy_enough_items.manage.dock_left");
        };
        return List.of(Component.translatable("gui.lazy_enough_items.manage.dock_side"), state,
                Component.translatable("gui.lazy_enough_items.manage.dock_side_desc"));
    }

    /** {容器左、容器宽、屏宽、屏高}；未开容器时前两项为 0，屏尺寸取窗口缩放后尺寸。 */
    private static int[] containerGeom() {
        // Array order is fixed: gui left, container width, screen width, screen height; callers
        // pick elements by index.
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof AbstractContainerScreen<?> acs) {
            return new int[]{acs.getGuiLeft(), acs.getXSize(), acs.width, acs.height};
        }
        // Without a container the first two slots are zero and the size comes from the scaled
        // window.
        return new int[]{0, 0, mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight()};
    }

    /** 当前客户端语言码（如 zh_cn / en_us）；拿不到返 null。 */
    private static String currentLang() {
        Minecraft mc = Minecraft.getInstance();
        // Returns null when no language manager exists; callers substitute zh_cn or skip the
        // switch.
        return mc.getLanguageManager() == null ? null : mc.getLanguageManager().getSelected();
    }

    /** 填充等级当前档的显示文案 i18n key（全满 / 一半 / 固定），供「填充等级」卡提示读即时态。 */
    private static String fillLevelLabelKey() {
        // Level 1 is half, 2 is fixed, and any other value, including 0, shows as full.
        return switch (LeiUiPrefs.getFillLevel()) {
            case 1 -> "gui.lazy_enough_items.manage.fill_level_half";
            case 2 -> "gui.lazy_enough_items.manage.fill_level_fixed";
            default -> "gui.lazy_enough_items.manage.fill_level_full";
        };
    }

    /**
     * Ceiling division into rows of five: 15 cards give 3 rows, 16 give 4, 0 give 0.
     */
    private static int rowsOf(int cards) {
        return (cards + 4) / 5;
    }

    /** 某分区当前像素高：标题带；展开则再加格区（行数×行高+行间隙）。 */
    private static int sectionH(int sec) {
        // A collapsed section is just its 14-pixel title.
        int h = TITLE_H;
        if (openOf(sec)) {
            int rows = rowsOf(cardsOf(sec).size());
            // With 15 cards: 14 + 2 + 3·22 + 2·2 = 86. With zero rows the added term is 2 + 0 − 2
            // = 0, so an empty open section is 14 high.
            h += GAP + rows * 22 + (rows - 1) * GAP;
        }
        return h;
    }

    private static int contentH() {
        // Each section is followed by one gap, including the last one, so content ends 2 pixels
        // below the final section.
        return sectionH(0) + GAP + sectionH(1) + GAP + sectionH(2) + GAP;
    }

    private static int titleY(int sec) {
        int y = 0;
        // Sums the heights and gaps of earlier sections; for example, collapsed sections 0 and 1
        // put section 2's title at 16 + 16 = 32.
        for (int i = 0; i < sec; i++) y += sectionH(i) + GAP;
        return y;
    }

    /** 分区格区起点（相对页顶）；-1 = 本分区收起。 */
    private static int cardsY(int sec) {
        // Grid top sits one gap below the title bar; with section 0 open, its first row starts at
        // 16.
        return openOf(sec) ? titleY(sec) + TITLE_H + GAP : -1;
    }

    /** 可滚停靠行 = 每分区标题顶 + 每个展开格行顶。把滚动吸附到这些顶上 → 标题与收起箭头不被裁。 */
    private static List<Integer> lineTops() {
        // Offsets are ascending and relative to the page top; the scroll logic searches them for
        // snap points.
        List<Integer> out = new ArrayList<>();
        for (int sec = 0; sec < 3; sec++) {
            out.add(titleY(sec));
            if (openOf(sec)) {
                int rows = rowsOf(cardsOf(sec).size());
                // Row pitch is the 22-pixel card height plus the 2-pixel gap, matching the
                // render's i / 5 * 24.
                for (int r = 0; r < rows; r++) out.add(cardsY(sec) + r * 24);
            }
        }
        return out;
    }

    private static int viewH() {
        // Matches the visible band used in rendering, which runs from by + 6 down to by +
        // contentBottom.
        return LeiLayout.contentBottom() - 6;
    }

    /** 可滚范围：内容高减视口高，不小于 0。 */
    private static int maxScroll() {
        // For example, 200 pixels of content in a 150-pixel view allows 50 pixels of scrolling.
        return Math.max(0, contentH() - viewH());
    }

    /** 把滚动吸附到不超过 max 的「最大可停靠行顶」——保证露出的都是完整标题/格行，箭头之类小控件不被截。 */
    private static void clampToLineTop() {
        // Runs at the start of every render and after a section toggle, because either can shrink
        // the content.
        int max = maxScroll();
        int best = 0;
        // Finds the deepest snap point still reachable; with max 50 and tops 0, 16, 34, 58 this
        // gives 34.
        for (int t : lineTops()) if (t <= max) best = Math.max(best, t);
        // Only an offset beyond the range is moved; an in-range offset is left alone, and the
        // wheel only produces row tops or 0.
        if (scroll > max) scroll = best; // 内容缩短时回到合法吸附行
        // Final bound, so an offset of zero or a non-positive max still yields a value in [0,
        // max].
        scroll = Math.max(0, Math.min(scroll, max));
    }

    /* ---------- 正文渲染 ---------- */
    public static void register() {
        // Hooks the render, click and wheel handlers into the registry under CONFIG, with the
        // registry's own pop as the escape action.
        LeiViewRegistry.register(LeiView.CONFIG, LeiViewRegistry.ILeiView.of(
                LeiCloudConfigView::renderConfigPage,
                LeiCloudConfigView::pageClicked,
                LeiCloudConfigView::pageScrolled,
                LeiViewRegistry::popEscape));
    }

    public static void open() {
        // Resets all three sections to collapsed and the scroll to the top before the view is
        // pushed.
        openCloud = false; openSwitch = false; openConfig = false; scroll = 0;
        LeiViewStack.push(LeiView.CONFIG);
    }

    private static void renderConfigPage(GuiGraphics g, Minecraft mc, int bx, int by, int mx, int my) {
        // Snapping first means the key computed next already includes the corrected scroll.
        clampToLineTop(); // 内容可能因展开/收起变短，滚动回到合法停靠行
        long boxKey = hitBoxKeyOf(bx, by); // 滚动 / 展开 / 卡片集合 / 位置 / 尺寸 / 规则版本任一变 → 才整表重建
        // When the key is unchanged, the box lists from the last frame remain valid and are
        // reused, while drawing and hover tests still run every frame.
        boolean rebuildBoxes = !hitBoxBuilt || hitBoxKey != boxKey;
        if (rebuildBoxes) {
            titleBoxes.clear();
            cardBoxes.clear();
        }

        // Both titles and cards start 7 pixels right of the origin; the title width is the content
        // width less 2.
        int cx = bx + 6 + 1, cw = LeiLayout.contentWidth() - 2;
        int top = by + 6, bottom = by + LeiLayout.contentBottom(); // 可视裁剪 y 带

        // Page coordinates shift up by the scroll; for example, scroll 34 places section 0's title
        // at top − 34, outside the band.
        int y0 = top - scroll;
        for (int sec = 0; sec < 3; sec++) {
            List<Card> cards = cardsOf(sec);
            int ty = y0 + titleY(sec);
            // 标题带：进可视带才画 + 才收命中框。
            if (ty >= top && ty + TITLE_H <= bottom) {
                renderSectionTitle(g, mc, cx, ty, cw, sec, cards.size(), mx, my);
                // Boxes are recorded only for drawn elements, so a clipped title cannot be
                // clicked.
                if (rebuildBoxes) titleBoxes.add(new int[]{cx, ty, cw, TITLE_H, sec});
            }
            int cy = cardsY(sec);
            // cardsY returns −1 for a collapsed section, which skips its grid here.
            if (cy < 0) continue; // 收起：只留标题
            for (int i = 0; i < cards.size(); i++) {
                Card c = cards.get(i);
                // Column pitch is 27, a 25-pixel card plus a 2-pixel gap; card 7 lands in column
                // 2, at x = bx + 7 + 54.
                int x = bx + 6 + 1 + i % 5 * 27;
                // Card 7 is in row 1, so it sits 24 pixels below the section's grid top.
                int y = y0 + cy + i / 5 * 24;
                // Half-visible rows are skipped entirely and get no click box.
                if (y < top || y + 22 > bottom) continue; // 不完全在带内就不画（干净裁剪）
                boolean hover = mx >= x && mx < x + 25 && my >= y && my < y + 22;
                // The card is highlighted only when it is both on and usable, and the subtitle is
                // an empty literal.
                LeiRenderUtil.renderModuleCard(g, mc, x, y, 25, 22, c.icon(), c.name(), Component.literal(""),
                        hover, c.on() && c.usable());
                // The disabled overlay is drawn over the card, after it.
                if (!c.usable()) LeiRenderUtil.drawDisabled(g, x, y, 25, 22);
                if (rebuildBoxes) cardBoxes.add(new int[]{x, y, 25, 22, sec, i});
                if (hover) {
                    // A card with no tip supplier falls back to its name alone; an empty or null
                    // result shows nothing.
                    List<Component> tip = c.tip() == null ? List.of(c.name()) : c.tip().get();
                    if (tip != null && !tip.isEmpty()) LeiRenderUtil.renderTooltip(g, mc, tip, mx, my);
                }
            }
        }
        // Stored after the loop, so the next frame compares its key against the one just used for
        // building.
        hitBoxKey = boxKey;
        hitBoxBuilt = true;
        // The scroll hint is drawn only when the page can scroll and the pointer is outside every
        // recorded title and card.
        if (maxScroll() > 0 && titleBoxes.stream().noneMatch(b -> inside(mx, my, b))
                && cardBoxes.stream().noneMatch(b -> inside(mx, my, b))) {
            LeiRenderUtil.renderScrollHint(g, mc, bx + 6, top, LeiLayout.contentWidth(),
                    viewH(), mx, my, "gui.lazy_enough_items.lei.page_scroll_tip");
        }
    }

    private static void renderSectionTitle(GuiGraphics g, Minecraft mc, int x, int y, int w, int sec, int count, int mx, int my) {
        // Reuses the same rectangle test as clicks, so hover and click agree on the title bar's
        // extent.
        boolean hover = inside(mx, my, new int[]{x, y, w, TITLE_H, sec});
        boolean open = openOf(sec);
        // 分区标题栏 + 右侧计数。
        LeiRenderUtil.renderZoneTitle(g, mc, x, y, w, Component.translatable(titleKey(sec)));
        if (hover) LeiRenderUtil.drawHoverFrame(g, x + 1, y + 1, w - 2, TITLE_H - 2);
        // 展开/收起箭头。
        LeiRenderUtil.drawZoneToggle(g, x, y, TITLE_H, open, 0xFF3E82AC);
        String countText = Component.translatable("gui.lazy_enough_items.cloud.section_count", count).getString();
        // The count is drawn at 0.45 scale, so its width is measured in unscaled pixels and then
        // scaled and rounded for right alignment.
        int cw = Math.round(mc.font.width(countText) * 0.45F);
        // Vertical offset: round(9 × 0.45) = 4, so (14 − 4) / 2 = 5 pixels below the bar top.
        LeiRenderUtil.drawScaledText(g, mc, Component.literal(countText), x + w - cw - COUNT_RIGHT_INSET,
                y + (TITLE_H - Math.round(BASE_TEXT_H * 0.45F)) / CENTER_DIV, 0xFF878FA5, 0.45F);
        if (hover) {
            List<Component> tip = new ArrayList<>(2);
            tip.add(Component.translatable(open ? "gui.lazy_enough_items.cloud.section_collapse"
                    : "gui.lazy_enough_items.cloud.section_expand"));
            tip.add(Component.translatable("gui.lazy_enough_items.cloud.section_count", count));
            LeiRenderUtil.renderTooltip(g, mc, tip, mx, my);
        }
    }

    private static boolean inside(int mx, int my, int[] b) {
        return mx >= b[0] && mx < b[0] + b[2] && my >= b[1] && my < b[1] + b[3];
    }

    /* ---------- 点击 ---------- */

    private static boolean configMouseClicked(double mx, double my, int button) {
        // Returns true on every path, so no click inside the page reaches another handler.
        if (button != 0) return true; // 非左键：吞掉
        // 先看分区标题（收/展），再看卡片动作。
        for (int[] b : titleBoxes) if (inside((int) mx, (int) my, b)) {
            // The boxes stay stale until the next render; the toggled flag changes the hit box
            // key, so they are rebuilt then.
            toggleOpen(b[4]);
            // Collapsing can shorten the content, so the scroll is pulled back within range at
            // once.
            clampToLineTop();
            return true;
        }
        // Titles are checked before cards; the coordinates are cut to int before the rectangle
        // test.
        for (int[] b : cardBoxes) if (inside((int) mx, (int) my, b)) {
            Card c = cardsOf(b[4]).get(b[5]);
            // A card that is not usable does not run its action, but is still refreshed below.
            if (c.usable() && c.action() != null) c.action().run();
            invalidateCards(); // the cards capture their on state when built, so the next render shows the change
            return true;
        }
        return true; // 落在内容区内、未命中控件：吞掉
    }

    /* ---------- 滚轮 ---------- */

    private static void configMouseScrolled(double deltaY) {
        // Wheel steps move between snap points instead of by pixels, so a title or row top is
        // always flush with the view top.
        List<Integer> tops = lineTops();
        // Only the sign of the delta matters: one notch or a large fling both move exactly one
        // snap point.
        int dir = (int) Math.signum(deltaY);
        if (dir < 0) {
            // 向下：跳到下一个严格更大的停靠行顶；没有了就驻留当前行。
            int next = Integer.MAX_VALUE;
            // Only tops within maxScroll count; with tops 0, 16, 34 and max 30, scrolling from 16
            // finds nothing and stays at 16.
            for (int t : tops) if (t > scroll && t <= maxScroll()) next = Math.min(next, t);
            scroll = next == Integer.MAX_VALUE ? scroll : next;
        } else if (dir > 0) {
            // 向上：跳回上一个严格更小的停靠行顶；到 0 即顶。
            int prev = 0;
            // Picks the nearest top above the current offset; at 0 there is none, so the offset
            // stays 0.
            for (int t : tops) if (t < scroll) prev = Math.max(prev, t);
            scroll = prev;
        }
    }

    /**
     * The page origin is ignored because the boxes already hold absolute screen coordinates.
     */
    private static boolean pageClicked(double mx, double my, int button, int bx, int by) {
        return configMouseClicked(mx, my, button);
    }

    /**
     * The ctrl flag is ignored, and returning true marks every wheel event as handled.
     */
    private static Boolean pageScrolled(double deltaY, boolean ctrl) {
        configMouseScrolled(deltaY);
        return true;
    }

    /** 切换语言 zh_cn ⇄ en_us（客户端）：设 selected + options + 重载资源生效。
     *  语言管理器未就绪时直接返回。 */
    private static void toggleLanguage() {
        // Switching runs in this order: select in the manager, save options, reload resources,
        // then refresh the Patchouli books.
        Minecraft mc = Minecraft.getInstance();
        LanguageManager lm = mc.getLanguageManager();
        if (lm == null) return;
        String cur = lm.getSelected();
        String next = (cur != null && cur.startsWith("zh")) ? "en_us" : "zh_cn";
        // Guard against re-selecting the current language, which would trigger a reload for
        // nothing.
        if (next.equals(cur)) return;
        lm.setSelected(next);
        mc.options.languageCode = next;   // 持久化到 options.txt
        mc.options.save();
        // The new language applies only after this reload; before it, translated strings still
        // come from the old language.
        mc.reloadResourcePacks();         // 重载以装载目标语言的字符串
        LeiPatchouliCompat.invalidateBooks(); // 让 Patchouli 书按新语言重建
    }

    /** 取某语言码的本地化显示名（lang 条目 gui.lazy_enough_items.lang.<code>）。 */
    private static String langName(String code) {
        // The key is formed as "gui.lazy_enough_items.lang." followed by the code, for example the
        // zh_cn entry.
        return I18n.get("gui.lazy_enough_items.lang." + code);
    }

    /**
     * Built fresh on each hover, so changes to admin rights or host editability show without
     * rebuilding the card.
     */
    private static List<Component> serverCardTip() {
        List<Component> tip = new ArrayList<>(4);
        tip.add(Component.translatable("gui.lazy_enough_items.cloud.config_server"));
        // Without permission the tooltip stops at two lines: the name and the admin requirement.
        if (!LeiServerConfigView.allowed()) {
            tip.add(Component.translatable("gui.lazy_enough_items.need_admin"));
            return tip;
        }
        tip.add(Component.translatable("gui.lazy_enough_items.cloud.config_server_tip"));
        // The remote-host line is added only when the host cannot be edited, giving three or four
        // lines in the allowed case.
        if (!LeiServerConfigView.hostEditable()) {
            tip.add(Component.translatable("gui.lazy_enough_items.cloud.config_server_remote_tip"));
        }
        tip.add(Component.translatable("gui.lazy_enough_items.cloud.config_client_native_tip"));
        return tip;
    }

    /** 按 CloudMode 序数取一枚原版物品图标；未列出的序数用屏障。 */
    private static ItemStack modeIcon(int ord) {
        // Icons are keyed by ordinal, so reordering CloudMode constants changes which icon each
        // mode shows; ordinals above 9 show a barrier.
        return switch (ord) {
            case 0 -> new ItemStack(Items.CHEST);
            case 1 -> new ItemStack(Items.LODESTONE);
            case 2 -> new ItemStack(Items.LAVA_BUCKET);
            case 3 -> new ItemStack(Items.HOPPER);
            case 4 -> new ItemStack(Items.CHEST_MINECART);
            case 5 -> new ItemStack(Items.EXPERIENCE_BOTTLE);
            case 6 -> new ItemStack(Items.SPYGLASS);
            case 7 -> new ItemStack(Items.LEAD);
            case 8 -> new ItemStack(Items.NETHERITE_SWORD);
            case 9 -> new ItemStack(Items.GOLDEN_APPLE);
            default -> new ItemStack(Items.BARRIER);
        };
    }
}
