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

/**
 * Maps page overlay names to resource local IDs.
 * <p>
 */
public final class MapPageOverlay extends AbstractParsedStructuredField
{
	/**
	 * List of repeating groups of the Map Page Overlay structured field.
	 */
	public List<MPORepeatingGroup> mRepeatingGroups = new ArrayList<>();


	/**
	 * Defines a single repeating group of the {@link MapPageOverlay} parsed
	 * structured field.
	 * <p>
	 */
	public static final class MPORepeatingGroup
	{
		/**
		 * The fully qualified name of the page overlay.
		 */
		public String mResourceObjectReference;

		/**
		 * The resource local ID of the linked page overlay.
		 */
		public int mResourceLocalID;

		public MPORepeatingGroup()
		{
		}

		/**
		 * Copy constructor. Both fields are a String and an int, so the copy shares nothing
		 * mutable with the original.
		 */
		public MPORepeatingGroup(MPORepeatingGroup original)
		{
			mResourceObjectReference = original.mResourceObjectReference;
			mResourceLocalID = original.mResourceLocalID;
		}

		/**
		 * Validates the repeating group so that the given data should be able to be
		 * converted into a Map PageOverlay structured field without any errors.
		 * <p>
		 * Examples for errors are missing mandatory triplets etc.
		 * 
		 * @throws AFPDataException if the repeating group is not valid
		 */
		public void validate() throws AFPDataException
		{
			// Only the name is checked here. The local ID is an int, so it always has a value,
			// which is zero when never set.
			if (mResourceObjectReference == null)
			{
				throw new AFPDataException("Illegal Map Page Overlay: Missing Resource Object Reference FQN Triplet.");
			}
		}

		/**
		 * Uses the same two fields as equals, so equal groups always produce equal hash codes.
		 */
		@Override
		public int hashCode()
		{
			return Objects.hash(mResourceObjectReference, mResourceLocalID);
		}

		@Override 
		public boolean equals(Object obj)
		{
			if (this == obj)
			{
				return true;
			}
			if (obj == null || getClass() != obj.getClass())
			{
				return false;
			}

			MPORepeatingGroup other = (MPORepeatingGroup) obj;
			if (!Objects.equals(mResourceObjectReference, other.mResourceObjectReference) ||
					mResourceLocalID != other.mResourceLocalID) 
			{
				return false;
			}

			return true;
		}
	}


	public MapPageOverlay()
	{
		super(13872088);
	}

	public MapPageOverlay(StructuredFieldAccessor accessor) throws IOException
	{
		super(13872088, accessor);

		// Triplets arrive already split into repeating groups. Each group is handled on its own
		// and must carry its own Resource Local ID triplet.
		ParsedTripletInfo parsedTriplets = SFTripletUtil.readAndParse(accessor);

		for (ParsedRepeatingGroupInfo repeatingGroupInfo : parsedTriplets.mRepeatingGroups)
		{
			MPORepeatingGroup repeatingGroup = new MPORepeatingGroup();

			// Tracked separately because mResourceLocalID cannot tell a missing triplet from an
			// explicit zero.
			boolean haveResourceLocalIDTriplet = false;

			// Triplets other than FQN and Resource Local ID are skipped without error and are lost
			// on a parse and rewrite.
			for (AbstractParsedTriplet triplet : repeatingGroupInfo.mTriplets)
			{
				if (triplet instanceof FQNTriplet)
				{
					FQNTriplet fqnTriplet = (FQNTriplet)triplet;

					switch (fqnTriplet.mFQNType)
					{
						case RESOURCE_OBJECT_REFERENCE:
							if (repeatingGroup.mResourceObjectReference != null)
							{
								throw new AFPDataException("Illegal Map Page Overlay: Resource Object Reference Triplet must occur only once in each repeating group.");
							}

							repeatingGroup.mResourceObjectReference =  fqnTriplet.mValue.getName();
							break;
						// Other FQN types are accepted but dropped, so they do not survive a parse
						// and rewrite.
						default:
							break;
					}
				}

				else if (triplet instanceof ResourceLocalIDTriplet)
				{
					ResourceLocalIDTriplet resourceLocalIDTriplet = (ResourceLocalIDTriplet)triplet;

					// The type check runs before the duplicate check, so a second triplet of the
					// wrong type reports the type error.
					if (resourceLocalIDTriplet.mResourceType != ResourceLocalIDTriplet.ResourceType.PAGE_OVERLAY)
					{
						throw new AFPDataException(String.format("Illegal Map Page Overlay: Invalid resource type: %s.", 
								resourceLocalIDTriplet.mResourceType));
					}

					if (haveResourceLocalIDTriplet)
					{
						throw new AFPDataException("Illegal Map Page Overlay: Resource Local ID Triplet must occur only once in each repeating group.");
					}

					repeatingGroup.mResourceLocalID = resourceLocalIDTriplet.mResourceLocalID;

					haveResourceLocalIDTriplet = true;
				}
			}

			if (!haveResourceLocalIDTriplet)
			{
				throw new AFPDataException("Illegal Map Page Overlay: Missing Resource Local ID Triplet.");
			}

			// Rejects a group that had no Resource Object Reference FQN. The loop above only
			// enforces the local ID.
			repeatingGroup.validate();
			mRepeatingGroups.add(repeatingGroup);
		}
	}

