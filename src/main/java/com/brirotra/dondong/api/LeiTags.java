/*
 * Forwards tag, description and reverse-index queries to one replaceable Lookup held in a volatile
 * static field. Each public method reads that field once into a local variable and checks its
 * arguments. It then runs the delegation inside guarded, so the no-lookup case and a throwing
 * lookup end in the same empty, false or null result. Domain-object overloads convert through
 * Lookup.refOf first and then share hasTagOf or tagsOfRef, both of which treat a null ref as
 * having no tags. hasKind, hasAnyTag and hasDescription are built on these public wrappers rather
 * than on the lookup itself.
 */
package com.brirotra.dondong.api;

/**
 * External query bridge of the LEI tag registry.
 *
 * <p>A {@link Lookup} implementation is registered via {@link #registerLookup}.
 *
 * <p>All queries degrade to an empty result when no lookup is registered; callers do not need to null-check.
 *
 * <p>All delegation goes through {@link #guarded}: anything thrown by the lookup is logged
 * as a warning and the fallback value is returned.
 */
public final class LeiTags {

    /**
     * Only static members; construction is blocked.
     */
    private LeiTags() {}

    /** Runs {@code body}; on any {@link Throwable} logs a warning and returns {@code fallback}. */
    private static <T> T guarded(T fallback, java.util.function.Supplier<T> body) {
        // The supplier runs only inside this try. Catching Throwable rather than Exception means
        // Errors raised by the lookup also produce the fallback instead of propagating.
        try {
            return body.get();
        } catch (Throwable t) {
            org.slf4j.LoggerFactory.getLogger("LEI")
                    .warn("[LEI] tag query failed, empty result returned: {}", t);
            return fallback;
        }
    }

    /** Description lines of the ref; empty without a lookup, for a null ref or on failure. */
    public static java.util.List<String> descriptionsOf(com.brirotra.dondong.lei.data.ItemRef ref) {
        // Reading the volatile field once keeps the null check and the later call on the same
        // lookup, even if registerLookup replaces it in between.
        Lookup l = lookup;
        if (l == null || ref == null) return java.util.List.of();
        return guarded(java.util.List.of(), () -> {
            java.util.List<String> lines = l.descriptionsOf(ref);
            // List.copyOf detaches the result from the lookup's own list but rejects null
            // elements. A null line therefore throws NullPointerException, which guarded turns
            // into an empty list.
            return lines == null ? java.util.List.of() : java.util.List.copyOf(lines);
        });
    }

    /** Whether the ref has the tag. */
    public static boolean hasTag(com.brirotra.dondong.lei.data.ItemRef ref, String tag) {
        Lookup l = lookup;
        // A null or empty tag returns false without consulting the lookup.
        if (l == null || ref == null || tag == null || tag.isEmpty()) return false;
        return guarded(false, () -> l.hasTag(ref, tag));
    }

    /** Tag set of the ref. */
    public static java.util.Set<String> tagsOf(com.brirotra.dondong.lei.data.ItemRef ref) {
        Lookup l = lookup;
        if (l == null || ref == null) return java.util.Set.of();
        // The returned set is the lookup's own set, passed through by tagsOfRef without copying;
        // only a null set is replaced by an empty one.
        return guarded(java.util.Set.of(), () -> tagsOfRef(l, ref));
    }

    /** Source of tags and descriptions. */
    public interface Lookup {
        /**
         * May return null; tagsOfRef maps that to an empty set.
         */
        java.util.Set<String> tagsOf(com.brirotra.dondong.lei.data.ItemRef ref);

        boolean hasTag(com.brirotra.dondong.lei.data.ItemRef ref, String tag);

        /** Description lines of the ref. */
        java.util.List<String> descriptionsOf(com.brirotra.dondong.lei.data.ItemRef ref);

        /** Reverse index: all refs currently having the tag. */
        java.util.Collection<com.brirotra.dondong.lei.data.ItemRef> refsByTag(String tag);

        /** Converts a domain object into its {@link com.brirotra.dondong.lei.data.ItemRef}. */
        com.brirotra.dondong.lei.data.ItemRef refOf(net.minecraft.world.item.ItemStack stack);

        /**
         * Every refOf overload may return null; hasTagOf and tagsOfRef then report no tags rather
         * than calling the lookup with a null ref.
         */
        com.brirotra.dondong.lei.data.ItemRef refOf(net.minecraft.world.level.block.state.BlockState state);

