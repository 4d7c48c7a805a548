/*
 * Keeps one shared, all-static state for a recipe overview that lists either every recipe for
 * which a workstation item is the machine or every recipe of one recipe type. It splits those
 * entries into pages, places each page's cards, draws them and handles scrolling and clicks. The
 * open methods fill the state and push the RECIPE view, and exitMachineView and restore reset it.
 * Rendering and click handling both go through buildPages, placeCards and contentPad, so a click
 * lands on the slot that was drawn there. The page, card and label caches compare machineEntries
 * by reference, so a list that is changed in place is not laid out again.
 */
package com.brirotra.dondong.client.recipe;

import com.brirotra.dondong.client.debug.LeiDebugMode;
import com.brirotra.dondong.client.lei.LeiDiag;
import com.brirotra.dondong.client.panel.LeiItemSource;
import com.brirotra.dondong.client.panel.LeiLang;
import com.brirotra.dondong.client.panel.LeiLayout;
import com.brirotra.dondong.client.panel.LeiRenderUtil;
import com.brirotra.dondong.client.panel.LeiView;
import com.brirotra.dondong.client.panel.LeiViewStack;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;

/**
 * 配方总览（机器/配方类型）视图：总览状态、分页排版、绘制与滚轮/点击处理。
 */
final class LeiMachineView {

    static boolean machineView = false;
    static ItemStack machineSubject = ItemStack.EMPTY;
    /** 配方类型总览的标题（机器总览时为 null → 用 subject.getHoverName()）。 */
    static String machineTypeTitle = null;
    /**
     * Its reference identity is the signature for the page, card, label and diagnostic caches, so
     * assign a new list whenever the entries change.
     */
    static List<LeiRecipeCache.Entry> machineEntries = List.of();
    /**
     * Zero-based page number. It is not clamped when set and can point past the last page after
     * the entries shrink, until renderMachineView pulls it back.
     */
    static int machineIndex = 0;
    /** 翻页分隔行的绘制 Y，绘制与点击命中共用。 */
    private static final int LABEL_Y = 7 + 16;
    /** 总览顶 label 的绘制 X（相对面板左缘）。 */
    private static final int LABEL_X = 7;

    private LeiMachineView() {}

    /** 是否配方总览（机器/配方类型）视图；给面板层做搜索状态兜底用。 */
    static boolean isMachineView() {
        return machineView;
    }

    /** 清空配方总览视图字段（返回上级等回退路径用）。 */
    static void exitMachineView() {
        // Only resets this state and the page diagnostic signature. It leaves LeiViewStack as it
        // is.
        machineView = false;
        machineSubject = net.minecraft.world.item.ItemStack.EMPTY;
        machineTypeTitle = null;
        machineEntries = java.util.List.of();
        machineIndex = 0;
        diagReset();
    }

    /** 把配方总览视图恢复成指定状态（返回上级入口用）。 */
    static void restore(boolean active, net.minecraft.world.item.ItemStack subject, String typeTitle,
            java.util.List<LeiRecipeCache.Entry> entries, int index) {
        machineView = active;
        // A null subject becomes EMPTY, so later isEmpty checks and subjectKey never dereference
        // null.
        machineSubject = subject == null ? net.minecraft.world.item.ItemStack.EMPTY : subject;
        machineTypeTitle = typeTitle;
        machineEntries = entries == null ? java.util.List.of() : entries;
        // The index is stored unchecked. Rendering and clicking clamp it to the pages that
        // actually exist.
        machineIndex = index;
        diagReset();
    }

