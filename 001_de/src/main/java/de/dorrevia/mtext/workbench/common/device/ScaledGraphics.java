package de.dorrevia.mtext.workbench.common.device;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.Image;

/**
 * Scaled graphics for figures whose coordinates are a precision factor finer than pixels (see
 * AbstractXYLayoutPolicy.PRECISION; the zoom levels hold the factor, so 0.001 shows them at pixel
 * size). The precision is kept for the device that paints through it: line widths and fonts are
 * made that much larger, and getFontMetrics gives a font's metrics in those units. With blending
 * on, images are drawn half transparent, as the Swing device does.
 */
public class ScaledGraphics extends org.eclipse.draw2d.ScaledGraphics
{
   private static final double ALPHA_VALUE = 0.5;

   private static final Map<List<Object>, UnscaledFontMetrics> FONT_METRICS = new HashMap<List<Object>, UnscaledFontMetrics>();

   private final double mPrecision;

   private boolean mBlendingImages;

   public ScaledGraphics(Graphics graphics, double precision)
   {
      super(graphics);
      mPrecision = precision;
   }

   public double getPrecision()
   {
      return mPrecision;
   }

   public boolean isBlendingImages()
   {
      return mBlendingImages;
   }

   public void setBlendingImages(boolean blendingImages)
   {
      mBlendingImages = blendingImages;
   }

   @Override
   public void drawImage(Image srcImage, int x, int y)
   {
      int alpha = getAlpha();
      if (mBlendingImages)
         setAlpha((int)(alpha * ALPHA_VALUE));
      try
      {
         super.drawImage(srcImage, x, y);
      }
      finally
      {
         if (mBlendingImages)
            setAlpha(alpha);
      }
   }

   @Override
   public void drawImage(Image srcImage, int sx, int sy, int sw, int sh, int tx, int ty, int tw, int th)
   {
      int alpha = getAlpha();
      if (mBlendingImages)
         setAlpha((int)(alpha * ALPHA_VALUE));
      try
      {
         super.drawImage(srcImage, sx, sy, sw, sh, tx, ty, tw, th);
      }
      finally
      {
         if (mBlendingImages)
            setAlpha(alpha);
      }
   }

   /**
    * The metrics of a font that was created at the precision's size, in those units: measured on
    * the font at its shown size and multiplied by the precision.
    */
   public static UnscaledFontMetrics getFontMetrics(Font font, double precision)
   {
      FontData[] data = font.getFontData();
      List<Object> key = Arrays.asList(Arrays.asList(data), Double.valueOf(precision));
      synchronized (FONT_METRICS)
      {
         UnscaledFontMetrics result = FONT_METRICS.get(key);
         if (result == null)
         {
            FontData[] shown = new FontData[data.length];
            for (int i = 0; i < data.length; i++)
            {
               shown[i] = new FontData(data[i].getName(), Math.max(1, (int)Math.round(data[i].getHeight() / precision)), data[i].getStyle());
            }
            Font shownFont = new Font(font.getDevice(), shown);
            try
            {
               result = new UnscaledFontMetrics(FigureUtilities.getFontMetrics(shownFont), precision);
            }
            finally
            {
               shownFont.dispose();
            }
            FONT_METRICS.put(key, result);
         }
         return result;
      }
   }

   /**
    * Font metrics in the units of the figures (pixels times the precision).
    */
   public static class UnscaledFontMetrics
   {
      private final int mAscent;
      private final int mDescent;
      private final int mLeading;
      private final double mHeight;

      UnscaledFontMetrics(FontMetrics metrics, double precision)
      {
         mAscent = (int)Math.round(metrics.getAscent() * precision);
         mDescent = (int)Math.round(metrics.getDescent() * precision);
         mLeading = (int)Math.round(metrics.getLeading() * precision);
         mHeight = metrics.getHeight() * precision;
      }

      public int getAscent()
      {
         return mAscent;
      }

      public int getDescent()
      {
         return mDescent;
      }

      public int getLeading()
      {
         return mLeading;
      }

      public double getHeight()
      {
         return mHeight;
      }
   }
}
