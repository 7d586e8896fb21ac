package de.dorrevia.mtext.tonic.editor.controller;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.DocumentChild;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementOperator;
import de.dorrevia.mtext.tonic.dom.element.PartResolveOperator;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.PartInstanceIndex;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.DocumentPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.editor.controller.asynch.AsyncResourceLoadingExecutor;
import de.dorrevia.mtext.tonic.editor.controller.event.ControllerEventListener;
import de.dorrevia.mtext.tonic.editor.spellcheck.SpellCheckManager;
import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.DialogCode;
import de.dorrevia.mtext.tonic.module.ModuleController;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.ui.common.DialogUI;
import de.dorrevia.mtext.tonic.utils.shared.CharacterMatcher;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.RegionView;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;
import java.util.Collections;
import java.util.List;

public class Controller implements ModuleController<ControllerEventListener>, PartInstanceProvider, RuntimeErrorHandler,
        UndoManager.UndoAffectedRefResourcesProvider {
    private String [] mUserRoles = UserRolesContext.EMPTY;

    // the currently active document
    protected Document mDocument;

    // the view representing the currently active document
    private DocumentView mDocumentView;

    /**
     * This holds the caret position before the model preview was inserted. It is null when there
     * is nothing to restore.
     */
    private TreePosition mCaretPositionBeforePreview = null;

    private SpellCheckManager mSpellCheckManager;

    protected final UndoManager mUndoManager;

    // the current caret
    private final Caret mCaret = new Caret();

    // the current ContentView of the caret
    private ContentView mCurrentView;

    // the current text selection
    protected final TextSelectionHandler mTextSelectionHandler = new TextSelectionHandler(this);

    /**
     * This is the resolve operation from the most recent model deletion with resolving enabled.
     */
    protected Operation mPartResolveOperation;

    private AsyncResourceLoadingExecutor mAsynchExecutor;

    // true if a preview of a new model is currently shown
    protected boolean mShowingModelPreview;

    private AbstractModelPreviewManager mModelPreview;

    /**
     * An image is deleted together with its part instance. An attachment section that spans one
     * view or none is deleted entirely. When it spans several views, only its page range is
     * narrowed, based on the view at the caret.
     */
    void handleImageDeletion() {
        final TreePosition treePosition = mCaret.getPosition();
        final Element element = treePosition.resolve(mDocument);
        try {
            if (element instanceof AbstractImage) {
                final AbstractPartInstance partInstance = getPartInstance(mCaret.getViewPosition().resolve(
                        mDocumentView));
                final Operation operation =
                        getElementOperator().deleteImage(treePosition, (AbstractImage) element, partInstance);

                executeOperation(operation);
            } else if (element instanceof AttachmentSection) {
                final List<ParentedView> views = (List<ParentedView>) getElementViews(element);
                Operation operation = null;
                if (views.size() <= 1) {
                    operation = getElementOperator().delete(treePosition, element, true, getCurrentInstance());
                } else {
                    ParentedView current = mCaret.getViewPosition().resolve(mDocumentView);
                    String range = ViewFinder.buildPageRange(views, current);
                    if (!Utils.isEmpty(range)) {
                        // The page range and the resolved page range are set by one
                        // ComplexOperation, so that both are executed together.
                        ComplexOperation op = new ComplexOperation(false);
                        op.addOperation(((AttachmentSection) element).setPageRange(range, mUserRoles));
                        op.addOperation(((AttachmentSection) element).setResolvedPageRange(range, mUserRoles));
                        operation = op;
                    }
                }
                executeOperation(operation);
            }
        } catch (OperationFailedException e) {
            actionPerformanceFailed(ActionCode.DELETE, null, e);
        }
    }

    /**
     * The current misspelled word is selected and then overwritten by the correction. Nothing
     * happens when no word is marked.
     */
    void handleWordCorrection(String correction) {
        final ViewTextSelection toReplace = mSpellCheckManager.getCurrentWordSelection();
        if (toReplace != null) {
            mTextSelectionHandler.setTextSelection(calculateTextSelection(toReplace));
            handleInsertion(correction);
        }
    }

    /**
     * The word is delimited by non-whitespace characters and searched only within the caret's
     * paragraph. The selection is cleared after the style change.
     */
    void disableWordSpellChecking() throws OperationFailedException {
        final ViewTreePosition position = mCaret.getViewPosition();
        final WordFinder finder = new WordFinder();
        final ViewTextSelection selection = finder.getWordAt(position,
                Collections.singletonList(ViewFinder.getParentView(position.resolve(mDocumentView), ParView.class)),
                CharacterMatcher.NON_WHITESPACE_MATCHER);
        if (selection != null) {
            changeSpanStyleOnTextSelection(calculateTextSelection(selection), ActionCode.WORD_SPELL_CHECKING, null);
            mTextSelectionHandler.clearTextSelection();
        }
    }

    /**
     * Returns false when the operator produced no operation, meaning nothing could be moved. The
     * instantiate flag is set only when a part is moved.
     */
    protected boolean handleModelMove(AbstractElement element, boolean down) throws OperationFailedException {
        final boolean isModel = element instanceof AbstractPart;
        AbstractOperation operation = (AbstractOperation) (element instanceof DocumentChild ? getElementOperator()
                .moveDocumentChild((DocumentChild) element, down) : getElementOperator().moveElement(element, down));

        if (operation != null) {
            operation.setInstantiate(isModel);

            // Some operators execute the move themselves. Such an operation is only registered for
            // undo, so that it does not run twice.
            if (operation.isExecuted()) {
                addExecutedOperation(operation, new TreePosition(element));
            } else {
                executeOperation(operation);
            }

            // After moving a document part ref, the editor jumps to the page of the current view.
            // After moving a non-part element, it goes to the attachment.
            if (isModel) {
                if (element instanceof DocumentPartRef) {
                    final PageView page = ViewFinder.getParentView(mCurrentView, PageView.class);
                    fireEditorAction(ActionCode.GO_TO_PAGE, mDocumentView.getChildIndex(page));
                }
            } else {
                // we moved a direct attachment
                goToAttachment();
            }
            return true;
        }
        return false;
    }

    /**
     * When resolving is enabled, the parts under the element's parent are resolved again first,
     * which can detach the element. The element's position, its enclosing part and that part's
     * first instance are captured beforehand so that the element can be found again in the
     * resolved tree. A PartRef is deleted through its own delete(); any other element is deleted
     * through the element operator at the caret position.
     */
    protected void handleModelDeletion(AbstractElement element) throws OperationFailedException {
        if (isResolvingEnabled()) {
            final TreePosition modelPosition = new TreePosition(element);
            final AbstractPart part = ElementFinder.getParentAbstractPart(element);
            TreePosition partPosition = new TreePosition(part);
            AbstractPartInstance instance = mDocument.getPartInstanceIndex().getPartInstance(part, 0);
            mPartResolveOperation =
                    new PartResolveOperator().resolveParts(mDocument, new TreePosition(element.getParent()), null);
            // If the deleted element was the part itself, the instance's part takes its place.
            // Otherwise its old position is mapped into the instance relative to the old part
            // position.
            if (!element.isAttached()) {
                if (element == part) {
                    // the part is no longer valid, the top level element must
                    // be the instance
                    element = instance.getPart();
                } else {
                    TreePosition updated = TreePosition.fromPartPosition(partPosition, modelPosition, instance);
                    element = (AbstractElement) updated.resolve(mDocument);
                }
            }
        }
        final Operation deleteOperation =
                element instanceof PartRef ? element.delete() : getElementOperator().delete(mCaret.getPosition(),
                        element, true, getCurrentInstance());
        executeOperation(deleteOperation);
    }

    /**
     * This works in two steps. A TreePosition opens the insert dialog, and the dialog returns an
     * InsertDocumentPartParameter, which is then inserted.
     */
    private void handleDocumentPartInsertion(Object data) throws OperationFailedException {
        if (data instanceof TreePosition) {
            showDialog(DialogCode.INSERT_DOCUMENT_PART, new InsertDocumentPartParameter(mDocument, (TreePosition) data));
        } else {
            InsertDocumentPartParameter parameter = ((InsertDocumentPartParameter) data);
            AbstractOperation operation =
                    (AbstractOperation) getElementOperator().insertElementWithResolving(mCaret.getPosition(),
                            parameter.getPosition(), getCurrentInstance(), parameter.getModel());
            operation.setInstantiate(true);

            executeOperation(operation);

            PageView page = null;
            // A part without any span is reached through the page of the first view of its first
            // attachment section. Otherwise the page of the current view is used.
            if (ElementFinder.findFirstSpan(parameter.getModel().getPart()) == null) {
                final AttachmentSection attachment =
                        ElementFinder.findFirstDomElement(parameter.getModel().getPart(), AttachmentSection.class);
                final List<ParentedView> views = (List<ParentedView>) getElementViews(attachment);
                if (!Utils.isEmpty(views)) {
                    page = ViewFinder.getParentView(views.get(0), PageView.class);
                }
            } else {
                page = ViewFinder.getParentView(mCurrentView, PageView.class);
            }
            if (page != null) {
                fireEditorAction(ActionCode.GO_TO_PAGE, mDocumentView.getChildIndex(page));
            }
        }
    }

    /**
     * A null value is ignored and a Throwable is shown in the error dialog. A permanent insertion
     * turns an existing preview into a real modification, or builds and inserts the model when
     * there was no preview. Otherwise a preview is shown.
     */
    protected void handleModelInsertion(Object data) throws OperationFailedException {
        if (data == null) {
            return;
        }
        if (data instanceof Throwable) {
            showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter((Throwable) data));
            return;
        }
        final InsertModelParameter param = (InsertModelParameter) data;
        final PartRef.Builder builder = param.getBuilder();
        if (param.isPermanent()) {
            // A non-null info means a preview was already in the document. Its operation becomes
            // permanent and nothing is built again. If that operation inserted a PartRef, its
            // first child part is passed to the highlight info.
            final UndoManager.OperationInfo info = mUndoManager.makePermanent();
            if (info != null && info.getOperation() instanceof AbstractElement.InsertOperation) {
                final Element insertedElement =
                        ((AbstractElement.InsertOperation) info.getOperation()).getElement();
                if (insertedElement instanceof PartRef) {
                    getInsertModelHighlightInfo().setInsertedPart((Part) insertedElement.getChildren().get(0));
                }
            }
            mCaret.setShow(true);
            mCaret.setAutoScroll(false);
            // This check runs only after the preview has been made permanent and the caret flags
            // have been changed.
            if (builder == null) {
                throw new OperationFailedException(DOMMessagesService.Instance.get()
                        .modelInsertion_Failed());
            }

            // asynchronous execution
            mAsynchExecutor.addPromise(() -> {
                        // the builder will create resources asynchronously.
                        // We need the base of the document for this, so we
                        // push the context here
                        pushBaseContext();

                        // When info is non-null the model is already in the document, so this
                        // stage does nothing for that case.
                        if (info == null) {
                            if (param.getParent() == null) {
                                // Insert as part refs as modification. When a part is
                                // inserted as reference, a new instance of the referenced
                                // part is created and a part ref (the model) is created
                                // referencing this instance. Only this part ref must be
                                // inserted in the model instance, not the instance!
                                final PartRef ref = builder.build(getCurrentInstance());

                                ComplexOperation deleteTemporaryParagraph = null;
                                if (ref instanceof ContainerPartRef) {
                                    // if a text paragraph is before the position of
                                    // the inserted container or container list ...
                                    // ... delete it but undo after the current
                                    // modification is done
                                    deleteTemporaryParagraph = deleteTemporaryElement();
                                }

                                handleInsertion(ref, deleteTemporaryParagraph, true);
                            } else {
                                final PartInstanceIndex index = mDocument.getPartInstanceIndex();
                                final AbstractPart part = ElementFinder.getParentAbstractPart(param
                                        .getParent());
                                final List<AbstractPartInstance> instances = index.getPartInstanceList(part);
                                // The element is built for the first instance of the parent's
                                // part, or for the current instance when that part has none.
                                final Element element = builder.build(instances.isEmpty() ? getCurrentInstance() :
                                        instances.get(0));
                                if (param.getIndex() == -1) {
                                    insertElement(element, param.getParent(), null, true);
                                } else {
                                    insertElement(element, param.getParent(), null,
                                            param.getIndex());
                                }
                            }
                        }
                    })
                    .then(() -> {
                        hideModelPreview();
                        final TreePosition position;
                        if (info == null) {
                            // A built ref that is not attached means the insertion did nothing,
                            // and this is reported as a failure.
                            if (!((PartRef) builder.getBuiltInstance()).isAttached()) {
                                onModelInsertionFailed(data);
                                return;
                            }

                            position = new TreePosition((Element) builder.getBuiltInstance());
                        } else {
                            final Operation operation = info.getOperation();
                            if (isModelPreviewPopup()) {
                                if (!operation.isExecuted()) {
                                    onModelInsertionFailed(data);
                                    return;
                                }
                            }

                            // For a ComplexOperation the position after the whole operation is
                            // used. For any other operation, its own position is used.
                            position = operation instanceof ComplexOperation ? ((ComplexOperation) operation)
                                    .getAfterPosition() : operation.getPosition();
                            setCaretPosition(position, false);
                        }

                        // with this, the complete refd structure is scrolled
                        // into view. For a document part ref, the first span is
                        // used, for all other refs it's the last span
                        Element element = position.resolve(mDocument);
                        final Span span;
                        final boolean top;
                        if (element instanceof DocumentPartRef) {
                            span = ElementFinder.findFirstSpan(element);
                            top = true;
                        } else {
                            // The cast to PartRef below relies on getParts(...) returning at least
                            // one enclosing part ref first.
                            if (!(element instanceof PartRef)) {
                                // element is direct or indirect part of the
                                // inserted part ref
                                element = (Element) ElementFinder.getParts(element, false, true).get(0);
                            }
                            span = ElementFinder.findLastSpan(element);
                            top = false;
                        }
                        scrollToModel((PartRef) element, span, top);

                        fireEditorAction(ActionCode.INSERT_MODEL, element);
                    })
                    .doFinally(() -> ContextRegistry.getInstance().pop(BaseContext.class))
                    .onException((e, state) -> {
                        handleModelInsertionFailure(e, data);
                        return true;
                    });
        } else {

            mAsynchExecutor.addPromise(() -> {
                        // the builder will create resources asynchronously.
                        // We need the base of the document for this, so we
                        // push the context here
                        pushBaseContext();
                        // The BaseContext pushed above is popped in doFinally, so the push and pop
                        // stay paired even when this call throws.
                        handleModelPreviewInsertion(param);
                    })
                    .doFinally(() -> ContextRegistry.getInstance().pop(BaseContext.class))
                    .onException((e, state) -> {
                        // Only OperationFailedException is consumed here. Returning false leaves
                        // any other exception unhandled by this callback.
                        if (e instanceof OperationFailedException) {
                            actionPerformanceFailed(ActionCode.INSERT_MODEL, data,
                                    (OperationFailedException) e);
                            return true;
                        }

                        return false;
                    });
        }
    }

    private void onModelInsertionFailed(Object data) {
        updateUIContribution(mDocument);

        final OperationFailedException e =
                new OperationFailedException(DOMMessagesService.Instance.get()
                        .modelInsertion_Failed());
        actionPerformanceFailed(ActionCode.INSERT_MODEL, data, e);
    }

    /**
     * Any other exception is wrapped with the generic failure message, and kept as the cause.
     */
    protected void handleModelInsertionFailure(Exception exception, Object data) {
        if (!(exception instanceof OperationFailedException)) {
            actionPerformanceFailed(ActionCode.INSERT_MODEL, data, new OperationFailedException(
                    DOMMessagesService.Instance.get().modelInsertion_Failed(), exception));
        } else {
            actionPerformanceFailed(ActionCode.INSERT_MODEL, data, (OperationFailedException) exception);
        }
    }

    /**
     * The base is read each time getBase() is called, not when the context is pushed, and it is
     * null while no document is loaded. Every push must be matched by pop(BaseContext.class).
     */
    public void pushBaseContext() {
        ContextRegistry.getInstance().push(BaseContext.class, new BaseContext() {
            @Override
            protected FolderName getBase() {
                return Controller.this.mDocument == null ? null : Controller.this.mDocument.getRoot().getBase();
            }
        });
    }

    /**
     * Deletes the temporary element at the caret, or its parent when the parent is temporary too.
     * The deletion runs quietly and the caret moves to the resulting position. The deletion is
     * returned wrapped in a ComplexOperation. The result is null when a text selection exists,
     * when the caret is not on a temporary element, or when the deletion fails.
     */
    private ComplexOperation deleteTemporaryElement() {

        if (getTextSelectionHandler().getTextSelection() != null) {
            // If the text selection is active, we don't need to delete a temporary element.
            // The selection will be removed by overwriting anyway ...
            return null;
        }

        // if a text paragraph is at the current position ...
        final TreePosition caretPosition = getCaretPosition();
        final Element element = caretPosition.resolve(getDocument(), true);
        if (element instanceof AbstractElement && ((AbstractElement) element).isTemporary()) {
            ElementOperator elementOperator = new ElementOperator(getDocument());

            Operation deletion = null;
            try {
                final Element parent = element.getParent();
                if (parent instanceof AbstractElement && ((AbstractElement) parent).isTemporary()) {
                    // the parent is temporary as well, in this case we delete the whole parent
                    deletion = elementOperator.delete(new TreePosition(parent), parent, true, getCurrentInstance());
                } else {
                    deletion = elementOperator.delete(new TreePosition(element), element, true, getCurrentInstance());
                }

                final ComplexOperation op;
                if (deletion instanceof ComplexOperation) {
                    op = (ComplexOperation) deletion;
                } else {
                    op = new ComplexOperation(false);
                    op.addOperation(deletion);
                }

                // The deletion is executed now. The returned ComplexOperation is handed on to the
                // insertion that follows.
                final TreePosition executeOperationQuietly = executeOperationQuietly(deletion);
                getCaret().setPosition(executeOperationQuietly);

                return op;
            } catch (OperationFailedException e) {
                return null;
            }
        }
        return null;
    }

    public TreePosition getCaretPosition() {
        return getCaret().getPosition();
    }

    /**
     * Shows a temporary preview of a model. Any earlier preview is undone first, so at most one
     * preview is in the document. The ref is then built and inserted asynchronously. On success
     * the state is recorded as the last temporary one, so that a later clearTemporary() can undo
     * it.
     */
    private void handleModelPreviewInsertion(InsertModelParameter param)
            throws OperationFailedException {
        final PartRef.Builder builder = param.getBuilder();
        if (builder == null) {
            return;
        }

        // A non-null info means an earlier preview was undone here. The failure handlers use it to
        // finish that undo at the returned position instead of restoring the saved caret.
        final UndoManager.OperationInfo info = mUndoManager.clearTemporary();
        TreePosition position = null;
        if (info != null) {
            position = info.getOperation().undo(mDocument);
            setCaretPosition(position, false, false);
        } else {
            if (mCurrentView == null) {
                // We did not undo anything so the position is still the same
                setCaretPosition(mCaret.getPosition(), false, false);
            }
        }

        mCaret.setShow(false);
        mCaretPositionBeforePreview = mCaret.getPosition();

        final RegionView region = findCurrentRegion();
        AbstractPartInstance instance = getCurrentInstance();
        if (param.getParent() != null) {
            final PartInstanceIndex index = mDocument.getPartInstanceIndex();
            final AbstractPart part = ElementFinder
                    .getParentAbstractPart(param.getParent());
            final List<AbstractPartInstance> instances = index
                    .getPartInstanceList(part);
            if (!instances.isEmpty()) {
                instance = instances.get(0);
            }
        }

        final PartRef ref;
        try {
            ref = builder.build(instance);
            // This flag is set only once the ref was built successfully.
            mShowingModelPreview = true;
        } catch (OperationFailedException e) {
            // tells the modelpreviewpopup that the preview was canceled
            handleModelPreviewInsertionFailure(position, info, e);
            return;
        }
        if (isModelPreviewPopup()) {
            mModelPreview.prepareTitles(region, param.getTitle(),
                    param.getDescription());
        }
        final PartRef refParam = ref;

        // if a text paragraph is before the position of
        // the inserted container or container list ...
        // ... delete it but undo after the current modification
        // is done
        final ComplexOperation deleteTemporaryParagraph =
                ref instanceof ContainerPartRef ? deleteTemporaryElement() : null;

        // we save the position before the async insertion because the insertion
        // changes it ...
        mCaretPositionBeforePreview = mCaret.getPosition();

        final TreePosition positionParam = position;
        mAsynchExecutor.addPromise(() -> {
                    // execute the modification
                    if (param.getParent() == null) {
                        handleInsertion(refParam, deleteTemporaryParagraph, true);
                    } else {
                        if (param.getIndex() == -1) {
                            insertElement(refParam, param.getParent(), deleteTemporaryParagraph, true);
                        } else {
                            // With an explicit index, the temporary paragraph deletion is not
                            // handed to insertElement.
                            insertElement(refParam, param.getParent(), null, param.getIndex());
                        }
                    }
                })
                .then(() -> {
                    // scroll the new model in the visible area
                    // check if the part ref is attached to document. If not, something
                    // went wrong an no model must be inserted!
                    boolean attached = ((PartRef) builder.getBuiltInstance()).isAttached();
                    if (attached) {
                        // save state as 'last temporary' to reuse it ...
                        mUndoManager.setLastTemporary();

                        if (isModelPreviewPopup()) {
                            mModelPreview.showModelPreview(mDocument.getRoot(), region, refParam,
                                    getCurrentInstance());
                        } else {
                            mCaret.setShow(false);
                            final Span span = ElementFinder
                                    .findFirstSpan((Element) builder.getBuiltInstance());
                            scrollToModel(refParam, span, true);
                        }
                    } else {
                        // something went wrong an no model must be inserted!
                        handleModelPreviewInsertionFailure(positionParam, info,
                                new OperationFailedException(DOMMessagesService.Instance.get()
                                        .modelInsertion_Failed()));
                    }
                }).onException((e, state) -> {
                    // The ref may already be attached even though a later step failed. It is then
                    // still recorded as the last temporary, so that removing the preview can undo
                    // it.
                    mCaretPositionBeforePreview = null;
                    // check if the part ref is attached to document. If not, something
                    // went wrong an no model must be inserted!
                    boolean attached = ((PartRef) builder.getBuiltInstance()).isAttached();
                    if (attached) {
                        // save state as 'last temporary' to reuse it ...
                        mUndoManager.setLastTemporary();
                    }

                    fireEditorAction(ActionCode.INSERT_MODEL, new OperationFailedException(
                            DOMMessagesService.Instance.get().modelInsertion_Failed()));
                    return true;
                });
    }

    /**
     * If the caret's view cannot be resolved, the first RegionView of the document is used.
     */
    private RegionView findCurrentRegion() {
        ContentView currentView = mCurrentView;
        if (currentView == null) {
            try {
                currentView = mCaret.getViewPosition().resolveContentView(mDocumentView);
            } catch (Exception e) {
                // ignored: if the position cannot be resolved, the first RegionView
                // of the document is used.
                currentView = null;
            }
        }
        RegionView region = currentView == null ? ViewFinder.findFirstView(mDocumentView, RegionView.class) : ViewFinder
                .getParentView(currentView, RegionView.class);
        return region;
    }

    /**
     * A document part ref whose first child is rendered first as a page is shown by jumping to
     * that page. Anything else is scrolled to the last view of the given span. Nothing happens
     * when the span has no views.
     */
    private void scrollToModel(PartRef model, Span span, boolean top) {
        if (model instanceof DocumentPartRef && model.getPart().getChildCount() > 0) {
            // Use first child element of documentpart to allow navigation to
            // pagenumber and scroll to start of page
            final List<ParentedView> views =
                    (List<ParentedView>) getElementViews((Element) model.getPart().getChildren().get(0));
            if (!Utils.isEmpty(views)) {
                if (views.get(0) instanceof PageView) {
                    fireEditorAction(ActionCode.GO_TO_PAGE,
                            mDocumentView.getChildIndex((PageView) views.get(0)));
                    return;
                }
            }
        }

        final List<ParentedView> views = getSpanViews(span);
        if (!views.isEmpty()) {
            fireEditorAction(ActionCode.SCROLL_TO_VIEW, new ScrollViewParameter(
                    (ContentView) views.get(views.size() - 1), top));
        }
    }

    /**
     * Hides the popup and the caret. If an earlier preview was undone, the document is reformatted
     * and that undo is finished at the given position. Otherwise the caret saved before the
     * preview is restored. Listeners always receive INSERT_MODEL with the exception.
     */
    protected void handleModelPreviewInsertionFailure(TreePosition position, UndoManager.OperationInfo info, Exception e) {
        if (isModelPreviewPopup()) {
            mModelPreview.hide();
        }
        mCaret.setShow(false);

        if (info != null) {
            reformatDocument(false);
            finishOperation(info.getOperation(), position);
        } else {
            // nothing was previously undone, so we are still at the same caret position like before the preview
            // was inserted, so only restore it
            restoreCaretPositionBeforeModelPreview();
        }
        fireEditorAction(ActionCode.INSERT_MODEL, e);

        mCaretPositionBeforePreview = null;
    }

    /**
     * This is the same as the model preview failure, but without a popup to hide, and it reports
     * INSERT_FAVOURITE.
     */
    protected void handleFavouritePreviewInsertionFailure(TreePosition position, UndoManager.OperationInfo info, Exception e) {
        mCaret.setShow(false);

        if (info != null) {
            reformatDocument(false);
            finishOperation(info.getOperation(), position);
        } else {
            // nothing was previously undone, so we are still at the same caret position like before the preview
            // was inserted, so only restore it
            restoreCaretPositionBeforeModelPreview();
        }
        fireEditorAction(ActionCode.INSERT_FAVOURITE, e);

        mCaretPositionBeforePreview = null;
    }

    /**
     * Undoes the temporary preview model, and restores the caret only when a document is loaded.
     * The popup shows the titles of the next model when another InsertModelParameter is given, and
     * is hidden otherwise.
     */
    private void removePreview(Object data) {
        // remove the temporarly model inserted during the model preview
        final UndoManager.OperationInfo info = mUndoManager.clearTemporary();
        if (info != null) {
            if (mDocument != null) {
                executeUndoRedo(info, true);
                restoreCaretPositionBeforeModelPreview();
            }
        }

        if (isModelPreviewPopup()) {
            // update the current model preview popup if the selected
            // model changes, otherwise hide it
            if (data instanceof InsertModelParameter) {
                final InsertModelParameter next = (InsertModelParameter)data;
                final RegionView region = findCurrentRegion();
                mModelPreview.prepareTitles(region, next.getTitle(), next.getDescription());

            } else {
                mModelPreview.hide();
            }
        }
    }

    /**
     * setCaretPosition may change the caret's hidden flag, so the flag is saved and put back. The
     * saved position is used only once.
     */
    private void restoreCaretPositionBeforeModelPreview() {
        if (mCaretPositionBeforePreview != null) {
            boolean prevCaretHidden = mCaret.isHidden();
            setCaretPosition(mCaretPositionBeforePreview, false, false);
            mCaretPositionBeforePreview = null;
            mCaret.setHidden(prevCaretHidden);
        }
    }

    /**
     * Returns false when no document is loaded or the insertion fails. The exception is swallowed
     * here.
     */
    protected boolean handleInsertion(Object toInsert) {
        if (!isDocumentAvailable()) {
            return false;
        }
        try {
            return handleInsertion(toInsert, null, false);
        } catch (OperationFailedException e) {
            return false;
        }
    }

    protected boolean handleInsertion(Object toInsert, ComplexOperation operation,
                                      boolean instantiate)
        throws OperationFailedException {
        // The four-argument overload signals success with a non-null result.
        if (handleInsertion(toInsert, operation, instantiate, false) != null) {
            return true;
        }
        return false;
    }

}
