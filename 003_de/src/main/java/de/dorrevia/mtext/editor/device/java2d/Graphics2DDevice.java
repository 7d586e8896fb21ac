package de.dorrevia.mtext.editor.device.java2d;

import de.dorrevia.mtext.editor.device.BrushStyle;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.DeviceImageRenderer;
import de.dorrevia.mtext.editor.device.ImageData;
import de.dorrevia.mtext.editor.device.LineEnd;
import de.dorrevia.mtext.editor.device.LineJoin;
import de.dorrevia.mtext.editor.device.LineWidth;
import de.dorrevia.mtext.editor.device.PaintListener;
import de.dorrevia.mtext.editor.device.PenStyle;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.device.RenderableLetter;
import de.dorrevia.mtext.editor.device.ScreenDeviceListener;
import de.dorrevia.mtext.editor.device.swing.SwingDeviceUtil;
import de.dorrevia.mtext.editor.device.swing.SwingGraphicsPaintFactory;
import de.dorrevia.mtext.editor.device.swing.SwingGraphicsStrokeFactory;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.Letter;
import de.dorrevia.mtext.editor.model.RasterImageData;
import de.dorrevia.mtext.editor.model.graf.SymbolType;
import de.dorrevia.mtext.editor.model.graf.TextStartPosition;
import de.dorrevia.mtext.format.font.EnhancedFontMetrics;
import de.dorrevia.mtext.format.font.FontAdapterHelper;
import de.dorrevia.mtext.format.render.ComposedGlyphHelper;
import de.dorrevia.mtext.format.util.DrawImageUtil;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.gui.PleaseWaitWithTimeFrame;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.font.TextAttribute;
import java.awt.font.TransformAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.RenderedImage;
import java.lang.reflect.Field;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.swing.JPanel;
import javax.swing.UIManager;

import org.apache.fop.image.FontInfoContainer;

/**
 * Swing panel that implements Device by drawing on the Graphics2D handed to paint. Model
 * coordinates are twips, converted by the abstract twipsToDevice methods. Drawing calls are valid
 * only after setGraphics has set mGraphics2D.
 */
public abstract class Graphics2DDevice extends JPanel implements Device, IGraphics {
    /**
     * Current graphics instance.
     */
    protected Graphics2D mGraphics2D;

    /**
     * Current font.
     */
    FontData mCurrentFont;

    /**
     * Current font color.
     */
    Color mCurrentFontColor;

    /**
     * Current anti aliasing state.
     */
    boolean mAntiAliasingState = false;

    private Align mHorizontalAlign = Align.CENTER;

    private final ArrayList mPaintListeners = new ArrayList();

    private final ArrayList mScreenDeviceListeners = new ArrayList();

    private Stack<Shape> mLastClipStack;

    private ComponentListener mComponentListener;

    private final java.awt.Color mCaretColor;

    private final java.awt.Color mInvertedCaretColor;

    private boolean mMissingCharCheckEnabled = true;

    private Character mReplacementChar = null;

    private FontInfoContainer mFontInfoContainer = null;

    /**
     * Stroke used for drawing the cursor when it is not in selection text mode.
     */
    private static final Stroke SIMPLE_SOLID_STROKE = SwingGraphicsStrokeFactory.createStroke(PenStyle.PS_SOLID,
            new LineWidth(1) {
                // The cursor stroke is never thinner than 1 point. It is built with a fixed scale
                // factor of 1, so zoom does not change it.
                @Override
                public float getPointWidth() {
                    float result = super.getPointWidth();
                    if (result < 1) {
                        return 1;
                    } // if
                    return result;
                } // getPointWidth
            }, 1);

    /**
     * Stroke used for drawing the cursor when it is in selection text mode.
     */
    private static final Stroke DOUBLE_SOLID_STROKE = SwingGraphicsStrokeFactory.createStroke(PenStyle.PS_SOLID,
            new LineWidth(3) {
                // The selection-mode cursor stroke is never thinner than 2.5 points.
                @Override
                public float getPointWidth() {
                    float result = super.getPointWidth();
                    if (result < 2.5f) {
                        return 2.5f;
                    } // if
                    return result;
                } // getPointWidth
            }, 1);

    /**
     * The renderer for images to be rendered.
     */
    private ImageRenderer mImageRenderer;

    /**
     * Currently selected text antialiasing method.
     */
    private TextAntialiasingMethod mTextAntialisingMethod;

    /**
     * Java2D specific font manager.
     */
    private final Java2DFontManager mJava2DFontManager;

    /**
     * Creates a new Graphics2DDevice instance.
     *
     * @param java2DFontManager The font manager used to create the fonts of this device.
     */
    public Graphics2DDevice(Java2DFontManager java2DFontManager) {
        // The caret colors are read from the look and feel once, at construction time.
        mCaretColor = UIManager.getDefaults().getColor("FormattedTextField.caretForeground");
        mInvertedCaretColor = UIManager.getDefaults().getColor("FormattedTextField.background");
        setTextAntialisingMethod(TextAntialiasingMethod.lcd_hrgb);
        mJava2DFontManager = java2DFontManager;

    } // Graphics2DDevice

    public FontInfoContainer getFontInfoContainer() {
        return mFontInfoContainer;
    } // getFontInfoContainer

    public void setFontInfoContainer(FontInfoContainer fontInfos) {
        mFontInfoContainer = fontInfos;
    } // setFontInfoContainer

    /**
     * Sets the text antialising method.
     *
     * @param value The method to be used by this device to render antialiased text.
     *
     */
    public void setTextAntialisingMethod(TextAntialiasingMethod value) {
        try {
            mTextAntialisingMethod = value;
            String aaName = value.getAntiAliasingHint();
            // The method names a public constant of RenderingHints, which is looked up by
            // reflection. If the lookup fails, the exception is ignored and the previous hint
            // stays in mAntialiasingHint while mTextAntialisingMethod already holds the new value.
            // The hint takes effect on the next setGraphics.
            Field aaHint = java.awt.RenderingHints.class.getField(aaName);
            mAntialiasingHint = aaHint.get(null);
        } catch (
            SecurityException
            | IllegalArgumentException
            | IllegalAccessException
            | NoSuchFieldException e) {
        }
    } // setTextAntialisingMethod

    /**
     * Returns the currently used antialiasing method.
     *
     * @return The method to be used by this device to render antialiased text.
     */
    public TextAntialiasingMethod getTextAntialisingMethod() {
        return mTextAntialisingMethod;
    } // getTextAntialisingMethod

    /**
     * Switches the antialising of the graphics on or off.
     *
     * @param val true if anti aliasing is to be activated, false if it is to be deactivated.
     * @return The old antialiasing state.
     */
    protected boolean setAntiAliasing(boolean val) {
        // Returns the previous state so callers can restore it by passing the result back. The
        // Graphics2D is touched only when the state actually changes.
        boolean result = mAntiAliasingState;
        if (result != val) {
            applyAntiAliasing(val);
        } // if
        return result;
    } // setAntiAliasing

    private void applyAntiAliasing(boolean val) {
        mGraphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                val ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
        mAntiAliasingState = val;
    } // applyAntiAliasing

    /**
     * Returns the current antialiasing state.
     *
     * @return true, if antialiasing is activated.
     */
    protected boolean isAntiAliasing() {
        return mAntiAliasingState;
    } // isAntiAliasing

    /**
     * Sets the graphics of this device.
     *
     * @param graphics graphics to set.
     */
    protected void setGraphics(Graphics graphics) {
        // Each new Graphics gets the full hint set. The text antialiasing hint is applied only on
        // screen, and print output always uses quality rendering.
        if (graphics instanceof Graphics2D) {
            mGraphics2D = (Graphics2D) graphics;
            applyAntiAliasing(true);
            mGraphics2D.setRenderingHint(RenderingHints.KEY_RENDERING,
                    isPrinter() ? RenderingHints.VALUE_RENDER_QUALITY : RenderingHints.VALUE_RENDER_SPEED);
            mGraphics2D.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            mGraphics2D.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            if (!isPrinter() && mAntialiasingHint != null) {
                mGraphics2D.setRenderingHint(
                        RenderingHints.KEY_TEXT_ANTIALIASING,
                        mAntialiasingHint);
            }
        } else {
            Debug.message("Graphics is not an instance of Graphics2D (" + graphics + ")", 1);
            // With a non-Graphics2D context the device has no graphics. Methods that check
            // mGraphics2D for null then draw nothing.
            mGraphics2D = null;
        } // if
        // Forces setFont to push a font into the new Graphics, even if the same FontData was used
        // on the previous one.
        mCurrentFont = null;
    } // setGraphics

    void setFont(Color color, FontData font, TransformAttribute transformAttr, boolean force) {
        // Building and resolving an AWT font is only done when the font or color changes, or when
        // force is set. The color is applied on every call, because other drawing calls overwrite
        // the Graphics2D color in between.
        if (mCurrentFont == null || mCurrentFontColor == null || !mCurrentFont.equals(font) || !mCurrentFontColor.equals(color) || force) {
            mCurrentFont = font;
            mCurrentFontColor = color;
            Map<TextAttribute, Object> fontAttrs = prepareTextAttributes(color, font, transformAttr, getScaleFactor());
            mGraphics2D.setFont(mJava2DFontManager.getFont(fontAttrs));
        } // if
        mGraphics2D.setColor(SwingDeviceUtil.colorToAwtColor(getDeviceFontColor(color, font)));
    } // setFont

