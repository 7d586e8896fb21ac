/*
 * Loads an image named by an image extension configuration from the workspace and paints it,
 * scaled by the zoom and rotated by the orientation set for the current portrait or landscape
 * layout. The constructor reads the image once into mSource. getImageSize works out the display
 * size from the configured size or from the image's own pixels, and getImageSizeRotated swaps that
 * size for quarter turns. paint combines the size, the ratio-keeping adjustment and the rotation.
 * When no image could be loaded, both size methods return null and paint draws nothing.
 */
package de.dorrevia.mtext.workbench.markingdesigner.utils;

import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.ImageExtensionConfiguration;
import de.dorrevia.mtext.resource.DocumentNameUriUtil;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsConfigurationHandler;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import org.apache.xmlgraphics.util.workaround.DeterministicImageIOWrapper;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;

public class ImageExtensionPainter
{
  private ImageExtensionConfiguration mConfiguration;
  private MomsConfigurationHandler mHandler;
  /**
   * Decoded image, or null when no URL is configured, the resource is not found or reading it
   * fails.
   */
  private BufferedImage mSource;
  
  public ImageExtensionPainter(ImageExtensionConfiguration configuration, MomsConfigurationHandler handler)
  {
    mConfiguration = configuration;
    mHandler = handler;
    
    if (mConfiguration != null && mConfiguration.getDrawImageDynamicMetadata() != null)
    {
      IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
      String url = mConfiguration.getDrawImageDynamicMetadata().getUrl();
      if (!StringUtilities.isEmpty(url))
      {
        // The URL becomes a workspace-relative path, which is looked up first from the workspace
        // root and, if absent there, relative to the project of the file open in the editor.
        String fileName = PathUtil.toWorkspacePath(DocumentNameUriUtil.fromUri(url).getFullName(true));
        IResource member = root.findMember(fileName);
        if (member == null)
        {
          member = mHandler.getEditor().getCurrentFile().getProject().findMember(fileName);
        }
        // A folder or project found under that path is not an IFile, so it counts as missing and
        // leaves mSource null.
        IFile file = member instanceof IFile ? (IFile) member : null;
        
        BufferedImage source = null;
        
        try
        {
          if (file != null)
          {
            InputStream contents = file.getContents();
            // The stream is closed in finally so it is released even when decoding throws; any
            // failure is logged and leaves the image null rather than failing construction.
            try {
              source = DeterministicImageIOWrapper.read(contents);
            }
            finally
            {
              contents.close();
            }
          }
        }
        catch (Exception e) {              
          CommonPlugin.logError(getClass(), "Image creation failed.", e);
          source = null;
        }
        
        mSource = source;
      }
    }
  }
  
  /**
   * Returns the size of the image after rotating it.
   * 
   * @param zoom the current zoom level
   */
  public Dimension getImageSizeRotated(double zoom)
  {
    int rotation = 0;
    // orientation 1 is portrait
    if (mHandler.getCurrentOrientation() == 1)
    {
      rotation = mConfiguration.getDrawImageDynamicLocationPortrait().getOrientation();
    }
    else
    {
      rotation = mConfiguration.getDrawImageDynamicLocationLandscape().getOrientation();
    }
    
    Dimension result = getImageSize(zoom);
    // Only rotations that are not a multiple of 180 swap the sides: 90 or 270 turn 100x40 into
    // 40x100, while 0 or 180 keep 100x40.
    if (result != null && rotation % 180 > 0)
    {
      result = new Dimension(result.height, result.width);
    }
    
    return result;
  }
  
  private Dimension getImageSize(double zoom)
  {
    Dimension result = null;
    if (mSource != null)
    {
      // Configured sizes are converted to pixels, and a width or height of zero or less falls back
      // to the image's pixel size on that side; for example, a 200x100 image with no configured
      // size at zoom 1.5 gives 300x150.
      double width = UnitConverter.mpt2px(mConfiguration.getDrawImageDynamicMetadata().getWidth());
      double height = UnitConverter.mpt2px(mConfiguration.getDrawImageDynamicMetadata().getHeight());
      
      if (width <= 0) {
        width = mSource.getWidth();
      }
      
      if (height <= 0) {
        height = mSource.getHeight();
      }
          
      width *= zoom;
      height *= zoom;
      result = new Dimension((int) Math.round(width), (int) Math.round(height));
    }
    
    return result;
  }
  
