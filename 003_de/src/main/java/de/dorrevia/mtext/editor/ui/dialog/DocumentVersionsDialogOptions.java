/*
 * Declares the persisted settings of the document versions dialog on top of AbstractEditorOptions:
 * author, date and description column widths, plus the dialog size. The constructor registers each
 * key with a description and a default. Typed accessor pairs read and write those keys through the
 * base class, and createCopy returns an independent instance built by the private copy
 * constructor.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.ui.AbstractEditorOptions;

/**
 * A data holder class for storing and loading document versions dialog options.
 * 
 */
public class DocumentVersionsDialogOptions extends AbstractEditorOptions {

	/**
	 * Name of the storage section for these options; the shown code only declares it.
	 */
	public static final String SUBSTORAGE_NAME = "DocumentVersionsDialog";
	
	public static final String OPTION_VERSION_AUTHOR_COLUMN_WIDTH = "VersionAuthorColumnWidth";
	
	public static final String OPTION_VERSION_DATE_COLUMN_WIDTH = "VersionDateColumnWidth";
	
	public static final String OPTION_VERSION_DESCRIPTION_COLUMN_WIDTH = "VersionDescriptionColumnWidth";
	
	public static final String OPTION_WINDOW_SIZE = "WindowSize";


	
    /**
     * Constructs instance and registers all options with their initial defaults.
     * 
     */
	DocumentVersionsDialogOptions() {
		// The defaults match the version columns of the properties dialog: 80, 80 and 140.
		addIntegerOption(OPTION_VERSION_AUTHOR_COLUMN_WIDTH, "(Integer) Width of the author column in version list", Integer.valueOf(80));
		addIntegerOption(OPTION_VERSION_DATE_COLUMN_WIDTH, "(Integer) Width of the date column in version list", Integer.valueOf(80));
		addIntegerOption(OPTION_VERSION_DESCRIPTION_COLUMN_WIDTH, "(Integer) Width of the description column in version list", Integer.valueOf(140));
		// The dialog size has a null default, so getWindowSize can return null until a size has
		// been stored.
		addWindowSizeOption(OPTION_WINDOW_SIZE, "(WindowSize) Initial size of the dialog", null);
	}
	
	/**
	 * Private, so copies are made only through createCopy, and the base class constructor takes
	 * the values over.
	 */
	private DocumentVersionsDialogOptions(DocumentVersionsDialogOptions copyFrom) {
		super(copyFrom);		
	}
	
	/**
	 * Creates copy of these options.
	 * 
	 * @return new instance with same options values.
	 */
	public DocumentVersionsDialogOptions createCopy() {
		return new DocumentVersionsDialogOptions(this);
	}
	
	public int getVersionAuthorColumnWidth() {
		return getIntegerOption(OPTION_VERSION_AUTHOR_COLUMN_WIDTH);
	}

	public void setVersionAuthorColumnWidth(int value) {
		setIntegerOption(OPTION_VERSION_AUTHOR_COLUMN_WIDTH, value);
	}

	public int getVersionDateColumnWidth() {
		return getIntegerOption(OPTION_VERSION_DATE_COLUMN_WIDTH);
	}

	public void setVersionDateColumnWidth(int value) {
		setIntegerOption(OPTION_VERSION_DATE_COLUMN_WIDTH, value);
	}

	public int getVersionDescriptionColumnWidth() {
		return getIntegerOption(OPTION_VERSION_DESCRIPTION_COLUMN_WIDTH);
	}

	public void setVersionDescriptionColumnWidth(int value) {
		setIntegerOption(OPTION_VERSION_DESCRIPTION_COLUMN_WIDTH, value);
	}
	
	public Point getWindowSize() {
		return getWindowSizeOption(OPTION_WINDOW_SIZE);
	}

	public void setWindowSize(Point value) {
		setWindowSizeOption(OPTION_WINDOW_SIZE, value);
	}
	
}
