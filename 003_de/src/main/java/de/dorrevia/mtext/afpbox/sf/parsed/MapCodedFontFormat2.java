/*
 * Converts a Map Coded Font format-2 structured field (identifier 0xD3AB8A) between its raw
 * triplet data and the MCFRepeatingGroup list it inherits as mRepeatingGroups. Reading parses the
 * accessor's triplets with SFTripletUtil, then walks each parsed repeating group and copies each
 * recognised triplet into a fresh MCFRepeatingGroup, which is validated before it is added.
 * Writing calls validate on the whole field, renders each group's set values back into triplets in
 * a fixed order, and puts a two-byte length in front of each group that counts the prefix itself.
 * Triplets of types the reader does not recognise are not stored, so reading and then writing a
 * field drops them.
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
 * The AFP Map Coded Font (format 2) structured field, holding one repeating group per mapped coded font.
 *
 */
public final class MapCodedFontFormat2 extends AbstractMapCodedFont
{
    /**
     * Creates a new Map Coded Font Structured Field.
     */
    public MapCodedFontFormat2()
    {
        // 0xD3AB8A is the structured field identifier, which both constructors and the writer
        // pass, so all three uses must stay the same.
        super( 0xD3AB8A );
    }

    /**
     * Builds one group per parsed repeating group, in input order, and throws AFPDataException
     * when a Resource Local ID triplet has a resource type other than coded font.
     */
    public MapCodedFontFormat2( StructuredFieldAccessor theAccessor )
        throws IOException
    {
        super( 0xD3AB8A, theAccessor );

        // read the triplets
        ParsedTripletInfo tripletInfo = SFTripletUtil.readAndParse( theAccessor );
        for ( ParsedRepeatingGroupInfo groupInfo : tripletInfo.mRepeatingGroups )
        {
            MCFRepeatingGroup group = new MCFRepeatingGroup();

            // Each branch assigns without checking, so when a triplet type appears more than once
            // in a group, the later triplet overwrites the earlier one.
            for ( AbstractParsedTriplet triplet : groupInfo.mTriplets )
            {
                if ( triplet instanceof FQNTriplet )
                {
                    FQNTriplet fqnTriplet = (FQNTriplet) triplet;
                    // FQN types not listed here match no case and are ignored. Names are kept as
                    // strings through getName; only the resource object reference is kept through
                    // getCode.
                    switch ( fqnTriplet.mFQNType )
                    {
                        case FONT_FAMILY_NAME:
                            group.mFontFamily = fqnTriplet.mValue.getName();
                            break;

                        case FONT_TYPEFACE_NAME:
                            group.mFontTypeface = fqnTriplet.mValue.getName();
                            break;

                        case RESOURCE_OBJECT_REFERENCE:
                            group.mResourceObjectReference = fqnTriplet.mValue.getCode();
                            break;

                        case CODE_PAGE_NAME_REFERENCE:
                            group.mCodePageNameReference = fqnTriplet.mValue.getName();
                            break;

                        case FONT_CHARACTER_SET_NAME_REFERENCE:
                            group.mCharacterSetNameReference = fqnTriplet.mValue.getName();
                            break;

                        case CODED_FONT_NAME_REFERENCE:
                            group.mCodedFontNameReference = fqnTriplet.mValue.getName();
                            break;
                    }
                }
                else if ( triplet instanceof FontCGCSGIDTriplet )
                {
                    // CGCSGID, text orientation, font descriptor and horizontal scale triplets are
                    // stored as parsed objects and written back directly, while rotation, local ID
                    // and section number are reduced to values and rebuilt as new triplets when
                    // writing.
                    group.mFontCGCSGIDTriplet = (FontCGCSGIDTriplet) triplet;
                }
                else if ( triplet instanceof CharacterRotationTriplet )
                {
                    CharacterRotationTriplet rotTriplet = (CharacterRotationTriplet) triplet;
                    group.mCharacterRotation = rotTriplet.mRotation;
                }
                else if ( triplet instanceof TextOrientationTriplet )
                {
                    group.mTextOrientationTriplet = (TextOrientationTriplet) triplet;
                }
                else if ( triplet instanceof ResourceLocalIDTriplet )
                {
                    ResourceLocalIDTriplet rliTriplet = (ResourceLocalIDTriplet) triplet;
                    // Only coded-font local IDs are accepted, and any other type aborts parsing of
                    // the whole field, not only of this group.
                    if ( rliTriplet.mResourceType != ResourceLocalIDTriplet.ResourceType.CODED_FONT )
                    {
                        throw new AFPDataException( "Illegal Map Coded Font: Invalid local ID resource type." );
                    }

                    group.mResourceLocalID = rliTriplet.mResourceLocalID;
                }
                else if ( triplet instanceof ResourceSectionNumberTriplet )
                {
                    ResourceSectionNumberTriplet sectionNumberTriplet = (ResourceSectionNumberTriplet) triplet;
                    group.mCodedFontSectionNumber = sectionNumberTriplet.mSectionNumber;
                }
                else if ( triplet instanceof FontDescriptorSpecificationTriplet )
                {
                    group.mFontDescriptorSpecificationTriplet = (FontDescriptorSpecificationTriplet) triplet;
                }
                else if ( triplet instanceof FontHorizontalScaleFactorTriplet )
                {
                    group.mFontHorizontalScaleFactorTriplet = (FontHorizontalScaleFactorTriplet) triplet;
                }
            }

            // validate and add group
            group.validate();
            mRepeatingGroups.add( group );
        }
    }

