/*
 * Builds the editor window's table of localizable resources by appending entries to a list the
 * caller passes in. The key constants declared here name each entry, and install pairs them with
 * English default texts, icon paths or action definitions. install first lets the parent resource
 * class add its own entries, then adds actions, messages, menu and band labels, tree-node icons
 * and finally the procedure actions. Many texts carry numbered placeholders such as {0} or {1},
 * which must be filled before display. An entry is identified by the string value of its constant,
 * not by the field name, and a few of those values differ from their field names.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.model.BulletType;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.ElementType;

import java.util.List;
import java.util.Locale;

/**
 * Holds only static key constants, with one public and the rest package-private, plus the install
 * override; it keeps no instance state, so all behaviour lies in the order and arguments of the
 * calls inside install.
 */
public class EditorComponentResource extends AbstractWindowResource
{
	/**
	 * Prefix joined to the icon file names registered with the "_icon" argument, so
	 * DOC_STRUCTURE_ROOT_ICON is stored as the string "resource/openbook.gif"; the icon names
	 * passed to addAction are bare file names and don't use it.
	 */
	static final String RESOURCE_DIR = "resource/";

	/**
	 * Keys declared without a modifier can only be referenced from de.dorrevia.mtext.editor.ui.
	 */
	static final String CONFIRM_SEARCH_LIMIT_TITLE = "CONFIRM_SEARCH_LIMIT_TITLE";

	/**
	 * This key and the next are paired by search direction, and their texts are yes/no questions
	 * about wrapping to the other end of the document.
	 */
	static final String MESSAGE_SEARCH_START_REACHED = "MESSAGE_SEARCH_START_REACHED";

	static final String MESSAGE_SEARCH_END_REACHED = "MESSAGE_SEARCH_END_REACHED";

	/**
	 * The registered text wraps the {0} placeholder in escaped double quotes, so the searched
	 * string appears quoted in the message.
	 */
	static final String MESSAGE_SEARCH_NOT_FOUND = "MESSAGE_SEARCH_NOT_FOUND";

	static final String MESSAGE_SEARCH_BOOKMARK_NOT_FOUND = "MESSAGE_SEARCH_BOOKMARK_NOT_FOUND";

	/**
	 * The key value keeps the spelling OCCURENCES, so any lookup must use exactly this string; its
	 * text expects a count in {0}.
	 */
	static final String MESSAGE_OCCURENCES_REPLACED = "MESSAGE_OCCURENCES_REPLACED";

	static final String MESSAGE_SPELLCHECK_FINISHED = "MESSAGE_SPELLCHECK_FINISHED";

	/**
	 * Menu label keys; install gives each text an ampersand before one letter, e.g. "&File", the
	 * same marking the action labels use.
	 */
	static final String MENU_FILE_LABEL = "MENU_FILE_LABEL";

	static final String MENU_NEW_LABEL = "MENU_NEW_LABEL";

	static final String MENU_EDIT_LABEL = "MENU_EDIT_LABEL";

	static final String MENU_VIEW_LABEL = "MENU_VIEW_LABEL";

	static final String MENU_INSERT_LABEL = "MENU_INSERT_LABEL";

	static final String MENU_FAVOURITES_LABEL = "MENU_FAVOURITES_LABEL";

	static final String MENU_FORMAT_LABEL = "MENU_FORMAT_LABEL";

	static final String MENU_TABLE_LABEL = "MENU_TABLE_LABEL";

	static final String MENU_FONT_LABEL = "MENU_FONT_LABEL";

	static final String MENU_HELP_LABEL = "MENU_HELP_LABEL";

	static final String MENU_IMPORT_LABEL = "MENU_IMPORT_LABEL";

	/**
	 * The text for this key contains two line breaks as "\n\n" and a {0} for the document, so the
	 * caller must pass the document name as the first argument.
	 */
	static final String CONFIRM_CLOSE_TEXT = "CONFIRM_CLOSE_TEXT";

	static final String DOCUMENT_ERRORS_TEXT = "DOCUMENT_ERRORS_TEXT";

	/**
	 * This key and the other *_TITLE confirmation keys all receive the same text "Confirmation" in
	 * install, yet stay separate entries so one can change without affecting the others.
	 */
	static final String CONFIRM_CLOSE_TITLE = "CONFIRM_CLOSE_TITLE";

	static final String CONFIRM_DOCUMENT_ERRORS_TEXT = "CONFIRM_DOCUMENT_ERRORS_TEXT";

	static final String CONFIRM_DOCUMENT_ERRORS_TITLE = "CONFIRM_DOCUMENT_ERRORS_TITLE";

	/**
	 * The delete, add-to-favourite and cut prompts each come in two keys: a plain one and a
	 * _SEE_STRUCTURE one whose text also points to the selection in the document structure; both
	 * forms embed a "\n".
	 */
	static final String CONFIRM_DELETE_MODELS_TEXT = "CONFIRM_DELETE_MODELS_TEXT";
	static final String CONFIRM_DELETE_MODELS_TEXT_SEE_STRUCTURE = "CONFIRM_DELETE_MODELS_TEXT_SEE_STRUCTURE";
	static final String CONFIRM_ADD_MODELS_TO_FAVOURITE = "CONFIRM_ADD_MODELS_TO_FAVOURITE";
	static final String CONFIRM_ADD_MODELS_TO_FAVOURITE_SEE_STRUCTURE = "CONFIRM_ADD_MODELS_TO_FAVOURITE_SEE_STRUCTURE";
	/**
	 * The only public key in the class, so code outside this package can refer to it as well.
	 */
	public static final String CANNOT_PASTE_MISSING_RESOURCE = "CANNOT_PASTE_MISSING_RESOURCE";
	static final String CONFIRM_CUT_MODELS_TEXT = "CONFIRM_CUT_MODELS_TEXT";
	static final String CONFIRM_CUT_MODELS_TEXT_SEE_STRUCTURE = "CONFIRM_CUT_MODELS_TEXT_SEE_STRUCTURE";

	static final String CONFIRM_DELETE_MODELS_TITLE = "CONFIRM_DELETE_MODELS_TITLE";

	/**
	 * Labels for the nodes of the document structure tree; most are plain words with no
	 * placeholders.
	 */
	static final String DOC_STRUCTURE_LABEL = "DOC_STRUCTURE_LABEL";

	static final String DOC_STRUCTURE_PARAGRAPH = "DOC_STRUCTURE_PARAGRAPH";

	static final String DOC_STRUCTURE_SECTION = "DOC_STRUCTURE_SECTION";

	static final String DOC_STRUCTURE_TEXT_FRAME = "DOC_STRUCTURE_TEXT_FRAME";

	static final String DOC_STRUCTURE_IMAGE = "DOC_STRUCTURE_IMAGE";

	/**
	 * Its text is "{0} Page {1}", and the container key that follows has just "{0}", so both
	 * labels come entirely from the arguments supplied.
	 */
	static final String DOC_STRUCTURE_ATTACHMENT = "DOC_STRUCTURE_ATTACHMENT";

	static final String DOC_STRUCTURE_ATTACHMENT_CONTAINER = "DOC_STRUCTURE_ATTACHMENT_CONTAINER";

	/**
	 * Icon keys are registered with the second argument "_icon" and a path built from
	 * RESOURCE_DIR, unlike the text keys, which pass "" there.
	 */
	static final String DOC_STRUCTURE_ROOT_ICON = "DOC_STRUCTURE_ROOT_ICON";

	static final String DOC_STRUCTURE_MODEL_ICON = "DOC_STRUCTURE_MODEL_ICON";

	static final String DOC_STRUCTURE_ERROR_MODEL_ICON = "DOC_STRUCTURE_ERROR_MODEL_ICON";

	static final String DOC_STRUCTURE_PARAGRAPH_ICON = "DOC_STRUCTURE_PARAGRAPH_ICON";

	static final String DOC_STRUCTURE_OPEN_FOLDER_ICON = "DOC_STRUCTURE_OPEN_FOLDER_ICON";

	static final String DOC_STRUCTURE_CLOSED_FOLDER_ICON = "DOC_STRUCTURE_CLOSED_FOLDER_ICON";

	static final String DOC_STRUCTURE_IMAGE_ICON = "DOC_STRUCTURE_IMAGE_ICON";

	static final String DOC_STRUCTURE_ATTACHMENT_ICON = "DOC_STRUCTURE_ATTACHMENT_ICON";

	static final String DOC_STRUCTURE_ATTACHMENT_PAGE_ICON = "DOC_STRUCTURE_ATTACHMENT_PAGE_ICON";

	static final String DOC_STRUCTURE_PLAIN_TEXT_INFO_ICON = "DOC_STRUCTURE_PLAIN_TEXT_INFO_ICON";

	static final String DOC_STRUCTURE_IP_START_ICON = "DOC_STRUCTURE_IP_START_ICON";

	static final String DOC_STRUCTURE_IP_END_ICON = "DOC_STRUCTURE_IP_END_ICON";

	static final String DOC_STRUCTURE_TABLE = "DOC_STRUCTURE_TABLE";

	static final String DOC_STRUCTURE_TABLE_HEADER = "DOC_STRUCTURE_TABLE_HEADER";

	static final String DOC_STRUCTURE_TABLE_FOOTER = "DOC_STRUCTURE_TABLE_FOOTER";

