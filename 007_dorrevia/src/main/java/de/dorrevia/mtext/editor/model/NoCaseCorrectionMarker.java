/*
 * Invisible marker leaf element; its protection comes from its font.
 */
package de.dorrevia.mtext.editor.model;

public class NoCaseCorrectionMarker extends ParentedLeafElement implements Element, ParagraphElement {
  public NoCaseCorrectionMarker(AbstractDocumentPart parent, FontData font) {
    super(parent, font);
  }

  public ElementType getType() {
    return ElementType.NO_CASE_CORRECTION;
  }

  public char getCharacter() {
    return '\uf026';
  }
  
  public boolean isMarker() {
    return true;
  }

  public String toString() {
    return "<ncc>";
  }

  public boolean isVisible() {
    return false;
  }

  public boolean isProtected() {
    return getFont().isProtected();
  }

  /**
   * The undo step re-creates the marker at the given position with the same font.
   */
  public UndoRedoOperation newUndoDeleteOperation(int position) {
    return new UndoInsertNoCaseCorrection(true, position, getFont());
  }
}
