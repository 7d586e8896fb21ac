package de.dorrevia.mtext.tonic.swt.viewpainter;

import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.editor.controller.ViewFinder;
import de.dorrevia.mtext.tonic.swt.SingleSelection;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.AbsoluteViewPositionVisitor;
import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.ContainerView;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.ImageBoxView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.RegionView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;
import de.dorrevia.mtext.tonic.view.propgroup.FormatterStyleProperties;
import de.dorrevia.mtext.tonic.view.proptypes.BackgroundRect;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Display;

/**
 * Base class for painting the {@link de.dorrevia.mtext.tonic.view.View}
 * tree to a {@link org.eclipse.swt.widgets.Canvas}.
 * <p>
 * It uses {@link AbsoluteViewPositionVisitor} to
 * traverse the view tree. 
 * 
 */
abstract class AbstractPaintViewVisitor extends AbsoluteViewPositionVisitor {

    /**
     * Alpha 80 of 255 keeps the selection fill translucent so the selected content stays visible
     * underneath; the image outline colour below is fully opaque.
     */
    private static final Color SELECTION_COLOR = new Color(30, 144, 255, 80);
    private static final Color IMAGE_SELECTION_COLOR = new Color(0, 0, 255, 255);
    
    protected static final float ALPHA = 0.5f;
    
    /**
     * color for the 'active border' rectangle of the view for which the style popup is shown  
     */
    private static final Color ACTIVE_BORDER_COLOR = new Color(0xE60F0F);
    /**
     * One unit wide, dashed five on and five off, starting at dash phase zero.
     */
    private static final Stroke ACTIVE_BORDER_STROKE = new BasicStroke(1, BasicStroke.CAP_SQUARE, 
            BasicStroke.JOIN_MITER, 5, new float[] {5}, 0);
    
    protected final GraphicProvider mGraphicProvider;
    protected final DimensionAffineTransform mTransform;
    protected final Rectangle mClipRect;
    
    /**
     * The page width (including insets) in millipoints
     */
    protected final int mContentWidthMpt;
    
    /**
     * The X position correction in millipoints
     */
    private int mXPositionCorrectionMpt = 0;

    /**
     * The currently used background color (don't change 
     * it directly, use {@link #initBackgroundColorFrom(ParentedView)}
     * instead!)
     */
    protected de.dorrevia.mtext.tonic.dom.style.proptypes.Color mCurrentColor;
    
    /**
     * Collects the rotations of all regions and containers currently entered, in view coordinates
     * (millipoints), matching what is applied to the Graphics2D. It is the identity while no
     * rotated view is open.
     */
    private AffineTransform mCurrentRotation = new AffineTransform();
    
    
    /**
     * Constructs this visitor with the specified <code>affine transform</code> and <code>clip rect</code>.
     * 
     * @param affineTrans the {@link AffineTransform} to map view coordinates to screen (logical:) &quot;device&quot; coordinates;
     *                    is used for determination of the paintIn parameters and for scaling font sizes.
     * @param clipRect the clipping rectangle of the original view coordinate system 
     * @param contentWidthMpt the page(!) width (incl. insets!) in millipoints
     */
    AbstractPaintViewVisitor(final AffineTransform affineTrans, Rectangle clipRect, int contentWidthMpt, 
            GraphicProvider gcProvider) {
        mTransform = new DimensionAffineTransform(affineTrans);
        mClipRect = clipRect;
        mGraphicProvider = gcProvider;
        mContentWidthMpt = contentWidthMpt;
    }   
    
    /**
     * Groups the selections by their nearest ContainerView ancestor, keeping their input order
     * within each list. Null or empty input yields an immutable empty map, so callers must not add
     * to the result.
     */
    protected static Map<ContainerView, List<SingleSelection>> buildSelectionMap(Collection<SingleSelection> selection) {
        if(selection == null || selection.isEmpty()) {
            return Collections.emptyMap();
        }
        
        Map<ContainerView, List<SingleSelection>> result = new HashMap<ContainerView, List<SingleSelection>>();
        for(SingleSelection sel : selection) {
           ContainerView container = ViewFinder.getParentView(sel.getView(), ContainerView.class);
           List<SingleSelection> list = result.get(container);
           if(list == null) {
               list = new ArrayList<SingleSelection>();
               result.put(container, list);
           }
           list.add(sel);
        }                
        return result;
    }
    
