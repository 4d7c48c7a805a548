package com.brirotra.dondong.api.search;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * 收藏夹子页提供者。每个 provider = 收藏夹 hub 里的一个子页。
 */
public interface ICollectionProvider {
	/** 稳定内部 id。 */
	String id();

	/** hub 子页展示名。 */
	Component displayName();

	/** hub 子页入口图标。 */
	ItemStack icon();

	/** 当前收藏条目集合（可为空）。 */
	List<ItemStack> items();
}
