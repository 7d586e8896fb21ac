/*
 * Paints one image view into the intermediate-format painter during the view traversal.
 * handleViewEnd gets the view's rectangle from the builder, moves it to the origin and passes it
 * to handleImageView. handleImageView picks a drawing path by the kind of image data: page
 * objects, raster images (barcodes and bitmaps, drawn through DrawImageUtil), vector graphics and
 * form field groups. Around the drawing it opens, and later closes, hidden-content and hyperlink
 * sections when the painter supports them, and it draws a fixed black border for bordered views.
 * When accessibility is on, structure elements are registered with the builder.
 */
package de.dorrevia.mtext.format.intermediate;

import de.dorrevia.mtext.editor.device.ImageData;
import de.dorrevia.mtext.editor.device.Layer;
import de.dorrevia.mtext.editor.model.BarcodeImageData;
import de.dorrevia.mtext.editor.model.BitmapImageData;
import de.dorrevia.mtext.editor.model.BitmapImageMetadata;
import de.dorrevia.mtext.editor.model.FormFieldGroup;
import de.dorrevia.mtext.editor.model.FormFieldImageData;
import de.dorrevia.mtext.editor.model.RasterImageData;
import de.dorrevia.mtext.editor.model.VectorImageData;
import de.dorrevia.mtext.editor.view.FormattedView;
import de.dorrevia.mtext.editor.view.IImageView;
import de.dorrevia.mtext.editor.view.InlineImageView;
import de.dorrevia.mtext.editor.view.VectorImageContentView;
import de.dorrevia.mtext.editor.view.ViewVisitorException;
import de.dorrevia.mtext.format.extensions.afp.pageobject.AfpPageObjectImageData;
import de.dorrevia.mtext.format.extensions.barcode.BarcodeImageObj;
import de.dorrevia.mtext.format.extensions.graf.MGrafImageObj;
import de.dorrevia.mtext.format.util.DrawImageUtil;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

import org.apache.fop.render.intermediate.IFContentHidingPainter;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFHyperlinkPainter;
import org.apache.fop.render.intermediate.IFPainter;
import org.apache.fop.render.intermediate.extensions.Hyperlink;
import org.apache.fop.traits.BorderProps;

class ImageViewTypeHandler extends IFBuilder.PainterViewTypeHandler
{
    /**
     * All four sides of the border around a bordered image use this one instance; the width is
     * Math.round(426.0f), which is 426.
     */
    private static final BorderProps BORDER_PROPS = new BorderProps(133, 
            Math.round(426.0f), Color.BLACK, 0);
    
    ImageViewTypeHandler(IFBuilderFacade builder)
    {
        super(builder);
    }
    
    public void handleViewEnd(FormattedView view, boolean renderBackground, int renderLayer) throws ViewVisitorException
    {
        // Only the passes accepted by hasContent paint anything, and in every other pass the super
        // call is skipped as well.
        if(hasContent(view, renderBackground, renderLayer))
        {
            try
            {
                Rectangle rec = mBuilder.calculateViewRec(view);
                // Keeps the size but drops the position, so the image and its border are painted
                // from (0,0); a view at (5000, 2000) sized 30000 by 20000 becomes (0, 0, 30000,
                // 20000).
                rec = new Rectangle(new Point(0, 0), rec.getSize());

                IImageView imageView = (IImageView)view;
                handleImageView(rec, imageView);
                
                // Runs only after the image has been painted.
                super.handleViewEnd(view, renderBackground, renderLayer);
            }
            catch (IFException ex)
            {
                // The IFException is wrapped so it fits the visitor's signature.
                throw new ViewVisitorException(ex);
            }
        }
    }

    @Override
    public boolean hasContent(FormattedView view, boolean renderBackground, int renderLayer)
    {
        // True in the background pass for any layer up to the text layer's z value, and in the
        // foreground pass only for the barcodes layer; every other combination draws nothing.
        return (renderBackground && renderLayer <= Layer.TEXT.getZValue()) || 
            (!renderBackground && renderLayer == Layer.BARCODES.getZValue());
    }

    /**
     * Returns what DrawImageUtil should draw: a BarcodeImageObj for barcode data, or the URI with
     * included data that bitmap data builds for the builder's attachments extension id. Any other
     * raster kind gives null, and then handleImageView draws no image.
     */
    private Object getImageToPaint(RasterImageData imageData)
    {
        Object uri = null;
        if(imageData instanceof BarcodeImageData)
        {
            uri = new BarcodeImageObj((BarcodeImageData)imageData);
        }
        else if(imageData instanceof BitmapImageData)
        {
            uri = ((BitmapImageData)imageData).getImageUriIncludingData(mBuilder
                    .getAttachmentsExtensionId());
        }
        return uri;
    }
    
