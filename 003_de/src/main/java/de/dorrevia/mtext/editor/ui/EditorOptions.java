package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.DialogLocation;
import de.dorrevia.mtext.editor.device.Point;

/**
 * Abstraction of the editor options.
 */
public class EditorOptions extends AbstractEditorOptions {

  /** (Boolean) Show the document structure panel */
  public static final String OPTION_SHOW_DOCUMENT_STRUCTURE = "ShowDocumentStructure";
  /** (Boolean) Show the bookmark list panel */
  public static final String OPTION_SHOW_BOOKMARK_LIST = "ShowBookmarkList";
  /** (Boolean) Show model text in tooltips of document structure panel. */
  public static final String OPTION_SHOW_DOCUMENT_STRUCTURE_TOOLTIP = "ShowDocumentStructureTooltip";
  /** (Boolean) Show model names in editor */
  public static final String OPTION_SHOW_MODEL_NAMES = "ShowModelNames";
  /** (Boolean) Show fields (places where variables are set) in editor */
  public static final String OPTION_SHOW_FIELDS = "ShowFields";
  /** (Boolean) Show variable names in editor */
  public static final String OPTION_SHOW_VARIABLES = "ShowVariables";
  /** (Boolean) Show paragraph marks in editor */
  public static final String OPTION_SHOW_PARAGRAPH_MARKS = "ShowParagraphMarks";
  /** (Boolean) Show images in editor */
  public static final String OPTION_SHOW_IMAGES = "ShowImages";
  /** (Boolean) Confirm deletion of models in document */
  public static final String OPTION_CONFIRM_MODEL_DELETION = "ConfirmModelDeletion";
  /** (Boolean) Show confirmation if the newly created favourite contains models */
  public static final String OPTION_CONFIRM_ADD_MODEL_TO_FAVOURITES = "ConfirmAddModelToFavourites";
  /** (Boolean) Spellcheck the document immediately during writing */
  public static final String OPTION_ONLINE_SPELLCHECK = "OnlineSpellcheck";
  /** (Color) Color used for protected text */
  public static final String OPTION_COLOR_PROTECTED_TEXT = "ColorProtectedText";
  /** (Color) Color used for variables */
  public static final String OPTION_COLOR_VARIABLES = "ColorVariables";
  /** (Color) Color used to highlight text */
  public static final String OPTION_COLOR_HIGHLIGHT_TEXT = "ColorHighlightText";
  /** (Color) Color used to highlight focused edit field in model dialogs */
  public static final String OPTION_COLOR_FOCUS_CONTROL = "ColorFocusControl";
  /** (WindowSize) Size of the editor window in pixels */
  public static final String OPTION_WINDOW_SIZE = "WindowSize";
  /** (Integer) Zoom of the editor */
  public static final String OPTION_ZOOM = "Zoom";
  /** (Boolean) Switch to turn on / off automatic page breaks. */
  public static final String OPTION_FORMAT_PAGEBREAKS = "FormatPagebreaks";
  /** (Boolean) Show full path to document in editor title bar. */
  public static final String OPTION_SHOW_FULL_PATH = "ShowFullPath";
  /** (Boolean) Favourites functionality enabled. */
  public static final String OPTION_FAVOURITES_ENABLED = "FavouritesEnabled";
  /** (String) Search tree root from api or set cua */
  public static final String OPTION_BAUSTEIN_SEARCH_TREE_ROOT = "BausteinSearchTreeRoot";
  /** (String) Search tree selection from api or set cua */
  public static final String OPTION_BAUSTEIN_SEARCH_TREE_SELECTION = "BausteinSearchTreeSelection";
  /** (WindowSize) Position the editor window in pixels */
  public static final String OPTION_WINDOW_POSITION = "WindowPosition";
  /** (Boolean) Automatically close corresponding preview when the editor is  closed or a new document opened in it */
  public static final String OPTION_AUTO_CLOSE_PREVIEW = "AutoClosePreview";
  /** (Color) Color used to underline spellcheck errors */
  public static final String OPTION_COLOR_SPELLCHECK = "ColorSpellcheck";
  /** (Color) Color used to underline bookmarks */
  public static final String OPTION_COLOR_BOOKMARK = "ColorBookmark";
  /** (Integer) Width of document structure view in pixels */
  public static final String OPTION_DOCUMENT_STRUCTURE_WIDTH = "DocumentStructureWidth";
  /** (Integer) Height of document structure view in pixels */
  public static final String OPTION_DOCUMENT_STRUCTURE_HEIGHT = "DocumentStructureHeight";
  /** (Boolean) Do not copy space before and space after when the user inserts new paragraphs. */
  public static final String OPTION_PAR_NO_SPACE = "ParNoSpace";
  /** (Boolean) Show confirmation dialog to save changes before closing a document. Changes are saved automatically if the option is set to false. */
  public static final String OPTION_CONFIRM_SAVE_CHANGES = "ConfirmSaveChanges";
  /** (Boolean) Window state */
  public static final String OPTION_WINDOW_MAXIMIZED = "WindowMaximized";
  /** (Color) Color used as the editor background */
  public static final String OPTION_COLOR_EDITOR_BACKGROUND = "ColorEditorBackground";
  /** (Integer) Time in seconds allowed for the editor to open a document. No open time checking is performed if if the value is less than 1. */
  public static final String OPTION_MAX_DOCUMENT_OPEN_TIME = "MaxDocumentOpenTime";
  /** (Antialiasing) Antialiasing method used for rendering text in the editor */
  public static final String OPTION_EDITOR_ANTIALIASING = "EditorAntialiasing";
  /** (Minutes) Interval in minutes or in which the document will be automatically saved. The value can also be entered as [NNh][NNm][NNs], e.g. 2h 3m 1s. Default is 0 to disable the autosave function. */
  public static final String OPTION_AUTOSAVE_INTERVAL = "AutosaveInterval";
  /** (String) Code page of the target format. If set, the editor will only allow to insert characters which can be converted into the given code page */
  public static final String OPTION_TARGET_FORMAT_CODE_PAGE = "TargetFormatCodePage";
  /** (String) Escape text entered by the users in model dialogs to make sure that ^ and _ is really printed and not treated as a special character. Can be either 'true', 'false', or a list of characters to escape ('^_;#') */
  public static final String OPTION_ESCAPE_IN_MODEL_DIALOGS = "EscapeInModelDialogs";
  /** (String) File format to preselect in the insert attachment from file dialog (pdf for pdf, anything else for images */
  public static final String OPTION_DEFAULT_ATTACHMENT_FORMAT = "DefaultAttachmentFormat";
  /** (String) File formats to show the insert attachment dialog (comma separated list of the values afp, pdf and image) */
  public static final String OPTION_ATTACHMENT_FORMATS = "AttachmentFormats";
  /** (DialogLocation) Desired position of model dialogs */
  public static final String OPTION_MODEL_DIALOG_LOCATION = "ModelDialogLocation";
  /** (Boolean) Default paste behaviour. If set, paste from external applications is only plain text. */
  public static final String OPTION_PASTE_ONLY_M_TEXT_FORMATED = "PasteOnlyMTextFormated";
  /** (Boolean) Display warning when user saves document with errors. */
  public static final String OPTION_CHECK_DOCUMENT_ERROR_WHEN_SAVE = "CheckDocumentErrorWhenSave";
  /** (Color) Cursor color */
  public static final String OPTION_CURSOR_COLOR = "CursorColor";
  /** (Boolean) Highlight cursor */
  public static final String OPTION_HIGHLIGHT_CURSOR = "HighlightCursor";
  /** (Boolean) Use current user language to localize model dialogs */
  public static final String OPTION_USE_USER_LANGUAGE_IN_MODEL_DIALOGS = "UseUserLanguageInModelDialogs";
  /** (Boolean) Insert models into document without project name */
  public static final String OPTION_INSERT_MODEL_WITHOUT_BASE = "InsertModelWithoutBase";
  /** (Boolean) Show the ruler in editor */
  public static final String OPTION_SHOW_RULER = "ShowRuler";
  /** (Boolean) Open the insert model dialog if the user types the # key */
  public static final String OPTION_INSERT_MODEL_ON_HASH_KEY = "InsertModelOnHashKey";
  /** (Boolean) Position to place the caret if searching for an editable position does not find anything. Jumps to the end if true (the default), stays on top if false.  */
  public static final String OPTION_JUMP_TO_END_OF_NON_EDITABLE_DOCUMENT = "JumpToEndOfNonEditableDocument";

