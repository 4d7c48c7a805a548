package com.brirotra.dondong;

import static com.brirotra.dondong.PanelDriver.item;
import static com.brirotra.dondong.PanelDriver.text;
import static com.brirotra.dondong.PanelDriver.tr;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirotra.dondong.client.panel.LeiView;
import com.brirotra.dondong.client.panel.LeiViewStack;
import com.brirotra.dondong.common.cloud.AutoStoreRules;
import com.brirotra.dondong.common.cloud.CloudMode;
import com.brirotra.dondong.common.cloud.CloudStorage;
import com.brirotra.dondong.core.config.LeiClientConfigSpec;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The rules view (a mode's allow list from search) and the cloud config view (mode switches, magnet circle), local and remote. */
class RulesConfigViewTest {

    @Test
    void allowListAndModeSwitches() {
        TestGame g = new TestGame();
        g.start();
        var uuid = g.launcher.serverPlayer().getUUID();
        PanelDriver d = new PanelDriver(g);
        d.openInventory();
        d.cloudCard();
        d.modeCard(CloudMode.PICKUP, 0);
        assertTrue(LeiViewStack.is(LeiView.LIST));

        // Search, pick the allow list as the target, click the apple shown: the pickup allow list gets it.
        d.click(40, 12);
        g.run("type apple", "key ENTER");
        d.click(text(d.frame(), tr("gui.lazy_enough_items.storage.list_white")), 0);
        d.click(item(d.frame(), "minecraft:apple"), 0);
        // The rule keeps the item id and its translated name.
        assertEquals(List.of(new AutoStoreRules.Rule(3, "minecraft:apple", tr("item.minecraft.apple"))),
                CloudStorage.get().getRules(uuid).mode(CloudMode.PICKUP).white());
        // Two apples are drawn: the search result and the new entry in the allow list.
        assertEquals(2, d.frame().stream().filter(x -> "minecraft:apple".equals(x.item())).count());

        // Remote (joined as to a dedicated server): a click on the listed apple removes it, sent as the whole rule set and echoed back.
        g.run("quit");
        System.setProperty("lei.remote", "true");
        g.start();
        d.openInventory();
        d.cloudCard();
        d.modeCard(CloudMode.PICKUP, 0);
        d.click(40, 12);
        g.run("type apple", "key ENTER");
        var f = d.frame();
        // One click's output holds both the serverbound rule set and its echo to the client.
        String said = d.click(item(f, "minecraft:apple"), 0);
        assertTrue(said.contains("payload SERVERBOUND lazy_enough_items:cloud_rules") && said.contains("payload CLIENTBOUND lazy_enough_items:cloud_rules"), said);
        assertTrue(CloudStorage.get().getRules(uuid).mode(CloudMode.PICKUP).white().isEmpty());
        // Once the rule is removed, only the search result's apple remains.
        assertEquals(1, d.frame().stream().filter(x -> "minecraft:apple".equals(x.item())).count());

        // The config view from the toolbar: its first section switches modes on, and the magnet circle.
        g.run("click 400 20 1", "click 400 20 1");
        d.tool(d.frame(), "minecraft:writable_book");
        assertTrue(LeiViewStack.is(LeiView.CONFIG));
        d.click(60, 12);
        String capture = tr(CloudMode.CAPTURE.labelKey());
        // Before it is switched on, the capture label is not drawn white.
        assertFalse("FFFFFFFF".equals(text(d.frame(), capture).color()));
        int i = CloudMode.CAPTURE.ordinal();
        // Mode cards sit in a 5-column grid, 27 px across and 24 px down from 7,22; +12,+11 hits a
        // card's middle. Ordinal 6 gives 46,57.
        said = d.click(7 + i % 5 * 27 + 12, 22 + i / 5 * 24 + 11);
        assertTrue(said.contains("payload SERVERBOUND lazy_enough_items:cloud_rules") && said.contains("payload CLIENTBOUND lazy_enough_items:cloud_rules"), said);
        assertTrue(CloudStorage.get().getRules(uuid).mode(CloudMode.CAPTURE).enabled());
        g.run("move 400 20");
        assertEquals("FFFFFFFF", text(d.frame(), capture).color());
        // Column 2, row 2 of the same grid: 7 + 54 + 12 = 73, 22 + 48 + 11 = 81.
        said = d.click(7 + 2 * 27 + 12, 22 + 2 * 24 + 11);
        assertTrue(said.contains("payload SERVERBOUND lazy_enough_items:magnet_circle"), said);
        assertTrue(LeiClientConfigSpec.MAGNET_CIRCLE.get());
        g.run("move 400 20");
        assertEquals("FFFFFFFF", text(d.frame(), "Magnet …").color()); // the Magnet Range card, its label cut to the card
    }
}
