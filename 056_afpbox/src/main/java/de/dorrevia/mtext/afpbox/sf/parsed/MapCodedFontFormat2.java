/*
 * Reads and writes the triplet-based Map Coded Font, where each repeating group is a list of
 * triplets rather than fixed offsets. Reading lets SFTripletUtil split the field into groups of
 * parsed triplets. Each triplet is then mapped by its class, and for FQN triplets by its FQN type,
 * onto MCFRepeatingGroup fields. Writing validates, then turns each group back into triplets in a
 * fixed order, each group prefixed with its length. Both directions use the inherited
 * mRepeatingGroups list, so parsed groups can be edited and written back.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractParsedTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.CharacterRotationTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.FQNTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.FontCGCSGIDTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.FontDescriptorSpecificationTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.FontHorizontalScaleFactorTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceLocalIDTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceSectionNumberTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TextOrientationTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTripletWriter;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedRepeatingGroupInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Map Coded Font (Format 2).
 */
public final class MapCodedFontFormat2 extends AbstractMapCodedFont {

    /**
     * Creates an empty instance for writing.
     */
    public MapCodedFontFormat2() {
        super(13872010);
    }

    /**
     * Creates an instance by reading a raw structured field.
     *
     * @param sfAccessor accessor holding the data of a raw structured field
     * @throws IOException          for I/O problems
     * @throws AFPDataException     for unexpected or invalid data
     */
    public MapCodedFontFormat2(StructuredFieldAccessor sfAccessor) throws IOException {
        super(13872010, sfAccessor);

        // Triplet splitting and parsing happen entirely in SFTripletUtil. This constructor only
        // interprets the resulting parsed objects.
        ParsedTripletInfo tripletInfo = SFTripletUtil.readAndParse(sfAccessor);

        for (ParsedRepeatingGroupInfo tripletRepeatingGroup : tripletInfo.mRepeatingGroups) {
            MCFRepeatingGroup mcfRepeatingGroup = new MCFRepeatingGroup();
            // Triplets may come in any order. If the same kind appears twice in a group, the later
            // one overwrites the earlier value.
            for (AbstractParsedTriplet abstractTriplet : tripletRepeatingGroup.mTriplets) {
                if (abstractTriplet instanceof FQNTriplet) {
                    FQNTriplet fqnTriplet = (FQNTriplet) abstractTriplet;
                    // Only six FQN types are kept. Any other FQN type is dropped here and is
                    // therefore absent when the field is written again.
                    switch (fqnTriplet.mFQNType) {
                        case CODE_PAGE_NAME_REFERENCE:
                            mcfRepeatingGroup.mCodePageNameReference = fqnTriplet.mValue.getName();
                            break;
                        case CODED_FONT_NAME_REFERENCE:
                            mcfRepeatingGroup.mCodedFontNameReference = fqnTriplet.mValue.getName();
                            break;
                        case FONT_CHARACTER_SET_NAME_REFERENCE:
                            mcfRepeatingGroup.mCharacterSetNameReference = fqnTriplet.mValue.getName();
                            break;
                        case FONT_FAMILY_NAME:
                            mcfRepeatingGroup.mFontFamily = fqnTriplet.mValue.getName();
                            break;
                        case FONT_TYPEFACE_NAME:
                            mcfRepeatingGroup.mFontTypeface = fqnTriplet.mValue.getName();
                            break;
                        case RESOURCE_OBJECT_REFERENCE:
                            // Unlike the other FQN values, the resource object reference is kept
                            // as its code via getCode. The writer rebuilds it with
                            // FQNValue.newCode, so the form round-trips.
                            mcfRepeatingGroup.mResourceObjectReference = fqnTriplet.mValue.getCode();
                            break;
                        default:
                            break; // ignore
                    }
                } else if (abstractTriplet instanceof FontCGCSGIDTriplet) {
                    // The CGCSGID, text orientation, descriptor and scale factor triplets are kept
                    // as the parsed objects themselves and re-emitted unchanged on write.
                    // Rotation, local ID and section number are reduced to plain values.
                    mcfRepeatingGroup.mFontCGCSGIDTriplet = (FontCGCSGIDTriplet) abstractTriplet;
                } else if (abstractTriplet instanceof CharacterRotationTriplet) {
                    CharacterRotationTriplet rotationTriplet = (CharacterRotationTriplet) abstractTriplet;
                    mcfRepeatingGroup.mCharacterRotation = rotationTriplet.mRotation;
                } else if (abstractTriplet instanceof TextOrientationTriplet) {
                    mcfRepeatingGroup.mTextOrientationTriplet = (TextOrientationTriplet) abstractTriplet;
                } else if (abstractTriplet instanceof ResourceLocalIDTriplet) {
                    ResourceLocalIDTriplet idTriplet = (ResourceLocalIDTriplet) abstractTriplet;
                    // A local ID triplet of any type other than CODED_FONT rejects the whole
                    // field, not just the group.
                    if (idTriplet.mResourceType != ResourceLocalIDTriplet.ResourceType.CODED_FONT) {
                        throw new AFPDataException("Illegal Map Coded Font: Invalid local ID resource type.");
                    }
                    mcfRepeatingGroup.mResourceLocalID = idTriplet.mResourceLocalID;
                } else if (abstractTriplet instanceof ResourceSectionNumberTriplet) {
                    ResourceSectionNumberTriplet sectionTriplet = (ResourceSectionNumberTriplet) abstractTriplet;
                    mcfRepeatingGroup.mCodedFontSectionNumber = sectionTriplet.mSectionNumber;
                } else if (abstractTriplet instanceof FontDescriptorSpecificationTriplet) {
                    mcfRepeatingGroup.mFontDescriptorSpecificationTriplet =
                            (FontDescriptorSpecificationTriplet) abstractTriplet;
                } else if (abstractTriplet instanceof FontHorizontalScaleFactorTriplet) {
                    mcfRepeatingGroup.mFontHorizontalScaleFactorTriplet =
                            (FontHorizontalScaleFactorTriplet) abstractTriplet;
                }
            }
            // Validation runs only after all triplets of the group are seen, because required
            // values may arrive in any order.
            mcfRepeatingGroup.validate();

            mRepeatingGroups.add(mcfRepeatingGroup);
        }
    }

