package de.dorrevia.mtext.editor.ui;

/**
 * Fixed set of window types. The private constructor allows only the public instances below, so
 * types can be compared by identity.
 */
public class WindowType {

	private final int mIdent;
	private final String mName;

	/**
	 * Constructor - private: only use public instances
	 * 
	 * @param ident Window type ident
	 * @param name Window type name
	 */
	private WindowType(final int ident, final String name) {
		mIdent = ident;
		mName = name;
	}

	/**
	 * handle as String when displaying in the UI
	 */
	public String toString() {
		return mName;
	}

	/**
	 * The idents 0, 1 and 2 must stay distinct, since they are the only other field of the
	 * instances.
	 */
	int getIdent() {
		return mIdent;
	}

	/**
	 * Editor window type
	 */
	static final int EDITOR_IDENT = 0; 
	static final String EDITOR_NAME = "Editor window"; 
	public static final WindowType EDITOR = new WindowType(EDITOR_IDENT, EDITOR_NAME);

	/**
	 * Preview window type
	 */
	static final int PREVIEW_IDENT = 1; 
	static final String PREVIEW_NAME = "Preview window"; 
	public static final WindowType PREVIEW = new WindowType(PREVIEW_IDENT, PREVIEW_NAME);

	/**
	 * Document list window type
	 */
	static final int DOCUMENT_LIST_IDENT = 2; 
	static final String DOCUMENT_LIST_NAME = "Document list window"; 
	public static final WindowType DOCUMENT_LIST = new WindowType(DOCUMENT_LIST_IDENT,
			DOCUMENT_LIST_NAME); 
}
