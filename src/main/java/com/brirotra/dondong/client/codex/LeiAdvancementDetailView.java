/*
 * Draws a scrollable detail page for one advancement, which is looked up in the client's
 * advancement tree by the id held in static state. The page shows a large icon plate with the
 * chapter title and its completion, then optional sections in a fixed order: tags, description,
 * ancestor chain, requirements and visible children. open sets the subject and resets scrolling.
 * render rebuilds every section on each frame, spreads any spare height between the sections, and
 * records clickable rectangles in the parallel seg lists. mouseClicked tests those rectangles and
 * reopens the page on the chosen advancement. Scroll offset, clip band and content height are
 * static fields that render and mouseScrolled share.
 */
package com.brirotra.dondong.client.codex;

import com.brirotra.dondong.api.LeiTags;
import com.brirotra.dondong.client.panel.LeiLang;
import com.brirotra.dondong.client.panel.LeiRenderUtil;
import com.brirotra.dondong.client.panel.LeiTagAxes;
import com.brirotra.dondong.lei.data.ItemRef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.AdvancementRequirements;
import net.minecraft.advancements.AdvancementType;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * 进度详情页：顶部大图标与所属章节，下接类型标签、描述、依赖链、达成依据与子进度。
 * 正文统一字号并按行宽折行，内容超出可视带时可滚动；链段、子进度与章节名可点击跳转。
 */
public final class LeiAdvancementDetailView {

  private LeiAdvancementDetailView() {}

  /**
   * The plate is 26 pixels and the icon is drawn at x+3 scaled to 20 pixels, so the icon sits
   * centred with a 3-pixel margin on each side (3 + 20 + 3 = 26).
   */
  private static final int BIG_PLATE = 26;
  private static final int BIG_ICON = 20;
  private static final float BODY_SCALE = 0.4F;
  private static final int BODY_PITCH = 9;
  /**
   * Every on-screen width is font width times this snapped scale, not times BODY_SCALE.
   * Measurements then match what drawScaledText actually produces.
   */
  private static final float BODY_SNAP = LeiRenderUtil.snappedScale(BODY_SCALE);
  /**
   * The section kind ids only label entries in the kinds array. The order in which sections appear
   * comes from collectKinds, and KIND_COUNT sizes that array.
   */
  private static final int KIND_TAGS = 0;
  private static final int KIND_DESC = 1;
  private static final int KIND_CHAIN = 2;
  private static final int KIND_REQ = 3;
  private static final int KIND_KIDS = 4;
  private static final int KIND_COUNT = 5;
  /**
   * Caps the extra gap added before each section when the page has leftover height.
   */
  private static final int SPREAD_MAX = 9;
  private static final int CHILD_PLATE = 10;
  private static final int CHILD_ICON = 8;
  private static final int CHILD_ROW_H = 16;
  private static final int CHILD_TEXT_GAP = 2;
  private static final String CHAIN_SEP = " › ";
  private static final String CHAIN_ELLIPSIS = "…";
  /**
   * When the root is not pinned, only the last three chain segments are shown before any further
   * width-based dropping.
   */
  private static final int CHAIN_MAX = 3;
  private static final int LEGEND_H = 7;
  private static final int LEGEND_SWATCH = 6;
  private static final int LEGEND_SWATCH_GAP = 2;
  private static final int LEGEND_ITEM_GAP = 6;
  private static final int CENTER_DIV = 2;

  /**
   * Pixel offset subtracted from the hero plate's top. It is clamped in both render and
   * mouseScrolled so it stays within the content.
   */
  private static int scroll = 0;
  /**
   * The clip band is recomputed by render on each frame. The text and fits checks read it to skip
   * rows outside the band.
   */
  private static int clipTop = 0;
  private static int clipBottom = 0;
  /**
   * Set at the end of each render, so scrolling and the next frame's clamp use the height measured
   * on the previous frame.
   */
  private static int contentHeight = 0;

  /**
   * True only while a non-null subject is open. Both input handlers return false immediately when
   * it is false.
   */
  public static boolean active = false;
  private static String subjectId = null;

  /**
   * Parallel lists with one entry per clickable rectangle. Index i in each list describes the same
   * rectangle, and segId holds the target id with a "chain:" or "child:" prefix.
   */
  private static final List<Integer> segX = new ArrayList<>();
  private static final List<Integer> segY = new ArrayList<>();
  private static final List<Integer> segW = new ArrayList<>();
  private static final List<Integer> segH = new ArrayList<>();
  private static final List<String> segId = new ArrayList<>();

  /**
   * A null id deactivates the page. Scroll and contentHeight are reset so a newly opened
   * advancement starts at the top, including when mouseClicked navigates here.
   */
  public static void open(String id) {
    subjectId = id;
    active = id != null;
    scroll = 0;
    contentHeight = 0;
  }

  public static void close() {
    active = false;
    subjectId = null;
    // Clearing the hit lists keeps stale rectangles from the last frame from receiving clicks
    // after the page is closed.
    segX.clear(); segY.clear(); segW.clear(); segH.clear(); segId.clear();
  }

  /**
   * Returns null when there is no subject, no connection or advancement data, an unparseable id,
   * or an id missing from the tree. render then shows the empty hint.
   */
  private static AdvancementNode node() {
    if (subjectId == null) return null;
    Minecraft mc = Minecraft.getInstance();
    if (mc.getConnection() == null || mc.getConnection().getAdvancements() == null) return null;
    ResourceLocation rl = ResourceLocation.tryParse(subjectId);
    if (rl == null) return null;
    return mc.getConnection().getAdvancements().getTree().get(rl);
  }

