/*
 * Reads and writes the Font CGCSGID triplet, whose four content bytes name a GCSGID and a code
 * page, and keeps only the Java charset derived from the code page. The raw constructor accepts
 * only GCSGID X'FFFF' and turns the code page into a charset through AFPCharsets.
 * makeRawTripletContent goes the other way, always writing X'FFFF' followed by the code page
 * looked up for mCharset. The copy and charset constructors do no checks.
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
 * Font Coded Graphic Character Set Global Identifier Triplet X'20'.
 * 
 * Content: 2 byte GCSGID (only X'FFFF' is supported), 2 byte code page
 */
public final class FontCGCSGIDTriplet extends AbstractParsedTriplet {
	
	/**
	 * The only state besides the triplet ID; equals, hashCode and the written code page all derive
	 * from it.
	 */
	public Charset mCharset;
	
	public FontCGCSGIDTriplet(final FontCGCSGIDTriplet t) {
		this(t.mCharset);
	}
	
	public FontCGCSGIDTriplet(final Charset charset) {
		// 32 is X'20', the triplet ID given in the class comment.
		super(32);
		
		mCharset = charset;
	}
	
	public FontCGCSGIDTriplet(final RawTriplet t) throws AFPException {
		super(32, t);
		
		// Exactly four bytes, two for the GCSGID and two for the code page; any other length is
		// rejected before either word is read.
		if (t.mContent.length != 4)
			throw new AFPDataException("Illegal Font CGCSGID triplet.");
		int gcsgid = ByteArrayUtil.getWord(t.mContent, 0);
		switch (gcsgid) {
		case 0:
			throw new AFPDataException("Illegal Font CGCSGID triplet, GCSGID==0 not allowed.");
		case 65535:
			// GCSGID X'FFFF': the charset is given by the code page alone
			int codepage = ByteArrayUtil.getWord(t.mContent, 2);
			mCharset = AFPCharsets.codepageToCharset(codepage);
			break;
		default:
			throw new AFPDataException("Unsupported GCSGID in Font CGCSGID triplet.");
		}
	}
	
	@Override
	protected byte[] makeRawTripletContent(final TripletContext context) throws AFPException {
		byte[] content = new byte[4];
		ByteArrayUtil.setWord(content, 0, 65535);
		ByteArrayUtil.setWord(content, 2, AFPCharsets.charsetToCodepage(mCharset));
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
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		FontCGCSGIDTriplet other = (FontCGCSGIDTriplet) obj;
		return Objects.equals(mCharset, other.mCharset);
	}
	
	@Override
	public String toString() {
		return "Font CGCSGID Triplet [" + mCharset + "]";
	}
}
