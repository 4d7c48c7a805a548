// Stand-in for Minecraft's ComposterBlock: the chance each compostable item raises the compost level.
package net.minecraft.world.level.block;

import it.unimi.dsi.fastutil.objects.Object2FloatMap;
import it.unimi.dsi.fastutil.objects.Object2FloatOpenHashMap;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

public class ComposterBlock extends Block {
    /** Compost chances of the registered items that compost. */
    public static final Object2FloatMap<ItemLike> COMPOSTABLES = new Object2FloatOpenHashMap<>();

    static {
        COMPOSTABLES.defaultReturnValue(-1.0f);
        // Only four items here; Minecraft registers many more compostables.
        COMPOSTABLES.put(Items.OAK_SAPLING, 0.3f);
        COMPOSTABLES.put(Items.WHEAT, 0.65f);
        COMPOSTABLES.put(Items.APPLE, 0.65f);
        COMPOSTABLES.put(Items.BREAD, 0.85f);
    }

    public ComposterBlock(Block.Properties properties) { super(properties); }
}
