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
import com.brirotra.dondong.client.recipe.LeiWorkstationMap;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Other mods (with the Create guard and key accessor mixins): Patchouli, Ageratum, Create, Mekanism and JEI present through -Dlei.mods, on their stand-ins. */
class CompatTest {
    /**
     * Shared across tests whose order is not fixed, so each test resets the panel to the hub
     * before driving it.
     */
    static TestGame g;
    /** The first frame in the inventory. */
    static String first;

    @BeforeAll
    static void start() throws Exception {
        // Must be set before the game is built and started, which is when the listed mods are
        // picked up.
        System.setProperty("lei.mods", "patchouli,ageratum,create,mekanism,jei");
        g = new TestGame();
        write(g.world().resolve("datapacks/compat/pack.mcmeta"), "{\"pack\":{\"pack_format\":48,\"description\":\"compat\"}}");
        // Raw iron crushes to two iron ingots, so a search for iron ingot reaches this recipe.
        write(g.world().resolve("datapacks/compat/data/compat/recipe/crush.json"), "{\"type\":\"create:crushing\",\"ingredients\":[{\"item\":\"minecraft:raw_iron\"}],"
                + "\"results\":[{\"id\":\"minecraft:iron_ingot\",\"count\":2}],\"processing_time\":250}");
        // 2000 energy is drawn as 2.0 kJ, 2000 divided by 1000, which is what the recipe test
        // looks for.
        write(g.world().resolve("datapacks/compat/data/compat/recipe/react.json"), "{\"type\":\"mekanism:reaction\",\"item_input\":{\"item\":\"minecraft:coal\"},"
                + "\"chemical_input\":{\"id\":\"mekanism:hydrogen\",\"amount\":100},\"energy_required\":2000,\"duration\":100,\"item_output\":{\"id\":\"minecraft:diamond\"}}");
        // Nothing in the tests fires this criterion; the lock test grants it with a command.
        write(g.world().resolve("datapacks/compat/data/compat/advancement/zombie_slayer.json"), "{\"display\":{\"icon\":{\"id\":\"minecraft:rotten_flesh\"},"
                + "\"title\":\"Zombie Slayer\",\"description\":\"Slay a zombie\"},\"criteria\":{\"slain\":{\"trigger\":\"minecraft:player_killed_entity\"}}}");
        // A resource pack's Ageratum page and Patchouli book, with a chapter that needs that advancement.
        Path pack = g.dir.resolve("resourcepacks/guides/assets/compat");
        // The front matter title is what Ageratum's screen shows as the page heading.
        write(pack.resolve("ageratum/en_us/mill.md"), "---\ntitle: The Mill\n---\n# The Mill\n\nGrinds wheat into flour.\n");
        write(pack.resolve("patchouli_books/notes/book.json"), "{\"name\":\"Field Notes\"}");
        write(pack.resolve("patchouli_books/notes/en_us/categories/mobs.json"), "{\"name\":\"Mobs\"}");
        write(pack.resolve("patchouli_books/notes/en_us/entries/mobs/zombie_lore.json"), "{\"name\":\"Zombie Lore\",\"icon\":\"minecraft:rotten_flesh\","
                + "\"category\":\"compat:mobs\",\"advancement\":\"compat:zombie_slayer\"}");
        // The data and resource packs are written before start so they are loaded with the world.
        g.start();
        // Operator is needed for the /advancement grant later; the JEI test reads this first
        // frame.
        first = g.run("op on", "screen inventory", "tick 40", "frame");
    }

    /** Presses R on the panel's first search hit and returns the recipe page's frame, hovering its label (the full line shows). */
    static String recipeOf(String search, String item) {
        // Resets the panel so the search field is shown whatever the previous test left open.
        g.capture(LeiPanel::resetToHub);
        String f = g.run("screen inventory", "tick 1", "frame");
        int[] x = at(f, "×");
        // "×" clears the last search, then the field takes the new one.
        g.run("click " + (x[0] + 2) + " " + (x[1] + 2), "click " + (x[0] - 8) + " " + (x[1] + 2), "type " + search, "key ENTER");
        int[] p = at(g.run("frame"), item);
        // The pointer rests a few pixels inside the item so R acts on the hovered stack.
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
        // Accepts the amount and unit drawn as two texts or as one line.
        assertTrue(react.contains("2.0\" @") && react.contains("\"kJ\"") || react.contains("2.0 kJ"), react);
        assertNotNull(CodexTest.find(react, "mekanism:creative_chemical_tank"), react);
        // A right click off the panel leaves the recipe page before the screen closes.
        g.run("click 420 10 1", "screen close");
    }

