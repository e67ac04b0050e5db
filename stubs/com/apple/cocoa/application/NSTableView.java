// Stands in for the Cocoa-Java bridge (headless, draws nothing).
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSPoint;
import com.apple.cocoa.foundation.NSSelector;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Columns, and rows asked of the data source. A click in the top 17 points (the header) selects
 * the column under it, elsewhere the row under it; then the action goes to the target.
 */
public class NSTableView extends NSControl {
    private final List<NSTableColumn> columns = new CopyOnWriteArrayList<>();
    private volatile Object dataSource;
    private volatile Object delegate;
    private volatile NSSelector doubleAction;
    private volatile int selectedRow = -1;
    private volatile int selectedColumn = -1;
    private volatile float rowHeight = 17;

    public void addTableColumn(NSTableColumn column) { columns.add(column); }

    public NSArray tableColumns() { return new NSArray(columns); }

    public Object dataSource() { return dataSource; }

    public void setDataSource(Object dataSource) { this.dataSource = dataSource; }

    public Object delegate() { return delegate; }

    public void setDelegate(Object delegate) { this.delegate = delegate; }

    public NSSelector doubleAction() { return doubleAction; }

    public void setDoubleAction(NSSelector action) { doubleAction = action; }

    public float rowHeight() { return rowHeight; }

    public void setRowHeight(float height) { rowHeight = height; }

    public void reloadData() {
    }

    /** The data source's numberOfRowsInTableView, or 0 without one. */
    public int numberOfRows() {
        NSSelector rows = new NSSelector("numberOfRowsInTableView", new Class[1]);
        return dataSource != null && rows.implementedByObject(dataSource)
                ? ((Number) rows.invoke(dataSource, new Object[] {this})).intValue() : 0;
    }

    /** The data source's value at a row of a column. */
    Object valueAt(NSTableColumn column, int row) {
        return new NSSelector("tableViewObjectValueForLocation", new Class[3])
                .invoke(dataSource, new Object[] {this, column, Integer.valueOf(row)});
    }

    public int selectedRow() { return selectedRow; }

    /** Selects a row that exists (and no column); other rows are ignored. */
    public void selectRow(int row, boolean extend) {
        if (row >= 0 && row < numberOfRows()) {
            selectedRow = row;
            selectedColumn = -1;
        }
    }

    public int selectedColumn() { return selectedColumn; }

    public void selectColumn(int column, boolean extend) {
        if (column >= 0 && column < columns.size()) {
            selectedColumn = column;
            selectedRow = -1;
        }
    }

    List<NSTableColumn> columnList() { return columns; }

    public void mouseDown(NSEvent event) {
        NSPoint p = convertPointFromView(event.locationInWindow(), null);
        float height = frame().height();
        if (p.y() >= height - 17) {
            if (columns.isEmpty()) return;
            int c = (int) (p.x() / (frame().width() / columns.size()));
            selectColumn(Math.max(0, Math.min(columns.size() - 1, c)), false);
        } else {
            int row = (int) ((height - 17 - p.y()) / rowHeight);
            if (row < numberOfRows()) selectRow(row, false);
            else selectedRow = -1;
            selectedColumn = -1;
        }
        if (action() != null) sendActionToTarget(action(), target());
    }
}
