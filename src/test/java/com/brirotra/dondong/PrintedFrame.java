package com.brirotra.dondong;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What one printed frame drew (launcher's `frame` output): items and strings with their places. */
record PrintedFrame(String screen, List<Drawn> drawn) {
    record Drawn(String item, int count, String text, int x, int y) {}

    private static final Pattern HEAD = Pattern.compile("frame: (\\S+), \\d+ drawn");
    private static final Pattern ITEM = Pattern.compile("^  item (\\S+) x(\\d+) @(-?\\d+),(-?\\d+)$");
    /**
     * The greedy group backtracks to the last quote before " @", so a string that contains quotes
     * still parses. The colour after # is not kept.
     */
    private static final Pattern TEXT = Pattern.compile("^  text \"(.*)\" @(-?\\d+),(-?\\d+) #\\w+$");

    /** Parses the last frame printed in the output. */
    static PrintedFrame of(String out) {
        // The output of several commands may hold several frames; only the last one is parsed.
        int at = out.lastIndexOf("frame: ");
        if (at < 0) throw new AssertionError("no frame printed:\n" + out);
        String[] lines = out.substring(at).split("\\R");
        Matcher h = HEAD.matcher(lines[0]);
        // A head line that does not match leaves the screen as "?" instead of failing.
        String screen = h.find() ? h.group(1) : "?";
        List<Drawn> drawn = new ArrayList<>();
        // Indented lines of neither form are skipped; the first unindented line ends the frame.
        for (int i = 1; i < lines.length; i++) {
            Matcher m = ITEM.matcher(lines[i]);
            if (m.matches()) {
                // Item entries carry no text, and text entries carry no item and a count of 0.
                // That is how items() and texts() tell them apart.
                drawn.add(new Drawn(m.group(1), Integer.parseInt(m.group(2)), null, Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4))));
                continue;
            }
            m = TEXT.matcher(lines[i]);
            if (m.matches()) drawn.add(new Drawn(null, 0, m.group(1), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))));
            else if (!lines[i].startsWith("  ")) break;
        }
        return new PrintedFrame(screen, drawn);
    }

    /** Item ids drawn inside the box [x0, x1) x [y0, y1), in frame order. */
    List<String> itemsIn(int x0, int y0, int x1, int y1) {
        List<String> out = new ArrayList<>();
        // The box is half-open: with x1 = 100, an item at x 99 is kept and one at x 100 is
        // dropped.
        for (Drawn d : drawn) if (d.item() != null && d.x() >= x0 && d.x() < x1 && d.y() >= y0 && d.y() < y1) out.add(d.item());
        return out;
    }

    /**
     * The widest box: every item except one at exactly Integer.MAX_VALUE on either axis.
     */
    List<String> items() { return itemsIn(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE); }

    List<String> texts() {
        List<String> out = new ArrayList<>();
        for (Drawn d : drawn) if (d.text() != null) out.add(d.text());
        return out;
    }

    /** The first drawn item with that id (fails when none). */
    Drawn item(String id) {
        for (Drawn d : drawn) if (id.equals(d.item())) return d;
        throw new AssertionError("no " + id + " drawn in " + drawn);
    }

    /** The first drawn item with that id at or below y (fails when none). */
    Drawn itemBelow(String id, int y) {
        for (Drawn d : drawn) if (id.equals(d.item()) && d.y() >= y) return d;
        throw new AssertionError("no " + id + " drawn below " + y + " in " + drawn);
    }

    boolean has(String id) {
        for (Drawn d : drawn) if (id.equals(d.item())) return true;
        return false;
    }
}
