/*
 * SWT composite whose FillLayout sizes its children to fill it, and which keeps a reference to the
 * ContentDesigner it belongs to.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class ContentDesignerComposite extends Composite
{
  private final ContentDesigner mContentDesigner;
  
  public ContentDesignerComposite(
      Composite parent, 
      int style,
      ContentDesigner contentDesigner)
  {
    super(parent, style);
    mContentDesigner = contentDesigner;
    setLayout(new FillLayout());
  }
  
  public ContentDesigner getContentDesigner()
  {
    return mContentDesigner;
  }
  
}
