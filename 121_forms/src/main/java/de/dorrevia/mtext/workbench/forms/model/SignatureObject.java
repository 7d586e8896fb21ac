/*
 * Wraps a signature form field syntax element for the forms designer, reading and writing
 * position, width, height, colors, transparency, font and signing reasons on its signature atom.
 * setupFormComponent copies the stored settings onto a FormSignature component, while setBounds
 * and getOriginalBounds translate between designer rectangles and the atom's internal-unit values.
 * Width and height are stored independently, and a zero extent is kept as unset so defaults apply.
 */
package de.dorrevia.mtext.workbench.forms.model;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.FormFieldControlType;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.format.extensions.iforms.components.FormComponent;
import de.dorrevia.mtext.format.extensions.iforms.components.FormSignature;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.AtomFormFieldSignatureSyntax;
import de.dorrevia.mtext.workbench.common.syntax.FormFieldSignatureSyntax;
import de.dorrevia.mtext.workbench.forms.Messages;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

public class SignatureObject extends AbstractFormFieldObject
{
  public SignatureObject(ISyntaxElement element)
  {
    super(element);
  }
  
  public SignatureObject()
  {
    this(null);
  }
  
  @Override
  protected int getDefaultWidth()
  {
    // 100000 by 40000 internal units is also the fallback that setupFormComponent uses for a
    // missing width or height.
    return 100000;
  }
  
  @Override
  protected int getDefaultHeight()
  {
    return 40000;
  }

  public FormFieldControlType getType()
  {
    return FormFieldControlType.SIGNATURE;
  }
  
  @Override
  public void setupFormComponent(FormComponent component)
  {
    // The check and cast go through Object, which lets them compile whatever the declared relation
    // between FormSignature and FormComponent.
    if ((Object)component instanceof FormSignature)
    {
      FormSignature signature = (FormSignature)(Object)component;
      AtomFormFieldSignatureSyntax atom = getAtomSignatureSyntax();
      UnitValue displaySize = atom.getWidth();
      signature.setWidth(displaySize == null ? 100000 : (int)displaySize.getValue(UnitValue.INTERNAL));
      displaySize = atom.getHeight();
      signature.setHeight(displaySize == null ? 40000 : (int)displaySize.getValue(UnitValue.INTERNAL));
      // Background color, printability, transparency and font are applied only when set, while
      // border and foreground colors are passed even when null.
      Color bgCol = atom.getBackgroundColor();
      if (bgCol != null)
        signature.setBackgroundColor(bgCol);
      signature.setBorderColor(atom.getBorderColor());
      signature.setColor(atom.getColor());
      Boolean bPrintable = atom.getPrintable();
      if (bPrintable != null)
        signature.setPrintable(bPrintable);
      Boolean transparent = atom.getTransparent();
      if (transparent != null)
        signature.setTransparent(transparent);
      FontInformation fi = atom.getFont();
      if (fi != null)
        signature.setFont(fi.createCopy());
    }
  }
  
  @Override
  ISyntaxElement createDefaultData()
  {
    return new FormFieldSignatureSyntax();
  }
  
  @Override
  public void setBounds(Rectangle bounds)
  {
    AtomFormFieldSignatureSyntax atom = getAtomSignatureSyntax();
    Point position = computeElementPosition(bounds.x, bounds.y);
    atom.setX(new UnitValue(position.x, UnitValue.INTERNAL));
    atom.setY(new UnitValue(position.y, UnitValue.INTERNAL));
    // A zero width or height is stored as null. For example, bounds of 0 by 30000 keep a height of
    // 30000 and leave the width unset, so setupFormComponent uses 100000.
    atom.setWidth(bounds.width == 0 ? null : new UnitValue(bounds.width, UnitValue.INTERNAL));
    atom.setHeight(bounds.height == 0 ? null : new UnitValue(bounds.height, UnitValue.INTERNAL));
    fireSetBounds();
  }

  public String getDisplayName()
  {
    return Messages.getString("SignatureObject.DISPLAY_NAME");
  }

  protected AtomFormFieldSignatureSyntax getAtomSignatureSyntax()
  {
    // Requires the element to be a FormFieldSignatureSyntax; the cast fails otherwise.
    return ((FormFieldSignatureSyntax)getElement()).getSignature();
  }
  
  @Override
  public Rectangle getOriginalBounds()
  {
    AtomFormFieldSignatureSyntax atom = getAtomSignatureSyntax();
    UnitValue value = atom.getX();
    // Missing coordinates count as 0.
    int x = value == null ? 0 : (int)value.getValue(UnitValue.INTERNAL);
    value = atom.getY();
    int y = value == null ? 0 : (int)value.getValue(UnitValue.INTERNAL);
    return new Rectangle(x, y, getSize(atom.getWidth(), true), getSize(atom.getHeight(), false));
  }
  
  public Boolean getTransparent()
  {
    return getAtomSignatureSyntax().getTransparent();
  }
  
  /**
   * This setter and the other property setters below write straight to the atom and fire no model
   * event, unlike setBounds.
   */
  public void setTransparent(Boolean transparent)
  {
    getAtomSignatureSyntax().setTransparent(transparent);
  }
  
  public Boolean getReasonOptional()
  {
    return getAtomSignatureSyntax().getReasonOptional();
  }
  
  public void setReasonOptional(Boolean value)
  {
    getAtomSignatureSyntax().setReasonOptional(value);
  }

  public String[] getReasons()
  {
    return getAtomSignatureSyntax().getReasons();
  }
  
  public void setReasons(String[] value)
  {
    getAtomSignatureSyntax().setReasons(value);
  }

  public void setFont(FontInformation font)
  {
    getAtomSignatureSyntax().setFont(font);
  }
  
  public FontInformation getFont()
  {
    return getAtomSignatureSyntax().getFont();
  }
}
