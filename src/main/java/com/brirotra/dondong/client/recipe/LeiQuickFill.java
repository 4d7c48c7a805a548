/*
 * Supports one-click filling of a recipe's inputs into a crafting station from the recipe viewer.
 * fillStatus grades a recipe entry by two checks: whether the craft service or the currently open
 * menu can handle the recipe type, and whether each input ingredient has at least one matching
 * item across the player inventory, the open container and the data backpack. drawFillPlus renders
 * the plus button for that status and, on hover, shows a tinted tooltip and red frames around
 * unavailable inputs. quickFill repeats the same check, then fills the open menu in place, sends
 * crafting recipes to the cloud fill, or opens a supported machine.
 */
package com.brirotra.dondong.client.recipe;

import com.brirotra.dondong.client.debug.LeiDebugMode;
import com.brirotra.dondong.client.panel.LeiLayout;
import com.brirotra.dondong.client.panel.LeiRenderUtil;
import com.brirotra.dondong.client.storage.DataBackpack;
import com.brirotra.dondong.client.storage.LeiCraftService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.BlastFurnaceMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.inventory.SmokerMenu;
import net.minecraft.world.inventory.StonecutterMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;

/**
 * 一键填充到工作台：配方详情的「＋」与一键补材料。
 */
public final class LeiQuickFill {

    private static final int PLUS_EDGE = 5;
    /**
     * Tooltip tint when the status is OK; every other status uses the missing red.
     */
    private static final int COLOR_PLUS = 0xFF2EAE4E;
    /** 调试模式下返回的虚拟库存数量。 */
    private static final long DEBUG_STOCK = 1_000_000L;
    /** 缺料提示色。 */
    private static final int COLOR_PLUS_MISSING = 0xFFE13A3A;
    /**
     * Colour of the one-pixel border drawn around a 16x16 input slot that has no available item.
     */
    private static final int COLOR_MISS_FRAME = 0xFFE13A3A;

    private LeiQuickFill() {}

    /**
     * Result of fillStatus: OK means ready to fill, MISSING means no player or an input with zero
     * available, UNSUPPORTED means neither the craft service nor the open menu handles the recipe
     * type.
     */
    enum FillStatus {
        OK,
        MISSING,
        UNSUPPORTED
    }

    // ─── 详情页「＋」一键填充 ───────────────────────────────────────────────

    /**
     * @param zone 配方区所在的布局区域
     * @return 是否已绘制（配方列表为空时不绘制）
     */
    static boolean drawFillPlus(
            GuiGraphics gfx,
            Minecraft mc,
            int bx,
            int by,
            int px,
            int py,
            List<LeiRecipeCache.Entry> entries,
            int index,
            int zone,
            int mouseX,
            int mouseY) {
        if (entries.isEmpty()) {
            return false;
        }
        // An index past the end is clamped to the last entry, so with three entries index 5 shows
        // entry 2.
        LeiRecipeCache.Entry entry = entries.get(Math.min(index, entries.size() - 1));
        // The hit box is 7x7 pixels from the button origin, matching the 7-pixel inset used by
        // fillPlusPos.
        boolean hover = mouseX >= bx + px && mouseX < bx + px + 7
                && mouseY >= by + py && mouseY < by + py + 7;
        FillStatus st = fillStatus(mc, entry);
        int color = st == FillStatus.OK ? COLOR_PLUS : COLOR_PLUS_MISSING;
        LeiRenderUtil.drawMakePlus(gfx, bx + px, by + py, st == FillStatus.OK, hover);
        if (hover) {
            // 缺料时同时框出缺少的原材料格
            Component tip;
            // The tooltip takes the button colour: green only for OK, red for both MISSING and
            // UNSUPPORTED.
            int frameColor = color;
            if (st == FillStatus.OK) {
                tip = Component.translatable("gui.lazy_enough_items.lei.fill_quick");
            } else if (st == FillStatus.MISSING) {
                tip = Component.translatable("gui.lazy_enough_items.lei.fill_missing");
                frameMissingInputs(gfx, mc, bx, by, entry, zone);
            } else {
                // Unsupported smelting, blasting, smoking and smithing recipes get a type-specific
                // hint; any other type gets a generic message.
                tip = Component.translatable(quickFillUnsupportedKey(entry));
            }
            LeiRenderUtil.renderTooltip(gfx, mc, tip.copy().withColor(frameColor), mouseX, mouseY);
        }
        return true;
    }

    /** 填充「+」位置（本地坐标）：标题栏右端、配方区底缘内侧。 */
    static int[] fillPlusPos(int zone, LeiRecipeCache.Entry entry) {
        // Steps 7 pixels back from the title bar's right end and from the bottom of the recipe
        // content, so the 7x7 button sits just inside both edges.
        int cx = LeiRenderUtil.titleBarRight(0);
        int bottom = LeiRecipeLayout.contentTop(entry, zone) + LeiRecipeLayout.layoutHeight(entry);
        return new int[]{cx - 7, bottom - 7};
    }

