/*
 * Before the normal selection handling runs, this sets the action's PARAMETER to the inverse of
 * isSelected(), but only when the parameter is null or Boolean, so parameters of any other type
 * are left untouched.
 */
package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.tonic.module.Action;

public class SelectableToolItemActionAdapter extends ToolItemActionAdapter
{
  public SelectableToolItemActionAdapter(WidgetFactory widgetFactory, Action action,
    Class resourceAccessor)
  {
    super(widgetFactory, action, resourceAccessor);
  }

  @Override
  protected void widgetSelected()
  {
    Object parameter = getAction().getProperty(Action.PARAMETER);
    if (parameter == null || parameter instanceof Boolean)
    {
      getAction().setProperty(Action.PARAMETER, !isSelected());
    }
    super.widgetSelected();
  }
}
