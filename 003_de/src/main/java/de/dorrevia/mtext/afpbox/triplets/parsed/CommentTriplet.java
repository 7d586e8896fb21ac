package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.util.Objects;

/**
 * AFP : Comment triplet 0x65
 * 
 *
 */
public final class CommentTriplet extends AbstractParsedTriplet
{
	public String mComment;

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
	public CommentTriplet(CommentTriplet triplet)
	{
		this(triplet.mComment);
	}
	
	public CommentTriplet(String comment)
	{
		super(0x65);
		
		mComment = comment;
	}

	public CommentTriplet(RawTriplet rawTriplet, TripletContext context) throws AFPException
	{
		super(0x65, rawTriplet);

		// Empty content is rejected when parsing.
		if (rawTriplet.mContent.length < 1)
		{
			throw new AFPDataException("Illegal Comment Triplet.");
		}
		
		// The whole content is the comment text, with no reserved prefix.
		mComment = new String(rawTriplet.mContent, context.mCharset);
	}
	
	@Override
	public byte[] makeRawTripletContent(TripletContext context) throws AFPException
	{
		// Round trips only when the same charset is in the context for reading; mComment must not
		// be null.
		return mComment.getBytes(context.mCharset);
	}
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + Objects.hash(mComment);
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
			CommentTriplet other = (CommentTriplet) obj;
			return Objects.equals(mComment, other.mComment);
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public String toString()
	{
		return "Comment Triplet ['" + mComment + "']";
	}
}
