package de.dorrevia.mtext.tonic.editor.controller;
import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.editor.controller.event.ControllerEventListener;
import de.dorrevia.mtext.tonic.editor.spellcheck.SpellCheckManager;
import de.dorrevia.mtext.tonic.format.partial.ReformatManager;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.HandlerRegistration;
import de.dorrevia.mtext.tonic.module.IDialogManager;
import de.dorrevia.mtext.tonic.module.ModuleController;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionCollector;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.ui.common.ComponentInitializationException;
import de.dorrevia.mtext.tonic.ui.common.DialogHandlerListener;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.VisitorTarget;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.view.CellView;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.ImageView;
import de.dorrevia.mtext.tonic.view.InlineObjectView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.RowView;
import de.dorrevia.mtext.tonic.view.SpanDataView;
import de.dorrevia.mtext.tonic.view.TableView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Central class of an editor. It holds the edited document, controls the
 * navigation in its views and notifies the registered listeners.
 */
public class Controller implements ModuleController<ControllerEventListener>, PartInstanceProvider, RuntimeErrorHandler,
        UndoManager.UndoAffectedRefResourcesProvider {
    private Logger mLogger;

    /**
     * Starts as the empty roles array, so listeners never receive null roles from this field.
     */
    private String[] mUserRoles = UserRolesContext.EMPTY;

    protected Document mDocument;

    protected final TextSelectionHandler mTextSelectionHandler = new TextSelectionHandler(this);

    private IDialogManager mDialogManager;

    private DocumentView mDocumentView;

    private final Set<SpecialCharacter> mSpecialCharacters = new HashSet<>();

    private ReformatManager.ReformatType mLastReformatType;

    private Enum mCurrentAction;
    private Object mCurrentActionParameter;

    /**
     * Finds the next or previous word for caret navigation. Returns null when the position does
     * not resolve or no further text position exists.
     */
    ViewTextSelection getNextWord(ViewTreePosition position, boolean directionNext) {
        ParentedView currentView = position.resolveContentView(mDocumentView);
        if (currentView == null) {
            return null;
        }
        // At the start / end of an inline object like an image jump to its other side.
        if (currentView instanceof InlineObjectView
                && (directionNext && position.getOffset() == 0 || !directionNext && position.getOffset() == 1)) {
            ViewTreePosition imagePosition = new ViewTreePosition(position.getPositions(), directionNext ? 1 : 0);
            return new ViewTextSelection(imagePosition, imagePosition, true);
        }
        ContentView contentView = (ContentView) currentView;
        ParView parView = ViewFinder.getParentView(contentView, ParView.class);
        // Repeated content is searched only in its own paragraph view. Otherwise all views of the
        // paragraph's element in its part instance are searched, so a word split across views is
        // found whole.
        List<ParView> parViews = ViewFinder.isRepeatedContent(parView) ? Collections.singletonList(parView)
                : (List<ParView>) getElementViews(getElementInfo(parView).getElement(), getPartInstance(parView));
        WordFinder wordFinder = new WordFinder();
        ViewTextSelection wordSelection = wordFinder.getWordAt(position, parViews);
        if (wordSelection == null) {
            // A view the caret cannot keep becomes a collapsed selection at the caret, and the
            // search starts from there.
            if (!contentView.maintainsFocus()) { // Can cursor enter a none-editable
                // span?
                wordSelection = new ViewTextSelection(position, position, directionNext);
            }
            else {
                if (directionNext) {
                    // Moving forward from offset 0 of a view that keeps the focus returns the
                    // sentinel offset Integer.MIN_VALUE instead of a real position. The loop below
                    // treats the same sentinel as a word break.
                    if (position.getOffset() == 0) {
                        // Return position with special offset "Integer.MIN_VALUE" to mark this
                        // position as word break.
                        ViewTreePosition realPosition = new ViewTreePosition(position.getPositions(), Integer.MIN_VALUE);
                        return new ViewTextSelection(realPosition, realPosition, true);
                    }
                }
                else {
                    // Moving backward from offset 1 returns the sentinel Integer.MAX_VALUE. This
                    // mirrors the forward case above.
                    if (position.getOffset() == 1) {
                        // Return position with special offset "Integer.MAX_VALUE" to mark this
                        // position as word break.
                        ViewTreePosition realPosition = new ViewTreePosition(position.getPositions(), Integer.MAX_VALUE);
                        return new ViewTextSelection(realPosition, realPosition, true);
                    }
                }
                // An empty selection at the caret is the starting point for the search below.
                wordSelection = new ViewTextSelection(position, position, true);
            }
        }
        ViewTreePosition adjacentPosition = directionNext ? wordSelection.getEndPosition() : wordSelection.getStartPosition();
        Character adjacentChar = getCharAt(adjacentPosition);
        if (adjacentChar == null && wordSelection.getStartPosition() != wordSelection.getEndPosition()) {
            return null;
        }
        // With previous word function return the current word if the cursor is not already at its start.
        if (!directionNext && !ViewFinder.isEqualTextPosition(position, adjacentPosition, mDocumentView)
                && adjacentChar != null && !Utils.isWhitespace(adjacentChar)) {
            return wordSelection;
        }
        ViewTreePosition startPos = wordSelection.getStartPosition();
        // For a view that cannot be focused, the search starts one offset before the word end. At
        // offset 0 this gives -1.
        if (directionNext && !canBeFocused(contentView)) {
            adjacentPosition = new ViewTreePosition(adjacentPosition.getPositions(), adjacentPosition.getOffset() - 1);
        }
        // Skip all following white spaces to get the beginning of the next word.
        do {
            adjacentPosition = getNextTextPosition(adjacentPosition, directionNext);
            if (adjacentPosition == null) { // No more positions to search in.
                return null;
            }
            // Special offsets mark a word break.
            if (adjacentPosition.getOffset() == Integer.MIN_VALUE || adjacentPosition.getOffset() == Integer.MAX_VALUE) {
                ViewTreePosition breakPosition = new ViewTreePosition(adjacentPosition.getPositions(),
                        directionNext ? 0 : ((ContentView) adjacentPosition.resolve(mDocumentView)).length(true));
                return ViewFinder.isEqualTextPosition(position, breakPosition, mDocumentView)
                        ? new ViewTextSelection(adjacentPosition, adjacentPosition, true)
                        : new ViewTextSelection(breakPosition, breakPosition, true);
            }
            // The skipped caret position is used only to find the content view. The word search
            // itself continues from adjacentPosition.
            ViewTreePosition caretPosition = skipDisabledInput(adjacentPosition, directionNext);

            contentView = calculateCaretPosition(caretPosition).getContentView();

            if (contentView instanceof InlineObjectView) {
                // Stop at the inline object instead of searching for the start of a word.
                ViewTreePosition imagePosition = new ViewTreePosition(adjacentPosition.getPositions(), directionNext ? 0 : 1);
                if (ViewFinder.isEqualTextPosition(position, imagePosition, mDocumentView)) {
                    // Already at this side of the object, so return its other side.
                    imagePosition = new ViewTreePosition(adjacentPosition.getPositions(), directionNext ? 1 : 0);
                    return new ViewTextSelection(imagePosition, imagePosition, true);
                }
                else {
                    return new ViewTextSelection(imagePosition, imagePosition, true);
                }
            }

            parView = ViewFinder.getParentView(contentView, ParView.class);
            // Same rule as for the first paragraph, but the repeated check here is made on the
            // top-level container.
            parViews = ViewPropertiesHandler.isRepeatedContainer(ViewFinder.getTopLevelContainerView(parView))
                    ? Collections.singletonList(parView)
                    : (List<ParView>) getElementViews(getElementInfo(parView).getElement(), getPartInstance(parView));
            wordSelection = wordFinder.getWordAt(adjacentPosition, parViews);
            if (wordSelection != null) {
                adjacentChar = getCharAt(wordSelection.getStartPosition());
            }
        } while (wordSelection == null // No word was found in the search range.
                || adjacentChar != null && Utils.isWhitespace(adjacentChar) // Found only a whitespace.
                || ViewFinder.isEqualTextPosition(startPos, wordSelection.getStartPosition(), mDocumentView));
        return wordSelection;
    }

    /**
     * Span data counts as focusable when it can be edited at offset 0.
     */
    private boolean canBeFocused(ContentView contentView) {
        return contentView.maintainsFocus()
                || contentView instanceof SpanDataView && canBeEdited((SpanDataView) contentView, 0)
                || contentView instanceof InlineObjectView;
    }

    /**
     * Returns the character at the position. When the offset is at the end of a view's text, it
     * moves on to the following views. Returns null when no view resolves or no views follow.
     */
    private Character getCharAt(ViewTreePosition position) {
        ContentView contentView = position.resolveContentView(mDocumentView);
        if (contentView == null) {
            return null;
        }
        String text = contentView.getValue(true);
        int offset = position.getNormalizedOffset();
        ParView parentView = ViewFinder.getParentView(contentView, ParView.class);
        // At the end of the text search the next view.
        while (text.length() == offset) {
            contentView = ViewFinder.findNextView(contentView, true);
            if (contentView == null) {
                return null; // No more views to search in.
            }
            text = contentView.getValue(true);
            offset = 0;
            // Empty views in the same paragraph are stepped over. Any non-empty view stops the
            // loop, reading its character at offset 0.
            if (!text.isEmpty() || parentView.equals(ViewFinder.getParentView(contentView, ParView.class))) {
                continue;
            }
            // Accept an empty view of another paragraph only if more views follow.
            if (ViewFinder.findNextView(contentView, true) == null) {
                return null;
            }
            break;
        }
        return Utils.isEmpty(text) ? '\0' : text.charAt(offset);
    }

    /**
     * Return the next paragraph position before or after the current position.
     *
     * @param position          The position where the paragraph navigation starts.
     * @param directionNext     Specify whether the next paragraph or the previous paragraph will be returned.
     * @param includingImages   Whether images are navigation targets too.
     */
    ViewTreePosition getNextParagraphPosition(ViewTreePosition position, boolean directionNext, boolean includingImages) {
        // Finds the next or previous paragraph boundary. Forward targets are the end of the last
        // content view; backward targets are the start of the first. Returns null at the document
        // boundary.
        ContentView startContentView = position.resolveContentView(mDocumentView);
        ContentView contentView = null;
        int newOffset = 0;
        ParentedView currentView = startContentView;
        // Is the start position an inline object like an image?
        if (currentView == null) {
            ParentedView resolvedView = position.resolve(mDocumentView);
            if (!(resolvedView instanceof ImageView)) {
                return null;
            }
            currentView = resolvedView;
        } else {
            ParView parView = ViewFinder.getParentView(startContentView, ParView.class);
            // The boundary of the current paragraph is taken over all views of its element, unless
            // it is a repeated container.
            List<ParView> parViews = ViewPropertiesHandler.isRepeatedContainer(ViewFinder.getTopLevelContainerView(parView))
                    ? Collections.singletonList(parView)
                    : (List<ParView>) getElementViews(getElementInfo(parView).getElement(), getPartInstance(parView));
            currentView = directionNext ? parViews.get(parViews.size() - 1) : parViews.get(0);
            contentView = directionNext ? ViewFinder.findLastView(currentView, ContentView.class, VisitorTarget.BOTH, false)
                    : ViewFinder.findFirstView(currentView, ContentView.class, VisitorTarget.BOTH, false);
            contentView = ViewFinder.skipFormatterBasedContent(contentView);
            newOffset = directionNext ? contentView.length(true) : 0;
        }

        // The caret moves on to the next paragraph only when starting from an image or from the
        // boundary view itself when it keeps the focus, or when it is already on the boundary.
        // Otherwise the boundary of the current paragraph is returned.
        if (startContentView == null
                || startContentView == contentView && startContentView.maintainsFocus()
                || ViewFinder.isEqualTextPosition(position, new ViewTreePosition(contentView, newOffset), mDocumentView)) {
            currentView = ViewFinder.findNextParNavigationView(currentView, directionNext, includingImages);
            if (currentView == null) {
                return null;
            }
            // Images are returned as a whole view position, without an offset.
            if (currentView instanceof ImageView) {
                return new ViewTreePosition(currentView);
            }
            if (!directionNext) {
                // Navigation can enter the whole tree up to the first view.
                currentView = getElementViews(getElementInfo(currentView).getElement(), getPartInstance(currentView)).get(0);
            }
            // After the backward step, the start is the first view of the found element, so the
            // caret reaches the paragraph's start even when it spans several views.
            contentView = directionNext ? ViewFinder.findLastView(currentView, ContentView.class) : ViewFinder.findFirstView(currentView, ContentView.class);
            contentView = ViewFinder.skipFormatterBasedContent(contentView);
            newOffset = directionNext ? contentView.length(true) : 0;
        }
        return contentView != null ? new ViewTreePosition(contentView, newOffset) : null;
    }

    ViewTreePosition getNextCellPosition(ViewTreePosition position, boolean directionNext) {
        return getNextCellPosition(position, directionNext, false);
    }

    /**
     * @param position   search next/ previous cell position at this position.
     * @param directionNext  search direction
     * @param ignoreHeadersFooters  ignore header and footer rows if enabled.
     * @return the next/ previous cell position.
     */
    ViewTreePosition getNextCellPosition(ViewTreePosition position, boolean directionNext, boolean ignoreHeadersFooters) {
        CellView currentCellView = ViewFinder.getParentCellView(position.resolve(mDocumentView));
        if (currentCellView == null) {
            return null;
        }
        ParentedView currentView = position.resolve(mDocumentView);
        // The boundary content view is chosen before the right-to-left flip, so it follows the
        // direction the caller asked for.
        ContentView lastContentView = directionNext ? ViewFinder.findLastView(currentCellView, ContentView.class)
                : ViewFinder.findFirstView(currentCellView, ContentView.class);
        RowView rowView = ViewFinder.getParentView(currentCellView, RowView.class);
        // Right-to-left rows reverse the direction within the row.
        if (rowView.isRtl()) {
            directionNext = !directionNext;
        }
        // When the caret is on the cell's boundary content view, the search starts from that view;
        // otherwise it starts from the cell.
        currentView = ViewFinder.findNextView(rowView, currentView == lastContentView ? currentView : currentCellView, directionNext, ignoreHeadersFooters);
        CellView newCellView = ViewFinder.getParentCellView(currentView);

        if (newCellView == null) { // No more cell views in the current row?
            TableView tableView = ViewFinder.getParentTableView(rowView);
            // The next row is searched across all views of the table element, so navigation can
            // cross into another view of the same table.
            List<TableView> tableViews = (List<TableView>) getElementViews(getElementInfo(tableView).getElement());
            rowView = ViewFinder.findNextRow(rowView, tableView, tableViews, directionNext);
            if (rowView == null) {
                return null; // last cell position in the table was found
            }
            newCellView = directionNext ? ViewFinder.findFirstView(rowView, CellView.class) : ViewFinder.findLastView(rowView, CellView.class);
            // The caret's table position is updated only when the row changes.
            mCaret.setTablePosition(tableView.getCellPosition(newCellView));
        }
        return new ViewTreePosition(newCellView);
    }

    /**
     * Stays within the current row and returns null at its end. Unlike getNextCellPosition, it
     * does not reverse the direction for right-to-left rows.
     */
    private ViewTreePosition getNextCellPositionInRow(ViewTreePosition position, boolean directionNext) {
        CellView currentCellView = ViewFinder.getParentView(position.resolve(mDocumentView), CellView.class);
        if (currentCellView == null) {
            return null;
        }
        RowView rowView = ViewFinder.getParentView(currentCellView, RowView.class);
        CellView newCellView = ViewFinder.findNextView(rowView, currentCellView, directionNext);
        return newCellView == null ? null : new ViewTreePosition(newCellView);
    }

    private final List<ControllerEventListener> mControllerListeners = new ArrayList<>();

    private final List<CaretListener> mCaretListeners = new ArrayList<>();

    private final List<ImageSelectionListener> mImageSelectionListeners = new ArrayList<>();

    private final List<OperationListener> mOperationListeners = new ArrayList<>();

    private final List<PartChangeListener> mPartChangeListeners = new ArrayList<>();

    /**
     * Adding the same listener twice registers it twice. Each removal takes out one occurrence.
     */
    @Override
    public HandlerRegistration addControllerEventListener(ControllerEventListener l) {
        mControllerListeners.add(l);
        return new HandlerRegistration() {
            @Override
            public void removeHandler() {
                removeControllerEventListener(l);
            }
        };
    }

    public void removeControllerEventListener(ControllerEventListener l) {
        mControllerListeners.remove(l);
    }

    /**
     * Add the listener.
     *
     * @param l Listener to add.
     * @return HandlerRegistration the handler registration.
     */
    public HandlerRegistration addTextSelectionHandlerEventListener(TextSelectionHandlerEventListener l) {
        mTextSelectionHandler.addTextSelectionHandlerEventListener(l);
        return new HandlerRegistration() {
            @Override
            public void removeHandler() {
                removeTextSelectionHandlerEventListener(l);
            }
        };
    }

    public void removeTextSelectionHandlerEventListener(TextSelectionHandlerEventListener l) {
        mTextSelectionHandler.removeTextSelectionHandlerEventListener(l);
    }

    public HandlerRegistration addCaretListener(CaretListener l) {
        mCaretListeners.add(l);
        return new HandlerRegistration() {
            @Override
            public void removeHandler() {
                removeCaretListener(l);
            }
        };
    }

    public void removeCaretListener(CaretListener l) {
        mCaretListeners.remove(l);
    }

    public HandlerRegistration addImageSelectionListener(ImageSelectionListener l) {
        mImageSelectionListeners.add(l);
        return new HandlerRegistration() {
            @Override
            public void removeHandler() {
                removeImageSelectionListener(l);
            }
        };
    }

    public void removeImageSelectionListener(ImageSelectionListener l) {
        mImageSelectionListeners.remove(l);
    }

    public HandlerRegistration addOperationListener(OperationListener l) {
        mOperationListeners.add(l);
        return () -> removeOperationListener(l);
    }

    public void removeOperationListener(OperationListener l) {
        mOperationListeners.remove(l);
    }

    public HandlerRegistration addPartChangeListener(PartChangeListener l) {
        mPartChangeListeners.add(l);
        return () -> removePartChangeListener(l);
    }

    public void removePartChangeListener(PartChangeListener l) {
        mPartChangeListeners.remove(l);
    }

    private SpellCheckManager mSpellCheckManager;

    public HandlerRegistration addSpellCheckListener(SpellCheckManager.SpellCheckListener l) {
        // Returns null when no spell check manager is set. Callers must not call removeHandler on
        // the result without a null check.
        if (mSpellCheckManager != null) {
            return mSpellCheckManager.addListener(l);
        }
        return null;
    }

    public void removeSpellCheckListener(SpellCheckManager.SpellCheckListener l) {
        if (mSpellCheckManager != null) {
            mSpellCheckManager.removeListener(l);
        }
    }

    private void fireSpecialCharactersFound(boolean caretPositioning) {
        // Iterates the live list. A listener that adds or removes controller listeners here would
        // make the iteration fail.
        for (ControllerEventListener l : mControllerListeners) {
            // Listeners receive the controller's own set, not a copy.
            l.specialCharactersFound(mSpecialCharacters, caretPositioning);
        }
    }

    private final Caret mCaret = new Caret();

    private void fireCaretPositionChanged(CaretPosition textPosition, boolean userAction) {
        // Set the style constants context lazy. Compute the styles only once the first
        // time the style constants getter is used.
        Constants.StyleConstantsContext styleConstantsContext =
                new Constants.LazyStyleConstantsContext(mDocument.getRoot());
        // The lazy style context is available to caret listeners only during notification. It is
        // popped in finally even when a listener throws.
        ContextRegistry.getInstance().push(Constants.StyleConstantsContext.class, styleConstantsContext);
        try {
            // Listeners are called on a copy of the list, so one may remove itself while being
            // notified.
            for (CaretListener l : mCaretListeners.toArray(new CaretListener[mCaretListeners.size()])) {
                l.caretPositionChanged(textPosition, userAction);
            }
        } finally {
            ContextRegistry.getInstance().pop(Constants.StyleConstantsContext.class);
        }
    }

    private void fireImageSelected(AbstractImage imageData, ImageView imageView, boolean userAction) {
        for (CaretListener l : mCaretListeners.toArray(new CaretListener[mCaretListeners.size()])) {
            l.imageSelected(imageView, userAction);
        }
        for (ImageSelectionListener l : mImageSelectionListeners.toArray(new ImageSelectionListener[mImageSelectionListeners.size()])) {
            l.imageSelected(imageData);
        }
    }

    private void fireImageSelectionRemoved() {
        for (ImageSelectionListener l : mImageSelectionListeners.toArray(new ImageSelectionListener[mImageSelectionListeners.size()])) {
            l.imageSelectionRemoved();
        }
    }

    private void fireReformattingStarted(boolean whole) {
        // Stays null while formatting runs, until fireReformattingFinished stores the type.
        mLastReformatType = null;
        logEvent("Formatting", true);
        for (ControllerEventListener l : mControllerListeners) {
            l.reformattingStarted(whole);
        }
    }

    private void fireReformattingFinished(ReformatManager.ReformatType reformatType) {
        mLastReformatType = reformatType;
        logEvent("Formatting", false);
        boolean completeFormatting = reformatType == ReformatManager.ReformatType.COMPLETE_REFORMAT;
        for (ControllerEventListener l : mControllerListeners) {
            l.reformattingFinished(completeFormatting);
        }
        // Opens the rendering log event that fireDocumentRendered closes.
        logEvent("Rendering", true);
    }

    private void fireDocumentRendered(AbstractEditor editor) {
        logEvent("Rendering", false);
        for (ControllerEventListener l : mControllerListeners) {
            l.documentRendered(editor);
        }
    }

    protected void fireEditorFocusLost() {
        for (ControllerEventListener l : mControllerListeners) {
            l.editorFocusLost();
        }
    }

    protected void fireEditorFocusGained() {
        for (ControllerEventListener l : mControllerListeners) {
            l.editorFocusGained();
        }
    }

    private void firePropertiesShown(boolean visible) {
        for (ControllerEventListener l : mControllerListeners) {
            l.propertiesShown(visible);
        }
    }

    private void fireShowFormatterSymbols(boolean visible) {
        for (ControllerEventListener l : mControllerListeners) {
            l.showFormatterSymbols(visible);
        }
    }

    protected void fireToggleResponsivePageMode(boolean responsivePageMode) {
        for (ControllerEventListener l : mControllerListeners) {
            l.toggleResponsivePageMode(responsivePageMode);
        }
    }

    public void showDialog(Enum type, Object parameter) {
        showDialog(type, parameter, null);
    }

    protected void showDialog(Enum type, Object parameter, DialogHandlerListener l) {
        // Without a dialog manager this is a no-op. Initialization failures are logged as warnings
        // and not thrown.
        if (mDialogManager != null) {
            try {
                mDialogManager.showDialog(type, parameter, l);
            } catch (ComponentInitializationException e) {
                mLogger.warn(e.getMessage(), e);
            }
        }
    }

    private void hideDialog(Enum type) {
        if (mDialogManager != null) {
            mDialogManager.hideDialog(type);
        }
    }

    /**
     * Notifies the controller listeners of a document action.
     *
     * @param type       The code of the action.
     * @param attributes The data of the action.
     */
    protected void fireDocumentAction(ActionCode type, Object attributes) {
        for (ControllerEventListener l : mControllerListeners) {
            l.documentAction(type, attributes);
        }
    }

    public void fireEditorAction(ActionCode type, Object parameter) {
        for (ControllerEventListener l : mControllerListeners) {
            l.editorAction(type, parameter);
        }
    }

    private boolean mUseInternalExceptionCollector;

    private void firePartChanged(Part previousPart, Part newPart) {
        ContextExceptionCollector collector = null;
        ContextExceptionHandler contextExceptionHandler =
                ContextRegistry.getInstance().get(ContextExceptionHandler.class);
        // Push the base context.
        pushBaseContext();
        try {
            // A collector is pushed only when enabled and no handler is registered yet. It is
            // popped only when this call pushed it, so an outer handler stays in place.
            if (mUseInternalExceptionCollector && contextExceptionHandler == null) {
                collector = new ContextExceptionCollector();
                ContextRegistry.getInstance().push(ContextExceptionHandler.class, collector);
            }
            TextSelection selection = mTextSelectionHandler.getTextSelection();
            List<Element> elements = getSelectedElements(selection);
            for (PartChangeListener l : mPartChangeListeners) {
                l.partChanged(previousPart, newPart, mUserRoles, elements);
            }
        } finally {
            ContextRegistry.getInstance().pop(BaseContext.class);
            if (collector != null) {
                ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
            }
        }
    }

    private void fireOperationFinished(Operation op, TreePosition refPos) {
        for (OperationListener l : mOperationListeners) {
            // The current action and its parameter are passed along with every finished operation.
            l.operationFinished(mCurrentAction, mCurrentActionParameter, op, refPos);
        }
    }

    /**
     * Notifies the operation listeners that the execution of an operation starts.
     */
    protected void fireBeforeOperationExecute() {
        for (OperationListener l : mOperationListeners) {
            l.beforeExecuteOperation();
        }
    }

    protected void fireAfterOperationExecute() {
        for (OperationListener l : mOperationListeners) {
            l.afterExecuteOperation();
        }
    }

    private void fireOperationExecuted(Operation op, TreePosition cursorPos) {
        for (OperationListener l : mOperationListeners) {
            l.operationExecuted(op, cursorPos);
        }
    }

    private void fireUserRolesLoaded(String[] userRoles) {
        for (ControllerEventListener l : mControllerListeners) {
            l.userRolesLoaded(userRoles);
        }
    }

}
