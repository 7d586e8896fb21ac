package de.dorrevia.mtext.fop.render.pcl.fonts;

import de.dorrevia.fop.render.UnsupportedValueException;
import de.dorrevia.mtext.fop.render.pcl.PCLDocumentHandler;
import de.dorrevia.mtext.format.FOPFactoryHolder;

import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.fop.fonts.Font;
import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.fonts.Typeface;
import org.apache.fop.fonts.awt.FontWithTriplet;
import org.apache.fop.fonts.exceptions.FontRuntimeException;
import org.apache.xmlgraphics.util.IdentityKey;
import org.apache.xmlgraphics.util.TransformUtil;

/**
 * Maps AWT fonts to typefaces for HPGL. User fonts are looked up by object identity, so an equal
 * but distinct AWT font object is a different entry.
 */
public class HPGLFontMapper
{
    /**
     * The PCL document handler
     */
    private final PCLDocumentHandler       mDocumentHandler;
    /**
     * The font which was lastly construct
     */
    private Font                           currentFopFont     = null;

    /**
     * Collection of registered user fonts
     */
    private final Map<IdentityKey<java.awt.Font>,PCLSoftFontAwtRaster>
                                           mUserFonts         = new HashMap<>();

    /**
     * The backup of the usable user fonts
     */
    private final Map<IdentityKey<java.awt.Font>,PCLSoftFontAwtRaster>
                                           mUserFontBackup = new HashMap<>();

    /**
     * Collection of the last user fonts to be cleaned up
     */
    private final HashSet<PCLSoftFontAwtRaster>
                                           mLastUserFonts     = new HashSet<>();

    

    public HPGLFontMapper(PCLDocumentHandler documentHandler,
            FOPFactoryHolder fopFactoryHolder)
    {
        mDocumentHandler = documentHandler;
        mFopFactoryHolder = fopFactoryHolder;
    }

    private final FOPFactoryHolder mFopFactoryHolder;

    /**
     * Retrives the typeface for the {link font}, and serves the fop font.
     * 
     * @param  awtFont      AWT font to be mapped
     * @param  fontTriplet  Font triplet
     * @param  at           Affine coordinate transform
     * @return              Typeface used as HPGL font, null if AWT font could not be mapped
     * @throws IOException  if a soft is requested, but raster font cannot be created
     * @throws UnsupportedValueException if the height of the given font and transform is too large or too small 
     */
    public Typeface getFont(java.awt.Font awtFont, FontTriplet fontTriplet,
                            AffineTransform at) throws IOException, UnsupportedValueException
    {
        // Only uniform scaling with rotation maps to a font size; any other transform gives null.
        if(!TransformUtil.isDirectSimilarity(at))
            return null;
        // For a uniform scale the determinant is the scale squared, e.g. scale 2 on both axes
        // gives determinant 4 and scale 2.
        double scale = Math.sqrt(at.getDeterminant());
        // The size is in thousandths of a point, e.g. a 12 pt font at scale 2 gives 24000.
        int fontSize = (int) Math.round(awtFont.getSize2D() * scale * 1000);
        Typeface typeface = mUserFonts.get(new IdentityKey<>(awtFont));
        if(typeface == null)
        {
            // Only this path sets the current fop font; a user font hit leaves the previous value
            // in place.
            currentFopFont = mDocumentHandler.getFontInfo().getFontInstance(fontTriplet, fontSize);
            // An unknown triplet fails here rather than later in the caller.
            if (currentFopFont.getFontName() == null)
            {
                // Leads into a NPE when somebody tries to use this font
                // - exception must be thrown here instead 
                throw new FontRuntimeException("Font '" + fontTriplet.getName() + "' not found!");
            }
            typeface = (Typeface) mDocumentHandler.getFontInfo().getFonts().get(currentFopFont.getFontName());
        }
        else
            mLastUserFonts.add((PCLSoftFontAwtRaster)typeface);
        return typeface;
    }
    
    /**
     * Retrieve fop's font for HPGL
     * @return current fop font, null if none has set to HPGL
     */
    public Font getCurrentFopFont()
    {
        return currentFopFont;
    }

    /**
     * Add a font as user font.
     * @param  awtFont   font to be set as user font
     */
    public void addUserFont(java.awt.Font awtFont)
    {
        if (awtFont instanceof FontWithTriplet)
            return; // not for fop fonts
        IdentityKey<java.awt.Font> key = new IdentityKey<>(awtFont);
        PCLSoftFontAwtRaster typeface = mUserFonts.get(key);
        // A raster soft font is created only once per AWT font object.
        if(typeface == null)
        {
            typeface = new PCLSoftFontAwtRaster(awtFont, false, mFopFactoryHolder, 
                                                mDocumentHandler.mRasterSoftFontResolution);
            mUserFonts.put(key,typeface);
            mLastUserFonts.add(typeface);
        }
    }

    /**
     * Clean up the last set user fonts, drop them from the document 
     */
    public void cleanup()
    {
        // Only fonts used or added since the last cleanup are released; they stay registered in
        // the user font map.
        for(PCLSoftFontAwtRaster softFont: mLastUserFonts)
        {
            softFont.cleanup();
        }
        mLastUserFonts.clear();
    }
    
    /**
     * Drop the font backup (after restoring fonts)
     */
    public void dropFontBackup()
    {
        mUserFontBackup.clear();
    }
    
    /**
     * Restore the previous user fonts
     */
    public void restoreFonts()
    {
        // Fonts added after the last backup drop out of the map, but they are not cleaned up here.
        mUserFonts.clear();
        mUserFonts.putAll(mUserFontBackup);
    }
    
    /**
     * Backup the current user fonts
     */
    public void backupFonts()
    {
        // Copies the map entries only; the raster fonts are shared with the backup.
        mUserFontBackup.clear();
        mUserFontBackup.putAll(mUserFonts);
    }

}
