/*
 * Base for invisible, always protected markers with character code 0 that delimit protected text;
 * subclasses say whether they open or close a range and supply their MText command.
 */
package de.dorrevia.mtext.editor.model;

public abstract class ProtectionMark extends ParentedLeafElement implements Element, ParagraphElement {

  ProtectionMark(AbstractDocumentPart parent, FontData font) {
    super(parent, font);
  }

  @Override
  public boolean isVisible() {
    return false;
  }

  @Override
  public boolean isProtected() {
    return true;
  }

  @Override
  public String toString() {
    return getTag("prot");
  }

  @Override
  public char getCharacter() {
    return (char) 0;
  }

  public abstract String toMTextString();
}
