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
 * Implementation of the fully qualified name triplet (Triplet ID X'02').
 */
public final class FQNTriplet extends AbstractParsedTriplet {

    // Mandatory identifier byte of an encoded object ID
    private static final int MANDATORY_OID_ENCODING = 0x06;

    /**
     * Types of fully qualified names.
     */
    public enum FQNType {

        /**
         * Replace first GID name.
         */
        REPLACE_FIRST_GID_NAME(0x01),
        /**
         * Font family name.
         */
        FONT_FAMILY_NAME(0x07),
        /**
         * Font typeface name.
         */
        FONT_TYPEFACE_NAME(0x08),
        /**
         * MO:DCA resource hierarchy reference.
         */
        MODCA_RESOURCE_HIERARCHY_REFERENCE(0x09),
        /**
         * Begin resource group reference.
         */
        BEGIN_RESOURCE_GROUP_REFERENCE(0x0A),
        /**
         * Attribute GID.
         */
        ATTRIBUTE_GID(0x0B),
        /**
         * Process element GID.
         */
        PROCESS_ELEMENT_GID(0x0C),
        /**
         * Begin page group reference.
         */
        BEGIN_PAGE_GROUP_REFERENCE(0x0D),
        /**
         * Media type reference.
         */
        MEDIA_TYPE_REFERENCE(0x11),
        /**
         * Media destination reference.
         */
        MEDIA_DESTINATION_REFERENCE(0x12),
        /**
         * Color management resource reference.
         */
        COLOR_MANAGEMENT_RESOURCE_REFERENCE(0x41),
        /**
         * Data object font base font identifier.
         */
        DATA_OBJECT_FONT_BASE_FONT_IDENTIFIER(0x6E),
        /**
         * Data object font linked font identifier.
         */
        DATA_OBJECT_FONT_LINKED_FONT_IDENTIFIER(0x7E),
        /**
         * Begin document reference.
         */
        BEGIN_DOCUMENT_REFERENCE(0x83),
        /**
         * Resource object reference.
         */
        RESOURCE_OBJECT_REFERENCE(0x84),
        /**
         * Code page name reference.
         */
        CODE_PAGE_NAME_REFERENCE(0x85),
        /**
         * Font character set name reference.
         */
        FONT_CHARACTER_SET_NAME_REFERENCE(0x86),
        /**
         * Begin page reference.
         */
        BEGIN_PAGE_REFERENCE(0x87),
        /**
         * Begin medium map reference.
         */
        BEGIN_MEDIUM_MAP_REFERENCE(0x8D),
        /**
         * Coded font name reference.
         */
        CODED_FONT_NAME_REFERENCE(0x8E),
        /**
         * Begin document index reference.
         */
        BEGIN_DOCUMENT_INDEX_REFERENCE(0x98),
        /**
         * Begin overlay reference.
         */
        BEGIN_OVERLAY_REFERENCE(0xB0),
        /**
         * Data object internal resource reference.
         */
        DATA_OBJECT_INTERNAL_RESOURCE_REFERENCE(0xBE),
        /**
         * Index element GID.
         */
        INDEX_ELEMENT_GID(0xCA),
        /**
         * Other object data reference.
         */
        OTHER_OBJECT_DATA_REFERENCE(0xCE),
        /**
         * Data object external resource reference.
         */
        DATA_OBJECT_EXTERNAL_RESOURCE_REFERENCE(0xDE);

        /**
         * Numeric code (X'01'..X'DE').
         */
        public final int mCode;

        /**
         * Creates an instance of this enum for a specific code and registers it in code mapping table.
         *
         * @param code Specific numeric code (X'01' to X'DE').
         */
        FQNType(int code) {
            // Every constant registers its code while FQNType is being initialized. Any call to
            // fromCode first triggers that initialization, so the lookup always sees the full set
            // of codes.
            mCode = code;
            EnumCodes.register(mCode, this);
        }

