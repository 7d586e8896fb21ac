package de.dorrevia.mtext.afpbox.paint.foca.glyphs;

import org.apache.fontbox.cmap.CMap;
import org.apache.fontbox.cmap.CMapParser;
import de.dorrevia.fontbox.type1.CIDFontParser;
import de.dorrevia.fontbox.type1.Type1Font;
import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.foca.sf.FontControl;
import de.dorrevia.mtext.afpbox.foca.sf.FontPatterns;
import de.dorrevia.mtext.afpbox.foca.sf.FontPatternsMap;
import de.dorrevia.mtext.afpbox.internal.common.ChunkedByteArray;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;
import de.dorrevia.mtext.afpbox.internal.io.BoundedInputStream;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.internal.paint.font.pfb.CorruptedPFBWorkaroundUtil;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.paint.foca.metrics.AFPPaintFontMetrics;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Builds {@link AFPGlyphData} from FOCA Font Control, Font Patterns and Font Metrics.
 * This builder handles different font pattern technologies.
 */
public final class AFPGlyphDataBuilder
{
    private final static Log log = LogFactory.getLog(AFPGlyphDataBuilder.class);

    private FontControl mFontControl=null;
    private FontPatternsMap mFontPatternsMap=null;
    private List<FontPatterns> mFontPatternsStructuredFields=new ArrayList<FontPatterns>();
    private Map<AFPRotation, AFPPaintFontMetrics> mFontMetricsMap=null;

    /**
     * Enum representing possible types of technology-specific font files.
     */
    public enum TechnologySpecificObjectType
    {
        CMAP_FILE(1),
        CID_FILE(5),
        PFB_FILE(6),
        AFM_FILE(7),
        FILENAME_MAP_FILE(8);

        public final int mCode;

        TechnologySpecificObjectType(int code)
        {
            mCode=code;
            EnumCodes.register(mCode,this);
        }
    };

    public void setFontControl(final FontControl fontControl) throws AFPException
    {
        // Only a non-null value counts as set, so a call with null leaves the field open for a
        // later call.
        if (mFontControl!=null) throw new AFPDataException("Font Control can be set only once.");
        mFontControl=fontControl;
    }

    public void setFontPatternsMap(final FontPatternsMap fontPatternsMap) throws AFPException
    {
        if (mFontPatternsMap!=null) throw new AFPDataException("Font Patterns Map can be set only once.");
        mFontPatternsMap=fontPatternsMap;
    }

    public void setFontMetricsMap(final Map<AFPRotation,AFPPaintFontMetrics> fontMetricsMap) throws AFPException
    {
        if (mFontMetricsMap!=null) throw new AFPDataException("Font Metrics Map can be set only once.");
        mFontMetricsMap=fontMetricsMap;
    }

    /**
     * Adds a FontPatterns object to this builder.
     * This builder concatenates the pattern data of the added objects. This is required when the font patterns are split into multiple fields.
     */
    public void addFontPatterns(final FontPatterns fontPatterns)
    {
        mFontPatternsStructuredFields.add(fontPatterns);
    }

    /**
     * Returns a glyph data object representing the font defined by all given fonts information.
     * The returned object is ready to paint.
     * This method may perform time-consuming font parsing.
     * @return the glyph data object or <code>null</code>, if no font was specified
     * @throws AFPDataException when the font data is invalid, missing or could not be decoded
     */
    public AFPGlyphData toGlyphData() throws AFPException
    {
        // Returns null only when neither a patterns map nor any pattern field was given. A map
        // without pattern fields still fails below with "Missing Font Patterns."
        if (mFontPatternsMap==null && mFontPatternsStructuredFields.isEmpty()) return null;

        // Checked before the switch, which reads the pattern technology from the Font Control.
        if (mFontControl==null) throw new AFPDataException("Missing Font Control.");
        if (mFontPatternsStructuredFields.size()<=0) throw new AFPDataException("Missing Font Patterns.");

        switch (mFontControl.mPatternTechnologyIdentifier)
        {
            case LASER_MATRIX:
                return toGlyphDataLaserMatrix();

            case CID_KEYED_FONT:
                return toGlyphDataCIDKeyedFont();

            case PFB:
                return toGlyphDataPFB();

            default:
                throw new AFPDataException(String.format("Unknown font pattern technology: %s",mFontControl.mPatternTechnologyIdentifier));
        }
    }

    private AFPGlyphData toGlyphDataLaserMatrix() throws AFPException
    {
        if (mFontMetricsMap==null) throw new AFPDataException("Missing Font Metrics Map.");
        if (mFontPatternsMap==null) throw new AFPDataException("Missing Font Patterns Map.");

        return new LaserMatrixGlyphData(mFontControl,mFontPatternsMap,mFontPatternsStructuredFields,mFontMetricsMap);
    }

