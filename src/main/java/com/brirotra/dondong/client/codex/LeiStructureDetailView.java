/*
 * Shows the codex detail page for one structure and tracks its paging, scrolling and clickable
 * regions, all in static state shared by every method. open() resets that state, sets the
 * structure id, and precomputes loot groups, spawn pages and part templates; on a remote server
 * the templates come back later through applyTemplates. Each render() call draws the sections top
 * to bottom with a running y, clears the hit-region lists and re-registers every clickable
 * rectangle it draws. mouseClicked() then tests the click against those regions and dispatches the
 * matching id in openSegment(). Previews run from local server data in singleplayer; otherwise
 * they are requested over the network and started by the apply* reply handlers.
 */
package com.brirotra.dondong.client.codex;

import com.brirotra.dondong.client.codex.vanilla.LeiStructureEnv;
import com.brirotra.dondong.client.codex.vanilla.VanillaCodexData;
import com.brirotra.dondong.client.panel.LeiLang;
import com.brirotra.dondong.client.panel.LeiLayout;
import com.brirotra.dondong.client.panel.LeiRenderUtil;
import com.brirotra.dondong.client.panel.LeiSearchIndex;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * 图鉴 · 结构详情：
 *  标题 + 标签栏（无标签时显示维度与生成阶段）；描述（可省略）；
 *  生成规则；生物群系；零件；生物刷怪；宝箱物品。
 */
public final class LeiStructureDetailView {
    /**
     * Prefix for every translation key this view looks up; section headers, labels and tooltips
     * all append a suffix to it.
     */
    private static final String KEY = "gui.lazy_enough_items.codex.";
    /**
     * SCALE_ROW applies to all body text. Width math divides screen pixels by it to get unscaled
     * font pixels, and multiplies font widths by it to get screen pixels.
     */
    private static final float SCALE_HEAD = 0.45f, SCALE_ROW = 0.40f;
    /**
     * PITCH_ROW is both the body line height in screen pixels and the scroll step. PER_PAGE = ROWS
     * * 2 = 10 entries per page for the two-column biome, part and loot lists; spawn pages count
     * ROWS lines instead.
     */
    private static final int PITCH_ROW = 9, IND = 0, ROWS = 5, PER_PAGE = ROWS * 2;
    /**
     * Hit-region ids for the page arrows. openSegment compares against these same constants, so
     * the drawing side and the click side stay in step.
     */
    private static final String NAV_BIOME_PREV = "biome_prev", NAV_BIOME_NEXT = "biome_next";
    private static final String NAV_PART_PREV = "part_prev", NAV_PART_NEXT = "part_next";
    private static final String NAV_SPAWN_PREV = "spawn_prev", NAV_SPAWN_NEXT = "spawn_next";
    private static final String SEP = " · ";
    /**
     * Gates mouseClicked and mouseScrolled. open() sets it and close() clears it.
     */
    public static boolean active = false;
    /** 当前结构 id。 */
    public static String structureId = null;
    /** 结构零件模板 id，零件段列出并可点击预览。 */
    private static final java.util.List<String> templates = new java.util.ArrayList<>();
    /**
     * Parallel lists that describe hit regions. Index i across segX, segY, segW, segH and segId is
     * one clickable rectangle and its action id. Every add site appends to all five, and render
     * clears them at the start of each frame, so they always describe the last frame drawn.
     */
    private static final java.util.List<Integer> segX = new java.util.ArrayList<>(), segY = new java.util.ArrayList<>(),
            segW = new java.util.ArrayList<>(), segH = new java.util.ArrayList<>();
    private static final java.util.List<String> segId = new java.util.ArrayList<>();
    /**
     * Page index for each paged section. open() resets them, and the draw methods clamp them every
     * frame, so an index left over from a longer list cannot read past the end.
     */
    private static int biomePage = 0, partsPage = 0, spawnPage = 0;
    /**
     * scroll is a pixel offset. clipTop and clipBottom are set by render and read by every drawing
     * helper through fits(), so those helpers only work during a render call. contentHeight is
     * measured at the end of one frame and bounds the scroll on the next frame and in
     * mouseScrolled.
     */
    private static int scroll = 0, clipTop = 0, clipBottom = 0, contentHeight = 0;
    /**
     * One two-column spawn row. second is null when a category ends on an odd entry. head marks
     * the first row of a category, which gets the category label drawn above it.
     */
    private record SpawnLine(MobCategory category, VanillaCodexData.SpawnEntry first, VanillaCodexData.SpawnEntry second,
                             boolean head) {}
    /**
     * Filled once per open() and only read by drawSpawns; an empty list hides the whole spawn
     * section.
     */
    private static final java.util.List<java.util.List<SpawnLine>> spawnPages = new java.util.ArrayList<>();

    /**
     * Draws nothing unless a 9-px line at y lies inside the clip band. Callers still advance y, so
     * rows scrolled out of view keep their space and the layout below does not shift.
     */
    private static void text(GuiGraphics graphics, Minecraft mc, Component c, int x, int y, int color, float scale) {
        if (!LeiCodexType.fits(y, 9, clipTop, clipBottom)) return;
        LeiRenderUtil.drawScaledText(graphics, mc, c, x, y, color, scale);
    }

    private LeiStructureDetailView() {}

    private static MutableComponent bold(Component c) { return c.copy().withStyle(ChatFormatting.BOLD); }
    /**
     * Bold plus underline marks text that is clickable: biomes, mobs, parts and the chest link.
     */
    private static MutableComponent jump(Component c) { return c.copy().withStyle(ChatFormatting.BOLD).withStyle(ChatFormatting.UNDERLINE); }


    /** 打开某个结构的详情：重置分页与滚动，预先计算宝箱分组、刷怪分页和零件列表。 */
    public static void open(String id) {
        active = true;
        // Paging and scroll start from zero for the new structure, and contentHeight is zeroed so
        // the first render clamps scroll against an empty page.
        biomePage = 0; partsPage = 0; spawnPage = 0; scroll = 0; contentHeight = 0;
        structureId = id;
        segX.clear(); segY.clear(); segH.clear(); segW.clear(); segId.clear();
        // computeLootGroups reads structureId, so it must run after the assignment above.
        lootGroups = computeLootGroups();
        // Per-group loot page numbers are keyed by group name and rebuilt lazily by drawLoot.
        lootPages.clear();
        // Spawns are grouped by category and cut into pages here once; render only walks the
        // result.
        spawnPages.clear(); spawnPages.addAll(layoutSpawnPages(
                groupSpawns(VanillaCodexData.structureSpawns(id))));
        // Cleared before loading. In singleplayer it is filled at once. With a remote server that
        // reports LEI, it stays empty until applyTemplates receives the reply. Otherwise it stays
        // empty and the parts section is hidden.
        templates.clear();
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.server.MinecraftServer server = mc.getSingleplayerServer();
        // 单机直接读服务端；远程服务端装有 LEI 时发包请求，结果经 applyTemplates 回填
        if (server != null) {
            templates.addAll(com.brirotra.dondong.common.StructureLootResolver.listStructureTemplates(server, id));
        } else if (com.brirotra.dondong.client.state.LeiServerState.serverHasLei()) {
            com.brirotra.dondong.common.cloud.StructurePackets.sendStructureTemplatesRequest(id);
        }
        // Stops any preview that is running before the new structure is shown.
        LeiStructurePreview.stop();
    }

