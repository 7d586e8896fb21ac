package de.dorrevia.mtext.util.gui;

import javax.swing.JTextField;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * A filtered field can validate the entered characters.
 *
 */
public class FilteredField extends JTextField {
  /**
   * Digits character array class constant.
   */
  public static final char[] DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
  /**
   * This is the same document that is installed on the field; setText uses it to clear the
   * content.
   */
  protected Document document = null;

  /**
   * Creates a new filtered field.
   * @param validCharacters The char array of valid characters to filter.
   * @param size The max size of the content to hold.
   */
  public FilteredField(char[] validCharacters, int size) {
    // See FilteredDocument for how size limits the length.
    document = new FilteredDocument(validCharacters, size);
    setDocument(document);
  }

  public FilteredField(FilteredDocument document) {
    this.document = document;
    setDocument(document);
  }

  /**
   * Null clears the field directly. Other text goes through the document's insertString and its
   * filter.
   */
  public void setText(String text) {
    if (text == null) {
      try {
        document.remove(0, document.getLength());
      }
      catch (BadLocationException ignore) {}
    }
    else
      super.setText(text);
  }
}
