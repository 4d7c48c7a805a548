/*
 * Drives a single, fully static dictionary editor panel for one dictionary id. `render` lays out
 * several areas: a title bar, a row of five action cards, an info or edit strip, a left column
 * showing targets or a search box above a candidate or results grid, and a right column of
 * members. Each frame `render` refills the shared box and stack lists, and `mouseClicked` reads
 * only those lists, so clicks act on whatever the last frame drew. Keys are routed by flags:
 * `searchMode` sends them to `query`, `editMode` sends them to `input`, and with neither set they
 * pass through. Every change to the dictionary goes out as a chat command through `sendCommand`,
 * which is gated on debug mode.
 */
package com.brirotra.dondong.client.workshop;

import com.brirotra.dondong.client.debug.LeiDebugMode;
import com.brirotra.dondong.client.lei.LeiDiag;
import com.brirotra.dondong.client.lei.LeiDictMembers;
import com.brirotra.dondong.client.lei.LeiDictionaryLoader;
import com.brirotra.dondong.client.panel.LeiLang;
import com.brirotra.dondong.client.panel.LeiLayout;
import com.brirotra.dondong.client.panel.LeiPanelService;
import com.brirotra.dondong.client.panel.LeiRenderUtil;
import com.brirotra.dondong.client.panel.LeiSearchIndex;
import com.brirotra.dondong.client.panel.LeiSearchSession;
import com.brirotra.dondong.lei.inject.LeiDictionary;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;

import org.lwjgl.glfw.GLFW;
import org.slf4j.LoggerFactory;

/**
 * All state is static, so only one dictionary view can exist at a time; `open` or `openNew` starts
 * a session and `close` ends it.
 */
public final class LeiDictView {

    private LeiDictView() {
    }

    /**
     * Gates every public entry point: while false, render draws nothing and the input handlers
     * return false so events pass on.
     */
    private static boolean active = false;

    public static boolean isActive() {
        return active;
    }
    /**
     * Id of the dictionary shown; it is null only while creating a new one, and then the target,
     * note, reset, add and remove paths all return early.
     */
    private static String leiTag = null;

    /**
     * Action indices are the positions in the `renderActions` arrays and the fifth int of each
     * action box. `ACT_ADD_HAND` (0) and `ACT_NOTE` (3) are also reused as `editField` values.
     */
    private static final int ACT_ADD_HAND = 0;

    private static final int ACT_ADD_ITEM = 1;

    private static final int ACT_ADD_TAG = 2;

    private static final int ACT_NOTE = 3;

    private static final int ACT_RESET = 4;

    /**
     * Must equal the length of the icons, keys and tips arrays in `renderActions`, which are
     * indexed by the same loop counter.
     */
    private static final int ACT_COUNT = 5;
    /**
     * While on, the upper-left region shows the search box, the lower-left grid shows search
     * results, and every key and printable character goes to `query`.
     */
    private static boolean searchMode = false;

    /**
     * Set only by `openNew` and cleared once a valid new id is submitted; while on, Tab cannot
     * switch away from the id field.
     */
    private static boolean createMode = false;

    private static boolean editMode = false;

    // Field being edited: 0 = target tag, 2 = new dictionary id, 3 = note
    private static int editField = 0;

    /**
     * Text typed while editing, capped at 96 characters by `inputCharTyped` and cleared on every
     * mode change and submit.
     */
    private static final StringBuilder input = new StringBuilder();

    /**
     * Scroll offsets are counted in rows. `mouseScrolled` only bounds them below, and the next
     * render clamps them against the real content.
     */
    private static int scrollLeft = 0;

    private static int scrollMembers = 0;

    private static int scrollCandidates = 0;

    /**
     * Each entry is {x1, y1, x2, y2, action index} in screen coordinates, rebuilt on each render.
     */
    private static final List<int[]> actionBoxes = new ArrayList<>();

    /**
     * Parallel to `memberStacks` index for index, so a hit on box i maps to stack i;
     * `candidateBoxes` and `candidateStacks` follow the same rule.
     */
    private static final List<int[]> memberBoxes = new ArrayList<>();

    private static final List<ItemStack> memberStacks = new ArrayList<>();

    private static final List<int[]> candidateBoxes = new ArrayList<>();

    private static final List<ItemStack> candidateStacks = new ArrayList<>();

    /**
     * Cache key for `searchCache`; setting it to empty forces the next render to run the search
     * again.
     */
    private static String searchSig = "";

    private static List<ItemStack> searchCache = List.of();

    /**
     * Upper bound on the number of search results kept.
     */
    private static final int SEARCH_MAX = 300;
    /**
     * Height of the info strip; `mouseScrolled` repeats this layout, so both must agree.
     */
    private static final int INFO_H = 24;

    private static final int SEARCH_TOP_GAP = 2;

    private static final int REGION_PAD = 5;

    private static final int TITLE_H = 10;

    /**
     * Share of the inner width given to the left column; `mouseScrolled` uses the literal 0.58F,
     * so changing one requires changing the other.
     */
    private static final float LEFT_RATIO = 0.58F;
    /**
     * Mouse position relative to the panel origin (bx, by), saved by render because
     * `mouseScrolled` receives no coordinates.
     */
    private static int lastMouseX = -1;
    private static int lastMouseY = -1;

