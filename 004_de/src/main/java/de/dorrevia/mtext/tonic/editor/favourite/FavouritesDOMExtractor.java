/*
 * Copies the part of a document covered by a TextSelection into a new, pruned DOM and returns the
 * elements that stand for that copy. Image and attachment selections take a separate, simpler
 * path. extractSelection runs two passes over the same document. First, the inner
 * SelectedElementsFinder records every touched element with its part instance and whether it is
 * wholly covered, and saves the PartRef visitor state at each PartRef. Then this visitor walks the
 * root part again, restoring that state, pushing builders only for recorded elements, cutting
 * Spans at the selection edges and handing wholly covered parts to ElementCloner. The builder tree
 * is then built, its PartRefs are resolved and given fallback content, and findSelectionRoot walks
 * down single-child chains to pick the returned list.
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
import de.dorrevia.mtext.tonic.dom.element.BuilderOperation;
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
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Extends ElementBuilderVisitor so that the inherited builder stack, mBuilderAdded flag and
 * instance path are reused. The overrides decide per element whether the base handling runs at
 * all, runs per loop instance, or is replaced by a whole clone.
 */
public class FavouritesDOMExtractor extends ElementBuilderVisitor {

    /**
     * Selection being extracted. Set by extractSelection and read by both passes to locate the
     * start and end positions and the part instances they belong to.
     */
    private TextSelection mTextSelection;
    /**
     * Source document of the current extraction; the positions of mTextSelection are resolved
     * against it, never against the copy.
     */
    private Document mDocument;

    /**
     * Every element the finder pass touched, paired with the part instance it was seen in, so a
     * looped element can be selected in one instance and not in another. Looked up by linear scan.
     * An element is stored at most once per instance, and a partial entry replaces a full one.
     */
    private List<SelectedElementInfo<? extends Element>> mSelectedElements = new ArrayList<>();

    /**
     * Backups of the PartRef visitor support taken by the finder at each PartRef and instance.
     * partRefStart restores them so the build pass resumes with the same counting state even
     * though it skips unselected content.
     */
    private Map<PartRefVisitorSupportKey, PartRef.VisitorSupport> mPartRefToVisitorSupportMap = new HashMap<>();

    //Information from the DOM processing that is reported back to the FavouritesDOMExtractor.extractSelection
    private AdditionalResultInfo mAdditionalResultInfo = new AdditionalResultInfo();

    /**
     * Read only by extractImageSelection for the caret position, the element views and the
     * document view; extractSelection gets its document and selection as arguments.
     */
    private Controller mController;

    public FavouritesDOMExtractor(Controller controller) {
        super(true);
        mController = controller;
    }

    /**
     * Builds the result for an image selection from the element at the controller's caret instead
     * of from a TextSelection. A caret on an AbstractImage yields the given image alone. A caret
     * on an AttachmentSection yields a copy of that section. Any other caret element leaves the
     * result null.
     */
    public ElementList extractImageSelection(AbstractImage selectedImage) {
        ElementList result = null;
        TreePosition controllerCaretPosition = mController.getCaretPosition();

        Element caretPositionElement = controllerCaretPosition.resolve(mController.getDocument());

        if (caretPositionElement instanceof AbstractImage) {
            //if the current caret positon element is a AbstractImage, just build the selectionImage ElementList
            result = new  SingleElementList<>(selectedImage);
        } else if (caretPositionElement instanceof AttachmentSection) {
            // The builder is seeded from the section at the caret, not from selectedImage, so the
            // attachment section is exported as a whole.
            AttachmentSection.Builder attachmentSectionBuider = AttachmentSection.builder(null).setElement((AttachmentSection) caretPositionElement);

            //The selected image is considered an Attachment
            List<ParentedView> elementViews = (List<ParentedView>) mController.getElementViews(caretPositionElement);
            // Only a section laid out over several views gets a page range; with one view
            // setPageRange is not called.
            if (elementViews.size() > 1) {
                //if there are many views for the AttachmentSection, then calculate the page range
                ParentedView currentView = mController.getCaretViewPosition().resolve(mController.getDocumentView());

                String pageRange = ViewFinder.buildPageRange(currentView);
                attachmentSectionBuider.setPageRange(pageRange);
            }
            //create the result ElementList from the builder
            result = new SingleElementList<>((Element) attachmentSectionBuider.build());
        }

        return result;
    }


    /**
     * Entry point for text selections. It resets shared state, runs the finder pass, then replays
     * the root part through this visitor to build a pruned copy. The order matters: the builder
     * overrides consult mSelectedElements and mPartRefToVisitorSupportMap, which
     * collectSelectedElements fills. findSelectionRoot reads mAdditionalResultInfo, which the
     * build pass fills.
     */
    public ElementList extractSelection(Document document, TextSelection textSelection) throws DOMVisitorException {
        // Clearing first lets one extractor serve many calls; without it, entries from an earlier
        // selection would be treated as selected in this one.
        cleanup();
        mTextSelection = textSelection;
        mDocument = document;

        Root root = mDocument.getRoot();

        // Must run after mTextSelection and mDocument are set, since the finder resolves both
        // selection boundaries against mDocument.
        collectSelectedElements();

        //create clone of the document that only contains the selected elements
        mBuilderStack = new Stack<>();
        // A fresh builder stack is used per call. initRoot puts the Root builder at its bottom, so
        // every builder pushed during the visit becomes a descendant of it.
        initRoot(root);

        //The visitor uses the BuilderVisitor logic to build the cloned document
        root.getRootPart().accept(this, null);

        // Index 0 is the Root tree pushed by initRoot, which holds everything the visit added
        // beneath it.
        BuilderOperation.BuilderTree builderTree = mBuilderStack.get(0);
        // Builds from the root down with no parent and child index 0; buildElement gives each
        // child its parent before building it.
        Root clonedSelectionDOMRoot = (Root) buildElement(builderTree, null, 0);

        // Works on the built copy, so the PartRefs it resolves are the cloned ones registered
        // during the visit, not those of the source document.
        handlePartReferences(clonedSelectionDOMRoot);

        // Chooses which elements of the copy are returned; the selection is passed on only for the
        // whole-table check.
        return findSelectionRoot(clonedSelectionDOMRoot, mTextSelection);
    }

    /**
     * The finder is an inner class and writes straight into mSelectedElements and
     * mPartRefToVisitorSupportMap, so nothing is returned here.
     */
    private void collectSelectedElements() throws DOMVisitorException {
        SelectedElementsFinder selectedElementsFinder = new SelectedElementsFinder();
        selectedElementsFinder.collectSelectedItems();
    }

    /**
     * Resets the three per-call collections; mTextSelection and mDocument are simply overwritten
     * by extractSelection.
     */
    private void cleanup() {
        mSelectedElements.clear();
        mPartRefToVisitorSupportMap.clear();
        mAdditionalResultInfo.clear();
    }

    /**
     * Creates the Root builder from the source root with auto-instantiation switched off and
     * pushes it as the first tree node of the stack.
     */
    private void initRoot(Root root) {

        Builder builder = root.getBuilder(null).setElement(root).setAutoInstantiate(false);

        BuilderOperation.BuilderTree treeNode = new BuilderOperation.ElementBuilderTree(builder);
        mBuilderStack.push(treeNode);
    }

    /**
     * Resolves the cloned PartRefs and fills in their fallback content while any
     * MetadataProviderContext in the ContextRegistry is taken off. The finally block pushes the
     * context back only if one was popped, so the registry is restored even when a step throws.
     */
    private void handlePartReferences(Root root) {
        MetadataProviderContext metadataProviderContext = ContextRegistry.getInstance().pop(MetadataProviderContext.class);
        try {
            //resolve the live (dynamic reference PartRefs)
            for (PartRef partRef : mAdditionalResultInfo.getPartRefsToResolve()) {
                try {
                    partRef.resolve();
                } catch (OperationFailedException e) {
                    StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
                }
            }

            //set the fallback content of all dynamic reference PartRefs
            List<PartRef> dynamicReferencePartRefs = (List<PartRef>) ElementFinder.getParts(root, false, true);
            // Walks the list ElementFinder returns from last to first. A failed fallback step is
            // logged and skipped, like a failed resolve above.
            for (int i = dynamicReferencePartRefs.size() - 1; i >= 0; i--) {
                PartRef partRef = dynamicReferencePartRefs.get(i);
                try {
                    //this will also perform the resolving
                    partRef.setFallBackContent().execute(root);

                } catch (OperationFailedException e) {
                    StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
                }
            }
        } finally {
            if (metadataProviderContext != null) {
                ContextRegistry.getInstance().push(MetadataProviderContext.class, metadataProviderContext);
            }
        }
    }

    /**
     * True when the element is recorded for the part instance the visitor is currently in; the
     * fully-selected flag plays no role.
     */
    private boolean isSelected(Element element) {
        boolean result = getSelectedElementInfo(element) != null;
        return result;
    }

    /**
     * Linear search of mSelectedElements for an entry with an equal element and an instance equal
     * to getCurrentInstance(), where two null instances also match. Returns null if the element
     * was not seen in this instance. For example, a looped paragraph selected only in its second
     * instance is not found while the visitor is in the first.
     */
    private SelectedElementInfo getSelectedElementInfo(Element element) {
        SelectedElementInfo result = null;
        Iterator<SelectedElementInfo<? extends Element>> selectedElementsIter = mSelectedElements.iterator();

        while (selectedElementsIter.hasNext()) {
            SelectedElementInfo<? extends Element> selectedElementInfo = selectedElementsIter.next();
            AbstractPartInstance instacne = selectedElementInfo.getInstance();
            Element selectedElement = selectedElementInfo.getElement();

            if (selectedElement.equals(element)) {
                // Outside any part instance, a match needs both sides null; otherwise the stored
                // instance decides via equals.
                if ((instacne == null && getCurrentInstance() == null) || (instacne != null && instacne.equals(getCurrentInstance()))) {
                    result = selectedElementInfo;
                    break;
                }
            }

        }

        return result;
    }

