package de.dorrevia.mtext.tonic.editor.controller;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.script.dependencies.DataNodeValueChange;
import de.dorrevia.mtext.tonic.dom.DesignerContext;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.InstantiateVisitor;
import de.dorrevia.mtext.tonic.dom.Metadata;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperationDecorator;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.editor.controller.asynch.AsyncResourceLoadingExecutor;
import de.dorrevia.mtext.tonic.editor.controller.event.ControllerEventListener;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.DialogCode;
import de.dorrevia.mtext.tonic.module.ModuleController;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.ui.common.AbstractDocumentEditorUI;
import de.dorrevia.mtext.tonic.ui.common.DialogUI;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.InlineFieldView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Controller implements ModuleController<ControllerEventListener>, PartInstanceProvider, RuntimeErrorHandler,
        UndoManager.UndoAffectedRefResourcesProvider {
    private Logger mLogger;
    protected Document mDocument;
    private DocumentView mDocumentView;

    protected final UndoManager mUndoManager;

    private final Caret mCaret = new Caret();
    private ContentView mCurrentView;
    private FocusEventHandler mFocusHandler;

    protected final TextSelectionHandler mTextSelectionHandler = new TextSelectionHandler(this);

    private boolean mIsPartialUpdateEnabled = true;

    protected AbstractValidationManager mValidationManager;

    private boolean mUndoRedoExecuting;
    private boolean mUndoExecutedFlag = false;

    private AsyncResourceLoadingExecutor mAsynchExecutor;

    protected boolean mShowingModelPreview;

    private final Map<Operation, RepeatedViewIndexInfo> mOperationRepeatedViewIndexInfo = new HashMap<>();
    private AbstractDocumentEditorUI.ValidationStateAccessHandler mUIModificationsValidationStateAccessHandler;

    /*
     * Perform the following steps:
     * initialize async execution, add part resolve asynch
     * do instantiation (maybe)
     * do reformat asynch
     * update validation state asynch
     * <p>
     * finishOperation is called after the validation state has been updated, if requested
     */
    protected void addExecutedOperationAsynch(Operation original, TreePosition position, boolean finishOperation, boolean reformat) {
        // A null operation returns before validation begins, so no endValidation is owed.
        if (original == null) {
            return;
        }
        // The model preview popup never reformats, even when the caller asks for it.
        if (mShowingModelPreview && isModelPreviewPopup()) {
            reformat = false;
        }
        final boolean finalReformat = reformat;
        // Read before the operation is recorded, so the later shouldRevalidate check sees the
        // state from before this change; a missing value counts as "OK".
        boolean hasErrors = "ERROR".equals(mDocument.getRoot().getMetadata(Metadata.VALIDATION_STATE, "OK"));
        operationExecuted(original, position);
        beginValidation(original);
        Operation operation = addPartResolveOperation(original);
        // When the executor is already running, the new steps join its queue; init and execute run
        // only on an idle executor, so a running chain is never restarted.
        boolean busy = mAsynchExecutor.isBusy();
        if (!busy) {
            mAsynchExecutor.init();
        }
        final Operation operationParam = operation;
        mAsynchExecutor.addPromise(() -> {
            if (operationParam.isInstantiationRequired()) {
                reinstantiateDocumentAsynch();
            }
        }).then(() -> {
            // Set as the current operation only after any reinstantiation, and before reformatting
            // and revalidation run.
            mUndoManager.setCurrentOperation(operationParam, false, true);
            mAsynchExecutor.addPromise(() -> {
                if (finalReformat) {
                    reformatDocumentAsynch(false);
                }
            }).then(() -> mAsynchExecutor.addPromise(() -> {
                if (shouldRevalidate(hasErrors)) {
                    boolean validationStateChanged = mValidationManager.updateValidationState(mDocument.getRoot());
                    if (validationStateChanged) {
                        // update validation state, and re-instantiate/ reformat document if necessary (i.e. if validation state is used in the document)
                        if (mValidationManager.isValidationStateAccessed()) {
                            // The document reads the validation state, so its data node is
                            // reported as changed to reinstantiate the dependent content, and
                            // reformatting runs only after that.
                            mValidationManager.clear();
                            DataNode validationStateDataNode = mDocument.getRoot().getDataNode(DataNode.getNodeNames(Metadata.VALIDATION_STATE.getPath()));
                            mAsynchExecutor.addPromise(() -> reinstantiateDocumentAsynch(InstantiateVisitor.Change.forDataChanged(List.of(new DataNodeValueChange(validationStateDataNode)))))
                                    .then(() -> reformatDocumentAsynch(false));
                        } else if (mUIModificationsValidationStateAccessHandler != null && mUIModificationsValidationStateAccessHandler.validationStateAcessed()) {
                            mUIModificationsValidationStateAccessHandler.update();
                        }
                    }
                }
            }).then(() -> {
                // Recorded for undo only as the last step, after reformatting and revalidation;
                // finishOperation runs only when the caller asked for it.
                endValidation(original);
                mUndoManager.addUndo(operationParam);
                if (finishOperation) {
                    finishOperation(operationParam, position, true);
                }
            }));
        });
        try {
            if (!busy) {
                mAsynchExecutor.execute();
            }
        } catch (Exception e) {
            mLogger.warn(e.getMessage(), e);
            showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
            mUndoManager.clearCurrentOperation();
            endValidation(operation);
        }
    }

    /**
     * Shorthand that passes true for both flags.
     */
    protected void addExecutedOperation(Operation operation, TreePosition position) {
        addExecutedOperation(operation, position, true, true);
    }

    protected void clearUndoManager() {
        mUndoManager.clear();
    }

    protected void clearLastSave() {
        mUndoManager.clearLastSave();
    }

    protected void handleUndo() {
        if (mUndoManager.hasUndo()) {
            executeUndoRedo(mUndoManager.popUndo(), true);
        }
    }

    protected void handleRedo() {
        if (mUndoManager.hasRedo()) {
            executeUndoRedo(mUndoManager.popRedo(), false);
        }
    }


    public boolean isUndoRedoExecuting() {
        return mUndoRedoExecuting;
    }

    /**
     * @return true if the last executed undo/redo operation was an undo operation, false if it was a redo operation
     */
    public boolean isLastExecutedUndo() {
        return mUndoExecutedFlag;
    }

    protected void executeUndoRedo(UndoManager.OperationInfo operationInfo, boolean undo) {
        doExecuteUndoRedo(operationInfo.getOperation(), operationInfo.isFormattedPartially(), undo);
    }

    protected void doExecuteUndoRedo(Operation operation, boolean partially, boolean undo) {
        // Set before the undo or redo runs, so listeners and operations can query
        // isUndoRedoExecuting and isLastExecutedUndo while it runs.
        mUndoRedoExecuting = true;
        mUndoExecutedFlag = undo;
        // Captured before undo or redo changes the document; see shouldRevalidate below.
        boolean hasErrors = "ERROR".equals(mDocument.getRoot().getMetadata(Metadata.VALIDATION_STATE, "OK"));
        fireBeforeOperationExecute();
        try {
            beginValidation(operation);
            try {
                TreePosition position = undo ? operation.undo(mDocument) : operation.redo(mDocument);
                // Partial formatting applies only if it was recorded for the operation and is
                // enabled on this controller; a redo is marked with true, an undo with false.
                mUndoManager.setCurrentOperation(operation, (partially && mIsPartialUpdateEnabled), !undo);
                operationExecuted(operation, position);
                if (operation.isInstantiationRequired()) {
                    reinstantiateDocument(getChangeFromOperation(operation));
                }

                // add temporary element listeners for undo when no designer context is present
                DesignerContext designerContext = (DesignerContext) ContextRegistry.getInstance().get(DesignerContext.class);
                // Only an undo gets these listeners.
                if (designerContext == null && undo) {
                    addTempElementCaretListener(operation);
                }

                reformatDocument(partially, position);
                if (shouldRevalidate(hasErrors)) {
                    boolean validationStateChanged = mValidationManager.updateValidationState(mDocument.getRoot());
                    if (validationStateChanged) {
                        // update validation state, and re-instantiate/ reformat document if necessary (i.e. if validation state is used in the document)
                        if (mValidationManager.isValidationStateAccessed()) {
                            mValidationManager.clear();
                            DataNode validationStateDataNode = mDocument.getRoot().getDataNode(DataNode.getNodeNames(Metadata.VALIDATION_STATE.getPath()));
                            reinstantiateDocument(InstantiateVisitor.Change.forDataChanged(List.of(new DataNodeValueChange(validationStateDataNode))));
                            reformatDocument(partially, position);
                        } else if (mUIModificationsValidationStateAccessHandler != null && mUIModificationsValidationStateAccessHandler.validationStateAcessed()) {
                            mUIModificationsValidationStateAccessHandler.update();
                        }
                    }
                }
                // Restored before finishOperation, so the caret fix-up there starts from the
                // restored index.
                restoreRepeatedViewIndex(operation);
                // An undo counts as not executed, a redo as executed.
                finishOperation(operation, position, !undo);
            } catch (OperationFailedException e) {
                handleUndoRedoFailure(operation, e, undo);
            } finally {
                mUndoManager.clearCurrentOperation();
                endValidation(operation);
                mUndoRedoExecuting = false;
            }
        } finally {
            fireAfterOperationExecute();
        }
    }

    private void restoreRepeatedViewIndex(Operation operation) {
        RepeatedViewIndexInfo info = mOperationRepeatedViewIndexInfo.get(operation);
        // A complex operation without its own entry falls back to the entry of its first child; an
        // empty list restores nothing.
        if (info == null && operation instanceof ComplexOperation) {
            List<Operation> operationList = ((ComplexOperation) operation).getOperationList();
            if (operationList.size() > 0) {
                info = mOperationRepeatedViewIndexInfo.get(operationList.get(0));
            }
        }
        if (info != null) {
            info.restore(mCaret);
        }
    }

    private void addTempElementCaretListener(Operation operation) {
        // Recurses into nested complex operations; every leaf must be an AbstractOperation, or the
        // cast below throws ClassCastException.
        if (operation instanceof ComplexOperation) {
            List<Operation> operationList = ((ComplexOperation) operation).getOperationList();
            for (Operation operation2 : operationList) {
                addTempElementCaretListener(operation2);
            }
        } else {
            if (((AbstractOperation) operation).isHasTemporaryElements()) {
                Element span = operation.getPosition().resolve(getDocument());
                // If the position resolves to something other than a span, the first span below it
                // is used instead.
                if (!(span instanceof Span)) {
                    span = ElementFinder.findFirstSpan(span);
                }
                if (span instanceof Span && ((Span) span).isTemporary()) {
                    TemporaryElementHandler temporaryElementHandler = new TemporaryElementHandler(this, (Span) span);
                    addCaretListener(temporaryElementHandler);
                }
            }
        }
    }

    private void handleUndoRedoFailure(Operation operation, OperationFailedException cause, boolean undo) {
        mLogger.warn(cause.getMessage(), cause);
        showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(cause));

        // drop the failed operation from the undo/redo stack if it was rolled back or partly applied
        if (operation instanceof ComplexOperation && (cause.isRollBackEnabled() || (undo && ((ComplexOperation) operation).checkOperationsExecuted()))) {
            // A full reformat, because the document may be only partly changed.
            reformatDocument(false);
            if (undo) {
                mUndoManager.removeRedo();
            } else {
                mUndoManager.removeUndo();
            }
        }
    }

    void updateDocument() {
        fireDocumentAction(ActionCode.DOCUMENT_UPDATE, getDocumentContent());
    }

    protected void finishOperation(Operation operation, TreePosition position, boolean executed) {
        // Decorators are unwrapped, so the executed state is read from the operation they wrap.
        Operation baseOperation = AbstractOperationDecorator.getBaseOperation(operation);
        if (baseOperation instanceof AbstractOperation && ((AbstractOperation) baseOperation).isExecuted() != executed) {
            // execution state does not match: only restore the caret instead of finishing the operation
            setCaretPosition(mCaret.getPosition(), false);
            checkModelSelected(!(operation instanceof AbstractElement.InsertOperation));
        } else {
            finishOperation(operation, position);
        }
    }

    protected void finishOperation(Operation operation, TreePosition position) {
        // A null operation does nothing and fires no finished event.
        if (operation != null) {
            TextSelection selection = operation.getTextSelection();
            if (TextSelectionHandler.validateTextSelection(selection, mDocument)) {
                // restore the text selection of the operation if it is still valid
                mTextSelectionHandler.handleTextSelection(selection);
            } else if (operation instanceof ComplexOperation && ((ComplexOperation) operation).isMultiselectOperation()) {
                // A multiselect operation with no valid selection leaves the caret where it is and
                // reports no position.
                position = null;
            } else {
                if (position != null) {
                    setCaretPosition(position, false);
                } else {
                    boolean editorContentFocused = isEditorContentFocused();
                    // Only when no view is current and the caret still has a view position, and
                    // either the editor content has focus or an inline field value change is in
                    // progress.
                    if (mCurrentView == null && mCaret.getViewPosition() != null
                            && (editorContentFocused || (operation instanceof FieldValueChangeOperation
                            && ContextRegistry.getInstance().get(AbstractInlineFieldManager.InlineFieldManagerValueChangingContext.class) != null))) {
                        ParentedView view = mCaret.getViewPosition().resolveDefaultElement(mDocumentView);
                        if (view instanceof InlineFieldView) {
                            mCurrentView = (ContentView) view;
                            // The caret is moved only when the content is not focused, or when the
                            // editor has focus but the caret is hidden.
                            if (!editorContentFocused || (mFocusHandler.isEditorFocused() && mCaret.isHidden())) {
                                setCaretPosition(mCurrentView, mCaret.getViewPosition().getOffset());
                            }
                        }
                    }
                }
            }
            // Undoing during the model preview returns the caret to where it was before the
            // preview.
            if (mShowingModelPreview && operation instanceof AbstractOperation && ((AbstractOperation) operation).isUndone()) {
                restoreCaretPositionBeforeModelPreview();
            }
            // Inserting a part reference, even nested in a complex operation, passes false here.
            checkModelSelected(!isInsertModelOperation(operation));
            fireOperationFinished(operation, position);
        }
    }

    private boolean isInsertModelOperation(Operation operation) {
        // A complex operation matches if any of its nested operations inserts a PartRef.
        if (operation instanceof ComplexOperation) {
            for (Operation op : ((ComplexOperation) operation).getOperationList()) {
                if (isInsertModelOperation(op)) {
                    return true;
                }
            }
        }
        return operation instanceof AbstractElement.InsertOperation && ((AbstractElement.InsertOperation) operation).getElement() instanceof PartRef;
    }

    public void safePerformAction(ActionCode action, Object data) {
        safePerformAction(action, data, true);
    }

    /**
     * Only OperationFailedException is turned into a logged error dialog; any other exception
     * reaches the caller.
     */
    public void safePerformAction(ActionCode action, Object data, boolean checkActionEnabled) {
        try {
            performAction(action, data, checkActionEnabled);
        } catch (OperationFailedException e) {
            actionPerformanceFailed(action, data, e);
        }
    }

    public void actionPerformanceFailed(Enum action, Object data, OperationFailedException e) {
        // For data "abc" the message reads "Error executing <action> (abc)"; with null data the
        // parenthesised part is left out.
        StringBuilder message = new StringBuilder();
        message.append("Error executing ");
        message.append(action);
        if (data != null) {
            message.append(" (");
            message.append(data);
            message.append(")");
        }
        mLogger.warn(message.toString(), e);
        showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
    }

    protected void performAction(ActionCode action, Object data) throws OperationFailedException {
        performAction(action, data, true);
    }

}
