/*
 * Presents a FOP IFPainter as the editor's Device so that line drawing can be replayed onto
 * intermediate-format output. Only the drawLine overloads, a few twips conversions, getPainter and
 * some fixed-answer settings do work; the rest throw UnsupportedOperationException, so callers
 * must stick to lines. Every drawLine overload ends in the eight-argument form. That form converts
 * the coordinates and the width through UnitConvert.viewLengthToArea, then fills an upright bar or
 * hands a horizontal rule to the painter. The painter passed to the constructor is the only field.
 */
package de.dorrevia.mtext.format.intermediate;

import de.dorrevia.mtext.editor.device.BrushStyle;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.ImageData;
import de.dorrevia.mtext.editor.device.LineEnd;
import de.dorrevia.mtext.editor.device.LineJoin;
import de.dorrevia.mtext.editor.device.LineWidth;
import de.dorrevia.mtext.editor.device.PaintListener;
import de.dorrevia.mtext.editor.device.PenStyle;
import de.dorrevia.mtext.editor.device.RenderableLetter;
import de.dorrevia.mtext.editor.device.ScreenDeviceListener;
import de.dorrevia.mtext.editor.device.java2d.ImageRendererNotAvailableException;
import de.dorrevia.mtext.editor.device.swing.SwingDeviceUtil;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.graf.SymbolType;
import de.dorrevia.mtext.editor.model.graf.TextStartPosition;
import de.dorrevia.mtext.format.util.UnitConvert;
import de.dorrevia.mtext.util.debug.Debug;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.PathIterator;

import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFPainter;
import org.apache.fop.traits.RuleStyle;

public class IFPainterDevice implements Device {
    /**
     * Target for all output; it is set once in the constructor and is what getPainter returns.
     */
    private final IFPainter mIFPainter;

    public IFPainterDevice(IFPainter ifPainter) {
        mIFPainter = ifPainter;
    }