  private static DisplayInfo disp(AdvancementNode n) {
    if (n == null || n.advancement() == null || n.advancement().display().isEmpty()) return null;
    DisplayInfo d = n.advancement().display().get();
    // A hidden display counts as no display. Hidden advancements therefore show the empty hint as
    // a subject, are skipped in the chain, and are walked through when collecting children.
    return d.isHidden() ? null : d;
  }

  private static int frameColor(AdvancementType type) {
    // Goal is gold, challenge is red, and every other type is green. These match the legend's
    // three swatches.
    return switch (type) {
      case GOAL -> 0xFFDAA520;
      case CHALLENGE -> 0xFFB85C5C;
      default -> 0xFF5A9E5A;
    };
  }

  private static List<AdvancementNode> visibleChildren(AdvancementNode n) {
    List<AdvancementNode> out = new ArrayList<>();
    // Children keep the order of n.children(). Each hidden child is replaced in place by its
    // visible descendants.
    if (n != null) for (AdvancementNode c : n.children()) walkVisible(c, out);
    return out;
  }

  /** 隐藏节点本身不列出，改为递归收集其下的可见后代。 */
  private static void walkVisible(AdvancementNode c, List<AdvancementNode> out) {
    if (disp(c) != null) {
      out.add(c);
      return;
    }
    // Example: a hidden child H with visible children A and B adds A then B at H's position. A
    // hidden leaf adds nothing.
    for (AdvancementNode g : c.children()) walkVisible(g, out);
  }

  /** 父节点起向上直到根（不含根）的可见祖先，按自根向下的顺序排列。 */
  private static List<AdvancementNode> chainOf(AdvancementNode n, AdvancementNode root) {
    List<AdvancementNode> out = new ArrayList<>();
    // The walk starts at the parent, so n itself is excluded, and it stops before root. Example:
    // root R, then A, hidden H, B and n gives [A, B] after the reverse.
    for (AdvancementNode p = n == null ? null : n.parent(); p != null && p != root; p = p.parent()) {
      if (disp(p) != null) out.add(p);
    }
    Collections.reverse(out);
    return out;
  }

  private static ItemStack dispIcon(DisplayInfo d) {
    // Falls back to a book when there is no display or its icon is empty, so plates never render a
    // blank item.
    return d == null || d.getIcon().isEmpty() ? new ItemStack(Items.BOOK) : d.getIcon();
  }

  private static String chainName(AdvancementNode n) {
    DisplayInfo d = disp(n);
    return d == null ? "" : d.getTitle().getString();
  }

  /** 只保留属于「类型 / 状态」轴的标签，并按该轴序排列。 */
  private static List<String> rowTags(Set<String> tags) {
    List<String> ordered = LeiCodexTagRow.orderedTags(tags);
    List<String> out = new ArrayList<>();
    // Two passes over the ordered tags put every "type" tag before any "state" tag, each keeping
    // its relative order. Tags of any other axis are dropped.
    for (String axis : new String[] {"type", "state"})
      for (String t : ordered)
        if (axis.equals(LeiTagAxes.axisOf(t))) out.add(t);
    return out;
  }

  /** 该进度在 {@link LeiTags#tagsOf} 中的 {@code lei:} 标签；出错时返回空集。 */
  private static Set<String> leiTags(String id) {
    if (id == null || id.isEmpty()) return Set.of();
    // Any Throwable from the tag lookup yields an empty set, so rendering continues without a tags
    // row.
    try {
      Set<String> out = new LinkedHashSet<>();
      // Advancements are keyed in the tag registry as "advancement:" plus the full id.
      for (String t : LeiTags.tagsOf(ItemRef.of("advancement:" + id)))
        if (t != null && t.startsWith("lei:")) out.add(t);
      return out;
    } catch (Throwable ignored) {
      return Set.of();
    }
  }

  /** 登记描述中的第一条非空描述；没有时退回显示信息自带的描述，再无则空。 */
  private static String firstDesc(String id, DisplayInfo d) {
    // A registered description wins over the display's own description. Lookup failures fall
    // through to the display description, and both are flattened to one line.
    try {
      if (id != null && !id.isEmpty())
        for (String line : LeiTags.descriptionsOf(ItemRef.of("advancement:" + id)))
          if (line != null && !line.isBlank()) return oneLine(line);
    } catch (Throwable ignored) {
    }
    return d == null ? "" : oneLine(d.getDescription().getString());
  }

  private static String oneLine(String s) {
    // Line breaks become spaces so wrap works on one continuous string.
    return s == null ? "" : s.replace('\n', ' ').replace('\r', ' ').trim();
  }

  private static String goalText(AdvancementNode n) {
    if (n == null || n.holder() == null || n.holder().id() == null) return "";
    // The language key is built from the id with ':' and '/' turned into '.'. For example,
    // "minecraft:story/mine_stone" becomes "...codex.goal.minecraft.story.mine_stone". A missing
    // key yields "", which selects the summary path.
    return LeiLang.getOr(
        "gui.lazy_enough_items.codex.goal." + n.holder().id().toString().replace(':', '.').replace('/', '.'), "");
  }

  /**
   * 多组条件时的完成计数（已有任一条件达成的组数 / 总组数），用原版
   * {@code advancements.progress} 模板；只有一组时返回空串。
   */
  private static String counterText(List<List<String>> groups) {
    if (groups.size() <= 1) return "";
    // With no progress data the completed set stays empty and the count is 0.
    AdvancementProgress p = LeiAdvancementTreeView.progress(subjectId);
    Set<String> done = new LinkedHashSet<>();
    if (p != null) for (String c : p.getCompletedCriteria()) done.add(c);
    // A group counts once if any of its alternatives is complete, which is why the inner loop
    // breaks. Example: groups [[a,b],[c]] with only b done gives j = 1, and the template receives
    // (1, 2).
    int j = 0;
    for (List<String> g : groups)
      if (g != null) {
        for (String alt : g)
          if (done.contains(alt)) {
            j++;
            break;
          }
      }
    return I18n.get("advancements.progress", j, groups.size());
  }