    @Override
    protected StructuredField internalToRawStructuredField( TripletContext theContext )
        throws
        AFPException
    {
        // Validates the field before anything is rendered, so writing stops before any group bytes
        // are produced.
        validate();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
            // Closing the DataOutputStream also closes baos, but a ByteArrayOutputStream stays
            // readable afterwards, so toByteArray below still returns the written bytes.
            try ( DataOutputStream out = new DataOutputStream( baos ) )
            {
                for ( MCFRepeatingGroup group : mRepeatingGroups )
                {
                    byte[] groupRawData = repeatingGroupToRawData( group, theContext );
                    // The length counts its own two-byte prefix: a group whose triplets take 30
                    // bytes is written as 0x0020 (32) followed by those 30 bytes.
                    out.writeShort( groupRawData.length + 2 );
                    out.write( groupRawData );
                }
            }
        }
        catch ( AFPException e )
        {
            // Caught first, so errors raised while rendering triplets pass through unchanged
            // instead of being wrapped by the IOException branch below.
            throw e;
        }
        catch ( IOException e )
        {
            // Writing to an in-memory byte array is not expected to fail, so an IOException here
            // is reported as an internal error with the cause attached.
            throw new IllegalStateException( "Corrupted code.", e );
        }

        // The body is the concatenation of all length-prefixed groups, under the same identifier
        // as the constructors.
        return new StructuredField( 0xD3AB8A, 0, null, baos.toByteArray() );
    }

    /**
     * Renders one group's triplets without the length prefix, which the caller adds. Each null
     * field is skipped, so only set values produce triplets. The order is fixed whatever order the
     * input had: family, typeface, resource object reference, character set, code page, coded font
     * name, CGCSGID, rotation, text orientation, local ID, section number, font descriptor,
     * horizontal scale. Character set comes before code page here, so the written order can differ
     * from the order that was read.
     */
    private byte[] repeatingGroupToRawData( MCFRepeatingGroup theRepeatingGroup, TripletContext theContext )
        throws
        IOException,
        AFPException
    {
        byte[] groupData;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try ( RawTripletWriter tripletWriter = new RawTripletWriter( baos ) )
        {
            // render triplets
            if ( theRepeatingGroup.mFontFamily != null )
            {
                // Name values are rebuilt as character-string FQN values, matching the reader's
                // use of getName.
                FQNTriplet fqnTriplet = new FQNTriplet( FQNTriplet.FQNType.FONT_FAMILY_NAME,
                    FQNTriplet.FQNValue.newCharacterString( theRepeatingGroup.mFontFamily ) );
                tripletWriter.write( fqnTriplet.toRawTriplet( theContext ) );
            }

            if ( theRepeatingGroup.mFontTypeface != null )
            {
                FQNTriplet fqnTriplet = new FQNTriplet( FQNTriplet.FQNType.FONT_TYPEFACE_NAME,
                    FQNTriplet.FQNValue.newCharacterString( theRepeatingGroup.mFontTypeface ) );
                tripletWriter.write( fqnTriplet.toRawTriplet( theContext ) );
            }

            if ( theRepeatingGroup.mResourceObjectReference != null )
            {
                // This is the only FQN value written as a code rather than a character string,
                // matching the reader's use of getCode.
                FQNTriplet fqnTriplet = new FQNTriplet( FQNTriplet.FQNType.RESOURCE_OBJECT_REFERENCE,
                    FQNTriplet.FQNValue.newCode( theRepeatingGroup.mResourceObjectReference ) );
                tripletWriter.write( fqnTriplet.toRawTriplet( theContext ) );
            }

            if ( theRepeatingGroup.mCharacterSetNameReference != null )
            {
                FQNTriplet fqnTriplet = new FQNTriplet( FQNTriplet.FQNType.FONT_CHARACTER_SET_NAME_REFERENCE,
                    FQNTriplet.FQNValue.newCharacterString( theRepeatingGroup.mCharacterSetNameReference ) );
                tripletWriter.write( fqnTriplet.toRawTriplet( theContext ) );
            }

            if ( theRepeatingGroup.mCodePageNameReference != null )
            {
                FQNTriplet fqnTriplet = new FQNTriplet( FQNTriplet.FQNType.CODE_PAGE_NAME_REFERENCE,
                    FQNTriplet.FQNValue.newCharacterString( theRepeatingGroup.mCodePageNameReference ) );
                tripletWriter.write( fqnTriplet.toRawTriplet( theContext ) );
            }

            if ( theRepeatingGroup.mCodedFontNameReference != null )
            {
                FQNTriplet fqnTriplet = new FQNTriplet( FQNTriplet.FQNType.CODED_FONT_NAME_REFERENCE,
                    FQNTriplet.FQNValue.newCharacterString( theRepeatingGroup.mCodedFontNameReference ) );
                tripletWriter.write( fqnTriplet.toRawTriplet( theContext ) );
            }

            if ( theRepeatingGroup.mFontCGCSGIDTriplet != null )
            {
                tripletWriter.write( theRepeatingGroup.mFontCGCSGIDTriplet.toRawTriplet( theContext ) );
            }

            if ( theRepeatingGroup.mCharacterRotation != null )
            {
                // Rotation is held as a plain value, so a new triplet is built from it here.
                CharacterRotationTriplet rotationTriplet = new CharacterRotationTriplet( theRepeatingGroup.mCharacterRotation );
                tripletWriter.write( rotationTriplet.toRawTriplet( theContext ) );
            }

            if ( theRepeatingGroup.mTextOrientationTriplet != null )
            {
                tripletWriter.write( theRepeatingGroup.mTextOrientationTriplet.toRawTriplet( theContext ) );
            }

            if ( theRepeatingGroup.mResourceLocalID != null )
            {
                // Always written with the coded-font type, the only type the reader accepts;
                // intValue unboxes the stored number.
                ResourceLocalIDTriplet rliTriplet = new ResourceLocalIDTriplet(
                    ResourceLocalIDTriplet.ResourceType.CODED_FONT, theRepeatingGroup.mResourceLocalID.intValue() );
                tripletWriter.write( rliTriplet.toRawTriplet( theContext ) );
            }

            if ( theRepeatingGroup.mCodedFontSectionNumber != null )
            {
                ResourceSectionNumberTriplet sectionNumberTriplet
                    = new ResourceSectionNumberTriplet( theRepeatingGroup.mCodedFontSectionNumber.intValue() );
                tripletWriter.write( sectionNumberTriplet.toRawTriplet( theContext ) );
            }

            if ( theRepeatingGroup.mFontDescriptorSpecificationTriplet != null )
            {
                tripletWriter.write( theRepeatingGroup.mFontDescriptorSpecificationTriplet.toRawTriplet( theContext ) );
            }

            if ( theRepeatingGroup.mFontHorizontalScaleFactorTriplet != null )
            {
                tripletWriter.write( theRepeatingGroup.mFontHorizontalScaleFactorTriplet.toRawTriplet( theContext ) );
            }
        }
        // The bytes are taken only after the try block has closed the writer.
        groupData = baos.toByteArray();

        return groupData;
    }
}