    /** 关闭详情并清空所有缓存。 */
    public static void close() {
        active = false; structureId = null;
        // lootGroups is cleared in place here, while open() replaces it with a new map.
        segX.clear(); segY.clear(); segH.clear(); segW.clear(); segId.clear(); lootGroups.clear(); lootPages.clear(); spawnPages.clear(); templates.clear();
    }

    /** 点【预览结构】：单机直接取体素；远程服务端装有 LEI 时走网络包。 */
    public static void previewStructure() {
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.server.MinecraftServer server = mc.getSingleplayerServer();
        // Singleplayer reads the voxels from the integrated server, starts the preview and closes
        // the current screen. A remote server with LEI gets a request instead, and the reply is
        // handled by applyVoxels. In any other case the click does nothing.
        if (server != null) {
            LeiStructurePreview.start(
                    com.brirotra.dondong.common.StructureLootResolver.extractFullStructureVoxels(server, structureId));
            mc.setScreen(null);
        } else if (com.brirotra.dondong.client.state.LeiServerState.serverHasLei()) {
            com.brirotra.dondong.common.cloud.StructurePackets.sendStructureVoxelsRequest(structureId);
        }
    }

    /** 服务端回包：同一结构的体素 → 启动预览并关闭界面。 */
    public static void applyVoxels(String key, java.util.List<int[]> v) {
        // Replies for a structure other than the one currently open are dropped. This happens when
        // the view was closed or switched before the reply arrived.
        if (structureId != null && structureId.equals(key)) {
            LeiStructurePreview.start(v);
            Minecraft.getInstance().setScreen(null);
        }
    }

    /** 服务端回包：结构内可预览零件 id 列表。 */
    public static void applyTemplates(String key, List<String> ids) {
        // Same structure check as applyVoxels. The reply replaces the whole template list.
        if (structureId != null && structureId.equals(key)) {
            templates.clear(); templates.addAll(ids);
        }
    }

    /** 单零件体素回包 → 启动预览并关闭界面。 */
    public static void applyTemplateVoxels(String templateId, java.util.List<int[]> v) {
        // No id check here: any template voxel reply starts the preview and closes the screen.
        LeiStructurePreview.start(v);
        Minecraft.getInstance().setScreen(null);
    }

    /** 点零件：单机直接取该模板体素；远程服务端装有 LEI 时发包请求。 */
    private static void previewTemplate(String templateId) {
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.server.MinecraftServer server = mc.getSingleplayerServer();
        if (server != null) {
            LeiStructurePreview.start(
                    com.brirotra.dondong.common.StructureLootResolver.extractTemplateVoxels(server, templateId));
            mc.setScreen(null);
        } else if (com.brirotra.dondong.client.state.LeiServerState.serverHasLei()) {
            com.brirotra.dondong.common.cloud.StructurePackets.sendStructureTemplateVoxelsRequest(templateId);
        }
    }

    /** 村庄变体前缀（显示零件名时去掉）。 */
    private static final String[] VILLAGE_PREFIXES = {"plains_", "savanna_", "desert_", "snowy_", "taiga_", "zombie_"};

    /**
     * 零件模板 id → 显示名：去掉村庄变体前缀与末尾编号后查译名，有编号则追加；
     * 无译名时回退为末段路径的清洗名。路径中某段有分类译名时前缀「分类 · 」。
     */
    private static String partDisplayName(String templateId) {
        // Drops the namespace, so "ns:a/b" becomes the path "a/b"; ids without a colon are used
        // whole.
        String path = templateId.indexOf(':') >= 0 ? templateId.substring(templateId.indexOf(':') + 1) : templateId;
        String[] segs = path.split("/");
        String last = segs.length > 0 ? segs[segs.length - 1] : templateId;
        String base = last;
        // Only the first matching variant prefix is removed.
        for (String p : VILLAGE_PREFIXES) {
            if (base.startsWith(p)) { base = base.substring(p.length()); break; }
        }
        // i walks back over the trailing digits, so base.substring(i) is the number suffix and
        // base.substring(0, i) is the name.
        int num = 0, i = base.length();
        while (i > 0 && Character.isDigit(base.charAt(i - 1))) i--;
        String nameCore = base.substring(0, i);
        // Example: for a last segment "plains_small_house_3", the prefix strip gives
        // "small_house_3". The digit walk leaves nameCore "small_house_", the underscore is
        // trimmed to "small_house", and num becomes 3.
        if (i < base.length()) {
            if (nameCore.endsWith("_")) nameCore = nameCore.substring(0, nameCore.length() - 1);
            // If parsing fails, for example on a suffix longer than int range, num stays 0 and no
            // number is appended.
            try { num = Integer.parseInt(base.substring(i)); } catch (NumberFormatException ignored) {}
        }
        // The lookup uses nameCore, so every numbered variant of a part shares one translation.
        String nameKey = KEY + "part_" + nameCore;
        String name = I18n.get(nameKey);
        // The fallback prettifies the whole last segment, so the variant prefix and the number
        // stay in the name. The number is only appended to a translated name, and only when it is
        // above 0.
        if (name.equals(nameKey)) name = LeiLang.prettifyToken(last);   // 无译名
        else if (num > 0) name = name + " " + num;
        // 第一个有分类译名的路径段作前缀；该段就是零件名本身时不重复
        for (String s : segs) {
            String catKey = KEY + "part_cat_" + s;
            String cat = I18n.get(catKey);
            if (!cat.equals(catKey)) return s.equals(nameCore) ? name : cat + SEP + name;
        }
        return name;
    }

    private static Component titleName() {
        // Gives an empty title when no structure is open.
        return Component.literal(structureId == null ? "" : VanillaCodexData.structureName(structureId));
    }

    /** 战利品表 id → 宝箱显示名。 */
    private static String chestName(String tableId) {
        return VanillaCodexData.lootTableDisplayName(tableId);
    }

    private static java.util.List<ItemStack> toStacks(Set<String> ids) {
        java.util.List<ItemStack> out = new java.util.ArrayList<>();
        for (String id : ids) {
            // Ids that do not parse are skipped, and ids that resolve to air are dropped, so the
            // result can be shorter than the input set.
            net.minecraft.resources.ResourceLocation rl = net.minecraft.resources.ResourceLocation.tryParse(id);
            if (rl == null) continue;
            net.minecraft.world.item.Item it = net.minecraft.core.registries.BuiltInRegistries.ITEM.get(rl);
            if (it != null && it != Items.AIR) out.add(new ItemStack(it));
        }
        return out;
    }

