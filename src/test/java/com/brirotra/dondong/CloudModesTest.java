/*
 * Drives each cloud mode end to end in one running game. A test sends a mode set, with an optional
 * list of item ids, as the client would. It then advances the server with run("tick N") and checks
 * entities, inventory slots and the player's cloud or tank in CloudStorage. The game, the player
 * and the recorded client calls are shared static state, so cloud and tank contents carry over
 * between tests. For that reason several assertions compare against a count read first instead of
 * a fixed number. Tests that restart the game record the client sink into calls again.
 */
package com.brirotra.dondong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirotra.dondong.common.cloud.CloudMode;
import com.brirotra.dondong.common.cloud.CloudPackets;
import com.brirotra.dondong.common.cloud.CloudStorage;
import com.brirotra.dondong.common.cloud.RulesPackets;
import com.brirotra.dondong.common.cloud.TankXp;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The cloud modes run by the server tick, and the fill, death and logout hooks. One world for the class. */
class CloudModesTest {
    static TestGame g;
    /**
     * Client sink calls recorded since the last start; reassigned after every restart.
     */
    static List<TestGame.SinkCall> calls;

    @BeforeAll
    static void startWorld() {
        g = new TestGame();
        g.start();
        calls = g.recordClientSink();
    }

    @BeforeEach
    void clearLevel() {
        // Discards every entity before each test, so one test's ticks never see another test's
        // drops or orbs.
        for (Entity e : sp().level().getAllEntities()) e.discard();
    }

    static ServerPlayer sp() { return g.launcher.serverPlayer(); }
    static CloudStorage cs() { return CloudStorage.get(); }

    /**
     * Counts the player's cloud holdings of that item, matched through a one-item stack.
     */
    static long cloudCount(net.minecraft.world.item.Item item) { return cs().get(sp().getUUID()).countOf(new ItemStack(item)); }

    /**
     * Builds a summon command at height 0. For example, dropAt("minecraft:apple", 6, 2, 2) sends
     * "minecraft:item 2.0 0 2.0 minecraft:apple 6".
     */
    static Entity dropAt(String item, int count, double x, double z) { return g.summon("minecraft:item " + x + " 0 " + z + " " + item + " " + count); }

    @Test
    void pickupStoresNearbyItemsAndLeavesThemWhenTheModeIsOff() {
        Entity apples = dropAt("minecraft:apple", 6, 2, 2);
        // An empty map turns every mode off, so eight ticks must leave the apples on the ground.
        TestGame.sendModes(Map.of());
        g.run("tick 8");
        assertFalse(apples.isRemoved());

        TestGame.sendModes(Map.of(CloudMode.PICKUP, List.of()));
        g.run("tick 8");
        assertTrue(apples.isRemoved());
        assertEquals(6, cloudCount(Items.APPLE));
        // Storing the pickup also sends the cloud to the client.
        assertTrue(calls.stream().anyMatch(c -> c.method().equals("onCloudSync")));
    }

    @Test
    void magnetPullsItemsIntoTheCloudAndXpOrbsTowardThePlayer() {
        Entity bread = dropAt("minecraft:bread", 3, 3, 0);
        Entity orb = g.summon("minecraft:experience_orb 0 0 5 7");
        TestGame.sendModes(Map.of(CloudMode.MAGNET, List.of()));
        g.run("tick 8");
        // After eight ticks the bread has moved toward the player (x below 3) but is not yet
        // stored.
        assertTrue(bread.getX() < 3 && !bread.isRemoved(), "pulled, not yet collected");
        assertTrue(orb.getZ() < 5);
        g.run("tick 40");
        assertTrue(bread.isRemoved());
        assertEquals(3, cloudCount(Items.BREAD));
        // The orb is pulled to the player, within one block (squared distance under 1), and is not
        // put into the cloud.
        assertTrue(orb.distanceToSqr(sp()) < 1.0);
    }

    @Test
    void destroyRemovesWhitelistedOwnDropsAndKeepsHistory() {
        TestGame.sendModes(Map.of(CloudMode.DESTROY, List.of("minecraft:rotten_flesh")));
        // Both stacks are the player's own drops; only rotten flesh is on the list, so the diamond
        // must stay.
        ItemEntity flesh = sp().drop(new ItemStack(Items.ROTTEN_FLESH, 4), false);
        ItemEntity diamond = sp().drop(new ItemStack(Items.DIAMOND, 1), false);
        g.run("tick 8");
        // Still present after 8 ticks but gone by tick 68: own drops get a grace period before
        // they are destroyed.
        assertFalse(flesh.isRemoved(), "an own drop is safe during the grace ticks");
        g.run("tick 60");
        assertTrue(flesh.isRemoved());
        assertFalse(diamond.isRemoved());
        assertEquals("minecraft:rotten_flesh", cs().destroyHistory(sp().getUUID()).get(0).itemId());
    }

