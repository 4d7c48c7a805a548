// Stand-in for Create's mod setup: the crushing wheel (the workstation CreatePatch names for create:crushing) and the create:crushing recipe type with its serializer.
package com.simibubi.create;

import com.simibubi.create.content.processing.recipe.ProcessingRecipe;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;

public final class Create {
    public static final String ID = "create";

    private Create() {}

    /**
     * modBus is unused: all is registered at once through Registry.register, whereas Create
     * registers through Registrate on the mod bus.
     */
    public static void init(IEventBus modBus) {
        Block wheel = Registry.register(BuiltInRegistries.BLOCK, id("crushing_wheel"), new Block(new Block.Properties()));
        Registry.register(BuiltInRegistries.ITEM, id("crushing_wheel"), new BlockItem(wheel, new Item.Properties()));
        RecipeType<ProcessingRecipe> crushing = Registry.register(BuiltInRegistries.RECIPE_TYPE, id("crushing"), new RecipeType<>() {
            @Override public String toString() { return "create:crushing"; }
        });
        Registry.register(BuiltInRegistries.RECIPE_SERIALIZER, id("crushing"), (RecipeSerializer<ProcessingRecipe>) json -> ProcessingRecipe.fromJson(crushing, json));
    }

    public static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath(ID, path); }
}
