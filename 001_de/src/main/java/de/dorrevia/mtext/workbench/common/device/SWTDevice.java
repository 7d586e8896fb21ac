package de.dorrevia.mtext.workbench.common.device;

import de.dorrevia.mtext.editor.device.BaselineCorrectionAwareDevice;
import de.dorrevia.mtext.editor.device.BrushStyle;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.DeviceImageRenderer;
import de.dorrevia.mtext.editor.device.LineEnd;
import de.dorrevia.mtext.editor.device.LineJoin;
import de.dorrevia.mtext.editor.device.LineWidth;
import de.dorrevia.mtext.editor.device.PaintListener;
import de.dorrevia.mtext.editor.device.PenStyle;
import de.dorrevia.mtext.editor.device.RenderableLetter;
import de.dorrevia.mtext.editor.device.ScreenDeviceListener;
import de.dorrevia.mtext.editor.device.java2d.Graphics2DDevice;
import de.dorrevia.mtext.editor.device.java2d.IGraphics;
import de.dorrevia.mtext.editor.device.java2d.ImageRendererNotAvailableException;
import de.dorrevia.mtext.editor.device.java2d.Java2DFontManager;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.graf.SymbolType;
import de.dorrevia.mtext.editor.model.graf.TextStartPosition;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.format.font.EnhancedFontMetrics;
import de.dorrevia.mtext.format.font.FontAdapterHelper;
import de.dorrevia.mtext.format.render.ComposedGlyphHelper;
import de.dorrevia.mtext.util.math.Geometry;
import de.dorrevia.mtext.workbench.common.parts.CommonFigureHelper;
import de.dorrevia.mtext.workbench.common.util.ImageUtils;

import java.awt.Graphics2D;
import java.awt.SystemColor;
import java.awt.font.TextAttribute;
import java.awt.font.TransformAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.themes.ColorUtil;

/**
 * 
 * A SWT mtext device. Operates on a SWT Graphics handle (org.eclipse.draw2d.Graphics)
 *
 */
// TODO: ensure awtImage disposes correctly
public class SWTDevice implements Device, IGraphics, BaselineCorrectionAwareDevice
{
    private final Control mParent;
    /**
     * This field is only valid while {@link #firePaintEvent(Graphics)} is executed. 
     */
    private Graphics mGraphics = null;
    private final ArrayList<PaintListener> mPaintListeners;
    private ArrayList<ScreenDeviceListener> mScreenDeviceListeners;

    /**
     * zoom value: 0.5 = 50%, 1 = 100%, 2 = 200%...
     */
    private double mZoom;
    /**
     * These initializers need Display.getCurrent(), so the device must be created on the display
     * thread. The constructor then replaces both values with the default display's DPI.
     */
    private int mPixelsPerInchX = Display.getCurrent().getDPI().x;
    private int mPixelsPerInchY = Display.getCurrent().getDPI().y;
    
    
    private static final PaletteData PALETTE_DATA = new PaletteData(0xff0000, 0x00ff00, 0x0000ff);
    private static final int TRANSPARENT_COLOR = 0x123456;
    private static final TransformAttribute IDENT_TX_ATTRIBUTE = new TransformAttribute(new AffineTransform());
    private BufferedImage awtImage;
    private Image swtImage;
    private ImageData swtImageData;
    private int[] awtPixels;
    int mTopShift = 0;
    private Map<FontData, Font> mFontCache = new HashMap<FontData, Font>();
    /**
     * Zoom value the cached fonts were created for.
     */
    private double mFontCacheZoom = 1;
    private final org.eclipse.swt.graphics.Device mDevice;
    /**
     * Zoom value saved while an image is drawn with a zoom of 1.
     */
    private double mOldZoom;
    
    // ###################### Konstruktor ########################
    /**
     * Create a new mtext device with no graphics handle.
     * The device uses the pixels per inch values of the default display.
     */
    public SWTDevice()
    {
        super();
        mPaintListeners = new ArrayList<PaintListener>();
        mGraphics = null;
        mParent = null;
        mZoom = 1;
        mDevice = Display.getDefault();
        setPixelsPerInchX(mDevice.getDPI().x);
        setPixelsPerInchY(mDevice.getDPI().y);
    }
    
    /**
     * Determine the clipping rectangle of this paint event.
     * @return The clipping rectangle or null if it not set.
     */
    private Rectangle getClipping()
    {
        Rectangle result = new Rectangle();
        mGraphics.getClip(result);
        // Only the width is checked. A clip with zero width counts as no clip.
        if (result.width == 0) 
        {
            return null;
        }
        return result;
    }
    
    /**
     * Indicate to all paint listeners that a paint event occurred.
     * @param graphics A SWT Graphics handle which is used for the painting. The mtext device
     *     will use this graphics handle for all drawing operations.
     */
    public void firePaintEvent(Graphics graphics)
    {
        // All drawing methods use this handle and need it set. They are meant to be called from
        // the paint listeners below.
        mGraphics = graphics;
        // Advanced graphics must be on before the rotate, setAlpha and path calls used by the
        // drawing methods.
        mGraphics.setAdvanced(true);
        
        Rectangle rect = getClipping();
        de.dorrevia.mtext.editor.device.Rectangle clipRect = null;
        if (rect == null)
        {
            clipRect = null;
        } else
        {
            // The device clip is widened by one pixel on each side before it is converted to
            // twips, so that truncation in deviceToTwips does not cut off edge content. A
            // zero-width clip is passed on as null.
            clipRect = new de.dorrevia.mtext.editor.device.Rectangle(deviceToTwipsX(rect.x - 1), deviceToTwipsY(rect.y - 1), 
                deviceToTwipsXDif(rect.width + 2), deviceToTwipsYDif(rect.height + 2));
        }
        // The size is read on each pass, so a listener added during painting is called in the same
        // event.
        for (int i = 0; i < mPaintListeners.size(); ++i)
        {
            PaintListener paintListener = mPaintListeners.get(i);

            paintListener.paint(this, clipRect);

        }
    }

    private void fireResizeEvent()
    {
        // The count is read once, so a listener added during this dispatch is not notified until
        // the next event.
        int cnt = mScreenDeviceListeners.size();
        for (int i = 0; i < cnt; i++)
        {
            mScreenDeviceListeners.get(i).deviceResized(this);
        }
    }

    private void fireMovedEvent()
    {
        int cnt = mScreenDeviceListeners.size();
        for (int i = 0; i < cnt; i++)
        {
            mScreenDeviceListeners.get(i).deviceMoved(this);
        }
    }

    public void addPaintListener(PaintListener listener)
    {
        mPaintListeners.add(listener);
    }
    
    public void addScreenDeviceListener(ScreenDeviceListener listener)
    {
        // Listeners are dropped when there is no parent control. The no-argument constructor
        // always leaves mParent null.
        if(mParent != null)
        {
            if (mScreenDeviceListeners == null)
            {
                mScreenDeviceListeners = new ArrayList<ScreenDeviceListener>();
                // The control listener is attached once, when the first screen listener arrives.
                // Removing all listeners does not detach it.
                mParent.addControlListener(createControlListener());
            }
            mScreenDeviceListeners.add(listener);
        }
    }

    private ControlListener createControlListener()
    {
        return new ControlListener()
        {
            public void controlMoved(ControlEvent e)
            {
                fireMovedEvent();
            }

            public void controlResized(ControlEvent e)
            {
                fireResizeEvent();
            }
        };
    }
    
    /**
     * Translate the passed value (in device coordinates) into a twips value based on the horizontal dpi.
     */
    public int deviceToTwipsX(double x)
    {
        // This is the inverse of twipsToDeviceX, but it truncates toward zero. The *Int
        // conversions to device values round instead.
        double res = Constants.inchToTwips(x) / mPixelsPerInchX;
        res = res / mZoom;
        return (int) res;
    }

