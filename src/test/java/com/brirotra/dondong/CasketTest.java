package com.brirotra.dondong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirotra.dondong.common.cloud.CasketPackets;
import com.brirotra.dondong.common.cloud.CasketPages;
import com.brirotra.dondong.common.cloud.CloudPackets;
import com.brirotra.dondong.common.cloud.CloudStorage;
import com.brirotra.dondong.core.config.LeiServerConfigSpec;
import java.nio.file.Files;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** Casket pages kept by the server as the client sends them (new, rename, icon, delete), taking out an item of a page, and the pages back at login. */
class CasketTest {

    private static CasketPages.Page page(String id, String name, String icon, String... items) {
        return new CasketPages.Page(id, name, icon, List.of(items));
    }

    @Test
    void pagesAreStoredRenamedDeletedAndComeBackAtLogin() throws Exception {
        TestGame g = new TestGame();
        g.start();
        List<TestGame.SinkCall> client = g.recordClientSink();
        var sp = g.launcher.serverPlayer();
        CloudStorage cs = CloudStorage.get();

        // Two new pages, then the first renamed and given an icon, then the second deleted.
        CasketPages.Page food = page("p1", "@key|gui.lazy_enough_items.casket.new_page_default|1", "minecraft:chest", "minecraft:apple");
        CasketPages.Page wood = page("p2", "@key|gui.lazy_enough_items.casket.new_page_default|2", "minecraft:chest", "minecraft:stick");
        // Each send carries the whole page list, so a list without a page deletes it.
        CasketPackets.sendCasketPages(new CasketPages.Snapshot(3, List.of(food, wood)));
        g.run("tick 1");
        assertEquals(2, cs.getCasketPages(sp.getUUID()).pages().size());
        food = page("p1", "Food", "minecraft:bread", "minecraft:apple");
        CasketPackets.sendCasketPages(new CasketPages.Snapshot(3, List.of(food, wood)));
        // Both sends land before one tick; the stored result is the later list.
        CasketPackets.sendCasketPages(new CasketPages.Snapshot(3, List.of(food)));
        g.run("tick 1");
        assertEquals(new CasketPages.Snapshot(3, List.of(food)), cs.getCasketPages(sp.getUUID()));
        // Pages are written per player to the world folder, which the restart below reads.
        assertTrue(Files.readString(g.world().resolve("lazy_enough_items/cloud/" + sp.getUUID() + "/casket_pages.json")).contains("\"Food\""));

        // More pages than the server allows: only the first ones are kept.
        LeiServerConfigSpec.CASKET_MAX_PAGES.set(1);
        // With the limit set to 1, only the first page of the two sent is kept.
        LeiServerConfigSpec.SPEC.save();
        CasketPackets.sendCasketPages(new CasketPages.Snapshot(3, List.of(food, wood)));
        g.run("tick 1");
        assertEquals(List.of(food), cs.getCasketPages(sp.getUUID()).pages());

        // Taking out an item shown on a page moves it from the cloud into the inventory.
        cs.store(sp.getUUID(), new ItemStack(Items.APPLE, 10));
        // Taking 4 of the 10 stored leaves 6 in the cloud.
        CloudPackets.sendTake(new ItemStack(Items.APPLE), 4);
        g.run("tick 1");
        assertEquals(4, TestGame.count(sp.getInventory(), Items.APPLE));
        assertEquals(6, cs.get(sp.getUUID()).countOf(new ItemStack(Items.APPLE)));

        // After a restart the pages are read from the world and pushed to the client at login.
        g.launcher.stopServer();
        // Cleared so the assertion sees only what the new login sent.
        client.clear();
        g.start();
        assertEquals(new CasketPages.Snapshot(3, List.of(food)), TestGame.last(client, "onCasketPages").get(0));
    }
}
