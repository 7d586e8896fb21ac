/*
 * Base label provider that returns null for both the image and the text of every element.
 * Subclasses override only what they need, as CommandsLabelProvider does for text.
 */
package de.dorrevia.mtext.workbench.markingdesigner.dialogs;

import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.graphics.Image;

public abstract class AbstractLabelProvider extends BaseLabelProvider implements ILabelProvider
{

  @Override
  public Image getImage(Object element)
  {
    return null;
  }

  @Override
  public String getText(Object element)
  {
    return null;
  }

}
