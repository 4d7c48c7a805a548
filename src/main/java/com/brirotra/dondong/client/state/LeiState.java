/*
 * Holds the client's persisted settings as public mutable fields, grouped into panel layout, HUD,
 * search, pins, history, built-in storage, layout preferences, interaction and cloud filters.
 * Several static holders in this package have matching fields here: LeiInteractState for the
 * interact fields, LeiUiPrefs for the same-named preference flags, and LeiCloudFilters for
 * cloudMods and cloudDims.
 */
package com.brirotra.dondong.client.state;

import java.util.List;
import java.util.Map;

/**
 * 客户端持久化状态。
 */
public class LeiState {
    /** UI 状态格式版本。 */
    public static final int UI_VERSION = 2;

    // ====== 面板位置/缩放 ======
    public int formatVersion = 1;
    public int uiVersion;
    public int zoomLevel;
    public int hubZoomLevel;
    public int panelDx;
    public int panelDy;
    public float panelScale;
    public int panelExtraH;
    /** 面板是否被用户定制过。 */
    public boolean panelCustomized;

    // ====== 停靠模式 ======
    public boolean panelDockRight;
    public int panelDockMode;

    // ====== 面板行为 ======
    /** 自动隐藏面板。 */
    public boolean autoHide;
    /** 隐藏锚点。 */
    public int hideAnchor;
    /** 第三方提示是否已显示过。 */
    public boolean thirdPartyHintShown;
    /** HUD 模块位置/缩放/定制。 */
    public List<HudModuleEntry> hudModules;
    /**
     * These flags have initializers that match the defaults in LeiUiPrefs: frame pinning off and
     * every merge option on.
     */
    public boolean containerPinFrames = false;
    public boolean mergeNbt = true;
    /** 智能输入法总开关。 */
    public Boolean smartIme;
    /**
     * Like mergeNbt, the three merge flags below start true on a new instance.
     */
    public boolean mergeFamily = true;
    public boolean mergeBuilding = true;
    public boolean mergeOredict = true;
    /** 显示物品名。 */
    public boolean showItemNames;

    // ====== HUD ======
    public int hudDx, hudDy;
    public float hudScale;
    public boolean hudCustomized;
    /** 保存时的参考宽高。 */
    public int hudRefW;
    public int hudRefH;
    /**
     * Each preset slot carries its own panel geometry and module list, separate from the live
     * hudModules.
     */
    public List<HudPreset> hudPresets;

    // ====== 搜索 ======
    public boolean persistVisible;
    public int tabIndex;
    public int tabScrollOffset;
    public int scrollOffset;
    public int searchScrollOffset;
    public int modScrollOffset;
    public List<String> selectedMods;
    public List<String> activeFilters;
    public String filterMod;
    public String searchText;

    // ====== 置顶/隐藏 ======
    public List<String> pinnedItems;
    public List<String> hiddenItems;

    // ====== 历史/收藏 ======
    public List<TagHistoryEntry> tagHistory;
    /**
     * Holds FavoritesEntry records, and tagHistory holds TagHistoryEntry records. Both are tagged
     * with the navigation mode they belong to.
     */
    public List<FavoritesEntry> favorites;
    public List<String> codexFavorites;
    public List<String> codexCategories;
    public List<String> codexCornerFilters;

    // ====== 内置仓库 ======
    public List<String> leiMods;
    public List<String> leiItemFilters;
    public List<String> leiCodexCats;
    public List<String> leiSearchHistory;

    // ====== 布局体验 ======
    /** 绑定面板。 */
    public boolean bindPanel;
    /** 模块页强制置顶（默认 true）。 */
    public boolean pinTopInModules = true;
    /** 建议联想开关。 */
    public boolean suggestEnabled;
    /** 锁定布局（默认 false）。 */
    public boolean lockLayout;
    /** 自动填充档位（0..2）。 */
    public int fillLevel;

    /** 自动填充允许新占格。 */
    public boolean fillAllowNewStack;

    /** 浏览历史。 */
    public List<String> codexHistory;

    /** 侧栏模块顺序。 */
    public Map<Integer, List<String>> railOrder;

    /** 交互：左右键默认动作。 */
    public int interactLeftMode;
    /**
     * Stored as plain ints. Passing them through LeiInteractState's setters turns anything outside
     * 0..2 into 0.
     */
    public int interactRightMode;
    public int interactCps;
    /** 自动寻仓。 */
    public boolean interactAutoSeek = true;
    /** 挖掘优先同层。 */
    public boolean interactDigSameLayer = true;


    /** 云仓库过滤器（见 {@link com.brirotra.dondong.client.state.LeiCloudFilters}）。 */
    public Map<String, List<String>> cloudMods;
    /**
     * Both maps are keyed by navigation-mode name. LeiCloudFilters.snapshotMods and snapshotDims
     * produce this shape with empty modes left out, and LeiCloudFilters.load reads it back.
     */
    public Map<String, List<String>> cloudDims;

    /** HUD 模块：ID / 位置 / 缩放 / 定制 / 锚点 / 隐藏。 */
    public static class HudModuleEntry {
        /**
         * One module's saved position, scale and flags, used both in hudModules and inside each
         * HudPreset.
         */
        public String id;
        public int dx, dy;
        public float scale;
        public boolean customized;
        public int anchor;
        public boolean hidden;
    }

    /** HUD 预设槽：面板位置/缩放与各模块设置。 */
    public static class HudPreset {
        public boolean used;
        public boolean panelCustomized;
        public int panelDx;
        public int panelDy;
        public float panelScale;
        public int panelExtraH;
        /**
         * Uses the same HudModuleEntry type as hudModules, so applying a preset means copying
         * entries of one type.
         */
        public List<HudModuleEntry> modules;
    }
}
