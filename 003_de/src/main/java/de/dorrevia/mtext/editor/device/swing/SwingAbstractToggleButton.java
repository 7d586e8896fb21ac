/*
 * Toggle-button base that maps the checked state onto the selected state of mButton, which each
 * subclass creates in initializeControls.
 */
package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.device.IComposite;

public abstract class SwingAbstractToggleButton extends SwingButton
{
  public SwingAbstractToggleButton( Object createForComponent, IComposite parent )
  {
    super( createForComponent, parent );
  }
  
  public boolean isChecked() {
    return mButton.isSelected();
  }
  
  public void setChecked( boolean value ) {
    mButton.setSelected(value);
  }
}
