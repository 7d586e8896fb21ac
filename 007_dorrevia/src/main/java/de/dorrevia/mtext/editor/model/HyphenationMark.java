/*
 * Shared base for the two hyphenation marks. A mark is visible when the document's filter shows
 * paragraph elements, and whether it is protected follows its font. Font changes build a new
 * element through the subclass's newInstance.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Color;

public abstract class HyphenationMark extends ParentedLeafElement implements Element, ParagraphElement
{
  HyphenationMark(AbstractDocumentPart parent, FontData font)
  {
    super(parent, font);
  }

  @Override
  public boolean isVisible()
  {
    // A mark without a parent has no document, so it is treated as hidden.
    if (mParent == null)
      return false;

    Document document = mParent.getDocument();
    VisibilityFilter filter = document.getVisibilityFilter();
    return !(filter.isHidden(ElementType.PARAGRAPH));
 }

  @Override
  public boolean isProtected()
  {
    return getFont().isProtected();
  }

  @Override
  public char getCharacter()
  {
    // Returns 0 as a placeholder; both subclasses here return their own character.
    return 0;
  }

  @Override
  public ElementType getType()
  {
    return ElementType.HYPHENATION_MARK;
  }

  @Override
  public abstract String toString();

  @Override
  public abstract UndoRedoOperation newUndoDeleteOperation(int position);

  @Override
  ParentedLeafElement changeFont(AbstractDocumentPart parent, FontInformation font, int changeStyles)
  {
    // Returns a new element with the modified font instead of changing this one.
    return newInstance(parent, getFont().getModified(font, changeStyles));
  }

  @Override
  ParentedLeafElement changeFont(AbstractDocumentPart parent, Color color, Color bgColor)
  {
    return newInstance(parent, getFont().getModifiedColor(color).getModifiedBgColor(bgColor));
  }

  abstract HyphenationMark newInstance(AbstractDocumentPart parent, FontData font);

}
