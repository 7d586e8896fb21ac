/*
 * Holds the repeating groups of a Map Media Destination field, each pairing a media destination
 * name with a resource local ID, and converts them in both directions. The parsing constructor
 * lets SFTripletUtil split the field into repeating groups of parsed triplets, copies the relevant
 * triplets into MMDRepeatingGroup objects and rejects groups that break the triplet rules.
 * internalToRawStructuredField walks mRepeatingGroups in list order and writes each group back as
 * length-prefixed triplets. Groups are validated both when read and when written, so a group with
 * a null name can neither come out of parsing nor be serialized.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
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
import java.util.List;
import java.util.Objects;

/**
 * Map Media Destination Structured Field.
 */
public final class MapMediaDestination extends AbstractParsedStructuredField {
	/**
	 * Repeating group data.
	 */
	public static final class MMDRepeatingGroup {
		/**
		 * Media Destination Name.
		 */
		public String mMediaDestinationName;

		/**
		 * Resource Local ID.
		 */
		public int mResourceLocalID;

		/**
		 * Constructor.
		 */
		public MMDRepeatingGroup() {
		}

		/**
		 * Copy Constructor.
		 * 
		 * @param original the original.
		 */
		public MMDRepeatingGroup(final MMDRepeatingGroup original) {
			// A plain field copy is enough here, because the name is an immutable String and the
			// ID is a primitive.
			mMediaDestinationName = original.mMediaDestinationName;
			mResourceLocalID = original.mResourceLocalID;
		}

		/**
		 * Validates object data. Throws an exception, if an inconsistency has been found.
		 * @throws AFPDataException if the object is illegal.
		 */
		public void validate() throws AFPDataException {
			// Only the name is checked; any int value, zero included, is accepted as resource
			// local ID.
			if (mMediaDestinationName == null) {
				throw new AFPDataException("Illegal Map Media Destination: Missing Media Destination Reference.");
			}
		}

