/*
 * Holds the persisted user settings of the baustein search dialog: visibility flags, window,
 * splitter and column sizes, a search mode index and a variable-length list of search tree start
 * folders. The fixed options are registered with defaults in the constructor. The start folders
 * live under keys built from a shared prefix plus an index, and are registered only when load or
 * setSearchTreeStartFolder needs them. The folder count option bounds how many indexed entries
 * load reads and store writes, so it must be current before either is called.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.ui.AbstractEditorOptions;
import de.dorrevia.mtext.util.options.OptionStorage;

/**
 * Options for model search dialog.
 */
public class BausteinSearchDialogOptions extends AbstractEditorOptions
{

    public static final String SUBSTORAGE_NAME = "bausteinsearchdialog";
    public static final String OPTION_SHOW_XCOM_MODELS = "ShowXcomModels";
    public static final String OPTION_SHOW_PROCEDURES = "ShowProcedures";
    public static final String OPTION_SHOW_PREVIEW = "ShowPreview";
    public static final String OPTION_WINDOW_WIDTH_PREVIEW = "WindowWidthPreview";
    public static final String OPTION_SHOW_SEARCH_FOLDER = "ShowSearchFolder";
    public static final String OPTION_WINDOW_WIDTH_SEARCH_FOLDER = "WindowWidthSearchFolder";
    public static final String OPTION_WINDOW_WIDTH = "WindowWidth";
    public static final String OPTION_WINDOW_HEIGHT = "WindowHeight";
    public static final String OPTION_SPLITTER_WIDTH = "SplitterWidth";
    public static final String OPTION_SPLITTER_HEIGHT = "SplitterHeight";
    public static final String OPTION_NAME_COLUMN_WIDTH = "NameColumnWidth";
    public static final String OPTION_SHOW_PATH_COLUMN = "ShowPathColumn";
    public static final String OPTION_PATH_COLUMN_WIDTH = "PathColumnWidth";
    public static final String OPTION_SHOW_GROUPBOX_OPTIONS = "ShowGroupboxOptions";
    public static final String OPTION_SHOW_SEARCH_TREE_BUTTON = "ShowSearchTreeButton";
    public static final String OPTION_SEARCH_TREE_WIDTH = "SearchTreeWidth";
    /**
     * Number of indexed start folder entries. Load and store iterate from 0 up to this value minus
     * one, so 0 means no folder entries are read or written.
     */
    public static final String OPTION_SEARCH_TREE_START_FOLDERS_COUNT = "SearchTreeStartFoldersCount";
    public static final String OPTION_POPUP_ITEM_START_FOLDER = "PopupItemStartFolder";
    public static final String OPTION_PREVIEW_WORD_WRAP = "PreviewWordWrap";
    public static final String OPTION_MULTI_WORD_SEARCH_MODE = "MultiWordSearchMode";
    public static final String OPTION_SHOW_MULTI_WORD_COMBO = "ShowMultiWordCombo";
    /**
     * Key prefix only, never registered on its own; real keys append the index, for example
     * SearchTreeStartFolder0 and SearchTreeStartFolder1.
     */
    public static final String OPTION_SEARCH_TREE_START_FOLDER = "SearchTreeStartFolder";