    /**
     * Checks a given instance instead of the current one. It relies on SelectedElementInfo.equals,
     * which compares element and instance but not the fully-selected flag.
     */
    private boolean isSelected(Element element, AbstractPartInstance instance) {
        boolean result = mSelectedElements.contains(new SelectedElementInfo(element, instance, false));
        return result;
    }

    /**
     * Gatekeeper for every AbstractElement the build pass reaches. Unrecorded elements get no
     * builder. A PartSelector that is not wholly selected passes through without a builder of its
     * own while its children are still visited. Numbering, SpanItem and Column elements are let
     * through even when unrecorded.
     */
    @Override
    protected boolean abstractElementStart(AbstractElement abstractElement) {

        //Only content is cloned, if no numbering or column is selected, assume that
        //it is part of the selection when it is a child of a selected element.
        if (!isSelected(abstractElement) && !(abstractElement instanceof Numbering) && !(abstractElement instanceof SpanItem) && !(abstractElement instanceof Column)) {
            // mBuilderAdded false tells the base class that nothing was pushed for this element,
            // and returning false stops the descent into it.
            mBuilderAdded = false;
            return false;
        } else if (abstractElement instanceof PartSelector) {
            PartSelector partSelectir = (PartSelector) abstractElement;
            // Returning true without a builder lets the selected children attach to the enclosing
            // builder instead of to a copy of the selector.
            if (shouldProcessAsWholePart(partSelectir) == false) {
                mBuilderAdded = false;
                return true;
            }
        }

        //The default implementation will be called if the element must be processed.
        BuilderOperation.BuilderTree parentBuilderTree = mBuilderStack.peek();

        // parentBuilderTree was read before this call pushes the new builder, so it is the tree
        // the copy will hang under.
        boolean result = super.abstractElementStart(abstractElement);

        // Only when a builder was pushed is the top of the stack this element's copy. Wholly
        // selected copies are recorded so findSelectionRoot can inspect their styles later.
        if (mBuilderAdded) {
            SelectedElementInfo selectedElementInfo = getSelectedElementInfo(abstractElement);

            if (selectedElementInfo != null && selectedElementInfo.isFullySelected()) {
                mAdditionalResultInfo.addFullySelectedClonedElement((Element) mBuilderStack.peek().getBuilder().getBuiltInstance());
            }
            // Cleans the copy only after it exists, using the parent tree captured before the
            // push.
            performElementClean(abstractElement, parentBuilderTree);
        }


        return result;
    }

    /**
     * Works on the builder at the top of the stack, which is this element's copy because
     * abstractElementStart calls it only after a builder was added. Copies whose parent builder is
     * a PartSelector builder keep their selector default.
     */
    private void performElementClean(Element element, BuilderOperation.BuilderTree parentBuilderTree) {

        if (element instanceof PartSelectorChild && !(parentBuilderTree.getBuilder() instanceof PartSelector.Builder)) {
            //Remove the appliesToSelector hint as there is not PartSelector available
            BuilderOperation.BuilderTree currentBuilderTree = mBuilderStack.peek();
            PartSelectorChild.Builder builder = (PartSelectorChild.Builder) currentBuilderTree.getBuilder();
            builder.setSelectorDefault(null);
        }

    }

    /**
     * Mirrors the PartSelector branch of abstractElementStart. For a selector that passed through
     * without a builder, the base end handling is skipped and mBuilderAdded is set to true.
     */
    @Override
    protected void abstractElementEnd(AbstractElement element) {
        if (element instanceof PartSelector) {
            PartSelector partSelectir = (PartSelector) element;
            if (shouldProcessAsWholePart(partSelectir) == false) {
                //do not build a PartSelector when it is not selected as whole
                mBuilderAdded = true;
                return;
            }
        }

        super.abstractElementEnd(element);
    }

    /**
     * Handles a PartRef in the build pass. Unrecorded ones are skipped, then the visitor support
     * saved by the finder for this PartRef and instance is restored before choosing how to copy.
     * Hidden instances and wholly selected PartRefs are cloned whole, and loops are expanded per
     * instance. Other PartRefs are visited normally, with the copy queued for resolution.
     */
    @Override
    protected DOMVisitorResult partRefStart(DOMVisitor visitor, PartRef element, Map userData) throws DOMVisitorException {
        if (!isSelected(element)) {
            mBuilderAdded = false;
            return DOMVisitorResult.SKIP_CHILDREN;
        }

        PartRef.VisitorSupport partRefSupport = mPartRefToVisitorSupportMap.get(new PartRefVisitorSupportKey(element, getCurrentInstance()));
        // Restoring here keeps the counting state in step with the finder pass, which saw every
        // element while this pass skips most of them.
        visitor.getPartRefVisitorSupport().restore(partRefSupport);

        if (isInstanceHidden(element)) {
            // A hidden instance is cloned with a fresh CountingVisitorSupport instead of the
            // restored one, because cloneWholeElement substitutes one for null.
            return cloneWholeElement(element, null);
        } else {
            boolean processAsWhole = shouldProcessAsWholePart(element);
            if (processAsWhole) {
                return cloneWholeElement(element, partRefSupport);
            } else {
                if (isLoop(element)) {
                    return resolveLoop(visitor, element, userData);
                } else {
                    //This will also process the children, depending if a element within the PartRef is selected
                    DOMVisitorResult result = super.partRefStart(visitor, element, userData);

                    // Only when super pushed a builder is the top of the stack this PartRef's
                    // copy; it is queued so handlePartReferences resolves it after the build.
                    if (mBuilderAdded) {
                        //register that the PartRef must be resolved
                        mAdditionalResultInfo.addPartRefToResolve((PartRef) mBuilderStack.peek().getBuilder().getBuiltInstance());
                    }

                    return result;
                }
            }
        }
    }

    /**
     * Same decision as partRefStart without the visitor-support restore. It skips unrecorded
     * parts, clones whole ones or hidden ones, expands loops, and otherwise descends via the base
     * class.
     */
    @Override
    protected DOMVisitorResult partStart(DOMVisitor visitor, Part part, Map userData) throws DOMVisitorException {
        if (!isSelected(part)) {
            mBuilderAdded = false;
            return DOMVisitorResult.SKIP_CHILDREN;
        }

        boolean processAsWhole = shouldProcessAsWholePart(part);

        // shouldProcessAsWholePart and isInstanceHidden both return false for a RootPart, so the
        // root part is never cloned whole here.
        if (processAsWhole || isInstanceHidden(part)) {
            return cloneWholeElement(part, null);
        } else if (isLoop(part)) {
            return resolveLoop(visitor, part, userData);
        } else {
            return super.partStart(visitor, part, userData);
        }
    }

    /**
     * PartSelector counterpart of partStart, with the same checks in the same order.
     */
    @Override
    protected DOMVisitorResult partSelectorStart(DOMVisitor visitor, PartSelector partSelector, Map userData) throws DOMVisitorException {
        if (!isSelected(partSelector)) {
            //TODO check current instance
            mBuilderAdded = false;
            return DOMVisitorResult.SKIP_CHILDREN;
        }

        boolean processAsWhole = shouldProcessAsWholePart(partSelector);

        if (processAsWhole || isInstanceHidden(partSelector)) {
            return cloneWholeElement(partSelector, null);
        } else if (isLoop(partSelector)) {
            return resolveLoop(visitor, partSelector, userData);
        } else {
            return super.partSelectorStart(visitor, partSelector, userData);
        }


    }


    /**
     * Expands a looping part by emitting one copy per selected instance instead of one copy of the
     * loop. Each copy goes through this sequence: pushed via abstractElementStart, visited with
     * its instance on the instance path, turned into a resolved forEach, then closed. The copies
     * therefore sit side by side under the current parent builder.
     */
    private DOMVisitorResult resolveLoop(DOMVisitor visitor, AbstractPart part, Map userData) throws DOMVisitorException {

        //add the same part visitor several times - one for each selected instance
        List<AbstractPartInstance> instanceList = part.getPartInstanceIndex().getPartInstanceList(part);

        // Starts from every instance of the part. Inside an enclosing instance, the list of that
        // instance's children is used instead when it is shorter.
        Iterable<AbstractPartInstance> selectedInstances = instanceList;
        AbstractPartInstance currentInstance = getCurrentInstance();
        if (currentInstance != null) {
            ElementList<AbstractPartInstance> children = currentInstance.getChildren();
            if (instanceList.size() > children.size()) {
                selectedInstances = children.asList();
            }
        }

        // An instance qualifies when it is visible, chosen in its selector, belongs to this very
        // part, and has the current instance as parent; at top level, any parent is accepted.
        loopInstanceList:
        for (AbstractPartInstance partInstance : selectedInstances) {
            if (partInstance.isVisible() && isSelectedInSelector(partInstance) == true) {
                if (partInstance.getPart() == part && (currentInstance == null || partInstance.getParent() == currentInstance)) {

                    //filter out instances that do not have any selected DOM Element
                    for (Object partChild : part.getChildren()) {
                        // One recorded child in this instance is enough. The labelled continue
                        // then moves to the next instance, so at most one copy is made per
                        // instance.
                        if (isSelected((Element) partChild, partInstance) == true) {
                            // Calls this class's override, which pushes a builder for the part
                            // since it is recorded; the result tells whether there is a copy to
                            // fill and later close.
                            boolean builderAdded = abstractElementStart(part);
                            if (builderAdded) {
                                try {
                                    if (part instanceof PartRef) {
                                        //register that the PartRef must be resolved later
                                        mAdditionalResultInfo.addPartRefToResolve((PartRef) mBuilderStack.peek().getBuilder().getBuiltInstance());
                                    }

                                    //push the current instance, that the resolved element can be found correctly
                                    getCurrentInstancePath().push(partInstance);

                                    //iterate all children of the current Part;
                                    visitAbstractPartChildren(visitor, part, userData);

                                    //clear the forEach (without emptying the resolved forEach)
                                    performLoopClear(part, ((List) selectedInstances).indexOf(partInstance));
                                } finally {
                                    // The finally block pops the instance and closes the part even
                                    // when visiting throws, keeping the instance path and builder
                                    // stack balanced.
                                    getCurrentInstancePath().pop();
                                    abstractElementEnd(part);
                                }
                            }
                            continue loopInstanceList;
                        }
                    }
                }
            }
        }

        //stop parsing the children
        mBuilderAdded = false;
        // The children were already visited once per instance above, so the base traversal must
        // not descend again; every copy was pushed and closed inside the loop.
        return DOMVisitorResult.SKIP_CHILDREN;
    }

