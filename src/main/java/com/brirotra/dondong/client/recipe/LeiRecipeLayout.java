package com.brirotra.dondong.client.recipe;

import com.brirotra.dondong.client.panel.LeiItemSource;
import com.brirotra.dondong.client.panel.LeiLang;
import com.brirotra.dondong.client.panel.LeiLayout;
import com.brirotra.dondong.common.util.LeiReflect;
import com.brirotra.dondong.compat.PatchRegistry;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapedRecipePattern;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;

/** Slot geometry of the recipe cards, plus the reflective readers that pull ingredients, fluids,
 * results, byproducts and stats out of arbitrary recipe classes. */
final class LeiRecipeLayout {

    /** Edge length of one item slot. */
    static final int SLOT = 16;
    /** Pitch between adjacent slot origins = {@link #SLOT} + a 1 px gap. */
    static final int STEP = 17;
    /** Usable content width of a card. */
    static final int CONTENT_W = 135;
    static final int SECTION_H_BASE = 54;

    /** Pixel width of a contiguous run of {@code cols} slots at {@link #STEP} pitch. */
    static int rowWidth(int cols) { return (cols - 1) * STEP + SLOT; }

    /** A fluid-shaped recipe slot: either a concrete {@code fluid} stack, or a substance known only by
     * its display {@code name} and lookup {@code key}. */
    record FluidSlot(ItemStack icon, Component label, FluidStack fluid, int color,
                     Component name, String key) {
        /**
         * Concrete fluid slots carry no separate name or key.
         */
        FluidSlot(ItemStack icon, Component label, FluidStack fluid, int color) {
            this(icon, label, fluid, color, null, null);
        }
    }

    /** One laid-out slot. A slot is an item slot by default, or a fluid-shaped one when
     * {@code substance != null}; {@code extraTip} adds tooltip lines. */
    record Slot(int x, int y, ItemStack stack, boolean isIngredient, boolean isResult,
                boolean isMachine, Ingredient ing, FluidSlot substance, List<Component> extraTip) {
        Slot(int x, int y, ItemStack stack, boolean isIngredient, boolean isResult,
             boolean isMachine, Ingredient ing, FluidSlot substance) {
            this(x, y, stack, isIngredient, isResult, isMachine, ing, substance, null);
        }
        /** Shorthand for the common item slot (no substance, no extra tip). */
        Slot(int x, int y, ItemStack stack, boolean isIngredient, boolean isResult, boolean isMachine) {
            this(x, y, stack, isIngredient, isResult, isMachine, null, null, null);
        }
        Slot(int x, int y, ItemStack stack, boolean isIngredient, boolean isResult,
             boolean isMachine, Ingredient ing) {
            this(x, y, stack, isIngredient, isResult, isMachine, ing, null, null);
        }
        /** A fluid-shaped slot — never a result, never the machine. */
        Slot(int x, int y, ItemStack stack, boolean isIngredient, FluidSlot substance) {
            this(x, y, stack, isIngredient, false, false, null, substance, null);
        }
    }

    private LeiRecipeLayout() {}

    /** Ingredient-valued fields of a smithing recipe, as listed by {@link LeiReflect#smithFieldsFor}. */
    static List<Ingredient> smithingIngredients(Recipe<?> recipe) {
        List<Ingredient> out = new ArrayList<>();
        for (java.lang.reflect.Field f : com.brirotra.dondong.common.util.LeiReflect.smithFieldsFor(recipe.getClass())) {
            Object v = com.brirotra.dondong.common.util.LeiReflect.fieldValue(f, recipe);
            if (v instanceof Ingredient ing) out.add(ing);
        }
        return out;
    }

    /** The ordered ingredient list a recipe is laid out from: {@code recipe.getIngredients()} when
     * it has any, else smithing's field-declared parts, else the inputs named by a registered recipe
     * extension, else a reflective sweep of ingredient-named fields ({@link #genericIngredients}). */
    static List<Ingredient> recipeIngredients(Recipe<?> recipe) {
        List<Ingredient> ings = recipe.getIngredients();
        // A non-empty getIngredients always wins; smithing and the reflective sweep are used only
        // when it is empty.
        if (ings != null && !ings.isEmpty()) return ings;
        if (recipe.getType() == RecipeType.SMITHING) {
            List<Ingredient> s = smithingIngredients(recipe);
            if (!s.isEmpty()) return s;
        }
        // A recipe extension registered through LeiApi names the inputs of the types it handles.
        for (com.brirotra.dondong.api.recipe.IRecipeExtension x : com.brirotra.dondong.api.LeiApi.recipeExtensions())
            if (x.handles(recipe.getType())) return x.inputs(recipe).stream().map(Ingredient::of).toList();
        return genericIngredients(recipe);
    }

    /** Cached instance fields whose name reads as an item input ({@code input}, {@code ingredient},
     * {@code base}, {@code addition}, {@code template}), per concrete recipe class. */
    private static final java.util.Map<Class<?>, List<java.lang.reflect.Field>> GENERIC_FIELD_CACHE =
            new java.util.HashMap<>();
    private static final Set<String> GENERIC_FIELD_EXCLUDES = Set.of(
            "result", "results", "output", "outputs", "recipeoutput", "recipeoutputs");

