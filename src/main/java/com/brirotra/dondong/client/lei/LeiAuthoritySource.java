/*
 * Feeds the metadata patches of the currently effective authority into a MetaSink, as a
 * PLAYER-kind source with that kind's default priority. It reports itself available only while the
 * effective authority is not empty. Patches whose anchor fails ItemRef.parse are skipped. A
 * non-blank description replaces the existing one for any ref; tag removals and additions apply
 * only to refs whose type is not "item".
 */
package com.brirotra.dondong.client.lei;

import com.brirotra.dondong.lei.authority.LeiAuthority;
import com.brirotra.dondong.lei.data.ItemRef;
import com.brirotra.dondong.lei.data.MetaEntry;
import com.brirotra.dondong.lei.source.MetaSink;
import com.brirotra.dondong.lei.source.MetaSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 授权包元数据源：把当前生效授权中的元数据补丁投入索引。
 */
public final class LeiAuthoritySource implements MetaSource {

    @Override
    public String id() {
        return "authority";
    }

    @Override
    public MetaEntry.SourceKind kind() {
        return MetaEntry.SourceKind.PLAYER;
    }

    @Override
    public int priority() {
        return MetaSource.defaultPriority(MetaEntry.SourceKind.PLAYER);
    }

    @Override
    public boolean available() {
        return !LeiAuthorityStore.effectiveAuthority().isEmpty();
    }

    @Override
    public void load(MetaSink sink) {
        for (LeiAuthority.MetaPatch p : LeiAuthorityStore.effectiveAuthority().metaPatches()) {
            ItemRef ref = ItemRef.parse(p.anchor());
            if (ref == null) {
                continue;
            }
            String desc = p.desc();
            // A null or blank desc leaves the existing description unchanged.
            if (desc != null && !desc.isBlank()) {
                // 授权描述整体替换已有描述，而非追加
                sink.clearDesc(ref);
                sink.merge(ref, entry(ref, desc));
            }
            // 物品条目只接受描述补丁，不改标签
            if ("item".equals(ref.type())) {
                continue;
            }
            // Removals are sent to the sink before additions.
            for (String tag : p.remove()) {
                sink.clearTag(ref, tag);
            }
            if (!p.add().isEmpty()) {
                sink.addTags(ref, p.add());
            }
        }
    }

    private static MetaEntry entry(ItemRef ref, String desc) {
        // The entry carries only the description lines; every other collection is empty, and 1 is
        // passed as given.
        return new MetaEntry(ref, "", "", lines(desc), Set.of(), Map.of(),
                List.of(), List.of(), List.of(), 1, Set.of());
    }

    private static List<String> lines(String desc) {
        List<String> out = new ArrayList<>();
        // The split uses \R, so any line-break style works; lines are trimmed and empty ones
        // dropped, e.g. "a\r\n\n  b " becomes ["a", "b"].
        for (String line : desc.split("\\R")) {
            String t = line.trim();
            if (!t.isEmpty()) {
                out.add(t);
            }
        }
        return out;
    }
}
