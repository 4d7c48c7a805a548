/*
 * Keeps the client's in-memory copy of the per-mode rule state in static fields: one on/off flag
 * plus a white and a black rule list for each CloudMode. modeEnabled, whiteListOf and blackListOf
 * map each mode to its fields, capture packs them into a RuleSet, and applyRuleSet overwrites them
 * from one. save captures the state, remembers the snapshot as pending and hands it to
 * DataBackpack. The next applyRuleSet or confirmLocal compares that snapshot with the
 * authoritative set, records how many submitted items did not survive, and clears it.
 * applyCaptureDelta and clampIndex are list helpers that touch none of this state.
 */
package com.brirotra.dondong.client.storage;

import com.brirotra.dondong.client.lei.LeiDiag;
import com.brirotra.dondong.common.cloud.AutoStoreRules;
import com.brirotra.dondong.common.cloud.CloudData;
import com.brirotra.dondong.common.cloud.CloudMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 拖入规则与开关的内存副本：每个触发模式独立白黑名单 + 自身开关；经 {@link DataBackpack} 读写，
 * 提交后以权威回执比对被丢弃的条目。
 */
public final class LeiRules {

    private LeiRules() {
    }

    /** 规则缓存修订号（每次应用规则集或清空会话时递增）。 */
    private static int revision = 0;

    /** 上次回执中被丢弃的提交条目数（仅供诊断）。 */
    private static int lastRejectedEntries = 0;

    public static int revision() {
        return revision;
    }

    public static int lastRejectedEntries() {
        return lastRejectedEntries;
    }

    /** pickup 独立开关（autoStore）+ 其余模式各自独立开关，与自身白/黑名单无绑定。 */
    public static boolean autoStore = false;
    /**
     * autoDestroy backs the DESTROY mode in the same way that autoStore backs PICKUP; modeEnabled
     * holds the full mapping.
     */
    public static boolean autoDestroy = false;
    /**
     * The lists are final and public, so other code may hold their references; applyListInto and
     * clearSession only change contents and never reassign, so those references stay current.
     */
    public static final List<AutoStoreRules.Rule> STORE_WHITE = new ArrayList<>();
    public static final List<AutoStoreRules.Rule> STORE_BLACK = new ArrayList<>();
    public static final List<AutoStoreRules.Rule> DESTROY_WHITE = new ArrayList<>();
    public static final List<AutoStoreRules.Rule> DESTROY_BLACK = new ArrayList<>();

    public static boolean magnetEnabled = false;
    public static boolean fillEnabled = false;
    public static boolean restockEnabled = false;
    public static boolean tankEnabled = false;
    public static boolean captureEnabled = false;
    public static boolean interactEnabled = false;
    public static boolean scanEnabled = false;
    public static boolean feedEnabled = false;

    public static final List<AutoStoreRules.Rule> MAGNET_WHITE = new ArrayList<>();
    public static final List<AutoStoreRules.Rule> MAGNET_BLACK = new ArrayList<>();
    public static final List<AutoStoreRules.Rule> FILL_WHITE = new ArrayList<>();
    public static final List<AutoStoreRules.Rule> FILL_BLACK = new ArrayList<>();
    public static final List<AutoStoreRules.Rule> RESTOCK_WHITE = new ArrayList<>();
    public static final List<AutoStoreRules.Rule> RESTOCK_BLACK = new ArrayList<>();
    public static final List<AutoStoreRules.Rule> TANK_WHITE = new ArrayList<>();
    public static final List<AutoStoreRules.Rule> TANK_BLACK = new ArrayList<>();
    public static final List<AutoStoreRules.Rule> CAPTURE_WHITE = new ArrayList<>();
    public static final List<AutoStoreRules.Rule> CAPTURE_BLACK = new ArrayList<>();
    public static final List<AutoStoreRules.Rule> INTERACT_WHITE = new ArrayList<>();
    public static final List<AutoStoreRules.Rule> INTERACT_BLACK = new ArrayList<>();
    public static final List<AutoStoreRules.Rule> SCAN_WHITE = new ArrayList<>();
    public static final List<AutoStoreRules.Rule> SCAN_BLACK = new ArrayList<>();
    public static final List<AutoStoreRules.Rule> FEED_WHITE = new ArrayList<>();
    public static final List<AutoStoreRules.Rule> FEED_BLACK = new ArrayList<>();

