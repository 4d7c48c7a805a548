// Stand-in for Minecraft's FurnaceScreen: the furnace's menu (input, fuel, result) with the recipe book button; the flame and arrow draw nothing.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ImageButton;
import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.FurnaceMenu;

public class FurnaceScreen extends AbstractContainerScreen<FurnaceMenu> {
    private final RecipeBookComponent recipeBookComponent = new RecipeBookComponent();

    public FurnaceScreen(FurnaceMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
    }

    @Override
    protected void init() {
        super.init();
        titleLabelX = (imageWidth - font.width(title)) / 2;
        // The button only flips the book's visibility here; Minecraft also shifts leftPos to make
        // room for the book and moves this button with it.
        addRenderableWidget(new ImageButton(leftPos + 20, height / 2 - 49, 20, 18, RecipeBookComponent.RECIPE_BUTTON_SPRITES,
                b -> recipeBookComponent.toggleVisibility()));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {}
}
