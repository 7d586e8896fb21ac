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
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Streams the input once and rewrites its pages into the document and page group structure of the
 * control file's plan, reusing each input level's template for the output objects.
 */
public class AFPRearrangeWorker {
	private static final int DEPTH_PRINT_FILE = 0;
	private static final int DEPTH_DOCUMENT = 1;
	private static final int DEPTH_OUTER_PAGE_GROUP = 2;
	
	/**
	 * Structured field type IDs that belong to the template of a document or page group.
	 */
	private static final Set<Integer> TYPE_IDS_TEMPLATE = Set.of(
			13871321,
			13889262,
			13869200
	);
	
	private final InputStream mIn;
	private final OutputStream mOut;
	private final AFPRearrangeControlFile mControlFile;
	
	private AFPRearrangePlan mPlan;
	
	/**
	 * The writer instance to write to the output stream. Only useful while {@link #run()} is running.
	 */
	private StructuredFieldWriter mSFWriter;
	
	/**
	 * The write structured field handler instance. Only useful while {@link #run()} is running.
	 */
	private WriteSFHandler mWriteSFHandler;
	
	/**
	 * The write structured field handler instance that ignores document/page group endings.
	 * Only useful while {@link #run()} is running.
	 */
	private WriteSFHandler mWriteSFHandlerIgnoringEnds;
	
	private int mPageNumber;
	
	/**
	 * The parent nodes of the data to output (previous documents, page groups).
	 * The top of the stack is the parent where data (flushed content and new document or page group subtrees) is added to.
	 */
	private Deque<AFPObjectNode> mOutputParentStack;
	
	/**
	 * The nodes of the current page of the data to output.
	 */
	private AFPObjectNode mContent;

	/**
	 * The {@link AFPObjectNode}s representing the document/page group hierarchy in the source document.
	 * The map keys are the depths of the objects; the values are the template nodes.
	 * <p>
	 * The template nodes represent pure Documents and Page Groups without any contents,
	 * but with all other contents expected to be printed before any of their contents
	 * (e.g. MCFs, MMs etc.).
	 * <p>
	 * These nodes will be cloned when a new template is needed.
	 */
	private Map<Integer, AFPObjectNode> mMapDepthToTemplate;
	
	
	public AFPRearrangeWorker(InputStream in, OutputStream out, AFPRearrangeControlFile controlFile) {
		mMapDepthToTemplate = new LinkedHashMap<>();
		
		mIn = in;
		mOut = out;
		mControlFile = controlFile;
	}
	
	
	public void run() throws IOException {
		mPlan = new AFPRearrangePlan(mControlFile);

		
		mPageNumber = 0;
		mOutputParentStack = new ArrayDeque<>();
		mContent = null;
		
		// The writer is also stored in mSFWriter so the handlers and end-writing methods share it;
		// try-with-resources closes it once processing finishes or fails.
		try (StructuredFieldWriter sfWriter = mSFWriter = new StructuredFieldWriter(mOut)) {
			try {
				mWriteSFHandler = new WriteSFHandler(mSFWriter);
				// Suppresses the same two type IDs that writeEndDocumentOrPageGroup writes, so a
				// template's own ends aren't copied when its begin is written.
				mWriteSFHandlerIgnoringEnds = new WriteSFHandler(mSFWriter,
						Set.of(13871528, 13871533));
				
				AFPProcessor processor = AFPBoxObjectLayer.newAFPProcessor(mIn);
				processor.processAll(new RearrangeSFHandler(DEPTH_PRINT_FILE, true));
				
				if(mContent != null)
					flushContent();
				
				// Only checked after the whole input is read; the opposite case fails early in
				// handlePage.
				if(mPageNumber < mPlan.mNumPages)
					throw new AFPDataException("The input document contains less pages than defined in the control file.");
			}
			finally {
				mWriteSFHandler = null;
			}
		}
	}
	
	
	private static void adaptToParent(AFPObjectNode node, AFPObjectNode parent) throws IOException {
		if(parent != null) {
			// Add the node to the parent so that it inherits the parent's triplet context.
			parent.addLast(node);
			// Remove it again; only the adapted triplet context is needed.
			parent.removeChild(node);
		}
		else
			// The data are printed in the tree root, thus needs to have an empty triplet context
			node.adaptToParentTripletContext(new TripletContext());
	}

	private void flushContent() throws IOException {
		// With an empty stack peek returns null, so the content is written at the tree root.
		adaptToParent(mContent, mOutputParentStack.peek());
		
		AFPBoxDOMLayer.newProcessor(mContent).processAll(mWriteSFHandler);
		
		mContent = null;
	}

