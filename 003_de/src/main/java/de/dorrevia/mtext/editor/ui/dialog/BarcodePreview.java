package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.java2d.ImageRenderer;
import de.dorrevia.mtext.editor.device.java2d.ImageRendererNotAvailableException;
import de.dorrevia.mtext.editor.model.BarcodeImageData;
import de.dorrevia.mtext.editor.model.BarcodeImageResolver;
import de.dorrevia.mtext.editor.model.BitmapImageMetadata;
import de.dorrevia.mtext.util.debug.Debug;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.RenderedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

/**
 * Display a preview of a barcode image.
 */
public class BarcodePreview extends JComponent implements PropertyChangeListener
{

    private static final long serialVersionUID = 4463760494215285234L;
    /** The image thumbnail to render. */
    private RenderedImage mThumbnail = null;
    /** Used to draw the thumbnail, possibly scaled to fit into the available preview space. */
    private final ImageRenderer mImageRenderer;
    /** The image resolver to use. */
    private final BarcodeImageResolver mImageResolver;
    /** The barcode to render. */
    private BarcodeImageData mBarcode;

    /**
     * Listens to its own property changes so that a resize rebuilds the thumbnail. The
     * ImageRenderer constructor may throw if image rendering is not available.
     */
    public BarcodePreview(BarcodeImageResolver imageResolver, Dimension dim) throws ImageRendererNotAvailableException
    {
        mImageResolver = imageResolver;
        mImageRenderer = new ImageRenderer();
        setPreferredSize(dim);
        addPropertyChangeListener(this);
        mThumbnail = null;
    }

    /**
     * Set the resource used to generate the preview.
     * 
     * @param barcode Barcode image to preview
     */
    public void setResource(BarcodeImageData barcode)
    {
        mBarcode = barcode;
        mThumbnail = createThumbnail(mImageResolver, barcode);
        // Repaints only while showing. Otherwise the new thumbnail is picked up by the first
        // paint.
        if (isShowing())
        {
            repaint();
        }
    }

    /**
     * Create a scaled image that can be rendered into the available preview space.
     * 
     * @param imageResolver The image resolver used to create the image
     * @param barcode The barcode to render
     * @return The scaled image to render
     */
    private RenderedImage createThumbnail(BarcodeImageResolver imageResolver, BarcodeImageData barcode)
    {
        // With no resolver or no barcode the thumbnail is null, and paintComponent then draws
        // nothing.
        if (imageResolver == null || barcode == null)
            return null;

        BitmapImageMetadata meta = barcode.getImageMetadata();
        int oriWidth = meta.getWidth();
        int oriHeight = meta.getHeight();
        Dimension renderSize = getRenderSize();
        // A uniform scale fits the barcode into the render area and keeps its aspect ratio. For
        // example, a 200x100 area and a 400x100 barcode give min(0.5, 1.0) = 0.5.
        double zoom = Math.min((double) renderSize.width / oriWidth, (double) renderSize.height / oriHeight);
        return imageResolver.resolveImage(barcode, zoom, zoom);
    }

    /**
     * Return the size of the available preview space. If component is not sized, the preferred size
     * is used.
     * 
     * @return The size of the preview space
     */
    Dimension getRenderSize()
    {
        Dimension dim = getSize();
        // Before layout the component has a zero size, so the preferred size given to the
        // constructor is used instead.
        if (dim.width == 0 || dim.height == 0)
        {
            dim = getPreferredSize();
        }
        return dim;
    }

    public void propertyChange(PropertyChangeEvent e)
    {
        String prop = e.getPropertyName();
        // A change to either the preferred or the actual size invalidates the thumbnail, because
        // its scale depends on getRenderSize.
        if ("preferredSize".equals(prop) || "size".equals(prop))
        {
            mThumbnail = createThumbnail(mImageResolver, mBarcode);
            if (isShowing())
            {
                repaint();
            }
        }
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        if (mThumbnail != null)
        {
            try
            {
                Dimension dim = getRenderSize();
                int thumbWidth = mThumbnail.getWidth();
                int thumbHeight = mThumbnail.getHeight();
                // Centers the thumbnail in the area. x or y becomes negative when the thumbnail is
                // larger than the area.
                int x = (dim.width - thumbWidth) / 2;
                int y = (dim.height - thumbHeight) / 2;
                mImageRenderer.renderImage((Graphics2D)g, mThumbnail, x, y, thumbWidth,
                        thumbHeight, 0, false);
            }
            catch (Throwable e)
            {
                // Dropping the thumbnail stops later paints from failing the same way until a new
                // resource or a size change rebuilds it.
                mThumbnail = null;
                Debug.message("ImagePreview: Error painting bitmap image. " + e.toString(),
                        3);
            }
        }
    }
}
