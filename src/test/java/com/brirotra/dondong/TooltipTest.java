/*
 * Gives items into the hotbar, hovers each one and checks the tip lines the frame output draws for
 * it, then attaches a tag and description to the panel's first item and checks its tooltip with
 * and without Shift. A second test checks that each block shows its own hardness.
 */
package com.brirotra.dondong;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirotra.dondong.client.panel.LeiGrid;
import com.brirotra.dondong.lei.api.LeiMetaApi;
import com.brirotra.dondong.lei.data.ItemRef;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;

/** The LEI tip lines (hardness, fuel, food, compost, armour) on a slot's tooltip, and metadata lines on the panel's item tooltip. */
class TooltipTest {
    /**
     * Builds the frame's text line for a translated tip key, with the translated string in quotes,
     * so it can be matched with contains.
     */
    static String line(String key, Object... args) {
        return "text \"" + Component.translatable("gui.lazy_enough_items.tip." + key, args).getString() + "\"";
    }

    /** The frame with the mouse over hotbar slot i of the open inventory screen. */
    static String hoverHotbar(TestGame g, int i) {
        // The x is the slot's centre: for i = 3 it is 125 + 8 + 54 + 8 = 195, with 187 as the row.
        return g.run("move " + (125 + 8 + 18 * i + 8) + " 187", "frame");
    }

    @Test
    void tipLinesOnSlotsAndMetadataLinesOnThePanel() {
        TestGame g = new TestGame();
        g.start();
        // The checks rely on give filling the hotbar in order: bread in slot 0, coal 1, stone 2,
        // the chestplate 3.
        g.run("give minecraft:bread 3", "give minecraft:coal 2", "give minecraft:stone 1", "give minecraft:iron_chestplate 1", "screen inventory", "tick 1");
        String bread = hoverHotbar(g, 0);
        assertTrue(bread.contains(line("food_hunger", "5")) && bread.contains(line("food_saturation", "6")), bread);
        assertTrue(bread.contains(line("compost", "85%")) && bread.contains("item minecraft:bone_meal x1"), bread);
        assertTrue(hoverHotbar(g, 1).contains(line("fuel", "8")));
        assertTrue(hoverHotbar(g, 2).contains(line("hardness", "1.5")));
        String plate = hoverHotbar(g, 3);
        assertTrue(plate.contains(line("armor", "6")) && !plate.contains(line("fuel", "8")), plate);

        // Metadata on the first item of the panel's grid: its description, its facts, and the two-line summary.
        String id = BuiltInRegistries.ITEM.getKey(LeiGrid.hubDefaultItems().get(0).getItem()).toString();
        LeiMetaApi.addTags(ItemRef.of("item:" + id), "lei:item/tooltip_sample");
        LeiMetaApi.setDescription(ItemRef.of("item:" + id), "Described for the tooltip test");
        // Moving to 0,0 first keeps a tooltip from being drawn; the match gives the item's
        // top-left corner.
        Matcher at = Pattern.compile("item " + Pattern.quote(id) + " x1 @(\\d+),(\\d+)").matcher(g.run("tick 1", "move 0 0", "frame"));
        assertTrue(at.find(), id + " not in the panel");
        String tip = g.run("move " + (Integer.parseInt(at.group(1)) + 4) + " " + (Integer.parseInt(at.group(2)) + 4), "frame");
        assertTrue(tip.contains("text \"Described for the tooltip test\""), tip);
        assertTrue(tip.contains("text \"" + Component.translatable("gui.lazy_enough_items.meta.summary", 2).getString() + "\""), tip);
        // Shift lists the tags one by one instead.
        g.run("press LEFT_SHIFT");
        tip = g.run("frame");
        // Shift is released again so its key state does not carry into later steps.
        g.run("release LEFT_SHIFT");
        assertTrue(tip.contains("lei:item/tooltip_sample") && !tip.contains("Described for the tooltip test"), tip);
        // Removes the metadata again; every TestGame in the process shares one launcher.
        LeiMetaApi.unregister(ItemRef.of("item:" + id));
        g.run("quit");
    }
    @Test
    void hardnessIsEachBlocksOwn() {
        TestGame g = new TestGame();
        g.start();
        g.run("give minecraft:cobblestone", "give minecraft:barrel", "give minecraft:ender_chest", "give minecraft:grass_block", "screen inventory", "tick 1");
        assertTrue(hoverHotbar(g, 0).contains(line("hardness", "2")));
        assertTrue(hoverHotbar(g, 1).contains(line("hardness", "2.5")));
        assertTrue(hoverHotbar(g, 2).contains(line("hardness", "22.5")));
        assertTrue(hoverHotbar(g, 3).contains(line("hardness", "0.6")));
        g.run("quit");
    }
}