  /**
   * Registers every option with its default. A new instance holds only these defaults, which
   * createDefaults relies on. The accessors below look each option up by a string literal equal to
   * the constant's value, not by the constant. A constant and its literal therefore have to change
   * together, or the accessor stops addressing the option registered here.
   */
  public EditorOptions() {
    // Options registered with only a description and a default, like this one, get no "EditGUI"
    // section and no second name. Compare the longer calls further down.
    addBooleanOption(OPTION_SHOW_DOCUMENT_STRUCTURE, "(Boolean) Show the document structure panel", false);
    addBooleanOption(OPTION_SHOW_BOOKMARK_LIST, "(Boolean) Show the bookmark list panel", false);
    // The second name happens to equal the option name, but it is a separate argument. Renaming
    // the constant changes neither "EditGUI" nor this name.
    addBooleanOption(OPTION_SHOW_DOCUMENT_STRUCTURE_TOOLTIP, "(Boolean) Show model text in tooltips of document structure panel.", new String[]{ "EditGUI" }, "ShowDocumentStructureTooltip", true);
    addBooleanOption(OPTION_SHOW_MODEL_NAMES, "(Boolean) Show model names in editor", false);
    addBooleanOption(OPTION_SHOW_FIELDS, "(Boolean) Show fields (places where variables are set) in editor", false);
    addBooleanOption(OPTION_SHOW_VARIABLES, "(Boolean) Show variable names in editor", false);
    // The six options registered through addEditGuiBooleanOption all pass the same name
    // "GUIOptions". They differ only in the integer argument (4, 11, 18, 22, 25, 26), so that
    // integer alone tells them apart under the shared name.
    addEditGuiBooleanOption(OPTION_SHOW_PARAGRAPH_MARKS, "(Boolean) Show paragraph marks in editor", new String[]{ "EditGUI" }, "GUIOptions", 4, false);
    addEditGuiBooleanOption(OPTION_SHOW_IMAGES, "(Boolean) Show images in editor", new String[]{ "EditGUI" }, "GUIOptions", 11, true);
    addEditGuiBooleanOption(OPTION_CONFIRM_MODEL_DELETION, "(Boolean) Confirm deletion of models in document", new String[]{ "EditGUI" }, "GUIOptions", 18, false);
    addBooleanOption(OPTION_CONFIRM_ADD_MODEL_TO_FAVOURITES, "(Boolean) Show confirmation if the newly created favourite contains models", new String[]{ "EditGUI" }, "ConfirmAddModelToFavourites", false);
    addEditGuiBooleanOption(OPTION_ONLINE_SPELLCHECK, "(Boolean) Spellcheck the document immediately during writing", new String[]{ "EditGUI" }, "GUIOptions", 22, true);
    addColorOption(OPTION_COLOR_PROTECTED_TEXT, "(Color) Color used for protected text", true, new String[]{ "EditGUI" }, "ColorProtectedText", Color.GRAY);
    addColorOption(OPTION_COLOR_VARIABLES, "(Color) Color used for variables", new String[]{ "EditGUI" }, "ColorVariables", Color.BLUE);
    addColorOption(OPTION_COLOR_HIGHLIGHT_TEXT, "(Color) Color used to highlight text", new String[]{ "EditGUI" }, "ColorHighlightText", Color.TOOLTIP_BACKGROUND);
    addColorOption(OPTION_COLOR_FOCUS_CONTROL, "(Color) Color used to highlight focused edit field in model dialogs", true, null);
    // The second name "EditorForm.Size" differs from the option name "WindowSize". Each must be
    // kept as it is, since changing one does not change the other. The default is the Point (920,
    // 750).
    addWindowSizeOption(OPTION_WINDOW_SIZE, "(WindowSize) Size of the editor window in pixels", new String[]{ "EditGUI" }, "EditorForm.Size", new Point(920,750));
    // The second name "DefStdEditZoom" has no textual link to "Zoom". The default is 100.
    addIntegerOption(OPTION_ZOOM, "(Integer) Zoom of the editor", new String[]{ "EditGUI" }, "DefStdEditZoom", 100);
    addEditGuiBooleanOption(OPTION_FORMAT_PAGEBREAKS, "(Boolean) Switch to turn on / off automatic page breaks.", new String[]{ "EditGUI" }, "GUIOptions", 25, true);
    addEditGuiBooleanOption(OPTION_SHOW_FULL_PATH, "(Boolean) Show full path to document in editor title bar.", new String[]{ "EditGUI" }, "GUIOptions", 26, false);
    addBooleanOption(OPTION_FAVOURITES_ENABLED, "(Boolean) Favourites functionality enabled.", true);
    addStringOption(OPTION_BAUSTEIN_SEARCH_TREE_ROOT, "(String) Search tree root from api or set cua", "", false);
    addStringOption(OPTION_BAUSTEIN_SEARCH_TREE_SELECTION, "(String) Search tree selection from api or set cua", "", false);
    // This is a position, yet it is registered and accessed through the WindowSize helpers. Its
    // default is null, whereas the size has a concrete Point.
    addWindowSizeOption(OPTION_WINDOW_POSITION, "(WindowSize) Position the editor window in pixels", new String[]{ "EditGUI" }, "EditorForm.Position", null);
    addBooleanOption(OPTION_AUTO_CLOSE_PREVIEW, "(Boolean) Automatically close corresponding preview when the editor is  closed or a new document opened in it", new String[]{ "EditGUI" }, "AutoClosePreview", true);
    addColorOption(OPTION_COLOR_SPELLCHECK, "(Color) Color used to underline spellcheck errors", Color.RED);
    addColorOption(OPTION_COLOR_BOOKMARK, "(Color) Color used to underline bookmarks", Color.BLUE);
    addIntegerOption(OPTION_DOCUMENT_STRUCTURE_WIDTH, "(Integer) Width of document structure view in pixels", 160);
    addIntegerOption(OPTION_DOCUMENT_STRUCTURE_HEIGHT, "(Integer) Height of document structure view in pixels", 300);
    addBooleanOption(OPTION_PAR_NO_SPACE, "(Boolean) Do not copy space before and space after when the user inserts new paragraphs.", false);
    addBooleanOption(OPTION_CONFIRM_SAVE_CHANGES, "(Boolean) Show confirmation dialog to save changes before closing a document. Changes are saved automatically if the option is set to false.", true);
    addBooleanOption(OPTION_WINDOW_MAXIMIZED, "(Boolean) Window state", false);
    addColorOption(OPTION_COLOR_EDITOR_BACKGROUND, "(Color) Color used as the editor background", Color.DARK_GRAY);
    // The default is 25 seconds. Following the description, any value below 1, including 0 and
    // negatives, switches the open-time check off.
    addIntegerOption(OPTION_MAX_DOCUMENT_OPEN_TIME, "(Integer) Time in seconds allowed for the editor to open a document. No open time checking is performed if if the value is less than 1.", 25);
    // This option is registered through addAntialiasingOption. Its accessors, however, go through
    // the plain string helpers, so callers see the raw text, e.g. the default "lcd_hrgb".
    addAntialiasingOption(OPTION_EDITOR_ANTIALIASING, "(Antialiasing) Antialiasing method used for rendering text in the editor", "lcd_hrgb");
    // This option is registered as a minutes option but accessed as a long through
    // getTimeOption/setTimeOption. The default of 0 disables autosave. Per the description, a bare
    // number counts as minutes. The compound form "2h 3m 1s" means 2*60 + 3 = 123 minutes plus one
    // second.
    addMinutesOption(OPTION_AUTOSAVE_INTERVAL, "(Minutes) Interval in minutes or in which the document will be automatically saved. The value can also be entered as [NNh][NNm][NNs], e.g. 2h 3m 1s. Default is 0 to disable the autosave function.", 0);
    addStringOption(OPTION_TARGET_FORMAT_CODE_PAGE, "(String) Code page of the target format. If set, the editor will only allow to insert characters which can be converted into the given code page", "", false);
    addStringOption(OPTION_ESCAPE_IN_MODEL_DIALOGS, "(String) Escape text entered by the users in model dialogs to make sure that ^ and _ is really printed and not treated as a special character. Can be either 'true', 'false', or a list of characters to escape ('^_;#')", "", false);
    addStringOption(OPTION_DEFAULT_ATTACHMENT_FORMAT, "(String) File format to preselect in the insert attachment from file dialog (pdf for pdf, anything else for images", "");
    // The default lists all three values the description allows, so every attachment format is
    // offered until the list is narrowed.
    addStringOption(OPTION_ATTACHMENT_FORMATS, "(String) File formats to show the insert attachment dialog (comma separated list of the values afp, pdf and image)", "afp,pdf,image", false);
    // The default is given as the text "ParentCenter", while the accessors exchange DialogLocation
    // values. The conversion between the two therefore lives in the base class helpers, not here.
    addDialogLocationOption(OPTION_MODEL_DIALOG_LOCATION, "(DialogLocation) Desired position of model dialogs", "ParentCenter");
    addBooleanOption(OPTION_PASTE_ONLY_M_TEXT_FORMATED, "(Boolean) Default paste behaviour. If set, paste from external applications is only plain text.", false);
    addBooleanOption(OPTION_CHECK_DOCUMENT_ERROR_WHEN_SAVE, "(Boolean) Display warning when user saves document with errors.", true);
    addColorOption(OPTION_CURSOR_COLOR, "(Color) Cursor color", Color.BLACK);
    addBooleanOption(OPTION_HIGHLIGHT_CURSOR, "(Boolean) Highlight cursor", false);
    addBooleanOption(OPTION_USE_USER_LANGUAGE_IN_MODEL_DIALOGS, "(Boolean) Use current user language to localize model dialogs", false);
    addBooleanOption(OPTION_INSERT_MODEL_WITHOUT_BASE, "(Boolean) Insert models into document without project name", false);
    addBooleanOption(OPTION_SHOW_RULER, "(Boolean) Show the ruler in editor", true);
    addBooleanOption(OPTION_INSERT_MODEL_ON_HASH_KEY, "(Boolean) Open the insert model dialog if the user types the # key", true);
    // The first boolean, true, is the default the description calls "the default". The trailing
    // false is an extra argument that no other registration in this constructor passes.
    addBooleanOption(OPTION_JUMP_TO_END_OF_NON_EDITABLE_DOCUMENT, "(Boolean) Position to place the caret if searching for an editable position does not find anything. Jumps to the end if true (the default), stays on top if false. ", true, false);
  }

