package com.brirotra.dondong;

import static com.brirotra.dondong.MetaEngineTest.injectionConfig;
import static com.brirotra.dondong.MetaEngineTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirotra.dondong.client.panel.LeiPanel;
import com.brirotra.dondong.client.state.LeiUiPrefs;
import com.brirotra.dondong.common.cloud.CapturePackets;
import com.brirotra.dondong.common.cloud.DebugPackets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ImageButton;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mixins the launcher applies from the config the mod's neoforge.mods.toml declares. */
class MixinTest {
    static TestGame g;

    @BeforeAll
    static void start() throws Exception {
        g = new TestGame();
        Path pack = g.world().resolve("datapacks/mixin_test");
        write(pack.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":48,\"description\":\"mixin test\"}}");
        write(pack.resolve("data/examplemod/tags/item/iron.json"), "{\"values\":[\"minecraft:iron_ingot\"]}");
        write(pack.resolve("data/examplemod/tags/item/golden.json"), "{\"values\":[\"minecraft:golden_apple\"]}");
        write(pack.resolve("data/examplemod/recipe/bucket.json"),
                "{\"type\":\"minecraft:crafting_shapeless\",\"ingredients\":[{\"tag\":\"examplemod:iron\"}],\"result\":{\"id\":\"minecraft:bucket\"}}");
        write(pack.resolve("data/examplemod/recipe/apple.json"),
                "{\"type\":\"minecraft:crafting_shapeless\",\"ingredients\":[{\"tag\":\"examplemod:golden\"}],\"result\":{\"id\":\"minecraft:apple\"}}");
        // Tag injection on: in the file read at pack finding and in the world's server config.
        injectionConfig(g.dir, true, "lei:dict/ingot=c:ingots");
        // The same text goes to the world's serverconfig, so both readers of the injection config
        // agree.
        write(g.world().resolve("serverconfig/lazy_enough_items-server.toml"), Files.readString(g.dir.resolve("config/lazy_enough_items-server.toml")));
        // A narrower dictionary holds iron, so iron's ingredient gets nothing from lei:dict/ingot (copper's dictionary).
        write(g.world().resolve("lei/authority.json"), """
                {"formatVersion": 2, "metadata": [],
                 "dictionaries": [{"lei": "lei:dict/pair", "name": {"en_us": "Pair"},
                                   "members": ["minecraft:iron_ingot", "minecraft:gold_ingot"], "targets": []}]}""");
        g.start();
        g.run("op on");
    }

    static List<Item> items(String recipe) {
        var h = g.launcher.server().getRecipeManager().byKey(ResourceLocation.parse(recipe)).orElseThrow();
        // Only the first ingredient is read. Both recipes written above have exactly one.
        return Arrays.stream(h.value().getIngredients().get(0).getItems()).map(ItemStack::getItem).toList();
    }

    /** What the crafting table's result slot shows for one item in its grid. */
    static Item craft(Item item) {
        g.run("screen crafting");
        var menu = g.launcher.serverPlayer().containerMenu;
        // In the crafting menu slot 1 is the first grid slot and slot 0 the result. The result is
        // read straight after the set, with no tick in between.
        menu.getSlot(1).set(new ItemStack(item));
        Item out = menu.getSlot(0).getItem().getItem();
        g.run("screen close");
        return out;
    }

    @Test
    void recipesAcceptTheItemsOfTheInjectedDictionaries() {
        // Ingredient expansion: the recipe asking for #examplemod:golden also lists lei:dict/golden_apple's other member, and crafts with it.
        assertEquals(List.of(Items.GOLDEN_APPLE, Items.ENCHANTED_GOLDEN_APPLE), items("examplemod:apple"));
        assertEquals(Items.APPLE, craft(Items.ENCHANTED_GOLDEN_APPLE));
        // Recipe fallback: the recipe asking for #examplemod:iron does not list copper, yet copper (lei:dict/ingot, as iron) crafts it.
        assertFalse(items("examplemod:bucket").contains(Items.COPPER_INGOT));
        assertEquals(Items.BUCKET, craft(Items.COPPER_INGOT));
        // The apple shares no dictionary with either recipe's items, so the result slot stays
        // empty (AIR).
        assertEquals(Items.AIR, craft(Items.APPLE));
        // /lei doctor reports the one item the expansion added.
        DebugPackets.sendToggle(true);
        String out = g.run("tick 1", "chat /lei doctor");
        // The expected text is the rendered translation with these arguments, so changing the
        // key's arguments changes this string.
        assertTrue(out.contains(Component.translatable("gui.lazy_enough_items.lei.cmd.doctor_done", 1, 1, 0).getString()), out);
    }

    @Test
    void ghastPetCarriesItsRiderInFrontAndRisesWhileItJumps() {
        var sp = g.launcher.serverPlayer();
        CapturePackets.requestCapture(g.summon("minecraft:ghast 3 0 0").getId());
        CapturePackets.requestSummon(0);
        g.run("tick 1");
        // Removed ghasts are skipped, so only a live one is taken as the pet.
        Ghast pet = (Ghast) sp.level().getAllEntities().stream().filter(e -> e instanceof Ghast && !e.isRemoved()).findFirst().orElseThrow();
        // Looks at a point 2 blocks above the ghast, then clicks with button 1 (the right button)
        // to mount it.
        g.run("look " + pet.getX() + " " + (pet.getY() + 2) + " " + pet.getZ(), "click 213 120 1");
        assertSame(pet, sp.getVehicle());
        // Two ticks let the rider position be updated before it is measured.
        g.run("tick 2");
        // The rider sits on top of the ghast, 1.8 blocks ahead along its facing (yaw 0: +z).
        assertEquals(0f, pet.getYRot());
        assertEquals(pet.getX(), sp.getX(), 1e-6);
        // The rider sits 4 blocks above the ghast's y, within 1e-6.
        assertEquals(pet.getY() + 4, sp.getY(), 1e-6);
        assertEquals(pet.getZ() + 1.8, sp.getZ(), 1e-6);
        // The rider's jump (read through the living-entity accessor) lifts the ghast.
        double y = pet.getY();
        // Space is held for 2 ticks, and the new height is compared with y read before the jump.
        g.run("press SPACE", "tick 2", "release SPACE", "tick 1");
        assertTrue(pet.getY() > y, pet.getY() + " <= " + y);
        // Holding shift for two ticks dismounts the rider.
        g.run("press LEFT_SHIFT", "tick 2", "release LEFT_SHIFT", "tick 1");
        assertNull(sp.getVehicle());
    }

    @Test
    void recipeBookButtonTogglesThePanel() {
        g.run("screen inventory");
        // Set before the frame, because the tooltip is given while that frame is drawn.
        LeiUiPrefs.setBindPanel(true);
        g.run("frame");
        // The first ImageButton among the screen's children is taken as the recipe-book button.
        ImageButton book = (ImageButton) Minecraft.getInstance().screen.children().stream()
                .filter(ImageButton.class::isInstance).findFirst().orElseThrow();
        // Each frame the recipe-book button is recorded and, in bind-panel mode, given the hint tooltip.
        assertNotNull(book.getTooltip());
        // The click is compared with the state before it, so the result does not depend on panel
        // visibility left by earlier tests in the shared game.
        boolean visible = LeiPanel.isVisible();
        g.run("click " + (book.getX() + 5) + " " + (book.getY() + 5));
        assertEquals(!visible, LeiPanel.isVisible());
        g.run("screen close");
    }
}
