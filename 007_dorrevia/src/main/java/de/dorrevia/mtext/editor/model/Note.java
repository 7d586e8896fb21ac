/*
 * Holds a note definition and collects its source text line by line.
 */
package de.dorrevia.mtext.editor.model;

/**
 * Represents a note that is defined in the MText document.
 *
 */
public class Note {
  private final NoteType mType;
  private final String mNumber;
  private final String mId;
  private final AbstractDocumentPart mParent;
  private final boolean mDefinedInModel;
  private final StringBuffer mSourceLines = new StringBuffer();

  public Note(NoteType type, String number, String id, AbstractDocumentPart parent, boolean definedInModel) {
    mType = type;
    mNumber = number;
    mId = id;
    mParent = parent;
    mDefinedInModel = definedInModel;
  }
  
  public NoteType getType() {
    return mType;
  }

  public String getNumber() {
    return mNumber;
  }

  public String getId() {
    return mId;
  }

  public AbstractDocumentPart getParent() {
    return mParent;
  }

  public String getSourceLines() {
    return mSourceLines.toString();
  }

  /**
   * Each line gets a trailing "\n", so adding "a" and then "b" gives "a\nb\n".
   */
  public void addSourceLine(String line) {
    mSourceLines.append(line + "\n");
  }

  public boolean isDefinedInModel() {
    return mDefinedInModel;
  }

  /**
   * True only for the exact number "auto"; the number must not be null.
   */
  public boolean isAutoNumbering() {
    return getNumber().equals("auto");
  }
}