    @Override
    protected StructuredField internalToRawStructuredField(TripletContext tripletContext) throws AFPException {
        // The whole object is validated before any bytes are built.
        validate();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (DataOutputStream dataOut = new DataOutputStream(baos)) {
            for (MCFRepeatingGroup rg : mRepeatingGroups) {
                byte[] rgData = repeatingGroupToRawData(rg, tripletContext);
                // The length prefix counts its own two bytes. For example, 40 bytes of triplets
                // are written as the length 42 followed by those 40 bytes.
                dataOut.writeShort(rgData.length + 2);
                dataOut.write(rgData);
            }
        } catch (AFPException e) {
            throw e;
        } catch (IOException e) {
            throw new IllegalStateException("Corrupted code.", e);
        }
        byte[] data = baos.toByteArray();

        // The field's data is the plain concatenation of all length-prefixed groups in list order.
        return new StructuredField(13872010, 0, null, data);
    }

    /**
     * Null fields are skipped, so only values present in the group produce triplets. The write
     * order is: family, typeface, resource reference, character set, code page, coded font name,
     * CGCSGID, rotation, orientation, local ID, section number, descriptor, scale factor. It
     * differs from the order of checks on read, which is harmless because reading ignores triplet
     * order.
     */
    private byte[] repeatingGroupToRawData(MCFRepeatingGroup rg, TripletContext tripletContext)
            throws IOException, AFPException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (RawTripletWriter rtw = new RawTripletWriter(baos)) {
            if (rg.mFontFamily != null) {
                FQNTriplet ft = new FQNTriplet(
                        FQNTriplet.FQNType.FONT_FAMILY_NAME,
                        FQNTriplet.FQNValue.newCharacterString(rg.mFontFamily));
                rtw.write(ft.toRawTriplet(tripletContext));
            }
            if (rg.mFontTypeface != null) {
                FQNTriplet ft = new FQNTriplet(
                        FQNTriplet.FQNType.FONT_TYPEFACE_NAME,
                        FQNTriplet.FQNValue.newCharacterString(rg.mFontTypeface));
                rtw.write(ft.toRawTriplet(tripletContext));
            }
            if (rg.mResourceObjectReference != null) {
                FQNTriplet ft = new FQNTriplet(
                        FQNTriplet.FQNType.RESOURCE_OBJECT_REFERENCE,
                        FQNTriplet.FQNValue.newCode(rg.mResourceObjectReference));
                rtw.write(ft.toRawTriplet(tripletContext));
            }
            if (rg.mCharacterSetNameReference != null) {
                FQNTriplet ft = new FQNTriplet(
                        FQNTriplet.FQNType.FONT_CHARACTER_SET_NAME_REFERENCE,
                        FQNTriplet.FQNValue.newCharacterString(rg.mCharacterSetNameReference));
                rtw.write(ft.toRawTriplet(tripletContext));
            }
            if (rg.mCodePageNameReference != null) {
                FQNTriplet ft = new FQNTriplet(
                        FQNTriplet.FQNType.CODE_PAGE_NAME_REFERENCE,
                        FQNTriplet.FQNValue.newCharacterString(rg.mCodePageNameReference));
                rtw.write(ft.toRawTriplet(tripletContext));
            }
            if (rg.mCodedFontNameReference != null) {
                FQNTriplet ft = new FQNTriplet(
                        FQNTriplet.FQNType.CODED_FONT_NAME_REFERENCE,
                        FQNTriplet.FQNValue.newCharacterString(rg.mCodedFontNameReference));
                rtw.write(ft.toRawTriplet(tripletContext));
            }
            if (rg.mFontCGCSGIDTriplet != null) {
                rtw.write(rg.mFontCGCSGIDTriplet.toRawTriplet(tripletContext));
            }
            if (rg.mCharacterRotation != null) {
                // Rotation is stored as a bare value, so a fresh CharacterRotationTriplet is built
                // around it for output.
                CharacterRotationTriplet crt = new CharacterRotationTriplet(rg.mCharacterRotation);
                rtw.write(crt.toRawTriplet(tripletContext));
            }
            if (rg.mTextOrientationTriplet != null) {
                rtw.write(rg.mTextOrientationTriplet.toRawTriplet(tripletContext));
            }
            if (rg.mResourceLocalID != null) {
                // The resource type is always CODED_FONT, which matches the only type the reading
                // constructor accepts.
                ResourceLocalIDTriplet idt = new ResourceLocalIDTriplet(
                        ResourceLocalIDTriplet.ResourceType.CODED_FONT, rg.mResourceLocalID.intValue());
                rtw.write(idt.toRawTriplet(tripletContext));
            }
            if (rg.mCodedFontSectionNumber != null) {
                ResourceSectionNumberTriplet snt = new ResourceSectionNumberTriplet(rg.mCodedFontSectionNumber.intValue());
                rtw.write(snt.toRawTriplet(tripletContext));
            }
            if (rg.mFontDescriptorSpecificationTriplet != null) {
                rtw.write(rg.mFontDescriptorSpecificationTriplet.toRawTriplet(tripletContext));
            }
            if (rg.mFontHorizontalScaleFactorTriplet != null) {
                rtw.write(rg.mFontHorizontalScaleFactorTriplet.toRawTriplet(tripletContext));
            }
        }

        // The buffer is read only after the try-with-resources block has closed the writer.
        byte[] rgData = baos.toByteArray();
        return rgData;
    }

}
