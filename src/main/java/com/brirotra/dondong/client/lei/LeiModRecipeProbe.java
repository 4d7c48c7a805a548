/*
 * Diagnostic scans that read the overworld's RecipeManager on the server and report what they find
 * to the LazyEnoughItems logger. probe expands every ingredient's getItems() and records a Hit
 * wherever the target item appears. runAndLog calls probe for apple and for bread, then runs the
 * private checks in a fixed order: tag membership, crafting ingredients holding cobblestone,
 * planks-sized ingredients measured against the live tag, and real getRecipeFor lookups on 3x3
 * grids. logSwordLookup is a separate entry point for the stone sword shape. No state is kept
 * between calls, and each helper catches Throwable so that a failure ends in a single warn line.
 */
package com.brirotra.dondong.client.lei;

import com.brirotra.dondong.LazyEnoughItems;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;

/**
 * 模组机器配方扫描诊断 —— 在服务端扫描 RecipeManager，看哪些配方的原料包含目标物品（如「苹果」）。
 * 用于判断模组配方的原料能否解析到无关物品（苹果）。
 */
public final class LeiModRecipeProbe {

    /**
     * One record per matching ingredient, not per recipe. recipeType is the registry key as text,
     * recipeId comes from holder.id(), and ingredientItems is a summary such as "9 项: [a, b, c, d,
     * e, f]..." giving the full count and at most the first six ids.
     */
    public record Hit(String recipeType, String recipeId, String ingredientItems) {}

    private LeiModRecipeProbe() {}

    /**
     * 扫描 RecipeManager，找出原料 Ingredient 匹配 target 物品的所有配方。
     * @param onlyTypes 若非空，只看这些 recipe_type（如 mekanism:crushing）；空则全扫。
     */
    public static List<Hit> probe(MinecraftServer server, ItemStack target, List<String> onlyTypes) {
        List<Hit> hits = new ArrayList<>();
        ServerLevel level = server.overworld();
        // A missing overworld or an empty target returns the empty list. onlyTypes itself must not
        // be null; pass List.of() to scan every type.
        if (level == null || target == null || target.isEmpty()) return hits;
        RecipeManager rm = level.getRecipeManager();
        Map<String, Integer> scannedByType = new TreeMap<>();
        for (RecipeHolder<?> holder : rm.getRecipes()) {
            if (holder == null || holder.value() == null) continue;
            Recipe<?> recipe = holder.value();
            RecipeType<?> type = recipe.getType();
            // String.valueOf turns a null registry key into the text "null", so an unregistered
            // type is filtered by that string instead of throwing.
            String typeId = String.valueOf(BuiltInRegistries.RECIPE_TYPE.getKey(type));
            if (!onlyTypes.isEmpty() && !onlyTypes.contains(typeId)) continue;
            scannedByType.merge(typeId, 1, Integer::sum);
            List<Ingredient> ings;
            // Some recipe implementations may throw from getIngredients. Such a recipe is skipped
            // without stopping the scan.
            try {
                ings = recipe.getIngredients();
            } catch (Throwable t) {
                continue;
            }
            if (ings == null || ings.isEmpty()) continue;
            for (Ingredient ing : ings) {
                if (ing == null || ing.isEmpty()) continue;
                // The try wraps each ingredient separately, so one failing getItems() drops only
                // that ingredient and the rest of the recipe is still checked.
                try {
                    ItemStack[] items = ing.getItems();
                    if (items == null) continue;
                    for (ItemStack s : items) {
                        if (s == null || s.isEmpty()) continue;
                        // is(Item) compares only the item, so stacks with different components
                        // still match the target.
                        if (s.is(target.getItem())) {
                            ArrayList<String> ids = new ArrayList<>();
                            // Every stack of the ingredient is listed, including ones the check
                            // above skipped. The summary therefore shows the whole expansion, not
                            // just the match.
                            for (ItemStack x : items) ids.add(BuiltInRegistries.ITEM.getKey(x.getItem()).toString());
                            hits.add(new Hit(typeId, String.valueOf(holder.id()),
                                    ids.size() + " 项: " + (ids.size() > 6 ? ids.subList(0, 6) + "..." : ids.toString())));
                            // Stops at the first matching stack of this ingredient. A recipe with
                            // two ingredients that both accept the target still yields two Hits.
                            break;
                        }
                    }
                } catch (Throwable e) {
                    // 这个 Ingredient 解析失败，跳过
                }
            }
        }
        return hits;
    }

