/*
 * Scans a collection of recipe holders without changing them and turns per-recipe-type statistics
 * into a pretty-printed JSON report. analyze walks each holder and keys it by type id through
 * typeIdOf. It probes getIngredients, feeds each ingredient from LeiRecipeLayout.recipeIngredients
 * into a per-type Stat bucket, then labels every bucket through classify and adds summary and
 * total sections. isValidReport and writeTo are separate helpers a caller can apply to the
 * returned string before saving it, and no state is kept between calls.
 */
package com.brirotra.dondong.client.recipe;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;

/**
 * <b>LEI 配方探测（第一阶段：静态扫描）</b>。
 *
 * <p>对传入的配方 holder 集合做<b>只读统计</b>：按配方类型分桶，记录实例类型、{@code getIngredients()}
 * 是否返回非空、经 {@link LeiRecipeLayout#recipeIngredients} 提取的物品输入位能解析到几种物品，
 * 并给出 <b>A/B/C 分类</b>：
 * <ul>
 * <li>A：过半配方的 {@code getIngredients()} 返回非空（原版 {@code Ingredient}）。</li>
 * <li>B：原料只能经 {@link LeiRecipeLayout#recipeIngredients} 提取。</li>
 * <li>C：过半物品输入位解析不到物品。</li>
 * </ul>
 *
 * <p>本类只负责"传入 {@code Collection<RecipeHolder<?>>} 返回 JSON 字符串 / 校验 / 落盘"。
 */
public final class LeiRecipeProbe {

    /**
     * Only static members exist, so instances are never created.
     */
    private LeiRecipeProbe() {
    }

    /** 单个配方类型的统计桶。 */
    private static final class Stat {
        /**
         * Counters filled during analyze: recipes counts every non-null holder of this type, while
         * the slot and stack counters change only through addIngredient.
         */
        int recipes;
        int recipesOverridingGetIngredients;
        int recipesWithNoResolvedIngredient;
        int ingredientSlots;
        int slotsResolvedToItems;
        int emptyIngredients;
        int resolvedStacks;
        int taggedStacks;
        /**
         * The TreeMap keeps ingredient class names sorted, so the emitted JSON order is stable
         * across runs.
         */
        final Map<String, Integer> ingredientClasses = new TreeMap<>();
        /**
         * Insertion-ordered record of the first distinct item ids seen; only the keys are emitted,
         * and the stored value is always 0.
         */
        final Map<String, Integer> sampleItems = new LinkedHashMap<>();

        /**
         * Counts one input slot, which becomes resolved only when its ingredient yields at least
         * one non-empty stack. Empty ingredients and ones whose getItems throws still raise
         * ingredientSlots, which lowers the resolved ratio that classify tests.
         */
        void addIngredient(Ingredient ing) {
            this.ingredientSlots++;
            this.ingredientClasses.merge(ing.getClass().getName(), 1, Integer::sum);
            if (ing.isEmpty()) {
                this.emptyIngredients++;
                return;
            }
            List<ItemStack> items;
            try {
                ItemStack[] arr = ing.getItems();
                items = arr == null ? List.of() : List.of(arr);
            } catch (RuntimeException e) {
                return;
            }
            int resolved = 0;
            for (ItemStack s : items) {
                if (s == null || s.isEmpty()) {
                    continue;
                }
                resolved++;
                this.resolvedStacks++;
                // A stack with several tags still adds only one to taggedStacks.
                if (s.getTags().findAny().isPresent()) {
                    this.taggedStacks++;
                }
                // The size check runs before the put, so at most eight distinct ids are kept, and
                // a repeat of an id already held does not grow the map.
                if (this.sampleItems.size() < 8) {
                    this.sampleItems.putIfAbsent(BuiltInRegistries.ITEM.getKey(s.getItem()).toString(), 0);
                }
            }
            if (resolved > 0) {
                this.slotsResolvedToItems++;
            }
        }
    }

