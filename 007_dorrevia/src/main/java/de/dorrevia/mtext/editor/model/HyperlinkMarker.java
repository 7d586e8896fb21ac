/*
 * Invisible paragraph element that marks the start of a hyperlink and holds its target, which may
 * be null. Whether it is protected follows its font.
 */
package de.dorrevia.mtext.editor.model;

public class HyperlinkMarker extends ParentedLeafElement implements Element, ParagraphElement
{
  private final String mLink;

  public HyperlinkMarker(String link, AbstractDocumentPart parent, FontData font)
  {
    super(parent, font);
    mLink = link;
  }

  @Override
  public char getCharacter()
  {
    return '\uf030';
  }

  @Override
  public ElementType getType()
  {
    return ElementType.HYPERLINK_START;
  }

  @Override
  public boolean isVisible()
  {
    return false;
  }

  @Override
  public boolean isProtected()
  {
    return getFont().isProtected();
  }

  @Override
  public UndoRedoOperation newUndoDeleteOperation(int position)
  {
    // Undo uses the element's own document offset, not the position argument, and restores both
    // the link and the font.
    return new UndoInsertHyperlinkMark(true, getDocumentOffset(), getFont(), mLink);
  }

  @Override
  public String toString()
  {
    if (mLink == null)
      return "<link>";
    return "<link '" + mLink + "'>";
  }

  public String getHyperlink()
  {
    return mLink;
  }
}
