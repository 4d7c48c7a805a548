/*
 * One test sends debug toggle and take packets, first as a non-operator and then as an operator,
 * reading the client calls recorded by recordClientSink. TestGame.last returns the arguments of
 * the latest recorded call with that name. The second onDebugState flag follows operator status:
 * (false, false), then (true, true), then (false, true) after switching off.
 */
package com.brirotra.dondong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirotra.dondong.common.cloud.DebugPackets;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** Debug state, toggle and take, behind the lei.debug permission. */
class DebugModeTest {

    @Test
    void toggleIsRefusedWithoutPermissionThenTakeGivesItems() {
        TestGame g = new TestGame();
        g.start();
        var calls = g.recordClientSink();
        var sp = g.launcher.serverPlayer();

        // Not an operator: the switch stays off and the client is told why.
        DebugPackets.sendToggle(true);
        g.run("tick 1");
        assertEquals(List.of(false, false), TestGame.last(calls, "onDebugState"));
        // The toast's first argument is the translation key explaining the refusal.
        assertEquals("gui.lazy_enough_items.need_admin", TestGame.last(calls, "onToast").get(0));
        DebugPackets.sendTake(new ItemStack(Items.DIAMOND), 5);
        g.run("tick 1");
        assertEquals(0, TestGame.count(sp.getInventory(), Items.DIAMOND));

        g.run("op on");
        DebugPackets.sendToggle(true);
        g.run("tick 1");
        assertEquals(List.of(true, true), TestGame.last(calls, "onDebugState"));
        // The count is capped at one stack a request.
        DebugPackets.sendTake(new ItemStack(Items.DIAMOND), 500);
        // Several ticks give the server time to handle the take.
        g.run("tick 5");
        // A request for 500 gives 64.
        assertEquals(64, TestGame.count(sp.getInventory(), Items.DIAMOND));

        DebugPackets.sendToggle(false);
        g.run("tick 1");
        assertEquals(List.of(false, true), TestGame.last(calls, "onDebugState"));
        // This confirms the take request went out as a payload, not through a local call.
        assertTrue(g.launcher.payloads().contains("SERVERBOUND lazy_enough_items:debug_take"));
    }
}