    /**
     * Translate the passed value (in device coordinates) into a twips value based on the horizontal dpi.
     */
    public int deviceToTwipsXDif(double x)
    {
        double res = Constants.inchToTwips(x) / mPixelsPerInchX;
        res = res / mZoom;
        return (int) res;
    }
    
    /**
     * Translate the passed value (in device coordinates) into a twips value based on the vertical dpi.
     * */
    public int deviceToTwipsY(double y)
    {
        // Removes the shift that twipsToDeviceY adds, so a round trip keeps the same origin.
        y = y - mTopShift;
        double res = Constants.inchToTwips(y) / mPixelsPerInchY;
        res = res / mZoom;
        return (int) res;
    }

    /**
     * Translate the passed value (in device coordinates) into a twips value based on the vertical dpi.
     */
    public int deviceToTwipsYDif(double y)
    {
        double res = Constants.inchToTwips(y) / mPixelsPerInchY;
        res = res / mZoom;
        return (int) res;
    }
    
    /**
     * Similar to {@link #drawArc(Color, PenStyle, LineWidth, LineEnd, LineJoin, int, int, int, int, float, float)}
     * but without specifying pen style, line width and line ends. A solid pen with a line width of 1
     * is used.
     */
    public void drawArc(Color color, int x, int y, int width, int height, float start, float extent)
    {
        drawArc(color, PenStyle.PS_SOLID, new LineWidth(1), x, y, width, height, start, extent);
    }

    /**
     * Similar to {@link #drawArc(Color, PenStyle, LineWidth, LineEnd, LineJoin, int, int, int, int, float, float)}
     * but without specifying line ends and joins. The default line end and line join are used.
     */
    public void drawArc(Color color, PenStyle penStyle, LineWidth lineWidth, int x, int y, int width, int height,
        float start, float extent)
    {
        drawArc(color, penStyle, lineWidth, LineEnd.DEFAULT, LineJoin.DEFAULT, x, y, width, height, start, extent);
    }

    /**
     * Draw an arc by using the color, pen style and line width, together with the two lines 
     * from the center of the ellipse to the ends of the arc. 
     * The arc is specified with the bounding rectangle and starting and ending angles. 
     * The point x+width specifies the rightmost x coordinate and y+height specifies the bottommost y coordinate. 
     * @param color - color to draw this segment
     * @param penStyle - pen style, e.g. PS_SOLID, PS_DOT...
     * @param lineWidth - line width
     * @param lineEnd - line end to be used
     * @param lineJoin - line join, e.g. line join to be used, bevel, miter or round
     * @param x - the x coordinate of the upper left corner of the imaginary rectangle used to define the arc
     * @param y - the y coordinate of the upper left corner of the imaginary rectangle used to define the arc
     * @param width - the width of the imaginary rectangle used to define the arc
     * @param height - the height of the imaginary rectangle used to define the arc
     * @param start - the beginning angle
     * @param extent - the size of the angular arc
     */
    public void drawArc(Color color, PenStyle penStyle, LineWidth lineWidth, LineEnd lineEnd, LineJoin lineJoin,
        int x, int y, int width, int height, float start, float extent)
    {
        // PS_NONE returns before any graphics state is changed.
        if (PenStyle.PS_NONE.equals(penStyle))
        {
            return;
        }
        
        setLineAttributes(color, lineWidth, penStyle, lineEnd, lineJoin);
        x = twipsToDeviceXInt(x);
        y = twipsToDeviceYInt(y);
        width = twipsToDeviceXDifInt(width);
        height = twipsToDeviceYDifInt(height);

        // A PrecisionPoint keeps the half-pixel center for odd widths or heights.
        Point center = new PrecisionPoint(x + (width / 2.0), y + (height / 2.0));

        // draw the arc and the two lines to complete the pie
        int startAngle = calculateEllipseAngle((int)start, width, height);
        int endAngle = calculateEllipseAngle((int)(start + extent), width, height);
        // The pie lines use the converted angles so that they meet the arc drawn below. SWT takes
        // the sweep endAngle - startAngle, not the end angle.
        Point arcStartPoint = calculateArcPoint(startAngle, x, y, width, height);
        Point arcEndPoint = calculateArcPoint(endAngle, x, y, width, height);

        // first draw the arc (this needs the begin and the end angle)
        mGraphics.drawArc(x, y, width, height, startAngle, endAngle - startAngle);

        // now draw the two lines to the center
        mGraphics.drawLine(center, arcStartPoint);
        mGraphics.drawLine(center, arcEndPoint);
    }

    public float getPrecision()
    {
        // Without ScaledGraphics the precision is 1.
        if (mGraphics instanceof ScaledGraphics)
        {
            return (float) ((ScaledGraphics) mGraphics).getPrecision();
        }
        return 1;
    }
    
    public static Point calculateArcPoint(int angle, int x, int y, int width, int height)
    {
        // The angle is negated because device y grows downward, so counter-clockwise angles need a
        // flipped sine. Example: angle 90 on a 100x50 box at 0,0 gives the top center, 50,0.
        double rad = Math.toRadians(-angle);
        double dx = x + (Math.cos(rad) * 0.5 + 0.5) * width;
        double dy = y + (Math.sin(rad) * 0.5 + 0.5) * height;
        return new PrecisionPoint(dx, dy);
    }    

    /**
     * Converts an angle measured around the center into the matching ellipse parameter angle,
     * using tan(result) = tan(angle) * width / height. Example: a 200x100 ellipse maps 45 to 63
     * and 135 to 117. The quadrant corrections below assume an angle from 0 to 360.
     */
    public static int calculateEllipseAngle(int angle, int ellipseWidth, int ellipseHeight)
    {
        // map the angle on a circle to the corresponding angle on the ellipse
        if (angle % 90 == 0)
        {
            // Multiples of 90 are returned unchanged. tan is unbounded at 90 and 270, and the
            // mapping leaves 0 and 180 as they are.
            return angle;
        }
        double ratio = (double) ellipseWidth / (double) ellipseHeight;
        double result = Math.toDegrees(Math.atan(Math.tan(Math.toRadians(angle)) * ratio));
        // atan returns values from -90 to 90. A negative result is moved into the 90 to 180 range,
        // and angles above 180 are then moved up by another half turn.
        if (result < 0)
        {
            result += 180.0;
        }
        if (angle > 180)
        {
            result += 180.0;
        }
        return (int)Math.round(result);
    }

    public void drawCaret(int x, int y, int width, int height, Color backgroundColor)
    {
    }

    public void drawEllipse(Color color, int x, int y, int width, int height)
    {
        // Sets only the colour, so the line style, width, cap and join left by the previous draw
        // call still apply.
        mGraphics.setForegroundColor(SWTDeviceUtil.mtextColorToSWTColor(getDevice(), color));
        mGraphics.drawOval(
            twipsToDeviceXInt(x),
            twipsToDeviceYInt(y),
            twipsToDeviceXDifInt(width),
            twipsToDeviceYDifInt(height));
    }

    /**
     * Draw ellipse using pen style, line width and color.
     * @param color - line color
     * @param penStyle - pen style, e.g. PS_SOLID, PS_DOT...
     * @param lineWidth
     * @param x The horizontal coordinate of the bounding rectangle.
     * @param y The vertical coordinate of the bounding rectangle.
     * @param width The width of the bounding rectangle.
     * @param height The height of the bounding rectangle.
     */
    public void drawEllipse(Color color, PenStyle penStyle, LineWidth lineWidth, 
        int x, int y, int width, int height)
    {
        drawEllipse(color, penStyle, lineWidth, LineEnd.DEFAULT, x, y, width, height);
    }
    
