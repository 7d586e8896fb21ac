/*
 * Holds a barcode definition as a command that evaluates to an empty string, writes the definition
 * back as MText lines, and drops it from the document when removed.
 */
package de.dorrevia.mtext.editor.model;

import java.util.ArrayList;

public class CommandBarcodeDefinition extends Command {
  private final BarcodeImageData mBarcode;

  public CommandBarcodeDefinition(AbstractDocumentPart parent, FontData font, BarcodeImageData barcode) {
    super(parent, font, MTextCommand.OCL);
    mBarcode = barcode;
  }

  @Override
  public UndoRedoOperation newUndoDeleteOperation(int position) {
    return new UndoInsertBarcodeDefinition(position, getFont(), mBarcode, true);
  }

  @Override
  public String evaluate(VariableValues variables, String fullName) throws FieldEvaluationException {
    return "";
  }

  @Override
  public boolean isNotifyOnPageChange() {
    return false;
  }

  @Override
  public String toMTextString(String crlf) {
    StringBuilder result = new StringBuilder();
    // Lines are joined with crlf between them and none after the last; an empty list gives an
    // empty string.
    ArrayList<String> content = BarcodeLinesParserWriter.writeBarcode(mBarcode.getOriginal());
    for(String line: content) {
      if(result.length() > 0)
        result.append(crlf);
      result.append(line);
    }
    return result.toString();
  }

  @Override
  protected void beforeRemoval() {
    // Replaces the base notification: only the definition is dropped from the document, and no
    // commandRemoved call is made.
    getDocument().removeBarcodeDefinition(mBarcode.getOriginal());
  }
}