  /** Constructor to copy options (used by createCopy) */
  private EditorOptions(EditorOptions copyFrom) {
    // Delegates entirely to the base copy constructor. This subclass declares no fields of its
    // own, so there is nothing further to copy. The constructor is private, so copies are made
    // only through createCopy.
    super(copyFrom);
  }

  /** See {@link AbstractEditorOptions} */
  public EditorOptions createCopy() {
    // The covariant return type gives callers the typed accessors of this class without a cast.
    return new EditorOptions(this);
  }

  /** See {@link AbstractEditorOptions} */
  public EditorOptions createDefaults() {
    // Builds a fresh instance through the public constructor. The result carries the registered
    // defaults, whatever values were set on this instance.
    return new EditorOptions();
  }

  /** (Boolean) Show the document structure panel */
  public boolean isShowDocumentStructure() {
    // This literal must stay equal to OPTION_SHOW_DOCUMENT_STRUCTURE. Every accessor below repeats
    // its key the same way instead of using the constant.
    return getBooleanOption("ShowDocumentStructure");
  }

  /** (Boolean) Show the document structure panel */
  public void setShowDocumentStructure(boolean value) {
    setBooleanOption("ShowDocumentStructure", value);
  }

  /** (Boolean) Show the bookmark list panel */
  public boolean isShowBookmarkList() {
    return getBooleanOption("ShowBookmarkList");
  }