	@Override
	public int getInterPageGap() {
		// DPI divided by 72000 is pixels per millipoint (72 points per inch, 1000 millipoints per
		// point), so this is the millipoint length of a 10 pixel gap. At 96 DPI: 96 / 72000 =
		// 0.0013333, and 10 / 0.0013333 gives 7500.
		return (int) Math.round(10.0 / (Display.getDefault().getDPI().y / 72000.0));
	}

    @Override
    public ViewVisitorResult visitPageStart(PageView element, Map userData) {
        super.visitPageStart(element, userData);
        
        int width = element.getSize().getX();

        // A page narrower than the content width is centred. For a content width of 210000 and a
        // page width of 148000, the correction is 31000. The value is reset for wide pages because
        // the field carries over from the previous page.
        if(width < mContentWidthMpt) {
            mXPositionCorrectionMpt = (mContentWidthMpt - width) / 2;
        } else {
            mXPositionCorrectionMpt = 0;
        }
        return ViewVisitorResult.CONTINUE;
    }

    protected int getCenteredXPosition(int xMpt) {
        // The correction is a distance, so it is scaled and not transformed, which keeps the
        // origin translation from being added twice.
        return transformX(xMpt) + scaleX(mXPositionCorrectionMpt);
    }

    protected int getContentWidth() {
        return mContentWidthMpt;
    }

    protected int getXPositionCorrection() {
        return mXPositionCorrectionMpt;
    }

    /**
     * Determines, if the visible <code>element</code> is outside of the its clipping rect.
     * 
     * @param element the {@link ParentedView} to check against the clipping rect
     * @return true, if the view element is outside of the clipping rect, false otherwise
     */
    protected boolean isClippedOut(ParentedView element) {
        Point size = element.getSize();

        // An element without a size counts as clipped out, so nothing is painted for it.
        if(size == null) {
            return true;
        }

        int currentOffsetX = getCurrentOffsetX();
        int currentOffsetY = getCurrentOffsetY();
        
        // Two opposite corners are mapped through the accumulated rotation so the tests below
        // compare them in the same frame as the clip rectangle.
        Point2D v1 = mCurrentRotation.transform(
                new Point2D.Double(currentOffsetX, currentOffsetY), 
                new Point2D.Double());

        Point2D v2 = mCurrentRotation.transform(
                new Point2D.Double(currentOffsetX + size.getX(), currentOffsetY + size.getY()), 
                new Point2D.Double());

        // X-Koordinaten sind unabhängig von der Seite durch "position correction" verschoben!
        if(mClipRect.getMaxX() - mXPositionCorrectionMpt < Math.min(v1.getX(), v2.getX()))
            return true;
        // Each test rejects only an element lying wholly beyond one clip edge. Touching an edge
        // still counts as visible because the comparisons are strict.
        if(mClipRect.getMaxY() < Math.min(v1.getY(), v2.getY()))
            return true;  
        if(mClipRect.x - mXPositionCorrectionMpt > Math.max(v1.getX(), v2.getX()))
            return true;
        if(mClipRect.y > Math.max(v1.getY(), v2.getY()))
            return true;
        
        return false;
    }
    
