/*
 * Models the Begin IM Image Object structured field, either parsed from a structured field
 * accessor or created from a name. Both constructors pass the same fixed type ID to the base
 * class, and serialization uses the base class default encoding.
 */
package de.dorrevia.mtext.afpbox.imimage.sf;

import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractBeginStructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.IOException;

/**
 * AFP parsed structured field <i>Begin IM Image Object</i>.
 */
public final class BeginIMImageObject extends AbstractBeginStructuredField
{
	public BeginIMImageObject(StructuredFieldAccessor accessor) throws IOException
	{
		super(13871227, accessor);
	}

	public BeginIMImageObject(String name)
	{
		super(13871227, name);
	}

	@Override
	protected StructuredField internalToRawStructuredField(TripletContext context) throws AFPException
	{
		return defaultToStructuredField(context, 0);
	}
}