    /** 该模式的独立开关（pickup 对应 {@code autoStore}）。 */
    public static boolean modeEnabled(CloudMode m) {
        // A switch expression must cover every CloudMode constant to compile, so a new mode forces
        // an entry here and in the two list lookups.
        return switch (m) {
            case PICKUP -> autoStore;
            case MAGNET -> magnetEnabled;
            case DESTROY -> autoDestroy;
            case FILL -> fillEnabled;
            case RESTOCK -> restockEnabled;
            case TANK -> tankEnabled;
            case SCAN -> scanEnabled;
            case CAPTURE -> captureEnabled;
            case INTERACT -> interactEnabled;
            case FEED -> feedEnabled;
        };
    }

    /** 设开关并保存；只改内存不保存走 {@link #setModeEnabledRaw}。 */
    public static void setModeEnabled(CloudMode m, boolean v) {
        // The flag is written before save runs capture, so the saved snapshot already holds the
        // new value.
        setModeEnabledRaw(m, v);
        save();
    }

    private static void setModeEnabledRaw(CloudMode m, boolean v) {
        // A statement switch need not be exhaustive, so a mode without a case here would leave its
        // flag unchanged without any error.
        switch (m) {
            case PICKUP -> autoStore = v;
            case MAGNET -> magnetEnabled = v;
            case DESTROY -> autoDestroy = v;
            case FILL -> fillEnabled = v;
            case RESTOCK -> restockEnabled = v;
            case TANK -> tankEnabled = v;
            case SCAN -> scanEnabled = v;
            case CAPTURE -> captureEnabled = v;
            case INTERACT -> interactEnabled = v;
            case FEED -> feedEnabled = v;
        }
    }

    /** 该模式的白名单列表（返回内部可变引用，调用方需自行在合适时机写盘）。 */
    private static List<AutoStoreRules.Rule> whiteListOf(CloudMode m) {
        return switch (m) {
            case PICKUP -> STORE_WHITE;
            case MAGNET -> MAGNET_WHITE;
            case DESTROY -> DESTROY_WHITE;
            case FILL -> FILL_WHITE;
            case RESTOCK -> RESTOCK_WHITE;
            case TANK -> TANK_WHITE;
            case SCAN -> SCAN_WHITE;
            case CAPTURE -> CAPTURE_WHITE;
            case INTERACT -> INTERACT_WHITE;
            case FEED -> FEED_WHITE;
        };
    }

    /** 该模式的黑名单列表（返回内部可变引用，调用方需自行在合适时机写盘）。 */
    private static List<AutoStoreRules.Rule> blackListOf(CloudMode m) {
        return switch (m) {
            case PICKUP -> STORE_BLACK;
            case MAGNET -> MAGNET_BLACK;
            case DESTROY -> DESTROY_BLACK;
            case FILL -> FILL_BLACK;
            case RESTOCK -> RESTOCK_BLACK;
            case TANK -> TANK_BLACK;
            case SCAN -> SCAN_BLACK;
            case CAPTURE -> CAPTURE_BLACK;
            case INTERACT -> INTERACT_BLACK;
            case FEED -> FEED_BLACK;
        };
    }

