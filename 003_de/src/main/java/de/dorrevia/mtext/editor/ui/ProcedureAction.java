package de.dorrevia.mtext.editor.ui;

/** 
 *  Types of defined actions.
 *
 */
public class ProcedureAction extends AbstractUIAction
{
    /**
     * Changing this value makes instances serialized with the old value unreadable.
     */
    private static final long serialVersionUID = -1662395578190794687L;

    //---------------------------------------------------------------------------
	//   Actions implemented directly by UI class. They don't have a 
	//   "Do..."-method.
	//---------------------------------------------------------------------------


    /*pp*/ static final int HELP_ID = 1;
    /*pp*/ static final String HELP_NAME = "HelpWindow"; 

    /**
     * Display a help window overview of possible procedures.
     */
	public static final ProcedureAction HELP = new ProcedureAction(HELP_ID, HELP_NAME);
	
	
    /*pp*/ static final int SAVE_ID = 2;
    /*pp*/ static final String SAVE_NAME = "Save"; 

    /**
     * Save the current document into the folder.
     */
	public static final ProcedureAction SAVE = new ProcedureAction(SAVE_ID, SAVE_NAME);
	
	
    /*pp*/ static final int SAVE_AS_ID = 3;
    /*pp*/ static final String SAVE_AS_NAME = "SaveAs"; 

    /**
     * Save the current document into a new folder.
     */
	public static final ProcedureAction SAVE_AS = new ProcedureAction(SAVE_AS_ID, SAVE_AS_NAME);
	
	
    /*pp*/ static final int INSERT_SIGNATURE_DIALOG_ID = 4;
    /*pp*/ static final String INSERT_SIGNATURE_DIALOG_NAME = "InsertSignatureDialog"; 

    /**
     * Inserts a signature at the cursors position and saves the document to
     * the current folder.
     */
	public static final ProcedureAction INSERT_SIGNATURE_DIALOG = new ProcedureAction(INSERT_SIGNATURE_DIALOG_ID, INSERT_SIGNATURE_DIALOG_NAME);

	
    /*pp*/ static final int SPELLCHECK_DIALOG_ID = 5;
    /*pp*/ static final String SPELLCHECK_DIALOG_NAME = "SpellcheckDialog"; 

    /**
     * Checks the spelling of a document. 
     */
	public static final ProcedureAction SPELLCHECK_DIALOG = new ProcedureAction(SPELLCHECK_DIALOG_ID, SPELLCHECK_DIALOG_NAME);


    /*pp*/ static final int DOCUMENT_PROPERTIES_DIALOG_ID = 6;
    /*pp*/ static final String DOCUMENT_PROPERTIES_DIALOG_NAME = "DocumentPropertiesDialog"; 

    /**
     * Display document properties and edit "Last edited by".
     */
	public static final ProcedureAction DOCUMENT_PROPERTIES_DIALOG = new ProcedureAction(DOCUMENT_PROPERTIES_DIALOG_ID, DOCUMENT_PROPERTIES_DIALOG_NAME);

	
    /*pp*/ static final int EXIT_ID = 7;
    /*pp*/ static final String EXIT_NAME = "Exit"; 

    /**
     * Exit the OA/WEB 3D M/TEXT Editor.
     */
	public static final ProcedureAction EXIT = new ProcedureAction(EXIT_ID, EXIT_NAME);


    /*pp*/ static final int EXPLAIN_ID = 8;
    /*pp*/ static final String EXPLAIN_NAME = "Explain"; 

    /**
     * For the current 3D model, give a model explanation procedure file.
     * This procedure file must be located in the model folder or in the 
     * "shared.models" folder in the document folder.
     */
	public static final ProcedureAction EXPLAIN = new ProcedureAction(EXPLAIN_ID, EXPLAIN_NAME);
	

    /*pp*/ static final int CLOSE_ID = 9;
    /*pp*/ static final String CLOSE_NAME = "Close"; 

    /**
     * Activate another open window or open last document.
     */
	public static final ProcedureAction CLOSE = new ProcedureAction(CLOSE_ID, CLOSE_NAME);
	

