// Stands in for the Cocoa-Java bridge (headless, draws nothing).
package com.apple.cocoa.application;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** One column of titled cells (radio rows) with one selected row. */
public class NSMatrix extends NSControl {
    final List<String> rows = new CopyOnWriteArrayList<>();
    private volatile int selectedRow = -1;

    public void selectCellAtLocation(int row, int column) { selectedRow = row; }

    public int selectedRow() { return selectedRow; }

    public int selectedColumn() { return selectedRow < 0 ? -1 : 0; }

    public int numberOfRows() { return rows.size(); }
}
