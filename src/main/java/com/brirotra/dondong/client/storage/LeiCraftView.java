/*
 * Runs the client side of the storage panel's crafting module, which has three pages: a 3×3
 * crafting grid, a stonecutter page and a smithing row. Each page's grid, target, count and recipe
 * choice lives in a PageState. savePage and loadPage swap that state in and out of the shared
 * static fields, so all other code reads only the live fields. Running a page compares what the
 * grid holds with the operations needed. If the grid is short, DataBackpack.refillMoveToCloud is
 * asked to move materials into the cloud, and its callback, consumeAwaitingRefill, fills the grid
 * from the cloud and then crafts. A craft shrinks the grid, hands the product out through
 * DataBackpack with a rollback snapshot armed, and records it in a per-page history that is saved
 * as JSON in the config directory.
 */
package com.brirotra.dondong.client.storage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brirotra.dondong.client.debug.LeiDebugMode;
import com.brirotra.dondong.client.lei.LeiDiag;
import com.brirotra.dondong.client.panel.LeiHints;
import com.brirotra.dondong.client.panel.LeiLayout;
import com.brirotra.dondong.client.panel.LeiNav;
import com.brirotra.dondong.client.panel.LeiRenderUtil;
import com.brirotra.dondong.client.panel.LeiView;
import com.brirotra.dondong.client.panel.LeiViewStack;
import com.brirotra.dondong.client.recipe.LeiQuickFill;
import com.brirotra.dondong.client.recipe.LeiRecipeCache;
import com.mojang.serialization.JsonOps;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmithingRecipe;
import net.minecraft.world.item.crafting.SmithingRecipeInput;
import net.minecraft.world.item.crafting.SmithingTransformRecipe;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.LoggerFactory;

/**
 * 数据云匣「合成」模块：历史记录卡片、3×3 合成网格、锻造行与切石候选面板；
 * 材料从云匣补到网格后在客户端完成合成。
 */
public final class LeiCraftView {

    /**
     * Only static members are used; the private constructor keeps the class from being
     * instantiated.
     */
    private LeiCraftView() {
    }

    private static final int GS = 16;          // 单槽边长
    private static final int GRID_STEP = 17;   // 槽距（16 槽 + 1 px 间隙）

    /// 3×3 合成网格边长。
    private static final int GRID_W = 52;

    /// 历史卡片矩形。
    private static final int HIST_CARD_W = 25;
    private static final int HIST_CARD_H = 22;
    /**
     * A horizontal pitch of 27 leaves a 2 px gap between 25 px cards, and a row pitch of 24 leaves
     * 2 px between 22 px rows. Five columns by two rows gives ten cards, the same as MAX_RECORDS,
     * so every kept record has a card.
     */
    private static final int HIST_PITCH_X = 27;
    private static final int HIST_ROW_PITCH = 24;
    private static final int HIST_COLS = 5;
    private static final int HIST_ROWS = 2;
    /**
     * Vertical offset of the first history row from the panel top; the second row sits at 22 + 24
     * = 46.
     */
    private static final int HIST_TOP = 22;
    /// 主编辑区外框：x∈[6,141]，顶端 y=70。
    private static final int FRAME_X = 6;
    /**
     * The frame spans x 6 to 141 and y 70 down to frameBottom(). zoneSplitY, zoneAt and
     * drawFrameBox all work from these edges.
     */
    private static final int FRAME_TOP = 70;
    private static final int FRAME_RIGHT = 141;
    private static final int PAGER_Y = 74;
    /// 配方翻页控件右端。
    private static final int PAGER_RIGHT = 137;
    /// 翻页箭头点击判定宽度。
    private static final int PAGER_HIT_W = 6;
    private static final int PAGER_EDGE = 3;
    private static final int PAGER_TOP = 2;

    /// 3×3 合成网格原点。
    private static final int GRID_X = 12, GRID_Y = 92;
    private static final int SMITH_Y = 152;

    /// 目标产物槽。
    private static final int RESULT_X = 88, RESULT_Y = 122;

    /** 编辑区下沿 = 模块内容区底缘。 */
    private static int frameBottom() {
        // All zone heights, the craft/smith split and the stonecutter box bottom come from this
        // value, so a change in the layout's content height moves every widget below FRAME_TOP.
        return LeiLayout.contentBottom();
    }

    /** 一次合成记录（持久化）。{@code componentsJson} 为 {@code DataComponentPatch} 的 codec JSON。 */
    record CraftRecord(String itemId, String componentsJson, int count) {
    }

    /**
     * The stonecutter page uses a 6-column by 5-row cell layout. Column 0 holds input, arrow and
     * result, and the other five columns (CAND_COLS) show candidates.
     */
    private static final int SC_GRID_ROWS = 5;
    private static final int SC_GRID_COLS = 6;
    private static final int CAND_COLS = 5;
    /**
     * Margin kept free at the bottom of the stonecutter box; boxB subtracts it from frameBottom().
     */
    private static final int SC_EDGE = 12;
    /**
     * Left base of the history card row; histX0 adds a centring offset to it.
     */
    private static final int LIST_X = 7;
    private static final int LIST_Y = 22;
    private static final int LIST_ROWS = 2;
    private static final int LIST_COLS = 5;
    private static final int LIST_ROW_H = 24;

    /**
     * Gates render, mouseClicked, mouseScrolled and the items-page handlers. open and openWith set
     * it, and exit clears it.
     */
    private static boolean active = false;
    /**
     * Live slots of the active page. They start out null, so every reader checks for null as well
     * as isEmpty. The stacks are real items taken from the cloud and go back through returnAll.
     * Machine pages use only the first kind.inputs slots.
     */
    private static final ItemStack[] GRID = new ItemStack[9];
    /**
     * Kept as a one-item copy for display and recipe lookup; the amount wanted is held separately
     * in targetCount.
     */
    private static ItemStack target = ItemStack.EMPTY;
    /**
     * Counts product items, not operations. opsNeeded and machineOps divide it by the
     * per-operation yield, and it is clamped to at most MAX_COUNT.
     */
    private static int targetCount = 1;
    /**
     * Crafting recipes whose result matches target; recipeIndex selects one and is always used
     * together with a non-empty check on this list.
     */
    private static List<CraftingRecipe> recipes = List.of();
    private static int recipeIndex = 0;
    private static int listScroll = 0;
    private static ItemStack[] ghostGrid = null;   // 配方模板对应的幽灵（每槽 1 个）
    private static int recordSel = -1;             // 当前选中的合成记录索引（-1 = 无）
    private static boolean awaitingRefill = false; // 等待补料同步
    /**
     * Needed because the refill callback can arrive after the user has switched page.
     * consumeAwaitingRefill enters this page, fills and crafts there, then goes back to the page
     * that was showing.
     */
    private static Kind awaitingKind = null;       // 补料所属页
    private static boolean awaitingCraft = false;  // 补料到达后是否接着合成
    /**
     * View that was current when a target was opened from outside the storage view. It is null
     * when the storage view was already showing, and consumeReturnToView clears it after one read.
     */
    private static LeiView returnToView = null;
    /**
     * History of the active page only. savePage copies it into RECORDS_BY_KIND and loadPage
     * replaces it, so the other pages' histories live only in that map between switches.
     */
    private static final List<CraftRecord> RECORDS = new ArrayList<>();

    /**
     * 每页（合成 / 切石 / 锻造）独立的数据：网格、目标、数量、配方/候选状态。
     */
    static final class PageState {
        /**
         * Holds the same ItemStack objects that were in GRID when the page was saved, not copies,
         * so a stack is never in two pages at once.
         */
        final ItemStack[] grid = new ItemStack[9];
        ItemStack target = ItemStack.EMPTY;
        int targetCount = 1;
        List<CraftingRecipe> recipes = List.of();
        int recipeIndex = 0;
        ItemStack[] ghostGrid = null;
        int recordSel = -1;
        /**
         * Used only by the stonecutter and smithing pages; the crafting page works through recipes
         * and recipeIndex instead.
         */
        net.minecraft.world.item.crafting.Recipe<?> machineRecipe = null;
        ItemStack machineUnit = ItemStack.EMPTY;
        int candidateScroll = 0;
    }

    /**
     * Entries are created lazily. The active page's entry is stale until savePage runs, which is
     * why gridOf, targetOf and targetCountOf read the live fields when asked about the current
     * kind.
     */
    private static final java.util.EnumMap<Kind, PageState> PAGES = new java.util.EnumMap<>(Kind.class);
    /**
     * Per-page history lists. They are filled by loadRecords and savePage and written out by
     * saveRecords.
     */
    private static final java.util.EnumMap<Kind, List<CraftRecord>> RECORDS_BY_KIND = new java.util.EnumMap<>(Kind.class);

    public static boolean isActive() {
        return active;
    }

    /** 打开合成视图（读入历史记录）。 */
    public static void open() {
        // Rereads the history file, which replaces RECORDS with the current page's list. Grids and
        // targets are not touched.
        loadRecords();
        active = true;
    }

    /** 打开合成页并填入目标物品，按其配方摆幽灵网格。 */
    public static void openWith(ItemStack item) {
        // Null or empty input leaves every state unchanged, including active.
        if (item == null || item.isEmpty()) {
            return;
        }
        // The switch has to come first so the assignments below land in the crafting page's live
        // fields and not in another page's.
        enterPage(Kind.CRAFT);
        // The copy keeps the caller's stack unchanged, and a count of 1 keeps target a one-item
        // template for findRecipes and the carousel.
        target = item.copy();
        target.setCount(1);
        targetCount = 1;
        recipes = findRecipes(target);
        recipeIndex = 0;
        recordSel = -1;
        // Leftovers from the previous target go back to the cloud before the ghost grid is laid
        // out. A slot whose store is refused keeps its stack.
        returnAll();
        buildGhostGrid();
        active = true;
        // loadRecords replaces the in-memory history with the file's content for the current page.
        // addRecord saves after every change, so the two agree.
        loadRecords();
    }

    /**
     * 把物品设为合成页目标并切到云匣合成页，记下来源视图以便返回。
     */
    public static void openAsTarget(ItemStack item) {
        // openWith runs before rememberReturnView, and both run before LeiStorageView.open, so the
        // view recorded is the one showing before the storage view takes over. Page 0 is the
        // crafting family, per pageOf.
        openWith(item);
        rememberReturnView();
        LeiStorageView.open();
        LeiStorageView.setPage(0);
    }

    private static void rememberReturnView() {
        // Opening from the storage view itself records nothing, so consumeReturnToView then
        // reports false.
        returnToView = LeiViewStack.is(LeiView.STORAGE) ? null : LeiViewStack.current();
    }

    /** 消费返回意图：返回 true 表示记有返回视图。 */
    public static boolean consumeReturnToView() {
        // A one-shot read: the flag is cleared on every call, so a second call returns false until
        // a new view is remembered.
        boolean has = returnToView != null;
        returnToView = null;
        return has;
    }

    /** 关闭合成视图并保存记录。 */
    public static void exit() {
        // Calling this twice is harmless; the second call returns at once.
        if (!active) {
            return;
        }
        active = false;
        recordSel = -1;
        returnToView = null;
        DataBackpack.clearChangedFlags();
        // saveRecords first runs savePage, so the active page's live state and history reach PAGES
        // and RECORDS_BY_KIND before the file is written. Grid stacks stay in page state here;
        // onLogout is what returns them to the cloud.
        saveRecords();
    }

