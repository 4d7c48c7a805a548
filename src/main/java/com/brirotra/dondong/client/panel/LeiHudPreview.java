package com.brirotra.dondong.client.panel;

import com.brirotra.dondong.client.codex.LeiStructurePreviewState;
import com.brirotra.dondong.client.event.LeiKeyMapping;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.scores.DisplaySlot;

/**
 * HUD 预览渲染。HUD 没有基类，直接在 GuiGraphics 上用原版 hud 图集画示意。
 *
 * <p>这里的画法不读游戏当前数值，带状态的都是示意，给的是静态方案。
 * 只有物品名随快捷栏切换，它靠自存时间戳定显隐。
 * 是否需要画示意集中在 {@link #needed} 判定。
 */
public final class LeiHudPreview {

    private LeiHudPreview() {}

    private static final ResourceLocation HEART    = ResourceLocation.withDefaultNamespace("hud/heart/full");
    private static final ResourceLocation ARMOR    = ResourceLocation.withDefaultNamespace("hud/armor_full");
    private static final ResourceLocation FOOD     = ResourceLocation.withDefaultNamespace("hud/food_full");
    private static final ResourceLocation AIR      = ResourceLocation.withDefaultNamespace("hud/air");
    private static final ResourceLocation VEHICLE_FULL = ResourceLocation.withDefaultNamespace("hud/heart/vehicle_full");
    private static final ResourceLocation XP_BG    = ResourceLocation.withDefaultNamespace("hud/experience_bar_background");
    private static final ResourceLocation XP_FG    = ResourceLocation.withDefaultNamespace("hud/experience_bar_progress");
    private static final ResourceLocation BOSS_BG  = ResourceLocation.withDefaultNamespace("boss_bar/pink_background");
    private static final ResourceLocation BOSS_FG  = ResourceLocation.withDefaultNamespace("boss_bar/pink_progress");
    private static final ResourceLocation CROSSHAIR            = ResourceLocation.withDefaultNamespace("hud/crosshair");
    private static final ResourceLocation CROSSHAIR_ATTACK_FULL = ResourceLocation.withDefaultNamespace("hud/crosshair_attack_indicator_full");
    private static final ResourceLocation JUMP_BG  = ResourceLocation.withDefaultNamespace("hud/jump_bar_background");
    private static final ResourceLocation JUMP_FG  = ResourceLocation.withDefaultNamespace("hud/jump_bar_progress");
    private static final ResourceLocation EFFECT_BG = ResourceLocation.withDefaultNamespace("hud/effect_background");

    private static final int STATUS_W = 182;
    private static final int ICON = 9;
    private static final int STEP = 8;
    private static final int ICONS_PER_ROW = 10;
    private static final int XP_H = 5;
    private static final int BAR_H = 5;
    private static final int MAX_HEARTS = 7;
    private static final int CHAT_LINES = 2;

    /** 聊天静默多久收起。 */
    private static final long CHAT_FADE_MS = 11_000L;
    /** Boss 条最后一次标记后的停留时长，避免刷新间隙一闪就没了。 */
    private static final long BOSS_VISIBLE_MS = 500L;
    /** 切换快捷栏后物品名显示多久。 */
    private static final long ITEM_NAME_MS = 2_000L;

    /**
     * Starting far in the past makes now minus this exceed every duration above, so chat, boss and
     * item name count as faded before any mark, while the subtraction stays within long range.
     */
    private static long lastChatMs = -4611686018427387904L;
    private static long lastBossMs = -4611686018427387904L;
    /**
     * -1 means no hotbar slot has been seen yet, which itemNameStamp treats as a first sighting.
     */
    private static int lastSlot = -1;
    private static long lastSlotMs = -4611686018427387904L;

    /** 聊天来一条就顶一下，静默 {@link #CHAT_FADE_MS} 后才收起。 */
    public static void markChat() {
        lastChatMs = System.currentTimeMillis();
    }

    /** Boss 条在画时就顶一下。 */
    public static void markBoss() {
        lastBossMs = System.currentTimeMillis();
    }

    private static final int COLOR_TEXT = 0xFFFFFFFF;
    private static final int COLOR_SCORE = 0xFFFF5555;
    private static final int COLOR_CHAT_BG = 0x55000000;
    private static final int COLOR_PANEL_BG = 0x66000000;
    private static final int COLOR_ROW_ALT = 0x22FFFFFF;

    private static final int CENTER_DIV = 2;
    private static final int INNER_PAD = 2;
    private static final int NAME_INDEX_BASE = 2;
    private static final int EDGE_INSET = 3;
    private static final int ITEM_OFFSET = EDGE_INSET + 1;

