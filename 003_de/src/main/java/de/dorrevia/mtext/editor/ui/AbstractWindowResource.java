package de.dorrevia.mtext.editor.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.ListResourceBundle;

/**
 * Resource bundle containing resources (labels, tooltips, shortcuts) 
 * for an implementation of the AbstractApplicationWindow.
 */
public abstract class AbstractWindowResource extends ListResourceBundle {

	/**
	 * Constant containing the default directory, where all image-resources are stored.
	 */
	private static final String RESOURCE_DIR = "resource/";
	
	
	/**
	 * The contents of this ResourceBundle.
	 */
	private Object[][] mContents;
	
    /**
     * New document dialog title.
     */
    static final String NEW_DOCUMENT_DLG_TITLE = "NEW_DOCUMENT_DLG_TITLE";
    
    /**
     * Message of the new document dialog.
     */
    static final String NEW_DOCUMENT_DLG_MESSAGE = "NEW_DOCUMENT_DLG_MESSAGE";
    
    /**
     * Print progress dialog caption.
     */
    static final String PRINT_PROGRESS_CAPTION = "PRINT_PROGRESS_CAPTION";
    
    /**
     * Print progress dialog cancel text.
     */
    static final String PRINT_PROGRESS_CANCEL_TEXT = "PRINT_PROGRESS_CANCEL_TEXT";
    
 
    
    /**
     * Export file dialog title.
     */
    static final String EXPORT_FILE_CAPTION = "EXPORT_FILE_CAPTION";
     
    /**
     * Open file dialog title.
     */
    static final String OPEN_FILE_CAPTION = "OPEN_FILE_CAPTION";
    
    /**
     * Save file dialog title.
     */
    static final String SAVE_FILE_CAPTION = "SAVE_FILE_CAPTION";
    
    /**
     * Confirmation question, whether an existing file should be overwritten.
     */
    static final String CONFIRM_OVERWRITE_FILE = "CONFIRM_OVERWRITE_FILE";
    
    /**
     * File extension description for PDF files.
     */
    static final String FILE_EXT_PDF = "FILE_EXT_PDF";
    
    /**
     * File extension description for M/TEXT macro files.
     */
    static final String FILE_EXT_MTEXTMACRO = "FILE_EXTENSION_MTEXTMACRO";

    /**
     * File extension description for OpenDocument documents.
     */
    static final String FILE_EXT_OPEN_DOCUMENT = "FILE_EXT_OPEN_DOCUMENT";
    
    /**
     * File extension description for M/TEXT dom files.
     */
    static final String FILE_EXT_MTEXT_DOM = "FILE_EXT_MTEXT_DOM";

    /**
     * File extension description for formatted objects XML documents.
     */
    static final String FILE_EXT_FORMATTING_OBJECTS = "FILE_EXT_FORMATTED_OBJECTS";
    
    /**
     * File extension description for mtext lst files.
     */
    static final String FILE_EXT_MTEXT_LST = "FILE_EXT_MTEXT_LST";
        
    /**
     * File extension description for M/TEXT text files.
     */
    static final String FILE_EXT_TEXT = "FILE_EXTENSION_TEXT";

    /**
     * File extension description for M/TEXT in unicode.
     */
    static final String FILE_EXT_TEXT_UNICODE = "FILE_EXTENSION_TEXT_UNICODE";

    /**
     * File extension description for M/TEXT in UTF-8.
     */
    static final String FILE_EXT_TEXT_UTF8 = "FILE_EXTENSION_TEXT_UTF8";

    /**
     * File extension description for M/TEXT in system encoding.
     */
    static final String FILE_EXT_TEXT_SYSTEM_ENCODING = "FILE_EXTENSION_TEXT_SYSTEM_ENCODING";
    
    /**
     * File extension description for all files.
     */
    static final String FILE_EXT_ALL = "FILE_EXT_ALL";
    
    /**
     * File extension for all supported image files.
     */
    static final String FILE_EXT_IMAGES = "FILE_EXT_IMAGES";
        
    /**
     * File extension description compound document.
     */
    static final String FILE_EXT_COMPOUND = "FILE_EXT_COMPOUND";
    
    /**
     * File extension description docx (Word-OpenXml).
     */
    static final String FILE_EXT_DOCX = "FILE_EXT_DOCX";
    
    /**
     * AFP file extension.
     */
    static final String FILE_EXT_AFP = "FILE_EXT_AFP";
    
    /**
     * New folder dialog title.
     */
    static final String NEW_FOLDER_DLG_TITLE = "NEW_FOLDER_DLG_TITLE";
    
    /**
     * Message of the new folder dialog.
     */
    static final String NEW_FOLDER_DLG_MESSAGE = "NEW_FOLDER_DLG_MESSAGE";
    
