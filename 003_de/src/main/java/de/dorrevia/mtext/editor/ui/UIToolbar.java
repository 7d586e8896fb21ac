package de.dorrevia.mtext.editor.ui;

/**
 * Describes a configurable toolbar together with the fixed row index it is placed in.
 */
public class UIToolbar extends UIContainer {

	/**
	 * row where toolbar should be added
	 */
	private final int mRow;

	/**
	 * Constructor
	 * 
	 * @param name name of configurable
	 * @param visible flag whether configurable is initially visible
	 * @param row row where toolbar should be added
	 */
	public UIToolbar(final String name, final boolean visible, final int row) {
		super(name, visible);

		mRow = row;
	}

	/**
	 * get row where to add toolbar
	 * 
	 * @return row index
	 */
	public int getRow() {
		return mRow;
	}
}
