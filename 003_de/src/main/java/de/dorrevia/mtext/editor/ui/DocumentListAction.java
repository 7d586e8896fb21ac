/*
 * Defines a closed set of document-list actions, each built once as a constant that pairs an
 * integer ident with a name string and hands both to AbstractUIAction. Equality and hashing depend
 * only on the ident, so two actions are equal exactly when their idents match. A static name
 * registry, filled from the ACTIONS array when the class loads, resolves an action from its name
 * string. A switch translates the ident of a ProcedureAction into one of these constants for the
 * subset of procedure actions that have a document-list counterpart.
 */
package de.dorrevia.mtext.editor.ui;

import java.util.HashMap;

/**
 * Class defining all IDs internally used for action.
 */
public class DocumentListAction extends AbstractUIAction
{

	private static final long serialVersionUID = 8329221291325145457L;

	/**
	 * Every ID here must be distinct from all other IDs in this class, because equals and hashCode
	 * compare only the ident; two constants sharing an ID would count as the same action.
	 */
	static final int NEW_ID = 1;
	/**
	 * Every NAME must be distinct as well, because the name registry stores one action per name
	 * and a repeated name would replace the earlier entry.
	 */
	static final String NEW_NAME = "New";
	/**
	 * Static fields are initialized in textual order, so all constants are created before ACTIONS
	 * and the name registry further down read them; moving a constant below those would put null
	 * into the array and make the static block fail on getName.
	 */
	public static final DocumentListAction NEW = new DocumentListAction(NEW_ID, NEW_NAME);

	static final int EXECPROC_ID = 2;
	static final String EXECPROC_NAME = "ExecuteProcedure";
	public static final DocumentListAction EXECPROC = new DocumentListAction(EXECPROC_ID, EXECPROC_NAME);

	static final int EXECPROCDLG_ID = 3;
	static final String EXECPROCDLG_NAME = "ExecuteProcedureDlg";
	public static final DocumentListAction EXECPROCDLG = new DocumentListAction(EXECPROCDLG_ID, EXECPROCDLG_NAME);

	static final int EXECCOMMAND_ID = 4;
	static final String EXECCOMMAND_NAME = "ExecuteCommand";
	public static final DocumentListAction EXECCOMMAND = new DocumentListAction(EXECCOMMAND_ID, EXECCOMMAND_NAME);

	static final int EXIT_ID = 5;
	static final String EXIT_NAME = "Exit";
	public static final DocumentListAction EXIT = new DocumentListAction(EXIT_ID, EXIT_NAME);

	static final int CLOSE_ID = 6;
	static final String CLOSE_NAME = "Close";
	public static final DocumentListAction CLOSE = new DocumentListAction(CLOSE_ID, CLOSE_NAME);

	static final int HELP_ID = 7;
	static final String HELP_NAME = "HelpWindow";
	public static final DocumentListAction HELP = new DocumentListAction(HELP_ID, HELP_NAME);

	static final int OPEN_ID = 8;
	static final String OPEN_NAME = "Open";
	public static final DocumentListAction OPEN = new DocumentListAction(OPEN_ID, OPEN_NAME);

	static final int OPEN_SELECTED_ID = 9;
	static final String OPEN_SELECTED_NAME = "OpenSelected";
	public static final DocumentListAction OPEN_SELECTED = new DocumentListAction(OPEN_SELECTED_ID, OPEN_SELECTED_NAME);

	static final int OPEN_SELECTED_READ_ONLY_ID = 10;
	static final String OPEN_SELECTED_READ_ONLY_NAME = "OpenSelectedReadOnly";
	/**
	 * Same pattern as the other constants, only wrapped across two lines.
	 */
	public static final DocumentListAction OPEN_SELECTED_READ_ONLY = new DocumentListAction(
			OPEN_SELECTED_READ_ONLY_ID, OPEN_SELECTED_READ_ONLY_NAME);

	static final int SAVE_AS_ID = 11;
	static final String SAVE_AS_NAME = "SaveAs";
	public static final DocumentListAction SAVE_AS = new DocumentListAction(SAVE_AS_ID, SAVE_AS_NAME);

	static final int RENAME_ID = 12;
	static final String RENAME_NAME = "Rename";
	public static final DocumentListAction RENAME = new DocumentListAction(RENAME_ID, RENAME_NAME);

	static final int ABOUT_ID = 13;
	static final String ABOUT_NAME = "About";
	public static final DocumentListAction ABOUT = new DocumentListAction(ABOUT_ID, ABOUT_NAME);