  /** (Boolean) Show the bookmark list panel */
  public void setShowBookmarkList(boolean value) {
    setBooleanOption("ShowBookmarkList", value);
  }

  /** (Boolean) Show model text in tooltips of document structure panel. */
  public boolean isShowDocumentStructureTooltip() {
    return getBooleanOption("ShowDocumentStructureTooltip");
  }

  /** (Boolean) Show model text in tooltips of document structure panel. */
  public void setShowDocumentStructureTooltip(boolean value) {
    setBooleanOption("ShowDocumentStructureTooltip", value);
  }

  /** (Boolean) Show model names in editor */
  public boolean isShowModelNames() {
    return getBooleanOption("ShowModelNames");
  }

  /** (Boolean) Show model names in editor */
  public void setShowModelNames(boolean value) {
    setBooleanOption("ShowModelNames", value);
  }

  /** (Boolean) Show fields (places where variables are set) in editor */
  public boolean isShowFields() {
    return getBooleanOption("ShowFields");
  }

  /** (Boolean) Show fields (places where variables are set) in editor */
  public void setShowFields(boolean value) {
    setBooleanOption("ShowFields", value);
  }

  /** (Boolean) Show variable names in editor */
  public boolean isShowVariables() {
    return getBooleanOption("ShowVariables");
  }

