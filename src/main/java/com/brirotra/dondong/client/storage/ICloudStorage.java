/*
 * Contract that DataBackpack forwards every call to: mirror reads, item writes, full sync, the
 * save lifecycle, auto-store rules and casket page persistence. Take methods return the stack
 * actually removed, and DataBackpack treats an empty result as nothing taken. A true store result
 * or a non-empty take is what triggers DataBackpack's revision bump and change flag.
 * DataBackpack.load chooses and attaches the current instance, so callers never hold an
 * implementation directly.
 */
package com.brirotra.dondong.client.storage;

import com.brirotra.dondong.common.cloud.AutoStoreRules;
import com.brirotra.dondong.common.cloud.CasketPages;
import com.brirotra.dondong.common.cloud.CloudData;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * 客户端「数据仓」存储契约，由 {@link DataBackpack} 静态委派到当前实例。
 * 实现：{@link LocalCloudStorage} 与 {@link RemoteCloudStorage}。
 */
public interface ICloudStorage {

    // ===== 镜像读取 =====

    int size();

    long countAt(int index);

    ItemStack stackAt(int index);

    long countOf(ItemStack stack);

    long countOf(ItemStack stack, Predicate<ItemStack> skip);

    long countOf(Ingredient ing);

    List<CloudData.Entry> entries();

    /** 镜像清空（不落盘）。 */
    void clearMirror();

    // ===== 写操作 =====

    boolean store(ItemStack stack);

    ItemStack takeByStack(ItemStack stack, int n);

    ItemStack takeAt(int index, int n);

    ItemStack takeByStack(Ingredient ing, int n, Predicate<ItemStack> skip);

    /**
     * Also reached through DataBackpack's two-argument overload, which passes a skip predicate
     * that never excludes anything.
     */
    ItemStack takeVirtualByStack(Ingredient ing, int n, Predicate<ItemStack> skip);

    /** 处理合成结果，返回是否已处理。 */
    boolean craftResult(ItemStack total);

    void quickFill(ResourceLocation recipeId, boolean whole);

    void refillMoveToCloud(Ingredient[] ingSlots, int[] need, int ops, Runnable onDone);

    void storeFromSlot(int slotIndex, int count);

    void storeAllFromScope(int scope);

    /**
     * Not followed by a revision bump in DataBackpack, unlike the take methods that return a
     * stack.
     */
    void takeOutToPlayer();

    void destroySlot(int slotIndex);

    // ===== 全量同步 =====

    /** 以全量记录快照替换镜像。 */
    void applySync(List<CloudData.Entry> entries);

    // ===== 生命周期 =====

    /** 进档时挂接当前实例。 */
    void attach();

    /** 仅当确有变更时落盘。 */
    void save();

    /** 不看脏位强制落盘。 */
    void forceSave();

    /** 是否有未落盘的变更。 */
    boolean isSaveDirty();

    // ===== 自动规则 / 箱舱分页 =====

    AutoStoreRules.RuleSet loadRules();

    void saveRules(AutoStoreRules.RuleSet rs);

    /**
     * LeiCasket.load handles a null result by keeping its current pages.
     */
    CasketPages.Snapshot loadCasketPages();

    void saveCasketPages(CasketPages.Snapshot s);
}
