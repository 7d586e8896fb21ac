package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.common.AFPCharsets;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;
import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;
import de.dorrevia.mtext.afpbox.internal.common.StringUtil;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A parsed <b>Fully Qualified Name Triplet</b>.
 * <p>
 * This triplet provides an identifier or a name of a resource.
 */
public final class FQNTriplet extends AbstractParsedTriplet {
	/** OID ASN.1 encoding type (mandatory) */
	private static final int MANDATORY_OID_ENCODING = 0x06;

	/**
	 * Character string names of these types are written padded to a fixed 8 bytes. All other types
	 * are written at their natural length.
	 */
	private static final Set<FQNType>	FQN_TYPES_PADDED_TO_8	= new HashSet<>(Arrays.asList(
			FQNType.CODE_PAGE_NAME_REFERENCE, FQNType.FONT_CHARACTER_SET_NAME_REFERENCE,
			FQNType.CODED_FONT_NAME_REFERENCE));

	public FQNType	mFQNType;
	public FQNValue	mValue;

	/**
	 * Copy constructor.
	 */
	public FQNTriplet(FQNTriplet triplet) {
		// FQNValue's copy constructor passes the same code array along. FQNValue never exposes
		// that array directly, because getCode returns a clone.
		this(triplet.mFQNType, new FQNValue(triplet.mValue));
	}

	/**
	 * Trivial constructor.
	 * 
	 * @param fqnType
	 *            name type
	 * @param value
	 *            system-local name value
	 */
	public FQNTriplet(FQNType fqnType, FQNValue value) {
		super(0x02);

		if (fqnType == null || value == null) {
			throw new IllegalArgumentException();
		}

		mFQNType = fqnType;
		mValue = value;
	}

	/**
	 * Parsing constructor.
	 * 
	 * @param rawTriplet
	 *            triplet to be decoded
	 * @param context
	 *            triplet context to be able to correctly interpret string contents
	 * @throws AFPException
	 *             if decoding fails
	 */
	public FQNTriplet(RawTriplet rawTriplet, TripletContext context) throws AFPException {
		super(0x02, rawTriplet);

		// The minimum is a type byte, a format byte and at least one value byte. The value always
		// starts at offset 2.
		if (rawTriplet.mContent.length < 3) {
			throw new AFPDataException("Illegal Fully Qualified Name Triplet.");
		}

		mFQNType = FQNType.fromCode(ByteArrayUtil.getByte(rawTriplet.mContent, 0));
		mValue = parseFQNValue(rawTriplet, context);
	}

	private FQNValue parseFQNValue(RawTriplet rawTriplet, TripletContext context) throws AFPException {
		FQNFormat fqnFormat = FQNFormat.fromCode(ByteArrayUtil.getByte(rawTriplet.mContent, 1));

		if (fqnFormat == FQNFormat.CHARACTER_STRING) {
			return parseCharacterStringOrCode(rawTriplet, context);
		}

		if (fqnFormat == FQNFormat.OBJECT_ID) {
			return parseObjectID(rawTriplet);
		}

		if (fqnFormat == FQNFormat.URL) {
			return parseURL(rawTriplet);
		}

		// This is reached only by an FQNFormat constant not handled above, because fromCode
		// already rejects unknown codes.
		throw new AFPDataException("Illegal fully qualified name format.");
	}

	private FQNValue parseCharacterStringOrCode(RawTriplet rawTriplet, TripletContext context) {
		// Resource object references in a structured field of type ID 0xD3AB8A, and all data
		// object internal resource references, keep their value as raw bytes. All other names are
		// decoded with the context charset.
		if (isCharacterStringBinaryCode(context)) {
			return FQNValue.newCode(Arrays.copyOfRange(rawTriplet.mContent, 2, rawTriplet.mContent.length));
		}

		String characterString = new String(rawTriplet.mContent, 2, rawTriplet.mContent.length - 2, context.mCharset);
		// Padding is stripped so that a name written padded to 8 bytes parses back to its original
		// text.
		characterString = StringUtil.removePadding(characterString);

		return FQNValue.newCharacterString(characterString);
	}