        /**
         * Gets enum instance for specified numeric code.
         *
         * @param code Specified numeric code.
         * @return Enum instance.
         * @throws AFPEnumException Thrown for unknown code.
         */
        public static FQNType fromCode(int code) throws AFPEnumException {
            // Only FQNType constants are returned, even if another enum registered the same
            // numeric code. An unknown code throws instead of returning null.
            return EnumCodes.getEnumInstance(code, FQNType.class);
        }

    }

    /**
     * Fully qualified name formats.
     */
    public enum FQNFormat {

        /**
         * Character string or code.
         */
        CHARACTER_STRING(0x0),
        /**
         * Object ID.
         */
        OBJECT_ID(0x10),
        /**
         * URL.
         */
        URL(0x20);

        /**
         * Numeric code (X'00', X'10', X'20').
         */
        public final int mCode;

        /**
         * Creates an instance of this enum for a specific code and registers it in code mapping table.
         *
         * @param code Specific numeric code (X'00', X'10', X'20').
         */
        FQNFormat(int code) {
            mCode = code;
            EnumCodes.register(mCode, this);
        }

        /**
         * Gets enum instance for specified numeric code.
         *
         * @param code Specified numeric code.
         * @return Enum instance.
         * @throws AFPEnumException Thrown for unknown code.
         */
        public static FQNFormat fromCode(int code) throws AFPEnumException {
            return EnumCodes.getEnumInstance(code, FQNFormat.class);
        }

    }

    /**
     * {@link FQNType}s which address resp. return character strings padded to a width of 8 bytes.
     */
    private static final Set<FQNType> FQN_TYPES_PADDED_TO_8 = new HashSet<>(Arrays.asList(
            FQNType.CODE_PAGE_NAME_REFERENCE, FQNType.FONT_CHARACTER_SET_NAME_REFERENCE,
            FQNType.CODED_FONT_NAME_REFERENCE
    ));

    /**
     * Fully qualified name type.
     */
    public FQNType mFQNType;
    /**
     * Fully qualified name value.
     */
    public FQNValue mValue;

    /**
     * Creates a new FQN triplet which is a copy of another triplet.
     *
     * @param triplet The other triplet.
     */
    public FQNTriplet(FQNTriplet triplet) {
        this(triplet.mFQNType, new FQNValue(triplet.mValue));
    }

    /**
     * Creates a new FQN (fully qualified name) triplet.
     *
     * @param fqnType Fully qualified name type.
     * @param value   Fully qualified name value.
     */
    public FQNTriplet(FQNType fqnType, FQNValue value) {
        super(0x02);
        // Both parts are required because makeRawTripletContent dereferences them without
        // checking.
        if (fqnType == null || value == null) {
            throw new IllegalArgumentException();
        }
        mFQNType = fqnType;
        mValue = value;
    }

    /**
     * Creates a new FQN (fully qualified name) triplet from raw triplet.
     */
    public FQNTriplet(RawTriplet rawTriplet, TripletContext context) throws AFPException {
        super(0x02, rawTriplet);
        // At least the type byte, the format byte and one value byte must be present. Shorter
        // content is rejected before any field is read.
        if (rawTriplet.mContent.length < 3) {
            throw new AFPDataException("Illegal Fully Qualified Name Triplet.");
        }
        // mFQNType must be set before parseFQNValue runs, because isCharacterStringBinaryCode
        // reads it to choose between binary code and text.
        mFQNType = FQNType.fromCode(ByteArrayUtil.getByte(rawTriplet.mContent, 0));
        mValue = parseFQNValue(rawTriplet, context);
    }

