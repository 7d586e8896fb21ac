package de.dorrevia.mtext.afpbox.goca;

/**
 * Class which contains all available GOCA orders.
 */
class GOCAOrders {

    /*
     * Segment Orders
     */
    /**
     * Used to indicate the beginning of a segment of a GOCA population
     */
    public static final int BEGIN_SEGMENT = 0x70;

    /**
     * Used to indicate the end of a GOCA segment.
     */
    public static final int END_SEGMENT = 0x71;

    /*
     * Galley or Prolog Orders
     */
    /**
     * A degenerate order that has no effect on the graphics environment.
     */
    public static final int NO_OPERATION = 0x00;

    /**
     * The comment order causes no action by the GOCA.
     */
    public static final int COMMENT = 0x01;

    /**
     * Establishes a related control information for the current GOCA segment.
     */
    public static final int SEGMENT_CHARACTERISTICS = 0x04;

    /**
     * Specifies the pattern set for subsequently specified at_current_position and at_given_position draws.
     */
    public static final int SET_PATTERN_SET = 0x08;

    /**
     * Selects the color values to be used for all subsequent GOCA draw orders. The specified color applies to lines,
     * characters, markers, images, and areas specified following this orders. The orders are used instead of the
     * {@link #SET_EXTENDED_COLOR} order.
     */
    public static final int SET_COLOR = 0x0A;

    /**
     * Specifies the foreground mix mode for the subsequently specified at_current_position and at_given_position draws.
     */
    public static final int SET_MIX = 0x0C;

    /**
     * Specifies the background mix mode for the subsequently specified at_current_position and at_given_position draws.
     */
    public static final int SET_BACKGROUND_MIX = 0x0D;

    /**
     * Specifies the fractional line width parameter for the subsequently specified at_current_position and
     * at_given_position draws.
     */
    public static final int SET_FRACTIONAL_LINE_WIDTH = 0x11;

    /**
     * Specifies the line type for subsequently specified at_current_position and at_given_position line draws.
     */
    public static final int SET_LINE_TYPE = 0x18;

    /**
     * Specifies the line width for subsequently specified at_current_position and at_given_position line draws.
     */
    public static final int SET_LINE_WIDTH = 0x19;

    /**
     * Specifies the line end characteristics for subsequently specified at_current_position and at_given_position line
     * draws.
     */
    public static final int SET_LINE_END = 0x1A;

    /**
     * Specifies the line join characteristics for subsequently specified at_current_position and at_given_position line
     * draws.
     */
    public static final int SET_LINE_JOIN = 0x1B;

    /**
     * Specifies the position of the current position for the next instance of a graphics object presented at the
     * current position.
     */
    public static final int SET_CURRENT_POSITION = 0x21;

    /**
     * Sets the parameters to be used to construct the next arc of a line that uses the partial_arc_at_current_position
     * order.
     */
    public static final int SET_ARC_PARAMETERS = 0x22;

    /**
     * Sets the values to be used for subsequent GOCA draw orders. The specified color applies to lines, characters,
     * markers, images, and areas specified following this orders. The orders are used instead of the {@link #SET_COLOR}
     * order.
     */
    public static final int SET_EXTENDED_COLOR = 0x26;

    /**
     * Selects the symbol set to be used for pattern fill in subsequent specified at_current_position and
     * at_given_position draws.
     */
    public static final int SET_PATTERN_SYMBOL = 0x28;

    /**
     * Selects the symbol set to be used for marker drawing in subsequent specified at_current_position and
     * at_given_position draws.
     */
    public static final int SET_MARKER_SYMBOL = 0x29;

    /**
     * Specifies the character cell measurements for subsequent text processing.
     */
    public static final int SET_CHARACTER_CELL = 0x33;

    /**
     * Specifies the character cell angles for subsequent text processing.
     */
    public static final int SET_CHARACTER_ANGLE = 0x34;

    /**
     * Defines the direction and mount of subscript and superscript shear of subsequent SBCS and DBCS data.
     */
    public static final int SET_CHARACTER_SHEAR = 0x35;

    /**
     * Specifies the marker cell dimensions for subsequent marker processing.
     */
    public static final int SET_MARKER_CELL = 0x37;

    /**
     * Specifies the character set to be used by the draw character orders for subsequent specified at_current_position
     * and at_given_position draws.
     */
    public static final int SET_CHARACTER_SET = 0x38;

    /**
     * Specifies the character precision for subsequent character processing.
     */
    public static final int SET_CHARACTER_PRECISION = 0x39;

    /**
     * Defines the starting and restarting directions for each character string that follows in the segment.
     */
    public static final int SET_CHARACTER_DIRECTION = 0x3A;

    /**
     * Specifies the marker precision for subsequent marker processing.
     */
    public static final int SET_MARKER_PRECISION = 0x3B;

    /**
     * Specifies the marker set to be used by the draw marker orders for subsequent specified at_current_position and
     * at_given_position draws.
     */
    public static final int SET_MARKER_SET = 0x3C;

