/*
 * Maps crafting recipe shapes onto menu slot indices for a 2x2 or 3x3 grid, where grid cells start
 * at index 1 in row-major order.
 */
package com.brirotra.dondong.common.cloud;

import java.util.ArrayList;
import java.util.List;

public final class CraftGridSlots {

    private CraftGridSlots() {}

    public static int cols(int gridSlots) {
        // A grid of 9 or more slots is 3 wide; anything smaller is treated as 2 wide.
        return gridSlots >= 9 ? 3 : 2;
    }

    /**
     * Lists the slots covered by a w by h recipe, clipped to the grid. For example, on a 3x3 grid
     * a 2x2 recipe gives 1, 2, 4, 5.
     */
    public static int[] shaped(int gridSlots, int w, int h) {
        int c = cols(gridSlots);
        List<Integer> out = new ArrayList<>(c * c);
        for (int r = 0; r < c && r < Math.max(0, h); r++) {
            for (int col = 0; col < c && col < Math.max(0, w); col++) {
                out.add(1 + r * c + col);
            }
        }
        int[] a = new int[out.size()];
        for (int i = 0; i < a.length; i++) a[i] = out.get(i);
        return a;
    }

    public static int[] shapeless(int gridSlots, int ingredients) {
        int c = cols(gridSlots);
        int n = Math.max(0, Math.min(ingredients, c * c));
        int[] a = new int[n];
        for (int i = 0; i < n; i++) a[i] = 1 + i;
        return a;
    }

    public static int row(int gridSlots, int slot) {
        return (slot - 1) / cols(gridSlots);
    }

    public static int col(int gridSlots, int slot) {
        return (slot - 1) % cols(gridSlots);
    }

    /**
     * Converts a slot to its row-major index within a recipe of the given width. For example, slot
     * 5 on a 3x3 grid is row 1, column 1, which with width 2 gives 3.
     */
    public static int ingredientIndex(int gridSlots, int slot, int width) {
        return row(gridSlots, slot) * width + col(gridSlots, slot);
    }
}
