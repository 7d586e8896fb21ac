/*
 * Undoes and redoes a paragraph-style change over a range of positions. Redo applies one style to
 * from..to. Undo restores recorded runs of earlier style, indents and paragraph properties, then
 * undoes an embedded font change. Runs come in one position at a time through addUndoStyle, which
 * merges neighbouring equal positions into runs. The runs are kept in five parallel arrays, grown
 * in steps of four.
 */
package de.dorrevia.mtext.editor.model;

import java.util.HashMap;
import java.util.Objects;

public class UndoStyleChange extends AbstractUndoOperation implements UndoRedoOperation {

    /**
     * Redo range and style, passed unchanged to setStyleAt on every redo.
     */
    private final int mRedoFrom;
    private final int mRedoTo;
    private final ParagraphStyle mRedoStyle;
    private final StyleDisplayInfo mStyleInfo;
    /**
     * The five mUndo arrays are indexed by run, and only their first mUndoSize entries are valid.
     * mUndoFrom.length is the shared capacity, and allocUndo keeps all five the same length.
     */
    private int[] mUndoFrom;
    private int[] mUndoTo;
    private ParagraphStyle[] mUndoStyle;
    private HashMap[] mUndoProperties;
    private ParagraphIndents[] mUndoIndents;
    private int mUndoSize;
    /**
     * Passed to setStyleAt in both directions, so undo and redo use the same model-alignment
     * check.
     */
    boolean mCheckModelAligned;
    /**
     * Built once in the constructor and handed out by getUndoFontChange. executeUndo undoes it
     * after all style runs.
     */
    private final UndoFontChange mUndoFontChange;

    public UndoStyleChange(boolean inverse, int from, int to, ParagraphStyle style, boolean checkModelAligned, StyleDisplayInfo styleInfo) {
        super(inverse);
        mStyleInfo = styleInfo;
        mRedoFrom = from;
        mRedoTo = to;
        mRedoStyle = style;

        mUndoSize = 0;
        mUndoFontChange = new UndoFontChange(inverse, -1, -1, null, 0);
        // mUndoSize is zero at this point, so allocUndo only allocates and copies nothing.
        allocUndo(4);

        mCheckModelAligned = checkModelAligned;
    }

    public void executeRedo(Document document) {
        // Only redo passes the style display info. Undo passes null in its place.
        document.setStyleAt(mRedoFrom, mRedoTo, mRedoStyle, mCheckModelAligned, mStyleInfo, null, false);
    }

    public void executeUndo(Document document) {
        // Runs are restored in the order they were recorded. Each run gets its style, then its
        // indents, then its paragraph properties.
        for (int i = 0; i < mUndoSize; i++) {
            document.setStyleAt(mUndoFrom[i], mUndoTo[i], mUndoStyle[i], mCheckModelAligned, null, null, false);
            document.setIndentAt(mUndoFrom[i], mUndoTo[i], mUndoIndents[i], false);
            document.setParagraphProperties(mUndoFrom[i], mUndoTo[i], mUndoProperties[i], false);
        }
        mUndoFontChange.executeUndo(document);
    }

    public int internalGetUndoGroup() {
        return 1;
    }

    /**
     * Replaces all five arrays with new ones of the given capacity and copies the first mUndoSize
     * entries across. size must not be below mUndoSize, or System.arraycopy throws
     * IndexOutOfBoundsException.
     */
    void allocUndo(int size) {

        int[] undoFrom = new int[size];
        int[] undoTo = new int[size];
        ParagraphStyle[] undoStyle = new ParagraphStyle[size];
        HashMap[] undoProperties = new HashMap[size];
        ParagraphIndents[] undoIndents = new ParagraphIndents[size];

        if (mUndoSize > 0) {
            System.arraycopy(mUndoFrom, 0, undoFrom, 0, mUndoSize);
            System.arraycopy(mUndoTo, 0, undoTo, 0, mUndoSize);
            System.arraycopy(mUndoStyle, 0, undoStyle, 0, mUndoSize);
            System.arraycopy(mUndoProperties, 0, undoProperties, 0, mUndoSize);
            System.arraycopy(mUndoIndents, 0, undoIndents, 0, mUndoSize);
        }

        mUndoFrom = undoFrom;
        mUndoTo = undoTo;
        mUndoStyle = undoStyle;
        mUndoProperties = undoProperties;
        mUndoIndents = undoIndents;
    }

    /**
     * Merging only works when positions arrive in ascending order. A position out of order, or one
     * with different values, always opens a new run.
     */
    void addUndoStyle(int position, ParagraphStyle style, HashMap paragraphProperties, ParagraphIndents paragraphIndents) {
        // A position directly after the last run with an equal style, properties and indents
        // extends that run. For example, positions 5, 6 and 7 with the same values give one run
        // from 5 to 8.
        if (mUndoSize > 0 && mUndoTo[mUndoSize - 1] == position && compareStyles(mUndoStyle[mUndoSize - 1], style)
                && Objects.equals(mUndoProperties[mUndoSize - 1], paragraphProperties)
                && Objects.equals(mUndoIndents[mUndoSize - 1], paragraphIndents)) {
            mUndoTo[mUndoSize - 1] = position + 1;
            return;
        }
        // With capacity 4 and four runs already stored, a fifth distinct run triggers allocUndo(8)
        // before it is written.
        if (mUndoSize >= mUndoFrom.length) {
            allocUndo(mUndoFrom.length + 4);
        }
        mUndoFrom[mUndoSize] = position;
        mUndoTo[mUndoSize] = position + 1;
        mUndoStyle[mUndoSize] = style;
        mUndoProperties[mUndoSize] = paragraphProperties;
        mUndoIndents[mUndoSize] = paragraphIndents;
        mUndoSize++;
    }

    /**
     * Null-safe equality: two nulls match, and a null on one side only does not.
     */
    private boolean compareStyles(ParagraphStyle previous, ParagraphStyle style) {
        if (previous == null) {
            if (style == null) {
                return true;
            }
            return false;
        }
        return previous.equals(style);
    }

    /**
     * Counts merged runs, not positions. Positions 5, 6 and 7 with equal values give 1.
     */
    int getSize() {
        return mUndoSize;
    }

    public UndoFontChange getUndoFontChange() {
        return mUndoFontChange;
    }

}
