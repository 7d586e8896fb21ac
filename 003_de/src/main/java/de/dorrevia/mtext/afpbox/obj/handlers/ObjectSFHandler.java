package de.dorrevia.mtext.afpbox.obj.handlers;

import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.sf.raw.SFTypeIDs;

import java.io.IOException;

/**
 * A handler to process AFP objects.
 */
public abstract class ObjectSFHandler extends AbstractSFHandler
{
	/**
	 * Never reset, so each instance handles exactly one object. Any later BEG, even one of the
	 * same type, is treated as a nested child.
	 */
	protected boolean mInitialBeginAlreadyEntered;
	
	// Type category of current BEG object. Is set when the initial BEG is entered
	protected int mTypeCategory = -1;
	
	@Override
	public final void onStructuredField( int typeID, AFPProcessor processor) throws IOException
	{
		// BEG is checked first. The first BEG seen is this handler's own object, and every later
		// BEG opens a nested one.
		if ( SFTypeIDs.getTypeCode( typeID) == 0xA8)
		{
			if ( !mInitialBeginAlreadyEntered)
			{
				onInitialBegin( typeID, processor);
				// Set only after onInitialBegin returns, so if it throws, the next BEG is again
				// treated as the initial one.
				mInitialBeginAlreadyEntered = true;
				mTypeCategory = SFTypeIDs.getTypeCategory( typeID);
			} else
			// A nested BEG object
			{
				if ( isSkipped( typeID, processor))
				{
					// A skipped nested object goes to DiscardSFHandler as a whole instead of to
					// onBeginChild.
					processor.processObject( DiscardSFHandler.INSTANCE);
				}
				else
				// This is a object nested structure. Call method which should
				// recursive process
				// next level.
				onBeginChild( typeID, processor);
			}
		} else if ( SFTypeIDs.getTypeCode( typeID) == 0xA9)
		{
			// End of object
			onFinalEnd( typeID, processor);
		} else if (typeID!=SFTypeIDs.getTypeID(169, mTypeCategory) && !isSkipped( typeID, processor))
		{
			// If we reach this code, we found a leaf node, and call the
			// appropriate processing method
			onLeafNode( typeID, processor);
		}
	}

	protected void onInitialBegin( int typeID, AFPProcessor processor) throws IOException
	{
	}
		
	/**
	 * This is called, if an END was encountered.
	 * Normally, this SF can be ignored.
	 */
	protected void onFinalEnd( int typeID, AFPProcessor processor) throws IOException
	{		
	}
	
	/**
	 * SF within a object is a nested object (typecode 0xA8).
	 */
	protected abstract void onBeginChild( int typeID, AFPProcessor processor) throws IOException;

	/**
	 * Called for a SF within the object that is neither a BEG nor an END.
	 */
	protected abstract void onLeafNode( int typeID, AFPProcessor processor) throws IOException;
	
	/**
	 * Overwrite this method if certain SF shall be discarded. The system will automatically discard all SF
	 * for which this method returns true.
	 * <p>
	 * The current implementation returns true only for type ID 0xD3A8A7.
	 */
	protected boolean isSkipped( int typeID, AFPProcessor processor)
	{
		// Skipped leaf SFs are dropped silently. A skipped BEG discards the whole nested object.
		if ( typeID == 0xD3A8A7)
			return true;
		else
			return false;
	}
}