    @Test
    void codexAndWorkshopListTheBookAndGuidePagesAndAChapterOpensTheBook() {
        g.capture(LeiPanel::resetToHub);
        g.run("screen inventory", "tick 1", "frame");
        // Patchouli's own guide comes first, then the resource pack's book.
        assertEquals(List.of("patchouli:book:patchouli:field_guide", "patchouli:book:compat:notes"), workshopItems("workshop.patchouli"));
        assertEquals(List.of("ageratum:ns:ageratum", "ageratum:ns:compat"), workshopItems("workshop.ageratum"));
        // The book's structure chapter is in the codex's structures, under the book's group; a click opens it in the book.
        String grid = click(g, at(g.run("frame"), "minecraft:knowledge_book"));
        String group = click(g, at(click(g, at(grid, "minecraft:structure_block")), "patchouli"));
        click(g, at(group, "Ruined Tower"));
        assertEquals("GuiBook", Minecraft.getInstance().screen.getClass().getSimpleName());
        // The newest opened entry is first in the history; index 1 holds its entry id.
        assertEquals("world/ruined_tower", LeiPatchouliCompat.HISTORY.peekFirst()[1]);
        // A bookmark made in the book, then Esc: back to the codex, the chapter read, the bookmark listed.
        String book = g.run("frame");
        int[] mark = at(book, "[Bookmark]");
        // Two ticks let the book close and the inventory screen return before the checks.
        g.run("click " + (mark[0] + 2) + " " + (mark[1] + 2), "key ESCAPE", "tick 2");
        assertEquals("InventoryScreen", Minecraft.getInstance().screen.getClass().getSimpleName());
        assertTrue(LeiPatchouliCompat.chapters().stream().filter(c -> c.entryId().equals("world/ruined_tower")).allMatch(LeiPatchouliCompat.ChapterEntry::read));
        // A bookmark id joins book, entry and page: bm:, book id, then /entry/0 for the first
        // page.
        assertEquals(List.of("bm:patchouli:field_guide/world/ruined_tower/0"), CodexContent.bookmarks().stream().map(e -> e.id()).toList());
        // The guide hints: Patchouli's chapter for the compass, Ageratum's page for the clock.
        assertEquals("Getting Started", LeiGuideHint.forItem(new ItemStack(Items.COMPASS)).label());
        assertEquals("The Clock", LeiGuideHint.forItem(new ItemStack(Items.CLOCK)).label());
        g.run("screen close");
    }

    @Test
    void anAgeratumPageOpensFromTheWorkshopOnItsScreenAndAnUnknownPageOpensNothing() {
        // The workshop's Ageratum module, the resource pack's namespace, its page: Ageratum's screen shows it.
        g.capture(LeiPanel::resetToHub);
        String f = WorkshopTest.card(g, g.run("screen inventory", "tick 1", "frame"), "enchanting_table");
        f = WorkshopTest.open(g, WorkshopTest.open(g, WorkshopTest.open(g, f, "written_book", 1), "name_tag", 1), "paper", 0);
        assertTrue(f.contains("frame: GuideScreen") && f.contains("text \"The Mill\"") && f.contains("text \"Grinds wheat into flour.\""), f);
        // Esc: back to the inventory; a page the pack lacks opens nothing and the player is told.
        String esc = g.run("tick 1", "key ESCAPE", "tick 1", "frame");
        assertTrue(esc.contains("frame: InventoryScreen"), esc);
        // The page name is quoted; an unknown page leaves the current screen in place.
        assertTrue(g.run("chat /ageratum compat \"nope\"").contains("chat: Ageratum has no page nope in compat"));
        assertEquals("InventoryScreen", Minecraft.getInstance().screen.getClass().getSimpleName());
        g.run("screen close");
    }

    @Test
    void aChapterNeedingAnAdvancementIsLockedUntilTheAdvancementIsGranted() {
        // Locked at first, since nothing has granted the advancement yet.
        assertTrue(zombieLore().locked());
        // Granted, the chapter is open from the next start on (the codex reads the chapters again at login), unread until opened.
        g.run("chat /advancement grant @s only compat:zombie_slayer", "tick 1");
        // Restarting the same game makes the codex read the chapters again at login.
        g.start();
        g.run("tick 1");
        // Fails if the chapter is still locked or was marked read without being opened.
        assertFalse(zombieLore().locked() || zombieLore().read());
    }

    static LeiPatchouliCompat.ChapterEntry zombieLore() {
        // orElseThrow fails the test if the pack's chapter was not loaded.
        return LeiPatchouliCompat.chapters().stream().filter(c -> c.entryId().equals("mobs/zombie_lore")).findFirst().orElseThrow();
    }

    @Test
    void jeiIsNamedOnceAndItsOverlayHidesOnTheAdjustPageAndComesBackAfter() {
        assertTrue(first.contains("text \"JEI is also installed; you may want only one item list\""), first);
        assertTrue(first.contains("text \"[JEI ingredient list]\""), first);
        // The toolbar's settings, their Settings group, the panel layout card: the adjust page presses JEI's toggle key.
        g.capture(LeiPanel::resetToHub);
        String f = click(g, at(g.run("screen inventory", "tick 1", "frame"), "minecraft:writable_book"));
        f = click(g, at(click(g, at(f, "[Settings]")), "minecraft:item_frame"));
        assertTrue(f.contains("Editing: Lazy Enough Items HUD") && !f.contains("[JEI ingredient list]"), f);
        // A right click off the panel leaves the page, and the key pressed again brings the overlay back.
        f = g.run("click 400 20 1", "tick 1", "frame");
        assertTrue(f.contains("text \"[JEI ingredient list]\""), f);
        g.run("screen close");
    }

    @Test
    void createKeysGuardAnswersNotPressedOffTheClientThread() throws Exception {
        g.run("press LEFT_SHIFT");
        // Looked up by name and called with a null receiver, since isKeyDown is static.
        Class<?> keys = Class.forName("com.simibubi.create.AllKeys");
        var isKeyDown = keys.getMethod("isKeyDown", int.class);
        assertEquals(true, isKeyDown.invoke(null, GLFW.GLFW_KEY_LEFT_SHIFT));
        // supplyAsync runs on the common pool, not the client thread, where the guard answers
        // false though Shift is still held.
        assertEquals(false, CompletableFuture.supplyAsync(() -> {
            try {
                return isKeyDown.invoke(null, GLFW.GLFW_KEY_LEFT_SHIFT);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }).get());
        // Released so later tests do not see Shift held.
        g.run("release LEFT_SHIFT");
    }
}
