/*
 * Declares the persisted settings of a data mapping dialog: filter preset, last file path,
 * splitter and column widths, window placement, list sorting and display flags. The public
 * constructor registers each option under a constant key with a description and a default through
 * the inherited AbstractEditorOptions helpers. The typed getters and setters then read and write
 * values by those same keys, so each key constant must match between registration and its
 * accessors. createCopy builds a new instance through the private copy constructor, which hands
 * the work to the superclass.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.ui.AbstractEditorOptions;

public class DataMappingUIOptions extends AbstractEditorOptions {

	static public final String SUBSTORAGE_NAME = "datamappingui";

	/**
	 * Each string value is the option name used by both registration and lookup; changing one
	 * renames that option for every accessor that uses the constant.
	 */
	static public final String OPTION_FILTER_PRESET = "FilterPreset";
	static public final String OPTION_FILE_CHOOSER_LATEST_PATH = "FileChooserLatestPath";
	static public final String OPTION_SPLITTER_WIDTH = "SplitterWidth";
	static public final String OPTION_TREE_WIDTH = "TreeWidth";
	static public final String OPTION_INITIAL_SELECTION = "InitialSelection";

	static public final String OPTION_WINDOW_POSITION = "WindowPosition";
	static public final String OPTION_WINDOW_SIZE = "WindowSize";
	static public final String OPTION_TEMPLATE_COLUMN_WIDTH = "TemplateColumnWidth";
	static public final String OPTION_DESCRIPTION_COLUMN_WIDTH = "DescriptionColumnWidth";
	static public final String OPTION_METADATA_SPLITTER_POSITION = "MetadataSplitterPosition";
	static public final String OPTION_LIST_SORT_DIR = "ListSortDir";
	static public final String OPTION_LIST_SORT_COLUMN = "ListSortColumn";
	static public final String OPTION_SHOW_METADATA = "ShowMetadata";
	static public final String OPTION_SHOW_PREVIEW = "ShowPreview";
	static public final String OPTION_SHOW_NODE_NAMES = "ShowNodeNames";
	static public final String OPTION_SHOW_FAVOURITES = "ShowFavourites";

	/**
	 * Defaults: filter preset -1, empty path and initial selection, splitter 420, tree 165, window
	 * size 640 by 480, no window position, column widths 130 and 115, metadata splitter 120,
	 * ascending sort on column 0.
	 */
	public DataMappingUIOptions() {
		addIntegerOption(OPTION_FILTER_PRESET, "Filter state preset", -1);
		addStringOption(OPTION_FILE_CHOOSER_LATEST_PATH, "File chooser latest path", "");
		addIntegerOption(OPTION_SPLITTER_WIDTH, "Width of the application selection component (folder tree, binding list)", 420);
		addIntegerOption(OPTION_TREE_WIDTH, "Width of the left window part", 165);
		addStringOption(OPTION_INITIAL_SELECTION, "Application tree node to select when the dialog is opened. Root node will be selected if the value is not set or does not exist.", "");
		// Position is stored with the same window size helpers as the size and uses a Point too,
		// but its default is null.
		addWindowSizeOption(OPTION_WINDOW_POSITION, "Position of the DataMapping wizard window.", null);
		addWindowSizeOption(OPTION_WINDOW_SIZE, "Size of the DataMapping wizard window.", new Point(640, 480));
		addIntegerOption(OPTION_TEMPLATE_COLUMN_WIDTH, "Width of the template name column of the table.", 130);
		addIntegerOption(OPTION_DESCRIPTION_COLUMN_WIDTH, "Width of the template description column of the table.", 115);
		addIntegerOption(OPTION_METADATA_SPLITTER_POSITION, "Position of the splitter between the metadata panel and preview image.", 120);
		// true means ascending and false descending, as the description states.
		addBooleanOption(OPTION_LIST_SORT_DIR, "(Boolean) Sort direction (ascending = true, descending = false)", true);
		addIntegerOption(OPTION_LIST_SORT_COLUMN, "(Integer) Sort column index", 0);
		// ShowMetadata, ShowPreview and ShowFavourites use the overload with an extra false
		// argument; ListSortDir and ShowNodeNames use the three-argument form.
		addBooleanOption(OPTION_SHOW_METADATA, "(Boolean) Flag indicating whether the dialog should show metadata of currently selected template", true, false);
		addBooleanOption(OPTION_SHOW_PREVIEW, "(Boolean) Flag indicating whether the dialog should show Preview of currently selected template", true, false);
		addBooleanOption(OPTION_SHOW_NODE_NAMES, "(Boolean) Flag indicating whether node names should be shown in the folder tree (only description is shown if false)", true);
		addBooleanOption(OPTION_SHOW_FAVOURITES, "(Boolean) Flag indicating whether the dialog should allow to mark favourite templates and show them on top of the list", true, false);
	}

	/**
	 * Skips the registrations of the public constructor; the options come only from
	 * super(copyFrom).
	 */
	private DataMappingUIOptions(DataMappingUIOptions copyFrom) {
		super(copyFrom);
	}

	/**
	 * Returns a new DataMappingUIOptions rather than a base type, so callers keep the typed
	 * accessors on the copy.
	 */
	public DataMappingUIOptions createCopy() {
		return new DataMappingUIOptions(this);
	}

	public int getFilterPreset() {
		return getIntegerOption(OPTION_FILTER_PRESET);
	}

	public void setFilterPreset(int value) {
		setIntegerOption(OPTION_FILTER_PRESET, value);
	}

	public String getFileChooserLatestPath() {
		return getStringOption(OPTION_FILE_CHOOSER_LATEST_PATH);
	}

	public void setFileChooserLatestPath(String value) {
		setStringOption(OPTION_FILE_CHOOSER_LATEST_PATH, value);
	}

	public int getSplitterWidth() {
		return getIntegerOption(OPTION_SPLITTER_WIDTH);
	}

	public void setSplitterWidth(int value) {
		setIntegerOption(OPTION_SPLITTER_WIDTH, value);
	}

	public int getTreeWidth() {
		return getIntegerOption(OPTION_TREE_WIDTH);
	}

	public void setTreeWidth(int value) {
		setIntegerOption(OPTION_TREE_WIDTH, value);
	}

	public String getInitialSelection() {
		return getStringOption(OPTION_INITIAL_SELECTION);
	}

	public void setInitialSelection(String value) {
		setStringOption(OPTION_INITIAL_SELECTION, value);
	}

	/**
	 * Reads a Point through the window size helper, matching how the option was registered.
	 */
	public Point getWindowPosition() {
		return getWindowSizeOption(OPTION_WINDOW_POSITION);
	}

	public void setWindowPosition(Point value) {
		setWindowSizeOption(OPTION_WINDOW_POSITION, value);
	}

	public Point getWindowSize() {
		return getWindowSizeOption(OPTION_WINDOW_SIZE);
	}

	public void setWindowSize(Point value) {
		setWindowSizeOption(OPTION_WINDOW_SIZE, value);
	}

	public int getTemplateColumnWidth() {
		return getIntegerOption(OPTION_TEMPLATE_COLUMN_WIDTH);
	}

	public void setTemplateColumnWidth(int value) {
		setIntegerOption(OPTION_TEMPLATE_COLUMN_WIDTH, value);
	}

	public int getDescriptionColumnWidth() {
		return getIntegerOption(OPTION_DESCRIPTION_COLUMN_WIDTH);
	}

	public void setDescriptionColumnWidth(int value) {
		setIntegerOption(OPTION_DESCRIPTION_COLUMN_WIDTH, value);
	}

	public int getMetadataSplitterPosition() {
		return getIntegerOption(OPTION_METADATA_SPLITTER_POSITION);
	}

	public void setMetadataSplitterPosition(int value) {
		setIntegerOption(OPTION_METADATA_SPLITTER_POSITION, value);
	}

	/**
	 * true means ascending order, false descending.
	 */
	public boolean isListSortDir() {
		return getBooleanOption(OPTION_LIST_SORT_DIR);
	}

	public void setListSortDir(boolean value) {
		setBooleanOption(OPTION_LIST_SORT_DIR, value);
	}

	/**
	 * Zero-based column index, 0 by default.
	 */
	public int getListSortColumn() {
		return getIntegerOption(OPTION_LIST_SORT_COLUMN);
	}

	public void setListSortColumn(int value) {
		setIntegerOption(OPTION_LIST_SORT_COLUMN, value);
	}

	public boolean isShowMetadata() {
		return getBooleanOption(OPTION_SHOW_METADATA);
	}

	public void setShowMetadata(boolean value) {
		setBooleanOption(OPTION_SHOW_METADATA, value);
	}

	public boolean isShowPreview() {
		return getBooleanOption(OPTION_SHOW_PREVIEW);
	}

	public void setShowPreview(boolean value) {
		setBooleanOption(OPTION_SHOW_PREVIEW, value);
	}

	public boolean isShowNodeNames() {
		return getBooleanOption(OPTION_SHOW_NODE_NAMES);
	}

	public void setShowNodeNames(boolean value) {
		setBooleanOption(OPTION_SHOW_NODE_NAMES, value);
	}

	public boolean isShowFavourites() {
		return getBooleanOption(OPTION_SHOW_FAVOURITES);
	}

	public void setShowFavourites(boolean value) {
		setBooleanOption(OPTION_SHOW_FAVOURITES, value);
	}
}