    /**
     * Draw ellipse using pen style, line width, line ends and color.
     * @param color - line color
     * @param penStyle - pen style, e.g. PS_SOLID, PS_DOT...
     * @param lineWidth
     * @param lineEnd
     * @param x The horizontal coordinate of the bounding rectangle.
     * @param y The vertical coordinate of the bounding rectangle.
     * @param width The width of the bounding rectangle.
     * @param height The height of the bounding rectangle.
     */
    public void drawEllipse(Color color, PenStyle penStyle, LineWidth lineWidth, LineEnd lineEnd,
        int x, int y, int width, int height)
    {
        if (PenStyle.PS_NONE.equals(penStyle))
        {
            return;
        }
        
        setLineAttributes(color, lineWidth, penStyle, lineEnd, null);
        mGraphics.drawOval(
            twipsToDeviceXInt(x),
            twipsToDeviceYInt(y),
            twipsToDeviceXDifInt(width),
            twipsToDeviceYDifInt(height));
    }

    /**
     * Ignore antialiasing flag.
     */
    public void drawEllipse(Color color, int x, int y, int width, int height, boolean antialiased)
    {
        drawEllipse(color, x, y, width, height);
    }

    public void drawHighlightRectangle(Color color, int x, int y, int width, int height)
    {
    // TODO: dummy implementation - change this
    }
    
    private class SWTDeviceImageRenderer implements DeviceImageRenderer
    {
        private static final int HALF_TRANSPARENCY = 0x80;

        public SWTDeviceImageRenderer()
        {
        }
    
        private void fillImageBackground(java.awt.Rectangle rect)
        {
            org.eclipse.swt.graphics.Color oldColor = mGraphics.getBackgroundColor();
            try
            {
                mGraphics.setBackgroundColor(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
                mGraphics.fillRectangle(rect.x, rect.y, (int)rect.getWidth(), (int)rect.getHeight());
            }
            finally
            {
                // Restores the caller's background colour even if the fill fails.
                mGraphics.setBackgroundColor(oldColor);
            }
        }        
        
        public void renderImage(RenderedImage image,
            int x, int y, int deviceWidth, int deviceHeight,
            int rotation)
        {
            BufferedImage bufferedImage = ImageUtils.convertRenderedImage(image);
            // TODO: cache the swtImage to improve performance
            Image swtImg = new Image(Display.getDefault(), CommonFigureHelper.convertImageToSWT(bufferedImage));
            try
            {
                bufferedImage.flush();
                
                // x and y are converted at zoom 1 inside a graphics scaled by the saved zoom. The
                // scale is taken back by 1 / mOldZoom after drawing.
                mGraphics.scale(mOldZoom);
                x = twipsToDeviceXInt(x);
                y = twipsToDeviceYInt(y);
                
                int alpha = mGraphics.getAlpha();
                boolean isBlendingImages = ((ScaledGraphics) mGraphics).isBlendingImages();

                if (rotation != 0)
                {
                    java.awt.Rectangle rect = Geometry.getInnerRectangleSize(new java.awt.Rectangle(x, y, deviceWidth, deviceHeight), rotation, (double)image.getHeight() / (double)image.getWidth());
                    // transform the graphics object to rotate
                    // the image on the center of the graphics
                    mGraphics.translate(rect.x + (rect.width / 2), rect.y + (rect.height / 2));
                    // Rotates around the center of rect. The translate, rotate and translate
                    // sequence is repeated after drawing with the opposite angle.
                    mGraphics.rotate(-rotation);
                    mGraphics.translate(-(rect.x + (rect.width / 2)), -(rect.y + (rect.height / 2)));
                    try
                    {
                        ((ScaledGraphics) mGraphics).setBlendingImages(false);
                        // The image area is filled white first and the image is drawn at alpha
                        // 0x80 on top. Blending is switched off for the draw, and alpha and
                        // blending are restored in finally.
                        fillImageBackground(rect);
                        mGraphics.setAlpha(HALF_TRANSPARENCY);
                        mGraphics.drawImage(swtImg, 0, 0, image.getWidth(), image.getHeight(), rect.x, rect.y, (int)rect.getWidth(), (int)rect.getHeight());
                    }
                    finally
                    {
                        mGraphics.setAlpha(alpha);
                        ((ScaledGraphics) mGraphics).setBlendingImages(isBlendingImages);
                    }
                    mGraphics.translate(rect.x + (rect.width / 2), rect.y + (rect.height / 2));
                    mGraphics.rotate(rotation);
                    mGraphics.translate(-(rect.x + (rect.width / 2)), -(rect.y + (rect.height / 2)));
                } else
                {
                    // Without rotation, the image is drawn at its pixel size, and the white
                    // background covers the same area.
                    java.awt.Rectangle rect = new java.awt.Rectangle(x, y, swtImg.getImageData().width, swtImg.getImageData().height); 
                    try
                    {
                        ((ScaledGraphics) mGraphics).setBlendingImages(false);
                        fillImageBackground(rect);
                        mGraphics.setAlpha(HALF_TRANSPARENCY);
                        mGraphics.drawImage(swtImg, x, y);
                    }
                    finally
                    {
                        mGraphics.setAlpha(alpha);
                        ((ScaledGraphics) mGraphics).setBlendingImages(isBlendingImages);
                    }
                }
                
                mGraphics.scale(1.0 / mOldZoom);
            } finally
            {
                // The SWT image is created for each call and always disposed here.
                swtImg.dispose();
            }
        }
    }
    
    public void drawImage(int x, int y, int width, int height, int rotation, 
        de.dorrevia.mtext.editor.device.ImageData image)
        throws ImageRendererNotAvailableException
    {
        SWTDeviceImageRenderer renderer = new SWTDeviceImageRenderer();
        // The zoom is held at 1 while Graphics2DDevice renders. The renderer scales the graphics
        // by mOldZoom itself, and the zoom is restored in finally. mOldZoom is a single field, so
        // drawImage must not be nested.
        mOldZoom = getZoom();
        try
        {
            setZoom(1.0);
            Graphics2DDevice.drawImage(this, 1.0, renderer, x, y, width, height, rotation, image);
        } finally
        {
            setZoom(mOldZoom);
        }
    }

    public void drawLetter(int x, int y, Color color, RenderableLetter letter)
    {
        // These characters are never drawn.
        switch(letter.getCharacter())
        {
            case '\t':
            case '\r':
            case '\uf023':
            case '\uf024':
            case '\uf025':
                return;
        }
        
        mGraphics.setForegroundColor(SWTDeviceUtil.mtextColorToSWTColor(getDevice(), color));
        // The caller's font is restored in finally, after the letter font is applied.
        Font originalFont = mGraphics.getFont();
        try
        {
            applyFont(letter);
    
            int deviceX = (int)twipsToDeviceX(x);
            int deviceY = (int)twipsToDeviceY(y);        
            String chars  = letter.getChars();
            mGraphics.drawString(chars, deviceX, deviceY);
        }
        finally
        {
            mGraphics.setFont(originalFont);
        }
    }

    /**
     * Apply the font of the specified letter
     * to be used from consecutive drawString() operations.
     */
    private void applyFont(RenderableLetter letter)
    {
        FontData fontData = letter.getFont();
        Color fontColor = fontData.getFontInformation().getColor();
        // While images are blended, the letter colour is moved halfway toward white for the
        // createFont call only. It is restored at once, so the letter's FontData ends up
        // unchanged.
        if (isBlendingImages())
        {
            RGB blendedColor = ColorUtil.blend(Display.getDefault().getSystemColor(SWT.COLOR_WHITE).getRGB(),
                new RGB(fontColor.r(), fontColor.g(), fontColor.b()), 50);
            fontData.getFontInformation().setColor(new Color(blendedColor.red, blendedColor.green, blendedColor.blue));
        }
        Font font = createFont(fontData);
        if (isBlendingImages())
        {
            fontData.getFontInformation().setColor(fontColor);
        }
        mGraphics.setFont(font);
    }
    
