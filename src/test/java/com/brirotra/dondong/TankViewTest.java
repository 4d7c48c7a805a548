package com.brirotra.dondong;

import static com.brirotra.dondong.PanelDriver.has;
import static com.brirotra.dondong.PanelDriver.text;
import static com.brirotra.dondong.PanelDriver.tr;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirotra.dondong.client.panel.LeiLayout;
import com.brirotra.dondong.common.cloud.CloudData;
import com.brirotra.dondong.common.cloud.CloudMode;
import com.brirotra.dondong.common.cloud.CloudStorage;
import com.brirotra.dondong.common.cloud.TankXp;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.capabilities.Capabilities;
import org.junit.jupiter.api.Test;

/** The tank view: fluid, energy and XP moved between the carried item or the player and the cloud tank, with TankXp's levels shown. */
class TankViewTest {
    /** Picks up the inventory stack drawn with that icon (the carried item the tank works on). */
    static void carry(TestGame g, List<PanelDriver.Drawn> frame, String id) {
        // Only icons at or right of the screen's left edge count, so the same item drawn further
        // left is never picked.
        int left = ((AbstractContainerScreen<?>) Minecraft.getInstance().screen).getGuiLeft();
        var d = frame.stream().filter(x -> id.equals(x.item()) && x.x() >= left).findFirst().orElseThrow();
        // The offset of 8 clicks the middle of the 16-pixel icon.
        g.run("click " + (d.x() + 8) + " " + (d.y() + 8));
    }

    @Test
    void fluidEnergyAndXpThroughTheTankView() {
        // Mekanism present: its energy tablet, charged through its energy capability, carries energy.
        System.setProperty("lei.mods", "mekanism");
        TestGame g = new TestGame();
        g.start();
        var sp = g.launcher.serverPlayer();
        g.run("op on", "give minecraft:water_bucket 1", "give mekanism:energy_tablet 1");
        sp.getInventory().items.stream().filter(s -> s.is(BuiltInRegistries.ITEM.get(ResourceLocation.parse("mekanism:energy_tablet")))).findFirst().orElseThrow()
                .getCapability(Capabilities.EnergyStorage.ITEM).receiveEnergy(4_000, false);
        PanelDriver d = new PanelDriver(g);
        d.openInventory();
        d.cloudCard();
        String said = d.modeCard(CloudMode.TANK, 0);
        assertTrue(said.contains("payload SERVERBOUND lazy_enough_items:tank_request") && said.contains("payload CLIENTBOUND lazy_enough_items:tank_snapshot"), said);
        // The fluid section is at least 40 high. For example, if contentBottom() is 200,
        // fluidBottom = 22 + max(40, 90) = 112.
        int fluidTop = 22, fluidBottom = fluidTop + Math.max(40, LeiLayout.contentBottom() - 6 - 104);
        // Continuing that example: energyTop = 112 + 18 = 130 and xpTop = 130 + 44 = 174. Each
        // section's click below lands a little under its top.
        int energyTop = fluidBottom + 2 + 16, xpTop = energyTop + 26 + 2 + 16;

        // Empty: the hint sits inside the fluid section.
        var f = d.frame();
        var hint = text(f, tr("gui.lazy_enough_items.tank.fluid_empty"));
        assertNotNull(hint, "the whole hint is drawn");
        double y = d.layout(hint)[1];
        assertTrue(y > fluidTop && y < fluidBottom, "hint at " + y);

        // Fluid: the carried water bucket is poured in, then the empty bucket filled again from the water row.
        carry(g, f, "minecraft:water_bucket");
        said = d.click(70, fluidTop + 15);
        assertTrue(said.contains("payload SERVERBOUND lazy_enough_items:tank_carried") && said.contains("payload CLIENTBOUND lazy_enough_items:tank_snapshot"), said);
        assertEquals(List.of(new CloudData.TankFluid("minecraft:water", 1000)), CloudStorage.get().getTank(sp.getUUID()).fluids());
        f = d.frame();
        assertTrue(has(f, tr("gui.lazy_enough_items.tank.fluid_kinds", 1)));
        g.run("tick 4");
        carry(g, f, "minecraft:bucket");
        // Clicking the water row with button 1 fills the carried empty bucket.
        d.click(text(f, tr("block.minecraft.water")), 1);
        assertEquals(1, TestGame.count(sp.getInventory(), Items.WATER_BUCKET));
        assertTrue(has(d.frame(), tr("gui.lazy_enough_items.tank.fluid_empty")));

        // Energy: the carried tablet is drained into the tank.
        g.run("tick 4");
        carry(g, d.frame(), "mekanism:energy_tablet");
        d.click(70, energyTop + 13);
        assertEquals(4_000, CloudStorage.get().getTank(sp.getUUID()).energy());
        assertEquals(0, sp.containerMenu.getCarried().getCapability(Capabilities.EnergyStorage.ITEM).getEnergyStored());
        // Once the tank holds the energy, no "0 FE" is drawn.
        assertTrue(!has(d.frame(), "0 FE"));

        // XP: one level's worth of the player's points in, shown as TankXp's level and progress.
        sp.setExperienceLevels(10);
        // A click in the XP section with no item carried moves one level's worth of the player's
        // points in.
        d.click(70, xpTop + 13);
        long xp = CloudStorage.get().getTank(sp.getUUID()).xp();
        assertTrue(xp > 0 && TankXp.playerPoints(sp) == TankXp.xpToReachLevel(10) - xp);
        int lvl = TankXp.levelFromXp(xp);
        // Progress within the current level as a rounded percentage. For example, 5 points past
        // the level's start with a cost of 10 gives 50.
        long pct = Math.round((xp - TankXp.xpToReachLevel(lvl)) * 100.0 / TankXp.xpCostAtLevel(lvl));
        assertTrue(has(d.frame(), I18n.get("gui.lazy_enough_items.tank.xp_lvl", lvl, pct)));
    }
}
