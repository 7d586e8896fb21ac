// Written from its callers (the forms' precision print operation).
package de.dorrevia.mtext.workbench.common.device;

import de.dorrevia.mtext.workbench.common.parts.AbstractXYLayoutPolicy;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.draw2d.Graphics;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.printing.Printer;

/**
 * Scaled graphics at the figures' precision for printing. Images made on the display are copied
 * once onto the printer and the copies are disposed with this object.
 */
public class PrinterGraphics extends ScaledGraphics
{
   private final Map<Image, Image> mImageCache = new HashMap<Image, Image>();

   private final Printer mPrinter;

   public PrinterGraphics(Graphics graphics, Printer printer)
   {
      super(graphics, AbstractXYLayoutPolicy.PRECISION);
      mPrinter = printer;
   }

   private Image printerImage(Image image)
   {
      Image result = mImageCache.get(image);
      if (result == null)
      {
         result = new Image(mPrinter, image.getImageData());
         mImageCache.put(image, result);
      }
      return result;
   }

   @Override
   public void drawImage(Image srcImage, int x, int y)
   {
      super.drawImage(printerImage(srcImage), x, y);
   }

   @Override
   public void drawImage(Image srcImage, int sx, int sy, int sw, int sh, int tx, int ty, int tw, int th)
   {
      super.drawImage(printerImage(srcImage), sx, sy, sw, sh, tx, ty, tw, th);
   }

   @Override
   public void dispose()
   {
      super.dispose();
      for (Image image : mImageCache.values())
         image.dispose();
      mImageCache.clear();
   }
}
