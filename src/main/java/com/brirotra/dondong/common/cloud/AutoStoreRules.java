/*
 * Holds store/destroy rules for each cloud mode, reads them from JSON with a fallback to an older
 * two-list shape, sends them over the network, and decides whether an item stack passes a mode's
 * lists. A RuleSet is a list of ModeRules keyed by mode key. mode() finds a mode, and it also
 * accepts old keys through legacyKey. shouldAutoStore and shouldAutoDestroy pass that mode's white
 * and black lists to ruleMatchesImpl, and the two differ only in what an empty white list means.
 * sanitize trims each list and drops invalid rules, but neither JSON parsing nor stream decoding
 * calls it.
 */
package com.brirotra.dondong.common.cloud;

import com.google.gson.Gson;
import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.common.io.LeiJsonIo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;

/**
 * Cloud / 自动存取规则集系统。
 *
 * <p>每种 {@link CloudMode} 拥有自己的 {@link ModeRules 独立规则集}：白名单、黑名单以及模式总开关。
 * 规则类型（{@link Rule#type()}）：
 * <ul>
 *   <li>{@code 0}：mod id 命名空间；</li>
 *   <li>{@code 1}：物品标签 id；</li>
 *   <li>{@code 2}：名称关键词（命中 hover 名或 item id 的子串即匹配）；</li>
 *   <li>其他：精确物品 id。</li>
 * </ul>
 */
public final class AutoStoreRules {

    private AutoStoreRules() {}

    /** Gson 解析器，复用 {@link LeiJsonIo#GSON}。 */
    public static final Gson RULE_JSON = LeiJsonIo.GSON;

    /** 单条规则：类型 + 匹配值 + 可选可读标签。 */
    public record Rule(int type, String value, String label) {}

    /** 单模式的规则集：白/黑名单 + 模式总开关。 */
    public record ModeRules(String key, boolean enabled, List<Rule> white, List<Rule> black) {}

    /** 全模式规则集。 */
    public record RuleSet(List<ModeRules> modes) {

        /** 每个名单的规则条数上限。 */
        public static final int MAX_RULES_PER_LIST = 500;
        /** 单条规则值的长度上限。 */
        public static final int MAX_RULE_VALUE = 256;

        /** 单条规则是否合法：值非空、不超长；标签类型的值须能解析为 ResourceLocation。 */
        static boolean validValue(Rule r) {
            // A null rule counts as invalid, so sanitizeList drops it instead of failing later in
            // ruleHit.
            if (r == null) return false;
            var v = r.value();
            // length() counts UTF-16 chars, so a value that passes has at most 256 chars and
            // therefore at most 256 code points.
            if (v == null || v.isBlank() || v.length() > MAX_RULE_VALUE) return false;
            // 标签类型必须是合法 ResourceLocation
            if (r.type() == 1) return ResourceLocation.tryParse(v) != null;
            // Types 0, 2 and exact ids need only the blank and length checks; their content is not
            // parsed.
            return true;
        }

        /** 消毒：每模式白/黑名单各截断到 {@link #MAX_RULES_PER_LIST} 条；非法条丢弃（不抛）。 */
        public RuleSet sanitize() {
            // sanitizeList returns its own input when it keeps a list, so changed is decided by
            // reference comparison below.
            List<ModeRules> out = new ArrayList<>(modes.size());
            boolean changed = false;
            for (ModeRules m : modes) {
                List<Rule> w = sanitizeList(m.white());
                List<Rule> b = sanitizeList(m.black());
                // Any replaced list marks a change: a null list, or an empty ArrayList (replaced
                // by List.of()), counts as changed even though no rule was dropped.
                if (w != m.white() || b != m.black()) changed = true;
                out.add(new ModeRules(m.key(), m.enabled(), w, b));
            }
            // Returns this when every list was kept as is, so callers can tell "nothing changed"
            // by identity.
            return changed ? new RuleSet(out) : this;
        }

