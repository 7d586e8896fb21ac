/*
 * Tracks the editor's current text selection and turns new selections into a rendered selection, a
 * caret move and listener events. Incoming selections arrive as tree positions, view positions or
 * a start caret plus an end view. Each is checked for legality and classified by whether its ends
 * lie in table cells, then handed to a selection strategy that is swapped between a simple and a
 * table variant. The current TextSelection and a cache of selected content views are shared state
 * that clearTextSelection resets together. Queries for selected spans, pars, cells and containers
 * fall back to the caret when nothing is selected, and style queries keep only the property values
 * that all selected elements share.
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
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

/**
 * Relies on getController() from AbstractHandler for the document, the caret, the current span and
 * every conversion between tree positions, caret positions and views.
 */
public class TextSelectionHandler extends AbstractHandler {

    /**
     * Receive view-level notifications through the package-visible fireTextSelectionView* methods
     * and fireTextSelectionRemoved(int) at the end of the class.
     */
    private final List<TextSelectionHandlerEventListener> mSelectionHandlerListeners =
            new ArrayList<>();
    /**
     * Notified with textSelected after handleTextSelection renders a selection, and with
     * textSelectionRemoved whenever clearTextSelection runs.
     */
    private final List<TextSelectionListener> mSelectionListeners = new ArrayList<>();
    /**
     * Starts as a SimpleSelectionStrategy. setStrategy replaces it with the table variant or back
     * again, and clears the current selection each time it actually switches.
     */
    private SelectionStrategy mSelectionStrategy;
    /**
     * A null value means no selection, and isSelected and most queries branch on it. It is
     * assigned by handleTextSelection and setTextSelection and nulled by clearTextSelection,
     * including the clear that a strategy switch triggers.
     */
    private TextSelection mCurrentTextSelection;
    /**
     * Cache of the views the selection covers, used for font lookup. getSelectionFont fills it
     * lazily from the strategy, and it is emptied when a selection is handled or cleared.
     */
    private List<ContentView> mSelectedViews;

    private static final Set<Property> PAR_PROPERTIES = new HashSet<>();
    private static final Set<Property> SPAN_PROPERTIES = new HashSet<>();
    private static final Set<Property> ABSTRACT_CONTAINER_PROPERTIES = new HashSet<>();
    private static final Set<Property> SECTION_CONTAINER_PROPERTIES = new HashSet<>();
    private static final Set<Property> CELL_PROPERTIES = new HashSet<>();

    /**
     * SIMPLE_SELECTION means neither end is in a table, or both are in the same cell.
     * TABLE_SELECTION spans cells of one table or of an enclosing table. TABLE_START_SELECTION
     * starts in a table and ends outside it, and TABLE_END_SELECTION ends in a table it did not
     * start in.
     */
    enum SelectionType { SIMPLE_SELECTION, TABLE_SELECTION, TABLE_START_SELECTION,
            TABLE_END_SELECTION }

    static {
        // MARGIN and PADDING are compared here as whole values, and getSelectionParStyle then
        // overwrites them side by side through setCommonIndents.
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

        // Only language and text colour are compared for spans; the selection's font is resolved
        // from views by getSelectionFont.
        SPAN_PROPERTIES.add(HyphenationSpellcheckingProperties.LANGUAGE);
        SPAN_PROPERTIES.add(TextFontProperties.TEXT_COLOR);

        SECTION_CONTAINER_PROPERTIES.add(ColumnProperties.COLUMNS_DEFINITION);

        // MARGIN and PADDING are refined per side afterwards by setCommonIndents in
        // getSelectionCellStyle.
        CELL_PROPERTIES.add(BackgroundBorderProperties.BACKGROUND_COLOR);
        CELL_PROPERTIES.add(BackgroundBorderProperties.MARGIN);
        CELL_PROPERTIES.add(BackgroundBorderProperties.PADDING);
    }

    /**
     * A new handler has no selection, an empty view cache and the simple strategy.
     */
    TextSelectionHandler(Controller controller) {
        super(controller);
        // todo: use strategy only for textselection higher level than single par
        mSelectionStrategy = new SimpleSelectionStrategy(this);
        mSelectedViews = new ArrayList<>();
    }

    public boolean isSelected() {
        return mCurrentTextSelection != null ;
    }

    /**
     * Delegates to the selection's own table test against the current document, and yields false
     * when nothing is selected.
     */
    boolean isTableSelected() {
        return isSelected()
                ? mCurrentTextSelection.isTableSelection(getController().getDocument()) : false;
    }

    /**
     * True only for a non-table selection; a mere caret gives false.
     */
    boolean isTextSelected() {
        return isSelected() && !isTableSelected();
    }

    /**
     * Requires every selected par to reference a numbering. When the par list is empty, for
     * example with no selection and the caret outside any par, the loop never runs and the result
     * is true.
     */
    boolean isNumberingSelected() {
        // todo: selected placeholder if em-symbol selected ??
        List<Par> pars = getSelectedPars();
        for (Par par : pars) {
            if (par.getNumberingRef() == null)
                return false;
        }
        return true;
    }

    /** @return true, if selected positions points to elements within the same par */
    boolean isSingleParSelection() {
        return isSingleParSelection(mCurrentTextSelection);
    }

    /**
     * A null selection counts as single-par, since it stands for a bare caret. Otherwise both ends
     * are resolved and their nearest Par ancestors compared by identity. An end outside any par
     * gives false, and a table selection is never single-par.
     */
    boolean isSingleParSelection(TextSelection selection) {
        if (selection == null)
            return true;
        Document document = getController().getDocument();
        if (!selection.isTableSelection(document)) {
            Element start = selection.getStartPosition().resolve(document);
            Element end = selection.getEndPosition().resolve(document);
            Par par = ElementFinder.getParentElement(start, Par.class);
            return par != null && par == ElementFinder.getParentElement(end, Par.class);
        }
        return false;
    }