  /** 字体宽度；含 CJK 的文本按粗体测量。 */
  private static int drawnWidth(Minecraft mc, String s) {
    // Widths are in unscaled font units. CJK text is measured with the bold style applied.
    return mc.font.width(
        LeiLang.hasCjk(s) ? bold(Component.literal(s)) : Component.literal(s));
  }

  /** 按正文缩放后的像素宽。 */
  private static int pieceWidth(Minecraft mc, String s) {
    // Converts a font width to screen pixels with the snapped scale. For a snapped scale s, a
    // width of 50 becomes round(50·s).
    return Math.round(drawnWidth(mc, s) * BODY_SNAP);
  }

  /** 剪裁至 screenPx 缩放像素宽以内，再逐字收紧直到不溢出。 */
  private static String clip(Minecraft mc, String s, int screenPx, float snap) {
    // Turns screen pixels into font units by dividing by the scale. The input is floored at 8 and
    // the result at 4. Example: 40 pixels at scale 0.5 gives 80 units.
    int fontPx = Math.max(4, Math.round(Math.max(8, screenPx) / snap));
    String line = LeiRenderUtil.clipStyled(mc, Component.literal(s), fontPx);
    // Trims further from the end until drawnWidth fits, because clipStyled may measure
    // differently. At least one character is always kept.
    while (line.length() > 1 && drawnWidth(mc, line) > fontPx)
      line = line.substring(0, line.length() - 1);
    return line;
  }

  /** 逐字折行：首行宽 firstPx（给字段标签让位），其余行宽 restPx。 */
  private static List<String> wrap(String s, int firstPx, int restPx, Minecraft mc) {
    List<String> out = new ArrayList<>();
    // Splits by characters, not words. Each pass takes as much of the remaining text as fits in
    // the line width minus 2, and empty input gives an empty list.
    for (int i = 0; i < s.length(); ) {
      int px = out.isEmpty() ? firstPx : restPx;
      String line = clip(mc, s.substring(i), px - 2, BODY_SNAP);
      // Forces at least one character per line so the index always advances and the loop cannot
      // stall.
      if (line.isEmpty()) line = s.substring(i, i + 1);
      out.add(line);
      i += line.length();
    }
    return out;
  }

  /** 图例行 y：页面框下缘之上。 */
  private static int legendY(int by) {
    // The legend row sits LEGEND_H + 1 pixels above the page frame's bottom edge.
    return LeiCodexType.frameBottom(by) - LEGEND_H - 1;
  }

  /** 详情可视带下缘：不越过图例行。 */
  private static int bandBottom(int by) {
    // The band ends one pixel above the legend or at the codex bottom, whichever is higher, so
    // scrolled text never overlaps the legend.
    return Math.min(legendY(by) - 1, LeiCodexType.bottom(by));
  }

  private static int visibleHeight(int by) {
    return bandBottom(by) - LeiCodexType.top(by);
  }

  /** 正文排布的下限，与图例行保留间距。 */
  private static int listBottom(int by) {
    // Kept 3 pixels above the legend. It only bounds the slack used to spread section gaps.
    return legendY(by) - 3;
  }

