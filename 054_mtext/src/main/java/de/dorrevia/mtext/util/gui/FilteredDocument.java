package de.dorrevia.mtext.util.gui;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A document to be used to check the entered values.
 *
 */
public class FilteredDocument extends PlainDocument {
  char[] validChars = null;
  int textSize;

  /**
   * A size of 0 or less means no length limit. validCharacters must not be null when text is
   * inserted.
   */
  public FilteredDocument(char[] validCharacters, int size) {
    super();
    validChars = validCharacters;
    textSize = size;
  }

  public void insertString(int offset, String string, AttributeSet attribute) throws BadLocationException {
    // Null text is passed on unfiltered.
    if (string == null)
      super.insertString(offset, string, attribute);
    else {
      int length = string.length();
      // The test uses <, so the document holds at most size characters. With size 5 and 4
      // characters present, one more is still accepted.
      if (textSize > 0 && textSize < (getLength() + length))
        Toolkit.getDefaultToolkit().beep();
      else {
        // One invalid character rejects the whole insert; nothing is partly inserted.
        for (int pos = 0; pos < length; pos++) {
          boolean found = false;
          char actualChar = string.charAt(pos);
          for (int index = 0; index < validChars.length; index++) {
            if (actualChar == validChars[index]) {
              found = true;
              break;
            }
          }
          if (!found) {
            Toolkit.getDefaultToolkit().beep();
            return;
          }
        }
        super.insertString(offset, string, attribute);
      }
    }
  }

  /**
   * Removal is never filtered.
   */
  public void remove(int offset, int length)
    throws BadLocationException {
    super.remove(offset, length);
  }
}
