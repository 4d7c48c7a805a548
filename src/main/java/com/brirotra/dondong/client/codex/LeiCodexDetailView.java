/*
 * Draws the codex's full-page creature detail and answers its clicks, keeping all state in static
 * fields shared by the open, render and click methods. open, openPaged, flipPage and close set the
 * subject and wipe per-subject state. render then looks up the creature's info and draws, in
 * order, the title and frame, the guide chip, the flip pager, the tag row, the description, a
 * spinning entity preview, the stat rows, the drops grid and the spawn band. Drawing the chip,
 * pager and spawn band records their hit bounds, so mouseClicked tests against whatever the last
 * frame laid out and a render must precede clicks. The preview entity is cached per subject and
 * level, and tick drops it once the view is inactive.
 */
package com.brirotra.dondong.client.codex;

import com.brirotra.dondong.client.codex.vanilla.VanillaCodexData;
import com.brirotra.dondong.client.compat.LeiGuideHint;
import com.brirotra.dondong.client.lei.LeiDiag;
import com.brirotra.dondong.client.lei.LeiEntityRender;
import com.brirotra.dondong.client.panel.LeiItemPolicy;
import com.brirotra.dondong.client.panel.LeiLayout;
import com.brirotra.dondong.client.panel.LeiNav;
import com.brirotra.dondong.client.panel.LeiPanelService;
import com.brirotra.dondong.client.panel.LeiRenderUtil;
import com.brirotra.dondong.client.panel.LeiTagAxes;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.animal.AbstractFish;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.frog.Tadpole;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * Full-page creature detail view of the codex: tag row, description, rotating
 * entity preview, stat rows, drops grid and a paged spawn band. Coordinates are
 * design units relative to the page body origin.
 */
public final class LeiCodexDetailView {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final int DROP_RARE_COLOR = 0xFFFF8A8A; // rare banner
    private static final int DROP_NOTE_COLOR = 0xFF8A8AC8;
    /**
     * Lang keys and colour-source tag ids for the placeholder row that tagRowPlaceholder builds
     * when the creature carries no camp or family tags.
     */
    private static final String CAMP_NONE_KEY = "gui.lazy_enough_items.codex.vanilla.camp_none";
    private static final String FAMILY_NONE_KEY = "gui.lazy_enough_items.codex.vanilla.family_none";
    private static final String CAMP_NONE_COLOR_TAG = "lei:entity/hostile";
    private static final String FAMILY_NONE_COLOR_TAG = "lei:entity/undead";

    // ---- design units (page body origin + these) ----
    private static final float BODY = 0.4F; // every content text line
    /**
     * bodyWidth multiplies font pixels by this value to get design units, and text budgets divide
     * design units by it to get font pixels, so both directions agree with the drawn size.
     */
    private static final float BODY_SNAP = LeiRenderUtil.snappedScale(BODY); // placement uses what renders
    private static final int CONTENT_LEFT_X = LeiLayout.gridInnerLeft() + 1;
    private static final int CONTENT_RIGHT_X = LeiLayout.gridInnerRight() - 2;
    private static final int FRAME_TOP_Y = 21;
    /**
     * Rows step down by 9 units from the tag row: tag 26, description 35, preview top 44, type 83,
     * trait 92, behaviour 101, then the three stat rows at 110, 119 and 128.
     */
    private static final int TAG_ROW_Y = 26;
    private static final int DESC_Y = TAG_ROW_Y + 9;
    private static final int PREVIEW_TOP_Y = DESC_Y + 9;
    private static final int TYPE_Y = PREVIEW_TOP_Y + 39;
    private static final int TRAIT_Y = TYPE_Y + 9;
    private static final int BEHAVE_Y = TRAIT_Y + 9;
    private static final int ATTR1_Y = BEHAVE_Y + 9;
    private static final int ATTR2_Y = ATTR1_Y + 9;
    private static final int ATTR3_Y = ATTR2_Y + 9;
    private static final int PREVIEW_SHADOW_DROP = 11;
    /**
     * Fish-like previews move up and down by at most this many units instead of resting on a
     * shadow.
     */
    private static final int PREVIEW_BOB_Y = 2;
    /**
     * Baseline, relative to the body origin, where the preview entity's feet are placed and around
     * which the shadow rows are drawn.
     */
    private static final int PREVIEW_FEET_Y = 70;
    /**
     * Each shadow row i covers feetY+4+i up to feetY+5+i, so every row is one unit tall and the
     * rows stack without gaps.
     */
    private static final int SHADOW_ROW_TOP = 4;
    private static final int SHADOW_ROW_BOTTOM = 5;
    /**
     * The spawn title sits at 137 and the spawn names at 146, one row below.
     */
    private static final int SPAWN_Y = ATTR3_Y + 9;
    private static final int SPAWN_ROW2_Y = SPAWN_Y + 9;
    /**
     * One layout row per spawn page, so the page count equals the number of layout rows.
     */
    private static final int SPAWN_ROWS = 1;
    /**
     * Spawn names are laid out and clipped up to x 78, while the spawn pager's right edge sits at
     * 86, outside the name area.
     */
    private static final int SPAWN_RIGHT_X = 78;
    private static final int SPAWN_ITEM_GAP = 3;
    private static final int SPAWN_PAGER_RIGHT_X = 86;
    /**
     * Ids stored in segId for the spawn pager arrows; openSegment matches on them.
     */
    private static final String SPAWN_NAV_PREV = "spawn_prev";
    private static final String SPAWN_NAV_NEXT = "spawn_next";
    /**
     * The drops title sits at y 96 and the first slot row eight units below it, at 104.
     */
    private static final int DROPS_TITLE_Y = 96;
    private static final int DROPS_GRID_Y = 104;
    private static final int DROPS_GRID_X = 87;
    /**
     * Slot size follows the codex cell size but never drops below 8 units.
     */
    private static int dropSlot() { return Math.max(8, LeiCodexType.cell()); }
    private static int dropGap() { return 1; }
    private static int dropPitch() { return dropSlot() + dropGap(); }
    /**
     * Height from the first slot row down to the codex bottom. One gap is added back because the
     * last slot needs no trailing gap: 40 units with an 8-unit slot and a 9-unit pitch gives
     * (40+1)/9 = 4 rows. At least one row is always returned.
     */
    private static int dropRows() {
        int avail = LeiCodexType.bottom(0) - (DROPS_TITLE_Y + 8);
        return Math.max(1, (avail + dropGap()) / dropPitch());
    }
    private static int dropCols() {
        // Width from the grid's left limit (x 87) to the content right edge, divided into columns
        // with the same gap rule as the rows.
        int avail = CONTENT_RIGHT_X - DROPS_GRID_X;
        return Math.max(1, (avail + dropGap()) / dropPitch());
    }
    /**
     * Slots fill column-major. Index i sits in column i/rows, and column 0 is flush with the
     * content right edge, each later column one pitch further left. With 4 rows, index 5 is in
     * column 1, at right - 2*slot - gap.
     */
    private static int dropX(int bx, int i) {
        int col = i / dropRows();
        return bx + CONTENT_RIGHT_X - (col + 1) * dropSlot() - col * dropGap();
    }
    private static int dropY(int by, int i) {
        // Row within the column is i % rows, counted down from eight units below the drops title.
        return by + DROPS_TITLE_Y + 8 + (i % dropRows()) * dropPitch();
    }
    /**
     * Caps the drawn and clickable slots at grid capacity; drops past rows*cols are neither shown
     * nor hit-tested.
     */
    private static int dropCount(int size) { return Math.min(dropRows() * dropCols(), size); }

