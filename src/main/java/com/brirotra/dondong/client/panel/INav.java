/*
 * Navigation interface through which the last screen dispatches its jumps, grouped into codex,
 * recipe, cloud storage, workshop and config sections. Most members open a view given an id, item
 * stack or list index. The list-returning members supply NavTarget entries (id, name, icon) or
 * scan results, and the two dict methods report whether a key or character was consumed.
 */
package com.brirotra.dondong.client.panel;

import com.brirotra.dondong.common.cloud.CloudData;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * 末屏派发经由的导航跳转窄口。
 */
public interface INav {
    // ---- 图鉴 ----
    void openCodex();
    void closeCodex();
    void openCodexDetail(String id);
    void openCodexEntry(String id);
    /** 图鉴分类目录。 */
    List<NavTarget> codexCategories();
    /** 多条目分页详情，从 page 页起。 */
    void openCodexDetailPaged(List<String> ids, int page);
    /** 关图鉴词条详情。 */
    void closeCodexDetail();
    boolean codexEntryCaptured(String id);

    // ---- 配方 ----
    boolean openRecipe(ItemStack stack);
    boolean openRecipeMachine(ItemStack stack);
    /** 该物品是否有机器总览可开。 */
    boolean hasMachineOverview(ItemStack stack);

    // ---- 云仓库 ----
    void openStorage();
    /** 枢纽上云仓库键的提示文本。 */
    Component hubCloudTip();
    void openCloudMode(String id);
    List<NavTarget> cloudModes();

    // ---- 工坊 ----
    void openWorkshop();
    /** 容器扫描结果。 */
    List<CloudData.ScanContainer> scanContainers();
    void selectScanContainer(int index);
    /** 机器扫描结果。 */
    List<CloudData.ScanMachine> scanMachines();
    void selectScanMachine(int index);
    void openScanView();
    /** 按键/字符分流，返回是否已消费。 */
    boolean dictKeyPressed(int keyCode);
    boolean dictCharTyped(char c);
    void openCraftTarget(ItemStack stack);
    void openWorkshopModule(String id);
    List<NavTarget> workshopModules();

    // ---- 设定 ----
    void openConfig();

    /** 导航目标 id + 显示名 + 图标。 */
    record NavTarget(String id, String name, ItemStack icon) {}
}
