/*
 * Check box variant of the toggle button that puts a JCheckBox into mButton and otherwise inherits
 * all button behaviour.
 */
package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.device.ICheckBox;
import de.dorrevia.mtext.editor.device.IComposite;

import javax.swing.JCheckBox;

/**
 * CheckBox implementation for Swing.
 *
 */
public class SwingCheckBox extends SwingAbstractToggleButton implements ICheckBox
{

  /**
   * Creates the check box within the passed parent.
   *
   * @param parent
   */
  public SwingCheckBox( IComposite parent )
  {
    this(null, parent);
  }

  public SwingCheckBox( Object createForComponent, IComposite parent ) {
    super(createForComponent, parent);
  }
  
  @Override
  void initializeControls( Object createForComponent )
  {
    // A passed component must be a JCheckBox; a new one gets no painted border and is not opaque,
    // so the parent's background shows through.
    if( createForComponent != null ) {
      mButton = (JCheckBox) createForComponent;
    }
    else
    {
      mButton = new JCheckBox();
      mButton.setBorderPainted(false);
      mButton.setOpaque(false);
    }
    initialize( mButton );
  }
}
