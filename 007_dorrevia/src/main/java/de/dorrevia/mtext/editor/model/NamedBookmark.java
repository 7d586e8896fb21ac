/*
 * Invisible leaf element carrying a fixed name that serves as a bookmark. Its range runs from the
 * element's document offset to offset plus length, and protection follows the font.
 */
package de.dorrevia.mtext.editor.model;

public class NamedBookmark extends ParentedLeafElement implements Bookmark {
  private final String mName;

  public NamedBookmark(AbstractDocumentPart parent, FontData font, String name) {
    super(parent, font);
    mName = name;
  }

  public ElementType getType() {
    return ElementType.NAMED_BOOKMARK_INSTANCE;
  }

  public boolean isVisible() {
    return false;
  }

  public boolean isProtected() {
    return getFont().isProtected();
  }

  /**
   * Uses the element's own document offset rather than the position argument.
   */
  public UndoRedoOperation newUndoDeleteOperation(int position) {
    return new UndoInsertNamedBookmark(true, getDocumentOffset(), getFont(), mName);
  }

  public char getCharacter() {
    return '\uf028';
  }

  public String getName() {
    return mName;
  }

  public int getStartPosition() {
    return getDocumentOffset();
  }

  /**
   * End is exclusive: start plus the element's length.
   */
  public int getEndPosition() {
    return getDocumentOffset() + getLength();
  }

  public String toString() {
    return "<I '" + mName + "'>";
  }
}
