package com.brirotra.dondong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirotra.dondong.common.cloud.CloudData;
import com.brirotra.dondong.common.cloud.TankPackets;
import com.brirotra.dondong.common.cloud.TankXp;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.capabilities.Capabilities;
import org.junit.jupiter.api.Test;

/** Fluid, energy and XP between the carried item, the player and the cloud tank. */
class TankTest {
    static CloudData.TankSnapshot lastSnapshot(List<TestGame.SinkCall> calls) {
        return (CloudData.TankSnapshot) TestGame.last(calls, "onTankSnapshot").get(0);
    }

    @Test
    void fluidEnergyAndXpMoveBetweenPlayerAndTank() {
        // Mekanism present: its energy tablet carries energy.
        System.setProperty("lei.mods", "mekanism");
        TestGame g = new TestGame();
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
        // The first argument picks fluid (0) or energy (1); the second picks into the tank (0) or
        // out to the carried item (1). Filling out names the fluid.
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

        // Energy: drained from the carried energy tablet, then charged back into it.
        g.run("tick 4");
        ItemStack tablet = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("mekanism:energy_tablet")));
        tablet.getCapability(Capabilities.EnergyStorage.ITEM).receiveEnergy(4_000, false);
        sp.containerMenu.setCarried(tablet);
        // The tablet was charged with 4,000 above, so all of it should land in the tank and leave
        // the tablet at 0.
        TankPackets.sendTankCarried(1, 0, null);
        g.run("tick 1");
        assertEquals(4_000, lastSnapshot(calls).energy());
        assertEquals(0, sp.containerMenu.getCarried().getCapability(Capabilities.EnergyStorage.ITEM).getEnergyStored());
        g.run("tick 4");
        TankPackets.sendTankCarried(1, 1, null);
        g.run("tick 1");
        assertEquals(0, lastSnapshot(calls).energy());
        assertEquals(4_000, sp.containerMenu.getCarried().getCapability(Capabilities.EnergyStorage.ITEM).getEnergyStored());

        // XP: all the player's points in, then one level's worth out.
        sp.setExperienceLevels(10);
        // 0 with true puts all of the player's points into the tank. Level 10 becomes 0 points.
        TankPackets.sendTankXp(0, true);
        g.run("tick 1");
        assertEquals(TankXp.xpToReachLevel(10), lastSnapshot(calls).xp());
        assertEquals(0, TankXp.playerPoints(sp));
        // 1 with false takes one level's worth back, so the player goes from level 0 to level 1.
        TankPackets.sendTankXp(1, false);
        g.run("tick 1");
        assertEquals(1, sp.experienceLevel);
        // What remains is the level-10 total minus the cost of level 0, the only level taken back.
        assertEquals(TankXp.xpToReachLevel(10) - TankXp.xpCostAtLevel(0), lastSnapshot(calls).xp());
    }
}
