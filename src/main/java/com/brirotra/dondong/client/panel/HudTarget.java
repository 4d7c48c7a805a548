package com.brirotra.dondong.client.panel;

import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * 预览编辑目标（HUD 摆布编辑中的面板或模块）。
 */
public interface HudTarget {
    /** 模块族 modId 常量。 */
    String MOD_VANILLA = "minecraft";
    /**
     * Used as a modId value; the string must stay stable to keep matching module ids.
     */
    String MOD_LEI = "lazy_enough_items";

    /** 稳定 id。 */
    String id();

    /** 所属 modId。 */
    String modId();

    /** 尺寸 w×h。 */
    int w();
    int h();

    /** true = 面板 / false = 模块。 */
    boolean isPanel();

    /** 是否归 LEI 管理。 */
    boolean isLeiOwned();

    /** 基准 x/y，调用方传 scale。 */
    int baseX(int scale);
    int baseY(int scale);

    /** 缺省归属锚点。 */
    LeiHudModules.Anchor defaultAnchor();

    /** 可见性分层归属集。 */
    Set<ResourceLocation> layers();

    /** 显示名。 */
    Component displayName();

    /** 列表头像物品。 */
    ItemStack icon();
}