	static final int NEW_FOLDER_ID = 14;
	static final String NEW_FOLDER_NAME = "NewFolder";
	public static final DocumentListAction NEW_FOLDER = new DocumentListAction(NEW_FOLDER_ID, NEW_FOLDER_NAME);

	static final int REMOVE_FOLDER_ID = 15;
	static final String REMOVE_FOLDER_NAME = "RemoveFolder";
	public static final DocumentListAction REMOVE_FOLDER = new DocumentListAction(REMOVE_FOLDER_ID,
			REMOVE_FOLDER_NAME);

	static final int IMPORT_ID = 16;
	static final String IMPORT_NAME = "Import";
	public static final DocumentListAction IMPORT = new DocumentListAction(IMPORT_ID, IMPORT_NAME);

	static final int EXPORT_ID = 17;
	static final String EXPORT_NAME = "Export";
	public static final DocumentListAction EXPORT = new DocumentListAction(EXPORT_ID, EXPORT_NAME);

	static final int REFRESH_ID = 18;
	static final String REFRESH_NAME = "Refresh";
	public static final DocumentListAction REFRESH = new DocumentListAction(REFRESH_ID, REFRESH_NAME);

	static final int DELETE_ID = 19;
	static final String DELETE_NAME = "Delete";
	public static final DocumentListAction DELETE = new DocumentListAction(DELETE_ID, DELETE_NAME);

	static final int DELETE_DOCUMENT_ID = 20;
	static final String DELETE_DOCUMENT_NAME = "DeleteDocument";
	public static final DocumentListAction DELETE_DOCUMENT = new DocumentListAction(DELETE_DOCUMENT_ID,
			DELETE_DOCUMENT_NAME);

	static final int PREVIEW_ID = 21;
	static final String PREVIEW_NAME = "Preview";
	public static final DocumentListAction PREVIEW = new DocumentListAction(PREVIEW_ID, PREVIEW_NAME);

	static final int PRINT_ID = 22;
	static final String PRINT_NAME = "Print";
	public static final DocumentListAction PRINT = new DocumentListAction(PRINT_ID, PRINT_NAME);

	static final int PRINT_DIALOG_ID = 23;
	static final String PRINT_DIALOG_NAME = "PrintDialog";
	public static final DocumentListAction PRINT_DIALOG = new DocumentListAction(PRINT_DIALOG_ID, PRINT_DIALOG_NAME);

	static final int SEARCH_ID = 24;
	static final String SEARCH_NAME = "Search";
	public static final DocumentListAction SEARCH = new DocumentListAction(SEARCH_ID, SEARCH_NAME);

	static final int SEARCH_AGAIN_ID = 25;
	static final String SEARCH_AGAIN_NAME = "SearchAgain";
	public static final DocumentListAction SEARCH_AGAIN = new DocumentListAction(SEARCH_AGAIN_ID, SEARCH_AGAIN_NAME);

	static final int FILTER_ID = 26;
	static final String FILTER_NAME = "Filter";
	public static final DocumentListAction FILTER = new DocumentListAction(FILTER_ID, FILTER_NAME);

	static final int EXECUTE_PROGRAM_ID = 27;
	static final String EXECUTE_PROGRAM_NAME = "ExecuteProgram";
	public static final DocumentListAction EXECUTE_PROGRAM = new DocumentListAction(EXECUTE_PROGRAM_ID,
			EXECUTE_PROGRAM_NAME);

	static final int PRINT_DOCUMENT_ID = 28;
	static final String PRINT_DOCUMENT_NAME = "PrintDocument";
	public static final DocumentListAction PRINT_DOCUMENT = new DocumentListAction(PRINT_DOCUMENT_ID,
			PRINT_DOCUMENT_NAME);

	static final int PRINT_REMOTE_ID = 29;
	static final String PRINT_REMOTE_NAME = "PrintRemote";
	public static final DocumentListAction PRINT_REMOTE = new DocumentListAction(PRINT_REMOTE_ID, PRINT_REMOTE_NAME);

	static final int PRINT_LOCAL_OMS_ID = 30;
	static final String PRINT_LOCAL_OMS_NAME = "PrintLocalOnServer";
	public static final DocumentListAction PRINT_LOCAL_OMS = new DocumentListAction(PRINT_LOCAL_OMS_ID,
			PRINT_LOCAL_OMS_NAME);