    /**
     * 宝箱物品分组：单机时按战利品表逐箱解析；
     * 否则退回搜索索引里该结构的全部物品，合成一组。
     */
    private static Map<String, java.util.List<ItemStack>> computeLootGroups() {
        // LinkedHashMap keeps the resolver's chest order, and that order is the display order.
        // drawLoot and openSegment also use it to map group indices in nav ids.
        Map<String, java.util.List<ItemStack>> groups = new java.util.LinkedHashMap<>();
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.server.MinecraftServer server = mc.getSingleplayerServer();
        if (server != null) {
            java.util.Map<String, Set<String>> byChest =
                    com.brirotra.dondong.common.StructureLootResolver.resolveByChest(server, structureId);
            for (Map.Entry<String, Set<String>> e : byChest.entrySet()) {
                java.util.List<ItemStack> stacks = toStacks(e.getValue());
                // Keys are display names rather than table ids. Chests whose items all fail to
                // resolve are left out.
                if (!stacks.isEmpty()) groups.put(chestName(e.getKey()), stacks);
            }
        } else {
            // Without a local server, every item the search index links to this structure goes
            // into one combined group.
            java.util.List<ItemStack> stacks = toStacks(LeiSearchIndex.structureItems(structureId));
            if (!stacks.isEmpty()) groups.put(I18n.get(KEY + "structure_loot_all"), stacks);
        }
        return groups;
    }

