/*
 * Represents a Map Media Destination structured field as a list of repeating groups, each pairing
 * a media destination name with a local resource ID. The reading constructor goes through the
 * parsed groups one by one, fills each MMDRepeatingGroup from its fully qualified name and
 * extended resource local ID triplets, and rejects malformed groups. Writing validates every
 * group, serializes it as those two triplets and prefixes each group with its own two-byte length.
 * The list is public and mutable, so validate can check all groups after edits.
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
 * <p>
 * Structured field Map Media Destination (X'D3ABCD) representation. 
 * </p>
 *
 */
public final class MapMediaDestination extends AbstractParsedStructuredField {
	
	/**
	 * Representation of an MMD repeating group. 
	 */
	public static final class MMDRepeatingGroup {
		
		/** The name of the media destination 
		 *  (FQNames Media Destination Reference Triplet) or null. */
		public String mMediaDestinationName;

		/** The local ID of the media destination resource. */
		public int mResourceLocalID;
		
		/**
		 * Default constructor.
		 */
		public MMDRepeatingGroup() {
		}
		
		/**
		 * Copy constructor.
		 * 
		 * @param other  the object to copy.
		 */
		public MMDRepeatingGroup(MMDRepeatingGroup other) {
			// A String and an int are immutable values, so copying them field by field yields a
			// fully independent group.
			mMediaDestinationName = other.mMediaDestinationName;
			mResourceLocalID = other.mResourceLocalID;
		}
		
		/**
		 * Validates this repeating group.
		 * 
		 * @throws AFPDataException  if this repeating group is not valid.
		 */
		public void validate() throws AFPDataException {
			// Only the name is checked; any int is accepted as the local ID, including the default
			// 0 of a new group.
			if (mMediaDestinationName == null) {
				throw new AFPDataException("Illegal Map Media Destination: Missing Media Destination Reference.");
			} 
		}
		
