package de.dorrevia.mtext.afpbox.tools.concatenate;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMLayer;
import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMWrapperUtil;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.dom.AFPTempObjectExpensive;
import de.dorrevia.mtext.afpbox.exceptions.AFPObjectException;
import de.dorrevia.mtext.afpbox.helpers.references.DefaultReferenceResolver;
import de.dorrevia.mtext.afpbox.helpers.references.ReferenceResolver;
import de.dorrevia.mtext.afpbox.helpers.references.RenameReferencesSFHandler;
import de.dorrevia.mtext.afpbox.internal.common.AFPBoxSignatures;
import de.dorrevia.mtext.afpbox.internal.common.AFPNameFactory;
import de.dorrevia.mtext.afpbox.io.temp.Expensive;
import de.dorrevia.mtext.afpbox.io.temp.TempStorage;
import de.dorrevia.mtext.afpbox.obj.AFPBoxObjectLayer;
import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.obj.handlers.AbstractSFHandler;
import de.dorrevia.mtext.afpbox.obj.handlers.DiscardSFHandler;
import de.dorrevia.mtext.afpbox.obj.resources.SharedResourceResolver;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginDocument;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginNamedPageGroup;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginPage;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginResource;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredFieldWriter;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

/**
 * Reads AFP files (streams) and writes one concatenated file (stream).
 * <p>
 * Generates new names for documents, named page groups and pages, and renames references to resources.
 */
public final class AFPConcatenateWorker {
    private static final Log log = LogFactory.getLog(AFPConcatenateWorker.class);

    /**
     * Inputs are taken from the tail with pollLast(), one per recursion level.
     */
    private final Deque<InputStream> mInputs = new ArrayDeque<>();

    private final StructuredFieldWriter mWriter;
    private final TempStorage mTempStorage;
    private final SharedResourceResolver mSharedResourceResolver;
    private final ConcatenateResourceGroupBuilder mConcatenateResourceGroupBuilder;

    /**
     * Shared by all inputs of the run, so documents, page groups and pages from every input get
     * their names from the same factory.
     */
    private final AFPNameFactory mDocumentNameFactory = new AFPNameFactory("D#");
    private final AFPNameFactory mNamedPageGroupNameFactory = new AFPNameFactory("N#");
    private final AFPNameFactory mPageNameFactory = new AFPNameFactory("P#");

    /**
     * Written after every Begin Document; setSignature() only affects documents written after it
     * is called.
     */
    private List<StructuredField> mSignature = AFPBoxSignatures.makeAFPBoxSignature();

    /**
     * Constructs an instance with the given inputs, the resource resolver and a mandatory {@link TempStorage}.
     *
     * @param inputs The input streams.
     * @param out The output stream.
     * @param sharedResourceResolver The resource resolver.
     * @param tempStorage The temporary storage for keeping the resources.
     */
    public AFPConcatenateWorker(
        List<InputStream> inputs, OutputStream out,
        SharedResourceResolver sharedResourceResolver,
        TempStorage tempStorage
    ) {
        mInputs.addAll(inputs);
        mSharedResourceResolver = sharedResourceResolver;
        mConcatenateResourceGroupBuilder = new ConcatenateResourceGroupBuilder(mSharedResourceResolver);
        mWriter = new StructuredFieldWriter(out);
        mTempStorage = tempStorage;
    }

    /**
     * Sets the structured fields written after each Begin Document.
     *
     * @param signature The signature to be attached.
     */
    public void setSignature(List<StructuredField> signature) {
        mSignature = signature;
    }

    /**
     * Executes the work of the concatenate processor.
     *
     * @throws IOException An I/O exception occurred.
     */
    public void run() throws IOException {
        // Closes the writer even when processing fails.
        try (StructuredFieldWriter writerToClose = mWriter) {
            doProcessLastInput();
        }
    }

    /**
     * Processes the last remaining input.
     * <p>
     * If all inputs are processed, writes the resource group.
     *
     * @throws IOException An I/O exception occurred.
     */
    private void doProcessLastInput() throws IOException {
        // Each level keeps its input open while the inputs before it in the list are processed one
        // level deeper, so all inputs may be open at once and the recursion depth grows with their
        // number.
        try (InputStream in = mInputs.pollLast()) {
            if (in == null) {
                // All inputs are taken: write the collected resource group.
                mConcatenateResourceGroupBuilder.writeResourceGroup(mWriter);
                return;
            } else if (log.isDebugEnabled()) {
                log.debug(String.format("Input: %s", in));
            }
            AFPProcessor afpProcessor = AFPBoxObjectLayer.newAFPProcessor(in);
            ProcessInputSFHandler handler = new ProcessInputSFHandler();
            afpProcessor.processAll(handler);
            // An input with no Begin Document still registers its resources and handles the
            // earlier inputs.
            handler.registerResourcesAndProcessEarlierInputs();
        }
    }

    /**
     * A handler for processing a single input document.
     */
    private class ProcessInputSFHandler extends AbstractSFHandler {
        /**
         * Filled while reading the resources that precede the first document of this input.
         */
        private final List<Expensive<AFPObjectNode>> mResources = new ArrayList<>();
        private final List<AFPObjectNode> mMediumMaps = new ArrayList<>();
        private Map<String, String> mRenameMap = null;

