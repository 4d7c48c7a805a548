/*
 * Runs a two-pane tag editor: the left half lists items picked by the search text and filter
 * cards, and the right half shows the chosen item's read-only engine tags next to its player-layer
 * added tags and description, which can be edited. All state is static. render rebuilds the
 * hit-box lists every frame, and mouseClicked reads them, so a click acts on what the last frame
 * drew. The single search text in LeiSearchSession also serves as the input buffer: beginInput
 * sets the query aside and loads the field text, and commitInput or cancelInput puts the query
 * back. Each write goes out as a per-key operation through LeiMetaEditSync and requires LEI debug
 * mode.
 */
package com.brirotra.dondong.client.workshop;

import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.api.LeiTagKinds;
import com.brirotra.dondong.client.debug.LeiDebugMode;
import com.brirotra.dondong.client.lei.LeiAuthorityStore;
import com.brirotra.dondong.client.lei.LeiMetaBridge;
import com.brirotra.dondong.client.lei.LeiMetaEditSync;
import com.brirotra.dondong.client.lei.LeiMetaEngine;
import com.brirotra.dondong.client.panel.LeiGrid;
import com.brirotra.dondong.client.panel.LeiItemSource;
import com.brirotra.dondong.client.panel.LeiLayout;
import com.brirotra.dondong.client.panel.LeiRenderUtil;
import com.brirotra.dondong.client.panel.LeiSearch;
import com.brirotra.dondong.client.panel.LeiSearchBar;
import com.brirotra.dondong.client.panel.LeiSearchIndex;
import com.brirotra.dondong.client.panel.LeiSearchSession;
import com.brirotra.dondong.client.panel.LeiView;
import com.brirotra.dondong.client.panel.LeiViewRegistry;
import com.brirotra.dondong.client.panel.LeiViewStack;
import com.brirotra.dondong.lei.authority.LeiAuthority;
import com.brirotra.dondong.lei.data.ItemRef;
import com.brirotra.dondong.lei.data.MetaEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;

/**
 * 标签编辑视图：左半为选物品的格子，右半为所选物品的条目编辑卡（默认标签、新增标签、描述）。
 *
 * <p>默认标签只读，来自 {@link LeiMetaEngine}；新增标签与描述属于玩家层，读自 {@link LeiAuthority}，
 * 经 {@link LeiMetaEditSync} 写入。写操作需开启 LEI 调试模式。
 */
public final class LeiTagEditView {

	/**
	 * Prefix for every translation key this view builds; each key is K plus a suffix such as
	 * "desc" or "tags_title".
	 */
	private static final String K = "gui.lazy_enough_items.workshop.tags.";

	/** 描述最大长度（码点）。 */
	private static final int DESC_MAX = 300;
	/** 标签输入长度上限。 */
	private static final int TAG_MAX = 64;
	/** 搜索框输入长度上限。 */
	private static final int PLAIN_MAX = 128;
	/** 格子列表最多条目数。 */
	private static final int GRID_MAX = 300;

	// 编辑器行高、小标题高、区块标题高。
	private static final int ROW_H = 9, SUB_LABEL_H = 8, TITLE_H = 10;
	/**
	 * Each tag column shows TAG_ROWS rows when editGeom finds room for the full two-row layout,
	 * and one row otherwise; the description never gets fewer than DESC_MIN_ROWS rows.
	 */
	private static final int TAG_ROWS = 2, DESC_MIN_ROWS = 1;
	/** 格子右上"玩家层有改动"标记的尺寸与坐标。 */
	private static final int BADGE = 3, DOT_X0 = 1, DOT_Y0 = 3, DOT_X1 = 3, DOT_Y1 = 5;

	/** 删除标记宽度、标签文字最小宽度与输入文字最小宽度。 */
	private static final int MARK_W = 9, MIN_W = 6, EDIT_MIN_W = 4;

	/** 三动作卡：0=导入 1=导出 2=清除。 */
	private static final int ACT_IMPORT = 0, ACT_EXPORT = 1, ACT_RESET = 2, ACT_COUNT = 3;

	/** 输入光标闪烁周期与相位数。 */
	private static final long CARET_BLINK_MS = 500L;
	/**
	 * With a 500 ms period and 2 phases, the caret shows while currentTimeMillis()/500 is even, so
	 * it is visible for 500 ms and then hidden for 500 ms.
	 */
	private static final int CARET_BLINK_PHASES = 2;

	/**
	 * Tells what the shared search text holds right now: SEARCH means it is the item query; TAG
	 * and DESC mean it is an edit buffer whose query is parked in savedQuery.
	 */
	private enum Field { SEARCH, TAG, DESC }

	/**
	 * Pairs a grid stack with the ref computed once when gridItems builds the cache; the ref may
	 * be null, so the badge and selection checks test it first.
	 */
	private record GridItem(ItemStack stack, ItemRef ref) {}

	// —— 编辑状态 ——
	private static Field field = Field.SEARCH;
	/**
	 * The item query set aside while TAG or DESC editing borrows the search text; searchQuery()
	 * returns it so the grid keeps filtering by the real query during editing.
	 */
	private static String savedQuery = "";
	/** 打开时暂存的页级搜索文本，关闭时写回。 */
	private static String hubQuery = "";
	/**
	 * A count-1 copy of the clicked stack; EMPTY together with a null selectedRef means nothing is
	 * picked, and the editor pane then shows only the empty hint.
	 */
	private static ItemStack selected = ItemStack.EMPTY;
	private static ItemRef selectedRef = null;
	/**
	 * Grid scroll in whole rows; renderGrid clamps it each frame, so mouseScrolled only has to
	 * keep it from going below zero.
	 */
	private static int gridScroll = 0;
	/** 新增标签列 / 默认标签列的滚动行。 */
	private static int newScroll = 0;
	/**
	 * Scroll offset of the default-tag column in tag rows; it is clamped in renderDefaultTags and
	 * reset to 0 when the engine tags are rebuilt or a new item is selected.
	 */
	private static int defScroll = 0;
	/** 描述按显示行滚动（换行后行数可多于格数）。 */
	private static int descScroll = 0;
	/** 动作卡两步确认：-1=未待确认，否则为等待二次点击的动作。 */
	private static int armed = -1;

	// —— 原生标签缓存 ——
	/** 选中物品的原生标签（去重）；签名未变时不重算。 */
	private static List<String> engineTags = List.of();
	/**
	 * Key of the last engine-tag build (anchor key plus engine revision); an empty string forces a
	 * rebuild.
	 */
	private static String engineSig = "";

	// —— 本帧命中框（驱动点击，每帧重建）——
	private static final List<int[]> cellBoxes = new ArrayList<>();
	/**
	 * Parallel to cellBoxes: index i of each list describes the same cell. Boxes are {x0, y0, x1,
	 * y1} and are tested with inclusive edges by inside().
	 */
	private static final List<ItemStack> cellStacks = new ArrayList<>();
	private static final List<int[]> removeBoxes = new ArrayList<>();
	/**
	 * Tag text for each delete box at the same index in removeBoxes.
	 */
	private static final List<String> removePayload = new ArrayList<>();
	private static final List<int[]> readBoxes = new ArrayList<>();
	/**
	 * Tag text for each search box. Both the default and added tag rows add to this list; an added
	 * row's search box starts after its delete mark.
	 */
	private static final List<String> readPayload = new ArrayList<>();
	/**
	 * mouseScrolled receives no coordinates, so it uses the mouse position saved by the last
	 * render; -1 means nothing has been rendered yet.
	 */
	private static int lastMouseX = -1, lastMouseY = -1;
	/** 列界 x 与右卡各区纵坐标（缓存）：滚轮分区与描述命中据此定位。 */
	private static int lastSplitX = -1, lastDefTop = -1, lastNewTop = -1, lastNewRowY = -1,
			lastDescTop = -1, lastDescX = -1, lastDescW = 0, lastDescLineH = 7, lastDescRows = 1,
			lastDescLineCount = 1, lastDescBottom = -1;

	// —— 搜索结果缓存 ——
	private static String gridSig = "";
	/**
	 * The last built grid list, returned as long as gridSig still matches the current signature.
	 */
	private static List<GridItem> gridCache = List.of();

	private LeiTagEditView() {}

	/**
	 * Registers render, click, scroll and escape handlers for TAG_EDIT; each handler first checks
	 * isActive() before doing anything.
	 */
	public static void register() {
		LeiViewRegistry.register(LeiView.TAG_EDIT, LeiViewRegistry.ILeiView.of(
				LeiTagEditView::render, LeiTagEditView::mouseClicked, LeiTagEditView::mouseScrolled, LeiTagEditView::escape));
	}

	/**
	 * True only while TAG_EDIT is the view on top of LeiViewStack.
	 */
	public static boolean isActive() {
		return LeiViewStack.is(LeiView.TAG_EDIT);
	}

	/**
	 * Returns early when already open, so a second call cannot overwrite hubQuery with the
	 * editor's own search text.
	 */
	public static void open() {
		if (isActive()) return;
		// 页级搜索暂存；编辑页自身搜索从空起步，关闭时写回（见 close）。
		hubQuery = LeiSearchSession.searchText();
		field = Field.SEARCH;
		savedQuery = "";
		armed = -1;
		gridScroll = 0;
		newScroll = 0;
		defScroll = 0;
		// Clearing gridSig makes the first render rebuild the grid instead of reusing a list from
		// an earlier session.
		gridSig = "";
		LeiSearchSession.clearSearchTextAndCache();
		// 搜索框直接进入页面输入并获得焦点。
		LeiSearchSession.setPageInput(true);
		// The search box becomes page input right away, limited to PLAIN_MAX (128) characters, and
		// takes focus so typing starts at once.
		LeiSearchSession.setPageInputLimit(PLAIN_MAX);
		LeiSearchSession.setSearchFocused(true);
		// Pushed last, so the view becomes active only after its state has been reset.
		LeiViewStack.push(LeiView.TAG_EDIT);
	}