    /**
     * A part loops when it carries a forEach or a forEach marker; the root part never does. Static
     * so ElementCloner can use the same rule.
     */
    private static boolean isLoop(AbstractPart part) {
        if (part instanceof RootPart) {
            return false;
        }

        if (part.getForEach() != null || part.getForEachMarker() != null) {
            return true;
        }
        return false;
    }

    /**
     * Looks for this part's instance whose parent is the current instance and reports it hidden
     * when that instance is not visible. A part with no such instance also counts as hidden; a
     * RootPart never does.
     */
    private boolean isInstanceHidden(AbstractPart part) {
        if (part instanceof RootPart) {
            return false;
        }

        List<AbstractPartInstance> partInstances = part.getPartInstanceIndex().getPartInstanceList(part);
        for (AbstractPartInstance partInstance : partInstances) {
            if (getCurrentInstance().equals(partInstance.getParent()) && partInstance.getPart() == part) {
                return !partInstance.isVisible();
            }
        }
        return true;
    }


    /**
     * Hands the element to a fresh ElementCloner, which adds a full copy of it to mBuilderStack.
     * The cloner shares mAdditionalResultInfo, so its loop parts, PartRefs and copies are recorded
     * too. Without a given visitor support, a new CountingVisitorSupport(true) is used.
     */
    private DOMVisitorResult cloneWholeElement(Element element, PartRef.VisitorSupport partRefVisitorSupport) throws DOMVisitorException {

        ElementCloner elementCloner = new ElementCloner();
        if (partRefVisitorSupport == null) {
            partRefVisitorSupport = new CountingVisitorSupport(true);
        }
        elementCloner.getPartRefVisitorSupport().restore(partRefVisitorSupport);

        //Let the rest of the operation be handled by the ElementCloner, the result is build using the ElementBuilder
        elementCloner.getBuilderTree(element, false, false, mBuilderStack, mAdditionalResultInfo);

        // The cloner already produced the whole subtree, so this visitor must neither descend nor
        // treat the element as having its own pushed builder.
        mBuilderAdded = false;
        return DOMVisitorResult.SKIP_CHILDREN;
    }

    /**
     * Turns the copy of one loop instance into a plain part. With a forEach, the copy drops
     * forEach and marker and gets a ResolvedForEach holding the alias, the forEach's script object
     * and the instance index. With only a marker, the marker is dropped. For example, the third
     * instance in the list gets index 2. Acts only when the top builder is an AbstractPart
     * builder.
     */
    private void performLoopClear(AbstractPart part, int instanceIndex) {
        BuilderOperation.BuilderTree currentBuilderTree = mBuilderStack.peek();
        Builder builder = currentBuilderTree.getBuilder();

        if (builder instanceof AbstractPart.Builder) {

            if (part.getForEach() != null) {
                AbstractPart.Builder partBuilder = (AbstractPart.Builder) builder;
                partBuilder.setForEach(null).setForEachMarker(null);

                if (part.getForEach() != null) {
                    partBuilder.setResolvedForEach(
                            ResolvedForEach.builder()
                                    .setAlias(part.getForEach().getAlias())
                                    .setRef(part.getForEach().getScriptObject())
                                    .setIndex(instanceIndex)
                                    .build()
                    );
                }
            } else if (part.getForEachMarker() != null) {
                AbstractPart.Builder partBuilder = (AbstractPart.Builder) builder;
                partBuilder.setForEachMarker(null);
            }
        }
    }

    /**
     * Whole-part copying applies only to parts recorded as fully selected in the current instance;
     * unrecorded parts and the RootPart give false.
     */
    private boolean shouldProcessAsWholePart(AbstractPart part) {
        if (part instanceof RootPart) {
            return false;
        }
        SelectedElementInfo selectedElementInfo = getSelectedElementInfo(part);
        if (selectedElementInfo != null) {
            return selectedElementInfo.isFullySelected();
        } else {
            return false;
        }
    }