    private static final Component NEED_ADMIN = Component.translatable("gui.lazy_enough_items.need_admin");
    private static final int COLOR_SEARCH_BG_FOCUSED = 0x33FFFFFF;
    private static final int COLOR_SEARCH_BG_IDLE = 0x22000000;
    private static final int CLIP_TEXT_PAD = 8;
    private static final int TEXT_LEFT_PAD = 4;
    private static final int BADGE_INSET = 3;
    private static final int LABEL_TOP_PAD = 3;
    private static final int CENTER_DIV = 2;

    /**
     * A null or blank id is ignored and leaves the view unchanged. Otherwise local state resets,
     * while the grid lists keep their old contents until the next render.
     */
    public static void open(String tag) {
        if (tag == null || tag.isBlank()) {
            return;
        }
        active = true;
        leiTag = tag;
        resetLocal();
    }

    /**
     * Starts directly in edit mode on field 2 with keyboard focus, so the first characters typed
     * go into the new-id buffer.
     */
    public static void openNew() {
        active = true;
        leiTag = null;
        resetLocal();
        createMode = true;
        editMode = true;
        editField = 2;
        input.setLength(0);
        focusKeyboard(true);
    }

    /**
     * Clears modes, buffers, scroll offsets and the search cache, and releases keyboard focus; it
     * does not change `active` or `leiTag`.
     */
    private static void resetLocal() {
        searchMode = false;
        createMode = false;
        editMode = false;
        editField = 0;
        input.setLength(0);
        scrollLeft = 0;
        scrollMembers = 0;
        scrollCandidates = 0;
        searchSig = "";
        searchCache = List.of();
        query.setLength(0);
        focusKeyboard(false);
    }

    private static void focusKeyboard(boolean on) {
        LeiSearchSession.setSearchFocused(on);
    }

    /**
     * Search text, capped at 64 characters in `inputCharTyped`.
     */
    private static final StringBuilder query = new StringBuilder();

    /**
     * Also empties the hit lists, so no click can hit a box from the closed session before the
     * next render.
     */
    public static void close() {
        focusKeyboard(false);
        active = false;
        leiTag = null;
        resetLocal();
        actionBoxes.clear();
        memberBoxes.clear();
        memberStacks.clear();
        candidateBoxes.clear();
        candidateStacks.clear();
    }

