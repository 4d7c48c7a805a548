/*
 * Builds and draws a scrollable, client-side detail page for one biome, keeping all of its state
 * in static fields. `open` resets the per-biome state and lays out the spawn rows once. `render`
 * then redraws every section from top to bottom each frame, and each section returns the height it
 * used so the next one starts below it. While drawing, `render` records clickable spans in
 * parallel lists, and `mouseClicked` hit-tests against them. Clicks can change a section's page,
 * jump to a structure page or jump to an entity page. Scrolling is clamped with the content height
 * measured on the previous frame, so `open` must come before `render`, and clicks act on the spans
 * of the last frame drawn.
 */
package com.brirotra.dondong.client.codex;

import com.brirotra.dondong.api.LeiTags;
import com.brirotra.dondong.client.codex.vanilla.LeiBiomeEnv;
import com.brirotra.dondong.client.codex.vanilla.VanillaCodexData;
import com.brirotra.dondong.client.panel.LeiLang;
import com.brirotra.dondong.client.panel.LeiRenderUtil;
import com.brirotra.dondong.client.panel.LeiTagAxes;
import com.brirotra.dondong.client.panel.LeiTagLabels;
import com.brirotra.dondong.lei.data.ItemRef;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ItemStack;

/**
 * 群系详情页（纯 client）。依次：群系标签行 / 首条描述 / 气候（温度·降水·不冻结）/
 * 地貌 / 刷怪（分页 + 分类标题 + 每实体 重量%）/ 结构 / 此处出物 / 生成物（物品格）/
 * 环境色（色块 + #RRGGBB）。拿不到数据的段落不出。
 */
public final class LeiBiomeDetailView {

    /** 内容区左 / 右边相对 bx 的偏移。 */
    private static final int CX = 10;
    /**
     * The content width is RIGHT - CX = 126 px. Because IND is 0, each half-width column in the
     * spawn, structure and item sections is 63 px wide.
     */
    private static final int RIGHT = 136;
    /** 正文统一缩放 0.4f，行距 9 px。 */
    private static final float SCALE_ROW = 0.4f;
    /**
     * Besides being the line height, this is the vertical hit height of every clickable span in
     * `mouseClicked` and the size of one scroll step in `mouseScrolled`.
     */
    private static final int PITCH_ROW = 9;
    /**
     * `packLines` uses this to join segments and to measure the separator width.
     * `spawnChanceSuffix` writes the same string literally, so changing one does not change the
     * other.
     */
    private static final String SEP = " · ";

    /** 环境色色块边长 / 色块间距 / 内芯顶距 / 行缩进。 */
    private static final int SWATCH = 7, SWATCH_GAP = 6, SWATCH_INNER_TOP = 2, IND = 0;
    /** 分页：刷怪每页 ROWS 行；结构 / 出物 / 生成物每页 PER_PAGE 项（两列）。 */
    private static final int ROWS = 5, PER_PAGE = 10;
    /** 分页点击导航段 id（客户端局部换页）。 */
    private static final String NAV_SPAWN_PREV = "spawn_prev", NAV_SPAWN_NEXT = "spawn_next",
            NAV_STRUCT_PREV = "struct_prev", NAV_STRUCT_NEXT = "struct_next",
            NAV_CONTENT_PREV = "content_prev", NAV_CONTENT_NEXT = "content_next",
            NAV_GENERATED_PREV = "generated_prev", NAV_GENERATED_NEXT = "generated_next";

    /**
     * While false, `mouseClicked` and `mouseScrolled` return false and leave the input to other
     * handlers. While true, they consume it.
     */
    public static boolean active = false;
    /**
     * This is null after `close`. `render` tolerates null and falls back to an empty title.
     */
    public static String biomeId = null;

    /** 本页译文 key 前缀。 */
    private static final String KEY = "gui.lazy_enough_items.codex.";

    /**
     * `scroll` shifts all content upward in pixels. `contentHeight` is written at the end of each
     * `render` and read by the next `render` and by `mouseScrolled`, so scroll clamping always
     * uses the previous frame's measurement.
     */
    private static int scroll = 0, contentHeight = 0;
    /** 内容区竖直裁剪窗，渲染入口即缓存。 */
    private static int clipTop = 0, clipBottom = 0;
    /** 分页：刷怪 / 结构 / 出物 / 生成物 各自独立当前页；打开新群系时重置。 */
    private static int spawnPage = 0, structurePage = 0, contentPage = 0, generatedPage = 0;
    /** 刷怪一行：最多两个实体，head 表示该分类的首行。 */
    private record SpawnLine(MobCategory category, VanillaCodexData.SpawnEntry first,
            VanillaCodexData.SpawnEntry second, boolean head) {
    }
    /**
     * This is filled only in `open` from the spawn data at that moment. Rendering and paging read
     * this cached layout rather than querying the data again.
     */
    private static final List<List<SpawnLine>> spawnPages = new ArrayList<>();
    /** 无 CREATURE 分组时，单独给出草生生成几率行。 */
    private static boolean spawnRateAlone = false;

    // 可点击段：x / y / 宽 + 目标（"entity:<id>" / "structure:<id>" / 分页导航 id）。
    private static final List<Integer> segX = new ArrayList<>(), segY = new ArrayList<>(), segW = new ArrayList<>();
    /**
     * These four lists are parallel: every site that registers a span appends to all four in the
     * same order, so index i across them describes one span. `render` clears them each frame
     * before redrawing.
     */
    private static final List<String> segTarget = new ArrayList<>();

    /**
     * The class holds only static state and methods, so it is never instantiated.
     */
    private LeiBiomeDetailView() {
    }

