/*
 * Marks the start of an included document and opens a protected region. It holds the document
 * name, description and password in a nested holder. That holder is cloned when passed in and when
 * handed out, so a mark never shares its holder with a caller. Deleting the mark creates an undo
 * operation that gets the position, the font and a copy of these properties.
 */
package de.dorrevia.mtext.editor.model;

/**
 * Representation of the beginning of an include; a special variant of an include mark.
 * 
 * 
 */
public class IncludeStartMark extends IncludeMark {

	private final IncludeProperties mProperties;

	/**
	 * Properties of an included document.
	 * 
	 * 
	 */
	static class IncludeProperties implements Cloneable {

		private final String mDocumentName;

		private final String mPassword;

		/**
		 * The description of the include document.
		 */
		private String mDescription;

		IncludeProperties(String modelLine, String description, String password) {
			mDocumentName = modelLine;
			// The description is stored only as the result of
			// DocumentContentBuilder.parseModelDescription, both here and in setDescription.
			setDescription(description);
			mPassword = password;
		}

		String getDescription() {
			return mDescription;
		}

		String getDocumentName() {
			return mDocumentName;
		}

		String getPassword() {
			return mPassword;
		}

		public Object clone() {
			try {
				// This is a shallow copy: the strings are shared, but a later setDescription on
				// one copy leaves the other unchanged.
				IncludeProperties result = (IncludeProperties) super.clone();
				return result;
			} catch (CloneNotSupportedException e) {
				return null;
			}
		}

		public void setDescription(String description) {
			mDescription = DocumentContentBuilder.parseModelDescription(description);
		}

	}

	IncludeStartMark(AbstractDocumentPart parent, FontData font, String documentName, String documentDescription,
			String includePassword) {
		super(parent, font);
		mProperties = new IncludeProperties(documentName, documentDescription, includePassword);
	}

	IncludeStartMark(AbstractDocumentPart parent, FontData font, IncludeProperties properties) {
		super(parent, font);
		// Because of the clone, later setDescription calls on the caller's holder do not reach
		// this mark.
		mProperties = (IncludeProperties) properties.clone();
	}

	public UndoRedoOperation newUndoDeleteOperation(int position) {
		return new UndoInsertIncludeDocument(true, position, getFont(), getProperties(), false);
	}

	public String getDescription() {
		return mProperties.getDescription();
	}

	public String toString() {
		return "\r\n(" + getDocumentOffset() + ")"
				+ getTag("i", new String[] { "name" }, new String[] { getDocumentName() });
	}

	public String getDocumentName() {
		return mProperties.getDocumentName();
	}

	IncludeProperties getProperties() {
		return (IncludeProperties) mProperties.clone();
	}

	public String toMTextString() {
		// document names containing blanks are quoted
		String documentName = getDocumentName();
		// Only a space character triggers quoting: "my doc" gives .INC "my doc", while "doc" gives
		// .INC doc.
		if (documentName.contains(" ")) {
			return ".INC \"" + getDocumentName() + "\"";
		} else {
			return ".INC " + getDocumentName();
		}
	}

	public boolean isProtectionStart() {
		return true;
	}

}
