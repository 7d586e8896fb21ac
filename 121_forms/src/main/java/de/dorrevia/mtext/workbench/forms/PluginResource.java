/*
 * Supplies the English display texts and icon paths for the forms designer through the standard
 * Java resource-bundle lookup. Public string constants act as lookup keys and are shared with
 * callers. install pushes each key/text pair into a list. Plain entries go through add; action
 * entries go through addAction, which expands one id into several suffixed keys. getContents runs
 * install only on its first call, caches the result as a two-column String table and returns that
 * same table afterwards, which is what ListResourceBundle reads to answer getString and getObject.
 */
package de.dorrevia.mtext.workbench.forms;

import java.util.ArrayList;
import java.util.List;
import java.util.ListResourceBundle;

public class PluginResource extends ListResourceBundle
{
	/**
	 * Folder prefix glued in front of every non-empty icon file name by addAction, so "line16.gif"
	 * becomes the stored value "icons/line16.gif". It has no leading slash, so the stored paths
	 * are relative and resolving them is up to the code that loads the image.
	 */
	private static final String RESOURCE_DIR = "icons/";

	/**
	 * Cached key/value table built by getContents. It stays null until the first getContents call
	 * and then holds one two-element String row per entry, key first and text second.
	 */
	private Object[][] mContents;
	
	/**
	 * Action ids for the drawing tools. Each one is passed to addAction, never to add, so the
	 * constant on its own is not a bundle key: lookups must use "ac_" + id + a suffix such as
	 * "_label", "_hint" or "_icon", for example "ac_CREATE_ELLIPSE_hint".
	 */
	public static final String CREATE_LINE = "CREATE_LINE";
	public static final String CREATE_ROUNDED_RECTANGLE = "CREATE_ROUNDED_RECTANGLE";
	public static final String CREATE_ELLIPSE = "CREATE_ELLIPSE";
	public static final String CREATE_POLYGON = "CREATE_POLYGON";
	public static final String CREATE_POLYLINE = "CREATE_POLYLINE";
	public static final String CREATE_TEXT_WINDOW = "CREATE_TEXT_WINDOW";
	public static final String CREATE_TEXT_FRAME = "CREATE_TEXT_FRAME";
	public static final String CREATE_BITMAP = "CREATE_BITMAP";
	public static final String CREATE_BARCODE = "CREATE_BARCODE";
	public static final String CREATE_COMB = "CREATE_COMB";	

	/**
	 * Action ids for the row buttons of the points table. Like the tool ids, they only appear
	 * inside "ac_"-prefixed keys built by addAction.
	 */
	public static final String ADD_ROW = "ADD_ROW";
	public static final String REMOVE_ROW = "REMOVE_ROW";
	public static final String MOVE_ROW_DOWN = "MOVE_ROW_DOWN";
	public static final String MOVE_ROW_UP = "MOVE_ROW_UP";

	/**
	 * Keys for validation message templates. Their texts carry brace-numbered placeholders such as
	 * {0}, which the code that formats the message must fill.
	 */
	public static final String INTEGER_PROPERTY_INVALID = "INTEGER_PROPERTY_INVALID";
	public static final String INTEGER_PROPERTY_OUT_OF_RANGE = "INTEGER_PROPERTY_OUT_OF_RANGE";
	public static final String UNIT_VALUE_PROPERTY_INVALID = "UNIT_VALUE_PROPERTY_INVALID";
	public static final String UNIT_VALUE_PROPERTY_OUT_OF_RANGE = "UNIT_VALUE_PROPERTY_OUT_OF_RANGE";
	
	/**
	 * Property label keys. Each constant's value equals its own name and is stored by add with an
	 * empty suffix, so the value itself is the lookup key.
	 */
	public static final String X_PROPERTY_NAME = "X_PROPERTY_NAME";
	public static final String Y_PROPERTY_NAME = "Y_PROPERTY_NAME";	
	public static final String X_START_PROPERTY_NAME = "X_START_PROPERTY_NAME";
	public static final String X_END_PROPERTY_NAME = "X_END_PROPERTY_NAME";
	public static final String Y_START_PROPERTY_NAME = "Y_START_PROPERTY_NAME";
	public static final String Y_END_PROPERTY_NAME = "Y_END_PROPERTY_NAME";
	public static final String WIDTH_PROPERTY_NAME = "WIDTH_PROPERTY_NAME";
	public static final String HEIGHT_PROPERTY_NAME = "HEIGHT_PROPERTY_NAME";
	public static final String LINE_COLOR_PROPERTY_NAME = "LINE_COLOR_PROPERTY_NAME";
	public static final String FILL_COLOR_PROPERTY_NAME = "FILL_COLOR_PROPERTY_NAME";
	public static final String LINE_WIDTH_PROPERTY_NAME = "LINE_WIDTH_PROPERTY_NAME";
	public static final String RADIUS_PROPERTY_NAME = "RADIUS_PROPERTY_NAME";
	public static final String ANGLE_START_PROPERTY_NAME = "ANGLE_START_PROPERTY_NAME";
	public static final String ANGLE_END_PROPERTY_NAME = "ANGLE_END_PROPERTY_NAME";
	public static final String POLYGON_PROPERTY_NAME = "POLYGON_PROPERTY_NAME";	
	public static final String POINTS_PROPERTY_NAME = "POINTS_PROPERTY_NAME";
	public static final String FONT_PROPERTY_NAME = "FONT_PROPERTY_NAME";
	public static final String FILL_STYLE_PROPERTY_NAME = "FILL_STYLE_PROPERTY_NAME";
	public static final String ALIGN_PROPERTY_NAME = "ALIGN_PROPERTY_NAME";
	public static final String VERT_ALIGN_PROPERTY_NAME = "VERT_ALIGN_PROPERTY_NAME";
	public static final String ROTATION_PROPERTY_NAME = "ROTATION_PROPERTY_NAME";
	public static final String STANDARD_WIDTH_PROPERTY_NAME = "STANDARD_WIDTH_PROPERTY_NAME";
	public static final String TEXT_COLOR_PROPERTY_NAME = "TEXT_COLOR_PROPERTY_NAME";		
	public static final String TEXT_PROPERTY_NAME = "TEXT_PROPERTY_NAME";
	public static final String POINTS_PROPERTY_LABEL = "POINTS_PROPERTY_LABEL";
	public static final String POINTS_DIALOG_LABEL = "POINTS_DIALOG_LABEL";
	public static final String CANCEL_BUTTON = "CANCEL_BUTTON";
	public static final String OK_BUTTON = "OK_BUTTON";
	public static final String COORDINATE = "COORDINATE";
	public static final String TEXT_PROPERTY_LABEL = "TEXT_PROPERTY_LABEL";	
	public static final String FRAME_PROPERTY_NAME = "FRAME_PROPERTY_NAME";

	/**
	 * Unlike its neighbours, this key's value differs from the constant name and contains a dot.
	 * Lookups must use the exact string "Property.hidden", which install stores with an empty
	 * suffix.
	 */
	public static final String HIDDEN_PROPERTY_NAME = "Property.hidden";
	
