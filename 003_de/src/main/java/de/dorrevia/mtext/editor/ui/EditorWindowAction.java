/*
 * Defines four window actions (next, previous, close, focus) as fixed instances, each carrying an
 * integer identifier and a name. The constructor is private, so these constants are the only
 * instances this class creates. Equality and hash code depend only on the identifier, never on the
 * name.
 */
package de.dorrevia.mtext.editor.ui;

/**
 * Represents an editor window action that can be executed by the UI.
 */
public class EditorWindowAction extends AbstractUIAction {

	private static final long serialVersionUID = -1649486310356984035L;

	static final int NEXT_WINDOW_ID = 1;
	static final String NEXT_WINDOW_NAME = "NextWindow";

	private EditorWindowAction(int ident, String name) {
		super(ident, name, false);
	}

	public static final EditorWindowAction NEXT_WINDOW = new EditorWindowAction(NEXT_WINDOW_ID, NEXT_WINDOW_NAME);

	static final int PREV_WINDOW_ID = 2;
	static final String PREV_WINDOW_NAME = "PrevWindow";

	public static final EditorWindowAction PREV_WINDOW = new EditorWindowAction(PREV_WINDOW_ID, PREV_WINDOW_NAME);

	static final int CLOSE_WINDOW_ID = 3;
	static final String CLOSE_WINDOW_NAME = "CloseWindow";

	public static final EditorWindowAction CLOSE_WINDOW = new EditorWindowAction(CLOSE_WINDOW_ID, CLOSE_WINDOW_NAME);

	static final int FOCUS_WINDOW_ID = 4;
	static final String FOCUS_WINDOW_NAME = "FocusWindow";

	public static final EditorWindowAction FOCUS_WINDOW = new EditorWindowAction(FOCUS_WINDOW_ID, FOCUS_WINDOW_NAME);

	/**
	 * Builds the text by prefixing the class name to the action name.
	 */
	public String toString() {
		return "EditorWindowAction." + getName();
	}

	public int hashCode() {
		// Uses the identifier alone, consistent with equals; for example CLOSE_WINDOW with ident 3
		// hashes to 93.
		return 31 * getIdent();
	}

	public boolean equals(Object o) {
		if (o instanceof EditorWindowAction) {
			if (((EditorWindowAction) o).getIdent() == getIdent()) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
}
