package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;
import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.util.Arrays;
import java.util.Objects;

/**
 * Data class for Object Classification triplet (X'10').
 * 
 */
public final class ObjectClassificationTriplet extends AbstractParsedTriplet {

	/**
	 * Object class.
	 * 
	 */
	public static enum ObjectClass {
		/**
		 * Time-invariant paginated presentation object.
		 * 
		 */
		TIME_INVARIANT_PAGINATED_PRESENTATION(0x01),
		
		/**
		 * Time-variant presentation object.
		 * 
		 */
		TIME_VARIANT_PRESENTATION_OBJECT(0x10),
		
		/**
		 * Executable program.
		 * 
		 */
		EXECUTABLE_PROGRAM(0x20),
		
		/**
		 * Setup file.
		 * 
		 */
		SETUP_FILE(0x30),
		
		/**
		 * Secondary resource.
		 * 
		 */
		SECONDARY_RESOURCE(0x40),
		
		/**
		 * Data object font.
		 * 
		 */
		DATA_OBJECT_FONT(0x41);
		
		/**
		 * Unique code or number of the object class.
		 * 
		 */
		public final int mCode;

		/**
		 * Registers each constant under its code so fromCode can look it up.
		 */
		private ObjectClass(int code) {
			mCode = code;
			EnumCodes.register(mCode, this);
		}

		/**
		 * Get ObjectClass from code.
		 * 
		 * @param code the code of the object class.
		 * @return the ObjectClass instance.
		 * @throws AFPEnumException if a ObjectClass with the given code does not exist.
		 */
		public static ObjectClass fromCode(int code) throws AFPEnumException {
			return EnumCodes.getEnumInstance(code, ObjectClass.class);
		}
	}
	
	/**
	 * Object class.
	 * 
	 */
	public ObjectClass mObjectClass;
	
	/**
	 * Structure flags (16 bits).
	 * 
	 */
	public int mStructFlags;
	
	/**
	 * Registered object id.
	 * 
	 */
	public byte[] mRegisteredObjectID;

	/**
	 * Object type name, or <code>null</code> if not set.
	 * NOTE: Optional but *must* be present if mObjectLevel or mCompanyName is not <code>null</code>. 
	 * 
	 */
	public String mObjectTypeName;
	
	/**
	 * Object level, or <code>null</code> if not set.
	 * NOTE: Optional but *must* be present if mCompanyName is not <code>null</code>. 
	 * 
	 */
	public String mObjectLevel;
	
	/**
	 * Company name, or <code>null</code> if not set.
	 * NOTE: Optional. 
	 * 
	 */
	public String mCompanyName;

	/**
	 * Copy constructor.
	 * 
	 * @param triplet the triplet to be copied.
	 */
	public ObjectClassificationTriplet(ObjectClassificationTriplet triplet) {
		// Passes the ID array reference through, so the copy and the source share one array.
		this(triplet.mObjectClass, triplet.mStructFlags, triplet.mRegisteredObjectID, 
				triplet.mObjectTypeName, triplet.mObjectLevel, triplet.mCompanyName);
	}	
	
	/**
	 * Construct Object Classification Triplet.
	 * 
	 * @param objectClass The classification for the object, must not be <code>null</code>.
	 * @param structFlags The structure flags.
	 * @param registeredObjectID Identifier for a registered object.
	 * @param objectTypeName Name of the object type, or <code>null</code> if not set.
	 * @param objectLevel Creation-level identifier for the object, or <code>null</code> if not set.
	 * @param companyName Name of the company that created the object, or <code>null</code> if not set.
	 * 
	 */
	public ObjectClassificationTriplet(ObjectClass objectClass, int structFlags, byte[] registeredObjectID, 
			String objectTypeName, String objectLevel, String companyName) {
		super(0x10);
		
		if (objectClass == null) {
			throw new IllegalArgumentException();
		}
		
		mObjectClass = objectClass;
		mStructFlags = structFlags;
		// The array is stored as given. Later changes to the caller's array show up in this
		// triplet.
		mRegisteredObjectID = registeredObjectID;

		mObjectTypeName = objectTypeName;
		mObjectLevel = objectLevel;
		mCompanyName = companyName;
	}

