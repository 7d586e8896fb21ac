package de.dorrevia.mtext.afpbox.dom;

import de.dorrevia.mtext.afpbox.io.temp.Expensive;
import de.dorrevia.mtext.afpbox.io.temp.TempStorage;
import de.dorrevia.mtext.afpbox.obj.AFPBoxObjectLayer;
import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.obj.handlers.WriteSFHandler;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredFieldWriter;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An expensive object created from an <code>{@link AFPObjectNode}</code> and its DOM tree.
 * <br/>
 * The object is written to a temporary storage on creation and its DOM tree
 * is read again from there whenever <code>{@link #get()}</code> is called.
 * 
 * 
 */
public final class AFPTempObjectExpensive implements Expensive<AFPObjectNode>
{
	
	/**
	 * The debug name of this temp object.
	 */
	private final String mDebugName;
	
	/**
	 * The initial temp storage to read content from.
	 */
	private final TempStorage mTempStorage;
	
	
	/**
	 * Creates a new temp object.
	 * 
	 * @param tempStorage the temp storage to write the object to
	 * @param debugName the debug name of the object to create which is used for logging
	 * @param object the object to create the temp object for  
	 * @throws IOException when an I/O error occurs when creating the new temp object
	 * 
	 */
	public AFPTempObjectExpensive(TempStorage tempStorage, String debugName, AFPObjectNode object) throws IOException
	{
		mDebugName = debugName;
		mTempStorage = tempStorage;
		
		//write object
		try (OutputStream out = mTempStorage.newOutputStream(this))
		{
			// The writer is closed before the output stream, as nested try blocks close inner
			// resources first.
			try (StructuredFieldWriter writer = new StructuredFieldWriter(out))
			{
		        // An empty initial context is applied, so the written fields do not depend on the
		        // context the object had in its tree.
		        AFPProcessor processor = AFPBoxDOMLayer.newProcessor(object, new TripletContext());
				processor.processAll(new WriteSFHandler(writer));
			}
		}
	}


	@Override
	public String getDebugName()
	{
		return mDebugName;
	}


	@Override
	public AFPObjectNode get() throws IOException
	{
		try (InputStream in = mTempStorage.newInputStream(this))
		{
			AFPObjectNode object = new AFPObjectNode();
			AFPObjectNode root = object;
			
			AFPProcessor processor = AFPBoxObjectLayer.newAFPProcessor(in);
			// Every call rebuilds the tree from storage, so callers get independent trees.
			processor.processObject(new BuildDOMSFHandler(root, 0));
			return object;
		}
	}
	
	/**
	 * Storage is released only when the garbage collector finalizes this instance; the JVM does
	 * not guarantee that finalizers run at all.
	 */
	@Override
	protected void finalize() throws Throwable
	{
	    //delete the temp content when this object is collected
	    mTempStorage.delete(this);
	}

	

}
