package de.dorrevia.mtext.afpbox.tools.rearrange;

import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMLayer;
import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.obj.AFPBoxObjectLayer;
import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.obj.handlers.DiscardSFHandler;
import de.dorrevia.mtext.afpbox.obj.handlers.ObjectSFHandler;
import de.dorrevia.mtext.afpbox.obj.handlers.WriteSFHandler;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginDocument;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginNamedPageGroup;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredFieldWriter;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Rearranges an AFP document. For details on the rearrange format, see {@link AFPRearrangeControlFile}.
 */
public class AFPRearrangeWorker {


  /**
   * Nesting depths used as keys of mMapDepthToTemplate. Depth 0 is the print file and 1 a
   * document. Page groups start at 2 and grow with nesting.
   */
  private static final int DEPTH_PRINT_FILE = 0;
  private static final int DEPTH_DOCUMENT = 1;
  private static final int DEPTH_OUTER_PAGE_GROUP = DEPTH_DOCUMENT + 1;

  /** The structured field type IDs which are candidates to belong to a template. */
  private static final Set<Integer> TYPE_IDS_TEMPLATE = Set.of(
      13871321,
      13889262,
      13869200);

  private final InputStream mIn;
  private final OutputStream mOut;
  private final AFPRearrangeControlFile mControlFile;
  private AFPRearrangePlan mPlan;

  private StructuredFieldWriter mSFWriter;
  private WriteSFHandler mWriteSFHandler;
  private WriteSFHandler mWriteSFHandlerIgnoringEnds;

  /**
   * Pages seen so far. It is incremented before the plan lookups, so the first page is number 1 in
   * the plan's begin and end maps.
   */
  private int mPageNumber;
  /**
   * Output documents and page groups that have been begun but not yet ended. The top is the parent
   * whose triplet context the next written content adopts.
   */
  private Deque<AFPObjectNode> mOutputParentStack;
  /**
   * Structures collected since the last page. They are written together with the next page, in
   * front of it, or at the end of the input when no page follows.
   */
  private AFPObjectNode mContent;
  /**
   * One template per output depth. A later document or page group at the same depth clones it
   * instead of building a new Begin.
   */
  private Map<Integer, AFPObjectNode> mMapDepthToTemplate = new LinkedHashMap<>();

  public AFPRearrangeWorker(InputStream in, OutputStream out, AFPRearrangeControlFile controlFile) {
    mIn = in;
    mOut = out;
    mControlFile = controlFile;
  }

  /**
   * Reads the input once and writes each page wrapped in the begins and ends the plan assigns to
   * it. Too many pages fail while processing; too few fail after it.
   */
  public void run() throws IOException {
    mPlan = new AFPRearrangePlan(mControlFile);

    mPageNumber = 0;
    mOutputParentStack = new ArrayDeque<>();
    mContent = null;

    mSFWriter = new StructuredFieldWriter(mOut);
    try (var sfWriterToClose = mSFWriter) {
      mWriteSFHandler = new WriteSFHandler(mSFWriter);
      // End Document and End Page Group are written separately after the last page of the object
      mWriteSFHandlerIgnoringEnds = new WriteSFHandler(mSFWriter, Set.of(
          13871528,
          13871533));

      var processor = AFPBoxObjectLayer.newAFPProcessor(mIn);
      // The root handler starts at print-file depth with its Begin regarded as entered, so the
      // stream's top level needs no Begin of its own.
      processor.processAll(new RearrangeSFHandler(0, true));
      if (mContent != null) {
        flushContent();
      }
      if (mPageNumber < mPlan.mNumPages) {
        throw new AFPDataException("The input document contains less pages than defined in the control file.");
      }
    } finally {
      mWriteSFHandler = null;
    }
  }

  /**
   * Gives node the triplet context of parent, or a fresh empty context when nothing is open. Node
   * is left detached from parent afterwards.
   */
  private static void adaptToParent(AFPObjectNode node, AFPObjectNode parent) throws IOException {
    if (parent != null) {
      // Adding and removing the node makes it adopt the parent's triplet context
      parent.addLast(node);
      parent.removeChild(node);
    } else {
      node.adaptToParentTripletContext(new TripletContext());
    }
  }

  /**
   * Requires mContent to be non-null; handlePage always adds the page first. Uses the normal
   * handler so the content's own ends are kept.
   */
  private void flushContent() throws IOException {
    adaptToParent(mContent, mOutputParentStack.peek());
    AFPBoxDOMLayer.newProcessor(mContent).processAll(mWriteSFHandler);
    mContent = null;
  }