	/**
	 * Reverses open(): it drops any pending edit without writing it, restores plain single-line
	 * page input, and puts the hub query back.
	 */
	public static void close() {
		field = Field.SEARCH;
		savedQuery = "";
		armed = -1;
		LeiSearchSession.setSearchFocused(false);
		LeiSearchSession.setPageInput(false);
		LeiSearchSession.setPageInputLimit(PLAIN_MAX);
		LeiSearchSession.setPageInputMultiline(false);
		// 写回页级搜索；缓存一并清。
		LeiSearchSession.setSearchText(hubQuery);
		// The editor's own results are cached under its own query, so the cache is cleared after
		// the hub text is restored.
		LeiSearchSession.clearSearchCache();
		hubQuery = "";
		cellBoxes.clear();
		cellStacks.clear();
		removeBoxes.clear();
		removePayload.clear();
		readBoxes.clear();
		readPayload.clear();
		// Popping only when active lets close() be called safely from escape() or from outside.
		if (isActive()) LeiViewStack.pop();
	}

	// =================================================================================
	// 布局：内容区左右中分——左半物品格子，右半条目编辑卡；顶栏横排筛选卡与三动作卡。
	// =================================================================================

	/** 卡片行顶沿 y。 */
	private static int cardRowY() { return LeiLayout.hubCardRowY(); }
	/** 内容区顶沿。 */
	private static int frameTop() { return cardRowY() + 22 + 2; }
	/**
	 * Column top and bottom sit one pixel inside the content frame, so drawn cells and rows stay
	 * clear of the border.
	 */
	private static int colTop(int by) { return by + frameTop() + 1; }
	private static int colBottom(int by) { return by + LeiLayout.contentBottom() - 1; }
	/** 左右分界 x：内容区中线。 */
	private static int splitX(int bx) {
		// Worked example: if left is bx+10, right is bx+140, inner = 140-10-2 = 128, and the split
		// falls at bx+10+1+64 = bx+75. inner has a floor of 2, so a very narrow frame still yields
		// a split.
		int left = bx + LeiLayout.entryRowLeft();
		int right = bx + 141 - 1;
		int inner = Math.max(2, right - left - 2);
		return left + 1 + Math.round(inner * 0.50f);
	}

	/** 左半格子几何（格数随可见区变化，名称行在格下方）。 */
	private static int[] gridGeom(int bx, int by) {
		// Worked example with slot 16 and a name line of 6: pitchX 17, rowPitch 23; a span of 70
		// px gives cols = 71/17 = 4 and usedW = 4*16+3 = 67, and centerX places those 67 px in the
		// span. Cols and rows never drop below 1.
		int slot = LeiLayout.slotSize();
		int pitchX = slot + 1;
		int labelH = LeiLayout.cellNameLine(slot);
		int left = bx + LeiLayout.entryRowLeft() + 1, right = Math.max(left + slot, splitX(bx) - 1);
		int top = colTop(by) + TITLE_H, bottom = colBottom(by);
		int rowPitch = pitchX + labelH;
		int cols = Math.max(1, (right - left + 1) / Math.max(1, pitchX));
		int rows = Math.max(1, (bottom - top + 1) / Math.max(1, rowPitch));
		int usedW = cols * slot + (cols - 1) * 1, x0 = LeiLayout.centerX(left, right, usedW);
		// Index order callers rely on: 0 cols, 1 x0, 2 top, 3 rows, 4 rowPitch, 5 slot, 6 pitchX,
		// 7 labelH.
		return new int[] { cols, x0, top, rows, rowPitch, slot, pitchX, labelH };
	}

	/**
	 * 右半编辑卡几何。固定头 = 标题(10)+选中项(9)+默认(8+行)+新增(8+行)+新增行+描述(8+9)；
	 * 可见区装得下双排标签时每列 2 行，否则 1 行；剩余高度给描述（至少 1 行）。
	 */
	private static int[] editGeom(int bx, int by) {
		// The card is at least 24 px wide. With 2 tag rows, offsets from top are: name +10,
		// default label +20, default tags +28, added label +48, added tags +56, new row +75,
		// description label +86, description text +94.
		int x = splitX(bx) + 3, right = bx + LeiLayout.gridInnerRight(), w = Math.max(24, right - x);
		int top = colTop(by), bottom = colBottom(by), avail = bottom - top;
		int twoRowH = fixedHeight(TAG_ROWS);
		int tagRows = avail >= twoRowH ? TAG_ROWS : 1;
		int nameY = top + 10, defLabelY = nameY + ROW_H + 1, defTop = defLabelY + SUB_LABEL_H;
		int newLabelY = defTop + tagRows * ROW_H + 2, newTop = newLabelY + SUB_LABEL_H;
		int newRowY = newTop + tagRows * ROW_H + 1;
		int descLabelY = newRowY + ROW_H + 2, descTop = descLabelY + SUB_LABEL_H;
		int descRows = Math.max(DESC_MIN_ROWS, (bottom - descTop) / ROW_H);
		// Index order callers rely on: 0 x, 1 w, 2 nameY, 3 defLabelY, 4 defTop, 5 newLabelY, 6
		// newTop, 7 newRowY, 8 descLabelY, 9 descTop, 10 descRows, 11 tagRows.
		return new int[] { x, w, nameY, defLabelY, defTop, newLabelY, newTop, newRowY, descLabelY, descTop,
				descRows, tagRows };
	}

	/**
	 * Uses the same pieces that editGeom stacks: tagRows 2 gives 103 px and tagRows 1 gives 85 px,
	 * so two-row tag columns need at least 103 px of available height.
	 */
	private static int fixedHeight(int tagRows) {
		return 10 + 9 + 1 + SUB_LABEL_H + tagRows * ROW_H + 2 + SUB_LABEL_H + tagRows * ROW_H + 1
				+ ROW_H + 2 + SUB_LABEL_H + DESC_MIN_ROWS * ROW_H;
	}

	/**
	 * The add-tag row is an 11 px band (ROW_H + 2) that starts at newRowY (index 7) and spans the
	 * card width.
	 */
	private static boolean newRowHit(double mx, double my, int bx, int by) {
		int[] eg = editGeom(bx, by);
		return mx >= eg[0] && mx < eg[0] + eg[1] && my >= eg[7] && my < eg[7] + ROW_H + 2;
	}

	/**
	 * The description area runs from one pixel above its label down to the column bottom, so a
	 * click on the label also counts.
	 */
	private static boolean descRowHit(double mx, double my, int bx, int by) {
		int[] eg = editGeom(bx, by);
		return mx >= eg[0] && mx < eg[0] + eg[1] && my >= eg[8] - 1 && my < colBottom(by);
	}

	/**
	 * Inclusive on all four edges, unlike the half-open hover tests, so a box's right and bottom
	 * pixel still register a click.
	 */
	private static boolean inside(int[] a, double mx, double my) {
		return mx >= a[0] && mx <= a[2] && my >= a[1] && my <= a[3];
	}

	// =================================================================================
	// 渲染
	// =================================================================================

	private static void render(GuiGraphics g, Minecraft mc, int bx, int by, int mouseX, int mouseY) {
		// The saved mouse position is used later by mouseScrolled, which has no coordinates of its
		// own.
		if (!isActive()) return;
		lastMouseX = mouseX;
		lastMouseY = mouseY;
		// 输入框失焦时提交正在编辑的字段。
		if (field != Field.SEARCH && !LeiSearchSession.isSearchFocused()) commitInput();

		// 搜索状态画搜索栏（模板面板打开时只画面板）；编辑状态画标题栏。
		if (field == Field.SEARCH) {
			// In search state the normal search box is drawn, together with the template panel if
			// one is active.
			LeiSearchBar.renderSearchBox(g, mc, bx, by, mouseX, mouseY);
			// While a template panel covers the page, all hit lists are emptied so clicks cannot
			// reach cells or tags hidden under it.
			if (LeiSearch.renderActiveTemplate(g, mc, bx, by)) {
				cellBoxes.clear(); cellStacks.clear(); removeBoxes.clear(); removePayload.clear();
				readBoxes.clear(); readPayload.clear();
				return;
			}
		} else {
			// In edit state no search box is drawn, so the search bar's suggestions and selection
			// are cleared instead of being built from tag or description input.
			LeiSearchBar.suggestions.clear();
			LeiSearchBar.suggestSel = -1;
			LeiRenderUtil.renderTitleBar(g, mc, bx, by,
					Component.translatable(K + (field == Field.TAG ? "tags_title" : "desc")));
		}

		// 模组 / 维度筛选展开时只渲染展开列表。
		if (LeiGrid.modGroup().isExpanded()) {
			// Only the expanded filter list is drawn; the cards, grid and editor are skipped for
			// this frame.
			LeiGrid.modGroup().renderExpanded(g, mc, LeiGrid.modGroupItems(), mouseX, mouseY);
			return;
		}
		if (LeiGrid.dimGroup().isExpanded()) {
			LeiGrid.dimGroup().renderExpanded(g, mc, LeiGrid.dimGroupItems(), mouseX, mouseY);
			return;
		}

		// 顶栏：筛选卡 + 导入/导出/清除三动作卡。
		renderEntryCards(g, mc, bx, by, mouseX, mouseY);

		// 内容区底色、外框与中间分隔线。
		int fL = bx + LeiLayout.entryRowLeft(), fR = bx + 141 - 1;
		// The frame spans from entryRowLeft to bx+140, the same bounds splitX uses, so the divider
		// sits at the frame's middle.
		int fTop = by + frameTop(), fBottom = colBottom(by);
		int split = splitX(bx);
		// Saved for mouseScrolled, which sends the wheel to the grid or the editor depending on
		// which side of this x the mouse is on.
		lastSplitX = split;
		LeiRenderUtil.drawAreaBg(g, fL + 1, fTop, fR - fL - 2, fBottom - fTop);
		LeiRenderUtil.drawContentFrame(g, fL, fTop, fR, fBottom);
		// The one-pixel divider between the grid pane and the editor pane.
		g.fill(split, fTop + 1, split + 1, fBottom - 1, 0xFFFFFFFF);

		renderGrid(g, mc, bx, by, mouseX, mouseY);
		renderEditor(g, mc, bx, by, mouseX, mouseY);
	}