	public static final String BITMAP_FILENAME_PROPERTY_NAME = "BITMAP_FILENAME_PROPERTY_NAME";
	public static final String BITMAP_FIXED_SIZE_PROPERTY_NAME = "BITMAP_FIXED_SIZE_PROPERTY_NAME";	
	public static final String COMB_LABEL_PROPERTY_NAME = "COMB_LABEL_PROPERTY_NAME";	
	public static final String CHAR_SPACING_PROPERTY_NAME = "CHAR_SPACING_PROPERTY_NAME";
	public static final String EDITOR_VALUE_PROPERTY_NAME = "EDITOR_VALUE_PROPERTY_NAME";
	public static final String APPLY_CHANGES_PROPERTY_NAME = "APPLY_CHANGES_PROPERTY_NAME";	
	public static final String INTERACTIVE_IN_OUTPUT_FORMAT_PROPERTY_NAME = "INTERACTIVE_IN_OUTPUT_FORMAT_PROPERTY_NAME";

	public static final String LINE_END_PROPERTY_NAME = "LINE_END_PROPERTY_NAME";
	public static final String LINE_JOIN_PROPERTY_NAME = "LINE_JOIN_PROPERTY_NAME";

	/**
	 * Keys for the fill-style choices. install gives each one a short display text, such as
	 * "Diagonal Cross" for the last one.
	 */
	public static final String FILL_STYLE_CLEAR = "FILL_STYLE_CLEAR";
	public static final String FILL_STYLE_SOLID = "FILL_STYLE_SOLID";
	public static final String FILL_STYLE_HORIZONTAL = "FILL_STYLE_HORIZONTAL";
	public static final String FILL_STYLE_DIAGONAL_UP = "FILL_STYLE_DIAGONAL_UP";
	public static final String FILL_STYLE_VERTICAL = "FILL_STYLE_VERTICAL";
	public static final String FILL_STYLE_DIAGONAL_DOWN = "FILL_STYLE_DIAGONAL_DOWN";
	public static final String FILL_STYLE_CROSS = "FILL_STYLE_CROSS";
	public static final String FILL_STYLE_DIAGCROSS = "FILL_STYLE_DIAGCROSS";
	
	/**
	 * Keys for the three apply-changes choices. They are shown under the label stored for
	 * APPLY_CHANGES_PROPERTY_NAME.
	 */
	public static final String APPLY_CHANGES_AUTO = "APPLY_CHANGES_AUTO";	
	public static final String APPLY_CHANGES_MANUAL = "APPLY_CHANGES_MANUAL";
	public static final String APPLY_CHANGES_ON_SAVE = "APPLY_CHANGES_ON_SAVE";	

	/**
	 * Line-style choice keys. In install, LINE_STYLE_DOTS reads "Dot" and LINE_STYLE_LINES reads
	 * "Dash", so the displayed text does not repeat the key name.
	 */
	public static final String LINE_STYLE_CLEAR = "LINE_STYLE_CLEAR";
	public static final String LINE_STYLE_SOLID = "LINE_STYLE_SOLID";
	public static final String LINE_STYLE_DOTS = "LINE_STYLE_DOTS";
	public static final String LINE_STYLE_LINES = "LINE_STYLE_LINES";
	public static final String LINE_STYLE_LINEDOT = "LINE_STYLE_LINEDOT";
	
	public static final String LINE_STYLE_PROPERTY_NAME = "LINE_STYLE_PROPERTY_NAME";

	/**
	 * Line-end choice keys. In install, LINE_END_BUTT is displayed as "Flat".
	 */
	public static final String LINE_END_SQUARE = "LINE_END_SQUARE";
	public static final String LINE_END_ROUND = "LINE_END_ROUND";
	public static final String LINE_END_BUTT = "LINE_END_BUTT";

	public static final String LINE_JOIN_MITER = "LINE_JOIN_MITER";
	public static final String LINE_JOIN_ROUND = "LINE_JOIN_ROUND";
	public static final String LINE_JOIN_BEVEL = "LINE_JOIN_BEVEL";	
	
	/**
	 * Alignment choice keys. The first three are horizontal and the last three are vertical.
	 * ALIGN_CENTER and ALIGN_VERT_CENTER map to the same text "Center" under different keys.
	 */
	public static final String ALIGN_LEFT = "ALIGN_LEFT";
	public static final String ALIGN_CENTER = "ALIGN_CENTER";
	public static final String ALIGN_RIGHT = "ALIGN_RIGHT";
	public static final String ALIGN_UPPER = "ALIGN_UPPER";
	public static final String ALIGN_VERT_CENTER = "ALIGN_VERT_CENTER";
	public static final String ALIGN_LOWER = "ALIGN_LOWER";	

	/**
	 * Palette group and drawer title keys, spelled "PALLETE" as written. They are plain entries
	 * stored through add.
	 */
	public static final String TOOLS_PALLETE_GROUP = "TOOLS_PALLETE_GROUP";
	public static final String PALLETE_DRAWER_NEW_OBJECTS = "PALLETE_DRAWER_NEW_OBJECTS";
	public static final String PALLETE_FIELDS_NEW_OBJECTS = "PALLETE_FIELDS_NEW_OBJECTS";
	
	/**
	 * Titles for the two editor pages. install maps them to "Design" and "Source".
	 */
	public static final String DESIGN_PAGE_TITLE = "DESIGN_PAGE_TITLE";
	public static final String TEXT_PAGE_TITLE = "TEXT_PAGE_TITLE";

	public static final String TEXT_CHUNK_CATEGORY = "TEXT_CHUNK_CATEGORY";

	/**
	 * Action ids for arranging the selection. In install, each of these also gets a disabled-state
	 * icon.
	 */
	public static final String GROUP = "GROUP";
	public static final String UNGROUP = "UNGROUP";
	public static final String BRING_TO_FRONT = "BRING_TO_FRONT";
	public static final String SEND_TO_BACK = "SEND_TO_BACK";
	public static final String EDIT_TEXT_FRAME_CONTENT = "EDIT_TEXT_FRAME_CONTENT";
	
	/**
	 * The constant name and its value differ here. Because addAction uses the value, the real keys
	 * start with "ac_DETACH_FROM_GUIDELINE", not with the constant name.
	 */
	public static final String DETACH_GUIDELINES = "DETACH_FROM_GUIDELINE";
	public static final String ATTACH_TOUCHING_GUIDELINES = "ATTACH_TOUCHING_GUIDELINES";
	public static final String COMBINE_TEXT_FIELDS = "COMBINE_TEXT_FIELDS";
	public static final String DUPLICATE = "DUPLICATE";
	public static final String COMBINE_TEXT_FIELDS_WITH_SPACES = "COMBINE_TEXT_FIELDS_WITH_SPACES";
	
	/**
	 * Label keys for guide and object position fields, stored as plain entries.
	 */
	public static final String GUIDE_POSITION_LABEL = "GUIDE_POSITION_LABEL";
	public static final String POSITION_LABEL = "POSITION_LABEL";	
	
	/**
	 * Keys for default drawing settings, stored as plain entries whose texts begin with "Default".
	 */
	public static final String DEF_FONT_PROPERTY_NAME = "DEF_FONT_PROPERTY_NAME";
	public static final String DEF_LINE_COLOR_PROPERTY_NAME = "DEF_LINE_COLOR_PROPERTY_NAME";
	public static final String DEF_LINE_STYLE_PROPERTY_NAME = "DEF_LINE_STYLE_PROPERTY_NAME";
	public static final String DEF_LINE_WIDTH_PROPERTY_NAME = "DEF_LINE_WIDTH_PROPERTY_NAME";
	public static final String DEF_FILL_COLOR_PROPERTY_NAME = "DEF_FILL_COLOR_PROPERTY_NAME";
	public static final String DEF_FILL_STYLE_PROPERTY_NAME = "DEF_FILL_STYLE_PROPERTY_NAME";
	