    /**
     * Confirmation question, whether the selected folder really should be deleted.
     */
    public static final String DELETE_FOLDER_CONFIRM_MESSAGE = "DELETE_FOLDER_CONFIRM_MESSAGE";
    
    /**
     * Error message displayed if there is no default printer.
     */
    static final String ERROR_NO_DEFAULT_PRINTER = "ERROR_NO_DEFAULT_PRINTER";
        
    /**
     * Message to be displayed, when the active help failed.
     */
    static final String ERROR_ACTIVE_HELP_FAILED = "ERROR_ACTIVE_HELP_FAILED";
    
    /**
     * Error message that triggering an action with an invalid parameter failed.
     */
    static final String ERROR_INVALID_PARAM_IN_PERFORM_ACTION = "ERROR_INVALID_PARAM_IN_PERFORM_ACTION";
    
    /**
     * This import file format is not supported.
     */
    static final String UNSUPPORTED_IMPORT_FILE_FORMAT = "UNSUPPORTED_IMPORT_FILE_FORMAT";
    
    /**
     * Title of the page range dialog.
     */
    static final String PAGE_RANGE_TITLE = "PAGE_RANGE_TITLE";
    
    /**
     * Title of the all button.
     */
    static final String PAGE_RANGE_ALL = "PAGE_RANGE_ALL";
    
    /**
     * Title of the select button.
     */
    static final String PAGE_RANGE_SELECT = "PAGE_RANGE_SELECT";
    
    /**
     * Message of an invalid page range.
     */
    static final String INVALID_PAGE_RANGE = "INVALID_PAGE_RANGE";
    
    /**
     * Message of a remote print success.
     */
    static final String MESSAGE_REMOTE_PRINT_SUCCESS = "MESSAGE_REMOTE_PRINT_SUCCESS";
    
    /**
     * Message of a remote print OMS success.
     */
    static final String MESSAGE_REMOTE_PRINT_OMS_SUCCESS = "MESSAGE_REMOTE_PRINT_OMS_SUCCESS";
    
    /**
     * Message of a remote print file success.
     */
    static final String MESSAGE_REMOTE_PRINT_FILE_SUCCESS = "MESSAGE_REMOTE_PRINT_FILE_SUCCESS";
    
    /**
     * Message of a remote print fail.
     */
    static final String ERROR_PRINTING_FAILED = "ERROR_PRINTING_FAILED";
    