  public static void render(GuiGraphics graphics, Minecraft mc, int bx, int by, int mouseX, int mouseY) {
    // Each draw helper appends fresh rectangles, so the lists must start empty on every frame.
    segX.clear(); segY.clear(); segW.clear(); segH.clear(); segId.clear();
    AdvancementNode n = node();
    DisplayInfo d = disp(n);
    LeiRenderUtil.renderTitleBar(graphics, mc, bx, by, d == null ? Component.empty() : d.getTitle());
    LeiCodexType.drawPageFrame(graphics, bx, by);
    int x = LeiCodexType.left(bx), right = LeiCodexType.right(bx);
    clipTop = LeiCodexType.top(by);
    clipBottom = bandBottom(by);
    // This clamp uses the content height measured on the previous frame.
    scroll = LeiCodexType.clampScroll(scroll, contentHeight, visibleHeight(by));
    // When nothing can be shown, the hit lists stay empty and contentHeight keeps its old value.
    if (d == null) {
      LeiRenderUtil.renderEmptyHint(graphics, mc, mouseX, mouseY, x, clipTop, right, clipBottom,
          Component.literal(I18n.get("gui.lazy_enough_items.codex.cat_empty")));
      return;
    }

    LeiAdvancementTreeView.ensureListening();
    Set<String> allTags = leiTags(subjectId);
    List<String> tags = rowTags(allTags);
    String descLabel = I18n.get("gui.lazy_enough_items.codex.vanilla.desc_label");
    String desc = firstDesc(subjectId, d);
    // The first description line is narrowed by the label's width because the label shares that
    // line.
    List<String> descLines = desc.isEmpty() ? List.of() : wrap(desc, right - x - labelSlot(mc, descLabel), right - x, mc);
    // 所属章节（根进度）及其完成度；根不可见时两行都留空。
    AdvancementNode root = n.root();
    DisplayInfo rd = root == null ? null : disp(root);
    boolean selfRoot = rd != null && root == n;
    // Index 0 gates the second subtitle line and is passed to the template second. Index 1 is
    // passed first.
    int[] chapter = rd == null ? new int[2] : LeiAdvancementTreeView.countVisibleDone(List.of(root), true);
    String heroLine1 = "", heroLine2 = "";
    if (rd != null) {
      heroLine1 = selfRoot
          ? I18n.get("gui.lazy_enough_items.codex.progress_hero_chapter")
          : rd.getTitle().getString();
      heroLine2 = chapter[0] > 0
          ? I18n.get("gui.lazy_enough_items.codex.progress_hero_done", chapter[1], chapter[0]) : "";
    }
    List<AdvancementNode> chain = chainOf(n, root);
    // 有目标文案时带「目标」标签并附计数，否则只显示条件摘要。
    String goal = goalText(n);
    // A null label selects the unlabelled requirement summary. Otherwise the goal text is shown
    // behind the label.
    String reqLabel = goal.isEmpty() ? null
        : I18n.get("gui.lazy_enough_items.codex.progress_goal");
    List<String> reqLines = reqLinesOf(n, goal, reqLabel, x, right, mc);
    List<AdvancementNode> kids = visibleChildren(n);
    // Stays null when there are no children. The children header then uses the plain count key.
    int[] kidDone = kids.isEmpty() ? null : LeiAdvancementTreeView.countVisibleDone(kids, false);

    // 空段不占位。
    int[] kinds = new int[KIND_COUNT];
    // The kinds array is filled compactly with non-empty sections only, and slot is how many were
    // added.
    int slot = collectKinds(kinds, tags, descLines, chain, reqLines, kids);

    // 可见带有剩余高度时，平均分到各段前间距（每段最多 SPREAD_MAX）。
    int heroTop = clipTop - scroll;
    // Spare height is measured against the lower of the clip band bottom and the list bottom.
    int limit = Math.min(clipBottom, listBottom(by));
    int natural = BIG_PLATE;
    // Children sit two to a row, so this is a ceiling division. For example, 5 children need 3
    // rows.
    int kidRows = (kids.size() + 1) / 2;
    for (int i = 0; i < slot; i++)
      natural += leadGap(i, kinds[i]) + blockHeight(kinds[i], descLines.size(), reqLines.size(), kidRows);
    // The natural height mirrors the loop below. Example: a slack of 20 over 3 sections adds 6
    // each, a slack of 50 adds the cap of 9, and overflowing content gets 0.
    int slack = limit - heroTop - natural;
    int extra = slot > 0 && slack > 0 ? Math.min(SPREAD_MAX, slack / slot) : 0;
    int y = heroTop;
    int pc = frameColor(d.getType());
    drawHeroPlate(graphics, x, y, pc, d);
    drawHeroSubtitle(graphics, mc, x + BIG_PLATE + 5, y, right, heroLine1, heroLine2,
        selfRoot ? null : root, mouseX, mouseY);
    y += BIG_PLATE;
    for (int i = 0; i < slot; i++) {
      // The extra gap is added before every section, the first included, so spare space is spread
      // evenly.
      y += leadGap(i, kinds[i]) + extra;
      switch (kinds[i]) {
        case KIND_TAGS -> {
          // Rows outside the band are skipped, but y always advances so the layout does not shift
          // while scrolling.
          if (LeiCodexType.fits(y, BODY_PITCH, clipTop, clipBottom)) {
            boolean hov = mouseX >= x && mouseX < right
                && mouseY >= y - 2 && mouseY < y + BODY_PITCH;
            LeiCodexTagRow.render(graphics, mc, x, y, tags, new LinkedHashSet<>(tags), right, mouseX, mouseY, hov,
                null);
          }
          y += BODY_PITCH;
        }
        case KIND_DESC -> y += drawField(graphics, mc, descLabel, descLines, x, y);
        case KIND_CHAIN -> {
          if (LeiCodexType.fits(y, BODY_PITCH, clipTop, clipBottom)) drawChainRow(graphics, mc, x, right, y, mouseX, mouseY, chain);
          y += BODY_PITCH;
        }
        case KIND_REQ -> {
          if (reqLabel == null) y += drawLines(graphics, mc, reqLines, x, y, 0xFF4C4C60);
          else y += drawField(graphics, mc, reqLabel, reqLines, x, y);
        }
        // The children section returns the new y, not a height, unlike the other cases.
        case KIND_KIDS -> y = drawKidsSection(graphics, mc, x, right, y, kids, kidDone, kidRows);
      }
    }
    // Recorded for the next frame's scroll clamp and for mouseScrolled.
    contentHeight = LeiCodexType.contentHeight(y, clipTop, scroll);
    drawLegend(graphics, mc, bx, by);
  }

  /**
   * 达成依据的行：无目标文案时为条件摘要（整行宽折行）；有目标文案时为
   * 目标句，多组条件时后接完成计数，首行给标签让位。
   */
  private static List<String> reqLinesOf(
      AdvancementNode n, String goal, String reqLabel, int x, int right, Minecraft mc) {
    // render only calls this once a display exists, so n and its advancement are non-null here.
    AdvancementRequirements req = n.advancement().requirements();
    List<List<String>> reqGroups = req == null ? List.of() : req.requirements();
    // The summary is built only when there is no goal text. With a goal, plain stays empty and is
    // unused.
    String plain = goal.isEmpty() ? reqSummary(reqGroups) : "";
    if (reqLabel == null)
      return plain.isEmpty() ? List.of() : wrap(plain, right - x, right - x, mc);
    String counter = counterText(reqGroups);
    // Two spaces separate the goal sentence from the completion counter.
    String body = counter.isEmpty() ? goal : goal + "  " + counter;
    return wrap(body, right - x - labelSlot(mc, reqLabel), right - x, mc);
  }

  /** 按固定顺序把非空段写入 {@code kinds}，返回段数。 */
  private static int collectKinds(
      int[] kinds, List<String> tags, List<String> descLines,
      List<AdvancementNode> chain, List<String> reqLines, List<AdvancementNode> kids) {
    // The order here (tags, description, chain, requirements, children) is the on-page order.
    // blockHeight and leadGap rely on the same kinds.
    int slot = 0;
    if (!tags.isEmpty()) kinds[slot++] = KIND_TAGS;
    if (!descLines.isEmpty()) kinds[slot++] = KIND_DESC;
    if (!chain.isEmpty()) kinds[slot++] = KIND_CHAIN;
    if (!reqLines.isEmpty()) kinds[slot++] = KIND_REQ;
    if (!kids.isEmpty()) kinds[slot++] = KIND_KIDS;
    return slot;
  }

