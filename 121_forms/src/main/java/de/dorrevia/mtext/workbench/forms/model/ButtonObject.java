/*
 * Editor model for a button form field, backed by a FormFieldButtonSyntax whose nested
 * AtomFormFieldButtonSyntax holds every attribute. The class declares no fields, so each getter
 * and setter reads or writes the atom through getAtomButtonSyntax. setBounds writes edited
 * geometry into the atom in INTERNAL units and notifies listeners through fireSetBounds.
 * getOriginalBounds reads that geometry back. setupFormComponent copies the stored attributes onto
 * a Button form component and fills gaps with defaults.
 */
package de.dorrevia.mtext.workbench.forms.model;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.FormFieldControlType;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.format.extensions.iforms.components.FormComponent;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.AbstractFormFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomFormFieldButtonSyntax;
import de.dorrevia.mtext.workbench.common.syntax.FormFieldButtonSyntax;
import de.dorrevia.mtext.workbench.forms.Messages;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Represents a button form field.
 */
public class ButtonObject extends AbstractFormFieldObject {	
	
	/**
	 * Creates a new instance with the passed in syntax element
	 * @param element The syntax element
	 */
	public ButtonObject(ISyntaxElement element) {
		super(element);
	}
	
	/**
	 * Creates a new instance with no initial syntax element.
	 */
	public ButtonObject() {
		this(null);
	}
	
	/**
	 * Supplies the FormFieldButtonSyntax used when no element is passed in; the cast in
	 * getAtomButtonSyntax relies on the element having this type.
	 */
	@Override
	ISyntaxElement createDefaultData() {
		return new FormFieldButtonSyntax();
	}
	
	@Override
	public String getDisplayName() {
		return Messages.getString("ButtonObject.DISPLAY_NAME");
	}
	
	@Override
	public FormFieldControlType getType() {
		return FormFieldControlType.BUTTON;
	}
	
	/**
	 * Every attribute accessor goes through this cast, so an element of another syntax type throws
	 * ClassCastException here.
	 */
	protected AtomFormFieldButtonSyntax getAtomButtonSyntax() {
		FormFieldButtonSyntax s = (FormFieldButtonSyntax)getElement();
		return s.getButton();
	}
	
	@Override
	public void setBounds(Rectangle bounds) {
		AtomFormFieldButtonSyntax element = getAtomButtonSyntax();
		Point pos = computeElementPosition(bounds.x, bounds.y);
		element.setX(new UnitValue(pos.x, UnitValue.INTERNAL));
		element.setY(new UnitValue(pos.y, UnitValue.INTERNAL));
		// A zero width or height is stored as null, which removes the attribute;
		// setupFormComponent then falls back to 50000 or 20000, so a button dragged to width 0
		// renders 50000 wide.
		element.setWidth(bounds.width == 0 ? null : new UnitValue(bounds.width, UnitValue.INTERNAL));
		element.setHeight(bounds.height == 0 ? null : new UnitValue(bounds.height, UnitValue.INTERNAL));
		fireSetBounds();
	}
	
	@Override
	public void setupFormComponent(FormComponent component) {
		if (component instanceof de.dorrevia.mtext.format.extensions.iforms.components.Button) {
			de.dorrevia.mtext.format.extensions.iforms.components.Button b = (de.dorrevia.mtext.format.extensions.iforms.components.Button)component;
			AtomFormFieldButtonSyntax bs = getAtomButtonSyntax();
			UnitValue width = bs.getWidth();
			// The fallbacks 50000 and 20000 equal the values of getDefaultWidth and
			// getDefaultHeight; a stored value is read in INTERNAL units and truncated to int.
			b.setWidth(width == null ? 50000 : (int) width.getValue(UnitValue.INTERNAL));
			UnitValue height = bs.getHeight();
			b.setHeight(height == null ? 20000 : (int) height.getValue(UnitValue.INTERNAL));
			Color value = bs.getBackgroundColor();
			// Background and the three active colours are set only when present, leaving the
			// component's own value on null, whereas border and text colour are passed on even
			// when null.
			if (value != null) {
				b.setBackgroundColor(value);
			}
			b.setBorderColor(bs.getBorderColor());
			b.setColor(bs.getColor());
			Boolean printable = bs.getPrintable();
			if (printable != null) {
				b.setPrintable(printable);
			}
			value = bs.getActiveBackgroundColor();
			if (value != null) {
				b.setActiveBackgroundColor(value);
			}
			value = bs.getActiveBorderColor();
			if (value != null) {
				b.setActiveBorderColor(value);
			}
			value = bs.getActiveColor();
			if (value != null) {
				b.setActiveColor(value);
			}
			FontInformation font = bs.getFont();
			if (font != null) {
				// The component receives the result of createCopy rather than the syntax's own
				// FontInformation instance.
				b.setFont(font.createCopy());
			}
			Boolean transparent = bs.getTransparent();
			if (transparent != null) {
				b.setTransparent(transparent);
			}
			String v = bs.getValue();
			String name = bs.getName();
			int pos = ((AbstractFormFieldSyntax)getElement()).getDocumentPosition();
			// A stored value is resolved through mResolver at the field's document position;
			// without one the field name becomes the label, and with neither the label is empty,
			// e.g. value null and name "submit" gives "submit".
			b.setValue(v == null ? (name == null ? "" : name) : mResolver.resolveText(pos, v));
		}
	}
	
	@Override
	protected int getDefaultWidth() {
		return 50000;
	}
	
	@Override
	protected int getDefaultHeight() {
		return 20000;
	}
	
	@Override
	public Rectangle getOriginalBounds() {
		AtomFormFieldButtonSyntax fs = getAtomButtonSyntax();
		UnitValue x = fs.getX();
		// A missing x or y reads as 0; width and height go through getSize, with true marking the
		// width and false the height.
		int xVal = x == null ? 0 : (int) x.getValue(UnitValue.INTERNAL);
		UnitValue y = fs.getY();
		int yVal = y == null ? 0 : (int) y.getValue(UnitValue.INTERNAL);
		return new Rectangle(xVal, yVal, getSize(fs.getWidth(), true), getSize(fs.getHeight(), false));
	}
	
	public Color getActiveColor() {
		return getAtomButtonSyntax().getActiveColor();
	}
	
	public Color getActiveBorderColor() {
		return getAtomButtonSyntax().getActiveBorderColor();
	}
	
	public Color getActiveBackgroundColor() {
		return getAtomButtonSyntax().getActiveBackgroundColor();
	}
	
	public void setActiveColor(Color value) {
		getAtomButtonSyntax().setActiveColor(value);
	}
	
	public void setActiveBorderColor(Color value) {
		getAtomButtonSyntax().setActiveBorderColor(value);
	}
	
	public void setActiveBackgroundColor(Color value) {
		getAtomButtonSyntax().setActiveBackgroundColor(value);
	}
	
	public FontInformation getFont() {
		return getAtomButtonSyntax().getFont();
	}
	
	public void setFont(FontInformation value) {
		getAtomButtonSyntax().setFont(value);
	}
	
	public String getValue() {
		return getAtomButtonSyntax().getValue();
	}
	
	public void setValue(String value) {
		getAtomButtonSyntax().setValue(value);
	}
	
	public Boolean getTransparent() {
		return getAtomButtonSyntax().getTransparent();
	}
	
	public void setTransparent(Boolean value) {
		getAtomButtonSyntax().setTransparent(value);
	}
}
