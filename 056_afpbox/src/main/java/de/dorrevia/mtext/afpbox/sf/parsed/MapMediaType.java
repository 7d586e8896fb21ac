/*
 * Holds the repeating groups of a Map Media Type field, each naming a media type by
 * character-string name, by object ID, or by both, together with a resource local ID. The parsing
 * constructor takes the repeating groups of parsed triplets from SFTripletUtil, fills one
 * MMTRepeatingGroup per group and enforces the triplet rules. internalToRawStructuredField writes
 * the list back as length-prefixed groups of triplets. Each group is validated when read and again
 * when written, and toString nests the group strings with extra indentation for display.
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
 * Map Media Type Structured Field.
 */
public final class MapMediaType extends AbstractParsedStructuredField {
	/**
	 * Repeating group data.
	 */
	public static final class MMTRepeatingGroup {
		/**
		 * Limit passed to HexDataUtil when toString prints the object ID.
		 */
		private static final int MAX_OID_LENGTH = 64;
		
		/**
		 * Media Type Name.
		 */
		public String mMediaTypeName;

		/**
		 * Media Type Object Identifier.
		 */
		public byte[] mMediaTypeObjectID;

		/**
		 * Resource Local ID.
		 */
		public int mResourceLocalID;

		/**
		 * Constructor.
		 */
		public MMTRepeatingGroup() {
		}

		/**
		 * Copy Constructor.
		 * 
		 * @param original the original.
		 */
		public MMTRepeatingGroup(final MMTRepeatingGroup original) {
			mMediaTypeName = original.mMediaTypeName;
			// The object ID array is cloned, so the copy and the original do not share one mutable
			// byte array.
			mMediaTypeObjectID = original.mMediaTypeObjectID == null ? null : original.mMediaTypeObjectID.clone();
			mResourceLocalID = original.mResourceLocalID;
		}

		/**
		 * Validates object data. Throws an exception, if an inconsistency has been found.
		 * @throws AFPDataException if the object is illegal.
		 */
		public void validate() throws AFPDataException {
			// At least one form of reference is required; having both a name and an object ID is
			// allowed.
			if ((mMediaTypeName == null) && (mMediaTypeObjectID == null)) {
				throw new AFPDataException("Illegal Map Media Type: Missing Media Type Reference.");
			}
		}

		@Override
		public int hashCode() {
			// Arrays.hashCode hashes the object ID by content, matching Arrays.equals in equals; a
			// null array hashes to 0.
			return 31 * Arrays.hashCode(mMediaTypeObjectID) + Objects.hash(mMediaTypeName, mResourceLocalID);
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null || getClass() != obj.getClass()) {
				return false;
			}
			final MMTRepeatingGroup other = (MMTRepeatingGroup) obj;
			return Objects.equals(mMediaTypeName, other.mMediaTypeName)
					&& Arrays.equals(mMediaTypeObjectID, other.mMediaTypeObjectID)
					&& mResourceLocalID == other.mResourceLocalID;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			// A null name prints as "null", while the object ID line is left out entirely when the
			// array is null.
			builder.append("MMTRepeatingGroup [\n    mediaTypeName="); 
			builder.append(mMediaTypeName);
			if (mMediaTypeObjectID != null) {
				builder.append(", \n    mediaTypeObjectID=X'");
				builder.append(HexDataUtil.bytesToHexContinuous(mMediaTypeObjectID, MAX_OID_LENGTH));
				builder.append("'");
			}
			builder.append(", \n    resourceLocalID="); 
			// The local ID is shown as eight hex digits through FormatUtil.
			builder.append(FormatUtil.formatHex8Digit(mResourceLocalID));
			builder.append("\n]");
			return builder.toString();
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
		super(13872008);
	}