	/**
	 * Barcode property label keys. The ECC200 and QR size keys are separate keys that install maps
	 * to the same text "Code size".
	 */
	public static final String BARCODE_CODE_TYPE_PROPERTY_NAME = "BARCODE_CODE_TYPE_PROPERTY_NAME";
	public static final String BARCODE_CODE_ECC200_SIZE_PROPERTY_NAME = "BARCODE_CODE_ECC200_SIZE_PROPERTY_NAME";
	public static final String BARCODE_CODE_QR_SIZE_PROPERTY_NAME = "BARCODE_CODE_QR_SIZE_PROPERTY_NAME";
	public static final String BARCODE_INPUT_PROPERTY_NAME = "BARCODE_INPUT_PROPERTY_NAME";
	public static final String BARCODE_TILESIZE_X_PROPERTY_NAME = "BARCODE_TILESIZE_X_PROPERTY_NAME";
	public static final String BARCODE_TILESIZE_Y_PROPERTY_NAME = "BARCODE_TILESIZE_Y_PROPERTY_NAME";
	public static final String BARCODE_CONTINUATION_PROPERTY_NAME = "BARCODE_CONTINUATION_PROPERTY_NAME";
	public static final String BARCODE_DATA_COLUMNS_PROPERTY_NAME = "BARCODE_DATA_COLUMNS_PROPERTY_NAME";
	public static final String BARCODE_ERROR_LEVEL_PROPERTY_NAME = "BARCODE_ERROR_LEVEL_PROPERTY_NAME";
	public static final String BARCODE_ORIENTATION_PROPERTY_NAME = "BARCODE_ORIENTATION_PROPERTY_NAME";
	public static final String BARCODE_ORIENTATION_INVERTED_PROPERTY_NAME = "BARCODE_ORIENTATION_INVERTED_PROPERTY_NAME";
	public static final String BARCODE_RESOLUTION_PROPERTY_NAME = "BARCODE_RESOLUTION_PROPERTY_NAME";
	public static final String BARCODE_TEXT_POSITION_PROPERTY_NAME = "BARCODE_TEXT_POSITION_PROPERTY_NAME";
	public static final String BARCODE_FONT_NAME_PROPERTY_NAME = "BARCODE_FONT_NAME_PROPERTY_NAME";
	public static final String BARCODE_FONT_SIZE_PROPERTY_NAME = "BARCODE_FONT_SIZE_PROPERTY_NAME";
	public static final String BARCODE_COLOR_INVERTED_PROPERTY_NAME = "BARCODE_COLOR_INVERTED_PROPERTY_NAME";
	public static final String BARCODE_ROTATION_COMPATIBILITY_PROPERTY_NAME = "BARCODE_ROTATION_COMPATIBILITY_PROPERTY_NAME";
	public static final String BARCODE_TRANSPARENT_PROPERTY_NAME = "BARCODE_TRANSPARENT_PROPERTY_NAME";
	public static final String BARCODE_ENCODING_PROPERTY_NAME = "BARCODE_ENCODING_PROPERTY_NAME";
	
	/**
	 * Keys for the barcode text-position choices. install stores their texts in lower case:
	 * "none", "top" and "bottom".
	 */
	public static final String TEXT_POSITION_NONE = "TEXT_POSITION_NONE";
	public static final String TEXT_POSITION_TOP = "TEXT_POSITION_TOP";
	public static final String TEXT_POSITION_BOTTOM = "TEXT_POSITION_BOTTOM";

	/**
	 * Keys for position-type and text-frame layout labels. The frame width, height, top and left
	 * keys get the same short texts as the general width, height, top and left keys.
	 */
	public static final String POSITION_TYPE_PROPERTY_NAME = "POSITION_TYPE_PROPERTY_NAME";
	public static final String XPOSITION_TYPE_PROPERTY_NAME = "XPOSITION_TYPE_PROPERTY_NAME";
	public static final String YPOSITION_TYPE_PROPERTY_NAME = "YPOSITION_TYPE_PROPERTY_NAME";
	public static final String FIXED_SIZE_PROPERTY_NAME = "FIXED_SIZE_PROPERTY_NAME";
	public static final String FRAME_WIDTH_PROPERTY_NAME = "FRAME_WIDTH_PROPERTY_NAME";
	public static final String FRAME_HEIGHT_PROPERTY_NAME = "FRAME_HEIGHT_PROPERTY_NAME";
	public static final String FRAME_VERTICAL_ALIGNMENT_PROPERTY_NAME = "FRAME_VERTICAL_ALIGNMENT_PROPERTY_NAME";
	public static final String FRAME_PARSTYLE_PROPERTY_NAME = "FRAME_PARSTYLE_PROPERTY_NAME";
	public static final String FRAME_TOP_PROPERTY_NAME = "FRAME_TOP_PROPERTY_NAME";
	public static final String FRAME_LEFT_PROPERTY_NAME = "FRAME_LEFT_PROPERTY_NAME";
	public static final String FRAME_BORDER_BOTTOM_PROPERTY_NAME = "FRAME_BORDER_BOTTOM_PROPERTY_NAME";
	public static final String FRAME_BORDER_LEFT_PROPERTY_NAME = "FRAME_BORDER_LEFT_PROPERTY_NAME";
	public static final String FRAME_BORDER_RIGHT_PROPERTY_NAME = "FRAME_BORDER_RIGHT_PROPERTY_NAME";
	public static final String FRAME_BORDER_TOP_PROPERTY_NAME = "FRAME_BORDER_TOP_PROPERTY_NAME";
	public static final String FRAME_HORIZONTAL_OVERFLOW_PROPERTY_NAME = "FRAME_HORIZONTAL_OVERFLOW_PROPERTY_NAME";
	public static final String FRAME_VERTICAL_OVERFLOW_PROPERTY_NAME = "FRAME_VERTICAL_OVERFLOW_PROPERTY_NAME";
	
	/**
	 * Keys for the position-type choices listed under the position-type labels.
	 */
	public static final String POSITION_TYPE_ABSOLUTE = "POSITION_TYPE_ABSOLUTE";	
	public static final String POSITION_TYPE_ABSOLUTE_BASELINE = "POSITION_TYPE_ABSOLUTE_BASELINE";	
	public static final String POSITION_TYPE_RELATIVE = "POSITION_TYPE_RELATIVE";
	public static final String POSITION_TYPE_RELATIVE_TOP = "POSITION_TYPE_RELATIVE_TOP";
	
	/**
	 * Grid setting label keys, stored as plain entries.
	 */
	public static final String GRID_VISIBLE_PROPERTY_NAME = "GRID_VISIBLE_PROPERTY_NAME";
	public static final String GRID_SIZE_X_PROPERTY_NAME = "GRID_SIZE_X_PROPERTY_NAME";
	public static final String GRID_SIZE_Y_PROPERTY_NAME = "GRID_SIZE_Y_PROPERTY_NAME";

	public static final String ID_PROPERTY_NAME = "ID_PROPERTY_NAME";
	
