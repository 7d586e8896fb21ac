/*
 * Supplies the document list window with its grid column ids and header labels, menu captions,
 * dialog and status texts, icon paths and a long run of action definitions. The String constants
 * are the keys, and install fills the caller's contents list with key/value entries through add
 * and with actions through addAction. The base class installs its own entries first, and this
 * class's entries follow. Texts mark arguments with positional slots such as {0} and {1}, and
 * labels put a & before the letter meant as the keyboard mnemonic.
 */
package de.dorrevia.mtext.editor.ui;

import java.util.List;

/**
 * Document list component resource. Contains action definitions
 * and component texts.
 */
public class DocumentListComponentResource extends AbstractWindowResource
{
    /**
     * Set as a literal; install below never reads it, so adding or removing a column id leaves
     * this value unchanged.
     */
    public static final int COLUMN_COUNT = 12;
    // Grid column ids
    public static final String column_Name = "colName";
    /**
     * Each column id is the key under which install stores that column's header label, and it is
     * also the value other packages can hold, so renaming a string changes the key every reader
     * must look up.
     */
    public static final String column_Description = "colDescription";
    public static final String column_Created = "colCreated";
    public static final String column_CreatedBy = "colCreatedBy";
    public static final String column_Printed = "colPrinted";
    public static final String column_PrintedBy = "colPrintedBy";
    public static final String column_Modified = "colModified";
    public static final String column_ModifiedBy = "colModifiedBy";
    /**
     * Unlike the other column ids, this one gets no text label in install: only the derived key
     * colLockState_icon is given a value, the lock image path.
     */
    public static final String column_LockState = "colLockState";
    public static final String column_Locked = "colLocked";
    public static final String column_LockedBy = "colLockedBy";
    public static final String column_LockedBySession = "colLockedBySession";
    /**
     * Already ends in _icon and is registered with the same resource/locked.gif path as
     * colLockState_icon, so both keys lead to one image.
     */
    public static final String docLocked_Icon = "docLocked_icon";
    /**
     * State and Assignee get capitalised labels in install, while the other column labels are
     * lower case.
     */
    public static final String column_State = "colState";
    public static final String column_Assignee = "colAssignee";
    /**
     * These constants are package-private and usable only inside de.dorrevia.mtext.editor.ui. The
     * public ones can also be used from other packages.
     */
    static final String MENU_FILE_LABEL = "MENU_FILE_LABEL";
    static final String MENU_VIEW_LABEL = "MENU_VIEW_LABEL";
    static final String MENU_EDIT_LABEL = "MENU_EDIT_LABEL";
    static final String MENU_EXTRA_LABEL = "MENU_EXTRA_LABEL";
    static final String MENU_HELP_LABEL = "MENU_HELP_LABEL";
    /**
     * The matching text "Folder {0}" takes one positional argument.
     */
    static final String MENU_WINDOW_FORMAT = "MENU_WINDOW_FORMAT";
    /**
     * The matching text takes one argument in {0} placed before the fixed window name.
     */
    static final String WINDOW_TITLE = "WINDOW_TITLE";
    static final String MESSAGE_SEARCH_NOT_FOUND = "MESSAGE_SEARCH_NOT_FOUND";
    /**
     * Serves as the title for the two yes/no questions below, which ask whether the search should
     * wrap around once it reaches either end of the list.
     */
    static final String CONFIRM_SEARCH_LIMIT_TITLE = "CONFIRM_SEARCH_LIMIT_TITLE";
    /**
     * Both wrap questions contain a \n, so the question starts on its own line when the text is
     * shown.
     */
    static final String MESSAGE_SEARCH_START_REACHED = "MESSAGE_SEARCH_START_REACHED";
    static final String MESSAGE_SEARCH_END_REACHED = "MESSAGE_SEARCH_END_REACHED";
    /**
     * The on text embeds the active filter as {0}, while the off key maps to an empty string.
     */
    static final String MESSAGE_FILTER_ON = "MESSAGE_FILTER_ON";
    static final String MESSAGE_FILTER_OFF = "MESSAGE_FILTER_OFF";
    /**
     * The read-only and create-only folder icons stay package-private, while the plain and root
     * folder icons below are public.
     */
    static final String CLOSED_FOLDER_READONLY_ICON = "CLOSED_FOLDER_READONLY_ICON";
    static final String OPENED_FOLDER_READONLY_ICON = "OPENED_FOLDER_READONLY_ICON";
    static final String CLOSED_FOLDER_CREATEONLY_ICON = "CLOSED_FOLDER_CREATEONLY_ICON";
    static final String OPENED_FOLDER_CREATEONLY_ICON = "OPENED_FOLDER_CREATEONLY_ICON";
    public static final String CLOSED_FOLDER_ICON = "CLOSED_FOLDER_ICON";
    public static final String OPENED_FOLDER_ICON = "OPENED_FOLDER_ICON";
    public static final String CLOSED_ROOT_FOLDER_ICON = "CLOSED_ROOT_FOLDER_ICON";
    public static final String OPENED_ROOT_FOLDER_ICON = "OPENED_ROOT_FOLDER_ICON";
    static final String DOCUMENT_COLUMN_LABEL = "DOCUMENT_COLUMN_LABEL";
    static final String DESCRIPTION_COLUMN_LABEL = "DESCRIPTION_COLUMN_LABEL";
    static final String FOLDER_TREE_CAPTION = "FOLDER_TREE_CAPTION";
    static final String SEARCH_PARAMETERS_CAPTION = "SEARCH_PARAMETERS_CAPTION";
    static final String SEARCH_PARAMETERS_BUTTON_CAPTION = "SEARCH_PARAMETERS_BUTTON_CAPTION";
    /**
     * Public, unlike the other menu labels, so code outside this package can look up the "New
     * document" caption.
     */
    public static final String MENU_NEW_LABEL = "MENU_NEW_LABEL";

