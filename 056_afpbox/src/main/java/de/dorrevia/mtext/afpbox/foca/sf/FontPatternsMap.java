/*
 * Parses and rebuilds a font patterns map structured field: a run of 8-byte repeating groups, each
 * giving a character box width, a character box height and a pattern data offset. The group length
 * comes from the shared FontControl and must be 8, or reading and writing both fail. Reading stops
 * cleanly only on a group boundary and reports a partial trailing group as a data error.
 * Serialising writes the groups back to back in list order.
 */
package de.dorrevia.mtext.afpbox.foca.sf;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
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

public final class FontPatternsMap extends AbstractParsedStructuredField {
	public FontControl mFontControl;
	public List<FNMRepeatingGroup> mRepeatingGroups;
	
	public FontPatternsMap(final FontControl fontControl, final List<FNMRepeatingGroup> repeatingGroups) {
		super(13869705);
		mFontControl = fontControl;
		mRepeatingGroups = repeatingGroups;
	}

	/**
	 * The control is stored first because readRepeatingGroup takes the group length from it.
	 */
	public FontPatternsMap(final StructuredFieldAccessor structuredField, final FontControl fontControl) throws IOException {
		super(13869705, structuredField);
		mFontControl = fontControl;
		
		final TripletContext tripletContext = structuredField.getTripletContext();
		final DataInputStream in = new DataInputStream(structuredField.getSegmentedDataAsStream());
		try {
			mRepeatingGroups = new ArrayList<>();
			FNMRepeatingGroup repeatingGroup;
			// Loops until readRepeatingGroup returns null at a clean end of data. For example, a
			// 20-byte payload gives two groups and then fails on the 4 bytes left over.
			while((repeatingGroup = readRepeatingGroup(in, tripletContext)) != null)
				mRepeatingGroups.add(repeatingGroup);
		} catch(EOFException e) {
			throw new AFPDataException("Error reading Font Patterns Map: Invalid length.");
		}
	}

	/**
	 * Returns null when no bytes remain, a group on a full 8-byte read, and throws EOFException on
	 * a shorter read. The length check runs before the read on every call, so a bad FontControl
	 * length fails even on empty data.
	 */
	private FNMRepeatingGroup readRepeatingGroup(final DataInputStream in, final TripletContext tripletContext) throws IOException {
		final int repeatingGroupLength = mFontControl.mFNMRepeatingGroupLength;
		validateRepeatingGroupLength(repeatingGroupLength);

		final byte[] data = new byte[repeatingGroupLength];
		final int bytesRead = StreamUtil.readUntilDone(in, data);
		if(bytesRead <= 0)
			return null;
		if(bytesRead < repeatingGroupLength)
			throw new EOFException();

		int ofs = 0;
		// The layout is width at offset 0, height at 2 and the four-byte pattern data offset at 4,
		// as listed on FNMRepeatingGroup.
		final int characterBoxWidth = ByteArrayUtil.getWord(data, ofs);
		ofs += 2;
		final int characterBoxHeight = ByteArrayUtil.getWord(data, ofs);
		ofs += 2;
		// The four-byte value is cast to int to fit mPatternDataOffset.
		final int patternDataOffset = (int) ByteArrayUtil.getDWord(data, ofs);
		final FNMRepeatingGroup repeatingGroup = new FNMRepeatingGroup(characterBoxWidth, characterBoxHeight, patternDataOffset);

		return repeatingGroup;
	}


	/**
	 * The output is each group's 8-byte encoding joined in list order, so an empty list gives an
	 * empty payload.
	 */
	@Override
	protected StructuredField internalToRawStructuredField(final TripletContext context) throws AFPException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try(DataOutputStream out = new DataOutputStream(baos)) {
			for(final FNMRepeatingGroup repeatingGroup : mRepeatingGroups)
				writeRepeatingGroup(out, context, repeatingGroup);
		} catch(IOException e) {
			//won't happen
			throw new IllegalStateException("Corrupted code.");
		}

		return new StructuredField(13869705, 0, null, baos.toByteArray());
	}

	/**
	 * The three setters fill all 8 bytes of the buffer, so no zero padding is left in a written
	 * group.
	 */
	private void writeRepeatingGroup(final DataOutputStream out, final TripletContext tripletContext, final FNMRepeatingGroup repeatingGroup) throws IOException {
		final int repeatingGroupLength = mFontControl.mFNMRepeatingGroupLength;
		validateRepeatingGroupLength(repeatingGroupLength);

		final byte[] data = new byte[repeatingGroupLength];
		int ofs=0;
		ByteArrayUtil.setWord(data, ofs, repeatingGroup.mCharacterBoxWidth);
		ofs+=2;
		ByteArrayUtil.setWord(data, ofs, repeatingGroup.mCharacterBoxHeight);
		ofs+=2;
		ByteArrayUtil.setDWord(data, ofs, repeatingGroup.mPatternDataOffset);
		out.write(data);
	}


	private void validateRepeatingGroupLength(final int repeatingGroupLength) throws AFPDataException {
		// 8 is the width word plus the height word plus the four-byte offset.
		if(repeatingGroupLength != 8)
			throw new AFPDataException("Error reading Font Patterns Map: Invalid repeating group length.");
	}

	@Override
	public String toString() {
		return "Font Patterns Map " + FormatUtil.formatListPretty(mRepeatingGroups);
	}

	/**
	 * A value type for one map entry. It has no no-argument constructor, so the reader and callers
	 * must supply all three values at once.
	 */
	public static final class FNMRepeatingGroup {
		/*
		- 2 bytes: character box width
		- 2 bytes: character box height
		- 4 bytes: pattern data offset
		 */

		public int mCharacterBoxWidth;
		public int mCharacterBoxHeight;
		public int mPatternDataOffset;
		
		public FNMRepeatingGroup(final int characterBoxWidth, final int characterBoxHeight, final int patternDataOffset) {
			super();
			mCharacterBoxWidth = characterBoxWidth;
			mCharacterBoxHeight = characterBoxHeight;
			mPatternDataOffset = patternDataOffset;
		}

		/**
		 * Hashes the same three fields that equals compares, so equal entries give equal hashes.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + mCharacterBoxWidth;
			result = prime * result + mCharacterBoxHeight;
			result = prime * result + mPatternDataOffset;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if(this == obj)
				return true;
			if(obj == null || getClass() != obj.getClass())
				return false;
			FNMRepeatingGroup other = (FNMRepeatingGroup) obj;
			return mCharacterBoxWidth == other.mCharacterBoxWidth &&
					mCharacterBoxHeight == other.mCharacterBoxHeight &&
					mPatternDataOffset == other.mPatternDataOffset;
		}

		@Override
		public String toString() {
			return String.format("FNMRepeatingGroup [characterBoxWidth=%s, characterBoxHeight=%s, patternDataOffset=%s]",
					mCharacterBoxWidth, mCharacterBoxHeight, mPatternDataOffset);
		}
	}
}
