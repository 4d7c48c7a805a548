/*
 * Another mod's use of the public API is exercised end to end inside one started game: a datapack
 * recipe and a custom recipe kind are put on the server, then a search source, a collection, a
 * recipe extension and a panel entry are registered and checked through rendered frames and panel
 * state. A fill target is registered after a chest screen opens, and a quick-fill request must
 * reach it. Metadata written through LeiMetaApi is read back through LeiTags once a client tick
 * has passed. Registrations persist, so the static live flag turns the caller's sources empty
 * before the game quits.
 */
package com.brirotra.dondong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirotra.dondong.api.LeiApi;
import com.brirotra.dondong.api.LeiTags;
import com.brirotra.dondong.api.fill.IFillTarget;
import com.brirotra.dondong.api.recipe.IRecipeExtension;
import com.brirotra.dondong.api.search.ICollectionProvider;
import com.brirotra.dondong.api.search.ISearchSource;
import com.brirotra.dondong.client.panel.IClientPanelEntry;
import com.brirotra.dondong.client.panel.LeiItemSource;
import com.brirotra.dondong.client.panel.LeiPanelEntries;
import com.brirotra.dondong.client.panel.LeiPanelService;
import com.brirotra.dondong.client.recipe.LeiRecipeCache;
import com.brirotra.dondong.client.recipe.LeiRecipeView;
import com.brirotra.dondong.common.cloud.CloudPackets;
import com.brirotra.dondong.lei.api.LeiMetaApi;
import com.brirotra.dondong.lei.data.ItemRef;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

/** Another mod registers through LeiApi (search source, collection, fill target, recipe extension, panel entry) and asks LeiTags and LeiMetaApi. */
class ApiTest {
    /**
     * Registered once as a static, so the Press recipe's getType and the extension's handles check
     * compare against this same instance with ==.
     */
    static final RecipeType<Recipe<?>> PRESSING = RecipeType.register("examplemod:pressing");
    /** LeiApi keeps registrations for the JVM's life: the caller's sources go quiet once this test is done. */
    static boolean live = true;

    /** The caller's own recipe kind: nothing LEI can read from it without the extension. */
    record Press() implements Recipe<RecipeInput> {
        public boolean matches(RecipeInput input, Level level) { return false; }
        public ItemStack getResultItem(HolderLookup.Provider registries) { return ItemStack.EMPTY; }
        public RecipeType<?> getType() { return PRESSING; }
    }

    /** Whether the frame drew that item (the player carries none of these, so it is the panel's). */
    static boolean inPanel(String frame, String id) {
        // A frame lists each drawn stack as "item <id> x<count> @…", so this matches only stacks
        // of one; the given stacks are all single items.
        return frame.contains("item " + id + " x1 @");
    }