    Map<TextAttribute, Object> prepareTextAttributes(Color color, FontData font, TransformAttribute transformAttr, double scaleFactor) {
        // Hashtable rejects null values, so transformAttr and the font name must be non-null.
        Hashtable fontAttrs = new Hashtable(6, 0.9f);
        fontAttrs.put(TextAttribute.TRANSFORM, transformAttr);
        fontAttrs.put(TextAttribute.FAMILY, font.getFontName());
        // The point size is multiplied by the device scale and the zoom. Example: 12 pt, device
        // scale 1.0 and zoom 1.5 give an AWT size of 18. Sub- and superscript text uses its own
        // reduced point size.
        double size = scaleFactor;
        if (font.isSubscript() || font.isSuperscript()) {
            size *= font.getSuperscriptPointSize();
        } else {
            size *= font.getPointSize();
        } // if
        fontAttrs.put(TextAttribute.SIZE, (float) size);
        fontAttrs.put(TextAttribute.WEIGHT, font.isBold() ? TextAttribute.WEIGHT_BOLD : TextAttribute.WEIGHT_REGULAR);
        fontAttrs.put(TextAttribute.POSTURE, font.isItalic() ? TextAttribute.POSTURE_OBLIQUE : TextAttribute.POSTURE_REGULAR);
        Color fgColor = getDeviceFontColor(color, font);
        java.awt.Color fgJavaColor = SwingDeviceUtil.colorToAwtColor(fgColor);
        // A null converted color falls back to black, because Hashtable rejects a null foreground.
        if (fgJavaColor == null) {
            fgJavaColor = java.awt.Color.BLACK;
        } // if
        fontAttrs.put(TextAttribute.FOREGROUND, fgJavaColor);
        return fontAttrs;
    } // prepareTextAttributes

    private double getScaleFactor() {
        // Example: a device scale of 1.2 at the default zoom of 1.0 gives 1.2.
        double scaleFactor = getDeviceFontSizeScale() * getZoom();
        return scaleFactor;
    } // getScaleFactor

    /**
     * Returns the display specific scale the font has to be reduced/enlarged to represent the same font size on different devices
     * identically.
     *
     * @return The display specific scale the font has to be reduced/enlarged to represent the same font size on different devices
     *         identically.
     */
    protected abstract double getDeviceFontSizeScale();

    /**
     * Returns the representation of the given color to be used in this device.
     *
     * @param color    The color to be converted.
     * @param fontData The font, for which the device font color is to be operated
     * @return The color to be used for this device.
     */
    protected abstract Color getDeviceFontColor(Color color, FontData fontData);

    /**
     * Returns the device zoom factor.
     *
     * @return The device zoom factor.
     */
    @Override
    public double getZoom() {
        return 1.0;
    } // getZoom()

    /**
     * Saves the current clip an sets the clip rectangle to the given values.
     *
     * @param x      X position.
     * @param y      Y position.
     * @param w      Width.
     * @param h      Height.
     */
    @Override
    public void pushClipRect(int x, int y, int w, int h) {
        if (mLastClipStack == null) {
            mLastClipStack = new Stack();
        } // if
        // The saved clip may be null, meaning no clip, and is restored as null by popClipRect.
        mLastClipStack.push(mGraphics2D.getClip());
        setClipRect(x, y, w, h);
    } // pushClipRect

    /**
     * Restores last saved clip.
     */
    @Override
    public void popClipRect() {
        if (mLastClipStack == null) {
            mLastClipStack = new Stack();
        } // if
        mGraphics2D.setClip(mLastClipStack.pop());
    } // popClipRect

    /**
     * Sets the clip rectangle to the given values.
     *
     * @param x X position.
     * @param y Y position.
     * @param w Width.
     * @param h Height.
     */
    @Override
    public void setClipRect(int x, int y, int w, int h) {
        mGraphics2D.setClip(createRectangleShape(x, y, w, h));
    } // setClipRect

    /**
     * A single shared identity transform, so the cached-font comparison sees the same attribute
     * for untransformed text.
     */
    private static final TransformAttribute IDENT_TX_ATTRIBUTE = new TransformAttribute(new AffineTransform());

    /**
     * Sets the font to be used on this device.
     *
     * @param color    The color to be used.
     * @param fontData The font data specifying all relevant font attributes.
     */
    void setFont(Color color, FontData fontData) {
        setFont(color, fontData, IDENT_TX_ATTRIBUTE, false);
    } // setFont

    @Override
    public void drawLetter(int x, int y, Color color, RenderableLetter letter) {
        float deviceX = (float) twipsToDeviceX(x);
        float deviceY = (float) twipsToDeviceY(y);
        FontData fontData = letter.getFont();
        setFont(color, fontData);
        drawLetter(deviceX, deviceY, letter);
    }

    private void drawLetter(float deviceX, float deviceY, RenderableLetter letter) {
        boolean savedAntialiasing = setAntiAliasing(mForceAntiAliasing);
        // On screen the glyph origin is snapped down to whole pixels so glyphs render sharply.
        // Printers keep fractional positions.
        if (!isPrinter()) {
            deviceX = (float) Math.floor(deviceX);
            deviceY = (float) Math.floor(deviceY);
        } // if
        String chars = letter.getChars();
        mGraphics2D.drawString(chars, deviceX, deviceY);
        setAntiAliasing(savedAntialiasing);
    } // drawLetter

    @Override
    public void drawCombiningLetter(int prevX, char prevChar, int x, int y, Color color, RenderableLetter letter) {
        FontData font = letter.getFont();
        setFont(color, font);

        char c = letter.getCharacter();
        String combined = new String(new char[] {prevChar, c});
        ComposedGlyphHelper.TextChunk chunk = new ComposedGlyphHelper.StringTextChunk(combined, x, y, 0, 0, null);

        // The metrics font is built at 1000 times the point size, independent of zoom, so the
        // helper can place the combining mark with fine precision. The position it returns is in
        // twips and is converted to device units below.
        Map<TextAttribute, Object> fontAttrs = prepareTextAttributes(color, font, IDENT_TX_ATTRIBUTE, 1000);
        // mCurrentFont is the font that setFont assigned just above.
        if (mCurrentFont.isItalic()) {
            fontAttrs.put(TextAttribute.POSTURE, TextAttribute.POSTURE_REGULAR);
        } // if
        Font awtFont = mJava2DFontManager.getFont(fontAttrs);
        EnhancedFontMetrics metrics = FontAdapterHelper.getEnhancedFontMetrics(awtFont, mFontInfoContainer, false);
        ComposedGlyphHelper.TextChunk draw = ComposedGlyphHelper.INSTANCE.drawCharComponent(metrics, prevX, x, y, prevChar, c, chunk, 0);
        float deviceX = (float) twipsToDeviceX((int) draw.getPositionX());
        float deviceY = (float) twipsToDeviceY((int) draw.getPositionY());
        drawLetter(deviceX, deviceY, letter);
    }

    @Override
    public void drawString(int x, int y, int w, int h, TextStartPosition tsp, int rotation, int characterSpacing,
            FontData fontData, String[] stringData) {
        drawString(x, y, w, h, tsp, rotation, characterSpacing, fontData, stringData, null);
    } // drawString

