// Stand-in for Minecraft's CreativeModeTab: a creative inventory tab with its title, icon, type and display items.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.world.flag.FeatureFlagSet;

public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final Type type;
    private final DisplayItemsGenerator displayItemsGenerator;
    private ItemStack iconItemStack;
    private List<ItemStack> displayItems = List.of();
    private List<ItemStack> displayItemsSearchTab = List.of();

    CreativeModeTab(Component displayName, Supplier<ItemStack> iconGenerator, Type type, DisplayItemsGenerator generator) {
        this.displayName = displayName;
        this.iconGenerator = iconGenerator;
        this.type = type;
        this.displayItemsGenerator = generator;
    }

    public static Builder builder() { return new Builder(); }

    public Component getDisplayName() { return displayName; }
    public Type getType() { return type; }

    public ItemStack getIconItem() {
        if (iconItemStack == null) iconItemStack = iconGenerator.get();
        return iconItemStack;
    }

    /** Runs the tab's generator for the given features and permissions and keeps the result. */
    public void buildContents(ItemDisplayParameters parameters) {
        ItemDisplayBuilder out = new ItemDisplayBuilder(parameters.enabledFeatures());
        displayItemsGenerator.accept(parameters, out);
        displayItems = List.copyOf(out.tabContents);
        displayItemsSearchTab = List.copyOf(out.searchTabContents);
    }

    public Collection<ItemStack> getDisplayItems() { return displayItems; }

    public enum Type { CATEGORY, INVENTORY, HOTBAR, SEARCH }

    public enum TabVisibility { PARENT_AND_SEARCH_TABS, PARENT_TAB_ONLY, SEARCH_TAB_ONLY }

    public record ItemDisplayParameters(FeatureFlagSet enabledFeatures, boolean hasPermissions, HolderLookup.Provider holders) {}

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    public interface Output {
        void accept(ItemStack stack, TabVisibility visibility);

        default void accept(ItemStack stack) { accept(stack, TabVisibility.PARENT_AND_SEARCH_TABS); }
    }

    static class ItemDisplayBuilder implements Output {
        final List<ItemStack> tabContents = new ArrayList<>();
        final Set<ItemStack> searchTabContents = new LinkedHashSet<>();
        private final FeatureFlagSet features;

        ItemDisplayBuilder(FeatureFlagSet features) { this.features = features; }

        @Override public void accept(ItemStack stack, TabVisibility visibility) {
            if (stack.getCount() != 1) throw new IllegalArgumentException("Stack size must be exactly 1");
            if (!stack.getItem().isItemEnabled(features)) return;
            // Duplicates are simply added here; the game throws when a stack of the same item and
            // components is added twice to the parent tab.
            if (visibility != TabVisibility.SEARCH_TAB_ONLY) tabContents.add(stack);
            if (visibility != TabVisibility.PARENT_TAB_ONLY) searchTabContents.add(stack);
        }
    }

    public static class Builder {
        private Component displayName = Component.empty();
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator displayItemsGenerator = (p, o) -> {};
        private Type type = Type.CATEGORY;

        public Builder title(Component title) { displayName = title; return this; }
        public Builder icon(Supplier<ItemStack> icon) { iconGenerator = icon; return this; }
        public Builder displayItems(DisplayItemsGenerator generator) { displayItemsGenerator = generator; return this; }

        Builder type(Type t) { type = t; return this; }

        /**
         * Builds without checks, whereas the game's build throws when a hotbar or inventory tab is
         * given a display items generator.
         */
        public CreativeModeTab build() { return new CreativeModeTab(displayName, iconGenerator, type, displayItemsGenerator); }
    }
}
