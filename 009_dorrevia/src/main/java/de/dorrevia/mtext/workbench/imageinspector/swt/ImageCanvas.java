package de.dorrevia.mtext.workbench.imageinspector.swt;

import de.dorrevia.imagedebugger.BackgroundChecker;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * Canvas for displaying image.
 */
public class ImageCanvas extends Canvas 
{
    /** Default image bounds */
    public static final Rectangle DEFAULT_IMAGE_BOUNDS = new Rectangle(0, 0, 100, 100);

    /** Size up to which images are displayed at full resolution (w*h) */
    private static final int MAX_PREVIEW_AREA = 2048*2048;

    /** Scale step when mouse wheel is scrolled */
    private static final double WHEEL_STEP = Math.pow(2.0, 1.0/8);

    /** Scale step for click zoom in/out */
    static final int ZOOM_BUTTON_STEP = 2;

    /** Background check pattern image data */
    private static final ImageData BACKGROUND_IMAGE_DATA = SWTImageUtil.convertToSWT(BackgroundChecker.BACKGROUND_IMAGE);

    /** Bounds of image */ 
    private Rectangle mImageBounds = DEFAULT_IMAGE_BOUNDS;

    /** Image to display */
    private Image mImage = null;

    /** Aspect ratio of pixels */
    private float mAspect = 1.0f;

    /** Preview image */
    private Image mPreviewImage = null;

    /** Background checker cache */
    private ImageData mBackgroundCache = null;

    // ----- Zoom/pan -----

    /** Current scale (1.0: 1:1 pixel per image pixel) */
    private double mScale = 1.0;

    /** Horizontal display translation */
    private int mDispX = 0;

    /** Vertical display translation */
    private int mDispY = 0;

    /** If image is beeing dragged */
    private boolean mDragging = false;

    /** Last drag x position */
    private int mDragX = 0;

    /** Last drag y position */
    private int mDragY = 0;

    /** <code>true</code> while dragging (preview image shown) */
    private boolean mPreview = false;

    /** Whether to set scale to initial fit-to-area scale on 1st paint */
    private boolean mNeedsSetScaleOnFirstPaint = true;

