package de.dorrevia.mtext.tonic.editor.controller;
import de.dorrevia.mtext.tonic.data.expression.AbstractExpressionExecutorException;
import de.dorrevia.mtext.tonic.data.expression.Expression;
import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.expression.ExpressionUtil;
import de.dorrevia.mtext.tonic.data.script.UserLoadPendingException;
import de.dorrevia.mtext.tonic.dom.AbstractContainer;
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
import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.oms.Target;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.DataChangeOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.RegionProperties;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.editor.controller.event.ControllerEventListener;
import de.dorrevia.mtext.tonic.editor.spellcheck.SpellCheckManager;
import de.dorrevia.mtext.tonic.format.FormatterFactory;
import de.dorrevia.mtext.tonic.format.configuration.FormatterConfiguration;
import de.dorrevia.mtext.tonic.format.partial.ReformatManager;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.DialogCode;
import de.dorrevia.mtext.tonic.module.HandlerRegistration;
import de.dorrevia.mtext.tonic.module.ModuleController;
import de.dorrevia.mtext.tonic.ui.common.AbstractDocumentEditorUI;
import de.dorrevia.mtext.tonic.ui.common.DialogUI;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.InlineFieldView;
import de.dorrevia.mtext.tonic.view.LineView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Controller implements ModuleController<ControllerEventListener>, PartInstanceProvider, RuntimeErrorHandler,
        UndoManager.UndoAffectedRefResourcesProvider {

    protected Document mDocument;

    private DocumentView mDocumentView;
    private final FormatterFactory mFormatterFactory;

    private final List<ZoomListener> mZoomListeners = new ArrayList<>();

    protected final ControllerFormatterListener mFormatterListener = createFormatterEventListener();

    private SpellCheckManager mSpellCheckManager;
    /**
     * Manager for Undo.
     */
    protected final UndoManager mUndoManager;


    private final Caret mCaret = new Caret();

    private ContentView mCurrentView;

    protected final FormatterConfiguration mFormatterConfiguration;

    /**
     * Saved style for the next insertion.
     */
    private SpanStyle.Builder mChangeStyleValue;
    private KeyboardEventHandler mKeyboardHandler;
    private FocusEventHandler mFocusHandler;
    private MouseEventHandler mMouseHandler;
    protected final TextSelectionHandler mTextSelectionHandler = new TextSelectionHandler(this);
    private ReformatManager.ReformatType mLastReformatType;
    private AbstractClipboardManager mClipboardManager;
    protected AbstractUIContributionManager mUIContributionManager;
    protected AbstractValidationManager mValidationManager;
    private boolean mUseInternalExceptionCollector;
    private EditorExpressionContextFactory mEditorExpressionContextFactory;

    /**
     * Responsive mode flag for the document content to be loaded.
     */
    private boolean mOpenInResponsiveMode;


    public HandlerRegistration addZoomListener(ZoomListener l) {
        // Removal goes through ArrayList.remove, so a listener added twice is notified twice and
        // each removeHandler call drops one entry.
        mZoomListeners.add(l);
        return new HandlerRegistration() {
            @Override
            public void removeHandler() {
                removeZoomListener(l);
            }
        };
    }

    public void removeZoomListener(ZoomListener l) {
        mZoomListeners.remove(l);
    }

    /**
     * The selection is taken and cleared before the listeners run and handed back afterwards, so
     * it is shown again once they have reacted to the new zoom value. Spell check results and
     * special character markers are then fired again for the same reason.
     */
    private void fireZoomChanged(double value) {
        TextSelection selection = mTextSelectionHandler.getTextSelection();
        mTextSelectionHandler.clearTextSelection();
        for(ZoomListener l : mZoomListeners) {
            l.zoomChanged(value);
        }
        mTextSelectionHandler.handleTextSelection(selection);

        if(mSpellCheckManager != null) {
            mSpellCheckManager.fireChecked();
        }

        fireSpecialCharactersFound(true);

    }

    public KeyboardEventHandler getKeyboardHandler() {
        // Created on first use. Subclasses can supply their own handler through
        // createKeyboardEventHandler.
        if (mKeyboardHandler == null) {
            mKeyboardHandler = createKeyboardEventHandler();
        }
        return mKeyboardHandler;
    }

    protected KeyboardEventHandler createKeyboardEventHandler() {
        return new KeyboardEventHandler(this);
    }

    public FocusEventHandler getFocusHandler() {
        if (mFocusHandler == null) {
            mFocusHandler = new FocusEventHandler(this);
        }
        return mFocusHandler;
    }

    public MouseEventHandler getMouseHandler() {
        if (mMouseHandler == null) {
            mMouseHandler = new MouseEventHandler(this);
        }
        return mMouseHandler;
    }

    public FormatterFactory getFormatterFactory() {
        return mFormatterFactory;
    }

    public FormatterConfiguration getFormatterConfiguration() {
        return mFormatterConfiguration;
    }

    public TextSelectionHandler getTextSelectionHandler() {
        return mTextSelectionHandler;
    }

    public SpanStyle.Builder getChangeStyleValue() {
        return mChangeStyleValue;
    }

    public AbstractDocumentEditorUI.UILoadingListener newUILoadingListener() {
        return new ControllerUILoadingListener();
    }

    /**
     * Indicate whether responsive mode option may be applied for the newly loaded content when
     * handled via {@link #newUILoadingListener()}.
     * @return the responsive mode flag
     */
    protected boolean isOpenInResponsiveMode() {
        return mOpenInResponsiveMode;
    }

    /**
     * Returns the caret element without selection, the selected cells of a table selection or
     * the elements from selection start to selection end within the same region.
     */
    public List<Element> getSelectedElements(TextSelection selection) {
        Document document = getDocument();
        List<Element> result = new ArrayList<>();
        // Without a document the result is an empty list, not null.
        if(document == null) {
            return result;
        }
        if(selection == null) {
            TreePosition caretPosition = getCaret().getPosition();
            Element element = caretPosition.resolve(document);
            result.add(element);
        } else if(selection.isTableSelection(document)) {
            result.addAll(selection.getSelectedCells(document));
        } else {
            // Both ends are resolved against the document. With start equal to end, the result
            // holds one element. Otherwise the region walk stops at the end element or at null,
            // and the end element is appended in both cases.
            Element startElement = selection.getStartPosition().resolve(document);
            Element endElement = selection.getEndPosition().resolve(document);
            result.add(startElement);
            if(!startElement.equals(endElement)) {
                AbstractContainer topLevelContainer = ElementFinder.getTopLevelAbstractContainer(startElement);
                String regionRef = (String) topLevelContainer.getStyle().getPropertyValue(RegionProperties.REGION_REF);
                // A container without a region reference is walked as region "".
                String region = regionRef == null ? "" : regionRef;
                Element next = ElementFinder.findNextElementInRegion(region, startElement, true);
                while(next != null && !next.equals(endElement)) {
                    result.add(next);
                    next = ElementFinder.findNextElementInRegion(region, next, true);
                }
                result.add(endElement);
            }
        }
        return result;
    }

    public void deleteElements(List<Element> elements) throws OperationFailedException {
        List<Element> toDelete = new ArrayList<>();
        for(Element e : elements) {
            Element parent = e.getParent();
            boolean add = true;
            // An element whose ancestor is also in the list is skipped, because deleting the
            // ancestor already removes it. Lookup uses equals, so the check is quadratic in the
            // list size.
            while(parent != null) {
                if(elements.contains(parent)) {
                    add = false;
                    break;
                }
                parent = parent.getParent();
            }
            if(add) {
                // Each kept element goes to the front of the list, so the deletions are built and
                // run in the reverse of the given order and later elements are removed before
                // earlier ones.
                toDelete.add(0, e);
            }
        }

        ComplexOperation deleteOperation = new ComplexOperation(false);
        for(Element element : toDelete) {
            TreePosition pos = new TreePosition(element);
            deleteOperation.addOperation(getElementOperator().delete(pos, element, true, getCurrentInstance()));
        }

        executeOperation(deleteOperation.unwind());
    }

    private boolean isDocumentAvailable() {
        if (mDocument != null) {
            return true;
        }
        return false;
    }

    public void copy() {
        mClipboardManager.copy();
    }

    public boolean canCopy() {
        return mClipboardManager.canCopy();
    }

    public void cut() {
        mClipboardManager.cut();
    }

    public boolean canCut() {
        return mClipboardManager.canCopy();
    }

    public void paste() {
        mClipboardManager.paste();
    }

    public void pasteOnlyText() {
        mClipboardManager.pasteOnlyText();
    }

    public boolean canPaste() {
        return mClipboardManager.canPaste();
    }

    public void setClipboardManager(AbstractClipboardManager clipboardManager) {
        mClipboardManager = clipboardManager;
    }

    public void setUIContributionManager(AbstractUIContributionManager manager) {
        mUIContributionManager = manager;
        // If a document is already loaded, its UI contribution is loaded right away for the new
        // manager.
        if(mDocument != null) {
            loadUIContribution(mDocument);
        }
    }

    public void setValidationManager(AbstractValidationManager validationManager) {
        mValidationManager = validationManager;
    }

    public AbstractValidationManager getValidationManager() {
        return mValidationManager;
    }

    public void handleTextDeletion(boolean backspace) {
        Operation operation = getDeleteOperation(backspace);
        if(operation != null) {
            // Partial formatting is used only if the operation allows it, no bordered view touches
            // the caret, and the affected paragraph has no forced page break before or after it.
            // Otherwise the document is fully reformatted.
            boolean formatPartially = shouldFormatPartially(operation) && !checkFormattingBorders()
                    && !isParWithPageBreakForce(ContentFlowProperties.BREAK_BEFORE, backspace)
                    && !isParWithPageBreakForce(ContentFlowProperties.BREAK_AFTER, backspace);
            executeOperation(operation, formatPartially);
        }
    }

    private boolean checkFormattingBorders() {
        if(mCurrentView != null) {
            // At offset 0 of an inline field only that field's own border counts. Elsewhere every
            // bordable view in the caret's line is checked.
            if(mCurrentView instanceof InlineFieldView && getCaret().getViewPosition().getOffset() == 0) {
                if(hasViewBorder(mCurrentView)) {
                    return true;
                }
            } else {
                LineView parentLineView = ViewFinder.getParentLineView(mCurrentView);
                List<? extends ContentView> result = ViewFinder.findBordableViewsInLine(parentLineView, mCurrentView);
                for(ContentView bordableView : result) {
                    if(hasViewBorder(bordableView)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the deletion of the current text selection or, without selection, of a single character.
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

    private boolean shouldFormatPartially(Operation operation) {
        // A DataChangeOperation decides for itself. Any other operation needs no full reformat
        // and, if it carries a selection, that selection must lie within one paragraph.
        if(operation instanceof DataChangeOperation) {
            return ((DataChangeOperation)operation).isFormattedPartially();
        }

        boolean formatPartially = !fullReformatNeeded(operation);

        TextSelection selection = operation.getTextSelection();
        if(selection == null) {
            return formatPartially;
        }
        boolean singleParSelection = getTextSelectionHandler().isSingleParSelection(selection);
        if(formatPartially && singleParSelection) {
            return true;
        }
        return false;
    }

    protected boolean fullReformatNeeded(Operation operation) {
        if (operation instanceof AbstractOperation) {
            // The callback fires a marker update action when the operation asks for it. Operations
            // that are not AbstractOperation never force a full reformat.
            return ((AbstractOperation) operation).fullReformatNeeded(mDocument, () -> fireEditorAction(ActionCode.MARKER_UPDATE, null));
        }
        return false;
    }

    public void delete() {
        if (isImageSelected()) {
            handleImageDeletion();
        } else {
            // false selects forward deletion, not backspace.
            getKeyboardHandler().handleDeletionKey(false);
        }
    }

    public boolean canDelete() {
        // A caret position alone is enough, even without a selection.
        if (mTextSelectionHandler.isSelected() || mCaret.getPosition() != null || isImageSelected()) {
            return true;
        }
        return false;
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

    public void moveElements(boolean moveUp, List<Element> elements) throws OperationFailedException{
        // This reverses the caller's list in place. When moving down, the last element moves
        // first, so neighbouring selected elements do not swap places with each other.
        if(!moveUp)
            Collections.reverse(elements);


        ComplexOperation moveOperation = new ComplexOperation(false, elements.size() > 1);
        // The outer operation is executed while still empty. Each move below is then executed
        // right away and added to it, so every later move sees the tree left by the earlier ones.
        moveOperation.execute(getRoot());

        if(ElementFinder.hasParts(elements)) {
            moveOperation.setInstantiate(true);
        }

        TreePosition after =  null;
        for(int i = 0; i < elements.size(); i++) {
            Element element = elements.get(i);
            Element parent = element.getParent();
            int index = parent.getSiblingElementIndex(element, moveUp);

            // An index of -1 means there is no sibling in that direction, and the element stays
            // where it is. If nothing moves, the after position stays null.
            if(index != -1) {
                Element prev = parent.resolveChildElement(index);
                TreePosition insertAt = new TreePosition(prev);
                Operation moveElement = getElementOperator().moveElement(insertAt, element);
                after = moveElement.execute(getRoot());
                moveOperation.addOperation(moveElement);
            }
        }
        moveOperation.setAfterPosition(after);
        executeOperation(moveOperation);
    }

    public void moveSpanItems(boolean moveUp, List<SpanItem> spanItems, SpanItemParent parent) throws OperationFailedException {
        ComplexOperation complexOperation = new ComplexOperation(false, spanItems.size() > 1);
        TreePosition treePosition = new TreePosition((Element) parent);

        spanItems.stream()
                .map((spanItem) -> new Span.SpanItemVerticalMoveOperation(false, treePosition, (Span) parent, spanItem, getCurrentInstance(), moveUp))
                .forEach(complexOperation::addOperation);

        // Same rule as for elements: when moving several items down, the order is reversed so the
        // last item moves first.
        if(spanItems.size() > 1 && !moveUp) {
            complexOperation.reverse();
        }
        executeOperation(complexOperation.unwind());
    }

    public void moveElementsOut(List<Element> elements) throws OperationFailedException {
        ComplexOperation moveOutOperation = new ComplexOperation(false);
        // Walks from the end of the list backwards. Elements that are not AbstractElement are
        // skipped without error.
        for(int i = elements.size() - 1; i >= 0; i--) {
            Element element = elements.get(i);
            if(!(element instanceof AbstractElement)) {
                continue;
            }
            moveOutOperation.addOperation(((AbstractElement)element).moveOut());
        }

        executeOperation(moveOutOperation.unwind());
    }

    protected void pasteSpanItems(List<SpanItem> items, List<SpanItemParent> parents, SpanItemParent parent, int position, boolean move) throws OperationFailedException {
        // The after event is fired in finally, so listeners see it even when pasting fails.
        // Without an after position from the operation, the caret position is kept.
        fireBeforeOperationExecute();
        try {
        ComplexOperation operation = getElementOperator().pasteSpanItems(items, parents, parent, position, move);
        TreePosition after = operation.getAfterPosition();
        addExecutedOperation(operation, after == null ? getCaretPosition() : after);
        } finally {
        fireAfterOperationExecute();
        }
    }

    protected void pasteComments(List<Comment> items, List<AbstractElement> parents, AbstractElement parent, int position, boolean move)
            throws OperationFailedException {
        fireBeforeOperationExecute();
        try {
        ComplexOperation pasteOperation = getElementOperator().pasteComments(items, parents, parent, position, move);
        TreePosition after = pasteOperation.getAfterPosition();
        addExecutedOperation(pasteOperation, after == null ? getCaretPosition() : after);
        } finally {
        fireAfterOperationExecute();
        }

    }

    protected void pasteElements(List<AbstractElement> elements, Element parent,int  position, boolean move) throws OperationFailedException {
        fireBeforeOperationExecute();

        try {
        ComplexOperation operation = getElementOperator().pasteElements(elements, parent, position, move);

        TreePosition after = operation.getAfterPosition();
        addExecutedOperation(operation, after == null ? getCaretPosition() : after);
        } finally {
        fireAfterOperationExecute();
        }
    }

    /**
     * Splits the text of the current selection into separate spans and selects them.
     */
    public void constituteSpan() throws OperationFailedException {
        TextSelection current = getTextSelectionHandler().getTextSelection();
        List<? extends Element> elementList = null;
        fireBeforeOperationExecute();
        try {
            ComplexOperation operation = getElementOperator().splitText(current);
            // A null operation means nothing was split, and no change is recorded. Otherwise the
            // operation is expected to yield at least one span, because the first one is used as
            // the caret position.
            if (operation != null) {
                current = operation.getTextSelection();
                elementList = getTextSelectionHandler().getSelectedSpans(current);
                addExecutedOperation(operation, new TreePosition(elementList.get(0)), false, true);
                TextSelection sel = getTextSelection(elementList);
                // The selection of the new spans is set only after the operation has been
                // recorded, because it is built from the spans' current views.
                operation.setTextSelectionAfter(sel);
                finishOperation(operation, new TreePosition(elementList.get(0)));
            }
        } finally {
            fireAfterOperationExecute();
        }
    }

    protected TextSelection getTextSelection(List<? extends Element> elements) {
        Span start = (Span) elements.get(0);
        AbstractPartInstance startInstance = null;
        List<ParentedView> spanViews = getSpanViews(start);
        if (!spanViews.isEmpty()) {
            startInstance = getPartInstance(spanViews.get(0));
        }
        Span end = (Span) elements.get(elements.size() - 1);
        AbstractPartInstance endInstance = null;

        spanViews = getSpanViews(end);
        if (!spanViews.isEmpty()) {
            endInstance = getPartInstance(spanViews.get(0));
        }

        // Stays null if either span has no view, since the part instance is then unknown. The end
        // position is placed at the span's length in the end instance.
        TextSelection sel = null;
        if (startInstance != null && endInstance != null) {
            sel = new TextSelection(new TreePosition(start), new TreePosition(end, end.length(endInstance)), true, startInstance, endInstance);

        }
        return sel;
    }

    @Override
    public AbstractPartInstance getPartInstance(ParentedView view) {
        AbstractPartInstance result = mFormatterListener.getPartInstance(view);
        // Views without a known part instance fall back to the root part instance, so a document
        // must be loaded.
        return result == null ? mDocument.getRoot().getRootPartInstance() : result;
    }

    public AbstractPartInstance getCurrentInstance() {
        ParentedView view = mCurrentView;
        // With an image selected, the part instance is taken from the image view's parent. If
        // resolving fails, the current view is used instead.
        if (mCaret.isImageSelected(mDocument)) {
            try {
                ViewTreePosition viewPosition = mCaret.getViewPosition();
                if (viewPosition != null) {
                    view = viewPosition.resolve(mDocumentView);
                    // resolved to the part instance of the selected view's parent
                    view = (view == null ? null : view.getParent());
                }
            } catch (IndexOutOfBoundsException e) {
                // can be thrown if the caret selects a vanished image
            }
        }
        return getPartInstance(view);
    }

    /**
     * Executes the given script and shows an error dialog if it fails.
     */
    private void executeScript(String value) throws OperationFailedException {
        Expression<Void> expression = new Expression<>(value, Void.class);
        try {
            // Script errors are shown as an error dialog and not rethrown. Only
            // OperationFailedException leaves this method.
            executeScript(expression);
        } catch (AbstractExpressionExecutorException e) {
            showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
        }
    }


    public <T> T executeScript(Expression<T> expression) throws AbstractExpressionExecutorException {
        // Without a document the context is created with a null data container.
        ExpressionContext context = getEditorExpressionContextFactory()
                .createExpressionContext(getDocument() == null ? null : getDocument().getRoot().getRootPartInstance().getDataContainer());

        try {
            return ExpressionUtil.execute(expression, context);
        } catch (UserLoadPendingException e) {
            // A pending user load is handed to the global handler, and the script yields null
            // instead of a value.
            UserLoadPendingException.globalHandler(e);
            return null;
        }

    }
    public EditorExpressionContextFactory getEditorExpressionContextFactory() {
        if (mEditorExpressionContextFactory == null) {
            mEditorExpressionContextFactory = new EditorExpressionContextFactory();

        }
        return mEditorExpressionContextFactory;
    }

    protected void insertElement(Element element, Element parent, Operation deletion, boolean initialPosition) throws OperationFailedException {
        Operation insertOperation = createInsertElementOperation(element, parent, initialPosition);
        handleInsertionExecution(deletion, insertOperation, null, false);
    }

    /**
     * Does not check for selection (context menu). Provide Deletion if selection exists.
     */
    protected void insertElement(Element element, Element parent, Operation deletion, int index) throws OperationFailedException {
        Operation insertOperation = createInsertElementOperation(element, parent, index);
        handleInsertionExecution(deletion, insertOperation, null, false);
    }

    protected Operation createInsertElementOperation(Element element, Element parent, boolean initialPosition) {
        TreePosition pos = new TreePosition(parent);
        Operation insertOperation;
        if (initialPosition) {
            insertOperation = getElementOperator().insertElement(pos, getCaret().getPosition(), element);
        } else {
            insertOperation = getElementOperator().insertElement(pos, element, -1);
        }
        return insertOperation;
    }

    protected Operation createInsertElementOperation(Element element, Element parent, int index) {
        TreePosition pos = new TreePosition(parent);
        Operation insertOperation = getElementOperator().insertElement(pos, element, index);
        return insertOperation;
    }

    public void insertTarget(Target target, OutputSettingsHolder parent) throws OperationFailedException {
        if (parent.getOutputSettings() == null) {
            // Missing output settings are created and inserted first, as their own executed
            // operation, so that the target has a holder to be inserted into.
            OutputSettings.Builder builder = OutputSettings.builder((Element) parent);
            builder.build();
            insertOutputSettings((OutputSettings) builder.getBuiltInstance(), parent);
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

    /**
     * @param useOwnExceptionCollector true to use the internal exception collector
     */
    public void setUseOwnExceptionCollector(boolean useOwnExceptionCollector) {
        mUseInternalExceptionCollector = useOwnExceptionCollector;
    }

    public ReformatManager.ReformatType getLastReformatType() {
        return mLastReformatType;
    }
}
