/*
 * Holds a text attribute value for triplet ID 0x36 and converts it to and from raw triplet bytes.
 * The content is a two-byte reserved word of zero followed by the text. Both parsing and writing
 * use the charset held by the TripletContext. CGCSGIDTriplet.applyToTripletContext sets that
 * charset, so the same bytes can decode to different text under a different context.
 */
package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.util.Objects;

/**
 * Represents an attribute value triplet.
 */
public final class AttributeValueTriplet extends AbstractParsedTriplet {

	public String mAttributeValue;

	public AttributeValueTriplet(AttributeValueTriplet triplet) {
		this(triplet.mAttributeValue);
	}

	public AttributeValueTriplet(String attributeValue) {
		super(0x36);
		mAttributeValue = attributeValue;
	}

	/**
	 * Construct a new Triplet from a {@link RawTriplet}.
	 *
	 * @param rawTriplet
	 * 		The RawTriplet to parse.
	 * @param context
	 * 		The TripletContext.
	 * @throws AFPException
	 * 		If the RawTriplet's content is illegal.
	 */
	public AttributeValueTriplet(RawTriplet rawTriplet, TripletContext context) throws AFPException {
		super(0x36, rawTriplet);
		int contentLength = rawTriplet.mContent.length;
		// Two bytes are the minimum because they hold the reserved word; content of exactly 2
		// bytes gives an empty string.
		if (contentLength < 2) {
			throw new AFPDataException("Illegal Attribute Value Triplet.");
		}
		// Bytes 0 and 1 are read as one word, and any nonzero value there is rejected.
		if (ByteArrayUtil.getWord(rawTriplet.mContent, 0) != 0) {
			throw new AFPDataException("Illegal Attribute Value Triplet: Reserved bytes should be zero.");
		}
		// Skips the 2 reserved bytes; for example, 5 content bytes decode bytes 2 to 4 as 3 bytes
		// of text.
		mAttributeValue = new String(rawTriplet.mContent, 2, contentLength - 2, context.mCharset);
	}

	@Override
	public byte[] makeRawTripletContent(TripletContext context) throws AFPException {
		// The zero-filled two-byte array supplies the reserved word that the parsing constructor
		// requires to be zero.
		return ByteArrayUtil.concat(new byte[2], mAttributeValue.getBytes(context.mCharset));
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + Objects.hash(mAttributeValue);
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

		AttributeValueTriplet other = (AttributeValueTriplet)obj;
		return Objects.equals(mAttributeValue, other.mAttributeValue);
	}

	@Override
	public String toString() {
		return "Attribute Value Triplet ['" + mAttributeValue + "']";
	}
}
