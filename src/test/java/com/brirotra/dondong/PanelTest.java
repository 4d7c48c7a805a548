package com.brirotra.dondong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirotra.dondong.client.panel.LeiGrid;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.registries.BuiltInRegistries;
import org.junit.jupiter.api.Test;

/** The item panel shows in the inventory screen, lists items, O toggles it, the wheel pages the grid. */
class PanelTest {
    /**
     * No anchors: find() scans the whole frame output for item lines.
     */
    private static final Pattern ITEM = Pattern.compile("item (\\S+) x\\d+ @(-?\\d+),(-?\\d+)");

    /** Item id to its first drawn position, in the frame's order. */
    static Map<String, int[]> items(String frame) {
        Map<String, int[]> out = new LinkedHashMap<>();
        Matcher m = ITEM.matcher(frame);
        while (m.find()) out.putIfAbsent(m.group(1), new int[] {Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))});
        return out;
    }

    @Test
    void panelListsItemsTogglesWithOAndPages() {
        TestGame g = new TestGame();
        g.start();
        // The player's inventory is empty: every item drawn in the inventory screen is the panel's.
        Map<String, int[]> shown = items(g.run("screen inventory", "move 420 230", "frame"));
        // The hub grid lists the registered minecraft items, its first ones drawn.
        List<String> list = LeiGrid.hubDefaultItems().stream().map(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).toString()).toList();
        assertTrue(list.size() > 40, "items listed: " + list.size());
        for (String id : list.subList(0, 5)) assertTrue(shown.containsKey(id), id + " not drawn: " + shown.keySet());
        int listedShown = (int) list.stream().filter(shown::containsKey).count();
        // At least 10 grid items are drawn, but fewer than all listed, so the grid holds more than
        // one page.
        assertTrue(listedShown >= 10 && listedShown < list.size(), "grid items drawn: " + listedShown);

        // O hides the panel: nothing of it is drawn; O again brings it back.
        assertEquals(java.util.Set.of(), items(g.run("key O", "frame")).keySet());
        assertEquals(shown.keySet(), items(g.run("key O", "frame")).keySet());

        // The wheel over the grid moves it on: the first items leave, later ones come in.
        int[] first = shown.get(list.get(0));
        // Scrolls two notches down, 8 px into the first item's icon so the wheel lands over the
        // grid.
        Map<String, int[]> paged = items(g.run("scroll " + (first[0] + 8) + " " + (first[1] + 8) + " -2", "move 420 230", "frame"));
        assertFalse(paged.containsKey(list.get(0)), "still on the first page: " + paged.keySet());
        List<String> newcomers = list.stream().filter(id -> paged.containsKey(id) && !shown.containsKey(id)).toList();
        // At least 5 listed items not drawn before must now be drawn.
        assertTrue(newcomers.size() >= 5, "no new items after scrolling: " + paged.keySet());
        // Back up again, to the first items.
        Map<String, int[]> back = items(g.run("scroll " + (first[0] + 8) + " " + (first[1] + 8) + " 2", "move 420 230", "frame"));
        assertNotNull(back.get(list.get(0)));

        // The panel shows in other container screens too.
        assertTrue(items(g.run("screen chest", "move 420 230", "frame")).containsKey(list.get(0)));
    }
}
