/*
 * Wraps a radio-button syntax element for the forms designer. It reads and writes the element's
 * radio-button atom (position, size, group, checked state) and copies those settings onto a
 * RadioButton form component in setupFormComponent. One stored size serves both dimensions:
 * setBounds keeps only the width, and getOriginalBounds derives width and height from that single
 * value. The print representation comes from a radio group element, found among the button's
 * siblings by matching the group name.
 */
package de.dorrevia.mtext.workbench.forms.model;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.FormFieldControlType;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.format.FormFieldProperty;
import de.dorrevia.mtext.format.extensions.iforms.components.FormComponent;
import de.dorrevia.mtext.format.extensions.iforms.components.RadioButton;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.AtomFormFieldRadioGroupSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomFormFieldRadiobuttonSyntax;
import de.dorrevia.mtext.workbench.common.syntax.FormFieldContainerSyntax;
import de.dorrevia.mtext.workbench.common.syntax.FormFieldRadioButtonSyntax;
import de.dorrevia.mtext.workbench.forms.Messages;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

public class RadioButtonObject extends AbstractFormFieldObject
{
  public RadioButtonObject(ISyntaxElement element)
  {
    super(element);
  }
  
  public RadioButtonObject()
  {
    this(null);
  }
  
  @Override
  ISyntaxElement createDefaultData()
  {
    return new FormFieldRadioButtonSyntax();
  }

  public String getDisplayName()
  {
    return Messages.getString("RadioButtonObject.DISPLAY_NAME");
  }

  public FormFieldControlType getType()
  {
    return FormFieldControlType.RADIOBUTTON;
  }

  protected AtomFormFieldRadiobuttonSyntax getAtomRadioButton()
  {
    return ((FormFieldRadioButtonSyntax)getElement()).getRadioButton();
  }

  @Override
  public void setupFormComponent(FormComponent component)
  {
    if (component instanceof RadioButton)
    {
      RadioButton radioButton = (RadioButton)component;
      AtomFormFieldRadiobuttonSyntax atom = getAtomRadioButton();
      UnitValue size = atom.getSize();
      // Without a stored size the component gets 20000 internal units, the same value that
      // getDefaultWidth and getDefaultHeight return.
      radioButton.setSize(size == null ? 20000 : (int)size.getValue(UnitValue.INTERNAL));
      Color bgCol = atom.getBackgroundColor();
      if (bgCol != null)
        radioButton.setBackgroundColor(bgCol);
      // Border and foreground colors are passed even when null, whereas background color,
      // printability and group are set only when present.
      radioButton.setBorderColor(atom.getBorderColor());
      radioButton.setColor(atom.getColor());
      Boolean bPrintable = atom.getPrintable();
      if (bPrintable != null)
        radioButton.setPrintable(bPrintable.booleanValue());
      String group = atom.getGroup();
      if (group != null)
        radioButton.setGroupId(group);
      String checked = atom.getChecked();
      if (checked != null)
      {
        // Matching ignores case: "1", "TRUE" or "Yes" check the button, and any other text such as
        // "0" or "on" unchecks it. A null value leaves the component's state as it was.
        checked = checked.toLowerCase();
        radioButton.setChecked("1".equals(checked) || "true".equals(checked) || "yes".equals(checked));
      }
    }
  }
  
  public FormFieldProperty.PrintRepresentation getPrintRepresentation()
  {
    AtomFormFieldRadioGroupSyntax ffg = getRadioGroupSyntax();
    return ffg == null ? null : ffg.getPrintRepresentation();
  }
  
  @Override
  public void setBounds(Rectangle bounds)
  {
    AtomFormFieldRadiobuttonSyntax atom = getAtomRadioButton();
    Point position = computeElementPosition(bounds.x, bounds.y);
    atom.setX(new UnitValue(position.x, UnitValue.INTERNAL));
    atom.setY(new UnitValue(position.y, UnitValue.INTERNAL));
    // A zero width is stored as no size, so setupFormComponent and getOriginalBounds fall back to
    // their defaults; bounds.height is never stored.
    atom.setSize(bounds.width == 0 ? null : new UnitValue(bounds.width, UnitValue.INTERNAL));
    fireSetBounds();
  }
  
  @Override
  protected int getDefaultWidth()
  {
    return 20000;
  }
  
  @Override
  protected int getDefaultHeight()
  {
    return 20000;
  }
  
  @Override
  public Rectangle getOriginalBounds()
  {
    AtomFormFieldRadiobuttonSyntax atom = getAtomRadioButton();
    UnitValue value = atom.getX();
    // Missing coordinates count as 0.
    int x = value == null ? 0 : (int)value.getValue(UnitValue.INTERNAL);
    value = atom.getY();
    int y = value == null ? 0 : (int)value.getValue(UnitValue.INTERNAL);
    UnitValue size = atom.getSize();
    return new Rectangle(x, y, getSize(size, true), getSize(size, false));
  }
  
  /**
   * The raw string is stored as given; it is only read as checked or unchecked in
   * setupFormComponent.
   */
  public void setChecked(String value)
  {
    getAtomRadioButton().setChecked(value);
  }
  
  public void setGroup(String value)
  {
    getAtomRadioButton().setGroup(value);
  }
  
  public String getGroup()
  {
    return getAtomRadioButton().getGroup();
  }
  
  /**
   * Scans the children of the button's parent, which must be a FormFieldContainerSyntax, and
   * returns the first AtomFormFieldRadioGroupSyntax whose name equals the button's group. It
   * returns null when the button has no group or no child matches.
   */
  public AtomFormFieldRadioGroupSyntax getRadioGroupSyntax()
  {
    String group = getGroup();
    if (group != null)
    {
      FormFieldContainerSyntax parent = (FormFieldContainerSyntax)getElement().getParent();
      for (int i = 0; i < parent.getChildCount(); i++)
      {
        ISyntaxElement child = parent.getChild(i);
        if (child instanceof AtomFormFieldRadioGroupSyntax)
        {
          AtomFormFieldRadioGroupSyntax ffs = (AtomFormFieldRadioGroupSyntax)child;
          String name = ffs.getName();
          if (group.equals(name))
            return ffs;
        }
      }
      return null;
    }
    return null;
  }
  
  public String getChecked()
  {
    return getAtomRadioButton().getChecked();
  }

  public UnitValue getSize()
  {
    return getAtomRadioButton().getSize();
  }
  
  public void setSize(UnitValue value)
  {
    getAtomRadioButton().setSize(value);
    fireSetBounds();
  }
}