	/** 顶栏：模组/维度筛选卡 + 导入/导出/清除三动作卡，横排。 */
	private static void renderEntryCards(GuiGraphics g, Minecraft mc, int bx, int by, int mouseX, int mouseY) {
		// The five cards use hubCardX slots 0 through 4; action act sits in slot 2+act, and
		// cardsClicked uses the same numbering.
		int y = by + cardRowY();
		LeiGrid.modGroup().renderCollapsed(g, mc, bx + LeiLayout.hubCardX(0), y, LeiGrid.modGroupItems(),
				!LeiItemSource.selectedMods.isEmpty(), mouseX, mouseY);
		LeiGrid.dimGroup().renderCollapsed(g, mc, bx + LeiLayout.hubCardX(1), y, LeiGrid.dimGroupItems(),
				!LeiSearchIndex.ACTIVE_FILTERS.isEmpty(), mouseX, mouseY);
		renderActionCard(g, mc, bx + LeiLayout.hubCardX(2), y, ACT_IMPORT, new ItemStack(Items.HOPPER), mouseX, mouseY);
		renderActionCard(g, mc, bx + LeiLayout.hubCardX(3), y, ACT_EXPORT, new ItemStack(Items.WRITABLE_BOOK), mouseX,
				mouseY);
		renderActionCard(g, mc, bx + LeiLayout.hubCardX(4), y, ACT_RESET, new ItemStack(Items.STRUCTURE_VOID), mouseX,
				mouseY);
	}

	/** 单个动作卡（25×22）。 */
	private static void renderActionCard(GuiGraphics g, Minecraft mc, int x, int y, int act, ItemStack icon,
			int mouseX, int mouseY) {
		// Half-open 25×22 hover box; cardsClicked uses the same x range for clicks.
		boolean hover = mouseX >= x && mouseX < x + 25 && mouseY >= y
				&& mouseY < y + 22;
		// 导出不需写权限，导入/清除无写权限时置灰。
		boolean locked = act != ACT_EXPORT && !writeAllowed();
		// The label comes from actionKey, so import and clear show their confirm wording while
		// armed.
		Component name = Component.translatable(actionKey(act));
		LeiRenderUtil.renderModuleCard(g, mc, x, y, 25, 22, icon, name,
				Component.literal(""), hover, armed == act);
		if (locked) LeiRenderUtil.drawDisabled(g, x, y, 25, 22);
		if (hover) {
			List<Component> lines = new ArrayList<>();
			lines.add(name);
			// Tooltip branches: a locked card shows the permission line; clear shows its tip and a
			// confirm prompt; import and export show the format note and their own tip.
			if (locked) lines.add(Component.translatable("gui.lazy_enough_items.need_admin").withColor(0xFFB85C5C));
			else if (act == ACT_RESET) { // 清除需两步确认
				lines.add(Component.translatable(K + "clear_tip").withColor(0xFF4C4C60));
				lines.add(Component.translatable(K + "confirm_again").withColor(0xFF878FA5));
			}
			else {
				lines.add(Component.translatable(K + "export_format_hint").withColor(0xFF4C4C60)); // 格式说明
				lines.add(Component.translatable(tipKey(act)).withColor(0xFF878FA5)); // 动作
			}
			LeiRenderUtil.renderTooltip(g, mc, lines, mouseX, mouseY);
		}
	}

	/**
	 * Import and clear switch to their "_confirm" keys while armed; any act value other than
	 * import or export falls into the clear branch.
	 */
	private static String actionKey(int act) {
		return switch (act) {
			case ACT_IMPORT -> K + (armed == ACT_IMPORT ? "import_confirm" : "import");
			case ACT_EXPORT -> K + "export";
			default -> K + (armed == ACT_RESET ? "clear_confirm" : "clear");
		};
	}

	/**
	 * Any act value other than import or export maps to the clear tip.
	 */
	private static String tipKey(int act) {
		return switch (act) {
			case ACT_IMPORT -> K + "import_tip";
			case ACT_EXPORT -> K + "export_tip";
			default -> K + "clear_tip";
		};
	}

	/** 左半物品格子（格数随可见区变化，名称在格下方）。 */
	private static void renderGrid(GuiGraphics g, Minecraft mc, int bx, int by, int mouseX, int mouseY) {
		// Cell hit boxes are rebuilt from scratch each frame, so only the cells drawn now can be
		// clicked.
		cellBoxes.clear();
		cellStacks.clear();
		// The same left and right edges as gridGeom, used here for the region label and the
		// empty-list hint.
		int left = bx + LeiLayout.entryRowLeft() + 1, right = Math.max(left + LeiLayout.slotSize(), splitX(bx) - 1);
		LeiRenderUtil.renderRegionLabel(g, mc, Component.translatable(K + "pick_title"), left - 1, colTop(by));

		List<GridItem> items = gridItems();
		int[] gm = gridGeom(bx, by);
		int cols = gm[0], x0 = gm[1], top = gm[2], rows = gm[3], rowPitch = gm[4],
				slot = gm[5], pitchX = gm[6], labelH = gm[7];
		// With no items, the hint tells an empty browse apart from a search with no matches, using
		// the blank test on searchQuery().
		if (items.isEmpty()) {
			LeiRenderUtil.renderEmptyHint(g, mc, mouseX, mouseY, left, top, right, colBottom(by),
					Component.translatable(K + (searchQuery().isBlank() ? "empty_pick" : "empty_search")));
			return;
		}
		// Ceiling division: 10 items in 4 columns give 3 rows; with 2 rows visible, gridScroll can
		// go up to 1.
		int totalRows = (items.size() + cols - 1) / cols;
		// Clamps the scroll here because mouseScrolled only prevents negative values.
		gridScroll = Math.max(0, Math.min(gridScroll, Math.max(0, totalRows - rows)));
		Set<String> keys = metaKeys();
		// Starts at the first item of the top visible row; rel is the item's position within the
		// visible window.
		for (int i = gridScroll * cols; i < items.size(); i++) {
			int rel = i - gridScroll * cols;
			int r = rel / cols;
			int c = rel % cols;
			if (r >= rows) break;
			int gx = x0 + c * pitchX;
			int gy = top + r * rowPitch;
			// Later cells are never higher than this one, so breaking here stops at the first row
			// whose name line would overflow the column.
			if (gy + slot + labelH > colBottom(by)) break; // 名称行放不下则不画

			GridItem gi = items.get(i);
			boolean hover = mouseX >= gx && mouseX < gx + slot && mouseY >= gy && mouseY < gy + slot + labelH;
			LeiRenderUtil.renderNamedItemCell(g, mc, gx, gy, slot, LeiLayout.iconScale, gi.stack(), 0L, pitchX);
			// 玩家层有改动 = 格子右上小标记
			if (gi.ref() != null && keys.contains(gi.ref().key())) {
				// A 2×2 pixel mark just inside the cell's top-right corner.
				g.fill(gx + slot - BADGE, gy + 1, gx + slot - 1, gy + BADGE, 0xFF3E82AC);
			}
			// 已选中的格子描边
			if (gi.ref() != null && gi.ref().equals(selectedRef)) {
				LeiRenderUtil.drawSelectedFrame(g, gx, gy, slot, slot);
			}
			if (hover) {
				LeiRenderUtil.drawHoverFrame(g, gx, gy, slot, slot);
				renderCellTip(g, mc, gi, mouseX, mouseY);
			}
			// The click box covers the slot and its name line, like the hover test, but with
			// inclusive edges.
			cellBoxes.add(new int[] { gx, gy, gx + slot, gy + slot + labelH });
			cellStacks.add(gi.stack());
		}
	}

	/** 格子悬停：原版物品 tooltip + 玩家层标签/描述 + 选取提示。 */
	private static void renderCellTip(GuiGraphics g, Minecraft mc, GridItem gi, int mouseX, int mouseY) {
		// The vanilla tooltip lines come first, then the player-layer tags in blue, the
		// description lines, and finally the pick hint.
		List<Component> lines = new ArrayList<>(gi.stack().getTooltipLines(Item.TooltipContext.of(mc.level),
				mc.player, TooltipFlag.NORMAL));
		// entryOf returns null when the item has neither added tags nor a description, so no extra
		// lines are added.
		MetaEntry entry = entryOf(gi.ref());
		if (entry != null) {
			for (String t : entry.tags()) lines.add(Component.literal(t).withColor(0xFF3E82AC));
			for (String d : entry.desc()) lines.add(Component.literal(d).withColor(0xFF4C4C60));
		}
		lines.add(Component.translatable(K + "pick_tip").withColor(0xFF4C4C60));
		LeiRenderUtil.renderTooltip(g, mc, lines, mouseX, mouseY);
	}

