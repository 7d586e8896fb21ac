package de.dorrevia.mtext.editor.ui.dialog.resource;
import java.util.List;
import java.util.ListResourceBundle;

/**
 * Key/value table for dialog labels; each key is one of the dialog prefixes joined with a label
 * name, looked up through the standard ResourceBundle API.
 */
public class DialogResources extends ListResourceBundle {
    /**
     * Rows of {key, value} pairs returned by getContents(). ListResourceBundle reads this array
     * only on the first lookup and caches it, so it must be complete by then; later changes are
     * not seen.
     */
    private Object[][] mContents;
    /*
    ** Specifies the prefix for the label of the OkCancel button panel of dialogs.
    */
    private static final String OK_CANCEL_PANEL = "OkCancelPanel";
    /*
    ** Specifies the prefix for the labels of the printer selection dialog.
    */
    private static final String PRINTER_SELECTION_DIALOG = "PrinterSelection";
    /*
    ** Specifies the prefix for the labels of the hyperlink dialog.
    */
    private static final String HYPERLINK_DIALOG = "HyperlinkDialog";
    /*
    ** Specifies the prefix for the labels of the font dialog.
    */
    private static final String FONT_DIALOG = "FontDialog";
    /*
    ** Specifies the prefix for the labels of the message dialog.
    */
    private static final String MESSAGE_DIALOG = "MessageDialog";
    /*
    ** Specifies the prefix for the labels of the search dialog.
    */
    private static final String SEARCH_DIALOG = "SearchDialog";
    /*
    ** Specifies the prefix for the labels of the favourites dialog.
    */
    private static final String FAVOURITES_DIALOG = "FavouritesDialog";
    /*
    ** Specifies the prefix for the labels of the paragraph dialog.
    */
    private static final String PARAGRAPH_DIALOG = "ParagraphDialog";
    /*
    ** Specifies the prefix for the labels of the bullet dialog.
    */
    private static final String BULLET_DIALOG = "BulletDialog";
    /*
    ** Specifies the prefix for the labels of the picture dialog.
    */
    private static final String PICTURE_DIALOG = "PictureDialog";
    /*
    ** Specifies the prefix for the labels of the model dialog.
    */
    private static final String MODEL_DIALOG = "ModelDialog";
    /*
    ** Specifies the prefix for the labels of the cell borders dialog.
    */
    private static final String BORDERS_DIALOG = "CellBordersDialog";
    /*
    ** Specifies the prefix for the labels of the configuration dialog.
    */
    private static final String CONFIGURATION_DIALOG = "ConfigurationDialog";
    /*
    ** Specifies the prefix for the labels of the field dialog.
    */
    private static final String FIELD_DIALOG = "FieldDialog";
    /*
    ** Specifies the prefix for the labels of the spell dialog.
    */
    private static final String SPELL_DIALOG = "SpellDialog";
    /*
    ** Specifies the prefix for the labels of the signature dialog.
    */
    private static final String SIGNATURE_DIALOG = "SignatureDialog";
    /*
    ** Specifies the prefix for the labels of the document properties dialog.
    */
    private static final String DOCUMENT_PROPERTIES_DIALOG = "DocumentPropertiesDialog";
    /*
    ** Specifies the prefix for the labels of the document versions dialog.
    */
    private static final String DOCUMENT_VERSIONS_DIALOG = "DocumentVersionsDialog";
    /*
    ** Specifies the prefix for the labels of the about dialog.
    */
    private static final String ABOUT_DIALOG = "AboutDialog";
    /*
    ** Specifies the prefix for the labels of the columns dialog.
    */
    private static final String COLUMNS_DIALOG = "ColumnsDialog";
    /*
    ** Specifies the prefix for the labels of the symbol dialog.
    */
    private static final String SYMBOL_DIALOG = "SymbolDialog";
    /*
    ** Specifies the prefix for the labels of the errors dialog.
    */
    private static final String ERRORS_DIALOG = "ErrorsDialog";
    /*
    ** Specifies the prefix for the labels of the save as dialog.
    */
    private static final String SAVE_AS_DIALOG = "SaveAsDialog";
    /*
    ** Specifies the prefix for the labels of the import dialog.
    */
    private static final String IMPORT_DIALOG = "ImportDialog";
    /*
    ** Specifies the prefix for the labels of the table dialog.
    */
    private static final String TABLE_DIALOG = "TableDialog";
    /*
    ** Specifies the prefix for the labels of the cua info dialog.
    */
    private static final String CUA_INFO_DIALOG = "CuaInfoDialog";
    /*
    ** Specifies the prefix for the labels of the select application dialog.
    */
    private static final String SELECT_APPLICATION_DIALOG = "SelectApplicationDialog";
    /*
    ** Specifies the prefix for the labels of the file format dialog.
    */
    private static final String FILE_FORMAT_DIALOG = "FileFormatDialog";
    /*
    ** Specifies the prefix for the labels of the change user/password dialog.
    */
    private static final String CHANGE_USER_PASSWORD_DIALOG = "ChangeUserPasswordDialog";
    /*
    ** Specifies the prefix for the labels of the attachment dialog.
    */
    private static final String ATTACHMENT_DIALOG = "AttachmentDialog";
    /*
    ** Specifies the prefix for the labels of the color dialog.
    */
    private static final String COLOR_DIALOG = "ColorDialog";
    /*
    ** Specifies the prefix for the labels of the workbench color dialog.
    */
    private static final String WORKBENCH_COLOR_DIALOG = "WorkbenchColorDialog";
    /*
    ** Specifies the prefix for the labels of the error save dialog.
    */
    private static final String SWING_ERROR_SAVE_DIALOG = "SwingErrorSaveDialog";
    /*
    ** Specifies the prefix for configuration specific options.
    */
    public static final String OPTIONS_PREFIX = CONFIGURATION_DIALOG;
    

    // --- Construction -------------------------------------------------------

    /**
     ** Constructs a DialogResources.
     **/
    public DialogResources() {
        // Runs in the constructor so the table is in place before the bundle is returned and any
        // key is looked up.
        install();
    }


    // --- Implementation -----------------------------------------------------

    /**
     * Adds a entry to a list that contains the contents for the resource bundle.
     *
     * @param list     the list where to add a new entry.
     * @param id       the resource identifier.
     * @param value    the value of the resource.
     */
    private void add(List list, String id, String value) {
        // ListResourceBundle expects the key at index 0 and the value at index 1. A null id or
        // value makes the first lookup throw NullPointerException. If an id is added twice, the
        // later value wins.
        String[] entry = new String[] { id, value };
        // The list is raw, so nothing checks what goes in; every entry must be a two-element array
        // like the one built above.
        list.add(entry);
    }
    

    /**
     * Returns the contents of the resources.
     *
     * @return         the content of the resource
     */
    @Override
    protected Object[][] getContents() {
        // Called by ListResourceBundle at most once per bundle instance. A null array here fails
        // the first lookup with NullPointerException instead of a MissingResourceException.
        return mContents;
    }


}
