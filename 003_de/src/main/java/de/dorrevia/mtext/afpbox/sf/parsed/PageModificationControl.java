/*
 * Models a page modification control structured field as a one-byte ID, an optional measurement
 * units triplet and a list of resource object include triplets. The fields are filled either
 * directly by the first constructor or by parsing a raw field. internalToRawStructuredField
 * serializes them back in the same header-then-triplets order. During parsing the two header bytes
 * are read first from a repeatable view of the data, and that same view is then handed to the
 * triplet parser.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.RepeatableSFAccessor;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractParsedTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.MeasurementUnitsTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectIncludeTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTripletWriter;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class PageModificationControl extends AbstractParsedStructuredField {
	public int mPageModificationControlID;
	public MeasurementUnitsTriplet mMeasurementUnitsTriplet;
	public List<ResourceObjectIncludeTriplet> mResourceObjectIncludeTriplets = new ArrayList<>();

	public PageModificationControl(int pageModificationControlID, MeasurementUnitsTriplet measurementUnitsTriplet,
			List<ResourceObjectIncludeTriplet> resourceObjectIncludeTriplets) {
		super(0xD3A7AF);
		mPageModificationControlID = pageModificationControlID;
		mMeasurementUnitsTriplet = measurementUnitsTriplet;
		// The list is copied into a new ArrayList, so later additions to or removals from the
		// caller's list do not change this field; the triplet objects themselves are shared.
		mResourceObjectIncludeTriplets = new ArrayList<>(resourceObjectIncludeTriplets);
	}

	public PageModificationControl(StructuredFieldAccessor input) throws IOException {
		super(0xD3A7AF, input);
		// make the data repeatable so the triplets can be read after the header
		StructuredFieldAccessor repeatableInput = RepeatableSFAccessor.fromAccessor(input);
		try (DataInputStream din = new DataInputStream(repeatableInput.getSegmentedDataAsStream())) {
			mPageModificationControlID = din.readUnsignedByte();
			// The header is exactly two bytes: the ID, which readUnsignedByte returns as 0..255,
			// and a reserved byte that has to be zero; fewer than two bytes ends in the
			// EOFException handler below.
			int reserved = din.readUnsignedByte();
			if (reserved != 0)
				throw new AFPDataException("Invalid Medium Modification Control: Reserved byte must be zero.");
		} catch (EOFException e) {
			throw new AFPDataException("Invalid Medium Modification Control: Too short.");
		}

		// read triplets
		ParsedTripletInfo tripletInfo = SFTripletUtil.readAndParse(repeatableInput);
		// Only measurement units and resource object include triplets are kept, so any other
		// triplet kind is dropped and is not written back. If several measurement units triplets
		// occur, the last one wins, while include triplets keep their input order.
		for (AbstractParsedTriplet triplet : tripletInfo.mTriplets) {
			if (triplet instanceof MeasurementUnitsTriplet) {
				mMeasurementUnitsTriplet = (MeasurementUnitsTriplet) triplet;
			} else if (triplet instanceof ResourceObjectIncludeTriplet) {
				mResourceObjectIncludeTriplets.add((ResourceObjectIncludeTriplet) triplet);
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("PageModificationControl [\n");
		sb.append("    pageModificationControlID=").append(mPageModificationControlID);
		if (mMeasurementUnitsTriplet != null) {
			sb.append(",\n    ").append(mMeasurementUnitsTriplet);
		}
		for (ResourceObjectIncludeTriplet triplet : mResourceObjectIncludeTriplets) {
			sb.append(",\n    ").append(triplet);
		}
		sb.append("\n]");
		return sb.toString();
	}

	@Override
	protected StructuredField internalToRawStructuredField(TripletContext tripletContext) throws AFPException {
		ByteArrayOutputStream dataOut = new ByteArrayOutputStream();

		// write header
		dataOut.write(mPageModificationControlID);
		// write(int) keeps only the low eight bits, so an ID above 255 set through the first
		// constructor is written as ID & 0xFF.
		dataOut.write(0); // reserved

		// write triplets
		try (RawTripletWriter writer = new RawTripletWriter(dataOut)) {
			// The measurement units triplet, when present, always precedes the include triplets in
			// the output, whatever their order was in the parsed input.
			if (mMeasurementUnitsTriplet != null) {
				writer.write(mMeasurementUnitsTriplet.toRawTriplet(tripletContext));
			}
			for (ResourceObjectIncludeTriplet triplet : mResourceObjectIncludeTriplets) {
				writer.write(triplet.toRawTriplet(tripletContext));
			}
		} catch (IOException e) {
			throw new IllegalStateException("Corrupted code.");
		}

		return new StructuredField(0xD3A7AF, 0, null, dataOut.toByteArray());
	}
}
