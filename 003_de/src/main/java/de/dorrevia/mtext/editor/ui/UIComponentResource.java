/*
 * Supplies the editor's user-interface texts as a ListResourceBundle. These texts are action
 * labels and hints for window navigation, the window menu label, and confirmation and error
 * message templates with numbered placeholders such as {0} and {1}. The constructor runs install,
 * which appends key/value string pairs to a list through add and addAction and then turns them
 * into the two-column array held in mContents. getContents hands that array to ListResourceBundle,
 * which answers key lookups from it.
 */
package de.dorrevia.mtext.editor.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.ListResourceBundle;

/**
 * A lookup for any key not added in install fails with MissingResourceException from getString, as
 * ListResourceBundle does for every unknown key.
 */
public class UIComponentResource extends ListResourceBundle {
    
    /**
     * Prefix that addAction puts in front of an icon name, so an icon argument such as "next.gif"
     * would be stored as "resource/next.gif". The actions added in install pass no icon, so no
     * icon entry exists yet.
     */
    final static String RESOURCE_DIR = "resource/";
    
    /**
     * Each key constant holds its own name as its value, and install stores it with an empty
     * postfix, so the lookup key is exactly this string.
     */
    final static String MENU_WINDOW_LABEL = "MENU_WINDOW_LABEL";
    
    final static String HELP_WINDOW_TITLE = "HELP_WINDOW_TITLE";
    
    final static String ERROR_READING_EDITDRU = "ERROR_READING_EDITDRU";

    final static String NEW_DOCUMENT_NAME = "NEW_DOCUMENT_NAME";
    
    final static String CONFIRM_DOCUMENT_LOCKED = "CONFIRM_DOCUMENT_LOCKED";

    final static String CONFIRM_OVERWRITE = "CONFIRM_OVERWRITE";

    final static String CONFIRM_DELETE_DOCUMENT = "CONFIRM_DELETE_DOCUMENT";

    final static String CONFIRM_PASSWORD_PROTECTED = "CONFIRM_PASSWORD_PROTECTED";

    final static String PASSWORD_DIALOG_CAPTION = "PASSWORD_DIALOG_CAPTION";
 
    final static String CONFIRM_OPEN_DOCUMENT_RIGHTS = "CONFIRM_OPEN_DOCUMENT_RIGHTS";

    final static String CONFIRM_OPEN_SYTEM_DOCUMENT_RIGHTS = "CONFIRM_OPEN_SYTEM_DOCUMENT_RIGHTS";
 
    final static String CONFIRM_READ_DOCUMENT_RIGHTS = "CONFIRM_READ_DOCUMENT_RIGHTS";

    final static String CONFIRM_RENAME_DOCUMENT_RIGHTS = "CONFIRM_RENAME_DOCUMENT_RIGHTS";

    final static String CONFIRM_SAVEAS_DOCUMENT_RIGHTS = "CONFIRM_SAVEAS_DOCUMENT_RIGHTS";

    final static String CONFIRM_SAVEAS_READ_DOCUMENT_RIGHTS = "CONFIRM_SAVEAS_READ_DOCUMENT_RIGHTS";

    final static String CONFIRM_SAVEAS_REMOVE_DOCUMENT_RIGHTS = "CONFIRM_SAVEAS_REMOVE_DOCUMENT_RIGHTS";


    
    final static String PROCEDURE_NAME_MISSING = "PROCEDURE_NAME_MISSING";
    
    final static String ERROR_READING_PROCEDURE = "ERROR_READING_PROCEDURE";

    final static String INTERNAL_ERROR = "INTERNAL_ERROR";
        
    final static String CANNOT_CREATE_DOCUMENT = "CANNOT_CREATE_DOCUMENT";

    final static String DOCUMENT_ALREADY_EXISTS = "DOCUMENT_ALREADY_EXISTS";

    final static String DOCUMENT_LOCKED = "DOCUMENT_LOCKED";

    final static String DOCUMENT_NOT_FOUND = "DOCUMENT_NOT_FOUND";

    final static String DOCUMENT_PASSWORD_PROTECTED = "DOCUMENT_PASSWORD_PROTECTED";
    
    final static String DOCUMENT_OPEN_RIGHTS = "DOCUMENT_OPEN_RIGHTS";

    final static String DOCUMENT_PRINT_RIGHTS = "DOCUMENT_PRINT_RIGHTS";

    final static String DOCUMENT_UNLOCK_RIGHTS = "DOCUMENT_UNLOCK_RIGHTS";
    
