/*
 * Copies the region of a document covered by a text selection into a new, detached element tree
 * and returns the element list that stands for it. A second entry point copies the image or
 * attachment section under the caret. Text extraction runs in three phases. First, the inner
 * SelectedElementsFinder walks the whole document and records each covered element with its
 * ancestors, the part instance it was met in and whether it is fully covered. Then the extractor
 * walks the root part again, pushes builders only for recorded elements, trims partly covered
 * spans and hands fully covered subtrees to ElementCloner; finally the tree is built, part
 * references are resolved or given fallback content, and findSelectionRoot descends through
 * single-child chains, with the records, saved visitor states and AdditionalResultInfo held in
 * fields that each extraction clears.
 */
package de.dorrevia.mtext.tonic.editor.favourite;

import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.dom.AbstractInlineField;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.InlineField;
import de.dorrevia.mtext.tonic.dom.InlineImage;
import de.dorrevia.mtext.tonic.dom.LeafContentElement;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.ParElement;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.Span.CharPosition;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableChild;
import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.AbstractVisitableParent;
import de.dorrevia.mtext.tonic.dom.element.BuilderOperation.BuilderTree;
import de.dorrevia.mtext.tonic.dom.element.BuilderOperation.ElementBuilderTree;
import de.dorrevia.mtext.tonic.dom.element.DefaultElementList;
import de.dorrevia.mtext.tonic.dom.element.DefaultItemList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementBuilderVisitor;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.element.SingleElementList;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.MetadataProviderContext;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.CountingVisitorSupport;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.ResolvedForEach;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ref.DocumentPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.SectionPartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.DocumentPartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelectorChild;
import de.dorrevia.mtext.tonic.dom.part.selector.SectionPartSelector;
import de.dorrevia.mtext.tonic.dom.style.ContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ColumnProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnsDefinition;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.editor.controller.Controller;
import de.dorrevia.mtext.tonic.editor.controller.ViewFinder;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.builder.Builder;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;
import de.dorrevia.mtext.tonic.view.ParentedView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * The inherited visitor callbacks push one builder per visited element onto mBuilderStack; the
 * overrides below decide, element by element, whether that happens, and set mBuilderAdded to false
 * whenever they push nothing.
 */
public class FavouritesDOMExtractor extends ElementBuilderVisitor {
	/**
	 * Set anew by each extractSelection call; its start and end positions are resolved against
	 * mDocument by both walks.
	 */
	private TextSelection mTextSelection;
	/**
	 * Document the selection belongs to, read by the finder and by the span trimming to resolve
	 * the selection ends.
	 */
	private Document mDocument;
	/** The selected Element and part instance pairs */
	private List<SelectedElementInfo<? extends Element>> mSelectedElements = new ArrayList<SelectedElementInfo<? extends Element>>();
	/** Holds paths to reach back to the right part instance level at the beginning of the cloning phase.  */
	private Map<PartRefVisitorSupportKey, PartRef.VisitorSupport> mPartRefToVisitorSupportMap = new HashMap<PartRefVisitorSupportKey, PartRef.VisitorSupport>();
	/** Information (collection) related to the selected and cloned element list.*/
	private AdditionalResultInfo mAdditionalResultInfo = new AdditionalResultInfo();
    /** The controller for the document to extract.*/
    private Controller mController; 
	
	/**
	 * Keeps the controller for the caret lookups in extractImageSelection. The selection-based
	 * entry point takes the document and the selection as arguments instead.
	 */
	public FavouritesDOMExtractor(Controller controller) {
	    super(true);
	    mController = controller;
	}

	/**
	 * Caret-based extraction, independent of the text-selection phases. When the caret resolves to
	 * an image, the passed image itself is wrapped, neither a copy nor the resolved element. An
	 * attachment section is copied through its builder. Any other element under the caret yields
	 * null.
	 */
	public ElementList extractImageSelection(AbstractImage image) {
	    TreePosition position = mController.getCaretPosition();
	    Element element = position.resolve(mController.getDocument());
	    if (element instanceof AbstractImage) {
	        return new SingleElementList(image);
	    } else if (element instanceof AttachmentSection) {
	        AttachmentSection.Builder attachmentSectionBuilder = AttachmentSection.builder(null).setElement((AttachmentSection) element);
	        List<ParentedView> views = mController.getElementViews(element);
	        // Only when the section is shown by more than one view is the page range of the view
	        // under the caret stored on the copy.
	        if (views.size() > 1) {
	            ParentedView current = mController.getCaretViewPosition().resolve(mController.getDocumentView());
	            String range = ViewFinder.buildPageRange(current);
	            attachmentSectionBuilder.setPageRange(range);
	        }
	        return new SingleElementList(attachmentSectionBuilder.build()); 
	    }
	    return null;
	}
	
	
	/**
	 * Runs the phases in order: collect the selection, walk and build, post-process. The builder
	 * stack is recreated and seeded with a root builder before the walk, so every later builder
	 * hangs below it and the bottom entry ends up holding the whole result tree. Throws
	 * DOMVisitorException from either walk. The returned list holds a single element or the
	 * children of the deepest element that stands for the selection.
	 */
	public ElementList extractSelection(Document document, TextSelection textSelection) throws DOMVisitorException {
	    // The record lists are reused between calls on the same instance, so results of an earlier
	    // extraction are dropped first.
	    cleanup();
		mTextSelection = textSelection;
		mDocument = document;
		Root root = mDocument.getRoot();
		// Must run before the build walk, because every start callback below consults
		// mSelectedElements and mPartRefToVisitorSupportMap.
		collectSelectedElements();
		mBuilderStack = new Stack<BuilderTree>();
		initRoot(root);
		root.getRootPart().accept(this, null);
		BuilderTree builderTree = mBuilderStack.get(0); // now create the Root element from the stack
		// Builds the detached tree from the builder tree; the root has no parent and gets index 0.
		Root resultRoot = (Root) buildElement(builderTree, null, 0);
		// Part references are handled only after the tree is built, because they are resolved
		// inside the result tree.
		handlePartReferences(resultRoot);
		return findSelectionRoot(resultRoot, mTextSelection);
	}
	
	private void collectSelectedElements() throws DOMVisitorException {
		// visits all elements within the root element of the selection and collects them by building a mapping to the part instance they are related to
		SelectedElementsFinder selectedElementsFinder = new SelectedElementsFinder();
		selectedElementsFinder.collectSelectedItems();
	}
	
	private void cleanup() {
	    mSelectedElements.clear();
	    mPartRefToVisitorSupportMap.clear();
	    mAdditionalResultInfo.clear();
	}
	
	private void initRoot(Root root) {
			Builder<Root> builder = root.getBuilder(null).setElement(root);
			builder.setAutoInstantiate(false);
			BuilderTree tree = new ElementBuilderTree(builder);
			mBuilderStack.push(tree);
	}
	
	/**
	 * Post-processes part references in the built tree while the MetadataProviderContext is popped
	 * from the registry. The finally block pushes it back only if one was there, so the registry
	 * ends as it began even when an exception escapes. References queued while building are
	 * resolved first; then every part reference found in the result gets its fallback content.
	 */
	private void handlePartReferences(Root result) {
		// temporarily disable the MetadataProviderContext
		MetadataProviderContext provider =
				(MetadataProviderContext) ContextRegistry.getInstance().pop(
						MetadataProviderContext.class);
		try {
			// first resolve the involved part references
			for (PartRef partRef: mAdditionalResultInfo.getPartRefsToResolve()) {
				try {
					// A failed resolution is only logged as a warning so the remaining references
					// are still processed.
					partRef.resolve();
				} catch (OperationFailedException e) {
					StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
				}
			}
			List<PartRef> partRefs = ElementFinder.getParts(result, false, true);
			// Processed from the last found reference to the first; an OperationFailedException is
			// logged and the loop goes on with the next one.
			for (int i = partRefs.size() - 1; i >= 0; i--) {
				PartRef partRef = partRefs.get(i);
				try {
					partRef.setFallBackContent().execute(result);
				} catch (OperationFailedException e) {
				    StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
				}
			}
		} finally {
			if (provider != null) {
				ContextRegistry.getInstance().push(
						MetadataProviderContext.class, provider);
			}
		}
	}

	private boolean isSelected(Element element) {
		return getSelectedElementInfo(element) != null;
	}

