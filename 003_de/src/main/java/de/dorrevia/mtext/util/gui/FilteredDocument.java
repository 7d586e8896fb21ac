package de.dorrevia.mtext.util.gui;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Plain document that accepts only inserts made entirely of validChars, with an optional length
 * limit.
 */
public class FilteredDocument extends PlainDocument {

	char[] validChars = null;
	
	int textSize;
	
	/**
	 * A size of zero or less disables the length limit.
	 */
	public FilteredDocument(char[] validCharacters, int size){
		validChars = validCharacters;
		textSize = size;
	}

	
	public void insertString(int offset, String string, AttributeSet attr) throws BadLocationException {
		if (string == null) {
			// null is passed to the superclass unchanged.
			super.insertString(offset, string, attr);
			return;
		} else {
			int	length = string.length();

			// Rejected when the resulting length would exceed textSize. With size 10 and 9
			// characters present, one more is still accepted.
			if (textSize > 0 && textSize < getLength() + length) {
				Toolkit.getDefaultToolkit().beep();
				return;
			}
			
			for (int pos = 0; pos < length; ++pos) {
				boolean		found = false;
				char		actualChar = string.charAt(pos);
				
				for (int index = 0; index < validChars.length; ++index) {
					if (actualChar == validChars[index]) {
						found = true;
						break;
					}
				}
				
				
				// One invalid character rejects the whole insert, so nothing is inserted
				// partially.
				if (!found) {
					// invalid char in string
					// -> abort and beep
					Toolkit.getDefaultToolkit().beep();
					return;
				}
			}
			
			// everything is well
			// -> delegate the call to super implementation to
			// perform the default behaviour
			super.insertString(offset, string, attr);
		}
	}

	public void remove(int offset, int length) throws BadLocationException {
		super.remove(offset, length);
	}

}