  /** 大图标：框色描边 + 低透明填底 + 放大图标。 */
  private static void drawHeroPlate(GuiGraphics graphics, int x, int y, int pc, DisplayInfo d) {
    if (LeiCodexType.fits(y, BIG_PLATE, clipTop, clipBottom)) {
      graphics.fill(x, y, x + BIG_PLATE, y + BIG_PLATE, pc);
      // The inner fill keeps the frame's RGB at alpha 0x26, which leaves a one-pixel opaque border
      // in the frame colour.
      graphics.fill(x + 1, y + 1, x + BIG_PLATE - 1, y + BIG_PLATE - 1, 0x26000000 | (pc & 0x00FFFFFF));
      LeiRenderUtil.renderItemScaled(graphics, dispIcon(d), x + 3, y + 3, BIG_ICON / 16F);
    }
  }

  /** 子进度段：标题行 + 两列子项，返回段后的 y。 */
  private static int drawKidsSection(
      GuiGraphics graphics, Minecraft mc, int x, int right, int y,
      List<AdvancementNode> kids, int[] kidDone, int kidRows) {
    if (LeiCodexType.fits(y, BODY_PITCH, clipTop, clipBottom)) {
      Component head = kidDone == null
          ? Component.translatable("gui.lazy_enough_items.codex.progress_children", kids.size())
          : Component.translatable("gui.lazy_enough_items.codex.progress_children_done",
              kids.size(), kidDone[1]);
      // The header is drawn only if its row fits the band, but the rows below are placed from y
      // either way.
      text(graphics, mc, bold(head).withColor(0xFF4C4C60), x, y, 0xFF4C4C60, BODY_SCALE);
    }
    int rowsTop = y + BODY_PITCH;
    // Each column gets half the width. Integer division can leave one unused pixel at the right
    // edge.
    int colW = (right - x) / 2;
    for (int c = 0; c < kids.size(); c += 2) {
      // Even indexes go in the left column and odd ones in the right. Example: index 3 is drawn in
      // row 1 on the right, at rowsTop + 16.
      int cy = rowsTop + (c / 2) * CHILD_ROW_H;
      drawChild(graphics, mc, kids.get(c), x, cy, colW);
      if (c + 1 < kids.size()) drawChild(graphics, mc, kids.get(c + 1), x + colW, cy, colW);
    }
    // The returned y uses the full row count whether or not the rows were visible, matching
    // blockHeight.
    return rowsTop + kidRows * CHILD_ROW_H;
  }

  /** 段前间距：非首段的依赖链紧贴上一段，其余为 3。 */
  private static int leadGap(int i, int kind) {
    boolean line = kind == KIND_CHAIN;
    // A chain section that is not first sits flush under the previous section. Every other
    // section, and a chain that comes first, gets 3 pixels.
    return i != 0 && line ? 0 : 3;
  }

  /** 该段占用的高度。 */
  private static int blockHeight(int kind, int descLines, int reqLines, int kidRows) {
    // These heights must match how far each draw case advances y, or the spare-height split would
    // be wrong.
    return switch (kind) {
      case KIND_DESC -> descLines * BODY_PITCH;
      case KIND_REQ -> reqLines * BODY_PITCH;
      case KIND_KIDS -> BODY_PITCH + kidRows * CHILD_ROW_H;
      default -> BODY_PITCH;
    };
  }

  /** 条件摘要：单条件、任选其一或全部满足；没有条件时为空串。 */
  private static String reqSummary(List<List<String>> groups) {
    int total = 0;
    boolean choice = false;
    // total counts every criterion, and choice becomes true if any group offers alternatives.
    // Example: [[a],[b,c]] gives total 3 and the "any" text with (2, 3). [[a],[b]] gives the "all"
    // text with 2, and [[a]] gives the single text.
    for (List<String> g : groups) if (g != null) {
      total += g.size();
      choice |= g.size() > 1;
    }
    if (total == 0) return "";
    if (total == 1) return I18n.get("gui.lazy_enough_items.codex.progress_req_single");
    return choice
        ? I18n.get("gui.lazy_enough_items.codex.progress_req_any", groups.size(), total)
        : I18n.get("gui.lazy_enough_items.codex.progress_req_all", groups.size());
  }

  /** 字段标签占用的缩放宽度（含间距），即首行正文的缩进。 */
  private static int labelSlot(Minecraft mc, String label) {
    // The label's scaled width plus a 3-pixel gap. Both wrap and drawField use it so the first
    // line's indent matches.
    return Math.round(drawnWidth(mc, label) * BODY_SNAP) + 3;
  }

  /** 一段正文：首行前置标签，续行从左缘起。 */
  private static int drawField(
      GuiGraphics graphics, Minecraft mc, String label, List<String> lines, int x, int y) {
    int lw = labelSlot(mc, label);
    for (int i = 0; i < lines.size(); i++) {
      int ly = y + i * BODY_PITCH;
      if (i == 0) {
        text(graphics, mc, bold(Component.literal(label)).withColor(0xFF3E82AC), x, ly, 0xFF3E82AC, BODY_SCALE);
        text(graphics, mc, bold(Component.literal(lines.get(i))).withColor(0xFF413F54), x + lw, ly, 0xFF413F54, BODY_SCALE);
      } else {
        text(graphics, mc, bold(Component.literal(lines.get(i))).withColor(0xFF413F54), x, ly, 0xFF413F54, BODY_SCALE);
      }
    }
    // The height returned is the full line count, including lines skipped by the band check.
    return lines.size() * BODY_PITCH;
  }

