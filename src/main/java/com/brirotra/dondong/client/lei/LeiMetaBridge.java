package com.brirotra.dondong.client.lei;

import com.brirotra.dondong.common.cloud.CloudData;
import com.brirotra.dondong.lei.data.ItemRef;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.slf4j.LoggerFactory;

/**
 * Bridge between {@link ItemStack} and {@link ItemRef}: an item ref carries the registry id
 * and the stack's components encoded via {@link CloudData#encodeComponents}.
 */
public final class LeiMetaBridge {

    private LeiMetaBridge() {
    }

    /** ItemStack to {@link ItemRef} with encoded components; null for null/empty stacks or on failure. */
    public static ItemRef refOf(final ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        try {
            final ResourceLocation rl = BuiltInRegistries.ITEM.getKey(stack.getItem());
            // A stack whose item has no registry key yields null rather than a ref.
            if (rl == null) return null;
            final String components = CloudData.encodeComponents(stack);
            // Null encoded components are stored as "", so a ref always carries a non-null
            // component string.
            return ItemRef.of("item", rl.toString(), components == null ? "" : components);
        } catch (final RuntimeException e) {
            LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", e.toString());
            return null;
        }
    }

    /** {@link ItemRef} of type "item" to a plain ItemStack (components are not decoded); EMPTY otherwise. */
    public static ItemStack stackOf(final ItemRef ref) {
        if (ref == null || !"item".equals(ref.type())) return ItemStack.EMPTY;
        try {
            final ResourceLocation rl = ResourceLocation.tryParse(ref.path());
            if (rl == null) return ItemStack.EMPTY;
            final Item item = BuiltInRegistries.ITEM.get(rl);
            // Components are not restored, so a refOf then stackOf round trip returns a plain
            // stack of the same item only.
            return (item == null || item == Items.AIR) ? ItemStack.EMPTY : new ItemStack(item);
        } catch (final RuntimeException e) {
            LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", e.toString());
            return ItemStack.EMPTY;
        }
    }

    /** Hover name of the stack; "" for null/empty stacks or on failure. */
    public static String displayNameOf(final ItemStack stack) {
        if (stack == null || stack.isEmpty()) return "";
        try {
            // Runtime failures while building the hover name are caught here, so a bad name falls
            // back to "" instead of throwing.
            return stack.getHoverName().getString();
        } catch (final RuntimeException e) {
            LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", e.toString());
            return "";
        }
    }

    /**
     * Registry name to {@link ItemRef} with empty components; null for null/blank names or invalid refs.
     */
    public static ItemRef refOfRegistryName(final String registryName) {
        if (registryName == null || registryName.isBlank()) return null;
        try {
            // Only IllegalArgumentException is caught, so a malformed name that ItemRef.of rejects
            // gives null.
            return ItemRef.of("item", registryName, "");
        } catch (final IllegalArgumentException e) {
            LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", e.toString());
            return null;
        }
    }
}
