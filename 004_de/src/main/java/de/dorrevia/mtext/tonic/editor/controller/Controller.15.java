package de.dorrevia.mtext.tonic.editor.controller;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.editor.controller.event.ControllerEventListener;
import de.dorrevia.mtext.tonic.format.Formatter;
import de.dorrevia.mtext.tonic.format.FormatterFactory;
import de.dorrevia.mtext.tonic.format.configuration.FormatterConfiguration;
import de.dorrevia.mtext.tonic.format.line.helpers.FontMetricsContainerProvider;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.ModuleController;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.VisitorTarget;
import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.CellView;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.EditableView;
import de.dorrevia.mtext.tonic.view.ImageBoxView;
import de.dorrevia.mtext.tonic.view.ImageView;
import de.dorrevia.mtext.tonic.view.InlineFieldView;
import de.dorrevia.mtext.tonic.view.LineView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.RegionView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This class represents the controller for the TONIC editor.
 * The Controller orchestrates the formatting, the display as well as
 * the user interaction for this editor.
 **/
public class Controller
        implements
            ModuleController<ControllerEventListener>, PartInstanceProvider, RuntimeErrorHandler, UndoManager.UndoAffectedRefResourcesProvider {

    /**
     * the current document
     */
    protected Document mDocument;

    /**
     * the view matching to the current document
     */
    private DocumentView mDocumentView;

    private final FormatterFactory mFormatterFactory;

    /**
     * This runs during field initialization, before any constructor body. An override of
     * createFormatterEventListener cannot rely on subclass fields.
     */
    protected final ControllerFormatterListener mFormatterListener = createFormatterEventListener();

    /**
     * a result holder for the special characters found by the visitor
     */
    private final Set<SpecialCharacter> mSpecialCharacters = new HashSet<>();

    /**
     * the current caret position
     */
    private final Caret mCaret = new Caret();

    /**
     * the current editable content view at which the caret is displayed
     */
    private ContentView mCurrentView;

    private Formatter mFormatter;

    protected final FormatterConfiguration mFormatterConfiguration;

    protected final TextSelectionHandler mTextSelectionHandler = new TextSelectionHandler(this);

    protected final ActionStateManager mActionManager;

    /**
     * Finds a candidate in a later region of the same page, falling back to the following pages.
     * An empty candidate list yields null.
     */
    private ModelSelectionParameter getModelFromDifferentRegion(RegionView region, List<ModelSelectionParameter> differentRegion, boolean next) {
        if (!differentRegion.isEmpty()) {
            PageView page = (PageView) region.getParent();

            List<RegionView> regions = page.getRegions();
            // Regions are ordered for the direction of travel, so a higher index lies further
            // along it.
            regions.sort(new ViewFinder.SinglePageRegionViewVerticalPositionComparator(next));

            int regionIndex = regions.indexOf(region);
            // The last region in that order has no successor on this page.
            if (regionIndex < regions.size() - 1) {
                List<ModelSelectionParameter> parameters = ModelSelectionParameter.nextRegionOnly(differentRegion, regions, region);
                if (!parameters.isEmpty()) {
                    return parameters.get(0);
                }
            }

            return getModelFromNextPage(page, differentRegion, next);
        }
        return null;
    }

    /**
     * Searches the pages before or after the given one for a region holding a candidate, never
     * leaving the current section. Going back from a page whose section page number is 1 finds
     * nothing, since that page starts its section.
     */
    private ModelSelectionParameter getModelFromNextPage(PageView page, List<ModelSelectionParameter> differentRegion, boolean next) {
        if (!next && ViewPropertiesHandler.getSectionPageNumber(page) == 1) {
            return null;
        }

        int inc = next ? 1 : -1;
        DocumentView document = (DocumentView) page.getParent();
        for (int i = document.getChildIndex(page) + inc; i >= 0 && i < document.getChildCount(); i += inc) {
            page = document.getChild(i);
            int sectionPageNumber = ViewPropertiesHandler.getSectionPageNumber(page);

            // Going forward, a first section page belongs to the next section, so the search stops
            // before looking at it.
            if (next && sectionPageNumber == 1) {
                return null;
            }

            List<RegionView> regions = page.getRegions();
            regions.sort(new ViewFinder.SinglePageRegionViewVerticalPositionComparator(next));

            // With no current region on another page, every sorted region qualifies, and the first
            // match in sort order wins.
            List<ModelSelectionParameter> parameters = ModelSelectionParameter.nextRegionOnly(differentRegion, regions, null);
            if (!parameters.isEmpty()) {
                return parameters.get(0);
            }

            // Going backward, the first page of the section is still searched, and the walk ends
            // there.
            if (!next && sectionPageNumber == 1) {
                return null;
            }
        }
        return null;
    }

    /**
     * With a single view, the caret goes to that view's first editable view: a content view at
     * offset 0, or an image. Otherwise, or when that view is neither, it goes to the start of the
     * selected element's visible content.
     */
    private void setModelStartPosition(ModelSelectionParameter parameter) {
        if (parameter.getViews().size() == 1) {
            EditableView editable = ViewFinder.findFirstEditableView((ParentedView) parameter.getViews().get(0));
            if (editable instanceof ContentView) {
                setCaretPosition(new CaretPosition((ContentView) editable, 0, 0), false);
                return;
            } else if (editable instanceof ImageView) {
                handleImagePosition((ImageView) editable, true);
                return;
            }
        }
        setCaretPosition(ElementFinder.getVisibleContentStartEnd(parameter.getSelectedElement(), true)[0], false);
    }

    /**
     * From the models strictly after or before the position, picks the nearest one that has views.
     * The choice is limited to the section of the first usable model. Returns null when no model
     * qualifies.
     */
    private ModelSelectionParameter getNextModelFromDocument(TreePosition position,
                                                             List<AbstractPart> models,
                                                             boolean next) {
        List<AbstractPart> filtered = models.stream()
                .filter(next
                    ? (model -> position.compareTo(new TreePosition(model)) < 0)
                    : model -> position.compareTo(new TreePosition(model)) > 0)
                .collect(Collectors.toCollection(ArrayList::new));

        // The filter keeps list order, so reversing it makes a backward scan start from the end of
        // the list.
        if (!next) {
            Collections.reverse(filtered);
        }

        ModelSelectionParameter parameter = null;
        Section section = null;
        ViewFinder.RegionViewVerticalPositionComparator comparator = new ViewFinder.RegionViewVerticalPositionComparator(next);
        for (AbstractPart m : filtered) {
            ModelSelectionParameter param = getModelSelectionParameter(new TreePosition(m), false);
            // A model without views, or whose parameter resolves to some other element, cannot be
            // jumped to.
            if (param == null || Utils.isEmpty(param.getViews()) || m != param.getSelectedElement()) {
                continue;
            }

            if (parameter == null) {
                parameter = param;
                section = ElementFinder.getParentElement(parameter.getSelectedElement(), Section.class);
            } else {
                // Candidates are compared only within one section, and the first model from
                // another section ends the scan.
                if (section != ElementFinder.getParentElement(param.getSelectedElement(), Section.class)) {
                    break;
                }

                // The edge view in the direction of travel decides the region: the first view
                // going forward, the last going backward.
                ParentedView view1 = (ParentedView) parameter.getViews().get(next ? 0 : parameter.getViews().size() - 1);
                ParentedView view2 = (ParentedView) param.getViews().get(next ? 0 : param.getViews().size() - 1);
                // A positive comparison means the candidate's region comes first in the direction
                // of travel, so it replaces the current choice.
                if (comparator.compare(ViewFinder.getParentView(view1, RegionView.class),
                                       ViewFinder.getParentView(view2, RegionView.class)) > 0) {
                    parameter = param;
                }
            }
        }
        return parameter == null ? null : parameter.getNextPageStart(next);
    }

    /**
     * Moves to the first editable view of the next or previous region that has one, skipping
     * regions without editable views. Returns false when no such region exists.
     */
    protected boolean goToNextRegion(boolean next) {
        ParentedView current = mCaret.getViewPosition().resolve(mDocumentView);

        // Going back, the caret first returns to the start of its own region. Only when it is
        // already there does it move to the previous region.
        if (!next) {
            RegionView region = ViewFinder.getParentView(current, RegionView.class);
            EditableView first = ViewFinder.findFirstEditableView(region);
            if (first != null && !mCaret.getViewPosition().equals(new ViewTreePosition((ParentedView) first))) {
                goToEditableView(first);
                return true;
            }
        }

        RegionView region = ViewFinder.findNextRegionView(current, next);
        if (region != null) {
            do {
                EditableView view = ViewFinder.findFirstEditableView(region);
                if (view != null) {
                    goToEditableView(view);
                    return true;
                } else {
                    region = ViewFinder.findNextRegionView(region, next);
                }
            } while (region != null);
        }
        return false;
    }

    private void goToEditableView(EditableView view) {
        if (view instanceof ImageView) {
            handleImagePosition((ImageView) view, true);
        } else if (view instanceof ContentView) {
            setCaretPosition(new CaretPosition((ContentView) view, 0, 0), false);
        }
    }

    /**
     * Backward navigation first tries the start of the current section. After any jump, GO_TO_PAGE
     * is fired with the target page's index.
     */
    protected boolean goToNextSection(boolean next) {
        if (!next && goToCurrentSectionStart()) {
            return true;
        }

        EditableView view = ViewFinder.getNextSectionEditableView(mCaret.getViewPosition().getPosition(0), next, mDocumentView);
        if (view != null) {
            goToEditableView(view);
            PageView page = ViewFinder.getParentView((ParentedView) view, PageView.class);
            fireEditorAction(ActionCode.GO_TO_PAGE, mDocumentView.getChildIndex(page));
            return true;
        }
        return false;
    }

    private boolean goToCurrentSectionStart() {
        List<PageView> pages = ViewFinder.getSectionPages(mCaret.getViewPosition().getPosition(0), mDocumentView);
        EditableView view = ViewFinder.findFirstEditableView(pages);

        // Only a caret strictly after the section's first editable view moves. At that view this
        // returns false, and the previous section is searched instead.
        if (mCaret.getViewPosition().compareTo(new ViewTreePosition((ParentedView) view)) > 0) {
            goToEditableView(view);
            return true;
        }

        return false;
    }

    protected boolean goToNextDifference(ViewTreePosition position, boolean next) {
        ParentedView view = DOMDifferenceViewFinder.findNextDifference(position, position.resolve(mDocumentView), next);
        // Only a content-view difference moves the caret, to offset 0; any other result leaves it
        // unchanged and returns false.
        if (view instanceof ContentView) {
            setCaretPosition((ContentView) view, 0);
            return true;
        }
        return false;
    }

    /**
     * Deletes up to the next word boundary, skipping field markers and foreign labels as word
     * selection does. Without a boundary it falls back to handleDeletion.
     */
    void deleteNextWord(boolean next) {
        ViewTreePosition position = skipEditorFieldPosition(getNextWordPosition(mCaret.getViewPosition(), next));
        position = skipFieldLabelPosition(position, next, true);

        if (position != null) {
            ViewTextSelection selection = ViewTextSelection.create(mCaret.getViewPosition(), position, next);

            // An empty range deletes nothing.
            if (!selection.getStartPosition().equals(selection.getEndPosition())) {
                TextSelection sel = calculateTextSelection(selection);
                // One delete operation is used only when both ends share a parent element. A range
                // across elements goes through handleDeletion.
                if (sel.getStartPosition().resolveParent(mDocument) == sel.getEndPosition().resolveParent(mDocument)) {
                    executeOperation(getTextDeleteOperation(sel));
                } else {
                    handleDeletion(!next);
                }
            }
        } else {
            handleDeletion(!next);
        }
    }

    public void selectEntireDocument() {
        ViewTreePosition current = mCaret.getViewPosition();

        ViewTreePosition contentStart = getContentStart(current);
        ViewTreePosition contentEnd = getContentEnd(current, true);

        if (contentStart != null && contentEnd != null) {
            // The earlier selection is dropped so the new one cannot extend it.
            mTextSelectionHandler.clearTextSelection();
            mTextSelectionHandler.handleTextSelection(new ViewTextSelection(contentStart, contentEnd, true));

            // If the forward range selected nothing, the same bounds are tried again with the flag
            // false.
            if (!mTextSelectionHandler.isSelected()) {
                mTextSelectionHandler.handleTextSelection(new ViewTextSelection(getContentStart(current), getContentEnd(current, true), false));
            }
        }
    }

    private void selectBeginOfDocument() {
        ViewTreePosition start = getContentStart(mCaret.getViewPosition());
        if (start != null) {
            ViewTextSelection selection = new ViewTextSelection(start, mCaret.getViewPosition(), false);

            // An existing selection is extended to the new end instead of being replaced by one
            // starting at the caret.
            if (mTextSelectionHandler.isSelected()) {
                mTextSelectionHandler.continueInTextSelection(calculateCaretPosition(start));
            } else {
                mTextSelectionHandler.handleTextSelection(selection);
            }
        }
    }

    private void selectRestOfDocument() {
        ViewTreePosition end = getContentEnd(mCaret.getViewPosition(), true);
        if (end != null) {
            ViewTextSelection selection = new ViewTextSelection(mCaret.getViewPosition(), end, true);

            if (mTextSelectionHandler.isSelected()) {
                mTextSelectionHandler.continueInTextSelection(calculateCaretPosition(end));
            } else {
                mTextSelectionHandler.handleTextSelection(selection);
            }
        }
    }

    private void selectBeginOfLine() {
        LineView line = getCurrentLine();
        if (line != null) {
            ContentView view = getLineStart(line);
            if (view != null) {
                // Offsets here are horizontal points inside the view. A right-to-left view starts
                // the line at its far edge, hence Integer.MAX_VALUE instead of 0.
                CaretPosition start = calculateCaretPosition(view, view.isRtl() ? Integer.MAX_VALUE : 0);
                TextSelection selection = new TextSelection(calculateTreePosition(start), mCaret.getPosition(), false, getPartInstance(view), getCurrentInstance());

                if (mTextSelectionHandler.isSelected()) {
                    mTextSelectionHandler.continueInTextSelection(start);
                } else {
                    mTextSelectionHandler.handleTextSelection(selection, start);
                }
            }
        }
    }

    /**
     * Right-to-left lines swap the first and last content views, and getLineEnd mirrors this.
     */
    ContentView getLineStart(LineView line) {
        return line.isRtl() ? getLastContentView(line) : getFirstContentView(line);
    }

    /**
     * Returns the first child that has element info and is a content view. An inline image box
     * ends the search with its leaf child or its inline object view, even if that is null. Other
     * image boxes are skipped.
     */
    private ContentView getFirstContentView(LineView line) {
        for (int i = 0; i < line.getChildCount(); i++) {
            ParentedView view = line.getChild(i);
            if (getElementInfo(view) != null && view instanceof ContentView) {
                return (ContentView) view;
            } else if (view instanceof ImageBoxView) {
                if (((ImageBoxView) view).isInlineImage()) {
                    view = ((ImageBoxView) view).getLeafChild();
                    return view instanceof ContentView ? (ContentView) view : getInlineObjectView(view);
                }
            }
        }
        return null;
    }

    private void selectRestOfLine() {
        LineView line = getCurrentLine();
        if (line != null) {
            ContentView view = getLineEnd(line);
            if (view != null) {
                // Hyphen views and right-to-left views are targeted at offset 0 rather than at
                // their far edge.
                int offsetPT = (view.isHyphenView() || view.isRtl()) ? 0 : Integer.MAX_VALUE;
                CaretPosition end = calculateCaretPosition(view, offsetPT);
                TextSelection selection = new TextSelection(mCaret.getPosition(), calculateTreePosition(end), true, getCurrentInstance(), getPartInstance(view));

                if (mTextSelectionHandler.isSelected()) {
                    mTextSelectionHandler.continueInTextSelection(end);
                } else {
                    mTextSelectionHandler.handleTextSelection(selection, end);
                }
            }
        }
    }

    ContentView getLineEnd(LineView line) {
        return line.isRtl() ? getFirstContentView(line) : getLastContentView(line);
    }

    /**
     * Same rules as getFirstContentView, scanning from the last child.
     */
    private ContentView getLastContentView(LineView line) {
        for (int i = line.getChildCount() - 1; i >= 0; i--) {
            ParentedView view = line.getChild(i);
            if (getElementInfo(view) != null && view instanceof ContentView) {
                return (ContentView) view;
            } else if (view instanceof ImageBoxView) {
                if (((ImageBoxView) view).isInlineImage()) {
                    view = ((ImageBoxView) view).getLeafChild();
                    return view instanceof ContentView ? (ContentView) view : getInlineObjectView(view);
                }
            }
        }
        return null;
    }

    /**
     * Extends the selection one line up or down at the horizontal offset from
     * evaluateInitialCaretOffset, or one cell when a table is selected.
     */
    private void selectNextLine(boolean down) {
        ContentView view = null;
        int offsetPT = evaluateInitialCaretOffset();

        if (mTextSelectionHandler.isTableSelected()) {
            CellView nextCell = ViewFinder.findNextCellView(mCurrentView, down, true, offsetPT);
            // Only a cell of the same table is accepted. Otherwise view stays null and nothing
            // changes.
            if (nextCell != null && getElementInfo(ViewFinder.getParentTableView(mCurrentView)).equals(getElementInfo(ViewFinder.getParentTableView(nextCell)))) {
                view = ViewFinder.findContentView(nextCell, 0, 0, true);
                
                Table.TablePosition position = mCaret.getTablePosition();
                // The caret's table position keeps step with the cell move: same column, row plus
                // or minus one.
                mCaret.setTablePosition(Table.TablePosition.from(
                    position, position.getColumn(), down ? position.getRow() + 1 : position.getRow() - 1)
                );
            }
        } else {
            ParentedView nextLine = ViewFinder.findNextLineElement(mCurrentView, down ? ViewFinder.Direction.DOWN : ViewFinder.Direction.UP, true, offsetPT);
            if (nextLine instanceof BoxView) {
                // The box is searched at the caret's x measured from the box's own left edge.
                view = ViewFinder.findContentView((BoxView) nextLine, offsetPT - ViewPropertiesHandler.getAbsoluteLeft(nextLine), 0, true);
            } else if (nextLine instanceof ContentView) {
                view = (ContentView) nextLine;
            } else {
                return;
            }
        }

        if (view != null) {
            CaretPosition next;
            if (view.isHyphenView()) {
                next = calculateCaretPosition(view, 0);
            } else {
                int spanOffsetPT = ViewPropertiesHandler.getAbsoluteLeft(view);

                // The offset inside the view is floored at 0. With the caret at 120 pt and the
                // view's left edge at 100 pt it is 20; a view starting at 150 pt gives 0.
                next = calculateCaretPosition(view, offsetPT > spanOffsetPT ? offsetPT - spanOffsetPT : 0);
            }

            if (mTextSelectionHandler.isSelected()) {
                mTextSelectionHandler.continueInTextSelection(next);
            } else {
                // A fresh selection starts at the caret as it stands, including its inclusive flag
                // and repeated view index.
                CaretPosition start = calculateCaretPosition(mCaret.getPosition(), mCaret.getPosition().isInclusive(), mCaret.getRepeatedViewIndex());
                mTextSelectionHandler.handleTextSelection(start, view, next.getOffsetMPT());
            }
        }
    }

    private void selectNextParagraph(boolean next) {
        ViewTreePosition nextPosition = getNextParagraphPosition(mCaret.getViewPosition(), next, false);
        if (nextPosition == null) {
            return;
        }

        if (mTextSelectionHandler.isSelected()) {
            mTextSelectionHandler.continueInTextSelection(calculateCaretPosition(nextPosition));
        } else {
            mTextSelectionHandler.handleTextSelection(ViewTextSelection.create(mCaret.getViewPosition(), nextPosition, next));
        }
    }

    private void selectNextWord(boolean next) {
        ViewTreePosition position = skipEditorFieldPosition(getNextWordPosition(mCaret.getViewPosition(), next));
        position = skipFieldLabelPosition(position, next, true);

        if (position != null) {
            if (mTextSelectionHandler.isSelected()) {
                mTextSelectionHandler.continueInTextSelection(calculateCaretPosition(position));
            } else {
                mTextSelectionHandler.handleTextSelection(ViewTextSelection.create(mCaret.getViewPosition(), position, next));
            }
        } else {
            // Without a word boundary, the selection grows by one character instead.
            selectNextChar(next);
        }
    }

    private void selectNextChar(boolean next) {
        // A horizontal move discards the kept x offset, so later vertical moves start from the new
        // caret position.
        mCaret.resetInitialOffset();

        ViewTreePosition position;
        if (mTextSelectionHandler.isTableSelected()) {
            // With a table selected, movement goes cell by cell within the row.
            position = getNextCellPositionInRow(mCaret.getViewPosition(), next);
        } else {
            position = skipEditorFieldPosition(getNextTextPosition(mCaret.getViewPosition(), next));
            position = skipFieldLabelPosition(position, next, false);
        }

        if (position == null) {
            return;
        }

        if (mTextSelectionHandler.isSelected()) {
            mTextSelectionHandler.continueInTextSelection(calculateCaretPosition(position));
        } else {
            ParentedView newPos = position.resolve(mDocumentView);
            // In a right-to-left paragraph the direction is flipped only for building the
            // selection; the target position stays the same.
            if (newPos instanceof ContentView && ((ContentView) newPos).isRtlParagraph()) {
                next = !next;
            }

            mTextSelectionHandler.handleTextSelection(ViewTextSelection.create(mCaret.getViewPosition(), position, next));
        }
    }

    /**
     * Maps the marker offsets Integer.MIN_VALUE / Integer.MAX_VALUE to the first / last real
     * position inside the referenced content view.
     */
    protected ViewTreePosition skipEditorFieldPosition(ViewTreePosition position) {
        if (position == null) {
            return null;
        }

        // Both markers land one step inside the view. MIN_VALUE becomes offset 1, and for a view
        // whose length(true) is 5, MAX_VALUE becomes 4.
        if (position.getOffset() == Integer.MIN_VALUE) {
            return new ViewTreePosition(position.getPositions(), 1);
        }

        if (position.getOffset() == Integer.MAX_VALUE) {
            ContentView view = position.resolveContentView(mDocumentView);
            return new ViewTreePosition(position.getPositions(), view.length(true) - 1);
        }

        return position;
    }

    /**
     * Moves a position that lands inside a field label (other than the current one) past that label.
     */
    protected ViewTreePosition skipFieldLabelPosition(ViewTreePosition position, boolean next, boolean wordNavigation) {
        if (position == null) {
            return null;
        }

        ContentView view = position.resolveContentView(mDocumentView);
        ParentedView container = ViewFinder.getLabelContainer(view);
        // Only labels other than the one holding the caret are skipped, so the caret can still
        // move inside its own label.
        if (container != null && container != ViewFinder.getLabelContainer(mCurrentView)) {
            InlineFieldView field = ViewFinder.findFirstView(container.getParent(), InlineFieldView.class, VisitorTarget.BOTH, false);
            boolean neighbours = ViewFinder.textNeighbours(mCurrentView, field, next);
            // The field offset depends on direction and on whether the field is a text neighbour
            // of the current view. Forward without neighbouring text gives 0, forward with it
            // gives 1, backward with it gives 0, and backward without it gives 1.
            int offset = next && !neighbours || !next && neighbours ? 0 : 1;
            ViewTreePosition result = new ViewTreePosition(field, offset);

            int comparison = result.compareTo(position);
            // A result that is not beyond the original position in the movement direction would
            // stall or go back. In that case the search restarts from the far edge of the label's
            // outermost content view.
            if (next && comparison <= 0 || !next && comparison >= 0) {
                ContentView labelView = next
                        ? ViewFinder.findLastView(container.getParent(), ContentView.class, VisitorTarget.BOTH, false)
                        : ViewFinder.findFirstView(container.getParent(), ContentView.class, VisitorTarget.BOTH, false);
                result = getNextTextPosition(new ViewTreePosition(labelView, next ? labelView.length(true) : 0), next);
            }

            ViewTreePosition common = ViewTreePosition.getClosestCommonParent(position, result);
            // The result is still on the same line as the original position, so one more word or
            // character step is taken past the field.
            if (common.resolve(mDocumentView) instanceof LineView) {
                result = wordNavigation ? getNextWordPosition(result, next) : getNextTextPosition(result, next);
            }

            // The recursion ends only when a position falls outside every label except the caret's
            // own.
            return skipFieldLabelPosition(result, next, wordNavigation);
        }

        return position;
    }

    /**
     * Null toggles the current state. An unchanged state does nothing.
     */
    protected void showSpecialCharacters(Boolean show) {
        boolean showFlag = (show == null) ? !isShowSpecialCharacters() : show.booleanValue();
        if (showFlag != mFormatterConfiguration.isRenderFormatterSymbols()) {
            mFormatterListener.setShowSpecialCharacters(showFlag);
            // Listener, configuration and formatter are updated before the event and the reformat,
            // so the reformat uses the new setting.
            mFormatterConfiguration.setRenderFormatterSymbols(showFlag);
            mFormatter.updateConfiguration(mFormatterConfiguration);
            fireShowFormatterSymbols(showFlag);
            reformatDocument(true);
        }
    }

    public boolean isShowSpecialCharacters() {
        return mFormatterConfiguration.isRenderFormatterSymbols();
    }

    /**
     * Rescans the whole document when replaceAll is set, otherwise only the caret's paragraph. The
     * set is cleared either way, so after a partial scan it holds that paragraph's characters
     * alone. The action state is updated even while symbols are hidden.
     */
    private void resolveSpecialCharacters(boolean replaceAll) {
        if (isShowSpecialCharacters()) {
            mSpecialCharacters.clear();

            FontMetricsContainerProvider provider = new FontMetricsContainerProvider(mFormatterFactory.getFontMetricsManager());

            SpecialCharacterVisitor visitor = new SpecialCharacterVisitor(provider);

            ParentedView root = replaceAll ? mDocumentView : ViewFinder.getParentView(mCaret.getViewPosition().resolve(mDocumentView), ParView.class);
            mSpecialCharacters.addAll(visitor.findSpecialCharaters(root));

            fireSpecialCharactersFound(replaceAll);
        }
        mActionManager.setActionSelectedState(ActionCode.SHOW_SPECIAL_CHARACTERS, isShowSpecialCharacters());
    }

}