    /**
     * Parses and returns the FQN value (including FQN format).
     *
     * @param rawTriplet Raw triplet.
     * @param context    Triplet context for decoding.
     * @return FQN value.
     * @throws AFPException Thrown on data error.
     */
    private FQNValue parseFQNValue(RawTriplet rawTriplet, TripletContext context) throws AFPException {
        // An unknown format byte already throws AFPEnumException here. The else branch below only
        // catches a format constant that has no parsing branch.
        FQNFormat fqnFormat = FQNFormat.fromCode(ByteArrayUtil.getByte(rawTriplet.mContent, 1));
        if (fqnFormat == FQNFormat.CHARACTER_STRING) {
            return parseCharacterStringOrCode(rawTriplet, context);
        } else if (fqnFormat == FQNFormat.OBJECT_ID) {
            return parseObjectID(rawTriplet);
        } else if (fqnFormat == FQNFormat.URL) {
            return parseURL(rawTriplet);
        } else {
            throw new AFPDataException("Illegal fully qualified name format.");
        }
    }

    /**
     * Parses and returns character string or code value.
     *
     * @param rawTriplet Raw triplet.
     * @param context    Triplet context for decoding.
     * @return FQN value containing character string or code.
     */
    private FQNValue parseCharacterStringOrCode(RawTriplet rawTriplet, TripletContext context) {
        // Binary code is used for every data object internal resource reference, and for resource
        // object references only when the context type ID is 0xD3AB8A. Everything else is decoded
        // as text.
        if (isCharacterStringBinaryCode(context)) {
            // The bytes after type and format are kept exactly as read, with no charset decoding
            // and no padding removal.
            return FQNValue.newCode(Arrays.copyOfRange(rawTriplet.mContent, 2, rawTriplet.mContent.length));
        } else {
            // The character string is decoded with the charset of the triplet context
            String characterString = new String(rawTriplet.mContent, 2, rawTriplet.mContent.length - 2, context.mCharset);
            // Padding is stripped on read. Only the types in FQN_TYPES_PADDED_TO_8 get it back on
            // write, so other padded names come out shorter after a round trip.
            characterString = StringUtil.removePadding(characterString);
            return FQNValue.newCharacterString(characterString);
        }
    }

    /**
     * Parses and returns object ID as FQN value.
     *
     * @param rawTriplet Raw triplet.
     * @return FQN value containing object ID.
     * @throws AFPException Thrown on data error.
     */
    private FQNValue parseObjectID(RawTriplet rawTriplet) throws AFPException {
        // Five bytes is the minimum: type, format, identifier octet, length octet and one contents
        // octet.
        if (rawTriplet.mContent.length < 5) {
            throw new AFPDataException("Illegal fully qualified name triplet.");
        }
        int identifierByte = ByteArrayUtil.getByte(rawTriplet.mContent, 2);
        // Structure is:
        //    Identifier octets  : 1 byte
        //    Length octets      : 1 byte
        //    Contents octets    : >= 1 byte (length from length octets)
        // Only identifierByte == 0x06 is supported. Other encodings result in a parsing exception.
        if (identifierByte != MANDATORY_OID_ENCODING) {
            throw new AFPDataException("Illegal OID encoding.");
        }
        // The length octet counts only the contents octets that follow it.
        int oidLength = ByteArrayUtil.getByte(rawTriplet.mContent, 3);
        // Example: oidLength 3 needs at least 7 content bytes. Any bytes after offset 4 +
        // oidLength are dropped and are not written back.
        if (rawTriplet.mContent.length < 4 + oidLength) {
            throw new AFPDataException("Illegal fully qualified name.");
        }
        // The identifier and length octets are kept in the stored value. For example, {0x06, 0x03,
        // a, b, c} is stored whole, which is what makeRawTripletContent checks at index 0 and 1.
        return FQNValue.newObjectID(Arrays.copyOfRange(rawTriplet.mContent, 2, 4 + oidLength));
    }

    /**
     * Parses and returns URL as FQN value.
     *
     * @param rawTriplet Raw triplet.
     * @return FQN value containing URL.
     */
    private FQNValue parseURL(RawTriplet rawTriplet) {
        // URLs are always decoded as US-ASCII, whatever charset the triplet context carries.
        String url = new String(rawTriplet.mContent, 2, rawTriplet.mContent.length - 2, AFPCharsets.US_ASCII);
        url = StringUtil.removePadding(url);
        return FQNValue.newURL(url);
    }

