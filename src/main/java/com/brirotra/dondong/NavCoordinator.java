/*
 * A single object stands behind the panel's navigation, codex-state and cloud-access interfaces,
 * and each method delegates to a static call on one view or store. It holds no fields, which is
 * why one instance can serve all three interfaces. Only two methods do more than forward a call.
 * Opening a cloud mode first resolves the mode key and drops keys it cannot resolve. The codex
 * category list is built from the category table with translated labels.
 */
package com.brirotra.dondong;

import com.brirotra.dondong.client.codex.CodexEntry;
import com.brirotra.dondong.client.codex.LeiCodexDetailView;
import com.brirotra.dondong.client.codex.LeiCodexView;
import com.brirotra.dondong.client.panel.ICloudAccess;
import com.brirotra.dondong.client.panel.ICodexState;
import com.brirotra.dondong.client.panel.INav;
import com.brirotra.dondong.client.recipe.LeiRecipeView;
import com.brirotra.dondong.client.storage.DataBackpack;
import com.brirotra.dondong.client.storage.LeiCaptureView;
import com.brirotra.dondong.client.storage.LeiCloudConfigView;
import com.brirotra.dondong.client.storage.LeiCloudModesView;
import com.brirotra.dondong.client.storage.LeiCraftView;
import com.brirotra.dondong.client.storage.LeiScanView;
import com.brirotra.dondong.client.storage.LeiStorageView;
import com.brirotra.dondong.client.workshop.LeiDictView;
import com.brirotra.dondong.client.workshop.LeiWorkshopView;
import com.brirotra.dondong.common.cloud.CloudData;
import com.brirotra.dondong.common.cloud.CloudMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * 导航中枢门面：实现导航 / 图鉴状态 / 数据背包三个能力接口，只做转发到各界面。
 */
public final class NavCoordinator implements INav, com.brirotra.dondong.client.panel.ICodexState, com.brirotra.dondong.client.panel.ICloudAccess {

    @Override public void openCodex()                           { LeiCodexView.open(); }
    @Override public void closeCodex()                          { LeiCodexView.close(); }
    @Override public void openCodexDetail(String id)            { LeiCodexDetailView.open(id); }
    @Override public void openCodexEntry(String id)             { LeiCodexView.openEntryById(id); }
    @Override public void openCodexDetailPaged(List<String> ids, int page) { LeiCodexDetailView.openPaged(ids, page); }
    @Override public void closeCodexDetail()                    { LeiCodexDetailView.close(); }
    @Override public boolean openRecipe(ItemStack stack)        { return LeiRecipeView.open(stack); }
    @Override public boolean openRecipeMachine(net.minecraft.world.item.ItemStack item) {
        return LeiRecipeView.openMachine(item);
    }
    @Override public boolean hasMachineOverview(net.minecraft.world.item.ItemStack stack) {
        return LeiRecipeView.hasMachineOverview(stack);
    }
    /**
     * The captured state of a codex entry is answered by the capture view, which is fed by the
     * capture sync and delta handlers.
     */
    @Override public boolean codexEntryCaptured(String entryId) {
        return LeiCaptureView.hasCaptured(entryId);
    }
    @Override public void openCraftTarget(net.minecraft.world.item.ItemStack stack) {
        LeiCraftView.openAsTarget(stack);
    }
    @Override public void openConfig()                          { LeiCloudConfigView.open(); }
    @Override public void openStorage()                         { LeiStorageView.open(); }
    @Override public Component hubCloudTip() { return LeiStorageView.hubEntryTip(); }
    @Override public void openWorkshop()                        { LeiWorkshopView.open(); }

    @Override public List<com.brirotra.dondong.common.cloud.CloudData.ScanContainer> scanContainers() {
        return LeiScanView.containers();
    }
    @Override public void selectScanContainer(int index) { LeiScanView.setSelected(index); }
    @Override public List<com.brirotra.dondong.common.cloud.CloudData.ScanMachine> scanMachines() {
        return LeiScanView.machines();
    }
    @Override public void selectScanMachine(int index) { LeiScanView.selectMachine(index); }
    @Override public void openScanView() { LeiScanView.open(); }
    @Override public boolean dictKeyPressed(int keyCode) { return LeiDictView.inputKeyPressed(keyCode); }
    @Override public boolean dictCharTyped(char ch)      { return LeiDictView.inputCharTyped(ch); }
    @Override public void openCloudMode(String modeKey) {
        // When byKey returns null the request is dropped silently, so an unknown mode key opens no
        // page.
        com.brirotra.dondong.common.cloud.CloudMode m = com.brirotra.dondong.common.cloud.CloudMode.byKey(modeKey);
        if (m != null) LeiCloudModesView.openModePage(m);
    }

    // ── 图鉴 / 工坊 / 云模式导航目标与图鉴状态 ───────────

    @Override public List<INav.NavTarget> codexCategories() {
        // The list is sized to the category table because exactly one target is added per row.
        List<INav.NavTarget> out = new ArrayList<>(LeiCodexView.CATEGORIES.length);
        String title = net.minecraft.client.resources.language.I18n
                .get("gui.lazy_enough_items.codex.title_name");
        // Each row is read with the id at index 0 and the translation key at index 1; for example,
        // a row {"x", "k"} becomes a target with id "x", the label "<translated title> ·
        // <translated k>", and the icon looked up for "x".
        for (String[] c : LeiCodexView.CATEGORIES) {
            String name = net.minecraft.client.resources.language.I18n.get(c[1]);
            out.add(new INav.NavTarget(c[0], title + " · " + name, LeiCodexView.categoryIcon(c[0])));
        }
        return out;
    }

    @Override public void openWorkshopModule(String moduleId)      { LeiWorkshopView.openModuleById(moduleId); }
    @Override public List<INav.NavTarget> workshopModules()        { return LeiWorkshopView.moduleTargets(); }
    @Override public List<INav.NavTarget> cloudModes()             { return LeiCloudModesView.modeTargets(); }
    /**
     * These getters hand back the view's own collections and table objects, and no copy is made
     * here.
     */
    @Override public java.util.Set<String> categoryFilters()       { return LeiCodexView.CATEGORY_FILTERS; }
    @Override public List<String>          favorites()             { return LeiCodexView.FAVORITES; }
    @Override public java.util.Set<String> cornerFilters()         { return LeiCodexView.CORNER_FILTERS; }
    @Override public String[][]            categories()            { return LeiCodexView.CATEGORIES; }
    /**
     * The corner key and colour are looked up through the view's public wrappers, so both panels
     * and the codex use the same mapping.
     */
    @Override public String                cornerKeyOf(CodexEntry entry) { return LeiCodexView.cornerKeyOfPublic(entry); }
    @Override public int                   cornerColorOf(String key) { return LeiCodexView.cornerColorOfPublic(key); }

    // ── 数据背包转发（取出·配材料·携带数量；实现 ICloudAccess）────────────────
    @Override public long    countOf(net.minecraft.world.item.ItemStack stack)  { return DataBackpack.countOf(stack); }
    /**
     * Counts are read as long but taken as int, so a single take is limited to the int range even
     * when the stored count is larger.
     */
    @Override public void    takeByStack(net.minecraft.world.item.ItemStack stack, int n) { DataBackpack.takeByStack(stack, n); }
    /**
     * The material check belongs to the craft view rather than the backpack, even though it is
     * grouped with the backpack forwards under the cloud-access interface.
     */
    @Override public boolean hasCraftMaterials(ItemStack stack)                  { return LeiCraftView.hasCraftMaterials(stack); }
}
