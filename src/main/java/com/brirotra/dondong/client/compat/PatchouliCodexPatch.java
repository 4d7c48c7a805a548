/*
 * Turns LeiPatchouliCompat's books and chapters into CodexEntry rows. Each chapter gets a topic by
 * keyword matching on its name and is dropped when none matches. Every book row is then followed
 * by its own chapters, sorted by group and name. Display names go through LeiLang, so a
 * translation key can replace a book, group or chapter name.
 */
package com.brirotra.dondong.client.compat;

import com.brirotra.dondong.client.codex.CodexCategory;
import com.brirotra.dondong.client.codex.CodexEntry;
import com.brirotra.dondong.client.panel.LeiLang;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.world.item.ItemStack;

public final class PatchouliCodexPatch
{
    /** Picks the category whose topic keywords occur most often in the name. */
    private static String topicOf(String name)
    {
        String low = name.toLowerCase(Locale.ROOT);
        CodexCategory best = null;
        int bestScore = 0;

        for (CodexCategory c : CodexCategory.topicOrder())
        {
            int score = 0;

            // Counts the keywords contained in the lowercased name, not how often each occurs.
            for (String kw : c.topicKeywords()) if (low.contains(kw)) score++;

            // A strictly higher score is needed, so on a tie the earlier category in topicOrder
            // wins, and a name matching nothing yields null.
            if (score > bestScore)
            {
                bestScore = score;
                best = c;
            }
        }

        return best == null ? null : best.key();
    }

    private static String nameOf(String key, String fallback)
    {
        // For a group the key looks like gui.lazy_enough_items.codex.name.mybook/grp/Tools,
        // falling back to the given name.
        return LeiLang.getOr("gui.lazy_enough_items.codex.name." + key, fallback);
    }

    public static List<CodexEntry> entries()
    {
        List<CodexEntry> out = new ArrayList<>();
        List<CodexEntry> chapters = new ArrayList<>();

        for (LeiPatchouliCompat.ChapterEntry c : LeiPatchouliCompat.chapters())
        {
            String topic = topicOf(c.name());
            if (topic == null) continue;
            // A chapter without its own icon borrows its book's icon, or EMPTY when the book is
            // not listed.
            ItemStack icon = c.icon().isEmpty() ? iconOfBook(c.bookId()) : c.icon();
            String entryKey = c.bookId() + "/" + c.entryId();
            // Group keys are scoped by book, so equal group names in different books translate
            // separately.
            String groupKey = c.groupName() == null || c.groupName().isEmpty() ? null : c.bookId() + "/grp/" + c.groupName();
            String group = groupKey == null ? c.groupName() : nameOf(groupKey, c.groupName());
            chapters.add(new CodexEntry(entryKey, nameOf(entryKey, c.name()), topic, icon, c.bookId(), c.entryId(), c.read(), c.locked(), c.completed(), group, c.multiblockId(), c.advancement(), null));
        }

        // Null groups sort first, so ungrouped chapters come before grouped ones within a book.
        chapters.sort(Comparator.comparing(CodexEntry::bookId).thenComparing(CodexEntry::groupName, Comparator.nullsFirst(String::compareTo)).thenComparing(CodexEntry::name));

        for (LeiPatchouliCompat.BookEntry b : LeiPatchouliCompat.books())
        {
            // Book rows use the topic "books" and a null entry id, and are built as read, not
            // locked and not completed.
            out.add(new CodexEntry(b.id(), nameOf(b.id(), b.name()), "books", b.icon(), b.id(), null, true, false, false, null, null, null, null));

            // Chapters whose book is absent from books() never reach the output.
            for (CodexEntry c : chapters) if (b.id().equals(c.bookId())) out.add(c);
        }

        return out;
    }

    private static ItemStack iconOfBook(String bookId)
    {
        for (LeiPatchouliCompat.BookEntry b : LeiPatchouliCompat.books()) if (b.id().equals(bookId)) return b.icon();

        return ItemStack.EMPTY;
    }

    private PatchouliCodexPatch()
    {
    }
}
