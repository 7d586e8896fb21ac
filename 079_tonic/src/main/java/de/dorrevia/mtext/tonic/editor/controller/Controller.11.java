package de.dorrevia.mtext.tonic.editor.controller;
import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ResolveOperator;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractDataChangeOperation;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.PartInstanceIndex;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.ui.GuideContributionInstance;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.editor.controller.action.SaveDocumentActionParameter;
import de.dorrevia.mtext.tonic.editor.controller.bordereditor.Border;
import de.dorrevia.mtext.tonic.editor.controller.bordereditor.CellProcessor;
import de.dorrevia.mtext.tonic.editor.controller.bordereditor.ParProcessor;
import de.dorrevia.mtext.tonic.editor.controller.bordereditor.cellhandlers.AdjacentBorderAplicator;
import de.dorrevia.mtext.tonic.editor.controller.bordereditor.cellhandlers.AdjacentCellHandler;
import de.dorrevia.mtext.tonic.editor.controller.bordereditor.cellhandlers.CellBorderAplicator;
import de.dorrevia.mtext.tonic.editor.controller.bordereditor.cellhandlers.CellHandler;
import de.dorrevia.mtext.tonic.editor.controller.event.ControllerEventListener;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.DialogCode;
import de.dorrevia.mtext.tonic.module.ModuleController;
import de.dorrevia.mtext.tonic.serialize.indented.ToStringHelper;
import de.dorrevia.mtext.tonic.ui.common.AbstractDocumentEditorUI;
import de.dorrevia.mtext.tonic.ui.common.DialogUI;
import de.dorrevia.mtext.tonic.ui.tool.CloseDocumentParameter;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class Controller implements ModuleController<ControllerEventListener>, PartInstanceProvider, RuntimeErrorHandler,
        UndoManager.UndoAffectedRefResourcesProvider {
    private Logger mLogger;

    // document, view and editor used by controller.
    protected Document mDocument;
    protected final UndoManager mUndoManager;
    private final Caret mCaret = new Caret();
    private Part mCurrentPart;
    private AbstractEditor mEditor;
    protected final TextSelectionHandler mTextSelectionHandler = new TextSelectionHandler(this);
    protected AbstractUIContributionManager mUIContributionManager;
    protected AbstractValidationManager mValidationManager;
    private AbstractPart mSelectedPartElement;
    protected Operation mPartResolveOperation;
    private RepeatedViewIndexInfo mResolveOperationRepeatedViewIndexInfo;
    private CellProcessor mCellProcessor;
    private ParProcessor mParProcessor;
    private boolean mDocumentNew;
    private Queue<GuideContributionInstance> mOnCloseActionLinkQueue;
    private boolean mAllowSaveAnywayInConflict;

    public void handleInsertModelMenu() {
        fireEditorAction(ActionCode.INSERT_MODEL_MENU, null);
    }

    public void handleInsertFavouriteMenu() {
        fireEditorAction(ActionCode.INSERT_FAVOURITE_MENU, null);
    }

    public void handleOrganizeFavouriteMenu() {
        fireEditorAction(ActionCode.ORGANIZE_FAVOURITE_MENU, null);
    }


    private void updateDocumentDescription(String newDescription) {
        Operation op = mDocument.getRoot().setDocumentDescription(newDescription, true);
        executeOperation(op);
    }

    /**
     * Applies one indent change to every selected element of the given type as a single undo step.
     * A null side in the given indents keeps that element's existing value: with existing (10, 5,
     * 10, 5) and given (20, null, null, 0), the result is (20, 5, 10, 0).
     */
    private <E extends ContentElement> void handleElementIndentsChange(Class<E> elementType, Property<Indents, BackgroundBorderPropertyGroup> property,
                                                                      Indents indents) throws OperationFailedException {

        List<E> selection = mTextSelectionHandler.getSelectedElements(elementType);
        TextSelection textSelection = mTextSelectionHandler.getTextSelection();
        ComplexOperation complexOperation = ComplexOperation.empty(textSelection, mCaret.getPosition());
        for (E element : selection) {
            Indents existing = element.getStyle().getProperty(property);
            complexOperation.addOperation(element.changeStyleProperty(TreePosition.EMPTY, null, property,
                    new Indents(
                            indents.getLeft() != null ? indents.getLeft() : existing.getLeft(),
                            indents.getTop() != null ? indents.getTop() : existing.getTop(),
                            indents.getRight() != null ? indents.getRight() : existing.getRight(),
                            indents.getBottom() != null ? indents.getBottom() : existing.getBottom()
                    )));
        }

        executeOperation(complexOperation);
    }

    private void handleElementsStyleReset(ActionCode contextActionCode) throws OperationFailedException {
        TextSelection selection = mTextSelectionHandler.getTextSelection();
        // Only cell and paragraph border resets are handled. Any other action code builds no
        // operation and changes nothing.
        if (contextActionCode == ActionCode.CHANGE_BORDER_SELECTION_CELL) {
            ComplexOperation cellResetOperation = new ComplexOperation(false,
                    selection,
                    selection);

            // All four borders are mapped to null, so the cell processor removes every border
            // side. EnumMap accepts null values.
            Map<Border, LineStyle> empty = new EnumMap<>(Border.class);
            empty.put(Border.LEFT, null);
            empty.put(Border.TOP, null);
            empty.put(Border.RIGHT, null);
            empty.put(Border.BOTTOM, null);

            CellHandler cellStyleRemover = new CellHandler.CellBorderStyleRemover(cellResetOperation, mCaret.getPosition());
            AdjacentBorderAplicator adjacentCellBorderRemover = new AdjacentCellHandler.AdjacentCellBorderRemover(cellResetOperation, mCaret.getPosition());
            mCellProcessor.process(empty, cellStyleRemover, adjacentCellBorderRemover);
            executeOperation(cellResetOperation);
        } else if (contextActionCode == ActionCode.CHANGE_BORDER_SELECTION_PAR) {
            ComplexOperation parResetOperation = new ComplexOperation(false,
                    selection,
                    selection);

            List<Par> selectedPars = mTextSelectionHandler.getSelectedPars();
            for (Par par : selectedPars) {
                // The style is cloned so the borders are removed from a copy. The paragraph's own
                // style is replaced only through the recorded operation, which keeps the change
                // undoable.
                ParStyle clone = (ParStyle) ((ParStyle) par.getStyle()).clone();
                ParStyle cleared = CellProcessor.removeBorderProperties(clone);
                parResetOperation.addOperation(par.changeStyle(mCaret.getPosition(), cleared));
            }
            executeOperation(parResetOperation);
        }
    }

    private void handleCellBordersChange(Map<Border, LineStyle> borderModel) throws OperationFailedException {
        // A null border model means nothing was chosen, so no operation is created or executed.
        if (borderModel == null) {
            return;
        }
        TextSelection selection = mTextSelectionHandler.getTextSelection();
        ComplexOperation complexOperation = new ComplexOperation(false, selection, selection);
        CellBorderAplicator cellBorderAplicator = new CellBorderAplicator(complexOperation, mCaret.getPosition());
        AdjacentBorderAplicator adjacentHandler = new AdjacentBorderAplicator(complexOperation, mCaret.getPosition());
        mCellProcessor.process(borderModel, cellBorderAplicator, adjacentHandler);
        executeOperation(complexOperation);
    }

    private void handleParBordersChange(Map<Border, LineStyle> borderModel) throws OperationFailedException {
        if (borderModel == null) {
            return;
        }
        TextSelection selection = mTextSelectionHandler.getTextSelection();
        ComplexOperation complexOperation = new ComplexOperation(false, selection, selection);
        mParProcessor.applyBorderModel(borderModel, complexOperation, mCaret.getPosition());
        executeOperation(complexOperation);
    }

    /**
     * Parts are resolved only in the end-user editor. With no editor, resolving is off.
     */
    protected boolean isResolvingEnabled() {
        return mEditor != null && mEditor.isEndUserEditor();
    }

    /**
     * For replace-all and correct-all-misspelled, the data is the replace operation itself. Each
     * of its sub-operations is resolved at its own position and selection rather than at the
     * caret. If any one of them needs instantiation, the combined result is marked to instantiate.
     */
    private Operation resolveParts(ActionCode code, Object data) throws OperationFailedException {
        if (code == ActionCode.REPLACE_ALL || code == ActionCode.CORRECT_ALL_MISSPELLED) {
            Operation replaceAll = (Operation) data;
            ComplexOperation result = new ComplexOperation(false);
            result.execute(null);
            if (replaceAll instanceof ComplexOperation) {
                for (Operation o : ((ComplexOperation) replaceAll).getOperationList()) {
                    Operation singleResolve = resolveParts(code, o.getPosition(), o.getTextSelection(), true);
                    if (singleResolve != null && singleResolve.isInstantiationRequired()) {
                        result.setInstantiate(true);
                    }
                    result.addOperation(singleResolve);
                }
                return result.unwind();
            } else {
                return resolveParts(code, replaceAll.getPosition(), replaceAll.getTextSelection(), true);
            }
        } else {
            return resolveParts(code, mCaret.getPosition(), mTextSelectionHandler.getTextSelection(), true);
        }
    }

    /*
     * invokes resolver
     */
    private Operation resolveParts(ActionCode code, TreePosition position, TextSelection selection,
                                           boolean resolveForEach) throws OperationFailedException {
        // Resizing a column never resolves parts.
        if (code == ActionCode.RESIZE_COLUMN) {
            return null;
        } else {
            // The table is resolved only when a column is inserted or removed inside a table cell.
            boolean resolveTable = (code == ActionCode.INSERT_COLUMN || code == ActionCode.REMOVE_COLUMN)
                    && ElementFinder.getParentCell(position.resolve(mDocument)) != null;
            AbstractPartInstance instance = getCurrentInstance();
            ResolveOperator operator = new ResolveOperator();
            // The caret position and repeated view index are captured before resolving. The
            // position is stored as the operation's "before", so that checkPartResolveOperation
            // can put the caret back after undoing the resolve.
            RepeatedViewIndexInfo info = RepeatedViewIndexInfo.save(instance, mCaret);
            TreePosition positionBefore = mCaret.getPosition();
            ComplexOperation operation = operator.resolve(mDocument, mCaret.getPosition(), position, selection,
                    resolveTable, resolveForEach, instance);
            if (operation != null) {
                operation.setBefore(positionBefore);
                updateTreePositions(mTextSelectionHandler.getTextSelection(), mCaret.getPosition(), info, operation);
            }
            return operation == null ? null : operation.unwind();
        }
    }

    /**
     * Merges a pending part resolve with the next operation, so that one undo reverts both. The
     * pending resolve is cleared only when the merge happens. A null or non-AbstractOperation
     * leaves it pending. A changed extension in the main operation forces instantiation.
     */
    private Operation addPartResolveOperation(Operation operation) {
        if (mPartResolveOperation != null) {
            if (operation != null && operation instanceof AbstractOperation) {
                AbstractOperation mainOperation = ((AbstractOperation) operation);
                ComplexOperation result = ComplexOperation.wrap((AbstractOperation) mPartResolveOperation, mainOperation);
                storeRepeatedViewIndexInfo(result);
                mPartResolveOperation = null;
                if (!result.isInstantiationRequired() && mainOperation.isExtensionChanged()) {
                    result.setInstantiate(true);
                }
                return result;
            }
        }
        return operation;
    }

    /**
     * Reverts a pending part resolve that was not followed by an edit. Without a selection, the
     * caret returns to the operation's position. With a selection, the caret returns to the
     * position recorded before resolving, when one exists.
     */
    private void checkPartResolveOperation() throws OperationFailedException {
        if (mPartResolveOperation != null) {
            mPartResolveOperation.undo(mDocument);
            TextSelection selection = mPartResolveOperation.getTextSelection();
            if (selection == null) {
                TreePosition position1 = mPartResolveOperation.getPosition();
                if (position1 != null) {
                    mCaret.setPosition(position1);
                }
            } else {
                mTextSelectionHandler.setTextSelection(selection);
                if (mPartResolveOperation instanceof ComplexOperation && ((ComplexOperation) mPartResolveOperation).getBefore() != null) {
                    mCaret.setPosition(((ComplexOperation) mPartResolveOperation).getBefore());
                }
            }
            mResolveOperationRepeatedViewIndexInfo = null;
            mPartResolveOperation = null;
        }
    }

    /**
     * A placeholder data-change operation. It can't be undone or redone, and its undo and redo
     * leave the DOM unchanged and return no position.
     */
    private static final class DummyDataChangeOperation extends AbstractDataChangeOperation {

        private DummyDataChangeOperation(boolean inverted, TreePosition position) {
            super(inverted, position);
        }

        @Override
        public boolean isUndoRedoAllowed() {
            return false;
        }

        @Override
        protected TreePosition doUndo(Element dom) throws OperationFailedException {
            return null;
        }

        @Override
        protected TreePosition doRedo(Element dom) throws OperationFailedException {
            return null;
        }
    }

    /**
     * Keeps the caret's repeated view index relative to the index of its part instance. This way
     * it still points at the same view after instances shift. Example: caret index 5 and instance
     * index 2 give offset 3. If the instance moves to index 4, the restored index is 7.
     */
    private static class RepeatedViewIndexInfo {
        private final AbstractPartInstance mInstance;
        private final int mRepeatedViewIndexOffset;

        private RepeatedViewIndexInfo(AbstractPartInstance instance, int repeatedViewIndexOffset) {
            mInstance = instance;
            mRepeatedViewIndexOffset = repeatedViewIndexOffset;
        }

        /**
         * Returns 0 when the instance has no part or the part has no instance index. indexOf gives
         * -1 for an instance missing from the list.
         */
        private static int instanceIndex(AbstractPartInstance instance) {
            AbstractPart part = instance.getPart();
            if (part == null) {
                return 0;
            }
            PartInstanceIndex partInstanceIndex = part.getPartInstanceIndex();
            if (partInstanceIndex == null) {
                return 0;
            }
            List<AbstractPartInstance> instanceList = partInstanceIndex.getPartInstanceList(part);
            return instanceList.indexOf(instance);
        }

        static RepeatedViewIndexInfo save(AbstractPartInstance instance, Caret caret) {
            // store the repeated view index relative to the instance's index
            int offset = caret.getRepeatedViewIndex() - instanceIndex(instance);
            return new RepeatedViewIndexInfo(instance, offset);
        }

        void restore(Caret caret) {
            caret.setRepeatedViewIndex(instanceIndex(mInstance) + mRepeatedViewIndexOffset);
        }
    }

    private final Map<Operation, RepeatedViewIndexInfo> mOperationRepeatedViewIndexInfo = new HashMap<>();
    private boolean mRunValidationAfterAttachInEditorUI = true;
    private boolean mOpenInResponsiveMode;
    protected InsertModelHighlightInfo mInsertModelHighlightInfo;
    public SupportModelHighlight mSupportModelHighlight;
    private AbstractDocumentEditorUI.ValidationStateAccessHandler mUIModificationsValidationStateAccessHandler;

    /**
     * The selection argument is replaced by the selection the operation produced. The repeated
     * view index is restored only after the caret gets its new position, so it applies to that
     * position.
     */
    private void updateTreePositions(TextSelection selection, TreePosition position, RepeatedViewIndexInfo info, ComplexOperation operation) {
        selection = operation.getTextSelection();
        getTextSelectionHandler().setTextSelection(selection);
        if (selection != null) {
            selection.setSelectedCells(ElementFinder.findSelectedCells(selection, mDocument));
        }
        mCaret.setPosition(operation.getAfterPosition());
        info.restore(mCaret);
        mResolveOperationRepeatedViewIndexInfo = info;
    }

    private void changePartVisibleIf(String visibleIf) {
        if (mSelectedPartElement != null) {
            Operation operation = mSelectedPartElement.setVisibleIf(visibleIf);
            executeOperation(operation);
        }
    }

    private void changePartForEach(String forEach) {
        if (mSelectedPartElement != null) {
            Operation operation = mSelectedPartElement.setForEach(forEach);
            executeOperation(operation);
        }
    }

    private void changeResolveLoopOnEdit(Boolean resolveLoopOnEdit) {
        if (mSelectedPartElement != null) {
            Operation operation = mSelectedPartElement.setResolveLoopOnEdit(resolveLoopOnEdit);
            executeOperation(operation);
        }
    }


    /**
     * Each close request runs at most one pending run-on-close action link, in queue order. The
     * queue is built on the first close and rebuilt when the close dialog was cancelled, so the
     * links start over. The document is closed only once the queue is empty. It closes directly
     * when forced or unmodified; otherwise the save dialog is shown.
     */
    protected void documentClose(Object data) {
        GuideContributionInstance onCloseActionLink = null;
        if (mUIContributionManager != null) {
            if (mOnCloseActionLinkQueue == null || mUIContributionManager.isActionLinkCloseDialogCanceled()) {
                mOnCloseActionLinkQueue = new LinkedList<>(mUIContributionManager.getRunOnCloseActionLinkQueue());
                mUIContributionManager.setActionLinkCloseDialogCanceled(false);
            }
            onCloseActionLink = mOnCloseActionLinkQueue.poll();
        }
        if (onCloseActionLink != null) {
            mLogger.info("Executing runOnClose Action link: " + onCloseActionLink.getContribution().getTitle());
            mUIContributionManager.executeActionLink(onCloseActionLink, true);
        } else {
            boolean forced = CloseDocumentParameter.resolveForcedClose(data);
            if (forced || !isDocumentModified()) {
                fireDocumentAction(ActionCode.DOCUMENT_CLOSE, data);
            } else if (isDocumentModified()) {
                onUnsavedChangesClose(data);
            }
        }
    }

    protected void onUnsavedChangesClose(Object data) {
        showDialog(DialogCode.SAVE, data);
    }

    /**
     * The EMPTY parameter is compared by identity and only marks the document as saved. A null
     * parameter is built from the current content. Any parameter that is not a
     * SaveDocumentActionParameter is cast to Throwable and shown as an error.
     */
    protected void saveDocument(Object parameter, boolean autosave) {
        if (parameter == SaveDocumentActionParameter.EMPTY) {
            onDocumentSaved();
        } else {
            if (parameter == null) {
                parameter = new SaveDocumentActionParameter(getDocumentContent());
                if (!mDocument.getRoot().getDocumentDescriptionChanged()) {
                    // document description may not be changed manually!
                    updateDocumentDescription(mDocument.getRoot().getDocumentDescription());
                }
                ((SaveDocumentActionParameter) parameter).setAutosave(autosave);
                ((SaveDocumentActionParameter) parameter).setAllowSaveAnywayInConflict(mAllowSaveAnywayInConflict);
            }
            if (parameter instanceof SaveDocumentActionParameter) {
                if (((SaveDocumentActionParameter) parameter).getContent() == null) {
                    ((SaveDocumentActionParameter) parameter).setContent(getDocumentContent());
                }
                updateMetadata();
                // Validation after re-attaching the editor UI is turned off before the save is
                // fired.
                setRunValidationAfterAttachInEditorUI(false);
                fireDocumentAction(ActionCode.DOCUMENT_SAVE, parameter);
            } else {
                showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter((Throwable) parameter));
            }
        }
    }

    public void setRunValidationAfterAttachInEditorUI(boolean validateDocumentAfterSave) {
        mRunValidationAfterAttachInEditorUI = validateDocumentAfterSave;
    }

    public boolean isRunValidationAfterAttachInEditorUI() {
        return mRunValidationAfterAttachInEditorUI;
    }

    /**
     * Clears the modified state in the undo manager and marks the document as no longer new.
     */
    protected void onDocumentSaved() {
        mUndoManager.markSaved();
        mDocumentNew = false;
    }

    public String getDocumentContent() {
        return ToStringHelper.toXMLString(mDocument.getRoot());
    }

    protected void saveDocumentAs(Object parameter) throws OperationFailedException {
        if (parameter instanceof SaveDocumentActionParameter) {
            if (((SaveDocumentActionParameter) parameter).getContent() == null) {
                ((SaveDocumentActionParameter) parameter).setContent(getDocumentContent());
            }
            SaveDocumentActionParameter param = (SaveDocumentActionParameter) parameter;
            // Without a required confirmation, the save is treated as explicit and may replace an
            // existing document.
            if (!param.isConfirmRequired()) {
                param.setExplicitSave(true);
            }
            if (param.isExplicitSave()) {
                param.setReplaceAllowed(true);
                fireDocumentAction(ActionCode.DOCUMENT_SAVE_AS, param);
            } else if (param.isConfirmRequired()) {
                fireDocumentAction(ActionCode.EXIST_DOCUMENT, parameter);
            } else {
                updateMetadata();
                if (Utils.isEmpty(param.getContent())) {
                    param.setContent(getDocumentContent());
                }
                fireDocumentAction(ActionCode.DOCUMENT_SAVE_AS, param);
            }
        } else {
            showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter((Throwable) parameter));
        }
    }

    private void updateMetadata() {
        if (mValidationManager != null) {
            mValidationManager.updateValidationState(mDocument.getRoot());
        }
    }

    private void changeColumnCount(Object data) throws OperationFailedException {
        TextSelection selection = mTextSelectionHandler.getTextSelection();

        // The after-execute event is fired in finally, so it pairs with the before event even when
        // an exception is thrown.
        fireBeforeOperationExecute();
        try {
            // True both when there is no selection and when the selection is a table selection.
            boolean hasSelection = (selection == null || selection.isTableSelection(mDocument));
            boolean inPart = false;
            if (hasSelection) {
                // handles selection inside part
                AbstractContainer parentContainer = ElementFinder.getParentContainer(getCurrentSpan());
                boolean inParentTreeOf = new TreePosition(parentContainer).isInParentTreeOf(new TreePosition(mCurrentPart));
                // When the caret's container lies above the current container part, the selection
                // is widened to the whole part: from the first span to the end of the last span.
                // The split path is then taken instead of a plain style change.
                if (inParentTreeOf && (Object) mCurrentPart instanceof ContainerPart) {
                    inPart = true;
                    TreePosition startPosition = new TreePosition(ElementFinder.findFirstSpan(mCurrentPart));
                    Span findLastSpan = ElementFinder.findLastSpan(mCurrentPart);
                    TreePosition endPosition = new TreePosition(findLastSpan, findLastSpan.length(getCurrentInstance()));
                    selection = new TextSelection(startPosition, endPosition, true, getCurrentInstance(), getCurrentInstance());
                    hasSelection = false;
                }
            }
            if (hasSelection) {
                changeElementStyle(AbstractContainer.class, ActionCode.CHANGE_COLUMN_COUNT, data);
            } else {
                List<AbstractContainer> containers = mTextSelectionHandler.getSelectedContainers();
                ComplexOperation operation = getElementOperator().splitContainer(selection, containers);
                // A null result means the selection did not need splitting, so a plain style
                // change is enough.
                if (operation == null) {
                    changeElementStyle(AbstractContainer.class, ActionCode.CHANGE_COLUMN_COUNT, data); // do simple change style
                } else {
                    for (AbstractContainer container : containers) {
                        Operation op = container.getStyleChangeOperation(mCaret.getPosition(), getElementStyleChangeValue(ActionCode.CHANGE_COLUMN_COUNT, container, data));
                        if (op != null) {
                            // Each style change is executed at once and appended. The combined
                            // operation is then registered as already executed.
                            op.execute(mDocument);
                            operation.addOperation(op);
                        }
                    }

                    addExecutedOperation(operation, null);

                    // After widening the selection to the whole part, the caret goes to the start
                    // of the resulting selection.
                    if (inPart) {
                        TreePosition startPosition = operation.getTextSelection().getStartPosition();
                        setCaretPosition(startPosition, false);
                    }
                }
            }
        } finally {
            fireAfterOperationExecute();
        }
    }
}
