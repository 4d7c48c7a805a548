/*
 * A client-side overlay for editing the metadata of one item; all its state is static, so only one
 * overlay can be open at a time. open takes a one-count copy of the stack and starts in tag mode.
 * keyPressed and charTyped fill an input buffer of up to 96 characters. submit then either sends a
 * tag as a "lei tag" command, which needs debug mode, or stores a note in LeiPlayerMetaStore and
 * rebuilds LeiMetaEngine. render draws the item's lei: tags and the player's notes as rows and
 * records each row's box and payload. mouseClicked hit-tests the boxes from the last frame to
 * remove the matching tag or note.
 */
package com.brirotra.dondong.client.lei;

import com.brirotra.dondong.client.debug.LeiDebugMode;
import com.brirotra.dondong.client.panel.LeiHints;
import com.brirotra.dondong.client.panel.LeiRenderUtil;
import com.brirotra.dondong.lei.data.ItemRef;
import com.brirotra.dondong.lei.data.MetaEntry;
import com.brirotra.dondong.lei.data.MetaEntryBuilder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.slf4j.LoggerFactory;

public final class LeiMetaEditView {
    private enum Mode { TAG, NOTE }

    /**
     * Overlay state shared by every static method; close resets all of it except mode, which open
     * resets.
     */
    private static boolean active = false;
    private static ItemRef targetRef = null;
    private static ItemStack targetStack = ItemStack.EMPTY;
    private static Mode mode = Mode.TAG;
    private static final StringBuilder input = new StringBuilder();
    /**
     * Parallel lists: entry i of hoverRows holds {left, right, top, bottom} for row i, and entry i
     * of rowPayload holds {kind, value}. render refills both every frame, so they stay the same
     * length.
     */
    private static final List<int[]> hoverRows = new ArrayList<>();
    private static final List<String[]> rowPayload = new ArrayList<>();
    private static final int OVERLAY_BACK_H = 132;
    private static final int OVERLAY_BACK_COLOR = 0xF01B1B1B;
    private static final int OVERLAY_HOVER_COLOR = 0x40FFFFFF;
    private static final int OVERLAY_TEXT_INSET_X = 4;
    private static final int OVERLAY_TEXT_INSET_Y = 5;
    private static final int OVERLAY_LINE_STEP = 10;
    private static final int OVERLAY_ROWS_BOTTOM = 120;
    private static final int OVERLAY_ROW_RIGHT_INSET = 8;
    private static final int OVERLAY_ROW_TEXT_INSET = 2;
    private static final int OVERLAY_HOVER_PAD = 1;
    private static final int OVERLAY_HOVER_H = 8;

    private LeiMetaEditView() {
    }

    public static boolean active() {
        return active;
    }

    public static void open(ItemStack stack) {
        ItemRef ref = LeiMetaBridge.refOf(stack);
        // A stack that LeiMetaBridge cannot map to a ref leaves the overlay closed and its state
        // unchanged.
        if (ref == null) return;
        active = true;
        targetRef = ref;
        // The copy keeps later changes to the caller's stack out of the overlay, and its count is
        // forced to 1.
        targetStack = stack.copy();
        targetStack.setCount(1);
        mode = Mode.TAG;
        input.setLength(0);
    }

    public static void close() {
        active = false;
        targetRef = null;
        targetStack = ItemStack.EMPTY;
        input.setLength(0);
        hoverRows.clear();
        rowPayload.clear();
    }

    /**
     * Returns true when the key was consumed. While the overlay is inactive every key returns
     * false, and while it is active any key not listed here also returns false, so the screen can
     * still handle those.
     */
    public static boolean keyPressed(int keyCode) {
        if (!active) return false;
        switch (keyCode) {
            case 256:
                close();
                return true;
            case 257:
            case 335:
                submit();
                return true;
            case 258:
                // Leaving tag mode is always allowed, but switching from note mode back to tag
                // mode needs debug mode. A successful switch clears the half-typed input.
                if (mode == Mode.NOTE && !tagsAllowed()) {
                    denyAdmin();
                    return true;
                }
                mode = (mode == Mode.TAG) ? Mode.NOTE : Mode.TAG;
                input.setLength(0);
                return true;
            case 259:
                // Deleting from an empty buffer is a no-op, but the key is still consumed.
                if (input.length() > 0) input.setLength(input.length() - 1);
                return true;
            default:
                return false;
        }
    }

