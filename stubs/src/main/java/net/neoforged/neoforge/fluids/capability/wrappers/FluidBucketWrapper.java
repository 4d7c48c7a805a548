// Stand-in for NeoForge's FluidBucketWrapper: an empty, water or lava bucket as a 1000 mB fluid handler.
package net.neoforged.neoforge.fluids.capability.wrappers;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

/**
 * Only vanilla's empty, water and lava buckets count here, while NeoForge's wrapper reads the
 * fluid of any BucketItem and fills with more fluids.
 */
public class FluidBucketWrapper implements IFluidHandlerItem {
    private ItemStack container;

    public FluidBucketWrapper(ItemStack container) { this.container = container; }

    /** A wrapper for a single vanilla bucket, or null for any other item. */
    public static FluidBucketWrapper of(ItemStack stack) {
        boolean bucket = stack.is(Items.BUCKET) || stack.is(Items.WATER_BUCKET) || stack.is(Items.LAVA_BUCKET);
        return bucket && stack.getCount() == 1 ? new FluidBucketWrapper(stack) : null;
    }

    private Fluid held() {
        return container.is(Items.WATER_BUCKET) ? Fluids.WATER : container.is(Items.LAVA_BUCKET) ? Fluids.LAVA : Fluids.EMPTY;
    }

    @Override public ItemStack getContainer() { return container; }

    @Override public int fill(FluidStack resource, FluidAction action) {
        if (!container.is(Items.BUCKET) || resource.getAmount() < 1000) return 0;
        Fluid f = resource.getFluid();
        if (f != Fluids.WATER && f != Fluids.LAVA) return 0;
        if (action.execute()) container = new ItemStack(f.getBucket());
        return 1000;
    }

    @Override public FluidStack drain(int maxDrain, FluidAction action) {
        Fluid f = held();
        if (f == Fluids.EMPTY || maxDrain < 1000) return FluidStack.EMPTY;
        if (action.execute()) container = new ItemStack(Items.BUCKET);
        return new FluidStack(f, 1000);
    }
}
