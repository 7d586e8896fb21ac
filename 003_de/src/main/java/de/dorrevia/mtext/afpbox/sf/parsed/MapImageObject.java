/*
 * Represents a Map Image Object structured field that carries a single mapping option triplet. It
 * is built either from a given triplet or by reading a structured field accessor. Reading parses
 * all triplets, insists on exactly one repeating group and picks the mapping option triplet from
 * it. Writing serializes that triplet and prefixes it with two fixed bytes. The reading
 * constructor fails if no such triplet is found.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractParsedTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.MappingOptionTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTripletWriter;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * <p>
 * Structured field Map Image Object (X'D3ABFB) representation. 
 * </p>
 *
 */
public final class MapImageObject extends AbstractParsedStructuredField {
	
	/** The mapping option triplet - never null. */
	public MappingOptionTriplet mMappingOptionTriplet;
	
	/**
	 * Constructor.
	 * 
	 * @param mappingOption  the mapping option triplet - must not be null.
	 */
	public MapImageObject(MappingOptionTriplet mappingOption) {
		super(0xD3ABFB);
		mMappingOptionTriplet = mappingOption;
	}
	
	/**
	 * Constructor used for the reading process.
	 */
	public MapImageObject(StructuredFieldAccessor sfAccessor) throws IOException {
		super(0xD3ABFB, sfAccessor);
		ParsedTripletInfo tripletInfo = SFTripletUtil.readAndParse(sfAccessor);
		if (tripletInfo.mRepeatingGroups.size() != 1) {
			throw new AFPDataException("Error reading Map Image Object: Expected exactly one repeating group.");
		}
		// Triplets of other types are skipped; with several mapping option triplets each later one
		// replaces the earlier, so the last is kept.
		for (AbstractParsedTriplet triplet : tripletInfo.mRepeatingGroups.get(0).mTriplets) {
			if (triplet instanceof MappingOptionTriplet) {
				mMappingOptionTriplet = (MappingOptionTriplet) triplet;
			}
		}
		// Covers both a group with no triplets and a group without any mapping option triplet.
		if (mMappingOptionTriplet == null) {
			throw new AFPDataException("Error reading Map Image Object: Missing Mapping Option Triplet.");
		}
	}
	
	@Override
	protected StructuredField internalToRawStructuredField(TripletContext tripletContext) throws AFPException {
		byte[] repeatingGroupData;
		// Output goes into a memory buffer; any IOException raised inside this block is rethrown
		// as an unchecked IllegalStateException.
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			try (RawTripletWriter tripletWriter = new RawTripletWriter(baos)) {
				tripletWriter.write(mMappingOptionTriplet.toRawTriplet(tripletContext));
			}
			repeatingGroupData = baos.toByteArray();
		} 
		catch (IOException ex) {
			throw new IllegalStateException("Corrupted code.");
		}
		// The two fixed bytes 0x00 0x05 precede the serialized mapping option triplet in the field
		// data.
		byte[] completeData = ByteArrayUtil.concat(new byte[] {0x00, 0x05}, repeatingGroupData);
		return new StructuredField(0xD3ABFB, 0, null, completeData);
	}
}
