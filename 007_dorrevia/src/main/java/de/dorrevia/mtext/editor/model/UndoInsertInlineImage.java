/*
 * Records the insertion of an inline image. Redo reinserts it with its font, properties and image
 * data at the stored position. Undo deletes one element there.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.ImageData;

public class UndoInsertInlineImage extends AbstractUndoOperation {
    private final int mPosition;
    private final ImageData mImageData;
    private final InlineImageProperties mProperties;
    private final FontData mFont;

    public UndoInsertInlineImage(final boolean oInverse, final int oPosition, final FontData oFont, final InlineImageProperties oProperties, final ImageData oImageData) {
        super(oInverse);
        mPosition = oPosition;
        mFont = oFont;
        mProperties = oProperties;
        mImageData = oImageData;
    }

    @Override
    public void executeRedo(final Document oDocument) {
        // A format exception during redo is caught and dropped, so redo returns normally even when
        // nothing was inserted.
        try {
            oDocument.insertInlineImage(mPosition, mFont, mProperties, mImageData, false);
        } catch (final MTextFormatException e) {
            // ignored
        }
    }

    @Override
    public void executeUndo(final Document oDocument) {
        // Deletes one element at the stored position whether or not the last redo actually
        // inserted the image.
        oDocument.delete(false, mPosition, 1, false);
    }

    @Override
    public int internalGetUndoGroup() {
        return 2;
    }

}
