/*
 * Holds an ordered list of item entries (registry id, long count, optional component-patch JSON)
 * and a count index keyed by id plus JSON, and moves items in and out of them. store merges a
 * stack into the first entry with the same id and JSON, or appends it. takeAt, takeByStack and
 * takeByIngredient shrink or remove entries, and each of these updates contents and countIndex
 * together. Items are converted to and from that JSON through encodeComponents and decodeItem, and
 * the list is saved and loaded through toJson and fromJson. Static stream codecs write item, scan,
 * tank and capture lists to network buffers, while deriveCaptureKey and normalizeCaptureKeys give
 * capture records their keys.
 */
package com.brirotra.dondong.common.cloud;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.common.io.LeiJsonIo;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * 「中枢物品云匣」数据对象。<b>只持有数据与序列化 / 库存操作</b>，
 * 不持有任何 {@code net.minecraft.server.*} 引用。
 *
 * <p>每个条目: itemId 注册名 + count + 可选组件补丁 JSON。JSON 用
 * {@link DataComponentPatch#CODEC} 编码。
 */
public final class CloudData {

    /**
     * One stored stack: itemId is a registry name string, count can exceed the int range, and
     * componentsJson is null when the stack has no component patch, which is also what
     * encodeComponents returns for such a stack.
     */
    public record Entry(String itemId, long count, String componentsJson) {}

    /**
     * {@code {itemId + 组件 → count}} 索引。{@code contents} 仍是真理源（决定序列化与 UI 显示顺序），
     * {@link #countIndex} 是 O(1) 视图，由所有变更方法维护。任何绕过索引直接改 {@code contents} 的写法都会让
     * {@link #countOf(ItemStack)} 读错——请通过 {@link #takeByIngredient} / {@link #takeAt} / {@link #takeByStack} /
     * {@link #store} / {@link #replaceAll} 等统一操作。
     * key 格式：{@code itemId + "|" + componentsJson}。
     */
    private final List<Entry> contents = new ArrayList<>();
    /**
     * Sum of counts per indexKey; indexAdd merges, so two entries with the same item and JSON
     * loaded by replaceAll give one key holding both counts.
     */
    private final Map<String, Long> countIndex = new HashMap<>();

    /**
     * Wire layout: a VarInt entry count, then per entry the itemId, a VarLong count, a presence
     * flag, and the component JSON only when the flag is true; the decoder reads the fields in the
     * same order, so any change must be made on both sides.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, List<Entry>> ENTRY_LIST_STREAM =
            StreamCodec.of(
                    (buf, list) -> {
                        buf.writeVarInt(list.size());
                        for (Entry e : list) {
                            buf.writeUtf(e.itemId());
                            buf.writeVarLong(e.count());
                            buf.writeBoolean(e.componentsJson() != null);
                            if (e.componentsJson() != null) buf.writeUtf(e.componentsJson());
                        }
                    },
                    buf -> {
                        int n = buf.readVarInt();
                        // Capacity comes from prealloc rather than n, so a large declared count
                        // reserves no memory up front; the list still grows to n as entries are
                        // read.
                        List<Entry> out = new ArrayList<>(prealloc(n));
                        for (int i = 0; i < n; i++) {
                            String id = buf.readUtf();
                            long c = buf.readVarLong();
                            String comp = buf.readBoolean() ? buf.readUtf() : null;
                            out.add(new Entry(id, c, comp));
                        }
                        return out;
                    });

    /** 扫描缓存：容器内单个槽位的物品。 */
    public record ScanSlot(int slot, String itemId, long count, String componentsJson) {}

    /** 扫描缓存：带物品槽位的容器方块。 */
    public record ScanContainer(int x, int y, int z, String blockId, List<ScanSlot> slots) {}

    /** 扫描缓存：机械类方块（仅位置 + id）。 */
    public record ScanMachine(int x, int y, int z, String blockId) {}

    /**
     * 扫描缓存快照：容器、机械与扫描半径的整体打包。
     * 纯数据 record，不持有 ServerLevel/BE 引用。
     */
    public record ScanSnapshot(List<ScanContainer> containers, List<ScanMachine> machines, int radius) {}

    /**
     * Same layout as the entry list, with a VarInt slot index in front of each item; it is also
     * nested inside each container record below.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, List<ScanSlot>> SCAN_SLOT_LIST_STREAM =
            StreamCodec.of(
                    (buf, list) -> {
                        buf.writeVarInt(list.size());
                        for (ScanSlot s : list) {
                            buf.writeVarInt(s.slot());
                            buf.writeUtf(s.itemId());
                            buf.writeVarLong(s.count());
                            buf.writeBoolean(s.componentsJson() != null);
                            if (s.componentsJson() != null) buf.writeUtf(s.componentsJson());
                        }
                    },
                    buf -> {
                        int n = buf.readVarInt();
                        List<ScanSlot> out = new ArrayList<>(prealloc(n));
                        for (int i = 0; i < n; i++) {
                            int slot = buf.readVarInt();
                            String id = buf.readUtf();
                            long c = buf.readVarLong();
                            String comp = buf.readBoolean() ? buf.readUtf() : null;
                            out.add(new ScanSlot(slot, id, c, comp));
                        }
                        return out;
                    });

    /**
     * Each container is written as three VarInt coordinates, its block id, then its slot list
     * through SCAN_SLOT_LIST_STREAM.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, List<ScanContainer>> SCAN_CONTAINER_LIST_STREAM =
            StreamCodec.of(
                    (buf, list) -> {
                        buf.writeVarInt(list.size());
                        for (ScanContainer c : list) {
                            buf.writeVarInt(c.x()); buf.writeVarInt(c.y()); buf.writeVarInt(c.z());
                            buf.writeUtf(c.blockId());
                            SCAN_SLOT_LIST_STREAM.encode(buf, c.slots());
                        }
                    },
                    buf -> {
                        int n = buf.readVarInt();
                        List<ScanContainer> out = new ArrayList<>(prealloc(n));
                        for (int i = 0; i < n; i++) {
                            int x = buf.readVarInt(); int y = buf.readVarInt(); int z = buf.readVarInt();
                            String blockId = buf.readUtf();
                            List<ScanSlot> slots = SCAN_SLOT_LIST_STREAM.decode(buf);
                            out.add(new ScanContainer(x, y, z, blockId, slots));
                        }
                        return out;
                    });

    /**
     * Machines carry only coordinates and a block id, in the same order as containers.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, List<ScanMachine>> SCAN_MACHINE_LIST_STREAM =
            StreamCodec.of(
                    (buf, list) -> {
                        buf.writeVarInt(list.size());
                        for (ScanMachine m : list) {
                            buf.writeVarInt(m.x()); buf.writeVarInt(m.y()); buf.writeVarInt(m.z());
                            buf.writeUtf(m.blockId());
                        }
                    },
                    buf -> {
                        int n = buf.readVarInt();
                        List<ScanMachine> out = new ArrayList<>(prealloc(n));
                        for (int i = 0; i < n; i++) {
                            int x = buf.readVarInt(); int y = buf.readVarInt(); int z = buf.readVarInt();
                            String blockId = buf.readUtf();
                            out.add(new ScanMachine(x, y, z, blockId));
                        }
                        return out;
                    });

    /** 流体罐存档 fluid 列表条目：[fluidId, mB]。 */
    public record TankFluid(String fluidId, long mb) {}

    /**
     * 容量快照：流体列表 + 能量 + 经验。
     */
    public record TankSnapshot(List<TankFluid> fluids, long energy, long xp) {
        /**
         * Builds a new mutable list on each call, so two empty snapshots never share a fluid list.
         */
        public static TankSnapshot empty() {
            return new TankSnapshot(new ArrayList<>(), 0, 0);
        }
    }

    /**
     * Each fluid is written as its id followed by a VarLong amount.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, List<TankFluid>> TANK_FLUID_LIST_STREAM =
            StreamCodec.of(
                    (buf, list) -> {
                        buf.writeVarInt(list.size());
                        for (TankFluid f : list) {
                            buf.writeUtf(f.fluidId());
                            buf.writeVarLong(f.mb());
                        }
                    },
                    buf -> {
                        int n = buf.readVarInt();
                        List<TankFluid> out = new ArrayList<>(prealloc(n));
                        for (int i = 0; i < n; i++) {
                            String id = buf.readUtf();
                            long mb = buf.readVarLong();
                            out.add(new TankFluid(id, mb));
                        }
                        return out;
                    });

    /**
     * Fluids, energy and xp are encoded in this order and passed back to the canonical constructor
     * in the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TankSnapshot> TANK_SNAPSHOT_STREAM =
            StreamCodec.composite(
                    TANK_FLUID_LIST_STREAM, TankSnapshot::fluids,
                    ByteBufCodecs.VAR_LONG, TankSnapshot::energy,
                    ByteBufCodecs.VAR_LONG, TankSnapshot::xp,
                    TankSnapshot::new);

    /**
     * 抓获物档案。
     *
     * <p>每条记录是一只生物 NBT 的捕获产物，包含 7 字段：
     * <ul>
     *   <li>{@code entityId} 生物注册名（{@code minecraft:zombie}）</li>
     *   <li>{@code nbtJson} 生物 NBT 的 JSON 序列化</li>
     *   <li>{@code capturedAtMs} 捕获时刻（毫秒）</li>
     *   <li>{@code biomeId} 注册名，可 null</li>
     *   <li>{@code note} 备注</li>
     *   <li>{@code key} 主键：{@code FNV-1a(entityId + capturedAtMs + nbtJson)}</li>
     *   <li>{@code version} schema 版本</li>
     * </ul>
     */
    public record CaptureEntry(
            String entityId,
            String nbtJson,
            long capturedAtMs,
            String biomeId,
            String note,
            String key,
            int version
    ) {
        /**
         * Version stored on each entry; the compact constructor and normalizeCaptureKeys replace a
         * value of zero or less with it.
         */
        public static final int CURRENT_VERSION = 1;

        /**
         * 便利构造：{@code key / version} 自动取默认值
         * （{@link #CURRENT_VERSION} + 由 {@link CloudData#deriveCaptureKey} 算出）。
         */
        public CaptureEntry(
                String entityId,
                String nbtJson,
                long capturedAtMs,
                String biomeId,
                String note
        ) {
            // Passes a null key so the compact constructor below derives it.
            this(entityId, nbtJson, capturedAtMs, biomeId, note, null, CURRENT_VERSION);
        }

        /**
         * 规范构造兜底：
         * <ul>
         *   <li>version ≤ 0 强制为 {@code CURRENT_VERSION}</li>
         *   <li>key 为 null / 空串时按 "entityId + capturedAtMs + nbtJson" 做 FNV-1a</li>
         * </ul>
         */
        public CaptureEntry {
            if (version <= 0) version = CURRENT_VERSION;
            // Entries built from the same entityId, capturedAtMs and nbtJson get the same derived
            // key; normalizeCaptureKeys is where such duplicates receive suffixes.
            if (key == null || key.isEmpty()) key = deriveCaptureKey(entityId, nbtJson, capturedAtMs);
        }
    }

    /**
     * 主键生成 = {@code FNV-1a(entityId + capturedAtMs + nbtJson)}，
     * 以无符号十六进制输出并加 {@code 'c'} 前缀。
     */
    public static String deriveCaptureKey(String entityId, String nbtJson, long capturedAtMs) {
        // FNV-1a 64bit offset basis。
        long h = -3750763034362895579L; // 0xCBF29CE484222325L
        // A null entityId or nbtJson leaves the hash unchanged, the same as an empty string,
        // because fnv1a returns h untouched in both cases.
        h = fnv1a(h, entityId);
        h = fnv1a(h, Long.toString(capturedAtMs));
        h = fnv1a(h, nbtJson);
        // Long.toUnsignedString prints the 64-bit value as up to 16 lowercase hex digits with no
        // sign and no leading zeros, so the key is 'c' followed by those digits.
        return 'c' + Long.toUnsignedString(h, 16);
    }

    /**
     * 给老 entry 列表或反序列化结果兜底补主键：null 条目跳过；key 空 / null 时重新推导；
     * version ≤ 0 修正为 {@code CURRENT_VERSION}。
     * 重复 key 追加 {@code "-N"} 后缀，N 从 1 起。返回是否发生了实际改写。
     *
     * <p>改写通过 {@link List#set} 替换整个 entry（record 字段只读）。
     */
    public static boolean normalizeCaptureKeys(List<CaptureEntry> list) {
        if (list == null) return false;
        // seen collects the final key of each entry processed so far, so the first occurrence
        // keeps its key and later duplicates are renamed.
        Set<String> seen = new HashSet<>();
        boolean changed = false;
        for (int i = 0; i < list.size(); i++) {
            CaptureEntry e = list.get(i);
            if (e == null) continue;
            String base = (e.key() == null || e.key().isEmpty())
                    ? deriveCaptureKey(e.entityId(), e.nbtJson(), e.capturedAtMs())
                    : e.key();
            int version = e.version() <= 0 ? CaptureEntry.CURRENT_VERSION : e.version();
            // 已出现过的 key 追加 -N 后缀，直到不重复
            String unique = base;
            int n = 1;
            // Example: a second entry with base "cabc" becomes "cabc-1" and a third "cabc-2"; if
            // "cabc-1" was already taken earlier, the loop moves on to "cabc-2".
            while (!seen.add(unique)) {
                unique = base + "-" + n;
                n++;
            }
            // Only entries whose key or version actually changed are replaced, so the result is
            // false for a list that already had unique keys and valid versions.
            if (!unique.equals(e.key()) || version != e.version()) {
                CaptureEntry fixed = new CaptureEntry(
                        e.entityId(), e.nbtJson(), e.capturedAtMs(),
                        e.biomeId(), e.note(),
                        unique, version
                );
                list.set(i, fixed);
                changed = true;
            }
        }
        return changed;
    }

    /** 逐字符按低字节、高字节依次混入 FNV-1a 64bit 散列；null 不改变散列。 */
    private static long fnv1a(long h, String s) {
        // Each char contributes two bytes, low byte first: 'A' mixes 0x41 and then 0x00, so
        // characters above 0xFF also change the hash through their high byte.
        if (s == null) return h;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            h = (h ^ (c & 0xFF)) * 1099511628211L;
            h = (h ^ ((c >> 8) & 0xFF)) * 1099511628211L;
        }
        return h;
    }

    /** Longest nbtJson a capture packet carries: a mob's saved data can pass the 32767 default. */
    static final int MAX_CAPTURE_NBT_CHARS = Integer.MAX_VALUE / 3;

    /**
     * Only entityId, nbtJson, capturedAtMs, biomeId and note are written; key and version are not,
     * so the decoder rebuilds each entry with the five-argument constructor, which derives the key
     * from the received fields and sets CURRENT_VERSION.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, List<CaptureEntry>> CAPTURE_LIST_STREAM =
            StreamCodec.of(
                    (buf, list) -> {
                        buf.writeVarInt(list.size());
                        for (CaptureEntry e : list) {
                            buf.writeUtf(e.entityId());
                            // A null nbtJson is sent as an empty string, which hashes the same as
                            // null in fnv1a, so the key derived on the receiving side matches; the
                            // raised length limit is applied on both write and read.
                            buf.writeUtf(e.nbtJson() == null ? "" : e.nbtJson(), MAX_CAPTURE_NBT_CHARS);
                            buf.writeVarLong(e.capturedAtMs());
                            buf.writeBoolean(e.biomeId() != null);
                            if (e.biomeId() != null) buf.writeUtf(e.biomeId());
                            // A null note is sent as an empty string and comes back as an empty
                            // string, not null; only biomeId keeps null, through its presence
                            // flag.
                            buf.writeUtf(e.note() == null ? "" : e.note());
                        }
                    },
                    buf -> {
                        int n = buf.readVarInt();
                        List<CaptureEntry> out = new ArrayList<>(prealloc(n));
                        for (int i = 0; i < n; i++) {
                            String id = buf.readUtf();
                            String nbt = buf.readUtf(MAX_CAPTURE_NBT_CHARS);
                            long at = buf.readVarLong();
                            String biome = buf.readBoolean() ? buf.readUtf() : null;
                            String note = buf.readUtf();
                            out.add(new CaptureEntry(id, nbt, at, biome, note));
                        }
                        return out;
                    });

    public synchronized int size() {
        return contents.size();
    }

    /**
     * An out-of-range index gives 0 instead of throwing, just as stackAt and takeAt return an
     * empty stack.
     */
    public synchronized long countAt(int index) {
        if (index < 0 || index >= contents.size()) return 0;
        return contents.get(index).count();
    }

    public synchronized ItemStack stackAt(int index) {
        if (index < 0 || index >= contents.size()) return ItemStack.EMPTY;
        ItemStack s = decodeItem(contents.get(index));
        // The count is set to one so the result serves as a sample stack; the stored amount is
        // read separately through countAt.
        if (!s.isEmpty()) s.setCount(1);
        return s;
    }

    /**
     * Constant-time lookup that builds the same indexKey indexAdd used, so it only finds entries
     * whose stored componentsJson equals what encodeComponents produces for this stack.
     */
    public synchronized long countOf(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        String components = encodeComponents(stack);
        return countIndex.getOrDefault(indexKey(itemId, components), 0L);
    }

    /**
     * Unlike the one-argument form, this decodes every entry and compares decoded stacks, so it is
     * linear in the list size; entries rejected by skip add nothing.
     */
    public synchronized long countOf(ItemStack stack, Predicate<ItemStack> skip) {
        if (stack == null || stack.isEmpty()) return 0;
        long n = 0;
        for (Entry e : contents) {
            ItemStack s = decodeItem(e);
            if (!s.isEmpty() && s.is(stack.getItem())
                    && ItemStack.isSameItemSameComponents(s, stack)
                    && !skip.test(s)) {
                n += e.count();
            }
        }
        return n;
    }

    public synchronized long countOf(Ingredient ing) { return countOf(ing, s -> false); }

    public synchronized long countOf(Ingredient ing, Predicate<ItemStack> skip) {
        if (ing == null) return 0;
        long n = 0;
        for (Entry e : contents) {
            ItemStack s = decodeItem(e);
            // Ingredient.test decides the match, so entries of different items or components that
            // the ingredient accepts are summed together.
            if (!s.isEmpty() && ing.test(s) && !skip.test(s)) n += e.count();
        }
        return n;
    }

    /**
     * Walks contents from the front, handing each taken portion to each as a separate stack, and
     * returns the total taken; a null ingredient or n ≤ 0 takes nothing and never calls each.
     */
    public synchronized int takeByIngredient(Ingredient ing, int n, Consumer<ItemStack> each, Predicate<ItemStack> skip) {
        if (ing == null || n <= 0) return 0;
        int remaining = n;
        int total = 0;
        ItemStack first = ItemStack.EMPTY;
        for (int i = 0; i < contents.size() && remaining > 0; i++) {
            Entry e = contents.get(i);
            ItemStack s = decodeItem(e);
            if (s.isEmpty() || !ing.test(s) || skip.test(s)) continue;
            // Only entries of the first taken entry's item and components are taken, so the
            // portions always add up to one stack; the others stay stored.
            if (first.isEmpty()) first = s;
            else if (!ItemStack.isSameItemSameComponents(first, s)) continue;
            // take never exceeds remaining, which starts at the int n, so the cast keeps the
            // value. Example: n = 10 with entries A×4, B×3 (other components) and A×8 takes all 4
            // from the first, skips B, then takes 6 from the last, leaving A×2 and returning 10.
            int take = (int) Math.min(remaining, e.count());
            ItemStack one = s.copy();
            one.setCount(take);
            each.accept(one);
            total += take;
            remaining -= take;
            if (e.count() - take <= 0) {
                contents.remove(i);
                indexRemove(e);
                // Removing the entry shifts later entries down by one, so i is stepped back to
                // visit the entry that moved into slot i.
                i--;
            } else {
                Entry ne = new Entry(e.itemId(), e.count() - take, e.componentsJson());
                contents.set(i, ne);
                indexReplace(e, ne);
            }
        }
        return total;
    }

    /**
     * The nested takeByIngredient call enters the same monitor again, which Java allows for the
     * thread already holding it; the one-element array lets the lambda replace the collected
     * stack.
     */
    public synchronized ItemStack takeByStack(Ingredient ing, int n, Predicate<ItemStack> skip) {
        if (ing == null || n <= 0) return ItemStack.EMPTY;
        ItemStack[] holder = { ItemStack.EMPTY };
        takeByIngredient(ing, n, one -> {
            // The first matching stack sets the component data, and later ones only add to its
            // count.
            if (holder[0].isEmpty()) holder[0] = one.copy();
            else holder[0].grow(one.getCount());
        }, skip);
        return holder[0];
    }

    /**
     * Returns a copy of the list, so callers can iterate it while contents change; the Entry
     * records inside are shared.
     */
    public synchronized List<Entry> entries() {
        return new ArrayList<>(contents);
    }

    /**
     * 把一个物品放入匣中：同物品（id+组件一致）叠加，否则追加。返回是否存入。
     */
    public synchronized boolean store(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        String components = encodeComponents(stack);
        long add = stack.getCount();
        // Linear search in which only the first match grows; same-key entries loaded through
        // replaceAll stay separate.
        for (int i = 0; i < contents.size(); i++) {
            Entry e = contents.get(i);
            if (e.itemId().equals(itemId) && Objects.equals(e.componentsJson(), components)) {
                Entry ne = new Entry(itemId, e.count() + add, components);
                contents.set(i, ne);
                indexReplace(e, ne);
                return true;
            }
        }
        Entry ne = new Entry(itemId, add, components);
        contents.add(ne);
        indexAdd(ne);
        return true;
    }

    /**
     * 取出指定下标处的物品，取 min(n, count) 件；条目取空时移除。
     */
    public synchronized ItemStack takeAt(int index, int n) {
        // A bad index, n ≤ 0, or an entry whose item cannot be decoded returns EMPTY and leaves
        // the entry unchanged.
        if (index < 0 || index >= contents.size() || n <= 0) return ItemStack.EMPTY;
        Entry e = contents.get(index);
        long take = Math.min(n, e.count());
        ItemStack s = decodeItem(e);
        if (s.isEmpty()) return ItemStack.EMPTY;
        // take is at most n, an int, so the cast keeps the value; example: an entry of 100 with n
        // = 64 returns 64 and leaves 36.
        s.setCount((int) take);
        if (e.count() - take <= 0) {
            contents.remove(index);
            indexRemove(e);
        } else {
            Entry ne = new Entry(e.itemId(), e.count() - take, e.componentsJson());
            contents.set(index, ne);
            indexReplace(e, ne);
        }
        return s;
    }

    /** 取出与样板同形（id+组件一致）的物品，最多 n 个。 */
    public synchronized ItemStack takeByStack(ItemStack stack, int n) {
        if (stack == null || stack.isEmpty() || n <= 0) return ItemStack.EMPTY;
        String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        String components = encodeComponents(stack);
        int remaining = n;
        ItemStack result = ItemStack.EMPTY;
        for (int i = 0; i < contents.size() && remaining > 0; i++) {
            Entry e = contents.get(i);
            // Matches on the stored strings rather than on decoded stacks, so pattern and entry
            // must produce identical component JSON; a stack without a patch only matches entries
            // whose componentsJson is null.
            if (!e.itemId().equals(itemId) || !Objects.equals(e.componentsJson(), components)) continue;
            long take = Math.min(remaining, e.count());
            if (result.isEmpty()) {
                // The first matching entry is decoded to carry the components; later matches only
                // grow its count.
                result = decodeItem(e);
                result.setCount((int) take);
            } else {
                result.grow((int) take);
            }
            remaining -= (int) take;
            if (e.count() - take <= 0) {
                contents.remove(i);
                indexRemove(e);
                i--;
            }
            else {
                Entry ne = new Entry(itemId, e.count() - take, components);
                contents.set(i, ne);
                indexReplace(e, ne);
            }
        }
        return result;
    }

    /**
     * 整体替换内容并重建索引。null 条目、空 itemId、count ≤ 0 的条目直接忽略。
     */
    public synchronized void replaceAll(List<Entry> snapshot) {
        // The index is rebuilt from scratch along with the list, so no count from the previous
        // contents survives.
        contents.clear();
        countIndex.clear();
        if (snapshot != null) {
            for (Entry e : snapshot) {
                // A null entry, a null itemId, or a count of zero or less is dropped before it
                // reaches either contents or the index.
                if (e == null || e.itemId() == null || e.count() <= 0L) continue;
                contents.add(e);
                indexAdd(e);
            }
        }
    }

    // ===== 内部：countIndex 维护 =====

    private static String indexKey(String itemId, String components) {
        // A missing patch is concatenated as the text "null", so plain stone is keyed as
        // "minecraft:stone|null".
        return itemId + "|" + components;
    }

    private void indexRemove(Entry e) {
        String key = indexKey(e.itemId(), e.componentsJson());
        long cur = countIndex.getOrDefault(key, 0L);
        // Subtracting, rather than deleting, keeps the counts of other entries sharing the key;
        // the key is dropped once it reaches zero or below, so getOrDefault reports 0.
        if (cur - e.count() <= 0) countIndex.remove(key);
        else countIndex.put(key, cur - e.count());
    }

    private void indexReplace(Entry oldE, Entry newE) {
        // This works even when the old and new keys differ. Example: a key at 10 replaced by a
        // count of 7 is removed by indexRemove, then merged back in as 7.
        indexRemove(oldE);
        countIndex.merge(indexKey(newE.itemId(), newE.componentsJson()), newE.count(), Long::sum);
    }

    private void indexAdd(Entry e) {
        countIndex.merge(indexKey(e.itemId(), e.componentsJson()), e.count(), Long::sum);
    }

    // ===== JSON =====

    /**
     * 组件补丁 → JSON。无补丁或编码失败时返回 null。
     */
    public static String encodeComponents(ItemStack stack) {
        DataComponentPatch patch = stack.getComponentsPatch();
        // No patch gives null, which is how Entry marks a plain stack; a failed encode also gives
        // null, so such a stack is stored without its components.
        if (patch == null || patch.isEmpty()) return null;
        try {
            JsonElement e = DataComponentPatch.CODEC.encodeStart(JsonOps.INSTANCE, patch).result().orElse(null);
            return e == null ? null : LeiJsonIo.GSON.toJson(e);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * 单个 Entry → ItemStack。组件补丁解析失败会<b>记一行日志并丢弃组件</b>；
     * itemId 无法解析时返回 {@link ItemStack#EMPTY}。
     */
    public static ItemStack decodeEntry(Entry e) {
        // Public access to decodeItem, keeping its count clamped to the int range.
        return decodeItem(e);
    }

    /**
     * 扫描槽位 {@link CloudData.ScanSlot} → ItemStack（数量固定为 1）。
     * 组件补丁解析方式与 {@link #decodeEntry(Entry)} 相同；空气或无法解析的 itemId 返回 {@link ItemStack#EMPTY}。
     */
    public static ItemStack decodeSlotStack(ScanSlot s) {
        if (s == null) return ItemStack.EMPTY;
        net.minecraft.resources.ResourceLocation rl =
                net.minecraft.resources.ResourceLocation.tryParse(s.itemId());
        if (rl == null) return ItemStack.EMPTY;
        net.minecraft.world.item.Item item = BuiltInRegistries.ITEM.get(rl);
        // Air is rejected here, so a slot recorded as air decodes to EMPTY.
        if (item == null || item == Items.AIR) return ItemStack.EMPTY;
        ItemStack st = new ItemStack(item);
        if (s.componentsJson() != null && !s.componentsJson().isBlank()) {
            try {
                JsonElement je = com.google.gson.JsonParser.parseString(s.componentsJson());
                DataComponentPatch patch =
                        DataComponentPatch.CODEC.parse(JsonOps.INSTANCE, je).result().orElse(null);
                if (patch != null && !patch.isEmpty()) st.applyComponents(patch);
            } catch (Exception ignored) {
                com.brirotra.dondong.LazyEnoughItems.LOGGER.warn(
                        "[LEI] 条目组件补丁解析失败，已丢弃组件: {} ({})", s.itemId(), s.componentsJson(), ignored);
            }
        }
        // The slot's recorded count is ignored; the result always holds one item.
        st.setCount(1);
        return st;
    }

    private static ItemStack decodeItem(Entry e) {
        ResourceLocation rl = ResourceLocation.tryParse(e.itemId());
        if (rl == null) return ItemStack.EMPTY;
        Item item = BuiltInRegistries.ITEM.get(rl);
        if (item == null) return ItemStack.EMPTY;
        ItemStack s = new ItemStack(item);
        if (e.componentsJson() != null && !e.componentsJson().isBlank()) {
            try {
                JsonElement je = JsonParser.parseString(e.componentsJson());
                DataComponentPatch patch = DataComponentPatch.CODEC.parse(JsonOps.INSTANCE, je).result().orElse(null);
                if (patch != null && !patch.isEmpty()) s.applyComponents(patch);
            } catch (Exception ignored) {
                LazyEnoughItems.LOGGER.warn("[LEI] 条目组件补丁解析失败，已丢弃组件: {} ({})", e.itemId(), e.componentsJson(), ignored);
            }
        }
        // Counts above the int range are clamped: a stored 5,000,000,000 decodes as 2,147,483,647,
        // and the full number stays in Entry.count.
        s.setCount((int) Math.min(e.count(), Integer.MAX_VALUE));
        return s;
    }

    public String toJson() {
        // Writes the list in its current order, and fromJson adds entries back in array order, so
        // the order survives a save and load.
        return LeiJsonIo.GSON.toJson(contents.toArray(new Entry[0]));
    }

    /**
     * 反序列化列表时的预分配容量：不按对端声明的长度直接开巨大 initialCapacity，
     * 上限 64，更大的列表由 ArrayList 按需扩容；负数按 0 处理。
     */
    static int prealloc(int n) {
        // Example: a declared 1,000 gives 64, and -5 gives 0.
        return n < 0 ? 0 : Math.min(n, 64);
    }

    public static CloudData fromJson(String json) {
        CloudData d = new CloudData();
        // Null or blank input gives an empty instance; a parse failure is logged and also leaves
        // the instance empty, since replaceAll runs only after a successful parse.
        if (json == null || json.isBlank()) return d;
        try {
            Entry[] arr = LeiJsonIo.GSON.fromJson(json, Entry[].class);
            // Loading through replaceAll drops invalid entries and builds countIndex, which
            // filling contents directly would skip.
            if (arr != null) d.replaceAll(Arrays.asList(arr));
        } catch (Exception ignored) {
            // 损坏数据按空云匣处理
            LazyEnoughItems.LOGGER.warn("[LEI] 云匣存档反序列化失败，已丢弃整份数据（{} 字符）", json.length(), ignored);
        }
        return d;
    }
}
