package de.dorrevia.mtext.editor.device;

import de.dorrevia.mtext.editor.device.java2d.ImageRendererNotAvailableException;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.graf.SymbolType;
import de.dorrevia.mtext.editor.model.graf.TextStartPosition;

import java.awt.geom.PathIterator;

/**
 * Drawing routines take their x positions in twips, since getLeftShiftTwips adds twips to the
 * x-parameter. The conversion methods below translate between twips and device units.
 */
public interface Device {
	
	/** push new clip rectangle onto clip rectangle
	 * the new clip rectangle is the intersection of all clip devices
	 */
	void pushClipRect(int x, int y, int width, int height);
	/** remove clip rectangle from clip devices */
	void popClipRect();
	void setClipRect(int x, int y, int width, int height);
	
	/**
	 * The Int variants return whole device units; the double variants below keep the fraction.
	 */
	int twipsToDeviceXInt(int x);
	int twipsToDeviceYInt(int y);
	int twipsToDeviceXDifInt(int dXTwips);
	int twipsToDeviceYDifInt(int dYTwips);
	
	double twipsToDeviceX(int x);
	double twipsToDeviceY(int y);
	double twipsToDeviceXDif(int dXTwips);
	double twipsToDeviceYDif(int dYTwips);
	
	/**
	 * Results come back as int twips, so fractions are lost and a round trip from twips to device
	 * and back need not give the starting value.
	 */
	int deviceToTwipsX(double xDevice);
	int deviceToTwipsY(double yDevice);
	int deviceToTwipsXDif(double dXDevice);
	int deviceToTwipsYDif(double dYDevice);
	
	void drawLetter(int xText, int yText, Color backgroundColor, RenderableLetter letter);
    void drawCombiningLetter(int xText, char c, int yText, int i, Color backgroundColor,
            RenderableLetter letter);
    
    void drawString(int xText, int yText, int width, int lineHeight, TextStartPosition pos, int totalLines,
     		int renderLines, FontData font, String text[]);
    /**
     * Same as the overload above, with an additional paintArea rectangle.
     */
    void drawString(int xText, int yText, int width, int lineHeight, TextStartPosition pos, int totalLines,
     		int renderLines, FontData font, String text[], Rectangle paintArea);
    
	/** draw a line 
	 * drawLine draws a line that may not match device pixels. With respect to device, it is drawn thin,
	 * because we do not now anything about its orientation
	 */
	void drawLine(Color lineColor, int x1, int y1, int x2, int y2);
	/** draw a vertical or horizontal line 
	 * In contrast to drawLine, the line is drawn explicitly as vertical or horizontal line, that means it should be 
	 * thick as defined by lineWidth 
	 */
	void drawLine(Color lineColor, LineWidth lineWidth, PenStyle penStyle, int x, int y, int width, int height, boolean isVertical);
	void drawLine(Color lineColor, int x, int y, int width, int height, boolean isVertical);
	/**
	 * A two-point line with explicit width and pen style. This differs from the thin two-point
	 * drawLine and from the vertical/horizontal overloads.
	 */
	void drawLine(Color lineColor, LineWidth lineWidth, PenStyle penStyle, int x1, int y1, int x2, int y2);
	/**
	 * Only x2 is given and no y2, so the spell line always runs horizontally at y1.
	 */
	void drawSpellLine(Color lineColor, int x1, int y1, int x2);
	/** draw the caret 
	 * the caret is filled with the specified color, the alternating color is the contrast color to the 
	 * over alternating color 
	 */
	void drawCaret(int x, int y, int width, int height, Color alternatingColor);
	
	/**
	 * The selection rectangle takes no color parameter; the highlight rectangle below gets its
	 * color from the caller.
	 */
	void drawSelectionRectangle(int x, int y, int width, int height);
	void drawHighlightRectangle(Color highlightColor, int x, int y, int width, int height);
	
	/**
	 * x and y hold the vertex coordinates pairwise, so both arrays describe the same points and
	 * need the same length.
	 */
	void drawPolygon(Color color, int x[], int y[]);
	void drawPolygon(Color color, int x[], int y[], boolean isClosed);
	void drawPolygon(Color color, PenStyle penStyle, LineWidth width, int x[], int y[]);
	void drawPolygon(Color color, PenStyle penStyle, LineWidth width,
            LineEnd lineEnd, LineJoin lineJoin, int x[], int y[]);
	void fillPolygon(Color color, int x[], int y[]);
	void fillPolygon(Color color, BrushStyle style, int x[], int y[]);
	void fillPolygon(Color color, BrushStyle style, int x[], int y[], boolean counterClockwise);
	void drawPolyline(Color color, PenStyle penStyle, LineWidth width,
			int x[], int y[]);
	void drawPolyline(Color color, PenStyle penStyle, LineWidth width,
			LineEnd lineEnd, LineJoin lineJoin, int x[], int y[]);
    void drawPolyline(Color color, int[] xPoints, int[] yPoints);
	
