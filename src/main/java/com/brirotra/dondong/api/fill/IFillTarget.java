package com.brirotra.dondong.api.fill;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;

/**
 * 一键填充（点配方→自动填网格）的扩展点。
 */
public interface IFillTarget {
	/** 当前打开的容器菜单是否为本目标可填的菜单。 */
	boolean matches(AbstractContainerMenu menu);

	/** 是否支持该配方类型。 */
	boolean supports(RecipeType<?> type);

	/**
	 * 执行填充。
	 *
	 * @return 是否真正提交了填充
	 */
	boolean fill(Recipe<?> recipe, AbstractContainerMenu menu, ServerPlayer player);

	/** 该配方需从背包取用的输入物品。 */
	List<ItemStack> inputs(Recipe<?> recipe);
}
