/*
 * Holds three integer settings for the favourites dialog: window width, window height and the
 * width of the left part beside the splitter. They are stored as named options in the inherited
 * option store. The constructor registers each key with a description and a default, and the
 * getters and setters read and write by those keys. createCopy duplicates the whole set through
 * the superclass copy constructor.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.ui.AbstractEditorOptions;

/**
 * Class storing all window options of the favourites dialog
 */
public class FavouritesDialogOptions extends AbstractEditorOptions {
	public static final String SUBSTORAGE_NAME = "favouritesdialog";

    public static final String OPTION_WINDOW_WIDTH = "WindowWidth";
    public static final String OPTION_WINDOW_HEIGHT = "WindowHeight";
    public static final String OPTION_SPLITTER_WIDTH = "SplitterWidth";

	/**
	 * Constructs a new FavouritesDialogOptions object.
	 */
	FavouritesDialogOptions() {
        // Each key is registered here once with default -1, and the accessors below use the same
        // constants, so a renamed key must change in both places.
        addIntegerOption(OPTION_WINDOW_WIDTH, "Window width in pixels", -1);
        addIntegerOption(OPTION_WINDOW_HEIGHT, "Window height in pixels", -1);
        addIntegerOption(OPTION_SPLITTER_WIDTH, "Width of the left window part", -1);
	}

    /**
     * Constructs a new {@code FavouritesDialogOptions} object.
     *
     * @param copyFrom
     *            the {@code FavouritesDialogOptions} instance to be copied
     */
    private FavouritesDialogOptions(FavouritesDialogOptions copyFrom) {
        super(copyFrom);
    }

	/**
     * {@inheritDoc}
	 */
    public FavouritesDialogOptions createCopy() {
        // Builds the copy through the private copy constructor, so the result keeps this subclass
        // type and its accessors.
        return new FavouritesDialogOptions(this);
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

}
