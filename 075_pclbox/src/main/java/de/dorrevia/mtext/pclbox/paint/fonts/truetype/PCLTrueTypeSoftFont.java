package de.dorrevia.mtext.pclbox.paint.fonts.truetype;

import de.dorrevia.mtext.pclbox.paint.fonts.PCLFont;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontDescriptor;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontHeaderFormat;

import java.awt.Rectangle;
import java.awt.Shape;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.fontbox.ttf.GlyphData;
import org.apache.fontbox.ttf.PCLTTFGlyphTable;
import org.apache.fontbox.ttf.TrueTypeFont;

/**
 * 
 * Implements a soft font in TrueType or OpenType format. ESC * c { n } G 
 * 2 38 'Symbol Set ID' 'Continuation' 8 16 80 1 3 'Symbol Set Checksum' 'Font descriptor' 8 16 578 1 5 'Unknown field' 'Unknown field' 8 16 1 52 {
 * 'Font C.T. Table' } 38 20 { + N * { 'Char Code   ' + Offset(N) } } 38 22 { + N * { 'OS/2 Metrics Table' } }
 * 38 24 { + N * { 'Header Table' } } 38 28 { + N * { 'HMTX Table' } } 38 30 { + N * { 'LOCA Table' } } 38 46 { + N
 * * { 'GLYF Table' } } 20 "WXYZ" 00 "ESC * c 42000 E" 00 next data: 05 "ESC * c 42001 E"
 * 
 */
public final class PCLTrueTypeSoftFont implements PCLFont
{
    private final PCLFontDescriptor mFontDescriptor;
    /**
     * data from 'Font C.T. Table' , 'Header Table' and 'OS/2 Metrics Table' as raw data.
     */
    private final TrueTypeFont mGlobalData;
    /**
     * data from 'GLYF Table' and 'LOCA Table'.
     */
    private final PCLTTFGlyphTable mGlyphTable;

    /** the key is the codepoint, the value is the glyph index into 'mGlobalData' and 'mGlyphTable'. */
    private final Map<Integer, Integer> mMapCodepointToGlyphID;
    /** the key is the codepoint */
    private final Map<Integer, PCLTrueTypeCharacterDefinition> mCharacterDefinitionCache;

    /**
     * Constructor.
     * 
     * @param fontDescriptor data from ESC * c { n } D
     * @param globalData must have at least the following tables: 'GLYF Table' , 'LOCA Table', 'hmtx' or 'HMTX'
     *            (=Horizontal Metrix Table).
     * @throws IOException if the horizontal metrics cannot be read
     */
    public PCLTrueTypeSoftFont( PCLFontDescriptor fontDescriptor, TrueTypeFont globalData )
            throws IOException
    {
        if ( fontDescriptor == null )
        {
            throw new IllegalArgumentException( "Null is not allowed here." );
        }
        // Only TrueType scalable headers are accepted; any other format is rejected before a field
        // is assigned.
        if ( fontDescriptor.mHeaderFormat != PCLFontHeaderFormat.TRUETYPE_SCALABLE )
        {
            throw new IllegalArgumentException( String.format(
                    "Font header format must be %s but is %s.", PCLFontHeaderFormat.TRUETYPE_SCALABLE,
                    fontDescriptor.mHeaderFormat ) );
        }

        mFontDescriptor = fontDescriptor;
        mGlobalData = globalData;
        // The glyph table is built from the horizontal metrics of globalData, so globalData must
        // already provide them here.
        mGlyphTable = new PCLTTFGlyphTable( mGlobalData.getHorizontalMetrics() );

        // LinkedHashMap keeps first-insertion order, so getCodepoints() iterates codepoints in the
        // order they were first defined. Redefining a codepoint does not move it.
        mMapCodepointToGlyphID = new LinkedHashMap<Integer, Integer>();
        mCharacterDefinitionCache = new LinkedHashMap<Integer, PCLTrueTypeCharacterDefinition>();
    }

    /** Constructor used by cloneLiveInstance. */
    private PCLTrueTypeSoftFont(
            PCLFontDescriptor fontDescriptor,
            TrueTypeFont globalData,
            PCLTTFGlyphTable glyphTable,
            Map<Integer, Integer> mapCodepointToGlyphID,
            Map<Integer, PCLTrueTypeCharacterDefinition> characterDefinitionCache )
    {
        mFontDescriptor = fontDescriptor;
        mGlobalData = globalData;
        mGlyphTable = glyphTable;

        mMapCodepointToGlyphID = mapCodepointToGlyphID;
        mCharacterDefinitionCache = characterDefinitionCache;
    }