	/**
	 * Action ids for page navigation. addAction stores a normal icon, a large icon and a disabled
	 * icon for each.
	 */
	public static final String PAGE_UP = "PAGE_UP";
	public static final String PAGE_DOWN = "PAGE_DOWN";
	public static final String BOTTOM_SPACE_PROPERTY = "BOTTOM_SPACE_PROPERTY";
	
	/**
	 * Action ids for creating form fields. They are installed with addAction, each with a 16 and a
	 * 24 pixel icon and no disabled icon.
	 */
	public static final String CREATE_EDITFIELD = "CREATE_EDITFIELD";
	public static final String CREATE_COMBOBOX = "CREATE_COMBOBOX";
	public static final String CREATE_CHECKBOX = "CREATE_CHECKBOX";
	public static final String CREATE_RADIOBUTTON = "CREATE_RADIOBUTTON";
	public static final String CREATE_BUTTON = "CREATE_BUTTON";
	public static final String CREATE_SIGNATURE = "CREATE_SIGNATURE";

	public static final String SIZE_PROPERTY_NAME = "SIZE_PROPERTY_NAME";

	/**
	 * Label keys for the general field properties: name, colours, flags, font and border.
	 */
	public static final String NAME_PROPERTY_NAME = "NAME_PROPERTY_NAME";
	public static final String READ_ONLY_PROPERTY_NAME = "READ_ONLY_PROPERTY_NAME";
	public static final String COLOR_PROPERTY_NAME = "COLOR_PROPERTY_NAME";
	public static final String COMB_COLOR_PROPERTY_NAME = "COMB_COLOR_PROPERTY_NAME";
	public static final String BORDER_COLOR_PROPERTY_NAME = "BORDER_COLOR_PROPERTY_NAME";
	public static final String BACKGROUND_COLOR_PROPERTY_NAME = "BACKGROUND_COLOR_PROPERTY_NAME";

	public static final String PRINTABLE_PROPERTY_NAME = "PRINTABLE_PROPERTY_NAME";
	public static final String REQUIRED_PROPERTY_NAME = "REQUIRED_PROPERTY_NAME";
	public static final String MULTI_LINE_PROPERTY_NAME = "MULTI_LINE_PROPERTY_NAME";
	public static final String DO_NOT_SCROLL_PROPERTY_NAME = "DO_NOT_SCROLL_PROPERTY_NAME";
	public static final String MAX_LENGTH_PROPERTY_NAME = "MAX_LENGTH_PROPERTY_NAME";
	public static final String FONT_NAME_PROPERTY_NAME = "FONT_NAME_PROPERTY_NAME";
	public static final String FONT_SIZE_PROPERTY_NAME = "FONT_SIZE_PROPERTY_NAME";
	public static final String BORDER_WIDTH_PROPERTY_NAME = "BORDER_WIDTH_PROPERTY_NAME";

	/**
	 * Label keys for checkbox, radio-button and active-state properties.
	 */
	public static final String CHECKED_PROPERTY_NAME = "CHECKED_PROPERTY_NAME";
	public static final String GROUP_PROPERTY_NAME = "GROUP_PROPERTY_NAME";
	public static final String ACTIVE_COLOR_PROPERTY_NAME = "ACTIVE_COLOR_PROPERTY_NAME";
	public static final String ACTIVE_BORDER_COLOR_PROPERTY_NAME = "ACTIVE_BORDER_COLOR_PROPERTY_NAME";
	public static final String ACTIVE_BACKGROUND_COLOR_PROPERTY_NAME = "ACTIVE_BACKGROUND_COLOR_PROPERTY_NAME";

	public static final String BUTTON_LABEL_PROPERTY_NAME = "BUTTON_LABEL_PROPERTY_NAME";

	public static final String VALUES_PROPERTY_NAME = "VALUES_PROPERTY_NAME";
	public static final String DEFAULT_VALUE_PROPERTY_NAME = "DEFAULT_VALUE_PROPERTY_NAME";
	public static final String EDITABLE_PROPERTY_NAME = "EDITABLE_PROPERTY_NAME";
	
	public static final String DESCRIPTION_PROPERTY_NAME = "DESCRIPTION_PROPERTY_NAME";
	
	public static final String LINK_PROPERTY_NAME = "LINK_PROPERTY_NAME";

	/**
	 * Label keys for form-level script events. They are installed with add, unlike the action ids.
	 */
	public static final String FORM_ON_LOAD_PROPERTY_NAME = "FORM_ON_LOAD_PROPERTY_NAME";

	public static final String LEFT_PROPERTY_NAME = "LEFT_PROPERTY_NAME";
	public static final String TOP_PROPERTY_NAME = "TOP_PROPERTY_NAME";
	
	public static final String CHARACTERS_COUNT_PROPERTY_NAME = "CHARACTERS_COUNT_PROPERTY_NAME";
	public static final String START_LINE_HEIGHT_PROPERTY_NAME = "START_LINE_HEIGHT_PROPERTY_NAME";
	public static final String END_LINE_HEIGHT_PROPERTY_NAME = "END_LINE_HEIGHT_PROPERTY_NAME";
	public static final String INNER_LINE_HEIGHT_PROPERTY_NAME = "INNER_LINE_HEIGHT_PROPERTY_NAME";
	public static final String TRANSPARENT_PROPERTY_NAME = "TRANSPARENT_PROPERTY_NAME";
	
	/**
	 * Label keys for signature-field and comb-field properties.
	 */
	public static final String REASONS_PROPERTY_NAME = "REASONS_PROPERTY_NAME";
	public static final String REASON_OPTIONAL_PROPERTY_NAME = "REASON_OPTIONAL_PROPERTY_NAME";	
	public static final String COMB_PROPERTY_NAME = "COMB_PROPERTY_NAME";

	public static final String FORM_ON_BEFORE_SAVE_PROPERTY_NAME = "FORM_ON_BEFORE_SAVE_PROPERTY_NAME";
	public static final String FORM_ON_BEFORE_CLOSE_PROPERTY_NAME = "FORM_ON_BEFORE_CLOSE_PROPERTY_NAME";
	public static final String FORM_ON_BEFORE_PRINT_PROPERTY_NAME = "FORM_ON_BEFORE_PRINT_PROPERTY_NAME";
	public static final String FORM_ON_AFTER_SAVE_PROPERTY_NAME = "FORM_ON_AFTER_SAVE_PROPERTY_NAME";
	public static final String FORM_ON_AFTER_PRINT_PROPERTY_NAME = "FORM_ON_AFTER_PRINT_PROPERTY_NAME";
	
	public static final String SEPARATOR_LINE_HEIGHT_PROPERTY_NAME = "SEPARATOR_LINE_HEIGHT_PROPERTY_NAME";
	public static final String SEPARATOR_POSITIONS_PROPERTY_NAME = "SEPARATOR_POSITIONS_PROPERTY_NAME";
	public static final String OUTER_LINE_WIDTH_PROPERTY_NAME = "OUTER_LINE_WIDTH_PROPERTY_NAME";
	public static final String INNER_LINE_WIDTH_PROPERTY_NAME = "INNER_LINE_WIDTH_PROPERTY_NAME";
	public static final String SEPARATOR_LINE_WIDTH_PROPERTY_NAME = "SEPARATOR_LINE_WIDTH_PROPERTY_NAME";
	public static final String CHAR_WIDTH_PROPERTY_NAME = "CHAR_WIDTH_PROPERTY_NAME";

