/*
 * Adapts Java2D drawing calls to pure PCL output, writing through the PCLGenerator of a shared
 * document handler and placing everything with the painter's current page definition. draw and
 * fill wrap the shape, paint, stroke and transform in a G2DDrawingAction, and doDrawing clips it
 * and checks its opacity. A fill becomes one filled rectangle. A stroke becomes one filled
 * rectangle per horizontal or vertical segment, sized from the lineWidth and lineEnd that
 * applyStroke stores just before the path is walked. drawString resolves a FOP font and its
 * codepages, then sets color, print direction and underline before handing the text to the render
 * utility.
 */
package de.dorrevia.mtext.fop.render.pcl;

import de.dorrevia.mtext.fop.pcl.PCLCodepage;
import de.dorrevia.mtext.fop.render.pcl.fonts.PCLSoftFontAwtRaster;
import de.dorrevia.mtext.fop.render.pcl.fonts.PCLTypeface;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.io.IOException;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.fop.fonts.FontDecoration;
import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.fonts.FontUtil;
import org.apache.fop.fonts.Typeface;
import org.apache.fop.fonts.combined.CombinedFont;
import org.apache.fop.fonts.exceptions.FontRuntimeException;
import org.apache.fop.render.pcl.PCLGraphics2D;
import org.apache.fop.render.pcl.PCLRenderingUtil;
import org.apache.fop.render.pdf.common.ImageConverterTool;
import org.apache.xmlgraphics.java2d.GraphicContext;
import org.apache.xmlgraphics.java2d.paint.ITextureConvertiblePaint;
import org.apache.xmlgraphics.java2d.stroke.NonStrictBasicStroke;
import org.apache.xmlgraphics.util.TransformUtil;
import org.apache.xmlgraphics.util.workaround.G2DDrawingAction;
import org.apache.xmlgraphics.util.workaround.G2DWorkaroundUtil;

/** PCLGraphics2D replacement for pure PCL.
 */
public class PCLGraphics2DPure extends PCLGraphics2D {

    /**
     * Gives access to the generator, font info, PCL utility, render utility and the PCL5C flag.
     * Copies made by create hold the same reference, and dispose sets this one to null.
     */
    private PCLDocumentHandler mDocumentHandler;

    /**
     * Supplies the current page definition that every coordinate conversion to the logical page
     * uses.
     */
    private PCLPainter mPainter;

    /**
     * Stroke width estimated in device space, written by applyStroke and read by drawStraightLine.
     * Half of it is added on each side of a segment.
     */
    private float lineWidth = 0f;

    /**
     * End cap of the last applied stroke. For CAP_BUTT, drawStraightLine widens a segment only
     * across its direction; for any other cap it also extends the segment lengthwise.
     */
    private int lineEnd = BasicStroke.CAP_BUTT;

    /**
     * While false, doDrawing clips every action against the current clip before drawing; nothing
     * in this class sets it to true.
     */
    private boolean clippingDisabled = false;

    /**
     * Pattern id used both for texture patterns and for grayscale patterns, so each new definition
     * is made under the same id, 1.
     */
    private int PATTERN_ID = 1;

    /**
     * Print directions drawString may select. The array must stay sorted ascending because it is
     * searched with Arrays.binarySearch.
     */
    static int[] ENABLED_ROTATION = new int[]{90,180,270};


    /**
     * The copy shares the handler and painter references but starts with a fresh graphic context;
     * create installs a cloned context afterwards.
     */
    public PCLGraphics2DPure(PCLGraphics2DPure pcl5CGraphics2D) {
        this(pcl5CGraphics2D.mDocumentHandler, pcl5CGraphics2D.mPainter);
    }

    public PCLGraphics2DPure(PCLDocumentHandler documentHandler, PCLPainter painter) {
        super(true);
        mDocumentHandler = documentHandler;
        mPainter = painter;
    }