    /**
     * This operation draws a combining letter positioned relative to the previous character.
     * <br>
     * NOTE: The implementation is quite slow compared to {@link #drawLetter(int, int, Color, RenderableLetter)}
     * and should therefore only be used when necessary.
     */
    public void drawCombiningLetter(int prevX, char prevChar, int x, int y, Color color, RenderableLetter letter)
    {
        mGraphics.setForegroundColor(SWTDeviceUtil.mtextColorToSWTColor(getDevice(), color));
        Font originalFont = mGraphics.getFont();
        try
        {
            applyFont(letter);
            
            // draw the char
            float deviceX = (float) twipsToDeviceX(x);
            float deviceY = (float) twipsToDeviceY(y);
            char letterChar = letter.getCharacter();
            // The previous character is paired with the letter so that ComposedGlyphHelper can
            // place the combining mark. The position it returns is in twips and is converted
            // below.
            String combined = new String(new char[]{prevChar, letterChar});
            ComposedGlyphHelper.StringTextChunk chunk = new ComposedGlyphHelper.StringTextChunk(
                combined, x, y, 0, 0, null);
            Java2DFontManager fontManager = UI.getInstance().getJava2DFontManager();
            Map<TextAttribute, Object> attrs = prepareTextAttributes(letter.getFont());
            java.awt.Font awtFont = fontManager.getFont(attrs);
            if (letter.getFont().isItalic())
            {
                attrs.put(TextAttribute.POSTURE, TextAttribute.POSTURE_REGULAR);
            }
            EnhancedFontMetrics metrics = FontAdapterHelper.getEnhancedFontMetrics(awtFont, null, false);
            ComposedGlyphHelper.TextChunk drawnChunk = ComposedGlyphHelper.INSTANCE.drawCharComponent(
                metrics, prevX, x, y, prevChar, letterChar, chunk, 0);
            deviceX = (float)twipsToDeviceX((int)drawnChunk.getPositionX());
            deviceY = (float)twipsToDeviceY((int)drawnChunk.getPositionY());
            String chars  = letter.getChars();
            mGraphics.drawString(chars, (int)deviceX, (int)deviceY);
        }
        finally
        {
            mGraphics.setFont(originalFont);
        }
    }

    /**
     * Filter the text-specific attributes from the passed FontData font.
     * @param font font data
     * @return attribute table
     */
    private Map<TextAttribute, Object> prepareTextAttributes(FontData font)
    {
        // Hashtable rejects null values, so the font name must not be null.
        Hashtable<TextAttribute, Object> fontAttrs =
            new Hashtable<TextAttribute, Object>(6, 0.9f);

        fontAttrs.put(TextAttribute.TRANSFORM, IDENT_TX_ATTRIBUTE);
        fontAttrs.put(TextAttribute.FAMILY, font.getFontName());
        // The text size includes the zoom, and sub- or superscript fonts use the superscript point
        // size.
        double size = mZoom;
        if (font.isSubscript() || font.isSuperscript())
        {
            size *= font.getSuperscriptPointSize();
        }
        else
        {
            size *= font.getPointSize();
        }
                                        
        fontAttrs.put(TextAttribute.SIZE, (float) size);
        fontAttrs.put(TextAttribute.WEIGHT,
            (font.isBold())
                ? TextAttribute.WEIGHT_BOLD
                : TextAttribute.WEIGHT_REGULAR);
        fontAttrs.put(TextAttribute.POSTURE,
            (font.isItalic())
                ? TextAttribute.POSTURE_OBLIQUE
                : TextAttribute.POSTURE_REGULAR);
        fontAttrs.put(TextAttribute.FOREGROUND, Color.BLACK); 
        
        return fontAttrs;
    }
    
    public void drawLine(Color color, int x1, int y1, int x2, int y2)
    {
        drawLine(color, LineWidth.DEFAULT, PenStyle.PS_SOLID, x1, y1, x2, y2, true);
    }
    
    /**
     * Ignore antialiasing flag.
     */
    public void drawLine(Color color, int x1, int y1, int x2, int y2, boolean antiAliased)
    {
        drawLine(color, LineWidth.DEFAULT, PenStyle.PS_SOLID, x1, y1, x2, y2, antiAliased);
    }

    public void drawLine(Color color, LineWidth lineWidth, PenStyle ps, int x1, int y1, int x2, int y2)
    {
        drawLine(color, lineWidth, ps, x1, y1, x2, y2, true);
    }

    public void drawLine(Color color, LineWidth lineWidth, PenStyle ps, int x1, int y1, int x2, int y2, boolean antialiased)
    {
        setLineAttributes(color, lineWidth, ps);
        mGraphics.drawLine(twipsToDeviceXInt(x1), twipsToDeviceYInt(y1), twipsToDeviceXInt(x2), twipsToDeviceYInt(y2));
    }

    /**
     * Sets the line width, color, line ends and line joins to the current graphics object.
     * Convenience operation
     * @param color line color
     * @param lineWidth line width
     * @param ps Pen Style
     */
    private void setLineAttributes(Color color, LineWidth lineWidth, PenStyle ps)
    {
        setLineAttributes(color, lineWidth, ps, null, LineJoin.DEFAULT);
    }
    
    /**
     * Sets the line width, color, line ends and line joins to the current graphics object.
     * Convenience operation
     * @param color line color
     * @param lineWidth line width
     * @param ps Pen Style
     * @param lineEnd line end
     * @param lineJoin line join
     */
    private void setLineAttributes(Color color, LineWidth lineWidth, PenStyle ps, LineEnd lineEnd,
        LineJoin lineJoin)
    {
    	// A line end id of 0 maps to a square cap, 1 to round and 2 to flat, and any other id to
    	// square. With no line end, a pen style id of 0 gives a square cap and any other id gives
    	// a round cap.
    	int cap = 0;
    	if (lineEnd != null)
    	{
	        switch (lineEnd.getId())
	        {
	        	case 0:
	        		cap = SWT.CAP_SQUARE;
	        		break;
	        	case 1:
	        		cap = SWT.CAP_ROUND;
	        		break;
	        	case 2:
	        		cap = SWT.CAP_FLAT;
	        		break;
	            default:
	            	cap = SWT.CAP_SQUARE;
	                break;
	        }
    	} else
    	{
    		// take cap given by line style:
    		cap = (ps.getId() == 0)
    			? SWT.CAP_SQUARE
    			: SWT.CAP_ROUND;
    	}
    	// A null join falls back to LineJoin.DEFAULT. Join id 0 maps to miter, 1 to round and 2 to
    	// bevel, and any other id to miter.
    	if (lineJoin == null)
    	{
    		lineJoin = LineJoin.DEFAULT;
    	}
        int join = 0;
    	switch (lineJoin.getId())
        {
            case 0:
                join = SWT.JOIN_MITER;
                break;
            case 1:
                join = SWT.JOIN_ROUND;
                break;
            case 2:
                join = SWT.JOIN_BEVEL;
                break;
            default:
                join = SWT.JOIN_MITER;
                break;
        }
        
        mGraphics.setForegroundColor(SWTDeviceUtil.mtextColorToSWTColor(getDevice(), color)); 
        mGraphics.setLineStyle(SWTDeviceUtil.mtextPenStyleToSWTLineStyle(ps));
        // The point width is multiplied by the graphics precision, which is 1 unless painting
        // through ScaledGraphics.
        mGraphics.setLineWidthFloat(lineWidth.getPointWidth() * getPrecision());
        mGraphics.setLineCap(cap);
        mGraphics.setLineJoin(join);
    }
    
