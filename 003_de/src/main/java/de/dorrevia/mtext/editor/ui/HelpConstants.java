/*
 * Holds help topic IDs, each the name of a help page file, for the editor's windows and dialogs.
 * HelpSystem checks an ID against the help set's combined map before binding it to F1 or showing
 * it. Constants without a modifier are visible only inside this package, while the public ones can
 * also be referenced from other packages.
 */
package de.dorrevia.mtext.editor.ui;

public class HelpConstants {
	// Main windows
	static final String PREVIEW_WINDOW_MAIN = "druckvorschauffnen.htm";
	/**
	 * HelpSystem.enableHelpKey falls back to this ID when a component's own ID is not valid in the
	 * help set; if this one is invalid too, no help key is bound.
	 */
	static final String EDITOR_WINDOW_MAIN = "diearbeitsumgebung.htm";
	static final String DOCUMENT_LIST_WINDOW_MAIN = "dasdokumentverzeichnis.htm";
	
	// file dialogs
	static final String IMPORT_DIALOG = "dokumentimportieren1.htm";
	static final String EXPORT_DIALOG = "dokumentexportieren1.htm";

	static final String PREVIEW_SEARCH_NOT_FOUND = "previewsearchnotfound.htm";
	static final String NEW_DOCUMENT_NAME_DIALOG = "newdocumentnamedialog.htm";
	
	/**
	 * Public, unlike its neighbours, so classes outside this package can point their error dialogs
	 * at this generic error topic.
	 */
	public static final String UNKNOWN_ERROR = "unknownerror.htm";
	
	/**
	 * The two export failures and the overwrite confirmation each get a separate topic instead of
	 * sharing UNKNOWN_ERROR.
	 */
	static final String EXPORT_FAILED_UNSUPPORTED_ENCODING = "exportfailedunsupportedencoding.htm";
	static final String EXPORT_FILE_WRITE_ERROR = "exportfilewriteerror.htm";
	static final String EXPORT_CONFIRM_OVERWRITE = "exportconfirmoverwrite.htm";

	static final String IMPORT_CANNOT_READ = "importcannotread.htm";
	
	/**
	 * Locked, missing and access-denied documents map to separate topics, and for a locked
	 * document the confirmation topic is distinct from the error topic.
	 */
	static final String CONFIRM_DOCUMENT_LOCKED = "confirmdocumentlocked.htm";
	static final String ERROR_DOCUMENT_LOCKED = "errordocumentlocked.htm";
	static final String ERROR_DOCUMENT_NOT_FOUND = "errordocumentnotfound.htm";
	static final String ERROR_DOCUMENT_RIGHTS = "errordocumentrights.htm";
	static final String CONFIRM_DOCUMENT_OVERWRITE = "confirmdocumentoverwrite.htm";
	
	static final String NEW_FOLDER_DIALOG = "newfolderdialog.htm";
	
	static final String CONFIRM_SAVE_CHANGES = "confirmsavechanges.htm";

	static final String CONFIRM_CUT_MODEL = "confirmcutmodel.htm";
	static final String CONFIRM_DELETE_MODEL = "confirmdeletemodel.htm";
	
	static final String CONFIRM_DELETE_DOCUMENT = "confirmdeletedocument.htm";
	static final String SPELLCHECK_NO_ERRORS_FOUND = "spellchecknoerrorsfound.htm";
	
	static final String CONFIRM_DELETE_SELECTED_DOCUMENTS = "confirmdeleteselecteddocuments.htm";
	static final String CONFIRM_DELETE_SELECTED_FOLDER = "confirmdeleteselectedfolder.htm";

	static final String DOCUMENT_LIST_SEARCH_NOT_FOUND = "documentlistsearchnotfound.htm";

	static final String PROCEDURE_MESSAGE = "proceduremessage.htm";

	static final String EDITOR_SEARCH_NOT_FOUND = "editorsearchnotfound.htm";
	static final String EDITOR_REPLACE_OCCURENCES  = "editorreplaceoccurences.htm";
	static final String EDITOR_SEARCH_LIMIT_REACHED = "editorsearchlimitreached.htm";
	static final String ERROR_PROCEDURE_EXECUTION = "errorinprocedureexecution.htm";

	public static final String CONFIRM_ADD_MODELS_TO_FAVOURITES = "confirmaaddmodelstofavourites.htm";

	// Cannot edit system documents.
	public static final String ERROR_SYTEM_DOCUMENT_RIGHTS = "systemdocumentsnoteditable.htm";
	/**
	 * Public like the neighbouring error topics, so code in other packages can refer to it as
	 * well.
	 */
	public static final String ERROR_CLOSING_DOCUMENT = "errorclosingdocument.htm";
	
	public static final String ERROR_IN_DBBROWSER = "errorindbbrowser.htm"; 
	
	public static final String ERROR_FOLDER_NOT_FOUND = "foldernotfound.htm";
	
	public static final String CONFIRM_OVERWRITE_DOCUMENT = "confirmoverwritedocument.htm";
	public static final String ERROR_LOADING_FAVOURITES = "errorloadingfavourites.htm";
	
	static final String CONFIRM_UNLOCK_SELECTED_DOCUMENTS = "confirmunlockselecteddocuments.htm";
	
	static final String CONFIRM_IMAGE_SIZE = "confirmimagesize.htm";
	static final String CONFIRM_ATTACHMENT_SIZE = "confirmattachmentsize.htm";
	
	static final String INSERT_NAMED_BOOKMARK = "isertnamedbookmarkdialog.htm";
}