    @Test
    void feedEatsFromInventoryThenFromTheCloud() {
        TestGame.sendModes(Map.of(CloudMode.FEED, List.of()));
        sp().getInventory().setItem(5, new ItemStack(Items.BREAD, 2));
        // A new player's saturation (5) is under the default "feed below 6".
        float sat = sp().getFoodData().getSaturationLevel();
        // Saturation 5 is under 6, so bread is eaten at once. That adds 6 saturation and leaves 1
        // of the 2 breads in slot 5.
        assertTrue(g.run("tick 4").contains("actionbar: Ate Bread"));
        assertEquals(sat + 6, sp().getFoodData().getSaturationLevel());
        assertEquals(1, sp().getInventory().getItem(5).getCount());

        sp().getInventory().setItem(5, ItemStack.EMPTY);
        // With no food left in the inventory, one food item comes out of the cloud (other tests may have stored bread).
        cs().store(sp().getUUID(), new ItemStack(Items.APPLE, 2));
        // Apples and bread are summed because either may be eaten from the cloud.
        long food = cloudCount(Items.APPLE) + cloudCount(Items.BREAD);
        // Raising the threshold to 20 makes the player eat again although saturation already went
        // up.
        RulesPackets.sendPrefSet("feed.satBelow", false, 20, false);
        sat = sp().getFoodData().getSaturationLevel();
        g.run("tick 80");
        // Exactly one food item leaves the cloud in 80 ticks.
        assertEquals(food - 1, cloudCount(Items.APPLE) + cloudCount(Items.BREAD));
        assertTrue(sp().getFoodData().getSaturationLevel() > sat);
    }

    @Test
    void restockRefillsTheHeldStackFromTheCloud() {
        TestGame.sendModes(Map.of(CloudMode.RESTOCK, List.of()));
        cs().store(sp().getUUID(), new ItemStack(Items.COBBLESTONE, 100));
        sp().getInventory().selected = 0;
        sp().getInventory().setItem(0, new ItemStack(Items.COBBLESTONE, 3));
        g.run("tick 4");
        // The 3 held cobblestone are topped up to 64 with 61 from the cloud, leaving 100 - 61 =
        // 39.
        assertEquals(64, sp().getInventory().getItem(0).getCount());
        assertEquals(39, cloudCount(Items.COBBLESTONE));
    }

    @Test
    void tankVacuumTakesXpOrbsAndWaterSources() {
        TestGame.sendModes(Map.of(CloudMode.TANK, List.of()));
        Entity orb = g.summon("minecraft:experience_orb 2 0 2 11");
        BlockPos water = new BlockPos(3, -1, 1);
        g.run("setblock 3 -1 1 minecraft:water");
        // Read first, because the tank keeps whatever XP earlier tests put into it.
        long xpBefore = cs().getTank(sp().getUUID()).xp();

        // By default the vacuum waits until the player has 30 levels of their own.
        g.run("tick 4");
        assertFalse(orb.isRemoved());
        // A keep level of 0 lets the vacuum run at the player's current level.
        RulesPackets.sendPrefSet("tank.xpKeepLevel", false, 0, false);
        g.run("tick 4");
        assertTrue(orb.isRemoved());
        // The orb's 11 points go into the tank.
        assertEquals(xpBefore + 11, cs().getTank(sp().getUUID()).xp());
        assertTrue(sp().level().getBlockState(water).isAir() && sp().level().getBlockState(water).getBlock() == Blocks.AIR);
        // The water source block is gone and at least 1000 mB of water is in the tank.
        assertTrue(cs().getTank(sp().getUUID()).fluids().stream().anyMatch(f -> f.fluidId().equals("minecraft:water") && f.mb() >= 1000));
    }

