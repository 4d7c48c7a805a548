/*
 * Builds the workshop's module list once, on first use, by letting each register call append to a
 * single list that is then frozen. filtered, forEntry and hasModules all read that list and select
 * by category and mod id. allowed lets OP entries through only while LeiDebugMode.on() is true.
 * The HUD scope helpers split LeiHudModules.targets() by ownership. pulse and tickRelease share a
 * queue: pulse presses a key now, and tickRelease lets it go on the next tick.
 */
package com.brirotra.dondong.client.workshop;

import com.brirotra.dondong.client.debug.LeiDebugMode;
import com.brirotra.dondong.client.panel.HudTarget;
import com.brirotra.dondong.client.panel.LeiHudModules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * 工坊模块清单：分类、权限、模块（功能项容器）与功能项。
 * 模块由各 {@code Lei*Modules.register} 首次使用时登记一次；分类/模组过滤与权限判定在此。
 */
public final class LeiWorkshopModules {

    private LeiWorkshopModules() {}

    /** 分类；声明顺序即入口卡片顺序。 */
    public enum Category {
        CLIENT("client", Items.SPYGLASS),
        SERVER("server", Items.COMMAND_BLOCK),
        METADATA("metadata", Items.NAME_TAG),
        EXTENSION("extension", Items.BOOKSHELF);

        private final String key;
        private final net.minecraft.world.item.Item icon;

        Category(String key, net.minecraft.world.item.Item icon) {
            this.key = key;
            this.icon = icon;
        }

        /** 存档/语言键段，如 {@code "client"}。 */
        public String key() {
            return key;
        }

        /** 入口卡片图标（每次新建，调用方可随意改动）。 */
        public ItemStack icon() {
            return new ItemStack(icon);
        }

        /** 分类名：与入口卡片同一语言键。 */
        public Component label() {
            // The key becomes the suffix, so CLIENT resolves to
            // "gui.lazy_enough_items.workshop.entry.client".
            return Component.translatable("gui.lazy_enough_items.workshop.entry." + key);
        }
    }

    /** 使用权限：ANY = 任何人；OP = 需管理权限（同工坊其余写操作的门槛）。 */
    public enum Permission { ANY, OP }

    /**
     * 模块：一组功能项的容器。modId 为 null 表示不属于某个模组（按模组过滤时始终保留，
     * 其内容自己按 {@link LeiDebugUtil#modFilter()} 过滤）。
     */
    public record Module(String id, Category category, String modId, String nameKey, String descKey,
                         ItemStack icon, Permission perm, Supplier<List<Item>> items) {
        public Component name() {
            return Component.translatable(nameKey);
        }

        public Component desc() {
            return Component.translatable(descKey);
        }

        /** 当前功能项（供给方自带缓存）；供给方返回 null 视为空。 */
        public List<Item> itemsNow() {
            // A null supplier and a null result both become an immutable empty list, so callers
            // can iterate without null checks; any non-null result is returned as given.
            List<Item> l = items == null ? null : items.get();
            return l == null ? List.of() : l;
        }
    }

    /**
     * 功能项。open = 点击动作；children = 下钻分页；detail = 明细长文；on = 开关当前值（显示为选中）。
     */
    public record Item(String id, Component name, Component desc, ItemStack icon, Permission perm,
                       Runnable open, Supplier<List<Item>> children, String detail, boolean on) {
        /** 动作条目（open 可为 null = 纯展示）。 */
        public Item(String id, Component name, Component desc, ItemStack icon, Permission perm,
                    Runnable open) {
            // Leaves children and detail null and on false, so isPage() is false and the item is
            // either an action or display only.
            this(id, name, desc, icon, perm, open, null, null, false);
        }

        /** 开关条目。 */
        public Item(String id, Component name, Component desc, ItemStack icon, Permission perm,
                    Runnable open, boolean on) {
            // Same as the action form, except that the shown checked state comes from on.
            this(id, name, desc, icon, perm, open, null, null, on);
        }

        /** 有下钻分页或明细长文即为「页」，点击进入而非执行动作。 */
        public boolean isPage() {
            // open is not consulted here, so an item with children or detail is entered as a page
            // even if it also has an action.
            return children != null || detail != null;
        }

        public List<Item> childrenNow() {
            // Follows the same null-to-empty rule as Module.itemsNow.
            List<Item> l = children == null ? null : children.get();
            return l == null ? List.of() : l;
        }
    }

    /** 首次使用时建好的全部模块（只读）。 */
    private static List<Module> modules;