    /**
     * Creates an image canvas
     *
     * @param parent parent composite
     * @param style SWT style
     */
    public ImageCanvas(Composite parent, int style) 
    {
        // NO_BACKGROUND skips erasing before paint; this is fine because the paint listener copies
        // an off-screen image covering the whole canvas.
        super(parent, style | SWT.NO_BACKGROUND);
        setCursor(getDisplay().getSystemCursor(SWT.CURSOR_CROSS));
        // Key events reach this listener and are ignored.
        addKeyListener(new EmptyKeyListener());
        addPaintListener(new PaintListener() 
        {
            public void paintControl(PaintEvent e) 
            {
                // Check whether scale needs to be set to initial fit-to-area value
                if (mNeedsSetScaleOnFirstPaint)
                {
                    // The first paint is the earliest point where the control has its real size.
                    // The fit scale is capped at 1.0, so small images are never enlarged. Example:
                    // image 400x200, control 200x300, aspect 1 gives min(1, 0.5, 1.5) = 0.5.
                    Rectangle controlBounds = getBounds();

                    // Compute scale to fit image to client width/height
                    double scale = 1.0;
                    scale = Math.min(scale, ((double) controlBounds.width) / mImageBounds.width);
                    scale = Math.min(scale, ((double) controlBounds.height) / (mImageBounds.height*mAspect));

                    // Set scale
                    mScale = scale;

                    // Do just once
                    mNeedsSetScaleOnFirstPaint = false;
                }

                // Control bounds
                Rectangle canvasBounds = getBounds();

                // Everything is drawn into an off-screen image and copied in one step. The checker
                // background is kept as ImageData and reused only while the canvas width and
                // height both match; any resize rebuilds it.
                Image offScreenImage = null;
                GC offScreenGC = null;

                // Paint to off screen image: Set up from background cache or generate new?
                if (mBackgroundCache != null && mBackgroundCache.width == canvasBounds.width && mBackgroundCache.height == canvasBounds.height)
                {
                    // Recreate off-screen image
                    offScreenImage = new Image(getDisplay(), mBackgroundCache);

                    // Create GC for painting to off-screen image
                    offScreenGC = new GC(offScreenImage);
                    // No antialiasing or interpolation, so zoomed image pixels stay hard-edged
                    // blocks.
                    offScreenGC.setAdvanced(false);
                    offScreenGC.setAntialias(SWT.OFF);
                    offScreenGC.setInterpolation(SWT.NONE);
                }
                else
                {
                    // Create new off-screen image
                    offScreenImage = new Image(getDisplay(), canvasBounds);

                    // Create GC for painting to off-screen image
                    offScreenGC = new GC(offScreenImage);
                    // Same GC settings as the cached branch, so output does not depend on a cache
                    // hit.
                    offScreenGC.setAdvanced(false);
                    offScreenGC.setAntialias(SWT.OFF);
                    offScreenGC.setInterpolation(SWT.NONE);

                    // Fill with background checker pattern
                    Image backgroundTile = null;
                    // Tile and pattern are OS resources created per rebuild and released in
                    // finally even if filling fails.
                    Pattern backgroundPattern = null;
                    try
                    {
                        backgroundTile = new Image(getDisplay(), BACKGROUND_IMAGE_DATA);
                        backgroundPattern = new Pattern(getDisplay(), backgroundTile);
                        offScreenGC.setBackgroundPattern(backgroundPattern);
                        offScreenGC.fillRectangle(0, 0, canvasBounds.width, canvasBounds.height);
                    }
                    finally
                    {
                        // Detach the pattern from the GC before disposing it.
                        offScreenGC.setBackgroundPattern(null);

                        if (backgroundPattern != null)
                        {
                            backgroundPattern.dispose();
                        }
                        // The tile is disposed after the pattern built from it.
                        if (backgroundTile != null)
                        {
                            backgroundTile.dispose();
                        }
                    }

                    // Store off-screen image contents in background cache
                    mBackgroundCache = offScreenImage.getImageData();
                }

                // Paint to off-screen image
                try
                {
                    // Compute image bounds
                    int w = (int) Math.round(mImageBounds.width*mScale);
                    // Displayed height includes the pixel aspect. The image is centered, then
                    // shifted by the pan offset. Example: canvas width 300, w 100, mDispX 20 gives
                    // x = 150 - 50 + 20 = 120.
                    int h = (int) Math.round(mImageBounds.height*mScale*mAspect);
                    int x = canvasBounds.width/2 - w/2 + mDispX;
                    int y = canvasBounds.height/2 - h/2 + mDispY;

                    // Valid image?
                    if (mImage != null)
                    {
                        // Use preview image instead?
                        Image img = (mPreview && mPreviewImage != null) ? mPreviewImage : mImage;

                        // Draw image
                        Rectangle r = img.getBounds();
                        // The whole source is stretched into the same target rectangle, so the
                        // smaller preview appears at the same size and position as the full image.
                        offScreenGC.drawImage(img, 0, 0, r.width, r.height, x, y, w, h);
                    }
                    else
                    {
                        // Draw rectangle
                        offScreenGC.drawRectangle(new Rectangle(x, y, w, h));
                    }

                    // Copy off-screen image to screen
                    e.gc.drawImage(offScreenImage, 0, 0);
                }
                finally
                {
                    // Clean up
                    offScreenImage.dispose();
                    // Both off-screen objects are created anew on every paint and never outlive
                    // it.
                    offScreenGC.dispose();
                }
            }
        });
        addMouseListener(new MouseListener() 
        {
            public void mouseUp(MouseEvent e) 
            {
                // Only the left button pans. Releasing it leaves preview mode and redraws at full
                // resolution.
                if (e.button == 1) 
                {
                    mDragging = false;
                    mPreview = false;
                    redraw();
                }
            }

            public void mouseDown(MouseEvent e) 
            {
                if (e.button == 1) 
                {
                    mDragging = true;
                    mDragX = e.x;
                    mDragY = e.y;
                    // No redraw on press; the preview first appears on the next move.
                    mPreview = true;
                }
            }

            public void mouseDoubleClick(MouseEvent e) 
            {
            }
        });
        addMouseMoveListener(new MouseMoveListener() 
        {
            public void mouseMove(MouseEvent e) 
            {
                // Dragging?
                if (mDragging) 
                {
                    // Adds the movement since the last event, so the pan offset is in canvas
                    // pixels, independent of scale.
                    mDispX += e.x - mDragX;
                    mDispY += e.y - mDragY;
                    mDragX = e.x;
                    mDragY = e.y;
                    redraw();
                }
            }
        });
        addMouseWheelListener(new MouseWheelListener() 
        {
            public void mouseScrolled(MouseEvent e) 
            {
                // Mouse position relative to center of canvas
                Rectangle r = getBounds();
                // Zoom about the cursor: remove the cursor offset, scale the pan, then add the
                // offset back. The image point under the cursor stays put, up to rounding.
                int x = e.x - r.width/2;
                int y = e.y - r.height/2;

                // Scale around mouse position
                mDispX -= x;
                mDispY -= y;
                // Each wheel unit is 2^(1/8), so eight units double the scale. Positive counts
                // enlarge, negative counts shrink. Example: count 3 gives about 1.297.
                double scale = Math.pow(WHEEL_STEP, e.count);
                mDispX = (int) Math.round(mDispX*scale);
                mDispY = (int) Math.round(mDispY*scale);
                mScale *= scale;
                mDispX += x;
                mDispY += y;
                redraw();
            }
        });
    }