    @Test
    void sneakOpeningAChestFillsTheCloud() {
        TestGame.sendModes(Map.of(CloudMode.FILL, List.of("minecraft:diamond")));
        // Nine diamonds go in chest slot 0 and five cobblestone in slot 1; only diamonds are on
        // the fill list.
        g.run("setblock 1 0 1 minecraft:chest minecraft:diamond 9 minecraft:cobblestone 5");
        ChestBlockEntity chest = (ChestBlockEntity) sp().level().getBlockEntity(new BlockPos(1, 0, 1));
        long diamonds = cloudCount(Items.DIAMOND);

        // A right click on the chest with an empty hand (hotbar slot 9) opens it.
        g.run("key 9", "tick 1", "look 1.5 0.5 1.5");
        assertTrue(g.run("click 213 120 1").contains("menu opened: ChestMenu"));
        assertEquals(9, chest.getItem(0).getCount(), "a plain open moves nothing");
        // The same click while holding shift is a sneak open: it moves the listed diamonds and
        // leaves the cobblestone.
        g.run("screen close", "press LEFT_SHIFT", "tick 1", "click 213 120 1", "release LEFT_SHIFT", "screen close");
        assertTrue(chest.getItem(0).isEmpty());
        assertEquals(5, chest.getItem(1).getCount());
        assertEquals(diamonds + 9, cloudCount(Items.DIAMOND));
    }

    @Test
    void deathMovesTheXpIntoTheTank() {
        TestGame.sendModes(Map.of(CloudMode.TANK, List.of()));
        g.run("tick 1");
        sp().setHealth(20);
        sp().setExperienceLevels(5);
        long xpBefore = cs().getTank(sp().getUUID()).xp();
        g.run("kill");
        // Dying empties the player's own XP, and the tank gains the points needed to reach level
        // 5.
        assertEquals(0, TankXp.playerPoints(sp()));
        assertEquals(xpBefore + TankXp.xpToReachLevel(5), cs().getTank(sp().getUUID()).xp());
        // Health is set back so that later tests sharing this player do not start from a dead one.
        sp().setHealth(20);
    }

    @Test
    void logoutRefundsTheVirtualTakeToTheCloud() {
        cs().store(sp().getUUID(), new ItemStack(Items.GOLD_INGOT, 10));
        // The virtual take moves 4 of the 10 ingots out of the cloud without giving them to the
        // player.
        CloudPackets.sendTakeVirtual(new ItemStack(Items.GOLD_INGOT), 4);
        g.run("tick 1");
        assertEquals(6, cloudCount(Items.GOLD_INGOT));

        g.run("quit");
        g.start();
        calls = g.recordClientSink();
        // After the restart the 4 taken ingots are back, so the cloud holds 10 again.
        assertEquals(10, cloudCount(Items.GOLD_INGOT));
    }
    @Test
    void destroyKeepsAnEnchantedTool() throws Exception {
        // The enchantment comes from a data pack, loaded by a restart.
        java.nio.file.Path dir = g.world().resolve("datapacks/lei_test/data/minecraft/enchantment");
        java.nio.file.Files.createDirectories(dir);
        java.nio.file.Files.writeString(dir.resolve("efficiency.json"), "{\"description\":\"Efficiency\",\"supported_items\":\"minecraft:iron_pickaxe\",\"max_level\":5}");
        g.run("quit");
        g.start();
        calls = g.recordClientSink();
        TestGame.sendModes(Map.of(CloudMode.DESTROY, List.of("minecraft:iron_pickaxe")));
        // Two pickaxes are given. Key 1 selects the first hotbar slot, and only that pickaxe is
        // enchanted.
        assertTrue(g.run("give minecraft:iron_pickaxe", "give minecraft:iron_pickaxe", "key 1", "tick 1", "enchant minecraft:efficiency 2")
                .contains("enchanted minecraft:iron_pickaxe with minecraft:efficiency 2"));
        // Both thrown from the hotbar with the drop key; only the plain one is destroyed.
        g.run("screen inventory", "tick 1", "move 141 187", "frame", "key Q", "move 159 187", "frame", "key Q", "screen close", "tick 80");
        List<ItemEntity> left = sp().level().getEntitiesOfClass(ItemEntity.class, sp().getBoundingBox().inflate(16), e -> e.getItem().is(Items.IRON_PICKAXE));
        // Only one pickaxe entity is left within 16 blocks, and it is the enchanted one.
        assertEquals(1, left.size());
        assertTrue(left.get(0).getItem().isEnchanted());
        // The destroyed plain pickaxe is recorded first in the destroy history.
        assertEquals("minecraft:iron_pickaxe", cs().destroyHistory(sp().getUUID()).get(0).itemId());
    }
}