    private AFPGlyphData toGlyphDataCIDKeyedFont() throws AFPException
    {
        // Parse CID font file
        Type1Font type1Font;
        // Each file gets a fresh stream from the start of the concatenated pattern data, because
        // the header scan consumes the stream and the CID and CMap objects may appear in either
        // order. Resources are opened in order, so the headers are read from in before bin limits
        // it to the file's length.
        try (DataInputStream in=new DataInputStream(getFontPatternsAsInputStream());
             BoundedInputStream bin=new BoundedInputStream(in,readPatternHeadersAndReturnLength(in,TechnologySpecificObjectType.CID_FILE)))
        {
            type1Font=new CIDFontParser().parse(StreamUtil.readAll(bin));
        }
        catch (IOException e)
        {
            throw new AFPDataException("Invalid CID-keyed font format: "+e.getMessage(),e);
        }

        // Parse CMap file
        CMap cmap;
        try (DataInputStream in=new DataInputStream(getFontPatternsAsInputStream());
             BoundedInputStream bin=new BoundedInputStream(in,readPatternHeadersAndReturnLength(in,TechnologySpecificObjectType.CMAP_FILE)))
        {
            cmap=new CMapParser().parse(bin);
        }
        catch (IOException e)
        {
            throw new AFPDataException("Invalid CID-keyed font format: "+e.getMessage(),e);
        }

        // No codespace is added: CIDFontGlyphData looks codes up with CMap.toCID(int), which
        // does not consult the codespace ranges.

        return new CIDFontGlyphData(type1Font,cmap);
    }

    private AFPGlyphData toGlyphDataPFB() throws AFPException
    {
        // A checksum or header error fails here with AFPDataException and is not retried by the
        // workaround below.
        validateFontPatternsStructuredFieldsForOutlines();

        // On an I/O error, retry with a workaround for corrupted PFB data
        try (DataInputStream in=new DataInputStream(getFontPatternsAsInputStream());
             BoundedInputStream bin=new BoundedInputStream(in,readPatternHeadersAndReturnLength(in,null)))
        {
            final Type1Font type1Font=Type1Font.createWithPFB(bin);
            return new Type1GlyphData(type1Font);
        }
        catch (IOException e)
        {
            log.warn("Invalid PFB font, trying to fix it.",e);

            // The first stream is already partly consumed, so the retry reopens the pattern data
            // and reads the headers again.
            try (DataInputStream in=new DataInputStream(getFontPatternsAsInputStream());
                 BoundedInputStream bin=new BoundedInputStream(in,readPatternHeadersAndReturnLength(in,null));
                 InputStream fixedIn=CorruptedPFBWorkaroundUtil.workaroundCorruptedPFB(bin))
            {
                final Type1Font type1Font=Type1Font.createWithPFB(fixedIn);
                return new Type1GlyphData(type1Font);
            }
            catch (IOException e2)
            {
                throw new AFPDataException("Invalid PFB font format.", e2);
            }
        }
    }

    /**
     * Reads Technology Triplets (X'64') and Technology Specific Font Object Descriptor TRIPLETs (X'65') from the specified stream.
     * Skips objects of other types.
     * The stream must be positioned at the beginning of a Technology Triplet. This is typically the first byte of the Pattern Data field of a Font Patterns structured field.
     * Returns the length of the following data as read from the enclosed LENGTH field.
     * @param objectType the type of technology specific object or <code>null</code>, if the first object should be returned
     * @return the length of the following data of the specified <code>objectType</code> or for the first pattern data, if <code>objectType</code>=<code>null</code>
     * @throws IOException when a I/O error has occurred or when the font object is not found
     */
    public static int readPatternHeadersAndReturnLength(final DataInputStream in, final TechnologySpecificObjectType objectType) throws IOException
    {
        // Each pass handles one technology string: a 4-byte length, a 4-byte checksum, the X'64'
        // triplet, the X'65' descriptor, then the file. The length counts all of these, including
        // its own 4 bytes.
        do
        {
            final int left=readLength(in);
            // readLength returns -1 at the end of the data, so running out of objects means the
            // requested type is absent.
            if (left<0) throw new AFPDataException(String.format("Technology specific object %s not found.",objectType!=null ? objectType : "of any type"));

            // Skip technology string header
            if (in.skip(4)<4) throw new EOFException();

            // Skip Technology Triplet
            final int identifierLength=in.readShort();
            // The triplet length includes its own 2-byte length field, which has already been
            // read.
            if (in.skip(identifierLength-2)<identifierLength-2) throw new EOFException();

            // Without a type, the X'65' descriptor is not read, and its bytes count as file data.
            // This fits PFB data, which has no descriptor.
            if (objectType==null) return left-8-identifierLength;

            // Read Technology Specific Font Object Descriptor TRIPLET
            final int descriptorLength=in.readShort();
            if (descriptorLength<3) throw new AFPDataException("Invalid technology specific object descriptor: Too short.");
            final int type=in.readUnsignedByte();
            // The descriptor length includes its 2-byte length and 1-byte type, so 3 bytes are
            // already consumed. After this skip the stream is at the first byte of the file.
            if (in.skip(descriptorLength-3)<descriptorLength-3) throw new EOFException();

            // Example: left=100, identifierLength=20 and descriptorLength=12 give a 60-byte file.
            final int fileLength=left-8-identifierLength-descriptorLength;

            if (type==objectType.mCode) return fileLength;

            // A non-matching object is skipped whole, so the next pass starts at the next length
            // field.
            if (in.skip(fileLength)<fileLength) throw new EOFException();
        } while (true);
    }