    /**
     * 云匣材料是否足以按某个配方合出 {@code item}——只看云匣库存，与网格无关。
     */
    public static boolean hasCraftMaterials(ItemStack item) {
        // Checks only whether one operation of some recipe is possible. For each recipe, slots
        // that share an equal Ingredient key are counted together. For example, eight plank slots
        // plus one other slot give needs of 8 and 1, and each need is compared with the cloud
        // count alone. It returns true at the first recipe that is covered, and false when there
        // is no level, no item or no covered recipe.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || item == null || item.isEmpty()) {
            return false;
        }
        for (CraftingRecipe r : findRecipes(item)) {
            Ingredient[] ingSlots = LeiCraftMath.perUnitIngredients(r);
            java.util.Map<Ingredient, Integer> need = new java.util.LinkedHashMap<>();
            for (Ingredient ing : ingSlots) {
                if (ing != null && !ing.isEmpty()) {
                    need.merge(ing, 1, Integer::sum);
                }
            }
            boolean ok = true;
            for (java.util.Map.Entry<Ingredient, Integer> e : need.entrySet()) {
                if (DataBackpack.countOf(e.getKey()) < e.getValue()) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                return true;
            }
        }
        return false;
    }

    /** 把当前网格余料存回云匣。 */
    private static void returnAll() {
        // Only the live GRID is touched, which means only the active page. A slot is cleared only
        // when DataBackpack.store accepts the stack; otherwise the stack stays in place.
        for (int i = 0; i < GRID.length; i++) {
            if (GRID[i] != null && !GRID[i].isEmpty() && DataBackpack.store(GRID[i])) {
                GRID[i] = ItemStack.EMPTY;
            }
        }
    }

    /** 把全部页（含非激活页）的网格余料存回云匣。 */
    private static void returnAllPages() {
        // savePage comes first so the active page's live stacks are in its PageState before the
        // loop. loadPage at the end copies the cleared slots back into GRID. Without either step,
        // the active grid and its saved copy would get out of step.
        savePage();
        for (PageState s : PAGES.values()) {
            for (int i = 0; i < 9; i++) {
                if (s.grid[i] != null && !s.grid[i].isEmpty() && DataBackpack.store(s.grid[i])) {
                    s.grid[i] = ItemStack.EMPTY;
                }
            }
        }
        loadPage(kind);
    }

    /**
     * 退出世界：全部页余料存回云匣并立即落盘，清掉等待中的补料状态。
     */
    public static void onLogout() {
        // Everything is stored and written to disk before the refill flags are cleared. After
        // that, a late callback finds awaitingRefill false and does nothing.
        returnAllPages();
        DataBackpack.forceSave();
        awaitingRefill = false;
        awaitingCraft = false;
        awaitingKind = null;
    }

    /** 当前页状态 → 页存档。 */
    private static void savePage() {
        // Copies references into the page entry, so the stacks in GRID and in the entry are the
        // same objects until the next loadPage. The history list is copied by value by clearing
        // the entry's list and adding all of RECORDS.
        PageState s = PAGES.computeIfAbsent(kind, x -> new PageState());
        for (int i = 0; i < 9; i++) {
            s.grid[i] = GRID[i];
        }
        s.target = target;
        s.targetCount = targetCount;
        s.recipes = recipes;
        s.recipeIndex = recipeIndex;
        s.ghostGrid = ghostGrid;
        s.recordSel = recordSel;
        s.machineRecipe = machineRecipe;
        s.machineUnit = machineUnit;
        s.candidateScroll = candidateScroll;
        List<CraftRecord> list = RECORDS_BY_KIND.computeIfAbsent(kind, x -> new ArrayList<>());
        list.clear();
        list.addAll(RECORDS);
    }

    /** 页存档 → 激活状态；本页记录装入 {@link #RECORDS}。 */
    private static void loadPage(Kind k) {
        // The mirror of savePage: it pulls the stored references into the live fields and replaces
        // RECORDS with that page's history, creating empty entries the first time a page is
        // entered.
        PageState s = PAGES.computeIfAbsent(k, x -> new PageState());
        for (int i = 0; i < 9; i++) {
            GRID[i] = s.grid[i];
        }
        target = s.target;
        targetCount = s.targetCount;
        recipes = s.recipes;
        recipeIndex = s.recipeIndex;
        ghostGrid = s.ghostGrid;
        recordSel = s.recordSel;
        machineRecipe = s.machineRecipe;
        machineUnit = s.machineUnit;
        candidateScroll = s.candidateScroll;
        RECORDS.clear();
        RECORDS.addAll(RECORDS_BY_KIND.computeIfAbsent(k, x -> new ArrayList<>()));
    }

    /**
     * 切换到指定页：保存当前页 → 装载目标页。
     */
    static void enterPage(Kind k) {
        // The order matters: savePage writes under the old kind, then kind changes, then loadPage
        // reads the new page. A null or unchanged kind returns early, so repeated calls never
        // reload a page over its own live state.
        if (k == null || k == kind) {
            return;
        }
        savePage();
        kind = k;
        loadPage(k);
    }

    /**
     * 页族 → 云匣页码：切石=1，其余=0。
     */
    public static int pageOf(Kind k) {
        // Only the stonecutter page has a storage page of its own (1); crafting and smithing share
        // page 0.
        return k == Kind.STONECUT ? 1 : 0;
    }

    /**
     * Keeps this module in step with the storage view's page number. Entering page 1 switches to
     * the stonecutter page and runs ensureFilled. Leaving it for page 0 switches to CRAFT, not
     * SMITH, so smithing state stays saved. Any other page number changes nothing.
     */
    public static void syncPageFamily(int page) {
        if (page == 1 && kind != Kind.STONECUT) {
            enterPage(Kind.STONECUT);
            ensureFilled();
        } else if (page == 0 && kind == Kind.STONECUT) {
            enterPage(Kind.CRAFT);
        }
    }

    /**
     * 最大结果数：合成页按可合成份数 × 每份产量；机器页 = 各输入（网格 + 库存）可做份数的最小值 × 每份产量，
     * 上限 999。
     */
    private static int maxResultCount() {
        // The crafting page uses maxCraftableItems. Machine pages divide the available amount of
        // each input (grid plus stock) by its need, take the minimum and multiply by the yield.
        // For example, a stonecutter recipe yielding 2 with 3 in the grid and 7 in stock gives 10
        // operations and 20 items. With 600 available the result would be 1200, which is clamped
        // to 999.
        if (kind == Kind.CRAFT) {
            return maxCraftableItems();
        }
        if (machineRecipe == null || machineUnit.isEmpty()) {
            return 0;
        }
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        if (player == null) {
            return 0;
        }
        Ingredient[] ings = ingredientOf(machineRecipe);
        int[] need = machineNeed();
        // Starts as a large bound; each needed input lowers it to available / need, so it ends as
        // the number of operations the materials allow.
        long byMat = 1152921504606846975L;
        for (int i = 0; i < kind.inputs; i++) {
            if (need[i] > 0 && ings[i] != null) {
                byMat = Math.min(byMat, available(ings[i], GRID[i]) / need[i]);
            }
        }
        // A yield of at least 1 keeps the product from dropping to zero when the result stack
        // reports a count of 0.
        long unit = Math.max(1, machineUnit.getCount());
        long cap = byMat * unit;
        return (int) Math.max(0L, Math.min(MAX_COUNT, cap));
    }

    /**
     * 库存查询缓存：键由背包与容器菜单槽的身份/数量、云匣镜像修订号、世界实例和调试开关混合而成，
     * 任一变化即清空。
     */
    private static final java.util.Map<Ingredient, Long> STOCK_MEMO = new java.util.IdentityHashMap<>();
    /**
     * stockMemoSet tells "never set" apart from a key that happens to be 0, and stockMemoPlayer
     * clears the memo when the player object changes.
     */
    private static long stockMemoKey = 0L;
    private static boolean stockMemoSet = false;
    private static net.minecraft.world.entity.player.Player stockMemoPlayer = null;

    /**
     * Folds one stack into the running hash from the identity hashes of the stack object and its
     * item plus its count. Empty stacks add only the salt. The salt (0 for inventory, 1 for menu
     * slots) keeps the same stack from hashing the same in both sources. Because identity hashes
     * are used, swapping in an equal but new stack object also changes the key.
     */
    private static long stockMix(long h, ItemStack s, long salt) {
        if (s.isEmpty()) {
            return (h ^ salt) * 0x100000001b3L;
        }
        long v = ((long) System.identityHashCode(s) << 32)
                ^ (System.identityHashCode(s.getItem()) & 0xffffffffL);
        v = v * 31L + s.getCount();
        return (h ^ v ^ salt) * 0x100000001b3L;
    }

    /**
     * Takes the inventory first and then the open menu's slots. Slots backed by the player
     * inventory are skipped so they are not counted twice. The cloud mirror revision, the level
     * instance and the debug switch are mixed in last, so any of them changing also resets the
     * memo.
     */
    private static long stockKey(net.minecraft.world.entity.player.Player p) {
        long h = -7046029254386353131L;
        for (ItemStack s : p.getInventory().items) {
            h = stockMix(h, s, 0);
        }
        var menu = p.containerMenu;
        if (menu != null) {
            for (var slot : menu.slots) {
                if (slot.container == p.getInventory()) {
                    continue; // 背包槽已在上面计入
                }
                h = stockMix(h, slot.getItem(), 1);
            }
        }
        h = h * 31L + DataBackpack.mirrorRevision();
        Minecraft mc = Minecraft.getInstance();
        h = h * 31L + (mc.level == null ? 0 : System.identityHashCode(mc.level));
        h = h * 31L + (LeiDebugMode.on() ? 1 : 0);
        return h;
    }

    /**
     * 某材料的可用库存量，缓存 {@link LeiQuickFill#countAvailable} 的结果。
     */
    private static long stockAvailable(net.minecraft.world.entity.player.Player p, Ingredient ing) {
        // The key is recomputed on every call, so any change in the inventory, open menu, cloud
        // mirror, level or debug mode clears the whole memo before the lookup.
        // LeiQuickFill.countAvailable runs at most once per Ingredient instance per key.
        if (ing == null) {
            return 0L;
        }
        long key = stockKey(p);
        if (!stockMemoSet || stockMemoPlayer != p || stockMemoKey != key) {
            STOCK_MEMO.clear();
            stockMemoSet = true;
            stockMemoPlayer = p;
            stockMemoKey = key;
        }
        Long hit = STOCK_MEMO.get(ing);
        if (hit != null) {
            return hit;
        }
        long v = LeiQuickFill.countAvailable(p, ing);
        STOCK_MEMO.put(ing, v);
        return v;
    }

    /// 某槽可用 = 该槽网格持有 + 库存同类材料。
    private static long available(Ingredient ing, ItemStack inGrid) {
        // With no player, only the grid count is counted; a null ingredient adds no stock either.
        long n = inGrid == null ? 0 : inGrid.getCount();
        net.minecraft.world.entity.player.Player p = Minecraft.getInstance().player;
        return n + (p == null || ing == null ? 0 : stockAvailable(p, ing));
    }

    /**
     * The crafting page needs a recipe list and machine pages need machineRecipe. Then at least
     * one product item must be reachable from grid plus stock, not necessarily the full
     * targetCount.
     */
    private static boolean canMake() {
        if (target.isEmpty() || (kind == Kind.CRAFT ? recipes.isEmpty() : machineRecipe == null)) {
            return false;
        }
        return maxResultCount() >= 1;
    }

    /**
     * 缺料行：可用（网格 + 库存）不足所需量的各材料。
     */
    private static List<Component> missingLines() {
        // The crafting page needs per-slot need × opsNeeded. For example, 8 sticks with a yield of
        // 4 mean 2 operations, so a slot needing 1 plank needs 2 and lacks 1 if it has 1. Machine
        // pages multiply by targetCount instead. Each slot is checked on its own against its grid
        // stack plus the whole stock of its ingredient.
        List<Component> out = new ArrayList<>(4);
        net.minecraft.world.entity.player.Player player = Minecraft.getInstance().player;
        if (player == null || target.isEmpty()) {
            return out;
        }
        if (kind == Kind.CRAFT) {
            if (recipes.isEmpty()) {
                return out;
            }
            CraftingRecipe recipe = recipes.get(recipeIndex);
            Ingredient[] ings = LeiCraftMath.perUnitIngredients(recipe);
            int[] need = LeiCraftMath.perUnitCounts(recipe);
            for (int i = 0; i < 9; i++) {
                if (need[i] > 0 && ings[i] != null) {
                    long req = (long) need[i] * opsNeeded();
                    long have = available(ings[i], GRID[i]);
                    if (have < req) {
                        out.add(missingLine(ings[i], req - have));
                    }
                }
            }
        } else {
            if (machineRecipe == null) {
                return out;
            }
            Ingredient[] ings = ingredientOf(machineRecipe);
            int[] need = machineNeed();
            int want = Math.max(1, targetCount);
            for (int i = 0; i < kind.inputs; i++) {
                if (need[i] > 0 && ings[i] != null) {
                    long req = (long) need[i] * want;
                    long have = available(ings[i], GRID[i]);
                    if (have < req) {
                        out.add(missingLine(ings[i], req - have));
                    }
                }
            }
        }
        return out;
    }

    /** 一行缺料：「物品名 × 缺量」红字。 */
    private static Component missingLine(Ingredient ing, long lack) {
        // The name comes from the ingredient's first listed option; an ingredient with no options
        // gives an empty name.
        ItemStack[] items = ing.getItems();
        Component name = items.length == 0 ? Component.empty() : items[0].getHoverName();
        return Component.translatable("gui.lazy_enough_items.storage.missing_item", name, lack)
                .withColor(-4694948);
    }

    /**
     * 执行：网格材料足够则直接合成/加工；否则先补料，补料到达后再执行。
     */
    private static void startRun() {
        // targetCount is clamped to the reachable maximum first, so the operations compared below
        // are ones the materials can cover. If the grid already covers them, the craft happens
        // now. Otherwise awaitingCraft is set and the refill callback crafts later.
        if (kind == Kind.CRAFT) {
            if (target.isEmpty() || recipes.isEmpty()) {
                return;
            }
            targetCount = LeiMachinePlan.clamp(targetCount, maxResultCount());
            if (craftableTimes() >= opsNeeded()) {
                craft();
            } else {
                awaitingCraft = true;
                refillAll();
            }
            return;
        }
        if (machineRecipe == null || machineUnit.isEmpty()) {
            return;
        }
        targetCount = LeiMachinePlan.clamp(targetCount, maxResultCount());
        if (maxResultCount() > 0 && machineTimes() >= machineOps()) {
            machineProcess();
            return;
        }
        // When nothing is reachable, the refill still runs but awaitingCraft stays false, so the
        // callback only fills the slots.
        awaitingCraft = maxResultCount() > 0;
        machineRefill();
    }

    /**
     * Derived lists for the stonecutter candidate panel. They stay valid while deriveCacheValid
     * holds, and variantsOf clears the two downstream caches whenever it rebuilds.
     */
    private static List<Recipe<?>> variantsCache = null;
    private static List<Recipe<?>> candidateRecipesCache = null;
    private static List<ItemStack> candidatesCache = null;
    private static Kind deriveCacheKind = null;
    private static Recipe<?> deriveCacheRecipe = null;
    private static Object deriveCacheLevel = null;
    /// 配方管理器实例——变化时派生缓存一并失效。
    private static Object deriveCacheManager = null;


    private static final int VARROW_W = 10, VARROW_H = 12;
    private static final int ARROW_HALF = 4;
    private static final int ARROW_START = 6;
    private static final int ARROW_TAIL = 7;
    private static final int ARROW_UPPER = 5;


    private static final float COUNT_SCALE = 0.45f;
    /// 输入槽候选物品轮播间隔（毫秒）。
    private static final long CAROUSEL_MS = 1000L;

    /// 轮播缓存：页、目标、配方任一变化才重建。
    private static Kind carouselKind;
    /**
     * Holds a copy, or null for an empty target, so a later change to target cannot make it look
     * unchanged.
     */
    private static ItemStack carouselTarget;
    private static Recipe<?> carouselRecipe;

    /// 派生缓存（变体/候选）是否仍对应当前页、配方、世界与配方管理器。
    private static boolean deriveCacheValid() {
        // Every part is compared by identity: page, machine recipe, level and recipe manager. A
        // null level or manager never counts as valid, so outside a world the lists are rebuilt on
        // every request.
        Minecraft mc = Minecraft.getInstance();
        return deriveCacheKind == kind && deriveCacheRecipe == machineRecipe
                && deriveCacheLevel != null && deriveCacheLevel == mc.level
                && deriveCacheManager != null
                && deriveCacheManager == (mc.level == null ? null : mc.level.getRecipeManager());
    }

    /**
     * Records the inputs deriveCacheValid compares against. candidateRecipes and candidates call
     * it too, so the last rebuild of any of the three lists sets the key for all.
     */
    private static void deriveCacheMark(Minecraft mc) {
        deriveCacheKind = kind;
        deriveCacheRecipe = machineRecipe;
        deriveCacheLevel = mc.level;
        deriveCacheManager = mc.level == null ? null : mc.level.getRecipeManager();
    }

    /** 切石变体：输入与当前配方重叠的切石配方，按产物去重并按物品 id 排序。 */
    private static List<Recipe<?>> variantsOf() {
        // Uses only the first ingredient of the current stonecutter recipe. Every stonecutting
        // recipe whose first ingredient shares an item with it is kept, and results with the same
        // item and components are merged, keeping the first recipe. The list is sorted by item id
        // string. For example, stone with two slab recipes gives one slab entry.
        List<Recipe<?>> out = new ArrayList<>();
        if (kind == Kind.STONECUT && machineRecipe != null) {
            Ingredient input = ingredientOf(machineRecipe)[0];
            Minecraft mc = Minecraft.getInstance();
            if (input != null && mc.level != null) {
                if (deriveCacheValid() && variantsCache != null) {
                    return variantsCache;
                }
                var regs = mc.level.registryAccess();
                for (net.minecraft.world.item.crafting.RecipeHolder<?> h
                        : allRecipesOf(net.minecraft.world.item.crafting.RecipeType.STONECUTTING)) {
                    Recipe<?> r = h.value();
                    List<Ingredient> ings = r.getIngredients();
                    if (!ings.isEmpty() && overlaps(input, ings.get(0))) {
                        ItemStack res = r.getResultItem(regs);
                        if (res.isEmpty()) {
                            continue;
                        }
                        boolean dup = false;
                        for (Recipe<?> e : out) {
                            if (ItemStack.isSameItemSameComponents(e.getResultItem(regs), res)) {
                                dup = true;
                                break;
                            }
                        }
                        if (!dup) {
                            out.add(r);
                        }
                    }
                }
                out.sort((a, b) -> net.minecraft.core.registries.BuiltInRegistries.ITEM
                        .getKey(a.getResultItem(regs).getItem()).toString()
                        .compareTo(net.minecraft.core.registries.BuiltInRegistries.ITEM
                                .getKey(b.getResultItem(regs).getItem()).toString()));
                // Storing a new variant list makes the candidate lists built from the old one out
                // of date, so they are cleared here and rebuilt on their next request.
                variantsCache = out;
                candidateRecipesCache = null;
                candidatesCache = null;
                deriveCacheMark(mc);
                return out;
            }
        }
        return out;
    }

    /**
     * Compares by Item only, ignoring components and counts; the first shared item ends the
     * search.
     */
    private static boolean overlaps(Ingredient a, Ingredient b) {
        for (ItemStack x : a.getItems()) {
            for (ItemStack y : b.getItems()) {
                if (x.getItem() == y.getItem()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** 切换到另一变体配方：更新目标，余料存回后重新补料。 */
    private static void switchVariantTo(Recipe<?> r) {
        // The recipe and unit are set before the clamp, because maxResultCount reads machineRecipe
        // and machineUnit. Leftovers from the old variant go back to the cloud, then a refill is
        // requested; the input slot stays empty until consumeAwaitingRefill fills it.
        if (r == null) {
            return;
        }
        ItemStack unit = machineResult(r);
        if (unit.isEmpty()) {
            return;
        }
        machineRecipe = r;
        machineUnit = unit;
        target = unit.copy();
        target.setCount(1);
        targetCount = LeiMachinePlan.clamp(targetCount, maxResultCount());
        recordSel = -1;
        returnAll();
        machineRefill();
    }

    // ============================================================
    // ------------------- 渲染 -------------------
    // ============================================================

    public static void render(GuiGraphics graphics, Minecraft mc, int bx, int by, int mouseX, int mouseY) {
        /// 合成被拒时回滚网格——放在 active 判断之前，关闭面板时也会处理。
        ItemStack[] rejected = DataBackpack.consumeCraftRollback();
        if (rejected != null) {
            // restoreGrid writes the snapshot into the live grid of whichever page is active when
            // the rollback is read.
            restoreGrid(rejected);
            LeiHints.show("gui.lazy_enough_items.storage.craft_rejected");
        }
        if (!active) {
            return;
        }
        // Saved because mouseScrolled gets no position or panel origin; it uses the panel origin
        // from here and falls back to these mouse coordinates when the window cannot be read.
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        lastPanelX = bx;
        lastPanelY = by;

        // 两行历史卡片，悬浮高亮 + tip。
        renderHistoryCards(graphics, mc, bx, by, mouseX, mouseY);
        renderArea(graphics, mc, bx, by, mouseX, mouseY);

    }

    /** 历史卡片列在面板内居中对齐的起始 x。 */
    private static int histX0() {
        // The inner width is 141 − 6 − 2 = 133 and the card row is 4 × 27 + 25 = 133 wide, so the
        // offset is 0 and the cards start at LIST_X = 7.
        int innerW = FRAME_RIGHT - FRAME_X - 2;
        int totalW = (HIST_COLS - 1) * HIST_PITCH_X + HIST_CARD_W;
        return LIST_X + Math.max(0, (innerW - totalW) / 2);
    }

    private static void renderHistoryCards(GuiGraphics graphics, Minecraft mc, int bx, int by, int mouseX, int mouseY) {
        // Always draws all ten card positions. Positions past the history, and records that no
        // longer decode to an item, get the bordered placeholder and an "empty" tooltip.
        int x0 = bx + histX0();
        int n = RECORDS.size();
        for (int i = 0; i < HIST_COLS * HIST_ROWS; i++) {
            int col = i % HIST_COLS;
            int row = i / HIST_COLS;
            int x = x0 + col * HIST_PITCH_X;
            int y = by + HIST_TOP + row * HIST_ROW_PITCH;
            ItemStack s = (i < n) ? decodeRecord(RECORDS.get(i)) : ItemStack.EMPTY;
            if (s.isEmpty()) {
                // The placeholder is a filled card with a 1 px border drawn as four thin fills:
                // top, bottom, left and right.
                graphics.fill(x, y, x + HIST_CARD_W, y + HIST_CARD_H, -2498585);
                graphics.fill(x, y, x + HIST_CARD_W, y + 1, -6708820);
                graphics.fill(x, y + HIST_CARD_H - 1, x + HIST_CARD_W, y + HIST_CARD_H, -6708820);
                graphics.fill(x, y, x + 1, y + HIST_CARD_H, -6708820);
                graphics.fill(x + HIST_CARD_W - 1, y, x + HIST_CARD_W, y + HIST_CARD_H, -6708820);
                if (mouseX >= x && mouseX < x + HIST_CARD_W && mouseY >= y && mouseY < y + HIST_CARD_H) {
                    LeiRenderUtil.renderTooltip(graphics, mc,
                            Component.translatable("gui.lazy_enough_items.storage.craft_records_empty"), mouseX, mouseY);
                }
            } else {
                boolean hover = mouseX >= x && mouseX < x + HIST_CARD_W && mouseY >= y && mouseY < y + HIST_CARD_H;
                // The selected card stays highlighted whether or not it is hovered, because hover
                // || selected is passed as the highlight flag.
                boolean selected = (i == recordSel);
                LeiRenderUtil.renderModuleCard(graphics, mc, x, y, HIST_CARD_W, HIST_CARD_H, s, s.getHoverName(), Component.literal(""),
                        hover || selected, selected);
                if (hover) {
                    List<Component> lines = new ArrayList<>(2);
                    lines.add(s.getHoverName());
                    lines.add(Component.translatable("gui.lazy_enough_items.storage.craft_records_fill_tip").withColor(-11776928));
                    LeiRenderUtil.renderTooltip(graphics, mc, lines, mouseX, mouseY);
                }
            }
        }
    }


    /** 编辑区渲染：外框 + 切石页或合成/锻造页。 */
    private static void renderArea(GuiGraphics graphics, Minecraft mc, int bx, int by, int mouseX, int mouseY) {
        // The stonecutter page draws its own result slot and MAKE button here. The crafting and
        // smithing zones draw theirs inside renderCraftPage, so only one path runs per frame.
        drawFrameBox(graphics, bx, by);
        if (stonecutterPage()) {
            renderStonecutterPage(graphics, mc, bx, by, mouseX, mouseY);
            renderResultSlot(graphics, mc, bx, by, mouseX, mouseY, kind);
            renderMakePlus(graphics, mc, bx, by, mouseX, mouseY);
            return;
        }
        renderCraftPage(graphics, mc, bx, by, mouseX, mouseY);
    }

    /// 合成/锻造两区纵向划分：分界线在编辑区高度 0.75 处，合成在上、锻造在下。

    private static int zoneSplitY() {
        // For example, if contentBottom returned 230, the frame would be 160 tall and the split
        // would be at 70 + 120 = 190; crafting would get y 70 to 190 and smithing y 190 to 230.
        return FRAME_TOP + Math.round((frameBottom() - FRAME_TOP) * 0.75f);
    }

    private static int zoneTop(Kind k) {
        return k == Kind.SMITH ? zoneSplitY() : FRAME_TOP;
    }

    private static int zoneBottom(Kind k) {
        return k == Kind.SMITH ? frameBottom() : zoneSplitY();
    }

    /** 输入格顶：在区内垂直居中（至少留 2px）。 */
    private static int zoneInputY(Kind k) {
        // The input block is 16 tall for the smithing row and 52 for the grid, and is centred in
        // its zone with at least 2 px on top. For example, a 120 px crafting zone puts the grid at
        // zoneTop + 34.
        int h = k == Kind.SMITH ? GS : GRID_W;
        return zoneTop(k) + Math.max(2, (zoneBottom(k) - zoneTop(k) - h) / 2);
    }

    /** 结果槽顶：合成对齐网格中行；锻造与输入行同高。 */
    private static int zoneResultY(Kind k) {
        // The crafting result lines up with the grid's middle row, which starts one GRID_STEP (17
        // px) below the grid top.
        return k == Kind.SMITH ? zoneInputY(k) : zoneInputY(k) + GRID_STEP;
    }

    /** 区右下角 MAKE 按钮坐标（相对模块原点）。 */
    private static int[] zonePlusPos(Kind k) {
        // Returns a 7 px square anchored at x 130, 7 px left of PAGER_RIGHT, with its top 11 px
        // above the zone bottom. hitZoneWidget, hitMakeZone and renderMakePlusFor all use this
        // position.
        return new int[]{PAGER_RIGHT - 7, zoneBottom(k) - 7 - 4};
    }

    /** 区边框。 */
    private static void drawZonePlate(GuiGraphics graphics, int bx, int by, Kind k) {
        // The smithing plate starts one pixel above the split and is one pixel taller, so it ends
        // at frameBottom() and overlaps the row where the crafting plate ends.
        int y = zoneTop(k);
        int top = k == Kind.SMITH ? y - 1 : y;
        int h = zoneBottom(k) - y + (k == Kind.SMITH ? 1 : 0);
        LeiRenderUtil.drawFrame(graphics, bx + FRAME_X, by + top, FRAME_RIGHT - FRAME_X, h, -12167316);
    }

    // ---------------- 合成/锻造页 ----------------
    private static void renderCraftPage(GuiGraphics graphics, Minecraft mc, int bx, int by, int mouseX, int mouseY) {
        // Both zones are always drawn. The inactive one is greyed by drawCraftSlot, keeps its own
        // grid through gridOf, and shows no ghosts, carousel or recipe pager.
        boolean craftActive = kind == Kind.CRAFT;
        drawZonePlate(graphics, bx, by, Kind.CRAFT);
        drawZonePlate(graphics, bx, by, Kind.SMITH);
        renderCraftGrid(graphics, mc, bx, by, mouseX, mouseY, craftActive);
        renderSmithRow(graphics, mc, bx, by, mouseX, mouseY, !craftActive);
        // The arrow x is 12 + 52 + 4 = 68. The crafting arrow sits 21 px below the grid top, level
        // with the middle row, and the smithing arrow 3 px below its row.
        int arrowX = bx + GRID_X + GRID_W + 4;
        drawCraftArrow(graphics, arrowX, by + zoneInputY(Kind.CRAFT) + 26 - 5);
        drawCraftArrow(graphics, arrowX, by + zoneInputY(Kind.SMITH) + 3);
        renderResultSlot(graphics, mc, bx, by, mouseX, mouseY, Kind.CRAFT);
        renderResultSlot(graphics, mc, bx, by, mouseX, mouseY, Kind.SMITH);
        renderMakePlusFor(graphics, mc, bx, by, mouseX, mouseY, Kind.CRAFT, craftActive);
        renderMakePlusFor(graphics, mc, bx, by, mouseX, mouseY, Kind.SMITH, !craftActive);
        if (craftActive) {
            drawRecipePager(graphics, mc, bx, by, Kind.CRAFT, mouseX, mouseY);
        }
        hoverZoneTip(graphics, mc, bx, by, mouseX, mouseY);
    }

    // ---------------- 区级 tip ----------------
    private static Kind zoneAt(double mx, double my, int bx, int by) {
        // Points outside the frame return null; inside it, the split decides between crafting
        // (above) and smithing (at or below).
        if (mx < bx + FRAME_X || mx >= bx + FRAME_RIGHT
                || my < by + FRAME_TOP || my >= by + frameBottom()) {
            return null;
        }
        return my < by + zoneSplitY() ? Kind.CRAFT : Kind.SMITH;
    }

    private static boolean hitZoneWidget(double mx, double my, int bx, int by, Kind k) {
        // The smithing input row is 3 × 17 − 1 = 50 px wide and 16 tall, and the grid is 52
        // square. Together with the result slot and the MAKE button, these are the areas where the
        // zone-wide tip is held back.
        int gx = bx + GRID_X, gy = by + zoneInputY(k), gw = k == Kind.SMITH ? Kind.SMITH.inputs * GRID_STEP - 1 : GRID_W, gh = k == Kind.SMITH ? GS : GRID_W;
        if (mx >= gx && mx < gx + gw && my >= gy && my < gy + gh) {
            return true;
        }
        int rx = bx + resultXFor(k), ry = by + resultYFor(k);
        if (mx >= rx && mx < rx + GS && my >= ry && my < ry + GS) {
            return true;
        }
        int[] p = zonePlusPos(k);
        return mx >= bx + p[0] && mx < bx + p[0] + 7 && my >= by + p[1] && my < by + p[1] + 7;
    }

    /** 区 tip 文案：非激活区提示切换；MAKE 悬浮时显示可否执行及缺料。 */
    private static List<Component> zoneTipLines(Kind k, boolean make) {
        // An inactive zone always gets a single hint line that invites switching to it. For the
        // active zone, plain hovering yields no lines and so no tip; only MAKE hovering adds the
        // ready or missing line and the shortfall list.
        List<Component> lines = new ArrayList<>(4);
        if (k != kind) {
            lines.add(Component.translatable(k == Kind.CRAFT ? "gui.lazy_enough_items.storage.zone_craft_tip"
                    : "gui.lazy_enough_items.storage.zone_smith_tip").withColor(-11776928));
            return lines;
        }
        if (!make) {
            return lines;
        }
        boolean ok = canMake();
        lines.add(Component.translatable(ok ? "gui.lazy_enough_items.storage.make_tip" : "gui.lazy_enough_items.storage.make_missing_tip")
                .withColor(ok ? -10838438 : -4694948));
        lines.addAll(missingLines());
        return lines;
    }

    private static void renderZoneTip(GuiGraphics graphics, Minecraft mc, int bx, int by, int mouseX, int mouseY, Kind k,
                                      boolean make) {
        List<Component> lines = zoneTipLines(k, make);
        if (lines.isEmpty()) {
            return;
        }
        // The tooltip is held inside the zone, inset by one pixel, so it does not cover the other
        // zone.
        LeiRenderUtil.renderTooltipBounded(graphics, mc, lines, mouseX, mouseY,
                bx + FRAME_X + 1, by + zoneTop(k) + 1, bx + FRAME_RIGHT - 1, by + zoneBottom(k) - 1);
    }

    private static void hoverZoneTip(GuiGraphics graphics, Minecraft mc, int bx, int by, int mouseX, int mouseY) {
        // Shown only over blank parts of a zone; widgets draw their own tooltips.
        Kind k = zoneAt(mouseX, mouseY, bx, by);
        if (k == null || hitZoneWidget(mouseX, mouseY, bx, by, k)) {
            return;
        }
        renderZoneTip(graphics, mc, bx, by, mouseX, mouseY, k, false);
    }

    private static void renderCraftGrid(GuiGraphics graphics, Minecraft mc, int bx, int by, int mouseX, int mouseY, boolean active) {
        // gridOf gives the live GRID when crafting is active and the saved crafting grid
        // otherwise. Previews come only from the active page's carousel, so an inactive grid shows
        // just its real stacks.
        ItemStack[] grid = gridOf(Kind.CRAFT);
        int gxx = bx + GRID_X, gyx = by + zoneInputY(Kind.CRAFT);
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                int gx = gxx + c * GRID_STEP, gy = gyx + r * GRID_STEP, gi = r * 3 + c;
                ItemStack real = grid[gi];
                boolean has = real != null && !real.isEmpty();
                ItemStack show = real;
                boolean rotating = false;
                if (active) {
                    ItemStack rot = previewAt(gi);
                    if (!rot.isEmpty()) {
                        show = rot;
                        rotating = true;
                    }
                }
                drawCraftSlot(graphics, mc, gx, gy, show, real, rotating, !has, mouseX, mouseY, active);
                // The red frame marks slots whose own grid count is below need × opsNeeded; stock
                // in the cloud is not counted here.
                if (active && isMissingCell(gi)) {
                    LeiRenderUtil.drawFrame(graphics, gx, gy, GS, GS, -4694948);
                }
            }
        }
    }

    private static void renderSmithRow(GuiGraphics graphics, Minecraft mc, int bx, int by, int mouseX, int mouseY, boolean active) {
        // Mirrors renderCraftGrid for the first three slots. The missing frame here counts grid
        // plus stock through machineMissing.
        ItemStack[] grid = gridOf(Kind.SMITH);
        for (int i = 0; i < Kind.SMITH.inputs; i++) {
            int gx = bx + GRID_X + i * GRID_STEP, gy = by + zoneInputY(Kind.SMITH);
            ItemStack real = grid[i];
            boolean has = real != null && !real.isEmpty();
            ItemStack rot = active ? previewAt(i) : ItemStack.EMPTY;
            boolean rotating = !rot.isEmpty();
            drawCraftSlot(graphics, mc, gx, gy, rotating ? rot : real, real, rotating, !has, mouseX, mouseY, active);
            if (active && machineMissing(i)) {
                LeiRenderUtil.drawFrame(graphics, gx, gy, GS, GS, -4694948);
            }
        }
    }

    private static void renderStonecutterPage(GuiGraphics graphics, Minecraft mc, int bx, int by, int mouseX, int mouseY) {
        // The input sits at column 0, row 0. When it holds items, its badge shows machineOps(),
        // the number of operations wanted, drawn over the stack badge.
        int inx = bx + scColX(), iny = by + scLeftY(0);
        boolean has = GRID[0] != null && !GRID[0].isEmpty();
        ItemStack rot = previewAt(0);
        boolean rotating = !rot.isEmpty();
        drawCraftSlot(graphics, mc, inx, iny, rotating ? rot : GRID[0], GRID[0], rotating, !has, mouseX, mouseY, true);
        if (machineMissing(0)) {
            LeiRenderUtil.drawFrame(graphics, inx, iny, GS, GS, -4694948);
        }
        if (has) {
            drawCellCount(graphics, mc, inx, iny, machineOps());
        }
        drawCraftArrowV(graphics, inx, by + scLeftY(1), true);

        // With share −1 the box's left edge is gridX(0) − 2, and it wraps column 0 from row 0 to
        // row 4.
        drawCellBox(graphics, bx, by, 0, 0, 0, SC_GRID_ROWS - 1, -1);
        renderCandidates(graphics, mc, bx, by, mouseX, mouseY);
        renderCandidatePager(graphics, mc, bx, by, mouseX, mouseY);
    }
    /** 候选页码（可滚动时显示在编辑区右上角）。 */
    private static void renderCandidatePager(GuiGraphics graphics, Minecraft mc, int bx, int by, int mouseX, int mouseY) {
        // For example, 27 candidates make 6 rows of five; with 5 rows visible the maximum scroll
        // is 1, so "1/2" is shown. Nothing is drawn when everything fits.
        if (maxCandidateScroll() <= 0) {
            return;
        }
        Component pg = Component.translatable("gui.lazy_enough_items.storage.variants_page", candidateScroll + 1, maxCandidateScroll() + 1);
        int w = Math.round(mc.font.width(pg) * 0.45f);
        LeiRenderUtil.drawScaledText(graphics, mc, pg, bx + FRAME_RIGHT - 3 - w, by + FRAME_TOP + 2, -7893083, 0.45f);
    }
    /** 竖向箭头（向下或向上）。 */
    private static void drawCraftArrowV(GuiGraphics graphics, int cellX, int cellY, boolean down) {
        // Draws the downward arrow as a 2 px wide, 7 px shaft from the cell top + 2, with a head
        // whose rows shrink by 2 px from 8 px wide under it.
        int color = -11776928;
        int cx = cellX + GS / 2;
        int top = cellY + 2;
        if (down) {
            graphics.fill(cx - 1, top, cx + 1, top + 7, color);
            for (int i = 0; i < 5; i++) {
                graphics.fill(cx - 4 + i, top + 6 + i, cx + 4 - i, top + 7 + i, color);
            }
        } else {
            graphics.fill(cx - 1, top + 5, cx + 1, top + VARROW_H, color);
            for (int i = 0; i < 5; i++) {
                graphics.fill(cx - 4 + i, top + 4 - i, cx + 4 - i, top + 5 - i, color);
            }
        }
    }

    private static boolean stonecutterPage() {
        return kind == Kind.STONECUT;
    }

    /// 某页的网格：激活页用 GRID，其余取页存档。
    private static ItemStack[] gridOf(Kind k) {
        // computeIfAbsent makes sure that a page never entered still has a grid of null slots to
        // draw.
        return k == kind ? GRID : PAGES.computeIfAbsent(k, x -> new PageState()).grid;
    }

    /** 主编辑区外框 + 内凹边。 */
    private static void drawFrameBox(GuiGraphics graphics, int bx, int by) {
        // Spans the whole editing area; renderArea draws it first so the zone plates and widgets
        // are drawn over it.
        int w = FRAME_RIGHT - FRAME_X, h = frameBottom() - FRAME_TOP;
        LeiRenderUtil.drawFrame(graphics, bx + FRAME_X, by + FRAME_TOP, w, h, -12167316);
        LeiRenderUtil.drawInsetBevel(graphics, bx + FRAME_X, by + FRAME_TOP, w, h);
    }
    /// 结果槽位置：切石页在左列底部，其余页在 x=88。
    private static int resultXFor(Kind k) {
        // On the stonecutter page, pageKinds holds only the current kind, so the column 0 position
        // applies. In every other case the result sits at x 88 and the zone's result y.
        return (stonecutterPage() && k == kind) ? scColX() : RESULT_X;
    }

    private static int resultYFor(Kind k) {
        return (stonecutterPage() && k == kind) ? scLeftY(2) : zoneResultY(k);
    }

    private static ItemStack targetOf(Kind k) {
        return k == kind ? target : PAGES.computeIfAbsent(k, x -> new PageState()).target;
    }

    private static int targetCountOf(Kind k) {
        return k == kind ? targetCount : PAGES.computeIfAbsent(k, x -> new PageState()).targetCount;
    }

    private static void drawCellCount(GuiGraphics graphics, Minecraft mc, int x, int y, int n) {
        LeiRenderUtil.renderCountBadge(graphics, mc, x, y, GS, n);
    }

    private static void renderResultSlot(GuiGraphics graphics, Minecraft mc, int bx, int by, int mouseX, int mouseY, Kind k) {
        // The badge shows targetCount, the number of product items wanted, while the tooltip shows
        // at least ×1.
        int rx = bx + resultXFor(k), ry = by + resultYFor(k);
        ItemStack t = targetOf(k);
        int n = targetCountOf(k);
        LeiRenderUtil.drawSlot(graphics, rx, ry, GS);
        if (!t.isEmpty()) {
            LeiRenderUtil.renderCellIcon(graphics, rx, ry, GS, 0.6f, t);
            drawCellCount(graphics, mc, rx, ry, n);
        }
        if (mouseX >= rx && mouseX < rx + GS && mouseY >= ry && mouseY < ry + GS) {
            LeiRenderUtil.drawHoverFrame(graphics, rx, ry, GS, GS);
            if (t.isEmpty()) {
                LeiRenderUtil.renderTooltip(graphics, mc,
                        Component.translatable("gui.lazy_enough_items.storage.craft_go_tip"), mouseX, mouseY);
                return;
            }
            Component line = Component.empty().append(t.getHoverName())
                    .append(Component.literal(" ×" + Math.max(1, n)).withColor(-11776928));
            /// 产物名 + 操作说明行。
            List<Component> lines = new ArrayList<>(6);
            lines.add(line);
            appendResultOps(lines, k);
            LeiRenderUtil.renderTooltip(graphics, mc, lines, mouseX, mouseY);
        }
    }

    /**
     * 结果槽 tip 的操作说明行；锻造只有滚轮一行。
     */
    private static void appendResultOps(List<Component> lines, Kind k) {
        // Every result slot lists the wheel line; the crafting and stonecutter slots add the click
        // lines too, because mouseClicked changes the count only on those.
        lines.add(opLine("gui.lazy_enough_items.storage.ops_wheel"));
        if (k == Kind.SMITH) {
            return;
        }
        lines.add(opLine("gui.lazy_enough_items.storage.ops_click"));
        lines.add(opLine("gui.lazy_enough_items.storage.ops_shift_lmb"));
        lines.add(opLine("gui.lazy_enough_items.storage.ops_shift_rmb"));
    }

    private static Component opLine(String key) {
        return Component.translatable(key).withColor(-11776928);
    }

    /** 当前页面上出现的结果槽种类（切石=当前页；其余页=合成+锻造两槽）。 */
    private static Kind[] pageKinds() {
        // Limits result and MAKE hit tests to the slots actually drawn on the current layout.
        return stonecutterPage() ? new Kind[]{kind} : new Kind[]{Kind.CRAFT, Kind.SMITH};
    }

    private static Kind hitResultZone(double mx, double my, int bx, int by) {
        for (Kind k : pageKinds()) {
            int rx = bx + resultXFor(k), ry = by + resultYFor(k);
            if (mx >= rx && mx < rx + GS && my >= ry && my < ry + GS) {
                return k;
            }
        }
        return null;
    }

    /** MAKE 按钮命中（逐区）；切石页单钮。 */
    private static Kind hitMakeZone(double mx, double my, int bx, int by) {
        // The stonecutter page has one MAKE button at makePlusPos; otherwise each zone's button is
        // tested and the zone hit is returned.
        for (Kind k : pageKinds()) {
            int[] p = stonecutterPage() ? makePlusPos() : zonePlusPos(k);
            if (mx >= bx + p[0] && mx < bx + p[0] + 7 && my >= by + p[1] && my < by + p[1] + 7) {
                return k;
            }
        }
        return null;
    }

    /// 左列右缘到候选框左边的间距。
    private static int plusGap() {
        // Works out to gridX(0) + 16 + 1 − (gridX(0) + 16) = 1, so the gap is always one pixel.
        return leftBoxEdgeX() - (scColX() + GS);
    }
    /** 切石页 MAKE 按钮：右缘对齐结果槽右缘，位于结果槽上方。 */
    private static int[] makePlusPos() {
        // With a gap of 1, the button is 8 px above the result slot's top and right-aligned to the
        // slot's right edge.
        return new int[]{scColX() + GS - 7, scLeftY(2) - 7 - plusGap()};
    }

    private static void renderMakePlusFor(GuiGraphics graphics, Minecraft mc, int bx, int by, int mouseX, int mouseY, Kind k, boolean active) {
        int[] p = zonePlusPos(k);
        int x = bx + p[0], y = by + p[1];
        // Only the active zone's button reflects canMake, because canMake evaluates the live page;
        // an inactive zone's button is drawn as ready.
        boolean ok = !active || canMake();
        boolean hover = mouseX >= x && mouseX < x + 7 && mouseY >= y && mouseY < y + 7;
        LeiRenderUtil.drawMakePlus(graphics, x, y, ok, hover);
        if (hover) {
            renderZoneTip(graphics, mc, bx, by, mouseX, mouseY, k, true);
        }
    }

    private static void renderMakePlus(GuiGraphics graphics, Minecraft mc, int bx, int by, int mouseX, int mouseY) {
        int[] p = makePlusPos();
        int x = bx + p[0], y = by + p[1];
        boolean ok = canMake();
        boolean hover = mouseX >= x && mouseX < x + 7 && mouseY >= y && mouseY < y + 7;
        LeiRenderUtil.drawMakePlus(graphics, x, y, ok, hover);
        if (hover) {
            renderZoneTip(graphics, mc, bx, by, mouseX, mouseY, kind, true);
        }
    }

    /** 槽范围外框：col/row 为槽索引范围；share>=0 时左边取该 x，否则按 col0 的槽左缘外扩 2px。 */
    private static void drawCellBox(GuiGraphics graphics, int bx, int by, int col0, int col1, int row0, int row1, int share) {
        // l, r, t and b lie 2 px outside the cell bounds, except when share gives the left edge
        // directly. The frame is drawn as a width and height from l and t.
        int l = share >= 0 ? bx + share : bx + gridX(col0) - 2;
        int r = bx + gridX(col1) + GS + 2;
        int t = by + gridY(row0) - 2;
        int b = by + gridY(row1) + GS + 2;
        LeiRenderUtil.drawFrame(graphics, l, t, r - l, b - t, -1);
    }

    /** 候选框左边 x：左列槽右缘 + 1。 */
    private static int leftBoxEdgeX() {
        // Lies 1 px right of column 0's slot, so the candidate box starts 1 px after the input
        // column.
        return gridX(0) + GS + 1;
    }

    // ============================================================
    // ------------------- 候选面板（切石变体） -------------------
    // ============================================================

    private static void renderCandidates(GuiGraphics graphics, Minecraft mc, int bx, int by, int mouseX, int mouseY) {
        // The scroll is clamped on every frame, so a candidate list that shrinks (a new recipe,
        // world or manager) cannot leave the panel scrolled past its end.
        List<ItemStack> all = candidates();
        int rows = candidateRows(), cols = candidateCols();
        candidateScroll = Math.max(0, Math.min(candidateScroll, maxCandidateScroll()));
        drawCellBox(graphics, bx, by, 1, SC_GRID_COLS - 1, 0, SC_GRID_ROWS - 1, leftBoxEdgeX());
        int sel = candidateSel();
        for (int i = 0; i < rows * cols && candidateScroll * cols + i < all.size(); i++) {
            // Candidates are laid out row by row: scroll s skips s × 5 entries and cell i shows
            // entry s × 5 + i.
            int idx = candidateScroll * cols + i;
            ItemStack s = all.get(idx);
            int gx = bx + CAND_X0(i), gy = by + CAND_Y0(i);
            LeiRenderUtil.drawSlot(graphics, gx, gy, GS);
            LeiRenderUtil.renderCellIcon(graphics, gx, gy, GS, 0.6f, s);
            if (mouseX >= gx && mouseX < gx + GS && mouseY >= gy && mouseY < gy + GS) {
                LeiRenderUtil.drawHoverFrame(graphics, gx, gy, GS, GS);
                List<Component> lines = new ArrayList<>(2);
                lines.add(s.getHoverName());
                lines.add(Component.translatable("gui.lazy_enough_items.storage.variants_tip").withColor(-11776928));
                LeiRenderUtil.renderTooltip(graphics, mc, lines, mouseX, mouseY);
            }
            if (idx == sel) {
                LeiRenderUtil.drawFrame(graphics, gx, gy, GS, GS, -10243106);
            }
        }
    }

    /// 切石页 6×5 槽格：第 0 列为输入/箭头/结果，其余 5 列为候选。
    private static int boxL() {
        // The box runs from x 7 to 140 (133 px). 133 / 6 gives a 22 px slot width, leaving 1 px,
        // which gridLeft splits to keep x 7. gridX(col) is then 7 + 22 × col + 3, so column 0 sits
        // at x 10.
        return 7;
    }

    private static int boxR() {
        return 140;
    }

    private static int boxT() {
        return 82;
    }

    private static int boxB() {
        // slotH divides the box height by five rows, but never goes below GS, so a short frame can
        // push cells below boxB rather than shrink them.
        return frameBottom() - SC_EDGE;
    }

    private static int slotW() {
        return Math.max(GS, (boxR() - boxL()) / SC_GRID_COLS);
    }

    private static int slotH() {
        return Math.max(GS, (boxB() - boxT()) / SC_GRID_ROWS);
    }

    private static int gridLeft() {
        return boxL() + (boxR() - boxL() - slotW() * SC_GRID_COLS) / 2;
    }

    private static int gridTop() {
        return boxT() + (boxB() - boxT() - slotH() * SC_GRID_ROWS) / 2;
    }

    private static int gridX(int col) {
        return gridLeft() + col * slotW() + (slotW() - GS) / 2;
    }

    private static int gridY(int row) {
        return gridTop() + row * slotH() + (slotH() - GS) / 2;
    }

    private static int scColX() {
        return gridX(0);
    }

    /** 左列行位：0=输入（第 0 行），1=箭头（第 2 行），2=结果（第 4 行）。 */
    private static int scLeftY(int slot) {
        // Any slot ≤ 0 maps to row 0, any slot ≥ 2 to row 4, and 1 to row 2, so out-of-range
        // values still land on a drawn row.
        int row = slot <= 0 ? 0 : slot >= 2 ? 4 : 2;
        return gridY(row);
    }

    private static final int CAND_CELL = 16;

    private static int candidateRows() {
        return SC_GRID_ROWS;
    }

    private static int candidateCols() {
        return CAND_COLS;
    }

    /**
     * For example, candidate i = 7 lands in column 1 + 7 % 5 = 3 (CAND_X0) and row 7 / 5 = 1
     * (CAND_Y0).
     */
    private static int CAND_X0(int i) {
        return gridX(1 + i % CAND_COLS);
    }

    private static int CAND_Y0(int i) {
        return gridY(i / CAND_COLS);
    }

    /**
     * Covers whole slot-width cells of columns 1 to 5, including padding, so a wheel anywhere over
     * the candidate block scrolls it.
     */
    private static int candLeft() {
        return gridLeft() + slotW();
    }

    private static int candTop() {
        return gridTop();
    }

    private static int candRight() {
        return gridLeft() + SC_GRID_COLS * slotW();
    }

    private static int candBottom() {
        return gridTop() + SC_GRID_ROWS * slotH();
    }

    /**
     * Rows are ceil(n / 5); the scroll limit is rows minus the five visible ones. For example, 12
     * candidates make 3 rows, so the limit is 0.
     */
    private static int maxCandidateScroll() {
        int cols = candidateCols();
        int total = Math.max(0, (candidates().size() + cols - 1) / cols);
        return Math.max(0, total - candidateRows());
    }

    /** 候选面板的配方（仅切石页）：有产物的变体配方。 */
    private static List<Recipe<?>> candidateRecipes() {
        // Returns an empty list off the stonecutter page or outside a world. On the stonecutter
        // page it reuses the cached list while the derive key is unchanged; otherwise it filters
        // variantsOf(), which may itself rebuild the variants.
        List<Recipe<?>> out = new ArrayList<>();
        Minecraft mc = Minecraft.getInstance();
        if (kind == Kind.STONECUT && mc.level != null) {
            if (deriveCacheValid() && candidateRecipesCache != null) {
                return candidateRecipesCache;
            }
            var regs = mc.level.registryAccess();
            for (Recipe<?> r : variantsOf()) {
                if (!r.getResultItem(regs).isEmpty()) {
                    out.add(r);
                }
            }
            candidateRecipesCache = out;
            deriveCacheMark(mc);
            return out;
        }
        return out;
    }

    /** 候选面板展示的产物列表。 */
    private static List<ItemStack> candidates() {
        // Built from candidateRecipes in the same order, so index i here and there refer to the
        // same variant; candidateSel and clickCandidate rely on that.
        List<ItemStack> out = new ArrayList<>();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return out;
        }
        if (deriveCacheValid() && candidatesCache != null) {
            return candidatesCache;
        }
        var regs = mc.level.registryAccess();
        for (Recipe<?> r : candidateRecipes()) {
            out.add(r.getResultItem(regs));
        }
        candidatesCache = out;
        deriveCacheMark(mc);
        return out;
    }

    /** 当前配方在候选中的索引（-1 = 无）。 */
    private static int candidateSel() {
        // Compared by identity, so only the exact recipe object in machineRecipe is highlighted.
        List<Recipe<?>> all = candidateRecipes();
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) == machineRecipe) {
                return i;
            }
        }
        return -1;
    }

    /** 点候选 = 切换到该变体配方。 */
    private static void clickCandidate(int index) {
        // Indexes outside the list are ignored.
        List<Recipe<?>> all = candidateRecipes();
        if (index >= 0 && index < all.size()) {
            switchVariantTo(all.get(index));
        }
    }

    /**
     * Maps visible cell i to list index scroll × 5 + i. A cell past the end of the list returns
     * −1, so mouseClicked moves on to its later checks.
     */
    private static int hitCandidate(double mx, double my, int bx, int by) {
        int rows = candidateRows(), cols = candidateCols();
        for (int i = 0; i < rows * cols; i++) {
            int gx = bx + CAND_X0(i), gy = by + CAND_Y0(i);
            if (mx >= gx && mx < gx + GS && my >= gy && my < gy + GS) {
                int idx = candidateScroll * cols + i;
                return idx < candidates().size() ? idx : -1;
            }
        }
        return -1;
    }

    // ------------------- 输入槽渲染 -------------------

    private static void drawCraftSlot(GuiGraphics graphics, Minecraft mc, int x, int y, ItemStack s, ItemStack actual,
                                      boolean rotating, boolean ghost, int mouseX, int mouseY, boolean active) {
        // s is what is displayed and actual is what the slot really holds; ghost means the slot is
        // empty and s is only a preview. Inactive slots get the disabled overlay and return before
        // any hover frame or tooltip.
        LeiRenderUtil.drawSlot(graphics, x, y, GS);
        if (s != null && !s.isEmpty()) {
            LeiRenderUtil.renderCellIcon(graphics, x, y, GS, 0.6f, s);
            // 空槽里的预览物品加一层半透明遮罩
            if (ghost) {
                graphics.fill(x, y, x + GS, y + GS, 1722608127);
            }
            /// 角标优先显示槽内真实物品的数量。
            ItemStack badge = (actual != null && !actual.isEmpty()) ? actual : s;
            LeiRenderUtil.renderStackBadge(graphics, mc, x, y, GS, badge.getCount());
        }
        if (!active) {
            if (s != null && !s.isEmpty()) {
                LeiRenderUtil.drawDisabled(graphics, x, y, GS, GS);
            }
            return;
        }
        if (mouseX >= x && mouseX < x + GS && mouseY >= y && mouseY < y + GS) {
            LeiRenderUtil.drawHoverFrame(graphics, x, y, GS, GS);
            if (s != null && !s.isEmpty()) {
                previewTip(graphics, mc, s, actual, rotating, ghost, mouseX, mouseY);
            }
        }
    }

    /** 输入槽 tip：物品 tip + 轮播说明；槽内真实物品与预览不同时附上真实物品名。 */
    private static void previewTip(GuiGraphics graphics, Minecraft mc, ItemStack s, ItemStack actual,
                                   boolean rotating, boolean ghost, int mouseX, int mouseY) {
        // A real, non-rotating stack gets the plain item tooltip. A preview gets its full tooltip
        // plus the carousel hint, and also the real item's name when the slot holds something
        // else.
        if (!rotating && !ghost) {
            LeiRenderUtil.renderTooltip(graphics, mc, s, mouseX, mouseY);
            return;
        }
        List<Component> lines = new ArrayList<>(s.getTooltipLines(net.minecraft.world.item.Item.TooltipContext.of(mc.level),
                mc.player, mc.options.advancedItemTooltips
                        ? net.minecraft.world.item.TooltipFlag.ADVANCED : net.minecraft.world.item.TooltipFlag.NORMAL));
        lines.add(Component.translatable("gui.lazy_enough_items.storage.carousel_tip").withColor(-11776928));
        if (actual != null && !actual.isEmpty() && !ItemStack.isSameItemSameComponents(actual, s)) {
            lines.add(Component.translatable("gui.lazy_enough_items.storage.carousel_real", actual.getHoverName())
                    .withColor(-10838438));
        }
        LeiRenderUtil.renderTooltip(graphics, mc, lines, mouseX, mouseY);
    }

    /// 槽 → 该槽材料的可选物品；按 CAROUSEL_MS 轮换显示。
    private static List<List<ItemStack>> carouselSlots = List.of();
    private static final int ARROW_W = 12;
    private static final int ARROW_H = 10;

    /**
     * The index is (currentTimeMillis / 1000) % size. For example, three options at 7,500 ms give
     * 7 % 3 = 1. A copy is returned so that drawing or clicking never changes the cached options.
     */
    private static ItemStack carouselItem(int slot) {
        buildCarousel();
        if (slot >= 0 && slot < carouselSlots.size()) {
            List<ItemStack> list = carouselSlots.get(slot);
            if (list.isEmpty()) {
                return ItemStack.EMPTY;
            }
            return list.get((int) ((System.currentTimeMillis() / CAROUSEL_MS) % list.size())).copy();
        }
        return ItemStack.EMPTY;
    }

    /** 槽展示物：轮播物品优先，否则合成幽灵，否则空。 */
    private static ItemStack previewAt(int slot) {
        // Carousel options come first. The one-item ghost is used only on the crafting page, when
        // the carousel has nothing for that slot.
        ItemStack it = carouselItem(slot);
        if (!it.isEmpty()) {
            return it;
        }
        if (kind == Kind.CRAFT && ghostGrid != null && slot >= 0 && slot < ghostGrid.length
                && ghostGrid[slot] != null && !ghostGrid[slot].isEmpty()) {
            return ghostGrid[slot];
        }
        return ItemStack.EMPTY;
    }

    private static void buildCarousel() {
        // Rebuilds only when the page, the source recipe (by identity) or the target item and
        // components change. Each input slot gets one list of its ingredient's options,
        // deduplicated by item and components and set to count 1. With no recipe or target, the
        // lists stay empty.
        Recipe<?> cur = carouselSourceRecipe();
        boolean same = carouselKind == kind && carouselRecipe == cur
                && (target.isEmpty() ? carouselTarget == null
                : carouselTarget != null && ItemStack.isSameItemSameComponents(carouselTarget, target));
        if (same) {
            return;
        }
        carouselKind = kind;
        carouselRecipe = cur;
        carouselTarget = target.isEmpty() ? null : target.copy();
        List<List<ItemStack>> slots = new ArrayList<>(kind.inputs);
        for (int i = 0; i < kind.inputs; i++) {
            slots.add(new ArrayList<>());
        }
        carouselSlots = slots;
        if (cur == null || target.isEmpty()) {
            return;
        }
        Ingredient[] ings = ingredientsBySlot(cur);
        for (int i = 0; i < kind.inputs; i++) {
            if (ings[i] == null || ings[i].isEmpty()) {
                continue;
            }
            for (ItemStack s : ings[i].getItems()) {
                addCarousel(slots.get(i), s);
            }
        }
    }

    /** 轮播源配方：合成页取当前选中的配方，机器页取当前机器配方。 */
    private static Recipe<?> carouselSourceRecipe() {
        // recipeIndex is clamped to the list bounds, so an index that is out of range still picks
        // a recipe.
        if (kind != Kind.CRAFT) {
            return machineRecipe;
        }
        return recipes.isEmpty() ? null : recipes.get(Math.min(Math.max(0, recipeIndex), recipes.size() - 1));
    }

    /** 按槽排列的材料（合成页按 3×3 网格位置；机器页槽索引 = 输入序号）。 */
    private static Ingredient[] ingredientsBySlot(Recipe<?> recipe) {
        // Crafting recipes are spread over the 3×3 positions; everything else goes by input order
        // up to kind.inputs.
        if (kind == Kind.CRAFT && recipe instanceof CraftingRecipe cr) {
            return LeiCraftMath.perUnitIngredients(cr);
        }
        return ingredientOf(recipe);
    }

    private static void addCarousel(List<ItemStack> list, ItemStack s) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (ItemStack e : list) {
            if (ItemStack.isSameItemSameComponents(e, s)) {
                return;
            }
        }
        ItemStack one = s.copy();
        one.setCount(1);
        list.add(one);
    }

    private static void drawCraftArrow(GuiGraphics graphics, int x, int y) {
        // A 7 px by 3 px shaft at y + 4, followed by five head columns from x + 6. Each column is
        // one pixel shorter at top and bottom, with heights 10, 8, 6, 4 and 2.
        int color = -11776928;
        graphics.fill(x, y + 4, x + 7, y + 7, color);
        for (int i = 0; i < 5; i++) {
            graphics.fill(x + 6 + i, y + i, x + 7 + i, y + VARROW_H - 2 - i, color);
        }
    }

    /** 「物品」页：标题条 + 云匣页网格。 */
    public static void renderItemsPage(net.minecraft.client.gui.GuiGraphics graphics, net.minecraft.client.Minecraft mc,
                                       int bx, int by, int topOff, int mouseX, int mouseY) {
        // The title's hover area is the strip 14 px tall under the title line. A page cap of 0 or
        // less is shown as ∞.
        int cx = bx + FRAME_X + 1, cw = LeiLayout.contentWidth() - 2;
        LeiRenderUtil.renderZoneTitle(graphics, mc, cx, by + FRAME_TOP + topOff, cw,
                Component.translatable("gui.lazy_enough_items.storage.items_title"));
        // 标题条悬浮：页数 / 上限与滚轮提示。
        if (mouseY >= by + FRAME_TOP + topOff && mouseY < by + FRAME_TOP + topOff + 14
                && mouseX >= cx && mouseX < cx + cw) {
            int cap = LeiCloudModesView.casketMaxPages();
            java.util.List<net.minecraft.network.chat.Component> lines = new java.util.ArrayList<>(2);
            lines.add(Component.translatable("gui.lazy_enough_items.casket.title_tip", LeiCasket.pages().size() + 1,
                    cap <= 0 ? "\u221e" : String.valueOf(cap)));
            lines.add(Component.translatable("gui.lazy_enough_items.lei.casket_grid_scroll_tip").withColor(-11776928));
            LeiRenderUtil.renderTooltip(graphics, mc, lines, mouseX, mouseY);
        }
        int[] zone = LeiCasketView.pageZoneRect(bx, by, topOff);
        // pageZoneRect returns [x, top, right, bottom], which is why its entries are passed in the
        // order 0, 2, 1, 3 to match drawZoneFrame's (x, right, top, bottom).
        drawZoneFrame(graphics, zone[0], zone[2], zone[1], zone[3]);
        LeiCasketView.renderPageGrid(graphics, mc, bx, by, topOff, mouseX, mouseY);
    }

    /** 区域外框：内部铺底色，外圈白框。 */
    private static void drawZoneFrame(net.minecraft.client.gui.GuiGraphics g, int x, int right, int top, int bottom) {
        // The background is inset by 1 px on each side, so the white frame drawn afterwards stays
        // visible around it.
        LeiRenderUtil.drawAreaBg(g, x + 1, top + 1, right - x - 2, bottom - top - 2);
        LeiRenderUtil.drawFrame(g, x, top, right - x, bottom - top, 0xFFFFFFFF);
    }


    // ============================================================
    // ------------------- 事件 -------------------
    // ============================================================

    private static void playClickFeedback() {
        if (!LeiRenderUtil.moduleButtonHovered) {
            LeiRenderUtil.playButtonClick();
        }
    }

    /** @return 事件是否已处理（消费）。 */
    public static boolean mouseClicked(double mx, double my, int button, int bx, int by) {
        // The order of hit tests sets priority: history cards, MAKE, stonecutter candidates,
        // result slots, stonecutter input, recipe pager, crafting grid, smithing row, and finally
        // blank zone space. While active, every click returns true, so nothing under the panel
        // receives it.
        if (!active) {
            return false;
        }
        // 历史卡片：左键填入该记录（合成页还会补料）。
        if (button == 0) {
            int hc = hitHistoryCard(mx, my, bx, by);
            if (hc >= 0) {
                // On the crafting page a card selects the record and asks for a refill at once. On
                // machine pages, selectMachineRecord finds the recipe and requests its own refill.
                CraftRecord rec = RECORDS.get(hc);
                if (kind == Kind.CRAFT) {
                    selectRecord(rec);
                    refillAll();
                } else {
                    selectMachineRecord(rec);
                }
                return true;
            }
        }
        // MAKE 按钮优先。
        Kind plusZone = hitMakeZone(mx, my, bx, by);
        if (plusZone != null) {
            if (button == 0) {
                // The zone is switched, and its inputs filled if empty, before startRun, so the
                // run acts on the button's own zone and not on the page that was active.
                switchFamily(plusZone);
                playClickFeedback();
                startRun();
            }
            // Right and middle clicks on MAKE are consumed without effect.
            return true;
        }
        // 切石候选。
        int ci = hitCandidate(mx, my, bx, by);
        if (ci >= 0) {
            if (button == 0) {
                clickCandidate(ci);
                playClickFeedback();
            }
            return true;
        }
        // 结果槽：左键加、右键减（shift 加大步长）；锻造结果槽不调数量。
        Kind rz = hitResultZone(mx, my, bx, by);
        if (rz != null) {
            switchFamily(rz);
            playClickFeedback();
            // A click the global modifier handler claims ends here, after the family switch has
            // already happened.
            if (com.brirotra.dondong.client.panel.LeiItemPolicy.handleGlobalModifierClick(target, button)) {
                return true;
            }
            if (rz == Kind.SMITH) {
                return true;
            }
            if (button == 1) {
                // A right click lowers the count and a left click raises it, with Shift giving the
                // larger step. Raising is capped at maxResultCount().
                targetCount = LeiMachinePlan.down(targetCount, Screen.hasShiftDown());
                return true;
            }
            if (button == 0) {
                targetCount = LeiMachinePlan.up(targetCount, Screen.hasShiftDown(), maxResultCount());
                LeiDiag.info("[LEI] 结果数量: {}（上限 {}）", targetCount, maxResultCount());
            }
            return true;
        }
        // 切石页：只处理输入槽，其余点击吞掉。
        if (stonecutterPage()) {
            if (hitStonecutterInput(mx, my, bx, by)) {
                machineSlotsClicked(mx, my, button, bx, by);
            }
            // Every other click on the stonecutter page, inside or outside the frame, is
            // swallowed.
            return true;
        }
        // 配方翻页（循环）。
        int pagerHit = hitRecipePager(mx, my, bx, by, Kind.CRAFT);
        if (pagerHit >= 0) {
            int n = recipes.size();
            // The pager wraps around. For example, with 3 recipes, going back from 0 gives (0 − 1
            // + 3) % 3 = 2; hitRecipePager guarantees at least two recipes.
            recipeIndex = (pagerHit == 0) ? (recipeIndex - 1 + n) % n : (recipeIndex + 1) % n;
            recordSel = -1;
            buildGhostGrid();
            playClickFeedback();
            return true;
        }
        if (hitCraftGrid(mx, my, bx, by)) {
            switchFamily(Kind.CRAFT);
            playClickFeedback();
            craftGridClicked(mx, my, button, bx, by);
            return true;
        }
        if (hitSmithRow(mx, my, bx, by)) {
            switchFamily(Kind.SMITH);
            playClickFeedback();
            machineSlotsClicked(mx, my, button, bx, by);
            return true;
        }
        // 点非激活区空白处 = 切到该区。
        Kind blankZone = zoneAt(mx, my, bx, by);
        // Clicking blank space in the inactive zone with the left button switches to it. Any other
        // button there, and any click in the active zone's blank space, is only consumed.
        if (blankZone != null && blankZone != kind) {
            if (button == 0) {
                switchFamily(blankZone);
                playClickFeedback();
            }
            return true;
        }
        return true;
    }

    /** 切到目标区并确保其输入已填。 */
    private static void switchFamily(Kind k) {
        // ensureFilled also runs when the page is unchanged, so clicking a zone's widgets can
        // start a refill of its empty inputs.
        if (k != kind) {
            enterPage(k);
        }
        ensureFilled();
    }

    /** 机器页输入全空时：有配方则补料，否则选第一条历史记录。 */
    private static void ensureFilled() {
        // Does nothing while a refill is pending and never on the crafting page. A machine page
        // with a recipe refills only when every input slot is empty. A page without a recipe falls
        // back to its newest history record.
        if (awaitingRefill || kind == Kind.CRAFT) {
            return;
        }
        if (machineRecipe != null && !machineUnit.isEmpty()) {
            for (int i = 0; i < kind.inputs; i++) {
                ItemStack s = GRID[i];
                if (s != null && !s.isEmpty()) {
                    return;
                }
            }
            if (!target.isEmpty()) {
                machineRefill();
            }
            return;
        }
        if (!RECORDS.isEmpty()) {
            selectMachineRecord(RECORDS.get(0));
        }
    }

    /**
     * Covers the full 52 px block, gaps included. A click in a 1 px gap is consumed by
     * mouseClicked, but craftGridClicked finds no cell for it.
     */
    private static boolean hitCraftGrid(double mx, double my, int bx, int by) {
        int y = by + zoneInputY(Kind.CRAFT);
        return mx >= bx + GRID_X && mx < bx + GRID_X + GRID_W && my >= y && my < y + GRID_W;
    }

    private static boolean hitSmithRow(double mx, double my, int bx, int by) {
        int y = by + zoneInputY(Kind.SMITH);
        // Spans three 16 px cells with 1 px gaps, which is 50 px.
        return mx >= bx + GRID_X && mx < bx + GRID_X + Kind.SMITH.inputs * GRID_STEP - 1 && my >= y && my < y + GS;
    }

    private static boolean hitStonecutterInput(double mx, double my, int bx, int by) {
        int gx = bx + scColX(), gy = by + scLeftY(0);
        return mx >= gx && mx < gx + GS && my >= gy && my < gy + GS;
    }

    /**
     * Takes the candidate cells' full slot bounds, so the wheel works over padding between icons.
     */
    private static boolean hitCandidateArea(double mx, double my, int bx, int by) {
        return mx >= bx + candLeft() && mx < bx + candRight() && my >= by + candTop() && my < by + candBottom();
    }

    /** 配方翻页控件（多于一个配方时显示）。 */
    private static void drawRecipePager(GuiGraphics graphics, Minecraft mc, int bx, int by, Kind k, int mouseX, int mouseY) {
        // Shown only with at least two recipes, right-aligned to x 137 and 3 px below the zone
        // top.
        if (recipes.isEmpty() || recipes.size() <= 1) {
            return;
        }
        int y = by + zoneTop(k) + 3;
        LeiRenderUtil.PagerGeom pg = LeiRenderUtil.drawPager(graphics, mc,
                bx + PAGER_RIGHT, y, recipes.size(), recipeIndex, LeiRenderUtil.PAGER_STYLE_BOUNDED, mouseX, mouseY, -12501164);
        LeiRenderUtil.renderScrollHint(graphics, mc, pg.left() - 2, pg.y() - 2,
                pg.right() - pg.left() + 4, 12, mouseX, mouseY);
    }

    /** 翻页点击：返回 0=上一页/1=下一页/-1=未命中。 */
    private static int hitRecipePager(double mx, double my, int bx, int by, Kind k) {
        // Uses the same anchor and arguments as drawRecipePager, so the hit areas match the arrows
        // drawn. Only the active page's recipe list is tested.
        if (recipes.isEmpty() || recipes.size() <= 1 || k != kind) {
            return -1;
        }
        Minecraft mc = Minecraft.getInstance();
        LeiRenderUtil.PagerGeom pg = LeiRenderUtil.pagerGeom(mc,
                bx + PAGER_RIGHT, by + zoneTop(k) + 3, recipes.size(), recipeIndex);
        if (pg.hitLeft(mx, my, PAGER_HIT_W)) {
            return 0;
        }
        return pg.hitRight(mx, my, PAGER_HIT_W) ? 1 : -1;
    }

    // ------------------- 3×3 网格交互 -------------------

    private static boolean craftGridClicked(double mx, double my, int button, int bx, int by) {
        // On a filled slot, left click opens the item's recipe view, while Shift+left makes the
        // item the new crafting target through openAsTarget. Right click opens the machine
        // overview when one exists. Otherwise Shift+right stores the whole stack and a plain right
        // click stores one. Empty slots open the previewed item's recipe.
        int gxx = bx + GRID_X, gyx = by + zoneInputY(Kind.CRAFT);
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                int gx = gxx + c * GRID_STEP, gy = gyx + r * GRID_STEP;
                if (mx >= gx && mx < gx + GS && my >= gy && my < gy + GS) {
                    int gi = r * 3 + c;
                    ItemStack s = GRID[gi];
                    if (s != null && !s.isEmpty()) {
                        if (com.brirotra.dondong.client.panel.LeiItemPolicy.handleGlobalModifierClick(s, button)) {
                            return true;
                        }
                        if (button == 0) {
                            if (Screen.hasShiftDown()) {
                                openAsTarget(s);
                            } else {
                                LeiNav.openRecipe(s);
                            }
                        } else {
                            // 有机器总览的物品右键打开总览。
                            if (LeiNav.hasMachineOverview(s)) {
                                LeiNav.openRecipeMachine(s);
                                return true;
                            }
                            // shift+右键整堆存回云匣，否则存回一个。
                            if (Screen.hasShiftDown()) {
                                // The slot is cleared only when store accepts the stack.
                                if (DataBackpack.store(s)) {
                                    GRID[gi] = ItemStack.EMPTY;
                                }
                            } else {
                                // A one-item copy is stored, and the slot shrinks only after the
                                // store succeeds, so a refused store leaves the slot as it was.
                                ItemStack one = s.copy();
                                one.setCount(1);
                                // The source stack is shrunk in place only after the single copy
                                // is stored.
                                if (DataBackpack.store(one)) {
                                    s.shrink(1);
                                    if (s.isEmpty()) {
                                        GRID[gi] = ItemStack.EMPTY;
                                    }
                                }
                            }
                        }
                    } else {
                        // 空槽：有预览物品则打开其配方。
                        ItemStack preview = previewAt(gi);
                        if (!preview.isEmpty()) {
                            if (com.brirotra.dondong.client.panel.LeiItemPolicy.handleGlobalModifierClick(preview, button)) {
                                return true;
                            }
                            LeiNav.openRecipe(preview);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean machineSlotsClicked(double mx, double my, int button, int bx, int by) {
        // Tests the positions from machineSlotPos for the current page. Only a right click on a
        // filled slot stores the stack back; a left click does nothing beyond the global modifier
        // check but is still consumed.
        for (int i = 0; i < kind.inputs; i++) {
            int[] p = machineSlotPos(i);
            int gx = bx + p[0], gy = by + p[1];
            if (mx < gx || mx >= gx + GS || my < gy || my >= gy + GS) {
                continue;
            }
            ItemStack s = GRID[i];
            if (com.brirotra.dondong.client.panel.LeiItemPolicy.handleGlobalModifierClick(s, button)) {
                return true;
            }
            // 机器输入槽右键 = 存回云匣。
            if (button == 1 && s != null && !s.isEmpty()) {
                // As with the grid shift-click, the slot is kept when the cloud refuses the stack.
                if (DataBackpack.store(s)) {
                    GRID[i] = ItemStack.EMPTY;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Only cards that have a record can be hit, so clicks on placeholders fall through to the
     * later checks in mouseClicked.
     */
    private static int hitHistoryCard(double mx, double my, int bx, int by) {
        int x0 = bx + histX0();
        for (int i = 0; i < HIST_COLS * HIST_ROWS && i < RECORDS.size(); i++) {
            int col = i % HIST_COLS;
            int row = i / HIST_COLS;
            int x = x0 + col * HIST_PITCH_X;
            int y = by + HIST_TOP + row * HIST_ROW_PITCH;
            if (mx >= x && mx < x + HIST_CARD_W && my >= y && my < y + HIST_CARD_H) {
                return i;
            }
        }
        return -1;
    }

    /** 物品页点击，交给云匣页网格处理；激活时总是消费。 */
    public static boolean itemsMouseClicked(double mx, double my, int button, int bx, int by, int topOff) {
        // The result of the page grid is ignored for the return value: while active, every click
        // is consumed.
        if (!active) {
            return false;
        }
        if (LeiCasketView.pageGridClicked(mx, my, button, bx, by, topOff)) {
            return true;
        }
        return true;
    }

    // ============================================================
    // ------------------- 合成 / 滚轮 / 补料 -------------------
    // ============================================================

    /** 当前配方至多能合成的次数（网格持有 + 库存，上限 999）。 */
    private static int maxCraftableTimes() {
        // Slots sharing an Ingredient are combined: grid counts and needs are summed, then the
        // stock is added once. For example, two plank slots needing 1 each, holding 3 and 2, with
        // 10 in stock give 15 / 2 = 7 operations. The minimum over all ingredients is returned,
        // starting from MAX_COUNT.
        if (target.isEmpty() || recipes.isEmpty()) {
            return 0;
        }
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.world.entity.player.Player player = mc.player;
        if (mc.level == null || player == null) {
            return 0;
        }
        CraftingRecipe recipe = recipes.get(recipeIndex);
        int[] need = LeiCraftMath.perUnitCounts(recipe);
        Ingredient[] ingSlots = LeiCraftMath.perUnitIngredients(recipe);
        // 聚合同一 Ingredient 的网格持有量与需求量
        java.util.Map<Ingredient, long[]> agg = new java.util.LinkedHashMap<>();
        for (int i = 0; i < 9; i++) {
            if (need[i] > 0 && ingSlots[i] != null) {
                int slot = i;
                long[] a = agg.computeIfAbsent(ingSlots[i], key -> new long[]{0, 0, slot});
                a[0] += GRID[i] != null ? GRID[i].getCount() : 0;
                a[1] += need[i];
            }
        }
        int k = MAX_COUNT;
        for (java.util.Map.Entry<Ingredient, long[]> e : agg.entrySet()) {
            long[] a = e.getValue();
            if (a[1] <= 0) {
                continue;
            }
            long have = a[0] + stockAvailable(player, e.getKey());
            k = Math.min(k, (int) (have / a[1]));
        }
        return Math.max(0, k);
    }
    // ------------------- 数量换算 -------------------
    private static net.minecraft.world.item.ItemStack currentUnit() {
        // The result of the selected recipe for one operation, or EMPTY without a target, recipe
        // or level.
        if (target.isEmpty() || recipes.isEmpty()) {
            return ItemStack.EMPTY;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return ItemStack.EMPTY;
        }
        return recipes.get(recipeIndex).getResultItem(mc.level.registryAccess());
    }

    /** 达到目标数量需要合成的次数（向上取整，至少 1）。 */
    private static int opsNeeded() {
        // Rounds up. For example, 10 wanted with a yield of 4 gives (10 + 3) / 4 = 3 operations;
        // an empty unit counts as a yield of 1.
        net.minecraft.world.item.ItemStack unit = currentUnit();
        int u = unit.isEmpty() ? 1 : Math.max(1, unit.getCount());
        return Math.max(1, (targetCount + u - 1) / u);
    }

    /** 最多可合成的物品数（= 次数 × 每份产量，上限 999）。 */
    private static int maxCraftableItems() {
        // For example, 7 operations × 4 per operation = 28 items. The multiplication is done in
        // long before the 999 clamp.
        int times = maxCraftableTimes();
        if (times <= 0) {
            return 0;
        }
        net.minecraft.world.item.ItemStack unit = currentUnit();
        if (unit.isEmpty()) {
            return 0;
        }
        long items = (long) times * unit.getCount();
        return (int) Math.min(999L, items);
    }

    /**
     * 滚轮：结果槽上调数量；切石候选区滚动候选；合成页其余位置切换配方（ctrl 步长 5）。
     * @return 激活时总是消费。
     */
    public static boolean mouseScrolled(double deltaY, boolean ctrl) {
        // Only the sign of deltaY is used. Over a result slot the count moves by −dir through
        // LeiMachinePlan.wheel. Over candidates the scroll moves by −dir. Elsewhere on the
        // crafting page the recipe index moves by −dir × (ctrl ? 5 : 1) and is clamped at both
        // ends, where the pager wraps.
        if (!active) {
            return false;
        }
        int dir = (int) Math.signum(deltaY);
        if (dir == 0) {
            return true;
        }
        // Reads the live cursor because wheel events carry no position; the panel origin comes
        // from the last render.
        double mx = liveMouseX(), my = liveMouseY();
        Kind rz = hitResultZone(mx, my, lastPanelX, lastPanelY);
        if (rz != null) {
            switchFamily(rz);
            targetCount = LeiMachinePlan.wheel(targetCount, -dir, maxResultCount());
            return true;
        }
        if (stonecutterPage() && hitCandidateArea(mx, my, lastPanelX, lastPanelY)) {
            candidateScroll = Math.max(0, Math.min(maxCandidateScroll(), candidateScroll - dir));
            return true;
        }
        if (!stonecutterPage() && kind == Kind.CRAFT && recipes.size() > 1) {
            int step = ctrl ? 5 : 1;
            recipeIndex = Math.max(0, Math.min(recipes.size() - 1, recipeIndex - dir * step));
            recordSel = -1;
            buildGhostGrid();
        }
        return true;
    }

    /** 物品页滚轮，交给云匣页网格处理。 */
    public static boolean itemsMouseScrolled(double deltaY, boolean ctrl, int topOff) {
        // Always consumes while active, whatever the page grid does with the wheel.
        if (!active) {
            return false;
        }
        LeiCasketView.pageGridScrolled(deltaY, ctrl, topOff);
        return true;
    }

    /**
     * 按当前配方从云匣取料填网格：同一材料的多个槽轮流分配，总量不超过云匣库存。
     */
    private static void refill() {
        // Runs after the callback has moved materials into the cloud. Slots are filled from cloud
        // stock only, and each slot is capped at its own need × opsNeeded().
        returnAll();
        recordSel = -1;
        if (target.isEmpty() || recipes.isEmpty()) {
            return;
        }
        CraftingRecipe recipe = recipes.get(recipeIndex);
        Ingredient[] ingSlots = LeiCraftMath.perUnitIngredients(recipe);
        int[] need = LeiCraftMath.perUnitCounts(recipe);
        int[] req = new int[9];
        for (int i = 0; i < 9; i++) {
            if (need[i] > 0 && ingSlots[i] != null) {
                req[i] = need[i] * opsNeeded();
            }
        }
        Map<Ingredient, List<Integer>> byKey = new LinkedHashMap<>();
        for (int i = 0; i < 9; i++) {
            if (req[i] > 0) {
                byKey.computeIfAbsent(ingSlots[i], x -> new ArrayList<>()).add(i);
            }
        }
        for (Map.Entry<Ingredient, List<Integer>> e : byKey.entrySet()) {
            List<Integer> slots = e.getValue();
            Ingredient ing = e.getKey();
            long have = DataBackpack.countOf(ing);
            // The total given to one ingredient is the smaller of its cloud count and the sum of
            // its slots' needs, so slots never take more than the cloud holds.
            long assign = Math.min(have, slots.stream().mapToLong(s1 -> req[s1]).sum());
            if (assign <= 0L) {
                continue;
            }
            int[] got = new int[9];
            int remaining = (int) assign;
            // Hands out one item per slot per pass until the total runs out or every slot is full.
            // For example, two slots needing 3 each with 4 in stock end up with 2 and 2, not 3 and
            // 1.
            while (remaining > 0) {
                boolean progress = false;
                for (int s : slots) {
                    if (got[s] < req[s] && remaining > 0) {
                        got[s]++;
                        remaining--;
                        progress = true;
                    }
                }
                if (!progress) {
                    break;
                }
            }
            for (int s : slots) {
                if (got[s] > 0) {
                    // A slot whose take comes back empty keeps what it had, normally EMPTY after
                    // returnAll at the start.
                    ItemStack taken = DataBackpack.takeVirtualByStack(ing, got[s]);
                    if (!taken.isEmpty()) {
                        GRID[s] = taken;
                    }
                }
            }
        }
        // Builds "slot:count" pairs for the diagnostic line only; the grid is not changed here.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 9; i++) {
            if (GRID[i] != null && !GRID[i].isEmpty()) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(i).append(':').append(GRID[i].getCount());
            }
        }
        LeiDiag.info("[LEI] refill\u5b8c\u6210: \u76ee\u6807={} opsNeeded={} \u7f51\u683c=[{}] \u4e91\u5323\u5e93\u5b58={}",
                target.isEmpty() ? "\u65e0" : target.getHoverName().getString(), opsNeeded(), sb,
                target.isEmpty() ? -1L
                        : DataBackpack.countOf(LeiCraftMath.perUnitIngredients(recipes.get(recipeIndex))[0]));
    }

    /** 按当前配方在每槽放 1 个幽灵物品（仅显示）。 */
    private static void buildGhostGrid() {
        // A fresh array is made even when nothing will be shown, so ghosts from the previous
        // recipe disappear.
        ghostGrid = new ItemStack[9];
        if (target.isEmpty() || recipes.isEmpty()) {
            return;
        }
        ItemStack[] st = LeiCraftMath.perUnitStacks(recipes.get(recipeIndex));
        for (int i = 0; i < 9; i++) {
            if (st[i] != null && !st[i].isEmpty()) {
                ItemStack g = st[i].copy();
                g.setCount(1);
                ghostGrid[i] = g;
            }
        }
    }

    /** 该网格槽持有量是否少于所需量。 */
    private static boolean isMissingCell(int gi) {
        // Counts the slot's own grid stack only, against need × opsNeeded(); stock in the cloud
        // does not clear the mark.
        if (recipes.isEmpty() || target.isEmpty()) {
            return false;
        }
        CraftingRecipe recipe = recipes.get(recipeIndex);
        int[] need = LeiCraftMath.perUnitCounts(recipe);
        Ingredient ing = LeiCraftMath.perUnitIngredients(recipe)[gi];
        if (need[gi] > 0 && ing != null) {
            ItemStack have = GRID[gi];
            long haveN = have == null ? 0L : have.getCount();
            long req = (long) need[gi] * opsNeeded();
            return haveN < req;
        }
        return false;
    }

    /** 请求把所需材料移入云匣，同步到达后由 {@link #consumeAwaitingRefill} 摆格。 */
    private static void refillAll() {
        // The awaiting flags are set before the request so that the callback, whenever it runs,
        // finds them and knows the refill belongs to the crafting page.
        if (target.isEmpty() || recipes.isEmpty()) {
            return;
        }
        CraftingRecipe recipe = recipes.get(recipeIndex);
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        if (player == null) {
            return;
        }
        Ingredient[] ingSlots = LeiCraftMath.perUnitIngredients(recipe);
        int[] need = LeiCraftMath.perUnitCounts(recipe);
        int ops = opsNeeded();
        awaitingRefill = true;
        awaitingKind = Kind.CRAFT;
        DataBackpack.refillMoveToCloud(ingSlots, need, ops, () -> consumeAwaitingRefill());
    }

    /**
     * 补料同步到达：在所属页重新摆格，需要时接着合成，然后回到原页。
     * @return 是否有等待中的补料。
     */
    public static boolean consumeAwaitingRefill() {
        // A one-shot call: the flag is cleared first, so a second call returns false. It remembers
        // the showing page, enters the page that asked, fills its grid from the cloud, and crafts
        // if a run was waiting and the grid allows at least one operation. It then re-enters the
        // page that was showing.
        if (!awaitingRefill) {
            return false;
        }
        awaitingRefill = false;
        Kind want = awaitingKind == null ? kind : awaitingKind;
        awaitingKind = null;
        Kind here = kind;
        LeiDiag.info("[LEI] \u8865\u5168\u540c\u6b65\u5230\u8fbe\uff0c\u91cd\u65b0\u6446\u683c");
        enterPage(want);
        if (want == Kind.CRAFT) {
            refill();
        } else {
            machineRefillNow();
        }
        if (awaitingCraft) {
            awaitingCraft = false;
            // One operation is enough to go ahead; craft and machineProcess then do as many as the
            // grid allows, up to the target.
            if (want == Kind.CRAFT ? craftableTimes() > 0 : machineTimes() > 0) {
                if (want == Kind.CRAFT) {
                    craft();
                } else {
                    machineProcess();
                }
            } else {
                LeiHints.show("gui.lazy_enough_items.storage.craft_refilled_tip");
            }
        }
        enterPage(here);
        return true;
    }

    /** 从配方缓存条目快捷填格：whole = 按一组（64 份，上限 999）否则一份。 */
    public static void quickFillFromCloud(LeiRecipeCache.Entry entry, boolean whole) {
        // Only crafting recipes are handled. whole asks for 64 operations' worth, capped at 999;
        // for example, a yield of 4 gives 256. The count is then clamped to what grid plus stock
        // can make, and the recipe list becomes just this one recipe.
        Recipe<?> r = entry.recipe();
        if (!(r instanceof CraftingRecipe cr)) {
            return;
        }
        rememberReturnView();
        LeiStorageView.open();
        LeiStorageView.setPage(0);
        enterPage(Kind.CRAFT);
        target = entry.result().copy();
        target.setCount(1);
        Minecraft mc = Minecraft.getInstance();
        ItemStack unitRes = mc.level != null ? cr.getResultItem(mc.level.registryAccess()) : ItemStack.EMPTY;
        int unitN = unitRes.isEmpty() ? 1 : Math.max(1, unitRes.getCount());
        targetCount = whole ? Math.min(MAX_COUNT, 64 * unitN) : unitN;
        recipes = new ArrayList<>();
        recipes.add(cr);
        recipeIndex = 0;
        recordSel = -1;
        int maxItems = maxCraftableItems();
        targetCount = LeiMachinePlan.clamp(targetCount, maxItems);
        buildGhostGrid();
        Ingredient[] ingSlots = LeiCraftMath.perUnitIngredients(cr);
        int[] need = LeiCraftMath.perUnitCounts(cr);
        // Without a player the materials cannot be moved, so the grid is filled straight from what
        // the cloud already holds.
        Player player = mc.player;
        if (player == null) {
            refill();
            return;
        }
        int ops = opsNeeded();
        awaitingRefill = true;
        awaitingKind = Kind.CRAFT;
        DataBackpack.refillMoveToCloud(ingSlots, need, ops, () -> consumeAwaitingRefill());
    }

    /** 仅凭网格持有量可合成的次数。 */
    private static int craftableTimes() {
        // Counts grid stacks only and takes the minimum of count / need over needed slots. For
        // example, slots holding 5 and 3 with need 1 each give 3. It starts from MAX_COUNT.
        if (target.isEmpty() || recipes.isEmpty()) {
            return 0;
        }
        CraftingRecipe recipe = recipes.get(recipeIndex);
        int[] need = LeiCraftMath.perUnitCounts(recipe);
        int k = MAX_COUNT;
        for (int i = 0; i < 9; i++) {
            if (need[i] > 0) {
                ItemStack s = GRID[i];
                int have = s == null ? 0 : s.getCount();
                k = Math.min(k, have / need[i]);
            }
        }
        return Math.max(0, k);
    }

    /** 客户端合成：扣网格、发放产物；发放失败则回滚网格。 */
    private static void craft() {
        // Performs min(opsNeeded, craftableTimes) operations. For example, 10 sticks wanted with a
        // yield of 4 need 3 operations, and if the grid allows only 2, the result is 8 sticks. The
        // product is recorded in history only when the hand-out succeeds.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || target.isEmpty() || recipes.isEmpty()) {
            return;
        }
        CraftingRecipe recipe = recipes.get(recipeIndex);
        ItemStack unit = recipe.getResultItem(mc.level.registryAccess());
        if (unit.isEmpty()) {
            return;
        }
        int ops = Math.min(opsNeeded(), craftableTimes());
        LeiDiag.info("[LEI] \u5ba2\u6237\u7aef\u5408\u6210: \u76ee\u6807={} \u6570\u91cf={} opsNeeded={} craftableTimes={} ops={} \u4ea7\u7269\u603b\u91cf={}",
                target.getHoverName().getString(), targetCount, opsNeeded(), craftableTimes(), ops,
                unit.getCount() * ops);
        // With nothing craftable, it asks for another refill and shows the hint, but awaitingCraft
        // is not set, so no craft follows on its own.
        if (ops <= 0) {
            refillAll();
            LeiHints.show("gui.lazy_enough_items.storage.craft_refilled_tip");
            return;
        }
        int[] need = LeiCraftMath.perUnitCounts(recipe);
        // The snapshot must be deep copies because shrinkGrid changes the stacks in place. Arming
        // it before the shrink lets a later rejection read through consumeCraftRollback restore
        // the grid in render.
        ItemStack[] before = snapshotGrid();
        DataBackpack.armCraftRollback(before);
        shrinkGrid(need, ops);
        ItemStack total = unit.copy();
        total.setCount(unit.getCount() * ops);
        if (!giveToPlayer(total)) {
            // An immediate refusal restores the grid and disarms, so render does not roll back a
            // second time.
            restoreGrid(before);
            DataBackpack.disarmCraftRollback();
            LeiHints.show("gui.lazy_enough_items.storage.craft_rejected");
            return;
        }
        addRecord(target, total.getCount());
        LeiHints.show(Component.translatable("gui.lazy_enough_items.storage.craft_done", ops, total.getCount()));
    }

    /**
     * Null slots become EMPTY, so restoreGrid always writes non-null stacks.
     */
    private static ItemStack[] snapshotGrid() {
        ItemStack[] before = new ItemStack[9];
        for (int i = 0; i < 9; i++) {
            before[i] = GRID[i] == null ? ItemStack.EMPTY : GRID[i].copy();
        }
        return before;
    }

    /**
     * Removes need × ops from each needed slot and replaces an emptied stack with EMPTY.
     */
    private static void shrinkGrid(int[] need, int ops) {
        for (int i = 0; i < 9; i++) {
            if (need[i] > 0) {
                ItemStack s = GRID[i];
                if (s != null && !s.isEmpty()) {
                    s.shrink(need[i] * ops);
                    if (s.isEmpty()) {
                        GRID[i] = ItemStack.EMPTY;
                    }
                }
            }
        }
    }

    /**
     * Copies again, so the same snapshot can still be used after a restore. A shorter snapshot
     * restores only its own length.
     */
    private static void restoreGrid(ItemStack[] snapshot) {
        for (int i = 0; i < 9 && i < snapshot.length; i++) {
            GRID[i] = snapshot[i] == null ? ItemStack.EMPTY : snapshot[i].copy();
        }
    }

    private static boolean giveToPlayer(ItemStack total) {
        return DataBackpack.craftResultChecked(total);
    }

    /**
     * type is what links a page to recipes. CRAFT has none, because it works through findRecipes,
     * so of() never returns CRAFT. inputs is how many grid slots the page uses.
     */
    enum Kind {
        CRAFT("gui.lazy_enough_items.storage.craft", null, 9),
        STONECUT("gui.lazy_enough_items.storage.kind_stonecut", RecipeType.STONECUTTING, 1),
        SMITH("gui.lazy_enough_items.storage.kind_smith", RecipeType.SMITHING, 3);

        final String labelKey;
        final RecipeType<?> type;
        final int inputs;

        Kind(String labelKey, RecipeType<?> type, int inputs) {
            this.labelKey = labelKey;
            this.type = type;
            this.inputs = inputs;
        }

        static Kind of(RecipeType<?> t) {
            for (Kind k : values()) {
                if (k.type != null && k.type == t) {
                    return k;
                }
            }
            return null;
        }
    }

    /**
     * Starts on the crafting page. These live fields, together with the ones near the top, are
     * what savePage and loadPage copy.
     */
    private static Kind kind = Kind.CRAFT;
    private static Recipe<?> machineRecipe = null;
    private static ItemStack machineUnit = ItemStack.EMPTY;
    private static int candidateScroll = 0;
    /**
     * −1 until the first render stores a real position.
     */
    private static double lastMouseX = -1.0;
    private static double lastMouseY = -1.0;
    private static int lastPanelX = 0;
    private static int lastPanelY = 0;

    /** 当前鼠标 GUI 坐标（窗口不可用时退回上次渲染时的坐标）。 */
    private static double liveMouseX() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.mouseHandler != null && mc.getWindow() != null && mc.getWindow().getScreenWidth() > 0
                && mc.getWindow().getScreenHeight() > 0) {
            return mc.mouseHandler.xpos() * mc.getWindow().getGuiScaledWidth() / mc.getWindow().getScreenWidth();
        }
        return lastMouseX;
    }

    private static double liveMouseY() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.mouseHandler != null && mc.getWindow() != null && mc.getWindow().getScreenWidth() > 0
                && mc.getWindow().getScreenHeight() > 0) {
            return mc.mouseHandler.ypos() * mc.getWindow().getGuiScaledHeight() / mc.getWindow().getScreenHeight();
        }
        return lastMouseY;
    }

    /**
     * Crafting is checked directly because Kind.of never maps it. Stonecutting and smithing are
     * supported through their Kind entries.
     */
    public static boolean supportsKind(RecipeType<?> type) {
        return type == RecipeType.CRAFTING || Kind.of(type) != null;
    }

    /** 产物随输入变化的锻造配方（非锻造升级）。 */
    private static boolean dynamicProduct(Recipe<?> recipe) {
        // A smithing recipe that is not a transform recipe counts as one whose product depends on
        // its inputs; findMachineRecipe skips it, and supportsRecipe allows it only in debug mode.
        return recipe != null && Kind.of(recipe.getType()) == Kind.SMITH && !(recipe instanceof SmithingTransformRecipe);
    }

    /**
     * Recipes with input-dependent products are allowed only when debug mode is on.
     */
    public static boolean supportsRecipe(Recipe<?> recipe) {
        if (recipe == null || !supportsKind(recipe.getType())) {
            return false;
        }
        return !dynamicProduct(recipe) || LeiDebugMode.on();
    }

    /** 打开对应机器页并载入配方；whole = 按一组（64 份，上限 999）否则一份。 */
    public static void openMachine(Recipe<?> recipe, boolean whole) {
        // The order matters. rememberReturnView runs before the storage view opens. enterPage runs
        // before setPage and returnAll, so leftovers from this page's own grid go back. The recipe
        // and unit are set before the clamp because maxResultCount reads them. whole means 64
        // operations' worth, capped at 999.
        if (!supportsRecipe(recipe)) {
            return;
        }
        Kind k = Kind.of(recipe.getType());
        if (k == null) {
            return;
        }
        rememberReturnView();
        LeiStorageView.open();
        enterPage(k);
        LeiStorageView.setPage(pageOf(k));
        returnAll();
        recordSel = -1;
        machineRecipe = recipe;
        machineUnit = machineResult(recipe);
        target = machineUnit.isEmpty() ? ItemStack.EMPTY : machineUnit.copy();
        target.setCount(1);
        int unitN = Math.max(1, machineUnit.getCount());
        targetCount = LeiMachinePlan.clamp(whole ? Math.min(MAX_COUNT, 64 * unitN) : unitN, maxResultCount());
        // With no fixed or assembled product there is nothing to refill for; the page is left with
        // an empty target.
        if (machineUnit.isEmpty()) {
            return;
        }
        machineRefill();
    }

    /** 按产物查找该页族的配方（跳过动态产物配方）。 */
    private static Recipe<?> findMachineRecipe(Kind k, ItemStack result) {
        // Returns the first recipe of the page's type whose fixed result matches the item and
        // components. Recipes whose result lookup throws are logged and skipped.
        if (k == null || k.type == null || result.isEmpty()) {
            return null;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return null;
        }
        RegistryAccess regs = mc.level.registryAccess();
        for (RecipeHolder<?> h : allRecipesOf(k.type)) {
            if (dynamicProduct(h.value())) {
                continue;
            }
            try {
                ItemStack out = h.value().getResultItem(regs);
                if (out.isEmpty() || !ItemStack.isSameItemSameComponents(out, result)) {
                    continue;
                }
                return h.value();
            } catch (Throwable ignored) {
                LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString());
            }
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<RecipeHolder<?>> allRecipesOf(RecipeType<?> type) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return List.of();
        }
        return mc.level.getRecipeManager().getAllRecipesFor((RecipeType) type);
    }

    /** 机器页选中历史记录：查回配方、设目标并补料。 */
    private static void selectMachineRecord(CraftRecord rec) {
        // A record whose recipe can no longer be found clears the selection and leaves the current
        // target alone. Otherwise the count is reset to one operation's yield and a refill is
        // requested.
        ItemStack s = decodeRecord(rec);
        if (s.isEmpty()) {
            return;
        }
        Recipe<?> found = findMachineRecipe(kind, s);
        if (found == null) {
            recordSel = -1;
            return;
        }
        recordSel = RECORDS.indexOf(rec);
        machineRecipe = found;
        machineUnit = machineResult(found);
        target = s.copy();
        target.setCount(1);
        int unitN = Math.max(1, machineUnit.isEmpty() ? 1 : machineUnit.getCount());
        targetCount = unitN;
        returnAll();
        machineRefill();
    }

    /** 配方单次产物；锻造配方取不到固定产物时按当前输入组装。 */
    private static ItemStack machineResult(Recipe<?> recipe) {
        // For smithing, recipes with input-dependent products are assembled from the current
        // inputs. Transform recipes use their fixed result and fall back to assembling when it is
        // empty or throws. Other types return the fixed result, or EMPTY when the lookup throws.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return ItemStack.EMPTY;
        }
        if (recipe instanceof SmithingRecipe smith) {
            if (dynamicProduct(recipe)) {
                return assembleSmithing(smith, recipe, mc);
            }
            try {
                ItemStack r = recipe.getResultItem(mc.level.registryAccess());
                if (!r.isEmpty()) {
                    return r;
                }
            } catch (Throwable ignored) {
                LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString());
            }
            return assembleSmithing(smith, recipe, mc);
        }
        try {
            return recipe.getResultItem(mc.level.registryAccess());
        } catch (Throwable ignored) {
            LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString());
            return ItemStack.EMPTY;
        }
    }

    /**
     * Builds the SmithingRecipeInput from slots 0, 1 and 2 in order; any exception yields EMPTY.
     */
    private static ItemStack assembleSmithing(SmithingRecipe smith, Recipe<?> recipe, Minecraft mc) {
        try {
            Ingredient[] ings = ingredientOf(recipe);
            return smith.assemble(new SmithingRecipeInput(slotOrFirst(0, ings), slotOrFirst(1, ings),
                    slotOrFirst(2, ings)), mc.level.registryAccess());
        } catch (Throwable ignored) {
            LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString());
            return ItemStack.EMPTY;
        }
    }

    /** 网格里匹配的物品，否则该材料的第一个可选物品。 */
    private static ItemStack slotOrFirst(int slot, Ingredient[] ings) {
        // The grid stack is used when it matches the ingredient, or when there is no ingredient.
        // Otherwise the ingredient's first option is used, and EMPTY when it has none.
        ItemStack g = GRID[slot];
        Ingredient ing = ings != null && slot < ings.length ? ings[slot] : null;
        if (g != null && !g.isEmpty() && (ing == null || ing.test(g))) {
            return g.copy();
        }
        if (ing != null && !ing.isEmpty()) {
            ItemStack[] items = ing.getItems();
            return items.length == 0 ? ItemStack.EMPTY : items[0].copy();
        }
        return ItemStack.EMPTY;
    }

    /** 配方材料按输入序号放入 9 槽数组（只取当前页的输入数）。 */
    private static Ingredient[] ingredientOf(Recipe<?> recipe) {
        // Depends on the current kind: only the first kind.inputs ingredients are placed, and the
        // rest of the nine entries stay null.
        Ingredient[] slots = new Ingredient[9];
        List<Ingredient> ings = recipe == null ? List.of() : LeiQuickFill.ingredientsOf(recipe);
        for (int i = 0; i < Math.min(ings.size(), kind.inputs); i++) {
            slots[i] = ings.get(i);
        }
        return slots;
    }

    /** 机器配方每次每槽需要 1 个。 */
    private static int[] machineNeed() {
        // Each non-empty ingredient slot needs exactly one item per operation.
        Ingredient[] ings = ingredientOf(machineRecipe);
        int[] need = new int[9];
        for (int i = 0; i < 9; i++) {
            if (ings[i] != null && !ings[i].isEmpty()) {
                need[i] = 1;
            }
        }
        return need;
    }

    /**
     * Rounds up. For example, 5 wanted with a yield of 2 gives (5 + 1) / 2 = 3 operations.
     */
    private static int machineOps() {
        int u = machineUnit.isEmpty() ? 1 : Math.max(1, machineUnit.getCount());
        return Math.max(1, (targetCount + u - 1) / u);
    }

    /**
     * Counts grid stacks only, starting from MAX_COUNT.
     */
    private static int machineTimes() {
        int[] need = machineNeed();
        int k = MAX_COUNT;
        for (int i = 0; i < 9; i++) {
            if (need[i] > 0) {
                ItemStack s = GRID[i];
                k = Math.min(k, (s == null ? 0 : s.getCount()) / need[i]);
            }
        }
        return Math.max(0, k);
    }

    /**
     * Compares grid plus stock with need × targetCount. targetCount is in product items, not
     * operations.
     */
    private static boolean machineMissing(int gi) {
        if (machineRecipe == null) {
            return false;
        }
        int[] need = machineNeed();
        Ingredient[] ings = ingredientOf(machineRecipe);
        if (need[gi] > 0 && ings[gi] != null) {
            return available(ings[gi], GRID[gi]) < (long) need[gi] * Math.max(1, targetCount);
        }
        return false;
    }

    /**
     * Records the current page as the owner of the pending refill and asks for need × machineOps()
     * of each input; consumeAwaitingRefill later calls machineRefillNow on that page.
     */
    private static void machineRefill() {
        if (machineRecipe == null) {
            return;
        }
        awaitingRefill = true;
        awaitingKind = kind;
        DataBackpack.refillMoveToCloud(ingredientOf(machineRecipe), machineNeed(), machineOps(),
                () -> consumeAwaitingRefill());
    }

    /** 机器页：余料存回后从云匣取料填入输入槽。 */
    private static void machineRefillNow() {
        // Returns leftovers first, then takes need × machineOps() of each input from the cloud, or
        // less if the cloud holds less. A slot whose take comes back empty stays as returnAll left
        // it.
        returnAll();
        Ingredient[] ings = ingredientOf(machineRecipe);
        int[] need = machineNeed();
        int ops = machineOps();
        for (int i = 0; i < 9; i++) {
            if (need[i] > 0 && ings[i] != null) {
                long have = DataBackpack.countOf(ings[i]);
                int take = (int) Math.min(have, (long) need[i] * ops);
                if (take > 0) {
                    ItemStack got = DataBackpack.takeVirtualByStack(ings[i], take);
                    if (!got.isEmpty()) {
                        GRID[i] = got;
                    }
                }
            }
        }
    }

    /** 机器页加工：扣输入、发放产物；发放失败则回滚。 */
    private static void machineProcess() {
        // Follows the same steps as craft: min(wanted, possible) operations, the rollback armed
        // before the shrink, then restore and disarm if the hand-out is refused. An empty recipe
        // or unit does nothing.
        if (machineRecipe == null || machineUnit.isEmpty()) {
            return;
        }
        int ops = Math.min(machineOps(), machineTimes());
        if (ops <= 0) {
            machineRefill();
            LeiHints.show("gui.lazy_enough_items.storage.craft_refilled_tip");
            return;
        }
        int[] need = machineNeed();
        ItemStack[] before = snapshotGrid();
        DataBackpack.armCraftRollback(before);
        shrinkGrid(need, ops);
        ItemStack total = machineUnit.copy();
        total.setCount(machineUnit.getCount() * ops);
        if (!giveToPlayer(total)) {
            restoreGrid(before);
            DataBackpack.disarmCraftRollback();
            LeiHints.show("gui.lazy_enough_items.storage.craft_rejected");
            return;
        }
        addRecord(target, total.getCount());
        LeiHints.show(Component.translatable("gui.lazy_enough_items.storage.craft_done", ops, total.getCount()));
    }

    /** 机器输入槽位置（相对模块原点）：切石页在左列顶部，锻造页在锻造行。 */
    private static int[] machineSlotPos(int index) {
        // Only the smithing row uses index; the stonecutter page has one input at column 0, row 0.
        if (stonecutterPage()) {
            return new int[]{scColX(), scLeftY(0)};
        }
        return new int[]{GRID_X + index * GRID_STEP, zoneInputY(Kind.SMITH)};
    }

    /// 合成配方按产物 id 的索引；配方管理器变化时重建。
    private static Map<String, List<CraftingRecipe>> recipeByResult = null;
    /**
     * The recipe manager instance is the cache key: a new manager rebuilds recipeByResult on the
     * next ensureRecipeIndex.
     */
    private static RecipeManager cachedRecipeManager = null;

    /**
     * Groups crafting recipes by result item id only, skipping empty results; findRecipes then
     * filters each group by components.
     */
    private static void ensureRecipeIndex() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        RecipeManager manager = mc.level.getRecipeManager();
        if (recipeByResult != null && cachedRecipeManager == manager) {
            return;
        }
        cachedRecipeManager = manager;
        recipeByResult = new HashMap<>();
        RegistryAccess regs = mc.level.registryAccess();
        for (RecipeHolder<CraftingRecipe> h : manager.getAllRecipesFor(RecipeType.CRAFTING)) {
            CraftingRecipe r = h.value();
            ItemStack res = r.getResultItem(regs);
            if (res.isEmpty()) {
                continue;
            }
            String key = BuiltInRegistries.ITEM.getKey(res.getItem()).toString();
            recipeByResult.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
        }
    }

    /** 产出该物品（物品与组件都相同）的合成配方。 */
    private static List<CraftingRecipe> findRecipes(ItemStack t) {
        // Empty input, no level or no recipe group returns an immutable empty list. Otherwise a
        // new list is returned with the recipes whose result matches the item and components.
        if (t == null || t.isEmpty()) {
            return List.of();
        }
        ensureRecipeIndex();
        Minecraft mc = Minecraft.getInstance();
        if (recipeByResult == null || mc.level == null) {
            return List.of();
        }
        String key = BuiltInRegistries.ITEM.getKey(t.getItem()).toString();
        List<CraftingRecipe> bucket = recipeByResult.get(key);
        if (bucket == null) {
            return List.of();
        }
        List<CraftingRecipe> out = new ArrayList<>();
        RegistryAccess regs = mc.level.registryAccess();
        for (CraftingRecipe r : bucket) {
            ItemStack res = r.getResultItem(regs);
            if (!res.isEmpty() && ItemStack.isSameItemSameComponents(res, t)) {
                out.add(r);
            }
        }
        return out;
    }

    /** 合成页选中历史记录：设目标与配方，摆幽灵网格。 */
    private static void selectRecord(CraftRecord rec) {
        // Sets up target, recipes and ghosts only. The refill that fills the grid comes from the
        // caller, as mouseClicked does.
        ItemStack s = decodeRecord(rec);
        if (s.isEmpty()) {
            return;
        }
        target = s.copy();
        target.setCount(1);
        targetCount = 1;
        recipes = findRecipes(target);
        recipeIndex = 0;
        recordSel = RECORDS.indexOf(rec);
        returnAll();
        buildGhostGrid();
    }

    /** 记一条合成记录：同物品同组件的旧记录移除，新记录置顶，最多保留 MAX_RECORDS 条。 */
    private static void addRecord(ItemStack product, int count) {
        // The key is the item id plus component JSON. For example, crafting 4 torches after an
        // older torch record drops the old one, puts the new one first, and cuts the list to ten.
        // The file is written right away.
        CraftRecord rec = new CraftRecord(BuiltInRegistries.ITEM.getKey(product.getItem()).toString(),
                DataBackpack.encodeRecordComponents(product), count);
        RECORDS.removeIf(r -> r.itemId().equals(rec.itemId())
                && Objects.equals(r.componentsJson(), rec.componentsJson()));
        RECORDS.add(0, rec);
        while (RECORDS.size() > MAX_RECORDS) {
            RECORDS.remove(RECORDS.size() - 1);
        }
        saveRecords();
    }

    /** 记录 → 单个物品（带组件）；无法解析时为空。 */
    private static ItemStack decodeRecord(CraftRecord rec) {
        // An unknown id or air gives EMPTY. Component JSON that fails to parse or apply is logged
        // and ignored, leaving a plain item, always with count 1.
        ResourceLocation rl = ResourceLocation.tryParse(rec.itemId());
        if (rl == null) {
            return ItemStack.EMPTY;
        }
        Item item = BuiltInRegistries.ITEM.get(rl);
        if (item == null || item == Items.AIR) {
            return ItemStack.EMPTY;
        }
        ItemStack s = new ItemStack(item);
        if (rec.componentsJson() != null && !rec.componentsJson().isBlank()) {
            try {
                JsonElement je = JsonParser.parseString(rec.componentsJson());
                DataComponentPatch patch = DataComponentPatch.CODEC.parse(JsonOps.INSTANCE, je)
                        .result().orElse(null);
                if (patch != null && !patch.isEmpty()) {
                    s.applyComponents(patch);
                }
            } catch (Exception ignored) {
                LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString());
            }
        }
        s.setCount(1);
        return s;
    }

    /**
     * Upper bound for every count in this module: target amounts, operation counts and craftable
     * items.
     */
    private static final int MAX_COUNT = 999;

    // ============================================================
    // ------------------- 历史记录（持久化） -------------------
    // ============================================================

    private static final int MAX_RECORDS = 10;

    /**
     * The file lives in a lazy_enough_items folder under the loader's config directory.
     */
    private static Path recordsFile() {
        return FMLPaths.CONFIGDIR.get().resolve("lazy_enough_items").resolve("craft_records.json");
    }

    /**
     * Gives the JSON keys "craft", "stonecut" and "smith".
     */
    private static String recordsKey(Kind k) {
        return k.name().toLowerCase(java.util.Locale.ROOT);
    }

    /** 读记录：旧格式（数组）并入合成页；新格式按页族键分别读取。 */
    public static void loadRecords() {
        // Both lists are cleared first, so a missing or unreadable file leaves every page with no
        // history. A top-level array is read as crafting history; an object is read per page key.
        // Only the current page's list is copied into RECORDS.
        RECORDS.clear();
        RECORDS_BY_KIND.clear();
        JsonElement root = com.brirotra.dondong.common.io.LeiJsonIo.read(recordsFile(), JsonParser::parseString);
        if (root == null) {
            return;
        }
        if (root.isJsonArray()) {
            readRecordsInto(Kind.CRAFT, root.getAsJsonArray());
        } else if (root.isJsonObject()) {
            for (Kind k : Kind.values()) {
                JsonElement e = root.getAsJsonObject().get(recordsKey(k));
                if (e != null && e.isJsonArray()) {
                    readRecordsInto(k, e.getAsJsonArray());
                }
            }
        }
        RECORDS.addAll(RECORDS_BY_KIND.getOrDefault(kind, List.of()));
    }

    /**
     * Appends to the page's existing list. Entries with no item id or a count of 0 or less are
     * dropped.
     */
    private static void readRecordsInto(Kind k, JsonArray arr) {
        List<CraftRecord> list = RECORDS_BY_KIND.computeIfAbsent(k, x -> new ArrayList<>());
        for (JsonElement e : arr) {
            CraftRecord r = com.brirotra.dondong.common.io.LeiJsonIo.GSON.fromJson(e, CraftRecord.class);
            if (r != null && r.itemId() != null && r.count() > 0) {
                list.add(r);
            }
        }
    }

    /**
     * savePage first moves the active page's history into the map, then every page with at least
     * one record is written under its key. The result is always the object form, never the array
     * form that loadRecords also accepts.
     */
    public static void saveRecords() {
        savePage();
        JsonObject root = new JsonObject();
        for (Kind k : Kind.values()) {
            List<CraftRecord> list = RECORDS_BY_KIND.get(k);
            if (list != null && !list.isEmpty()) {
                root.add(recordsKey(k), com.brirotra.dondong.common.io.LeiJsonIo.GSON.toJsonTree(list.toArray(new CraftRecord[0])));
            }
        }
        com.brirotra.dondong.common.io.LeiJsonIo.write(recordsFile(), com.brirotra.dondong.common.io.LeiJsonIo.GSON.toJson(root));
    }
}
