package com.brirotra.dondong.client.codex;

import net.minecraft.world.item.ItemStack;

/**
 * 图鉴条目。
 *
 * @param id           稳定唯一键
 * @param name         显示名
 * @param category     {@link CodexCategory#key()} 大类键
 * @param icon         列表图标
 * @param bookId       所属书键(无则 null)
 * @param entryId      书内章节键(书级条目为 null)
 * @param read         是否已读
 * @param locked       是否锁定
 * @param completed    是否完成
 * @param groupName    分组名(无则 null)
 * @param multiblockId 多方块结构键(无则 null)
 * @param advancement  关联进度键(无则 null)
 * @param desc         条目说明(无则 null)
 */
public record CodexEntry(String id, String name, String category, ItemStack icon, String bookId, String entryId, boolean read, boolean locked, boolean completed, //
                         String groupName, String multiblockId, String advancement, String desc) {
    /** 命名空间:bookId(或 id)的冒号前缀。 */
    public String namespace() {
        // A null bookId falls back to the id prefix; for example "minecraft:zombie" gives
        // "minecraft", and an id with no colon is returned whole.
        String src = bookId != null ? bookId : id; // 无 bookId 时取 id 前缀
        int i = src.indexOf(':');
        return i > 0 ? src.substring(0, i) : src;
    }

    /** 是否章节级条目。 */
    public boolean isChapter() {
        // Book-level entries have a null entryId, so this is false for them.
        return entryId != null;
    }
}