    /**
     * Validates the checksums of all objects in the font patterns data.
     * <p>
     * Each object has a 4-byte checksum field. The checksum is computed on the object data following the triplets,
     * adding each byte to the checksum byte at its position modulo 4.
     * </p>
     * @throws AFPException when any header is invalid or the checksum of any object field doesn't match
     */
    private void validateFontPatternsStructuredFieldsForOutlines() throws AFPException
    {
        try (DataInputStream in=new DataInputStream(getFontPatternsAsInputStream()))
        {
            byte[] chksum;
            // Loops over every object until the data ends. Computing the checksum consumes exactly
            // the object's data, which keeps the stream aligned on the next length field.
            do
            {
                // Read the total length of technology string, technology specific object descriptor and font object.
                final int left=readLength(in);
                if (left==-1) break;

                // Read the 4-byte checksum value
                chksum=new byte[4];
                in.readFully(chksum);

                // Skip the Technology Triplet (X'64') which contains the technology string
                final int identifierLength=in.readShort();
                if (in.skip(identifierLength-2)<identifierLength-2) throw new EOFException();

                // X'65' triplet only exists for composite and vector fonts, for PFBs it is not present
                int objectDescriptorLength=0;
                // The descriptor length field is counted inside objectDescriptorLength, so only
                // the remainder is skipped.
                if (mFontControl.mPatternTechnologyIdentifier!=FontControl.FOCAPatternTechnologyIdentifier.PFB)
                {
                    objectDescriptorLength=in.readShort();
                    if (in.skip(objectDescriptorLength-2)<objectDescriptorLength-2) throw new EOFException();
                }

                // Compute checksum of the object data and validate it
                final int dataLength=left-8-identifierLength-objectDescriptorLength;
                if (!Arrays.equals(chksum,computeChecksumFromStream(in,dataLength))) throw new AFPDataException("Invalid Font Patterns: Checksum mismatch.");
            } while (true);
        }
        catch (AFPException e)
        {
            throw e;
        }
        catch (IOException e)
        {
            throw new AFPDataException("Invalid Font Patterns format.",e);
        }
    }

    /**
     * Reads and returns the length of one <b>Technology String</b> from the specified stream.
     * The <b>Technology String</b> is <code>&lt;length&gt;</code> <code>&lt;4-byte checksum&gt;</code> <code>Technology Triplet (X'64')</code>
     * <code>Technology Specific Font Object Descriptor (X'65')</code> <code>Technology Specific Font Object Information</code>
     * @return the length from the <code>length</code> field (the total length of all the rest), -1 if EOS reached before the length field could be read
     * @throws IOException when a I/O error has occurred
     */
    private static int readLength(final DataInputStream in) throws IOException
    {
        int left;
        // Big-endian 4-byte length. Only a missing first byte means end of data. Data that ends
        // after the first byte throws EOFException.
        if ((left=in.read())==-1) return -1;

        left=(left<<8)+in.readUnsignedByte();
        left=(left<<8)+in.readUnsignedByte();
        left=(left<<8)+in.readUnsignedByte();
        return left;
    }

    /**
     * Computes the sum of the next <code>bytesLength</code> bytes from the specified input stream and returns it as a result array of byte.
     * @param in the stream
     * @param bytesLength the number of bytes to read
     * @return the checksum as a 4-element byte array
     * @throws IOException when a I/O error has occurred
     */
    private byte[] computeChecksumFromStream(final DataInputStream in, final int bytesLength) throws IOException
    {
        // Byte i goes into slot i mod 4 and wraps modulo 256. Example: bytes 01 02 03 04 05 give
        // {06,02,03,04}. Fewer than bytesLength bytes throws EOFException.
        byte[] chksum=new byte[4];
        for (int i=0;i<bytesLength;i++) chksum[i&3]+=in.readByte();     // We don't need to protect against overflow, because we can truncate here
        return chksum;
    }

    /**
     * Concatenates the Pattern Data field of all added FontPatters StructuredFields to one InputStream.
     * The returned stream is only useful for sequential read.
     */
    private InputStream getFontPatternsAsInputStream()
    {
        ChunkedByteArray data=new ChunkedByteArray();
        // Fields are joined in the order they were added, so a file split across fields reads as
        // one continuous stream.
        for (FontPatterns fontPatterns : mFontPatternsStructuredFields) data.addChunk(fontPatterns.mPatternData);
        InputStream in=data.asInputStream();
        return in;
    }

}
