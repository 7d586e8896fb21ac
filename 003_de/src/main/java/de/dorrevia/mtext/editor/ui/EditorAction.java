/*
 * Defines a fixed set of editor actions as static constants, each holding a numeric ident, a
 * lookup name, an asynchronous flag and a recordable flag. The static blocks build the constants
 * in the order they are declared. The ACTIONS array then collects them in ascending ident order,
 * and a later static block indexes that array by name so fromName can turn a string into its
 * constant. fromProcedureAction translates a separate numbering of procedure actions into these
 * constants, and two small arrays single out the macro and test actions. Equality and hashing
 * depend only on the ident, so two instances with the same ident count as the same action.
 */
package de.dorrevia.mtext.editor.ui;

import java.io.Serializable;
import java.util.HashMap;

/**
 * All available actions, for identifying the action to execute.
 * @see #getIdent
 * @see #getName
 */
public class EditorAction extends AbstractUIAction implements Serializable {
  /**
   * Keeping this value fixed lets serialized instances written earlier be read back. Changing it
   * makes Java serialization reject those streams with an InvalidClassException.
   */
  private final static long serialVersionUID = -7335527347545990408L;

  /**
   * Set once in the constructor and read only through isRecordable. True for most constants; the
   * file, folder, import, version and macro actions listed further down pass false.
   */
  private final boolean mRecordable;

  /**
   * Builds an action with ident 0, a null name and recordable false. No constant uses ident 0 and
   * this instance is not in ACTIONS, so fromName never returns it. Because equals compares idents,
   * any two instances made this way are equal to each other.
   */
  public EditorAction() {    this(0, null, false, false);
  }

  /**
   * Being private, this constructor can only be reached from inside the class: from the static
   * blocks below and from the public no-argument constructor.
   */
  private EditorAction(
    int ident, String name, boolean asynchronous, boolean recordable) {
    // The ident, name and asynchronous flag are handed to the superclass, which this class reads
    // back through the inherited getIdent and getName. Everything defined here, including equals,
    // hashCode, toString and the name map, depends on those two values.
    super(ident, name, asynchronous);
    // The recordable flag is kept here rather than in the superclass, so only EditorAction carries
    // it.
    mRecordable= recordable;
  }

  /**
   * Declared final with no initializer, so the compiler requires the static block after it to
   * assign it exactly once. Every constant below follows the same pattern: a field, then an int
   * ident, then a name string, then a static block.
   */
  public final static EditorAction FONT_BOLD;
  /**
   * The ident fields are package-visible constant expressions, so code in this package can use
   * them as switch case labels. Each one must be unique, because equals and hashCode treat two
   * actions with the same ident as one action.
   */
  final static int FONT_BOLD_ID= 1;
  /**
   * The name is the key that ACTION_BY_NAME and fromName use. Renaming this string changes which
   * input finds the constant, and toString would then print, for example, EditorAction.Bold with
   * the new text.
   */
  final static String FONT_BOLD_NAME= "Bold";
  static {
    // All constants pass false for asynchronous; they differ only in the last argument, the
    // recordable flag. Here it is true.
    FONT_BOLD= new EditorAction(FONT_BOLD_ID, FONT_BOLD_NAME, false, true);
  }

  public final static EditorAction FONT_ITALIC;
  final static int FONT_ITALIC_ID= 2;
  final static String FONT_ITALIC_NAME= "Italic";
  static {
    FONT_ITALIC= new EditorAction(FONT_ITALIC_ID, FONT_ITALIC_NAME, false, true);
  }

  public final static EditorAction FONT_UNDERLINED;
  final static int FONT_UNDERLINED_ID= 3;
  final static String FONT_UNDERLINED_NAME= "Underlined";
  static {
    FONT_UNDERLINED= new EditorAction(FONT_UNDERLINED_ID, FONT_UNDERLINED_NAME, false, true);
  }

  public final static EditorAction FONT_STRIKEOUT;
  final static int FONT_STRIKEOUT_ID= 4;
  final static String FONT_STRIKEOUT_NAME= "Strikeout";
  static {
    FONT_STRIKEOUT= new EditorAction(FONT_STRIKEOUT_ID, FONT_STRIKEOUT_NAME, false, true);
  }

  public final static EditorAction FONT_BOOKMARK;
  final static int FONT_BOOKMARK_ID= 5;
  final static String FONT_BOOKMARK_NAME= "Bookmark";
  static {
    FONT_BOOKMARK= new EditorAction(FONT_BOOKMARK_ID, FONT_BOOKMARK_NAME, false, true);
  }

  public final static EditorAction FONT_DISABLE_LINEBREAKS;
  final static int FONT_DISABLE_LINEBREAKS_ID= 6;
  final static String FONT_DISABLE_LINEBREAKS_NAME= "DisableLinebreaks";
  static {
    // The name is written as one word in camel case, "DisableLinebreaks". The constant name
    // FONT_DISABLE_LINEBREAKS cannot be used as the lookup key; fromName only matches this exact
    // string.
    FONT_DISABLE_LINEBREAKS= new EditorAction(FONT_DISABLE_LINEBREAKS_ID, FONT_DISABLE_LINEBREAKS_NAME, false, true);
  }

  public final static EditorAction FONT_SUPERSCRIPT;
  final static int FONT_SUPERSCRIPT_ID= 7;
  final static String FONT_SUPERSCRIPT_NAME= "Superscript";
  static {
    FONT_SUPERSCRIPT= new EditorAction(FONT_SUPERSCRIPT_ID, FONT_SUPERSCRIPT_NAME, false, true);
  }

  public final static EditorAction FONT_SUBSCRIPT;
  final static int FONT_SUBSCRIPT_ID= 8;
  final static String FONT_SUBSCRIPT_NAME= "Subscript";
  static {
    FONT_SUBSCRIPT= new EditorAction(FONT_SUBSCRIPT_ID, FONT_SUBSCRIPT_NAME, false, true);
  }

  public final static EditorAction UNDO;
  final static int UNDO_ID= 9;
  final static String UNDO_NAME= "Undo";
  static {
    // UNDO and REDO are created with recordable true, like the editing actions around them.
    UNDO= new EditorAction(UNDO_ID, UNDO_NAME, false, true);
  }

  public final static EditorAction REDO;
  final static int REDO_ID= 10;
  final static String REDO_NAME= "Redo";
  static {
    REDO= new EditorAction(REDO_ID, REDO_NAME, false, true);
  }

  public final static EditorAction CUT;
  final static int CUT_ID= 11;
  final static String CUT_NAME= "Cut";
  static {
    CUT= new EditorAction(CUT_ID, CUT_NAME, false, true);
  }

  public final static EditorAction COPY;
  final static int COPY_ID= 12;
  final static String COPY_NAME= "Copy";
  static {
    COPY= new EditorAction(COPY_ID, COPY_NAME, false, true);
  }

  public final static EditorAction PASTE;
  final static int PASTE_ID= 13;
  final static String PASTE_NAME= "Paste";
  static {
    PASTE= new EditorAction(PASTE_ID, PASTE_NAME, false, true);
  }

  public final static EditorAction PASTE_AS_TEXT;
  final static int PASTE_AS_TEXT_ID= 14;
  final static String PASTE_AS_TEXT_NAME= "PasteAsText";
  static {
    PASTE_AS_TEXT= new EditorAction(PASTE_AS_TEXT_ID, PASTE_AS_TEXT_NAME, false, true);
  }

  public final static EditorAction PASTE_AS_FORMATED;
  final static int PASTE_AS_FORMATED_ID= 15;
  final static String PASTE_AS_FORMATED_NAME= "PasteFormated";
  static {
    // The lookup name is "PasteFormated", not "PasteAsFormated", so it differs from the pattern of
    // PASTE_AS_TEXT's name "PasteAsText". Callers of fromName need this exact spelling.
    PASTE_AS_FORMATED= new EditorAction(PASTE_AS_FORMATED_ID, PASTE_AS_FORMATED_NAME, false, true);
  }

  public final static EditorAction FONT_NAME;
  final static int FONT_NAME_ID= 16;
  final static String FONT_NAME_NAME= "FontName";
  static {
    FONT_NAME= new EditorAction(FONT_NAME_ID, FONT_NAME_NAME, false, true);
  }

  public final static EditorAction FONT_SIZE;
  final static int FONT_SIZE_ID= 17;
  final static String FONT_SIZE_NAME= "FontSize";
  static {
    FONT_SIZE= new EditorAction(FONT_SIZE_ID, FONT_SIZE_NAME, false, true);
  }

  public final static EditorAction ALIGNMENT_LEFT;
  final static int ALIGNMENT_LEFT_ID= 18;
  /**
   * The alignment names are the bare words "Left", "Right", "Justify" and "Center", without any
   * prefix. A string such as "AlignmentLeft" therefore gives null from fromName.
   */
  final static String ALIGNMENT_LEFT_NAME= "Left";
  static {
    ALIGNMENT_LEFT= new EditorAction(ALIGNMENT_LEFT_ID, ALIGNMENT_LEFT_NAME, false, true);
  }

  public final static EditorAction ALIGNMENT_RIGHT;
  final static int ALIGNMENT_RIGHT_ID= 19;
  final static String ALIGNMENT_RIGHT_NAME= "Right";
  static {
    ALIGNMENT_RIGHT= new EditorAction(ALIGNMENT_RIGHT_ID, ALIGNMENT_RIGHT_NAME, false, true);
  }

  public final static EditorAction ALIGNMENT_JUSTIFY;
  final static int ALIGNMENT_JUSTIFY_ID= 20;
  final static String ALIGNMENT_JUSTIFY_NAME= "Justify";
  static {
    ALIGNMENT_JUSTIFY= new EditorAction(ALIGNMENT_JUSTIFY_ID, ALIGNMENT_JUSTIFY_NAME, false, true);
  }

  public final static EditorAction ALIGNMENT_CENTERED;
  final static int ALIGNMENT_CENTERED_ID= 21;
  /**
   * The name is "Center" while the constant is ALIGNMENT_CENTERED. Lookups by name must use
   * "Center".
   */
  final static String ALIGNMENT_CENTERED_NAME= "Center";
  static {
    ALIGNMENT_CENTERED= new EditorAction(ALIGNMENT_CENTERED_ID, ALIGNMENT_CENTERED_NAME, false, true);
  }

  public final static EditorAction ZOOM;
  final static int ZOOM_ID= 22;
  final static String ZOOM_NAME= "Zoom";
  static {
    ZOOM= new EditorAction(ZOOM_ID, ZOOM_NAME, false, true);
  }