    /**
     * Specifies the end of the GOCA prolog. The orders following a End Prolog order must not be prolog orders.
     */
    public static final int END_PROLOG = 0x3E;

    /*
     * Draw or Area Boundary Orders
     */
    /**
     * Specifies the end of an area or polygon boundary specification that was started using a previous area draw.
     */
    public static final int END_AREA = 0x60;

    /**
     * Specifies the beginning of an area or polygon boundary specification.
     */
    public static final int BEGIN_AREA = 0x68;

    /*
     * Device Dependent Orders
     */
    /**
     * Specifies a box that is drawn by a line at the current position. The box will be filled with the area fill color
     * in the foreground mix mode.
     */
    public static final int BOX_AT_CURRENT_POSITION = 0x80;

    /**
     * Specifies a polyline presentation to be presented, starting at the current position.
     */
    public static final int LINE_AT_CURRENT_POSITION = 0x81;

    /**
     * Specifies one marker to be presented at each of the vertices of a polyline starting at the current position.
     */
    public static final int MARKER_AT_CURRENT_POSITION = 0x82;

    /**
     * Specifies one line of text to be presented using the current value of the Start_Pos_Y coordinate value, starting
     * at the current position.
     */
    public static final int CHARACTER_STRING_AT_CURRENT_POSITION = 0x83;

    /**
     * Specifies a polyline presentation to be presented, starting at the current position.
     */
    public static final int FILLET_AT_CURRENT_POSITION = 0x85;

    /**
     * Specifies the drawing of an ellipse or a circle that starts at the current position to the current position.
     */
    public static final int FULL_ARC_AT_CURRENT_POSITION = 0x87;

    /**
     * Used to transfer image data starting from the current drawing position.
     */
    public static final int BEGIN_IMAGE_AT_CURRENT_POSITION = 0x91;

    /**
     * Used to supply the image data to be drawn, starting at the current position for the next image.
     */
    public static final int IMAGE_DATA = 0x92;

    /**
     * Used to terminate the transfer of image data at the current position.
     */
    public static final int END_IMAGE = 0x93;

    /**
     * Specifies a line to be drawn by the shortest distance from the current position to a specified destination.
     */
    public static final int RELATIVE_LINE_AT_CURRENT_POSITION = 0xA1;

    /**
     * Specifies the drawing of an ellipse or a circle that starts at the current position to a position specified in a
     * previous configuration order.
     */
    public static final int PARTIAL_ARC_AT_CURRENT_POSITION = 0xA3;

    /**
     * Used to draw a single Bezier curve starting at the current position.
     */
    public static final int CUBIC_BEZIER_CURVE_AT_CURRENT_POSITION = 0xA5;

    /**
     * Specifies the color values to be used for all subsequent GOCA process color draw orders. The specified color
     * applies to lines, characters, markers, images, and areas specified following this order.
     */
    public static final int SET_PROCESS_COLOR = 0xB2;

    /**
     * Specifies a box that is drawn by a line, starting at a given position.
     */
    public static final int BOX_AT_GIVEN_POSITION = 0xC0;

    /**
     * Specifies a polyline presentation to be presented, starting at a given position.
     */
    public static final int LINE_AT_GIVEN_POSITION = 0xC1;

    /**
     * Specifies one marker to be presented at each of the vertices in the triplet data of a line string, starting at a
     * given coordinate position.
     */
    public static final int MARKER_AT_GIVEN_POSITION = 0xC2;

    /**
     * Specifies one line of text to be presented starting at a given coordinate position.
     */
    public static final int CHARACTER_STRING_AT_GIVEN_POSITION = 0xC3;

    /**
     * Specifies a polyline presentation to be presented, starting at a given position.
     */
    public static final int FILLET_AT_GIVEN_POSITION = 0xC5;

    /**
     * Specifies the drawing of an ellipse or a circle that starts at a given position to a position specified in a
     * previous configuration order.
     */
    public static final int FULL_ARC_AT_GIVEN_POSITION = 0xC7;

    /**
     * Used to transfer image data starting from a given position.
     */
    public static final int BEGIN_IMAGE_AT_GIVEN_POSITION = 0xD1;

    /**
     * Specifies a line to be drawn by the shortest distance from a given position to a specified destination.
     */
    public static final int RELATIVE_LINE_AT_GIVEN_POSITION = 0xE1;

    /**
     * Specifies the drawing of an ellipse or a circle that starts at a given position to a position specified in a
     * previous configuration order.
     */
    public static final int PARTIAL_ARC_AT_GIVEN_POSITION = 0xE3;

    /**
     * Used to draw a single Bezier curve starting at a given position.
     */
    public static final int CUBIC_BEZIER_CURVE_AT_GIVEN_POSITION = 0xE5;

    /**
     * Never instantiated instance.
     */
    private GOCAOrders() {
        // empty.
    }
}