	/**
	 * Looks up the record for an element in the part instance currently being visited: both
	 * instances null, or equal. A linear search over all records, so the cost grows with the
	 * selection. Null means the element was not recorded for this instance, which callers read as
	 * not selected.
	 */
	private SelectedElementInfo getSelectedElementInfo(Element element) {
		for (SelectedElementInfo<? extends Element> selectedElementInfo : mSelectedElements) {
			AbstractPartInstance selectedElementInstance = selectedElementInfo.getInstance();
			Element selectedElement = selectedElementInfo.getElement();
			if (selectedElement.equals(element)
					&& ((selectedElementInstance == null && getCurrentInstance() == null) || (selectedElementInstance != null && selectedElementInstance.equals(getCurrentInstance())))) {
				return selectedElementInfo;
			}
		}
		return null;
	}
	
	/**
	 * Checks an element against an explicit instance instead of the current one. The probe is
	 * created with fullySelected false, which does not matter because SelectedElementInfo equality
	 * ignores that flag.
	 */
	private boolean isSelected(Element element, AbstractPartInstance elementInstance) {
	    return mSelectedElements.contains(new SelectedElementInfo(element, elementInstance, false));
	}


	@Override
	protected boolean abstractElementStart(AbstractElement element) {
		if (!isSelected(element) && !(element instanceof Numbering) && !(element instanceof SpanItem) && !(element instanceof Column)) { // these exceptions support extractSelections
			mBuilderAdded = false;
			return false;
		}
		if (element instanceof PartSelector && !shouldProcessAsWholePart((PartSelector) element)) {
			mBuilderAdded = false;
			return true; // visit children
		}
		// Taken before the superclass pushes, so this is the parent's builder tree.
		BuilderTree parentBuilderTree = mBuilderStack.peek();
		boolean result = super.abstractElementStart(element);
		if (mBuilderAdded) {
		    SelectedElementInfo selectedElementInfo = getSelectedElementInfo(element);
		    if (selectedElementInfo != null && selectedElementInfo.isFullySelected()) {
		        // The top of the stack now holds the builder of this element's copy.
		        mAdditionalResultInfo.addFullySelectedClonedElement((Element) mBuilderStack.peek().getBuilder().getBuiltInstance());
		    }
		    performElementClean(element, parentBuilderTree);
		}
		return result;
	}

    /**
     * A part selector child copied without a part selector builder directly above it loses its
     * selector default setting.
     */
    private void performElementClean(Element element, BuilderTree parentBuilderTree) {
        if (element instanceof PartSelectorChild && 
                !(parentBuilderTree.getBuilder() instanceof PartSelector.Builder)) {
            BuilderTree peek = mBuilderStack.peek();
            ((PartSelectorChild.Builder) peek.getBuilder()).setSelectorDefault(null);
        }
    }
	

	@Override
	protected void abstractElementEnd(AbstractElement element) {
		if (element instanceof PartSelector && !shouldProcessAsWholePart((PartSelector) element)) {
			mBuilderAdded = true;
			return;
		}
		super.abstractElementEnd(element);
	}

	@Override
	protected DOMVisitorResult partRefStart(DOMVisitor visitor, PartRef element, Map userData) throws DOMVisitorException {
		if (!isSelected(element)) {
		    mBuilderAdded = false;
			return DOMVisitorResult.SKIP_CHILDREN; // if the part ref itself is not selected, do nothing
		}
		// Restores the visitor state the finder saved when it entered this reference in this
		// instance, so the build walk continues from the same state.
		PartRef.VisitorSupport visitorSupportBackup = mPartRefToVisitorSupportMap.get(new PartRefVisitorSupportKey(element, getCurrentInstance()));
 		visitor.getPartRefVisitorSupport().restore(visitorSupportBackup);
 		if (isInstanceHidden(element)) {
 		    return cloneWholeElement(element, null);
 		}
		boolean processAsWhole = shouldProcessAsWholePart(element);
		if (processAsWhole) {
			// A fully covered reference is cloned with the state saved by the finder rather than a
			// fresh one.
			return cloneWholeElement(element, visitorSupportBackup);
		}
		if (isLoop(element)) {
			return resolveLoop(visitor, element, userData); 
		}
		DOMVisitorResult result = super.partRefStart(visitor, element, userData);
		if (mBuilderAdded) {
			// The copied reference, not the source one, is queued for handlePartReferences.
			mAdditionalResultInfo.addPartRefToResolve((PartRef) mBuilderStack.peek().getBuilder().getBuiltInstance());
		}
		return result;
	}

	@Override
	protected DOMVisitorResult partStart(DOMVisitor visitor, Part element, Map userData) throws DOMVisitorException {
		if (!isSelected(element)) {
			mBuilderAdded = false;
			return DOMVisitorResult.SKIP_CHILDREN;
		}
		boolean processAsWhole = shouldProcessAsWholePart(element);
		if (processAsWhole || isInstanceHidden(element)) {
			return cloneWholeElement(element, null);
		}
		if (isLoop(element)) {
			return resolveLoop(visitor, element, userData); 
		}
		return super.partStart(visitor, element, userData);
	}

	@Override
	protected DOMVisitorResult partSelectorStart(DOMVisitor visitor, PartSelector element, Map userData) throws DOMVisitorException {
		if (!isSelected(element)) {
			mBuilderAdded = false;
			return DOMVisitorResult.SKIP_CHILDREN;
		}
		boolean processAsWhole = shouldProcessAsWholePart(element);
		if (processAsWhole || isInstanceHidden(element)) {
			return cloneWholeElement(element, null);
		}
		if (isLoop(element)) {
			return resolveLoop(visitor, element, userData); 
		}
		return super.partSelectorStart(visitor, element, userData);
	}

	/**
	 * Expands a looping part into one copy per instance that holds selected content, instead of
	 * copying the loop definition. An instance qualifies when it is visible, chosen in its
	 * selector, belongs to this part and is a child of the current instance; it is copied as soon
	 * as any child of the part is recorded for it. Each copy visits the children with the instance
	 * pushed on the path. The pop and the element end run in finally, so the path and the builder
	 * stack stay balanced when a visit throws.
	 */
	private DOMVisitorResult resolveLoop(DOMVisitor visitor, AbstractPart element, Map userData) throws DOMVisitorException {
		List<AbstractPartInstance> instanceList = element.getPartInstanceIndex().getPartInstanceList(element);
		Iterable<AbstractPartInstance> instances = instanceList;
		AbstractPartInstance currentInstance = getCurrentInstance();
		if (currentInstance != null) {  // limit the instances to the children of the current instance
			ElementList<AbstractPartInstance> children = currentInstance.getChildren();
			// Narrows the candidates inside an enclosing instance: with six instances in the index
			// but two children of the current instance, only those two are iterated.
			if (instanceList.size() > children.size()) {
				instances = children.asList();
			}
		}
		for (AbstractPartInstance instance : instances) {
			if (instance.isVisible() && isSelectedInSelector(instance) && instance.getPart() == element
					&& (currentInstance == null || instance.getParent() == currentInstance)) {
				for (Element child : element.getChildren()) {
					if (isSelected(child, instance)) {
						// Goes through this class's override, so the loop part must itself be
						// recorded as selected to get a builder.
						boolean builderAdded = abstractElementStart(element);
						if (builderAdded) {
							try {
								if (element instanceof PartRef) {
									mAdditionalResultInfo.addPartRefToResolve((PartRef) mBuilderStack.peek().getBuilder().getBuiltInstance());
								}
								getCurrentInstancePath().push(instance);
								visitAbstractPartChildren(visitor, element, userData);
								// The index is the instance's position in the iterated list: the
								// third candidate gives index 2, even when earlier candidates
								// produced no copy.
								performLoopClear(element, ((List) instances).indexOf(instance));
							} finally {
								getCurrentInstancePath().pop();
								abstractElementEnd(element);
							}						
						}
						// One recorded child is enough to copy this instance, so the remaining
						// children are not checked.
						break;
					}
				}
			}
		}
		// Reports no builder to the caller, because every copy was started and ended inside this
		// method and its children have already been visited.
		mBuilderAdded = false;
		return DOMVisitorResult.SKIP_CHILDREN;
	}

	/**
	 * The root part never loops; any other part loops when it has a for-each or a for-each marker.
	 * Static so ElementCloner can call it too.
	 */
	private static boolean isLoop(AbstractPart element) {
		if (element instanceof RootPart) {
			return false;
		}
		return element.getForEach() != null || element.getForEachMarker() != null;
	}

