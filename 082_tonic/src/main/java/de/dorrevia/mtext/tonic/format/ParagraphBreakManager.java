/*
 * Adapts breaking to paragraphs on top of the shared content element break manager. It sets
 * keep-with-previous for full breaks and always omits spacing before, queues a start action for
 * the paragraph unless one is already provided or widows were handled, and adds alternative
 * actions and reformat properties to the break data.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.action.SimpleDelayedAction;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;
import de.dorrevia.mtext.tonic.view.propgroup.FormattingProcessProperties;

import java.util.Map;
import java.util.Stack;

/**
 * Paragraph break manager
 */
public class ParagraphBreakManager extends ContentElementBreakManager<PartialFormatterParagraph> {

  /** Constructor */
  ParagraphBreakManager() {
  }

  /** {@inheritDoc} */
  @Override
  protected void updateBreakOptions(BreakContainerOptions options) {
    // Keep-with-previous is copied from the formatter only for full breaks; partial breaks leave
    // the option as it is.
    if (!options.isPartialBreak()) {
      options.setKeepWithPrevious(getPartialFormatter().isKeepWithPrevious());
    }
    options.setShouldOmitSpacingBefore(true);
  }

  @Override
  protected void prepareElementAction(Stack<DelayedAction> actions, BreakContainerOptions options) {
    // The queued action revisits the paragraph's start with the named break user data built from
    // the options.
    if (!options.isWidowHandled() && !options.isElementActionProvided()) {
      actions.push(getPartialFormatter().wrap(new SimpleDelayedAction(getPartialFormatter().getElement(), createNamedBreakUserData(options), SimpleDelayedAction.VisitType.START)));
    }
  }

  /** {@inheritDoc} */
  @Override
  protected PropertyValues collectFormatterBreakData(BreakContainerOptions options) {
    PropertyValues breakData = super.collectFormatterBreakData(options);
    // Alternative break info is added only when the options ask for it; null options leave the
    // base data unchanged.
    if (options != null && options.isForwardAlternativeActions()) {
      breakData.put(FormattingProcessProperties.ALTERNATIVE_ACTIONS, getPartialFormatter().getAlternativeBreakInfo());
    }
    return breakData;
  }

  /** {@inheritDoc} */
  @Override
  public Map createNamedBreakUserData(PropertyValues properties) {
    Map result = super.createNamedBreakUserData(properties);
    // The formatter adds its reformat properties into the same map the base class built.
    getPartialFormatter().applyAdditionalReformatProperties(result);
    return result;
  }
}