		@Override
		public int hashCode() {
			// Both fields take part in the hash, just as they both take part in equals.
			return Objects.hash(mMediaDestinationName, mResourceLocalID);
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null || getClass() != obj.getClass()) {
				return false;
			}
			final MMDRepeatingGroup other = (MMDRepeatingGroup) obj;
			return Objects.equals(mMediaDestinationName, other.mMediaDestinationName)
					&& mResourceLocalID == other.mResourceLocalID;
		}
	}

	/**
	 * List of repeating groups. 
	 */
	public List<MMDRepeatingGroup> mRepeatingGroups = new ArrayList<>();

	
	/**
	 * Constructor.
	 */
	public MapMediaDestination() {
		super(13872077);
	}

	/**
	 * Constructor.
	 * 
	 * @param accessor the accessor.
	 * @throws IOException if an I/O error occurs. 
	 */
	public MapMediaDestination(final StructuredFieldAccessor accessor) throws IOException {
		super(13872077, accessor);
		// Splits the field data into repeating groups of parsed triplets; each group becomes one
		// MMDRepeatingGroup, appended in the same order.
		final ParsedTripletInfo parsedTripletInfo = SFTripletUtil.readAndParse(accessor);
		for (ParsedRepeatingGroupInfo repeatingGroup : parsedTripletInfo.mRepeatingGroups) {
			MMDRepeatingGroup mmtRepeatingGroup = new MMDRepeatingGroup();
			boolean localIDFound = false;
			// Triplets of any other class are skipped without error, and FQN triplets are handled
			// by parseFQNTriplet in the order they appear.
			for (AbstractParsedTriplet triplet : repeatingGroup.mTriplets) {
				if (triplet instanceof FQNTriplet) {
					parseFQNTriplet(mmtRepeatingGroup, (FQNTriplet) triplet);
				}
				else if (triplet instanceof ExtendedResourceLocalIDTriplet) {
					// A second local ID triplet in the same group is rejected rather than
					// overwriting the first one.
					if (localIDFound) {
						throw new AFPDataException("Illegal Map Media Destination: "
								+ "Extended Resource Local ID Triplet must occur only once "
								+ "in each repeating group.");
					}
					parseExtendedResourceLocalIDTriplet(mmtRepeatingGroup, triplet);
					localIDFound = true;
				}
			}
			// The local ID triplet is mandatory, so a group holding only a name fails here, before
			// validate runs.
			if (!localIDFound) {
				throw new AFPDataException("Illegal Map Media Destination: Missing Extended Resource Local ID Triplet.");
			}
			// Catches a group whose local ID is present but that had no media destination
			// reference triplet.
			mmtRepeatingGroup.validate();
			mRepeatingGroups.add(mmtRepeatingGroup);
		}
	}
	
	private static void parseFQNTriplet(final MMDRepeatingGroup mmtRepeatingGroup, final FQNTriplet fqnTriplet) 
			throws AFPDataException {
		// FQN triplets of other types are ignored; a destination reference is only accepted in
		// character-string format.
		if (fqnTriplet.mFQNType == FQNTriplet.FQNType.MEDIA_DESTINATION_REFERENCE) {
			final FQNTriplet.FQNValue value = fqnTriplet.mValue;
			if (value.getFQNFormat() != FQNTriplet.FQNFormat.CHARACTER_STRING) {
				throw new AFPDataException(String.format(
						"Illegal Map Media Destination: Invalid media destination reference format: %s.",
						value.getFQNFormat()));
			}
			// A non-null name means an earlier reference in this group was already stored, so the
			// duplicate is rejected.
			if (mmtRepeatingGroup.mMediaDestinationName != null) {
				throw new AFPDataException("Illegal Map Media Destination: "
						+ "Media destination reference must occur only once in each repeating group.");
			}
			mmtRepeatingGroup.mMediaDestinationName = value.getName();
		}
	}

	private static void parseExtendedResourceLocalIDTriplet(final MMDRepeatingGroup mmtRepeatingGroup,
			final AbstractParsedTriplet triplet) throws AFPDataException {
		final ExtendedResourceLocalIDTriplet LocalIDTriplet = (ExtendedResourceLocalIDTriplet) triplet;
		// Any resource type other than media destination is an error, even though the triplet
		// class matched.
		if (LocalIDTriplet.mResourceType
				!= ExtendedResourceLocalIDTriplet.ExtendedResourceType.MEDIA_DESTINATION_RESOURCE) {
			throw new AFPDataException(String.format("Illegal Map Media Destination: Invalid resource type: %s.",
					LocalIDTriplet.mResourceType));
		}
		// The triplet's ID is narrowed to int with a cast, and the group keeps that int.
		mmtRepeatingGroup.mResourceLocalID = (int) LocalIDTriplet.mResourceLocalID;
	}

	@Override
	protected StructuredField internalToRawStructuredField(final TripletContext context) throws AFPException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (final DataOutputStream dataOut = new DataOutputStream(baos)) {
			// Each group is written as a 2-byte length followed by its triplets. The length counts
			// the two length bytes too, so 20 bytes of triplet data get the prefix 22. An empty
			// list yields empty field data.
			for (MMDRepeatingGroup mmdRepeatingGroup : mRepeatingGroups) {
				final byte[] repeatingGroupData = repeatingGroupToRawData(mmdRepeatingGroup, context);
				dataOut.writeShort(repeatingGroupData.length + 2); // Repeating Group Length
				dataOut.write(repeatingGroupData);
			}
		}
		catch (AFPException e) {
			// AFPException passes through unchanged; the handler below only wraps other I/O
			// errors, which writes into a ByteArrayOutputStream do not raise.
			throw e;
		}
		catch (IOException e) {
			// Should never happen
			throw new IllegalStateException("Corrupted code.", e);
		}
		return new StructuredField(13872077, 0, null, baos.toByteArray());
	}

	private static byte[] repeatingGroupToRawData(final MMDRepeatingGroup mmdRepeatingGroup,
			final TripletContext contextParam) throws IOException {
		// Validating first guarantees a non-null name before it is wrapped in a character-string
		// FQN value.
		mmdRepeatingGroup.validate();
		// Each group is encoded with its own TripletContext built from the caller's context.
		final TripletContext context = new TripletContext(contextParam);
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (final RawTripletWriter tripletWriter = new RawTripletWriter(baos)) {
			{
				// The destination reference triplet is written before the local ID triplet, while
				// the parser accepts them in either order.
				final FQNTriplet mediaDestinationReferenceTriplet = 
						new FQNTriplet(FQNTriplet.FQNType.MEDIA_DESTINATION_REFERENCE,
								FQNTriplet.FQNValue.newCharacterString(mmdRepeatingGroup.mMediaDestinationName));
				tripletWriter.write(mediaDestinationReferenceTriplet.toRawTriplet(context));
			}
			{
				final ExtendedResourceLocalIDTriplet localIDTriplet = 
						new ExtendedResourceLocalIDTriplet(
								ExtendedResourceLocalIDTriplet.ExtendedResourceType.MEDIA_DESTINATION_RESOURCE,
								mmdRepeatingGroup.mResourceLocalID);
				tripletWriter.write(localIDTriplet.toRawTriplet(context));
			}
		}
		return baos.toByteArray();
	}

	/**
	 * Checks each group without serializing anything and stops at the first invalid one.
	 */
	public void validate() throws AFPException {
		for (MMDRepeatingGroup mmdRepeatingGroup : mRepeatingGroups) {
			mmdRepeatingGroup.validate();
		}
	}
}