        com.brirotra.dondong.lei.data.ItemRef refOf(net.minecraft.world.entity.EntityType<?> type);

        com.brirotra.dondong.lei.data.ItemRef refOf(net.minecraft.world.entity.Entity entity);

        com.brirotra.dondong.lei.data.ItemRef refOf(net.neoforged.neoforge.fluids.FluidStack fluid);

        com.brirotra.dondong.lei.data.ItemRef refOf(
                net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome);

        com.brirotra.dondong.lei.data.ItemRef refOf(net.minecraft.resources.ResourceKey<
                net.minecraft.world.level.levelgen.structure.Structure> structure);

        com.brirotra.dondong.lei.data.ItemRef refOf(net.minecraft.world.effect.MobEffect effect);

        com.brirotra.dondong.lei.data.ItemRef refOf(net.minecraft.world.item.alchemy.Potion potion);
    }

    /**
     * Being volatile makes a lookup set by registerLookup visible to queries on other threads
     * without further synchronization.
     */
    private static volatile Lookup lookup;

    /** Tag check on a domain object: converted to a ref by the lookup, then queried. */
    public static boolean hasTag(net.minecraft.world.item.ItemStack stack, String tag) {
        // The stack is not null-checked here; it goes straight to refOf. A null ref, or any
        // exception from the lookup, results in false.
        Lookup l = lookup;
        if (l == null || tag == null || tag.isEmpty()) return false;
        return guarded(false, () -> hasTagOf(l, l.refOf(stack), tag));
    }

    /**
     * Follows the ItemStack pattern: read the field once, reject a null or empty tag, convert,
     * then query the ref.
     */
    public static boolean hasTag(net.minecraft.world.level.block.state.BlockState state, String tag) {
        Lookup l = lookup;
        if (l == null || tag == null || tag.isEmpty()) return false;
        return guarded(false, () -> hasTagOf(l, l.refOf(state), tag));
    }

    public static boolean hasTag(net.minecraft.world.entity.EntityType<?> type, String tag) {
        Lookup l = lookup;
        if (l == null || tag == null || tag.isEmpty()) return false;
        return guarded(false, () -> hasTagOf(l, l.refOf(type), tag));
    }

    public static boolean hasTag(net.minecraft.world.entity.Entity entity, String tag) {
        Lookup l = lookup;
        if (l == null || tag == null || tag.isEmpty()) return false;
        return guarded(false, () -> hasTagOf(l, l.refOf(entity), tag));
    }

    public static boolean hasTag(net.neoforged.neoforge.fluids.FluidStack fluid, String tag) {
        Lookup l = lookup;
        if (l == null || tag == null || tag.isEmpty()) return false;
        return guarded(false, () -> hasTagOf(l, l.refOf(fluid), tag));
    }

    public static boolean hasTag(
            net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome, String tag) {
        Lookup l = lookup;
        if (l == null || tag == null || tag.isEmpty()) return false;
        return guarded(false, () -> hasTagOf(l, l.refOf(biome), tag));
    }

    public static boolean hasTag(net.minecraft.resources.ResourceKey<
            net.minecraft.world.level.levelgen.structure.Structure> structure, String tag) {
        Lookup l = lookup;
        if (l == null || tag == null || tag.isEmpty()) return false;
        return guarded(false, () -> hasTagOf(l, l.refOf(structure), tag));
    }

    /**
     * Checks neither the argument nor the tag list. A null ref from the conversion, a null set or
     * an exception each yield an empty set.
     */
    public static java.util.Set<String> tagsOf(net.minecraft.world.item.ItemStack stack) {
        Lookup l = lookup;
        if (l == null) return java.util.Set.of();
        return guarded(java.util.Set.of(), () -> tagsOfRef(l, l.refOf(stack)));
    }

    public static java.util.Set<String> tagsOf(net.minecraft.world.level.block.state.BlockState state) {
        Lookup l = lookup;
        if (l == null) return java.util.Set.of();
        return guarded(java.util.Set.of(), () -> tagsOfRef(l, l.refOf(state)));
    }

    public static java.util.Set<String> tagsOf(net.minecraft.world.entity.EntityType<?> type) {
        Lookup l = lookup;
        if (l == null) return java.util.Set.of();
        return guarded(java.util.Set.of(), () -> tagsOfRef(l, l.refOf(type)));
    }

