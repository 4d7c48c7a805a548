/*
 * Holds the panel's fixed sizes, depth values and colours, and turns the current zoom and stretch
 * into pixel geometry. A small set of mutable statics drives the rest: stretchH, the two zoom
 * levels and iconScale. From them, iconSize feeds slotSize, which feeds cell pitch, column count,
 * visible rows and the grid origin, and every helper recomputes on each call. Zoom is kept
 * separately for hub and non-hub tabs, so syncZoomForTab must run after the active tab changes for
 * iconScale to match. Drawing code publishes a scroll limit per region, and input handling reads
 * it back when clamping.
 */
package com.brirotra.dondong.client.panel;

import com.brirotra.dondong.client.state.LeiUiPrefs;

public final class LeiLayout {
    private LeiLayout() {
    }

    /**
     * Unscaled book size; the height grows by the stretch amount, at most STRETCH_MAX (240)
     * pixels, so the book is 166 to 406 pixels tall.
     */
    public static final int BOOK_W = 147;
    public static final int BOOK_H_BASE = 166;
    public static final int STRETCH_MAX = 120 * 2;

    /**
     * Depth values run from slot frames (300) up to the carried stack (1000), and the panel itself
     * sits at 400.
     */
    public static final float Z_PANEL = 400F;

    public static final float Z_SLOT_FRAME = 300F;
    public static final float Z_ADJUST_OVERLAY = 600F;
    public static final float Z_ADJUST_BG = 350F;
    public static final float Z_PANEL_OVERLAY = 560F;
    public static final float Z_TOOLTIP = 800F;
    public static final float Z_CARRIED = 1000F;

    /**
     * Extra book height in pixels, kept within 0..STRETCH_MAX by setStretchH.
     */
    private static int stretchH = 0;

    public static int stretchH() {
        return stretchH;
    }

    /**
     * Out-of-range input is clamped: -5 stores 0 and 500 stores 240.
     */
    public static void setStretchH(int px) {
        stretchH = Math.max(0, Math.min(STRETCH_MAX, px));
    }

    public static int bookH() {
        return bookH(stretchH);
    }

    /**
     * Clamps its argument again, so an unclamped preview stretch still yields 166..406.
     */
    public static int bookH(int stretch) {
        return BOOK_H_BASE + Math.max(0, Math.min(STRETCH_MAX, stretch));
    }

    /**
     * At stretch 0 this is 166 - 6 = 160.
     */
    public static int contentBottom() {
        return bookH() - CONTENT_MARGIN;
    }

    /**
     * Zoom levels index into this table: DEFAULT_ZOOM_LEVEL picks 0.40 and the hub default picks
     * the last entry, 1.25.
     */
    public static final float[] ZOOM_PRESETS = { 0.40F, 0.45F, 0.50F, 0.55F, 0.70F, 0.85F, 1.00F, 1.25F };

    public static final int DEFAULT_ZOOM_LEVEL = 0;

    public static final int DEFAULT_HUB_ZOOM_LEVEL = ZOOM_PRESETS.length - 1;

    /**
     * Level for non-hub tabs; hubZoomLevel holds the hub's own level, and activeZoomLevel chooses
     * between the two.
     */
    public static int zoomLevel = DEFAULT_ZOOM_LEVEL;

    /**
     * Live scale read by iconSize; it starts at the hub default and is overwritten by
     * syncZoomForTab from whichever level is active.
     */
    public static float iconScale = ZOOM_PRESETS[DEFAULT_HUB_ZOOM_LEVEL];

    public static int hubZoomLevel = DEFAULT_HUB_ZOOM_LEVEL;

    public static final float TAB_FIXED_SCALE = 0.55F;

    public static final float TEXT_SCALE = 0.55F;

    public static final float SMALL_LABEL_SCALE = 0.40F;

    public static final float CELL_LABEL_SCALE_BASE = 0.35F;

    public static final float TEXT_SMALL = 0.40F;

    public static final float TEXT_BODY = 0.45F;

    public static final float TEXT_TITLE = 0.55F;

    public static final int MAX_COLS = 14;
    public static final int SLOT_GAP = 1;

    public static final int CONTENT_MARGIN = 6;

    public static final int CONTENT_LEFT = CONTENT_MARGIN;
    public static final int CONTENT_RIGHT = BOOK_W - CONTENT_MARGIN;
    public static final int CONTENT_TOP = CONTENT_MARGIN;