    /**
     * Installs the localized resources.
     * @param contents the result list to add the different resources too (key, value)
     */
    void install(final List contents) {

    	// Plain messages use an empty suffix, so the bundle key is the constant's string value
    	// itself. For example, "PRINT_PROGRESS_CAPTION" maps to "Printing...".
    	add(contents, NEW_DOCUMENT_DLG_MESSAGE, "", "New document name:");
        add(contents, NEW_DOCUMENT_DLG_TITLE, "", "Create new document");
        
        add(contents, PRINT_PROGRESS_CAPTION, "", "Printing...");
        add(contents, PRINT_PROGRESS_CANCEL_TEXT, "", "Cancel");
        
        add(contents, ERROR_NO_DEFAULT_PRINTER, "", "Printing failed. There is no default printer installed.");
        
        // Lookups use the constant's value, not its name: FILE_EXT_TEXT is stored under the key
        // "FILE_EXTENSION_TEXT", and FILE_EXT_FORMATTING_OBJECTS under
        // "FILE_EXT_FORMATTED_OBJECTS".
        add(contents, FILE_EXT_TEXT, "", "M/TEXT files in M/TEXT Encoding (*.mtx)");
        add(contents, FILE_EXT_TEXT_SYSTEM_ENCODING, "", "M/TEXT files in System Encoding (*.mtx)");
        add(contents, FILE_EXT_TEXT_UNICODE, "", "M/TEXT files in UTF-16 Unicode (*.mtx)");
        add(contents, FILE_EXT_TEXT_UTF8, "", "M/TEXT files in UTF-8 Unicode (*.mtx)");
        add(contents, FILE_EXT_MTEXTMACRO, "", "M/TEXT Macro Files (*.mtxmacro)");
        add(contents, FILE_EXT_OPEN_DOCUMENT, "", "Open Document Format (*.odt)");
        add(contents, FILE_EXT_MTEXT_DOM, "", "M/TEXT Document Object Model (*.dom)");
        add(contents, FILE_EXT_FORMATTING_OBJECTS, "", "Formatting Objects (*.fo)");
        add(contents, FILE_EXT_MTEXT_LST, "", "M/TEXT lst File (*.lst)");
        add(contents, FILE_EXT_PDF, "", "PDF File (*.pdf)");
        add(contents, FILE_EXT_DOCX, "", "Microsoft Word Open XML File (*.docx)");
        add(contents, FILE_EXT_ALL, "", "All files (*.*)");
        add(contents, FILE_EXT_IMAGES, "", "Images (*.jpg, *.jpeg, *.png, *.gif, *.bmp, *.tif, *.tiff)");
        add(contents, FILE_EXT_COMPOUND, "", "M/TEXT Document with Embedded Objects (*.mtxz)");
        add(contents, FILE_EXT_AFP, "", "AFP File (*.afp)");
        
        add(contents, EXPORT_FILE_CAPTION, "", "Export");
        add(contents, OPEN_FILE_CAPTION, "", "Import document from file");
        add(contents, SAVE_FILE_CAPTION, "", "Save as");

        add(contents, NEW_FOLDER_DLG_MESSAGE, "", "New folder name:");
        add(contents, NEW_FOLDER_DLG_TITLE, "", "Create new folder");
        // Texts with {0} or {1} expect the caller to substitute arguments in that order, so a new
        // placeholder here needs a matching argument where the message is shown.
        add(contents, DELETE_FOLDER_CONFIRM_MESSAGE, "", "Do you really want to delete folder \"{0}\"?");
        
        add(contents, CONFIRM_OVERWRITE_FILE, "", "File {0} already exists. Do you wish to overwrite it?");
        
        add(contents, ERROR_ACTIVE_HELP_FAILED, "", "Active help failed.");
        add(contents, ERROR_INVALID_PARAM_IN_PERFORM_ACTION, "", "Action \"{0}\" executed with invalid parameter ({1}).");
        add(contents, UNSUPPORTED_IMPORT_FILE_FORMAT, "", "Import of the file format \"{0}\" is not supported.");

        add(contents, PAGE_RANGE_TITLE, "", "Select pages to export");
        // The '&' stays part of the stored label text and is not stripped here; whatever renders
        // the label decides how to treat it.
        add(contents, PAGE_RANGE_ALL, "", "&All");
        add(contents, PAGE_RANGE_SELECT, "", "&Pages");
        add(contents, INVALID_PAGE_RANGE, "", "Invalid page range");
                
        add(contents, MESSAGE_REMOTE_PRINT_SUCCESS, "", "Document \"{0}\" has been printed.");
        add(contents, MESSAGE_REMOTE_PRINT_FILE_SUCCESS, "", "Document \"{0}\" has been exported to {1}.");
        add(contents, MESSAGE_REMOTE_PRINT_OMS_SUCCESS, "", "Document \"{0}\" has been transmitted to the central finishing process.");
        // The message puts a CR LF line break between the document name and the detail text passed
        // as {1}.
        add(contents, ERROR_PRINTING_FAILED, "", "Document \"{0}\" could not be printed.\r\n{1}");
    }

    /**
     * Adds the specified localized value to the list contents.
     * 
     * @param list		to add the attribute to
     * @param id		unique window ID
     * @param suffix 	attribute suffix ("_hint" / "_label" / "_icon")
     * @param value		the corresponding attribute value
     */
    void add(final List list, final String id, final String suffix,
    						final String value) {
    	// The key is id and suffix joined with no separator, so the suffix must carry its own
    	// leading underscore. For example, "ac_save" + "_label" gives "ac_save_label". Each entry
    	// is a two-element String array, the shape getContents later packs into the bundle's
    	// table.
    	String[] entry = new String[] {id + suffix, value};
        list.add(entry);
    }

   /**
    * Adds a new action enry to the given contents.
    * 
    * @param contents   the list, where the action should be added
    * @param name       the unique id of the action
    * @param label      the display label of the action
    * @param hint       the ToolTip for the action
    * @param icon       the corresponding icon for the action (possibly with localization suffix)
    */
   void addAction(final List contents, final String name, final String label, 
                final String hint, final String icon) {
       
       // Each shorter overload passes null for the next optional argument until the chain reaches
       // the nine-argument version. A null there means the matching entry is skipped.
       addAction(contents, name, label, hint, icon, null);
   }
   
   /**
    * Adds a new action enry to the given contents.
    * 
    * @param contents   the list, where the action should be added
    * @param name       the unique id of the action
    * @param label      the display label of the action
    * @param hint       the ToolTip for the action
    * @param icon       the corresponding icon for the action (possibly with localization suffix)
    * @param shortcut   the short cut for this action (optional)
    */
   void addAction(final List contents, final String name, final String label, 
		   			final String hint, final String icon, final String shortcut) {
        
	   // Passes a null extra and so on down the chain; only the nine-argument version writes
	   // entries.
	   addAction(contents, name, label, hint, icon, shortcut, null);
   }
   
   
   