	/**
	 * Finds the part's instance whose parent is the current instance and reports whether it is
	 * invisible. When no such instance exists the part counts as hidden; the root part never does.
	 * Any other part needs a current instance to be set.
	 */
	private boolean isInstanceHidden(AbstractPart part) {
		if (part instanceof RootPart) {
			return false;
		}
		List<AbstractPartInstance> instances = part.getPartInstanceIndex().getPartInstanceList(part);
		for (AbstractPartInstance abstractPartInstance : instances) {
			if (getCurrentInstance().equals(abstractPartInstance.getParent()) && abstractPartInstance.getPart() == part) {
				return !abstractPartInstance.isVisible();
			}
		}
		return true;
	}

	/**
	 * Hands the whole subtree of the element to a new ElementCloner, which appends its builders to
	 * the shared mBuilderStack and reports into mAdditionalResultInfo. Without a saved visitor
	 * support a new CountingVisitorSupport(true) is used. Returns SKIP_CHILDREN with mBuilderAdded
	 * false, since the cloner has already visited the children.
	 */
	private DOMVisitorResult cloneWholeElement(
			Element element, PartRef.VisitorSupport visitorSupportBackup) throws DOMVisitorException {
		ElementCloner cloner = new ElementCloner();
		if (visitorSupportBackup == null) {
			visitorSupportBackup = new CountingVisitorSupport(true);
		}
		cloner.getPartRefVisitorSupport().restore(visitorSupportBackup);
		cloner.getBuilderTree(element, false, false, mBuilderStack, mAdditionalResultInfo);
		mBuilderAdded = false;
		return DOMVisitorResult.SKIP_CHILDREN;
	}

	/**
	 * Turns the builder of a loop copy into a plain part. For-each and marker are cleared, and a
	 * part with a for-each gets a ResolvedForEach holding the source alias, the script object and
	 * the copy's index, for example index 2 for the third candidate instance. Builders that are
	 * not part builders are left untouched.
	 */
	private void performLoopClear(AbstractPart element, int index) {
		BuilderTree peek = mBuilderStack.peek();
		Builder builder = peek.getBuilder();
		if (builder instanceof AbstractPart.Builder) {
		    // ensure that the foreach settings are eliminated 
			if (element.getForEach() != null) {
				((AbstractPart.Builder) builder).setForEach(null).setForEachMarker(null);
				if (element.getForEach() != null) {
					((AbstractPart.Builder) builder).setResolvedForEach((ResolvedForEach) ResolvedForEach.builder().setAlias(
								element.getForEach().getAlias()).setRef(element.getForEach().getScriptObject()).setIndex(index).build());
				}
			} else if (element.getForEachMarker() != null) {
				((AbstractPart.Builder) builder).setForEachMarker(null);
			}
		}
	}

	/**
	 * A part is copied whole only when its record for the current instance is fully covered. The
	 * root part never is, so the build always descends through it.
	 */
	private boolean shouldProcessAsWholePart(AbstractPart element) {
		if (element instanceof RootPart) {
			return false;
		}
		SelectedElementInfo selectedElementInfo = getSelectedElementInfo(element);
		if (selectedElementInfo != null) {
			return selectedElementInfo.isFullySelected();
		}
		return false;
	}

	@Override
	public DOMVisitorResult visitSpanStart(Span element, Map userData) throws DOMVisitorException {
		if (isSelected(element)) {
			TreePosition startPosition = mTextSelection.getStartPosition();
			Element startElement = startPosition.resolve(mDocument);
			TreePosition endPosition = mTextSelection.getEndPosition();
			Element endElement = endPosition.resolve(mDocument);
			// The ends only count when the span is visited in the same part instance as the
			// selection end, so the same span repeated in another instance is handled as a middle
			// span.
			boolean isStartSelectionSpan = startElement instanceof Span && startElement.equals(element) && getCurrentInstance().equals(mTextSelection.getStartPositionInstance());
			boolean isEndSelectionSpan = endElement instanceof Span && endElement.equals(element) && getCurrentInstance().equals(mTextSelection.getEndPositionInstance());

            CharPosition startCharPosition, endCharPosition;
            TreePosition startSplitPosition, endSplitPosition;
			if (isStartSelectionSpan && isEndSelectionSpan) {
				// For example, a span of length 12 selected from 0 to 12 is copied whole, while
				// one selected from 0 to 11 is trimmed.
				if (startPosition.getOffset() == 0
						&& endPosition.getOffset() == element.length(getCurrentInstance())) {
					return cloneWholeElement(element, mPartRefVisitorSupport);
				}
				// Pushes the builder of the span's copy; its items are replaced below.
				contentElementStart(this, element, userData);
				Span.Builder builder = (Span.Builder) mBuilderStack.peek().getBuilder();
				startSplitPosition = checkNonTextItem(startPosition, element, getCurrentInstance(), false);
				startCharPosition = element.getCharPosition(startSplitPosition.getOffset(), startSplitPosition.isInclusive(), getCurrentInstance(), startSplitPosition.getSpanItemId());
				endSplitPosition = checkNonTextItem(endPosition, element, getCurrentInstance(), true);
				endCharPosition = element.getCharPosition(endSplitPosition.getOffset(), endSplitPosition.isInclusive(), getCurrentInstance(), endSplitPosition.getSpanItemId());
				List<SpanItem> spanItems = new ArrayList<SpanItem>();
				if (startCharPosition.getItemIndex() == endCharPosition.getItemIndex()) {
                    // the selection is inside one span item
					SpanItem itemToSplit = element.getItems().get(startCharPosition.getItemIndex());
					// The item is kept whole when the selection covers it from its offset 0 up to
					// its full length.
					if (startCharPosition.getItemOffset() == 0
							&& itemToSplit.length(getCurrentInstance(), ((SpanStyle) element.getStyle()).getLanguage()) == endCharPosition.getItemOffset()) {
						spanItems.add(itemToSplit);
					} else if (itemToSplit instanceof Text) { // add a text when the selection is not on an InlineField
						String text = ((Text) itemToSplit).getText(startCharPosition.getItemOffset());
						// Example: item offsets 3 and 8 keep the 5 characters starting at offset
						// 3. A partly covered non-text item adds nothing here.
						text = text.subSequence(0,  endCharPosition.getItemOffset() - startCharPosition.getItemOffset()).toString();
						spanItems.add((SpanItem) Text.builder((SpanItemParent) builder.getBuiltInstance()).setText(text).build());
					}
					builder.setItems(new DefaultItemList<SpanItem>(spanItems));
					return DOMVisitorResult.SKIP_CHILDREN;
				} else { // the first and the last span items are different 
					// add the first one
					SpanItem startItemToSplit = element.getItems().get(startCharPosition.getItemIndex());
					// First item: kept whole when the start is at its offset 0 and dropped when
					// the start sits at its very end; otherwise only its Text tail is kept, and a
					// non-text item adds nothing.
					if (startCharPosition.getItemOffset() == 0) {
						spanItems.add(startItemToSplit);
					} else if (startItemToSplit.length(getCurrentInstance(), ((SpanStyle) element
							.getStyle()).getLanguage()) != startCharPosition.getItemOffset()) {
						if (startItemToSplit instanceof Text) {
							String text = ((Text) startItemToSplit).getText(startCharPosition.getItemOffset());
							spanItems.add((SpanItem) Text.builder((SpanItemParent) builder.getBuiltInstance()).setText(text).build());
						}
					}
					// Items strictly between the start item and the end item are kept whole.
					for (int i = startCharPosition.getItemIndex() + 1; i < endCharPosition.getItemIndex(); i++) {
						spanItems.add(element.getItems().get(i));
					}
					// add the last one
					SpanItem endItemToSplit = element.getItems().get(endCharPosition.getItemIndex());
					// An end at offset 0 of the last item takes nothing from that item.
					if (endCharPosition.getItemOffset() == 0) {
					} else if (endItemToSplit.length(getCurrentInstance(), ((SpanStyle) element.getStyle()).getLanguage()) == endCharPosition.getItemOffset()) { // add the whole item when the selection covers it completely
						spanItems.add(endItemToSplit);
					} else if (endItemToSplit instanceof Text) { // add a text when the selection is not on an InlineField
						// Head of the last Text item: an item offset of 4 keeps its first 4
						// characters.
						String itemText = ((Text) endItemToSplit).getText();
						spanItems.add((SpanItem) Text.builder((SpanItemParent) builder.getBuiltInstance()).setText(itemText.subSequence(0, endCharPosition.getItemOffset()).toString()).build());
					}
					builder.setItems(new DefaultItemList<SpanItem>(spanItems));
					return DOMVisitorResult.SKIP_CHILDREN;
				} 				
			} else if (isStartSelectionSpan) { // similar to the last if but there are a few things which are different
				// Start-only case: the start item is handled as above, then every following item
				// of the span is kept.
				contentElementStart(this, element, userData);
				Span.Builder builder = (Span.Builder) mBuilderStack.peek().getBuilder();
				startSplitPosition = checkNonTextItem(startPosition, element, getCurrentInstance(), false);
				startCharPosition = element.getCharPosition(startSplitPosition.getOffset(), startSplitPosition.isInclusive(), getCurrentInstance(), startSplitPosition.getSpanItemId());
				List<SpanItem> spanItems = new ArrayList<SpanItem>();
				SpanItem itemToSplit = element.getItems().get(startCharPosition.getItemIndex());
				if (startCharPosition.getItemOffset() == 0) {
					spanItems.add(itemToSplit);
				} else if (itemToSplit.length(getCurrentInstance(), ((SpanStyle) element
						.getStyle()).getLanguage()) != startCharPosition.getItemOffset()) {
					if (itemToSplit instanceof Text) {
						String text = ((Text) itemToSplit).getText(startCharPosition.getItemOffset());
						spanItems.add((SpanItem) Text.builder((SpanItemParent) builder.getBuiltInstance()).setText(text).build());
					}
				}
				for (int i = startCharPosition.getItemIndex() + 1; i < element.getItemCount(); i++) {
					spanItems.add(element.getItems().get(i));
				}
				builder.setItems(new DefaultItemList<SpanItem>(spanItems));
				return DOMVisitorResult.SKIP_CHILDREN;
			} else if (isEndSelectionSpan) { // similar to the last if but there are a few things which are different
				endSplitPosition = checkNonTextItem(endPosition, element, getCurrentInstance(), true);
				endCharPosition = element.getCharPosition(endSplitPosition.getOffset(), endSplitPosition.isInclusive(), getCurrentInstance(), endSplitPosition.getSpanItemId());
				List<SpanItem> spanItems = new ArrayList<SpanItem>();
				// End-only case: every item before the end item is kept whole.
				for (int i = 0; i < endCharPosition.getItemIndex(); i++) {
					spanItems.add(element.getItems().get(i));
				}
				contentElementStart(this, element, userData);
				Span.Builder builder = (Span.Builder) mBuilderStack.peek().getBuilder();
				// add the last one
				SpanItem itemToSplit = element.getItems().get(endCharPosition.getItemIndex());
				// An end at offset 0 drops the end item, except when it is the span's first item
				// and empty; that item is kept.
				if (endCharPosition.getItemOffset() == 0) {
					if (endCharPosition.getItemIndex() == 0 // keep a single empty item
							&& itemToSplit.length(getCurrentInstance(), ((SpanStyle) element.getStyle()).getLanguage()) == 0) {
						spanItems.add(itemToSplit);
					}
				} else if (itemToSplit.length(getCurrentInstance(), ((SpanStyle) element.getStyle()).getLanguage()) == endCharPosition.getItemOffset()) { // add the whole item when the selection covers it completely
					spanItems.add(itemToSplit);
				} else if (itemToSplit instanceof Text) { // add a text when the selection is not on an InlineField
					String itemText = ((Text) itemToSplit).getText();
					spanItems.add((SpanItem) Text.builder((SpanItemParent) builder.getBuiltInstance()).setText(itemText.subSequence(0, endCharPosition.getItemOffset()).toString()).build());
				} 
				builder.setItems(new DefaultItemList<SpanItem>(spanItems));
				return DOMVisitorResult.SKIP_CHILDREN;
			} else {
				// A span recorded between the ends, or only because one of its inline fields holds
				// a selection end, comes here.
				SelectedElementInfo selectedElementInfo = getSelectedElementInfo(element);
				if (selectedElementInfo != null && selectedElementInfo.isFullySelected()) {
					return cloneWholeElement(element, mPartRefVisitorSupport);
				}
				// create the empty span for the selected inline fields
				List<InlineField> inlineFields = getInlineFields(element);
				if (Utils.isNotEmpty(inlineFields)) {
					// The empty span's builder becomes the top of the stack, so the recorded
					// inline fields visited below are built inside it.
					buildEmptySpanForInlineField(element);
					for (InlineField inlineField: inlineFields) {
						SelectedElementInfo inlineFieldInfo = getSelectedElementInfo(inlineField);
						// Only inline fields the finder recorded for the current instance are
						// copied; the span's other items are left out.
						if (inlineFieldInfo != null) {
							inlineField.accept(this, userData);	
						}
						
					}
				}
				return DOMVisitorResult.SKIP_CHILDREN;
			}
		}
		return DOMVisitorResult.SKIP_CHILDREN;

	}
	/**
	 * Collects the span's inline field items in their order; other items are ignored, and a span
	 * without items gives an empty list.
	 */
	private List<InlineField> getInlineFields(Span element) {
		List<InlineField> result = new ArrayList<InlineField>();
		for (Iterator iterator = new DefaultItemList<SpanItem>(element.getItems()).iterator(); iterator.hasNext();) {
			SpanItem spanItem = (SpanItem) iterator.next();
			if (spanItem instanceof InlineField) {
				result.add((InlineField) spanItem);
			}
		}
		return result;
	}
	
