/*
 * Maps a potion to one description line taken from the merged metadata store. A stack's potion
 * contents give a registry key location, which becomes a "potion:"-prefixed anchor looked up in
 * LeiMetaEngine.store(). The first non-blank description line, trimmed, is the result. Registry
 * access prefers the client world and falls back to the server. Failures are caught and passed to
 * degrade, and the caller gets null or an empty list instead.
 */
package com.brirotra.dondong.client.lei;

import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.lei.data.ItemRef;
import com.brirotra.dondong.lei.data.MetaEntry;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;

/**
 * <p>神·药水描述读取器。
 */
public final class LeiPotionMeta {

    private static final String ANCHOR_PREFIX = "potion:";
    /**
     * Failure keys already logged, in insertion order; degrade caps it at 16 entries and
     * synchronizes on it.
     */
    private static final Set<String> DEGRADED = new LinkedHashSet<>();

    private LeiPotionMeta() {
    }

    /**
     * Returns null for a null potion, when neither client nor server registry is reachable, or
     * when the lookup throws.
     */
    public static ResourceLocation idOf(Potion potion) {
        if (potion == null) {
            return null;
        }
        try {
            Registry<Potion> potions = registry();
            return potions == null ? null : potions.getKey(potion);
        } catch (Throwable t) {
            degrade("药水 id 读取失败", t);
            return null;
        }
    }

    public static String descOfResolved(ResourceLocation potionId) {
        if (potionId == null) {
            return null;
        }
        try {
            // For example the id minecraft:swiftness is looked up as the anchor
            // "potion:minecraft:swiftness" with an empty second field.
            MetaEntry entry = LeiMetaEngine.store().get(anchorOf(potionId));
            return firstDesc(entry);
        } catch (Throwable t) {
            degrade("合并视图查询失败", t);
            return null;
        }
    }

    public static List<String> descsOf(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return List.of();
        }
        try {
            PotionContents contents = stack.get(DataComponents.POTION_CONTENTS);
            // Only a holder with a resource key yields an id; a direct holder leaves id null, so
            // descOfResolved returns null.
            ResourceLocation id = contents == null ? null
                    : contents.potion()
                            .flatMap(h -> h.unwrapKey().map(k -> k.location()))
                            .orElse(null);
            String desc = descOfResolved(id);
            // The list holds at most one line; blank results become empty.
            return (desc == null || desc.isBlank()) ? List.of() : List.of(desc);
        } catch (Throwable t) {
            degrade("药水描述枚举失败", t);
            return List.of();
        }
    }

    public static boolean hasDescription(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }

        // A stack without potion contents is rejected before any store lookup.
        if (!stack.has(DataComponents.POTION_CONTENTS)) {
            return false;
        }
        return !descsOf(stack).isEmpty();
    }

    public static int builtinSize() {
        return LeiBuiltinDescs.size("/assets/lazy_enough_items/lei/potion_desc.json");
    }

    private static ItemRef anchorOf(ResourceLocation potionId) {
        return new ItemRef(ANCHOR_PREFIX + potionId, "");
    }

    private static String firstDesc(MetaEntry entry) {
        if (entry == null) {
            return null;
        }
        // Null and blank lines are skipped, so a desc of "", "  Fast  " yields "Fast"; all-blank
        // yields null.
        for (String line : entry.desc()) {
            if (line != null && !line.isBlank()) {
                return line.trim();
            }
        }
        return null;
    }

    // 优先使用客户端世界的注册表，取不到时退回服务端注册表
    static Registry<Potion> registry() {
        try {
            ClientLevel level = Minecraft.getInstance().level;
            if (level != null) {
                // registryOrThrow throws when the registry is absent; the catch logs it and the
                // server registry is tried next.
                Registry<Potion> local = level.registryAccess().registryOrThrow(Registries.POTION);
                if (local != null) {
                    return local;
                }
            }
        } catch (Throwable t) {
            degrade("药水注册表读取失败（客机世界）", t);
        }
        try {
            RegistryAccess access = LeiNativeMetaSource.serverRegistryAccess();
            return access == null ? null : access.registryOrThrow(Registries.POTION);
        } catch (Throwable t) {
            degrade("药水注册表读取失败（服务端）", t);
            return null;
        }
    }

    private static void degrade(String where, Throwable cause) {
        // The key includes the exception class and message, so the same place failing with a
        // different message counts as a new entry.
        String key = where + " | " + cause.getClass().getName() + ":" + cause.getMessage();
        synchronized (DEGRADED) {
            // A key already present is never logged again, and once 16 keys are stored no further
            // failure is logged; logging happens outside the lock.
            if (DEGRADED.size() >= 16 || !DEGRADED.add(key)) {
                return;
            }
        }
        LazyEnoughItems.LOGGER.warn("[LEI降级] 药水描述{}，已跳过：{}", where, key);
    }
}
