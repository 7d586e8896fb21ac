package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.BrushStyle;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.LineEnd;
import de.dorrevia.mtext.editor.device.LineJoin;
import de.dorrevia.mtext.editor.device.LineWidth;
import de.dorrevia.mtext.editor.device.PenStyle;
import de.dorrevia.mtext.editor.model.graf.SymbolType;
import de.dorrevia.mtext.editor.model.graf.TextStartPosition;

import java.util.HashMap;

/** Implemented by every class that wants to be informed about the MGrafCommand
  * identified by the MGraf decoder class. */
public interface MGrafCommandHandler {
    /** Sets the line attributes. */
    public void handleLineAttribute(final LineWidth lineWidth, final PenStyle style, final int colorIndex,
            final LineEnd lineEnd, final LineJoin lineJoin);

    /** Changes only the line width. */
    public void handleLineWidth(final LineWidth lineWidth);

    /** Sets the fill attributes. */
    public void handleFillAttribute(final BrushStyle brushStyle, final int colorIndex);

    /** Handles an ellipse or an arc of an ellipse. */
    public void handleEllipse(final int x1, final int y1, final int x2, final int y2,
            final int startAngle, final int endAngle, final String id);

    /** Start of a poly line. */
    public void handlePolyLineStart(final int x1, final int y1, final boolean filled, final String id);

    /** Next point of a poly line. */
    public void handlePolyLineNext(final int x1, final int y1, final boolean relative);

    /** Handles the TCW command. */
    public void handleCharWindow(final int x1, final int y1, final int angle, final int width, final int height, final String id);

    /** Handles a line of text. */
    public void handleTextLine(final int style, final  String string);

    /**
     * Receives the text start position as one object rather than as separate coordinates.
     */
    public void handleTextStartPosition(final TextStartPosition tsp);

    /** Handles a rounded rectangle. */
    public void handleRoundRectangle(final int x1, final int y1, final int x2, final int y2,
            final int radius, final String id);

    /** Assigns a font name to an MText font name. */
    public void handleFontName(final String mtextName, final String fontName);

    /** Handles the TXW command. */
    public void handleTextWindow(final int x1, final int y1, final int width, final int height,
    		final int angle, final String id);

    /** Start of a grouping command like .BCF. */
    public void handleGroupStart(final int groupStartX, final int groupStartY, final int groupSizeX,
            final int groupSizeY, final String id);

    /** End of a grouping command like .ECF. */
    public void handleGroupEnd();

    /** Sets the current text color. */
    public void handleTextColor(final Color color);

    /** Sets the color at the specified index of the color palette. */
    public void handlePaletteColor(final int index, final Color color);

    /** Symbol at the center point with the given half extents. */
    public void handleSymbol(final SymbolType symType, final int xc, final int yc,
            final int xhalf, final int yhalf);

    /** Enables or disables the object border. */
    public void handleObjectBorder(final boolean value);

    /**
     * Takes no arguments, so only the occurrence of a picture frame is reported.
     */
    public void handlePictureFrame();

    /** Written out logical character. */
    public void handleCharacter(final char charNr);

    /**
     * Properties arrive as a name-to-value map with untyped values, so an implementation must cast
     * each value it reads.
     */
    public void handleComb(final HashMap<String, Object> properties, final String id);
}
