package com.brirotra.dondong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirotra.dondong.client.storage.DataBackpack;
import com.brirotra.dondong.common.cloud.CloudData;
import com.brirotra.dondong.common.cloud.CloudPackets;
import com.brirotra.dondong.common.cloud.CloudStorage;
import com.brirotra.dondong.common.cloud.CraftLedger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import org.junit.jupiter.api.Test;

/** Quick fill into an open crafting table and furnace, ingredient refill, craft result against the ledger. */
class QuickFillTest {

    @Test
    void fillRefillAndCraftResultCheckedAgainstTheLedger() throws Exception {
        TestGame g = new TestGame();
        Path recipes = g.world().resolve("datapacks/lei_test/data/lei_test/recipe");
        Files.createDirectories(recipes);
        Files.writeString(recipes.resolve("sticks.json"), "{\"type\":\"minecraft:crafting_shaped\",\"pattern\":[\"#\",\"#\"],"
                + "\"key\":{\"#\":{\"item\":\"minecraft:oak_planks\"}},\"result\":{\"id\":\"minecraft:stick\",\"count\":4}}");
        Files.writeString(recipes.resolve("iron.json"), "{\"type\":\"minecraft:smelting\",\"ingredient\":{\"item\":\"minecraft:raw_iron\"},"
                + "\"result\":{\"id\":\"minecraft:iron_ingot\"}}");
        g.start();
        List<TestGame.SinkCall> client = g.recordClientSink();
        var sp = g.launcher.serverPlayer();
        Inventory inv = sp.getInventory();
        var cloud = CloudStorage.get().get(sp.getUUID());

        // One recipe's worth into the crafting grid, in the recipe's shape; the result slot follows.
        g.run("give minecraft:oak_planks 3", "screen crafting");
        // false asks for one recipe's worth. Slots 1 and 4 form the grid's first column; slot 0 is
        // the result and slot 2 stays empty.
        CloudPackets.sendFillRequest(ResourceLocation.parse("lei_test:sticks"), false);
        g.run("tick 1");
        var menu = sp.containerMenu;
        assertTrue(menu.getSlot(1).getItem().is(Items.OAK_PLANKS) && menu.getSlot(4).getItem().is(Items.OAK_PLANKS));
        assertTrue(menu.getSlot(2).getItem().isEmpty());
        // Three planks given, two placed, one left.
        assertEquals(1, TestGame.count(inv, Items.OAK_PLANKS));
        assertTrue(menu.getSlot(0).getItem().is(Items.STICK));
        assertEquals(4, menu.getSlot(0).getItem().getCount());
        // A whole stack per slot needs more planks than there are: refused with a toast, grid untouched.
        CloudPackets.sendFillRequest(ResourceLocation.parse("lei_test:sticks"), true);
        g.run("tick 1");
        assertEquals(List.of("gui.lazy_enough_items.lei.fill_missing", 0), TestGame.last(client, "onToast"));
        // Slot 1 still holds one plank: the refused fill changed nothing.
        assertEquals(1, menu.getSlot(1).getItem().getCount());
        g.run("screen close");

        // The furnace's input slot.
        g.run("give minecraft:raw_iron 2", "screen furnace");
        // Slot 0 is the furnace input. One of the two raw iron moves there and one stays.
        CloudPackets.sendFillRequest(ResourceLocation.parse("lei_test:iron"), false);
        g.run("tick 1");
        assertTrue(sp.containerMenu.getSlot(0).getItem().is(Items.RAW_IRON));
        assertEquals(1, TestGame.count(inv, Items.RAW_IRON));
        g.run("screen close");

        // Refill: the cloud is topped up to need x ops from the inventory.
        Ingredient[] ings = new Ingredient[9];
        int[] need = new int[9];
        ings[0] = ings[3] = Ingredient.of(new ItemStack(Items.OAK_PLANKS));
        need[0] = need[3] = 1;
        // need sums to 2 for one op. The three planks returned when the grid closed give 2 to the
        // cloud and leave 1.
        CloudPackets.sendRefillIngredients(ings, need, 1);
        g.run("tick 1");
        assertEquals(2, cloud.countOf(new ItemStack(Items.OAK_PLANKS)));
        assertEquals(1, TestGame.count(inv, Items.OAK_PLANKS));

        // Craft result: the planks taken virtually pay for the sticks, which reach the inventory.
        CloudPackets.sendTakeVirtual(new ItemStack(Items.OAK_PLANKS), 2);
        CloudPackets.sendCraftResult(new ItemStack(Items.STICK, 4));
        g.run("tick 1");
        assertEquals(4, TestGame.count(inv, Items.STICK));
        assertFalse(CraftLedger.has(sp.getUUID(), ings[0], 1));
        // A result nothing was reserved for is refused.
        CloudPackets.sendCraftResult(new ItemStack(Items.STICK, 4));
        // The refusal shows up as an action bar line in the tick's output.
        String said = g.run("tick 1");
        assertEquals(4, TestGame.count(inv, Items.STICK));
        assertTrue(said.contains("actionbar: " + Component.translatable("gui.lazy_enough_items.storage.craft_rejected").getString()), said);

        // Remote (joined as to a dedicated server): the client's "+" asks the server, which fills the grid from the cloud
        // and sends the client the cloud as it is now.
        cloud.store(new ItemStack(Items.OAK_PLANKS, 3));
        g.run("quit");
        // The property must be set before start() for the next session to join as remote.
        System.setProperty("lei.remote", "true");
        g.start();
        g.run("screen crafting");
        DataBackpack.quickFill(ResourceLocation.parse("lei_test:sticks"), false);
        g.run("tick 1");
        assertTrue(g.launcher.serverPlayer().containerMenu.getSlot(0).getItem().is(Items.STICK));
        // 3 stored minus the 2 the fill placed leaves 1 in the synced cloud.
        assertEquals(List.of(new CloudData.Entry("minecraft:oak_planks", 1, null)), TestGame.last(client, "onCloudSync").get(0));
    }

