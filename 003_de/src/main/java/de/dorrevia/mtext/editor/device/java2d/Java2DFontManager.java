package de.dorrevia.mtext.editor.device.java2d;

import de.dorrevia.mtext.util.debug.Debug;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.awt.font.TextAttribute;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.fonts.awt.AWTFontUtil;

/**
 * Caches fonts loaded through the resolver per family, style and weight, and remembers triplets
 * that could not be loaded so they go straight to a system font on later calls.
 */
public class Java2DFontManager
{
   private static final String DEFAULT_NON_EXISTING_FONT = "Times New Roman";
   private final HashMap<FontTriplet, Font> mLoadedFonts = new HashMap<FontTriplet, Font>();
   /**
    * Triplets whose resource was not found or failed to load. Entries are never removed here, so a
    * failed triplet is not retried.
    */
   private final HashSet<FontTriplet> mSystemFonts = new HashSet<FontTriplet>();
   /**
    * Family names of the local graphics environment, filled only while a resolver is set. When
    * empty, getSystemFont substitutes no family.
    */
   private final HashSet<String> mAvailableSystemFonts = new HashSet<String>();
   private IFontResourceResolver mResolver;
   
   public Java2DFontManager()
   {
   }

   public synchronized IFontResourceResolver getResolver()
   {
      return mResolver;
   }

   /**
    * Loaded fonts and failed triplets are kept when the resolver changes or is set to null.
    */
   public synchronized void setResolver(IFontResourceResolver resolver)
   {
      mResolver = resolver;
      if (resolver != null)
      {
         String[] availableFonts = GraphicsEnvironment.getLocalGraphicsEnvironment().
               getAvailableFontFamilyNames();
         for (int i = 0; i < availableFonts.length; i++)
         {
            mAvailableSystemFonts.add(availableFonts[i]);
         }
      }
      else
      {
         mAvailableSystemFonts.clear();
      }
   }
   
   public static class FontSearchResult
   {
      private final Font mFont;
      private final boolean mFound;

      public FontSearchResult(Font font, boolean found)
      {
         mFont = font;
         mFound = found;
      }

      public Font getFont()
      {
         return mFont;
      }
      
      /**
       * Return true if the font was really located. False if a fallback must be used.
       */
      public boolean isFound()
      {
         return mFound;
      }
   }
   
   public Font getFont(Map<TextAttribute,Object> fontAttrs)
   {
      FontSearchResult result = searchFont(fontAttrs);
      return result.getFont();
   }

   /**
    * Search a font from the given map of font attributes. Either use one of the system fonts
    * (if resolver is null) or use the font from the resolver.
    */
   public synchronized FontSearchResult searchFont(
      Map<TextAttribute,Object> fontAttrs)
   {
      String fontFamily = (String)fontAttrs.get(TextAttribute.FAMILY);
      // Only exactly WEIGHT_BOLD counts as bold and only POSTURE_OBLIQUE as italic; any other
      // weight maps to 400.
      boolean bold = TextAttribute.WEIGHT_BOLD.equals(fontAttrs.get(TextAttribute.WEIGHT));
      boolean italics = TextAttribute.POSTURE_OBLIQUE.equals(fontAttrs.get(TextAttribute.POSTURE));
      FontTriplet key = getFontTriplet(fontFamily, bold, italics);
      // isFound is false here even when no resolver is set.
      if (mSystemFonts.contains(key))
      {
         // already known font; use system font
         return new FontSearchResult(getSystemFont(fontAttrs, fontFamily), false);
      }
      
      // try to load the font with this font family
      if (mResolver != null)
      {
         Font loadedFont = mLoadedFonts.get(key);
         if (loadedFont != null)
         {
            // the family attribute is removed before deriving from the loaded font, so the
            // size and the other attributes in the map are applied
            fontAttrs.remove(TextAttribute.FAMILY);
            return new FontSearchResult(loadedFont.deriveFont(fontAttrs), true);
         }
         
         // May return the plain variant of the family; it is still cached under the requested key.
         FontResource resource = findFont(key);
         FontResourceType fontType = resource.getFontType();
         // Any failure below records the key in mSystemFonts, so the file is parsed at most once
         // per triplet.
         if (!FontResourceType.NOT_FOUND.equals(fontType))
         {
            InputStream stream = resource.getStream();
            try
            {
               Font font;
               try
               {
                  font = AWTFontUtil.createFont(fontType.awtFontUtilType, stream);
                  mLoadedFonts.put(key, font);
                  // the family attribute is removed before deriving from the loaded font
                  fontAttrs.remove(TextAttribute.FAMILY);
                  return new FontSearchResult(font.deriveFont(fontAttrs), true);
               }
               catch (FontFormatException e2)
               {
                  // treat this font as not found
                  mSystemFonts.add(key);
                  Debug.warnException("Error loading font " + key.toString(), e2);
               }
               catch (IOException e2)
               {
                  // treat this font as not found
                  mSystemFonts.add(key);
                  Debug.warnException("Error loading font " + key.toString(), e2);
               }
               catch (RuntimeException e2)
               {
                  // treat this font as not found
                  mSystemFonts.add(key);
                  Debug.warnException("Error loading font " + key.toString(), e2);
               }
            }
            finally
            {
               try
               {
                  // The stream is closed whether loading succeeded or failed. Close errors are
                  // ignored.
                  stream.close();
               }
               catch (IOException e)
               {
                  // ignore
               }
            }
         }
         else
         {
            // treat this font as not found
            mSystemFonts.add(key);
         }
      }

      // fall back to a system font
      return new FontSearchResult(getSystemFont(fontAttrs, fontFamily), mResolver == null);
   }

   /**
    * For example, bold and not italic gives (family, "normal", 700).
    */
   private FontTriplet getFontTriplet(String fontFamily, boolean bold, boolean italics)
   {
      return new FontTriplet(
         fontFamily, italics ? "italic" : "normal", bold ? 700 : 400);
   }
   
   private Font getSystemFont(Map<TextAttribute,Object> fontAttrs, String fontFamily)
   {
      // Substitution happens only while a resolver has filled the list. It writes the default
      // family into the caller's map.
      if (!mAvailableSystemFonts.isEmpty() && !mAvailableSystemFonts.contains(fontFamily))
      {
         fontAttrs.put(TextAttribute.FAMILY, DEFAULT_NON_EXISTING_FONT);
      }
      return Font.getFont(fontAttrs);
   }

   /**
    * Perform a search for a font using the given key and try to reduce
    * style and weight if not found.
    */
   private FontResource findFont(FontTriplet key)
   {
      FontResource result = mResolver.findFont(key);
      // Retries once, only for a non-plain key. The plain result is returned even if it is also
      // NOT_FOUND.
      if (FontResourceType.NOT_FOUND.equals(result.getFontType()) &&
          (!"normal".equals(key.getStyle()) || key.getWeight() != 400))
      {
         // try the non-italic, non-bold font
         key = getFontTriplet(key.getName(), false, false);
         result = mResolver.findFont(key);
      }
      return result;
   }
   
   public synchronized String[] getAvailableSystemFonts()
   {
      // Returns a new array whose order follows the HashSet and is unspecified.
      return (String[])mAvailableSystemFonts.toArray(new String[mAvailableSystemFonts.size()]);
   }

   public synchronized String[] getAvailableFonts()
   {
      if (mResolver == null)
      {
         return getAvailableSystemFonts();
      }
      return mResolver.getFontNames();
   }
}
