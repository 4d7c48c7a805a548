// Stand-in for Minecraft's PotionItem (and the splash, lingering and tipped-arrow forms): an item named after
// the potion in its contents.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;

public class PotionItem extends Item {
    public PotionItem(Properties properties) { super(properties); }

    /** item.minecraft.<item>.effect.<potion name>, e.g. item.minecraft.potion.effect.water. */
    @Override public Component getName(ItemStack stack) {
        PotionContents contents = stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
        return Component.translatable(Potion.getName(contents.potion(), getDescriptionId() + ".effect."));
    }
}