    public static java.util.Set<String> tagsOf(net.minecraft.world.entity.Entity entity) {
        Lookup l = lookup;
        if (l == null) return java.util.Set.of();
        return guarded(java.util.Set.of(), () -> tagsOfRef(l, l.refOf(entity)));
    }

    public static java.util.Set<String> tagsOf(net.neoforged.neoforge.fluids.FluidStack fluid) {
        Lookup l = lookup;
        if (l == null) return java.util.Set.of();
        return guarded(java.util.Set.of(), () -> tagsOfRef(l, l.refOf(fluid)));
    }

    public static java.util.Set<String> tagsOf(
            net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome) {
        Lookup l = lookup;
        if (l == null) return java.util.Set.of();
        return guarded(java.util.Set.of(), () -> tagsOfRef(l, l.refOf(biome)));
    }

    public static java.util.Set<String> tagsOf(net.minecraft.resources.ResourceKey<
            net.minecraft.world.level.levelgen.structure.Structure> structure) {
        Lookup l = lookup;
        if (l == null) return java.util.Set.of();
        return guarded(java.util.Set.of(), () -> tagsOfRef(l, l.refOf(structure)));
    }

    /**
     * Effects and potions use the same convert-then-query path as the other domain types.
     */
    public static boolean hasTag(net.minecraft.world.effect.MobEffect effect, String tag) {
        Lookup l = lookup;
        if (l == null || tag == null || tag.isEmpty()) return false;
        return guarded(false, () -> hasTagOf(l, l.refOf(effect), tag));
    }

    public static java.util.Set<String> tagsOf(net.minecraft.world.effect.MobEffect effect) {
        Lookup l = lookup;
        if (l == null) return java.util.Set.of();
        return guarded(java.util.Set.of(), () -> tagsOfRef(l, l.refOf(effect)));
    }

    public static boolean hasTag(net.minecraft.world.item.alchemy.Potion potion, String tag) {
        Lookup l = lookup;
        if (l == null || tag == null || tag.isEmpty()) return false;
        return guarded(false, () -> hasTagOf(l, l.refOf(potion), tag));
    }

    public static java.util.Set<String> tagsOf(net.minecraft.world.item.alchemy.Potion potion) {
        Lookup l = lookup;
        if (l == null) return java.util.Set.of();
        return guarded(java.util.Set.of(), () -> tagsOfRef(l, l.refOf(potion)));
    }

    /** Reverse index: refs currently having the tag. No lookup or empty tag -> empty. */
    public static java.util.Collection<com.brirotra.dondong.lei.data.ItemRef> refsByTag(String tag) {
        // A null or empty tag returns an empty list before the lookup is called.
        Lookup l = lookup;
        if (l == null || tag == null || tag.isEmpty()) return java.util.List.of();
        return guarded(java.util.List.of(), () -> {
            java.util.Collection<com.brirotra.dondong.lei.data.ItemRef> refs = l.refsByTag(tag);
            // Copying gives callers a collection that later changes to the reverse index cannot
            // alter. A null element fails the copy, and guarded then returns an empty list.
            return refs == null ? java.util.List.of() : java.util.List.copyOf(refs);
        });
    }

    /** Whether any tag of the stack belongs to {@code kind}. */
    public static boolean hasKind(net.minecraft.world.item.ItemStack stack, LeiTagKinds.Kind kind) {
        // Calls tagsOf(stack) once and classifies each tag by its segment. For example,
        // lei:item/steel_ingot matches Kind.ITEM, while a tag without the lei: prefix counts as
        // Kind.MISC, so asking for MISC matches any such tag.
        if (kind == null) return false;
        for (String tag : tagsOf(stack)) {
            if (LeiTagKinds.isKind(tag, kind)) return true;
        }
        return false;
    }

    /** Whether the stack has any of the given tags. */
    public static boolean hasAnyTag(net.minecraft.world.item.ItemStack stack, String... tags) {
        // An empty array returns false. Null or empty elements are simply skipped, because hasTag
        // returns false for them.
        if (tags == null) return false;
        for (String tag : tags) {
            // Each element converts the stack again through a fresh hasTag call, which also
            // rereads the current lookup.
            if (hasTag(stack, tag)) return true;
        }
        return false;
    }

