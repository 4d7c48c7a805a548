/*
 * Works out scale and position for a panel docked beside a container, fitting the panel plus an
 * extra leiW by leiH block into the free side space and the screen height. fitScale gives a
 * stepped scale for one side, autoDockRight compares both sides, and panelX and panelY place the
 * panel at a chosen scale.
 */
package com.brirotra.dondong.client.panel;

public final class LeiPanelFit {
    private LeiPanelFit() {
    }

    public static final int GAP = 2;
    public static final int EDGE_PAD = 4;
    public static final float SCALE_STEP = 0.05F;
    public static final float SCALE_FIT_MIN = 0.40F;

    // Result is capped at 1 and rounded down to a multiple of step.
    public static float fitScale(int containerLeft, int containerWidth, boolean dockRight,
                                 int guiW, int guiH, int panelW, int panelH, int leiW, int leiH,
                                 int gap, int pad, float step) {
        // Example: container at 152, gap 2, pad 4, docked left gives side space 146. With a
        // 147x166 panel and a 20x20 block, byW = 145 / 167 = 0.868 and byH = 260 / 206 = 1.26, so
        // the fit of 0.868 rounds down to 0.85.
        int groupW = panelW + leiW;
        int groupH = panelH + leiH;
        int sideAvail = sideSpace(containerLeft, containerWidth, dockRight, gap, pad, guiW);
        float byW = (float) (sideAvail - 1) / groupW;
        // The height divisor equals panelH + 2 * leiH, so the block's height is counted twice.
        float byH = (float) (guiH - pad * 2 - 2) / (2 * groupH - panelH);
        float fit = Math.min(1.0F, Math.min(byW, byH));
        if (fit >= 1.0F) return 1.0F;
        if (fit <= 0.0F) return 0.0F;
        // The small epsilon stops a quotient such as 0.85 / 0.05, which can land just below 17,
        // from losing a step.
        return (float) (Math.floor((double) fit / step + 1.0E-6) * step);
    }

    public static float maxFitScale(int containerLeft, int containerWidth, boolean dockRight,
                                    int guiW, int guiH, int panelW, int panelH, int leiW, int leiH,
                                    int gap, int pad) {
        // Neither stepped nor capped at 1, and never below 0.05; with the numbers above, the side
        // ratio 146 / 167 = 0.874 is the smallest and wins.
        float byW = (float) (guiW - pad * 2) / (panelW + leiW);
        float byH = (float) (guiH - pad * 2) / (panelH + leiH);
        int sideAvail = sideSpace(containerLeft, containerWidth, dockRight, gap, pad, guiW);
        float bySide = (float) sideAvail / (panelW + leiW);
        return Math.max(0.05F, Math.min(byH, Math.min(byW, bySide)));
    }

    public static int sideSpace(int containerLeft, int containerWidth, boolean dockRight,
                                int gap, int pad, int guiW) {
        int containerRight = containerLeft + Math.max(0, containerWidth);
        // Negative when the container leaves less room than gap plus pad, which makes fitScale
        // return 0.
        return dockRight ? (guiW - containerRight) - gap - pad : containerLeft - gap - pad;
    }

    public static boolean autoDockRight(int containerLeft, int containerWidth, int guiW, int guiH,
                                        int panelW, int panelH, int leiW, int leiH,
                                        int gap, int pad, float step) {
        float left = fitScale(containerLeft, containerWidth, false, guiW, guiH, panelW, panelH,
                leiW, leiH, gap, pad, step);
        float right = fitScale(containerLeft, containerWidth, true, guiW, guiH, panelW, panelH,
                leiW, leiH, gap, pad, step);
        // A tie keeps the panel on the left.
        return right > left;
    }

    /**
     * Docked right, the panel starts gap pixels past the container, moving left if panel and block
     * would cross the right pad, but not below pad unless that start is already smaller. Docked
     * left, it sits gap pixels before the container, but never left of pad + leiPx, which leaves
     * room for the block.
     */
    public static int panelX(int containerLeft, int containerWidth, boolean dockRight, int guiW,
                             float scale, int panelW, int leiW, int gap, int pad) {
        int panelPx = Math.round(panelW * scale);
        int leiPx = Math.round(leiW * scale);
        if (dockRight) {
            int containerRight = containerLeft + Math.max(0, containerWidth);
            int bx = containerRight + gap;
            int maxX = guiW - pad - panelPx - leiPx;
            return Math.min(Math.max(pad, maxX), bx);
        }
        // At scale 0.85, panelPx is 125 and leiPx is 17, so bx = 152 - 2 - 125 = 25, which is
        // above minX 21.
        int bx = containerLeft - gap - panelPx;
        int minX = pad + leiPx;
        return Math.max(minX, bx);
    }

    public static int panelY(int guiH, float scale, int panelH) {
        // Centres vertically with integer halving: 270 - round(141.1) = 129 gives 64.
        return (guiH - Math.round(panelH * scale)) / 2;
    }
}
