package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.style.proptypes.VerticalOverflow;
import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.view.ContainerView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;

import java.util.Map;

/**
 * Formatter for a static container whose view is marked as a repeated container.
 */
public class PartialFormatterStaticContainer extends AbstractPartialFormatterColumnAwareContainer<StaticContainer> {
  /**
   * The constructor.
   *
   * @param formatter       the tonic formatter
   * @param parentFormatter the parent partial formatter
   * @param container       the dom element for this formatter
   * @param dimensions      the dimensions container
   * @param userData        the user data
   * @param containerView   the view of the container
   * @throws FormatterException when a formatter exception occurred
   */
  public PartialFormatterStaticContainer(TonicFormatter formatter, AbstractPartialFormatter parentFormatter,
                                         StaticContainer container, DimensionsContainer dimensions, Map userData,
                                         ContainerView containerView) throws FormatterException {
    super(formatter, parentFormatter, (AbstractContainer) container, dimensions, userData, containerView);
    ViewPropertiesHandler.setRepeatedContainer(containerView);
  }

  @Override
  protected VerticalOverflow getOverflowHandling() {
    // Any overflow setting other than TRUNCATE is handled as ERROR, so a static container never
    // takes on other overflow behaviour.
    if (getVerticalOverflow() == VerticalOverflow.TRUNCATE) {
      return VerticalOverflow.TRUNCATE;
    }
    return VerticalOverflow.ERROR;
  }

  @Override
  protected boolean canTruncateParagraphs() {
    if (mContainerTruncating) {
      //paragraphs are not truncated while the container itself is truncating
      return false;
    }
    // Otherwise paragraphs may be truncated, whatever the container's overflow setting.
    return true;
  }
}