	/**
	 * Keys for the print and interactive representation labels. Their choice values use literal
	 * keys written directly in install, not constants.
	 */
	public static final String PRINT_REPRESENTATION_PROPERTY_NAME = "PRINT_REPRESENTATION_PROPERTY_NAME";
	public static final String INTERACTIVE_REPRESENTATION_PROPERTY_NAME = "INTERACTIVE_REPRESENTATION_PROPERTY_NAME";

	/**
	 * Label keys for field-level event handlers, stored as plain entries.
	 */
	public static final String ON_FOCUS_PROPERTY_NAME = "ON_FOCUS_PROPERTY_NAME";
	public static final String ON_FORMAT_PROPERTY_NAME = "ON_FORMAT_PROPERTY_NAME";
	public static final String ON_BLUR_PROPERTY_NAME = "ON_BLUR_PROPERTY_NAME";
	public static final String ON_MOUSE_PRESSED_PROPERTY_NAME = "ON_MOUSE_PRESSED_PROPERTY_NAME";
	public static final String ON_MOUSE_RELEASED_PROPERTY_NAME = "ON_MOUSE_RELEASED_PROPERTY_NAME";
	public static final String ON_VALIDATE_PROPERTY_NAME = "ON_VALIDATE_PROPERTY_NAME";
	public static final String ON_MODIFY_PROPERTY_NAME = "ON_MODIFY_PROPERTY_NAME";
	public static final String ON_CLICK_PROPERTY_NAME = "ON_CLICK_PROPERTY_NAME";
	
	public static final String COMBO_VALUES_PROPERTY_LABEL = "COMBO_VALUES_PROPERTY_LABEL";
	
