// Stand-in for NeoForge's IFluidHandlerItem: a fluid handler whose item may change as it fills or drains.
package net.neoforged.neoforge.fluids.capability;

import net.minecraft.world.item.ItemStack;

public interface IFluidHandlerItem extends IFluidHandler {
    ItemStack getContainer();
}
