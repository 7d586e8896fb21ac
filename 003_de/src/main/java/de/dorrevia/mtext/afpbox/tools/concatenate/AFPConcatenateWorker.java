/*
 * Merges several AFP inputs into one output stream that starts with a single combined resource
 * group, followed by the documents of every input in their original order. doProcessLastInput
 * recurses from the last input down to the first. Each level reads its input only up to the first
 * Begin Document, or to its end if there is none, and hands that input's resources and medium maps
 * to ConcatenateResourceGroupBuilder. It then recurses into the earlier inputs. The resource group
 * is written once the deque is empty, and the documents follow as the recursion unwinds, with
 * references renamed and document, page group and page names regenerated.
 */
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
 * Concatenates several AFP files to one target files that contains the documents from all
 * input files.
 */
public final class AFPConcatenateWorker {

  private static final Log log = LogFactory.getLog(AFPConcatenateWorker.class);

  /**
   * Inputs are taken from the tail with pollLast, so the last input is read first and the first
   * input is read last.
   */
  private final Deque<InputStream> mInputs = new ArrayDeque<>();
  private final StructuredFieldWriter mWriter;
  private final TempStorage mTempStorage;
  private final SharedResourceResolver mSharedResourceResolver;
  private final ConcatenateResourceGroupBuilder mConcatenateResourceGroupBuilder;
  /**
   * These factories are shared by all inputs, so every renamed document, page group and page in
   * the output draws from the same factory.
   */
  private final AFPNameFactory mDocumentNameFactory = new AFPNameFactory("D#");
  private final AFPNameFactory mNamedPageGroupNameFactory = new AFPNameFactory("N#");
  private final AFPNameFactory mPageNameFactory = new AFPNameFactory("P#");
  /**
   * Written right after each Begin Document; setSignature only takes effect if it is called before
   * run.
   */
  private List<StructuredField> mSignature = AFPBoxSignatures.makeAFPBoxSignature();

  public AFPConcatenateWorker(List<InputStream> inputs, OutputStream out,
      SharedResourceResolver sharedResourceResolver, TempStorage tempStorage) {
    mInputs.addAll(inputs);
    mSharedResourceResolver = sharedResourceResolver;
    mConcatenateResourceGroupBuilder = new ConcatenateResourceGroupBuilder(mSharedResourceResolver);
    mWriter = new StructuredFieldWriter(out);
    mTempStorage = tempStorage;
  }

  public void setSignature(List<StructuredField> signature) {
    this.mSignature = signature;
  }

  /**
   * The writer is closed only after the whole recursion has returned, which means after every
   * input's documents are written.
   */
  public void run() throws IOException {
    try (StructuredFieldWriter writerToClose = mWriter) {
      doProcessLastInput();
    }
  }

  /**
   * With inputs A, B, C: C is read up to its first document, then B, then A, then the empty deque
   * writes the resource group; A's documents follow, then B's, then C's. Each stream stays open
   * until the levels below it return, and the recursion depth equals the number of inputs.
   */
  private void doProcessLastInput() throws IOException {
    try (InputStream in = mInputs.pollLast()) {
      if (in == null) {
        // This base case runs only after every input's resources are registered, so the combined
        // resource group precedes all documents.
        mConcatenateResourceGroupBuilder.writeResourceGroup(mWriter);
        return;
      }
      if (log.isDebugEnabled()) {
        log.debug(String.format("Input: %s", in));
      }
      AFPProcessor afpProcessor = AFPBoxObjectLayer.newAFPProcessor(in);
      ProcessInputSFHandler handler = new ProcessInputSFHandler();
      afpProcessor.processAll(handler);
      // An input with no Begin Document still registers its resources and handles the earlier
      // inputs.
      handler.registerResourcesAndProcessEarlierInputs();
    }
  }

  /**
   * Created once per input; it collects that input's resources before its documents are written.
   */
  private class ProcessInputSFHandler extends AbstractSFHandler {

    private final List<Expensive<AFPObjectNode>> mResources = new ArrayList<>();
    private final List<AFPObjectNode> mMediumMaps = new ArrayList<>();
    /**
     * Stays null while resources are still being collected; once set, further resources are
     * rejected and Begin Document objects are written.
     */
    private Map<String, String> mRenameMap = null;

    @Override
    public void onStructuredField(int typeID, AFPProcessor processor) throws IOException {
      // Resource objects are either stored or, for form maps, mined for their medium maps.
      if (typeID == 0xD3A8CE) {
        handleResource(processor);
      }
      else if (typeID == 0xD3A8A7) {
        // This object is skipped entirely and never reaches the output.
        processor.processObject(DiscardSFHandler.INSTANCE);
      }
      else if (typeID == 0xD3A8A8) {
        // The first Begin Document closes resource collection and processes all earlier inputs
        // before this document is written, which keeps the output in input order.
        registerResourcesAndProcessEarlierInputs();
        processor.processObject(new WriteDocumentSFHandler(mWriter, mRenameMap));
      }
    }