    @Override
    public byte[] makeRawTripletContent(TripletContext context) throws AFPException {
        // The format comes from the value, while the type comes from the triplet. Both are written
        // into the first two bytes at the end.
        FQNFormat fqnFormat = mValue.getFQNFormat();
        byte[] content;
        if (fqnFormat == FQNFormat.CHARACTER_STRING) {
            // A character string or code value.
            if (isCharacterStringBinaryCode(context)) {
                byte[] code = mValue.getCode();
                // The first two bytes are left free for type and format, which are filled in after
                // the branch.
                content = new byte[code.length + 2];
                System.arraycopy(code, 0, content, 2, code.length);
            } else {
                // Character string value.
                byte[] strBytes = FQN_TYPES_PADDED_TO_8.contains(mFQNType) ?
                        ByteArrayUtil.newPaddedString(8, context.mCharset, mValue.getName())
                        : workaroundEmptyName(mValue.getName()).getBytes(context.mCharset);
                // For code page, font character set and coded font name references, strBytes is
                // the name padded to 8 bytes. Other names are written unpadded, and an empty name
                // becomes a single space.
                content = new byte[strBytes.length + 2];
                System.arraycopy(strBytes, 0, content, 2, strBytes.length);
            }
        } else if (fqnFormat == FQNFormat.OBJECT_ID) {
            // An object ID value.
            byte[] objectID = mValue.getCode();
            // The stored object ID must start with the identifier octet 0x06, the same rule the
            // parser applies. The length octet plus its two header bytes must fit in the array.
            content = new byte[objectID.length + 2];
            // Check just to be sure...
            if (objectID[0] != MANDATORY_OID_ENCODING) {
                throw new AFPDataException("Invalid mandatory OID encoding.");
            }
            if (objectID.length < objectID[1] + 2) {
                throw new AFPDataException("Invalid object ID: Invalid length.");
            }
            // The whole array is copied, including any bytes beyond the declared length.
            System.arraycopy(objectID, 0, content, 2, objectID.length);
        } else if (fqnFormat == FQNFormat.URL) {
            // An URL.
            byte[] strBytes = workaroundEmptyName(mValue.getName()).getBytes(AFPCharsets.US_ASCII);
            // An empty URL is written as one space so the value part is never empty.
            content = new byte[strBytes.length + 2];
            System.arraycopy(strBytes, 0, content, 2, strBytes.length);
        } else {
            throw new AFPDataException("Illegal fully qualified name format.");
        }
        // Casting keeps the low 8 bits of each code; all defined codes fit in one byte.
        content[0] = (byte) mFQNType.mCode;
        content[1] = (byte) fqnFormat.mCode;
        return content;
    }

    /**
     * Returns a non-empty name. If the given name is empty then a whitespace character is returned.
     *
     * @param name The given name.
     * @return The given name or a whitespace if empty.
     */
    private String workaroundEmptyName(String name) {
        // Writing at least one value byte keeps the content at 3 bytes or more, the minimum the
        // parsing constructor accepts.
        return name.isEmpty() ? " " : name;
    }