  /** (Boolean) Show variable names in editor */
  public void setShowVariables(boolean value) {
    setBooleanOption("ShowVariables", value);
  }

  /** (Boolean) Show paragraph marks in editor */
  public boolean isShowParagraphMarks() {
    return getBooleanOption("ShowParagraphMarks");
  }

  /** (Boolean) Show paragraph marks in editor */
  public void setShowParagraphMarks(boolean value) {
    setBooleanOption("ShowParagraphMarks", value);
  }

  /** (Boolean) Show images in editor */
  public boolean isShowImages() {
    return getBooleanOption("ShowImages");
  }

  /** (Boolean) Show images in editor */
  public void setShowImages(boolean value) {
    setBooleanOption("ShowImages", value);
  }

  /** (Boolean) Confirm deletion of models in document */
  public boolean isConfirmModelDeletion() {
    return getBooleanOption("ConfirmModelDeletion");
  }

  /** (Boolean) Confirm deletion of models in document */
  public void setConfirmModelDeletion(boolean value) {
    setBooleanOption("ConfirmModelDeletion", value);
  }

  /** (Boolean) Show confirmation if the newly created favourite contains models */
  public boolean isConfirmAddModelToFavourites() {
    return getBooleanOption("ConfirmAddModelToFavourites");
  }

  /** (Boolean) Show confirmation if the newly created favourite contains models */
  public void setConfirmAddModelToFavourites(boolean value) {
    setBooleanOption("ConfirmAddModelToFavourites", value);
  }

  /** (Boolean) Spellcheck the document immediately during writing */
  public boolean isOnlineSpellcheck() {
    return getBooleanOption("OnlineSpellcheck");
  }

  /** (Boolean) Spellcheck the document immediately during writing */
  public void setOnlineSpellcheck(boolean value) {
    setBooleanOption("OnlineSpellcheck", value);
  }

  /** (Color) Color used for protected text */
  public Color getColorProtectedText() {
    return getColorOption("ColorProtectedText");
  }

