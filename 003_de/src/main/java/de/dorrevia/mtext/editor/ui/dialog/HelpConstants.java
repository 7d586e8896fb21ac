/*
 * Holds the help page file names opened for editor dialogs, their tabs, confirmation hints and
 * error messages, with one string constant per entry. A dialog passes its constant to its base
 * class on construction, as GenericTableDialog does with INSERT_TABLE_MAIN. Constants without a
 * modifier are package-private and usable only from this package, while those declared public can
 * also be read from other packages. Several constants share one file name, so help for those
 * dialogs or tabs opens the same page.
 */
package de.dorrevia.mtext.editor.ui.dialog;

/**
 * Help page file names for the editor dialogs.
 *
 */
public class HelpConstants {
    /* paragraph dialog */
    static final String PARAGRAPH_DIALOG_MAIN
            = "allgemeineabsatzeinstellungen.htm";

    /**
     * Each paragraph dialog tab gets a file of its own, distinct from PARAGRAPH_DIALOG_MAIN.
     */
    static final String PARAGRAPH_DIALOG_TABS 
            = "tabulatorenviadialogeinstellen.htm";

    static final String PARAGRAPH_DIALOG_FLOW 
            = "textflussvereinbaren.htm";

    static final String PARAGRAPH_DIALOG_BOX 
            = "umrandungdefinieren.htm";

    /**
     * Unlike the paragraph tab files above, this name follows the English naming used by the newer
     * entries further down.
     */
    static final String PARAGRAPH_DIALOG_PROTECTION
            = "paragraphdialogprotection.htm";

    /* about dialog */
    static final String ABOUT_DIALOG_MAIN = "versionsinfo.htm";

    /* search dialog */
    static final String SEARCH_DIALOG_MAIN = "suchenersetzenimdokument.htm";

    /* font dialog */
    static final String FONT_DIALOG_MAIN = "schriftartberdialogauswhlen.htm";

    /* model search dialog */
    static final String MODEL_SEARCH_DIALOG_MAIN = "bausteineberdensuchdialogauswhlen.htm";

    /* bullet / numbering dialog */
    static final String BULLET_DIALOG_MAIN = "aufzhlungnummerierungviadialog.htm";
    /**
     * The numbers, bullets and graphics tabs hold the same file name as BULLET_DIALOG_MAIN, so all
     * four open one page; changing one constant leaves the others pointing at the old file.
     */
    static final String BULLET_DIALOG_NUMBERS = "aufzhlungnummerierungviadialog.htm";
    static final String BULLET_DIALOG_BULLETS = "aufzhlungnummerierungviadialog.htm";
    static final String BULLET_DIALOG_GRAPHICS = "aufzhlungnummerierungviadialog.htm";


    /* cell borders dialog */
    static final String CELL_BORDERS_DIALOG_MAIN = "tabellenrahmen.htm";

    /* columns dialog */
    static final String COLUMNS_DIALOG_MAIN = "spaltenformatieren.htm";

    /* configuration dialog */
    static final String CONFIGURATION_DIALOG_MAIN = "detailszurkonfiguration1.htm";


    /* document properties */
    static final String DOCUMENT_PROPS_DIALOG_MAIN = "dokumenteigenschaften.htm";
    /**
     * The signature, password, metadata and versions tabs of the document properties dialog each
     * map to a file separate from DOCUMENT_PROPS_DIALOG_MAIN.
     */
    static final String DOCUMENT_PROPS_DIALOG_SIGN = "unterschriftvereinbaren.htm";
    static final String DOCUMENT_PROPS_DIALOG_PASSWORD = "passwortvereinbaren.htm";
    static final String DOCUMENT_PROPS_DIALOG_METADATA = "documentmetadatadialog.htm";
    static final String DOCUMENT_PROPS_DIALOG_VERSIONS = "documentversionsdialog.htm";

    /* variable dialog */
    static final String VARIABLE_DIALOG_MAIN = "variableeinfgen.htm";

    /* bild einfügen (picture) */
    static final String PICTURE_DIALOG_MAIN = "bildeinfgen.htm";

