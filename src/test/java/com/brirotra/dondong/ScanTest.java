/*
 * Drives a test game through the server side of the container scan, using client requests from
 * RulesPackets, each followed by one tick so the server can answer. Replies reach the recorded
 * client sink, and lastScan reads them back. The steps run in order: the permission gate, then
 * take and put, then a put from the cloud with the direct-store switch on and then off, then the
 * remote open. Each expected chest count builds on the count left by the step before.
 */
package com.brirotra.dondong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirotra.dondong.common.cloud.CloudData;
import com.brirotra.dondong.common.cloud.CloudStorage;
import com.brirotra.dondong.common.cloud.RulesPackets;
import com.brirotra.dondong.core.config.LeiServerConfigSpec;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import org.junit.jupiter.api.Test;

/** Nearby containers listed, remote take and put (from the inventory and from the cloud), remote open. */
class ScanTest {

    /**
     * Takes the first element of what TestGame.last returns for the latest onScanSnapshot call and
     * casts it to a snapshot.
     */
    static CloudData.ScanSnapshot lastScan(List<TestGame.SinkCall> calls) {
        return (CloudData.ScanSnapshot) TestGame.last(calls, "onScanSnapshot").get(0);
    }

    @Test
    void listTakePutAndOpenANearbyChest() {
        TestGame g = new TestGame();
        g.start();
        var calls = g.recordClientSink();
        var sp = g.launcher.serverPlayer();
        BlockPos pos = new BlockPos(2, 0, 3);
        g.run("setblock 2 0 3 minecraft:chest minecraft:iron_ingot 20", "setblock -2 0 0 minecraft:crafting_table");
        ChestBlockEntity chest = (ChestBlockEntity) sp.level().getBlockEntity(pos);

        // Scanning needs the admin level (lei.scan).
        RulesPackets.requestScan();
        g.run("tick 1");
        // Before op the request gets no snapshot back, so no onScanSnapshot call reaches the sink.
        assertTrue(calls.stream().noneMatch(c -> c.method().equals("onScanSnapshot")));
        g.run("op on");
        RulesPackets.requestScan();
        g.run("tick 1");
        // The snapshot lists the chest's only filled slot (slot 0, 20 ingots) and puts the
        // crafting table under machines, not containers.
        CloudData.ScanSnapshot snap = lastScan(calls);
        assertEquals(List.of(new CloudData.ScanContainer(2, 0, 3, "minecraft:chest",
                List.of(new CloudData.ScanSlot(0, "minecraft:iron_ingot", 20, null)))), snap.containers());
        assertEquals(List.of(new CloudData.ScanMachine(-2, 0, 0, "minecraft:crafting_table")), snap.machines());

        // Remote take into the inventory, then put some back on top of the same stack.
        RulesPackets.sendScanTake(2, 0, 3, 0, 15);
        g.run("tick 1");
        // Taking 15 of the 20 ingots leaves 20 - 15 = 5 in slot 0 and 15 in the inventory.
        assertEquals(5, chest.getItem(0).getCount());
        assertEquals(15, TestGame.count(sp.getInventory(), Items.IRON_INGOT));
        RulesPackets.sendScanPut(2, 0, 3, 0, 10, false);
        g.run("tick 1");
        // Putting back 10 stacks onto slot 0 (5 + 10 = 15), and the fresh snapshot already shows
        // 15, so the put is answered with a new scan.
        assertEquals(15, chest.getItem(0).getCount());
        assertEquals(15, lastScan(calls).containers().get(0).slots().get(0).count());

        // Put from the cloud, while the server allows it.
        CloudStorage.get().store(sp.getUUID(), new ItemStack(Items.IRON_INGOT, 30));
        // With 30 ingots in the cloud, a cloud put of 20 gives the chest 15 + 20 = 35 and leaves
        // the cloud with 30 - 20 = 10.
        RulesPackets.sendScanPut(2, 0, 3, 0, 20, true);
        g.run("tick 1");
        assertEquals(35, chest.getItem(0).getCount());
        assertEquals(10, CloudStorage.get().get(sp.getUUID()).countOf(new ItemStack(Items.IRON_INGOT)));
        // The switch is saved to the spec so the server sees it; the next cloud put of 5 is
        // refused, leaving 35, and a toast names the reason.
        LeiServerConfigSpec.DIRECT_STORE_ENABLED.set(false);
        LeiServerConfigSpec.SPEC.save();
        RulesPackets.sendScanPut(2, 0, 3, 0, 5, true);
        g.run("tick 1");
        assertEquals(35, chest.getItem(0).getCount());
        assertEquals("gui.lazy_enough_items.scan.direct_store_off", TestGame.last(calls, "onToast").get(0));

        // Remote open shows the chest's own menu.
        RulesPackets.sendScanOpen(2, 0, 3);
        g.run("tick 1");
        ChestMenu menu = assertInstanceOf(ChestMenu.class, sp.containerMenu);
        // The menu's first slot is backed by the chest entity itself, not a copy.
        assertSame(chest, menu.slots.get(0).container);
    }
}