    /**
     * Resets scroll, all four page indices and the clickable spans, so nothing from a previously
     * shown biome survives. It also precomputes the spawn page layout.
     */
    public static void open(String id) {
        active = true;
        biomeId = id;
        scroll = 0;
        contentHeight = 0;
        spawnPage = 0;
        structurePage = 0;
        contentPage = 0;
        generatedPage = 0;
        spawnPages.clear();
        // The iteration order of this map decides the order of the category blocks in the spawn
        // section.
        Map<MobCategory, List<VanillaCodexData.SpawnEntry>> groups = VanillaCodexData.biomeSpawnsByCategory(id);
        spawnPages.addAll(layoutSpawnPages(groups));
        // When there is no CREATURE group, `drawSpawns` adds a standalone CREATURE header on page
        // 0, and `spawnChanceSuffix` forces the no-spawn wording for it.
        spawnRateAlone = !groups.containsKey(MobCategory.CREATURE);
        // Clearing here stops clicks on spans left over from the previous biome from working
        // before the first frame of the new one is drawn.
        segX.clear();
        segY.clear();
        segW.clear();
        segTarget.clear();
    }

    /**
     * Besides deactivating the page, this drops the cached spawn layout and the spans, so no click
     * can reach a stale target once closed.
     */
    public static void close() {
        active = false;
        biomeId = null;
        spawnPages.clear();
        spawnRateAlone = false;
        segX.clear();
        segY.clear();
        segW.clear();
        segTarget.clear();
    }

    /** 组页：按分类依次两两配对成行，每页满 ROWS 行即换页（分类可跨页）。 */
    private static List<List<SpawnLine>> layoutSpawnPages(
            Map<MobCategory, List<VanillaCodexData.SpawnEntry>> groups) {
        // Each row holds up to two entries. The page-full check runs before a row is added, so a
        // full page is flushed only when another row arrives, and the result never ends with an
        // empty page. Example: MONSTER with 5 entries gives rows (0,1), (2,3), (4,null). CREATURE
        // with 4 entries gives two more rows, for exactly 5 rows on one page. Only a category's
        // first row has `head` set, so a category continued onto the next page shows no header
        // there.
        List<List<SpawnLine>> out = new ArrayList<>();
        List<SpawnLine> page = new ArrayList<>();
        int rows = 0;
        for (Map.Entry<MobCategory, List<VanillaCodexData.SpawnEntry>> g : groups.entrySet()) {
            List<VanillaCodexData.SpawnEntry> list = g.getValue();
            boolean head = true;
            for (int i = 0; i < list.size(); i += 2) {
                if (rows >= ROWS) {
                    out.add(page);
                    page = new ArrayList<>();
                    rows = 0;
                }
                VanillaCodexData.SpawnEntry second = i + 1 < list.size() ? list.get(i + 1) : null;
                page.add(new SpawnLine(g.getKey(), list.get(i), second, head));
                head = false;
                rows++;
            }
        }
        // Empty groups produce an empty list, which `drawSpawns` treats as having no rows.
        if (!page.isEmpty()) out.add(page);
        return out;
    }

    // ---- 版式助手 ----------------

    /** 粗体文本。 */
    private static MutableComponent bold(Component c) {
        // `copy()` gives a new component, so the caller's component keeps its style.
        return c.copy().withStyle(ChatFormatting.BOLD);
    }

    /** 跳转链接：粗体 + 下划线。 */
    private static MutableComponent jump(Component c) {
        return c.copy().withStyle(ChatFormatting.BOLD).withStyle(ChatFormatting.UNDERLINE);
    }

    /** 带值译文；译文未含值时在末尾补上。 */
    private static String withValue(String key, String v) {
        // `I18n.get` substitutes `v` only if the translation has a placeholder for it. Otherwise
        // the value is appended after a space. Example: a template without a placeholder and v
        // "0.8" gives "<text> 0.8".
        String s = I18n.get(key, v);
        return s.contains(v) ? s : s + " " + v;
    }

    /** 降水序号 → 标签 key；未知序号返回 null。 */
    private static String precipKey(int p) {
        // The ordinal 2 maps to the "none" key, and `drawClimate` also uses it to hide the
        // downfall value. Any other value outside 0..2 gives null, and the precipitation segment
        // is skipped.
        return switch (p) {
            case 0 -> KEY + "biome_precip_rain";
            case 1 -> KEY + "biome_precip_snow";
            case 2 -> KEY + "biome_precip_none";
            default -> null;
        };
    }

    /** 群系的 lei: 标签集；出错时返回空集。 */
    private static Set<String> biomeTags(String biomeId) {
        // `LinkedHashSet` keeps the order from `tagsOf` while dropping duplicates, and only tags
        // with the "lei:" prefix are kept.
        Set<String> out = new LinkedHashSet<>();
        if (biomeId == null || biomeId.isEmpty()) return out;
        try {
            for (String t : LeiTags.tagsOf(ItemRef.of("biome:" + biomeId)))
                if (t != null && t.startsWith("lei:")) out.add(t);
        } catch (Throwable ignored) {
            // Any failure returns an immutable empty set and discards the tags collected so far.
            // With no tags, the tag row, climate names and terrain section all drop out.
            return Set.of();
        }
        return out;
    }

    /** 群系首条非空描述，无则空串。 */
    private static String firstDesc(String biomeId) {
        // Null or blank descriptions are skipped. A failure falls through to the empty string,
        // which makes `render` omit the description block.
        if (biomeId == null || biomeId.isEmpty()) return "";
        try {
            for (String s : LeiTags.descriptionsOf(ItemRef.of("biome:" + biomeId)))
                if (s != null && !s.isBlank()) return s;
        } catch (Throwable ignored) {
        }
        return "";
    }

