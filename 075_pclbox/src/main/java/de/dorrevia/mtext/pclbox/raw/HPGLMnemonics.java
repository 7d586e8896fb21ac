/*
 * Holds HP-GL/2 two-letter command mnemonics as string constants and maps each one to a readable
 * English name. getDescription answers lookups from that map. The map is built once in the static
 * initializer, in the same grouping order as the constants, and is then wrapped read-only. The
 * class has only static members and cannot be instantiated.
 */
package de.dorrevia.mtext.pclbox.raw;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class HPGLMnemonics
{
	/*
	 * Message / comment.
	 */
	public static final String MESSAGE = "MG";
	public static final String COMMENT = "CO";

	/*
	 * Default values.
	 */
	public static final String DEFAULT_VALUES = "DF";

	/*
	 * Initialize.
	 */
	public static final String INITIALIZE = "IN";

	/*
	 * Input for scaling.
	 */
	public static final String INPUT_P1_AND_P2 = "IP";
	public static final String INPUT_RELATIVE_P1_AND_P2 = "IR";
	public static final String INPUT_WINDOW = "IW";

	/*
	 * Coordinate system.
	 */
	public static final String ROTATE_COORDINATE_SYSTEM = "RO";
	public static final String SCALE = "SC";

	/**
	 * These drawing mnemonics for arcs, Bezier curves, circles, plotting and pen up or down have
	 * no heading of their own and follow the coordinate-system group.
	 */
	public static final String ARC_ABSOLUTE = "AA";
	public static final String ARC_RELATIVE = "AR";
	public static final String ABSOLUTE_ARC_THREE_POINTS = "AT";
	public static final String BEZIER_ABSOLUTE = "BZ";
	public static final String BEZIER_RELATIVE = "BR";
	public static final String CIRCLE = "CI";
	public static final String PLOT_ABSOLUTE = "PA";
	public static final String PEN_DOWN = "PD";
	public static final String POLYLINE_ENCODED = "PE";
	public static final String PLOT_RELATIVE = "PR";
	public static final String PEN_UP = "PU";
	public static final String RELATIVE_ARC_THREE_POINTS = "RT";

	/*
	 * Rectangles.
	 */
	public static final String EDGE_RECTANGLE_ABSOLUTE = "EA";
	public static final String EDGE_RECTANGLE_RELATIVE = "ER";

	/*
	 * Wedges / polygons.
	 */
	public static final String EDGE_WEDGE = "EW";
	public static final String EDGE_POLYGON = "EP";
	public static final String FILL_POLYGON = "FP";
	public static final String POLYGON_MODE = "PM";
	public static final String FILL_RECTANGLE_ABSOLUTE = "RA";
	public static final String FILL_RECTANGLE_RELATIVE = "RR";
	public static final String FILL_WEDGE = "WG";

	/*
	 * Define graphic elements.
	 */
	public static final String ANCHOR_CORNER = "AC";
	public static final String FILL_TYPE = "FT";
	public static final String LINE_ATTRIBUTES = "LA";
	public static final String LINE_TYPE = "LT";
	public static final String PEN_WIDTH = "PW";
	public static final String RASTER_FILL_DEFINITION = "RF";
	public static final String SYMBOL_MODE = "SM";
	public static final String SELECT_PEN = "SP";
	public static final String SCREENED_VECTORS = "SV";
	public static final String TRANSPARENCY_MODE = "TR";
	public static final String USER_DEFINED_LINE_TYPE = "UL";
	public static final String PEN_WIDTH_UNIT_SELECTION = "WU";

	/*
	 * Character selection.
	 */
	public static final String ALTERNATE_FONT_DEFINITION = "AD";
	public static final String CHARACTER_FILL_MODE = "CF";
	public static final String CHARACTER_PLOT = "CP";
	public static final String ABSOLUTE_LABEL_DIRECTION = "DI";
	public static final String RELATIVE_LABEL_DIRECTION = "DR";
	public static final String DEFINE_LABEL_TERMINATOR = "DT";
	public static final String DEFINE_VARIABLE_TEXT_PATH = "DV";
	public static final String EXTRA_SPACE = "ES";
	public static final String SELECT_PRIMARY_FONT_ID = "FI";
	public static final String SELECT_SECONDARY_FONT_ID = "FN";
	public static final String LABEL = "LB";
	public static final String LABEL_ORIGIN = "LO";
	public static final String LABEL_MODE = "LM";
	public static final String SELECT_ALTERNATE_FONT = "SA";
	public static final String SCALABLE_OR_BITMAP_FONTS = "SB";
	public static final String STANDARD_FONT_DEFINITION = "SD";
	public static final String ABSOLUTE_CHARACTER_SIZE = "SI";
	public static final String CHARACTER_SLANT = "SL";
	public static final String RELATIVE_CHARACTER_SIZE = "SR";
	public static final String SELECT_STANDARD_FONT = "SS";
	public static final String TRANSPARENT_DATA = "TD";

	/**
	 * Stands alone, outside any of the headed groups.
	 */
	public static final String BEGIN_PLOT = "BP";

	/**
	 * The last five mnemonics also have no heading; they are kept together at the end, both here
	 * and in the map.
	 */
	public static final String MERGE_CONTROL = "MC";
	public static final String PIXEL_PLACEMENT = "PP";
	public static final String SET_COLOR_RANGE = "CR";
	public static final String NUMBER_OF_PENS = "NP";
	public static final String PEN_COLOR_ASSIGNMENT = "PC";


	/**
	 * Keys are the constant values above, and values are their descriptions. The map is filled
	 * during class initialization and never changed afterwards, so reads need no locking.
	 */
	private static final Map<String, String> MNEMONIC_DESCRIPTIONS;

	/**
	 * Every constant declared above gets exactly one entry here. No two constants share a value,
	 * so no put overwrites another. A new constant needs its own put, or getDescription returns
	 * null for it. A new constant that reuses an existing value would replace that entry's
	 * description while keeping its original position.
	 */
	static
	{
		// The map is filled in a local variable and assigned to the static field only when
		// complete, so no code ever sees it half-built.
		Map<String, String> tmpMnemonicDescriptions = new LinkedHashMap<>();

		/*
		 * Message / comment.
		 */
		tmpMnemonicDescriptions.put(MESSAGE, "Message");
		tmpMnemonicDescriptions.put(COMMENT, "Comment");

		/*
		 * Default values.
		 */
		tmpMnemonicDescriptions.put(DEFAULT_VALUES, "Default values");

		/*
		 * Initialize.
		 */
		tmpMnemonicDescriptions.put(INITIALIZE, "Initialize");

		/*
		 * Input for scaling.
		 */
		tmpMnemonicDescriptions.put(INPUT_P1_AND_P2, "Input P1 and P2");
		tmpMnemonicDescriptions.put(INPUT_RELATIVE_P1_AND_P2, "Input relative P1 and P2");
		tmpMnemonicDescriptions.put(INPUT_WINDOW, "Input window");

		/*
		 * Coordinate system.
		 */
		tmpMnemonicDescriptions.put(ROTATE_COORDINATE_SYSTEM, "Rotate coordinate system");
		tmpMnemonicDescriptions.put(SCALE, "Scale");

		// Each description is the constant's name in sentence case, for example PLOT_ABSOLUTE
		// gives "Plot absolute" and USER_DEFINED_LINE_TYPE gives "User-defined line type".
		tmpMnemonicDescriptions.put(ARC_ABSOLUTE, "Arc absolute");
		tmpMnemonicDescriptions.put(ARC_RELATIVE, "Arc relative");
		tmpMnemonicDescriptions.put(ABSOLUTE_ARC_THREE_POINTS, "Absolute arc three points");
		tmpMnemonicDescriptions.put(BEZIER_ABSOLUTE, "Bezier absolute");
		tmpMnemonicDescriptions.put(BEZIER_RELATIVE, "Bezier relative");
		tmpMnemonicDescriptions.put(CIRCLE, "Circle");
		tmpMnemonicDescriptions.put(PLOT_ABSOLUTE, "Plot absolute");
		tmpMnemonicDescriptions.put(PEN_DOWN, "Pen down");
		tmpMnemonicDescriptions.put(POLYLINE_ENCODED, "Polyline encoded");
		tmpMnemonicDescriptions.put(PLOT_RELATIVE, "Plot relative");
		tmpMnemonicDescriptions.put(PEN_UP, "Pen up");
		tmpMnemonicDescriptions.put(RELATIVE_ARC_THREE_POINTS, "Relative arc three points");

		/*
		 * Rectangles.
		 */
		tmpMnemonicDescriptions.put(EDGE_RECTANGLE_ABSOLUTE, "Edge rectangle absolute");
		tmpMnemonicDescriptions.put(EDGE_RECTANGLE_RELATIVE, "Edge rectangle relative");

		/*
		 * Wedges / polygons.
		 */
		tmpMnemonicDescriptions.put(EDGE_WEDGE, "Edge wedge");
		tmpMnemonicDescriptions.put(EDGE_POLYGON, "Edge polygon");
		tmpMnemonicDescriptions.put(FILL_POLYGON, "Fill polygon");
		tmpMnemonicDescriptions.put(POLYGON_MODE, "Polygon mode");
		tmpMnemonicDescriptions.put(FILL_RECTANGLE_ABSOLUTE, "Fill rectangle absolute");
		tmpMnemonicDescriptions.put(FILL_RECTANGLE_RELATIVE, "Fill rectangle relative");
		tmpMnemonicDescriptions.put(FILL_WEDGE, "Fill wedge");

		/*
		 * Define graphic elements.
		 */
		tmpMnemonicDescriptions.put(ANCHOR_CORNER, "Anchor corner");
		tmpMnemonicDescriptions.put(FILL_TYPE, "Fill type");
		tmpMnemonicDescriptions.put(LINE_ATTRIBUTES, "Line attributes");
		tmpMnemonicDescriptions.put(LINE_TYPE, "Line type");
		tmpMnemonicDescriptions.put(PEN_WIDTH, "Pen width");
		tmpMnemonicDescriptions.put(RASTER_FILL_DEFINITION, "Raster fill definition");
		tmpMnemonicDescriptions.put(SYMBOL_MODE, "Symbol mode");
		tmpMnemonicDescriptions.put(SELECT_PEN, "Select pen");
		tmpMnemonicDescriptions.put(SCREENED_VECTORS, "Screened vectors");
		tmpMnemonicDescriptions.put(TRANSPARENCY_MODE, "Transparency mode");
		tmpMnemonicDescriptions.put(USER_DEFINED_LINE_TYPE, "User-defined line type");
		tmpMnemonicDescriptions.put(PEN_WIDTH_UNIT_SELECTION, "Pen width unit selection");

		/*
		 * Character selection.
		 */
		tmpMnemonicDescriptions.put(ALTERNATE_FONT_DEFINITION, "Alternate font definition");
		tmpMnemonicDescriptions.put(CHARACTER_FILL_MODE, "Character fill mode");
		tmpMnemonicDescriptions.put(CHARACTER_PLOT, "Character plot");
		tmpMnemonicDescriptions.put(ABSOLUTE_LABEL_DIRECTION, "Absolute label direction");
		tmpMnemonicDescriptions.put(RELATIVE_LABEL_DIRECTION, "Relative label direction");
		tmpMnemonicDescriptions.put(DEFINE_LABEL_TERMINATOR, "Define label terminator");
		tmpMnemonicDescriptions.put(DEFINE_VARIABLE_TEXT_PATH, "Define variable text path");
		tmpMnemonicDescriptions.put(EXTRA_SPACE, "Extra space");
		tmpMnemonicDescriptions.put(SELECT_PRIMARY_FONT_ID, "Select primary font ID");
		tmpMnemonicDescriptions.put(SELECT_SECONDARY_FONT_ID, "Select secondary font ID");
		tmpMnemonicDescriptions.put(LABEL, "Label");
		tmpMnemonicDescriptions.put(LABEL_ORIGIN, "Label origin");
		tmpMnemonicDescriptions.put(LABEL_MODE, "Label mode");
		tmpMnemonicDescriptions.put(SELECT_ALTERNATE_FONT, "Select alternate font");
		tmpMnemonicDescriptions.put(SCALABLE_OR_BITMAP_FONTS, "Scalable or bitmap fonts");
		tmpMnemonicDescriptions.put(STANDARD_FONT_DEFINITION, "Standard font definition");
		tmpMnemonicDescriptions.put(ABSOLUTE_CHARACTER_SIZE, "Absolute character size");
		tmpMnemonicDescriptions.put(CHARACTER_SLANT, "Character slant");
		tmpMnemonicDescriptions.put(RELATIVE_CHARACTER_SIZE, "Relative character size");
		tmpMnemonicDescriptions.put(SELECT_STANDARD_FONT, "Select standard font");
		tmpMnemonicDescriptions.put(TRANSPARENT_DATA, "Transparent data");

		// Mirrors the standalone BEGIN_PLOT constant.
		tmpMnemonicDescriptions.put(BEGIN_PLOT, "Begin plot");

		// Descriptions for the five unheaded constants at the end of the declarations.
		tmpMnemonicDescriptions.put(MERGE_CONTROL, "Merge control");
		tmpMnemonicDescriptions.put(PIXEL_PLACEMENT, "Pixel placement");
		tmpMnemonicDescriptions.put(SET_COLOR_RANGE, "Set color range");
		tmpMnemonicDescriptions.put(NUMBER_OF_PENS, "Number of pens");
		tmpMnemonicDescriptions.put(PEN_COLOR_ASSIGNMENT, "Pen color assignment");

		// Once this view is stored, the temporary map has no other reference, so the contents stay
		// fixed and any put on the field throws UnsupportedOperationException.
		MNEMONIC_DESCRIPTIONS = Collections.unmodifiableMap(tmpMnemonicDescriptions);
	}

	/**
	 * A private constructor means no instances can be created, and no subclasses outside this
	 * class.
	 */
	private HPGLMnemonics()
	{
	}

	/**
	 * The lookup is exact and case-sensitive: "PA" gives "Plot absolute", while "pa", " PA", an
	 * unknown mnemonic or null gives null, so callers must handle a null result.
	 */
	public static String getDescription(String mnemonic)
	{
		return MNEMONIC_DESCRIPTIONS.get(mnemonic);
	}
}
