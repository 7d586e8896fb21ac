/*
 * Visible leaf element that displays a label string. The parent's document must exist at
 * construction, because its letter cache is taken then.
 */
package de.dorrevia.mtext.editor.model;

import java.util.ArrayList;

public class NoteLabelMarker extends ParentedLeafElement implements Element, ParagraphElement {
  private final String mLabel;
  private final LetterCache mLetterCache;
  protected Letter[] mLetters = null;

  NoteLabelMarker(String label, AbstractDocumentPart parent, FontData font) {
    super(parent, font);
    mLetterCache = parent.getDocument().getLetterCache();
    mLabel = label;
  }

  public ElementType getType() {
    return ElementType.NOTE_LABEL_INSTANCE;
  }

  public boolean isVisible() {
    return true;
  }

  public boolean isProtected() {
    return getFont().isProtected();
  }

  public UndoRedoOperation newUndoDeleteOperation(int position) {
    // Returns null, so no undo step is built for deleting this marker.
    return null;
  }

  public char getCharacter() {
    return 0;
  }

  public String getLabel() {
    return mLabel;
  }
  
  /**
   * Built on first call, one Letter per char of the label with this element's font; later calls
   * return the same cached array even if the font has changed.
   */
  public Letter[] getLetters() {
    if (mLetters == null) {
      final ArrayList<Letter> arrList = new ArrayList<Letter>();
      final int length = mLabel.length();
      for (int i = 0; i < length; i++) {
        final char charAt = mLabel.charAt(i);
        arrList.add(mLetterCache.getLetter(charAt, getFont()));
      }
      mLetters = arrList.toArray(new Letter[arrList.size()]);
    }
    return mLetters;
  }
}
