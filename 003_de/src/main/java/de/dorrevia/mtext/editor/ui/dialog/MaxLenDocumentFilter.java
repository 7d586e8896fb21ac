/*
 * Document filter that caps the length of a Swing text field's content. Inserts and replaces are
 * checked before they reach the FilterBypass, so a rejected edit leaves the document untouched and
 * raises BadLocationException at the offset of the edit. Removals always pass. Checking is active
 * only while the validation flag is set and the maximum is positive.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

class MaxLenDocumentFilter extends DocumentFilter {

	private boolean mValidateInput;
	private int mMaxLength = 0;

	/**
	 * A positive maximum enables checking; zero or a negative value disables it and stores 0.
	 */
	public MaxLenDocumentFilter(int maxLength) {
		if (maxLength > 0) {
			mValidateInput = true;
			mMaxLength = maxLength;
		} else {
			mValidateInput = false;
			mMaxLength = 0;
		}
	}

	/**
	 * Leaves validation off and the maximum at 0, so every edit passes.
	 */
	public MaxLenDocumentFilter() {
	}

	public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
		fb.remove(offset, length);
	}

	public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr)
			throws BadLocationException {
		// A null string is treated as empty, so it passes the check and inserts nothing.
		String txt = (string == null) ? "" : string;
		checkInsertString(fb.getDocument().getLength(), offset, txt);
		fb.insertString(offset, txt, attr);
	}

	public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
			throws BadLocationException {
		String txt = (text == null) ? "" : text;
		checkReplaceString(fb.getDocument().getLength(), offset, length, txt);
		fb.replace(offset, length, txt, attrs);
	}

	/**
	 * The new length is the current length plus the inserted text; with a maximum of 10, 8
	 * characters plus 3 gives 11, which is rejected.
	 */
	void checkInsertString(int docLength, int offset, String string) throws BadLocationException {
		if (mValidateInput && (mMaxLength > 0)) {
			if ((docLength + string.length()) > mMaxLength) {
				throw new BadLocationException("Text too long", offset);
			}
		}
	}

	void checkReplaceString(int docLength, int offset, int length, String text) throws BadLocationException {
		if (mValidateInput && (mMaxLength > 0)) {
			// Example: a document of 8 characters, 5 new characters replacing 3 gives 10, which is
			// compared with the maximum.
			if ((docLength + text.length() - length) > mMaxLength) {
				throw new BadLocationException("Text too long", offset);
			}
		}
	}

	public int getMaxLength() {
		return mMaxLength;
	}

	/**
	 * Does not change the validation flag, so a filter built disabled stays disabled until
	 * setValidateInput(true) is called.
	 */
	public void setMaxLength(int maxLength) {
		mMaxLength = maxLength;
	}

	public boolean isValidateInput() {
		return mValidateInput;
	}

	public void setValidateInput(boolean validateInput) {
		mValidateInput = validateInput;
	}
}
