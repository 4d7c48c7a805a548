/*
 * Builds the cells for the workshop's Patchouli extension module. When the Patchouli compat layer
 * is present, it builds one drill-down cell per manual with its read/total chapter count, plus
 * cells for recently read entries and bookmarks. When the layer is absent, it builds a single
 * view-only cell instead. items() is the module's cell source and keeps the last built list in
 * static fields, keyed by a signature string. Drill-down lambdas call chapterItems() or
 * entryItems() only when a cell is opened, and each leaf cell opens its entry through
 * CodexContent.open.
 */
package com.brirotra.dondong.client.workshop;

import com.brirotra.dondong.client.codex.CodexContent;
import com.brirotra.dondong.client.codex.CodexEntry;
import com.brirotra.dondong.client.compat.LeiPatchouliCompat;
import com.brirotra.dondong.client.lei.LeiDiag;
import com.brirotra.dondong.client.panel.LeiLang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * 工坊扩展项「帕秋莉手册」。Patchouli 可用时：每本手册一格（图标 +「已读 / 总章节」），
 * 点进去下钻出该书全部章节；另有「最近阅读」「书签」两格。
 * {@link LeiPatchouliCompat#isAvailable} 为假时退化成一格不可点提示。
 * 条目缓存按「语言码 + 刷新戳分批」签名复用。
 */
public final class LeiPatchouliModule {
    public static final String MODULE_ID = "workshop.patchouli";

    private LeiPatchouliModule() {}

    /** 最近阅读 / 书签条目的统一副标题提示。 */
    private static final Component OPEN_HINT = Component.translatable("gui.lazy_enough_items.workshop.patchouli.open_hint");

    /**
     * Signature of the last build, paired with cache. items() rebuilds only when the current
     * signature differs from this one.
     */
    private static String cacheSig = "";
    private static List<LeiWorkshopModules.Item> cache = List.of();

    /**
     * Registers one EXTENSION module with a book icon, and passes items() as the supplier of its
     * cells.
     */
    public static void register(List<LeiWorkshopModules.Module> out) {
        out.add(LeiDebugUtil.module(MODULE_ID, LeiWorkshopModules.Category.EXTENSION, "lazy_enough_items",
                "gui.lazy_enough_items.workshop.module.patchouli",
                "gui.lazy_enough_items.workshop.module.patchouli.desc",
                new ItemStack(Items.BOOK), LeiPatchouliModule::items));
    }

    /**
     * Example: with language "en_us" and refresh stamp 45, the signature is "en_us|2". Stamps 40
     * to 59 all reuse one list, and changing the language forces a rebuild.
     */
    private static List<LeiWorkshopModules.Item> items() {
        // 签名含语言码 + 刷新戳按 20 分批：同一批内复用缓存，最多滞后一批。
        String sig = LeiLang.langCode() + "|" + LeiDebugUtil.refreshStamp() / 20;
        if (sig.equals(cacheSig)) {
            return cache;
        }
        // The new signature is stored before building. Both the absent branch and the full branch
        // below then overwrite cache under it.
        cacheSig = sig;
        List<LeiWorkshopModules.Item> out = new java.util.ArrayList<>();
        // When Patchouli is missing, the single notice cell is cached like any other list.
        // Availability is therefore checked again only after the signature changes.
        if (!LeiPatchouliCompat.isAvailable()) {
            out.add(LeiDebugUtil.view("patchouli:absent",
                    Component.translatable("gui.lazy_enough_items.workshop.patchouli.absent"),
                    Component.translatable("gui.lazy_enough_items.workshop.patchouli.absent_desc"),
                    new ItemStack(Items.BOOK)));
            cache = out;
            return cache;
        }
        // 各书已读/总章，按 bookId 汇总一次，避免逐本重扫。
        Map<String, int[]> prog = new HashMap<>();
        for (LeiPatchouliCompat.ChapterEntry c : LeiPatchouliCompat.chapters()) {
            int[] p = prog.computeIfAbsent(c.bookId(), k -> new int[2]);
            p[1]++;
            if (c.read()) {
                p[0]++;
            }
        }
        for (CodexEntry b : CodexContent.entries()) {
            // A book row is an entry in category "books" that has a bookId but no entryId. Rows
            // that have an entryId are chapters and are listed by chapterItems().
            if ("books".equals(b.category()) && b.bookId() != null && b.entryId() == null) {
                // A book with no chapter entries gets a fresh zeroed array, so its summary reads
                // 0/0.
                int[] p = prog.computeIfAbsent(b.bookId(), k -> new int[2]);
                // The captured bookId lets the drill-down query its chapters only when opened, not
                // during this build.
                final String bookId = b.bookId();
                out.add(LeiDebugUtil.page("patchouli:book:" + b.bookId(), literal(b.name()),
                        Component.translatable("gui.lazy_enough_items.workshop.patchouli.book_summary", p[0], p[1]),
                        b.icon().isEmpty() ? new ItemStack(Items.BOOK) : b.icon(),
                        () -> chapterItems(bookId)));
            }
        }
        // 最近阅读 / 书签两格：点进去下钻列出对应条目。
        List<CodexEntry> recent = CodexContent.history();
        if (!recent.isEmpty()) {
            out.add(LeiDebugUtil.page("patchouli:recent", Component.translatable("gui.lazy_enough_items.workshop.patchouli.recent"),
                    Component.translatable("gui.lazy_enough_items.workshop.patchouli.recent_summary", recent.size()),
                    new ItemStack(Items.CLOCK), () -> entryItems(recent)));
        }
        List<CodexEntry> bm = CodexContent.bookmarks();
        if (!bm.isEmpty()) {
            out.add(LeiDebugUtil.page("patchouli:marks", Component.translatable("gui.lazy_enough_items.workshop.patchouli.marks"),
                    Component.translatable("gui.lazy_enough_items.workshop.patchouli.marks_summary", bm.size()),
                    new ItemStack(Items.WRITABLE_BOOK), () -> entryItems(bm)));
        }
        cache = out;
        // The number of book cells is the list size minus whichever of the recent and bookmark
        // cells were added. For example, 7 cells with both lists non-empty means 5 manuals.
        LeiDiag.info("[LEI诊断] 帕秋莉手册（工坊扩展项）：手册 {} 本，最近阅读 {} 条，书签 {} 条",
                out.size() - (recent.isEmpty() ? 0 : 1) - (bm.isEmpty() ? 0 : 1),
                recent.size(), bm.size());
        return cache;
    }

    /** 某本手册的全部章节（含分组），点击打开该条目。 */
    private static List<LeiWorkshopModules.Item> chapterItems(String bookId) {
        List<LeiWorkshopModules.Item> out = new java.util.ArrayList<>();
        for (CodexEntry c : CodexContent.entries()) {
            // bookId is never null here, because it is captured only from rows with a non-null
            // bookId. Requiring an entryId keeps the book row itself out of its own chapter list.
            if (bookId.equals(c.bookId()) && c.entryId() != null) {
                // The subtitle shows the chapter's group name when it is non-empty, and falls back
                // to its entryId otherwise.
                out.add(LeiDebugUtil.action("patchouli:chapter:" + c.id(), literal(c.name()),
                        Component.literal((c.groupName() != null && !c.groupName().isEmpty()) ? c.groupName() : c.entryId()),
                        c.icon().isEmpty() ? new ItemStack(Items.PAPER) : c.icon(),
                        () -> CodexContent.open(c.id())));
            }
        }
        return out;
    }

    /** 最近阅读 / 书签列表：每条点开目标条目。 */
    private static List<LeiWorkshopModules.Item> entryItems(List<CodexEntry> entries) {
        List<LeiWorkshopModules.Item> out = new java.util.ArrayList<>();
        for (CodexEntry e : entries) {
            // Recent and bookmark cells share the "patchouli:open:" id prefix and the same hint
            // text. An entry present in both lists gets the same id in each drill-down.
            out.add(LeiDebugUtil.action("patchouli:open:" + e.id(), literal(e.name()), OPEN_HINT,
                    e.icon().isEmpty() ? new ItemStack(Items.PAPER) : e.icon(),
                    () -> CodexContent.open(e.id())));
        }
        return out;
    }

    /**
     * A null name becomes empty text instead of failing in Component.literal.
     */
    private static Component literal(String s) {
        return Component.literal(s == null ? "" : s);
    }
}
