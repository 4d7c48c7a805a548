package com.brirotra.dondong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirotra.dondong.client.workshop.LeiDictView;
import com.brirotra.dondong.client.workshop.LeiTagEditView;
import com.brirotra.dondong.client.workshop.LeiWorkshopView;
import com.brirotra.dondong.common.cloud.DebugPackets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.options.VideoSettingsScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;

/** The workshop's modules by category, mod filter and permission, each opening what it offers. */
class WorkshopTest {
    /**
     * Coordinates may be negative, so items drawn off screen still match.
     */
    private static final Pattern ITEM = Pattern.compile("  item (\\S+) x\\d+ @(-?\\d+),(-?\\d+)");
    private static final String TAGS = "gui.lazy_enough_items.workshop.tags.";

    /** Items drawn in the workshop's result area (right of the tab rail, between the entry row and the toolbar): id, x, y. */
    static List<String[]> area(String frame) {
        List<String[]> out = new ArrayList<>();
        Matcher m = ITEM.matcher(frame);
        while (m.find()) {
            int x = Integer.parseInt(m.group(2)), y = Integer.parseInt(m.group(3));
            // Only items with x at least 20 and y from 95 up to 175 count as the result area.
            if (x >= 20 && y >= 95 && y < 175) out.add(new String[] {m.group(1), m.group(2), m.group(3)});
        }
        return out;
    }

    /**
     * substring(10) drops the "minecraft:" prefix, so only ids in that namespace come out right.
     */
    static List<String> ids(String frame) { return area(frame).stream().map(a -> a[0].substring(10)).toList(); }

    /** Clicks the nth (from 0) cell of that item in the result area and returns the next frame. */
    static String open(TestGame g, String frame, String item, int nth) {
        // skip(nth) tells apart modules that share an icon, such as the two name_tag cells.
        String[] c = area(frame).stream().filter(a -> a[0].equals("minecraft:" + item)).skip(nth).findFirst().orElseThrow(() -> new AssertionError(item + " not in\n" + frame));
        return g.run("click " + (Integer.parseInt(c[1]) + 4) + " " + (Integer.parseInt(c[2]) + 4), "frame");
    }

    /** A click on the entry row's card drawn with that item, then the next frame. */
    static String card(TestGame g, String frame, String item) {
        // Entry-row cards are drawn at y 79. The click goes 4 pixels inside, at x+4 and y 83.
        Matcher m = Pattern.compile("  item minecraft:" + item + " x\\d+ @(\\d+),79").matcher(frame);
        assertTrue(m.find(), item);
        return g.run("click " + (Integer.parseInt(m.group(1)) + 4) + " 83", "frame");
    }

    static String back(TestGame g, int levels) {
        // The back button at 120,165 is clicked once per level.
        for (int i = 0; i < levels; i++) g.run("click 120 165");
        return g.run("frame");
    }

    /** Where that string was drawn (fails when it was not). */
    static int[] text(String frame, String s) {
        Matcher m = Pattern.compile("  text \"" + Pattern.quote(s) + "\" @(-?\\d+),(-?\\d+)").matcher(frame);
        assertTrue(m.find(), s + " not drawn in\n" + frame);
        return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
    }