	// 右半编辑卡：选中项 + 默认标签(只读) + 新增标签(玩家层) + 新增行 + 描述，各列独立滚动。
	private static void renderEditor(GuiGraphics g, Minecraft mc, int bx, int by, int mouseX, int mouseY) {
		// Delete and search boxes are rebuilt every frame; when nothing is selected they stay
		// empty, so no tag can be clicked.
		removeBoxes.clear();
		removePayload.clear();
		readBoxes.clear();
		readPayload.clear();
		// Must run before renderDefaultTags, which reads engineTags directly.
		refreshEngineTags();
		int[] eg = editGeom(bx, by);
		int x = eg[0], w = eg[1], nameY = eg[2], defLabelY = eg[3], defTop = eg[4], newLabelY = eg[5],
				newTop = eg[6], newRowY = eg[7], descLabelY = eg[8], descTop = eg[9], descRows = eg[10],
				tagRows = eg[11];
		// These positions are saved for mouseScrolled, which uses them to decide which column the
		// wheel scrolls.
		lastDefTop = defTop;
		lastNewTop = newTop;
		lastNewRowY = newRowY;
		lastDescTop = descTop;
		LeiRenderUtil.renderRegionLabel(g, mc, Component.translatable(K + "editor_title"), x - 2, colTop(by));

		// Without a selection, only a wrapped hint of up to 3 lines is drawn below the pane title.
		if (selectedRef == null || selected.isEmpty()) {
			drawWrapped(g, mc, Component.translatable(K + "empty_pick"), x, nameY, w, 0xFF878FA5,
					0.4f, 3);
			return;
		}
		// 选中项：物品名
		Component itemLine = Component.translatable(K + "field_item")
				.append(Component.literal(clip(mc, LeiMetaBridge.displayNameOf(selected), w, 0.4f)));
		// The item name is clipped to the card width at the 0.4 text scale.
		LeiRenderUtil.drawScaledText(g, mc, itemLine, x, nameY, 0xFF413F54, 0.4f);

		renderDefaultTags(g, mc, x, w, defLabelY, defTop, tagRows, mouseX, mouseY); // 只读、可搜
		// The player-layer entry is read once per frame and shared by the added-tag column and the
		// description.
		MetaEntry entry = entryOf(selectedRef);
		renderNewTags(g, mc, x, w, newLabelY, newTop, tagRows, mouseX, mouseY, entry); // 可删、可搜
		renderNewRow(g, mc, x, w, newRowY, mouseX, mouseY);
		renderDesc(g, mc, x, w, descLabelY, descTop, descRows, colBottom(by), mouseX, mouseY, entry); // 自动换行 + 滚动
	}

	/** 默认标签（只读）：来自 LeiMetaEngine，点击可搜不可写。 */
	private static void renderDefaultTags(GuiGraphics g, Minecraft mc, int x, int w, int labelY, int top, int rowsMax,
			int mouseX, int mouseY) {
		LeiRenderUtil.drawScaledText(g, mc, Component.translatable(K + "engine_title"), x, labelY, 0xFF4C4C60, 0.4f);

		if (engineTags.isEmpty()) {
			LeiRenderUtil.drawScaledText(g, mc, Component.translatable(K + "empty_default_tags"), x + 1, top, 0xFF878FA5, 0.4f);
			return;
		}
		// Keeps the window inside the list: 5 tags with 2 visible rows allow a scroll of 0 to 3.
		defScroll = Math.max(0, Math.min(defScroll, Math.max(0, engineTags.size() - rowsMax)));
		for (int i = defScroll; i < engineTags.size() && i < defScroll + rowsMax; i++) {
			int ty = top + (i - defScroll) * ROW_H;
			boolean hover = rowHover(x, w, ty, mouseX, mouseY);
			// The hover band runs from one pixel above the row to one pixel before the next row.
			if (hover) g.fill(x, ty - 1, x + w, ty + ROW_H - 1, 0x44ACE9FF);
			g.fill(x + 1, ty + 3, x + 3, ty + 5, hover ? 0xFF3E82AC : 0xFF878FA5); // 只读圆点
			// Text starts 9 px in, after the dot, and is clipped to the width left over, but never
			// to less than 6 px.
			LeiRenderUtil.drawScaledText(g, mc, Component.literal(clip(mc, engineTags.get(i), Math.max(6, w - 9), 0.4f)),
					x + 9, ty, hover ? 0xFF3E82AC : 0xFF4C4C60, 0.4f);
			// 点击只跳搜，不进入编辑。
			readBoxes.add(new int[] { x, ty - 1, x + w, ty + ROW_H - 1 });
			readPayload.add(engineTags.get(i));
			if (hover) LeiRenderUtil.renderTooltip(g, mc, List.of(Component.literal(engineTags.get(i)),
					Component.translatable(K + "engine_ro_tip").withColor(0xFF4C4C60),
					Component.translatable(K + "tag_search_tip").withColor(0xFF3E82AC)), mouseX, mouseY);
		}
	}

	/** 新增标签（玩家层）：左侧标记点击删除，标签文字点击跳搜。 */
	private static void renderNewTags(GuiGraphics g, Minecraft mc, int x, int w, int labelY, int top, int rowsMax,
			int mouseX, int mouseY, MetaEntry entry) {
		LeiRenderUtil.drawScaledText(g, mc, Component.translatable(K + "tags_title"), x, labelY, 0xFF4C4C60, 0.4f);

		// Copied so the loop works on a stable list taken from this frame's entry.
		List<String> tags = entry == null ? List.of() : new ArrayList<>(entry.tags());
		if (tags.isEmpty()) {
			LeiRenderUtil.drawScaledText(g, mc, Component.translatable(K + "empty_tags"), x + 1, top, 0xFF878FA5, 0.4f);
			return;
		}
		// The same clamp as the default column, applied to the added tags.
		newScroll = Math.max(0, Math.min(newScroll, Math.max(0, tags.size() - rowsMax)));
		for (int i = newScroll; i < tags.size() && i < newScroll + rowsMax; i++) {
			int ty = top + (i - newScroll) * ROW_H;
			boolean hover = rowHover(x, w, ty, mouseX, mouseY);
			if (hover) g.fill(x, ty - 1, x + w, ty + ROW_H - 1, 0x44ACE9FF);
			int markColor = hover ? 0xFFB85C5C : 0xFF878FA5;
			LeiRenderUtil.drawScaledText(g, mc, Component.translatable(K + "del"), x, ty, markColor, 0.45f); // ×
			LeiRenderUtil.drawScaledText(g, mc, Component.literal(clip(mc, tags.get(i), Math.max(6, w - 9), 0.4f)),
					x + 9, ty, 0xFF3E82AC, 0.4f);
			// The delete box is the first ROW_H (9) px and the search box starts at x+9; on that
			// shared pixel column the delete wins, because editorClicked tests removeBoxes first.
			removeBoxes.add(new int[] { x, ty - 1, x + ROW_H, ty + ROW_H - 1 });
			removePayload.add(tags.get(i));
			readBoxes.add(new int[] { x + ROW_H, ty - 1, x + w, ty + ROW_H - 1 });
			readPayload.add(tags.get(i));
			if (hover) LeiRenderUtil.renderTooltip(g, mc, List.of(Component.literal(tags.get(i)),
					Component.translatable(K + "tag_search_tip").withColor(0xFF3E82AC),
					Component.translatable(K + "del_tip").withColor(0xFFB85C5C)), mouseX, mouseY);
		}
	}

	/** 新增标签行：编辑时回显输入内容与光标。 */
	private static void renderNewRow(GuiGraphics g, Minecraft mc, int x, int w, int rowY, int mouseX, int mouseY) {
		// The hover band is one pixel taller than the hit band tested by newRowHit.
		boolean hover = mouseX >= x && mouseX < x + w && mouseY >= rowY - 1 && mouseY < rowY + ROW_H + 1;
		boolean editing = (field == Field.TAG);
		// Without write permission the label is drawn grey and the tooltip says admin rights are
		// needed.
		boolean locked = !writeAllowed();
		if (hover || editing) g.fill(x, rowY - 1, x + w, rowY + ROW_H + 1, 0x44ACE9FF);
		Component label = Component.translatable(K + "add_tag");
		int labelColor = locked ? 0xFF878FA5 : (hover || editing) ? 0xFF3E82AC : 0xFF5A6B85;
		LeiRenderUtil.drawScaledText(g, mc, label, x, rowY, labelColor, 0.4f);
		if (editing) {
			// Typed text starts after the scaled label width plus a 3 px gap; for example, a 50 px
			// label at 0.4 scale gives round(20) + 3 = 23.
			int labelW = Math.round(mc.font.width(label) * 0.4f) + 3;
			// The current buffer plus the blinking caret, clipped to the space left after the
			// label (at least 4 px).
			LeiRenderUtil.drawScaledText(g, mc, Component.literal(clip(mc,
					LeiSearchSession.searchText() + caret(), Math.max(4, w - labelW), 0.4f)),
					x + labelW, rowY, 0xFF413F54, 0.4f);
		} else if (hover) {
			List<Component> lines = new ArrayList<>();
			lines.add(Component.translatable(K + "add_tag_hint").withColor(0xFF4C4C60));
			if (locked) lines.add(Component.translatable("gui.lazy_enough_items.need_admin").withColor(0xFFB85C5C));
			else lines.add(Component.translatable(K + "tag_format_tip").withColor(0xFF878FA5));
			LeiRenderUtil.renderTooltip(g, mc, lines, mouseX, mouseY);
		}
	}