  /** (Color) Color used for protected text */
  public void setColorProtectedText(Color value) {
    setColorOption("ColorProtectedText", value);
  }

  /** (Color) Color used for variables */
  public Color getColorVariables() {
    return getColorOption("ColorVariables");
  }

  /** (Color) Color used for variables */
  public void setColorVariables(Color value) {
    setColorOption("ColorVariables", value);
  }

  /** (Color) Color used to highlight text */
  public Color getColorHighlightText() {
    return getColorOption("ColorHighlightText");
  }

  /** (Color) Color used to highlight text */
  public void setColorHighlightText(Color value) {
    setColorOption("ColorHighlightText", value);
  }

  /** (Color) Color used to highlight focused edit field in model dialogs */
  public Color getColorFocusControl() {
    return getColorOption("ColorFocusControl");
  }

  /** (Color) Color used to highlight focused edit field in model dialogs */
  public void setColorFocusControl(Color value) {
    setColorOption("ColorFocusControl", value);
  }

  /** (WindowSize) Size of the editor window in pixels */
  public Point getWindowSize() {
    // Paired with the WindowSize registration above, which supplied both a second name and a Point
    // default.
    return getWindowSizeOption("WindowSize");
  }

  /** (WindowSize) Size of the editor window in pixels */
  public void setWindowSize(Point value) {
    setWindowSizeOption("WindowSize", value);
  }

  /** (Integer) Zoom of the editor */
  public int getZoom() {
    return getIntegerOption("Zoom");
  }

  /** (Integer) Zoom of the editor */
  public void setZoom(int value) {
    setIntegerOption("Zoom", value);
  }

  /** (Boolean) Switch to turn on / off automatic page breaks. */
  public boolean isFormatPagebreaks() {
    return getBooleanOption("FormatPagebreaks");
  }

  /** (Boolean) Switch to turn on / off automatic page breaks. */
  public void setFormatPagebreaks(boolean value) {
    setBooleanOption("FormatPagebreaks", value);
  }

  /** (Boolean) Show full path to document in editor title bar. */
  public boolean isShowFullPath() {
    return getBooleanOption("ShowFullPath");
  }

  /** (Boolean) Show full path to document in editor title bar. */
  public void setShowFullPath(boolean value) {
    setBooleanOption("ShowFullPath", value);
  }

  /** (Boolean) Favourites functionality enabled. */
  public boolean isFavouritesEnabled() {
    return getBooleanOption("FavouritesEnabled");
  }

  /** (Boolean) Favourites functionality enabled. */
  public void setFavouritesEnabled(boolean value) {
    setBooleanOption("FavouritesEnabled", value);
  }

  /** (String) Search tree root from api or set cua */
  public String getBausteinSearchTreeRoot() {
    return getStringOption("BausteinSearchTreeRoot");
  }

  /** (String) Search tree root from api or set cua */
  public void setBausteinSearchTreeRoot(String value) {
    setStringOption("BausteinSearchTreeRoot", value);
  }

  /** (String) Search tree selection from api or set cua */
  public String getBausteinSearchTreeSelection() {
    return getStringOption("BausteinSearchTreeSelection");
  }

  /** (String) Search tree selection from api or set cua */
  public void setBausteinSearchTreeSelection(String value) {
    setStringOption("BausteinSearchTreeSelection", value);
  }

  /** (WindowSize) Position the editor window in pixels */
  public Point getWindowPosition() {
    // Unless a value has been set, this reads an option whose registered default is null.
    return getWindowSizeOption("WindowPosition");
  }

  /** (WindowSize) Position the editor window in pixels */
  public void setWindowPosition(Point value) {
    setWindowSizeOption("WindowPosition", value);
  }

  /** (Boolean) Automatically close corresponding preview when the editor is  closed or a new document opened in it */
  public boolean isAutoClosePreview() {
    return getBooleanOption("AutoClosePreview");
  }

  /** (Boolean) Automatically close corresponding preview when the editor is  closed or a new document opened in it */
  public void setAutoClosePreview(boolean value) {
    setBooleanOption("AutoClosePreview", value);
  }

  /** (Color) Color used to underline spellcheck errors */
  public Color getColorSpellcheck() {
    return getColorOption("ColorSpellcheck");
  }

  /** (Color) Color used to underline spellcheck errors */
  public void setColorSpellcheck(Color value) {
    setColorOption("ColorSpellcheck", value);
  }

  /** (Color) Color used to underline bookmarks */
  public Color getColorBookmark() {
    return getColorOption("ColorBookmark");
  }

  /** (Color) Color used to underline bookmarks */
  public void setColorBookmark(Color value) {
    setColorOption("ColorBookmark", value);
  }

  /** (Integer) Width of document structure view in pixels */
  public int getDocumentStructureWidth() {
    return getIntegerOption("DocumentStructureWidth");
  }