    // ---- hit regions (rebuilt each render; clicks ride the current frame's bounds) ----
    private static final List<Integer> spawnSegX = new ArrayList<>();
    private static final List<Integer> spawnSegY = new ArrayList<>();
    private static final List<Integer> spawnSegW = new ArrayList<>();
    private static final List<VanillaCodexData.SpawnRef> spawnSegRef = new ArrayList<>();
    /**
     * Parallel lists of generic rectangles with an id; in this class only renderSpawnPageNav fills
     * them.
     */
    private static final List<Integer> segX = new ArrayList<>();
    private static final List<Integer> segY = new ArrayList<>();
    private static final List<Integer> segW = new ArrayList<>();
    private static final List<Integer> segH = new ArrayList<>();
    private static final List<String> segId = new ArrayList<>();

    /**
     * Gates mouseClicked, mouseScrolled and tick; open and openPaged set it and close clears it.
     */
    public static boolean active = false;
    /**
     * Entity type id of the shown creature; ensureEntity parses it as a resource location, and a
     * null value renders the empty hint.
     */
    public static String subjectId = null;
    /**
     * Page of the spawn band; renderSpawnBand clamps it to the current page count every frame.
     */
    public static int spawnPage = 0;
    /** Spawn rows from the last layout (sizes the paging). */
    public static int lastSpawnCount = 0;
    /** spawnRowOf/spawnXOf parallel the spawns list of the current detail (layout). */
    private static final List<Integer> spawnRowOf = new ArrayList<>();
    /**
     * Both are filled by layoutSpawns; x values are absolute screen coordinates, since layout
     * starts from bx.
     */
    private static final List<Integer> spawnXOf = new ArrayList<>();

    /** Paged entry: the flip set and the current index within it. */
    private static List<String> pageIds = null;
    private static int pageIndex = 0;
    /**
     * Left x of each flip arrow as drawn last frame, and the top of the click band; -1 until a
     * pager has been drawn.
     */
    private static int pagerPrevX = -1;
    private static int pagerNextX = -1;
    private static int pagerY = -1;

    /** Paired-guide jump chip for the open detail ({@code null} = none). */
    private static LeiGuideHint guideHint = null;
    /**
     * Top-left of the 13x13 guide chip; bookHintX returns to -1 on any frame without a hint, so a
     * stale chip can't be clicked.
     */
    private static int bookHintX = -1;
    private static int bookHintY = -1;

    /** Preview entity, rebuilt when the subject changes. */
    private static LivingEntity cachedEntity;
    /**
     * Subject the cached preview belongs to; clearing it forces ensureEntity to build a new entity
     * on the next frame.
     */
    private static String cachedEntityId;
    /**
     * Subject whose preview metrics were last logged, so renderEntity logs at most once per
     * subject until flipPage resets it.
     */
    private static String debugLoggedId = null;

    private LeiCodexDetailView() {
    }

    /**
     * Resets every per-subject field, including hit regions and the preview id, so nothing from
     * the previous creature leaks into the first frame. A null id is accepted and renders the
     * empty hint.
     */
    public static void open(String id) {
        active = true;
        subjectId = id;
        pageIds = null;
        pageIndex = 0;
        spawnPage = 0;
        clearSegments();
        cachedEntityId = null;
        pagerPrevX = pagerNextX = pagerY = -1;
        guideHint = null;
        bookHintX = bookHintY = -1;
    }

    /** Paged open: the ids are the whole flip set, {@code index} the entry. */
    public static void openPaged(List<String> ids, int index) {
        // With no ids there is no subject: info() returns null and render shows the empty hint.
        if (ids == null || ids.isEmpty()) {
            open(null); // -> render shows the cat_empty hint
            return;
        }
        active = true;
        pageIds = new ArrayList<>(ids);
        // Clamps the start index into range: with 3 ids, index 7 becomes 2 and index -1 becomes 0.
        pageIndex = Math.max(0, Math.min(index, pageIds.size() - 1));
        subjectId = pageIds.get(pageIndex);
        spawnPage = 0;
        clearSegments();
        cachedEntityId = null;
        pagerPrevX = pagerNextX = pagerY = -1;
        guideHint = null;
        bookHintX = bookHintY = -1;
    }

    /**
     * The cached preview entity stays here; tick clears it once active is false.
     */
    public static void close() {
        active = false;
        subjectId = null;
        pageIds = null;
        pageIndex = 0;
        spawnPage = 0;
        clearSegments();
        pagerPrevX = pagerNextX = pagerY = -1;
        guideHint = null;
        bookHintX = bookHintY = -1;
    }

    private static VanillaCodexData.CreatureInfo info() {
        // A null subject (empty open) short-circuits before any lookup, and an id unknown even
        // after the scan also yields null.
        if (subjectId == null) return null;
        VanillaCodexData.CreatureInfo info = VanillaCodexData.creatureInfo(subjectId);
        if (info == null) {
            // codex data not built yet: trigger the scan and look again
            VanillaCodexData.entries();
            info = VanillaCodexData.creatureInfo(subjectId);
        }
        return info;
    }

    /**
     * Order matters. The chip is drawn before the pager because the pager moves left when the chip
     * shows. renderBottomInfo runs last and, through renderSpawnBand, rebuilds the hit regions
     * that the next click reads.
     */
    public static void render(GuiGraphics graphics, Minecraft mc, int bx, int by,
            int mouseX, int mouseY) {
        VanillaCodexData.CreatureInfo info = info();
        // Unknown or absent subject: only the frame and the empty hint are drawn, with no title
        // bar.
        if (info == null) {
            LeiCodexType.drawPageFrame(graphics, bx, by);
            LeiRenderUtil.renderEmptyHint(graphics, mc, mouseX, mouseY,
                    bx + CONTENT_LEFT_X, by + FRAME_TOP_Y, bx + CONTENT_RIGHT_X,
                    by + LeiLayout.contentBottom(),
                    Component.literal(I18n.get("gui.lazy_enough_items.codex.cat_empty")));
            return;
        }
        LeiRenderUtil.renderTitleBar(graphics, mc, bx, by, Component.literal(info.name()));
        LeiCodexType.drawPageFrame(graphics, bx, by);
        boolean bookShown = renderBookHint(graphics, mc, bx, by, mouseX, mouseY);
        // The flip pager appears only for a flip set of two or more entries.
        if (pageIds != null && pageIds.size() > 1) renderPager(graphics, mc, bx, by, mouseX, mouseY, bookShown);

        renderTagRow(graphics, mc, bx, by, info, mouseX, mouseY);
        renderDesc(graphics, mc, bx, by, info);
        renderEntity(graphics, mc, bx, by);
        renderBottomInfo(graphics, mc, bx, by, mouseX, mouseY, info);
    }

