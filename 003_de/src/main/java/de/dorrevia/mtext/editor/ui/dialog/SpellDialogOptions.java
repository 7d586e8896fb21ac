/*
 * Holds the stored settings of the spellchecker dialog: whether suggestions appear automatically,
 * plus the window width and height. Each is kept under a string key in the inherited option store
 * and accessed through typed methods. The package-private constructor registers the options, and
 * createCopy produces a second instance through the private copy constructor.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.ui.AbstractEditorOptions;

/**
 * Options for the spellchecker dialog.
 */
public class SpellDialogOptions extends AbstractEditorOptions {

	/**
	 * Name of the application settings subkey for the spellchecker dialog.
	 */
	public static final String SUBSTORAGE_NAME = "spelldialog";
	/**
	 * Keys used both to register the options and by each accessor pair.
	 */
	public static final String OPTION_SHOW_SUGGESTIONS = "ShowSuggestions";
	public static final String OPTION_WINDOW_WIDTH = "WindowWidth";
	public static final String OPTION_WINDOW_HEIGHT = "WindowHeight";

	SpellDialogOptions() {
		super();
		// Automatic suggestions are registered with false and both window sizes with -1.
		addBooleanOption(OPTION_SHOW_SUGGESTIONS, "Show suggestions automatically", false);
		addIntegerOption(OPTION_WINDOW_WIDTH, "Window width in pixels", -1);
		addIntegerOption(OPTION_WINDOW_HEIGHT, "Window height in pixels", -1);
	}

	private SpellDialogOptions(SpellDialogOptions copyFrom) {
		super(copyFrom);
	}

	/**
	 * Returns a new instance built by passing this one to the inherited copy constructor.
	 */
	public SpellDialogOptions createCopy() {
		return new SpellDialogOptions(this);
	}

	public boolean isShowSuggestions() {
		return getBooleanOption(OPTION_SHOW_SUGGESTIONS);
	}

	public void setShowSuggestions(boolean value) {
		setBooleanOption(OPTION_SHOW_SUGGESTIONS, value);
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
}
