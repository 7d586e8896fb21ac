package de.dorrevia.mtext.pclbox.raw;

import java.util.HashMap;
import java.util.Map;

/**
 * The PCL commands that the handlers tell apart, each given by the group and termination
 * character that the raw parser reports (ESC &amp; l 1 O gives group "&amp;l" and termination 'O').
 * Two-character escape sequences (ESC E) have the operation character as group and no
 * termination. Commands without a constant here map to {@link #UNKNOWN}.
 */
public enum PCLCommandName
{
	PRINTER_RESET("E", "", "Printer reset"),
	CLEAR_HORIZONTAL_MARGINS("9", "", "Clear horizontal margins"),
	ENTER_PCL_MODE("%", "A", "Enter PCL mode"),
	ENTER_HPGL_MODE("%", "B", "Enter HP-GL/2 mode"),

	// Job control
	SIMPLEX_DUPLEX_PRINT("&l", "S", "Simplex/duplex print"),
	LEFT_OFFSET_REGISTRATION("&l", "U", "Left offset registration"),
	TOP_OFFSET_REGISTRATION("&l", "Z", "Top offset registration"),
	DUPLEX_PAGE_SIDE_SELECTION("&a", "G", "Duplex page side selection"),
	FLUSH_ALL_PAGES("&r", "F", "Flush all pages"),
	UNIT_OF_MEASURE("&u", "D", "Unit of measure"),

	// Page control
	PAGE_SIZE("&l", "A", "Page size"),
	PAPER_SOURCE("&l", "H", "Paper source"),
	PAGE_LENGTH("&l", "P", "Page length"),
	PAGE_ORIENTATION("&l", "O", "Page orientation"),
	PRINT_DIRECTION("&a", "P", "Print direction"),
	TOP_MARGIN("&l", "E", "Top margin"),
	TEXT_LENGTH("&l", "F", "Text length"),
	LEFT_MARGIN("&a", "L", "Left margin"),
	RIGHT_MARGIN("&a", "M", "Right margin"),
	PERFORATION_SKIP("&l", "L", "Perforation skip"),
	HORIZONTAL_MOTION_INDEX("&k", "H", "Horizontal motion index"),
	VERTICAL_MOTION_INDEX("&l", "C", "Vertical motion index"),
	LINE_SPACING("&l", "D", "Line spacing"),

	// Cursor positioning
	HORIZONTAL_CURSOR_POSITIONING_COLUMNS("&a", "C", "Horizontal cursor positioning (columns)"),
	HORIZONTAL_CURSOR_POSITIONING_DECIPOINTS("&a", "H", "Horizontal cursor positioning (decipoints)"),
	HORIZONTAL_CURSOR_POSITIONING_PCL_UNITS("*p", "X", "Horizontal cursor positioning (PCL units)"),
	VERTICAL_CURSOR_POSITIONING_ROWS("&a", "R", "Vertical cursor positioning (rows)"),
	VERTICAL_CURSOR_POSITIONING_DECIPOINTS("&a", "V", "Vertical cursor positioning (decipoints)"),
	VERTICAL_CURSOR_POSITIONING_PCL_UNITS("*p", "Y", "Vertical cursor positioning (PCL units)"),
	PUSH_POP_CURSOR_POSITION("&f", "S", "Push/pop cursor position"),
	LINE_TERMINATION("&k", "G", "Line termination"),

	// Text
	TEXT_PARSING_METHOD("&t", "P", "Text parsing method"),
	CHARACTER_TEXT_PATH_DIRECTION("&c", "T", "Character text path direction"),
	TRANSPARENT_PRINT_DATA("&p", "X", "Transparent print data"),
	UNDERLINE("&d", "D", "Underline on"),
	UNDERLINE_OFF("&d", "@", "Underline off"),

