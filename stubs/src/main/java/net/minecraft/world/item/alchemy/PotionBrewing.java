// Stand-in for Minecraft's PotionBrewing: the brewing table (container changes and potion mixes).
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class PotionBrewing {
    private final List<Mix<Potion>> potionMixes;
    private final List<Mix<Item>> containerMixes;

    /**
     * The containers list is dropped in this stub, whereas Minecraft keeps it to tell brewable
     * containers.
     */
    PotionBrewing(List<Item> containers, List<Mix<Potion>> potionMixes, List<Mix<Item>> containerMixes) {
        this.potionMixes = List.copyOf(potionMixes);
        this.containerMixes = List.copyOf(containerMixes);
    }

    public boolean isPotionIngredient(ItemStack stack) {
        for (Mix<?> m : potionMixes) if (stack.is(m.ingredient)) return true;
        return false;
    }

    /** The potion the ingredient turns the given potion into; the potion itself when nothing mixes. */
    public ItemStack mix(ItemStack ingredient, ItemStack potion) {
        if (potion.isEmpty()) return potion;
        PotionContents c = potion.get(DataComponents.POTION_CONTENTS);
        if (c == null || c.potion().isEmpty()) return potion;
        for (Mix<Item> m : containerMixes) {
            if (potion.is(m.from.value()) && ingredient.is(m.ingredient)) return potion.transmuteCopy(m.to.value());
        }
        for (Mix<Potion> m : potionMixes) {
            if (c.is(m.from) && ingredient.is(m.ingredient)) {
                // The copy keeps the custom colour and effects; Minecraft builds a fresh stack
                // holding only the new potion.
                ItemStack out = potion.copy();
                out.set(DataComponents.POTION_CONTENTS, c.withPotion(m.to));
                return out;
            }
        }
        return potion;
    }

    /** Vanilla's container changes (potion + gunpowder -> splash, splash + dragon's breath -> lingering); the stand-in registers no potions, so no potion mixes. */
    public static void addVanillaMixes(Builder builder) {
        builder.addContainer(Items.POTION);
        builder.addContainer(Items.SPLASH_POTION);
        builder.addContainer(Items.LINGERING_POTION);
        builder.addContainerRecipe(Items.POTION, Items.GUNPOWDER, Items.SPLASH_POTION);
        builder.addContainerRecipe(Items.SPLASH_POTION, Items.DRAGON_BREATH, Items.LINGERING_POTION);
    }

    record Mix<T>(Holder<T> from, Item ingredient, Holder<T> to) {}

    public static class Builder {
        private final List<Item> containers = new ArrayList<>();
        private final List<Mix<Potion>> potionMixes = new ArrayList<>();
        private final List<Mix<Item>> containerMixes = new ArrayList<>();

        /**
         * The feature flags are ignored here, unlike Minecraft, whose builder skips items that are
         * not enabled.
         */
        public Builder(FeatureFlagSet enabledFeatures) { }

        public void addContainer(Item item) { containers.add(item); }

        public void addContainerRecipe(Item from, Item ingredient, Item to) {
            containerMixes.add(new Mix<>(from.builtInRegistryHolder(), ingredient, to.builtInRegistryHolder()));
        }

        public PotionBrewing build() { return new PotionBrewing(containers, potionMixes, containerMixes); }
    }
}
