/*
 * Parses and rebuilds a font orientation structured field. The field's data is a run of fixed
 * 26-byte repeating groups. The accessor constructor pulls the segmented data as a stream and
 * decodes one group at a time into FNORepeatingGroup objects until the stream is empty.
 * internalToRawStructuredField encodes the list back into one byte array, in list order. Both
 * directions take the group length from the shared FontControl, so it must be set first, and both
 * reject any length other than 26. FNOOrientationControlFlags supplies masks and helpers for the
 * flags byte kept in each group.
 */
package de.dorrevia.mtext.afpbox.foca.sf;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractParsedStructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The <code>Font Orientation</code> (FNO) structured field.
 * 
 */
public final class FontOrientation extends AbstractParsedStructuredField {
	
	/**
	 * Supplies the repeating group length for both parsing and serialising; it is read again for
	 * every group, so changing it between calls changes how later groups are handled.
	 */
	public FontControl mFontControl;
	/**
	 * Kept in the order the groups appear in the data, which is also the order they are written
	 * back.
	 */
	public List<FNORepeatingGroup> mRepeatingGroups;
	
	/**
	 * Creates a new structured field. The structured field has the
	 * identifier X'D3AE89'. 
	 * 
	 * @param fontControl  the font control
	 * @param repeatingGroups  the repeating groups
	 */
	public FontOrientation(FontControl fontControl, List<FNORepeatingGroup> repeatingGroups) {
		// Same identifier as the accessor constructor and internalToRawStructuredField use.
		super(13872777);
		mFontControl = fontControl;
		mRepeatingGroups = repeatingGroups;
	}
	
	public FontOrientation(StructuredFieldAccessor sfAccessor, FontControl fontControl) throws IOException {
		super(13872777, sfAccessor);
		// Must be assigned before the loop below, because readRepeatingGroup takes the group
		// length from it; a null FontControl fails with a NullPointerException on the first read.
		mFontControl = fontControl;
		TripletContext tripletContext = sfAccessor.getTripletContext();
		DataInputStream in = new DataInputStream(sfAccessor.getSegmentedDataAsStream());
		try {
	        mRepeatingGroups = new ArrayList<>();
	        FNORepeatingGroup repeatingGroup;
	        // Reads groups until readRepeatingGroup signals an empty read with null, so an empty
	        // data stream yields an empty list rather than an error, provided the group length is
	        // 26.
	        while ((repeatingGroup = this.readRepeatingGroup(in, tripletContext)) != null) {
	        	mRepeatingGroups.add(repeatingGroup);
	        }
		} catch (EOFException ex) {
			throw new AFPDataException("Error reading Font Orientation: Invalid length.");
        }
	}
	
	/**
	 * Reads exactly one group. The length check runs before every read, including the final one
	 * that finds no data, and a read of 1 to 25 bytes is treated as truncated input.
	 */
	private FNORepeatingGroup readRepeatingGroup(DataInputStream in, TripletContext tripletContext) throws IOException {
		int repeatingGroupLength = mFontControl.mFNORepeatingGroupLength;
		this.validateRepeatingGroupLength(repeatingGroupLength);
		byte[] data = new byte[repeatingGroupLength];
		int bytesRead = StreamUtil.readUntilDone(in, data);
		// Zero or fewer bytes means the data ended cleanly on a group boundary.
		if (bytesRead <= 0) {
			return null;
        } else if (bytesRead < repeatingGroupLength) {
            throw new EOFException();
        }
		
		FNORepeatingGroup repeatingGroup = new FNORepeatingGroup();
		// Bytes 0–1, 13 and 16–17 of the group are not decoded; each value is taken at a fixed
		// offset, two bytes wide except the one-byte flags at offset 12.
		repeatingGroup.mCharacterRotation = AFPRotation.fromRaw(ByteArrayUtil.getWord(data, 2));
		repeatingGroup.mMaxBaselineOffset = ByteArrayUtil.getShort(data, 4);
		repeatingGroup.mMaxCharacterIncrement = ByteArrayUtil.getWord(data, 6);
		repeatingGroup.mSpaceCharacterIncrement = ByteArrayUtil.getWord(data, 8);
		repeatingGroup.mMaxBaselineExtent = ByteArrayUtil.getWord(data, 10);
		// The flags byte packs uniform-value bits and a Font Index number; decode it with
		// FNOOrientationControlFlags.
		repeatingGroup.mOrientationControlFlags = ByteArrayUtil.getByte(data, 12);
		repeatingGroup.mEmSpaceIncrement = ByteArrayUtil.getWord(data, 14);
		repeatingGroup.mFigureSpaceIncrement = ByteArrayUtil.getWord(data, 18);
		repeatingGroup.mNominalCharacterIncrement = ByteArrayUtil.getWord(data, 20);
		repeatingGroup.mDefaultBaselineIncrement = ByteArrayUtil.getWord(data, 22);
		repeatingGroup.mMinASpace = ByteArrayUtil.getShort(data, 24);
		return repeatingGroup;
	}

