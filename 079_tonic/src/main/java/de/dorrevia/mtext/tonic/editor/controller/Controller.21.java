package de.dorrevia.mtext.tonic.editor.controller;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.expression.AbstractExpressionExecutorException;
import de.dorrevia.mtext.tonic.data.expression.Expression;
import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.expression.ExpressionUtil;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningExecutorFactory;
import de.dorrevia.mtext.tonic.data.script.UserLoadPendingException;
import de.dorrevia.mtext.tonic.dom.Comment;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.OutputSettingsHolder;
import de.dorrevia.mtext.tonic.dom.OutputSettingsRef;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.oms.Target;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.DataChangeOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.ui.GuideContributionInstance;
import de.dorrevia.mtext.tonic.dom.ui.UIContribution;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.editor.controller.event.ControllerEventListener;
import de.dorrevia.mtext.tonic.editor.spellcheck.SpellCheckManager;
import de.dorrevia.mtext.tonic.editor.spellcheck.SpellCheckManagerContext;
import de.dorrevia.mtext.tonic.format.FormatterFactory;
import de.dorrevia.mtext.tonic.format.partial.ReformatManager;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.DialogCode;
import de.dorrevia.mtext.tonic.module.ModuleController;
import de.dorrevia.mtext.tonic.ui.common.ContributionLanguage;
import de.dorrevia.mtext.tonic.ui.common.DialogHandlerListener;
import de.dorrevia.mtext.tonic.ui.common.DialogUI;
import de.dorrevia.mtext.tonic.ui.common.LocalizedStrings;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.EditableView;
import de.dorrevia.mtext.tonic.view.InlineFieldView;
import de.dorrevia.mtext.tonic.view.LineView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.RegionView;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;

/**
 * Coordinates editing of the document: it builds operations from caret, selection and views, runs
 * them through the undo manager, and fires events to registered listeners.
 */