    /**
     * Stores the selection as is: unlike handleTextSelection, this neither validates nor renders,
     * switches no strategy and fires no event.
     */
    void setTextSelection(TextSelection selection) {
        mCurrentTextSelection = selection;
    }

    public TextSelection getTextSelection() {
        return mCurrentTextSelection;
    }

    /** @return true, if text selection points to elements in MTD */
    public static boolean validateTextSelection(TextSelection textSelection, Element dom) {
        // Resolves both ends against dom and treats any RuntimeException from resolution as an
        // invalid selection; a null selection is also invalid.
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

    /** remove text selection, if model-dom does not contain the selection anymore */
    public void validateTextSelection(Element dom) {
        // Resolves both ends of the current selection against dom. If either throws, the selection
        // is cleared, which also fires textSelectionRemoved; with no selection nothing happens.
        if (mCurrentTextSelection != null) {
            try {
                mCurrentTextSelection.getStartPosition().resolve(dom);
                mCurrentTextSelection.getEndPosition().resolve(dom);
            }
            catch (RuntimeException e) {
                clearTextSelection();
            }
        }
    }

    /** @return the selected elements of type {@code elementType} */
    <E extends ContentElement> List<E> getSelectedElements(Class<E> elementType)  {
        // Dispatches on exact Class identity, so a subtype token such as Container.class matches
        // no branch and yields the empty list. Each branch's list is cast unchecked to List<E>.
        if (elementType == Span.class)
            return (List<E>)getSelectedSpans();
        else if (elementType == Par.class)
            return (List<E>)getSelectedPars();
        else if (elementType == AbstractContainer.class)
            return (List<E>)getSelectedContainers();
        else if (elementType == Numbering.class)
            return (List<E>)getSelectedNumbering();
        else if (elementType == AbstractImage.class)
            return (List<E>)getSelectedImage();
        else if (elementType == Cell.class)
            return (List<E>)getSelectedCells();
        else
            return Collections.emptyList();
    }

    /** @return the image element that was selected (@see Controller.objectSelected) */
    List<AbstractImage> getSelectedImage() {
        // Taken from the element at the caret position rather than from the text selection, so a
        // selection that contains an image yields it only when the caret resolves to that image.
        Controller controller = getController();
        Element element = controller.getCaret().getPosition().resolve(controller.getDocument());
        return (element instanceof AbstractImage) ? Collections.singletonList((AbstractImage)element)
                : Collections.emptyList();
    }

    /** @return the numbering element that was selected (@see Controller.objectSelected) */
    List<Numbering> getSelectedNumbering() {
        // Uses the par that holds the current span, independent of the text selection. It yields
        // an empty list when there is no current span or that par references no numbering.
        Span currentSpan = getController().getCurrentSpan();
        if (currentSpan != null) {
            Par par = currentSpan.getParentContentElement();
            Numbering numbering = par.getReferencedNumbering();
            if (numbering != null)
                return Collections.singletonList(numbering);
        }
        return Collections.emptyList();
    }

    /** @return the containers of the selected pars (@see Controller.objectSelected) */
    List<AbstractContainer> getSelectedContainers() {
        // The class of the first par's parent fixes the container type. Pars whose parent has a
        // different class are skipped, and repeated parents are added once through contains. For
        // example, pars in container A, container A and note N give [A].
        List<AbstractContainer> result = new ArrayList<>();
        List<Par> pars = getSelectedPars();
        Class<? extends AbstractContainer> firstItemType = null;
        for (Par par : pars) {
            AbstractContainer parent = par.getParentContentElement();
            if (firstItemType == null)
                firstItemType = parent.getClass();
            if (parent.getClass().equals(firstItemType)  // only same class allowed to select
                    && !result.contains(parent))
                result.add(parent);
        }
        return result;
    }

    /** @return a list with the pars of the current selection.
     * If no current selection is set, the par containing the current caret position is returned. */
    List<Par> getSelectedPars(){
        return getSelectedPars(mCurrentTextSelection);
    }

    List<Par> getSelectedPars(TextSelection selection){
        // With no selection, the caret position is resolved with the flag false. If that throws,
        // the position is rebuilt from what resolving with the flag true returns, and the nearest
        // Par ancestor of the result is returned alone.
        if (selection == null) {
            TreePosition position = getController().getCaretPosition();
            if (position != null) {
                try {
                    position.resolve(getController().getDocument(), false);
                }
                catch (Exception ex) {
                    // treepos is maybe not found on mtd-path - use next innermost element
                    position = new TreePosition(position.resolve(getController().getDocument(), true));
                }
                Par par = ElementFinder.getParentElement(position.resolve(getController().getDocument()), Par.class);
                if (par != null)
                    return Collections.singletonList(par);
            }
            return Collections.emptyList();
        }
        else
            return mSelectionStrategy.getSelectedPars(selection);
    }

    /** @return a list with all spans of the current selection.
     * If no current selection is set, the single span containing the current caret position is returned. */
    public List<Span> getSelectedSpans(){
        return getSelectedSpans(mCurrentTextSelection);
    }

    /** @return a list with all spans of the given {@code textSelection}.
     * If {@code textSelection} is {@code null}, the single span containing the current caret position is returned */
    public List<Span> getSelectedSpans(TextSelection textSelection){
        return getSelectedSpans(textSelection, false);
    }

    /**
     * @return all spans of the current or given {@code textSelection}.
     * In case text selection is {@code null}, the following cases are distinguished:
     * - {@code complete} = {@code true,} an empty list
     * - {@code complete} = {@code false,} the single span containing the current caret position is returned.
     */
    public List<Span> getSelectedSpans(TextSelection textSelection, boolean complete){
        // The complete flag only decides the null-selection case here; with a selection it is
        // passed on to the strategy unchanged.
        if (textSelection == null) {
            if (complete)
                return Collections.emptyList();
            Controller controller = getController();
            Span currentSpan = controller.getCurrentSpan();
            // Without a selection the caret's current span stands in, and an empty list is
            // returned when there is none.
            return currentSpan == null ? Collections.EMPTY_LIST : Collections.singletonList(currentSpan);
        }
        else
            return mSelectionStrategy.getSelectedSpans(textSelection, complete);
    }

    /**
     * @return a list with all cells of the current textSelection
     * In case no table selection exists, the method returns the enclosing cell of the
     * current span, if present (empty list otherwise).
     */
    public List<Cell> getSelectedCells(){
        List<Cell> cells = null;
        Span span = getController().getCurrentSpan();
        // The table test here is made against the current span rather than the document. Cells
        // come from the selection only when it is a table selection; otherwise the single cell
        // around the current span is used, if any.
        if (mCurrentTextSelection != null && mCurrentTextSelection.isTableSelection(span))
            cells = mCurrentTextSelection.getSelectedCells(span);
        else {
            Cell cell = ElementFinder.getParentCell(span);
            if (cell != null)
                return Collections.singletonList(cell);
        }
        return cells == null ? Collections.emptyList() : cells;
    }

    /** @return The speakable content (TEXT-Content)
     *          of the current text selection, or {@code null} if nothing is selected. */
    public String getSpeakableSelectedText() {
        // A table selection is read from the strategy's selected views. A text selection is
        // rebuilt in view coordinates from its anchored end to the caret's view position, since
        // the caret marks the moving end. The text is then resolved paragraph by paragraph below
        // the two ends' closest common parent view. Null results when nothing is selected, the
        // anchor cannot be placed or no views are known.
        if (mCurrentTextSelection != null){
            if (isTableSelected()){
                return new SpeakableContentResolver().resolve(mSelectionStrategy.getSelectedViews());
            }
            else {
                ViewTextSelection viewTextSelection = null;
                ViewTreePosition current = getController().getCaret().getViewPosition();
                // Forward: the start is the anchor and the caret is the end, so the
                // ViewTextSelection runs from start to caret with the direction flag true.
                if (mCurrentTextSelection.isForwardDirection()) {
                    CaretPosition position = getController().calculateCaretPosition(
                            mCurrentTextSelection.getStartPosition(), mCurrentTextSelection.getStartPosition().isInclusive(),
                            mCurrentTextSelection.getStartPositionInstance());
                    if (position != null)
                        viewTextSelection = new ViewTextSelection(new ViewTreePosition(position.getContentView(), position.getOffset()), current, true);
                } else {
                    // Backward: the caret is the start and the stored end is the anchor, so the
                    // ViewTextSelection runs from caret to end with the flag false.
                    CaretPosition position = getController().calculateCaretPosition(
                            mCurrentTextSelection.getEndPosition(), mCurrentTextSelection.getEndPosition().isInclusive(),
                            mCurrentTextSelection.getEndPositionInstance());
                    if (position != null)
                        viewTextSelection = new ViewTextSelection(current, new ViewTreePosition(position.getContentView(), position.getOffset()), false);
                }
                // The common parent is resolved relative to the first selected view, taken from the
                // cache or, if the cache is empty, from the strategy.
                List<ContentView> views = mSelectedViews.isEmpty()
                        ? mSelectionStrategy.getSelectedContentViews() : mSelectedViews;
                if (viewTextSelection != null && views != null && !views.isEmpty()){
                    // The common parent is found as a relative ViewTreePosition and resolved from
                    // the first selected view, which is why an empty view list skips resolution.
                    ParentedView common = ViewTreePosition.getClosestCommonParent(viewTextSelection.getStartPosition(), viewTextSelection.getEndPosition()).resolve(views.get(0));
                    return new ParagraphAwareViewTextSelectionTextResolver().resolve(viewTextSelection, common);
                }
            }
        }
        return null;
    }

    /**
     * @return in case of table selection the current caret position,
     *  otherwise start position of selection.<br>
     *  If specified (not null) deletion result is returned.
     */
    TreePosition getPositionAfterSelectionDeletion(TreePosition fromOperation) {
        // todo: replace as soon as feasible (undoable model?)
        if (isTableSelected()){
            // With a table selection the caret position is returned. Otherwise, when fromOperation
            // is null, the start of mCurrentTextSelection is returned, so a selection must be
            // present in that case.
            return getController().getCaret().getPosition();
        }
        else
            return fromOperation == null ? mCurrentTextSelection.getStartPosition() : fromOperation;
    }

    /**
     * Strategies are told apart by their name() strings. SIMPLE_SELECTION and TABLE_END_SELECTION
     * need the simple strategy, and the other two types need the table strategy. A switch first
     * clears the selection through the old strategy; if the right strategy is already in place,
     * the current selection stays untouched.
     */
    private void setStrategy(SelectionType type) {
        if (type == SelectionType.SIMPLE_SELECTION
            || type == SelectionType.TABLE_END_SELECTION){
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
     * Fields are reset before the strategy removes its rendering and before listeners are told, so
     * listener callbacks already see isSelected() as false.
     */
    void clearTextSelection() {
        mCurrentTextSelection = null;
        mSelectedViews.clear();
        mSelectionStrategy.removeSelection();

        fireTextSelectionRemoved();

    }

    /** evaluate current text selection given by {@code selection}.
     * The selection will be rendered and the caret-position is set to
     * the end or start of selection depending on {@code selection.isForwardDirection()}.
     * @param caretPosition if specified, caret is placed at given position, otherwise
     * at end or start of selection depending on {@code selection.isForwardDirection()}
     */
    private void showTextSelection(TextSelection selection, CaretPosition caretPosition) {
        // When the caret sits in a repeated view (index above 0) and both ends share one part
        // instance, both ends are placed in that repeated occurrence; otherwise each end uses its
        // own instance. The strategy always gets the earlier end first, plus the direction and the
        // region name of the caret's top-level container. If either end cannot be placed, nothing
        // is rendered and the caret stays where it is.
        Controller controller = getController();
        int repeatedViewIndex = controller.getCaret().getRepeatedViewIndex();
        TreePosition startPosition = selection.getStartPosition();
        TreePosition endPosition = selection.getEndPosition();
        CaretPosition start;
        CaretPosition end;
        if (repeatedViewIndex > 0 && selection.getStartPositionInstance() == selection.getEndPositionInstance()) {
            start = controller.calculateCaretPosition(startPosition, startPosition.isInclusive(), repeatedViewIndex);
            end = controller.calculateCaretPosition(endPosition, endPosition.isInclusive(), repeatedViewIndex);
        } else {
            start = controller.calculateCaretPosition(startPosition, startPosition.isInclusive(), selection.getStartPositionInstance());
            end = controller.calculateCaretPosition(endPosition, endPosition.isInclusive(), selection.getEndPositionInstance());
        }

        //caret and repeatedViewId are also valid for continuation-lines
        boolean forward = selection.isForwardDirection();
        // Without an explicit caret position, the caret goes to the moving end: end when forward,
        // start when backward.
        caretPosition = caretPosition == null ? (forward ? end : start) : caretPosition;

        if (start != null && end != null) {
            ContainerView topLevelContainerView = ViewFinder.getTopLevelContainerView(caretPosition.getContentView());
            String regionName = ViewPropertiesHandler.getName(topLevelContainerView.getParent());
            mSelectionStrategy.evaluateSelection(forward ? start : end, forward ? end : start, forward, regionName);
            // A table selection has been given the table strategy by setStrategy in
            // handleTextSelection, which is what makes the cast valid. The selection's cells are
            // replaced by the strategy's cell list after evaluation.
            if (selection.isTableSelection(controller.getDocument())){
                // update table selection based on merged cells if spans selection spans any
                selection.setSelectedCells(((TableSelectionStrategy)mSelectionStrategy).getSelectedCells());
            }
            controller.getCaret().resetInitialOffset();
            // make sure caret stays, when inserting through keyboard
            caretPosition.setForceEditorFocus(true);
            // The caret is set only after the selection has been evaluated and its initial offset
            // reset.
            controller.setCaretPosition(caretPosition, true);
        }
    }

    /** handle text selection given by {@code selection}.
     * The selection will be rendered and the caret-position is set to
     * the end or start of selection depending on its direction.<br>
     * If {@code selection.getStartPosition()) == selection.getEndPosition())},
     * only caret positioning is performed.
     */
    public void handleTextSelection(TextSelection selection) {
        // Caret placement follows showTextSelection, since no explicit caret position is given.
        handleTextSelection(selection, null);
    }

    /**
     * handle text selection given by {@code selection}.
     * @param caretPosition if specified, caret is placed at given position, otherwise at end
     * of selection (@see #showTextSelection)
     */
    void handleTextSelection(TextSelection selection, CaretPosition caretPosition) {

        // An unresolvable selection is ignored and the current one is kept. A collapsed selection
        // (same position, same instance, not a table selection) or one whose type cannot be
        // determined clears the selection and only moves the caret. Otherwise the strategy is
        // chosen, the selection stored, rendered and announced, in that order.
        Controller controller = getController();
        if (!validateTextSelection(selection, controller.getRoot()))
            return;
        mSelectedViews.clear();
        SelectionType type = getSelectionType(selection);
        if ((selection.getStartPosition().equals(selection.getEndPosition())
                && selection.getStartPositionInstance() == selection.getEndPositionInstance()
                && !selection.isTableSelection(controller.getDocument()))
            || type == null) {
            // todo: z.b. nach drag&drop auf sich selbst - vereinheitlichen
            clearTextSelection();
            if (caretPosition == null)
                controller.setCaretPosition(selection.getStartPosition(), false);
            else
                controller.setCaretPosition(caretPosition, false);
            return;
        }
        // The ends' views lie in different cells of one table although the selection itself is not
        // a table selection, so it is replaced by a cell selection of the start's cell. The third
        // argument is true and both instances are set to the start's instance.
        if (type == SelectionType.TABLE_SELECTION && !selection.isTableSelection(controller.getDocument())) {
            // paste partial table into empty cell replacing the contents as a table selection
            Cell cell = ElementFinder.getParentCell(selection.getStartPosition().resolve(controller.getDocument()));
            // cell-selection requires start- and endpositionInstance
            AbstractPartInstance instance = selection.getStartPositionInstance();
            selection = new TextSelection(new TreePosition(cell), new TreePosition(cell),
                    true, instance, instance);
        }
        // setStrategy must run before the assignment below, because a strategy switch calls
        // clearTextSelection, which would null a selection stored earlier.
        setStrategy(type);
        mCurrentTextSelection = selection;
        showTextSelection(selection, caretPosition);

        fireTextSelected(selection, controller.getDocument());

    }

    /**
     * handle text selection given by initial {@code start}-CaretPosition and {@code endView} with offset
     * {@code endOffsetMPT}, representing the end point of the selection.
     */
    void handleTextSelection(CaretPosition start, ContentView endView, int endOffsetMPT) {
        // Used for pointer-driven selection. A null start or an end that cannot be placed is
        // ignored, and an end at the same text position clears the selection and moves the caret
        // there. An illegal pair is dropped silently, and a legal one goes to the strategy without
        // being stored in mCurrentTextSelection here.
        if (start == null)
            return;
        CaretPosition end = getTextSelectionEndPosition(start, endView, endOffsetMPT);
        if (end == null)
            return;
        if (CaretPosition.equalTextPosition(start, end)) {
            clearTextSelection();
            getController().setCaretPosition(end, false);
        }
        else if (isLegalSelection(start, end)) {
            setStrategy(getSelectionType(start.getContentView(), end.getContentView()));
            mSelectionStrategy.handleSelection(start, end);
        }
    }

    /**
     * An end on a hyphen view is moved to the next view, with Integer.MAX_VALUE passed as the
     * offset. An end inside an inline-field label other than the start's label is moved onto the
     * first InlineFieldView below that label container's parent, built with 1 and the view's
     * width. Everything else goes through the controller's caret calculation.
     */
    private CaretPosition getTextSelectionEndPosition(CaretPosition start, ContentView view, int offsetMPT) {
        if (view.isHyphenView()) {
            view = ViewFinder.findNextView(view, false);
            offsetMPT =Integer.MAX_VALUE;
        }
        // inline field label not selectable
        ParentedView labelContainer = ViewFinder.getLabelContainer(view);
        if (labelContainer != null
                && labelContainer != ViewFinder.getLabelContainer(start.getContentView())) {
            view = ViewFinder.findFirstView(labelContainer.getParent(), InlineFieldView.class, VisitorTarget.BOTH, false);
            return new CaretPosition(view, 1, view.getWidth());
        }
        return getController().calculateCaretPosition( view, offsetMPT);
    }

    /**
     * Both ends are converted to caret positions. The type and the strategy call always take the
     * ends in document order, so a backward selection passes end before start.
     */
    void handleTextSelection(ViewTextSelection selection) {
        Controller controller = getController();
        CaretPosition start = controller.calculateCaretPosition( selection.getStartPosition());
        CaretPosition end = controller.calculateCaretPosition( selection.getEndPosition());
        if (isLegalSelection(start, end)) {

            if (selection.isForward()) {
                setStrategy(getSelectionType(start.getContentView(), end.getContentView()));
                mSelectionStrategy.handleSelection(start, end);
            }
            else {
                setStrategy(getSelectionType(end.getContentView(), start.getContentView()));
                mSelectionStrategy.handleSelection(end, start);
            }
        }
    }

    /**
     * Continue selection-end up/down/left/right according to caret-position {@code next}.
     */
    void continueInTextSelection(CaretPosition next) {
        // Requires a current selection. The anchor is the fixed end: start when forward, end when
        // backward. When both ends share a part instance, the anchor is placed in the caret's
        // repeated view; otherwise it uses its own instance. If the pair is legal, the caret's
        // repeated view index follows the next view before the strategy extends the selection.
        Controller controller = getController();
        TreePosition initial = mCurrentTextSelection.isForwardDirection() ? mCurrentTextSelection.getStartPosition() : mCurrentTextSelection.getEndPosition();
        // startPosition could have changed due to text selection on the other direction
        CaretPosition start;
        if (mCurrentTextSelection.getStartPositionInstance() == mCurrentTextSelection.getEndPositionInstance()){
            start = controller.calculateCaretPosition( initial, initial.isInclusive(), controller.getCaret().getRepeatedViewIndex());
        } else {
            AbstractPartInstance instance = mCurrentTextSelection.isForwardDirection() ?
                    mCurrentTextSelection.getStartPositionInstance() :
                    mCurrentTextSelection.getEndPositionInstance();
            start = controller.calculateCaretPosition( initial, initial.isInclusive(), instance);
        }
        if (isLegalSelection(start, next)) {
            TreePosition nextPosition = controller.calculateTreePosition( next);
            controller.getCaret().setRepeatedViewIndex(controller.getContentViewIndex(next.getContentView()));
            if (mCurrentTextSelection.isTableSelection(controller.getDocument())) {
                // start may have changed meanwhile
                initial = controller.calculateTreePosition( start);
            }
            setStrategy(getSelectionType(start.getContentView(), next.getContentView()));
            mSelectionStrategy.continueInSelection(initial, start, nextPosition, next);
        }
    }

    /** @return {@code true}, if both positions belong to the same inline-field label
     * and to the same region or repeated container. */
    private boolean isLegalSelection(CaretPosition start, CaretPosition next) {
        // Three checks apply: both ends must share the same inline-field label container, or both
        // have none. If either top-level container is repeated, both must be that same container.
        // Otherwise the regions above the top-level containers must have equal names, compared
        // through Utils.nullEqual. A null caret on either side is illegal.
        if (start != null && next != null) {
            ParentedView startLabelContainer = ViewFinder.getLabelContainer(start.getContentView());
            ParentedView endLabelContainer = ViewFinder.getLabelContainer(next.getContentView());
            if (startLabelContainer != endLabelContainer) {
                return false;
            }

            // selection across sections or continuation-lines not allowed
            ContainerView startContainer = ViewFinder.getTopLevelContainerView(start.getContentView());
            ContainerView endContainer = ViewFinder.getTopLevelContainerView(next.getContentView());

            if (ViewPropertiesHandler.isRepeatedContainer(startContainer) ||
                    ViewPropertiesHandler.isRepeatedContainer(endContainer))
                return startContainer == endContainer;  // caution: shallow equality check

            ParentedView startRegionView = startContainer.getParent();
            ParentedView endRegionView = endContainer.getParent();
            String startRegionName = ViewPropertiesHandler.getName(startRegionView);
            String endRegionName = ViewPropertiesHandler.getName(endRegionView);
            if (!Utils.nullEqual( startRegionName, endRegionName)) {
                return false;
            }
            return true;
        }
        return false;
    }

    /** evaluate selection given by initial caretPosition {@code start} and current
     * caretPosition with {@code endView} and offset {@code endOffsetMPT}.
     */
    void handleTextSelectionMove(CaretPosition start, ContentView endView, int endOffsetMPT) {
        // Updates the selection while dragging. The ends are passed unordered together with a
        // computed direction, and the region name is taken from the end's top-level container. A
        // TABLE_START_SELECTION (start in a table, end outside it) leaves the shown selection and
        // the strategy unchanged.
        if (start == null)
            return;
        CaretPosition end = getTextSelectionEndPosition(start, endView, endOffsetMPT);
        if (end == null)
            return;

        SelectionType type = getSelectionType(start.getContentView(), end.getContentView());
        if (type != SelectionType.TABLE_START_SELECTION) {
            setStrategy(type);
            ContainerView topLevelContainerView = ViewFinder.getTopLevelContainerView(end.getContentView());
            String regionName = ViewPropertiesHandler.getName(topLevelContainerView.getParent());
            mSelectionStrategy.evaluateSelection(start, end,
                    getSelectionDirection(start, end), regionName);
        }
    }

    /**
     * A selection that is already a table selection short-circuits. Otherwise both ends are placed
     * as caret positions with their own instances and classified by their views in document order.
     * Null is returned when either end cannot be placed, which handleTextSelection treats like a
     * collapsed selection.
     */
    SelectionType getSelectionType(TextSelection selection) {
        Controller controller = getController();

        if (selection.isTableSelection(controller.getDocument()))
            return SelectionType.TABLE_SELECTION;

        // determine the views the selection positions are backed by
        TreePosition start = selection.getStartPosition();
        TreePosition end = selection.getEndPosition();
        CaretPosition startPosition = controller.calculateCaretPosition( start, start.isInclusive(), selection.getStartPositionInstance());
        CaretPosition endPosition = controller.calculateCaretPosition( end, end.isInclusive(), selection.getEndPositionInstance());

        if (startPosition != null && endPosition != null) {
            ContentView startView = startPosition.getContentView();
            ContentView endView = endPosition.getContentView();

            boolean forward = selection.isForwardDirection();
            return getSelectionType(forward ? startView : endView, forward ? endView : startView);
        }
        return null;
    }

    /**
     * Example: start in a cell of table T1 and end in a table nested in that same cell gives
     * TABLE_END_SELECTION, and swapping the ends gives TABLE_START_SELECTION. Two different cells
     * of T1 give TABLE_SELECTION. With an end in a table nested in another T1 cell, the outward
     * walk reaches T1 and gives TABLE_SELECTION, while two sibling tables give
     * TABLE_START_SELECTION.
     */
    SelectionType getSelectionType(ContentView startView, ContentView endView) {

        boolean startInsideTable = ViewFinder.isInsideTable(startView);
        boolean endInsideTable = ViewFinder.isInsideTable(endView);

        if (!startInsideTable)
            return endInsideTable ? SelectionType.TABLE_END_SELECTION : SelectionType.SIMPLE_SELECTION;
        
        if (!endInsideTable)
            return SelectionType.TABLE_START_SELECTION;

        CellView startCell = ViewFinder.getParentCellView(startView);
        CellView endCell = ViewFinder.getParentCellView(endView);

        // Both ends in one cell are treated like plain text, so the simple strategy handles them.
        if (startCell == endCell)
            return SelectionType.SIMPLE_SELECTION;

        // avoid cross-table selection
        TableView startTableView = ViewFinder.getParentTableView(startCell);
        TableView endTableView = ViewFinder.getParentTableView(endCell);

        boolean endInsideStartCell = startCell != null ?
                ViewFinder.isInsideInnerTable(endView, startCell) : false;
        boolean startInsideEndCell = endCell != null ?
                ViewFinder.isInsideInnerTable(startView, endCell) : false;
        
        // The end sits in a table nested inside the start cell, so the selection is treated as
        // ending in a table entered from outside.
        if (endInsideStartCell && !endTableView.equals(startTableView))
            return SelectionType.TABLE_END_SELECTION;

        if (startInsideEndCell && !startTableView.equals(endTableView))
            return SelectionType.TABLE_START_SELECTION;

        // start == end will be true for start-selection when selection reaches table-end
        // thus inither cell or first outer cell that is not parent of startCell
        if (startTableView == endTableView)
            return SelectionType.TABLE_SELECTION;
        
        // get outer table of table-end
        String startTableViewID = startTableView.getElementId();
        String endTableViewID = endTableView.getElementId();
        // Walks outward from the end's table through its enclosing tables, comparing element ids
        // with the start's table until they match or no table remains.
        while(!startTableViewID.equals(endTableViewID)) {
            endTableView = ViewFinder.getParentTableView(endTableView.getParent());
            if (endTableView == null)
                return SelectionType.TABLE_START_SELECTION;
            endTableViewID = endTableView.getElementId();
        }
        return SelectionType.TABLE_SELECTION; // or to respect inner tables TABLE_OUTER_TABLE_SELECTION ?
    }

    /** @return forward direction of selection given by
     * {@code start} and {@code end} caret positions */
    boolean getSelectionDirection(CaretPosition start, CaretPosition end) {
        // Within one view, left-to-right text is forward when the end offset is not below the
        // start, and right-to-left text is forward when it is not above. Example: start 3, end 7
        // gives dir 4, which is forward in LTR and backward in RTL; equal offsets count as forward
        // in both. Different views fall back to tree order.
        ContentView startView = start.getContentView();
        // quick check for common cases
        if (startView.equals(end.getContentView())){
            int dir = end.getOffset() - start.getOffset();
            return startView.isRtl() ? dir <= 0 : dir >= 0;
        }
        return compareViewPositions(startView, end.getContentView());
    }

    /**
     * Returns true when second comes after first in view-tree order. When both views share one RTL
     * LineView the comparison is negated. For instance, a later view on the same RTL line gives
     * compareTo above 0, times -1, so false.
     */
    boolean compareViewPositions(ParentedView first, ParentedView second) {
        ViewTreePosition startPos = new ViewTreePosition(first);
        ViewTreePosition endPos = new ViewTreePosition(second);

        // reverse the order for views within the same rtl line
        int sgn = 1;
        ParentedView parent = first.getParent();
        if (parent instanceof LineView &&
                parent == second.getParent()) {
           if (((LineView)parent).isRtl())
               sgn = -1;
        }
        return sgn*endPos.compareTo(startPos) > 0;
    }

    /**
     * Fills the view cache from the strategy on first use. With no views, it falls back to the
     * current span's style font, or null when there is no span. Across several views the result
     * keeps the smallest size, drops the family to null if any family differs, and keeps only
     * style bits that every font has. A new Font is built only when something differed.
     */
    Font getSelectionFont() {
        if (mSelectedViews.isEmpty()) {
            // caution! If selection is in target state, text-selection has been partially deleted
            // including view reference!
            mSelectedViews = mSelectionStrategy.getSelectedContentViews();
            if (mSelectedViews == null || mSelectedViews.isEmpty()) {
                // no valid text selection, use current spans font
                Controller controller = getController();
                Span span = controller.getCurrentSpan();
                // todo what if no span available ???
                return span == null ? null : Font.createFont(span.getStyle());

            }
        }
        // todo? performance concerns
        Font first = ViewPropertiesHandler.getOriginalFont(mSelectedViews.get(0));
        int count = mSelectedViews.size();
        if (count == 1)
            return first;
        int size = first.getSize();
        int style = first.getStyle();
        String name = first.getFamily();
        boolean modified = false;
        for (int i = 1; i < count; i++) {
            Font next = ViewPropertiesHandler.getOriginalFont(mSelectedViews.get(i));
            if (next.getSize() != size) {
                // Example: sizes 12, 10 and 14 leave size at 10.
                size = (next.getSize() < size) ? next.getSize() : size;
                modified = true;
            }
            if (!next.getFamily().equals(name)) {
                name = null;
                modified = true;
            }
            // if style is different, combine as comb. means
            // e.g. bold-regular-italic returns regular, bold-regular returns regular
            if (style != next.getStyle()) {
                style &= next.getStyle();
                modified = true;
            }
        }
        return modified ? new Font(size, name, style) : first;
    }

    /**
     * @return if selected font is in given {@code fontStyle}
     */
    boolean haveSameFontStyle(FontStyle style) {
        // Works on the merged font, whose style bits are the intersection across the selected
        // views, so a style counts only when every selected view has it.
        Font font = getSelectionFont();
        return font.hasStyle(style);
    }

    ParStyle getSelectionParStyle() {
        List<Par> pars = getSelectedPars();
        ParStyle parStyle = checkStyle(pars, ParStyle.builder().build(), PAR_PROPERTIES);
        setCommonIndents(pars, parStyle);
        return parStyle;
    }

    /**
     * The spans come from the current selection, or the current span when nothing is selected.
     */
    SpanStyle getSelectionSpanStyle() {
        List<Span> spans = getSelectedSpans();
        return checkStyle(spans, SpanStyle.builder().build(), SPAN_PROPERTIES);
    }

    /**
     * Built the same way as the par style, with the cell property set.
     */
    CellStyle getSelectionCellStyle() {
        List<Cell> cells = getSelectedCells();
        CellStyle cellStyle = checkStyle(cells, CellStyle.builder().build(), CELL_PROPERTIES);
        setCommonIndents(cells, cellStyle);
        return cellStyle;
    }

    /**
     * Starts from the first element's margin and padding. A null there stays null for all
     * elements, and an element with a null value does not narrow the common one. Each side
     * survives only if equal everywhere, and the loop stops once both results have no sides left.
     * Example: left/top/right/bottom margins (10,5,10,5) and (10,5,0,5) give (10,5,null,5). Both
     * values are always written, even when null.
     */
    private static void setCommonIndents(List<? extends ContentElement> elements, AbstractStyle style) {
        ContentElement firstElement = elements.size() > 0 ? elements.get(0) : null;

        Indents commonMargins = null;
        Indents commonPaddings = null;
        if (firstElement != null) {
            commonMargins = (Indents) firstElement.getStyle().getProperty(BackgroundBorderProperties.MARGIN);
            commonPaddings = (Indents) firstElement.getStyle().getProperty(BackgroundBorderProperties.PADDING);
        }

        // Determine common margin and padding.
        if (commonMargins != null || commonPaddings != null) {
            for (ContentElement element : elements) {
                if (commonMargins != null) {
                    Indents margin = (Indents) element.getStyle().getProperty(BackgroundBorderProperties.MARGIN);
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

        // Overwrite the margin and padding, if values of all elements are the same.
        style.setProperty(BackgroundBorderProperties.MARGIN, commonMargins);
        style.setProperty(BackgroundBorderProperties.PADDING, commonPaddings);
    }

    private static UnitValue getCommonIndent(Indents common, Indents indents, Function<Indents, UnitValue> getIndent) {
        UnitValue commonUnitValue = getIndent.apply(common);
        // Objects.equals makes two null sides equal, so a side absent on both elements stays
        // absent rather than being treated as a conflict.
        return Objects.equals(commonUnitValue, getIndent.apply(indents)) ? commonUnitValue : null;
    }

    private static Indents mergeIndents(Indents common, Indents margin) {
        // Unchanged when either side is null or both are equal; otherwise a new Indents keeps only
        // the sides that agree.
        if (common != null && margin != null && !common.equals(margin)) {
            common =  new Indents(getCommonIndent(common, margin, Indents::getLeft),
                                  getCommonIndent(common, margin, Indents::getTop),
                                  getCommonIndent(common, margin, Indents::getRight),
                                  getCommonIndent(common, margin, Indents::getBottom));
        }
        return common;
    }

    /**
     * True for a null Indents or one with all four sides null, which lets setCommonIndents stop
     * early.
     */
    private static boolean indentsAreNull(Indents common) {
        return common == null ||
               (common.getLeft() == null &&
               common.getRight() == null &&
               common.getTop() == null &&
               common.getBottom() == null);
    }

    /**
     * The first container's class picks the style kind and property set, and Note uses
     * ABSTRACT_CONTAINER_PROPERTIES. With no containers, or a container of another kind, a freshly
     * built empty ContainerStyle is returned.
     */
    AbstractStyle<? extends AbstractContainer> getSelectionContainerStyle() {
        List<? extends AbstractContainer> containers = getSelectedContainers();
        AbstractContainer firstContainer = containers.size() > 0 ? containers.get(0) : null;

        if (firstContainer instanceof Container)
            return checkStyle(containers, (AbstractStyle) (ContainerStyle) ContainerStyle.builder().build(),
                    SECTION_CONTAINER_PROPERTIES);
        else if (firstContainer instanceof StaticContainer)
            return checkStyle(containers, (AbstractStyle) (StaticContainerStyle) StaticContainerStyle.builder().build(),
                    SECTION_CONTAINER_PROPERTIES);
        else if (firstContainer instanceof Note)
            return checkStyle(containers, (AbstractStyle) (NoteStyle) NoteStyle.builder().build(),
                    ABSTRACT_CONTAINER_PROPERTIES);
        else
            return (ContainerStyle) ContainerStyle.builder().build();
    }

    /**
     * An empty list returns initial untouched. Otherwise work starts on a clone of the first
     * style. When an element's parent style name differs from the working style's,
     * initial.copyProperties(selectionStyle) is called and initial becomes the working style. The
     * first style is identified by reference, so elements sharing that style object also count as
     * first. Each check runs with a context exception handler ensured and pops it afterwards only
     * if this call pushed it.
     */
    private <E extends ContentElement, S extends AbstractStyle<E> > S checkStyle(
            List<E> elements, S initial, Set<Property> properties) {
        if (elements.isEmpty())
            return initial;

        // cannot handle style information if elements have different parental styles
        S firstStyle = (S) elements.get(0).getStyle();
        S selectionStyle = (S) firstStyle.cloneFor(null);
        for (E element : elements) {
            S current = (S) element.getStyle();
            if (selectionStyle.getParentName() != null
                    && !selectionStyle.getParentName().equals(current.getParentName())) {
                initial.copyProperties(selectionStyle);
                selectionStyle = initial;
            }
            boolean first = firstStyle == current;
            for (Property property : properties) {
                boolean added = ContextExceptionCollector.ensureExceptionHandler();
                try {
                    checkProperty(firstStyle, selectionStyle, property, current.getProperty(property), first);
                }
                finally {
                    if (added)
                        ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
                }
            }
        }
        return selectionStyle;
    }

    /**
     * The first element's value is taken as is. A later element whose value differs from the first
     * element's clears the property: UnitValue properties get UnitValue.NO_VALUE, all others null.
     * Since comparison is always against the first style, a cleared property stays cleared even if
     * later elements match the first again.
     */
    private <T, X extends PropertyGroup> void checkProperty(
            Style original, Style selection, Property <T, X> property, T v, boolean first) {
        if (first)
            selection.setProperty( property, v);
        else if (!Utils.nullEqual(v, original.getProperty( property)))
            selection.setProperty( property, property.getType() == UnitValue.class ? UnitValue.NO_VALUE : null);
    }

    /**
     * Backed by an ArrayList, so the same listener can be added twice and each remove drops one
     * occurrence.
     */
    public void addTextSelectionHandlerEventListener(TextSelectionHandlerEventListener l) {
        mSelectionHandlerListeners.add(l);
    }

    public void removeTextSelectionHandlerEventListener(TextSelectionHandlerEventListener l) {
        mSelectionHandlerListeners.remove(l);
    }
    /**
     * The returned registration removes the same listener instance through
     * removeTextSelectionListener.
     */
    public HandlerRegistration addTextSelectionListener(TextSelectionListener l) {
        mSelectionListeners.add(l);
        return new HandlerRegistration(){
            @Override
            public void removeHandler() {
                removeTextSelectionListener(l);
            }
        };
    }

    public void removeTextSelectionListener(TextSelectionListener l) {
        mSelectionListeners.remove(l);
    }

    /**
     * Listeners are called in registration order; adding or removing listeners from inside a
     * callback would make the for-each loop throw ConcurrentModificationException.
     */
    private void fireTextSelected(TextSelection selection, Document document) {
        for (TextSelectionListener l : mSelectionListeners) {
            l.textSelected(selection, document);
        }
    }
    /**
     * Called only from clearTextSelection, after the selection state has been reset.
     */
    private void fireTextSelectionRemoved() {
        for (TextSelectionListener l : mSelectionListeners) {
            l.textSelectionRemoved();
        }
    }

    /**
     * View-level events go to mSelectionHandlerListeners, not to the TextSelectionListeners used
     * by the two fire methods above.
     */
    void fireTextSelectionViewAdded(ElementSelectionViewInfo selectionInfo) {
        for (TextSelectionHandlerEventListener l : mSelectionHandlerListeners) {
            l.textSelectionViewAdded(selectionInfo);
        }
    }

    void fireTextSelectionViewUpdated(ElementSelectionViewInfo selectionInfo) {
        for (TextSelectionHandlerEventListener l : mSelectionHandlerListeners) {
            l.textSelectionViewUpdated(selectionInfo);
        }
    }
    /**
     * Passes an index on to the listeners rather than a view info object.
     */
    void fireTextSelectionViewRemoved(int index) {
        for (TextSelectionHandlerEventListener l : mSelectionHandlerListeners) {
            l.textSelectionViewRemoved(index);
        }
    }

    void fireTextSelectionViewsRemoved() {
        for (TextSelectionHandlerEventListener l : mSelectionHandlerListeners) {
            l.textSelectionViewsRemoved();
        }
    }

    /**
     * Unlike the no-argument fireTextSelectionRemoved, this overload notifies the handler-event
     * listeners and passes them a start index.
     */
    void fireTextSelectionRemoved(int fromIndex) {
        for (TextSelectionHandlerEventListener l : mSelectionHandlerListeners) {
            l.textSelectionRemoved(fromIndex);
        }
    }
}
