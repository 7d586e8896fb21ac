package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.IControl;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.util.ArrayList;

/**
 * Serves as root class for all composite objects.
 */
public abstract class SwingComposite extends SwingControl implements IComposite
{
  protected Container mSwingControl;

  /**
   * Created only when mOwnComponent is true. For a wrapped component it is null, so constrain must
   * not be called then.
   */
  protected final SwingFormLayout mSwingLayout;

  /**
   * Holds child controls in insertion order, which is also the order getFocusedControl searches
   * them.
   */
  private ArrayList mControls = new ArrayList();

  SwingComposite(IComposite parent)
  {
    this(null, parent);
  }

  SwingComposite(Object createForComponent, IComposite parent)
  {
    super(createForComponent, parent);
    if (mOwnComponent)
      mSwingLayout = new SwingFormLayout();
    else
      mSwingLayout = null;
    // Called after mSwingLayout is assigned, so the override can install the layout.
    initialize(getSwingComponent());
  }

  @Override
  void initialize(Component swingComponent)
  {
    super.initialize(swingComponent);

    // The layout is replaced only on components this composite created itself.
    if (mOwnComponent)
      getSwingComposite().setLayout(mSwingLayout);
  }

  Container getSwingComposite()
  {
    return mSwingControl;
  }

  @Override
  Component getSwingComponent()
  {
    return mSwingControl;
  }

  public void setBackgroundColor(Color color)
  {
    super.setBackgroundColor(color);
    getSwingComposite().setBackground(SwingDeviceUtil.colorToAwtColor(color));
  }

  /**
   * Sets a layout constraint for a component.
   * @param comp The component the constraint should be applied to.
   * @param edge Determines which edge of comp is constrained.
   * @param attachment Determines what is being attached to "edge" of comp.
   * @param target The component that is being attached to "edge" of comp.
   * @param offset The offset from the attachment.
   */
  void constrain(Component comp, int edge, int attachment, Component target, int offset)
  {
    mSwingLayout.constrain(comp, edge, attachment, target, offset);
  }

  public int getControlCount()
  {
    return mControls.size();
  }

  public IControl getControl(int index)
  {
    return (IControl) mControls.get(index);
  }

  void addControl(IControl control)
  {
    mControls.add(control);
  }

  void removeControl(IControl control)
  {
    mControls.remove(control);
  }

  public IControl getFocusedControl()
  {
    Component focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    return getFocusedControl(focused, this);
  }

  /**
   * A depth-first search where each child is tested before its descendants, and the first match
   * wins. Returns null if nothing matches.
   */
  public IControl getFocusedControl(Component focused, IComposite parent)
  {
    for (int i = 0; i < parent.getControlCount(); i++)
    {
      IControl c = parent.getControl(i);
      // Controls that are not SwingControls are skipped together with their children.
      if (c instanceof SwingControl)
      {
        Component fc = ((SwingControl) c).getFocusComponent();
        if (fc == focused)
          return c;
        else if (c instanceof IComposite)
        {
          IControl focusedControl = getFocusedControl(focused, (IComposite) c);
          if (focusedControl != null)
            return focusedControl;
        }
      }
    }
    return null;
  }
}