    /** Collect the ingredients held by every ingredient-named instance field up the hierarchy.
     * Empty when nothing extractable is found. */
    static List<Ingredient> genericIngredients(Recipe<?> recipe) {
        List<java.lang.reflect.Field> fields = GENERIC_FIELD_CACHE.computeIfAbsent(recipe.getClass(), c -> {
            List<java.lang.reflect.Field> found = new ArrayList<>();
            for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
                for (java.lang.reflect.Field f : com.brirotra.dondong.common.util.LeiReflect.declaredFields(k)) {
                    if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
                    if (f.getType().isPrimitive()) continue;
                    String n = f.getName().toLowerCase(java.util.Locale.ROOT);
                    boolean nameOk = n.contains("ingredient") || n.contains("input")
                            || n.equals("base") || n.equals("addition") || n.equals("template");
                    // Output-named fields are excluded even if they also contain an input word,
                    // e.g. "recipeoutput" does not, but "outputs" cannot sneak in.
                    if (!nameOk || GENERIC_FIELD_EXCLUDES.contains(n)) continue;
                    if (!com.brirotra.dondong.common.util.LeiReflect.accessible(f)) continue;
                    found.add(f);
                }
            }
            return found;
        });
        List<Ingredient> out = new ArrayList<>();
        for (java.lang.reflect.Field f : fields)
            collectIngredientValues(com.brirotra.dondong.common.util.LeiReflect.fieldValue(f, recipe), out);
        return out;
    }

    /** Pull ingredients out of a field value: an {@code Ingredient}, an {@code ItemStack} coerced to
     * a single-item {@code Ingredient}, an array/{@code Iterable} flattened, a duck-typed object with
     * item accessors, or — for a wrapper holding the ingredient in its own fields — a bounded walk of
     * its {@link #wrapperFields}. */
    private static void collectIngredientValues(Object v, List<Ingredient> out) { collectIngredientValues(v, out, 0); }

    private static void collectIngredientValues(Object v, List<Ingredient> out, int depth) {
        if (v == null) return;
        if (v instanceof Ingredient ing) { if (!ing.isEmpty()) out.add(ing); return; }
        if (v instanceof ItemStack stack) { if (!stack.isEmpty()) out.add(Ingredient.of(stack)); return; }
        if (v instanceof Object[] arr)    { for (Object o : arr) collectIngredientValues(o, out, depth); return; }
        if (v instanceof Iterable<?> it)  { for (Object o : it) collectIngredientValues(o, out, depth); return; }
        List<ItemStack> duck = duckTypeStacks(v, 0);
        // All stacks of a duck-typed value form one ingredient, as alternatives for a single slot.
        if (!duck.isEmpty()) { out.add(Ingredient.of(duck.toArray(new ItemStack[0]))); return; }
        // Not itself an ingredient: descend a few levels into its ingredient-named fields only.
        if (depth < 3) {
            for (java.lang.reflect.Field f : wrapperFields(v.getClass())) {
                collectIngredientValues(com.brirotra.dondong.common.util.LeiReflect.fieldValue(f, v), out, depth + 1);
            }
        }
    }

    /** The instance fields {@link #collectIngredientValues} may descend into for a wrapper value:
     * non-primitive, non-enum fields named like {@code predicate}/{@code ingredient}/{@code input}/….
     * JDK classes are never walked. Cached per concrete class. */
    private static final java.util.Map<Class<?>, List<java.lang.reflect.Field>> WRAPPER_FIELD_CACHE =
            new java.util.HashMap<>();

    private static List<java.lang.reflect.Field> wrapperFields(Class<?> cls) {
        return WRAPPER_FIELD_CACHE.computeIfAbsent(cls, c -> {
            List<java.lang.reflect.Field> out = new ArrayList<>();
            // JDK classes, primitives and enums are never walked; the empty list is cached too.
            if (c.isPrimitive() || c.isEnum() || c.getName().startsWith("java.")) return out;
            for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
                for (java.lang.reflect.Field f : com.brirotra.dondong.common.util.LeiReflect.declaredFields(k)) {
                    if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
                    if (f.getType().isPrimitive() || f.getType().isEnum()) continue;
                    String n = f.getName().toLowerCase(java.util.Locale.ROOT);
                    boolean onPredicateSpine = n.contains("predicate") || n.contains("ingredient")
                            || n.contains("input") || n.equals("base") || n.equals("addition") || n.equals("template");
                    if (!onPredicateSpine) continue;
                    if (!com.brirotra.dondong.common.util.LeiReflect.accessible(f)) continue;
                    out.add(f);
                }
            }
            return out;
        });
    }

    /** Reflective method lookups cached per {@code (class name, method name)}; a miss caches null. */
    private static final java.util.Map<String, Method> DUCK_METHOD_CACHE = new java.util.HashMap<>();
    /** Item-ingredient accessor names a schema may expose, probed in order. */
    private static final String[] DUCK_METHOD_NAMES = {
            "getRepresentations", "getItems", "getStacks", "getMatchingItems",
            "ingredient", "ingredients", "getIngredient", "getIngredients"};

    private static Method duckMethod(Class<?> cls, String name) {
        String key = cls.getName() + "#" + name;
        // A missing method is stored too, so a miss is not probed again for the same class.
        return DUCK_METHOD_CACHE.computeIfAbsent(key,
                k -> com.brirotra.dondong.common.util.LeiReflect.findMethod(cls, name));
    }

    /** Stacks reachable through the first ingredient accessor that yields any. Bounded depth. */
    private static List<ItemStack> duckTypeStacks(Object v, int depth) {
        if (v == null || depth > 2) return List.of();
        List<ItemStack> out = new ArrayList<>();
        for (String name : DUCK_METHOD_NAMES) {
            Method m = duckMethod(v.getClass(), name);
            if (m == null) continue;
            collectStacks(com.brirotra.dondong.common.util.LeiReflect.call(m, v), out, depth + 1);
            // Stops at the first accessor yielding stacks; later names are fallbacks, not extra
            // options.
            if (!out.isEmpty()) break;
        }
        return out;
    }

    private static void collectStacks(Object v, List<ItemStack> out, int depth) {
        if (v == null || depth > 3) return;
        if (v instanceof ItemStack stack) { if (!stack.isEmpty()) out.add(stack); return; }
        if (v instanceof Ingredient ing)   { for (ItemStack s : ing.getItems()) if (!s.isEmpty()) out.add(s); return; }
        if (v instanceof Object[] arr)     { for (Object o : arr) collectStacks(o, out, depth + 1); return; }
        if (v instanceof Iterable<?> it)   { for (Object o : it) collectStacks(o, out, depth + 1); return; }
    }

    // --- Fluid-shaped slots: fluids and fluid-like substances (chemicals, gases, pigments, ...) ---

    private static final Map<Class<?>, List<Field>> FLUID_IN_FIELD_CACHE = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FLUID_OUT_FIELD_CACHE = new HashMap<>();
    private static final String[] SUBSTANCE_HINTS = {"fluid", "chemical", "gas", "pigment", "infusion", "slurry"};

    private static boolean hasSubstanceHint(String lowerName) {
        for (String h : SUBSTANCE_HINTS) if (lowerName.contains(h)) return true;
        return false;
    }

    /** Instance fields that name a substance (or are a bare input/output) on the requested side. */
    private static List<Field> fluidLikeFields(Class<?> cls, boolean outputs) {
        Map<Class<?>, List<Field>> cache = outputs ? FLUID_OUT_FIELD_CACHE : FLUID_IN_FIELD_CACHE;
        return cache.computeIfAbsent(cls, c -> {
            List<Field> out = new ArrayList<>();
            for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
                for (Field f : LeiReflect.declaredFields(k)) {
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    String n = f.getName().toLowerCase(Locale.ROOT);
                    boolean bare = n.equals("input") || n.equals("inputs") || n.equals("output") || n.equals("outputs");
                    if (!hasSubstanceHint(n) && !bare) continue;
                    boolean inish = n.contains("input") || n.contains("ingredient") || n.equals("base") || n.equals("addition");
                    boolean outish = n.contains("output") || n.contains("result");
                    if ((outputs ? outish : inish) && LeiReflect.accessible(f)) out.add(f);
                }
            }
            return out;
        });
    }

    /** Whether the recipe's substance amounts are per tick ({@code perTickUsage} method or field). */
    private static boolean perTickUsage(Recipe<?> recipe) {
        Method m = duckMethod(recipe.getClass(), "perTickUsage");
        if (m != null && LeiReflect.call(m, recipe) instanceof Boolean b) return b;
        Object v = LeiReflect.fieldValue(recipe.getClass(), recipe, "perTickUsage");
        return v instanceof Boolean b1 && b1;
    }

    /** Recipe types storing a fluid output as a bare amount field: type id -> {field name, fluid id or #tag}. */
    private static final Map<String, String[]> INT_FLUID_FIELDS = Map.of("immersiveengineering:coke_oven",
            new String[]{"creosoteOutput", "#c:creosote"});

    /** A fluid id, or the first non-empty member of a {@code #tag}; null when unresolvable. */
    private static Fluid resolveFluidSpec(String spec) {
        if (spec == null || spec.isEmpty()) return null;
        if (spec.startsWith("#")) {
            ResourceLocation rl = ResourceLocation.tryParse(spec.substring(1));
            if (rl == null) return null;
            Optional<HolderSet.Named<Fluid>> tag = BuiltInRegistries.FLUID.getTag(TagKey.create(Registries.FLUID, rl));
            if (tag.isPresent()) {
                // Tag members are taken in tag order; the first non-empty fluid wins.
                for (Holder<Fluid> h : tag.get()) if (h.value() != Fluids.EMPTY) return h.value();
            }
            return null;
        }
        return BuiltInRegistries.FLUID.get(ResourceLocation.tryParse(spec));
    }

    /** Fluid-shaped slots of one side of a recipe. Inputs fall back to a sweep of every non-output
     * field when the named fields yield nothing. */
    static List<FluidSlot> fluidLikeSlots(Recipe<?> recipe, boolean outputs) {
        boolean perTick = perTickUsage(recipe);
        List<FluidSlot> out = new ArrayList<>();
        for (Field f : fluidLikeFields(recipe.getClass(), outputs))
            collectFluidLikes(LeiReflect.fieldValue(f, recipe), out, 0, perTick);
        if (outputs) {
            ResourceLocation typeId = BuiltInRegistries.RECIPE_TYPE.getKey(recipe.getType());
            String[] map = typeId == null ? null : INT_FLUID_FIELDS.get(typeId.toString());
            if (map != null && map.length == 2) {
                Field f = LeiReflect.findField(recipe.getClass(), map[0]);
                // The bare amount field yields a slot only when it is a positive number and the
                // fluid spec resolves to a non-empty fluid.
                if (LeiReflect.fieldValue(f, recipe) instanceof Number n && n.intValue() > 0) {
                    Fluid fl = resolveFluidSpec(map[1]);
                    if (fl != null && fl != Fluids.EMPTY) out.add(fluidSlotOf(new FluidStack(fl, n.intValue())));
                }
            }
        }
        // The fallback sweep runs for inputs only, and only when named fields gave nothing,
        // reading every field not named output or result.
        if (!outputs && out.isEmpty()) {
            for (Class<?> k = recipe.getClass(); k != null && k != Object.class; k = k.getSuperclass()) {
                for (Field f : LeiReflect.declaredFields(k)) {
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    String n = f.getName().toLowerCase(Locale.ROOT);
                    if (!n.contains("output") && !n.contains("result") && LeiReflect.accessible(f))
                        collectFluidLikes(LeiReflect.fieldValue(f, recipe), out, 0, perTick);
                }
            }
        }
        return out;
    }

    /** Add fluid slots found in a value (at most 4 in total); items and ingredients are skipped. */
    private static void collectFluidLikes(Object v, List<FluidSlot> out, int depth, boolean perTick) {
        // At most four fluid slots are gathered per call chain; the size check runs on entry, so
        // one array may still push past four only through several calls.
        if (v == null || depth > 3 || out.size() >= 4) return;
        if (v instanceof FluidStack fs) { if (!fs.isEmpty()) out.add(fluidSlotOf(fs, perTick)); return; }
        // Items and ingredients are handled by the item readers; skipping them keeps a stack from
        // turning into a nameless substance slot.
        if (v instanceof ItemStack || v instanceof Ingredient) return;
        if (v instanceof Object[] arr) { for (Object o : arr) collectFluidLikes(o, out, depth + 1, perTick); return; }
        if (v instanceof Iterable<?> it) { for (Object o : it) collectFluidLikes(o, out, depth + 1, perTick); return; }
        List<FluidStack> fluids = duckTypeFluids(v, 0);
        // Only the first fluid of a duck-typed value becomes a slot; other representations are
        // alternatives, not extra inputs.
        if (!fluids.isEmpty()) { out.add(fluidSlotOf(fluids.get(0), perTick)); return; }
        Component name = duckTypeName(v, 0);
        if (name == null) return;
        long amt = duckAmount(v, 0);
        // Amount is appended only when positive; duckAmount returns -1 when unreadable.
        Component label = amt > 0L
                ? name.copy().append(Component.literal(" " + amt + (perTick ? " mB/t" : " mB"))) : name;
        out.add(new FluidSlot(substanceIcon(), label, null, duckColor(v, 0), name, duckSubstanceKey(v, 0)));
    }

    /** Registry name of a duck-typed substance ({@code getTypeRegistryName}), searched through nested representations. */
    private static String duckSubstanceKey(Object v, int depth) {
        if (v == null || depth > 3) return null;
        Method m = duckMethod(v.getClass(), "getTypeRegistryName");
        if (m != null && LeiReflect.call(m, v) instanceof ResourceLocation rl) return rl.toString();
        for (String name : REPR_METHODS) {
            Method mm = duckMethod(v.getClass(), name);
            if (mm == null) continue;
            for (Object e : elementsOf(LeiReflect.call(mm, v))) {
                String k = duckSubstanceKey(e, depth + 1);
                if (k != null) return k;
            }
        }
        return null;
    }

    private static final String[] AMOUNT_METHODS = {"getAmount"};

    /** Amount of a duck-typed substance, or -1 when none is readable. */
    static long duckAmount(Object v, int depth) {
        if (v == null || depth > 3) return -1L;
        for (String name : AMOUNT_METHODS) {
            Method m = duckMethod(v.getClass(), name);
            if (m != null && LeiReflect.call(m, v) instanceof Number n) return n.longValue();
        }
        for (String name : REPR_METHODS) {
            Method m = duckMethod(v.getClass(), name);
            if (m == null) continue;
            for (Object e : elementsOf(LeiReflect.call(m, v))) {
                long a = duckAmount(e, depth + 1);
                if (a >= 0L) return a;
            }
        }
        return -1L;
    }

    private static final String[] COLOR_METHODS = {"getChemicalColorRepresentation", "getChemicalTint",
            "getColorRepresentation", "getTint", "getColor", "getTintColor", "getParticleColor", "getTextColor"};
    private static final String[] COLOR_HOPS = {"getChemical", "getType", "getFluid", "getFluidType",
            "getRepresentations"};

    /** RGB tint of a duck-typed substance, or -1 when none is readable. */
    static int duckColor(Object v, int depth) {
        if (v == null || depth > 3) return -1;
        for (String name : COLOR_METHODS) {
            Method m = duckMethod(v.getClass(), name);
            if (m != null && LeiReflect.call(m, v) instanceof Number n) return normalizeColor(n.intValue());
        }
        for (String name : COLOR_HOPS) {
            Method m = duckMethod(v.getClass(), name);
            if (m == null) continue;
            for (Object e : elementsOf(LeiReflect.call(m, v))) {
                int c = duckColor(e, depth + 1);
                if (c >= 0) return c;
            }
        }
        return -1;
    }

    private static int normalizeColor(int c) {
        // -1 stays as the "no colour" marker; any other value loses its alpha byte, e.g.
        // 0xFF3366CC becomes 0x3366CC.
        return c == -1 ? -1 : c & 0xffffff;
    }

    /** Fluid accessor names, probed in order. */
    private static final String[] FLUID_METHODS = {"getFluids", "getStacks", "getRepresentations", "getMatchingFluids"};

    /** Fluid stacks from the first fluid accessor that yields any. Empty = not a fluid-like schema. */
    private static List<net.neoforged.neoforge.fluids.FluidStack> duckTypeFluids(Object v, int depth) {
        if (v == null || depth > 2) return List.of();
        for (String name : FLUID_METHODS) {
            Method m = duckMethod(v.getClass(), name);
            if (m == null) continue;
            List<net.neoforged.neoforge.fluids.FluidStack> out = new ArrayList<>();
            collectFluidStacks(com.brirotra.dondong.common.util.LeiReflect.call(m, v), out, depth + 1);
            if (!out.isEmpty()) return out;
        }
        return List.of();
    }

    private static void collectFluidStacks(Object v, List<net.neoforged.neoforge.fluids.FluidStack> out, int depth) {
        // Stops once one fluid is found, so only the first representation is kept.
        if (v == null || depth > 3 || !out.isEmpty()) return; // one representation is enough
        if (v instanceof net.neoforged.neoforge.fluids.FluidStack fs) { if (!fs.isEmpty()) out.add(fs); return; }
        if (v instanceof Object[] arr) { for (Object o : arr) collectFluidStacks(o, out, depth + 1); return; }
        if (v instanceof Iterable<?> it) { for (Object o : it) collectFluidStacks(o, out, depth + 1); return; }
    }

    /** Name accessors, in priority order. */
    private static final String[] NAME_METHODS = {
            "getTextComponent", "getHoverName", "getFormattedText", "getDisplayName", "getName", "getTranslationKey"};
    /** Accessors leading to nested representations of a substance. */
    private static final String[] REPR_METHODS = {
            "getRepresentations", "getStacks", "getFluids", "getChemicals", "getTypes",
            "getMatchingFluids", "getMatchingChemicals"};

    /** First substance name reachable from a duck-typed node: a non-empty Component, or a String that
     * is either plain text or a translation key that actually translates; then one hop through
     * {@link #REPR_METHODS}. Null when nothing readable is found. */
    static net.minecraft.network.chat.Component duckTypeName(Object v, int depth) {
        if (v == null || depth > 3 || v instanceof ItemStack || v instanceof Ingredient) return null;
        for (String name : NAME_METHODS) {
            Method m = duckMethod(v.getClass(), name);
            if (m == null) continue;
            Object r = com.brirotra.dondong.common.util.LeiReflect.call(m, v);
            if (r instanceof net.minecraft.network.chat.Component c && !c.getString().isEmpty()) return c;
            if (r instanceof String s && !s.isEmpty()) {
                // An untranslated key is not shown raw; keep probing.
                boolean keyLike = s.contains(".") || s.contains(":");
                // A key-like string whose translation equals itself has no translation and is
                // skipped, so raw keys never show.
                if (keyLike && net.minecraft.network.chat.Component.translatable(s).getString().equals(s)) continue;
                // A plain string with a space is shown as literal text; anything else is treated
                // as a translation key.
                return !keyLike && s.contains(" ")
                        ? net.minecraft.network.chat.Component.literal(s)
                        : net.minecraft.network.chat.Component.translatable(s);
            }
        }
        for (String name : REPR_METHODS) {
            Method m = duckMethod(v.getClass(), name);
            if (m == null) continue;
            for (Object e : elementsOf(com.brirotra.dondong.common.util.LeiReflect.call(m, v))) {
                net.minecraft.network.chat.Component c = duckTypeName(e, depth + 1);
                if (c != null) return c;
            }
        }
        return null;
    }

    /** Uniform element view: arrays and iterables unrolled one level, scalars wrapped, null as empty. */
    private static List<Object> elementsOf(Object v) {
        List<Object> out = new ArrayList<>();
        if (v instanceof Object[] arr) { for (Object o : arr) out.add(o); }
        else if (v instanceof Iterable<?> it) { for (Object o : it) out.add(o); }
        else if (v != null) out.add(v);
        return out;
    }

    // ---- main result reader ----

    /** Lowercase field names that exactly mean "the produced stack". */
    private static final String[] RESULT_FIELD_EXACT = {
            "output", "outputitem", "itemoutput", "result"};

    private static final java.util.Map<Class<?>, List<java.lang.reflect.Field>> RESULT_FIELD_CACHE =
            new java.util.HashMap<>();

    /** Output-named fields of a class: exact aliases first, then any other field containing {@code output}. */
    private static List<java.lang.reflect.Field> resultFields(Class<?> cls) {
        return RESULT_FIELD_CACHE.computeIfAbsent(cls, c -> {
            List<java.lang.reflect.Field> exact = new ArrayList<>();
            List<java.lang.reflect.Field> fuzzy = new ArrayList<>();
            for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
                for (java.lang.reflect.Field f : com.brirotra.dondong.common.util.LeiReflect.declaredFields(k)) {
                    if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
                    String n = f.getName().toLowerCase(java.util.Locale.ROOT);
                    boolean isExact = false;
                    for (String e : RESULT_FIELD_EXACT) if (n.equals(e)) { isExact = true; break; }
                    boolean isFuzzy = n.contains("output");
                    if (!isExact && !isFuzzy) continue;
                    if (!com.brirotra.dondong.common.util.LeiReflect.accessible(f)) continue;
                    (isExact ? exact : fuzzy).add(f);
                }
            }
            // Exact aliases come before fuzzy matches, so a field named "output" beats
            // "secondaryOutput".
            exact.addAll(fuzzy);
            return exact;
        });
    }

    /** Recipe-level result accessors, probed after the result fields. */
    private static final String[] RESULT_METHODS = {
            "getOutputDefinition", "getRollableResultsAsItemStacks", "getOutputs", "getResults", "getMainOutput"};

    /** Accessors that yield the stack of a result-shaped node. */
    private static final String[] STACK_ACCESSORS = {
            "getStack", "getItemStack", "item", "stack", "getMainOutput", "getOutput", "getFirst"};

    /** First non-empty stack from the output-named fields, else from the result accessors; empty when none. */
    static ItemStack duckResultItem(Recipe<?> recipe) {
        for (java.lang.reflect.Field f : resultFields(recipe.getClass())) {
            ItemStack s = firstStackOf(com.brirotra.dondong.common.util.LeiReflect.fieldValue(f, recipe), 0);
            if (!s.isEmpty()) return s;
        }
        for (String name : RESULT_METHODS) {
            Method m = duckMethod(recipe.getClass(), name);
            if (m == null) continue;
            ItemStack s = firstStackOf(com.brirotra.dondong.common.util.LeiReflect.call(m, recipe), 0);
            if (!s.isEmpty()) return s;
        }
        return ItemStack.EMPTY;
    }

    private static ItemStack firstStackOf(Object v, int depth) {
        if (v == null || depth > 3) return ItemStack.EMPTY;
        // A stack is returned even if empty; only through arrays, iterables and accessors are
        // empty stacks passed over.
        if (v instanceof ItemStack s) return s;
        if (v instanceof Object[] arr) {
            for (Object o : arr) { ItemStack s = firstStackOf(o, depth + 1); if (!s.isEmpty()) return s; }
            return ItemStack.EMPTY;
        }
        if (v instanceof Iterable<?> it) {
            for (Object o : it) { ItemStack s = firstStackOf(o, depth + 1); if (!s.isEmpty()) return s; }
            return ItemStack.EMPTY;
        }
        for (String name : STACK_ACCESSORS) {
            Method m = duckMethod(v.getClass(), name);
            if (m == null) continue;
            ItemStack s = firstStackOf(com.brirotra.dondong.common.util.LeiReflect.call(m, v), depth + 1);
            if (!s.isEmpty()) return s;
        }
        return ItemStack.EMPTY;
    }

    // ---- byproducts: a recipe's extra item outputs beyond the primary, with their chance ----

    /** A non-primary output item with its chance (1.0 = guaranteed). */
    record Byproduct(ItemStack stack, float chance) {}

    private static final String[] BYPRODUCT_FIELDS = {"results", "resultPool", "outputs"};
    private static final String[] BYPRODUCT_OBJECT_METHODS = {"getRollableResults", "getResults", "getOutputs"};
    private static final String[] BYPRODUCT_STACK_METHODS = {"getRollableResultsAsItemStacks"};

    /** The extra output items of {@code recipe}: entries of its result pools plus an optional
     * {@code secondaryOutput}/{@code secondaryChance} pair. The first guaranteed pool entry of the
     * {@code primary} item is the primary itself and is skipped; entries equal in item, count and
     * chance are listed once. */
    static List<Byproduct> byproductsOf(Recipe<?> recipe, ItemStack primary) {
        List<Byproduct> out = new ArrayList<>();
        if (recipe == null) return out;
        Set<String> seen = new java.util.HashSet<>();
        String primaryKey = (primary == null || primary.isEmpty()) ? null
                : String.valueOf(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(primary.getItem()));
        List<Object> pool = new ArrayList<>();
        // The same entry object reached through a field and a getter is pooled once.
        Set<Object> pooled = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        for (String fn : BYPRODUCT_FIELDS) {
            if (com.brirotra.dondong.common.util.LeiReflect.fieldValue(recipe.getClass(), recipe, fn)
                    instanceof Iterable<?> it) for (Object o : it) if (pooled.add(o)) pool.add(o);
        }
        for (String mn : BYPRODUCT_OBJECT_METHODS) {
            Method m = duckMethod(recipe.getClass(), mn);
            if (m != null && com.brirotra.dondong.common.util.LeiReflect.call(m, recipe) instanceof Iterable<?> it)
                for (Object o : it) if (pooled.add(o)) pool.add(o);
        }
        // Stack-list accessors are read only when no object pool was found, so the same outputs
        // are not counted twice with chance lost.
        if (pool.isEmpty()) {  // plain stack lists only when no object pool was found
            for (String mn : BYPRODUCT_STACK_METHODS) {
                Method m = duckMethod(recipe.getClass(), mn);
                if (m != null && com.brirotra.dondong.common.util.LeiReflect.call(m, recipe) instanceof Iterable<?> it)
                    for (Object o : it) pool.add(o);
            }
        }
        // With no usable primary, or no registry key for it, nothing is skipped.
        boolean primaryTaken = primary == null || primary.isEmpty() || primaryKey == null;
        boolean primaryDrawn = false;
        for (Object o : pool) {
            float chance = 1.0f;
            Method gc = (o == null) ? null : duckMethod(o.getClass(), "getChance");
            if (gc != null && com.brirotra.dondong.common.util.LeiReflect.call(gc, o) instanceof Number n) {
                chance = n.floatValue();
            }
            List<ItemStack> stacks = new ArrayList<>();
            collectStacks(o, 0, stacks);
            for (ItemStack s : stacks) {
                // The first guaranteed entry of the primary item is the primary itself.
                if (!primaryTaken && !primaryDrawn && s.is(primary.getItem()) && chance >= 1.0f) {
                    primaryDrawn = true;
                    continue;
                }
                addByproduct(out, seen, s, chance);
            }
        }
        if (com.brirotra.dondong.common.util.LeiReflect.fieldValue(recipe.getClass(), recipe, "secondaryOutput")
                instanceof ItemStack s && !s.isEmpty()) {
            float chance = 1f;
            if (com.brirotra.dondong.common.util.LeiReflect.fieldValue(recipe.getClass(), recipe, "secondaryChance")
                    instanceof Number n) chance = n.floatValue();
            addByproduct(out, seen, s, chance);
        }
        return out;
    }

    /** Add one byproduct unless one with the same item, count and chance is already listed. */
    private static void addByproduct(List<Byproduct> out, Set<String> seen, ItemStack s, float chance) {
        if (s == null || s.isEmpty()) return;
        var rl = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(s.getItem());
        String k = (rl == null) ? null : rl.toString();
        if (k == null) return;
        // Chance is rounded to thousandths; a chance of zero or less is keyed as 1.0. Example:
        // stone, count 2, chance 0.25 gives "minecraft:stonex2@250".
        String dedup = k + "x" + s.getCount() + "@" + Math.round((chance <= 0 ? 1f : chance) * 1000);
        if (!seen.add(dedup)) return;
        // The stack is copied so later changes to the recipe's own stack do not reach the listed
        // byproduct.
        out.add(new Byproduct(s.copy(), chance));
    }

    /** Stacks of a pool entry: a stack, an array/iterable of entries, or the first stack accessor yielding one. */
    private static void collectStacks(Object v, int depth, List<ItemStack> out) {
        if (v == null || depth > 3) return;
        if (v instanceof ItemStack s)  { if (!s.isEmpty()) out.add(s); return; }
        if (v instanceof Object[] arr) { for (Object o : arr) collectStacks(o, depth + 1, out); return; }
        if (v instanceof Iterable<?> i){ for (Object o : i) collectStacks(o, depth + 1, out); return; }
        for (String name : STACK_ACCESSORS) {
            Method m = duckMethod(v.getClass(), name);
            if (m == null) continue;
            if (com.brirotra.dondong.common.util.LeiReflect.call(m, v) instanceof ItemStack stack) {
                if (!stack.isEmpty()) out.add(stack);
                return;
            }
        }
    }

    /** Icon for a substance key: the fluid's bucket for {@code fluid:<id>}, else the generic substance icon. */
    static ItemStack substanceIconOf(String key) {
        if (key == null) return ItemStack.EMPTY;
        if (key.startsWith("fluid:")) {
            var rl = ResourceLocation.tryParse(key.substring("fluid:".length()));
            var fl = rl == null ? null : net.minecraft.core.registries.BuiltInRegistries.FLUID.get(rl);
            if (fl != null && fl != Fluids.EMPTY) {
                var bucket = new ItemStack(fl.getBucket());
                if (!bucket.isEmpty()) return bucket;
            }
        }
        return substanceIcon();
    }

    /** Substance key ({@code "fluid:<id>"}) of the fluid held by an item, or {@code null} when it holds none. */
    static String substanceKeyOfBucket(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        try {
            var held = FluidUtil.getFluidContained(stack);
            net.neoforged.neoforge.fluids.FluidStack fs = held.orElse(null);
            if (fs == null || fs.isEmpty()) return null;
            var id = net.minecraft.core.registries.BuiltInRegistries.FLUID.getKey(fs.getFluid());
            return id == null ? null : "fluid:" + id;
        } catch (RuntimeException e) { return null; } // a broken capability must not break the card
    }

    /** Fluid stack -> fluid slot: its bucket as the icon (fallback the generic icon), a
     * "&lt;name&gt; &lt;amount&gt; mB" label, and key {@code "fluid:<id>"}. */
    static FluidSlot fluidSlotOf(net.neoforged.neoforge.fluids.FluidStack fs) { return fluidSlotOf(fs, false); }
    /** Per-tick variant — the label reads {@code "<name> <amount> mB/t"}. */
    static FluidSlot fluidSlotOf(net.neoforged.neoforge.fluids.FluidStack fs, boolean perTick) {
        ItemStack icon = new ItemStack(fs.getFluid().getBucket());
        // Fluids without a bucket item fall back to the generic substance icon.
        if (icon.isEmpty()) icon = substanceIcon();
        net.minecraft.network.chat.Component label = fs.getHoverName().copy()
                .append(net.minecraft.network.chat.Component.literal(
                        " " + fs.getAmount() + (perTick ? " mB/t" : " mB")));
        String key = "fluid:" + net.minecraft.core.registries.BuiltInRegistries.FLUID.getKey(fs.getFluid());
        return new FluidSlot(icon, label, fs, -1, fs.getHoverName().copy(), key);
    }

    /** Generic icon for a substance slot: a glass bottle, overridable via {@link PatchRegistry#substanceIconItem}. */
    static ItemStack substanceIcon() {
        ItemStack cached = substanceIconCache;
        if (cached == null) {
            var item = net.minecraft.world.item.Items.GLASS_BOTTLE;
            String override = PatchRegistry.substanceIconItem();
            if (override != null) {
                var cand = net.minecraft.core.registries.BuiltInRegistries.ITEM
                        .get(ResourceLocation.tryParse(override));
                if (cand != null && cand != net.minecraft.world.item.Items.AIR) item = cand;
            }
            cached = new ItemStack(item);
            substanceIconCache = cached;
        }
        // The cached icon is copied so callers cannot change the shared stack.
        return cached.copy();
    }
    /**
     * Volatile so a built icon is seen by other threads; two threads may still build it once each,
     * which gives the same result.
     */
    private static volatile ItemStack substanceIconCache = null;

    // ---- time, energy and text stats ----

    /** Methods returning a processing duration in ticks. */
    private static final String[] DURATION_METHODS = {
            "getProcessingDuration", "getDuration", "getProcessTime", "getTotalDuration",
            "getCookTime", "getCookingTime"};

    /** Instance fields holding a duration in ticks. */
    private static final String[] DURATION_FIELD_NAMES = {
            "processingDuration", "duration", "processTime", "cookTime"};

    /** Instance fields holding an energy cost. */
    private static final String[] ENERGY_FIELD_NAMES = {
            "energyRequired", "requiredEnergy", "energyUsage", "requiredPower"};

    /** Methods whose value is shown as a text stat line. */
    private static final String[] STAT_TEXT_METHODS = {
            "getRequiredHeat"};

    /** Human-readable stat lines for a recipe: duration, energy, and the {@link #STAT_TEXT_METHODS}
     * values. Empty when none is readable. */
    static List<net.minecraft.network.chat.Component> recipeStats(Recipe<?> recipe) {
        List<net.minecraft.network.chat.Component> out = new ArrayList<>();
        // duration: first present method value, else first present instance-field value.
        boolean durationFound = false;
        for (String name : DURATION_METHODS) {
            Method m = duckMethod(recipe.getClass(), name);
            if (m == null) continue;
            // Only a positive number counts, so a zero duration falls through to the next method,
            // then to the fields.
            if (com.brirotra.dondong.common.util.LeiReflect.call(m, recipe) instanceof Number num && num.longValue() > 0) {
                out.add(net.minecraft.network.chat.Component.literal(formatSeconds(num.longValue()))); durationFound = true; break;
            }
        }
        if (!durationFound) for (String name : DURATION_FIELD_NAMES) {
            Object v = com.brirotra.dondong.common.util.LeiReflect.fieldValue(recipe.getClass(), recipe, name);
            if (v instanceof Number num && num.longValue() > 0) {
                out.add(net.minecraft.network.chat.Component.literal(formatSeconds(num.longValue()))); break;
            }
        }
        // energy: first present field read.
        for (String name : ENERGY_FIELD_NAMES) {
            Object v = com.brirotra.dondong.common.util.LeiReflect.fieldValue(recipe.getClass(), recipe, name);
            if (v instanceof Number num && num.longValue() > 0) {
                out.add(net.minecraft.network.chat.Component.literal(formatEnergy(num.longValue(), recipe))); break;
            }
        }
        for (String name : STAT_TEXT_METHODS) {
            Method m = duckMethod(recipe.getClass(), name);
            if (m == null) continue;
            Object v = com.brirotra.dondong.common.util.LeiReflect.call(m, recipe);
            net.minecraft.network.chat.Component c = null;
            // An enum-like value with a serialized name is shown through its own translation key.
            Method sn = (v == null) ? null : duckMethod(v.getClass(), "getSerializedName");
            Object r = com.brirotra.dondong.common.util.LeiReflect.call(sn, v);
            if (r instanceof String s && !s.isEmpty()) {
                // Default tiers add no line.
                if (s.equalsIgnoreCase("none") || s.equalsIgnoreCase("normal") || s.equalsIgnoreCase("ambient"))
                    continue; // default tiers print nothing
                else c = net.minecraft.network.chat.Component.translatable("leirecipe.heat." + s.toLowerCase(java.util.Locale.ROOT));
            }
            // Falls back to the value's own name when it has no serialized name.
            if (c == null) c = duckTypeName(v, 0);
            if (c != null) out.add(c);
        }
        return out;
    }

    static String formatSeconds(long ticks) {
        // Twenty ticks make one second. Example: 130 ticks gives 6.5 and prints "6.5s"; 200 ticks
        // gives 10.0 and prints "10s".
        double s = Math.round(ticks / 20.0 * 10.0) / 10.0; // seconds, rounded to one decimal
        return ((s == Math.floor(s)) ? String.format(java.util.Locale.ROOT, "%.0f", s)
                : String.format(java.util.Locale.ROOT, "%.1f", s)) + "s";
    }

    static String formatEnergy(long v, Recipe<?> recipe) {
        // The unit comes from the recipe type's namespace ("J" -> joules), else FE.
        net.minecraft.resources.ResourceLocation key =
                net.minecraft.core.registries.BuiltInRegistries.RECIPE_TYPE.getKey(recipe.getType());
        String unit = key == null ? null : PatchRegistry.energyUnitFor(key.getNamespace());
        boolean joules = "J".equals(unit);
        String[] u = joules ? new String[]{"J", "kJ", "MJ"} : new String[]{"FE", "kFE", "MFE"};
        // Example: 2 500 000 prints "2.5 MFE", or "2.5 MJ" when the namespace maps to "J"; 999
        // prints "999 FE".
        if (v >= 1_000_000) return String.format(java.util.Locale.ROOT, "%.1f", v / 1_000_000.0) + " " + u[2];
        if (v >= 1_000)     return String.format(java.util.Locale.ROOT, "%.1f", v / 1_000.0) + " " + u[1];
        return v + " " + u[0];
    }

    private static ShapedRecipePattern patternOf(Recipe<?> recipe) {
        if (com.brirotra.dondong.common.util.LeiReflect.fieldValue(recipe.getClass(), recipe, "pattern")
                instanceof ShapedRecipePattern p) return p;
        var m = duckMethod(recipe.getClass(), "getPattern");
        if (com.brirotra.dondong.common.util.LeiReflect.call(m, recipe) instanceof ShapedRecipePattern p) return p;
        return null;
    }

    static boolean isBigGrid(Recipe<?> recipe) {
        if (!(recipe instanceof ShapedRecipe)) return false;
        var p = patternOf(recipe);
        return p != null && (p.height() > 3 || p.width() > 3);
    }

    /** The machine to show for this entry: rotate through its supporting machines once per second,
     * else the single machine, else {@link LeiRecipeCache#machineOf}. */
    static ItemStack machineStackFor(LeiRecipeCache.Entry entry, long tick) {
        List<ItemStack> alts = LeiRecipeCache.machinesForRecipe(entry.recipe());
        if (alts.isEmpty()) return LeiRecipeCache.machineOf(entry.recipe());
        // A single machine never rotates.
        if (alts.size() == 1) return alts.get(0);                              // nothing to rotate
        long beatSec = tick / 20L;                                             // 1s beat
        // Example: tick 250 with three machines: 250 / 20 = 12 seconds, 12 % 3 = 0, so the first
        // machine shows for that second.
        int seconds = (int) (beatSec % alts.size());
        return alts.get(seconds);
    }

    /** All supporting machines when there are at least two, else empty. */
    static List<ItemStack> machineAlts(LeiRecipeCache.Entry entry) {
        var u = LeiRecipeCache.machinesForRecipe(entry.recipe());
        // One machine is not an alternative list, so callers get empty.
        return u.size() >= 2 ? u : List.of();
    }

    // ---- the big (5×5) grid and the sequenced-assembly trail ----

    /** Card-local origin of the big grid; the Y is refreshed by {@link #bigGridOrigin}. */
    private static final int[] BIG_GRID_ORIGIN = {17, 33};

    /** Steps shown in a sequenced-assembly trail; further steps fold into the last slot's tip. */
    static final int SEQ_MAX_STEPS = 3;

    /** Memo for {@link #sequencedStepNames}, keyed on the entry and the language. */
    private static LeiRecipeCache.Entry stepNamesEntry;

    static int bigGridOriginY() { return LeiLayout.centerY(33, LeiLayout.contentBottom(), 112); }

    /** The big-grid origin with its Y refreshed; one shared array, not a fresh one per call. */
    static int[] bigGridOrigin() {
        // This writes into the shared array, so a caller holding an earlier result sees its Y
        // change too; copy it if it must survive another call.
        BIG_GRID_ORIGIN[1] = bigGridOriginY();
        return BIG_GRID_ORIGIN;
    }

    static List<Slot> bigGridSlots(LeiRecipeCache.Entry entry, long tick) {
        int ly = bigGridOriginY();
        List<Slot> cached = layoutCached(1, entry, ly, tick, false);
        return cached != null ? cached : layoutStore(1, entry, ly, tick, false, buildBigGridSlots(entry, tick));
    }

    /** Machine, a 5×5 grid with the pattern centered in it, and the result. */
    private static List<Slot> buildBigGridSlots(LeiRecipeCache.Entry entry, long tick) {
        ShapedRecipePattern p = patternOf(entry.recipe());
        int pw = Math.max(1, Math.min(5, p != null ? p.width() : 3));
        // With no readable pattern the grid is assumed 3 wide by 5 tall; both sides are clamped to
        // 1..5 so the index math stays inside the grid.
        int ph = Math.max(1, Math.min(5, p != null ? p.height() : 5));
        List<Ingredient> ings = entry.recipe().getIngredients();
        ItemStack machine = machineStackFor(entry, tick);
        int[] org = bigGridOrigin();
        int lx = org[0], topY = org[1];
        // Centre the pattern in the 5×5 grid. Example: a 3-wide, 5-tall pattern gives offC = 1 and
        // offR = 0.
        int offR = (5 - ph) / 2;
        int offC = (5 - pw) / 2;
        List<Slot> slots = new ArrayList<>();
        slots.add(new Slot(lx, topY, machine, false, false, true));
        for (int r = 0; r < 5; r++) {
            for (int c = 0; c < 5; c++) {
                int pr = r - offR;
                int pc = c - offC;
                // The ingredient index is pattern-local (row * pattern width + column); cells
                // outside the centred pattern or past the list get null and render empty.
                Ingredient ing = pr >= 0 && pr < ph && pc >= 0 && pc < pw && pr * pw + pc < ings.size()
                        ? ings.get(pr * pw + pc) : null;
                slots.add(new Slot(lx + (1 + c) * SLOT, topY + (2 + r) * SLOT,
                        ing != null ? displayOf(ing, tick, pr * pw + pc) : ItemStack.EMPTY, true, false, false, ing));
            }
        }
        slots.add(new Slot(lx + 6 * SLOT, topY, entry.result(), false, true, false));
        return slots;
    }

    static boolean isSequencedAssembly(Recipe<?> recipe) {
        ResourceLocation key = BuiltInRegistries.RECIPE_TYPE.getKey(recipe.getType());
        return key != null && key.toString().equals("create:sequenced_assembly");
    }

    /** The inner recipes of a sequenced assembly ({@code getSequence()} entries' {@code getRecipe()}). */
    static List<Recipe<?>> sequencedSteps(Recipe<?> recipe) {
        List<Recipe<?>> out = new ArrayList<>();
        Method m = duckMethod(recipe.getClass(), "getSequence");
        if (m == null) return out;
        if (LeiReflect.call(m, recipe) instanceof Iterable<?> it) {
            for (Object o : it) {
                Method gr = duckMethod(o.getClass(), "getRecipe");
                if (LeiReflect.call(gr, o) instanceof Recipe<?> inner) out.add(inner);
            }
        }
        return out;
    }

    static int sequencedStepOverflow(Recipe<?> recipe) {
        // Zero when the sequence has three steps or fewer.
        return Math.max(0, sequencedSteps(recipe).size() - SEQ_MAX_STEPS);
    }

    /** The language the memoized names were resolved for. */
    private static String stepNamesLang = "";
    private static List<String> stepNamesValue = List.of();

    /** Kind names of the shown steps, plus a "more" label when steps overflow. Memoized per entry and language. */
    static List<String> sequencedStepNames(LeiRecipeCache.Entry entry) {
        String lang = com.brirotra.dondong.client.panel.LeiLang.langCode();
        // The memo is checked by entry identity, not equality, and holds one entry only; a changed
        // language rebuilds the names.
        if (entry == stepNamesEntry && lang.equals(stepNamesLang)) return stepNamesValue;
        List<String> out = new ArrayList<>();
        List<Recipe<?>> all = sequencedSteps(entry.recipe());
        int shown = Math.min(all.size(), SEQ_MAX_STEPS);
        for (int i = 0; i < shown; i++) {
            net.minecraft.resources.ResourceLocation key =
                    net.minecraft.core.registries.BuiltInRegistries.RECIPE_TYPE.getKey(all.get(i).getType());
            if (key != null) out.add(com.brirotra.dondong.client.panel.LeiItemSource
                    .recipeKindName(key.toString()));
        }
        if (all.size() > SEQ_MAX_STEPS)
            out.add(net.minecraft.network.chat.Component.translatable("leirecipe.step.more_short", all.size() - SEQ_MAX_STEPS).getString());
        // The memo is stored as an immutable copy because the same list is returned to every
        // caller.
        stepNamesEntry = entry; stepNamesLang = lang; stepNamesValue = List.copyOf(out);
        return stepNamesValue;
    }

    /** The recipe's {@code getLoops()} value, or 1 when unreadable or not positive. */
    static int sequencedLoops(Recipe<?> recipe) {
        var m = duckMethod(recipe.getClass(), "getLoops");
        if (m == null) return 1;
        // A non-positive or non-numeric loop count reads as 1.
        return com.brirotra.dondong.common.util.LeiReflect.call(m, recipe) instanceof Number n && n.intValue() > 0
                ? n.intValue() : 1;
    }

    /** Tooltip of a sequence step: its {@code leirecipe.step.<path>} translation when one exists,
     * else the recipe kind name. */
    private static Component stepTip(Recipe<?> inner) {
        ResourceLocation key = BuiltInRegistries.RECIPE_TYPE.getKey(inner.getType());
        if (key == null) return Component.literal("?");
        String k = "leirecipe.step." + key.getPath();
        String t = Component.translatable(k).getString();
        // A translation lookup returns the key itself when it has no entry, so equality with the
        // key means untranslated.
        if (!t.equals(k)) return Component.translatable(k);
        return Component.literal(LeiItemSource.recipeKindName(key.toString()));
    }

    static List<Slot> sequencedSlots(LeiRecipeCache.Entry entry, long tick) {
        int ly = LeiRecipeLayout.bigGridOriginY();
        List<Slot> cached = layoutCached(2, entry, ly, tick, false);
        if (cached != null) return cached;
        return layoutStore(2, entry, ly, tick, false, buildSequencedSlots(entry, tick));
    }

    /** Transitional items on the top row, the input and the step machines below, then the main
     * result and up to nine other results with their share of the result pool. */
    private static List<Slot> buildSequencedSlots(LeiRecipeCache.Entry entry, long tick) {
        Recipe<?> recipe = entry.recipe();
        int[] org = LeiRecipeLayout.bigGridOrigin();
        int lx = org[0], topY = org[1];
        List<Slot> slots = new ArrayList<>();
        ItemStack trans = ItemStack.EMPTY;
        Method transMethod = duckMethod(recipe.getClass(), "getTransitionalItem");
        if (com.brirotra.dondong.common.util.LeiReflect.call(transMethod, recipe) instanceof ItemStack s) trans = s;
        // The transitional item fills the three top-row slots, one above each step machine at
        // every second column.
        for (int i = 0; i < SEQ_MAX_STEPS; i++)
            slots.add(new Slot(lx + (2 + i * 2) * SLOT, topY, trans.isEmpty() ? ItemStack.EMPTY : trans.copy(), false, false, false));
        Ingredient input = null;
        Method inputMethod = duckMethod(recipe.getClass(), "getIngredient");
        if (com.brirotra.dondong.common.util.LeiReflect.call(inputMethod, recipe) instanceof Ingredient ing) input = ing;
        slots.add(new Slot(lx, topY + 2 * SLOT, input != null ? displayOf(input, tick, 0) : ItemStack.EMPTY, true, false, false, input));
        List<Recipe<?>> steps = sequencedSteps(recipe);
        int overflow = Math.max(0, steps.size() - SEQ_MAX_STEPS);
        for (int i = 0; i < SEQ_MAX_STEPS; i++) {
            ItemStack icon = i < steps.size() ? LeiRecipeCache.machineOf(steps.get(i)) : ItemStack.EMPTY;
            Component tip;
            if (i < steps.size()) {
                tip = stepTip(steps.get(i));
                // The last visible step's tip also carries the total and the count of hidden
                // steps.
                if (overflow > 0 && i == SEQ_MAX_STEPS - 1) {     // the last slot also counts the hidden steps
                    tip = Component.translatable("leirecipe.step.more", tip, steps.size(), overflow);
                }
            } else tip = null;
            slots.add(new Slot(lx + (2 + i * 2) * SLOT, topY + 2 * SLOT, icon, false,
                    tip != null ? new FluidSlot(icon, tip, null, -1) : null));
        }
        List<ItemStack> results = new ArrayList<>();
        List<Float> weights = new ArrayList<>();
        if (LeiReflect.fieldValue(recipe.getClass(), recipe, "resultPool") instanceof Iterable<?> it) {
            for (Object o : it) {
                Method gs = duckMethod(o.getClass(), "getStack");
                if (LeiReflect.call(gs, o) instanceof ItemStack s1 && !s1.isEmpty()) {
                    float w = 1.0f;
                    Method gc = duckMethod(o.getClass(), "getChance");
                    if (LeiReflect.call(gc, o) instanceof Number n) w = n.floatValue();
                    results.add(s1.copy());
                    weights.add(w);
                }
            }
        }
        float sum = 0.0f;
        for (Float f : weights) sum += f;
        float mainPct = 0.0f;
        for (int i = 0; i < results.size(); i++) {
            if (results.get(i).is(entry.result().getItem())) {
                // The main result's share is its weight over the sum of all pool weights. Example:
                // weights 3 and 1 give 75.0% for the first entry.
                mainPct = sum > 0.0f ? weights.get(i) / sum * 100.0f : 0.0f;
                break;
            }
        }
        slots.add(new Slot(lx + 6 * SLOT, topY + 4 * SLOT, entry.result(), false,
                new FluidSlot(entry.result(), chanceTip(entry.result(), mainPct), null, -1)));
        int placed = 0;
        // At most nine other results, placed row-first in a 3×3 block under the transitional
        // items; entries of the main item are skipped, not placed.
        for (int i = 0; i < results.size() && placed < 9; i++) {
            ItemStack r = results.get(i);
            if (r.is(entry.result().getItem())) continue;
            float pct = sum > 0.0f ? weights.get(i) / sum * 100.0f : 0.0f;
            int rr = placed / 3;
            int cc = placed % 3;
            slots.add(new Slot(lx + (2 + cc) * SLOT, topY + (4 + rr) * SLOT, r, false,
                    new FluidSlot(r, chanceTip(r, pct), null, -1)));
            placed++;
        }
        return slots;
    }

    private static Component chanceTip(ItemStack stack, float pct) {
        return stack.getHoverName().copy()
                .append(Component.literal(" \u00b7 " + String.format(Locale.ROOT, "%.1f%%", pct)));
    }

    /** Byproducts of the same item as the result. */
    private static List<Byproduct> sameItemByproducts(LeiRecipeCache.Entry entry) {
        List<Byproduct> out = new ArrayList<>();
        if (entry.result().isEmpty()) return out;
        for (Byproduct bp : byproductsOf(entry.recipe(), entry.result())) {
            if (!bp.stack().isEmpty() && bp.stack().is(entry.result().getItem())) out.add(bp);
        }
        return out;
    }

    /** Byproducts of items other than the result (all of them when there is no result). */
    private static List<Byproduct> extraItemByproducts(LeiRecipeCache.Entry entry) {
        List<Byproduct> out = new ArrayList<>();
        // With no result every byproduct counts as extra, since there is no item to compare with.
        if (entry.result().isEmpty()) return byproductsOf(entry.recipe(), entry.result());
        for (Byproduct bp : byproductsOf(entry.recipe(), entry.result())) {
            if (!bp.stack().isEmpty() && !bp.stack().is(entry.result().getItem())) out.add(bp);
        }
        return out;
    }

    /** Extra tooltip lines on the result for chanced extra copies of itself; null when there are none. */
    private static List<Component> extraChanceTips(LeiRecipeCache.Entry entry) {
        List<Byproduct> same = sameItemByproducts(entry);
        // Null, not empty, so the slot carries no extra tip at all.
        if (same.isEmpty()) return null;
        List<Component> out = new ArrayList<>(same.size());
        for (Byproduct bp : same) {
            out.add(Component.translatable("gui.lazy_enough_items.lei.extra_chance",
                    String.format(Locale.ROOT, "%.1f%%", bp.chance() * 100.0f), bp.stack().getCount()));
        }
        return out;
    }

    /** {inputs, outputs} shown on a generic card, each capped at 4. */
    private static int[] genericCounts(LeiRecipeCache.Entry entry) {
        int inputs = Math.min(4,
                recipeIngredients(entry.recipe()).size() + fluidLikeSlots(entry.recipe(), false).size());
        // The result counts as one output only when present; each side is capped at four, like the
        // slot lists built for it.
        int outputs = Math.min(4,
                (entry.result().isEmpty() ? 0 : 1) + fluidLikeSlots(entry.recipe(), true).size()
                + extraItemByproducts(entry).size());
        return new int[]{inputs, outputs};
    }

    private static boolean machinePresent(LeiRecipeCache.Entry entry) {
        return !LeiRecipeCache.machinesForRecipe(entry.recipe()).isEmpty()
                || !LeiRecipeCache.machineOf(entry.recipe()).isEmpty();
    }

    /** Whether a generic card needs two rows. */
    private static boolean genericWraps(LeiRecipeCache.Entry entry, boolean machineShown) {
        if (LeiRecipeCache.layoutOf(entry.recipe()) != LeiRecipeCache.Layout.GENERIC) return false;
        int[] c = genericCounts(entry);
        // Must match the single-row test in buildGenericSlots; machinePresent stands in for a
        // resolved machine stack since the layout is not built here.
        return c[0] + c[1] > (machineShown && machinePresent(entry) ? 4 : 5);
    }

    private static int layoutHeight(LeiRecipeCache.Entry entry, boolean machineShown) {
        return switch (LeiRecipeCache.layoutOf(entry.recipe())) {
            // A 3-row crafting grid is three slots at STEP pitch: 2 * 17 + 16 = 50 px.
            case CRAFTING -> rowWidth(3);
            case GENERIC -> genericWraps(entry, machineShown) ? rowWidth(2) : SLOT;
            default -> SLOT;
        };
    }

    static int layoutHeight(LeiRecipeCache.Entry entry) {
        return layoutHeight(entry, true);
    }

    record CardShape(int rows, int cols, boolean simple) {}

    static CardShape cardShape(LeiRecipeCache.Entry entry) {
        switch (LeiRecipeCache.layoutOf(entry.recipe())) {
            case CRAFTING:
                return new CardShape(3, 5, false);
            case COOKING:
            case STONECUTTING:
                return new CardShape(1, 3, true);
            case SMITHING:
                return new CardShape(1, 5, false);
            default: {
                int[] c = genericCounts(entry);
                // Columns are inputs, one gap column and outputs; a card is simple only with
                // exactly one input and one output.
                if (c[0] + c[1] <= 5) return new CardShape(1, c[0] + 1 + c[1], c[0] == 1 && c[1] == 1);
                return new CardShape(2, 5, false);
            }
        }
    }

    /** Y of the layout's top row, centered in the zone. */
    static int contentTop(LeiRecipeCache.Entry entry, int zone) {
        // Integer division centres the layout in the zone, rounding the top down by up to half a
        // pixel.
        return LeiRecipeView.zoneContentY(zone) + (LeiRecipeView.zoneHeight(zone) - layoutHeight(entry)) / 2;
    }

    static ItemStack firstOf(Ingredient ing) {
        if (ing == null) return ItemStack.EMPTY;
        for (ItemStack s : ing.getItems()) if (!s.isEmpty()) return s;
        return ItemStack.EMPTY;
    }

    /** The ingredient's option shown now: options rotate once per second, offset by {@code salt}. */
    static ItemStack displayOf(Ingredient ing, long tick, int salt) {
        if (ing == null) return ItemStack.EMPTY;
        List<ItemStack> valid = new ArrayList<>();
        for (ItemStack s : ing.getItems()) if (!s.isEmpty()) valid.add(s);
        if (valid.isEmpty()) return ItemStack.EMPTY;
        if (valid.size() == 1) return valid.get(0);
        // Example: tick 130, salt 2, three options: (130 / 20 + 2) % 3 = (6 + 2) % 3 = 2. The salt
        // staggers neighbouring slots so identical ingredients do not flip in lockstep.
        int idx = (int) ((tick / 20L + salt) % valid.size());
        return valid.get(idx);
    }

    // ---- layout cache: built slot lists per (kind, entry, row y, second, machine, language) ----

    private record LayoutKey(int kind, LeiRecipeCache.Entry entry, int ly, long tickPhase, boolean machine, String lang) {}

    /**
     * Access-ordered LinkedHashMap, so the eldest entry is the least recently read one and at most
     * 16 built layouts are kept; the synchronized wrapper guards get/put, which in access order
     * also reorders the map.
     */
    private static final Map<LayoutKey, List<Slot>> LAYOUT_CACHE = Collections.synchronizedMap(
            new LinkedHashMap<LayoutKey, List<Slot>>(32, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<LayoutKey, List<Slot>> eldest) {
                    return size() > 16;
                }
            });

    private static List<Slot> layoutCached(int kind, LeiRecipeCache.Entry entry, int ly, long tick, boolean machine) {
        // The key holds tick / 20, so a cached layout lives for one second, matching the
        // once-per-second rotation in displayOf and machineStackFor; the language is part of the
        // key because names and tips are translated into the slots.
        return LAYOUT_CACHE.get(new LayoutKey(kind, entry, ly, tick / 20L, machine, LeiLang.langCode()));
    }

    private static List<Slot> layoutStore(int kind, LeiRecipeCache.Entry entry, int ly, long tick, boolean machine,
            List<Slot> built) {
        // The stored list is immutable because callers share the cached instance across frames;
        // mutating a returned layout would corrupt later draws.
        List<Slot> immutable = List.copyOf(built);
        LAYOUT_CACHE.put(new LayoutKey(kind, entry, ly, tick / 20L, machine, LeiLang.langCode()), immutable);
        return immutable;
    }

    static List<Slot> layoutSlots(LeiRecipeCache.Entry entry, int ly, long tick) {
        return layoutSlots(entry, ly, tick, true);
    }

    static List<Slot> layoutSlots(LeiRecipeCache.Entry entry, int ly, long tick, boolean showMachine) {
        List<Slot> cached = layoutCached(0, entry, ly, tick, showMachine);
        return cached != null ? cached
                : layoutStore(0, entry, ly, tick, showMachine, buildLayoutSlots(entry, ly, tick, showMachine));
    }

    private static List<Slot> buildLayoutSlots(LeiRecipeCache.Entry entry, int ly, long tick, boolean showMachine) {
        List<Slot> slots = new ArrayList<>();
        List<Ingredient> ings = recipeIngredients(entry.recipe());
        ItemStack machine = showMachine ? machineStackFor(entry, tick) : ItemStack.EMPTY;
        switch (LeiRecipeCache.layoutOf(entry.recipe())) {
            case CRAFTING: {
                int pw = 3, ph = 3;
                if (entry.recipe() instanceof ShapedRecipe sr) {
                    pw = Math.max(1, Math.min(3, sr.getWidth()));
                    ph = Math.max(1, Math.min(3, sr.getHeight()));
                }
                // Six is the left inset; the grid plus a gap and the result make a 5-column row,
                // centred in CONTENT_W.
                int lx = 6 + (CONTENT_W - rowWidth(5)) / 2;
                for (int r = 0; r < 3; r++) {
                    for (int c = 0; c < 3; c++) {
                        // Indices use the clamped pattern width, so a 2-wide shaped recipe reads
                        // row 1 from index 2, not 3.
                        int idx = r * pw + c;
                        Ingredient ing = r < ph && c < pw && idx < ings.size() ? ings.get(idx) : null;
                        // An empty ingredient is treated as no ingredient so the slot shows blank
                        // with no tooltip.
                        if (ing != null && ing.isEmpty()) ing = null;
                        slots.add(new Slot(lx + c * STEP, ly + r * STEP,
                                ing != null ? displayOf(ing, tick, idx) : ItemStack.EMPTY, true, false, false, ing));
                    }
                }
                slots.add(new Slot(lx + 4 * STEP, ly + STEP, entry.result(), false, true, false));
                break;
            }
            case GENERIC:
                buildGenericSlots(slots, entry, ly, tick, machine);
                break;
            case COOKING:
            case STONECUTTING: {
                int cols = 3;
                // The machine takes two columns (its slot and a gap) and is shown only when the
                // widened row still fits the content width.
                boolean m = !machine.isEmpty() && rowWidth(cols + 2) <= CONTENT_W;
                if (m) cols += 2;
                int lx = 6 + (CONTENT_W - rowWidth(cols)) / 2;
                int col = 0;
                if (m) { slots.add(new Slot(lx, ly, machine, false, false, true)); col += 2; }
                slots.add(new Slot(lx + col * STEP, ly,
                        !ings.isEmpty() ? displayOf(ings.get(0), tick, 0) : ItemStack.EMPTY, true, false, false,
                        !ings.isEmpty() ? ings.get(0) : null));
                col += 2;
                slots.add(new Slot(lx + col * STEP, ly, entry.result(), false, true, false));
                break;
            }
            case SMITHING: {
                List<Ingredient> sIngs = smithingIngredients(entry.recipe());
                // Smithing falls back to getIngredients when its field-declared parts are missing.
                if (sIngs.isEmpty()) sIngs = ings;
                int cols = 5;
                boolean m = !machine.isEmpty() && rowWidth(cols + 2) <= CONTENT_W;
                if (m) cols += 2;
                int lx = 6 + (CONTENT_W - rowWidth(cols)) / 2;
                int col = 0;
                if (m) { slots.add(new Slot(lx, ly, machine, false, false, true)); col += 2; }
                for (int i = 0; i < 3; i++) {
                    slots.add(new Slot(lx + col * STEP, ly,
                            i < sIngs.size() ? displayOf(sIngs.get(i), tick, i) : ItemStack.EMPTY, true, false,
                            false, i < sIngs.size() ? sIngs.get(i) : null));
                    col++;
                }
                // A blank column between the last input and the result.
                col++;
                slots.add(new Slot(lx + col * STEP, ly, entry.result(), false, true, false));
                break;
            }
            default:
                break;
        }
        return slots;
    }

    /** Generic card: [machine] inputs → outputs on one row, or wrapped into two rows when they don't fit. */
    private static void buildGenericSlots(List<Slot> slots, LeiRecipeCache.Entry entry, int ly, long tick,
            ItemStack machine) {
        List<Ingredient> gings = recipeIngredients(entry.recipe());
        List<FluidSlot> fins = fluidLikeSlots(entry.recipe(), false);
        List<FluidSlot> fouts = fluidLikeSlots(entry.recipe(), true);
        boolean m = !machine.isEmpty();
        List<Slot> inputs = new ArrayList<>();
        for (int i = 0; i < gings.size() && inputs.size() < 4; i++)
            inputs.add(new Slot(0, 0, displayOf(gings.get(i), tick, i), true, false, false, gings.get(i)));
        for (FluidSlot f : fins) {
            if (inputs.size() >= 4) break;
            inputs.add(new Slot(0, 0, f.icon(), true, f));
        }
        List<Slot> outputs = new ArrayList<>();
        if (!entry.result().isEmpty())
            outputs.add(new Slot(0, 0, entry.result(), false, true, false, null, null, extraChanceTips(entry)));
        for (FluidSlot f : fouts) {
            if (outputs.size() >= 4) break;
            outputs.add(new Slot(0, 0, f.icon(), false, f));
        }
        for (Byproduct bp : extraItemByproducts(entry)) {
            if (outputs.size() >= 4) break;
            outputs.add(new Slot(0, 0, bp.stack(), false,
                    new FluidSlot(bp.stack(), chanceTip(bp.stack(), bp.chance() * 100.0f), null, -1)));
        }
        // One row fits five slots besides the arrow gap, or four when the machine takes two
        // columns; the same bound is used by genericWraps, so both must change together.
        if (inputs.size() + outputs.size() <= (m ? 4 : 5)) {
            // Example: machine, two inputs, one output: 2 + 2 + 1 + 1 = 6 columns, the 1 being the
            // gap column between inputs and outputs.
            int cols = inputs.size() + (m ? 2 : 0) + 1 + outputs.size();
            int lx = 6 + (CONTENT_W - rowWidth(cols)) / 2;
            int col = 0;
            if (m) { slots.add(new Slot(lx, ly, machine, false, false, true)); col += 2; }
            for (Slot s : inputs) {
                slots.add(new Slot(lx + col * STEP, ly, s.stack(), true, false, false, s.ing(), s.substance()));
                col++;
            }
            col++;
            for (int i = 0; i < outputs.size(); i++) {
                Slot s = outputs.get(i);
                // Only the first output is marked as the result; fluid outputs and byproducts
                // after it are not.
                slots.add(new Slot(lx + col * STEP, ly, s.stack(), false, i == 0, false, null, s.substance(),
                        s.extraTip()));
                col++;
            }
        } else {
            int inCol = m ? 2 : 0;
            int outCol = inCol + 3;
            int maxCols = m ? 7 : 5;
            int lx = 6 + (CONTENT_W - rowWidth(maxCols)) / 2;
            int y2 = ly + STEP;
            if (m) slots.add(new Slot(lx, ly, machine, false, false, true));
            for (int i = 0; i < Math.min(2, inputs.size()); i++) {
                Slot s = inputs.get(i);
                slots.add(new Slot(lx + (inCol + i) * STEP, ly, s.stack(), true, false, false, s.ing(), s.substance()));
            }
            // With two input rows, outputs fill column-first; otherwise row-first.
            boolean inputsTwoRows = inputs.size() > 2;
            for (int j = 0; j < outputs.size(); j++) {
                Slot s = outputs.get(j);
                // Example with three or four inputs: outputs 0..3 go (col 0,row 0), (0,1), (1,0),
                // (1,1); with at most two inputs they go (0,0), (1,0), (0,1), (1,1).
                int oc = inputsTwoRows ? j / 2 : j % 2;
                int or = inputsTwoRows ? j % 2 : j / 2;
                slots.add(new Slot(lx + (outCol + oc) * STEP, ly + or * STEP, s.stack(), false, j == 0, false, null,
                        s.substance(), s.extraTip()));
            }
            // Inputs 3 and 4 go on the second row under the first two; anything beyond four was
            // already dropped when the inputs list was filled.
            for (int i = 2; i < Math.min(4, inputs.size()); i++) {
                Slot s = inputs.get(i);
                slots.add(new Slot(lx + (inCol + i - 2) * STEP, y2, s.stack(), true, false, false, s.ing(), s.substance()));
            }
        }
    }
}