	/**
	 * Constructor.
	 * 
	 * @param accessor the accessor.
	 * @throws IOException if an I/O error occurs. 
	 */
	public MapMediaType(final StructuredFieldAccessor accessor) throws IOException {
		super(13872008, accessor);
		// Splits the field data into repeating groups of parsed triplets; each group becomes one
		// MMTRepeatingGroup, appended in the same order.
		final ParsedTripletInfo parsedTripletInfo = SFTripletUtil.readAndParse(accessor);
		for (ParsedRepeatingGroupInfo repeatingGroup : parsedTripletInfo.mRepeatingGroups) {
			MMTRepeatingGroup mmtRepeatingGroup = new MMTRepeatingGroup();
			boolean localIDFound = false;
			// Triplets that are neither FQN nor extended resource local ID triplets are skipped
			// without error.
			for (AbstractParsedTriplet triplet : repeatingGroup.mTriplets) {
				if (triplet instanceof FQNTriplet) {
					parseFQNTriplet(mmtRepeatingGroup, (FQNTriplet) triplet);
				}
				else if (triplet instanceof ExtendedResourceLocalIDTriplet) {
					// A second local ID triplet in the same group is rejected rather than
					// overwriting the first one.
					if (localIDFound) {
						throw new AFPDataException("Illegal Map Media Type: "
								+ "Extended Resource Local ID Triplet must occur only once "
								+ "in each repeating group.");
					}
					parseExtendedResourceLocalIDTriplet(mmtRepeatingGroup, triplet);
					localIDFound = true;
				}
			}
			// The local ID triplet is mandatory for every group.
			if (!localIDFound) {
				throw new AFPDataException("Illegal Map Media Type: Missing Extended Resource Local ID Triplet.");
			}
			// Rejects a group that carried a local ID but no media type reference of either form.
			mmtRepeatingGroup.validate();
			mRepeatingGroups.add(mmtRepeatingGroup);
		}
	}
	
	private static void parseFQNTriplet(final MMTRepeatingGroup mmtRepeatingGroup, final FQNTriplet fqnTriplet) 
			throws AFPDataException {
		// Only media type references are read; FQN triplets of any other type fall to the default
		// branch and are ignored.
		switch (fqnTriplet.mFQNType) {
		case MEDIA_TYPE_REFERENCE:
			final FQNTriplet.FQNValue value = fqnTriplet.mValue;
			// The value format decides which field is filled, so one group may hold one name and
			// one object ID, but never two references of the same form.
			switch (value.getFQNFormat()) {
			case CHARACTER_STRING:
				if (mmtRepeatingGroup.mMediaTypeName != null) {
					throw new AFPDataException("Illegal Map Media Type: "
							+ "Media type reference via name must occur only once in each repeating group.");
				}
				mmtRepeatingGroup.mMediaTypeName = value.getName();
				break;
			case OBJECT_ID:
				if (mmtRepeatingGroup.mMediaTypeObjectID != null) {
					throw new AFPDataException("Illegal Map Media Type: "
							+ "Media type reference via object ID must occur only once in each repeating group.");
				}
				mmtRepeatingGroup.mMediaTypeObjectID = value.getCode();
				break;
			// A media type reference in any other format makes the whole field invalid.
			default:
				throw new AFPDataException(String.format(
						"Illegal Map Media Type: Invalid media type reference value: %s.", value));
			}
			break;
		default:
			break;
		}
	}

	private static void parseExtendedResourceLocalIDTriplet(final MMTRepeatingGroup mmtRepeatingGroup,
			final AbstractParsedTriplet triplet) throws AFPDataException {
		final ExtendedResourceLocalIDTriplet LocalIDTriplet = (ExtendedResourceLocalIDTriplet) triplet;
		// Any resource type other than media type is an error, even though the triplet class
		// matched.
		if (LocalIDTriplet.mResourceType != ExtendedResourceLocalIDTriplet.ExtendedResourceType.MEDIA_TYPE_RESOURCE) {
			throw new AFPDataException(String.format("Illegal Map Media Type: Invalid resource type: %s.",
					LocalIDTriplet.mResourceType));
		}
		// The triplet's ID is narrowed to int with a cast, and the group keeps that int.
		mmtRepeatingGroup.mResourceLocalID = (int) LocalIDTriplet.mResourceLocalID;
	}

