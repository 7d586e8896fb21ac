/*
 * Formats the content of one page region. The region's size sets the breaking width and height,
 * and each container start visited in the region appends a container view and pushes a matching
 * container partial formatter. The region passes child reformat info up to its page formatter.
 * When asked to pop, it first tidies the notes container and then pops only if a region is the
 * current formatter. A broken region marks itself as main content flow. Its break manager adds and
 * performs an empty alternative break when keep-with or widow handling applies. Outside reformat
 * mode the region registers a border box, which activateRelatedBorderBox selects again later.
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

    /**
     * This value is what getName returns.
     */
    private static final String NAME = "PFRegion";
    /**
     * Final and never moved, so each child container gets its top-left from this same point
     * through getChildTopLeft.
     */
    private final Point mContainerPosition;
    /**
     * Holds the index the boundaries register assigned to this region, or -1 when reformat is
     * enabled.
     */
    private final int mRegionBorderBox;
    protected CaseCorrectionManager mCaseCorrectionManager;

    /**
     * Creates the region formatter.
     * 
     * @param formatter the formatter instance
     * @param parentFormatter the parent partial formatter
     * @param regionView the region view
     * @param userData the user data
     */
    protected AbstractPartialFormatterRegion(TonicFormatter formatter, PartialFormatterPage parentFormatter,
        RegionView regionView, Map userData) {
        super(formatter, parentFormatter, regionView, userData);

        // The region size sets both limits: X becomes the breaking width and Y the breaking size
        // that getRemainingSize subtracts from.
        Point regionSize = regionView.getSize();
        setBreakingWidth(regionSize.getX());
        setBreakingSize(regionSize.getY());

        mContainerPosition = PartialFormatterFactory.createInitialPoint();

        // A region border box is registered only outside reformat mode. In reformat mode -1 is
        // stored, and activateRelatedBorderBox passes that -1 on to setCurrentBox.
        if (!formatter.isReformatEnabled()) {
            mRegionBorderBox = formatter.getBoundariesRegister().initRegionBox(regionView);
        } else {
            mRegionBorderBox = -1;
        }
    }

    /**
     * Returns null unless a subclass has assigned the field, because this class never sets it.
     */
    public CaseCorrectionManager getCaseCorrectionManager() {
        return mCaseCorrectionManager;
    }

    /*
     * @see de.dorrevia.mtext.tonic.format.AbstractPartialFormatter#getName()
     */
    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Creates partial formatter for the given <code>container</code>.
     * 
     * @param element the container to create partial formatter for
     * @param userData the user data
     * @return the result of the visit
     */
    private DOMVisitorResult startContainer(AbstractContainer element, Map userData) throws DOMVisitorException {
        AbstractPartialFormatterContainer containerFormatter = null;
        // The container gets all the space that is still free. For example, with a breaking size
        // of 800 and 300 already used, the remaining size is 500.
        DimensionsContainer dimensions = new DimensionsContainer(
            getChildTopLeft(mContainerPosition.getX(), mContainerPosition.getY()), getRemainingWidth(), getRemainingSize());

        // The view is appended before the formatter is built, with any element ID override taken
        // from userData.
        ContainerView containerView = getViewFactory().appendContainer(
            getView(), element, dimensions, getElementIDOverride(userData));

        try {
            // The specific container types are checked first; any other container falls through to
            // the general PartialFormatterContainer. A FootnoteContainer is passed on uncast as an
            // AbstractContainer.
            if (element instanceof StaticContainer) {
                containerFormatter = new PartialFormatterStaticContainer(getFormatter(), this, (StaticContainer)element,
                    dimensions, userData, containerView);
            } else if (element instanceof OptionalContainer) {
                containerFormatter = new PartialFormatterOptionalContainer(getFormatter(), this, (OptionalContainer)element,
                    dimensions, userData, containerView);
            } else if (element instanceof FootnoteContainer) {
                containerFormatter = new PartialFormatterFootnoteContainer(getFormatter(), this, element, dimensions,
                    userData, containerView);
            } else {
                containerFormatter = new PartialFormatterContainer(getFormatter(), this, element, dimensions, userData,
                    containerView);

                // The region view is flagged only when the new container's local BROKEN_ELEMENT
                // property is true; a missing value counts as false.
                if (
                // only mark view if this is within the main flow
                    Utils.booleanValue(((PartialFormatterContainer)containerFormatter).getLocalProperty(
                        FormattingProcessProperties.BROKEN_ELEMENT),
                        false)) {
                    ViewPropertiesHandler.setMainContentFlow(getView());
                }
            }
        } catch (FormatterException e) {
            // At this point the container view has already been appended to the region view.
            throw new DOMVisitorException(e);
        }

        // The container is pushed before contentFlowPropertiesBefore runs, so it is already the
        // current partial formatter during that call.
        pushPartialFormatter(containerFormatter);
        containerFormatter.contentFlowPropertiesBefore();

        // Returns CONTINUE so the visitor goes on into the container's children.
        return DOMVisitorResult.CONTINUE;
    }

    /*
     * @see de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor#visitContainerStart(de.dorrevia.mtext.tonic.dom.AbstractContainer,
     * java.util.Map<String, Object>)
     */
    @Override
    public DOMVisitorResult visitContainerStart(AbstractContainer element, Map userData) throws DOMVisitorException {
        // All three container-start visits share startContainer, which picks the formatter type
        // from the element's runtime class.
        return startContainer(element, userData);
    }

    /*
     * @see de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor#visitOptionalContainerStart(de.dorrevia.mtext.tonic.dom.OptionalContainer,
     * java.util.Map<String, Object>)
     */
    @Override
    public DOMVisitorResult visitOptionalContainerStart(OptionalContainer element, Map userData) throws DOMVisitorException {
        return startContainer(element, userData);
    }

    /*
     * @see de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor#visitStaticContainerStart(de.dorrevia.mtext.tonic.dom.StaticContainer,
     * java.util.Map<String, Object>)
     */
    @Override
    public DOMVisitorResult visitStaticContainerStart(StaticContainer element, Map userData) throws DOMVisitorException {
        return startContainer(element, userData);
    }

    /*
     * @see de.dorrevia.mtext.tonic.format.AbstractPartialFormatter#addChildReformat(de.dorrevia.mtext.tonic.format.action.reformat.ElementReformat)
     */
    @Override
    public void addChildReformat(ElementReformat newReformatInfo) {
        // The reformat is recorded both here and on the page formatter, so the page also sees
        // every reformat raised inside its regions.
        super.addChildReformat(newReformatInfo);
        getParentFormatter().addChildReformat(newReformatInfo);
    }

    /**
     * {@inheritDoc}
     * 
     * Does nothing while the notes container is prepared; pops only if a region is the current partial formatter.
     */
    @Override
    public void popPartialFormatter() {
        NotesManager notesManager = getNotesManager();

        // While the notes container is being prepared, nothing is popped at all.
        if (notesManager.isNotesContainerPreparation()) {
            return;
        }

        if (notesManager.isNotesContainerAvailable()) {
            // Unconfirmed footnotes are removed and the notes container is reparented before any
            // pop.
            notesManager.removeUnconfirmedFootnotes();
            notesManager.notesContainerReparenting();
        }

        // only pop if a region is the current partial formatter
        if (getFormatter().peekPartialFormatter() instanceof AbstractPartialFormatterRegion) {
            // Nothing is popped when a non-region formatter is on top of the stack.
            super.popPartialFormatter();
        }
    }

    /*
     * @see de.dorrevia.mtext.tonic.format.AbstractPartialFormatter#getRemainingSize()
     */
    @Override
    int getRemainingSize() {
        // Returns the breaking size minus the content already placed; see the worked example in
        // startContainer.
        return getBreakingSize() - mDimensions.getContentSize();
    }

    /*
     * @see de.dorrevia.mtext.tonic.format.AbstractPartialFormatter#getRemainingHeightAfterColumns()
     */
    @Override
    int getRemainingHeightAfterColumns() {
        // A region has no height left after columns; it always reports 0.
        return 0;
    }

    /*
     * @see de.dorrevia.mtext.tonic.format.AbstractPartialFormatter#isSharedSizeInheritanceAllowed()
     */
    @Override
    protected boolean isSharedSizeInheritanceAllowed() {
        // Regions never take part in shared size inheritance.
        return false;
    }

    /**
     * {@inheritDoc}
     * 
     * Sets the main content flow flag on this region and marks the break as an empty region if the region is
     * considered empty
     */
    @Override
    public DOMVisitorResult breakContainer(Stack<DelayedAction> actions, BreakContainerOptions options)
        throws DOMVisitorException {
        // The region is marked as main content flow before the break is delegated, whether or not
        // it is empty.
        ViewPropertiesHandler.setMainContentFlow(getView());
        if (isConsideredEmpty()) {
            options.setEmptyRegion();
        }
        return super.breakContainer(actions, options);
    }

    /**
     * Returns true if this formatter has an empty view or this formatter has a formatted child view which is the
     * only child and is a BorderBoxView
     * 
     * @return <code>true</code> if this formatter is defined 'empty' as described above
     */
    boolean isConsideredEmpty() {
        // A region whose only child is a BorderBoxView counts as empty, just like a view with no
        // content at all.
        boolean isEmpty = getView().isEmpty();
        if (!isEmpty) {
            int childrenSize = getView().getChildCount();
            if ((childrenSize == 1) && (getView().getChild(0) instanceof BorderBoxView)) {
                isEmpty = true;
            }
        }
        return isEmpty;
    }

    /*
     * @see de.dorrevia.mtext.tonic.format.AbstractPartialFormatter#activateRelatedBorderBox()
     */
    @Override
    public void activateRelatedBorderBox() {
        // Selects the box registered in the constructor; in reformat mode this passes -1.
        getFormatter().getBoundariesRegister().setCurrentBox(mRegionBorderBox);
    }

    /**
     * {@inheritDoc}
     * 
     * A default break manager additionally contains keep with alternatives.
     */
    @Override
    protected BreakManager createBreakManager() {
        // The anonymous manager overrides prepareChildAction with the keep-with and widow handling
        // below.
        return new DefaultBreakManager() {

            /*
             * @see de.dorrevia.mtext.tonic.format.AbstractPartialFormatter.DefaultBreakManager#prepareChildAction(java.util.Stack,
             * de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions)
             */
            @Override
            protected void prepareChildAction(Stack actions, BreakContainerOptions options) {
                // Any one of the three conditions is enough: keep-with-next on the content flow,
                // keep-with-previous, or widow handling in the options. In each case an empty
                // alternative break is recorded and then performed at the broken line height.
                if (AbstractPartialFormatterRegion.this.getContentFlowHelper().isKeepWithNextElementEnabled()
                    || options.isKeepWithPrevious() || options.isWidowHandled()) {
                    AbstractPartialFormatterRegion.this.addAlternativeBreakInfo(AlternativeBreakInfo.EMPTY);
                    AbstractPartialFormatterRegion.this.performAlternativeBreak(actions, options.getBrokenLineHeight());
                }
            }
        };
    }

    @Override
    protected int getRegionHeight() {
        // Reads the view's current height, not the breaking size stored at construction.
        return getView().getSize().getY();
    }
}