	static final int PREVIEW_DOCUMENT_ID = 31;
	static final String PREVIEW_DOCUMENT_NAME = "PreviewDocument";
	public static final DocumentListAction PREVIEW_DOCUMENT = new DocumentListAction(PREVIEW_DOCUMENT_ID,
			PREVIEW_DOCUMENT_NAME);

	static final int CUA_INFO_DIALOG_ID = 32;
	static final String CUA_INFO_DIALOG_NAME = "CuaInfoDialog";
	public static final DocumentListAction CUA_INFO_DIALOG = new DocumentListAction(CUA_INFO_DIALOG_ID,
			CUA_INFO_DIALOG_NAME);

	static final int CANCEL_FILTER_ID = 33;
	static final String CANCEL_FILTER_NAME = "CancelFilter";
	public static final DocumentListAction CANCEL_FILTER = new DocumentListAction(CANCEL_FILTER_ID, CANCEL_FILTER_NAME);

	static final int ACTIVE_HELP_ID = 34;
	static final String ACTIVE_HELP_NAME = "ActiveHelp";
	public static final DocumentListAction ACTIVE_HELP = new DocumentListAction(ACTIVE_HELP_ID, ACTIVE_HELP_NAME);

	static final int COPY_ID = 35;
	static final String COPY_NAME = "Copy";
	public static final DocumentListAction COPY = new DocumentListAction(COPY_ID, COPY_NAME);

	static final int SHOW_DOCUMENT_LIST_ID = 36;
	static final String SHOW_DOCUMENT_LIST_NAME = "ShowDocumentList";
	public static final DocumentListAction SHOW_DOCUMENT_LIST = new DocumentListAction(SHOW_DOCUMENT_LIST_ID,
			SHOW_DOCUMENT_LIST_NAME);

	static final int FOCUS_MENU_ID = 37;
	static final String FOCUS_MENU_NAME = "FocusMenu";
	public static final DocumentListAction FOCUS_MENU = new DocumentListAction(FOCUS_MENU_ID, FOCUS_MENU_NAME);

	static final int DOCUMENT_PROPERTIES_DIALOG_ID = 38;
	static final String DOCUMENT_PROPERTIES_DIALOG_NAME = "DocumentPropertiesDialog";
	public static final DocumentListAction DOCUMENT_PROPERTIES_DIALOG = new DocumentListAction(
			DOCUMENT_PROPERTIES_DIALOG_ID, DOCUMENT_PROPERTIES_DIALOG_NAME);

	static final int CONFIGURATION_DIALOG_ID = 39;
	static final String CONFIGURATION_DIALOG_NAME = "ConfigurationDialog";
	public static final DocumentListAction CONFIGURATION_DIALOG = new DocumentListAction(CONFIGURATION_DIALOG_ID,
			CONFIGURATION_DIALOG_NAME);

	static final int CHANGE_USER_PASSWORD_ID = 40;
	static final String CHANGE_USER_PASSWORD_NAME = "ChangeUserPassword";
	public static final DocumentListAction CHANGE_USER_PASSWORD = new DocumentListAction(CHANGE_USER_PASSWORD_ID,
			CHANGE_USER_PASSWORD_NAME);

	static final int UNLOCK_ID = 41;
	static final String UNLOCK_NAME = "Unlock";
	public static final DocumentListAction UNLOCK = new DocumentListAction(UNLOCK_ID, UNLOCK_NAME);

	static final int OPEN_POPUP_MENU_ID = 42;
	static final String OPEN_POPUP_MENU_NAME = "OpenPopupMenu";
	public static final DocumentListAction OPEN_POPUP_MENU = new DocumentListAction(OPEN_POPUP_MENU_ID,
			OPEN_POPUP_MENU_NAME);

