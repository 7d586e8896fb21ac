/*
 * Converts a Map Page Overlay structured field between its raw triplet form and a list of
 * repeating groups, each pairing a resource object reference name with a page overlay local ID.
 * The parsing constructor gets grouped triplets from SFTripletUtil, enforces presence and
 * uniqueness rules per group, and validates each group before keeping it. Writing runs validate
 * first, then serializes the groups in list order through repeatingGroupToRawData, prefixing each
 * with its own length. Callers may edit the public list between parsing and writing because
 * validation is repeated at write time.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractParsedTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.FQNTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceLocalIDTriplet;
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

public final class MapPageOverlay extends AbstractParsedStructuredField {

	/**
	 * Groups in wire order; entries added or changed by callers are checked again by validate when
	 * written.
	 */
	public List<MPORepeatingGroup> mRepeatingGroups = new ArrayList<>();

	public MapPageOverlay() {
		super(13872088);
	}

	public MapPageOverlay(final StructuredFieldAccessor sfAccessor) throws IOException {
		super(13872088, sfAccessor);

		final ParsedTripletInfo parsedTripletInfo = SFTripletUtil.readAndParse(sfAccessor);
		for (final ParsedRepeatingGroupInfo repeatingGroup : parsedTripletInfo.mRepeatingGroups) {
			final MPORepeatingGroup mpoRepeatingGroup = new MPORepeatingGroup();
			// Tracks the local ID separately because mResourceLocalID is a primitive int whose
			// default of 0 cannot show that the triplet was absent.
			boolean localIDFound = false;
			for (AbstractParsedTriplet triplet : repeatingGroup.mTriplets) {
				if (triplet instanceof FQNTriplet fqnTriplet) {
					// Only the resource object reference FQN type is stored; FQN triplets of any
					// other type are accepted and dropped, as are triplets of classes not tested
					// here.
					switch (fqnTriplet.mFQNType) {
						case RESOURCE_OBJECT_REFERENCE:
							if (mpoRepeatingGroup.mResourceObjectReference != null) {
								throw new AFPDataException("Illegal Map Page Overlay: Resource Object Reference Triplet must occur only once in each repeating group.");
							}
							mpoRepeatingGroup.mResourceObjectReference = fqnTriplet.mValue.getName();
							break;

						default:
							break;
					}
				} else if (triplet instanceof ResourceLocalIDTriplet resourceLocalIDTriplet) {
					// The type check runs before the duplicate check, so a second local ID triplet
					// with a wrong type reports the type error instead.
					if (resourceLocalIDTriplet.mResourceType != ResourceLocalIDTriplet.ResourceType.PAGE_OVERLAY) {
						throw new AFPDataException(String.format("Illegal Map Page Overlay: Invalid resource type: %s.",
								resourceLocalIDTriplet.mResourceType));
					}
					if (localIDFound) {
						throw new AFPDataException("Illegal Map Page Overlay: Resource Local ID Triplet must occur only once in each repeating group.");
					}
					localIDFound = true;
					mpoRepeatingGroup.mResourceLocalID = resourceLocalIDTriplet.mResourceLocalID;
				}
			}
			if (!localIDFound) {
				throw new AFPDataException("Illegal Map Page Overlay: Missing Resource Local ID Triplet.");
			}
			// Rejects a group that had a local ID but no resource object reference triplet.
			mpoRepeatingGroup.validate();
			mRepeatingGroups.add(mpoRepeatingGroup);
		}
	}

	@Override
	protected StructuredField internalToRawStructuredField(final TripletContext context) throws AFPException {
		// Runs first so that a group without a reference is rejected before any bytes are built.
		validate();

		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (final DataOutputStream dataOut = new DataOutputStream(baos)) {
			for (final MPORepeatingGroup mpoRepeatingGroup : mRepeatingGroups) {
				byte[] repeatingGroupData = repeatingGroupToRawData(mpoRepeatingGroup, context);

				// The two-byte length counts itself: a group whose triplets take 20 bytes is
				// written as 22 followed by those 20 bytes.
				dataOut.writeShort(repeatingGroupData.length + 2); // RG length
				dataOut.write(repeatingGroupData);
			}
		} catch (AFPException e) {
			throw e;
		} catch (IOException e) {
			throw new IllegalStateException("Corrupted code.", e);
		}
		return new StructuredField(13872088, 0, null, baos.toByteArray());
	}

	private byte[] repeatingGroupToRawData(final MPORepeatingGroup mpoRepeatingGroup, final TripletContext context) throws IOException {
		// Each group gets its own TripletContext built from the caller's, and both triplets of
		// that group are encoded with it.
		final TripletContext tripletContext = new TripletContext(context);
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (final RawTripletWriter tripletWriter = new RawTripletWriter(baos)) {
			// Triplets are always written in this order: the reference first, then the local ID
			// with its type fixed to page overlay.
			final FQNTriplet resourceObjectReferenceTriplet = new FQNTriplet(FQNTriplet.FQNType.RESOURCE_OBJECT_REFERENCE,
					FQNTriplet.FQNValue.newCharacterString(mpoRepeatingGroup.mResourceObjectReference));
			tripletWriter.write(resourceObjectReferenceTriplet.toRawTriplet(tripletContext));

			final ResourceLocalIDTriplet resourceLocalIDTriplet = new ResourceLocalIDTriplet(ResourceLocalIDTriplet.ResourceType.PAGE_OVERLAY,
					mpoRepeatingGroup.mResourceLocalID);
			tripletWriter.write(resourceLocalIDTriplet.toRawTriplet(tripletContext));
		}
		return baos.toByteArray();
	}

	public void validate() throws AFPException {
		for (final MPORepeatingGroup repeatingGroup : mRepeatingGroups) {
			repeatingGroup.validate();
		}
	}

	public static final class MPORepeatingGroup {
		public String mResourceObjectReference;
		public int mResourceLocalID;

		public MPORepeatingGroup() {
		}

		public MPORepeatingGroup(final MPORepeatingGroup ls) {
			mResourceObjectReference = ls.mResourceObjectReference;
			mResourceLocalID = ls.mResourceLocalID;
		}

		public void validate() throws AFPDataException {
			if (mResourceObjectReference == null) {
				throw new AFPDataException("Illegal Map Page Overlay: Missing Resource Object Reference FQN Triplet.");
			}
		}

		@Override
		public int hashCode() {
			return Objects.hash(mResourceObjectReference, mResourceLocalID);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null || getClass() != obj.getClass())
				return false;
			final MPORepeatingGroup other = (MPORepeatingGroup) obj;
			return Objects.equals(mResourceObjectReference, other.mResourceObjectReference) && mResourceLocalID == other.mResourceLocalID;
		}
	}
}