    public static final int COMPONENT_GAP = 2;

    public static final int FRAME_LINE = 1;

    public static final int TAB_TOP_SPACE = 8;

    public static final int TAB_BOTTOM_SPACE = 8;

    public static final int SEARCH_BAR_H = 14;

    public static final int TOP_BAR_H = SEARCH_BAR_H;
    public static final int TOP_BAR_Y = CONTENT_MARGIN;

    public static final int CONTENT_START_Y = 23;

    public static final int TOOLBAR_BOTTOM_GAP = COMPONENT_GAP + 1;

    public static final int ITEM_BASE_SIZE = 16;

    public static final int FONT_LINE_HEIGHT = 9;

    public static final int ICON_TEXT_GAP = FRAME_LINE;

    public static final int TOOLBAR_H = 6;

    public static final int TOOLBAR_ICON_PAD = 2;

    public static final float TOOL_ICON_SCALE = 0.30F;

    public static final float TOOL_ICON_SCALE_SMALL = 0.25F;

    public static final int TAB_W_BASE = 35;

    public static final int TAB_H_BASE = 25;

    public static final int TAB_X_OFFSET_BASE = 30;

    public static final int TAB_SELECT_SHIFT_BASE = 2;

    /**
     * Colours are 0xAARRGGBB; entries with a low alpha byte, such as COLOR_TAB_IDLE or the scrims,
     * are translucent.
     */
    public static final int COLOR_TEXT = 0xFF413F54;

    public static final int COLOR_HINT = 0xFF878FA5;

    public static final int COLOR_SLOT = 0xFFD9DFE7;

    public static final int COLOR_BRIGHT = 0xFFCFE4F5;

    public static final int COLOR_PANEL_BG = 0xFFE8ECF2;

    public static final int COLOR_TAB_IDLE = 0x20E8ECF2;

    public static final int COLOR_PANEL_FRAME = 0xFF99A1AC;

    public static final int COLOR_ACCENT = 0xFFACE9FF;

    public static final int COLOR_ACCENT_TEXT = 0xFF3E82AC;

    public static final int COLOR_OK = 0xFF5A9E5A;

    public static final int COLOR_DANGER = 0xFFB85C5C;

    public static final int COLOR_WARN = 0xFFFF8866;

    public static final int COLOR_DIVIDER = COLOR_PANEL_FRAME;

    public static final int COLOR_HOVER = 0x44ACE9FF;

    public static final int COLOR_HOVER_FRAME = 0xFFFFFFFF;

    public static final int COLOR_SELECTED = 0x99ACE9FF;

    public static final int COLOR_SELECTED_FILL = 0xBF4E7FA6;

    public static final int COLOR_SELECTED_TEXT = 0xFFFFFFFF;

    public static final int COLOR_DISABLED_MASK = 0x99C9D2DE;

    public static final int COLOR_PIN_FRAME = 0xFF63B3DE;

    public static final int COLOR_FRAME_DEEP = 0xFF46576C;

    public static final int COLOR_FRAME_OUTER = 0xFF2E3B4C;

    public static final int COLOR_DEEP_BG = 0xCC2E3B4C;

    public static final int COLOR_SUGGEST = 0xFF9AC9FF;

    public static final int COLOR_TEXT_SECONDARY = 0xFF4C4C60;

    public static final int COLOR_BUTTON_BG = 0xFFD3E3F4;

    public static final int COLOR_LABEL = 0xFF5A6B85;

    public static final int COLOR_HAIRLINE = 0x1A000000;

    public static final int COLOR_SHADOW = 0x22000000;

    public static final int COLOR_SCRIM = 0x33000000;

    public static final int COLOR_SCRIM_STRONG = 0x66000000;

    public static final int COLOR_ARROW = 0xCC2B2B2B;

    public static final int COLOR_GOLD = 0xFFDAA520;

    public static final int COLOR_TAG_PURPLE = 0xFF6B5CA5;

    public static final int COLOR_TAG_TEAL = 0xFF2E8B8B;

    public static final int COLOR_WARN_DEEP = 0xFFA85A1E;

    public static final int COLOR_GOLD_DEEP = 0xFF8A6A0F;

    public static final int COLOR_OK_DEEP = 0xFF3F7A3F;

    public static final int COLOR_TAG_CRIMSON = 0xFF9E3B3B;

    public static final int COLOR_TAG_BRONZE = 0xFF7A5230;

