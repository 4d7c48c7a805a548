package com.brirotra.dondong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirotra.dondong.common.cloud.CapturePackets;
import com.brirotra.dondong.common.cloud.CloudData;
import com.brirotra.dondong.common.cloud.CloudStorage;
import com.brirotra.dondong.core.config.LeiServerConfigSpec;
import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

/** Capture, list, summon as a pet (follow, stance, ride, descend), recall, release and delete. */
class CaptureTest {

    @SuppressWarnings("unchecked")
    static List<CloudData.CaptureEntry> lastList(List<TestGame.SinkCall> calls) {
        // The capture list is the first argument of onCaptureSync.
        return (List<CloudData.CaptureEntry>) TestGame.last(calls, "onCaptureSync").get(0);
    }

    /** The summoned indices the client was told last, by a full list or by a delta. */
    static Object summoned(List<TestGame.SinkCall> calls) {
        // Walks back from the newest call, so whichever of a full list or a delta came last
        // decides; the summoned indices sit at a different argument in each.
        for (int i = calls.size() - 1; i >= 0; i--) {
            var c = calls.get(i);
            if (c.method().equals("onCaptureSync")) return c.args().get(3);
            if (c.method().equals("onCaptureDelta")) return c.args().get(5);
        }
        throw new AssertionError("no capture list reached the client");
    }

    static Mob pet(TestGame g) {
        // Returns the first pig in the player's level, or null; the test keeps at most one pig
        // alive at a time.
        for (Entity e : g.launcher.serverPlayer().level().getAllEntities()) if (e instanceof Mob m && e.getType() == EntityType.PIG) return m;
        return null;
    }

    @Test
    void captureSummonRideRecallReleaseAndDelete() {
        TestGame g = new TestGame();
        g.start();
        var calls = g.recordClientSink();
        var sp = g.launcher.serverPlayer();
        var uuid = sp.getUUID();
        // Cooldown 0 and bake so captures a few ticks apart are not refused.
        LeiServerConfigSpec.CAPTURE_COOLDOWN_MS.set(0L);
        LeiServerConfigSpec.bake();
        Entity pig = g.summon("minecraft:pig 3 0 0");

        // Capturing needs the admin level (lei.capture).
        CapturePackets.requestCapture(pig.getId());
        g.run("tick 1");
        // Still present: without op the capture is refused.
        assertFalse(pig.isRemoved());
        g.run("op on");
        CapturePackets.requestCapture(pig.getId());
        g.run("tick 1");
        assertTrue(pig.isRemoved());
        assertEquals("minecraft:pig", CloudStorage.get().getCaptures(uuid).get(0).entityId());
        CapturePackets.requestList();
        g.run("tick 1");
        assertEquals(1, lastList(calls).size());
        assertEquals(List.of(), summoned(calls));

        // Summoned as a pet next to the player; the list marks it summoned.
        CapturePackets.requestSummon(0);
        g.run("tick 1");
        Mob p = pet(g);
        assertNotNull(p);
        assertEquals(List.of(0), summoned(calls));
        // Follow: a pet beyond the follow range walks back, one lost far away is brought to the player.
        p.moveTo(20, 0, 0);
        CapturePackets.sendPetFollow(0, true);
        g.run("tick 8");
        assertTrue(p.getX() < 20);
        // Far enough to count as lost: within 1 (squared distance) means it was moved to the
        // player.
        p.moveTo(200, 0, 0);
        g.run("tick 4");
        assertTrue(p.distanceToSqr(sp) < 1);
        // Stance 1 guards the owner: the pet targets whoever hurt the player.
        Zombie zombie = (Zombie) g.summon("minecraft:zombie -2 0 0");
        // Stands in for the zombie hurting the player, which stance 1 reacts to.
        sp.setLastHurtByMob(zombie);
        CapturePackets.sendPetStance(0, 1);
        g.run("tick 4");
        assertSame(zombie, p.getTarget());

        // Riding: an empty-handed click on the own pet mounts it; a flying mount sinks while descend is held.
        g.run("look " + p.getX() + " " + (p.getY() + 0.45) + " " + p.getZ());
        assertTrue(g.run("click 213 120 1").contains("used minecraft:pig"));
        assertSame(p, sp.getVehicle());
        // No gravity, so any downward motion comes from descend rather than falling.
        p.setNoGravity(true);
        CapturePackets.sendPetDescend(true);
        g.run("tick 1");
        assertTrue(p.getDeltaMovement().y < 0);
        CapturePackets.sendPetDescend(false);
        // Sneaking gets the player off.
        g.run("press LEFT_SHIFT", "tick 2", "release LEFT_SHIFT", "tick 1");
        assertNull(sp.getVehicle());

        // Recall stores the pet back; release puts it on the block clicked and out of the cloud.
        CapturePackets.requestRecall(0);
        g.run("tick 1");
        assertTrue(p.isRemoved());
        assertEquals(List.of(), summoned(calls));
        // Released on block (4, 0, 4): the mob lands at the block's centre on top, x 4 + 0.5 =
        // 4.5, y 0 + 1 = 1.0.
        CapturePackets.requestRelease(0, 4, 0, 4);
        g.run("tick 1");
        Mob released = pet(g);
        assertEquals(4.5, released.getX());
        assertEquals(1.0, released.getY());
        assertTrue(CloudStorage.get().getCaptures(uuid).isEmpty());

        // Delete drops an entry without a trace (the capture cooldown is 0 here).
        Entity cow = g.summon("minecraft:cow 0 0 2");
        CapturePackets.requestCapture(cow.getId());
        g.run("tick 1");
        assertEquals(1, CloudStorage.get().getCaptures(uuid).size());
        CapturePackets.requestDelete(0);
        g.run("tick 1");
        assertTrue(CloudStorage.get().getCaptures(uuid).isEmpty());
        assertTrue(calls.stream().anyMatch(c -> c.method().equals("onCaptureSync") || c.method().equals("onCaptureDelta")));
    }
}
