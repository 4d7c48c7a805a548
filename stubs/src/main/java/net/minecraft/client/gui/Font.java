// Stand-in for Minecraft's Font: every character 6 px wide, lines 9 px high; wrapping by that; drawing records the string in the frame log.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class Font {
    /** The advance of every character. */
    public static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }

    /**
     * Every code point counts 6 px, unlike the game's font, whose glyph widths vary (an 'i' is
     * narrower).
     */
    public int width(String text) { return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH; }
    public int width(FormattedText text) { return width(text.getString()); }
    public int width(FormattedCharSequence text) { return width(text.text()); }

    /** The longest start of the text no wider than maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) { return plainSubstrByWidth(text, maxWidth, false); }

    /** The longest start (or end, when tail) of the text no wider than maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth, boolean tail) {
        int n = Math.max(0, Math.min(text.codePointCount(0, text.length()), maxWidth / CHAR_WIDTH));
        return tail ? text.substring(text.offsetByCodePoints(text.length(), -n)) : text.substring(0, text.offsetByCodePoints(0, n));
    }

    /** Wraps the text at spaces (and line breaks) into lines no wider than maxWidth; longer words are cut. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        Style style = text instanceof Component c ? c.getStyle() : Style.EMPTY;
        List<FormattedCharSequence> out = new ArrayList<>();
        for (String line : splitLines(text.getString(), maxWidth)) out.add(FormattedCharSequence.forward(line, style));
        return out;
    }

    private List<String> splitLines(String text, int maxWidth) {
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        List<String> out = new ArrayList<>();
        for (String para : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ", -1)) {
                int lineLen = line.codePointCount(0, line.length());
                int wordLen = word.codePointCount(0, word.length());
                if (lineLen > 0 && lineLen + 1 + wordLen > perLine) {
                    out.add(line.toString());
                    line.setLength(0);
                } else if (lineLen > 0) {
                    line.append(' ');
                }
                while (word.codePointCount(0, word.length()) > perLine) {
                    int cut = word.offsetByCodePoints(0, perLine);
                    out.add(word.substring(0, cut));
                    word = word.substring(cut);
                }
                line.append(word);
            }
            out.add(line.toString());
        }
        return out;
    }

    public int drawInBatch(String text, float x, float y, int color, boolean shadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        // Buffers, display mode, background colour and light are ignored; the game draws with
        // them.
        return record(text, Style.EMPTY, x, y, color, shadow, pose);
    }

    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean shadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        return record(text.text(), text.style(), x, y, color, shadow, pose);
    }

    /** Records the string at its place on screen (through the pose); returns the x after it. */
    private int record(String text, Style style, float x, float y, int color, boolean shadow, Matrix4f pose) {
        int argb = (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
        if (style != null && style.getColor() != null) argb = argb & 0xFF000000 | style.getColor().getValue();
        Vector3f at = pose.transformPosition(new Vector3f(x, y, 0));
        GuiGraphics.frameLog.add(GuiGraphics.Drawn.text(text, Math.round(at.x), Math.round(at.y), argb));
        return (int) x + width(text) + (shadow ? 1 : 0);
    }
}
