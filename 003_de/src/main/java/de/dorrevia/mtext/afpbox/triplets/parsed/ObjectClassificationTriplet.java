/*
 * Models the object classification triplet and converts it between fields and a raw content of 22
 * to 94 bytes. Parsing checks the length and the reserved bytes, then reads the class code, the
 * structure flags, a 16-byte registered object ID and up to three fixed-width strings decoded with
 * the context charset. Writing sets the content length from the last non-null string. Both
 * directions share fixed offsets: 0 reserved, 1 class, 2 to 3 reserved, 4 to 5 flags, 6 to 21 ID,
 * 22 to 53 type name, 54 to 61 level, 62 to 93 company name.
 */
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

public final class ObjectClassificationTriplet extends AbstractParsedTriplet {

	public enum ObjectClass {
		TIME_INVARIANT_PAGINATED_PRESENTATION(0x01),
		TIME_VARIANT_PRESENTATION_OBJECT(0x10),
		EXECUTABLE_PROGRAM(0x20),
		SETUP_FILE(0x30),
		SECONDARY_RESOURCE(0x40),
		DATA_OBJECT_FONT(0x41);

		public final int mCode;

		private ObjectClass(int code) {
			mCode = code;
			// Registration at construction lets fromCode resolve a raw class byte to one of these
			// constants.
			EnumCodes.register(mCode, this);
		}

		public static ObjectClass fromCode(int code) throws AFPEnumException {
			return EnumCodes.getEnumInstance(code, ObjectClass.class);
		}
	}

	public ObjectClass mObjectClass;
	public int mStructFlags;
	/**
	 * The constructors store this array reference as given, and equals and hashCode compare it by
	 * content rather than by identity.
	 */
	public byte[] mRegisteredObjectID;
	public String mObjectTypeName;
	public String mObjectLevel;
	public String mCompanyName;

	public ObjectClassificationTriplet(ObjectClassificationTriplet triplet) {
		this(triplet.mObjectClass, triplet.mStructFlags, triplet.mRegisteredObjectID, triplet.mObjectTypeName,
				triplet.mObjectLevel, triplet.mCompanyName);
	}

	public ObjectClassificationTriplet(ObjectClass objectClass, int structFlags, byte[] registeredObjectID,
			String objectTypeName, String objectLevel, String companyName) {
		super(16);

		if (objectClass == null) {
			throw new IllegalArgumentException();
		}
		mObjectClass = objectClass;
		mStructFlags = structFlags;
		mRegisteredObjectID = registeredObjectID;
		mObjectTypeName = objectTypeName;
		mObjectLevel = objectLevel;
		mCompanyName = companyName;
	}

	/**
	 * The context supplies the charset used to decode the three padded strings.
	 */
	public ObjectClassificationTriplet(RawTriplet rawTriplet, TripletContext tripletContext) throws AFPException {
		super(16, rawTriplet);

		// 22 bytes is the fixed part, ending with the registered ID; 94 bytes is the full content
		// with all three strings.
		if (rawTriplet.mContent.length < 22 || rawTriplet.mContent.length > 94) {
			throw new AFPDataException("Illegal Object Classification triplet.");
		}

		// Byte 0 and the word at bytes 2 to 3 are reserved, and any non-zero value there is
		// treated as malformed data rather than ignored.
		if (ByteArrayUtil.getByte(rawTriplet.mContent, 0) != 0x00
				|| ByteArrayUtil.getWord(rawTriplet.mContent, 2) != 0x0000) {
			throw new AFPDataException("Illegal Object Classification triplet, reserved bytes must be zero.");
		}

		mObjectClass = ObjectClass.fromCode(ByteArrayUtil.getByte(rawTriplet.mContent, 1));
		mStructFlags = ByteArrayUtil.getWord(rawTriplet.mContent, 4);
		mRegisteredObjectID = ByteArrayUtil.getPaddedBytes(rawTriplet.mContent, 6, 16, (byte) 0x00);
		mObjectTypeName = ByteArrayUtil.getPaddedString(rawTriplet.mContent, 22, 32, tripletContext.mCharset);
		mObjectLevel = ByteArrayUtil.getPaddedString(rawTriplet.mContent, 54, 8, tripletContext.mCharset);
		mCompanyName = ByteArrayUtil.getPaddedString(rawTriplet.mContent, 62, 32, tripletContext.mCharset);
	}

	@Override
	protected byte[] makeRawTripletContent(TripletContext context) throws AFPException {
		// The last present string sets the length: with a type name and a level but no company
		// name, for example, n becomes 62 and only the first two strings are written.
		int n = 22;
		if (mCompanyName != null) {
			n = 94;
		} else if (mObjectLevel != null) {
			n = 62;
		} else if (mObjectTypeName != null) {
			n = 54;
		}

		// A new Java array starts out all zero, which is how the reserved bytes 0, 2 and 3 get
		// written without explicit calls.
		byte[] dst = new byte[n];
		ByteArrayUtil.setByte(dst, 1, mObjectClass.mCode);
		ByteArrayUtil.setWord(dst, 4, mStructFlags);
		ByteArrayUtil.setPaddedBytes(dst, 6, 16, new byte[1], mRegisteredObjectID);
		// Each string is written only when the chosen length reaches the end of its field, so a
		// shorter array never receives a write past its end.
		if (n >= 54) {
			ByteArrayUtil.setPaddedString(dst, 22, 32, context.mCharset, mObjectTypeName);
		}
		if (n >= 62) {
			ByteArrayUtil.setPaddedString(dst, 54, 8, context.mCharset, mObjectLevel);
		}
		if (n >= 94) {
			ByteArrayUtil.setPaddedString(dst, 62, 32, context.mCharset, mCompanyName);
		}
		return dst;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((mCompanyName == null) ? 0 : mCompanyName.hashCode());
		result = prime * result + ((mObjectClass == null) ? 0 : mObjectClass.hashCode());
		result = prime * result + ((mObjectLevel == null) ? 0 : mObjectLevel.hashCode());
		result = prime * result + ((mObjectTypeName == null) ? 0 : mObjectTypeName.hashCode());
		result = prime * result + Arrays.hashCode(mRegisteredObjectID);
		result = prime * result + mStructFlags;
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
		ObjectClassificationTriplet other = (ObjectClassificationTriplet) obj;
		if (!Objects.equals(mObjectClass, other.mObjectClass)) {
			return false;
		}
		if (mStructFlags != other.mStructFlags) {
			return false;
		}
		if (!Arrays.equals(mRegisteredObjectID, other.mRegisteredObjectID)) {
			return false;
		}
		if (!Objects.equals(mObjectTypeName, other.mObjectTypeName)) {
			return false;
		}
		if (!Objects.equals(mObjectLevel, other.mObjectLevel)) {
			return false;
		}
		if (!Objects.equals(mCompanyName, other.mCompanyName)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Object Classification Triplet [");
		sb.append(mObjectClass);
		sb.append(", ");
		// The flags print as four hex digits in X'..' notation; 0x0120, for example, prints as
		// X'0120'.
		sb.append("structFlags=" + String.format("X'%04x'", mStructFlags));
		sb.append(", registeredOID='" + HexDataUtil.bytesToHexContinuous(mRegisteredObjectID, 16) + "'");
		if (mObjectTypeName != null) {
			sb.append(", objectTypeName='" + mObjectTypeName + "'");
		}
		if (mObjectLevel != null) {
			sb.append(", objectLevel='" + mObjectLevel + "'");
		}
		if (mCompanyName != null) {
			sb.append(", companyTypeName='" + mCompanyName + "'");
		}
		sb.append("]");
		return sb.toString();
	}
}