    @Override
    public void addPaintListener(PaintListener paintListener) {
        // Listener registration is rejected with UnsupportedOperationException, as most methods
        // here are, so a caller that needs listeners finds out at the first call instead of having
        // them silently dropped.
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void addScreenDeviceListener(ScreenDeviceListener listener) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public int deviceToTwipsX(double value) {
        // Device-to-twips conversion works only for Y lengths (deviceToTwipsYDif); the X variants
        // and the absolute Y variant throw.
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public int deviceToTwipsXDif(double value) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public int deviceToTwipsY(double value) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    /**
     * The inverse of twipsToDeviceYDifInt. The value is cast to int, so any fractional part is
     * dropped toward zero.
     */
    @Override
    public int deviceToTwipsYDif(double value) {
        return UnitConvert.areaLengthToView((int)value);
    }

    @Override
    public void dispose() {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void drawArc(Color lineColor, int x, int y, int width, int height, float startAngle, float arcAngle) {
        // Arcs, ellipses, the caret and highlight rectangles are not drawn by this device; every
        // overload throws.
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void drawArc(Color lineColor, PenStyle penStyle, LineWidth lineWidth, int x, int y, int width, int height, float startAngle, float arcAngle) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void drawArc(Color lineColor, PenStyle penStyle, LineWidth lineWidth, LineEnd lineEnd, LineJoin lineJoin, int x, int y, int width, int height, float startAngle, float arcAngle) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void drawCaret(int x, int y, int width, int height, Color fillColor) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void drawEllipse(Color lineColor, int x, int y, int width, int height) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void drawEllipse(Color lineColor, PenStyle penStyle, LineWidth lineWidth, int x, int y, int width, int height) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void drawEllipse(Color lineColor, PenStyle penStyle, LineWidth lineWidth, LineEnd lineEnd, int x, int y, int width, int height) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void drawEllipse(Color lineColor, int x, int y, int width, int height, boolean clearRect) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void drawHighlightRectangle(Color rectangleColor, int x, int y, int width, int height) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void drawImage(int x, int y, int width, int height, int transparencyPercentage, ImageData imageData) throws ImageRendererNotAvailableException {
        // Images are not forwarded to the painter; this throws UnsupportedOperationException,
        // never the declared ImageRendererNotAvailableException.
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void drawLetter(int x, int y, Color color, RenderableLetter letter) {
        // Text is not rendered through this device, whether as single letters, combining letters
        // or strings.
        throw new UnsupportedOperationException("Unsupported operation.");
    }   @Override
    public void drawCombiningLetter(int xPrevious, char charPrevious, int x, int y, Color color, RenderableLetter letter) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void drawLine(Color lineColor, int x1, int y1, int x2, int y2) {
        // Defaults to a solid pen and a LineWidth of 1, which drawLine later converts like any
        // other twips length.
        drawLine(lineColor, new LineWidth(1), PenStyle.PS_SOLID, x1, y1, x2, y2);
    }

    @Override
    public void drawLine(Color lineColor, int x1, int y1, int x2, int y2, boolean resetOriginOnColorChange) {
        // Passes the caller's flag through unchanged to the eight-argument form.
        drawLine(lineColor, new LineWidth(1), PenStyle.PS_SOLID, x1, y1, x2, y2, resetOriginOnColorChange);
    }

    @Override
    public void drawLine(Color lineColor, LineWidth lineWidth, PenStyle ps, int x1, int y1, int x2, int y2) {
        // Fills in true for resetOriginOnColorChange, so every drawLine overload ends in the same
        // eight-argument method.
        drawLine(lineColor, lineWidth, ps, x1, y1, x2, y2, true);
    }

    /**
     * Maps a pen style id to the FOP rule style used for horizontal lines: 0 solid, 1 dotted, 2
     * dashed, 3 groove, 99 none. A null pen or any other id yields null, which is handed to
     * IFPainter.drawLine as is.
     */
    private RuleStyle getRuleStyle(PenStyle ps)
    {
        if (ps == null)
            return null;
        switch(ps.getId())
        {
            case 2 :
                return RuleStyle.DASHED;
            case 1 :
                return RuleStyle.DOTTED;
            case 3 :
                return RuleStyle.GROOVE;
            case 0 :
                return RuleStyle.SOLID;
            case 99 :
                return RuleStyle.NONE;
        }
        return null;
    }

    @Override
    public void drawLine(Color lineColor, LineWidth lineWidth, PenStyle ps, int x1, int y1, int x2, int y2, boolean resetOriginOnColorChange) {
        // Endpoints go through the Dif converters rather than twipsToDeviceX/Y, which throw here.
        // The coordinates are therefore scaled with no origin shift: each becomes viewLengthToArea
        // of its twips value.
        x1 = twipsToDeviceXDifInt(x1);
        x2 = twipsToDeviceXDifInt(x2);

        y1 = twipsToDeviceYDifInt(y1);
        y2 = twipsToDeviceYDifInt(y2);

        // The width uses the X converter for both orientations. A null lineWidth throws
        // NullPointerException here, before anything is drawn.
        int lw = twipsToDeviceXInt(lineWidth.getLineWidth());
        // Half the width, rounded down by integer division, centres the bar on x1. For example,
        // width 5 gives offset 2, so the rectangle spans from x1-2 up to, but not including, x1+3;
        // width 1 gives offset 0.
        int offset = lw / 2;
        try
        {
            // Any difference in y makes the line an upright filled bar at x1 with the converted
            // width. In that branch x2 is not consulted, and the height is y2 - y1 as given, so y1
            // is taken as the top end. Equal y values go instead to IFPainter.drawLine with the
            // converted width, colour and rule style.
            if (y1 != y2)
            {
                Rectangle rect = new Rectangle(x1-offset, y1, lw, y2-y1);
                // Filled through getPainter() rather than the field, so a subclass overriding
                // getPainter changes where bars go but not where horizontal rules go.
                getPainter().fillRect(rect, SwingDeviceUtil.colorToAwtColor(lineColor));
            }
            else
                mIFPainter.drawLine(new Point(x1, y1), new Point(x2, y2), lw, SwingDeviceUtil.colorToAwtColor(lineColor), getRuleStyle(ps));
        } catch (IFException ifException) {
            // A painter failure is reported and swallowed, so the caller returns normally and only
            // that one line is missing from the output.
            Debug.reportException("Error drawing line", ifException);
        }
    }

    @Override
    public void drawPolygon(Color lineColor, int[] x, int[] y) {
        // Polygons, polylines, rectangles, symbols and shapes are all rejected; only lines reach
        // the painter.
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void drawPolygon(Color lineColor, int[] x, int[] y, boolean clearRect) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void drawPolygon(Color lineColor, PenStyle penStyle, LineWidth lineWidth, int[] x, int[] y) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void drawPolygon(Color lineColor, PenStyle penStyle, LineWidth lineWidth, LineEnd lineEnd, LineJoin lineJoin, int[] x, int[] y) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void drawPolyline(Color lineColor, int[] x, int[] y) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void drawPolyline(Color lineColor, PenStyle penStyle, LineWidth lineWidth, int[] x, int[] y) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void drawPolyline(Color lineColor, PenStyle penStyle, LineWidth lineWidth, LineEnd lineEnd, LineJoin lineJoin, int[] x, int[] y) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void drawRectangle(Color lineColor, int x, int y, int width, int height) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void drawRectangle(Color lineColor, PenStyle penStyle, LineWidth lineWidth, int x, int y, int width, int height) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void drawRectangle(Color lineColor, PenStyle penStyle, LineWidth lineWidth, LineEnd lineEnd, LineJoin lineJoin, int x, int y, int width, int height) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void drawRoundRectangle(Color lineColor, PenStyle penStyle, LineWidth lineWidth, int x, int y, int width, int height, int radius) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void drawRoundRectangle(Color lineColor, PenStyle penStyle, LineWidth lineWidth, LineEnd lineEnd, int x, int y, int width, int height, int radius) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void drawSelectionRectangle(int x, int y, int width, int height) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void drawSpellLine(Color lineColor, int x, int xEnd, int y) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void drawString(int x, int y, int width, int height, TextStartPosition tsp, int baselinePosition, int characterSpacing, FontData fontData, String[] lines) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void drawString(int x, int y, int width, int height, TextStartPosition tsp, int baselinePosition, int characterSpacing, FontData fontData, String[] lines, de.dorrevia.mtext.editor.device.Rectangle clippingRectangle) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void drawSymbol(Color fillColor, PenStyle penStyle, LineWidth lineWidth, SymbolType symbolType, int x, int y, int width, int height) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void fillArc(Color fillColor, BrushStyle brushStyle, int x, int y, int width, int height, float startAngle, float arcAngle) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void fillEllipse(Color fillColor, BrushStyle brushStyle, int x, int y, int width, int height) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void fillEllipse(Color fillColor, BrushStyle brushStyle, int x, int y, int width, int height, boolean clearRect) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void fillPolygon(Color fillColor, int[] x, int[] y) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void fillPolygon(Color fillColor, BrushStyle brushStyle, int[] x, int[] y) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void fillPolygon(Color fillColor, BrushStyle brushStyle, int[] x, int[] y, boolean clearRect) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void fillShape(Color fillColor, BrushStyle brushStyle, PathIterator path) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void drawShape(Color fillColor, PenStyle penStyle, LineWidth lineWidth, PathIterator path) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void fillRectangle(Color fillColor, BrushStyle brushStyle, int x, int y, int width, int height) {
        // Even solid rectangles are refused; the only filled rectangles this device emits come
        // from vertical lines in drawLine.
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void fillRectangleSolid(Color fillColor, int x, int y, int width, int height) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void fillRoundRectangle(Color fillColor, BrushStyle brushStyle, int x, int y, int width, int height, int radius) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void fillSymbol(Color fillColor, BrushStyle brushStyle, SymbolType symbolType, int x, int y, int width, int height) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public int getVisibleHeight() {
        // Queries for the visible area, zoom and printer status have no answer here and throw.
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public int getVisibleWidth() {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public double getZoom() {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public boolean isPrinter() {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void removePaintListener(PaintListener paintListener) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void removeScreenDeviceListener(ScreenDeviceListener listener) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void repaint() {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void repaint(int x, int y, int width, int height) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void repaintCaret(int x, int y, int width, int height) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void setClipRect(int x, int y, int width, int height) {
        // Clipping is unsupported; setClipRect throws, and so do pushClipRect and popClipRect
        // further down.
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void setZoom(double zoom) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public double twipsToDeviceX(int value) {
        // Absolute conversions throw; only the Dif and Int forms below are available.
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public double twipsToDeviceXDif(int value) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public int twipsToDeviceXDifInt(int value) {
        // X lengths and X positions use the same conversion, so twipsToDeviceXDifInt and
        // twipsToDeviceXInt always agree for the same input.
        return UnitConvert.viewLengthToArea(value);
    }

    @Override
    public int twipsToDeviceXInt(int value) {
        return UnitConvert.viewLengthToArea(value);
    }

    @Override
    public double twipsToDeviceY(int value) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public double twipsToDeviceYDif(int value) {
        // Returns a double, but the value is the int from viewLengthToArea widened. It never has a
        // fractional part and equals twipsToDeviceYDifInt for the same input.
        return UnitConvert.viewLengthToArea(value);
    }

    @Override
    public int twipsToDeviceYDifInt(int value) {
        return UnitConvert.viewLengthToArea(value);
    }

    @Override
    public int twipsToDeviceYInt(int value) {
        // The absolute Y int conversion throws even though the Y length forms work; drawLine
        // relies on the Dif form for its y coordinates.
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    public IFPainter getPainter() {
        // Exposes the constructor's painter; drawLine's vertical branch reaches the painter
        // through this method.
        return mIFPainter;
    }

    @Override
    public boolean isBlendingImages() {
        // Image blending is rejected for both reading and setting, matching drawImage.
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void setBlendingImages(boolean blendingImages) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    /**
     * The document width is accepted and ignored, so callers can set it without failing.
     */
    @Override
    public void setDocumentWidth(int documentWidth) {
    }

    @Override
    public int getLeftShiftTwips() {
        // No horizontal shift is applied; drawLine adds no offset when it converts coordinates.
        return 0;
    }

    @Override
    public void pushClipRect(int x, int y, int width, int height) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void popClipRect() {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public Align getHorizontalAlign() {
        // Alignment is always LEFT, and setHorizontalAlign below ignores its argument, so the
        // value never changes.
        return Align.LEFT;
    }

    @Override
    public void setHorizontalAlign(Align align) {
    }
}
