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
 * The base class for all content element partial formatters supporting the
 * orphans and widows properties in addition to the content flow properties.
 *
 * @param <E> the type of the associated content element
 * @param <V> the type of the associated view
 */
public abstract class AbstractOrphanWidowPartialFormatter<
  E extends ContentElement, V extends BoxView, P extends AbstractPartialFormatter
>
  extends AbstractContentFlowPartialFormatter<E, V, P> {

  protected int mOrphans;
  protected int mWidows;

  /**
   * Initializes this partial formatter.
   * @param formatter the formatter responsible for this partial formatter
   * @param parentFormatter the parent partial formatter or null
   * @param element the DOM element for which this formatter is responsible for
   * @param view the view associated with the DOM element
   * @param dimensions the dimensions information
   * @param userData the user data map, can be null if no user data is needed
   * @throws FormatterException thrown in case of an error
   */
  public AbstractOrphanWidowPartialFormatter(
    TonicFormatter formatter, P parentFormatter, E element,
    V view, DimensionsContainer dimensions, Map userData
  ) throws FormatterException {

    super(formatter, parentFormatter, element, view, dimensions, userData);

    mOrphans = loadOrphansCount();
    mWidows = loadWidowsCount();
  }

  protected int loadOrphansCount() throws FormatterException {
    int orphans = getOrphanWidowValue(OrphanWidowProperties.ORPHANS);

    // A keep together element has orphans of Integer.MAX_VALUE, so it is never split.
    if (isKeepTogether())
      // any amount of lines within a keep together area has to be "orphanized"
      orphans = Integer.MAX_VALUE;

    return orphans;
  }

  protected int loadWidowsCount() throws FormatterException {
    return getOrphanWidowValue(OrphanWidowProperties.WIDOWS);
  }

  private int getOrphanWidowValue(Property<Integer, OrphanWidowPropertyGroup> property) throws FormatterException {
    int resultValue = getProperty(property).intValue();

    // Values below 1, including 0 and negatives, are raised to 1.
    if (resultValue < 1)
      resultValue = 1;

    return resultValue;
  }

  /**
   * Reformat happens only with loaded alternatives, with fewer items in the current container than
   * the widows count, and with more than one recognized item. The local WIDOWS value is set to 1
   * so that the reformat does not repeat. The number of items moved is min(recognized, widows).
   * For example, widows 3 with 5 recognized moves 3, and with 2 recognized moves 2.
   */
  protected boolean evaluateWidowsReformat() throws DOMVisitorException {
    if (isFirstColumnRebalancing())
      return false;

    boolean isReformat = false;

    if (getLoadedAlternativeActions() != null) {
      int currentContainerItemsCount = currentContainerItemsCount();
      if (mWidows > currentContainerItemsCount) {
        int recognizedItemsAmount = getRecognizedItemsAmount();
        isReformat = recognizedItemsAmount > 1;
        if (isReformat) {
          setLocalProperty(OrphanWidowProperties.WIDOWS, 1);
          applyWidowsReformat(recognizedItemsAmount < mWidows ? recognizedItemsAmount : mWidows);
        }
      }
    }

    return isReformat;
  }

  protected int getRecognizedItemsAmount() {
    int recognizedItems = 0;

    if (getLoadedAlternativeActions() != null) {
      // Loaded alternatives count one less than their available items. Current alternatives count
      // in full.
      recognizedItems = countAlternativeItems(getLoadedAlternativeActions()) - 1;
    }

    recognizedItems += countAlternativeItems(getAlternativeBreakInfo());

    return recognizedItems;
  }

  private int countAlternativeItems(Stack<AlternativeBreakInfo> alternativeBreaks) {
    int recognizedItems = 0;

    if (alternativeBreaks != null) {
      for (AlternativeBreakInfo alternativeBreak : alternativeBreaks) {
        recognizedItems += alternativeBreak.getAvailableItemsAmount();
      }
    }

    return recognizedItems;
  }

  protected void applyWidowsReformat(int appliedWidowsCount) throws DOMVisitorException {
    // The parent's space after is saved before popping and then restored for this view.
    Spacing originalSpaceAfter = getParentFormatter().getSpaceAfter();
    popPartialFormatter();
    getParentFormatter().setSpaceAfter(originalSpaceAfter, getView());

    removeFormattedViewAndBorderBox();
    Stack<DelayedAction> actions = new Stack<DelayedAction>();

    // END is pushed first and START last, so START is at the top of the stack.
    DelayedAction action = wrap(new SimpleDelayedAction(getElement(), null, SimpleDelayedAction.VisitType.END));
    actions.push(action);
    int height = loadAlternativeActions(appliedWidowsCount, actions);
    addElementStartAction(actions, height);

    getFormatter().runDelayedActions(actions, null);
  }

  protected void addElementStartAction(Stack<DelayedAction> actions, int actionContentHeight) {
    BreakContainerOptions options = createWidowsReformatOptions();
    Map breakUserData = getBreakManager().createNamedBreakUserData(options);
    PropertyValues props = (PropertyValues) breakUserData.get(getName());
    if (props == null) {
      props = new PropertyValues();
      breakUserData.put(getName(), props);
    }

    // This flag marks the restarted element's view as toxic through setProperties.
    props.put(FormatterStyleProperties.TOXIC, Boolean.TRUE);

    DelayedAction action = wrap(new SimpleDelayedAction(getElement(), breakUserData, SimpleDelayedAction.VisitType.START));
    actions.push(action);
  }

  @Override
  protected void setProperties(PropertyValues props) {
    super.setProperties(props);
    if (props.get(FormatterStyleProperties.TOXIC) == Boolean.TRUE)
      ViewPropertiesHandler.setToxic(getView());
  }

  protected BreakContainerOptions createWidowsReformatOptions() {
    BreakContainerOptions options = new BreakContainerOptions();
    // The continued part of the element does not repeat its space before.
    options.setShouldOmitSpacingBefore(true);
    options.setIsWidowHandled(true);
    return options;
  }

}