	/**
	 * Construct instance from raw triplet.
	 * 
	 * @param rawTriplet the raw triplet data instance.
	 * @param tripletContext the triplet context to be used.
	 * @throws AFPException if parsing fails or raw triplet data is invalid.
	 */
	public ObjectClassificationTriplet(RawTriplet rawTriplet, TripletContext tripletContext) throws AFPException {
		super(0x10, rawTriplet);

		// 22 bytes end after the registered object ID. 94 bytes is the full layout with all three
		// names.
		if (rawTriplet.mContent.length < 22 || rawTriplet.mContent.length > 94) {
			throw new AFPDataException("Illegal Object Classification triplet.");
		}

		// Byte 0 and the word at bytes 2-3 are reserved and must be zero.
		if (ByteArrayUtil.getByte(rawTriplet.mContent, 0) != 0 || ByteArrayUtil.getWord(rawTriplet.mContent, 2) != 0) {
			throw new AFPDataException("Illegal Object Classification triplet, reserved bytes must be zero.");
		}
		
		// load parameters.
		mObjectClass = ObjectClass.fromCode(ByteArrayUtil.getByte(rawTriplet.mContent, 1));
		
		// The 16-bit structure flags sit at bytes 4-5.
		mStructFlags = ByteArrayUtil.getWord(rawTriplet.mContent, 4);
		
		// 16-byte registered object ID at bytes 6-21, padded with zero bytes.
		mRegisteredObjectID = ByteArrayUtil.getPaddedBytes(rawTriplet.mContent, 6, 16, (byte)0);
		
		// Names sit at 22 (32 bytes), 54 (8 bytes) and 62 (32 bytes), decoded with the context
		// charset.
		mObjectTypeName = ByteArrayUtil.getPaddedString(rawTriplet.mContent, 22, 32, tripletContext.mCharset);
		mObjectLevel = ByteArrayUtil.getPaddedString(rawTriplet.mContent, 54, 8, tripletContext.mCharset);
		mCompanyName = ByteArrayUtil.getPaddedString(rawTriplet.mContent, 62, 32, tripletContext.mCharset);
	}

	@Override
	protected byte[] makeRawTripletContent(TripletContext context) throws AFPException {
		// The length runs to the last name that is set: 22 with no names, 54 for the type name, 62
		// up to the object level, and 94 with the company name. Setting a later name makes every
		// earlier slot get written, which is why the field notes require the earlier names.
		int length = 22;
		if (mCompanyName != null) {
			length = 94;
		} else if (mObjectLevel != null) {
			length = 62;
		} else if (mObjectTypeName != null) {
			length = 54;
		}
		
		// The zero-filled array keeps reserved bytes 0, 2 and 3 at zero, which the parsing
		// constructor requires.
		byte[] content = new byte[length];
		ByteArrayUtil.setByte(content, 1, mObjectClass.mCode);
		
		ByteArrayUtil.setWord(content, 4, mStructFlags);
		
		// Pads the ID to 16 bytes with zero bytes.
		ByteArrayUtil.setPaddedBytes(content, 6, 16, new byte[] {0}, mRegisteredObjectID);
		
		// Each name is written only when the chosen length reaches its slot.
		if (length >= 54) {
			ByteArrayUtil.setPaddedString(content, 22, 32, context.mCharset, mObjectTypeName);
		}
		
		if (length >= 62) {
			ByteArrayUtil.setPaddedString(content, 54, 8, context.mCharset, mObjectLevel);
		}
		
		if (length >= 94) {
			ByteArrayUtil.setPaddedString(content, 62, 32, context.mCharset, mCompanyName);
		}
		
		return content;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((mCompanyName == null) ? 0 : mCompanyName.hashCode());
		result = prime * result + ((mObjectClass == null) ? 0 : mObjectClass.hashCode());
		result = prime * result + ((mObjectLevel == null) ? 0 : mObjectLevel.hashCode());
		result = prime * result + ((mObjectTypeName == null) ? 0 : mObjectTypeName.hashCode());
		// Arrays.hashCode hashes by content, matching the Arrays.equals used in equals.
		result = prime * result + Arrays.hashCode(mRegisteredObjectID);
		result = prime * result + mStructFlags;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (super.equals(obj) && (getClass() == obj.getClass())) {
			ObjectClassificationTriplet other = (ObjectClassificationTriplet) obj;
			return Objects.equals(mObjectClass, other.mObjectClass)
					&& mStructFlags == other.mStructFlags
					&& Arrays.equals(mRegisteredObjectID, other.mRegisteredObjectID)
					&& Objects.equals(mObjectTypeName, other.mObjectTypeName)
					&& Objects.equals(mObjectLevel, other.mObjectLevel)
					&& Objects.equals(mCompanyName, other.mCompanyName);
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("Object Classification Triplet [");
		stringBuilder.append(mObjectClass);
		stringBuilder.append(", structFlags="); 
		// Prints the flags as four hex digits. For example, 0x0100 prints X'0100'.
		stringBuilder.append(String.format("X'%04x'", mStructFlags));
		stringBuilder.append(", registeredOID='");
		stringBuilder.append(HexDataUtil.bytesToHexContinuous(mRegisteredObjectID, 16));
		stringBuilder.append('\'');
		if (mObjectTypeName != null) {
			stringBuilder.append(", objectTypeName='");
			stringBuilder.append(mObjectTypeName);
			stringBuilder.append('\'');
		}
		if (mObjectLevel != null) {
			stringBuilder.append(", objectLevel='");
			stringBuilder.append(mObjectLevel);
			stringBuilder.append('\'');
		}
		if (mCompanyName != null) {
			stringBuilder.append(", companyTypeName='");
			stringBuilder.append(mCompanyName);
			stringBuilder.append('\'');
		}
		stringBuilder.append("]");
		return stringBuilder.toString();
	}	
}
