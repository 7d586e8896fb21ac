package de.dorrevia.mtext.editor.device.java2d;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.swing.SwingDeviceUtil;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.format.font.FOPFontData;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.TransformAttribute;
import java.awt.geom.AffineTransform;

import org.apache.fop.fonts.FontInfo;
import org.apache.fop.fonts.FontMetrics;
import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.fonts.awt.AWTFontWithTriplet;
import org.apache.fop.fonts.exceptions.FontRuntimeException;
import org.apache.fop.image.FontInfoContainer;
import org.apache.fop.render.java2d.FontMetricsMapper;
import org.apache.fop.render.java2d.SystemFontMetricsMapper;

/**
 * Special IDevice implementation for use of the renderers where we have different
 * source and device units (a scaling takes place).
 */
public class RendererGraphics2DDevice extends Graphics2DDevice
{
   private static final long serialVersionUID = -967273837586017568L;
   
   private final double mScaleX;
   private final double mScaleY;
   /**
    * Translations are in twips and are added before scaling.
    */
   private final int mTranslateX;
   private final int mTranslateY;
   
   // one shared font manager for all devices, so that loaded fonts are cached
   // across the different renderer calls
   private static final Java2DFontManager mJava2DFontManager = new Java2DFontManager();
   
   public RendererGraphics2DDevice(double scaleX, double scaleY)
   {
      this(scaleX, scaleY, 0, 0);
   }

   /**
    * @param scaleX X scaling factor from twips to device unit
    * @param scaleY Y scaling factor from twips to device unit
    * @param translateX a twips translation in X direction
    * @param translateY a twips translation in Y direction
    */
   public RendererGraphics2DDevice(double scaleX, double scaleY, int translateX, int translateY)
   {
      super(mJava2DFontManager);
      mScaleX = scaleX;
      mScaleY = scaleY;
      mTranslateX = translateX;
      mTranslateY = translateY;
   }
   
   @Override
   public void setGraphics(Graphics graphics)
   {
      super.setGraphics(graphics);
   }

   /**
    * With scale 0.5 and translation 100, twips 200 maps to device 150.0, and 150.0 maps back to
    * 300 - 100 = 200.
    */
   @Override
   public int deviceToTwipsX(double x)
   {
      // the translation is removed after scaling back
      return deviceToTwipsXDif(x) - mTranslateX;
   }

   @Override
   public int deviceToTwipsXDif(double x)
   {
      // The cast truncates toward zero; with scale 0.5, device 1.3 gives 2 twips.
      return (int) (x / mScaleX);
   }

   @Override
   public int deviceToTwipsY(double y)
   {
      // the translation is removed after scaling back
      return deviceToTwipsYDif(y) - mTranslateY;
   }

   @Override
   public int deviceToTwipsYDif(double y)
   {
      return (int) (y / mScaleY);
   }

   @Override
   protected Color getDeviceFontColor(Color color, FontData font)
   {
      // The color stored in the font data wins over the passed color.
      return font.getColor();
   }


   @Override
   protected double getDeviceFontSizeScale()
   {
      // Uses the larger scale, so scales 0.5 and 0.25 give 500.0.
      return 1000.0 * Math.max(mScaleX, mScaleY);
   }

   @Override
   public int getVisibleHeight()
   {
      // not known
      return 0;
   }

   @Override
   public int getVisibleWidth()
   {
      // not known
      return 0;
   }

   @Override
   public boolean isPrinter()
   {
      // Reported as a printer, so callers treat this device as print output.
      return true;
   }

   @Override
   public double twipsToDeviceX(int x)
   {
      // we must shift first
      return twipsToDeviceXDif(x + mTranslateX);
   }
   
   @Override
   public double twipsToDeviceXDif(int x)
   {
      return x * mScaleX;
   }

   @Override
   public double twipsToDeviceY(int y)
   {
      // we must shift first
      return twipsToDeviceYDif(y + mTranslateY);
   }

   @Override
   public double twipsToDeviceYDif(int y)
   {
      return y * mScaleY;
   }

   @Override
   public void setZoom(double value)
   {
      // cannot be used at the moment
   }

   @Override
   public void setDocumentWidth(int documentWidth)
   {
      // not interesting
   }

   @Override
   public int getLeftShiftTwips()
   {
      // after zooming, adding this value will do the necessary translation so that
      // 0 is left border of document
      return 0;
   }

   @Override
   void setFont(Color color, FontData font, TransformAttribute transformAttr, boolean force)
   {
      FontTriplet triplet = new FontTriplet(
         font.getFontFamily(), 
         FOPFontData.getFontStyle(font),
         FOPFontData.getFontWeight(font));
      Graphics2D g2d = getGraphics2D();
      FontInfoContainer fontInfos = getFontInfoContainer();
      Font awtFont = null;
      
      try
      {
         // The vector font set is tried before the bitmap font set. A FontRuntimeException from
         // either lookup leads to the standard fallback.
         awtFont = getAwtFont(fontInfos.getFontInfo(), triplet, font, transformAttr, force, false);
         if (awtFont == null)
         {
            awtFont = getAwtFont(fontInfos.getBitmapFontInfo(), triplet, font, transformAttr, force, true);
         }
      }
      catch (FontRuntimeException e)
      {
         awtFont = null;
      }
      
      if (awtFont == null)
      {
         // last resort: use the standard java2d text handling
         super.setFont(color, font, transformAttr, force);
         // super.setFont has set the font on g2d, so it is read back to be wrapped with the
         // triplet.
         awtFont = g2d.getFont();
      }

      java.awt.Color awtColor = SwingDeviceUtil.colorToAwtColor(getDeviceFontColor(color, font));
      // The color is set only when it differs from the current one.
      if (!awtColor.equals(g2d.getColor()))
      {
         g2d.setColor(awtColor);
      }
      g2d.setFont(new AWTFontWithTriplet(awtFont, triplet));
   }
   
   private Font getAwtFont(FontInfo fontInfo, FontTriplet triplet, FontData font, 
      TransformAttribute transformAttr, boolean force, boolean bitmapFontset)
   {
      if (fontInfo != null)
      {
         String fontKey = fontInfo.getInternalFontKeyOrDefault(triplet);
         FontMetrics metrics = fontInfo.getMetricsFor(fontKey);
         if (metrics instanceof FontMetricsMapper)
         {
            // A system-font mapper is skipped only in the bitmap font set.
            if (!(metrics instanceof SystemFontMetricsMapper) || !bitmapFontset)
            {
               FontMetricsMapper mapper = (FontMetricsMapper) metrics;
               Font prevFont = getGraphics2D().getFont();
               boolean updateName = force || mapper.getFontName() == null || !mapper.getFontName().equals(prevFont.getFontName());
               // For example, 12 pt with a size scale of 500.0 gives 6,000,000.
               int size = (int) Math.round(1000.0 * font.getPointSize() * getDeviceFontSizeScale());
                boolean updateSize = force || size != 1000 * prevFont.getSize() * getDeviceFontSizeScale();
               // When neither the name nor the size changes, the current font is reused; force
               // always rebuilds it.
               if (updateName || updateSize)
               {
                  Font awtFont = mapper.getFont(size);
                  // transformAttr must not be null on this path.
                  AffineTransform transform = transformAttr.getTransform();
                  if (transform != null && !transform.isIdentity())
                  {
                     awtFont = awtFont.deriveFont(transform);
                  }
                  return awtFont;
               }
               else
               {
                  // font has not changed; nothing to do here
                  return prevFont;
               }
            }
         }
      }
      // Null means no usable mapper in this font set, and the caller then tries the next source.
      return null;
   }
}