  /** (Integer) Width of document structure view in pixels */
  public void setDocumentStructureWidth(int value) {
    setIntegerOption("DocumentStructureWidth", value);
  }

  /** (Integer) Height of document structure view in pixels */
  public int getDocumentStructureHeight() {
    return getIntegerOption("DocumentStructureHeight");
  }

  /** (Integer) Height of document structure view in pixels */
  public void setDocumentStructureHeight(int value) {
    setIntegerOption("DocumentStructureHeight", value);
  }

  /** (Boolean) Do not copy space before and space after when the user inserts new paragraphs. */
  public boolean isParNoSpace() {
    return getBooleanOption("ParNoSpace");
  }

  /** (Boolean) Do not copy space before and space after when the user inserts new paragraphs. */
  public void setParNoSpace(boolean value) {
    setBooleanOption("ParNoSpace", value);
  }

  /** (Boolean) Show confirmation dialog to save changes before closing a document. Changes are saved automatically if the option is set to false. */
  public boolean isConfirmSaveChanges() {
    return getBooleanOption("ConfirmSaveChanges");
  }

  /** (Boolean) Show confirmation dialog to save changes before closing a document. Changes are saved automatically if the option is set to false. */
  public void setConfirmSaveChanges(boolean value) {
    setBooleanOption("ConfirmSaveChanges", value);
  }

  /** (Boolean) Window state */
  public boolean isWindowMaximized() {
    return getBooleanOption("WindowMaximized");
  }

  /** (Boolean) Window state */
  public void setWindowMaximized(boolean value) {
    setBooleanOption("WindowMaximized", value);
  }

  /** (Color) Color used as the editor background */
  public Color getColorEditorBackground() {
    return getColorOption("ColorEditorBackground");
  }

  /** (Color) Color used as the editor background */
  public void setColorEditorBackground(Color value) {
    setColorOption("ColorEditorBackground", value);
  }

  /** (Integer) Time in seconds allowed for the editor to open a document. No open time checking is performed if if the value is less than 1. */
  public int getMaxDocumentOpenTime() {
    return getIntegerOption("MaxDocumentOpenTime");
  }

  /** (Integer) Time in seconds allowed for the editor to open a document. No open time checking is performed if if the value is less than 1. */
  public void setMaxDocumentOpenTime(int value) {
    setIntegerOption("MaxDocumentOpenTime", value);
  }

  /** (Antialiasing) Antialiasing method used for rendering text in the editor */
  public String getEditorAntialiasing() {
    // Returns the stored text unchanged. No antialiasing-specific conversion happens in this
    // accessor.
    return getStringOption("EditorAntialiasing");
  }

  /** (Antialiasing) Antialiasing method used for rendering text in the editor */
  public void setEditorAntialiasing(String value) {
    setStringOption("EditorAntialiasing", value);
  }

  /** (Minutes) Interval in minutes or in which the document will be automatically saved. The value can also be entered as [NNh][NNm][NNs], e.g. 2h 3m 1s. Default is 0 to disable the autosave function. */
  public long getAutosaveInterval() {
    // The unit of the returned long is whatever getTimeOption uses. The "Minutes" label in the
    // description does not fix it here.
    return getTimeOption("AutosaveInterval");
  }

  /** (Minutes) Interval in minutes or in which the document will be automatically saved. The value can also be entered as [NNh][NNm][NNs], e.g. 2h 3m 1s. Default is 0 to disable the autosave function. */
  public void setAutosaveInterval(long value) {
    // The value passed here is handed to setTimeOption in that same unit, not necessarily in
    // minutes.
    setTimeOption("AutosaveInterval", value);
  }

  /** (String) Code page of the target format. If set, the editor will only allow to insert characters which can be converted into the given code page */
  public String getTargetFormatCodePage() {
    return getStringOption("TargetFormatCodePage");
  }

  /** (String) Code page of the target format. If set, the editor will only allow to insert characters which can be converted into the given code page */
  public void setTargetFormatCodePage(String value) {
    setStringOption("TargetFormatCodePage", value);
  }

  /** (String) Escape text entered by the users in model dialogs to make sure that ^ and _ is really printed and not treated as a special character. Can be either 'true', 'false', or a list of characters to escape ('^_;#') */
  public String getEscapeInModelDialogs() {
    return getStringOption("EscapeInModelDialogs");
  }

  /** (String) Escape text entered by the users in model dialogs to make sure that ^ and _ is really printed and not treated as a special character. Can be either 'true', 'false', or a list of characters to escape ('^_;#') */
  public void setEscapeInModelDialogs(String value) {
    setStringOption("EscapeInModelDialogs", value);
  }

  /** (String) File format to preselect in the insert attachment from file dialog (pdf for pdf, anything else for images */
  public String getDefaultAttachmentFormat() {
    return getStringOption("DefaultAttachmentFormat");
  }