    /**
     * Keys declared public can be named from outside this package. Those without the modifier,
     * such as the ones above and the JAVA_EXEC and folder keys further down, are reachable only
     * inside it.
     */
    public final static String DOCUMENT_OPEN_ERROR = "DOCUMENT_OPEN_ERROR";

    public final static String DOCUMENT_DELETE_ERROR = "DOCUMENT_DELETE_ERROR";

    public final static String DOCUMENT_SAVEAS_ERROR = "DOCUMENT_SAVEAS_ERROR";

    public final static String DOCUMENT_RENAME_ERROR = "DOCUMENT_RENAME_ERROR";

    public final static String DOCUMENT_FORMATTING_FAILED = "DOCUMENT_FORMATTING_FAILED";
    
    public final static String DOCUMENT_PRINTING_FAILED = "DOCUMENT_PRINTING_FAILED";

    public final static String DOCUMENT_SAVE_ERROR = "DOCUMENT_SAVE_ERROR";

    public final static String DOCUMENT_CLOSE_ERROR = "DOCUMENT_CLOSE_ERROR";
    
    public final static String ERROR_READING_MODEL = "ERROR_READING_MODEL";
    
    public final static String LOADING = "LOADING";
    
    public final static String CREATING_UI = "CREATING_UI";
    
    public final static String ERROR_UKNOWN_PROCEDURE_TYPE = "ERROR_UKNOWN_PROCEDURE_TYPE";
    
    public final static String ERROR_DOCUMENT_REQUIRED = "ERROR_DOCUMENT_REQUIRED";

    public final static String ERROR_INVALID_SIGNATURE_TYPE = "ERROR_INVALID_SIGNATURE_TYPE";
    
    public final static String ERROR_RUNTIME_NOT_AVAILABLE = "ERROR_RUNTIME_NOT_AVAILABLE";
    
    public final static String ERROR_READONLY_DOCUMENT_MODIFICATION = "ERROR_READONLY_DOCUMENT_MODIFICATION";

    /**
     * Each folder-deletion failure has its own key, so the shown text can name the cause. All of
     * them take the folder in {0} except the root-folder text, which has no placeholder.
     */
    public final static String ERROR_DELETING_FOLDER_ALREADY_DELETED = "ERROR_DELETING_FOLDER_ALREADY_DELETED";
    public final static String ERROR_DELETING_FOLDER_NOT_EMPTY = "ERROR_DELETING_FOLDER_NOT_EMPTY";
    public final static String ERROR_DELETING_FOLDER_NO_RIGHTS = "ERROR_DELETING_FOLDER_NO_RIGHTS";
    public final static String ERROR_DELETING_FOLDER_COMMUNICATION = "ERROR_DELETING_FOLDER_COMMUNICATION";
    public final static String ERROR_DELETING_FOLDER_ROOT_FOLDER = "ERROR_DELETING_FOLDER_ROOT_FOLDER";

    public final static String ERROR_CREATING_FOLDER_ALREADY_EXISTS = "ERROR_CREATING_FOLDER_ALREADY_EXISTS";
    public final static String ERROR_CREATING_FOLDER_INVALID_NAME = "ERROR_CREATING_FOLDER_INVALID_NAME";
    
    public final static String ERROR_RC_FROM_PGM_EXECUTION = "ERROR_RC_FROM_PGM_EXECUTION";
    public final static String ERROR_MESSAGE_FROM_PGM_EXECUTION = "ERROR_MESSAGE_FROM_PGM_EXECUTION";
    public final static String ERROR_REMOTE_PGM_EXECUTION_FAILED = "ERROR_REMOTE_PGM_EXECUTION_FAILED";
    
    public final static String ERROR_SHARED_OPTIONS_LOCKED = "ERROR_SHARED_OPTIONS_LOCKED";
    
    public final static String ERROR_CHANGE_USER_PASSWORD_NO_PRINCIPAL = "ERROR_CHANGE_USER_PASSWORD_NO_PRINCIPAL";
    public final static String ERROR_CHANGE_USER_PASSWORD_WRONG_PASSWORD = "ERROR_CHANGE_USER_PASSWORD_WRONG_PASSWORD";
    public final static String ERROR_CHANGE_USER_PASSWORD_UNKNOWN = "ERROR_CHANGE_USER_PASSWORD_UNKNOWN";
    public final static String ERROR_CHANGE_USER_PASSWORD_NOT_SUPPORTED = "ERROR_CHANGE_USER_PASSWORD_NOT_SUPPORTED";
    
