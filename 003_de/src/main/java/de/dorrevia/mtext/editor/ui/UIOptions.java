/*
 * Defines the editor's UI settings as named options on top of AbstractEditorOptions. The
 * constructor registers each option with its name, a description text and a default value. Each
 * typed getter and setter then reads or writes one option by passing its name constant to the
 * base-class accessor for that type. The settings cover help window and model browser geometry,
 * import and export dialog folders and formats, login, printing and the document list. Instances
 * come from the package-private constructor, from createDefaults, which builds a fresh set of
 * defaults, or from createCopy, which hands the current instance to the base copy constructor.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.util.options.DefaultLogin;

public class UIOptions extends AbstractEditorOptions
{
    /**
     * Each constant is the name under which one option is registered in the constructor and looked
     * up by its accessor pair. The string value, not the Java field name, is what reaches the base
     * class, so changing a value changes the option's name everywhere it is used.
     */
    public static final String OPTION_SAVE_OPTIONS_ON_EXIT = "SaveOptionsOnExit";
    public static final String OPTION_HELP_WINDOW_WIDTH = "HelpWindowWidth";
    public static final String OPTION_HELP_WINDOW_HEIGHT = "HelpWindowHeight";
    public static final String OPTION_HELP_WINDOW_LEFT = "HelpWindowLeft";
    public static final String OPTION_HELP_WINDOW_TOP = "HelpWindowTop";
    public static final String OPTION_IMPORT_DIALOG_INITIAL_FOLDER = "ImportDialogInitialFolder";
    public static final String OPTION_EXPORT_DIALOG_INITIAL_FOLDER = "ExportDialogInitialFolder";
    public static final String OPTION_DETACHABLE_TOOLBARS = "DetachableToolbars";
    public static final String OPTION_PRINT_WITH_DIALOG = "PrintWithDialog";
    public static final String OPTION_EXPORT_FILE_FORMATS = "ExportFileFormats";
    public static final String OPTION_IMPORT_FILE_FORMATS = "ImportFileFormats";
    public static final String OPTION_FONT_SIZE_INCREMENT = "FontSizeIncrement";
    public static final String OPTION_DEFAULT_LOGIN = "DefaultLogin";
    public static final String OPTION_PREVIOUS_LOGIN_NAME = "PreviousLoginName";
    public static final String OPTION_CASCADE_WINDOWS = "CascadeWindows";
    public static final String OPTION_DEFAULT_EXPORT_FILE_FORMAT = "DefaultExportFileFormat";
    public static final String OPTION_DEFAULT_IMPORT_FILE_FORMAT = "DefaultImportFileFormat";
    public static final String OPTION_MODEL_BROWSER_TOP = "ModelBrowserTop";
    public static final String OPTION_MODEL_BROWSER_LEFT = "ModelBrowserLeft";
    public static final String OPTION_MODEL_BROWSER_WIDTH = "ModelBrowserWidth";
    public static final String OPTION_MODEL_BROWSER_HEIGHT = "ModelBrowserHeight";
    public static final String OPTION_MODEL_BROWSER_SPLITTER_POSITION = "ModelBrowserSplitterPosition";
    public static final String OPTION_MODEL_BROWSER_RESULTS_NAME_SIZE = "ModelBrowserResultsNameSize";
    public static final String OPTION_MODEL_BROWSER_RESULTS_DESC_SIZE = "ModelBrowserResultsDescSize";
    public static final String OPTION_MODEL_BROWSER_SELECTION_NAME_SIZE = "ModelBrowserSelectionNameSize";
    public static final String OPTION_MODEL_BROWSER_SELECTION_DESC_SIZE = "ModelBrowserSelectionDescSize";
    public static final String OPTION_MODEL_BROWSER_PREVIEW_ENABLED = "ModelBrowserPreviewEnabled";
    public static final String OPTION_MODEL_BROWSER_PREVIEW_SPLITTER_POSITION = "ModelBrowserPreviewSplitterPosition";
    public static final String OPTION_PRINTER_NAME_SEARCH_PATTERN = "PrinterNameSearchPattern";
    public static final String OPTION_PRINTER_NAME_REPLACE_PATTERN = "PrinterNameReplacePattern";
    public static final String OPTION_LAST_SELECTED_OMS_LOCAL_PRINTER = "LastSelectedOmsLocalPrinter";
    public static final String OPTION_USE_CENTRAL_FAVOURITES = "UseCentralFavourites";
    public static final String OPTION_STARTUP_FOLDER = "StartupFolder";
    public static final String OPTION_LAST_FOLDER_NAME = "LastFolderName";
    public static final String OPTION_USE_NATIVE_PRINT_DIALOG = "UseNativePrintDialog";
    public static final String OPTION_VISIBLE_DOCUMENT_TYPE = "VisibleDocumentType";
    public static final String OPTION_SET_PRINTER_PAPER_SIZE = "SetPrinterPaperSize";
    public static final String OPTION_RESOURCE_ACTIVATION_PROGRESS_TIMEOUT = "ResourceActivationProgressTimeout";

    /**
     * Package-private, so only code in this package can build a default set directly; other
     * callers obtain instances through createDefaults or createCopy on an existing object. Every
     * call below passes a name, a description and a default. Some pass extra arguments or a
     * trailing boolean flag that differs between options.
     */
    UIOptions()
    {
        // Uses the three-argument boolean overload with a default of true and no trailing flag.
        addBooleanOption(
            OPTION_SAVE_OPTIONS_ON_EXIT,
            "(Boolean) Save current option values when closing the program.",
            true
        );
        // The four help window values default to 0, while the model browser geometry further down
        // defaults to -1. Code that compares a stored value with its default must therefore use
        // the right default for each window.
        addIntegerOption(
            OPTION_HELP_WINDOW_WIDTH,
            "(Integer) Width of help window in pixels",
            0
        );
        addIntegerOption(
            OPTION_HELP_WINDOW_HEIGHT,
            "(Integer) Height of help window in pixels",
            0
        );
        addIntegerOption(
            OPTION_HELP_WINDOW_LEFT,
            "(Integer) Left position of help window in pixels",
            0
        );
        addIntegerOption(
            OPTION_HELP_WINDOW_TOP,
            "(Integer) Top position of help window in pixels",
            0
        );
        // System.getProperty returns null when dorrevia.env.jedi.home is not set, so this default
        // folder can be null. The export dialog below uses the same default.
        addStringOption(
            OPTION_IMPORT_DIALOG_INITIAL_FOLDER,
            "(String) Initial directory of import file dialog.",
            System.getProperty("dorrevia.env.jedi.home"),
            true
        );
        // Set and read through its own accessors, independently of the import folder, so a folder
        // chosen in one dialog leaves the other option unchanged.
        addStringOption(
            OPTION_EXPORT_DIALOG_INITIAL_FOLDER,
            "(String) Initial directory of export file dialog.",
            System.getProperty("dorrevia.env.jedi.home"),
            true
        );
        // This overload also passes a string array and a key string ahead of the default. Here the
        // key is the same text as the option name.
        addBooleanOption(
            OPTION_DETACHABLE_TOOLBARS,
            "(Boolean) Determines whether it is possible to make toolbars floating",
            new String[] {"EditGUI"},
            "DetachableToolbars",
            false
        );
        // Registered through addEditGuiBooleanOption with a numeric argument given both as the
        // string "17" and as the int 17. It is still read and written by the plain
        // getBooleanOption and setBooleanOption calls in isPrintWithDialog and setPrintWithDialog.
        addEditGuiBooleanOption(
            OPTION_PRINT_WITH_DIALOG,
            "(Boolean) Show the print dialog when the toolbar buttong print is clicked.",
            new String[] {"GUIOptions"},
            "17",
            17,
            false
        );
        // The default is given as a string. isExportFileFormats and setExportFileFormats read and
        // write single elements of this boolean-array option by index, so callers and this default
        // must agree on which index stands for which format.
        addBooleanArrayOption(
            OPTION_EXPORT_FILE_FORMATS,
            "(BooleanArray) Formats supported in the export dialog",
            "010000111101100",
            false
        );
        // Follows the same scheme as the export formats, with its own default string and its own
        // index-based accessors, so import and export support are switched separately.
        addBooleanArrayOption(
            OPTION_IMPORT_FILE_FORMATS,
            "(BooleanArray) Formats supported in the import dialog",
            "010000011101101",
            false
        );
        // Per its description, the value is added to dialog and UI font sizes and may be negative.
        // The default of 0 keeps the sizes as they are.
        addIntegerOption(
            OPTION_FONT_SIZE_INCREMENT,
            "(Integer) Value which should be added to all dialog and UI font sizes. The value may be negative to actually decrease font size or zero to keep the defaults.",
            new String[] {"EditGUI"},
            "FontSizeIncrement",
            0,
            false
        );
        // Unlike the detachable-toolbars call, the key argument here is the constant itself, so
        // renaming OPTION_DEFAULT_LOGIN's value also changes that key. The default is given as the
        // text "none", while the accessors deal in DefaultLogin values.
        addDefaultLoginOption(
            OPTION_DEFAULT_LOGIN,
            "(DefaultLogin) Default login method [none/previous/windows/novell]",
            new String[] {"M/USER"},
            OPTION_DEFAULT_LOGIN,
            "none",
            false
        );
        // Defaults to an empty string. Per its description, the login dialog presets this name
        // only when DefaultLogin is set to previous. setPreviousLoginName is the way a name gets
        // stored.
        addStringOption(
            OPTION_PREVIOUS_LOGIN_NAME,
            "(String) Previous login name. The login dialog is preset to this value in case of DefaultLogin is set to 'previous'.",
            "",
            true
        );
        // Defaults to true and passes true as the trailing flag, whereas the save-on-exit option
        // above takes no flag.
        addBooleanOption(
            OPTION_CASCADE_WINDOWS,
            "(Boolean) Try to arrange the opened windows so that they are not positioned on exactly the same place.",
            true,
            true
        );
        // The default export and import formats are held as MIME type text and both start empty.
        addStringOption(
            OPTION_DEFAULT_EXPORT_FILE_FORMAT,
            "(String) Mime type of the file format to be used as default in the export file dialog",
            "",
            true
        );
        addStringOption(
            OPTION_DEFAULT_IMPORT_FILE_FORMAT,
            "(String) Mime type of the file format to be used as default in the import file dialog",
            "",
            true
        );
        // Every model browser geometry value, splitter position and column width from here on
        // defaults to -1 rather than 0.
        addIntegerOption(
            OPTION_MODEL_BROWSER_TOP,
            "(Integer) Top position of model browser window in pixels",
            -1,
            true
        );
        addIntegerOption(
            OPTION_MODEL_BROWSER_LEFT,
            "(Integer) Left position of model browser window in pixels",
            -1,
            true
        );
        addIntegerOption(
            OPTION_MODEL_BROWSER_WIDTH,
            "(Integer) Width of model browser window in pixels",
            -1,
            true
        );
        addIntegerOption(
            OPTION_MODEL_BROWSER_HEIGHT,
            "(Integer) Height of model browser window in pixels",
            -1,
            true
        );
        addIntegerOption(
            OPTION_MODEL_BROWSER_SPLITTER_POSITION,
            "(Integer) Position of main splitter in model browser window in pixels",
            -1,
            true
        );
        addIntegerOption(
            OPTION_MODEL_BROWSER_RESULTS_NAME_SIZE,
            "(Integer) Size of name column of results table in model browser window in pixels",
            -1,
            true
        );
        addIntegerOption(
            OPTION_MODEL_BROWSER_RESULTS_DESC_SIZE,
            "(Integer) Size of description column of results table in model browser window in pixels",
            -1,
            true
        );
        addIntegerOption(
            OPTION_MODEL_BROWSER_SELECTION_NAME_SIZE,
            "(Integer) Size of name column of selection table in model browser window in pixels",
            -1,
            true
        );
        addIntegerOption(
            OPTION_MODEL_BROWSER_SELECTION_DESC_SIZE,
            "(Integer) Size of description column of selection table in model browser window in pixels",
            -1,
            true
        );
        // Preview is off by default, and its splitter position below keeps the same -1 default as
        // the other model browser values.
        addBooleanOption(
            OPTION_MODEL_BROWSER_PREVIEW_ENABLED,
            "(Boolean) Enables/disables preview in model browser window",
            false,
            true
        );
        addIntegerOption(
            OPTION_MODEL_BROWSER_PREVIEW_SPLITTER_POSITION,
            "(Integer) Position of preview splitter in model browser window in pixels",
            -1,
            true
        );
        // The search and replace patterns are two separate options that both default to empty. Per
        // their descriptions, they are used together when mapping a printer name to a property
        // file.
        addStringOption(
            OPTION_PRINTER_NAME_SEARCH_PATTERN,
            "(String) Pattern to be used as search string when mapping from printer name to property file",
            "",
            true
        );
        addStringOption(
            OPTION_PRINTER_NAME_REPLACE_PATTERN,
            "(String) Pattern to be used as replace string when mapping from printer name to property file",
            "",
            true
        );
        // Remembers the printer chosen in the local printer selection dialog and starts empty
        // until setLastSelectedOmsLocalPrinter stores a name.
        addStringOption(
            OPTION_LAST_SELECTED_OMS_LOCAL_PRINTER,
            "(String) Last printer selected in the local printer selection dialog of print to oms",
            "",
            true
        );
        // Defaults to true with the trailing flag false.
        addBooleanOption(
            OPTION_USE_CENTRAL_FAVOURITES,
            "(Boolean) Use central (CS Server Database) favourite storage",
            true,
            false
        );
        // The default is StartupFolder.home, and the value is read back through
        // getStartupFolderOption rather than a string accessor.
        addStartupFolderOption(
            OPTION_STARTUP_FOLDER,
            "(StartupFolder) Initial folder selected when the document list is opened",
            StartupFolder.home
        );
        // Registered without a trailing flag. It holds whatever name setLastFolderName last
        // received and starts as an empty string.
        addStringOption(
            OPTION_LAST_FOLDER_NAME,
            "(String) Name of the folder that was active last time when the user closed the document list window.",
            ""
        );
        addBooleanOption(
            OPTION_USE_NATIVE_PRINT_DIALOG,
            "(Boolean) Use the native print dialog when printing.",
            false,
            false
        );
        // Per its description, empty and CLASSIC select the same documents, so code that compares
        // this value must treat both alike.
        addStringOption(
            OPTION_VISIBLE_DOCUMENT_TYPE,
            "(String) Document type to show in the document list. Empty or CLASSIC to show M/TEXT documents only, TONIC to show just M/TEXT TONIC documents, ALL to show both types.",
            "",
            false
        );
        addBooleanOption(
            OPTION_SET_PRINTER_PAPER_SIZE,
            "(Boolean) When printing on a local printer, set paper size to the sheet size found in MFD.",
            false,
            false
        );
        // Defaults to 2 seconds. The description names -1 as the value that turns the progress
        // display off, so valid values are not limited to non-negative numbers.
        addIntegerOption(
            OPTION_RESOURCE_ACTIVATION_PROGRESS_TIMEOUT,
            "(Integer) Time in seconds to wait before showing the activation progress bar when downloading packages from the server in local cache update mode \"localPackageActivation\". A -1 indicates that the progress should not be displayed at all. Default is 2 seconds.",
            2,
            false
        );
    }

    /**
     * Private copy constructor used only by createCopy. All copying is done in the base class
     * constructor.
     */
    private UIOptions(UIOptions copyFrom)
    {
        super(copyFrom);
    }

    /**
     * Returns a new instance built from this one through the private copy constructor, typed as
     * UIOptions so callers need no cast.
     */
    public UIOptions createCopy()
    {
        return new UIOptions(this);
    }

    /**
     * Ignores this instance's values and runs the default constructor again, so every option is
     * registered afresh with its default.
     */
    public UIOptions createDefaults()
    {
        return new UIOptions();
    }

    /**
     * Each getter and setter from here on forwards one name constant to the base-class accessor of
     * the type used at registration. When adding an option, register it in the constructor and add
     * a pair that uses the same constant and the same type.
     */
    public boolean isSaveOptionsOnExit()
    {
        return getBooleanOption(OPTION_SAVE_OPTIONS_ON_EXIT);
    }

    public void setSaveOptionsOnExit(boolean value)
    {
        setBooleanOption(OPTION_SAVE_OPTIONS_ON_EXIT, value);
    }

    /**
     * Pixel width of the help window; its registered default is 0.
     */
    public int getHelpWindowWidth()
    {
        return getIntegerOption(OPTION_HELP_WINDOW_WIDTH);
    }

    public void setHelpWindowWidth(int value)
    {
        setIntegerOption(OPTION_HELP_WINDOW_WIDTH, value);
    }

    public int getHelpWindowHeight()
    {
        return getIntegerOption(OPTION_HELP_WINDOW_HEIGHT);
    }

    public void setHelpWindowHeight(int value)
    {
        setIntegerOption(OPTION_HELP_WINDOW_HEIGHT, value);
    }

    public int getHelpWindowLeft()
    {
        return getIntegerOption(OPTION_HELP_WINDOW_LEFT);
    }

    public void setHelpWindowLeft(int value)
    {
        setIntegerOption(OPTION_HELP_WINDOW_LEFT, value);
    }

    public int getHelpWindowTop()
    {
        return getIntegerOption(OPTION_HELP_WINDOW_TOP);
    }

    public void setHelpWindowTop(int value)
    {
        setIntegerOption(OPTION_HELP_WINDOW_TOP, value);
    }

    /**
     * The registered default comes from a system property, so this can yield a folder that was
     * never chosen by the user.
     */
    public String getImportDialogInitialFolder()
    {
        return getStringOption(OPTION_IMPORT_DIALOG_INITIAL_FOLDER);
    }

    public void setImportDialogInitialFolder(String value)
    {
        setStringOption(OPTION_IMPORT_DIALOG_INITIAL_FOLDER, value);
    }

    public String getExportDialogInitialFolder()
    {
        return getStringOption(OPTION_EXPORT_DIALOG_INITIAL_FOLDER);
    }

    public void setExportDialogInitialFolder(String value)
    {
        setStringOption(OPTION_EXPORT_DIALOG_INITIAL_FOLDER, value);
    }

    public boolean isDetachableToolbars()
    {
        return getBooleanOption(OPTION_DETACHABLE_TOOLBARS);
    }

    public void setDetachableToolbars(boolean value)
    {
        setBooleanOption(OPTION_DETACHABLE_TOOLBARS, value);
    }

    public boolean isPrintWithDialog()
    {
        return getBooleanOption(OPTION_PRINT_WITH_DIALOG);
    }

    public void setPrintWithDialog(boolean value)
    {
        setBooleanOption(OPTION_PRINT_WITH_DIALOG, value);
    }

    /**
     * The index selects one element of the boolean-array option. No range check is made here, so
     * out-of-range handling is left to getBooleanArrayOption.
     */
    public boolean isExportFileFormats(int index)
    {
        return getBooleanArrayOption(OPTION_EXPORT_FILE_FORMATS, index);
    }

    /**
     * Passes the index and the new value together to the base setter; no other element is touched
     * in this method.
     */
    public void setExportFileFormats(int index, boolean value)
    {
        setBooleanArrayOption(OPTION_EXPORT_FILE_FORMATS, index, value);
    }

    public boolean isImportFileFormats(int index)
    {
        return getBooleanArrayOption(OPTION_IMPORT_FILE_FORMATS, index);
    }

    public void setImportFileFormats(int index, boolean value)
    {
        setBooleanArrayOption(OPTION_IMPORT_FILE_FORMATS, index, value);
    }

    /**
     * The result is meant to be added to font sizes, so a caller applies it as an offset, for
     * example 12 plus -2 gives 10.
     */
    public int getFontSizeIncrement()
    {
        return getIntegerOption(OPTION_FONT_SIZE_INCREMENT);
    }

    public void setFontSizeIncrement(int value)
    {
        setIntegerOption(OPTION_FONT_SIZE_INCREMENT, value);
    }

    /**
     * Returns the typed form of the option whose registered default text is "none".
     */
    public DefaultLogin getDefaultLogin()
    {
        return getDefaultLoginOption(OPTION_DEFAULT_LOGIN);
    }

    public void setDefaultLogin(DefaultLogin value)
    {
        setDefaultLoginOption(OPTION_DEFAULT_LOGIN, value);
    }

    public String getPreviousLoginName()
    {
        return getStringOption(OPTION_PREVIOUS_LOGIN_NAME);
    }

    public void setPreviousLoginName(String value)
    {
        setStringOption(OPTION_PREVIOUS_LOGIN_NAME, value);
    }

    public boolean isCascadeWindows()
    {
        return getBooleanOption(OPTION_CASCADE_WINDOWS);
    }

    public void setCascadeWindows(boolean value)
    {
        setBooleanOption(OPTION_CASCADE_WINDOWS, value);
    }

    public String getDefaultExportFileFormat()
    {
        return getStringOption(OPTION_DEFAULT_EXPORT_FILE_FORMAT);
    }

    public void setDefaultExportFileFormat(String value)
    {
        setStringOption(OPTION_DEFAULT_EXPORT_FILE_FORMAT, value);
    }

    public String getDefaultImportFileFormat()
    {
        return getStringOption(OPTION_DEFAULT_IMPORT_FILE_FORMAT);
    }

    public void setDefaultImportFileFormat(String value)
    {
        setStringOption(OPTION_DEFAULT_IMPORT_FILE_FORMAT, value);
    }

    /**
     * The registered default is -1, like every other model browser position and size.
     */
    public int getModelBrowserTop()
    {
        return getIntegerOption(OPTION_MODEL_BROWSER_TOP);
    }

    public void setModelBrowserTop(int value)
    {
        setIntegerOption(OPTION_MODEL_BROWSER_TOP, value);
    }

    public int getModelBrowserLeft()
    {
        return getIntegerOption(OPTION_MODEL_BROWSER_LEFT);
    }

    public void setModelBrowserLeft(int value)
    {
        setIntegerOption(OPTION_MODEL_BROWSER_LEFT, value);
    }

    public int getModelBrowserWidth()
    {
        return getIntegerOption(OPTION_MODEL_BROWSER_WIDTH);
    }

    public void setModelBrowserWidth(int value)
    {
        setIntegerOption(OPTION_MODEL_BROWSER_WIDTH, value);
    }

    public int getModelBrowserHeight()
    {
        return getIntegerOption(OPTION_MODEL_BROWSER_HEIGHT);
    }

    public void setModelBrowserHeight(int value)
    {
        setIntegerOption(OPTION_MODEL_BROWSER_HEIGHT, value);
    }

    /**
     * Pixel position of the main splitter, separate from the preview splitter read by
     * getModelBrowserPreviewSplitterPosition.
     */
    public int getModelBrowserSplitterPosition()
    {
        return getIntegerOption(OPTION_MODEL_BROWSER_SPLITTER_POSITION);
    }

    public void setModelBrowserSplitterPosition(int value)
    {
        setIntegerOption(OPTION_MODEL_BROWSER_SPLITTER_POSITION, value);
    }

    public int getModelBrowserResultsNameSize()
    {
        return getIntegerOption(OPTION_MODEL_BROWSER_RESULTS_NAME_SIZE);
    }

    public void setModelBrowserResultsNameSize(int value)
    {
        setIntegerOption(OPTION_MODEL_BROWSER_RESULTS_NAME_SIZE, value);
    }

    public int getModelBrowserResultsDescSize()
    {
        return getIntegerOption(OPTION_MODEL_BROWSER_RESULTS_DESC_SIZE);
    }

    public void setModelBrowserResultsDescSize(int value)
    {
        setIntegerOption(OPTION_MODEL_BROWSER_RESULTS_DESC_SIZE, value);
    }

    public int getModelBrowserSelectionNameSize()
    {
        return getIntegerOption(OPTION_MODEL_BROWSER_SELECTION_NAME_SIZE);
    }

    public void setModelBrowserSelectionNameSize(int value)
    {
        setIntegerOption(OPTION_MODEL_BROWSER_SELECTION_NAME_SIZE, value);
    }

    public int getModelBrowserSelectionDescSize()
    {
        return getIntegerOption(OPTION_MODEL_BROWSER_SELECTION_DESC_SIZE);
    }

    public void setModelBrowserSelectionDescSize(int value)
    {
        setIntegerOption(OPTION_MODEL_BROWSER_SELECTION_DESC_SIZE, value);
    }

    /**
     * Whether the preview is shown; the registered default is false.
     */
    public boolean isModelBrowserPreviewEnabled()
    {
        return getBooleanOption(OPTION_MODEL_BROWSER_PREVIEW_ENABLED);
    }

    public void setModelBrowserPreviewEnabled(boolean value)
    {
        setBooleanOption(OPTION_MODEL_BROWSER_PREVIEW_ENABLED, value);
    }

    public int getModelBrowserPreviewSplitterPosition()
    {
        return getIntegerOption(OPTION_MODEL_BROWSER_PREVIEW_SPLITTER_POSITION);
    }

    public void setModelBrowserPreviewSplitterPosition(int value)
    {
        setIntegerOption(OPTION_MODEL_BROWSER_PREVIEW_SPLITTER_POSITION, value);
    }

    public String getPrinterNameSearchPattern()
    {
        return getStringOption(OPTION_PRINTER_NAME_SEARCH_PATTERN);
    }

    public void setPrinterNameSearchPattern(String value)
    {
        setStringOption(OPTION_PRINTER_NAME_SEARCH_PATTERN, value);
    }

    public String getPrinterNameReplacePattern()
    {
        return getStringOption(OPTION_PRINTER_NAME_REPLACE_PATTERN);
    }

    public void setPrinterNameReplacePattern(String value)
    {
        setStringOption(OPTION_PRINTER_NAME_REPLACE_PATTERN, value);
    }

    public String getLastSelectedOmsLocalPrinter()
    {
        return getStringOption(OPTION_LAST_SELECTED_OMS_LOCAL_PRINTER);
    }

    public void setLastSelectedOmsLocalPrinter(String value)
    {
        setStringOption(OPTION_LAST_SELECTED_OMS_LOCAL_PRINTER, value);
    }

    public boolean isUseCentralFavourites()
    {
        return getBooleanOption(OPTION_USE_CENTRAL_FAVOURITES);
    }

    public void setUseCentralFavourites(boolean value)
    {
        setBooleanOption(OPTION_USE_CENTRAL_FAVOURITES, value);
    }

    /**
     * StartupFolder values use their own base getter and setter pair rather than the string
     * accessors.
     */
    public StartupFolder getStartupFolder()
    {
        return getStartupFolderOption(OPTION_STARTUP_FOLDER);
    }

    public void setStartupFolder(StartupFolder value)
    {
        setStartupFolderOption(OPTION_STARTUP_FOLDER, value);
    }

    public String getLastFolderName()
    {
        return getStringOption(OPTION_LAST_FOLDER_NAME);
    }

    public void setLastFolderName(String value)
    {
        setStringOption(OPTION_LAST_FOLDER_NAME, value);
    }

    public boolean isUseNativePrintDialog()
    {
        return getBooleanOption(OPTION_USE_NATIVE_PRINT_DIALOG);
    }

    public void setUseNativePrintDialog(boolean value)
    {
        setBooleanOption(OPTION_USE_NATIVE_PRINT_DIALOG, value);
    }

    /**
     * @return empty, CLASSIC, TONIC or ALL
     */
    public String getVisibleDocumentType()
    {
        return getStringOption(OPTION_VISIBLE_DOCUMENT_TYPE);
    }

    /**
     * Accepts any string. Nothing here restricts it to the four values that the getter's comment
     * lists.
     */
    public void setVisibleDocumentType(String value)
    {
        setStringOption(OPTION_VISIBLE_DOCUMENT_TYPE, value);
    }

    public boolean isSetPrinterPaperSize()
    {
        return getBooleanOption(OPTION_SET_PRINTER_PAPER_SIZE);
    }

    /**
     * The doubled Set in the name comes from adding the set prefix to the option name
     * SetPrinterPaperSize.
     */
    public void setSetPrinterPaperSize(boolean value)
    {
        setBooleanOption(OPTION_SET_PRINTER_PAPER_SIZE, value);
    }

    /**
     * @return Time in seconds to wait before showing the activation progress bar when downloading packages from the server in
     *         local cache update mode "localPackageActivation". A -1 indicates that the progress should not be displayed at
     *         all. Default is 2 seconds.
     */
    public int getResourceActivationProgressTimeout()
    {
        return getIntegerOption(OPTION_RESOURCE_ACTIVATION_PROGRESS_TIMEOUT);
    }

    /**
     * Any int is passed through unchanged. Per the registration description, -1 turns the progress
     * display off.
     */
    public void setResourceActivationProgressTimeout(int value)
    {
        setIntegerOption(OPTION_RESOURCE_ACTIVATION_PROGRESS_TIMEOUT, value);
    }
}