    /**
     * Copies a selected Span in the build pass, trimming it to the selection. If a boundary lies
     * in this Span in the current instance, only the covered SpanItems are kept, with Text items
     * split at the boundary offsets. A Span with no boundary inside is copied whole when fully
     * selected. Otherwise only its selected inline fields are copied into an empty Span copy.
     */
    @Override
    public DOMVisitorResult visitSpanStart(Span span, Map userData) throws DOMVisitorException {
        if (isSelected(span)) {
            TreePosition startSelectionPosition = mTextSelection.getStartPosition();
            Element startSelectionResolvedElement = startSelectionPosition.resolve(mDocument);

            TreePosition endSelectionPosition = mTextSelection.getEndPosition();
            Element endSelectionResolvedElement = endSelectionPosition.resolve(mDocument);

            // A boundary counts for this Span only if its element is this Span and its part
            // instance is the current one, so the same Span in another loop instance is judged
            // separately.
            boolean startSelectionIsInSpan = startSelectionResolvedElement instanceof Span && startSelectionResolvedElement.equals(span) && getCurrentInstance().equals(mTextSelection.getStartPositionInstance());
            boolean endSelectionIsInSpan = endSelectionResolvedElement instanceof Span && endSelectionResolvedElement.equals(span) && getCurrentInstance().equals(mTextSelection.getEndPositionInstance());

            if (startSelectionIsInSpan && endSelectionIsInSpan) {
                //The selection is completely in this span

                if (startSelectionPosition.getOffset() == 0 && endSelectionPosition.getOffset() == span.length(getCurrentInstance())) {
                    //the complete Span is selected - clone the Span and stop
                    return cloneWholeElement(span, mPartRefVisitorSupport);
                }

                // Not the whole Span, so its copy is pushed through the content-element handling,
                // putting its builder on top of the stack; its items are then replaced.
                contentElementStart(this, span, userData);
                Span.Builder spanBuilder = (Span.Builder) mBuilderStack.peek().getBuilder();

                // 1. Determine the start character offset for the selected Text
                TreePosition startSplitPosition = checkNonTextItem(startSelectionPosition, span, getCurrentInstance(), false);
                // checkNonTextItem first moves an offset that falls inside an inline field or
                // other non-Text item to that item's edge. getCharPosition then maps the span
                // offset to an item index and an offset inside that item.
                Span.CharPosition startCharacterOffset = span.getCharPosition(startSplitPosition.getOffset(), startSplitPosition.isInclusive(), getCurrentInstance(), startSplitPosition.getSpanItemId());

                // 2. Determine the end character offset for the selected Text
                TreePosition endSplitPosition = checkNonTextItem(endSelectionPosition, span, getCurrentInstance(), true);
                Span.CharPosition endCharacterOffset = span.getCharPosition(endSplitPosition.getOffset(), endSplitPosition.isInclusive(), getCurrentInstance(), endSplitPosition.getSpanItemId());

                //construct the list of new SpanItems
                List<SpanItem> selectedSpanItems = new ArrayList<SpanItem>();

                // Same item at both ends: for example, start offset 2 and end offset 5 in one Text
                // item keep 3 characters, taken from the text starting at offset 2.
                if (startCharacterOffset.getItemIndex() == endCharacterOffset.getItemIndex()) {
                    //The selection is withn the same SpanItem of the Span - split the SpanItem

                    SpanItem originalItem = span.getItems().get(startCharacterOffset.getItemIndex());

                    // An item covered from 0 to its full length is kept as it is; a partly covered
                    // non-Text item adds nothing.
                    if (startCharacterOffset.getItemOffset() == 0 && originalItem.length(getCurrentInstance(), span.getStyle().getLanguage()) == endCharacterOffset.getItemOffset() ) {
                        //use the complete item
                        selectedSpanItems.add(originalItem);
                    } else if (originalItem instanceof Text) {
                        Text originalText = (Text) originalItem;

                        String cutText = originalText.getText(startCharacterOffset.getItemOffset());
                        cutText = cutText.subSequence(0, endCharacterOffset.getItemOffset() - startCharacterOffset.getItemOffset()).toString();
                        Text clonedText =
                                Text.builder(spanBuilder.getBuiltInstance())
                                        .setText(cutText).build();
                        selectedSpanItems.add(clonedText);
                    }
                    // The copy's items are replaced wholesale, so only what was collected here
                    // ends up in it.
                    spanBuilder.setItems(new DefaultItemList<SpanItem>(selectedSpanItems));

                    return DOMVisitorResult.SKIP_CHILDREN;
                }

                //add the first SpanItem which must be cut
                SpanItem originalItem = span.getItems().get(startCharacterOffset.getItemIndex());

                // First item: offset 0 keeps it whole, and an offset inside a Text keeps the tail
                // from that offset. An offset equal to its length drops it, because the selection
                // begins after it.
                if (startCharacterOffset.getItemOffset() == 0) {
                    //use the complete item
                    selectedSpanItems.add(originalItem);
                } else {
                    //cut the first item
                    if (originalItem.length(getCurrentInstance(), span.getStyle().getLanguage()) != startCharacterOffset.getItemOffset() ) {
                        if (originalItem instanceof Text) {
                            Text originalText = (Text) originalItem;

                            String cutText = originalText.getText(startCharacterOffset.getItemOffset());

                            Text clonedText =
                                    Text.builder(spanBuilder.getBuiltInstance())
                                            .setText(cutText).build();
                            selectedSpanItems.add(clonedText);
                        }
                    }
                }

                //add the SpanItems that are completely selected
                for (int itemIndex = startCharacterOffset.getItemIndex() + 1; itemIndex < endCharacterOffset.getItemIndex(); itemIndex++) {
                    // Items strictly between the two boundary items are fully covered and are
                    // reused as they are.
                    SpanItem selectedEntireItem = span.getItems().get(itemIndex);
                    selectedSpanItems.add(selectedEntireItem);
                }

                //add the last SpanItem which must be cut
                originalItem = span.getItems().get(endCharacterOffset.getItemIndex());

                // Last item: offset 0 adds nothing, since the selection stops before it. Its full
                // length keeps it whole. An offset inside a Text keeps the head up to that offset.
                if (endCharacterOffset.getItemOffset() == 0) {
                    //don't set any last item
                } else {
                    //cut the last item
                    if (originalItem.length(getCurrentInstance(), span.getStyle().getLanguage()) == endCharacterOffset.getItemOffset() ) {
                        //the last item is completely selected
                        selectedSpanItems.add(originalItem);
                    } else if (originalItem instanceof Text) {
                        Text originalText = (Text) originalItem;

                        String cutText = originalText.getText();
                        // For example, an end offset of 4 keeps the first four characters of the
                        // Text.
                        cutText = cutText.subSequence(0, endCharacterOffset.getItemOffset()).toString();
                        Text clonedText =
                                Text.builder(spanBuilder.getBuiltInstance())
                                        .setText(cutText).build();
                        selectedSpanItems.add(clonedText);
                    }
                }

                spanBuilder.setItems(new DefaultItemList<SpanItem>(selectedSpanItems));
                return DOMVisitorResult.SKIP_CHILDREN;
            } else if (startSelectionIsInSpan) {
                //The selection starts within this span - remove the beginning
                contentElementStart(this, span, userData);
                // Start only: the copy keeps the boundary item, trimmed as in the case above, and
                // every item after it to the end of the Span.
                Span.Builder spanBuilder = (Span.Builder) mBuilderStack.peek().getBuilder();

                TreePosition startSplitPosition = checkNonTextItem(startSelectionPosition, span, getCurrentInstance(), false);
                Span.CharPosition characterOffset = span.getCharPosition(startSplitPosition.getOffset(), startSplitPosition.isInclusive(), getCurrentInstance(), startSplitPosition.getSpanItemId());

                //construct the list of new SpanItems
                List<SpanItem> selectedSpanItems = new ArrayList<SpanItem>();

                SpanItem originalItem = span.getItems().get(characterOffset.getItemIndex());

                if (characterOffset.getItemOffset() == 0) {
                    //use the complete item
                    selectedSpanItems.add(originalItem);
                } else {
                    if (originalItem.length(getCurrentInstance(), span.getStyle().getLanguage()) != characterOffset.getItemOffset() ) {
                        if (originalItem instanceof Text) {
                            Text originalText = (Text) originalItem;

                            String cutText = originalText.getText(characterOffset.getItemOffset());
                            Text clonedText =
                                    Text.builder(spanBuilder.getBuiltInstance())
                                            .setText(cutText).build();

                            selectedSpanItems.add(clonedText);
                        }
                    }
                }

                //add all selected Items after the cut SpanItem
                for (int i = characterOffset.getItemIndex() + 1; i < span.getItemCount(); i++) {
                    // All later items lie inside the selection, which continues past this Span.
                    originalItem = span.getItems().get(i);
                    selectedSpanItems.add(originalItem);
                }


                spanBuilder.setItems(new DefaultItemList<SpanItem>(selectedSpanItems));

                return DOMVisitorResult.SKIP_CHILDREN;
            } else if (endSelectionIsInSpan) {
                //The selection ends in this span - cut the end
                TreePosition endSplitPosition = checkNonTextItem(endSelectionPosition, span, getCurrentInstance(), true);
                // End only: every item before the boundary item is kept whole, then the boundary
                // item is trimmed.
                Span.CharPosition characterOffset = span.getCharPosition(endSplitPosition.getOffset(), endSplitPosition.isInclusive(), getCurrentInstance(), endSplitPosition.getSpanItemId());

                //construct the list of new SpanItems, add all Items before the cut SpanItem
                List<SpanItem> selectedSpanItems = new ArrayList<SpanItem>();

                for (int i = 0; i < characterOffset.getItemIndex(); i++) {
                    SpanItem originalItem = span.getItems().get(i);
                    selectedSpanItems.add(originalItem);
                }

                //create the new Span
                contentElementStart(this, span, userData);
                Span.Builder spanBuilder = (Span.Builder) mBuilderStack.peek().getBuilder();

                SpanItem originalItem = span.getItems().get(characterOffset.getItemIndex());
                // An end offset of 0 normally adds nothing from this item. The exception is an
                // empty first item, so a Span without text still yields one item.
                if (characterOffset.getItemOffset() == 0) {
                    if (characterOffset.getItemIndex() == 0) {
                        if (originalItem.length(getCurrentInstance(), span.getStyle().getLanguage()) == 0) {
                            //The span does not contain any text - clone the empty SpanItem
                            selectedSpanItems.add(originalItem);
                        }
                    }
                } else if (originalItem.length(getCurrentInstance(), span.getStyle().getLanguage()) == characterOffset.getItemOffset() ) {
                    //the last item is completely selected
                    selectedSpanItems.add(originalItem);
                } else {
                    if (originalItem instanceof Text) {
                        Text originalText = (Text) originalItem;

                        String cutText = originalText.getText();
                        cutText = cutText.subSequence(0, characterOffset.getItemOffset()).toString();
                        Text clonedText =
                                Text.builder(spanBuilder.getBuiltInstance())
                                        .setText(cutText).build();
                        selectedSpanItems.add(clonedText);
                    }
                }

                spanBuilder.setItems(new DefaultItemList<SpanItem>(selectedSpanItems));

                return DOMVisitorResult.SKIP_CHILDREN;
            }

            // Reached when neither boundary lies in this Span, for example a Span wholly between
            // them, or one recorded only because an inline field inside it was touched.
            SelectedElementInfo selectedElementInfo = getSelectedElementInfo(span);

            if (selectedElementInfo != null && selectedElementInfo.isFullySelected()) {
                return cloneWholeElement(span, mPartRefVisitorSupport);
            } else {
                //The Span is only partially selected. Now, get all inlineFields contained in the Span
                List<InlineField> inlineFields = getInlineFields(span);
                // The selected inline fields are copied into an empty Span copy, so they still
                // have a Span as parent. A partly selected Span without inline fields yields
                // nothing.
                if (Utils.isNotEmpty(inlineFields)) {
                    //clone an empty Span if inline fields are encountered inside the Span
                    buildEmptySpanForInlineField(span);

                    //clone the selected inline fields
                    for (InlineField inlineField : inlineFields) {
                        SelectedElementInfo inlineFieldSelectedElementInfo = getSelectedElementInfo(inlineField);
                        if (inlineFieldSelectedElementInfo != null) {
                            // Each selected field is visited by this visitor, so its builder is
                            // pushed under the empty Span copy that is on top of the stack.
                            inlineField.accept(this, userData);
                        }
                    }
                }
                return DOMVisitorResult.SKIP_CHILDREN;
            }

        }

        // A Span not recorded for the current instance produces no copy.
        return DOMVisitorResult.SKIP_CHILDREN;
    }

    /**
     * Collects the InlineField items of the Span in item order; other SpanItems are ignored.
     */
    private List<InlineField> getInlineFields(Span span) {
        List<InlineField> result  = new ArrayList<>();
        ItemList itemList = new DefaultItemList<SpanItem>(span.getItems());
        for (Object item : itemList) {
            if (item instanceof InlineField) {
                InlineField inlineField = (InlineField)item;
                result.add(inlineField);
            }
        }

        return result;
    }

    /**
     * Pushes a Span copy under the current parent builder when shouldBuild allows it, and sets
     * mBuilderAdded so the end handler treats it as this Span's copy. The copy's parent is the
     * built instance of the top builder, which is cast to a ParElement.
     */
    private void buildEmptySpanForInlineField(Span span) {
        BuilderOperation.BuilderTree currentParentBuilderTree = mBuilderStack.peek();


        if (shouldBuild(span)) {
            Span.Builder builder =
                    span.getBuilder((ParElement) currentParentBuilderTree.getBuilder().getBuiltInstance())
                            .setElement(span, true);
            BuilderOperation.BuilderTree child = currentParentBuilderTree.addChild(builder);
            mBuilderStack.push(child);
            mBuilderAdded = true;
        }

        SelectedElementInfo selectedElementInfo = getSelectedElementInfo(span);
        if (selectedElementInfo != null && selectedElementInfo.isFullySelected() ) {
            mAdditionalResultInfo.addFullySelectedClonedElement((Element) mBuilderStack.peek().getBuilder().getBuiltInstance());
        }

    }

    /**
     * Returns the position to split at. A position inside a non-Text item such as an inline field
     * is moved to the item's start for a start boundary, or to its end for an end boundary, and
     * marked non-inclusive. For example, a field at span offset 10 with length 4 sends a start to
     * 10 and an end to 14, so the field is never cut.
     */
    private TreePosition checkNonTextItem(TreePosition treePosition, Span span, AbstractPartInstance partInstance, boolean isEnd) {
        Span.CharPosition characterOffset = span.getCharPosition(treePosition.getOffset(), treePosition.isInclusive(), partInstance, treePosition.getSpanItemId());

        SpanItem originalItem = span.getItems().get(characterOffset.getItemIndex());

        if (characterOffset.getItemOffset() > 0 && !(originalItem instanceof Text)) {
            //the start position points to an object  in the middle of the Text - for example an Inline-Field which has already been added to the selection

            //start from the begin if this is a start position. End from the end if it is an end position
            int offset = span.getItemTextStartPosition(originalItem, partInstance) + (isEnd ? originalItem.length(partInstance, span.getStyle().getLanguage()) : 0);

            return new TreePosition(treePosition, offset, false);
        }

        return new TreePosition(treePosition);
    }

    @Override
    public DOMVisitorResult visitSpanEnd(Span span, DOMVisitorResult lastChildVisitorResult) throws DOMVisitorException {
        if (isSelected(span)) {
            return super.visitSpanEnd(span, lastChildVisitorResult);
        } else {
            return DOMVisitorResult.CONTINUE;
        }
    }

