/*
 * Paints one image view into the intermediate format when the view visitor reaches the end of that
 * view. handleViewEnd uses hasContent to check that the current background flag and layer apply,
 * moves the view's rectangle to the origin and calls handleImageView. handleImageView chooses a
 * drawing path by the type of the image data: AFP page objects, raster images through
 * DrawImageUtil, vector graphics, or form field groups. Around the drawing it opens and closes
 * hidden-content and hyperlink sections on painters that support them, and it may add a border
 * rectangle. IFExceptions from painting reach the visitor wrapped in ViewVisitorException.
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

/**
* Paints image views (bitmaps, barcodes, vector graphics, form fields) to the intermediate format.
*/
class ImageViewTypeHandler extends IFBuilder.PainterViewTypeHandler
{
  /**
   * A single border setting, used for all four sides of every image border.
   */
  private static final BorderProps BORDER_PROPS =
      new BorderProps(133, Math.round(426.0f), Color.BLACK, 0);

  ImageViewTypeHandler(IFBuilderFacade builder)
  {
    super(builder);
  }

  /**
   * When hasContent is false nothing is painted and the superclass handler is not called either.
   */
  public void handleViewEnd(FormattedView view, boolean renderBackground, int renderLayer) throws ViewVisitorException
  {
    if (hasContent(view, renderBackground, renderLayer))
    {
      try
      {
        Rectangle rect = mBuilder.calculateViewRec(view);
        // Only the size is kept; the position becomes 0,0, so drawing happens in the view's own
        // coordinates.
        rect = new Rectangle(new Point(0, 0), rect.getSize());
        IImageView imageView = (IImageView) view;
        handleImageView(rect, imageView);
        super.handleViewEnd(view, renderBackground, renderLayer);
      }
      catch (IFException e)
      {
        throw new ViewVisitorException(e);
      }
    }
  }

  /**
   * A background pass paints at any layer up to the TEXT z-value; a non-background pass paints
   * only on exactly the BARCODES layer.
   */
  public boolean hasContent(FormattedView view, boolean renderBackground, int renderLayer)
  {
    if ((renderBackground && renderLayer <= Layer.TEXT.getZValue()) ||
        (!renderBackground && renderLayer == Layer.BARCODES.getZValue()))
    {
      return true;
    }
    return false;
  }


  /**
   * Barcode data is wrapped in a BarcodeImageObj, and bitmap data becomes a URI built with the
   * builder's attachments extension id; any other raster type gives null, and then no image is
   * drawn.
   */
  private Object getImageToPaint(RasterImageData imageData)
  {
    if (imageData instanceof BarcodeImageData)
    {
      return new BarcodeImageObj((BarcodeImageData) imageData);
    }
    if (imageData instanceof BitmapImageData)
    {
      return ((BitmapImageData) imageData).getImageUriIncludingData(mBuilder.getAttachmentsExtensionId());
    }
    return null;
  }

