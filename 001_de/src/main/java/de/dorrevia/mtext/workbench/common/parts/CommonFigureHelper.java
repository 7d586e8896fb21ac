/*
 * Translates the editor's device model (colours, pens, line ends and joins, font styles, text
 * start positions) into SWT and Draw2D settings, and converts AWT images into SWT ImageData. Most
 * methods are stateless static mappings. Unknown ids fall back to a fixed default, so an unmapped
 * value never throws. The static Display, Shell and Label are created when the class loads, which
 * needs the workbench display to exist. The Label is used only as a drawable for the GC that
 * measures font leading. Underline and strikeout are read from or written to the Windows LOGFONT
 * inside FontData through reflection, and fail with only a logged error on other platforms.
 */
package de.dorrevia.mtext.workbench.common.parts;

import de.dorrevia.mtext.editor.device.LineEnd;
import de.dorrevia.mtext.editor.device.LineJoin;
import de.dorrevia.mtext.editor.device.LineWidth;
import de.dorrevia.mtext.editor.device.PenStyle;
import de.dorrevia.mtext.editor.model.graf.FillAttributes;
import de.dorrevia.mtext.editor.model.graf.LineAttributes;
import de.dorrevia.mtext.editor.model.graf.TextStartPosition;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.resource.ResourceHelper;

import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.Shape;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.internal.Workbench;

public class CommonFigureHelper
{
   protected static final Display DISPLAY = Workbench.getInstance().getDisplay();
   protected static final Shell SHELL = new Shell(DISPLAY);
   /**
    * Hidden label that getLeading draws on to obtain a GC for font metrics.
    */
   protected static final Label LABEL = new Label(SHELL, SWT.NONE);

