/*
 * Parses and rebuilds a font orientation structured field whose payload is a run of fixed-size
 * repeating groups, with one FNORepeatingGroup for each group. Parsing cuts the segmented data
 * into groups of the length given by the shared FontControl and decodes each group at fixed
 * offsets. Serialising encodes each group into a buffer of that same length and joins the buffers.
 * Both directions reject any FontControl group length other than 26 bytes, so the FontControl must
 * be set and filled in before either runs. The nested flag helper reads bits out of a group's
 * orientation control flags value.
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

public final class FontOrientation extends AbstractParsedStructuredField {
	/**
	 * Supplies the group length for reading and for writing, and is read on every group, so it
	 * must not be null while groups are parsed or serialised.
	 */
	public FontControl mFontControl;
	/**
	 * Groups are kept in stream order, and serialising writes them back in list order with nothing
	 * between them, so an empty list gives an empty payload.
	 */
	public List<FNORepeatingGroup> mRepeatingGroups;

	public FontOrientation(final FontControl fontControl, final List<FNORepeatingGroup> repeatingGroups) {
		super(13872777);
		mFontControl = fontControl;
		mRepeatingGroups = repeatingGroups;
	}

	/**
	 * mFontControl is assigned before the loop because each readRepeatingGroup call takes the
	 * group length from it.
	 */
	public FontOrientation(final StructuredFieldAccessor structuredField, final FontControl fontControl) throws IOException {
		super(13872777, structuredField);
		mFontControl = fontControl;

		final TripletContext tripletContext = structuredField.getTripletContext();
		final DataInputStream in = new DataInputStream(structuredField.getSegmentedDataAsStream());
		try {
			mRepeatingGroups = new ArrayList<>();
			FNORepeatingGroup repeatingGroup;
			// Reads groups until the data runs out exactly on a group boundary, where
			// readRepeatingGroup returns null. A partial trailing group throws EOFException
			// instead.
			while((repeatingGroup = readRepeatingGroup(in, tripletContext)) != null)
				mRepeatingGroups.add(repeatingGroup);
		} catch(EOFException e) {
			// A short final group is reported here as a data error rather than as a bare end of
			// stream.
			throw new AFPDataException("Error reading Font Orientation: Invalid length.");
		}
	}

	/**
	 * Returns null when no bytes remain, the decoded group when a full 26 bytes were read, and
	 * throws EOFException for any count in between. For example, with 30 bytes left the first call
	 * decodes a group and the second reads 4 bytes and throws.
	 */
	private FNORepeatingGroup readRepeatingGroup(final DataInputStream in, final TripletContext tripletContext) throws IOException {
		final int repeatingGroupLength = mFontControl.mFNORepeatingGroupLength;
		// The check runs on every call, before any read, so a wrong length in FontControl fails
		// even when the payload is empty.
		validateRepeatingGroupLength(repeatingGroupLength);

		final byte[] data = new byte[repeatingGroupLength];
		final int bytesRead = StreamUtil.readUntilDone(in, data);
		if(bytesRead <= 0)
			return null;
		if(bytesRead < repeatingGroupLength)
			throw new EOFException();

		// Offsets follow the layout listed on FNORepeatingGroup: rotation at 2, the four metrics
		// from 4 to 11, the flags byte at 12, em space at 14, figure space at 18 after two unused
		// bytes, then the nominal increment, default baseline increment and minimum A-space at 20,
		// 22 and 24.
		int ofs=0;
		final FNORepeatingGroup repeatingGroup = new FNORepeatingGroup();
		ofs+=2; //resv
		repeatingGroup.mCharacterRotation = AFPRotation.fromRaw(ByteArrayUtil.getWord(data, ofs));
		ofs+=2;
		repeatingGroup.mMaxBaselineOffset = ByteArrayUtil.getShort(data, ofs);
		ofs+=2;
		repeatingGroup.mMaxCharacterIncrement = ByteArrayUtil.getWord(data, ofs);
		ofs+=2;
		repeatingGroup.mSpaceCharacterIncrement = ByteArrayUtil.getWord(data, ofs);
		ofs+=2;
		repeatingGroup.mMaxBaselineExtent = ByteArrayUtil.getWord(data, ofs);
		ofs+=2;
		repeatingGroup.mOrientationControlFlags = ByteArrayUtil.getByte(data, ofs);
		// Steps over the flags byte and the unused byte after it.
		ofs+=2;
		repeatingGroup.mEmSpaceIncrement = ByteArrayUtil.getWord(data, ofs);
		// Skips the em space word and the two unused bytes that follow it.
		ofs+=4;
		repeatingGroup.mFigureSpaceIncrement = ByteArrayUtil.getWord(data, ofs);
		ofs+=2;
		repeatingGroup.mNominalCharacterIncrement = ByteArrayUtil.getWord(data, ofs);
		ofs+=2;
		repeatingGroup.mDefaultBaselineIncrement = ByteArrayUtil.getWord(data, ofs);
		ofs+=2;
		repeatingGroup.mMinASpace = ByteArrayUtil.getShort(data, ofs);
		return repeatingGroup;
	}


	/**
	 * Joins the 26-byte encoding of every group in list order. The DataOutputStream writes only to
	 * an in-memory buffer.
	 */
	@Override
	protected StructuredField internalToRawStructuredField(final TripletContext context) throws AFPException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try(DataOutputStream out = new DataOutputStream(baos)) {
			for(final FNORepeatingGroup repeatingGroup : mRepeatingGroups)
				writeRepeatingGroup(out, context, repeatingGroup);
		} catch(IOException e) {
			//won't happen
			throw new IllegalStateException("Corrupted code.");
		}

		return new StructuredField(13872777, 0, null, baos.toByteArray());
	}

	/**
	 * Encodes one group into a new array of the FontControl length and writes the whole array.
	 * Reserved and unused bytes stay zero because Java fills new arrays with zeros.
	 * mCharacterRotation must be non-null because toRaw is called on it.
	 */
	private void writeRepeatingGroup(final DataOutputStream out, final TripletContext tripletContext, final FNORepeatingGroup repeatingGroup) throws IOException {
		final int repeatingGroupLength = mFontControl.mFNORepeatingGroupLength;
		validateRepeatingGroupLength(repeatingGroupLength);

		final byte[] data = new byte[repeatingGroupLength];
		int ofs=0;
		ofs+=2; //resv
		ByteArrayUtil.setWord(data, ofs, repeatingGroup.mCharacterRotation.toRaw());
		ofs+=2;
		ByteArrayUtil.setWord(data, ofs, repeatingGroup.mMaxBaselineOffset);
		ofs+=2;
		ByteArrayUtil.setWord(data, ofs, repeatingGroup.mMaxCharacterIncrement);
		ofs+=2;
		ByteArrayUtil.setWord(data, ofs, repeatingGroup.mSpaceCharacterIncrement);
		ofs+=2;
		ByteArrayUtil.setWord(data, ofs, repeatingGroup.mMaxBaselineExtent);
		ofs+=2;
		ByteArrayUtil.setByte(data, ofs, repeatingGroup.mOrientationControlFlags);
		ofs+=2;
		ByteArrayUtil.setWord(data, ofs, repeatingGroup.mEmSpaceIncrement);
		ofs+=4;
		ByteArrayUtil.setWord(data, ofs, repeatingGroup.mFigureSpaceIncrement);
		ofs+=2;
		ByteArrayUtil.setWord(data, ofs, repeatingGroup.mNominalCharacterIncrement);
		ofs+=2;
		ByteArrayUtil.setWord(data, ofs, repeatingGroup.mDefaultBaselineIncrement);
		ofs+=2;
		ByteArrayUtil.setWord(data, ofs, repeatingGroup.mMinASpace);
		out.write(data);
	}


	/**
	 * 0x1A is 26, the sum of the field sizes in the FNORepeatingGroup layout. Any other value from
	 * FontControl is rejected for reading and for writing alike.
	 */
	private void validateRepeatingGroupLength(final int repeatingGroupLength) throws AFPDataException {
		if(repeatingGroupLength != 0x1A)
			throw new AFPDataException("Error reading Font Orientation: Invalid repeating group length.");
	}


	/**
	 * Holds bit masks and static tests for a group's mOrientationControlFlags value, and the
	 * private constructor keeps it from being instantiated. Example: flags 0x6C have the kerning
	 * bit (0x08) and the uniform A-space bit (0x04) set, and a font index number of 3.
	 */
	public static class FNOOrientationControlFlags {
		public static final int KERNING = 0x08;
		public static final int UNIFORM_A_SPACE = 0x04;
		public static final int UNIFORM_BASLINE_OFFSET = 0x02;
		public static final int UNIFORM_CHARACTER_INCREMENT = 0x01;

		/**
		 * The top three bits hold the font index number, and FONT_INDEX_NUMBER_1 is 1 shifted left
		 * by 5.
		 */
		public static final int FONT_INDEX_NUMBER_MASK = 0xE0;
		public static final int FONT_INDEX_NUMBER_1 = 0x20;
		public static final int FONT_INDEX_NUMBER_SHIFT = 5;

		private FNOOrientationControlFlags() { }

		/**
		 * Masks the top three bits and shifts them down, which gives a value from 0 to 7. For 0xA1
		 * that is 0xA0 >>> 5 = 5.
		 */
		public static int getFNINumber(final int orientationFlags) {
			return (orientationFlags & 0xE0) >>> 5;
		}

		/**
		 * Each of these tests returns true whenever its single bit is set, whatever the other bits
		 * hold.
		 */
		public static boolean isUniformCharacterIncrement(final int orientationFlags) {
			return (orientationFlags & 0x01) != 0x00;
		}

		public static boolean isUniformASpace(final int orientationFlags) {
			return (orientationFlags & 0x04) != 0x00;
		}

		public static boolean isUniformBaselineOffset(final int orientationFlags) {
			return (orientationFlags & 0x02) != 0x00;
		}
	}


	@Override
	public String toString() {
		// Lists only the groups, formatted by FormatUtil. The control object is not part of the
		// text.
		return "Font Orientation " + FormatUtil.formatListPretty(mRepeatingGroups);
	}


	/**
	 * A mutable holder for one decoded 26-byte group. Each field is written back to the same
	 * offset it was read from.
	 */
	public static final class FNORepeatingGroup {
		/*
		- 2 bytes: resv
		- 2 bytes: character rotation
		- 2 bytes: maximum baseline offset
		- 2 bytes: maximum character increment
		- 2 bytes: space character increment
		- 2 bytes: maximum baseline extent
		- 1 byte: orientation control flags
		- 1 byte: not used
		- 2 bytes: em space increment
		- 2 bytes: not used
		- 2 bytes: figure space increment
		- 2 bytes: nominal character increment
		- 2 bytes: default baseline increment
		- 2 bytes: minimum a space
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

		public FNORepeatingGroup() { }

		public FNORepeatingGroup(final AFPRotation characterRotation, final int maxBaselineOffset, final int maxCharacterIncrement,
				final int spaceCharacterIncrement, final int maxBaselineExtent, final int orientationControlFlags,
				final int emSpaceIncrement, final int figureSpaceIncrement, final int nominalCharacterIncrement,
				final int defaultBaselineIncrement, final int minASpace) {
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

		/**
		 * Combines the same eleven fields that equals compares, and a null rotation hashes as 0,
		 * so equal groups give equal hashes.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((mCharacterRotation == null) ? 0 : mCharacterRotation.hashCode());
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

		/**
		 * Compares the exact class and all eleven values. Objects.equals makes a null rotation
		 * equal only to another null rotation.
		 */
		@Override
		public boolean equals(final Object obj) {
			if(this == obj)
				return true;
			if(obj == null || getClass() != obj.getClass())
				return false;
			final FNORepeatingGroup other = (FNORepeatingGroup) obj;
			return Objects.equals(mCharacterRotation, other.mCharacterRotation) &&
					mMaxBaselineOffset == other.mMaxBaselineOffset &&
					mMaxCharacterIncrement == other.mMaxCharacterIncrement &&
					mSpaceCharacterIncrement == other.mSpaceCharacterIncrement &&
					mMaxBaselineExtent == other.mMaxBaselineExtent &&
					mOrientationControlFlags == other.mOrientationControlFlags &&
					mEmSpaceIncrement == other.mEmSpaceIncrement &&
					mFigureSpaceIncrement == other.mFigureSpaceIncrement &&
					mNominalCharacterIncrement == other.mNominalCharacterIncrement &&
					mDefaultBaselineIncrement == other.mDefaultBaselineIncrement &&
					mMinASpace == other.mMinASpace;
		}

		/**
		 * Prints every field, and a null rotation prints as "null" through %s.
		 */
		@Override
		public String toString() {
			return String.format("FNORepeatingGroup [characterRotation=%s, maxBaselineOffset=%s, maxCharacterIncrement=%s, " +
							"spaceCharacterIncrement=%s, maxBaselineExtent=%s, orientationControlFlags=%s, emSpaceIncrement=%s, " +
							"figureSpaceIncrement=%s, nominalCharacterIncrement=%s, defaultBaselineIncrement=%s, minASpace=%s]",
					mCharacterRotation, mMaxBaselineOffset, mMaxCharacterIncrement,
					mSpaceCharacterIncrement, mMaxBaselineExtent, mOrientationControlFlags,
					mEmSpaceIncrement, mFigureSpaceIncrement, mNominalCharacterIncrement,
					mDefaultBaselineIncrement, mMinASpace);
		}
	}
}