	/**
	 * The constructor is private, so the instances declared in this class are the only ones; the
	 * third argument is always false for every action here.
	 */
	private DocumentListAction(int ident, String name)
	{
		super(ident, name, false);
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString()
	{
		// Prefixes the class name to the action name, for example NEW prints as
		// "DocumentListAction.New".
		return "DocumentListAction." + getName();
	}

	/**
	 * {@inheritDoc}
	 */
	public int hashCode()
	{
		// Uses only the ident, which keeps it consistent with equals; for example NEW (ident 1)
		// hashes to 31 and OPEN_POPUP_MENU (ident 42) to 1302.
		return getIdent() * 31;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean equals(Object o)
	{
		// A null argument fails the instanceof test and so yields false, as does any object that
		// is not a DocumentListAction.
		if (o instanceof DocumentListAction)
		{
			// The name is not compared, so matching idents alone decide equality.
			if (((DocumentListAction) o).getIdent() == getIdent())
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}

	/**
	 * Lists all 42 constants in ident order and is the only source for the name registry; a newly
	 * added constant that is left out of this array cannot be found by fromName.
	 */
	static DocumentListAction[] ACTIONS =
	{ DocumentListAction.NEW, DocumentListAction.EXECPROC, DocumentListAction.EXECPROCDLG,
			DocumentListAction.EXECCOMMAND, DocumentListAction.EXIT, DocumentListAction.CLOSE,
			DocumentListAction.HELP, DocumentListAction.OPEN, DocumentListAction.OPEN_SELECTED,
			DocumentListAction.OPEN_SELECTED_READ_ONLY, DocumentListAction.SAVE_AS, DocumentListAction.RENAME,
			DocumentListAction.ABOUT, DocumentListAction.NEW_FOLDER, DocumentListAction.REMOVE_FOLDER,
			DocumentListAction.IMPORT, DocumentListAction.EXPORT, DocumentListAction.REFRESH,
			DocumentListAction.DELETE, DocumentListAction.DELETE_DOCUMENT, DocumentListAction.PREVIEW,
			DocumentListAction.PRINT, DocumentListAction.PRINT_DIALOG, DocumentListAction.SEARCH,
			DocumentListAction.SEARCH_AGAIN, DocumentListAction.FILTER, DocumentListAction.EXECUTE_PROGRAM,
			DocumentListAction.PRINT_DOCUMENT, DocumentListAction.PRINT_REMOTE, DocumentListAction.PRINT_LOCAL_OMS,
			DocumentListAction.PREVIEW_DOCUMENT, DocumentListAction.CUA_INFO_DIALOG,
                        DocumentListAction.CANCEL_FILTER, DocumentListAction.ACTIVE_HELP,
                        DocumentListAction.COPY, DocumentListAction.SHOW_DOCUMENT_LIST,
                        DocumentListAction.FOCUS_MENU,
                        DocumentListAction.DOCUMENT_PROPERTIES_DIALOG,
                        DocumentListAction.CONFIGURATION_DIALOG, DocumentListAction.CHANGE_USER_PASSWORD,
                        DocumentListAction.UNLOCK, DocumentListAction.OPEN_POPUP_MENU
	};

	/**
	 * Declared after ACTIONS so that the array is already filled when the following static block
	 * runs; it maps each action name to its constant.
	 */
	private static final HashMap ACTION_BY_NAME = new HashMap();

	static
	{
		for (int i = 0; i < ACTIONS.length; i++)
		{
			// If two actions shared a name, the one later in ACTIONS would overwrite the earlier
			// one here.
			ACTION_BY_NAME.put(ACTIONS[i].getName(), ACTIONS[i]);
		}
	}

	/**
	 * Lookup is exact and case-sensitive: "Open" returns OPEN while "open", an unknown name or
	 * null returns null, so callers must check the result.
	 */
	public static DocumentListAction fromName(String name)
	{
		return (DocumentListAction) ACTION_BY_NAME.get(name);
	}

	/**
	 * Maps the ident of a procedure action to the matching document list action.
	 */
	static DocumentListAction fromProcedureAction(ProcedureAction action)
	{
		// The action must not be null because its ident is read directly. The procedure idents
		// follow a different numbering than this class; for example procedure ident 11 yields
		// PRINT, whose own ident is 22, and 15 yields OPEN, whose own ident is 8.
		switch (action.getIdent())
		{
		case 1:
			return HELP;
		case 7:
			return EXIT;
		case 9:
			return CLOSE;
		case 10:
			return ABOUT;
		case 11:
			return PRINT;
		case 12:
			return PRINT_DIALOG;
		case 14:
			return PRINT_REMOTE;
		case 15:
			return OPEN;
		case 17:
			return SHOW_DOCUMENT_LIST;
		case 18:
			return ACTIVE_HELP;
		case 19:
			return EXECPROC;
		case 20:
			return EXECPROCDLG;
		case 21:
			return EXECCOMMAND;
		case 22:
			return EXECUTE_PROGRAM;
		case 26:
			return CUA_INFO_DIALOG;
		}
		// Any procedure ident not listed above, for example 2 or 13, has no document-list
		// counterpart and yields null, which callers must handle.
		return null;
	}

}