    @Override
    public void drawString(final int x, final int y, final int w, final int h, final TextStartPosition tsp,
            final int rotation, final int characterSpacing, final FontData fontData, final String[] stringData,
            final Rectangle clipRect) {
        boolean savedAntialiasing = setAntiAliasing(mForceAntiAliasing);
        AffineTransform savedTransform = (AffineTransform) mGraphics2D.getTransform().clone();
        double deviceX = twipsToDeviceX(x);
        double deviceY = twipsToDeviceY(y);
        double deviceWidth = twipsToDeviceXDif(w);
        int lineCount = stringData.length;

        setFont(fontData.getColor(), fontData, IDENT_TX_ATTRIBUTE, true);

        int[] lineWidth = new int[lineCount];
        int textWidth = 0;
        for (int i = 0; i < lineCount; i++) {
            if (characterSpacing > 0) {
                lineWidth[i] = twipsToDeviceXDifInt(characterSpacing * stringData[i].length());
            } else {
                lineWidth[i] = twipsToDeviceXDifInt(fontData.getStringWidth(stringData[i]));
            } // if
            if (lineWidth[i] > textWidth) {
                textWidth = lineWidth[i];
            } // if
        } // for
        double scaleX;
        double scaleY;
        if (w == 0) {
            scaleX = 1;
            scaleY = 1;
        } else {
            scaleY = 1;
            // Stretches or squeezes the text horizontally so the widest line exactly fills the
            // requested width. Example: deviceWidth 200 and textWidth 160 give scaleX 1.25. With w
            // == 0 the text keeps its natural width.
            scaleX = deviceWidth / textWidth;
        } // if
        AffineTransform transform = new AffineTransform();
        transform.scale(scaleX, scaleY);
        TransformAttribute transformAttr = new TransformAttribute(transform);
        // force is required here because setFont's cache compares only font and color, not the
        // transform, and would otherwise keep the unscaled font from the call above.
        setFont(fontData.getColor(), fontData, transformAttr, true);

        double baseX = 0;
        double lineHeight = twipsToDeviceYDif(h);

        // Adjust offset to specified text position
        double offsX = 0;
        double offsY = 0;
        // Vertical anchor: 1 moves the baseline down by the ascent so y is the top of the text. 2
        // centers it in the line height, corrected by the descent of 'H'. 3 leaves y on the
        // baseline.
        switch (tsp.getVertical().getId()) {
        case 1:
            offsY += twipsToDeviceYDif(fontData.getAscent());
            break;

        case 2:
            offsY += 0.5 * lineHeight - twipsToDeviceYDif(fontData.getCharDescent('H'));
            break;

        case 3:
            offsY += 0;
            break;
        } // switch

        for (int i = 0; i < lineCount; i++) {
            offsX = 0;

            // Horizontal anchor per line: 4 puts the line start at x, 8 centers the line on x, and
            // 12 ends the line at x. The halving is integer division, so a 101 pixel line is
            // shifted by 50.
            switch (tsp.getHorizontal().getId()) {
            case 4:
                offsX = baseX;
                break;

            case 8:
                offsX = baseX - lineWidth[i] / 2;
                break;

            case 12:
                offsX = baseX - lineWidth[i];
                break;
            } // switch

            if (stringData[i].length() > 0) {
                // After this translate, the point (-offsX, -offsY) is the anchor (deviceX,
                // deviceY). Rotating about it turns every line around the same anchor point. The
                // angle is negated so a positive rotation turns the text counter-clockwise on
                // screen.
                mGraphics2D.translate(deviceX + offsX, deviceY + offsY);
                if (rotation != 0) {
                    mGraphics2D.rotate(-rotation * Math.PI / 180.0, -offsX, -offsY);
                } // if

                Hashtable attrs = new Hashtable(2, 0.9f);

                attrs.put(TextAttribute.FONT, mGraphics2D.getFont());

                if (fontData.isUnderlined()) {
                    attrs.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
                } // if
                float shiftY = (float) (i * lineHeight);
                float shiftX = 0;
                // curX tracks the pen position in twips, because the clip rectangle is given in
                // twips.
                double curX = x + deviceToTwipsXDif(offsX);
                if (characterSpacing != 0) {
                    // Each character is drawn on its own, advanced by the fixed spacing. The loop
                    // stops after the first character whose advance passes the clip's right edge.
                    float step = (float) twipsToDeviceXDif(characterSpacing);
                    int maxX = (clipRect == null) ? Integer.MAX_VALUE : clipRect.getRight();
                    for (int j = 0; j < stringData[i].length(); j++) {
                        String s = stringData[i].substring(j, j + 1);
                        AttributedString as = new AttributedString(s, attrs);
                        drawString(as, shiftX, shiftY);
                        shiftX += step;
                        curX += characterSpacing;
                        if (curX > maxX) {
                            break;
                        } // if
                    } // for
                } else {
                    String textToPrint = stringData[i];
                    if (clipRect != null) {
                        int maxX = clipRect.getRight();
                        int j;
                        // Cuts the line before the first character that would cross the clip's
                        // right edge. If even the first character does not fit, nothing is drawn.
                        for (j = 0; j < textToPrint.length(); ++j) {
                            int charWidth = fontData.getCharWidth(textToPrint.charAt(j));
                            if (curX + charWidth > maxX) {
                                textToPrint = textToPrint.substring(0, j);
                                break;
                            } // if
                            curX += charWidth;
                        } // for
                    } // if
                    if (textToPrint.length() > 0) {
                        AttributedString as = new AttributedString(textToPrint, attrs);
                        drawString(as, shiftX, shiftY);
                    } // if
                } // if

                // Undoes the rotation and translation in reverse order, so the next line starts
                // from the same base transform.
                if (rotation != 0) {
                    mGraphics2D.rotate(rotation * Math.PI / 180.0, -offsX, -offsY);
                } // if
                mGraphics2D.translate(-deviceX - offsX, -deviceY - offsY);
            } // if
        } // for

        // Restores the exact transform from before the call, which also discards any rounding
        // drift from the paired translate and rotate calls.
        mGraphics2D.setTransform(savedTransform);
        setAntiAliasing(savedAntialiasing);
    } // drawString

    private void drawString(AttributedString text, float posX, float posY) {
        // ComposedGlyphHelper works in thousandths of a device unit, so positions are scaled by
        // 1000 on the way in and divided back on the way out. Example: 12.5 becomes 12500 and then
        // 12.5 again. A null result draws nothing. Every returned chunk is cast to
        // AttributedTextChunk.
        ComposedGlyphHelper.AttributedTextChunk original = new ComposedGlyphHelper.AttributedTextChunk(text, posX * 1000, posY * 1000);
        List<ComposedGlyphHelper.TextChunk> chunks = ComposedGlyphHelper.drawText(original.getFont(), original, mReplacementChar, mMissingCharCheckEnabled,
                mFontInfoContainer);
        if (chunks != null) {
            for (ComposedGlyphHelper.TextChunk chunk : chunks) {
                ComposedGlyphHelper.AttributedTextChunk attribChunk = (ComposedGlyphHelper.AttributedTextChunk) chunk;
                mGraphics2D.drawString(attribChunk.getText().getIterator(), attribChunk.getPositionX() / 1000.0f, attribChunk.getPositionY() / 1000.0f);
            } // for
        } // if
    } // drawString

    void paintUnderline(int x, int y, Letter letter) {
        int descent = letter.getFont().getCharDescent(letter.getCharacter());
        int width = letter.getFont().getCharWidth(letter.getCharacter());
        Shape shape = createLineShape(x, y + descent, x + width, y + descent);
        mGraphics2D.draw(shape);
    } // paintUnderline

    protected Shape createLineShape(int x1, int y1, int x2, int y2) {
        Line2D shape = new Line2D.Double();
        shape.setLine(
                twipsToDeviceX(x1),
                twipsToDeviceY(y1),
                twipsToDeviceX(x2),
                twipsToDeviceY(y2));
        return shape;
    } // createLineShape

    protected Shape createCaretShape(int x, int y1, int y2) {
        Line2D shape = new Line2D.Double();
        // The caret x is rounded to a whole pixel and then shifted 0.3 left. The line is shortened
        // by 1.5 pixels at top and bottom. Example: device x 10.6 becomes 11 and then 10.7.
        double dx = Math.round(twipsToDeviceX(x)) - 0.3;
        shape.setLine(
                dx,
                twipsToDeviceY(y1) + 1.5,
                dx,
                twipsToDeviceY(y2) - 1.5);
        return shape;
    } // createCaretShape

    @Override
    public void drawSelectionRectangle(int x, int y, int width, int height) {
        boolean aa = setAntiAliasing(false);
        drawHighlightRectangle(Color.TEXT_BACKGROUND_HIGHLIGHTED, x, y, width, height);
        setAntiAliasing(aa);
    }

    @Override
    public void drawHighlightRectangle(final Color color, int x, int y, int width, int height) {
        if (isPrinter()) {
            return;
        }
        if (width == 0 || height == 0) {
            return;
        }
        java.awt.Color awtColor = SwingDeviceUtil.colorToAwtColor(color);
        // draw half transparent
        awtColor = new java.awt.Color(awtColor.getRed(), awtColor.getGreen(), awtColor.getBlue(), 128);
        mGraphics2D.setPaint(awtColor);
        mGraphics2D.fill(createRectangleShape(x, y, width, height));
    }

    @Override
    public void drawLine(Color color, int x1, int y1, int x2, int y2) {
        drawLine(color, new LineWidth(1), PenStyle.PS_SOLID, x1, y1, x2, y2);
    } // drawLine

    @Override
    public void drawLine(Color color, int x1, int y1, int x2, int y2, boolean antiAliased) {
        drawLine(color, new LineWidth(1), PenStyle.PS_SOLID, x1, y1, x2, y2, antiAliased);
    } // drawLine

    @Override
    public void drawLine(Color color, LineWidth lineWidth, PenStyle ps, int x1, int y1, int x2, int y2) {
        drawLine(color, lineWidth, ps, x1, y1, x2, y2, true);
    } // drawLine

    @Override
    public void drawLine(Color color, LineWidth lineWidth, PenStyle ps, int x1, int y1, int x2, int y2,
            boolean antiAliased) {
        boolean aa = setAntiAliasing(antiAliased);
        mGraphics2D.setColor(SwingDeviceUtil.colorToAwtColor(color));
        mGraphics2D.setStroke(
                SwingGraphicsStrokeFactory.createStroke(
                        ps,
                        lineWidth,
                        getScaleFactor()));
        Shape line = createLineShape(x1, y1, x2, y2);
        mGraphics2D.draw(line);
        setAntiAliasing(aa);
    } // drawLine

    /**
     * Buffers reused by drawSpellLine across calls. Their length must match the flush limit of
     * 1024 used there.
     */
    private final float[] lineX = new float[1024];

    private final float[] lineY = new float[1024];

    @Override
    public void drawSpellLine(Color color, final int x1, final int x2, final int y1) {
        if (isPrinter()) {
            return;
        }
        mGraphics2D.setColor(SwingDeviceUtil.colorToAwtColor(color));
        mGraphics2D.setStroke(SIMPLE_SOLID_STROKE);
        int xmin = twipsToDeviceXInt(x1);
        int xmax = twipsToDeviceXInt(x2);
        int f = 1;
        int amplitude = 2;
        int frequency = 2 * f;
        // Zigzag for spell-check marks, 2 pixels high, with a vertex every 2 pixels. Starting at y
        // - 1 centers the wave on the given line. Example: xmin 100 and xmax 110 give vertices at
        // x 102, 104, 106, 108, 110 with y, y+2, y, y+2, y. The last step is clipped to xmax.
        float y = (float) twipsToDeviceY(y1) - amplitude / 2;
        boolean state = false;
        int cnt = 1;
        lineX[0] = xmin;
        lineY[0] = y;
        GeneralPath poly = new GeneralPath(GeneralPath.WIND_NON_ZERO, 1);
        poly.moveTo(lineX[0], lineY[0]);
        for (int pos = xmin; pos < xmax; pos += frequency) {
            int xm = Math.min(pos + frequency, xmax);
            lineX[cnt] = xm;
            lineY[cnt] = state ? y + amplitude : y;
            poly.lineTo(lineX[cnt], lineY[cnt]);
            ++cnt;
            // The point buffers hold 1024 entries. When they are full, the path drawn so far is
            // flushed and a new path continues from the last vertex, so the wave has no gap.
            if (cnt >= 1024) {
                // buffer full: draw the collected part and continue from the last point
                mGraphics2D.draw(poly);
                poly = new GeneralPath(GeneralPath.WIND_NON_ZERO, 1);
                poly.moveTo(xm, lineY[cnt - 1]);
                cnt = 1;
            } // if
            state = !state;
        } // for
        mGraphics2D.draw(poly);
    } // drawSpellLine

