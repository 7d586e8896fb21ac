/*
 * Declares the stored settings of the document list window: window geometry, column and panel
 * widths, sort order, which folder kinds to show, the visible columns and the column widths. It
 * also gives typed getters and setters for them. The package-private constructor registers each
 * option under a string key, with a description and a default, through the inherited add*Option
 * methods. Every accessor then reads or writes by that same key. createDefaults builds a freshly
 * registered set, and createCopy passes this instance to the inherited copy constructor.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.device.Point;

import java.util.List;

public class DocumentListOptions extends AbstractEditorOptions {

    /**
     * Each constant is the key used both when the option is registered in the constructor and when
     * its accessor reads or writes it, so a constant's value and its registration must change
     * together.
     */
    public static final String OPTION_WINDOW_SIZE          = "WindowSize";
    public static final String OPTION_WINDOW_POSITION      = "WindowPosition";
    public static final String OPTION_DOCUMENT_NAME_COLUMN_WIDTH
                                                           = "DocumentNameColumnWidth";
    public static final String OPTION_FOLDER_PANEL_WIDTH   = "FolderPanelWidth";
    public static final String OPTION_WINDOW_MAXIMIZED     = "WindowMaximized";
    public static final String OPTION_LIST_SORT_DIR        = "ListSortDir";
    public static final String OPTION_LIST_SORT_COLUMN     = "ListSortColumn";
    public static final String OPTION_SHOW_POST_BOX        = "ShowPostBox";
    public static final String OPTION_SHOW_GROUP_POST_BOX  = "ShowGroupPostBox";
    public static final String OPTION_SHOW_DOCUMENT_FOLDERS
                                                           = "ShowDocumentFolders";
    public static final String OPTION_SHOW_DOCUMENT_COUNT  = "ShowDocumentCount";
    public static final String OPTION_SHOW_DOCUMENT_TREE   = "ShowDocumentTree";

    public static final String OPTION_VISIBLE_COLUMNS      = "VisibleColumns";
    public static final String OPTION_COLUMN_WIDTHS        = "ColumnWidths";


    /**
     * The window size defaults to 800 by 600 pixels and is registered with the string array
     * {"EditGUI"} and the name DocumentListForm.Size. The position below uses the same window-size
     * option type, with the name DocumentListForm.Position and a null default.
     */
    DocumentListOptions() {
        addWindowSizeOption(OPTION_WINDOW_SIZE, "(WindowSize) Size of the document list " +
                "window in pixels", new String[] {"EditGUI"},
                "DocumentListForm.Size", new Point(800, 600));

        addWindowSizeOption(OPTION_WINDOW_POSITION, "(WindowSize) Default position the " +
                "document list window in pixels", new String[] {"EditGUI"},
                "DocumentListForm.Position", null);

        // The name column defaults to 180 pixels wide and the folder panel to 200.
        addIntegerOption(OPTION_DOCUMENT_NAME_COLUMN_WIDTH, "(Integer) Width of the" +
                " document name column in pixels", 180);

        addIntegerOption(OPTION_FOLDER_PANEL_WIDTH, "(Integer) Width of the " +
                "folder tree panel", 200);

        addBooleanOption(OPTION_WINDOW_MAXIMIZED, "(Boolean) Window state", false);

        // true means ascending, as the description states. Combined with the sort column default
        // of index 0, the default is an ascending sort on column 0.
        addBooleanOption(OPTION_LIST_SORT_DIR, "(Boolean) Sort direction (ascending = true" +
                ", descending = false)", true);

        addIntegerOption(OPTION_LIST_SORT_COLUMN, "(Integer) Sort column index", 0);

        // These folder-visibility options use the four-argument addBooleanOption, passing true as
        // the default and an extra false. The document-count option below uses the three-argument
        // form with a default of false.
        addBooleanOption(OPTION_SHOW_POST_BOX, "(Boolean) Show the post box folder in document" +
                " list window", true, false);
        addBooleanOption(OPTION_SHOW_GROUP_POST_BOX, "(Boolean) Show the group post box folder in document" +
                " list window", true, false);
        addBooleanOption(OPTION_SHOW_DOCUMENT_FOLDERS, "(Boolean) Show the physical document folders in document" +
                " list window", true, false);
        addBooleanOption(OPTION_SHOW_DOCUMENT_COUNT, "(Boolean) Show number of documents in the status bar", false);

        addBooleanOption(OPTION_SHOW_DOCUMENT_TREE, "(Boolean) Show document tree folder in document list window",
                true, false);

        // The description lists the accepted column names. The option itself is registered with a
        // null default and a trailing true, the same pair the column-widths option receives.
        String columnDescriptions = "(StringList) Columns to show in the list (" +
                "Name,Description,Created,CreatedBy,Printed,PrintedBy,Modified,ModifiedBy," +
                "LockState,LockDate,LockedBy,State,Assignee)";
        addStringListOption(OPTION_VISIBLE_COLUMNS, columnDescriptions, null, true);

        // Column widths are an int array with a null default; nothing here checks its length
        // against the visible-column list.
        addIntegerArrayOption(OPTION_COLUMN_WIDTHS, "(IntegerArray) Column widths", null, true);
    }

    /**
     * Used only by createCopy. The inherited copy constructor does all the work, and no option is
     * registered again here.
     */
    private DocumentListOptions(DocumentListOptions copyFrom) {
        super(copyFrom);
    }

    public DocumentListOptions createCopy() {
        return new DocumentListOptions(this);
    }

    /**
     * Same result as the package-private no-argument constructor, but reachable from outside the
     * package.
     */
    public static DocumentListOptions createDefaults() {
        return new DocumentListOptions();
    }

    //======================================================================================
    //
    // Getters and setters
    //
    //======================================================================================

    public Point getWindowSize() {
        return getWindowSizeOption(OPTION_WINDOW_SIZE);
    }

    public void setWindowSize(Point value) {
        setWindowSizeOption(OPTION_WINDOW_SIZE, value);
    }

    /**
     * The position is stored and read through the window-size option type, so it is a Point like
     * the size; its registered default is null.
     */
    public Point getWindowPosition() {
        return getWindowSizeOption(OPTION_WINDOW_POSITION);
    }

    public void setWindowPosition(Point value) {
        setWindowSizeOption(OPTION_WINDOW_POSITION, value);
    }

    public int getDocumentNameColumnWidth() {
        return getIntegerOption(OPTION_DOCUMENT_NAME_COLUMN_WIDTH);
    }

    public void setDocumentNameColumnWidth(int value) {
        setIntegerOption(OPTION_DOCUMENT_NAME_COLUMN_WIDTH, value);
    }

    public int getFolderPanelWidth() {
        return getIntegerOption(OPTION_FOLDER_PANEL_WIDTH);
    }

    public void setFolderPanelWidth(int value) {
        setIntegerOption(OPTION_FOLDER_PANEL_WIDTH, value);
    }

    public boolean isWindowMaximized() {
        return getBooleanOption(OPTION_WINDOW_MAXIMIZED);
    }

    public void setWindowMaximized(boolean value) {
        setBooleanOption(OPTION_WINDOW_MAXIMIZED, value);
    }

    /**
     * true means ascending order and false means descending, matching the registered description.
     */
    public boolean isListSortDir() {
        return getBooleanOption(OPTION_LIST_SORT_DIR);
    }

    public void setListSortDir(boolean value) {
        setBooleanOption(OPTION_LIST_SORT_DIR, value);
    }

    public int getListSortColumn() {
        return getIntegerOption(OPTION_LIST_SORT_COLUMN);
    }

    public void setListSortColumn(int value) {
        setIntegerOption(OPTION_LIST_SORT_COLUMN, value);
    }

    public boolean isShowPostBox() {
        return getBooleanOption(OPTION_SHOW_POST_BOX);
    }

    public void setShowPostBox(boolean value) {
        setBooleanOption(OPTION_SHOW_POST_BOX, value);
    }

    public boolean isShowGroupPostBox() {
        return getBooleanOption(OPTION_SHOW_GROUP_POST_BOX);
    }

    public void setShowGroupPostBox(boolean value) {
        setBooleanOption(OPTION_SHOW_GROUP_POST_BOX, value);
    }

    public boolean isShowDocumentFolders() {
        return getBooleanOption(OPTION_SHOW_DOCUMENT_FOLDERS);
    }

    public void setShowDocumentFolders(boolean value) {
        setBooleanOption(OPTION_SHOW_DOCUMENT_FOLDERS, value);
    }

    public boolean isShowDocumentCount() {
        return getBooleanOption(OPTION_SHOW_DOCUMENT_COUNT);
    }

    public void setShowDocumentCount(boolean value) {
        setBooleanOption(OPTION_SHOW_DOCUMENT_COUNT, value);
    }

    public boolean isShowDocumentTree() {
        return getBooleanOption(OPTION_SHOW_DOCUMENT_TREE);
    }

    public void setShowDocumentTree(boolean value) {
        setBooleanOption(OPTION_SHOW_DOCUMENT_TREE, value);
    }

    /**
     * Reads the string-list option that was registered with a null default.
     */
    public List<String> getVisibleColumns() {
        return getStringListOption(OPTION_VISIBLE_COLUMNS);
    }

    public void setVisibleColumns(List<String> value) {
        setStringListOption(OPTION_VISIBLE_COLUMNS, value);
    }

    /**
     * Reads the integer-array option that was registered with a null default.
     */
    public int[] getColumnWidths() {
        return getIntegerArrayOption(OPTION_COLUMN_WIDTHS);
    }

    public void setColumnWidths(int[] values) {
        setIntegerArrayOption(OPTION_COLUMN_WIDTHS, values);
    }
}
