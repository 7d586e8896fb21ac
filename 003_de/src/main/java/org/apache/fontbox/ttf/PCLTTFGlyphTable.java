/*
 * Holds TrueType glyph outlines supplied as raw byte arrays keyed by glyph ID and parses them into
 * GlyphData only when asked, caching top-level results. While a glyph is parsed its ID sits on a
 * stack, so component lookups made during that parse are recorded as dependencies and parsed fresh
 * instead of cached. Replacing or removing raw data drops the cached glyph and, recursively, every
 * composite that used it. The parent's table-reading and table-metadata methods throw
 * IllegalStateException.
 */
package org.apache.fontbox.ttf;

import de.dorrevia.mtext.pclbox.exceptions.PCLDataException;
import de.dorrevia.mtext.pclbox.internal.common.ByteArrayUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class PCLTTFGlyphTable extends GlyphTable
{
    /**
     * Ten zero bytes, the size of a TrueType glyph header, parsed in place of raw data that is an
     * empty array.
     */
    private static final byte[] EMPTY_TTF_GLYPH_DATA = new byte[10];

    private HorizontalMetricsTable mHorizontalMetricsTable;

    private Map<Integer, byte[]> mRawGlyphDatas = new LinkedHashMap<Integer, byte[]>();

    private Map<Integer, GlyphData> mGlyphs = new LinkedHashMap<Integer, GlyphData>();
    /**
     * Maps a component glyph ID to the composites that fetched it while being parsed, so changing
     * the component can evict them.
     */
    private Map<Integer, Set<Integer>> mCompositesToInvalidate = new LinkedHashMap<Integer, Set<Integer>>();

    /**
     * The top of the stack is the glyph whose parse is in progress; an empty stack means the call
     * came from outside.
     */
    private Deque<Integer> mCurrentlyConstructedGlyphStack = new ArrayDeque<Integer>();

    public PCLTTFGlyphTable(HorizontalMetricsTable horizontalMetricsTable)
    {
        // TODO don't pass null.
        super(null);

        mHorizontalMetricsTable = horizontalMetricsTable;
    }

    public void setRawGlyphData(int glyphID, byte[] rawData)
    {
        mRawGlyphDatas.put(glyphID, rawData);

        // The ID is evicted even if it was never cached, so composites built from the old bytes
        // are dropped too.
        invalidateGlyph(glyphID);
    }

    public void removeRawGlyphData(int glyphID)
    {
        mRawGlyphDatas.remove(glyphID);

        invalidateGlyph(glyphID);
    }

    private void invalidateGlyph(int glyphID)
    {
        mGlyphs.remove(glyphID);

        // Removing the entry before recursing follows each dependency once and reaches composites
        // of composites.
        Set<Integer> compositesToInvalidate = mCompositesToInvalidate.remove(glyphID);
        if (compositesToInvalidate != null)
            for (Integer compositeGID : compositesToInvalidate)
                invalidateGlyph(compositeGID);
    }

    public byte[] getRawGlyphData(int glyphID)
    {
        return mRawGlyphDatas.get(glyphID);
    }

    @Override
    public GlyphData getGlyph(int glyphID) throws IOException
    {
        Integer currentlyConstructedGlyph = mCurrentlyConstructedGlyphStack.peek();
        if (currentlyConstructedGlyph != null)
        {
            registerComponent(glyphID, currentlyConstructedGlyph);
            // Components are never stored in mGlyphs; each composite parse rebuilds them from the
            // current raw data.
            return makeGlyphData(glyphID);
        }
        else
        {
            GlyphData glyph = mGlyphs.get(glyphID);
            // The containsKey check keeps a cached null (no raw data) from being rebuilt on every
            // call.
            if (glyph == null && !mGlyphs.containsKey(glyphID))
            {
                glyph = makeGlyphData(glyphID);
                mGlyphs.put(glyphID, glyph);
            }
            return glyph;
        }
    }

    /**
     * Composite glyphs fetch their components through this method while they are parsed; the
     * nesting level is not needed here.
     */
    @Override
    GlyphData getGlyph(int glyphID, int level) throws IOException
    {
        // If glyph 5 uses 7 and 7 uses 5, fetching 5 while 5 and 7 are on the stack throws here;
        // makeGlyphData rewraps it as PCLDataException.
        if (mCurrentlyConstructedGlyphStack.contains(glyphID))
            throw new IOException("Cyclic composite glyph reference to glyph " + glyphID + ".");
        return getGlyph(glyphID);
    }

    private void registerComponent(int component, Integer composite)
    {
        Set<Integer> compositesToInvalidate = mCompositesToInvalidate.get(component);
        if (compositesToInvalidate == null)
        {
            compositesToInvalidate = new LinkedHashSet<Integer>();
            mCompositesToInvalidate.put(component, compositesToInvalidate);
        }
        compositesToInvalidate.add(composite);
    }

    private GlyphData makeGlyphData(int glyphID) throws IOException
    {
        byte[] rawGlyphData = mRawGlyphDatas.get(glyphID);
        if (rawGlyphData == null)
            return null;
        if (rawGlyphData.length == 0)
            return makeEmptyGlyphData();

        int leftSideBearing;
        // Top-level glyphs take the bearing from the metrics table; components read bytes 2-3, the
        // header's xMin, and fall back to the table when fewer than 4 bytes exist.
        if (mCurrentlyConstructedGlyphStack.isEmpty() || rawGlyphData.length < 4)
        {
            leftSideBearing = mHorizontalMetricsTable.getLeftSideBearing(glyphID);
        }
        else
        {
            // Use the left side bearing from the ttf glyph data.
            leftSideBearing = ByteArrayUtil.getShort(rawGlyphData, 2);
        }

        try (TTFDataStream ttfIn = new MemoryTTFDataStream(new ByteArrayInputStream(rawGlyphData)))
        {
            GlyphData glyph = new GlyphData();

            // Pushing before initData and resolve makes any component lookups they trigger
            // register against this glyph; the finally pop keeps the stack balanced when parsing
            // fails.
            mCurrentlyConstructedGlyphStack.push(glyphID);
            try
            {
                glyph.initData(this, ttfIn, leftSideBearing, 0);
                glyph.getDescription().resolve();
            }
            finally
            {
                mCurrentlyConstructedGlyphStack.pop();
            }

            return glyph;
        }
        catch(IOException e)
        {
            // Every parse failure, including a cyclic reference, reaches callers as
            // PCLDataException.
            throw new PCLDataException("Invalid true-type glyph format.", e);
        }
    }

    private GlyphData makeEmptyGlyphData()
    {
        try (TTFDataStream ttfIn = new MemoryTTFDataStream(new ByteArrayInputStream(EMPTY_TTF_GLYPH_DATA)))
        {
            GlyphData glyph = new GlyphData();
            glyph.initData(this, ttfIn, 0, 0);
            glyph.getDescription().resolve();
            return glyph;
        }
        catch (IOException e)
        {
            // The input is fixed, so a failure here points to a code error, not bad font data.
            throw new IllegalStateException("Corrupted code.", e);
        }
    }


    // UNSUPPORTED METHODS

    @Override
    public void read(TrueTypeFont ttf, TTFDataStream data) throws IOException
    {
        throw makeInvalidCallException();
    }

    @Override
    public long getCheckSum()
    {
        throw makeInvalidCallException();
    }
    @Override
    public long getLength()
    {
        throw makeInvalidCallException();
    }

    @Override
    public long getOffset()
    {
        throw makeInvalidCallException();
    }

    @Override
    public String getTag()
    {
        throw makeInvalidCallException();
    }

    @Override
    public boolean getInitialized()
    {
        throw makeInvalidCallException();
    }

    @Override
    public GlyphData[] getGlyphs() throws IOException
    {
        throw makeInvalidCallException();
    }

    @Override
    public void setGlyphs(GlyphData[] glyphsValue)
    {
        throw makeInvalidCallException();
    }

    private IllegalStateException makeInvalidCallException()
    {
        // One message is shared by all methods this table does not support.
        return new IllegalStateException(String.format("Invalid call to %s.", PCLTTFGlyphTable.class.getSimpleName()));
    }
}