    /** 对传入的配方 holder 集合做只读统计，返回漂亮打印 JSON 字符串。 */
    public static String analyze(Collection<RecipeHolder<?>> recipes) {
        // Sorting buckets by type id makes the byType array order deterministic.
        Map<String, Stat> byType = new TreeMap<>();
        Map<String, Integer> typeToClass = new TreeMap<>();
        int total = 0;
        int skipped = 0;
        if (recipes != null) {
            for (RecipeHolder<?> holder : recipes) {
                // Null holders or null values count only as skipped and are excluded from total
                // and from every bucket.
                if (holder == null || holder.value() == null) {
                    skipped++;
                    continue;
                }
                Recipe<?> recipe = holder.value();
                total++;
                String typeId = typeIdOf(recipe);
                Stat st = byType.computeIfAbsent(typeId, k -> new Stat());
                st.recipes++;
                // Each key joins the type id and the concrete class, so one type implemented by
                // two classes yields two entries, each with its own recipe count.
                typeToClass.merge(typeId + " -> " + recipe.getClass().getName(), 1, Integer::sum);

                // getIngredients() 返回非空即视作该实例重写了它
                try {
                    List<Ingredient> raw = recipe.getIngredients();
                    // A null list and an empty list both count as not overriding.
                    if (raw != null && !raw.isEmpty()) {
                        st.recipesOverridingGetIngredients++;
                    }
                } catch (RuntimeException ignored) {
                    // 重写却抛异常：视作无法提取
                }

                List<Ingredient> extracted;
                try {
                    extracted = LeiRecipeLayout.recipeIngredients(recipe);
                } catch (RuntimeException e) {
                    // A throwing extraction is treated like an empty one, so the recipe lands in
                    // recipesWithNoResolvedIngredient.
                    extracted = List.of();
                }
                if (extracted == null || extracted.isEmpty()) {
                    // 提取不到任何原料：物品输入位不可见
                    st.recipesWithNoResolvedIngredient++;
                    // Such recipes add no slots; if every recipe of a type ends here, classify
                    // reports the type as having no item input.
                    continue;
                }
                for (Ingredient ing : extracted) {
                    // Null entries are dropped without counting a slot, so a list holding only
                    // nulls leaves its recipe neither counted as lacking ingredients nor adding
                    // any slot.
                    if (ing == null) {
                        continue;
                    }
                    st.addIngredient(ing);
                }
            }
        }

        JsonObject root = new JsonObject();
        root.addProperty("tool", "LEI recipe probe (stage 1: static scan)");
        root.addProperty("note",
                "只读统计；字段含义见 LeiRecipeProbe javadoc");
        root.addProperty("totalRecipes", total);
        root.addProperty("skippedHolders", skipped);
        root.addProperty("recipeTypes", byType.size());

        JsonArray types = new JsonArray();
        int sumSlots = 0;
        int sumResolvedSlots = 0;
        int sumNoResolved = 0;
        int sumOverriding = 0;
        for (Map.Entry<String, Stat> entry : byType.entrySet()) {
            Stat st = entry.getValue();
            sumSlots += st.ingredientSlots;
            sumResolvedSlots += st.slotsResolvedToItems;
            sumNoResolved += st.recipesWithNoResolvedIngredient;
            sumOverriding += st.recipesOverridingGetIngredients;
            JsonObject o = new JsonObject();
            o.addProperty("recipeType", entry.getKey());
            o.addProperty("recipes", st.recipes);
            o.addProperty("recipesOverridingGetIngredients",
                    st.recipesOverridingGetIngredients);
            o.addProperty("recipesWithNoResolvedIngredient",
                    st.recipesWithNoResolvedIngredient);
            o.addProperty("ingredientSlots", st.ingredientSlots);
            o.addProperty("slotsResolvedToItems", st.slotsResolvedToItems);
            o.addProperty("emptyIngredients", st.emptyIngredients);
            o.addProperty("resolvedStacks", st.resolvedStacks);
            o.addProperty("taggedStacks", st.taggedStacks);
            // Rounded to three decimals: 7 tagged of 9 resolved stacks gives round(777.78)=778,
            // then 0.778; zero resolved stacks yields 0.0 instead of dividing by zero.
            o.addProperty("tagRatio", st.resolvedStacks == 0 ? 0.0
                    : Math.round(1000.0 * st.taggedStacks / st.resolvedStacks) / 1000.0);
            o.addProperty("classification", classify(st));
            JsonObject classes = new JsonObject();
            st.ingredientClasses.forEach(classes::addProperty);
            o.add("ingredientClasses", classes);
            JsonArray samples = new JsonArray();
            st.sampleItems.keySet().forEach(samples::add);
            o.add("sampleItems", samples);
            types.add(o);
        }
        root.add("byType", types);

        // A/B/C 分类汇总
        Map<String, Integer> classRecipes = new TreeMap<>();
        // The three maps are merged once per bucket with the same label, so they share keys and
        // the get calls below never return null.
        Map<String, Integer> classSlots = new TreeMap<>();
        Map<String, Integer> classTypeCount = new TreeMap<>();
        for (Stat st : byType.values()) {
            String cls = classify(st);
            classRecipes.merge(cls, st.recipes, Integer::sum);
            classSlots.merge(cls, st.ingredientSlots, Integer::sum);
            classTypeCount.merge(cls, 1, Integer::sum);
        }
        JsonObject summary = new JsonObject();
        for (String cls : classRecipes.keySet()) {
            JsonObject c = new JsonObject();
            c.addProperty("recipeTypes", classTypeCount.get(cls));
            c.addProperty("recipes", classRecipes.get(cls));
            c.addProperty("ingredientSlots", classSlots.get(cls));
            summary.add(cls, c);
        }
        root.add("classificationSummary", summary);

        JsonObject totals = new JsonObject();
        totals.addProperty("ingredientSlots", sumSlots);
        totals.addProperty("slotsResolvedToItems", sumResolvedSlots);
        totals.addProperty("recipesOverridingGetIngredients", sumOverriding);
        totals.addProperty("recipesWithNoResolvedIngredient", sumNoResolved);
        root.add("totals", totals);

        JsonObject typeClasses = new JsonObject();
        typeToClass.forEach(typeClasses::addProperty);
        root.add("recipeTypeToClass", typeClasses);

        // Pretty printing is configured here because the report is meant to be read as a file.
        return new GsonBuilder().setPrettyPrinting().create().toJson(root);
    }