    /** 行高。 */
    private static final int ROW_LINE_STEP = 9;
    /** 状态行第二行的 y 偏移。 */
    private static final int SECOND_LINE_Y = 10;
    /** 投影状态条的行距。与 {@link #SECOND_LINE_Y} 无关，别把两个名字叫成同一个数。 */
    private static final int PROJECTION_LINE_STEP = 11;

    private static final int CROSSHAIR_SIZE = 15;
    private static final int ATTACK_SIZE = 16;
    /** 攻击指示器画在十字准星下方的 y。 */
    private static final int ATTACK_Y = 18;

    private static final int COLOR_PROJECTION_BG = 0x88000000;
    private static final int COLOR_PROJECTION_TEXT = 0xFFB0C4D8;

    /** 真模块此刻不在屏上时返回 true，即需要画示意。 */
    public static boolean needed(HudTarget target, Minecraft mc) {
        if (mc == null || mc.player == null || mc.level == null || !(target instanceof LeiHudModules.Mod m)) {
            return false;
        }
        long now = System.currentTimeMillis();
        return switch (m) {
            case HOTBAR, PANEL -> false;
            case STATUS -> mc.gameMode == null || !mc.gameMode.canHurtPlayer();
            case XP -> mc.gameMode == null || !mc.gameMode.hasExperience() || mc.player.jumpableVehicle() != null;
            // Needed once 2 s have passed since the last hotbar slot change; calling itemNameStamp
            // here is also what notices the change.
            case ITEM_NAME -> now - itemNameStamp(mc) >= ITEM_NAME_MS;
            case MOUNT -> mc.player.jumpableVehicle() == null;
            case CHAT -> now - lastChatMs >= CHAT_FADE_MS;
            // The boss bar counts as present for 500 ms after each markBoss.
            case BOSS -> now - lastBossMs >= BOSS_VISIBLE_MS;
            // Only the sidebar display slot is checked.
            case SCOREBOARD -> mc.level.getScoreboard().getDisplayObjective(DisplaySlot.SIDEBAR) == null;
            // The player list counts as open only while its key is held.
            case TAB -> mc.options == null || !mc.options.keyPlayerList.isDown();
            case CROSSHAIR -> true;
            case JUMP -> mc.player.jumpableVehicle() == null;
            case EFFECTS -> mc.player.getActiveEffects().isEmpty();
            case MESSAGE, SUBTITLE -> true;
            case PROJECTION -> !LeiStructurePreviewState.active();
            case HINT -> !LeiHints.active();
        };
    }

    /** 快捷栏选中槽变化时记下时间；首次见到时记成已过期，不弹物品名。 */
    private static long itemNameStamp(Minecraft mc) {
        int slot = mc.player.getInventory().selected;
        // A change is noticed only when this runs, so the stamp marks the first check after the
        // switch, not the switch itself.
        if (slot != lastSlot) {
            lastSlotMs = lastSlot < 0 ? System.currentTimeMillis() - 4000L : System.currentTimeMillis();
            lastSlot = slot;
        }
        return lastSlotMs;
    }

    /** 按模块的布局框和缩放画出示意。 */
    public static void render(GuiGraphics g, Minecraft mc, HudTarget target, int screenWidth, int screenHeight) {
        if (!(target instanceof LeiHudModules.Mod m)) {
            return;
        }
        // box gives the top-left corner in box[0] and box[1]; effectiveScale gives the factor
        // applied below.
        int[] box = LeiHudModules.box(m, screenWidth, screenHeight);
        float s = LeiHudModules.effectiveScale(m, screenWidth, screenHeight);
        // The push and pop bracket the translate and scale so they do not leak into later drawing
        // on the same GuiGraphics.
        g.pose().pushPose();
        g.pose().translate(box[0], box[1], 0);
        g.pose().scale(s, s, 1f);
        // 示意一律按出厂尺寸画，缩放只作用在最外层一次，画法里不掺和。
        switch (m) {
            case PANEL -> { /* 面板自己绘制 */ }
            case CROSSHAIR -> crosshair(g, m.w);
            case STATUS -> status(g);
            case JUMP -> jump(g, m.w);
            case CHAT -> chat(g, mc, m.w);
            case HOTBAR -> { /* 热键条不画示意 */ }
            case EFFECTS -> effects(g, mc);
            case BOSS -> boss(g, mc, m.w);
            case XP -> xp(g, mc, m.w);
            case MOUNT -> mount(g, m.w);
            case ITEM_NAME -> itemName(g, mc, m.w);
            case TAB -> tab(g, mc, m.w, m.h);
            case SCOREBOARD -> scoreboard(g, mc, m.w);
            case MESSAGE -> overline(g, mc, m.w, "gui.lazy_enough_items.workshop.preview.message");
            case SUBTITLE -> overline(g, mc, m.w, "gui.lazy_enough_items.workshop.preview.subtitle");
            // Drawn at the translated origin, so the band's background starts 2 px up and left of
            // the box.
            case PROJECTION -> drawStructureProjection(g, mc, 0, 0);
            case HINT -> hint(g, mc);
        }
        g.pose().popPose();
    }

