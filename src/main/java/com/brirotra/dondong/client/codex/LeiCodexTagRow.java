/*
 * Draws one scaled line of framed, colored, bold tags clipped to a pixel budget, and on hover
 * shows a tooltip that lists tags grouped by axis. The Set overloads sort tags with orderedTags
 * (axis order, then axis label, then tag label) before drawing. tagRow styles each tag, and
 * tagRowOf joins the entries' plain text with TAG_SEP, clips it with LeiRenderUtil.clipByScript,
 * then walks the clipped text entry by entry to restore each entry's style. The tooltip holds the
 * hover tags not shown in the row, plus every row tag when the row was clipped, followed by the
 * caller's extra lines. renderOf skips row building and takes an already built row.
 */
package com.brirotra.dondong.client.codex;

import com.brirotra.dondong.client.panel.LeiLang;
import com.brirotra.dondong.client.panel.LeiRenderUtil;
import com.brirotra.dondong.client.panel.LeiTagAxes;
import com.brirotra.dondong.client.panel.LeiTagLabels;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/** 生物图鉴视图的轴感知标签行。LeiTagAxes 管轴序/标签，本类管色。 */
public final class LeiCodexTagRow {
    /**
     * Serves both as the joiner and as the marker tagRowOf searches for when splitting clipped
     * text back into entries, so rowTruncated, tagRowOf and tooltip must all use this same string.
     */
    public static final String TAG_SEP = " · ";

    private LeiCodexTagRow() {}

    /** 按轴排序后渲染标签行；hoverBand 时弹出 tooltip。 */
    public static void render(GuiGraphics graphics, Minecraft mc, int x, int y, Set<String> tags, int right, int mouseX, int mouseY, boolean hoverBand, List<net.minecraft.network.chat.Component> extra) {
        // Here the hover set is the same set the row came from, so outsideRow yields nothing and
        // the tooltip lists tags only when the row is clipped.
        render(graphics, mc, x, y, orderedTags(tags), tags, right, mouseX, mouseY, hoverBand, extra);
    }

    public static void render(GuiGraphics graphics, Minecraft mc, int x, int y, Set<String> tags, int right, int mouseX, int mouseY, boolean hoverBand) {
        render(graphics, mc, x, y, tags, right, mouseX, mouseY, hoverBand, null);
    }

    /** 标签行渲染；hover 时 tooltip 列出行外的 tag（行被截断时并入行内全部 tag），再接可选的 extra。 */
    public static void render(GuiGraphics graphics, Minecraft mc, int x, int y, List<String> rowTags, Set<String> hoverTags, int right, int mouseX, int mouseY, boolean hoverBand, List<net.minecraft.network.chat.Component> extra) {
        // A null row list draws as an empty row; the budget is right minus x in on-screen pixels,
        // before the scale is undone.
        LeiRenderUtil.drawScaledText(graphics, mc, tagRow(mc, rowTags == null ? List.of() : rowTags, right - x), x, y, 0xFF413F54, LeiCodexType.SCALE_HEAD);
        if (!hoverBand) return;
        Set<String> add = outsideRow(rowTags, hoverTags);
        // 行被截断时，行内的 tag 也一并列入 tooltip
        if (rowTruncated(mc, rowTags, right - x)) { add = new java.util.LinkedHashSet<>(add); add.addAll(rowTags); }
        // tooltip returns a new ArrayList, so appending extra does not touch shared state.
        List<net.minecraft.network.chat.Component> tl = tooltip(add);
        if (extra != null) tl.addAll(extra);
        // Nothing is drawn when there are no tags to list and no extra lines.
        if (tl.isEmpty()) return;
        LeiRenderUtil.renderTooltip(graphics, mc, tl, Optional.empty(), mouseX, mouseY);
    }

    /** hover 收集 = 全集 − 本行显示的 tag。 */
    private static Set<String> outsideRow(List<String> rowTags, Set<String> all) {
        Set<String> out = new java.util.LinkedHashSet<>();
        if (all == null || all.isEmpty()) return out;
        // The row is copied into a set so each contains check is a hash lookup instead of a list
        // scan.
        Set<String> row = rowTags == null ? Set.of() : new java.util.LinkedHashSet<>(rowTags);
        // Null tags are skipped, and tags already shown in the row are left out.
        for (String tag : all) if (tag != null && !row.contains(tag)) out.add(tag);
        return out;
    }

    /** 行文本经 clipByScript 裁切后是否有损。 */
    private static boolean rowTruncated(Minecraft mc, List<String> rowTags, int budgetPx) {
        // These are the cases where tagRowOf returns an empty row without clipping, so they count
        // as not truncated.
        if (rowTags == null || rowTags.isEmpty() || budgetPx <= 0) return false;
        StringBuilder plain = new StringBuilder();
        for (int i = 0; i < rowTags.size(); i++) {
            if (i > 0) plain.append(TAG_SEP);
            // Builds the same plain text that tagRowOf gets from the entries' getString, so both
            // methods reach the same clip decision.
            plain.append(framedTag(rowTags.get(i)));
        }
        String text = plain.toString();
        // Same conversion as tagRowOf: for example, 90 px at SCALE_HEAD 0.45 gives an unscaled
        // budget of 200.
        int budget = Math.max(1, (int) (budgetPx / LeiCodexType.SCALE_HEAD));
        return !LeiRenderUtil.clipByScript(mc, text, budget).equals(text);
    }