  /** (String) File format to preselect in the insert attachment from file dialog (pdf for pdf, anything else for images */
  public void setDefaultAttachmentFormat(String value) {
    setStringOption("DefaultAttachmentFormat", value);
  }

  /** (String) File formats to show the insert attachment dialog (comma separated list of the values afp, pdf and image) */
  public String getAttachmentFormats() {
    // With the default, this returns "afp,pdf,image", a comma-separated list without spaces.
    return getStringOption("AttachmentFormats");
  }

  /** (String) File formats to show the insert attachment dialog (comma separated list of the values afp, pdf and image) */
  public void setAttachmentFormats(String value) {
    setStringOption("AttachmentFormats", value);
  }

  /** (DialogLocation) Desired position of model dialogs */
  public DialogLocation getModelDialogLocation() {
    // Reads through the DialogLocation helper, although the default was registered as the text
    // "ParentCenter".
    return getDialogLocationOption("ModelDialogLocation");
  }

  /** (DialogLocation) Desired position of model dialogs */
  public void setModelDialogLocation(DialogLocation value) {
    // The value goes back through the DialogLocation helper, matching the getter above.
    setDialogLocationOption("ModelDialogLocation", value);
  }

  /** (Boolean) Default paste behaviour. If set, paste from external applications is only plain text. */
  public boolean isPasteOnlyMTextFormated() {
    return getBooleanOption("PasteOnlyMTextFormated");
  }

  /** (Boolean) Default paste behaviour. If set, paste from external applications is only plain text. */
  public void setPasteOnlyMTextFormated(boolean value) {
    setBooleanOption("PasteOnlyMTextFormated", value);
  }

  /** (Boolean) Display warning when user saves document with errors. */
  public boolean isCheckDocumentErrorWhenSave() {
    return getBooleanOption("CheckDocumentErrorWhenSave");
  }

  /** (Boolean) Display warning when user saves document with errors. */
  public void setCheckDocumentErrorWhenSave(boolean value) {
    setBooleanOption("CheckDocumentErrorWhenSave", value);
  }

  /** (Color) Cursor color */
  public Color getCursorColor() {
    return getColorOption("CursorColor");
  }

  /** (Color) Cursor color */
  public void setCursorColor(Color value) {
    setColorOption("CursorColor", value);
  }

  /** (Boolean) Highlight cursor */
  public boolean isHighlightCursor() {
    return getBooleanOption("HighlightCursor");
  }

  /** (Boolean) Highlight cursor */
  public void setHighlightCursor(boolean value) {
    setBooleanOption("HighlightCursor", value);
  }

  /** (Boolean) Use current user language to localize model dialogs */
  public boolean isUseUserLanguageInModelDialogs() {
    return getBooleanOption("UseUserLanguageInModelDialogs");
  }

  /** (Boolean) Use current user language to localize model dialogs */
  public void setUseUserLanguageInModelDialogs(boolean value) {
    setBooleanOption("UseUserLanguageInModelDialogs", value);
  }

  /** (Boolean) Insert models into document without project name */
  public boolean isInsertModelWithoutBase() {
    return getBooleanOption("InsertModelWithoutBase");
  }

  /** (Boolean) Insert models into document without project name */
  public void setInsertModelWithoutBase(boolean value) {
    setBooleanOption("InsertModelWithoutBase", value);
  }

  /** (Boolean) Show the ruler in editor */
  public boolean isShowRuler() {
    return getBooleanOption("ShowRuler");
  }

  /** (Boolean) Show the ruler in editor */
  public void setShowRuler(boolean value) {
    setBooleanOption("ShowRuler", value);
  }

  /** (Boolean) Open the insert model dialog if the user types the # key */
  public boolean isInsertModelOnHashKey() {
    // The default registered for this option is true, so the insert-model dialog opens on the #
    // key unless it is switched off.
    return getBooleanOption("InsertModelOnHashKey");
  }

  /** (Boolean) Open the insert model dialog if the user types the # key */
  public void setInsertModelOnHashKey(boolean value) {
    setBooleanOption("InsertModelOnHashKey", value);
  }

  /** (Boolean) Position to place the caret if searching for an editable position does not find anything. Jumps to the end if true (the default), stays on top if false.  */
  public boolean isJumpToEndOfNonEditableDocument() {
    // Reads the option registered with the extra trailing argument. The default returned here is
    // true.
    return getBooleanOption("JumpToEndOfNonEditableDocument");
  }

  /** (Boolean) Position to place the caret if searching for an editable position does not find anything. Jumps to the end if true (the default), stays on top if false.  */
  public void setJumpToEndOfNonEditableDocument(boolean value) {
    setBooleanOption("JumpToEndOfNonEditableDocument", value);
  }

}