  public final static EditorAction ZOOM_IN;
  final static int ZOOM_IN_ID= 23;
  /**
   * This name and ZOOM_OUT_NAME contain a space ("Zoom in", "Zoom out"), unlike the camel-case
   * names elsewhere. HashMap lookup compares strings exactly, so "ZoomIn" finds nothing.
   */
  final static String ZOOM_IN_NAME= "Zoom in";
  static {
    ZOOM_IN= new EditorAction(ZOOM_IN_ID, ZOOM_IN_NAME, false, true);
  }

  public final static EditorAction ZOOM_OUT;
  final static int ZOOM_OUT_ID= 24;
  final static String ZOOM_OUT_NAME= "Zoom out";
  static {
    ZOOM_OUT= new EditorAction(ZOOM_OUT_ID, ZOOM_OUT_NAME, false, true);
  }

  public final static EditorAction NEW;
  final static int NEW_ID= 25;
  final static String NEW_NAME= "New";
  static {
    NEW= new EditorAction(NEW_ID, NEW_NAME, false, true);
  }

  public final static EditorAction SAVE;
  final static int SAVE_ID= 26;
  final static String SAVE_NAME= "Save";
  static {
    // SAVE is the first constant created with recordable false. SAVE_AS, EXPORT, IMPORT, OPEN,
    // OPEN_DIALOG and REOPEN below do the same, so isRecordable returns false for this whole
    // file-handling group.
    SAVE= new EditorAction(SAVE_ID, SAVE_NAME, false, false);
  }

  public final static EditorAction SAVE_AS;
  final static int SAVE_AS_ID= 27;
  final static String SAVE_AS_NAME= "SaveAs";
  static {
    SAVE_AS= new EditorAction(SAVE_AS_ID, SAVE_AS_NAME, false, false);
  }

  public final static EditorAction EXPORT;
  final static int EXPORT_ID= 28;
  final static String EXPORT_NAME= "Export";
  static {
    // EXPORT is non-recordable. fromProcedureAction maps procedure ident 25 to this constant.
    EXPORT= new EditorAction(EXPORT_ID, EXPORT_NAME, false, false);
  }

  public final static EditorAction IMPORT;
  final static int IMPORT_ID= 29;
  final static String IMPORT_NAME= "Import";
  static {
    IMPORT= new EditorAction(IMPORT_ID, IMPORT_NAME, false, false);
  }

  public final static EditorAction OPEN;
  final static int OPEN_ID= 30;
  final static String OPEN_NAME= "Open";
  static {
    // OPEN is non-recordable. It is also the target of procedure ident 15 in fromProcedureAction.
    OPEN= new EditorAction(OPEN_ID, OPEN_NAME, false, false);
  }

  public final static EditorAction OPEN_DIALOG;
  final static int OPEN_DIALOG_ID= 31;
  final static String OPEN_DIALOG_NAME= "OpenDialog";
  static {
    OPEN_DIALOG= new EditorAction(OPEN_DIALOG_ID, OPEN_DIALOG_NAME, false, false);
  }

  public final static EditorAction REOPEN;
  final static int REOPEN_ID= 32;
  final static String REOPEN_NAME= "Reopen";
  static {
    // REOPEN closes the non-recordable group that starts at SAVE. The next constant, EXPLAIN, is
    // created with recordable true again.
    REOPEN= new EditorAction(REOPEN_ID, REOPEN_NAME, false, false);
  }

  public final static EditorAction EXPLAIN;
  final static int EXPLAIN_ID= 33;
  final static String EXPLAIN_NAME= "Explain";
  static {
    // EXPLAIN has ident 33 here, but fromProcedureAction reaches it through procedure ident 8. The
    // two numberings are independent and must not be mixed.
    EXPLAIN= new EditorAction(EXPLAIN_ID, EXPLAIN_NAME, false, true);
  }

  public final static EditorAction EXPLAIN_BY_INDEX;
  final static int EXPLAIN_BY_INDEX_ID= 34;
  final static String EXPLAIN_BY_INDEX_NAME= "ExplainByIndex";
  static {
    EXPLAIN_BY_INDEX= new EditorAction(EXPLAIN_BY_INDEX_ID, EXPLAIN_BY_INDEX_NAME, false, true);
  }

  public final static EditorAction FONT_DIALOG;
  final static int FONT_DIALOG_ID= 35;
  final static String FONT_DIALOG_NAME= "FontDialog";
  static {
    FONT_DIALOG= new EditorAction(FONT_DIALOG_ID, FONT_DIALOG_NAME, false, true);
  }

  public final static EditorAction SEARCH_DIALOG;
  final static int SEARCH_DIALOG_ID= 36;
  final static String SEARCH_DIALOG_NAME= "SearchDialog";
  static {
    SEARCH_DIALOG= new EditorAction(SEARCH_DIALOG_ID, SEARCH_DIALOG_NAME, false, true);
  }

  public final static EditorAction PRINT;
  final static int PRINT_ID= 37;
  final static String PRINT_NAME= "Print";
  static {
    PRINT= new EditorAction(PRINT_ID, PRINT_NAME, false, true);
  }

  public final static EditorAction PRINT_DIALOG;
  final static int PRINT_DIALOG_ID= 38;
  final static String PRINT_DIALOG_NAME= "PrintDialog";
  static {
    PRINT_DIALOG= new EditorAction(PRINT_DIALOG_ID, PRINT_DIALOG_NAME, false, true);
  }

  public final static EditorAction PRINT_REMOTE;
  final static int PRINT_REMOTE_ID= 39;
  final static String PRINT_REMOTE_NAME= "PrintRemote";
  static {
    PRINT_REMOTE= new EditorAction(PRINT_REMOTE_ID, PRINT_REMOTE_NAME, false, true);
  }

  public final static EditorAction PDF_EXPORT;
  final static int PDF_EXPORT_ID= 40;
  final static String PDF_EXPORT_NAME= "PdfExport";
  static {
    PDF_EXPORT= new EditorAction(PDF_EXPORT_ID, PDF_EXPORT_NAME, false, true);
  }

  public final static EditorAction PRINT_LOCAL_OMS;
  final static int PRINT_LOCAL_OMS_ID= 41;
  /**
   * The constant is PRINT_LOCAL_OMS, but its lookup name is "PrintLocalOnServer". fromName only
   * accepts the string.
   */
  final static String PRINT_LOCAL_OMS_NAME= "PrintLocalOnServer";
  static {
    PRINT_LOCAL_OMS= new EditorAction(PRINT_LOCAL_OMS_ID, PRINT_LOCAL_OMS_NAME, false, true);
  }

  public final static EditorAction FONT_REVERSED;
  final static int FONT_REVERSED_ID= 42;
  final static String FONT_REVERSED_NAME= "Reversed";
  static {
    FONT_REVERSED= new EditorAction(FONT_REVERSED_ID, FONT_REVERSED_NAME, false, true);
  }

  public final static EditorAction INSERT_MODELS;
  final static int INSERT_MODELS_ID= 43;
  final static String INSERT_MODELS_NAME= "InsertModels";
  static {
    INSERT_MODELS= new EditorAction(INSERT_MODELS_ID, INSERT_MODELS_NAME, false, true);
  }

  public final static EditorAction INSERT_MODEL_DIALOG;
  final static int INSERT_MODEL_DIALOG_ID= 44;
  final static String INSERT_MODEL_DIALOG_NAME= "InsertModelDialog";
  static {
    // INSERT_MODEL_DIALOG is created with recordable false, while its neighbour INSERT_MODELS and
    // the other dialog actions around it pass true.
    INSERT_MODEL_DIALOG= new EditorAction(INSERT_MODEL_DIALOG_ID, INSERT_MODEL_DIALOG_NAME, false, false);
  }

  public final static EditorAction PARAGRAPH_SETTINGS_DIALOG;
  final static int PARAGRAPH_SETTINGS_DIALOG_ID= 45;
  final static String PARAGRAPH_SETTINGS_DIALOG_NAME= "ParagraphSettingsDialog";
  static {
    PARAGRAPH_SETTINGS_DIALOG= new EditorAction(PARAGRAPH_SETTINGS_DIALOG_ID, PARAGRAPH_SETTINGS_DIALOG_NAME, false, true);
  }

  public final static EditorAction TABLE_INSERT_ROW;
  final static int TABLE_INSERT_ROW_ID= 46;
  final static String TABLE_INSERT_ROW_NAME= "TableInsertRow";
  static {
    TABLE_INSERT_ROW= new EditorAction(TABLE_INSERT_ROW_ID, TABLE_INSERT_ROW_NAME, false, true);
  }

  public final static EditorAction TABLE_DELETE_ROW;
  final static int TABLE_DELETE_ROW_ID= 47;
  final static String TABLE_DELETE_ROW_NAME= "TableDeleteRow";
  static {
    TABLE_DELETE_ROW= new EditorAction(TABLE_DELETE_ROW_ID, TABLE_DELETE_ROW_NAME, false, true);
  }

  public final static EditorAction TABLE_INSERT_COLUMN;
  final static int TABLE_INSERT_COLUMN_ID= 48;
  final static String TABLE_INSERT_COLUMN_NAME= "TableInsertColumn";
  static {
    TABLE_INSERT_COLUMN= new EditorAction(TABLE_INSERT_COLUMN_ID, TABLE_INSERT_COLUMN_NAME, false, true);
  }

  public final static EditorAction TABLE_DELETE_COLUMN;
  final static int TABLE_DELETE_COLUMN_ID= 49;
  final static String TABLE_DELETE_COLUMN_NAME= "TableDeleteColumn";
  static {
    TABLE_DELETE_COLUMN= new EditorAction(TABLE_DELETE_COLUMN_ID, TABLE_DELETE_COLUMN_NAME, false, true);
  }

  public final static EditorAction TABLE_CELL_BORDERS_DIALOG;
  final static int TABLE_CELL_BORDERS_DIALOG_ID= 50;
  final static String TABLE_CELL_BORDERS_DIALOG_NAME= "TableCellBordersDialog";
  static {
    TABLE_CELL_BORDERS_DIALOG= new EditorAction(TABLE_CELL_BORDERS_DIALOG_ID, TABLE_CELL_BORDERS_DIALOG_NAME, false, true);
  }

  public final static EditorAction TOGGLE_VISIBILITY;
  final static int TOGGLE_VISIBILITY_ID= 51;
  final static String TOGGLE_VISIBILITY_NAME= "ToggleVisibility";
  static {
    TOGGLE_VISIBILITY= new EditorAction(TOGGLE_VISIBILITY_ID, TOGGLE_VISIBILITY_NAME, false, true);
  }

  public final static EditorAction EDIT_FIELD;
  final static int EDIT_FIELD_ID= 52;
  final static String EDIT_FIELD_NAME= "EditField";
  static {
    EDIT_FIELD= new EditorAction(EDIT_FIELD_ID, EDIT_FIELD_NAME, false, true);
  }