    /**
     * Camp/family tag row; tips, breeding, taming and riding lines join its
     * hover tooltip.
     */
    private static void renderTagRow(GuiGraphics graphics, Minecraft mc, int bx, int by,
                                     VanillaCodexData.CreatureInfo info,
                                     int mouseX, int mouseY) {
        int lx = bx + CONTENT_LEFT_X;
        // right stop: leave room for the drops title at the top right
        int tagRight = bx + CONTENT_RIGHT_X - dropsTitleW(mc) - 2;
        // Extra lines appended to the tag row's hover tooltip, in the order tips, breeding,
        // taming, riding.
        List<Component> tagExtra = new ArrayList<>();
        if (info.tips() != null && !info.tips().isEmpty()) {
            // tips may arrive as lang keys or as plain text
            String t = info.tips();
            Component tc = t.startsWith("gui.lazy_enough_items.")
                    ? Component.translatable(t) : Component.literal(t);
            tagExtra.add(Component.translatable(
                            "gui.lazy_enough_items.codex.vanilla.tips_line", tc)
                    .withColor(-12501164));
        }
        if (info.breed() != null && !info.breed().isEmpty())
            tagExtra.add(Component.translatable(
                            "gui.lazy_enough_items.codex.vanilla.breed_label", info.breed())
                    .withColor(-12501164));
        if (info.tameable()) addTameLines(tagExtra, info);
        if (info.rideable()) addRideLines(tagExtra, info);
        // The row shows only camp and family tags, camp tags first; trait and mechanic tags go to
        // the mid rows instead.
        List<String> shown = axisTags(info, "camp", "family");
        Component row = shown.isEmpty()
                ? tagRowPlaceholder(mc, tagRight - lx)
                : LeiCodexTagRow.tagRow(mc, shown, tagRight - lx);
        // Row width in design units: the font-pixel width of the bolded row times the snapped 0.45
        // scale.
        int rowW = Math.round(styledWidth(mc, row) * LeiRenderUtil.snappedScale(0.45F));
        // The hover band runs from the row's left edge to the narrower of its drawn width and the
        // right stop, and from 2 units above the row baseline to 5 below.
        boolean hoverBand = mouseX >= lx && mouseX < Math.min(lx + rowW, tagRight)
                && mouseY >= by + TAG_ROW_Y - 2 && mouseY < by + TAG_ROW_Y + 5;
        // The placeholder is drawn from its prebuilt component, while real tags are drawn from the
        // tag list against the right stop.
        if (shown.isEmpty())
            LeiCodexTagRow.renderOf(graphics, mc, lx, by + TAG_ROW_Y, row, Set.of(),
                    mouseX, mouseY, hoverBand, tagExtra);
        else LeiCodexTagRow.render(graphics, mc, lx, by + TAG_ROW_Y, shown, Set.of(),
                tagRight, mouseX, mouseY, hoverBand, tagExtra);
    }

    /** Placeholder row shown when the creature has no camp/family tags. */
    private static Component tagRowPlaceholder(Minecraft mc, int budgetPx) {
        // Both placeholder entries are framed, bold and coloured like the tags named by the
        // colour-source constants, then fitted to the same budget as a real row.
        List<Component> entries = new ArrayList<>(2);
        entries.add(LeiRenderUtil.framedTitle(
                        Component.translatable(CAMP_NONE_KEY))
                .withColor(LeiCodexTagRow.tagColor(CAMP_NONE_COLOR_TAG))
                .withStyle(ChatFormatting.BOLD));
        entries.add(LeiRenderUtil.framedTitle(
                        Component.translatable(FAMILY_NONE_KEY))
                .withColor(LeiCodexTagRow.tagColor(FAMILY_NONE_COLOR_TAG))
                .withStyle(ChatFormatting.BOLD));
        return LeiCodexTagRow.tagRowOf(mc, entries, budgetPx);
    }

    /** Type label plus the category word, coloured by whether the category is hostile. */
    private static Component typeLine(VanillaCodexData.CreatureInfo info) {
        // Only the MONSTER category takes the hostile colour; every other category shares the
        // second colour.
        boolean hostileCat = info.category() == MobCategory.MONSTER;
        MutableComponent line = Component.literal(I18n.get("gui.lazy_enough_items.codex.vanilla.type_label"))
                .withColor(-12680532).withStyle(ChatFormatting.BOLD);
        return line.append(Component.literal(info.categoryLabel())
                .withColor(hostileCat ? -4694948 : -10838438)
                .withStyle(ChatFormatting.BOLD));
    }

    /** Tags of the given axes, grouped by axis in argument order, each group in tag-row order. */
    private static List<String> axisTags(VanillaCodexData.CreatureInfo info, String... axes) {
        // Groups by axis in argument order. For axes (camp, family) and ordered tags [a:family,
        // b:camp, c:family], the result is [b, a, c]. Tags on other axes are skipped.
        List<String> ordered = LeiCodexTagRow.orderedTags(info.leiTags());
        List<String> out = new ArrayList<>();
        for (String axis : axes)
            for (String t : ordered)
                if (axis.equals(LeiTagAxes.axisOf(t))) out.add(t);
        return out;
    }

    /** Readable labels for an axis's lei tags, joined; empty when the creature carries none. */
    private static String axisText(VanillaCodexData.CreatureInfo info, String... axes) {
        List<String> out = new ArrayList<>();
        // Labels are joined with a middle dot, so no tags gives an empty string, which callers use
        // to skip the row.
        for (String t : axisTags(info, axes)) out.add(LeiCodexTagRow.tagLabel(t));
        return String.join(" · ", out);
    }

    /** Tameable tooltip block: header plus the taming items, or the generic feeding hint. */
    private static void addTameLines(List<Component> out, VanillaCodexData.CreatureInfo info) {
        out.add(LeiRenderUtil.framedTitle(
                        Component.translatable("gui.lazy_enough_items.codex.vanilla.behave_tameable"))
                .withColor(-10838438));
        // No listed taming items gives one generic feeding line; otherwise there is one plain line
        // per item.
        if (info.tameItems().isEmpty()) out.add(
                Component.translatable("gui.lazy_enough_items.codex.vanilla.tame_feed")
                        .withColor(-12501164));
        else for (String it : info.tameItems())
            out.add(Component.literal(it).withColor(-12501164));
    }

