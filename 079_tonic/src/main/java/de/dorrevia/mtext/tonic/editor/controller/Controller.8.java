package de.dorrevia.mtext.tonic.editor.controller;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.script.dependencies.DataNodeValueChange;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.InstantiateVisitor;
import de.dorrevia.mtext.tonic.dom.Metadata;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.AbstractVisitableParent;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.DataChangeOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.OperationContext;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.editor.controller.asynch.AsyncResourceLoadingExecutor;
import de.dorrevia.mtext.tonic.editor.controller.asynch.Promise;
import de.dorrevia.mtext.tonic.editor.controller.event.ControllerEventListener;
import de.dorrevia.mtext.tonic.format.Formatter;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.format.partial.ReformatManager;
import de.dorrevia.mtext.tonic.format.partial.UnsupportedPartialFormattingException;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.DialogCode;
import de.dorrevia.mtext.tonic.module.ModuleController;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionCollector;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.ui.common.AbstractDocumentEditorUI;
import de.dorrevia.mtext.tonic.ui.common.DialogUI;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.logger.EventLogger;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Controller implements ModuleController<ControllerEventListener>, PartInstanceProvider,
        RuntimeErrorHandler, UndoManager.UndoAffectedRefResourcesProvider {

    private Logger mLogger;

    protected Document mDocument;
    private DocumentView mDocumentView;
    private final List<ControllerEventListener> mControllerListeners = new ArrayList<>();
    protected final ControllerFormatterListener mFormatterListener = createFormatterEventListener();
    protected final UndoManager mUndoManager;
    private final Caret mCaret = new Caret();
    private ContentView mCurrentView;
    private Formatter mFormatter;
    private boolean mReformatRunning;
    private SpanStyle.Builder mChangeStyleValue;
    protected final TextSelectionHandler mTextSelectionHandler = new TextSelectionHandler(this);
    protected final ActionStateManager mActionManager;
    private boolean mIsPartialUpdateEnabled = true;
    private boolean mViewRecyclingEnabled = true;
    protected boolean mViewRecycling;
    private final EventLogger mEventLogger;
    protected AbstractValidationManager mValidationManager;
    private RepeatedViewIndexInfo mResolveOperationRepeatedViewIndexInfo;
    private AsyncResourceLoadingExecutor mAsynchExecutor;
    protected boolean mShowingModelPreview;
    private AbstractModelPreviewManager mModelPreview;

    private final Map<Operation, RepeatedViewIndexInfo> mOperationRepeatedViewIndexInfo = new HashMap<>();
    private AbstractDocumentEditorUI.ValidationStateAccessHandler mUIModificationsValidationStateAccessHandler;

    private void reformatDocumentAndAddUndoAsynch(Operation operation, boolean hadErrors) {
        // Sampled once, when the chain is queued. The first promise uses this snapshot, while the
        // later steps ask again when they run.
        boolean hasPendingFormatterRequests = hasPendingFormatterRequests();
        mAsynchExecutor.addPromise(() -> {
            // The reformat is skipped if it isn't required or if formatter requests were already
            // pending when the chain was queued.
            if (operation.isReformatRequired() && !hasPendingFormatterRequests) {
                reformatDocumentAsynch(false);
            }
        }).then(() ->
                mAsynchExecutor.addPromise(() -> {
            if (shouldRevalidate(hadErrors)) {
                boolean validationStateChanged = mValidationManager.updateValidationState(mDocument.getRoot());
                if (validationStateChanged) {
                    if (mValidationManager.isValidationStateAccessed()) {
                        // clear validation state
                        mValidationManager.clear();
                        // The validation state node is looked up only after the manager is
                        // cleared, so the reinstantiation below reports a change to the current
                        // node.
                        DataNode validationStateDataNode = mDocument.getRoot().getDataNode(DataNode.getNodeNames(Metadata
                                .VALIDATION_STATE.getPath()));

                        mAsynchExecutor.addPromise(() -> reinstantiateDocumentAsynch(InstantiateVisitor.Change.forDataChanged(
                                List.of(new DataNodeValueChange(validationStateDataNode))))).then(() -> {
                            // This runs after the reinstantiation, so pending requests are checked
                            // again at that point rather than using the snapshot.
                            if (!hasPendingFormatterRequests()) {
                                reformatDocumentAsynch(false);
                            }
                        });
                    } else if ((mUIModificationsValidationStateAccessHandler != null) && mUIModificationsValidationStateAccessHandler.validationStateAcessed()) {
                        mUIModificationsValidationStateAccessHandler.update();
                    }
                }
            }
        }).then(() -> {
            // Data change operations get an undo entry only when undo/redo is allowed. This path
            // never formats partially, so the flag is always reset to false.
            if (operation instanceof DataChangeOperation) {
                if (((DataChangeOperation) operation).isUndoRedoAllowed()) {
                    mUndoManager.addUndo(operation, false, hasPendingFormatterRequests());
                }
                ((DataChangeOperation) operation).setFormattedPartially(false);
            } else {
                mUndoManager.addUndo(operation, false, hasPendingFormatterRequests());
            }
        }));
    }


    /**
     * Reformats the document once all asynchronous loads are finished
     *
     * @param showCaret show caret
     */
    protected void reformatDocumentAfterAllLoadsFinished(boolean showCaret) {
        // Nothing is queued without a document or while an instantiation or reformat holds
        // mReformatRunning.
        if (mDocument == null) return;
        if (mReformatRunning) {
            return;
        }

        // A model preview popup is refreshed in place of reformatting the document.
        if (mShowingModelPreview && isModelPreviewPopup()) {
            mModelPreview.refresh();
            return;
        }
        // The executor is initialised and executed only when it was idle. When it is busy, the
        // promises below are added to the chain already running, and that chain is not reset.
        boolean busy = mAsynchExecutor.isBusy();
        if (!busy) mAsynchExecutor.init();

        try {
            // A missing validation state defaults to "OK", so only an explicit "ERROR" counts as
            // earlier errors.
            boolean hadErrors = "ERROR".equals(mDocument.getRoot().getMetadata(Metadata.VALIDATION_STATE, "OK"));

            // With a current operation, the reformat depends on that operation, and the operation
            // is cleared only after validation has been handled. Without one, a full reformat
            // always runs with the given caret flag.
            Operation operation = mUndoManager.getCurrentOperation();
            if (operation != null) {
                mAsynchExecutor.addPromise(() -> {
                    if (operation.isReformatRequired()) {
                        reformatDocumentAsynch(false);
                    }
                }).then(() -> mAsynchExecutor.addPromise(() -> handleValidationStateAfterReformat(hadErrors)).then(() -> mUndoManager.clearCurrentOperation()));

            } else {
                mAsynchExecutor.addPromise(() ->
                        reformatDocumentAsynch(showCaret)).then(() ->
                        handleValidationStateAfterReformat(hadErrors));
            }

            if (!busy) mAsynchExecutor.execute();
        } catch (Exception e) {
            mLogger.warn(e.getMessage(), e);
            showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
        }
    }

    private void handleValidationStateAfterReformat(boolean hadErrors) {
        if (shouldRevalidate(hadErrors)) {
            boolean validationStateChanged = mValidationManager.updateValidationState(mDocument.getRoot());
            if (validationStateChanged) {
                if (mValidationManager.isValidationStateAccessed()) {
                    // clear validation state
                    mValidationManager.clear();
                    DataNode validationStateDataNode = mDocument.getRoot().getDataNode(DataNode.getNodeNames(Metadata
                            .VALIDATION_STATE.getPath()));
                    mAsynchExecutor.addPromise(() -> reinstantiateDocumentAsynch(InstantiateVisitor.Change.forDataChanged(
                            List.of(new DataNodeValueChange(validationStateDataNode))))).then(() -> reformatDocumentAsynch(false));
                } else if ((mUIModificationsValidationStateAccessHandler != null) && mUIModificationsValidationStateAccessHandler.validationStateAcessed()) {
                    mUIModificationsValidationStateAccessHandler.update();
                }
            }
        }
    }

    /**
     * Walks all parts depth first. The getter is called only to load the insertion value ahead of
     * formatting, and its result is discarded.
     */
    private void forceInsertionPointLoad(AbstractVisitableParent root) {
        ArrayList<AbstractPart> childrenList = new ArrayList<>();
        root.getParts(childrenList);
        for (AbstractPart child : childrenList) {
            child.getFreetextInsertionBooleanValue();
            forceInsertionPointLoad(child);
        }
    }

    protected final void reinstantiateDocumentAsynch() {
        reinstantiateDocumentAsynch(InstantiateVisitor.Change.forDataChanged());
    }

    protected final void reinstantiateDocumentAsynch(final InstantiateVisitor.Change change) {
        // Reentrancy guard: a request made while an instantiation or reformat is running is
        // dropped, not queued.
        if (mReformatRunning) return;

        // set a new custom exception handler which will receive any exception thrown by asynch execution
        ContextExceptionCollector collector = new ContextExceptionCollector();
        ContextExceptionHandler previousExceptionHandler = mAsynchExecutor.getCustomExceptionHandler();
        mAsynchExecutor.setCustomExceptionHandler(collector);
        mReformatRunning = true;

        mAsynchExecutor.addPromise(
                new Promise.StateAwareFunctionParam() {
                    // Kept in a field so the restarted flag added on one run is still there if the
                    // promise is restarted again.
                    private InstantiateVisitor.Change mChange = change;
                    @Override
                    public void run(Promise.State state) throws Exception {
                        if (mDocument != null) {
                            loadDocumentLanguage(mDocument.getRoot());
                            mChange = InstantiateVisitor.Change.forRestarted(mChange, state == Promise.State.RESTARTED);
                            DurationProvider.instantiate(mDocument, mChange);
                        }
                    }
                }).then(() -> {
                    // preload the insertion points in a promise of their own
                    mAsynchExecutor.addPromise(() -> forceInsertionPointLoad(mDocument.getRoot()));
                    Root root = mDocument.getRoot();
                    mAsynchExecutor.addPromise(() -> {
                        loadDocumentLanguage(root);
                        mDocument.getRoot().validate();
                    }).then(() -> {
                        updateUIContribution(mDocument);
                        // The document description action parameter is refreshed only while the
                        // root reports the description as unchanged.
                        if (!root.getDocumentDescriptionChanged()) {
                            mActionManager.setActionParameter(ActionCode.DOCUMENT_DESCRIPTION, root.getDocumentDescription());
                        }
                        fireInstantiationFinished();
                    });
                }).onException((e, state) -> {
                    // Handled with the executor's previous handler, not the collector installed
                    // above.
                    handleException(e, mAsynchExecutor.getPreviousExceptionHandler());
                    return true;
                }).doFinally(() -> {
                    mAsynchExecutor.setCustomExceptionHandler(previousExceptionHandler);
                    // report the exceptions collected during the instantiation
                    reportExceptions(collector);
                    mReformatRunning = false;
                });
    }

    protected void fireInstantiationFinished() {
        for (ControllerEventListener l : mControllerListeners) {
            l.instantiationFinished();
        }
    }

    /**
     * Returns false when nothing was queued: no document, a run already in progress, or a model
     * preview popup.
     */
    protected boolean reformatDocumentAsynch(boolean showCaret) {
        if (mDocument == null) {
            return false;
        }
        if (mReformatRunning) {
            return false;
        }
        if (mShowingModelPreview && isModelPreviewPopup()) {
            return false;
        }
        setPositionBeforeFormat(getCurrentElement(), getCurrentInstance(),
                mCurrentView != null && mCurrentView.maintainsFocus() ? Integer.MAX_VALUE : this.mCaret.getTextPosition());

        mAsynchExecutor.addPromise(() ->
                formatDocumentQuietlyAsynch()).then(() -> {
            fireReformattingFinished(ReformatManager.ReformatType.COMPLETE_REFORMAT);
            renderDocument(null, true);
            resolveSpecialCharacters(true);
            initCaret(showCaret);
        });
        return true;
    }

    private void formatDocumentQuietlyAsynch() {
        // set a new custom exception handler which receives all exceptions happening during asynch processing
        ContextExceptionCollector collector = new ContextExceptionCollector();
        ContextExceptionHandler previousExceptionHandler = mAsynchExecutor.getCustomExceptionHandler();
        mAsynchExecutor.setCustomExceptionHandler(collector);

        mAsynchExecutor.addPromise(() -> {
            // If the flag is still set from an earlier run, listeners get a finished event for
            // that run before the new start event.
            if (mReformatRunning) {
                fireReformattingFinished(ReformatManager.ReformatType.COMPLETE_REFORMAT);
            }
            mReformatRunning = true;
            clearFormatterOutput();
            if (mValidationManager != null) {
                mValidationManager.clearFormattingErrors();
            }

            fireReformattingStarted(true);
            try {
                // The old view tree is passed in only while recycling is on. Otherwise null makes
                // the formatter build new views.
                mDocumentView = DurationProvider.format(mFormatter, mDocument, mFormatterListener, mViewRecycling ? mDocumentView : null, false);
            } finally {
                // The listener's reformat is finished even when formatting throws.
                mFormatterListener.finishReformat();
            }
        }).then(() -> checkFormattingSuccessful(collector)).onException((e, state) -> {
            if (e instanceof FormatterException) {
                handleFormatterException((FormatterException) e, mAsynchExecutor.getPreviousExceptionHandler(), collector);
                return true;
            }
            handleException(e, mAsynchExecutor.getPreviousExceptionHandler());
            return true;
        }).doFinally(() -> {
            // Runs after success or failure, so the handler is always restored and the running
            // flag always released.
            mAsynchExecutor.setCustomExceptionHandler(previousExceptionHandler);
            mReformatRunning = false;
        });
    }

    /**
     * Executes the specified operation
     *
     * @param operation the operation
     */
    protected void executeOperation(Operation operation) {
        this.executeOperation(operation, false);
    }

    protected boolean editorManipulationMetadataUpdate(Operation operation) {
        return false;
    }

    /**
     * Executes the specified operation and optionally tries to format document partially
     *
     * @param operation the operation
     * @param partially should document be formatted partially
     */
    protected void executeOperation(Operation operation, boolean partially) {
        if (operation == null) {
            return;
        }
        // Without a document there is no validation state, so this counts as no earlier errors.
        boolean hasErrors = (mDocument == null ? false : "ERROR".equals(mDocument.getRoot().getMetadata(Metadata.VALIDATION_STATE,
                "OK")));

        fireBeforeOperationExecute();

        try {
            beginValidation(operation);
            try {
                TreePosition position;
                // An already executed complex operation is not run again. Its changed elements are
                // passed to the operation contexts, and its after position is used.
                if (operation instanceof ComplexOperation && ((ComplexOperation) operation).isExecuted()) {
                    position = handleExecutedComplexOperation((ComplexOperation) operation);
                } else {
                    if (operation.isExecuted()) {
                        // the operation has been executed already, so only its changed position is taken
                        position = operation.getChangedPosition();
                    } else {
                        position = operation.execute(mDocument);
                    }
                }
                // add the part resolve operation before the instantiation is triggered
                operation = addPartResolveOperation(operation);

                mUndoManager.setCurrentOperation(operation, partially && mIsPartialUpdateEnabled, true);
                operationExecuted(operation, position);

                try {
                    if (operation.isInstantiationRequired()) {
                        // Instantiation rebuilds the document, so a partial reformat can no longer
                        // be used.
                        partially = false;
                        reinstantiateDocument(getChangeFromOperation(operation));
                    }
                }  catch(java.lang.Exception e) {
                    // still reformat and finish the operation before rethrowing
                    reformatDocumentAndAddUndo(operation, partially, position, hasErrors);
                    finishOperation(operation, position, true);
                    throw e;
                }

                reformatDocumentAndAddUndo(operation, partially, position, hasErrors);
                finishOperation(operation, position, true);
            } catch (OperationFailedException e) {
                mLogger.warn(e.getMessage(), e);
                showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
                // reformat to reflect the rollback of a complex operation
                if (e.isRollBackEnabled() && (operation instanceof ComplexOperation)) {
                    reformatDocument(false);
                }
            } finally {
                // Always runs, on success, on failure or on a rethrown exception, so no operation
                // stays current and validation is always ended.
                mUndoManager.clearCurrentOperation();
                endValidation(operation);
            }
        } finally {
            // Always paired with fireBeforeOperationExecute, even when an exception escapes.
            fireAfterOperationExecute();
        }
    }

    private TreePosition handleExecutedComplexOperation(ComplexOperation operation) {
        ComplexOperation complexOperation = operation;
        addChangedElementsToOperationContext(complexOperation);
        return complexOperation.getAfterPosition();
    }

    /**
     * Adds the changed elements of the complex operation to all registered operation contexts.
     *
     * @param complexOperation the complex operation
     */
    private void addChangedElementsToOperationContext(ComplexOperation complexOperation) {
        Element[] changedElements = complexOperation.getChangedElements();

        List<OperationContext> contexts = ContextRegistry.getInstance().getAll(OperationContext.class);
        // No-op when no contexts are registered or nothing changed.
        if (!Utils.isEmpty(contexts) && !Utils.isEmpty(changedElements)) {
            for (OperationContext context : contexts) {
                for (Element element : changedElements) {
                    context.addChangedElement(element);
                }
            }
        }
    }

    private void reformatDocumentAndAddUndo(Operation operation, boolean partially, TreePosition position,
            boolean hadErrors) {
        // Stays false unless a reformat is required and the partial reformat succeeds.
        boolean formattedPartially = false;
        if (operation.isReformatRequired()) {
            formattedPartially = reformatDocument(partially, position);
        }
        if (shouldRevalidate(hadErrors)) {
            boolean validationStateChanged = mValidationManager.updateValidationState(mDocument.getRoot());
            if (validationStateChanged) {
                if (mValidationManager.isValidationStateAccessed()) {
                    // clear validation state
                    mValidationManager.clear();
                    DataNode validationStateDataNode = mDocument.getRoot().getDataNode(DataNode.getNodeNames(Metadata
                            .VALIDATION_STATE.getPath()));
                    reinstantiateDocument(InstantiateVisitor.Change.forDataChanged(List.of(new DataNodeValueChange(validationStateDataNode))));
                    // After reinstantiating, this second reformat decides whether the result
                    // counts as formatted partially.
                    formattedPartially = reformatDocument(partially, position);
                } else if ((mUIModificationsValidationStateAccessHandler != null) && mUIModificationsValidationStateAccessHandler.validationStateAcessed()) {
                    mUIModificationsValidationStateAccessHandler.update();
                }
            }
        }
        if (operation instanceof DataChangeOperation) {
            if (((DataChangeOperation) operation).isUndoRedoAllowed()) {
                mUndoManager.addUndo(operation, formattedPartially);
            }
            ((DataChangeOperation) operation).setFormattedPartially(formattedPartially);
        } else {
            mUndoManager.addUndo(operation, formattedPartially);
        }
    }

    /**
     * Returns the referenced resources affected by undo; the controller itself has none.
     *
     * @return an empty set
     */
    @Override
    public Set<String> getAffectedRefResources() {
        // A new empty set on each call, so callers may change it.
        Set<String> result = new HashSet<>();

        return result;
    }

    public UndoManager getUndoManager() {
        return mUndoManager;
    }

    /**
     * Reformats the document, optionally trying to reformat only the elements around the current caret position
     *
     * @param partially should we try to update the document partially
     */
    public boolean reformatDocument(boolean partially, TreePosition position) {
        // Returns true only when the partial reformat succeeds. The full-reformat fallback and the
        // plain full reformat both return false.
        if (partially && this.mIsPartialUpdateEnabled) {
            try {
                reformatDocumentPartially(position, false);
                return true;
            } catch (UnsupportedPartialFormattingException ex) {
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug(ex.getMessage());
                }
                // The current operation is marked as not formatted partially, so its undo entry
                // matches the full reformat done below.
                if (mUndoManager.isCurrentOperationSet()) {
                    mUndoManager.setCurrentOperationFormattedPartially(false);
                }
                try {
                    if (partially) {
                        // mark the current paragraph view as toxic so it is not recycled
                        ParView currentPar = ViewFinder.getParentView(getCurrentView(), ParView.class);
                        // The paragraph that failed partial formatting is marked toxic, and
                        // recycling is turned on for this one full reformat. The finally block
                        // always turns recycling off again.
                        if ((currentPar != null) && this.mViewRecyclingEnabled) {
                            ViewPropertiesHandler.setToxic(currentPar);
                            mViewRecycling = true;
                        }
                    }
                    String event = "Reformat " + (mViewRecycling ? " with recycling" : " without recycling");
                    logEvent(event, true);
                    reformatDocument(false);
                    logEvent(event, false);
                } finally {
                    mViewRecycling = false;
                }
            }
        } else {
            reformatDocument(false);
        }
        return false;
    }

    protected void logEvent(String eventName, boolean begin) {
        if (mEventLogger != null) {
            mEventLogger.logEvent("Controller", eventName, begin ? "begin" : "end");
        }
    }

    protected EventLogger getEventLogger() {
        return null;
    }

    /**
     * Finishes execution of an operation
     *
     * @param operation the operation
     * @param position the position where operation ended
     */
    protected void operationExecuted(Operation operation, TreePosition position) {
        fireOperationExecuted(operation, position);
        // Any pending style change is dropped after every operation. The text selection is cleared
        // when the operation carries none.
        this.mChangeStyleValue = null;
        TextSelection selection = operation.getTextSelection();
        if (selection == null) {
            this.mTextSelectionHandler.clearTextSelection();
        }
    }

    protected void addExecutedOperation(Operation original, TreePosition position, boolean finishOperation, boolean reformat) {
        // A null operation is ignored.
        if (original == null) {
            return;
        }
        boolean hasErrors = "ERROR".equals(mDocument.getRoot().getMetadata(Metadata.VALIDATION_STATE,
                "OK"));
        operationExecuted(original, position);
        beginValidation(original);
        Operation operation = addPartResolveOperation(original);
        // Here instantiation runs before the operation becomes current and before any reformat.
        // The reformat runs only when requested.
        if (operation.isInstantiationRequired()) {
            reinstantiateDocument(getChangeFromOperation(operation));
        }
        mUndoManager.setCurrentOperation(operation, false, true);
        if (reformat) {
            reformatDocument(false);
        }
        if (shouldRevalidate(hasErrors)) {
            boolean validationStateChanged = mValidationManager.updateValidationState(mDocument.getRoot());
            if (validationStateChanged) {
                if (mValidationManager.isValidationStateAccessed()) {
                    // clear validation state
                    mValidationManager.clear();
                    DataNode validationStateDataNode = mDocument.getRoot().getDataNode(DataNode.getNodeNames(Metadata
                            .VALIDATION_STATE.getPath()));
                    reinstantiateDocument(InstantiateVisitor.Change.forDataChanged(List.of(new DataNodeValueChange(validationStateDataNode))));
                    reformatDocument(false);
                } else if ((mUIModificationsValidationStateAccessHandler != null) && mUIModificationsValidationStateAccessHandler.validationStateAcessed()) {
                    mUIModificationsValidationStateAccessHandler.update();
                }
            }
        }
        endValidation(original);
        // The undo entry is added for every operation here, whatever its type or undo/redo flag.
        mUndoManager.addUndo(operation);
        if (finishOperation) {
            finishOperation(operation, position, true);
        }
    }

    /**
     * Associates the pending repeated view index info with the given operation and resets it.
     *
     * @param operation the operation
     */
    private void storeRepeatedViewIndexInfo(Operation operation) {
        // The pending info is moved to the map under this operation and the field is cleared, so
        // the next operation doesn't pick it up. The map relies on Operation's equals and
        // hashCode. Nothing happens when no info is pending.
        if (mResolveOperationRepeatedViewIndexInfo != null) {
            mOperationRepeatedViewIndexInfo.put(operation, mResolveOperationRepeatedViewIndexInfo);
            mResolveOperationRepeatedViewIndexInfo = null;
        }
    }
}
