package com.brirotra.dondong;

import static com.brirotra.dondong.PanelDriver.has;
import static com.brirotra.dondong.PanelDriver.text;
import static com.brirotra.dondong.PanelDriver.tr;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirotra.dondong.client.panel.LeiLayout;
import com.brirotra.dondong.client.storage.LeiCaptureView;
import com.brirotra.dondong.common.cloud.CloudMode;
import com.brirotra.dondong.common.cloud.CloudStorage;
import com.brirotra.dondong.core.config.LeiServerConfigSpec;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.junit.jupiter.api.Test;

/** The capture view (list, summon, follow, stance, recall, release, delete) and the codex marking what was captured. */
class CaptureViewTest {

    static long pigs(TestGame g) {
        long n = 0;
        // Counts pigs in the player's level only.
        for (Entity e : g.launcher.serverPlayer().level().getAllEntities()) if (e.getType() == EntityType.PIG) n++;
        return n;
    }

    /** The capture view's button b of five along the bottom. */
    static String button(PanelDriver d, int b) {
        // Five equal buttons of (contentWidth - 2) / 5, starting 7 in and clicked 10 in; e.g.
        // width 152 gives 30 each, so button 2 is at 7 + 60 + 10 = 77.
        return d.click(7 + b * ((LeiLayout.contentWidth() - 2) / 5) + 10, LeiLayout.contentBottom() - 2 - 7);
    }

    @Test
    void captureListPetButtonsAndCodexMark() {
        TestGame g = new TestGame();
        g.start();
        var sp = g.launcher.serverPlayer();
        LeiServerConfigSpec.CAPTURE_COOLDOWN_MS.set(0L);
        LeiServerConfigSpec.bake();
        g.run("op on");
        PanelDriver d = new PanelDriver(g);
        d.openInventory();
        // Capture on (config view, modes section), then Ctrl + right click on a pig and a cow (the game's use on an entity).
        d.tool(d.frame(), "minecraft:writable_book");
        d.click(60, 12);
        int i = CloudMode.CAPTURE.ordinal();
        // Mode cards sit five to a row, 27 by 24, clicked 12 and 11 in; e.g. ordinal 6 gives
        // column 1, row 1: x 7 + 27 + 12 = 46, y 22 + 24 + 11 = 57.
        d.click(7 + i % 5 * 27 + 12, 22 + i / 5 * 24 + 11);
        g.run("click 400 20 1", "screen close");
        for (String type : java.util.List.of("minecraft:pig", "minecraft:cow")) {
            Entity mob = g.summon(type + " 2 0 0");
            // Ctrl is held only around the right click, so it is a capture rather than a plain
            // use.
            g.run("look 2 0.5 0", "press LEFT_CONTROL", "click 213 120 1", "release LEFT_CONTROL");
            assertTrue(mob.isRemoved());
        }
        d.openInventory();
        assertEquals(2, CloudStorage.get().getCaptures(sp.getUUID()).size());

        // The codex marks captured creatures in their entry's tooltip.
        String captured = tr("gui.lazy_enough_items.cloud.capture.title");
        d.click(LeiLayout.hubCardX(3) + 12, LeiLayout.hubCardRowY() + 11);
        var f = d.frame();
        var pig = text(f, tr("entity.minecraft.pig"));
        var cat = text(f, tr("entity.minecraft.cat"));
        // The pig is captured and the cat is not, so only the pig's tooltip carries the mark.
        g.run("move " + (pig.x() + 2) + " " + (pig.y() - 4));
        assertTrue(has(d.frame(), captured));
        g.run("move " + (cat.x() + 2) + " " + (cat.y() - 4));
        assertFalse(has(d.frame(), captured));
        g.run("click 400 20 1");

        // The capture view: select the pig, summon it, switch follow and stance, recall it.
        d.cloudCard();
        d.modeCard(CloudMode.CAPTURE, 0);
        assertTrue(LeiCaptureView.isActive());
        f = d.frame();
        // Counter of entries against the server's limit.
        assertEquals("2 / " + LeiServerConfigSpec.CAPTURE_MAX_ENTRIES.get(), text(f, "2 / " + LeiServerConfigSpec.CAPTURE_MAX_ENTRIES.get()).text());
        d.click(text(f, tr("entity.minecraft.pig")), 0);
        String said = button(d, 1);
        assertTrue(said.contains("payload SERVERBOUND lazy_enough_items:capture_summon"), said);
        assertEquals(1, pigs(g));
        f = d.frame();
        assertTrue(has(f, tr("gui.lazy_enough_items.cloud.capture.summoned")) && has(f, tr("gui.lazy_enough_items.cloud.capture.btn.recall")));
        assertTrue(button(d, 2).contains("payload SERVERBOUND lazy_enough_items:pet_follow"));
        assertTrue(button(d, 3).contains("payload SERVERBOUND lazy_enough_items:pet_stance"));
        f = d.frame();
        assertTrue(has(f, tr("gui.lazy_enough_items.cloud.capture.btn.stay")) && has(f, tr("gui.lazy_enough_items.cloud.capture.btn.stance_1")));
        // The same button now reads recall, so pressing it again takes the pig back.
        button(d, 1);
        assertEquals(0, pigs(g));

        // Release waits for a right click on a block (the game's use on a block); delete drops the cow.
        button(d, 0);
        // The stone gives the waiting release a block to hit; the look aims at that block's top.
        g.run("screen close", "setblock 3 0 0 minecraft:stone", "look 3.5 0.5 0.5", "click 213 120 1", "tick 1");
        d.openInventory();
        assertEquals(1, pigs(g));
        // Only the cow is still stored after the pig's release.
        assertEquals(1, CloudStorage.get().getCaptures(sp.getUUID()).size());
        f = d.frame();
        d.click(text(f, tr("entity.minecraft.cow")), 0);
        said = button(d, 4);
        assertTrue(said.contains("payload SERVERBOUND lazy_enough_items:capture_delete"), said);
        assertTrue(CloudStorage.get().getCaptures(sp.getUUID()).isEmpty());
        assertTrue(has(d.frame(), tr("gui.lazy_enough_items.cloud.capture.empty")));
    }
}
