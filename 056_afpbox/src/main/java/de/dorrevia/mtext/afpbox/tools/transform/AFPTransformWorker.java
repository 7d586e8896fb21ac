/*
 * Turns an AFP document that holds exactly one page into a page segment or an overlay and writes
 * it to an output stream. run feeds every top-level field to AFPTransformSFHandler. That handler
 * skips form-map resources and rejects any other resource. It loads the page as a DOM, swaps its
 * begin field for a begin page segment or begin overlay, checks each child against PAGE_ALLOWED,
 * drops the ones missing from PAGE_WRITTEN_TO_OUTPUT, and writes the rest. The handler's
 * mIsOutputFinished flag rejects a second page and, once processing ends, reports a document with
 * no page.
 */
package de.dorrevia.mtext.afpbox.tools.transform;

import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMLayer;
import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.obj.AFPBoxObjectLayer;
import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.obj.handlers.AbstractSFHandler;
import de.dorrevia.mtext.afpbox.obj.handlers.DiscardSFHandler;
import de.dorrevia.mtext.afpbox.obj.handlers.WriteSFHandler;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractBeginStructuredField;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginOverlay;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginPageSegment;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginResource;
import de.dorrevia.mtext.afpbox.sf.raw.SFTypeIDs;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredFieldWriter;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Transform an AFP document into a transformOutput.
 */
public final class AFPTransformWorker
{
    public enum AFPTransformOutputFormat
    {
        PAGE_SEGMENT, OVERLAY
    }

    /**
     * Names for the new begin field when the page itself has no name.
     */
    private static final Map<AFPTransformOutputFormat, String> DEFAULT_OBJECT_NAMES =
        new EnumMap<>(AFPTransformOutputFormat.class);

    /**
     * Only child types of the active environment group accepted when producing a page segment.
     */
    private static final Set<Integer> PAGE_SEGMENT_AEG_ALLOWED;

    /**
     * Per format, every direct child of the page must have a type in this set, or the transform
     * fails.
     */
    private static final Map<AFPTransformOutputFormat, Set<Integer>> PAGE_ALLOWED = new LinkedHashMap<>();
    /**
     * Per format, the allowed children that are kept; each set lies within the matching
     * PAGE_ALLOWED set. For page segments the active environment group is checked but not written.
     */
    private static final Map<AFPTransformOutputFormat, Set<Integer>> PAGE_WRITTEN_TO_OUTPUT = new LinkedHashMap<>();

    private final InputStream mIn;
    private final OutputStream mOut;
    private final AFPTransformOutputFormat mOutputFormat;

    static
    {
        DEFAULT_OBJECT_NAMES.put(AFPTransformOutputFormat.OVERLAY, "O0000001");
        DEFAULT_OBJECT_NAMES.put(AFPTransformOutputFormat.PAGE_SEGMENT, "S0000001");

        PAGE_SEGMENT_AEG_ALLOWED =
            new LinkedHashSet<>(Arrays.asList(new Integer[] { 13889262,
                            13871016, 13870767,
                            13870699, 13872235,
                            13870747, 13873563 }));

        PAGE_ALLOWED.put(AFPTransformOutputFormat.OVERLAY, new LinkedHashSet<>(Arrays.asList(new Integer[] {
                        13871305, 13874320,
                        13869200, 13889262, 13871339,
                        13871291, 13871355,
                        13871259, 13871250, 13873091,
                        13872991 })));

        PAGE_ALLOWED.put(AFPTransformOutputFormat.PAGE_SEGMENT, new LinkedHashSet<>(Arrays.asList(new Integer[] {
                        13871305, 13874320,
                        13869200, 13889262, 13871339,
                        13871291, 13871355 })));

        PAGE_WRITTEN_TO_OUTPUT.put(AFPTransformOutputFormat.OVERLAY, new LinkedHashSet<>(Arrays
            .asList(new Integer[] { 13871305, 13871339,
                            13871291, 13871355,
                            13871259, 13871250, 13873091,
                            13872991 })));

        PAGE_WRITTEN_TO_OUTPUT.put(AFPTransformOutputFormat.PAGE_SEGMENT,
                                   new LinkedHashSet<>(Arrays.asList(new Integer[] { 13871339,
                                                   13871291,
                                                   13871355 })));
    }

    public AFPTransformWorker(InputStream in, OutputStream out, AFPTransformOutputFormat outputFormat)
    {
        // Rejects nulls here so the failure shows at construction rather than inside run.
        if (in == null || out == null || outputFormat == null)
            throw new IllegalArgumentException("Null is not allowed here.");

        mIn = in;
        mOut = out;
        mOutputFormat = outputFormat;
    }

    public void run()
        throws IOException
    {
        // Resources close in reverse order, so the handler, and with it its writer, is closed
        // before the input stream. This also happens when a transform exception is thrown.
        try (InputStream inToClose = mIn; // Make sure the input stream is closed.
                        AFPTransformSFHandler handler = new AFPTransformSFHandler())
        {

            AFPProcessor processor = AFPBoxObjectLayer.newAFPProcessor(mIn);
            processor.processAll(handler);

            // Checked after the whole stream is read. Here the flag means that no page was seen.
            if (!handler.mIsOutputFinished)
                throw new AFPTransformException("AFP page not found.");
        }
    }

