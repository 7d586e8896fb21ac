/*
 * Registers each PCL typeface with FOP's FontInfo under one generated key per font triplet. A
 * typeface listed with several triplets is therefore added once for each triplet, each time under
 * the next consecutive key.
 */
package de.dorrevia.mtext.fop.render.pcl.fonts;

import java.util.List;

import org.apache.fop.fonts.FontCollection;
import org.apache.fop.fonts.FontInfo;
import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.fonts.Typeface;

public class PCLFontCollection implements FontCollection {

    /**
     * Contains a list of objects of type PCLFontInfo.
     */
    private final List<PCLFontInfo> mFontInfoList;

    /**
     * Main constructor
     * 
     * @param fontInfoList the list of fonts to be registered
     */
    public PCLFontCollection(List<PCLFontInfo> fontInfoList) {
        mFontInfoList = fontInfoList;
    }

    
    
    /** {@inheritDoc} */
    public void setup(FontInfo fontInfo) 
    {
        // Numbering starts at the count of fonts already registered, so new keys follow the
        // existing ones. For example, with 3 fonts present, the first key is prefix + 3.
        int num = fontInfo.getFonts().size();
        String prefix = fontInfo.getFontPrefix();
        // A null or empty list registers nothing.
        if (mFontInfoList != null && mFontInfoList.size() > 0) 
        {
            for (PCLFontInfo pfi : mFontInfoList) 
            {
                Typeface typeface = pfi.getTypeface();
                for (FontTriplet ft : pfi.getFontTripletsList()) 
                {
                    // Metrics and properties share one key, and num advances only after both are
                    // added.
                    fontInfo.addMetrics(prefix + num, typeface);
                    fontInfo.addFontProperties(prefix + num, 
                            ft.getName(), ft.getStyle(), ft.getWeight());
                    num++;
                }
            }
        }
    }

}
