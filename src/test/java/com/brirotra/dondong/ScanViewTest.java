package com.brirotra.dondong;

import static com.brirotra.dondong.PanelDriver.item;
import static com.brirotra.dondong.PanelDriver.text;
import static com.brirotra.dondong.PanelDriver.tr;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirotra.dondong.client.panel.LeiLayout;
import com.brirotra.dondong.client.storage.LeiScanView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.CraftingScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import org.junit.jupiter.api.Test;

/** The scan view, opened from its cloud# search result: a nearby chest listed, remote take and put, a crafting table opened remotely. */
class ScanViewTest {

    @Test
    void takePutAndOpenFromTheScanView() {
        TestGame g = new TestGame();
        g.start();
        var sp = g.launcher.serverPlayer();
        g.run("setblock 2 0 3 minecraft:chest minecraft:iron_ingot 20", "setblock -2 0 0 minecraft:crafting_table");
        ChestBlockEntity chest = (ChestBlockEntity) sp.level().getBlockEntity(new BlockPos(2, 0, 3));
        // The scan needs the admin level. The 5 ingots give the later right click something to put
        // back.
        g.run("op on", "give minecraft:iron_ingot 5");
        PanelDriver d = new PanelDriver(g);
        d.openInventory();
        d.click(40, 12);
        g.run("type lei:scan");
        // The spyglass is the cloud# scan hit. One click both sends scan_request and receives
        // scan_data.
        String said = d.click(item(d.frame(), "minecraft:spyglass"), 0);
        assertTrue(LeiScanView.isActive());
        assertTrue(said.contains("payload SERVERBOUND lazy_enough_items:scan_request") && said.contains("payload CLIENTBOUND lazy_enough_items:scan_data"), said);

        // The chest is listed; the inventory pane asks to pick one, the hint centred in that pane.
        var f = d.frame();
        var hint = text(f, tr("gui.lazy_enough_items.scan.pick_hint"));
        assertNotNull(hint, "the whole hint is drawn");
        double[] at = d.layout(hint);
        // The hint must start right of 7 + 56 = 63, and its y must fall between 10 below the entry
        // area top and 3 above the content bottom.
        assertTrue(at[0] > 7 + 56 && at[1] > LeiLayout.entryAreaTop() + 10 && at[1] < LeiLayout.contentBottom() - 3, java.util.Arrays.toString(at));
        d.click(item(f, "minecraft:chest"), 0);
        f = d.frame();
        assertNotNull(text(f, "20"));

        // Left click takes one into the inventory, right click puts one back: each answered with a new scan.
        said = d.click(item(f, "minecraft:iron_ingot"), 0);
        assertTrue(said.contains("payload SERVERBOUND lazy_enough_items:scan_take") && said.contains("payload CLIENTBOUND lazy_enough_items:scan_data"), said);
        assertEquals(19, chest.getItem(0).getCount());
        // Inventory 5 + 1 = 6, chest 20 - 1 = 19.
        assertEquals(6, TestGame.count(sp.getInventory(), Items.IRON_INGOT));
        assertNotNull(text(d.frame(), "19"));
        // This reuses the ingot's position from the frame before the take. It relies on the
        // listing not moving.
        said = d.click(item(f, "minecraft:iron_ingot"), 1);
        assertTrue(said.contains("payload SERVERBOUND lazy_enough_items:scan_put"), said);
        assertEquals(20, chest.getItem(0).getCount());
        assertNotNull(text(d.frame(), "20"));

        // The blocks card lists the crafting table; a click opens it from afar.
        d.click(LeiLayout.hubCardX(3) + 12, LeiLayout.hubCardRowY() + 11);
        said = d.click(item(d.frame(), "minecraft:crafting_table"), 0);
        assertTrue(said.contains("payload SERVERBOUND lazy_enough_items:scan_open"), said);
        assertInstanceOf(CraftingScreen.class, Minecraft.getInstance().screen);
    }
}