    public void drawRectangle(Color color, Rectangle rectangle) {
        drawRectangle(
                color,
                PenStyle.PS_SOLID,
                new LineWidth(1),
                rectangle.getLeft(),
                rectangle.getTop(),
                rectangle.getWidth(),
                rectangle.getHeight());
    } // drawRectangle

    public void drawRectangle(Color color, PenStyle penStyle, LineWidth lineWidth, Rectangle rectangle) {
        drawRectangle(
                color,
                penStyle,
                lineWidth,
                rectangle.getLeft(),
                rectangle.getTop(),
                rectangle.getWidth(),
                rectangle.getHeight());
    } // drawRectangle

    @Override
    public void drawRectangle(Color color, int x, int y, int width, int height) {
        drawRectangle(color, PenStyle.PS_SOLID, new LineWidth(1), x, y, width, height);
    } // drawRectangle

    @Override
    public void drawRectangle(Color color, PenStyle penStyle, LineWidth lineWidth, int x, int y, int width, int height) {
        drawRectangle(color, penStyle, lineWidth, LineEnd.DEFAULT, LineJoin.DEFAULT, x, y, width, height);
    } // drawRectangle

    @Override
    public void drawRectangle(
            Color color,
            PenStyle penStyle,
            LineWidth lineWidth,
            LineEnd lineEnd,
            LineJoin lineJoin,
            int x,
            int y,
            int width,
            int height) {
        if (mGraphics2D != null) {
            mGraphics2D.setColor(SwingDeviceUtil.colorToAwtColor(color));
            mGraphics2D.setStroke(
                    SwingGraphicsStrokeFactory.createStroke(
                            penStyle,
                            lineWidth,
                            lineEnd,
                            lineJoin,
                            getScaleFactor()));
            Shape shape = createRectangleShape(
                    x,
                    y,
                    width,
                    height);
            mGraphics2D.draw(shape);
        } // if
    } // drawRectangle

    @Override
    public void fillRectangle(Color color, BrushStyle brushStyle, int x, int y, int width, int height) {
        if (mGraphics2D != null) {
            mGraphics2D.setPaint(
                    SwingGraphicsPaintFactory.createPaint(
                            twipsToDeviceX(x),
                            twipsToDeviceY(y),
                            color,
                            brushStyle,
                            twipsToDeviceXDif((int) SwingGraphicsPaintFactory.PATTERN_SIZE_X_IN_TWIPS),
                            twipsToDeviceYDif((int) SwingGraphicsPaintFactory.PATTERN_SIZE_Y_IN_TWIPS)));
            Shape shape = createRectangleShape(x, y, width, height);
            mGraphics2D.fill(shape);
        } // if
    } // fillRectangle

    @Override
    public void fillRectangleSolid(Color color, int x, int y, int width, int height) {
        if (mGraphics2D != null) {
            boolean aa = setAntiAliasing(false);
            // A solid brush has no pattern to align, so the origin is fixed at 0,0. Antialiasing
            // is off so the rectangle edges fall on whole pixels, and it is restored afterwards.
            mGraphics2D.setPaint(
                    SwingGraphicsPaintFactory.createPaint(
                            0.0d,
                            0.0d,
                            color,
                            BrushStyle.BS_SOLID,
                            twipsToDeviceXDif((int) SwingGraphicsPaintFactory.PATTERN_SIZE_X_IN_TWIPS),
                            twipsToDeviceYDif((int) SwingGraphicsPaintFactory.PATTERN_SIZE_Y_IN_TWIPS)));
            Shape shape = createRectangleShape(x, y, width, height);
            mGraphics2D.fill(shape);
            setAntiAliasing(aa);
        } // if
    } // fillRectangleSolid

    /**
     * Creates the shape to be drawn for a rectangle.
     *
     * @param x      Left X position.
     * @param y      Top Y position.
     * @param w      Width in twips.
     * @param h      Height in twips.
     * @return The shape to be drawn.
     */
    protected Shape createRectangleShape(int x, int y, int w, int h) {
        Rectangle2D shape = new Rectangle2D.Double();
        shape.setRect(
                twipsToDeviceX(x),
                twipsToDeviceY(y),
                twipsToDeviceXDif(w),
                twipsToDeviceYDif(h));
        return shape;
    } // createRectangleShape

    @Override
    public void drawRoundRectangle(Color color, PenStyle penStyle, LineWidth lineWidth, int x, int y, int width, int height,
            int radius) {
        drawRoundRectangle(color, penStyle, lineWidth, LineEnd.DEFAULT, x, y, width, height, radius);
    } // drawRoundRectangle

    @Override
    public void drawRoundRectangle(
            Color color,
            PenStyle penStyle,
            LineWidth lineWidth,
            LineEnd lineEnd,
            int x,
            int y,
            int width,
            int height, int radius) {
        if (mGraphics2D != null) {
            mGraphics2D.setColor(SwingDeviceUtil.colorToAwtColor(color));
            mGraphics2D.setStroke(
                    SwingGraphicsStrokeFactory.createStroke(
                            penStyle,
                            lineWidth,
                            lineEnd,
                            null,
                            getScaleFactor()));
            Shape shape = createRoundRectangleShape(x, y, width, height, radius);
            mGraphics2D.draw(shape);
        } // if
    } // drawRoundRectangle

    @Override
    public void fillRoundRectangle(Color color, BrushStyle brushStyle, int x, int y, int width, int height,
            int radius) {
        Shape shape = createRoundRectangleShape(x, y, width, height, radius);
        if (mGraphics2D != null) {
            mGraphics2D.setPaint(
                    SwingGraphicsPaintFactory.createPaint(
                            twipsToDeviceX(x),
                            twipsToDeviceY(y),
                            color,
                            brushStyle,
                            twipsToDeviceXDif((int) SwingGraphicsPaintFactory.PATTERN_SIZE_X_IN_TWIPS),
                            twipsToDeviceYDif((int) SwingGraphicsPaintFactory.PATTERN_SIZE_Y_IN_TWIPS)));
            mGraphics2D.fill(shape);
        } // if
    } // fillRoundRectangle

    /**
     * Creates the shape to be drawn for a rounded rectangle.
     *
     * @param x      Left X position.
     * @param y      Top Y position.
     * @param width  Width in twips.
     * @param height Height in twips.
     * @param radius Corner radius.
     * @return The shape to be drawn.
     */
    protected Shape createRoundRectangleShape(int x, int y, int width, int height, int radius) {
        RoundRectangle2D shape = new RoundRectangle2D.Double();
        shape.setRoundRect(
                twipsToDeviceX(x),
                twipsToDeviceY(y),
                twipsToDeviceXDif(width),
                twipsToDeviceYDif(height),
                twipsToDeviceXDif(radius),
                twipsToDeviceYDif(radius));
        return shape;
    } // createRoundRectangleShape

    @Override
    public void drawCaret(int left, int top, int width, int height, Color backgroundColor) {
        // A caret at or left of 0 twips is drawn at 1 twip instead.
        if (left <= 0) {
            left = 1;
        } //if
        // Antialiasing is switched off only for the caret stroke and switched back on afterwards,
        // only if it was on before.
        boolean aa = mAntiAliasingState;
        if (aa) {
            setAntiAliasing(false);
        } // if

        mGraphics2D.setColor(getCursorColor(backgroundColor));
        mGraphics2D.setStroke(isHighlightCursor() ? DOUBLE_SOLID_STROKE : SIMPLE_SOLID_STROKE);
        Shape line = createCaretShape(left, top, top + height);
        mGraphics2D.draw(line);
        if (aa) {
            setAntiAliasing(true);
        } //if

    } // drawCaret

    @Override
    public void addPaintListener(PaintListener listener) {
        mPaintListeners.add(listener);
    } // addPaintListener

    @Override
    public void removePaintListener(PaintListener listener) {
        mPaintListeners.remove(listener);
    } // removePaintListener

    @Override
    public void addScreenDeviceListener(ScreenDeviceListener listener) {
        mScreenDeviceListeners.add(listener);
        // A single AWT component listener is installed with the first screen listener and removed
        // with the last one.
        if (mComponentListener == null) {
            mComponentListener = new ComponentListener() {
                @Override
                public void componentHidden(ComponentEvent e) {
                    fireDeviceHidden();
                } // componentHidden()

                @Override
                public void componentMoved(ComponentEvent e) {
                    fireDeviceMoved();
                } // componentMoved()

                @Override
                public void componentResized(ComponentEvent e) {
                    fireDeviceResized();
                } // componentResized()

                @Override
                public void componentShown(ComponentEvent e) {
                    fireDeviceShown();
                } // componentShown()

            };
            addComponentListener(mComponentListener);
        } // if
    } // addScreenDeviceListener

    @Override
    public void removeScreenDeviceListener(ScreenDeviceListener listener) {
        mScreenDeviceListeners.remove(listener);
        if (mScreenDeviceListeners.size() == 0) {
            removeComponentListener(mComponentListener);
            mComponentListener = null;
        } // if
    } // removeScreenDeviceListener

    void fireDeviceResized() {
        // The listener count is read once before the loop.
        int count = mScreenDeviceListeners.size();
        for (int i = 0; i < count; i++) {
            ScreenDeviceListener l = (ScreenDeviceListener) mScreenDeviceListeners.get(i);
            l.deviceResized(this);
        } // for
    } // fireDeviceResized