    @Override
    public PCLFont cloneLiveInstance()
    {
        // The clone shares the descriptor, global data, glyph table and both maps with this
        // instance, so changes through either instance are seen by both.
        return new PCLTrueTypeSoftFont( mFontDescriptor, mGlobalData, mGlyphTable, mMapCodepointToGlyphID,
                mCharacterDefinitionCache );
    }

    @Override
    public PCLFontDescriptor getFontDescriptor()
    {
        return mFontDescriptor;
    }

    @Override
    public Set<Integer> getCodepoints()
    {
        // This is the map's live key view, not a copy. Later setRawTTFGlyphData or
        // removeCharacterDefinition calls change it.
        return mMapCodepointToGlyphID.keySet();
    }

    @Override
    public PCLTrueTypeCharacterDefinition getCharacterDefinition( int codepoint ) throws IOException
    {
        Integer glyphID = mMapCodepointToGlyphID.get( codepoint );
        if ( glyphID == null )
        {
            return null;
        }

        // A cached definition may be stale, because glyph data can be replaced or removed without
        // touching the cache.
        PCLTrueTypeCharacterDefinition characterDefinition =
                mCharacterDefinitionCache.get( codepoint );
        GlyphData glyph = mGlyphTable.getGlyph( glyphID );
        // The cache entry is rebuilt when none exists but a glyph does, or when the cached glyph
        // is not the same object the table returns now. With no cache entry and no glyph, null is
        // returned.
        if ( ( characterDefinition == null && glyph != null ) ||
                ( characterDefinition != null && characterDefinition.mGlyph != glyph ) )
        {
            characterDefinition = new PCLTrueTypeCharacterDefinition( glyphID );
            mCharacterDefinitionCache.put( codepoint, characterDefinition );
        }

        return characterDefinition;
    }

    /** Define rawTTFGlyphData for codepoint. */
    public void setRawTTFGlyphData( int codepoint, int glyphID, byte[] rawTTFGlyphData )
    {
        // The cache is left alone here; getCharacterDefinition detects the replaced glyph object
        // and rebuilds the entry.
        mMapCodepointToGlyphID.put( codepoint, glyphID );
        mGlyphTable.setRawGlyphData( glyphID, rawTTFGlyphData );
    }

    /** Does nothing if the codepoint is not defined here. */
    public void removeCharacterDefinition( int codepoint )
    {
        // Any cache entry for the codepoint stays, but getCharacterDefinition returns null first
        // because the map lookup fails.
        Integer glyphID = mMapCodepointToGlyphID.remove( codepoint );
        if ( glyphID != null )
        {
            mGlyphTable.removeRawGlyphData( glyphID );
        }
    }

    public final class PCLTrueTypeCharacterDefinition implements PCLCharacterDefinition
    {
        private final int mGlyphID;
        private final GlyphData mGlyph;
        private final int mDeltaX;
        private final Rectangle mBoundingBox;
        private final Shape mGlyphShape;

        /**
         * Advance width, outline and bounds are computed once, from the table contents at
         * construction time.
         */
        private PCLTrueTypeCharacterDefinition( int glyphID ) throws IOException
        {
            mGlyphID = glyphID;
            mDeltaX = mGlobalData.getHorizontalMetrics().getAdvanceWidth( glyphID );
            mGlyph = mGlyphTable.getGlyph( glyphID );

            // Without glyph data, the shape and bounding box are null but the advance width still
            // comes from the metrics.
            if ( mGlyph != null )
            {
                mGlyphShape = mGlyph.getPath();
                mBoundingBox = mGlyphShape.getBounds();
            }
            else
            {
                mBoundingBox = null;
                mGlyphShape = null;
            }
        }

        public int getGlyphID()
        {
            return mGlyphID;
        }

        @Override
        public int getDeltaX()
        {
            return mDeltaX;
        }

        @Override
        public Rectangle getBoundingBox()
        {
            return mBoundingBox;
        }

        @Override
        public Shape getGlyphShape()
        {
            return mGlyphShape;
        }
    }
}