		@Override
		public int hashCode() {
			return Objects.hash(mMediaDestinationName, mResourceLocalID);
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null || getClass() != obj.getClass())
				return false;
			MMDRepeatingGroup other = (MMDRepeatingGroup) obj;
			// Objects.equals lets two groups whose names are both null compare equal.
			if (!Objects.equals(mMediaDestinationName, other.mMediaDestinationName) || mResourceLocalID != other.mResourceLocalID)
				return false;
			return true;
		}

	}

	/** The repeating groups. */
	public List<MMDRepeatingGroup> mRepeatingGroups = new ArrayList<>();
	
	/**
	 * Constructor.
	 */
	public MapMediaDestination() {
		super(0xD3ABCD);
	}
	
	/**
	 * Constructor used for the reading process.
	 */
	public MapMediaDestination(StructuredFieldAccessor sfAccessor) throws IOException {
		super(0xD3ABCD, sfAccessor);
		// Each parsed repeating group becomes one MMDRepeatingGroup in the same order; if there
		// are no groups, the list stays empty.
		ParsedTripletInfo tripletInfo = SFTripletUtil.readAndParse(sfAccessor);
		for (ParsedRepeatingGroupInfo repeatingGroupInfo : tripletInfo.mRepeatingGroups) {
			MMDRepeatingGroup mmtRepeatingGroup = new MMDRepeatingGroup();
			boolean localIDFound = false;
			for (AbstractParsedTriplet triplet : repeatingGroupInfo.mTriplets) {
				// FQN triplets of other types pass through parseFQNTriplet without effect, and
				// triplets of any other class are ignored.
				if (triplet instanceof FQNTriplet) {
					parseFQNTriplet(mmtRepeatingGroup, (FQNTriplet) triplet);
				}
				else if (triplet instanceof ExtendedResourceLocalIDTriplet) {
					// The flag makes the local ID triplet required exactly once: a second one
					// fails here, and a missing one fails after the loop.
					if (localIDFound) {
						throw new AFPDataException("Illegal Map Media Destination: Extended Resource Local ID Triplet "
								+ "must occur only once in each repeating group.");
					}
					parseExtendedResourceLocalIDTriplet(mmtRepeatingGroup, triplet);
					localIDFound = true;
				}
			}
			if (!localIDFound) {
				throw new AFPDataException("Illegal Map Media Destination: Missing Extended Resource Local ID Triplet.");
			}
			// Presence of the local ID was checked above; validate adds the check that a media
			// destination reference was found.
			mmtRepeatingGroup.validate();
			mRepeatingGroups.add(mmtRepeatingGroup);
		}
	}
	
	private static void parseFQNTriplet(MMDRepeatingGroup mmtRepeatingGroup, FQNTriplet fqnTriplet) throws AFPDataException {
		// Only the media destination reference type is taken; FQN triplets of other types return
		// without changing the group.
		if (fqnTriplet.mFQNType == FQNTriplet.FQNType.MEDIA_DESTINATION_REFERENCE) {
			FQNTriplet.FQNValue fqnValue = fqnTriplet.mValue;
			if (fqnValue.getFQNFormat() != FQNTriplet.FQNFormat.CHARACTER_STRING) {
				throw new AFPDataException(String.format("Illegal Map Media Destination: Invalid media destination reference format: %s.", fqnValue.getFQNFormat()));
			}
			// A non-null name means an earlier reference in the same group, because each group
			// starts as a new object with a null name.
			if (mmtRepeatingGroup.mMediaDestinationName != null) {
				throw new AFPDataException("Illegal Map Media Destination: Media destination reference must occur only once in each repeating group.");
			}
			mmtRepeatingGroup.mMediaDestinationName = fqnValue.getName();
		}
	}

	private static void parseExtendedResourceLocalIDTriplet(MMDRepeatingGroup mmtRepeatingGroup, AbstractParsedTriplet triplet) throws AFPDataException {
		ExtendedResourceLocalIDTriplet LocalIDTriplet = (ExtendedResourceLocalIDTriplet) triplet;
		if (LocalIDTriplet.mResourceType != ExtendedResourceLocalIDTriplet.ExtendedResourceType.MEDIA_DESTINATION_RESOURCE) {
			throw new AFPDataException(String.format("Illegal Map Media Destination: Invalid resource type: %s.", LocalIDTriplet.mResourceType));
		}
		mmtRepeatingGroup.mResourceLocalID = (int) LocalIDTriplet.mResourceLocalID;
	}

	@Override
	protected StructuredField internalToRawStructuredField(TripletContext tripletContext) throws AFPException {
		byte[] completeData;
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			try (DataOutputStream dataOut = new DataOutputStream(baos)) {
				// Groups are written in list order; an empty list produces empty field data.
				for (MMDRepeatingGroup mpoRepeatingGroup : mRepeatingGroups) {
					byte[] repeatingGroupData = repeatingGroupToRawData(mpoRepeatingGroup, tripletContext);
					// The length is written as a big-endian two-byte short and counts itself, e.g.
					// 20 bytes of triplets are preceded by 22 (0x0016).
					dataOut.writeShort(repeatingGroupData.length + 2);
					dataOut.write(repeatingGroupData);
				}
			}
			completeData = baos.toByteArray();
		} 
		catch (AFPException ex) {
			// Rethrown unchanged so that validation errors keep their own type instead of being
			// caught by the IOException clause below.
			throw ex;
		}
		catch (IOException ex) {
			// Other I/O failures while writing to the memory buffers become an unchecked
			// IllegalStateException with the cause attached.
			throw new IllegalStateException("Corrupted code.", ex);
		}
		return new StructuredField(0xD3ABCD, 0, null, completeData);
	}
	
	private static byte[] repeatingGroupToRawData(MMDRepeatingGroup mmdRepeatingGroup, TripletContext tripletContext) throws IOException {
		// Validating first makes a group without a name fail before any triplet would be built
		// from a null name.
		mmdRepeatingGroup.validate();
		// Each group is serialized with its own TripletContext built from the caller's one, not
		// with the shared instance.
		tripletContext = new TripletContext(tripletContext);
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			try (RawTripletWriter tripletWriter = new RawTripletWriter(baos)) {
				// The reference triplet is written first and the local ID triplet second; the
				// reading constructor accepts them in either order.
				FQNTriplet mediaDestinationReferenceTriplet = new FQNTriplet(FQNTriplet.FQNType.MEDIA_DESTINATION_REFERENCE, 
						FQNTriplet.FQNValue.newCharacterString(mmdRepeatingGroup.mMediaDestinationName));
				tripletWriter.write(mediaDestinationReferenceTriplet.toRawTriplet(tripletContext));		

				ExtendedResourceLocalIDTriplet localIDTriplet = new ExtendedResourceLocalIDTriplet(
						ExtendedResourceLocalIDTriplet.ExtendedResourceType.MEDIA_DESTINATION_RESOURCE, mmdRepeatingGroup.mResourceLocalID);
				tripletWriter.write(localIDTriplet.toRawTriplet(tripletContext));
			}
			return baos.toByteArray();
		} 
	}
	
	/**
	 * Validates all repeating groups.
	 *  
	 * @throws AFPDataException  if a repeating group is not valid.
	 */
	public void validate() throws AFPException {
		// Stops at the first invalid group, whose exception reaches the caller.
		for (MMDRepeatingGroup repeatingGroup : mRepeatingGroups) {
			repeatingGroup.validate();
		}
	}
}