        private static List<Rule> sanitizeList(List<Rule> src) {
            // Null and empty both become an immutable empty list.
            if (src == null || src.isEmpty()) return List.of();
            // Fast path: a list within the cap with every rule valid is returned unchanged,
            // without copying or clipping labels.
            if (src.size() <= MAX_RULES_PER_LIST && src.stream().allMatch(RuleSet::validValue)) return src;
            List<Rule> out = new ArrayList<>(Math.min(src.size(), MAX_RULES_PER_LIST));
            for (Rule r : src) {
                // Invalid rules are skipped before the cap check, so the cap counts kept rules.
                // For example, 520 rules whose first 30 are invalid keep all remaining 490.
                if (!validValue(r)) continue;
                if (out.size() >= MAX_RULES_PER_LIST) break;
                // A valid value is never over 256 code points, so clip leaves it as is; in
                // practice only the label can be shortened here.
                out.add(new Rule(r.type(), clip(r.value()), clip(r.label())));
            }
            return out;
        }

        /**
         * Counting and cutting by code points keeps a surrogate pair whole. A 300-code-point label
         * keeps its first 256 code points.
         */
        private static String clip(String s) {
            if (s == null) return s;
            return s.codePointCount(0, s.length()) > MAX_RULE_VALUE
                ? s.substring(0, s.offsetByCodePoints(0, MAX_RULE_VALUE))
                : s;
        }

        /** 空规则集：所有模式 {@code enabled=false}、白/黑均空。 */
        public static RuleSet blank() {
            // One disabled, empty entry per CloudMode, in the enum's order, each under the mode's
            // current key.
            List<ModeRules> ms = new ArrayList<>(CloudMode.values().length);
            for (CloudMode m : CloudMode.values()) ms.add(new ModeRules(m.key, false, List.of(), List.of()));
            return new RuleSet(ms);
        }

        /** 是否全空（全部 enabled=false 且白黑名单为空）。 */
        public boolean isBlank() {
            // Any enabled mode or any non-empty list makes the set non-blank.
            for (ModeRules m : modes) {
                if (m.enabled() || !m.white().isEmpty() || !m.black().isEmpty()) return false;
            }
            return true;
        }

        /** 取指定模式的规则集（旧键也能匹配）；缺失返回空规则。 */
        public ModeRules mode(CloudMode m) {
            // Linear scan where the first match wins; a stored key "break" matches the mode whose
            // key is "capture".
            for (ModeRules mr : modes) {
                if (mr.key().equals(m.key) || legacyKey(mr.key()).equals(m.key)) return mr;
            }
            // A missing mode yields a fresh disabled, empty ModeRules, never null, so callers can
            // read its lists directly.
            return new ModeRules(m.key, false, List.of(), List.of());
        }

        /**
         * These read only the mode switches; the lists are not consulted.
         */
        public boolean autoStore() { return mode(CloudMode.PICKUP).enabled(); }
        public boolean autoDestroy() { return mode(CloudMode.DESTROY).enabled(); }

        /** 拾取模式规则集是否允许该物品收集。 */
        public boolean shouldAutoStore(ItemStack stack) {
            ModeRules m = mode(CloudMode.PICKUP);
            // PICKUP uses the permissive form: an empty white list lets every non-blacklisted item
            // be stored.
            return m.enabled() && ruleMatches(stack, m.white(), m.black());
        }

        /** 销毁模式规则集是否允许销毁该物品。 */
        public boolean shouldAutoDestroy(ItemStack stack) {
            ModeRules m = mode(CloudMode.DESTROY);
            // DESTROY uses the strict form: with an empty white list nothing is destroyed, even
            // when the mode is enabled.
            return m.enabled() && ruleMatchesWhitelisted(stack, m.white(), m.black());
        }