    /**
     * Returns bounds of image. Valid even if no image is set.
     *
     * @return bounds of image
     */
    public Rectangle getImageBounds() 
    {
        // Returns the field itself, not a copy, so changes by the caller alter the canvas.
        return mImageBounds;
    }

    /**
     * Sets size of image. Necessary in case that image
     * is <code>null</code>.
     *
     * @param imageBounds bounds of image
     */
    public void setImageBounds(Rectangle imageBounds) 
    {
        // Does not redraw. setImage with a non-null image overwrites these bounds, and
        // setImage(null) keeps them, so call this after setImage(null).
        mImageBounds = imageBounds;
    }

    /**
     * Returns currently displayed image.
     *
     * @return currently displayed image; <code>null</code> if no image currently set
     */
    public Image getImage() 
    {
        return mImage;
    }

    /**
     * Sets image to display. May be <code>null</code>, in which case
     * nothing is displayed (though a rectangle representing the image
     * size is drawn).
     *
     * @param image image to display (may be <code>null</code>)
     */
    public void setImage(Image image) 
    {
        // Dispose existing preview image
        if (mPreviewImage != null) 
        {
            // The preview belongs to the canvas and is rebuilt for each image. The displayed image
            // itself is never disposed here, so the caller keeps ownership.
            mPreviewImage.dispose();
            mPreviewImage = null;
        }

        // Set image
        mImage = image;

        // Update image bounds
        if (mImage != null) 
        {
            mImageBounds = mImage.getBounds();

            // Need to generate preview image?
            if (mImageBounds.width*mImageBounds.height > MAX_PREVIEW_AREA) 
            {
                // Compute factor with which to downsample image
                int downSampleFactor = (int) Math.ceil(Math.sqrt(mImageBounds.width*mImageBounds.height/MAX_PREVIEW_AREA));
                // Integer division happens before the square root. Example: 5000x5000 = 25000000 /
                // 4194304 = 5, sqrt is about 2.24, and ceil gives factor 3. A 4096x4096 image
                // gives factor 2.
                mPreviewImage = SWTImageUtil.downSample(mImage, downSampleFactor);
            }
        }

        // Redraw
        redraw();
    }

