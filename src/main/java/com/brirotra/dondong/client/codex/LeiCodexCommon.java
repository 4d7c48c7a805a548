/*
 * Stateless helpers shared by codex views: a centred, framed section heading with divider lines,
 * and label lookups for entry names and for dimension, creature and namespace plane keys.
 */
package com.brirotra.dondong.client.codex;

import com.brirotra.dondong.client.panel.LeiItemSource;
import com.brirotra.dondong.client.panel.LeiLang;
import com.brirotra.dondong.client.panel.LeiRenderUtil;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * 图鉴各视图共享的无状态辅助操作.
 */
final class LeiCodexCommon {

    private LeiCodexCommon() {}

    /** 标题与两侧分隔线的间距. */
    private static final int DIVIDER_GAP = 4;

    /**
     * 分组标题页眉: 去掉标题原有的框外壳 → 重新加框加粗并居中绘制 → 两侧画分隔线.
     * 只在可见区内时绘制.
     *
     * @return 页眉总高度
     */
    static int headDivider(GuiGraphics graphics, Minecraft mc,
                                   int x, int y, int right, Component title, int color,
                                   int clipTop, int clipBottom) {
        // If the title is already wrapped in the frame open and close strings, they are stripped
        // so framedTitle does not add a second frame. The length check leaves at least one
        // character between them.
        String raw = title.getString().trim();
        String open = LeiRenderUtil.frameOpen().getString();
        String close = LeiRenderUtil.frameClose().getString();
        if (!open.isEmpty() && !close.isEmpty() && raw.length() > open.length() + close.length()
                && raw.startsWith(open) && raw.endsWith(close)) {
            raw = raw.substring(open.length(), raw.length() - close.length()).trim();
        }

        final float scale = 0.45F;
        final float snap = LeiRenderUtil.snappedScale(scale);
        Component framed = LeiRenderUtil.globalBold(
                LeiRenderUtil.framedTitle(Component.literal(raw)).withStyle(ChatFormatting.BOLD));
        // The width is measured at the snapped scale, so the centring matches the size of the
        // drawn text.
        int tw = Math.round(mc.font.width(framed) * snap);
        int ty = y + 3;
        // Math.max keeps the title at x when it is wider than the span.
        int tx = x + Math.max(0, (right - x - tw) / 2);

        // Drawing is skipped outside the clip band, but the height is still returned so the layout
        // below keeps its place.
        if (LeiCodexType.fits(ty, 10, clipTop, clipBottom)) {
            int ly = y + 5;
            if (tx - DIVIDER_GAP > x) graphics.fill(x, ly, tx - DIVIDER_GAP, ly + 1, 0xFFCFE4F5);
            if (tx + tw + DIVIDER_GAP < right)
                graphics.fill(tx + tw + DIVIDER_GAP, ly, right, ly + 1, 0xFFCFE4F5);
            LeiRenderUtil.drawScaledText(graphics, mc, framed, tx, ty, color, scale);
        }
        return 13;
    }

    /** 条目名: 含冒号的 id 风名称交给 {@link LeiLang#prettifyToken}, 否则原样. */
    static String entryName(CodexEntry e) {
        String n = e.name();
        return n.indexOf(':') >= 0 ? LeiLang.prettifyToken(n) : n;
    }

    /** 平面级页眉 label: 维度键 {@code vN} / 生物分类键 {@code cN} / MOD 命名空间. */
    static String groupHeaderLabel(String key) {
        // Example: "v2" gives dimLabel(2) and "c0" gives creatureCatLabel(0); any other key is
        // read as "m:<ns>", and the namespace is taken from index 2.
        if (key.startsWith("v")) return dimLabel(key.charAt(1) - '0');
        if (key.startsWith("c")) return creatureCatLabel(key.charAt(1) - '0');
        return LeiItemSource.modDisplayName(key.substring(2));
    }

    /** 维度平面卡标签: 主世界/下界/末地/其它. */
    static String dimLabel(int d) {
        return switch (d) {
            case 1 -> I18n.get("gui.lazy_enough_items.codex.dim_nether");
            case 2 -> I18n.get("gui.lazy_enough_items.codex.dim_end");
            case 3 -> I18n.get("gui.lazy_enough_items.codex.dim_other");
            default -> I18n.get("gui.lazy_enough_items.codex.dim_overworld");
        };
    }

    /** 生物分类平面卡标签: 怪物/水生/环境/其余归生物. */
    static String creatureCatLabel(int g) {
        // Group 1, and any number that is not 0, 2 or 3, gets the creature label.
        return switch (g) {
            case 0 -> I18n.get("gui.lazy_enough_items.codex.vanilla.cat_monster");
            case 2 -> I18n.get("gui.lazy_enough_items.codex.vanilla.cat_water");
            case 3 -> I18n.get("gui.lazy_enough_items.codex.vanilla.cat_ambient");
            default -> I18n.get("gui.lazy_enough_items.codex.vanilla.cat_creature");
        };
    }
}
