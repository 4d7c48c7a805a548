package com.brirotra.dondong.client.panel;

/**
 * 通用格子网格 —— 给出格子几何（{@link #cellX(int)}/{@link #cellY(int)}）与命中测试
 * （{@link #colAt}/{@link #rowAt}/{@link #cellAt}）。
 */
public final class CellGrid {

    private final int startX;
    private final int startY;
    private final int slotSize;
    private final int pitch;
    private final int labelH;
    private final int cols;
    private final int rowsVisible;

    /** 全参（无标签）：(startX,startY)=格子组左上角，{@code slotSize}=格子边长，
     * {@code gap}=格间距，{@code cols}×{@code rowsVisible}=几何。 */
    public CellGrid(int startX, int startY, int slotSize, int gap, int cols, int rowsVisible) {
        this(startX, startY, slotSize, gap, 0, cols, rowsVisible);
    }

    /** 全参（带 {@code labelH} 格底标签高）：第 r 行 y = startY + r·(slotSize
     * + gap + labelH)。摆版必须用 {@link #cellY}(row) 逐格叠，不可用
     * {@code startY + r*pitch} 当格子实际 y——带标签的面板下行格将与标签叠压。 */
    public CellGrid(int startX, int startY, int slotSize, int gap, int labelH,
                    int cols, int rowsVisible) {
        this.startX = startX;
        this.startY = startY;
        this.slotSize = slotSize;
        // Horizontal step only; labelH is added separately in pitchY(), so columns never widen for
        // labels.
        this.pitch = slotSize + gap;
        // Negative label heights clamp to 0, so pitchY() never drops below pitch.
        this.labelH = Math.max(0, labelH);
        this.cols = cols;
        this.rowsVisible = rowsVisible;
    }

    /** 标准几何：起点 (bx+{@link LeiLayout#gridStartX},
     * by+{@link LeiLayout#gridStartY}) · 格 {@link LeiLayout#slotSize} ·
     * 1px 间距 · 按面板可见行数算起点 y（含格底标签 {@link LeiLayout#cellNameLine}）。 */
    public static CellGrid standard(int bx, int by) {
        return standard(bx, by, LeiLayout.visibleRows());
    }

    /** 同上，起点 y 按入参 {@code rows} 计算。 */
    public static CellGrid standard(int bx, int by, int rows) {
        // Start y uses the passed rows, but the grid still gets LeiLayout.visibleRows() as its row
        // count, so rowAt hits only those rows.
        return new CellGrid(bx + LeiLayout.gridStartX(), by + LeiLayout.gridStartY(rows),
                LeiLayout.slotSize(), 1, LeiLayout.cellNameLine(LeiLayout.slotSize()),
                LeiLayout.gridCols(), LeiLayout.visibleRows());
    }

    /** 可见格子列数。 */
    public int cols() { return cols; }

    /** 可见格子行数。 */
    public int rowsVisible() { return rowsVisible; }

    public int slotSize() { return slotSize; }

    /** 格+间距（带标签时不含标签高，仅用于算列/区块宽这类水平量）。 */
    public int pitch() { return pitch; }

    /** 行距（= 格+间距+标签高）——纵向逐格 y 的步长。 */
    public int pitchY() { return pitch + labelH; }

    /** 第 col 列格子左 x（= startX + col·pitch）。 */
    public int cellX(int col) { return startX + col * pitch; }

    /** 第 row 行格子顶 y（= startY + row·pitchY）。 */
    public int cellY(int row) { return startY + row * pitchY(); }

    /** 命中列（格右侧间距算空，点间距返 -1）。 */
    public int colAt(double mx) {
        // Casting to int truncates toward zero, so a point just left of startX gives col 0; the
        // offX check below rejects it.
        int col = (int) ((mx - startX) / pitch);
        if (col < 0 || col >= cols) return -1;
        double offX = mx - cellX(col);
        // Points in the gap to the right of a cell fall outside [0, slotSize) and return -1.
        // Example: slotSize 18, gap 1 gives pitch 19, so offX 18 is a miss.
        return offX < 0 || offX >= slotSize ? -1 : col;
    }

    /** 命中行（格下侧间距算空）。 */
    public int rowAt(double my) {
        // Same truncation as colAt; the label band counts as part of the row, so a click on a
        // label still hits its cell.
        int row = (int) ((my - startY) / pitchY());
        if (row < 0 || row >= rowsVisible) return -1;
        double offY = my - cellY(row);
        return offY < 0 || offY >= slotSize + labelH ? -1 : row;
    }

    /** 命中格坐标 {列,行}；点在间距/网格外返 null。 */
    public int[] cellAt(double mx, double my) {
        int col = colAt(mx);
        int row = rowAt(my);
        return col >= 0 && row >= 0 ? new int[]{col, row} : null;
    }
}
