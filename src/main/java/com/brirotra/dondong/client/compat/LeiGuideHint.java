/*
 * Builds a guide link for an item or entity, trying LeiPatchouliCompat first and LeiAgeratumCompat
 * only when that finds nothing. The record carries a label and a Runnable that opens the entry
 * later, and jump runs it; a null hint means no guide covers the target.
 */
package com.brirotra.dondong.client.compat;

import net.minecraft.world.item.ItemStack;

import org.slf4j.LoggerFactory;

/** A guide entry to jump to, taken from Patchouli first and Ageratum otherwise. */
public record LeiGuideHint(String label, Runnable open)
{
    public static LeiGuideHint forItem(ItemStack stack)
    {
        String[] book = LeiPatchouliCompat.findEntryFor(stack);
        // book holds a book id, an entry id, then an optional name and page; the lambda captures
        // it, so jumping does not repeat the lookup.
        if (book != null) return new LeiGuideHint(LeiGuideHint.labelOf(book), () -> LeiPatchouliCompat.openEntry(book[0], book[1], LeiGuideHint.pageOf(book)));
        LeiAgeratumCompat.Doc doc = LeiAgeratumCompat.findDocFor(stack);
        return doc == null ? null : new LeiGuideHint(doc.title(), () -> LeiAgeratumCompat.openDoc(doc));
    }

    public static LeiGuideHint forEntity(String entityId)
    {
        String[] book = LeiPatchouliCompat.findEntryForEntity(entityId);
        if (book != null) return new LeiGuideHint(LeiGuideHint.labelOf(book), () -> LeiPatchouliCompat.openEntry(book[0], book[1], LeiGuideHint.pageOf(book)));
        LeiAgeratumCompat.Doc doc = LeiAgeratumCompat.findDocForEntity(entityId);
        return doc == null ? null : new LeiGuideHint(doc.title(), () -> LeiAgeratumCompat.openDoc(doc));
    }

    public static boolean jump(LeiGuideHint hint)
    {
        if (hint == null) return false;
        // Returns true whenever a hint is given; the open action's own result is ignored.
        hint.open().run();
        return true;
    }

    private static String labelOf(String[] book)
    {
        String name = book.length > 2 ? book[2] : null;
        // Uses the entry name at index 2 when it is present and non-empty, otherwise the entry id
        // at index 1.
        return name != null && !name.isEmpty() ? name : book[1];
    }

    private static int pageOf(String[] book)
    {
        // A missing page at index 3 opens page 0, and an unparsable one does too after a warning,
        // e.g. {"b", "e", "Name", "x"}.
        if (book.length <= 3 || book[3] == null) return 0;

        try
        {
            return Integer.parseInt(book[3]);
        }
        catch (NumberFormatException ignored)
        {
            LoggerFactory.getLogger("LEI").warn("[LEI降级] 指南页码解析失败（按第 0 页处理）", ignored);
            return 0;
        }
    }
}
