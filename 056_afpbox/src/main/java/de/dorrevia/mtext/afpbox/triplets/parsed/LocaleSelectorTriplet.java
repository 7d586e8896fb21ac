/*
 * Reads and writes the Locale Selector triplet (ID 140), which holds optional language, script,
 * region and variant codes as strings. The content is at least 34 bytes long. A flags byte at
 * offset 1 gives the language and region lengths in characters and has a bit that marks a script
 * code as present. Fixed slots at offsets 2, 10 and 18 hold those codes in UTF-16BE, and any bytes
 * from offset 34 onward form the variant. A null field means the code is absent, and
 * makeRawTripletContent rebuilds the flags from the string lengths.
 */
package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.common.AFPCharsets;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.util.Objects;

/**
 * This class represents the TRIPLET element of type 140 (Locale Selector).
 */
public final class LocaleSelectorTriplet extends AbstractParsedTriplet {

    /**
     * Null when the language length bits are zero; otherwise one to three characters.
     */
    public String mLanguageCode;
    public String mScriptCode;
    public String mRegionCode;
    public String mVariantCode;

    public LocaleSelectorTriplet(LocaleSelectorTriplet triplet) {
        this(triplet.mLanguageCode, triplet.mScriptCode, triplet.mRegionCode, triplet.mVariantCode);
    }

    /**
     * There is no null check here, because each code may be null to mark it absent when the
     * content is written.
     */
    public LocaleSelectorTriplet(String languageCode, String scriptCode, String regionCode, String variantCode) {
        super(140);
        mLanguageCode = languageCode;
        mScriptCode = scriptCode;
        mRegionCode = regionCode;
        mVariantCode = variantCode;
    }

    public LocaleSelectorTriplet(RawTriplet rawTriplet) throws AFPException {
        super(140, rawTriplet);

        if (rawTriplet.mContent.length < 34) {
            throw new AFPDataException("Illegal Locale Selector Triplet: Invalid length.");
        }

        int localeFlags = ByteArrayUtil.getByte(rawTriplet.mContent, 1);
        // Bits 4 to 6 of the flags hold the language code length. The mask allows 0 to 7, but only
        // 0 to 3 are accepted. For flags 0x2A the length is 2, so four bytes are read from offset
        // 2.
        int languageCodeLength = (localeFlags >>> 4) & 7;
        if (languageCodeLength > 3) {
            throw new AFPDataException("Illegal Locale Selector Triplet: Invalid language code length.");
        }
        mLanguageCode = languageCodeLength > 0
                ? ByteArrayUtil.getPaddedString(rawTriplet.mContent, 2, languageCodeLength * 2, AFPCharsets.UTF_16_BE)
                : null;

        // Bit 3 only signals that a script code is present. When it is set, the whole 8-byte slot
        // at offset 10 is read.
        boolean isScriptCode = (localeFlags & 8) != 0;
        mScriptCode = isScriptCode ? ByteArrayUtil.getPaddedString(rawTriplet.mContent, 10, 8, AFPCharsets.UTF_16_BE)
                : null;

        // Bits 0 to 2 give the region length. For flags 0x2A the length is 2, so four bytes are
        // read from offset 18.
        int regionCodeLength = (localeFlags & 7);
        if (regionCodeLength > 3) {
            throw new AFPDataException("Illegal Locale Selector Triplet: Invalid region code length.");
        }
        mRegionCode = regionCodeLength > 0
                ? ByteArrayUtil.getPaddedString(rawTriplet.mContent, 18, regionCodeLength * 2, AFPCharsets.UTF_16_BE)
                : null;

        // The variant code has no flag; it is present only when bytes follow the fixed part.
        mVariantCode = rawTriplet.mContent.length > 34
                ? ByteArrayUtil.getPaddedString(rawTriplet.mContent, 34, rawTriplet.mContent.length - 34,
                        AFPCharsets.UTF_16_BE)
                : null;
    }

    @Override
    public byte[] makeRawTripletContent(TripletContext context) throws AFPException {
        // String.length counts UTF-16 code units, and each unit encodes to exactly two bytes in
        // UTF-16BE, which is why every length below is doubled.
        int languageCodeLength = (mLanguageCode != null ? mLanguageCode.length() : 0);
        if (languageCodeLength > 3) {
            throw new AFPDataException("Illegal Locale Selector Triplet: Invalid language code length.");
        }
        boolean isScriptCode = mScriptCode != null;
        int regionCodeLength = (mRegionCode != null ? mRegionCode.length() : 0);
        if (regionCodeLength > 3) {
            throw new AFPDataException("Illegal Locale Selector Triplet: Invalid region code length.");
        }
        int variantCodeLength = (mVariantCode != null ? mVariantCode.length() : 0);

        // The fixed part is always 34 bytes, and a variant of n characters adds 2n bytes after it.
        byte[] rawContent = new byte[34 + variantCodeLength * 2];
        // For language "en", a present script code and region "US", the flags are (2 << 4) | 8 | 2
        // = 0x2A.
        int localeFlags = (languageCodeLength << 4) | (isScriptCode ? 8 : 0) | (regionCodeLength);
        ByteArrayUtil.setByte(rawContent, 1, localeFlags);

        if (mLanguageCode != null) {
            ByteArrayUtil.setPaddedString(rawContent, 2, languageCodeLength * 2, AFPCharsets.UTF_16_BE, mLanguageCode);
        }
        if (mScriptCode != null) {
            // The script code always goes into the fixed 8-byte slot, whatever its length, which
            // matches how the parser reads it.
            ByteArrayUtil.setPaddedString(rawContent, 10, 8, AFPCharsets.UTF_16_BE, mScriptCode);
        }
        if (mRegionCode != null) {
            ByteArrayUtil.setPaddedString(rawContent, 18, regionCodeLength * 2, AFPCharsets.UTF_16_BE, mRegionCode);
        }
        if (mVariantCode != null) {
            ByteArrayUtil.setPaddedString(rawContent, 34, variantCodeLength * 2, AFPCharsets.UTF_16_BE, mVariantCode);
        }

        return rawContent;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mLanguageCode, mScriptCode, mRegionCode, mVariantCode);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!super.equals(obj) || getClass() != obj.getClass()) {
            return false;
        }

        LocaleSelectorTriplet other = (LocaleSelectorTriplet) obj;

        return Objects.equals(mLanguageCode, other.mLanguageCode) &&
                Objects.equals(mScriptCode, other.mScriptCode) &&
                Objects.equals(mRegionCode, other.mRegionCode) &&
                Objects.equals(mVariantCode, other.mVariantCode);
    }

    @Override
    public String toString() {
        return "LocaleSelectorTriplet [languageCode=" + FormatUtil.formatString(mLanguageCode) + ", scriptCode="
                + FormatUtil.formatString(mScriptCode) + ", regionCode=" + FormatUtil.formatString(mRegionCode)
                + ", variantCode=" + FormatUtil.formatString(mVariantCode) + "]";
    }
}