    public final static String ERROR_OMS_AUTHENTICATION = "ERROR_OMS_AUTHENTICATION";
    public final static String ERROR_OMS_CLIENT_FACTORY = "ERROR_OMS_CLIENT_FACTORY";
    public final static String ERROR_OMS_GENERAL = "ERROR_OMS_GENERAL";
    public final static String ERROR_OMS_DOCUMENTS_ALREADY_PROCESSED = "ERROR_OMS_DOCUMENTS_ALREADY_PROCESSED";
    
    public final static String ERROR_CREATING_DOCUMENT = "ERROR_CREATING_DOCUMENT";
    public final static String ERROR_INIT_DATABINDING = "ERROR_INIT_DATABINDING";
    
    final static String JAVA_EXEC_CLASS_NOT_FOUND = "JAVA_EXEC_CLASS_NOT_FOUND";

    final static String JAVA_EXEC_CLASS_CAST_EXCEPTION = "JAVA_EXEC_CLASS_CAST_EXCEPTION";

    final static String JAVA_EXEC_UNEXPECTED_EXCEPTION = "JAVA_EXEC_UNEXPECTED_EXCEPTION";
    
    final static String APPLICATION_NAME = "APPLICATION_NAME";
    
    final static String FOLDER_NOT_FOUND = "FOLDER_NOT_FOUND";
    
    final static String PERSONAL_FAVOURITES = "PERSONAL_FAVOURITES";
    
    public final static String VARIABLE_MISSING_IN_DOCUMENT = "VARIABLE_MISSING_IN_DOCUMENT"; 

    /**
     * Two-column table of key and value, filled once by install. Its rows are created as String
     * arrays, so storing a non-String value into a row would fail with ArrayStoreException.
     */
    private Object[][] mContents;
    
    /**
     * Builds the table eagerly, so each instance has its complete set of entries before
     * ListResourceBundle first calls getContents.
     */
    public UIComponentResource() {
        
        install();
        
    }
    
    /**
     * Appends one {key, value} row whose key is aKey followed by aPostfix; for example
     * "ac_NextWindow" with "_label" gives the key "ac_NextWindow_label". The list is raw, so
     * nothing checks the element type at compile time.
     */
    private void add(List anEntryList, String aKey, String aPostfix, String aValue) {

        String[] entry = new String[]{aKey + aPostfix, aValue};
        anEntryList.add(entry);
        
    }
    
  
    /**
     * Writes two or three rows for one action, all keyed "ac_" plus aBaseKey plus a postfix:
     * "NextWindow" yields ac_NextWindow_label = &Next and ac_NextWindow_hint = Next window.
     * ListResourceBundle rejects null values, so the icon row is written only when anIcon is
     * given, and a lookup of the _icon key otherwise finds nothing. aLabel and aHint must not be
     * null for the same reason.
     */
    private void addAction(List anEntryList, String aBaseKey, String aLabel, String aHint, String anIcon) {
        add(anEntryList, "ac_" + aBaseKey, "_label", aLabel);
        add(anEntryList, "ac_" + aBaseKey, "_hint", aHint);
        if (anIcon != null) {
            add(anEntryList, "ac_" + aBaseKey, "_icon", RESOURCE_DIR + anIcon);
        }
    }
    