	static final String DOC_STRUCTURE_TABLE_ROW = "DOC_STRUCTURE_TABLE_ROW";

	static final String DOC_STRUCTURE_TABLE_CELL = "DOC_STRUCTURE_TABLE_CELL";

	/**
	 * The string value here is "DOC_STRUCTURE_INSERTION_POINT", not the field name, so that value
	 * is the one that identifies the entry; its text reads "End of Insertion Area".
	 */
	static final String DOC_STRUCTURE_INSERTION_POINT_END = "DOC_STRUCTURE_INSERTION_POINT";

	static final String ERROR_FILE_OPEN = "ERROR_FILE_OPEN";

	static final String ERROR_FILE_SAVE = "ERROR_FILE_SAVE";

	/**
	 * Its text is fixed and takes no placeholder.
	 */
	static final String CANNOT_IMPORT_TONIC = "CANNOT_IMPORT_TONIC";

	/**
	 * Window title keys: this one yields "Editor {0}" and WINDOW_TITLE yields "{0} - M/TEXT",
	 * while READ_ONLY_TITLE and SIGNED_TITLE are bracketed fragments with no placeholders.
	 */
	static final String MENU_WINDOW_FORMAT = "MENU_WINDOW_FORMAT";

	static final String WINDOW_TITLE = "WINDOW_TITLE";

	static final String READ_ONLY_TITLE = "READ_ONLY_TITLE";

	static final String SIGNED_TITLE = "SIGNED_TITLE";

	/**
	 * MODEL_ERROR and MODEL_ERROR_FMT are each registered once for each of eight error kinds, told
	 * apart only by the second argument to add; the FMT texts add the variable name as {0}.
	 */
	static final String MODEL_ERROR = "MODEL_ERROR";

	static final String MODEL_ERROR_FMT = "MODEL_ERROR_FMT";

	/**
	 * Its text "Error in variable {0}: " ends in a colon and a space, which suggests a prefix to
	 * another message.
	 */
	static final String MODEL_ERROR_MSG = "MODEL_ERROR_MSG";

	/**
	 * Tooltip-style descriptions for the style, font, size and zoom controls;
	 * FONT_SIZE_LONG_DESCRIPTION is the only full sentence among them.
	 */
	static final String STYLE_LIST_DESCRIPTION = "STYLE_LIST_DESCRIPTION";

	static final String FONT_LIST_DESCRIPTION = "FONT_LIST_DESCRIPTION";

	static final String FONT_SIZE_DESCRIPTION = "FONT_SIZE_DESCRIPTION";

	static final String FONT_SIZE_LONG_DESCRIPTION = "FONT_SIZE_LONG_DESCRIPTION";

	static final String ZOOM_COMBO_DESCRIPTION = "ZOOM_COMBO_DESCRIPTION";

	/**
	 * Its text expects the document name as {0}.
	 */
	static final String CONFIRM_DELETE_DOCUMENT = "CONFIRM_DELETE_DOCUMENT";

	/**
	 * Both size confirmations expect the size limit in {0}; one is for images and the other for
	 * attachments.
	 */
	static final String CONFIRM_IMAGE_SIZE = "CONFIRM_IMAGE_SIZE";
	static final String CONFIRM_ATTACHMENT_SIZE = "CONFIRM_ATTACHMENT_SIZE";

	static final String MODE_READ_ONLY_LABEL = "MODE_READ_ONLY_LABEL";

	static final String MODE_WRITABLE_LABEL = "MODE_WRITABLE_LABEL";

	/**
	 * install registers this key with an empty text, unlike the bold and italic keys that follow.
	 */
	static final String FONT_STYLE_NORMAL = "FONT_STYLE_NORMAL";

	static final String FONT_STYLE_BOLD = "FONT_STYLE_BOLD";

	static final String FONT_STYLE_ITALIC = "FONT_STYLE_ITALIC";

	static final String FONT_STYLE_BOOKMARK = "FONT_STYLE_BOOKMARK";

	/**
	 * Table and model action errors; their texts take no placeholders and name the current
	 * position as the cause.
	 */
	static final String ERROR_DELETE_TABLE_ROW = "ERROR_DELETE_TABLE_ROW";

	static final String ERROR_DELETE_TABLE_COL = "ERROR_DELETE_TABLE_COL";

	static final String ERROR_DELETE_TABLE = "ERROR_DELETE_TABLE";

	static final String ERROR_INSERT_TABLE_ROW = "ERROR_INSERT_TABLE_ROW";

	static final String ERROR_INSERT_TABLE_COL = "ERROR_INSERT_TABLE_COL";

	static final String ERROR_INSERT_TABLE = "ERROR_INSERT_TABLE";

	static final String ERROR_INSERT_MODEL = "ERROR_INSERT_MODEL";

	/**
	 * Its text is the single sentence "Cannot sign document." with no argument.
	 */
	static final String ERROR_SIGN_DOCUMENT = "ERROR_SIGN_DOCUMENT";

	static final String MENU_MACRO_LABEL = "MENU_MACRO_LABEL";

	static final String ERROR_DELETE_READONLY_DOCUMENT = "ERROR_DELETE_READONLY_DOCUMENT";

	static final String ERROR_NO_TABLE_CELL_FOUND = "ERROR_NO_TABLE_CELL_FOUND";

	/**
	 * Its text needs the file name in {0}; the encoding variant below adds a sentence about an
	 * unsupported encoding.
	 */
	static final String ERROR_WRITE_FILE = "ERROR_WRITE_FILE";

	static final String ERROR_WRITE_FILE_ENCODING_NOT_FOUND = "ERROR_WRITE_FILE_ENCODING_NOT_FOUND";

	/**
	 * Its text places {1} (the class) before {0} (what was being executed), so the arguments must
	 * keep that index order even though the text shows them reversed.
	 */
	static final String ERROR_CLASS_NOT_FOUND = "ERROR_CLASS_NOT_FOUND";

	/**
	 * Needs three arguments: the action in {0}, its parameter in {1} and the exception in {2}.
	 */
	static final String ERROR_UNEXPECTED = "ERROR_UNEXPECTED";

	static final String ERROR_READING_FILE = "ERROR_READING_FILE";

	/**
	 * Its text is a fixed sentence about a failed close, with no arguments.
	 */
	static final String ERROR_NOT_IN_MLE_MODE = "ERROR_NOT_IN_MLE_MODE";

	/**
	 * This key and the next cover a failed explain and a failure to reload content after it; both
	 * texts are fixed.
	 */
	static final String ERROR_EXPLAIN_FAILED = "ERROR_EXPLAIN_FAILED";

	static final String ERROR_READ_EXPLAIN_RESULT_FAILED = "ERROR_READ_EXPLAIN_RESULT_FAILED";

	static final String ERROR_OPERATION_IN_PROGRESS = "ERROR_OPERATION_IN_PROGRESS";

	static final String ERROR_CONTAINS_BLACKLIST_WORDS = "ERROR_CONTAINS_BLACKLIST_WORDS";

	/**
	 * These three keys are registered through addMenuItem with a GIF and an SVG file name, not
	 * through add as the other labels are.
	 */
	static final String SAVE_AS_MENU_LABEL = "SAVE_AS_MENU_LABEL";

	static final String PRINT_MENU_LABEL = "PRINT_MENU_LABEL";

	static final String IMPORT_MENU_LABEL = "IMPORT_MENU_LABEL";

	/**
	 * Band label keys; some texts repeat the task labels (for example "Insert" and "Help"), but
	 * the keys are distinct entries.
	 */
	static final String EDIT_BAND_LABEL = "EDIT_BAND_LABEL";

	static final String FONT_BAND_LABEL = "FONT_BAND_LABEL";

	static final String LAYOUT_BAND_LABEL = "LAYOUT_BAND_LABEL";

	static final String HYPHENATION_BAND_LABEL = "HYPHENATION_BAND_LABEL";

	static final String SEARCH_BAND_LABEL = "SEARCH_BAND_LABEL";

	static final String MODELS_BAND_LABEL = "MODELS_BAND_LABEL";

	static final String FAVOURITES_BAND_LABEL = "FAVOURITES_BAND_LABEL";

	static final String SPELLING_BAND_LABEL = "SPELLING_BAND_LABEL";

	static final String MACRO_BAND_LABEL = "MACRO_BAND_LABEL";

	static final String TABLE_INSERT_BAND_LABEL = "TABLE_INSERT_BAND_LABEL";

	static final String TABLE_DELETE_BAND_LABEL = "TABLE_DELETE_BAND_LABEL";

	static final String TABLE_FORMAT_BAND_LABEL = "TABLE_FORMAT_BAND_LABEL";

	static final String INSERT_GRAPHICS_BAND_LABEL = "INSERT_GRAPHICS_BAND_LABEL";

	static final String INSERT_ATTACHMENT_BAND_LABEL = "INSERT_ATTACHMENT_BAND_LABEL";

	static final String INSERT_FIELD_BAND_LABEL = "INSERT_FIELD_BAND_LABEL";

	static final String INSERT_HYPERLINK_LABEL = "INSERT_HYPERLINK_LABEL";

	static final String INSERT_SYMBOL_BAND_LABEL = "INSERT_SYMBOL_BAND_LABEL";

	static final String INSERT_BREAK_BAND_LABEL = "INSERT_BREAK_BAND_LABEL";