    static FillStatus fillStatus(Minecraft mc, LeiRecipeCache.Entry entry) {
        var player = mc.player;
        // Without a player nothing can be counted, so the button shows as missing rather than
        // unsupported.
        if (player == null) {
            return FillStatus.MISSING;
        }
        // A recipe is only unsupported when the craft service cannot handle it and the open menu
        // is not of a matching kind; either one is enough to go on to the stock check.
        if (!LeiCraftService.supportsRecipe(entry.recipe())
                && !menuMatches(player.containerMenu, entry.recipe().getType())) {
            return FillStatus.UNSUPPORTED;
        }
        // Each ingredient is checked on its own for at least one matching item, so the test does
        // not add up how many items the whole recipe consumes; null and empty ingredients are
        // skipped.
        for (Ingredient ing : recipeIngredients(entry)) {
            if (ing == null || ing.isEmpty()) {
                continue;
            }
            if (countAvailable(player, ing) < 1L) {
                return FillStatus.MISSING;
            }
        }
        return FillStatus.OK;
    }

    private static String quickFillUnsupportedKey(LeiRecipeCache.Entry entry) {
        RecipeType<?> type = entry.recipe().getType();
        if (type == RecipeType.SMELTING) {
            return "gui.lazy_enough_items.lei.fill_need_furnace";
        }
        if (type == RecipeType.BLASTING) {
            return "gui.lazy_enough_items.lei.fill_need_blast";
        }
        if (type == RecipeType.SMOKING) {
            return "gui.lazy_enough_items.lei.fill_need_smoker";
        }
        if (type == RecipeType.SMITHING) {
            return "gui.lazy_enough_items.lei.fill_trim_dynamic";
        }
        return "gui.lazy_enough_items.lei.fill_unsupported";
    }

    /**
     * 可用库存计数。
     * <p>计入：玩家主背包格、当前打开容器中不属于玩家背包的格、数据包背包。
     * <p>调试开启时直接返回 {@link #DEBUG_STOCK}。
     */
    public static long countAvailable(Player player, Ingredient ing) {
        // Debug mode short-circuits every count to a large constant so all recipes read as
        // fillable.
        if (LeiDebugMode.on()) return DEBUG_STOCK;
        long n = 0L;
        Inventory inv = player.getInventory();
        // inv.items is the main inventory list; armour and offhand stacks are not counted here.
        for (ItemStack s : inv.items) {
            if (!s.isEmpty() && ing.test(s)) n += s.getCount();
        }
        AbstractContainerMenu menu = player.containerMenu;
        if (menu != null) {
            for (Slot slot : menu.slots) {
                // 玩家背包格已在上面统计，跳过以免重复计数
                if (slot.container == player.getInventory()) {
                    continue;
                }
                if (!slot.hasItem()) {
                    continue;
                }
                ItemStack s = slot.getItem();
                if (!s.isEmpty() && ing.test(s)) n += s.getCount();
            }
        }
        // Backpack stock is added last; the result is the plain sum of all three sources.
        n += DataBackpack.countOf(ing);
        return n;
    }

    /** 玩家背包 + 数据包背包中可用的该物品总数。 */
    private static long totalCount(Player player, ItemStack want) {
        // Matches by item only through countInInventory, plus the backpack's usable count for that
        // stack.
        return countInInventory(player, want) + DataBackpack.countOfUsable(want);
    }

    /** 取一条配方的全部输入 Ingredient。 */
    private static List<Ingredient> recipeIngredients(LeiRecipeCache.Entry entry) {
        return ingredientsOf(entry.recipe());
    }

    /** 任意 Recipe 的输入 Ingredient 列表。 */
    public static List<Ingredient> ingredientsOf(Recipe<?> recipe) {
        return LeiRecipeLayout.recipeIngredients(recipe);
    }

    private static List<ItemStack> recipeInputs(LeiRecipeCache.Entry entry) {
        List<ItemStack> inputs = new ArrayList<>();
        for (Ingredient ing : LeiRecipeLayout.recipeIngredients(entry.recipe())) {
            if (ing == null) {
                continue;
            }
            ItemStack s = LeiRecipeLayout.firstOf(ing);
            if (!s.isEmpty()) {
                inputs.add(s);
            }
        }
        return inputs;
    }

    // 缺料框：按当前帧显示的材料逐格判断，库存不足一份（< 1）的格子描边
    private static void frameMissingInputs(GuiGraphics gfx, Minecraft mc, int bx, int by, LeiRecipeCache.Entry entry, int zone) {
        var player = mc.player;
        if (player == null) {
            return;
        }
        // 按 GUI tick 取当前轮播帧的格子
        long t = Minecraft.getInstance().gui.getGuiTicks();
        // Slot positions are laid out from contentTop for this zone and offset by bx, by below, so
        // each frame lands on the drawn slot.
        for (LeiRecipeLayout.Slot s : LeiRecipeLayout.layoutSlots(entry, LeiRecipeLayout.contentTop(entry, zone), t)) {
            // Only input slots that currently show a stack and carry an ingredient are checked;
            // outputs and blank cells are never framed.
            if (!s.isIngredient() || s.stack().isEmpty() || s.ing() == null) {
                continue;
            }
            boolean short1 = s.ing() != null
                    ? countAvailable(player, s.ing()) < 1L
                    : totalCount(player, s.stack()) < 1L;
            if (!short1) {
                continue;
            }
            int x = bx + s.x(), y = by + s.y();
            int c = LeiQuickFill.COLOR_MISS_FRAME;
            // Four one-pixel strips draw the top, bottom, left and right edges of the 16x16 slot,
            // e.g. a slot at (40, 20) gets a top strip from x 40 to 56 at y 20.
            gfx.fill(x, y, x + 16, y + 1, c);
            gfx.fill(x, y + 16 - 1, x + 16, y + 16, c);
            gfx.fill(x, y, x + 1, y + 16, c);
            gfx.fill(x + 16 - 1, y, x + 16, y + 16, c);
        }
    }