    /**
     * 按机器打开总览：收集该机器作为工作站的全部配方 → 配方总览视图。成功返回 true。
     */
    static boolean openMachine(net.minecraft.world.item.ItemStack machine) {
        if (machine == null || machine.isEmpty()) {
            return false;
        }
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.level == null) {
            return false;
        }
        // An empty result sends control to the recipe-type fallback below instead of opening an
        // empty overview.
        java.util.List<LeiRecipeCache.Entry> entries = LeiRecipeCache.collectForMachine(mc, machine);
        if (entries.isEmpty()) {
            // 反查兜底：按该机器能处理的配方类型逐个尝试类型总览。
            List<String> types = LeiRecipeCache.machineTypesForItem(machine);
            // The diagnostic collects the first candidate type's entries one extra time just to
            // report whether that index is empty.
            LeiDiag.info("[LEI诊断] 机器总览反查 {}：候选类型 {}；类型索引是否非空 {}",
                    LeiItemSource.itemKey(machine), types,
                    types.isEmpty() ? "-" : !LeiRecipeCache.collectForRecipeType(mc, types.get(0)).isEmpty());
            // The first type that yields entries wins. openMachineType pushes the view itself, so
            // this branch never pushes.
            for (String type : types) {
                if (openMachineType(type)) {
                    return true;
                }
            }
            return false;
        }
        // Stores a copy, so later changes to the caller's stack cannot alter the title, hints or
        // subject key.
        machineSubject = machine.copy();
        machineTypeTitle = null;
        machineEntries = entries;
        machineIndex = 0;
        diagReset();
        machineView = true;
        // Every successful open pushes another RECIPE entry. Callers that reopen must account for
        // the stack growing.
        LeiViewStack.push(LeiView.RECIPE);
        return true;
    }

    /**
     * 按配方类型打开总览，不经过机器。
     *
     * @param typeId 配方类型 id；标题取 {@link LeiItemSource#recipeKindName}
     * @return 成功（找到条目）返回 true
     */
    static boolean openMachineType(String typeId) {
        if (typeId == null || typeId.isEmpty()) {
            return false;
        }
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.level == null) {
            return false;
        }
        java.util.List<LeiRecipeCache.Entry> entries = LeiRecipeCache.collectForRecipeType(mc, typeId);
        if (entries.isEmpty()) {
            return false;
        }
        // An EMPTY subject marks a type overview. The title then comes from machineTypeTitle, and
        // the codex and book hints are skipped.
        machineSubject = net.minecraft.world.item.ItemStack.EMPTY;
        machineTypeTitle = LeiItemSource.recipeKindName(typeId);
        machineEntries = entries;
        machineIndex = 0;
        diagReset();
        machineView = true;
        LeiViewStack.push(LeiView.RECIPE);
        return true;
    }

    /**
     * 先按该配方的工作站开机器总览；拿不到机器或机器总览打不开时按配方类型开类型总览（{@link #openMachineType}）。
     *
     * @param recipe 当前正在看详情的配方
     * @return 成功进入总览返回 true；都拿不到返回 false
     */
    static boolean openFor(Recipe<?> recipe) {
        if (recipe == null) {
            return false;
        }
        // Machine overview first. If it cannot open, for example because it has no entries and no
        // fallback type, control falls through to the recipe's own type.
        ItemStack machine = LeiRecipeCache.machineOf(recipe);
        if (!machine.isEmpty() && openMachine(machine)) {
            return true;
        }
        // getKey can return null for an unregistered type, which ends in false.
        ResourceLocation key = BuiltInRegistries.RECIPE_TYPE.getKey(recipe.getType());
        return key != null && openMachineType(key.toString());
    }

    /** 总览页内容区可用行数：内容区底部边界随 {@link LeiLayout#contentBottom()}，每行 17 px，至少 1 行。 */
    private static int machineRows() {
        // 33 is the top of the content area and 17 is the row pitch. For example, contentBottom
        // 200 gives (200-33)/17 = 9 rows, and anything under 50 still gives 1.
        return java.lang.Math.max(1, (LeiLayout.contentBottom() - 33) / 17);
    }

    /** 一页：起始条目、张数、是否双列紧凑、列数、每张卡所在行。 */
    private record Page(int from, int count, boolean twoCol, int cols, int[] rowOf) {}

    /**
     * Last computed pages. They are valid only while pagesFor and pagesRows match the current
     * entries and row count.
     */
    private static java.util.List<Page> pages = java.util.List.of();
    private static java.util.List<LeiRecipeCache.Entry> pagesFor = null;   // machineEntries 签名：条目集合变就重排
    private static int pagesRows = -1;                                     // machineRows 签名
    /** 双列紧凑页左右两列的横向间距。 */
    private static final int SIMPLE_PITCH = 68;

    /**
     * 把 machineEntries 排成页：按卡片真实行数装满一页（首张放不下也独占一页）；
     * 整页都是简单卡时改成双列紧凑打包，连续简单卡最多装 2×行数 张。
     */
    private static java.util.List<Page> buildPages() {
        int rows = machineRows();
        // A cache hit needs the same list object and the same row count. A resized panel changes
        // the rows and forces a new layout.
        if (pagesFor == machineEntries && pagesRows == rows) return pages;
        pagesFor = machineEntries;
        pagesRows = rows;
        int n = machineEntries.size();
        List<LeiRecipeLayout.CardShape> shapes = new ArrayList<>(n);
        for (LeiRecipeCache.Entry e : machineEntries) shapes.add(LeiRecipeLayout.cardShape(e));
        List<Page> out = new ArrayList<>();
        int k;
        for (int i = 0; i < n; i = k) {
            k = i;
            // Greedily adds cards while their summed heights fit. For example, with rows=9 and
            // card heights 4,4,3 it takes two cards, because 8+3 > 9.
            for (int used = 0; k < n && used + shapes.get(k).rows() <= rows; used += shapes.get(k).rows(), k++) {}
            // A card taller than the page would make no progress, so it gets a page of its own.
            if (k == i) k = i + 1;
            boolean twoCol = true;
            for (int j = i; j < k; j++) {
                if (!shapes.get(j).simple()) {
                    twoCol = false;
                    break;
                }
            }
            // For an all-simple page the fill starts over from i. With rows=9 it takes up to 18
            // consecutive simple cards and stops at the first non-simple one.
            if (twoCol) {
                // 全是简单卡：双列紧凑，接着装后续连续简单卡
                k = i;
                while (k < n && k - i < 2 * rows && shapes.get(k).simple()) k++;
            }
            int cols = 0;
            int[] rowOf = new int[k - i];
            if (twoCol) {
                // A single simple card uses width 3 and two or more use 7, which centers the grid
                // through gridLeft. Cards j and j+1 share row j/2.
                cols = k - i >= 2 ? 7 : 3;
                for (int j = 0; j < rowOf.length; j++) rowOf[j] = j / 2;
            } else {
                // Stacked cards: each starts at the summed rows of the cards above it, and the
                // page width is the widest card.
                int r = 0;
                for (int j = 0; j < rowOf.length; j++) {
                    rowOf[j] = r;
                    LeiRecipeLayout.CardShape s = shapes.get(i + j);
                    cols = Math.max(cols, s.cols());
                    r += s.rows();
                }
            }
            out.add(new Page(i, k - i, twoCol, cols, rowOf));
        }
        // With no entries, one empty page keeps pageList.get(pi) valid at pi=0.
        if (out.isEmpty()) out.add(new Page(0, 0, false, 0, new int[0]));
        pages = out;
        // 诊断：总概览页布局双轨（简单双列/单列）
        StringBuilder db = new StringBuilder();
        for (int p = 0; p < out.size(); p++) { Page pg = out.get(p); db.append('P').append(p + 1).append("(起").append(pg.from).append(" 张").append(pg.count).append(pg.twoCol ? " 两列" : " 单列").append(" 列").append(pg.cols).append(") "); }
        LeiDiag.info("[LEI诊断] 总览排版 {}：条目 {} → {} 页：{}", subjectKey(), n, out.size(), db);
        return pages;
    }

    /** 该页网格在内容区内居中后的起始 X。 */
    private static int gridLeft(int cols) {
        // Centers within a 135-pixel content width that starts at x=6. For example, if rowWidth
        // returns 101, the result is 6 + 34/2 = 23.
        return 6 + (135 - LeiRecipeLayout.rowWidth(cols)) / 2;
    }

    /** 一页内的一张卡定位结果（行顶 y + 槽位 + 横向偏移 dx，槽 sx = bx + dx + s.x）。 */
    private record Card(LeiRecipeCache.Entry entry, int y, java.util.List<LeiRecipeLayout.Slot> slots, int dx) {}

    /** 槽位真实包络左缘（面板格子坐标）；无槽位时为 0。 */
    private static int cardLeft(java.util.List<LeiRecipeLayout.Slot> slots) {
        // Integer.MAX_VALUE marks an empty slot list, which maps to 0 and leaves dx equal to the
        // target X.
        int min = Integer.MAX_VALUE;
        for (LeiRecipeLayout.Slot s : slots) min = Math.min(min, s.x());
        return min == Integer.MAX_VALUE ? 0 : min;
    }

    /** {@link #placeCards} 签名（条目集合 + 页 + 秒级相位 + 语言）：签名不变就复用缓存。 */
    private static java.util.List<LeiRecipeCache.Entry> cardsFor = null;
    private static Page cardsPage = null;
    /**
     * Long.MIN_VALUE never equals a real phase, so the first call always builds the cards.
     */
    private static long cardsTickPhase = Long.MIN_VALUE;
    /** 语言签名：切换语言后重排。 */
    private static String cardsLang = null;
    /** 总览页卡槽缓存：签名没变就整页复用，免每帧重排每卡×每槽。 */
    private static java.util.List<Card> cardsCache = java.util.List.of();

    /**
     * 一页内每张卡的定位与槽位：行顶 y = {@code rowOf[j]*17}；槽位经 {@link LeiRecipeLayout#layoutSlots} 计算；
     * dx 让卡片槽位左缘落到列起点（双列时右列右移 {@link #SIMPLE_PITCH}）。
     */
    private static java.util.List<Card> placeCards(Page page) {
        // 轮换展示的槽位按秒级相位刷新（缓存签名含相位）。
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // With no level the tick is 0, so the phase stays 0 and the cards are built once.
        long tick = (mc.level != null ? mc.level.getGameTime() : 0L);
        // At 20 ticks per second, the phase changes once a second. Rotating slot contents and the
        // cached layout refresh together at that rate.
        long phase = tick / 20L;
        String lang = LeiLang.langCode();
        // The cache key is the entry list reference plus the Page instance, the phase and the
        // language. A rebuilt page list always yields new Page objects.
        if (cardsFor == machineEntries && cardsPage == page && cardsTickPhase == phase && java.util.Objects.equals(cardsLang, lang)) return cardsCache;
        int left = gridLeft(page.cols);
        java.util.List<Card> out = new java.util.ArrayList<>(page.count);
        for (int j = 0; j < page.count; j++) {
            LeiRecipeCache.Entry e = machineEntries.get(page.from + j);
            java.util.List<LeiRecipeLayout.Slot> slots = LeiRecipeLayout.layoutSlots(e, 0, tick, false); // 槽位先算（占几格定 dx）
            int y = page.rowOf[j] * 17;
            // In two-column pages even cards go in the left column and odd cards move right by
            // SIMPLE_PITCH, which matches rowOf = j/2.
            int wantX = page.twoCol ? left + (j % 2) * SIMPLE_PITCH : left;
            // For example, a target X of 23 and a slot left edge of 5 give dx=18, so the leftmost
            // slot sits at column start 23.
            int dx = wantX - cardLeft(slots);                             // 倒推让槽位包络左缘落到目标 X
            out.add(new Card(e, y, slots, dx));
        }
        cardsFor = machineEntries;
        cardsPage = page;
        cardsTickPhase = phase;
        cardsLang = lang;
        // An unmodifiable copy, so callers cannot disturb the cached cards.
        cardsCache = java.util.List.copyOf(out);
        return cardsCache;
    }

    /** 机器/配方类型总览的稳定键：配方类型总览用标题，机器总览用 subject ItemKey。 */
    private static String subjectKey() {
        return machineSubject.isEmpty() ? machineTypeTitle : LeiItemSource.itemKey(machineSubject);
    }

    /**
     * 总览顶 label 缓存：签名 = 条目集合 + 语言 + labelBudget。
     */
    private static java.util.List<LeiRecipeCache.Entry> labelEntries;
    private static String labelLang = "";
    private static int labelBudgetPx = -1;
    private static net.minecraft.network.chat.Component labelValue = net.minecraft.network.chat.Component.empty();
    /**
     * 总览 label 的**不截断全文**，给悬浮微提示用。
     */
    private static net.minecraft.network.chat.Component labelFullValue = net.minecraft.network.chat.Component.empty();

    private static net.minecraft.network.chat.Component overviewLabel(int budgetPx) {
        String lang = LeiLang.langCode();
        // labelFullValue is written only on a cache miss, so it always belongs to the cached label
        // being shown.
        if (machineEntries == labelEntries && lang.equals(labelLang) && budgetPx == labelBudgetPx) return labelValue;
        // 收集不同的配方种类名：没有 → 通用标题，超过 3 种 → 「多种」，否则用 / 连接。
        LinkedHashSet<String> kinds = new LinkedHashSet<>();
        for (LeiRecipeCache.Entry e : machineEntries) {
            net.minecraft.network.chat.Component t = LeiRecipeView.typeLabel(e.recipe());
            if (t != null && !t.getString().isBlank()) kinds.add(t.getString());
            // Stopping at four distinct kinds is enough to pick the "multi kinds" text, so the
            // rest of a long list is skipped.
            if (kinds.size() > 3) break;
        }
        // Zero kinds uses the generic title, four or more use the multi-kinds text, and one to
        // three are joined with "/", e.g. "A/B".
        String kind = kinds.isEmpty() ? I18n.get("gui.lazy_enough_items.lei.machine_view")
                : kinds.size() > 3 ? I18n.get("gui.lazy_enough_items.lei.machine_view_multi_kinds") : String.join("/", kinds);
        net.minecraft.network.chat.Component value = net.minecraft.network.chat.Component
                .translatable("gui.lazy_enough_items.lei.machine_view_label", kind, machineEntries.size());
        // 过长按 budgetPx 截断，悬浮给全文。
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Saved before clipping so the hover hint can show the whole text.
        labelFullValue = value;
        // Clips to four pixels under the budget, but never to less than 8.
        if (mc.font.width(value) > budgetPx) value = net.minecraft.network.chat.Component.literal(
                com.brirotra.dondong.client.panel.LeiRenderUtil.clipStyled(mc, value, Math.max(8, budgetPx - 4)));
        labelEntries = machineEntries;
        labelLang = lang;
        labelBudgetPx = budgetPx;
        labelValue = value;
        return labelValue;
    }

    /** 总览顶 label 不截断全文，供悬浮提示。 */
    private static net.minecraft.network.chat.Component overviewLabelFull() {
        return labelFullValue;
    }


    static boolean mouseScrolledMachine(double deltaY, boolean ctrl) {
        // 滚轮整页翻；Ctrl 一次翻 5 页，页号夹在有效范围内。
        int dir = (int) Math.signum(deltaY);
        // A zero delta is still reported as handled, with no page change.
        if (dir == 0) return true;
        int pagesN = Math.max(1, buildPages().size());
        int step = ctrl ? 5 : 1;
        // Positive delta (wheel up) goes back a page. For example, index 3 with Ctrl and delta -1
        // gives 8, clamped to pagesN-1.
        int next = machineIndex - dir * step;
        machineIndex = Math.max(0, Math.min(pagesN - 1, next));
        return true;
    }

    static void renderMachineView(GuiGraphics graphics, Minecraft mc, int bx, int by, int mouseX, int mouseY) {
        Component machineTitle = machineTypeTitle != null ? Component.literal(machineTypeTitle)
                : machineSubject.getHoverName();
        LeiRenderUtil.renderTitleBar(graphics, mc, bx, by, machineTitle);
        // 机器总览也显示百科/书本 hint。
        if (!machineSubject.isEmpty()) {
            boolean codexShown = LeiRecipeView.renderCodexHint(graphics, mc, bx, by, machineSubject, mouseX, mouseY);
            LeiRecipeView.renderBookHint(graphics, mc, bx, by, machineSubject, mouseX, mouseY, codexShown);
        }
        java.util.List<Page> pageList = buildPages();
        int pagesN = Math.max(1, pageList.size());
        // The clamped index is only for drawing the label and pager. machineIndex itself is
        // repaired below.
        int pi = Math.max(0, Math.min(machineIndex, pageList.size() - 1));
        // 分隔条：左侧配方种类 / N 配方 label，右侧翻页组；label 过长截断，悬浮给全文。
        net.minecraft.network.chat.Component label = overviewLabel(LeiRecipeView.labelBudget(mc, bx, by, LABEL_Y, pagesN, pi));
        LeiRenderUtil.drawScaledText(graphics, mc, label.copy().withStyle(Style.EMPTY.withBold(true)),
                bx + LABEL_X, by + LABEL_Y, 0xFF878FA5, 0.55F);
        LeiRenderUtil.renderLabelHint(graphics, mc, mouseX, mouseY,
                bx + LABEL_X, by + LABEL_Y,
                Math.round(mc.font.width(label) * 0.55F), 8, overviewLabelFull());
        LeiRecipeView.drawPageGroupWithHint(graphics, mc, bx, by, LABEL_Y, pagesN, pi, mouseX, mouseY);
        // Runs after the pager is drawn, so this frame's pager already shows the clamped page, and
        // later frames and clicks see the fixed machineIndex.
        if (machineIndex >= pageList.size()) { // 页号越界（条目变少）时自愈到末页
            String sig = subjectKey() + "/" + machineEntries.size() + "/" + pageList.size() + "/" + machineIndex;
            // Logs only when subject, counts or index differ from the last clamp, so a persistent
            // state does not log every frame.
            if (!sig.equals(diagLastClamp)) { diagLastClamp = sig; LeiDiag.info("[LEI诊断] 总览页号越界并自愈：机器 {} 条目 {} 页数 {}，machineIndex {} → {}", subjectKey(), machineEntries.size(), pageList.size(), machineIndex, pageList.size() - 1); }
            machineIndex = Math.max(0, pageList.size() - 1); pi = machineIndex;
        }
        logPageDiag(pageList, pi);                                    // 诊断：本页分 N 列
        java.util.List<Card> cards = placeCards(pageList.get(pi));
        // 内容区框：顶 33，底随 LeiLayout.contentBottom()
        int frameLeft = bx + 6 + 1, frameRight = bx + 141 - 1;
        int frameTop = by + 33, frameBottom = by + LeiLayout.contentBottom();
        LeiRenderUtil.drawAreaBg(graphics, frameLeft + 1, frameTop, frameRight - frameLeft - 2, frameBottom - frameTop);
        LeiRenderUtil.drawContentFrame(graphics, frameLeft, frameTop - 1, frameRight, frameBottom + 1);
        int pad = contentPad(cards);    // 按真实排版高把整组居中进内容区
        // Each card is drawn at the same by+33+pad+y origin that mouseClickedMachine tests
        // against.
        for (Card c : cards) LeiRecipeView.drawCardSlots(graphics, mc, bx, by + 33 + pad + c.y(), c.entry(), c.slots(), c.dx(), mouseX, mouseY);
    }

    /** 按槽位真实包络（含各卡 y 偏移）把整组在内容区内上下居中，返回顶部留白。 */
    private static int contentPad(java.util.List<Card> cards) {
        int usedH = 0;
        // usedH is the bottom of the lowest 16-pixel slot on the page, counting each card's row
        // offset.
        for (Card c : cards) for (LeiRecipeLayout.Slot s : c.slots()) usedH = Math.max(usedH, c.y() + s.y() + 16);
        int inner = LeiLayout.contentBottom() - 33;
        // For example, an inner height of 167 and usedH 101 give pad 33. An overfull page gets 0.
        return Math.max(0, (inner - usedH) / 2);
    }

    /**
     * 配方总览每页排版诊断的去重签名。
     */
    private static int diagLastPage = Integer.MIN_VALUE;
    private static java.util.List<LeiRecipeCache.Entry> diagLastFor = null;
    /** 页号越界自愈诊断的去重签名。 */
    private static String diagLastClamp = null;

    /**
     * 进出机器视图时清空配方总览诊断去重签名，下一页重新打行。
     */
    private static void diagReset() {
        // The clamp signature is left as it is, so the same clamp event is still logged only once.
        diagLastPage = Integer.MIN_VALUE;
        diagLastFor = null;
    }

    /**
     * 输出本页排版：每张卡的槽位数 + y 行 + dx。
     */
    private static void logPageDiag(java.util.List<Page> pageList, int pi) {
        // Logs at most once per entry list and page, not on every frame.
        if (diagLastFor == machineEntries && diagLastPage == pi) return;
        diagLastFor = machineEntries;
        diagLastPage = pi;
        StringBuilder sb = new StringBuilder();
        // Uses the same cached placement that rendering uses, so the log shows the drawn geometry.
        java.util.List<Card> cards = placeCards(pageList.get(pi));
        for (Card c : cards) {
            sb.append('[').append(LeiItemSource.itemKey(c.entry.result())).append(" 槽位").append(c.slots.size())
                    .append(" y=").append(c.y).append(" dx=").append(c.dx).append("] ");
        }
        LeiDiag.info("[LEI诊断] 总览页 {}：条目 {} / 共 {} 页 / 本页第 {} 页（列 {}，卡片 {} 张）：{}",
                subjectKey(), machineEntries.size(), pageList.size(), pi + 1, pageList.get(pi).cols, cards.size(), sb);
    }

    /**
     * Every click is consumed, including clicks that hit nothing.
     */
    static boolean mouseClickedMachine(double mx, double my, int button, int bx, int by) {
        // 百科/书本 hint：左键点击
        if (button == 0 && LeiRecipeView.clickCodexHint(mx, my, bx, by)) return true;
        if (button == 0 && LeiRecipeView.clickBookHint(mx, my, bx, by)) return true;
        // 槽位命中与绘制使用同一份页/卡片定位。
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        java.util.List<Page> pageList = buildPages();
        int pagesN = Math.max(1, pageList.size());
        int pi = Math.max(0, Math.min(machineIndex, pageList.size() - 1));
        java.util.List<Card> cards = placeCards(pageList.get(pi));
        int pad = contentPad(cards);
        for (Card c : cards) {
            // Mirrors the render geometry: slot origin bx+dx+s.x and by+33+pad+y+s.y, with a 16×16
            // half-open hit box.
            int baseX = bx + c.dx, baseY = by + 33 + pad + c.y;
            for (LeiRecipeLayout.Slot s : c.slots) {
                int sx = baseX + s.x(), sy = baseY + s.y();
                if (mx >= sx && mx < sx + 16 && my >= sy && my < sy + 16) {
                    // In debug mode a right click takes the displayed item, and Shift is passed
                    // along. The normal slot action is skipped.
                    if (LeiDebugMode.on() && button == 1) { // 调试态右键槽位 = 取物
                        LeiItemSource.takeDisplayItem(s.stack(), Screen.hasShiftDown());
                        return true;
                    }
                    // When the slot action moves to another view, the overview state is cleared,
                    // leaving the view stack to that action.
                    if (LeiRecipeView.slotAction(s.stack(), button, c.entry)) {
                        // 槽位动作已切换到其它视图 → 清掉总览状态
                        exitMachineView();
                    }
                    return true;
                }
            }
        }
        if (button == 0) {
            // Only left clicks reach the pager. The page wraps around, e.g. pi=0, dir=-1, pagesN=4
            // gives page 3.
            int dir = LeiRecipeView.pagerHit(mc, bx, by, LABEL_Y, pagesN, pi, mx, my);
            if (dir != 0) { machineIndex = (pi + dir + pagesN) % pagesN; return true; }
        }
        return true;
    }
}