	/**
	 * Appends every entry of the bundle to the given list, one String pair per key. Each add call
	 * contributes one row and each addAction call contributes two to five rows. Order does not
	 * change what a lookup finds as long as keys stay distinct, since ListResourceBundle keys its
	 * table by string. If the same key were added twice, only one of the two texts would be
	 * reachable.
	 */
	void install(List contents)
	{
		// {0} is meant to be filled with the rejected input. If the caller passes no argument for
		// it, the braces are left for the formatter to handle.
		add(contents, INTEGER_PROPERTY_INVALID, "", "Invalid property value '{0}'. Please enter a number.");
		// Only indices 1 and 2 appear here, so a caller that also fills index 0 with the entered
		// value can reuse the same argument array as the invalid-value message.
		add(contents, INTEGER_PROPERTY_OUT_OF_RANGE, "", "Please enter a number in the range between {1} and {2}");
		
		add(contents, UNIT_VALUE_PROPERTY_INVALID, "", "Invalid property value '{0}'. Please enter a unit value.");
		add(contents, UNIT_VALUE_PROPERTY_OUT_OF_RANGE, "", "Please enter a unit value in the range between {1} and {2}");
		
		add(contents, X_PROPERTY_NAME, "", "X");
		add(contents, Y_PROPERTY_NAME, "", "Y");
		add(contents, X_START_PROPERTY_NAME, "", "Start X");
		add(contents, Y_START_PROPERTY_NAME, "", "Start Y");
		add(contents, X_END_PROPERTY_NAME, "", "End X");
		add(contents, Y_END_PROPERTY_NAME, "", "End Y");
		add(contents, WIDTH_PROPERTY_NAME, "", "Width");
		add(contents, HEIGHT_PROPERTY_NAME, "", "Height");
		add(contents, LINE_COLOR_PROPERTY_NAME, "", "Line color");
		add(contents, FILL_COLOR_PROPERTY_NAME, "", "Fill color");
		add(contents, LINE_WIDTH_PROPERTY_NAME, "", "Line width");
		add(contents, RADIUS_PROPERTY_NAME, "", "Radius");
		add(contents, ANGLE_START_PROPERTY_NAME, "", "Angle start");
		add(contents, ANGLE_END_PROPERTY_NAME, "", "Angle end");
		// The label text differs from what the key name suggests. The key stays
		// POLYGON_PROPERTY_NAME while the displayed text is "Filled".
		add(contents, POLYGON_PROPERTY_NAME, "", "Filled");
		add(contents, POINTS_PROPERTY_NAME, "", "Points");
		add(contents, FONT_PROPERTY_NAME, "", "Font");

		add(contents, TOOLS_PALLETE_GROUP, "", "Tools");
		add(contents, PALLETE_DRAWER_NEW_OBJECTS, "", "Forms Designer");
		add(contents, PALLETE_FIELDS_NEW_OBJECTS, "", "Form Fields");
		add(contents, DESIGN_PAGE_TITLE, "", "Design");
		add(contents, TEXT_PAGE_TITLE, "", "Source");
	
		add(contents, FILL_STYLE_PROPERTY_NAME, "", "Fill style");
		add(contents, ALIGN_PROPERTY_NAME, "", "Align");
		add(contents, VERT_ALIGN_PROPERTY_NAME, "", "Vertical align");
		add(contents, ROTATION_PROPERTY_NAME, "", "Rotation");
		add(contents, STANDARD_WIDTH_PROPERTY_NAME, "", "Standard width");
		// TEXT_COLOR_PROPERTY_NAME and COLOR_PROPERTY_NAME are distinct keys that both display
		// "Color".
		add(contents, TEXT_COLOR_PROPERTY_NAME, "", "Color");
		add(contents, TEXT_PROPERTY_NAME, "", "Text");
		
		add(contents, POINTS_PROPERTY_LABEL, "", "(Points)");
		add(contents, POINTS_DIALOG_LABEL, "", "Points Coordinates");
		add(contents, CANCEL_BUTTON, "", "Cancel");		
		add(contents, OK_BUTTON, "", "OK");
		add(contents, COORDINATE, "", "Coordinate");
		add(contents, TEXT_PROPERTY_LABEL, "", "Text");
		
		add(contents, FRAME_PROPERTY_NAME, "", "Frame");
	
		add(contents, BITMAP_FILENAME_PROPERTY_NAME, "", "Filename");
		add(contents, BITMAP_FIXED_SIZE_PROPERTY_NAME, "", "Fixed size");
		add(contents, BARCODE_CODE_TYPE_PROPERTY_NAME, "", "Code type");	
		// The two size keys share a text because add stores whatever value it gets. Each code type
		// keeps its own key, so the two texts can later be translated apart.
		add(contents, BARCODE_CODE_ECC200_SIZE_PROPERTY_NAME, "", "Code size");
		add(contents, BARCODE_CODE_QR_SIZE_PROPERTY_NAME, "", "Code size");
		add(contents, BARCODE_INPUT_PROPERTY_NAME, "", "Input data");
		add(contents, BARCODE_TILESIZE_X_PROPERTY_NAME, "", "Tile size X");
		add(contents, BARCODE_TILESIZE_Y_PROPERTY_NAME, "", "Tile size Y");
		add(contents, BARCODE_CONTINUATION_PROPERTY_NAME, "", "Continuation");
		add(contents, BARCODE_DATA_COLUMNS_PROPERTY_NAME, "", "Data columns");
		add(contents, BARCODE_ERROR_LEVEL_PROPERTY_NAME, "", "Error level");
		add(contents, BARCODE_ORIENTATION_PROPERTY_NAME, "", "Orientation");
		add(contents, BARCODE_ORIENTATION_INVERTED_PROPERTY_NAME, "", "Orientation inverted");
		add(contents, BARCODE_RESOLUTION_PROPERTY_NAME, "", "Resolution");
		add(contents, BARCODE_TEXT_POSITION_PROPERTY_NAME, "", "Text position");
		add(contents, BARCODE_FONT_NAME_PROPERTY_NAME, "", "Font name");
		add(contents, BARCODE_FONT_SIZE_PROPERTY_NAME, "", "Font size");
		add(contents, BARCODE_COLOR_INVERTED_PROPERTY_NAME, "", "Color inverted");
		add(contents, BARCODE_ROTATION_COMPATIBILITY_PROPERTY_NAME, "", "Rotation compatibility");
		add(contents, BARCODE_TRANSPARENT_PROPERTY_NAME, "", "Transparent");
		add(contents, BARCODE_ENCODING_PROPERTY_NAME, "", "Encoding");

		add(contents, COMB_LABEL_PROPERTY_NAME, "", "Label");
		// The comb colour key reuses the text "Line color" under its own key, so it does not
		// collide with LINE_COLOR_PROPERTY_NAME.
		add(contents, COMB_COLOR_PROPERTY_NAME, "", "Line color");
		add(contents, CHAR_SPACING_PROPERTY_NAME, "", "Character spacing");
		add(contents, EDITOR_VALUE_PROPERTY_NAME, "", "Editor value");
		add(contents, APPLY_CHANGES_PROPERTY_NAME, "", "Apply changes");
		// The three choice entries are added in the reverse order of their declarations. This is
		// harmless, because lookups go by key.
		add(contents, APPLY_CHANGES_ON_SAVE, "", "On save");
		add(contents, APPLY_CHANGES_MANUAL, "", "Manually");
		add(contents, APPLY_CHANGES_AUTO, "", "Automatically");
		add(contents, INTERACTIVE_IN_OUTPUT_FORMAT_PROPERTY_NAME, "", "Interactive in Output Format");
		
		add(contents, FILL_STYLE_CLEAR, "", "Clear");
		add(contents, FILL_STYLE_SOLID, "", "Solid");
		add(contents, FILL_STYLE_HORIZONTAL, "", "Horizontal");
		add(contents, FILL_STYLE_DIAGONAL_UP, "", "Diagonal Up");
		add(contents, FILL_STYLE_VERTICAL, "", "Vertical");
		add(contents, FILL_STYLE_DIAGONAL_DOWN, "", "Diagonal Down");
		add(contents, FILL_STYLE_CROSS, "", "Cross");
		add(contents, FILL_STYLE_DIAGCROSS, "", "Diagonal Cross");
	
		add(contents, LINE_STYLE_CLEAR, "", "Clear");
		add(contents, LINE_STYLE_SOLID, "" ,"Solid");
		add(contents, LINE_STYLE_DOTS, "", "Dot");
		add(contents, LINE_STYLE_LINES, "", "Dash");
		add(contents, LINE_STYLE_LINEDOT, "", "Dash Dot");

		add(contents, LINE_STYLE_PROPERTY_NAME, "", "Line style");
		add(contents, LINE_JOIN_PROPERTY_NAME, "", "Line join");
		add(contents, LINE_JOIN_MITER, "", "Miter");
		add(contents, LINE_JOIN_ROUND, "", "Round");
		add(contents, LINE_JOIN_BEVEL, "", "Bevel");
		add(contents, LINE_END_PROPERTY_NAME, "", "Line end");
		add(contents, LINE_END_SQUARE, "", "Square");
		add(contents, LINE_END_ROUND, "", "Round");
		add(contents, LINE_END_BUTT, "", "Flat");

		add(contents, TEXT_CHUNK_CATEGORY, "", "Text group");
	
		add(contents, ALIGN_LEFT, "", "Left");
		add(contents, ALIGN_CENTER, "", "Center");
		add(contents, ALIGN_RIGHT, "", "Right");
		add(contents, ALIGN_UPPER, "", "Upper");
		// Vertical centre shares the text "Center" with horizontal centre. Each has its own key.
		add(contents, ALIGN_VERT_CENTER, "", "Center");
		add(contents, ALIGN_LOWER, "", "Lower");

		add(contents, TEXT_POSITION_NONE, "", "none");
		add(contents, TEXT_POSITION_TOP, "", "top");
		add(contents, TEXT_POSITION_BOTTOM, "", "bottom");
		
		add(contents, POSITION_TYPE_PROPERTY_NAME, "", "Position type");
		add(contents, XPOSITION_TYPE_PROPERTY_NAME, "", "X Position Type");
		add(contents, YPOSITION_TYPE_PROPERTY_NAME, "", "Y Position Type");
		add(contents, POSITION_TYPE_ABSOLUTE, "", "Absolute");
		add(contents, POSITION_TYPE_ABSOLUTE_BASELINE, "", "Absolute on baseline");
		add(contents, POSITION_TYPE_RELATIVE, "", "Relative");
		add(contents, FIXED_SIZE_PROPERTY_NAME, "", "Fixed size");
		add(contents, FRAME_WIDTH_PROPERTY_NAME, "", "Width");
		add(contents, FRAME_HEIGHT_PROPERTY_NAME, "", "Height");
		add(contents, FRAME_VERTICAL_ALIGNMENT_PROPERTY_NAME, "", "Vertical Alignment");
		add(contents, FRAME_PARSTYLE_PROPERTY_NAME, "", "Default Paragraph Style");
		add(contents, FRAME_TOP_PROPERTY_NAME, "", "Top");
		add(contents, FRAME_LEFT_PROPERTY_NAME, "", "Left");
		
		add(contents, BOTTOM_SPACE_PROPERTY, "", "Bottom space");
		add(contents, FRAME_BORDER_BOTTOM_PROPERTY_NAME, "", "Frame Bottom");
		add(contents, FRAME_BORDER_LEFT_PROPERTY_NAME, "", "Frame Left");
		add(contents, FRAME_BORDER_RIGHT_PROPERTY_NAME, "", "Frame Right");
		add(contents, FRAME_BORDER_TOP_PROPERTY_NAME, "", "Frame Top");
		add(contents, FRAME_HORIZONTAL_OVERFLOW_PROPERTY_NAME, "", "Horizontal overflow");
		add(contents, FRAME_VERTICAL_OVERFLOW_PROPERTY_NAME, "", "Vertical overflow");
		
		add(contents, SIZE_PROPERTY_NAME, "", "Size");
		add(contents, NAME_PROPERTY_NAME, "", "Name");
		add(contents, READ_ONLY_PROPERTY_NAME, "", "Read only");
		// Stored under the dotted key "Property.hidden", because add concatenates the constant's
		// value with an empty suffix.
		add(contents, HIDDEN_PROPERTY_NAME, "", "Hidden");
		add(contents, COLOR_PROPERTY_NAME, "", "Color");
		add(contents, BORDER_COLOR_PROPERTY_NAME, "", "Border color");
		add(contents, BACKGROUND_COLOR_PROPERTY_NAME, "", "Background color");
		add(contents, PRINTABLE_PROPERTY_NAME, "", "Printable");
		add(contents, REQUIRED_PROPERTY_NAME, "", "Required");
		add(contents, MULTI_LINE_PROPERTY_NAME, "", "Multiline");
		add(contents, DO_NOT_SCROLL_PROPERTY_NAME, "", "Do not scroll");
		add(contents, MAX_LENGTH_PROPERTY_NAME, "", "Max. length");
		add(contents, FONT_NAME_PROPERTY_NAME, "", "Font name");
		add(contents, FONT_SIZE_PROPERTY_NAME, "", "Font size");
		add(contents, BORDER_WIDTH_PROPERTY_NAME, "", "Border width");
		
		add(contents, CHECKED_PROPERTY_NAME, "", "Checked");
		add(contents, GROUP_PROPERTY_NAME, "", "Group");
		add(contents, PRINT_REPRESENTATION_PROPERTY_NAME, "", "Print representation");
		add(contents, INTERACTIVE_REPRESENTATION_PROPERTY_NAME, "", "Interactive representation");
		// These two keys are string literals with no matching constant. Any caller looking them up
		// must spell them exactly like this.
		add(contents, "PRINT_REPRESENTATION_VALUE_CIRCLE", "", "Circle");
		add(contents, "PRINT_REPRESENTATION_VALUE_RECTANGLE", "", "Rectangle");
		add(contents, ACTIVE_COLOR_PROPERTY_NAME, "", "Active color");
		add(contents, ACTIVE_BORDER_COLOR_PROPERTY_NAME, "", "Active border color");
		add(contents, ACTIVE_BACKGROUND_COLOR_PROPERTY_NAME, "", "Active background color");
		
		add(contents, BUTTON_LABEL_PROPERTY_NAME, "", "Label");
		add(contents, VALUES_PROPERTY_NAME, "", "Values");
		add(contents, DEFAULT_VALUE_PROPERTY_NAME, "", "Default value");
		add(contents, EDITABLE_PROPERTY_NAME, "", "Editable");
		
		add(contents, DESCRIPTION_PROPERTY_NAME, "", "Description");
		add(contents, LINK_PROPERTY_NAME, "", "Link");
		
		add(contents, FORM_ON_LOAD_PROPERTY_NAME, "", "On load");
		
		add(contents, LEFT_PROPERTY_NAME, "", "Left");
		add(contents, TOP_PROPERTY_NAME, "", "Top");
		add(contents, GUIDE_POSITION_LABEL, "", "Guide Position");
		add(contents, POSITION_LABEL, "", "Position");
		
		add(contents, CHARACTERS_COUNT_PROPERTY_NAME, "", "Characters count");
		add(contents, START_LINE_HEIGHT_PROPERTY_NAME, "", "Start line height");
		add(contents, END_LINE_HEIGHT_PROPERTY_NAME, "", "End line height");
		add(contents, INNER_LINE_HEIGHT_PROPERTY_NAME, "", "Inner line height");
		add(contents, TRANSPARENT_PROPERTY_NAME, "", "Transparent");
		
		add(contents, REASONS_PROPERTY_NAME, "", "Signature reasons");
		add(contents, REASON_OPTIONAL_PROPERTY_NAME, "", "Reason optional");
		add(contents, SEPARATOR_LINE_HEIGHT_PROPERTY_NAME, "", "Separator line height");
		add(contents, SEPARATOR_POSITIONS_PROPERTY_NAME, "", "Separator positions");
		add(contents, OUTER_LINE_WIDTH_PROPERTY_NAME, "", "Outer line width");
		add(contents, INNER_LINE_WIDTH_PROPERTY_NAME, "", "Inner line width");
		add(contents, SEPARATOR_LINE_WIDTH_PROPERTY_NAME, "", "Separator line width");
		add(contents, CHAR_WIDTH_PROPERTY_NAME, "", "Character width");
		add(contents, COMB_PROPERTY_NAME, "", "Comb");
		
		add(contents, FORM_ON_AFTER_PRINT_PROPERTY_NAME, "", "On after print");
		add(contents, FORM_ON_AFTER_SAVE_PROPERTY_NAME, "", "On after save");
		add(contents, FORM_ON_BEFORE_PRINT_PROPERTY_NAME, "", "On before print");
		add(contents, FORM_ON_BEFORE_CLOSE_PROPERTY_NAME, "", "On before close");
		add(contents, FORM_ON_BEFORE_SAVE_PROPERTY_NAME, "", "On before save");
		
		add(contents, ON_FOCUS_PROPERTY_NAME, "", "On focus");
		add(contents, ON_FORMAT_PROPERTY_NAME, "", "On format");
		add(contents, ON_BLUR_PROPERTY_NAME, "", "On blur");
		add(contents, ON_VALIDATE_PROPERTY_NAME, "", "On validate");
		add(contents, ON_MODIFY_PROPERTY_NAME, "", "On modify");
		add(contents, ON_MOUSE_PRESSED_PROPERTY_NAME, "", "On mouse pressed");
		add(contents, ON_MOUSE_RELEASED_PROPERTY_NAME, "", "On mouse released");
		add(contents, ON_CLICK_PROPERTY_NAME, "", "On click");
		
		add(contents, COMBO_VALUES_PROPERTY_LABEL, "", "Combobox values");
		
		// Each creation tool expands into several keys. For CREATE_LINE the entries are
		// "ac_CREATE_LINE_label"="Line", "ac_CREATE_LINE_hint"="Create line",
		// "ac_CREATE_LINE_icon"="icons/line16.gif" and
		// "ac_CREATE_LINE_largeIcon"="icons/line24.gif". The empty disabled-icon argument adds
		// nothing, so each tool gets four rows.
		addAction(contents, CREATE_LINE, "Line", "Create line", "line16.gif", "line24.gif", "");
		addAction(contents, CREATE_ROUNDED_RECTANGLE, "Rounded rectangle", "Create a rounded rectangle", "rectangle16.gif", "rectangle24.gif", "");
		addAction(contents, CREATE_ELLIPSE, "Ellipse", "Create an ellipse", "ellipse16.gif", "ellipse24.gif", "");
		addAction(contents, CREATE_POLYGON, "Polygon", "Create polygon", "polygon16.gif", "polygon24.gif", "");
		addAction(contents, CREATE_POLYLINE, "Polyline", "Create polyline", "polyline16.gif", "polyline24.gif", "");
		addAction(contents, CREATE_TEXT_WINDOW, "Text", "Create text", "text16.gif", "text24.gif", "");
		// The image tool's keys are built from the value "CREATE_BITMAP", giving
		// "ac_CREATE_BITMAP_label"="Image".
		addAction(contents, CREATE_BITMAP, "Image", "Insert image", "image16.gif", "image24.gif", "");	
		addAction(contents, CREATE_BARCODE, "Barcode", "Insert barcode", "barcode16.gif", "barcode24.gif", "");	
		addAction(contents, CREATE_TEXT_FRAME, "Text frame", "Create text frame", "textFrame16.gif", "textFrame24.gif", "");
		addAction(contents, CREATE_COMB, "Comb", "Create comb", "comb16.gif", "comb24.gif", "");
		addAction(contents, CREATE_BUTTON, "Button", "Create button", "button16.gif", "button24.gif", "");	
		addAction(contents, CREATE_CHECKBOX, "Checkbox", "Create checkbox", "checkbox16.gif", "checkbox24.gif", "");	
		addAction(contents, CREATE_COMBOBOX, "Combobox", "Create combobox", "combobox16.gif", "combobox24.gif", "");
		addAction(contents, CREATE_EDITFIELD, "Edit field", "Create edit field", "editfield16.gif", "editfield24.gif", "");
		addAction(contents, CREATE_RADIOBUTTON, "Radio button", "Create radio button", "radiobutton16.gif", "radiobutton24.gif", "");
		// The last form-field tool follows the same four-row pattern as the shape tools: label,
		// hint, small icon and large icon, with no disabled icon.
		addAction(contents, CREATE_SIGNATURE, "Signature", "Create signature", "signature16.gif", "signature24.gif", "");
		
		// An empty name is still stored, so "ac_ADD_ROW_label" maps to an empty string, not to a
		// missing key. The same file is given for both the small and the large icon.
		addAction(contents, ADD_ROW, "", "Add point", "add.gif", "add.gif", "");
		addAction(contents, REMOVE_ROW, "", "Remove point", "delete.gif", "delete.gif", "");
		addAction(contents, MOVE_ROW_UP, "", "Move row up", "up.gif", "up.gif", "");
		addAction(contents, MOVE_ROW_DOWN, "", "Move row Down", "down.gif", "down.gif", "");
		
		// A non-empty disabled icon adds a fifth row. GROUP yields label, hint, "icons/group.gif"
		// for both icon sizes, and "ac_GROUP_disabledIcon"="icons/group_dis.gif".
		addAction(contents, GROUP, "Group", "Group Selected Objects", "group.gif", "group.gif", "group_dis.gif");
		addAction(contents, UNGROUP, "Ungroup", "Unroup Selected Groups", "ungroup.gif", "ungroup.gif", "ungroup_dis.gif");
		addAction(contents, BRING_TO_FRONT, "Bring to front", "Bring selected objects to front", "bring_to_front.gif", "bring_to_front.gif", "bring_to_front_dis.gif");
		addAction(contents, SEND_TO_BACK, "Send to back", "Send selected objects to back", "send_to_back.gif", "send_to_back.gif", "send_to_back_dis.gif");
		addAction(contents, EDIT_TEXT_FRAME_CONTENT, "Edit Text Frame", "Edit text frame content", "edit_text_frame.gif", "edit_text_frame.gif", "edit_text_frame_dis.gif");
		
		// All three icon arguments are empty, so only the label and hint rows are added, under
		// "ac_DETACH_FROM_GUIDELINE_label" and "ac_DETACH_FROM_GUIDELINE_hint".
		addAction(contents, DETACH_GUIDELINES, "Detach from guide lines", "Detach from guide lines", "", "", "");
		addAction(contents, ATTACH_TOUCHING_GUIDELINES, "Attach to touching guide lines", "Attach to touching guide lines", "", "", "");
		
		// These plain entries come after the action entries in the list. Position in the list does
		// not affect lookup.
		add(contents, DEF_FONT_PROPERTY_NAME, "", "Default font");
		add(contents, DEF_LINE_COLOR_PROPERTY_NAME, "", "Default line color");
		add(contents, DEF_LINE_STYLE_PROPERTY_NAME, "", "Default line style");
		add(contents, DEF_LINE_WIDTH_PROPERTY_NAME, "", "Default line width");
		add(contents, DEF_FILL_COLOR_PROPERTY_NAME, "", "Default fill color");
		add(contents, DEF_FILL_STYLE_PROPERTY_NAME, "", "Default fill style");
		
		add(contents, GRID_VISIBLE_PROPERTY_NAME, "", "Display grid");
		add(contents, GRID_SIZE_X_PROPERTY_NAME, "", "Grid size X");
		add(contents, GRID_SIZE_Y_PROPERTY_NAME, "", "Grid size Y");

		add(contents, ID_PROPERTY_NAME, "", "Id");
		
		// The page actions follow the same five-row pattern as GROUP, including a disabled-state
		// icon.
		addAction(contents, PAGE_UP, "Page up", "Move to the previous page", "page_up.gif", "page_up.gif", "page_up_dis.gif");
		addAction(contents, PAGE_DOWN, "Page down", "Move to the next page", "page_down.gif", "page_down.gif", "page_down_dis.gif");
		
		// Like the guideline actions, these three carry no icons, so each produces exactly two
		// rows: label and hint.
		addAction(contents, COMBINE_TEXT_FIELDS, "Combine without spaces", "Combine text fields into a text frame", "", "", "");
		addAction(contents, DUPLICATE, "Duplicate", "Duplicate selected objects", "", "", "");
		addAction(contents, COMBINE_TEXT_FIELDS_WITH_SPACES, "Combine with spaces", "Combine text fields into a text frame, separate texts with spaces", "", "", "");
	}

