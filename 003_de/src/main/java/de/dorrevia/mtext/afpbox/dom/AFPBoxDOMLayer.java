package de.dorrevia.mtext.afpbox.dom;

import de.dorrevia.mtext.afpbox.obj.AFPBoxObjectLayer;
import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.obj.handlers.ObjectSFHandler;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.IOException;
import java.io.InputStream;

/**
 * Contains some functionality to process a structured field object as
 * a DOM tree of <code>{@link AFPObjectNode}</code> and <code>{@link AFPLeafNode}</code> objects.
 * 
 *
 */
public final class AFPBoxDOMLayer
{

	/**
	 * Constructor.  
	 * private so no instance can be created.
	 * 
	 */
	private AFPBoxDOMLayer()
	{
	}

	/**
	 * Creates a new <code>{@link AFPProcessor}</code> implementation to read
	 * a structured field object that is rooted by the given object node.
	 * 
	 * @param root the root object node of the tree to return the processor for
	 * @param initialTripletContext the initial triplet context to apply before
	 * 		processing the first structured field of the given root
	 *  
	 * @return the processor to use for reading the object tree below the given root
	 * @throws IOException when an I/O error occurs
	 * 
	 */
	public static AFPProcessor newProcessor(AFPObjectNode root, TripletContext initialTripletContext) throws IOException
	{

	    // update triplet context
	    root.adaptToParentTripletContext(initialTripletContext);
	    
	    // return processor
		return root.newAFPProcessor();
	}
	
	/**
	 * Creates a new <code>{@link AFPProcessor}</code> implementation to read
	 * a structured field object that is rooted by the given object node.
	 * 
	 * @param root the root object node of the tree to return the processor for
	 *   
	 * @return the processor to use for reading the object tree below the given root
	 * @throws IOException when an I/O error occurs
	 * 
	 */
	public static AFPProcessor newProcessor(AFPObjectNode root) throws IOException
	{
	    // return processor
		return root.newAFPProcessor();
	}
	
	
	/**
     * Read the DOM tree for a structured field object from the given <code>{@link InputStream}</code>.
     * <br/>
     * It is expected that the <code>{@link InputStream}</code> returns a structured field object
     * with exactly one object inside. It is internally wrapped in a new object tree to allow
     * this method to return an instance of <code>{@link AFPObjectNode}</code>.
     * <br/>
     * 
     * @param in the stream to read
     *           
     * @return the DOM tree as new instance of <code>{@link AFPObjectNode}</code>
     * 
     * @throws IOException if any input/output exception occurs
     * 
     */ 
	public static AFPObjectNode buildDOM(InputStream in) throws IOException
	{
	    // The stream passed in is closed when this method returns, whether reading succeeded or
	    // threw, so callers must not use it afterwards.
	    try (InputStream inToClose = in)
	    {
    		// make processor  	
    		AFPProcessor processor = AFPBoxObjectLayer.newAFPProcessor(inToClose);

    		// build document
    		AFPObjectNode root = new AFPObjectNode();
    		// The wrapper root has no begin node, so getTypeID() returns 0 and it adds no begin or
    		// end field of its own; the object read from the stream is placed below it.
    		ObjectSFHandler buildDOMhandler = new BuildDOMSFHandler(root, 1);
    		processor.processAll(buildDOMhandler);
    		
    		return root;
	    }	
	}
	
	
	/**
     * Read the DOM tree for a structured field object using the given <code>{@link AFPProcessor}</code>.
     * <br/>
     * Returns an instance of <code>{@link AFPObjectNode}</code> if the processor contains an object
     * at the current read position when calling this method.
     * <br/>
     * 
     * @param processor the <code>{@link AFPProcessor}</code> to create the DOM from
     *           
     * @return the DOM tree as new instance of <code>{@link AFPObjectNode}</code>
     * 
     * @throws IOException if any input/output exception occurs when reading from the processor
     * 
     */ 
	public static AFPObjectNode buildDOM(AFPProcessor processor) throws IOException
	{
		// The root starts from the processor's triplet context at the current read position, so
		// nodes built below it are adapted against the context the stream was read with.
		AFPObjectNode root = new AFPObjectNode(processor.getTripletContext());
		
		ObjectSFHandler buildDOMhandler = new BuildDOMSFHandler(root, 0);
		// Consumes just the object at the current position, not the rest of the processor's input.
		processor.processObject(buildDOMhandler);
		
		return root;
	}

	/**
     * Returns a new leaf node containing all structured field data available form the given
     * processor and having the same parent triplet context.  
     * <br/>
     * 
     * @param processor the <code>{@link AFPProcessor}</code> to read the data from
     *           
     * @return the new instance of <code>{@link AFPLeafNode}</code>
     * @throws IOException when reading from the given processor causes an exception
     * 
     */ 
	public static AFPLeafNode getLeafNode(AFPProcessor processor) throws IOException
    {								
        // The new leaf takes the processor's current triplet context as its parent context,
        // matching the context in which its data was read.
        return new AFPLeafNode(processor.getTripletContext(), 
        					   processor.getSegmentedDataAsList());
    }

}