    public void drawPolygon(Color color, int[] xpoints, int[] ypoints)
    {
        drawPolygon(color, PenStyle.PS_SOLID, LineWidth.DEFAULT, xpoints, ypoints);
    }

    public void drawPolygon(Color color, PenStyle penStyle, LineWidth lineWidth, int[] xpoints, int[] ypoints)
    {
        drawPolygon(color, penStyle, lineWidth, LineEnd.DEFAULT, LineJoin.DEFAULT, xpoints, ypoints);
    }
    
    public void drawPolygon(Color color, PenStyle penStyle, LineWidth lineWidth, LineEnd lineEnd, LineJoin lineJoin, int[] xpoints, int[] ypoints)
    {
        setLineAttributes(color, lineWidth, penStyle, lineEnd, lineJoin);
        int[] points = createPolyPoints(xpoints, ypoints);
        mGraphics.drawPolygon(points);
    }

    /**
     * Ignore antialiasing flag.
     */
    public void drawPolygon(Color color, int[] xpoints, int[] ypoints, boolean antialiased)
    {
        drawPolygon(color, xpoints, ypoints);
    }

    private int[] createPolyPoints(int[] xpoints, int[] ypoints)
    {
        int[] points = new int[xpoints.length * 2];
        for (int i = 0; i < xpoints.length; ++i)
        {
            points[i * 2] = twipsToDeviceXInt(xpoints[i]);
            points[i * 2 + 1] = twipsToDeviceYInt(ypoints[i]);
        }
        return points;
    }
    
    public void drawPolyline(Color color, int[] xpoints, int[] ypoints)
    {
        drawPolyline(color, PenStyle.PS_SOLID, LineWidth.DEFAULT, xpoints, ypoints);
    }

    public void drawPolyline(Color color, PenStyle penStyle, LineWidth lineWidth, int[] xpoints, int[] ypoints)
    {
        // Passing a null line end makes setLineAttributes take the cap from the pen style.
        // Polygons, rectangles and arcs pass LineEnd.DEFAULT instead.
        drawPolyline(color, penStyle, lineWidth, (LineEnd)null, LineJoin.DEFAULT, xpoints, ypoints);
    }
    
    public void drawPolyline(Color color, PenStyle penStyle, LineWidth lineWidth, LineEnd lineEnd, LineJoin lineJoin, int[] xpoints, int[] ypoints)
    {
        setLineAttributes(color, lineWidth, penStyle, lineEnd, lineJoin);
        int[] points = createPolyPoints(xpoints, ypoints);
        mGraphics.drawPolyline(points);
    }
    
    public void drawRectangle(Color color, int x, int y, int width, int height)
    {
        drawRectangle(color, PenStyle.PS_SOLID, LineWidth.DEFAULT, x, y, width, height);
    }

    /**
     * Draw rectangle using pen style, line width and color.
     * @param penStyle - pen style, e.g. PS_SOLID, PS_DOT...
     * @param lineWidth - line width
     * @param x The horizontal coordinate to draw the rectangle.
     * @param y The vertical coordinate to draw the rectangle.
     * @param width The width of the rectangle.
     * @param height The height of the rectangle.
     */
    public void drawRectangle(Color color, PenStyle penStyle, LineWidth lineWidth, int x, int y, int width,
        int height)
    {
        drawRectangle(color, penStyle, lineWidth, LineEnd.DEFAULT, LineJoin.DEFAULT, x, y, width, height);
    }
    
    public void drawRectangle(Color color, PenStyle penStyle, LineWidth lineWidth, LineEnd lineEnd, LineJoin lineJoin, int x, int y, int width,
        int height)
    {
        setLineAttributes(color, lineWidth, penStyle, lineEnd, lineJoin);
        mGraphics.drawRectangle(
            twipsToDeviceXInt(x),
            twipsToDeviceYInt(y),
            twipsToDeviceXDifInt(width),
            twipsToDeviceYDifInt(height));
    }

    public void drawRoundRectangle(Color color, PenStyle penStyle, LineWidth lineWidth, int x, int y,
        int width, int height, int radius)
    {
        drawRoundRectangle(color, penStyle, lineWidth, LineEnd.DEFAULT, x, y, width, height, radius);
    }

    /**
     * Draw round rectangle with line end.
     */
    public void drawRoundRectangle(Color color, PenStyle penStyle, LineWidth lineWidth, LineEnd lineEnd, int x, int y,
        int width, int height, int radius)
    {
        setLineAttributes(color, lineWidth, penStyle, lineEnd, null);

        // The radius is converted as it is and passed as the corner arc width and height.
        int diameterX = twipsToDeviceXDifInt(radius);
        int diameterY = twipsToDeviceYDifInt(radius);
        
        mGraphics.drawRoundRectangle(new Rectangle(twipsToDeviceXInt(x), twipsToDeviceYInt(y), twipsToDeviceXDifInt(width), twipsToDeviceYDifInt(height)), diameterX, diameterY);
    }

    public void drawSelectionRectangle(int x, int y, int width, int height)
    {
        // TODO: dummy implementation - change this
    }

    public void drawSpellLine(Color color, int x1, int x2, int y1)
    {
        // TODO: dummy implementation - change this
    }
    
    public void drawString(int x, int y, int w, int h, TextStartPosition tsp, int rotation, 
        int characterSpacing, FontData font, String[] text, 
        de.dorrevia.mtext.editor.device.Rectangle clipRect)
    {
        // the clip rectangle is ignored
        drawString(x, y, w, h, tsp, rotation, characterSpacing, font, text);
    }

