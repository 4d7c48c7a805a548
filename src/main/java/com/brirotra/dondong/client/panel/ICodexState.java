package com.brirotra.dondong.client.panel;

import com.brirotra.dondong.client.codex.CodexEntry;

import java.util.List;
import java.util.Set;

/**
 * 图鉴过滤状态的列表面视角 —— 逐项 contains 判定走此口。
 */
public interface ICodexState {
    /** 当前选定分类键集合。 */
    Set<String> categoryFilters();

    /** 当前收藏列表。 */
    List<String> favorites();

    /** 当前选定角标键集合。 */
    Set<String> cornerFilters();

    /** 分类表。 */
    String[][] categories();

    /** 本条目的角标键。 */
    String cornerKeyOf(CodexEntry e);

    /** 角标键的方色。 */
    int cornerColorOf(String key);
}
