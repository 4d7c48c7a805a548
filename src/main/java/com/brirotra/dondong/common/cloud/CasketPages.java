/*
 * Models casket pages as a snapshot made of a numbering counter and an ordered list of pages, each
 * with an id, name, icon id and list of item ids. It also provides the stream codec that moves a
 * snapshot over the network. The encoder writes fields in exactly the order the decoder reads
 * them. The decoder bounds every number it reads, so a malformed buffer cannot ask for negative or
 * huge list sizes.
 */
package com.brirotra.dondong.common.cloud;

import com.google.gson.Gson;
import com.brirotra.dondong.common.io.LeiJsonIo;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * 「匣藏」分页的数据模型与网络序列化。分页 = id + 自定义名称 + 图标 + 物品 id 列表。
 *
 * <p>STREAM 读取时按 MAX_PAGES / MAX_PAGE_ITEMS 截断计数。
 */
public final class CasketPages {

    public static final Gson GSON = LeiJsonIo.GSON;

    /** 最大分页数 / 每页最大物品数（防脏数据）。 */
    public static final int MAX_PAGES = 500;
    public static final int MAX_PAGE_ITEMS = 16_384;

    private CasketPages() {}

    /** 一页匣藏。 {@code items} = 物品 id 列表。 */
    public record Page(String id, String name, String iconId, List<String> items) {}

    /** 全量快照：分页计数 + 全部分页。 */
    public record Snapshot(int nextNumber, List<Page> pages) {
        /**
         * Numbering starts at 1, the same lower bound the decoder enforces on nextNumber.
         */
        public static Snapshot empty() { return new Snapshot(1, new ArrayList<>()); }
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, Snapshot> STREAM = StreamCodec.of(
            (buf, s) -> {
                buf.writeVarInt(s.nextNumber);
                // Each list is preceded by its var-int size so the reader knows how many entries
                // follow.
                buf.writeVarInt(s.pages.size());
                for (Page p : s.pages) {
                    buf.writeUtf(p.id);
                    buf.writeUtf(p.name);
                    buf.writeUtf(p.iconId);
                    buf.writeVarInt(p.items.size());
                    for (String it : p.items) buf.writeUtf(it);
                }
            },
            buf -> {
                // nextNumber is held within 1 to MAX_PAGES + 1, so a value of 0 reads as 1 and 900
                // reads as 501.
                int next = Math.max(1, Math.min(buf.readVarInt(), MAX_PAGES + 1));
                // A negative page count becomes 0 and 800 becomes 500 before the list is
                // pre-sized.
                int n = Math.max(0, Math.min(buf.readVarInt(), MAX_PAGES));
                List<Page> pages = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    String id = buf.readUtf();
                    String name = buf.readUtf();
                    String iconId = buf.readUtf();
                    // The same clamping applies per page: a count of 20,000 reads as 16,384 items.
                    int m = Math.max(0, Math.min(buf.readVarInt(), MAX_PAGE_ITEMS));
                    List<String> items = new ArrayList<>(m);
                    for (int j = 0; j < m; j++) items.add(buf.readUtf());
                    pages.add(new Page(id, name, iconId, items));
                }
                return new Snapshot(next, pages);
            });
}
