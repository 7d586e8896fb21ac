package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.util.Objects;

/**
 * Data class for Medium Orientation triplet (X'68').
 * 
 */
public final class MediumOrientationTriplet extends AbstractParsedTriplet {

	/**
	 * Type of medium orientation.
	 * 
	 */
	public static enum MediumOrientation {
		/**
		 * Portrait medium orientation.
		 * 
		 */
		PORTRAIT(0),
		/**
		 * Landscape medium orientation.
		 *  
		 */
		LANDSCAPE(0x01),
		/**
		 * Reverse portrait medium orientation.
		 *  
		 */
		REVERSE_PORTRAIT(0x02),
		/**
		 * Reverse landscape medium orientation.
		 *  
		 */
		REVERSE_LANDSCAPE(0x03),
		/**
		 * Portrait 90 degrees medium orientation.
		 *  
		 */
		PORTRAIT_90(0x04),
		/**
		 * Landscape 90 degrees medium orientation.
		 *  
		 */
		LANDSCAPE_90(0x05);

		/**
		 * Unique code or number of the orientation type.
		 * 
		 */
		public final int mCode;

		/**
		 * Each constant registers itself under its code while the enum initializes, so fromCode
		 * can map a parsed byte back to a constant. The codes must stay distinct.
		 */
		private MediumOrientation(int code) {
			mCode = code;
			EnumCodes.register(mCode, this);
		}

		/**
		 * Get MediumOrientation from code.
		 * 
		 * @param code the code of the medium orientation.
		 * @return the MediumOrientation instance.
		 * @throws AFPEnumException if a MediumOrientation with the given code does not exist.
		 */
		public static MediumOrientation fromCode(int code) throws AFPEnumException {
			return EnumCodes.getEnumInstance(code, MediumOrientation.class);
		}
	}

	/**
	 * Type of medium orientation.
	 * 
	 */
	public MediumOrientation mMediumOrientation;

	/**
	 * Copy constructor.
	 * 
	 * @param triplet the source triplet to be copied.
	 */
	public MediumOrientationTriplet(MediumOrientationTriplet triplet) {
		// Goes through the public constructor, so the copy gets the same null check as a new
		// triplet.
		this(triplet.mMediumOrientation);
	}	
	
	/**
	 * Construct Medium Orientation Triplet.
	 * 
	 * @param mediumOrientation the medium orientation, must not be <code>null</code>.
	 */
	public MediumOrientationTriplet(MediumOrientation mediumOrientation) {
		// Every constructor passes the triplet id 0x68 to the base class.
		super(0x68);

		if (mediumOrientation == null) {
			throw new IllegalArgumentException();
		}

		mMediumOrientation = mediumOrientation;
	}

	/**
	 * Construct instance from raw triplet.
	 * 
	 * @param rawTriplet the raw triplet data instance.
	 * @throws AFPException if parsing fails or raw triplet data is invalid.
	 */
	public MediumOrientationTriplet(RawTriplet rawTriplet) throws AFPException {
		super(0x68, rawTriplet);

		// The content is exactly one byte, the orientation code. Any other length is rejected
		// before the code is looked up.
		if (rawTriplet.mContent.length != 1) {
			throw new AFPDataException("Illegal Medium Orientation Triplet.");
		}

		// An unknown code throws AFPEnumException, so a parsed triplet never holds a null
		// orientation.
		mMediumOrientation = MediumOrientation.fromCode(ByteArrayUtil.getByte(rawTriplet.mContent, 0));
	}

	@Override
	protected byte[] makeRawTripletContent(TripletContext context) throws AFPException {
		byte[] content = new byte[1];
		// The cast loses nothing because every defined code lies between 0x00 and 0x05.
		content[0] = (byte) mMediumOrientation.mCode;
		return content;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((mMediumOrientation == null) ? 0 : mMediumOrientation.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// The exact class comparison means a subclass or another triplet type never compares
		// equal.
		if (super.equals(obj) && (getClass() == obj.getClass())) {
			MediumOrientationTriplet other = (MediumOrientationTriplet) obj;
			return Objects.equals(mMediumOrientation, other.mMediumOrientation);
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return String.format("Medium Orientation Triplet [%s]", mMediumOrientation);
	}
}