	static final String SHOW_HIDE_BAND_LABEL = "SHOW_HIDE_BAND_LABEL";

	static final String WINDOW_BAND_LABEL = "WINDOW_BAND_LABEL";

	static final String ZOOM_BAND_LABEL = "ZOOM_BAND_LABEL";

	static final String HELP_BAND_LABEL = "HELP_BAND_LABEL";

	/**
	 * Task label keys; each gets a single word as text.
	 */
	static final String HOME_TASK_LABEL = "HOME_TASK_LABEL";

	static final String TEXTBAR_TASK_LABEL = "TEXTBAR_TASK_LABEL";

	static final String TABLES_TASK_LABEL = "TABLES_TASK_LABEL";

	static final String INSERT_TASK_LABEL = "INSERT_TASK_LABEL";

	static final String VIEW_TASK_LABEL = "VIEW_TASK_LABEL";

	static final String HELP_TASK_LABEL = "HELP_TASK_LABEL";

	/**
	 * This key and the next are icon entries; the folder icon reuses the file
	 * "openfoldernode.gif", which is also the open-folder icon of the document structure tree.
	 */
	static final String FAVOURITE_ICON = "FAVOURITE_ICON";

	static final String FAVOURITE_FOLDER_ICON = "FAVOURITE_FOLDER_ICON";

	static final String LANGUAGE_BTN_LABEL = "LANGUAGE_BTN_LABEL";

	/**
	 * Its text needs the exported file name in {0}.
	 */
	static final String ERROR_PDF_SHELLEXEC = "ERROR_PDF_SHELLEXEC";

	/**
	 * Its text asks about overwriting the document named in {0}.
	 */
	static final String CONFIRM_OVERWRITE = "CONFIRM_OVERWRITE";

	static final String IMPORT_FILE_CAPTION = "IMPORT_FILE_CAPTION";

	/**
	 * Its text wraps {0} in quotes.
	 */
	static final String IMPORT_ERROR = "IMPORT_ERROR";

	/**
	 * The plain print message takes {0} without quotes, while the combined local-and-central
	 * message wraps {0} in quotes.
	 */
	static final String MESSAGE_PRINT_SUCCESS = "MESSAGE_PRINT_SUCCESS";

	static final String MESSAGE_PRINT_AND_PRINT_REMOTE_SUCCESS = "MESSAGE_PRINT_AND_PRINT_REMOTE_SUCCESS";

	/**
	 * The export message takes the document in {0} and the target in {1}; MESSAGE_EXPORT_ERRORS
	 * takes no argument.
	 */
	static final String MESSAGE_EXPORT_SUCCESS = "MESSAGE_EXPORT_SUCCESS";

	static final String MESSAGE_EXPORT_ERRORS = "MESSAGE_EXPORT_ERRORS";

	/**
	 * Singular form for one rejected character in {0}; the plural key lists the rejected
	 * characters in {0} after a line break.
	 */
	static final String MESSAGE_INVALID_CHARACTER = "MESSAGE_INVALID_CHARACTER";

	static final String MESSAGE_INVALID_CHARACTERS = "MESSAGE_INVALID_CHARACTERS";

	/**
	 * Its text is fixed.
	 */
	static final String MESSAGE_NO_PREVIOUS_VERSION = "MESSAGE_NO_PREVIOUS_VERSION";

	/**
	 * These submenu label keys are registered in install between the procedure actions, each just
	 * before the group of actions it introduces.
	 */
	static final String MENU_NEW_PROTO_LABEL = "MENU_NEW_PROTO_LABEL";

	static final String MENU_NEW_BERI_LABEL = "MENU_NEW_BERI_LABEL";

	static final String MENU_NEW_WANW_LABEL = "MENU_NEW_WANW_LABEL";

	static final String MENU_EXTRA_LABEL = "MENU_EXTRA_LABEL";

	static final String MENU_HYPHENATION_LABEL = "MENU_HYPHENATION_LABEL";

	/**
	 * Its text needs the document in {0}.
	 */
	static final String MESSAGE_PRINT_FORMATTING_ERROR = "MESSAGE_PRINT_FORMATTING_ERROR";

	/**
	 * Its text "{0} (modified)" appends a marker to the name passed in {0}.
	 */
	static final String LABEL_MODIFIED_STYLE = "LABEL_MODIFIED_STYLE";

	/**
	 * Two keys with the same first sentence: this one adds a continue question, the next does not.
	 */
	static final String DOCUMENT_OPEN_TAKES_TOO_LONG = "DOCUMENT_OPEN_TAKES_TOO_LONG";

	static final String DOCUMENT_OPEN_DID_NOT_COMPLETE = "DOCUMENT_OPEN_DID_NOT_COMPLETE";

	/**
	 * The singular key names the model in {0}; the plural key has no placeholder; both texts are
	 * built from two concatenated literals.
	 */
	static final String CANNOT_INSERT_MODEL = "CANNOT_INSERT_MODEL";

	static final String CANNOT_INSERT_MODELS = "CANNOT_INSERT_MODELS";

	/**
	 * Its text is fixed and gives a protected section as the reason.
	 */
	static final String CANNOT_INSERT_ATTACHMENT = "CANNOT_INSERT_ATTACHMENT";

	/**
	 * Row and column menu label keys with one-word texts.
	 */
	static final String MENU_ROW_LABEL = "MENU_ROW_LABEL";

	static final String MENU_COLUMN_LABEL = "MENU_COLUMN_LABEL";

	/**
	 * Titles for the attachment and image selection dialogs.
	 */
	static final String ATTACHMENT_RESOURCE_DIALOG_TITLE = "ATTACHMENT_RESOURCE_DIALOG_TITLE";

	static final String IMAGE_RESOURCE_DIALOG_TITLE = "IMAGE_RESOURCE_DIALOG_TITLE";

	/**
	 * Bookmark keys used by the name prompt, the list caption and a default label.
	 */
	static final String BOOKMARK_NAME_DIALOG_TITLE = "BOOKMARK_NAME_DIALOG_TITLE";
	static final String BOOKMARK_NAME_DIALOG_TEXT = "BOOKMARK_NAME_DIALOG_TEXT";
	static final String BOOKMARK_LIST_CAPTION = "BOOKMARK_LIST_CAPTION";
	/**
	 * Its text is the literal "<bookmark>", angle brackets included.
	 */
	static final String BOOKMARK_UNNAMED_LABEL = "BOOKMARK_UNNAMED_LABEL";

	/**
	 * The string value is "ERROR_OPENING_CLIPBOARD", which differs from the field name; that value
	 * is the one that identifies the entry.
	 */
	static final String ERROR_READING_CLIPBOARD = "ERROR_OPENING_CLIPBOARD";

	/**
	 * Its text is built from two concatenated literals; the second begins with a space so the
	 * sentences stay apart.
	 */
	static final String WARNING_MISSING_USES = "WARNING_MISSING_USES";

	/**
	 * Attachment service keys: a dialog label, a not-found message quoting {0}, and a default
	 * attachment name.
	 */
	static final String CUSTOM_ATTACHMENT_SERVICE = "CUSTOM_ATTACHMENT_SERVICE";

	static final String NO_SERVICE_FOUND = "NO_SERVICE_FOUND";

	static final String DEFAULT_ATTACHMENT_NAME = "DEFAULT_ATTACHMENT_NAME";