    /**
     * Returns whether the FQN refers to a character string binary code or not.
     *
     * @param context Triplet context.
     * @return {@code true} for binary code, {@code false} else.
     */
    private boolean isCharacterStringBinaryCode(TripletContext context) {
        // Special cases: character string binary code for certain combinations of FQN type and type ID.
        return (mFQNType == FQNType.RESOURCE_OBJECT_REFERENCE
                && context.mTypeID == 0xD3AB8A) ||
                mFQNType == FQNType.DATA_OBJECT_INTERNAL_RESOURCE_REFERENCE;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // The fields are public and may be set to null after construction, so hashing guards
        // against null even though the constructors reject it.
        result = prime * result + ((mFQNType == null) ? 0 : mFQNType.hashCode());
        result = prime * result + ((mValue == null) ? 0 : mValue.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        // Only an exact class match is equal, in addition to what the superclass compares.
        if (getClass() != obj.getClass()) {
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
     * FQN value.
     */
    public static final class FQNValue {

        /**
         * Placeholder for a FQN name reference to the first GID entry.
         */
        public static final FQNValue PLACEHOLDER_REPLACE_FIRST_GID_NAME = newCharacterString("<REPLACE_FIRST_GID_NAME>");

        /**
         * This limit is passed to the hex dump in toString so that long codes stay bounded in the
         * output.
         */
        private static final int MAX_DUMP_LENGTH = 64;

        private final FQNFormat mFQNFormat;
        private final String mName;
        private final byte[] mCode;

        /**
         * Copy constructor.
         *
         * @param value The value to copy.
         */
        public FQNValue(FQNValue value) {
            // The code array is shared, not copied. FQNValue never writes into it, and getCode
            // hands out clones.
            this(value.mFQNFormat, value.mName, value.mCode);
        }

        /**
         * Creates a new FQN value.
         *
         * @param fqnFormat FQN format.
         * @param name      FQN name (only for name value).
         * @param objectID  FQN object ID value (only for object ID value).
         */
        private FQNValue(FQNFormat fqnFormat, String name, byte[] objectID) {
            // The factories set either mName or mCode, never both. CHARACTER_STRING covers both
            // text and binary code, so which field is non-null tells them apart.
            mFQNFormat = fqnFormat;
            mName = name;
            mCode = objectID;
        }

        /**
         * Returns the FQN format.
         *
         * @return FQN format.
         */
        public FQNFormat getFQNFormat() {
            return mFQNFormat;
        }

        /**
         * Returns the FQN object name (only for name value).
         *
         * @return String with name or {@code null} if containing object ID value.
         */
        public String getName() {
            return mName;
        }

        /**
         * Returns the FQN object ID or code value.
         *
         * @return Copy of the byte array or {@code null} if containing name value.
         */
        public byte[] getCode() {
            // A clone is returned so callers cannot alter the stored bytes.
            return (mCode != null) ? mCode.clone() : null;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + Objects.hash(mFQNFormat);
            result = prime * result + Objects.hash(mName);
            // Hashing uses the array contents, which matches the Arrays.equals comparison in
            // equals.
            result = prime * result + Arrays.hashCode(mCode);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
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
                    // A null name under CHARACTER_STRING means the value holds binary code, so the
                    // bytes are shown in hex.
                    return (mName != null) ?
                            "CHAR'" + mName + "'" :
                            "CODE'" + HexDataUtil.bytesToHexContinuous(mCode, MAX_DUMP_LENGTH) + "'";
                case OBJECT_ID:
                    return "OID'" + HexDataUtil.bytesToHexContinuous(mCode, MAX_DUMP_LENGTH) + "'";
                case URL:
                    return "URL'" + mName + "'";
                default:
                    return String.format("Invalid FQN format %s", mFQNFormat);
            }
        }

        /**
         * Creates a new FQN value for character string.
         *
         * @param name The character string, must not be {@code null}.
         * @return New FQN value
         */
        public static FQNValue newCharacterString(String name) {
            return new FQNValue(FQNFormat.CHARACTER_STRING, name, null);
        }

        /**
         * Creates a new FQN value for code.
         *
         * @param code The code, must not be {@code null}.
         * @return New FQN value.
         */
        public static FQNValue newCode(byte[] code) {
            return new FQNValue(FQNFormat.CHARACTER_STRING, null, code);
        }

        /**
         * Creates a new FQN value for an object ID.
         *
         * @param objectID The added object ID, must not be {@code null}.
         * @return New FQN value.
         */
        public static FQNValue newObjectID(byte[] objectID) {
            return new FQNValue(FQNFormat.OBJECT_ID, null, objectID);
        }

        /**
         * Creates a new FQN value for an URL.
         *
         * @param urlSpec The specified URL, must not be {@code null}.
         * @return New FQN value.
         */
        public static FQNValue newURL(String urlSpec) {
            return new FQNValue(FQNFormat.URL, urlSpec, null);
        }

    }

}
