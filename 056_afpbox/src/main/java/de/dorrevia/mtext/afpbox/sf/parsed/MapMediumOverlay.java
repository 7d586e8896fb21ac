/*
 * Reads a Map Medium Overlay field into a list of fixed-size repeating groups, each holding a
 * one-byte local ID, one byte of flags and an eight-byte overlay name. The constructor reads a
 * one-byte group length and skips three reserved bytes. It then cuts the rest of the segmented
 * data into blocks of that length until the stream is used up, and toString lists the groups with
 * indented lines.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;

import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Map Medium Overlay Structured Field.
 */
public final class MapMediumOverlay extends AbstractParsedStructuredField {
	/**
	 * Repeating group data.
	 */
	public static final class MapMediumOverlayRepeatingGroup {
		/**
		 * Local ID.
		 */
		public int mLocalID;
		
		/**
		 * Flags.
		 */
		public int mFlags;
		
		/**
		 * Medium map overlay name.
		 */
		public String mOverlayName;

		private MapMediumOverlayRepeatingGroup(final int localID, final int flags, final String overlayName) {
			this.mLocalID = localID;
			this.mFlags = flags;
			this.mOverlayName = overlayName;
		}

		@Override
		public String toString() {
			return "MapMediumOverlayRepeatingGroup  "
					+ "[localID=" + mLocalID 
					+ ", flags=" + FormatUtil.formatHex2Digit(mFlags) 
					+ ", overlayName=" + FormatUtil.formatString(mOverlayName) + "]";
		}
	}

	/**
	 * List of repeating groups. 
	 */
	public List<MapMediumOverlayRepeatingGroup> mRepeatingGroups = new ArrayList<>();
	
	/**
	 * Constructor.
	 * 
	 * @param accessor the accessor.
	 * @throws IOException if an I/O error occurs. 
	 */
	public MapMediumOverlay(final StructuredFieldAccessor accessor) throws IOException {
		super(13873631, accessor);
		// Overlay names are decoded with the charset of the accessor's triplet context.
		final Charset charset = accessor.getTripletContext().mCharset;
		final InputStream in = accessor.getSegmentedDataAsStream();
		int groupLength = in.read();
		if (groupLength == -1) {
			throw new AFPDataException("Missing repeating group length in Map Medium Overlay.");
		}
		// Twelve is the minimum because the name is read from bytes 4 through 11 of each group.
		if (groupLength < 12) {
			throw new AFPDataException("Invalid repeating group length in Map Medium Overlay.");
		}
		// Skip reserved bytes.
		if (StreamUtil.trySkipNBytes(in, 3L) < 3L) {
			throw new AFPDataException("Invalid Map Medium Overlay: Cannot read reserved bytes.");
		}
		// Every group has the length taken from the header. With a length of 12 and 24 bytes after
		// the header, two groups are read and the third read returns nothing, which ends the loop.
		// With 30 bytes, the third read gets only 6 bytes and throws instead.
		while (true) {
			final byte[] buffer = new byte[groupLength];
			final int bytesRead = StreamUtil.readUntilDone(in, buffer);
			if (bytesRead <= 0) {
				break;
			}
			if (bytesRead < groupLength) {
				throw new StreamCorruptedException("Invalid repeating group format in Map Medium Overlay.");
			}
			// Bytes 2 and 3, and anything past byte 11 of a group, are read into the buffer but
			// never used.
			final int localID = ByteArrayUtil.getByte(buffer, 0);
			final int flags = ByteArrayUtil.getByte(buffer, 1);
			final String overlayName = ByteArrayUtil.getPaddedString(buffer, 4, 8, charset);
			mRepeatingGroups.add(new MapMediumOverlayRepeatingGroup(localID, flags, overlayName));
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("MapMediumOverlay [\n    ");
		boolean isFirst = true;
		for (MapMediumOverlayRepeatingGroup repeatingGroup : mRepeatingGroups) {
			if (!isFirst) {
				builder.append(",\n    ");
			}
			// Every newline inside a group's string is indented by four spaces, keeping the nested
			// text aligned under the header.
			builder.append(repeatingGroup.toString().replace("\n", "\n    "));
			isFirst = false;
		}
		builder.append("\n]");
		return builder.toString();
	}

}