    @Test
    void registrationsReachTheirPlacesAndTagsAnswer() throws Exception {
        TestGame g = new TestGame();
        // Written before start so the server loads it with the world; its file name under the
        // examplemod namespace makes the recipe id examplemod:sticks, which the fill request below
        // names.
        Path recipes = g.world().resolve("datapacks/examplemod/data/examplemod/recipe");
        Files.createDirectories(recipes);
        Files.writeString(recipes.resolve("sticks.json"), "{\"type\":\"minecraft:crafting_shaped\",\"pattern\":[\"#\",\"#\"],"
                + "\"key\":{\"#\":{\"item\":\"minecraft:oak_planks\"}},\"result\":{\"id\":\"minecraft:stick\",\"count\":4}}");
        g.start();
        ServerPlayer sp = g.launcher.serverPlayer();
        var manager = sp.server.getRecipeManager();
        // The loaded recipes are copied, the pressing recipe appended, and the whole list handed
        // back, so the server holds both the datapack recipe and the custom one.
        List<RecipeHolder<?>> all = new ArrayList<>(manager.getRecipes());
        all.add(new RecipeHolder<>(ResourceLocation.parse("examplemod:press_iron"), new Press()));
        manager.replaceRecipes(all);

        LeiApi.registerSearchSource(new ISearchSource() {
            public String id() { return "examplemod:tokens"; }
            // Both methods check live, so after the test the source lists nothing and claims no
            // query.
            public List<ItemStack> items() { return live ? List.of(new ItemStack(Items.NAME_TAG)) : List.of(); }
            public boolean matches(String query, ItemStack stack) { return live && query.equals("exampletoken") && stack.is(Items.NAME_TAG); }
        });
        LeiApi.registerCollection(new ICollectionProvider() {
            public String id() { return "examplemod_things"; }
            public Component displayName() { return Component.literal("Example Mod things"); }
            public ItemStack icon() { return new ItemStack(Items.SADDLE); }
            public List<ItemStack> items() { return live ? List.of(new ItemStack(Items.SADDLE), new ItemStack(Items.LEAD)) : List.of(); }
        });
        LeiApi.registerRecipeExtension(new IRecipeExtension() {
            // Only the pressing type is claimed; the extension supplies raw iron in and an iron
            // ingot out, which the recipe view assertions look for.
            public boolean handles(RecipeType<?> type) { return type == PRESSING; }
            public ItemStack result(Recipe<?> recipe) { return new ItemStack(Items.IRON_INGOT); }
            public List<ItemStack> inputs(Recipe<?> recipe) { return List.of(new ItemStack(Items.RAW_IRON)); }
            public Layout layout(Recipe<?> recipe) { return Layout.COOKING; }
        });
        IClientPanelEntry entry = new IClientPanelEntry() {
            public String id() { return "examplemod:entry"; }
            public ItemStack icon() { return new ItemStack(Items.BELL); }
            public Component displayName() { return Component.literal("Example Mod"); }
            // Inactive, and it ignores clicks and draws nothing; the test only checks that the
            // registry lists it.
            public boolean isActive() { return false; }
            public boolean mouseClicked(double mx, double my, int button, int left, int top) { return false; }
            public void exit() {}
            public void render(GuiGraphics graphics, Minecraft mc, int x, int y, int w, int h) {}
        };
        LeiApi.registerPanelEntry(entry);
        // Cleared after the extension and the pressing recipe are in place, so the next recipe
        // lookup rebuilds and includes examplemod:press_iron.
        LeiRecipeCache.invalidate();

        // Search: the source claims the query, and its item is listed in the panel.
        g.run("screen inventory", "tick 1");
        LeiPanelService.jumpToSearch("exampletoken");
        assertTrue(inPanel(g.run("tick 1", "move 0 0", "frame"), "minecraft:name_tag"));
        // Collection: listed among the collections; its items fill the grid when chosen.
        LeiPanelService.jumpToSearch("");
        LeiItemSource.navMode = 10;
        assertTrue(LeiItemSource.navEntries().stream().anyMatch(e -> "examplemod_things".equals(e.data()) && "Example Mod things".equals(e.name())));
        // Choosing the nav entry by the collection's id is what makes the grid show its saddle and
        // lead.
        LeiItemSource.selectedNav = "examplemod_things";
        String frame = g.run("tick 1", "frame");
        assertTrue(inPanel(frame, "minecraft:saddle") && inPanel(frame, "minecraft:lead"), frame);
        // Recipe extension: the pressing recipe is indexed and shown with the extension's input and result.
        assertTrue(LeiRecipeView.open(new ItemStack(Items.IRON_INGOT)));
        frame = g.run("tick 1", "frame");
        assertTrue(inPanel(frame, "minecraft:raw_iron") && inPanel(frame, "minecraft:iron_ingot"), frame);
        LeiRecipeView.exit();
        // Panel entry: listed by the panel's entry registry.
        assertTrue(LeiPanelEntries.entries().contains(entry));

        // Fill target: a quick fill into a menu LEI does not know goes to the target that claims it.
        g.run("give minecraft:oak_planks 2", "screen chest");
        // The open chest menu is captured before registering, and matches compares by identity, so
        // only this exact menu is claimed by the target.
        AbstractContainerMenu chest = sp.containerMenu;
        LeiApi.registerFillTarget(new IFillTarget() {
            public boolean matches(AbstractContainerMenu menu) { return menu == chest; }
            public boolean supports(RecipeType<?> type) { return type == RecipeType.CRAFTING; }
            public List<ItemStack> inputs(Recipe<?> recipe) { return List.of(new ItemStack(Items.OAK_PLANKS, 2)); }
            public boolean fill(Recipe<?> recipe, AbstractContainerMenu menu, ServerPlayer player) {
                // The target itself puts two oak planks into slot 0; the assertions below read
                // that slot back.
                menu.getSlot(0).set(inputs(recipe).get(0));
                return true;
            }
        });
        CloudPackets.sendFillRequest(ResourceLocation.parse("examplemod:sticks"), false);
        g.run("tick 1");
        // Two planks in the chest's first slot show the request went to this target, since LEI
        // does not know the chest menu.
        assertEquals(2, chest.getSlot(0).getItem().getCount());
        assertTrue(chest.getSlot(0).getItem().is(Items.OAK_PLANKS));

        // Metadata through LeiMetaApi, read back through LeiTags after the next client tick.
        ItemRef ref = ItemRef.of("item:minecraft:name_tag");
        LeiMetaApi.addTags(ref, "lei:item/examplemod_api");
        LeiMetaApi.setDescription(ref, "Registered by the API caller");
        g.run("tick 1");
        assertTrue(LeiTags.hasTag(new ItemStack(Items.NAME_TAG), "lei:item/examplemod_api"));
        assertTrue(LeiTags.refsByTag("lei:item/examplemod_api").contains(ref));
        assertEquals(List.of("Registered by the API caller"), LeiTags.descriptionsOf(ref));
        // Unregistering drops the ref's metadata; the next tick must pass before LeiTags stops
        // reporting the tag.
        LeiMetaApi.unregister(ref);
        g.run("tick 1");
        // The tag is checked on the ref directly here, where the earlier check used an item stack.
        assertTrue(!LeiTags.hasTag(ref, "lei:item/examplemod_api"));
        live = false;
        // The caller's sources are already empty by this point, so games started later in the same
        // JVM see nothing from this test.
        g.run("quit");
    }
}