    /** 对单个配方类型给出 A/B/C 分类。 */
    private static String classify(Stat st) {
        // A bucket with no recipes has nothing to judge.
        if (st.recipes == 0) {
            return "N/A";
        }
        // 没有任何物品输入位：全部配方都提取不到原料记 N/A，否则记 A
        if (st.ingredientSlots == 0) {
            // Example: 3 recipes that all fail extraction give 3 >= 3, so N/A(no-item-input); if
            // one of them had only null entries, 2 < 3 gives A(no-ingredient).
            return st.recipesWithNoResolvedIngredient >= st.recipes ? "N/A(no-item-input)" : "A(no-ingredient)";
        }
        // Resolution is tested first, so a poorly resolving type is C whatever getIngredients
        // returns: with 20 slots, 10 resolved passes (10 >= 10.0) and 9 fails.
        boolean resolved = st.slotsResolvedToItems >= st.ingredientSlots * 0.5;
        if (!resolved) {
            return "C(unresolvable)";
        }
        // Doubling keeps the test in integers: 5 overriding of 10 gives 10 >= 10, so A, while 4
        // gives 8, so B; exactly half counts as enough in both tests.
        boolean overriding = st.recipesOverridingGetIngredients * 2 >= st.recipes;
        return overriding ? "A(vanilla Ingredient)" : "B(extractable-only)";
    }

    /** 配方类型 id；无法从注册表取到则回退到实例类名。 */
    private static String typeIdOf(Recipe<?> recipe) {
        try {
            // When getKey returns null or throws, the type falls back to the simple class name, so
            // unregistered recipes sharing that simple name share one bucket.
            ResourceLocation rl = BuiltInRegistries.RECIPE_TYPE.getKey(recipe.getType());
            if (rl != null) {
                return rl.toString();
            }
        } catch (RuntimeException ignored) {
            // 取不到类型即按 "unregistered:" 标记
        }
        return "unregistered:" + recipe.getClass().getSimpleName();
    }

    /** 校验字符串是否为合法有效 JSON。 */
    public static boolean isValidReport(String json) {
        // Null or whitespace-only input is rejected before parsing.
        if (json == null || json.isBlank()) {
            return false;
        }
        try {
            // Any parse exception is reported as false rather than propagated.
            return JsonParser.parseString(json) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * 把 JSON 内容以 UTF-8 写入调用方给定的 {@code file}（必要时创建父目录），成功返回 true。
     */
    public static boolean writeTo(Path file, String json) {
        // With a null argument nothing is touched on disk.
        if (file == null || json == null) {
            return false;
        }
        try {
            Path parent = file.getParent();
            if (parent != null) {
                // Parent directories are created first so that writing into a new folder does not
                // fail.
                Files.createDirectories(parent);
            }
            // Without open options, writeString creates the file or truncates an existing one; any
            // exception here, including from directory creation, yields false.
            Files.writeString(file, json, StandardCharsets.UTF_8);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
