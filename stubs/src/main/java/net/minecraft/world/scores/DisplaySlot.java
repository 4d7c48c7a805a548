// Stand-in for Minecraft's DisplaySlot: where a scoreboard objective is shown.
package net.minecraft.world.scores;

public enum DisplaySlot {
    /**
     * Only three slots here; Minecraft also has one sidebar slot per team colour.
     */
    LIST("list"), SIDEBAR("sidebar"), BELOW_NAME("below_name");

    private final String name;

    DisplaySlot(String name) { this.name = name; }
}
