package com.brirotra.dondong.lei.inject;

import java.util.List;
import java.util.Set;

/**
 * 标签注入契约：回答"哪些 lei 标签注入某原版目标"及"物品的 lei 标签是否满足某目标"。
 * {@link TagInjection} 为其实现，{@link TagInjection#empty()} 为未启用的空实现。
 */
public interface TagInjectionPort {
    /**
     * A disabled port must answer false from satisfies.
     */
    boolean isEnabled();

    int ruleCount();

    List<String> problems();

    Set<String> vanillaTargets();

    /**
     * Returns an empty list, never null, for unknown targets.
     */
    List<String> leiTagsFor(String vanillaTarget);

    boolean satisfies(String requiredVanillaTarget, Iterable<String> leiTagsOfStack);
}