    public static final int COLOR_WHITE = 0xFFFFFFFF;

    public static final int COLOR_AREA_BG = 0xFFAEBACC;

    public static final int COLOR_GHOST_FILL = 0x66ACE9FF;

    public static final int COLOR_COUNT = COLOR_WHITE;

    public static final int MODULE_CARD_W = 25;
    public static final int MODULE_CARD_H = 22;

    /**
     * Pitch includes the gap, so card n starts n * 27 pixels from the row's left edge.
     */
    public static final int MODULE_CARD_PITCH = MODULE_CARD_W + COMPONENT_GAP;
    public static final int MODULE_CARD_ROW_PITCH = MODULE_CARD_H + COMPONENT_GAP;

    public static final float SLOT_ICON_SCALE = 0.60F;

    public static final int GRID_SLOT_CAP = 15;

    public static final int DIM_BUTTON_W = 25;

    public static final int DIM_BUTTON_PITCH = DIM_BUTTON_W + COMPONENT_GAP;

    public static final int DIM_BUTTON_H = 10;

    public static final int DIM_BUTTON_HIT_H = 13;

    public static final int DIM_BUTTON_ROW_PITCH = DIM_BUTTON_H + FRAME_LINE;

    /**
     * Region ids index SCROLL_MAX and SCROLL_SEEN, which have eight entries to match ids 0..7.
     */
    public static final int SCROLL_HUB_ITEMS = 0;
    public static final int SCROLL_SEARCH_TOP = 1;
    public static final int SCROLL_SEARCH_LOWER = 2;
    public static final int SCROLL_PAGE_GRID = 3;
    public static final int SCROLL_CODEX_GRID = 4;
    public static final int SCROLL_KEYS_LIST = 5;
    public static final int SCROLL_HELP_DOC = 6;
    public static final int SCROLL_WORKSHOP_AREA = 7;

    /**
     * At the default iconScale of 1.25 this is round(16 * 1.25) = 20; at 0.40 it is round(6.4) =
     * 6, which is also the floor.
     */
    public static int iconSize() {
        return Math.max(6, Math.round(ITEM_BASE_SIZE * iconScale));
    }

    /**
     * Icon plus four gap pixels, never under 10: a 20-pixel icon gives 24 and a 6-pixel icon gives
     * 10.
     */
    public static int slotSize() {
        return Math.max(10, iconSize() + SLOT_GAP * 4);
    }

    /**
     * Capped at GRID_SLOT_CAP, so the default 24-pixel slot becomes 15 here.
     */
    public static int gridSlotSize() {
        return Math.min(slotSize(), GRID_SLOT_CAP);
    }

    /**
     * Scaled font line plus the icon-text gap, but at least a third of a line (3 pixels): scale
     * 0.6 gives round(5.4) + 1 = 6.
     */
    public static int cellLabelHeight(float labelScale) {
        int textPx = Math.round(FONT_LINE_HEIGHT * labelScale);
        return Math.max(FONT_LINE_HEIGHT / 3, textPx + ICON_TEXT_GAP);
    }

    /**
     * The argument is a slot size in pixels, taken relative to MAX_COLS and capped at 0.80: a
     * 24-pixel slot gives 0.35 * 24 / 14 = 0.6.
     */
    public static float cellLabelScale(int slot) {
        return Math.min(0.80F, CELL_LABEL_SCALE_BASE * ((float) slot / MAX_COLS));
    }

    /**
     * Returns 0 when item names are hidden, so rows then pack with no label space.
     */
    public static int cellNameLine(int slot) {
        if (!LeiUiPrefs.isShowItemNames()) return 0;
        return cellLabelHeight(cellLabelScale(slot));
    }

    /**
     * With names shown and a 24-pixel slot this is 24 + 1 + 6 = 31; with names hidden it is 25.
     */
    public static int cellPitchY() {
        return slotSize() + SLOT_GAP + cellNameLine(slotSize());
    }

    public static int contentWidth() {
        return CONTENT_RIGHT - CONTENT_LEFT;
    }

    public static int contentHeight() {
        return contentBottom() - CONTENT_TOP;
    }

    public static int hubSearchBottom() {
        return TOP_BAR_Y + SEARCH_BAR_H;
    }

    public static int searchResultsY() {
        return hubItemAreaTop();
    }

    /**
     * The two-pixel inset on each side leaves a grid span of 8..139, 131 pixels wide.
     */
    public static int gridInnerLeft() {
        return CONTENT_LEFT + 2;
    }

