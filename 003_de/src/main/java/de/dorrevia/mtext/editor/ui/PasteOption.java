package de.dorrevia.mtext.editor.ui;

/**
 * Specifies how the clipboard contents shall be pasted. 
 * 
 */
public enum PasteOption {
	/**
	 * Paste the clipboard content in the best of the clipboards formats.
	 */
	FORMATED,

	/**
	 * Paste the clipboard content in plain text.
	 */
	PLAIN,

	/**
	 * Only paste the clipboards content if has the MTextFlavor.
	 */
	ONLY_MTEXT_FORMATED
}