    /** 运行额外诊断并写到日志。 */
    public static void runAndLog(MinecraftServer server) {
        ItemStack apple = new ItemStack(Items.APPLE);
        // The result of each ItemStack.is(TagKey) check below depends on the tag bindings the
        // server currently holds.
        LazyEnoughItems.LOGGER.info("[LEI] === 模组机器配方探测：苹果（带 lei:stone/cobblestone 标签）===");
        LazyEnoughItems.LOGGER.info("[LEI] 苹果 ∈ #minecraft:cobblestone = {}", apple.is(ItemTags.create(ResourceLocation.parse("minecraft:cobblestone"))));
        LazyEnoughItems.LOGGER.info("[LEI] 苹果 ∈ #c:stones = {}", apple.is(ItemTags.create(ResourceLocation.parse("c:stones"))));
        LazyEnoughItems.LOGGER.info("[LEI] 苹果 ∈ #c:cobblestones = {}", apple.is(ItemTags.create(ResourceLocation.parse("c:cobblestones"))));
        // 1. 完整扫描（看苹果能被哪些配方的原料接受）
        List<Hit> hits = probe(server, apple, List.of());
        // LinkedHashMap keeps recipe types in the order of their first hit, which follows the
        // iteration order of getRecipes.
        Map<String, Integer> byType = new LinkedHashMap<>();
        for (Hit h : hits) byType.merge(h.recipeType(), 1, Integer::sum);
        LazyEnoughItems.LOGGER.info("[LEI] 苹果能被 {} 个配方的原料接受，分布: {}", hits.size(), byType);
        // Only the first twelve hits are printed, while the count above covers all of them.
        hits.stream().limit(12).forEach(h -> LazyEnoughItems.LOGGER.info("[LEI]   {} / {} → {}", h.recipeType(), h.recipeId(), h.ingredientItems()));

        // 2. 标签→物品转换检查：直接构造一个 Ingredient(#minecraft:cobblestone) 看它的 getItems()。
        try {
            TagKey<Item> cobbleTag = ItemTags.create(ResourceLocation.parse("minecraft:cobblestone"));
            // 看这个标签里有哪些物品
            List<String> tagMembers = new ArrayList<>();
            // getTag returns an empty Optional for an unbound tag. In that case the member list
            // stays empty and size 0 is logged.
            BuiltInRegistries.ITEM.getTag(cobbleTag)
                    .ifPresent(set -> set.forEach(h -> tagMembers.add(BuiltInRegistries.ITEM.getKey(h.value()).toString())));
            LazyEnoughItems.LOGGER.info("[LEI] #minecraft:cobblestone 的 Tag 成员（{}）: {}", tagMembers.size(), tagMembers.size() > 10 ? tagMembers.subList(0, 10) + "..." : tagMembers);
            // Building an Ingredient from the same tag and reading getItems() lets the log put the
            // ingredient's expansion next to the raw tag members just printed. test(apple) then
            // checks matching directly rather than through the id list.
            Ingredient fromTag = Ingredient.of(cobbleTag);
            ArrayList<String> ids = new ArrayList<>();
            for (ItemStack s : fromTag.getItems()) ids.add(BuiltInRegistries.ITEM.getKey(s.getItem()).toString());
            LazyEnoughItems.LOGGER.info("[LEI] 新建 Ingredient(#minecraft:cobblestone) 的 getItems（{}）: {}", ids.size(), ids.size() > 8 ? ids.subList(0, 8) + "..." : ids);
            LazyEnoughItems.LOGGER.info("[LEI]   → 含苹果? {}", ids.contains("minecraft:apple"));
            LazyEnoughItems.LOGGER.info("[LEI]   → Ingredient.test(苹果)? {}", fromTag.test(apple));
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI] 标签 Ingredient 检查失败: {}", t.toString());
        }

