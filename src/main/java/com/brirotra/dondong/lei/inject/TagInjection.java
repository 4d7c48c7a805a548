/*
 * Parses lei=target rule lines into a map from each vanilla target to the lei tags injected into
 * it, and answers whether a stack's lei tags satisfy a required target. Apart from empty, parse is
 * the only builder, and nothing in the class changes the map afterward. The injection is enabled
 * only when the caller's flag is true and at least one valid rule was read. satisfies looks up the
 * required target and checks whether any of the stack's tags appears in its list.
 */
package com.brirotra.dondong.lei.inject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 标签注入规则：原版目标 → 注入它的 lei 标签。
 *
 * <p>规则按行声明，每行 {@code <lei标签>=<vanilla目标>}，例如：
 * <pre>
 *   lei:example=minecraft:wool
 * </pre>
 * 以 {@code #} 开头的行为注释；目标开头的 {@code #} 会被去掉。</p>
 *
 * <p>物品持有的 lei 标签中，有任一出现在 {@link #leiTagsFor(String) leiTagsFor(原版目标)} 中 ⇒ 满足该目标。</p>
 */
public final class TagInjection implements TagInjectionPort {

    /**
     * False for empty() and whenever parse found no valid rule, even when the caller passed true.
     */
    private final boolean enabled;
    /** 原版目标 → 注入它的 lei 标签列表（有序、去重）。 */
    private final Map<String, List<String>> byVanillaTarget;
    private final List<String> problems;

    private TagInjection(boolean enabled, Map<String, List<String>> byVanillaTarget, List<String> problems) {
        this.enabled = enabled;
        this.byVanillaTarget = byVanillaTarget;
        this.problems = problems;
    }

    public static TagInjection empty() {
        return new TagInjection(false, Map.of(), List.of());
    }

    /**
     * 解析规则行：每行 {@code <lei标签>=<原版目标>}。同一目标可重复声明，结果合并。
     * 没有任何有效规则时视为未启用。
     */
    public static TagInjection parse(boolean enabled, List<String> lines) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        List<String> problems = new ArrayList<>();
        if (lines != null) {
            for (String raw : lines) {
                if (raw == null) continue;
                String line = raw.trim();
                // Lines are trimmed before the # test, so an indented # line is still a comment.
                if (line.isEmpty() || line.startsWith("#")) continue;
                int eq = line.indexOf('=');
                // eq <= 0 rejects lines with no = or nothing before it, and eq at the end rejects
                // an empty right side. Only the first = splits, so a=b=c maps lei a to target b=c.
                if (eq <= 0 || eq == line.length() - 1) {
                    problems.add("格式应为 <lei标签>=<vanilla目标>: " + line);
                    continue;
                }
                // 格式就是 <lei标签>=<原版目标>：左 = lei 标签，右 = 原版目标。
                String leiTag = line.substring(0, eq).trim();
                String target = line.substring(eq + 1).trim();
                if (leiTag.isEmpty() || target.isEmpty()) {
                    problems.add("映射两端不能为空: " + line);
                    continue;
                }
                // One leading # is stripped from the target only, so #minecraft:wool and
                // minecraft:wool merge into one key.
                if (target.startsWith("#")) target = target.substring(1);
                map.computeIfAbsent(target, k -> new ArrayList<>());
                // Repeated lines for one target merge in first-seen order without duplicates.
                if (!map.get(target).contains(leiTag)) map.get(target).add(leiTag);
            }
        }
        return new TagInjection(enabled && !map.isEmpty(), map, List.copyOf(problems));
    }

    @Override public boolean isEnabled() { return enabled; }
    /**
     * Counts distinct targets, not lines, so two lei tags on one target count as one rule.
     */
    @Override public int ruleCount() { return byVanillaTarget.size(); }
    @Override public List<String> problems() { return problems; }

    /** 注入某原版目标的 lei 标签（无则空）。 */
    @Override
    public List<String> leiTagsFor(String vanillaTarget) {
        List<String> l = byVanillaTarget.get(vanillaTarget);
        return l == null ? List.of() : l;
    }

    /** {@link #leiTagsFor} 的别名。 */
    public List<String> leiTagsMappedTo(String vanillaTarget) { return leiTagsFor(vanillaTarget); }

    /** 全部原版目标（已去掉开头的 #）。 */
    @Override
    public Set<String> vanillaTargets() { return byVanillaTarget.keySet(); }

    /**
     * 物品的 lei 标签是否满足某原版目标要求。
     *
     * @param requiredVanillaTarget 要求的原版目标
     * @param leiTagsOfStack        物品所属 lei 标签集合
     */
    @Override
    public boolean satisfies(String requiredVanillaTarget, Iterable<String> leiTagsOfStack) {
        // A disabled injection satisfies nothing. The required target is looked up as given, with
        // no # stripping, so #minecraft:wool finds no rule.
        if (!enabled || requiredVanillaTarget == null || requiredVanillaTarget.isEmpty() || leiTagsOfStack == null) {
            return false;
        }
        List<String> leiTags = byVanillaTarget.get(requiredVanillaTarget);
        if (leiTags == null || leiTags.isEmpty()) return false;
        // Null stack tags are skipped, and the first match returns true.
        for (String t : leiTagsOfStack) if (t != null && leiTags.contains(t)) return true;
        return false;
    }

    public String summary() {
        // When disabled, the message picks between two fixed phrases depending on whether parse
        // recorded problems.
        if (!enabled) return "标签注入：未启用（" + (problems.isEmpty() ? "无映射" : "映射为空") + "）";
        StringBuilder b = new StringBuilder("标签注入：").append(byVanillaTarget.size()).append(" 条映射");
        byVanillaTarget.forEach((k, v) -> b.append("\n  ").append(k).append(" ← ").append(v));
        if (!problems.isEmpty()) b.append("\n  问题 ").append(problems.size()).append(" 条");
        return b.toString();
    }
}