    /* signature */
    static final String SIGNATURE_DIALOG_MAIN = "dokumentabzeichnen.htm";

    /* spelling */
    static final String SPELL_DIALOG_MAIN = "gezielterechtschreibprfungaufrufen.htm";

    /* symbol */
    static final String SYMBOL_DIALOG_MAIN = "sonderzeichen.htm";

    /* open document */
    static final String OPEN_DOCUMENT_DIALOG = "dokumentffnen1.htm";

    /* save document as */
    static final String SAVE_DOCUMENT_DIALOG = "dokumentspeichernunter1.htm";

    /* save multiple documents */
    static final String SAVE_MULTIPLE_DOCUMENT_DIALOG = "dokumentspeichernunter1.htm";

    /* insert table */
    static final String INSERT_TABLE_MAIN = "tabelleeinfgen.htm";
    
    /* Import document calls query name */
    static final String IMPORT_DOCUMENT_QUERY_NAME = "importdocumentqueryname.htm";
    
    /* Enter document password dialog */
    static final String ENTER_DOCUMENT_PASSWORD_DIALOG = "enterdocumentpassworddialog.htm";
    
    /* Hints */
    static final String ERROR_FAVOURITE_LIMIT_REACHED = "errorfavouritelimitreached.htm";
    /**
     * Confirmation hints around saving favourites; package-private like the other hint constants.
     */
    static final String CONFIRM_SAVE_FAVOURITES = "confirmsavefavourites.htm";
    static final String CONFIRM_SAVE_OVERWRITE_EXISTING = "confirmsaveoverwriteexisting.htm";
    
    /* Favourites */
    static final String FAVOURITES_CONFIRM_DELETE = "favouritesconfirmdelete.htm";
    /**
     * Each favourites confirmation case maps to a distinct file, none shared with
     * FAVOURITES_CONFIRM_DELETE.
     */
    static final String FAVOURITES_CONFIRM_DELETE_ITEM = "favouritesconfirmdeleteitem.htm";
    static final String FAVOURITES_CONFIRM_FOLDER_NOT_UNIQUE = "favouritesconfirmfoldernotunique.htm";
    static final String FAVOURITES_CONFIRM_NAME_NOT_UNIQUE = "favouritesconfirmnamenotunique.htm";
    static final String FAVOURITES_CONFIRM_OVERWRITE = "favouritesconfirmoverwrite.htm";

    /* Organize favourites dialog */
    static final String ORGANIZE_FAVOURITES_DIALOG_MAIN = "organizefavouritesdialog.htm";

    /* Insert favourite dialog */
    static final String INSERT_FAVOURITE_DIALOG_MAIN = "insertfavouritedialog.htm";

    /** Select document processing application */
    public static final String SELECT_DOCUMENT_APPLICATION = "selectdocumentapplication.htm";


    /* errors */
    
    public static final String ERROR_FAVOURITES_LOCKED = "errorfavouriteslocked.htm";
    /**
     * Public like ERROR_FAVOURITES_LOCKED above, so code outside this package can reference this
     * page.
     */
    public static final String CONFIRM_FORCED_EXIT = "confirmforcedexit.htm";

    /**
     * Public page for choosing the export file format.
     */
    public static final String FILE_FORMAT_MAIN = "fileformatmain.htm";

    /** ChangePassword */
    public static final String CHANGE_USER_PASSWORD_DIALOG_MAIN = "changeuserpassword.htm";

    /** Error saving favourite folders */
    public static final String SAVE_FAVOURITES_FAILED = "savefavouritesfailed.htm";

    /** Error loading favourites */
    public static final String ERROR_LOADING_FAVOURITES = "loadfavouritesfailed.htm";

    /** attachments handling. */
    static final String ATTACHMENT_DIALOG_MAIN = "attachmentdialog.htm";

    /**
     * Public like the error pages above it, unlike ATTACHMENT_DIALOG_MAIN just before it, which
     * stays package-private.
     */
    public static final String VARIABLE_MISSING_IN_DOCUMENT = "variablemissingindocument.htm";
}
