package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OrphanWidowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OrphanWidowPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.action.SimpleDelayedAction;
import de.dorrevia.mtext.tonic.format.action.alternative.AlternativeBreakInfo;
import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;
import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.propgroup.FormatterStyleProperties;

import java.util.Map;
import java.util.Stack;

/**
 * Content-flow formatter that applies orphans and widows; both counts are read once in the
 * constructor.
 */
public abstract class AbstractOrphanWidowPartialFormatter<E extends ContentElement, V extends BoxView, P extends AbstractPartialFormatter>
    extends AbstractContentFlowPartialFormatter<E, V, P> {

    /**
     * The number of orphan lines.
     */
    protected int mOrphans;

    /**
     * The number of widow lines.
     */
    protected int mWidows;

    public AbstractOrphanWidowPartialFormatter(
        TonicFormatter formatter, P parentFormatter, E element, V view,
        DimensionsContainer dimensions, Map userData) throws FormatterException {

        super(formatter, parentFormatter, element, view, dimensions, userData);

        // These load methods run inside the constructor, so an override runs before field
        // initializers of its own subclass.
        mOrphans = loadOrphansCount();
        mWidows = loadWidowsCount();
    }

    protected int loadOrphansCount() throws FormatterException {
        int orphans = getOrphanWidowValue(OrphanWidowProperties.ORPHANS);

        // Keep-together uses Integer.MAX_VALUE orphans, so no break can leave enough lines before
        // it.
        if (isKeepTogether()) {
            orphans = Integer.MAX_VALUE;
        }

        return orphans;
    }

    protected int loadWidowsCount() throws FormatterException {
        return getOrphanWidowValue(OrphanWidowProperties.WIDOWS);
    }

    /**
     * Returns the actual value for a properties of the orphan widow group. Cannot be smaller than one.
     * 
     * @param property The property
     * @return The value of the property. The minimum value is 1.
     * @throws FormatterException
     */
    private int getOrphanWidowValue(Property<Integer, OrphanWidowPropertyGroup> property) throws FormatterException {
        int resultValue = getProperty(property);
        // Values such as 0 or -3 become 1, so mOrphans and mWidows are always at least 1.
        if (resultValue < 1) {
            resultValue = 1;
        }
        return resultValue;
    }

    /**
     * Evaluates if widows reformat must be performed.
     * 
     * @return <code>true</code> if widows reformat must be performed, <code>false</code> otherwise
     */
    protected boolean evaluateWidowsReformat() throws DOMVisitorException {

        // Never reformats for widows while the first column is rebalanced.
        if (isFirstColumnRebalancing()) {
            return false;
        }

        boolean isReformat = false;
        if (getLoadedAlternativeActions() != null) {
            int currentContainerItemsCount = currentContainerItemsCount();
            // Example: widows 3 and only 1 item in the current container means too few lines
            // follow the break.
            if (mWidows > currentContainerItemsCount) {

                int recognizedItemsAmount = getRecognizedItemsAmount();
                // At least two recognized items are needed before moving items is attempted.
                isReformat = recognizedItemsAmount > 1;
                if (isReformat) {
                    // Lowered before applyWidowsReformat, whose delayed actions format this
                    // element again.
                    setLocalProperty(OrphanWidowProperties.WIDOWS, 1);
                    // The smaller of both counts, e.g. widows 3 and 2 recognized items gives 2.
                    applyWidowsReformat(recognizedItemsAmount < mWidows ? recognizedItemsAmount : mWidows);
                }
            }
        }

        return isReformat;
    }

    protected int getRecognizedItemsAmount() {

        int recognizedItems = 0;
        if (getLoadedAlternativeActions() != null) {
            // Example: loaded alternatives offering 4 items plus current ones offering 2 give 4 -
            // 1 + 2 = 5.
            recognizedItems = countAlternativeItems(getLoadedAlternativeActions()) - 1;
        }

        recognizedItems += countAlternativeItems(getAlternativeBreakInfo());

        return recognizedItems;
    }

    /**
     * Returns the items amount of a provided <code>alternativeBreaks</code>.
     * 
     * @param alternativeBreaks the alternative breaks
     * @return the amount of available items
     */
    private int countAlternativeItems(Stack<AlternativeBreakInfo> alternativeBreaks) {
        int recognizedItems = 0;
        // A null stack counts as zero items.
        if (alternativeBreaks != null) {
            for (AlternativeBreakInfo alternativeBreak : alternativeBreaks) {
                recognizedItems += alternativeBreak.getAvailableItemsAmount();
            }
        } else {
            return recognizedItems;
        }

        return recognizedItems;
    }

    /**
     * Applies a widows reformat for a specified amount of widows.
     * 
     * @param appliedWidowsCount the widows count value
     */
    protected void applyWidowsReformat(int appliedWidowsCount) throws DOMVisitorException {

        // Saved before the pop and put back on the parent afterwards, so the parent keeps its
        // original space after.
        Spacing originalSpaceAfter = getParentFormatter().getSpaceAfter();

        popPartialFormatter();

        getParentFormatter().setSpaceAfter(originalSpaceAfter, getView());

        removeFormattedViewAndBorderBox();

        Stack<DelayedAction> actions = new Stack<DelayedAction>();
        // Pushed first, so the END action lies below the alternative actions and the START action
        // pushed last.
        actions.push(wrap(new SimpleDelayedAction(getElement(), null, SimpleDelayedAction.VisitType.END)));

        // The height of the loaded alternative actions is passed on to the START action.
        final int height = loadAlternativeActions(appliedWidowsCount, actions);

        addElementStartAction(actions, height);

        getFormatter().runDelayedActions(actions, null);
    }

    /**
     * Adds the "StartElement" action to the <code>actions</code> to be performed by the parentFormatter.
     * 
     * @param actions the actions stack
     * @param actionContentHeight the content height for the previous actions
     */
    protected void addElementStartAction(Stack<DelayedAction> actions, int actionContentHeight) {

        BreakContainerOptions options = createWidowsReformatOptions();
        Map breakUserData = getBreakManager().createNamedBreakUserData(options);

        PropertyValues props = (PropertyValues)breakUserData.get(getName());
        if (props == null) {
            props = new PropertyValues();
            breakUserData.put(getName(), props);
        }

        // Stored under this formatter's name so setProperties marks the reformatted view as toxic.
        props.put(FormatterStyleProperties.TOXIC, Boolean.TRUE);
        actions.push(wrap(new SimpleDelayedAction(getElement(), breakUserData, SimpleDelayedAction.VisitType.START)));
    }

    /**
     * {@inheritDoc}
     * 
     * Marks the view as toxic if the TOXIC property is set.
     */
    @Override
    protected void setProperties(PropertyValues props) {
        super.setProperties(props);
        // Matches the Boolean.TRUE instance that addElementStartAction puts into the break user
        // data.
        if (props.get(FormatterStyleProperties.TOXIC) == Boolean.TRUE) {
            ViewPropertiesHandler.setToxic(getView());
        }
    }

    protected BreakContainerOptions createWidowsReformatOptions() {
        BreakContainerOptions options = new BreakContainerOptions();

        // The widow flag makes the region's break manager perform an alternative break for this
        // break.
        options.setShouldOmitSpacingBefore(true);
        options.setIsWidowHandled(true);

        return options;
    }

}
