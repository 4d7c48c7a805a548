package com.brirotra.dondong.api.panel;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.ApiStatus;

/**
 * LEI 侧栏入口——挂入 hub 的最小接口。
 */
@ApiStatus.Experimental
public interface IPanelEntry {
	/** 稳定内部 id。 */
	String id();

	/** hub 入口图标。 */
	ItemStack icon();

	/** hub 入口展示名。 */
	Component displayName();

	/**
	 * hub 上点击本入口时的处理。默认不处理，返回 false。
	 *
	 * @return 是否已处理该点击
	 */
	default boolean onHubClick(double mx, double my, int bx, int by) {
		// Returning false leaves the hub free to treat the click as unhandled, so an entry only
		// overrides this when it actually acts on the click.
		return false;
	}

	/** 当前是否处于激活态。 */
	boolean isActive();

	/**
	 * 将屏幕空间点击转发给本入口激活态的子控件命中判定。
	 *
	 * @return 是否消费了该点击。
	 */
	boolean mouseClicked(double mx, double my, int button, int left, int top);

	/** 退出激活态，回到 hub。 */
	void exit();
}