    public void drawString(int x, int y, int w, int h, TextStartPosition tsp, int rotation, int characterSpacing, FontData fontData, String[] text)
    {
        double deviceX = twipsToDeviceX(x);
        double deviceY = twipsToDeviceY(y);
        int lineCount = text.length;

        Font originalFont = mGraphics.getFont();
        try
        {
            mGraphics.setForegroundColor(SWTDeviceUtil.mtextColorToSWTColor(getDevice(), fontData.getColor()));
            
            Font font = createFont(fontData);
            mGraphics.setFont(font);
            
            // Casts mGraphics to ScaledGraphics without checking, so this method, like
            // renderImage, only works while painting through a ScaledGraphics.
            double precision = ((ScaledGraphics)mGraphics).getPrecision();
            ScaledGraphics.UnscaledFontMetrics metrics = ScaledGraphics.getFontMetrics(font, precision);
            int[] lineWidth = new int[lineCount];
            int textWidth = 0;
            
            for (int i = 0; i < lineCount; i++)
            {
                // Line widths are measured in twips on the font data and then converted, so they
                // follow the zoom.
                int width = fontData.getStringWidth(text[i]);
                lineWidth[i] = twipsToDeviceXDifInt(width);
                if (lineWidth[i] > textWidth) 
                {
                    textWidth = lineWidth[i];
                }
            }
            
            //  compute horizontal position
            double baseX = 0;
            //  compute vertical position
            for (int i = 0; i < lineCount; i++)
            {
                double xOffs;
                // Horizontal id 4 keeps the offset, 8 shifts left by half the line width and 12 by
                // the full width. Any other id uses 0. The halving uses integer division, so a
                // width of 121 gives -60.
                switch (tsp.getHorizontal().getId())
                {
                    case 4:
                        xOffs = baseX;
                        break;
                    case 8:
                        xOffs = baseX - (lineWidth[i] / 2);
                        break;
                    case 12:
                        xOffs = baseX - lineWidth[i];
                        break;
                    default:
                        xOffs = 0;  
                        break;
                }
                
                int ascent = metrics.getAscent();
                int descent = metrics.getDescent();
                int leading = metrics.getLeading();
                double lineHeight = metrics.getHeight();
                
                double yOffs;
                // Vertical offsets come from the font metrics. With ascent 12, descent 3 and
                // leading 1, id 1 gives 15, id 2 gives 8 and id 3 gives 2. Any other id gives 0.
                switch (tsp.getVertical().getId())
                {
                    case 1:
                        yOffs = ascent + descent;
                        break;
                    case 2:
                        yOffs = ascent - descent - leading;
                        break;
                    case 3:
                        yOffs = descent - leading;
                        break;
                    default:
                        yOffs = 0;
                        break;
                }
                
                if (text[i].length() > 0)
                {
                    // Moves the origin to the line position plus its alignment offset. Every
                    // translate and rotate in this block is undone in reverse order below, so the
                    // next line starts from the same state.
                    mGraphics.translate((float)(deviceX + xOffs), (float)(deviceY + yOffs));
                    if (rotation != 0)
                    {
                        // Steps back by the offset, rotates, and steps forward again. The rotation
                        // therefore pivots on deviceX, deviceY, and the alignment offset is
                        // applied in the rotated frame.
                        mGraphics.translate((float)-xOffs, (float)-yOffs);
                        mGraphics.rotate(-rotation);
                        mGraphics.translate((float)xOffs, (float) yOffs);
                    }
                    x = 0; 
                    // Lines are stacked by lineHeight from the translated origin. With lineHeight
                    // 16, ascent 12 and descent 3, line 0 draws at y = -15 and line 1 at y = 1.
                    // Empty lines are skipped but still keep their slot.
                    y = (int)(i * lineHeight) - (ascent + descent);

                    mGraphics.drawString(text[i], x, y);
                    if (fontData.isUnderlined())
                    {
                        // The underline sits below the top of the line at ascent plus three
                        // quarters of the descent, with integer steps. A descent of 8 puts it 6
                        // below the ascent.
                        int lineY = y+ ascent + ((descent / 4) * 3);
                        mGraphics.drawLine(x, lineY, x + lineWidth[i], lineY);
                    }
                    if (rotation != 0)
                    {
                        // Undoes the pivoted rotation, with the same translate pattern as above
                        // and the opposite angle.
                        mGraphics.translate((float)-xOffs, (float)-yOffs);
                        mGraphics.rotate(rotation);
                        mGraphics.translate((float)xOffs, (float) yOffs);
                    }
                    // Returns to the origin in place before this line.
                    mGraphics.translate((float)(-deviceX - xOffs), (float)(-deviceY - yOffs));
                }
            }
        }
        finally
        {
            mGraphics.setFont(originalFont);
        }
    }

    /**
     * Bit 0x20 of the style marks subscript and bit 0x40 marks superscript. createFont halves the
     * size for both.
     */
    private boolean isSubscript(FontData fontData)
    {
        if ((0x20 & fontData.getStyle()) == 0x20)
        {
            return true;
        }
        return false;
    }
    
