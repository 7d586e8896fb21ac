/*
 * Keeps a per-document registry that maps AWT fonts to PDF font resource names and FOP typefaces,
 * so text drawn with those fonts can be written as real PDF text. Embedded AFP and PCL fonts are
 * registered through the two embed methods, each under a generated name. The lookup first checks
 * that registry. Only if the font is not there does it ask FOP's FontInfo. An embedded name is
 * added to FontInfo's used fonts on lookup, which ties the font to the document that is being
 * written.
 */
package de.dorrevia.mtext.fop.render.pdf;

import de.dorrevia.mtext.format.extensions.afp.afpbox.g2d.AFPImageG2DExtension;
import de.dorrevia.mtext.format.extensions.pcl.pclbox.fonts.PCLFontAWT;
import de.dorrevia.mtext.format.extensions.pcl.pclbox.fonts.PCLFontFOP;

import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.fonts.EmbedFontInfo;
import org.apache.fop.fonts.FontInfo;
import org.apache.fop.fonts.FontResolver;
import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.fonts.LazyFont;
import org.apache.fop.fonts.Typeface;
import org.apache.fop.fonts.awt.FontWithTriplet;
import org.apache.xmlgraphics.java2d.AwtCMAPHolder;

public class PDFFontMapper
{
    /**
     * These are not file locations: they are the names the resolver in embedAFPFont answers with
     * in-memory AFM or PFB bytes, and it returns null for any other name.
     */
    private static String HREF_PFB = "*.pfb";
    private static String HREF_AFM = "*.afm";

    private AwtCMAPHolder mAwtCMAPHolder = new AwtCMAPHolder();
    /**
     * Keys are compared by object identity, so only the very Font instance passed to an embed
     * method is found again; an equal but distinct Font falls through to FontInfo.
     */
    private Map<java.awt.Font, String> mAWTEmbeddedFontNames = new IdentityHashMap<>();
    private Map<String, Typeface> mEmbeddedTypefaces = new HashMap<>();
    /**
     * Count of names handed out; the first generated name is EF1, then EF2 and so on.
     */
    private int mNumEmbeddedFonts = 0;

    public AwtCMAPHolder getAwtCMAPHolder()
    {
        return mAwtCMAPHolder;
    }

    /**
     * Returns the generated name and typeface for embedded fonts, otherwise the name and real
     * typeface FontInfo resolves; the embedded typeface is registered as used only when it is
     * actually looked up.
     */
    public PDFFontLookupResult getFontInstanceForAWTFont(java.awt.Font awtFont, FontInfo fontInfo) {
        String embeddedFontName = mAWTEmbeddedFontNames.get(awtFont);
        if (embeddedFontName != null) {
            Typeface embeddedTypeface = mEmbeddedTypefaces.get(embeddedFontName);
            fontInfo.getUsedFonts().put(embeddedFontName, embeddedTypeface); // No effect if already added
            return new PDFFontLookupResult(embeddedFontName, embeddedTypeface);
        }

        // Not an embedded font: resolve it through the FontInfo
        org.apache.fop.fonts.Font fopFont = getFOPFontFromFontInfo(awtFont, fontInfo);
        return new PDFFontLookupResult(fopFont.getFontName(), extractTypeface(fopFont));
    }

    private org.apache.fop.fonts.Font getFOPFontFromFontInfo(java.awt.Font awtFont, FontInfo fontInfo) {
        if (awtFont instanceof FontWithTriplet)
        {
            FontTriplet fontTriplet = ((FontWithTriplet)awtFont).getFontTriplet();
            // A triplet-carrying font is resolved by its triplet at size 1000; only the font name
            // and metrics are used from the result, so the size does not matter here.
            return fontInfo.getFontInstance(fontTriplet, 1000);
        }

        return fontInfo.getFontInstanceForAWTFont(awtFont);
    }

    private Typeface extractTypeface(org.apache.fop.fonts.Font font) {
        if (font == null) {
            return null;
        }

        // FontInfo may hand back a LazyFont wrapper; unwrapping it gives callers the loaded font,
        // so checks such as instanceof SingleByteFont see the real class.
        Typeface typeface = (Typeface) font.getFontMetrics();
        if (typeface instanceof LazyFont) {
            typeface = ((LazyFont) typeface).getRealFont();
        }

        return typeface;
    }

    public void embedAFPFont(AFPImageG2DExtension.AFPImageFontDataProvider afpImageFontDataProvider) throws IOException
    {
        java.awt.Font awtFont = afpImageFontDataProvider.getAWTFont();
        if (mAWTEmbeddedFontNames.containsKey(awtFont))
        {
            return; // Font is already known and assigned to a PDF font resource name.
        }

        // Both byte arrays are read before anything is recorded, so if a getter throws, the font
        // stays unregistered and a later call tries again.
        byte[] afmBytes = afpImageFontDataProvider.getAFMBytes();
        byte[] pfbBytes = afpImageFontDataProvider.getPFBBytes();

        // The embed file is named by the pseudo-href, so the font data is read through the
        // resolver below instead of from a file.
        EmbedFontInfo embedFontInfo = new EmbedFontInfo(null, false, false, null, HREF_PFB, null);
        FontResolver fontResolver = new FontResolver()
        {
            @Override
            public Source resolve(String href)
            {
                if (HREF_AFM.equals(href))
                {
                    return new StreamSource(new ByteArrayInputStream(afmBytes));
                }
                else if (HREF_PFB.equals(href))
                {
                    return new StreamSource(new ByteArrayInputStream(pfbBytes));
                }

                return null;
            }
        };
        LazyFont typeface = new LazyFont(embedFontInfo, fontResolver);

        // Name and typeface are stored under the same key in both maps, which is what lets the
        // lookup go from AWT font to name to typeface.
        String internalFontName = newInternalFontName();
        mAWTEmbeddedFontNames.put(awtFont, internalFontName);
        mEmbeddedTypefaces.put(internalFontName, typeface);
    }

    public void embedPCLFont(PCLFontAWT awtFont)
    {
        if (mAWTEmbeddedFontNames.containsKey(awtFont))
        {
            return; // Font is already known and assigned to a PDF font resource name.
        }

        String internalFontName = newInternalFontName();
        mAWTEmbeddedFontNames.put(awtFont, internalFontName);

        // PCL fonts already carry their own FOP form, so no resolver or LazyFont is needed here.
        PCLFontFOP fop = awtFont.toFOPFont();

        mEmbeddedTypefaces.put(internalFontName, fop);
    }

    private String newInternalFontName()
    {
        return "EF" + ++mNumEmbeddedFonts;
    }

    public static class PDFFontLookupResult
    {
        public final String mInternalFontName;
        public final Typeface mTypeface;

        public PDFFontLookupResult(String internalFontName, Typeface typeface)
        {
            mInternalFontName = internalFontName;
            mTypeface = typeface;
        }
    }
}