    /** 已拼好行的渲染；hover 时 tooltip 列出 hoverTags，再接可选的 extra。 */
    public static void renderOf(GuiGraphics graphics, Minecraft mc, int x, int y, net.minecraft.network.chat.Component row, Set<String> hoverTags, int mouseX, int mouseY, boolean hoverBand, List<net.minecraft.network.chat.Component> extra) {
        LeiRenderUtil.drawScaledText(graphics, mc, row, x, y, 0xFF413F54, LeiCodexType.SCALE_HEAD);
        if (!hoverBand) return;
        List<net.minecraft.network.chat.Component> tl = tooltip(hoverTags);
        if (extra != null) tl.addAll(extra);
        if (tl.isEmpty()) return;
        LeiRenderUtil.renderTooltip(graphics, mc, tl, Optional.empty(), mouseX, mouseY);
    }

    /**
     * Returns the segment between the first and second slash: "camp/hostile" gives "hostile",
     * "a/b/c" gives "b", and a tag with no slash is returned whole.
     */
    public static String tagValue(String tag) {
        int slash = tag.indexOf('/');
        if (slash < 0) return tag;
        int cut = tag.indexOf('/', slash + 1);
        return cut < 0 ? tag.substring(slash + 1) : tag.substring(slash + 1, cut);
    }

    /** tag 显示名：LeiTagLabels 登记名优先，否则清洗 tag 值。 */
    public static String tagLabel(String tag) {
        String hit = LeiTagLabels.labelOf(tag);
        // An empty label from LeiTagLabels means the tag is unregistered, so the prettified tag
        // value is shown instead.
        return hit.isEmpty() ? LeiLang.prettifyToken(tagValue(tag)) : hit;
    }

    /** 标签行 tag 外框：括号取自 lang，缺省回落「」。 */
    private static String framedTag(String tag) {
        String open = LeiLang.getOrNull("gui.lazy_enough_items.punct.frame_open");
        String close = LeiLang.getOrNull("gui.lazy_enough_items.punct.frame_close");
        // Each bracket falls back on its own, so a lang file that sets only one of the two keys
        // still yields a full frame.
        return (open == null ? "「" : open) + tagLabel(tag) + (close == null ? "」" : close);
    }

    /** 按轴着色；阵营轴再按值区分。 */
    public static int tagColor(String tag) {
        // String.valueOf turns a null axis into "null", which matches no case and takes the
        // default grey.
        return switch (String.valueOf(LeiTagAxes.axisOf(tag))) {
            case "camp" -> switch (tagValue(tag)) {
                // Boss tags share the hostile red.
                case "hostile", "boss" -> 0xFFB85C5C;
                case "passive" -> 0xFF5A9E5A;
                case "neutral" -> 0xFF3E82AC;
                default -> 0xFF413F54;
            };
            case "dimension" -> 0xFF3E82AC;
            case "climate" -> 0xFFA85A1E;
            case "terrain" -> 0xFF3F7A3F;
            case "function" -> 0xFF7A5230;
            case "trait" -> 0xFF2E8B8B;
            case "family" -> 0xFF8A6A0F;
            case "interact" -> 0xFF6B5CA5;
            default -> 0xFF413F54;
        };
    }

    /** 按 MobCategory 取族群底色：敌对 / 生物 / 环境 / 水系。 */
    public static int categoryColor(net.minecraft.world.entity.MobCategory cat) {
        // A null category gets the same grey as any category the switch does not list.
        if (cat == null) return 0xFF4C4C60;
        return switch (cat) {
            case MONSTER -> 0xFF9E3B3B;
            case CREATURE -> 0xFF3F7A3F;
            case AMBIENT -> 0xFF7A5230;
            // All four water-related categories share one teal.
            case WATER_CREATURE, WATER_AMBIENT, UNDERGROUND_WATER_CREATURE, AXOLOTLS -> 0xFF2E8B8B;
            default -> 0xFF4C4C60;
        };
    }

    public static java.util.List<String> orderedTags(Set<String> tags) {
        var out = new java.util.ArrayList<String>();
        // Null and blank tags are dropped, and a new mutable list is returned even for null input.
        if (tags != null) for (String t : tags) if (t != null && !t.isBlank()) out.add(t);
        // 轴序 → 轴名 → tag 名
        out.sort(java.util.Comparator.comparingInt(LeiTagAxes::axisOrder)
            .thenComparing(LeiTagAxes::axisLabel)
            .thenComparing(LeiCodexTagRow::tagLabel));
        return out;
    }