	private FQNValue parseObjectID(RawTriplet rawTriplet) throws AFPException {
		// This needs type, format, the 0x06 identifier byte, the OID length byte and at least one
		// OID byte.
		if (rawTriplet.mContent.length < 5) {
			throw new AFPDataException("Illegal fully qualified name triplet.");
		}

		int identifierByte = ByteArrayUtil.getByte(rawTriplet.mContent, 2);
		if (identifierByte != MANDATORY_OID_ENCODING) {
			throw new AFPDataException("Illegal OID encoding.");
		}

		int oidLength = ByteArrayUtil.getByte(rawTriplet.mContent, 3);
		// For example, a length byte of 7 needs at least 11 content bytes. Any bytes after that
		// are ignored.
		if (rawTriplet.mContent.length < 4 + oidLength) {
			throw new AFPDataException("Illegal fully qualified name.");
		}

		// The stored OID keeps its identifier and length bytes, e.g. 9 bytes for length 7.
		// makeRawTripletContent checks objectID[0] and objectID[1] on exactly this layout.
		return FQNValue.newObjectID(Arrays.copyOfRange(rawTriplet.mContent, 2, 4 + oidLength));
	}

	private FQNValue parseURL(RawTriplet rawTriplet) {
		String url = new String(rawTriplet.mContent, 2, rawTriplet.mContent.length - 2, AFPCharsets.US_ASCII);
		url = StringUtil.removePadding(url);

		return FQNValue.newURL(url);
	}

	@Override
	public byte[] makeRawTripletContent(TripletContext context) throws AFPException {
		byte[] fqnValue;

		FQNFormat fqnFormat = mValue.getFQNFormat();

		if (fqnFormat == FQNFormat.CHARACTER_STRING) {
			if (isCharacterStringBinaryCode(context)) {
				byte[] code = mValue.getCode();

				// The first two bytes are left free for type and format, which are filled in after
				// all branches.
				fqnValue = new byte[code.length + 2];

				System.arraycopy(code, 0, fqnValue, 2, code.length);
			} else {
				// Character string

				byte[] strBytes;
				if (FQN_TYPES_PADDED_TO_8.contains(mFQNType)) {
					strBytes = ByteArrayUtil.newPaddedString(8, context.mCharset, mValue.getName());
				} else {
					// An empty name is written as one space. Otherwise the content would be only 2
					// bytes, which the parsing constructor rejects as shorter than 3.
					strBytes = workaroundEmptyName(mValue.getName()).getBytes(context.mCharset);
				}

				fqnValue = new byte[strBytes.length + 2];

				System.arraycopy(strBytes, 0, fqnValue, 2, strBytes.length);
			}
		} else if (fqnFormat == FQNFormat.OBJECT_ID) {
			byte[] objectID = mValue.getCode();
			fqnValue = new byte[objectID.length + 2];

			// These are the same structural checks parseObjectID applies, so a value that is
			// written can also be parsed back.
			if (objectID[0] != MANDATORY_OID_ENCODING) {
				throw new AFPDataException("Invalid mandatory OID encoding.");
			}
			if (objectID.length < objectID[1] + 2) {
				throw new AFPDataException("Invalid object ID: Invalid length.");
			}

			System.arraycopy(objectID, 0, fqnValue, 2, objectID.length);
		} else if (fqnFormat == FQNFormat.URL) {
			byte[] strBytes = workaroundEmptyName(mValue.getName()).getBytes(AFPCharsets.US_ASCII);

			fqnValue = new byte[strBytes.length + 2];

			System.arraycopy(strBytes, 0, fqnValue, 2, strBytes.length);
		} else {
			throw new AFPDataException("Illegal fully qualified name format.");
		}

		// The type and format bytes are set last, once a branch has sized the array and copied the
		// value from offset 2.
		fqnValue[0] = (byte) mFQNType.mCode;
		fqnValue[1] = (byte) fqnFormat.mCode;

		return fqnValue;
	}

	private String workaroundEmptyName(String name) {
		if (!name.isEmpty()) {
			return name;
		}

		return " ";
	}

