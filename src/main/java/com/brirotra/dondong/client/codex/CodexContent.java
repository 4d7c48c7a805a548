/*
 * Builds the codex entry list from vanilla data plus mod patches and caches it until the world,
 * language, vanilla list or book list changes. Grouping and name lookups all scan that cached
 * list. open() parses either history and bookmark keys of the form prefix:book/entry/page, which
 * history() and bookmarks() build from Patchouli records, or plain entry ids. In both cases it
 * hands book, entry and page to the Patchouli compat layer.
 */
package com.brirotra.dondong.client.codex;

import com.brirotra.dondong.client.codex.mod.ModCodexPatches;
import com.brirotra.dondong.client.codex.vanilla.VanillaCodexData;
import com.brirotra.dondong.client.compat.LeiPatchouliCompat;
import com.brirotra.dondong.client.panel.LeiLang;
import com.brirotra.dondong.common.util.LeiReflect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

/**
 * 图鉴数据聚合:原版条目 + 模组补充条目,以及 Patchouli 历史/书签条目与打开跳转。
 */
public final class CodexContent {
    private static List<CodexEntry> merged = null;
    private static Object mergedVanilla = null, mergedBooks = null;
    private static Object mergedLevel = null;
    private static String mergedLang = null;

    /** 全量图鉴项,按聚合输入(原版数据/书列表/世界/语言)的引用缓存。 */
    public static List<CodexEntry> entries() {
        var vanilla = VanillaCodexData.entries();
        var books = LeiPatchouliCompat.books();
        // 世界切换(level 引用换)即失效。
        Object level = Minecraft.getInstance().level;
        String lang = LeiLang.langCode();
        // Uses the cache only when each input is the very same object as last time and the
        // language code is equal by value; any change rebuilds the list.
        if (merged != null && vanilla == mergedVanilla && books == mergedBooks && level == mergedLevel && lang.equals(mergedLang)) return merged;
        // Vanilla entries come first, then mod patch entries. Callers receive the cached list
        // itself, so it is shared.
        List<CodexEntry> out = new ArrayList<>(vanilla);
        out.addAll(ModCodexPatches.entries());
        merged = out;
        mergedVanilla = vanilla;
        mergedBooks = books;
        mergedLevel = level;
        mergedLang = lang;
        return out;
    }

    /**
     * 按命名空间将目标大类的条目分组。
     */
    public static Map<String, List<CodexEntry>> groupedByNamespace(CodexCategory category) {
        Map<String, List<CodexEntry>> byNs = new HashMap<>();
        for (CodexEntry e : entries()) {
            if (!category.key().equals(e.category())) continue;
            // For example, "patchouli:guide" groups under "patchouli". A value with no colon, or
            // one starting with a colon, stays whole.
            String ns = e.bookId() != null ? e.bookId() : e.namespace(); // 有 bookId 按源书分组,否则按 id 前缀
            int ci = ns.indexOf(':');
            if (ci > 0) ns = ns.substring(0, ci);
            byNs.computeIfAbsent(ns, k -> new ArrayList<>()).add(e);
        }
        // HashMap leaves namespace order unspecified, while each group keeps entries() order.
        return byNs;
    }

    /** 触发打开:历史(hist:)/书签(bm:) 键直跳书+章节+页;其余按已注册条目打开章节或书。 */
    public static boolean open(String id) {
        if (id.startsWith("hist:") || id.startsWith("bm:")) {
            // Traced: "bm:mod:guide/basics/intro/3" gives book "mod:guide" and after
            // "basics/intro/3", so entry is "basics/intro" and page is 3.
            String rest = id.substring(id.indexOf(':') + 1); // book/entry[/page]
            int slash = rest.indexOf('/');
            if (slash > 0) {
                String book = rest.substring(0, slash);
                String after = rest.substring(slash + 1);
                // The page follows the last slash: entry ids may hold slashes ("basics/intro").
                int slash2 = after.lastIndexOf('/');
                String entry = slash2 > 0 ? after.substring(0, slash2) : after;
                int page = 0;
                // A non-numeric page is logged once per key and falls back to page 0.
                if (slash2 > 0) try { page = Integer.parseInt(after.substring(slash2 + 1)); } catch (NumberFormatException ex) { LeiReflect.degradeOnce("CodexContent.openEntry.page", ex.toString()); }
                return LeiPatchouliCompat.openEntry(book, entry, page);
            }
            // A prefixed key with no slash after the book, or with a leading slash, opens nothing.
            return false;
        }
        // The first entry with a matching id decides the result. Chapter entries always open at
        // page 0.
        for (CodexEntry e : entries()) {
            if (!e.id().equals(id)) continue;
            if (e.entryId() != null) return LeiPatchouliCompat.openEntry(e.bookId(), e.entryId(), 0);
            // 书级条目:优先跳回该书最后读到的章节页,失败再打开书目录。
            String[] last = LeiPatchouliCompat.lastEntryOf(e.bookId());
            if (last != null) {
                int page = 0;
                try { page = Integer.parseInt(last[1]); } catch (NumberFormatException ex) { LeiReflect.degradeOnce("CodexContent.lastEntry.page", ex.toString()); }
                if (LeiPatchouliCompat.openEntry(e.bookId(), last[0], page)) return true;
            }
            return LeiPatchouliCompat.openBook(e.bookId());
        }
        return false;
    }

    /** Patchouli 打开记录 → 历史条目。 */
    public static List<CodexEntry> history() {
        List<CodexEntry> out = new ArrayList<>();
        for (String[] h : LeiPatchouliCompat.HISTORY) {
            ItemStack icon = iconOfBook(h[0]);
            // Uses the same book/entry/page layout that open() parses for "hist:" keys, with h[3]
            // as the page. h[2] and the entry id feed the display name.
            String id = "hist:" + h[0] + "/" + h[1] + "/" + h[3];
            out.add(new CodexEntry(id, LeiPatchouliCompat.displayName(h[2], h[1]), "books", icon, h[0], h[1], true, false, false, null, null, null, null));
        }
        return out;
    }

    /** Patchouli 书签 → 书签条目。 */
    public static List<CodexEntry> bookmarks() {
        List<CodexEntry> out = new ArrayList<>();
        for (String[] b : LeiPatchouliCompat.bookmarks()) {
            ItemStack icon = iconOfBook(b[0]);
            String id = "bm:" + b[0] + "/" + b[1] + "/" + b[3];
            out.add(new CodexEntry(id, b[2], "books", icon, b[0], b[1], true, false, false, null, null, null, null));
        }
        return out;
    }

    /**
     * Linear scan of the book list; an unknown book gives an empty stack.
     */
    private static ItemStack iconOfBook(String bookId) {
        for (LeiPatchouliCompat.BookEntry b : LeiPatchouliCompat.books())
            if (b.id().equals(bookId)) return b.icon();
        return ItemStack.EMPTY;
    }

    /** 书键→书级条目(entryId==null)显示名;缺条目返 null。 */
    public static String bookDisplayName(String bookId) {
        // The first book-level entry for the book wins. bookId must be non-null because equals is
        // called on it.
        for (CodexEntry e : entries())
            if (e.entryId() == null && bookId.equals(e.bookId())) return e.name();
        return null;
    }

    /** 书+条目键→条目显示名;缺条目返 null。 */
    public static String entryDisplayName(String bookId, String entryId) {
        // Both arguments must be non-null. The first entry matching both keys wins.
        for (CodexEntry e : entries())
            if (entryId.equals(e.entryId()) && bookId.equals(e.bookId())) return e.name();
        return null;
    }



    private CodexContent() {}
}