    /** @see java.awt.Graphics#create() */
    @Override
    public Graphics create() {

        // Cloning the context means transform, clip or paint changes made on the copy do not
        // affect this instance.
        PCLGraphics2DPure copy = new PCLGraphics2DPure(this);
        copy.setGraphicContext((GraphicContext) getGraphicContext().clone());
        return copy;
    }

    /** @see java.awt.Graphics#dispose() */
    @Override
    public void dispose() {

        // Only this instance loses its references; copies made earlier by create keep theirs.
        // After this, drawString refuses with UnsupportedOperationException.
        mDocumentHandler = null;
        mPainter = null;
    }

    /**
     * @see java.awt.Graphics2D#draw(Shape)
     */

    @Override
    public void draw(Shape s) {
        // Captures the current stroke, paint and transform at call time, so later state changes do
        // not affect this draw.
        G2DDrawingAction action = G2DDrawingAction.createDraw(
                s, getStroke(), getPaint(), getTransform());
        doDrawing(action);
    }

    /**
     * Rejects strokes that canHandleStroke refuses. For accepted strokes it stores the end cap and
     * a device-space width, the length of the vector (width, 0) after deltaTransform. For example,
     * width 2 under a uniform scale of 3 becomes (6, 0), so lineWidth is 6.
     */
    protected void applyStroke(Stroke stroke) throws IOException {
        if (canHandleStroke(stroke)) {
            BasicStroke s = (BasicStroke)stroke;

            // A line width of 0 means: draw the thinnest line possible,
            // which is one device pixel wide.
            float lw = s.getLineWidth();
            //Transform the line width vector to get an estimate in device space
            Point2D ptSrc = new Point2D.Double(lw, (double)0);
            // deltaTransform ignores translation, so only scale, rotation and shear change the
            // width. Under a pure 90 degree rotation, (lw, 0) maps to (0, lw) and the length is
            // unchanged.
            Point2D ptDest = getTransform().deltaTransform(ptSrc, null);

            lineEnd = s.getEndCap();
            lineWidth = (float)ptDest.distance(0, 0);

            // A zero width becomes one raster pixel in points: at a raster resolution of 300 this
            // is 72 / 300 = 0.24.
            if (lineWidth == 0) {
                lineWidth = 72f / mDocumentHandler.getPCLGenerator().getRasterGraphicResolution();
            }

        } else {
            throw new UnsupportedOperationException("Unsupported Stroke: "
                                            + stroke.getClass().getName());
        }
    }

    /**
     * Indicates whether or not a supplied Stroke object can be supported by
     * this Graphics2D implementation.
     * @param stroke the Stroke to check
     * @return true if this implementation can support the supplied
     * Stroke
     */
    protected boolean canHandleStroke(Stroke stroke) {
        // A NonStrictBasicStroke is accepted whatever its caps, joins or dashes. A plain
        // BasicStroke passes only without round caps, without round joins and without a dash
        // pattern, so square caps are allowed. Every other Stroke class is refused.
        boolean canHandleStroke = stroke instanceof NonStrictBasicStroke;
        if (!canHandleStroke && stroke instanceof BasicStroke) {
            BasicStroke basicStroke = (BasicStroke)stroke;
            int endCap = basicStroke.getEndCap();
            int lineJoin = basicStroke.getLineJoin();
            float[] dashArray = basicStroke.getDashArray();
            canHandleStroke = endCap != BasicStroke.CAP_ROUND
                    && lineJoin != BasicStroke.JOIN_ROUND
                    && (dashArray == null || dashArray.length == 0);
        }
        return canHandleStroke;
    }