    private class AFPTransformSFHandler
        extends AbstractSFHandler
    {
        /**
         * Every written field goes through this writer. Closing the handler closes it.
         */
        private final StructuredFieldWriter mWriter = new StructuredFieldWriter(mOut);
        /**
         * Set once the single page has been written.
         */
        private boolean mIsOutputFinished = false;

        @Override
        public void onStructuredField(int typeID, AFPProcessor processor)
            throws IOException
        {
            switch (typeID)
            {
                case 13871279: // begin page
                    handlePage(processor);
                    break;
                case 13871310: // begin resource
                    handleResource(processor);
                    break;
            }
        }

        private void handleResource(AFPProcessor processor)
            throws IOException, AFPTransformException
        {
            BeginResource beginResource = new BeginResource(processor);
            // Any resource type other than a form map aborts the transform. A form map is read and
            // discarded, so nothing from it reaches the output.
            if (beginResource.getResourceType() != ResourceObjectTypeTriplet.ResourceObjectType.FORM_MAP)
                throw new AFPTransformException(String.format("Resources are not allowed when producing %s.",
                                                              mOutputFormat));
            processor.processObject(DiscardSFHandler.INSTANCE);
        }

        private void handlePage(AFPProcessor processor)
            throws AFPTransformException, IOException
        {
            // A second begin page field arrives after the first was written.
            if (mIsOutputFinished)
                throw new AFPTransformException(String.format("%s can contain only a single page.", mOutputFormat));

            // Builds the DOM for the whole page object so it can be checked and edited before
            // anything is written.
            AFPObjectNode pageNode = AFPBoxDOMLayer.buildDOM(processor);
            // Renames the page first, so the written object begins as a page segment or an
            // overlay.
            replaceBegin(pageNode);

            // Check the page and remove the nodes we do not send to the output.
            Set<Integer> typeIDsAllowed = PAGE_ALLOWED.get(mOutputFormat);
            Set<Integer> typeIDsWrittenToOutput = PAGE_WRITTEN_TO_OUTPUT.get(mOutputFormat);

            for (AFPNode child : pageNode.getChildren())
            {
                int typeID = child.getTypeID();

                // Inside a page segment, the children of an active environment group get their own
                // check before the group itself is tested against the allowed set.
                if (typeID == 13871305 // begin active environment group
                    && mOutputFormat == AFPTransformOutputFormat.PAGE_SEGMENT)
                    checkActiveEnvGroupForReferences((AFPObjectNode) child);

                if (!typeIDsAllowed.contains(typeID))
                    throw makeExceptionNotAllowed(child);

                // Allowed but not written: removed from the DOM so the writer below skips it.
                if (!typeIDsWrittenToOutput.contains(typeID))
                    pageNode.removeChild(child);
            }

            // Write the page children.
            AFPBoxDOMLayer.newProcessor(pageNode, new TripletContext()).processObject(new WriteSFHandler(mWriter));

            // Set only after the write completes.
            mIsOutputFinished = true;
        }

        private void replaceBegin(AFPObjectNode pageNode)
            throws IOException
        {
            String name = pageNode.getName();
            // Falls back to the format default, for example "O0000001" for an overlay.
            if (name == null)
                name = DEFAULT_OBJECT_NAMES.get(mOutputFormat);

            // Construct a new begin structured field with the name.
            AbstractBeginStructuredField newBegin = (mOutputFormat == AFPTransformOutputFormat.PAGE_SEGMENT)
                            ? new BeginPageSegment(name)
                            : new BeginOverlay(name);

            // Construct a matching raw structured field and replace the begin in the DOM-node with it.
            TripletContext parentTripletContext = pageNode.getParentTripletContext();
            // The same parent triplet context serves both the raw encoding and the new leaf node,
            // so the replacement begin field is built in the same context as the one it replaces.
            pageNode.setBegin(new AFPLeafNode(parentTripletContext, newBegin.toRawStructuredField(parentTripletContext)));
        }

        private void checkActiveEnvGroupForReferences(AFPObjectNode activeEnvGroup)
            throws IOException
        {
            for (AFPNode child : activeEnvGroup.getChildren())
            {
                // The first child whose type is not in PAGE_SEGMENT_AEG_ALLOWED aborts the
                // transform.
                if (!PAGE_SEGMENT_AEG_ALLOWED.contains(child.getTypeID()))
                    throw makeExceptionNotAllowed(child);
            }
        }

        private AFPTransformException makeExceptionNotAllowed(AFPNode child)
        {
            // Gives a readable field name and the target format, for example "... is not allowed
            // in OVERLAY."
            return new AFPTransformException(String.format("%s is not allowed in %s.",
                                                           SFTypeIDs.toString(child.getTypeID()), mOutputFormat));
        }

        @Override
        public void close()
            throws IOException
        {
            // Runs when run's try-with-resources exits.
            mWriter.close();
        }
    }
}
