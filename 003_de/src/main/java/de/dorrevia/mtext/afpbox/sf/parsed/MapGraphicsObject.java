/*
 * Represents a Map Graphics Object structured field that holds one mapping option triplet, either
 * given directly or read from a structured field accessor. Reading parses the triplets, requires
 * exactly one repeating group and takes the mapping option triplet from it. Writing turns that
 * triplet back into raw bytes behind a fixed two-byte prefix. The reading constructor throws if no
 * mapping option triplet results.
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
 * Structured field Map Graphics Object (X'D3ABBB) representation.
 * </p>
 *
 */
public final class MapGraphicsObject extends AbstractParsedStructuredField {
	
	/** The mapping option triplet - never null. */
	public MappingOptionTriplet mMappingOptionTriplet;
	
	/**
	 * Constructor.
	 * 
	 * @param mappingOption  the mapping option triplet - must not be null.
	 */
	public MapGraphicsObject(MappingOptionTriplet mappingOption) {
		super(0xD3ABBB);
		mMappingOptionTriplet = mappingOption;
	}
	
	/**
	 * Constructor used for the reading process.
	 */
	public MapGraphicsObject(StructuredFieldAccessor sfAccessor) throws IOException {
		super(0xD3ABBB, sfAccessor);
		ParsedTripletInfo tripletInfo = SFTripletUtil.readAndParse(sfAccessor);
		if (tripletInfo.mRepeatingGroups.size() != 1) {
			throw new AFPDataException("Error reading Map Graphics Object: Expected exactly one repeating group.");
		}
		// Other triplet types are ignored; if the group holds several mapping option triplets,
		// each one overwrites the field, so the last one wins.
		for (AbstractParsedTriplet triplet : tripletInfo.mRepeatingGroups.get(0).mTriplets) {
			if (triplet instanceof MappingOptionTriplet) {
				mMappingOptionTriplet = (MappingOptionTriplet) triplet;
			}
		}
		// Also reached when the single repeating group contains no triplets at all.
		if (mMappingOptionTriplet == null) {
			throw new AFPDataException("Error reading Map Graphics Object: Missing Mapping Option Triplet.");
		}
	}
	
	@Override
	protected StructuredField internalToRawStructuredField(TripletContext tripletContext) throws AFPException {
		byte[] repeatingGroupData;
		// The triplet is written into an in-memory buffer, and any IOException raised inside this
		// block is rethrown as an unchecked IllegalStateException.
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			try (RawTripletWriter tripletWriter = new RawTripletWriter(baos)) {
				tripletWriter.write(mMappingOptionTriplet.toRawTriplet(tripletContext));
			}
			repeatingGroupData = baos.toByteArray();
		} 
		catch (IOException ex) {
			throw new IllegalStateException("Corrupted code.");
		}
		// The fixed bytes 0x00 0x05 are placed in front of the serialized triplet to form the
		// field data.
		byte[] completeData = ByteArrayUtil.concat(new byte[] {0x00, 0x05}, repeatingGroupData);
		return new StructuredField(0xD3ABBB, 0, null, completeData);
	}
}