    /** 按缩放后的显示宽折行，首行让出标签宽度。 */
    private static List<String> wrapText(Minecraft mc, String text, int firstPx, int restPx) {
        // Widths arrive in on-screen pixels, but `plainSubstrByWidth` measures unscaled font
        // pixels, so each limit is divided by SCALE_ROW. The limit is kept at least 8 px on
        // screen, after a 2 px margin. Example: firstPx 100 → px 98 → cap round(98 / 0.4) = 245
        // font pixels for the first line.
        List<String> out = new ArrayList<>();
        int pos = 0;
        while (pos < text.length()) {
            int px = Math.max(8, (out.isEmpty() ? firstPx : restPx) - 2);
            int cap = Math.max(4, Math.round(px / SCALE_ROW));
            String seg = mc.font.plainSubstrByWidth(text.substring(pos), cap);
            // If not even one character fits, exactly one is taken anyway. Without this, `pos`
            // would never advance and the loop would not end.
            if (seg.isEmpty()) seg = text.substring(pos, pos + 1);
            out.add(seg);
            pos += seg.length();
        }
        return out;
    }

    /** 贪心装行：片段以 SEP 连接，超出显示宽上限即换行。 */
    private static List<String> packLines(Minecraft mc, List<String> segs, int maxPx) {
        List<String> lines = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        // `cap` is in on-screen pixels and `fitCap` in font pixels. Example: maxPx 126 → cap 124 →
        // fitCap 310. Each segment is first cut to fit a line on its own, so an over-long segment
        // loses its tail rather than spanning lines.
        int cap = Math.max(8, maxPx - 2), fitCap = Math.max(4, Math.round(cap / SCALE_ROW));
        int sepW = Math.round(mc.font.width(SEP) * SCALE_ROW), curW = 0;
        for (String s : segs) {
            if (s == null || s.isEmpty()) continue;
            String fit = mc.font.plainSubstrByWidth(s, fitCap);
            if (fit.isEmpty()) continue;
            int w = Math.round(mc.font.width(fit) * SCALE_ROW);
            // A separator goes only between segments on the same line, and a break happens only
            // when the line already has content. This means an oversized first segment is still
            // placed rather than producing an empty line.
            if (cur.length() > 0)
                if (curW + sepW + w > cap) {
                    lines.add(cur.toString());
                    cur.setLength(0);
                    curW = 0;
                } else {
                    cur.append(SEP);
                    curW += sepW;
                }
            cur.append(fit);
            curW += w;
        }
        if (cur.length() > 0) lines.add(cur.toString());
        return lines;
    }

    /** 分组标题（带分隔线）。 */
    private static int head(GuiGraphics g, Minecraft mc, int x, int y, int right, String key, int color) {
        // Returns the height the header used. Callers pass that as the starting offset `h` for the
        // rows below it.
        return LeiCodexCommon.headDivider(g, mc, x, y, right, Component.literal(I18n.get(key)), color, clipTop, clipBottom);
    }

    /** 装行后逐行绘制，返回累计高度。 */
    private static int rows(GuiGraphics g, Minecraft mc, int x, int y, int right, int h,
                            List<String> segs, int col) {
        // Each packed line is drawn PITCH_ROW apart. The returned value is the incoming `h` (the
        // header height) plus those rows.
        for (String line : packLines(mc, segs, (right - x) - IND)) {
            text(g, mc, bold(Component.literal(line)).withColor(col), x + IND, y + h, col, SCALE_ROW);
            h += PITCH_ROW;
        }
        return h;
    }

    /** 描述段：标签 + 折行正文。 */
    private static int drawDesc(GuiGraphics g, Minecraft mc, String desc, int x, int y, int right) {
        String label = I18n.get(KEY + "vanilla.desc_label");
        // The label is measured at the row scale plus a 3 px gap. The first wrapped line gets that
        // much less width so it can sit to the right of the label, while later lines start under
        // the label.
        int labW = Math.round(mc.font.width(label) * SCALE_ROW) + 3, labelX = x + IND;
        List<String> lines = wrapText(mc, desc, (right - labelX) - labW, right - labelX);
        // The block starts 3 px down as top padding, and that padding is included in the returned
        // height.
        int h = 3;
        for (int li = 0; li < lines.size(); li++) {
            if (li == 0) {
                text(g, mc, bold(Component.literal(label)).withColor(KEY_COLOR), labelX, y + h, KEY_COLOR, SCALE_ROW);
                text(g, mc, bold(Component.literal(lines.get(li))).withColor(VALUE_COLOR), labelX + labW, y + h, VALUE_COLOR, SCALE_ROW);
            } else {
                text(g, mc, bold(Component.literal(lines.get(li))).withColor(VALUE_COLOR), labelX, y + h, VALUE_COLOR, SCALE_ROW);
            }
            h += PITCH_ROW;
        }
        return h;
    }

    // 列表分隔符，跟随语言（缺省 ", "）。
    private static String listSep() {
        // Falls back to ", " when the current language defines no list separator.
        String s = LeiLang.getOrNull("gui.lazy_enough_items.punct.list_sep");
        return s != null ? s : ", ";
    }

