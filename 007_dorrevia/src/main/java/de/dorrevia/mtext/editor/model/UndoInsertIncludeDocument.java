/*
 * Records the insertion of include-document marks. The full constructor covers a start mark alone
 * or a start and end pair. The short constructor covers an end mark only. Redo chooses the insert
 * call from whether properties exist and from the both-marks flag. Undo deletes one or two
 * elements to match.
 */
package de.dorrevia.mtext.editor.model;

public class UndoInsertIncludeDocument extends AbstractUndoOperation {
    private final int mPosition;
    private final FontData mFont;
    private final boolean mBothMarks;
    private final IncludeStartMark.IncludeProperties mProperties;

    /**
     * Used for a start mark or for both marks. The properties must be non-null for redo to take
     * the start path.
     */
    UndoInsertIncludeDocument(final boolean oInverse, final int oPosition, final FontData oFont, final IncludeStartMark.IncludeProperties modelProps,
            final boolean bothMarks) {
        super(oInverse);
        mPosition = oPosition;
        mFont = oFont;
        mProperties = modelProps;
        mBothMarks = bothMarks;
    }

    /**
     * Used for an end mark. The null properties send redo to insertIncludeDocumentEnd.
     */
    UndoInsertIncludeDocument(final boolean oInverse, final int oPosition, final FontData oFont) {
        super(oInverse);
        mPosition = oPosition;
        mFont = oFont;
        mProperties = null;
        mBothMarks = false;
    }

    @Override
    public void executeRedo(final Document oDocument) {
        if (mProperties != null) {
            // include start or both marks
            if (mBothMarks) {
                oDocument.insertIncludeDocument(mPosition, mFont, mProperties, false);
            } else {
                oDocument.insertIncludeDocumentStart(mPosition, mFont, mProperties);
            }
        } else {
            oDocument.insertIncludeDocumentEnd(mPosition, mFont);
        }
    }

    @Override
    public void executeUndo(final Document oDocument) {
        // Two elements are removed when both marks were inserted, and one otherwise.
        oDocument.delete(false, mPosition, mBothMarks ? 2 : 1, false);
    }

    @Override
    public int internalGetUndoGroup() {
        return 2;
    }

    @Override
    public boolean isGroupable() {
        return true;
    }

    @Override
    public String toString() {
        // For example, an end-mark operation at position 12 prints "UndoInsertIncludeDocumentMark
        // 12,null", because a null property object is appended as "null".
        final StringBuffer result = new StringBuffer();
        result.append("UndoInsertIncludeDocumentMark");
        result.append(' ');
        result.append(mPosition);
        result.append(',');
        result.append(mProperties);
        return result.toString();
    }
}
