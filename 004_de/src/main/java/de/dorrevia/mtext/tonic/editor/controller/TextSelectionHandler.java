/*
 * Keeps the editor's current text selection and turns selection requests into highlighted
 * selections. Requests arrive as tree-position selections, as caret-to-view drags or as
 * view-position selections. Each request is checked against label containers, regions and repeated
 * containers, and is then handed to a simple or a table selection strategy. The strategy is chosen
 * by whether the two ends lie in table cells, and the strategy does the view-level highlighting.
 * The handler shares three pieces of state: the stored TextSelection, a cache of selected content
 * views and the active strategy, and switching strategy always clears the selection first. It also
 * derives the selection's common font and its paragraph, span, cell and container styles by
 * intersecting property values across the selected elements, and it notifies two separate listener
 * lists.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.CellStyle;
import de.dorrevia.mtext.tonic.dom.style.ContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.NoteStyle;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.StaticContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AlignIndentProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ColumnProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HyphenationSpellcheckingProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TextFontProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Font;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.editor.spellcheck.ParagraphAwareViewTextSelectionTextResolver;
import de.dorrevia.mtext.tonic.module.HandlerRegistration;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionCollector;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.VisitorTarget;
import de.dorrevia.mtext.tonic.view.CellView;
import de.dorrevia.mtext.tonic.view.ContainerView;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.InlineFieldView;
import de.dorrevia.mtext.tonic.view.LineView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.TableView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

/**
 * Holds at most one TextSelection at a time. A null selection means "caret only", and most queries
 * then fall back to the caret or the current span instead of returning nothing.
 */
public class TextSelectionHandler extends AbstractHandler
{
    /**
     * The selection type for a MasterText selection.
     */
    enum SelectionType
    {
        /**
         * Neither end is in a table, or both ends are in the same cell.
         */
        SIMPLE_SELECTION,
        /**
         * The ends are in different cells whose tables match directly, or match after walking the
         * end's table outward. setStrategy maps this type to the table strategy.
         */
        TABLE_SELECTION,
        /**
         * Only the start is inside a table, or the table walk in getSelectionType reaches the top
         * without a match. handleTextSelectionMove ignores moves of this type.
         */
        TABLE_START_SELECTION,
        /**
         * The end is inside a table but the start is not, or the end lies in an inner table of the
         * start cell. setStrategy keeps the simple strategy for it.
         */
        TABLE_END_SELECTION
    }

    /**
     * The paragraph properties that getSelectionParStyle compares across paragraphs. Properties
     * not in this set keep whatever value the first paragraph's cloned style carries.
     */
    private static final Set<Property> PAR_PROPERTIES;
    /**
     * Only language and text colour are intersected for spans. Font values come from
     * getSelectionFont instead.
     */
    private static final Set<Property> SPAN_PROPERTIES;
    /**
     * Used for both Container and StaticContainer selections, where only the column definition is
     * compared.
     */
    private static final Set<Property> SECTION_CONTAINER_PROPERTIES;
    private static final Set<Property> ABSTRACT_CONTAINER_PROPERTIES;
    /**
     * Margin and padding are listed here and in PAR_PROPERTIES, but setCommonIndents later
     * overwrites both with side-by-side merged values.
     */
    private static final Set<Property> CELL_PROPERTIES;

    static {
        PAR_PROPERTIES = new HashSet<>();
        PAR_PROPERTIES.add(AlignIndentProperties.ALIGN);
        PAR_PROPERTIES.add(AlignIndentProperties.FIRST_INDENT);
        PAR_PROPERTIES.add(AlignIndentProperties.LEFT_INDENT);
        PAR_PROPERTIES.add(AlignIndentProperties.RIGHT_INDENT);
        PAR_PROPERTIES.add(AlignIndentProperties.LINE_SPACING);
        PAR_PROPERTIES.add(BackgroundBorderProperties.SPACE_BEFORE);
        PAR_PROPERTIES.add(BackgroundBorderProperties.SPACE_AFTER);
        PAR_PROPERTIES.add(BackgroundBorderProperties.MARGIN);
        PAR_PROPERTIES.add(BackgroundBorderProperties.PADDING);
        PAR_PROPERTIES.add(ContentFlowProperties.KEEP_TOGETHER);
        PAR_PROPERTIES.add(ContentFlowProperties.KEEP_WITH_NEXT);
        PAR_PROPERTIES.add(ContentFlowProperties.KEEP_WITH_PREVIOUS);
        PAR_PROPERTIES.add(ContentFlowProperties.BREAK_AFTER);
        PAR_PROPERTIES.add(ContentFlowProperties.BREAK_BEFORE);
        PAR_PROPERTIES.add(AlignIndentProperties.TABS);
        PAR_PROPERTIES.add(AccessibilityProperties.ROLE);

        SPAN_PROPERTIES = new HashSet<>();
        SPAN_PROPERTIES.add(HyphenationSpellcheckingProperties.LANGUAGE);
        SPAN_PROPERTIES.add(TextFontProperties.TEXT_COLOR);

        ABSTRACT_CONTAINER_PROPERTIES = new HashSet<>();

        SECTION_CONTAINER_PROPERTIES = new HashSet<>();
        SECTION_CONTAINER_PROPERTIES.add(ColumnProperties.COLUMNS_DEFINITION);

        CELL_PROPERTIES = new HashSet<>();
        CELL_PROPERTIES.add(BackgroundBorderProperties.BACKGROUND_COLOR);
        CELL_PROPERTIES.add(BackgroundBorderProperties.MARGIN);
        CELL_PROPERTIES.add(BackgroundBorderProperties.PADDING);
    }

    // strategy independent listeners
    private final List<TextSelectionHandlerEventListener> mSelectionHandlerListeners = new ArrayList<>();
    /**
     * Receive textSelected and textSelectionRemoved. The other list, mSelectionHandlerListeners,
     * receives only the view-level events from the fireTextSelectionView* methods.
     */
    private final List<TextSelectionListener> mSelectionListeners = new ArrayList<>();

    // strategy object for complicated text selections (inside of tables)
    private SelectionStrategy mSelectionStrategy = new SimpleSelectionStrategy(this);

    /**
     * Null means no selection. handleTextSelection(TextSelection) clears this field instead of
     * storing an empty selection, but setTextSelection stores any value as given.
     */
    private TextSelection mCurrentTextSelection;
    /**
     * Lazily filled by getSelectionFont from the strategy. It is emptied by clearTextSelection and
     * at the start of handleTextSelection(TextSelection), so a stale list never outlives a new
     * tree selection.
     */
    private List<ContentView> mSelectedViews = new ArrayList<>();

