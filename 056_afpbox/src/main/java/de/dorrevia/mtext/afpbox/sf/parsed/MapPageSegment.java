/*
 * Converts a Map Page Segment structured field between raw bytes and a list of page segment names.
 * The raw form is a one-byte repeating group length and three reserved bytes, followed by
 * fixed-size groups whose name sits in bytes 4 to 11. Parsing honours whatever group length the
 * data declares, as long as it is at least 12. Writing checks that no name is null and always
 * emits 12-byte groups.
 */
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

public final class MapPageSegment extends AbstractParsedStructuredField {

	public static final class MPSRepeatingGroup {
		public String mPageSegmentName;

		public MPSRepeatingGroup(final String pageSegmentName) {
			mPageSegmentName = pageSegmentName;
		}

		public MPSRepeatingGroup(final MPSRepeatingGroup ls) {
			mPageSegmentName = ls.mPageSegmentName;
		}

		public void validate() throws AFPDataException {
			if (mPageSegmentName == null) {
				throw new AFPDataException("Illegal Map Page Segment: Missing page segment name.");
			}
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(mPageSegmentName);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null || getClass() != obj.getClass())
				return false;
			final MPSRepeatingGroup other = (MPSRepeatingGroup) obj;
			return Objects.equals(mPageSegmentName, other.mPageSegmentName);
		}
	}

	/**
	 * Names in wire order; an empty list is allowed both when reading and when writing.
	 */
	public List<MPSRepeatingGroup> mRepeatingGroups = new ArrayList<>();

	public MapPageSegment() {
		super(13873503);
	}

	public MapPageSegment(StructuredFieldAccessor accessor) throws IOException {
		super(13873503, accessor);

		final TripletContext tripletContext = accessor.getTripletContext();
		final Charset charset = tripletContext.mCharset;
		try (InputStream in = accessor.getSegmentedDataAsStream()) {
			int groupLength = in.read();
			if (groupLength == -1) {
				throw new AFPDataException("Missing repeating group length in Map Page Segment.");
			}
			// Twelve is the smallest length that holds the four leading bytes plus the eight-byte
			// name read at offset 4.
			if (groupLength < 12) {
				throw new AFPDataException("Invalid repeating group length in Map Page Segment.");
			}
			long skipped = StreamUtil.trySkipNBytes(in, 3L); // reserved
			if (skipped < 3L) {
				throw new AFPDataException("Invalid Map Page Segment: Cannot read reserved bytes.");
			}
			// Reads whole groups until the stream is exhausted: with a declared length of 12, 24
			// remaining bytes yield two names, while 30 bytes fail on the trailing 6.
			while (true) {
				byte[] buffer = new byte[groupLength];
				int read = StreamUtil.readUntilDone(in, buffer);
				if (read <= 0) {
					break;
				} else if (read < groupLength) {
					throw new StreamCorruptedException("Invalid repeating group format in Map Page Segment.");
				}
				// Bytes before offset 4, and any beyond offset 11 in a longer group, are not
				// interpreted.
				String pageSegmentName = ByteArrayUtil.getPaddedString(buffer, 4, 8, charset);
				mRepeatingGroups.add(new MPSRepeatingGroup(pageSegmentName));
			}
		}
	}

	@Override
	protected StructuredField internalToRawStructuredField(final TripletContext context) throws AFPException {
		validate();
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The header is fixed because every group written below is exactly 12 bytes, with
			// bytes 0 to 3 left zero.
			baos.write(12); // Repeating Group Length
			baos.write(0); // reserved
			baos.write(0); // reserved
			baos.write(0); // reserved
			for (final MPSRepeatingGroup repeatingGroup : mRepeatingGroups) {
				final byte[] rawRepeatingGroup = new byte[12];
				// Encodes the name with the charset of the context passed in, matching parsing,
				// which decodes with the charset from the accessor's context.
				ByteArrayUtil.setPaddedString(rawRepeatingGroup, 4, 8, context.mCharset, repeatingGroup.mPageSegmentName);
				baos.write(rawRepeatingGroup);
			}
			return new StructuredField(13873503, 0, null, baos.toByteArray());
		} catch (AFPException e) {
			throw e;
		} catch (IOException e) {
			throw new IllegalStateException("Corrupted code.", e);
		}
	}

	public void validate() throws AFPException {
		for (final MPSRepeatingGroup repeatingGroup : mRepeatingGroups) {
			repeatingGroup.validate();
		}
	}
}