	/**
	 * Appends entries to the raw contents list in the order written: inherited entries, actions,
	 * text entries and procedure actions. Every call receives the same list, so the result is one
	 * combined list. Keys built by concatenating enum values or locales, such as "ToggleBullet" +
	 * BulletType.BULLET, take their final form from toString at the time install runs.
	 */
	void install(List contents)
	{
		// Runs before any entry of this class, so the parent's entries come first in contents and
		// this class builds on them.
		super.install(contents);

		// Action strings

		addAction(contents, "Undo", "&Undo", "Undo", "undo.gif", "control Z");
		// Actions take a varying number of arguments: after the key come a label, a description
		// and a GIF name, then, where given, a keystroke string such as "control shift Z", a
		// second label, an SVG file name and a short label; null or "" fill the unused slots in
		// between.
		addAction(contents, "Redo", "Re&do", "Redo", "redo.gif", "control shift Z");
		// Cut and Copy use "control X" and "control C"; the document structure variants further
		// down use "control shift X" and "control shift C", so the two sets don't share
		// keystrokes.
		addAction(contents, "Cut", "Cu&t", "Cut", "cut.gif", "control X");
		addAction(contents, "Copy", "C&opy", "Copy", "copy.gif", "control C");
		// Paste passes "paste.svg" in the SVG slot, while PasteAsText passes an empty string
		// there; both pass null in the slot before it.
		addAction(contents, "Paste",
				"&Paste", "Paste", "paste.gif", "control V", null, "paste.svg");
		addAction(contents, "PasteAsText",
				"Paste text o&nly", "Paste text only", "pastetext.gif", "control T", null, "");
		addAction(contents, "Bold", "&Bold", "Bold", "bold.gif", "control B");
		addAction(contents, "Italic", "&Italic", "Italic", "italic.gif", "control I");
		addAction(contents, "Underlined", "&Underlined", "Underlined", "underlined.gif", "control U");
		addAction(contents, "Strikeout", "Stri&ked out", "Striked out", "strikeout.gif", "control K");
		// Nine arguments: the keystroke is followed by null, null and the short label "Bookmark".
		addAction(contents, "Bookmark", "&Bookmark", "Bookmark", "bookmark.gif", "control shift B", null, null, "Bookmark");
		// Four-value form with a null icon and no keystroke.
		addAction(contents, "DisableLinebreaks", "&Disable linebreaks", "Disable linebreaks", null);
		addAction(contents, "Superscript", "Su&perscript", "Superscript", "superscript.gif");
		addAction(contents, "Subscript", "&Subscript", "Subscript", "subscript.gif");
		// The alignment actions use the four-value form, with a GIF but no keystroke.
		addAction(contents, "Left", "&Align left", "Align left", "left.gif");
		addAction(contents, "Justify", "&Justify", "Justify", "justify.gif");
		addAction(contents, "Center", "C&enter", "Center", "centered.gif");
		addAction(contents, "Right", "&Right", "Right", "right.gif");
		// New, Save and OpenDialog use control N, S and O and carry an SVG file name.
		addAction(contents, "New", "Ne&w", "Create new document", "new.gif", "control N", null, "new.svg");
		addAction(contents, "Save", "&Save", "Save document", "save.gif", "control S", null, "save.svg");
		// Uses "control W", the same keystroke string passed for CloseMle further down.
		addAction(contents, "SaveAndClose", "Save and close", "Save and close this window", null, "control W");
		// Passes "" as the GIF but still gives "save.svg" and a short label.
		addAction(contents, "SaveAs", "Save &as...", "Save as", "", null, null, "save.svg", "M/TEXT Document");
		addAction(contents, "Export", "&Export...", "Export the document", null);
		addAction(contents, "Import", "Into a &new document...", "Import into a new document", null);
		addAction(contents, "OpenDialog", "&Open...", "Open document", "open.gif", "control O", null, "open.svg");
		addAction(contents, "Explain", "&Explain...", "Show model dialogs", "explain.gif", "control D", null, null, "Explain all");
		// Refresh uses "F5"; the key "Refreshfalse" ends with the literal false, the text that
		// concatenating a boolean false gives, and passes an empty keystroke.
		addAction(contents, "Refresh", "&Refresh", "Refresh", "refresh.gif", "F5");
		addAction(contents, "Refreshfalse", "&Refresh", "Refresh", "refresh.gif", "");
		addAction(contents, "FontDialog", "&Font...", "Select font", "fontdlg.gif");
		addAction(contents, "Print", "Print", "Print document", "print.gif", null, null, "print.svg");
		// Print has no keystroke, while PrintDialog uses "control P"; both use "print.svg".
		addAction(contents, "PrintDialog", "Prin&t...", "Print document...", "print.gif", "control P", null, "print.svg");
		addAction(contents, "PrintRemote", "Print on central printer", "Print document on central printer", "printremote.gif", null, null, "printremote.svg");
		addAction(contents, "PrintLocalOnServer", "Local print via OMS...", "Local print via OMS", "printremote.gif", null, null, "printremote.svg");
		addAction(contents, "Preview", "&Preview", "Show preview", "preview.gif", "control shift P", null, "preview.svg");
		addAction(contents, "PdfExport", "Sho&w as PDF...", "Show document as PDF", "pdf.gif", null, null, "pdf.svg");
		addAction(contents, "SearchDialog", "&Search...", "Search", "search.gif", "control F", null, "search.svg");
		// Uses "control R".
		addAction(contents, "Reversed", "&Reversed", "Reversed", "reversed.gif", "control R");
		// Uses "control F12" and the short label "Insert".
		addAction(contents, "InsertModelDialog", "&Model...", "Insert model...", "modelsearchdlg.gif", "control F12", null, "modelsearchdlg.svg", "Insert");
		addAction(contents, "ParagraphSettingsDialog", "&Paragraph...", "Paragraph settings...", "paragraph.gif", null, null, "paragraph.svg");
		addAction(contents, "BulletSettingsDialog", "&Bullets and numbering...", "Bullets and numbering...", "bullet_settings.gif");
		addAction(contents, "InsertImageDialog", "&Image...", "Insert image...", "insertimage.gif", null, null, "image.svg");
		addAction(contents, "InsertImageFile", "Image from file...", "Embed image from file...", null);
		addAction(contents, "InsertInlineImageDialog", "&Inline image...", "Insert inline image...", "insertimage.gif", null, null, "image.svg");
		addAction(contents, "InsertInlineImageFile", "Inline image from file...", "Embed inline image from file...", null);
		// Passes "" as the GIF but gives "table.svg", the same SVG as InsertTable below, which
		// also has a GIF.
		addAction(contents, "InsertTableDialog", "&Table...", "Insert table...", "", null, null, "table.svg");
		addAction(contents, "SetupImageDialog", "I&mage...", "Image settings", "editimage.gif");
		addAction(contents, "SetupInlineImageDialog", "&Inline image...", "Inline image settings", "editimage.gif");
		// The three table delete actions pass null for keystroke, second label and SVG, and end
		// with the short labels "Row", "Column" and "Table".
		addAction(contents, "TableDeleteRow", "&Delete row", "Delete table row", "deleterow.gif", null, null, null, "Row");
		addAction(contents, "TableDeleteColumn", "Delete col&umn", "Delete table column", "deletecol.gif", null, null, null, "Column");
		addAction(contents, "DeleteTable", "Delete tab&le", "Delete table", "deletetable.gif", null, null, null, "Table");
		// The true and false suffixes match the text that concatenating a boolean gives; the
		// descriptions show that true inserts before the current row and false after it, and only
		// the true form has an icon.
		addAction(contents, "TableInsertRowtrue", "Ins&ert row", "Insert new table row before current", "insertrow.gif", null, null, null, "Row");
		addAction(contents, "TableInsertRowfalse", "I&nsert row after current", "Insert new table row after current", null, null, null, null, "Row after current");
		// Same true/false pattern as the row actions, for columns.
		addAction(contents, "TableInsertColumntrue", "Insert colu&mn", "Insert new table column before current", "insertcol.gif", null, null, null, "Column");
		addAction(contents, "TableInsertColumnfalse", "&Insert column after current", "Insert new table column after current", null, null, null, null, "Column after current");
		// Gives both "borders.gif" and "borders.svg" plus the short label "Cell format".
		addAction(contents, "TableCellBordersDialog", "Cell fo&rmat...", "Set format of currently selected table cells", "borders.gif", null, null, "borders.svg", "Cell format");
		// The plain key covers all marks; the following keys append ElementType.toString(), so
		// each key changes with whatever that method returns for the constant.
		addAction(contents, "ToggleVisibility", "&All marks", "Show/Hide all marks in editor", null);
		addAction(contents, "ToggleVisibility" + ElementType.PARAGRAPH.toString(), "&Paragraph marks", "Show/Hide paragraph marks", "paragraphmark.gif");
		addAction(contents, "ToggleVisibility" + ElementType.MODEL_MARK.toString(), "&Model marks", "Show/Hide model marks", null);
		addAction(contents, "ToggleVisibility" + ElementType.COMMAND.toString(), "&Fields", "Show/Hide fields", null);
		addAction(contents, "ToggleVisibility" + ElementType.IMAGE.toString(), "&Images", "Show/Hide images", "image.gif");
		addAction(contents, "ToggleVisibility" + ElementType.VARIABLE.toString(), "&Variable names", "Show/Hide variable names", null);
		// Four-value form with the GIF "showBookmarkList.gif".
		addAction(contents, "ToggleBookmarkList", "&Bookmark list", "Show/Hide bookmark list", "showBookmarkList.gif");
		addAction(contents, "ToggleOnlineSpell", "&Spellcheck errors", "Spellcheck document as you type", null);
		addAction(contents, "EditField", "Edit field content", "Edit selected field content", null);
		addAction(contents, "InsertTable", "Insert table", "Insert table", "table.gif", null, null, "table.svg");
		addAction(contents, "AboutBox", "&About...", "Show about info", "", null, null, null, "About");
		// Uses "control shift O".
		addAction(contents, "ConfigurationDialog", "Opt&ions...", "Configuration options", "options.gif", "control shift O");
		addAction(contents, "SpellcheckDialog", "Spe&llcheck...", "Spellcheck document", "spellchecker.gif", null, null, "spellchecker.svg", "Spellcheck");
		// The concatenation converts the BulletType value with toString, so the five keys depend
		// on that method's result for each constant.
		addAction(contents, "ToggleBullet" + BulletType.BULLET, "B&ullet", "Bullets", "bullets.gif");
		addAction(contents, "ToggleBullet" + BulletType.NUMBER, "&Numbering", "Numbering", "numbering.gif");
		addAction(contents, "ToggleBullet" + BulletType.LETTER, "&Letter", "Numbering with letters", "letters.gif");
		addAction(contents, "ToggleBullet" + BulletType.ROMAN, "&Roman number", "Numbering with roman numbers", "roman.gif");
		addAction(contents, "ToggleBullet" + BulletType.MULTILEVEL, "Mul&tilevel numbering", "Outline numbering", "multilevel.gif");
		addAction(contents, "InsertField", "&Field...", "Insert field...", "insert_field.gif", null, null, "insert_field.svg");
		addAction(contents, "InsertHyperlink", "&Hyperlink...", "Insert hyperlink...", "link.gif", null, null, null);
		// Exit uses "alt F4" and Close uses "control F4"; only Close gives an SVG.
		addAction(contents, "Exit", "E&xit", "Exit", "exit.gif", "alt F4");
		addAction(contents, "Close", "&Close", "Close", "close.gif", "control F4", null, "close.svg");
		addAction(contents, "IncreaseIndent", "&Increase indent", "Increase indent", "incindent.gif");
		addAction(contents, "DecreaseIndent", "&Decrease indent", "Decrease indent", "decindent.gif");
		// Passes null for the GIF and the keystroke but gives "pen.svg".
		addAction(contents, "InsertSignatureDialog", "Sign doc&ument...", "Add a new signature to the document...", null, null, null, "pen.svg");
		addAction(contents, "DocumentPropertiesDialog", "P&roperties...", "Document properties...", "documentprops.gif", null, null, "documentprops.svg");
		addAction(contents, "DocumentVersionsDialog", "&Versions...", "Document versions...", "versions.gif", null, null, null);
		addAction(contents, "PreviousVersionDiff", "Compare with previous version...", "Compare with previous version...", "diff.gif", null, null, null);
		// Uses "control A"; InsertPageBreak below uses "control enter".
		addAction(contents, "SelectAll", "Select &all", "Select the whole document", null, "control A");
		addAction(contents, "InsertPageBreak", "&Page break", "Insert page break", "pagebreak.gif", "control enter");
		addAction(contents, "ColumnSetupDialog", "&Columns...", "Show column setup dialog", "twocols.gif");
		addAction(contents, "InsertColumnBreak", "&Column break", "Insert column break", null);
		// Uses "control M"; the sixth value repeats the label "E&xplain selected", and the short
		// label is "Explain".
		addAction(contents, "ExplainCurrent", "E&xplain selected", "Show model dialog of selected models", null, "control M", "E&xplain selected", null, "Explain");
		addAction(contents, "ToggleDocumentStructure", "&Document structure", "Show document structure", "structure.gif");
		addAction(contents, "ToggleShowDocumentStructureTooltip", "&Show model text in tooltip", "Show model text in tooltip", null);
		// Six values: an empty GIF, a null keystroke and the plain label "Delete".
		addAction(contents, "DeleteCurrentModel", "&Delete model", "Delete current model", "", null, "Delete");
		addAction(contents, "ExplainInDocumentStructure", "&Explain...", "Explain selected models", "", null, "Explain...");
		addAction(contents, "ChangeUserPassword", "Change password...", "Change password of current user", null);
		addAction(contents, "InsertNamedBookmark", "Named bookmark...", "Insert a named bookmark", "namedBookmark.gif");
		// Four-value form with an empty GIF.
		addAction(contents, "DeleteInDocumentStructure", "&Delete...", "Delete selected model", "");
		// This pair and the two "Current" actions below share their main labels but differ in the
		// extra label slots: the structure forms end with a plain label, while the Current forms
		// also give a short label.
		addAction(contents, "ResolveInDocumentStructure", "Res&olve model", "Resolve selected model", "", null, "&Resolve models");
		addAction(contents, "ResolveAllInDocumentStructure", "Resol&ve model including internal models", "Resolve selected model including internal models", "", null, "Resolve models including internal models");
		addAction(contents, "ResolveCurrent", "Res&olve model", "Resolve selected model", null, null, "Res&olve models", null, "Resolve");
		addAction(contents, "ResolveAllCurrent", "Resol&ve including internal models", "Resolve selected model including internal models", null, null, "Resol&ve including internal models", null, "Resolve including internal");
		addAction(contents, "ToggleFullDocumentStructure", "Show full structure", "Show full structure", "fulltree.gif");
		// Uses "F1" and the short label "Contents".
		addAction(contents, "HelpWindow", "&Contents", "Show help contents", "about.gif", "F1", null, "about.svg", "Contents");
		addAction(contents, "SymbolDialog", "&Symbol...", "Insert symbol...", "", null, null, null, "Symbol");
		// Uses "control W", the same keystroke string as SaveAndClose.
		addAction(contents, "CloseMle", "Continue...", "Close editor and continue with next model dialog...", "close.gif", "control W");
		addAction(contents, "Delete", "&Delete...", "Delete document...", "delete.gif");
		// RecordMacro and StopRecordMacro both pass "control shift Q"; ReplayMacro uses "control
		// Q".
		addAction(contents, "RecordMacro", "&Record a macro", "Record a macro", "record.gif", "control shift Q", null, null, "Record");
		addAction(contents, "ReplayMacro", "Re&play macro", "Replay macro", "replay.gif", "control Q", null, null, "Play");
		addAction(contents, "StopRecordMacro", "S&top recording", "Stop recording", "stop_recording.gif", "control shift Q", null, null, "Stop");
		addAction(contents, "LoadMacro", "&Load macro...", "Load macro", "", null, null, null, "Load");
		addAction(contents, "SaveMacro", "&Save macro...", "Save macro", "", null, null, null, "Save");
		// Document list, search again and bookmark search use "control L", "control G" and "F8".
		addAction(contents, "ShowDocumentList", "Document &list", "Show list of documents", "", "control L");
		addAction(contents, "SearchAgain", "Searc&h again", "Repeat previous search", "", "control G");
		addAction(contents, "SearchBookmark", "&Find next bookmark", "Find next bookmark", "searchBookmark.gif", "F8");
		// Passes an empty string for the keystroke.
		addAction(contents, "CuaInfoDialog", "C&UA Info...", "Show CUA info", "", "");
		// Has an empty description and uses "control E".
		addAction(contents, "ExecuteFavourite", "F&avourites", "", "", "control E");
		addAction(contents, "OrganizeFavouritesDialog", "&Organize favourites...", "Organize the favourites...", "", "", null, null, "Organize");
		addAction(contents, "FavouriteFromSelectionDialog", "Create from &selection...", "Create a new favourite from currently selected text", "", "", null, null, "Add selection");
		addAction(contents, "InsertFavouriteDialog", "&Insert...", "Insert favourite...", "", "", null, "favourite.svg", "Insert");
		// Uses the keystroke string "control MINUS"; the next two actions pass an empty keystroke.
		addAction(contents, "InsertHyphenationMark", "Optional &hyphen", "Optional hyphen", "", "control MINUS");
		addAction(contents, "InsertNoHyphenationMark", "&Do not break this word", "Do not break this word", "", "");
		addAction(contents, "ToggleNoCaseCorrectionMark", "Toggle &case correct this word", "Toggle case correct this word", "", "");
		// The key suffix is the toString of a locale constant from Constants, so these keys take
		// whatever text that returns.
		addAction(contents, "HyphenationLanguage" + Constants.NO_HYPHENATION_LOCALE.toString(), "&No hyphenation", "No hyphenation", "");
		addAction(contents, "HyphenationLanguage" + Constants.DEFAULT_HYPHENATION_LOCALE.toString(), "&Default", "Default", "");
		// The literal suffixes follow the language_COUNTRY form that Locale.toString returns,
		// matching the keys built from Locale constants below.
		addAction(contents, "HyphenationLanguagecs_CZ", "&Czech", "Czech", "");
		addAction(contents, "HyphenationLanguagept_PT", "&Portuguese", "Portuguese", "");
		addAction(contents, "HyphenationLanguagees_ES", "&Spanish", "Spanish", "");
		addAction(contents, "HyphenationLanguagenl_NL", "&Dutch", "Dutch", "");
		addAction(contents, "HyphenationLanguagede_CH", "German (&Swiss)", "German (Swiss)", "");
		// Locale.GERMANY.toString() returns "de_DE", so this key is "HyphenationLanguagede_DE";
		// UK, FRANCE and ITALY give en_GB, fr_FR and it_IT.
		addAction(contents, "HyphenationLanguage" + Locale.GERMANY.toString(), "&German", "German", "");
		addAction(contents, "HyphenationLanguage" + Locale.UK.toString(), "&English", "English", "");
		addAction(contents, "HyphenationLanguage" + Locale.FRANCE.toString(), "&French", "French", "");
		addAction(contents, "HyphenationLanguage" + Locale.ITALY.toString(), "&Italian", "Italian", "");
		// Uses "control shift C"; CutInDocumentStructure uses "control shift X".
		addAction(contents, "CopyInDocumentStructure", "C&opy", "Copy", "", "control shift C");
		addAction(contents, "CutInDocumentStructure", "&Cut", "Cut", "", "control shift X");
		addAction(contents, "ImportContent", "Into &current document...", "Import into current document...", "", "");
		addAction(contents, "InsertProtectedBlank", "Protected blank", "Insert protected blank", "");
		// The keys "Zoom in" and "Zoom out" contain a space, so they must be matched with the
		// space.
		addAction(contents, "Zoom in", "Zoom in", "Zoom in", "zoomin.gif", "");
		addAction(contents, "Zoom out", "Zoom out", "Zoom out", "zoomout.gif", "");
		addAction(contents, "NewFolder", "New &folder...", "New folder", "");
		addAction(contents, "RemoveFolder", "Delete fo&lder...", "Delete selected folder", "");
		addAction(contents, "LocateImageSource", "Locate image source", "Locate image source", "", "");
		addAction(contents, "LocateTextSource", "Locate text source", "Locate text source", "", "");
		// Passes an empty keystroke, like the duplicate and attachment actions that follow.
		addAction(contents, "OpenInplaceEditor", "&Edit model", "Edit model", "openInplaceEditor.gif", "");
		addAction(contents, "DuplicateCurrent", "Dupli&cate", "Duplicate", "", "");
		addAction(contents, "DuplicateInDocumentStructure", "Dupli&cate", "Duplicate", "", "");
		addAction(contents, "CreateModel", "Create Model from Selection", "Create Model from Selection", "newPlainTextModel.gif", "");
		addAction(contents, "Hidden", "Hidden", "Hidden", "hidden.gif", "");
		addAction(contents, "PreviousDocument", "Open Previous Document", "Open Previous Document", "prev_document.gif", "");
		addAction(contents, "NextDocument", "Open Next Document", "Open Next Document", "next_document.gif", "");
		// Both attachment dialog actions use the label "&Attachment..." and are told apart only by
		// key and description.
		addAction(contents, "AttachmentDialog", "&Attachment...", "Edit Attachment", "editattachment.gif", "");
		addAction(contents, "InsertAttachmentDialog", "&Attachment...", "Insert Attachment", "attachment.gif", "");
		addAction(contents, "InsertAttachmentFile", "&Attachment from file...", "Insert Attachment from File", "", "");
		// The label and description contain {0}, so the text must be formatted with a service name
		// before it is shown.
		addAction(contents, "InsertAttachmentServiceDialog", "Attachment from {0}...", "Insert Attachment from {0}", "", "");
		addAction(contents, "AttachmentServiceDialog", "Attachment from {0}...", "Attachment from {0}", "", "");
		addAction(contents, "TableMergeCells", "&Merge cells", "Merge cells", "mergecells.gif", "");
		addAction(contents, "TableSplitCells", "&Split cell", "Split cell", "splitcell.gif", "");
		// Nine arguments ending with an empty short label, where Explain gives "Explain all".
		addAction(contents, "ExplainInsertionPoint", "&Explain...", "Show model dialogs", "explain.gif", "", null, null, "");
		addAction(contents, "ApplyChanges2Style", "Apply changes to style", "Apply changes to style", "ApplyChanges2Style.gif", "");
		addAction(contents, "RefreshDataModels", "&Apply changes", "Apply changes", "", "");
		// This action and the next pass an empty description and empty GIF and set only a one-word
		// label.
		addAction(contents, "TableRowPopup", "Row", "", "");
		addAction(contents, "TableColumnPopup", "Column", "", "");

		// Messages

		add(contents, CONFIRM_SEARCH_LIMIT_TITLE, "", "Confirmation");
		// Search-related messages are registered with "" as the second argument, the same as every
		// plain text entry.
		add(contents, MESSAGE_SEARCH_START_REACHED, "", "Document start reached. Do you want to continue at the end?");
		add(contents, MESSAGE_SEARCH_END_REACHED, "", "Document end reached. Do you want to continue at the beginning?");
		// The placeholder is quoted, so the search string is shown in double quotes.
		add(contents, MESSAGE_SEARCH_NOT_FOUND, "", "String \"{0}\" not found");
		add(contents, MESSAGE_SEARCH_BOOKMARK_NOT_FOUND, "", "Bookmark could not be found.");
		// Expects the number of replacements in {0}.
		add(contents, MESSAGE_OCCURENCES_REPLACED, "", "{0} occurences replaced.");
		add(contents, MESSAGE_SPELLCHECK_FINISHED, "", "Spellcheck completed, no misspelled words have been found.");
		// Wraps {0} in quotes; the plain print message on the next line does not.
		add(contents, MESSAGE_PRINT_AND_PRINT_REMOTE_SUCCESS, "", "Document \"{0}\" has been locally printed and transmitted to the central finishing process.");
		add(contents, MESSAGE_PRINT_SUCCESS, "", "Document {0} has been printed.");
		// Needs two arguments: the document in {0} and the target in {1}.
		add(contents, MESSAGE_EXPORT_SUCCESS, "", "Document {0} has been exported to {1}.");
		add(contents, MESSAGE_EXPORT_ERRORS, "", "Document could not be exported because of formatting errors.");
		add(contents, MESSAGE_PRINT_FORMATTING_ERROR, "", "Formatting of document {0} produced errors. The document could not be printed.");

		// Menu labels

		add(contents, MENU_FILE_LABEL, "", "&File");
		// Menu label texts; each marks one letter with an ampersand.
		add(contents, MENU_NEW_LABEL, "", "&New document");
		add(contents, MENU_EDIT_LABEL, "", "&Edit");
		add(contents, MENU_VIEW_LABEL, "", "&View");
		add(contents, MENU_INSERT_LABEL, "", "&Insert");
		add(contents, MENU_FAVOURITES_LABEL, "", "F&avourites");
		add(contents, MENU_FORMAT_LABEL, "", "F&ormat");
		add(contents, MENU_TABLE_LABEL, "", "&Table");
		add(contents, MENU_FONT_LABEL, "", "Fo&nt");
		add(contents, MENU_HELP_LABEL, "", "&Help");
		// Extras and import labels are registered here together with the other menu labels.
		add(contents, MENU_EXTRA_LABEL, "", "E&xtras");
		add(contents, MENU_IMPORT_LABEL, "", "I&mport");

		// Dialog messages

		add(contents, CONFIRM_CLOSE_TEXT, "", "Document {0} has been changed. \n\n Do you want to save the changes?");
		// Its text takes no placeholder, unlike CONFIRM_CLOSE_TEXT.
		add(contents, DOCUMENT_ERRORS_TEXT, "", "There are errors in the document!");
		add(contents, CONFIRM_CLOSE_TITLE, "", "Confirmation");
		add(contents, CONFIRM_DOCUMENT_ERRORS_TITLE, "", "Confirmation");
		add(contents, CONFIRM_DOCUMENT_ERRORS_TEXT, "", "There are errors in the document! Do you want to save the changes?");
		// Each model prompt text splits into two lines with "\n".
		add(contents, CONFIRM_DELETE_MODELS_TEXT, "", "The selected text contains models.\nDo you really want to delete it?");
		add(contents, CONFIRM_DELETE_MODELS_TEXT_SEE_STRUCTURE, "", "The selected text contains models (see selection in document structure).\nDo you really want to delete it?");
		add(contents, CONFIRM_ADD_MODELS_TO_FAVOURITE, "", "The selected text contains models.\nDo you really want to add it to favourites?");
		add(contents, CONFIRM_ADD_MODELS_TO_FAVOURITE_SEE_STRUCTURE, "", "The selected text contains models (see selection in document structure).\nDo you really want to add it to favourites?");
		// Its text is fixed and takes no arguments.
		add(contents, CANNOT_PASTE_MISSING_RESOURCE, "", "An image being inserted has a reference to a resource that does not exist in this document. The image will not be inserted.");

		add(contents, CONFIRM_CUT_MODELS_TEXT, "", "The selected text contains models.\nDo you really want to cut it?");
		add(contents, CONFIRM_CUT_MODELS_TEXT_SEE_STRUCTURE, "", "The selected text contains models (see selection in document structure).\nDo you really want to cut it?");
		add(contents, CONFIRM_DELETE_MODELS_TITLE, "", "Confirmation");
		// Needs the document name in {0}.
		add(contents, CONFIRM_DELETE_DOCUMENT, "", "Do you really want to delete the document {0}?.");
		// Both size prompts need the limit in {0}.
		add(contents, CONFIRM_IMAGE_SIZE, "", "Image is bigger than {0}, are you sure, that you want to insert this file?");
		add(contents, CONFIRM_ATTACHMENT_SIZE, "", "Attachment is bigger than {0}, are you sure, that you want to attach this file?");

		// Open and save errors take the file name in {0}.
		add(contents, ERROR_FILE_OPEN, "", "Cannot open file {0}");
		add(contents, ERROR_FILE_SAVE, "", "Cannot write file {0}");
		// Its text is fixed and names the editor it cannot import into.
		add(contents, CANNOT_IMPORT_TONIC, "", "The selected file contains a TONIC document and cannot be imported in M/TEXT Classic Editor");
		// Needs the document name in {0}.
		add(contents, ERROR_DELETE_READONLY_DOCUMENT, "", "Cannot delete document {0} as it was opened in readonly mode.");

		// Window title

		add(contents, MENU_WINDOW_FORMAT, "", "Editor {0}");
		// The {0} sits in front, so the document name comes before the product name in the title.
		add(contents, WINDOW_TITLE, "", "{0} - M/TEXT");
		add(contents, READ_ONLY_TITLE, "", "(read only)");
		add(contents, SIGNED_TITLE, "", "(signed)");

		// Document structure node labels

		add(contents, DOC_STRUCTURE_LABEL, "", "Document structure");
		// Plain node label texts with no placeholders.
		add(contents, DOC_STRUCTURE_PARAGRAPH, "", "Paragraph");
		add(contents, DOC_STRUCTURE_SECTION, "", "Section");
		add(contents, DOC_STRUCTURE_TEXT_FRAME, "", "Text frame");
		add(contents, DOC_STRUCTURE_IMAGE, "", "Image");
		// The attachment node needs two arguments and the container node one.
		add(contents, DOC_STRUCTURE_ATTACHMENT, "", "{0} Page {1}");
		add(contents, DOC_STRUCTURE_ATTACHMENT_CONTAINER, "", "{0}");
		add(contents, DOC_STRUCTURE_TABLE, "", "Table");
		add(contents, DOC_STRUCTURE_TABLE_HEADER, "", "Row (header)");
		add(contents, DOC_STRUCTURE_TABLE_FOOTER, "", "Row (footer)");
		add(contents, DOC_STRUCTURE_TABLE_ROW, "", "Row");
		add(contents, DOC_STRUCTURE_TABLE_CELL, "", "Cell");
		add(contents, DOC_STRUCTURE_INSERTION_POINT_END, "", "End of Insertion Area");
		// With RESOURCE_DIR as "resource/", this entry stores "resource/openbook.gif"; each icon
		// below follows the same pattern.
		add(contents, DOC_STRUCTURE_ROOT_ICON, "_icon", RESOURCE_DIR + "openbook.gif");
		add(contents, DOC_STRUCTURE_MODEL_ICON, "_icon", RESOURCE_DIR + "model.gif");
		add(contents, DOC_STRUCTURE_ERROR_MODEL_ICON, "_icon", RESOURCE_DIR + "modelerror.gif");
		add(contents, DOC_STRUCTURE_PARAGRAPH_ICON, "_icon", RESOURCE_DIR + "paragraphnode.gif");
		add(contents, DOC_STRUCTURE_OPEN_FOLDER_ICON, "_icon", RESOURCE_DIR + "openfoldernode.gif");
		add(contents, DOC_STRUCTURE_CLOSED_FOLDER_ICON, "_icon", RESOURCE_DIR + "closedfoldernode.gif");
		add(contents, DOC_STRUCTURE_IMAGE_ICON, "_icon", RESOURCE_DIR + "imagenode.gif");
		add(contents, DOC_STRUCTURE_ATTACHMENT_ICON, "_icon", RESOURCE_DIR + "attachment.gif");
		add(contents, DOC_STRUCTURE_ATTACHMENT_PAGE_ICON, "_icon", RESOURCE_DIR + "attachmentpage.gif");
		add(contents, DOC_STRUCTURE_IP_START_ICON, "_icon", RESOURCE_DIR + "ip_start.gif");
		add(contents, DOC_STRUCTURE_IP_END_ICON, "_icon", RESOURCE_DIR + "ip_end.gif");
		// The plain-text-info icon uses the file "condition.gif".
		add(contents, DOC_STRUCTURE_PLAIN_TEXT_INFO_ICON, "_icon", RESOURCE_DIR + "condition.gif");

		// Model error messages

		add(contents, MODEL_ERROR_MSG, "", "Error in variable {0}: ");
		// Eight MODEL_ERROR entries share one key and differ in the second argument, which names
		// the error kind.
		add(contents, MODEL_ERROR, "ArithmeticError", "Value is not arithmetic.");
		add(contents, MODEL_ERROR, "DateError", "Value is not in correct date format.");
		add(contents, MODEL_ERROR, "DateFormat", "Value is not in expected date/time format.");
		add(contents, MODEL_ERROR, "EuroDateError", "Value is not in european date format.");
		add(contents, MODEL_ERROR, "MandatoryError", "A mandatory variable is not set.");
		add(contents, MODEL_ERROR, "NumericError", "Value is not numeric.");
		add(contents, MODEL_ERROR, "PrinterNameError", "Value is not a valid printer name.");
		add(contents, MODEL_ERROR, "ValueError", "Value is not one of the allowed values.");
		// Same eight kinds as above, with texts that put the variable name in {0}.
		add(contents, MODEL_ERROR_FMT, "ArithmeticError", "Value of variable {0} is not arithmetic.");
		add(contents, MODEL_ERROR_FMT, "DateError", "Value of variable {0} is not in correct date format.");
		add(contents, MODEL_ERROR_FMT, "DateFormat", "The value of variable {0} is not in the expected date/time format.");
		add(contents, MODEL_ERROR_FMT, "EuroDateError", "Value of variable {0} is not in european date format.");
		add(contents, MODEL_ERROR_FMT, "MandatoryError", "Variable {0} must contain a value.");
		add(contents, MODEL_ERROR_FMT, "NumericError", "Value of variable {0} is not numeric.");
		add(contents, MODEL_ERROR_FMT, "PrinterNameError", "Value of variable {0} is not a valid printer name.");
		add(contents, MODEL_ERROR_FMT, "ValueError", "Value of variable {0} is not one of the allowed values.");

		// Actions error messages

		add(contents, ERROR_DELETE_TABLE_ROW, "", "Table row at current position cannot be removed.");
		add(contents, ERROR_DELETE_TABLE_COL, "", "Table column at current position cannot be removed.");
		add(contents, ERROR_DELETE_TABLE, "", "Table at current position cannot be removed.");
		add(contents, ERROR_INSERT_TABLE_ROW, "", "Cannot insert table row at current position.");
		add(contents, ERROR_INSERT_TABLE_COL, "", "Cannot insert table column at current position.");
		add(contents, ERROR_INSERT_TABLE, "", "Cannot insert table at current position.");
		add(contents, ERROR_INSERT_MODEL, "", "Cannot insert model at current position.");
		add(contents, ERROR_SIGN_DOCUMENT, "", "Cannot sign document.");
		add(contents, ERROR_NO_TABLE_CELL_FOUND, "", "No table cell found at current position.");
		add(contents, ERROR_WRITE_FILE, "", "Cannot write file {0}.");
		add(contents, ERROR_WRITE_FILE_ENCODING_NOT_FOUND, "", "Cannot write file {0}. Unsupported encoding.");
		// Its text has a "\n" before the second sentence, and the placeholders appear as {1}
		// before {0}.
		add(contents, ERROR_CLASS_NOT_FOUND, "", "The editor is not properly installed. \nClass {1} could not be found when executing {0}.");
		// Needs three arguments: the action in {0}, its parameter in {1} and the exception in {2}.
		add(contents, ERROR_UNEXPECTED, "", "Action {0} executed with parameter {1} produced an unexpected exception: {2}.");
		add(contents, ERROR_READING_FILE, "", "Error reading file {0}");
		add(contents, ERROR_NOT_IN_MLE_MODE, "", "Close MLE failed, because the editor is not in mle mode.");
		add(contents, ERROR_EXPLAIN_FAILED, "", "Explain failed.");
		add(contents, ERROR_READ_EXPLAIN_RESULT_FAILED, "", "Error loading new content after explain.");
		add(contents, ERROR_OPERATION_IN_PROGRESS, "", "Another operation is currently in progress, cannot perform action.");
		// Needs the exported file in {0}.
		add(contents, ERROR_PDF_SHELLEXEC, "", "File {0} was exported, but the attempt to open it in associated program failed.");

		// Needs the document name in {0}.
		add(contents, CONFIRM_OVERWRITE, "", "Document {0} already exists. Do you wish to overwrite it?");

		// Toolbar descriptions

		add(contents, STYLE_LIST_DESCRIPTION, "", "Style");
		// Short toolbar descriptions with no placeholders.
		add(contents, FONT_LIST_DESCRIPTION, "", "Font name");
		add(contents, FONT_SIZE_DESCRIPTION, "", "Font size");
		add(contents, FONT_SIZE_LONG_DESCRIPTION, "", "Change font size of selected text.");
		add(contents, ZOOM_COMBO_DESCRIPTION, "", "Zoom");

		// Read-only and writable mode label texts.
		add(contents, MODE_READ_ONLY_LABEL, "", "Read only");
		add(contents, MODE_WRITABLE_LABEL, "", "Writable");
		// Gets an empty text while bold and italic get words, so the normal style shows no label
		// text.
		add(contents, FONT_STYLE_NORMAL, "", "");
		add(contents, FONT_STYLE_BOLD, "", "Bold");
		// The text is "Italics", not the key's ITALIC form.
		add(contents, FONT_STYLE_ITALIC, "", "Italics");

		// Macro and hyphenation menu labels use an ampersand like the other menu labels.
		add(contents, MENU_MACRO_LABEL, "", "&Macro");
		add(contents, IMPORT_FILE_CAPTION, "", "Import");
		// Wraps {0} in quotes.
		add(contents, IMPORT_ERROR, "", "Import importing \"{0}\"");
		add(contents, MENU_HYPHENATION_LABEL, "", "&Hyphenation");

		// Menu button menu items

		addMenuItem(contents, SAVE_AS_MENU_LABEL, "Save As", "save.gif", "save.svg");
		// Each menu item gets a label and both a GIF and an SVG file name.
		addMenuItem(contents, PRINT_MENU_LABEL, "Print", "print.gif", "print.svg");
		addMenuItem(contents, IMPORT_MENU_LABEL, "Import", "import.gif", "import.svg");

		// Band labels

		add(contents, EDIT_BAND_LABEL, "", "Edit");
		// One-word band label texts.
		add(contents, FONT_BAND_LABEL, "", "Font");
		add(contents, LAYOUT_BAND_LABEL, "", "Layout");
		add(contents, HYPHENATION_BAND_LABEL, "", "Hyphenation");
		add(contents, SEARCH_BAND_LABEL, "", "Search");
		add(contents, MODELS_BAND_LABEL, "", "Models");
		add(contents, FAVOURITES_BAND_LABEL, "", "Favourites");
		add(contents, SPELLING_BAND_LABEL, "", "Spelling");
		add(contents, MACRO_BAND_LABEL, "", "Macro");
		add(contents, TABLE_INSERT_BAND_LABEL, "", "Insert");
		add(contents, TABLE_DELETE_BAND_LABEL, "", "Delete");
		add(contents, TABLE_FORMAT_BAND_LABEL, "", "Format");
		add(contents, INSERT_GRAPHICS_BAND_LABEL, "", "Image");
		add(contents, INSERT_ATTACHMENT_BAND_LABEL, "", "Attachment");
		add(contents, INSERT_FIELD_BAND_LABEL, "", "Field");
		add(contents, INSERT_HYPERLINK_LABEL, "", "Hyperlink");
		add(contents, INSERT_SYMBOL_BAND_LABEL, "", "Symbol");
		add(contents, INSERT_BREAK_BAND_LABEL, "", "Manual break");
		add(contents, SHOW_HIDE_BAND_LABEL, "", "Show");
		add(contents, WINDOW_BAND_LABEL, "", "Window");
		add(contents, ZOOM_BAND_LABEL, "", "Zoom");
		add(contents, HELP_BAND_LABEL, "", "Help");

		// Task labels

		add(contents, HOME_TASK_LABEL, "", "Home");
		// Task label texts.
		add(contents, TEXTBAR_TASK_LABEL, "", "Textbar");
		add(contents, TABLES_TASK_LABEL, "", "Tables");
		add(contents, INSERT_TASK_LABEL, "", "Insert");
		add(contents, VIEW_TASK_LABEL, "", "View");
		add(contents, HELP_TASK_LABEL, "", "Help");

		// Both favourite icons are built from RESOURCE_DIR; the folder one reuses
		// "openfoldernode.gif".
		add(contents, FAVOURITE_ICON, "_icon", RESOURCE_DIR + "favourite.gif");
		add(contents, FAVOURITE_FOLDER_ICON, "_icon", RESOURCE_DIR + "openfoldernode.gif");
		add(contents, LANGUAGE_BTN_LABEL, "", "Language");
		// Needs the style name in {0}.
		add(contents, LABEL_MODIFIED_STYLE, "", "{0} (modified)");

		// Asks whether to continue; the next key states the same fact with no question.
		add(contents, DOCUMENT_OPEN_TAKES_TOO_LONG, "", "Opening the document did not complete in time.\nDo you wish to continue?");
		add(contents, DOCUMENT_OPEN_DID_NOT_COMPLETE, "", "Opening the document did not complete in time.");
		// The text is two concatenated literals: the first ends with "\n" and the second starts
		// with a space.
		add(contents, CANNOT_INSERT_MODEL, "",
				"Model {0} cannot be inserted at this position.\n" + " This happens e.g. if you try to insert a model containing table into a table in your document.");
		add(contents, CANNOT_INSERT_MODELS, "",
				"The selected models cannot be inserted at this position.\n" + " This happens e.g. if you try to insert a model containing table into a table in your document.");
		// Fixed text that names a protected section as the reason.
		add(contents, CANNOT_INSERT_ATTACHMENT, "", "Current document section is protected. An attachment cannot be appended here.");

		add(contents, MENU_ROW_LABEL, "", "Row");
		add(contents, MENU_COLUMN_LABEL, "", "Column");

		add(contents, ATTACHMENT_RESOURCE_DIALOG_TITLE, "", "Select attachment");
		add(contents, IMAGE_RESOURCE_DIALOG_TITLE, "", "Select image");

		// Quotes the single character in {0}.
		add(contents, MESSAGE_INVALID_CHARACTER, "", "The character \"{0}\" is not contained in the configured code page and cannot be inserted.");
		add(contents, MESSAGE_INVALID_CHARACTERS, "",
				"The text you inserted contains characters which are not included in the configured code page.\nThese characters will not be inserted: {0}");
		// The dialog title text reads "Insert Boookmark".
		add(contents, BOOKMARK_NAME_DIALOG_TITLE, "", "Insert Boookmark");
		add(contents, BOOKMARK_NAME_DIALOG_TEXT, "", "Enter bookmark name:");
		add(contents, BOOKMARK_LIST_CAPTION, "", "Bookmarks");
		// Its text is the literal "<bookmark>".
		add(contents, BOOKMARK_UNNAMED_LABEL, "", "<bookmark>");
		// Two concatenated literals joined by "\n".
		add(contents, ERROR_READING_CLIPBOARD, "",
				"An error occured when attempting to read clipboard content.\n" + "The clipboard might be in exclusive use by another application.");
		// Two concatenated literals, the second starting with a space so the words stay apart.
		add(contents, WARNING_MISSING_USES, "",
				"Drag & Drop of the selected data model node into this model is not possible."
						+ " The data model is not contained in the data model referencens (.USES commands) of this model");
		add(contents, CUSTOM_ATTACHMENT_SERVICE, "", "Custom Attachment Dialog");
		// Quotes the attachment in {0}.
		add(contents, NO_SERVICE_FOUND, "", "Did not find any attachment service implementation that can handle the attachment \"{0}\"");
		add(contents, DEFAULT_ATTACHMENT_NAME, "", "Attachment");
		// Fixed text with no placeholder.
		add(contents, MESSAGE_NO_PREVIOUS_VERSION, "", "The document does not have multiple versions yet.");
		// Procedure actions of the "new document" menu
		addAction(contents, "ExecuteProcedureDlgBRIEF", "&Letter...", "", null);
		addAction(contents, "ExecuteProcedureSERBR", "&Serial Letter", "", null);

		// The Protocol label is registered just before its five protocol actions and the memo
		// action.
		add(contents, MENU_NEW_PROTO_LABEL, "", "&Protocol");
		addAction(contents, "ExecuteProcedureDlgPROT1", "&Standard...", "", null);
		addAction(contents, "ExecuteProcedureDlgPROT2", "Protocol &2...", "", null);
		addAction(contents, "ExecuteProcedureDlgPROT3", "Protocol &3...", "", null);
		addAction(contents, "ExecuteProcedureDlgPROT4", "Protocol &4...", "", null);
		addAction(contents, "ExecuteProcedureDlgPROT5", "Protocol &5...", "", null);
		addAction(contents, "ExecuteProcedureDlgNOTIZ", "M&emo...", "", null);

		// The Report label is registered just before its five report actions.
		add(contents, MENU_NEW_BERI_LABEL, "", "&Report");
		addAction(contents, "ExecuteProcedureDlgBERI1", "&Standard...", "", null);
		addAction(contents, "ExecuteProcedureDlgBERI2", "Report &2...", "", null);
		addAction(contents, "ExecuteProcedureDlgBERI3", "Report &3...", "", null);
		addAction(contents, "ExecuteProcedureDlgBERI4", "Report &4...", "", null);
		addAction(contents, "ExecuteProcedureDlgBERI5", "Report &5...", "", null);

		// Application procedure actions

		addAction(contents, "ExecuteProcedureDlgANWGA", "Application A...", "", null);
		// Five "Dlg" keys with capital letters A to E and labels ending in "...", plus five keys
		// with lower-case labels a to e and no dots.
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

		// Nine keys ANW1 to ANW9 with the BT prefix, each with a description and a matching GIF,
		// app1.gif to app9.gif.
		addAction(contents, "ExecuteProcedureBTANW1", "Application 1", "Application 1", "app1.gif");
		addAction(contents, "ExecuteProcedureBTANW2", "Application 2", "Application 2", "app2.gif");
		addAction(contents, "ExecuteProcedureBTANW3", "Application 3", "Application 3", "app3.gif");
		addAction(contents, "ExecuteProcedureBTANW4", "Application 4", "Application 4", "app4.gif");
		addAction(contents, "ExecuteProcedureBTANW5", "Application 5", "Application 5", "app5.gif");
		addAction(contents, "ExecuteProcedureBTANW6", "Application 6", "Application 6", "app6.gif");
		addAction(contents, "ExecuteProcedureBTANW7", "Application 7", "Application 7", "app7.gif");
		addAction(contents, "ExecuteProcedureBTANW8", "Application 8", "Application 8", "app8.gif");
		addAction(contents, "ExecuteProcedureBTANW9", "Application 9", "Application 9", "app9.gif");
		// Same labels as the BT variants above, but with an empty description and a null icon.
		addAction(contents, "ExecuteProcedureANW1", "Application 1", "", null);
		addAction(contents, "ExecuteProcedureANW2", "Application 2", "", null);
		addAction(contents, "ExecuteProcedureANW3", "Application 3", "", null);
		addAction(contents, "ExecuteProcedureANW4", "Application 4", "", null);
		addAction(contents, "ExecuteProcedureANW5", "Application 5", "", null);
		addAction(contents, "ExecuteProcedureANW6", "Application 6", "", null);
		addAction(contents, "ExecuteProcedureANW7", "Application 7", "", null);
		addAction(contents, "ExecuteProcedureANW8", "Application 8", "", null);
		addAction(contents, "ExecuteProcedureANW9", "Application 9", "", null);

		// Twenty-four entries, PF01 to PF24, with two-digit zero-padded numbers, each with an
		// empty label, an empty description and a null icon.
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
		// Last procedure action and last entry added to contents.
		addAction(contents, "ExecuteProcedurePF24", "", "", null);

	}
}
