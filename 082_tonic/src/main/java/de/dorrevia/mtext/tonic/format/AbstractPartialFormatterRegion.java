/*
 * Formats a page region. The region takes its breaking width and height from its view's size. Each
 * visited container start appends a container view at the region's current position, picks a
 * formatter subtype by element class and pushes it onto the formatter stack. Reformat requests
 * from children are also passed up to the page formatter. Popping is held back while a notes
 * container is being prepared; otherwise unconfirmed footnotes are removed and the notes container
 * is reparented first. Breaking marks the region as main content flow and flags an empty region in
 * the options.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.FootnoteContainer;
import de.dorrevia.mtext.tonic.dom.OptionalContainer;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.action.alternative.AlternativeBreakInfo;
import de.dorrevia.mtext.tonic.format.action.reformat.ElementReformat;
import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;
import de.dorrevia.mtext.tonic.format.marker.NotesManager;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.BorderBoxView;
import de.dorrevia.mtext.tonic.view.ContainerView;
import de.dorrevia.mtext.tonic.view.RegionView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.propgroup.FormattingProcessProperties;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.Map;
import java.util.Stack;

public abstract class AbstractPartialFormatterRegion extends AbstractPartialFormatter<PartialFormatterPage, RegionView> {

    private static final String NAME = "PFRegion";

    protected CaseCorrectionManager mCaseCorrectionManager;
    private final Point mContainerPosition;
    /**
     * Handle of this region's box in the boundaries register, or -1 when reformat is enabled
     * because no box is registered then; activateRelatedBorderBox passes it on as is, -1 included.
     */
    private final int mRegionBorderBox;

    protected AbstractPartialFormatterRegion(TonicFormatter formatter, PartialFormatterPage parentFormatter,
                                             RegionView regionView, Map userData) {
        super(formatter, parentFormatter, regionView, userData);
        Point regionSize = regionView.getSize();
        setBreakingWidth(regionSize.getX());
        setBreakingSize(regionSize.getY());
        // Private and only read in this class, so every container is placed at the child top-left
        // derived from this initial point.
        mContainerPosition = PartialFormatterFactory.createInitialPoint();
        if (!formatter.isReformatEnabled()) {
            mRegionBorderBox = formatter.getBoundariesRegister().initRegionBox(regionView);
        } else {
            mRegionBorderBox = -1;
        }
    }

    public CaseCorrectionManager getCaseCorrectionManager() {
        return mCaseCorrectionManager;
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * The dimensions cover only the remaining width and the remaining height (breaking size minus
     * content size), so a container gets only the space still free in the region.
     */
    private DOMVisitorResult startContainer(AbstractContainer element, Map userData) throws DOMVisitorException {
        AbstractPartialFormatterContainer containerFormatter = null;

        DimensionsContainer dimensions = new DimensionsContainer(getChildTopLeft(mContainerPosition.getX(), mContainerPosition.getY()),
                getRemainingWidth(), getRemainingSize());

        final ContainerView containerView = getViewFactory().appendContainer(getView(), element, dimensions,
                getElementIDOverride(userData));

        try {
            // The checks run in order, and any container that is none of the three special kinds
            // gets the generic PartialFormatterContainer.
            if (element instanceof StaticContainer)
                containerFormatter =
                        new PartialFormatterStaticContainer(getFormatter(), this, (StaticContainer) element, dimensions,
                                userData, containerView);
            else if (element instanceof OptionalContainer) {
                containerFormatter =
                        new PartialFormatterOptionalContainer(getFormatter(), this, (OptionalContainer) element, dimensions,
                                userData, containerView);
            } else if (element instanceof FootnoteContainer) {
                containerFormatter =
                        new PartialFormatterFootnoteContainer(getFormatter(), this, element, dimensions,
                                userData, containerView);
            } else {
                containerFormatter = new PartialFormatterContainer(getFormatter(), this, element, dimensions,
                        userData, containerView);
                // Only a generic container whose BROKEN_ELEMENT property is true marks the region
                // view as main content flow; a missing value counts as false.
                if (Utils.booleanValue(
                        ((PartialFormatterContainer) containerFormatter).getLocalProperty(FormattingProcessProperties.BROKEN_ELEMENT),
                        false)) {
                    ViewPropertiesHandler.setMainContentFlow(getView());
                }
            }
        } catch (FormatterException e) {
            // FormatterException is wrapped so it can pass through the visitor method's signature.
            throw new DOMVisitorException(e);
        }

        // The new formatter is pushed before contentFlowPropertiesBefore is called on it, and
        // CONTINUE lets the visitor go on into the container.
        pushPartialFormatter(containerFormatter);

        containerFormatter.contentFlowPropertiesBefore();
        return DOMVisitorResult.CONTINUE;
    }

    public DOMVisitorResult visitContainerStart(AbstractContainer element, Map userData) throws DOMVisitorException {
        return startContainer(element, userData);
    }

    public DOMVisitorResult visitOptionalContainerStart(OptionalContainer element, Map userData) throws DOMVisitorException {
        return startContainer((AbstractContainer) element, userData);
    }

    public DOMVisitorResult visitStaticContainerStart(StaticContainer element, Map userData) throws DOMVisitorException {
        return startContainer((AbstractContainer) element, userData);
    }

    /**
     * Each reformat is recorded here and also forwarded to the page formatter, so the page holds
     * every reformat raised inside its regions.
     */
    public void addChildReformat(ElementReformat newReformatInfo) {
        super.addChildReformat(newReformatInfo);
        getParentFormatter().addChildReformat(newReformatInfo);
    }

    public void popPartialFormatter() {
        final NotesManager notesManager = getNotesManager();
        if (notesManager.isNotesContainerPreparation()) {
            // the region stays on the stack while the notes container is being prepared
        } else {
            if (notesManager.isNotesContainerAvailable()) {
                notesManager.removeUnconfirmedFootnotes();
                notesManager.notesContainerReparenting();
            }
            // The region pops itself only when a region formatter is on top of the stack; if any
            // other formatter is there, nothing is popped.
            if (getFormatter().peekPartialFormatter() instanceof AbstractPartialFormatterRegion)
                super.popPartialFormatter();
        }
    }

    /**
     * Example: breaking size 800 and content size 300 leave 500.
     */
    int getRemainingSize() {
        return getBreakingSize() - mDimensions.getContentSize();
    }

    int getRemainingHeightAfterColumns() {
        return 0;
    }

    protected boolean isSharedSizeInheritanceAllowed() {
        return false;
    }

    /**
     * The main content flow flag and the empty region flag are set before delegating, so the
     * inherited break logic sees both.
     */
    public DOMVisitorResult breakContainer(Stack<DelayedAction> actions, BreakContainerOptions options) throws DOMVisitorException {
        ViewPropertiesHandler.setMainContentFlow(getView());
        if (isConsideredEmpty())
            options.setEmptyRegion();
        return super.breakContainer(actions, options);
    }

    /**
     * A view that reports empty counts as empty, and so does one whose single child is a
     * BorderBoxView.
     */
    boolean isConsideredEmpty() {
        boolean isEmpty = getView().isEmpty();
        if (!isEmpty) {
            int childrenSize = getView().getChildCount();
            if (childrenSize == 1 && ((RegionView) getView()).getChild(0) instanceof BorderBoxView)
                isEmpty = true;
        }
        return isEmpty;
    }
    public void activateRelatedBorderBox() {
        getFormatter().getBoundariesRegister().setCurrentBox(mRegionBorderBox);
    }

    @Override
    protected BreakManager createBreakManager() {
        return new DefaultBreakManager() {
            @Override
            protected void prepareChildAction(Stack actions, BreakContainerOptions options) {
                // The alternative break, with an empty break info and the broken line height,
                // happens only under keep-with-next, keep-with-previous or widow handling; in
                // every other case this child action does nothing.
                if (getContentFlowHelper().isKeepWithNextElementEnabled() || options.isKeepWithPrevious() || options.isWidowHandled()) {
                    addAlternativeBreakInfo(AlternativeBreakInfo.EMPTY);
                    performAlternativeBreak(actions, options.getBrokenLineHeight());
                }
            }
        };
    }

    @Override
    protected int getRegionHeight() {
        return getView().getSize().getY();
    }

}