    void fireDeviceMoved() {
        int count = mScreenDeviceListeners.size();
        for (int i = 0; i < count; i++) {
            ScreenDeviceListener l = (ScreenDeviceListener) mScreenDeviceListeners.get(i);
            l.deviceMoved(this);
        } // for
    } // fireDeviceMoved

    void fireDeviceShown() {
        int count = mScreenDeviceListeners.size();
        for (int i = 0; i < count; i++) {
            ScreenDeviceListener l = (ScreenDeviceListener) mScreenDeviceListeners.get(i);
            l.deviceShown(this);
        } // for
    } // fireDeviceShown

    void fireDeviceHidden() {
        int count = mScreenDeviceListeners.size();
        for (int i = 0; i < count; i++) {
            ScreenDeviceListener l = (ScreenDeviceListener) mScreenDeviceListeners.get(i);
            l.deviceHidden(this);
        } // for
    } // fireDeviceHidden

    /**
     * Repaints the whole device from scratch
     */
    @Override
    public void repaint() {
        Rectangle2D bounds = getBounds();
        super.repaint(new java.awt.Rectangle(0, 0, (int) bounds.getWidth(), (int) bounds.getHeight()));
    } // repaint

    @Override
    public void repaint(int x, int y, int width, int height) {
        // The dirty area is padded by one pixel on each side to cover rounding and antialiased
        // edges.
        super.repaint(
                twipsToDeviceXInt(x) - 1,
                twipsToDeviceYInt(y) - 1,
                twipsToDeviceXDifInt(width) + 2,
                twipsToDeviceYDifInt(height) + 2);
    } // repaint

    @Override
    public void repaintCaret(int x, int y, int width, int height) {
        // The caret area is padded by 2 pixels to the left only, plus 2 pixels at the bottom. The
        // right edge stays at the rounded x + width.
        super.repaint(
                twipsToDeviceXInt(x) - 2,
                twipsToDeviceYInt(y),
                twipsToDeviceXDifInt(width) + 2,
                twipsToDeviceYDifInt(height) + 2);
    } // repaintCaret

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        setGraphics(g);
        java.awt.Rectangle rect = g.getClipBounds();
        // The clip is grown by one pixel on each side before it is converted to twips, matching
        // the padding used by repaint, so listeners also repaint antialiased edge pixels.
        Rectangle clipRect = (rect == null) ? null : new Rectangle(
                deviceToTwipsX((int) rect.getX() - 1),
                deviceToTwipsY((int) rect.getY() - 1),
                deviceToTwipsXDif((int) rect.getWidth() + 2),
                deviceToTwipsYDif((int) rect.getHeight() + 2));

