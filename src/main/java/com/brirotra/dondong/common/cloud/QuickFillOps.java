/*
 * Fills a player's open container menu with one recipe's ingredients, drawing on the player's main
 * inventory plus cloud storage. fillOnServer finds the player and works out the amount per slot.
 * Unless debug mode is on, it stops with a toast if any ingredient falls short. It then clears the
 * input slots and dispatches on the menu's runtime class to a grid fill, a sequential fill, or
 * registered fill targets. Both built-in fill paths first pass the wanted quantity to
 * CloudOps.supplyToCloud and only then take items from cloud storage slot by slot, so that order
 * must hold.
 */
package com.brirotra.dondong.common.cloud;

import com.brirotra.dondong.common.util.LeiReflect;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AbstractFurnaceMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.inventory.StonecutterMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 一劳永逸 · 服务端填充逻辑（纯逻辑，不触碰任何渲染类）。
 * 关键设计：网格类型（工作台/背包合成/熔炉/切石机/锻造）从运行时
 * Menu 实例推断，而不是依赖 RecipeType。
 */
public final class QuickFillOps {

    private QuickFillOps() {}

    /** 服务端填充主入口。whole=true 填整组(不超单物品最大堆叠)，false 填 1 份。 */
    public static void fillOnServer(MinecraftServer server, UUID uuid,
                                    Recipe<?> recipe, boolean whole) {
        ServerPlayer sp = server.getPlayerList().getPlayer(uuid);
        if (sp == null) return;
        AbstractContainerMenu menu = sp.containerMenu;

        List<Ingredient> ings = recipeIngredients(recipe);
        // In whole mode every slot receives the smallest max stack size among the ingredients:
        // ingredients stacking to 64 and 16 give 16 per slot.
        int needPer = whole ? wholeStackSize(ings) : 1;

        // 材料总量不足则不开工（调试模式下跳过预扫）
        if (!LeiDebugOps.enabled(sp)) {
            for (Ingredient ing : ings) {
                if (ing == null || ing.isEmpty()) continue;
                // Each ingredient entry is checked alone against needPer, so an ingredient
                // repeated across slots passes here; assignGroup later caps it to what is actually
                // available.
                if (totalMatch(sp, ing) < needPer) {
                    PacketDistributor.sendToPlayer(sp,
                        new CloudPackets.ToastPayload("gui.lazy_enough_items.lei.fill_missing", 0));
                    return;
                }
            }
        }
        // 清空目标槽(已填的先快速移走，避免混入剩料)
        clearTargetSlots(menu, sp);

        if (menu instanceof CraftingMenu) {
            fillCraftingGrid(menu, sp, recipe, 9, needPer);
        } else if (menu instanceof InventoryMenu) {
            fillCraftingGrid(menu, sp, recipe, 4, needPer);
        } else if (menu instanceof AbstractFurnaceMenu) {
            // 熔炉/高炉/烟熏：0=输入（燃料由玩家自行处理）
            fillSequential(menu, sp, ings, 1, needPer);
        } else if (menu instanceof StonecutterMenu) {
            fillSequential(menu, sp, ings, 1, needPer);
        } else if (menu instanceof SmithingMenu) {
            // Smithing uses slots 0 to 2, limited by how many ingredients were resolved.
            fillSequential(menu, sp, ings, Math.min(ings.size(), 3), needPer);
        } else {
            // 其余 Menu 交给经 LeiApi 登记、认得该菜单与配方类型的填充目标（首个提交者为准）；无则不动作
            for (com.brirotra.dondong.api.fill.IFillTarget t : com.brirotra.dondong.api.LeiApi.fillTargets())
                if (t.matches(menu) && t.supports(recipe.getType()) && t.fill(recipe, menu, sp)) break;
        }
        // Runs on every path past the early returns, even when nothing was placed.
        menu.broadcastChanges();
    }

    /** 各种材料单物品最大堆叠的最小值（无材料视为 64） */
    private static int wholeStackSize(List<Ingredient> ings) {
        // This 64 is returned only when no ingredient yields any item.
        int need = 64;
        boolean seen = false;
        for (Ingredient ing : ings) {
            if (ing == null || ing.isEmpty()) continue;
            ItemStack[] items = ing.getItems();
            if (items.length == 0) continue;
            // Only the first listed item of each ingredient decides its stack size, and the value
            // is clamped to at least 1.
            int m = Math.max(1, items[0].getMaxStackSize());
            need = seen ? Math.min(need, m) : m;
            seen = true;
        }
        return need;
    }