        // 3. 对照：面包不应被大量接受（和苹果做对比）
        ItemStack bread = new ItemStack(Items.BREAD);
        // Only the count is logged for bread. Its individual hits are not printed.
        List<Hit> breadHits = probe(server, bread, List.of());
        LazyEnoughItems.LOGGER.info("[LEI] 对照：面包被 {} 个配方接受（应远少于苹果）", breadHits.size());

        // 4. Mekanism 粉碎配方与工作台配方的原料检查（苹果，再以圆石自身作对照）
        probeMekanismCrusher(server, apple);
        // Called twice. In the cobblestone run the target id equals the ingredient filter, so
        // every checked ingredient also counts as having the target and the two totals come out
        // equal.
        probeCraftingRecipes(server, apple);
        probeCraftingRecipes(server, new ItemStack(Items.COBBLESTONE));
        LazyEnoughItems.LOGGER.info("[LEI] ↑ 上面这行是「圆石自己」的检查，用于对照");
        // 5. 木板型配方：原料含 #minecraft:planks 展开后的物品。
        //    查 vanilla 的木板合成配方原料是否停留在「烘焙快照」（与当前 Tag 不同步）。
        probeTagBasedVanillaRecipe(server);
        // 6. 真实配方查找：实际调用 getRecipeFor 验证工作台配方能否被服务端查到。
        probeRecipeLookup(server, apple);
    }

    /** 配方查找验证：造 3x3 工作台输入，查 RecipeManager，看原料改写后配方能否被找到。 */
    private static void probeRecipeLookup(MinecraftServer server, ItemStack apple) {
        try {
            ServerLevel level = server.overworld();
            if (level == null) return;
            RecipeManager rm = level.getRecipeManager();
            // 构造 3x3 输入：中心放苹果，其余空
            List<ItemStack> grid = new ArrayList<>();
            // Slots are filled row by row, so index 4 is row 1, column 1, the centre of the 3x3
            // grid.
            for (int i = 0; i < 9; i++) grid.add(ItemStack.EMPTY);
            grid.set(4, apple); // 中心
            CraftingInput in = CraftingInput.of(3, 3, grid);
            // 查 crafting 类型的配方
            Optional<RecipeHolder<CraftingRecipe>> hit =
                    rm.getRecipeFor(RecipeType.CRAFTING, in, level);
            // getRecipeFor yields at most one holder. "(无)" is logged when no crafting recipe
            // accepts the grid.
            LazyEnoughItems.LOGGER.info("[LEI] 配方查找（苹果在中心）: {}", hit.map(h -> h.id().toString()).orElse("(无)"));
            // 圆石在中心
            List<ItemStack> grid2 = new ArrayList<>();
            for (int i = 0; i < 9; i++) grid2.add(ItemStack.EMPTY);
            grid2.set(4, new ItemStack(Items.COBBLESTONE));
            CraftingInput in2 = CraftingInput.of(3, 3, grid2);
            Optional<RecipeHolder<CraftingRecipe>> hit2 =
                    rm.getRecipeFor(RecipeType.CRAFTING, in2, level);
            LazyEnoughItems.LOGGER.info("[LEI] 配方查找（圆石在中心）: {}", hit2.map(h -> h.id().toString()).orElse("(无)"));
            // 再查个木板在中心
            List<ItemStack> grid3 = new ArrayList<>();
            for (int i = 0; i < 9; i++) grid3.add(ItemStack.EMPTY);
            grid3.set(4, new ItemStack(Items.OAK_PLANKS));
            CraftingInput in3 = CraftingInput.of(3, 3, grid3);
            Optional<RecipeHolder<CraftingRecipe>> hit3 =
                    rm.getRecipeFor(RecipeType.CRAFTING, in3, level);
            LazyEnoughItems.LOGGER.info("[LEI] 配方查找（橡木木板在中心）: {}", hit3.map(h -> h.id().toString()).orElse("(无)"));
            // 查一把石剑：2 苹果（经 lei:stone 标签）+ 1 木棍
            // 左列自上而下：(0,0)(0,1) = 苹果；(0,2) = 棍
            List<ItemStack> sword = new ArrayList<>();
            for (int i = 0; i < 9; i++) sword.add(ItemStack.EMPTY);
            // Indices 0, 3 and 6 form the left column from top to bottom, matching the
            // (column,row) pairs in the comments.
            sword.set(0, new ItemStack(Items.APPLE)); // (0,0)
            sword.set(3, new ItemStack(Items.APPLE)); // (0,1)
            sword.set(6, new ItemStack(Items.STICK)); // (0,2)
            CraftingInput in4 = CraftingInput.of(3, 3, sword);
            Optional<RecipeHolder<CraftingRecipe>> hit4 =
                    rm.getRecipeFor(RecipeType.CRAFTING, in4, level);
            LazyEnoughItems.LOGGER.info("[LEI] 配方查找（苹果×2 + 木棍 = 石剑形状）: {}", hit4.map(h -> h.id().toString()).orElse("(无)"));
            // 对照：换成圆石试试
            List<ItemStack> sword2 = new ArrayList<>();
            for (int i = 0; i < 9; i++) sword2.add(ItemStack.EMPTY);
            sword2.set(0, new ItemStack(Items.COBBLESTONE));
            sword2.set(3, new ItemStack(Items.COBBLESTONE));
            sword2.set(6, new ItemStack(Items.STICK));
            Optional<RecipeHolder<CraftingRecipe>> hit5 =
                    rm.getRecipeFor(RecipeType.CRAFTING, CraftingInput.of(3, 3, sword2), level);
            LazyEnoughItems.LOGGER.info("[LEI] 配方查找（圆石×2 + 木棍）: {}", hit5.map(h -> h.id().toString()).orElse("(无)"));
            // The count from LeiIngredientExpander is logged after the lookups so that it can be
            // read against their results.
            LazyEnoughItems.LOGGER.info("[LEI] 原料扩展统计：已扩展 {} 个原料", LeiIngredientExpander.expandedCount());
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI] 配方查找探测失败: {}", t.toString());
        }
    }

    /** 木板型原版配方的原料是否停留在「烘焙快照」。 */
    private static void probeTagBasedVanillaRecipe(MinecraftServer server) {
        try {
            ServerLevel level = server.overworld();
            if (level == null) return;
            TagKey<Item> planksTag =
                    ItemTags.create(ResourceLocation.parse("minecraft:planks"));
            // checked counts recipes that have a planks-like ingredient. live and baked split
            // those by whether the ingredient size equals the current tag size.
            int checked = 0, live = 0, baked = 0;
            for (RecipeHolder<?> holder : level.getRecipeManager().getRecipes()) {
                if (holder == null || holder.value() == null) continue;
                // Only the crafting type is scanned. Any exception from getIngredients or getItems
                // ends the whole scan at the catch below.
                if (holder.value().getType() != RecipeType.CRAFTING) continue;
                for (Ingredient ing : holder.value().getIngredients()) {
                    // 找木板型原料（含 oak_planks）
                    ArrayList<String> ids = new ArrayList<>();
                    for (ItemStack s : ing.getItems()) ids.add(BuiltInRegistries.ITEM.getKey(s.getItem()).toString());
                    // An ingredient counts as planks-like when it expands to at least four items
                    // including oak_planks. For example, one that lists oak_planks alone is
                    // skipped.
                    if (ids.size() >= 4 && ids.contains("minecraft:oak_planks")) {
                        checked++;
                        // 当前 Tag #minecraft:planks 含几个？比较
                        int tagSize = 0;
                        Optional<HolderSet.Named<Item>> set =
                                BuiltInRegistries.ITEM.getTag(planksTag);
                        // An unbound tag leaves tagSize at 0, so every checked recipe is then
                        // counted as baked.
                        if (set.isPresent()) tagSize = set.get().size();
                        // The comparison uses counts only. An ingredient with the same number of
                        // items as the tag is reported as live even if the members differ.
                        boolean same = ids.size() == tagSize;
                        if (same) live++; else baked++;
                        // Only the first three matches are logged in detail. The rest only add to
                        // the totals.
                        if (checked <= 3) {
                            LazyEnoughItems.LOGGER.info("[LEI] 木板型配方 {}：原料 {} 项 / 当前 Tag {} 项 → {}",
                                    holder.id(), ids.size(), tagSize, same ? "活的（与 Tag 同步）" : "快照（与 Tag 不同步）");
                        }
                        // At most one ingredient per recipe is counted, so checked is a number of
                        // recipes.
                        break;
                    }
                }
            }
            LazyEnoughItems.LOGGER.info("[LEI] vanilla Tag 型原料检查：{} 个配方，其中 {} 个与当前 Tag 同步，{} 个是旧快照", checked, live, baked);
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI] 木板配方检查失败: {}", t.toString());
        }
    }

    /** 诊断：检查石剑配方原料是否解析到苹果、以及服务端配方查找是否命中。 */
    public static void logSwordLookup(MinecraftServer server) {
        // Performs the same apple, apple, stick lookup as probeRecipeLookup, then logs each
        // ingredient of the recipe whose id is exactly "minecraft:stone_sword", both as an id list
        // and through test(apple).
        try {
            ServerLevel level = server.overworld();
            if (level == null) return;
            RecipeManager rm = level.getRecipeManager();
            // 查苹果×2 + 棍的石剑
            List<ItemStack> sword = new ArrayList<>();
            for (int i = 0; i < 9; i++) sword.add(ItemStack.EMPTY);
            sword.set(0, new ItemStack(Items.APPLE));
            sword.set(3, new ItemStack(Items.APPLE));
            sword.set(6, new ItemStack(Items.STICK));
            Optional<RecipeHolder<CraftingRecipe>> hit =
                    rm.getRecipeFor(RecipeType.CRAFTING, CraftingInput.of(3, 3, sword), level);
            LazyEnoughItems.LOGGER.info("[LEI] 【石剑诊断】苹果×2+木棍 → {}（原料已扩展 {} 个）",
                    hit.map(h -> h.id().toString()).orElse("(无)"),
                    LeiIngredientExpander.expandedCount());
            // 直接检查 stone_sword 配方的原料解析结果
            for (RecipeHolder<?> holder : rm.getRecipes()) {
                if (holder == null || holder.id() == null) continue;
                // Matching is on the exact id string, so recipes for the same output stored under
                // other ids are not inspected.
                if (!holder.id().toString().equals("minecraft:stone_sword")) continue;
                for (Ingredient ing : holder.value().getIngredients()) {
                    ArrayList<String> ids = new ArrayList<>();
                    for (ItemStack s : ing.getItems()) ids.add(BuiltInRegistries.ITEM.getKey(s.getItem()).toString());
                    LazyEnoughItems.LOGGER.info("[LEI] 【石剑诊断】原料列表={} 含苹果={} test(苹果)={}",
                            ids, ids.contains("minecraft:apple"), ing.test(new ItemStack(Items.APPLE)));
                }
                // The break runs after the first recipe that passes the id filter, so later
                // holders are never visited.
                break; // 只看第一个 stone_sword 配方
            }
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI] 石剑诊断失败: {}", t.toString());
        }
    }

    /** 扫描 crafting 配方中含圆石的原料，检查其是否也含目标物品。 */
    private static void probeCraftingRecipes(MinecraftServer server, ItemStack target) {
        try {
            ServerLevel level = server.overworld();
            if (level == null) return;
            RecipeManager rm = level.getRecipeManager();
            // The target's registry id is computed once and reused for the contains check on each
            // ingredient.
            String targetId = BuiltInRegistries.ITEM.getKey(target.getItem()).toString();
            int checked = 0, withTarget = 0;
            for (RecipeHolder<?> holder : rm.getRecipes()) {
                if (holder == null || holder.value() == null) continue;
                if (holder.value().getType() != RecipeType.CRAFTING) continue;
                // getItems() expands each ingredient into item ids. Only ingredients containing
                // cobblestone are considered.
                for (Ingredient ing : holder.value().getIngredients()) {
                    ArrayList<String> ids = new ArrayList<>();
                    for (ItemStack s : ing.getItems()) ids.add(BuiltInRegistries.ITEM.getKey(s.getItem()).toString());
                    boolean hasCobble = ids.contains("minecraft:cobblestone");
                    if (!hasCobble) continue;
                    checked++;
                    boolean hasTarget = ids.contains(targetId);
                    if (hasTarget) withTarget++;
                    // Only the first four matching recipes get a detail line. withTarget and
                    // checked count all of them.
                    if (checked <= 4) {
                        LazyEnoughItems.LOGGER.info("[LEI] 工作台配方 {} 的圆石原料（{} 项）{} 含目标({})={} test(目标)={}",
                                holder.id(), ids.size(), ids.size() > 6 ? ids.subList(0, 6) + "..." : ids, targetId, hasTarget, ing.test(target));
                    }
                    // Leaves the recipe after its first cobblestone ingredient, so each recipe
                    // adds at most one to checked.
                    break;
                }
            }
            LazyEnoughItems.LOGGER.info("[LEI] 工作台圆石原料检查（目标={}）：{} 个配方引用圆石，其中 {} 个的原料含目标",
                    targetId, checked, withTarget);
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI] 工作台配方检查失败: {}", t.toString());
        }
    }

    /** 找所有 Mekanism 粉碎配方，检查其原料列表（看模组侧原料有没有和苹果相关的）。 */
    private static void probeMekanismCrusher(MinecraftServer server, ItemStack apple) {
        try {
            ServerLevel level = server.overworld();
            if (level == null) return;
            RecipeManager rm = level.getRecipeManager();
            int checked = 0, matched = 0;
            for (RecipeHolder<?> holder : rm.getRecipes()) {
                if (holder == null || holder.id() == null) continue;
                String id = holder.id().toString();
                // Recipes are chosen by id text: the namespace prefix plus the substring
                // "crusher", not by recipe type.
                if (!id.startsWith("mekanism:") || !id.contains("crusher")) continue;
                Recipe<?> recipe = holder.value();
                List<Ingredient> ings = recipe.getIngredients();
                if (ings == null || ings.isEmpty()) continue;
                // checked counts every filtered recipe with a non-empty ingredient list, whether
                // or not any ingredient holds apple or cobblestone.
                checked++;
                for (Ingredient ing : ings) {
                    ArrayList<String> ids = new ArrayList<>();
                    for (ItemStack s : ing.getItems()) ids.add(BuiltInRegistries.ITEM.getKey(s.getItem()).toString());
                    boolean hasApple = ids.contains("minecraft:apple");
                    boolean hasCobble = ids.contains("minecraft:cobblestone");
                    // Ingredients with neither apple nor cobblestone are skipped silently. The
                    // first ingredient with either one is logged and then ends the loop.
                    if (!hasCobble && !hasApple) continue;
                    LazyEnoughItems.LOGGER.info("[LEI] Mekanism 配方 {} 的原料（{} 项）{} 含苹果={} 含圆石={}",
                            id, ids.size(), ids.size() > 8 ? ids.subList(0, 8) + "..." : ids,
                            hasApple, hasCobble);
                    // matched counts recipes whose first apple-or-cobblestone ingredient lists
                    // apple in its expansion.
                    if (hasApple) matched++;
                    // 测试苹果能不能匹配该配方的 Ingredient
                    if (ing.test(apple)) LazyEnoughItems.LOGGER.info("[LEI]   → Ingredient.test(苹果) = true ✅");
                    break; // 只看第一个含苹果或圆石的原料
                }
            }
            LazyEnoughItems.LOGGER.info("[LEI] Mekanism 粉碎配方检查：{} 个含圆石的原料，其中 {} 个已含苹果", checked, matched);
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI] Mekanism 配方检查失败: {}", t.toString());
        }
    }
}