	@Override
	protected StructuredField internalToRawStructuredField(final TripletContext context) throws AFPException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (final DataOutputStream dataOut = new DataOutputStream(baos)) {
			for (MMTRepeatingGroup mmtRepeatingGroup : mRepeatingGroups) {
				final byte[] repeatingGroupData = repeatingGroupToRawData(mmtRepeatingGroup, context);
				// Each group is written as a 2-byte length that includes itself, then its
				// triplets; for example, 30 bytes of triplets get the prefix 32.
				dataOut.writeShort(repeatingGroupData.length + 2); // Repeating Group Length
				dataOut.write(repeatingGroupData);
			}
		}
		catch (AFPException e) {
			// AFPException passes through unchanged; only other I/O errors reach the wrapping
			// handler below.
			throw e;
		}
		catch (IOException e) {
			// Should never happen
			throw new IllegalStateException("Corrupted code.", e);
		}
		return new StructuredField(13872008, 0, null, baos.toByteArray());
	}

	private static byte[] repeatingGroupToRawData(final MMTRepeatingGroup mmtRepeatingGroup,
			final TripletContext contextParam) throws IOException {
		// Validation guarantees at least one of the two references, so at least one FQN triplet is
		// always written ahead of the local ID triplet.
		mmtRepeatingGroup.validate();
		final TripletContext context = new TripletContext(contextParam);
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (final RawTripletWriter tripletWriter = new RawTripletWriter(baos)) {
			// The name reference comes first, then the object ID reference, then the local ID;
			// each reference is written only when it is set.
			if (mmtRepeatingGroup.mMediaTypeName != null) {
				final FQNTriplet mediaTypeReferenceTriplet = 
						new FQNTriplet(FQNTriplet.FQNType.MEDIA_TYPE_REFERENCE,
								FQNTriplet.FQNValue.newCharacterString(mmtRepeatingGroup.mMediaTypeName));
				tripletWriter.write(mediaTypeReferenceTriplet.toRawTriplet(context));
			}
			if (mmtRepeatingGroup.mMediaTypeObjectID != null) {
				final FQNTriplet mediaTypeReferenceTriplet = 
						new FQNTriplet(FQNTriplet.FQNType.MEDIA_TYPE_REFERENCE,
								FQNTriplet.FQNValue.newObjectID(mmtRepeatingGroup.mMediaTypeObjectID));
				tripletWriter.write(mediaTypeReferenceTriplet.toRawTriplet(context));
			}
			{
				final ExtendedResourceLocalIDTriplet localIDTriplet = 
						new ExtendedResourceLocalIDTriplet(
								ExtendedResourceLocalIDTriplet.ExtendedResourceType.MEDIA_TYPE_RESOURCE,
								mmtRepeatingGroup.mResourceLocalID);
				tripletWriter.write(localIDTriplet.toRawTriplet(context));
			}
		}
		return baos.toByteArray();
	}

	/**
	 * Checks each group without serializing anything and stops at the first invalid one.
	 */
	public void validate() throws AFPException {
		for (MMTRepeatingGroup mmtRepeatingGroup : mRepeatingGroups) {
			mmtRepeatingGroup.validate();
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("MapMediaType [\n    ");
		boolean isFirst = true;
		// Groups are joined with a comma and a newline. Each newline inside a group's string gets
		// four extra spaces, so its field lines end up indented by eight. An empty list prints as
		// a header, one indented blank line and a closing bracket.
		for (MMTRepeatingGroup mmdRepeatingGroup : mRepeatingGroups) {
			if (!isFirst) {
				builder.append(",\n    ");
			}
			builder.append(mmdRepeatingGroup.toString().replace("\n", "\n    "));
			isFirst = false;
		}
		builder.append("\n]");
		return builder.toString();
	}

}