    @Test
    void aFillKeepsStoredFormsApartAndNeverOverwritesTheGrid() throws Exception {
        TestGame g = new TestGame();
        Path recipes = Files.createDirectories(g.world().resolve("datapacks/lei_test/data/lei_test/recipe"));
        Files.writeString(recipes.resolve("sticks.json"), "{\"type\":\"minecraft:crafting_shaped\",\"pattern\":[\"#\",\"#\"],"
                + "\"key\":{\"#\":{\"item\":\"minecraft:oak_planks\"}},\"result\":{\"id\":\"minecraft:stick\",\"count\":4}}");
        g.start();
        var sp = g.launcher.serverPlayer();
        var cloud = CloudStorage.get().get(sp.getUUID());
        // The custom name is a component, so these 100 planks are stored apart from the plain 40.
        ItemStack named = new ItemStack(Items.OAK_PLANKS, 100);
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Named"));
        cloud.store(new ItemStack(Items.OAK_PLANKS, 40));
        cloud.store(named);

        // Each slot holds one stored form: the 40 plain planks, then 64 named ones; the other 36 named stay stored.
        g.run("screen crafting");
        // true asks for a whole stack per slot: 40 plain planks fill slot 1 and 64 named fill slot
        // 4, leaving 100 - 64 = 36.
        CloudPackets.sendFillRequest(ResourceLocation.parse("lei_test:sticks"), true);
        g.run("tick 1");
        assertEquals(40, sp.containerMenu.getSlot(1).getItem().getCount());
        assertTrue(ItemStack.isSameItemSameComponents(named, sp.containerMenu.getSlot(4).getItem()));
        assertEquals(36, cloud.countOf(named));
        // With the bag full, the grid cannot be cleared: a new fill leaves the slots as they are.
        g.run("give minecraft:stick 2304");
        CloudPackets.sendFillRequest(ResourceLocation.parse("lei_test:sticks"), false);
        g.run("tick 1");
        assertEquals(40, sp.containerMenu.getSlot(1).getItem().getCount());
        assertEquals(36, cloud.countOf(named));
    }
}
