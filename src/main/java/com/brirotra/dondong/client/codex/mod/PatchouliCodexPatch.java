/*
 * Builds the codex list from Patchouli books and chapters. Each chapter name is scored against
 * keyword lists to pick a topic, and chapters that match no topic are dropped. The remaining
 * chapters get translated names, falling back to their own names, and are sorted by book, group
 * and name. Each book is then emitted as a header entry followed by its chapters, so a chapter
 * whose book id matches no listed book is not output.
 */
package com.brirotra.dondong.client.codex.mod;

import com.brirotra.dondong.client.codex.CodexEntry;
import com.brirotra.dondong.client.compat.LeiPatchouliCompat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.item.ItemStack;

// Tags Patchouli chapters with a themed topic by keyword on the chapter name,
// then lists them under their books.
public final class PatchouliCodexPatch {


    /** {groupId, keywords (space-separated, matched on the lowercased name)}. */
    private static final String[][] TOPICS = {
            {"machines", "机器 机械 粉碎 压 搅拌 电解 熔 富集 浓缩 涡轮 锅炉 泵 钻 压缩 注入 萃取 聚合 溶解 冷凝 反应 提炼 发电机 提取 装配 运输 管道 machine crusher press mixer electrolytic smelt enrich infus turbine boiler pump drill compress inject extract polymer dissolv condens reactor generator assembler conveyor pipe"},
            {"magic", "魔 附魔 法术 咒 仪式 炼金 灵 占卜 符 药水 enchant spell ritual magic alchem mana potion brew"},
            {"creatures", "生物 怪 牛 羊 猪 鸡 马 龙 亡灵 骷髅 僵尸 蜘蛛 史莱姆 动物 驯 繁殖 mob monster cow sheep pig chicken horse dragon undead skeleton zombie spider slime animal tame breed spawn"},
            {"survival", "食物 食 农场 作物 烹饪 种植 收获 饮 面包 汤 果 肉 奶 饱 food farm crop cook plant harvest drink bread soup fruit meat milk hunger"},
            {"combat", "剑 弓 甲 护 盾 武 伤害 战斗 防具 头盔 胸甲 腿 靴 sword bow armor shield weapon damage combat helmet chestplate leggings boots"},
            {"biomes", "群系 生物群系 气候 温度 降 湿度 海洋 沙漠 森林 山地 草原 biome climate temperature precipitation ocean desert forest mountain plains"},
            {"structures", "结构 地牢 塔 庙 遗迹 村庄 要塞 矿井 城 建筑 structure dungeon tower temple ruin village fortress mine city building"},
            {"loot", "掉落 战利品 宝箱 奖励 收集 精华 粉 锭 矿 loot drop chest reward collect essence dust ingot ore"},
            {"progress", "开始 入门 序 指南 简介 起步 发展 升级 getting started introduction beginner guide progression upgrade"},
    };

    /** Best topic for a chapter name, by keyword score; null if none match. */
    private static String topicOf(String name) {
        // Root-locale lowercasing keeps the match independent of the user's locale; the Chinese
        // keywords are unaffected by case.
        String low = name.toLowerCase(java.util.Locale.ROOT);
        String best = null;
        int bestScore = 0;
        for (String[] t : TOPICS) {
            int score = 0;
            // The score counts how many keywords appear as substrings, so "Crusher Machine" scores
            // 2 for machines ("crusher" and "machine"), and "infus" also matches "infusion".
            for (String kw : t[1].split(" ")) if (low.contains(kw)) score++;
            // Strict greater-than means a tie keeps the topic listed earlier. For "Mana Pump",
            // machines and magic each score 1, and machines wins. A score of 0 never replaces the
            // initial value, so no match returns null.
            if (score > bestScore) {
                bestScore = score;
                best = t[0];
            }
        }
        return best;
    }

    private static String nameOf(String key, String fallback) {
        String langKey = "gui.lazy_enough_items.codex.name." + key;
        // I18n.get hands back the key itself when no translation exists, which is how the fallback
        // is detected.
        String t = I18n.get(langKey);
        return t.equals(langKey) ? fallback : t;
    }

    static java.util.List<CodexEntry> entries() {
        java.util.List<CodexEntry> out = new java.util.ArrayList<>();
        // build an entry for every Patchouli chapter that matches a topic; unmatched chapters are skipped
        java.util.List<CodexEntry> chapters = new java.util.ArrayList<>();
        for (LeiPatchouliCompat.ChapterEntry c : LeiPatchouliCompat.chapters()) {
            String topic = topicOf(c.name());
            if (topic == null) continue;
            // A chapter without its own icon borrows its book's icon, or gets an empty stack if
            // the book is not found.
            ItemStack icon = c.icon().isEmpty() ? iconOfBook(c.bookId()) : c.icon();
            // "bookId/entryId" is both the entry's id and the suffix of its translation key.
            String entryKey = c.bookId() + "/" + c.entryId();
            // Patchouli chapter groups: translated group name, plus multiblock and advancement
            String groupKey = (c.groupName() != null && !c.groupName().isEmpty()) ? c.bookId() + "/grp/" + c.groupName() : null;
            // Without a key the raw group name, null or empty, is kept as is.
            String group = groupKey == null ? c.groupName() : nameOf(groupKey, c.groupName());
            chapters.add(new CodexEntry(entryKey, nameOf(entryKey, c.name()), topic, icon,
                    c.bookId(), c.entryId(), c.read(), c.locked(), c.completed(), group,
                    c.multiblockId(), c.advancement(), null));
        }
        // Within a book, chapters with a null group sort first. Names are compared after
        // translation, so the order follows the displayed text.
        chapters.sort(Comparator.comparing(CodexEntry::bookId)
                .thenComparing(CodexEntry::groupName, Comparator.nullsFirst(String::compareTo))
                .thenComparing(CodexEntry::name));
        // list every Patchouli book as a category, each followed by its chapters
        for (LeiPatchouliCompat.BookEntry b : LeiPatchouliCompat.books()) {
            // Book headers use the "books" topic, carry no entry id and are always marked read,
            // unlocked and not completed.
            out.add(new CodexEntry(b.id(), nameOf(b.id(), b.name()), "books", b.icon(),
                    b.id(), null, true, false, false, null, null, null, null));
            // The whole sorted chapter list is rescanned for every book, which keeps the sort
            // order within each book.
            for (CodexEntry c : chapters) if (b.id().equals(c.bookId())) out.add(c);
        }
        return out;
    }

    /**
     * Linear search over all books; returns an empty stack if no book has this id.
     */
    private static ItemStack iconOfBook(String bookId) {
        for (LeiPatchouliCompat.BookEntry b : LeiPatchouliCompat.books()) {
            if (b.id().equals(bookId)) return b.icon();
        }
        return ItemStack.EMPTY;
    }

    private PatchouliCodexPatch() {}
}