  private static int drawLines(
      GuiGraphics graphics, Minecraft mc, List<String> lines, int x, int y, int color) {
    for (int i = 0; i < lines.size(); i++)
      text(graphics, mc, bold(Component.literal(lines.get(i))).withColor(color),
          x, y + i * BODY_PITCH, color, BODY_SCALE);
    return lines.size() * BODY_PITCH;
  }

  /** 依赖链行：标签 + 单行链，悬停链段时显示提示。 */
  private static void drawChainRow(
      GuiGraphics graphics, Minecraft mc, int x, int right, int y, int mouseX, int mouseY,
      List<AdvancementNode> chain) {
    String label = I18n.get("gui.lazy_enough_items.codex.progress_chain");
    // The chain starts after the label plus a 2-pixel gap. The chain is drawn with the root
    // unpinned and no completed colouring.
    int labelW = pieceWidth(mc, label) + CHILD_TEXT_GAP;
    text(graphics, mc, bold(Component.literal(label)).withColor(0xFF4C4C60), x, y, 0xFF4C4C60, BODY_SCALE);
    if (drawChainText(graphics, mc, x + labelW, right, y, BODY_PITCH, chain, false, false, mouseX, mouseY))
      LeiRenderUtil.renderTooltip(graphics, mc,
          Component.translatable("gui.lazy_enough_items.codex.progress_chain_tip"), mouseX, mouseY);
  }

  /**
   * 单行绘制链段，不换行：放不下时从前端丢段并以省略号代替，仍不够再剪裁
   * 根段或末段的名字。返回是否有段处于悬停。
   */
  private static boolean drawChainText(
      GuiGraphics graphics, Minecraft mc, int x, int right, int y, int rowH,
      List<AdvancementNode> chain, boolean keepRoot, boolean doneLast, int mouseX, int mouseY) {
    // The plate is one pixel shorter than the row, capped at CHILD_PLATE. With BODY_PITCH 9 it is
    // 8.
    int plate = Math.min(CHILD_PLATE, rowH - 1);
    int budget = right - 2 - x;
    // When there are fewer than plate + 12 pixels, nothing is drawn and there is no hover.
    if (chain.isEmpty() || budget < plate + 12) return false;
    int sepW = pieceWidth(mc, CHAIN_SEP);
    int ellW = pieceWidth(mc, CHAIN_ELLIPSIS);
    int n = chain.size();
    int last = n - 1;
    int mid0 = keepRoot ? 1 : 0; // 可丢弃段的下标下界
    int[] w = new int[n];
    String[] names = new String[n];
    for (int i = 0; i < n; i++) {
      names[i] = chainName(chain.get(i));
      // Each segment's width is its plate, a one-pixel gap and the scaled name.
      w[i] = plate + 1 + pieceWidth(mc, names[i]);
    }
    // 不保留根时最多显示末尾 CHAIN_MAX 段；仍超宽则继续从前端丢段。
    int lead = !keepRoot && n > CHAIN_MAX ? n - CHAIN_MAX : mid0;
    while (lead < last && chainWidth(w, sepW, ellW, lead, mid0, lead > mid0) > budget) lead++;
    boolean dropped = lead > mid0;
    int tailW = 0;
    for (int i = lead; i < n; i++) tailW += (i > lead ? sepW : 0) + w[i];
    // With a pinned root, if root, ellipsis and tail overflow but root and tail alone fit, the
    // ellipsis is omitted to save space.
    if (keepRoot && dropped && w[0] + sepW + ellW + sepW + tailW > budget)
      dropped = w[0] + sepW + tailW > budget;
    if (keepRoot && n > 1) {
      // 根段只能用尾部和分隔符剩下的宽度。
      int widowReserve = dropped ? ellW + 2 * sepW : sepW;
      int rootRoom = budget - widowReserve - tailW;
      if (w[0] > rootRoom) {
        // clipSeg returns "" below 10 pixels, so the root may show only its plate.
        names[0] = clipSeg(mc, names[0], rootRoom - plate - 1);
        w[0] = plate + 1 + pieceWidth(mc, names[0]);
      }
    }
    // 仍超宽时剪裁末段；再不够则只显示末段。
    int used = chainWidth(w, sepW, ellW, lead, mid0, dropped);
    if (used > budget) {
      // The last name is clipped to whatever the other pieces leave.
      names[last] = clipSeg(mc, names[last], budget - (used - w[last]) - plate - 1);
      w[last] = plate + 1 + pieceWidth(mc, names[last]);
      if (chainWidth(w, sepW, ellW, lead, mid0, dropped) > budget) {
        // If the chain still overflows, it falls back to the last segment alone: no root, no
        // ellipsis, and the name clipped to the whole budget.
        names[last] = clipSeg(mc, names[last], budget - plate - 5);
        w[last] = plate + 1 + pieceWidth(mc, names[last]);
        keepRoot = false;
        dropped = false;
        lead = last;
      }
    }
    int px = x;
    boolean firstDraw = true;
    boolean hovered = false;
    if (keepRoot) {
      hovered |= drawChainSeg(graphics, mc, chain.get(0), names[0], px, y, rowH, plate,
          w[0], n == 1 && doneLast ? 0xFF5A9E5A : 0xFF3E82AC, x, 0, sepW, mouseX, mouseY);
      px += w[0]; firstDraw = false;
    }
    if (dropped) {
      // Separators are drawn only between pieces, never before the first drawn piece.
      if (!firstDraw) px = drawChainSep(graphics, mc, px, y, sepW);
      text(graphics, mc, bold(Component.literal(CHAIN_ELLIPSIS)).withColor(0xFF878FA5),
          px, y, 0xFF878FA5, BODY_SCALE);
      px += ellW; firstDraw = false;
    }
    for (int i = lead; i < n; i++) {
      if (!firstDraw) px = drawChainSep(graphics, mc, px, y, sepW);
      int color = i == last && doneLast ? 0xFF5A9E5A : 0xFF3E82AC;
      // 热区向两侧各延伸半个分隔符，末段右侧只延伸半个。
      hovered |= drawChainSeg(graphics, mc, chain.get(i), names[i], px, y, rowH, plate,
          w[i], color, x,
          firstDraw ? 0 : sepW / 2, i == last ? sepW / 2 : sepW, mouseX, mouseY);
      px += w[i]; firstDraw = false;
    }
    return hovered;
  }