    /**
     * Create the options for the baustein search dialog.
     */
    BausteinSearchDialogOptions()
    {
        // By default XCOM models are shown while procedures, the preview and the folder tree are
        // hidden.
        addBooleanOption(OPTION_SHOW_XCOM_MODELS, "(Boolean) Show models from XCOM", true);
        addBooleanOption(OPTION_SHOW_PROCEDURES,
                "(Boolean) Show procedures (models starting with #P$", false);
        addBooleanOption(OPTION_SHOW_PREVIEW, "(Boolean) Show preview of selected model", false);
        // The width used while the preview is visible (750) is a separate option from the plain
        // window width (600) below, so each layout keeps its own width.
        addIntegerOption(OPTION_WINDOW_WIDTH_PREVIEW,
                "(Integer) Window width in pixels if preview is visible", 750);
        addBooleanOption(OPTION_SHOW_SEARCH_FOLDER, "(Boolean) Show model search folder tree",
                false);
        addIntegerOption(OPTION_WINDOW_WIDTH_SEARCH_FOLDER,
                "(Integer) Window width in pixels if model search folder tree is visible", 150);
        addIntegerOption(OPTION_WINDOW_WIDTH,
                "(Integer) Window width in pixels with hidden preview", 600);
        addIntegerOption(OPTION_WINDOW_HEIGHT, "(Integer) Window height in pixels", 400);
        addIntegerOption(OPTION_SPLITTER_WIDTH, "(Integer) Width of the left window part", 550);
        addIntegerOption(OPTION_SPLITTER_HEIGHT,
                "(Integer) Height of the top available models part", 150);
        addIntegerOption(OPTION_NAME_COLUMN_WIDTH, "(Integer) Width of the model name column", 140);
        addBooleanOption(OPTION_SHOW_PATH_COLUMN, "(Boolean) Show path column", true);
        addIntegerOption(OPTION_PATH_COLUMN_WIDTH, "(Integer) Width of the model path column", 140);
        addBooleanOption(OPTION_SHOW_GROUPBOX_OPTIONS,
                "(Boolean) Show the checkboxes for selecting models from XCOM and procedures", true,
                false);
        addBooleanOption(OPTION_SHOW_SEARCH_TREE_BUTTON,
                "(Boolean) Show the button to switch on/off the search tree.", true, false);
        addIntegerOption(OPTION_SEARCH_TREE_WIDTH,
                "(Integer) Width of the baustein search tree in pixels.", 195);
        // Starts at 0, so a fresh object has no start folder entries until load reads a larger
        // count or a caller raises it.
        addIntegerOption(OPTION_SEARCH_TREE_START_FOLDERS_COUNT,
                "(Integer) Count of the baustein search tree start folders.", 0);
        addBooleanOption(OPTION_POPUP_ITEM_START_FOLDER,
                "(Boolean) Popup menu item to define the start folder in the search tree.", true);
        addBooleanOption(OPTION_PREVIEW_WORD_WRAP, "(Boolean) Word-wrapping in preview.", false);
        // Stores the selected index of the search mode combo box, not a mode name. Reordering the
        // combo entries therefore changes which mode a saved value selects.
        addIntegerOption(OPTION_MULTI_WORD_SEARCH_MODE,
                "(Integer) Index of search mode combobox value.", 0);
        addBooleanOption(OPTION_SHOW_MULTI_WORD_COMBO, "(Boolean) Show multi word search combo",
                true, false);
    }

    /**
     * Called only by createCopy; the source object is handed to the base class, which supplies the
     * option values.
     */
    private BausteinSearchDialogOptions(BausteinSearchDialogOptions copyFrom)
    {
        super(copyFrom);
    }

    public BausteinSearchDialogOptions createCopy()
    {
        return new BausteinSearchDialogOptions(this);
    }

    /**
     * Load options and the resizable string array options. For this method the fixed-sized
     * integer option
     * {@link #OPTION_SEARCH_TREE_START_FOLDERS_COUNT} must be registered with valid value.
    * 
    * @param storage The storage to load from
    */
   @Override
   public void load(OptionStorage storage)
   {
       // The base load must run first because it fills the folder count read on the next line;
       // with the default count of 0 the loop does nothing.
       super.load(storage);
       int searchTreeStartFoldersCount = getSearchTreeStartFoldersCount();
       for (int i = 0; i < searchTreeStartFoldersCount; i++)
       {
           // Each index is registered before loading because the storage is handed an existing
           // option object fetched by key. For a stored count of 2, this registers and loads
           // SearchTreeStartFolder0 and SearchTreeStartFolder1, with an empty string as default.
           addStringOption(OPTION_SEARCH_TREE_START_FOLDER + i,
                   "(String) Baustein search tree start folder no. " + i, "", true);
           storage.loadOption(getOption(OPTION_SEARCH_TREE_START_FOLDER + i));
       }
   }