	void drawRectangle(Color color, int x, int y, int width, int height);
	void drawRectangle(Color color, PenStyle penStyle, LineWidth width,
			int x, int y, int rectWidth, int rectHeight);
	void drawRectangle(Color color, PenStyle penStyle, LineWidth width,
			LineEnd lineEnd, LineJoin lineJoin, int x, int y, int rectWidth, int rectHeight);
    void fillRectangle(Color color, BrushStyle brushStyle, int x, int y, int width, int height);
    void fillRectangleSolid(Color fillColor, int x, int y, int width, int height);

	void drawRoundRectangle(Color color, PenStyle penStyle, LineWidth width, int x, int y, int rectWidth,
		 	int rectHeight, int arcSize);
	void drawRoundRectangle(Color color, PenStyle penStyle, LineWidth lineWidth, LineEnd lineEnd, int x, int y, int width, int height, int arcSize);
    void fillRoundRectangle(Color color, BrushStyle brushStyle, int x, int y, int width, int height, int arcSize);
	
	void drawEllipse(Color color, int x, int y, int width, int height);
    void drawEllipse(Color color, int x, int y, int width, int height, boolean fill);
    void drawEllipse(Color color, PenStyle penStyle, LineWidth width, int x, int y, int ellipseWidth, int ellipseHeight);
    void drawEllipse(Color color, PenStyle penStyle, LineWidth width, LineEnd lineEnd, int x, int y, int ellipseWidth, int ellipseHeight);
    void fillEllipse(Color color, BrushStyle brushStyle, int x, int y, int width, int height);
    void fillEllipse(Color color, BrushStyle brushStyle, int x, int y, int width, int height, boolean filled);

	void drawArc(Color color, int x, int y, int arcWidth, int arcHeight,
			float angleStart, float angleExtent);
	void drawArc(Color color, PenStyle penStyle, LineWidth width, int x, int y, int arcWidth, int arcHeight, 
			float angleStart, float angleExtent);
	void drawArc(Color color, PenStyle penStyle, LineWidth width, LineEnd lineEnd, LineJoin lineJoin, 
            int x, int y, int arcWidth, int arcHeight, float angleStart, float angleExtent);
	public void fillArc(Color color, BrushStyle brushStyle, int x, int y, int width, int height,
            float angleStart, float angleExtent);
    void drawShape(Color color, PenStyle penStyle, LineWidth lineWidth, PathIterator pathIterator);
    public void fillShape(Color color, BrushStyle brushStyle, PathIterator pathIterator);
		
	void drawSymbol(Color color, PenStyle penStyle, LineWidth lineWidth, 
			SymbolType symbolType, int x, int y, int width, int height);
	void fillSymbol(Color color, BrushStyle brushStyle, SymbolType symbolType, 
			int x, int y, int width, int height);

	/**
	 * Declares ImageRendererNotAvailableException, which callers must catch or pass on.
	 */
	void drawImage(int x, int y, int width, int height, int xOffset, ImageData imageData) throws ImageRendererNotAvailableException;
	
	/**
	 * Lets shared painting code tell printers from screens. For example, getLeftShiftTwips differs
	 * between the two.
	 */
	boolean isPrinter();
	double getZoom();
	void setZoom(double zoom);
	
	int getVisibleWidth();
	int getVisibleHeight();
	
	/** render all device data */
	void repaint();
	/** render all data in the given range including device data */
	void repaint(int x, int y, int width, int height);
    /** repaint caret */
    void repaintCaret(int x, int y, int width, int height);
    
	void addPaintListener(PaintListener listener);
    void removePaintListener(PaintListener listener);
	void addScreenDeviceListener(ScreenDeviceListener listener);
    void removeScreenDeviceListener(ScreenDeviceListener listener);

    /** dispose all operating system resources */
    void dispose();
    
    /**
     * Reads the flag set by setBlendingImages below: true draws transparent backgrounds, false
     * draws opaque ones.
     */
    boolean isBlendingImages();
    /** define if images are to be drawn with transparent (true) or opaque (false) background */
    void setBlendingImages(boolean blending);
    
    /** set document width for determination of horizontal align */
    void setDocumentWidth(int documentWidth);
    
    /** get additional twips for paint offset 
     * the value depends on class implementation and printer vs screen device type
     * the only correct behavior is adding them to the x-parameter of drawing routines 
     */
    int getLeftShiftTwips();
    
    /** enum for horizontal alignment */
    public static enum Align {
    	LEFT, /* left screen alignment */
    	LEFT_HALF, /* quarter alignment */
    	CENTER, /* center on viewport width */
    	RIGHT, /* right alignment */
    };
    
    /**
     * Alignment depends on the width given to setDocumentWidth, so set that width for the
     * alignment to take effect.
     */
    void setHorizontalAlign(Align align);
    Align getHorizontalAlign();
}
