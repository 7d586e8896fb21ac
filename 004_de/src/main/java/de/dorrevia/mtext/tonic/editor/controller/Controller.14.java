package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.PartOperation;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.visitor.EditableElementFinder;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.editor.controller.event.ControllerEventListener;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.DialogCode;
import de.dorrevia.mtext.tonic.module.ModuleController;
import de.dorrevia.mtext.tonic.ui.common.DialogUIProvider;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.VisitorTarget;
import de.dorrevia.mtext.tonic.view.ContainerView;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.ImageView;
import de.dorrevia.mtext.tonic.view.InlineObjectView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.RegionView;
import de.dorrevia.mtext.tonic.view.SpanDataView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;
import de.dorrevia.mtext.tonic.view.propgroup.ElementProperties;
import de.dorrevia.mtext.tonic.view.proptypes.ElementType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class Controller implements ModuleController<ControllerEventListener>, PartInstanceProvider, RuntimeErrorHandler,
        UndoManager.UndoAffectedRefResourcesProvider {

    /**
     * Starts as the empty role set, so permission checks always receive a non-null array.
     */
    private String[] mUserRoles = UserRolesContext.EMPTY;

    protected Document mDocument;
    private DocumentView mDocumentView;
    private final Caret mCaret = new Caret();
    private ContentView mCurrentView;

    protected final TextSelectionHandler mTextSelectionHandler = new TextSelectionHandler(this);

    protected final ActionStateManager mActionManager;

    /*-----------------------------------
        Core Editor Functions
    -----------------------------------*/

    private void insertParBreak(BreakType breakType) throws OperationFailedException {
        Span span = getCurrentSpan();
        // Without a current span no break is inserted.
        if (span != null) {
            Row row = ElementFinder.getTopLevelParentElement(span, Row.class);
            Operation operation;
            if (row == null) {
                // Outside a row a real paragraph break is inserted. Inside a row, the break
                // becomes the row's BREAK_BEFORE style property at the caret.
                operation = getElementOperator().insertParBreak(mCaret.getPosition(), getCurrentInstance(), breakType);
            } else {
                operation = row.changeStyleProperty(mCaret.getPosition(), null, ContentFlowProperties.BREAK_BEFORE, breakType);
            }
            executeOperation(operation);
        }
    }

    /**
     * With a selection, the selection is deleted first and the split runs at the position the
     * delete returns. Both steps are then recorded as a single operation, so one undo reverts them
     * together.
     */
    private void splitPar() throws OperationFailedException {
        TextSelection selection = mTextSelectionHandler.getTextSelection();
        if (selection != null) {
            fireBeforeOperationExecute();
            // The after-execute event fires in every case, including the early return and a failed
            // operation, so listeners always see a matching pair.
            try {
                Operation operation = getTextSelectionDeleteOperation();
                TreePosition position = operation.execute(mDocument);
                Operation splitOperation = getSplitParOperation(position, selection.getStartPositionInstance());
                if (splitOperation == null) {
                    // The split cannot be built at that position, so the delete is reverted to
                    // leave the document as it was. The finally block still fires the
                    // after-execute event.
                    operation.undo(mDocument);
                    return;
                }
                position = splitOperation.execute(mDocument);
                ComplexOperation complexOperation = new ComplexOperation(false, selection, position);
                // The composite inherits the instantiation requirement from the delete step, not
                // from the split.
                complexOperation.setInstantiate(operation.isInstantiationRequired());
                complexOperation.execute(mDocument);
                // Both sub-operations have already been applied above, so they are added only
                // after execute. The composite then carries them as one recorded step.
                complexOperation.addOperation(operation);
                complexOperation.addOperation(splitOperation);
                addExecutedOperation(complexOperation, position);
            } finally {
                fireAfterOperationExecute();
            }
        } else {
            TreePosition position = mCaret.getPosition();
            executeOperation(getSplitParOperation(position, getCurrentInstance()));
        }
    }

    protected Operation getSplitParOperation(TreePosition position, AbstractPartInstance instance) throws OperationFailedException {
        return getElementOperator().splitPar(position, instance);
    }

    /*-----------------------------------
        Callbacks
    -----------------------------------*/

    private void stringFound(Object data) {
        // Any previous selection is cleared first, so a failed search leaves nothing selected.
        // Non-null data must be a ViewTextSelection.
        mTextSelectionHandler.clearTextSelection();
        if (data == null) {
            showDialog(DialogCode.INFO, DialogUIProvider.InfoDialogs.STRING_NOT_FOUND);
        } else {
            mTextSelectionHandler.handleTextSelection((ViewTextSelection) data);
        }
    }

    protected void replace(Operation operation) {
        // A null operation is ignored. Otherwise the operation's resulting selection is turned
        // into view positions and stored as the parameter for the next REPLACE action.
        if (operation != null) {
            executeOperation(operation);
            TextSelection selection = operation.getTextSelection();
            if (selection != null) {
                TreePosition position = selection.getStartPosition();
                CaretPosition start = calculateCaretPosition(position, position.isInclusive(), selection.getStartPositionInstance());
                position = selection.getEndPosition();
                CaretPosition end = calculateCaretPosition(position, position.isInclusive(), selection.getEndPositionInstance());
                mActionManager.setActionParameter(ActionCode.REPLACE, new ViewTextSelection(
                        new ViewTreePosition(start.getContentView(), start.getOffset()),
                        new ViewTreePosition(end.getContentView(), end.getOffset()), true));
            }
        }
    }

    protected void replaceAll(Operation operation) {
        executeOperation(operation);
    }

    /*-----------------------------------
        Action Handling
    -----------------------------------*/

    protected void onSingleKeyActionPerformed(int keyCode, ViewTreePosition prevPosition, boolean isPrevPositionEditable) {}

    protected void onShortcutActionPerformed(Enum action, Object data, ViewTreePosition prevPosition,
                                             boolean isPrevPositionEditable) {}

    private void goToDocumentStart() {
        ViewTreePosition viewTreePosition = getContentStart(mCaret.getViewPosition());
        if (viewTreePosition != null) {
            setCaretPosition(calculateCaretPosition(viewTreePosition), false);
        }
    }

    ViewTreePosition getContentStart(ViewTreePosition position) {
        ParentedView view = position.resolve(mDocumentView);
        ContainerView container = ViewFinder.getTopLevelContainerView(view);
        ContentView firstView;
        // Inside a repeated container, document start means the start of that container. Elsewhere
        // it means the first content in the region named by the container's parent.
        if (container.getProperty(ElementProperties.TYPE) != ElementType.REPEATED_CONTAINER) {
            String regionName = ViewPropertiesHandler.getName(container.getParent());
            firstView = ViewFinder.findFirstViewInRegion(regionName, mDocumentView, ContentView.class, VisitorTarget.MAIN_CONTENT);
        } else {
            firstView = ViewFinder.findFirstView(container, ContentView.class);
        }
        // The reading-direction start offset keeps this correct for right-to-left text. The result
        // is null when the area has no content view.
        return firstView != null ? new ViewTreePosition(firstView, firstView.getReadingDirectionStartOffset()) : null;
    }

    private void goToDocumentEnd() {
        ViewTreePosition viewTreePosition = getContentEnd(mCaret.getViewPosition(), false);
        if (viewTreePosition != null) {
            setCaretPosition(calculateCaretPosition(viewTreePosition), false);
        }
    }

    ViewTreePosition getContentEnd(ViewTreePosition position, boolean regionLimit) {
        ParentedView view = position.resolve(mDocumentView);
        ContainerView container = ViewFinder.getTopLevelContainerView(view);
        ContentView lastView;
        if (container.getProperty(ElementProperties.TYPE) != ElementType.REPEATED_CONTAINER) {
            // The region limit applies only outside repeated containers. Without it, the end is
            // the last main-content view of the whole document.
            if (regionLimit) {
                String regionName = ViewPropertiesHandler.getName(container.getParent());
                lastView = ViewFinder.findLastViewInRegion(regionName, mDocumentView, ContentView.class, VisitorTarget.MAIN_CONTENT);
            } else {
                lastView = ViewFinder.findLastView(mDocumentView, ContentView.class, VisitorTarget.MAIN_CONTENT);
            }
        } else {
            lastView = ViewFinder.findLastView(container, ContentView.class);
        }
        return lastView != null ? new ViewTreePosition(lastView, lastView.getReadingDirectionEndOffset()) : null;
    }

    /*-----------------------------------
        Navigation
    -----------------------------------*/

    void goToNextChar(boolean next) {
        goToNextChar(next, false);
    }

    void goToNextChar(boolean next, boolean ignoreHeadersFooters) {
        ViewTreePosition caretViewPosition = getCaret().getViewPosition();
        // If image is selected, in case of inline object select and move to next char, move caret out of this view
        if (isImageSelected()) {
            ContentView view = caretViewPosition.resolveContentView(mDocumentView);
            if (view instanceof InlineObjectView) {
                setCaretPosition(CaretPosition.fromInlineObject(view, next ? 1 : 0), false);
                return;
            }
        }
        // Find text position
        ViewTreePosition position = getNextTextPosition(caretViewPosition, next, ignoreHeadersFooters);
        if (position != null) {
            // Stepping over an image selects the image instead of jumping past it. This check is
            // skipped when an image is already selected, so the next step can leave it.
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
            // Field focus is compared against the original target position, not the one adjusted
            // for disabled input.
            handleInlineFieldFocus(position, caretViewPosition);
        } else {
            // End reached, try next or prev line
            ParentedView nextView = ViewFinder.findNextLineElement(caretViewPosition.resolve(mDocumentView), next ? ViewFinder.Direction.DOWN : ViewFinder.Direction.UP, false, evaluateInitialCaretOffset(), VisitorTarget.BOTH);
            if (nextView instanceof ImageView) {
                handleImagePosition((ImageView) nextView, true);
            }
        }
    }

    protected void handleInlineFieldFocus(ViewTreePosition position, ViewTreePosition prevPosition) {}

    private void goToNextWord(boolean next) {
        goToNextWord(getNextWordPosition(mCaret.getViewPosition(), next), next);
    }

    void goToNextWord(ViewTreePosition nextPosition, boolean next) {
        if (nextPosition != null) {
            ContentView view = nextPosition.resolveContentView(mDocumentView);
            if (view instanceof InlineObjectView) {
                ParentedView original = ((InlineObjectView) view).getOriginalView();
                // An inline image is selected when the word step lands just past it, which is
                // offset 1 forward or 0 backward. Any other offset places the caret inside the
                // inline object.
                if (original instanceof ImageView &&
                        (next && nextPosition.getOffset() == 1 || !next && nextPosition.getOffset() == 0)) {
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
            // Without a word boundary the move falls back to a single character step.
            goToNextChar(next);
        }
    }

    private ViewTreePosition skipDisabledInput(ViewTreePosition position, boolean next) {
        // Only the extreme offsets are checked; any other offset passes through unchanged. If the
        // part forbids input for the current roles, the caret goes to offset 1 moving forward or 0
        // moving backward.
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
        // Permission is decided by the enclosing part and the controller's current user roles.
        return ElementFinder.getParentPart(e).isAllowed(getUserRoles(), PartOperation.INPUT);
    }

    ViewTreePosition getNextParagraphStartPosition(ViewTreePosition position, boolean next, boolean includingImages) {
        ViewTreePosition nextPosition = getNextParagraphPosition(position, next, includingImages);
        if (nextPosition == null) {
            return null;
        }
        // Here we check whether the currently resolved position is the correct next paragraph start position
        /* Condition 1: If we jump from the last line of a paragraph to the next paragraph (= paragraph view changes),
                        we must move to the first view of next paragraph. */
        if (next) {
            ContentView view = nextPosition.resolveContentView(mDocumentView);
            if (view == null) {
                // No view -> something went wrong here
                return nextPosition;
            }
            ParView currentPar = ViewFinder.getParentView(position.resolve(mDocumentView), ParView.class);
            ParView nextPar = ViewFinder.getParentView(view, ParView.class);
            // The paragraph changed within the same top-level element, so the caret goes to the
            // first non-formatter content of the new paragraph. Otherwise the next navigable
            // paragraph after it is used, and an image there is returned directly.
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

    protected boolean goToNextParagraph(boolean next) {
        ViewTreePosition nextPosition = getNextParagraphStartPosition(mCaret.getViewPosition(), next, true);
        if (nextPosition != null) {
            ParentedView view = nextPosition.resolve(mDocumentView);
            // A block image, which has no parent line view, is selected rather than receiving the
            // caret.
            if (view instanceof ImageView && ViewFinder.getParentLineView(view) == null) {
                handleImagePosition((ImageView) view, true);
            } else {
                setCaretPosition(calculateCaretPosition(nextPosition), false);
            }
            return true;
        }
        return false;
    }

    protected void goToNextCell(boolean next) {
        ViewTreePosition nextPosition = getNextCellPosition(mCaret.getViewPosition(), next);
        // Cells that yield no caret position are skipped until one does or no cell is left.
        while (nextPosition != null) {
            CaretPosition position = calculateCaretPosition(nextPosition);
            if (position != null) {
                setCaretPosition(position, false);
                return;
            }
            nextPosition = getNextCellPosition(nextPosition, next);
        }
    }

    private void goToNextEditable(boolean next) {
        // The span item id is set on the caret position before searching, because the finder needs
        // it to tell apart views of the same span.
        TreePosition position = mCaret.getPosition();
        // Ensure Span item id is set (required for finding position)
        CaretPosition calculateCaretPosition = calculateCaretPosition(getCaretViewPosition());
        if (calculateCaretPosition != null) {
            position.setSpanItemId(calculateCaretPosition.getContentView().getSpanItemId());
        }
        EditableElementFinder.NextEditableResult findNext = new EditableElementFinder().findNext(mDocument.getRoot(), position,
                getCurrentInstance(), next, mCaret.isHidden(), mUserRoles);
        goToNextEditable(findNext);
    }

    protected void goToNextEditable(TreePosition nextPosition) {
        goToNextEditable(nextPosition, getCurrentInstance());
    }

    protected void goToNextEditable(EditableElementFinder.NextEditableResult nextElementResult) {
        goToNextEditable(nextElementResult.getTreePosition(), nextElementResult.getInstance());
    }

    protected void goToNextEditable(TreePosition nextPosition, AbstractPartInstance instance) {
        // Once the caret has been placed, inclusive positions (data elements and images) fire
        // EDIT_DATA. Non-inclusive ones are part starts and move the caret into the element. A
        // null position does nothing.
        if (nextPosition != null) {
            // If data, set caret to before data element / image
            if (nextPosition.isInclusive()) {
                if (nextPosition.getOffset() == 0) {
                    SpanInfo info = resolveSpanInfo(nextPosition);
                    if (info != null) {
                        // Without a part instance, the first repeated instance (index 0) is used.
                        int instanceIndex = instance == null ? 0 : RepeatedViewIndexInfo.instanceIndex(instance);
                        SpanInfo.ContentViewOffsetInfo viewInfo = info.findViewInfo(instanceIndex, nextPosition.getOffset());
                        if (viewInfo != null) {
                            setCaretPosition(new CaretPosition(viewInfo.getView(), 0, 0), false);
                        }
                    }
                    setCaretPosition(nextPosition, false);
                } else {
                    // Use position before object (if possible)
                    Element resolved = nextPosition.resolve(mDocument);
                    // A non-zero offset points past the object, so the view is looked up at offset
                    // - 1 to place the caret before it.
                    SpanInfo info = resolveSpanInfo(new TreePosition(resolved));
                    if (info != null) {
                        int instanceIndex = instance == null ? 0 : RepeatedViewIndexInfo.instanceIndex(instance);
                        SpanInfo.ContentViewOffsetInfo viewInfo = info.findViewInfo(instanceIndex, nextPosition.getOffset() - 1);
                        if (viewInfo != null) {
                            setCaretPosition(new CaretPosition(viewInfo.getView(), 0, 0), false);
                        }
                    }
                }
                // If data - fire action if editable
                fireEditorAction(ActionCode.EDIT_DATA, null);
            } // If modifiable element (new part start), evaluate and go into it
            else {
                Element element = nextPosition.resolve(mDocument);
                Integer spanItemId = nextPosition.getSpanItemId();
                if (spanItemId != null) {
                    int instanceIndex = instance == null ? 0 : RepeatedViewIndexInfo.instanceIndex(instance);
                    // A non-null span item id means the resolved element must be a Span. Only the
                    // view carrying that id is used; if none matches, the caret does not move.
                    List<ParentedView> spanViews = getSpanViews((Span) element, instanceIndex);
                    for (ParentedView parentedView : spanViews) {
                        if (parentedView instanceof ContentView) {
                            int viewSpanItemId = ((ContentView) parentedView).getSpanItemId();
                            if (viewSpanItemId == spanItemId) {
                                // The hidden state is saved so it can be restored after
                                // checkModelSelected. For a data view in the end-user editor, the
                                // caret is shown while the position resolves and the state it had
                                // afterwards is kept.
                                boolean isCaretHidden = getCaret().isHidden();
                                fireEditorAction(ActionCode.STOP_DATA_EDIT, null);
                                if (isEndUserEditor() && parentedView instanceof SpanDataView) {
                                    resolveCaretPosition(nextPosition, element,
                                            new CaretPosition((ContentView) parentedView, Integer.MIN_VALUE, 0),
                                            false, true);
                                    isCaretHidden = getCaret().isHidden();
                                    getCaret().setHidden(false);
                                }
                                checkModelSelected(true);
                                getCaret().setHidden(isCaretHidden);
                                return;
                            }
                        }
                    }
                } else {
                    // Move caret before element span
                    setCaretPosition(new TreePosition(element, nextPosition.getOffset()), false);
                }
            }
        }
    }

    protected boolean goToNextModel(boolean next) {
        // Evaluate current selected model
        ModelSelectionParameter modelParameter = getModelSelectionParameter(mCaret.getPosition(), false);
        // If caret is located "on" model but not at model start and navigate backward position before model
        if (!next && modelParameter != null) {
            TreePosition start = ElementFinder.getVisibleContentStartEnd(modelParameter.getSelectedElement(), true)[0];
            if (start != null && !mCaret.getPosition().equals(start)) {
                setCaretPosition(start, false);
                return true;
            }
        }
        // Evaluate models
        List<AbstractPart> models = ElementFinder.getModels(mDocument, true);
        if (modelParameter != null) {
            // The current model is never a candidate. The list from getModels must be mutable,
            // since candidates are removed from it.
            models.remove(modelParameter.getSelectedElement());
        }
        if (!models.isEmpty()) {
            ContainerElement container = ElementFinder.getTopLevelContainer(mCaret.getPosition().resolve(mDocument));
            if (container != null) {
                // 1. Try to select model of current container
                List<AbstractPart> filtered = models.stream()
                        .filter(model -> container == ElementFinder.getTopLevelContainer(model))
                        .collect(Collectors.toList());
                AbstractPart model = getNextModelFromContainer(mCaret.getPosition(), modelParameter, filtered, next);
                if (model != null) {
                    setCaretPosition(ElementFinder.getVisibleContentStartEnd(model, true)[0], false);
                    return true;
                } else {
                    // Candidates of a tier that found nothing are removed, so the wider section
                    // and document searches never revisit them.
                    models.removeAll(filtered);
                }
                // 2. Try to select model of current section
                Section section = ElementFinder.getParentElement(container, Section.class);
                filtered = models.stream().filter(m -> section == ElementFinder.getParentElement(m, Section.class))
                        .collect(Collectors.toList());
                ModelSelectionParameter parameter = getNextModelFromSection(mCaret.getPosition(), modelParameter, filtered, next);
                if (parameter != null) {
                    setModelStartPosition(parameter);
                    return true;
                } else {
                    models.removeAll(filtered);
                }
            }
            // 3. Select model of document
            ModelSelectionParameter parameter = getNextModelFromDocument(mCaret.getPosition(), models, next);
            if (parameter != null) {
                setModelStartPosition(parameter);
                return true;
            }
        }
        return false;
    }

    private AbstractPart getNextModelFromContainer(TreePosition position, ModelSelectionParameter current, List<AbstractPart> models, boolean next) {
        if (!next) {
            // Backward search reverses the list in place, so the first hit is the nearest
            // preceding model.
            Collections.reverse(models);
        }
        for (AbstractPart model : models) {
            TreePosition modelPosition = new TreePosition(model);
            int comparision = modelPosition.compareTo(position);
            // Only models strictly after (forward) or strictly before (backward) the position
            // qualify.
            if (next && comparision > 0 || !next && comparision < 0) {
                ModelSelectionParameter parameter = getModelSelectionParameter(modelPosition, false);
                // The model must have views and must itself be the element selected at its own
                // position. It must also not start where the current model starts.
                if (parameter != null && !Utils.isEmpty(parameter.getViews()) &&
                        model == parameter.getSelectedElement() && !parameter.hasEqualStart(current)) {
                    return model;
                }
            }
        }
        return null;
    }

    private ModelSelectionParameter getNextModelFromSection(TreePosition position, ModelSelectionParameter current, List<AbstractPart> models, boolean next) {
        // Without a current model, the region is taken from the current view. A region without a
        // name counts as "Body".
        RegionView region = current == null ? ViewFinder.getParentView(mCurrentView, RegionView.class) : current.resolveCurrentRegion(mCurrentView, next);
        String regionName = Utils.stringValue(ViewPropertiesHandler.getName(region), "Body");
        if (!next) {
            Collections.reverse(models);
        }
        List<ModelSelectionParameter> differentRegion = new ArrayList<>();
        for (AbstractPart model : models) {
            TreePosition modelPosition = new TreePosition(model);
            ModelSelectionParameter parameter = getModelSelectionParameter(modelPosition, false);
            if (parameter != null && !Utils.isEmpty(parameter.getViews()) &&
                    model == parameter.getSelectedElement() && !parameter.hasEqualStart(current)) {
                RegionView r = ViewFinder.getParentView((ParentedView) parameter.getViews().get(0), RegionView.class);
                String name = Utils.stringValue(ViewPropertiesHandler.getName(r), "Body");
                // Models in the same region must lie on the requested side of the position. Models
                // in other regions are collected in search order as a fallback for headers and
                // footers.
                if (regionName.equals(name)) {
                    int comparision = modelPosition.compareTo(position);
                    if (next && comparision > 0 || !next && comparision < 0) {
                        return parameter;
                    }
                } else {
                    differentRegion.add(parameter);
                }
            }
        }
        // If no model has been found, try to find model in different region (headers / footers)
        return getModelFromDifferentRegion(region, differentRegion, next);
    }

}
