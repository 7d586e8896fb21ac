package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Lists the names of page segments.
 * <p>
 */
public final class MapPageSegment extends AbstractParsedStructuredField
{
	/**
	 * Defines a single repeating group of the {@link MapPageSegment} parsed
	 * structured field.
	 * <p>
	 */
	public static final class MPSRepeatingGroup
	{
		public String mPageSegmentName;

		public MPSRepeatingGroup(String pageSegmentName)
		{
			mPageSegmentName = pageSegmentName;
		}

		public MPSRepeatingGroup(MPSRepeatingGroup src)
		{
			mPageSegmentName = src.mPageSegmentName;
		}

		/**
		 * Validates the repeating group so that the given data should be able to be
		 * converted into a Map Page Segment structured field without any errors.
		 * 
		 * @throws AFPDataException if the repeating group is not valid
		 */
		public void validate() throws AFPDataException
		{
			if (mPageSegmentName == null)
			{
				throw new AFPDataException("Illegal Map Page Segment: Missing page segment name.");
			}
		}

		@Override
		public int hashCode()
		{
			return Objects.hashCode(mPageSegmentName);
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

			MPSRepeatingGroup other = (MPSRepeatingGroup) obj;
			if (!Objects.equals(mPageSegmentName, other.mPageSegmentName)) 
			{
				return false;
			}

			return true;
		}
	}

	/**
	 * List of repeating groups of the Map Page Segment structured field.
	 */
	public List<MPSRepeatingGroup> mRepeatingGroups = new ArrayList<>();


	public MapPageSegment()
	{
		super(13873503);
	}

	public MapPageSegment(StructuredFieldAccessor accessor) throws IOException
	{
		super(13873503, accessor);

		// Names are decoded with the charset of this field's own triplet context. Writing uses the
		// charset of the context passed in instead.
		Charset charset = accessor.getTripletContext().mCharset;

		try (InputStream in = accessor.getSegmentedDataAsStream())
		{
			// The data begins with a single one-byte group length that applies to every group,
			// followed by three bytes that are skipped.
			int repeatingGroupLength = in.read();

			// Empty data is an error. A length below 12 could not hold the name, which sits at
			// offsets 4 to 11 of each group.
			if (repeatingGroupLength == -1)
			{
				throw new AFPDataException("Missing repeating group length in Map Page Segment.");
			}
			else if (repeatingGroupLength < 12)
			{
				throw new AFPDataException("Invalid repeating group length in Map Page Segment.");
			}

			if (StreamUtil.trySkipNBytes(in, 3L) < 3L)
			{
				throw new AFPDataException("Invalid Map Page Segment: Cannot read reserved bytes.");
			}

			// Groups follow the header back to back until the stream ends. A header followed by no
			// groups yields an empty list.
			while (true)
			{
				byte[] data = new byte[repeatingGroupLength];

				int n = StreamUtil.readUntilDone(in, data);

				if (n <= 0)
				{
					// end of stream reached
					break;
				}
				else if (n < repeatingGroupLength)
				{
					// A trailing group shorter than the declared length means the data was cut
					// off.
					throw new StreamCorruptedException("Invalid repeating group format in Map Page Segment.");
				}

				// Only bytes 4 to 11 are used. With a declared length of 16, for example, bytes 12
				// to 15 of each group are read and ignored.
				String pageSegmentName = ByteArrayUtil.getPaddedString(data, 4, 8, charset);

				mRepeatingGroups.add(new MPSRepeatingGroup(pageSegmentName));
			}
		}
	}

	@Override
	protected StructuredField internalToRawStructuredField(TripletContext context) throws AFPException
	{
		// Runs first so setPaddedString is never handed a null name.
		validate();

		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// Output always uses 12-byte groups, whatever length was parsed. Bytes 0 to 3 of each
			// group stay zero.
			baos.write(12);  // repeating group length
			baos.write(0);   // reserved bytes 
			baos.write(0);
			baos.write(0);

			for (MPSRepeatingGroup repeatingGroup : mRepeatingGroups)
			{
				byte[] data = new byte[12];

				ByteArrayUtil.setPaddedString(data, 4, 8, context.mCharset, repeatingGroup.mPageSegmentName);

				baos.write(data);
			}

			return new StructuredField(13873503, 0, null,
					baos.toByteArray());
		}
		catch (AFPException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			throw new IllegalStateException("Corrupted code.", e);
		}
	}

	/**
	 * Validates the parsed structured field so that it should be able to be
	 * converted into a raw structured field without any errors.
	 * 
	 * @throws AFPException if the parsed structured field is not valid
	 */
	public void validate() throws AFPException
	{
		for (MPSRepeatingGroup repeatingGroup : mRepeatingGroups)
		{
			repeatingGroup.validate();
		}
	}
}