	private boolean isCharacterStringBinaryCode(TripletContext context) {
		// This rule must be the same one used in parseCharacterStringOrCode. Otherwise a binary
		// code could be written but read back as text, or the reverse.
		return (mFQNType == FQNType.RESOURCE_OBJECT_REFERENCE && context.mTypeID == 0xD3AB8A)
				|| mFQNType == FQNType.DATA_OBJECT_INTERNAL_RESOURCE_REFERENCE;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();

		result = prime * result + (mFQNType == null ? 0 : mFQNType.hashCode());
		// mValue goes through FQNValue.hashCode, which hashes the code bytes by content in line
		// with FQNValue.equals.
		result = prime * result + (mValue == null ? 0 : mValue.hashCode());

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

		FQNTriplet other = (FQNTriplet) obj;

		return Objects.equals(mFQNType, other.mFQNType) && Objects.equals(mValue, other.mValue);
	}

	@Override
	public String toString() {
		return "FQN Triplet [" + mFQNType + ", " + mValue + "]";
	}

	/**
	 * Types of fully qualified names.
	 */
	public enum FQNType {
		REPLACE_FIRST_GID_NAME(0x01), FONT_FAMILY_NAME(0x07), FONT_TYPEFACE_NAME(0x08), MODCA_RESOURCE_HIERARCHY_REFERENCE(
				0x09), BEGIN_RESOURCE_GROUP_REFERENCE(0x0A), ATTRIBUTE_GID(0x0B), PROCESS_ELEMENT_GID(0x0C), BEGIN_PAGE_GROUP_REFERENCE(
						0x0D), MEDIA_TYPE_REFERENCE(0x11), MEDIA_DESTINATION_REFERENCE(0x12), COLOR_MANAGEMENT_RESOURCE_REFERENCE(
								0x41), DATA_OBJECT_FONT_BASE_FONT_IDENTIFIER(0x6E), DATA_OBJECT_FONT_LINKED_FONT_IDENTIFIER(
										0x7E), BEGIN_DOCUMENT_REFERENCE(0x83), RESOURCE_OBJECT_REFERENCE(0x84), CODE_PAGE_NAME_REFERENCE(
												0x85), FONT_CHARACTER_SET_NAME_REFERENCE(
														0x86), BEGIN_PAGE_REFERENCE(0x87), BEGIN_MEDIUM_MAP_REFERENCE(
																0x8D), CODED_FONT_NAME_REFERENCE(
																		0x8E), BEGIN_DOCUMENT_INDEX_REFERENCE(
																				0x98), BEGIN_OVERLAY_REFERENCE(
																						0xB0), DATA_OBJECT_INTERNAL_RESOURCE_REFERENCE(
																								0xBE), INDEX_ELEMENT_GID(
																										0xCA), OTHER_OBJECT_DATA_REFERENCE(
																												0xCE), DATA_OBJECT_EXTERNAL_RESOURCE_REFERENCE(
																														0xDE);

		public final int mCode;

		private FQNType(int code) {
			mCode = code;
			EnumCodes.register(mCode, this);
		}

		/**
		 * Get the constant object matching a given code.
		 * 
		 * @param code
		 *            internal code
		 * @return constant object
		 * @throws AFPEnumException
		 *             if the specified code does not match any supported value
		 */
		public static FQNType fromCode(int code) throws AFPEnumException {
			return EnumCodes.getEnumInstance(code, FQNType.class);
		}
	}

	/**
	 * Supported fully qualified name format types.
	 */
	public enum FQNFormat {
		CHARACTER_STRING(0x00), OBJECT_ID(0x10), URL(0x20);

		public final int mCode;

		private FQNFormat(int code) {
			mCode = code;
			EnumCodes.register(mCode, this);
		}

		/**
		 * Get the constant object matching a given code.
		 * 
		 * @param code
		 *            internal code
		 * @return constant object
		 * @throws AFPEnumException
		 *             if the specified code does not match any supported value
		 */
		public static FQNFormat fromCode(int code) throws AFPEnumException {
			return EnumCodes.getEnumInstance(code, FQNFormat.class);
		}
	}