    /**
     * While the overlay is active, every character is consumed, even a rejected one. Characters
     * below space and character 127 are dropped silently. A 97th printable character shows the
     * limit hint with 96 as its argument and is not added.
     */
    public static boolean charTyped(char ch) {
        if (!active) return false;
        if (ch >= ' ' && ch != 127) {
            if (input.length() < 96) {
                input.append(ch);
                return true;
            }
            LeiHints.show("gui.lazy_enough_items.workshop.tags.desc_limit_tip", 96);
        }
        return true;
    }

    /**
     * Input that is empty after trimming does nothing and leaves the buffer untouched. Otherwise
     * the buffer is cleared in every branch, including when tag mode is denied.
     */
    private static void submit() {
        String text = input.toString().trim();
        if (text.isEmpty() || targetRef == null) return;
        if (mode == Mode.TAG) {
            if (!tagsAllowed()) {
                denyAdmin();
                input.setLength(0);
                return;
            }
            String tag = normalizeTag(text);
            // Text that normalizes to an empty tag, such as "!!!", is not sent, but the input is
            // still cleared.
            if (!tag.isEmpty()) sendAuthority("add", tag);
            input.setLength(0);
            return;
        }
        // Notes are stored as the trimmed raw text with no normalization. The engine rebuild runs
        // at once so the new note shows up.
        LeiPlayerMetaStore.addNote(targetRef, text);
        input.setLength(0);
        LeiMetaEngine.rebuild();
    }

