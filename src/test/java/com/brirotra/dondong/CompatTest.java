package com.brirotra.dondong;

import static com.brirotra.dondong.CodexTest.at;
import static com.brirotra.dondong.CodexTest.click;
import static com.brirotra.dondong.CompatAbsentTest.workshopItems;
import static com.brirotra.dondong.MetaEngineTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirotra.dondong.client.codex.CodexContent;
import com.brirotra.dondong.client.compat.LeiGuideHint;
import com.brirotra.dondong.client.compat.LeiPatchouliCompat;
import com.brirotra.dondong.client.panel.LeiPanel;
import com.brirotra.dondong.client.panel.LeiPanelAdjustView;
import com.brirotra.dondong.client.recipe.LeiWorkstationMap;
import com.brirotra.dondong.common.cloud.CloudData;
import com.brirotra.dondong.common.cloud.TankPackets;
import com.mojang.blaze3d.platform.InputConstants;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.capabilities.Capabilities;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** C15 (with C14's Create guard and key accessor): Patchouli, Ageratum, Create, Mekanism and JEI present through -Dlei.mods, on their stand-ins. */
class CompatTest {
    static TestGame g;
    /** The first frame in the inventory. */
    static String first;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("lei.mods", "patchouli,ageratum,create,mekanism,jei");
        g = new TestGame();
        write(g.world().resolve("datapacks/h18/pack.mcmeta"), "{\"pack\":{\"pack_format\":48,\"description\":\"compat\"}}");
        write(g.world().resolve("datapacks/h18/data/h18/recipe/crush.json"), "{\"type\":\"create:crushing\",\"ingredients\":[{\"item\":\"minecraft:raw_iron\"}],"
                + "\"results\":[{\"id\":\"minecraft:iron_ingot\",\"count\":2}],\"processing_time\":250}");
        write(g.world().resolve("datapacks/h18/data/h18/recipe/react.json"), "{\"type\":\"mekanism:reaction\",\"item_input\":{\"item\":\"minecraft:coal\"},"
                + "\"chemical_input\":{\"id\":\"mekanism:hydrogen\",\"amount\":100},\"energy_required\":2000,\"duration\":100,\"item_output\":{\"id\":\"minecraft:diamond\"}}");
        g.start();
        first = g.run("op on", "screen inventory", "tick 40", "frame");
    }

    /** Presses R on the panel's first search hit and returns the recipe page's frame, hovering its label (the full line shows). */
    static String recipeOf(String search, String item) {
        g.capture(LeiPanel::resetToHub);
        String f = g.run("screen inventory", "tick 1", "frame");
        int[] x = at(f, "×");
        // "×" clears the last search, then the field takes the new one.
        g.run("click " + (x[0] + 2) + " " + (x[1] + 2), "click " + (x[0] - 8) + " " + (x[1] + 2), "type " + search, "key ENTER");
        int[] p = at(g.run("frame"), item);
        g.run("move " + (p[0] + 4) + " " + (p[1] + 4), "frame", "key R", "move 40 80");
        return g.run("frame");
    }

    @Test
    void recipesOfCreateAndMekanismTypesShowTheirWorkstationEnergyUnitAndSubstanceIcon() {
        // Create: the data pack's crushing recipe shows the crushing wheel that CreatePatch names.
        assertEquals(new LeiWorkstationMap.Hit("create:crushing_wheel", "patch"), LeiWorkstationMap.resolve("create:crushing"));
        String crush = recipeOf("iron ingot", "minecraft:iron_ingot");
        assertNotNull(CodexTest.find(crush, "create:crushing_wheel"), crush);
        assertNotNull(CodexTest.find(crush, "minecraft:raw_iron"), crush);
        // Mekanism: the reaction's energy in joules, its hydrogen under the creative chemical tank.
        String react = recipeOf("diamond", "minecraft:diamond");
        assertTrue(react.contains("2.0\" @") && react.contains("\"kJ\"") || react.contains("2.0 kJ"), react);
        assertNotNull(CodexTest.find(react, "mekanism:creative_chemical_tank"), react);
        g.run("click 420 10 1", "screen close");
    }

    @Test
    void codexAndWorkshopListTheBookAndGuidePagesAndAChapterOpensTheBook() {
        g.capture(LeiPanel::resetToHub);
        g.run("screen inventory", "tick 1", "frame");
        assertEquals(List.of("patchouli:book:patchouli:field_guide"), workshopItems("workshop.patchouli"));
        assertEquals(List.of("ageratum:ns:ageratum"), workshopItems("workshop.ageratum"));
        // The book's structure chapter is in the codex's structures, under the book's group; a click opens it in the book.
        String grid = click(g, at(g.run("frame"), "minecraft:knowledge_book"));
        String group = click(g, at(click(g, at(grid, "minecraft:structure_block")), "patchouli"));
        click(g, at(group, "Ruined Tower"));
        assertEquals("GuiBook", Minecraft.getInstance().screen.getClass().getSimpleName());
        assertEquals("world/ruined_tower", LeiPatchouliCompat.HISTORY.peekFirst()[1]);
        // A bookmark made in the book, then Esc: back to the codex, the chapter read, the bookmark listed.
        String book = g.run("frame");
        int[] mark = at(book, "[Bookmark]");
        g.run("click " + (mark[0] + 2) + " " + (mark[1] + 2), "key ESCAPE", "tick 2");
        assertEquals("InventoryScreen", Minecraft.getInstance().screen.getClass().getSimpleName());
        assertTrue(LeiPatchouliCompat.chapters().stream().filter(c -> c.entryId().equals("world/ruined_tower")).allMatch(LeiPatchouliCompat.ChapterEntry::read));
        assertEquals(List.of("bm:patchouli:field_guide/world/ruined_tower/0"), CodexContent.bookmarks().stream().map(e -> e.id()).toList());
        // The guide hints: Patchouli's chapter for the compass, Ageratum's page for the clock.
        assertEquals("Getting Started", LeiGuideHint.forItem(new ItemStack(Items.COMPASS)).label());
        assertEquals("The Clock", LeiGuideHint.forItem(new ItemStack(Items.CLOCK)).label());
        g.run("screen close");
    }

    @Test
    void jeiIsNamedOnceAndTheAdjustPagePressesItsOverlayKeyForOneTick() {
        assertTrue(first.contains("text \"JEI is also installed; you may want only one item list\""), first);
        KeyMapping toggle = Arrays.stream(Minecraft.getInstance().options.keyMappings).filter(k -> k.getName().equals("key.jei.toggleOverlay")).findFirst().orElseThrow();
        LeiPanelAdjustView.open();
        assertTrue(toggle.isDown());
        g.run("tick 1");
        assertFalse(toggle.isDown());
        LeiPanelAdjustView.close();
    }

    @Test
    void createKeysGuardAnswersNotPressedOffTheClientThread() throws Exception {
        InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, true);
        Class<?> keys = Class.forName("com.simibubi.create.AllKeys");
        var isKeyDown = keys.getMethod("isKeyDown", int.class);
        assertEquals(true, isKeyDown.invoke(null, GLFW.GLFW_KEY_LEFT_SHIFT));
        assertEquals(false, CompletableFuture.supplyAsync(() -> {
            try {
                return isKeyDown.invoke(null, GLFW.GLFW_KEY_LEFT_SHIFT);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }).get());
        InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, false);
    }

    @Test
    void mekanismEnergyTabletMovesEnergyToAndFromTheCloudTank() {
        var calls = g.recordClientSink();
        var sp = g.launcher.serverPlayer();
        ItemStack tablet = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("mekanism:energy_tablet")));
        tablet.getCapability(Capabilities.EnergyStorage.ITEM).receiveEnergy(5_000, false);
        sp.containerMenu.setCarried(tablet);
        TankPackets.sendTankCarried(1, 0, null);
        g.run("tick 1");
        assertEquals(5_000, ((CloudData.TankSnapshot) TestGame.last(calls, "onTankSnapshot").get(0)).energy());
        assertEquals(0, sp.containerMenu.getCarried().getCapability(Capabilities.EnergyStorage.ITEM).getEnergyStored());
        g.run("tick 4");
        TankPackets.sendTankCarried(1, 1, null);
        g.run("tick 1");
        assertEquals(0, ((CloudData.TankSnapshot) TestGame.last(calls, "onTankSnapshot").get(0)).energy());
        assertEquals(5_000, sp.containerMenu.getCarried().getCapability(Capabilities.EnergyStorage.ITEM).getEnergyStored());
    }
}
