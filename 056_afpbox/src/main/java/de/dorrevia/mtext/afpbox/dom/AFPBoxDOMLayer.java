package de.dorrevia.mtext.afpbox.dom;

import de.dorrevia.mtext.afpbox.obj.AFPBoxObjectLayer;
import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.obj.handlers.ObjectSFHandler;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.IOException;
import java.io.InputStream;

/**
 * Static layer interface to a DOM-like tree structure for AFP objects.
 * See {@link AFPProcessor} for an alternative access interface.
 *
 */
public final class AFPBoxDOMLayer {

    private AFPBoxDOMLayer() { }

    /**
     * Creates an {@link AFPProcessor} for the specified tree node. Uses the TripletContext
     * that is already stored inside the node (typically obtained from its parent node).
     *
     * @param root the top-level tree node
     * @return the new {@link AFPProcessor}
     */
    public static AFPProcessor newProcessor(final AFPObjectNode root)
            throws IOException
    {
        return root.newAFPProcessor();
    }

    /**
     * Creates an {@link AFPProcessor} for the specified tree node. The supplied TripletContext
     * is used and its inheritance chain integrated into the node's TripletContext.
     * Useful to inject an AFP document's TripletContext with all defaults (where triplets are
     * missing at the document's top level, like default code page and such).
     *
     * @param root the top-level tree node
     * @param defaultTripletContext the parent TripletContext to be used at the top level
     * @return the new {@link AFPProcessor}
     * @throws IOException in case of any I/O error
     */
    public static AFPProcessor newProcessor(
            final AFPObjectNode root, final TripletContext defaultTripletContext)
            throws IOException
    {
        // The context has to be adapted before the processor is created so that the processor sees
        // the injected defaults.
        root.adaptToParentTripletContext(defaultTripletContext);
        return root.newAFPProcessor();
    }

    /**
     * Builds a DOM-like tree structure for one or multiple consecutive AFP objects.
     *
     * @param in InputStream to data with one or multiple AFP objects starting right at its
     *           position. Must start with an Begin Object field as the first structured field.
     *           All objects are converted to tree nodes.
     * @return a new root node that contains the first AFP object in the stream as top-level child
     *          node (this may enclosing multiple AFP objects)
     * @throws IOException in case of any I/O error
     * @see #getLeafNode
     */
    public static AFPObjectNode buildDOM(final InputStream in)
            throws IOException
    {
        // The caller's stream is always closed here, whether building succeeds or throws.
        try (final InputStream inToClose = in)
        {
            final AFPProcessor processor = AFPBoxObjectLayer.newAFPProcessor(inToClose);
            // This root is created without a TripletContext and only holds the parsed objects. The
            // other buildDOM uses the object's own node as the result instead.
            final AFPObjectNode root = new AFPObjectNode();
            final ObjectSFHandler buildDOMhandler = new BuildDOMSFHandler(root, 1);
            // processAll consumes every object in the stream, so several consecutive objects all
            // end up under the same root.
            processor.processAll(buildDOMhandler);
            return root;
        }
    }

    /**
     * Builds a DOM-like tree structure for an AFP object.
     *
     * @param processor AFPProcessor for data with an AFP object, so this can directly be
     *                  called from an {@link AFPProcessor} handler to create a sub-tree for
     *                  the currently processed object. The processor must not have handled any
     *                  SF yet and represent a complete AFP object.
     *                  All sub-objects are converted to tree nodes.
     * @return a new root node that contains the AFP object
     * @throws IOException in case of any I/O error
     * @see #getLeafNode
     */
    public static AFPObjectNode buildDOM(final AFPProcessor processor)
            throws IOException
    {
        // The node starts with the processor's current TripletContext, so triplets inherited from
        // enclosing objects still apply to it.
        final AFPObjectNode afpObjectNode = new AFPObjectNode(
                processor.getTripletContext());
        final ObjectSFHandler buildDOMhandler = new BuildDOMSFHandler(afpObjectNode, 0);
        // Only the current object is consumed, which lets this be called from inside a handler
        // without running past the object's end.
        processor.processObject(buildDOMhandler);
        return afpObjectNode;
    }


    /**
     * Creates a new leaf node encapsulating the structured fields the specified AFPProcessor
     * is at the moment.
     *
     * @param processor the {@link AFPProcessor}
     * @return the new leaf node
     * @throws IOException in case of any I/O error
     */
    public static AFPLeafNode getLeafNode(final AFPProcessor processor)
            throws IOException
    {
        // This captures the context and the structured fields at the processor's current position,
        // so the result depends on when it is called.
        return new AFPLeafNode(processor.getTripletContext(),
                processor.getSegmentedDataAsList());
    }

}