	/** 描述列（玩家层）：自动换行，按显示行滚动；编辑时显示光标。 */
	private static void renderDesc(GuiGraphics g, Minecraft mc, int x, int w, int labelY, int top, int rows,
			int frameBottom, int mouseX, int mouseY, MetaEntry entry) {
		// At this scale descLineH() always returns 7, which is smaller than the ROW_H that
		// editGeom used to count the rows.
		int lineH = descLineH();
		// Rows are counted in ROW_H by editGeom but drawn in lineH, so the bottom is clamped to
		// the frame edge.
		int bottom = Math.min(top + rows * lineH, frameBottom); // 不超出内容框
		boolean editing = (field == Field.DESC);
		boolean filled = entry != null && !entry.desc().isEmpty();
		// Hover covers the label and at least one line, even when the text area is empty.
		boolean hover = mouseX >= x && mouseX < x + w && mouseY >= labelY - 1
				&& mouseY < Math.max(bottom, top + lineH);
		LeiRenderUtil.drawScaledText(g, mc, Component.translatable(K + "desc"), x, labelY, 0xFF4C4C60, 0.4f);

		if (hover || editing) g.fill(x, top - 1, x + w, Math.max(bottom, top + lineH), 0x44ACE9FF);

		// 编辑中显示输入内容，否则显示已存描述；两者同一套换行。
		String text = editing ? LeiSearchSession.searchText() : (filled ? String.join(" ", entry.desc()) : "");
		// Wrapping is measured at unscaled font width, so the pane width is converted first with
		// descWrapW.
		List<int[]> ranges = wrapRanges(mc, text, descWrapW(mc, w));
		// Scrolling is counted in wrapped display lines, not in stored description lines.
		descScroll = Math.max(0, Math.min(descScroll, Math.max(0, ranges.size() - rows)));
		lastDescX = x;
		lastDescW = w;
		lastDescLineH = lineH;
		lastDescRows = rows;
		lastDescLineCount = ranges.size();
		// These values let descCaretAt and mouseScrolled rebuild this frame's layout without
		// access to the render arguments.
		lastDescBottom = Math.max(bottom, top + lineH);

		// Lines and the caret are drawn only for non-empty text.
		if (!text.isEmpty()) {
			for (int i = descScroll; i < ranges.size() && i < descScroll + rows; i++) {
				int[] rg = ranges.get(i);
				LeiRenderUtil.drawScaledText(g, mc, Component.literal(text.substring(rg[0], rg[1])), x, top + (i - descScroll) * lineH,
						(editing || filled) ? 0xFF413F54 : 0xFF878FA5, 0.4f);
			}
			// 描述光标：画在光标所在行，与输入框同频闪烁。
			if (editing && System.currentTimeMillis() / CARET_BLINK_MS % CARET_BLINK_PHASES == 0) {
				// The caret index is clamped into the text, in case the session's caret is past
				// its end.
				int caret = Math.max(0, Math.min(LeiSearchSession.pageInputCaret(), text.length()));
				int row = 0;
				// The first range holding the caret wins, so a caret on a wrap boundary goes at
				// the end of the upper line: with ranges {0,10} and {10,18}, caret 10 is on row 0.
				for (int i = 0; i < ranges.size(); i++) if (caret >= ranges.get(i)[0] && caret <= ranges.get(i)[1]) { row = i; break; }
				if (row >= descScroll && row < descScroll + rows) {
					// The x offset is the unscaled width from the row start to the caret, times
					// the snapped 0.4 scale, which is the scale the text itself is drawn at.
					int px = Math.round(mc.font.width(text.substring(ranges.get(row)[0], caret))
							* LeiRenderUtil.snappedScale(0.4f));
					LeiRenderUtil.drawScaledText(g, mc, Component.literal("|"), x + px, top + (row - descScroll) * lineH, 0xFF413F54, 0.4f);
				}
			}
		}
		// Tooltip only when not editing: it shows the stored lines or a hint, then the DESC_MAX
		// limit or the permission warning.
		if (hover && !editing) {
			List<Component> lines = new ArrayList<>();
			if (filled) for (String d : entry.desc()) lines.add(Component.literal(d));
			else lines.add(Component.translatable(K + "desc_hint").withColor(0xFF4C4C60));
			if (writeAllowed()) lines.add(Component.translatable(K + "desc_limit_tip", DESC_MAX).withColor(0xFF878FA5));
			else lines.add(Component.translatable("gui.lazy_enough_items.need_admin").withColor(0xFFB85C5C));
			LeiRenderUtil.renderTooltip(g, mc, lines, mouseX, mouseY);
		}
	}

	/** 描述行距：缩放后字高加 1，至少 7。 */
	private static int descLineH() {
		// round(9 × 0.4) + 1 = 5, which is below the floor, so the result is always 7.
		return Math.max(7, Math.round(9f * 0.4f) + 1);
	}

	/** 描述折行宽度（未缩放像素，抵消缩放）。 */
	private static int descWrapW(Minecraft mc, int w) {
		// Divides by the 0.4 draw scale so the wrap is measured at full font size: a 60 px pane
		// gives 150 unscaled px. Both the input and the result have a floor of 16.
		return Math.max(16, Math.round(Math.max(16, w) / Math.max(0.05f, 0.4f)));
	}

