/*
 * A tooltip line that pairs text with inline icons; each icon is either a sprite drawn a given
 * number of times with an ARGB tint, or a single item stack.
 */
package com.brirotra.dondong.client.panel;

public record LeiTipLine(net.minecraft.network.chat.Component text, java.util.List<Icon> icons) {

    public static final int ICON_PX = 9;
    public static final int ICON_STEP = 10;
    /**
     * Opaque white as ARGB, the default tint for both factory paths.
     */
    public static final int TINT_NONE = 0xFFFFFFFF;

    public record Icon(net.minecraft.resources.ResourceLocation id,
            net.minecraft.world.item.ItemStack item, int repeat, int tint) {
        public static Icon sprite(net.minecraft.resources.ResourceLocation id, int repeat) {
            return sprite(id, repeat, TINT_NONE);
        }

        public static Icon sprite(net.minecraft.resources.ResourceLocation id, int repeat, int tint) {
            // Repeat is clamped to at least 1, and the item is EMPTY, so isItem() is false for
            // sprites.
            return new Icon(id, net.minecraft.world.item.ItemStack.EMPTY, Math.max(1, repeat), tint);
        }

        public static Icon item(net.minecraft.world.item.ItemStack stack) {
            // A null stack becomes EMPTY, and item icons always repeat once.
            return new Icon(null, stack == null ? net.minecraft.world.item.ItemStack.EMPTY : stack, 1, TINT_NONE);
        }

        public boolean isItem() {
            return item != null && !item.isEmpty();
        }
    }

    public static LeiTipLine of(net.minecraft.network.chat.Component text) {
        return new LeiTipLine(text, java.util.List.of());
    }

    public static LeiTipLine of(net.minecraft.network.chat.Component text, Icon... icons) {
        // List.of rejects null icons.
        return new LeiTipLine(text, java.util.List.of(icons));
    }

    public int iconCount() {
        int n = 0;
        // Counts drawn copies, not entries: a sprite with repeat 3 plus one item gives 4.
        for (Icon icon : icons) n += icon.repeat();
        return n;
    }
}