    /**
     * Each single/multiple pair differs in its argument: the single form quotes a document name,
     * and the multiple form takes a count, so with 3 selected it reads "Do you really want to
     * delete the 3 selected documents?".
     */
    public static final String DELETE_CONFIRM_MESSAGE = "DELETE_CONFIRM_MESSAGE";
    public static final String DELETE_MULTIPLE_CONFIRM_MESSAGE = "DELETE_MULTIPLE_CONFIRM_MESSAGE";
    public static final String UNLOCK_CONFIRM_MESSAGE = "UNLOCK_CONFIRM_MESSAGE";
    public static final String UNLOCK_MULTIPLE_CONFIRM_MESSAGE = "UNLOCK_MULTIPLE_CONFIRM_MESSAGE";
    public static final String CONFIRM_OVERWRITE = "CONFIRM_OVERWRITE";
    public static final String IMPORT_DLG_TITLE = "IMPORT_DLG_TITLE";
    public static final String IMPORT_DLG_FILE_INFO = "IMPORT_DLG_FILE_INFO";
    public static final String IMPORT_DLG_MESSAGE = "IMPORT_DLG_MESSAGE";
    public static final String IMPORT_DLG_OPEN_MESSAGE = "IMPORT_DLG_OPEN_MESSAGE";
    /**
     * The count text takes a number, and IMPORTED_ONE takes a quoted document name.
     */
    public static final String IMPORTED_COUNT = "IMPORTED_COUNT";
    public static final String IMPORTED_ONE = "IMPORTED_ONE";
    public static final String BTN_SAVE_CAPTION = "BTN_SAVE_CAPTION";
    static final String ROOT_FOLDER_CAPTION = "ROOT_FOLDER_CAPTION";
    /**
     * The remote-print success texts split by outcome: one document sent, several printed, several
     * written to files, or several sent to the finishing process.
     */
    static final String MESSAGE_REMOTE_PRINT_SUCCESS = "MESSAGE_REMOTE_PRINT_SUCCESS";
    static final String MESSAGE_REMOTE_PRINT_MULTIPLE_SUCCESS = "MESSAGE_REMOTE_PRINT_MULTIPLE_SUCCESS";
    static final String MESSAGE_REMOTE_PRINT_OMS_MULTIPLE_SUCCESS = "MESSAGE_REMOTE_PRINT_OMS_MULTIPLE_SUCCESS";
    static final String MESSAGE_REMOTE_PRINT_FILE_MULTIPLE_SUCCESS = "MESSAGE_REMOTE_PRINT_FILE_MULTIPLE_SUCCESS";
    static final String MESSAGE_PRINT_SUCCESS = "MESSAGE_PRINT_SUCCESS";
    static final String MESSAGE_PRINT_MULTIPLE_SUCCESS = "MESSAGE_PRINT_MULTIPLE_SUCCESS";
    static final String MESSAGE_PRINT_LIST_SUCCESS = "MESSAGE_PRINT_LIST_SUCCESS";
    static final String MESSAGE_EXPORT_SUCCESS = "MESSAGE_EXPORT_SUCCESS";
    static final String MESSAGE_EXPORT_MULTIPLE_SUCCESS = "MESSAGE_EXPORT_MULTIPLE_SUCCESS";
    static final String MESSAGE_PRINT_FORMATTING_ERROR = "MESSAGE_PRINT_FORMATTING_ERROR";
    static final String MESSAGE_CONFIRM_CONTINUE = "MESSAGE_CONFIRM_CONTINUE";
    static final String POSTBOX_OPENED_ICON = "POSTBOX_OPENED_ICON";
    static final String POSTBOX_CLOSED_ICON = "POSTBOX_CLOSED_ICON";
    static final String GROUPBOX_CLOSED_ICON = "GROUPBOX_CLOSED_ICON";
    static final String GROUPBOX_OPENED_ICON = "GROUPBOX_OPENED_ICON";
    /**
     * The three count texts cover zero, one and many: NONE has no argument, ONE fixes the total at
     * 1 and takes the selection as {0}, and MULTI takes the total as {0} and the selection as {1}.
     */
    static final String DOCUMENT_COUNT_NONE = "DOCUMENT_COUNT_NONE";
    static final String DOCUMENT_COUNT_ONE = "DOCUMENT_COUNT_ONE";
    static final String DOCUMENT_COUNT_MULTI = "DOCUMENT_COUNT_MULTI";
    static final String MENU_NEW_PROTO_LABEL = "MENU_NEW_PROTO_LABEL";
    static final String MENU_NEW_BERI_LABEL = "MENU_NEW_BERI_LABEL";
    static final String MENU_NEW_WANW_LABEL = "MENU_NEW_WANW_LABEL";
    /**
     * Public, and its text takes the missing folder's name as {0}.
     */
    public static final String FOLDER_NOT_FOUND = "FOLDER_NOT_FOUND";
    public static final String CANNOT_OPEN_TONIC = "CANNOT_OPEN_TONIC";

