package de.dorrevia.mtext.editor.model;

/**
 * Representation of the end of an include; a special variant of an include mark.
 * 
 * 
 */
public class IncludeEndMark extends IncludeMark {

	public IncludeEndMark(AbstractDocumentPart parent, FontData font) {
		super(parent, font);
	}

	/**
	 * Undoing the deletion of an end mark re-inserts an include end. The true flag and the font
	 * are passed on for that.
	 */
	public UndoRedoOperation newUndoDeleteOperation(int position) {
		return new UndoInsertIncludeDocument(true, position, getFont());
	}

	public boolean isProtectionStart() {
		return false;
	}

	public boolean isProtectionEnd() {
		// Marks the end of a protected range that starts at the matching IncludeStartMark.
		return true;
	}

	public String toString() {
		return "\r\n(" + getDocumentOffset() + ")" + getTag("i");
	}

	/**
	 * Callers that serialise marks must accept a null result here.
	 */
	public String toMTextString() {
		// the end of an include has no MText representation of its own
		return null;
	}

}