  private double getRotation(int degrees)
  {
    // Converts degrees to radians with the sign flipped, so 90 gives -PI/2; paint passes the
    // negated orientation, which makes the final angle the orientation itself in radians.
    return (-degrees * Math.PI) / 180.0;
  }
  
  /**
   * Paints the image onto the graphic context. The position of the image is relative to
   * a (0,0) point at the graphic context.
   * 
   * @param graphics the graphics context to paint on
   * @param zoom the current zoom level
   */
  public void paint(Graphics2D graphics, double zoom)
  {
    Dimension size = getImageSize(zoom);
    if (size != null)
    {
      Rectangle rectangle = adjustImageRectangle(new Rectangle(size));
      int rotation = 0;
      
      // orientation 1 is portrait
      if (mHandler.getCurrentOrientation() == 1)
      {
        rotation = mConfiguration.getDrawImageDynamicLocationPortrait().getOrientation();
      }
      else
      {
        rotation = mConfiguration.getDrawImageDynamicLocationLandscape().getOrientation();
      }
      
      double angle = getRotation(-rotation);
      AffineTransform	rotate = AffineTransform.getRotateInstance(angle);
      
      // Rotating the unrotated image box about the origin shows where it would land, and negating
      // the top-left corner of its bounds gives the shift that keeps the rotated image in positive
      // coordinates; for 90 degrees on a w x h box the bounds start at (-h, 0), so x = h and y =
      // 0.
      Shape result = rotate.createTransformedShape(new Rectangle(0, 0, size.width, size.height));
      int x = -result.getBounds().x;
      int y = -result.getBounds().y;
      
      // Rotating about (x, y) and drawing at that same offset makes the image's corner the pivot,
      // so the turned image fills the box reported by getImageSizeRotated, e.g. h x w at the
      // origin for 90 degrees.
      graphics.rotate(angle, x, y);
      
      graphics.drawImage(mSource, x + rectangle.x, y + rectangle.y, rectangle.width, rectangle.height, null);
      
      // Undoing the rotation about the same pivot restores the context's transform for whatever is
      // painted next.
      graphics.rotate(-angle, x, y);
    }
  }
  
  private Rectangle adjustImageRectangle(Rectangle originalRectangle)
  {  
    // With ratio keeping on, the image is fitted inside the box by the smaller scale factor and,
    // if the move-origin flag is set, centred along the side with spare room; for a 300x150 box
    // and a 200x200 image, wr is 1.5 and hr is 0.75, so the width becomes 150 and x moves by 75.
    // mSource is non-null here because paint only calls this after getImageSize returned a size.
    Rectangle result = new Rectangle(originalRectangle);
    boolean maintainRatio = mConfiguration.getDrawImageDynamicMetadata().getMaintainRatio();
    boolean center = mConfiguration.getDrawImageDynamicMetadata().getMoveOrigin();
    
    if (maintainRatio)
    {
      // Calculate the ratios between source image and destination rectangle
      int width = result.width;
      int height = result.height;      
      
      if (width > 0 && height > 0)
      {
        double oriW = mSource.getWidth();
        double oriH = mSource.getHeight();
  
        double wr = (double) width / oriW;
        double hr = (double) height / oriH;
        
        if (wr > hr)
        {
          // Height defines the size
          double newWidth = hr * oriW;
          if (center) {
            result.x += (width - newWidth) / 2.0;
          }
          result.width =  (int) newWidth;
        }
        else
        {
          // Width defines the size
          double newHeight = wr * oriH;
          if (center) {
            result.y += (height - newHeight) / 2.0;
          }
          result.height = (int) newHeight;
        }
      }
    }
    
    return result;
  }
}
