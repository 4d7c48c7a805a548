/*
 * When lei.probe.dictdump is set, resolves every target of every entry in the effective dictionary
 * to item IDs and writes a JSON draft to the server directory. resolve turns each target into the
 * members of the same-named tag plus the same-named item. runAndLog lists these per target and as
 * a de-duplicated union, and adds a separate map of all c: namespace item tags. Lookup errors
 * inside resolve or the c: scan are swallowed and only shorten the lists. Any other failure,
 * including the file write, is logged as a warning and never thrown.
 */
package com.brirotra.dondong.client.lei;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.common.io.LeiJsonIo;
import com.brirotra.dondong.lei.inject.LeiDictionary;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * 【开发工具】导出词典每个落地目标的物品 ID 成员候选，供人工整理进 {@code dictionary.json} 的 members。
 *
 * <p>用法：设 JVM 开关 {@code -Dlei.probe.dictdump=true}，运行时把结果写到
 * {@code <服务器目录>/lei-dict-draft.json}，再把 byTarget/union 里需要的 ID 挑进词典。
 */
public final class LeiDictGen {
    private static final LeiDebugFlag DEBUG = new LeiDebugFlag("lei.probe.dictdump");
    private static final String FILE_NAME = "lei-dict-draft.json";

    private LeiDictGen() {
    }

    public static boolean enabled() {
        return DEBUG.enabled();
    }

    public static void runAndLog(MinecraftServer server) {
        if (!enabled()) {
            return;
        }
        try {
            LeiDictionary dict = LeiDictionaryLoader.effective();
            JsonObject root = new JsonObject();
            root.addProperty("note", "开发工具导出：每个词典的落地目标现有成员（候选，需人工整理进 dictionary.json.members）");
            JsonArray arr = new JsonArray();
            for (LeiDictionary.Entry e : dict.entries()) {
                JsonObject o = new JsonObject();
                o.addProperty("lei", e.lei());
                o.addProperty("name", e.displayNameZh());
                // 落地目标
                JsonArray targets = new JsonArray();
                e.targets().forEach(targets::add);
                o.add("targets", targets);
                // 按目标分组的成员候选（同样的 id 可在多个目标下重复出现）
                JsonObject byTarget = new JsonObject();
                // The LinkedHashSet keeps first-seen order across targets and drops repeats. For
                // example, targets resolving to [a, b] and [b, c] give a union of [a, b, c].
                Set<String> union = new LinkedHashSet<>();
                for (String t : e.targets()) {
                    JsonArray members = new JsonArray();
                    for (String id : resolve(t)) {
                        members.add(id);
                        union.add(id);
                    }
                    byTarget.add(t, members);
                }
                o.add("byTarget", byTarget);
                // 并集（去重）
                JsonArray uni = new JsonArray();
                union.forEach(uni::add);
                o.add("union", uni);
                arr.add(o);
            }
            root.add("entries", arr);
            // c: 命名空间下的物品标签成员（tag → 物品 ID）
            JsonObject cTags = new JsonObject();
            // An error while reading the tag list keeps whatever c: tags were added before it.
            try {
                for (var pair : BuiltInRegistries.ITEM.getTags().toList()) {
                    String tagId = pair.getFirst().location().toString();
                    if (!tagId.startsWith("c:")) {
                        continue;
                    }
                    JsonArray members = new JsonArray();
                    for (var h : pair.getSecond()) {
                        // Null and air holders are skipped so they never appear as members.
                        if (h.value() == null || h.value() == Items.AIR) {
                            continue;
                        }
                        net.minecraft.resources.ResourceLocation key = BuiltInRegistries.ITEM.getKey(h.value());
                        if (key != null) {
                            members.add(key.toString());
                        }
                    }
                    cTags.add(tagId, members);
                }
            } catch (Throwable ignored) {
            }
            root.add("cTags", cTags);
            // Files.writeString with default options creates the file or truncates an existing
            // draft of the same name.
            Path out = server.getServerDirectory().resolve(FILE_NAME);
            Files.writeString(out, LeiJsonIo.GSON.toJson(root), StandardCharsets.UTF_8);
            LazyEnoughItems.LOGGER.info("[LEI] 词典成员候选已导出：{} 个词典 → {}", dict.size(), out);
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI] 词典成员候选导出失败：{}", t.toString());
        }
    }

    /** 把一个落地目标解析为物品 ID 集合：同名标签的成员，加上同名单品（若存在）。保留注册表顺序。 */
    private static Set<String> resolve(String target) {
        Set<String> out = new LinkedHashSet<>();
        // A target that does not parse as a resource location gives an empty set.
        ResourceLocation rl = ResourceLocation.tryParse(target);
        if (rl == null) {
            return out;
        }
        // 先当作标签 ID 解析
        try {
            // A missing tag gives an empty Optional, so that target adds nothing at this step.
            Optional<HolderSet.Named<Item>> set = BuiltInRegistries.ITEM.getTag(ItemTags.create(rl));
            if (set.isPresent()) {
                set.get().forEach(h -> {
                    if (h.value() == null || h.value() == Items.AIR) {
                        return;
                    }
                    ResourceLocation key = BuiltInRegistries.ITEM.getKey(h.value());
                    if (key != null) {
                        out.add(key.toString());
                    }
                });
            }
        } catch (Throwable ignored) {
        }
        // 再当作单品 ID
        try {
            // An unknown ID comes back as air from the defaulted item registry and is excluded.
            // For an ID that names both a tag and an item, the item goes after the tag members, or
            // keeps its earlier place if it was already a member.
            var direct = BuiltInRegistries.ITEM.get(rl);
            if (direct != null && direct != Items.AIR) {
                out.add(rl.toString());
            }
        } catch (Throwable ignored) {
        }
        return out;
    }
}