    /** 十字准星 15×15 居中，攻击指示器在其下方。 */
    private static void crosshair(GuiGraphics g, int width) {
        // Centred horizontally: for a width of 15, x is 0; for 31, x is 8.
        g.blitSprite(CROSSHAIR, (width - CROSSHAIR_SIZE) / 2, 0, CROSSHAIR_SIZE, CROSSHAIR_SIZE);
        g.blitSprite(CROSSHAIR_ATTACK_FULL, (width - ATTACK_SIZE) / 2, ATTACK_Y, ATTACK_SIZE, ATTACK_SIZE);
    }

    /** 示意七成蓄力，假数值。 */
    private static void jump(GuiGraphics g, int width) {
        g.blitSprite(JUMP_BG, 0, 0, width, BAR_H);
        // Draws the left part of the progress sprite, stretched to the bar width: for width 182,
        // Math.round(127.4) gives 127 px of fill.
        g.blitSprite(JUMP_FG, width, BAR_H, 0, 0, 0, 0, Math.round(width * 0.7f), BAR_H);
    }

    private static void effects(GuiGraphics g, Minecraft mc) {
        // Two fixed effect slots, 26 px apart, leaving a 2 px gap between the 24 px backgrounds.
        for (int i = 0; i < 2; i++) {
            int x = i * 26;
            g.blitSprite(EFFECT_BG, x, 0, 24, 24);
            // The 4 px inset centres a 16 px item in the 24 px background.
            g.renderItem(new ItemStack(i == 0 ? Items.SUGAR : Items.GOLDEN_APPLE), x + ITEM_OFFSET, ITEM_OFFSET);
        }
    }

    /** 两行提示示意，借 {@link LeiHints} 的画法。 */
    private static void hint(GuiGraphics g, Minecraft mc) {
        java.util.List<net.minecraft.network.chat.Component> lines = java.util.List.of(
                Component.translatable("gui.lazy_enough_items.workshop.preview.hint_1"),
                Component.translatable("gui.lazy_enough_items.workshop.preview.hint_2"));
        LeiHints.drawBand(g, mc, 0, 0, lines, null);
    }

    /** 居中单行文字。 */
    private static void overline(GuiGraphics g, Minecraft mc, int width, String key) {
        // Drawn at y 1 in fixed opaque white, the same value as COLOR_TEXT.
        g.drawCenteredString(mc.font, Component.translatable(key), width / CENTER_DIV, 1, 0xFFFFFFFF);
    }

    /**
     * 投影状态条：方块数与缩放百分比，下一行是切换按键提示。
     */
    public static void drawStructureProjection(GuiGraphics g, Minecraft mc, int x, int y) {
        int blocks = LeiStructurePreviewState.blocks().size();
        // The scale is shown as a rounded percentage, so 1.25 becomes 125.
        int pct = Math.round(LeiStructurePreviewState.scale() * 100f);
        Component line1 = Component.translatable("gui.lazy_enough_items.hud.projection.title", blocks, pct);
        Component key = com.brirotra.dondong.client.event.LeiKeyMapping.TOGGLE.getTranslatedKeyMessage();
        Component line2 = Component.translatable("gui.lazy_enough_items.hud.projection.hint", key);
        int w1 = mc.font.width(line1);
        int w2 = mc.font.width(line2);
        // The band is 4 px wider than the longer line. With widths 80 and 100 it runs from x-2 to
        // x+104.
        int w = Math.max(w1, w2) + 4;
        // Covers two rows of PROJECTION_LINE_STEP, ending 22 px below y after starting 2 px above
        // it.
        g.fill(x - 2, y - 2, x + w, y + PROJECTION_LINE_STEP * 2, COLOR_PROJECTION_BG);
        g.drawString(mc.font, line1, x, y, COLOR_TEXT, true);
        g.drawString(mc.font, line2, x, y + PROJECTION_LINE_STEP, COLOR_PROJECTION_TEXT, true);
    }

    private static void status(GuiGraphics g) {
        // Ten icons per row spaced 8 px apart, so neighbouring 9 px icons overlap by 1 px.
        for (int i = 0; i < ICONS_PER_ROW; i++) {
            g.blitSprite(ARMOR, i * STEP, 0, ICON, ICON);
            g.blitSprite(HEART, i * STEP, SECOND_LINE_Y, ICON, ICON);
            // The right-hand icons mirror the left ones, counting leftward from STATUS_W - ICON =
            // 173. The tenth sits at x 101, while the tenth left icon ends at 81.
            g.blitSprite(AIR, STATUS_W - ICON - i * STEP, 0, ICON, ICON);
            g.blitSprite(FOOD, STATUS_W - ICON - i * STEP, SECOND_LINE_Y, ICON, ICON);
        }
    }

