package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.EndnoteContainer;
import de.dorrevia.mtext.tonic.dom.FootnoteContainer;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.style.proptypes.VerticalOverflow;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.action.SimpleDelayedAction;
import de.dorrevia.mtext.tonic.format.action.reformat.ElementReformat;
import de.dorrevia.mtext.tonic.format.command.line.CommandList;
import de.dorrevia.mtext.tonic.format.command.line.FootnoteBodyCommand;
import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;
import de.dorrevia.mtext.tonic.format.partial.ReformatManager;
import de.dorrevia.mtext.tonic.view.ContainerView;
import de.dorrevia.mtext.tonic.view.ViewFactory;

import java.util.Map;
import java.util.Stack;

/**
 * Main formatter of columns container
 */
public class PartialFormatterContainer extends AbstractPartialFormatterColumnAwareContainer<AbstractContainer> {
    // set when events of elements that are not direct children of the container should be ignored
    private boolean mIgnorableEvents;

    /**
     * Creates a new formatter for the columnar container
     *
     * @param formatter       formatter instance behind the formatter
     * @param parentFormatter the parent formatter
     * @param container       the container the formatter belongs to (or one of its subclasses)
     * @param dimensions      dimensions of the formatter
     */
    public PartialFormatterContainer(TonicFormatter formatter, AbstractPartialFormatter parentFormatter,
                                     AbstractContainer container, DimensionsContainer dimensions,
                                     Map userData, ContainerView containerView)
            throws FormatterException {
        super(formatter, parentFormatter, container, dimensions, userData, containerView);
        // Registers the columns container as processed with the notes manager; finishFormatting
        // clears the flag again. Single-column containers never touch the flag.
        updateColumnsFlagIfNeeded(true);
    }

    @Override
    public DOMVisitorResult visitContainerEnd(AbstractContainer element, DOMVisitorResult currentResult)
            throws DOMVisitorException {
        // End events of nested containers also reach this formatter; they are passed through with
        // the incoming result and cause no spacing or break handling.
        if (element != getElement())
            return currentResult; // inner element finished
        // last space after distance
        handleLastSpacingAfter();
        // The trailing spacing is added before the superclass finishes the container, so it is
        // counted in the container's size.
        DOMVisitorResult result = super.visitContainerEnd(element, currentResult);
        ReformatManager reformatManager = getFormatter().getReformatManager();
        if (reformatManager.isEnabled() && isViewEmpty()) {
            // if no content is part of the layout remove available page break info and perform break
            String gid = ViewFactory.makeViewId(element, getCurrentInstance());
            // Every pending page break stored under this view id triggers one container break on
            // the parent until none is left. An ABORT returns at once and leaves any remaining
            // entries stored.
            while (reformatManager.popPageBreakInfoFor(gid) != null) {
                // set flag for a container break
                Stack<DelayedAction> actions = new Stack<DelayedAction>();
                BreakContainerOptions options = new BreakContainerOptions();
                options.setPartialFormattingContainerBreak();
                if (getParentFormatter().breakContainer(actions,
                        options) == DOMVisitorResult.ABORT)
                    return DOMVisitorResult.ABORT;
            }
        }
        return result;
    }

    @Override
    public DOMVisitorResult visitParStart(Par element, Map userData) throws DOMVisitorException {
        if (!isMyChild(element))
            return DOMVisitorResult.SKIP_CHILDREN;
        return super.visitParStart(element, userData);
    }

    /**
     * Checks if the given content element is a child of the container the formatter
     * is working on. If not, the event processing should be skipped.
     */
    protected boolean isMyChild(ContentElement element) {
        // Until the flag is set, every event is accepted, including those of deeper descendants.
        if (mIgnorableEvents && element.getParentContentElement() != getElement())
            return false;
        return true;
    }

    /**
     * Sets the flag of ignorable events unless the container the formatter works on is an endnote or
     * footnote container.
     */
    protected void setIgnorableEvents() {
        // Once set, the flag is never cleared by this class, so filtering stays on for the rest of
        // this formatter's work.
        if (!mIgnorableEvents) {
            AbstractContainer element = getElement();
            // Events from footnotes, headers and footers must be ignored because a new formatter
            // will be initialized in case of them.
            if (!((element instanceof EndnoteContainer) || (element instanceof FootnoteContainer))) {
                mIgnorableEvents = true;
            }
        }
    }

