/*
 * One test builds a world with three data-pack recipes: shaped sticks, stonecut stairs and a
 * smithing netherite pickaxe. It stocks the player's cloud and drives the storage panel with
 * PanelDriver clicks to make each result, checking inventory and cloud counts after every step.
 * The game is then restarted with lei.remote set, and the stick craft is repeated to check the
 * payloads exchanged and the ledger counts. Click positions come partly from the drawn frame and
 * partly from LeiLayout.
 */
package com.brirotra.dondong;

import static com.brirotra.dondong.PanelDriver.has;
import static com.brirotra.dondong.PanelDriver.item;
import static com.brirotra.dondong.PanelDriver.tr;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirotra.dondong.client.panel.LeiLayout;
import com.brirotra.dondong.client.panel.LeiRenderUtil;
import com.brirotra.dondong.client.storage.LeiStorageView;
import com.brirotra.dondong.common.cloud.CloudData;
import com.brirotra.dondong.common.cloud.CloudStorage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The craft view (craft, stonecut, smithing) makes its result through the server's ledger, local and remote. */
class CraftViewTest {

    @Test
    void craftStonecutAndSmithFromTheCloud() throws Exception {
        TestGame g = new TestGame();
        Path recipes = g.world().resolve("datapacks/lei_test/data/lei_test/recipe");
        Files.createDirectories(recipes);
        Files.writeString(recipes.resolve("sticks.json"), "{\"type\":\"minecraft:crafting_shaped\",\"pattern\":[\"#\",\"#\"],"
                + "\"key\":{\"#\":{\"item\":\"minecraft:oak_planks\"}},\"result\":{\"id\":\"minecraft:stick\",\"count\":4}}");
        Files.writeString(recipes.resolve("stairs.json"), "{\"type\":\"minecraft:stonecutting\",\"ingredient\":{\"item\":\"minecraft:stone\"},"
                + "\"result\":{\"id\":\"minecraft:stone_brick_stairs\",\"count\":1}}");
        Files.writeString(recipes.resolve("pick.json"), "{\"type\":\"minecraft:smithing_transform\",\"template\":{\"item\":\"minecraft:sentry_armor_trim_smithing_template\"},"
                + "\"base\":{\"item\":\"minecraft:diamond_pickaxe\"},\"addition\":{\"item\":\"minecraft:netherite_ingot\"},\"result\":{\"id\":\"minecraft:netherite_pickaxe\"}}");
        g.start();
        var sp = g.launcher.serverPlayer();
        var inv = sp.getInventory();
        // This is the server-side ledger for the player; it is fetched again after the restart.
        CloudData cloud = CloudStorage.get().get(sp.getUUID());
        // Each stack is stored separately, so the cloud starts with 8 planks, 4 stone and one of
        // each other item.
        for (var s : List.of(new ItemStack(Items.OAK_PLANKS, 8), new ItemStack(Items.STICK), new ItemStack(Items.STONE, 4), new ItemStack(Items.STONE_BRICK_STAIRS),
                new ItemStack(Items.SENTRY_ARMOR_TRIM_SMITHING_TEMPLATE), new ItemStack(Items.DIAMOND_PICKAXE), new ItemStack(Items.NETHERITE_INGOT), new ItemStack(Items.NETHERITE_PICKAXE))) {
            CloudStorage.get().store(sp.getUUID(), s);
        }
        PanelDriver d = new PanelDriver(g);
        d.openInventory();
        d.cloudCard();
        // The card's position is kept and reused after the restart, which relies on the same
        // layout there.
        double[] newCard = d.layout(item(d.frame(), "minecraft:paper"));
        d.click(newCard[0] + 5 - 15, newCard[1] + 5);
        // The MAKE row on the craft page sits three quarters of the way from y 70 to the content
        // bottom; for example, a bottom of 230 gives 70 + round(160 × 0.75) = 190.
        int split = 70 + Math.round((LeiLayout.contentBottom() - 70) * 0.75f);

        // Craft: Shift + click makes the stick the target; MAKE takes the planks from the cloud and crafts.
        g.run("press LEFT_SHIFT");
        d.click(item(d.frame(), "minecraft:stick"), 0);
        g.run("release LEFT_SHIFT");
        assertEquals(LeiStorageView.PAGE_CRAFT, LeiStorageView.page());
        // MAKE is drawn 8 px above the split.
        d.click(133, split - 8);
        g.run("tick 1");
        assertEquals(4, TestGame.count(inv, Items.STICK));
        // One craft uses 2 planks for 4 sticks, so 8 planks become 6; the stored stick stays in
        // the cloud, and the inventory holds just the 4 crafted.
        assertEquals(6, cloud.countOf(new ItemStack(Items.OAK_PLANKS)));
        // A right click (button 1) off the panel leaves the page.
        g.run("click 400 20 1");
        // The notice reports 1 craft and 4 items made.
        assertTrue(has(d.frame(), tr("gui.lazy_enough_items.storage.craft_done", 1, 4)));

        // Stonecut: a click on the stairs shows their recipe, its "+" opens the stonecut page, MAKE cuts.
        d.click(item(d.frame(), "minecraft:stone_brick_stairs"), 0);
        // The "+" lines up 8 px below the top of the ingredient's row, at the title bar's right
        // edge.
        double plusY = d.layout(item(d.frame(), "minecraft:stone"))[1] + 8;
        d.click(LeiRenderUtil.titleBarRight(0) - 4, plusY);
        assertEquals(LeiStorageView.PAGE_STONECUT, LeiStorageView.page());
        g.run("tick 1");
        // The stonecut page's MAKE is at a fixed spot.
        d.click(22, 134);
        g.run("tick 1");
        assertEquals(1, TestGame.count(inv, Items.STONE_BRICK_STAIRS));
        // One stone is cut from the 4 stored.
        assertEquals(3, cloud.countOf(new ItemStack(Items.STONE)));

        // Smithing: the pickaxe's recipe "+" fills the smithing row, its MAKE upgrades.
        g.run("click 400 20 1");
        d.click(item(d.frame(), "minecraft:netherite_pickaxe"), 0);
        plusY = d.layout(item(d.frame(), "minecraft:diamond_pickaxe"))[1] + 8;
        d.click(LeiRenderUtil.titleBarRight(0) - 4, plusY);
        g.run("tick 1");
        assertEquals(LeiStorageView.PAGE_CRAFT, LeiStorageView.page());
        assertTrue(item(d.frame(), "minecraft:netherite_ingot") != null);
        // The smithing MAKE sits at the content bottom, not at the craft split.
        d.click(133, LeiLayout.contentBottom() - 8);
        g.run("tick 1");
        assertEquals(1, TestGame.count(inv, Items.NETHERITE_PICKAXE));
        // The stored diamond pickaxe was used as the base.
        assertEquals(0, cloud.countOf(new ItemStack(Items.DIAMOND_PICKAXE)));

        // Remote (joined as to a dedicated server): the planks are reserved through payloads and the result is checked against the server's ledger.
        g.run("quit");
        System.setProperty("lei.remote", "true");
        // The world is kept, so the cloud still holds what the local phase left.
        g.start();
        inv = g.launcher.serverPlayer().getInventory();   // a new login, with an empty inventory
        cloud = CloudStorage.get().get(g.launcher.serverPlayer().getUUID());
        d.openInventory();
        d.cloudCard();
        // The card's position from the first session is reused.
        d.click(newCard[0] + 5 - 15, newCard[1] + 5);
        g.run("press LEFT_SHIFT");
        d.click(item(d.frame(), "minecraft:stick"), 0);
        g.run("release LEFT_SHIFT");
        // The returned text includes the payload log for this click.
        String said = d.click(133, split - 8);
        // The client reserves the planks, reports the result, and the server answers with a sync.
        for (String p : List.of("SERVERBOUND lazy_enough_items:cloud_take_virtual", "SERVERBOUND lazy_enough_items:craft_result", "CLIENTBOUND lazy_enough_items:cloud_sync")) {
            assertTrue(said.contains("payload " + p), said);
        }
        assertEquals(4, TestGame.count(inv, Items.STICK));
        // The first craft left 6 planks and this one takes 2 more, so 4 remain.
        assertEquals(4, cloud.countOf(new ItemStack(Items.OAK_PLANKS)));
    }
}