    /**
     * Dispatches on the parent type. SpanItemParent is checked first, so a parent that is both a
     * SpanItemParent and an Element goes to buildSpanItemParent.
     */
    private void build(BuilderOperation.BuilderTree builderTree, Object parent, int currentChildIndex) {
        if (parent instanceof SpanItemParent) {
            buildSpanItemParent(builderTree, (SpanItemParent) parent, currentChildIndex);
        } else if (parent instanceof Element) {
            buildElement(builderTree, (Element) parent, currentChildIndex);
        }
    }

    /**
     * Builds the subtree under builderTree. The builder first gets its parent and child index,
     * then each child tree is built against this builder's built instance, and finally this
     * builder is built and returned.
     */
    private AbstractElement buildElement(BuilderOperation.BuilderTree builderTree, Element parent, int currentChildIndex) {
        Builder<AbstractElement> builder = builderTree.getBuilder();

        if (builder instanceof AbstractElement.Builder) {
            AbstractElement.Builder elementBuilder = (AbstractElement.Builder) builder;
            elementBuilder.setParent(parent, currentChildIndex);

            if (elementBuilder instanceof Table.Builder) {
                //If there are TableHeaders and TableFooters among the children of the original tableElement, all
                //of those headers are also contained iterated as children of the Table. Only those table headers
                //must be added that match the contents of the rows.

                //Check if there is some child TableHeader or TableFooter - then clear the headers/footers
                Iterable<BuilderOperation.BuilderTree> children = builderTree.children();
                // The headers and footers carried by the Table copy are cleared only when the tree
                // has child builders; a Table copy without children keeps them.
                if (children != null && children.iterator().hasNext()) {
                    //clear the headers
                    ((Table.Builder) elementBuilder).getBuiltInstance().getHeaders().getList().clear();
                    //clear the footers
                    ((Table.Builder) elementBuilder).getBuiltInstance().getFooters().getList().clear();
                }
            }
        }

        int elementCount = 0;
        //add the children now that the parent is set
        Iterable<BuilderOperation.BuilderTree> children = builderTree.children();
        // Child indexes skip headers, footers and Columns. For example, header, row, row, footer
        // are built with indexes 0, 0, 1 and 2, so the rows end up at 0 and 1.
        for (BuilderOperation.BuilderTree treeNode : children) {
            build(treeNode, builder.getBuiltInstance(), elementCount);

            if ((treeNode.getBuilder() instanceof TableHeader.Builder) ||
                    (treeNode.getBuilder() instanceof TableFooter.Builder) ||
                    (treeNode.getBuilder() instanceof Column.Builder)) {
                //Table headers and footers are managed directly by the Table, receive their index automatically
                continue;
            } else {
                elementCount++;
            }
        }

        return builder.build();
    }

    /**
     * Counterpart of buildElement for children of a SpanItemParent. Only Span item, InlineImage
     * and inline-field builders are given parent and index here. Headers and footers again do not
     * advance the index, but Columns do.
     */
    private SpanItem buildSpanItemParent(BuilderOperation.BuilderTree builderTree, SpanItemParent parent, int currentChildIndex) {
        Builder builder = builderTree.getBuilder();

        if (builder instanceof Span.SpanItemBuilder) {
            ((Span.SpanItemBuilder) builder).setParent(parent, currentChildIndex);
        } else if (builder instanceof InlineImage.Builder) {
            ((InlineImage.Builder) builder).setParent(parent, currentChildIndex);
        } else if (builder instanceof AbstractInlineField.Builder) {
            ((AbstractInlineField.Builder) builder).setParent(parent, currentChildIndex);
        }

        int elementCount = 0;
        //add the children now that the parent is set
        Iterable<BuilderOperation.BuilderTree> children = builderTree.children();
        for (BuilderOperation.BuilderTree treeNode : children) {
            build(treeNode, builder.getBuiltInstance(), elementCount);

            if ((treeNode.getBuilder() instanceof TableHeader.Builder) ||
                    (treeNode.getBuilder() instanceof TableFooter.Builder))  {
                //Table headers and footers are managed directly by the Table, receive their index automatically
                continue;
            } else {
                elementCount++;
            }

        }

        return (SpanItem) builder.build();
    }

    /**
     * The build pass counts PartRefs with a default CountingVisitorSupport, whose state
     * partRefStart replaces with the finder's backup.
     */
    @Override
    protected PartRef.VisitorSupport createPartRefVisitorSupport() {
        return new CountingVisitorSupport();
    }

    /**
     * Returns the single descendant to step into: item 0 for a Span, otherwise the first child
     * listed by getElementChildren. Called only after shouldProcessElement allowed the step, which
     * ensures one such child or a Span whose first item is an inline field.
     */
    private Element getFirstChild(Element element) {
        if (element instanceof Span) {
            return element.resolveChildElement(0);
        } else {
            return getElementChildren(element).get(0);
        }
    }

    /**
     * Children as findSelectionRoot sees them. A Table lists headers, rows and footers in that
     * order, and a ContainerElement drops its Numbering children. Any other element returns its
     * own child list.
     */
    private ElementList<Element> getElementChildren(Element element) {
        if (element instanceof Table) {
            DefaultElementList<Element> children = new DefaultElementList<>();

            //get header children
            ItemList<TableHeader> headers = ((Table) element).getHeaders();
            if (headers != null) {
                children.addAll((Collection<Element>) (Collection) headers.asList());
            }

            //get row children
            children.addAll(element.getChildren());

            //get footer children
            ItemList<TableFooter> footers = ((Table) element).getFooters();
            if (footers != null) {
                children.addAll((Collection<Element>) (Collection) footers.asList());
            }

            return children;
        } else if (element instanceof ContainerElement){
            //Filter out all Numbering children, they are no childs which can be dragged out
            List<Element> filteredChildren = new ArrayList<>();
            ElementList<Element> children = ((ContainerElement) element).getChildren();
            for (Element child : children) {
                if (child instanceof Numbering) {
                    continue;
                }

                filteredChildren.add(child);
            }
            return new DefaultElementList<>(filteredChildren);
        } else {
            return element.getChildren();
        }

    }

    /**
     * Picks the element list handed back for the copy. Starting at the root part, it steps into
     * the only child while shouldProcessElement allows. It stops early to return an element whose
     * numbering, local paragraph style, local column definition or Span content would be lost if
     * only its children were taken. Where the walk ends, elements without a tree structure, a
     * wholly selected Table and an InlineField's Span are returned alone; anything else returns
     * its child list.
     */
    private ElementList<Element> findSelectionRoot(Root root, TextSelection selection) {
        /*
            Descends from the root part through single children until the element that holds the selection is found
         */
        Element currentParent = root.getRootPart();
        while (true) {
            if (shouldProcessElement(currentParent)) {
                currentParent = getFirstChild(currentParent);

                //check if the current child contains a numbering that must be added, then the data
                //would get lost during the drag&drop export move
                if (currentParent instanceof ContainerElement) {
                    // A container is kept whole when one of its Numbering children is used by
                    // paragraphs found for it, so the numbering stays with those paragraphs.
                    List<Numbering> numberingChildren = ElementFinder.getNumberingChildren((ContainerElement) currentParent);
                    for (Numbering numbering : numberingChildren) {
                        List<Par> numberingParsForNumbering = ElementFinder.getNumberingParsForNumbering(currentParent, numbering);
                        if (Utils.isNotEmpty(numberingParsForNumbering)) {
                            return new SingleElementList<>(currentParent);
                        }
                    }
                }

                // Only copies recorded as wholly selected are checked; a trimmed copy is stepped
                // into even if it has local style.
                if (currentParent instanceof ContentElement && mAdditionalResultInfo.getFullySelectedClonedElements().contains(currentParent)) {
                    //check if the element contains local properties, then some essential data would get lost during the drag&drop export
                    Style style = ((ContentElement) currentParent).getStyle();
                    if (currentParent instanceof Par) {
                        if (!style.getLocalPropertyValues().isEmpty()) {
                            return new SingleElementList<>(currentParent);
                        }
                    } else if (currentParent instanceof Container) {
                        //add a container that has a column definition in the style
                        ColumnsDefinition localColumnsDefinition = ((ContainerStyle) style).getLocalProperty(ColumnProperties.COLUMNS_DEFINITION);
                        // A local column definition with at least one column keeps the container;
                        // no definition or zero columns lets the walk go on.
                        if (localColumnsDefinition != null && localColumnsDefinition.getColumnsCount() > 0) {
                            return new SingleElementList<>(currentParent);
                        }
                    } else if (currentParent instanceof Span) {
                        //do not add the child Element as it could contain some crucial Element like a PartRef of hidden Text
                        return new SingleElementList<>(currentParent);
                    }
                }
            } else {
                // No single child to step into: currentParent now has several children or none, or
                // is a PartRef.
                break;
            }
        }


        if (currentParent instanceof LeafContentElement ||
                currentParent instanceof TableChild ||
                currentParent instanceof PartRef ||
                currentParent instanceof PartSelector
                ) {
            //deliver the element when it does not have a tree structure
            return new SingleElementList<>(currentParent);
        } else if (currentParent instanceof Table && Table.isWholeTableSelected(selection, mDocument)) {
            // The whole-table check compares the selection with the source document, not with the
            // copy.
            return new SingleElementList<>(currentParent);
        } else if (currentParent instanceof InlineField) {
            //return the parent Span and not the InlineField itself
            return new SingleElementList<>(currentParent.getParent());
        } else {
            // Any other element is only a wrapper, and its direct children form the result.
            return new DefaultElementList<>(currentParent.getChildren().asList());
        }
    }