   /**
    * Store options and the resizable string array options. For this method the fixed-sized
    * integer option
    * {@link #OPTION_SEARCH_TREE_START_FOLDERS_COUNT} must be registered with valid value.
    * 
    * @param storage The storage to store to
    */
   @Override
   public void store(OptionStorage storage)
   {
       // As in load, only indices below the current count are saved. With count 2 and a folder
       // also set at index 2, that third entry is not written unless the count is raised to 3
       // first.
       super.store(storage);
       int searchTreeStartFoldersCount = getSearchTreeStartFoldersCount();
       for (int i = 0; i < searchTreeStartFoldersCount; i++)
       {
           storage.saveOption(getOption(OPTION_SEARCH_TREE_START_FOLDER + i));
       }

   }

   /**
    * Return path of specified search tree start folder.
    * 
    * @param index Start folder index
    * @return Path of start folder
    */
   public String getSearchTreeStartFolder(int index)
   {
       // The key is the prefix plus the index; the index is not checked against the folder count.
       return getStringOption(OPTION_SEARCH_TREE_START_FOLDER + index);
   }

   /**
    * Set path of specified search tree start folder.
    * 
    * @param index Start folder index
    * @param value Path of start folder
    */
   public void setSearchTreeStartFolder(int index, String value)
   {
       // A null result is taken as the sign that no option exists yet for this index. The option
       // is then registered with the same description and empty default that load uses, before the
       // value is written.
       if (getSearchTreeStartFolder(index) == null)
       {
           addStringOption(OPTION_SEARCH_TREE_START_FOLDER + index,
                   "(String) Baustein search tree start folder no. " + index, "", true);
       }
       // The folder count is not changed here. A caller adding a new index must also raise it with
       // setSearchTreeStartFoldersCount, or store will skip the entry.
       setStringOption(OPTION_SEARCH_TREE_START_FOLDER + index, value);
   }

   public boolean isShowXcomModels()
   {
       return getBooleanOption(OPTION_SHOW_XCOM_MODELS);
   }

   public void setShowXcomModels(boolean value)
   {
       setBooleanOption(OPTION_SHOW_XCOM_MODELS, value);
   }

   public boolean isShowProcedures()
   {
       return getBooleanOption(OPTION_SHOW_PROCEDURES);
   }

   public void setShowProcedures(boolean value)
   {
       setBooleanOption(OPTION_SHOW_PROCEDURES, value);
   }

   public boolean isShowPreview()
   {
       return getBooleanOption(OPTION_SHOW_PREVIEW);
   }

   public void setShowPreview(boolean value)
   {
       setBooleanOption(OPTION_SHOW_PREVIEW, value);
   }

   public int getWindowWidthPreview()
   {
       return getIntegerOption(OPTION_WINDOW_WIDTH_PREVIEW);
   }

   public void setWindowWidthPreview(int value)
   {
       setIntegerOption(OPTION_WINDOW_WIDTH_PREVIEW, value);
   }

   public boolean isShowSearchFolder()
   {
       return getBooleanOption(OPTION_SHOW_SEARCH_FOLDER);
   }

   public void setShowSearchFolder(boolean value)
   {
       setBooleanOption(OPTION_SHOW_SEARCH_FOLDER, value);
   }

   public int getWindowWidthSearchFolder()
   {
       return getIntegerOption(OPTION_WINDOW_WIDTH_SEARCH_FOLDER);
   }

   public void setWindowWidthSearchFolder(int value)
   {
       setIntegerOption(OPTION_WINDOW_WIDTH_SEARCH_FOLDER, value);
   }

   public int getWindowWidth()
   {
       return getIntegerOption(OPTION_WINDOW_WIDTH);
   }

   public void setWindowWidth(int value)
   {
       setIntegerOption(OPTION_WINDOW_WIDTH, value);
   }

   public int getWindowHeight()
   {
       return getIntegerOption(OPTION_WINDOW_HEIGHT);
   }