   /**
    * Adds a new action enry to the given contents.
    * 
    * @param contents   the list, where the action should be added
    * @param name       the unique id of the action
    * @param label      the display label of the action
    * @param hint       the tool tip for the action
    * @param icon       the corresponding icon for the action (possibly with localization suffix)
    * @param shortcut   the short cut for this action (optional)
    * @param extra		extra info 
    */
   void addAction(final List contents, final String name, final String label, 
		   			final String hint, final String icon, final String shortcut, final String extra) {
	  
	   // Passes a null svgIcon; no "_svg" entry is written for actions added this way.
	   addAction(contents, name, label, hint, icon, shortcut, extra, null);
   }
       
   /**
    * Adds a new action enry to the given contents.
    * 
    * @param contents   the list, where the action should be added
    * @param name       the unique id of the action
    * @param label      the display label of the action
    * @param hint       the ToolTip for the action
    * @param icon       the corresponding icon for the action (possibly with localization suffix)
    * @param shortcut   the short cut for this action (optional)
    * @param extra		extra info 
    * @param svgIcon	svg icon 
    */
   void addAction(final List contents, final String name, final String label, 
		   			final String hint, final String icon, final String shortcut,
		   			final String extra, final String svgIcon) {
          
	   // Passes a null ribbonLabel, so no "_ribbon_label" entry is written.
	   addAction(contents, name, label, hint, icon, shortcut, extra, svgIcon, null);
   } 
   
   /**
    * Adds a new action enry to the given contents.
    * 
    * @param contents   the list, where the action should be added
    * @param name       the unique id of the action
    * @param label      the display label of the action
    * @param hint       the ToolTip for the action
    * @param icon       the corresponding icon for the action (possibly with localization suffix)
    * @param shortcut   the short cut for this action (optional)
    * @param extra		extra info 
    * @param svgIcon	svg icon 
    * @param ribbonLabel	the label on the ribbon
    */
   void addAction(final List contents, final String name, final String label, 
		   			final String hint, final String icon, final String shortcut,
		   			final String extra, final String svgIcon, final String ribbonLabel) {
	   
       // Every action gets "_label" and "_hint" entries, even when label or hint is null. The
       // optional attributes below are added only when non-null and non-empty.
       add(contents, "ac_" + name, "_label", label);
       add(contents, "ac_" + name, "_hint", hint);
       if (icon != null && icon.length() > 0) {
    	   // Icon names are taken relative to RESOURCE_DIR. For example, "save.png" is stored as
    	   // "resource/save.png", so callers must not pass the directory themselves.
    	   add(contents, "ac_" + name, "_icon", RESOURCE_DIR + icon);
       }
       if (shortcut != null && shortcut.length() > 0) {
           add(contents, "ac_" + name, "_shortcut", shortcut);
       }
       if (extra != null && extra.length() > 0) {
           add(contents, "ac_" + name, "_extra", extra);
       }
       if (svgIcon != null && svgIcon.length() > 0) {
    	   // SVG icons get the same RESOURCE_DIR prefix as bitmap icons.
    	   add(contents, "ac_" + name, "_svg", RESOURCE_DIR + svgIcon);
       }
       if (ribbonLabel != null && ribbonLabel.length() > 0) {
           add(contents, "ac_" + name, "_ribbon_label", ribbonLabel);
       }
   }
   
   /**
    * Adds a new menu enry to the given contents.
    * 
    * @param contents   the list, where the action should be added
    * @param name       the unique id of the action
    * @param label      the display label of the action
    * @param icon		the corresponding icon for the action (possibly with localization suffix)
    * @param svgIcon	the corresponding scalable icon for the action (possibly with localization suffix)
    */
   void addMenuItem(final List contents, final String name, 
		   final String label, final String icon, final String svgIcon) {
	   
	   // Unlike actions, menu item keys use the name as given, with no "ac_" prefix, and menu
	   // items get no hint entry.
	   add(contents, name, "_label", label);
       if (icon != null && icon.length() > 0) {
           add(contents, name, "_icon", RESOURCE_DIR + icon);
       }
       if (svgIcon != null && svgIcon.length() > 0) {
           add(contents, name, "_svg", RESOURCE_DIR + svgIcon);
       }
   }
   
    /**
     * {@inheritDoc}
     */
    @Override
    protected Object[][] getContents() {
    	// The table is built on the first call and cached in mContents, so install runs at most
    	// once per bundle instance. Entries added to the list afterwards are never seen.
    	if (mContents == null) {
            ArrayList contents = new ArrayList();
            install(contents);
            // Converting into String[n][] yields a String[][], which is also an Object[][] through
            // array covariance. This works only because add stores nothing but String arrays.
            mContents = (Object[][]) contents.toArray(new String[contents.size()][]);
    	}
        
    	return mContents;
    }
}