	/**
	 * Pushes a builder for the span, created by setElement(element, true) under the current top
	 * builder, and records its copy when the span is fully covered. When shouldBuild declines,
	 * nothing is pushed and mBuilderAdded keeps its value.
	 */
	private void buildEmptySpanForInlineField(Span element) {
		BuilderTree<AbstractElement> parent = mBuilderStack.peek();
		if (shouldBuild(element)) {
			Builder builder = element.getBuilder((ParElement) parent.getBuilder().getBuiltInstance()).setElement(element, true);
			BuilderTree tree = parent.addChild(builder);
			mBuilderStack.push(tree);		
			mBuilderAdded = true;
		}
		SelectedElementInfo selectedElementInfo = getSelectedElementInfo(element);
		if (selectedElementInfo != null && selectedElementInfo.isFullySelected()) {
			mAdditionalResultInfo.addFullySelectedClonedElement((Element) mBuilderStack.peek().getBuilder().getBuiltInstance());
		}
		
	}

	/**
	 * Moves a selection end that falls inside a non-text span item to that item's boundary, so the
	 * item is not split. A start moves to the item's text start position, an end moves past its
	 * length, both as non-inclusive positions. Example: an item beginning at text position 10 with
	 * length 1 and an end inside it gives offset 11. Positions at an item's offset 0, or inside
	 * Text items, are copied unchanged.
	 */
	private TreePosition checkNonTextItem(TreePosition from, Span span, AbstractPartInstance instance, boolean end) {
		CharPosition charPosition = span.getCharPosition(from.getOffset(), from.isInclusive(), instance, from.getSpanItemId());  
		SpanItem spanItem = span.getItems().get(charPosition.getItemIndex());
		if (charPosition.getItemOffset() > 0
				&& !(spanItem instanceof Text)) {
			int offset = span.getItemTextStartPosition(spanItem, instance) + (end ? spanItem.length(instance, ((SpanStyle) span
					.getStyle()).getLanguage()) : 0);
			return new TreePosition(from, offset, false);
		} 
		return new TreePosition(from);
	}

	@Override
	public DOMVisitorResult visitSpanEnd(Span element, DOMVisitorResult currentResult) throws DOMVisitorException {
		if (isSelected(element)) {
			return super.visitSpanEnd(element, currentResult);
		} else {
			return DOMVisitorResult.CONTINUE;
		}
	}

	/**
	 * Dispatches on the parent: span item parents are checked first and take the span item path,
	 * other elements the element path, and any other parent type builds nothing.
	 */
	private void build(BuilderTree builderTree, Object parent, int index) {
		if (parent instanceof SpanItemParent) {
			buildSpanItemParent(builderTree, (SpanItemParent) parent, index);
		} else if (parent instanceof Element) {
			buildElement(builderTree, (Element) parent, index);
		}
	}