  public final static EditorAction INSERT_FIELD;
  final static int INSERT_FIELD_ID= 53;
  final static String INSERT_FIELD_NAME= "InsertField";
  static {
    INSERT_FIELD= new EditorAction(INSERT_FIELD_ID, INSERT_FIELD_NAME, false, true);
  }

  public final static EditorAction INSERT_TABLE;
  final static int INSERT_TABLE_ID= 54;
  final static String INSERT_TABLE_NAME= "InsertTable";
  static {
    INSERT_TABLE= new EditorAction(INSERT_TABLE_ID, INSERT_TABLE_NAME, false, true);
  }

  public final static EditorAction DELETE_TABLE;
  final static int DELETE_TABLE_ID= 55;
  final static String DELETE_TABLE_NAME= "DeleteTable";
  static {
    DELETE_TABLE= new EditorAction(DELETE_TABLE_ID, DELETE_TABLE_NAME, false, true);
  }

  public final static EditorAction ABOUT;
  final static int ABOUT_ID= 56;
  /**
   * The lookup name is "AboutBox" rather than "About". Procedure ident 10 also maps to this
   * constant.
   */
  final static String ABOUT_NAME= "AboutBox";
  static {
    ABOUT= new EditorAction(ABOUT_ID, ABOUT_NAME, false, true);
  }

  public final static EditorAction CONFIGURATION_DIALOG;
  final static int CONFIGURATION_DIALOG_ID= 57;
  final static String CONFIGURATION_DIALOG_NAME= "ConfigurationDialog";
  static {
    CONFIGURATION_DIALOG= new EditorAction(CONFIGURATION_DIALOG_ID, CONFIGURATION_DIALOG_NAME, false, true);
  }

  public final static EditorAction SPELLCHECK_DIALOG;
  final static int SPELLCHECK_DIALOG_ID= 58;
  final static String SPELLCHECK_DIALOG_NAME= "SpellcheckDialog";
  static {
    // SPELLCHECK_DIALOG is reachable from procedure ident 5 as well as by its name
    // "SpellcheckDialog".
    SPELLCHECK_DIALOG= new EditorAction(SPELLCHECK_DIALOG_ID, SPELLCHECK_DIALOG_NAME, false, true);
  }

  public final static EditorAction TOGGLE_ONLINE_SPELLCHECK;
  final static int TOGGLE_ONLINE_SPELLCHECK_ID= 59;
  final static String TOGGLE_ONLINE_SPELLCHECK_NAME= "ToggleOnlineSpell";
  static {
    TOGGLE_ONLINE_SPELLCHECK= new EditorAction(TOGGLE_ONLINE_SPELLCHECK_ID, TOGGLE_ONLINE_SPELLCHECK_NAME, false, true);
  }

  public final static EditorAction TOGGLE_BULLET;
  final static int TOGGLE_BULLET_ID= 60;
  final static String TOGGLE_BULLET_NAME= "ToggleBullet";
  static {
    TOGGLE_BULLET= new EditorAction(TOGGLE_BULLET_ID, TOGGLE_BULLET_NAME, false, true);
  }

  public final static EditorAction PREVIEW;
  final static int PREVIEW_ID= 61;
  final static String PREVIEW_NAME= "Preview";
  static {
    PREVIEW= new EditorAction(PREVIEW_ID, PREVIEW_NAME, false, true);
  }

  public final static EditorAction CLOSE;
  final static int CLOSE_ID= 62;
  final static String CLOSE_NAME= "Close";
  static {
    CLOSE= new EditorAction(CLOSE_ID, CLOSE_NAME, false, true);
  }

  public final static EditorAction EXIT;
  final static int EXIT_ID= 63;
  final static String EXIT_NAME= "Exit";
  static {
    EXIT= new EditorAction(EXIT_ID, EXIT_NAME, false, true);
  }

  public final static EditorAction INC_INDENT;
  final static int INC_INDENT_ID= 64;
  final static String INC_INDENT_NAME= "IncreaseIndent";
  static {
    INC_INDENT= new EditorAction(INC_INDENT_ID, INC_INDENT_NAME, false, true);
  }

  public final static EditorAction DEC_INDENT;
  final static int DEC_INDENT_ID= 65;
  final static String DEC_INDENT_NAME= "DecreaseIndent";
  static {
    DEC_INDENT= new EditorAction(DEC_INDENT_ID, DEC_INDENT_NAME, false, true);
  }

  public final static EditorAction BULLET_SETTINGS_DIALOG;
  final static int BULLET_SETTINGS_DIALOG_ID= 66;
  final static String BULLET_SETTINGS_DIALOG_NAME= "BulletSettingsDialog";
  static {
    BULLET_SETTINGS_DIALOG= new EditorAction(BULLET_SETTINGS_DIALOG_ID, BULLET_SETTINGS_DIALOG_NAME, false, true);
  }

  public final static EditorAction INSERT_IMAGE_DIALOG;
  final static int INSERT_IMAGE_DIALOG_ID= 67;
  final static String INSERT_IMAGE_DIALOG_NAME= "InsertImageDialog";
  static {
    INSERT_IMAGE_DIALOG= new EditorAction(INSERT_IMAGE_DIALOG_ID, INSERT_IMAGE_DIALOG_NAME, false, true);
  }

  public final static EditorAction SETUP_IMAGE_DIALOG;
  final static int SETUP_IMAGE_DIALOG_ID= 68;
  final static String SETUP_IMAGE_DIALOG_NAME= "SetupImageDialog";
  static {
    SETUP_IMAGE_DIALOG= new EditorAction(SETUP_IMAGE_DIALOG_ID, SETUP_IMAGE_DIALOG_NAME, false, true);
  }

  public final static EditorAction INSERT_SIGNATURE;
  final static int INSERT_SIGNATURE_ID= 69;
  final static String INSERT_SIGNATURE_NAME= "InsertSignature";
  static {
    INSERT_SIGNATURE= new EditorAction(INSERT_SIGNATURE_ID, INSERT_SIGNATURE_NAME, false, true);
  }

  public final static EditorAction INSERT_SIGNATURE_DIALOG;
  final static int INSERT_SIGNATURE_DIALOG_ID= 70;
  final static String INSERT_SIGNATURE_DIALOG_NAME= "InsertSignatureDialog";
  static {
    INSERT_SIGNATURE_DIALOG= new EditorAction(INSERT_SIGNATURE_DIALOG_ID, INSERT_SIGNATURE_DIALOG_NAME, false, true);
  }

  public final static EditorAction DOCUMENT_PROPERTIES_DIALOG;
  final static int DOCUMENT_PROPERTIES_DIALOG_ID= 71;
  final static String DOCUMENT_PROPERTIES_DIALOG_NAME= "DocumentPropertiesDialog";
  static {
    DOCUMENT_PROPERTIES_DIALOG= new EditorAction(DOCUMENT_PROPERTIES_DIALOG_ID, DOCUMENT_PROPERTIES_DIALOG_NAME, false, true);
  }

  public final static EditorAction SELECT_ALL;
  final static int SELECT_ALL_ID= 72;
  final static String SELECT_ALL_NAME= "SelectAll";
  static {
    SELECT_ALL= new EditorAction(SELECT_ALL_ID, SELECT_ALL_NAME, false, true);
  }

  public final static EditorAction INSERT_PAGEBREAK;
  final static int INSERT_PAGEBREAK_ID= 73;
  final static String INSERT_PAGEBREAK_NAME= "InsertPageBreak";
  static {
    INSERT_PAGEBREAK= new EditorAction(INSERT_PAGEBREAK_ID, INSERT_PAGEBREAK_NAME, false, true);
  }

  public final static EditorAction COLUMN_SETUP_DIALOG;
  final static int COLUMN_SETUP_DIALOG_ID= 74;
  final static String COLUMN_SETUP_DIALOG_NAME= "ColumnSetupDialog";
  static {
    COLUMN_SETUP_DIALOG= new EditorAction(COLUMN_SETUP_DIALOG_ID, COLUMN_SETUP_DIALOG_NAME, false, true);
  }

  public final static EditorAction INSERT_COLUMNBREAK;
  final static int INSERT_COLUMNBREAK_ID= 75;
  final static String INSERT_COLUMNBREAK_NAME= "InsertColumnBreak";
  static {
    INSERT_COLUMNBREAK= new EditorAction(INSERT_COLUMNBREAK_ID, INSERT_COLUMNBREAK_NAME, false, true);
  }

  public final static EditorAction DELETE_WORD_RIGHT;
  final static int DELETE_WORD_RIGHT_ID= 76;
  /**
   * The two word-deletion actions use idents 76 and 77 and keep recordable true.
   */
  final static String DELETE_WORD_RIGHT_NAME= "DeleteWordRight";
  static {
    DELETE_WORD_RIGHT= new EditorAction(DELETE_WORD_RIGHT_ID, DELETE_WORD_RIGHT_NAME, false, true);
  }

  public final static EditorAction DELETE_WORD_LEFT;
  final static int DELETE_WORD_LEFT_ID= 77;
  final static String DELETE_WORD_LEFT_NAME= "DeleteWordLeft";
  static {
    DELETE_WORD_LEFT= new EditorAction(DELETE_WORD_LEFT_ID, DELETE_WORD_LEFT_NAME, false, true);
  }

  public final static EditorAction DEBUG_DOCUMENT_CONTENT;
  final static int DEBUG_DOCUMENT_CONTENT_ID= 78;
  final static String DEBUG_DOCUMENT_CONTENT_NAME= "DebugDocumentContent";
  static {
    DEBUG_DOCUMENT_CONTENT= new EditorAction(DEBUG_DOCUMENT_CONTENT_ID, DEBUG_DOCUMENT_CONTENT_NAME, false, true);
  }

  public final static EditorAction EXPLAIN_CURRENT;
  final static int EXPLAIN_CURRENT_ID= 79;
  final static String EXPLAIN_CURRENT_NAME= "ExplainCurrent";
  static {
    EXPLAIN_CURRENT= new EditorAction(EXPLAIN_CURRENT_ID, EXPLAIN_CURRENT_NAME, false, true);
  }

  public final static EditorAction EXPLAIN_IN_DOCUMENT_STRUCTURE;
  final static int EXPLAIN_IN_DOCUMENT_STRUCTURE_ID= 80;
  final static String EXPLAIN_IN_DOCUMENT_STRUCTURE_NAME= "ExplainInDocumentStructure";
  static {
    EXPLAIN_IN_DOCUMENT_STRUCTURE= new EditorAction(EXPLAIN_IN_DOCUMENT_STRUCTURE_ID, EXPLAIN_IN_DOCUMENT_STRUCTURE_NAME, false, true);
  }

