package com.brirotra.dondong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirotra.dondong.common.cloud.CloudData;
import com.brirotra.dondong.common.cloud.TankPackets;
import com.brirotra.dondong.common.cloud.TankXp;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.energy.IEnergyStorage;
import org.junit.jupiter.api.Test;

/** S8: fluid, energy and XP between the carried item, the player and the cloud tank. */
class TankTest {
    /** Charge of each "battery" stack (another mod's energy item, registered below), by stack identity. */
    static final Map<ItemStack, int[]> CHARGE = new IdentityHashMap<>();

    static IEnergyStorage battery(ItemStack s) {
        int[] c = CHARGE.computeIfAbsent(s, k -> new int[1]);
        return new IEnergyStorage() {
            public int receiveEnergy(int n, boolean sim) { int k = Math.min(n, 10_000 - c[0]); if (!sim) c[0] += k; return k; }
            public int extractEnergy(int n, boolean sim) { int k = Math.min(n, c[0]); if (!sim) c[0] -= k; return k; }
            public int getEnergyStored() { return c[0]; }
            public int getMaxEnergyStored() { return 10_000; }
            public boolean canExtract() { return true; }
            public boolean canReceive() { return true; }
        };
    }

    static CloudData.TankSnapshot lastSnapshot(List<TestGame.SinkCall> calls) {
        return (CloudData.TankSnapshot) TestGame.last(calls, "onTankSnapshot").get(0);
    }

    @Test
    void fluidEnergyAndXpMoveBetweenPlayerAndTank() {
        TestGame g = new TestGame();
        // Another mod gives its battery item an energy store at setup.
        g.launcher.modBus().addListener(RegisterCapabilitiesEvent.class,
                e -> e.registerItem(Capabilities.EnergyStorage.ITEM, (s, ctx) -> battery(s), Items.REDSTONE));
        g.start();
        var calls = g.recordClientSink();
        var sp = g.launcher.serverPlayer();

        // The tank needs the admin level (lei.tank): a plain player gets no answer.
        TankPackets.requestTank();
        g.run("tick 1");
        assertTrue(calls.stream().noneMatch(c -> c.method().equals("onTankSnapshot")));
        g.run("op on");
        TankPackets.requestTank();
        g.run("tick 1");
        assertEquals(CloudData.TankSnapshot.empty(), lastSnapshot(calls));

        // Fluid: a carried water bucket is poured in, the empty bucket goes to the inventory.
        sp.containerMenu.setCarried(new ItemStack(Items.WATER_BUCKET));
        TankPackets.sendTankCarried(0, 0, null);
        g.run("tick 1");
        assertEquals(List.of(new CloudData.TankFluid("minecraft:water", 1000)), lastSnapshot(calls).fluids());
        assertTrue(((ItemStack) TestGame.last(calls, "onTankCarried").get(0)).isEmpty());
        assertEquals(1, TestGame.count(sp.getInventory(), Items.BUCKET));
        // ... and filled back into a carried bucket.
        g.run("tick 4");
        sp.containerMenu.setCarried(new ItemStack(Items.BUCKET));
        TankPackets.sendTankCarried(0, 1, "minecraft:water");
        g.run("tick 1");
        assertEquals(1, TestGame.count(sp.getInventory(), Items.WATER_BUCKET));
        assertEquals(List.of(), lastSnapshot(calls).fluids());

        // Energy: drained from the carried battery, then charged back into it.
        g.run("tick 4");
        ItemStack bat = new ItemStack(Items.REDSTONE);
        battery(bat).receiveEnergy(4_000, false);
        sp.containerMenu.setCarried(bat);
        TankPackets.sendTankCarried(1, 0, null);
        g.run("tick 1");
        assertEquals(4_000, lastSnapshot(calls).energy());
        assertEquals(0, CHARGE.get(bat)[0]);
        g.run("tick 4");
        TankPackets.sendTankCarried(1, 1, null);
        g.run("tick 1");
        assertEquals(0, lastSnapshot(calls).energy());
        assertEquals(4_000, CHARGE.get(bat)[0]);

        // XP: all the player's points in, then one level's worth out.
        sp.setExperienceLevels(10);
        TankPackets.sendTankXp(0, true);
        g.run("tick 1");
        assertEquals(TankXp.xpToReachLevel(10), lastSnapshot(calls).xp());
        assertEquals(0, TankXp.playerPoints(sp));
        TankPackets.sendTankXp(1, false);
        g.run("tick 1");
        assertEquals(1, sp.experienceLevel);
        assertEquals(TankXp.xpToReachLevel(10) - TankXp.xpCostAtLevel(0), lastSnapshot(calls).xp());
    }
}
