/*
 * Maps a seed string to one of twelve fixed ARGB colors. The choice is stable across runs because
 * String.hashCode is specified.
 */
package com.brirotra.dondong.client.codex;

import java.util.Locale;

/**
 * 书封面调色板。
 */
public final class CodexPalette {
    private static final int PALETTE_VIOLET = 0xFF8A5FA8, PALETTE_ORANGE = 0xFFC0703C, PALETTE_TEAL = 0xFF3F9B9B, PALETTE_MAGENTA = 0xFFB45FA0, PALETTE_OLIVE = 0xFF7A8B3F, PALETTE_BLUE = 0xFF5066B8,
        PALETTE_TAUPE = 0xFF8C7A4E, PALETTE_SKY = 0xFF5FA8C8;

    private static final int[] PALETTE = {0xFF3E82AC, 0xFF5A9E5A, 0xFFB85C5C, 0xFFDAA520, 0xFF8A5FA8, 0xFFC0703C, 0xFF3F9B9B, 0xFFB45FA0, 0xFF7A8B3F, 0xFF5066B8, 0xFF8C7A4E, 0xFF5FA8C8};

    private CodexPalette() {
    }

    /** 按种子串(忽略大小写)的哈希稳定选色;null 视作 "?"。 */
    public static int bookColor(String seed) {
        int h = (seed == null ? "?" : seed.toLowerCase(Locale.ROOT)).hashCode();
        // floorMod keeps the index in 0..11 even for negative hash codes. Lowercasing makes "Book"
        // and "book" share a color.
        return PALETTE[Math.floorMod(h, PALETTE.length)];
    }
}
