/*
 * Static facade that forwards panel navigation, recipe lookup, scan selection and dictionary key
 * input to a single INav implementation installed with set. Most calls forward without a null
 * check, so set must run before them; the three list queries instead return an empty list while no
 * implementation is set. openRecipe tries a brew codex entry before asking the implementation, and
 * openHudAdjust goes straight to LeiPanelAdjustView.
 */
package com.brirotra.dondong.client.panel;

import com.brirotra.dondong.client.codex.vanilla.GameplayCodexData;
import com.brirotra.dondong.common.cloud.CloudData;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class LeiNav {
    private LeiNav() {
    }

    /**
     * Replaced wholesale by set; passing null clears it.
     */
    private static INav impl;

    public static void set(INav nav) {
        impl = nav;
    }

    public static void openCodex() { impl.openCodex(); }

    public static void closeCodex() { impl.closeCodex(); }
    
    public static void openCodexDetail(String entryId) { impl.openCodexDetail(entryId); }
    
    public static void openCodexEntry(String entryId) { impl.openCodexEntry(entryId); }
    
    public static void openCodexDetailPaged(List<String> entryIds, int index) { impl.openCodexDetailPaged(entryIds, index); }

    public static void closeCodexDetail() { impl.closeCodexDetail(); }
    
    /**
     * A stack with a brew entry id opens that codex entry and returns true without consulting the
     * implementation.
     */
    public static boolean openRecipe(ItemStack stack) {
        String brew = GameplayCodexData.brewEntryId(stack);
        if (brew != null) { openCodexEntry(brew); return true; }
        return impl.openRecipe(stack);
    }
    
    public static boolean openRecipeMachine(ItemStack machine) { return impl.openRecipeMachine(machine); }
    public static boolean hasMachineOverview(ItemStack machine) { return impl.hasMachineOverview(machine); }
    public static boolean codexEntryCaptured(String entryId) { return impl.codexEntryCaptured(entryId); }
    
    public static void openCraftTarget(ItemStack stack) { impl.openCraftTarget(stack); }

    public static void openConfig() { impl.openConfig(); }
    public static void openStorage() { impl.openStorage(); }

    public static void openWorkshop() { impl.openWorkshop(); }
    
    public static List<CloudData.ScanContainer> scanContainers() { return impl.scanContainers(); }
    
    public static void selectScanContainer(int index) { impl.selectScanContainer(index); }
    
    public static List<CloudData.ScanMachine> scanMachines() { return impl.scanMachines(); }
    
    public static void selectScanMachine(int index) { impl.selectScanMachine(index); }
    
    public static void openScanView() { impl.openScanView(); }

    public static boolean dictKeyPressed(int keyCode) { return impl.dictKeyPressed(keyCode); }
    
    public static boolean dictCharTyped(char chr) { return impl.dictCharTyped(chr); }

    public static Component hubCloudTip() { return impl.hubCloudTip(); }
    
    public static void openCloudMode(String modeKey) { impl.openCloudMode(modeKey); }
    
    public static void openWorkshopModule(String moduleId) { impl.openWorkshopModule(moduleId); }
    
    /**
     * Never touches impl, so it works even before set is called.
     */
    public static void openHudAdjust(List<HudTarget> scope, HudTarget focus) { LeiPanelAdjustView.open(scope, focus); }

    public static List<INav.NavTarget> codexCategories() { return impl == null ? List.of() : impl.codexCategories(); }

    public static List<INav.NavTarget> workshopModules() { return impl == null ? List.of() : impl.workshopModules(); }

    public static List<INav.NavTarget> cloudModes() { return impl == null ? List.of() : impl.cloudModes(); }

    /**
     * Identity hash of the current implementation, 0 when none is set; it changes when set
     * installs a different object, barring hash collisions.
     */
    public static int implId() { return System.identityHashCode(impl); }
}