    /** 描述：取该结构第一条非空的 lei 描述，没有则为空串。 */
    private static String structureDesc() {
        // No structure gives an empty string, which makes render skip the description block.
        if (structureId == null || structureId.isEmpty()) return "";
        try {
            for (String d : com.brirotra.dondong.api.LeiTags.descriptionsOf(
                    com.brirotra.dondong.lei.data.ItemRef.of("structure:" + structureId))) {
                if (d != null && !d.isBlank()) return d;
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    public static void render(GuiGraphics graphics, Minecraft mc, int bx, int by, int mouseX, int mouseY) {
        LeiCodexType.drawPageFrame(graphics, bx, by);
        int x = LeiCodexType.left(bx), right = LeiCodexType.right(bx);
        // The title comes from titleName, so it is empty when no structure is set.
        LeiRenderUtil.renderTitleBar(graphics, mc, bx, by, titleName());
        // Regions are rebuilt from scratch on every frame; anything not drawn this frame cannot be
        // clicked.
        segX.clear(); segY.clear(); segH.clear(); segW.clear(); segId.clear();
        // 【预览结构】按钮——右上角
        String btn = I18n.get(KEY + "structure_preview_btn");
        // Button width uses the snapped form of the 0.55 text scale. It is right-aligned 6 px in
        // from the right edge.
        int btnW = Math.round(mc.font.width(btn) * LeiRenderUtil.snappedScale(0.55f)), btnX = right - btnW - 6;
        clipTop = LeiCodexType.top(by);
        clipBottom = LeiCodexType.bottom(by);
        // Clamped with contentHeight from the previous frame, since this frame's height is only
        // known at the end of render.
        scroll = LeiCodexType.clampScroll(scroll, contentHeight, LeiCodexType.visibleHeight(by));
        // All sections are laid out from this y; subtracting scroll moves the whole page up.
        int y = clipTop - scroll;
        int btnY = y;
        if (LeiCodexType.fits(btnY, 9, clipTop, clipBottom)) {
            // The hover box is looser than the click box: it reaches 2 px left and 6 px right of
            // the text and is 11 px tall. The click region registered below is exactly btnX to
            // btnX + btnW.
            boolean btnHov = mouseX >= btnX - 2 && mouseX < btnX + btnW + 6
                    && mouseY >= btnY && mouseY < btnY + 11;
            text(graphics, mc, bold(Component.literal(btn)).withColor(btnHov ? 0xFFFFFFFF : 0xFFB85C5C), btnX, btnY, 0xFFB85C5C, 0.55f);
            if (btnHov) LeiRenderUtil.renderTooltip(graphics, mc,
                    Component.translatable(KEY + "structure_preview_risk"), mouseX, mouseY);
        }
        // The button is only registered while visible, so a scrolled-off button cannot be clicked.
        if (LeiCodexType.fits(btnY, 9, clipTop, clipBottom)) {
            segX.add(btnX); segY.add(btnY); segW.add(btnW); segId.add("preview"); segH.add(11);
        }
        // Tags stop 4 px before the button. The width is at least 8 px, even when the button
        // pushes btnX far left.
        int tagRight = Math.max(x + 8, btnX - 4);   // 标签别压住按钮
        // 标签栏；无标签时显示维度 · 生成阶段
        java.util.Set<String> tags = VanillaCodexData.structureLeiTags(structureId);
        // With no tags, the line shows the dimension and generation step names instead. Both come
        // from translation keys built from the codex data.
        if (tags.isEmpty()) {
            String dimKey = KEY + "dim_" + VanillaCodexData.structureDimension(structureId);
            String stepKey = KEY + "step_" + VanillaCodexData.structurePosition(structureId);
            text(graphics, mc, bold(Component.literal(I18n.get(dimKey) + SEP + I18n.get(stepKey))), x + IND, y, 0xFF3E82AC, SCALE_HEAD);
        } else {
            if (LeiCodexType.fits(y, 9, clipTop, clipBottom)) {
                LeiCodexTagRow.render(graphics, mc, x + IND, y, tags, tagRight, mouseX, mouseY,
                        mouseX >= x && mouseX < tagRight && mouseY >= y - 2 && mouseY < y + 9);
            }
        }
        // The tag or status line always takes 9 px, even when it was clipped.
        y += 9;
        // 描述——有则画，空则省略
        String desc = structureDesc();
        if (!desc.isEmpty()) {
            // drawDesc, drawStructureRows, drawBiomes and drawSpawns return a height that is added
            // to y. renderParts and drawLoot return the new y, which is assigned. Keep this
            // difference when editing either group.
            y += drawDesc(graphics, mc, desc, x, y, right);
        }
        y += drawStructureRows(graphics, mc, x, y, right);
        y += drawBiomes(graphics, mc, x, y, right, mouseX, mouseY);
        y = renderParts(graphics, mc, x, right, y, mouseX, mouseY);
        y += drawSpawns(graphics, mc, x, y, right, mouseX, mouseY);
        y = drawLoot(graphics, mc, x, right, y, mouseX, mouseY);
        // Records the full laid-out height for clamping scroll on the next frame and in
        // mouseScrolled.
        contentHeight = LeiCodexType.contentHeight(y, clipTop, scroll);
    }

    private static int head(GuiGraphics graphics, Minecraft mc, int x, int y, int right, String key, int color) {
        return head(graphics, mc, x, y, right, Component.literal(I18n.get(key)), color);
    }

    private static int head(GuiGraphics graphics, Minecraft mc, int x, int y, int right, Component title, int color) {
        // Returns the header's height, which callers use as the starting offset of the rows below
        // it.
        return LeiCodexCommon.headDivider(graphics, mc, x, y, right, title, color, clipTop, clipBottom);
    }

    /** 把分段文字按宽度排成若干行画出，返回加上这些行后的高度。 */
    private static int rows(GuiGraphics graphics, Minecraft mc, int x, int y, int right, int h,
                            java.util.List<String> segs, int color) {
        // h arrives already holding the header height, so the first line sits under the header.
        // The return value covers header plus lines.
        for (String line : packLines(mc, segs, right - x - IND)) {
            text(graphics, mc, bold(Component.literal(line)).withColor(color), x + IND, y + h, color, SCALE_ROW);
            h += PITCH_ROW;
        }
        return h;
    }

    private static java.util.List<String> packLines(Minecraft mc, java.util.List<String> segs, int budgetPx) {
        java.util.List<String> out = new java.util.ArrayList<>();
        StringBuilder cur = new StringBuilder();
        // Example: a 100-px budget leaves 98 screen px after the 2-px margin, which allows
        // round(98 / 0.40) = 245 unscaled font px per segment. The floors of 8 and 4 keep narrow
        // columns from going to zero or below.
        int budget = Math.max(8, budgetPx - 2);
        int fontBudget = Math.max(4, Math.round(budget / SCALE_ROW));
        int sepW = Math.round(mc.font.width(SEP) * SCALE_ROW);
        int curW = 0;
        for (String raw : segs) {
            if (raw == null || raw.isEmpty()) continue;
            // Each segment is first cut to one full line's width, so a single segment can never
            // overflow a line by itself.
            String seg = mc.font.plainSubstrByWidth(raw, fontBudget);
            if (seg.isEmpty()) continue;
            int w = Math.round(mc.font.width(seg) * SCALE_ROW);
            if (cur.length() > 0) {
                // Segments are joined greedily with SEP. When the next segment plus the separator
                // would pass the budget, the current line is closed and the segment starts a fresh
                // line without a leading separator.
                if (curW + sepW + w > budget) {
                    out.add(cur.toString());
                    cur.setLength(0);
                    curW = 0;
                } else {
                    cur.append(SEP);
                    curW += sepW;
                }
            }
            cur.append(seg);
            curW += w;
        }
        if (cur.length() > 0) out.add(cur.toString());
        return out;
    }

    /** 生成规则块：稀有度 → 生成 → 线索；没有数据的行不画。 */
    private static int drawStructureRows(GuiGraphics graphics, Minecraft mc, int x, int y, int right) {
        LeiStructureEnv.Env env = LeiStructureEnv.of(structureId);
        // No environment data for this structure hides the whole rules block.
        if (!env.available()) return 0;
        int h = 0;
        java.util.List<String> rarity = raritySegs(env.placement());
        if (!rarity.isEmpty()) {
            // The header is drawn at the block's offset, and its height seeds the rows call, so
            // each block adds header plus its packed lines to h.
            h += rows(graphics, mc, x, y + h, right,
                    head(graphics, mc, x, y + h, right, KEY + "structure_row_rarity", 0xFF2E8B8B),
                    rarity, 0xFF413F54);
        }
        java.util.List<String> generate = generateSegs(env.generate());
        if (!generate.isEmpty()) {
            h += rows(graphics, mc, x, y + h, right,
                    head(graphics, mc, x, y + h, right, KEY + "structure_row_generate", 0xFF3F7A3F),
                    generate, 0xFF413F54);
        }
        java.util.List<String> clue = clueSegs(env.clueTags());
        if (!clue.isEmpty()) {
            h += rows(graphics, mc, x, y + h, right,
                    head(graphics, mc, x, y + h, right, KEY + "structure_row_clue", 0xFF8A6A0F),
                    clue, 0xFF413F54);
        }
        return h;
    }

    private static java.util.List<String> raritySegs(LeiStructureEnv.Placement p) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (p == null) return out;
        // Concentric-ring placement shows only the rings line, and only when both distance and
        // count are present. Spacing, frequency and triangular are not shown for it.
        if ("concentric_rings".equals(p.type())) {
            if (!p.ringsDistance().isEmpty() && !p.ringsCount().isEmpty())
                out.add(I18n.get(KEY + "structure_rarity_rings", p.ringsDistance(), p.ringsCount()));
            return out;
        }
        if (!p.spacing().isEmpty()) out.add(I18n.get(KEY + "structure_rarity_spread", p.spacing()));
        if (!p.frequency().isEmpty()) out.add(I18n.get(KEY + "structure_rarity_freq", p.frequency()));
        // The triangular flag falls back to the prettified token when its label has no
        // translation.
        if (p.triangular()) out.add(LeiLang.getOr(KEY + "structure_rarity_triangular",
                LeiLang.prettifyToken("triangular")));
        return out;
    }

    private static java.util.List<String> generateSegs(LeiStructureEnv.Generate g) {
        java.util.List<String> out = new java.util.ArrayList<>();
        // Empty fields are skipped, so a structure with no generate data contributes no block.
        if (!g.heightY().isEmpty()) out.add(I18n.get(KEY + "structure_height_y", g.heightY()));
        if (g.surface()) out.add(I18n.get(KEY + "structure_height_surface"));
        if (!g.step().isEmpty()) out.add(stepLabel(g.step()));
        if (!g.adaptation().isEmpty()) out.add(adaptLabel(g.adaptation()));
        return out;
    }

    private static String stepLabel(String step) {
        String k = KEY + "structure_step_" + step;
        // getOrNull signals a missing translation, and the raw step name is prettified in its
        // place. adaptLabel below does the same for terrain adaptation.
        String t = LeiLang.getOrNull(k);
        return t != null ? t : LeiLang.prettifyToken(step);
    }

    private static String adaptLabel(String adaptation) {
        String k = KEY + "structure_adapt_" + adaptation;
        String t = LeiLang.getOrNull(k);
        return t != null ? t : LeiLang.prettifyToken(adaptation);
    }

    /** 线索标签 → 显示名（无译名时清洗标签名）。 */
    private static java.util.List<String> clueSegs(java.util.List<String> tags) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (String tag : tags) {
            // Clue tags are looked up under the vanilla structure tag key, falling back to the
            // prettified tag name.
            out.add(LeiLang.getOr("tag.structure.minecraft." + tag, LeiLang.prettifyToken(tag)));
        }
        return out;
    }

    /** 描述折行：首行前加标签，后续行顶格。 */
    private static int drawDesc(GuiGraphics graphics, Minecraft mc, String desc, int x, int y, int right) {
        String label = I18n.get(KEY + "vanilla.desc_label");
        // lw reserves the label's scaled width plus a 3-px gap on the first line.
        int lw = Math.round(mc.font.width(label) * SCALE_ROW) + 3, lx = x + IND;
        // The first line is narrower by the label width; later lines use the full width from lx.
        java.util.List<String> lines = wrapText(mc, desc, right - lx - lw, right - lx);
        // Starts at 3 so the block sits 3 px below the line above it.
        int h = 3;
        for (int i = 0; i < lines.size(); i++) {
            if (i == 0) {
                text(graphics, mc, bold(Component.literal(label)).withColor(0xFF3E82AC), lx, y + h, 0xFF3E82AC, SCALE_ROW);
                text(graphics, mc, bold(Component.literal(lines.get(i))).withColor(0xFF413F54), lx + lw, y + h, 0xFF413F54, SCALE_ROW);
            } else {
                text(graphics, mc, bold(Component.literal(lines.get(i))).withColor(0xFF413F54), lx, y + h, 0xFF413F54, SCALE_ROW);
            }
            h += PITCH_ROW;
        }
        return h;
    }

    private static java.util.List<String> wrapText(Minecraft mc, String text, int firstPx, int restPx) {
        java.util.List<String> out = new java.util.ArrayList<>();
        int start = 0;
        while (start < text.length()) {
            // The same 2-px margin and scale conversion as packLines, applied per line, with the
            // first line using firstPx.
            int screenPx = Math.max(8, (out.isEmpty() ? firstPx : restPx) - 2);
            int fontPx = Math.max(4, Math.round(screenPx / SCALE_ROW));
            String line = mc.font.plainSubstrByWidth(text.substring(start), fontPx);
            // If not even one character fits, one is taken anyway so start always advances and the
            // loop ends.
            if (line.isEmpty()) line = text.substring(start, start + 1);
            out.add(line);
            start += line.length();
        }
        return out;
    }

    private static int pages(int count) {
        // Ceiling division with a floor of 1: 0 gives 1, 10 gives 1, 11 gives 2.
        return Math.max(1, (count + PER_PAGE - 1) / PER_PAGE);
    }

    private static int clampPage(int page, int pages) {
        // Clamps into 0 .. pages - 1; pages is at least 1 at every call here, so the result is
        // never negative.
        return Math.max(0, Math.min(pages - 1, page));
    }

    private static int rowsOf(int start, int end) {
        // Example: start 10, end 13 holds 3 entries, so rows = (3 + 1) / 2 = 2. An empty range
        // still counts as 1 row.
        return Math.max(1, (end - start + 1) / 2);     // ceil((end-start)/2)，至少 1 行
    }

    /** 多于一页时画分页器，并登记左右箭头的点击区。 */
    private static void renderPageNav(GuiGraphics graphics, Minecraft mc, int right, int y,
                                      int pages, int page, String prevId, String nextId, int mouseX, int mouseY) {
        // Nothing is drawn or registered for a single page or for a pager outside the clip band.
        if (pages <= 1 || !LeiCodexType.fits(y, 9, clipTop, clipBottom)) return;
        LeiRenderUtil.PagerGeom pg = LeiRenderUtil.drawPager(graphics, mc, right, y, pages, page,
                LeiRenderUtil.PAGER_STYLE_BOUNDED, mouseX, mouseY);
        // Each arrow region is 4×9 px at the pager's arrow position and is only registered when
        // that direction can move.
        if (page > 0) {
            segX.add(pg.leftTriX()); segY.add(y); segW.add(4); segH.add(9); segId.add(prevId);
        }
        if (page + 1 < pages) {
            segX.add(pg.rightTriX()); segY.add(y); segW.add(4); segH.add(9); segId.add(nextId);
        }
    }

    private static int drawBiomes(GuiGraphics graphics, Minecraft mc, int x, int y, int right,
                                  int mouseX, int mouseY) {
        java.util.List<String> biomes = VanillaCodexData.structureBiomeIds(structureId);
        if (biomes.isEmpty()) return 0;
        int h = head(graphics, mc, x, y, right, KEY + "structure_biomes", 0xFF3F7A3F);
        int pages = pages(biomes.size());
        biomePage = clampPage(biomePage, pages);
        // s and e bound this page's slice of the biome list; e is capped at the list size on the
        // last page.
        int s = biomePage * PER_PAGE, e = Math.min(biomes.size(), s + PER_PAGE);
        int rows = rowsOf(s, e), colW = (right - x - IND) / 2;
        for (int r = 0; r < rows; r++) {
            int cy = y + h + r * PITCH_ROW;
            if (LeiCodexType.fits(cy, 9, clipTop, clipBottom)) {
                // The columns fill top-down: the left column gets s .. s + rows - 1 and the right
                // column the rest. Example: 7 entries give 4 rows, left 0–3 and right 4–6.
                drawBiomeRow(graphics, mc, biomes.get(s + r), x + IND, cy, colW, mouseX, mouseY);
                if (s + rows + r < e)
                    drawBiomeRow(graphics, mc, biomes.get(s + rows + r), x + IND + colW, cy, colW, mouseX, mouseY);
            }
        }
        int foot = y + h + rows * PITCH_ROW;
        renderPageNav(graphics, mc, right, LeiCodexType.pagerFootY(foot),
                pages, biomePage, NAV_BIOME_PREV, NAV_BIOME_NEXT, mouseX, mouseY);
        // Header, rows and the pager footer height, which depends on the page count.
        return h + rows * PITCH_ROW + LeiCodexType.pagerFootHeight(pages);
    }

    private static void drawBiomeRow(GuiGraphics graphics, Minecraft mc, String biomeId,
                                     int x, int y, int maxW, int mouseX, int mouseY) {
        String clipped = LeiRenderUtil.clipStyled(mc, bold(Component.literal(VanillaCodexData.biomeDisplayName(biomeId))),
                Math.round(maxW / SCALE_ROW));
        int w = Math.round(mc.font.width(clipped) * SCALE_ROW);
        // The hover and click box both use the clipped text's width, not the full column.
        boolean hov = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + PITCH_ROW;
        text(graphics, mc, jump(Component.literal(clipped)).withColor(hov ? 0xFFFFFFFF : 0xFF3E82AC),
                x, y, 0xFF3E82AC, SCALE_ROW);
        // The id prefix "biome:" routes this click in openSegment.
        segX.add(x); segY.add(y); segW.add(w); segH.add(PITCH_ROW); segId.add("biome:" + biomeId);
        if (hov) LeiRenderUtil.renderTooltip(graphics, mc, Component.translatable(KEY + "open_detail"), mouseX, mouseY);
    }

    /** 生物刷怪：按分类分页、两栏列出，每类首行前画分类标题。 */
    private static int drawSpawns(GuiGraphics graphics, Minecraft mc, int x, int y, int right, int mouseX, int mouseY) {
        if (spawnPages.isEmpty()) return 0;
        int h = head(graphics, mc, x, y, right, KEY + "structure_spawns", 0xFF9E3B3B);
        // Clamped against the page count precomputed in open.
        spawnPage = clampPage(spawnPage, spawnPages.size());
        int cy = y + h, colW = (right - x - IND) / 2;
        for (SpawnLine line : spawnPages.get(spawnPage)) {
            // A category label adds 8 px above the first row of that category on this page.
            if (line.head()) {
                drawSpawnCategory(graphics, mc, line.category(), x + IND, cy, right, mouseX, mouseY);
                cy += 8;
            }
            // The visibility test uses the full row pitch here, while the biome and part rows use
            // 9.
            if (LeiCodexType.fits(cy, PITCH_ROW, clipTop, clipBottom)) {
                drawSpawn(graphics, mc, line.first(), x + IND, cy, colW, mouseX, mouseY);
                if (line.second() != null)
                    drawSpawn(graphics, mc, line.second(), x + IND + colW, cy, colW, mouseX, mouseY);
            }
            cy += PITCH_ROW;
        }
        renderPageNav(graphics, mc, right, LeiCodexType.pagerFootY(cy),
                spawnPages.size(), spawnPage, NAV_SPAWN_PREV, NAV_SPAWN_NEXT, mouseX, mouseY);
        // The height runs from the section top to past the last row, plus the pager footer.
        return cy - y + LeiCodexType.pagerFootHeight(spawnPages.size());
    }

    /** category 原序 × 每类占比降序。 */
    private static Map<MobCategory, java.util.List<VanillaCodexData.SpawnEntry>> groupSpawns(
            java.util.List<VanillaCodexData.SpawnEntry> list) {
        Map<MobCategory, java.util.List<VanillaCodexData.SpawnEntry>> out = new java.util.LinkedHashMap<>();
        // Categories come out in MobCategory declaration order, and categories with no entries are
        // left out.
        for (MobCategory cat : MobCategory.values()) {
            java.util.List<VanillaCodexData.SpawnEntry> group = new java.util.ArrayList<>();
            for (VanillaCodexData.SpawnEntry s : list) if (s.category() == cat) group.add(s);
            if (!group.isEmpty()) {
                // Sorted by percentage, highest first; List.sort is stable, so ties keep their
                // input order.
                group.sort((a, b) -> Integer.compare(b.pct(), a.pct()));
                out.put(cat, group);
            }
        }
        return out;
    }

    /** 每行两个生物、每页最多 ROWS 行；每个分类的首行标记为带标题。 */
    private static java.util.List<java.util.List<SpawnLine>> layoutSpawnPages(
            Map<MobCategory, java.util.List<VanillaCodexData.SpawnEntry>> groups) {
        java.util.List<java.util.List<SpawnLine>> out = new java.util.ArrayList<>();
        java.util.List<SpawnLine> page = new java.util.ArrayList<>();
        int rows = 0;
        for (Map.Entry<MobCategory, java.util.List<VanillaCodexData.SpawnEntry>> group : groups.entrySet()) {
            java.util.List<VanillaCodexData.SpawnEntry> list = group.getValue();
            boolean head = true;
            // Entries are consumed in pairs, one row per pair.
            for (int i = 0; i < list.size(); i += 2) {
                // A page is closed before a row is added once it holds ROWS rows, so a category
                // can continue onto the next page. Example: 7 monsters (4 rows) and 3 creatures (2
                // rows) give page 1 with 4 monster rows plus the creature header row, and page 2
                // with one creature row and no header.
                if (rows >= ROWS) {
                    out.add(page);
                    page = new java.util.ArrayList<>();
                    rows = 0;
                }
                VanillaCodexData.SpawnEntry second = i + 1 < list.size() ? list.get(i + 1) : null;
                page.add(new SpawnLine(group.getKey(), list.get(i), second, head));
                head = false;
                rows++;
            }
        }
        // The last partial page is kept; with no entries the result is empty.
        if (!page.isEmpty()) out.add(page);
        return out;
    }

    private static void drawSpawn(GuiGraphics graphics, Minecraft mc, VanillaCodexData.SpawnEntry s,
                                  int x, int y, int maxW, int mouseX, int mouseY) {
        // Curated entries show only the name; others append their percentage.
        String text = s.curated() ? s.name() : s.name() + " " + s.pct() + "%";
        String clipped = LeiRenderUtil.clipStyled(mc, bold(Component.literal(text)), Math.round(maxW / SCALE_ROW));
        int w = Math.round(mc.font.width(clipped) * SCALE_ROW);
        boolean hov = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + PITCH_ROW;
        text(graphics, mc, jump(Component.literal(clipped)).withColor(hov ? 0xFFFFFFFF : 0xFF3E82AC),
                x, y, 0xFF3E82AC, SCALE_ROW);
        segX.add(x); segY.add(y); segW.add(w); segH.add(PITCH_ROW); segId.add("entity:" + s.entityId());
        if (hov) LeiRenderUtil.renderTooltip(graphics, mc, Component.translatable(KEY + "open_detail"), mouseX, mouseY);
    }

    private static void drawSpawnCategory(GuiGraphics graphics, Minecraft mc, MobCategory category,
                                          int x, int y, int right, int mouseX, int mouseY) {
        String label = VanillaCodexData.categoryLabel(category);
        int color = spawnCategoryColor(category);
        text(graphics, mc, bold(Component.literal(label)).withColor(color), x, y, color, SCALE_ROW);
        // The tooltip zone spans the full line width to right, not just the label.
        if (mouseX >= x && mouseX < right && mouseY >= y && mouseY < y + 8) {
            LeiRenderUtil.renderTooltip(graphics, mc, Component.translatable(KEY + "biome_spawn_weight_tip"), mouseX, mouseY);
        }
    }

    private static int spawnCategoryColor(MobCategory category) {
        return switch (category) {
            case MONSTER -> 0xFF9E3B3B;
            case CREATURE -> 0xFF3F7A3F;
            case AMBIENT -> 0xFF7A5230;
            // All water categories and axolotls share one colour; unlisted categories get the
            // default.
            case WATER_CREATURE, WATER_AMBIENT, UNDERGROUND_WATER_CREATURE, AXOLOTLS -> 0xFF2E8B8B;
            default -> 0xFF4C4C60;
        };
    }

    /** 零件：两栏分页列出模板，点名字预览该零件。 */
    private static int renderParts(GuiGraphics graphics, Minecraft mc, int x, int right, int y, int mouseX, int mouseY) {
        // Returns y unchanged, so no space is taken when there are no templates.
        if (templates.isEmpty()) return y;
        int pages = pages(templates.size());
        partsPage = clampPage(partsPage, pages);
        int h = head(graphics, mc, x, y, right, Component.translatable(KEY + "structure_parts"), 0xFF3E82AC);

        // Same paging and column-major layout as drawBiomes, using the template list.
        int start = partsPage * PER_PAGE, end = Math.min(templates.size(), start + PER_PAGE);
        int rows = rowsOf(start, end), colW = (right - x - IND) / 2;
        for (int r = 0; r < rows; r++) {
            int cy = y + h + r * PITCH_ROW;
            if (LeiCodexType.fits(cy, 9, clipTop, clipBottom)) {
                drawPartRow(graphics, mc, templates.get(start + r), x + IND, cy, colW, mouseX, mouseY);
                if (start + rows + r < end)
                    drawPartRow(graphics, mc, templates.get(start + rows + r), x + IND + colW, cy, colW, mouseX, mouseY);
            }
        }
        int foot = y + h + rows * PITCH_ROW;
        renderPageNav(graphics, mc, right, LeiCodexType.pagerFootY(foot),
                pages, partsPage, NAV_PART_PREV, NAV_PART_NEXT, mouseX, mouseY);
        // Returns the new y rather than a height, unlike drawBiomes.
        return foot + LeiCodexType.pagerFootHeight(pages);
    }

    private static void drawPartRow(GuiGraphics graphics, Minecraft mc, String templateId,
                                    int x, int y, int maxW, int mouseX, int mouseY) {
        String clipped = LeiRenderUtil.clipStyled(mc, bold(Component.literal(partDisplayName(templateId))),
                Math.round(maxW / SCALE_ROW));
        int w = Math.round(mc.font.width(clipped) * SCALE_ROW);
        boolean hov = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + PITCH_ROW;
        text(graphics, mc, jump(Component.literal(clipped)).withColor(hov ? 0xFFFFFFFF : 0xFF3E82AC),
                x, y, 0xFF3E82AC, SCALE_ROW);
        // The "part:" id makes a click preview this template.
        segX.add(x); segY.add(y); segW.add(w); segH.add(PITCH_ROW); segId.add("part:" + templateId);
        if (hov) LeiRenderUtil.renderTooltip(graphics, mc,
                Component.translatable(KEY + "structure_part_tip"), mouseX, mouseY);
    }

    /** 宝箱显示名 → 可能出现的物品；以及每组当前页码。 */
    private static java.util.Map<String, java.util.List<net.minecraft.world.item.ItemStack>> lootGroups = new java.util.LinkedHashMap<>();
    /**
     * Current page per loot group, keyed by the same display names as lootGroups.
     */
    private static final java.util.Map<String, Integer> lootPages = new java.util.LinkedHashMap<>();

    private static int drawLoot(GuiGraphics graphics, Minecraft mc, int x, int right, int y, int mouseX, int mouseY) {
        if (lootGroups.isEmpty()) return y;
        int h = head(graphics, mc, x, y, right, KEY + "vanilla.drops_label", 0xFF8A6A0F);
        y += h;

        // 宝箱玩法入口
        y = drawChestJumpBox(graphics, mc, x, right, y, mouseX, mouseY);

        // The group index gi is baked into the nav ids, and openSegment maps it back through the
        // same key order.
        java.util.List<String> keys = new java.util.ArrayList<>(lootGroups.keySet());
        for (int gi = 0; gi < keys.size(); gi++) {
            String groupName = keys.get(gi);
            java.util.List<net.minecraft.world.item.ItemStack> items = lootGroups.get(groupName);
            int pages = pages(items.size());
            int page = clampPage(lootPages.getOrDefault(groupName, 0), pages);
            // The clamped page is stored back, so a page that became invalid is corrected before
            // any arrow click uses it.
            lootPages.put(groupName, page);
            y = drawLootGroup(graphics, mc, x, right, y, groupName, items, gi, page, pages, mouseX, mouseY);
            // 3 px gap between groups.
            y += 3;
        }
        return y;
    }

    /** 单个宝箱分组：分页器贴最右，空间不够只收缩宝箱名；物品两列排布。 */
    private static int drawLootGroup(GuiGraphics graphics, Minecraft mc, int x, int right, int y,
                                     String groupName, java.util.List<net.minecraft.world.item.ItemStack> items,
                                     int index, int page, int pages, int mouseX, int mouseY) {
        // With more than one page, the pager geometry is computed first so the group name can be
        // clipped 4 px short of it.
        int labelRight = pages > 1
                ? LeiRenderUtil.pagerGeom(mc, right, y, pages, page).left() - 4 : right;
        String groupHead = "· " + groupName;
        String clipped = LeiRenderUtil.clipStyled(mc, bold(Component.literal(groupHead)),
                Math.max(4, Math.round((labelRight - x - IND) / SCALE_ROW)));
        if (LeiCodexType.fits(y, 9, clipTop, clipBottom)) {
            text(graphics, mc, bold(Component.literal(clipped)).withColor(0xFF3E82AC), x + IND, y, 0xFF3E82AC, SCALE_ROW);
        }
        // The pager sits on the same line as the group name.
        renderPageNav(graphics, mc, right, y, pages, page, "lootprev:" + index, "lootnext:" + index, mouseX, mouseY);
        y += 9;

        return y + drawItemCells(graphics, mc, x, right, y, items, page, mouseX, mouseY);
    }

    private static int drawItemCells(GuiGraphics graphics, Minecraft mc, int x, int right, int y,
                                     java.util.List<net.minecraft.world.item.ItemStack> items, int page,
                                     int mouseX, int mouseY) {
        // Unlike biomes and parts, items fill row by row: col = offset % 2 and row = offset / 2.
        int start = page * PER_PAGE;
        int end = Math.min(items.size(), start + PER_PAGE);
        int fw = (right - x - IND) / 2;
        int fcell = LeiCodexType.cell(), fpitch = fcell + 1, rowH = LeiCodexType.cellRowHeight();
        for (int i = start; i < end; i++) {
            net.minecraft.world.item.ItemStack st = items.get(i);
            int col = (i - start) % 2;
            int fy = y + ((i - start) / 2) * fpitch;
            // Cells outside the clip band are skipped but still counted in the returned height.
            if (!LeiCodexType.fits(fy, rowH, clipTop, clipBottom)) continue;
            int fx = x + IND + col * fw;
            // Hover and the click region cover the whole column width, not just the cell.
            boolean fh = mouseX >= fx && mouseX < fx + fw && mouseY >= fy && mouseY < fy + fpitch;
            LeiRenderUtil.renderItemCell(graphics, mc, fx, fy, fcell, st);
            if (fh) LeiRenderUtil.drawHoverFrame(graphics, fx, fy, fcell, fcell);
            // 名字宽 = 列宽 − 格子 − 4px 边距
            String nm = LeiRenderUtil.clipStyled(mc, bold(st.getHoverName()),
                    Math.max(8, Math.round((fw - fcell - 4) / SCALE_ROW)));
            text(graphics, mc, bold(Component.literal(nm)).withColor(fh ? 0xFFFFFFFF : 0xFF413F54),
                    fx + fcell + 3, fy + (fcell - Math.round(9 * SCALE_ROW)) / 2, 0xFF413F54, SCALE_ROW);
            segX.add(fx); segY.add(fy); segW.add(fw); segH.add(fpitch);   // 整列宽作点击区
            segId.add("item:" + net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(st.getItem()));
        }
        // Every full row takes fpitch except the last, which takes rowH.
        return (rowsOf(start, end) - 1) * fpitch + rowH;
    }

    private static int drawChestJumpBox(GuiGraphics graphics, Minecraft mc, int x, int right,
                                        int y, int mouseX, int mouseY) {
        // When off-screen it still advances y by the same amount as when drawn, so the loot groups
        // below keep their position.
        if (!LeiCodexType.fits(y, LeiCodexType.cellRowHeight(), clipTop, clipBottom)) {
            return y + LeiLayout.slotSize() + 3;
        }
        int slot = LeiLayout.slotSize();
        int labelX = x + slot + 4;
        String label = LeiRenderUtil.clipStyled(mc,
                bold(Component.literal(I18n.get(KEY + "structure_gameplay_link"))),
                Math.max(8, Math.round((right - labelX) / SCALE_ROW)));
        int labelW = Math.round(mc.font.width(label) * SCALE_ROW);
        // Hover spans the chest cell, the gap and the clipped label. Its height is the larger of
        // the slot size and the cell row height, and the click region registered below uses the
        // same box.
        boolean hovered = mouseX >= x && mouseX < x + slot + 4 + labelW
                && mouseY >= y && mouseY < y + Math.max(slot, LeiCodexType.cellRowHeight());
        LeiRenderUtil.renderItemCell(graphics, mc, x, y, slot, new ItemStack(Items.CHEST));
        if (hovered) LeiRenderUtil.drawHoverFrame(graphics, x, y, slot, slot);
        text(graphics, mc, jump(Component.literal(label)).withColor(hovered ? 0xFFFFFFFF : 0xFF3E82AC),
                labelX, y + (slot - Math.round(9 * SCALE_ROW)) / 2, 0xFF3E82AC, SCALE_ROW);
        segX.add(x); segY.add(y); segW.add(slot + 4 + labelW);
        segH.add(Math.max(slot, LeiCodexType.cellRowHeight())); segId.add("gameplay_chest");
        return y + slot + 3;
    }

    public static boolean mouseClicked(double mx, double my, int button, int bx, int by) {
        // Returns false when inactive. When active, non-left buttons are consumed without action.
        if (!active || button != 0) return active;
        // Regions are tested in registration order and the first match wins.
        for (int i = 0; i < segId.size(); i++) {
            if (mx >= segX.get(i) && mx < segX.get(i) + segW.get(i)
                    && my >= segY.get(i) && my < segY.get(i) + segH.get(i)) {
                openSegment(segId.get(i));
                return true;
            }
        }
        // While the view is active, every left click counts as handled, even one that hits no
        // region.
        return true;
    }

    private static void openSegment(String id) {
        if (id == null || id.isEmpty()) return;
        if ("preview".equals(id)) { previewStructure(); return; }
        if (NAV_BIOME_PREV.equals(id) || NAV_BIOME_NEXT.equals(id)) {
            // The page count is recomputed from the live biome list, so the step is clamped to
            // what render will show.
            biomePage = clampPage(biomePage + (NAV_BIOME_NEXT.equals(id) ? 1 : -1),
                    pages(VanillaCodexData.structureBiomeIds(structureId).size()));
        } else if (NAV_PART_PREV.equals(id) || NAV_PART_NEXT.equals(id)) {
            partsPage = clampPage(partsPage + (NAV_PART_NEXT.equals(id) ? 1 : -1), pages(templates.size()));
        } else if (NAV_SPAWN_PREV.equals(id) || NAV_SPAWN_NEXT.equals(id)) {
            // The spawn page count comes straight from spawnPages; the floor of 1 keeps clampPage
            // from going negative on an empty list.
            spawnPage = clampPage(spawnPage + (NAV_SPAWN_NEXT.equals(id) ? 1 : -1), Math.max(1, spawnPages.size()));
        } else if (id.startsWith("lootprev:") || id.startsWith("lootnext:")) {
            int index = parseIndex(id);
            java.util.List<String> keys = new java.util.ArrayList<>(lootGroups.keySet());
            // An index that no longer matches a group is ignored.
            if (index < 0 || index >= keys.size()) return;
            String groupName = keys.get(index);
            int step = id.startsWith("lootnext:") ? 1 : -1;
            lootPages.put(groupName, clampPage(lootPages.getOrDefault(groupName, 0) + step,
                    pages(lootGroups.get(groupName).size())));
        } else if (id.startsWith("biome:")) {
            // Records the return target before close() clears structureId, then opens the biome
            // detail.
            com.brirotra.dondong.client.codex.LeiCodexView.pushDetailReturn("structure:" + structureId);
            close();
            com.brirotra.dondong.client.codex.LeiBiomeDetailView.open(id.substring(6));
        } else if (id.startsWith("entity:")) {
            com.brirotra.dondong.client.codex.LeiCodexDetailView.open(id.substring(7));
        } else if (id.startsWith("item:")) {
            // A modifier click on the item is handled globally and stops here; otherwise the
            // item's panel opens.
            if (com.brirotra.dondong.client.panel.LeiItemPolicy.handleGlobalModifierClick(itemStackOfId(id.substring(5)), 0))
                return;
            com.brirotra.dondong.client.panel.LeiPanelService.openItemById(id.substring(5));
        } else if (id.startsWith("part:")) {
            previewTemplate(id.substring(5));
        } else if ("gameplay_chest".equals(id)) {
            // The id is saved first because close() sets structureId to null.
            String sid = structureId;
            com.brirotra.dondong.client.codex.LeiCodexView.pushDetailReturn("structure:" + sid);
            close();
            com.brirotra.dondong.client.codex.LeiBiomeDetailView.close();
            com.brirotra.dondong.client.codex.LeiAdvancementDetailView.close();
            com.brirotra.dondong.client.codex.LeiGameplayGridView.openAt("gameplay:chest", sid);
        }
    }

    private static int parseIndex(String id) {
        int c = id.indexOf(':');
        // No colon or a non-number suffix gives -1, which openSegment then rejects as out of
        // range.
        if (c < 0) return -1;
        try { return Integer.parseInt(id.substring(c + 1)); } catch (NumberFormatException error) { return -1; }
    }

    /** 详情视图滚轮：每格滚动一行。 */
    public static boolean mouseScrolled(double deltaY) {
        if (!active) return false;
        // signum makes each scroll event move exactly one row (9 px), whatever the delta's size.
        int steps = (int) Math.signum(deltaY);
        // Bounded with visibleHeight at origin 0; render clamps again against the real page
        // position on the next frame.
        if (steps != 0) scroll = LeiCodexType.clampScroll(scroll - steps * PITCH_ROW,
                contentHeight, LeiCodexType.visibleHeight(0));
        return true;
    }

    private static net.minecraft.world.item.ItemStack itemStackOfId(String itemId) {
        net.minecraft.resources.ResourceLocation rl = net.minecraft.resources.ResourceLocation.tryParse(itemId);
        // Unparseable ids and ids that resolve to air both give the empty stack.
        if (rl == null) return net.minecraft.world.item.ItemStack.EMPTY;
        net.minecraft.world.item.Item it = net.minecraft.core.registries.BuiltInRegistries.ITEM.get(rl);
        return it != null && it != Items.AIR ? new net.minecraft.world.item.ItemStack(it)
                : net.minecraft.world.item.ItemStack.EMPTY;
    }
}