	/**
	 * ListResourceBundle calls this to obtain the key/value table. The first call fills the list
	 * through install and caches the converted array. Every later call returns that same cached
	 * array without rebuilding it.
	 */
	protected Object[][] getContents()
	{
		// The null check makes install run at most once per instance along this path. After the
		// first call, mContents is non-null and the branch is skipped.
		if (mContents == null)
		{
			// The list is raw-typed. Every element is a two-element String array created in add,
			// which the array conversion below relies on.
			ArrayList contents = new ArrayList();
			install(contents);
			// toArray copies the String[] rows into a String[][] sized to the list, so the cast to
			// String[][] matches the runtime array type. If install added nothing, the result is
			// an empty table, and every lookup then falls through to the parent bundle chain or
			// fails as missing.
			mContents = (String[][]) contents.toArray(new String[contents.size()][]);
		}
		return mContents;
	}

	/**
	 * Appends one row whose key is id followed by suffix and whose value is the given text. Plain
	 * entries pass an empty suffix, so the key equals id. A null value would be stored as is, and
	 * ListResourceBundle rejects null keys or values with a NullPointerException when it loads the
	 * table.
	 */
	void add(List list, String id, String suffix, String value)
	{
		// The key is a plain concatenation, so addAction("GROUP") with suffix "_hint" gives
		// "ac_GROUP_hint". No separator is inserted between id and suffix.
		String strings[] = new String[] { id + suffix, value };
		list.add(strings);
	}

