/*
 * Backs the read side of a cloud storage with one CloudData mirror, so subclasses only add write
 * operations. Every size, count, stack and entry query is forwarded to that mirror. A full sync
 * replaces the mirror as a whole. It does so only when the subclass does not mark its mirror
 * authoritative and every snapshot entry has an item id and a positive count; otherwise the
 * previous mirror stays.
 */
package com.brirotra.dondong.client.storage;

import com.brirotra.dondong.common.cloud.CloudData;
import com.brirotra.dondong.common.util.LeiReflect;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * 云端存储的统一骨架：读镜像的方法与整份同步(applySync)在此实现，
 * 子类只负责写操作及其副作用。
 *
 * <p>{@code mirror} 是本端的物品记录镜像，读操作全部委派给它。
 */
abstract class AbstractCloudStorage implements ICloudStorage {

    /**
     * clearMirror reassigns this field rather than emptying it, so a reference obtained earlier
     * still sees the old contents.
     */
    protected CloudData mirror = new CloudData();

    // ===== 读镜像：统一委派 =====

    @Override public int size() { return mirror.size(); }

    @Override public long countAt(int index) { return mirror.countAt(index); }

    @Override public ItemStack stackAt(int index) { return mirror.stackAt(index); }

    @Override public long countOf(ItemStack stack) { return mirror.countOf(stack); }

    @Override public long countOf(ItemStack stack, Predicate<ItemStack> skip) { return mirror.countOf(stack, skip); }

    @Override public long countOf(Ingredient ing) { return mirror.countOf(ing); }

    @Override public List<CloudData.Entry> entries() { return mirror.entries(); }

    // ===== 全量同步：两端共用 =====

    @Override
    public void applySync(List<CloudData.Entry> entries) {
        // 镜像权威时不接受全量替换；快照中任一条不合法即整份拒收、保留上一份镜像。
        if (mirrorAuthoritative() || !snapshotValid(entries)) {
            LeiReflect.degradeOnce("CloudStorage.applySync.snapshotValid",
                    "全量快照含不合法条目，整份拒收（保留上一份镜像）");
            return;
        }
        mirror.replaceAll(entries);
    }

    /** 快照合法性闸：任一条为 null / itemId null / count&lt;=0 → false（整份拒收、保留旧镜像）。 */
    protected static boolean snapshotValid(List<CloudData.Entry> entries) {
        // A null list passes this check; DataBackpack.applySync turns null into an empty list
        // before calling applySync on the instance.
        if (entries == null) return true;
        for (CloudData.Entry e : entries) {
            // One bad entry fails the whole snapshot. For example, three entries where the second
            // has count 0 return false, and nothing is replaced.
            if (e == null || e.itemId() == null || e.count() <= 0L) return false;
        }
        return true;
    }

    /** 镜像是否权威：为 true 时拒收全量同步。默认 false，子类可覆盖。 */
    protected boolean mirrorAuthoritative() { return false; }

    /**
     * Installs a new empty CloudData instead of clearing the existing one, and writes nothing to
     * disk.
     */
    @Override
    public void clearMirror() { this.mirror = new CloudData(); }
}