        @Override
        public void onStructuredField(int typeID, AFPProcessor processor) throws IOException {
            if (typeID == 13871310) {
                handleResource(processor);
            } else if (typeID == 13871271) {
                // Discard this object.
                processor.processObject(DiscardSFHandler.INSTANCE);
            } else if (typeID == 13871272) {
                // Example with inputs A, B, C: C collects its resources, hands them over at its
                // first document and recurses into B, B into A, and A into the empty deque, which
                // writes the resource group. Unwinding then writes the documents of A, then B,
                // then C, so the group precedes all documents and input order is kept. Later
                // documents of the same input reuse the map and do not recurse again.
                registerResourcesAndProcessEarlierInputs();

                // Writes the document to the output stream, renaming references to resources.
                processor.processObject(new WriteDocumentSFHandler(mWriter, mRenameMap));
            }
        }

        /**
         * Does nothing once the rename map exists. Otherwise hands the resources of this input to
         * the builder, keeps the resulting rename map and processes the next input.
         */
        private void registerResourcesAndProcessEarlierInputs() throws IOException {
            if (mRenameMap == null) {
                // Do the processing and get resource rename map now. After that, the document renaming
                // can be done using the finished renaming map.
                mRenameMap = mConcatenateResourceGroupBuilder.addDocumentAndGetRenameMap(mResources, mMediumMaps);

                // Process the next input.
                doProcessLastInput();
            }
        }

        //region Handle resources

        private void handleResource(AFPProcessor processor) throws IOException {
            AFPObjectNode resource = AFPBoxDOMLayer.buildDOM(processor);
            BeginResource beginResource = new BeginResource(resource.getBegin().accessor());

            if (log.isDebugEnabled()) {
                log.debug(
                    String.format("Resource %s", beginResource.mName)
                );
            }

            if (mRenameMap != null) {
                // Resources must come before the first document of an input.
                throw new AFPObjectException(
                    String.format("Resource not expected here (%s).", beginResource.mName)
                );
            }

            // A form map is not kept as a resource; only the children moved out by handleFormMap()
            // reach the builder.
            if (beginResource.getResourceType() == ResourceObjectTypeTriplet.ResourceObjectType.FORM_MAP) {
                handleFormMap(resource);
            } else {
                resource = AFPBoxDOMWrapperUtil.normalizeResource(resource);
                mResources.add(
                    new AFPTempObjectExpensive(mTempStorage, beginResource.mName, resource)
                );
            }
        }

        private void handleFormMap(AFPObjectNode resource) throws IOException {
            AFPObjectNode formMap = AFPBoxDOMWrapperUtil.extractResourceObject(resource);
            // Iterates over a copy because children are removed from formMap inside the loop.
            List<AFPNode> children = new ArrayList<>(formMap.getChildren());
            for (AFPNode child : children) {
                // Children with type ID 13871308 are moved, not copied, into mMediumMaps; the
                // other children stay in formMap and go no further.
                if (child.getTypeID() == 13871308) {
                    formMap.removeChild(child);
                    mMediumMaps.add((AFPObjectNode)child);
                }
            }
        }

        //endregion
    }

    /**
     * Writes a single document into the output file.
     * <p>
     * Uses a {@link RenameReferencesSFHandler} for renaming references to resources.
     */
    private class WriteDocumentSFHandler extends AbstractSFHandler {
        private final StructuredFieldWriter mWriter;
        private final RenameReferencesSFHandler mRenameReferencesSFHandler;

        public WriteDocumentSFHandler(StructuredFieldWriter writer, Map<String, String> renameMap) {
            mWriter = writer;
            ReferenceResolver referenceResolver = new DefaultReferenceResolver(renameMap.keySet());
            mRenameReferencesSFHandler = new RenameReferencesSFHandler(writer, referenceResolver, renameMap);
        }

        @Override
        public void onStructuredField(int typeID, AFPProcessor processor) throws IOException {
            if (typeID == 13871272) {
                handleBeginDocument(processor);
            } else if (typeID == 13871528) {
                handleEndDocument();
            } else if (typeID == 13871277) {
                handleBeginNamedPageGroup(processor);
            } else if (typeID == 13871533) {
                handleEndNamedPageGroup();
            } else if (typeID == 13871279) {
                handleBeginPage(processor);
            } else if (typeID == 13871535) {
                handleEndPage();
            } else {
                // Every field not handled above is passed on with its resource references renamed.
                mRenameReferencesSFHandler.onStructuredField(typeID, processor);
            }
        }

        private void handleBeginDocument(AFPProcessor processor) throws IOException {
            BeginDocument beginDocument = new BeginDocument(processor);
            // The input's own name is replaced by a generated one before the field is written.
            beginDocument.mName = mDocumentNameFactory.newName();
            StructuredField structuredField = beginDocument.toRawStructuredField(processor.getTripletContext());
            mWriter.write(structuredField);
            mWriter.writeAll(mSignature);
        }

        private void handleEndDocument() throws IOException {
            // The end field is rebuilt from its type ID alone, so no data of the input's end field
            // is carried over; the same holds for the page group and page end fields.
            mWriter.write(new StructuredField(13871528));
        }

        private void handleBeginNamedPageGroup(AFPProcessor processor) throws IOException {
            BeginNamedPageGroup beginNamedPageGroup = new BeginNamedPageGroup(processor);
            beginNamedPageGroup.mName = mNamedPageGroupNameFactory.newName();
            StructuredField structuredField = beginNamedPageGroup.toRawStructuredField(processor.getTripletContext());
            mWriter.write(structuredField);
        }

        private void handleEndNamedPageGroup() throws IOException {
            mWriter.write(new StructuredField(13871533));
        }

        private void handleBeginPage(AFPProcessor processor) throws IOException {
            BeginPage beginPage = new BeginPage(processor);
            beginPage.mName = mPageNameFactory.newName();
            mWriter.write(beginPage.toRawStructuredField(processor.getTripletContext()));
        }

        private void handleEndPage() throws IOException {
            mWriter.write(new StructuredField(13871535));
        }
    }
}