    /**
     * Fills the rectangle pane for the <code>element</code> with its 
     * background color, if defined.
     * <p>
     * For {@link de.dorrevia.mtext.tonic.view.ContentView}s the background
     * rect is used. For all other, the view's size (corrected by the 'invisible'
     * inset of a {@link de.dorrevia.mtext.tonic.view.proptypes.Rectangle} border width
     * property) is used.
     * <p>Use {@link #initBackgroundColorFrom(ParentedView)} 
     * if you want to deal with the background color yourself.
     * 
     * @param element the element to read size and background color from
     */
    protected void fillBackground(ParentedView element) {
        // Without a background colour nothing is painted. If one is found, the Graphics2D colour
        // and mCurrentColor are changed as a side effect.
        if(initBackgroundColorFrom(element)) {
            
            Point size = element.getSize();
            int x = getCurrentOffsetX();
            int y = getCurrentOffsetY();
            
            // A content view with its own background rect fills that rect and returns early, so
            // the border inset below never applies to it.
            if(element instanceof ContentView) {
                BackgroundRect backgroundRect = ((ContentView)element).getBackgroundRect();
                if(backgroundRect != null) {
                    int positionX = element.getPosition().getX();
                    int positionY = element.getPosition().getY();
                    
                    // compute the (relative) position of the background rectangle from the absolute
                    // position of view's visitor (may be different!, if moving outwards a printable area,
                    // for example page header, body, footer!)
                    int newX = (backgroundRect.getPosition().getX() + x) - positionX;
                    int newY = (backgroundRect.getPosition().getY() + y) - positionY;
                    
                    fillBackground(newX, newY, backgroundRect.getSize());
                    return;
                }
            }
            
            // The Rectangle carries the four border widths: x is left, y is top, width is right,
            // height is bottom. For a size of 10000 with left and right borders of 500 each, 9000
            // remains, starting 500 further right.
            de.dorrevia.mtext.tonic.view.proptypes.Rectangle borders = element.getProperty(FormatterStyleProperties.BORDER_WIDTHS);
            if(borders != null) {                
                x += borders.getX();
                y += borders.getY();
                int width = size.getX() - borders.getX() - borders.getWidth();
                int height = size.getY() - borders.getY() - borders.getHeight();
                size = Point.valueOf(width, height);
            }
            fillBackground(x, y, size);
        }
    }
    
    /**
     * Sets the background color from the specified <code>element's</code> view 
     * property {@link BackgroundBorderProperties#BACKGROUND_COLOR}.
     * <p>
     * If a color was found, it is set to the graphics context of this 
     * instance and {@link #mCurrentColor} is set. 
     * 
     * @param element the {@link ParentedView} to read the property from
     * @return true, if a color was found, false otherwise
     */
    protected boolean initBackgroundColorFrom(ParentedView element) {
        de.dorrevia.mtext.tonic.dom.style.proptypes.Color bgColor = element.getProperty(BackgroundBorderProperties.BACKGROUND_COLOR);
        if(bgColor != null) {
            mGraphicProvider.getG2D().setColor(toAwtScreenColor(bgColor));
            mCurrentColor = bgColor;
            return true;
        }
        return false;
    }
    
    /**
     * Creates the <strong>awt screen</strong> color version of the specified <code>color</code>.
     * 
     * @param color the {@link de.dorrevia.mtext.tonic.dom.style.proptypes.Color} in &quot;printing&quot;
     *               color space to compute the <strong>screen</strong> representation for
     * @return the computed screen color, with the alpha value taken from the color itself
     */
    public static Color toAwtScreenColor(de.dorrevia.mtext.tonic.dom.style.proptypes.Color color) {
        // The alpha is taken from the colour as is; only the RGB part is converted to the screen
        // colour space.
        int[] rgb = color.toScreenRGB();            
        return new Color(rgb[0], rgb[1], rgb[2], color.getAlpha());
    }
    
