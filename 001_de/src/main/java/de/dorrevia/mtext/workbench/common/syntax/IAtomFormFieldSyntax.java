/*
 * Accessors shared by form field atoms: position as unit values, names, display flags, colors, and
 * a script event for each of eight interactions.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.UnitValue;

public interface IAtomFormFieldSyntax
{
	public UnitValue getX();
	public UnitValue getY();
	public String getName();
	public String getAlternateName();
	/**
	 * The flags are Boolean objects, so implementations can return or accept null as well as true
	 * and false.
	 */
	public Boolean getHidden();
	public Boolean getReadonly();
	public Boolean getPrintable();
	public Color getColor();
	public Color getBorderColor();
	public Color getBackgroundColor();

    public void setX(UnitValue x);
    public void setY(UnitValue y);
    public void setName(String name);
    public void setAlternateName(String alternateName);
    public void setHidden(Boolean hidden);
    public void setReadonly(Boolean readonly);
    public void setPrintable(Boolean printable);
    public void setColor(Color color);
    public void setBorderColor(Color borderColor);
    public void setBackgroundColor(Color backgroundColor);
    
    /**
     * Each event has a getter and a matching setter, but the setters are declared in a different
     * order, with OnFormat second.
     */
    public FormFieldEvent getOnFocus();
    public FormFieldEvent getOnBlur();
    public FormFieldEvent getOnModify();
    public FormFieldEvent getOnValidate();
    public FormFieldEvent getOnMousePressed();
    public FormFieldEvent getOnMouseReleased();
    public FormFieldEvent getOnClick();
    public FormFieldEvent getOnFormat();
    
    public void setOnFocus(FormFieldEvent onFocus);
    public void setOnFormat(FormFieldEvent onFormat);
    public void setOnBlur(FormFieldEvent onBlur);
    public void setOnModify(FormFieldEvent onModify);
    public void setOnValidate(FormFieldEvent onValidate);
    public void setOnMousePressed(FormFieldEvent onMousePressed);
    public void setOnMouseReleased(FormFieldEvent onMouseReleased);
    public void setOnClick(FormFieldEvent onClick);
}
