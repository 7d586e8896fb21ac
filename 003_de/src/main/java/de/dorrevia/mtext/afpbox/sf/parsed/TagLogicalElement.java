/*
 * Represents a tag logical element structured field as one attribute name, held in a fully
 * qualified name triplet of type ATTRIBUTE_GID, and one attribute value triplet. The fields are
 * built either from two strings or by parsing the field's triplets. internalToRawStructuredField
 * writes them back as exactly those two triplets, with the name first.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractParsedTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.AttributeValueTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.FQNTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTripletWriter;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class TagLogicalElement extends AbstractParsedStructuredField {
	public FQNTriplet mAttributeNameFQNTriplet;
	public AttributeValueTriplet mAttributeValueTriplet;

	public TagLogicalElement(String attributeName, String attributeValue) {
		super(0xD3A090);
		// The name is wrapped as a character string FQN value; neither string is checked here.
		mAttributeNameFQNTriplet = new FQNTriplet(FQNTriplet.FQNType.ATTRIBUTE_GID,
				FQNTriplet.FQNValue.newCharacterString(attributeName));
		mAttributeValueTriplet = new AttributeValueTriplet(attributeValue);
	}

	public TagLogicalElement(StructuredFieldAccessor input) throws IOException {
		super(0xD3A090, input);

		// read triplets
		ParsedTripletInfo tripletInfo = SFTripletUtil.readAndParse(input);
		// FQN triplets of any type other than ATTRIBUTE_GID, and all other triplet kinds, are
		// skipped, so they are lost on writing. When a kept kind appears more than once, the last
		// occurrence wins.
		for (AbstractParsedTriplet triplet : tripletInfo.mTriplets) {
			if (triplet instanceof FQNTriplet) {
				FQNTriplet fqnTriplet = (FQNTriplet) triplet;
				if (fqnTriplet.mFQNType == FQNTriplet.FQNType.ATTRIBUTE_GID) {
					mAttributeNameFQNTriplet = fqnTriplet;
				}
			} else if (triplet instanceof AttributeValueTriplet) {
				mAttributeValueTriplet = (AttributeValueTriplet) triplet;
			}
		}

		// Both triplets must be present after parsing, since the writer below dereferences both
		// without checking.
		if (mAttributeNameFQNTriplet == null || mAttributeValueTriplet == null)
			throw new AFPDataException("Error reading Tag Logical Element: Missing attribute-value pair.");
	}

	@Override
	protected StructuredField internalToRawStructuredField(TripletContext tripletContext) throws AFPException {
		ByteArrayOutputStream dataOut = new ByteArrayOutputStream();

		// write triplets
		try (RawTripletWriter writer = new RawTripletWriter(dataOut)) {
			writer.write(mAttributeNameFQNTriplet.toRawTriplet(tripletContext));
			writer.write(mAttributeValueTriplet.toRawTriplet(tripletContext));
		} catch (IOException e) {
			// An IOException from the triplet writer surfaces as an unchecked
			// IllegalStateException that carries the original cause.
			throw new IllegalStateException("Corrupted code.", e);
		}


		return new StructuredField(mTypeID, 0, null, dataOut.toByteArray());
	}
}
