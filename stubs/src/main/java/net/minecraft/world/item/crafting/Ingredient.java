// Stand-in for Minecraft's Ingredient: item or item-tag values that a stack is tested against.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of());

    public static final StreamCodec<RegistryFriendlyByteBuf, Ingredient> CONTENTS_STREAM_CODEC =
            ItemStack.STREAM_CODEC.apply(ByteBufCodecs.list()).map(
                    stacks -> of(stacks.toArray(new ItemStack[0])),
                    ing -> Arrays.asList(ing.getItems()));

    /** An item value or a tag value; item values are equal by item and count, as the game's are. */
    public record Value(ItemStack stack, TagKey<Item> tag) {
        @Override public boolean equals(Object o) {
            return o instanceof Value v && java.util.Objects.equals(tag, v.tag) && (stack == null ? v.stack == null
                    : v.stack != null && stack.getItem() == v.stack.getItem() && stack.getCount() == v.stack.getCount());
        }
        @Override public int hashCode() { return stack == null ? java.util.Objects.hashCode(tag) : 31 * stack.getItem().hashCode() + stack.getCount(); }
    }

    private final List<Value> values;

    private Ingredient(List<Value> values) { this.values = values; }

    public static Ingredient of(ItemStack... stacks) {
        List<Value> v = new ArrayList<>();
        for (ItemStack s : stacks) if (!s.isEmpty()) v.add(new Value(s, null));
        return v.isEmpty() ? EMPTY : new Ingredient(v);
    }

    public static Ingredient of(TagKey<Item> tag) { return new Ingredient(List.of(new Value(null, tag))); }

    public static Ingredient fromValues(List<Value> values) { return values.isEmpty() ? EMPTY : new Ingredient(List.copyOf(values)); }

    /** Every stack this ingredient accepts, tags resolved through the item registry. */
    public ItemStack[] getItems() {
        Set<Item> seen = new LinkedHashSet<>();
        List<ItemStack> out = new ArrayList<>();
        for (Value v : values) {
            if (v.stack() != null) {
                // Only the first stack for each item is kept. The game's getItems applies
                // Stream.distinct to ItemStacks, which do not override equals, so one item reached
                // both by id and by tag can appear twice there.
                if (seen.add(v.stack().getItem())) out.add(v.stack());
            } else {
                BuiltInRegistries.ITEM.getTag(v.tag()).ifPresent(set -> {
                    for (Holder<Item> h : set) if (seen.add(h.value())) out.add(new ItemStack(h.value()));
                });
            }
        }
        return out.toArray(new ItemStack[0]);
    }

    @Override public boolean test(ItemStack stack) {
        if (stack == null) return false;
        if (isEmpty()) return stack.isEmpty();
        for (ItemStack s : getItems()) if (s.is(stack.getItem())) return true;
        return false;
    }

    public boolean isEmpty() { return values.isEmpty(); }

    @Override public boolean equals(Object o) { return o instanceof Ingredient i && i.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }
}