    /*pp*/ static final int ABOUT_ID = 10;
    /*pp*/ static final String ABOUT_NAME = "AboutBox"; 

    /**
     * Shows info about M/TEXT and OA/WEB (3D).
     */
	public static final ProcedureAction ABOUT = new ProcedureAction(ABOUT_ID, ABOUT_NAME);
	

    /*pp*/ static final int PRINT_ID = 11;
    /*pp*/ static final String PRINT_NAME = "Print"; 
    
    /**
     * Prints the document with default printer.
     */
	public static final ProcedureAction PRINT = new ProcedureAction(PRINT_ID, PRINT_NAME);
	

    /*pp*/ static final int PRINT_DIALOG_ID = 12;
    /*pp*/ static final String PRINT_DIALOG_NAME = "PrintDialog"; 
	
    /**
     * Print the document. A dialog allows e.g. the selection of pages and 
     * the printer.
     */
	public static final ProcedureAction PRINT_DIALOG = new ProcedureAction(PRINT_DIALOG_ID, PRINT_DIALOG_NAME);
	

    /*pp*/ static final int PREVIEW_ID = 13;
    /*pp*/ static final String PREVIEW_NAME = "Preview"; 
	
    /**
     * Opens the print preview dialog in a new window.
     */
	public static final ProcedureAction PREVIEW = new ProcedureAction(PREVIEW_ID, PREVIEW_NAME);

	
    /*pp*/ static final int PRINT_REMOTE_ID = 14;
    /*pp*/ static final String PRINT_REMOTE_NAME = "PrintRemote"; 
	
    /**
     * Prints the document on a remote server.
     */
	public static final ProcedureAction PRINT_REMOTE = new ProcedureAction(PRINT_REMOTE_ID, PRINT_REMOTE_NAME);
	

    /*pp*/ static final int OPEN_ID = 15;
    /*pp*/ static final String OPEN_NAME = "Open"; 

    /**
     * Opens a single document.
     */
	public static final ProcedureAction OPEN = new ProcedureAction(OPEN_ID, OPEN_NAME);
	

    /*pp*/ static final int REOPEN_ID = 16;
    /*pp*/ static final String REOPEN_NAME = "Reopen"; 

    /**
     * Reloads the current document
     */
	public static final ProcedureAction REOPEN = new ProcedureAction(REOPEN_ID, REOPEN_NAME);
	

    /*pp*/ static final int SHOW_DOCUMENT_LIST_ID = 17;
    /*pp*/ static final String SHOW_DOCUMENT_LIST_NAME = "ShowDocumentList"; 

    /**
     * Display a selection box with all currently open documents.
     */
	public static final ProcedureAction SHOW_DOCUMENT_LIST = new ProcedureAction(SHOW_DOCUMENT_LIST_ID, SHOW_DOCUMENT_LIST_NAME);
	

    /*pp*/ static final int ACTIVE_HELP_ID = 18;
    /*pp*/ static final String ACTIVE_HELP_NAME = "ActiveHelp"; 

    /**
     * Activate active help mode, either activate or disable display of one
     * of 8 individual help windows for  the selected parameters.
     * The individual windows must be initially explicitely activated, but
     * the activated windows in the proc are automatically opened.
     */
	public static final ProcedureAction ACTIVE_HELP = new ProcedureAction(ACTIVE_HELP_ID, ACTIVE_HELP_NAME);
	

    /*pp*/ static final int EXECPROC_ID = 19;
    /*pp*/ static final String EXECPROC_NAME = "ExecuteProcedure"; 

    /**
     * Execute the procedure parameter as a local or remote procedure
     * (determined by procedure path name).
     */
	public static final ProcedureAction EXECPROC = new ProcedureAction(EXECPROC_ID, EXECPROC_NAME);
	

    /*pp*/ static final int EXECPROCDLG_ID = 20;
    /*pp*/ static final String EXECPROCDLG_NAME = "ExecuteProcedureDlg"; 

    /**
     * Display a dialog box for selecting a procedure to execute.
     */
	public static final ProcedureAction EXECPROCDLG = new ProcedureAction(EXECPROCDLG_ID, EXECPROCDLG_NAME);


