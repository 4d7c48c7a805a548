/*
 * One test records three destroyed stacks straight into server storage and opens the destroy
 * history with a right click on the mode card. It then refunds bread to the inventory, switches
 * single refunds to the cloud and refunds apples, returns all that is left, and finally records
 * one more stack and clears the history. Each click's returned text is checked for the request and
 * reply payloads, and counts are checked on the server side.
 */
package com.brirotra.dondong;

import static com.brirotra.dondong.PanelDriver.has;
import static com.brirotra.dondong.PanelDriver.item;
import static com.brirotra.dondong.PanelDriver.tr;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirotra.dondong.client.storage.LeiDestroyView;
import com.brirotra.dondong.common.cloud.CloudMode;
import com.brirotra.dondong.common.cloud.CloudStorage;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The destroy history view (right click on the destroy card): refund one (to the inventory or the cloud), refund all, clear. */
class DestroyViewTest {

    @Test
    void refundOneRefundAllAndClear() {
        TestGame g = new TestGame();
        g.start();
        var sp = g.launcher.serverPlayer();
        CloudStorage cs = CloudStorage.get();
        // These records are made on the server, so the client only sees them once it requests the
        // history.
        cs.recordDestroy(sp.getUUID(), new ItemStack(Items.STICK, 5));
        cs.recordDestroy(sp.getUUID(), new ItemStack(Items.APPLE, 3));
        cs.recordDestroy(sp.getUUID(), new ItemStack(Items.BREAD, 2));
        PanelDriver d = new PanelDriver(g);
        d.openInventory();
        d.cloudCard();
        // Button 1 is the right click that opens the history instead of choosing the mode.
        String said = d.modeCard(CloudMode.DESTROY, 1);
        assertTrue(LeiDestroyView.isActive());
        assertTrue(said.contains("payload SERVERBOUND lazy_enough_items:destroy_history_req") && said.contains("payload CLIENTBOUND lazy_enough_items:destroy_history"), said);

        // A click on an entry gives it back (to the inventory, as the first button says).
        var f = d.frame();
        assertTrue(has(f, tr("gui.lazy_enough_items.storage.destroy_refund_to_inv")));
        said = d.click(item(f, "minecraft:bread"), 0);
        assertTrue(said.contains("payload SERVERBOUND lazy_enough_items:destroy_refund") && said.contains("payload CLIENTBOUND lazy_enough_items:destroy_history"), said);
        assertEquals(2, TestGame.count(sp.getInventory(), Items.BREAD));
        // A refunded entry leaves the list.
        assertNull(item(d.frame(), "minecraft:bread"));

        // The first button switches single refunds to the cloud; "return all" gives the rest to the inventory.
        int seg = (com.brirotra.dondong.client.panel.LeiLayout.contentWidth() - 2) / 3;
        // The first button switches where a single refund goes.
        d.click(7 + seg / 2, 29);
        f = d.frame();
        assertTrue(has(f, tr("gui.lazy_enough_items.storage.destroy_refund_to_cloud")));
        d.click(item(f, "minecraft:apple"), 0);
        // All 3 apples go to the cloud, not the inventory.
        assertEquals(3, cs.get(sp.getUUID()).countOf(new ItemStack(Items.APPLE)));
        d.click(7 + seg + seg / 2, 29);
        // Only the sticks were left, and "return all" sends them to the inventory.
        assertEquals(5, TestGame.count(sp.getInventory(), Items.STICK));
        assertTrue(has(d.frame(), tr("gui.lazy_enough_items.storage.destroy_history_empty")));

        // Clear forgets what is left.
        cs.recordDestroy(sp.getUUID(), new ItemStack(Items.STICK, 1));
        // The history is requested again so the view shows the entry just recorded.
        com.brirotra.dondong.common.cloud.RulesPackets.requestDestroyHistory();
        g.run("tick 1");
        assertTrue(item(d.frame(), "minecraft:stick") != null);
        // The third button clears the history.
        said = d.click(7 + 2 * seg + seg / 2, 29);
        assertTrue(said.contains("payload SERVERBOUND lazy_enough_items:destroy_clear"), said);
        assertTrue(cs.destroyHistory(sp.getUUID()).isEmpty());
        assertTrue(has(d.frame(), tr("gui.lazy_enough_items.storage.destroy_history_empty")));
    }
}
