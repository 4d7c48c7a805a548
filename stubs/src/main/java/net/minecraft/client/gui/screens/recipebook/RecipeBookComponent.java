// Stand-in for Minecraft's RecipeBookComponent: the recipe book button's sprites and whether the book is open; the book itself is not drawn.
package net.minecraft.client.gui.screens.recipebook;

import net.minecraft.client.gui.components.WidgetSprites;
import net.minecraft.resources.ResourceLocation;

public class RecipeBookComponent {
    public static final WidgetSprites RECIPE_BUTTON_SPRITES = new WidgetSprites(
            ResourceLocation.withDefaultNamespace("recipe_book/button"), ResourceLocation.withDefaultNamespace("recipe_book/button_highlighted"));

    private boolean visible;

    public void toggleVisibility() { visible = !visible; }
}
