package de.dorrevia.mtext.format.font;

import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.FontManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.fop.fonts.FontInfo;

/**
 * A MText font manager implementation using FOP fonts.
 */
public class FOPFontManager implements FontManager
{
    /**
     * Keyed by FontInformation, so reuse relies on its equals and hashCode. A failing FOPFontData
     * construction throws and leaves no entry.
     */
    private final Map mFontDataCache = new HashMap();
    private FontInfo mFontInfo;
    
    /**
     * Create a new instance with empty font information.
     */
    public FOPFontManager()
    {
        this(new FontInfo());
    }
    
    /**
     * Create a new instance with according font information.
     * @param fontInfo The font info to use.
     */
    public FOPFontManager(FontInfo fontInfo)
    {
        mFontInfo = fontInfo;
    }
    
    @Override
	public FontData getFont(FontInformation font)
    {
        FontData result = (FontData)mFontDataCache.get(font);
              
        if(result != null) return result;
        
        result = new FOPFontData(this, font);
        mFontDataCache.put(font, result);
        
        return result; 
    }
    
    /**
     * Retrieve the currently used font info.
     * @return The currently used font info.
     */
    public FontInfo getFontInfo()
    {
        return mFontInfo;
    }
    
    /**
     * Set a new font info to be used from now on.
     * @param fontInfo The new font info to be used.
     */
    public void setFontInfo(FontInfo fontInfo)
    {
        // The cache is cleared only for a different instance, since the cached font data hold
        // fonts resolved from the previous font info.
        if(mFontInfo != fontInfo)
        {
            mFontInfo = fontInfo;
            mFontDataCache.clear();
        }
    }
}
