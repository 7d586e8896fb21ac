/*
 * Parses and rebuilds a font patterns map structured field. Its data is a sequence of 8-byte
 * repeating groups, each holding a character box width, a height and a pattern data offset. The
 * accessor constructor reads groups from the segmented data stream into FNMRepeatingGroup objects
 * until the stream ends, and internalToRawStructuredField writes them back in list order. The
 * group length comes from the shared FontControl, which must be assigned before either direction
 * runs; any value but 8 is rejected.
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

/**
 * The <code>Font Patterns Map</code> (FNM) structured field.
 * 
 */
public final class FontPatternsMap extends AbstractParsedStructuredField {
	
	/**
	 * Read for each group's length during both parsing and serialising.
	 */
	public FontControl mFontControl;
	public List<FNMRepeatingGroup> mRepeatingGroups;
	
	/**
	 * Creates a new structured field. The structured field has the
	 * identifier X'D3A289'. 
	 * 
	 * @param fontControl  the font control
	 * @param repeatingGroups  the repeating groups
	 */
	public FontPatternsMap(FontControl fontControl, List<FNMRepeatingGroup> repeatingGroups) {
		super(13869705);
		mFontControl = fontControl;
		mRepeatingGroups = repeatingGroups;
	}
	
	public FontPatternsMap(StructuredFieldAccessor sfAccessor, FontControl fontControl) throws IOException {
		super(13869705, sfAccessor);
		// Assigned before reading starts, since readRepeatingGroup depends on it; a null value
		// fails on the first read with a NullPointerException.
		mFontControl = fontControl;
		TripletContext tripletContext = sfAccessor.getTripletContext();
		DataInputStream in = new DataInputStream(sfAccessor.getSegmentedDataAsStream());
		try {
	        mRepeatingGroups = new ArrayList<>();
	        FNMRepeatingGroup repeatingGroup;
	        // An empty data stream ends the loop at once and leaves an empty list.
	        while ((repeatingGroup = this.readRepeatingGroup(in, tripletContext)) != null) {
	        	mRepeatingGroups.add(repeatingGroup);
	        }
		} catch (EOFException ex) {
			throw new AFPDataException("Error reading Font Patterns Map: Invalid length.");
        }
	}
	
	/**
	 * The length check precedes every read, even the last empty one, so a wrong FontControl length
	 * fails even for a field with no data.
	 */
	private FNMRepeatingGroup readRepeatingGroup(DataInputStream in, TripletContext tripletContext) throws IOException {
		int repeatingGroupLength = mFontControl.mFNMRepeatingGroupLength;
		this.validateRepeatingGroupLength(repeatingGroupLength);
		byte[] data = new byte[repeatingGroupLength];
		int bytesRead = StreamUtil.readUntilDone(in, data);
		if (bytesRead <= 0) {
			return null;
        } else if (bytesRead < repeatingGroupLength) {
            throw new EOFException();
        }
		
		int characterBoxWidth = ByteArrayUtil.getWord(data, 0);
		int characterBoxHeight = ByteArrayUtil.getWord(data, 2);
		// The four-byte offset at position 4 is narrowed to int by the cast.
		int patternDataOffset = (int) ByteArrayUtil.getDWord(data, 4);
		return new FNMRepeatingGroup(characterBoxWidth, characterBoxHeight, patternDataOffset);
	}

	@Override
	protected StructuredField internalToRawStructuredField(TripletContext tripletContext) throws AFPException {
		// Groups are written back to back without a count, so three groups give 24 bytes and an
		// empty list gives none.
		byte[] segmentedData;
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
			 DataOutputStream out = new DataOutputStream(baos)) {
			for (FNMRepeatingGroup repeatingGroup : mRepeatingGroups) {
				writeRepeatingGroup(out, tripletContext, repeatingGroup);
			}
			segmentedData = baos.toByteArray();
		} catch (IOException ex) {
			// Any IOException from writing is rethrown as an unchecked IllegalStateException
			// instead of an AFPException.
			throw new IllegalStateException("Corrupted code.");
		}
		return new StructuredField(13869705, 0, null, segmentedData);
	}
	
	private void writeRepeatingGroup(DataOutputStream out, TripletContext tripletContext, FNMRepeatingGroup repeatingGroup) throws IOException {
		int repeatingGroupLength = mFontControl.mFNMRepeatingGroupLength;
		this.validateRepeatingGroupLength(repeatingGroupLength);
		// All 8 bytes are set below, so no byte of a written group keeps its zero default.
		byte[] data = new byte[repeatingGroupLength];
		ByteArrayUtil.setWord(data, 0, repeatingGroup.mCharacterBoxWidth);
		ByteArrayUtil.setWord(data, 2, repeatingGroup.mCharacterBoxHeight);
		ByteArrayUtil.setDWord(data, 4, repeatingGroup.mPatternDataOffset);
		out.write(data);
	}

	private void validateRepeatingGroupLength(int repeatingGroupLength) throws AFPDataException {
		// Only 8 fits the layout: two two-byte words followed by one four-byte word.
		if (repeatingGroupLength != 8) {
			throw new AFPDataException("Error reading Font Patterns Map: Invalid repeating group length.");
		}
	}
	
	@Override
	public String toString() {
		// Lists only the groups, not the FontControl.
		return "Font Patterns Map " + FormatUtil.formatListPretty(mRepeatingGroups);
	}
	
	/**
	 * A repeating group in the <code>Font Patterns Map</code> (FNM) structured field.
	 */
	public static final class FNMRepeatingGroup {
		public int mCharacterBoxWidth;
		public int mCharacterBoxHeight;
		public int mPatternDataOffset;
		
		public FNMRepeatingGroup(int characterBoxWidth, int characterBoxHeight, int patternDataOffset) {
			super();
			mCharacterBoxWidth = characterBoxWidth;
			mCharacterBoxHeight = characterBoxHeight;
			mPatternDataOffset = patternDataOffset;
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Combines the three fields in the same order in which equals compares them.
			result = prime * result + mCharacterBoxWidth;
			result = prime * result + mCharacterBoxHeight;
			result = prime * result + mPatternDataOffset;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null || getClass() != obj.getClass()) {
				return false;
			}
			FNMRepeatingGroup other = (FNMRepeatingGroup) obj;
			if (mCharacterBoxWidth != other.mCharacterBoxWidth) {
				return false;
			}
			if (mCharacterBoxHeight != other.mCharacterBoxHeight) {
				return false;
			}
			if (mPatternDataOffset != other.mPatternDataOffset) {
				return false;
			}
			return true;
		}

		@Override
		public String toString() {
			return String.format("FNMRepeatingGroup [characterBoxWidth=%s, characterBoxHeight=%s, patternDataOffset=%s]", 
					mCharacterBoxWidth, mCharacterBoxHeight, mPatternDataOffset);
		}
	}

}
