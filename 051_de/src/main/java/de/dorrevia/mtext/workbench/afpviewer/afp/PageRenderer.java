package de.dorrevia.mtext.workbench.afpviewer.afp;

import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMLayer;
import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMSearch;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.paint.PaintPageSFHandler;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
import de.dorrevia.mtext.afpbox.paint.foca.font.AFPPaintFont;
import de.dorrevia.mtext.format.extensions.afp.afpbox.g2d.MTextG2DAFPBoxPainter;
import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;
import de.dorrevia.mtext.workbench.afpviewer.Messages;
import de.dorrevia.mtext.workbench.afpviewer.editors.DocumentErrorHandler;
import de.dorrevia.mtext.workbench.afpviewer.swt.ViewerUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.fop.fonts.FontInfo;
import org.apache.xmlgraphics.util.workaround.WorkaroundForSunGraphics2D;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Renders AFP pages.
 */
public class PageRenderer
{
  private final AFPPaintContext mContext;
  private static final int ERROR_LINE_THICKNESS = 2;
  private final DocumentErrorHandler mErrorHandler;
  private BufferedImage mBufferedImage;

  /**
   * Creates a PageRenderer instance.
   * @param context the AFP paint context
   * @param errorHandler the error handler the renderer can report to
   */
  public PageRenderer(AFPPaintContext context, DocumentErrorHandler errorHandler)
  {
    Objects.requireNonNull(context);
    Objects.requireNonNull(errorHandler);
    
    mContext = context;
    mErrorHandler = errorHandler;
  }
  
  /**
   * Draws an error page.
   * 
   * <p>
   * The rectangle of the page gets filled, crossed red lines indicate the error
   * and the error message is drawn in white on a red frame.
   * 
   * @param g2d
   *          the graphics
   * @param page
   *          the page
   * @param pageDesc
   *          the page name or number
   */
  public static void drawErrorPage(Graphics2D g2d, Page page, String pageDesc)
  {
    g2d.setBackground(new Color(0xff, 0, 0, 128));
    g2d.setBackground(Color.RED);
    // Fills in the current transform. The transform is reset afterwards so that the text and lines
    // use image pixel coordinates.
    g2d.fillRect(0, 0, page.getBoundsInDeviceWithRotation().width, page.getBoundsInDeviceWithRotation().height);
    g2d.setTransform(new AffineTransform());
    
    String errorMessage = Messages.format("AFPViewer.PageRenderingError", pageDesc);
    
    Rectangle bounds = page.getBoundsInDeviceWithRotation();
    
    // calculate font size according to the height of the page
    int size = Math.max(Math.min(bounds.height / 20, 40), 8);
    Font font = new Font("SansSerif", Font.PLAIN, size);
    FontMetrics metrics = g2d.getFontMetrics(font);
    int w = metrics.stringWidth(errorMessage);
    int h = metrics.getHeight();
    
    int x = (bounds.width - w) / 2; 
    // y is the text baseline, so the ascent is added to center the line box vertically.
    int y = (bounds.height - h) / 2 + metrics.getAscent();
    
    // The frame adds a 5-pixel margin around the text box, measured from the baseline.
    Rectangle frame = new Rectangle( x - 5, y - h - 5, w + 10, (int)(h * 1.5) + 10);

    g2d.setColor(Color.RED);
    g2d.setStroke(new BasicStroke(ERROR_LINE_THICKNESS));
    
    // draw crossed error lines
    g2d.drawLine(0, 0, bounds.width, bounds.height);
    g2d.setStroke(new BasicStroke(ERROR_LINE_THICKNESS));
    g2d.drawLine(bounds.width, 0, 0, bounds.height);
    
    // draw error description in a red frame at the center
    g2d.fillRect(frame.x, frame.y, frame.width, frame.height);
    g2d.setFont(font);
    g2d.setColor(Color.WHITE);
    g2d.drawString(errorMessage, x, y);
  }
  