	/**
	 * Attaches the copy to its parent at the index, builds its children depth first and only then
	 * calls build on the element itself. A table whose builder tree has children gets its copy's
	 * header and footer lists emptied first. Headers, footers and columns do not advance the
	 * index: for a table with a header, two columns and three rows, the header, both columns and
	 * the first row get index 0, the other rows 1 and 2.
	 */
	private AbstractElement buildElement(BuilderTree builderTree,
			Element parent, int index) {
		Builder<AbstractElement> builder = builderTree.getBuilder();
		if (builder instanceof AbstractElement.Builder) {
			AbstractElement.Builder elementBuilder = (AbstractElement.Builder) builder;
			elementBuilder.setParent(parent, index);
			if (builder instanceof Table.Builder) { // remove the empty head and footer lists
				Iterable<BuilderTree> children = builderTree.children();
				if (children != null && children.iterator().hasNext()) {
					((Table) ((Table.Builder) builder).getBuiltInstance()).getHeaders().getList().clear();
					((Table) ((Table.Builder) builder).getBuiltInstance()).getFooters().getList().clear();
				}
			} 
		}
		int i = 0;
		Iterable<BuilderTree> children = builderTree.children();
		for (BuilderTree kid : children) {
			build(kid, builder.getBuiltInstance(), i);
			// if the index would consider the table headers and footers, the column index may not match some times
			if (!(kid.getBuilder() instanceof TableHeader.Builder) && !(kid.getBuilder() instanceof TableFooter.Builder) && !(kid.getBuilder() instanceof Column.Builder)) {
			   i++; 	
			}
		}
		return (AbstractElement) builder.build();
	}

	/**
	 * Same recursion for span items: parent and index are set on whichever of the span item,
	 * inline image or inline field builders this is. Here only headers and footers are left out of
	 * the index count.
	 */
	private SpanItem buildSpanItemParent(BuilderTree builderTree,
			SpanItemParent parent, int index) {
		Builder<SpanItem> builder = builderTree.getBuilder();
		if (builder instanceof Span.SpanItemBuilder) {
			((Span.SpanItemBuilder) builder).setParent(parent, index);
		} else if (builder instanceof InlineImage.Builder) {
			((InlineImage.Builder) builder).setParent(parent, index);
		} else if (builder instanceof AbstractInlineField.Builder) {
			((AbstractInlineField.Builder) builder).setParent(parent, index);
		}
		int i = 0;
		Iterable<BuilderTree> children = builderTree.children();
		for (BuilderTree kid : children) {
			build(kid, builder.getBuiltInstance(), i);
			if (!(kid.getBuilder() instanceof TableHeader.Builder) && !(kid.getBuilder() instanceof TableFooter.Builder)) { // if the index would consider the table headers and footers, the column index may not count correctly
				i++;
			}
		}
		return (SpanItem) builder.build();
	}
	/**
	 * Part references met during the build walk are tracked with a counting visitor support.
	 */
	protected PartRef.VisitorSupport createPartRefVisitorSupport() {
		return new CountingVisitorSupport();
	}
	
    /**
     * Spans resolve their first child through resolveChildElement; other elements take the first
     * entry of getElementChildren, which skips numberings. The element needs at least one such
     * child, which shouldProcessElement ensures before findSelectionRoot calls this.
     */
    private Element getFirstChild(Element element) {
        if (element instanceof Span) {
            return element.resolveChildElement(0);
        }
        return getElementChildren(element).get(0);
    }
    
    /**
     * Child list used for the descent: a table lists its headers, then its body children, then its
     * footers, skipping null header or footer lists; a container element drops its numberings; any
     * other element returns its own children.
     */
    private ElementList<Element> getElementChildren(Element element) {
        if (element instanceof Table) {
            DefaultElementList<Element> children = new DefaultElementList<Element>();
            ItemList<TableHeader> headers = ((Table) element).getHeaders();
            if (headers != null) {
                children.addAll(headers.asList());
            }
            children.addAll(element.getChildren());
            ItemList<TableFooter> footers = ((Table) element).getFooters();
            if (footers != null) {
                children.addAll(footers.asList());
            }
            return children;
        } else if (element instanceof ContainerElement) {
			// ignore numberings
        	List<Element> filteredChildren = new ArrayList<Element>();
        	ElementList<Element> children = ((ContainerElement) element).getChildren();
        	for (Element child: children) {
				if (child instanceof Numbering) {
            		continue;
            	}
        		filteredChildren.add(child);
			}
        	return new DefaultElementList<Element>(filteredChildren);
        }
        return element.getChildren();
    }
	
    /**
     * Descends from the copied root part, one first child at a time, while shouldProcessElement
     * allows it. The descent stops early at a container holding a numbering that has numbered
     * paragraphs, at a fully covered Par with local style values, at a fully covered Container
     * with at least one locally defined column, and at a fully covered Span. Partly covered
     * content elements are passed through. After the loop, the element itself, its parent or its
     * children become the result.
     */
    private ElementList<Element> findSelectionRoot(Root extractedSelectionRoot, TextSelection textSelection) {
        Element rootPart = extractedSelectionRoot.getRootPart();
        while (shouldProcessElement(rootPart)) {
            rootPart = getFirstChild(rootPart);
            if (rootPart instanceof ContainerElement) {  
            	// before we return the container element check if the list numbering partly selected
            	List<Numbering> numberingChildren = ElementFinder.getNumberingChildren(((ContainerElement) rootPart));
            	for (Numbering numbering: numberingChildren) {
            		List<Par> numberinfPars = ElementFinder.getNumberingParsForNumbering(rootPart, numbering);
            		if (Utils.isNotEmpty(numberinfPars)) {
            			return new SingleElementList<Element>(rootPart);
            		} 
            	}
            }
            // Checked against the recorded copies, because rootPart belongs to the built tree, not
            // the source document.
            if (rootPart instanceof ContentElement && !mAdditionalResultInfo.getFullySelectedClonedElements().contains(rootPart)) {
                // a content element which is not fully selected is not returned as selection root
                continue;
            }
            if (rootPart instanceof ContentElement) {
                Style style = ((ContentElement) rootPart).getStyle();
                if (rootPart instanceof Par) { // a fully selected par with local style properties is returned as selection root
                    if (!style.getLocalPropertyValues().isEmpty()) {
                        return new SingleElementList<Element>(rootPart);
                    }
                } else if (rootPart instanceof Container) {
                    ColumnsDefinition columnsDefinition = (ColumnsDefinition)  ((ContainerStyle) style).getLocalProperty(ColumnProperties.COLUMNS_DEFINITION);
                    if (columnsDefinition != null && columnsDefinition.getColumnsCount() > 0) { // columns have been defined locally
                        return new SingleElementList<Element>(rootPart);
                    }
                } else if (rootPart instanceof Span) {
                    return new SingleElementList<Element>(rootPart);
                }
            }
        }
        // Leaf content, table children, part references, part selectors and wholly selected tables
        // are returned as they are. Anything else returns its children, so for example a part copy
        // holding two elements yields those two.
        if (! (rootPart instanceof LeafContentElement || rootPart instanceof TableChild ||
                rootPart instanceof PartRef || rootPart instanceof PartSelector || (rootPart instanceof Table && Table.isWholeTableSelected(textSelection, mDocument)))) {
        	if (rootPart instanceof InlineField) {
        		// An inline field cannot stand alone, so its parent is returned instead.
        		return new SingleElementList<Element>(rootPart.getParent()); // the parent of an inline field is the selection root
			} else {
				return new DefaultElementList<Element>(rootPart.getChildren().asList());
			}
        	
        }
        return new SingleElementList<Element>(rootPart); // elements of this type must be left in the selection tree
    }
    
    /**
     * Decides whether findSelectionRoot may step into the single child. More than one child, or
     * being a part reference, stops the descent. With exactly one child, parts and part selectors
     * are stepped into unless that child is a loop part copied with several instances. A childless
     * span is stepped into only when its first item is an inline field; anything else stops.
     */
    private boolean shouldProcessElement(Element element) {
        ElementList elementChildren = getElementChildren(element);
        if (elementChildren.size() > 1 || element instanceof PartRef) {
        // if multiple children exists or the element is a PartRef return the element as the selection root 
        	return false;
        } else if (elementChildren.size() == 1) {
            if (element instanceof PartSelector || element instanceof Part) {
                return !mAdditionalResultInfo.getClonedPartsWithMultipleInstaces().contains(elementChildren.get(0));
            }
            return true;
        } else if (element instanceof Span) {
            Span span = (Span) element;
		    // process Spans which start with an InlineField
            return span.getItemCount() > 0 && span.getItems().get(0) instanceof InlineField; 
        } else {
            return false;
        }
    }
	
