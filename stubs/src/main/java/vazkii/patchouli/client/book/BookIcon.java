// Stand-in for Patchouli's BookIcon: an entry's icon; only the item-stack kind.
package vazkii.patchouli.client.book;

import net.minecraft.world.item.ItemStack;

public interface BookIcon {
    record StackIcon(ItemStack stack) implements BookIcon {}
}