  /**
   * Renders a given page using an MTextG2DAFPBoxPainter with cropping capabilities.
   * Crops the page and transforms it in such a way that the given crop rectangle fits into the resulting bitmap.
   * 
   * @param page the page to be rendered, including the AFP object structure
   * @param scale the scale factor
   * @param rotationDeg rotation in degrees
   * @param cropRectangleInPage the rectangle in the page (i.e. after scaling/rotation)
   * @return the SWT image data
   */
  public ImageData renderAFPToSWT(Page page, double scale, int rotationDeg, Rectangle cropRectangleInPage)
  {
    // create image for rendering the AFP content
    mBufferedImage = new BufferedImage(cropRectangleInPage.width, cropRectangleInPage.height, BufferedImage.TYPE_INT_RGB);
    
    // create Graphics2D
    Graphics2D g2d = new WorkaroundForSunGraphics2D(mBufferedImage.createGraphics());
    // Shown 1-based in messages.
    String pageDesc = Integer.toString(page.mNumber + 1);
    
    try
    {
      // initialize Graphics2D
      prepareG2D(g2d);
      
      // create rotation transform
      AffineTransform rotateTransform = AffineTransform.getRotateInstance(Math.toRadians(rotationDeg));
      
      // prepare the AWT clip rect in device
      java.awt.geom.Rectangle2D globalClipRectInDevice = getClipRectInDevice();
      
      // create reference to device resolution
      AffineTransform referenceToDeviceTransform = AffineTransform.getScaleInstance(scale, scale);
      // The combined transform rotates first, then scales.
      referenceToDeviceTransform.concatenate(rotateTransform);
      
      Point2D offsetInDevice = new Point2D.Double(cropRectangleInPage.x, cropRectangleInPage.y);

      // take the rotated bounding box of the whole page for correction of the crop position
      Rectangle2D pageForRotationCorrection = new Rectangle2D.Double(0, 0, page.getBoundsInDevice().width, page.getBoundsInDevice().height);
      // Rotation about the origin moves the page into negative coordinates. For example, at 90
      // degrees an 800 x 1000 page spans x from -1000 to 0, so minX = -1000 shifts it back into
      // view.
      pageForRotationCorrection = rotateTransform.createTransformedShape(pageForRotationCorrection).getBounds2D();

      // Pre-concatenated, so the shift applies in device pixels after scaling and rotation.
      referenceToDeviceTransform.preConcatenate(
          AffineTransform.getTranslateInstance(
              -pageForRotationCorrection.getMinX() - offsetInDevice.getX(), 
              -pageForRotationCorrection.getMinY() - offsetInDevice.getY()));
      
      // invert transform to determine the clip rect in reference (needed for MTextG2DAFPBoxPainter)
      AffineTransform deviceToReferenceTransform;
      
      try
      {
        // Only a scale of 0 makes this fail. The IllegalStateException is caught below and
        // produces the error page.
        deviceToReferenceTransform = referenceToDeviceTransform.createInverse();
      }
      catch(NoninvertibleTransformException e)
      { 
        throw new IllegalStateException("Non-invertible transform.");
      }
      
      // transform the precomputed device clip rect to reference
      Rectangle2D globalClipRectInReference = 
        deviceToReferenceTransform.createTransformedShape(globalClipRectInDevice).getBounds2D();
      
      // The font cache lives for this render only.
      Map<AFPPaintFont, Font> onTheFlyAWTFontCache = new HashMap<>();
      
      // Errors passed to this callback get the same message and page number as errors caught
      // below.
      MTextG2DAFPBoxPainter painter =
        new MTextG2DAFPBoxPainter(g2d, globalClipRectInReference,
                              referenceToDeviceTransform, 1.0,
                              new FontInfo(), 
                              Collections.emptyMap(), 
                              onTheFlyAWTFontCache, 0, 
                              throwable -> handlePageRenderingError(page, pageDesc, throwable));

      // let the painter paint the page
      AFPPaintContext childContext = new AFPPaintContext(mContext);
      AFPBoxDOMLayer.newProcessor(page.mPageRoot).processObject(new PaintPageSFHandler(painter, childContext, page.mSummaryPage));
      
      // convert the bufferedImage to SWT Native
      return ViewerUtils.convertToSWT(mBufferedImage);
    }
    catch(IllegalStateException | IOException e)
    {
      // draw red error page
      drawErrorPage(g2d, page, pageDesc);
      
      // reporting this error
      handlePageRenderingError(page, pageDesc, e);
      
      // The image may hold partial AFP output under the error drawing.
      return ViewerUtils.convertToSWTFallback(mBufferedImage);
    }
    finally
    {
      // The image is only valid during a render call. prepareG2D and getClipRectInDevice read this
      // field, so render calls must not overlap.
      g2d.dispose();
      mBufferedImage = null;
    }
  }

  private void handlePageRenderingError(Page page, String pageDesc, Throwable e)
  {
    mErrorHandler.handleDocumentError(Messages.format("AFPViewer.PageRenderingError", pageDesc), page.mNumber + 1, e); 
  }
  
  /**
   * Return the clip rectangle in device resolution AWT.
   */
  private Rectangle2D.Double getClipRectInDevice()
  {
    // Clips to the whole image, which is the crop rectangle's size.
    return new Rectangle2D.Double(0, 0, mBufferedImage.getWidth(), mBufferedImage.getHeight());
  }

  /**
   * Initializes the given Graphic2D for AFP print.
   * Fills the whole buffered image with the color white
   * and sets background and rendering hints.
   * 
   * @param g2d the Graphics2D
   * 
   */
  protected void prepareG2D(Graphics2D g2d)
  {
    // fill rectangle in white
    g2d.setColor(Color.WHITE);
    // Fills the whole image white first, so areas the page leaves unpainted show white.
    g2d.fillRect(0, 0, mBufferedImage.getWidth(), mBufferedImage.getHeight());

    g2d.setBackground(Color.WHITE);
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
  }

  /**
   * Collects bounding boxes in pages.
   * 
   * @param documentRoot
   *          the document root
   * @param wrapperRoot
   *          the wrapper root (for images/resources)
   * @param mPages
   *          the pages to collect from
   * @return the bounding boxes
   */
  public BoundingBoxes collectBoundingBoxes(AFPObjectNode documentRoot, AFPObjectNode wrapperRoot, List<Page> mPages)
  {
    if(documentRoot == null)
    {
      // A null document gives an empty result rather than an error.
      return new BoundingBoxes();
    }
    // find resource group to look up images/graphics
    AFPNode beginResourceGroup = AFPBoxDOMSearch.findDeepFirst(wrapperRoot, 0xd3a8c6);
    AFPObjectNode resourceGroup = beginResourceGroup != null ? beginResourceGroup.getParent() : null;

    BoundingBoxCollector collector = new BoundingBoxCollector(documentRoot, resourceGroup);
    try
    {
      // paint all pages
      AFPPaintContext childContext = new AFPPaintContext(mContext);
      for(Page page : mPages)
      {
        // Set before each page is processed so the boxes belong to that page.
        collector.setPage(page.mPageRoot);
        AFPBoxDOMLayer.newProcessor(page.mPageRoot).processAll(new PaintPageSFHandler(collector, childContext, page.mSummaryPage));
      }
    }
    catch(Exception e)
    {
      // if something is wrong, return empty collection
      AFPViewerPlugin.logError(PageRenderer.class, "Error while extracting bounding boxes", e);
      // Any failure also discards boxes already collected from earlier pages.
      return new BoundingBoxes();
    }
    return collector.getBoundingBoxes();
  }

}
