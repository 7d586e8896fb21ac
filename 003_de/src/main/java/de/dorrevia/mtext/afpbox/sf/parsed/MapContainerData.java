/*
 * Converts a Map Container Data structured field (identifier 0xD3AB92) to and from a single
 * MappingOptionTriplet. Reading requires exactly one repeating group and keeps the last Mapping
 * Option triplet found in it, ignoring other triplets. Writing renders that triplet after a fixed
 * two-byte prefix of 0x00 0x05.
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
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedRepeatingGroupInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The AFP Map Container Data structured field, carrying a single Mapping Option triplet.
 *
 */
public final class MapContainerData extends AbstractParsedStructuredField
{
    /**
     * Must be non-null before writing, since the writer calls toRawTriplet on it without a check.
     */
    public MappingOptionTriplet mMappingOptionTriplet;

    public MapContainerData( MappingOptionTriplet theMappingOptionTriplet )
    {
        super( 0xD3AB92 );
        mMappingOptionTriplet = theMappingOptionTriplet;
    }

    public MapContainerData( StructuredFieldAccessor theAccessor )
        throws
        IOException
    {
        super( 0xD3AB92, theAccessor );

        // read the triplets
        ParsedTripletInfo tripletInfo = SFTripletUtil.readAndParse( theAccessor );

        // expect exactly one repeating group and search it for the mapping option triplet
        if ( tripletInfo.mRepeatingGroups.size() != 1 )
        {
            throw new AFPDataException( "Error reading Map Container Data: "
                + "Expected exactly one repeating group." );
        }

        ParsedRepeatingGroupInfo groupInfo = tripletInfo.mRepeatingGroups.get( 0 );
        // Other triplet types are skipped; if several Mapping Option triplets appear, the last one
        // wins.
        for ( AbstractParsedTriplet triplet : groupInfo.mTriplets )
        {
            if ( triplet instanceof MappingOptionTriplet )
            {
                mMappingOptionTriplet = (MappingOptionTriplet) triplet;
            }
        }

        // A group that holds no Mapping Option triplet fails here, so a constructed instance
        // always has this field set.
        if ( mMappingOptionTriplet == null )
        {
            throw new AFPDataException( "Error reading Map Container Data: "
                + "Missing Mapping Option Triplet." );
        }
    }

    @Override
    protected StructuredField internalToRawStructuredField( TripletContext theContext )
        throws
        AFPException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try ( RawTripletWriter tripletWriter = new RawTripletWriter( baos ) )
        {
            // render triplets
            tripletWriter.write( mMappingOptionTriplet.toRawTriplet( theContext ) );
        }
        catch ( IOException e )
        {
            throw new IllegalStateException( "Corrupted code." );
        }

        // The prefix is the fixed value 0x0005 and is not computed from the triplet length, unlike
        // the Map Coded Font writer, which computes each group's length.
        byte[] data = ByteArrayUtil.concat( new byte[] { 0x00, 0x05 }, baos.toByteArray() );
        return new StructuredField( 0xD3AB92, 0, null, data );
    }
}