	/**
	 * 描述逐词换行：返回每行 {@code {起,止}} 的绝对下标区间，渲染、光标与点击定位共用。
	 * 逐字符测宽，超宽时在最近空格后折行，无空格则硬断。
	 */
	private static List<int[]> wrapRanges(Minecraft mc, String text, int wrapW) {
		// Empty or null text still gives one range {0,0}, so callers can always index row 0.
		List<int[]> out = new ArrayList<>();
		if (text == null || text.isEmpty()) {
			out.add(new int[] { 0, 0 });
			return out;
		}
		int lineStart = 0, lastSpace = -1, width = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int cw = mc.font.width(String.valueOf(c));
			// The i > lineStart test puts at least one character on each line, so a single
			// character wider than wrapW cannot cause an endless loop.
			if (width + cw > wrapW && i > lineStart) {
				// Example: for "ab cd", if "ab c" overflows, lastSpace is 2 and the line is {0,3}
				// ("ab "), and the next line starts at 3. With no space since lineStart, the line
				// breaks hard before character i.
				int end = lastSpace > lineStart ? lastSpace + 1 : i; // 有空格在词后折，否则硬断
				out.add(new int[] { lineStart, end });
				lineStart = end;
				lastSpace = -1;
				// Character i belongs to the new line, so the width is measured again from the new
				// line start through i.
				width = mc.font.width(text.substring(lineStart, i + 1));
			} else {
				width += cw;
				if (c == ' ') lastSpace = i;
			}
		}
		// The tail always ends at text.length(), so the ranges cover the whole text with no gaps.
		out.add(new int[] { lineStart, text.length() });
		return out;
	}

	/** 描述点击落点：(mx,my) → 文本下标。 */
	private static int descCaretAt(double mx, double my) {
		// Uses the width, top, line height and x saved by the last renderDesc, so it matches what
		// is on screen.
		Minecraft mc = Minecraft.getInstance();
		String text = LeiSearchSession.searchText();
		List<int[]> ranges = wrapRanges(mc, text, descWrapW(mc, lastDescW));
		// Example: a click 15 px below lastDescTop with line height 7 is row 2 of the window, plus
		// descScroll.
		int row = descScroll + Math.max(0, (int) ((my - lastDescTop) / Math.max(1, lastDescLineH)));
		// Clamped so clicks below the last line or above the first still land on a real row.
		row = Math.max(0, Math.min(ranges.size() - 1, row));
		int[] rg = ranges.get(row);
		int best = rg[0];
		// Walks the row's indexes, including its end, and keeps the last one whose left edge is
		// not right of the click; a click left of the text gives the row start.
		for (int i = rg[0]; i <= rg[1]; i++) {
			int px = Math.round(mc.font.width(text.substring(rg[0], i)) * LeiRenderUtil.snappedScale(0.4f));
			if (lastDescX + px > mx) break;
			best = i;
		}
		return best;
	}

	/**
	 * The same band as the hover fill in the tag rows, from one pixel above the row to one pixel
	 * before the next.
	 */
	private static boolean rowHover(int x, int w, int ty, int mouseX, int mouseY) {
		return mouseX >= x && mouseX < x + w && mouseY >= ty - 1 && mouseY < ty + ROW_H;
	}

	// =================================================================================
	// 输入 / 点击 / 滚轮
	// =================================================================================

	private static boolean mouseClicked(double mx, double my, int btn, int bx, int by) {
		if (!isActive()) return false;
		// Middle and other buttons are consumed so they do not reach whatever is behind this view.
		if (btn != 0 && btn != 1) return true; // 只认左右键，其余吞下

		// 点在新增行与描述区之外时，先提交正在编辑的内容。
		if (field != Field.SEARCH && !newRowHit(mx, my, bx, by) && !descRowHit(mx, my, bx, by)) commitInput();

		// 搜索框
		if (searchChromeClicked(mx, my, bx, by)) return true;
		// While a help panel is open, clicks are consumed and any armed action is cancelled.
		if (LeiSearchSession.anyHelpOpen()) { // 帮助面板打开时吞点击
			armed = -1;
			return true;
		}
		// 顶栏：筛选卡 / 三动作卡
		if (cardsClicked(mx, my, bx, by)) return true;
		// 右半编辑卡：删除 / 跳搜 / 进入输入 / 描述光标
		if (editorClicked(mx, my, bx, by)) {
			// Any click other than on an action card cancels a pending confirmation.
			armed = -1; // 非动作卡点击清除待确认
			return true;
		}
		// 左半格子选中
		if (gridClicked(mx, my, bx, by)) {
			armed = -1;
			return true;
		}
		// Even a click on empty space is consumed and cancels a pending confirmation.
		armed = -1;
		return true;
	}

	private static boolean searchChromeClicked(double mx, double my, int bx, int by) {
		// The search band is 14 px tall, starting 6 px below the panel top.
		int sy = by + 6;
		if (my < sy || my >= sy + 14) return false;
		// 编辑状态下点标题栏只提交输入。
		if (field != Field.SEARCH) {
			// In edit state the band shows a title bar, so a click there just saves the field.
			commitInput();
			return true;
		}
		// dx is measured from the search text start, which is the space the session's button and
		// segment bounds use.
		int dx = (int) (mx - (bx + 6 + 1));
		if (LeiSearchSession.clearBtnStart() >= 0 && dx >= LeiSearchSession.clearBtnStart()
				&& dx < LeiSearchSession.clearBtnEnd()) {
			// 清空按钮：清掉搜索文本与缓存。
			LeiSearchSession.clearSearchTextAndCache();
			// Clearing gridSig rebuilds the grid for the emptied query.
			gridSig = "";
			return true;
		}
		// 三个帮助分段，从右往左判定。
		for (int seg = 2; seg >= 0; seg--) {
			if (dx >= LeiSearchSession.helpSegStart(seg) && dx < LeiSearchSession.helpSegEnd(seg)) {
				LeiSearch.openTemplate(seg);
				return true;
			}
		}
		// A click anywhere else in the band focuses the search input.
		LeiSearchSession.setSearchFocused(true);
		return true;
	}

	/**
	 * 顶栏：筛选卡 + 三动作卡。导出直接执行；导入与清除需写权限，首击进入待确认，再击执行。
	 */
	private static boolean cardsClicked(double mx, double my, int bx, int by) {
		// An expanded filter list takes the click completely, whether it hits or not.
		if (LeiGrid.modGroup().isExpanded()) return LeiGrid.modGroup().clickExpanded(mx, my, LeiGrid.modGroupItems());
		if (LeiGrid.dimGroup().isExpanded()) return LeiGrid.dimGroup().clickExpanded(mx, my, LeiGrid.dimGroupItems());

		int y = by + cardRowY();
		// The card row is 22 px tall; clicks above or below it fall through to the editor and grid
		// tests.
		if (my < y || my >= y + 22) return false;
		if (LeiGrid.modGroup().clickCollapsed(mx, my, bx + LeiLayout.hubCardX(0), y, LeiGrid.modGroupItems())) {
			// A filter change invalidates the cached grid and scrolls back to the top.
			gridSig = "";
			gridScroll = 0;
			return true;
		}
		if (LeiGrid.dimGroup().clickCollapsed(mx, my, bx + LeiLayout.hubCardX(1), y, LeiGrid.dimGroupItems())) {
			gridSig = "";
			gridScroll = 0;
			return true;
		}
		// Action cards are 25 px wide, in slots hubCardX(2 + act).
		for (int act = 0; act < ACT_COUNT; act++) {
			int x = bx + LeiLayout.hubCardX(2 + act);
			if (mx < x || mx >= x + 25) continue;
			// Export runs at once. Without write permission, import and clear only show a toast.
			// Otherwise the first click arms the card and the next click on the same card runs it;
			// clicking the other card moves the arming to that card.
			if (act == ACT_EXPORT) doExport(); // 导出不需写权限
			else if (!writeAllowed()) denyWrite();
			else if (armed == act) { if (act == ACT_IMPORT) doImport(); else doReset(); }
			else { armed = act; LeiDebugUtil.toast(Component.translatable(K + "confirm_again")); }
			return true;
		}
		return false;
	}

	/** 右半编辑卡命中：删除标记 / 新增行 / 描述区 / 标签跳搜。 */
	private static boolean editorClicked(double mx, double my, int bx, int by) {
		// Delete boxes are tested before the search boxes because they share an edge with them.
		for (int i = 0; i < removeBoxes.size(); i++) {
			if (inside(removeBoxes.get(i), mx, my)) { removeTag(removePayload.get(i)); return true; }
		}
		// The add-tag row and the description need a selection; without one, clicks there fall
		// through to the tag search boxes.
		if (selectedRef != null && !selected.isEmpty()) {
			if (newRowHit(mx, my, bx, by)) { beginInput(Field.TAG); return true; }
			if (descRowHit(mx, my, bx, by)) {
				// While the description is already being edited, a click only moves the caret to
				// the clicked character.
				if (field == Field.DESC) {
					LeiSearchSession.setPageInputCaret(descCaretAt(mx, my));
					LeiSearchSession.setSearchFocused(true); // 光标移到点击处
				} else {
					// beginInput may refuse because of permissions, but the caret is set to the
					// end of the current text either way.
					beginInput(Field.DESC);
					LeiSearchSession.setPageInputCaret(LeiSearchSession.searchText().length());
				}
				return true;
			}
		}
		// Clicking a default or added tag's text runs a search for that tag.
		for (int i = 0; i < readBoxes.size(); i++) { // 点标签跳搜
			if (inside(readBoxes.get(i), mx, my)) { searchByTag(readPayload.get(i)); return true; }
		}
		return false;
	}

	/**
	 * A hit selects a copy of that cell's stack; selection replaces any earlier one.
	 */
	private static boolean gridClicked(double mx, double my, int bx, int by) {
		for (int i = 0; i < cellBoxes.size(); i++) {
			if (inside(cellBoxes.get(i), mx, my)) {
				// The stack comes from the same frame's list, so it is the cell that was drawn
				// under the click.
				select(cellStacks.get(i));
				return true;
			}
		}
		return false;
	}

	private static Boolean mouseScrolled(double delta, boolean ctrlDown) {
		// A zero delta returns false, so the wheel event is left for other handlers.
		if (!isActive() || delta == 0) return false;
		// Wheel up (positive delta) gives dir -1, which scrolls toward the top.
		int dir = -(int) Math.signum(delta);
		if (ctrlDown) {
			// Ctrl+wheel zooms the layout instead of scrolling.
			LeiLayout.zoomStep(dir);
			return Boolean.TRUE;
		}
		// 筛选展开时滚动交给展开列表。
		if (LeiGrid.modGroup().isExpanded()) return LeiGrid.modGroup().scrollExpanded(lastMouseX, lastMouseY, delta, false, LeiGrid.modGroupItems().size());
		if (LeiGrid.dimGroup().isExpanded()) return LeiGrid.dimGroup().scrollExpanded(lastMouseX, lastMouseY, delta, false, LeiGrid.dimGroupItems().size());
		// lastSplitX > 0 means a frame has been drawn. On the right, the mouse's y chooses the
		// default tags (from defTop to the added-tag label), the added tags (newTop to the add
		// row), or the description with one line of slack above and below; only the description is
		// clamped here, and the tag columns are clamped when drawn.
		if (lastSplitX > 0 && lastMouseX >= lastSplitX) {
			// 右半按鼠标所在区滚动：默认标签 / 新增标签 / 描述。
			if (lastMouseY >= lastDefTop && lastMouseY < lastNewTop - SUB_LABEL_H) defScroll = Math.max(0, defScroll + dir);
			else if (lastMouseY >= lastNewTop && lastMouseY < lastNewRowY) newScroll = Math.max(0, newScroll + dir);
			else if (lastDescBottom > 0 && lastMouseY >= lastDescTop - descLineH() && lastMouseY < lastDescBottom + descLineH())
				descScroll = Math.max(0, Math.min(Math.max(0, lastDescLineCount - lastDescRows), descScroll + dir));
		} else gridScroll = Math.max(0, gridScroll + dir);
		// Wheel events are consumed on both halves, even when nothing moves.
		return Boolean.TRUE;
	}

	private static boolean escape() {
		if (!isActive()) return false;
		// Esc 逐级退出：先收起筛选展开，再取消输入，再清除待确认，最后关闭视图。
		if (LeiGrid.modGroup().isExpanded() || LeiGrid.dimGroup().isExpanded()) {
			// Both groups are collapsed together, since either one being open triggers this step.
			LeiGrid.modGroup().collapse();
			LeiGrid.dimGroup().collapse();
			return true;
		}
		if (field != Field.SEARCH) {
			cancelInput();
			return true;
		}
		if (armed != -1) {
			armed = -1;
			return true;
		}
		// Only the last Esc, with nothing left to undo, closes the view.
		close();
		return true;
	}

	// =================================================================================
	// 选中 / 输入 / 写
	// =================================================================================

	private static void select(ItemStack stack) {
		// Null or empty stacks are ignored, so the current selection stays.
		if (stack == null || stack.isEmpty()) return;
		// The copy with count 1 keeps later changes to the grid's stack from reaching the
		// selection.
		selected = stack.copy();
		selected.setCount(1);
		selectedRef = LeiMetaBridge.refOf(selected);
		// All editor scrolls and any armed action are reset, so the new item's columns start at
		// the top.
		newScroll = 0; // 新条目从头显示
		defScroll = 0;
		descScroll = 0;
		armed = -1;
	}

	private static void beginInput(Field next) {
		// Without permission a toast is shown and field stays as it was.
		if (!writeAllowed()) {
			denyWrite();
			return;
		}
		if (selectedRef == null) {
			LeiDebugUtil.toast(Component.translatable(K + "empty_pick"));
			return;
		}
		// Coming back to the field being edited restores input mode and focus without reloading
		// the buffer, so typed text is kept.
		if (field == next) {
			// 已在编辑同一字段：只恢复输入焦点。
			LeiSearchSession.setPageInput(true);
			LeiSearchSession.setPageInputLimit(next == Field.DESC ? DESC_MAX : TAG_MAX);
			LeiSearchSession.setPageInputMultiline(next == Field.DESC);
			LeiSearchSession.setSearchFocused(true);
			return;
		}
		// Saving the old field puts the real query back into the search text, so savedQuery below
		// stores the query and not the other field's buffer.
		if (field != Field.SEARCH) commitInput(); // 切换字段先提交
		savedQuery = LeiSearchSession.searchText();
		field = next;
		LeiSearchSession.setPageInputLimit(next == Field.DESC ? DESC_MAX : TAG_MAX);
		LeiSearchSession.setPageInputMultiline(next == Field.DESC);
		// A description starts pre-filled with the stored text; a tag starts empty because each
		// commit adds one tag.
		LeiSearchSession.setSearchText(next == Field.DESC ? joinDesc() : "");
		LeiSearchSession.setPageInputCaret(LeiSearchSession.searchText().length()); // 光标置于末尾
		LeiSearchSession.setPageInput(true);
		LeiSearchSession.setSearchFocused(true);
		armed = -1;
	}

	private static void commitInput() {
		if (field == Field.SEARCH) return;
		Field was = field;
		// Trimmed once; both the tag path and the description path use this trimmed text.
		String text = LeiSearchSession.searchText().trim();
		// Field goes back to SEARCH before any write, so a rejected tag still ends editing.
		field = Field.SEARCH;
		LeiSearchSession.setPageInputLimit(PLAIN_MAX);
		LeiSearchSession.setPageInputMultiline(false);

		if (selectedRef != null) {
			if (was == Field.TAG) {
				// Example: " My-Tag " becomes "lei:my_tag". If nothing valid is left, the result
				// is empty and the tag_invalid toast is shown.
				String tag = normalizeTag(text);
				if (tag.isEmpty()) {
					LazyEnoughItems.LOGGER.info("[LEI诊断] 标签提交被拒（需「命名空间:路径」且只能用 a-z 0-9 _ /）：原文=「{}」", text);
					LeiDebugUtil.toast(Component.translatable(K + "tag_invalid"));
				} else if (!LeiTagKinds.isWellFormed(tag)) {
					// lei: 后必须是保留种类段。
					LazyEnoughItems.LOGGER.info("[LEI诊断] 标签提交被拒（lei: 后必须是保留种类段）：原文=「{}」", tag);
					LeiDebugUtil.toast(Component.translatable(K + "tag_kw_invalid",
							String.join(" / ", LeiTagKinds.kindSegments())));
				} else if (!LeiTagKinds.fitsAnchor(tag, selectedRef.type())) {
					// 标签种类须与锚点类型相符。
					LazyEnoughItems.LOGGER.info("[LEI诊断] 标签提交被拒（种类与锚点不同轴）：锚点={} 标签={}", selectedRef.key(), tag);
					LeiDebugUtil.toast(Component.translatable(K + "tag_kind_invalid",
							String.join(" / ", LeiTagKinds.allowedSegmentsFor(selectedRef.type()))));
				} else {
					// A tag that already exists is skipped without a message; otherwise the full
					// new list is diffed by writeEntry.
					List<String> tags = new ArrayList<>(currentTags());
					if (!tags.contains(tag)) { // 已有则不重复添加
						tags.add(tag);
						writeEntry(tags, currentDesc());
					}
				}
			} else {
				// Truncation counts code points, so a surrogate pair counts as one of the DESC_MAX
				// (300) and is never split.
				String desc = text.codePointCount(0, text.length()) > DESC_MAX
						? text.substring(0, text.offsetByCodePoints(0, DESC_MAX)) : text;
				// The log shows the anchor, the UTF-16 length and the first 40 code points.
				LazyEnoughItems.LOGGER.info("[LEI诊断] 描述提交：锚点={} 长度={} 前 40 字=「{}」",
						selectedRef.key(), desc.length(),
						desc.codePointCount(0, desc.length()) > 40
								? desc.substring(0, desc.offsetByCodePoints(0, 40)) : desc);
				// The description is saved as one line; an empty one becomes an empty list, and
				// writeEntry then sends desc_clear if text was stored before.
				writeEntry(currentTags(), desc.isEmpty() ? List.of() : List.of(desc));
			}
		}
		// The parked query is restored and the grid rebuilt, since the badges and tags may have
		// changed.
		LeiSearchSession.setSearchText(savedQuery);
		savedQuery = "";
		gridSig = "";
	}

	/**
	 * Drops the buffer without writing and restores the parked query.
	 */
	private static void cancelInput() {
		field = Field.SEARCH;
		LeiSearchSession.setPageInputLimit(PLAIN_MAX);
		LeiSearchSession.setPageInputMultiline(false);
		LeiSearchSession.setSearchText(savedQuery);
		savedQuery = "";
	}

	/** 点标签跳搜：{@code tag:} 前缀转为 {@code #} 搜索，其余加 {@code lei:} 前缀。 */
	private static void searchByTag(String tag) {
		if (tag == null || tag.isBlank()) return;
		field = Field.SEARCH;
		savedQuery = "";
		armed = -1;
		LeiSearchSession.setPageInputLimit(PLAIN_MAX);
		LeiSearchSession.setPageInputMultiline(false);
		// Example: "tag:minecraft:logs" becomes the search "#minecraft:logs", while
		// "minecraft:wood" becomes "lei:minecraft:wood".
		LeiSearchSession.setSearchText(tag.startsWith("tag:") ? "#" + tag.substring(4) : "lei:" + tag);
		// The search cache is cleared and the grid reset, so results for the new query show from
		// the top.
		LeiSearchSession.clearSearchCache();
		LeiSearchSession.setSearchFocused(true);
		gridSig = "";
		gridScroll = 0;
	}

	/** 从当前条目删去一个标签。 */
	private static void removeTag(String tag) {
		// A tag that is no longer present makes remove() return false, and nothing is sent.
		if (!writeAllowed()) { denyWrite(); return; }
		List<String> tags = new ArrayList<>(currentTags());
		if (tags.remove(tag)) writeEntry(tags, currentDesc());
	}

	/** 写操作需开启 LEI 调试模式。 */
	private static boolean writeAllowed() {
		// Write permission is simply whether LEI debug mode is on; import, clear, tag edits and
		// description edits all check it.
		return LeiDebugMode.on();
	}

	/** 提示无写权限。 */
	private static void denyWrite() {
		LeiDebugUtil.toast(Component.translatable("gui.lazy_enough_items.need_admin"));
	}

	/** 锚点的玩家层条目；无标签且无描述时为 null。 */
	private static MetaEntry entryOf(ItemRef ref) {
		// Builds a player-layer view of the anchor from the current authority's added tags and
		// description; the description is split into non-blank lines by descLines.
		if (ref == null) return null;
		LeiAuthority auth = LeiAuthorityStore.current();
		List<String> tags = auth.addedTagsOf(ref.key());
		String desc = auth.descOf(ref.key());
		// Null means "no player data", which callers use to skip badges, tooltip lines and stored
		// text.
		if (tags.isEmpty() && (desc == null || desc.isBlank())) return null;
		return new MetaEntry(ref, "", "", descLines(desc), new LinkedHashSet<>(tags),
				Map.of(), List.of(), List.of(), List.of(), 1, Set.of(MetaEntry.SourceKind.PLAYER));
	}

	private static List<String> currentTags() {
		MetaEntry entry = entryOf(selectedRef);
		// A fresh copy, so callers can add or remove entries without touching the entry.
		return entry == null ? List.of() : new ArrayList<>(entry.tags());
	}

	private static List<String> currentDesc() {
		MetaEntry entry = entryOf(selectedRef);
		return entry == null ? List.of() : new ArrayList<>(entry.desc());
	}

	private static String joinDesc() {
		// Stored lines are joined with " / " to pre-fill editing; lines "a" and "b" become "a /
		// b", which commitInput then saves as one line.
		return String.join(" / ", currentDesc());
	}

	private static List<String> descLines(String desc) {
		if (desc == null || desc.isBlank()) return List.of();
		List<String> out = new ArrayList<>();
		// Splits on any line break (\R) and drops lines that are blank after trimming.
		for (String line : desc.split("\\R")) {
			String t = line.trim();
			if (!t.isEmpty()) out.add(t);
		}
		return out;
	}

	/** 与权威层比对，逐项发送标签增删与描述改动。 */
	private static void writeEntry(List<String> tags, List<String> desc) {
		// Diffs against the authority instead of replacing: current [a, b] and new [b, c] send
		// tag_add c and tag_remove a, and nothing for b.
		if (selectedRef == null) return;
		String key = selectedRef.key();
		LeiAuthority auth = LeiAuthorityStore.current();
		List<String> current = auth.addedTagsOf(key);
		for (String tag : tags) {
			if (!current.contains(tag)) LeiMetaEditSync.send(key, "tag_add", tag);
		}
		for (String tag : current) {
			if (!tags.contains(tag)) LeiMetaEditSync.send(key, "tag_remove", tag);
		}
		// Description lines are joined with newlines and compared with the stored text (null
		// counts as empty); an op is sent only when they differ.
		String text = String.join("\n", desc).trim();
		String currentDesc = auth.descOf(key);
		if (!text.equals(currentDesc == null ? "" : currentDesc)) {
			// 空文本发送清除描述，否则写入描述。
			LeiMetaEditSync.send(key, text.isEmpty() ? "desc_clear" : "desc_set", text);
		}
		// Marks the badge set and the grid cache as stale, so they are rebuilt instead of
		// returning the earlier results.
		metaStamp = -1;     // 下次渲染重建格子标记
		gridSig = "";
	}

	/** tag 归一：小写、空格/连字符/点→下划线、剔除其他字符；无命名空间则补 {@code lei:}。 */
	private static String normalizeTag(String raw) {
		// Example: " Foo Bar.v2 " gives "foo_bar_v2" and then "lei:foo_bar_v2"; "Mod:Path/Sub"
		// keeps its colon as "mod:path/sub"; ":x/" is stripped to "x" and becomes "lei:x".
		if (raw == null || raw.isBlank()) return "";
		String s = raw.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_').replace('.', '_');
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '/' || c == ':') b.append(c);
		}
		String out = b.toString();
		while (out.startsWith("/") || out.startsWith(":")) out = out.substring(1);
		while (out.endsWith("/") || out.endsWith(":")) out = out.substring(0, out.length() - 1);
		if (out.isEmpty()) return "";
		if (out.indexOf(':') < 0) out = "lei:" + out; // 裸名补 lei 命名空间
		return out;
	}

	private static String searchQuery() {
		// During editing the search text holds the edit buffer, so the parked query is returned
		// instead.
		return field == Field.SEARCH ? LeiSearchSession.searchText() : savedQuery;
	}

	// =================================================================================
	// 数据：随搜索 / 筛选变化的结果缓存
	// =================================================================================

	private static List<GridItem> gridItems() {
		// The signature covers the query, the active filters, the selected mods, the nav choice
		// and refreshStamp()/10; any change rebuilds the list, and the stamp part changes once
		// every ten stamp units.
		String query = searchQuery();
		String sig = query + "|" + LeiSearchIndex.ACTIVE_FILTERS + "|" + LeiItemSource.selectedMods + "|"
				+ LeiItemSource.selectedNav + "|" + (LeiDebugUtil.refreshStamp() / 10);
		if (sig.equals(gridSig)) return gridCache;
		gridSig = sig;
		List<GridItem> out = new ArrayList<>();
		// A blank query browses the filtered list and any other query uses search hits; both stop
		// at GRID_MAX (300) items.
		if (query.isBlank()) {
			for (ItemStack stack : browseList()) {
				out.add(new GridItem(stack, LeiMetaBridge.refOf(stack)));
				if (out.size() >= GRID_MAX) break;
			}
		} else {
			for (LeiSearchSession.SearchHit hit : LeiSearchIndex.searchHits(query)) {
				// Hits with no item or an empty stack are skipped, so they do not use up the cap.
				if (hit.item() == null || hit.item().stack() == null || hit.item().stack().isEmpty()) continue;
				out.add(new GridItem(hit.item().stack(), LeiMetaBridge.refOf(hit.item().stack())));
				if (out.size() >= GRID_MAX) break;
			}
		}
		// Stored as an immutable copy, so renderGrid cannot change the cache.
		gridCache = List.copyOf(out);
		return gridCache;
	}

	private static List<ItemStack> browseList() {
		// 无任何筛选时用默认列表，否则用组合筛选结果。
		if (LeiItemSource.selectedNav == null && LeiItemSource.selectedMods.isEmpty() && LeiSearchIndex.ACTIVE_FILTERS.isEmpty()) {
			return LeiGrid.hubDefaultItems();
		}
		return LeiGrid.hubCombinedItems();
	}

	/**
	 * 刷新选中物品的原生标签：签名（锚点 + 引擎 revision）未变时直接返回；
	 * 否则从 {@code LeiMetaEngine.tagsOf} 重建去重列表。
	 */
	private static void refreshEngineTags() {
		// Without a selection the cache is emptied and its signature cleared, so the next
		// selection always rebuilds.
		if (selectedRef == null || selected.isEmpty()) {
			engineSig = "";
			engineTags = List.of();
			return;
		}
		// Rebuilds only when the anchor or the engine revision changes.
		String sig = selectedRef.key() + "|" + LeiMetaEngine.revision();
		if (sig.equals(engineSig)) return;
		engineSig = sig;
		List<String> out = new ArrayList<>();
		for (String tag : LeiMetaEngine.tagsOf(selected)) {
			// Drops null, blank and repeated tags and keeps the engine's order.
			if (tag != null && !tag.isBlank() && !out.contains(tag)) out.add(tag);
		}
		engineTags = out;
		// A rebuilt list may be shorter, so scrolling goes back to the top.
		defScroll = 0;
	}

	// 格子"有玩家层"标记所用的锚点集，随刷新计数更新
	private static int metaStamp = -1;
	/**
	 * Anchor keys that have player-layer patches; renderGrid checks each cell's ref key against
	 * this set.
	 */
	private static Set<String> metaKeys = Set.of();

	private static Set<String> metaKeys() {
		// The set is rebuilt when refreshStamp()/5 changes, or when a write resets metaStamp.
		int stamp = LeiDebugUtil.refreshStamp() / 5;
		if (stamp != metaStamp) {
			metaStamp = stamp;
			Set<String> out = new HashSet<>();
			// Collects the anchor of every patch in the current authority, with duplicates merged
			// by the set.
			for (LeiAuthority.MetaPatch p : LeiAuthorityStore.current().metaPatches()) out.add(p.anchor());
			metaKeys = out;
		}
		return metaKeys;
	}

	// =================================================================================
	// 三工具动作：导出/导入走剪贴板
	// =================================================================================

	/** 导出：权威层元数据 JSON 写入剪贴板。 */
	private static void doExport() {
		Minecraft mc = Minecraft.getInstance();
		String json = LeiAuthorityStore.current().metadataJson();
		// The clipboard is skipped without a keyboard handler, and a null export is written as an
		// empty string.
		if (mc.keyboardHandler != null) mc.keyboardHandler.setClipboard(json == null ? "" : json);
		// The toast reports the number of meta patches exported.
		LeiDebugUtil.toast(Component.translatable(K + "exported", LeiAuthorityStore.current().metaPatches().size()));
		armed = -1;
	}

	/** 导入：解析剪贴板，有条目时整包发送。 */
	private static void doImport() {
		// Checked again here, although cardsClicked already checks before calling.
		if (!writeAllowed()) { denyWrite(); return; }
		Minecraft mc = Minecraft.getInstance();
		String text = mc.keyboardHandler == null ? null : mc.keyboardHandler.getClipboard();
		armed = -1;
		// 剪贴板为空或解析不出条目则视为失败。
		int count = text == null || text.isBlank() ? 0 : LeiAuthority.parse(text).metaPatches().size();
		if (count == 0) { LeiDebugUtil.toast(Component.translatable(K + "import_fail")); return; }
		LeiMetaEditSync.send("", "import", text);
		// The badge and grid caches are marked stale, since the import may change any anchor.
		metaStamp = -1;
		gridSig = "";
		LeiDebugUtil.toast(Component.translatable(K + "imported", count));
	}

	/** 清除：请求清掉所选条目的全部玩家层改动。 */
	private static void doReset() {
		if (!writeAllowed()) { denyWrite(); return; }
		// Clear works only on the selected item and asks for a pick when nothing is selected.
		if (selectedRef == null) { LeiDebugUtil.toast(Component.translatable(K + "empty_pick")); return; }
		// One reset op per anchor; the editor's scroll positions are reset because its lists will
		// change.
		LeiMetaEditSync.send(selectedRef.key(), "reset", "");
		metaStamp = -1;
		gridSig = "";
		newScroll = 0;
		defScroll = 0;
		armed = -1;
		// The log names the anchor whose player-layer changes were requested to be cleared.
		LazyEnoughItems.LOGGER.info("[LEI诊断] 恢复默认：已请求清掉 {} 的权威层改动", selectedRef.key());
		LeiDebugUtil.toast(Component.translatable(K + "cleared"));
	}

	// =================================================================================
	// 光标 / 渲染小件
	// =================================================================================

	/** 输入光标（闪烁）。 */
	private static String caret() {
		// "_" in even 500 ms phases and nothing in odd ones, as in renderDesc.
		return System.currentTimeMillis() / CARET_BLINK_MS % CARET_BLINK_PHASES == 0 ? "_" : "";
	}

	private static String clip(Minecraft mc, String text, int widthPx, float scale) {
		// The width is divided by scale to get unscaled pixels: 40 px at 0.4 allows 100 unscaled
		// px; a null text counts as empty and the limit never drops below 4.
		return LeiRenderUtil.clipStyled(mc, Component.literal(text == null ? "" : text), Math.max(4,
				Math.round(widthPx / scale)));
	}

	/** 按缩放宽度折行绘制，最多 maxLines 行。 */
	private static void drawWrapped(GuiGraphics g, Minecraft mc, Component text, int x, int y, int maxW, int color,
			float scale, int maxLines) {
		// Draws nothing for null or empty text or a width of zero or less.
		if (text == null || text.getString().isEmpty() || maxW <= 0) return;
		int wrapW = Math.max(16, Math.round(maxW / scale));
		// The same line-height rule as descLineH, applied to the given scale.
		int lineH = Math.max(7, Math.round(9f * scale) + 1);
		int n = 0;
		for (FormattedCharSequence line : mc.font.split(text, wrapW)) {
			// Wrapped lines beyond maxLines are not drawn.
			if (n >= maxLines) break;
			LeiRenderUtil.drawScaledText(g, mc, line, x, y + n * lineH, color, scale);
			n++;
		}
	}

}
