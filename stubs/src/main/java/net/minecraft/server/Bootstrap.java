// Stand-in for Minecraft's Bootstrap: fills the built-in registries by loading the classes that register
// the vanilla entries the code names.
package net.minecraft.server;

public final class Bootstrap {
    private static volatile boolean done;

    private Bootstrap() {}

    public static void bootStrap() {
        if (done) return;
        done = true;
        // The game's bootstrap also validates and freezes the built-in registries; this stub only
        // forces the listed classes to initialize, and nothing gets frozen.
        for (Class<?> c : new Class<?>[] {
                net.minecraft.world.level.block.Blocks.class, net.minecraft.world.item.Items.class,
                net.minecraft.world.level.material.Fluids.class, net.minecraft.world.entity.EntityType.class,
                net.minecraft.world.item.crafting.RecipeType.class, net.minecraft.sounds.SoundEvents.class,
                net.minecraft.world.entity.ai.attributes.Attributes.class, net.minecraft.world.entity.npc.VillagerProfession.class,
                net.minecraft.world.level.block.entity.BlockEntityType.class, net.minecraft.world.item.CreativeModeTabs.class,
                net.minecraft.core.component.DataComponents.class, net.minecraft.world.item.alchemy.Potions.class}) {
            try {
                Class.forName(c.getName(), true, c.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
