/*
 * Builds a multi-line diagnostic report by running the LEI metadata engine through a fixed series
 * of probes, one or more report lines each. Probes check engine counters before and after a
 * rebuild, fixed vanilla items (iron ore, oak log, apple, bread), lookups with the engine switched
 * off, a registry sample, the c: namespace tags, the external source stats and a validation of the
 * store. The engine is shared global state: run() rebuilds it twice and flips its enabled flag
 * before restoring it, so calling it changes engine state as well as returning text.
 */
package com.brirotra.dondong.client.lei;

import com.brirotra.dondong.lei.data.ItemRef;
import com.brirotra.dondong.lei.data.MetaEntry;
import com.brirotra.dondong.lei.query.MetaValidation;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** LEI 元数据引擎自检：逐项检查引擎状态、标签、注入来源与校验结果，返回多行文本报告。 */
public final class LeiMetaSelfCheck {

    private LeiMetaSelfCheck() {}

    /**
     * Returns the whole report as one string; each probe appends its lines to the list in order,
     * so the report order matches the probe order.
     */
    public static String run() {
        List<String> lines = new ArrayList<>();
        lines.add("=== LEI 元数据引擎自检（阶段 A）===");
        // Taken before the rebuild below, so comparing this line with the next shows what the
        // rebuild changed in readiness and entry count.
        lines.add("enabled=" + LeiMetaEngine.isEnabled()
                + " ready=" + LeiMetaEngine.isReady()
                + " revision=" + LeiMetaEngine.revision()
                + " entries=" + LeiMetaEngine.size());

        // 重建一次后再检查状态
        LeiMetaEngine.rebuild();
        lines.add("rebuild 后: ready=" + LeiMetaEngine.isReady()
                + " entries=" + LeiMetaEngine.size()
                + " tags=" + LeiMetaEngine.allTags().size());

        // 铁矿石的元数据与镜像标签
        ItemStack ironOre = new ItemStack(Items.IRON_ORE);
        MetaEntry ironMeta = LeiMetaEngine.metaOf(ironOre);
        lines.add("铁矿石: meta=" + (ironMeta != null)
                + " tags=" + (ironMeta == null ? "-" : ironMeta.tags().size()));
        if (ironMeta != null) {
            // Counts the iron ore tags that the native source marks as mirrored, while the sample
            // only shows the first three tags in iteration order.
            int mirrored = 0;
            for (String t : ironMeta.tags()) {
                if (LeiNativeMetaSource.isMirroredTag(t)) {
                    mirrored++;
                }
            }
            lines.add("  镜像标签数=" + mirrored + " 样例=" + ironMeta.tags().stream().limit(3).toList());
        }

        // 橡木原木是否带 tag:minecraft:logs
        ItemStack log = new ItemStack(Items.OAK_LOG);
        boolean hasLogTag = LeiMetaEngine.hasTag(log, "tag:minecraft:logs");
        lines.add("橡木原木带 tag:minecraft:logs = " + hasLogTag);

        // 按标签反查物品
        Collection<ItemRef> byTag = LeiMetaEngine.refsByTag("tag:minecraft:logs");
        lines.add("byTag(tag:minecraft:logs) 命中 " + byTag.size() + " 项");

        // 玩家条目数
        lines.add("玩家条目数=" + LeiPlayerMetaStore.entries().size());

        // 临时关闭开关，确认 metaOf 与 hasAny 均失效，再恢复并重建
        boolean before = LeiMetaEngine.isEnabled();
        // The original flag is captured first so it can be restored. Both lookups must run while
        // the engine is disabled, before the restore. The rebuild afterwards makes the later
        // probes read a freshly built store.
        LeiMetaEngine.setEnabled(false);
        boolean offMeta = LeiMetaEngine.metaOf(ironOre) == null;
        boolean offAny = !LeiMetaEngine.hasAny();
        LeiMetaEngine.setEnabled(before);
        LeiMetaEngine.rebuild();
        lines.add("关闭开关后: metaOf=null " + offMeta + " hasAny=false " + offAny);

        // 采样前 500 个物品，统计有标签的数量
        int sampled = 0;
        int withTags = 0;
        for (Item item : BuiltInRegistries.ITEM) {
            // Air is skipped without being counted, so the sample stops after 500 non-air items,
            // or earlier if the registry is shorter.
            if (item == Items.AIR) {
                continue;
            }
            if (++sampled > 500) {
                break;
            }
            // An item counts only if the bridge gives it a ref and the engine also returns a
            // non-empty tag set for it.
            if (LeiMetaBridge.refOf(new ItemStack(item)) != null
                    && !LeiMetaEngine.tagsOf(new ItemStack(item)).isEmpty()) {
                withTags++;
            }
        }
        lines.add("采样 " + sampled + " 个物品，其中有标签的 " + withTags);

        // 列出注册表中 c: 命名空间的物品标签
        try {
            Set<String> cTags = new TreeSet<>();
            // Each pair holds a tag key and its holder set. Only the key's location is read, and
            // only tags in the "c" namespace are kept. The TreeSet sorts and de-duplicates their
            // paths.
            for (Pair<TagKey<Item>, HolderSet.Named<Item>> pair
                    : BuiltInRegistries.ITEM.getTags().toList()) {
                ResourceLocation loc = pair.getFirst().location();
                if ("c".equals(loc.getNamespace())) {
                    cTags.add(loc.getPath());
                }
            }
            lines.add("--- c: 通用 Tag（" + cTags.size() + " 个）---");
            lines.add(cTags.toString());
        } catch (Throwable t) {
            lines.add("c: Tag 列举失败: " + t);
        }

        // 阶段 B：外部来源统计与苹果、面包的合并结果
        lines.add("--- 阶段 B：注入与覆盖 ---");
        lines.add("mod_json 源: " + LeiModJsonSource.stats());
        lines.add("datapack 源: " + LeiDataPackSource.stats());
        lines.add("数据包文件: " + LeiDataPackSource.listFiles());
        ItemStack apple = new ItemStack(Items.APPLE);
        MetaEntry appleMeta = LeiMetaEngine.metaOf(apple);
        // A null entry means the apple fixture left no entry. Otherwise the name shows whether the
        // replace took effect.
        if (appleMeta != null) {
            lines.add("苹果 name='" + appleMeta.name() + "' (数据包 replace 应覆盖为「LEI 测试苹果」)");
            lines.add("  标签=" + appleMeta.tags());
            lines.add("  属性=" + appleMeta.attrs());
            lines.add("  备注=" + appleMeta.desc());
            lines.add("  来源=" + appleMeta.sources());
        } else {
            lines.add("苹果无元数据（阶段 B 夹具未生效）");
        }
        ItemStack bread = new ItemStack(Items.BREAD);
        MetaEntry breadMeta = LeiMetaEngine.metaOf(bread);
        if (breadMeta != null) {
            lines.add("面包 name='" + breadMeta.name() + "' 标签=" + breadMeta.tags()
                    + " 来源=" + breadMeta.sources());
        } else {
            lines.add("面包无元数据（阶段 B 夹具未生效）");
        }

        // 以注册表中全部物品 id 为已知集合，校验当前存储
        lines.add("--- 校验工具 ---");
        try {
            // Known ids take the form "item:" plus the registry key, for example
            // "item:minecraft:apple", and air is left out.
            Set<String> known = new HashSet<>();
            for (Item item : BuiltInRegistries.ITEM) {
                if (item == Items.AIR) {
                    continue;
                }
                ResourceLocation rl = BuiltInRegistries.ITEM.getKey(item);
                if (rl != null) {
                    known.add("item:" + rl);
                }
            }
            MetaValidation.Report report = MetaValidation.validate(LeiMetaEngine.store(), known);
            // Only the first line of the report text is kept, followed by at most five issues.
            lines.add(report.toText().split("\n")[0]);
            lines.add("  问题样例（前 5 条）:");
            report.issues().stream().limit(5).forEach(i -> lines.add("    " + i));
        } catch (RuntimeException e) {
            lines.add("校验失败: " + e);
        }
        lines.add("=== 自检结束 ===");
        return String.join("\n", lines);
    }
}
