package de.dorrevia.mtext.afpbox.dom;

import de.dorrevia.mtext.afpbox.io.in.InputStreamFactory;
import de.dorrevia.mtext.afpbox.io.temp.Expensive;

import java.io.IOException;
import java.io.InputStream;

/**
 * An expensive object whose creation and retrieval will always be done using an
 * <code>{@link InputStream}</code> for a given <code>{@link InputStreamFactory}</code>.
 * <br/>
 * That means that the implementation will never keep the resource in memory
 * and always has to resolve it from the input factory. 
 * <br/>
 * This is an alternative to <code>{@link AFPTempObjectExpensive}</code> which
 * can be used in order to avoid creating a temporary object externally.
 * <br/>
 * The factory will be called whenever <code>{@link #get()}</code> is called.
 * <br/>
 * The returned <code>{@link AFPObjectNode}</code> is a resource made from the
 * child object read from the stream.
 * 
 * 
 */
public final class AFPStreamResourceExpensive implements Expensive<AFPObjectNode>
{
	
	/**
	 * The debug name of this temp object.
	 */
	private final String mDebugName;

	
	
	/**
     * The resource name to use when making a resource from the loaded
     * object.
     */
    private final String mResourceName;
	
	
	
	/**
     * The input factory to read the resource from.
     */
    private final InputStreamFactory mInputStreamFactory;
	
	
	/**
	 * Creates a new temp object.
	 * 
	 * @param debugName the debug name of the object to create which is used for logging
	 * @param resourceName the resource name to use when building a resource from the loaded object 
	 * @param inputStreamFactory the input factory to read the resource from 
	 * @throws IOException when an I/O error occurs when creating the new temp object
	 * 
	 */
	public AFPStreamResourceExpensive(String debugName, String resourceName, InputStreamFactory inputStreamFactory)
			throws IOException
	{
		mDebugName = debugName;
		mResourceName = resourceName;
		mInputStreamFactory = inputStreamFactory;
	}


	@Override
	public String getDebugName()
	{
		return mDebugName;
	}


	@Override
	public AFPObjectNode get() throws IOException
	{
	    //read object
	    try (InputStream in = mInputStreamFactory.newInputStream())
	    {
    	    // Each call opens a new stream and builds a fresh tree; nothing is cached between
    	    // calls. buildDOM closes the stream itself, and the second close from this try block
    	    // has no further effect under the Closeable contract.
    	    AFPObjectNode object = AFPBoxDOMLayer.buildDOM(in);
    	    // The resource is made from the child of buildDOM's wrapper root, not from the wrapper
    	    // itself.
    	    object = AFPBoxDOMWrapperUtil.extractChildObject(object);
    		return AFPBoxDOMWrapperUtil.makeResource(mResourceName, object);
	    }
	}
	

}