    /**
     * Does nothing once the rename map exists. Otherwise registers this input's resources and
     * medium maps and handles the earlier inputs.
     */
    private void registerResourcesAndProcessEarlierInputs() throws IOException {
      if (mRenameMap == null) {
        mRenameMap = mConcatenateResourceGroupBuilder.addDocumentAndGetRenameMap(mResources, mMediumMaps);
        doProcessLastInput();
      }
    }

    private void handleResource(AFPProcessor processor) throws IOException {
      AFPObjectNode resource = AFPBoxDOMLayer.buildDOM(processor);
      BeginResource beginResource = new BeginResource(resource.getBegin().accessor());
      if (log.isDebugEnabled()) {
        log.debug(String.format("Resource %s", beginResource.mName));
      }
      if (mRenameMap != null) {
        // Resources that follow the first document of an input are an error, because the rename
        // map has already been computed.
        throw new AFPObjectException(String.format("Resource not expected here (%s).", beginResource.mName));
      }
      // The form map itself is not kept; only the medium maps taken from it are passed to the
      // builder.
      if (beginResource.getResourceType() == ResourceObjectTypeTriplet.ResourceObjectType.FORM_MAP) {
        handleFormMap(resource);
      }
      else {
        // Other resources are normalized and moved into temporary storage under their resource
        // name until the resource group is built.
        resource = AFPBoxDOMWrapperUtil.normalizeResource(resource);
        mResources.add(new AFPTempObjectExpensive(mTempStorage, beginResource.mName, resource));
      }
    }

    // moves the medium maps out of the form map
    private void handleFormMap(AFPObjectNode resource) throws IOException {
      AFPObjectNode formMap = AFPBoxDOMWrapperUtil.extractResourceObject(resource);
      // Iterates over a copy because children are removed from the form map during the loop.
      for (AFPNode child : new ArrayList<>(formMap.getChildren())) {
        if (child.getTypeID() == 0xD3A8CC) {
          formMap.removeChild(child);
          mMediumMaps.add((AFPObjectNode) child);
        }
      }
    }
  }

  /**
   * Writes one document, regenerating begin names and rebuilding end fields, and passes every
   * other field through the reference renamer.
   */
  private class WriteDocumentSFHandler extends AbstractSFHandler {

    private final StructuredFieldWriter mWriter;
    private final RenameReferencesSFHandler mRenameReferencesSFHandler;

    public WriteDocumentSFHandler(StructuredFieldWriter writer, Map<String, String> renameMap) {
      this.mWriter = writer;
      // Only names that are keys of the rename map are treated as references to resolve.
      ReferenceResolver referenceResolver = new DefaultReferenceResolver(renameMap.keySet());
      this.mRenameReferencesSFHandler = new RenameReferencesSFHandler(writer, referenceResolver, renameMap);
    }

    @Override
    public void onStructuredField(int typeID, AFPProcessor processor) throws IOException {
      if (typeID == 0xD3A8A8) {
        handleBeginDocument(processor);
      }
      else if (typeID == 0xD3A9A8) {
        handleEndDocument();
      }
      else if (typeID == 0xD3A8AD) {
        handleBeginNamedPageGroup(processor);
      }
      else if (typeID == 0xD3A9AD) {
        handleEndNamedPageGroup();
      }
      else if (typeID == 0xD3A8AF) {
        handleBeginPage(processor);
      }
      else if (typeID == 0xD3A9AF) {
        handleEndPage();
      }
      else {
        // Any other field is written by the rename handler with its references mapped through the
        // rename map.
        mRenameReferencesSFHandler.onStructuredField(typeID, processor);
      }
    }

    private void handleBeginDocument(AFPProcessor processor) throws IOException {
      BeginDocument beginDocument = new BeginDocument(processor);
      // The input's own name is replaced by a generated one.
      beginDocument.mName = mDocumentNameFactory.newName();
      StructuredField structuredField = beginDocument.toRawStructuredField(processor.getTripletContext());
      mWriter.write(structuredField);
      // The signature fields always follow the Begin Document directly.
      mWriter.writeAll(mSignature);
    }

    private void handleEndDocument() throws IOException {
      // End fields are written as new bare fields, so the input's original end field is not
      // copied.
      mWriter.write(new StructuredField(0xD3A9A8));
    }

    private void handleBeginNamedPageGroup(AFPProcessor processor) throws IOException {
      BeginNamedPageGroup beginNamedPageGroup = new BeginNamedPageGroup(processor);
      beginNamedPageGroup.mName = mNamedPageGroupNameFactory.newName();
      StructuredField structuredField = beginNamedPageGroup.toRawStructuredField(processor.getTripletContext());
      mWriter.write(structuredField);
    }

    private void handleEndNamedPageGroup() throws IOException {
      mWriter.write(new StructuredField(0xD3A9AD));
    }

    private void handleBeginPage(AFPProcessor processor) throws IOException {
      BeginPage beginPage = new BeginPage(processor);
      beginPage.mName = mPageNameFactory.newName();
      mWriter.write(beginPage.toRawStructuredField(processor.getTripletContext()));
    }

    private void handleEndPage() throws IOException {
      mWriter.write(new StructuredField(0xD3A9AF));
    }
  }
}