  public final static EditorAction DELETE_IN_DOCUMENT_STRUCTURE;
  final static int DELETE_IN_DOCUMENT_STRUCTURE_ID= 81;
  final static String DELETE_IN_DOCUMENT_STRUCTURE_NAME= "DeleteInDocumentStructure";
  static {
    DELETE_IN_DOCUMENT_STRUCTURE= new EditorAction(DELETE_IN_DOCUMENT_STRUCTURE_ID, DELETE_IN_DOCUMENT_STRUCTURE_NAME, false, true);
  }

  public final static EditorAction RESOLVE_IN_DOCUMENT_STRUCTURE;
  final static int RESOLVE_IN_DOCUMENT_STRUCTURE_ID= 82;
  final static String RESOLVE_IN_DOCUMENT_STRUCTURE_NAME= "ResolveInDocumentStructure";
  static {
    RESOLVE_IN_DOCUMENT_STRUCTURE= new EditorAction(RESOLVE_IN_DOCUMENT_STRUCTURE_ID, RESOLVE_IN_DOCUMENT_STRUCTURE_NAME, false, true);
  }

  public final static EditorAction RESOLVE_ALL_IN_DOCUMENT_STRUCTURE;
  final static int RESOLVE_ALL_IN_DOCUMENT_STRUCTURE_ID= 83;
  final static String RESOLVE_ALL_IN_DOCUMENT_STRUCTURE_NAME= "ResolveAllInDocumentStructure";
  static {
    RESOLVE_ALL_IN_DOCUMENT_STRUCTURE= new EditorAction(RESOLVE_ALL_IN_DOCUMENT_STRUCTURE_ID, RESOLVE_ALL_IN_DOCUMENT_STRUCTURE_NAME, false, true);
  }

  public final static EditorAction COPY_IN_DOCUMENT_STRUCTURE;
  final static int COPY_IN_DOCUMENT_STRUCTURE_ID= 84;
  final static String COPY_IN_DOCUMENT_STRUCTURE_NAME= "CopyInDocumentStructure";
  static {
    COPY_IN_DOCUMENT_STRUCTURE= new EditorAction(COPY_IN_DOCUMENT_STRUCTURE_ID, COPY_IN_DOCUMENT_STRUCTURE_NAME, false, true);
  }

  public final static EditorAction CUT_IN_DOCUMENT_STRUCTURE;
  final static int CUT_IN_DOCUMENT_STRUCTURE_ID= 85;
  final static String CUT_IN_DOCUMENT_STRUCTURE_NAME= "CutInDocumentStructure";
  static {
    CUT_IN_DOCUMENT_STRUCTURE= new EditorAction(CUT_IN_DOCUMENT_STRUCTURE_ID, CUT_IN_DOCUMENT_STRUCTURE_NAME, false, true);
  }

  public final static EditorAction TOGGLE_FULL_DOCUMENT_STRUCTURE;
  final static int TOGGLE_FULL_DOCUMENT_STRUCTURE_ID= 86;
  final static String TOGGLE_FULL_DOCUMENT_STRUCTURE_NAME= "ToggleFullDocumentStructure";
  static {
    TOGGLE_FULL_DOCUMENT_STRUCTURE= new EditorAction(TOGGLE_FULL_DOCUMENT_STRUCTURE_ID, TOGGLE_FULL_DOCUMENT_STRUCTURE_NAME, false, true);
  }

  public final static EditorAction RESOLVE_CURRENT;
  final static int RESOLVE_CURRENT_ID= 87;
  final static String RESOLVE_CURRENT_NAME= "ResolveCurrent";
  static {
    RESOLVE_CURRENT= new EditorAction(RESOLVE_CURRENT_ID, RESOLVE_CURRENT_NAME, false, true);
  }

  public final static EditorAction RESOLVE_ALL_CURRENT;
  final static int RESOLVE_ALL_CURRENT_ID= 88;
  final static String RESOLVE_ALL_CURRENT_NAME= "ResolveAllCurrent";
  static {
    RESOLVE_ALL_CURRENT= new EditorAction(RESOLVE_ALL_CURRENT_ID, RESOLVE_ALL_CURRENT_NAME, false, true);
  }

  public final static EditorAction RESOLVE_ALL_MODELS;
  final static int RESOLVE_ALL_MODELS_ID= 89;
  final static String RESOLVE_ALL_MODELS_NAME= "ResolveAllModels";
  static {
    RESOLVE_ALL_MODELS= new EditorAction(RESOLVE_ALL_MODELS_ID, RESOLVE_ALL_MODELS_NAME, false, true);
  }

  public final static EditorAction RESOLVE_VARIABLE;
  final static int RESOLVE_VARIABLE_ID= 90;
  final static String RESOLVE_VARIABLE_NAME= "ResolveVariable";
  static {
    RESOLVE_VARIABLE= new EditorAction(RESOLVE_VARIABLE_ID, RESOLVE_VARIABLE_NAME, false, true);
  }

  public final static EditorAction TOGGLE_DOCUMENT_STRUCTURE;
  final static int TOGGLE_DOCUMENT_STRUCTURE_ID= 91;
  final static String TOGGLE_DOCUMENT_STRUCTURE_NAME= "ToggleDocumentStructure";
  static {
    TOGGLE_DOCUMENT_STRUCTURE= new EditorAction(TOGGLE_DOCUMENT_STRUCTURE_ID, TOGGLE_DOCUMENT_STRUCTURE_NAME, false, true);
  }

  public final static EditorAction TOGGLE_BOOKMARK_LIST;
  final static int TOGGLE_BOOKMARK_LIST_ID= 92;
  final static String TOGGLE_BOOKMARK_LIST_NAME= "ToggleBookmarkList";
  static {
    TOGGLE_BOOKMARK_LIST= new EditorAction(TOGGLE_BOOKMARK_LIST_ID, TOGGLE_BOOKMARK_LIST_NAME, false, true);
  }

  public final static EditorAction DELETE_CURRENT_MODEL;
  final static int DELETE_CURRENT_MODEL_ID= 93;
  final static String DELETE_CURRENT_MODEL_NAME= "DeleteCurrentModel";
  static {
    DELETE_CURRENT_MODEL= new EditorAction(DELETE_CURRENT_MODEL_ID, DELETE_CURRENT_MODEL_NAME, false, true);
  }

  public final static EditorAction DELETE_MODEL;
  final static int DELETE_MODEL_ID= 94;
  final static String DELETE_MODEL_NAME= "DeleteModel";
  static {
    DELETE_MODEL= new EditorAction(DELETE_MODEL_ID, DELETE_MODEL_NAME, false, true);
  }

  public final static EditorAction HELP;
  final static int HELP_ID= 95;
  /**
   * The constant is HELP, but its name is "HelpWindow". Procedure ident 1 maps here.
   */
  final static String HELP_NAME= "HelpWindow";
  static {
    HELP= new EditorAction(HELP_ID, HELP_NAME, false, true);
  }

  public final static EditorAction SYMBOL_DIALOG;
  final static int SYMBOL_DIALOG_ID= 96;
  final static String SYMBOL_DIALOG_NAME= "SymbolDialog";
  static {
    SYMBOL_DIALOG= new EditorAction(SYMBOL_DIALOG_ID, SYMBOL_DIALOG_NAME, false, true);
  }

  public final static EditorAction SAVE_OPTIONS;
  final static int SAVE_OPTIONS_ID= 97;
  final static String SAVE_OPTIONS_NAME= "SaveOptions";
  static {
    SAVE_OPTIONS= new EditorAction(SAVE_OPTIONS_ID, SAVE_OPTIONS_NAME, false, true);
  }

  public final static EditorAction LOCATE_POSITION;
  /**
   * The ident jumps from 97 (SAVE_OPTIONS) to 99; no constant in this class uses 98. Nothing here
   * indexes an array by ident, so idents do not have to be contiguous, only unique.
   */
  final static int LOCATE_POSITION_ID= 99;
  final static String LOCATE_POSITION_NAME= "LocatePosition";
  static {
    LOCATE_POSITION= new EditorAction(LOCATE_POSITION_ID, LOCATE_POSITION_NAME, false, true);
  }

  public final static EditorAction CLOSE_MLE;
  final static int CLOSE_MLE_ID= 100;
  /**
   * CLOSE_MLE ("CloseMle") is a separate action from CLOSE ("Close") with its own ident, 100
   * instead of 62, so the two never compare equal.
   */
  final static String CLOSE_MLE_NAME= "CloseMle";
  static {
    CLOSE_MLE= new EditorAction(CLOSE_MLE_ID, CLOSE_MLE_NAME, false, true);
  }

  public final static EditorAction REFRESH_DATA_MODELS;
  final static int REFRESH_DATA_MODELS_ID= 101;
  final static String REFRESH_DATA_MODELS_NAME= "RefreshDataModels";
  static {
    REFRESH_DATA_MODELS= new EditorAction(REFRESH_DATA_MODELS_ID, REFRESH_DATA_MODELS_NAME, false, true);
  }

  public final static EditorAction SPELL_SUGGESTION;
  final static int SPELL_SUGGESTION_ID= 102;
  final static String SPELL_SUGGESTION_NAME= "SpellSuggestion";
  static {
    SPELL_SUGGESTION= new EditorAction(SPELL_SUGGESTION_ID, SPELL_SUGGESTION_NAME, false, true);
  }

  public final static EditorAction REFRESH;
  final static int REFRESH_ID= 103;
  final static String REFRESH_NAME= "Refresh";
  static {
    REFRESH= new EditorAction(REFRESH_ID, REFRESH_NAME, false, true);
  }

  public final static EditorAction SAVE_AND_CLOSE;
  final static int SAVE_AND_CLOSE_ID= 104;
  final static String SAVE_AND_CLOSE_NAME= "SaveAndClose";
  static {
    SAVE_AND_CLOSE= new EditorAction(SAVE_AND_CLOSE_ID, SAVE_AND_CLOSE_NAME, false, true);
  }

  public final static EditorAction DELETE_DOCUMENT;
  final static int DELETE_DOCUMENT_ID= 105;
  /**
   * The constant is DELETE_DOCUMENT, but its name is just "Delete". A lookup of "DeleteDocument"
   * returns null.
   */
  final static String DELETE_DOCUMENT_NAME= "Delete";
  static {
    DELETE_DOCUMENT= new EditorAction(DELETE_DOCUMENT_ID, DELETE_DOCUMENT_NAME, false, true);
  }

  public final static EditorAction SHOW_DOCUMENT_LIST;
  final static int SHOW_DOCUMENT_LIST_ID= 106;
  final static String SHOW_DOCUMENT_LIST_NAME= "ShowDocumentList";
  static {
    // SHOW_DOCUMENT_LIST is the target of procedure ident 17.
    SHOW_DOCUMENT_LIST= new EditorAction(SHOW_DOCUMENT_LIST_ID, SHOW_DOCUMENT_LIST_NAME, false, true);
  }

