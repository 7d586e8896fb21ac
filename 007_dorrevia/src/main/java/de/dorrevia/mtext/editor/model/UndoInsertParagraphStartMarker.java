/*
 * Records the insertion of a paragraph start marker. Redo asks the document's letter cache for a
 * marker built from the saved font, alignment, style, properties and extra indents, then inserts
 * it at the stored position. Undo deletes one element there.
 */
package de.dorrevia.mtext.editor.model;

public class UndoInsertParagraphStartMarker extends AbstractUndoOperation {
    private final int mPosition;
    private final FontData mFontData;
    private final ParagraphAlign mAlign;
    private final ParagraphExtraIndents mExtraIndents;
    private final ParagraphPropertiesMap mProperties;
    private final ParagraphStyle mStyle;

    public UndoInsertParagraphStartMarker(final boolean oInverse, final int oPosition, final FontData oFontData,
                                          final ParagraphAlign oAlign, final ParagraphStyle oStyle, final ParagraphPropertiesMap properties,
                                          final ParagraphExtraIndents oExtraIndents) {
        super(oInverse);
        mPosition = oPosition;
        mFontData = oFontData;
        mAlign = oAlign;
        mStyle = oStyle;
        mProperties = properties;
        mExtraIndents = oExtraIndents;
    }

    @Override
    public void executeRedo(final Document oDocument) {
        // The marker object comes from the cache instead of being constructed here, so redo
        // inserts whatever marker the cache returns for these five values.
        final LetterCache letterCache = oDocument.getLetterCache();
        oDocument.insertParagraphStartMarker(mPosition, letterCache.getParagraphStartMarker(mFontData, mAlign,
                mStyle, mProperties, mExtraIndents), false);
    }

    @Override
    public void executeUndo(final Document oDocument) {
        // The marker is assumed to occupy exactly one element at the stored position.
        oDocument.delete(false, mPosition, 1, false);
    }

    @Override
    public int internalGetUndoGroup() {
        // Returns 3, the same group that UndoInsertChar gives ordinary characters, while most
        // other insert records here return 2.
        return 3;
    }

}
