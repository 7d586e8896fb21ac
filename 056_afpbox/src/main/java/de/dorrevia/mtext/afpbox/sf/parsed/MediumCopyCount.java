/*
 * Converts a Medium Copy Count structured field between raw bytes and a list of copy-range groups,
 * each six bytes long. Parsing reads groups back to back until the data ends and requires at least
 * one group. Writing lays the groups out again at six-byte steps in list order.
 */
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

public final class MediumCopyCount extends AbstractParsedStructuredField {
	
	public static final class MCCRepeatingGroup {
		/**
		 * Start and end copy numbers are two-byte words at offsets 0 and 2 of each group.
		 */
		public int mStartCopyNumber;
		public int mEndCopyNumber;
		public int mMediumModificationControlID;
		
		public MCCRepeatingGroup(int startCopyNumber, int endCopyNumber, int mediumModificationControlID) {
			mStartCopyNumber = startCopyNumber;
			mEndCopyNumber = endCopyNumber;
			mMediumModificationControlID = mediumModificationControlID;
		}
		
		@Override
		public String toString() {
			return "MCCRepeatingGroup [startCopyNumber=" + mStartCopyNumber + ", endCopyNumber=" + mEndCopyNumber + ", mediumModificationControlID="
					+ mMediumModificationControlID + "]";
		}
	}
	
	public List<MCCRepeatingGroup> mRepeatingGroups = new ArrayList<>();

	/**
	 * Stores the given list itself, not a copy, and does not check whether it is empty.
	 */
	public MediumCopyCount(final List<MCCRepeatingGroup> repeatingGroups) {
		super(13869704);
		mRepeatingGroups = repeatingGroups;
	}
	
	public MediumCopyCount(final StructuredFieldAccessor sfAccessor) throws IOException {
		super(13869704, sfAccessor);
		
		try (InputStream in = sfAccessor.getSegmentedDataAsStream()) {
			while(true) {
				byte[] buffer = new byte[6];
				int read = StreamUtil.readUntilDone(in, buffer); 
				if (read <= 0) {
					break;
				} else if (read < 6) {
					throw new StreamCorruptedException("Invalid repeating group format in Medium Copy Count.");
				} else {
					int startCopyNumber = ByteArrayUtil.getWord(buffer, 0);
					int endCopyNumber = ByteArrayUtil.getWord(buffer, 2);
					// Byte 4 of each group is not read here and is left zero when writing.
					int mediumModificationControlID = ByteArrayUtil.getByte(buffer, 5);
					mRepeatingGroups.add(new MCCRepeatingGroup(startCopyNumber, endCopyNumber, mediumModificationControlID));
				}
			}
			if (mRepeatingGroups.isEmpty()) {
				throw new AFPDataException("No repeating groups defined in Medium Copy Count.");
			}
		}
	}
	
	@Override
	protected StructuredField internalToRawStructuredField(final TripletContext context) throws AFPException {
		// Output size is exactly six bytes per group, so an empty list yields empty data; this
		// path does no emptiness check.
		byte[] data = new byte[mRepeatingGroups.size() * 6];
		int offset = 0;
		for (final MCCRepeatingGroup repeatingGroup : mRepeatingGroups) {
			ByteArrayUtil.setWord(data, offset, repeatingGroup.mStartCopyNumber);
			ByteArrayUtil.setWord(data, offset + 2, repeatingGroup.mEndCopyNumber);
			ByteArrayUtil.setByte(data, offset + 5, repeatingGroup.mMediumModificationControlID);
			offset += 6;
		}
		return new StructuredField(13869704, 0, null, data);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("MediumCopyCount [\n    ");
		boolean isFirst = true;
		for (final MCCRepeatingGroup repeatingGroup : mRepeatingGroups) {
			if (!isFirst) {
				sb.append(",\n    ");
			}
			// Indents any line breaks inside a group's text so nested lines align under the
			// four-space prefix.
			sb.append(repeatingGroup.toString().replace("\n", "\n    "));
			isFirst = false;
		}
		sb.append("\n]");
		return sb.toString();
	}
}
