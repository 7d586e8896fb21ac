package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.ui.common.UIPropertyValue;

/**
 * Handler for radio buttons.
 */
public class RadioButtonActionAdapter extends ButtonActionAdapter {

  private final UIPropertyValue mValue;

  /**
   * Constructor.
   *
   * @param widgetFactory the <code>WidgetFactory</code>
   * @param action the <code>Action</code>
   * @param resourceAccessor anything that provides images
   * @param value the value
   */
  public RadioButtonActionAdapter(final WidgetFactory widgetFactory, final Action action,
      final Class<?> resourceAccessor, final UIPropertyValue value) {
    super(widgetFactory, action, resourceAccessor);
    mValue = value;
    applyName(value.getPropertyName());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void applySelected(final boolean value) {
    // nothing to be done here
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void widgetSelected() {
    // SWT reports selection events for the button being deselected as well. Only the newly
    // selected button sets the parameter.
    if (getButton().getSelection()) {
      getAction().setProperty(Action.PARAMETER, mValue.getPropertyValue());
    }
  }
}
