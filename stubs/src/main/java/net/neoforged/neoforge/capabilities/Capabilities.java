// Stand-in for NeoForge's Capabilities: item handlers of containers, fluid handlers of vanilla buckets; no vanilla item stores energy.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.neoforged.neoforge.fluids.capability.wrappers.FluidBucketWrapper;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

public final class Capabilities {
    private Capabilities() {}

    public static final class ItemHandler {
        /**
         * Every container gets one unsided wrapper here; NeoForge gives worldly containers sided
         * wrappers.
         */
        public static final BlockCapability<IItemHandler, Direction> BLOCK =
                new BlockCapability<>(be -> be instanceof Container c ? new InvWrapper(c) : null);
    }

    public static final class FluidHandler {
        public static final ItemCapability<IFluidHandlerItem, Void> ITEM = new ItemCapability<>(FluidBucketWrapper::of);
    }

    public static final class EnergyStorage {
        public static final ItemCapability<IEnergyStorage, Void> ITEM = new ItemCapability<>(s -> null);
    }
}