  /** 可用宽度过窄时返回空名，不显示残字。 */
  private static String clipSeg(Minecraft mc, String s, int screenPx) {
    return screenPx < 10 ? "" : clip(mc, s, screenPx, BODY_SNAP);
  }

  /** 链按给定布局（可选根段、可选省略号、lead 起的尾段）所占的总宽。 */
  private static int chainWidth(int[] w, int sepW, int ellW, int lead, int mid0, boolean dropped) {
    int total = 0;
    boolean seen = false;
    // mid0 == 1 means the root is included. Example: w=[20,30,25], sep 6, ellipsis 4, lead 2, with
    // the root and ellipsis gives 20 + (6+4) + (6+25) = 61.
    if (mid0 == 1) { total += w[0]; seen = true; }
    if (dropped) { total += ellW + (seen ? sepW : 0); seen = true; }
    for (int i = lead; i < w.length; i++) { total += (seen ? sepW : 0) + w[i]; seen = true; }
    return total;
  }

  private static int drawChainSep(GuiGraphics graphics, Minecraft mc, int px, int y, int sepW) {
    text(graphics, mc, bold(Component.literal(CHAIN_SEP)).withColor(0xFF878FA5),
        px, y, 0xFF878FA5, BODY_SCALE);
    // Returns the x just past the separator so callers can continue from there.
    return px + sepW;
  }

  /**
   * 一个链段：小图标块 + 名字，并登记为可点击热区（段宽加左右延伸，左缘不小于
   * minX）。返回该段是否处于悬停。
   */
  private static boolean drawChainSeg(
      GuiGraphics graphics, Minecraft mc, AdvancementNode a, String name,
      int px, int y, int rowH, int plate, int w,
      int color, int minX, int leftPad, int rightPad, int mouseX, int mouseY) {
    DisplayInfo d = disp(a);
    int pc = d == null ? 0xFF413F54 : frameColor(d.getType());
    // The plate is centred vertically in the row. The name below is centred using the scaled
    // 9-pixel line height.
    int plateY = y + (rowH - plate) / 2;
    graphics.fill(px, plateY, px + plate, plateY + plate, pc);
    graphics.fill(px + 1, plateY + 1, px + plate - 1, plateY + plate - 1, 0x33000000 | (pc & 0x00FFFFFF));
    LeiRenderUtil.renderItemScaled(graphics, dispIcon(d), px + 1, plateY + 1, (plate - 2) / 16F);
    // The hit rectangle's left edge is clamped to minX so a padded segment never reaches left of
    // the chain's start.
    int hitX = Math.max(minX, px - leftPad);
    int hitW = w + leftPad + rightPad;
    boolean hov = mouseX >= hitX && mouseX < hitX + hitW
        && mouseY >= y && mouseY < y + rowH;
    text(graphics, mc, bold(Component.literal(name)).withColor(hov ? 0xFF5A9E5A : color),
        px + plate + 1, y + (rowH - Math.round(9 * BODY_SNAP)) / 2, hov ? 0xFF5A9E5A : color, BODY_SCALE);
    segX.add(hitX);
    segY.add(y);
    segW.add(hitW);
    segH.add(rowH);
    // Neighbouring hit areas can overlap by part of a separator. mouseClicked takes the first
    // registered match.
    segId.add("chain:" + a.holder().id());
    return hov;
  }

  /** 一个子进度：小图标块 + 剪裁到列宽的名字，整格登记为可点击热区。 */
  private static void drawChild(
      GuiGraphics graphics, Minecraft mc, AdvancementNode ck, int rx, int cy, int colW) {
    DisplayInfo cd = disp(ck);
    // Hidden children and rows outside the band draw nothing and register no hit area.
    if (cd != null && LeiCodexType.fits(cy, CHILD_ROW_H, clipTop, clipBottom)) {
      int cpc = frameColor(cd.getType());
      int plateY = cy + (CHILD_ROW_H - CHILD_PLATE) / 2;
      graphics.fill(rx, plateY, rx + CHILD_PLATE, plateY + CHILD_PLATE, cpc);
      graphics.fill(rx + 1, plateY + 1, rx + CHILD_PLATE - 1, plateY + CHILD_PLATE - 1, 0x33000000 | (cpc & 0x00FFFFFF));
      LeiRenderUtil.renderItemScaled(graphics, dispIcon(cd), rx + 1, plateY + 1, (CHILD_PLATE - 2) / 16F);
      // 名字剪裁到本列去掉图标与间距后的宽度，不越入邻列。
      String cn = clip(mc, cd.getTitle().getString(), colW - CHILD_PLATE - CHILD_TEXT_GAP - 2, BODY_SNAP);
      LeiRenderUtil.drawScaledText(graphics, mc, bold(Component.literal(cn)).withColor(0xFF3E82AC),
          rx + CHILD_PLATE + CHILD_TEXT_GAP, cy + (CHILD_ROW_H - Math.round(9 * BODY_SNAP)) / 2, 0xFF413F54, BODY_SCALE);
      segX.add(rx);
      segY.add(cy);
      segW.add(colW);
      segH.add(CHILD_ROW_H);
      // The whole column cell is clickable, not just the icon and name.
      segId.add("child:" + ck.holder().id());
      return;
    }
  }