	private void writeBeginsBeforeCurrentPage() throws IOException {
		List<AFPRearrangeControlFile.AFPRearrangeDocumentOrPageGroup> beginningObjects =
				mPlan.mMapPageToBeginningObjects.getOrDefault(mPageNumber, Collections.emptyList());
		
		for (AFPRearrangeControlFile.AFPRearrangeDocumentOrPageGroup documentOrPageGroup : beginningObjects) {
			writeBeginDocumentOrPageGroup(documentOrPageGroup);
		}
	}

	private void writeBeginDocumentOrPageGroup(AFPRearrangeControlFile.AFPRearrangeDocumentOrPageGroup documentOrPageGroup) throws IOException {
		String resolvedName = mPlan.mResolvedNames.get(documentOrPageGroup);
		
		// The output depth follows the number of open output objects: an empty stack gives 1
		// (document), one open parent gives 2 (outer page group), two give 3.
		int objectOutputDepth = DEPTH_DOCUMENT + mOutputParentStack.size();
		AFPObjectNode objectToWrite = mMapDepthToTemplate.get(objectOutputDepth);
		if(objectToWrite != null) {
			// A template from the input at this depth is reused with only its name replaced.
			objectToWrite = objectToWrite.clone();
			objectToWrite.setName(resolvedName);
		}
		else {
			TripletContext parentTripletContext = new TripletContext();
			objectToWrite = new AFPObjectNode(parentTripletContext);
			
			// Create a new document/page group
			if(documentOrPageGroup instanceof AFPRearrangeControlFile.AFPRearrangeDocument)
				objectToWrite.setBegin(new AFPLeafNode(
						new BeginDocument(resolvedName).toRawStructuredField(parentTripletContext)));
			else if(documentOrPageGroup instanceof AFPRearrangeControlFile.AFPRearrangePageGroup)
				objectToWrite.setBegin(new AFPLeafNode(
						new BeginNamedPageGroup(resolvedName).toRawStructuredField(parentTripletContext)));
			else
				throw new IllegalStateException("This shouldn't happen.");
			
			// Add the object to the output tree
			adaptToParent(objectToWrite, mOutputParentStack.peek());
			
			// Later objects at the same output depth clone this generated begin instead of
			// building a new one.
			mMapDepthToTemplate.put(objectOutputDepth, objectToWrite);
		}
		
		// Pushed before writing so nested begins see a deeper depth; writeEndDocumentOrPageGroup
		// pops it again.
		mOutputParentStack.push(objectToWrite);
		
		// Ends are left out here because they're written after the object's last page by
		// writeEndsAfterCurrentPage.
		AFPBoxDOMLayer.newProcessor(objectToWrite).processAll(mWriteSFHandlerIgnoringEnds);
	}

	private void writeEndsAfterCurrentPage() throws IOException {
		List<AFPRearrangeControlFile.AFPRearrangeDocumentOrPageGroup> endingObjects =
				mPlan.mMapPageToEndingObjects.getOrDefault(mPageNumber, Collections.emptyList());
		
		for (AFPRearrangeControlFile.AFPRearrangeDocumentOrPageGroup documentOrPageGroup : endingObjects) {
			writeEndDocumentOrPageGroup(documentOrPageGroup);
		}
	}

	private void writeEndDocumentOrPageGroup(AFPRearrangeControlFile.AFPRearrangeDocumentOrPageGroup documentOrPageGroup) throws IOException {
		// Each entry pops one parent, so ends must pair with earlier begins; popping an empty
		// ArrayDeque throws NoSuchElementException.
		if(documentOrPageGroup instanceof AFPRearrangeControlFile.AFPRearrangeDocument)
			mSFWriter.write(new StructuredField(13871528));
		else if(documentOrPageGroup instanceof AFPRearrangeControlFile.AFPRearrangePageGroup)
			mSFWriter.write(new StructuredField(13871533));
		else
			throw new IllegalStateException("This shouldn't happen.");
		
		mOutputParentStack.pop();
	}


