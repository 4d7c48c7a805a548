/*
 * Feeds the effective dictionary's member lists into the metadata pipeline as a MOD-kind source
 * with priority 50. Each member id that resolves to a registered, non-air item becomes an "item"
 * ItemRef tagged with its entry's lei tag. available reports false for an empty dictionary, and
 * load returns early in that case. The counts of added and unresolved members are logged once per
 * load.
 */
package com.brirotra.dondong.client.lei;

import com.brirotra.dondong.lei.data.ItemRef;
import com.brirotra.dondong.lei.data.MetaEntry;
import com.brirotra.dondong.lei.inject.LeiDictionary;
import com.brirotra.dondong.lei.source.MetaSink;
import com.brirotra.dondong.lei.source.MetaSource;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * 词典成员种子：把生效词典（{@link LeiDictionaryLoader#effective()}）条目的 {@code members}
 * 记为 {@code ItemRef -> {lei 标签}} 的 MOD 源事实。
 * <p>
 * 纯数据驱动：按词典给出的 id→item，不做关键词/名字猜测。
 */
public final class LeiDictionarySource implements MetaSource {

    @Override
    public String id() {
        return "dictionary";
    }

    @Override
    public MetaEntry.SourceKind kind() {
        return MetaEntry.SourceKind.MOD;
    }

    @Override
    public int priority() {
        return 50;
    }

    @Override
    public boolean available() {
        // Each call goes through effective(), which may rebuild the overlay if the authority
        // fingerprint changed.
        return !LeiDictionaryLoader.effective().isEmpty();
    }

    @Override
    public void load(MetaSink sink) {
        LeiDictionary dict = LeiDictionaryLoader.effective();
        if (dict.isEmpty()) return;
        int added = 0;
        int missing = 0;
        for (LeiDictionary.Entry e : dict.entries()) {
            for (String member : e.members()) {
                // Unparseable ids and unregistered ids both count as missing.
                ResourceLocation rl = ResourceLocation.tryParse(member);
                if (rl == null) {
                    missing++;
                    continue;
                }
                Item item = BuiltInRegistries.ITEM.get(rl);
                if (item == null || item == Items.AIR) {
                    missing++; // 词典内含当前环境不存在的 id，跳过
                    continue;
                }
                // The ref uses the normalized id, so "stone" is stored as "minecraft:stone".
                ItemRef ref = ItemRef.of("item", rl.toString(), "");
                // One call per member; an item listed under two entries gets two separate addTags
                // calls.
                sink.addTags(ref, List.of(e.lei()));
                added++;
            }
        }
        // Example: with 10 members of which 2 are unknown, the log shows 8 pairings plus a suffix
        // naming 2 missing ids; the suffix is empty when nothing is missing.
        LeiDiag.info("[LEI] 词典成员：{} 条物品-词典归属（{} 个词典{}）",
                added, dict.size(),
                missing > 0 ? String.format("，%d 个成员 id 在当前环境不存在", missing) : "");
    }
}
