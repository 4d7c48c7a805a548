/*
 * Holds the client's ordered casket pages in a static list. Each page is a record with an id, a
 * name, an icon id and a mutable list of item keys. Page edits change that list in place and then
 * save a deep-copied snapshot through DataBackpack; load and apply work the other way, replacing
 * the list from a snapshot. A revision counter rises on structural changes. A store-target page
 * id, dropped when its page disappears, chooses where stored items go.
 */
package com.brirotra.dondong.client.storage;

import com.brirotra.dondong.common.cloud.CasketPages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * 客户端箱舱分页：有序的页列表，每页带 id、显示名、图标物品 id 与所含物品 KEY 列表。
 *
 * <p>读写经 {@link DataBackpack#loadCasketPages}/{@link DataBackpack#saveCasketPages}。
 */
public final class LeiCasket {

    /** 「未分类」页 id（哨兵，不对应真页）。 */
    public static final String UNCATEGORIZED_ID = "__uncategorized__";

    // 默认页名以 "@key|<翻译键>|<编号>" 存储，显示时再翻译，随语言切换；用户手写的名字不带此前缀，原样显示。
    private static final String NAME_KEY_MARK = "@key|";
    private static final String DEFAULT_PAGE_NAME_KEY = "gui.lazy_enough_items.casket.new_page_default";

    private static final List<CasketPages.Page> PAGES = new ArrayList<>();
    /**
     * Persisted in snapshots as nextNumber and restored to at least 1.
     */
    private static int pageNumber = 1;          // 新建页自增号
    private static String storeTargetId = null; // 「存入套用」目标页；null=关

    private LeiCasket() {}

    /** 修订号：建页 / 删页 / 指派 / 应用快照 / 清空时 +1。 */
    private static int rev = 0;
    /**
     * Renaming a page or changing its icon does not bump this; create, delete, assign, apply and
     * clearSession do.
     */
    public static int revision() { return rev; }
    private static void bumpRevision() { rev++; }

    /** 当前全部分页（只读副本）。 */
    public static List<CasketPages.Page> pages() { return List.copyOf(PAGES); }

    /** 按 id 取页；无 → null。 */
    public static CasketPages.Page page(String id) {
        for (CasketPages.Page p : PAGES) if (p.id().equals(id)) return p;
        return null;
    }

    /** 该物品 KEY 是否不属于任何页。 */
    public static boolean isUncategorized(String itemKey) {
        // A key that is in no page counts as uncategorized, including keys whose page was deleted.
        for (CasketPages.Page p : PAGES) if (p.items().contains(itemKey)) return false;
        return true;
    }

    /** 新建页（默认名带自增编号），追加到末尾并落盘。 */
    public static CasketPages.Page createPage() {
        // Example: with pageNumber 3 the stored name is
        // "@key|gui.lazy_enough_items.casket.new_page_default|3" and the counter becomes 4;
        // deleting pages does not lower it.
        String name = NAME_KEY_MARK + DEFAULT_PAGE_NAME_KEY + "|" + (pageNumber++);
        // A random UUID serves as the id. The items list is an ArrayList so assignAll can edit it
        // in place.
        CasketPages.Page p = new CasketPages.Page(UUID.randomUUID().toString(), name, "minecraft:chest", new ArrayList<>());
        PAGES.add(p); bumpRevision(); save();
        return p;
    }

    /** 页显示名；null 页 → 空串。 */
    public static String displayName(CasketPages.Page p) { return p == null ? "" : displayName(p.name()); }

    /** 名串翻译：@key|key|num → I18n.get(key, num)；编号非数字时不带参数；其余原样返回。 */
    public static String displayName(String raw) {
        if (raw == null) return "";
        if (!raw.startsWith(NAME_KEY_MARK)) return raw;
        // The limit of 2 keeps any further bars in the number part, where they make parsing fail,
        // so the key is shown with no argument.
        String[] parts = raw.substring(NAME_KEY_MARK.length()).split("\\|", 2);
        if (parts.length < 2 || parts[0].isEmpty()) return raw;
        // Example: "@key|k|3" gives I18n.get("k", 3), "@key|k|x" falls back to I18n.get("k"), and
        // "@key||3" is returned unchanged.
        try { return I18n.get(parts[0], Integer.parseInt(parts[1].trim())); }
        catch (NumberFormatException e) { return I18n.get(parts[0]); }
    }

    /** 删页（只删页，不改动其它页的条目）。 */
    public static void deletePage(String id) {
        PAGES.removeIf(p -> p.id().equals(id));
        // Dropping a matching store target keeps it from naming a page that is gone.
        if (id.equals(storeTargetId)) storeTargetId = null;
        bumpRevision(); save();
    }

    public static String storeTargetId() { return storeTargetId; }

    /** 存入目标页 id：优先「存入套用」目标，否则当前浏览页；未分类页或无页 → null。 */
    public static String storeDestId() {
        String dest = storeTargetId != null ? storeTargetId : LeiCasketView.currentPageId();
        // The uncategorized sentinel stands for no page, so it maps to null like a missing target.
        return dest == null || dest.equals(UNCATEGORIZED_ID) ? null : dest;
    }

    /** 切换「存入套用」：再次点同一页即取消。 */
    public static void toggleStoreTarget(String pageId) {
        storeTargetId = (storeTargetId != null && storeTargetId.equals(pageId)) ? null : pageId;
    }

    /** 把物品 KEY 指派到 pageId（null 或未分类 id = 从全部页移除）。 */
    public static void assign(String itemKey, String pageId) {
        assignAll(List.of(itemKey), pageId);
    }

    /** 批量版 {@link #assign}：每个 KEY 先从全部页移除，再加入目标页（去重），最后落盘一次。 */
    public static void assignAll(Collection<String> itemKeys, String pageId) {
        CasketPages.Page target = (pageId == null || pageId.equals(UNCATEGORIZED_ID)) ? null : page(pageId);
        for (String itemKey : itemKeys) {
            // Removing the key from every page first moves it rather than copying it. A null,
            // uncategorized or unknown target leaves it uncategorized.
            for (CasketPages.Page p : PAGES) p.items().remove(itemKey);
            if (target != null && !target.items().contains(itemKey)) target.items().add(itemKey);
        }
        // One revision bump and one save cover the whole batch, even when the collection is empty.
        bumpRevision(); save();
    }

    /** 页图标物品；无效或空气时用箱子兜底。 */
    public static ItemStack pageIcon(CasketPages.Page p) {
        ResourceLocation rl = ResourceLocation.tryParse(p.iconId());
        Item item = rl == null ? null : BuiltInRegistries.ITEM.get(rl);
        return item == null || item == Items.AIR ? new ItemStack(Items.CHEST) : new ItemStack(item);
    }

    // ===== 页编辑（改名 / 换图标）=====

    public static void renamePage(String id, String name) {
        // The record is replaced but keeps the same items list. Unknown ids are ignored, and
        // nothing is saved for them.
        int i = indexOf(id); if (i >= 0) { CasketPages.Page p = PAGES.get(i); PAGES.set(i, new CasketPages.Page(p.id(), name, p.iconId(), p.items())); save(); }
    }

    public static void setIcon(String id, String iconId) {
        int i = indexOf(id); if (i >= 0) { CasketPages.Page p = PAGES.get(i); PAGES.set(i, new CasketPages.Page(p.id(), p.name(), iconId, p.items())); save(); }
    }

    private static int indexOf(String id) {
        for (int i = 0; i < PAGES.size(); i++) if (PAGES.get(i).id().equals(id)) return i;
        return -1;
    }

    // ===== 快照 =====

    /** 捕获当前页集为快照（深拷贝）。 */
    public static CasketPages.Snapshot capture() {
        List<CasketPages.Page> ps = new ArrayList<>(PAGES.size());
        // Item lists are copied so later edits do not change a captured snapshot.
        for (CasketPages.Page p : PAGES) ps.add(new CasketPages.Page(p.id(), p.name(), p.iconId(), new ArrayList<>(p.items())));
        return new CasketPages.Snapshot(pageNumber, ps);
    }

    /** 以快照覆盖当前页集（深拷贝）。null → 空页集。 */
    public static void apply(CasketPages.Snapshot s) {
        PAGES.clear();
        if (s != null && s.pages() != null) for (CasketPages.Page p : s.pages()) {
            // 跳过 null 页或 null id；items 为 null 时用空表
            if (p == null || p.id() == null) continue;
            PAGES.add(new CasketPages.Page(p.id(), p.name(), p.iconId(), p.items() == null ? new ArrayList<>() : new ArrayList<>(p.items())));
        }
        // A null snapshot resets numbering to 1; a stored value below 1 is raised to 1.
        pageNumber = s == null ? 1 : Math.max(1, s.nextNumber());
        if (storeTargetId != null && page(storeTargetId) == null) storeTargetId = null; // 目标页已不存在 → 取消套用
        bumpRevision();
        // apply does not save. This call runs after the page list, the store target and the
        // revision have been replaced.
        LeiCasketView.applySnapshotReset();
    }

    // ===== 持久化 =====

    /** 落盘当前分页。 */
    public static void save() { DataBackpack.saveCasketPages(capture()); }

    /** 加载分页；无快照时保持不变。 */
    public static void load() { CasketPages.Snapshot s = DataBackpack.loadCasketPages(); if (s != null) apply(s); }

    /** 清空分页状态（不落盘）。 */
    public static void clearSession() { PAGES.clear(); pageNumber = 1; storeTargetId = null; bumpRevision(); }
}