	/**
	 * First phase: records each covered element with its ancestors, the part instance it was met
	 * in and whether it is fully covered. mSelectionStarted is set where the selection start is
	 * met, mSelectionEnded where the end is met. Reaching the end in a span or cell aborts the
	 * walk, so elements after the selection are not recorded. It also saves the part-reference
	 * visitor state per reference and instance for the build phase.
	 */
	private class SelectedElementsFinder extends DOMVisitorAdapter {
		
		/**
		 * Elements the selection start and end positions resolve to, set before each walk.
		 */
		private Element mFistElement;
		private Element mLastElement;
		private boolean mSelectionStarted = false;
		private boolean mSelectionEnded = false;
		private List<AbstractPartInstance> mSelectedInstances = new ArrayList<AbstractPartInstance>(); 

		public SelectedElementsFinder() {
			super(true, null);
		}
		
		/**
		 * Clears the shared records, resolves both selection ends against the document root and
		 * walks the whole root.
		 */
		private void collectSelectedItems() throws DOMVisitorException {
			FavouritesDOMExtractor.this.mSelectedElements.clear();
			FavouritesDOMExtractor.this.mPartRefToVisitorSupportMap.clear();
			Root root = mDocument.getRoot();
			mFistElement = mTextSelection.getStartPosition().resolve(root);
			mLastElement = mTextSelection.getEndPosition().resolve(root);
			
			root.accept(this, null);
		}
		
        protected PartRef.VisitorSupport createPartRefVisitorSupport() {
            return new CountingVisitorSupport();
        }
		
        @Override
        protected DOMVisitorResult abstractPartStart(DOMVisitor visitor,
                AbstractPart element, Map userData) throws DOMVisitorException {
            if (mSelectionStarted && isInstanceHidden(element)) {
                storeSelectedElements(element, true); 
            }
            return super.abstractPartStart(visitor, element, userData);
        }
        
        /**
         * Same test as the outer isInstanceHidden, applied with this walk's current instance.
         */
        private boolean isInstanceHidden(AbstractPart part) {
            if (part instanceof RootPart) {
                return false;
            }
            List<AbstractPartInstance> instances = part.getPartInstanceIndex().getPartInstanceList(part);
            for (AbstractPartInstance abstractPartInstance : instances) {
                if (getCurrentInstance().equals(abstractPartInstance.getParent()) && abstractPartInstance.getPart() == part) {
                    return !abstractPartInstance.isVisible();
                }
            }
            return true;
        }

        @Override
		public DOMVisitorResult visitCellStart(Cell element, Map userData) throws DOMVisitorException {
			if (mFistElement instanceof Cell) {
				if (Utils.isEmpty(mTextSelection.getSelectedCells(mDocument))) { // abort if no cells are selected
					return DOMVisitorResult.ABORT;
				}
				if (mFistElement.equals(element) && Utils.nullEqual(getCurrentInstance(), mTextSelection.getStartPositionInstance())) {
					mSelectionStarted = true;
				}
				// if they are cell of the table currently processed, handle the selected ones and skip the others
				if (element.getParentTable().equals(((Cell) mFistElement).getParentTable())) {
				    if (!(mSelectionStarted && mTextSelection.getSelectedCells(mDocument).contains(element) && element.getParentTable().equals((((Cell) mFistElement).getParentTable())))) {
						return DOMVisitorResult.SKIP_CHILDREN;
					}
                    storeSelectedElements(element, true);
                    return super.visitCellStart(element, userData);
				}
			}
			return super.visitCellStart(element, userData);
		}
		
		@Override
		public DOMVisitorResult visitCellEnd(Cell element, DOMVisitorResult currentResult) throws DOMVisitorException {
			if (mLastElement.equals(element) && Utils.nullEqual(getCurrentInstance(), mTextSelection.getEndPositionInstance())) {
				mSelectionEnded = true;
				storeSelectedElements(element, true);
				return DOMVisitorResult.ABORT;
			}
			return super.visitCellEnd(element, currentResult);
		}
		
		@Override
		protected DOMVisitorResult partRefStart(DOMVisitor visitor,
				PartRef element, Map userData) throws DOMVisitorException {
			((FavouritesDOMExtractor) FavouritesDOMExtractor.this).mPartRefToVisitorSupportMap.put(new PartRefVisitorSupportKey(element, getCurrentInstance()), visitor.getPartRefVisitorSupport().backup());
			return super.partRefStart(visitor, element, userData);
		}

		@Override
		public DOMVisitorResult visitSpanStart(Span element, Map userData) throws DOMVisitorException {
			boolean isFirstSpan = mFistElement.equals(element) && mTextSelection.getStartPositionInstance().equals(getCurrentInstance());
			boolean isLastSpan = mLastElement.equals(element) && mTextSelection.getEndPositionInstance().equals(getCurrentInstance());
			ItemList<SpanItem> items = element.getItems();
			DOMVisitorResult result = null;
			for (SpanItem spanItem : items) { // first check all InlineFields, or their contents (inline table and inline images)
				if (spanItem instanceof InlineField) {
					TreePosition inlineFieldPosition = new TreePosition((Element) spanItem);
					if (inlineFieldPosition.isInParentTreeOf(mTextSelection.getEndPosition()) || inlineFieldPosition.isInParentTreeOf(mTextSelection.getStartPosition())) {
						storeSelectedElements((Element) spanItem, false); // to ensure that the parent nodes and parts are copied
						result = spanItem.accept(this, userData);
					} else if (mTextSelection.isInside(inlineFieldPosition)) {
						storeSelectedElements((Element) spanItem, true);
					}
				}
			}
			// An abort from walking a field, for example one that holds the selection end, ends
			// the walk before the span itself is recorded.
			if (result == DOMVisitorResult.ABORT) {
				return result;
			}
			if (isFirstSpan || isLastSpan) {
				if (isFirstSpan && isLastSpan) {
					mSelectionStarted = true;
					mSelectionEnded = true;
					// Example: span length 12, start offset 0 and end offset 12 is fully covered;
					// end offset 11 makes it partial.
					storeSelectedElements(element, mTextSelection.getStartPosition().getOffset() == 0 && mTextSelection.getEndPosition().getOffset() == element.length(getCurrentInstance()));
					return DOMVisitorResult.ABORT;
				} else if (isFirstSpan) {
					mSelectionStarted = true;
					storeSelectedElements(element, mTextSelection.getStartPosition().getOffset() == 0);
					return DOMVisitorResult.SKIP_CHILDREN;
				} else if (isLastSpan) {
					mSelectionEnded = true;
					storeSelectedElements(element, mTextSelection.getEndPosition().getOffset() == element.length(getCurrentInstance()));
					return DOMVisitorResult.ABORT;
				}
			} else if (mSelectionStarted) {
				storeSelectedElements(element, true);
			}
			return DOMVisitorResult.SKIP_CHILDREN;
		}
		
		@Override
		protected DOMVisitorResult contentElementStart(DOMVisitor visitor,
				ContentElement element, Map userData) throws DOMVisitorException {
			if (!(element instanceof Span) && !(element instanceof Cell) && element.getChildCount() == 0 && mSelectionStarted) {
				storeSelectedElements(element, true);
				return DOMVisitorResult.SKIP_CHILDREN;
			} else {
				return super.contentElementStart(visitor, element, userData);
			}
		}

		/**
		 * Records the element and then every ancestor up to the root, each with the part instance
		 * it belongs to. For an element already recorded in that instance, a partial record
		 * replaces a full one but never the reverse, so any partial visit wins. The fully flag is
		 * re-evaluated for each parent and, once false, stays false up the chain. The instance
		 * path is a copy, so the walk's own path is untouched.
		 */
		private void storeSelectedElements(Element elementToStore, boolean fullySelected) {
			Element element = elementToStore;
			PartInstancePath instancePath = getCurrentInstancePath().copy();
			while (element != null) {
				AbstractPartInstance current = instancePath.getCurrent();
				SelectedElementInfo selectedElementInfo = new SelectedElementInfo<Element>(element, current, fullySelected);
				SelectedElementInfo storedElementInfo = getStoredElementInfo(element, current);
				if (storedElementInfo == null) {
					mSelectedElements.add(selectedElementInfo);
					if (current != null && !mSelectedInstances.contains(current)) {
						mSelectedInstances.add(current);
					}	
				} else {
					// handle the case when the element is/was not fully selected		
					if (fullySelected == false && storedElementInfo.isFullySelected()) {
						// now the information about the the element needs to get changed
						mSelectedElements.remove(storedElementInfo);
						mSelectedElements.add(selectedElementInfo);
					}
				}
				Element parent = element.getParent();
				// Copied before a possible pop, so isParentFullySelected gets the child's
				// instance.
				PartInstancePath childInstancePath = instancePath.copy();
				if (fullySelected && parent != null) {
					fullySelected = isParentFullySelected(fullySelected,
							element, parent, childInstancePath.getCurrent());	
				}
				element = parent;
				// Stepping up onto a part pops the path, so a part is recorded with the instance
				// that contains it, which is how isInstanceHidden and the build phase look parts
				// up.
				if (element instanceof AbstractPart) {
					instancePath.pop();
				}
			}
		}

