package de.dorrevia.mtext.editor.model;

/**
 * Die Undo Aktion UndoReplaceWord repräsentiert das Ersetzen eines Wortes durch ein anderes.
 */
public class UndoReplaceWord extends AbstractUndoOperation {

	private final int mPosition;
	private final String mOldWord;
	private final String mNewWord;


	/**
	 * Erzeugt ein UndoReplaceWord.
	 * 
	 * @param position
	 *            Position des ersetzten Wortes.
	 * @param oldWord
	 *            das alte Wort.
	 * @param newWord
	 *            das neue Wort.
	 */
	public UndoReplaceWord(int position, String oldWord, String newWord) {
		// Always created non-inverse.
		super(false);

		mPosition = position;
		mOldWord = oldWord;
		mNewWord = newWord;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public int internalGetUndoGroup() {
		return UndoManager.UNDO_INSERT_STRING;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void executeRedo(Document document) {
		// Each direction replaces as many characters as the word it removes. For "colour" to
		// "color", undo replaces 5 characters with "colour".
		document.replaceWord(mPosition, mOldWord.length(), mNewWord, false);
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void executeUndo(Document document) {
		document.replaceWord(mPosition, mNewWord.length(), mOldWord, false);
	}

}