    /*pp*/ static final int EXECCOMMAND_ID = 21;
    /*pp*/ static final String EXECCOMMAND_NAME = "ExecuteCommand"; 

    /**
     * Execute a command action. The first parameter is the nme of the 
     * command action (like the name used for "InvokeCommand").
     */
	public static final ProcedureAction EXECCOMMAND = new ProcedureAction(EXECCOMMAND_ID, EXECCOMMAND_NAME);


    /*pp*/ static final int EXECUTE_PROGRAM_ID = 22;
    /*pp*/ static final String EXECUTE_PROGRAM_NAME = "ExecuteProgram"; 

    /**
     * Execute an external program. The first parameter is the pathname
     * of the program to execute.
     */
	public static final ProcedureAction EXECUTE_PROGRAM = new ProcedureAction(EXECUTE_PROGRAM_ID, EXECUTE_PROGRAM_NAME);


    /*pp*/ static final int SEARCH_STRING_ID = 23;
    /*pp*/ static final String SEARCH_STRING_NAME = "SearchString"; 

    /**
     * Search a string in the bookmarks.
     */
	public static final ProcedureAction SEARCH_STRING = new ProcedureAction(SEARCH_STRING_ID, SEARCH_STRING_NAME);


    /*pp*/ static final int SEARCH_BOOKMARK_ID = 24;
    /*pp*/ static final String SEARCH_BOOKMARK_NAME = "SearchBookmark"; 

    /**
     * Searches a bookmark inside the current document.
     * If it is found, the window with the bookmark is focused.
     */
    public static final ProcedureAction SEARCH_BOOKMARK = new ProcedureAction(SEARCH_BOOKMARK_ID, SEARCH_BOOKMARK_NAME);

    
    /*pp*/ static final int EXPORT_ID = 25;
    /*pp*/ static final String EXPORT_NAME = "Export"; 

    /**
     * Export the current document (and the model of the active model window), ...
     */
    public static final ProcedureAction EXPORT = new ProcedureAction(EXPORT_ID, EXPORT_NAME);

    /*pp*/ static final int CUA_INFO_DIALOG_ID = 26;
    /*pp*/ static final String CUA_INFO_DIALOG_NAME = "CuaInfoDialog";

    /**
     * CUA requirements 
     */
    public static final ProcedureAction CUA_INFO_DIALOG = new ProcedureAction(CUA_INFO_DIALOG_ID, CUA_INFO_DIALOG_NAME);
    
    /*pp*/ static final int EXECUTE_PROGRAM_HOST_ID = 27;
    /*pp*/ static final String EXECUTE_PROGRAM_HOST_NAME = "ExecuteProgramHost";

    /**
     * Execute an external program. The first parameter is the pathname
     * of the program to execute.
     */
    public static final ProcedureAction EXECUTE_PROGRAM_HOST = new ProcedureAction(EXECUTE_PROGRAM_HOST_ID, EXECUTE_PROGRAM_HOST_NAME);
    
    
    /**
     * Private, so the constants above are the only instances. Each ident must stay unique, because
     * equals and hashCode look at the ident alone. A new action needs a new ID/NAME pair and a
     * constant built from them.
     */
    private ProcedureAction(int ident, String name)
    {
        super(ident, name, false);
    }

    /**
     * Diagnostics for printing the class structure.
     * @return a string representation of the class.
     */
    @Override
    public String toString() {
        // Example: SAVE prints as "ProcedureAction.Save".
        return "ProcedureAction." + this.getName();
    }
    
    public /*override*/ int hashCode()
    {
        // Consistent with equals: equal idents give equal hashes. Example: SAVE with ident 2
        // hashes to 62.
        return (getIdent() * 31);
    }

    public /*override*/ boolean equals(Object o)
    {
        // Shortcut for the same instance; the ident check below would give the same answer.
        if(o == this)
        {
            return true;
        }
        // Also false for null.
        if(o instanceof ProcedureAction)
        {
            // The name is not compared, so two actions with the same ident and different names
            // would count as equal. Compare actions with equals rather than ==, since equality is
            // defined by the ident.
            if(((ProcedureAction)o).getIdent() == this.getIdent())
            {
                return true;
            }
        }
        return false;
    }

 }
