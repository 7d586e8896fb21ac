package de.dorrevia.fontbox.ttf;

import java.io.IOException;

import org.apache.fontbox.ttf.TrueTypeFont;

/**
 * This is the base class for all TrueType tables.
 */
public class TTFTable
{
    /**
     * checkSum, offset and length are unsigned 32-bit values in the font. Holding them as long
     * keeps values above 2^31 - 1 positive. The base initData reads nothing, so tables without
     * their own reader keep only these directory fields.
     */
    private String tag;
    /** A 32 bit integer. */
    private long checkSum;
    /** A 32 bit integer. */
    private long offset;
    /** A 32 bit integer. */
    private long length;

    /**
     * @return Returns the checkSum.
     */
    public long getCheckSum()
    {
        return checkSum;
    }
    /**
     * @param checkSumValue The checkSum to set.
     */
    public void setCheckSum( long checkSumValue )
    {
        this.checkSum = checkSumValue;
    }
    /**
     * @return Returns the length.
     */
    public long getLength()
    {
        return length;
    }
    /**
     * @param lengthValue The length to set.
     */
    public void setLength( long lengthValue )
    {
        this.length = lengthValue;
    }
    /**
     * @return Returns the offset.
     */
    public long getOffset()
    {
        // Byte position of the table from the start of the font file. GlyphTable adds loca offsets
        // to this value before seeking.
        return offset;
    }
    /**
     * @param offsetValue The offset to set.
     */
    public void setOffset( long offsetValue )
    {
        this.offset = offsetValue;
    }
    /**
     * @return Returns the tag.
     */
    public String getTag()
    {
        return tag;
    }
    /**
     * @param tagValue The tag to set.
     */
    public void setTag( String tagValue )
    {
        this.tag = tagValue;
    }

    /**
     * This will read the required data from the stream.
     *
     * @param ttf The font that is being read.
     * @param data The stream to read the data from.
     * @throws IOException If there is an error reading from the stream.
     */
    public void initData( TrueTypeFont ttf, TTFDataStream data ) throws IOException
    {
        //default to ignore
    }
}
