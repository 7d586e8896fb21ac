package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

/**
 * Specifies a set of copy number ranges, each associated with a medium
 * modification control ID.
 */
public final class MediumCopyCount extends AbstractParsedStructuredField
{
	/**
	 * Defines a single repeating group of the {@link MediumCopyCount} parsed
	 * structured field.
	 * <p>
	 */
	public static final class MCCRepeatingGroup
	{
		/**
		 * Start copy number of the copy range this repeating group applies to.
		 */
		public int mStartCopyNumber;

		/**
		 * End copy number of the copy range this repeating group applies to.
		 */
		public int mEndCopyNumber;

		/**
		 * ID of the medium modification specified by this repeating group.
		 */
		public int mMediumModificationControlID;


		public MCCRepeatingGroup(int startCopyNumber, int endCopyNumber,
				int mediumModificationControlID)
		{
			mStartCopyNumber = startCopyNumber;
			mEndCopyNumber = endCopyNumber;
			mMediumModificationControlID = mediumModificationControlID;
		}

		@Override
		public String toString()
		{
			StringBuilder builder = new StringBuilder();
			builder.append("MCCRepeatingGroup [");
			builder.append("startCopyNumber=");
			builder.append(mStartCopyNumber);
			builder.append(", endCopyNumber=");
			builder.append(mEndCopyNumber);
			builder.append(", mediumModificationControlID=");
			builder.append(mMediumModificationControlID);
			builder.append("]");
			return builder.toString();
		}
	}

	/**
	 * List of repeating groups of the Medium Copy Count structured field.
	 */
	public List<MCCRepeatingGroup> mRepeatingGroups = new ArrayList<>();


	public MediumCopyCount(List<MCCRepeatingGroup> repeatingGroups)
	{
		super(13869704);

		// Stores the caller's list itself rather than a copy, so later changes to that list show
		// up in this field.
		mRepeatingGroups = repeatingGroups;
	}

	public MediumCopyCount(StructuredFieldAccessor accessor) throws IOException
	{
		super(13869704, accessor);

		try (InputStream in = accessor.getSegmentedDataAsStream())
		{
			while (true)
			{
				// Each group is exactly 6 bytes with no length prefix: a start word, an end word,
				// one byte that is not read, then the control ID in the last byte.
				byte[] data = new byte[6];

				int n = StreamUtil.readUntilDone(in, data);

				// A clean end of stream after a whole group stops the loop. A partial group throws
				// instead.
				if (n <= 0)
				{
					// end of stream reached
					break;
				}
				else if (n < 6)
				{
					throw new StreamCorruptedException("Invalid repeating group format in Medium Copy Count.");
				}

				int startCopyNumber = ByteArrayUtil.getWord(data, 0);
				int endCopyNumber = ByteArrayUtil.getWord(data, 2);
				int mediumModificationControlID = ByteArrayUtil.getByte(data, 5);

				mRepeatingGroups.add(new MCCRepeatingGroup(startCopyNumber, endCopyNumber,
						mediumModificationControlID));
			}

			// At least one group is required, so empty data is rejected.
			if (mRepeatingGroups.isEmpty())
			{
				throw new AFPDataException("No repeating groups defined in Medium Copy Count.");
			}
		}
	}

	@Override
	protected StructuredField internalToRawStructuredField(TripletContext context) throws AFPException
	{
		// Six bytes per group, so three groups give 18 bytes. The byte at offset 4 of each group
		// is never set and stays zero. An empty list yields empty data.
		byte[] data = new byte[6 * mRepeatingGroups.size()];

		int i = 0;

		for (MCCRepeatingGroup repeatingGroup : mRepeatingGroups)
		{
			ByteArrayUtil.setWord(data, i, repeatingGroup.mStartCopyNumber);
			ByteArrayUtil.setWord(data, i + 2, repeatingGroup.mEndCopyNumber);
			ByteArrayUtil.setByte(data, i + 5, repeatingGroup.mMediumModificationControlID);

			i += 6;
		}

		return new StructuredField(13869704, 0, null,
				data);
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("MediumCopyCount [\n    ");

		boolean firstGroup = true;

		for (MCCRepeatingGroup repeatingGroup : mRepeatingGroups)
		{
			if (!firstGroup)
			{
				builder.append(",\n    ");
			}

			// Shifts any line breaks in the group's text by four spaces so nested lines align with
			// the list's own indentation.
			builder.append(repeatingGroup.toString().replace("\n", "\n    "));

			firstGroup = false;
		}

		builder.append("\n]");

		return builder.toString();
	}
}
