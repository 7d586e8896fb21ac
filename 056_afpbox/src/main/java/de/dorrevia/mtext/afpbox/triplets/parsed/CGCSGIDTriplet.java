/*
 * Carries the character set that string triplets such as AttributeValueTriplet and CommentTriplet
 * are decoded and encoded with through a shared TripletContext. Parsing reads two words. When the
 * first word (GCSGID) is 0x0000, the second is treated as a CCSID; when it is 0xFFFF, the second
 * is treated as a code page. In both cases AFPCharsets maps it to a Charset. applyToTripletContext
 * copies that charset into the context, which later string triplets then read.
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
 * Represents a CGCSGID triplet.
 */
public final class CGCSGIDTriplet extends AbstractParsedTriplet {
	/**
	 * The default character set.
	 */
	public Charset mCharset;

	public CGCSGIDTriplet(CGCSGIDTriplet triplet) {
		this(triplet.mCharset);
	}

	public CGCSGIDTriplet(RawTriplet rawTriplet) throws AFPException {
		super(1, rawTriplet);
		// Content must be exactly 4 bytes, one GCSGID word and one CCSID or code-page word.
		if (rawTriplet.mContent.length != 4) {
			throw new AFPDataException("Illegal CGCSGID triplet.");
		}

		int gcsgid = ByteArrayUtil.getWord(rawTriplet.mContent, 0);

		if (gcsgid == 0x0000) {
			int ccsid = ByteArrayUtil.getWord(rawTriplet.mContent, 2);
			mCharset = AFPCharsets.ccsidToCharset(ccsid);
		} else if (gcsgid == 0xffff) {
			int codepage = ByteArrayUtil.getWord(rawTriplet.mContent, 2);
			mCharset = AFPCharsets.codepageToCharset(codepage);
		} else {
			throw new AFPDataException("Unsupported GCSGID in CGCSGID triplet.");
		}
	}

	/**
	 * Public constructor with default character set (IBM 500).
	 */
	public CGCSGIDTriplet() {
		super(1);
		mCharset = AFPCharsets.IBM_500;
	}

	/**
	 * Public constructor with character set.
	 *
	 * @param charset
	 * 		The character set the following contents are encoded in.
	 */
	public CGCSGIDTriplet(Charset charset) {
		super(1);
		mCharset = charset;
	}

	@Override
	public void applyToTripletContext(TripletContext context) {
		// Overwrites the context charset, so triplets that use this context afterwards decode and
		// encode with the new value.
		context.mCharset = mCharset;
	}


	@Override
	protected byte[] makeRawTripletContent(TripletContext context) throws AFPException {
		byte[] content = new byte[4];
		// Writing always uses the CCSID form, GCSGID 0 followed by the CCSID of mCharset. A
		// triplet parsed from the 0xFFFF code-page form is therefore written back in the 0x0000
		// form.
		ByteArrayUtil.setWord(content, 0, 0);
		ByteArrayUtil.setWord(content, 2, AFPCharsets.charsetToCCSID(mCharset));
		return content;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + Objects.hash(mCharset);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!super.equals(obj) || getClass() != obj.getClass()) {
			return false;
		}

		CGCSGIDTriplet other = (CGCSGIDTriplet)obj;
		return Objects.equals(mCharset, other.mCharset);
	}

	@Override
	public String toString() {
		return "CGCSGID Triplet [" + mCharset + "]";
	}
}