  /**
   * 大图标右侧的两行：章节名与章节完成度。root 非空时整块可点击，跳转到根进度，
   * 悬停时变色并显示提示。
   */
  private static void drawHeroSubtitle(
      GuiGraphics graphics, Minecraft mc, int left, int top, int right,
      String line1, String line2, AdvancementNode root, int mouseX, int mouseY) {
    // Both lines are empty only when the root has no visible display. Nothing is drawn or
    // registered then.
    if (line1.isEmpty() && line2.isEmpty()) return;
    int budget = right - left - CHILD_TEXT_GAP;
    int y1 = top + 4, y2 = y1 + BODY_PITCH;
    boolean clickable = root != null;
    // The hover area covers everything right of the plate at the plate's height, matching the
    // registered rectangle below.
    boolean hov = clickable && mouseX >= left && mouseX < right
        && mouseY >= top && mouseY < top + BIG_PLATE;
    // Clickable text is blue, or green while hovered. Non-clickable text uses the dark body
    // colour.
    int c1 = clickable ? (hov ? 0xFF5A9E5A : 0xFF3E82AC) : 0xFF413F54;
    text(graphics, mc, bold(Component.literal(clip(mc, line1, budget, BODY_SNAP))).withColor(c1),
        left, y1, c1, BODY_SCALE);
    if (!line2.isEmpty())
      text(graphics, mc, bold(Component.literal(clip(mc, line2, budget, BODY_SNAP)))
          .withColor(0xFF4C4C60), left, y2, 0xFF4C4C60, BODY_SCALE);
    if (!clickable) return;
    if (hov) LeiRenderUtil.renderTooltip(graphics, mc,
        Component.translatable("gui.lazy_enough_items.codex.tree_hint_leaf"), mouseX, mouseY);
    segX.add(left);
    segY.add(top);
    segW.add(right - left);
    segH.add(BIG_PLATE);
    // Uses the "chain:" prefix so a click navigates to the root the same way as a chain segment.
    segId.add("chain:" + root.holder().id());
  }

  /** 图例：三种框类型的色块 + 名称；放不下的项不画。 */
  private static void drawLegend(GuiGraphics graphics, Minecraft mc, int bx, int by) {
    int y = legendY(by);
    int limit = LeiCodexType.right(bx);
    int[] colors = {0xFF5A9E5A, 0xFFDAA520, 0xFFB85C5C};
    String[] names = {
        I18n.get("gui.lazy_enough_items.codex.progress_frame_task"),
        I18n.get("gui.lazy_enough_items.codex.progress_frame_goal"),
        I18n.get("gui.lazy_enough_items.codex.progress_frame_challenge")
    };
    int px = LeiCodexType.left(bx);
    int tw;
    // Each item advances px by swatch, gap, label width and item gap. The loop stops at the limit,
    // and a label that would overflow ends the legend after its swatch.
    for (int i = 0; i < colors.length && px < limit; px += tw + LEGEND_ITEM_GAP, i++) {
      graphics.fill(px, y, px + LEGEND_SWATCH, y + LEGEND_SWATCH, colors[i]);
      px += LEGEND_SWATCH + LEGEND_SWATCH_GAP;
      tw = Math.round(drawnWidth(mc, names[i]) * BODY_SNAP);
      if (px + tw > limit) break;
      LeiRenderUtil.drawScaledText(graphics, mc, bold(Component.literal(names[i])), px, y, 0xFF878FA5, BODY_SCALE);
    }
  }

  private static MutableComponent bold(Component c) {
    // Styles a copy so the caller's component is left unstyled.
    return c.copy().withStyle(ChatFormatting.BOLD);
  }

  public static boolean mouseClicked(double mx, double my, int button, int bx, int by) {
    if (!active) return false;
    // Only the left button navigates. Rectangles are tested in registration order and the first
    // hit wins.
    if (button == 0) {
      // 点中链段、子进度或章节名时打开对应进度。
      for (int i = 0; i < segId.size(); i++)
        if (mx >= segX.get(i) && mx < segX.get(i) + segW.get(i)
            && my >= segY.get(i) && my < segY.get(i) + segH.get(i)) {
          String id = segId.get(i);
          // Both prefixes are six characters, so substring(6) yields the bare advancement id,
          // which open then makes the new subject.
          if (id.startsWith("chain:") || id.startsWith("child:")) open(id.substring(6));
          break;
        }
      // Any left click is consumed while the page is active, even one that hits no rectangle.
      return true; // 详情页打开时消费左键点击
    }
    return active;
  }

  public static boolean mouseScrolled(double deltaY) {
    if (!active) return false;
    // Only the sign of deltaY is used, so each event scrolls one body line. Example: deltaY 3.0
    // lowers scroll by 9, moving the view toward the top.
    int dir = (int) Math.signum(deltaY);
    if (dir != 0) scroll = LeiCodexType.clampScroll(scroll - dir * BODY_PITCH, contentHeight, visibleHeight(0));
    return true;
  }

  private static void text(
      GuiGraphics graphics, Minecraft mc, Component c, int x, int y, int color, float scale) {
    // Every body line passes through this band check at BODY_PITCH height, so partly visible rows
    // are skipped rather than clipped.
    if (LeiCodexType.fits(y, BODY_PITCH, clipTop, clipBottom))
      LeiRenderUtil.drawScaledText(graphics, mc, c, x, y, color, scale);
  }
}
