// Stand-in for Minecraft's Style: colour and text flags.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined) {
    public static final Style EMPTY = new Style(null, null, null, null);

    public TextColor getColor() { return color; }

    public Style withColor(TextColor c) { return new Style(c, bold, italic, underlined); }
    public Style withColor(int rgb) { return withColor(TextColor.fromRgb(rgb)); }
    public Style withColor(ChatFormatting f) { return f.isColor() ? withColor(f.textColor()) : this; }
    public Style withBold(Boolean b) { return new Style(color, b, italic, underlined); }
    public Style withItalic(Boolean b) { return new Style(color, bold, b, underlined); }
    public Style withUnderlined(Boolean b) { return new Style(color, bold, italic, b); }

    public Style applyFormats(ChatFormatting... formats) {
        Style s = this;
        for (ChatFormatting f : formats) {
            switch (f) {
                case BOLD -> s = s.withBold(true);
                case ITALIC -> s = s.withItalic(true);
                case UNDERLINE -> s = s.withUnderlined(true);
                case RESET -> s = EMPTY;
                default -> s = f.isColor() ? s.withColor(f) : s;
            }
        }
        return s;
    }

    /** This style's set values over the given one. */
    public Style applyTo(Style other) {
        return new Style(color != null ? color : other.color, bold != null ? bold : other.bold,
                italic != null ? italic : other.italic, underlined != null ? underlined : other.underlined);
    }
}
