/*
 * Maps a parsed triplet to a formatter for one of its fields, chosen by the triplet's ID. The ID
 * decides the subclass the triplet is cast to and which formatter wraps the field:
 * PrimitiveTypeFormatter, EnumFormatter or ObjectFormatter. IDs not listed return null, which
 * callers must treat as having no detail.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.factories;

import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractParsedTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.AttributeValueTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.CGCSGIDTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.CharacterRotationTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.CommentTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.DescriptorPositionTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ExtensionFontTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.FontCGCSGIDTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.MODCAInterchangeSetTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.MappingOptionTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.MediumOrientationTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectClassificationTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectContainerPresentationSpaceSizeTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectOffsetTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.PagePositionInformationTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceLocalIDTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceSectionNumberTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TextOrientationTriplet;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.EnumFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ValueFormatter;

public class TripletDetailFactory
{
	public static ValueFormatter getDetail(AbstractParsedTriplet triplet)
	{
		// The triplet must not be null, and its class must agree with its ID: a case that casts to
		// the wrong subclass throws ClassCastException rather than returning null. Adding a
		// triplet means a new case with both the ID and the cast.
		switch (triplet.mTripletID)
		{
			case 0x01:
				return new PrimitiveTypeFormatter(((CGCSGIDTriplet) triplet).mCharset);
			case 0x04: {
				MappingOptionTriplet mapping = (MappingOptionTriplet) triplet;
				// The mapping option, like the resource object type, passes its field to
				// EnumFormatter, so how the value reads is left to that formatter.
				return new EnumFormatter(mapping.mMapValue);
			}
			case 0x10:
				return new ObjectFormatter(((ObjectClassificationTriplet) triplet).mObjectTypeName);
			case 0x18:
				return new ObjectFormatter(((MODCAInterchangeSetTriplet) triplet).mISID);
			case 0x1D: {
				TextOrientationTriplet rotation = (TextOrientationTriplet) triplet;
				return new ObjectFormatter(rotation.mRotationBaseline);
			}
			case 0x20:
				// Unlike case 0x01, whose charset goes to PrimitiveTypeFormatter, this triplet's
				// charset goes to ObjectFormatter.
				return new ObjectFormatter(((FontCGCSGIDTriplet) triplet).mCharset);
			case 0x21:
				return new EnumFormatter(((ResourceObjectTypeTriplet) triplet).mObjType);
			case 0x24:
				return new PrimitiveTypeFormatter(((ResourceLocalIDTriplet) triplet).mResourceLocalID);
			case 0x25:
				return new PrimitiveTypeFormatter(((ResourceSectionNumberTriplet) triplet).mSectionNumber);
			case 0x26:
				return new ObjectFormatter(((CharacterRotationTriplet) triplet).mRotation);
			case 0x36:
				return new ObjectFormatter(((AttributeValueTriplet) triplet).mAttributeValue);
			case 0x43: {
				DescriptorPositionTriplet descriptorPosition = (DescriptorPositionTriplet) triplet;
				return new PrimitiveTypeFormatter(descriptorPosition.mDescriptorPositionID);
			}
			case 0x5A: {
				ObjectOffsetTriplet objectOffset = (ObjectOffsetTriplet) triplet;
				return new EnumFormatter(objectOffset.mObjectType);
			}
			case 0x65: {
				CommentTriplet comment = (CommentTriplet) triplet;
				return new ObjectFormatter(comment.mComment);
			}
			// Case order has no effect, since a switch jumps straight to the matching constant;
			// 0x6D sits before 0x68 without changing either result.
			case 0x6D: {
				ExtensionFontTriplet extFont = (ExtensionFontTriplet) triplet;
				return new PrimitiveTypeFormatter(extFont.mGCSGID);
			}
			case 0x68: {
				MediumOrientationTriplet medOrientation = (MediumOrientationTriplet) triplet;
				return new EnumFormatter(medOrientation.mMediumOrientation);
			}
			case 0x81: {
				PagePositionInformationTriplet pagePositionInformationTriplet = (PagePositionInformationTriplet) triplet;
				// The whole repeating group of the page position triplet is handed to
				// PrimitiveTypeFormatter, not one of its fields.
				return new PrimitiveTypeFormatter(pagePositionInformationTriplet.mPGPRepeatingGroup);
			}
			case 0x9C: {
				ObjectContainerPresentationSpaceSizeTriplet presentationSpaceSizeTriplet = (ObjectContainerPresentationSpaceSizeTriplet) triplet;
				return new EnumFormatter(presentationSpaceSizeTriplet.mPDFSize);
			}
			// Every other ID returns null without any cast, so unlisted triplets of any class are
			// accepted.
			default:
				return null;
		}
	}
}
