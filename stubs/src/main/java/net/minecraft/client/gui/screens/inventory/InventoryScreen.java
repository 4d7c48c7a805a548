// Stand-in for Minecraft's InventoryScreen: the player's inventory menu with the 2x2 crafting grid and the recipe book button; the player model is not drawn.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ImageButton;
import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    private final RecipeBookComponent recipeBookComponent = new RecipeBookComponent();

    /** The menu open for the player; with no container open that is the inventory menu, as in the game. */
    public InventoryScreen(Player player) {
        super(player.containerMenu instanceof InventoryMenu open ? open : player.inventoryMenu, player.getInventory(),
                Component.translatable("container.crafting"));
        this.titleLabelX = 97;
    }

    @Override
    protected void init() {
        super.init();
        // This only toggles the book; the game also shifts the screen and this button beside it.
        addRenderableWidget(new ImageButton(leftPos + 104, height / 2 - 22, 20, 18, RecipeBookComponent.RECIPE_BUTTON_SPRITES,
                b -> recipeBookComponent.toggleVisibility()));
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, titleLabelX, titleLabelY, 0x404040, false);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {}

    /** Entity rendering is not rebuilt: draws nothing. */
    public static void renderEntityInInventory(GuiGraphics graphics, float x, float y, float scale, Vector3f translate,
            Quaternionf pose, Quaternionf cameraOrientation, LivingEntity entity) {}
}
