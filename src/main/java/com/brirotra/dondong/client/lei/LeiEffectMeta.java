/*
 * Collects the status effects an item stack carries through its potion-contents and
 * suspicious-stew components, and maps each effect to the LEI tags recorded for it via LeiTags,
 * excluding mirrored tags. effectsOf enumerates at most 16 holders, refOf turns a registered
 * holder into an "effect" ItemRef, and carriedTags combines the two. Failures return empty results
 * and are reported through degrade, which logs each distinct cause once, for up to 16 distinct
 * causes.
 */
package com.brirotra.dondong.client.lei;

import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.api.LeiTags;
import com.brirotra.dondong.lei.data.ItemRef;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.SuspiciousStewEffects;

/**
 * 物品携带的状态效果（药水效果 / 迷之炖菜）→ 其已登记的 LEI 状态标签。
 * <p>
 * 状态效果取自原版 PotionContents / SuspiciousStewEffects 数据组件；
 * 镜像标签（见 {@link LeiNativeMetaSource#isMirroredTag}）被排除。
 * <p>
 * 失败时降级为空结果，并按去重键一次性记录诊断、不刷屏。
 */
public final class LeiEffectMeta {

    /** 单物品状态枚举上限。 */
    private static final int EFFECT_LIMIT = 16;

    /** 一次性降级诊断去重 · 按 where+异常类名+消息键（不刷屏）。 */
    private static final Set<String> DEGRADED = new LinkedHashSet<>();

    private LeiEffectMeta() {
    }

    /**
     * 物品携带状态的 LEI 标签。无状态 / 失败降级 → 空集。
     */
    public static Set<String> carriedTags(ItemStack stack) {
        List<Holder<MobEffect>> effects = effectsOf(stack);
        // The empty result is an immutable set, so callers must not add to it.
        if (effects.isEmpty()) return Set.of();
        // Tags keep effect order and then per-effect order; tags shared by several effects appear
        // once.
        Set<String> out = new LinkedHashSet<>();
        try {
            for (Holder<MobEffect> effect : effects) {
                ItemRef ref = refOf(effect);
                // Holders without a registry key produce no ref and are skipped.
                if (ref == null) continue;
                for (String tag : LeiTags.tagsOf(ref)) {
                    if (tag != null && !LeiNativeMetaSource.isMirroredTag(tag)) out.add(tag);
                }
            }
        } catch (Throwable t) {
            // Any failure discards the tags gathered so far and returns an empty set.
            degrade("效果标签查询失败", t);
            return Set.of();
        }
        return out;
    }

    /** 是否带状态效果。 */
    public static boolean hasEffects(ItemStack stack) {
        // Uses the same enumeration, so a failing enumeration reads as "no effects".
        return !effectsOf(stack).isEmpty();
    }

    /** 枚举状态 holder · 药水 + 迷之炖菜；任一步失败 → 空。 */
    private static List<Holder<MobEffect>> effectsOf(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return List.of();
        List<Holder<MobEffect>> out = new ArrayList<>();
        try {
            PotionContents contents = stack.get(DataComponents.POTION_CONTENTS);
            if (contents != null) {
                // Potion effects are taken first and stew effects after them under one shared cap;
                // a potion with 16 effects leaves no room for stew effects.
                for (MobEffectInstance instance : contents.getAllEffects()) {
                    Holder<MobEffect> holder = (instance == null) ? null : instance.getEffect();
                    if (holder != null && out.size() < EFFECT_LIMIT) out.add(holder);
                }
            }
            SuspiciousStewEffects stew = stack.get(DataComponents.SUSPICIOUS_STEW_EFFECTS);
            if (stew != null) {
                for (SuspiciousStewEffects.Entry entry : stew.effects()) {
                    if (entry != null && entry.effect() != null && out.size() < EFFECT_LIMIT) out.add(entry.effect());
                }
            }
        } catch (Throwable t) {
            degrade("效果枚举失败", t);
            return List.of();
        }
        return out;
    }

    /** 状态 holder → ItemRef（类型 {@code effect}，路径为效果 id）· 无注册键 → null。 */
    public static ItemRef refOf(Holder<MobEffect> effect) {
        // Example: a holder keyed minecraft:speed maps to ItemRef("effect", "minecraft:speed",
        // "").
        return effect == null ? null
                : effect.unwrapKey().map(key -> ItemRef.of("effect", key.location().toString(), "")).orElse(null);
    }

    /**
     * 降级 · 一次性诊断（去重、不刷屏）。
     */
    private static void degrade(String where, Throwable cause) {
        // The key includes the exception message, so the same exception type with different
        // messages counts as distinct causes.
        String key = where + " | " + cause.getClass().getName() + ":" + cause.getMessage();
        synchronized (DEGRADED) {
            // Once 16 keys are stored, new causes are no longer logged; add returns false for a
            // repeated key.
            if (DEGRADED.size() >= 16 || !DEGRADED.add(key)) return; // 已诊断过 / 上限 · 不刷屏
        }
        // Logging happens outside the synchronized block, so the lock is held only for the set
        // update.
        LazyEnoughItems.LOGGER.warn("[LEI降级] 状态效果{}，已跳过：{}", where, key);
    }
}
