// Stand-in for Minecraft's Item: a registered item type with its default components.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    /** The item of each block that has one (filled as block items are registered). */
    public static final Map<net.minecraft.world.level.block.Block, Item> BY_BLOCK = new java.util.IdentityHashMap<>();

    private final Map<DataComponentType<?>, Object> components;

    public Item(Properties properties) {
        this.components = Map.copyOf(properties.components);
    }

    @Override public Item asItem() { return this; }

    @SuppressWarnings("unchecked")
    public <T> T defaultComponent(DataComponentType<T> type) { return (T) components.get(type); }

    /** The item's default components. */
    public net.minecraft.core.component.DataComponentMap components() { return new net.minecraft.core.component.DataComponentMap(components); }

    public Holder<Item> builtInRegistryHolder() { return BuiltInRegistries.ITEM.wrapAsHolder(this); }

    public String getDescriptionId() { return BuiltInRegistries.ITEM.getKey(this).toLanguageKey("item"); }

    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId()); }

    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    /** Mining speed against the block: by the stack's tool component, else hand speed. */
    public float getDestroySpeed(ItemStack stack, net.minecraft.world.level.block.state.BlockState state) {
        net.minecraft.world.item.component.Tool tool = stack.get(DataComponents.TOOL);
        return tool != null ? tool.getMiningSpeed(state) : 1.0f;
    }

    /** Whether the block drops when mined with this item: by the stack's tool component, else no. */
    public boolean isCorrectToolForDrops(ItemStack stack, net.minecraft.world.level.block.state.BlockState state) {
        net.minecraft.world.item.component.Tool tool = stack.get(DataComponents.TOOL);
        return tool != null && tool.isCorrectForDrops(state);
    }

    /** Extra tooltip lines of this item; plain items add none. */
    public void appendHoverText(ItemStack stack, TooltipContext context, java.util.List<Component> lines, TooltipFlag flag) {}

    /** The features an item needs; every stand-in item is a vanilla one. */
    public net.minecraft.world.flag.FeatureFlagSet requiredFeatures() { return net.minecraft.world.flag.FeatureFlags.VANILLA_SET; }

    public boolean isItemEnabled(net.minecraft.world.flag.FeatureFlagSet enabled) { return requiredFeatures().isSubsetOf(enabled); }

    /** The image part of the tooltip; plain items have none. */
    public java.util.Optional<net.minecraft.world.inventory.tooltip.TooltipComponent> getTooltipImage(ItemStack stack) { return java.util.Optional.empty(); }

    /** The durability bar shows on damaged items: 13 px at full durability, green to red. */
    public boolean isBarVisible(ItemStack stack) { return stack.isDamaged(); }

    /**
     * No clamp to 0 to 13 here, unlike the game, so damage above the maximum gives a negative
     * width.
     */
    public int getBarWidth(ItemStack stack) {
        return Math.round(13.0f - stack.getDamageValue() * 13.0f / stack.getMaxDamage());
    }

    public int getBarColor(ItemStack stack) {
        float left = Math.max(0.0f, (stack.getMaxDamage() - (float) stack.getDamageValue()) / stack.getMaxDamage());
        return java.awt.Color.HSBtoRGB(left / 3.0f, 1.0f, 1.0f) & 0xFFFFFF;
    }

    @Override public String toString() { return BuiltInRegistries.ITEM.getKey(this).toString(); }

    /** What a tooltip may read: the registries and the tick rate. */
    public interface TooltipContext {
        TooltipContext EMPTY = of((net.minecraft.core.HolderLookup.Provider) null);

        static TooltipContext of(net.minecraft.world.level.Level level) {
            return level == null ? EMPTY : of(level.registryAccess());
        }

        /**
         * The registries argument is ignored and the context has no methods; the game's context
         * returns them from registries().
         */
        static TooltipContext of(net.minecraft.core.HolderLookup.Provider registries) {
            return new TooltipContext() {
            };
        }
    }

    public static class Properties {
        final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        public Properties stacksTo(int n) { return component(DataComponents.MAX_STACK_SIZE, n); }

        public Properties durability(int d) {
            stacksTo(1);
            component(DataComponents.DAMAGE, 0);
            return component(DataComponents.MAX_DAMAGE, d);
        }

        public Properties food(FoodProperties food) { return component(DataComponents.FOOD, food); }
    }
}
