package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

/**
 * A parsed <b>Extension Font Triplet</b> representation.
 * <p>
 * This triplet specifies a graphic character set global identifier (GCSGID).
 */
public final class ExtensionFontTriplet extends AbstractParsedTriplet {
	public int mGCSGID;

	/**
	 * Copy constructor.
	 */
	public ExtensionFontTriplet(ExtensionFontTriplet triplet) {
		this(triplet.mGCSGID);
	}

	/**
	 * Trivial constructor
	 * 
	 * @param gcsgid
	 *            GCSGID value (unsigned WORD)
	 */
	public ExtensionFontTriplet(int gcsgid) {
		super(0x6D);

		mGCSGID = gcsgid;
	}

	/**
	 * Parsing constructor.
	 * 
	 * @param rawTriplet
	 *            triplet to be decoded
	 * @throws AFPException
	 *             if decoding fails
	 */
	public ExtensionFontTriplet(RawTriplet rawTriplet) throws AFPException {
		super(0x6D, rawTriplet);

		// The content is exactly one WORD holding the GCSGID.
		if (rawTriplet.mContent.length != 2) {
			throw new AFPDataException("Illegal Extension Font Triplet.");
		}

		mGCSGID = ByteArrayUtil.getWord(rawTriplet.mContent, 0);
	}

	@Override
	protected byte[] makeRawTripletContent(TripletContext context) throws AFPException {
		byte[] content = new byte[2];

		ByteArrayUtil.setWord(content, 0, mGCSGID);

		return content;
	}

	@Override
	public int hashCode() {
		final int prime = 31;

		// The hash uses only the GCSGID. That is consistent with equals, because equal triplets
		// have equal GCSGIDs.
		int result = prime * mGCSGID;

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

		ExtensionFontTriplet other = (ExtensionFontTriplet) obj;

		return mGCSGID == other.mGCSGID;
	}

	@Override
	public String toString() {
		// The GCSGID is shown as 4 hex digits. For example, 0x2B5 prints as X'02b5'.
		return String.format("Extension Font Triplet [GCSGID = X'%04x']", mGCSGID);
	}
}
