/*
 * Labels command tree nodes with the CommandWrapper name. Other elements get null text, and no
 * element gets an image.
 */
package de.dorrevia.mtext.workbench.markingdesigner.dialogs;

import de.dorrevia.mtext.workbench.markingdesigner.model.moms.CommandWrapper;

public class CommandsLabelProvider extends AbstractLabelProvider
{

  @Override
  public String getText(Object element)
  {
    if (element instanceof CommandWrapper)
    {
      return ((CommandWrapper) element).getName();
    }
    return null;
  }

  @Override
  public void dispose()
  {
    super.dispose();
  }

}
