/*
 * Decides whether an item stack should count as matching a recipe ingredient through LEI tag
 * injection, and keeps diagnostic counters about those checks. matches reads the current rules
 * through rules() and takes the stack's LEI tags from LeiMetaEngine. It then asks the rules
 * whether any of the ingredient's candidate item ids is satisfied by those tags. Candidate ids
 * come from candidateIds, which memoizes them per ingredient in a weak-keyed synchronized map;
 * resetDiagnostics clears that cache together with the counters.
 */
package com.brirotra.dondong.client.lei;

import com.brirotra.dondong.common.util.LeiReflect;
import com.brirotra.dondong.lei.inject.TagInjection;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;

import org.slf4j.LoggerFactory;

/**
 * 标签注入（LEI 标签注入规则）的配方原料匹配补判。
 *
 * <p>由 {@code TagInjection} 规则统一求值：物品的 LEI 标签满足某个原料候选 id 的注入规则即视为命中。</p>
 *
 * <p>仅对原料→候选 item id 做缓存；命中结果本身不缓存，规则每次实时读取。</p>
 */
public final class LeiTagInjectionResolver {

    /** 原料 → 候选 item id（弱引用键）。 */
    private static final Map<Ingredient, Set<String>> CANDIDATE_CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Caps the candidate ids gathered per ingredient; the warning text in candidateIds quotes the
     * same number, so both must change together.
     */
    private static final int MAX_CANDIDATE_IDS = 4096;

    private LeiTagInjectionResolver() {
    }

    /** 当前生效的规则。失败→空规则。 */
    public static TagInjection rules() {
        // 规则读取出错一律降级为空规则，等同于「无注入」。
        try {
            return LeiTagInjectionPack.effectiveRules();
        } catch (Throwable t) {
            // Catching Throwable means even errors during rule loading turn into the empty rule
            // set; degradeOnce gets only the exception's simple class name, not its message.
            LeiReflect.degradeOnce("[LEI] 标签注入规则读取失败（按空规则处理）",
                    t.getClass().getSimpleName());
            return TagInjection.empty();
        }
    }

    /** 当前规则的摘要。 */
    public static String summary() {
        return rules().summary();
    }

    // ---- 诊断统计（仅诊断开启时计数）-----------------------------
    private static final LongAdder MATCH_CALLS = new LongAdder();
    private static final Map<String, LongAdder> TESTED_ITEMS = new ConcurrentHashMap<>();

    /**
     * Copies the live counters into a TreeMap, so callers get a snapshot sorted by item id that
     * later counting does not change.
     */
    public static Map<String, Long> testedItems() {
        Map<String, Long> out = new TreeMap<>();
        TESTED_ITEMS.forEach((k, v) -> out.put(k, v.sum()));
        return out;
    }

    private static final Map<String, LongAdder> HITS = new ConcurrentHashMap<>();

    public static Map<String, Long> hits() {
        Map<String, Long> out = new TreeMap<>();
        HITS.forEach((k, v) -> out.put(k, v.sum()));
        return out;
    }

    public static long matchCalls() { return MATCH_CALLS.sum(); }

    /**
     * DIAG_APPLE is not cleared here, so once apple logging has reached its limit it stays stopped
     * after a reset.
     */
    public static void resetDiagnostics() {
        MATCH_CALLS.reset();
        TESTED_ITEMS.clear();
        HITS.clear();
        CANDIDATE_CACHE.clear(); // 顺带清原料候选缓存
    }

    /**
     * 判定 {@code stack} 是否应被 {@code ing} 的标签注入命中。
     *
     * <p>空值 / 注入未启用 / 物品无标签 → false。</p>
     */
    public static boolean matches(Ingredient ing, ItemStack stack) {
        boolean diag = LeiDiag.enabled();
        if (diag) {
            MATCH_CALLS.increment();
            // Counting happens before the argument checks below, so calls that end up returning
            // false are still counted; any failure while looking up the id is logged and ignored.
            try { ResourceLocation rl = BuiltInRegistries.ITEM.getKey(stack.getItem()); if (rl != null) TESTED_ITEMS.computeIfAbsent(rl.toString(), k -> new LongAdder()).increment(); } catch (Throwable ignored) { LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString()); }
        }
        TagInjection inj = rules();
        // Rules are fetched on every call, so a rule change applies at once without clearing any
        // cache.
        if (!inj.isEnabled() || ing == null || stack == null || stack.isEmpty()) return false;
        // 物品没有 LEI 标签则不可能满足任何注入规则。
        Set<String> leiTags = new LinkedHashSet<>(LeiMetaEngine.tagsOf(stack));
        if (leiTags.isEmpty()) return false;
        // Logs only while DIAG_APPLE is below 3, giving a few sample traces of how an apple is
        // tested without flooding the log.
        if (diag && stack.is(Items.APPLE) && DIAG_APPLE.get() < 3) {
            DIAG_APPLE.incrementAndGet();
            LeiDiag.info("[LEI] 苹果被测试：ingredient={} 候选id={}",
                    ing.getClass().getSimpleName(), candidateIds(ing));
        }
        // The first satisfying candidate wins, in getItems() order: with candidates
        // [minecraft:iron_ingot, minecraft:gold_ingot] and a rule satisfied by iron_ingot,
        // gold_ingot is never tested.
        for (String candidateId : candidateIds(ing)) {
            if (inj.satisfies(candidateId, leiTags)) {
                // Hits are counted under the tested stack's item id, not under the candidate id
                // that matched.
                if (diag) { try { ResourceLocation rl = BuiltInRegistries.ITEM.getKey(stack.getItem()); if (rl != null) HITS.computeIfAbsent(rl.toString(), k -> new LongAdder()).increment(); } catch (Throwable ignored) { LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString()); } }
                return true;
            }
        }
        return false;
    }

    private static final AtomicInteger DIAG_APPLE = new AtomicInteger();

    private static Set<String> candidateIds(Ingredient ing) {
        Set<String> cached = CANDIDATE_CACHE.get(ing);
        // A cache hit returns the stored set itself, so callers must not modify it.
        if (cached != null) return cached;
        Set<String> out = new LinkedHashSet<>();
        try {
            ItemStack[] items = ing.getItems();
            if (items != null) {
                for (ItemStack s : items) {
                    // Null and empty stacks are skipped, and the set removes duplicates, so an
                    // item listed in several stacks contributes one id.
                    if (s == null || s.isEmpty()) continue;
                    ResourceLocation rl = BuiltInRegistries.ITEM.getKey(s.getItem());
                    if (rl != null) out.add(rl.toString());
                    // Checked after adding, so the set stops at exactly MAX_CANDIDATE_IDS entries.
                    if (out.size() >= MAX_CANDIDATE_IDS) {
                        LeiReflect.degradeOnce("标签注入补判候选 id", "单个 Ingredient 候选超过 4096 个，其余不再参与补判");
                        break;
                    }
                }
            }
        } catch (Throwable ignored) {
            // 出错时保留并缓存已收集到的候选。
            LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString());
        }
        // Empty and truncated sets are cached too, and are reused until the ingredient is
        // collected or resetDiagnostics runs.
        CANDIDATE_CACHE.put(ing, out);
        return out;
    }
}