  public final static EditorAction RECORD_MACRO;
  final static int RECORD_MACRO_ID= 107;
  final static String RECORD_MACRO_NAME= "RecordMacro";
  static {
    // RECORD_MACRO and the following four macro actions are all created with recordable false.
    // They also form the first five entries of EXTRA_FEATURES.
    RECORD_MACRO= new EditorAction(RECORD_MACRO_ID, RECORD_MACRO_NAME, false, false);
  }

  public final static EditorAction STOP_RECORD_MACRO;
  final static int STOP_RECORD_MACRO_ID= 108;
  final static String STOP_RECORD_MACRO_NAME= "StopRecordMacro";
  static {
    STOP_RECORD_MACRO= new EditorAction(STOP_RECORD_MACRO_ID, STOP_RECORD_MACRO_NAME, false, false);
  }

  public final static EditorAction REPLAY_MACRO;
  final static int REPLAY_MACRO_ID= 109;
  final static String REPLAY_MACRO_NAME= "ReplayMacro";
  static {
    // REPLAY_MACRO is non-recordable like the rest of the macro group.
    REPLAY_MACRO= new EditorAction(REPLAY_MACRO_ID, REPLAY_MACRO_NAME, false, false);
  }

  public final static EditorAction SAVE_MACRO;
  final static int SAVE_MACRO_ID= 110;
  final static String SAVE_MACRO_NAME= "SaveMacro";
  static {
    SAVE_MACRO= new EditorAction(SAVE_MACRO_ID, SAVE_MACRO_NAME, false, false);
  }

  public final static EditorAction LOAD_MACRO;
  final static int LOAD_MACRO_ID= 111;
  final static String LOAD_MACRO_NAME= "LoadMacro";
  static {
    LOAD_MACRO= new EditorAction(LOAD_MACRO_ID, LOAD_MACRO_NAME, false, false);
  }

  public final static EditorAction ACTIVE_HELP;
  final static int ACTIVE_HELP_ID= 112;
  final static String ACTIVE_HELP_NAME= "ActiveHelp";
  static {
    // ACTIVE_HELP is created with recordable true again, after the macro group. Procedure ident 18
    // maps here.
    ACTIVE_HELP= new EditorAction(ACTIVE_HELP_ID, ACTIVE_HELP_NAME, false, true);
  }

  public final static EditorAction EXECPROC;
  final static int EXECPROC_ID= 113;
  final static String EXECPROC_NAME= "ExecuteProcedure";
  static {
    // EXECPROC, EXECPROCDLG, EXECCOMMAND and EXECUTE_PROGRAM are the targets of procedure idents
    // 19 to 22, in that order.
    EXECPROC= new EditorAction(EXECPROC_ID, EXECPROC_NAME, false, true);
  }

  public final static EditorAction EXECPROCDLG;
  final static int EXECPROCDLG_ID= 114;
  final static String EXECPROCDLG_NAME= "ExecuteProcedureDlg";
  static {
    EXECPROCDLG= new EditorAction(EXECPROCDLG_ID, EXECPROCDLG_NAME, false, true);
  }

  public final static EditorAction EXECCOMMAND;
  final static int EXECCOMMAND_ID= 115;
  final static String EXECCOMMAND_NAME= "ExecuteCommand";
  static {
    EXECCOMMAND= new EditorAction(EXECCOMMAND_ID, EXECCOMMAND_NAME, false, true);
  }

  public final static EditorAction EXECUTE_PROGRAM;
  final static int EXECUTE_PROGRAM_ID= 116;
  final static String EXECUTE_PROGRAM_NAME= "ExecuteProgram";
  static {
    EXECUTE_PROGRAM= new EditorAction(EXECUTE_PROGRAM_ID, EXECUTE_PROGRAM_NAME, false, true);
  }

  public final static EditorAction SEARCH_STRING;
  final static int SEARCH_STRING_ID= 117;
  final static String SEARCH_STRING_NAME= "SearchString";
  static {
    // SEARCH_STRING is reached from procedure ident 23, and SEARCH_BOOKMARK from 24. SEARCH_AGAIN
    // and SEARCH_MODEL are not reachable that way.
    SEARCH_STRING= new EditorAction(SEARCH_STRING_ID, SEARCH_STRING_NAME, false, true);
  }

  public final static EditorAction SEARCH_AGAIN;
  final static int SEARCH_AGAIN_ID= 118;
  final static String SEARCH_AGAIN_NAME= "SearchAgain";
  static {
    SEARCH_AGAIN= new EditorAction(SEARCH_AGAIN_ID, SEARCH_AGAIN_NAME, false, true);
  }

  public final static EditorAction SEARCH_BOOKMARK;
  final static int SEARCH_BOOKMARK_ID= 119;
  final static String SEARCH_BOOKMARK_NAME= "SearchBookmark";
  static {
    SEARCH_BOOKMARK= new EditorAction(SEARCH_BOOKMARK_ID, SEARCH_BOOKMARK_NAME, false, true);
  }

  public final static EditorAction SEARCH_MODEL;
  final static int SEARCH_MODEL_ID= 120;
  final static String SEARCH_MODEL_NAME= "SearchModel";
  static {
    SEARCH_MODEL= new EditorAction(SEARCH_MODEL_ID, SEARCH_MODEL_NAME, false, true);
  }

  public final static EditorAction INSERT_TABLE_DIALOG;
  final static int INSERT_TABLE_DIALOG_ID= 121;
  final static String INSERT_TABLE_DIALOG_NAME= "InsertTableDialog";
  static {
    INSERT_TABLE_DIALOG= new EditorAction(INSERT_TABLE_DIALOG_ID, INSERT_TABLE_DIALOG_NAME, false, true);
  }

  public final static EditorAction TEST;
  final static int TEST_ID= 122;
  final static String TEST_NAME= "Test";
  static {
    // TEST is recordable, unlike the macro actions it is grouped with in EXTRA_FEATURES. It is
    // also the only entry of DEBUG_ONLY_FEATURES.
    TEST= new EditorAction(TEST_ID, TEST_NAME, false, true);
  }

  public final static EditorAction CUA_INFO_DIALOG;
  final static int CUA_INFO_DIALOG_ID= 123;
  final static String CUA_INFO_DIALOG_NAME= "CuaInfoDialog";
  static {
    // CUA_INFO_DIALOG is the target of procedure ident 26, the highest case in
    // fromProcedureAction.
    CUA_INFO_DIALOG= new EditorAction(CUA_INFO_DIALOG_ID, CUA_INFO_DIALOG_NAME, false, true);
  }

  public final static EditorAction INSERT_FAVOURITE;
  final static int INSERT_FAVOURITE_ID= 124;
  /**
   * The constant is INSERT_FAVOURITE, but its name is "ExecuteFavourite".
   * fromName("InsertFavourite") returns null, whereas "InsertFavouriteDialog" belongs to
   * INSERT_FAVOURITE_DIALOG.
   */
  final static String INSERT_FAVOURITE_NAME= "ExecuteFavourite";
  static {
    INSERT_FAVOURITE= new EditorAction(INSERT_FAVOURITE_ID, INSERT_FAVOURITE_NAME, false, true);
  }

  public final static EditorAction ORGANIZE_FAVOURITES_DIALOG;
  final static int ORGANIZE_FAVOURITES_DIALOG_ID= 125;
  final static String ORGANIZE_FAVOURITES_DIALOG_NAME= "OrganizeFavouritesDialog";
  static {
    ORGANIZE_FAVOURITES_DIALOG= new EditorAction(ORGANIZE_FAVOURITES_DIALOG_ID, ORGANIZE_FAVOURITES_DIALOG_NAME, false, true);
  }

  public final static EditorAction FAVOURITE_FROM_SELECTION_DIALOG;
  final static int FAVOURITE_FROM_SELECTION_DIALOG_ID= 126;
  final static String FAVOURITE_FROM_SELECTION_DIALOG_NAME= "FavouriteFromSelectionDialog";
  static {
    FAVOURITE_FROM_SELECTION_DIALOG= new EditorAction(FAVOURITE_FROM_SELECTION_DIALOG_ID, FAVOURITE_FROM_SELECTION_DIALOG_NAME, false, true);
  }

  public final static EditorAction INSERT_FAVOURITE_DIALOG;
  final static int INSERT_FAVOURITE_DIALOG_ID= 127;
  final static String INSERT_FAVOURITE_DIALOG_NAME= "InsertFavouriteDialog";
  static {
    INSERT_FAVOURITE_DIALOG= new EditorAction(INSERT_FAVOURITE_DIALOG_ID, INSERT_FAVOURITE_DIALOG_NAME, false, true);
  }

  public final static EditorAction INSERT_HYPHENATION_MARK;
  final static int INSERT_HYPHENATION_MARK_ID= 128;
  final static String INSERT_HYPHENATION_MARK_NAME= "InsertHyphenationMark";
  static {
    INSERT_HYPHENATION_MARK= new EditorAction(INSERT_HYPHENATION_MARK_ID, INSERT_HYPHENATION_MARK_NAME, false, true);
  }

  public final static EditorAction INSERT_NOHYPHENATION_MARK;
  final static int INSERT_NOHYPHENATION_MARK_ID= 129;
  final static String INSERT_NOHYPHENATION_MARK_NAME= "InsertNoHyphenationMark";
  static {
    INSERT_NOHYPHENATION_MARK= new EditorAction(INSERT_NOHYPHENATION_MARK_ID, INSERT_NOHYPHENATION_MARK_NAME, false, true);
  }

  public final static EditorAction TOGGLE_SHOW_DOCUMENT_STRUCTURE_TOOLTIP;
  final static int TOGGLE_SHOW_DOCUMENT_STRUCTURE_TOOLTIP_ID= 130;
  final static String TOGGLE_SHOW_DOCUMENT_STRUCTURE_TOOLTIP_NAME= "ToggleShowDocumentStructureTooltip";
  static {
    TOGGLE_SHOW_DOCUMENT_STRUCTURE_TOOLTIP= new EditorAction(TOGGLE_SHOW_DOCUMENT_STRUCTURE_TOOLTIP_ID, TOGGLE_SHOW_DOCUMENT_STRUCTURE_TOOLTIP_NAME, false, true);
  }

  public final static EditorAction CHECK_SAVE_CHANGES;
  final static int CHECK_SAVE_CHANGES_ID= 131;
  final static String CHECK_SAVE_CHANGES_NAME= "CheckSaveChanges";
  static {
    CHECK_SAVE_CHANGES= new EditorAction(CHECK_SAVE_CHANGES_ID, CHECK_SAVE_CHANGES_NAME, false, true);
  }

