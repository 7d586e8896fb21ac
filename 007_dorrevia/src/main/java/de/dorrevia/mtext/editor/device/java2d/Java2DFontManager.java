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
 * Caches fonts loaded through the resolver and keys that fall back to system fonts. Methods
 * touching the caches are synchronized because the HashMap and HashSets are shared.
 */
public class Java2DFontManager
{
	private static final String DEFAULT_NON_EXISTING_FONT = "Times New Roman";

	private final HashMap<FontTriplet, Font> mLoadedFonts;
	/**
	 * Keys the resolver lacked or failed to load. Entries are never removed, so a resolver set
	 * later is not asked for them again.
	 */
	private final HashSet<FontTriplet> mSystemFonts;
	private final HashSet<String> mAvailableSystemFonts;

	private IFontResourceResolver mResolver;

	public Java2DFontManager()
	{
		mLoadedFonts = new HashMap<FontTriplet, Font>();
		mSystemFonts = new HashSet<FontTriplet>();
		mAvailableSystemFonts = new HashSet<String>();
	}

	public synchronized IFontResourceResolver getResolver()
	{
		return mResolver;
	}

	/**
	 * System family names are collected only while a resolver is set. Clearing them disables the
	 * family check in getSystemFont.
	 */
	public synchronized void setResolver(IFontResourceResolver resolver)
	{
		mResolver = resolver;
		if (resolver != null)
		{
			String[] availableFonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
			for (int i = 0; i < availableFonts.length; i++)
			{
				mAvailableSystemFonts.add(availableFonts[i]);
			}
		} else
			mAvailableSystemFonts.clear();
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

		public boolean isFound()
		{
			return mFound;
		}
	}

	public Font getFont(Map<TextAttribute, Object> fontAttrs)
	{
		return searchFont(fontAttrs).getFont();
	}

	/**
	 * Searches a given font using the font attributes and the font triplet.
	 *
	 * @param fontAttrs font attributes used to derive the returned font.
	 * @return Returns the a Java AWT font. If a font has not been found a system font
	 * will be used. The isFound property of the result indicates a loaded font.
	 */
	public synchronized FontSearchResult searchFont(Map<TextAttribute, Object> fontAttrs)
	{
		// Only WEIGHT_BOLD counts as bold and only POSTURE_OBLIQUE as italic. Other weights map to
		// 400.
		String fontFamily = (String)fontAttrs.get(TextAttribute.FAMILY);
		boolean bold = TextAttribute.WEIGHT_BOLD.equals(fontAttrs.get(TextAttribute.WEIGHT));
		boolean italics = TextAttribute.POSTURE_OBLIQUE.equals(fontAttrs.get(TextAttribute.POSTURE));
		FontTriplet key = getFontTriplet(fontFamily, bold, italics);

		// Try to find the font in the known system fonts
		if (mSystemFonts.contains(key))
			return new FontSearchResult(getSystemFont(fontAttrs, fontFamily), false);

		if (mResolver != null)
		{
			// Try to find the font in the already loaded fonts
			Font loadedFont = mLoadedFonts.get(key);
			if (loadedFont != null)
			{
				// FAMILY is removed from the caller's map so the derived font keeps the loaded
				// face; the size and the other attributes are applied.
				fontAttrs.remove(TextAttribute.FAMILY);
				return new FontSearchResult(loadedFont.deriveFont(fontAttrs), true);
			}

			// Try to load the font using the custom font resolver
			FontResource resource = findFont(key);
			FontResourceType fontType = resource.getFontType();
			if (FontResourceType.NOT_FOUND.equals(fontType))
			{
				// Recorded so the resolver is not asked again for this key.
				mSystemFonts.add(key);
				return new FontSearchResult(getSystemFont(fontAttrs, fontFamily), false);
			}

			InputStream stream = resource.getStream();
			try
			{
				Font font = AWTFontUtil.createFont(fontType.awtFontUtilType, stream);
				// Cached under the requested key even when the plain variant was loaded. Later
				// lookups then derive the style from the attributes.
				mLoadedFonts.put(key, font);
				fontAttrs.remove(TextAttribute.FAMILY);
				return new FontSearchResult(font.deriveFont(fontAttrs), true);
			} catch (FontFormatException e)
			{
				// Recorded so a broken resource is not loaded again. The system font is then
				// returned with found false.
				mSystemFonts.add(key);
				Debug.warnException("Error loading font " + key.toString(), e);
				// Fall through for using system fonts.
			} catch (IOException e)
			{
				mSystemFonts.add(key);
				Debug.warnException("Error loading font " + key.toString(), e);
				// Fall through for using system fonts.
			} catch (RuntimeException e)
			{
				mSystemFonts.add(key);
				Debug.warnException("Error loading font " + key.toString(), e); // fail without interrupting
				// Fall through for using system fonts.
			} finally
			{
				try
				{
					// Runs on success and on every failure once the stream was obtained.
					stream.close();
				} catch (IOException ignored)
				{
				}
			}
		}

		// If font not found in the registry (user provided and bundled fonts), try
		// to load it as a system font.
		return new FontSearchResult(getSystemFont(fontAttrs, fontFamily), mResolver == null);
	}

	private FontTriplet getFontTriplet(String fontFamily, boolean bold, boolean italics)
	{
		// Style is "italic" or "normal". Weight is 700 or 400.
		return new FontTriplet(fontFamily, italics ? "italic" : "normal", bold ? 700 : 400);
	}

	private Font getSystemFont(Map<TextAttribute, Object> fontAttrs, String fontFamily)
	{
		// If we do not know the font family list yet, we do not check them;
		// otherwise we check if to get a standard system font if the font does not
		// exist.
		if (!mAvailableSystemFonts.isEmpty())
		{
			if (!mAvailableSystemFonts.contains(fontFamily))
				fontAttrs.put(TextAttribute.FAMILY, DEFAULT_NON_EXISTING_FONT);
		}
		return Font.getFont(fontAttrs);
	}

	private FontResource findFont(FontTriplet key)
	{
		FontResource result = mResolver.findFont(key);
		if (FontResourceType.NOT_FOUND.equals(result.getFontType()))
		{
			// If a bold italic font is not found, we use a plain font and let Java2D
			// apply the style.
			if (!"normal".equals(key.getStyle()) || key.getWeight() != 400)
			{
				key = getFontTriplet(key.getName(), false, false);
				result = mResolver.findFont(key);
			}
		}
		return result;
	}

	public synchronized String[] getAvailableSystemFonts()
	{
		// Returns a copy, so callers cannot change the set.
		return mAvailableSystemFonts.toArray(new String[mAvailableSystemFonts.size()]);
	}

	public synchronized String[] getAvailableFonts()
	{
		if (mResolver == null)
			return getAvailableSystemFonts();
		else
			return mResolver.getFontNames();
	}
}
