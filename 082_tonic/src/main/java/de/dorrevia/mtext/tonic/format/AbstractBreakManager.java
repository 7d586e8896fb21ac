/*
 * Carries out a container break for one partial formatter and passes it up the formatter tree.
 * Each level marks the break event, lets subclass hooks add delayed actions and adjust the
 * options, then checks the break. If the level has a parent, it adds its own element action and
 * hands the same action stack and options to the parent partial formatter's breakContainer. At the
 * root, the formatter runs the collected actions. The class also builds the user data that marks
 * an element as broken. setPartialFormatter has to be called first, because nearly every other
 * method reads the stored formatter.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;
import de.dorrevia.mtext.tonic.view.propgroup.FormattingProcessProperties;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * The base class for the partial formatter dependent break managers.
 *
 * @param <F> the type of the related partial formatter.
 */
public abstract class AbstractBreakManager<F extends AbstractPartialFormatter>
  extends DOMVisitorAdapter implements BreakManager<F> {

  /**
   * Bound by setPartialFormatter; null until then, so calls made before binding throw
   * NullPointerException.
   */
  private F  mPartialFormatter;
  /**
   * Set by initBreakContainerEvent and never reset anywhere in this class.
   */
  private boolean mIsBreakContainerEvent;

  @Override
  public void setPartialFormatter(F partialFormatter) {
    mPartialFormatter = partialFormatter;
    // Takes over the formatter's current instance path as this visitor's path.
    setCurrentInstancePath(partialFormatter.getCurrentInstancePath());
  }

  public F getPartialFormatter() {
    return mPartialFormatter;
  }

  @Override
  public DOMVisitorResult breakContainer(
    Stack<DelayedAction> actions, BreakContainerOptions options)
  throws DOMVisitorException {

    // The event flag is set before any hook runs, so the hooks already see isBreakContainerEvent
    // as true.
    initBreakContainerEvent();
    prepareChildAction(actions, options);
    updateBreakOptions(options);
    validateBreakProcess();

    AbstractPartialFormatter parentFormatter =
      mPartialFormatter.getParentFormatter();

    // Only non-root levels add an element action and clean the options; the result is whatever the
    // parent returns, while the root runs the actions and returns CONTINUE.
    if (parentFormatter != null) {
      prepareElementAction(actions, options);
      cleanOptionsBeforeParentBreak(options);
      return parentFormatter.breakContainer(actions, options);
    }
    else {
      mPartialFormatter.getFormatter().runDelayedActions(actions, options);
    }

    return DOMVisitorResult.CONTINUE;
  }

  /**
   * Both flags are ignored; the answer depends only on the formatter's page-break setting.
   */
  @Override
  public boolean checkCanBreakContainer(boolean manualBreak, boolean moveCompletely) {
    // if page break is not allowed, then no container (column, page)
    // breaks are allowed as well
    return mPartialFormatter.getFormatter().isAllowPageBreak();
  }

  protected abstract void prepareChildAction(
    Stack<DelayedAction> actions, BreakContainerOptions options);

  protected abstract void prepareElementAction(
    Stack<DelayedAction> actions, BreakContainerOptions options);

  protected abstract void updateBreakOptions(BreakContainerOptions options);

  protected abstract void cleanOptionsBeforeParentBreak(BreakContainerOptions options);

  protected abstract void validateBreakProcess() throws DOMVisitorException;

  /**
   * With options that omit spacing this gives three entries: BREAK_BEFORE NONE, SPACE_BEFORE EMPTY
   * and BROKEN_ELEMENT TRUE. Null options give only the first and last.
   */
  protected PropertyValues collectFormatterBreakData(BreakContainerOptions options) {
    PropertyValues formatterData = new PropertyValues();
    formatterData.put(ContentFlowProperties.BREAK_BEFORE, BreakType.NONE);
    if (options != null && options.isShouldOmitSpacingBefore()) {
      formatterData.put(
        BackgroundBorderProperties.SPACE_BEFORE, Spacing.EMPTY);
    }
    formatterData.put(FormattingProcessProperties.BROKEN_ELEMENT, Boolean.TRUE);
    return formatterData;
  }

  @Override
  public Map createNamedBreakUserData(BreakContainerOptions options) {
    return createNamedBreakUserData(collectFormatterBreakData(options));
  }

  @Override
  public Map createNamedBreakUserData(PropertyValues properties) {
    // The properties are stored under the formatter's name only when they are not empty, but the
    // "ElementID" entry is always added.
    Map userData = new HashMap();
    if (!properties.isEmpty())
      userData.put(mPartialFormatter.getName(), properties);
    userData.put("ElementID", getPartialFormatter().getView().getElementId());
    return userData;
  }

  /**
   * Sets the break container event mode.
   */
  @Override
  public void initBreakContainerEvent() {
    mIsBreakContainerEvent = true;
  }

  /**
   * Tells if the break container event mode is set or not.
   * @return <code>true</code> if the break container event mode is set
   */
  @Override
  public boolean isBreakContainerEvent() {
    return mIsBreakContainerEvent;
  }

  protected TonicFormatter getFormatter() {
    return mPartialFormatter.getFormatter();
  }

}