    /** Rideable tooltip block: header, armour or saddle requirement, and riding speed. */
    private static void addRideLines(List<Component> out, VanillaCodexData.CreatureInfo info) {
        out.add(LeiRenderUtil.framedTitle(
                        Component.translatable("gui.lazy_enough_items.codex.vanilla.behave_rideable"))
                .withColor(-10838438));
        // Horse armour takes precedence, so at most one of the armour and saddle lines appears.
        if (info.horseArmor()) out.add(
                Component.translatable("gui.lazy_enough_items.codex.vanilla.ride_armor")
                        .withColor(-10838438));
        else if (info.needsSaddle()) out.add(
                Component.translatable("gui.lazy_enough_items.codex.vanilla.ride_saddle")
                        .withColor(-12501164));
        // Speed is omitted when null or when it is the "-" placeholder.
        if (info.speed() != null && !"-".equals(info.speed()))
            out.add(Component.translatable("gui.lazy_enough_items.codex.vanilla.ride_speed", info.speed())
                    .withColor(-12501164));
    }

    // description: gold label, then the text clipped to one line up to the right edge
    private static void renderDesc(GuiGraphics graphics, Minecraft mc, int bx, int by,
                                   VanillaCodexData.CreatureInfo info) {
        String desc = info.desc();
        // No description means no label either, and the row stays blank.
        if (desc == null || desc.isEmpty()) return;
        int lx = bx + CONTENT_LEFT_X;
        String prefix = I18n.get("gui.lazy_enough_items.codex.vanilla.desc_label");
        // Label width in design units plus a 3-unit gap before the text.
        int pw = bodyWidth(mc, prefix) + 3;
        LeiRenderUtil.drawScaledText(graphics, mc,
                Component.literal(prefix).withColor(-12680532).withStyle(ChatFormatting.BOLD),
                lx, by + DESC_Y, -12680532, BODY);
        // The remaining design units are divided by the snapped scale to get the font-pixel budget
        // that clipStyled works in; for example, 100 units at a scale of 0.4 gives 250 font
        // pixels.
        String text = LeiRenderUtil.clipStyled(mc, Component.literal(desc).withStyle(ChatFormatting.BOLD),
                Math.round((bx + CONTENT_RIGHT_X - lx - pw) / BODY_SNAP));
        LeiRenderUtil.drawScaledText(graphics, mc,
                Component.literal(text).withColor(-12501164).withStyle(ChatFormatting.BOLD),
                lx + pw, by + DESC_Y, -12501164, BODY);
    }

    private static int dropsTitleW(Minecraft mc) {
        return bodyWidth(mc, I18n.get("gui.lazy_enough_items.codex.vanilla.drops_label"));
    }

    private static void renderEntity(GuiGraphics graphics, Minecraft mc, int bx, int by) {
        // The preview is centred 73 units right of the body origin and fits a band 26 units tall.
        int cx = bx + 73;
        int maxH = Math.max(8, 26);
        int feetY = by + PREVIEW_FEET_Y;
        LivingEntity le = ensureEntity(mc);
        // No level, an unparsable id or a non-living type leaves nothing to draw, not even the
        // shadow.
        if (le == null) return;
        // aquatic creatures bob instead of standing on a shadow
        boolean fishLike = le instanceof AbstractFish
                || le instanceof Tadpole;
        if (fishLike) {
            float t = System.currentTimeMillis()/1000.0F;
            // The sine of wall-clock seconds times 2.5 gives one bob about every 2.5 seconds,
            // rounded to whole units between -2 and +2.
            feetY += Math.round(Math.sin(t * 2.5F) * PREVIEW_BOB_Y);
        } else for (int i = -6; i <= 6; i++) { // elliptic shadow, stacked 1px row fills
            float t = i / 6.0F;
            int w = Math.max(1, Math.round(10 * (float) Math.sqrt(Math.max(0.0F, 1 - t * t))));
            graphics.fill(cx - w, feetY + SHADOW_ROW_TOP + i, cx + w, feetY + SHADOW_ROW_BOTTOM + i,
                    0x33000000);
        }
        try {
            // fit the bounding box into the preview band; bosses and long riders get wider budgets
            float bbH = Math.max(0.1F, le.getBbHeight());
            float bbW = Math.max(0.1F, le.getBbWidth());
            float s;
            // Each branch takes the tighter of a height fit and a width fit. For a 1.95 tall, 0.6
            // wide mob, the small-width branch gives min(21.5/0.6, 26/1.95) = min(35.8, 13.3) =
            // 13.3.
            if (le instanceof WitherBoss)
                s = Math.min(maxH / bbH, 76.0F / bbW);
            else if (le instanceof EnderDragon)
                s = Math.min(maxH / bbH, 140.0F / bbW);
            else if (bbW <= 0.7F) s = Math.min(21.5F / bbW, maxH / bbH);
            else if (le instanceof AbstractHorse
                    || le instanceof Camel)
                s = Math.min(maxH / bbH, 32 * 2.0F / bbW);
            else s = Math.min(maxH / bbH, 42.0F / bbW);
            // per-entity tuning, compensating the entity's own runtime scale
            s *= LeiEntityRender.scaleOf(subjectId);
            // Divides by the entity's own scale so a runtime scale doesn't enlarge the preview
            // twice; 0.01 guards against zero.
            s /= Math.max(0.01F, le.getScale());
            s = Math.min(s, maxH / bbH); // no tuned scale overflows the band…
            // Whatever branch ran, the final size is at most 26 units tall and 62 units wide.
            s = Math.min(s, 62.0F / bbW); // …on either axis
            if (!subjectId.equals(debugLoggedId)) {
                debugLoggedId = subjectId;
                logEntityMetrics(subjectId, bbH, bbW, s);
            }
            // One full revolution every 12000 ms of wall clock, independent of frame rate.
            float spinRad = (System.currentTimeMillis() % 12000L) / 12000.0F * (float) (Math.PI * 2);
            // A half turn about Z as the base orientation, then the spin about Y on top of it.
            Quaternionf quat = new Quaternionf().rotateZ((float) Math.PI)
                    .mul(new Quaternionf().rotateY(spinRad)); // continuous revolution
            // fish animate off tickCount, so feed it the wall clock
            if (fishLike) le.tickCount = (int) (System.currentTimeMillis() / 50L);
            // face forward while drawing, then restore the entity's rotation
            float oBody = le.yBodyRot, oYRot = le.getYRot();
            float oXRot = le.getXRot(), oHeadO = le.yHeadRotO, oHead = le.yHeadRot;
            le.yBodyRot = 180.0F;
            le.setYRot(180.0F);
            le.setXRot(0.0F);
            le.yHeadRot = le.yHeadRotO = 180.0F;
            // Drawn at the preview centre with the feet on feetY (bobbed for fish) at the computed
            // scale.
            InventoryScreen.renderEntityInInventory(graphics, cx, feetY, s,
                    new Vector3f(0, 0, 0), quat,
                    null, le);
            // Restoring in the same order as the save leaves the cached entity's rotation as it
            // was before this frame.
            le.yBodyRot = oBody;
            le.setYRot(oYRot);
            le.setXRot(oXRot);
            le.yHeadRotO = oHeadO;
            le.yHeadRot = oHead;
        } catch (Exception e) {
            // A failing render is logged and skipped, so the rest of the page still draws.
            LOGGER.warn("[LEI codex] entity render failed: {} -> {}", subjectId, e.toString());
        }
    }

