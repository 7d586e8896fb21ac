/*
 * Reads and writes a four-byte triplet content holding a GCSGID word followed by a code-page word,
 * and keeps only the code page, as a Java Charset. Parsing accepts only a GCSGID of 0xFFFF and
 * converts the code page through AFPCharsets. Writing always emits 0xFFFF followed by the code
 * page of the stored Charset, so both directions handle the same single form.
 */
package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.common.AFPCharsets;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.nio.charset.Charset;
import java.util.Objects;

/**
 * Implementation of a &apos;Font CGCSGID&apos; triplet.
 */
public final class FontCGCSGIDTriplet extends AbstractParsedTriplet {
    //==[ Instance fields ]============================================================================================

    public Charset mCharset;
    //==[ Constructors ]===============================================================================================

    public FontCGCSGIDTriplet(final FontCGCSGIDTriplet triplet) {
        // The copy shares the same Charset object, which is enough here because the field holds
        // one reference and no array.
        this(triplet.mCharset);
    }

    public FontCGCSGIDTriplet(final Charset charset) {
        // No null check is made here; a null charset is only passed on to AFPCharsets when the
        // content is written.
        super(32);
        this.mCharset = charset;
    }

    public FontCGCSGIDTriplet(final RawTriplet rawTriplet) throws AFPException {
        super(32, rawTriplet);
        // Exactly four bytes are required: two for the GCSGID and two for the code page.
        if (rawTriplet.mContent.length != 4) {
            throw new AFPDataException("Illegal Font CGCSGID triplet.");
        }
        final int gcsgid = ByteArrayUtil.getWord(rawTriplet.mContent, 0);
        // Zero gets its own error message, separate from the other values the else branch rejects
        // as unsupported.
        if (gcsgid == 0) {
            throw new AFPDataException("Illegal Font CGCSGID triplet, GCSGID==0 not allowed.");
        }
        if (gcsgid == 0xFFFF) {
            final int codepage = ByteArrayUtil.getWord(rawTriplet.mContent, 2);
            // Only the 0xFFFF form has its code page read; the codepage word of any other form is
            // never examined.
            this.mCharset = AFPCharsets.codepageToCharset(codepage);
        }
        else {
            throw new AFPDataException("Unsupported GCSGID in Font CGCSGID triplet.");
        }
    }

    @Override
    protected byte[] makeRawTripletContent(final TripletContext context) throws AFPException {
        final byte[] content = new byte[4];
        // GCSGID X'FFFF' marks that only the code page is given
        ByteArrayUtil.setWord(content, 0, 0xFFFF);
        ByteArrayUtil.setWord(content, 2, AFPCharsets.charsetToCodepage(this.mCharset));
        return content;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // The superclass hash is mixed in, so triplets with equal charsets but different
        // superclass state hash differently.
        result = prime * result + Objects.hash(this.mCharset);
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj) || (getClass() != obj.getClass())) {
            return false;
        }
        final FontCGCSGIDTriplet other = (FontCGCSGIDTriplet) obj;
        return Objects.equals(this.mCharset, other.mCharset);
    }

    @Override
    public String toString() {
        return "Font CGCSGID Triplet [" + this.mCharset + "]";
    }

}
