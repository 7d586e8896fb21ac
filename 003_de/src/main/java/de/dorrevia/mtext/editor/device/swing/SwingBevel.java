/*
 * Panel subclass implementing IBevel whose only change is to report JLayeredPane.DEFAULT_LAYER as
 * its control layer; both constructors pass straight to SwingPanel.
 */
package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.device.IBevel;
import de.dorrevia.mtext.editor.device.IComposite;

import javax.swing.JLayeredPane;

public class SwingBevel extends SwingPanel implements IBevel
{
  public SwingBevel( IComposite parent )
  {
    super(parent);
  }

  public SwingBevel( Object createForComponent, IComposite parent )
  {
    super(createForComponent, parent);
  }
  
  @Override
  Integer getControlLayer() {
    return JLayeredPane.DEFAULT_LAYER;
  }
}