	/**
	 * Expands one action id into the label, hint and optional icon keys, all sharing the prefix
	 * "ac_" + id. Label and hint are always written. Each icon key is written only for a non-null,
	 * non-empty file name, so a caller that looks up a missing icon key gets a missing-resource
	 * result rather than an empty path.
	 */
	void addAction(List list, String id, String name, String description, String icon, String largeIcon, String disabledIcon)
	{
		// The "ac_" prefix keeps action keys separate from plain keys with the same id. For
		// example, GROUP_PROPERTY_NAME is unaffected by the action GROUP's keys.
		String action = "ac_" + id;
		// Label and hint rows are written whatever name and description hold. An empty name
		// therefore yields an empty label, and a null would reach the table as a null value.
		add(list, action, "_label", name);
		add(list, action, "_hint", description);

		// Skipping empty names stops RESOURCE_DIR alone ("icons/") from being stored as an icon
		// path. The same test guards the large and disabled icons below.
		if (icon != null && icon.length() > 0)
		{
			add(list, action, "_icon", RESOURCE_DIR + icon);
		}
		if (largeIcon != null && largeIcon.length() > 0)
		{
			// The large icon is stored under its own "_largeIcon" key, even when it names the same
			// file as the small icon, as the row actions do with "add.gif".
			add(list, action, "_largeIcon", RESOURCE_DIR + largeIcon);
		}
		if (disabledIcon != null && disabledIcon.length() > 0)
		{
			// Only the actions given a disabled icon get this key. Among the calls in install,
			// that means the arrange actions and the page actions.
			add(list, action, "_disabledIcon", RESOURCE_DIR + disabledIcon);
		}
	}
}
