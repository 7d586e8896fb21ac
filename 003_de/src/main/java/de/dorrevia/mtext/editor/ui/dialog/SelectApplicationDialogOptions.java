/*
 * Holds the stored settings of the application selection dialog: window width and height, splitter
 * width and the tree node to select on opening. Each is kept under a string key in the inherited
 * option store and read or written through typed getters and setters. The package-private
 * constructor registers the four options, and createCopy produces a second instance through the
 * private copy constructor.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.ui.AbstractEditorOptions;

public class SelectApplicationDialogOptions extends AbstractEditorOptions {
	/**
	 * Name of the application settings subkey for the select application dialog.
	 */
	public static final String SUBSTORAGE_NAME = "selectapplicationdialog";
	/**
	 * Keys under which the options are registered and looked up; each getter and setter pair must
	 * use the same key as the registration in the constructor.
	 */
	public static final String OPTION_WINDOW_WIDTH = "WindowWidth";
	public static final String OPTION_WINDOW_HEIGHT = "WindowHeight";
	public static final String OPTION_SPLITTER_WIDTH = "SplitterWidth";
	public static final String OPTION_INITIAL_SELECTION = "InitialSelection";

	SelectApplicationDialogOptions() {
		super();
		// Each option is registered with a description and the value given last: -1 for the three
		// sizes and an empty string for the initial selection.
		addIntegerOption(OPTION_WINDOW_WIDTH, "Window width in pixels", -1);
		addIntegerOption(OPTION_WINDOW_HEIGHT, "Window height in pixels", -1);
		addIntegerOption(OPTION_SPLITTER_WIDTH, "Width of the left window part", -1);
		addStringOption(OPTION_INITIAL_SELECTION,
				"Application tree node to select when the dialog is opened. Root node will be selected if the value is not set or does not exist.",
				"");
	}

	private SelectApplicationDialogOptions(SelectApplicationDialogOptions copyFrom) {
		super(copyFrom);
	}

	/**
	 * Returns a new instance built by passing this one to the inherited copy constructor.
	 */
	public SelectApplicationDialogOptions createCopy() {
		return new SelectApplicationDialogOptions(this);
	}

	public int getWindowWidth() {
		return getIntegerOption(OPTION_WINDOW_WIDTH);
	}

	public void setWindowWidth(int value) {
		setIntegerOption(OPTION_WINDOW_WIDTH, value);
	}

	public int getWindowHeight() {
		return getIntegerOption(OPTION_WINDOW_HEIGHT);
	}

	public void setWindowHeight(int value) {
		setIntegerOption(OPTION_WINDOW_HEIGHT, value);
	}

	public int getSplitterWidth() {
		return getIntegerOption(OPTION_SPLITTER_WIDTH);
	}

	public void setSplitterWidth(int value) {
		setIntegerOption(OPTION_SPLITTER_WIDTH, value);
	}

	public String getInitialSelection() {
		return getStringOption(OPTION_INITIAL_SELECTION);
	}

	public void setInitialSelection(String value) {
		setStringOption(OPTION_INITIAL_SELECTION, value);
	}
}