    private static void logEntityMetrics(String subjectId, float bbH, float bbW, float s) {
        VanillaCodexData.CreatureInfo dbg = VanillaCodexData.creatureInfo(subjectId);
        // Logs the bounding box, scale and resulting size: h 1.95 at scale 13.3 gives 26 units
        // tall.
        LeiDiag.info("[LEI codex] entity={} h={} w={} scale={} px={}x{} drops={} spawns={}",
                subjectId, bbH, bbW, s, Math.round(bbH * s), Math.round(bbW * s),
                dbg == null ? -1 : dbg.drops().size(),
                dbg == null ? -1 : dbg.spawns().size());
    }

    /** Build the subject entity once per subject and tick it up to 40 times before previewing. */
    private static LivingEntity ensureEntity(Minecraft mc) {
        if (subjectId == null || mc.level == null) {
            // Without a subject or level the cache is dropped, so a later world gets a fresh
            // entity.
            cachedEntity = null;
            return null;
        }
        // Reuse needs the same subject and the same level instance, so changing worlds rebuilds
        // the preview.
        if (cachedEntity != null && cachedEntity.level() == mc.level && subjectId.equals(cachedEntityId))
            return cachedEntity;
        cachedEntity = null;
        try {
            // Malformed ids parse to null and fall through to no entity instead of throwing.
            ResourceLocation rl = ResourceLocation.tryParse(subjectId);
            EntityType<?> type = rl == null ? null
                    : BuiltInRegistries.ENTITY_TYPE.get(rl);
            Entity e = type == null ? null : type.create(mc.level);
            // Non-living types leave cachedEntityId unset, so creation is retried on each frame.
            if (e instanceof LivingEntity le) {
                try {
                    // Ticks until tickCount reaches 40, capped at 40 calls. A throwing tick is
                    // ignored and the entity is still cached as it stands.
                    for (int i = 0; i < 40 && le.tickCount < 40; ++i) {
                        le.tick();
                    }
                } catch (Exception ignored) {
                }
                cachedEntity = le;
                cachedEntityId = subjectId;
            }
        } catch (Exception e) {
        }
        return cachedEntity;
    }

    /**
     * Top-right knowledge-book chip when a paired guide covers the creature;
     * the tooltip names the destination.
     */
    private static boolean renderBookHint(GuiGraphics graphics, Minecraft mc,
                                          int bx, int by, int mouseX, int mouseY) {
        // The hint is looked up again each frame, so mouseClicked sees the chip as last drawn.
        guideHint = LeiGuideHint.forEntity(subjectId);
        bookHintX = -1;
        if (guideHint == null) return false;
        // The chip sits 126 units right of the body origin, 5 units down; its hover and click box
        // is 13x13.
        int ix = bx + 140 - 14, iy = by + 5;
        bookHintX = ix;
        bookHintY = iy;
        LeiRenderUtil.renderItemScaled(graphics, new ItemStack(Items.KNOWLEDGE_BOOK), ix + 1, iy, 0.72F);
        if (mouseX >= ix && mouseX < ix + 13
                && mouseY >= iy && mouseY < iy + 13)
            LeiRenderUtil.renderTooltip(graphics, mc,
                    Component.translatable("gui.lazy_enough_items.codex.book_hint", guideHint.label()), mouseX, mouseY);
        return true;
    }

    /** Wrapping page arrows for the flip set, placed left of the book chip when it shows. */
    private static void renderPager(GuiGraphics graphics, Minecraft mc,
                                    int bx, int by, int mouseX, int mouseY, boolean bookShown) {
        // The pager's right edge is 140, moved 16 units left to 124 when the chip shows.
        int right = bx + 140 - (bookShown ? 16 : 0);
        LeiRenderUtil.PagerGeom pg = LeiRenderUtil.drawPager(graphics, mc, right, by + 9,
                pageIds.size(), pageIndex, LeiRenderUtil.PAGER_STYLE_WRAP, mouseX, mouseY);
        pagerPrevX = pg.leftTriX();
        pagerNextX = pg.rightTriX();
        // Clicks are tested in a 12-unit band starting at by+5, around the pager drawn at by+9.
        pagerY = by + 5;
    }

    /** Flip to the neighbouring entry (wrapping) of the flip set. */
    private static void flipPage(int dir) {
        // Wraps both ways: with 3 entries, index 0 and dir -1 give (0 - 1 + 3) % 3 = 2. Only
        // called after mouseClicked checks for at least two entries.
        int n = pageIds.size();
        pageIndex = (pageIndex + dir + n) % n;
        subjectId = pageIds.get(pageIndex);
        spawnPage = 0;
        clearSegments();
        cachedEntityId = null; // rebuild the previewed entity
        debugLoggedId = null; // re-log the new entity's metrics
        guideHint = null;
        bookHintX = bookHintY = -1;
    }