        boolean running = PleaseWaitWithTimeFrame.setRunning(true);
        // The finally block resets the wait indicator even if a listener throws. It is reset only
        // when setRunning returned true.
        try {
            for (int i = 0; i < mPaintListeners.size(); i++) {
                PaintListener p = (PaintListener) mPaintListeners.get(i);
                p.paint(this, clipRect);
            } // for
        } finally {
            if (running) {
                PleaseWaitWithTimeFrame.setRunning(false);
            }
        }

    } // paint

    @Override
    public abstract int getVisibleHeight();

    @Override
    public abstract int getVisibleWidth();

    /**
     * Fills a polygon in solid color.
     *
     * @param color   color pattern: RGB color.
     * @param xpoints The list of X coordinates of the polygon points.
     * @param ypoints The list of Y coordinates of the polygon points.
     */
    @Override
    public void fillPolygon(Color color, int[] xpoints, int[] ypoints) {
        fillPolygon(color, BrushStyle.BS_SOLID, xpoints, ypoints);
    } // fillPolygon

    /**
     * Fills a polygon in the given brush style and color.
     *
     * @param color       color pattern: RGB color.
     * @param brushStyle  The brush style.
     * @param xpoints     The list of X coordinates of the polygon points.
     * @param ypoints     The list of Y coordinates of the polygon points.
     */
    @Override
    public void fillPolygon(Color color, BrushStyle brushStyle, int[] xpoints, int[] ypoints) {
        if (mGraphics2D != null) {
            Shape poly = createPolyShape(xpoints, ypoints, true);

            // The pattern origin is the first polygon point, so hatch patterns stay fixed to the
            // shape when it moves. The pattern cell size is a twip constant converted to device
            // units.
            mGraphics2D.setPaint(
                    SwingGraphicsPaintFactory.createPaint(
                            twipsToDeviceX(xpoints[0]),
                            twipsToDeviceY(ypoints[0]),
                            color,
                            brushStyle,
                            twipsToDeviceXDif((int) SwingGraphicsPaintFactory.PATTERN_SIZE_X_IN_TWIPS),
                            twipsToDeviceYDif((int) SwingGraphicsPaintFactory.PATTERN_SIZE_Y_IN_TWIPS)));
            mGraphics2D.fill(poly);
        } // if
    } // fillPolygon

    @Override
    public void fillPolygon(Color color, BrushStyle brushStyle, int[] xpoints, int[] ypoints, boolean antialiased) {
        boolean oldAA = setAntiAliasing(antialiased);
        fillPolygon(color, brushStyle, xpoints, ypoints);
        setAntiAliasing(oldAA);
    } // fillPolygon

    @Override
    public void fillShape(Color color, BrushStyle brushStyle, PathIterator path) {
        if (mGraphics2D != null) {
            Shape shape = createShape(path);
            Rectangle2D bounds = shape.getBounds2D();
            // createShape already returns device coordinates, so the bounds are used without
            // conversion.
            mGraphics2D.setPaint(
                    SwingGraphicsPaintFactory.createPaint(
                            bounds.getX(),
                            bounds.getY(),
                            color,
                            brushStyle,
                            twipsToDeviceXDif((int) SwingGraphicsPaintFactory.PATTERN_SIZE_X_IN_TWIPS),
                            twipsToDeviceYDif((int) SwingGraphicsPaintFactory.PATTERN_SIZE_Y_IN_TWIPS)));
            mGraphics2D.fill(shape);
        } // if
    } // fillShape

    /**
     * Draws a path in the given pen style and color.
     *
     * @param color    color pattern: RGB color.
     * @param penStyle The pen style.
     * @param lineWidth The pen width.
     * @param path     The complete path
     */
    @Override
    public void drawShape(Color color, PenStyle penStyle, LineWidth lineWidth, PathIterator path) {
        if (mGraphics2D != null) {

            Shape shape = createShape(path);
            mGraphics2D.setStroke(SwingGraphicsStrokeFactory.createStroke(penStyle, lineWidth, getScaleFactor()));
            mGraphics2D.setColor(SwingDeviceUtil.colorToAwtColor(color));
            mGraphics2D.draw(shape);
        } // if
    } // drawShape

    /**
     * Draws a polygon outline in pen style PS_SOLID and pen width 1.
     *
     * @param color   color pattern: RGB color.
     * @param xpoints The list of X coordinates of the polygon points.
     * @param ypoints The list of Y coordinates of the polygon points.
     */
    @Override
    public void drawPolygon(Color color, int[] xpoints, int[] ypoints) {
        drawPolygon(color, PenStyle.PS_SOLID, new LineWidth(1), xpoints, ypoints);
    } // drawPolygon

    /**
     * Draws a polygon outline in the given pen style and color.
     *
     * @param color    color pattern: RGB color.
     * @param penStyle The pen style.
     * @param lineWidth The pen width.
     * @param xpoints     The list of X coordinates of the polygon points.
     * @param ypoints     The list of Y coordinates of the polygon points.
     */
    @Override
    public void drawPolygon(Color color, PenStyle penStyle, LineWidth lineWidth, int[] xpoints,
            int[] ypoints) {
        drawPolygon(color, penStyle, lineWidth, LineEnd.DEFAULT, LineJoin.DEFAULT, xpoints, ypoints);
    } // drawPolygon

    /**
     * Draws a polygon outline in the given pen style and color.
     *
     * @param color    color pattern: RGB color.
     * @param penStyle The pen style.
     * @param lineWidth The pen width.
     * @param xpoints     The list of X coordinates of the polygon points.
     * @param ypoints     The list of Y coordinates of the polygon points.
     */
    @Override
    public void drawPolygon(Color color, PenStyle penStyle, LineWidth lineWidth, LineEnd lineEnd,
            LineJoin lineJoin,
            int[] xpoints,
            int[] ypoints) {
        if (mGraphics2D != null) {
            mGraphics2D.setStroke(
                    SwingGraphicsStrokeFactory.createStroke(
                            penStyle,
                            lineWidth,
                            lineEnd,
                            lineJoin,
                            getScaleFactor()));
            Shape poly = createPolyShape(xpoints, ypoints, true);
            mGraphics2D.setColor(SwingDeviceUtil.colorToAwtColor(color));
            mGraphics2D.draw(poly);
        } // if
    } // drawPolygon

    @Override
    public void drawPolygon(Color color, int[] xpoints, int[] ypoints, boolean antialiased) {
        boolean oldAA = setAntiAliasing(antialiased);
        drawPolygon(color, xpoints, ypoints);
        setAntiAliasing(oldAA);
    } // drawPolygon

    /**
     * Draws a polyline in pen style PS_SOLID and width 1.
     *
     * @param color   color pattern: RGB color.
     * @param xpoints The list of X coordinates of the polyline points.
     * @param ypoints The list of Y coordinates of the polyline points.
     */
    @Override
    public void drawPolyline(Color color, int[] xpoints, int[] ypoints) {
        drawPolyline(color, PenStyle.PS_SOLID, new LineWidth(1), xpoints, ypoints);
    } // drawPolyline

    /**
     * Draws a polyline in the given pen style and color.
     *
     * @param color      The color to be used to draw this primitive.
     * @param penStyle   The pen style.
     * @param lineWidth  The pen width.
     * @param xpoints    The list of X coordinates of the polyline points.
     * @param ypoints    The list of Y coordinates of the polyline points.
     */
    @Override
    public void drawPolyline(Color color, PenStyle penStyle, LineWidth lineWidth, int[] xpoints, int[] ypoints
    ) {
        // Solid lines keep the current antialiasing state. Every other pen style is always drawn
        // antialiased.
        boolean antiAliasing = PenStyle.PS_SOLID.equals(penStyle) ? isAntiAliasing() : true;
        drawPolyline(color, penStyle, lineWidth, null, LineJoin.DEFAULT, xpoints, ypoints, antiAliasing);
    } // drawPolyline

    @Override
    public void drawPolyline(Color color, PenStyle penStyle, LineWidth lineWidth, LineEnd lineEnd, LineJoin lineJoin,
            int[] xpoints, int[] ypoints) {
        boolean antiAliasing = PenStyle.PS_SOLID.equals(penStyle) ? isAntiAliasing() : true;
        drawPolyline(color, penStyle, lineWidth, lineEnd, lineJoin, xpoints, ypoints, antiAliasing);
    }

    private void drawPolyline(Color color, PenStyle penStyle, LineWidth lineWidth, LineEnd lineEnd, LineJoin lineJoin, int[] xpoints,
            int[] ypoints, boolean antiAliasing) {
        if (mGraphics2D != null) {
            boolean aa = setAntiAliasing(antiAliasing);
            mGraphics2D.setColor(SwingDeviceUtil.colorToAwtColor(color));
            mGraphics2D.setStroke(SwingGraphicsStrokeFactory.createStroke(penStyle, lineWidth, lineEnd, lineJoin, getScaleFactor()));
            Shape poly = createPolyShape(xpoints, ypoints, false);
            mGraphics2D.draw(poly);
            setAntiAliasing(aa);
        } // if
    } // drawPolyline

    /**
     * Coordinates in the iterator are twips. They are truncated to int before conversion, so
     * fractional twips are dropped. The even-odd rule makes overlapping subpaths leave holes.
     */
    protected Shape createShape(PathIterator path) {
        GeneralPath poly = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
        float[] coords = new float[6];
        while (!path.isDone()) {
            switch (path.currentSegment(coords)) {
            case PathIterator.SEG_MOVETO:
                poly.moveTo(twipsToDeviceX((int) coords[0]), twipsToDeviceY((int) coords[1]));
                break;

            case PathIterator.SEG_LINETO:
                poly.lineTo(twipsToDeviceX((int) coords[0]), twipsToDeviceY((int) coords[1]));
                break;

            case PathIterator.SEG_QUADTO:
                poly.quadTo(twipsToDeviceX((int) coords[0]), twipsToDeviceY((int) coords[1]),
                        twipsToDeviceX((int) coords[2]), twipsToDeviceY((int) coords[3]));
                break;

            case PathIterator.SEG_CUBICTO:
                poly.curveTo(twipsToDeviceX((int) coords[0]), twipsToDeviceY((int) coords[1]),
                        twipsToDeviceX((int) coords[2]), twipsToDeviceY((int) coords[3]),
                        twipsToDeviceX((int) coords[4]), twipsToDeviceY((int) coords[5]));
                break;

            case PathIterator.SEG_CLOSE:
                poly.closePath();
                break;
            } // switch
            path.next();
        } // while
        return poly;
    } // createShape

    /**
     * Both arrays must hold at least one point, and ypoints must be at least as long as xpoints.
     * The element at index 0 is read unconditionally.
     */
    protected Shape createPolyShape(int[] xpoints, int[] ypoints, boolean closed) {
        int count = xpoints.length;
        float[] xp = new float[count];
        float[] yp = new float[count];
        for (int i = 0; i < count; i++) {
            xp[i] = (float) twipsToDeviceX(xpoints[i]);
            yp[i] = (float) twipsToDeviceY(ypoints[i]);
        } // for
        GeneralPath poly = new GeneralPath(GeneralPath.WIND_EVEN_ODD, count);
        poly.moveTo(xp[0], yp[0]);
        for (int i = 1; i < count; i++) {
            poly.lineTo(xp[i], yp[i]);
        } // for
        if (closed) {
            poly.closePath();
        } // if
        return poly;
    } // createPolyShape

    @Override
    public void drawEllipse(Color color, int x, int y, int width, int height) {
        drawEllipse(color, PenStyle.PS_SOLID, new LineWidth(1), x, y, width, height);
    } // drawEllipse

    @Override
    public void drawEllipse(Color color, PenStyle penStyle, LineWidth lineWidth, int x, int y, int width, int height) {
        drawEllipse(color, penStyle, lineWidth, LineEnd.DEFAULT, x, y, width, height);
    } // drawEllipse

    @Override
    public void drawEllipse(Color color, PenStyle penStyle, LineWidth lineWidth, LineEnd lineEnd, int x, int y,
            int width, int height) {
        mGraphics2D.setColor(SwingDeviceUtil.colorToAwtColor(color));
        mGraphics2D.setStroke(
                SwingGraphicsStrokeFactory.createStroke(
                        penStyle,
                        lineWidth,
                        lineEnd,
                        null,
                        getScaleFactor()));
        Shape ell = createEllipseShape(x, y, width, height);
        mGraphics2D.draw(ell);
    } // drawEllipse

    @Override
    public void drawEllipse(Color color, int x, int y, int width, int height, boolean antialiased) {
        boolean oldAA = setAntiAliasing(antialiased);
        drawEllipse(color, x, y, width, height);
        setAntiAliasing(oldAA);
    } // drawEllipse

    @Override
    public void fillEllipse(Color color, BrushStyle brushStyle, int x, int y, int width, int height) {
        mGraphics2D.setPaint(
                SwingGraphicsPaintFactory.createPaint(
                        twipsToDeviceX(x),
                        twipsToDeviceY(y),
                        color,
                        brushStyle,
                        twipsToDeviceXDif((int) SwingGraphicsPaintFactory.PATTERN_SIZE_X_IN_TWIPS),
                        twipsToDeviceYDif((int) SwingGraphicsPaintFactory.PATTERN_SIZE_Y_IN_TWIPS)));
        Shape ell = createEllipseShape(x, y, width, height);

        mGraphics2D.fill(ell);
    } // fillEllipse

    @Override
    public void fillEllipse(Color color, BrushStyle brushStyle, int x, int y, int width, int height, boolean antialiased) {
        boolean oldAA = setAntiAliasing(antialiased);
        fillEllipse(color, brushStyle, x, y, width, height);
        setAntiAliasing(oldAA);
    } // fillEllipse

    @Override
    public void drawArc(Color color, int x, int y, int width, int height, float start, float extent) {
        drawArc(color, PenStyle.PS_SOLID, new LineWidth(1), x, y, width, height, start, extent);
    }

    @Override
    public void drawArc(Color color, PenStyle penStyle, LineWidth lineWidth, int x, int y, int width, int height,
            float start, float extent) {
        drawArc(color, penStyle, lineWidth, LineEnd.DEFAULT, LineJoin.DEFAULT, x, y, width, height, start, extent);
    }

    @Override
    public void drawArc(Color color, PenStyle penStyle, LineWidth lineWidth, LineEnd lineEnd, LineJoin lineJoin, int x,
            int y, int width, int height, float start, float extent) {
        mGraphics2D.setColor(SwingDeviceUtil.colorToAwtColor(color));
        mGraphics2D.setStroke(SwingGraphicsStrokeFactory.createStroke(penStyle, lineWidth, lineEnd, lineJoin, getScaleFactor()));
        Shape arc = createArcShape(x, y, width, height, start, extent);
        mGraphics2D.draw(arc);
    }

    @Override
    public void fillArc(Color color, BrushStyle brushStyle, int x, int y, int width, int height, float start,
            float extent) {
        mGraphics2D.setPaint(SwingGraphicsPaintFactory.createPaint(twipsToDeviceX(x), twipsToDeviceY(y), color, brushStyle,
                twipsToDeviceXDif((int) SwingGraphicsPaintFactory.PATTERN_SIZE_X_IN_TWIPS),
                twipsToDeviceYDif((int) SwingGraphicsPaintFactory.PATTERN_SIZE_Y_IN_TWIPS)));
        Shape arc = createArcShape(x, y, width, height, start, extent);
        mGraphics2D.fill(arc);
    }

    /**
     * Creates the shape to be drawn for an ellipse.
     *
     * @param x      X position of the bounding rectangle.
     * @param y      Y position of the bounding rectangle.
     * @param width  Width in twips.
     * @param height Height in twips.
     * @return The shape to be drawn.
     */
    protected Shape createEllipseShape(int x, int y, int width, int height) {
        double px = twipsToDeviceX(x);
        double py = twipsToDeviceY(y);
        double w = twipsToDeviceXDif(width);
        double h = twipsToDeviceYDif(height);
        Shape ellipse = new Ellipse2D.Double(px, py, w, h);
        return ellipse;
    } // createEllipseShape

    /**
     * Maps an angle measured on a circle to the angle Arc2D expects, which is measured relative to
     * the framing rectangle. The rule is tan(result) = tan(angle) * w / h, folded back into the
     * angle's quadrant. Example: w = 200, h = 100, angle 30 gives tan 0.577 * 2 = 1.155, so the
     * result is about 49.1 degrees. Only the ratio of w to h matters, so twip or device sizes give
     * the same result.
     */
    private double convertAngle(double angle, double w, double h) {

        // A zero height would divide by zero below, so the angle is returned unchanged.
        if (h == 0) {
            return angle;
        } // if

        // Whole turns above 360 are stripped here and added back to the result, so 390 is
        // converted as 30 and then returned as 360 plus the converted value.
        int add = 0;
        while (angle > 360) {
            angle -= 360;
            add += 360;
        } // while
        // Negating w and h sets the sign of the tangent per quadrant, so the atan result lands in
        // the range the return branches below expect. Example with w == h: 120 gives tan = -1.732
        // * -1, atan gives 60, and 180 - 60 returns 120.
        if (angle > 90 && angle <= 270) {
            w = -w;
        } // if
        if (angle > 180) {
            h = -h;
        } // if

        double angleRad = Math.toRadians(angle);
        double tan = Math.tan(angleRad);
        tan = tan * w / h;
        angleRad = Math.atan(tan);
        double result = Math.toDegrees(angleRad);
        if (angle <= 90) {
            return add + result;
        } // if
        if (angle <= 180) {
            return add + 180 - result;
        } // if
        if (angle <= 270) {
            return add + 180 + result;
        } // if
        return add + 360 - result;
    } // convertAngle

    /**
     * Creates the shape to be drawn for an arc.
     *
     * @param x          X position of the arc's bounding rectangle.
     * @param y          Y position of the arc's bounding rectangle.
     * @param width      Width in twips.
     * @param height     Height in twips.
     * @param startAngle Angle of start position of the arc.
     * @param arcAngle   Angle delta between start and end position of the arc.
     * @return The shape of the arc.
     */
    protected Shape createArcShape(int x, int y, int width, int height, float startAngle, float arcAngle) {
        double px = twipsToDeviceX(x);
        double py = twipsToDeviceY(y);
        double w = twipsToDeviceXDif(width);
        double h = twipsToDeviceYDif(height);
        double a1 = convertAngle(startAngle, width, height);
        double a2 = convertAngle(startAngle + arcAngle, width, height);
        // Arc2D takes an extent, not an end angle, so both ends are converted separately and
        // subtracted. Converting the extent on its own would skew it on non-circular bounds.
        a2 -= a1;
        Shape arc = new Arc2D.Double(px, py, w, h, a1, a2, Arc2D.PIE);
        return arc;
    } // createArcShape

    private static Rectangle maintainRatio(
            RasterImageData imageData,
            int x,
            int y,
            int maxWidth,
            int maxHeight,
            boolean flip) {
        int originalWidth;
        int originalHeight;
        // flip swaps the image's width and height for a quarter-turn rotation, so the ratio is
        // fitted to the rotated image.
        if (flip) {
            originalWidth = imageData.getHeight();
            originalHeight = imageData.getWidth();
        } else {
            originalWidth = imageData.getWidth();
            originalHeight = imageData.getHeight();
        } // if

        java.awt.Rectangle rect = DrawImageUtil.maintainRatio(
                x,
                y,
                maxWidth,
                maxHeight,
                true,
                originalWidth,
                originalHeight);
        return new Rectangle(
                rect.x,
                rect.y,
                rect.width,
                rect.height);
    } // maintainRatio

    private class Graphics2DDeviceImageRenderer implements DeviceImageRenderer {
        private final ImageRenderer mImageRenderer;

        public Graphics2DDeviceImageRenderer(ImageRenderer imageRenderer) {
            mImageRenderer = imageRenderer;
        } // Graphics2DDeviceImageRenderer

        @Override
        public void renderImage(RenderedImage image, int x, int y, int deviceWidth, int deviceHeight, int rotation) {
            // Only the position is converted from twips. The size arrives already in device
            // pixels.
            mImageRenderer.renderImage(mGraphics2D, image, twipsToDeviceXInt(x), twipsToDeviceYInt(y), deviceWidth,
                    deviceHeight, rotation, false);
        } // renderImage
    } // Graphics2DDeviceImageRenderer

    /**
     * Draws the image at the position (x|y) in the given size.
     *
     * @param x      x position.
     * @param y      y position.
     * @param width  Width in twips.
     * @param height Height in twips.
     * @param rotation The rotation degrees at which to render the image.
     * @param imageData The model representation of the image to be rendered.
     */
    @Override
    public void drawImage(int x, int y, int width, int height, int rotation, ImageData imageData)
     throws ImageRendererNotAvailableException {
        Graphics2DDeviceImageRenderer renderer = new Graphics2DDeviceImageRenderer(getImageRenderer());
        drawImage(
                this,
                getScreenScaling(),
                renderer,
                x,
                y,
                width,
                height,
                rotation,
                imageData);
    } // drawImage

    /**
     * Returns the scaling factor, needed to, i.e. draw an image in a print-resolution over the screen.
     * @return The scaling factor, needed to, i.e. draw an image in a print-resolution over the screen.
     */
    protected double getScreenScaling() {
        return 1;
    } // getScreenScaling

    /**
     * Utility method to render the given image on a corresponding devices.
     * @param device The device to draw on.
     * @param screenScale The current screen scaling (1 by default) needed for high-resolution printing.
     * @param renderer The renderer to be used to render the image.
     * @param x Minimum horizontal position.
     * @param y Minimum vertical position.
     * @param width The complete width.
     * @param height The complete height.
     * @param rotation The rotation angle.
     * @param imageData The imageData to be drawn.
     */
    public static void drawImage(
            Device device,
            double screenScale,
            DeviceImageRenderer renderer,
            int x,
            int y,
            int width,
            int height,
            int rotation,
            ImageData imageData) {
        RenderedImage image = null;

        double deviceWidth = device.twipsToDeviceXDif(width);
        double deviceHeight = device.twipsToDeviceYDif(height);
        if (imageData instanceof RasterImageData) {
            // Negative rotations are shifted once into the positive range, so -90 becomes 270. An
            // r % 180 of 90 marks a quarter turn, where the image's width and height are swapped
            // for the ratio fit and for the source size.
            int r = rotation;
            if (r < 0) {
                r += 360;
            } // if
            // The target box is shrunk to keep the image's aspect ratio, and the device size is
            // recomputed from the shrunk box.
            Rectangle newBounds = maintainRatio((RasterImageData) imageData, x, y, width, height, r % 180 == 90);
            x = newBounds.getLeft();
            y = newBounds.getTop();
            width = newBounds.getWidth();
            height = newBounds.getHeight();
            deviceWidth = device.twipsToDeviceXDif(width);
            deviceHeight = device.twipsToDeviceYDif(height);
            int sourceWidth;
            int sourceHeight;
            if (r % 180 == 90) {
                // The requested source pixel size is the device size times screenScale. Example:
                // 300 device pixels at scale 2 request 600 pixels.
                sourceWidth = (int) (deviceHeight * screenScale);
                sourceHeight = (int) (deviceWidth * screenScale);
            }
            else {
                sourceWidth = (int) (deviceWidth * screenScale);
                sourceHeight = (int) (deviceHeight * screenScale);
            } // if
            image = ((RasterImageData) imageData).getImage(sourceWidth, sourceHeight);
        } // if
        if (image != null) {
            renderer.renderImage(
                    image,
                    x,
                    y,
                    (int) deviceWidth,
                    (int) deviceHeight,
                    rotation);
        }
        else {
            device.drawLine(de.dorrevia.mtext.editor.device.Color.BLACK, x, y, x + width, y + height);
            device.drawLine(de.dorrevia.mtext.editor.device.Color.BLACK, x, y + height, x + width, y);
        } // if
    } // drawImage

    /**
     * Draws a symbol.
     *
     * @param drawColor The color to be used for outlines wherever applicable.
     * @param penStyle The style to be used to draw outlines wherever applicable.
     * @param lineWidth The line width to be used to draw outlines wherever applicable.
     * @param symbolType Specifies which type of symbol is to be drawn.
     * @param x          x position.
     * @param y          y position.
     * @param width      Width in twips.
     * @param height     Height in twips.
     */
    @Override
    public void drawSymbol(
            Color drawColor,
            PenStyle penStyle,
            LineWidth lineWidth,
            SymbolType symbolType,
            int x,
            int y,
            int width,
            int height) {
        // The shadow is filled first, so the symbol outline is drawn on top of it.
        switch (symbolType.getId()) {
        case 2:
        case 3:
            // symbols with shadow
            if (mGraphics2D != null) {
                mGraphics2D.setPaint(
                        SwingGraphicsPaintFactory.createPaint(
                                twipsToDeviceX(x),
                                twipsToDeviceY(y),
                                Color.BLACK,
                                BrushStyle.BS_SOLID,
                                twipsToDeviceXDif((int) SwingGraphicsPaintFactory.PATTERN_SIZE_X_IN_TWIPS),
                                twipsToDeviceYDif((int) SwingGraphicsPaintFactory.PATTERN_SIZE_Y_IN_TWIPS)));

                Shape shape = createSymbolShadeShape(x, y, width, height, symbolType.getId());
                mGraphics2D.fill(shape);
            } // if
            break;
        } // switch
        mGraphics2D.setColor(SwingDeviceUtil.colorToAwtColor(drawColor));
        mGraphics2D.setStroke(SwingGraphicsStrokeFactory.createStroke(penStyle, lineWidth, getScaleFactor())
        );
        Shape shape = createSymbolShape(x, y, width, height, symbolType.getId());
        mGraphics2D.draw(shape);
    } // drawSymbol

    /**
     * Fills a symbol with at the given position and in the given size.
     *
     * @param fillColor The color to be used for filling wherever applicable.
     * @param brushStyle The style to be used to fill wherever applicable.
     * @param symbolType Specifies which type of symbol is to be drawn.
     * @param x          x position.
     * @param y          y position.
     * @param width      Width in twips.
     * @param height     Height in twips.
     */
    @Override
    public void fillSymbol(Color fillColor, BrushStyle brushStyle, SymbolType symbolType, int x, int y, int width,
            int height) {
        switch (symbolType.getId()) {
        case 2:
        case 3:
            // symbols with shadow
            if (mGraphics2D != null) {
                mGraphics2D.setPaint(
                        SwingGraphicsPaintFactory.createPaint(
                                twipsToDeviceX(x),
                                twipsToDeviceY(y),
                                Color.BLACK,
                                BrushStyle.BS_SOLID,
                                twipsToDeviceXDif((int) SwingGraphicsPaintFactory.PATTERN_SIZE_X_IN_TWIPS),
                                twipsToDeviceYDif((int) SwingGraphicsPaintFactory.PATTERN_SIZE_Y_IN_TWIPS)));

                Shape shape = createSymbolShadeShape(x, y, width, height, symbolType.getId());
                mGraphics2D.fill(shape);
            } // if
            break;
        } // switch

        // The pattern origin is the symbol's top-left corner, so patterns align with the symbol.
        mGraphics2D.setPaint(
                SwingGraphicsPaintFactory.createPaint(
                        twipsToDeviceX(x),
                        twipsToDeviceY(y),
                        fillColor,
                        brushStyle,
                        twipsToDeviceXDif((int) SwingGraphicsPaintFactory.PATTERN_SIZE_X_IN_TWIPS),
                        twipsToDeviceYDif((int) SwingGraphicsPaintFactory.PATTERN_SIZE_Y_IN_TWIPS)));
        Shape shape = createSymbolShape(x, y, width, height, symbolType.getId());
        mGraphics2D.fill(shape);
    } // fillSymbol

    private Shape createSymbolShape(int x, int y, int w, int h, int id) {
        Shape shape = null;
        // The bulge of the curved bottom edge is a sixth of the width, in integer twips. Example:
        // w = 600 gives 100 twips, dipping up on the right half and down on the left. Any id other
        // than 1 to 4 yields null.
        int ah = w / 6;
        switch (id) {
        case 1: // rectangle
        case 2: // rectangle with shadow
        case 3: // rectangle with shadow
            shape = new Rectangle2D.Double(
                    twipsToDeviceX(x),
                    twipsToDeviceY(y),
                    twipsToDeviceXDif(w),
                    twipsToDeviceYDif(h));
            break;

        case 4: { // rectangle with curved bottom edge
            GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD);

            path.moveTo((float) twipsToDeviceX(x), (float) twipsToDeviceY(y + h));
            path.lineTo((float) twipsToDeviceX(x), (float) twipsToDeviceY(y));
            path.lineTo((float) twipsToDeviceX(x + w), (float) twipsToDeviceY(y));
            path.lineTo((float) twipsToDeviceX(x + w), (float) twipsToDeviceY(y + h));
            path.curveTo(
                    (float) twipsToDeviceX(x + w),
                    (float) twipsToDeviceY(y + h - ah),
                    (float) twipsToDeviceX(x + w / 2),
                    (float) twipsToDeviceY(y + h - ah),
                    (float) twipsToDeviceX(x + w / 2),
                    (float) twipsToDeviceY(y + h));
            path.curveTo(
                    (float) twipsToDeviceX(x + w / 2),
                    (float) twipsToDeviceY(y + h + ah),
                    (float) twipsToDeviceX(x),
                    (float) twipsToDeviceY(y + h + ah),
                    (float) twipsToDeviceX(x),
                    (float) twipsToDeviceY(y + h));
            path.closePath();
            shape = path;
        }
            break;
        } // switch
        return shape;
    } // createSymbolShape

    /**
     * Controls whether anti aliasing will be used.
     */
    private boolean mForceAntiAliasing = false;

    /**
     * Defines the offset which is used to calculate the shape of the shade.
     */
    private static final int SHADE_OFFSET = 100;

    private Object mAntialiasingHint;

    /**
     * The shadow is offset 100 twips right and down. Id 2 starts at the bottom-left corner with a
     * diagonal edge, while id 3 starts at the offset with square corners. Other ids yield null,
     * and callers ask only for 2 and 3.
     */
    private Shape createSymbolShadeShape(int x, int y, int w, int h, int id) {
        GeneralPath path = null;
        int offset = SHADE_OFFSET;
        switch (id) {
        case 2:
            path = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
            path.moveTo(
                    (float) twipsToDeviceX(x),
                    (float) twipsToDeviceY(y + h));
            path.lineTo(
                    (float) twipsToDeviceX(x + offset),
                    (float) twipsToDeviceY(y + h + offset));
            path.lineTo(
                    (float) twipsToDeviceX(x + w + offset),
                    (float) twipsToDeviceY(y + h + offset));
            path.lineTo(
                    (float) twipsToDeviceX(x + w + offset),
                    (float) twipsToDeviceY(y + offset));
            path.lineTo(
                    (float) twipsToDeviceX(x + w),
                    (float) twipsToDeviceY(y));
            path.lineTo(
                    (float) twipsToDeviceX(x + w),
                    (float) twipsToDeviceY(y + h));
            path.closePath();
            break;

        case 3:
            path = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
            path.moveTo(
                    (float) twipsToDeviceX(x + offset),
                    (float) twipsToDeviceY(y + h));
            path.lineTo(
                    (float) twipsToDeviceX(x + offset),
                    (float) twipsToDeviceY(y + h + offset));
            path.lineTo(
                    (float) twipsToDeviceX(x + w + offset),
                    (float) twipsToDeviceY(y + h + offset));
            path.lineTo(
                    (float) twipsToDeviceX(x + w + offset),
                    (float) twipsToDeviceY(y + offset));
            path.lineTo(
                    (float) twipsToDeviceX(x + w),
                    (float) twipsToDeviceY(y + offset));
            path.lineTo(
                    (float) twipsToDeviceX(x + w),
                    (float) twipsToDeviceY(y + h));
            path.closePath();
            break;
        } // switch
        return path;
    } // createSymbolShadeShape

    @Override
    public abstract boolean isPrinter();

    @Override
    public abstract double twipsToDeviceX(int twips);

    @Override
    public abstract double twipsToDeviceXDif(int twips);

    @Override
    public abstract double twipsToDeviceY(int twips);

    @Override
    public int twipsToDeviceXInt(int x) {
        // Math.round rounds halves up: 2.5 becomes 3 and -2.5 becomes -2.
        return (int) Math.round(twipsToDeviceX(x));
    }

    @Override
    public int twipsToDeviceXDifInt(int x) {
        return (int) Math.round(twipsToDeviceXDif(x));
    }

    @Override
    public int twipsToDeviceYInt(int y) {
        return (int) Math.round(twipsToDeviceY(y));
    }

    @Override
    public int twipsToDeviceYDifInt(int y) {
        return (int) Math.round(twipsToDeviceYDif(y));
    }

    @Override
    public abstract double twipsToDeviceYDif(int twips);

    @Override
    public abstract int deviceToTwipsX(double device);

    @Override
    public abstract int deviceToTwipsXDif(double device);

    @Override
    public abstract int deviceToTwipsY(double device);

    @Override
    public abstract int deviceToTwipsYDif(double device);

    @Override
    public void dispose() {
        mPaintListeners.clear();
        mScreenDeviceListeners.clear();
        // AWT ignores a null listener, so this call is harmless when no screen listener was ever
        // added.
        removeComponentListener(mComponentListener);
    } // dispose

    public ImageRenderer getImageRenderer() throws ImageRendererNotAvailableException {
        // The image renderer is created on first use and then reused.
        if (mImageRenderer == null) {
            mImageRenderer = new ImageRenderer();
        } // if
        return mImageRenderer;
    } // getImageRenderer

    @Override
    public Graphics2D getGraphics2D() {
        return mGraphics2D;
    } // getGraphics2D

    private boolean mIsBlendingImages;

    @Override
    public boolean isBlendingImages() {
        return mIsBlendingImages;
    }

    @Override
    public void setBlendingImages(boolean blendingImages) {
        mIsBlendingImages = blendingImages;
    }

    public void setForceAntiAliasing(boolean forceAntiAliasing) {
        mForceAntiAliasing = forceAntiAliasing;
    } // setForceAntiAliasing

    /**
     * Returns the current horzontal align.
     *
     * @return The current horzontal align.
     */
    @Override
    public Align getHorizontalAlign() {
        return mHorizontalAlign;
    }

    /**
     * Sets the horizontal align.
     *
     * @param value The horizontal align to be set.
     */
    @Override
    public void setHorizontalAlign(Align value) {
        // Repaints only when the alignment actually changes.
        if (!mHorizontalAlign.equals(value)) {
            mHorizontalAlign = value;
            repaint();
        }
    } // setHorizontalAlign

    /**
     * Returns whther the cursor is currently selected.
     *
     * @return true, if the cursor is currently selected.
     */
    protected boolean isHighlightCursor() {
        return false;
    } // isHighlightCursor

    /**
     * Returns the suitable color to be used for drawing the cursor.
     *
     * @param backgroundColor The background color at the current cursor position.
     *                        May be null, if text attributes cannot be calculated yet.
     * @return The suitable color to be used for drawing the cursor.
     */
    protected java.awt.Color getCursorColor(Color backgroundColor) {
        java.awt.Color color = mCaretColor;
        // Dark backgrounds get the inverted caret color. A null background keeps the normal caret
        // color.
        if ((backgroundColor != null) && !backgroundColor.isLight()) {
            color = mInvertedCaretColor;
        } // if
        return color;
    } // getCursorColor

    public void setReplacementCharacter(Character replacement, boolean checkEnabled) {
        mReplacementChar = replacement;
        mMissingCharCheckEnabled = checkEnabled;
    }

} // Graphics2DDevice
