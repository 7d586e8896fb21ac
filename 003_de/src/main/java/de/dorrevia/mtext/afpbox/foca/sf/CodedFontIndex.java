/*
 * Decodes and re-encodes a list of fixed-length records, each made of two 8-byte padded names, two
 * 16-bit sizes and a one-byte section number. The record length comes from the CodedFontControl
 * that is passed in, so that control must be supplied before any record is read or written.
 * Parsing reads records from the segmented data until the stream runs out and turns a truncated
 * record into an AFPDataException. Serialization writes each group in list order into one byte
 * array for a new StructuredField. A zero size on input becomes null and a null size is written
 * back as zero, so both directions round-trip.
 */
package de.dorrevia.mtext.afpbox.foca.sf;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractParsedStructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Coded Font Index.
 */
public final class CodedFontIndex
  extends AbstractParsedStructuredField
{
	/**
	 * Construct parsed (decoded) structured field Coded Font Index.
	 */
	public CodedFontIndex (CodedFontControl codedFontControl, List<CFIRepeatingGroup> repeatingGroups)
	{
		// Stores both arguments as given: the list is not copied, and unlike the accessor
		// constructor it is not checked for emptiness.
		super (13864074);
		
		mCodedFontControl = codedFontControl;
    mRepeatingGroups = repeatingGroups;
	}
	
	/**
	 * Construct parsed (decoded) structured field Coded Font Index from a structured field accessor.
	 */
	public CodedFontIndex (StructuredFieldAccessor accessor, CodedFontControl codedFontControl)
	  throws IOException
	{
		super (13864074, accessor);
		
		// Must be assigned before the read loop, because readRepeatingGroup takes the record
		// length from this control.
		mCodedFontControl = codedFontControl;
		TripletContext context = accessor.getTripletContext ();
		DataInputStream in = new DataInputStream (accessor.getSegmentedDataAsStream ());
		try
    {
      mRepeatingGroups = new ArrayList<> ();
      CFIRepeatingGroup repeatingGroup;
      // Loops until readRepeatingGroup returns null at the end of the data. For example, with a
      // record length of 25, 50 bytes yield two groups and the third read returns null.
      while ((repeatingGroup = readRepeatingGroup (in, context)) != null)
      {
        mRepeatingGroups.add (repeatingGroup);
      }
      
      // At least one group is required, so empty segmented data is rejected instead of producing
      // an empty list.
      if (mRepeatingGroups.isEmpty ())
      {
        throw new AFPDataException ("Error reading Coded Font Index: No repeating group.");
      }
    }
		catch (EOFException exception)
		{
      // Raised by readRepeatingGroup when the data ends inside a record; for example, 60 bytes at
      // length 25 leave a 10-byte tail.
      throw new AFPDataException ("Error reading Coded Font Index: Invalid length.");
		}
	}

  private CFIRepeatingGroup readRepeatingGroup (DataInputStream in, TripletContext context) throws IOException
  {
    int repeatingGroupLength = mCodedFontControl.mCFIRepeatingGroupLength;
    // Lengths above 25 are accepted on read, and the extra trailing bytes of each record are
    // ignored. Shorter lengths could not reach the section number at offset 24.
    if (repeatingGroupLength < 25)
    {
      throw new AFPDataException ("Error reading Coded Font Index: Invalid repeating group length.");
    }
    byte data[] = new byte[repeatingGroupLength];
    int count = StreamUtil.readUntilDone (in, data);
    // Having nothing left to read marks the normal end of the record list, not an error.
    if (count <= 0)
    {
      return null;
    }
    if (count < repeatingGroupLength)
    {
      throw new EOFException ();
    }
    // Both names are 8-byte fields decoded with the context charset. Bytes 20 to 23 of the record
    // are never read.
    String characterSetName = ByteArrayUtil.getPaddedString (data, 0, 8, context.mCharset);
    String codePageName = ByteArrayUtil.getPaddedString (data, 8, 8, context.mCharset);
    Integer verticalSize = Integer.valueOf (ByteArrayUtil.getWord (data, 16));
    // A zero value is kept as null; writeRepeatingGroup turns null back into zero.
    if (verticalSize.intValue () == 0) verticalSize = null;
    Integer horizontalScale = Integer.valueOf (ByteArrayUtil.getWord (data, 18));
    if (horizontalScale.intValue () == 0) horizontalScale = null;
    int sectionNumber = ByteArrayUtil.getByte (data, 24);
    
    return new CFIRepeatingGroup (characterSetName, codePageName, verticalSize, horizontalScale, sectionNumber);
  }

  /**
   * @see de.dorrevia.mtext.afpbox.sf.parsed.AbstractParsedStructuredField#internalToRawStructuredField(TripletContext)
   */
  @Override
  protected StructuredField internalToRawStructuredField (TripletContext context)
    throws AFPException
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream ();
    try (DataOutputStream out = new DataOutputStream (baos))
    {
      for (CFIRepeatingGroup repeatingGroup : mRepeatingGroups)
      {
        writeRepeatingGroup (out, context, repeatingGroup);
      }
    }
    catch (AFPException exception)
    {
      // Rethrown before the IOException handler so that data errors from writeRepeatingGroup reach
      // the caller unwrapped.
      throw exception;
    }
    catch (IOException exception)
    {
      // The target is an in-memory stream, so any other IOException is treated as a programming
      // error.
      throw new IllegalStateException ("Corrupted code.", exception);
    }

    return new StructuredField (13864074, 0, null, baos.toByteArray ());
  }

  private void writeRepeatingGroup (DataOutputStream out, TripletContext context, CFIRepeatingGroup repeatingGroup)
    throws IOException
  {
    int repeatingGroupLength = mCodedFontControl.mCFIRepeatingGroupLength;
    // Only 25-byte records are written. A control whose length was larger on input therefore makes
    // serialization fail here.
    if (repeatingGroupLength != 25)
    {
      throw new AFPDataException ("Error reading Coded Font Index: Invalid repeating group length.");
    }
    
    byte data[] = new byte[repeatingGroupLength];
    ByteArrayUtil.setPaddedString (data, 0, 8, context.mCharset, repeatingGroup.mCharacterSetName);
    ByteArrayUtil.setPaddedString (data, 8, 8, context.mCharset, repeatingGroup.mCodePageName);
    ByteArrayUtil.setWord (data, 16, repeatingGroup.mVerticalSize != null ? repeatingGroup.mVerticalSize.intValue () : 0);
    ByteArrayUtil.setWord (data, 18, repeatingGroup.mHorizontalScale != null ? repeatingGroup.mHorizontalScale.intValue () : 0);
    // Bytes 20 to 23 stay zero from the array allocation, matching the bytes the parser skips.
    ByteArrayUtil.setByte (data, 24, repeatingGroup.mSectionNumber);
    
    out.write (data);
  }

  @Override
  public String toString ()
  {
    return "Coded Font Index " + FormatUtil.formatListPretty (mRepeatingGroups);
  }

  /**
   * One record of the index. The fields are public and mutable, and a null size means the value
   * was zero in the data.
   */
  public static final class CFIRepeatingGroup
  {
    public String mCharacterSetName = null;
    public String mCodePageName = null;
    public Integer mVerticalSize = null;
    public Integer mHorizontalScale = null;
    public int mSectionNumber = 0;
    
    public CFIRepeatingGroup (String characterSetName,
                              String codePageName,
                              Integer verticalSize,
                              Integer horizontalScale,
                              int sectionNumber)
    {
      mCharacterSetName = characterSetName;
      mCodePageName = codePageName;
      mVerticalSize = verticalSize;
      mHorizontalScale = horizontalScale;
      mSectionNumber = sectionNumber;
    }

    /**
     * Hashes the same five fields that equals compares, which keeps the two methods consistent.
     */
    public int hashCode ()
    {
      return Objects.hash (mCharacterSetName, mCodePageName, mVerticalSize, mHorizontalScale, mSectionNumber);
    }

    public boolean equals (Object obj)
    {
      if (this == obj)
      {
        return true;
      }
      if (obj == null || getClass () != obj.getClass ())
      {
        return false;
      }
      CFIRepeatingGroup other = (CFIRepeatingGroup) obj;
      if (Objects.equals (mCharacterSetName, other.mCharacterSetName) && 
          Objects.equals (mCodePageName, other.mCodePageName) && 
          Objects.equals (mVerticalSize, other.mVerticalSize) && 
          Objects.equals (mHorizontalScale, other.mHorizontalScale) && 
          mSectionNumber == other.mSectionNumber)
      {
        return true;
      }
      return false;
    }

    public String toString ()
    {
      // The section number prints as two hex digits; for example, 1 becomes X'01'.
      return String.format ("CFIRepeatingGroup [characterSetName=%s, codePageName=%s, verticalSize=%s, horizontalScale=%s, sectionNumber=X'%02x']",
        FormatUtil.formatString (mCharacterSetName), FormatUtil.formatString (mCodePageName), mVerticalSize, mHorizontalScale, mSectionNumber);
    }
  }

  // ------------------------------------------------------------------------
  // data area

	/** Coded Font Control. */
	public CodedFontControl mCodedFontControl;
	
	/** Repeating group, cannot be empty. */
	public List<CFIRepeatingGroup> mRepeatingGroups;
}