public class Controller
                implements ModuleController<ControllerEventListener>, PartInstanceProvider, RuntimeErrorHandler, UndoManager.UndoAffectedRefResourcesProvider {

    private final LocalizedStrings mMessages;

    private Logger mLogger;

    private ContributionLanguage mContributionLanguage = null;

    protected Document mDocument;

    private DocumentView mDocumentView;

    private final List<ControllerEventListener> mControllerListeners = new ArrayList<>();

    protected final ControllerFormatterListener mFormatterListener = createFormatterEventListener();

    private SpellCheckManager mSpellCheckManager;

    protected final UndoManager mUndoManager;

    private final Caret mCaret = new Caret();

    // TODO: review the views and where/when they are set!!
    private ContentView mCurrentView;

    private Part mCurrentPart;

    protected final TextSelectionHandler mTextSelectionHandler = new TextSelectionHandler(this);

    protected final ActionStateManager mActionManager;

    private ReformatManager.ReformatType mLastReformatType;

    private boolean mUseInternalExceptionCollector;

    private final DocumentReformatHandler mDocumentReformatHandler = new DocumentReformatHandler(this);

    private AbstractUIContributionManager.ActionScriptHandler mActionScriptHandler;

    private boolean mUndoExecutedFlag = false;

    private boolean mReadOnly;

    private EditorExpressionContextFactory mEditorExpressionContextFactory;

    private Queue<GuideContributionInstance> mOnCloseActionLinkQueue;

    public void handleTextDeletion(boolean backspace) {
        Operation operation = getDeleteOperation(backspace);
        if (operation != null) {
            // Partial reformatting is used only when the operation allows it, no bordered view is
            // affected, and the deleted content does not border a paragraph with a forced page
            // break before or after it. Any of these conditions forces a full reformat.
            boolean formatPartially = shouldFormatPartially(operation) &&
                            !checkFormattingBorders() &&
                            !isParWithPageBreakForce(ContentFlowProperties.BREAK_BEFORE, backspace) &&
                            !isParWithPageBreakForce(ContentFlowProperties.BREAK_AFTER, backspace);
            executeOperation(operation, formatPartially);
        }
    }

    /**
     * Returns true when a bordered view is involved in the deletion. For an inline field with the
     * caret at offset 0, only that field is checked. Otherwise every bordable view in the caret's
     * line is checked.
     */
    private boolean checkFormattingBorders() {
        if (mCurrentView != null) {
            if (mCurrentView instanceof InlineFieldView && getCaret().getViewPosition().getOffset() == 0) {
                if (hasViewBorder(mCurrentView)) {
                    return true;
                }
            } else {
                LineView parentLineView = ViewFinder.getParentLineView(mCurrentView);
                List<? extends ContentView> result = ViewFinder.findBordableViewsInLine(parentLineView, mCurrentView);
                for (ContentView bordableView : result) {
                    if (hasViewBorder(bordableView)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * An active text selection takes precedence over deleting a single character. The result may
     * be null, and callers must skip execution in that case.
     */
    protected Operation getDeleteOperation(boolean backspace) {
        Operation operation;
        if (getTextSelectionHandler().isSelected()) {
            operation = getTextSelectionDeleteOperation();
        } else {
            operation = getCharDeleteOperation(backspace, getCurrentInstance());
        }
        return operation;
    }

    /**
     * A DataChangeOperation decides for itself. Any other operation is formatted partially only if
     * it needs no full reformat and, when it carries a selection, that selection stays within one
     * paragraph.
     */
    private boolean shouldFormatPartially(Operation operation) {
        if (operation instanceof DataChangeOperation) {
            return ((DataChangeOperation)operation).isFormattedPartially();
        }

        boolean formatPartially = !fullReformatNeeded(operation);
        TextSelection selection = operation.getTextSelection();
        if (selection == null) {
            return formatPartially;
        }
        boolean singleParSelection = getTextSelectionHandler().isSingleParSelection(selection);
        return formatPartially && singleParSelection;
    }

    protected boolean fullReformatNeeded(Operation operation) {
        if (operation instanceof AbstractOperation) {
            // The callback lets the operation fire a MARKER_UPDATE action while it decides.
            // Operations that are not AbstractOperation never request a full reformat.
            return ((AbstractOperation)operation).fullReformatNeeded(mDocument, () -> fireEditorAction(ActionCode.MARKER_UPDATE, null));
        }
        return false;
    }

    public void delete() {
        // A selected image takes precedence over deleting text.
        if (isImageSelected()) {
            handleImageDeletion();
        } else {
            getKeyboardHandler().handleDeletionKey(false);
        }
    }

    public boolean canDelete() {
        // Deletion is possible with a selection, a caret position or a selected image.
        return mTextSelectionHandler.isSelected() || mCaret.getPosition() != null || isImageSelected();
    }

    public boolean canRedo() {
        return mUndoManager.hasRedo();
    }

    public boolean canUndo() {
        return mUndoManager.hasUndo();
    }

    public void undo() {
        handleUndo();
    }

    public void redo() {
        handleRedo();
    }

    public void moveElements(boolean moveUp, List<Element> elements) throws OperationFailedException {
        // Moving down processes the elements from last to first, because each move shifts the
        // sibling indices seen by the next one. The reversal changes the caller's list in place.
        if (!moveUp) {
            Collections.reverse(elements);
        }
        ComplexOperation moveOperation = new ComplexOperation(false, elements.size() > 1);
        // The complex operation is executed while still empty. Each single move is executed right
        // away and then recorded, so that every move sees the tree left by the previous one.
        moveOperation.execute(getRoot());
        if (ElementFinder.hasParts(elements)) {
            moveOperation.setInstantiate(true);
        }
        TreePosition after = null;
        for (int i = 0; i < elements.size(); i++) {
            Element element = elements.get(i);
            Element parent = element.getParent();
            int index = parent.getSiblingElementIndex(element, moveUp);
            // An index of -1 means there is no sibling in that direction, so the element stays
            // where it is.
            if (index != -1) {
                Element previousChild = parent.resolveChildElement(index);
                TreePosition insertAt = new TreePosition(previousChild);
                Operation moveElement = getElementOperator().moveElement(insertAt, element);
                after = moveElement.execute(getRoot());
                moveOperation.addOperation(moveElement);
            }
        }
        // This holds the position after the last move that actually ran, or null if no element
        // moved.
        moveOperation.setAfterPosition(after);
        executeOperation(moveOperation);
    }

    public void moveSpanItems(boolean moveUp, List<SpanItem> spanItems, SpanItemParent parent) throws OperationFailedException {
        ComplexOperation complexOperation = new ComplexOperation(false, spanItems.size() > 1);
        // The parent must be both an Element and a Span, because it is cast to both types.
        TreePosition treePosition = new TreePosition((Element)parent);
        spanItems.stream().map(spanItem ->
                        new Span.SpanItemVerticalMoveOperation(false, treePosition, (Span)parent, spanItem, getCurrentInstance(), moveUp))
                        .forEach(complexOperation::addOperation);
        // With several items moving down, the order is reversed so that the item nearest the
        // target moves first.
        if (spanItems.size() > 1 && !moveUp) {
            complexOperation.reverse();
        }
        executeOperation(complexOperation.unwind());
    }

    public void moveElementsOut(List<Element> elements) throws OperationFailedException {
        ComplexOperation moveOutOperation = new ComplexOperation(false);
        // Elements are moved out from last to first. Elements that are not AbstractElement are
        // skipped.
        for (int i = elements.size() - 1; i >= 0; i--) {
            Element element = elements.get(i);
            if (element instanceof AbstractElement) {
                moveOutOperation.addOperation(((AbstractElement)element).moveOut());
            }
        }
        executeOperation(moveOutOperation.unwind());
    }

    protected void pasteSpanItems(List<SpanItem> items, List<SpanItemParent> parents, SpanItemParent parent, int position, boolean move) throws OperationFailedException {
        // The before and after events always come in pairs, even when the paste throws. If the
        // paste reports no after position, the caret position is used instead.
        fireBeforeOperationExecute();
        try {
            ComplexOperation operation = getElementOperator().pasteSpanItems(items, parents, parent, position, move);
            TreePosition after = operation.getAfterPosition();
            addExecutedOperation(operation, after == null ? getCaretPosition() : after);
        } finally {
            fireAfterOperationExecute();
        }
    }

    protected void pasteComments(List<Comment> items, List<AbstractElement> parents, AbstractElement parent, int position, boolean move) throws OperationFailedException {
        fireBeforeOperationExecute();
        try {
            ComplexOperation pasteOperation = getElementOperator().pasteComments(items, parents, parent, position, move);
            TreePosition after = pasteOperation.getAfterPosition();
            addExecutedOperation(pasteOperation, after == null ? getCaretPosition() : after);
        } finally {
            fireAfterOperationExecute();
        }
    }

    protected void pasteElements(List<AbstractElement> elements, Element parent, int position, boolean move) throws OperationFailedException {
        fireBeforeOperationExecute();
        try {
            ComplexOperation operation = getElementOperator().pasteElements(elements, parent, position, move);
            TreePosition after = operation.getAfterPosition();
            addExecutedOperation(operation, after == null ? getCaretPosition() : after);
        } finally {
            fireAfterOperationExecute();
        }
    }

    public void constituteSpan() throws OperationFailedException {
        TextSelection current = getTextSelectionHandler().getTextSelection();
        List<? extends Element> elementList = null;
        fireBeforeOperationExecute();
        try {
            // splitText returns null when there is nothing to split, and then nothing is recorded.
            // Otherwise the resulting span list is assumed to be non-empty.
            ComplexOperation operation = getElementOperator().splitText(current);
            if (operation != null) {
                current = operation.getTextSelection();
                elementList = getTextSelectionHandler().getSelectedSpans(current);
                addExecutedOperation(operation, new TreePosition(elementList.get(0)), false, true);
                TextSelection sel = getTextSelection(elementList);
                // After undo or redo, the selection covers the new spans from the first to the
                // last one.
                operation.setTextSelectionAfter(sel);
                finishOperation(operation, new TreePosition(elementList.get(0)));
            }
        } finally {
            fireAfterOperationExecute();
        }
    }

    /**
     * Elements must be a non-empty list of Spans. The end offset is the full length of the last
     * span, so the whole of that span is included. Returns null if either span has no view to
     * resolve a part instance from.
     */
    protected TextSelection getTextSelection(List<? extends Element> elements) {
        Span start = (Span)elements.get(0);
        AbstractPartInstance startInstance = null;
        List<ParentedView> spanViews = getSpanViews(start);
        if (!spanViews.isEmpty()) {
            startInstance = getPartInstance(spanViews.get(0));
        }
        Span end = (Span)elements.get(elements.size() - 1);
        AbstractPartInstance endInstance = null;
        spanViews = getSpanViews(end);
        if (!spanViews.isEmpty()) {
            endInstance = getPartInstance(spanViews.get(0));
        }
        TextSelection sel = null;
        if (startInstance != null && endInstance != null) {
            sel = new TextSelection(new TreePosition(start), new TreePosition(end, end.length(endInstance)), true, startInstance, endInstance);
        }
        return sel;
    }

    @Override
    public AbstractPartInstance getPartInstance(ParentedView view) {
        AbstractPartInstance result = mFormatterListener.getPartInstance(view);
        // Views without a known part instance fall back to the root part instance.
        return result == null ? (AbstractPartInstance)mDocument.getRoot().getRootPartInstance() : result;
    }

    public AbstractPartInstance getCurrentInstance() {
        ParentedView view = mCurrentView;
        // When an image is selected, the part instance is taken from the parent of the view at the
        // caret position instead of from the current view.
        if (mCaret.isImageSelected(mDocument)) {
            try {
                ViewTreePosition viewPosition = mCaret.getViewPosition();
                if (viewPosition != null) {
                    view = viewPosition.resolve(mDocumentView);
                    // A resolved view of null makes the view itself null, so getPartInstance falls
                    // back to the root instance.
                    view = view == null ? null : view.getParent();
                }
            } catch (IndexOutOfBoundsException e) {
                // ignore in this case (means that at this location there is no view!)
            }
        }
        return getPartInstance(view);
    }

    /**
     * The string is wrapped as an expression with no result. Execution errors are shown as an
     * error dialog and are not passed on.
     */
    private void executeScript(String value) throws OperationFailedException {
        Expression<Void> expression = new Expression<>(value, Void.class);
        try {
            executeScript(expression);
        } catch (AbstractExpressionExecutorException e) {
            showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
        }
    }

    public <T> T executeScript(Expression<T> expression) throws AbstractExpressionExecutorException {
        // Without a document, the context is created with a null data container.
        ExpressionContext context = getEditorExpressionContextFactory().createExpressionContext(getDocument() == null
                        ? null
                        : getDocument().getRoot().getRootPartInstance().getDataContainer());
        try {
            return (T) ExpressionUtil.execute(expression, context);
        } catch (UserLoadPendingException e) {
            // A pending user load is handed to the global handler and yields null, so callers must
            // accept a null result.
            UserLoadPendingException.globalHandler(e);
            return null;
        }
    }

    public EditorExpressionContextFactory getEditorExpressionContextFactory() {
        // Created on first use.
        if (mEditorExpressionContextFactory == null) {
            mEditorExpressionContextFactory = new EditorExpressionContextFactory();
        }
        return mEditorExpressionContextFactory;
    }

    protected void insertElement(Element element, Element parent, Operation deletion, boolean initialPosition) throws OperationFailedException {
        Operation insertOperation = createInsertElementOperation(element, parent, initialPosition);
        handleInsertionExecution(deletion, insertOperation, null, false);
    }

    protected void insertElement(Element element, Element parent, Operation deletion, int index) throws OperationFailedException {
        Operation insertOperation = createInsertElementOperation(element, parent, index);
        handleInsertionExecution(deletion, insertOperation, null, false);
    }

    protected Operation createInsertElementOperation(Element element, Element parent, boolean initialPosition) {
        TreePosition pos = new TreePosition(parent);
        // With initialPosition the element is inserted at the caret position. Otherwise index -1
        // is passed to the element operator.
        Operation insertOperation = initialPosition ? getElementOperator().insertElement(pos, getCaret().getPosition(), element) :
                        getElementOperator().insertElement(pos, element, -1);
        return insertOperation;
    }

    protected Operation createInsertElementOperation(Element element, Element parent, int index) {
        TreePosition pos = new TreePosition(parent);
        Operation insertOperation = getElementOperator().insertElement(pos, element, index);
        return insertOperation;
    }

    public void insertTarget(Target target, OutputSettingsHolder parent) throws OperationFailedException {
        // A holder without output settings first gets new ones, inserted as a separate operation.
        // The target is then added to those settings.
        if (parent.getOutputSettings() == null) {
            OutputSettings.Builder builder = OutputSettings.builder((Element)parent);
            builder.build();
            Object outputSettingsBuiltInstance = builder.getBuiltInstance();
            insertOutputSettings((OutputSettings)outputSettingsBuiltInstance, parent);
        }

        Operation insertOperation = parent.getOutputSettings().insertTarget(target);
        handleInsertionExecution(null, insertOperation, null, false);
    }

    public void insertOutputSettings(OutputSettings outputSettings, OutputSettingsHolder parent) throws OperationFailedException {
        Operation insertOperation = parent.insertOutputSettingsInline(outputSettings);
        handleInsertionExecution(null, insertOperation, null, false);
    }

    public void insertOutputSettingsRef(OutputSettingsRef outputSettingsRef, OutputSettingsHolder parent) throws OperationFailedException {
        Operation insertOperation = parent.insertOutputSettingsRef(outputSettingsRef);
        handleInsertionExecution(null, insertOperation, null, false);
    }

    public void setUseOwnExceptionCollector(boolean useOwnExceptionCollector) {
        mUseInternalExceptionCollector = useOwnExceptionCollector;
    }

    public ReformatManager.ReformatType getLastReformatType() {
        return mLastReformatType;
    }

    protected void registerResourceLoadListeners(FormatterFactory formatterFactory) {
        // Routes load events from the attachment service, the image service and the data
        // provisioning service to the reformat handler.
        mDocumentReformatHandler.connect(formatterFactory.getAttachmentService());
        mDocumentReformatHandler.connect(formatterFactory.getImageService());
        mDocumentReformatHandler.connect((DataProvisioningExecutorFactory) ServiceRegistry.getInstance().getService(DataProvisioningExecutorFactory.class));
    }

    public String formatMessage(String messageKey, String... parameters) {
        return mMessages.formatString(messageKey, parameters);
    }

    public void handleEditorMouseOver(EditableView view, int xOffset, int yOffset) {
        fireViewMouseOver(view, xOffset, yOffset);
    }

    private void fireViewMouseOver(EditableView view, int xOffset, int yOffset) {
        for (ControllerEventListener l : mControllerListeners) {
            l.editorMouseOver(view, xOffset, yOffset);
        }
    }

    protected void handleUIContributionInsertion(Element element, UIContribution uiContribution) throws OperationFailedException {
        Operation operation = getElementOperator().addUIContribution(new TreePosition(element), uiContribution);
        executeOperation(operation);
    }

    /**
     * Unlike the paste methods, the after event fires before the operation is registered. If
     * insertMarker throws, nothing is registered.
     */
    protected void handleMarkerInsertion(Marker marker) throws OperationFailedException {
        fireBeforeOperationExecute();
        Operation operation;
        try {
            operation = getElementOperator().insertMarker(marker, mTextSelectionHandler.getTextSelection(), getCurrentInstance());
        } finally {
            fireAfterOperationExecute();
        }
        addExecutedOperation(operation, null);
    }

    protected Element findElementByGeneratedId(String id) {
        return mFormatterListener.findElementByGeneratedId(id);
    }

    @Override
    public void showExceptionDialog(Exception exception) {
        mLogger.warn(exception.getMessage(), exception);
        showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(exception));
    }

    @Override
    public void showErrorDialog(String message) {
        // Queued on-close action links are dropped when an error dialog is shown.
        mOnCloseActionLinkQueue = null;
        showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(message));
    }

    /**
     * @param message error message to display
     */
    public void showErrorDialog(String message, DialogHandlerListener listener) {
        mOnCloseActionLinkQueue = null;
        showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(message), listener);
    }

    public Language getUIContributionLanguage() {
        // An unset contribution language, or any value other than USERLANGUAGE, resolves to the
        // document language.
        if (mContributionLanguage == null) {
            return getDocumentLanguage();
        }
        switch (mContributionLanguage) {
            case USERLANGUAGE:
                return getUserLanguage();
            default:
                return getDocumentLanguage();
        }
    }

    public void setActionScriptExecutor(AbstractUIContributionManager.ActionScriptHandler actionScriptHandler) {
        mActionScriptHandler = actionScriptHandler;
    }

    public void clearLastExecuteUndoFlag() {
        mUndoExecutedFlag = false;
    }

    public void setReadOnly(boolean readOnly) {
        mReadOnly = readOnly;
        mActionManager.setReadOnly(mDocument, readOnly);
        // Pushing the current spell check manager must happen before it is cleared, or the
        // reference is lost. Leaving read-only mode restores a manager from the context only when
        // none is set.
        if (readOnly) {
            if (mSpellCheckManager != null) {
                SpellCheckManagerContext.push(mSpellCheckManager);
            }
            setSpellCheckManager(null);
        } else if (mSpellCheckManager == null) {
            setSpellCheckManager(SpellCheckManagerContext.get());
        }
    }

    public boolean isReadOnly() {
        return mReadOnly;
    }

    public Part getCurrentPart() {
        return mCurrentPart;
    }

    protected void handleUneditableRegion(RegionView region, ParentedView last) {}

}