	private final class RearrangeSFHandler extends ObjectSFHandler {
		private int mDepth;
		private boolean mIsCollectingTemplate;
		private AFPObjectNode mTemplate;
		
		
		public RearrangeSFHandler(int depth, boolean addRootLayer) {
			mDepth = depth;
			
			// documents and page groups collect their template
			mIsCollectingTemplate = depth >= DEPTH_DOCUMENT;
			
			// Starts without a begin; onInitialBegin sets one only at document depth or deeper.
			mTemplate = new AFPObjectNode();
			// this flag is important for the handling of the top nesting level
			mInitialBeginAlreadyEntered = addRootLayer;
		}
		
		
		@Override
		protected void onInitialBegin(int typeID, AFPProcessor processor) throws IOException {
			// The print-file level collects no template, so its begin isn't kept.
			if(!mIsCollectingTemplate)
				return;
			
			mTemplate.adaptToParentTripletContext(processor.getTripletContext());
			
			AFPLeafNode beginNode = new AFPLeafNode(processor.getTripletContext(), processor.getSegmentedDataAsList());
			mTemplate.setBegin(beginNode);
		}
		
		@Override
		protected void onBeginChild(int typeID, AFPProcessor processor) throws IOException {
			if(typeID == 13871269) {
				// A nested print file restarts at print-file depth, so it collects no template of
				// its own.
				processor.processObject(new RearrangeSFHandler(DEPTH_PRINT_FILE, false));
			}
			else if(typeID == 13871302) {
				// don't resolve resource groups
				processor.processObject(mWriteSFHandler);
			}
			else if(typeID == 13871272 ||
					typeID == 13871277) {
				// The template ends at the first child document, page group or page; template-type
				// fields after that aren't collected.
				finishTemplate();

				// depth of the object in the output object tree (resembling the one of input object tree)
				int childDepth =
						typeID == 13871272 ? DEPTH_DOCUMENT : Math.max(DEPTH_OUTER_PAGE_GROUP, mDepth + 1);
				processor.processObject(new RearrangeSFHandler(childDepth, false));
			}
			else if(typeID == 13871279) {
				handlePage(processor);
			}
			else
				handleUnknownChild(typeID, processor);
		}
		
		



		private void handlePage(AFPProcessor processor) throws IOException {
			finishTemplate();
			
			// Pages are counted from 1, so the first page is compared as 1 against the plan.
			mPageNumber++;
			
			if(mPageNumber > mPlan.mNumPages)
				throw new AFPDataException("The input document contains more pages than defined in the control file.");
			
			// Order matters: begins for this page open new parents, the page is written under the
			// current top, then ends close parents.
			writeBeginsBeforeCurrentPage();

			AFPObjectNode page = AFPBoxDOMLayer.buildDOM(processor);
			addContent(page);
			
			flushContent();
			
			writeEndsAfterCurrentPage();
		}

		private void handleUnknownChild(int typeID, AFPProcessor processor) throws IOException {
			// Objects that aren't template objects become content; template objects are collected or skipped.
			
			if(!TYPE_IDS_TEMPLATE.contains(typeID)) {
				AFPObjectNode child = AFPBoxDOMLayer.buildDOM(processor);
				addContent(child);
			}
			else if(mIsCollectingTemplate) {
				// Collect template objects
				AFPObjectNode child = AFPBoxDOMLayer.buildDOM(processor);
				mTemplate.addLast(child);
			}
			else
				// skip remaining objects
				processor.processObject(DiscardSFHandler.INSTANCE);
		}
		
		@Override
		protected void onLeafNode(int typeID, AFPProcessor processor) throws IOException {
			AFPLeafNode node =
					new AFPLeafNode(processor.getTripletContext(), processor.getSegmentedDataAsList());
			
			// Template-type leaves outside template collection are dropped.
			if(!TYPE_IDS_TEMPLATE.contains(typeID))
				// Object belongs to the content
				addContent(node);
			else if(mIsCollectingTemplate)
				// Object belongs to the template
				mTemplate.addLast(node);
		}
		
		

		private void finishTemplate() {
			if(!mIsCollectingTemplate)
				return;

			AFPObjectNode template = mTemplate.clone();
			// Stored under this handler's input depth; a later object at the same depth replaces
			// it.
			mMapDepthToTemplate.put(mDepth, template);
			
			// Only the first call stores the template; later calls return early.
			mIsCollectingTemplate = false;
		}
		
		private void addContent(AFPNode node) throws IOException {
			if(mContent == null) {
				mContent = new AFPObjectNode();
				
				// Add the content object temporarily to the template to inherit a correctly
				// initialized triplet context that is modified by the template nodes before the content.
				// Remove the content object from the template afterwards for correct functioning
				// in flushContent().
				mTemplate.addLast(mContent);
				mTemplate.removeChild(mContent);
			}
			
			mContent.addLast(node);
		}
	}
}