    /** 解析配方材料列表（smithing 走反射，其余走原生 API） */
    public static List<Ingredient> recipeIngredients(Recipe<?> recipe) {
        List<Ingredient> ings = recipe.getIngredients();
        // The reflection fallback applies only when the native list is empty and the type is
        // SMITHING.
        if (ings.isEmpty() && recipe.getType() == RecipeType.SMITHING) {
            ings = smithingIngredients(recipe);
        }
        return ings;
    }

    /** 取配方各材料的"首选具体物品" */
    public static List<ItemStack> recipeInputs(Recipe<?> recipe) {
        // Ingredients without a non-empty item are dropped, so positions in this list need not
        // match ingredient positions.
        List<ItemStack> out = new ArrayList<>();
        for (Ingredient ing : recipeIngredients(recipe)) {
            if (ing == null) continue;
            ItemStack s = firstOf(ing);
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    /** 服务端：玩家实机+云仓对该材料的总可用量 */
    private static long totalMatch(ServerPlayer sp, Ingredient ing) {
        long n = 0;
        Inventory inv = sp.getInventory();
        // Only the main inventory list is scanned; armor and offhand are not counted.
        for (ItemStack s : inv.items) if (!s.isEmpty() && ing.test(s)) n += s.getCount();
        CloudStorage cs = CloudStorage.get();
        // The cloud count is added only when a CloudStorage instance exists.
        if (cs != null) n += cs.get(sp.getUUID()).countOf(ing);
        return n;
    }

    /** 把目标槽里已有的原材料快速移走，避免残留。合成网格的结果槽(0)不动 */
    private static void clearTargetSlots(AbstractContainerMenu menu, ServerPlayer sp) {
        if (menu instanceof CraftingMenu) {
            // QUICK_MOVE is a shift-click back to the player inventory; the loop starts at 1 to
            // skip result slot 0.
            for (int i = 1; i <= 9; i++) {
                if (menu.getSlot(i).hasItem()) menu.clicked(i, 0, ClickType.QUICK_MOVE, sp);
            }
        } else if (menu instanceof InventoryMenu) {
            for (int i = 1; i <= 4; i++) {
                if (menu.getSlot(i).hasItem()) menu.clicked(i, 0, ClickType.QUICK_MOVE, sp);
            }
        } else if (menu instanceof AbstractFurnaceMenu) {
            // Only the furnace input slot 0 is cleared, so fuel stays in place.
            if (menu.getSlot(0).hasItem()) menu.clicked(0, 0, ClickType.QUICK_MOVE, sp);
        } else if (menu instanceof StonecutterMenu) {
            if (menu.getSlot(0).hasItem()) menu.clicked(0, 0, ClickType.QUICK_MOVE, sp);
        } else if (menu instanceof SmithingMenu) {
            for (int i = 0; i < 3; i++) {
                if (menu.getSlot(i).hasItem()) menu.clicked(i, 0, ClickType.QUICK_MOVE, sp);
            }
        }
    }

    /**
     * 按材料输入槽范围填网格（结构感知：尊重有序/无序排列，留空槽不填）。
     * gridSlots: 9=工作台, 4=背包2×2。按 ShapedRecipe 宽高占位，形状外空位不填。
     */
    private static void fillCraftingGrid(AbstractContainerMenu menu, ServerPlayer sp,
                                         Recipe<?> recipe, int gridSlots, int needPer) {
        List<Ingredient> ings = recipe.getIngredients();
        // Arrays are indexed by menu slot number, so index 0 stays unused.
        int[] req = new int[gridSlots + 1];        // 目标需求（1-based）
        Ingredient[] ingSlots = new Ingredient[gridSlots + 1]; // 该槽对应 ingredient（null=留空）

        if (recipe instanceof ShapedRecipe sr) {
            int w = sr.getWidth(), h = sr.getHeight();
            for (int slot : CraftGridSlots.shaped(gridSlots, w, h)) {
                int idx = CraftGridSlots.ingredientIndex(gridSlots, slot, w);
                // Grid slots that map outside the ingredient list are skipped.
                if (idx < 0 || idx >= ings.size()) continue; // 索引越界兜底
                Ingredient ing = ings.get(idx);
                if (ing == null || ing.isEmpty()) continue;   // 配方该位置本就留空
                req[slot] = needPer;
                ingSlots[slot] = ing;
            }
        } else {
            // shapeless / 其他统一按原始索引顺序分配
            for (int slot : CraftGridSlots.shapeless(gridSlots, ings.size())) {
                // Slot numbers here are 1-based, so slot s takes ingredient s-1.
                Ingredient ing = ings.get(slot - 1);
                if (ing == null || ing.isEmpty()) continue;
                req[slot] = needPer;
                ingSlots[slot] = ing;
            }
        }

        // 按 Ingredient 分组（含重复），全局公平分配
        Map<Ingredient, List<Integer>> byKey = new LinkedHashMap<>();
        for (int s = 1; s <= gridSlots; s++) {
            if (req[s] <= 0 || ingSlots[s] == null) continue;
            byKey.computeIfAbsent(ingSlots[s], x -> new ArrayList<>()).add(s);
        }
        int[] got = new int[gridSlots + 1];
        for (Map.Entry<Ingredient, List<Integer>> e : byKey.entrySet()) {
            // Every slot's share is decided before anything is placed, so the placement loop below
            // works from fixed amounts.
            assignGroup(sp, e.getKey(), e.getValue(), req, got);
        }
        // 按 got 填入，got=0 的槽跳过
        for (Map.Entry<Ingredient, List<Integer>> e : byKey.entrySet()) {
            for (int s : e.getValue()) {
                if (got[s] <= 0) continue;
                takeToSlot(menu, sp, s, e.getKey(), got[s]);
            }
        }
    }

    /** 调试模式视为材料无限；否则按实机+云仓总量，轮询分配到各槽 */
    private static void assignGroup(ServerPlayer sp, Ingredient ing, List<Integer> slots,
                                    int[] req, int[] got) {
        // Debug mode uses a huge constant as an effectively unlimited supply.
        long have = LeiDebugOps.enabled(sp) ? Long.MAX_VALUE / 4 : totalMatch(sp, ing);
        // The amount handed out is the smaller of what is available and the sum of the slot
        // demands.
        long assign = Math.min(have, slots.stream().mapToLong(s -> req[s]).sum());
        if (assign <= 0) return;
        int remaining = (int) assign;
        // 轮询：每轮给每个未满槽+1 直到耗尽/全满
        while (remaining > 0) {
            boolean progress = false;
            for (int s : slots) {
                if (got[s] < req[s] && remaining > 0) {
                    got[s]++;
                    remaining--;
                    progress = true;
                }
            }
            // A pass with no progress means every slot is full, which ends the loop.
            if (!progress) break;
        }
        // 把分配到的总量补进云仓，供随后按槽取出
        long total = slots.stream().mapToLong(s -> got[s]).sum();
        // Only the amount actually assigned is supplied to the cloud, matching what takeToSlot
        // will take afterwards.
        if (total > 0) CloudOps.supplyToCloud(sp, CloudStorage.get(), ing, (int) total);
    }

    /**
     * Takes up to need matching items from cloud storage into an empty slot; it does nothing when
     * storage is absent, the ingredient is empty, need is not positive, or the slot is still
     * occupied.
     */
    private static void takeToSlot(AbstractContainerMenu menu, ServerPlayer sp,
                                   int menuSlot, Ingredient ing, int need) {
        CloudStorage cs = CloudStorage.get();
        if (cs == null || ing == null || ing.isEmpty() || need <= 0) return;
        if (menu.getSlot(menuSlot).hasItem()) return; // 槽内仍有物品则不覆盖，材料留在云仓
        ItemStack taken = cs.takeByStack(sp.getUUID(), ing, need, s -> false);
        // The taken stack is placed into the slot, which is empty at this point.
        if (!taken.isEmpty()) menu.setItem(menuSlot, 0, taken);
    }

    /** 顺序槽：熔炉/切石/锻造 用槽号 0..count-1，不按形状分配 */
    private static void fillSequential(AbstractContainerMenu menu, ServerPlayer sp,
                                       List<Ingredient> ings, int count, int needPer) {
        // All supplies run before any take, so each slot draws from an already supplied cloud.
        for (int i = 0; i < count && i < ings.size(); i++) {
            if (ings.get(i) == null) continue;
            CloudOps.supplyToCloud(sp, CloudStorage.get(), ings.get(i), needPer);
        }
        for (int i = 0; i < count && i < ings.size(); i++) {
            if (ings.get(i) == null) continue;
            takeToSlot(menu, sp, i, ings.get(i), needPer);
        }
    }

    /** 处理 smithing（getIngredients 为空），用反射兜底 */
    private static List<Ingredient> smithingIngredients(Recipe<?> recipe) {
        List<Ingredient> out = new ArrayList<>();
        // Collects every Ingredient-typed value from the fields LeiReflect returns, in that order,
        // and ignores other values.
        for (Field f : LeiReflect.smithFieldsFor(recipe.getClass())) {
            Object v = LeiReflect.fieldValue(f, recipe);
            if (v instanceof Ingredient ing) out.add(ing);
        }
        return out;
    }

    /** 取 Ingredient 第一个非空 ItemStack */
    private static ItemStack firstOf(Ingredient ing) {
        if (ing == null) return ItemStack.EMPTY;
        for (ItemStack s : ing.getItems()) if (!s.isEmpty()) return s;
        return ItemStack.EMPTY;
    }
}