    /**
     * 抓取当前全部规则状态为一份 {@link AutoStoreRules.RuleSet}（供 {@link #save} 等使用）。
     * 各名单列表做拷贝，避免后续本地改动串改快照。
     */
    public static AutoStoreRules.RuleSet capture() {
        // Modes are walked in CloudMode.values() order and each list is copied, so the snapshot
        // shares no list with the live fields, though the Rule objects inside are the same
        // references.
        CloudMode[] modes = CloudMode.values();
        List<AutoStoreRules.ModeRules> ms = new ArrayList<>(modes.length);
        for (CloudMode m : modes) {
            ms.add(new AutoStoreRules.ModeRules(m.key, modeEnabled(m),
                    new ArrayList<>(whiteListOf(m)), new ArrayList<>(blackListOf(m))));
        }
        return new AutoStoreRules.RuleSet(ms);
    }

    /** 上次 {@link #save} 提交的快照，等待回执比对。 */
    private static AutoStoreRules.RuleSet pendingSubmit = null;

    /** 本地回执：以权威规则集比对待回执快照，记录被丢弃的条目数。 */
    public static void confirmLocal(AutoStoreRules.RuleSet confirmed) {
        // With no pending snapshot there is nothing to compare against, so a receipt that arrives
        // before any save, or after applyRuleSet has already consumed the snapshot, changes
        // nothing.
        if (pendingSubmit == null) {
            return;
        }
        lastRejectedEntries = countRejected(pendingSubmit, confirmed);
        LeiDiag.info("[LEI] rules receipt (local): submitted-vs-authority rejected={}", lastRejectedEntries);
        // Clearing the snapshot means each submitted snapshot is counted at most once.
        pendingSubmit = null;
    }

    /** 用一份 {@link AutoStoreRules.RuleSet} 覆盖本地全部规则状态（不保存）；若有待回执的提交快照则比对丢弃数。 */
    public static void applyRuleSet(AutoStoreRules.RuleSet rs) {
        // Every mode is overwritten from rs.mode(m). The flag goes through the raw setter, so
        // nothing is saved back, and the lists are replaced in place.
        for (CloudMode m : CloudMode.values()) {
            AutoStoreRules.ModeRules mr = rs.mode(m);
            setModeEnabledRaw(m, mr.enabled());
            applyListInto(whiteListOf(m), mr.white());
            applyListInto(blackListOf(m), mr.black());
        }
        // revision rises once for each applied set, not once for each mode.
        revision++;
        if (pendingSubmit != null) {
            // The comparison uses rs itself, so its result does not depend on the live lists that
            // were just rewritten.
            lastRejectedEntries = countRejected(pendingSubmit, rs);
            LeiDiag.info("[LEI] rules receipt: submitted-vs-confirmed rejected={}", lastRejectedEntries);
            pendingSubmit = null;
        }
    }

    /** 计算"提交快照"相对权威回显集丢弃了多少条（开关+白/黑名单逐项）。 */
    private static int countRejected(AutoStoreRules.RuleSet submitted, AutoStoreRules.RuleSet confirmed) {
        // Counts one for each flag that differs and one for each submitted rule missing from the
        // confirmed list of the same mode and colour; extra confirmed rules add nothing. Example:
        // submitted PICKUP on with white [A, B], confirmed off with white [A], gives 1 + 1 = 2.
        if (submitted == null || confirmed == null) return 0;
        int diff = 0;
        for (CloudMode m : CloudMode.values()) {
            AutoStoreRules.ModeRules a = submitted.mode(m), b = confirmed.mode(m);
            // A mode missing from either set is skipped, not counted.
            if (a == null || b == null) continue;
            if (a.enabled() != b.enabled()) diff++;
            diff += missingCount(a.white(), b.white());
            diff += missingCount(a.black(), b.black());
        }
        return diff;
    }

    /**
     * Membership uses List.contains, so Rule.equals decides it, and each submitted duplicate is
     * counted separately: [A, A] against an empty list gives 2.
     */
    private static int missingCount(List<AutoStoreRules.Rule> submitted, List<AutoStoreRules.Rule> confirmed) {
        if (submitted == null || submitted.isEmpty()) return 0;
        List<AutoStoreRules.Rule> ok = confirmed == null ? List.of() : confirmed;
        int n = 0;
        for (AutoStoreRules.Rule r : submitted) if (!ok.contains(r)) n++;
        return n;
    }