        /** 由旧的存储/销毁两组参数构造规则集：仅「拾取/销毁」模式带规则，其余模式为空规则。 */
        public static RuleSet fromStoreDestroy(boolean autoStore, boolean autoDestroy,
                                               List<Rule> storeWhite, List<Rule> storeBlack,
                                               List<Rule> destroyWhite, List<Rule> destroyBlack) {
            // Every CloudMode gets an entry, and only PICKUP and DESTROY take the given switches
            // and lists.
            List<ModeRules> ms = new ArrayList<>(CloudMode.values().length);
            for (CloudMode m : CloudMode.values()) {
                if (m == CloudMode.PICKUP) ms.add(new ModeRules(m.key, autoStore, listOf(storeWhite), listOf(storeBlack)));
                else if (m == CloudMode.DESTROY) ms.add(new ModeRules(m.key, autoDestroy, listOf(destroyWhite), listOf(destroyBlack)));
                else ms.add(new ModeRules(m.key, false, List.of(), List.of()));
            }
            return new RuleSet(ms);
        }

        /**
         * Copies the caller's list so later changes to it do not reach the rule set; null becomes
         * an immutable empty list.
         */
        private static List<Rule> listOf(List<Rule> src) { return src == null ? List.of() : new ArrayList<>(src); }

    }

    // ── JSON 解析（先试新结构，失败再试旧结构并转换；坏 JSON 回退空白规则）──

    /** 解析规则 JSON：先按新 {@link RuleSet} 解析，失败再按旧结构降级，仍失败则返回空白规则。 */
    public static RuleSet parseRulesJson(String json) {
        // Null or blank JSON skips both parse attempts.
        if (json == null || json.isBlank()) return RuleSet.blank();
        try {
            RuleSet rs = RULE_JSON.fromJson(json, RuleSet.class);
            // A result with null or empty modes also falls through to the legacy parse, not only
            // an exception.
            if (rs != null && rs.modes() != null && !rs.modes().isEmpty()) return rs;
        } catch (Exception ignored) {
            // 非新结构 → 当作旧结构降级（下方）
            LazyEnoughItems.LOGGER.warn("[LEI] 规则快照非新结构，回退旧结构解析: {} 字符", json.length(), ignored);
        }
        try {
            LegacyRuleSet l = RULE_JSON.fromJson(json, LegacyRuleSet.class);
            if (l != null) {
                // The old storeX lists map to PICKUP and the destroyX lists to DESTROY; missing
                // lists become empty through listOf.
                return RuleSet.fromStoreDestroy(l.autoStore, l.autoDestroy,
                    l.storeWhite, l.storeBlack, l.destroyWhite, l.destroyBlack);
            }
        } catch (Exception ignored) {
            LazyEnoughItems.LOGGER.warn("[LEI] 旧结构规则解析亦失败，回退空白规则: {} 字符", json.length(), ignored);
        }
        // Reached when the legacy parse returned null or threw.
        return RuleSet.blank();
    }

    /** 旧结构映射用 record，仅 {@link #parseRulesJson} 内部使用。 */
    private record LegacyRuleSet(boolean autoStore, boolean autoDestroy,
                                 List<Rule> storeWhite, List<Rule> storeBlack,
                                 List<Rule> destroyWhite, List<Rule> destroyBlack) {}

    /** 规则集的网络编解码。 */
    public static final StreamCodec<RegistryFriendlyByteBuf, RuleSet> RULESET_STREAM =
        StreamCodec.of(
            (buf, ruleSet) -> {
                // Wire layout: mode count, then for each mode its key, switch, white list and
                // black list; the reader below must follow the same order.
                buf.writeVarInt(ruleSet.modes().size());
                for (ModeRules m : ruleSet.modes()) {
                    buf.writeUtf(m.key());
                    buf.writeBoolean(m.enabled());
                    writeRules(buf, m.white());
                    writeRules(buf, m.black());
                }
            },
            buf -> {
                // The initial capacity is clamped to the number of CloudMode values, so a negative
                // or oversized count cannot over-allocate; every encoded mode is still read from
                // the buffer.
                int n = Math.max(0, buf.readVarInt());
                List<ModeRules> ms = new ArrayList<>(Math.min(n, CloudMode.values().length));
                for (int i = 0; i < n; i++) {
                    String key = buf.readUtf();
                    // Old keys are rewritten on decode, so the decoded set carries only current
                    // keys.
                    key = legacyKey(key);
                    boolean enabled = buf.readBoolean();
                    List<Rule> white = readRules(buf);
                    List<Rule> black = readRules(buf);
                    ms.add(new ModeRules(key, enabled, white, black));
                }
                return new RuleSet(ms);
            });

