package de.dorrevia.mtext.fop.render.pcl.fonts;

import java.util.List;

import org.apache.fop.fonts.FontInfo;
import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.fonts.Typeface;
import org.apache.fop.fonts.combined.CombinedFont;

/**
 * Contains information about mapping typefaces to fonts triplets in order to get
 * a informations about internal font editing for the corresponding 
 * external font
 * Hint: wrapping is used for the Typeface-instance to have all 
 * underlying Fop code working unchanged.
 */
public class PCLFontInfo extends FontInfo
{

    /** Stores font metrics */
    protected final Typeface mFont;
    
    /** Font key */
    protected final List<FontTriplet> mFontTripletsList;


    /**
     * Main constructor
     * @param font the typeface which provides font metrics
     * @param fontTriplets the font triplets which specify the name, 
     *          style and weight of a font
     */
    public PCLFontInfo(Typeface font,
                                List<FontTriplet> fontTriplets)
    {
        // Only PCL typefaces and combined fonts are accepted. A null font ends in a
        // NullPointerException when the message is built.
        if (!(font instanceof PCLTypeface) 
            && !(font instanceof CombinedFont))
            throw new IllegalArgumentException(String.format("Invalid"
                        + " font class : %s",font.getClass()));
        mFont = font;
        // The caller's list is kept as given.
        mFontTripletsList = fontTriplets;
    }

    /**
     * Returns the instance of the Typeface
     * @return font
     */
    public Typeface getTypeface()
    {
        return mFont;
    }
    
    /**
     * Returns list of font triplets
     * @return fontTripletsList
     */
    public List<FontTriplet> getFontTripletsList()
    {
        return mFontTripletsList;
    }
}