   public void setWindowHeight(int value)
   {
       setIntegerOption(OPTION_WINDOW_HEIGHT, value);
   }

   public int getSplitterWidth()
   {
       return getIntegerOption(OPTION_SPLITTER_WIDTH);
   }

   public void setSplitterWidth(int value)
   {
       setIntegerOption(OPTION_SPLITTER_WIDTH, value);
   }

   public int getSplitterHeight()
   {
       return getIntegerOption(OPTION_SPLITTER_HEIGHT);
   }

   public void setSplitterHeight(int value)
   {
       setIntegerOption(OPTION_SPLITTER_HEIGHT, value);
   }

   public int getNameColumnWidth()
   {
       return getIntegerOption(OPTION_NAME_COLUMN_WIDTH);
   }

   public void setNameColumnWidth(int value)
   {
       setIntegerOption(OPTION_NAME_COLUMN_WIDTH, value);
   }

   public boolean isShowPathColumn()
   {
       return getBooleanOption(OPTION_SHOW_PATH_COLUMN);
   }

   public void setShowPathColumn(boolean value)
   {
       setBooleanOption(OPTION_SHOW_PATH_COLUMN, value);
   }

   public int getPathColumnWidth()
   {
       return getIntegerOption(OPTION_PATH_COLUMN_WIDTH);
   }

   public void setPathColumnWidth(int value)
   {
       setIntegerOption(OPTION_PATH_COLUMN_WIDTH, value);
   }

   public boolean isShowGroupboxOptions()
   {
       return getBooleanOption(OPTION_SHOW_GROUPBOX_OPTIONS);
   }

   public void setShowGroupboxOptions(boolean value)
   {
       setBooleanOption(OPTION_SHOW_GROUPBOX_OPTIONS, value);
   }

   public boolean isShowSearchTreeButton()
   {
       return getBooleanOption(OPTION_SHOW_SEARCH_TREE_BUTTON);
   }

   public void setShowSearchTreeButton(boolean value)
   {
       setBooleanOption(OPTION_SHOW_SEARCH_TREE_BUTTON, value);
   }

   public int getSearchTreeWidth()
   {
       return getIntegerOption(OPTION_SEARCH_TREE_WIDTH);
   }

   public void setSearchTreeWidth(int value)
   {
       setIntegerOption(OPTION_SEARCH_TREE_WIDTH, value);
   }

   public int getSearchTreeStartFoldersCount()
   {
       // Load and store both use this value as their loop bound, so it must match the folder
       // entries the caller maintains, indices 0 to value minus 1.
       return getIntegerOption(OPTION_SEARCH_TREE_START_FOLDERS_COUNT);
   }

   public void setSearchTreeStartFoldersCount(int value)
   {
       setIntegerOption(OPTION_SEARCH_TREE_START_FOLDERS_COUNT, value);
   }

   public boolean isPopupItemStartFolder()
   {
       return getBooleanOption(OPTION_POPUP_ITEM_START_FOLDER);
   }

   public void setPopupItemStartFolder(boolean value)
   {
       setBooleanOption(OPTION_POPUP_ITEM_START_FOLDER, value);
   }

   public boolean isPreviewWordWrap()
   {
       return getBooleanOption(OPTION_PREVIEW_WORD_WRAP);
   }

   public void setPreviewWordWrap(boolean value)
   {
       setBooleanOption(OPTION_PREVIEW_WORD_WRAP, value);
   }

   public int getMultiWordSearchMode()
   {
       return getIntegerOption(OPTION_MULTI_WORD_SEARCH_MODE);
   }

   public void setMultiWordSearchMode(int value)
   {
       setIntegerOption(OPTION_MULTI_WORD_SEARCH_MODE, value);
   }

   public boolean isShowMultiWordCombo()
   {
       return getBooleanOption(OPTION_SHOW_MULTI_WORD_COMBO);
   }

   public void setShowMultiWordCombo(boolean value)
   {
       setBooleanOption(OPTION_SHOW_MULTI_WORD_COMBO, value);
   }
}