    /** Draws a PathIterator using a simple stroke. */
    public void processPathIteratorStroke(PathIterator iter) throws IOException {
        //Create the rectangles for the stroke.
        double[] vals = new double[6];
        // The start values are the current pen point. The move values remember where the current
        // subpath began, so SEG_CLOSE can return there.
        double x = 0, start_x = 0;
        double y = 0, start_y = 0;
        double move_x = 0, move_y = 0;

        StringBuffer sb = new StringBuffer(256);

        // Only MOVETO, LINETO and CLOSE produce output. Curves abort the whole drawing.
        while (!iter.isDone()) {
            // vals has room for three points, but only the first is read, because curve segments
            // throw before use.
            int type = iter.currentSegment(vals);
            switch(type)  {
                case PathIterator.SEG_LINETO: {
                    x = vals[0];
                    y = vals[1];
                    // drawStraightLine throws for any segment that is neither horizontal nor
                    // vertical, which aborts the rest of the path.
                    drawStraightLine(start_x, start_y, x, y);
                    start_x = x;
                    start_y = y;
                } break;
                case PathIterator.SEG_QUADTO: {
                    throw new UnsupportedOperationException(
                            "Quadratic segments are not supported in Pure PCL.");
                }
                case PathIterator.SEG_CUBICTO: {
                    throw new UnsupportedOperationException(
                            "Cubic segments are not supported in Pure PCL.");
                }
                case PathIterator.SEG_MOVETO: {
                    start_x = vals[0];
                    start_y = vals[1];
                    move_x = start_x;
                    move_y = start_y;
                } break;
                case PathIterator.SEG_CLOSE: {
                    // A closing segment is drawn only when the pen is not already at the subpath
                    // start. Otherwise a zero-length segment would still produce a lineWidth-sized
                    // mark.
                    if (start_x != move_x || start_y != move_y) {
                        drawStraightLine(start_x, start_y, move_x, move_y);
                    }
                    start_x = move_x;
                    start_y = move_y;
                } break;
            }
            iter.next();
        }

        mDocumentHandler.getPCLGenerator().writeText(sb.toString());
    }

    /**
     * Turns one axis-aligned segment into a filled rectangle. Example: from (10, 20) to (50, 20)
     * with lineWidth 2 and CAP_BUTT, the segment is horizontal, so y spans 19 to 21 and x spans 10
     * to 50, giving a 40 by 2 rectangle. With a square cap, x also grows to 9 to 51. A zero-length
     * segment counts as horizontal.
     */
    private void drawStraightLine(double x1, double y1, double x2, double y2) {
        if (x2 != x1 && y2 != y1) {
            throw new UnsupportedOperationException(
                    "Diagonal lines are not supported in pure PCL.");
        }
        double w = lineWidth / 2f;
        double minX = (x1 < x2? x1: x2);
        double maxX = (x1 < x2? x2: x1);
        double minY = (y1 < y2? y1: y2);
        double maxY = (y1 < y2? y2: y1);

        if (lineEnd == BasicStroke.CAP_BUTT) {
            boolean horz = (y1 == y2);
            if (horz) {
                minY -= w;
                maxY += w;
            } else {
                minX -= w;
                maxX += w;
            }
        } else {
            minX -= w;
            maxX += w;
            minY -= w;
            maxY += w;
        }
        double width = maxX - minX;
        double height = maxY - minY;
        try {
            PCLGenerator gen = mDocumentHandler.getPCLGenerator();

            // Coordinates are multiplied by 1000 to millipoints before conversion to the logical
            // page with rotation 0. The width and height below are truncated to whole millipoints.
            Point2D cursor = new Point2D.Double(minX * 1000, minY * 1000);
            PCLRenderingUtil.convertToLogicalPageMpt(cursor, mPainter.getCurrentPageDefinition(), 0);
            gen.setCursorPos(cursor.getX(), cursor.getY());
            gen.fillRect((int)(width * 1000), (int)(height * 1000), 5);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }


    /**
     * @see Graphics2D#drawRenderableImage(RenderableImage, AffineTransform)
     */
    @Override
    public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
        // TODO implement
        throw new UnsupportedOperationException("Not implemented yet: drawRenderableImage().");
    }