    /** 每个 tag 加框、着色、加粗后交给 tagRowOf 拼行。 */
    public static net.minecraft.network.chat.MutableComponent tagRow(net.minecraft.client.Minecraft mc, java.util.List<String> tags, int budgetPx) {
        java.util.List<net.minecraft.network.chat.Component> entries = new java.util.ArrayList<>();
        if (tags != null) for (String tag : tags) {
            // Each entry's style carries its axis color and bold; tagRowOf copies that style onto
            // whatever part of the label survives clipping.
            entries.add(net.minecraft.network.chat.Component.literal(framedTag(tag)).withColor(tagColor(tag)).withStyle(net.minecraft.ChatFormatting.BOLD));
        }
        return tagRowOf(mc, entries, budgetPx);
    }

    /** 把已拼好的条目以 · 连成一行；超出预算时按字素裁切，按条目还原样式并补省略号。 */
    public static net.minecraft.network.chat.MutableComponent tagRowOf(net.minecraft.client.Minecraft mc, java.util.List<net.minecraft.network.chat.Component> entries, int budgetPx) {
        // The empty root carries the base color, and every appended child sets its own style.
        var row = net.minecraft.network.chat.Component.literal("").withColor(0xFF413F54);
        // An empty row is returned unclipped, with no ellipsis.
        if (entries == null || entries.isEmpty() || budgetPx <= 0) return row;
        StringBuilder plain = new StringBuilder();
        for (int i = 0; i < entries.size(); i++) {
            if (i > 0) plain.append(TAG_SEP);
            plain.append(entries.get(i).getString());
        }
        String plainText = plain.toString();
        // 预算换算为缩放前的像素
        int budget = Math.max(1, (int) (budgetPx / LeiCodexType.SCALE_HEAD));
        String clipped = LeiRenderUtil.clipByScript(mc, plainText, budget);
        boolean cut = !plainText.equals(clipped);
        String body = cut ? clipped.substring(0, clipped.length() - 1) : clipped; // 去串尾 … 再按条目还原着色
        // pos is the offset into the clipped body; the loop stops once the body is used up, so
        // entries past the cut are not drawn.
        for (int i = 0, pos = 0; i < entries.size() && pos < body.length(); i++) {
            if (i > 0) {
                // If clipping falls inside a separator, the partial separator is not drawn and the
                // loop ends.
                if (!body.startsWith(TAG_SEP, pos)) break;
                row.append(net.minecraft.network.chat.Component.literal(TAG_SEP).withColor(0xFF99A1AC));
                pos += TAG_SEP.length();
                // A separator that ends the body is kept, but no entry follows it.
                if (pos >= body.length()) break;
            }
            String label = entries.get(i).getString();
            String piece;
            // The whole label fits inside the body, so it is drawn in full.
            if (pos + label.length() <= body.length() && body.startsWith(label, pos)) piece = label; // 整条画出
            else { // 被裁的条目只画剩下的部分
                // The clipped label keeps only the characters left in the body: with 3 characters
                // left and a 5-character label, its first 3 are drawn in the entry's style.
                int n = Math.min(label.length(), body.length() - pos);
                piece = body.startsWith(label, pos) ? label : label.substring(0, n);
            }
            // getStyle carries the entry's color and bold onto the piece, which is how styling
            // survives flattening to plain text.
            row.append(net.minecraft.network.chat.Component.literal(piece).withStyle(entries.get(i).getStyle()));
            pos += piece.length();
        }
        // The ellipsis removed from the body is added back in separator grey, not in the clipped
        // entry's color.
        if (cut) row.append(net.minecraft.network.chat.Component.literal("…").withColor(0xFF99A1AC));
        return row;
    }

    /** tag 悬浮说明：按轴分行，行首为轴名。 */
    public static java.util.List<net.minecraft.network.chat.Component> tooltip(Set<String> tags) {
        java.util.List<net.minecraft.network.chat.Component> out = new java.util.ArrayList<>();
        java.util.LinkedHashMap<String, java.util.List<String>> groups = new java.util.LinkedHashMap<>();
        // Iterating the sorted list fills the insertion-ordered map, so tooltip lines follow axis
        // order; tags with no axis share a null key.
        for (String tag : orderedTags(tags)) groups.computeIfAbsent(LeiTagAxes.axisOf(tag), k -> new java.util.ArrayList<>()).add(tag);
        for (var g : groups.entrySet()) {
            var line = net.minecraft.network.chat.Component.literal("");
            // The axis-less group takes its header from the lang "tag_other" key; any other group
            // takes the axis label of its first tag.
            String head = g.getKey() == null ? LeiLang.getOrNull("gui.lazy_enough_items.codex.vanilla.tag_other") : LeiTagAxes.axisLabel(g.getValue().get(0));
            // If the header is missing or blank, the line starts directly with the tags.
            if (head != null && !head.isBlank()) line.append(net.minecraft.network.chat.Component.literal(head + LeiLang.getOr("gui.lazy_enough_items.punct.axis_sep", ": ")).withColor(0xFF99A1AC));
            for (int i = 0; i < g.getValue().size(); i++) {
                if (i > 0) line.append(net.minecraft.network.chat.Component.literal(TAG_SEP).withColor(0xFF99A1AC));
                line.append(net.minecraft.network.chat.Component.literal(tagLabel(g.getValue().get(i))).withColor(tagColor(g.getValue().get(i))));
            }
            out.add(line);
        }
        return out;
    }
}
