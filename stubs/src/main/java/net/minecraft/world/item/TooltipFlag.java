// Stand-in for Minecraft's TooltipFlag: whether tooltips show advanced (F3+H) details.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag.Default NORMAL = new TooltipFlag.Default(false, false);
    TooltipFlag.Default ADVANCED = new TooltipFlag.Default(true, false);

    boolean isAdvanced();

    record Default(boolean advanced, boolean creative) implements TooltipFlag {
        @Override public boolean isAdvanced() { return advanced; }
    }
}
