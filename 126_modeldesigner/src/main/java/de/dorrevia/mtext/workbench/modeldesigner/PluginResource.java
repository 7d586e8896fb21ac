/*
 * Supplies the model designer's texts and action resources as a ListResourceBundle whose key/value
 * table is built on first request. getContents fills a list through install, which calls add for
 * each plain text and addAction for each palette tool or action. addAction turns one call into
 * four keyed rows, built from the Localizator prefix and suffix constants. The finished table is
 * cached in mContents and returned on every later lookup.
 */
package de.dorrevia.mtext.workbench.modeldesigner;

import java.util.ArrayList;
import java.util.List;
import java.util.ListResourceBundle;

/**
 * The labels, hints and icons of the model designer, read through its Localizator: one text a key,
 * and for each palette tool and action its label, hint and icons (keys "ac_" + id + suffix).
 */
public class PluginResource extends ListResourceBundle {

	/**
	 * Put in front of every icon file name given to addAction, so the table holds paths such as
	 * "icons/label16.gif" rather than bare names.
	 */
	private static final String RESOURCE_DIR = "icons/";

	/**
	 * The cached key/value table, null until getContents first builds it; once it is set, install
	 * is not run again.
	 */
	private Object[][] mContents;

	/**
	 * Appends rows in call order: 63 plain texts through add, then 12 actions through addAction at
	 * four rows each, for 111 rows in all.
	 */
	void install(List<String[]> contents) {
		add(contents, "ALLOW_DELETE", "", "Allow delete");
		add(contents, "ATTRIBUTES", "", "Attributes");
		add(contents, "BACKGROUND_COLOR", "", "Background color");
		add(contents, "BACKGROUND_IMAGE_FILE_NAME", "", "Background image file name");
		add(contents, "BACKGROUND_IMAGE_POSITION", "", "Background image position");
		add(contents, "BOOKMARK", "", "Bookmark");
		add(contents, "CAPTION", "", "Caption");
		add(contents, "CHECKING", "", "Checking");
		add(contents, "CHECKINGS_HEADLINE", "", "Checkings");
		add(contents, "COLOR", "", "Color");
		add(contents, "COLUMN", "", "Column");
		add(contents, "COLUMNS", "", "Columns");
		add(contents, "COMBOSTYLE", "", "Combo style");
		add(contents, "COMBO_STYLE_EDITABLE", "", "Editable");
		add(contents, "COMBO_STYLE_LIST", "", "List");
		add(contents, "COMPONENT_ORDER", "", "Component order");
		add(contents, "DATEFORMAT", "", "Date format");
		add(contents, "DEFAULT_ORDER", "", "Default order");
		add(contents, "DEFAULT_VALUE", "", "Default value");
		add(contents, "DEFAULT_VALUES_HEADLINE", "", "Default Value");
		add(contents, "DESCRIPTION", "", "Description");
		add(contents, "DROP_DOWN_COUNT", "", "Drop down count");
		add(contents, "FALSE_TEXT", "", "False text");
		add(contents, "FIELD_TYPE", "", "Field type");
		add(contents, "FILE", "", "File");
		add(contents, "FOCUSCONTROL", "", "Focus control");
		add(contents, "FOCUS_VARIALBE", "", "Focus variable");
		add(contents, "FONT", "", "Font");
		add(contents, "GET", "", "Get");
		add(contents, "GLOBAL_VARIABLE", "", "Global variable");
		add(contents, "HEIGHT", "", "Height");
		add(contents, "IMAGE_POSITION_CENTERED", "", "Centered");
		add(contents, "IMAGE_POSITION_STRETCHED", "", "Stretched");
		add(contents, "IMAGE_POSITION_TILED", "", "Tiled");
		add(contents, "INDEX", "", "Index");
		add(contents, "ITEMS", "", "Items");
		add(contents, "KEYCODE", "", "Key code");
		add(contents, "LOWERED", "", "Lowered");
		add(contents, "MAX_LENGTH", "", "Max length");
		add(contents, "MAX_ROWS", "", "Max rows");
		add(contents, "MAX_VARIABLE", "", "Max variable");
		add(contents, "MESSAGE", "", "Message");
		add(contents, "MODEL_INFO_COLOR", "", "Model info color");
		add(contents, "MODEL_INFO_ICON", "", "Model info icon");
		add(contents, "MODEL_INFO_SHORTCUT", "", "Model info shortcut");
		add(contents, "MODEL_LINE_DESCRIPTION", "", "Model line description");
		add(contents, "PALLETE_DRAWER_NEW_OBJECTS", "", "Model Designer");
		add(contents, "PROCESS_CANCEL", "", "Process cancel");
		add(contents, "RAISED", "", "Raised");
		add(contents, "RETURN", "", "Return");
		add(contents, "ROTATION", "", "Rotation");
		add(contents, "ROW", "", "Row");
		add(contents, "SHOW_IN_DOCUMENT_STRUCTURE", "", "Show in document structure");
		add(contents, "SORTED", "", "Sorted");
		add(contents, "STRETCH", "", "Stretch");
		add(contents, "TEXT", "", "Text");
		add(contents, "TITLE", "", "Title");
		add(contents, "TOOLS_PALLETE_GROUP", "", "Tools");
		add(contents, "TRUE_TEXT", "", "True text");
		add(contents, "TYPE", "", "Type");
		add(contents, "VARIABLE", "", "Variable");
		add(contents, "VARIABLE_PER_LINE", "", "Variable per line");
		add(contents, "WIDTH", "", "Width");
		// From here on each call adds four rows that share one action key, so label, hint and both
		// icons of a tool are all found from its id.
		addAction(contents, "CREATE_LABEL", "Label", "Create label", "label16.gif", "label24.gif");
		addAction(contents, "CREATE_EDIT", "Edit", "Create edit", "edit16.gif", "edit24.gif");
		addAction(contents, "CREATE_PUSHBUTTON", "Pushbutton", "Create pushbutton", "pushbutton16.gif", "pushbutton24.gif");
		addAction(contents, "CREATE_BEVEL", "Bevel", "Create bevel", "bevel16.gif", "bevel24.gif");
		addAction(contents, "CREATE_MEMO", "Memo", "Create memo", "memo16.gif", "memo24.gif");
		addAction(contents, "CREATE_CHECKBOX", "Checkbox", "Create checkbox", "checkbox16.gif", "checkbox24.gif");
		addAction(contents, "CREATE_LISTBOX", "Listbox", "Create listbox", "listbox16.gif", "listbox24.gif");
		addAction(contents, "CREATE_COMBOBOX", "Combobox", "Create combobox", "combobox16.gif", "combobox24.gif");
		addAction(contents, "CREATE_RADIOGROUP", "Radio group", "Create radio group", "radiogroup16.gif", "radiogroup24.gif");
		addAction(contents, "CREATE_DATEEDIT", "Date edit", "Create date edit", "dateedit16.gif", "dateedit24.gif");
		addAction(contents, "CREATE_IMAGE", "Image", "Create image", "image16.gif", "image24.gif");
		addAction(contents, "DUPLICATE", "Duplicate", "Duplicate", "duplicate16.gif", "duplicate24.gif");
	}

