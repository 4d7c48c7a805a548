package com.brirotra.dondong;

import com.brirotra.dondong.client.panel.LeiLayout;
import com.brirotra.dondong.client.panel.LeiPanel;
import com.brirotra.dondong.common.cloud.CloudMode;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

/** Drives the LEI panel of the launcher's client with its click, type, key and frame commands, and reads the printed frame. */
final class PanelDriver {
    /** One line of a printed frame: a text (with its colour) or an item (with its count), at screen x, y. */
    record Drawn(String text, String item, int count, int x, int y, String color) {}

    private static final Pattern TEXT = Pattern.compile("^  text \"(.*)\" @(-?\\d+),(-?\\d+) #(\\w+)$");
    private static final Pattern ITEM = Pattern.compile("^  item (\\S+) x(\\d+) @(-?\\d+),(-?\\d+)$");

    final TestGame g;

    PanelDriver(TestGame g) { this.g = g; }

    /** Opens the inventory screen with the panel shown; returns the first frame. */
    List<Drawn> openInventory() {
        g.run("screen inventory", "tick 1");
        if (!LeiPanel.isVisible()) g.run("key O");
        return frame();
    }

    /** Renders a frame through the launcher and parses what it printed. */
    List<Drawn> frame() {
        List<Drawn> out = new ArrayList<>();
        for (String line : g.run("frame").split("\\R")) {
            Matcher t = TEXT.matcher(line);
            Matcher i = ITEM.matcher(line);
            // Lines matching neither pattern are skipped.
            if (t.matches()) out.add(new Drawn(t.group(1), null, 0, Integer.parseInt(t.group(2)), Integer.parseInt(t.group(3)), t.group(4)));
            else if (i.matches()) out.add(new Drawn(null, i.group(1), Integer.parseInt(i.group(2)), Integer.parseInt(i.group(3)), Integer.parseInt(i.group(4)), null));
        }
        return out;
    }

    /**
     * A click through the launcher at a point in the panel's own layout coordinates (those the views use).
     * As in the game, a frame is drawn first: some views take their hit boxes from the last frame.
     */
    String click(double lx, double ly, int button) {
        g.run("frame");
        var s = (AbstractContainerScreen<?>) Minecraft.getInstance().screen;
        // Layout to screen: panel origin + (l + 0.5) * scale. With scale 2 and lx 10 the point is
        // origin + 21, the middle of that layout pixel rather than its edge.
        float sc = LeiPanel.effectiveScale(s.getGuiLeft(), s.getXSize(), s.width, s.height);
        double x = LeiPanel.panelX(s.getGuiLeft(), s.getXSize(), s.width, s.height) + (lx + 0.5) * sc;
        double y = LeiPanel.panelY(s.getGuiLeft(), s.width, s.height) + (ly + 0.5) * sc;
        return g.run("click " + x + " " + y + " " + button);
    }

    String click(double lx, double ly) { return click(lx, ly, 0); }

    /** The wheel turned at a point in the panel's layout coordinates. */
    String scroll(double lx, double ly, int delta) {
        var s = (AbstractContainerScreen<?>) Minecraft.getInstance().screen;
        float sc = LeiPanel.effectiveScale(s.getGuiLeft(), s.getXSize(), s.width, s.height);
        // Same mapping as click but without the half-unit offset.
        return g.run("scroll " + (LeiPanel.panelX(s.getGuiLeft(), s.getXSize(), s.width, s.height) + lx * sc) + " "
                + (LeiPanel.panelY(s.getGuiLeft(), s.width, s.height) + ly * sc) + " " + delta);
    }

    /** A click on something the last frame drew (a few pixels into its top-left corner). */
    String click(Drawn d, int button) {
        g.run("frame");
        return g.run("click " + (d.x() + 3) + " " + (d.y() + 3) + " " + button);
    }

    /** The layout point of something drawn (to place clicks relative to it). */
    double[] layout(Drawn d) {
        var s = (AbstractContainerScreen<?>) Minecraft.getInstance().screen;
        float sc = LeiPanel.effectiveScale(s.getGuiLeft(), s.getXSize(), s.width, s.height);
        // The inverse of click's mapping, without the half unit. The result may be fractional.
        return new double[] {(d.x() - LeiPanel.panelX(s.getGuiLeft(), s.getXSize(), s.width, s.height)) / sc,
                (d.y() - LeiPanel.panelY(s.getGuiLeft(), s.width, s.height)) / sc};
    }

    /** The hub's cloud card (the second card of the hub row). */
    String cloudCard() { return click(LeiLayout.hubCardX(1) + 12, LeiLayout.hubCardRowY() + 11, 0); }

    /** A mode card of the storage hub (five 25 x 22 cards a row, 27 px apart, rows 24 px apart from y 22). */
    String modeCard(CloudMode m, int button) {
        int i = m.ordinal();
        // For example, ordinal 7 is column 2, row 1: x = 7 + 54 + 12 = 73, y = 22 + 24 + 11 = 57,
        // which is 12, 11 into that 25 x 22 card.
        return click(7 + i % 5 * 27 + 12, 22 + i / 5 * 24 + 11, button);
    }

    /** The toolbar tool drawn with this icon, under the panel. */
    String tool(List<Drawn> frame, String icon) {
        Drawn last = null;
        // The last match in frame order wins. If nothing with that icon is drawn, last stays null
        // and click throws.
        for (Drawn d : frame) if (icon.equals(d.item()) && d.x() < ((AbstractContainerScreen<?>) Minecraft.getInstance().screen).getGuiLeft()) last = d;
        return click(last, 0);
    }

    /** The lowest item of that id drawn on the panel's body (left of the open container, above the toolbar), or null. */
    static Drawn item(List<Drawn> frame, String id) {
        var s = (AbstractContainerScreen<?>) Minecraft.getInstance().screen;
        float sc = LeiPanel.effectiveScale(s.getGuiLeft(), s.getXSize(), s.width, s.height);
        // The body's bottom edge is the panel top plus the book height at the effective scale,
        // rounded to a whole pixel.
        int bottom = LeiPanel.panelY(s.getGuiLeft(), s.width, s.height) + Math.round(LeiLayout.bookH() * sc);
        Drawn last = null;
        for (Drawn d : frame) if (id.equals(d.item()) && d.x() < s.getGuiLeft() && d.y() < bottom) last = d;
        return last;
    }

    static Drawn text(List<Drawn> frame, String s) {
        // Returns the first drawn text that matches exactly, or null.
        for (Drawn d : frame) if (s.equals(d.text())) return d;
        return null;
    }

    static boolean has(List<Drawn> frame, String s) { return text(frame, s) != null; }

    /** What the client shows for a translation key. */
    static String tr(String key, Object... args) { return Component.translatable(key, args).getString(); }
}