    /**
     * Spawn band under the stat rows: title, then the biome/structure names of
     * the current page; each name clicks through to its detail.
     */
    private static void renderSpawnBand(GuiGraphics graphics, Minecraft mc, int bx, int by,
                                        VanillaCodexData.CreatureInfo info, int mouseX, int mouseY) {
        // Clears the spawn-name and nav regions before rebuilding them, so a creature without
        // spawns also leaves no stale regions.
        clearSegments();
        List<VanillaCodexData.SpawnRef> spawns = info.spawns();
        if (spawns.isEmpty()) {
            lastSpawnCount = 0;
            spawnPage = 0;
            return;
        }
        int lx = bx + CONTENT_LEFT_X;
        int right = bx + SPAWN_RIGHT_X;
        int pageRight = bx + SPAWN_PAGER_RIGHT_X;
        int gGold = -12680532;
        String prefix = I18n.get("gui.lazy_enough_items.codex.vanilla.spawns_title");
        // Layout runs first because spawnPageCount reads the lastSpawnCount it sets.
        layoutSpawns(mc, spawns, lx, right);
        int pageCount = spawnPageCount();
        // The stored page is clamped in case the list now has fewer rows.
        spawnPage = clampPage(spawnPage, pageCount);
        LeiRenderUtil.drawScaledText(graphics, mc,
                Component.literal(prefix).withColor(gGold).withStyle(ChatFormatting.BOLD),
                lx, by + SPAWN_Y, gGold, BODY);
        int startRow = spawnPage * SPAWN_ROWS;
        for (int i = 0; i < spawns.size(); i++) {
            int row = spawnRowOf.get(i);
            // Names on rows outside the current page are skipped, so they get no hit region
            // either.
            if (row < startRow || row >= startRow + SPAWN_ROWS) continue;
            VanillaCodexData.SpawnRef ref = spawns.get(i);
            String nm = ref.label();
            int cx = spawnXOf.get(i);
            // With one row per page, every shown name sits on the same line whatever its layout
            // row.
            int cy = by + SPAWN_ROW2_Y;
            int nw = bodyWidth(mc, nm);
            String shown = nm;
            // A name wider than the space left before x 78 is clipped, and its hit width shrinks
            // to match.
            if (nw > right - cx) {
                shown = LeiRenderUtil.clipStyled(mc, Component.literal(nm).withStyle(ChatFormatting.BOLD),
                        Math.round((right - cx) / BODY_SNAP));
                nw = bodyWidth(mc, shown);
            }
            // The hover box is the drawn width by 9 units, the same box mouseClicked tests.
            boolean hov = mouseX >= cx && mouseX < cx + nw && mouseY >= cy && mouseY < cy + 9;
            LeiRenderUtil.drawScaledText(graphics, mc,
                    Component.literal(shown).withColor(hov ? -12680532 : -12501164).withStyle(ChatFormatting.BOLD),
                    cx, cy, -12501164, BODY);
            spawnSegX.add(cx);
            spawnSegY.add(cy);
            spawnSegW.add(nw);
            spawnSegRef.add(ref);
            // Structures and biomes get different hover hints.
            if (hov)
                LeiRenderUtil.renderTooltip(graphics, mc,
                        Component.translatable(ref.structure() ? "gui.lazy_enough_items.codex.open_detail"
                                : "gui.lazy_enough_items.codex.biome_group_enter"), mouseX, mouseY);
        }
        renderSpawnPageNav(graphics, mc, pageRight, by + SPAWN_Y, pageCount, spawnPage, mouseX, mouseY);
    }

    /** Bounded page arrows for the spawn band; only the arrows that can move get a hit region. */
    private static void renderSpawnPageNav(GuiGraphics graphics, Minecraft mc, int right, int y,
                                           int pages, int page, int mouseX, int mouseY) {
        // A single page gets no arrows and no regions.
        if (pages <= 1) return;
        LeiRenderUtil.PagerGeom pg = LeiRenderUtil.drawPager(graphics, mc, right, y, pages, page,
                LeiRenderUtil.PAGER_STYLE_BOUNDED, mouseX, mouseY);
        // Bounded paging: the back arrow gets a 4x9 region only after the first page, and the
        // forward arrow only before the last.
        if (page > 0) {
            segX.add(pg.leftTriX());
            segY.add(y);
            segW.add(4);
            segH.add(9);
            segId.add(SPAWN_NAV_PREV);
        }
        if (page + 1 < pages) {
            segX.add(pg.rightTriX());
            segY.add(y);
            segW.add(4);
            segH.add(9);
            segId.add(SPAWN_NAV_NEXT);
        }
    }

    private static int spawnPageCount() {
        // Ceiling division: 3 rows at 1 row per page gives 3 pages, and 0 rows still gives 1.
        return Math.max(1, (lastSpawnCount + SPAWN_ROWS - 1) / SPAWN_ROWS);
    }

    private static int clampPage(int page, int pages) {
        // With 3 pages, page 5 becomes 2 and page -1 becomes 0.
        return Math.max(0, Math.min(pages - 1, page));
    }

    private static void openSegment(String id) {
        // Steps are clamped so a click never moves past either end; unknown ids do nothing.
        if (SPAWN_NAV_PREV.equals(id)) spawnPage = clampPage(spawnPage - 1, spawnPageCount());
        else if (SPAWN_NAV_NEXT.equals(id)) spawnPage = clampPage(spawnPage + 1, spawnPageCount());
    }

    /** Drop every hit region; the next render rebuilds them. */
    private static void clearSegments() {
        spawnSegX.clear();
        spawnSegY.clear();
        spawnSegW.clear();
        spawnSegRef.clear();
        segX.clear();
        segY.clear();
        segW.clear();
        segH.clear();
        segId.clear();
    }

    /** Flow the spawn names into rows between {@code lx} and {@code right}; a name never starts a row it overflows unless it is first. */
    private static void layoutSpawns(Minecraft mc, List<VanillaCodexData.SpawnRef> spawns, int lx, int right) {
        // Greedy row fill, relative to lx: with right at 60, widths 30, 25 and 20 and a 3-unit
        // gap, the first name goes at 0, the second at 33 (33+25 = 58 fits), and the third would
        // end at 81, so it starts row 1 at 0, giving 2 rows.
        spawnRowOf.clear();
        spawnXOf.clear();
        int row = 0;
        int cx = lx;
        for (VanillaCodexData.SpawnRef sp : spawns) {
            int nw = bodyWidth(mc, sp.label());
            // The cx > lx test keeps a name that is too wide on its own at the start of its row,
            // where the renderer clips it, instead of breaking endlessly.
            if (cx > lx && cx + nw > right) {
                row++;
                cx = lx;
            }
            spawnRowOf.add(row);
            spawnXOf.add(cx);
            cx += nw + SPAWN_ITEM_GAP;
        }
        // Row count is the last row index plus one; renderSpawnBand never calls this for an empty
        // list.
        lastSpawnCount = row + 1;
    }

