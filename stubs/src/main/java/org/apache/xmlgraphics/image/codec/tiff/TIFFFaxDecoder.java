package org.apache.xmlgraphics.image.codec.tiff;

/**
 * STAND-IN for the CCITT fax decoder of the modified XML Graphics Commons that the AFP image
 * painters were written against (public, with a {@link FaxData} abstraction for source and
 * destination). No public release of XML Graphics Commons has this class in that form (1.5 keeps
 * its decoder package-private, over plain byte arrays), and a G3/G4 decoder would outgrow all of
 * its callers, so this stand-in only lets the AFP painting code run: it carries the members that
 * the band decompressors call, and every decode call fails with an
 * {@link UnsupportedOperationException}, which the decompressors report as an AFP data error. IOCA
 * images compressed with G3, G4 or IBM MMR are therefore not painted.
 */
public class TIFFFaxDecoder
{
    /**
     * Growable byte sequence that a decoder reads compressed data from and writes scan lines to.
     */
    public interface FaxData
    {
        int length();

        void requireLength(int length);

        byte get(int index);

        void set(int index, byte value);
    }

    private final int mFillOrder;
    private final int mWidth;

    /**
     * @param fillOrder bit order of the compressed data (1: most significant bit first)
     * @param w width of a scan line in pixels
     */
    public TIFFFaxDecoder(int fillOrder, int w)
    {
        mFillOrder = fillOrder;
        mWidth = w;
    }

    public void decode2D(FaxData buffer, FaxData compData, int startX, int height, long tiffT4Options)
    {
        throw makeUnsupportedException("ITU-T T.4 (G3)");
    }

    public void decodeT6(FaxData buffer, FaxData compData, int startX, int height, long tiffT6Options)
    {
        throw makeUnsupportedException("ITU-T T.6 (G4 MMR)");
    }

    public void decodeIBMMMR(FaxData buffer, FaxData compData, int startX, int height)
    {
        throw makeUnsupportedException("IBM MMR");
    }

    private UnsupportedOperationException makeUnsupportedException(String algorithm)
    {
        return new UnsupportedOperationException(String.format(
                "%s decoding (fill order %s, width %s) is not available: TIFFFaxDecoder is a stand-in.",
                algorithm, mFillOrder, mWidth));
    }
}