    /**
     * Decides whether findSelectionRoot may step below an element. Several children or a PartRef
     * stop the walk. A single child allows it, unless the element is a Part or PartSelector whose
     * child is a loop part copied with several instances. No children stop it, except for a Span
     * whose first item is an InlineField.
     */
    private boolean shouldProcessElement(Element element) {
        ElementList elementChildren = getElementChildren(element);
        if (elementChildren.size() > 1 || element instanceof PartRef) {

            return false;
        } else if (elementChildren.size() == 1) {
            if (element instanceof PartSelector || element instanceof Part) {
                // Stopping here keeps the parent, so the loop part copy ends up in the returned
                // child list instead of being stepped into.
                if (mAdditionalResultInfo.getClonedPartsWithMultipleInstaces().contains(elementChildren.get(0))) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        } else {
            // (elementChildren.size() == 0)

            //in order to allow cutting of inline fields that are contained inside a Span, the inline field
            //must be contained inside a Span, and the inline  field must be the first item
            if (element instanceof Span) {
                Span span = (Span)element;
                if (span.getItemCount() > 0) {
                    Object firstItem = span.getItems().get(0);
                    if (firstItem instanceof InlineField) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    //traverses all children of the Document which have been selected by the TextSelection
    private class SelectedElementsFinder extends DOMVisitorAdapter {

        /**
         * Elements that the selection start and end resolve to in the source root; each visited
         * Span or Cell is compared with them.
         */
        private Element mFistElement;
        private Element mLastElement;

        /**
         * Set when the walk reaches the start boundary. From then on, whole Spans, empty elements
         * and hidden parts are recorded.
         */
        private boolean mSelectionStarted = false;
        /**
         * Set when the end boundary is reached; isParentFullySelected then rejects parents whose
         * current element has later siblings.
         */
        private boolean mSelectionEnded = false;

        /**
         * Every part instance under which something was recorded, each listed once.
         */
        private List<AbstractPartInstance> mSelectedInstances = new ArrayList<>();

        public SelectedElementsFinder() {
            super(true, null);
        }

        /**
         * Clears the shared result collections, resolves both boundaries against the root and
         * visits the whole document. The visit fills mSelectedElements and
         * mPartRefToVisitorSupportMap and ends early with ABORT once the end is reached.
         */
        private void collectSelectedItems() throws DOMVisitorException {
            mSelectedElements.clear();
            mPartRefToVisitorSupportMap.clear();

            Root root = mDocument.getRoot();

            mFistElement = mTextSelection.getStartPosition().resolve(root);
            mLastElement = mTextSelection.getEndPosition().resolve(root);

            root.accept(this, null);
        }

        /**
         * Uses the same default CountingVisitorSupport as the build pass, so the backups taken at
         * each PartRef can be restored there.
         */
        @Override
        protected PartRef.VisitorSupport createPartRefVisitorSupport() {
            return new CountingVisitorSupport();
        }

        /**
         * Once the selection has started, a part hidden in the current instance is recorded as
         * fully selected before the base class continues the visit.
         */
        @Override
        protected DOMVisitorResult abstractPartStart(DOMVisitor visitor, AbstractPart part, Map userData) throws DOMVisitorException {
            if (mSelectionStarted && isInstanceHidden(part)) {
                //add a Part as whole to the selected result, as it should not be cloned into depth if it is hidden
                storeSelectedElements(part, true);
            }
            return super.abstractPartStart(visitor, part, userData);
        }

        /**
         * Same rule as the outer isInstanceHidden, evaluated against this visitor's current
         * instance.
         */
        private boolean isInstanceHidden(AbstractPart part) {
            if (part instanceof RootPart) {
                return false;
            }

            List<AbstractPartInstance> partInstances = part.getPartInstanceIndex().getPartInstanceList(part);
            for (AbstractPartInstance partInstance : partInstances) {
                if (getCurrentInstance().equals(partInstance.getParent()) && partInstance.getPart() == part) {
                    return !partInstance.isVisible();
                }
            }
            return true;
        }

        /**
         * Table selection mode applies when the start boundary is a Cell. Only cells of the start
         * cell's table that the selection lists are recorded, each fully, and descended into.
         * Other cells of that table are skipped, cells of other tables get the base behaviour, and
         * an empty cell list aborts the whole visit.
         */
        @Override
        public DOMVisitorResult visitCellStart(Cell cell, Map userData) throws DOMVisitorException {
            if (mFistElement instanceof Cell) {

                //When the TableSelection mode is active, the Cell elements that need to be parsed are calculated by the TableSelection class
                //then, the mTextSelection simply has to check, if the cell is within the selection
                List<Cell> selectedCells = mTextSelection.getSelectedCells(mDocument);
                if (Utils.isEmpty(selectedCells)) {
                    return DOMVisitorResult.ABORT;
                }
                //Cell selection

                if (mFistElement.equals(cell) && Utils.nullEqual(getCurrentInstance(), mTextSelection.getStartPositionInstance())) {
                    mSelectionStarted = true;
                }

                // Recording begins at the start cell in the start instance, so cells of the table
                // visited before it are skipped.
                if (cell.getParentTable().equals(((Cell)mFistElement).getParentTable())) {
                    //the exported selection must be within the first matching Table
                    if (mSelectionStarted &&
                            selectedCells.contains(cell) &&  //the was calculated by the TableSelection class
                            cell.getParentTable().equals(((Cell) mFistElement).getParentTable())
                            ) {
                        storeSelectedElements(cell, true);
                        return super.visitCellStart(cell, userData);
                    }
                    return DOMVisitorResult.SKIP_CHILDREN;
                }
            }

            return super.visitCellStart(cell, userData);
        }

        /**
         * Reaching the end cell in the end instance records it fully, marks the end and aborts, so
         * nothing after it is visited.
         */
        @Override
        public DOMVisitorResult visitCellEnd(Cell cell, DOMVisitorResult lastChildVisitorResult) throws DOMVisitorException {
            if (mLastElement.equals(cell) && Utils.nullEqual(getCurrentInstance(), mTextSelection.getEndPositionInstance())){
                mSelectionEnded = true;

                storeSelectedElements(cell, true);
                return DOMVisitorResult.ABORT;
            }
            return super.visitCellEnd(cell, lastChildVisitorResult);
        }

        /**
         * Saves a backup of the visitor's PartRef support for this PartRef and instance before the
         * base class visits it; partRefStart in the build pass restores it.
         */
        @Override
        protected DOMVisitorResult partRefStart(DOMVisitor visitor, PartRef partRef, Map userData) throws DOMVisitorException {
            mPartRefToVisitorSupportMap.put(
                    new PartRefVisitorSupportKey(partRef, getCurrentInstance()),
                    visitor.getPartRefVisitorSupport().backup());

            return super.partRefStart(visitor, partRef, userData);
        }

        /**
         * Records the Span and its inline fields and advances the selection state. Inline fields
         * holding no boundary are recorded fully if inside the selection. Fields that hold a
         * boundary are recorded partially and visited, so their own content is examined. The Span
         * counts as full when covered from 0 to its length, and the end boundary aborts the visit.
         */
        @Override
        public DOMVisitorResult visitSpanStart(Span span, Map userData) throws DOMVisitorException {
            boolean isFirstElement = mFistElement.equals(span) && mTextSelection.getStartPositionInstance().equals(getCurrentInstance());
            boolean isLastElement = mLastElement.equals(span) && mTextSelection.getEndPositionInstance().equals(getCurrentInstance());

            //Store the spans InlineFields
            DOMVisitorResult elementVisitorResult = null;
            for (SpanItem spanItem : span.getItems()) {
                if (spanItem instanceof InlineField) {
                    InlineField inlineField = (InlineField) spanItem;

                    //check if the field is touched by the selection. In that case, the whole
                    //InlineField must be cloned, as otherwise the necessary data would get lost

                    TreePosition inlineFieldTreePosition = new TreePosition(inlineField);
                    // A field holding neither boundary is judged by isInside alone and is never
                    // visited.
                    if (!inlineFieldTreePosition.isInParentTreeOf(mTextSelection.getEndPosition()) &&
                        !inlineFieldTreePosition.isInParentTreeOf(mTextSelection.getStartPosition())) {
                        //if the inline field is outside the last and first elements - check if it is contained within the selection
                        if (mTextSelection.isInside(inlineFieldTreePosition)) {
                            storeSelectedElements(inlineField, true);
                        }
                        continue;
                    }

                    //is same Span as TextSelection end
                    storeSelectedElements(inlineField, false);

                    // Only the result of the last visited field is kept, and only an ABORT from it
                    // ends the visit below.
                    elementVisitorResult = inlineField.accept(this, userData);
                }
            }

            if (elementVisitorResult == DOMVisitorResult.ABORT) {
                //done
                return elementVisitorResult;
            }


            if (isFirstElement || isLastElement) {
                //check if it is the first element within this Span
                if (isFirstElement) {
                    if (isLastElement) {
                        //if it is also the last element, do not take whole elements  into account
                        mSelectionStarted = true;
                        mSelectionEnded = true;
                        // Start and end in the same Span: the Span is full only for offsets 0 and
                        // its length, for example 0 and 12 on a Span of length 12.
                        storeSelectedElements(span, mTextSelection.getStartPosition().getOffset() == 0 && mTextSelection.getEndPosition().getOffset() == span.length(getCurrentInstance()));
                        return DOMVisitorResult.ABORT;
                    } else {
                        mSelectionStarted = true;
                        // A start at offset 0 makes the Span full, since the selection continues
                        // past its end.
                        storeSelectedElements(span, mTextSelection.getStartPosition().getOffset() == 0);
                        return DOMVisitorResult.SKIP_CHILDREN;
                    }
                } else if (isLastElement) {
                    mSelectionEnded = true;
                    // An end at the Span's full length makes it full, since the selection began
                    // before it.
                    storeSelectedElements(span, mTextSelection.getEndPosition().getOffset() == span.length(getCurrentInstance()));
                    return DOMVisitorResult.ABORT;
                }

            } else if (mSelectionStarted) {
                //add the whole Span as selected, as it is completely within the selection
                storeSelectedElements(span, true);
            }
            // A Span before the start boundary is not recorded at all.
            return DOMVisitorResult.SKIP_CHILDREN;
        }

        /**
         * Records childless content elements other than Spans and Cells once the selection has
         * started, for example an empty paragraph between two selected ones, so the build pass
         * copies them.
         */
        @Override
        protected DOMVisitorResult contentElementStart(DOMVisitor visitor, ContentElement contentElement, Map userData) throws DOMVisitorException {
            if (!(contentElement instanceof Span) && !(contentElement instanceof Cell) && contentElement.getChildCount() == 0 && mSelectionStarted) {
                //add empty elements which are among the selected bounds, except Span and Cell elements.
                //Add every Element which does not have any children.
                storeSelectedElements(contentElement, true);
                return DOMVisitorResult.SKIP_CHILDREN;
            } else {
                return super.contentElementStart(visitor, contentElement, userData);
            }
        }

        /**
         * Records the element and then every ancestor up to the root, each with the part instance
         * it sits in. The walk carries a copy of the instance path and pops it when stepping up to
         * an AbstractPart, so a part is recorded with the instance of its enclosing part. Fullness
         * is checked per level and, once false, stays false for all further ancestors.
         */
        private void storeSelectedElements(Element element, boolean isFullySelected) {
            Element currentElement = element;

            PartInstancePath instancePath = getCurrentInstancePath().copy();

            while (currentElement != null) {

                AbstractPartInstance currentInstance = instancePath.getCurrent();

                SelectedElementInfo selectedElementInfo = new SelectedElementInfo(currentElement, currentInstance, isFullySelected);

                // An existing entry for the same element and instance is kept unless it is full
                // and the new one partial. This lets an ancestor marked full by an earlier child
                // be downgraded when a later child is only partly covered.
                SelectedElementInfo storedElementInfo = getStoredElementInfo(currentElement, currentInstance);

                if (storedElementInfo == null) {
                    mSelectedElements.add(selectedElementInfo);

                    if (currentInstance != null && !mSelectedInstances.contains(currentInstance)) {
                        mSelectedInstances.add(currentInstance);
                    }
                } else if (!isFullySelected && storedElementInfo.isFullySelected()) {
                    //overwrite the existing element info, this method will always first add the inner element and then check the outer element
                    mSelectedElements.remove(storedElementInfo);
                    mSelectedElements.add(selectedElementInfo);
                }

                //get the parent
                Element parent = currentElement.getParent();

                PartInstancePath clonedInstancePath = instancePath.copy();

                //check if the parent is fully contained
                if (isFullySelected && parent != null) {
                    // For example, take a container of three paragraphs where only the second and
                    // third are covered. The first is an unrecorded preceding sibling, so the
                    // container and everything above it become partial.
                    isFullySelected = isParentFullySelected(isFullySelected, currentElement, parent, clonedInstancePath.getCurrent());
                }
                currentElement = parent;

                if (currentElement instanceof AbstractPart) {
                    instancePath.pop();
                }
            }
        }

        /**
         * Same matching as getSelectedElementInfo, but with an explicit instance instead of the
         * visitor's current one.
         */
        private SelectedElementInfo getStoredElementInfo(Element element, AbstractPartInstance instance) {
            Iterator<SelectedElementInfo<? extends Element>> selectedElementsIter = mSelectedElements.iterator();

            while (selectedElementsIter.hasNext()) {
                SelectedElementInfo<? extends Element> selectedElementInfo = selectedElementsIter.next();
                AbstractPartInstance inst = selectedElementInfo.getInstance();
                Element selectedElement = (Element) selectedElementInfo.getElement();

                if (selectedElement.equals(element)) {
                    if ((inst == null && instance == null) || (inst != null && inst.equals(instance))) {
                        return selectedElementInfo;
                    }
                }
            }

            return null;
        }

        /**
         * Decides whether the parent can still count as fully selected, given that currentElement
         * is. Root parents and PartRefs without a dynamic reference keep the incoming state.
         * Otherwise the nearest relevant preceding sibling, the element's entries in neighbouring
         * parent instances and, after the end, any later sibling decide. Returns false on the
         * first failed check.
         */
        public boolean isParentFullySelected(boolean isFullySelected, Element currentElement, Element parent, AbstractPartInstance currentElementInstance) {
            if (parent instanceof Root) {
                return isFullySelected;
            }

            if (parent instanceof PartRef && ((PartRef)parent).hasDynamicReference() == false) {
                //a PartRef without dynamic reference keeps the current state
                return isFullySelected;
            }

            // Siblings are the parent's children visible in the parent of the element's instance,
            // or in no instance when that is the RootPartInstance. parentInstances are the
            // visible, selector-chosen instances around the element.
            ElementList children = getVisibleChildren(parent, currentElementInstance instanceof RootPartInstance ? null : (AbstractPartInstance) currentElementInstance.getParent());
            ElementList<AbstractPartInstance> parentInstances = getVisibleElementInstances(currentElement);

            // indexOf gives -1 for an element not among the visible children, which skips both
            // sibling branches below.
            int currentElementIndex = children.indexOf(currentElement);
            int currentElementInstanceIndex = 0;
            currentElementInstanceIndex = parentInstances.indexOf(currentElementInstance);



            //check if there is a sibling element before the current
            if (currentElementIndex > 0) {
                //get the sibling before the current element
                int precedingSiblingIndex = currentElementIndex - 1;

                Element precedingSibling = null;

                // Under a dynamic PartRef, the immediate preceding sibling is checked only in the
                // previous parent instance, and only when the current instance is not the first.
                if (parent instanceof PartRef && ((PartRef) parent).hasDynamicReference()) {
                    precedingSibling = (Element) children.get(precedingSiblingIndex);

                    if (parentInstances.size() > 1 && currentElementInstanceIndex > 0) {
                        AbstractPartInstance precedingSiblingInstance = parentInstances.get(currentElementInstanceIndex - 1);
                        if (!FavouritesDOMExtractor.this.isSelected(precedingSibling, precedingSiblingInstance) ) {
                            return false;
                        }
                    }

                } else {
                    // Numbering siblings and Parts without a fitting instance do not end this
                    // backward walk; any other sibling does. A Part fits if one of its instances
                    // is visible and is a child of the current instance.
                    while (precedingSiblingIndex >= 0) {
                        precedingSibling = (Element) children.get(precedingSiblingIndex);
                        if (precedingSibling instanceof AbstractPart) {

                            //Check if any of the PartInstances children is inside the same parent, and if it is visible
                            boolean preceminSiblingInstanceFits = false;
                            List<AbstractPartInstance> part = ((AbstractPart) precedingSibling).getPartInstanceIndex().getPartInstanceList(ElementFinder.getParentAbstractPart(precedingSibling));
                            for (AbstractPartInstance precedingSiblingInstance : part) {
                                if (precedingSiblingInstance.getParent().equals(currentElementInstance) && precedingSiblingInstance.isVisible()) {
                                    preceminSiblingInstanceFits = true;
                                    break;
                                }
                            }
                            if (preceminSiblingInstanceFits == false) {
                                precedingSibling = null;
                            } else {
                                break;
                            }

                        } else if (precedingSibling instanceof Numbering) {
                            precedingSibling = null;
                        } else {
                            break;
                        }
                        precedingSiblingIndex--;
                    }

                    if (precedingSibling != null) {
                        if (!FavouritesDOMExtractor.this.isSelected(precedingSibling, currentElementInstance)) {
                            return false;
                        }
                    }

                    // When the element is also recorded in the previous parent instance, the
                    // parent is not counted as fully selected.
                    if (parentInstances.size() > 1 && currentElementInstanceIndex > 0) {
                        AbstractPartInstance precedingSiblingInstance = parentInstances.get(currentElementInstanceIndex - 1);
                        if (FavouritesDOMExtractor.this.isSelected(currentElement, precedingSiblingInstance) ) {
                            return false;
                        }
                    }
                }
            } else if (currentElementIndex == 0) {
                // The first child under a dynamic PartRef also requires the element to be recorded
                // in the previous parent instance, when there is one.
                if (parent instanceof PartRef && ((PartRef) parent).hasDynamicReference()) {
                    //check if the current element is selected on all related parent instances - the complete instance
                    if (parentInstances.size() > 1 && currentElementInstanceIndex > 0) {
                        AbstractPartInstance precedingSiblingInstance = parentInstances.get(currentElementInstanceIndex - 1);
                        if (!FavouritesDOMExtractor.this.isSelected(currentElement, precedingSiblingInstance)) {
                            return false;
                        }
                    }
                }
            }

            // After the end boundary no later sibling gets recorded, so a parent is not full
            // unless the element is its last visible child. Even then, the element must also be
            // recorded in the next parent instance, if there is one.
            if (mSelectionEnded) {
                if (currentElementIndex < children.size() - 1) {
                    return false;
                } else {
                    //if it selection is ended, all the following elements must also be selected

                    if (currentElementIndex == children.size() - 1) {
                        //there is no following element - check if the following instance is also inside the selection
                        if (parentInstances.size() > 1 && currentElementInstanceIndex < parentInstances.size() - 1) {
                            AbstractPartInstance nextSiblingInstance = parentInstances.get(currentElementInstanceIndex + 1);
                            if (!FavouritesDOMExtractor.this.isSelected(currentElement, nextSiblingInstance)) {
                                return false;
                            }
                        }
                    }
                }
            }

            return isFullySelected;
        }

        /**
         * Filters the parent's children to those present in parentInstance. Non-part children
         * always count. A part counts only if one of its instances has parentInstance as parent,
         * is visible and is chosen in its selector; a Root parent is treated as no instance.
         */
        private ElementList getVisibleChildren(Element parent, AbstractPartInstance parentInstance) {
            DefaultElementList<Element> result = new DefaultElementList<>();
            ElementList<Element> children = parent.getChildren();
            for (Element child : children) {
                if (child instanceof AbstractPart) {

                    AbstractPart childAbstractPart = (AbstractPart) child;
                    //Check if any of the PartInstances children is inside the same parent, and if it is visible
                    List<AbstractPartInstance> partInstances = childAbstractPart.getPartInstanceIndex().getPartInstanceList(ElementFinder.getParentAbstractPart(childAbstractPart.getParent()));
                    for (AbstractPartInstance childPartinstance : partInstances) {
                        Element partInstanceParent = childPartinstance.getParent() instanceof Root ? null : childPartinstance.getParent();
                        if (Utils.nullEqual(partInstanceParent, parentInstance) && childPartinstance.isVisible() && childPartinstance.isSelectedInSelector()) {
                            //the part has a partInstance that is the current one and isVisible  - add the element to the result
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
         * Lists the visible, selector-chosen instances of the part that encloses the element; for
         * a part, the lookup starts from its parent. The element used must be an
         * AbstractVisitableParent for the cast to hold.
         */
        private ElementList<AbstractPartInstance> getVisibleElementInstances(Element element) {
            if (element instanceof AbstractPart) {
                element = element.getParent();
            }
            AbstractVisitableParent visitableParent = (AbstractVisitableParent) element;

            DefaultElementList<AbstractPartInstance> result = new DefaultElementList<AbstractPartInstance>();

            List<AbstractPartInstance> parentInstances = visitableParent.getPartInstanceIndex().getPartInstanceList(ElementFinder.getParentAbstractPart(element));
            for (AbstractPartInstance parentInstance : parentInstances) {
                if (parentInstance.isSelectedInSelector()) {
                    if (parentInstance.isVisible()) {
                        result.add(parentInstance);
                    }
                }
            }


            return result;

        }
    }

    /**
     * Records one element as seen in one part instance, with a flag telling whether the selection
     * covers it completely. equals and hashCode use the extractor, element and instance but not
     * the flag, so list lookups ignore fullness.
     */
    private class SelectedElementInfo<E extends Element> {
        private E mElement;
        private boolean mFullySelected;
        private AbstractPartInstance mInstance;

        public SelectedElementInfo(E element, AbstractPartInstance instance, boolean fullySelected) {
            super();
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

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + getEnclosingInstance().hashCode();
            result = prime * result + ((mElement == null) ? 0 : mElement.hashCode());
            result = prime * result + ((mInstance == null) ? 0 : mInstance.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            SelectedElementInfo other = (SelectedElementInfo) obj;
            if (!getEnclosingInstance().equals(other.getEnclosingInstance()))
                return false;
            if (mElement == null) {
                if (other.mElement != null)
                    return false;
            } else if (!mElement.equals(other.mElement))
                return false;
            if (mInstance == null) {
                if (other.mInstance != null)
                    return false;
            } else if (!mInstance.equals(other.mInstance))
                return false;
            return true;
        }

        private FavouritesDOMExtractor getEnclosingInstance() {
            return FavouritesDOMExtractor.this;
        }

    }

    /**
     * Map key pairing a PartRef with the part instance it was visited in, or null outside
     * instances, so one PartRef inside a loop gets one backup per instance.
     */
    private class PartRefVisitorSupportKey {
        private PartRef mPartRef;
        private AbstractPartInstance mInstace;

        public PartRefVisitorSupportKey(PartRef partRef, AbstractPartInstance instance) {
            super();
            mPartRef = partRef;
            mInstace = instance;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + getEnclosingInstance().hashCode();
            result = prime * result + ((mInstace == null) ? 0 : mInstace.hashCode());
            result = prime * result + ((mPartRef == null) ? 0 : mPartRef.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            PartRefVisitorSupportKey other = (PartRefVisitorSupportKey) obj;
            if (!getEnclosingInstance().equals(other.getEnclosingInstance()))
                return false;
            if (mInstace == null) {
                if (other.mInstace != null)
                    return false;
            } else if (!mInstace.equals(other.mInstace))
                return false;
            if (mPartRef == null) {
                if (other.mPartRef != null)
                    return false;
            } else if (!mPartRef.equals(other.mPartRef))
                return false;
            return true;
        }

        private FavouritesDOMExtractor getEnclosingInstance() {
            return FavouritesDOMExtractor.this;
        }
    }


    /**
     * Facts gathered while building the copy and read afterwards: PartRef copies to resolve, loop
     * part copies with more than one instance, and copies made of wholly selected elements.
     */
    private static class AdditionalResultInfo {
        private List<PartRef> mPartRefsToResolve = new ArrayList<>();
        private List<AbstractPart> mClonedPartsWithMultipleInstaces = new ArrayList<>();
        private List<Element> mFullySelectedClonedElements = new ArrayList<>();

        public void clear() {
            mPartRefsToResolve.clear();
            mClonedPartsWithMultipleInstaces.clear();
            mFullySelectedClonedElements.clear();
        }

        public List<PartRef> getPartRefsToResolve() {
            return mPartRefsToResolve;
        }

        /**
         * Duplicates are ignored, so each PartRef copy is resolved once.
         */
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

        /**
         * No duplicate check here; findSelectionRoot only asks whether the list contains an
         * element.
         */
        protected void addFullySelectedClonedElement(Element fullySelectedClonedElement) {
            mFullySelectedClonedElements.add(fullySelectedClonedElement);
        }
    }

    /**
     * Builder visitor that copies an element with its whole subtree into a given builder stack,
     * recording in the shared AdditionalResultInfo what the extractor needs afterwards. Section
     * and document selectors are not copied as selectors. Section and document PartRefs are queued
     * for resolution.
     */
    private static class ElementCloner extends ElementBuilderVisitor {

        private AdditionalResultInfo mAdditionalResultInfo;

        public ElementCloner() {

        }

        /**
         * Stores the result info before the base class starts, because abstractElementStart writes
         * into it during the build.
         */
        public void getBuilderTree(Element element, boolean builAsPart, boolean createNestedPartRefs, Stack<BuilderOperation.BuilderTree> builderStack, AdditionalResultInfo additionalResultInfo) throws DOMVisitorException {
            mAdditionalResultInfo = additionalResultInfo;
            super.getBuilderTree(element, builAsPart, createNestedPartRefs, builderStack);
        }

        @Override
        protected DOMVisitorResult partSelectorStart(DOMVisitor visitor, PartSelector partSelector, Map userData) throws DOMVisitorException {
            // Section and document selectors return CONTINUE without the base handling, so no
            // selector builder is made for them.
            if (!canAcceptPartSelector(partSelector)) {
                return DOMVisitorResult.CONTINUE;
            } else {
                return super.partSelectorStart(visitor, partSelector, userData);
            }
        }

        /**
         * Only section and document PartSelectors are refused; every other selector is copied.
         */
        public boolean canAcceptPartSelector(PartSelector partSelector) {
            return !(partSelector instanceof SectionPartSelector) && !(partSelector instanceof DocumentPartSelector);
        }

        public boolean canAcceptPartRef(PartRef partSelector) {
            return !(partSelector instanceof SectionPartRef) && !(partSelector instanceof DocumentPartRef);
        }

        @Override
        protected DOMVisitorResult partSelectorEnd(DOMVisitor visitor, PartSelector partSelector, DOMVisitorResult lastChildVisitorResult) throws DOMVisitorException {
            // Matches partSelectorStart, so the base end handling never runs for a selector whose
            // start it did not handle.
            if (!canAcceptPartSelector(partSelector)) {
                return DOMVisitorResult.CONTINUE;
            } else {
                return super.partSelectorEnd(visitor, partSelector, lastChildVisitorResult);
            }

        }

        /**
         * Every element the base class pushed a builder for is recorded as a fully selected copy.
         * Section or document PartRef copies are queued for resolution. Loop part copies with more
         * than one instance are listed, so findSelectionRoot does not step into them.
         */
        @Override
        protected boolean abstractElementStart(AbstractElement abstractElement) {
            BuilderOperation.BuilderTree parentBuilderTree = mBuilderStack.peek();


            boolean builderAdded = super.abstractElementStart(abstractElement);

            if (builderAdded) {
                if (abstractElement instanceof PartRef && !canAcceptPartRef((PartRef) abstractElement)) {
                    mAdditionalResultInfo.addPartRefToResolve((PartRef) mBuilderStack.peek().getBuilder().getBuiltInstance());
                }

                if (abstractElement instanceof AbstractPart) {
                    AbstractPart abstractPart = (AbstractPart) abstractElement;
                    if (FavouritesDOMExtractor.isLoop(abstractPart)) {
                        List<AbstractPartInstance> partInstances = abstractPart.getPartInstanceIndex().getPartInstanceList(abstractPart);
                        // More than one instance is required; a loop with a single instance is not
                        // listed.
                        if (!partInstances.isEmpty() && partInstances.size() > 1) {
                            BuilderOperation.BuilderTree currentBuilderTree = mBuilderStack.peek();
                            Builder builder = currentBuilderTree.getBuilder();
                            mAdditionalResultInfo.addClonedPartWithMultipleInstances((AbstractPart) builder.getBuiltInstance());
                        }
                    }

                }

                mAdditionalResultInfo.addFullySelectedClonedElement((Element) mBuilderStack.peek().getBuilder().getBuiltInstance());
            }

            // Runs even when no builder was pushed; the cleanup itself checks builderAdded.
            performElementClean(abstractElement, parentBuilderTree, builderAdded);


            return builderAdded;
        }

        /**
         * Same cleanup as the outer performElementClean, guarded by builderAdded so it never
         * touches a builder that belongs to another element.
         */
        public void performElementClean(AbstractElement abstractElement, BuilderOperation.BuilderTree parentBuilderTree, boolean builderAdded) {
            {
                if (builderAdded && abstractElement instanceof PartSelectorChild && !(parentBuilderTree.getBuilder() instanceof PartSelector.Builder) ) {
                    //Remove the appliesToSelector hint as there is not PartSelector available
                    BuilderOperation.BuilderTree currentBuilderTree = mBuilderStack.peek();
                    PartSelectorChild.Builder builder = (PartSelectorChild.Builder) currentBuilderTree.getBuilder();
                    builder.setSelectorDefault(null);
                }
            }
        }

        /**
         * Counting support for the cloner's own PartRef visits; cloneWholeElement restores a saved
         * or fresh state into it before cloning starts.
         */
        @Override
        protected PartRef.VisitorSupport createPartRefVisitorSupport() {
            return new CountingVisitorSupport(true);
        }

    }
}
