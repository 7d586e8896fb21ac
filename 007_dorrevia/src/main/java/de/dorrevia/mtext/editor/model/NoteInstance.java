/*
 * A document section for one occurrence of a note, fixed at a position given at construction.
 * getPosition and getStartOffset both return that position. The section is always protected and
 * has no parent element. It holds one separator slot and a note number that stays null until
 * setNoteNumber is called.
 */
package de.dorrevia.mtext.editor.model;

/**
 * Represents an instance of a note at a distinct position
 * inside the document.
 */
public class NoteInstance extends DocumentSection implements HeaderFooterInstance {
  private final Note mDefinition;
  private String mNoteNumber;
  private NoteSeparator mNoteSeparator;
  private int mPosition;

  NoteInstance(Document document, DocumentSection parent,
      FontData font, int position, Note definition) {
    super(document, parent, font);
    mDefinition = definition;
    mPosition = position;
  }

  public ElementType getType() {
    return ElementType.NOTE_INSTANCE;
  }

  public int getPosition() {
    return mPosition;
  }

  public int getStartOffset() {
    return mPosition;
  }

  public AbstractDocumentElement getParentElement() {
    return null;
  }

  public boolean isProtected() {
    return true;
  }
  
  public Note getDefinition() {
    return mDefinition;
  }

  public NoteType getNoteType() {
    return mDefinition.getType();
  }

  /**
   * Only one separator is kept; a second call replaces the first, and clearNoteSeparator empties
   * the slot.
   */
  public void addNoteSeparator(NoteSeparator noteSeparator) {
    mNoteSeparator = noteSeparator;
  }
  
  public NoteSeparator getNoteSeparator() {
    return mNoteSeparator;
  }

  public String getNoteNumber() {
    return mNoteNumber;
  }

  public void setNoteNumber(String noteNumber) {
    mNoteNumber = noteNumber;
  }
  
  /**
   * A note instance is not an empty backpage.
   */
  public boolean isEmptyBackPage() {
    return false;
  }

  public void clearNoteSeparator() {
    mNoteSeparator = null;
  }
}