    private boolean isSuperscript(FontData fontData)
    {
        if ((0x40 & fontData.getStyle()) == 0x40)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Create a SWT font with the passed font data. Take zoom factor into account.
     */
    private Font createFont(FontData fontData)
    {
        // use the font cache to get often used fonts:
        if (mFontCacheZoom != mZoom)
        {
            disposeFonts();
            mFontCacheZoom = mZoom;
        }
        Font result = mFontCache.get(fontData);
        // Fonts are cached by FontData and owned by this device. Callers must not dispose a
        // returned font, because dispose() releases them all.
        if (result == null)
        {
            int mtextFontStyle = fontData.getStyle();

            double pts = fontData.getPointSize();
            if (isSubscript(fontData) || isSuperscript(fontData))
            {
                pts /= 2;
            }

            // The point size is rounded before the zoom is applied. Sub- and superscript fonts use
            // half the size. Example: 11 pt superscript gives 5.5, rounded to 6, and at zoom 1.5
            // becomes 9.
            int ptsZoomed = (int)Math.round(Math.round(pts) * mZoom);
            result = new Font(getDevice(),
                fontData.getFontName(), ptsZoomed, SWTDeviceUtil
                    .mtextFontStyleToSWTFontStyle(mtextFontStyle));
            mFontCache.put(fontData, result);
        }
        return result;
    }

    public void drawSymbol(Color drawColor, PenStyle penStyle, LineWidth lineWidth, SymbolType symbolType, int x, int y, int width, int height)
    {
        // TODO: dummy implementation - change this
    }

    public void fillArc(Color color, BrushStyle brushStyle, int x, int y, int width, int height, float start, float extent)
    {
        org.eclipse.swt.graphics.Color swtColor = SWTDeviceUtil.mtextColorToSWTColor(getDevice(), color); 
		// SWT fills with the background colour. The colour is set even when the brush style is 0,
		// but then nothing is filled.
		mGraphics.setBackgroundColor(swtColor);
		// The pattern from SWTDeviceUtil is released in finally on every path.
		Pattern pattern = SWTDeviceUtil.createFillPattern(brushStyle, swtColor, mGraphics, mZoom);
		try
		{
            int style = brushStyle.getStyle();

            if (style != 0)
            {
                int startAngle = calculateEllipseAngle((int)start, width, height);
                int endAngle = calculateEllipseAngle((int)(start + extent), width, height);
                mGraphics.fillArc(
                    twipsToDeviceXInt(x),
                    twipsToDeviceYInt(y),
                    twipsToDeviceXDifInt(width),
                    twipsToDeviceYDifInt(height),
                    startAngle,
                    endAngle - startAngle);
            }
		}
		finally
		{
		    SWTDeviceUtil.disposePattern(pattern, mGraphics);
		}
    }

    public void fillEllipse(Color color, BrushStyle brushStyle, int x, int y, int width, int height)
    {
        org.eclipse.swt.graphics.Color swtColor = SWTDeviceUtil.mtextColorToSWTColor(getDevice(), color);
		mGraphics.setBackgroundColor(swtColor);
		Pattern pattern = SWTDeviceUtil.createFillPattern(brushStyle, swtColor, mGraphics, mZoom);
		try
		{
	        int style = brushStyle.getStyle();
	
	        if (style != 0) 
	        {
	            mGraphics.fillOval(
	                twipsToDeviceXInt(x), 
	                twipsToDeviceYInt(y), 
	                twipsToDeviceXDifInt(width),
	                twipsToDeviceYDifInt(height));
	        }
		}
		finally
		{
		    SWTDeviceUtil.disposePattern(pattern, mGraphics);
		}
    }

    /**
     * Ignore antialiasing flag.
     */
    public void fillEllipse(Color color, BrushStyle brushStyle, int x, int y, int width, int height,
        boolean antialiased)
    {
        fillEllipse(color, brushStyle, x, y, width, height);
    }
    
    public void fillPolygon(Color color, int[] xpoints, int[] ypoints)
    {
        fillPolygon(color, BrushStyle.BS_SOLID, xpoints, ypoints);
    }

    public void fillPolygon(Color color, BrushStyle brushStyle, int[] xpoints, int[] ypoints)
    {
        org.eclipse.swt.graphics.Color swtColor = SWTDeviceUtil.mtextColorToSWTColor(getDevice(), color);
		mGraphics.setBackgroundColor(swtColor);
		Pattern pattern = SWTDeviceUtil.createFillPattern(brushStyle, swtColor, mGraphics, mZoom);
		try
		{
	        int style = brushStyle.getStyle();
	        if (style != 0) 
	        {
                int[] points = createPolyPoints(xpoints, ypoints);
                mGraphics.fillPolygon(points);
	        }
		}
		finally
		{
		    SWTDeviceUtil.disposePattern(pattern, mGraphics);
		}
    }
    
    public void fillShape(Color color, BrushStyle brushStyle, PathIterator path)
    {
        org.eclipse.swt.graphics.Color swtColor = SWTDeviceUtil.mtextColorToSWTColor(getDevice(), color);
        mGraphics.setBackgroundColor(swtColor);
        // Unlike the other fill methods, the pattern is only created when the style is not 0.
        int style = brushStyle.getStyle();
        if (style != 0)
        {
            Pattern pattern = SWTDeviceUtil.createFillPattern(brushStyle, swtColor, mGraphics, mZoom);
            try
            {
                // Java awt path.
                // translate to swt path.
                Path swtPath = convertPath(path);
                mGraphics.fillPath(swtPath);
                swtPath.dispose();

            }
            finally
            {
                SWTDeviceUtil.disposePattern(pattern, mGraphics);
            }
        } 
    }

    public void drawShape(Color color, PenStyle penStyle, LineWidth lineWidth, PathIterator path)
    {
        setLineAttributes(color, lineWidth, penStyle);
        // Java awt path.
        // translate to swt path.
        Path swtPath = convertPath(path);
        mGraphics.drawPath(swtPath);
        swtPath.dispose();
    }

    private Path convertPath(PathIterator path)
    {
        final Path swtPath = new Path(getDevice());
        float[] coords = new float[6];
        while (!path.isDone())
        {
            switch (path.currentSegment(coords))
            {
                case PathIterator.SEG_MOVETO:
                    // Path coordinates are truncated to whole twips before conversion. Segment
                    // types other than the five handled here are skipped.
                    swtPath.moveTo((float) twipsToDeviceX((int)coords[0]), (float) twipsToDeviceY((int)coords[1]));
                    break;
                case PathIterator.SEG_LINETO:
                    swtPath.lineTo((float) twipsToDeviceX((int)coords[0]), (float) twipsToDeviceY((int)coords[1]));
                    break;
                case PathIterator.SEG_QUADTO:
                    swtPath.quadTo((float) twipsToDeviceX((int)coords[0]), (float) twipsToDeviceY((int)coords[1]),
                        (float) twipsToDeviceX((int)coords[2]), (float) twipsToDeviceY((int)coords[3]));
                    break;
                case PathIterator.SEG_CUBICTO:
                    swtPath.cubicTo((float) twipsToDeviceX((int)coords[0]), (float) twipsToDeviceY((int)coords[1]),
                        (float)twipsToDeviceX((int)coords[2]), (float)twipsToDeviceY((int)coords[3]),
                        (float)twipsToDeviceX((int)coords[4]), (float)twipsToDeviceY((int)coords[5]));
                    break;
                case PathIterator.SEG_CLOSE:
                    swtPath.close();
                    break;
            }
            path.next();
        }
        return swtPath;
    }    
    
    /**
     * Ignore antialiasing flag.
     */
    public void fillPolygon(Color color, BrushStyle brushStyle, int[] xpoints, int[] ypoints,
        boolean antialiased)
    {
        fillPolygon(color, brushStyle, xpoints, ypoints);
    }

    public void fillRectangle(Color color, BrushStyle brushStyle, int x, int y, int width, int height)
    {
        org.eclipse.swt.graphics.Color swtColor = SWTDeviceUtil.mtextColorToSWTColor(getDevice(), color);
		mGraphics.setBackgroundColor(swtColor);
		Pattern pattern = SWTDeviceUtil.createFillPattern(brushStyle, swtColor, mGraphics, mZoom);
		try
		{
	        int style = brushStyle.getStyle();
	        if (style != 0) 
	        {
	            mGraphics.fillRectangle(
	                twipsToDeviceXInt(x),
	                twipsToDeviceYInt(y),
	                twipsToDeviceXDifInt(width),
	                twipsToDeviceYDifInt(height));
	        }
		} 
		finally
		{
		    SWTDeviceUtil.disposePattern(pattern, mGraphics);
		}
    }

    public void fillRectangleSolid(Color color, int x, int y, int width, int height)
    {
        fillRectangle(color, BrushStyle.BS_SOLID, x, y, width, height);
    }
    
    public void fillRoundRectangle(Color color, BrushStyle brushStyle, int x, int y, int width, int height, int radius)
    {
        org.eclipse.swt.graphics.Color swtColor = SWTDeviceUtil.mtextColorToSWTColor(getDevice(), color);
		mGraphics.setBackgroundColor(swtColor);
		Pattern pattern = SWTDeviceUtil.createFillPattern(brushStyle, swtColor, mGraphics, mZoom);
		try
		{
	        int style = brushStyle.getStyle();
	        if (style != 0) 
	        {
	            Rectangle r = new Rectangle(twipsToDeviceXInt(x),
	                twipsToDeviceYInt(y), twipsToDeviceXDifInt(width), twipsToDeviceYDifInt(height));
	            mGraphics.fillRoundRectangle(r, twipsToDeviceXDifInt(radius), twipsToDeviceYDifInt(radius));
	        }
		}
		finally
		{
		    SWTDeviceUtil.disposePattern(pattern, mGraphics);
		}
    }

    public void fillSymbol(Color fillColor, BrushStyle brushStyle, SymbolType symbolType, int x, int y, int width, int height)
    {
        // TODO: dummy implementation - change this
    }

    public int getVisibleHeight()
    {
        // TODO: implement this method
        return 0;
    }

    public int getVisibleWidth()
    {
        // TODO: implement this method
        return 0;
    }

    public double getZoom()
    {
        return mZoom;
    }

    public boolean isPrinter()
    {
        return false;
    }

    public void removePaintListener(PaintListener listener)
    {
        mPaintListeners.remove(listener);
    }

    public void removeScreenDeviceListener(ScreenDeviceListener listener)
    {
        if (mScreenDeviceListeners != null)
        {
            mScreenDeviceListeners.remove(listener);
        }
    }

    public void repaint()
    {
        // TODO: dummy implementation - change this
    }

    public void repaint(int x, int y, int width, int height)
    {
        // TODO: dummy implementation - change this
    }

    public void repaintCaret(int x, int y, int width, int height)
    {
        // TODO: dummy implementation - change this
    }

    public void setClipRect(int x, int y, int w, int h)
    {
        // TODO: dummy implementation - change this
    }

    public void popClipRect()
    {
        // TODO: dummy implementation - change this
    }

    public void pushClipRect(int x, int y, int w, int h)
    {
        // TODO: dummy implementation - change this
    }

    public void setZoom(double value)
    {
        mZoom = value;
    }
    
    /**
     * Translate the passed twip value (x) into a device value based on the horizontal dpi.
     */
    public double twipsToDeviceX(int x)
    {
        // The conversion is twips to inches, then times the DPI, then times the zoom. At 96 dpi
        // and zoom 2, one inch becomes 192 pixels.
        double res = mZoom * (Constants.twipsToInch(x) * mPixelsPerInchX);
        return res;
    }

    /**
     * Translate the passed twip value (x) into a device value based on the horizontal dpi.
     */
    public double twipsToDeviceXDif(int x)
    {
        double res = mZoom * (Constants.twipsToInch(x) * mPixelsPerInchX);
        return res;
    }

    /**
     * Translate the passed twip value (y) into a device value based on the vertical dpi.
     */
    public double twipsToDeviceY(int y)
    {
        double res =  mZoom * (Constants.twipsToInch(y) * mPixelsPerInchY);
        // mTopShift is added to absolute Y values here and subtracted in deviceToTwipsY. The Dif
        // variants leave it out because they convert distances.
        return res + mTopShift;
    }

    /**
     * Translate the passed twip value (y) into a device value based on the vertical dpi.
     */
    public double twipsToDeviceYDif(int y)
    {
        double res =  mZoom * (Constants.twipsToInch(y) * mPixelsPerInchY);
        return res;
    }

    /**
     * Render the mtext device to the SWT graphics handle.
     * <p>
     * Normally this operation should be called whenever a SWT paint event is received.
     */
    public void render()
    {
        if (awtImage == null)
        {
            return;
        }

        // Needs mGraphics from the current paint event. render() also needs getGraphics2D() to
        // have created the images, which the null check on awtImage guards.
        Rectangle clip = getClipping();
        // copy pixels from the awt image to the swt image:
        //TODO: there must be a better way to do this:
        transferPixels(clip.x, clip.y, clip.width, clip.height);

        // draw the swt image to the graphics context:
        mGraphics.drawImage(swtImage, clip.x, clip.y, clip.width, clip.height, clip.x, clip.y,
            clip.width, clip.height);
    }

    private void transferPixels(int clipX, int clipY, int clipW, int clipH)
    {
        // Copies the clipped area of the AWT image into the SWT image data. step is bytes per
        // pixel: the data is created with depth 24 in getGraphics2D, so step is 3 and a row starts
        // at (clipY + i) * bytesPerLine + clipX * 3.
        int step = swtImageData.depth / 8;
        byte[] data = swtImageData.data;
        // Reads with a scan stride of clipW, so awtPixels must hold at least clipW * clipH ints.
        // It is sized to the whole image, which covers any clip inside the image.
        awtImage.getRGB(clipX, clipY, clipW, clipH, awtPixels, 0, clipW);
        for (int i = 0; i < clipH; i++)
        {
            int idx = ((clipY + i) * swtImageData.bytesPerLine) + (clipX * step);
            for (int j = 0; j < clipW; j++)
            {
                int rgb = awtPixels[j + i * clipW];
                // Writes the most significant byte first. At depth 24, k runs 16, 8, 0, so
                // 0x00AABBCC becomes the bytes AA, BB, CC. This matches the red-high masks of
                // PALETTE_DATA. The top (alpha) byte of the ARGB pixel is dropped.
                for (int k = swtImageData.depth - 8; k >= 0; k -= 8)
                {
                    data[idx++] = (byte) ((rgb >> k) & 255);
                }
            }
        }
        if (swtImage != null)
        {
            swtImage.dispose();
        }
        // A new SWT image is built from the updated data on every transfer, and the previous one
        // is disposed first. Callers must not keep a reference to an older swtImage.
        swtImage = new Image(getDevice(), swtImageData);
    }    
    
    public void dispose()
    {
        if (awtImage != null)
        {
            awtImage.flush();
        }
        if (swtImage != null)
        {
            swtImage.dispose();
        }
        swtImage = null;
        awtImage = null;
        swtImageData = null;
        awtPixels = null;
        disposeFonts();
    }

    private void disposeFonts()
    {
        for (Font font : mFontCache.values())
        {
            font.dispose();
        }
        mFontCache.clear();
    }

    /**
     * Provide access to the AWT Graphics2D object.
     * Be careful, this function is only valid to the current draw2d paint event.
     * @return the Graphics2D object of the AWT image, or null if there is no image
     */
    public Graphics2D getGraphics2D()
    {
        int currentImageWidth = 0;
        int currentImageHeight = 0;
        if (awtImage != null)
        {
            currentImageWidth = awtImage.getWidth();
            currentImageHeight = awtImage.getHeight();
        }
        //  if the clipping region is larger than the current image
        //  then initialize the graphics data
        //  and convert the graphics data to a Java2D graphics
        //  the user can now write directly to the 
        //  Java2D graphics
        Rectangle clip = getClipping();
        // The image only grows. Each dimension becomes the larger of the clip and the current
        // image, so an 800x600 image with a 1000x400 clip becomes 1000x600. The dispose() call
        // inside also disposes every cached font, so fonts are created again on their next use.
        if (clip.width > currentImageWidth
            || clip.height > currentImageHeight)
        {
            // dispose old data:
            dispose();
            // increase the current bitmap size:
            clip.width = Math.max(clip.width, currentImageWidth);
            clip.height = Math.max(clip.height, currentImageHeight);

            // create the java2d image
            awtImage = new BufferedImage(clip.width, clip.height, java.awt.image.BufferedImage.TYPE_INT_ARGB);
            // The depth of 24 here fixes the 3-byte pixel layout that transferPixels assumes.
            // PALETTE_DATA must keep its byte order in step with the loop there.
            swtImageData = new ImageData(clip.width, clip.height, 24, PALETTE_DATA);
            // A pixel whose value equals TRANSPARENT_COLOR is treated as transparent when SWT
            // draws the image.
            swtImageData.transparentPixel = TRANSPARENT_COLOR;
            awtPixels = new int[clip.width * clip.height];
            // set the background color to white and initialize the image with that
            // color
            Graphics2D g2d = (Graphics2D) awtImage.getGraphics();
            // A new TYPE_INT_ARGB image starts fully transparent with all-zero pixels, so it is
            // cleared to white once, right after it is created.
            g2d.setBackground(SystemColor.WHITE);
            g2d.clearRect(0, 0, clip.width, clip.height);            
        }

        if (awtImage == null)
        {
            return null;
        }
        // Each call returns a new Graphics2D on the shared image. Drawing on it only becomes
        // visible after the next render().
        return (Graphics2D) awtImage.getGraphics();
    }

    public int twipsToDeviceXDifInt(int x)
    {
        return (int)Math.round(twipsToDeviceXDif(x));
    }
    
    public int twipsToDeviceXInt(int x)
    {
        return (int)Math.round(twipsToDeviceX(x));
    }
    
    public int twipsToDeviceYDifInt(int y)
    {
        return (int)Math.round(twipsToDeviceYDif(y));
    }
    
    public int twipsToDeviceYInt(int y)
    {
        return (int)Math.round(twipsToDeviceY(y));
    }
    
    private org.eclipse.swt.graphics.Device getDevice()
    {
        return mDevice;
    }

    public int getPixelsPerInchX()
    {
        return mPixelsPerInchX;
    }

    public void setPixelsPerInchX(int pixelsPerInchX)
    {
        mPixelsPerInchX = pixelsPerInchX;
    }

    public int getPixelsPerInchY()
    {
        return mPixelsPerInchY;
    }

    public void setPixelsPerInchY(int pixelsPerInchY)
    {
        mPixelsPerInchY = pixelsPerInchY;
    }

    /**
     * Determine whether the images to be drawn will be blended.
     * <br>
     * <br>
     * NOTE: Only works in combination with ScaledGraphics from Draw2D.
     */
    public boolean isBlendingImages()
    {
        if (mGraphics instanceof ScaledGraphics)
        {
            return ((ScaledGraphics)mGraphics).isBlendingImages();
        }
        return false;
    }
    
    /**
     * Set whether the images to be drawn will be blended.
     * <br>
     * <br>
     * NOTE: Only works in combination with ScaledGraphics from Draw2D.
     * @param blendingImages true to blend the images
     */
    public void setBlendingImages(boolean blendingImages)
    {
        if (mGraphics instanceof ScaledGraphics)
        {
            ((ScaledGraphics)mGraphics).setBlendingImages(blendingImages);
        }
    }

    public void setDocumentWidth(int documentWidth)
    {
        // Ignore document width
    }

    public int getLeftShiftTwips()
    {
        return 0;
    }

    public Device.Align getHorizontalAlign()
    {
        return Device.Align.LEFT;
    }

    public void setHorizontalAlign(Device.Align value)
    {
        // Ignore align
    }

    public boolean applyBaselineCorrection()
    {
        return true;
    }
}