    @Override
    public DOMVisitorResult visitContainerStart(AbstractContainer element, Map userData) throws DOMVisitorException {
        if (!isMyChild(element))
            return DOMVisitorResult.SKIP_CHILDREN;
        // The check runs before the flag is set, so the event that switches filtering on is itself
        // still processed.
        setIgnorableEvents();
        return super.visitContainerStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitTableStart(Table element, Map userData) throws DOMVisitorException {
        if (!isMyChild(element))
            return DOMVisitorResult.SKIP_CHILDREN;
        // Tables switch filtering on the same way as nested containers.
        setIgnorableEvents();
        return super.visitTableStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitImageStart(Image element, Map userData) throws DOMVisitorException {
        if (!isMyChild(element))
            return DOMVisitorResult.SKIP_CHILDREN;
        return super.visitImageStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitNumberingStart(Numbering element, Map userData) throws DOMVisitorException {
        if (!isMyChild(element))
            return DOMVisitorResult.SKIP_CHILDREN;
        return super.visitNumberingStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitNoteStart(Note element, Map userData) throws DOMVisitorException {
        if (!isMyChild(element))
            return DOMVisitorResult.SKIP_CHILDREN;
        return super.visitNoteStart(element, userData);
    }

    /**
     * Puts last spacing after distance of the last element if the space fits into the page
     */
    private void handleLastSpacingAfter() {
        // The trailing space is clipped to what is left. Example: remaining 10, additional height
        // 4, distance 8 gives 6 free, so only 6 is added. Nothing is added when 0 or less is left.
        int d = mSpacing.getSpaceDistance(getSpaceAfter());
        if (d > 0) {
            int remainingSize = getRemainingSize() - getAdditionalHeight();
            if (remainingSize >= d) {
                addContentSize(d);
            } else {
                if (remainingSize > 0) {
                    addContentSize(remainingSize);
                }
            }
        }
    }

    @Override
    public DOMVisitorResult breakContainer(Stack<DelayedAction> actions, BreakContainerOptions options)
            throws DOMVisitorException {
        // first check if the columns with footnotes must be re-formatted
        if (isColumnsWithFootnotesReformatted(actions, options))
            return DOMVisitorResult.CONTINUE;
        // if this is a forced page break request the page formatter to keep the
        // page in case of empty content
        if (options.isForcedPageBreak()) {
            AbstractPartialFormatter parentFormatter = getParentFormatter();
            // Walks up to the nearest page formatter only. If there is none, the forced break
            // proceeds without the keep flag.
            while (parentFormatter != null) {
                if (parentFormatter instanceof PartialFormatterPage) {
                    // set flags that the page stay even in case of empty layout
                    ((PartialFormatterPage) parentFormatter).setKeepEmptyPage(true);
                    break;
                }
                parentFormatter = parentFormatter.getParentFormatter();
            }
        }
        return super.breakContainer(actions, options);
    }

    /**
     * Checks if the current columnar content has unresolved footnotes.
     * If so, all delayed requests collected so far will be removed and the content from
     * the beginning of the columns container will be formatted again.
     * Additionally the column container state will be reset for a repeated formatting of the
     * available content.
     */
    private boolean isColumnsWithFootnotesReformatted(Stack<DelayedAction> actions, BreakContainerOptions options)
            throws DOMVisitorException {
        // Applies only to multi-column content with a registered footnote, and never while columns
        // are being balanced.
        if (areUnresolvedColumnsWithFootnotes() && !getNotesManager().isColumnsBalancing()) {
            setIgnorableEvents();
            // all delayed created actions until now should be removed because performing them
            // will create incorrect layout
            actions.clear();
            // The reformat items below see the column-reformatting and manual-break settings
            // because the options are changed before they run.
            options.setIsColumnReformatting(true);
            // get the reformatting list that include all the available content
            // back to the start columns container event
            Stack<ElementReformat> reformattingItems = getReformattingInfo();
            options.setManualPageBreak();
            // Items are popped from the top of the stack, and each adds its own actions to the
            // cleared stack.
            while (!reformattingItems.isEmpty()) {
                ElementReformat reformatItem = reformattingItems.pop();
                reformatItem.perform(actions, options);
            }
            includeNumberingActionsIfAvailable(actions);
            // restart the columns container element as a delayed action
            Map breakUserData = getBreakManager().createNamedBreakUserData(options);
            // Pushed after all reformat items, so the container restart sits on top of the action
            // stack.
            actions.push(wrap(new SimpleDelayedAction(getElement(), breakUserData,
                    SimpleDelayedAction.VisitType.START)));
            // store footnote bodies before clearing the footnotes manager
            CommandList<FootnoteBodyCommand> footnotes = getNotesManager().clearAllFootnotes();
            // remove the formatted view and leave the formatter
            removeFormattedViewAndBorderBox();
            popPartialFormatter();
            // format the stored footnote bodies before running the delayed actions
            footnotesPriorFormatting(footnotes);
            getFormatter().runDelayedActions(actions, options);
            // Returning true makes breakContainer report CONTINUE instead of breaking normally.
            return true;
        }
        return false;
    }

    /**
     * Makes a preliminary footnotes body formatting to calculate available space for footnotes area before the columns container as already left
     *
     * @param footnotes the footnotes to format before the columns container is terminated and all resources are cleared
     */
    private void footnotesPriorFormatting(CommandList<FootnoteBodyCommand> footnotes) throws DOMVisitorException {
        for (FootnoteBodyCommand footnoteBodyCommand : footnotes) {
            getNotesManager().resolveFootnoteBody(footnoteBodyCommand, false);
        }
    }

    private boolean areUnresolvedColumnsWithFootnotes() {
        // A single-column container never counts as having unresolved footnotes.
        boolean areMultiColumns = getColumns().getColumnCount() > 1;
        if (areMultiColumns && getNotesManager().isColumnsContainerFootnoteRegistered()) {
            return true;
        }
        return false;
    }

    /**
     * Finishes the formatting and resets the columns processing flag
     */
    @Override
    void finishFormatting() {
        super.finishFormatting();
        updateColumnsFlagIfNeeded(false);
    }

    /**
     * Manages the process flag if a columns container exists.
     * This flag will be used to manage columns processing related to footnotes.
     */
    private void updateColumnsFlagIfNeeded(boolean isColumnsContainerStart) {
        if (getColumns().getColumnCount() > 1) {
            getNotesManager().setColumnsContainerProcessed(isColumnsContainerStart);
        }
    }

    /**
     * Returns the overflow handling to use for this container.
     * In case of no specific entry, the default overflow handling is returned.
     */
    @Override
    protected VerticalOverflow getOverflowHandling() {
        VerticalOverflow prop = getVerticalOverflow();
        // A missing property falls back to DEFAULT.
        VerticalOverflow result = prop == null ? VerticalOverflow.DEFAULT : prop;
        // Between a truncated and an enclosing fixed height container ALWAYS the setting of the inner does apply.
        // Between a enclosing non-truncated and an inner fixed height container
        // the enclosing fixed height container does always have the preference.
        if (isFixedHeight() && result != VerticalOverflow.TRUNCATE) {
            VerticalOverflow parentContainerOverflowHandling = getParentContainerOverflowHandling();
            if (parentContainerOverflowHandling == VerticalOverflow.ERROR ||
                    parentContainerOverflowHandling == VerticalOverflow.TRUNCATE)
                return VerticalOverflow.ERROR;
        }
        return result;
    }

    @Override
    public boolean checkCanBreakContainer(boolean manualBreak, boolean moveCompletely, boolean isLastLine,
                                          boolean pageContentDetected) {
        // A free next column allows the break whatever the arguments are. TRUNCATE overflow also
        // allows it, before the superclass rules are checked.
        if (getColumns().canUseNextColumn())
            return true; // columns can be used always
        // Assumes the break manager of this formatter is a ContainerBreakManager.
        if (((ContainerBreakManager) getBreakManager())
                .getOverflowHandling() == VerticalOverflow.TRUNCATE)
            return true;
        return super.checkCanBreakContainer(manualBreak, moveCompletely, isLastLine, pageContentDetected);
    }
}
