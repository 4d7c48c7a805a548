/*
 * Widens the item list shown for a recipe ingredient slot. When the effect rules are enabled, each
 * stack in the slot contributes the items referenced by its identity tags. This happens only for
 * tags that LeiAuthorityStore.baseHasMember confirms for that stack's own item id. Results are
 * memoized per Ingredient in weak-keyed maps, together with the array that was passed in, so
 * originalItems can recover the list before expansion. The first call for an ingredient fixes its
 * result until invalidate() empties the result cache, and any failure falls back to the passed
 * array.
 */
package com.brirotra.dondong.client.lei;

import com.brirotra.dondong.common.util.LeiReflect;
import com.brirotra.dondong.lei.data.ItemRef;
import com.brirotra.dondong.lei.inject.LeiDictionary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;

import org.slf4j.LoggerFactory;

/**
 * 原料扩展：效果规则启用时，把配方原料槽（{@link Ingredient}）的显示物品数组追加上
 * "与原料物品同一身份标签的物品"。只有当原料物品自身在运维基准断言
 * （{@link LeiAuthorityStore#baseHasMember}）中属于该身份标签时才追加；已有同类型物品不重复追加。
 *
 * <p>结果按 {@link Ingredient} 弱键缓存，{@link #invalidate()} 清空。
 */
public final class LeiIngredientExpander {

    /** 展开结果缓存（弱键）。 */
    private static final Map<Ingredient, ItemStack[]> CACHE = Collections.synchronizedMap(new WeakHashMap<>());

    /** 每个原料展开时传入的原始物品数组（弱键）。 */
    private static final Map<Ingredient, ItemStack[]> ORIGINAL = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * 取某原料的原始物品数组：若该原料经过 {@link #expand(Ingredient, ItemStack[])}，返回当时传入的
     * 原数组；否则返回 {@link Ingredient#getItems()}。
     */
    public static ItemStack[] originalItems(final Ingredient ing) {
        final ItemStack[] o = ORIGINAL.get(ing);
        // Falls back to the ingredient's own items when expand never recorded an array for it.
        return o != null ? o : ing.getItems();
    }

    /** 本会话真正发生过展开的原料次数。 */
    private static volatile long expandedCount = 0L;

    private LeiIngredientExpander() {
    }

    /** 本会话累计展开了多少个原料。 */
    public static long expandedCount() {
        return expandedCount;
    }

    /** 清空展开结果缓存。 */
    public static void invalidate() {
        // Only results are cleared. ORIGINAL keeps the arrays recorded by earlier expand calls.
        CACHE.clear();
    }

    /** 效果规则是否启用（{@link LeiTagInjectionPack#effectiveRulesEnabled()}）；出错视为未启用。 */
    public static boolean enabled() {
        try {
            return LeiTagInjectionPack.effectiveRulesEnabled();
        } catch (final Throwable t) {
            // Any failure while reading the rule state counts as disabled, so expansion is skipped
            // instead of breaking the slot.
            return false;
        }
    }

    /**
     * 展开一个原料槽的当前显示物品数组。
     *
     * @param ing      配方原料（缓存键）
     * @param original 槽当前应显示的物品
     * @return 展开后数组；无追加或出错时返回 {@code original} 同一引用
     */
    public static ItemStack[] expand(final Ingredient ing, final ItemStack[] original) {
        // Null or empty slots are returned unchanged and are never cached.
        if (original == null || original.length == 0) return original;

        final ItemStack[] cached = CACHE.get(ing);
        // A hit ignores the original argument, so a later call with a different array for the same
        // ingredient still gets the first result.
        if (cached != null) return cached;

        ItemStack[] result = original;
        try {
            if (enabled()) {
                final LeiDictionary dict = LeiDictionaryLoader.effective();
                final List<ItemStack> out = new ArrayList<>(original.length + 4);
                // The output starts with the original stacks in order, so every appended item sits
                // at index original.length or later. The diagnostic loop below relies on this.
                for (final ItemStack s : original) out.add(s);

                for (final ItemStack s : original) {
                    if (s == null || s.isEmpty()) continue;
                    final Collection<String> ownTags;
                    try {
                        ownTags = LeiMetaEngine.tagsOf(s);
                    } catch (final Throwable t) {
                        // 取标签失败只跳过该物品
                        LeiReflect.degradeOnce("[LEI] 原料标签展开失败（跳过该物品）",
                                t.getClass().getSimpleName());
                        continue;
                    }
                    final net.minecraft.resources.ResourceLocation selfKey =
                            net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(s.getItem());
                    if (selfKey == null) continue;
                    final String selfId = selfKey.toString();
                    // Example: original [oak_planks] and a confirmed tag whose refs are
                    // oak_planks, birch_planks, birch_planks. birch_planks is added once, because
                    // containsItem also checks the original stacks, so the result is [oak_planks,
                    // birch_planks].
                    for (final String tag : dict.identityTags(ownTags)) {
                        // 仅当原料物品本身在基准断言中属于该标签时才扩展
                        if (!LeiAuthorityStore.baseHasMember(selfId, tag)) continue;
                        for (final ItemRef ref : LeiMetaEngine.refsByTag(tag)) {
                            // Only refs of type "item" are added, and only when their id parses
                            // and resolves to an item that is not AIR.
                            if (ref == null || !"item".equals(ref.type())) continue;
                            final ResourceLocation itemRl = ResourceLocation.tryParse(ref.path());
                            if (itemRl == null) continue;
                            final Item item = BuiltInRegistries.ITEM.get(itemRl);
                            if (item == null || item == Items.AIR) continue;
                            // 按物品类型判重（忽略组件）
                            final ItemStack add = new ItemStack(item);
                            if (!containsItem(out, add)) out.add(add);
                        }
                    }
                }

                // 有实际追加才返回新表；否则原样
                if (out.size() > original.length) {
                    // A new array is built only when something was appended. Otherwise result
                    // stays the very reference passed in as original.
                    result = out.toArray(new ItemStack[0]);
                    expandedCount++;

                    // 只为最初几次展开写诊断日志
                    if (expandedCount <= 3) {
                        // Only the first three expansions counted this session are logged, each
                        // listing the ids appended after the original entries.
                        final List<String> added = new ArrayList<>();
                        for (int i = original.length; i < result.length; i++) {
                            added.add(BuiltInRegistries.ITEM.getKey(result[i].getItem()).toString());
                        }
                        LeiDiag.info("[LEI] 原料扩展：{} 项 → {} 项，新增 {}", original.length, result.length, added);
                    }
                }
            }
        } catch (final Throwable ignored) {
            LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString());
            // The fallback is cached like a normal result, so a failing ingredient is not retried
            // until invalidate().
            result = original;
        }
        // A disabled state also caches original, so turning the rules on later needs invalidate()
        // to take effect for ingredients already seen.
        CACHE.put(ing, result);
        ORIGINAL.put(ing, original);
        return result;
    }

    /** 列表里是否已含与 {@code target} <b>同物品类型</b>（忽略组件）的非空项。 */
    private static boolean containsItem(final List<ItemStack> list, final ItemStack target) {
        for (final ItemStack s : list) {
            // Matches by item type alone, so a stack of the same item with different components
            // counts as already present.
            if (s != null && !s.isEmpty() && s.is(target.getItem())) return true;
        }
        return false;
    }
}
