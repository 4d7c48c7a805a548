// Stand-in for Minecraft's Rarity: an item's rarity and the colour its name is shown in.
package net.minecraft.world.item;

import net.minecraft.ChatFormatting;

public enum Rarity {
    COMMON("common", ChatFormatting.WHITE),
    UNCOMMON("uncommon", ChatFormatting.YELLOW),
    RARE("rare", ChatFormatting.AQUA),
    EPIC("epic", ChatFormatting.LIGHT_PURPLE);

    private final String name;
    private final ChatFormatting color;

    Rarity(String name, ChatFormatting color) {
        this.name = name;
        this.color = color;
    }

    public ChatFormatting color() { return color; }
    public String getSerializedName() { return name; }

    public static Rarity byName(String name) {
        for (Rarity r : values()) if (r.name.equals(name)) return r;
        return COMMON;
    }
}