  /**
   * Assuming that the current page is about to be sent to the output,
   * writes all beginnings that the current page would open.
   * <p>
   * Has to be called immediately before sending the current page to the output.
   */
  private void writeBeginsBeforeCurrentPage() throws IOException {
    // Pages without beginnings get an empty list, so nothing is written before them.
    var beginningObjects = mPlan.mMapPageToBeginningObjects.getOrDefault(mPageNumber, Collections.emptyList());
    for (var documentOrPageGroup: beginningObjects) {
      writeBeginDocumentOrPageGroup(documentOrPageGroup);
    }
  }

  private void writeBeginDocumentOrPageGroup(AFPRearrangeControlFile.AFPRearrangeDocumentOrPageGroup documentOrPageGroup) throws IOException {
    var resolvedName = mPlan.mResolvedNames.get(documentOrPageGroup);

    // Depth follows the open output objects, not the input nesting. With nothing open it is 1;
    // inside one open document it is 2.
    var objectOutputDepth = DEPTH_DOCUMENT + mOutputParentStack.size();
    var objectToWrite = mMapDepthToTemplate.get(objectOutputDepth);
    if (objectToWrite != null) {
      // We already have a template: clone it, but adapt the name to the current one
      objectToWrite = objectToWrite.clone();
      objectToWrite.setName(resolvedName);
    } else {
      // This is the beginning of a new document/page group:
      // Have to create a new BeginDocument/BeginNamedPageGroup and register it in mMapDepthToTemplate
      var parentTripletContext = new TripletContext();

      objectToWrite = new AFPObjectNode(parentTripletContext);
      if (documentOrPageGroup instanceof AFPRearrangeControlFile.AFPRearrangeDocument) {
        objectToWrite.setBegin(new AFPLeafNode(new BeginDocument(resolvedName)
            .toRawStructuredField(parentTripletContext)));
      } else if (documentOrPageGroup instanceof AFPRearrangeControlFile.AFPRearrangePageGroup) {
        objectToWrite.setBegin(new AFPLeafNode(new BeginNamedPageGroup(resolvedName)
            .toRawStructuredField(parentTripletContext)));
      } else {
        throw new IllegalStateException("This shouldn't happen.");
      }

      // Connect the object node to its parent (or to an empty triplet context)
      adaptToParent(objectToWrite, mOutputParentStack.peek());

      // Cache the object node (or better: template) in case there's a new occurrence of the document/page group.
      mMapDepthToTemplate.put(objectOutputDepth, objectToWrite);
    }

    // Pushed before the following pages are written so they adopt it as parent.
    // writeEndDocumentOrPageGroup pops it again.
    mOutputParentStack.push(objectToWrite);
    // Ends are suppressed because the object stays open until the plan's last page for it.
    AFPBoxDOMLayer.newProcessor(objectToWrite).processAll(mWriteSFHandlerIgnoringEnds);
  }

  private void writeEndsAfterCurrentPage() throws IOException {
    // Each end pops the top open object, so the list has to close the innermost object first.
    var endingObjects = mPlan.mMapPageToEndingObjects.getOrDefault(mPageNumber, Collections.emptyList());
    for (var documentOrPageGroup: endingObjects) {
      writeEndDocumentOrPageGroup(documentOrPageGroup);
    }
  }

  private void writeEndDocumentOrPageGroup(AFPRearrangeControlFile.AFPRearrangeDocumentOrPageGroup documentOrPageGroup) throws IOException {
    if (documentOrPageGroup instanceof AFPRearrangeControlFile.AFPRearrangeDocument) {
      mSFWriter.write(new StructuredField(13871528));
    } else if (documentOrPageGroup instanceof AFPRearrangeControlFile.AFPRearrangePageGroup) {
      mSFWriter.write(new StructuredField(13871533));
    } else {
      throw new IllegalStateException("This shouldn't happen.");
    }

    // Must pair with the push in writeBeginDocumentOrPageGroup. An end with nothing open makes
    // ArrayDeque.pop throw NoSuchElementException.
    mOutputParentStack.pop();
  }

  /**
   * Handles one input nesting level. Nested documents, page groups and print files get their own
   * instance with their own depth.
   */
  private final class RearrangeSFHandler extends ObjectSFHandler {

    private int mDepth;
    private boolean mIsCollectingTemplate;
    private AFPObjectNode mTemplate;

    /**
     * @param depth the nesting depth of the handled object
     * @param addRootLayer whether the initial Begin is regarded as already entered
     */
    public RearrangeSFHandler(int depth, boolean addRootLayer) {
      mDepth = depth;
      // Collect the template for documents and page groups
      mIsCollectingTemplate = depth >= DEPTH_DOCUMENT;
      // This level's template: its Begin plus template-type structures that come before the first
      // document, page group or page.
      mTemplate = new AFPObjectNode();
      mInitialBeginAlreadyEntered = addRootLayer;
    }

