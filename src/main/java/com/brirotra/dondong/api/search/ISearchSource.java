/*
 * Serves a searchable item list under a stable id, with optional per-query matching.
 */
package com.brirotra.dondong.api.search;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * 搜索命中项源。
 */
public interface ISearchSource {
	/** 稳定内部 id。 */
	String id();

	/** 当前可达的条目集合（可为空）。 */
	List<ItemStack> items();

	/**
	 * 可选：按查询串匹配条目时覆写。默认 false。
	 */
	default boolean matches(String query, ItemStack stack) {
		// The default rejects every query.
		return false;
	}
}