		/**
		 * Same lookup as getSelectedElementInfo, but for an explicit instance.
		 */
		private SelectedElementInfo getStoredElementInfo(Element element,
				AbstractPartInstance instance) {
			for (SelectedElementInfo<? extends Element> selectedElementInfo : mSelectedElements) {
				AbstractPartInstance selectedElementInstance = selectedElementInfo.getInstance();
				Element selectedElement = selectedElementInfo.getElement();
				if (selectedElement.equals(element)
						&& ((selectedElementInstance == null && instance == null) 
								|| (selectedElementInstance != null && selectedElementInstance.equals(instance)))) {
					return selectedElementInfo;
				}
			}
			return null;
		}

		/**
		 * Decides whether the parent still counts as fully covered after this child was recorded
		 * fully. Root parents, and part references without dynamic reference, take the child's
		 * flag. Otherwise the parent becomes partial when an earlier sibling or a parallel
		 * instance breaks the run, or when the selection has ended before the parent's last child.
		 * Example: a selection starting at offset 0 of a paragraph's first span leaves the
		 * paragraph full until a later partial record replaces it.
		 */
		public boolean isParentFullySelected(boolean fullySelected, Element element,
				Element parent, AbstractPartInstance elementInstance) {
			if (parent instanceof Root) { // make sure that the root always ends up in the tree 
				return fullySelected;
			}
			if (parent instanceof PartRef) { // check only dynamic references
				if (!((PartRef) parent).hasDynamicReference()) {
					return fullySelected;
				}
			}
			// Siblings are listed as visible in the enclosing instance; a root part instance maps
			// to null.
			ElementList children = getVisibleChildren(parent, elementInstance instanceof RootPartInstance ? null : (AbstractPartInstance) elementInstance.getParent());
			ElementList<AbstractPartInstance> visibleElementInstances = getVisibleElementInstances(element);
			int elementIndex = children.indexOf(element);
			int elementInstanceIndex = 0;
			elementInstanceIndex = visibleElementInstances.indexOf(elementInstance);
			
			if (elementIndex > 0) { // if the element was not the first one, check if its predecessor is/was selected
				int previousSiblingIndex = elementIndex - 1;
				Element previousSibling = null;
				if (!(parent instanceof PartRef) || !((PartRef) parent).hasDynamicReference()) { // implied: not(hasDynamicReference())
					// get the first previous element which is not a numbering
					for (int i = previousSiblingIndex; i >=0 ; i--) {
						previousSibling = (Element) children.get(i);
						if (previousSibling instanceof AbstractPart) {
							List<AbstractPartInstance> previousSiblingInstances= ((AbstractPart) previousSibling).getPartInstanceIndex().getPartInstanceList(ElementFinder.getParentAbstractPart(previousSibling));
							boolean previousSiblingVisible = false;
							for (AbstractPartInstance previousSiblingInstance : previousSiblingInstances) {
								if (previousSiblingInstance.getParent().equals(elementInstance) && previousSiblingInstance.isVisible())  {
									previousSiblingVisible = true;
									break;
								}
							}
							if (!previousSiblingVisible) {
								previousSibling = null;
							} else {
								break;
							}
						} else if (previousSibling instanceof Numbering) {
							previousSibling = null;
									
						} else {
							break;
						}
					}
					// An unrecorded predecessor means the selection began inside this parent.
					if (previousSibling != null && !isSelected(previousSibling, elementInstance)) {
							return false;
					}
					// With several visible instances, an element that is also recorded in the
					// instance just before this one leaves the parent partial.
					if (!(visibleElementInstances.size() <= 1 || elementInstanceIndex <= 0)) {
						// resolve the element's left parallel/dynamic reference sibling
						AbstractPartInstance parallelElementInstance = visibleElementInstances.get(elementInstanceIndex - 1);
						if (isSelected(element, parallelElementInstance)) {  // not fully selected if the left parallel instance is selected
							return false;
						} 
					}
				} else {
					// For a dynamic reference, the direct predecessor must be recorded in the
					// previous parallel instance.
					previousSibling = (Element) children.get(previousSiblingIndex); 
					if (!(visibleElementInstances.size() <= 1 || elementInstanceIndex <= 0)) {
							// resolve the sibling of the element's left parallel dynamic reference 
							AbstractPartInstance previousDynamicPartSiblingInstance = visibleElementInstances.get(elementInstanceIndex - 1);
							if (!isSelected(previousSibling, previousDynamicPartSiblingInstance)) { // the whole group of parallel references should get cloned
								return false;
							}
					}
				}
			} else if (elementIndex == 0 && parent instanceof PartRef 
					&& ((PartRef) parent).hasDynamicReference() 
					&& !(visibleElementInstances.size() <= 1 || elementInstanceIndex <= 0)) { 
				// ensure that all parallel elements are cloned, even if the main instance
				// is not fully selected
				AbstractPartInstance parallelElementInstance = visibleElementInstances.get(elementInstanceIndex - 1);
				if (!isSelected(element, parallelElementInstance)) {  // not fully selected if the left parallel instance is not selected
					return false;
				}
			}
			// After the selection has ended, later siblings are not covered: with three visible
			// children and the element at index 1, 1 < 2 makes the parent partial. The last child
			// also makes it partial when a later parallel instance of it is not recorded.
			if (mSelectionEnded 
					&& (elementIndex < (children.size() - 1)
					        || (elementIndex == (children.size() - 1)
					        		&& (visibleElementInstances.size() > 1 
					                && (elementInstanceIndex < (visibleElementInstances.size() - 1 )) && !isSelected(element, visibleElementInstances.get(elementInstanceIndex + 1)))
					            	))) {
				return false;
			} else {
				return fullySelected;
			}
		}

		/**
		 * Lists the parent's children visible in parentInstance: non-part children always; part
		 * children only when one of their instances has that parent, with null standing for the
		 * root, and is visible and chosen in its selector.
		 */
		private ElementList getVisibleChildren(Element parent,
				AbstractPartInstance parentInstance) {
			DefaultElementList<Element> result = new DefaultElementList<Element>();
			ElementList<Element> children = parent.getChildren();
			for (Element child : children) {
				if (child instanceof AbstractPart) {
					AbstractPart childPart = (AbstractPart) child;
					List<AbstractPartInstance> childPartInstances = childPart.getPartInstanceIndex().getPartInstanceList(ElementFinder.getParentAbstractPart(childPart.getParent()));
					for (AbstractPartInstance childPartInstance : childPartInstances) {
						Element instanceParent = childPartInstance.getParent() instanceof Root ? null : (Element) childPartInstance.getParent();
						if (Utils.nullEqual(instanceParent, parentInstance) 
								&& childPartInstance.isVisible() 
								&& childPartInstance.isSelectedInSelector()) {
							result.add(child);
							break;
						}	
					}
				} else {
					result.add(child);
				}
			}
			return result;
		}

		/**
		 * Lists the visible, selector-chosen instances from the instance index of the part
		 * enclosing the element; for a part element the lookup starts from its parent element.
		 */
		private ElementList<AbstractPartInstance> getVisibleElementInstances(Element element) {
			if (element instanceof AbstractPart) {
				element = element.getParent();
			}
			DefaultElementList<AbstractPartInstance> result = new DefaultElementList<AbstractPartInstance>();
			List<AbstractPartInstance> elementInstances = ((AbstractVisitableParent) element).getPartInstanceIndex().getPartInstanceList(ElementFinder.getParentAbstractPart(element));
			for (AbstractPartInstance elementInstance : elementInstances) {
				if (elementInstance.isSelectedInSelector() 
						&& elementInstance.isVisible()) { 
					result.add(elementInstance);
				}
			}
			return result;
		}
	}
	
	/* =========== classes for internal use */
	
	private class SelectedElementInfo<E extends Element> {

		/**
		 * Instance is null for elements recorded outside any part instance; the lookups treat two
		 * null instances as a match.
		 */
		private E mElement;
		private boolean mFullySelected;
		private AbstractPartInstance mInstance;