    /**
     * Rows are appended in the order written. Order does not affect lookup, but if one key were
     * added twice, the later value would win when ListResourceBundle builds its map.
     */
    private void install() {
                        
        List entryList = new ArrayList();
        
        // Window actions
        addAction(entryList, "NextWindow", "&Next", "Next window", null);
        addAction(entryList, "PrevWindow", "&Previous", "Previous window", null);
        addAction(entryList, "CloseWindow", "&Close", "Close window", null);
              
        add(entryList, MENU_WINDOW_LABEL, "", "&Window");
        
        add(entryList, HELP_WINDOW_TITLE, "", "Help - M/TEXT");
        
        add(entryList, ERROR_READING_EDITDRU, "", "Error reading printer definition: {0}");
        // The template has no space before {0}, so filling it with 2 gives "Document2".
        add(entryList, NEW_DOCUMENT_NAME, "", "Document{0}");

        // The \n inside these confirmation texts splits each message into two lines, the second
        // holding the question to the user.
        add(entryList, CONFIRM_DOCUMENT_LOCKED, "", "Document {0} is currently being edited.\nDo you wish to open it in read-only mode?");
        
        add(entryList, CONFIRM_PASSWORD_PROTECTED, "", "Document {0} is protected with a password.\nPlease enter password to open the document.");

        add(entryList, CONFIRM_OVERWRITE, "", "Document {0} already exists.\nDo you want to overwrite it?");

        add(entryList, CONFIRM_DELETE_DOCUMENT, "", "Do you really want to delete the document {0}?.");

        add(entryList, PASSWORD_DIALOG_CAPTION, "", "Please enter password");

        add(entryList, CONFIRM_OPEN_DOCUMENT_RIGHTS, "", "You do not have enough rights to edit the document {0}.");

        add(entryList, CONFIRM_OPEN_SYTEM_DOCUMENT_RIGHTS, "", "Document {0} is a system document created through activation and cannot be edited.\nDo you want to open it in read-only mode?");

        add(entryList, CONFIRM_READ_DOCUMENT_RIGHTS, "", "You do not have enough rights to read the document {0}.");
        
        // Unlike its neighbours, {0} here names the target folder rather than the document.
        add(entryList, CONFIRM_SAVEAS_READ_DOCUMENT_RIGHTS, "", "The document has been saved successfully to the folder {0}. Opening of that document is not possible, since you do not have enough rights to read documents from the target folder.");

        add(entryList, CONFIRM_SAVEAS_DOCUMENT_RIGHTS, "", "You do not have enough rights to write the document {0}.");

        add(entryList, CONFIRM_SAVEAS_REMOVE_DOCUMENT_RIGHTS, "", "You do not have enough rights to overwrite the document {0}.");

        add(entryList, CONFIRM_RENAME_DOCUMENT_RIGHTS, "", "You do not have enough rights to rename the document {0}.");
        
        add(entryList, PROCEDURE_NAME_MISSING, "", "Name of procedure to execute is missing.");
        
        // Two placeholders: {0} is the procedure and {1} is shown in parentheses after it.
        add(entryList, ERROR_READING_PROCEDURE, "", "Error reading procedure {0} ({1})");
        
        add(entryList, INTERNAL_ERROR, "", "Internal error: {0}");
        
        add(entryList, CANNOT_CREATE_DOCUMENT, "", "Could not create document {0}.");
        
        add(entryList, DOCUMENT_ALREADY_EXISTS, "", "Document {0} already exists.");

        add(entryList, DOCUMENT_LOCKED, "", "Document {0} is currently being edited by another user.");

        add(entryList, DOCUMENT_PASSWORD_PROTECTED, "", "Document {0} is protected by a password.");

        add(entryList, DOCUMENT_OPEN_RIGHTS, "", "You do not have sufficient rights to open the document {0}.");

        add(entryList, DOCUMENT_PRINT_RIGHTS, "", "You do not have sufficient rights to print the document {0}.");

        // Only this text and the one for ERROR_READONLY_DOCUMENT_MODIFICATION wrap {0} in double
        // quotes, which are escaped inside the Java literal.
        add(entryList, DOCUMENT_UNLOCK_RIGHTS, "", "You do not have sufficient rights to unlock the document \"{0}\".");
        
        add(entryList, DOCUMENT_OPEN_ERROR, "", "Cannot open document {0}.");

        add(entryList, DOCUMENT_DELETE_ERROR, "", "Error deleting document {0}.");

        add(entryList, DOCUMENT_SAVEAS_ERROR, "", "Error copiyng document {0}");
        
        add(entryList, DOCUMENT_RENAME_ERROR, "", "Error renaming document {0}");
        
        add(entryList, DOCUMENT_FORMATTING_FAILED, "", "Formatting of document {0} failed.");
        
        add(entryList, DOCUMENT_PRINTING_FAILED, "", "Printing of document {0} failed.");

        add(entryList, DOCUMENT_SAVE_ERROR, "", "Document {0} could not be saved.");

        add(entryList, DOCUMENT_CLOSE_ERROR, "", "Error closing document {0}.");

        add(entryList, DOCUMENT_NOT_FOUND, "", "Document {0} does not exist.");

        add(entryList, FOLDER_NOT_FOUND, "", "Folder {0} does not exist.");
        
        add(entryList, ERROR_READING_MODEL, "", "Could not open model {0}.");

        add(entryList, LOADING, "", "Loading...");

        add(entryList, CREATING_UI, "", "Creating UI...");

        add(entryList, ERROR_UKNOWN_PROCEDURE_TYPE, "", "Unknown procedure interpret type {0}");

        add(entryList, ERROR_DOCUMENT_REQUIRED, "", "The command {0} must be performed in a document");
        
        add(entryList, ERROR_READONLY_DOCUMENT_MODIFICATION, "", "The command \"{0}\" cannot be performed in a readonly document.");

        add(entryList, ERROR_INVALID_SIGNATURE_TYPE, "", "Invalid signature type in command {0}.");

        add(entryList, ERROR_RUNTIME_NOT_AVAILABLE, "", "M/TEXT runtime is not available.");

        // The three JAVA_EXEC texts put the program in {0} and the error detail in {1}.
        add(entryList, JAVA_EXEC_CLASS_NOT_FOUND, "", "Error executing external java program {0}. Class not found: {1}");
        
        add(entryList, JAVA_EXEC_CLASS_CAST_EXCEPTION, "", "Error executing external java program {0}. Class cast exception: {1}");

        add(entryList, JAVA_EXEC_UNEXPECTED_EXCEPTION, "", "Unexpected error executing external java program {0}: {1}");

        add(entryList, ERROR_DELETING_FOLDER_ALREADY_DELETED, "", "Folder {0} has already been deleted.");

        add(entryList, ERROR_DELETING_FOLDER_NOT_EMPTY, "", "Folder {0} is not empty and cannot be deleted.");
        
        add(entryList, ERROR_DELETING_FOLDER_NO_RIGHTS, "", "You do not have sufficient rights to delete the folder {0}.");

        add(entryList, ERROR_DELETING_FOLDER_COMMUNICATION, "", "There has been an error in communication to M/TEXT server. Folder {0} could not be deleted.");

        add(entryList, ERROR_DELETING_FOLDER_ROOT_FOLDER, "", "Root folder cannot be deleted.");

        add(entryList, ERROR_CREATING_FOLDER_INVALID_NAME, "", "Cannot create folder. {0} is not a valid folder name.");

        add(entryList, ERROR_CREATING_FOLDER_ALREADY_EXISTS, "", "Cannot create folder. Folder {0} already exists.");
        
        // Takes the program in {0} and its return code in {1}.
        add(entryList, ERROR_RC_FROM_PGM_EXECUTION, "", "Program {0} executed with return code {1}");
        // Made only of two placeholders joined by a colon, so the whole wording comes from the
        // values filled in.
        add(entryList, ERROR_MESSAGE_FROM_PGM_EXECUTION, "", "{0}: {1}");
        add(entryList, ERROR_REMOTE_PGM_EXECUTION_FAILED, "", "Remote program execution failed.");
        
        add(entryList, APPLICATION_NAME, "", "M/TEXT");

        // Here {0} is a user, the one currently editing the shared favourites, not a document.
        add(entryList, ERROR_SHARED_OPTIONS_LOCKED, "", "Favourites are currently being edited by user {0}.");
        
        add(entryList, ERROR_CHANGE_USER_PASSWORD_UNKNOWN, "", "User password change error.");
        
        add(entryList, ERROR_CHANGE_USER_PASSWORD_NO_PRINCIPAL, "", "User password change error - unable to find current user GUID.");

        add(entryList, ERROR_CHANGE_USER_PASSWORD_WRONG_PASSWORD, "", "User password change error - wrong old password.");

        add(entryList, ERROR_CHANGE_USER_PASSWORD_NOT_SUPPORTED, "", "User password change is not supported.");

        add(entryList, ERROR_OMS_CLIENT_FACTORY, "", "Unable to connect to M/OMS.");

        add(entryList, ERROR_OMS_AUTHENTICATION, "", "Unable to login to M/OMS. Wrong username or password.");

        add(entryList, ERROR_OMS_GENERAL, "", "General OMS error. See server log for details.");

        add(entryList, ERROR_OMS_DOCUMENTS_ALREADY_PROCESSED, "", "Unable to delete document. Document is already procesesd by M/OMS.");

        add(entryList, VARIABLE_MISSING_IN_DOCUMENT, "", "Please check the inserted text. It contains references to variable data, which is not available in this document: {0}");

        add(entryList, PERSONAL_FAVOURITES, "", "Personal");

        add(entryList, ERROR_CREATING_DOCUMENT, "", "Error creating document.");

        add(entryList, ERROR_INIT_DATABINDING, "", "Error initializing data binding.");


        // toArray fills the supplied String[n][] because its length equals the list size, and the
        // cast to Object[][] is allowed because a String[][] is also an Object[][]. mContents is
        // assigned only here, after every row is in the list.
        mContents = (Object[][])entryList.toArray(new String[entryList.size()][]);
    }
    
    /**
     * Returns the array built by install itself, not a copy. ListResourceBundle reads it once on
     * its first lookup to build its key map, so later changes to the array are not seen by
     * lookups.
     */
    protected Object[][] getContents() {
        return mContents;
    }

}
