package de.dorrevia.mtext.tonic.editor.controller;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.PartOperation;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HyphenationSpellcheckingProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.visitor.EditableElementFinder;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.editor.controller.event.ControllerEventListener;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.DialogCode;
import de.dorrevia.mtext.tonic.module.ModuleController;
import de.dorrevia.mtext.tonic.ui.common.DialogUIProvider;
import de.dorrevia.mtext.tonic.utils.shared.VisitorTarget;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;
import de.dorrevia.mtext.tonic.view.ContainerView;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.ImageView;
import de.dorrevia.mtext.tonic.view.InlineObjectView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.SpanDataView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;
import de.dorrevia.mtext.tonic.view.propgroup.ElementProperties;
import de.dorrevia.mtext.tonic.view.proptypes.ElementType;
import java.util.List;

/**
 * Keeps the document, its view, the caret and the text selection together, and turns editor
 * actions into executed and recorded operations.
 */
public class Controller implements ModuleController<ControllerEventListener>, PartInstanceProvider, RuntimeErrorHandler,
        UndoManager.UndoAffectedRefResourcesProvider {
    /**
     * Empty until roles are set; every input permission check uses these roles.
     */
    private String[] mUserRoles = UserRolesContext.EMPTY;
    protected Document mDocument;
    private DocumentView mDocumentView;
    private final Caret mCaret = new Caret();
    private ContentView mCurrentView;
    protected final TextSelectionHandler mTextSelectionHandler = new TextSelectionHandler(this);
    protected final ActionStateManager mActionManager;
    /**
     * Set by part resolving in insertNewPar; while non-null, autocorrection is skipped.
     */
    protected Operation mPartResolveOperation;
    private final AutoCorrectionSupport mAutoCorrection;

    /**
     * Splits the current paragraph, or inserts a column or page break if a break type is given. Page breaks are not
     * inserted inside static containers.
     */
    void insertNewPar(BreakType breakType) {
        // Without a current span, nothing is inserted.
        Span span = getCurrentSpan();
        if (span == null) {
            return;
        }
        // The && binds tighter than ||, so this runs for every break type except PAGE and
        // PAGE_FORCED, and for those only outside a static container. A page break inside a static
        // container falls through and does nothing.
        if (breakType != BreakType.PAGE_FORCED && breakType != BreakType.PAGE
                || !ElementFinder.isInStaticContainer(span)) {
            // Read once before any part resolving, and reused for the autocorrection, the split
            // and the fallback at line 79.
            boolean enabled = isActionEnabled(ActionCode.SPLIT_PARAGRAPH, null);
            try {
                if (isResolvingEnabled()) {
                    checkPartResolveOperation();
                    if (!mTextSelectionHandler.isSelected()) {
                        TreePosition position = mCaret.getPosition();
                        AbstractPartInstance instance = getCurrentInstance();
                        // A null result skips this attempt.
                        TreePosition parPosition = ElementFinder.checkModelStartEndPosition(position, span, instance,
                                mUserRoles);
                        if (parPosition != null
                                && handleNewParElementStartEnd(position, parPosition, instance, breakType)) {
                            return;
                        }
                        // When splitting is disabled, an empty paragraph may still be inserted at
                        // an element start or end. This attempt passes no paragraph position and
                        // reads the caret and instance again.
                        if (!enabled && handleNewParElementStartEnd(mCaret.getPosition(), null, getCurrentInstance(),
                                breakType)) {
                            return;
                        }
                    }
                    if (enabled && isResolvingEnabled()) {
                        // The result is kept, and a non-null value suppresses the autocorrection
                        // below.
                        mPartResolveOperation = resolveParts(null, new TreePosition(mCaret.getPosition()),
                                mTextSelectionHandler.getTextSelection(), true);
                    }
                }
                if (enabled) {
                    try {
                        // Autocorrection runs only when there is a current view and no part
                        // resolving produced an operation. Its language comes from the current
                        // view's properties.
                        if (mCurrentView != null && mPartResolveOperation == null) {
                            Operation autoCorrection = mAutoCorrection.provideAutoCorrection(mCaret.getPosition(),
                                    mDocument, getCurrentInstance(),
                                    (Language) mCurrentView.getProperty(HyphenationSpellcheckingProperties.LANGUAGE),
                                    true);
                            if (autoCorrection != null) {
                                executeOperation(autoCorrection, true);
                            }
                        }
                        // A null break type means a plain paragraph split.
                        if (breakType == null) {
                            splitPar();
                        } else {
                            insertParBreak(breakType);
                        }
                    } finally {
                        // Runs even when the split or the autocorrection throws, so this call
                        // always follows the one made before resolving.
                        checkPartResolveOperation();
                    }
                }
            } catch (OperationFailedException e) {
                // A null break type maps to SPLIT_PARAGRAPH and COLUMN maps to
                // INSERT_COLUMN_BREAK. Any other type, PAGE or PAGE_FORCED, maps to
                // INSERT_PAGE_BREAK.
                ActionCode action = breakType == null ? ActionCode.SPLIT_PARAGRAPH
                        : breakType == BreakType.COLUMN ? ActionCode.INSERT_COLUMN_BREAK : ActionCode.INSERT_PAGE_BREAK;
                actionPerformanceFailed(action, breakType, e);
            }
            return;
        }
    }

    /**
     * Inserts an empty paragraph at the start or end of an element.
     * 
     * @return True if a paragraph was inserted, false otherwise.
     */
    protected boolean handleNewParElementStartEnd(TreePosition position, TreePosition parPosition,
            AbstractPartInstance instance, BreakType breakType) {
        try {
            AbstractOperation operation = (AbstractOperation) getElementOperator()
                    .insertEmptyParagraph(position, parPosition, breakType, instance);
            if (operation == null) {
                return false;
            }
            // The operator may return an operation it has already applied. Such an operation is
            // only recorded and announced, never executed a second time.
            if (operation.isExecuted()) {
                // After a complex operation the caret goes to its after position; otherwise it
                // goes to the operation's own position.
                TreePosition operationPosition = (Object) operation instanceof ComplexOperation
                        ? ((ComplexOperation) (Object) operation).getAfterPosition() : operation.getPosition();
                addExecutedOperation(operation, operationPosition);
                fireAfterOperationExecute();
            } else {
                executeOperation(operation);
            }
            return true;
        } catch (OperationFailedException e) {
            // A failure is logged and reported as false, so insertNewPar goes on to its next way
            // of handling the break instead of aborting.
            StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
            return false;
        }
    }

    private void insertParBreak(BreakType breakType) throws OperationFailedException {
        Span span = getCurrentSpan();
        if (span != null) {
            // The outermost enclosing row is used, so in nested tables the break is set on the
            // top-level row.
            Row row = (Row) ElementFinder.getTopLevelParentElement(span, Row.class);
            Operation operation;
            if (row == null) {
                operation = getElementOperator().insertParBreak(mCaret.getPosition(), getCurrentInstance(), breakType);
            } else {
                // inside a table row the break is set as a style property of the row
                operation = row.changeStyleProperty(mCaret.getPosition(), null, ContentFlowProperties.BREAK_BEFORE,
                        breakType);
            }
            executeOperation(operation);
        }
    }

    private void splitPar() throws OperationFailedException {
        TextSelection selection = mTextSelectionHandler.getTextSelection();
        if (selection != null) {
            // delete the selected text first, then split at the resulting position
            fireBeforeOperationExecute();
            try {
                Operation first = getTextSelectionDeleteOperation();
                TreePosition afterDeletion = first.execute(mDocument);
                Operation second = getSplitParOperation(afterDeletion, selection.getStartPositionInstance());
                // If no split is possible at the position left by the deletion, the deletion is
                // undone, so the document is unchanged and nothing is recorded. The after-execute
                // event still fires from the finally block.
                if (second == null) {
                    first.undo(mDocument);
                    return;
                }
                TreePosition afterSplit = second.execute(mDocument);
                ComplexOperation operation = new ComplexOperation(false, selection, afterSplit);
                // Only the deletion decides whether instantiation is required; the split's need is
                // not taken into account.
                operation.setInstantiate(first.isInstantiationRequired());
                // The deletion and the split were already applied to the document above. The
                // complex operation is executed first, and only then are both attached to it, so
                // it holds them as one recorded step without running them again.
                operation.execute(mDocument);
                operation.addOperation(first);
                operation.addOperation(second);
                addExecutedOperation(operation, afterSplit);
            } finally {
                fireAfterOperationExecute();
            }
            return;
        }
        executeOperation(getSplitParOperation(mCaret.getPosition(), getCurrentInstance()));
    }

    protected Operation getSplitParOperation(TreePosition position, AbstractPartInstance instance)
            throws OperationFailedException {
        return getElementOperator().splitPar(position, instance);
    }

    private void stringFound(Object data) {
        // The old selection is cleared even when nothing was found.
        mTextSelectionHandler.clearTextSelection();
        if (data == null) {
            showDialog(DialogCode.INFO, DialogUIProvider.InfoDialogs.STRING_NOT_FOUND);
        } else {
            // Any non-null result must be a ViewTextSelection.
            mTextSelectionHandler.handleTextSelection((ViewTextSelection) data);
        }
    }

    protected void replace(Operation operation) {
        // A null operation is ignored.
        if (operation != null) {
            executeOperation(operation);
            // The start and end of the operation's selection become view positions stored as the
            // REPLACE action's parameter.
            TextSelection selection = operation.getTextSelection();
            if (selection != null) {
                TreePosition position = selection.getStartPosition();
                CaretPosition start = calculateCaretPosition(position, position.isInclusive(),
                        selection.getStartPositionInstance());
                position = selection.getEndPosition();
                CaretPosition end = calculateCaretPosition(position, position.isInclusive(),
                        selection.getEndPositionInstance());
                mActionManager.setActionParameter(ActionCode.REPLACE,
                        new ViewTextSelection(new ViewTreePosition(start.getContentView(), start.getOffset()),
                        new ViewTreePosition(end.getContentView(), end.getOffset()), true));
            }
        }
    }

    protected void replaceAll(Operation operation) {
        executeOperation(operation);
    }

    protected void onSingleKeyActionPerformed(int keyCode, ViewTreePosition prevPosition,
            boolean isPrevPositionEditable) {
        // empty method that can be overridden in derived classes
    }

    protected void onShortcutActionPerformed(Enum action, Object data, ViewTreePosition prevPosition,
            boolean isPrevPositionEditable) {
        // empty method that can be overridden in derived classes
    }

    private void goToDocumentStart() {
        ViewTreePosition start = getContentStart(mCaret.getViewPosition());
        if (start != null) {
            setCaretPosition(calculateCaretPosition(start), false);
        }
    }

    /**
     * Returns the start position of the content containing the given position: the first content view of the region,
     * or of the repeated container.
     */
    ViewTreePosition getContentStart(ViewTreePosition position) {
        ParentedView view = position.resolve(mDocumentView);
        ContainerView container = ViewFinder.getTopLevelContainerView(view);
        ContentView firstView;
        // Outside a repeated container, the region is named by the container's parent and searched
        // across the document view. Inside one, only the container itself is searched.
        if (container.getProperty(ElementProperties.TYPE) != ElementType.REPEATED_CONTAINER) {
            String regionName = ViewPropertiesHandler.getName(container.getParent());
            firstView = ViewFinder.findFirstViewInRegion(regionName, mDocumentView, ContentView.class,
                    VisitorTarget.MAIN_CONTENT);
        } else {
            firstView = ViewFinder.findFirstView(container, ContentView.class);
        }
        // Uses the reading-direction start offset rather than 0. Returns null when no content view
        // is found.
        return firstView != null ? new ViewTreePosition(firstView, firstView.getReadingDirectionStartOffset()) : null;
    }

    private void goToDocumentEnd() {
        // Passes false, so the end of the whole document's main content is used, while
        // goToDocumentStart stops at the start of the current region.
        ViewTreePosition contentEnd = getContentEnd(mCaret.getViewPosition(), false);
        if (contentEnd != null) {
            setCaretPosition(calculateCaretPosition(contentEnd), false);
        }
    }

    /**
     * Returns the end position of the content containing the given position. Outside repeated containers the last
     * content view of the region is used if <code>regionLimit</code> is true, else the last one of the document.
     */
    ViewTreePosition getContentEnd(ViewTreePosition position, boolean regionLimit) {
        ParentedView view = position.resolve(mDocumentView);
        ContainerView container = ViewFinder.getTopLevelContainerView(view);
        ContentView lastView;
        if (container.getProperty(ElementProperties.TYPE) != ElementType.REPEATED_CONTAINER) {
            if (regionLimit) {
                String regionName = ViewPropertiesHandler.getName(container.getParent());
                lastView = ViewFinder.findLastViewInRegion(regionName, mDocumentView, ContentView.class,
                        VisitorTarget.MAIN_CONTENT);
            } else {
                lastView = ViewFinder.findLastView(mDocumentView, ContentView.class, VisitorTarget.MAIN_CONTENT);
            }
        } else {
            lastView = ViewFinder.findLastView(container, ContentView.class);
        }
        return lastView != null ? new ViewTreePosition(lastView, lastView.getReadingDirectionEndOffset()) : null;
    }

    void goToNextChar(boolean next) {
        // Header and footer content is not skipped by default.
        goToNextChar(next, false);
    }

    void goToNextChar(boolean next, boolean ignoreHeadersFooters) {
        ViewTreePosition caretViewPosition = getCaret().getViewPosition();
        // With an image selected inside an inline object, one step only moves the caret after the
        // object (offset 1) or before it (offset 0).
        if (isImageSelected()) {
            ContentView view = caretViewPosition.resolveContentView(mDocumentView);
            if (view instanceof InlineObjectView) {
                setCaretPosition(CaretPosition.fromInlineObject(view, next ? 1 : 0), false);
                return;
            }
        }

        ViewTreePosition position = getNextTextPosition(caretViewPosition, next, ignoreHeadersFooters);
        if (position != null) {
            // Stepping over an image while none is selected selects that image instead of moving
            // past it.
            if (!isImageSelected()) {
                ImageView image = ViewFinder.getSkippedImage(caretViewPosition, position, mCurrentView, next);
                if (image != null) {
                    handleImagePosition(image, true);
                    return;
                }
            }
            ViewTreePosition skipDisabledInput = skipDisabledInput(position, next);
            CaretPosition calculateCaretPosition = calculateCaretPosition(skipDisabledInput);
            setCaretPosition(calculateCaretPosition, false);
            // Gets the unadjusted target, not the position after skipping disabled input.
            handleInlineFieldFocus(position, caretViewPosition);
        } else {
            // No further text position. Only an image on the next or previous line is acted on;
            // otherwise the caret stays where it is.
            ParentedView nextView = ViewFinder.findNextLineElement(caretViewPosition.resolve(mDocumentView),
                    next ? ViewFinder.Direction.DOWN : ViewFinder.Direction.UP, false, evaluateInitialCaretOffset(),
                    VisitorTarget.BOTH);
            if (nextView instanceof ImageView) {
                handleImagePosition((ImageView) nextView, true);
            }
        }
    }

    protected void handleInlineFieldFocus(ViewTreePosition position, ViewTreePosition prevPosition) {
        // empty method that can be overridden in derived classes
    }

    /**
     * Moves the caret to the next word position depending on the value of the given boolean parameter. If no next
     * position exists the caret is moved to the next/previous char.
     * 
     * @param next
     *            Determines whether the caret should be moved to the next word (true) or to the previous word (false).
     */
    private void goToNextWord(boolean next) {
        // A null word position falls back to a single character step.
        goToNextWord(getNextWordPosition(mCaret.getViewPosition(), next), next);
    }

    /**
     * Moves the caret to the given next word position parameter. If no next position exists the caret is moved to the
     * next/previous char.
     * 
     * @param next
     *            boolean parameter determines whether the caret is moved in the direction of the next word (true) or of
     *            the previous word (false).
     */
    void goToNextWord(ViewTreePosition nextPosition, boolean next) {
        if (nextPosition != null) {
            ContentView view = nextPosition.resolveContentView(mDocumentView);
            if (view instanceof InlineObjectView) {
                ParentedView original = ((InlineObjectView) view).getOriginalView();
                if (original instanceof ImageView
                        && (next && nextPosition.getOffset() == 1 || !next && nextPosition.getOffset() == 0)) {
                    handleImagePosition((ImageView) original, true);
                } else {
                    setCaretPosition(CaretPosition.fromInlineObject(view, nextPosition.getOffset()), false);
                }
                return;
            }
            ImageView image = ViewFinder.getSkippedImage(getCaret().getViewPosition(), nextPosition, mCurrentView, next);
            if (image != null) {
                handleImagePosition(image, true);
                return;
            }
            setCaretPosition(calculateCaretPosition(skipDisabledInput(nextPosition, next)), false);
        } else {
            goToNextChar(next);
        }
    }

    private ViewTreePosition skipDisabledInput(ViewTreePosition position, boolean next) {
        // Only offsets equal to Integer.MIN_VALUE or Integer.MAX_VALUE are adjusted. If the
        // element there does not allow input for the current roles, the offset becomes 1 when
        // moving forward and 0 when moving backward.
        if (position.getOffset() == Integer.MIN_VALUE || position.getOffset() == Integer.MAX_VALUE) {
            ElementInfo info = getElementInfo(position.resolve(mDocumentView));
            if (info != null && !isInputAllowed(info.getElement())) {
                position = new ViewTreePosition(position.getPositions(), next ? 1 : 0);
            }
        }
        return position;
    }

    protected boolean isInputAllowed(TreePosition position) {
        return isInputAllowed(position.resolve(mDocument));
    }

    protected boolean isInputAllowed(Element e) {
        // Input permission is decided by the enclosing part for the current user roles.
        return ElementFinder.getParentPart(e).isAllowed(getUserRoles(), PartOperation.INPUT);
    }

    /**
     * Returns the view tree position of the next paragraph start position before or after the paragraph containing the
     * position of the given view tree position parameter.
     * 
     * @param position
     *            View tree position determines the position to evaluate the previous / next paragraph start position
     *            from.
     * @param next
     *            Determines whether the next (true) or previous (false) paragraph start position should be returned.
     * @param includingImages
     *            If true includes ({@link ParView}) views consisting of a single {@link ImageView}.
     * @return The view tree position of the next / previous paragraph start position or null if no next / previous
     *         paragraph exists.
     */
    ViewTreePosition getNextParagraphStartPosition(ViewTreePosition position, boolean next, boolean includingImages) {
        ViewTreePosition nextPosition = getNextParagraphPosition(position, next, includingImages);
        if (nextPosition == null) {
            return null;
        }
        if (next) {
            ContentView view = nextPosition.resolveContentView(mDocumentView);
            if (view == null) {
                return nextPosition;
            }
            ParView currentPar = ViewFinder.getParentView(position.resolve(mDocumentView), ParView.class);
            ParView nextPar = ViewFinder.getParentView(view, ParView.class);
            // A different paragraph sharing the same first path index goes to that paragraph's
            // first content view. Otherwise the search continues from the next navigable paragraph
            // after it. Moving backward always returns the raw result.
            if (currentPar != nextPar && position.getPosition(0) == nextPosition.getPosition(0)) {
                view = ViewFinder.skipFormatterBasedContent(ViewFinder.findFirstView(nextPar, ContentView.class));
                if (view != null) {
                    return new ViewTreePosition(view);
                }
            } else {
                ParentedView nextView = ViewFinder.findNextParNavigationView(nextPar, true, includingImages);
                if (nextView != null) {
                    if (nextView instanceof ImageView) {
                        return new ViewTreePosition(nextView);
                    }
                    view = ViewFinder.skipFormatterBasedContent(ViewFinder.findFirstView(nextView, ContentView.class));
                    if (view != null) {
                        return new ViewTreePosition(view);
                    }
                }
            }
        }
        return nextPosition;
    }

    /**
     * Moves the caret to the next paragraph before or after the current one depending on the given boolean parameter.
     * 
     * @param next
     *            If true moves the caret to the paragraph following the current one else to the paragraph before the
     *            current one.
     * @return True if the caret was moved to the before or after <code>next</code> paragraph or false if no paragraph
     *         before or after exists.
     */
    protected boolean goToNextParagraph(boolean next) {
        ViewTreePosition nextPosition = getNextParagraphStartPosition(mCaret.getViewPosition(), next, true);
        if (nextPosition != null) {
            ParentedView view = nextPosition.resolve(mDocumentView);
            // Only an image outside any line view is selected as an image; an image inside a line
            // gets a normal caret position.
            if (view instanceof ImageView && ViewFinder.getParentLineView(view) == null) {
                handleImagePosition((ImageView) view, true);
            } else {
                setCaretPosition(calculateCaretPosition(nextPosition), false);
            }
            return true;
        }
        return false;
    }

    /**
     * Moves the caret to the next cell before or after the current position basing on the given boolean parameter.
     * Cells without a caret position are skipped. If no cells follow or precede the current one the method does
     * nothing.
     * 
     * @param next
     *            True to move the caret to the next / false to move the caret to the previous cell.
     */
    protected void goToNextCell(boolean next) {
        ViewTreePosition nextPosition = getNextCellPosition(mCaret.getViewPosition(), next);
        boolean gone = false;
        // Cells where no caret position can be calculated are skipped. If none is found, the caret
        // does not move.
        while (nextPosition != null && !gone) {
            CaretPosition position = calculateCaretPosition(nextPosition);
            if (position != null) {
                setCaretPosition(position, false);
                gone = true;
            } else {
                nextPosition = getNextCellPosition(nextPosition, next);
            }
        }
    }

    private void goToNextEditable(boolean next) {
        TreePosition position = mCaret.getPosition();
        CaretPosition calculateCaretPosition = calculateCaretPosition(getCaretViewPosition());
        if (calculateCaretPosition != null) {
            // The span item id is taken from the caret's content view only when a caret position
            // can be calculated for it.
            position.setSpanItemId(calculateCaretPosition.getContentView().getSpanItemId());
        }

        EditableElementFinder.NextEditableResult findNext = new EditableElementFinder().findNext(
                mDocument.getRoot(), position, getCurrentInstance(), next, mCaret.isHidden(), mUserRoles);

        goToNextEditable(findNext);
    }

    protected void goToNextEditable(TreePosition nextPosition) {
        goToNextEditable(nextPosition, getCurrentInstance());
    }

    protected void goToNextEditable(EditableElementFinder.NextEditableResult nextElementResult) {
        goToNextEditable(nextElementResult.getTreePosition(), nextElementResult.getInstance());
    }

    protected void goToNextEditable(TreePosition nextPosition, AbstractPartInstance instance) {
        if (nextPosition != null) {
            // For inclusive positions, offset 0 means before the container and any other offset
            // means after it. The after case looks up the view at offset minus 1.
            if (nextPosition.isInclusive()) {
                if (nextPosition.getOffset() == 0) {
                    // Before current container
                    SpanInfo info = resolveSpanInfo(nextPosition);
                    if (info != null) {
                        // Without an instance, the first repeated index, 0, is used.
                        int instanceIndex = instance == null ? 0 : RepeatedViewIndexInfo.instanceIndex(instance);
                        SpanInfo.ContentViewOffsetInfo viewInfo = info.findViewInfo(instanceIndex, nextPosition.getOffset());
                        if (viewInfo != null) {
                            setCaretPosition(new CaretPosition(viewInfo.getView(), 0, 0), false);
                        }
                    }
                    // Applied after the view-based caret above, so the tree position wins whenever
                    // both are set.
                    setCaretPosition(nextPosition, false);
                } else {
                    // After current container
                    Element resolved = nextPosition.resolve(mDocument);
                    SpanInfo info = resolveSpanInfo(new TreePosition(resolved));
                    if (info != null) {
                        int instanceIndex = instance == null ? 0 : RepeatedViewIndexInfo.instanceIndex(instance);
                        SpanInfo.ContentViewOffsetInfo viewInfo = info.findViewInfo(instanceIndex, nextPosition.getOffset() - 1);
                        if (viewInfo != null) {
                            setCaretPosition(new CaretPosition(viewInfo.getView(), 0, 0), false);
                        }
                    }
                }

                fireEditorAction(ActionCode.EDIT_DATA, null);
            } else {
                Element element = nextPosition.resolve(mDocument);
                Integer spanItemId = nextPosition.getSpanItemId();
                ContentView view = null;
                if (spanItemId != null) {
                    int instanceIndex = instance == null ? 0 : RepeatedViewIndexInfo.instanceIndex(instance);
                    List<ParentedView> spanViews = getSpanViews((Span) element, instanceIndex);
                    for (ParentedView parentedView : spanViews) {
                        if (parentedView instanceof ContentView) {
                            int viewSpanItemId = ((ContentView) parentedView).getSpanItemId();
                            if (viewSpanItemId == spanItemId.intValue()) {
                                view = (ContentView) parentedView;
                                break;
                            }
                        }
                    }
                    // If no view in this instance carries the span item id, nothing changes and no
                    // editor action is fired.
                    if (view == null) {
                        return;
                    }

                    // The hidden state is read again after resolving in the end-user editor. That
                    // later state, not the original one, is restored after checkModelSelected.
                    boolean isCaretHidden = getCaret().isHidden();

                    fireEditorAction(ActionCode.STOP_DATA_EDIT, null);

                    if (isEndUserEditor() && view instanceof SpanDataView) {
                        // Integer.MIN_VALUE is passed as the offset in the data view.
                        resolveCaretPosition(nextPosition, element, new CaretPosition(view, Integer.MIN_VALUE, 0), false, true);
                        isCaretHidden = getCaret().isHidden();
                        getCaret().setHidden(false);
                    }

                    checkModelSelected(true);
                    getCaret().setHidden(isCaretHidden);
                } else {
                    // Without a span item id, the caret goes to the element at the given offset.
                    setCaretPosition(new TreePosition(element, nextPosition.getOffset()), false);
                }
            }
        }
    }

}
