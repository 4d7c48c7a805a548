// Stand-in for NeoForge's ItemCapability: a capability looked up on an item stack; the providers mods register in RegisterCapabilitiesEvent come first, else the built-in one.
package net.neoforged.neoforge.capabilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ItemCapability<T, C> {
    private final Function<ItemStack, T> provider;
    final Map<Item, ICapabilityProvider<ItemStack, C, T>> providers = new ConcurrentHashMap<>();

    ItemCapability(Function<ItemStack, T> provider) { this.provider = provider; }

    public T getCapability(ItemStack stack) {
        ICapabilityProvider<ItemStack, C, T> p = stack.isEmpty() ? null : providers.get(stack.getItem());
        // The context is always null here; NeoForge passes the caller's.
        return p != null ? p.getCapability(stack, null) : provider.apply(stack);
    }
}