    /** 气候段：气候轴标签名 / 温度 / 降水量 / 降水类型 / 不冻结。 */
    private static int drawClimate(GuiGraphics g, Minecraft mc, int x, int y, int right,
                                   Set<String> tags, LeiBiomeEnv.Env env) {
        // If the environment data is unavailable, the whole section is dropped, even when the
        // biome has climate-axis tags.
        if (!env.available()) return 0;
        List<String> segs = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String id : LeiCodexTagRow.orderedTags(tags))
            if ("climate".equals(LeiTagAxes.axisOf(id))) {
                String n = LeiTagLabels.labelOf(id);
                if (!n.isBlank()) names.add(n);
            }
        if (!names.isEmpty()) segs.add(String.join(listSep(), names));
        if (!env.temperature().isEmpty()) segs.add(withValue(KEY + "biome_temp", env.temperature()));
        // Downfall is hidden when the precipitation ordinal is 2, which `precipKey` maps to the
        // "none" label.
        if (!env.downfall().isEmpty() && env.precipitation() != 2) segs.add(withValue(KEY + "biome_downfall", env.downfall()));
        String precip = precipKey(env.precipitation());
        if (precip != null) segs.add(I18n.get(precip));
        if (env.neverFreezes()) segs.add(I18n.get(KEY + "biome_never_freeze"));
        if (segs.isEmpty()) return 0;
        // The header is drawn only once at least one segment exists. Its height seeds `rows`, so
        // the returned height covers both header and lines.
        return rows(g, mc, x, y, right, head(g, mc, x, y, right, KEY + "biome_climate_head", CAT_ENV), segs, VALUE_COLOR);
    }

    /** 地貌段：地形轴标签名。 */
    private static int drawTerrain(GuiGraphics g, Minecraft mc, int x, int y, int right, Set<String> tags) {
        List<String> names = new ArrayList<>();
        for (String id : LeiCodexTagRow.orderedTags(tags))
            if ("terrain".equals(LeiTagAxes.axisOf(id))) {
                String n = LeiTagLabels.labelOf(id);
                if (!n.isBlank()) names.add(n);
            }
        if (names.isEmpty()) return 0;
        // All terrain names are joined into one segment and truncated to a single line by
        // `packLines`.
        return rows(g, mc, x, y, right, head(g, mc, x, y, right, KEY + "biome_terrain_head", CAT_TERRAIN),
                List.of(String.join(listSep(), names)), VALUE_COLOR);
    }

    /** 环境色段：雾 / 水 / 水雾 / 天空 色块，悬浮显示 #RRGGBB；无任何颜色时不出。 */
    private static int drawAmbience(GuiGraphics g, Minecraft mc, int x, int y, int right,
                                    LeiBiomeEnv.Env env, int mouseX, int mouseY) {
        if (!env.available()) return 0;
        // A negative color means absent. The header is drawn only if at least one of the four
        // colors exists.
        if (env.fogColor() < 0 && env.waterColor() < 0 && env.waterFogColor() < 0 && env.skyColor() < 0) return 0;
        int h = head(g, mc, x, y, right, KEY + "biome_ambience_head", CAT_AMBIENCE);
        return drawSwatches(g, mc, x, y, right, h, env, mouseX, mouseY);
    }

    /** 色块 + 名称横排，超出右界时换行。 */
    private static int drawSwatches(GuiGraphics g, Minecraft mc, int x, int y, int right, int h,
                                    LeiBiomeEnv.Env env, int mouseX, int mouseY) {
        // These two arrays are parallel: color i is labelled by key i.
        int[] cols = {env.fogColor(), env.waterColor(), env.waterFogColor(), env.skyColor()};
        String[] names = {KEY + "biome_fog", KEY + "biome_water", KEY + "biome_water_fog", KEY + "biome_sky"};
        int start = x + IND, cx = start;
        boolean any = false;
        for (int i = 0; i < cols.length; i++) {
            if (cols[i] < 0) continue;
            String label = I18n.get(names[i]);
            // An item's width is the swatch, a 2 px gap and the scaled label width. An item wraps
            // only when it is not already at the row start, so an over-wide item at the row start
            // is placed anyway.
            int w = SWATCH + 2 + Math.round(mc.font.width(label) * SCALE_ROW);
            if (cx > start && cx + w > right) { h += PITCH_ROW;
                cx = start; }
            int cy = y + h;
            // Items outside the clip window are not drawn, but `cx` and `h` still advance, so the
            // layout stays the same at every scroll position.
            if (LeiCodexType.fits(cy, PITCH_ROW, clipTop, clipBottom)) {
                boolean hov = mouseX >= cx && mouseX < cx + w && mouseY >= cy && mouseY < cy + PITCH_ROW;
                if (hov) LeiRenderUtil.drawHoverFrame(g, cx, cy + 1, SWATCH, SWATCH);
                else g.fill(cx, cy + 1, cx + SWATCH, cy + 1 + SWATCH, SWATCH_BORDER);
                // The RGB value has a fully opaque alpha added and is filled 1 px inside the
                // border. The top edge starts SWATCH_INNER_TOP down.
                g.fill(cx + 1, cy + SWATCH_INNER_TOP, cx + SWATCH - 1, cy + SWATCH, 0xFF000000 | cols[i]);
                text(g, mc, bold(Component.literal(label)).withColor(hov ? KEY_COLOR : VALUE_COLOR),
                        cx + SWATCH + 2, cy, VALUE_COLOR, SCALE_ROW);
                if (hov) LeiRenderUtil.renderTooltip(g, mc,
                        Component.literal(label + " " + String.format(Locale.ROOT, "#%06X", cols[i])), mouseX, mouseY);
            }
            any = true;
            cx += w + SWATCH_GAP;
        }
        // The final row is counted only if some swatch was laid out. `drawAmbience` calls this
        // only when at least one color exists.
        return any ? h + PITCH_ROW : h;
    }

    private static void text(GuiGraphics g, Minecraft mc, Component c, int x, int y, int color, float sc) {
        // Text is skipped when its row falls outside the cached clip window, so each call site
        // needs no clip check of its own.
        if (LeiCodexType.fits(y, PITCH_ROW, clipTop, clipBottom)) LeiRenderUtil.drawScaledText(g, mc, c, x, y, color, sc);
    }

    public static void render(GuiGraphics g, Minecraft mc, int bx, int by, int mouseX, int mouseY) {
        // The spans are rebuilt from scratch every frame, so only what this frame draws can be
        // clicked.
        segX.clear();
        segY.clear();
        segW.clear();
        segTarget.clear();
        String name = VanillaCodexData.biomeDisplayName(biomeId);
        if (name == null || name.isEmpty()) name = biomeId == null ? "" : biomeId;
        LeiRenderUtil.renderTitleBar(g, mc, bx, by, Component.literal(name));
        int x = bx + CX;
        int right = bx + RIGHT;
        // 页框 + 内容区裁剪线。
        LeiCodexType.drawPageFrame(g, bx, by);
        clipTop = LeiCodexType.top(by);
        clipBottom = LeiCodexType.bottom(by);
        // This clamps with `contentHeight` from the previous frame. After content shrinks, the
        // scroll is corrected on the frame after the change.
        scroll = LeiCodexType.clampScroll(scroll, contentHeight, LeiCodexType.visibleHeight(by));
        // Each draw call returns the height it used, and `y` advances by that amount. The order of
        // the calls below is therefore the vertical order of the sections, and a section that
        // returns 0 leaves no gap.
        int y = clipTop - scroll;
        Set<String> tags = biomeTags(biomeId);
        LeiBiomeEnv.Env env = LeiBiomeEnv.of(biomeId);

        // 群系标签行（悬浮判定含行上 2 px）。
        if (!tags.isEmpty()) {
            // The hover test reaches 2 px above the row and spans the full content width.
            if (LeiCodexType.fits(y, PITCH_ROW, clipTop, clipBottom))
                LeiCodexTagRow.render(g, mc, x, y, tags, right, mouseX, mouseY,
                        mouseX >= x && mouseX < right && mouseY >= y - 2 && mouseY < y + PITCH_ROW);
            y += PITCH_ROW;
        }
        String desc = firstDesc(biomeId);
        y += desc.isEmpty() ? 0 : drawDesc(g, mc, desc, x, y, right);
        y += drawClimate(g, mc, x, y, right, tags, env);
        y += drawTerrain(g, mc, x, y, right, tags);
        y += drawSpawns(g, mc, x, y, right, env, mouseX, mouseY);
        y += drawStructures(g, mc, x, y, right, mouseX, mouseY);
        y += drawContents(g, mc, x, y, right, mouseX, mouseY);
        y += drawGenerated(g, mc, x, y, right, env, mouseX, mouseY);
        y += drawAmbience(g, mc, x, y, right, env, mouseX, mouseY);
        // This is stored for the next frame's scroll clamp and for `mouseScrolled`.
        contentHeight = LeiCodexType.contentHeight(y, clipTop, scroll);
    }

    /**
     * All colors are ARGB ints written as signed decimals.
     */
    private static final int KEY_COLOR = -12680532, VALUE_COLOR = -12501164;
    private static final int CAT_SPAWN = -6407365, CAT_ENV = -5744098, CAT_TERRAIN = -12617153, CAT_AMBIENCE = -13726837;
    private static final int CAT_STRUCT = -7706097, CAT_CONTENT = -9741147;
    private static final int SWATCH_BORDER = -12167316;

    /** 实体行：可跳转的 "名称 重量%"，点开实体详情。 */
    private static void drawSpawn(GuiGraphics g, Minecraft mc, VanillaCodexData.SpawnEntry sp,
                                  int x, int y, int maxW, int mouseX, int mouseY) {
        // The text is clipped to the column width in font pixels. `w` is the clipped text's
        // on-screen width, so both hover and the click span cover only the text, not the whole
        // column.
        String suffix = " " + sp.pct() + "%";
        String clipped = LeiRenderUtil.clipStyled(mc, bold(Component.literal(sp.name() + suffix)),
                Math.round(maxW / SCALE_ROW));
        int w = Math.round(mc.font.width(clipped) * SCALE_ROW);
        boolean hov = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + PITCH_ROW;
        text(g, mc, jump(Component.literal(clipped)).withColor(hov ? 0xFFFFFFFF : KEY_COLOR), x, y, KEY_COLOR, SCALE_ROW);
        segX.add(x);
        segY.add(y);
        segW.add(w);
        // The target has the form "entity:<entityId>". `openSegment` splits it at the first colon.
        segTarget.add("entity:" + sp.entityId());
        if (hov) LeiRenderUtil.renderTooltip(g, mc, Component.translatable(KEY + "open_detail"), mouseX, mouseY);
    }

    /** 结构行：可跳转的结构名，点开结构详情。 */
    private static void drawStructureRow(GuiGraphics g, Minecraft mc, String sid,
                                         int x, int y, int maxW, int mouseX, int mouseY) {
        // Same clipping and span registration as `drawSpawn`, with the target "structure:<sid>".
        String clipped = LeiRenderUtil.clipStyled(mc, bold(Component.literal(
                VanillaCodexData.structureName(sid))), Math.round(maxW / SCALE_ROW));
        int w = Math.round(mc.font.width(clipped) * SCALE_ROW);
        boolean hov = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + PITCH_ROW;
        text(g, mc, jump(Component.literal(clipped)).withColor(hov ? 0xFFFFFFFF : KEY_COLOR),
                x, y, KEY_COLOR, SCALE_ROW);
        segX.add(x);
        segY.add(y);
        segW.add(w);
        segTarget.add("structure:" + sid);
        if (hov) LeiRenderUtil.renderTooltip(g, mc, Component.translatable(KEY + "open_detail"), mouseX, mouseY);
    }

    // ---- 分页 ----------------------

    private static int pages(int size) {
        // Ceiling division with a minimum of one page. Example: 0 → 1, 10 → 1, 11 → 2.
        return Math.max(1, (size + PER_PAGE - 1) / PER_PAGE);
    }

    private static int clampPage(int page, int pages) {
        // Clamps into [0, pages - 1]. With `pages` at least 1, the result is never negative.
        return Math.max(0, Math.min(pages - 1, page));
    }

    /** 右对齐页码，仅多页时出现；左右三角登记为可点击段。 */
    private static void renderPageNav(GuiGraphics g, Minecraft mc, int right, int y,
                                      int pages, int page, String prevId, String nextId, int mouseX, int mouseY) {
        // Draws nothing for a single page or when the pager row lies outside the clip window, so
        // no arrows can be clicked then.
        if (pages <= 1) return;
        if (!LeiCodexType.fits(y, PITCH_ROW, clipTop, clipBottom)) return;
        LeiRenderUtil.PagerGeom pg = LeiRenderUtil.drawPager(g, mc, right, y, pages, page,
                LeiRenderUtil.PAGER_STYLE_BOUNDED, mouseX, mouseY);
        // An arrow is registered only when it leads to an existing page. Each arrow span is 4 px
        // wide and one row tall.
        if (page > 0) {
            segX.add(pg.leftTriX());
            segY.add(y);
            segW.add(4);
            segTarget.add(prevId);
        }
        if (page + 1 < pages) {
            segX.add(pg.rightTriX());
            segY.add(y);
            segW.add(4);
            segTarget.add(nextId);
        }
    }

    /** 刷怪段：分页 + 分类标题 + 每实体 重量%；无 CREATURE 分组时首页先出草生生成几率。 */
    private static int drawSpawns(GuiGraphics g, Minecraft mc, int x, int y, int right,
                                  LeiBiomeEnv.Env env, int mouseX, int mouseY) {
        // A negative spawn chance means unknown, so no rate can be shown.
        boolean rateLine = env != null && env.creatureSpawnChance() >= 0f;
        // The section is skipped only when there are no spawn rows and no standalone rate line.
        if (spawnPages.isEmpty() && !(spawnRateAlone && rateLine)) return 0;
        int h = head(g, mc, x, y, right, KEY + "structure_spawns", CAT_SPAWN);
        // `Math.max(1, …)` keeps the page index at 0 when the layout is empty.
        spawnPage = clampPage(spawnPage, Math.max(1, spawnPages.size()));
        int cy = y + h;
        // The standalone CREATURE header appears only on page 0. Its suffix comes from
        // `spawnChanceSuffix`, which shows the no-spawn text while `spawnRateAlone` is set.
        if (spawnRateAlone && spawnPage == 0 && rateLine) {
            drawSpawnCategory(g, mc, MobCategory.CREATURE, x + IND, cy, right, env, mouseX, mouseY);
            // Category header rows advance 8 px, one less than entity rows. Hover detection in
            // `drawSpawnCategory` uses the same 8 px height.
            cy += PITCH_ROW - 1;
        }
        if (spawnPages.isEmpty()) return cy - y;
        int colW = ((right - x) - IND) / 2;
        for (SpawnLine line : spawnPages.get(spawnPage)) {
            if (line.head()) {
                drawSpawnCategory(g, mc, line.category(), x + IND, cy, right, env, mouseX, mouseY);
                cy += PITCH_ROW - 1;
            }
            // A row outside the clip window draws and registers nothing, but `cy` still advances
            // so later rows keep their positions.
            if (LeiCodexType.fits(cy, PITCH_ROW, clipTop, clipBottom)) {
                drawSpawn(g, mc, line.first(), x + IND, cy, colW, mouseX, mouseY);
                if (line.second() != null)
                    drawSpawn(g, mc, line.second(), x + IND + colW, cy, colW, mouseX, mouseY);
            }
            cy += PITCH_ROW;
        }
        renderPageNav(g, mc, right, LeiCodexType.pagerFootY(cy), spawnPages.size(), spawnPage,
                NAV_SPAWN_PREV, NAV_SPAWN_NEXT, mouseX, mouseY);
        // The returned height is the header, the rows and the pager footer whose height
        // `pagerFootHeight` derives from the page count.
        return cy - y + LeiCodexType.pagerFootHeight(spawnPages.size());
    }

    /** 分类标题（分类色），悬浮提示权重说明。 */
    private static void drawSpawnCategory(GuiGraphics g, Minecraft mc, MobCategory cat,
                                          int x, int y, int right, LeiBiomeEnv.Env env, int mouseX, int mouseY) {
        String label = VanillaCodexData.categoryLabel(cat) + spawnChanceSuffix(cat, env);
        int catColor = spawnCategoryColor(cat);
        text(g, mc, bold(Component.literal(label)).withColor(catColor), x, y, catColor, SCALE_ROW);
        // The tooltip area spans from the header start to the right edge, not just the label text.
        if (mouseX >= x && mouseX < right && mouseY >= y && mouseY < y + PITCH_ROW - 1)
            LeiRenderUtil.renderTooltip(g, mc, Component.translatable(KEY + "biome_spawn_weight_tip"), mouseX, mouseY);
    }

    /** CREATURE 分类后缀：生成几率；几率为 0 或无 CREATURE 分组时显示不生成。 */
    private static String spawnChanceSuffix(MobCategory cat, LeiBiomeEnv.Env env) {
        // Only the CREATURE header gets a suffix, and only when the chance is known. Example: 0.07
        // → 7 → the rate text with 7. A chance of 0.004 rounds to 0 and shows the no-spawn text,
        // as does any chance while `spawnRateAlone` is true.
        if (cat != MobCategory.CREATURE || env == null || env.creatureSpawnChance() < 0f) return "";
        int chance = Math.round(env.creatureSpawnChance() * 100f);
        return " · " + (!spawnRateAlone && chance > 0 ? I18n.get(KEY + "biome_spawn_rate", chance)
                : I18n.get(KEY + "biome_no_spawn"));
    }

    /** 刷怪分类色。 */
    private static int spawnCategoryColor(MobCategory cat) {
        // The water-related categories share one color, and any category not listed gets the
        // default color.
        return switch (cat) {
            case MONSTER -> -6407365;
            case CREATURE -> -12617153;
            case AMBIENT -> -8760784;
            case WATER_CREATURE, WATER_AMBIENT, UNDERGROUND_WATER_CREATURE, AXOLOTLS -> -13726837;
            default -> -11776928;
        };
    }

    /** 结构段：两列竖排、分页，可跳结构详情。 */
    private static int drawStructures(GuiGraphics g, Minecraft mc, int x, int y, int right, int mouseX, int mouseY) {
        List<String> structs = VanillaCodexData.structuresInBiome(biomeId);
        if (structs.isEmpty()) return 0;
        int h = head(g, mc, x, y, right, KEY + "biome_structures", CAT_STRUCT);
        int pages = pages(structs.size());
        structurePage = clampPage(structurePage, pages);
        // This is the slice of the full list shown on the current page, at most PER_PAGE entries.
        int from = structurePage * PER_PAGE, to = Math.min(structs.size(), from + PER_PAGE);
        // Items fill the page column by column: `rows` is half the slice rounded up. The left
        // column takes the first `rows` items and the right column the rest. Example: 7 items →
        // rows 4. Left has 0–3 and right has 4–6, so row 3 has no right entry because from + 4 + 3
        // = 7 is not below 7.
        int colW = ((right - x) - IND) / 2, rows = (to - from + 1) / 2;
        for (int r = 0; r < rows; r++) {
            int cy = y + h + r * PITCH_ROW;
            if (!LeiCodexType.fits(cy, PITCH_ROW, clipTop, clipBottom)) continue;
            drawStructureRow(g, mc, structs.get(from + r), x + IND, cy, colW, mouseX, mouseY);
            if (from + rows + r < to)
                drawStructureRow(g, mc, structs.get(from + rows + r), x + IND + colW, cy, colW, mouseX, mouseY);
        }
        // The pager sits below the last row. Rows skipped by the clip window still count toward
        // this position.
        int foot = y + h + Math.max(1, rows) * PITCH_ROW;
        renderPageNav(g, mc, right, LeiCodexType.pagerFootY(foot), pages, structurePage,
                NAV_STRUCT_PREV, NAV_STRUCT_NEXT, mouseX, mouseY);
        return foot - y + LeiCodexType.pagerFootHeight(pages);
    }

    /** 此处出物段：物品格，分页。 */
    private static int drawContents(GuiGraphics g, Minecraft mc, int x, int y, int right, int mouseX, int mouseY) {
        // Unlike structures, these item cells carry no click spans. Only the page arrows are
        // registered.
        List<ItemStack> feats = VanillaCodexData.biomeFeatures(biomeId);
        if (feats.isEmpty()) return 0;
        int h = head(g, mc, x, y, right, KEY + "biome_contents", CAT_CONTENT);
        int pages = pages(feats.size());
        contentPage = clampPage(contentPage, pages);
        int used = drawItemCells(g, mc, x, y, right, h, feats, contentPage, mouseX, mouseY);
        int foot = y + h + used;
        renderPageNav(g, mc, right, LeiCodexType.pagerFootY(foot), pages, contentPage,
                NAV_CONTENT_PREV, NAV_CONTENT_NEXT, mouseX, mouseY);
        // This equals `foot - y` plus the pager footer, the same measure `drawStructures` returns.
        return h + used + LeiCodexType.pagerFootHeight(pages);
    }

    /** 生成物段：物品格，分页。 */
    private static int drawGenerated(GuiGraphics g, Minecraft mc, int x, int y, int right,
                                     LeiBiomeEnv.Env env, int mouseX, int mouseY) {
        // A null environment is treated as having no generated items, and the section is skipped.
        List<ItemStack> gens = env == null ? List.of() : env.generated();
        if (gens.isEmpty()) return 0;
        int h = head(g, mc, x, y, right, KEY + "biome_generates_head", CAT_CONTENT);
        int pages = pages(gens.size());
        generatedPage = clampPage(generatedPage, pages);
        int used = drawItemCells(g, mc, x, y, right, h, gens, generatedPage, mouseX, mouseY);
        int foot = y + h + used;
        renderPageNav(g, mc, right, LeiCodexType.pagerFootY(foot), pages, generatedPage,
                NAV_GENERATED_PREV, NAV_GENERATED_NEXT, mouseX, mouseY);
        return h + used + LeiCodexType.pagerFootHeight(pages);
    }

    /** 两列物品格 + 名称，caller 分页；返回占用高度。 */
    private static int drawItemCells(GuiGraphics g, Minecraft mc, int x, int y, int right, int h,
                                     List<ItemStack> items, int page, int mouseX, int mouseY) {
        // Unlike structures, this grid is row-major: slice item k goes to column k % 2 and row k /
        // 2.
        int from = page * PER_PAGE, to = Math.min(items.size(), from + PER_PAGE);
        // `fw` is half the content width, and rows are one pixel taller than a cell.
        int fw = ((right - x) - IND) / 2, fcell = LeiCodexType.cell(), fpitch = fcell + 1;
        int rowH = LeiCodexType.cellRowHeight();
        for (int i = from; i < to; i++) {
            ItemStack st = items.get(i);
            int col = (i - from) % 2, fy = y + h + ((i - from) / 2) * fpitch;
            if (!LeiCodexType.fits(fy, rowH, clipTop, clipBottom)) continue;
            int fx = x + IND + col * fw;
            // Hovering anywhere in the column-wide cell only recolors the name. No span is
            // registered.
            boolean fh = mouseX >= fx && mouseX < fx + fw && mouseY >= fy && mouseY < fy + fpitch;
            LeiRenderUtil.renderItemCell(g, mc, fx, fy, fcell, st);
            // The name is clipped to the width left after the icon and a 4 px gap, converted to
            // font pixels, with a floor of 8.
            String nm = LeiRenderUtil.clipStyled(mc, bold(st.getHoverName()), Math.max(8, Math.round((fw - fcell - 4) / SCALE_ROW)));
            text(g, mc, bold(Component.literal(nm)).withColor(fh ? KEY_COLOR : VALUE_COLOR), fx + fcell + 3,
                    fy + (fcell - Math.round(9 * SCALE_ROW)) / 2, VALUE_COLOR, SCALE_ROW);
        }
        // Every row but the last takes `fpitch`, and the last takes `rowH`. Example: 5 items → 3
        // rows → 2 * fpitch + rowH.
        return (Math.max(1, (to - from + 1) / 2) - 1) * fpitch + rowH;
    }

    public static boolean mouseClicked(double mx, double my, int button, int bx, int by) {
        // While active, every click is consumed (returns true), including non-left buttons and
        // clicks that hit nothing.
        if (!active) return false;
        if (button != 0) return true;
        // Only left clicks are tested, against the spans from the last frame drawn. The first
        // matching span in registration order wins.
        for (int i = 0; i < segX.size(); i++)
            if (mx >= segX.get(i) && mx < segX.get(i) + segW.get(i) && my >= segY.get(i) && my < segY.get(i) + PITCH_ROW) {
                openSegment(i < segTarget.size() ? segTarget.get(i) : null);
                return true;
            }
        return true;
    }

    /** 分页导航段就地换页；"structure:<id>" 开结构详情，"entity:<id>" 开实体详情。 */
    private static void openSegment(String target) {
        if (target == null || target.isEmpty()) return;
        // 刷怪 分页 导航。
        if (NAV_SPAWN_PREV.equals(target) || NAV_SPAWN_NEXT.equals(target)) {
            // Page arrows only change the index, and the next frame shows the new page. The spawn
            // page count comes from the cached layout.
            spawnPage = clampPage(spawnPage + (NAV_SPAWN_NEXT.equals(target) ? 1 : -1), Math.max(1, spawnPages.size()));
            return;
        }
        // 结构 分页 导航。
        if (NAV_STRUCT_PREV.equals(target) || NAV_STRUCT_NEXT.equals(target)) {
            // The page count is recomputed by querying the structure list again rather than
            // reusing a value from the last frame.
            structurePage = clampPage(structurePage + (NAV_STRUCT_NEXT.equals(target) ? 1 : -1),
                    pages(VanillaCodexData.structuresInBiome(biomeId).size()));
            return;
        }
        // 出物 分页 导航。
        if (NAV_CONTENT_PREV.equals(target) || NAV_CONTENT_NEXT.equals(target)) {
            contentPage = clampPage(contentPage + (NAV_CONTENT_NEXT.equals(target) ? 1 : -1),
                    pages(VanillaCodexData.biomeFeatures(biomeId).size()));
            return;
        }
        // 生成物 分页 导航。
        if (NAV_GENERATED_PREV.equals(target) || NAV_GENERATED_NEXT.equals(target)) {
            // A fresh environment lookup supplies the generated-item count used to clamp the page.
            generatedPage = clampPage(generatedPage + (NAV_GENERATED_NEXT.equals(target) ? 1 : -1),
                    pages(LeiBiomeEnv.of(biomeId).generated().size()));
            return;
        }
        int c = target.indexOf(':');
        // The split happens at the first colon, so the id keeps any later colons. Example:
        // "entity:minecraft:zombie" → kind "entity", id "minecraft:zombie". A target with no colon
        // matches neither kind and does nothing.
        String kind = c > 0 ? target.substring(0, c) : "", id = c > 0 ? target.substring(c + 1) : "";
        // 结构：先压入本群系作返回点，再关本页并打开结构详情。
        if ("structure".equals(kind)) {
            // The biome id is copied before `close()` sets `biomeId` to null, so the return point
            // can still name the biome after this page is closed.
            String biome = biomeId;
            if (biome != null && !biome.isEmpty())
                LeiCodexView.pushDetailReturn("biome:" + biome);
            close();
            LeiStructureDetailView.open(id);
            return;
        }
        // 实体：打开实体详情。
        if ("entity".equals(kind)) LeiCodexDetailView.open(id);
    }

    public static boolean mouseScrolled(double dy) {
        if (!active) return false;
        // Only the sign of `dy` matters: each event moves one PITCH_ROW step, and positive `dy`
        // decreases `scroll`, moving content toward the top.
        int dir = (int) Math.signum(dy);
        if (dir != 0) scroll = LeiCodexType.clampScroll(scroll - dir * PITCH_ROW,
                contentHeight, LeiCodexType.visibleHeight(0));
        return true;
    }
}