    /**
     * Package-private override that appends this window's entries to the given raw List; callers
     * pass the list to fill.
     */
    @Override
    void install(final List contents)
    {
        // Runs first, so the base class's entries come before this window's entries in the list.
        super.install(contents);
        // Grid column labels
        add(contents, column_Name, "", "name");
        add(contents, column_Description, "", "description");
        add(contents, column_Created, "", "created on");
        add(contents, column_CreatedBy, "", "created by");
        add(contents, column_Printed, "", "printed on");
        add(contents, column_PrintedBy, "", "printed by");
        add(contents, column_Modified, "", "modified on");
        add(contents, column_ModifiedBy, "", "modified by");
        // The key is built by appending "_icon" to the id with an empty second argument, whereas
        // the folder icons further down pass the bare key and give "_icon" as the second argument.
        add(contents, column_LockState + "_icon", "", "resource/locked.gif");
        add(contents, column_Locked, "", "locked on");
        add(contents, column_LockedBy, "", "locked by");
        add(contents, column_LockedBySession, "", "locked by session");
        add(contents, column_State, "", "State");
        add(contents, column_Assignee, "", "Assignee");
        add(contents, docLocked_Icon, "", "resource/locked.gif");
        // ...and Actions:
        addAction(contents, "New", "Ne&w", "Create new document", "new.gif");
        addAction(contents, "Exit", "E&xit", "Exit program", "exit.gif");
        addAction(contents, "Close", "&Close", "Close", "close.gif");
        // An empty string for the icon, where some later actions pass null instead.
        addAction(contents, "About", "&About...", "Show information about the program", "");
        // The only action here with a sixth argument, "F1".
        addAction(contents, "HelpWindow", "&Contents", "Show help contents", "about.gif", "F1");
        addAction(contents, "OpenSelected", "&Open", "Open selected document", "open.gif");
        addAction(contents, "OpenSelectedReadOnly", "Open r&ead only", "Open in read only mode", "");
        addAction(contents, "NewFolder", "New &folder...", "New folder", "");
        addAction(contents, "RemoveFolder", "Delete fo&lder...", "Delete selected folder", "");
        addAction(contents, "Refresh", "&Refresh", "Refresh folder tree and document list.", "refresh.gif");
        addAction(contents, "SaveAs", "Save &As...", "Create copy of document", "");
        addAction(contents, "Rename", "&Rename...", "Rename/move a document", "");
        addAction(contents, "Import", "I&mport...", "Import document from file", "");
        addAction(contents, "Export", "Expor&t...", "Export document to a file", "");
        addAction(contents, "Delete", "&Delete...", "Delete", "delete.gif");
        // Delete dialog for documents:
        addAction(contents, "DeleteDocument", "&Delete...", "Delete", "delete.gif");
        addAction(contents, "Search", "&Search...", "Search in documents", "");
        addAction(contents, "SearchAgain", "Se&arch again", "Repeat previous search", "");
        addAction(contents, "Filter", "&Filter...", "Filter documents", "filter.gif");
        // The only tooltip with an argument; the action with the trailing "..." label reuses the
        // same icon without one.
        addAction(contents, "Print", "Print li&st", "Print document list ({0})", "print.gif");
        addAction(contents, "PrintDialog", "Print li&st...", "Print document list", "print.gif");
        addAction(contents, "Preview", "Preview l&ist", "Preview document list", "preview.gif");
        addAction(contents, "PrintDocument", "&Print...", "Print documents", "");
        addAction(contents, "PrintRemote", "Print on central printer", "Print documents on central printer",
                "printremote.gif");
        // Uses the eight-argument form: two nulls, then an .svg file alongside the .gif icon.
        addAction(contents, "PrintLocalOnServer", "Local print with transfer to OMS...", "Local print with transfer to OMS", "printremote.gif", null, null, "printremote.svg");
        addAction(contents, "PreviewDocument", "Pre&view", "Preview documents", "");
        addAction(contents, "CuaInfoDialog", "C&UA Info...", "Show CUA info", "");
        addAction(contents, "CancelFilter", "&Cancel filter", "Cancel active document list filter", "filterCancel.gif");
        addAction(contents, "DocumentPropertiesDialog", "P&roperties...", "Document properties...", "documentprops.gif");
        addAction(contents, "ConfigurationDialog", "Opt&ions...", "Configuration options", "options.gif");
        // Passes null for the icon.
        addAction(contents, "ChangeUserPassword", "Change password...", "Change password of current user", null);
        // Passes null as a sixth argument after the icon.
        addAction(contents, "Unlock", "Unlock...", "Unlock", "unlock.gif", null);
        // Menus
        add(contents, MENU_FILE_LABEL, "", "&File");
        // Gives the public MENU_NEW_LABEL its text alongside the package-private menu captions.
        add(contents, MENU_NEW_LABEL, "", "&New document");
        add(contents, MENU_VIEW_LABEL, "", "&View");
        add(contents, MENU_EDIT_LABEL, "", "&Edit");
        add(contents, MENU_EXTRA_LABEL, "", "&Extra");
        add(contents, MENU_HELP_LABEL, "", "&Help");
        add(contents, MENU_WINDOW_FORMAT, "", "Folder {0}");
        add(contents, WINDOW_TITLE, "", "Documents in {0} - M/TEXT");
        add(contents, DOCUMENT_COLUMN_LABEL, "", "Document");
        add(contents, DESCRIPTION_COLUMN_LABEL, "", "Description");
        add(contents, FOLDER_TREE_CAPTION, "", "F&olders");
        add(contents, MESSAGE_SEARCH_NOT_FOUND, "", "String \"{0}\" not found");
        add(contents, CONFIRM_SEARCH_LIMIT_TITLE, "", "Confirmation");
        add(contents, MESSAGE_SEARCH_START_REACHED, "", "The search reached document list start.\nDo you want search again from bottom?");
        add(contents, MESSAGE_SEARCH_END_REACHED, "", "The search reached document list end.\nDo you want to search again from top?");
        add(contents, MESSAGE_FILTER_ON, "", "Search filter: {0}");
        // Maps to an empty string, so looking up this key yields empty text rather than a message.
        add(contents, MESSAGE_FILTER_OFF, "", "");
        add(contents, IMPORT_DLG_TITLE, "", "Import");
        add(contents, IMPORT_DLG_FILE_INFO, "", "Import file \"{0}\"");
        add(contents, IMPORT_DLG_MESSAGE, "", "Imported document name:");
        add(contents, IMPORT_DLG_OPEN_MESSAGE, "", "Open after import");
        add(contents, IMPORTED_COUNT, "", "{0} documents have been imported");
        add(contents, IMPORTED_ONE, "", "Document \"{0}\" has been imported");
        // The document confirmations quote {0}, for example: Do you really want to delete the
        // document "report"?
        add(contents, DELETE_CONFIRM_MESSAGE, "", "Do you really want to delete the document \"{0}\"?");
        add(contents, DELETE_MULTIPLE_CONFIRM_MESSAGE, "", "Do you really want to delete the {0} selected documents?");
        add(contents, UNLOCK_CONFIRM_MESSAGE, "", "Do you really want to unlock the document \"{0}\"?");
        add(contents, UNLOCK_MULTIPLE_CONFIRM_MESSAGE, "", "Do you really want to unlock the {0} selected documents?");
        add(contents, CONFIRM_OVERWRITE, "", "Document \"{0}\" already exists. Do you wish to overwrite it?");

        // Passes "_icon" as the second argument with the bare constant key, the pattern every icon
        // from here through the groupbox pair follows.
        add(contents, OPENED_FOLDER_ICON, "_icon", "resource/folderopened.gif");
        add(contents, CLOSED_FOLDER_ICON, "_icon", "resource/folderclosed.gif");
        add(contents, OPENED_FOLDER_READONLY_ICON, "_icon", "resource/folderopenedreadonly.gif");
        add(contents, CLOSED_FOLDER_READONLY_ICON, "_icon", "resource/folderclosedreadonly.gif");
        add(contents, OPENED_FOLDER_CREATEONLY_ICON, "_icon", "resource/folderopenedcreateonly.gif");
        add(contents, CLOSED_FOLDER_CREATEONLY_ICON, "_icon", "resource/folderclosedcreateonly.gif");
        add(contents, OPENED_ROOT_FOLDER_ICON, "_icon", "resource/rootopened.gif");
        add(contents, CLOSED_ROOT_FOLDER_ICON, "_icon", "resource/rootclosed.gif");
        add(contents, POSTBOX_CLOSED_ICON, "_icon", "resource/PostBoxClosed.gif");
        add(contents, POSTBOX_OPENED_ICON, "_icon", "resource/PostBoxOpened.gif");
        add(contents, GROUPBOX_CLOSED_ICON, "_icon", "resource/GroupBoxClosed.gif");
        add(contents, GROUPBOX_OPENED_ICON, "_icon", "resource/GroupBoxOpened.gif");
        // Added under a string literal with no constant in this class, so any reader must spell
        // the key exactly the same way.
        add(contents, "CONFIRM_OVERWRITE_FILE", "", "File \"{0}\" already exists. Do you wish to overwrite it?");
        add(contents, ROOT_FOLDER_CAPTION, "", "Documents");
        // The save button caption reads "Export".
        add(contents, BTN_SAVE_CAPTION, "", "Export");
        // Another literal key with no constant here.
        add(contents, "SAVE_FILE_CAPTION", "", "Export document(s)");
        add(contents, FOLDER_NOT_FOUND, "", "Folder \"{0}\" does not exist.");
        add(contents, MESSAGE_REMOTE_PRINT_SUCCESS, "", "Document \"{0}\" has been transmitted to the central finishing process.");
        // Has the same text as MESSAGE_PRINT_MULTIPLE_SUCCESS further down, although the keys
        // differ.
        add(contents, MESSAGE_REMOTE_PRINT_MULTIPLE_SUCCESS, "", "Selected documents have been printed.");
        add(contents, MESSAGE_REMOTE_PRINT_FILE_MULTIPLE_SUCCESS, "", "Selected documents have been exported to files on the central system.");
        add(contents, MESSAGE_REMOTE_PRINT_OMS_MULTIPLE_SUCCESS, "", "Selected documents have been transmitted to the central finishing process.");
        add(contents, MESSAGE_PRINT_SUCCESS, "", "Document \"{0}\" has been printed.");
        add(contents, MESSAGE_PRINT_MULTIPLE_SUCCESS, "", "Selected documents have been printed.");
        // The only text here with two arguments: {0} is the document and {1} is where it went, for
        // example: Document "a" has been exported to "b".
        add(contents, MESSAGE_EXPORT_SUCCESS, "", "Document \"{0}\" has been exported to \"{1}\".");
        add(contents, MESSAGE_EXPORT_MULTIPLE_SUCCESS, "", "Selected documents have been exported to \"{0}\".");
        add(contents, MESSAGE_PRINT_LIST_SUCCESS, "", "Document list has been printed.");
        add(contents, MESSAGE_PRINT_FORMATTING_ERROR, "", "Error formatting document \"{0}\".");
        add(contents, MESSAGE_CONFIRM_CONTINUE, "", "Do you wish to continue?");
        add(contents, DOCUMENT_COUNT_NONE, "", "No documents");
        // A worked case: 5 documents with 2 selected would read "5 documents/2 selected" under
        // MULTI, and 1 document with 1 selected would read "1 document/1 selected" under ONE.
        add(contents, DOCUMENT_COUNT_ONE, "", "1 document/{0} selected");
        add(contents, DOCUMENT_COUNT_MULTI, "", "{0} documents/{1} selected");
        // Public key whose text takes the document name as {0}.
        add(contents, CANNOT_OPEN_TONIC, "", "The selected M/TEXT TONIC document \"{0}\" cannot be opened since the TONIC editor support is not installed.");

        // "New document" menu texts:
        addAction(contents, "ExecuteProcedureDlgBRIEF", "&Letter...", "", null);
        // Every ExecuteProcedure entry from here on has an empty tooltip and a null icon until the
        // BTANW run.
        addAction(contents, "ExecuteProcedureSERBR", "&Mass mailing", "", null);
        // The group labels are added between the actions they head, so this list keeps the same
        // grouping as the marker comment above describes.
        add(contents, MENU_NEW_PROTO_LABEL, "", "&Protocol");
        addAction(contents, "ExecuteProcedureDlgPROT1", "&Standard...", "", null);
        addAction(contents, "ExecuteProcedureDlgPROT2", "Protocol &2...", "", null);
        addAction(contents, "ExecuteProcedureDlgPROT3", "Protocol &3...", "", null);
        addAction(contents, "ExecuteProcedureDlgPROT4", "Protocol &4...", "", null);
        addAction(contents, "ExecuteProcedureDlgPROT5", "Protocol &5...", "", null);
        addAction(contents, "ExecuteProcedureDlgNOTIZ", "M&emo...", "", null);
        // Same pattern as the protocol group: a label, then a Standard... entry and numbered
        // entries 2 to 5.
        add(contents, MENU_NEW_BERI_LABEL, "", "&Report");
        addAction(contents, "ExecuteProcedureDlgBERI1", "&Standard...", "", null);
        addAction(contents, "ExecuteProcedureDlgBERI2", "Report &2...", "", null);
        addAction(contents, "ExecuteProcedureDlgBERI3", "Report &3...", "", null);
        addAction(contents, "ExecuteProcedureDlgBERI4", "Report &4...", "", null);
        addAction(contents, "ExecuteProcedureDlgBERI5", "Report &5...", "", null);
        // The Dlg names carry upper-case letters and labels ending in "...", and the names without
        // Dlg below carry lower-case letters and labels without dots.
        addAction(contents, "ExecuteProcedureDlgANWGA", "Application A...", "", null);
        addAction(contents, "ExecuteProcedureDlgANWGB", "Application B...", "", null);
        addAction(contents, "ExecuteProcedureDlgANWGC", "Application C...", "", null);
        addAction(contents, "ExecuteProcedureDlgANWGD", "Application D...", "", null);
        addAction(contents, "ExecuteProcedureDlgANWGE", "Application E...", "", null);
        addAction(contents, "ExecuteProcedureANWKA", "Application a", "", null);
        addAction(contents, "ExecuteProcedureANWKB", "Application b", "", null);
        addAction(contents, "ExecuteProcedureANWKC", "Application c", "", null);
        addAction(contents, "ExecuteProcedureANWKD", "Application d", "", null);
        addAction(contents, "ExecuteProcedureANWKE", "Application e", "", null);
        add(contents, MENU_NEW_WANW_LABEL, "", "More applications");
        addAction(contents, "ExecuteProcedureDlgANWGF", "Application F...", "", null);
        addAction(contents, "ExecuteProcedureDlgANWGG", "Application G...", "", null);
        addAction(contents, "ExecuteProcedureDlgANWGH", "Application H...", "", null);
        addAction(contents, "ExecuteProcedureDlgANWGI", "Application I...", "", null);
        addAction(contents, "ExecuteProcedureANWKF", "Application f", "", null);
        addAction(contents, "ExecuteProcedureANWKG", "Application g", "", null);
        addAction(contents, "ExecuteProcedureANWKH", "Application h", "", null);
        addAction(contents, "ExecuteProcedureANWKI", "Application i", "", null);
        // Each BTANW action sets a non-empty tooltip and its own appN.gif icon, unlike the ANW1 to
        // ANW9 entries below, which reuse the same labels with no tooltip and a null icon.
        addAction(contents, "ExecuteProcedureBTANW1", "Application 1", "Application 1", "app1.gif");
        addAction(contents, "ExecuteProcedureBTANW2", "Application 2", "Application 2", "app2.gif");
        addAction(contents, "ExecuteProcedureBTANW3", "Application 3", "Application 3", "app3.gif");
        addAction(contents, "ExecuteProcedureBTANW4", "Application 4", "Application 4", "app4.gif");
        addAction(contents, "ExecuteProcedureBTANW5", "Application 5", "Application 5", "app5.gif");
        addAction(contents, "ExecuteProcedureBTANW6", "Application 6", "Application 6", "app6.gif");
        addAction(contents, "ExecuteProcedureBTANW7", "Application 7", "Application 7", "app7.gif");
        addAction(contents, "ExecuteProcedureBTANW8", "Application 8", "Application 8", "app8.gif");
        addAction(contents, "ExecuteProcedureBTANW9", "Application 9", "Application 9", "app9.gif");
        // Shares its label with ExecuteProcedureBTANW1, but the action name is different, so the
        // two stay separate entries.
        addAction(contents, "ExecuteProcedureANW1", "Application 1", "", null);
        addAction(contents, "ExecuteProcedureANW2", "Application 2", "", null);
        addAction(contents, "ExecuteProcedureANW3", "Application 3", "", null);
        addAction(contents, "ExecuteProcedureANW4", "Application 4", "", null);
        addAction(contents, "ExecuteProcedureANW5", "Application 5", "", null);
        addAction(contents, "ExecuteProcedureANW6", "Application 6", "", null);
        addAction(contents, "ExecuteProcedureANW7", "Application 7", "", null);
        addAction(contents, "ExecuteProcedureANW8", "Application 8", "", null);
        addAction(contents, "ExecuteProcedureANW9", "Application 9", "", null);
        // PF01 through PF24 make 24 actions, each with an empty label, an empty tooltip and a null
        // icon.
        addAction(contents, "ExecuteProcedurePF01", "", "", null);
        addAction(contents, "ExecuteProcedurePF02", "", "", null);
        addAction(contents, "ExecuteProcedurePF03", "", "", null);
        addAction(contents, "ExecuteProcedurePF04", "", "", null);
        addAction(contents, "ExecuteProcedurePF05", "", "", null);
        addAction(contents, "ExecuteProcedurePF06", "", "", null);
        addAction(contents, "ExecuteProcedurePF07", "", "", null);
        addAction(contents, "ExecuteProcedurePF08", "", "", null);
        addAction(contents, "ExecuteProcedurePF09", "", "", null);
        addAction(contents, "ExecuteProcedurePF10", "", "", null);
        addAction(contents, "ExecuteProcedurePF11", "", "", null);
        addAction(contents, "ExecuteProcedurePF12", "", "", null);
        addAction(contents, "ExecuteProcedurePF13", "", "", null);
        addAction(contents, "ExecuteProcedurePF14", "", "", null);
        addAction(contents, "ExecuteProcedurePF15", "", "", null);
        addAction(contents, "ExecuteProcedurePF16", "", "", null);
        addAction(contents, "ExecuteProcedurePF17", "", "", null);
        addAction(contents, "ExecuteProcedurePF18", "", "", null);
        addAction(contents, "ExecuteProcedurePF19", "", "", null);
        addAction(contents, "ExecuteProcedurePF20", "", "", null);
        addAction(contents, "ExecuteProcedurePF21", "", "", null);
        addAction(contents, "ExecuteProcedurePF22", "", "", null);
        addAction(contents, "ExecuteProcedurePF23", "", "", null);
        addAction(contents, "ExecuteProcedurePF24", "", "", null);
    }
}
