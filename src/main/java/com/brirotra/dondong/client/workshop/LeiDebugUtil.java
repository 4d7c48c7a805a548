/*
 * Shared helpers for workshop debug modules: factory methods that wrap LeiWorkshopModules.Module
 * and Item construction, a tick counter that yields a slowly changing stamp for cache signatures,
 * icon lookup with a name-tag fallback, and the namespace filter read from LeiWorkshopState. Every
 * factory fixes the permission to ANY, except the longer module overload, which takes one as a
 * parameter.
 */
package com.brirotra.dondong.client.workshop;

import com.brirotra.dondong.client.panel.LeiHints;
import com.brirotra.dondong.client.panel.LeiItemSource;
import com.brirotra.dondong.client.panel.LeiSearchSession;

import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * 调试组件的公共底座：构造器、刷新节拍、条目上限。
 */
public final class LeiDebugUtil {

    private LeiDebugUtil() {}

    // ---- 刷新节拍：每 REFRESH_TICKS 个 tick 跳一次 ----

    private static int tickCounter;
    /**
     * Example: ticks 0–9 give stamp 0 and ticks 10–19 give stamp 1, so a signature that includes
     * the stamp changes at most once every ten ticks.
     */
    private static final int REFRESH_TICKS = 10;

    /**
     * It only counts, so the stamp tracks time only if a caller invokes it once per client tick.
     */
    public static void onClientTick() { tickCounter++; }

    /** 每 REFRESH_TICKS 个 tick 变一次的节拍值，可折进缓存指纹让列表定期重算。 */
    public static int refreshStamp() { return tickCounter / REFRESH_TICKS; }

    // ---- 条目上限：扫描分类最多展示的条数 ----
    public static final int MAX_ENTRIES = 400;

    // ---- 构造器 ----

    /** 组件容器，权限为 ANY。 */
    public static LeiWorkshopModules.Module module(String id, LeiWorkshopModules.Category category, String modId, String nameKey,
                                String descKey, ItemStack icon, Supplier<List<LeiWorkshopModules.Item>> items) {
        // Delegates to the overload below with Permission.ANY.
        return module(id, category, modId, nameKey, descKey, icon, LeiWorkshopModules.Permission.ANY, items);
    }

    /** 带权限的组件容器。 */
    public static LeiWorkshopModules.Module module(String id, LeiWorkshopModules.Category category, String modId, String nameKey,
                                String descKey, ItemStack icon, LeiWorkshopModules.Permission perm, Supplier<List<LeiWorkshopModules.Item>> items) {
        return new LeiWorkshopModules.Module(id, category, modId, nameKey, descKey, icon, perm, items);
    }

    /** 条目：带详情文本（details）。 */
    public static LeiWorkshopModules.Item inspect(String id, Component name, Component summary, ItemStack icon,
                               String details) {
        // inspect fills the details position and leaves children null, while page below does the
        // reverse.
        return new LeiWorkshopModules.Item(id, name, summary, icon, LeiWorkshopModules.Permission.ANY, null, null, details, false);
    }

    /** 条目：二级分页层。 */
    public static LeiWorkshopModules.Item page(String id, Component name, Component summary, ItemStack icon,
                            Supplier<List<LeiWorkshopModules.Item>> children) {
        return new LeiWorkshopModules.Item(id, name, summary, icon, LeiWorkshopModules.Permission.ANY, null, children, null, false);
    }

    /** 纯展示条目（无动作）。 */
    public static LeiWorkshopModules.Item view(String id, Component name, Component desc, ItemStack icon) {
        return new LeiWorkshopModules.Item(id, name, desc, icon, LeiWorkshopModules.Permission.ANY, null);
    }

    /** 动作条目：点一下执行 action。 */
    public static LeiWorkshopModules.Item action(String id, Component name, Component summary, ItemStack icon,
                              Runnable action) {
        return new LeiWorkshopModules.Item(id, name, summary, icon, LeiWorkshopModules.Permission.ANY, action);
    }

    /** 开关组件：on=当前值；点一下执行 action。 */
    public static LeiWorkshopModules.Item toggle(String id, Component name, Component summary, boolean on, ItemStack icon,
                              Runnable action) {
        // Unlike action, passes the current state as on, so the item carries it alongside its
        // summary.
        return new LeiWorkshopModules.Item(id, name, summary, icon, LeiWorkshopModules.Permission.ANY, action, on);
    }

    /** 条目 toast 反馈。 */
    public static void toast(Component message) { LeiHints.show(message); }

    /** 取命名空间对应模组的面板图标（找不到回落到命名牌）。 */
    public static ItemStack iconOfMod(String modId) {
        // The first mod button whose id matches wins; with no match the result is the name-tag
        // fallback.
        for (LeiSearchSession.ModButton mb
                : LeiItemSource.modButtons()) {
            if (mb.modId().equals(modId)) return mb.icon();
        }
        return fallback("minecraft:name_tag");
    }

    /** 按物品 id 取图标，无效或为空气时回落到命名牌。 */
    public static ItemStack fallback(String itemId) {
        // tryParse yields null for a malformed id; both that case and an id that resolves to air
        // end in a name-tag stack.
        ResourceLocation rl = ResourceLocation.tryParse(itemId);
        Item item = rl == null ? null
                : BuiltInRegistries.ITEM.get(rl);
        return item != null && item != Items.AIR
                ? new ItemStack(item)
                : new ItemStack(Items.NAME_TAG);
    }

    // ---- 扫描分类公用：模组筛选 ----

    public static Set<String> modFilter() {
        return LeiWorkshopState.mods();
    }

    public static boolean modPasses(String namespace) {
        Set<String> mods = modFilter();
        // An empty filter means no mod is selected, and every namespace passes.
        return mods.isEmpty() || mods.contains(namespace);
    }
}
