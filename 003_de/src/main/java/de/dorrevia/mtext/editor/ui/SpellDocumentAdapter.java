/*
 * Forwards each call of the spell-check dialog's document interface to a wrapped editor Document,
 * mostly one to one. Deletion permission is asked as a DELETE operation over the range, and word
 * navigation always passes true as the extra argument. updateSpelling does nothing.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentOperation;
import de.dorrevia.mtext.editor.model.Paragraph;
import de.dorrevia.mtext.editor.model.SpellcheckerEngine;
import de.dorrevia.mtext.editor.model.Word;
import de.dorrevia.mtext.editor.ui.dialog.ISpellDocument;

import java.util.Locale;

/**
 * Adapter that maps the expected functionality of a document interface needed by the
 * spell checking dialogue to the functionality provided by the document.
 */
public class SpellDocumentAdapter implements ISpellDocument {
  private final Document mDocument;

  public SpellDocumentAdapter(Document document) {
    mDocument = document;
  }

  public boolean isSigned() {
    return mDocument.isSigned();
  }

  public boolean isProtected() {
    return mDocument.isProtected();
  }

  /**
   * Passes null as the fourth argument of the operation check.
   */
  public boolean isDeletionAllowed(int positionFrom, int positionTo) {
    return mDocument
        .isOperationAllowed(positionFrom, positionTo, DocumentOperation.DELETE, null);
  }

  public int replaceWord(int position, int deleteCount, String word, boolean undoable) {
    return mDocument.replaceWord(position, deleteCount, word, undoable);
  }

  public Paragraph.SpellingError getSpellingErrorAt(int index) {
    return mDocument.getSpellingErrorAt(index);
  }

  public String getAsText(int from, int to) {
    return mDocument.getAsText(from, to);
  }

  public int getLength() {
    return mDocument.getLength();
  }

  /**
   * Both word lookups pass true as the third argument.
   */
  public Word getNextWord(int startFrom, SpellcheckerEngine spell) {
    return mDocument.getNextWord(startFrom, spell, true);
  }

  public Word getPreviousWord(int startFrom, SpellcheckerEngine spell) {
    return mDocument.getPreviousWord(startFrom, spell, true);
  }

  /**
   * Intentionally empty.
   */
  public void updateSpelling() {
  }

  public void removeSpellingError(int documentOffset, int length) {
    mDocument.removeSpellingError(documentOffset, length);
  }

  public Locale getLocale() {
    return mDocument.getLocale();
  }
}
