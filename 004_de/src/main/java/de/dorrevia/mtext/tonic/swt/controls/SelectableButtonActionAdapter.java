package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.tonic.module.Action;

/**
 * A button action adapter that automatically sets the corresponding actions property "parameter"
 * to true/false depending on the current selection.
 */
public class SelectableButtonActionAdapter extends ButtonActionAdapter
{
  public SelectableButtonActionAdapter(WidgetFactory widgetFactory, Action action,
    Class resourceAccessor)
  {
    super(widgetFactory, action, resourceAccessor);
  }

  @Override
  protected void widgetSelected()
  {
    // Only an unset or Boolean parameter is overwritten; other types are left alone. The parameter
    // is written before super.widgetSelected so the action runs with it.
    Object parameter = getAction().getProperty(Action.PARAMETER);
    if (parameter == null || parameter instanceof Boolean)
    {
      getAction().setProperty(Action.PARAMETER, !isSelected());
    }
    super.widgetSelected();
  }
}