    @Override
    protected void onInitialBegin(int typeID, AFPProcessor processor) throws IOException {
      if (mIsCollectingTemplate) {
        // The initial Begin becomes the Begin of the template
        mTemplate.adaptToParentTripletContext(processor.getTripletContext());
        var beginNode = new AFPLeafNode(processor.getTripletContext(), processor.getSegmentedDataAsList());
        mTemplate.setBegin(beginNode);
      }
    }

    @Override
    protected void onBeginChild(int typeID, AFPProcessor processor) throws IOException {
      if (typeID == 13871269) {
        // Processed at print-file depth, so it collects no template.
        processor.processObject(new RearrangeSFHandler(DEPTH_PRINT_FILE, false));
      } else if (typeID == 13871302) {
        // Copied through unchanged, without rearranging.
        processor.processObject(mWriteSFHandler);
      } else if (typeID == 13871272
          || typeID == 13871277) {
        handleDocumentOrPageGroup(typeID, processor);
      } else if (typeID == 13871279) {
        // Start of a page -> write it together with the beginnings and endings around it
        handlePage(processor);
      } else {
        handleUnknownChild(typeID, processor);
      }
    }

    private void handleDocumentOrPageGroup(int typeID, AFPProcessor processor) throws IOException {
      // The first document, page group or page ends template collection for this level.
      finishTemplate();
      // Documents always get depth 1. Page groups get one deeper than this level but at least 2,
      // e.g. a page group at print-file depth 0 still gets depth 2.
      var childDepth = typeID == 13871272 ? DEPTH_DOCUMENT
          : Math.max(DEPTH_OUTER_PAGE_GROUP, mDepth + 1);
      // Start of a document or page group -> recursion
      processor.processObject(new RearrangeSFHandler(childDepth, false));
    }

    private void handlePage(AFPProcessor processor) throws IOException {
      finishTemplate();
      mPageNumber++;
      // Checked before anything of this page is written.
      if (mPageNumber > mPlan.mNumPages) {
        throw new AFPDataException("The input document contains more pages than defined in the control file.");
      }

      // First write all beginnings that start with the current page
      writeBeginsBeforeCurrentPage();

      // Now read the page and add it to the content
      var page = AFPBoxDOMLayer.buildDOM(processor);
      addContent(page);

      // Output all cached content including the page
      flushContent();

      // Finally write all endings after the current page
      writeEndsAfterCurrentPage();
    }

    private void handleUnknownChild(int typeID, AFPProcessor processor) throws IOException {
      if (!TYPE_IDS_TEMPLATE.contains(typeID)) {
        // Unknown structure -> keep it as part of the content
        var child = AFPBoxDOMLayer.buildDOM(processor);
        // Kept in the content and written with the next page.
        addContent(child);
      } else if (mIsCollectingTemplate) {
        // Structure belongs to the template
        var child = AFPBoxDOMLayer.buildDOM(processor);
        mTemplate.addLast(child);
      } else {
        // Structure that is expected to belong to the template but isn't, so discard it
        processor.processObject(DiscardSFHandler.INSTANCE);
      }
    }

    @Override
    protected void onLeafNode(int typeID, AFPProcessor processor) throws IOException {
      var node = new AFPLeafNode(processor.getTripletContext(), processor.getSegmentedDataAsList());
      // Same split as handleUnknownChild. A template-type leaf arriving after collection ended is
      // dropped by not adding it anywhere.
      if (!TYPE_IDS_TEMPLATE.contains(typeID)) {
        // Unknown or content node -> add it to the content
        addContent(node);
      } else if (mIsCollectingTemplate) {
        // Structure belongs to the template
        mTemplate.addLast(node);
      }
    }

    /**
     * Runs its body at most once per handler; later calls return early.
     */
    private void finishTemplate() {
      if (!mIsCollectingTemplate) {
        return;
      }

      var template = mTemplate.clone();
      // Replaces any template stored earlier at this depth, so the most recent one at a depth is
      // cloned for output.
      mMapDepthToTemplate.put(mDepth, template);

      // The template for this depth is complete
      mIsCollectingTemplate = false;
    }

    private void addContent(AFPNode node) throws IOException {
      // Content is created lazily and adopts this level's template triplet context. flushContent
      // later re-adapts it to the output parent.
      if (AFPRearrangeWorker.this.mContent == null) {
        AFPRearrangeWorker.this.mContent = new AFPObjectNode();
        // Adding and removing the content makes it adopt the template's triplet context
        mTemplate.addLast(AFPRearrangeWorker.this.mContent);
        mTemplate.removeChild(AFPRearrangeWorker.this.mContent);
      }
      AFPRearrangeWorker.this.mContent.addLast(node);
    }
  }
}