    private static void writeRules(RegistryFriendlyByteBuf buf, List<Rule> rules) {
        // The list and every value must be non-null; a null label goes out as an empty string and
        // comes back as "" rather than null.
        buf.writeVarInt(rules.size());
        for (Rule r : rules) {
            buf.writeVarInt(r.type());
            buf.writeUtf(r.value());
            buf.writeUtf(r.label() == null ? "" : r.label());
        }
    }

    private static List<Rule> readRules(RegistryFriendlyByteBuf buf) {
        // 声明的条数截断到 MAX_RULES_PER_LIST（500）
        int n = Math.max(0, Math.min(buf.readVarInt(), RuleSet.MAX_RULES_PER_LIST));
        List<Rule> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(new Rule(buf.readVarInt(), buf.readUtf(), buf.readUtf()));
        return out;
    }

    private static String legacyKey(String key) {
        // 旧模式键映射到现用键：break → capture，harvest → interact
        if ("break".equals(key)) return "capture";
        // Any other key, including null, is returned unchanged.
        if ("harvest".equals(key)) return "interact";
        return key;
    }

    // ── 判定 ──

    /** 单条规则判定：物品命中本规则即返回 true。 */
    private static boolean ruleHit(Rule r, ItemStack stack, String rid, String nameStr) {
        // rid is the registry id such as "minecraft:stone", and nameStr is the stack's displayed
        // name.
        return switch (r.type()) {
            // mod id 命名空间
            case 0 -> rid.startsWith(r.value() + ":");
            // 物品标签
            case 1 -> {
                // A value that does not parse as a ResourceLocation never matches.
                var rl = ResourceLocation.tryParse(r.value());
                yield rl != null && stack.is(ItemTags.create(rl));
            }
            // 名称关键词
            case 2 -> nameStr.toLowerCase(Locale.ROOT)
                .contains(r.value().toLowerCase(Locale.ROOT))
                || rid.toLowerCase(Locale.ROOT).contains(r.value().toLowerCase(Locale.ROOT));
            // 精确物品 id
            default -> rid.equals(r.value());
        };
    }

    /**
     * 统一规则判定：空白名单允许一切（非空）；黑名单命中优先拒绝；白名单非空时须命中之一。
     * 空气 stack 恒拒绝。
     */
    public static boolean ruleMatches(ItemStack stack, List<Rule> white, List<Rule> black) {
        return ruleMatchesImpl(stack, white, black, true);
    }

    /**
     * 销毁模式判定：空白名单语义反转为「拒绝一切」—— 销毁类操作安全默认。空气恒拒绝。
     */
    public static boolean ruleMatchesWhitelisted(ItemStack stack, List<Rule> white, List<Rule> black) {
        return ruleMatchesImpl(stack, white, black, false);
    }

    private static boolean ruleMatchesImpl(ItemStack stack, List<Rule> white, List<Rule> black, boolean emptyWhiteAllows) {
        // Null or empty stacks are rejected before any list is read, whatever the mode.
        if (stack == null || stack.isEmpty()) return false;
        // The id and name are computed once and shared by every rule check.
        String rid = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        String nameStr = stack.getHoverName().getString();
        // The black list is checked first, so an item that matches both lists is rejected.
        for (Rule r : black) {
            if (ruleHit(r, stack, rid, nameStr)) return false;
        }
        // The flag only matters when the white list is empty; a non-empty white list needs at
        // least one hit in either form.
        if (white.isEmpty()) return emptyWhiteAllows;
        for (Rule r : white) {
            if (ruleHit(r, stack, rid, nameStr)) return true;
        }
        return false;
    }
}