    /**
     * @see Graphics2D#drawRenderedImage(RenderedImage, AffineTransform)
     */
    @Override
    public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
        // TODO implement
        throw new UnsupportedOperationException("Not implemented yet: drawRenderedImage().");
    }

    /**
     * @see java.awt.Graphics2D#drawString(AttributedCharacterIterator, float, float)
     */
    @Override
    public void drawString(AttributedCharacterIterator iterator, float x, float y) {

        // Font information comes only from the document handler, which is null after dispose.
        if (mDocumentHandler == null) {
            throw new UnsupportedOperationException("Cannot draw a string without font informations!");
        }
        // Text is refused unless the composite is an opaque SRC or SRC_OVER AlphaComposite, the
        // same check fill paints go through.
        checkCompositeSupported();

        if (!(getPaint() instanceof Color)) {
            throw new UnsupportedOperationException("Unsupported paint for drawString(): " + getPaint());
        }

        // The whole iterator is flattened to one string. Character attributes are later read only
        // at the first character.
        StringBuilder text = new StringBuilder(PCLRenderUtil.iteratorToString(iterator));
        try {
            PCLGenerator gen = mDocumentHandler.getPCLGenerator();

            AffineTransform transform = getTransform();
            Point2D textOrigin = new Point2D.Float(x, y);
            // The origin is transformed in place into device space, then converted to the logical
            // page and scaled by 1000 for the cursor.
            transform.transform(textOrigin, textOrigin);

            PCLRenderingUtil.convertToLogicalPagePt(textOrigin, mPainter.getCurrentPageDefinition(), 0);
            gen.setCursorPos(textOrigin.getX() * 1000, textOrigin.getY() * 1000);

            // Don't support rotation except 90,180,270
            final int angle = (int) Math.toDegrees(Math.atan2(transform.getShearX(), transform.getScaleX()));
            if (angle != 0) {
                final int angle2 = (angle < 0 ? 360 + angle : angle);
                if (Arrays.binarySearch(ENABLED_ROTATION, angle2) >= 0) {
                    gen.changePrintDirection( angle2 );
                }

            }

            Font awtFont = getFont();
            FontTriplet triplet = FontUtil.getFontTriplet(awtFont);
            // The square root of the absolute determinant gives a single scale factor. A uniform
            // scale of 2 has determinant 4 and factor 2, so a 12 pt AWT font becomes 24000
            // millipoints.
            double scale = Math.sqrt(Math.abs(transform.getDeterminant()));
            int fontSize = (int) Math.round((double) awtFont.getSize2D() * scale * 1000);

            final PCLRenderUtil renderUtil = mDocumentHandler.getRenderUtil();

            // Set Font
            org.apache.fop.fonts.Font font = mDocumentHandler.getFontInfo().getFontInstance(triplet, fontSize);
            Typeface typeface = (Typeface) font.getFontMetrics();
            Character replacement = mDocumentHandler.getPCLUtil().getReplacementCharacter();
            // Finds the codepages needed for the text in this font and size. Characters that
            // cannot be mapped fall back to the configured replacement character.
            ArrayList<PCLCodepage> charactersCodepages = renderUtil.detectCodepages(mDocumentHandler, typeface, triplet.toString(), fontSize, text, null, replacement);
            // Only a PCLTypeface main font can be rendered. Any other main font ends in a
            // FontRuntimeException naming the configured and assigned fonts.
            Typeface mainFont = CombinedFont.extractMainFont(typeface);
            if (mainFont instanceof PCLTypeface) {
                PCLTypeface mainPCLFont = (PCLTypeface) mainFont;
                PCLSoftFontAwtRaster alternateFont = (PCLSoftFontAwtRaster) CombinedFont.extractAlternateFont(typeface);

                // Set font color
                Color textColor = getColor();
                if (Color.WHITE.equals(textColor)) {
                    // We cannot change the white color, or we cannot read any text.
                    textColor = new Color( 255,255,254 );
                }
                // Only PCL5C output takes a real foreground color; otherwise the color is turned
                // into a grayscale selection.
                if ( mDocumentHandler.isPCL5CEnabled() ) {
                    gen.setForegroundColor( textColor );
                } else {
                    gen.selectGrayscale(textColor);
                }

                iterator.first(); // We can safely assume that this is one string
                // Underlining is decided from the first character only and applies to the whole
                // string.
                Object charUnderlined = iterator.getAttribute(TextAttribute.UNDERLINE);
                if (TextAttribute.UNDERLINE_ON.equals(charUnderlined)) {
                    // Underline : get U-Metrics
                    int fontSizeMPt = fontSize;
                    final org.apache.fop.fonts.Font fopFont = mDocumentHandler.getFontInfo().getFontInstance(triplet, fontSizeMPt);
                    // The underline geometry is computed from the untransformed x and y. The
                    // vertical offset below is its top minus the baseline y, scaled by 1000 to
                    // match.
                    Rectangle2D rect = FontDecoration.getUnderliningDimension(x, y, fopFont, text.toString());

                    // underline : write rectangle
                    gen.pushCursorPos();
                    gen.setCursorPosRelative(0, rect.getY() - y * 1000);
                    gen.fillRect((int) rect.getWidth(), (int) rect.getHeight(), textColor);
                    gen.popCursorPos();

                }

                // Render text
                renderUtil.renderText(charactersCodepages, gen, text.toString(), mainPCLFont, alternateFont, fontSize, triplet, 0, 0, null, false);

                // The same test as before decides the reset, so the direction returns to 0 only if
                // it was changed.
                if (angle != 0) {
                    // reset rotation to 0 (we assumed, that it has been set to one of the enabled value before
                    if (Arrays.binarySearch(ENABLED_ROTATION, (angle<0 ? 360+angle : angle)) >= 0) {
                        gen.changePrintDirection(0);
                    }
                }
            } else {
                throw new FontRuntimeException("Font '" + triplet.getName()
                        + "' is not properly configured! Assigned font '" + mainFont.getFontName() + "' ("
                        + ((Object) mainFont).getClass().getName() + ") cannot be use as a pcl font.");
            }

        } catch (IOException ioe) {
            // I/O errors are printed and passed on to the caller as unchecked exceptions.
            ioe.printStackTrace();
            throw new RuntimeException(ioe);
        }
    }

    /**
     * @see java.awt.Graphics2D#fill(java.awt.Shape)
     */
    @Override
    public void fill(Shape s) {
        // A fill action carries no stroke; doDrawing routes it to the rectangle path.
        G2DDrawingAction action = G2DDrawingAction.createFill(
                s, getPaint(), getTransform());
        doDrawing(action);
    }

    private void checkCompositeSupported() {
        // Any composite other than an AlphaComposite is refused. An AlphaComposite also fails if
        // its rule is not SRC or SRC_OVER or its alpha is below 1, so SRC_OVER at 0.5 throws.
        Composite composite = gc.getComposite();
        if (composite instanceof AlphaComposite) {
            int rule = ((AlphaComposite)composite).getRule();
            if ((rule != AlphaComposite.SRC && rule != AlphaComposite.SRC_OVER)
                    || ((AlphaComposite)composite).getAlpha() < 1) {
                throw new UnsupportedOperationException("Unsupported Composite: " + composite);
            }
        } else {
            throw new UnsupportedOperationException("Unsupported Composite class: "
                    + composite.getClass());
        }
    }

    /** @see Graphics#getDeviceConfiguration() */
    @Override
    public GraphicsConfiguration getDeviceConfiguration() {
        // TODO implement
        return null;
    }

    /** @see java.awt.Graphics#copyArea(int, int, int, int, int, int) */
    @Override
    public void copyArea(int x, int y, int width, int height, int dx, int dy) {
        // TODO implement
        throw new UnsupportedOperationException("Not supported: copyArea().");
    }

    // ---==== Unsupported Stuff (interface compliance only) ====---

    /** @see java.awt.Graphics#drawImage(java.awt.Image, int, int, java.awt.image.ImageObserver) */
    @Override
    public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
        throw new UnsupportedOperationException("Not implemented yet: drawImage().");
    }

    /** @see java.awt.Graphics#drawImage(java.awt.Image, int, int, int, int, java.awt.image.ImageObserver) */
    @Override
    public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
        throw new UnsupportedOperationException("Not implemented yet: drawImage().");
    }

    /** @see java.awt.Graphics#getFontMetrics(java.awt.Font) */
    @Override
    public FontMetrics getFontMetrics(Font f) {
        throw new UnsupportedOperationException("Not supported: getFontMetrics().");
    }

    /** @see java.awt.Graphics#setXORMode(java.awt.Color) */
    @Override
    public void setXORMode(Color c1) {
        throw new UnsupportedOperationException("Not implemented yet: setXorMode().");
    }

    /**
     * Does the actual drawing using the information provided by the G2DDrawingAction.
     * @param action the G2DDrawingAction to use
     */
    private void doDrawing(G2DDrawingAction action) {

        try {
            // Clipping and the zero-opacity test run first. If action.shape is null after them,
            // the call returns without output.
            if ( !clippingDisabled ) {
                G2DWorkaroundUtil.doClipping(action, getClip());
            }
            G2DWorkaroundUtil.doTestZeroOpacity(action);

            if ( action.shape == null ) {
                return;
            }

            if ( !action.fill ) {
                // The pattern is chosen from getColor(), the current color, while action.paint
                // only decides whether stroking is allowed.
                if (action.paint instanceof Color) {
                    selectPatternAccordingToColor(getColor());
                } else {
                    throw new UnsupportedOperationException("Unsupported paint when drawing stroked shape.");
                }
            }

            if ( action.fill ) {
                //Simplified approach: only draws rectangles with a pure scale transform
                if (TransformUtil.isScale(action.at)
                        && ( action.shape instanceof Rectangle2D )) {
                    PCLGenerator gen = mDocumentHandler.getPCLGenerator();

                    applyPaint(action.paint);

                    RectangularShape rect = (RectangularShape) action.shape;

                    double scaleX = action.at.getScaleX();
                    double scaleY = action.at.getScaleY();
                    double translateX = action.at.getTranslateX();
                    double translateY = action.at.getTranslateY();

                    Point2D cursor = new Point2D.Double( (rect.getX() * scaleX + translateX) * 1000 , (rect.getY() * scaleY + translateY) * 1000);
                    PCLRenderingUtil.convertToLogicalPageMpt(cursor, mPainter.getCurrentPageDefinition(), 0);
                    gen.setCursorPos(cursor.getX(), cursor.getY());
                    int rectWidth = (int) (rect.getWidth() * scaleX * 1000);
                    int rectHeight = (int) (rect.getHeight() * scaleY * 1000);
                    gen.fillRect(rectWidth,rectHeight,5);

                } else {
                    throw new UnsupportedOperationException("Cannot fill the graphic object " + action.shape.getClass().getName());
                }

            } else {
                // applyStroke must run before the path is processed, because drawStraightLine
                // reads the lineWidth and lineEnd it sets. The iterator already applies action.at,
                // so segments arrive in device space.
                applyStroke(action.stroke);
                PathIterator iter = action.shape.getPathIterator(action.at);
                processPathIteratorStroke(iter);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }


    /**
     * Changes the current paint in the PCL document.
     * @param paint the Paint to apply (only Color, TexturePaint and ITextureConvertiblePaint supported)
     * @throws IOException In case of an I/O error
     */
    protected void applyPaint(Paint paint) throws IOException {

        // The composite check runs before any paint is selected.
        checkCompositeSupported();

        if ( paint instanceof Color ) {
            // Solid color
            Color color = (Color) paint;
            selectPatternAccordingToColor(color);

        } else if ( paint instanceof TexturePaint || paint instanceof ITextureConvertiblePaint ) {
            PCLGenerator gen = mDocumentHandler.getPCLGenerator();

            if ( paint instanceof ITextureConvertiblePaint ) {
                // Integer division: a raster resolution of 300 gives subsampling 4, and 600 gives
                // 8.
                int subSampling = gen.getRasterGraphicResolution() / 72;
                paint = ( (ITextureConvertiblePaint) paint ).toTexture(null, getTransform(), subSampling);
            }

            // Set color to prestabilized texture before definition
            if ( mDocumentHandler != null && mDocumentHandler.isPCL5CEnabled() ) {
                BufferedImage imgOrig = ( (TexturePaint ) paint ).getImage();
                if ( imgOrig.getColorModel() instanceof IndexColorModel ) {
                    IndexColorModel colorModel = (IndexColorModel) imgOrig.getColorModel();
                    int mapSize = colorModel.getMapSize();
                    if (mapSize == 2) {
                        int[] rgbs = new int[mapSize];
                        colorModel.getRGBs( rgbs );

                        Color color1 = new Color( rgbs[ 1 ] );

                        gen.setForegroundColor( color1 );
                    } else {
                        throw new UnsupportedOperationException("Not supported: Cannot get a color from texture of pattern " +
                                "because IndexColorModel has not exactly 2 color components!" );
                    }
                } else {
                    throw new UnsupportedOperationException("Not supported: Cannot get a color from texture of pattern " +
                            "which has different color model than IndexColorModel!" );
                }
            }

            // Pattern sets texture and preset forground color defined just bewfore (and may be default foreground color)
            Rectangle2D anchor = ( (TexturePaint) paint ).getAnchorRect();
            AffineTransform trans = getTransform();

            // The anchor size in user units is scaled by the transform and converted to raster
            // pixels. An 8 pt anchor at scale 1 and resolution 300 gives 8 / 72 * 300 = 33.3,
            // truncated to 33.
            int width = (int) (anchor.getWidth() * trans.getScaleX() / 72.0  * gen.getRasterGraphicResolution());
            int height = (int) (anchor.getHeight() * trans.getScaleY() / 72.0  * gen.getRasterGraphicResolution());
            // The texture is defined under PATTERN_ID and selected right after, so each texture
            // paint replaces the previous pattern with that id.
            gen.setUserPattern( (TexturePaint) paint, width, height , PATTERN_ID);
            gen.selectCurrentPattern( PATTERN_ID, 4 );

        } else {
            // Paints other than Color, TexturePaint and ITextureConvertiblePaint are refused.
            throw new UnsupportedOperationException(
                    "Unsupported Paint: " + paint.getClass().getName());
        }
    }

    /**
     * Define grayscale and select depending on color
     */
    private void selectPatternAccordingToColor(Color color) throws IOException {
        // PCL5C sets the real foreground color and selects the same pattern as black. Without
        // PCL5C, black and white get fixed selections with no pattern definition. Every other
        // color defines a grayscale pattern under id 1 and then selects PATTERN_ID, which holds
        // that same value.
        PCLGenerator gen = mDocumentHandler.getPCLGenerator();
        if ( mDocumentHandler.isPCL5CEnabled() ) {
            // Set Colors
            gen.setForegroundColor( color );
            gen.selectCurrentPattern( 0, 0);
        } else if (Color.black.equals(color)) {
            gen.selectCurrentPattern( 0, 0);
        } else if ( Color.white.equals(color)) {
            gen.selectCurrentPattern( 0, 1);
        } else {
            gen.defineGrayscalePattern(color, 1);
            gen.selectCurrentPattern( PATTERN_ID, 4);
        }
    }

    /** @see  org.apache.fop.render.pcl.PCLGraphics2D#startRendering()  */
    @Override
    public void startRendering() {
        // nothing to do
    }


    /** @see  org.apache.fop.render.pcl.PCLGraphics2D#endRendering()  */
    @Override
    public void endRendering() {
        // nothing to do
    }


    /**
     * The image is first converted according to the mode stored in the KEY_IMAGE_PREFERRED_MODE
     * rendering hint, and the converted image is passed to the superclass.
     */
    @Override
    public boolean drawImage(Image image, AffineTransform xform, ImageObserver obs) {
        ImageConverterTool.ImageMode imageMode = (ImageConverterTool.ImageMode) getRenderingHint( ImageConverterTool.KEY_IMAGE_PREFERRED_MODE);
        Image converted = ImageConverterTool.convertImage( image, imageMode );

        return super.drawImage(converted, xform, obs);
    }
}