    private static void xp(GuiGraphics g, Minecraft mc, int width) {
        g.blitSprite(XP_BG, 0, 0, width, XP_H);
        // Same partial-sprite draw as jump, filled to 60 %.
        g.blitSprite(XP_FG, width, XP_H, 0, 0, 0, 0, Math.round(width * 0.6f), XP_H);
    }

    private static void mount(GuiGraphics g, int width) {
        // Counts the hearts that fit, since n icons need (n-1)*8+9 px. Width 30 gives (30+8-9)/8 =
        // 3, and the count is capped at MAX_HEARTS.
        int n = Math.min(MAX_HEARTS, (width + STEP - ICON) / STEP);
        for (int i = 0; i < n; i++) {
            g.blitSprite(VEHICLE_FULL, i * STEP, 0, ICON, ICON);
        }
    }

    private static void itemName(GuiGraphics g, Minecraft mc, int width) {
        g.drawCenteredString(mc.font, Component.translatable("gui.lazy_enough_items.panel_adjust.module_item_name"),
                width / CENTER_DIV, 2, COLOR_TEXT);
    }

    /** 聊天示意两行，带半透明衬底。 */
    private static void chat(GuiGraphics g, Minecraft mc, int width) {
        for (int i = 0; i < CHAT_LINES; i++) {
            // Rows sit at y 40 and 50, each with a backing strip from y-1 to y+9.
            int y = 40 + i * 10;
            g.fill(0, y - 1, width, y + 9, COLOR_CHAT_BG);
            g.drawString(mc.font, Component.translatable(
                    "gui.lazy_enough_items.workshop.preview.chat." + (i + 1)), 1, y, COLOR_TEXT, true);
        }
    }

    private static void boss(GuiGraphics g, Minecraft mc, int width) {
        g.drawCenteredString(mc.font, Component.translatable("gui.lazy_enough_items.workshop.preview.boss"),
                width / CENTER_DIV, 0, COLOR_TEXT);
        g.blitSprite(BOSS_BG, 0, 10, width, BAR_H);
        // The fill row sits at y 10, under the title, 60 % long.
        g.blitSprite(BOSS_FG, width, BAR_H, 0, 0, 0, 10, Math.round(width * 0.6f), BAR_H);
    }

    private static void scoreboard(GuiGraphics g, Minecraft mc, int width) {
        // The board is at most 110 px wide and right-aligned in the module box; for width 150, x0
        // is 40.
        int w = Math.min(width, 110);
        int x0 = width - w;
        int rows = 3;
        // The height fits a title row and three score rows: 4 + 9 * 4 = 40.
        g.fill(x0, 0, x0 + w, 4 + 9 * (rows + 1), COLOR_PANEL_BG);
        g.drawCenteredString(mc.font, Component.translatable("gui.lazy_enough_items.panel_adjust.module_scoreboard"),
                x0 + w / CENTER_DIV, 1, COLOR_TEXT);
        for (int i = 0; i < rows; i++) {
            int y = 13 + i * 9;
            // Odd rows get a light stripe so the shading alternates.
            if (i % 2 == 1) {
                g.fill(x0, y - 1, x0 + w, y + 9, COLOR_ROW_ALT);
            }
            // Player numbers start at NAME_INDEX_BASE, giving 2, 3 and 4. Scores count down 3, 2,
            // 1 and are right-aligned EDGE_INSET px from the right edge.
            g.drawString(mc.font, playerName(i + NAME_INDEX_BASE), x0 + INNER_PAD, y, COLOR_TEXT, true);
            String score = String.valueOf(rows - i);
            g.drawString(mc.font, score, x0 + w - EDGE_INSET - mc.font.width(score), y, COLOR_SCORE, true);
        }
    }

    private static void tab(GuiGraphics g, Minecraft mc, int width, int height) {
        // Unlike the scoreboard, the tab list fills the whole module box, using both width and
        // height.
        g.fill(0, 0, width, height, COLOR_PANEL_BG);
        g.drawCenteredString(mc.font, Component.translatable("gui.lazy_enough_items.workshop.preview.tab"),
                width / CENTER_DIV, INNER_PAD, COLOR_TEXT);
        // Four rows at y 14, 24, 34 and 44, named players 1 to 4.
        for (int i = 0; i < 4; i++) {
            int y = 14 + i * 10;
            if (i % 2 == 1) {
                g.fill(0, y - 1, width, y + 9, COLOR_ROW_ALT);
            }
            g.drawString(mc.font, playerName(i + 1), 3, y, COLOR_TEXT, true);
        }
    }

    private static Component playerName(int index) {
        return Component.translatable("gui.lazy_enough_items.workshop.preview.player", index);
    }

}
