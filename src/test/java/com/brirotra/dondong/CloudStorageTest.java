package com.brirotra.dondong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirotra.dondong.common.cloud.CloudData;
import com.brirotra.dondong.common.cloud.CloudPackets;
import com.brirotra.dondong.common.cloud.CloudStorage;
import com.brirotra.dondong.common.cloud.CraftLedger;
import com.brirotra.dondong.common.util.LeiSlots;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import org.junit.jupiter.api.Test;

/** The cloud storage payloads, each on the live player, and the saved cloud read back after a restart. */
class CloudStorageTest {

    /**
     * One test on its own world; every step builds on the inventory and cloud left by the step
     * before.
     */
    @Test
    void storeTakeOrganizeCleanTopupAndReadBackAfterRestart() throws Exception {
        TestGame g = new TestGame();
        g.start();
        List<TestGame.SinkCall> client = g.recordClientSink();
        var sp = g.launcher.serverPlayer();
        Inventory inv = sp.getInventory();
        UUID id = sp.getUUID();
        CloudData cloud = CloudStorage.get().get(id);
        // The player's own inventory menu; the slot payloads address its slots.
        int menu = sp.containerMenu.containerId;

        // store-slot: 4 of the 10 apples in hotbar slot 0; the client is sent the cloud.
        g.run("give minecraft:apple 10");
        // menuSlot maps an inventory index to the menu's slot index; 10 - 4 leaves 6.
        CloudPackets.sendStoreSlot(menu, g.menuSlot(0), 4);
        g.run("tick 1");
        assertEquals(6, inv.getItem(0).getCount());
        // The sync carries the whole cloud, which at this point is a single entry of 4 apples.
        assertEquals(List.of(new CloudData.Entry("minecraft:apple", 4, null)), TestGame.last(client, "onCloudSync").get(0));

        // store-all, bag scope: slots 9-35 go, the hotbar stays.
        inv.setItem(9, new ItemStack(Items.STICK, 5));
        inv.setItem(20, new ItemStack(Items.COAL, 3));
        CloudPackets.sendStoreAll(menu, LeiSlots.SCOPE_BAG);
        g.run("tick 1");
        assertTrue(inv.getItem(9).isEmpty() && inv.getItem(20).isEmpty());
        // The hotbar apples are untouched by the bag scope.
        assertEquals(6, inv.getItem(0).getCount());
        assertEquals(5, cloud.countOf(new ItemStack(Items.STICK)));

        // take: 2 sticks into the inventory.
        CloudPackets.sendTake(new ItemStack(Items.STICK), 2);
        g.run("tick 1");
        assertEquals(2, TestGame.count(inv, Items.STICK));
        // 5 - 2 leaves 3 sticks in the cloud.
        assertEquals(3, cloud.countOf(new ItemStack(Items.STICK)));

        // take-virtual: the coal leaves the cloud into the ledger, not into the inventory.
        CloudPackets.sendTakeVirtual(new ItemStack(Items.COAL), 3);
        g.run("tick 1");
        assertEquals(0, cloud.countOf(new ItemStack(Items.COAL)));
        assertEquals(0, TestGame.count(inv, Items.COAL));
        // The 3 coal now sit in the ledger, reserved for crafting.
        assertTrue(CraftLedger.has(id, Ingredient.of(new ItemStack(Items.COAL)), 3));
        // store: only what the ledger holds goes back; unreserved apples are refused.
        CloudPackets.sendStore(new ItemStack(Items.APPLE, 5));
        g.run("tick 1");
        // The apples stay at 4, because all 5 sent were refused.
        assertEquals(4, cloud.countOf(new ItemStack(Items.APPLE)));
        CloudPackets.sendStore(new ItemStack(Items.COAL, 3));
        g.run("tick 1");
        assertEquals(3, cloud.countOf(new ItemStack(Items.COAL)));
        // Storing the 3 coal gives the whole reservation back and empties the ledger.
        assertFalse(CraftLedger.has(id, Ingredient.of(new ItemStack(Items.COAL)), 1));

        // take-out: everything back to the player.
        CloudPackets.sendTakeOut(menu);
        g.run("tick 1");
        assertEquals(List.of(), cloud.entries());
        // 6 held plus 4 from the cloud make 10 apples; 2 + 3 make 5 sticks; the 3 coal come back
        // too.
        assertEquals(10, TestGame.count(inv, Items.APPLE));
        assertEquals(5, TestGame.count(inv, Items.STICK));
        assertEquals(3, TestGame.count(inv, Items.COAL));

        // smart organize of the bag: listed items first in the given order, then the rest by id.
        TestGame.clear(inv);
        inv.setItem(9, new ItemStack(Items.COAL, 3));
        inv.setItem(12, new ItemStack(Items.STICK, 5));
        inv.setItem(30, new ItemStack(Items.APPLE, 2));
        CloudPackets.sendSmartOrganize(menu, false, false, List.of(new ItemStack(Items.APPLE), new ItemStack(Items.STICK)));
        g.run("tick 1");
        // The stacks are packed from slot 9: apple and stick in the listed order, then coal.
        assertEquals(List.of(Items.APPLE, Items.STICK, Items.COAL), List.of(inv.getItem(9).getItem(), inv.getItem(10).getItem(), inv.getItem(11).getItem()));

        // destroy-slot empties the slot; clean empties it and records it in the destroy history.
        CloudPackets.sendDestroySlot(menu, g.menuSlot(11));
        g.run("tick 1");
        assertEquals(0, TestGame.count(inv, Items.COAL));
        CloudPackets.sendCleanSlots(menu, false, List.of(g.menuSlot(10)));
        g.run("tick 1");
        assertEquals(0, TestGame.count(inv, Items.STICK));
        // Only the clean is recorded: the history holds the sticks, not the coal from the
        // destroy-slot.
        assertEquals(List.of(new CloudData.Entry("minecraft:stick", 5, null)), CloudStorage.get().destroyHistory(id));
        assertEquals(List.of(new CloudData.Entry("minecraft:stick", 5, null)), TestGame.last(client, "onDestroyHistory").get(0));
        // A debug clean needs the lei.debug permission: refused for a player without it.
        CloudPackets.sendCleanSlots(menu, false, true, List.of(g.menuSlot(9)));
        g.run("tick 1");
        // The refused clean leaves the 2 apples in slot 9.
        assertEquals(2, TestGame.count(inv, Items.APPLE));
        // The toast carries the translation key and a 0.
        assertEquals(List.of("gui.lazy_enough_items.need_admin", 0), TestGame.last(client, "onToast"));

        // container top-up: the sample type goes from the bag into the open chest.
        assertTrue(g.run("screen chest").contains("menu opened: ChestMenu"));
        CloudPackets.sendContainerTopup(sp.containerMenu.containerId, true, new ItemStack(Items.APPLE), 0, true);
        String said = g.run("tick 1");
        assertTrue(said.contains("actionbar: "), said);
        assertTrue(sp.containerMenu.getSlot(0).getItem().is(Items.APPLE));
        // All 2 apples in the bag move into chest slot 0.
        assertEquals(2, sp.containerMenu.getSlot(0).getItem().getCount());
        assertEquals(0, TestGame.count(inv, Items.APPLE));
        // The same by Ctrl + left click on the bag's apples: the click asks for the top-up and picks nothing up.
        inv.setItem(9, new ItemStack(Items.APPLE, 3));
        var screen = (AbstractContainerScreen<?>) Minecraft.getInstance().screen;
        Slot bag = screen.getMenu().getSlot(g.menuSlot(9));
        g.run("press LEFT_CONTROL", "click " + (screen.getGuiLeft() + bag.x + 2) + " " + (screen.getGuiTop() + bag.y + 2) + " 0",
                "release LEFT_CONTROL", "tick 1");
        assertTrue(sp.containerMenu.getCarried().isEmpty());
        // The 3 new apples join the 2 already there: 2 + 3 = 5, and nothing is left on the cursor.
        assertEquals(5, sp.containerMenu.getSlot(0).getItem().getCount());
        g.run("screen close");

        // The cloud is saved under the world and read back after a restart.
        CloudPackets.sendStoreSlot(0, g.menuSlot(9), 1); // nothing there now: nothing stored
        g.run("give minecraft:stick 7");
        CloudPackets.sendStoreAll(0, LeiSlots.SCOPE_ALL); // hotbar is out of scope
        // Only this store moves the 7 sticks.
        CloudPackets.sendStoreSlot(0, g.menuSlot(TestGame.slotOf(inv, Items.STICK)), 7);
        g.run("tick 1");
        // Each player's cloud is saved under the world, in a folder named by their UUID.
        assertTrue(Files.isRegularFile(g.world().resolve("lazy_enough_items/cloud/" + id + "/inventory.json")));
        g.launcher.stopServer();
        g.start();
        // After the restart the cloud holds just the 7 sticks, since everything before them was
        // taken out.
        assertEquals(List.of(new CloudData.Entry("minecraft:stick", 7, null)), CloudStorage.get().get(id).entries());
        // The destroy history is read back as well.
        assertEquals(List.of(new CloudData.Entry("minecraft:stick", 5, null)), CloudStorage.get().destroyHistory(id));
    }
}
