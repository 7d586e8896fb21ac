package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

/**
 * ExtensionFontTriplet has the type ID = 109d (X'6D').
 * 
 * The Extension Font triplet (X'6D') holds the GCSGID of a font.
 */
public final class ExtensionFontTriplet extends AbstractParsedTriplet {

    /** the GCSGID of the font. */
    public int mGCSGID;

    /**
     * Copy constructor.
     * 
     * @param other
     *            the ExtensionFontTriplet to copy; must not be null
     */
    public ExtensionFontTriplet(ExtensionFontTriplet other) {
        this(other.mGCSGID);
    }

    /**
     * Creates a new ExtensionFontTriplet with the given GCSGID.
     * 
     * @param gcsgid
     *            the GCSGID of the font
     */
    public ExtensionFontTriplet(int gcsgid) {
        super(0x6d);
        mGCSGID = gcsgid;
    }

    /**
     * Create a new ExtensionFontTriplet from a given RawTriplet.
     * 
     * @param rawTriplet
     *            the raw triplet to create the new triplet from
     * @throws AFPException
     *             if the raw triplet is not valid ExtensionFontTriplet
     */
    public ExtensionFontTriplet(RawTriplet rawTriplet) throws AFPException {
        super(0x6d, rawTriplet);
        // The content must be exactly two bytes, and they hold the GCSGID.
        if (rawTriplet.mContent.length != 2)
            throw new AFPDataException("Illegal Extension Font Triplet.");

        mGCSGID = ByteArrayUtil.getWord(rawTriplet.mContent, 0);
    }

    @Override
    protected byte[] makeRawTripletContent(TripletContext context) throws AFPException {
        byte[] content = new byte[2];
        // Only two bytes are reserved, so only a GCSGID of 0xffff or less fits into the written
        // content.
        ByteArrayUtil.setWord(content, 0, mGCSGID);

        return content;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Only the GCSGID is hashed. Equal triplets share that value, so their hashes agree with
        // equals.
        return prime * mGCSGID;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        // Both objects must be exactly the same class and must match in the base class before the
        // GCSGID is compared.
        if (super.equals(obj) && getClass() == obj.getClass()) {
            ExtensionFontTriplet other = (ExtensionFontTriplet) obj;
            return (mGCSGID == other.mGCSGID);
        } else
            return false;
    }

    @Override
    public String toString() {
        // The GCSGID is printed with at least four hex digits, so 0x1F4 shows as X'01f4'.
        return String.format("Extension Font Triplet [GCSGID = X'%04x']", mGCSGID);
    }
}