    /**
     * Package-private, so only the controller package creates handlers. The starting strategy is
     * the simple one.
     */
    TextSelectionHandler(Controller controller)
    {
        super(controller);
    }

    /**
     * True whenever a selection object is stored, including a table selection.
     */
    public boolean isSelected()
    {
        if (mCurrentTextSelection != null) {
            return true;
        }
        return false;
    }

    boolean isTableSelected()
    {
        // Asks the stored selection itself against the controller's document, so the answer
        // follows the document rather than the active strategy.
        if (isSelected() && mCurrentTextSelection.isTableSelection(getController().getDocument())) {
            return true;
        }
        return false;
    }

    /**
     * A non-null selection that is not a table selection.
     */
    boolean isTextSelected()
    {
        if (isSelected() && !isTableSelected()) {
            return true;
        }
        return false;
    }

    /**
     * True only if every selected paragraph references a numbering. When no paragraph is found,
     * for example the caret is outside any paragraph, the loop never runs and the result is true.
     */
    boolean isNumberingSelected()
    {
        for (Par par : getSelectedPars()) {
            if (par.getNumberingRef() == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns whether the current text selection is a single paragraph selection,
     * or only contains this only paragraph.
     */
    boolean isSingleParSelection()
    {
        return isSingleParSelection(mCurrentTextSelection);
    }

    /**
     * Returns whether the specified selection is a single paragraph selection,
     * or only contains this only paragraph.
     */
    boolean isSingleParSelection(TextSelection selection)
    {
        // A null selection is reported as single-paragraph, which covers the caret-only case.
        if (selection == null) return true;
        Document document = getController().getDocument();
        // A table selection is never single-paragraph, even if both ends resolve inside one
        // paragraph.
        if (!selection.isTableSelection(document)) {
            Element start = selection.getStartPosition().resolve(document);
            Element end = selection.getEndPosition().resolve(document);
            Par par = ElementFinder.getParentElement(start, Par.class);
            // Both ends must resolve to the very same Par instance. A null start paragraph makes
            // the result false even if the end has none either.
            if (par != null && par == ElementFinder.getParentElement(end, Par.class)) {
                return true;
            }
        }
        return false;
    }

    void setTextSelection(TextSelection selection)
    {
        // Stores the selection without validation, without switching strategy, without
        // highlighting and without notifying listeners, unlike handleTextSelection.
        mCurrentTextSelection = selection;
    }

    public TextSelection getTextSelection()
    {
        return mCurrentTextSelection;
    }

    /**
     * Validates the specified text selection by checking if both postions of the
     * selection can be resolved by the specified DOM.
     *
     * @param textSelection The text selection to be checked
     * @param dom           The DOM to check the text selection for.
     * @return {@code true}if the text selection is valid, {@code false} otherwise.
     */
    public static boolean validateTextSelection(TextSelection textSelection, Element dom)
    {
        // Resolving a position that does not exist in the given tree throws a RuntimeException,
        // which is mapped to false. A null selection is also invalid.
        if (textSelection != null) {
            try {
                textSelection.getStartPosition().resolve(dom);
                textSelection.getEndPosition().resolve(dom);
                return true;
            }
            catch (RuntimeException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Drops the stored selection when either position no longer resolves in the given tree. The
     * drop goes through clearTextSelection, so the strategy and the listeners see the removal.
     */
    public void validateTextSelection(Element dom)
    {
        if (mCurrentTextSelection != null) {
            try {
                mCurrentTextSelection.getStartPosition().resolve(dom);
                mCurrentTextSelection.getEndPosition().resolve(dom);
            }
            catch (RuntimeException e) {
                // position could not be resolved
                clearTextSelection();
            }
        }
    }

    /**
     * Dispatches on exact class equality, so a subclass such as Container.class or Par subclasses
     * falls through to the empty list. Callers must pass the base types listed here.
     */
    @SuppressWarnings("unchecked")
    <E extends ContentElement> List<E> getSelectedElements(Class<E> elementType)
    {
        if (elementType == Span.class) {
            return (List<E>) getSelectedSpans();
        }
        else if (elementType == Par.class) {
            return (List<E>) getSelectedPars();
        }
        else if (elementType == AbstractContainer.class) {
            return (List<E>) getSelectedContainers();
        }
        else if (elementType == Numbering.class) {
            return (List<E>) getSelectedNumbering();
        }
        else if (elementType == AbstractImage.class) {
            return (List<E>) getSelectedImage();
        }
        else if (elementType == Cell.class) {
            return (List<E>) getSelectedCells();
        }
        return Collections.emptyList();
    }

    /**
     * The method returns a list of image which are selected in the current editor selection.
     * The list will always contain 1 selected image, or an empty list.
     *
     * @return The list with currently selected images (0-1 entries)
     */
    List<AbstractImage> getSelectedImage()
    {
        // Uses the caret position, not the text selection. The result holds an image only if the
        // caret resolves directly to that image element.
        Controller controller = getController();
        Element element = controller.getCaret().getPosition().resolve(controller.getDocument());
        return (element instanceof AbstractImage) ?
                Collections.singletonList((AbstractImage) element) : Collections.emptyList();
    }

    List<Numbering> getSelectedNumbering()
    {
        // Looks only at the paragraph of the current span, so a selection spanning several
        // numbered paragraphs still yields at most one numbering.
        Span currentSpan = getController().getCurrentSpan();
        if (currentSpan != null) {
            Par par = currentSpan.getParentContentElement();
            Numbering numbering = par.getReferencedNumbering();
            if (numbering != null) {
                return Collections.singletonList(numbering);
            }
        }
        return Collections.emptyList();
    }

    List<AbstractContainer> getSelectedContainers()
    {
        // Collects each distinct parent container of the selected paragraphs, but only containers
        // of the same runtime class as the first paragraph's parent. For example, pars in
        // Container A, StaticContainer B and Container C give [A, C].
        List<AbstractContainer> result = new ArrayList<>();
        Class<? extends AbstractContainer> firstItemType = null;
        for (Par par : getSelectedPars()) {
            AbstractContainer parent = (AbstractContainer) par.getParentContentElement();
            if (firstItemType == null) {
                firstItemType = parent.getClass();
            }
            if (parent.getClass().equals(firstItemType) && !result.contains(parent)) {
                result.add(parent);
            }
        }
        return result;
    }

    List<Par> getSelectedPars()
    {
        return getSelectedPars(mCurrentTextSelection);
    }

    List<Par> getSelectedPars(TextSelection selection)
    {
        // With no selection the caret's paragraph stands in for the selection, as a one-element
        // list or an empty one.
        if (selection == null) {
            TreePosition position = getController().getCaretPosition();
            if (position != null) {
                // The strict resolve (false) throws when the caret sits between two elements. The
                // position is then rebuilt from the element that the lenient resolve (true)
                // returns, so the paragraph lookup below has a concrete element.
                try {
                    position.resolve(getController().getDocument(), false);
                }
                catch (Exception e) {
                    // position does not exist because it is between 2 elements
                    position = new TreePosition(position.resolve(getController().getDocument(), true));
                }
                Par par = ElementFinder.getParentElement(position.resolve(getController().getDocument()), Par.class);
                if (par != null) {
                    return Collections.singletonList(par);
                }
            }
            return Collections.emptyList();
        }
        // Selection-specific paragraph collection depends on the active strategy, which differs
        // for table and plain selections.
        return mSelectionStrategy.getSelectedPars(selection);
    }

    public List<Span> getSelectedSpans()
    {
        return getSelectedSpans(mCurrentTextSelection);
    }

    public List<Span> getSelectedSpans(TextSelection selection)
    {
        return getSelectedSpans(selection, false);
    }

    public List<Span> getSelectedSpans(TextSelection selection, boolean complete)
    {
        // With no selection, complete=true yields an empty list, while complete=false yields the
        // caret's current span, if any.
        if (selection == null) {
            if (complete) return Collections.emptyList();
            Controller controller = getController();
            Span currentSpan = controller.getCurrentSpan();
            return currentSpan == null ? Collections.EMPTY_LIST : Collections.singletonList(currentSpan);
        }

        // The complete flag is passed through unchanged to the strategy.
        return mSelectionStrategy.getSelectedSpans(selection, complete);
    }

    public List<Cell> getSelectedCells()
    {
        List<Cell> cells = null;
        Span span = getController().getCurrentSpan();
        // The current span is what the selection is asked about, both for the table check and for
        // the cell list.
        if (mCurrentTextSelection != null && mCurrentTextSelection.isTableSelection(span)) {
            cells = mCurrentTextSelection.getSelectedCells(span);
        }
        else {
            // Outside a table selection the result is the single cell around the caret span, or an
            // empty list when the span is not in a cell.
            Cell cell = ElementFinder.getParentCell(span);
            if (cell != null) {
                return Collections.singletonList(cell);
            }
        }
        // A table selection that reports no cell list still returns an empty list rather than
        // null.
        return cells == null ? Collections.emptyList() : cells;
    }

    /**
     * Returns the text of the current text or table selection speakable to an end user.
     *
     * @return a speakable representation of the current text or table selection, or {@code null}
     * if there is no text selection or the selection cannot be resolved.
     */
    public String getSpeakableSelectedText()
    {
        // Returns null when nothing is selected, and also when the text branch cannot build both
        // view ends or find any selected view.
        if (mCurrentTextSelection != null) {
            if (isTableSelected()) {
                // For a table selection the strategy's selected views are read out whole, without
                // regard to the caret.
                return new SpeakableContentResolver().resolve(mSelectionStrategy.getSelectedViews());
            }
            else {
                ViewTextSelection selection = null;
                // The caret's view position is always one end of the built ViewTextSelection. The
                // other end comes from the stored selection's opposite end.
                ViewTreePosition current = getController().getCaret().getViewPosition();
                // Forward: from the selection start to the caret. Backward: from the caret to the
                // selection end. The final flag records the direction.
                if (mCurrentTextSelection.isForwardDirection()) {
                    CaretPosition position = getController().calculateCaretPosition(
                            mCurrentTextSelection.getStartPosition(),
                            mCurrentTextSelection.getStartPosition().isInclusive(),
                            mCurrentTextSelection.getStartPositionInstance()
                    );
                    if (position != null) {
                        selection = new ViewTextSelection(new ViewTreePosition(
                                position.getContentView(), position.getOffset()),
                                current, true);
                    }
                }
                else {
                    CaretPosition position = getController().calculateCaretPosition(
                            mCurrentTextSelection.getEndPosition(),
                            mCurrentTextSelection.getEndPosition().isInclusive(),
                            mCurrentTextSelection.getEndPositionInstance()
                    );
                    if (position != null) {
                        selection = new ViewTextSelection(current, new ViewTreePosition(
                                position.getContentView(), position.getOffset()), false);
                    }
                }
                // Prefers the cached views from getSelectionFont and asks the strategy only when
                // the cache is empty.
                List<ContentView> views = mSelectedViews.isEmpty() ?
                        mSelectionStrategy.getSelectedContentViews() : mSelectedViews;
                if (selection != null && views != null && !views.isEmpty()) {
                    // The closest common parent of the two ends is computed as a relative path and
                    // resolved against the first selected view. This gives the text resolver a
                    // root that contains both ends.
                    ParentedView common = ViewTreePosition.getClosestCommonParent(
                            selection.getStartPosition(), selection.getEndPosition())
                            .resolve(views.get(0));

                    return new ParagraphAwareViewTextSelectionTextResolver().resolve(selection, common);
                }
            }
        }
        return null;
    }

    TreePosition getPositionAfterSelectionDeletion(TreePosition fromOperation)
    {
        // After deleting a table selection the caret's position is used. Otherwise the position
        // reported by the delete operation is used, or the selection start when the operation
        // reports none. In that last case a text selection must be set.
        if (this.isTableSelected()) {
            // for a table selection the caret position is used as the new position
            return getController().getCaret().getPosition();
        }
        else {
            return fromOperation == null ? mCurrentTextSelection.getStartPosition() : fromOperation;
        }
    }

    /**
     * Strategies are compared by their name() string. SIMPLE and TABLE_END need the simple
     * strategy, and TABLE_SELECTION and TABLE_START need the table strategy. If the right one is
     * already active, nothing happens and the selection is kept.
     */
    private void setStrategy(SelectionType type)
    {
        // switching the strategy means removing the old selection
        // because otherwise the new strategy instance does not know about it
        if (type == SelectionType.SIMPLE_SELECTION || type == SelectionType.TABLE_END_SELECTION) {
            // Switching calls clearTextSelection before the new strategy exists, so the old
            // strategy removes its own highlighting and listeners hear the removal.
            if ("TableSelectionStrategy".equals(mSelectionStrategy.name())) {
                clearTextSelection();
                mSelectionStrategy = new SimpleSelectionStrategy(this);
            }
        }
        else if ("SimpleSelectionStrategy".equals(mSelectionStrategy.name())) {
            clearTextSelection();
            mSelectionStrategy = new TableSelectionStrategy(this);
        }
    }

    /**
     * Order matters: the field and the cache are cleared, then the strategy removes its
     * highlighting, then listeners are told. The event fires even when nothing was selected.
     */
    void clearTextSelection()
    {
        mCurrentTextSelection = null;
        mSelectedViews.clear();
        mSelectionStrategy.removeSelection();
        fireTextSelectionRemoved();
    }

    /**
     * Maps both tree ends to caret positions, lets the strategy highlight the range and then
     * places the caret. When caretPosition is null, the caret goes to the moving end.
     */
    private void showTextSelection(TextSelection selection, CaretPosition caretPosition)
    {
        Controller controller = getController();

        int repeatedViewIndex = controller.getCaret().getRepeatedViewIndex();
        TreePosition startPosition = selection.getStartPosition();
        TreePosition endPosition = selection.getEndPosition();
        CaretPosition start, end;
        // When the caret sits in a repeated view (positive index) and both ends belong to the same
        // part instance, both ends are computed in that repeated view. Otherwise each end uses its
        // own stored instance.
        if (repeatedViewIndex > 0 && selection.getStartPositionInstance() == selection.getEndPositionInstance()) {
            start = controller.calculateCaretPosition(
                    startPosition, startPosition.isInclusive(), repeatedViewIndex);
            end = controller.calculateCaretPosition(
                    endPosition, endPosition.isInclusive(), repeatedViewIndex);
        }
        else {
            start = controller.calculateCaretPosition(
                    startPosition, startPosition.isInclusive(), selection.getStartPositionInstance());
            end = controller.calculateCaretPosition(
                    endPosition, endPosition.isInclusive(), selection.getEndPositionInstance());
        }

        boolean forward = selection.isForwardDirection();
        // Nested ternary: an explicit caretPosition wins. Otherwise the caret goes to end for a
        // forward selection and to start for a backward one. If that position cannot be computed,
        // nothing is shown.
        caretPosition = (caretPosition == null ? forward ? end : start : caretPosition);
        if (caretPosition == null) {
            return;
        }

        // The region name is taken from the parent of the caret's top-level container and passed
        // to the strategy with the range.
        ContainerView topLevelContainerView = ViewFinder.getTopLevelContainerView(caretPosition.getContentView());
        String regionName = ViewPropertiesHandler.getName(topLevelContainerView.getParent());

        if (start != null && end != null) {
            // The strategy always receives the ends in document order, first then last, plus the
            // original direction.
            mSelectionStrategy.evaluateSelection(forward ? start : end, forward ? end : start, forward, regionName);

            if (selection.isTableSelection(controller.getDocument())) {
                // The cast relies on handleTextSelection having switched to the table strategy for
                // table selections before calling this method. The computed cells are written back
                // into the stored selection.
                selection.setSelectedCells(((TableSelectionStrategy) mSelectionStrategy).getSelectedCells());
            }

            // The initial offset is reset because the caret position is set programmatically here.
            // The forced focus makes the editor take focus with the new caret.
            controller.getCaret().resetInitialOffset();
            caretPosition.setForceEditorFocus(true);
            controller.setCaretPosition(caretPosition, true);
        }
    }

    public void handleTextSelection(TextSelection selection)
    {
        handleTextSelection(selection, null);
    }

    /**
     * Validation runs against the controller's root element, while later resolution uses the
     * document. An unresolvable selection is ignored silently and leaves any previous selection in
     * place.
     */
    void handleTextSelection(TextSelection selection, CaretPosition caretPosition)
    {
        Controller controller = getController();

        if (!validateTextSelection(selection, controller.getRoot())) {
            return;
        }

        mSelectedViews.clear();

        SelectionType type = getSelectionType(selection);

        // Reads as (same position and same instance and not a table) or type == null. A selection
        // whose ends cannot be mapped to caret positions is therefore handled like an empty one.
        if (selection.getStartPosition().equals(selection.getEndPosition())
                && selection.getStartPositionInstance() == selection.getEndPositionInstance()
                && !selection.isTableSelection(controller.getDocument())
                || type == null)
        {
            // empty selection => clear selection and set caret
            clearTextSelection();
            // The caret goes to the given caret position if there is one, else to the selection's
            // start tree position.
            if (caretPosition == null) {
                controller.setCaretPosition(selection.getStartPosition(), false);
            }
            else {
                controller.setCaretPosition(caretPosition, false);
            }
            return;
        }

        // there is a special case in table selection:
        // the selection may contain a single cell only, in this case the text selection start
        // and end cell may be the same => handling as table selection needed
        // therefore the selection is converted into a selection of this cell
        if (type == SelectionType.TABLE_SELECTION && !selection.isTableSelection(controller.getDocument())) {
            // Both ends become the cell itself, forward, with the start instance used for both
            // ends. The document then reports a table selection over exactly that cell.
            Cell cell = ElementFinder.getParentCell(
                    selection.getStartPosition().resolve(controller.getDocument()));
            AbstractPartInstance instance = selection.getStartPositionInstance();
            selection = new TextSelection(new TreePosition(cell), new TreePosition(cell),
                                          true, instance, instance);
        }

        // The strategy must be set before the field is assigned, because a switch calls
        // clearTextSelection, which nulls mCurrentTextSelection. Listeners are notified only after
        // highlighting, with the possibly converted selection.
        setStrategy(type);
        mCurrentTextSelection = selection;
        showTextSelection(selection, caretPosition);

        fireTextSelected(selection, controller.getDocument());
    }

    /**
     *
     * @param start the caret position from which the selection is made
     * @param endView the view of the element where the selection end point lies
     * @param offsetMPT offset of the caret
     */
    void handleTextSelection(CaretPosition start, ContentView endView, int offsetMPT)
    {
        // Drag handling: a missing start or an end that cannot be computed aborts silently.
        if (start == null) return;
        CaretPosition end = getTextSelectionEndPosition(start, endView, offsetMPT);
        if (end == null) return;

        // A drag back onto the start point removes the selection and leaves only the caret at that
        // point.
        if (CaretPosition.equalTextPosition(start, end)) { // empty selection => clear selection and set caret
            clearTextSelection();
            getController().setCaretPosition(end, false);
            return;
        }

        // An illegal range, such as crossing regions, is ignored and the previous highlighting
        // stays. The strategy is only switched for legal ranges.
        if(isLegalSelection(start, end)) {
            setStrategy(getSelectionType(start.getContentView(), end.getContentView()));
            mSelectionStrategy.handleSelection(start, end);
        }
    }

    /**
     * Adjusts the raw end point of a drag before it becomes a caret position.
     */
    private CaretPosition getTextSelectionEndPosition(CaretPosition start, ContentView view, int offsetMPT)
    {
        CaretPosition end;
        // A hyphen view cannot hold the end point, so the next view is used with offset
        // Integer.MAX_VALUE.
        if (view.isHyphenView()) {
            view = ViewFinder.findNextView(view, false);
            offsetMPT = Integer.MAX_VALUE;
        }
        ParentedView labelContainer = ViewFinder.getLabelContainer(view);
        // If the end lies in a label container other than the start's, the end snaps to the first
        // InlineFieldView under that container's parent. The caret position is built from that
        // field view with 1 and its width.
        if (labelContainer != null && labelContainer != ViewFinder.getLabelContainer(start.getContentView())) {
            view = ViewFinder.findFirstView(labelContainer.getParent(),
                    InlineFieldView.class, VisitorTarget.BOTH, false);
            end = new CaretPosition(view, 1, view.getWidth());
        }
        else {
            end = getController().calculateCaretPosition(view, offsetMPT);
        }
        return end;
    }

    /**
     * The view ends are converted to caret positions, and a backward selection is reversed so the
     * strategy receives document order. Unlike the drag variant, equal ends are not treated as
     * empty here.
     */
    void handleTextSelection(ViewTextSelection selection)
    {
        Controller controller = getController();
        CaretPosition start = controller.calculateCaretPosition(selection.getStartPosition());
        CaretPosition end = controller.calculateCaretPosition(selection.getEndPosition());
        if (isLegalSelection(start, end)) {
            if (selection.isForward()) {
                setStrategy(getSelectionType(start.getContentView(), end.getContentView()));
                mSelectionStrategy.handleSelection(start, end);
            } else {
                setStrategy(getSelectionType(end.getContentView(), start.getContentView()));
                mSelectionStrategy.handleSelection(end, start);
            }
        }
    }

    /**
     * This method is invoked when the selection has already started
     *  but the selection end point lies in a new element
     *
     * @param next the caret position that corresponds to the new selection end point
     */
    void continueInTextSelection(CaretPosition next)
    {
        // Requires a stored selection. The anchor (initial) is the fixed end: the start of a
        // forward selection, or the end of a backward one.
        Controller controller = getController();
        TreePosition initial = mCurrentTextSelection.isForwardDirection() ?
                mCurrentTextSelection.getStartPosition() : mCurrentTextSelection.getEndPosition();
        CaretPosition start;
        // With one part instance on both ends, the anchor is placed in the caret's current
        // repeated view. Otherwise it uses the anchor's own stored instance.
        if (mCurrentTextSelection.getStartPositionInstance() == mCurrentTextSelection.getEndPositionInstance()) {
            start = controller.calculateCaretPosition(
                    initial, initial.isInclusive(), controller.getCaret().getRepeatedViewIndex());
        }
        else {
            AbstractPartInstance instance =  mCurrentTextSelection.isForwardDirection() ?
                    mCurrentTextSelection.getStartPositionInstance() : mCurrentTextSelection.getEndPositionInstance();
            start = controller.calculateCaretPosition(initial, initial.isInclusive(), instance);
        }
        if (isLegalSelection(start, next)) {
            TreePosition nextPosition = controller.calculateTreePosition(next);
            // The caret's repeated view index follows the view of the new end point, so later
            // calls compute the anchor in that view.
            controller.getCaret().setRepeatedViewIndex(controller.getContentViewIndex(next.getContentView()));
            if (mCurrentTextSelection.isTableSelection(controller.getDocument())) {
                // in a table selection the initial position is recalculated from the start caret position
                initial = controller.calculateTreePosition(start);
            }
            // The type is recomputed for every extension, so dragging from a cell out of its table
            // can swap strategies mid-drag.
            setStrategy(getSelectionType(start.getContentView(), next.getContentView()));
            mSelectionStrategy.continueInSelection(initial, start, nextPosition, next);
        }
    }

    /**
     * Allows a range only when both ends share the same label container, or both have none. It
     * also requires both ends in the same named region, or, when either top-level container is
     * repeated, in the same container instance.
     */
    private boolean isLegalSelection(CaretPosition start, CaretPosition next){
        if (start != null && next != null) {
            ParentedView startLabelContainer = ViewFinder.getLabelContainer(start.getContentView());
            ParentedView endLabelContainer = ViewFinder.getLabelContainer(next.getContentView());
            if (startLabelContainer != endLabelContainer) {
                return false;
            }
            ContainerView startContainer = ViewFinder.getTopLevelContainerView(start.getContentView());
            ContainerView endContainer = ViewFinder.getTopLevelContainerView(next.getContentView());
            if (! ViewPropertiesHandler.isRepeatedContainer(startContainer) &&
                    ! ViewPropertiesHandler.isRepeatedContainer(endContainer)) {
                ParentedView startRegionView = startContainer.getParent();
                ParentedView endRegionView = endContainer.getParent();
                String startRegionName = ViewPropertiesHandler.getName(startRegionView);
                String endRegionName = ViewPropertiesHandler.getName(endRegionView);
                // nullEqual treats two unnamed regions as the same region. For example, one end in
                // a region named for the header and the other in the body region makes the range
                // illegal.
                if (!Utils.nullEqual(startRegionName, endRegionName)) {
                    // different regions - amplification of selection not allowed
                    return false;
                }
            }
            else if (startContainer != endContainer) {
                // otherwise (at least one of the two is repeated) the new point
                // needs to lie in the same repeated container as the start location
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Live update while dragging: highlighting is re-evaluated, but no TextSelection is stored or
     * announced here.
     */
    void handleTextSelectionMove(CaretPosition start, ContentView endView, int endOffsetMPT)
    {
        if (start == null) return;
        CaretPosition end = getTextSelectionEndPosition(start, endView, endOffsetMPT);
        if (end == null) return;

        SelectionType type = getSelectionType(start.getContentView(), end.getContentView());

        // Moves that start in a table and end outside it are skipped, so the last highlighting
        // stays as it was.
        if(type != SelectionType.TABLE_START_SELECTION){
            setStrategy(type);
            ContainerView topLevelContainerView = ViewFinder.getTopLevelContainerView(end.getContentView());
            String regionName = ViewPropertiesHandler.getName(topLevelContainerView.getParent());
            // The region comes from the end view here, unlike showTextSelection, which uses the
            // caret's container. The direction is computed from the raw start and end.
            mSelectionStrategy.evaluateSelection(
                    start, end, getSelectionDirection(start, end), regionName);
        }
    }

    /**
     * A document-level table selection is always TABLE_SELECTION. Otherwise the type is derived
     * from the views of the two ends. Null means either end cannot be mapped to a caret position.
     */
    SelectionType getSelectionType(TextSelection selection)
    {
        Controller controller = this.getController();
        if (selection.isTableSelection(controller.getDocument())) {
            return SelectionType.TABLE_SELECTION;
        }
        TreePosition start = selection.getStartPosition();
        TreePosition end = selection.getEndPosition();
        CaretPosition startPosition = controller.calculateCaretPosition(
                start, start.isInclusive(), selection.getStartPositionInstance());
        CaretPosition endPosition = controller.calculateCaretPosition(
                end, end.isInclusive(), selection.getEndPositionInstance());

        if(startPosition != null && endPosition != null){
            ContentView startView = startPosition.getContentView();
            ContentView endView = endPosition.getContentView();
            boolean forward = selection.isForwardDirection();
            // The view pair is passed in document order, so a backward selection is classified by
            // its earlier end first.
            return getSelectionType(forward ? startView : endView, forward ? endView : startView);
        }

        return null;
    }

    /**
     * Classifies by which ends lie in tables. Only when both are in tables, in different cells,
     * are the tables and their nesting compared.
     */
    SelectionType getSelectionType(ContentView startView, ContentView endView)
    {
        boolean startInsideTable = ViewFinder.isInsideTable(startView);
        boolean endInsideTable = ViewFinder.isInsideTable(endView);

        if (!startInsideTable) {
            return endInsideTable ? SelectionType.TABLE_END_SELECTION : SelectionType.SIMPLE_SELECTION;
        }
        else if (!endInsideTable) {
            return SelectionType.TABLE_START_SELECTION;
        }
        else {
            // both table affected, check if in same cell
            CellView startCell = ViewFinder.getParentCellView(startView);
            CellView endCell = ViewFinder.getParentCellView(endView);


            if(startCell == endCell) {
                return SelectionType.SIMPLE_SELECTION;
            }
            else{
                TableView startTableView = ViewFinder.getParentTableView(startCell);
                TableView endTableView = ViewFinder.getParentTableView(endCell);

                // Each flag is false when the corresponding cell view is missing.
                boolean endInsideStartCell = startCell != null ?  ViewFinder.isInsideInnerTable(endView, startCell) : false;
                boolean startInsideEndCell = endCell != null ? ViewFinder.isInsideInnerTable(startView, endCell) : false;

                // one of both views inside the table of the other view
                // in this case a table selection can be made only if the endCell/startCell correspondingly
                // is not in the table of the other view

                if(endInsideStartCell && !endTableView.equals(startTableView)){
                    return SelectionType.TABLE_END_SELECTION;
                }
                else if(startInsideEndCell && !startTableView.equals(endTableView)){
                    return SelectionType.TABLE_START_SELECTION;
                }
                else if(startTableView == endTableView) {
                    return SelectionType.TABLE_SELECTION;
                }
                else{          // both cells are not inside the other cell but the smallest common table contains both

                    String startTableViewID = startTableView.getElementId();
                    String endTableViewID = endTableView.getElementId();  // ID of second expected table view

                    // Walks only the end's table outward until its element id equals the start
                    // table's id. Example: start in outer table T1, end in table T2 nested in
                    // another T1 cell: T2 is replaced by T1, the ids match and the result is
                    // TABLE_SELECTION.
                    while(!startTableViewID.equals(endTableViewID)){  // look for cells from the same table
                        endTableView =  ViewFinder.getParentTableView(endTableView.getParent());
                        // Reaching the top without a match ends the loop with
                        // TABLE_START_SELECTION.
                        if(endTableView == null) { //for safety to prevent infinite loop if input corrupted
                            return SelectionType.TABLE_START_SELECTION;
                        }
                        endTableViewID = endTableView.getElementId();
                    }
                    return SelectionType.TABLE_SELECTION;
                }

            }
        }
    }

    /**
     * Checks the direction of a text selection represented by two caret positions.
     * If both positions lie in the same view, their offsets are compared, taking into
     * account whether the view contains right-to-left text. Otherwise the positions of
     * the two views are compared.
     *
     * @param start The start caret position of the selection being made.
     * @param end The end caret position of the selection being made.
     * @return <code>true</code> if the selection should be treated as forward selection
     * and <code>false</code> otherwise.
     */
    boolean getSelectionDirection(CaretPosition start, CaretPosition end)
    {
        // Within one view the offsets decide, and an RTL view inverts the comparison. Example:
        // start 5, end 3, RTL gives dir -2, so the selection is forward. Equal offsets count as
        // forward in both cases.
        ContentView startView = start.getContentView();
        if (startView.equals(end.getContentView())) {
            int dir = end.getOffset() - start.getOffset();
            return startView.isRtl() ? dir <= 0 : dir >= 0;

        }
        return compareViewPositions(startView, end.getContentView());
    }

    /**
     * Compares two views to find out whether the first view is positioned in front of the second view.
     * @param front The view that is expected to be positioned in front of the second view.
     * @param back The view that is expected to be positioned behind the first view.
     * @return {@code true} if the front view is in front of the back view, and
     *         {@code false} if the front view is behind the back view
     */
    boolean compareViewPositions(ParentedView front, ParentedView back){
        // Compares tree order of the two views. The sign is flipped only when both views share the
        // same RTL LineView parent. Equal positions give false.
        ViewTreePosition startPos = new ViewTreePosition(front);
        ViewTreePosition endPos = new ViewTreePosition(back);
        int sgn = 1;
        ParentedView parent = front.getParent();
        if(parent instanceof LineView && parent == back.getParent()){
            if(((LineView) parent).isRtl()){
                sgn = -1;
            }
        }
        if(sgn * endPos.compareTo(startPos) > 0){
            return true;
        }
        return false;
    }

    /**
     * Caches the strategy's selected views on first use. With none, it falls back to the current
     * span's style font, or null without a span.
     */
    Font getSelectionFont()
    {
        if(mSelectedViews.isEmpty()) {
            mSelectedViews = mSelectionStrategy.getSelectedContentViews();
            if (mSelectedViews == null || mSelectedViews.isEmpty()) {
                Controller controller = getController();
                Span span = controller.getCurrentSpan();
                return span == null ? null : Font.createFont(span.getStyle());
            }
        }
        Font first = ViewPropertiesHandler.getOriginalFont(mSelectedViews.get(0));
        int count = mSelectedViews.size();
        if (count == 1) {
            return first;
        }
        // Merges the fonts of all views: the smallest size wins, and a mixed family becomes null.
        // Style bits are ANDed, so only styles present in every view survive. Example: sizes 12,
        // 10, 14 give 10; bold+italic with bold gives bold.
        int size = first.getSize();
        int style = first.getStyle();
        String name = first.getFamily();
        boolean modified = false;
        for (int i = 1; i < count; i++) {
            Font next = ViewPropertiesHandler.getOriginalFont(mSelectedViews.get(i));
            if (next.getSize() != size) {
                size = next.getSize() < size ? next.getSize() : size;
                modified = true;
            }
            if (! next.getFamily().equals(name)) {
                name = null;
                modified = true;
            }
            if (style != next.getStyle()) {
                style &= next.getStyle();
                modified = true;
            }
        }
        // The first font object is returned unchanged when all views agree.
        return modified ? new Font(size, name, style) : first;
    }

    /**
     * Because style bits are ANDed, the result is true only when every selected view carries the
     * style.
     */
    boolean haveSameFontStyle(FontStyle style)
    {
        Font font = getSelectionFont();
        return font.hasStyle(style);
    }

    /**
     * Intersects paragraph properties, then replaces margin and padding with side-by-side common
     * values from setCommonIndents.
     */
    ParStyle getSelectionParStyle()
    {
        List<Par> pars = getSelectedPars();
        ParStyle parStyle = checkStyle(pars, ParStyle.builder().build(), PAR_PROPERTIES);
        setCommonIndents(pars, parStyle);
        return parStyle;
    }

    SpanStyle getSelectionSpanStyle()
    {
        List<Span> spans = getSelectedSpans();
        return checkStyle(spans, SpanStyle.builder().build(), SPAN_PROPERTIES);
    }

    /**
     * Same scheme as paragraphs, over the selected cells or the caret's cell.
     */
    CellStyle getSelectionCellStyle()
    {
        List<Cell> cells = getSelectedCells();
        CellStyle cellStyle = checkStyle(cells, CellStyle.builder().build(), CELL_PROPERTIES);
        setCommonIndents(cells, cellStyle);
        return cellStyle;
    }

    /**
     * The first element seeds the common margins and paddings. If the first has none, that indent
     * stays null for the whole selection. The loop stops early once neither indent has any side
     * left, and both results are written even when null.
     */
    private static void setCommonIndents(List<? extends ContentElement> elements, AbstractStyle style)
    {
        ContentElement firstElement = elements.size() > 0 ? elements.get(0) : null;
        Indents commonMargins = null;
        Indents commonPaddings = null;
        if (firstElement != null) {
            commonMargins = (Indents) firstElement.getStyle().getProperty(BackgroundBorderProperties.MARGIN);
            commonPaddings = (Indents) firstElement.getStyle().getProperty(BackgroundBorderProperties.PADDING);
        }
        if (commonMargins != null || commonPaddings != null) {
            for (ContentElement element : elements) {
                if (commonMargins != null) {
                    Indents margin = (Indents) element.getStyle().getProperty(BackgroundBorderProperties.MARGIN);
                    // Each side survives only if it is equal in all elements. Example: (10,5,10,5)
                    // merged with (10,0,10,5) in left, top, right, bottom order gives
                    // (10,null,10,5).
                    commonMargins = mergeIndents(commonMargins, margin);
                }
                if (commonPaddings != null) {
                    Indents padding = (Indents) element.getStyle().getProperty(BackgroundBorderProperties.PADDING);
                    commonPaddings = mergeIndents(commonPaddings, padding);
                }
                if (indentsAreNull(commonMargins) && indentsAreNull(commonPaddings)) {
                    break;
                }
            }
        }
        style.setProperty(BackgroundBorderProperties.MARGIN, commonMargins);
        style.setProperty(BackgroundBorderProperties.PADDING, commonPaddings);
    }

    /**
     * Returns the common side value when it equals the element's value, else null. Two nulls count
     * as equal.
     */
    private static UnitValue getCommonIndent(Indents common, Indents indents, Function<Indents, UnitValue> getIndent) {
        UnitValue commonUnitValue = getIndent.apply(common);
        return Objects.equals(commonUnitValue, getIndent.apply(indents)) ? commonUnitValue : null;
    }

    /**
     * An element with no indents, or equal indents, leaves the common value unchanged, so it does
     * not narrow the result.
     */
    private static Indents mergeIndents(Indents common, Indents margin) {
        if(common == null || margin == null || common.equals(margin)) {
            return common;
        }
        return new Indents(getCommonIndent(common, margin, Indents::getLeft),
                getCommonIndent(common, margin, Indents::getTop),
                getCommonIndent(common, margin, Indents::getRight),
                getCommonIndent(common, margin, Indents::getBottom));
    }

    /**
     * True for a null Indents or one whose four sides are all null. This is the early-exit test in
     * setCommonIndents.
     */
    private static boolean indentsAreNull(Indents common) {
        return (common == null || common.getLeft() == null && common.getRight() == null && common.getTop() == null && common.getBottom() == null);
    }

    /**
     * Picks the style type from the first selected container only. With no containers, or an
     * unknown type, a fresh empty ContainerStyle is returned.
     */
    AbstractStyle<? extends AbstractContainer> getSelectionContainerStyle()
    {
        List<? extends AbstractContainer> containers = getSelectedContainers();
        AbstractContainer firstContainer = containers.size() > 0 ? containers.get(0) : null;

        if (firstContainer instanceof Container) {
            ContainerStyle containerStyle = checkStyle(containers, ContainerStyle.builder().build(), SECTION_CONTAINER_PROPERTIES);
            return containerStyle;
        } else if (firstContainer instanceof StaticContainer) {
            StaticContainerStyle staticContainerStyle = checkStyle(containers, StaticContainerStyle.builder().build(), SECTION_CONTAINER_PROPERTIES);
            return staticContainerStyle;
        } else if (firstContainer instanceof Note) {
            NoteStyle abstractContainerStyle = checkStyle(containers, NoteStyle.builder().build(), ABSTRACT_CONTAINER_PROPERTIES);
            return abstractContainerStyle;
        } else {
            return ContainerStyle.builder().build();
        }
    }

    /**
     * This method supports the compilation of styles for the selection,
     * e.g. to represent common properties of all selected elements.
     *
     * The returned combined style is not bound to a context, neither are the
     * style of the objects in the list.
     *
     * @param elements   the elements, for which the style should be checked
     * @param initial    The style to be initialized that will be set as result and that will be
     *                   returned afterwards
     * @param properties the properties which has to be checked
     * @param <E>        the type of the provided elements
     * @param <S>        the style type of the elements
     * @return the combined internal style
     */
    private <E extends ContentElement, S extends AbstractStyle<E>> S checkStyle(List<E> elements, S initial,
                                                                                Set<Property> properties)
    {
        // An empty list returns the given initial style unchanged.
        if (elements.isEmpty()) return initial;
        // in case of available elements, check the properties of the elements (intersection)
        S firstStyle = (S) elements.get(0).getStyle();
        // The result starts as a context-free clone of the first element's style, so editing it
        // does not touch the document.
        S selectionStyle = (S) firstStyle.cloneFor(null);

        for (E element : elements) {
            S current = (S) element.getStyle();
            if (selectionStyle.getParentName() != null
                    && !selectionStyle.getParentName().equals(current.getParentName())) {
                // From here on, the initial style takes the values gathered so far and is the
                // result returned.
                initial.copyProperties(selectionStyle);
                selectionStyle = initial; // there are styles of different elements, so reinitialize the style
            }
            // "first" is decided by identity with the first element's style object. A later
            // element sharing that very object also just re-sets its values.
            boolean first = firstStyle == current;
            for (Property property : properties) {
                // ensureExceptionHandler reports whether it pushed a handler. Only then is it
                // popped, which keeps the context registry balanced around each property read.
                boolean added = ContextExceptionCollector.ensureExceptionHandler();
                try {
                    checkProperty(firstStyle, selectionStyle, property, current.getProperty(property), first);
                } finally {
                    if (added) {
                        ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
                    }
                }
            }
        }
        return selectionStyle;
    }

    /**
     * This method checks whether a property is set in all elements with the same value or not.
     *
     * The checks results are found in selectionStyle
     */
    private <T, X extends PropertyGroup> void checkProperty(Style original, Style selection, Property<T, X> property,
                                                            T value, boolean first)
    {
        // The first element's value is copied in. Any later element whose value differs from the
        // first element's clears the property.
        if (first) {
            selection.setProperty(property, value);
        }
        else if (!Utils.nullEqual(value, original.getProperty(property))) {
            // set unit-values to NO_VALUE to avoid expansion of no-unit-property-values by this process
            selection.setProperty(property, property.getType() == UnitValue.class ? UnitValue.NO_VALUE : null);
        }
    }

    /**
     * View-level listeners, notified by the fireTextSelectionView* methods.
     */
    public void addTextSelectionHandlerEventListener(TextSelectionHandlerEventListener l)
    {
        mSelectionHandlerListeners.add(l);
    }

    public void removeTextSelectionHandlerEventListener(TextSelectionHandlerEventListener l)
    {
        mSelectionHandlerListeners.remove(l);
    }

    /**
     * The returned registration removes exactly this listener from the selection listener list.
     */
    public HandlerRegistration addTextSelectionListener(TextSelectionListener l)
    {
        mSelectionListeners.add(l);
        return new HandlerRegistration() {
            @Override
            public void removeHandler() {
                TextSelectionHandler.this.removeTextSelectionListener(l);
            }
        };
    }

    public void removeTextSelectionListener(TextSelectionListener l)
    {
        mSelectionListeners.remove(l);
    }

    /**
     * Called once per stored selection in handleTextSelection, after highlighting.
     */
    private void fireTextSelected(TextSelection selection, Document document)
    {
        for(TextSelectionListener l : mSelectionListeners) {
            l.textSelected(selection, document);
        }
    }

    /**
     * Called from clearTextSelection, so each clear, including a strategy switch, produces one
     * event per listener.
     */
    private void fireTextSelectionRemoved()
    {
        for(TextSelectionListener l : mSelectionListeners) {
            l.textSelectionRemoved();
        }
    }

    /**
     * Forwards a newly highlighted view's info to the view-level listeners.
     */
    void fireTextSelectionViewAdded(ElementSelectionViewInfo selectionInfo)
    {
        for (TextSelectionHandlerEventListener l : mSelectionHandlerListeners) {
            l.textSelectionViewAdded(selectionInfo);
        }
    }

    /**
     * Forwards a changed highlight's info to the view-level listeners.
     */
    void fireTextSelectionViewUpdated(ElementSelectionViewInfo selectionInfo)
    {
        for (TextSelectionHandlerEventListener l : mSelectionHandlerListeners) {
            l.textSelectionViewUpdated(selectionInfo);
        }
    }

    /**
     * Forwards the index of one removed highlight.
     */
    void fireTextSelectionViewRemoved(int index)
    {
        for (TextSelectionHandlerEventListener l : mSelectionHandlerListeners) {
            l.textSelectionViewRemoved(index);
        }
    }

    /**
     * Tells view-level listeners that all highlight views are gone.
     */
    void fireTextSelectionViewsRemoved()
    {
        for (TextSelectionHandlerEventListener l : mSelectionHandlerListeners) {
            l.textSelectionViewsRemoved();
        }
    }

    /**
     * Forwards the index from which highlights were removed. Unlike the no-argument
     * fireTextSelectionRemoved, this goes to the view-level listeners.
     */
    void fireTextSelectionRemoved(int fromIndex)
    {
        for (TextSelectionHandlerEventListener l : mSelectionHandlerListeners) {
            l.textSelectionRemoved(fromIndex);
        }
    }
}