	// Font selection. SYMBOL_SET has no fixed termination: fromRaw gives it for any other
	// termination of the group "(", which is the end of a symbol set ID (e.g. ESC ( 8 U).
	SYMBOL_SET(null, "", "Symbol set"),
	FONT_SELECTION_BY_ID("(", "X", "Font selection by ID"),
	SELECT_DEFAULT_FONT("(", "@", "Select default font"),
	SPACING("(s", "P", "Spacing"),
	PITCH("(s", "H", "Pitch"),
	HEIGHT("(s", "V", "Height"),
	STYLE("(s", "S", "Style"),
	STROKE_WEIGHT("(s", "B", "Stroke weight"),
	TYPEFACE_SELECTION("(s", "T", "Typeface"),

	// Font management and soft fonts
	FONT_ID("*c", "D", "Font ID"),
	CHARACTER_CODE("*c", "E", "Character code"),
	FONT_CONTROL("*c", "F", "Font control"),
	FONT_DESCRIPTOR(")s", "W", "Font descriptor"),
	CHARACTER_DESCRIPTOR_DATA("(s", "W", "Character descriptor and data"),
	SYMBOL_SET_ID_CODE("*c", "R", "Symbol set ID code"),
	SYMBOL_SET_CONTROL("*c", "S", "Symbol set control"),
	DEFINE_SYMBOL_SET("(f", "W", "Define symbol set"),
	ALPHANUMERIC_ID("&n", "W", "Alphanumeric ID"),

	// Macros
	MACRO_ID("&f", "Y", "Macro ID"),
	MACRO_CONTROL("&f", "X", "Macro control"),

	// Rectangles and patterns
	HORIZONTAL_RECTANGLE_SIZE_PCL_UNITS("*c", "A", "Horizontal rectangle size (PCL units)"),
	VERTICAL_RECTANGLE_SIZE_PCL_UNITS("*c", "B", "Vertical rectangle size (PCL units)"),
	HORIZONTAL_RECTANGLE_SIZE_DECIPOINTS("*c", "H", "Horizontal rectangle size (decipoints)"),
	VERTICAL_RECTANGLE_SIZE_DECIPOINTS("*c", "V", "Vertical rectangle size (decipoints)"),
	FILL_RECTANGULAR_AREA("*c", "P", "Fill rectangular area"),
	PATTERN_ID("*c", "G", "Pattern (area fill) ID"),
	USER_DEFINED_PATTERN("*c", "W", "User-defined pattern"),
	PATTERN_CONTROL("*c", "Q", "Pattern control"),
	SELECT_CURRENT_PATTERN("*v", "T", "Select current pattern"),
	PATTERN_TRANSPARENCY_MODE("*v", "O", "Pattern transparency mode"),
	SOURCE_TRANSPARENCY_MODE("*v", "N", "Source transparency mode"),
	SET_PATTERN_REFERENCE_POINT("*p", "R", "Set pattern reference point"),
	LOGICAL_OPERATION("*l", "O", "Logical operation"),

	// HP-GL/2 picture frame
	HORIZONTAL_PICTURE_FRAME_SIZE_DECIPOINTS("*c", "X", "Horizontal picture frame size (decipoints)"),
	VERTICAL_PICTURE_FRAME_SIZE_DECIPOINTS("*c", "Y", "Vertical picture frame size (decipoints)"),
	PICTURE_FRAME_ANCHOR_POINT("*c", "T", "Set picture frame anchor point"),
	HPGL_PLOT_HORIZONTAL_SIZE("*c", "K", "HP-GL/2 plot horizontal size"),
	HPGL_PLOT_VERTICAL_SIZE("*c", "L", "HP-GL/2 plot vertical size"),

