// Stand-in for Mekanism's mod setup: the creative chemical tank (MekanismPatch's substance icon), the energy tablet holding energy through the item energy capability, and the mekanism:reaction recipe type with its serializer.
package mekanism.common;

import com.mojang.serialization.Codec;
import mekanism.api.recipes.basic.BasicPressurizedReactionRecipe;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.energy.IEnergyStorage;

public final class Mekanism {
    public static final String MODID = "mekanism";
    /** The energy tablet's capacity. */
    public static final int TABLET_CAPACITY = 1_000_000;
    public static final DataComponentType<Integer> STORED_ENERGY = DataComponents.register(rl("stored_energy"), Codec.INT);

    private Mekanism() {}

    /**
     * Blocks, items and recipe types go straight into the registries; Mekanism registers through
     * deferred registers on the mod bus, which here only gets the capability listener.
     */
    public static void init(IEventBus modBus) {
        Block tank = Registry.register(BuiltInRegistries.BLOCK, rl("creative_chemical_tank"), new Block(new Block.Properties()));
        Registry.register(BuiltInRegistries.ITEM, rl("creative_chemical_tank"), new BlockItem(tank, new Item.Properties().stacksTo(1)));
        Item tablet = Registry.register(BuiltInRegistries.ITEM, rl("energy_tablet"), new Item(new Item.Properties().stacksTo(1)));
        RecipeType<BasicPressurizedReactionRecipe> reaction = Registry.register(BuiltInRegistries.RECIPE_TYPE, rl("reaction"), new RecipeType<>() {
            @Override public String toString() { return "mekanism:reaction"; }
        });
        Registry.register(BuiltInRegistries.RECIPE_SERIALIZER, rl("reaction"),
                (RecipeSerializer<BasicPressurizedReactionRecipe>) json -> BasicPressurizedReactionRecipe.fromJson(reaction, json));
        modBus.addListener(RegisterCapabilitiesEvent.class, e -> e.registerItem(Capabilities.EnergyStorage.ITEM, (stack, ctx) -> energy(stack), tablet));
    }

    /** The stack's energy, kept in its stored_energy component. */
    static IEnergyStorage energy(ItemStack stack) {
        return new IEnergyStorage() {
            // The stored amount is reported as FE directly, with none of the joule conversion
            // Mekanism applies.
            public int getEnergyStored() { return stack.getOrDefault(STORED_ENERGY, 0); }
            public int getMaxEnergyStored() { return TABLET_CAPACITY; }
            public boolean canExtract() { return true; }
            public boolean canReceive() { return true; }
            public int receiveEnergy(int amount, boolean simulate) {
                int n = Math.max(0, Math.min(amount, TABLET_CAPACITY - getEnergyStored()));
                if (!simulate && n > 0) stack.set(STORED_ENERGY, getEnergyStored() + n);
                return n;
            }
            public int extractEnergy(int amount, boolean simulate) {
                int n = Math.max(0, Math.min(amount, getEnergyStored()));
                if (!simulate && n > 0) stack.set(STORED_ENERGY, getEnergyStored() - n);
                return n;
            }
        };
    }

    public static ResourceLocation rl(String path) { return ResourceLocation.fromNamespaceAndPath(MODID, path); }
}
