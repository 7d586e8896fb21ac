/*
 * Models a triplet that names the PDF page box that gives an object container's presentation space
 * size. The raw content is 3 bytes long and only byte 2 carries a value, the PDFSize code; parsing
 * reads that byte alone, and writing leaves bytes 0 and 1 at zero.
 */
package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.util.Objects;

/**
 * Object Container Presentation Space Size Triplet
 */
public final class ObjectContainerPresentationSpaceSizeTriplet extends AbstractParsedTriplet {

	public enum PDFSize {
		MEDIA_BOX(0x01),
		CROP_BOX(0x02),
		BLEED_BOX(0x03),
		TRIM_BOX(0x04),
		ART_BOX(0x05);

		public final int mCode;

		private PDFSize(int code) {
			mCode = code;
			// Registration lets fromCode turn the byte at offset 2 back into a constant.
			EnumCodes.register(mCode, this);
		}

		public static PDFSize fromCode(int code) throws AFPEnumException {
			return EnumCodes.getEnumInstance(code, PDFSize.class);
		}
	}

	public PDFSize mPDFSize;

	public ObjectContainerPresentationSpaceSizeTriplet(ObjectContainerPresentationSpaceSizeTriplet triplet) {
		this(triplet.mPDFSize);
	}

	public ObjectContainerPresentationSpaceSizeTriplet(PDFSize pdfSize) {
		super(156);
		if (pdfSize == null) {
			throw new IllegalArgumentException();
		}
		mPDFSize = pdfSize;
	}

	public ObjectContainerPresentationSpaceSizeTriplet(RawTriplet rawTriplet) throws AFPException {
		super(156, rawTriplet);

		// The content must be exactly 3 bytes; bytes 0 and 1 are not checked and are dropped when
		// parsing.
		if (rawTriplet.mContent.length != 3) {
			throw new AFPDataException("Illegal Object Container Presentation Space Size Triplet.");
		}
		mPDFSize = PDFSize.fromCode(ByteArrayUtil.getByte(rawTriplet.mContent, 2));
	}

	@Override
	protected byte[] makeRawTripletContent(TripletContext context) throws AFPException {
		byte[] dst = new byte[3];
		dst[2] = (byte) mPDFSize.mCode;
		return dst;
	}

	@Override
	public int hashCode() {
		// This hash leaves out the base class hash, but it stays consistent with equals because
		// equal triplets also have equal mPDFSize.
		return Objects.hash(mPDFSize);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj) || getClass() != obj.getClass()) {
			return false;
		}
		ObjectContainerPresentationSpaceSizeTriplet other = (ObjectContainerPresentationSpaceSizeTriplet) obj;
		return Objects.equals(mPDFSize, other.mPDFSize);
	}

	@Override
	public String toString() {
		return String.format("Object Container Presentation Space Size Triplet [%s]", mPDFSize);
	}
}
