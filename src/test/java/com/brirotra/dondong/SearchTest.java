package com.brirotra.dondong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirotra.dondong.client.panel.LeiKeysView;
import com.brirotra.dondong.client.panel.LeiSearchIndex;
import com.brirotra.dondong.client.panel.LeiSearchSession;
import com.brirotra.dondong.client.panel.LeiView;
import com.brirotra.dondong.client.panel.LeiViewStack;
import com.brirotra.dondong.client.workshop.LeiWorkshopView;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import java.util.function.BooleanSupplier;
import net.minecraft.core.registries.BuiltInRegistries;
import org.junit.jupiter.api.Test;

/** Search from the launcher: a typed query filters the grid, suggestions and Tab complete it, module results open their views. */
class SearchTest {
    private TestGame g;
    private PrintedFrame f;

    /**
     * The frame is parsed again after each action, since positions from an older frame may be
     * stale.
     */
    private void frame() { f = PrintedFrame.of(g.run("frame")); }

    /** Clicks into the search field (left of its clear button), empties it and types the text. */
    private void type(String text) {
        // "×" is the field's clear button. Clicking 8 to its left lands in the field.
        PrintedFrame.Drawn clear = f.drawn().stream().filter(d -> "×".equals(d.text())).findFirst().orElseThrow();
        g.run("click " + (clear.x() - 8) + " " + (clear.y() + 2));
        while (!LeiSearchSession.searchText().isEmpty()) g.run("key BACKSPACE");
        g.run("type " + text);
        frame();
    }

    /** The items the panel shows under the card row (left of the container). */
    private List<String> results() {
        // Results lie from 25 below the compass card row down to 5 above the command block. The
        // right edge is the container's left edge.
        int top = f.item("minecraft:compass").y() + 25;
        int left = ((AbstractContainerScreen<?>) Minecraft.getInstance().screen).getGuiLeft();
        return f.itemsIn(f.item("minecraft:compass").x() + 10, top, left, f.itemBelow("minecraft:command_block", top).y() - 5);
    }

    /** Searches the module query, clicks the drawn button of its first hit with that id prefix and checks the view it opened. */
    private void openModuleHit(String query, String prefix, BooleanSupplier opened) {
        type(query);
        g.run("key ENTER");
        frame();
        var hits = LeiSearchIndex.searchHits(query);
        // Every module hit carries the prefix, so the first button under the card row belongs to
        // this hit.
        assertTrue(hits.stream().allMatch(h -> h.mod() == null || h.mod().modId().startsWith(prefix)), hits.toString()); // the button to click is the only kind
        var hit = hits.stream().filter(h -> h.mod() != null && h.mod().modId().startsWith(prefix))
                .findFirst().orElseThrow(() -> new AssertionError("no " + prefix + " hit for " + query));
        String icon = BuiltInRegistries.ITEM.getKey(hit.mod().icon().getItem()).toString();
        PrintedFrame.Drawn button = f.itemBelow(icon, f.item("minecraft:compass").y() + 25);
        g.run("click " + (button.x() + 4) + " " + (button.y() + 4));
        frame();
        assertTrue(opened.getAsBoolean(), query + " -> " + hit.mod().modId() + " opened " + LeiViewStack.current());
        g.run("click 400 20 1", "click 400 20 1", "click 400 20 1"); // right clicks on empty space: back to the hub
        frame();
    }

    @Test
    void typedQueryTabCompletionAndModuleResults() {
        g = new TestGame();
        g.start();
        g.run("screen inventory", "tick 1");
        frame();

        // AND and NOT, typed: every pickaxe but the iron one.
        type("pickaxe -iron");
        g.run("key ENTER");
        frame();
        assertTrue(results().contains("minecraft:diamond_pickaxe") && !results().contains("minecraft:iron_pickaxe"), results().toString());
        assertTrue(results().stream().allMatch(id -> id.endsWith("_pickaxe")), results().toString());

        // Suggestions: "ti" offers the tier prefix; Tab completes it, then completes a typed value.
        type("ti");
        g.run("key TAB");
        frame();
        // Tab turns the typed "ti" into the full prefix, colon included.
        assertEquals("ti:", LeiSearchSession.searchText());
        assertTrue(f.texts().contains("ti:diamond"), f.texts().toString()); // the value suggestions
        // Tab completes "dia" to the "ti:diamond" value suggestion.
        g.run("type dia", "key TAB", "key ENTER");
        frame();
        assertEquals("ti:diamond", LeiSearchSession.searchText());
        assertEquals(List.of("minecraft:diamond_axe", "minecraft:diamond_hoe", "minecraft:diamond_pickaxe", "minecraft:diamond_shovel"),
                results());

        // Module results open their views: lei# (a module), codex# (an entry), ws# (a workshop module), cloud# (a cloud mode).
        openModuleHit("lei:keys", "lei#", () -> LeiKeysView.active);
        openModuleHit("lei:zombie", "codex#", () -> LeiViewStack.is(LeiView.CODEX));
        openModuleHit("lei:sounds", "ws#", LeiWorkshopView::isActive);
        openModuleHit("lei:magnet", "cloud#", () -> LeiViewStack.is(LeiView.LIST));
        // The right clicks left the cloud list opened by the last hit.
        assertFalse(LeiViewStack.is(LeiView.LIST));
    }
    @Test
    void chineseNamesFromAResourcePackFoundByNameAndPinyin() throws Exception {
        g = new TestGame();
        // The pack is written before start. It translates only the bookshelf and the lodestone.
        java.nio.file.Path lang = g.dir.resolve("resourcepacks/zh/assets/minecraft/lang");
        java.nio.file.Files.createDirectories(lang);
        java.nio.file.Files.writeString(lang.resolve("zh_cn.json"), "{\"block.minecraft.bookshelf\":\"书架\",\"block.minecraft.lodestone\":\"磁石\"}");
        g.start();
        PanelDriver d = new PanelDriver(g);
        d.openInventory();
        // The language card in the settings' options switches the client between English and Chinese.
        Runnable switchLanguage = () -> {
            d.tool(d.frame(), "minecraft:writable_book");
            // The language card is drawn only under Options, so Options is opened when the sign is
            // missing.
            if (PanelDriver.item(d.frame(), "minecraft:oak_sign") == null) d.click(PanelDriver.text(d.frame(), "[Options]"), 0);
            d.click(PanelDriver.item(d.frame(), "minecraft:oak_sign"), 0);
            g.run("click 400 20 1", "click 400 20 1"); // back to the hub
            frame();
        };
        // Each run flips the language, so the second run returns to English.
        switchLanguage.run();
        assertTrue(com.brirotra.dondong.client.panel.LeiLang.isChinese());
        // Each query hits by a different route: "书架" by name, "shujia" by full pinyin, "sj" by
        // initials, and "cishi" for "磁石".
        for (String q : List.of("书架", "shujia", "sj", "cishi")) {
            type(q);
            g.run("key ENTER");
            frame();
            assertEquals(List.of(q.equals("cishi") ? "minecraft:lodestone" : "minecraft:bookshelf"), results(), q);
        }
        switchLanguage.run();
        assertFalse(com.brirotra.dondong.client.panel.LeiLang.isChinese());
    }
}