    /** Whether a description line of the ref contains {@code text} (case-insensitive). */
    public static boolean hasDescription(com.brirotra.dondong.lei.data.ItemRef ref, String text) {
        // Both sides are lowercased with Locale.ROOT, so the match does not depend on the default
        // locale. For example, text "Steel" becomes "steel" and matches the line "Forged STEEL
        // plate".
        if (ref == null || text == null || text.isEmpty()) return false;
        String needle = text.toLowerCase(java.util.Locale.ROOT);
        for (String line : descriptionsOf(ref)) {
            // Null lines are skipped, though descriptionsOf itself never returns a list that
            // contains null.
            if (line != null && line.toLowerCase(java.util.Locale.ROOT).contains(needle)) return true;
        }
        return false;
    }

    public static boolean hasDescription(net.minecraft.world.item.ItemStack stack, String text) {
        // Without a lookup, or when conversion fails, refOf yields null, and hasDescription
        // returns false for a null ref.
        return hasDescription(refOf(stack), text);
    }

    public static boolean hasDescription(net.minecraft.world.entity.Entity entity, String text) {
        return hasDescription(refOf(entity), text);
    }

    /** Converts via the registered lookup; {@code null} without a lookup, for a null argument or on failure. */
    public static com.brirotra.dondong.lei.data.ItemRef refOf(net.minecraft.world.item.ItemStack stack) {
        Lookup l = lookup;
        // The null checks sit inside the supplier, and the fallback is null too, so callers cannot
        // tell a missing lookup or argument apart from a failed or empty conversion.
        return guarded(null, () -> l == null || stack == null ? null : l.refOf(stack));
    }

    public static com.brirotra.dondong.lei.data.ItemRef refOf(net.minecraft.world.level.block.state.BlockState state) {
        Lookup l = lookup;
        return guarded(null, () -> l == null || state == null ? null : l.refOf(state));
    }

    public static com.brirotra.dondong.lei.data.ItemRef refOf(net.minecraft.world.entity.EntityType<?> type) {
        Lookup l = lookup;
        return guarded(null, () -> l == null || type == null ? null : l.refOf(type));
    }

    public static com.brirotra.dondong.lei.data.ItemRef refOf(net.minecraft.world.entity.Entity entity) {
        Lookup l = lookup;
        return guarded(null, () -> l == null || entity == null ? null : l.refOf(entity));
    }

    public static com.brirotra.dondong.lei.data.ItemRef refOf(net.neoforged.neoforge.fluids.FluidStack fluid) {
        Lookup l = lookup;
        return guarded(null, () -> l == null || fluid == null ? null : l.refOf(fluid));
    }

    public static com.brirotra.dondong.lei.data.ItemRef refOf(
            net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome) {
        Lookup l = lookup;
        return guarded(null, () -> l == null || biome == null ? null : l.refOf(biome));
    }

    public static com.brirotra.dondong.lei.data.ItemRef refOf(net.minecraft.resources.ResourceKey<
            net.minecraft.world.level.levelgen.structure.Structure> structure) {
        Lookup l = lookup;
        return guarded(null, () -> l == null || structure == null ? null : l.refOf(structure));
    }

    /** Null-safe tag check on an already converted ref. */
    private static boolean hasTagOf(Lookup l, com.brirotra.dondong.lei.data.ItemRef ref, String tag) {
        // The short-circuit keeps the lookup from ever receiving a null ref.
        return ref != null && l.hasTag(ref, tag);
    }

    private static java.util.Set<String> tagsOfRef(Lookup l, com.brirotra.dondong.lei.data.ItemRef ref) {
        // A null ref gives an empty set before the lookup is asked.
        if (ref == null) return java.util.Set.of();
        java.util.Set<String> tags = l.tagsOf(ref);
        // Only a null set is replaced; a non-null set is returned exactly as the lookup produced
        // it.
        return tags == null ? java.util.Set.of() : tags;
    }

    /** Registers the lookup, replacing any previous one. */
    public static void registerLookup(Lookup impl) {
        // Passing null removes the lookup. Every query then takes its fallback, and available
        // returns false.
        lookup = impl;
    }

    /** Whether a lookup is registered. */
    public static boolean available() {
        // Reports the state at the moment of the read; another thread may register or clear a
        // lookup right after.
        return lookup != null;
    }
}