	/**
	 * FQN value representing a fully qualified name in different possible ways.
	 */
	public static final class FQNValue {
		/**
		 * This is a fixed character string value kept as a shared constant. Since FQNValue has no
		 * setters, sharing it does not let one user change it for another.
		 */
		public static final FQNValue	PLACEHOLDER_REPLACE_FIRST_GID_NAME	= FQNValue
				.newCharacterString("<REPLACE_FIRST_GID_NAME>");

		private static final int MAX_DUMP_LENGTH = 64;

		private final FQNFormat	mFQNFormat;
		private final String			mName;
		private final byte[]			mCode;

		/**
		 * Copy constructor.
		 */
		public FQNValue(FQNValue value) {
			this(value.mFQNFormat, value.mName, value.mCode);
		}

		private FQNValue(FQNFormat fqnFormat, String name, byte[] objectID) {
			mFQNFormat = fqnFormat;
			mName = name;
			mCode = objectID;
		}

		/**
		 * Get context format type.
		 * 
		 * @return format type
		 */
		public FQNFormat getFQNFormat() {
			return mFQNFormat;
		}

		/**
		 * Get name value.
		 * 
		 * @return name value or {@code null} if this object member is not set because a different format type is in use
		 */
		public String getName() {
			return mName;
		}

		/**
		 * Get code value.
		 * 
		 * @return code value or {@code null} if this object member is not set
		 */
		public byte[] getCode() {
			// A clone is returned, so callers cannot change the bytes this value holds.
			return (mCode != null ? mCode.clone() : null);
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;

			result = prime * result + Objects.hash(mFQNFormat);
			result = prime * result + Objects.hash(mName);
			// Arrays.hashCode hashes by content, matching Arrays.equals in equals. It gives the
			// same result for a null array in both objects.
			result = prime * result + Arrays.hashCode(mCode);

			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;

			if (obj == null || getClass() != obj.getClass()) {
				return false;
			}

			FQNValue other = (FQNValue) obj;

			return Objects.equals(mFQNFormat, other.mFQNFormat) && Objects.equals(mName, other.mName)
					&& Arrays.equals(mCode, other.mCode);
		}

		@Override
		public String toString() {
			switch (mFQNFormat) {
				case CHARACTER_STRING:
					// In CHARACTER_STRING format, a null name means the value was created by
					// newCode and holds binary code.
					if (mName != null) {
						return "CHAR'" + mName + "'";
					} else {
						return "CODE'" + HexDataUtil.bytesToHexContinuous(mCode, MAX_DUMP_LENGTH) + "'";
					}
				case OBJECT_ID:
					return "OID'" + HexDataUtil.bytesToHexContinuous(mCode, MAX_DUMP_LENGTH) + "'";
				case URL:
					return "URL'" + mName + "'";
				default:
					return String.format("Invalid FQN format %s", mFQNFormat);
			}
		}

		/**
		 * Create a character string name FQN value.
		 * 
		 * @param name
		 *            character string name
		 * @return context value
		 */
		public static FQNValue newCharacterString(String name) {
			return new FQNValue(FQNFormat.CHARACTER_STRING, name, null);
		}

		/**
		 * Create a binary code FQN value in character string format.
		 * 
		 * @param code
		 *            binary code
		 * @return context value
		 */
		public static FQNValue newCode(byte[] code) {
			return new FQNValue(FQNFormat.CHARACTER_STRING, null, code);
		}

		/**
		 * Create an OID FQN value.
		 * 
		 * @param objectID
		 *            absolute object identifier (OID)
		 * @return context value
		 */
		public static FQNValue newObjectID(byte[] objectID) {
			return new FQNValue(FQNFormat.OBJECT_ID, null, objectID);
		}

		/**
		 * Create an URL FQN value.
		 * 
		 * @param urlSpec
		 *            uniform resource locator (URL)
		 * @return context value
		 */
		public static FQNValue newURL(String urlSpec) {
			return new FQNValue(FQNFormat.URL, urlSpec, null);
		}
	}
}
