/*
 * Reads and writes a structured field with code 0xD3A66B whose content is made only of triplets.
 * Three triplets are required (descriptor position, measurement units, object area size) and a
 * colour specification is optional. The reading constructor picks those triplet types out of the
 * parsed list and then calls validate, so a field that lacks a required triplet is rejected at
 * once. Serialization validates again, because the fields are public and the no-argument
 * constructor leaves them all null.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.ColorSpecificationTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.DescriptorPositionTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.MeasurementUnitsTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectAreaSizeTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTripletWriter;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class ObjectAreaDescriptor extends AbstractParsedStructuredField {

	/**
	 * All four start as null, and the first three must be set before serialization or validate
	 * throws.
	 */
	public DescriptorPositionTriplet mDescriptorPositionTriplet = null;
	public MeasurementUnitsTriplet mMeasurementUnitsTriplet = null;
	public ObjectAreaSizeTriplet mObjectAreaSizeTriplet = null;
	public ColorSpecificationTriplet mColorSpecificationTriplet = null;

	public ObjectAreaDescriptor() {
		super(0xD3A66B);
	}

	public ObjectAreaDescriptor(StructuredFieldAccessor sf) throws IOException {
		super(0xD3A66B, sf);
		ParsedTripletInfo parsed = SFTripletUtil.readAndParse(sf);
		// Triplets of any other type are skipped. If a type appears more than once the last
		// occurrence wins, since each match overwrites the field.
		for (var triplet : parsed.mTriplets)
			if (triplet instanceof DescriptorPositionTriplet dpt)
				mDescriptorPositionTriplet = dpt;
			else if (triplet instanceof MeasurementUnitsTriplet mut)
				mMeasurementUnitsTriplet = mut;
			else if (triplet instanceof ObjectAreaSizeTriplet oas)
				mObjectAreaSizeTriplet = oas;
			else if (triplet instanceof ColorSpecificationTriplet cst)
				mColorSpecificationTriplet = cst;
		validate();
	}

	@Override
	protected StructuredField internalToRawStructuredField(TripletContext context) throws AFPException {
		validate();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (RawTripletWriter trw = new RawTripletWriter(baos)) {
			// Output order is fixed as position, units, size, then colour, whatever order the
			// triplets had when read.
			trw.write(mDescriptorPositionTriplet.toRawTriplet(context));
			trw.write(mMeasurementUnitsTriplet.toRawTriplet(context));
			trw.write(mObjectAreaSizeTriplet.toRawTriplet(context));
			if (mColorSpecificationTriplet != null)
				trw.write(mColorSpecificationTriplet.toRawTriplet(context));
		} catch (IOException e) {
			// This method does not declare IOException, so a failure from the writer is rethrown
			// unchecked as IllegalStateException.
			throw new IllegalStateException("Corrupted code.");
		}
		return new StructuredField(0xD3A66B, 0, null, baos.toByteArray());
	}

	/**
	 * Only the three required triplets are checked, so a missing colour specification is allowed.
	 * The first missing triplet found decides the message.
	 */
	private void validate() throws AFPDataException {
		if (mDescriptorPositionTriplet == null)
			throw new AFPDataException("Missing Descriptor Position Triplet in OBD structured field.");
		if (mMeasurementUnitsTriplet == null)
			throw new AFPDataException("Missing MeasurementUnits Triplet in OBD structured field.");
		if (mObjectAreaSizeTriplet == null)
			throw new AFPDataException("Missing Object Area Size Triplet in OBD structured field.");
	}

	@Override
	public String toString() {
		return "ObjectAreaDescriptor [" + mDescriptorPositionTriplet + ", " + mMeasurementUnitsTriplet + ", "
				+ mObjectAreaSizeTriplet + (mColorSpecificationTriplet != null ? ", " + mColorSpecificationTriplet : "")
				+ "]";
	}

}
