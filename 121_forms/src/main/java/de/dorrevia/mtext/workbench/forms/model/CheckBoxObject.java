/*
 * Editor model for a checkbox form field whose attributes live in the AtomFormFieldCheckboxSyntax
 * nested inside a FormFieldCheckBoxSyntax, reached through getAtomCheckBox. A checkbox keeps one
 * size value for both sides: setBounds stores only the width as that size, and getOriginalBounds
 * feeds it into both width and height. setupFormComponent maps the stored attributes onto a
 * Checkbox component and turns the textual checked flag into a boolean.
 */
package de.dorrevia.mtext.workbench.forms.model;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.FormFieldControlType;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.format.extensions.iforms.components.Checkbox;
import de.dorrevia.mtext.format.extensions.iforms.components.FormComponent;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.AtomFormFieldCheckboxSyntax;
import de.dorrevia.mtext.workbench.common.syntax.FormFieldCheckBoxSyntax;
import de.dorrevia.mtext.workbench.forms.Messages;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Represents a checkbox form field.
 */
public class CheckBoxObject extends AbstractFormFieldObject {

	/**
	 * Creates a new instance with the passed in syntax element
	 * @param element The syntax element
	 */
	public CheckBoxObject(ISyntaxElement element) {
		super(element);
	}

	/**
	 * Creates a new instance with no initial syntax element.
	 */
	public CheckBoxObject() {
		this(null);
	}

	@Override
	ISyntaxElement createDefaultData() {
		return new FormFieldCheckBoxSyntax();
	}

	@Override
	public String getDisplayName() {
		return Messages.getString("CheckBoxObject.DISPLAY_NAME");
	}

	@Override
	public FormFieldControlType getType() {
		return FormFieldControlType.CHECKBOX;
	}

	/**
	 * Casts the element to FormFieldCheckBoxSyntax, the type createDefaultData supplies; any other
	 * element type throws ClassCastException.
	 */
	private AtomFormFieldCheckboxSyntax getAtomCheckBox() {
		FormFieldCheckBoxSyntax s = (FormFieldCheckBoxSyntax) getElement();
		return s.getCheckbox();
	}

	@Override
	public void setupFormComponent(FormComponent component) {
		if (component instanceof Checkbox) {
			Checkbox cb = (Checkbox) component;
			AtomFormFieldCheckboxSyntax cbs = getAtomCheckBox();

			UnitValue size = cbs.getSize();
			// With no stored size the component gets 20000, the same value getDefaultWidth and
			// getDefaultHeight return.
			cb.setSize(size == null ? 20000 : (int) size.getValue(UnitValue.INTERNAL));

			Color value = cbs.getBackgroundColor();
			if (value != null) {
				cb.setBackgroundColor(value);
			}
			cb.setBorderColor(cbs.getBorderColor());
			cb.setColor(cbs.getColor());
			Boolean printable = cbs.getPrintable();
			if (printable != null) {
				cb.setPrintable(printable);
			}
			// The checked text is compared after toLowerCase. "1", "true" and "yes" (e.g. "YES")
			// check the box. Any other text, such as "0" or "on", unchecks it. Null leaves the
			// component's state as it was.
			String checked = cbs.getChecked();
			if (checked != null) {
				checked = checked.toLowerCase();
				cb.setChecked("1".equals(checked) || "true".equals(checked) || "yes".equals(checked));
			}
		}
	}

	@Override
	public void setBounds(Rectangle bounds) {
		AtomFormFieldCheckboxSyntax element = getAtomCheckBox();
		Point pos = computeElementPosition(bounds.x, bounds.y);
		element.setX(new UnitValue(pos.x, UnitValue.INTERNAL));
		element.setY(new UnitValue(pos.y, UnitValue.INTERNAL));
		// Only bounds.width is kept and bounds.height is ignored, because the same size value
		// feeds both sides in getOriginalBounds; a width of 0 clears the size, which
		// setupFormComponent turns into 20000.
		element.setSize(bounds.width == 0 ? null : new UnitValue(bounds.width, UnitValue.INTERNAL));
		fireSetBounds();
	}

	@Override
	protected int getDefaultWidth() {
		return 20000;
	}

	@Override
	protected int getDefaultHeight() {
		return 20000;
	}

	@Override
	public Rectangle getOriginalBounds() {
		AtomFormFieldCheckboxSyntax cbs = getAtomCheckBox();
		UnitValue x = cbs.getX();
		int xVal = x == null ? 0 : (int) x.getValue(UnitValue.INTERNAL);
		UnitValue y = cbs.getY();
		int yVal = y == null ? 0 : (int) y.getValue(UnitValue.INTERNAL);
		UnitValue size = cbs.getSize();
		return new Rectangle(xVal, yVal, getSize(size, true), getSize(size, false));
	}
	
	public String getChecked() {
		return getAtomCheckBox().getChecked();
	}
	
	public void setChecked(String value) {
		getAtomCheckBox().setChecked(value);
	}
	
	public UnitValue getSize() {
		return getAtomCheckBox().getSize();
	}
	
	public void setSize(UnitValue size) {
		getAtomCheckBox().setSize(size);
		// Changing the size changes the bounds, so listeners are told through fireSetBounds;
		// setChecked sends no such notification.
		fireSetBounds();
	}
}
