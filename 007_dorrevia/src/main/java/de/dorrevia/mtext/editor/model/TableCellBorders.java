/*
 * Holds the four borders of a cell in final fields, so a change means building a new instance, as
 * TableCell.setCellBorders does. The constructor accepts any side, including null, without
 * checking.
 */
package de.dorrevia.mtext.editor.model;

public class TableCellBorders {
    private final Border mLeft;
    private final Border mTop;
    private final Border mRight;
    private final Border mBottom;

    public TableCellBorders(Border left, Border top, Border right, Border bottom) {
        mLeft = left;
        mTop = top;
        mRight = right;
        mBottom = bottom;
    }

    public String toString() {
        return "(" + mLeft + ", " + mTop + ", " + mRight + ", " + mBottom + ")";
    }

    public Border getLeft() {
        return mLeft;
    }

    public Border getRight() {
        return mRight;
    }

    public Border getTop() {
        return mTop;
    }

    public Border getBottom() {
        return mBottom;
    }
}
