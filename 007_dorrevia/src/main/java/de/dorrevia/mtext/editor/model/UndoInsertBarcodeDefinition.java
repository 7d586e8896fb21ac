/*
 * Redo inserts the barcode definition at the stored position with the stored font. Undo removes an
 * inline barcode by deleting the one position there. Any other barcode is removed by passing its
 * original to removeBarcodeDefinition. Unlike the other operations here, this one takes inverse as
 * its last constructor argument.
 */
package de.dorrevia.mtext.editor.model;

public class UndoInsertBarcodeDefinition
extends AbstractUndoOperation
{
  private final int mPosition;
  private final FontData mFont;
  private final BarcodeImageData mBarcode;

  public UndoInsertBarcodeDefinition(int position, FontData font, BarcodeImageData barcode, boolean inverse)
  {
    super(inverse);
    mFont = font;
    mPosition = position;
    mBarcode = barcode;
  }

  public void executeRedo(Document document)
  {
    document.insertBarcodeDefinition(mPosition, mFont, mBarcode, false);
  }

  public void executeUndo(Document document)
  {
    if (mBarcode.getOriginal().isInline())
      document.delete(false, mPosition, 1, false);
    else
      document.removeBarcodeDefinition(mBarcode.getOriginal());
  }

  public int internalGetUndoGroup()
  {
    return 2;
  }
}