    /** Type row, then the trait and behaviour/XP rows when they have content. */
    private static void renderMidRows(GuiGraphics graphics, Minecraft mc, int by,
                                      int lx, int budget, VanillaCodexData.CreatureInfo info) {
        int gValue = -12501164;

        // type: the category word in its category colour
        List<Seg> type = List.of(new Seg(I18n.get("gui.lazy_enough_items.codex.vanilla.type_label"), -6407365, info.categoryLabel()));
        LeiRenderUtil.drawScaledText(graphics, mc, segRow(mc, budget, LeiCodexTagRow.categoryColor(info.category()), " · ", type), lx, by + TYPE_Y, gValue, BODY);

        // trait tags
        String traits = axisText(info, "trait");
        // The trait and behaviour rows keep fixed y positions, so an empty row leaves a blank line
        // instead of moving the rows below.
        if (!traits.isEmpty()) {
            List<Seg> trait = List.of(new Seg(I18n.get("gui.lazy_enough_items.codex.vanilla.trait_label"), -13726837, traits));
            LeiRenderUtil.drawScaledText(graphics, mc, segRow(mc, budget, gValue, " · ", trait), lx, by + TRAIT_Y, gValue, BODY);
        }

        // interact / function tags, then experience
        List<Seg> behave = new ArrayList<>();
        String mechanics = axisText(info, "interact", "function");
        if (!mechanics.isEmpty())
            behave.add(new Seg(I18n.get("gui.lazy_enough_items.codex.vanilla.behave_label"),
                    -9741147, mechanics));
        // Experience is shown only when positive, and it follows the mechanics segment on the same
        // row.
        if (info.xp() > 0)
            behave.add(new Seg(I18n.get("gui.lazy_enough_items.codex.vanilla.exp_label"),
                    -7706097, String.valueOf(info.xp())));
        if (!behave.isEmpty())
            LeiRenderUtil.drawScaledText(graphics, mc, segRow(mc, budget, gValue, " · ", behave), lx, by + BEHAVE_Y, gValue, BODY);
    }

    private static void renderBottomInfo(GuiGraphics graphics, Minecraft mc, int bx, int by,
            int mouseX, int mouseY, VanillaCodexData.CreatureInfo info) {
        int lx = bx + CONTENT_LEFT_X;
        int gGold = -12680532;
        // One font-pixel budget shared by the mid rows and the three stat rows.
        int budget = attrBudget(bx);
        renderMidRows(graphics, mc, by, lx, budget, info);
        // Stats with a null or empty value are left out; a row with none left is not drawn.
        drawStatRow(graphics, mc, lx, by + ATTR1_Y, budget, new String[][]{
                {"gui.lazy_enough_items.codex.vanilla.stat_health", info.health()},
                {"gui.lazy_enough_items.codex.vanilla.stat_kb", info.knockback()},
                {"gui.lazy_enough_items.codex.vanilla.stat_follow", info.follow()}});
        drawStatRow(graphics, mc, lx, by + ATTR2_Y, budget, new String[][]{
                {"gui.lazy_enough_items.codex.vanilla.stat_attack", info.attack()},
                {"gui.lazy_enough_items.codex.vanilla.stat_aspeed", info.aspeed()},
                {"gui.lazy_enough_items.codex.vanilla.stat_toughness", info.toughness()}});
        drawStatRow(graphics, mc, lx, by + ATTR3_Y, budget, new String[][]{
                {"gui.lazy_enough_items.codex.vanilla.stat_jump", info.jump()}});

        // drops grid: right column, filled top-down, columns added leftwards from the right edge
        String dropsTitle = I18n.get("gui.lazy_enough_items.codex.vanilla.drops_label");
        // No drops means no title, no slots and no drop hit tests.
        if (!info.drops().isEmpty()) {
            int dtW = dropsTitleW(mc);
            // The title is right-aligned to the content edge, matching the space renderTagRow
            // leaves for it.
            LeiRenderUtil.drawScaledText(graphics, mc,
                    Component.literal(dropsTitle).withColor(gGold).withStyle(ChatFormatting.BOLD),
                    bx + CONTENT_RIGHT_X - dtW, by + DROPS_TITLE_Y, gGold, BODY);
            List<VanillaCodexData.DropInfo> ds = info.drops();
            int n = dropCount(ds.size());
            for (int i = 0; i < n; i++) {
                int sx = dropX(bx, i), sy = dropY(by, i);
                int dsz = dropSlot();
                // Each slot draws its stack in a cell of the slot size, framed on all sides.
                LeiRenderUtil.renderItemCell(graphics, mc, sx, sy, dsz, ds.get(i).stack());
                LeiRenderUtil.drawFrame(graphics, sx, sy, dsz, dsz, -1);
                if (mouseX >= sx && mouseX < sx + dsz && mouseY >= sy && mouseY < sy + dsz) {
                    List<Component> tl = new ArrayList<>();
                    // The first line is the drop's name followed by ×weight.
                    tl.add(Component.literal(ds.get(i).name() + " ×" + ds.get(i).weight())
                            .withColor(-12501164));
                    // The count range appears only when both bounds are positive.
                    if (ds.get(i).min() > 0 && ds.get(i).max() > 0) tl.add(
                            Component.translatable("gui.lazy_enough_items.codex.vanilla.drops_count",
                                            ds.get(i).min(), ds.get(i).max())
                                    .withColor(-11776928));
                    if (ds.get(i).playerOnly())
                        tl.add(Component.translatable("gui.lazy_enough_items.codex.vanilla.drops_rare")
                                .withColor(DROP_RARE_COLOR));
                    if (ds.get(i).note() != null && !ds.get(i).note().isEmpty())
                        tl.add(Component.literal(ds.get(i).note()).withColor(DROP_NOTE_COLOR));
                    LeiRenderUtil.renderTooltip(graphics, mc, tl, Optional.empty(), mouseX, mouseY);
                }
            }
        }
        // Drawn last, so its rebuild of the hit regions is the state the next click sees.
        renderSpawnBand(graphics, mc, bx, by, info, mouseX, mouseY);
    }

    /** Attribute rows stop just left of the leftmost drops column. */
    private static int attrRight(int bx) {
        // The first slot of the last column has index (cols-1)*rows; with 2 columns of 4 rows that
        // is index 4, in column 1. Rows stop 2 units left of it whether or not the creature has
        // drops.
        return dropX(bx, (dropCols() - 1) * dropRows()) - 2;
    }
    private static int attrBudget(int bx) {
        // Design units divided by the snapped scale give font pixels, with a floor of 4.
        return Math.max(4, Math.round((attrRight(bx) - (bx + CONTENT_LEFT_X)) / BODY_SNAP));
    }

    /** One label/value unit of a row: coloured label, then the value. */
    private record Seg(String label, int color, String value) {
    }

    /** Draws one stat row; nothing when none of its values is present. */
    private static void drawStatRow(GuiGraphics graphics, Minecraft mc, int x, int y,
                                    int budgetFontPx, String[][] pairs) {
        // Rows draw at BODY scale, so the font-pixel budget covers the same span as the
        // design-unit layout.
        Component row = statRow(mc, budgetFontPx, pairs);
        if (row != null) LeiRenderUtil.drawScaledText(graphics, mc, row, x, y, -12501164, BODY);
    }