		public SelectedElementInfo(E element, AbstractPartInstance instance, boolean fullySelected) {
			mElement = element;
			mInstance = instance;
			mFullySelected = fullySelected;
		}

		public boolean isFullySelected() {
			return mFullySelected;
		}

		public E getElement() {
			return mElement;
		}
		
		public AbstractPartInstance getInstance() {
			return mInstance;
		}

		/**
		 * Hash and equality use the enclosing extractor, the element and the instance but not
		 * mFullySelected, so contains and remove on the record list match a record whatever its
		 * flag.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getEnclosingInstance().hashCode();
			result = prime * result
					+ ((mElement == null) ? 0 : mElement.hashCode());
			result = prime * result
					+ ((mInstance == null) ? 0 : mInstance.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			SelectedElementInfo other = (SelectedElementInfo) obj;
			if (!getEnclosingInstance().equals(other.getEnclosingInstance())) {
				return false;
			}
			if (mElement == null) {
				if (other.mElement != null) {
					return false;
				}
			} else if (!mElement.equals(other.mElement)) {
				return false;
			}
			if (mInstance == null) {
				if (other.mInstance != null) {
					return false;
				}
			} else if (!mInstance.equals(other.mInstance)) {
				return false;
			}
			return true;
		}

		private FavouritesDOMExtractor getEnclosingInstance() {
			return FavouritesDOMExtractor.this;
		}
	}
	
	/**
	 * Map key for a saved part-reference visitor state: equal when reference and instance are
	 * equal, where either may be null, within the same extractor.
	 */
	private class PartRefVisitorSupportKey {
		private PartRef mPartRef;
		private AbstractPartInstance mInstace;
		
		public PartRefVisitorSupportKey(PartRef partRef,
				AbstractPartInstance instance) {
			mPartRef = partRef;
			mInstace = instance;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getEnclosingInstance().hashCode();
			result = prime * result
					+ ((mInstace == null) ? 0 : mInstace.hashCode());
			result = prime * result
					+ ((mPartRef == null) ? 0 : mPartRef.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			PartRefVisitorSupportKey other = (PartRefVisitorSupportKey) obj;
			if (!getEnclosingInstance().equals(other.getEnclosingInstance())) {
				return false;
			}
			if (mInstace == null) {
				if (other.mInstace != null) {
					return false;
				}
			} else if (!mInstace.equals(other.mInstace)) {
				return false;
			}
			if (mPartRef == null) {
				if (other.mPartRef != null) {
					return false;
				}
			} else if (!mPartRef.equals(other.mPartRef)) {
				return false;
			}
			return true;
		}

		private FavouritesDOMExtractor getEnclosingInstance() {
			return FavouritesDOMExtractor.this;
		}
	}
	
	/**
	 * Copies a subtree whole, with no selection checks, reporting into the caller's
	 * AdditionalResultInfo. Section and document part selectors get no builder of their own, and
	 * section and document part references are queued for resolution after building.
	 */
	private static class ElementCloner extends ElementBuilderVisitor {

	    private AdditionalResultInfo mAdditionalResultInfo;
	    
		public void getBuilderTree(Element element, boolean skipParts, boolean empty, Stack<BuilderTree> builderStack, AdditionalResultInfo additionalResultInfo) throws DOMVisitorException {
		    // Stored before the superclass walk because abstractElementStart reads it during that
		    // walk.
		    mAdditionalResultInfo = additionalResultInfo;
			super.getBuilderTree(element, skipParts, empty, builderStack);
		}
		
		@Override
		protected DOMVisitorResult partSelectorStart(DOMVisitor visitor,
				PartSelector element, Map userData) throws DOMVisitorException {
			// Returning CONTINUE without the superclass start leaves these selectors without a
			// builder.
			if (!canAcceptPartSelector(element)) { 
				// skip these selectors because they may refer to parts which don't exist
				return DOMVisitorResult.CONTINUE;	
			}
			return super.partSelectorStart(visitor, element, userData);
		}
		
		public boolean canAcceptPartSelector(PartSelector element) {
			return !(element instanceof SectionPartSelector || element instanceof DocumentPartSelector);
		}
		
		public boolean canAcceptPartRef(PartRef element) {
			return !(element instanceof SectionPartRef || element instanceof DocumentPartRef);
		}
		
		@Override
		protected DOMVisitorResult partSelectorEnd(DOMVisitor visitor,
				PartSelector element, DOMVisitorResult currentResult)
				throws DOMVisitorException {
			// skip section and document selectors
			if (!canAcceptPartSelector(element)) { 
				return DOMVisitorResult.CONTINUE;	
			}
			return super.partSelectorEnd(visitor, element, currentResult);
		}

		@Override
		protected boolean abstractElementStart(AbstractElement element) {
            BuilderTree parentBuilderTree = mBuilderStack.peek();
			boolean builderAdded = super.abstractElementStart(element);
			if (builderAdded) {
				if (element instanceof PartRef && !canAcceptPartRef((PartRef) element)) {
	                mAdditionalResultInfo.addPartRefToResolve((PartRef) mBuilderStack.peek().getBuilder().getBuiltInstance());
				}
                if (element instanceof AbstractPart && FavouritesDOMExtractor.isLoop((AbstractPart) element)) {
    				List<AbstractPartInstance> partInstances = ((AbstractPart) element).getPartInstanceIndex().getPartInstanceList((AbstractPart) element);
    				if (!partInstances.isEmpty() && partInstances.size() > 1) {
    	                BuilderTree peek = mBuilderStack.peek();
    	                Builder builder = peek.getBuilder();
    	                mAdditionalResultInfo.addClonedPartWithMultipleInstances((AbstractPart) builder.getBuiltInstance());
    				}               
			    }
                mAdditionalResultInfo.addFullySelectedClonedElement((Element) mBuilderStack.peek().getBuilder().getBuiltInstance());
			}
            performElementClean((AbstractElement) element, parentBuilderTree, builderAdded);
            return builderAdded;
		}
		
		/**
		 * Same rule as the outer performElementClean, applied only when a builder was pushed for
		 * the element.
		 */
		public void performElementClean(AbstractElement element, BuilderTree parentBuilderTree, boolean builderAdded) {
            if (builderAdded && element instanceof PartSelectorChild && 
                    !(parentBuilderTree.getBuilder() instanceof PartSelector.Builder)) {
                BuilderTree peek = mBuilderStack.peek();
                ((PartSelectorChild.Builder) peek.getBuilder()).setSelectorDefault(null);
            }
        }

        protected PartRef.VisitorSupport createPartRefVisitorSupport() {
		    return new CountingVisitorSupport(true);
		}
	}
	
	/**
	 * Bookkeeping gathered while building and read afterwards. The adds for part references and
	 * multi-instance parts skip entries already present, while fully covered copies are appended
	 * as they come; every lookup relies on the elements' equals through List.contains.
	 */
	private static class AdditionalResultInfo {
	    private List<PartRef> mPartRefsToResolve = new ArrayList<PartRef>();
	    private List<AbstractPart> mClonedPartsWithMultipleInstaces = new ArrayList<AbstractPart>();
	    private List<Element> mFullySelectedClonedElements = new ArrayList<Element>(); 
	    
	    /**
	     * Called at the start of each extraction, so nothing carries over from an earlier one.
	     */
	    public void clear() {
	        mPartRefsToResolve.clear();
	        mClonedPartsWithMultipleInstaces.clear();
	        mFullySelectedClonedElements.clear();
	    }

        public List<PartRef> getPartRefsToResolve() {
            return mPartRefsToResolve;
        }

	    protected void addPartRefToResolve(PartRef partRefToResolve) {
	        if (!mPartRefsToResolve.contains(partRefToResolve)) {
	            mPartRefsToResolve.add(partRefToResolve);
	        }
	    }

        public List<AbstractPart> getClonedPartsWithMultipleInstaces() {
            return mClonedPartsWithMultipleInstaces;
        }

        protected void addClonedPartWithMultipleInstances(AbstractPart clonedPartWithMultipleInstances) {
            if (!mClonedPartsWithMultipleInstaces.contains(clonedPartWithMultipleInstances)) {
                mClonedPartsWithMultipleInstaces.add(clonedPartWithMultipleInstances);
            }
        }

        public List<Element> getFullySelectedClonedElements() {
            return mFullySelectedClonedElements;
        }

        protected void addFullySelectedClonedElement(Element fullySelectedClonedElement) {
            this.mFullySelectedClonedElements.add(fullySelectedClonedElement);
        }
	}
}
