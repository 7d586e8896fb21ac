package de.dorrevia.mtext.fop.fonts.opentype;

import de.dorrevia.mtext.fop.util.LoadableObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Base for tables identified by a tag. On save it pads the data to a four-byte boundary, and it
 * keeps a checksum computed over the saved bytes.
 */
public class OpenTypeTable extends OpenTypeFontObject
{
    public static final String EMPTY_TAG = "    ";

    private String mTag;
    
    /**
     * The table's tag
     */
    public final String getTag()
    {
        return this.mTag;
    }
    
    /**
     * This method constructs an object from the specified tag
     * 
     * @param tag
     *      The tag of this table
     */
    protected OpenTypeTable(String tag)
    {
        // Check the invalid parameters
        if (null == tag)
            throw new IllegalArgumentException("OpenType table tag cannot be null!");
        
        // The tag length is not checked; EMPTY_TAG shows the four-character form.
        this.mTag = tag;
    }
    
    /**
     * This method must be called, when a given int value has an invalid
     * value
     * 
     * @param desc
     *      The description of the value
     *      
     * @param value
     *      The stream value where this error was found
     *      
     * @param expected
     *      The expected value
     *      
     * @throws IOException
     *      A new IOException with the message of the invalid value 
     */
    protected final void handleInvalidValue(
            String desc,
            TTFIntStreamValue value,
            int expected) throws IOException
    {
        // Get the loaded value
        int loaded = value.getValue();
        
        // Set the value to the expected value
        value.setValue(expected);
        
        // This method always throws. The value is reset to expected first, so after the exception
        // the object holds the expected value. A negative loaded value prints in two's complement,
        // e.g. -1 as 0xFFFFFFFF.
        throw new OpenTypeIOException(
                "Invalid " + desc + " of the '" + this.getTag() +
                "' table (found: '0x" + 
                    Integer.toHexString(loaded).toUpperCase() + 
                "', expected: '0x" +
                    Integer.toHexString(expected).toUpperCase() + "').");
    }

    /**
     * This method saves the table object to a ttf file
     * 
     * @param out
     *      The ttf file writer
     *      
     * @throws IOException
     *      If the stream can't be written
     */
    protected void onSave(TTFFileWriter out) throws IOException
    {
        super.onSave(out);
        
        // Save the padding size with empty data
        TTFStringValue padding = new TTFStringValue(this.getPaddingSize());
        // Padding goes after the content so the saved length equals getLength().
        padding.save(out);
    }

    /**
     * This method checks, whether the the size of the data of this table
     * matches the defined length of this table
     * 
     * @throws IOException
     *      If the sized don't match
     */
    protected void checkSize() throws IOException
    {
        // Simply check this object
        checkSize(this);
    }

    /**
     * This method checks, whether the the size of the data of this table
     * matches the defined length of this table
     * 
     * @param object
     *      The object that should be checked
     *      
     * @throws IOException
     *      If the sized don't match
     */
    protected void checkSize(LoadableObject object) throws IOException
    {
        // Get the load length
        long loadLength = this.getLoadLength();
        
        // Compare the length about the content with the real size
        if (loadLength < object.getSize())
        {
            // Only a table shorter than its content fails here; extra bytes beyond the content are
            // accepted.
            throw new OpenTypeIOException(
                    "Invalid size of the table '" + this.getTag() +
                    "' (found: '" + loadLength + 
                    "', expected: '" + this.getSize() + "')");
        }
    }

    /**
     * This method calculates the padding size. This size is calculated
     * from a regular boundary (4 bytes). The length of the data
     * will be always a multiple of four.
     * 
     * @return
     *      The padding size
     */
    protected int getPaddingSize()
    {
        // Gives the bytes needed to reach the next multiple of four: size 10 gives -10 & 3 = 2,
        // and size 12 gives 0.
        return -(this.getSize()) & 3;
    }

    /**
     * This method returns the length of this table
     * 
     * @return
     *      The length of this table
     */
    public final int getLength()
    {
        // Always a multiple of four, e.g. 10 + 2 = 12.
        return this.getSize() + this.getPaddingSize();
    }

    /**
     * Set on the first getChecksum() call and only there, so every later call returns that first
     * result.
     */
    private Integer mChecksum = null;

    /**
     * This method returns the checksum of the checksum calculation
     * 
     * @return
     *      The checksum of the checksum calculation
     */
    public final int getChecksum()
    {
        // If the checksum hasn't been calculated yet
        if (null == mChecksum)
            mChecksum = doGetChecksum();
            
        return mChecksum;
    }

    /**
     * This method calculates the checksum of the table
     * 
     * @return
     *      The calculated checksum
     */
    protected int doGetChecksum()
    {
        return doGetChecksum(this);
    }

    /**
     * This method calculates the checksum of the given font object. The
     * calculation will be done on the save method of the object
     * 
     * @param fontObject
     *      The font object for which the checksum should be calculated
     *      
     * @return
     *      The calculated checksum
     */
    protected int doGetChecksum(OpenTypeFontObject fontObject)
    {
        // getLength() is only the initial buffer capacity; the buffer grows if save writes more.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(this.getLength());
        TTFFileWriter writer = new TTFFileWriter(buffer);
        
        // Now try to write the object
        try
        {
            fontObject.save(writer);
            buffer.flush();
        }
        catch (IOException e)
        {
            // Wrapped as unchecked because getChecksum() declares no IOException.
            throw new RuntimeException(e);
        }
        
        byte[] data = buffer.toByteArray(); 
        int checksum = 0;
        int shift = 4;
        for (byte b : data)
        {
            shift--;
            // Sums the data as big-endian 32-bit words with wrapping int overflow, treating a
            // trailing partial word as zero-padded on the right. Example: bytes 01 02 03 04 05
            // give 0x01020304 + 0x05000000.
            int value = (b & 0xff) << (shift << 3);
            checksum += value;
            
            if (0 == shift)
                shift = 4;
        }
        
        return checksum;
    }
}
