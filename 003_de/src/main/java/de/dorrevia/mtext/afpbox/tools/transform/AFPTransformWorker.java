/*
 * Converts an AFP stream holding a single page into a page segment or an overlay, as chosen by the
 * output format. run feeds the input through an AFPProcessor into AFPTransformSFHandler. Page
 * fields are built into a DOM, the begin field is swapped, and each child is checked against
 * per-format sets of allowed and written type IDs before the page is written out. Form-map
 * resources are discarded and other resources are rejected. The handler flag mIsOutputFinished
 * lets through exactly one page: a second page fails in handlePage, and having none fails in run.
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

public final class AFPTransformWorker
{
    public enum AFPTransformOutputFormat
    {
        PAGE_SEGMENT,
        OVERLAY
    }

    private final InputStream mIn;
    private final OutputStream mOut;
    private final AFPTransformOutputFormat mOutputFormat;

    /**
     * Name used for the new begin field when the page carries none, e.g. "S0000001" for
     * PAGE_SEGMENT.
     */
    private static final Map<AFPTransformOutputFormat, String> DEFAULT_OBJECT_NAMES = new EnumMap<>(AFPTransformOutputFormat.class);

    // Structured field type IDs
    private static final Set<Integer> PAGE_SEGMENT_AEG_ALLOWED;
    /**
     * Any page child whose ID is missing here for the current format aborts the transform; every
     * ID in PAGE_WRITTEN_TO_OUTPUT for a format also appears here for it.
     */
    private static final Map<AFPTransformOutputFormat, Set<Integer>> PAGE_ALLOWED;
    /**
     * Allowed IDs missing here are dropped silently. For PAGE_SEGMENT, a child with ID 13871305
     * passes PAGE_ALLOWED but is removed, while for OVERLAY it is kept.
     */
    private static final Map<AFPTransformOutputFormat, Set<Integer>> PAGE_WRITTEN_TO_OUTPUT;

    static
    {
        DEFAULT_OBJECT_NAMES.put(AFPTransformOutputFormat.OVERLAY, "O0000001");
        DEFAULT_OBJECT_NAMES.put(AFPTransformOutputFormat.PAGE_SEGMENT, "S0000001");

        PAGE_SEGMENT_AEG_ALLOWED = new LinkedHashSet<>(Arrays.asList(
            13889262,
            13871016,
            13870767,
            13870699,
            13872235,
            13870747,
            13873563));

        PAGE_ALLOWED = new LinkedHashMap<>();
        PAGE_ALLOWED.put(AFPTransformOutputFormat.OVERLAY, new LinkedHashSet<>(Arrays.asList(
            13871305,
            13874320,
            13869200,
            13889262,
            13871339,
            13871291,
            13871355,
            13871259,
            13871250,
            13873091,
            13872991)));
        PAGE_ALLOWED.put(AFPTransformOutputFormat.PAGE_SEGMENT, new LinkedHashSet<>(Arrays.asList(
            13871305,
            13874320,
            13869200,
            13889262,
            13871339,
            13871291,
            13871355)));

        PAGE_WRITTEN_TO_OUTPUT = new LinkedHashMap<>();
        PAGE_WRITTEN_TO_OUTPUT.put(AFPTransformOutputFormat.OVERLAY, new LinkedHashSet<>(Arrays.asList(
            13871305,
            13871339,
            13871291,
            13871355,
            13871259,
            13871250,
            13873091,
            13872991)));
        PAGE_WRITTEN_TO_OUTPUT.put(AFPTransformOutputFormat.PAGE_SEGMENT, new LinkedHashSet<>(Arrays.asList(
            13871339,
            13871291,
            13871355)));
    }

    /**
     * Rejects any null argument up front, so run and the handler can use the fields without
     * checks.
     */
    public AFPTransformWorker(InputStream in, OutputStream out, AFPTransformOutputFormat outputFormat)
    {
        if (in == null || out == null || outputFormat == null)
        {
            throw new IllegalArgumentException("Null is not allowed here.");
        }
        mIn = in;
        mOut = out;
        mOutputFormat = outputFormat;
    }

    /**
     * Reads the whole input once, so call it once per instance. The input stream is closed on
     * exit.
     */
    public void run() throws IOException
    {
        // Resources close in reverse order, so the handler closes its writer before the input
        // stream is closed.
        try (InputStream in = mIn;
             AFPTransformSFHandler handler = new AFPTransformSFHandler())
        {
            AFPProcessor processor = AFPBoxObjectLayer.newAFPProcessor(mIn);
            processor.processAll(handler);
            // Reaching the end without having written a page, for example with an empty or
            // resource-only stream, counts as a failure.
            if (!handler.mIsOutputFinished)
            {
                throw new AFPTransformException("AFP page not found.");
            }
        }
    }

    /**
     * Encapsulates the whole transformation workflow.
     */
    private class AFPTransformSFHandler extends AbstractSFHandler
    {
        /**
         * Built over mOut once and shared by every page write, then closed in close.
         */
        private final StructuredFieldWriter mWriter;

        /**
         * True, if the transformed page was written to the output stream.
         */
        private boolean mIsOutputFinished;

        private AFPTransformSFHandler()
        {
            mWriter = new StructuredFieldWriter(mOut);
            mIsOutputFinished = false;
        }

        @Override
        public void onStructuredField(int typeID, AFPProcessor processor) throws IOException
        {
            // Only the two IDs below are acted on; any other field is left untouched by this
            // handler.
            switch (typeID)
            {
                case 13871279:
                    handlePage(processor);
                    break;

                case 13871310:
                    handleResource(processor);
                    break;
            }
        }

        private void handleResource(AFPProcessor processor) throws IOException, AFPTransformException
        {
            // Reading the begin field first gives the resource type before deciding what to do
            // with the object.
            BeginResource beginResource = new BeginResource(processor);
            if (beginResource.getResourceType() != ResourceObjectTypeTriplet.ResourceObjectType.FORM_MAP)
            {
                // Any resource other than a form map aborts, with the target format named in the
                // message.
                throw new AFPTransformException(String.format("Resources are not allowed when producing %s.", mOutputFormat));
            }
            // If we have a FormDef then discard it
            processor.processObject(DiscardSFHandler.INSTANCE);
        }

        private void handlePage(AFPProcessor processor) throws AFPTransformException, IOException
        {
            // Checked before building the DOM, so a second page fails without any parsing work.
            if (mIsOutputFinished)
            {
                throw new AFPTransformException(String.format("%s can contain only a single page.", mOutputFormat));
            }
            // Build DOM tree....
            AFPObjectNode page = AFPBoxDOMLayer.buildDOM(processor);

            // Swapped before writing so the output starts with a segment or overlay begin instead
            // of the page begin.
            replaceBegin(page);

            Set<Integer> typeIDsAllowed = PAGE_ALLOWED.get(mOutputFormat);
            Set<Integer> typeIDsWrittenToOutput = PAGE_WRITTEN_TO_OUTPUT.get(mOutputFormat);
            for (AFPNode child : page.getChildren())
            {
                int typeID = child.getTypeID();
                // For page segments, this child's own children are vetted against
                // PAGE_SEGMENT_AEG_ALLOWED before it is checked and then dropped below.
                if (typeID == 13871305 && mOutputFormat == AFPTransformOutputFormat.PAGE_SEGMENT)
                {
                    checkActiveEnvGroupForReferences((AFPObjectNode) child);
                }

                // Check if the current element is allowed. If it is not, an exception is thrown
                if (!typeIDsAllowed.contains(typeID))
                {
                    throw makeExceptionNotAllowed(child);
                }

                // Check if the current element must be written to the output stream. If it is not then remove
                // it from the DOM so that no processor will be created for it.
                if (!typeIDsWrittenToOutput.contains(typeID))
                {
                    page.removeChild(child);
                }
            }
            // Write page to the output stream
            AFPBoxDOMLayer.newProcessor(page, new TripletContext()).processObject(new WriteSFHandler(mWriter));
            // Mark as done
            mIsOutputFinished = true;
        }

        /**
         * Replaces the BPG structured field with either a BPS or a BMO one, depending on the required output format.
         */
        private void replaceBegin(AFPObjectNode page) throws IOException
        {
            // A null page name falls back to the format's default.
            String name = page.getName();
            if (name == null)
            {
                name = DEFAULT_OBJECT_NAMES.get(mOutputFormat);
            }
            AbstractBeginStructuredField newBegin = (mOutputFormat == AFPTransformOutputFormat.PAGE_SEGMENT)
                ? new BeginPageSegment(name)
                : new BeginOverlay(name);

            // The raw field is encoded with the page's parent triplet context, and the same
            // context is given to the new leaf.
            TripletContext tripletContext = page.getParentTripletContext();
            page.setBegin(new AFPLeafNode(tripletContext, newBegin.toRawStructuredField(tripletContext)));
        }

        private void checkActiveEnvGroupForReferences(AFPObjectNode child) throws IOException
        {
            // Only direct children are checked. For instance, a child with an ID outside
            // PAGE_SEGMENT_AEG_ALLOWED throws at once.
            for (AFPNode c : child.getChildren())
            {
                if (!PAGE_SEGMENT_AEG_ALLOWED.contains(c.getTypeID()))
                {
                    throw makeExceptionNotAllowed(c);
                }
            }
        }

        /**
         * Returns rather than throws, so callers write "throw" and the compiler sees that control
         * ends there. The message names the field via SFTypeIDs.toString and the format.
         */
        private AFPTransformException makeExceptionNotAllowed(AFPNode child)
        {
            return new AFPTransformException(
                    String.format("%s is not allowed in %s.", SFTypeIDs.toString(child.getTypeID()), mOutputFormat));
        }

        @Override
        public void close() throws IOException
        {
            // Runs when run's try block exits, whether or not the transform succeeded.
            mWriter.close();
        }
    }
}