   public static Color deviceColorToSwtColor(de.dorrevia.mtext.editor.device.Color color)
   {
      int ident = color.getIdent();
      // Negative ids map to themed widget colours and small positive ids to SWT's named colours.
      // Both come from getSystemColor, which SWT owns and which must not be disposed.
      switch (ident)
      {
         case -13:
            return DISPLAY.getSystemColor(SWT.COLOR_INFO_FOREGROUND);
         case -12:
            return DISPLAY.getSystemColor(SWT.COLOR_INFO_BACKGROUND);
         case -10:
            return DISPLAY.getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW);
         case -9:
            return DISPLAY.getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW);
         case -8:
            return DISPLAY.getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW);
         case -7:
            return DISPLAY.getSystemColor(SWT.COLOR_WIDGET_FOREGROUND);
         case -6:
            return DISPLAY.getSystemColor(SWT.COLOR_WIDGET_HIGHLIGHT_SHADOW);
         case -5:
            return DISPLAY.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
         case 1:
            return DISPLAY.getSystemColor(SWT.COLOR_RED);
         case 2:
            return DISPLAY.getSystemColor(SWT.COLOR_GREEN);
         case 3:
            return DISPLAY.getSystemColor(SWT.COLOR_BLUE);
         case 4:
            return DISPLAY.getSystemColor(SWT.COLOR_WHITE);
         case 5:
            return DISPLAY.getSystemColor(SWT.COLOR_BLACK);
         case 7:
            return DISPLAY.getSystemColor(SWT.COLOR_GRAY);
         case 9:
            return DISPLAY.getSystemColor(SWT.COLOR_YELLOW);
         case 10:
            return DISPLAY.getSystemColor(SWT.COLOR_DARK_GRAY);
         case 13:
            return DISPLAY.getSystemColor(SWT.COLOR_MAGENTA);
         case 14:
            return DISPLAY.getSystemColor(SWT.COLOR_CYAN);
         default:
         {
            // Any other id is built from the colour's own r, g and b values and is obtained
            // through ResourceHelper.
            RGB rgb = deviceColorToRGB(color);
            return ResourceHelper.getColor(DISPLAY, rgb);
         }
      }
   }

   public static RGB deviceColorToRGB(de.dorrevia.mtext.editor.device.Color color)
   {
      if (color == null) return null;
      return new RGB(color.r(), color.g(), color.b());
   }

   public static de.dorrevia.mtext.editor.device.Color rgbToDeviceColor(RGB rgb)
   {
      if (rgb == null) return null;
      return new de.dorrevia.mtext.editor.device.Color(rgb.red, rgb.green, rgb.blue);
   }

   public static void setFillAttributes(IFigure figure, FillAttributes fillAttributes)
   {
      figure.setBackgroundColor(deviceColorToSwtColor(fillAttributes.getFillColor()));
   }

   static public void setLineAttributes(IFigure figure, LineAttributes lineAttributes)
   {
      figure.setForegroundColor(deviceColorToSwtColor(lineAttributes.getLineColor()));
      if (figure instanceof Shape)
      {
         Shape shape = (Shape)figure;
         // Pen ids 0 and 99 both draw solid. An unknown id, or a null pen, leaves the shape's
         // current style unchanged.
         PenStyle pen = lineAttributes.getLineStyle();
         if (pen != null)
         {
            switch (pen.getId())
            {
               case 0:
               case 99:
                  shape.setLineStyle(SWT.LINE_SOLID);
                  break;
               case 1:
                  shape.setLineStyle(SWT.LINE_DOT);
                  break;
               case 2:
                  shape.setLineStyle(SWT.LINE_DASH);
                  break;
               case 3:
                  shape.setLineStyle(SWT.LINE_DASHDOT);
                  break;
               default:
                  break;
            }
         }
         // A PS_NONE pen removes the outline entirely. Any other pen turns it on and sets a width.
         if (PenStyle.PS_NONE.equals(pen))
         {
            shape.setLineWidth(0);
            shape.setOutline(false);
         }
         else
         {
            shape.setOutline(true);
            LineWidth lwidth = lineAttributes.getLineWidth();
            float pointWidth = lwidth.getPointWidth();
            // Point widths are converted to pixels at DPI / 72. For example, a 1 pt line at 96 DPI
            // becomes 1.333 px.
            pointWidth = (float)(pointWidth * (AbstractXYLayoutPolicy.getResolution() / 72.0));
            shape.setLineWidthFloat(pointWidth);
         }
         // Cap and join are set even when the outline is off.
         shape.setLineCap(lineEndToSWTId(lineAttributes.getLineEnd()));
         shape.setLineJoin(lineJoinToSWTId(lineAttributes.getLineJoin()));
      }
   }

   public static int lineEndToSWTId(LineEnd lineEnd)
   {
      // A null or unknown line end gives a square cap.
      if (lineEnd == null)
      {
         return SWT.CAP_SQUARE;
      }
      switch (lineEnd.getId())
      {
         case 0:
            return SWT.CAP_SQUARE;
         case 1:
            return SWT.CAP_ROUND;
         case 2:
            return SWT.CAP_FLAT;
         default:
            return SWT.CAP_SQUARE;
      }
   }

   public static int lineJoinToSWTId(LineJoin lineJoin)
   {
      // A null or unknown join gives a miter join.
      if (lineJoin == null)
      {
         return SWT.JOIN_MITER;
      }
      switch (lineJoin.getId())
      {
         case 0:
            return SWT.JOIN_MITER;
         case 1:
            return SWT.JOIN_ROUND;
         case 2:
            return SWT.JOIN_BEVEL;
         default:
            return SWT.JOIN_MITER;
      }
   }

   public static int swtFontStyleToMTextFontStyle(FontData fontData)
   {
      // Bit values: bold 1, italic 2, underline 4, strikeout 256. For example, bold and underlined
      // returns 5.
      int fontAttr = 0;
      int swtFontStyle = fontData.getStyle();
      if ((SWT.BOLD & swtFontStyle) == SWT.BOLD)
      {
         fontAttr += 1;
      }
      if ((SWT.ITALIC & swtFontStyle) == SWT.ITALIC)
      {
         fontAttr += 2;
      }
      try
      {
         // fields of LOGFONT are read
         Class<?> logFontClass = Class.forName("org.eclipse.swt.internal.win32.LOGFONT");
         // FontData exposes its platform LOGFONT in the public field data only on Windows.
         // Elsewhere this lookup or the Class.forName above throws, and the bold and italic bits
         // computed so far are still returned.
         Object logFont = FontData.class.getField("data").get(fontData);

         if (logFont != null && logFontClass != null)
         {
            Byte isStrikeout = ((Byte)logFontClass.getField("lfStrikeOut").get(logFont)).byteValue();
            Byte isUnderline = ((Byte)logFontClass.getField("lfUnderline").get(logFont)).byteValue();
            if (isStrikeout == 0x01)
            {
               fontAttr += 256;
            }
            if (isUnderline == 0x01)
            {
               fontAttr += 4;
            }
         }
      }
      catch (Throwable t)
      {
         CommonPlugin.logError(CommonFigureHelper.class, "Unable to set underline or strikeout (probably on a non-Windows platform). ", t);
      }
      return fontAttr;
   }

   public static int tspToSwtTextAlignment(TextStartPosition textStartPosition)
   {
      int position;
      // Horizontal ids 4, 8 and 12 map to LEFT, CENTER and RIGHT, and any other id to LEFT. The
      // vertical flag is then OR-ed in.
      switch (textStartPosition.getHorizontal().getId())
      {
         case 4:
            position = PositionConstants.LEFT;
            break;
         case 8:
            position = PositionConstants.CENTER;
            break;
         case 12:
            position = PositionConstants.RIGHT;
            break;
         default:
            position = PositionConstants.LEFT;
      }

      switch (textStartPosition.getVertical().getId())
      {
         case 1:
            position |= PositionConstants.TOP;
            break;
         case 2:
            position |= PositionConstants.MIDDLE;
            break;
         case 3:
            position |= PositionConstants.BOTTOM;
            break;
         default:
            // Unknown vertical ids anchor at the bottom. For example, horizontal 8 with vertical 1
            // gives CENTER | TOP.
            position |= PositionConstants.BOTTOM;
      }
      return position;
   }

   public static double getLeading(String fontName, double size)
   {
      GC gc = new GC(LABEL);
      try
      {
         // Measures at 100 points and scales linearly, which keeps integer rounding of the metrics
         // small. For example, a leading of 20 at 100 points gives 2.4 for size 12.
         FontData data = new FontData(fontName, 100, SWT.NORMAL);
         Font font = ResourceHelper.getFont(data);
         try
         {
            gc.setFont(font);

            FontMetrics fontMetrics = gc.getFontMetrics();
            if (fontMetrics != null)
            {
               return fontMetrics.getLeading() / 100d * size;
            }
         }
         finally
         {
            // The temporary font and the GC are released in finally blocks even when measuring
            // fails. The method returns 0 only when no metrics were available.
            ResourceHelper.destroyFont(font);
         }
      }
      finally
      {
         gc.dispose();
      }
      return 0;
   }

   /**
    * Direct palette whose masks pick red, green and blue out of the ARGB ints that
    * BufferedImage.getRGB returns; the alpha byte falls outside all three masks.
    */
   private static final PaletteData PALETTE_DATA = new PaletteData(0xFF0000, 0x00FF00, 0x0000FF);

   public static ImageData convertImageToSWT(BufferedImage srcImage)
   {
      // This converts the source image to an SWT image

      ImageData swtImageData = new ImageData(srcImage.getWidth(), srcImage.getHeight(), 24, PALETTE_DATA);

      // Only one row is read per call, so this stride sizes the returned buffer; setPixels uses
      // just its first width entries.
      int scansize = ((srcImage.getWidth() * 3) + 3) * 4 / 4;

      ColorModel cm = srcImage.getColorModel();
      if (cm.getTransparency() == Transparency.BITMASK)
      {
         if (cm instanceof IndexColorModel)
         {
            // For an indexed bitmask image, the RGB value of the transparent palette index is
            // stored as the SWT transparent pixel.
            int transparentPixel = ((IndexColorModel)cm).getTransparentPixel();
            int transparentColor = cm.getRGB(transparentPixel);
            swtImageData.transparentPixel = transparentColor;
         }
      }

      WritableRaster alphaRaster = srcImage.getAlphaRaster();
      for (int y = 0; y < srcImage.getHeight(); y++)
      {
         int[] buff = srcImage.getRGB(0, y, srcImage.getWidth(), 1, null, 0, scansize);
         swtImageData.setPixels(0, y, srcImage.getWidth(), buff, 0);

         if (alphaRaster != null)
         {
            byte[] alphaBytes = new byte[srcImage.getWidth()];
            int[] alpha = alphaRaster.getPixels(0, y, srcImage.getWidth(), 1, (int[])null);
            for (int i = 0; i < srcImage.getWidth(); i++)
            {
               // The cast keeps the low 8 bits of each 0–255 alpha value, which SWT reads back as
               // unsigned.
               alphaBytes[i] = (byte)alpha[i];
            }
            swtImageData.setAlphas(0, y, srcImage.getWidth(), alphaBytes, 0);
         }
      }
      return swtImageData;
   }

   /**
    * Must be called on the FontData before a font is created from it. It only ever sets the flags,
    * so passing false leaves an existing underline or strikeout as it was.
    */
   public static void applyExtendedFontStyle(FontData fontData, boolean strikeout, boolean underlined)
   {
      try
      {
         // a field of LOGFONT is set
         Class<?> logFontClass = Class.forName("org.eclipse.swt.internal.win32.LOGFONT");
         Object logFont = FontData.class.getField("data").get(fontData);

         if (logFont != null && logFontClass != null)
         {
            if (strikeout)
               logFontClass.getField("lfStrikeOut").set(logFont, (byte)0x01);
            if (underlined)
               logFontClass.getField("lfUnderline").set(logFont, (byte)0x01);
         }
      }
      catch (Throwable t)
      {
         CommonPlugin.logError(CommonFigureHelper.class, "Unable to set underline or strikeout (probably on a non-Windows platform). ", t);
      }
   }

}
