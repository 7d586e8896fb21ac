/*
 * Parses and writes a page position structured field that starts with a reserved X'01' byte
 * followed by any number of repeating groups. Each group places a page by X and Y offset,
 * orientation and sheet side or partition, with optional flags and an optional page modification
 * control ID. The parsing constructor turns each group into a PGPRepeatingGroup in stream order.
 * internalToRawStructuredField writes the groups back, choosing the shortest group length that
 * still holds each group's flags and ID. PGPSheetSideAndPartition maps the one-byte side code to
 * an enum constant through EnumCodes, which fromCode queries.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.AFPSpecialValues;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.layout.AFPSheetSide;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

// Page Position (Format 2) structured field made of variable length repeating groups
public final class PagePositionFormat2 extends AbstractParsedStructuredField {
	// bits of the page flags byte of a repeating group
	public static class PageFlags {

		/**
		 * The flags are bit masks OR-combined into mPageFlags; a value of zero lets the writer
		 * drop the flags byte entirely.
		 */
		public static final int DO_NOT_PRESENT_VARIABLE_PAGE_DATA = 0b10000000;

		public static final int DO_NOT_PRESENT_PMC_OVERLAYS = 0b01000000;

		public static final int PMC_OVERLAY_POSITION_PARTITION = 0b00100000;

		public static final int NOT_INTENDED_FOR_VIEWING = 0b00010000;

		private PageFlags() {
		}
	}

	public enum PGPSheetSideAndPartition {
		/** Presented on the front side of the default location. */
		DEFAULT_FRONT(0x00),

		/** Presented on the back side of the default location. */
		DEFAULT_BACK(0x01),

		/** Presented on the front side of partition 1. */
		PARTITION1_FRONT(0x10),

		/** Presented on the back side of partition 1. */
		PARTITION1_BACK(0x11),

		/** Presented on the front side of partition 2. */
		PARTITION2_FRONT(0x20),

		/** Presented on the back side of partition 2. */
		PARTITION2_BACK(0x21),

		/** Presented on the front side of partition 3. */
		PARTITION3_FRONT(0x30),

		/** Presented on the back side of partition 3. */
		PARTITION3_BACK(0x31),

		/** Presented on the front side of partition 4. */
		PARTITION4_FRONT(0x40),

		/** Presented on the back side of partition 4. */
		PARTITION4_BACK(0x41);

		public final int mCode;

		/** Logical sheet side. */
		public final AFPSheetSide mSheetSide;

		/** Page partition index (1..4) if a partition is specified. */
		public final Integer mPartitionNumber;

		private PGPSheetSideAndPartition(int code) {
			mCode = code;
			// The low bit gives the side and the high nibble the partition. For example, 0x31
			// gives BACK with partition 3, while 0x00 and 0x01 give no partition.
			mSheetSide = ((mCode & 0x01) == 0) ? AFPSheetSide.FRONT : AFPSheetSide.BACK;
			mPartitionNumber = (mCode & 0xF0) != 0 ? Integer.valueOf(mCode >>> 4) : null;
			// Registering inside the constructor makes every constant available to fromCode once
			// the enum class is initialised.
			EnumCodes.register(mCode, this);
		}

		public static PGPSheetSideAndPartition fromCode(int code) throws AFPEnumException {
			return EnumCodes.getEnumInstance(code, PGPSheetSideAndPartition.class);
		}
	}

	public static final class PGPRepeatingGroup {
		public int mOffsetX = 0; // a signed value!
		public int mOffsetY = 0; // a signed value!
		public AFPRotation mPageOrientation = AFPRotation.ROTATION_0;
		public PGPSheetSideAndPartition mSheetSideAndPartition = PGPSheetSideAndPartition.DEFAULT_FRONT;
		public int mPageFlags = 0;
		/**
		 * null means the group carries no ID; in the raw data this is either a group shorter than
		 * 12 bytes or the stored value 0xFF.
		 */
		public Integer mPageModificationControlID = null;

		public PGPRepeatingGroup(int offsetX, int offsetY, AFPRotation pageOrientation,
				PGPSheetSideAndPartition sheetSideAndPartition, int pageFlags, Integer pageModificationControlID) {
			mOffsetX = offsetX;
			mOffsetY = offsetY;
			mPageOrientation = pageOrientation;
			mSheetSideAndPartition = sheetSideAndPartition;
			mPageFlags = pageFlags;
			mPageModificationControlID = pageModificationControlID;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("PGPRepeatingGroup [\n");
			sb.append("    offsetX=").append(mOffsetX);
			sb.append(", \n    offsetY=").append(mOffsetY);
			sb.append(", \n    pageOrientation=").append(mPageOrientation);
			sb.append(", \n    sheetSideAndPartition=").append(mSheetSideAndPartition);
			sb.append(", \n    pageFlags=").append(FormatUtil.formatHex2Digit(mPageFlags));
			if (mPageModificationControlID != null) {
				sb.append(", \n    pageModificationControlID=").append(mPageModificationControlID);
			}
			sb.append("\n]");
			return sb.toString();
		}

	}

	public List<PGPRepeatingGroup> mRepeatingGroups = new ArrayList<>();

	public PagePositionFormat2(StructuredFieldAccessor input) throws IOException {
		super(0xD3B1AF, input);

		try (InputStream dataIn = input.getSegmentedDataAsStream()) {
			// first byte: reserved constant X'01'
			int b = dataIn.read();
			if (b < 0)
				throw new AFPDataException("Invalid Page Position (Format 2): No data.");
			if (b != 0x01)
				throw new AFPDataException("Invalid Page Position (Format 2): Reserved constant must be X'01'.");

			// Each group starts with a length byte that counts itself, so a group of length 12 is
			// followed by 11 bytes, indexed 0 to 10 in d. End of stream between groups ends the
			// loop without error, so a field with no groups yields an empty list.
			while ((b = dataIn.read()) >= 0) {
				int len = b;
				if (len < 10 || len > 12)
					throw new AFPDataException("Invalid repeating group format in Page Position (Format 2).");
				byte[] d = new byte[len - 1];
				// A group cut short by end of stream is reported as corrupted instead of being
				// partially parsed.
				if (StreamUtil.readUntilDone(dataIn, d) < d.length)
					throw new StreamCorruptedException("Invalid repeating group format in Page Position (Format 2).");
				int offsetX = ByteArrayUtil.get3BytesSigned(d, 0);
				int offsetY = ByteArrayUtil.get3BytesSigned(d, 3);
				// Layout of d: X at 0 to 2, Y at 3 to 5, the orientation word at 6 and 7, the side
				// code at 8, flags at 9 when len is at least 11, and the ID at 10 when len is 12.
				AFPRotation pageOrientation = AFPRotation.fromRaw(ByteArrayUtil.getWord(d, 6));
				PGPSheetSideAndPartition sheetSideAndPartition = PGPSheetSideAndPartition.fromCode(ByteArrayUtil.getByte(d,  8));
				int pageFlags = (len >= 11) ? ByteArrayUtil.getByte(d, 9) : 0;
				// A stored ID of 0xFF becomes null, so such a group reads the same as a shorter
				// group without an ID.
				Integer pageModificationControlID = (len >= 12) ? AFPSpecialValues
						.replace(Integer.valueOf(ByteArrayUtil.getByte(d, 10)), Integer.valueOf(0xFF), null) : null;
				mRepeatingGroups.add(new PGPRepeatingGroup(offsetX, offsetY, pageOrientation, sheetSideAndPartition,
						pageFlags, pageModificationControlID));
			}
		}
	}

	@Override
	protected StructuredField internalToRawStructuredField(TripletContext tripletContext) throws AFPException {
		// The IOException catch is needed because ByteArrayOutputStream inherits write(byte[])
		// from OutputStream, which declares it; such a failure becomes an unchecked
		// IllegalStateException, while AFPException is rethrown unchanged.
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			bout.write(0x01);
			for (PGPRepeatingGroup pg : mRepeatingGroups) {
				// Length is 12 whenever an ID is present, else 11 if any flag is set, else 10. A
				// group parsed as 11 bytes with zero flags, or as 12 bytes with ID 0xFF, is
				// therefore written back shorter: for example, length 12 with flags 0 and ID 0xFF
				// becomes length 10.
				int len = (pg.mPageModificationControlID != null) ? 12 : (pg.mPageFlags != 0) ? 11 : 10;
				bout.write(len);
				byte[] d = new byte[len - 1];
				// Offsets and codes go to the same positions in d that the parsing constructor
				// reads them from.
				ByteArrayUtil.set3Bytes(d, 0, pg.mOffsetX);
				ByteArrayUtil.set3Bytes(d, 3, pg.mOffsetY);
				ByteArrayUtil.setWord(d, 6, pg.mPageOrientation.toRaw());
				ByteArrayUtil.setByte(d, 8, pg.mSheetSideAndPartition.mCode);
				if (len >= 11)
					ByteArrayUtil.setByte(d, 9, pg.mPageFlags);
				if (len >= 12)
					ByteArrayUtil.setByte(d, 10,
							AFPSpecialValues.replace(pg.mPageModificationControlID, null, Integer.valueOf(0xFF)));
				bout.write(d);
			}
			return new StructuredField(mTypeID, 0, null, bout.toByteArray());
		} catch (AFPException e) {
			throw e;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("PagePositionFormat2 [\n");
		boolean first = true;
		for (PGPRepeatingGroup pg : mRepeatingGroups) {
			if (!first) {
				sb.append(",\n");
			}
			// Every line of a group's text gets four more spaces of indent, so the groups nest
			// visibly inside this field's brackets.
			sb.append("    ").append(pg.toString().replace("\n", "\n    "));
			first = false;
		}
		sb.append("\n]");
		return sb.toString();
	}

}
