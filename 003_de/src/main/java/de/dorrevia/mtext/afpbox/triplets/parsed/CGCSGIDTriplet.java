package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.common.AFPCharsets;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.nio.charset.Charset;
import java.util.Objects;

/**
 * AFP : Coded Graphic Character Set Global Identifier, triplet 0x01
 * 
 * <p>
 * The content must be of length 4. If the first two bytes are 0x0000, the
 * following two bytes are interpreted as CCSID. If the first two bytes are
 * 0xffff, the following two bytes are interpreted as codepage. When writing,
 * the CCSID form is always used.
 */
public final class CGCSGIDTriplet extends AbstractParsedTriplet
{
	public Charset mCharset;
	
	/*
	 * The idea of this copy constructor is to ensure that the triplet has a 
	 * deep copy of all variable objects (like Strings or byte[] arrays) held
	 * with this triplet. Since all immutable objects - like strings - can be
	 * simply passed to another triplet, this copy constructor only returns 
	 * another triplet with the same value as give into the constructor. 
	 * 
	 * Therefore, this copy constructor simply avoids typing of a chain of 
	 * parameters rather than warranting a real copy.
	 */
	public CGCSGIDTriplet(CGCSGIDTriplet triplet)
	{
		this(triplet.mCharset);
	}

	public CGCSGIDTriplet(RawTriplet rawTriplet) throws AFPException
	{
		super(0x01, rawTriplet);

		// Exactly four bytes: a two-byte selector followed by a two-byte CCSID or code page.
		if (rawTriplet.mContent.length != 4)
		{
			throw new AFPDataException("Illegal CGCSGID triplet.");
		}
		
		int gcsgid = ByteArrayUtil.getWord(rawTriplet.mContent, 0);
		if (gcsgid == 0)
		{
			// The value 0000 in the first two bytes indicates that the next 
			// two bytes contain a CCSID. 
		  int ccsid = ByteArrayUtil.getWord(rawTriplet.mContent, 2);
		  
		  // A triplet read in code page form is written back in CCSID form, so its bytes change
		  // after a round trip while mCharset stays the same.
		  mCharset = AFPCharsets.ccsidToCharset(ccsid);
		}
		else if (gcsgid == 0xffff) 
    {
      // The value ffff in the first two bytes indicates that the next two 
      // bytes contain a Code Page identifier. 
      int codepage = ByteArrayUtil.getWord(rawTriplet.mContent, 2);
      
      mCharset = AFPCharsets.codepageToCharset(codepage);
    }
		else
		{
			// Any selector other than 0x0000 or 0xFFFF is rejected.
			throw new AFPDataException("Unsupported GCSGID in CGCSGID triplet.");
		}
	}
	
	/**
	 * Default constructor that sets the charset to IBM-500
	 */
	public CGCSGIDTriplet()
	{
		super(0x01);
		mCharset = AFPCharsets.IBM_500;
	}
	
	/**
	 * Constructor that initializes with the given charset 
	 * @param charset the charset of this triplet
	 */
	public CGCSGIDTriplet(Charset charset)
	{
		super(0x01);
		mCharset = charset;
	}

	@Override
	public void applyToTripletContext(TripletContext context)
	{
		// AttributeValueTriplet and CommentTriplet decode and encode their strings with the
		// charset set here.
		context.mCharset = mCharset;
	}
	
	@Override
	protected byte[] makeRawTripletContent(TripletContext context) throws AFPException
	{
		byte[] content = new byte[4];
		
		// Selector 0x0000 marks the CCSID form; the new array is already zero, this only states
		// the choice.
		ByteArrayUtil.setWord(content, 0, 0);
		ByteArrayUtil.setWord(content, 2, AFPCharsets.charsetToCCSID(mCharset));
		
		return content;
	}
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + Objects.hash(mCharset);
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		
		if (super.equals(obj) && this.getClass() == obj.getClass()) // also covers obj == null
		{
			CGCSGIDTriplet other = (CGCSGIDTriplet) obj;
			return Objects.equals(mCharset, other.mCharset);
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public String toString()
	{
		return "CGCSGID Triplet [" + mCharset + "]";
	}
}
