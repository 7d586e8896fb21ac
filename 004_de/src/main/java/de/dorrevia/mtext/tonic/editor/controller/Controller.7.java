package de.dorrevia.mtext.tonic.editor.controller;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.script.dependencies.DataChange;
import de.dorrevia.mtext.tonic.data.script.dependencies.DataNodeValueChange;
import de.dorrevia.mtext.tonic.dom.AbstractInlineField;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.InstantiateVisitor;
import de.dorrevia.mtext.tonic.dom.Metadata;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.element.ElementOperator;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.marker.NoteRef;
import de.dorrevia.mtext.tonic.dom.operation.AbstractMultiValueNodeItemOperation;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.DataNodeValueChangeOperation;
import de.dorrevia.mtext.tonic.dom.operation.IEditorMetadataModifyingOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HyphenationSpellcheckingProperties;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.editor.controller.asynch.AsyncResourceLoadingExecutor;
import de.dorrevia.mtext.tonic.editor.controller.event.ControllerEventListener;
import de.dorrevia.mtext.tonic.editor.spellcheck.SpellCheckManager;
import de.dorrevia.mtext.tonic.format.partial.UnsupportedPartialFormattingException;
import de.dorrevia.mtext.tonic.module.DialogCode;
import de.dorrevia.mtext.tonic.module.ModuleController;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.ui.common.DialogUI;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.view.ContentView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Controller implements ModuleController<ControllerEventListener>, PartInstanceProvider, RuntimeErrorHandler,
        UndoManager.UndoAffectedRefResourcesProvider {

    private Logger mLogger;

    /**
     * Starts as the empty role set rather than null, because it is passed to text modification.
     */
    private String[] mUserRoles = UserRolesContext.EMPTY;

    protected Document mDocument;

    /**
     * Reformatting listener.
     */
    protected final ControllerFormatterListener mFormatterListener = createFormatterEventListener();

    /**
     * Optional manager for checking spelling...
     */
    private SpellCheckManager mSpellCheckManager;

    /**
     * Handler for undo/redo op.
     */
    protected final UndoManager mUndoManager;

    private final Caret mCaret = new Caret();

    private ContentView mCurrentView;

    /**
     * Handler for text selections
     */
    protected final TextSelectionHandler mTextSelectionHandler = new TextSelectionHandler(this);

    /**
     * Optional operation which resolves part instances before an insertion.
     */
    protected Operation mPartResolveOperation;

    /**
     * Executor for asynchronous reinstantiation/reformatting processes...
     */
    private AsyncResourceLoadingExecutor mAsynchExecutor;

    private final AutoCorrectionSupport mAutoCorrection;

    /**
     * Checker if a text insertion misses necessary placeholders...
     */
    protected TextInsertionChecker mTextInsertionChecker;

    protected Operation handleInsertion(Object toInsert, ComplexOperation operation, boolean instantiate,
                                        boolean quietly)
            throws OperationFailedException {
        Object original = toInsert;
        // The checker may replace the input, for example after reporting missing placeholders in
        // an info dialog. Its retry callback re-runs the insertion with the unmodified original,
        // and a failure in that retry is ignored.
        toInsert = mTextInsertionChecker.validateInput(toInsert,
                (missing) -> showDialog(DialogCode.INFO, missing),
                () -> {
                    try {
                        this.handleInsertion(original, operation, instantiate, quietly);
                    } catch (OperationFailedException e) {
                        // nothing to do here
                    }
                });

        // a single element insertion has been given as list...!?
        if (toInsert instanceof List<?> && (original instanceof Element) && ((List<?>) toInsert).size() == 1) {
            toInsert = original;
        }

        // The before/after events bracket the whole insertion, including any nested executions it
        // triggers.
        fireBeforeOperationExecute();
        try {
            return handleInsertion(toInsert, operation, instantiate, null, quietly);
        } finally {
            fireAfterOperationExecute();
        }
    }

    /**
     * Returns whether an insert operation was produced. This variant never runs quietly.
     */
    protected boolean handleInsertion(Object toInsert, ComplexOperation operation, boolean instantiate,
                                      TreePosition originalPartPosition) throws OperationFailedException {
        return handleInsertion(toInsert, operation, instantiate, originalPartPosition, false) != null;
    }

    /**
     * Inserts text or elements at the caret position, deleting a present text selection first.
     */
    protected Operation handleInsertion(Object toInsert, ComplexOperation operation, boolean instantiate,
                                        TreePosition originalPartPosition, boolean quietly)
            throws OperationFailedException {
        if (toInsert == null) {
            return null;
        }

        Operation insertOperation = null;
        Operation deleteOperation = null;

        boolean checkAutoCorrection = false;

        TreePosition start = mCaret.getPosition();
        AbstractPartInstance currentInstance = getCurrentInstance();
        TextSelection selection = mTextSelectionHandler.getTextSelection();

        // Text insertion can use partial formatting only when the selection lies in one paragraph.
        // With a given operation, its after-selection is checked instead of the live one.
        boolean partially = true;
        if (selection != null && operation != null) {
            partially = mTextSelectionHandler.isSingleParSelection(operation.getAfterTextSelection());
        } else {
            partially = selection != null ? mTextSelectionHandler.isSingleParSelection() : true;
        }

        if (originalPartPosition == null) {
            originalPartPosition = new TreePosition(currentInstance.getPart());
        }

        if (selection != null && (operation == null || operation.isEmpty())) {
            // Part resolution happens at most once per insertion. The recursive call sees
            // mPartResolveOperation set and skips this block. A failure cancels the insertion.
            if (isResolvingEnabled() && mPartResolveOperation == null && (toInsert instanceof PartRef)) {

                // resolve parts...
                try {
                    mPartResolveOperation = resolveParts(null, null);
                    if (mPartResolveOperation != null) {
                        // return here to enable nested execution...
                        return handleInsertion(toInsert, operation, instantiate, originalPartPosition, quietly);
                    }
                } catch (OperationFailedException e) {
                    // don't insert anything...
                    mLogger.warn(e.getMessage(), e);
                    return null;
                }
            }
            deleteOperation = getTextSelectionDeleteOperation();
            if (deleteOperation == null) {
                return null;
            }
            // The position after deletion is computed before the deletion runs. It is only a
            // fallback for when executing the deletion returns no position.
            TreePosition after;
            after = TreePosition.fromPartPosition(originalPartPosition,
                    mTextSelectionHandler.getPositionAfterSelectionDeletion(null), currentInstance);

            start = executeOperationQuietly(deleteOperation);
            if (start == null) {
                start = after;
            }
            // The deletion becomes part of the caller's operation, so it is undone together with
            // the insertion.
            if (operation != null) {
                operation.addOperation(deleteOperation);
                operation.setInstantiate(deleteOperation.isInstantiationRequired());
                mCaret.setPosition(start);
            }
        }

        // For non-text input, partial formatting depends only on the content. Spans without note
        // references and span items qualify; anything else forces full formatting.
        if (!(toInsert instanceof String || toInsert instanceof Character)) {
            if (toInsert instanceof List<?>) {
                List<Object> list = (List<Object>) toInsert;
                if (list.isEmpty()) {
                    return null;
                }
                Object first = list.get(0);
                partially = (first instanceof Span && !containsNoteRef((Span) first)) || first instanceof SpanItem;
            } else if (toInsert instanceof Element) {
                partially = toInsert instanceof Span && !containsNoteRef((Element) toInsert);
            } else if (toInsert instanceof SpanItem) {
                partially = true;
            }

            // create delete operation for elements (but do not partially...!)
            if (deleteOperation == null && !partially) {
                deleteOperation =
                        setupDeleteOperation((Element) (toInsert instanceof List<?> ? ((List<?>) toInsert).get(0) : toInsert));
                if (deleteOperation != null) {
                    start = deleteOperation.getPosition();
                }
            }

            // Any exception while building the insert operation cancels the insertion with null
            // instead of propagating.
            try {
                insertOperation = getInsertElementsOperation(start, toInsert, currentInstance);
            } catch (Exception e) {
                // anything going wrong getting the operation will stop
                // insertion...
                mLogger.warn("Insertion failed.", e);
                return null;
            }
        } else {
            String s = toInsert.toString();
            insertOperation = getTextInsertedOperation(s, start, currentInstance);

            // Auto-correction is considered only for single typed characters, not for pasted or
            // multi-character text.
            if (partially && (s.length() == 1)) {
                checkAutoCorrection = true;
            }

            if (partially && (mSpellCheckManager != null)) {
                // Typing a single space or word terminator finishes a word, so the whole paragraph
                // is spell-checked. Any other input checks only partially.
                if (s.length() == 1 && (Utils.isWhitespace(s.charAt(0)) || Utils.isWordTerminator(s.charAt(0)))) {
                    mSpellCheckManager.setParagraphCheckEnabled(true);
                } else {
                    mSpellCheckManager.setParagraphCheckEnabled(false);
                }
            }
        }

        // Formatting borders at the insertion point rule out partial formatting.
        if (partially) {
            partially = !checkFormattingBorders();
        }

        if (insertOperation == null) {
            return null;
        }

        // without own deletion the given operation is unwound and used as deletion...
        if (deleteOperation == null && (operation != null)) {
            deleteOperation = operation.unwind();
        }

        if (instantiate) {
            ((AbstractOperation) insertOperation).setInstantiate(true);
        }

        setupInsertOperation((AbstractOperation) insertOperation);

        try {
            // Partial formatting is also dropped if the insert operation itself needs a full
            // reformat.
            insertOperation = handleInsertionExecution(deleteOperation, insertOperation, selection,
                    partially && !fullReformatNeeded(insertOperation), quietly);
        } catch (Exception e) {
            // Any failure during execution is rethrown as OperationFailedException.
            throw new OperationFailedException(null, e);
        }

        // Runs after the insertion so the caret is behind the typed character. The current view
        // supplies the language.
        if (checkAutoCorrection && mCurrentView != null) {
            Operation autoCorrection =
                    mAutoCorrection.provideAutoCorrection(
                            mCaret.getPosition(),
                            mDocument,
                            getCurrentInstance(),
                            mCurrentView.getProperty(HyphenationSpellcheckingProperties.LANGUAGE),
                            false
                    );
            if (autoCorrection != null) {
                executeOperation(autoCorrection, partially);
            }
        }

        return insertOperation;
    }

    /**
     * Searches depth-first through the element and all its descendants. It stops at the first
     * NoteRef found.
     */
    private boolean containsNoteRef(Element element) {
        if (element instanceof Span) {
            ItemList<SpanItem> items = ((Span) element).getItems();
            for (SpanItem spanItem : items) {
                if (spanItem instanceof NoteRef) {
                    return true;
                }
            }
        }
        ElementList<Element> children = element.getChildren();
        for (Element child : children) {
            if (containsNoteRef(child)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasViewBorder(ContentView view) {
        ElementInfo elementInfo = mFormatterListener.getElementInfo(view);
        Element element = elementInfo.getElement();
        if (element instanceof Span) {
            SpanItem spanItem = ((Span) element).findSpanItemById(view.getSpanItemId(), false);
            if (spanItem instanceof AbstractInlineField) {
                // The inline field's style is resolved in the context of its part instance. The
                // path is popped in finally so the registry stays balanced.
                ContextRegistry.getInstance().push(PartInstancePath.class, new PartInstancePath(elementInfo.getCurrentInstance()));
                try {
                    Style style = ((AbstractInlineField) spanItem).getStyle();
                    // A border counts only if the style supports the border group and has a
                    // non-null border value.
                    return style.isPropertyGroupSupported(BackgroundBorderProperties.BORDER.getGroup())
                            && style.getPropertyValue(BackgroundBorderProperties.BORDER) != null;
                } finally {
                    ContextRegistry.getInstance().pop(PartInstancePath.class);
                }
            }
        }
        return false;
    }

    protected Operation setupDeleteOperation(Element toInsert) {
        return null;
    }

    protected Operation createInsertElementDeletionOperation(Element element) {
        Operation deletion = null;
        // Only block-like elements replace a temporary paragraph at the caret; inline content
        // keeps it.
        if (element instanceof Image || element instanceof Table || element instanceof Container
                || element instanceof ContainerPart || element instanceof ContainerPartRef) {
            deletion = deleteTemporaryParagraph();
        }
        return deletion;
    }

    /**
     * Returns null when a selection exists, when the caret is not in a temporary span, or when
     * deletion fails.
     */
    protected ComplexOperation deleteTemporaryParagraph() {
        if (getTextSelectionHandler().getTextSelection() != null) {
            return null;
        }
        TreePosition caretPosition = getCaretPosition();
        Element element = caretPosition.resolve(getDocument());
        if (element instanceof Span && ((Span) element).isTemporary()) {
            ElementOperator elementOperator = new ElementOperator(getDocument());
            try {
                // Removes the temporary span's parent from its grandparent. The deletion is
                // executed immediately and the caret moves to the resulting position. The returned
                // operation is therefore already executed.
                Operation deletion = elementOperator.delete(new TreePosition(element.getParent().getParent()),
                        element.getParent(), true);
                ComplexOperation op;
                // A single deletion is wrapped so callers always get a ComplexOperation.
                if (deletion instanceof ComplexOperation) {
                    op = (ComplexOperation) deletion;
                } else {
                    op = new ComplexOperation(false);
                    op.addOperation(deletion);
                }
                getCaret().setPosition(executeOperationQuietly(deletion));
                return op;
            } catch (OperationFailedException e) {
                return null;
            }
        }
        return null;
    }

    protected Operation getInsertElementsOperation(TreePosition position, Object toInsert,
                                                   AbstractPartInstance instance) throws OperationFailedException {
        return getElementOperator().insertElements(position, toInsert, instance);
    }

    protected void setupInsertOperation(AbstractOperation insertOperation) {
    }

    private Operation handleInsertionExecution(Operation deleteOperation, Operation insertOperation,
                                               TextSelection selection, boolean partially) {
        // Defaults to non-quiet execution.
        return handleInsertionExecution(deleteOperation, insertOperation, selection, partially, false);
    }

    private Operation handleInsertionExecution(Operation deleteOperation, Operation insertOperation,
                                               TextSelection selection, boolean partially, boolean quietly) {
        // The after position is known in advance only for complex insert operations. Otherwise it
        // comes from executing the insertion.
        TreePosition after = insertOperation instanceof ComplexOperation ? ((ComplexOperation) insertOperation).getAfterPosition() : null;
        if (deleteOperation == null) {
            // With no deletion, four paths apply. An already executed insertion is only registered
            // for undo and reformat. Quiet mode executes without undo. Full formatting goes
            // asynchronous. Partial formatting executes synchronously.
            if (((AbstractOperation) insertOperation).isExecuted() && !quietly) {
                addExecutedOperationAsynch(insertOperation, after, true, true);
            } else if (quietly) {
                executeOperationQuietly(insertOperation);
            } else if (!partially) {
                executeOperationAsynch(insertOperation);
            } else {
                executeOperation(insertOperation, partially);
            }
            return insertOperation;
        } else {
            // The deletion has already run. The insertion is executed only if it has not run yet,
            // then both are grouped into one undoable operation carrying the selection.
            ComplexOperation operation = new ComplexOperation(false, selection, after);
            executeOperationQuietly(operation);
            operation.addOperation(deleteOperation);
            if (!((AbstractOperation) insertOperation).isExecuted()) {
                TreePosition afterInsertion = executeOperationQuietly(insertOperation);
                after = after == null ? afterInsertion : after;
            }
            operation.addOperation(insertOperation);
            operation.setAfterPosition(after);
            if (!quietly) {
                addExecutedOperationAsynch(operation, after, true, true);
            }
            return operation;
        }
    }

    protected Operation getTextInsertedOperation(String text, TreePosition position, AbstractPartInstance instance) {
        Element element = position.resolve(mDocument);
        // Text can only be inserted into a Span; any other element yields no operation.
        if (!(element instanceof Span)) {
            return null;
        }

        try {
            // The base context pushed here is always popped in finally, including when modifyText
            // fails.
            pushBaseContext();
            return ((Span) element).modifyText(position, text, instance, mUserRoles);
        } catch (OperationFailedException e) {
            mLogger.warn(e.getMessage(), e);
            // A failed text modification is logged and shown as an error dialog, and null is
            // returned.
            showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
            return null;
        } finally {
            ContextRegistry.getInstance().pop(BaseContext.class);
        }
    }

    /**
     * Executes without registering undo. Failures are logged and yield null, and a null operation
     * returns null at once.
     */
    public TreePosition executeOperationQuietly(Operation operation) {
        if (operation == null) {
            return null;
        }
        fireBeforeOperationExecute();
        try {
            // The validation bracket is nested inside the event bracket, and both are closed even
            // on failure.
            beginValidation(operation);
            try {
                return operation.execute(mDocument);
            } catch (OperationFailedException e) {
                mLogger.warn(e.getMessage(), e);
            } finally {
                endValidation(operation);
            }
        } finally {
            fireAfterOperationExecute();
        }
        return null;
    }

    /**
     * Captures whether the root was already in validation state ERROR before this operation runs.
     * The flag is handed to the asynchronous reformat step, which runs after the document has
     * changed.
     */
    protected void executeOperationAsynch(Operation operation) {

        // remember whether the document had validation errors before this operation
        boolean hasErrors = "ERROR".equals(mDocument.getRoot().getMetadata(Metadata.VALIDATION_STATE, "OK"));
        fireBeforeOperationExecute();
        beginValidation(operation);
        try {

            TreePosition position = operation.execute(mDocument);

            // wrap this operation to resolve possible deferred parts...
            operation = addPartResolveOperation(operation);

            mUndoManager.setCurrentOperation(operation, false, true);
            operationExecuted(operation, position);

            Operation finalOperation = operation;
            // If the executor is already running, this operation's promises are only queued. Init
            // and execute run only when it is idle, so nested requests join the running chain
            // instead of restarting it.
            boolean busy = mAsynchExecutor.isBusy();
            if (!busy) {
                mAsynchExecutor.init();
            }
            AbstractOperation abstractOperation = (AbstractOperation) operation;

            // Chain order: reinstantiate (only if the operation requires it), then reformat and
            // register undo, then finish. Each step waits for the previous one.
            mAsynchExecutor.addPromise(() -> {
                        if (abstractOperation.isInstantiationRequired()) {
                            reinstantiateDocumentAsynch(getChangeFromOperation(abstractOperation));
                        }
                    }
            ).then(() -> mAsynchExecutor.addPromise(() -> reformatDocumentAndAddUndoAsynch(finalOperation, hasErrors)).then(() -> {
                finishOperation(finalOperation, position, true);
            })).onException((e, state) -> {
                try {
                    revertCurrentOperation(true);
                } catch (OperationFailedException | UnsupportedPartialFormattingException ex) {
                    handleException(ex, null);
                }
                mLogger.warn(e.getMessage(), e);
                showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
                return true;
            }).doFinally(() -> {
                // if we have got nested async requests we don't want to reset
                // the undo op until the last one has been reached.
                if (!hasPendingFormatterRequests()) {
                    mUndoManager.clearCurrentOperation();
                }
                endValidation(finalOperation);
                fireAfterOperationExecute();

            });

            if (!busy) {
                mAsynchExecutor.execute();
            }
        } catch (OperationFailedException e) {
            mLogger.warn(e.getMessage(), e);
            showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
            // A reformat is triggered only for complex operations whose failure allows rollback.
            // Both catch paths clear the current undo operation and close the validation bracket
            // opened above.
            if (e.isRollBackEnabled() && operation instanceof ComplexOperation) {
                reformatDocument(false);
            }
            mUndoManager.clearCurrentOperation();
            endValidation(operation);
        } catch (Exception e1) {
            mLogger.warn(e1.getMessage(), e1);
            showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e1));
            mUndoManager.clearCurrentOperation();
            endValidation(operation);
        }
    }

    private InstantiateVisitor.Change getChangeFromOperation(Operation operation) {
        Set<AbstractPart> changedSelectedInSelector = new HashSet<>();
        List<DataChange> dataChanges = new ArrayList<>();
        // Selector changes take precedence over data changes. When either set is recorded, only
        // that kind of change is reported.
        if (fillChangeFromOperation(operation, changedSelectedInSelector, dataChanges)) {
            if (!changedSelectedInSelector.isEmpty()) return InstantiateVisitor.Change.forChangedSelectedInSelector(changedSelectedInSelector);
            else if (!dataChanges.isEmpty()) return InstantiateVisitor.Change.forDataChanged(dataChanges);
        }
        return InstantiateVisitor.Change.forDataChanged();
    }

    /**
     * Returns true only if every operation in the tree was recognised. An empty ComplexOperation,
     * or any unrecognised nested operation, yields false, and the caller then falls back to a
     * generic data change.
     */
    private boolean fillChangeFromOperation(Operation operation, Set<AbstractPart> changedSelectedInSelector,
                                            List<DataChange> dataChanges) {
        if (operation instanceof ComplexOperation) {
            Iterator operationIterator = ((ComplexOperation) operation).getOperationList().iterator();
            while (operationIterator.hasNext()) {
                Operation currentOperation = (Operation) operationIterator.next();
                if (fillChangeFromOperation(currentOperation, changedSelectedInSelector, dataChanges)) {
                    continue;
                }
                return false;
            }
            return !((ComplexOperation) operation).isEmpty();
        } else if (operation instanceof AbstractPartInstance.ChangeSelectedInSelectorOperation) {
            AbstractPartInstance.ChangeSelectedInSelectorOperation changeOperation =
                    (AbstractPartInstance.ChangeSelectedInSelectorOperation) operation;
            if (changeOperation.isChange()) {
                changedSelectedInSelector.add(changeOperation.getPart());
            }
            return true;
        } else if (operation instanceof DataNodeValueChangeOperation) {
            DataNodeValueChangeOperation dataNodeOperation = (DataNodeValueChangeOperation) operation;
            dataChanges.add(new DataNodeValueChange(dataNodeOperation.getDataNode(mDocument)));
            return true;
        } else if ((operation instanceof AbstractMultiValueNodeItemOperation)) {
            dataChanges.add(new DataNodeValueChange(((AbstractMultiValueNodeItemOperation) operation).getChangedDataNode(mDocument)));
        }
        if (operation instanceof IEditorMetadataModifyingOperation) {
            List<DataNode> changedDataNodes = ((IEditorMetadataModifyingOperation) operation).getChangedDataNodes(mDocument);
            if (changedDataNodes != null) {
                for (DataNode changedDataNode : changedDataNodes) {
                    dataChanges.add(new DataNodeValueChange(changedDataNode));
                }
            }
            return true;
        }
        return false;
    }
}