    public void handleImageView(Rectangle rec, IImageView imageView) throws IFException
    {
        // Returns before any hidden or hyperlink section is opened, so there is nothing to close.
        if(!imageView.isVisible())
        {
            return;
        }
        
        ImageData imageData = imageView.getImageData();
        IFPainter painter = getPainter();
        
        // Opened here and closed at the end under the same test, so the painter gets a matching
        // start and end.
        if(imageView.isHidden() && painter instanceof IFContentHidingPainter)
        {
            ((IFContentHidingPainter)painter).startHiddenContent();
        }
        
        // Read once and reused by the closing test at the end, so the hyperlink start and end
        // match.
        String link = imageView.getLink();
        if(link != null && !link.isEmpty() && painter instanceof IFHyperlinkPainter)
        {
            // The wrapper with index 0 is registered as a "basic-link" structure element, and the
            // reference that registration returns goes into the Hyperlink.
            HyperlinkStructuredObjectWrapper hyperlinkWrapper = new HyperlinkStructuredObjectWrapper(imageView, 0, link);
            ((IFHyperlinkPainter)painter).startHyperlinkContent(
                new Hyperlink(link, mBuilder.handleStructureObject(hyperlinkWrapper, "basic-link", null)));
        }

        // Only the raster path fills these; further down they decide whether the border must be
        // rotated together with the image.
        AffineTransform transformRotation = null;
        boolean unsupportedRotation = false;
        int rotationAngle = imageView.getRotation();

        if (imageData instanceof AfpPageObjectImageData)
        {
            // Page object data goes straight to the painter, with no scaling or rotation applied
            // here.
            painter.drawImage(imageData, rec);
        }
        else if(imageData instanceof RasterImageData)
        {
            RasterImageData bitmapImageData = (RasterImageData) imageData;
            
			BitmapImageMetadata metadata = bitmapImageData.getImageMetadata();

            int width = bitmapImageData.getWidth(); 
            int height = bitmapImageData.getHeight();

            boolean maintainRatio=true;
            // For unknown metadata, width, height and the rectangle size are set to -1, rotation
            // is dropped and the aspect ratio is not kept. These values are passed to
            // DrawImageUtil as they are.
            if (metadata.isUnknown())
            {
                width = -1;
                height = -1;
                rec.setSize(-1, -1);
                rotationAngle = 0; // Image is unknown
                maintainRatio=false;
            }

            if(bitmapImageData instanceof BitmapImageData)
            {
                // Set on the data before getImageToPaint turns it into a URI.
                boolean needEmbedImages = imageView.isNeedEmbedImages();
                ((BitmapImageData)bitmapImageData).setNeedEmbedImages(needEmbedImages);
            }

            Object imageOrUri = getImageToPaint(bitmapImageData);
            // A null result, which means a raster type other than barcode or bitmap, skips
            // drawing, accessibility tagging and the rotation result.
            if(imageOrUri != null)
            {
                // The structure element is registered before drawing: "inline-image" for inline
                // views and "external-graphic" for all others.
                if (mBuilder.isAccessibilityEnabled())
                {
                    if(imageView instanceof InlineImageView)
                    {
                        mBuilder.handleStructureObject(imageView, "inline-image", null);
                    }
                    else
                    {
                        mBuilder.handleStructureObject(imageView, "external-graphic", null);
                    }
                }

                // Both ratio flags get the same value. The result reports whether the rotation was
                // unsupported and, in that case, which transform was used.
                var result = DrawImageUtil.drawImage(
                        painter, 
                        imageOrUri, 
                        rec, 
                        rotationAngle,
                        maintainRatio,
                        maintainRatio,
                        width, 
                        height);
                unsupportedRotation = result.isUnsupportedRotation();
                transformRotation = result.getTransformRotation();
            }
        }
        else if(imageData instanceof VectorImageData)
        {
            // The content view is cast to VectorImageContentView, so vector data must come with
            // such a view or the cast throws ClassCastException.
            VectorImageContentView vectorImageView = (VectorImageContentView)imageView.getContentView();
			MGrafImageObj obj = new MGrafImageObj(vectorImageView);
            painter.drawImage(obj, rec);
        }
        else if (imageData instanceof FormFieldImageData)
        {
            FormFieldGroup formFieldGroup = ((FormFieldImageData) imageData).getFormFieldGroup();
            painter.drawImage(formFieldGroup, rec);
        }
        
        if(imageView.isBordered())
        {
        	// The border gets a group with the image's rotation transform only for a rotated
        	// bitmap whose rotation DrawImageUtil reported as unsupported. The same test below
        	// closes the group.
        	if(imageData instanceof BitmapImageData && rotationAngle != 0 && unsupportedRotation)
        	{
        		painter.startGroup(transformRotation);
        	}

        	// The builder is notified before each border is drawn.
        	mBuilder.onDrawBorderRect();
            painter.drawBorderRect(
                    rec, BORDER_PROPS, BORDER_PROPS, BORDER_PROPS, BORDER_PROPS);

            if(imageData instanceof BitmapImageData && rotationAngle != 0 && unsupportedRotation)
            {
                painter.endGroup();
            }
        }

        // Closing repeats the opening tests above, so each section that was started is ended.
        if(imageView.isHidden() && painter instanceof IFContentHidingPainter)
        {
            ((IFContentHidingPainter)painter).endHiddenContent();
        }

        if(link != null && !link.isEmpty() && painter instanceof IFHyperlinkPainter)
        {
            ((IFHyperlinkPainter)painter).endHyperlinkContent();
        }
    }
}