  public final static EditorAction FOCUS_MENU;
  final static int FOCUS_MENU_ID= 132;
  final static String FOCUS_MENU_NAME= "FocusMenu";
  static {
    FOCUS_MENU= new EditorAction(FOCUS_MENU_ID, FOCUS_MENU_NAME, false, true);
  }

  public final static EditorAction HYPHENATION_LANGUAGE;
  final static int HYPHENATION_LANGUAGE_ID= 133;
  final static String HYPHENATION_LANGUAGE_NAME= "HyphenationLanguage";
  static {
    HYPHENATION_LANGUAGE= new EditorAction(HYPHENATION_LANGUAGE_ID, HYPHENATION_LANGUAGE_NAME, false, true);
  }

  public final static EditorAction IMPORT_CONTENT;
  final static int IMPORT_CONTENT_ID= 134;
  final static String IMPORT_CONTENT_NAME= "ImportContent";
  static {
    // IMPORT_CONTENT is non-recordable, like IMPORT.
    IMPORT_CONTENT= new EditorAction(IMPORT_CONTENT_ID, IMPORT_CONTENT_NAME, false, false);
  }

  public final static EditorAction STYLE;
  final static int STYLE_ID= 135;
  final static String STYLE_NAME= "Style";
  static {
    STYLE= new EditorAction(STYLE_ID, STYLE_NAME, false, true);
  }

  public final static EditorAction INSERT_IMAGE_FILE;
  final static int INSERT_IMAGE_FILE_ID= 136;
  final static String INSERT_IMAGE_FILE_NAME= "InsertImageFile";
  static {
    // Inserting an image from a file is non-recordable, while INSERT_IMAGE_DIALOG above is
    // recordable. INSERT_INLINE_IMAGE_FILE follows the same rule.
    INSERT_IMAGE_FILE= new EditorAction(INSERT_IMAGE_FILE_ID, INSERT_IMAGE_FILE_NAME, false, false);
  }

  public final static EditorAction GOTO_SOURCE_LINE;
  final static int GOTO_SOURCE_LINE_ID= 137;
  /**
   * The constant is GOTO_SOURCE_LINE, but its name is "LocateTextSource". GOTO_IMAGE_SOURCE
   * likewise uses "LocateImageSource".
   */
  final static String GOTO_SOURCE_LINE_NAME= "LocateTextSource";
  static {
    GOTO_SOURCE_LINE= new EditorAction(GOTO_SOURCE_LINE_ID, GOTO_SOURCE_LINE_NAME, false, true);
  }

  public final static EditorAction OPEN_MODEL_SOURCE;
  final static int OPEN_MODEL_SOURCE_ID= 138;
  final static String OPEN_MODEL_SOURCE_NAME= "OpenModelSource";
  static {
    OPEN_MODEL_SOURCE= new EditorAction(OPEN_MODEL_SOURCE_ID, OPEN_MODEL_SOURCE_NAME, false, true);
  }

  public final static EditorAction GOTO_IMAGE_SOURCE;
  final static int GOTO_IMAGE_SOURCE_ID= 139;
  final static String GOTO_IMAGE_SOURCE_NAME= "LocateImageSource";
  static {
    GOTO_IMAGE_SOURCE= new EditorAction(GOTO_IMAGE_SOURCE_ID, GOTO_IMAGE_SOURCE_NAME, false, true);
  }

  public final static EditorAction OPEN_INPLACE_EDITOR;
  final static int OPEN_INPLACE_EDITOR_ID= 140;
  final static String OPEN_INPLACE_EDITOR_NAME= "OpenInplaceEditor";
  static {
    OPEN_INPLACE_EDITOR= new EditorAction(OPEN_INPLACE_EDITOR_ID, OPEN_INPLACE_EDITOR_NAME, false, true);
  }

  public final static EditorAction INSERT_PROTECTED_BLANK;
  final static int INSERT_PROTECTED_BLANK_ID= 141;
  final static String INSERT_PROTECTED_BLANK_NAME= "InsertProtectedBlank";
  static {
    INSERT_PROTECTED_BLANK= new EditorAction(INSERT_PROTECTED_BLANK_ID, INSERT_PROTECTED_BLANK_NAME, false, true);
  }

  public final static EditorAction NEW_FOLDER;
  final static int NEW_FOLDER_ID= 142;
  final static String NEW_FOLDER_NAME= "NewFolder";
  static {
    NEW_FOLDER= new EditorAction(NEW_FOLDER_ID, NEW_FOLDER_NAME, false, true);
  }

  public final static EditorAction REMOVE_FOLDER;
  final static int REMOVE_FOLDER_ID= 143;
  final static String REMOVE_FOLDER_NAME= "RemoveFolder";
  static {
    REMOVE_FOLDER= new EditorAction(REMOVE_FOLDER_ID, REMOVE_FOLDER_NAME, false, true);
  }

  public final static EditorAction DUPLICATE_CURRENT;
  final static int DUPLICATE_CURRENT_ID= 144;
  final static String DUPLICATE_CURRENT_NAME= "DuplicateCurrent";
  static {
    DUPLICATE_CURRENT= new EditorAction(DUPLICATE_CURRENT_ID, DUPLICATE_CURRENT_NAME, false, true);
  }

  public final static EditorAction DUPLICATE_IN_DOCUMENT_STRUCTURE;
  final static int DUPLICATE_IN_DOCUMENT_STRUCTURE_ID= 145;
  final static String DUPLICATE_IN_DOCUMENT_STRUCTURE_NAME= "DuplicateInDocumentStructure";
  static {
    DUPLICATE_IN_DOCUMENT_STRUCTURE= new EditorAction(DUPLICATE_IN_DOCUMENT_STRUCTURE_ID, DUPLICATE_IN_DOCUMENT_STRUCTURE_NAME, false, true);
  }

  public final static EditorAction TOGGLE_RESTART_NUMBERING;
  final static int TOGGLE_RESTART_NUMBERING_ID= 146;
  final static String TOGGLE_RESTART_NUMBERING_NAME= "ToggleRestartNumbering";
  static {
    TOGGLE_RESTART_NUMBERING= new EditorAction(TOGGLE_RESTART_NUMBERING_ID, TOGGLE_RESTART_NUMBERING_NAME, false, true);
  }

  public final static EditorAction CONTINUE_PREVIOUS_NUMBERING;
  final static int CONTINUE_PREVIOUS_NUMBERING_ID= 147;
  final static String CONTINUE_PREVIOUS_NUMBERING_NAME= "ContinuePreviousNumbering";
  static {
    CONTINUE_PREVIOUS_NUMBERING= new EditorAction(CONTINUE_PREVIOUS_NUMBERING_ID, CONTINUE_PREVIOUS_NUMBERING_NAME, false, true);
  }

  public final static EditorAction CREATE_MODEL;
  final static int CREATE_MODEL_ID= 148;
  final static String CREATE_MODEL_NAME= "CreateModel";
  static {
    CREATE_MODEL= new EditorAction(CREATE_MODEL_ID, CREATE_MODEL_NAME, false, true);
  }

  public final static EditorAction EXECUTE_DONE_MODEL;
  final static int EXECUTE_DONE_MODEL_ID= 149;
  final static String EXECUTE_DONE_MODEL_NAME= "ExecuteDoneModel";
  static {
    EXECUTE_DONE_MODEL= new EditorAction(EXECUTE_DONE_MODEL_ID, EXECUTE_DONE_MODEL_NAME, false, true);
  }

  public final static EditorAction CHANGE_USER_PASSWORD;
  final static int CHANGE_USER_PASSWORD_ID= 150;
  final static String CHANGE_USER_PASSWORD_NAME= "ChangeUserPassword";
  static {
    CHANGE_USER_PASSWORD= new EditorAction(CHANGE_USER_PASSWORD_ID, CHANGE_USER_PASSWORD_NAME, false, true);
  }

  public final static EditorAction TOGGLE_NO_CASECORRECTION_MARK;
  final static int TOGGLE_NO_CASECORRECTION_MARK_ID= 151;
  final static String TOGGLE_NO_CASECORRECTION_MARK_NAME= "ToggleNoCaseCorrectionMark";
  static {
    TOGGLE_NO_CASECORRECTION_MARK= new EditorAction(TOGGLE_NO_CASECORRECTION_MARK_ID, TOGGLE_NO_CASECORRECTION_MARK_NAME, false, true);
  }

  public final static EditorAction FONT_HIDDEN;
  final static int FONT_HIDDEN_ID= 152;
  final static String FONT_HIDDEN_NAME= "Hidden";
  static {
    FONT_HIDDEN= new EditorAction(FONT_HIDDEN_ID, FONT_HIDDEN_NAME, false, true);
  }

  public final static EditorAction NEXT_DOCUMENT;
  final static int NEXT_DOCUMENT_ID= 153;
  final static String NEXT_DOCUMENT_NAME= "NextDocument";
  static {
    NEXT_DOCUMENT= new EditorAction(NEXT_DOCUMENT_ID, NEXT_DOCUMENT_NAME, false, true);
  }

  public final static EditorAction PREVIOUS_DOCUMENT;
  final static int PREVIOUS_DOCUMENT_ID= 154;
  final static String PREVIOUS_DOCUMENT_NAME= "PreviousDocument";
  static {
    PREVIOUS_DOCUMENT= new EditorAction(PREVIOUS_DOCUMENT_ID, PREVIOUS_DOCUMENT_NAME, false, true);
  }

  public final static EditorAction ATTACHMENT_DIALOG;
  final static int ATTACHMENT_DIALOG_ID= 155;
  final static String ATTACHMENT_DIALOG_NAME= "AttachmentDialog";
  static {
    ATTACHMENT_DIALOG= new EditorAction(ATTACHMENT_DIALOG_ID, ATTACHMENT_DIALOG_NAME, false, true);
  }

  public final static EditorAction ATTACHMENT_SERVICE_DIALOG;
  final static int ATTACHMENT_SERVICE_DIALOG_ID= 156;
  final static String ATTACHMENT_SERVICE_DIALOG_NAME= "AttachmentServiceDialog";
  static {
    ATTACHMENT_SERVICE_DIALOG= new EditorAction(ATTACHMENT_SERVICE_DIALOG_ID, ATTACHMENT_SERVICE_DIALOG_NAME, false, true);
  }

  public final static EditorAction INSERT_ATTACHMENT_DIALOG;
  final static int INSERT_ATTACHMENT_DIALOG_ID= 157;
  final static String INSERT_ATTACHMENT_DIALOG_NAME= "InsertAttachmentDialog";
  static {
    INSERT_ATTACHMENT_DIALOG= new EditorAction(INSERT_ATTACHMENT_DIALOG_ID, INSERT_ATTACHMENT_DIALOG_NAME, false, true);
  }