    /**
     * Sends the command "lei tag <path> <op> <tag>" through the player's connection. It does
     * nothing without a player, a connection or a target, or when the path is blank, and it logs
     * any exception instead of throwing.
     */
    private static void sendAuthority(String op, String leiTag) {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null || mc.player.connection == null || targetRef == null) return;
            String item = targetRef.path();
            if (item == null || item.isBlank()) return;
            mc.player.connection.sendCommand("lei tag " + item + " " + op + " " + leiTag);
        } catch (Throwable ignored) {
            LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString());
        }
    }

    private static boolean tagsAllowed() {
        return LeiDebugMode.on();
    }

    private static void denyAdmin() {
        LeiHints.show("gui.lazy_enough_items.need_admin");
    }

    /**
     * Trims the text, turns spaces into underscores, keeps only ASCII letters, digits, '_', '/'
     * and ':', and lowercases the letters. It adds "lei:" when no colon is left. For example, "
     * Fire Resist!" becomes "fire_resist" and then "lei:fire_resist", "mod:Ore" becomes "mod:ore",
     * and "!!!" gives "".
     */
    static String normalizeTag(String raw) {
        String s = raw.trim().replace(' ', '_');
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '/' || c == ':'
                    || (c >= 'A' && c <= 'Z')) {
                b.append(Character.toLowerCase(c));
            }
        }
        String out = b.toString();
        if (out.isEmpty()) return "";
        if (!out.contains(":")) out = "lei:" + out;
        return out;
    }

    /**
     * Hit-tests against the rows recorded by the last render, and only the first row that contains
     * the point is acted on. While the overlay is active, every click is consumed, even one
     * outside all rows.
     */
    public static boolean mouseClicked(double mx, double my, int button, int bx, int by) {
        if (!active) return false;
        for (int i = 0; i < hoverRows.size(); i++) {
            int[] box = hoverRows.get(i);
            if (mx < box[0] || mx > box[1] || my < box[2] || my > box[3]) continue;
            String[] payload = rowPayload.get(i);
            removePlayerContent(payload[0], payload[1]);
            return true;
        }
        return true;
    }

    /**
     * A tag is removed on the server through the command, and only in debug mode. A note is
     * removed by rebuilding the player's local entry without it.
     */
    private static void removePlayerContent(String kind, String value) {
        if (targetRef == null) return;
        if ("tag".equals(kind)) {
            if (tagsAllowed()) sendAuthority("remove", value);
            else denyAdmin();
            return;
        }
        MetaEntry cur = LeiPlayerMetaStore.entries().get(targetRef);
        if (cur == null) return;
        MetaEntryBuilder b = new MetaEntryBuilder(targetRef);
        List<String> desc = new ArrayList<>(cur.desc());
        // List.remove(Object) removes only the first equal note, so duplicate notes go away one
        // per click.
        desc.remove(value);
        // Only the name and schema (when the name is non-empty), the remaining notes and the attrs
        // are carried into the rebuilt entry.
        if (!cur.name().isEmpty()) {
            b.merge(new MetaEntry(targetRef, cur.nameKey(), cur.name(), List.of(),
                    Set.of(), Map.of(), List.of(), List.of(),
                    List.of(), cur.schema(), Set.of()),
                    MetaEntry.SourceKind.PLAYER);
        }
        for (String l : desc) b.addDesc(l);
        cur.attrs().forEach(b::putAttr);
        LeiPlayerMetaStore.put(targetRef, b.build());
        LeiMetaEngine.rebuild();
    }

    /**
     * Clears and re-records the row hit boxes on every frame. The panel is drawn at bx+6, by+6 and
     * is 135 wide and 132 tall.
     */
    public static void render(GuiGraphics graphics, Minecraft mc, int bx, int by, int mouseX, int mouseY) {
        if (!active || targetRef == null) return;
        hoverRows.clear();
        rowPayload.clear();
        int x = bx + 6;
        int y = by + 6;
        int w = 135;
        graphics.fill(x, y, x + w, y + OVERLAY_BACK_H, OVERLAY_BACK_COLOR);
        graphics.fill(x, y, x + w, y + 1, 0xFF3E82AC);
        int tx = x + OVERLAY_TEXT_INSET_X;
        int ty = y + OVERLAY_TEXT_INSET_Y;
        LeiRenderUtil.drawScaledText(graphics, mc,
                Component.literal(LeiMetaBridge.displayNameOf(targetStack)), tx, ty, 0xFF413F54, 0.55F);
        ty += OVERLAY_LINE_STEP;
        LeiRenderUtil.drawScaledText(graphics, mc,
                Component.translatable("gui.lazy_enough_items.meta.edit_hint"), tx, ty, 0xFF4C4C60, 0.35F);
        ty += OVERLAY_LINE_STEP;
        // Only tags starting with "lei:" are listed, without duplicates and in engine order. If
        // tagsOf throws, the error is logged and no tag rows are drawn.
        Set<String> effTags = new LinkedHashSet<>();
        try {
            for (String t : LeiMetaEngine.tagsOf(targetStack)) {
                if (t != null && t.startsWith("lei:")) effTags.add(t);
            }
        } catch (Throwable ignored) {
            LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString());
        }
        for (String t : effTags) {
            // Tag and note rows share one cursor and one limit. Rows start at y+25, because of the
            // 5 inset and two steps of 10, and advance by 9 while ty is at most y+120. That draws
            // rows at y+25 through y+115, so at most 11 rows in total.
            if (ty > y + OVERLAY_ROWS_BOTTOM) break;
            drawRow(graphics, mc, tx, ty, (w - OVERLAY_ROW_RIGHT_INSET), "[x] " + t, mouseX, mouseY, "tag", t);
            ty += 9;
        }
        MetaEntry playerEntry = LeiPlayerMetaStore.entries().get(targetRef);
        if (playerEntry != null) {
            for (String l : playerEntry.desc()) {
                if (ty > y + OVERLAY_ROWS_BOTTOM) break;
                drawRow(graphics, mc, tx, ty, (w - OVERLAY_ROW_RIGHT_INSET), "[x] " + l, mouseX, mouseY, "note", l);
                ty += 9;
            }
        }
        ty += OVERLAY_ROW_TEXT_INSET;
        String modeLabel = (mode == Mode.TAG)
                ? Component.translatable("gui.lazy_enough_items.meta.mode_tag").getString()
                : Component.translatable("gui.lazy_enough_items.meta.mode_note").getString();
        // The cursor shows during even half-second intervals and is hidden during odd ones, which
        // makes it blink at 1 Hz.
        String cursor = (System.currentTimeMillis() / 500L) % 2L == 0L ? "_" : "";
        LeiRenderUtil.drawScaledText(graphics, mc,
                Component.literal(modeLabel + " " + input + cursor), tx, ty, 0xFF413F54, 0.45F);
    }

    private static void drawRow(GuiGraphics graphics, Minecraft mc, int x, int y, int w,
                                String text, int mouseX, int mouseY, String kind, String value) {
        // The hover test uses the same inclusive box, from y-1 to y+8, that is recorded for
        // clicks, so a highlighted row is always the one a click would hit.
        boolean hover = mouseX >= x && mouseX <= (x + w) && mouseY >= (y - OVERLAY_HOVER_PAD) && mouseY <= (y + OVERLAY_HOVER_H);
        if (hover) {
            graphics.fill(x, y - OVERLAY_HOVER_PAD, (x + w), (y + OVERLAY_HOVER_H), OVERLAY_HOVER_COLOR);
        }
        LeiRenderUtil.drawScaledText(graphics, mc, Component.literal(text), x + OVERLAY_ROW_TEXT_INSET, y,
                hover ? 0xFF3E82AC : 0xFF4C4C60, 0.4F);
        hoverRows.add(new int[]{x, (x + w), (y - OVERLAY_HOVER_PAD), (y + OVERLAY_HOVER_H)});
        rowPayload.add(new String[]{kind, value});
    }
}
