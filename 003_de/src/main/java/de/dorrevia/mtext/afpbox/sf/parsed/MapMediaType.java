/*
 * Converts a Map Media Type structured field between its raw triplet form and a list of
 * MMTRepeatingGroup objects, each pairing a media type reference with a resource local ID. The
 * stream constructor reads all triplets through SFTripletUtil, then turns each parsed repeating
 * group into an MMTRepeatingGroup using the two private parse helpers, checks it, and appends it
 * to the public mRepeatingGroups list. internalToRawStructuredField goes the other way:
 * repeatingGroupToRawData turns each group back into triplets, and each group is written behind a
 * length prefix. Both directions call MMTRepeatingGroup.validate, so a group with neither a name
 * nor an object ID is rejected on read and on write.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractParsedTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ExtendedResourceLocalIDTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.FQNTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTripletWriter;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedRepeatingGroupInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A Map Media Type structured field, which maps media type references to
 * extended resource local IDs.
 */
public final class MapMediaType
        extends AbstractParsedStructuredField {
    /**
     * Media type definition mapping (MMT) repeating group data.
     */
    public static final class MMTRepeatingGroup {
        /**
         * Used only as the length limit handed to the hex formatter in toString; nothing limits
         * the stored object ID to this size.
         */
        private static final int MAX_OID_LENGTH = 64;

        /**
         * Filled from a CHARACTER_STRING media type reference, while mMediaTypeObjectID comes from
         * an OBJECT_ID reference; a group may hold one of them or both, but validate rejects a
         * group with neither.
         */
        public String mMediaTypeName;
        public byte   mMediaTypeObjectID[];
        public int    mResourceLocalID;

        public MMTRepeatingGroup() {
            // Nothing to do.
        }

        /**
         * The byte array is cloned so the copy and the original never share an object ID buffer;
         * the name is a String and can be shared because strings are immutable.
         */
        public MMTRepeatingGroup(MMTRepeatingGroup other) {
            mMediaTypeName = other.mMediaTypeName;
            mMediaTypeObjectID = other.mMediaTypeObjectID != null
                    ? other.mMediaTypeObjectID.clone()
                    : null;
            mResourceLocalID = other.mResourceLocalID;
        }

        /**
         * Validate the data in the repeating group.
         *
         * @throws AFPDataException
         *             Thrown if a non-recoverable data error occurs.
         */
        public void validate()
                throws AFPDataException {
            // Validate media type definition.
            if (mMediaTypeName == null && mMediaTypeObjectID == null) {
                // Only the media type reference is checked here; a resource local ID of zero
                // passes.
                throw new AFPDataException(
                        "Illegal Map Media Type: Missing Media Type Reference.");
            }
        }

        @Override
        public int hashCode() {
            // Arrays.hashCode hashes the object ID by content, which keeps hashCode consistent
            // with the Arrays.equals comparison in equals.
            return 31 * Arrays.hashCode(mMediaTypeObjectID) +
                    Objects.hash(
                            mMediaTypeName,
                            mResourceLocalID);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            MMTRepeatingGroup other = (MMTRepeatingGroup) obj;

            // The object ID is compared by content, so two groups holding separate but equal
            // arrays count as equal.
            if (Objects.equals(mMediaTypeName, other.mMediaTypeName) &&
                    Arrays.equals(mMediaTypeObjectID,
                            other.mMediaTypeObjectID) &&
                    mResourceLocalID == other.mResourceLocalID) {
                return true;
            }
            return false;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("MMTRepeatingGroup [\n    mediaTypeName=");
            sb.append(mMediaTypeName);
            // The object ID line is printed only when an ID is present, while the name is always
            // appended, as "null" if it is unset.
            if (mMediaTypeObjectID != null) {
                sb.append(", \n    mediaTypeObjectID=X'");
                sb.append(HexDataUtil.bytesToHexContinuous(
                        mMediaTypeObjectID, MAX_OID_LENGTH));
                sb.append("'");
            }
            sb.append(", \n    resourceLocalID=");
            sb.append(FormatUtil.formatHex8Digit(mResourceLocalID));
            sb.append("\n]");
            return sb.toString();
        }
    }

    /**
     * List of repeating groups.
     */
    public List<MMTRepeatingGroup> mRepeatingGroups = new ArrayList<>();

    /**
     * Constructor.
     */
    public MapMediaType() {
        // The same structured field identifier is used by both constructors and by
        // internalToRawStructuredField, so all three must change together.
        super(13872008);
    }

    /**
     * Constructor, reads the parameter of an Map Media Type raw structured
     * field into a parsed object.
     *
     * @param sfAccessor
     *            The structured field accessor instance, which holds the
     *            structured field's data.
     *
     * @throws IOException
     *             Thrown if an input/output error occurred.
     */
    public MapMediaType(StructuredFieldAccessor sfAccessor)
            throws IOException {
        super(13872008, sfAccessor);

        /*
         * Read and parse the triplets.
         */
        ParsedTripletInfo fontTripletInfo = SFTripletUtil.readAndParse(
                sfAccessor);

        /*
         * Map parsed data to Map Media Type repeating group information.
         */
        for (ParsedRepeatingGroupInfo rgEntry : fontTripletInfo
                .mRepeatingGroups) {

            // Create and populate the repeating group.
            MMTRepeatingGroup mmtRepeatingGroup = new MMTRepeatingGroup();
            // This flag serves two checks: it rejects a second resource local ID triplet inside
            // the loop and a missing one after the loop.
            boolean resourceLocalIDFound = false;

            for (AbstractParsedTriplet tripletEntry : rgEntry.mTriplets) {

                // Any triplet that is neither an FQN nor an Extended Resource Local ID triplet is
                // skipped without error.
                if (tripletEntry instanceof FQNTriplet) {
                    parseFQNTriplet(mmtRepeatingGroup,
                            (FQNTriplet) tripletEntry);

                } else if (tripletEntry instanceof ExtendedResourceLocalIDTriplet) {

                    // A duplicate fails the whole parse rather than letting the later value
                    // overwrite the earlier one.
                    if (resourceLocalIDFound) {
                        throw new AFPDataException(
                                "Illegal Map Media Type: Extended Resource Local ID Triplet must occur " +
                                        "only once in each repeating group.");
                    }

                    resourceLocalIDFound = true;
                    parseExtendedResourceLocalIDTriplet(mmtRepeatingGroup,
                            tripletEntry);
                }
            }

            // Check for required triplets.
            if (!resourceLocalIDFound) {
                // The check runs after every triplet has been read, so the resource local ID
                // triplet may come before or after the FQN triplets.
                throw new AFPDataException(
                        "Illegal Map Media Type: Missing Extended Resource Local ID Triplet.");
            }

            // Validate parsed repeating group data.
            mmtRepeatingGroup.validate();

            // Add current repeating group.
            mRepeatingGroups.add(mmtRepeatingGroup);
        }
    }

    private static void parseFQNTriplet(
            MMTRepeatingGroup mmtRepeatingGroup,
            FQNTriplet triplet)
            throws AFPDataException {
        // Only media type reference FQNs fill the group; FQN triplets of any other type fall
        // through to the default branch and are ignored.
        switch (triplet.mFQNType) {

            case MEDIA_TYPE_REFERENCE:
                FQNTriplet.FQNValue fqnValue = triplet.mValue;
                FQNTriplet.FQNFormat fqnFormat = fqnValue.getFQNFormat();

                switch (fqnFormat) {
                    case CHARACTER_STRING:

                        // A non-null field is taken as an earlier occurrence; one name reference
                        // plus one object ID reference in the same group is allowed.
                        if (mmtRepeatingGroup.mMediaTypeName != null) {
                            throw new AFPDataException(
                                    "Illegal Map Media Type: Media type reference via name must occur " +
                                            "only once in each repeating group.");
                        }

                        mmtRepeatingGroup.mMediaTypeName = fqnValue
                                .getName();
                        break;

                    case OBJECT_ID:

                        if (mmtRepeatingGroup.mMediaTypeObjectID != null) {
                            throw new AFPDataException(
                                    "Illegal Map Media Type: Media type reference via object ID must occur " +
                                            "only once in each repeating group.");
                        }

                        mmtRepeatingGroup.mMediaTypeObjectID = fqnValue
                                .getCode();
                        break;

                    default:
                        // Any FQN format other than a character string or an object ID is
                        // rejected, not ignored.
                        throw new AFPDataException(String.format(
                                "Illegal Map Media Type: Invalid media type reference value: %s.",
                                fqnValue));
                }
                break;

            default:
                // Ignore all other triplets.
        }
    }

    private static void parseExtendedResourceLocalIDTriplet(
            MMTRepeatingGroup mmtRepeatingGroup,
            AbstractParsedTriplet tripletEntry)
            throws AFPDataException {
        ExtendedResourceLocalIDTriplet resIDTriplet = (ExtendedResourceLocalIDTriplet) tripletEntry;

        // A resource local ID that names any other resource type makes the whole structured field
        // fail to parse.
        if (resIDTriplet.mResourceType != ExtendedResourceLocalIDTriplet.ExtendedResourceType.MEDIA_TYPE_RESOURCE) {
            throw new AFPDataException(String.format(
                    "Illegal Map Media Type: Invalid resource type: %s.",
                    resIDTriplet.mResourceType));
        }

        // The cast narrows the triplet's value to int, the type stored in the group.
        mmtRepeatingGroup.mResourceLocalID = (int) resIDTriplet.mResourceLocalID;
    }

    @Override
    protected StructuredField internalToRawStructuredField(
            TripletContext parentContext)
            throws AFPException {
        ByteArrayOutputStream bufferOut = new ByteArrayOutputStream();
        // DataOutputStream writes the length prefix as a big-endian two-byte value in front of
        // each group's triplet bytes.
        try (DataOutputStream sfDataOut = new DataOutputStream(bufferOut)) {

            // Each group is written as a length that counts its own two bytes plus the triplet
            // data, followed by that data; for example, 20 bytes of triplets produce a length of
            // 22. An empty list gives a field with no data.
            for (MMTRepeatingGroup mmtRepeatingGroup : mRepeatingGroups) {

                /*
                 * Build the repeating group data.
                 */
                byte[] rgData = repeatingGroupToRawData(mmtRepeatingGroup,
                        parentContext);

                /*
                 * Write the length (rgLength + 2 bytes).
                 */
                sfDataOut.writeShort(rgData.length + 2);

                /*
                 * Write the repeating group data.
                 */
                sfDataOut.write(rgData);
            }

        } catch (AFPException e) {
            // Data errors, such as a failed validate call while a group is being built, are caught
            // before the IOException branch so they leave unchanged instead of being wrapped.
            throw e;

        } catch (IOException e) {
            // The streams here write only into memory, so any other I/O failure is treated as a
            // programming error rather than a data error.
            throw new IllegalStateException("Corrupted code.", e);
        }

        // Create the new map media type structured field.
        return new StructuredField(
                13872008,
                0, // Flags
                null,
                bufferOut.toByteArray());
    }

    /**
     * Triplets are written in a fixed order: the name reference if set, then the object ID
     * reference if set, then always the resource local ID triplet with the media type resource
     * type. The caller's context is copied first so that writing triplets for one group cannot
     * change the context seen by the next group.
     */
    private static byte[] repeatingGroupToRawData(
            MMTRepeatingGroup mmtRepeatingGroup,
            TripletContext context)
            throws IOException {

        // Validate the data because some triplets are mandatory.
        mmtRepeatingGroup.validate();

        // Use an own copy of the context.
        context = new TripletContext(context);

        try (ByteArrayOutputStream rgByteOut = new ByteArrayOutputStream()) {
            // The writer's try block ends before toByteArray is called, so the writer is closed
            // before the group's bytes are taken.
            try (RawTripletWriter tripletWriter = new RawTripletWriter(
                    rgByteOut)) {

                /*
                 * Write the FQN Triplet referencing the media type by name.
                 */
                if (mmtRepeatingGroup.mMediaTypeName != null) {
                    FQNTriplet fqnTriplet = new FQNTriplet(
                            FQNTriplet.FQNType.MEDIA_TYPE_REFERENCE,
                            FQNTriplet.FQNValue.newCharacterString(
                            mmtRepeatingGroup.mMediaTypeName));

                    tripletWriter.write(fqnTriplet.toRawTriplet(context));
                }

                /*
                 * Write the FQN Triplet referencing the media type by object ID.
                 */
                if (mmtRepeatingGroup.mMediaTypeObjectID != null) {
                    FQNTriplet fqnTriplet = new FQNTriplet(
                            FQNTriplet.FQNType.MEDIA_TYPE_REFERENCE,
                            FQNTriplet.FQNValue.newObjectID(
                            mmtRepeatingGroup.mMediaTypeObjectID));

                    tripletWriter.write(fqnTriplet.toRawTriplet(context));
                }

                /*
                 * Write the Extended Resource Local ID Triplet.
                 */
                ExtendedResourceLocalIDTriplet resLocalIDTriplet = new ExtendedResourceLocalIDTriplet(
                        ExtendedResourceLocalIDTriplet.ExtendedResourceType.MEDIA_TYPE_RESOURCE,
                        mmtRepeatingGroup.mResourceLocalID);

                tripletWriter.write(resLocalIDTriplet.toRawTriplet(context));
            }

            return rgByteOut.toByteArray();
        }
    }

    /**
     * Validates the data of all repeating groups.
     *
     * @throws AFPException
     *             Thrown if a non-recoverable data error occurs.
     */
    public void validate()
            throws AFPException {
        // Only the per-group reference check is applied; an empty list passes validation.
        for (MMTRepeatingGroup mmtRepeatingGroup : mRepeatingGroups) {
            mmtRepeatingGroup.validate();
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MapMediaType [");
        sb.append("\n    ");

        // The flag puts a separator between entries only, so for an empty list only the header and
        // the closing bracket are printed.
        boolean firstEntry = true;
        for (MMTRepeatingGroup mmtRepeatingGroup : mRepeatingGroups) {

            if (!firstEntry) {
                sb.append(",\n    ");
            }

            // Each newline in a group's own text is replaced by a newline plus four spaces, which
            // indents nested groups one level under the field header.
            sb.append(mmtRepeatingGroup.toString().replace("\n", "\n    "));

            firstEntry = false;
        }

        sb.append("\n]");
        return sb.toString();
    }
}