    // ─── 一键填充工作台 ────────────────────────────────────────────────────

    /** 列表底行的「＋」位置。 */
    static int[] fillPlusPos() {
        // y is bookH minus 7 minus 5, e.g. 188 for a book height of 200.
        return new int[]{135, LeiLayout.bookH() - 7 - 5};
    }

    static void quickFill(List<LeiRecipeCache.Entry> entries, int index, boolean whole) {
        Minecraft mc = Minecraft.getInstance();
        var player = mc.player;
        if (player == null || entries.isEmpty()) {
            return;
        }
        LeiRecipeCache.Entry entry = entries.get(Math.min(index, entries.size() - 1));
        // Same gate as the button's colour, so a click on a red plus does nothing.
        if (fillStatus(mc, entry) != FillStatus.OK) {
            return;
        }
        // 当前打开的菜单与配方类型一致且放得下 → 就地快速填充
        if (menuMatches(player.containerMenu, entry.recipe().getType()) && fitsOpenCraftGrid(mc, entry)) {
            // Filling in place is tried before the other branches, so an already-open matching
            // screen is used without leaving the recipe view.
            quickFillOpenMenu(entry, whole);
            return;
        }
        // A crafting recipe that did not fit, e.g. a 3x3 pattern with only the 2x2 inventory
        // screen open, goes to the cloud fill after the recipe view is closed.
        if (entry.recipe().getType() == RecipeType.CRAFTING) {
            LeiRecipeView.exit();
            LeiCraftService.quickFillFromCloud(entry, whole);
            return;
        }
        // Other types only proceed when the craft service supports them; otherwise the click is
        // ignored.
        if (LeiCraftService.supportsRecipe(entry.recipe())) {
            LeiRecipeView.exit();
            LeiCraftService.openMachine(entry.recipe(), whole);
        }
    }

    /** InventoryMenu（随身 2x2）只放得下 ≤2x2 的合成配方；其余菜单不限。 */
    private static boolean fitsOpenCraftGrid(Minecraft mc, LeiRecipeCache.Entry entry) {
        if (entry.recipe().getType() != RecipeType.CRAFTING) {
            return true; // 非合成配方不受网格大小限制
        }
        if (mc.player != null && mc.player.containerMenu instanceof InventoryMenu) {
            if (entry.recipe() instanceof ShapedRecipe sr) {
                // Shaped recipes are judged by pattern size, so a 2x1 recipe fits but a 3x1 one
                // does not.
                return sr.getWidth() <= 2 && sr.getHeight() <= 2;
            }
            // 无序配方按材料数判断
            return entry.recipe().getIngredients().size() <= 4;
        }
        return true;
    }

    private static boolean menuMatches(AbstractContainerMenu menu, RecipeType<?> type) {
        if (menu == null) {
            return false;
        }
        if (type == RecipeType.CRAFTING) {
            // Crafting accepts both the crafting table and the player inventory screen; grid size
            // is checked separately by fitsOpenCraftGrid.
            return menu instanceof CraftingMenu || menu instanceof InventoryMenu;
        }
        if (type == RecipeType.SMELTING) {
            return menu instanceof FurnaceMenu;
        }
        if (type == RecipeType.BLASTING) {
            return menu instanceof BlastFurnaceMenu;
        }
        if (type == RecipeType.SMOKING) {
            return menu instanceof SmokerMenu;
        }
        if (type == RecipeType.STONECUTTING) {
            return menu instanceof StonecutterMenu;
        }
        if (type == RecipeType.SMITHING) {
            return menu instanceof SmithingMenu;
        }
        // Other menus: a fill target registered through LeiApi that knows the menu and the type.
        return com.brirotra.dondong.api.LeiApi.fillTargets().stream().anyMatch(t -> t.matches(menu) && t.supports(type));
    }

    private static void quickFillOpenMenu(LeiRecipeCache.Entry entry, boolean whole) {
        // Delegates by recipe holder id, passing the whole flag through unchanged.
        DataBackpack.quickFill(entry.holder().id(), whole);
    }

    private static int countInInventory(Player player, ItemStack want) {
        Inventory inv = player.getInventory();
        int n = 0;
        for (ItemStack s : inv.items) {
            // Compares item type only, so stacks that differ in components count together; the sum
            // is an int, unlike the long totals elsewhere.
            if (!s.isEmpty() && s.is(want.getItem())) {
                n += s.getCount();
            }
        }
        return n;
    }
}
