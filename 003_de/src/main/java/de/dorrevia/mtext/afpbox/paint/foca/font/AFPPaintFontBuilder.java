/*
 * Gathers font structured fields one call at a time and routes each to a glyph-data builder, a
 * metrics builder or both, while keeping the descriptor itself. toPaintFont first tries metrics
 * without glyph data. If the metrics builder signals that it needs glyphs, glyph data is built and
 * metrics are built again from it. Glyph data appears in the result only when the constructor flag
 * asked for it.
 */
package de.dorrevia.mtext.afpbox.paint.foca.font;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.foca.sf.FontControl;
import de.dorrevia.mtext.afpbox.foca.sf.FontDescriptor;
import de.dorrevia.mtext.afpbox.foca.sf.FontIndex;
import de.dorrevia.mtext.afpbox.foca.sf.FontNameMap;
import de.dorrevia.mtext.afpbox.foca.sf.FontOrientation;
import de.dorrevia.mtext.afpbox.foca.sf.FontPatterns;
import de.dorrevia.mtext.afpbox.foca.sf.FontPatternsMap;
import de.dorrevia.mtext.afpbox.foca.sf.FontPosition;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.paint.foca.glyphs.AFPGlyphData;
import de.dorrevia.mtext.afpbox.paint.foca.glyphs.AFPGlyphDataBuilder;
import de.dorrevia.mtext.afpbox.paint.foca.metrics.AFPPaintFontMetrics;
import de.dorrevia.mtext.afpbox.paint.foca.metrics.AFPPaintFontMetricsBuilder;

import java.util.Map;

public final class AFPPaintFontBuilder {

    /**
     * When false, glyph data can still be built inside toPaintFont to derive metrics, but it is
     * then dropped from the result.
     */
    public AFPPaintFontBuilder(boolean buildGlyphData) {
        mBuildGlyphData = buildGlyphData;
    }
    
    /**
     * Both builders receive the font control.
     */
    public void setFontControl(FontControl fontControl) throws AFPException {
        mGlyphDataBuilder.setFontControl(fontControl);
        mPaintFontMetricsBuilder.setFontControl(fontControl);
    }
    
    /**
     * A second call throws even if the first one passed null. A null descriptor is caught only
     * later, in toPaintFont.
     */
    public void setFontDescriptor(FontDescriptor fontDescriptor) throws AFPException {
        if (mFontDescriptor != null) {
            throw new AFPDataException("Font Descriptor is allowed only once.");
        }
        
        mFontDescriptor = fontDescriptor;
    }
    
    public void addFontIndex(FontIndex fontIndex) throws AFPException {
        mPaintFontMetricsBuilder.addFontIndex(fontIndex);
    }
    
    public void setFontOrientation(FontOrientation fontOrientation) throws AFPException {
        mPaintFontMetricsBuilder.setFontOrientation(fontOrientation);
    }
    
    public void setFontPosition(FontPosition fontPosition) throws AFPException {
        mPaintFontMetricsBuilder.setFontPosition(fontPosition);
    }
    
    public void setFontPatternsMap(FontPatternsMap fontPatternsMap) throws AFPException {
        mGlyphDataBuilder.setFontPatternsMap(fontPatternsMap);
    }
    
    public void addFontPatterns(FontPatterns fontPatterns) throws AFPException {
        mGlyphDataBuilder.addFontPatterns(fontPatterns);
    }
    
    public void setFontNameMap(FontNameMap fontNameMap) throws AFPException {
        mPaintFontMetricsBuilder.setFontNameMap(fontNameMap);
    }
    
    /**
     * Three paths. With the flag false and metrics built directly, no glyph data is built and the
     * result carries null glyphs. With the flag false and metrics needing glyphs, glyphs are
     * built, fed to metrics, then discarded. With the flag true, glyphs are always built and
     * receive the metrics map.
     */
    public AFPPaintFont toPaintFont() throws AFPException {
        
        Map<AFPRotation, AFPPaintFontMetrics> fontMetricsMap = null;
        
        try {
            fontMetricsMap = mPaintFontMetricsBuilder.toPaintFontMetricsMap();
            
        } catch (AFPPaintFontMetricsBuilder.AFPMissingGlyphDataException e) {
            // metrics need glyph data; they are built again below once glyph data exists
        }
        
        AFPGlyphData glyphData = null;
        
        if (mBuildGlyphData || fontMetricsMap == null) {
            // The map is null here when metrics could not be built without glyph data.
            mGlyphDataBuilder.setFontMetricsMap(fontMetricsMap);
            glyphData = mGlyphDataBuilder.toGlyphData();
            
            // A null result fails here because glyph data was either requested or is needed for
            // the metrics.
            if (glyphData == null) {
                throw new AFPDataException("Glyph data required but missing.");
            }
        }
            
        if (fontMetricsMap == null) {
            mPaintFontMetricsBuilder.setGlyphData(glyphData);
            // This second attempt sits outside the try, so any failure here propagates to the
            // caller.
            fontMetricsMap = mPaintFontMetricsBuilder.toPaintFontMetricsMap();
        }
        
        // Checked only after glyph and metrics building, so their errors are reported before a
        // missing descriptor.
        if (mFontDescriptor == null) { 
            throw new AFPDataException("Missing font descriptor.");
        }
        
        return new AFPPaintFont(mFontDescriptor, mBuildGlyphData ? glyphData : null, fontMetricsMap);
    }
    
    private final boolean mBuildGlyphData;
    
    private final AFPGlyphDataBuilder mGlyphDataBuilder = new AFPGlyphDataBuilder();    
    private final AFPPaintFontMetricsBuilder mPaintFontMetricsBuilder = new AFPPaintFontMetricsBuilder();
    
    private FontDescriptor mFontDescriptor = null;
}
