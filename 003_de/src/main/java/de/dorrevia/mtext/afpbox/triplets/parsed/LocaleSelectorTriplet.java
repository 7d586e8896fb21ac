/*
 * Converts the Locale Selector triplet between its fixed-offset UTF-16BE layout and four string
 * fields for the language, script, region and variant codes. The raw constructor decodes the flag
 * byte at offset 1 into a language length, a script-present bit and a region length, then reads
 * each code at its offset and leaves absent codes null. makeRawTripletContent derives the same
 * flag byte from the string lengths and writes each present code back. Lengths are counted in
 * characters, so each is doubled to get a byte count.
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
 * Locale Selector Triplet X'8C'.
 * 
 * Content: byte 1 holds the flags (bits 4-6 language code length, bit 3 script code present, bits 0-2 region code
 * length, lengths in characters). The language code starts at byte 2, the script code at byte 10 (8 bytes), the region
 * code at byte 18 and the variant code at byte 34 up to the end. All codes are encoded in UTF-16BE.
 */
public final class LocaleSelectorTriplet extends AbstractParsedTriplet {
	
	public String mLanguageCode;
	public String mScriptCode;
	public String mRegionCode;
	public String mVariantCode;
	
	public LocaleSelectorTriplet(final LocaleSelectorTriplet t) {
		this(t.mLanguageCode, t.mScriptCode, t.mRegionCode, t.mVariantCode);
	}
	
	public LocaleSelectorTriplet(final String languageCode, final String scriptCode,
		final String regionCode, final String variantCode) {
		super(140);
		
		mLanguageCode = languageCode;
		mScriptCode = scriptCode;
		mRegionCode = regionCode;
		mVariantCode = variantCode;
	}
	
	public LocaleSelectorTriplet(final RawTriplet t) throws AFPException {
		super(140, t);

		// The fixed part ends at byte 34, where the variant code starts; anything beyond that is
		// the variant.
		if (t.mContent.length < 34)
			throw new AFPDataException("Illegal Locale Selector Triplet: Invalid length.");
		final int localeFlags = ByteArrayUtil.getByte(t.mContent, 1);
		// Three bits allow 0 to 7, but only up to 3 characters are accepted; e.g. flags X'2A' give
		// language length 2, the script bit set and region length 2.
		final int languageLength = (localeFlags >>> 4) & 7;
		if (languageLength > 3)
			throw new AFPDataException(
				"Illegal Locale Selector Triplet: Invalid language code length.");
		// Two characters at offset 2 take bytes 2 to 5; a length of 0 gives null.
		mLanguageCode =
			(languageLength > 0 ? ByteArrayUtil.getPaddedString(t.mContent, 2, languageLength * 2,
				AFPCharsets.UTF_16_BE) : null);

		boolean hasScript = (localeFlags & 8) != 0;
		mScriptCode =
			(hasScript ? ByteArrayUtil.getPaddedString(t.mContent, 10, 8, AFPCharsets.UTF_16_BE) : null);

		final int regionLength = localeFlags & 7;
		if (regionLength > 3)
			throw new AFPDataException(
				"Illegal Locale Selector Triplet: Invalid region code length.");
		mRegionCode =
			(regionLength > 0 ? ByteArrayUtil.getPaddedString(t.mContent, 18, regionLength * 2,
				AFPCharsets.UTF_16_BE) : null);

		// The variant has no length field; it is read from every byte from offset 34 to the end.
		mVariantCode =
			ByteArrayUtil.getPaddedString(t.mContent, 34, t.mContent.length - 34,
				AFPCharsets.UTF_16_BE);
	}
	
	@Override
	public byte[] makeRawTripletContent(final TripletContext context) throws AFPException {
		// Checked again here because the fields are public and can be set without checks; the
		// parser would reject a length above 3 when reading the bytes back.
		final int languageLength =
			(mLanguageCode != null ? mLanguageCode.length() : 0);
		if (languageLength > 3)
			throw new AFPDataException(
				"Illegal Locale Selector Triplet: Invalid language code length.");
		
		boolean hasScript = mScriptCode != null;
		
		final int regionLength = (mRegionCode != null ? mRegionCode.length() : 0);
		if (regionLength > 3)
			throw new AFPDataException(
				"Illegal Locale Selector Triplet: Invalid region code length.");
		
		final int variantLength = (mVariantCode != null ? mVariantCode.length() : 0);
		// 34 fixed bytes plus two per variant character, so the variant "POSIX" gives 44 bytes;
		// byte 0 is left zero.
		byte[] rawContent = new byte[34 + variantLength * 2];
		
		// E.g. language "de", a script, and region "DE" give (2 << 4) | 8 | 2 = X'2A'.
		int localeFlags = (languageLength << 4) | (hasScript ? 8 : 0) | regionLength;
		ByteArrayUtil.setByte(rawContent, 1, localeFlags);
		
		if (mLanguageCode != null) {
			ByteArrayUtil.setPaddedString(rawContent, 2, languageLength * 2, AFPCharsets.UTF_16_BE,
				mLanguageCode);
		}
		
		if (mScriptCode != null) {
			// The script always fills 8 bytes, the four characters that the parser reads back.
			ByteArrayUtil.setPaddedString(rawContent, 10, 8, AFPCharsets.UTF_16_BE, mScriptCode);
		}
		
		if (mRegionCode != null) {
			ByteArrayUtil.setPaddedString(rawContent, 18, regionLength * 2, AFPCharsets.UTF_16_BE,
				mRegionCode);
		}
		
		if (mVariantCode != null) {
			ByteArrayUtil.setPaddedString(rawContent, 34, variantLength * 2, AFPCharsets.UTF_16_BE,
				mVariantCode);
		}
		
		return rawContent;
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(mLanguageCode, mScriptCode, mRegionCode, mVariantCode);
	}
	
	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		LocaleSelectorTriplet other = (LocaleSelectorTriplet) obj;
		return Objects.equals(mLanguageCode, other.mLanguageCode)
			&& Objects.equals(mScriptCode, other.mScriptCode)
			&& Objects.equals(mRegionCode, other.mRegionCode)
			&& Objects.equals(mVariantCode, other.mVariantCode);
	}
	
	@Override
	public String toString() {
		return "LocaleSelectorTriplet [languageCode=" + FormatUtil.formatString(mLanguageCode)
			+ ", scriptCode=" + FormatUtil.formatString(mScriptCode) + ", regionCode="
			+ FormatUtil.formatString(mRegionCode) + ", variantCode="
			+ FormatUtil.formatString(mVariantCode) + "]";
	}
}
