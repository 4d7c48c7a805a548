/*
 * Encodes and decodes the capture tab delta packet: a version, changed entries, removed keys, two
 * ints and the summoned ids, written and read in that fixed order. Each list is a VarInt count
 * followed by its items; a null list is written as count 0 and decodes as an empty list. Null
 * entry strings are written as empty strings. On decode only an empty key turns back into null,
 * while empty entityId, nbt and note stay empty. biomeId carries a presence flag, so null survives
 * the round trip. Decoded list capacities are passed through CloudData.prealloc.
 */
package com.brirotra.dondong.common.cloud;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Capture TAB 增量同步的 StreamCodec。
 *
 * <p>upserts（变更/新增）+ removedKeys（移除）+ summoned <b>同包</b>一次下发。</p>
 *
 * <p>upserts / removedKeys / summoned 各自用独立 length-prefixed 列表段（VarInt 计数），解码端不靠包长边界。</p>
 */
public final class CaptureDeltaCodec {

    private CaptureDeltaCodec() {}

    // ── upserts / removedKeys ──

    public static final StreamCodec<RegistryFriendlyByteBuf, CloudData.CaptureEntry> ENTRY_STREAM =
        StreamCodec.of(CaptureDeltaCodec::encodeEntry, CaptureDeltaCodec::decodeEntry);

    /**
     * The standalone list codecs reuse the same helpers as the payload, so a list has the same
     * bytes on its own or inside a delta.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, List<CloudData.CaptureEntry>> ENTRY_LIST_STREAM =
        StreamCodec.of(CaptureDeltaCodec::encodeEntries, CaptureDeltaCodec::decodeEntries);

    public static final StreamCodec<RegistryFriendlyByteBuf, List<String>> KEY_LIST_STREAM =
        StreamCodec.of(CaptureDeltaCodec::encodeKeys, CaptureDeltaCodec::decodeKeys);

    // ── 单包 payload（upserts + removedKeys + summoned + 元数据 version）──

    /**
     * 增量 delta 包：<br>
     * {@code upserts}：本次新增/变更的捕获条目；{@code removedKeys}：本次移除的条目 key；
     * {@code maxEntries}：条目上限；{@code range}：范围；{@code summoned}：当前召唤中的条目。
     */
    public record CaptureDeltaPayload(long version,
                                      List<CloudData.CaptureEntry> upserts,
                                      List<String> removedKeys,
                                      int maxEntries, int range,
                                      List<Integer> summoned) implements CustomPacketPayload {

        public static final Type<CaptureDeltaPayload> TYPE =
            new Type<>(CapturePackets.CAPTURE_DELTA_ID);

        public static final StreamCodec<RegistryFriendlyByteBuf, CaptureDeltaPayload> CODEC =
            StreamCodec.of(CaptureDeltaCodec::encodePayload, CaptureDeltaCodec::decodePayload);

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    private static void encodePayload(RegistryFriendlyByteBuf buf, CaptureDeltaPayload p) {
        // Field order here must match decodePayload exactly; there are no field tags, so a swap
        // would misread every later field.
        buf.writeVarLong(p.version());
        // upserts（length-prefixed）
        encodeEntries(buf, p.upserts());
        // removedKeys（length-prefixed String）
        encodeKeys(buf, p.removedKeys());
        buf.writeVarInt(p.maxEntries());
        buf.writeVarInt(p.range());
        // summoned（length-prefixed VarInt）
        var summoned = p.summoned();
        // Null summoned is sent as count 0 and arrives as an empty list.
        buf.writeVarInt(summoned == null ? 0 : summoned.size());
        if (summoned != null) for (int i : summoned) buf.writeVarInt(i);
    }

    private static CaptureDeltaPayload decodePayload(RegistryFriendlyByteBuf buf) {
        long version = buf.readVarLong();
        List<CloudData.CaptureEntry> upserts = decodeEntries(buf);
        List<String> removed = decodeKeys(buf);
        int maxEntries = buf.readVarInt();
        int range = buf.readVarInt();
        int n = buf.readVarInt();
        // The declared count drives the loop, while the initial capacity goes through
        // CloudData.prealloc.
        List<Integer> summoned = new ArrayList<>(CloudData.prealloc(n));
        for (int i = 0; i < n; i++) summoned.add(buf.readVarInt());
        return new CaptureDeltaPayload(version, upserts, removed, maxEntries, range, summoned);
    }

    // ── upserts ──

    private static void encodeEntries(RegistryFriendlyByteBuf buf, List<CloudData.CaptureEntry> list) {
        int size = list == null ? 0 : list.size();
        buf.writeVarInt(size);
        for (int i = 0; i < size; i++) encodeEntry(buf, list.get(i));
    }

    private static List<CloudData.CaptureEntry> decodeEntries(RegistryFriendlyByteBuf buf) {
        int n = buf.readVarInt();
        List<CloudData.CaptureEntry> out = new ArrayList<>(CloudData.prealloc(n));
        for (int i = 0; i < n; i++) out.add(decodeEntry(buf));
        return out;
    }

    /**
     * 单条捕获条目的编码；null 字符串写为空串，biomeId 以布尔前缀标记是否存在。
     */
    private static void encodeEntry(RegistryFriendlyByteBuf buf, CloudData.CaptureEntry e) {
        buf.writeUtf(e.key() == null ? "" : e.key());
        buf.writeUtf(e.entityId() == null ? "" : e.entityId());
        // The NBT string uses MAX_CAPTURE_NBT_CHARS as its limit, and decodeEntry must read with
        // the same limit, or a long string written here would fail the default read limit.
        buf.writeUtf(e.nbtJson() == null ? "" : e.nbtJson(), CloudData.MAX_CAPTURE_NBT_CHARS);
        buf.writeVarLong(e.capturedAtMs());
        // A boolean flag precedes biomeId so that null and empty stay distinct, unlike the other
        // strings.
        buf.writeBoolean(e.biomeId() != null);
        if (e.biomeId() != null) buf.writeUtf(e.biomeId());
        buf.writeUtf(e.note() == null ? "" : e.note());
        buf.writeVarInt(e.version());
    }

    private static CloudData.CaptureEntry decodeEntry(RegistryFriendlyByteBuf buf) {
        String key = buf.readUtf();
        String entityId = buf.readUtf();
        String nbt = buf.readUtf(CloudData.MAX_CAPTURE_NBT_CHARS);
        long at = buf.readVarLong();
        String biome = buf.readBoolean() ? buf.readUtf() : null;
        String note = buf.readUtf();
        int version = buf.readVarInt();
        // The constructor order differs from the wire order: entityId comes first and key sixth,
        // with an empty key mapped back to null.
        return new CloudData.CaptureEntry(entityId, nbt, at, biome, note, key.isEmpty() ? null : key, version);
    }

    // ── removedKeys ──

    private static void encodeKeys(RegistryFriendlyByteBuf buf, List<String> list) {
        int size = list == null ? 0 : list.size();
        buf.writeVarInt(size);
        for (int i = 0; i < size; i++) {
            String k = list.get(i);
            // Null keys go out as empty strings and decode as "", not null.
            buf.writeUtf(k == null ? "" : k);
        }
    }

    private static List<String> decodeKeys(RegistryFriendlyByteBuf buf) {
        int n = buf.readVarInt();
        List<String> out = new ArrayList<>(CloudData.prealloc(n));
        for (int i = 0; i < n; i++) out.add(buf.readUtf());
        return out;
    }
}