  public final static EditorAction INSERT_ATTACHMENT_FILE;
  final static int INSERT_ATTACHMENT_FILE_ID= 158;
  final static String INSERT_ATTACHMENT_FILE_NAME= "InsertAttachmentFile";
  static {
    // INSERT_ATTACHMENT_FILE is created with recordable true, unlike the two image-file actions
    // that pass false.
    INSERT_ATTACHMENT_FILE= new EditorAction(INSERT_ATTACHMENT_FILE_ID, INSERT_ATTACHMENT_FILE_NAME, false, true);
  }

  public final static EditorAction INSERT_ATTACHMENT_SERVICE_DIALOG;
  final static int INSERT_ATTACHMENT_SERVICE_DIALOG_ID= 159;
  final static String INSERT_ATTACHMENT_SERVICE_DIALOG_NAME= "InsertAttachmentServiceDialog";
  static {
    INSERT_ATTACHMENT_SERVICE_DIALOG= new EditorAction(INSERT_ATTACHMENT_SERVICE_DIALOG_ID, INSERT_ATTACHMENT_SERVICE_DIALOG_NAME, false, true);
  }

  public final static EditorAction TABLE_MERGE_CELLS;
  final static int TABLE_MERGE_CELLS_ID= 160;
  final static String TABLE_MERGE_CELLS_NAME= "TableMergeCells";
  static {
    TABLE_MERGE_CELLS= new EditorAction(TABLE_MERGE_CELLS_ID, TABLE_MERGE_CELLS_NAME, false, true);
  }

  public final static EditorAction TABLE_SPLIT_CELL;
  final static int TABLE_SPLIT_CELL_ID= 161;
  /**
   * The constant uses the singular TABLE_SPLIT_CELL, but the name is the plural "TableSplitCells".
   */
  final static String TABLE_SPLIT_CELL_NAME= "TableSplitCells";
  static {
    TABLE_SPLIT_CELL= new EditorAction(TABLE_SPLIT_CELL_ID, TABLE_SPLIT_CELL_NAME, false, true);
  }

  public final static EditorAction OPEN_ANNOTATION_EDITOR;
  final static int OPEN_ANNOTATION_EDITOR_ID= 162;
  final static String OPEN_ANNOTATION_EDITOR_NAME= "OpenAnnotationEditor";
  static {
    OPEN_ANNOTATION_EDITOR= new EditorAction(OPEN_ANNOTATION_EDITOR_ID, OPEN_ANNOTATION_EDITOR_NAME, false, true);
  }

  public final static EditorAction OPEN_POPUP_MENU;
  final static int OPEN_POPUP_MENU_ID= 163;
  final static String OPEN_POPUP_MENU_NAME= "OpenPopupMenu";
  static {
    OPEN_POPUP_MENU= new EditorAction(OPEN_POPUP_MENU_ID, OPEN_POPUP_MENU_NAME, false, true);
  }

  public final static EditorAction INSERT_NAMED_BOOKMARK;
  final static int INSERT_NAMED_BOOKMARK_ID= 164;
  final static String INSERT_NAMED_BOOKMARK_NAME= "InsertNamedBookmark";
  static {
    INSERT_NAMED_BOOKMARK= new EditorAction(INSERT_NAMED_BOOKMARK_ID, INSERT_NAMED_BOOKMARK_NAME, false, true);
  }

  public final static EditorAction EXPLAIN_INSERTION_POINT;
  final static int EXPLAIN_INSERTION_POINT_ID= 165;
  final static String EXPLAIN_INSERTION_POINT_NAME= "ExplainInsertionPoint";
  static {
    EXPLAIN_INSERTION_POINT= new EditorAction(EXPLAIN_INSERTION_POINT_ID, EXPLAIN_INSERTION_POINT_NAME, false, true);
  }

  public final static EditorAction APPLY_CHANGES_2_STYLE;
  final static int APPLY_CHANGES_2_STYLE_ID= 166;
  final static String APPLY_CHANGES_2_STYLE_NAME= "ApplyChanges2Style";
  static {
    APPLY_CHANGES_2_STYLE= new EditorAction(APPLY_CHANGES_2_STYLE_ID, APPLY_CHANGES_2_STYLE_NAME, false, true);
  }

  public final static EditorAction INSERT_HYPERLINK;
  final static int INSERT_HYPERLINK_ID= 167;
  final static String INSERT_HYPERLINK_NAME= "InsertHyperlink";
  static {
    INSERT_HYPERLINK= new EditorAction(INSERT_HYPERLINK_ID, INSERT_HYPERLINK_NAME, false, true);
  }

  public final static EditorAction EDIT_HYPERLINK;
  final static int EDIT_HYPERLINK_ID= 168;
  final static String EDIT_HYPERLINK_NAME= "EditHyperlink";
  static {
    EDIT_HYPERLINK= new EditorAction(EDIT_HYPERLINK_ID, EDIT_HYPERLINK_NAME, false, true);
  }

  public final static EditorAction TOGGLE_FORM_FOCUS;
  final static int TOGGLE_FORM_FOCUS_ID= 169;
  final static String TOGGLE_FORM_FOCUS_NAME= "ToggleFormFocus";
  static {
    TOGGLE_FORM_FOCUS= new EditorAction(TOGGLE_FORM_FOCUS_ID, TOGGLE_FORM_FOCUS_NAME, false, true);
  }

  public final static EditorAction TABLE_ROW_POPUP;
  final static int TABLE_ROW_POPUP_ID= 170;
  final static String TABLE_ROW_POPUP_NAME= "TableRowPopup";
  static {
    TABLE_ROW_POPUP= new EditorAction(TABLE_ROW_POPUP_ID, TABLE_ROW_POPUP_NAME, false, true);
  }

  public final static EditorAction TABLE_COLUMN_POPUP;
  final static int TABLE_COLUMN_POPUP_ID= 171;
  final static String TABLE_COLUMN_POPUP_NAME= "TableColumnPopup";
  static {
    TABLE_COLUMN_POPUP= new EditorAction(TABLE_COLUMN_POPUP_ID, TABLE_COLUMN_POPUP_NAME, false, true);
  }

  public final static EditorAction INSERT_INLINE_IMAGE_DIALOG;
  final static int INSERT_INLINE_IMAGE_DIALOG_ID= 172;
  final static String INSERT_INLINE_IMAGE_DIALOG_NAME= "InsertInlineImageDialog";
  static {
    INSERT_INLINE_IMAGE_DIALOG= new EditorAction(INSERT_INLINE_IMAGE_DIALOG_ID, INSERT_INLINE_IMAGE_DIALOG_NAME, false, true);
  }

  public final static EditorAction SETUP_INLINE_IMAGE_DIALOG;
  final static int SETUP_INLINE_IMAGE_DIALOG_ID= 173;
  final static String SETUP_INLINE_IMAGE_DIALOG_NAME= "SetupInlineImageDialog";
  static {
    SETUP_INLINE_IMAGE_DIALOG= new EditorAction(SETUP_INLINE_IMAGE_DIALOG_ID, SETUP_INLINE_IMAGE_DIALOG_NAME, false, true);
  }

  public final static EditorAction INSERT_INLINE_IMAGE_FILE;
  final static int INSERT_INLINE_IMAGE_FILE_ID= 174;
  final static String INSERT_INLINE_IMAGE_FILE_NAME= "InsertInlineImageFile";
  static {
    // INSERT_INLINE_IMAGE_FILE is non-recordable, like INSERT_IMAGE_FILE.
    INSERT_INLINE_IMAGE_FILE= new EditorAction(INSERT_INLINE_IMAGE_FILE_ID, INSERT_INLINE_IMAGE_FILE_NAME, false, false);
  }

  public final static EditorAction DOCUMENT_VERSIONS_DIALOG;
  final static int DOCUMENT_VERSIONS_DIALOG_ID= 175;
  final static String DOCUMENT_VERSIONS_DIALOG_NAME= "DocumentVersionsDialog";
  static {
    // DOCUMENT_VERSIONS_DIALOG and PREVIOUS_VERSION_DIFF, the last two constants, are both
    // non-recordable.
    DOCUMENT_VERSIONS_DIALOG= new EditorAction(DOCUMENT_VERSIONS_DIALOG_ID, DOCUMENT_VERSIONS_DIALOG_NAME, false, false);
  }

  public final static EditorAction PREVIOUS_VERSION_DIFF;
  final static int PREVIOUS_VERSION_DIFF_ID= 176;
  final static String PREVIOUS_VERSION_DIFF_NAME= "PreviousVersionDiff";
  static {
    // PREVIOUS_VERSION_DIFF has ident 176, the highest one here, and it is the last entry of
    // ACTIONS.
    PREVIOUS_VERSION_DIFF= new EditorAction(PREVIOUS_VERSION_DIFF_ID, PREVIOUS_VERSION_DIFF_NAME, false, false);
  }

  /**
   * Builds the text from the lookup name, not the ident. For FONT_BOLD the result is
   * "EditorAction.Bold", and for ZOOM_IN it is "EditorAction.Zoom in".
   */
  public String toString() {
    return "EditorAction." + getName();
  }

  public int hashCode() {
    // Depends only on the ident, matching equals, so equal actions always hash alike. For example,
    // FONT_BOLD with ident 1 gives 31 and PREVIOUS_VERSION_DIFF with ident 176 gives 5456, well
    // inside the int range.
    return getIdent() * 31;
  }

  /**
   * Compares only idents and ignores the name and both flags. An instance that carries the same
   * ident as a constant therefore counts as that constant in collections and comparisons.
   */
  public boolean equals(Object o) {
    // instanceof is false for null and for any other type, so those inputs fall through to the
    // final false.
    if (o instanceof EditorAction) {
      // For example, FONT_BOLD.equals(FONT_ITALIC) compares 1 with 2 and returns false, while two
      // instances both carrying ident 1 return true.
      if (((EditorAction) o).getIdent() == getIdent()) {
        return true;
      }
      else {
        return false;
      }
    }
    else {
      return false;
    }
  }

  /**
   * Package-private accessor for the flag set at construction. For example, it returns false for
   * SAVE and RECORD_MACRO and true for FONT_BOLD and TEST.
   */
  boolean isRecordable() {
    return mRecordable;
  }

