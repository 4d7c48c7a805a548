// Stand-in for NeoForge's ItemCapability: a capability looked up on an item stack.
package net.neoforged.neoforge.capabilities;

import java.util.function.Function;
import net.minecraft.world.item.ItemStack;

public final class ItemCapability<T, C> {
    private final Function<ItemStack, T> provider;

    ItemCapability(Function<ItemStack, T> provider) { this.provider = provider; }

    public T getCapability(ItemStack stack) { return provider.apply(stack); }
}
