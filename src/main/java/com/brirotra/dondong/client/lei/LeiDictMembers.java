/*
 * Resolves a LEI dictionary tag to the Minecraft items it covers, and to candidate items that
 * could still join it. members first asks LeiMetaEngine for item-type refs already carrying the
 * tag, and falls back to the effective dictionary's member list only when that yields nothing;
 * iconOf and count are built on members. candidates expands the first dictionary target that
 * resolves to any item through tagMembers, then removes current members and items whose authority
 * record dropped this tag. Each lookup stage catches throwables and logs a warning, so callers get
 * a possibly empty list rather than an exception.
 */
package com.brirotra.dondong.client.lei;

import com.brirotra.dondong.lei.authority.LeiAuthority;
import com.brirotra.dondong.lei.data.ItemRef;
import com.brirotra.dondong.lei.inject.LeiDictionary;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.slf4j.LoggerFactory;

/**
 * 词典成员解析：词典条目 → 其框定的 MC 物品（成员）。词典内容来自
 * {@link LeiDictionaryLoader#effective()}，其 MC 物品 id 经注册表解析。
 */
public final class LeiDictMembers {

    private LeiDictMembers() {
    }

    /**
     * LEI 词典标签条目 → 其成员物品列表（去重、保持顺序）。<br>
     * 1) <b>运行时反查</b> {@link LeiMetaEngine#refsByTag}：把已认领该标签的 item 类 ItemRef 转回 MC 物品。<br>
     * 2) 若反查为空，<b>词典直读兜底</b> {@link LeiDictionary#membersOf}。<br>
     * 空白标签返回空。
     */
    public static List<ItemStack> members(String leiTag) {
        // The result is a fresh mutable list; null or blank tags return it empty.
        List<ItemStack> out = new ArrayList<>();
        if (leiTag == null || leiTag.isBlank()) return out;
            // The insertion-ordered set removes duplicate items across refs but keeps first-seen
            // order, so iconOf picks a stable first member.
            Set<Item> seen = new LinkedHashSet<>();
            try {
                // 运行时反查：取已认领该标签的物品 id → 其 MC 物品
            for (ItemRef ref : LeiMetaEngine.refsByTag(leiTag)) {
                    // Only refs of type "item" are converted, and other ref types are ignored
                    // here; paths that do not parse as a resource location are skipped.
                    if (ref != null && "item".equals(ref.type())) {
                        ResourceLocation rl = ResourceLocation.tryParse(ref.path());
                    if (rl == null) continue;
                    // The item registry returns air for unknown ids, so the air check drops ids
                    // that do not exist in the current environment.
                    Item item = BuiltInRegistries.ITEM.get(rl);
                    if (item != null && item != Items.AIR) seen.add(item);
                    }
                }
            } catch (Throwable ignored) {
                LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString());
            }
            // The dictionary fallback runs only when the runtime lookup found nothing, so a tag
            // with even one claimed item ignores the dictionary's static member list.
            if (seen.isEmpty()) {
                try {
                    // 词典直读兜底
                for (String member : LeiDictionaryLoader.effective().membersOf(leiTag)) {
                        ResourceLocation rl = ResourceLocation.tryParse(member);
                    if (rl == null) continue;
                    Item item = BuiltInRegistries.ITEM.get(rl);
                    if (item != null && item != Items.AIR) seen.add(item);
                    }
                } catch (Throwable ignored) {
                    LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString());
                }
            }
            // Each member becomes a single-count stack, in set order.
            for (Item it : seen) out.add(new ItemStack(it));
        return out;
    }

    /** 该词典组图标：首成员；无成员回退命名牌。 */
    public static ItemStack iconOf(String leiTag) {
        List<ItemStack> m = members(leiTag);
        // Example: a tag with no resolvable members yields a name tag stack; otherwise the first
        // member in first-seen order is returned.
        return m.isEmpty() ? new ItemStack(Items.NAME_TAG) : m.get(0);
    }

    /** 该词典组成员数。 */
    public static int count(String leiTag) {
        // Recomputes the full member list on every call; nothing is cached here.
        return members(leiTag).size();
    }

    /**
     * 该词典组的<b>未选候选</b>：首个框取得出物品的词典条目 target 的全成员，
     * 去掉已在 {@link #members} 的、以及被 {@code removedTagsOf} 去掉本标签的物品。
     * 非词典标签 / 无 target 框取得出 → 空。
     */
    public static List<ItemStack> candidates(String leiTag) {
        List<ItemStack> out = new ArrayList<>();
        if (leiTag == null || leiTag.isBlank()) return out;
        try {
            // Reads the authority-overlaid dictionary, so user overrides already shape the entry
            // and its targets.
            var entry = LeiDictionaryLoader.effective().entry(leiTag);
            if (entry == null) return out; // 非词典标签无候选
            Set<Item> have = new LinkedHashSet<>();
            // Empty stacks are skipped so they never hide a real candidate.
            for (ItemStack s : members(leiTag)) if (!s.isEmpty()) have.add(s.getItem());
            LeiAuthority auth = LeiAuthorityStore.effectiveAuthority();
            // Example: with targets [t1, t2], if t1 resolves to nothing and t2 to {A, B, C} with A
            // already a member, the result is [B, C], and any later target is never consulted.
            for (String target : entry.targets()) {
                Set<Item> tagItems = tagMembers(target);
                if (tagItems.isEmpty()) continue;
                for (Item it : tagItems) {
                    if (have.contains(it)) continue;                 // 已成员不算候选
                    try {
                        ResourceLocation id = BuiltInRegistries.ITEM.getKey(it);
                        // If the removed-tag lookup throws, the warning is logged and the item is
                        // still added as a candidate.
                        if (id != null && auth.removedTagsOf(id.toString()).contains(leiTag)) continue; // 用户去掉本标签
                    } catch (Throwable ignored) {
                        LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString());
                    }
                    out.add(new ItemStack(it));
                }
                // Stops after the first target that produced items, even if every one of them was
                // filtered out.
                break; // 取首个框取得出的 target
            }
        } catch (Throwable ignored) {
            LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString());
        }
        return out;
    }

    /** 把一个目标（MC 物品 id 或 tag id）框取成物品集；空集=该 target 无成员（试下一个）。 */
    private static Set<Item> tagMembers(String target) {
        Set<Item> out = new LinkedHashSet<>();
        ResourceLocation rl = ResourceLocation.tryParse(target);
        if (rl == null) return out;
        try {
            // The target is first treated as an item tag id; each bound item other than air is
            // collected in tag order.
            Optional<HolderSet.Named<Item>> set = BuiltInRegistries.ITEM.getTag(ItemTags.create(rl));
            if (set.isPresent()) set.get().forEach(h -> {
                if (h.value() != null && h.value() != Items.AIR) out.add(h.value());
            });
        } catch (Throwable ignored) {
            LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString());
        }
        // Only when the tag lookup gave nothing is the same id tried as a plain item, so a target
        // naming both a tag and an item resolves to the tag.
        if (out.isEmpty()) { // 目标本身是个物品 id（air 除外）→ 自身
            try {
                Item direct = BuiltInRegistries.ITEM.get(rl);
                if (direct != null && direct != Items.AIR) out.add(direct);
            } catch (Throwable ignored) {
                LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString());
            }
        }
        return out;
    }
}
