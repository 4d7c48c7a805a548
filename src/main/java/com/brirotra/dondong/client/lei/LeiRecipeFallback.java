/*
 * Fallback recipe lookup that scans every recipe of a type for one matching either the input as
 * given or a copy with unaccepted stacks swapped for dictionary-equivalent items. find declines
 * with null when disabled, given a null argument or an all-empty input; otherwise it returns a
 * cached Optional or scans and caches the result, including an empty one. Substitution runs
 * through tagAwareTest and pickSameItem, which accept only candidates LeiAuthorityStore lists as
 * base members of the same dictionary entry. The scans and hits counters and the cache size feed
 * summary, invalidate clears the cache, and diagnostic logging needs the lei.probe.fallback system
 * property set to true.
 */
package com.brirotra.dondong.client.lei;

import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.common.util.LeiReflect;
import com.brirotra.dondong.lei.inject.LeiDictionary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public final class LeiRecipeFallback {

    /**
     * Misses are cached as Optional.empty, so an input that found nothing is not scanned again
     * until invalidate clears the map.
     */
    private static final Map<String, Optional<RecipeHolder<?>>> CACHE = new ConcurrentHashMap<>();

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Optional<RecipeHolder<?>> findRaw(RecipeType<?> type, RecipeInput input,
                                                     Level level, RecipeManager manager) {
        // A null type declines at once; other types are cast raw so the generic find can be called
        // with a wildcard type.
        if (type == null) {
            return null;
        }
        return find((RecipeType) type, input, level, manager);
    }

    /**
     * Incremented in scan and read by scans(), hits() and summary(); cache hits do not count as
     * scans.
     */
    private static volatile long scans = 0;
    private static volatile long hits = 0;

    /**
     * Shared budget for diagnostics: find logs while the count is below 8, scan below 6, and
     * diag() allows cache logs below 40; only find and scan advance it.
     */
    private static final AtomicInteger DIAG = new AtomicInteger();
    private static final boolean DIAG_ENABLED =
            Boolean.parseBoolean(System.getProperty("lei.probe.fallback", "false"));

    public static boolean diag() {
        return DIAG_ENABLED && DIAG.get() < 40;
    }

    private LeiRecipeFallback() {
    }

    public static long scans() {
        return scans;
    }

    public static long hits() {
        return hits;
    }

    public static void invalidate() {
        CACHE.clear();
    }

    /**
     * Follows LeiTagInjectionPack.effectiveRulesEnabled; any throwable there is treated as
     * disabled.
     */
    public static boolean enabled() {
        try {
            return LeiTagInjectionPack.effectiveRulesEnabled();
        } catch (Throwable t) {
            return false;
        }
    }

    // 返回 null 表示兜底未介入；否则返回缓存或扫描得到的结果
    public static <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> find(
            RecipeType<T> type, I input, Level level, RecipeManager manager) {

        try {
            // Diagnostic output is guarded separately so a failure here is logged and the lookup
            // still proceeds.
            if (DIAG_ENABLED && DIAG.getAndIncrement() < 8) {
                LazyEnoughItems.LOGGER.info("[LEI] 兜底被调用 type={} input={} thread={}",
                        type == null ? "-" : BuiltInRegistries.RECIPE_TYPE.getKey(type),
                        firstItem(input).getItem(), Thread.currentThread().getName());
            }
        } catch (Throwable ignored) {

            LazyEnoughItems.LOGGER.warn("[LEI] 兜底调用诊断输出失败（不影响查找）", ignored);
        }
        if (!enabled() || type == null || input == null || level == null || manager == null) {
            return null;
        }
        // The probe is the first non-empty slot; an input with no items declines with null.
        ItemStack probe = firstItem(input);
        if (probe.isEmpty()) {
            return null;
        }

        String itemId;
        try {
            ResourceLocation rl = BuiltInRegistries.ITEM.getKey(probe.getItem());
            if (rl == null) {
                return null;
            }
            itemId = rl.toString();
        } catch (Throwable t) {
            return null;
        }
        // When the type has no registry key its toString is used in the key instead.
        ResourceLocation typeKey = BuiltInRegistries.RECIPE_TYPE.getKey(type);
        // The key is type, first item id and the full slot layout with counts and any component
        // changes. For example
        // "minecraft:crafting|minecraft:oak_planks|;minecraft:oak_planksx1;-" means slot two is
        // empty. Any change in slot order or count scans again.
        String cacheKey = (typeKey == null ? type.toString() : typeKey.toString())
                + "|" + itemId + "|" + layoutSignature(input);
        // The map stores wildcard holders, so the cached value is cast to the caller's type.
        @SuppressWarnings({"unchecked", "rawtypes"})
        Optional<RecipeHolder<T>> cached = (Optional) CACHE.get(cacheKey);
        if (cached != null) {
            if (diag()) {
                LazyEnoughItems.LOGGER.info("[LEI] find 缓存命中 key={} 结果={}",
                        cacheKey, cached.map(h -> h.id().toString()).orElse("(无)"));
            }
            return cached;
        }
        Optional<RecipeHolder<?>> found = scan(type, input, level, manager);
        @SuppressWarnings({"unchecked", "rawtypes"})
        Optional<RecipeHolder<T>> cast = (Optional) found;
        // The result is stored even when empty, which caches the miss.
        CACHE.put(cacheKey, found);
        if (diag()) {
            LazyEnoughItems.LOGGER.info("[LEI] find 扫描 key={} 结果={}",
                    cacheKey, found.map(h -> h.id().toString()).orElse("(无)"));
        }
        return cast;
    }

    @SuppressWarnings("unchecked")
    private static <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<?>> scan(
            RecipeType<T> type, I input, Level level, RecipeManager manager) {

        scans++;

        try {
            List<RecipeHolder<T>> all = manager.getAllRecipesFor(type);
            if (DIAG_ENABLED && DIAG.getAndIncrement() < 6) {
                LazyEnoughItems.LOGGER.info("[LEI] 兜底扫描 type={} 配方数={} probe={}",
                        BuiltInRegistries.RECIPE_TYPE.getKey(type),
                        all == null ? -1 : all.size(),
                        BuiltInRegistries.ITEM.getKey(firstItem(input).getItem()));
            }
            // Recipes are tried in the order the manager returns them and the first match wins; a
            // null list throws into the outer catch and counts as a miss.
            for (RecipeHolder<T> holder : all) {
                if (holder == null || holder.value() == null) continue;
                Recipe<?> recipe = holder.value();

                List<Ingredient> ings;
                try {
                    ings = recipe.getIngredients();
                } catch (Throwable t) {

                    // A recipe whose ingredients cannot be read is skipped while the scan
                    // continues.
                    LeiReflect.degradeOnce("[LEI] 兜底配方原料读取失败（跳过该配方）",
                            t.getClass().getSimpleName());
                    continue;
                }
                // Recipes without ingredients are never tested, not even as a direct match.
                if (ings == null || ings.isEmpty()) continue;

                // The unchanged input is tried first; substitution is only attempted when it
                // fails.
                if (matches(recipe, input, level)) {
                    hits++;
                    return (Optional) Optional.of(holder);
                }

                // 原样不匹配时，尝试用同义物品替换输入后再匹配
                RecipeInput normalized = substituteInput(input, ings);
                if (normalized != null && matches(recipe, normalized, level)) {
                    hits++;
                    return (Optional) Optional.of(holder);
                }
            }

        } catch (Throwable ignored) {
            LazyEnoughItems.LOGGER.warn("[LEI] 兜底配方查找失败（按未命中处理）", ignored);
        }
        return Optional.empty();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean matches(Recipe<?> recipe, RecipeInput input, Level level) {
        try {
            return ((Recipe) recipe).matches(input, level);
        } catch (Throwable t) {
            LeiReflect.degradeOnce("[LEI] 兜底配方匹配抛错（按不匹配处理）",
                    t.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Builds a slot-by-slot copy: empty slots stay empty, stacks some ingredient accepts stay, and
     * others are replaced by tagAwareTest; for slots A, empty, B with only B rejected and a
     * substitute B2 found, the copy is A, empty, B2. Acceptance is checked against every
     * ingredient, not the one at that position.
     */
    private static RecipeInput substituteInput(RecipeInput input, List<Ingredient> ings) {
        try {
            int n = input.size();
            List<ItemStack> out = new ArrayList<>(n);
            boolean changed = false;
            for (int i = 0; i < n; i++) {
                ItemStack s = input.getItem(i);
                if (s == null || s.isEmpty()) {
                    out.add(ItemStack.EMPTY);
                    continue;
                }
                if (acceptsAny(ings, s)) {
                    out.add(s);
                    continue;
                }
                ItemStack sub = tagAwareTest(s, ings);
                if (sub == null) {
                    // One slot with no substitute makes the whole copy unusable for this recipe.
                    return null;
                }
                out.add(sub);
                changed = true;
            }
            // An unchanged copy would only repeat the direct match that already failed.
            if (!changed) {
                return null;
            }
            // Crafting inputs are rebuilt with the original width and height; other input kinds
            // get a list-backed wrapper that returns an empty stack outside its range.
            if (input instanceof CraftingInput ci) {
                return CraftingInput.of(ci.width(), ci.height(), out);
            }
            return new RecipeInput() {
                public ItemStack getItem(int index) {
                    return (index >= 0 && index < out.size()) ? out.get(index) : ItemStack.EMPTY;
                }

                public int size() {
                    return out.size();
                }
            };
        } catch (Throwable t) {

            LeiReflect.degradeOnce("[LEI] 兜底输入归一化失败（跳过该配方）",
                    t.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * Skips null or empty ingredients; an ingredient whose test throws counts as not accepting and
     * the rest are still checked.
     */
    private static boolean acceptsAny(List<Ingredient> ings, ItemStack stack) {
        for (Ingredient ing : ings) {
            if (ing == null || ing.isEmpty()) {
                continue;
            }
            try {
                if (ing.test(stack)) {
                    return true;
                }
            } catch (Throwable t) {
                LeiReflect.degradeOnce("[LEI] 兜底原料判定抛错（按不接受处理）",
                        t.getClass().getSimpleName());
            }
        }
        return false;
    }

    /**
     * Tries, in order, the identity tags the dictionary reports for the probe's tags, then each
     * identity entry whose members include the probe's item id; the first accepted candidate wins
     * and null means no substitute.
     */
    private static ItemStack tagAwareTest(ItemStack probe, List<Ingredient> ings) {
        try {

            Collection<String> tags = LeiMetaEngine.tagsOf(probe);
            LeiDictionary dict = LeiDictionaryLoader.effective();
            List<String> identity = dict.identityTags(tags);

            ResourceLocation selfKey = BuiltInRegistries.ITEM.getKey(probe.getItem());
            if (selfKey == null) return null;
            String selfId = selfKey.toString();

            for (String id : identity) {
                ItemStack hit = pickSameItem(id, probe, ings);
                if (hit != null) return hit;
            }

            for (LeiDictionary.Entry e : dict.entries()) {
                if (e == null || !e.identity() || !e.members().contains(selfId)) continue;
                ItemStack hit = pickSameItem(e.lei(), probe, ings);
                if (hit != null) return hit;
            }
            return null;
        } catch (Throwable t) {
            LeiReflect.degradeOnce("[LEI] 兜底同义替身查找失败（跳过该配方）",
                    t.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * Skips the probe's own item, which already failed, and candidates that are not base members
     * of the entry; the copy keeps the probe's count with a floor of 1, so a count of 3 gives a
     * substitute of 3.
     */
    private static ItemStack pickSameItem(String lei, ItemStack probe, List<Ingredient> ings) {
        try {
            for (ItemStack cand : LeiDictMembers.members(lei)) {
                if (cand == null || cand.isEmpty()) continue;
                if (cand.getItem() == probe.getItem()) {

                    continue;
                }
                if (!isNativeMember(lei, cand)) {

                    continue;
                }
                if (acceptsAny(ings, cand)) {
                    return cand.copyWithCount(Math.max(1, probe.getCount()));
                }
            }
            return null;
        } catch (Throwable t) {

            LeiReflect.degradeOnce("[LEI] 兜底词典成员读取失败（跳过该条目）",
                    t.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * Membership is checked by item id in the base data of LeiAuthorityStore; an item without a
     * registry key is never a member.
     */
    private static boolean isNativeMember(String lei, ItemStack cand) {
        ResourceLocation rl = BuiltInRegistries.ITEM.getKey(cand.getItem());
        return rl != null && LeiAuthorityStore.baseHasMember(rl.toString(), lei);
    }

    /**
     * Same check as isNativeMember with a guard for null or empty stacks, for callers in this
     * package.
     */
    static boolean canSubstitute(String lei, ItemStack cand) {
        return cand != null && !cand.isEmpty() && isNativeMember(lei, cand);
    }

    /**
     * Each slot adds ';' then '-' when empty, or id, 'x' and count plus any non-empty component
     * patch; oak planks x2 followed by an empty slot give ";minecraft:oak_planksx2;-". An
     * unregistered item writes "?".
     */
    private static String layoutSignature(RecipeInput input) {
        StringBuilder sb = new StringBuilder();
        try {
            int n = input.size();
            for (int i = 0; i < n; i++) {
                sb.append(';');
                ItemStack s = input.getItem(i);
                if (s == null || s.isEmpty()) {
                    sb.append('-');
                    continue;
                }
                ResourceLocation rl = BuiltInRegistries.ITEM.getKey(s.getItem());
                sb.append(rl == null ? "?" : rl.toString()).append('x').append(s.getCount());
                if (!s.getComponentsPatch().isEmpty()) {
                    sb.append(s.getComponentsPatch());
                }
            }
        } catch (Throwable t) {

            LeiReflect.degradeOnce("[LEI] 兜底布局签名解析失败（按未知处理）",
                    t.getClass().getSimpleName());
            // On failure the whole signature is "?", so such inputs share a key with others of the
            // same type and first item.
            return "?";
        }
        return sb.toString();
    }

    /**
     * Returns the first non-empty slot, or an empty stack when all slots are empty or reading them
     * throws.
     */
    private static ItemStack firstItem(RecipeInput input) {
        try {
            for (int i = 0; i < input.size(); i++) {
                ItemStack s = input.getItem(i);
                if (s != null && !s.isEmpty()) {
                    return s;
                }
            }
        } catch (Throwable ignored) {

            LazyEnoughItems.LOGGER.warn("[LEI] 兜底首个物品解析失败（按空物品处理）", ignored);
        }
        return ItemStack.EMPTY;
    }

    /**
     * Reads enabled() live, so the summary reflects the current rule state as well as the
     * counters.
     */
    public static String summary() {
        return "配方兜底：启用=" + enabled() + " 扫描=" + scans + " 命中=" + hits
                + " 缓存=" + CACHE.size();
    }
}