    /**
     * Fills a rectangle in view coordinates with the current background color.
     * 
     * @param x view x coordinate
     * @param y view y coordinate
     * @param size width and height or the rectangle
     */
    protected void fillBackground(int x, int y, Point size) {
        // Position correction is on, so backgrounds follow the page centring.
        de.dorrevia.mtext.tonic.view.proptypes.Rectangle rect = transformRectangle(x, y, size, true);
        mGraphicProvider.getG2D().fillRect(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
    }

    /**
     * Fills a rectangle in view coordinates with the current background color.
     * 
     * @param position view coordinates of the rectangle at the top left corner
     * @param size width and height or the rectangle
     */
    protected void fillBackground(Point position, Point size) {
        fillBackground(position.getX(), position.getY(), size);
    }
    
    /**
     * Draws an image with specified <code>position</code> and specified <code>size</code>
     * to display device.
     * 
     * @param image the image to draw
     * @param position view coordinates of the rectangle at the top left corner
     * @param size width and height or the rectangle
     */
    protected void drawImage(Image image, Point position, Point size) {
        drawImage(image, position.getX(), position.getY(), size);
    }
    
    /**
     * Draws an image with specified <code>position</code> and specified <code>size</code>
     * to display device.
     * 
     * @param image the image to draw
     * @param x view x coordinate
     * @param y view y coordinate
     * @param size width and height or the rectangle
     */
    protected void drawImage(Image image, int x, int y, Point size) {
        de.dorrevia.mtext.tonic.view.proptypes.Rectangle rect = transformRectangle(x, y, size, true);
        mGraphicProvider.getG2D().drawImage(image, rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight(), null);
    }

    /**
     * Draws part of an image with clip region into rectangle defined 
     * by <code>imagePosition</code> and <code>imageSize</code> parameters.
     * 
     * @param image the image to draw
     * @param clipPosition view coordinates of the clipping region at the top left corner
     * @param clipSize width and height or the clipping rectangle
     * @param imagePosition view coordinates of the rectangle the image should be draw into at the top left corner
     * @param imageSize width and height or the rectangle the image should be draw into
     */
    protected void drawImageWithClip(Image image, Point clipPosition, Point clipSize, Point imagePosition, Point imageSize) {
        // The previous clip is put back after drawing so later painting is not confined to the
        // image clip area.
        Shape clip = mGraphicProvider.getG2D().getClip();  // save the clipping rect before setting tight clip for the image
        
        de.dorrevia.mtext.tonic.view.proptypes.Rectangle rectClip = transformRectangle(clipPosition, clipSize, true);
        mGraphicProvider.getG2D().setClip(rectClip.getX(), rectClip.getY(), rectClip.getWidth(), rectClip.getHeight());
        
        de.dorrevia.mtext.tonic.view.proptypes.Rectangle rectImage = transformRectangle(imagePosition, imageSize, true);
        mGraphicProvider.getG2D().drawImage(image, rectImage.getX(), rectImage.getY(), 
                rectImage.getWidth(), rectImage.getHeight(), null);

        mGraphicProvider.getG2D().setClip(clip);  // restore the previous clip        
    }
    
    /**
     * Scales the <code>x</code> value from millipoints 
     * to pixels.
     */    
    protected int scaleX(int x) {
        return mTransform.scaleX(x);    
    }    
    
    /**
     * Scales the <code>y</code> value from millipoints 
     * to pixels.
     */    
    protected int scaleY(int y) {
        return mTransform.scaleY(y);   
    }  
    
    protected int transformX(int x) {
        return mTransform.transformX(x);   
    }
    
    protected int transformY(int y) {
        return mTransform.transformY(y);   
    }    
    
    /**
     * Paints the text selection <code>selection.</code>
     * 
     * @param selection the selection list for the text
     */
    protected void paintSelection(List<SingleSelection> selection) {
        if(Utils.isEmpty(selection)) {
            return;
        }
        
        // The image outline is drawn only when the selection is exactly one image box view; other
        // selections get the translucent fill alone.
        boolean imageSelection = selection.size() == 1 && selection.get(0).getView() instanceof ImageBoxView; 
        
        for(SingleSelection singleSelection : selection) {
            Point viewPosition = singleSelection.getAbsoluteViewPosition();
            // Selections without an absolute view position are skipped.
            if(viewPosition != null) {
                int x = getSingleSelectionX(singleSelection);
                int y = getSingleSelectionY(singleSelection);                
                paintSingleSelection(x, y, singleSelection, imageSelection);
            }
        }
    }

    /**
     * Determines the x coordinate of singleSelection
     * @param selection
     * @return the x coordinate 
     */
    protected int getSingleSelectionX(SingleSelection selection) {
        // The view position and the selection's own correction are converted to pixels, while the
        // start position is added unconverted and so must already be in pixels.
        return transformX(selection.getAbsoluteViewPosition().getX()) + scaleX(selection.getXPositionCorrection()) + selection.getStartPosition();   
    }

    /**
     * Determines the y coordinate of singleSelection
     * @param selection
     * @return the y coordinate 
     */
    protected int getSingleSelectionY(SingleSelection selection) {
        return transformY(selection.getAbsoluteViewPosition().getY());
    }

    /**
     * Paints a single selection
     * @param x x coordinate
     * @param y y coordinate
     * @param singleSelection
     * @param imageSelection whether selection is on image box
     * 
     */
    protected void paintSingleSelection(int x, int y, SingleSelection singleSelection, boolean imageSelection) {
        Graphics2D g2d = mGraphicProvider.getG2D();
        // Colour and stroke are restored in finally so the selection settings never leak into
        // later painting, even if drawing fails.
        Color origColor = g2d.getColor();
        Stroke origStroke = g2d.getStroke();
        try {
            g2d.setColor(SELECTION_COLOR);
            g2d.fillRect(x, y, singleSelection.getWidth(), singleSelection.getHeight());
            if(imageSelection) {
                g2d.setColor(IMAGE_SELECTION_COLOR);
                g2d.setStroke(new BasicStroke(2));
                // A 2 pixel stroke is centred on its path, so moving the outline in by one pixel
                // keeps the whole line inside the selected area's top and left edges.
                int correction = 1; 
                g2d.drawRect(x + correction , y + correction, 
                        singleSelection.getWidth() - correction, singleSelection.getHeight() - correction);
            }
        } finally {
            g2d.setStroke(origStroke);
            g2d.setColor(origColor);
        }
    }

    /**
     * Paints the misspelled selection text
     * @param misspelled
     * @param vector
     */
    protected void paintMisspelled(List<SingleSelection> misspelled, AWTVectorDimension vector) {
        if(misspelled == null) {
            return;
        }
        
        for(SingleSelection selection : misspelled) {
            Point viewPosition = selection.getAbsoluteViewPosition();
            if(viewPosition != null) {
                int x = getSingleSelectionX(selection);
                // The underline is placed at the bottom edge of the selection.
                int y = getSingleSelectionY(selection) + selection.getHeight();
                drawMisspelledLine(x, y, selection, vector);
            }
        }
    }
    
    /**
     * Draw the line of misspelled text
     * @param x draw x coordinate
     * @param y draw y coordinte
     * @param selection
     * @param vector the vector dimension for scaling functions
     */
    protected void drawMisspelledLine(int x, int y, SingleSelection selection, AWTVectorDimension vector) {
        org.eclipse.swt.graphics.Rectangle clip = mGraphicProvider.getClipRectPx();
        // The 1 pixel high line is shifted by the clip origin so it can be tested against the clip
        // in the same coordinates. Lines outside the clip are not drawn at all.
        org.eclipse.swt.graphics.Rectangle toPaint = new org.eclipse.swt.graphics.Rectangle(x, y, selection.getWidth(), 1);
        toPaint.x += clip.x;  // adjust for clip in case we are in a SWT composite!
        toPaint.y += clip.y;
        
        if(toPaint.intersects(clip)) {  // ok, we should paint it! 
            Graphics2D g2d = mGraphicProvider.getG2D();
            Object antiAliasing = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);            
            Color originalColor = g2d.getColor();
            
            Stroke originalStroke = g2d.getStroke();
            try {
                // Anti-aliasing is switched off for this line only; the previous hint, colour and
                // stroke are restored in finally.
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
                g2d.setColor(new Color(0xFF, 0, 0));                
                // 750 millipoints is a 0.75 point line.
                g2d.setStroke(getVectorStroke(750, vector));
                g2d.drawLine(x, y, x + selection.getWidth(), y);
            } finally {                
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antiAliasing);
                g2d.setColor(originalColor);
                g2d.setStroke(originalStroke);
            }        
        }
    }
    
    /**
     * Builds the stroke for the specified line width and scaling behavior 
     * considering the <code>vector</code> method parameters. 
     * 
     * @param lineWidthMPT the line width in millipoints
     * @param vector defines X and Y scaling behavior
     * @return the {@link BasicStroke} suitable for drawing with the current scaling parameters
     */
    private Stroke getVectorStroke(int lineWidthMPT, AWTVectorDimension vector) {
        // The width is rounded to whole pixels. At 96 DPI the scale is about 0.0013333, so 750
        // gives 1.0 and the line is 1 pixel wide. At a scale small enough to round to 0,
        // BasicStroke draws its thinnest possible line.
        int strokeWidth = Math.round(vector.scaleStrokeY(lineWidthMPT));
        
        float[] linePattern = vector.countDashedLinePattern(true, lineWidthMPT);
        
        return new BasicStroke(strokeWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 
                10.0f, linePattern, 0.0f);
    }
    
    @Override
    public ViewVisitorResult visitRegionStart(RegionView element, Map userData) {
        super.visitRegionStart(element, userData);
        // The rotation is applied after the superclass has set the current offset, because it
        // pivots around that offset.
        applyRotation(element, false);
        return ViewVisitorResult.CONTINUE;
    }
    
    /**
     * If an angle is specified for the specified <code>element</code>, the current
     * AWT {@link Graphics2D} is rotated by the angle around the current
     * offset (top left corner) of the element.
     * <p>
     * To restore the original transformation after the content of the view tree
     * was painted (and is left again), pass this method again, but with the
     * <code>undo</code> parameter set to <code>true.</code>
     * 
     * @param element the {@link ParentedView} to get the {@link Rotation} property as angle to rotate from
     * @param undo if true, the rotation is rolled back
     */
    protected void applyRotation(ParentedView element, boolean undo) {
        Rotation rotation = ViewPropertiesHandler.getContentRotation(element);
        if(rotation != null) {
            Graphics2D g2d = mGraphicProvider.getG2D();
        
            // - alpha, because important property values are computed to be used with counter-clockwise 
            // direction; however, awt uses the clockwise rotation direction, so we have to correct the 
            // rotation angle for awt here!
            double theta = -rotation.getAngle() * Math.PI / 180.0;
            
            // The pivot is the element's top left corner in device coordinates, while the rotation
            // below uses the same corner in view coordinates.
            int x = transformX(getCurrentOffsetX());
            int y = transformY(getCurrentOffsetY());
             
            // Undo rotates by the opposite angle around the same point, which restores the
            // previous state only if start and end calls pair up and the offset is unchanged
            // between them.
            g2d.rotate(undo ? -theta : theta, x, y);
            
            // This mirrors the Graphics2D rotation in view coordinates so isClippedOut tests
            // elements where they are actually painted.
            mCurrentRotation.rotate(undo ? -theta : theta, getCurrentOffsetX(), getCurrentOffsetY());
        }        
    }

    @Override
    public ViewVisitorResult visitRegionEnd(RegionView element, ViewVisitorResult currentResult) {
        // The rotation is undone before the superclass end handling, while the current offset
        // still equals the one used at the start.
        applyRotation(element, true);
        return super.visitRegionEnd(element, currentResult);
    }

    @Override
    public ViewVisitorResult visitContainerStart(ContainerView element, Map userData) {
        super.visitContainerStart(element, userData);
        applyRotation(element, false);
        return ViewVisitorResult.CONTINUE;
    }

    @Override
    public ViewVisitorResult visitContainerEnd(ContainerView element, ViewVisitorResult currentResult) {
        applyRotation(element, true);
        return super.visitContainerEnd(element, currentResult);
    }
    
    /**
     * Filters the selections corresponding to <code>region</code>  
     * out of the sorted <code>selection</code> list.
     * <p>
     * The returned list is also sorted!
     * 
     * @param region the region to get the sectionen for
     * @param selection the list of sorted selections (sorted by parent container, regions and by position in story) 
     * @return the list of selections corresponding to the specified region, also sorted, or empty list
     */
    protected List<SingleSelection> getRegionSelection(RegionView region, List<SingleSelection> selection) { 
        // Filtering keeps the iteration order, so a sorted input gives a sorted result. If nothing
        // matches, the result is an empty mutable list.
        List<SingleSelection> result = new ArrayList<SingleSelection>();
        
        for(SingleSelection singleSelection : selection) {
            ParentedView view = singleSelection.getView();
            if(ViewFinder.isInSubtree(view, region)) {
                result.add(singleSelection);
            }
        }            
        return result;
    }

    /**
     * Renders an 'active border' around view.
     * 
     * @see #renderBorderRect(BoxView, Color, Stroke, int, int, int)
     */
    protected void renderActiveBorderRect(BoxView element) {
        // Corners are rounded with diameter 5, and the right and bottom edges extend 1 pixel
        // further.
        renderBorderRect(element, ACTIVE_BORDER_COLOR, ACTIVE_BORDER_STROKE, 5, 0, 1);
    }      
    
    /**
     * Renders a (rectangular) border arount the <code>element</code>, e.g. if
     * the element is selected.
     * 
     * @param element the view element (column, line, page, ...) to render the 'selection rect' around
     * @param color the color to use for the selection border
     * @param stroke the stroke to use for the selection border
     * @param diameter the diameter in x- and y-direction for rounding the corners (if zero, an ordinary rectangle is drawn)
     * @param expand an additional length in each direction (applied on the left and top border before length correction is applied)
     * @param expandEnd an additional length in each direction (applied on the rigth and bottom border before length correction is applied)
     */
    protected void renderBorderRect(BoxView element, Color color, Stroke stroke, int diameter, int expand, int expandEnd) {
        
        int positionX = getCurrentOffsetX();
        int positionY = getCurrentOffsetY();
        Point size = element.getSize();
        Graphics2D g2d = mGraphicProvider.getG2D();
        
        Color currentColor = g2d.getColor();
        Stroke currentStroke = g2d.getStroke();
        Composite currentComposite = g2d.getComposite();
        Object antialiasing = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        
        try {
            // No page centring correction is applied to this rectangle.
            de.dorrevia.mtext.tonic.view.proptypes.Rectangle rect = transformRectangle(positionX, positionY, size, false);
            int x = rect.getX();
            int y = rect.getY();
            int width = rect.getWidth();
            int height = rect.getHeight();
            
            // Anti-aliasing is turned off and the composite drawn at half alpha. All four
            // Graphics2D settings saved above are restored in finally.
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            g2d.setColor(color);
            
            g2d.setStroke(stroke);
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, ALPHA));
            // With expand 0 and expandEnd 1, the rectangle is one pixel wider and one pixel higher
            // than the element.
            g2d.drawRoundRect(x - expand, y - expand, width + (2 * expand) + expandEnd,
                    height + (2 * expand) + expandEnd, diameter, diameter);            
        } finally {
            g2d.setColor(currentColor);
            g2d.setStroke(currentStroke);
            g2d.setComposite(currentComposite);         
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasing);
        }        
    }
    
    /**
     * Transforms the specified <code>size</code> and <code>position</code> to
     * rectangle in device coordinates. 
     * <p>
     * If the <code>correctionPosition</code> parameter is true, the absolute position is
     * corrected by the 'position correction' for current page.
     * 
     * 
     * @param x the view left x position of the rectangle (in millipoints)
     * @param y the view upper y position of the rectangle (in millipoints)
     * @param size the view size of the rectangle (in millipoints)
     * @param correctionPosition true, if the x pisition is determined for an element 
     *        inside the page flow/content;
     *        false, if the x position of an <strong>region</strong> is determined
     *        (regions might be placed horizontally outside of the &quot;regular&quot;
     *        page content area (columns)
     * @return a rectangle 
     */
    protected de.dorrevia.mtext.tonic.view.proptypes.Rectangle transformRectangle(int x, int y, Point size, boolean correctionPosition) {
        int rectX = correctionPosition ? getCenteredXPosition(x) : transformX(x);
        
        int rectY = transformY(y);
        // The width is the difference of both scaled edges rather than the scaled size, so both
        // edges are rounded the same way and adjacent rectangles meet without gaps or overlaps.
        int rectW = scaleX(x + size.getX()) - scaleX(x);
        int rectH = scaleY(y + size.getY()) - scaleY(y);
        
        return new de.dorrevia.mtext.tonic.view.proptypes.Rectangle(rectX, rectY, rectW, rectH);
    }
    
    /**
     * Transforms the specified <code>size</code> and <code>position</code> to
     * rectangle in pixel coordinates including correction of the horizontal
     * orientation.
     * 
     * @param position the position (top left corner) of the rectangle (in millipoints)
     * @param size the view size of the rectangle (in millipoints)
     * @param correctionPosition true, if the x pisition is determined for an element 
     *        inside the page flow/content;
     *        false, if the x position of an <strong>region</strong> is determined
     *        (regions might be placed horizontally outside of the &quot;regular&quot;
     *        page content area (columns)
     * @return a rectangle 
     */
    protected de.dorrevia.mtext.tonic.view.proptypes.Rectangle transformRectangle(Point position, Point size, boolean correctionPosition) {
        return transformRectangle(position.getX(), position.getY(), size, correctionPosition);
    }
}
