/*
 * Marker that closes a protected range. It registers with its document through addProtectionMark
 * after insertion and unregisters before removal, and it prints as the PRO command followed by
 * OFF. Undoing its deletion re-inserts an end mark at the given position with this font.
 */
package de.dorrevia.mtext.editor.model;

public class ProtectionMarkEnd extends ProtectionMark {

  public ProtectionMarkEnd(AbstractDocumentPart parent, FontData font) {
    super(parent, font);
  }

  @Override
  public ElementType getType() {
    return ElementType.PROTECTION_MARK;
  }

  @Override
  public UndoRedoOperation newUndoDeleteOperation(int position) {
    return new UndoInsertProtectionMark(true, position, getFont(), ProtectionMarkType.PROTECTION_END, null);
  }

  @Override
  public boolean isProtectionStart() {
    return false;
  }

  @Override
  public boolean isProtectionEnd() {
    return true;
  }

  @Override
  public String toString() {
    return "\r\n" + getTag("pend");
  }

  @Override
  void beforeRemoval() {
    getParent().getDocument().removeProtectionMark(this);
  }

  @Override
  void afterInsert() {
    getParent().getDocument().addProtectionMark(this);
  }

  @Override
  public String toMTextString() {
    return MTextCommand.PRO.getValue() + " OFF";
  }
}