	@Override
	protected StructuredField internalToRawStructuredField(TripletContext tripletContext) throws AFPException {
		// Groups are concatenated with no separator or count, so the output is 26 bytes per group,
		// and an empty list gives zero bytes.
		byte[] segmentedData;
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
			 DataOutputStream out = new DataOutputStream(baos)) {
			for (FNORepeatingGroup repeatingGroup : mRepeatingGroups) {
				writeRepeatingGroup(out, tripletContext, repeatingGroup);
			}
			segmentedData = baos.toByteArray();
		} catch (IOException ex) {
			// Any IOException from the group writer is rethrown as an unchecked
			// IllegalStateException, so callers see no checked I/O error from this method.
			throw new IllegalStateException("Corrupted code.");
		}
		return new StructuredField(13872777, 0, null, segmentedData);
	}
	
	/**
	 * Builds each group in a fresh zero-filled array, so every byte not set below (0–1, 13 and
	 * 16–17) is written as zero.
	 */
	private void writeRepeatingGroup(DataOutputStream out, TripletContext tripletContext, FNORepeatingGroup repeatingGroup) throws IOException {
		int repeatingGroupLength = mFontControl.mFNORepeatingGroupLength;
		this.validateRepeatingGroupLength(repeatingGroupLength);
		byte[] data = new byte[repeatingGroupLength];
		// The offsets mirror readRepeatingGroup, and the two must change together for parsed
		// output to match. A null mCharacterRotation throws a NullPointerException here because
		// toRaw is called on it.
		ByteArrayUtil.setWord(data, 2, repeatingGroup.mCharacterRotation.toRaw());
		ByteArrayUtil.setWord(data, 4, repeatingGroup.mMaxBaselineOffset);
		ByteArrayUtil.setWord(data, 6, repeatingGroup.mMaxCharacterIncrement);
		ByteArrayUtil.setWord(data, 8, repeatingGroup.mSpaceCharacterIncrement);
		ByteArrayUtil.setWord(data, 10, repeatingGroup.mMaxBaselineExtent);
		ByteArrayUtil.setByte(data, 12, repeatingGroup.mOrientationControlFlags);
		ByteArrayUtil.setWord(data, 14, repeatingGroup.mEmSpaceIncrement);
		ByteArrayUtil.setWord(data, 18, repeatingGroup.mFigureSpaceIncrement);
		ByteArrayUtil.setWord(data, 20, repeatingGroup.mNominalCharacterIncrement);
		ByteArrayUtil.setWord(data, 22, repeatingGroup.mDefaultBaselineIncrement);
		ByteArrayUtil.setWord(data, 24, repeatingGroup.mMinASpace);
		out.write(data);
	}
	
	private void validateRepeatingGroupLength(int repeatingGroupLength) throws AFPDataException {
		// Only 26 is accepted, which is where the last two-byte value, at offset 24, ends.
		if (repeatingGroupLength != 26) {
			throw new AFPDataException("Error reading Font Orientation: Invalid repeating group length.");
		}
	}
	
	@Override
	public String toString() {
		// Prints only the repeating groups; the FontControl is not included.
		return "Font Orientation " + FormatUtil.formatListPretty(mRepeatingGroups);
	}
	
	/**
	 * A repeating group in the <code>Font Orientation</code> structured field.
	 * Note: This field includes reserved fields which should contain 0.
	 */
	public static final class FNORepeatingGroup {
		/**
		 * Must be non-null before serialising, since writeRepeatingGroup calls toRaw on it; equals
		 * and hashCode do allow null.
		 */
		public AFPRotation mCharacterRotation;
		public int mMaxBaselineOffset;
		public int mMaxCharacterIncrement;
		public int mSpaceCharacterIncrement;
		public int mMaxBaselineExtent;
		public int mOrientationControlFlags;
		public int mEmSpaceIncrement;
		public int mFigureSpaceIncrement;
		public int mNominalCharacterIncrement;
		public int mDefaultBaselineIncrement;
		public int mMinASpace;
		
		public FNORepeatingGroup() {
		}
		
		public FNORepeatingGroup(AFPRotation characterRotation, int maxBaselineOffset,
				int maxCharacterIncrement, int spaceCharacterIncrement,
				int maxBaselineExtent, int orientationControlFlags, int emSpaceIncrement,
				int figureSpaceIncrement, int nominalCharacterIncrement,
				int defaultBaselineIncrement, int minASpace) {
			super();
			mCharacterRotation = characterRotation;
			mMaxBaselineOffset = maxBaselineOffset;
			mMaxCharacterIncrement = maxCharacterIncrement;
			mSpaceCharacterIncrement = spaceCharacterIncrement;
			mMaxBaselineExtent = maxBaselineExtent;
			mOrientationControlFlags = orientationControlFlags;
			mEmSpaceIncrement = emSpaceIncrement;
			mFigureSpaceIncrement = figureSpaceIncrement;
			mNominalCharacterIncrement = nominalCharacterIncrement;
			mDefaultBaselineIncrement = defaultBaselineIncrement;
			mMinASpace = minASpace;
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// A null rotation hashes as 0, consistent with equals, which compares rotations with
			// Objects.equals.
			result = prime * result
					+ ((mCharacterRotation == null) ? 0 : mCharacterRotation.hashCode());
			result = prime * result + mDefaultBaselineIncrement;
			result = prime * result + mEmSpaceIncrement;
			result = prime * result + mFigureSpaceIncrement;
			result = prime * result + mMaxBaselineExtent;
			result = prime * result + mMaxBaselineOffset;
			result = prime * result + mMaxCharacterIncrement;
			result = prime * result + mMinASpace;
			result = prime * result + mNominalCharacterIncrement;
			result = prime * result + mOrientationControlFlags;
			result = prime * result + mSpaceCharacterIncrement;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			// Uses getClass rather than instanceof; since the class is final, the two give the
			// same result.
			if (obj == null || getClass() != obj.getClass()) {
				return false;
			}
			FNORepeatingGroup other = (FNORepeatingGroup) obj;
			if (!Objects.equals(mCharacterRotation, other.mCharacterRotation)) {
				return false;
			}
			if (mMaxBaselineOffset != other.mMaxBaselineOffset) {
				return false;
			}
			if (mMaxCharacterIncrement != other.mMaxCharacterIncrement) {
				return false;
			}
			if (mSpaceCharacterIncrement != other.mSpaceCharacterIncrement) {
				return false;
			}
			if (mMaxBaselineExtent != other.mMaxBaselineExtent) {
				return false;
			}
			if (mOrientationControlFlags != other.mOrientationControlFlags) {
				return false;
			}
			if (mEmSpaceIncrement != other.mEmSpaceIncrement) {
				return false;
			}
			if (mFigureSpaceIncrement != other.mFigureSpaceIncrement) {
				return false;
			}
			if (mNominalCharacterIncrement != other.mNominalCharacterIncrement) {
				return false;
			}
			if (mDefaultBaselineIncrement != other.mDefaultBaselineIncrement) {
				return false;
			}
			if (mMinASpace != other.mMinASpace) {
				return false;
			}
			return true;
		}

		@Override
		public String toString() {
			return String.format("FNORepeatingGroup [characterRotation=%s, maxBaselineOffset=%s, maxCharacterIncrement=%s, "
					+ "spaceCharacterIncrement=%s, maxBaselineExtent=%s, orientationControlFlags=%s, emSpaceIncrement=%s, "
					+ "figureSpaceIncrement=%s, nominalCharacterIncrement=%s, defaultBaselineIncrement=%s, minASpace=%s]", 
					mCharacterRotation, mMaxBaselineOffset, 
					mMaxCharacterIncrement, mSpaceCharacterIncrement, mMaxBaselineExtent,
					mOrientationControlFlags, mEmSpaceIncrement, mFigureSpaceIncrement,
					mNominalCharacterIncrement, mDefaultBaselineIncrement, mMinASpace);
		}
	}
	
	/**
	 * Constants for the orientation control flags.
	 */
	public static class FNOOrientationControlFlags {
		
		private FNOOrientationControlFlags() {
		}
		
		// If set, the values specified in the Maximum Character Increment field
		// are consistent and may then be used in place of the character-specific
		// maximum character increments for text layout.
		public static final int UNIFORM_CHARACTER_INCREMENT = 0x01;
		
		// If set, the values specified in the Maximum Baseline Offset field are
		// consistent and may be used in place of the character-specific Maximum
		// Character Baseline Offsets for text layout.
		public static final int UNIFORM_BASLINE_OFFSET      = 0x02;
		
		// If set, the values specified in the Minimum A-Space field are consistent
		// and may be used in place of the character-specific A-Space values for
		// text layout.
		public static final int UNIFORM_A_SPACE             = 0x04;
		
		// If set, this font contains kerning information in the Font Patterns
		// (FNM) structured fields defining its patterns.
		public static final int KERNING                     = 0x08;
		
		// FNI Number. Specifies the number of the corresponding Font Index
		// (FNI) structured field to be used with this font.
		public static final int FONT_INDEX_NUMBER_1         = 0x20;
		
		/**
		 * FONT_INDEX_NUMBER_1 is this mask's lowest bit, which is Font Index number 1 once shifted
		 * down by FONT_INDEX_NUMBER_SHIFT.
		 */
		public static final int FONT_INDEX_NUMBER_MASK      = 0xE0;
		public static final int FONT_INDEX_NUMBER_SHIFT     = 5;

		/**
		 * Extracts the top three bits as a number from 0 to 7. For example, flags 0x6B give (0x6B
		 * & 0xE0) >>> 5 = 0x60 >>> 5 = 3, while the low bits 0x0B report uniform character
		 * increment, uniform baseline offset and kerning.
		 */
		public static int getFNINumber(int flags) {
			return (flags & FONT_INDEX_NUMBER_MASK) >>> FONT_INDEX_NUMBER_SHIFT;
		}
		
		public static boolean isUniformCharacterIncrement(int flags) {
			return (flags & UNIFORM_CHARACTER_INCREMENT) != 0;
		}
		
		public static boolean isUniformASpace(int flags) {
			return (flags & UNIFORM_A_SPACE) != 0;
		}

		public static boolean isUniformBaselineOffset(int flags) {
			return (flags & UNIFORM_BASLINE_OFFSET) != 0;
		}		
	}
}