	protected Object[][] getContents() {
		// Built lazily and only once, on the first request for the contents, which
		// ListResourceBundle makes when it loads its lookup.
		if (mContents == null) {
			ArrayList<String[]> contents = new ArrayList<String[]>();
			install(contents);
			// toArray with a String[size][] target gives a String[][], which Java array covariance
			// lets the method return as Object[][]; each row is the {key, value} pair
			// ListResourceBundle reads.
			mContents = contents.toArray(new String[contents.size()][]);
		}
		return mContents;
	}

	void add(List<String[]> list, String id, String suffix, String value) {
		// The key is the id and suffix joined directly, with nothing placed between them.
		list.add(new String[] { id + suffix, value });
	}

	void addAction(List<String[]> list, String id, String label, String hint, String icon, String largeIcon) {
		// Every row of one action shares this key stem. For CREATE_LABEL, the icon row gets key
		// ACTION_PREFIX + "CREATE_LABEL" + ICON_SUFFIX and value "icons/label16.gif".
		String action = Localizator.ACTION_PREFIX + id;
		add(list, action, Localizator.LABEL_SUFFIX, label);
		add(list, action, Localizator.HINT_SUFFIX, hint);
		// Only the two icon rows get RESOURCE_DIR in front; the label and hint are stored exactly
		// as passed in.
		add(list, action, Localizator.ICON_SUFFIX, RESOURCE_DIR + icon);
		add(list, action, Localizator.LARGE_ICON_SUFFIX, RESOURCE_DIR + largeIcon);
	}
}