    /**
     * Returns aspect ratio for pixels (height/width).
     *
     * @return aspect ratio for pixels (height/width)
     */
    public float getAspect() 
    {
        return mAspect;
    }

    /**
     * Sets aspect ratio for pixels (height/width) and redraws canvas.
     * 
     * @param aspect aspect ratio for pixels (height/width)
     */
    public void setAspect(float aspect) 
    {
        // Aspect only multiplies the displayed height; scale and pan are left unchanged.
        mAspect = aspect;
        redraw();
    }

    /**
     * Sets zoom to show whole image.
     */
    public void zoomToViewAll() 
    {
        // Translation to 0
        mDispX = 0;
        mDispY = 0;

        // Compute scale to fit image to client width/height
        Rectangle r = getBounds();
        // Same fit as the first paint. If called before the first paint, that paint overrides this
        // scale because the flag stays set.
        double scale = 1.0;
        scale = Math.min(scale, ((double) r.width) / mImageBounds.width);
        scale = Math.min(scale, ((double) r.height) / (mImageBounds.height*mAspect));

        // Set scale
        mScale = scale;
        redraw();
    }

    /**
     * Sets zoom to fit image width to control.
     */
    public void zoomToFitWidth() 
    {
        // Translation to 0
        mDispX = 0;

        // Compute scale to fit image to client width
        Rectangle r = getBounds();
        // Only horizontal pan is reset; setScale rescales the vertical pan. Unlike zoomToViewAll,
        // this scale is not capped at 1.0.
        setScale(((double) r.width) / mImageBounds.width);
    }

    /**
     * Zooms in by factor 2.
     */
    public void zoomIn() 
    {
        setScale(getScale()*ZOOM_BUTTON_STEP);
    }

    /**
     * Zooms out by factor 1/2.
     */
    public void zoomOut() 
    {
        setScale(getScale()/ZOOM_BUTTON_STEP);
    }

    /**
     * Sets current scale.
     *
     * @param scale scale factor
     */
    public void setScale(double scale) 
    {
        // Adapt x/y position to scale
        double factor = scale/mScale;
        // Pan offsets scale by the ratio, so the image point at the canvas center stays centered.
        // Example: scale 1 to 2 turns mDispX 30 into 60.
        mDispX = (int) Math.round(mDispX*factor);
        mDispY = (int) Math.round(mDispY*factor);

        // Set scale
        mScale = scale;
        redraw();
    }

    /**
     * Returns current scale.
     *
     * @return current scale
     */
    public double getScale() 
    {
        return mScale;
    }

    /**
     * Returns image x/y position for a given canvas x/y position.
     *
     * @param x canvas x position
     * @param y canvas y position
     * @return image x/y position
     */
    public Point getImagePosition(int x, int y)
    {
        // Inverse of the paint mapping; these formulas must match the paint listener. The int cast
        // truncates toward zero, so points less than one image pixel left of or above the image
        // map to 0, not -1.
        Rectangle bounds = getBounds();

        // Compute width/height of image
        int w = (int) Math.round(mImageBounds.width*mScale);
        int h = (int) Math.round(mImageBounds.height*mScale*mAspect);

        // Position of top left corner of image on canvas
        int cx = bounds.width/2 - w/2 + mDispX;
        int cy = bounds.height/2 - h/2 + mDispY;

        // Compute image x/y position
        return new Point((int) ((x - cx)/mScale), (int) ((y - cy)/(mScale*mAspect)));
    }

    /**
     * Only the preview is disposed; the displayed image stays owned by whoever set it.
     */
    public void dispose() 
    {
        // Dispose preview image
        if (mPreviewImage != null) 
        {
            mPreviewImage.dispose();
        }

        // Dispose rest of canvas
        super.dispose();
    }

    public void stopDragging()
    {
        // Does not leave preview mode or redraw; the preview stays until the next left-button
        // release.
        mDragging = false;
    }
}