	@Override
	protected StructuredField internalToRawStructuredField(TripletContext context) throws AFPException
	{
		// Fails before any bytes are written, so a null reference never reaches
		// FQNValue.newCharacterString.
		validate();

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try (DataOutputStream dataOut = new DataOutputStream(baos))
		{
			for (MPORepeatingGroup repeatingGroup : mRepeatingGroups)
			{
				byte[] data = repeatingGroupToRawData(repeatingGroup, context);

				// Each group is prefixed with a two-byte length that counts itself. For example,
				// 20 bytes of triplets are written as 22. writeShort keeps only the low 16 bits of
				// the value.
				dataOut.writeShort(data.length + 2);  // +2 for length field

				dataOut.write(data);
			}
		}
		catch (AFPException e)
		{
			// This handler sits ahead of the IOException handler so AFP errors keep their own type
			// instead of being wrapped.
			throw e;
		}
		catch (IOException e)
		{
			// All writes go to an in-memory buffer, so any other IOException is treated as a
			// programming error.
			throw new IllegalStateException("Corrupted code.", e);
		}

		return new StructuredField(13872088, 0, null,
				baos.toByteArray());
	}

	private byte[] repeatingGroupToRawData(MPORepeatingGroup repeatingGroup, TripletContext context)
			throws IOException
	{
		// Each group is written against its own TripletContext built from the caller's, not
		// against the caller's object itself.
		context = new TripletContext(context);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try (RawTripletWriter tripletWriter = new RawTripletWriter(baos))
		{
			// The FQN triplet is always written first and the local ID second, whatever order they
			// had when parsed.
			FQNTriplet fqnTriplet = new FQNTriplet(FQNTriplet.FQNType.RESOURCE_OBJECT_REFERENCE,
					FQNTriplet.FQNValue.newCharacterString(repeatingGroup.mResourceObjectReference));

			tripletWriter.write(fqnTriplet.toRawTriplet(context));

			ResourceLocalIDTriplet rliTriplet = new ResourceLocalIDTriplet(ResourceLocalIDTriplet.ResourceType.PAGE_OVERLAY,
					repeatingGroup.mResourceLocalID);

			tripletWriter.write(rliTriplet.toRawTriplet(context));
		}

		return baos.toByteArray();
	}

	/**
	 * Validates the parsed structured field so that it should be able to be
	 * converted into a raw structured field without any errors.
	 * <p>
	 * Examples for errors are missing mandatory triplets etc.
	 * 
	 * @throws AFPException if the parsed structured field is not valid
	 */
	public void validate() throws AFPException
	{
		for (MPORepeatingGroup repeatingGroup : mRepeatingGroups)
		{
			repeatingGroup.validate();
		}
	}
}