	// Raster graphics. Both ESC * r B and ESC * r C end raster graphics.
	START_RASTER_GRAPHICS("*r", "A", "Start raster graphics"),
	END_RASTER_GRAPHICS("*r", "BC", "End raster graphics"),
	SOURCE_RASTER_WIDTH("*r", "S", "Source raster width"),
	SOURCE_RASTER_HEIGHT("*r", "T", "Source raster height"),
	RASTER_GRAPHICS_PRESENTATION_MODE("*r", "F", "Raster graphics presentation mode"),
	DESTINATION_RASTER_WIDTH("*t", "H", "Destination raster width"),
	DESTINATION_RASTER_HEIGHT("*t", "V", "Destination raster height"),
	RASTER_GRAPHICS_RESOLUTION("*t", "R", "Raster graphics resolution"),
	COMPRESSION_METHOD("*b", "M", "Compression method"),
	TRANSFER_RASTER_DATA_BY_PLANE("*b", "V", "Transfer raster data by plane"),
	TRANSFER_RASTER_DATA_BY_ROW_BLOCK("*b", "W", "Transfer raster data by row/block"),
	RASTER_Y_OFFSET("*b", "Y", "Raster Y offset"),

	// Color
	SIMPLE_COLOR("*r", "U", "Simple color"),
	CONFIGURE_IMAGE_DATA("*v", "W", "Configure image data"),
	COLOR_COMPONENT_ONE("*v", "A", "Color component one"),
	COLOR_COMPONENT_TWO("*v", "B", "Color component two"),
	COLOR_COMPONENT_THREE("*v", "C", "Color component three"),
	ASSIGN_COLOR_INDEX("*v", "I", "Assign color index"),
	FOREGROUND_COLOR("*v", "S", "Foreground color"),
	SELECT_PALETTE("&p", "S", "Select palette"),
	PALETTE_CONTROL("&p", "C", "Palette control"),
	PALETTE_CONTROL_ID("&p", "I", "Palette control ID"),
	PUSH_POP_PALETTE("*p", "P", "Push/pop palette"),
	RENDER_ALGORITHM("*t", "J", "Render algorithm"),
	GAMMA_CORRECTION("*t", "I", "Gamma correction"),
	COLOR_LOOKUP_TABLES("*l", "W", "Color lookup tables"),
	DOWNLOAD_DITHER_MATRIX("*m", "W", "Download dither matrix"),
	VIEWING_ILLUMINANT("*i", "W", "Viewing illuminant"),
	MONOCHROME_PRINT_MODE("&b", "M", "Monochrome print mode"),

	/** Any command not listed above. */
	UNKNOWN(null, "", null);

	/**
	 * Human-readable name of the command, null for {@link #UNKNOWN}.
	 */
	public final String mDescription;

	private final String mGroup;

	/**
	 * The termination characters that select this command within its group; empty for commands
	 * without termination.
	 */
	private final String mTerminations;

	private static final Map<String, PCLCommandName> BY_RAW = new HashMap<>();

	static
	{
		for (PCLCommandName command : values())
		{
			if (command.mGroup == null)
				continue;
			if (command.mTerminations.isEmpty())
				BY_RAW.put(key(command.mGroup, (char) 0), command);
			for (char termination : command.mTerminations.toCharArray())
				BY_RAW.put(key(command.mGroup, termination), command);
		}
	}

	PCLCommandName(String group, String terminations, String description)
	{
		mGroup = group;
		mTerminations = terminations;
		mDescription = description;
	}

	/**
	 * Returns the command for a group and termination character as the raw parser reports them,
	 * never null: {@link #SYMBOL_SET} for a group "(" whose termination selects no other command,
	 * else {@link #UNKNOWN} for commands without a constant.
	 */
	public static PCLCommandName fromRaw(String group, char termination)
	{
		PCLCommandName result = BY_RAW.get(key(group, termination));
		if (result != null)
			return result;
		// ESC ( # <letter>: the termination character is the last part of the symbol set ID.
		if ("(".equals(group) && termination != 0)
			return SYMBOL_SET;
		return UNKNOWN;
	}

	private static String key(String group, char termination)
	{
		return group + '\0' + termination;
	}
}