  public void handleImageView(Rectangle rect, IImageView imageView) throws IFException
  {
    // Invisible views produce no output at all, not even a border.
    if (!imageView.isVisible())
      return;
    ImageData imageData = imageView.getImageData();
    IFPainter painter = getPainter();
    // Started here and closed at the end under the same condition, so the start and end calls stay
    // paired.
    if (imageView.isHidden() && (painter instanceof IFContentHidingPainter))
    {
      ((IFContentHidingPainter) painter).startHiddenContent();
    }
    String link = imageView.getLink();
    // A null or empty link skips this; otherwise a "basic-link" structure object is registered,
    // and its result goes into the Hyperlink.
    if (link != null && !link.isEmpty() && painter instanceof IFHyperlinkPainter)
    {
      HyperlinkStructuredObjectWrapper hyperlinkWrapper = new HyperlinkStructuredObjectWrapper(imageView, 0, link);
      ((IFHyperlinkPainter) painter).startHyperlinkContent(
          new Hyperlink(link, mBuilder.handleStructureObject(hyperlinkWrapper, "basic-link", null)));
    }
    AffineTransform transformRotation = null;
    boolean unsupportedRotation = false;
    int rotationAngle = imageView.getRotation();
    if (imageData instanceof AfpPageObjectImageData)
    {
      painter.drawImage(imageData, rect);
    }
    else if (imageData instanceof RasterImageData)
    {
      RasterImageData bitmapImageData = (RasterImageData) imageData;
      BitmapImageMetadata metadata = bitmapImageData.getImageMetadata();
      int width = bitmapImageData.getWidth(), height = bitmapImageData.getHeight();
      boolean maintainRatio = true;
      // For unknown metadata, DrawImageUtil receives -1 for both sizes, no rotation and no
      // aspect-ratio keeping; the border rectangle is also sized -1 by -1.
      if (metadata.isUnknown())
      {
        width = -1;
        height = -1;
        rect.setSize(-1, -1);
        rotationAngle = 0; // nicht drehen
        maintainRatio = false;
      }
      if (bitmapImageData instanceof BitmapImageData)
      {
        // The embedding flag is copied onto the bitmap data before the image object is built from
        // it.
        boolean needEmbedImages = imageView.isNeedEmbedImages();
        ((BitmapImageData) bitmapImageData).setNeedEmbedImages(needEmbedImages);
      }
      Object imageOrUri = getImageToPaint(bitmapImageData);
      if (imageOrUri != null)
      {
        // The structure object is registered before drawing: "inline-image" for inline views,
        // "external-graphic" for all others.
        if (mBuilder.isAccessibilityEnabled())
        {
          if (imageView instanceof InlineImageView)
          {
            mBuilder.handleStructureObject(imageView, "inline-image", null);
          }
          else
          {
            mBuilder.handleStructureObject(imageView, "external-graphic", null);
          }
        }
        // Both ratio flags receive the same value; the result reports whether the rotation was
        // unsupported and which transform applies to it.
        DrawImageUtil.DrawImageResult result = DrawImageUtil.drawImage(painter, imageOrUri, rect, rotationAngle, maintainRatio, maintainRatio, width, height);
        unsupportedRotation = result.isUnsupportedRotation();
        transformRotation = result.getTransformRotation();
      }
    }
    else if (imageData instanceof VectorImageData)
    {
      VectorImageContentView vectorImageView = (VectorImageContentView) imageView.getContentView();
      MGrafImageObj obj = new MGrafImageObj(vectorImageView);
      painter.drawImage(obj, rect);
    }
    else if (imageData instanceof FormFieldImageData)
    {
      FormFieldGroup formFieldGroup = ((FormFieldImageData) imageData).getFormFieldGroup();
      painter.drawImage(formFieldGroup, rect);
    }
    if (imageView.isBordered())
    {
      // A group is opened only for a BitmapImageData drawn at a nonzero angle that DrawImageUtil
      // reported as unsupported, using the transform from that result.
      boolean groupTransform = (imageData instanceof BitmapImageData && rotationAngle != 0 && unsupportedRotation);
      if (groupTransform)
      {
        // rotate the border together with the image
        painter.startGroup(transformRotation);
      }

      // The builder is notified before each border is drawn.
      mBuilder.onDrawBorderRect();
      painter.drawBorderRect(rect, BORDER_PROPS, BORDER_PROPS, BORDER_PROPS, BORDER_PROPS);

      if (groupTransform)
      {
        painter.endGroup();
      }
    }
    // Closed under the same condition under which it was opened.
    if (imageView.isHidden() && (painter instanceof IFContentHidingPainter))
    {
      ((IFContentHidingPainter) painter).endHiddenContent();
    }
    if (link != null && !link.isEmpty() && (painter instanceof IFHyperlinkPainter))
    {
      ((IFHyperlinkPainter) painter).endHyperlinkContent();
    }
  }
}