    public static int gridInnerRight() {
        return CONTENT_RIGHT - 2;
    }

    public static int gridInnerWidth() {
        return gridInnerRight() - gridInnerLeft();
    }

    /**
     * Tries counts from MAX_COLS downward and returns the first whose slots and gaps fit. A
     * 24-pixel slot needs 25c - 1 <= 131, which gives 5. The loop stops at 3.
     */
    public static int gridCols() {
        for (int c = MAX_COLS; c >= 3; c--) {
            int w = c * slotSize() + (c - 1) * SLOT_GAP;
            if (w <= gridInnerWidth()) return c;
        }
        return 3;
    }

    /**
     * Centres the block, rounding half up: five 24-pixel columns are 124 wide, so the start is 8 +
     * round(3.5) = 12.
     */
    public static int gridStartX(int cols) {
        int w = cols * slotSize() + (cols - 1) * SLOT_GAP;
        return gridInnerLeft() + Math.round((gridInnerWidth() - w) / 2F);
    }

    public static int gridStartX() {
        return gridStartX(gridCols());
    }

    /**
     * Treats pitchX as already including one SLOT_GAP, so only the trailing gap is removed from
     * the block width.
     */
    public static int areaStartX(int cols, int pitchX) {
        int blockW = cols * pitchX - SLOT_GAP;
        return gridInnerLeft() + Math.round((gridInnerWidth() - blockW) / 2F);
    }

    /**
     * Integer halving drops an odd leftover pixel; when usedW exceeds the area, the result stays
     * at areaLeft instead of moving left of it.
     */
    public static int centerX(int areaLeft, int areaRight, int usedW) {
        return areaLeft + Math.max(0, (areaRight - areaLeft - usedW) / 2);
    }

    public static int centerY(int areaTop, int areaBottom, int usedH) {
        return areaTop + Math.max(0, (areaBottom - areaTop - usedH) / 2);
    }

    /**
     * Adds back one gap because the last row has none: height 154 at pitch 31 gives 155 / 31 = 5
     * rows, and never fewer than 3.
     */
    public static int visibleRows() {
        int pitch = cellPitchY();
        return Math.max(3, (contentHeight() + SLOT_GAP) / pitch);
    }

    public static int hubCardRowY() {
        return entryRowY();
    }

    /**
     * Slot 2, for example, lands at 7 + 2 * 27 = 61.
     */
    public static int hubCardX(int slot) {
        return entryRowLeft() + slot * MODULE_CARD_PITCH;
    }

    public static int hubCardRowH() {
        return MODULE_CARD_H;
    }

    public static int hubItemAreaTop() {
        return entryAreaTop();
    }

    /**
     * Both bar heights are 14, so this is 20 and the entry row starts at 22.
     */
    public static int barBottom() {
        return CONTENT_TOP + Math.max(SEARCH_BAR_H, TOP_BAR_H);
    }

    public static int entryRowY() {
        return barBottom() + COMPONENT_GAP;
    }

    public static int entryRowBottom() {
        return entryRowY() + MODULE_CARD_H;
    }

    /**
     * At base layout this is 22 + 22 + 2 + 1 = 47; hubItemAreaTop and searchResultsY both resolve
     * to it.
     */
    public static int entryAreaTop() {
        return entryRowBottom() + COMPONENT_GAP + SLOT_GAP;
    }

    public static int entryRowLeft() {
        return CONTENT_LEFT + 1;
    }

    /**
     * The take-over region runs from the card row down to the content bottom, one pixel inside
     * each content edge.
     */
    public static int takeOverLeft() {
        return entryRowLeft();
    }

    public static int takeOverRight() {
        return CONTENT_RIGHT - 1;
    }

    public static int takeOverTop() {
        return hubCardRowY();
    }

    public static int takeOverBottom() {
        return contentBottom();
    }

    public static int takeOverWidth() {
        return takeOverRight() - takeOverLeft();
    }

    public static int takeOverHeight() {
        return takeOverBottom() - takeOverTop();
    }

    public static int gridStartY() {
        return gridStartY(visibleRows());
    }

    /**
     * Fewer than one row counts as one. Five 31-pixel rows are 154 tall, more than the 152-pixel
     * span 7..159, so centerY clamps and the grid starts at 7.
     */
    public static int gridStartY(int rows) {
        int h = Math.max(1, rows) * cellPitchY() - SLOT_GAP;
        int areaTop = CONTENT_TOP + 1;
        return centerY(areaTop, contentBottom() - SLOT_GAP, h);
    }

