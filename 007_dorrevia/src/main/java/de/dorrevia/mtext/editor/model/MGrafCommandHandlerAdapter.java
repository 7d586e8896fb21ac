/*
 * Implements every MGrafCommandHandler callback with an empty body. A handler subclass can then
 * override only the commands it cares about, and all other MGRAF commands passed to it are
 * silently dropped.
 */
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

/**
 * No state is kept here, so subclasses that collect drawing data must hold their own fields.
 */
public class MGrafCommandHandlerAdapter implements MGrafCommandHandler {
    /**
     * Line attributes set here are discarded. A subclass that draws lines should override this
     * together with handleLineWidth, since handleLineWidth changes only the width after a full
     * attribute set.
     */
    @Override
    public void handleLineAttribute(final LineWidth lineWidth, final PenStyle style,
            final int colorIndex, final LineEnd lineEnd, final LineJoin lineJoin) {
    }

    @Override
    public void handleLineWidth(final LineWidth lineWidth) {
    }

    @Override
    public void handleFillAttribute(final BrushStyle brushStyle, final int colorIndex) {
    }

    @Override
    public void handleEllipse(final int x1, final int y1, final int x2, final int y2,
                              final int startAngle, final int endAngle, final String id) {
    }

    @Override
    public void handlePolyLineStart(final int x1, final int y1, final boolean filled, final String id) {
    }

    /**
     * The interface sends a polyline as one handlePolyLineStart followed by handlePolyLineNext
     * calls. A subclass building polylines needs both overridden, since each default ignores its
     * part.
     */
    @Override
    public void handlePolyLineNext(final int x1, final int y1, final boolean relative) {
    }

    @Override
    public void handleCharWindow(final int x1, final int y1, final int angle, final int width,
            final int height, final String id) {
    }

    @Override
    public void handleTextLine(final int style, final String string) {
    }

    @Override
    public void handleTextStartPosition(final TextStartPosition tsp) {
    }

    @Override
    public void handleRoundRectangle(final int x1, final int y1, final int x2, final int y2,
            final int radius, final String id) {
    }

    @Override
    public void handleFontName(final String mtextName, final String fontName) {
    }

    @Override
    public void handleTextWindow(final int x1, final int y1, final int width, final int height,
    		final int angle, final String id) {
    }

    /**
     * Group start and handleGroupEnd form a pair; a subclass that tracks nesting should override
     * both so that starts and ends stay balanced.
     */
    @Override
    public void handleGroupStart(final int groupStartX, final int groupStartY, final int groupSizeX,
            final int groupSizeY, final String id) {
    }

    @Override
    public void handleGroupEnd() {
    }

    @Override
    public void handleTextColor(final Color color) {
    }

    @Override
    public void handlePaletteColor(final int index, final Color color) {
    }

    @Override
    public void handleSymbol(final SymbolType symType, final int xc, final int yc,
            final int xhalf, final int yhalf) {
    }

    @Override
    public void handleObjectBorder(final boolean value) {
    }

    @Override
    public void handlePictureFrame() {
    }

    @Override
    public void handleCharacter(final char charNr) {
    }

    /**
     * The properties map is neither read nor kept, so nothing here depends on its keys.
     */
    @Override
    public void handleComb(final HashMap<String, Object> properties, final String id) {
    }
}
