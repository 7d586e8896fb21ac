package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.util.Objects;

/**
 * Data class for Object Container Presentation Space Size triplet (X'9c').
 * 
 */
public final class ObjectContainerPresentationSpaceSizeTriplet extends AbstractParsedTriplet {

	/**
	 * PDF size parameter to use for a PDF object.
	 * 
	 */
	public static enum PDFSize {
		/**
		 * MediaBox
		 * 
		 */
		MEDIA_BOX(0x01),
		
		/**
		 * CropBox
		 * 
		 */
		CROP_BOX(0x02),
		
		/**
		 * BleedBox
		 * 
		 */
		BLEED_BOX(0x03),
		
		/**
		 * TrimBox
		 * 
		 */
		TRIM_BOX(0x04),
		
		/**
		 * ArtBox
		 * 
		 */
		ART_BOX(0x05);
		
		/**
		 * Unique code of the PDF size parameter.
		 * 
		 */
		public final int mCode;

		/**
		 * Registers each constant under its code so fromCode can look it up.
		 */
		private PDFSize(int code) {
			mCode = code;
			EnumCodes.register(mCode, this);
		}

		/**
		 * Get PDFSize from code.
		 * 
		 * @param code the code of the PDF size parameter.
		 * @return the PDFSize instance.
		 * @throws AFPEnumException if a PDFSize with the given code does not exist.
		 */
		public static PDFSize fromCode(int code) throws AFPEnumException {
			return EnumCodes.getEnumInstance(code, PDFSize.class);
		}
	}
	
	/**
	 * PDF size parameter to use for a PDF object.
	 * 
	 */
	public PDFSize mPDFSize;

	/**
	 * Copy constructor.
	 * 
	 * @param triplet the triplet to be copied.
	 */
	public ObjectContainerPresentationSpaceSizeTriplet(ObjectContainerPresentationSpaceSizeTriplet triplet) {
		// Goes through the public constructor, so the copy gets the same null check.
		this(triplet.mPDFSize);
	}	
	
	/**
	 * Construct Object Container Presentation Space Size Triplet.
	 * 
	 * @param pdfSize the PDF size parameter to use for a PDF object.
	 * 
	 */
	public ObjectContainerPresentationSpaceSizeTriplet(PDFSize pdfSize) {
		super(0x9c);

		if (pdfSize == null) {
			throw new IllegalArgumentException();
		}

		mPDFSize = pdfSize;
	}
	
	/**
	 * Construct instance from raw triplet.
	 * 
	 * @param rawTriplet the raw triplet data instance.
	 * @throws AFPException if parsing fails or raw triplet data is invalid.
	 */
	public ObjectContainerPresentationSpaceSizeTriplet(RawTriplet rawTriplet) throws AFPException {
		super(0x9c, rawTriplet);

		// The content is three bytes, and only byte 2 carries the PDF size code. Bytes 0 and 1 are
		// not checked when parsing.
		if (rawTriplet.mContent.length != 3) {
			throw new AFPDataException("Illegal Object Container Presentation Space Size Triplet.");
		}

		// load parameters.
		mPDFSize = PDFSize.fromCode(ByteArrayUtil.getByte(rawTriplet.mContent, 2));
	}

	@Override
	protected byte[] makeRawTripletContent(TripletContext context) throws AFPException {
		byte[] content = new byte[3];
		// Bytes 0 and 1 stay zero from array creation.
		content[2] = (byte) mPDFSize.mCode;
		return content;
	}

	@Override
	public int hashCode() {
		// Hashes only the PDF size, the one field equals compares here.
		return Objects.hash(mPDFSize);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (super.equals(obj) && (getClass() == obj.getClass())) {
			ObjectContainerPresentationSpaceSizeTriplet other = (ObjectContainerPresentationSpaceSizeTriplet) obj;
			return Objects.equals(mPDFSize, other.mPDFSize);
		} else {
			return false;
		}
	}
	
	@Override
	public String toString() {
		return String.format("Object Container Presentation Space Size Triplet [%s]", mPDFSize); //$NON-NLS-1$
	}
}