    /**
     * Pairs with a value become gold-labelled segments, one space apart,
     * clipped to the budget; {@code null} when no pair has a value.
     */
    private static Component statRow(Minecraft mc, int budgetFontPx, String[][] pairs) {
        // Each kept label gets a trailing space, and segments are joined by one space.
        List<Seg> segs = new ArrayList<>();
        for (String[] pair : pairs)
            if (pair[1] != null && !pair[1].isEmpty())
                segs.add(new Seg(I18n.get(pair[0]) + " ", -12680532, pair[1]));
        return segs.isEmpty() ? null : segRow(mc, budgetFontPx, -12501164, " ", segs);
    }

    /**
     * Fits label+value segments into the budget left to right, joined with
     * {@code sep}. The first segment that doesn't fit is clipped (label plus
     * clipped value, or the clipped label alone) and everything after it dropped.
     */
    private static Component segRow(Minecraft mc, int budgetFontPx, int valueColor,
                                    String sep, List<Seg> segs) {
        // used counts the font pixels already appended, with widths measured as they render in
        // bold.
        MutableComponent row = Component.literal("");
        int used = 0;
        for (int i = 0; i < segs.size(); i++) {
            Seg seg = segs.get(i);
            MutableComponent label = Component.literal(seg.label()).withColor(seg.color())
                    .withStyle(ChatFormatting.BOLD);
            // The separator is part of each value except the last, so its width counts against the
            // budget.
            MutableComponent value = Component.literal(seg.value() + (i + 1 < segs.size() ? sep : ""))
                    .withColor(valueColor).withStyle(ChatFormatting.BOLD);
            int lw = styledWidth(mc, label);
            int need = lw + styledWidth(mc, value);
            if (used + need <= budgetFontPx) {
                row.append(label).append(value);
                used += need;
            } else {
                // Partial fit: with budget 100, used 70, a label of 20 and a value of 40, left is
                // 30 > 20, so the label and the value clipped to 10 pixels are appended. When left
                // doesn't exceed the label width, only the clipped label is appended, and when
                // left is 0 or less, nothing.
                int left = budgetFontPx - used;
                if (left > lw) row.append(label).append(Component.literal(
                        LeiRenderUtil.clipStyled(mc, value, left - lw)).withColor(valueColor)
                        .withStyle(ChatFormatting.BOLD));
                else if (left > 0) row.append(Component.literal(
                        LeiRenderUtil.clipStyled(mc, label, left)).withColor(seg.color())
                        .withStyle(ChatFormatting.BOLD));
                // Everything after the first segment that doesn't fit is dropped, so the row never
                // exceeds the budget.
                break;
            }
        }
        return row;
    }

    private static int styledWidth(Minecraft mc, Component c) {
        // Widths are taken from the globally bolded form so they match what the draw helpers
        // render.
        return mc.font.width(LeiRenderUtil.globalBold(c));
    }

    /** Drawn body-line width for {@code s}, mapped back to the design units the placement math uses. */
    private static int bodyWidth(Minecraft mc, String s) {
        // Example: 50 font pixels at a snapped scale of 0.4 is 20 design units.
        return Math.round(styledWidth(mc, Component.literal(s).withStyle(ChatFormatting.BOLD)) * BODY_SNAP);
    }

    /**
     * Tests run in order: guide chip, flip pager, spawn pager arrows, spawn names, then drop
     * slots. Only the left button acts, but any click is consumed while active.
     */
    public static boolean mouseClicked(double mx, double my, int button, int bx, int by) {
        if (!active) return false;
        if (button == 0) {
            // The bookHintX >= 0 test rejects clicks on frames where no chip was drawn.
            if (guideHint != null && bookHintX >= 0 && mx >= bookHintX && mx < bookHintX + 13
                    && my >= bookHintY && my < bookHintY + 13) {
                LeiGuideHint.jump(guideHint);
                return true;
            }
            // Each flip arrow is hit-tested 10 units wide, starting at its recorded left x.
            if (pageIds != null && pageIds.size() > 1 && pagerY >= 0
                    && my >= pagerY && my < pagerY + 12) {
                if (mx >= pagerPrevX && mx < pagerPrevX + 10) {
                    flipPage(-1);
                    return true;
                }
                if (mx >= pagerNextX && mx < pagerNextX + 10) {
                    flipPage(1);
                    return true;
                }
            }
            for (int i = 0; i < segId.size(); i++) {
                if (mx >= segX.get(i) && mx < segX.get(i) + segW.get(i)
                        && my >= segY.get(i) && my < segY.get(i) + segH.get(i)) {
                    openSegment(segId.get(i));
                    return true;
                }
            }
            // Spawn-name boxes are 9 units tall, as drawn in renderSpawnBand.
            for (int i = 0; i < spawnSegX.size(); i++) {
                if (mx >= spawnSegX.get(i) && mx < spawnSegX.get(i) + spawnSegW.get(i)
                        && my >= spawnSegY.get(i) && my < spawnSegY.get(i) + 9) {
                    // structure/biome refs open their detail; back returns to this creature
                    VanillaCodexData.SpawnRef ref = spawnSegRef.get(i);
                    // The return key is built before close() clears subjectId; the other way
                    // round, it would name no creature.
                    LeiCodexView.pushDetailReturn("creature:" + subjectId);
                    close();
                    if (ref.structure()) LeiStructureDetailView.open(ref.id());
                    else LeiBiomeDetailView.open(ref.id());
                    return true;
                }
            }
            // Drop slots are recomputed from the current info with the same geometry as the draw,
            // so clicks match the grid.
            VanillaCodexData.CreatureInfo info = info();
            if (info != null) {
                List<VanillaCodexData.DropInfo> ds = info.drops();
                int dn = dropCount(ds.size());
                for (int i = 0; i < dn; i++) {
                    int sx = dropX(bx, i), sy = dropY(by, i);
                    if (mx >= sx && mx < sx + dropSlot() && my < sy + dropSlot() && my >= sy) {
                        // A global modifier click on the stack takes priority over opening a
                        // recipe.
                        if (LeiItemPolicy.handleGlobalModifierClick(ds.get(i).stack(), button)) return true;
                        // open the drop's recipe; without one, close the codex and search its name
                        ItemStack st = ds.get(i).stack();
                        // A null or empty stack skips the recipe lookup and goes straight to
                        // closing the codex and searching the drop's name.
                        if (st == null || st.isEmpty() || !LeiNav.openRecipe(st)) {
                            LeiCodexView.close();
                            close();
                            LeiPanelService.jumpToSearch(ds.get(i).name());
                        }
                        return true;
                    }
                }
            }
        }
        // Clicks that hit nothing still return true, so they don't reach anything beneath the
        // view.
        return true;
    }

    public static boolean mouseScrolled(double deltaY) {
        // Scrolling is swallowed while the view is open; nothing here scrolls.
        return active;
    }

    public static void tick() {
        // Releases the cached preview entity once the view closes.
        if (!active) {
            cachedEntity = null;
            cachedEntityId = null;
        }
    }
}