    /** 把列表内容原地替换为 {@code src}（清空再加，保持列表身份不变）。 */
    public static <T> void applyListInto(List<T> dst, List<T> src) {
        // Because the list is cleared first, a null src leaves dst empty, and passing the same
        // list as both dst and src also ends up empty.
        dst.clear();
        if (src != null) dst.addAll(src);
    }

    /** 按 key 把 {@code upserts} 并入 {@code dst}（已有则替换、新 key 追加），再移除 {@code removedKeys}。 */
    public static void applyCaptureDelta(List<CloudData.CaptureEntry> dst,
                                         List<CloudData.CaptureEntry> upserts, List<String> removedKeys) {
        // at maps each key to the index of its first occurrence in dst; putIfAbsent means only the
        // first copy of a key that dst already holds twice is replaced.
        Map<String, Integer> at = new HashMap<>();
        for (int i = 0; i < dst.size(); i++) at.putIfAbsent(dst.get(i).key(), i);
        if (upserts != null) {
            for (CloudData.CaptureEntry e : upserts) {
                Integer i = at.get(e.key());
                // A new key is appended and indexed at once, so a later upsert with the same key
                // in the same batch replaces that entry instead of appending it again.
                if (i == null) { at.put(e.key(), dst.size()); dst.add(e); }
                else dst.set(i, e);
            }
        }
        // Removal runs after the upserts, so a key that is both upserted and removed ends up
        // absent, and every entry with that key goes, duplicates included. Example: dst [a, b],
        // upserts [b2, c] and removed [a] give [a, b2, c], then [b2, c].
        if (removedKeys != null && !removedKeys.isEmpty()) {
            Set<String> gone = new HashSet<>(removedKeys);
            List<CloudData.CaptureEntry> keep = new ArrayList<>(dst.size());
            for (CloudData.CaptureEntry e : dst) if (!gone.contains(e.key())) keep.add(e);
            dst.clear(); dst.addAll(keep);
        }
    }

    /** 把当前索引夹紧到新列表大小；空列表或负索引返回 -1。 */
    public static int clampIndex(int idx, int size) {
        // Example: idx 5 with size 3 gives 2, idx 1 with size 3 stays 1, and size 0 gives -1 for
        // any idx.
        return size <= 0 || idx < 0 ? -1 : Math.min(idx, size - 1);
    }

    /** 从 {@link DataBackpack} 读取规则集，有则应用到开关与白/黑名单缓存。 */
    public static void load() {
        AutoStoreRules.RuleSet rs = DataBackpack.loadRules();
        // A null result leaves the state and revision as they were; a non-null set also settles
        // any pending receipt through applyRuleSet.
        if (rs != null) applyRuleSet(rs);
    }

    /** 清空本会话规则缓存（开关复位、白/黑名单清空、提交/回执状态复位）。 */
    public static void clearSession() {
        // Resets go through the raw setter, so nothing is written to storage.
        for (CloudMode m : CloudMode.values()) {
            setModeEnabledRaw(m, false);
            whiteListOf(m).clear();
            blackListOf(m).clear();
        }
        // Dropping the pending snapshot keeps a later applyRuleSet from comparing against a
        // submission made in the cleared session.
        pendingSubmit = null;
        lastRejectedEntries = 0;
        revision++;
    }

    /** 抓取当前规则，登记为 {@link #pendingSubmit} 供回执比对，并经 {@link DataBackpack} 保存。 */
    public static void save() {
        // The snapshot is registered before saveRules is called, so any receipt that reaches
        // applyRuleSet or confirmLocal from then on has something to compare against.
        AutoStoreRules.RuleSet captured = capture();
        pendingSubmit = captured;
        DataBackpack.saveRules(captured);
    }
}