    /**
     * In search mode every key is consumed so panel shortcuts cannot fire while typing: Escape
     * leaves search and Backspace trims `query`. In edit mode every key is likewise consumed, with
     * Escape, Enter, Tab and Backspace handled.
     */
    public static boolean inputKeyPressed(int keyCode) {
        if (!active) {
            return false;
        }
        if (searchMode) {
            switch (keyCode) {
                case GLFW.GLFW_KEY_ESCAPE -> {
                    toggleSearch();
                    return true;
                }
                case GLFW.GLFW_KEY_BACKSPACE -> {
                    if (query.length() > 0) {
                        query.deleteCharAt(query.length() - 1);
                        // Invalidates the cache so the shorter query is searched on the next
                        // frame.
                        searchSig = "";
                    }
                    return true;
                }
                default -> {
                    return true;
                }
            }
        }
        if (!editMode) {
            return false;
        }
        switch (keyCode) {
            case GLFW.GLFW_KEY_ESCAPE -> cancelEdit();
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> submitEdit();
            // Toggles between the target-tag field (0) and the note field (3); from any other
            // value it goes to 0.
            case GLFW.GLFW_KEY_TAB -> {
                if (!createMode) {
                    editField = editField == ACT_ADD_HAND ? ACT_NOTE : ACT_ADD_HAND;
                }
            }
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (input.length() > 0) {
                    input.deleteCharAt(input.length() - 1);
                }
            }
            default -> {
            }
        }
        return true;
    }

    private static void cancelEdit() {
        editMode = false;
        input.setLength(0);
        focusKeyboard(false);
    }

    public static boolean inputCharTyped(char ch) {
        if (!active) {
            return false;
        }
        if (searchMode) {
            // Only printable characters are accepted: codes below 32 are control characters and
            // 127 is delete.
            if (ch >= 32 && ch != 127 && query.length() < 64) {
                query.append(ch);
                searchSig = "";
            }
            return true;
        }
        if (!editMode) {
            return false;
        }
        if (ch >= 32 && ch != 127 && input.length() < 96) {
            input.append(ch);
        }
        return true;
    }

    /**
     * Empty or all-space text returns before the buffer is cleared, leaving the edit open. Field 0
     * strips one leading `#`, so "#a:b" and "a:b" send the same command. Field 2 accepts only ids
     * starting with "lei:".
     */
    private static void submitEdit() {
        String text = input.toString().trim();
        if (text.isEmpty()) {
            return;
        }
        switch (editField) {
            case ACT_ADD_HAND -> {
                if (leiTag == null) {
                    return;
                }
                String tag = text.startsWith("#") ? text.substring(1) : text;
                sendCommand("lei dict target " + leiTag + " add " + tag);
            }
            case ACT_NOTE -> {
                if (leiTag == null) {
                    return;
                }
                sendCommand("lei dict note " + leiTag + " " + text);
            }
            // On success `leiTag` switches to the new id at once, without waiting for a reply;
            // until the loader knows the entry, render falls back to showing the id as the title.
            case 2 -> {
                if (text.startsWith("lei:")) {
                    sendCommand("lei dict create " + text);
                    leiTag = text;
                    createMode = false;
                    editMode = false;
                    editField = ACT_ADD_HAND;
                    focusKeyboard(false);
                }
            }
            default -> {
            }
        }
        // For field 2, an accepted id has already moved `editField` to 0, so editing closes here;
        // a rejected id keeps `editField` at 2, so the edit stays open with an empty buffer.
        input.setLength(0);
        if (editField != 2) {
            editMode = false;
            focusKeyboard(false);
        }
    }

    /**
     * Clears all hit lists first so boxes from an earlier frame or mode never catch clicks. Inside
     * the frame it stacks an `INFO_H` strip, a vertical divider at `LEFT_RATIO`, and a horizontal
     * divider splitting the left column.
     */
    public static void render(GuiGraphics graphics, Minecraft mc,
                              int bx, int by, int mouseX, int mouseY) {
        if (!active) {
            return;
        }
        actionBoxes.clear();
        memberBoxes.clear();
        memberStacks.clear();
        candidateBoxes.clear();
        candidateStacks.clear();
        lastMouseX = mouseX - bx;
        lastMouseY = mouseY - by;
        String lang = LeiLang.langCode();
        LeiDictionary.Entry entry = leiTag == null ? null : LeiDictionaryLoader.effective().entry(leiTag);
        String name = entry != null ? entry.displayName(lang)
                : (leiTag != null ? leiTag
                        : Component.translatable("gui.lazy_enough_items.codex.dict_new").getString());
        // Without a dictionary id both grids are empty; in search mode the candidate grid shows
        // search results instead of `LeiDictMembers` candidates.
        List<ItemStack> members = leiTag == null ? List.of() : LeiDictMembers.members(leiTag);
        List<ItemStack> candidates = searchMode
                ? searchResults(mc)
                : (leiTag == null ? List.of() : LeiDictMembers.candidates(leiTag));
        List<String> targets = entry == null ? List.of() : entry.targets();
        LeiRenderUtil.renderTitleBar(graphics, mc, bx, by,
                Component.literal(name));
        // The title hover area is 14 pixels high. Its tooltip shows the member and target counts,
        // plus a notice when connected to a remote server.
        int tbX = bx + 6 + 1, tbY = by + 6;
        if (mouseX >= tbX && mouseX < tbX + LeiLayout.contentWidth() - 2
                && mouseY >= tbY && mouseY < tbY + 14) {
            List<Component> tip = new ArrayList<>();
            tip.add(Component.translatable("gui.lazy_enough_items.codex.dict_title_tip",
                    members.size(), targets.size()));
            if (guestOfRemoteServer()) {
                tip.add(Component.translatable("gui.lazy_enough_items.codex.dict_guest_notice")
                        .withColor(0xFF878FA5));
            }
            LeiRenderUtil.renderTooltip(graphics, mc, tip, mouseX, mouseY);
        }
        renderActions(graphics, mc, bx, by, mouseX, mouseY);
        int fL = bx + LeiLayout.entryRowLeft(), fR = bx + 141 - 1;
        int top = by + LeiLayout.entryAreaTop(), bottom = by + LeiLayout.contentBottom();
        LeiRenderUtil.drawAreaBg(graphics, fL + 1, top, fR - fL - 2, bottom - top);
        LeiRenderUtil.drawContentFrame(graphics, fL, top - 1, fR, bottom + 1);
        int innerL = bx + LeiLayout.gridInnerLeft(), innerR = bx + LeiLayout.gridInnerRight();
        int innerW = Math.max(1, innerR - innerL);
        int infoLine = top + INFO_H;
        paintInfoRegion(graphics, mc, lang, innerL, top, innerR, innerW,
                mouseX, mouseY);
        whiteLine(graphics, innerL, infoLine, innerR, infoLine + 1);
        int colTop = infoLine + 1;
        // Example: with innerW = 100, the divider sits 58 pixels right of innerL.
        int leftLine = innerL + Math.round(innerW * LEFT_RATIO);
        int rightL = leftLine + 1;
        whiteLine(graphics, leftLine, colTop, leftLine + 1, bottom + 1);
        // Half the column height, clamped to 34..80: a height of 100 gives 50, 200 gives 80, and
        // 40 gives 34.
        int splitLine = colTop + Math.min(80, Math.max(34, (bottom - colTop) / CENTER_DIV));
        whiteLine(graphics, innerL, splitLine, leftLine + 1, splitLine + 1);
        int leftW = Math.max(1, leftLine - innerL);
        int rightW = Math.max(1, innerR - rightL);
        if (searchMode) {
            regionTitle(graphics, mc, "gui.lazy_enough_items.codex.dict_region.search",
                    innerL, colTop);
            renderSearchBox(graphics, mc, innerL, colTop + TITLE_H,
                    leftW, splitLine - colTop - TITLE_H, mouseX, mouseY);
        } else {
            regionTitle(graphics, mc, "gui.lazy_enough_items.codex.dict_region.sub",
                    innerL, colTop);
            renderTags(graphics, mc, innerL, colTop, leftW, splitLine - colTop, targets);
        }
        int lowerTop = splitLine + 1, lowerH = bottom - lowerTop;
        regionTitle(graphics, mc, searchMode
                ? "gui.lazy_enough_items.codex.dict_region.results"
                : "gui.lazy_enough_items.codex.dict_region.candidates", innerL, lowerTop);
        renderGrid(graphics, mc, mouseX, mouseY, candidates, true,
                innerL + REGION_PAD, leftW - 2 * REGION_PAD, lowerTop + TITLE_H,
                lowerH - TITLE_H - 3, candidateBoxes, candidateStacks,
                "gui.lazy_enough_items.codex.dict_candidate_hint",
                searchMode ? "gui.lazy_enough_items.codex.dict_search_none"
                        : "gui.lazy_enough_items.codex.dict_candidates_none");
        regionTitle(graphics, mc, "gui.lazy_enough_items.codex.dict_region.members", rightL, colTop);
        renderGrid(graphics, mc, mouseX, mouseY, members, false,
                rightL + REGION_PAD, rightW - 2 * REGION_PAD, colTop + TITLE_H,
                bottom - colTop - TITLE_H - 3, memberBoxes, memberStacks,
                "gui.lazy_enough_items.codex.dict_ops_hint", "gui.lazy_enough_items.codex.dict_empty");
        // Drawn only when both grids have content and the mouse is over no cell, so it never
        // covers an item tooltip; the boxes checked are those filled earlier in this frame.
        if (!candidates.isEmpty() && !members.isEmpty()
                && !overAnyCell(mouseX, mouseY)) {
            LeiRenderUtil.renderScrollHint(graphics, mc, innerL, colTop,
                    innerR - innerL, bottom - colTop, mouseX, mouseY, "gui.lazy_enough_items.lei.list_scroll_zoom_tip");
        }
    }

    /**
     * Priority is edit line, then create hint, then note; an empty or blank note is replaced by
     * the translated "none" text.
     */
    private static void paintInfoRegion(GuiGraphics graphics, Minecraft mc,
                                        String lang, int innerL, int top, int innerR, int innerW,
                                        int mouseX, int mouseY) {
        LeiDictionary.Entry entry = LeiDictionaryLoader.effective().entry(leiTag);
        if (editMode) {
            renderEditLine(graphics, mc, innerL + REGION_PAD, top, innerR - REGION_PAD, top + INFO_H,
                    mouseX, mouseY);
        } else if (createMode) {
            drawWrapped(graphics, mc,
                    Component.translatable("gui.lazy_enough_items.codex.dict_new_hint").getString(),
                    innerL + REGION_PAD, top + LABEL_TOP_PAD, innerW - 2 * REGION_PAD,
                    0xFF413F54, 0.4F, 2);
        } else {
            String note = entry == null ? "" : entry.note(lang);
            if (note.isBlank()) {
                note = Component.translatable("gui.lazy_enough_items.codex.dict_info_none").getString();
            }
            drawWrapped(graphics, mc,
                    Component.translatable("gui.lazy_enough_items.codex.dict_info_note_line", note).getString(),
                    innerL + REGION_PAD, top + LABEL_TOP_PAD, innerW - 2 * REGION_PAD,
                    0xFF413F54, 0.45F, 2);
        }
    }

    private static boolean overAnyCell(int mouseX, int mouseY) {
        for (int[] b : memberBoxes) {
            if (inside(b, mouseX, mouseY)) {
                return true;
            }
        }
        for (int[] b : candidateBoxes) {
            if (inside(b, mouseX, mouseY)) {
                return true;
            }
        }
        return false;
    }

    private static void whiteLine(GuiGraphics graphics, int x1, int y1, int x2, int y2) {
        graphics.fill(x1, y1, x2, y2, 0xFFFFFFFF);
    }

    private static void regionTitle(GuiGraphics graphics, Minecraft mc,
                                    String key, int boxX, int boxY) {
        LeiRenderUtil.renderRegionLabel(graphics, mc, Component.translatable(key), boxX, boxY);
    }

    /**
     * Text is drawn scaled, so the wrap width is divided by scale: maxW = 60 at 0.4 wraps at 150
     * unscaled pixels, with a floor of 16. Line height is round(9·scale)+1 with a floor of 7, so
     * 0.4 gives 7. Returns how many lines were drawn, at most maxLines.
     */
    private static int drawWrapped(GuiGraphics graphics, Minecraft mc, String text,
                                   int x, int y, int maxW, int color, float scale, int maxLines) {
        if (text == null || text.isEmpty() || maxW <= 0) {
            return 0;
        }
        int wrapW = Math.max(16, Math.round(maxW / scale));
        List<FormattedCharSequence> lines = mc.font.split(Component.literal(text), wrapW);
        int lineH = Math.max(7, Math.round(9 * scale) + 1);
        int n = 0;
        for (FormattedCharSequence line : lines) {
            if (n >= maxLines) {
                break;
            }
            LeiRenderUtil.drawScaledText(graphics, mc, line, x, y + n * lineH, color, scale);
            n++;
        }
        return n;
    }

    /**
     * Draws five 25×22 cards at `LeiLayout.hubCardX(i)`. Card 1 is highlighted in search mode,
     * card 2 while editing field 0, and card 3 while editing field 3. Boxes are recorded even when
     * cards are disabled so `mouseClicked` can show a toast.
     */
    private static void renderActions(GuiGraphics graphics, Minecraft mc,
                                      int bx, int by, int mouseX, int mouseY) {
        int w = 25;
        int h = 22;
        int y = by + LeiLayout.entryRowY();
        ItemStack[] icons = {
                new ItemStack(Items.PLAYER_HEAD), new ItemStack(Items.COMPASS),
                new ItemStack(Items.NAME_TAG), new ItemStack(Items.WRITABLE_BOOK),
                new ItemStack(Items.BARRIER)
        };
        String[] keys = {"gui.lazy_enough_items.codex.dict_action.add_hand",
                "gui.lazy_enough_items.codex.dict_action.add_item",
                "gui.lazy_enough_items.codex.dict_action.add_tag",
                "gui.lazy_enough_items.codex.dict_action.note",
                "gui.lazy_enough_items.codex.dict_action.reset"};
        String[] tips = {"gui.lazy_enough_items.codex.dict_action.add_hand.tip",
                "gui.lazy_enough_items.codex.dict_action.add_item.tip",
                "gui.lazy_enough_items.codex.dict_action.add_tag.tip",
                "gui.lazy_enough_items.codex.dict_action.note.tip",
                "gui.lazy_enough_items.codex.dict_action.reset.tip"};
        for (int i = 0; i < ACT_COUNT; i++) {
            int x = bx + LeiLayout.hubCardX(i);
            boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
            boolean selected = (i == 1 && searchMode)
                    || (i == 2 && editMode && editField == 0)
                    || (i == 3 && editMode && editField == 3);
            LeiRenderUtil.renderModuleCard(graphics, mc, x, y, w, h,
                    icons[i], Component.translatable(keys[i]), null, hover, selected);
            actionBoxes.add(new int[]{x, y, x + w, y + h, i});
            if (!actionsAllowed()) {
                LeiRenderUtil.drawDisabled(graphics, x, y, w, h);
            }
            if (hover) {
                if (actionsAllowed()) {
                    LeiRenderUtil.renderTooltip(graphics, mc,
                            Component.translatable(tips[i]), mouseX, mouseY);
                } else {
                    LeiRenderUtil.renderTooltip(graphics, mc, List.of(
                            Component.translatable(keys[i]),
                            Component.translatable("gui.lazy_enough_items.need_admin").withColor(0xFFB85C5C)), mouseX, mouseY);
                }
            }
        }
    }

    /**
     * The single permission gate: render uses it to dim the cards and `sendCommand` checks it
     * again.
     */
    private static boolean actionsAllowed() {

        return LeiDebugMode.on();
    }

    /**
     * True when a connection exists but there is no integrated server, i.e. when playing on a
     * remote server.
     */
    private static boolean guestOfRemoteServer() {
        Minecraft mc = Minecraft.getInstance();
        return mc.getConnection() != null && mc.getSingleplayerServer() == null;
    }

    /**
     * The first row is the dictionary id itself, followed by one row per target with its item
     * count. Visible rows are the height divided by 10 (at least 1). With 5 rows and 3 visible,
     * `scrollLeft` is capped at 2 so the last page stays full.
     */
    private static void renderTags(GuiGraphics graphics, Minecraft mc,
                                   int boxX, int boxY, int boxW, int boxH, List<String> targets) {
        int x = boxX + REGION_PAD, w = boxW - 2 * REGION_PAD;
        int y = boxY + TITLE_H + SEARCH_TOP_GAP, bottom = boxY + boxH - 3;
        int lineH = 10;
        List<String> rows = new ArrayList<>();
        if (leiTag != null) {
            rows.add(leiTag);
        }
        for (String t : targets) {
            rows.add(Component.translatable("gui.lazy_enough_items.codex.dict_tag_count",
                    t, tagItemCount(t)).getString());
        }
        int visible = Math.max(1, (bottom - y) / lineH);
        scrollLeft = Math.max(0, Math.min(scrollLeft, Math.max(0, rows.size() - visible)));
        for (int i = scrollLeft; i < rows.size() && i < scrollLeft + visible; i++) {
            drawWrapped(graphics, mc, rows.get(i), x, y + (i - scrollLeft) * lineH,
                    w, i == 0 ? 0xFF413F54 : 0xFF4C4C60, 0.4F, 1);
        }
    }

    /**
     * Draws a 13-pixel-high box with a 1-pixel border whose colours depend on keyboard focus. The
     * caret shows during even half-second counts. An empty query shows a grey placeholder. Text is
     * clipped to (w − 8)/scale unscaled pixels. The hint is drawn only if at least 10 pixels
     * remain below the box.
     */
    private static void renderSearchBox(GuiGraphics graphics, Minecraft mc,
                                        int boxX, int boxY, int boxW, int boxH,
                                        int mouseX, int mouseY) {
        int x = boxX + REGION_PAD, w = boxW - 2 * REGION_PAD;
        int h = 13;
        float scale = 0.42F;
        int glyphH = Math.max(1, Math.round(9 * scale));
        int y = boxY + SEARCH_TOP_GAP;
        boolean focused = LeiSearchSession.isSearchFocused();
        graphics.fill(x, y, x + w, y + h, focused ? COLOR_SEARCH_BG_FOCUSED : COLOR_SEARCH_BG_IDLE);
        graphics.fill(x, y, x + w, y + 1, focused ? 0xFF3E82AC : 0x55FFFFFF);
        graphics.fill(x, y + h - 1, x + w, y + h, focused ? 0xFF3E82AC : 0x55FFFFFF);
        graphics.fill(x, y, x + 1, y + h, focused ? 0xFF3E82AC : 0x55FFFFFF);
        graphics.fill(x + w - 1, y, x + w, y + h, focused ? 0xFF3E82AC : 0x55FFFFFF);
        String q = query.toString();
        String caret = focused && (System.currentTimeMillis() / 500) % 2 == 0 ? "_" : "";
        String shown = (q.isEmpty() ? Component.translatable(
                "gui.lazy_enough_items.codex.dict_search_placeholder").getString() : q) + caret;
        LeiRenderUtil.drawScaledText(graphics, mc, Component.literal(LeiRenderUtil.clipStyled(mc,
                        Component.literal(shown), Math.round((w - CLIP_TEXT_PAD) / scale))),
                x + TEXT_LEFT_PAD, y + Math.max(0, (h - glyphH) / CENTER_DIV), q.isEmpty() ? 0xFF878FA5 : 0xFF413F54, scale);
        if (boxH - h - SEARCH_TOP_GAP - 1 >= 10) {
            drawWrapped(graphics, mc,
                    Component.translatable("gui.lazy_enough_items.codex.dict_search_hint").getString(),
                    x, y + h + LABEL_TOP_PAD, w, 0xFF4C4C60, 0.4F, 2);
        }
    }

    /**
     * Each cell is `sz` wide plus a 1-pixel gap, with a label line below. With sz = 18 and w = 60,
     * cols = 61/19 = 3. The grid is centred horizontally on the width actually used, and centred
     * vertically only when all rows fit; otherwise it is top-aligned. Tooltips need the mouse
     * inside the region, including its title strip.
     */
    private static void renderGrid(GuiGraphics graphics, Minecraft mc,
                                   int mouseX, int mouseY, List<ItemStack> cells, boolean candidateCells,
                                   int x, int w, int y, int h,
                                   List<int[]> boxes, List<ItemStack> stacks, String tipKey, String emptyKey) {
        boolean inRegion = mouseX >= x - REGION_PAD && mouseX < x + w + REGION_PAD
                && mouseY >= y - TITLE_H - SEARCH_TOP_GAP && mouseY < y + h;
        if (cells.isEmpty()) {
            LeiRenderUtil.renderEmptyHint(graphics, mc, mouseX, mouseY, x, y, x + w, y + h,
                    Component.translatable(emptyKey));
            return;
        }
        int sz = LeiLayout.slotSize();
        int gp = 1;
        int pitch = sz + gp;
        int labelH = LeiLayout.cellNameLine(sz);
        int pitchY = pitch + labelH;
        int cols = Math.max(1, (w + gp) / pitch);
        int rows = Math.max(1, (h + gp) / pitchY);
        // Ceiling division: 7 cells in 3 columns give 3 rows.
        int totalRows = (cells.size() + cols - 1) / cols;
        int maxScroll = Math.max(0, totalRows - rows);
        int scroll = candidateCells ? scrollCandidates : scrollMembers;
        // The clamped value is written back so later wheel steps start from a valid offset.
        scroll = Math.max(0, Math.min(scroll, maxScroll));
        if (candidateCells) {
            scrollCandidates = scroll;
        } else {
            scrollMembers = scroll;
        }
        int start = scroll * cols;
        int usedCols = Math.max(1, Math.min(cells.size(), cols));
        int usedW = usedCols * sz + Math.max(0, usedCols - 1) * gp;
        int blockH = totalRows * pitchY - gp;
        int gx0 = LeiLayout.centerX(x, x + w, usedW);
        int gy0 = totalRows <= rows ? LeiLayout.centerY(y, y + h, blockH) : y;
        for (int i = start; i < cells.size(); i++) {
            int rel = i - start, row = rel / cols, col = rel % cols;
            if (row >= rows) {
                break;
            }
            int gx = gx0 + col * pitch, gy = gy0 + row * pitchY;
            // Stops before a row whose label would cross the region bottom, so only whole cells
            // are drawn.
            if (gy + sz + labelH > y + h) {
                break;
            }
            ItemStack st = cells.get(i);
            boolean hover = mouseX >= gx && mouseX < gx + sz && mouseY >= gy && mouseY < gy + sz + labelH;
            LeiRenderUtil.renderNamedItemCell(graphics, mc, gx, gy, sz, LeiLayout.iconScale,
                    st, 0L, pitch);
            if (hover) {
                LeiRenderUtil.drawHoverFrame(graphics, gx, gy, sz, sz);
            }
            if (candidateCells) {
                // A small blue corner mark sets candidate cells apart from member cells.
                graphics.fill(gx + sz - 3, gy + 1, gx + sz - 1, gy + 3, 0xFF3E82AC);

            }
            // The box covers the icon and its label, and is appended in step with its stack so
            // click indices match.
            boxes.add(new int[]{gx, gy, gx + sz, gy + sz + labelH});
            stacks.add(st);
            if (hover && inRegion) {
                List<Component> lines = new ArrayList<>(st.getTooltipLines(
                        Item.TooltipContext.of(mc.level), mc.player, TooltipFlag.NORMAL));
                lines.add(Component.translatable(tipKey).withColor(
                        candidateCells ? 0xFF3E82AC : 0xFF4C4C60));
                LeiRenderUtil.renderTooltip(graphics, mc, lines, mouseX, mouseY);
            }
        }
    }

    /**
     * `editField` 0 labels the line as a target tag, 2 as a new dictionary, and anything else as a
     * note. The label's unscaled width times 0.4 places the input text. The hint text is split on
     * newlines into separate lines.
     */
    private static void renderEditLine(GuiGraphics graphics, Minecraft mc,
                                       int x, int top, int maxX, int bottom, int mouseX, int mouseY) {

        Component field = Component.translatable(switch (editField) {
            case ACT_ADD_HAND -> "gui.lazy_enough_items.codex.dict_action.add_tag";
            case 2 -> "gui.lazy_enough_items.codex.dict_new";
            default -> "gui.lazy_enough_items.codex.dict_action.note";
        });
        LeiRenderUtil.drawScaledText(graphics, mc, field, x, top + LABEL_TOP_PAD, 0xFF3E82AC, 0.4F);
        String cursor = (System.currentTimeMillis() / 500) % 2 == 0 ? "_" : "";
        int fx = x + Math.round(mc.font.width(field) * 0.4F) + TEXT_LEFT_PAD;
        drawWrapped(graphics, mc, input + cursor, fx, top + LABEL_TOP_PAD,
                maxX - fx, 0xFF413F54, 0.45F, 1);
        Component hint = Component.translatable(switch (editField) {
            case ACT_ADD_HAND -> "gui.lazy_enough_items.codex.dict_hint_target";
            case 2 -> "gui.lazy_enough_items.codex.dict_hint_create";
            default -> "gui.lazy_enough_items.codex.dict_hint_note";
        });
        List<Component> hintLines = new ArrayList<>();
        for (String line : hint.getString().split("\n")) {
            hintLines.add(Component.literal(line));
        }
        LeiRenderUtil.renderEmptyHint(graphics, mc, mouseX, mouseY, x, top + 13, maxX, top + 22, hintLines);
    }

    /**
     * Only the left button is handled. Action cards are checked first. Without permission, a card
     * click shows a toast and any other click is swallowed. In search mode only result cells
     * respond. Ctrl-click on a member removes it; a plain click opens it. While active, every left
     * click returns true.
     */
    public static boolean mouseClicked(double mx, double my, int button, int bx, int by) {
        if (!active || button != 0) {
            return false;
        }
        for (int[] b : actionBoxes) {
            if (inside(b, mx, my)) {
                if (!actionsAllowed()) {
                    LeiDebugUtil.toast(NEED_ADMIN);
                    return true;
                }
                switch (b[4]) {
                    case ACT_ADD_HAND -> addMainHandItem();
                    case ACT_ADD_ITEM -> {
                        toggleSearch();
                    }
                    case ACT_ADD_TAG -> beginEdit(ACT_ADD_HAND);
                    case ACT_NOTE -> beginEdit(ACT_NOTE);
                    default -> resetDictionary();
                }
                return true;
            }
        }
        if (!actionsAllowed()) {
            return true;
        }
        if (searchMode) {
            for (int i = 0; i < candidateBoxes.size(); i++) {
                if (inside(candidateBoxes.get(i), mx, my)) {
                    addItem(candidateStacks.get(i));
                    return true;
                }
            }
            return true;
        }
        for (int i = 0; i < memberBoxes.size(); i++) {
            if (inside(memberBoxes.get(i), mx, my)) {
                ItemStack st = memberStacks.get(i);
                if (Screen.hasControlDown()) {
                    removeMember(st);
                } else {
                    LeiPanelService.openItemOrCodex(st);
                }
                return true;
            }
        }
        for (int i = 0; i < candidateBoxes.size(); i++) {
            if (inside(candidateBoxes.get(i), mx, my)) {
                addItem(candidateStacks.get(i));
                return true;
            }
        }
        return true;
    }

    /**
     * Inclusive on all four edges, whereas render's hover tests exclude the right and bottom
     * edges.
     */
    private static boolean inside(int[] box, double mx, double my) {
        return mx >= box[0] && mx <= box[2] && my >= box[1] && my <= box[3];
    }

    /**
     * Entering search clears the query; leaving it keeps the text. Both directions end editing,
     * reset candidate scroll and invalidate the search cache.
     */
    private static void toggleSearch() {
        searchMode = !searchMode;
        editMode = false;
        input.setLength(0);
        focusKeyboard(searchMode);
        if (searchMode) {
            query.setLength(0);
        }
        scrollCandidates = 0;
        searchSig = "";
    }

    /**
     * Refuses every field except 2 when there is no dictionary id. Leaves search mode but keeps
     * `query`.
     */
    private static void beginEdit(int field) {
        if (leiTag == null && field != 2) {
            return;
        }
        if (searchMode) {
            searchMode = false;
        }
        editMode = true;
        editField = field;
        input.setLength(0);
        focusKeyboard(true);
    }

    private static void resetDictionary() {
        if (leiTag == null) {
            return;
        }
        sendCommand("lei dict reset " + leiTag);
    }

    /**
     * The cache key is the query plus `refreshStamp()/10`, so results are rebuilt when the query
     * changes or that quotient changes. Hits with no item or an empty stack are skipped, and
     * collection stops at `SEARCH_MAX`.
     */
    private static List<ItemStack> searchResults(Minecraft mc) {
        String q = query.toString().trim();
        String sig = q + "|" + (LeiDebugUtil.refreshStamp() / 10);
        if (sig.equals(searchSig)) {
            return searchCache;
        }
        searchSig = sig;
        if (q.isBlank()) {
            searchCache = List.of();
            return searchCache;
        }

        List<ItemStack> out = new ArrayList<>();
        for (LeiSearchSession.SearchHit hit : LeiSearchIndex.searchHits(q)) {
            if (hit.item() == null || hit.item().stack() == null || hit.item().stack().isEmpty()) {
                continue;
            }
            out.add(hit.item().stack());
            if (out.size() >= SEARCH_MAX) {
                break;
            }
        }
        searchCache = out;
        // Logs once per distinct query rather than every frame.
        if (!q.equals(lastLoggedQuery)) {
            lastLoggedQuery = q;
            LeiDiag.info("[LEI诊断] 词典检索：\"{}\" → {} 项（与主页检索同一条通路）", q, out.size());
        }
        return out;
    }

    private static String lastLoggedQuery = "";

    /**
     * Strips one leading `#`. An unparseable id, a tag missing from the item registry, or any
     * exception (which is logged) gives 0.
     */
    private static int tagItemCount(String tag) {
        try {
            ResourceLocation rl = ResourceLocation.tryParse(tag.startsWith("#") ? tag.substring(1) : tag);
            if (rl == null) {
                return 0;
            }
            return BuiltInRegistries.ITEM.getTag(TagKey.create(Registries.ITEM, rl))
                    .map(set -> set.size()).orElse(0);
        } catch (Throwable ignored) {
            LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString());
            return 0;
        }
    }

    /**
     * Needs a player with a connection; an empty hand only prints a chat message.
     */
    private static void addMainHandItem() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.player.connection == null) {
            return;
        }
        ItemStack hand = mc.player.getMainHandItem();
        if (hand.isEmpty()) {
            mc.player.displayClientMessage(Component.translatable(
                    "gui.lazy_enough_items.codex.dict_need_hand"), false);
            return;
        }
        addItem(hand);
    }

    /**
     * The command names only the item's registry key, so stacks of the same item with different
     * data send identical commands.
     */
    private static void addItem(ItemStack stack) {
        if (stack == null || stack.isEmpty() || leiTag == null) {
            return;
        }
        ResourceLocation rl = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (rl != null) {
            sendCommand("lei tag " + rl + " add " + leiTag);
        }
    }

    private static void removeMember(ItemStack stack) {
        if (stack == null || stack.isEmpty() || leiTag == null) {
            return;
        }
        ResourceLocation rl = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (rl != null) {
            sendCommand("lei tag " + rl + " remove " + leiTag);
        }
    }

    /**
     * Checks permission again, so every caller is gated even when it bypasses the dimmed cards.
     * Does nothing without a player connection, and logs any exception instead of throwing.
     */
    private static void sendCommand(String command) {
        if (!actionsAllowed()) {
            LeiDebugUtil.toast(Component.translatable("gui.lazy_enough_items.need_admin"));
            return;
        }
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null && mc.player.connection != null) {
                mc.player.connection.sendCommand(command);
            }
        } catch (Throwable ignored) {
            LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString());
        }
    }

    /**
     * Ctrl+wheel zooms; if the zoom step applied, all offsets reset because the grid sizes change.
     * Otherwise it rebuilds render's layout relative to the panel origin: 140 mirrors render's `bx
     * + 141 − 1`, and the split formula is the same. Wheel up lowers the offset.
     */
    public static boolean mouseScrolled(double deltaY, boolean ctrl) {
        if (!active) {
            return false;
        }
        if (ctrl) {
            if (LeiLayout.zoomStep(deltaY > 0 ? 1 : -1)) {
                scrollLeft = 0;
                scrollMembers = 0;
                scrollCandidates = 0;
            }
            return true;
        }
        int dir = -(int) Math.signum(deltaY);
        int fR = 140;
        int fL = LeiLayout.entryRowLeft();
        int innerL = fL + 1, innerW = Math.max(1, fR - 1 - innerL);
        int leftLine = innerL + Math.round(innerW * 0.58F);
        int colTop = LeiLayout.entryAreaTop() + INFO_H + 1;
        int splitLine = colTop + Math.min(80, Math.max(34, (LeiLayout.contentBottom() - colTop) / 2));
        // Checked in order: right of the divider scrolls members, below the split scrolls
        // candidates, and anything else scrolls the targets list.
        if (lastMouseX >= leftLine) {
            scrollMembers = Math.max(0, scrollMembers + dir);
        } else if (lastMouseY > splitLine) {
            scrollCandidates = Math.max(0, scrollCandidates + dir);
        } else {
            scrollLeft = Math.max(0, scrollLeft + dir);
        }
        return true;
    }

    /**
     * Unwinds one level per press: edit, then search, then closing the view.
     */
    public static boolean escape() {
        if (!active) {
            return false;
        }
        if (editMode) {
            cancelEdit();
            return true;
        }
        if (searchMode) {
            toggleSearch();
            return true;
        }
        close();
        return true;
    }
}