  // maps the ident of a procedure action to the matching editor action
  static EditorAction fromProcedureAction(ProcedureAction aProcedureAction) {
    // Switches on the procedure action's own ident, which follows a different numbering from
    // EditorAction idents. A null argument throws NullPointerException at this getIdent call.
    switch (aProcedureAction.getIdent()) {
      // Procedure ident 1 gives HELP, whose EditorAction ident is 95. Matching numbers in the two
      // schemes do not mean the same action.
      case 1:
        return EditorAction.HELP;
      case 2:
        return EditorAction.SAVE;
      case 3:
        return EditorAction.SAVE_AS;
      case 4:
        return EditorAction.INSERT_SIGNATURE_DIALOG;
      case 5:
        return EditorAction.SPELLCHECK_DIALOG;
      case 6:
        return EditorAction.DOCUMENT_PROPERTIES_DIALOG;
      // Procedure ident 7 gives EXIT, and 9 gives CLOSE. The procedure numbering is neither the
      // declaration order nor the EditorAction ident order.
      case 7:
        return EditorAction.EXIT;
      case 8:
        return EditorAction.EXPLAIN;
      case 9:
        return EditorAction.CLOSE;
      case 10:
        return EditorAction.ABOUT;
      case 11:
        return EditorAction.PRINT;
      case 12:
        return EditorAction.PRINT_DIALOG;
      case 13:
        return EditorAction.PREVIEW;
      case 14:
        return EditorAction.PRINT_REMOTE;
      case 15:
        return EditorAction.OPEN;
      case 16:
        return EditorAction.REOPEN;
      case 17:
        return EditorAction.SHOW_DOCUMENT_LIST;
      case 18:
        return EditorAction.ACTIVE_HELP;
      case 19:
        return EditorAction.EXECPROC;
      case 20:
        return EditorAction.EXECPROCDLG;
      case 21:
        return EditorAction.EXECCOMMAND;
      case 22:
        return EditorAction.EXECUTE_PROGRAM;
      case 23:
        return EditorAction.SEARCH_STRING;
      case 24:
        return EditorAction.SEARCH_BOOKMARK;
      case 25:
        return EditorAction.EXPORT;
      case 26:
        return EditorAction.CUA_INFO_DIALOG;
    }
    // Any procedure ident outside 1 to 26 reaches this line and yields null, so callers must
    // handle a missing mapping.
    return null;    }

  /**
   * Entries appear in ascending ident order. This array is declared after all the static blocks
   * above, and static initializers run in textual order, so every element it reads has already
   * been assigned. Declared any earlier, it would hold nulls, and the loop that fills
   * ACTION_BY_NAME would fail on them.
   */
  static EditorAction[] ACTIONS= new EditorAction[] {
    FONT_BOLD,
    FONT_ITALIC,
    FONT_UNDERLINED,
    FONT_STRIKEOUT,
    FONT_BOOKMARK,
    FONT_DISABLE_LINEBREAKS,
    FONT_SUPERSCRIPT,
    FONT_SUBSCRIPT,

    UNDO,
    REDO,
    CUT,
    COPY,
    PASTE,
    PASTE_AS_TEXT,
    PASTE_AS_FORMATED,

    FONT_NAME,
    FONT_SIZE,

    ALIGNMENT_LEFT,
    ALIGNMENT_RIGHT,
    ALIGNMENT_JUSTIFY,
    ALIGNMENT_CENTERED,
    ZOOM,
    ZOOM_IN,
    ZOOM_OUT,

    NEW,
    SAVE,
    SAVE_AS,
    EXPORT,
    IMPORT,
    OPEN,
    OPEN_DIALOG,
    REOPEN,

    EXPLAIN,
    EXPLAIN_BY_INDEX,
    FONT_DIALOG,
    SEARCH_DIALOG,

    PRINT,
    PRINT_DIALOG,
    PRINT_REMOTE,
    PDF_EXPORT,
    PRINT_LOCAL_OMS,

    FONT_REVERSED,
    INSERT_MODELS,
    INSERT_MODEL_DIALOG,
    PARAGRAPH_SETTINGS_DIALOG,
    TABLE_INSERT_ROW,
    TABLE_DELETE_ROW,
    TABLE_INSERT_COLUMN,
    TABLE_DELETE_COLUMN,
    TABLE_CELL_BORDERS_DIALOG,
    TOGGLE_VISIBILITY,
    EDIT_FIELD,
    INSERT_FIELD,
    INSERT_TABLE,
    DELETE_TABLE,
    ABOUT,
    CONFIGURATION_DIALOG,
    SPELLCHECK_DIALOG,
    TOGGLE_ONLINE_SPELLCHECK,
    TOGGLE_BULLET,
    PREVIEW,
    CLOSE,
    EXIT,
    INC_INDENT,
    DEC_INDENT,
    BULLET_SETTINGS_DIALOG,
    INSERT_IMAGE_DIALOG,
    SETUP_IMAGE_DIALOG,
    INSERT_SIGNATURE,
    INSERT_SIGNATURE_DIALOG,
    DOCUMENT_PROPERTIES_DIALOG,
    SELECT_ALL,
    INSERT_PAGEBREAK,
    COLUMN_SETUP_DIALOG,
    INSERT_COLUMNBREAK,
    DEBUG_DOCUMENT_CONTENT,
    EXPLAIN_CURRENT,
    EXPLAIN_IN_DOCUMENT_STRUCTURE,
    DELETE_IN_DOCUMENT_STRUCTURE,
    RESOLVE_IN_DOCUMENT_STRUCTURE,
    RESOLVE_ALL_IN_DOCUMENT_STRUCTURE,
    COPY_IN_DOCUMENT_STRUCTURE,
    CUT_IN_DOCUMENT_STRUCTURE,
    TOGGLE_FULL_DOCUMENT_STRUCTURE,
    RESOLVE_CURRENT,
    RESOLVE_ALL_CURRENT,
    RESOLVE_ALL_MODELS,
    RESOLVE_VARIABLE,
    TOGGLE_DOCUMENT_STRUCTURE,
    TOGGLE_BOOKMARK_LIST,
    DELETE_CURRENT_MODEL,
    DELETE_MODEL,
    HELP,
    SYMBOL_DIALOG,
    SAVE_OPTIONS,
    LOCATE_POSITION,
    CLOSE_MLE,

    REFRESH_DATA_MODELS,
    SPELL_SUGGESTION,
    REFRESH,
    SAVE_AND_CLOSE,
    DELETE_DOCUMENT,
    SHOW_DOCUMENT_LIST,
    RECORD_MACRO,
    STOP_RECORD_MACRO,
    REPLAY_MACRO,
    SAVE_MACRO,
    LOAD_MACRO,
    ACTIVE_HELP,
    EXECPROC,
    EXECPROCDLG,
    EXECCOMMAND,
    EXECUTE_PROGRAM,
    SEARCH_STRING,
    SEARCH_AGAIN,
    SEARCH_BOOKMARK,
    SEARCH_MODEL,
    INSERT_TABLE_DIALOG,
    TEST,
    CUA_INFO_DIALOG,
    INSERT_FAVOURITE,
    ORGANIZE_FAVOURITES_DIALOG,
    FAVOURITE_FROM_SELECTION_DIALOG,
    INSERT_FAVOURITE_DIALOG,
    INSERT_HYPHENATION_MARK,
    INSERT_NOHYPHENATION_MARK,
    TOGGLE_SHOW_DOCUMENT_STRUCTURE_TOOLTIP,
    CHECK_SAVE_CHANGES,
    FOCUS_MENU,
    HYPHENATION_LANGUAGE,
    IMPORT_CONTENT,
    STYLE,
    INSERT_IMAGE_FILE,
    GOTO_SOURCE_LINE,
    OPEN_MODEL_SOURCE,
    GOTO_IMAGE_SOURCE,
    OPEN_INPLACE_EDITOR,
    INSERT_PROTECTED_BLANK,
    NEW_FOLDER,
    REMOVE_FOLDER,
    DUPLICATE_CURRENT,
    DUPLICATE_IN_DOCUMENT_STRUCTURE,
    TOGGLE_RESTART_NUMBERING,
    CONTINUE_PREVIOUS_NUMBERING,
    CREATE_MODEL,
    EXECUTE_DONE_MODEL,
    CHANGE_USER_PASSWORD,
    TOGGLE_NO_CASECORRECTION_MARK,
    FONT_HIDDEN,
    NEXT_DOCUMENT,
    PREVIOUS_DOCUMENT,
    ATTACHMENT_DIALOG,
    ATTACHMENT_SERVICE_DIALOG,
    INSERT_ATTACHMENT_DIALOG,
    INSERT_ATTACHMENT_FILE,
    INSERT_ATTACHMENT_SERVICE_DIALOG,
    TABLE_MERGE_CELLS,
    TABLE_SPLIT_CELL,
    OPEN_ANNOTATION_EDITOR,
    OPEN_POPUP_MENU,
    INSERT_NAMED_BOOKMARK,
    EXPLAIN_INSERTION_POINT,
    APPLY_CHANGES_2_STYLE,
    INSERT_HYPERLINK,
    EDIT_HYPERLINK,
    TOGGLE_FORM_FOCUS,
    TABLE_ROW_POPUP,
    TABLE_COLUMN_POPUP,
    INSERT_INLINE_IMAGE_DIALOG,
    SETUP_INLINE_IMAGE_DIALOG,
    INSERT_INLINE_IMAGE_FILE,
    DOCUMENT_VERSIONS_DIALOG,
    PREVIOUS_VERSION_DIFF

  };

  /**
   * A raw HashMap from name string to action. It is filled once during class initialization and
   * only read afterwards, by fromName.
   */
  private static final HashMap ACTION_BY_NAME= new HashMap();
  static {
    // This block must follow ACTIONS in the file, because it iterates over that array while the
    // class is being initialized.
    for (int i= 0; i < ACTIONS.length; i ++) {
      // Keys come from getName, so lookup is exact and case-sensitive. If two entries ever shared
      // a name, the later one in ACTIONS would replace the earlier one in the map.
      ACTION_BY_NAME.put(ACTIONS[i].getName(), ACTIONS[i]);
    }
  }

  /**
   * Returns the action whose name equals aName exactly, or null when there is no such entry. For
   * example, "Bold" gives FONT_BOLD, while "bold" and "ZoomIn" give null. Only actions placed in
   * ACTIONS can be found.
   */
  public static EditorAction fromName(String aName) {
    // The cast is needed because the raw map returns Object. Every value was inserted as an
    // EditorAction, so the cast holds.
    return (EditorAction) ACTION_BY_NAME.get(aName);
  }

  /**
   * Groups the five macro actions, all created with recordable false, together with TEST, which is
   * recordable.
   */
  static EditorAction[] EXTRA_FEATURES=  new EditorAction[] {
    RECORD_MACRO,
    STOP_RECORD_MACRO,
    REPLAY_MACRO,
    SAVE_MACRO,
    LOAD_MACRO,
    TEST
  };

  /**
   * Holds only TEST, which therefore appears both here and in EXTRA_FEATURES.
   */
  static EditorAction[] DEBUG_ONLY_FEATURES=  new EditorAction[] {
    TEST
  };

}