    /**
     * Tabs use the fixed 0.55 scale, not zoom: width 19, height 14, x offset 17 and select shift
     * 1, each with a minimum floor.
     */
    public static int tabW() {
        return Math.max(12, Math.round(TAB_W_BASE * TAB_FIXED_SCALE));
    }

    public static int tabH() {
        return Math.max(10, Math.round(TAB_H_BASE * TAB_FIXED_SCALE));
    }

    public static int tabXOffset() {
        return Math.max(6, Math.round(TAB_X_OFFSET_BASE * TAB_FIXED_SCALE));
    }

    public static int tabStartY() {
        return TAB_TOP_SPACE;
    }

    public static int tabSpacing() {
        return tabH();
    }

    public static int tabSelectShift() {
        return Math.max(1, Math.round(TAB_SELECT_SHIFT_BASE * TAB_FIXED_SCALE));
    }

    /**
     * At stretch 0 this is (166 - 8 - 8) / 14 = 10 tabs, never fewer than 4.
     */
    public static int railVisibleCount() {
        return Math.max(4, (bookH() - tabStartY() - TAB_BOTTOM_SPACE) / tabSpacing());
    }


    /**
     * Per-region upper limits; SCROLL_SEEN distinguishes a published limit of 0 from a region that
     * was never published.
     */
    private static final int[] SCROLL_MAX = new int[8];
    private static final boolean[] SCROLL_SEEN = new boolean[8];

    /**
     * Unknown region ids are ignored, and a negative maximum is stored as 0.
     */
    public static void publishScrollMax(int region, int max) {
        if (region < 0 || region >= SCROLL_MAX.length) return;
        SCROLL_MAX[region] = Math.max(0, max);
        SCROLL_SEEN[region] = true;
    }

    // Regions without a published maximum are only clamped at zero.
    public static int clampScroll(int region, int value) {
        if (region < 0 || region >= SCROLL_MAX.length || !SCROLL_SEEN[region]) {
            return Math.max(0, value);
        }
        return Math.max(0, Math.min(value, SCROLL_MAX[region]));
    }

    /**
     * Moves exactly one step opposite the sign of deltaY, whatever its size: value 3 with deltaY
     * 2.5 gives 2, with -0.5 gives 4, and the result is then clamped.
     */
    public static int scrollStep(int region, int value, double deltaY) {
        return clampScroll(region, value - (int) Math.signum(deltaY));
    }

    /**
     * Chooses by the tab kind LeiPanel reports, so the result changes with the tab even before
     * syncZoomForTab runs.
     */
    public static int activeZoomLevel() {
        return LeiPanel.isHubTab() ? hubZoomLevel : zoomLevel;
    }

    /**
     * Clamps the active level into the preset range before indexing, so an out-of-range stored
     * level cannot index past the table.
     */
    public static void syncZoomForTab() {
        int max = ZOOM_PRESETS.length - 1;
        int lvl = Math.max(0, Math.min(max, activeZoomLevel()));
        iconScale = ZOOM_PRESETS[lvl];
    }

    /**
     * Clamps both levels and refreshes iconScale, but does not persist them.
     */
    public static void setZoomLevels(int zoom, int hubZoom) {
        int max = ZOOM_PRESETS.length - 1;
        zoomLevel = Math.max(0, Math.min(max, zoom));
        hubZoomLevel = Math.max(0, Math.min(max, hubZoom));
        syncZoomForTab();
    }

    /**
     * Returns false without saving when dir is 0, the layout is locked, or the level is already at
     * an end; only an actual change calls LeiPanel.saveState. A dir larger than 1 skips presets
     * but is still clamped.
     */
    public static boolean zoomStep(int dir) {
        if (dir == 0 || LeiUiPrefs.isLockLayout()) return false;
        int max = ZOOM_PRESETS.length - 1;
        int before = activeZoomLevel();
        if (LeiPanel.isHubTab()) {
            hubZoomLevel = Math.max(0, Math.min(max, hubZoomLevel + dir));
        } else {
            zoomLevel = Math.max(0, Math.min(max, zoomLevel + dir));
        }
        syncZoomForTab();
        if (activeZoomLevel() == before) return false;
        LeiPanel.saveState();
        return true;
    }
}