    @Test
    void modulesByCategoryModAndPermissionEachOpeningWhatItOffers() throws Exception {
        TestGame g = new TestGame();
        Path pack = g.world().resolve("datapacks/ws");
        MetaEngineTest.write(pack.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":48,\"description\":\"ws\"}}");
        MetaEngineTest.write(pack.resolve("data/minecraft/tags/item/ws_fruits.json"), "{\"values\":[\"minecraft:apple\",\"minecraft:golden_apple\"]}");
        g.start();
        g.run("screen inventory", "tick 1");
        String f = card(g, g.run("frame"), "enchanting_table");
        assertTrue(LeiWorkshopView.isActive());
        // Nine modules in all. name_tag, book and written_book each appear twice, which open()
        // tells apart by nth.
        List<String> all = List.of("lever", "comparator", "name_tag", "book", "note_block", "written_book", "name_tag", "book", "written_book");
        assertEquals(all, ids(f));

        // A category card lists its modules; the mod filter keeps modules of no mod and of the mods chosen.
        f = card(g, f, "spyglass");
        assertTrue(Pattern.compile("item minecraft:lever x1 @\\d+,79\\R  item minecraft:comparator x1 @\\d+,79").matcher(f).find(), f);
        g.run("click 400 20 1");
        f = card(g, card(g, g.run("frame"), "grass_block"), "grass_block");
        g.run("click 400 20 1");
        // With the mod chosen, only the first six modules remain.
        assertEquals(all.subList(0, 6), ids(g.run("frame")));
        // Repeating the same clicks undoes the choice, and all nine return.
        card(g, card(g, g.run("frame"), "grass_block"), "grass_block");
        g.run("click 400 20 1");
        f = g.run("frame");
        assertEquals(all, ids(f));

        // Debug toggles flip the game state; the tags browser pages kinds, tags and members.
        f = open(g, open(g, f, "lever", 0), "structure_void", 0);
        assertTrue(Minecraft.getInstance().getEntityRenderDispatcher().shouldRenderHitBoxes());
        f = open(g, back(g, 1), "name_tag", 0);
        f = open(g, open(g, f, "name_tag", 0), "apple", 0);
        assertEquals(List.of("apple", "golden_apple"), ids(f));
        f = back(g, 3);

        // Sounds play; the mod list details each mod; Patchouli and Ageratum show they are absent.
        var sounds = open(g, open(g, f, "note_block", 0), "note_block", 0).lines().filter(l -> l.startsWith("sound ")).toList();
        // The last sound played is the first sound event in the registry.
        assertEquals("sound " + BuiltInRegistries.SOUND_EVENT.getKey(BuiltInRegistries.SOUND_EVENT.iterator().next()), sounds.get(sounds.size() - 1));
        f = open(g, back(g, 1), "written_book", 0);
        assertEquals(List.of("grass_block", "name_tag", "name_tag"), ids(f));
        assertTrue(open(g, f, "grass_block", 0).contains("v1.21.1"));
        f = back(g, 2);
        String[] absent = {"book", "patchouli", "written_book", "ageratum"};
        // absent holds pairs of icon and module key, hence the step of 2. Each icon's second cell
        // is opened.
        for (int i = 0; i < 4; i += 2) {
            String[] cell = area(open(g, f, absent[i], 1)).get(0);
            String hover = g.run("move " + (Integer.parseInt(cell[1]) + 4) + " " + (Integer.parseInt(cell[2]) + 4), "frame");
            text(hover, Component.translatable("gui.lazy_enough_items.workshop." + absent[i + 1] + ".absent").getString());
            f = back(g, 1);
        }

        // "New dictionary" is an operator entry: refused for a non-op, opened once debug mode (op only) is on.
        f = open(g, f, "book", 0);
        assertEquals(List.of("iron_ingot", "golden_apple", "writable_book"), ids(f));
        // Not yet an operator, so this opening must leave the dictionary view shut.
        open(g, f, "writable_book", 0);
        assertFalse(LeiDictView.isActive());
        g.run("op on");
        DebugPackets.sendToggle(true);
        g.run("tick 1");
        open(g, f, "writable_book", 0);
        assertTrue(LeiDictView.isActive());
        // Two clicks at 400,20 are needed to leave the dictionary view.
        g.run("click 400 20 1", "click 400 20 1");
        assertFalse(LeiDictView.isActive());
        f = back(g, 1);

        // The tag edit view: engine tags read-only, player tags and the description written through meta_edit.
        open(g, f, "name_tag", 1);
        assertTrue(LeiTagEditView.isActive());
        f = open(g, open(g, g.run("type apple", "frame"), "apple", 0), "apple", 0);
        text(f, "lei:item/food/fruit");
        int[] add = text(f, Component.translatable(TAGS + "add_tag").getString());
        f = g.run("click " + (add[0] + 2) + " " + (add[1] + 2), "type item/ws_crisp", "key ENTER", "frame");
        int[] desc = text(f, Component.translatable(TAGS + "desc").getString());
        g.run("click " + (desc[0] + 2) + " " + (desc[1] + 6), "type Picked in the workshop", "key ENTER", "frame");
        // One meta_edit for the added tag and one for the description.
        assertEquals(2, g.launcher.payloads().stream().filter("SERVERBOUND lazy_enough_items:meta_edit"::equals).count());
        String saved = Files.readString(g.world().resolve("lei/authority.json"));
        assertTrue(saved.contains("lei:item/ws_crisp") && saved.contains("Picked in the workshop"), saved);
        g.run("click 400 20 1");
        assertTrue(LeiWorkshopView.isActive() && !LeiTagEditView.isActive());

        // Settings open the game's own settings screens.
        open(g, open(g, g.run("frame"), "comparator", 0), "grass_block", 0);
        assertTrue(Minecraft.getInstance().screen instanceof VideoSettingsScreen);
    }
}