    /** 全部已登记模块，按登记顺序。 */
    public static List<Module> all() {
        // The order of the register calls below is the order that all(), filtered and forEntry
        // return modules in.
        if (modules == null) {
            List<Module> out = new ArrayList<>();
            // LeiDebugClientModules.register also registers LeiConfigModules, and
            // LeiDebugMetaModules.register also registers the sound list.
            LeiDebugClientModules.register(out);
            LeiDebugMetaModules.register(out);
            LeiTagModule.register(out);
            LeiPatchouliModule.register(out);
            LeiAgeratumModule.register(out);
            // Later calls return this same wrapped list, so callers cannot add or remove modules
            // after the first build.
            modules = Collections.unmodifiableList(out);
        }
        return modules;
    }

    /**
     * 过滤后的模块：分类集为空 = 全部分类；模组集为空 = 全部模组，
     * 否则只留所选模组的模块与不属模组（modId 为 null）的模块。
     */
    public static List<Module> filtered(Set<Category> cats, Set<String> mods) {
        List<Module> out = new ArrayList<>();
        for (Module m : all()) {
            // A null or empty category set skips this test; with cats = {SERVER}, a CLIENT module
            // is dropped here.
            if (cats != null && !cats.isEmpty() && !cats.contains(m.category())) continue;
            if (!modPasses(m, mods)) continue;
            out.add(m);
        }
        return out;
    }

    /** 某分类入口下的模块（同样按模组过滤）；为空时入口卡置灰。 */
    public static List<Module> forEntry(Category c, Set<String> mods) {
        List<Module> out = new ArrayList<>();
        for (Module m : all()) {
            // Unlike filtered, the category must match exactly; there is no empty-means-all rule
            // for c.
            if (m.category() == c && modPasses(m, mods)) out.add(m);
        }
        return out;
    }

    /** 是否有模块明确属于该模组（不算 modId 为 null 的通用模块）。 */
    public static boolean hasModules(String modId) {
        // A null id returns false and does not match the generic modules whose modId is null.
        if (modId == null) return false;
        for (Module m : all()) {
            if (modId.equals(m.modId())) return true;
        }
        return false;
    }

    private static boolean modPasses(Module m, Set<String> mods) {
        // With mods = {"a"}, a module with modId "a" passes, one with "b" is dropped, and one with
        // null passes.
        return mods == null || mods.isEmpty() || m.modId() == null || mods.contains(m.modId());
    }

    public static boolean allowed(Module m) {
        // A null module or item is never allowed.
        return m != null && allowed(m.perm());
    }

    public static boolean allowed(Item it) {
        return it != null && allowed(it.perm());
    }

    /**
     * ANY always passes; OP passes only while debug mode reports on.
     */
    private static boolean allowed(Permission p) {
        // OP uses the same admin gate as the dictionary and tag editor writes.
        return p != Permission.OP || LeiDebugMode.on();
    }

    /** HUD 调整页作用域：原版 HUD 模块（非 LEI 自管）。 */
    public static List<HudTarget> vanillaScope() {
        List<HudTarget> out = new ArrayList<>();
        // vanillaScope and leiScope test the same flag in opposite ways, so each target lands in
        // exactly one of the two, in targets() order.
        for (HudTarget t : LeiHudModules.targets()) {
            if (!t.isLeiOwned()) out.add(t);
        }
        return out;
    }

    /** HUD 调整页作用域：LEI 自管的面板与模块。 */
    public static List<HudTarget> leiScope() {
        List<HudTarget> out = new ArrayList<>();
        for (HudTarget t : LeiHudModules.targets()) {
            if (t.isLeiOwned()) out.add(t);
        }
        return out;
    }

    // ---- 按键脉冲：按下的键留到下一 tick 松开，对方才会读到一次完整点击 ----

    private static final List<KeyMapping> PENDING_RELEASE = new ArrayList<>();

    /** 按下一个键（计一次点击并保持按下），由 {@link #tickRelease()} 在下一 tick 松开。 */
    static void pulse(KeyMapping km) {
        com.brirotra.dondong.mixin.KeyMappingAccessor acc = (com.brirotra.dondong.mixin.KeyMappingAccessor) km;
        // The click count is raised through the mixin accessor so that a consumer of clicks sees
        // one click, while setDown keeps the key held for the current tick.
        acc.leiSetClickCount(acc.leiClickCount() + 1);
        km.setDown(true);
        // Pulsing the same key twice in one tick queues it twice and adds two clicks; releasing it
        // twice is harmless.
        PENDING_RELEASE.add(km);
    }

    /** 每个客户端 tick 调用：松开上一 tick 脉冲按下的键。 */
    public static void tickRelease() {
        // Skips the loop on the common tick when nothing was pulsed.
        if (PENDING_RELEASE.isEmpty()) return;
        for (KeyMapping km : PENDING_RELEASE) km.setDown(false);
        // Clearing after release means each pulsed key is held for exactly one tickRelease
        // interval.
        PENDING_RELEASE.clear();
    }
}
