package com.brirotra.dondong;

import static com.brirotra.dondong.PanelDriver.item;
import static com.brirotra.dondong.PanelDriver.text;
import static com.brirotra.dondong.PanelDriver.tr;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirotra.dondong.client.storage.LeiCasketView;
import com.brirotra.dondong.common.cloud.CloudMode;
import com.brirotra.dondong.common.cloud.CloudStorage;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The storage hub (mode cards, casket grid) and the casket view (new page, mark, assign, icon, rename, take out, delete), local and remote. */
class StorageHubViewTest {

    @Test
    void casketPagesAndTakeOutFromTheHub() {
        TestGame g = new TestGame();
        g.start();
        var sp = g.launcher.serverPlayer();
        CloudStorage cs = CloudStorage.get();
        cs.store(sp.getUUID(), new ItemStack(Items.APPLE, 30));
        cs.store(sp.getUUID(), new ItemStack(Items.STICK, 10));
        PanelDriver d = new PanelDriver(g);
        d.openInventory();
        d.cloudCard();
        var f = d.frame();
        // The hub: a card for every cloud mode, then the casket grid (uncategorized, pages, "new page").
        for (CloudMode m : CloudMode.values()) {
            // Labels may be cut short with "…", so the drawn text only has to be a prefix of the
            // translated label.
            assertTrue(f.stream().anyMatch(x -> x.text() != null && tr(m.labelKey()).startsWith(x.text().replace("…", ""))), m.key);
        }
        // The paper icon marks the "new page" card.
        double[] newCard = d.layout(item(f, "minecraft:paper"));
        double cy = newCard[1] + 5;
        d.click(newCard[0] + 5, cy);
        var page = cs.getCasketPages(sp.getUUID()).pages().get(0);
        assertEquals(1, cs.getCasketPages(sp.getUUID()).pages().size());
        // The new page takes that card's place and pushes the paper to the right.
        assertTrue(item(d.frame(), "minecraft:paper").x() > item(f, "minecraft:paper").x());

        // Right click marks the page for storing; Alt + click in the uncategorized page files the apple there.
        d.click(newCard[0] + 5, cy, 1);
        // One card (15 px) left of that spot is the uncategorized page.
        d.click(newCard[0] + 5 - 15, cy);
        g.run("press LEFT_ALT");
        d.click(item(d.frame(), "minecraft:apple"), 0);
        g.run("release LEFT_ALT");
        assertEquals(java.util.List.of("minecraft:apple"), cs.getCasketPages(sp.getUUID()).pages().get(0).items());
        // Once filed, the apple no longer shows in the uncategorized page.
        assertNull(item(d.frame(), "minecraft:apple"));

        // The page itself: its title bar sets the icon (then click an item), renames (type, confirm) and deletes.
        g.run("click 400 20 1");
        d.click(newCard[0] + 5, cy);
        assertTrue(LeiCasketView.isActive());
        d.click(15, 31);
        d.click(item(d.frame(), "minecraft:apple"), 0);
        assertEquals("minecraft:apple", cs.getCasketPages(sp.getUUID()).pages().get(0).iconId());
        d.click(70, 31);
        // The name is cleared by one backspace per character of its displayed name.
        for (int i = 0; i < com.brirotra.dondong.client.storage.LeiCasket.displayName(page).length(); i++) g.run("key BACKSPACE");
        g.run("type Food", "key ENTER");
        d.click(132, 31);
        assertEquals("Food", cs.getCasketPages(sp.getUUID()).pages().get(0).name());
        f = d.frame();
        assertTrue(f.stream().anyMatch(x -> x.text() != null && x.text().contains("Food")));
        // Right click takes one out into the inventory; the count under the icon follows.
        // (the integrated server hands it over on its next tick)
        d.click(item(f, "minecraft:apple"), 1);
        // The take-out is handed over on the server's next tick.
        g.run("tick 1");
        assertEquals(1, TestGame.count(sp.getInventory(), Items.APPLE));
        // 30 - 1 = 29 apples remain in the cloud.
        assertNotNull(text(d.frame(), "29"));
        d.click(132, 31);
        d.click(70, 31);
        // The title bar clicks delete the page. The casket view then closes and the "new page"
        // card is back.
        assertTrue(cs.getCasketPages(sp.getUUID()).pages().isEmpty());
        assertTrue(!LeiCasketView.isActive() && item(d.frame(), "minecraft:paper") != null);

        // The remote path (joined as to a dedicated server): the client keeps a mirror and every change travels as a payload, answered by a sync.
        g.run("quit");
        // The property is set before the restart so this session runs the remote path.
        System.setProperty("lei.remote", "true");
        g.start();
        sp = g.launcher.serverPlayer();   // a new login, with an empty inventory
        cs = CloudStorage.get();
        d.openInventory();
        d.cloudCard();
        // With no pages the layout matches the first hub: uncategorized sits one card left of "new
        // page".
        d.click(newCard[0] + 5 - 15, cy);
        f = d.frame();
        // The 29 apples carried over the restart in the world's cloud data.
        assertNotNull(text(f, "29"));
        String said = d.click(item(f, "minecraft:apple"), 1);
        assertTrue(said.contains("payload SERVERBOUND lazy_enough_items:cloud_take") && said.contains("payload CLIENTBOUND lazy_enough_items:cloud_sync"), said);
        assertEquals(1, TestGame.count(sp.getInventory(), Items.APPLE));
        // 29 - 1 = 28, drawn after the cloud_sync reply.
        assertNotNull(text(d.frame(), "28"));
        g.run("click 400 20 1");
        said = d.click(newCard[0] + 5, cy);
        // The remote page is created through a casket_pages payload and lands in the server's
        // storage.
        assertTrue(said.contains("payload SERVERBOUND lazy_enough_items:casket_pages"), said);
        assertEquals(1, cs.getCasketPages(sp.getUUID()).pages().size());
    }
}
