/*
 * Declares the persisted settings of the document properties dialog on top of
 * AbstractEditorOptions: three version list column widths, the dialog size and the printout column
 * widths. Each setting is registered once in the constructor under a key name with a description
 * and a default, and typed getter and setter pairs read and write it through the base class by the
 * same key. createCopy produces an independent instance through the private copy constructor.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.ui.AbstractEditorOptions;

/**
 * A data holder class for storing and loading document properties dialog options.
 * 
 */
public class DocumentPropertiesDialogOptions extends AbstractEditorOptions {

	/**
	 * Name of the storage section for these options. The shown code only declares it.
	 */
	public static final String SUBSTORAGE_NAME = "DocumentPropertiesDialog";
	
	public static final String OPTION_VERSION_AUTHOR_COLUMN_WIDTH = "VersionAuthorColumnWidth";
	
	public static final String OPTION_VERSION_DATE_COLUMN_WIDTH = "VersionDateColumnWidth";
	
	public static final String OPTION_VERSION_DESCRIPTION_COLUMN_WIDTH = "VersionDescriptionColumnWidth";
	
	public static final String OPTION_WINDOW_SIZE = "WindowSize";

	public static final String OPTION_PRINTOUT_COLUMN_WIDTHS = "PrintoutColumnWidths";

	
    /**
     * Constructs instance and registers all options with their initial defaults.
     * 
     */
	DocumentPropertiesDialogOptions() {
		// Default widths are 80 for the author and date columns and 140 for the description
		// column.
		addIntegerOption(OPTION_VERSION_AUTHOR_COLUMN_WIDTH, "(Integer) Width of the author column in version list", Integer.valueOf(80));
		addIntegerOption(OPTION_VERSION_DATE_COLUMN_WIDTH, "(Integer) Width of the date column in version list", Integer.valueOf(80));
		addIntegerOption(OPTION_VERSION_DESCRIPTION_COLUMN_WIDTH, "(Integer) Width of the description column in version list", Integer.valueOf(140));
		// The window size and the printout column widths are registered with a null default, so
		// their getters can return null until a value has been set.
		addWindowSizeOption(OPTION_WINDOW_SIZE, "(WindowSize) Initial size of the dialog", null);
		addIntegerArrayOption(OPTION_PRINTOUT_COLUMN_WIDTHS, "(IntegerArray) Widths of the printout info columns", null);
	}
	
	/**
	 * Private, so copies are made only through createCopy; copying the values is left to the base
	 * class constructor.
	 */
	private DocumentPropertiesDialogOptions(DocumentPropertiesDialogOptions copyFrom) {
		super(copyFrom);		
	}
	
	/**
	 * Creates copy of these options.
	 * 
	 * @return new instance with same options values.
	 */
	public DocumentPropertiesDialogOptions createCopy() {
		return new DocumentPropertiesDialogOptions(this);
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
	
	/**
	 * The array holds one width per printout info column and may be null, as registered in the
	 * constructor.
	 */
	public int[] getPrintoutColumnWidths() {
		return getIntegerArrayOption(OPTION_PRINTOUT_COLUMN_WIDTHS);
	}

	public void setPrintoutColumnWidths(int[] value) {
		setIntegerArrayOption(OPTION_PRINTOUT_COLUMN_WIDTHS, value);
	}
	
}
