/*
 * Supplies the workshop's tag extension module, which holds a single "edit tags" cell that calls
 * LeiTagEditView::open when activated.
 */
package com.brirotra.dondong.client.workshop;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * 工坊扩展项「标签」：不铺整份标签列表，只放一格「编辑标签」入口，点开 {@link LeiTagEditView}。
 */
public final class LeiTagModule {
    public static final String MODULE_ID = "workshop.tags";

    private LeiTagModule() {}

    /** 单格不变，只建一次。 */
    private static final List<LeiWorkshopModules.Item> ENTRIES = List.of(LeiDebugUtil.action("tags:edit",
            Component.translatable("gui.lazy_enough_items.workshop.module.tags"),
            Component.translatable("gui.lazy_enough_items.workshop.tags.card_desc"),
            new ItemStack(Items.NAME_TAG), LeiTagEditView::open));

    /**
     * Registers an EXTENSION module with a name-tag icon, and passes items() as the supplier of
     * its cells.
     */
    public static void register(List<LeiWorkshopModules.Module> out) {
        out.add(LeiDebugUtil.module(MODULE_ID, LeiWorkshopModules.Category.EXTENSION, "lazy_enough_items",
                "gui.lazy_enough_items.workshop.module.tags", "gui.lazy_enough_items.workshop.module.tags.desc",
                new ItemStack(Items.NAME_TAG), LeiTagModule::items));
    }

    private static List<LeiWorkshopModules.Item> items() {
        return ENTRIES;
    }
}
