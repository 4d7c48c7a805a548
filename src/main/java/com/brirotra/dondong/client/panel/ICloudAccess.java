package com.brirotra.dondong.client.panel;

import net.minecraft.world.item.ItemStack;

/**
 * 末屏取绑定云系统的窄口 —— 由 {@link LeiCloud#set} 注入。
 */
public interface ICloudAccess {
    /** 指定物品在绑定云中的总量。 */
    long countOf(ItemStack key);

    /** 物理消耗：扣 n 个指定物品。 */
    void takeByStack(ItemStack key, int n);

    /** 合成目标物品的材料是否够。 */
    boolean hasCraftMaterials(ItemStack target);
}
