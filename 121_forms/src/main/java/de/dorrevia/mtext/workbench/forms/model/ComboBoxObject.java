/*
 * Editor model for a combo box form field, storing all attributes in the
 * AtomFormFieldComboboxSyntax nested in a FormFieldComboBoxSyntax and reached through
 * getAtomComboboxSyntax. setBounds and getOriginalBounds move geometry between the editor and that
 * atom in INTERNAL units, and fireSetBounds tells listeners of each change. setupFormComponent
 * fills a Combobox component from the atom: it applies size defaults, resolves the default value
 * against the field's document position, and splits the stored option string into separate
 * entries. The plain getters and setters read and write the atom directly.
 */
package de.dorrevia.mtext.workbench.forms.model;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.FormFieldControlType;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.format.extensions.iforms.components.Combobox;
import de.dorrevia.mtext.format.extensions.iforms.components.FormComponent;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.AbstractFormFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomFormFieldComboboxSyntax;
import de.dorrevia.mtext.workbench.common.syntax.FormFieldComboBoxSyntax;
import de.dorrevia.mtext.workbench.forms.Messages;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Represents a combo box form field.
 */
public class ComboBoxObject extends AbstractFormFieldObject {

	/**
	 * Creates a new instance with the passed in syntax element
	 * @param element The syntax element
	 */
	public ComboBoxObject(ISyntaxElement element) {
		super(element);
	}
	
	/**
	 * Creates a new instance with no initial syntax element.
	 */
	public ComboBoxObject() {
		this(null);
	}
	
	@Override
	ISyntaxElement createDefaultData() {
		return new FormFieldComboBoxSyntax();
	}
	
	@Override
	public String getDisplayName() {
		return Messages.getString("ComboBoxObject.DISPLAY_NAME");
	}
	
	@Override
	public FormFieldControlType getType() {
		return FormFieldControlType.COMBOBOX;
	}
	
	@Override
	public void setBounds(Rectangle bounds) {
		AtomFormFieldComboboxSyntax element = getAtomComboboxSyntax();
		Point pos = computeElementPosition(bounds.x, bounds.y);
		element.setX(new UnitValue(pos.x, UnitValue.INTERNAL));
		element.setY(new UnitValue(pos.y, UnitValue.INTERNAL));
		// A zero width or height is written as null, so setupFormComponent later uses 200000 or
		// 20000 in its place.
		element.setWidth(bounds.width == 0 ? null : new UnitValue(bounds.width, UnitValue.INTERNAL));
		element.setHeight(bounds.height == 0 ? null : new UnitValue(bounds.height, UnitValue.INTERNAL));
		fireSetBounds();
	}
	
	/**
	 * Casts to FormFieldComboBoxSyntax, the type createDefaultData supplies; any other element
	 * type throws ClassCastException.
	 */
	protected AtomFormFieldComboboxSyntax getAtomComboboxSyntax() {
		FormFieldComboBoxSyntax s = (FormFieldComboBoxSyntax)getElement();
		return s.getCombobox();
	}
	
	@Override
	public void setupFormComponent(FormComponent component) {
		if (component instanceof Combobox) {
			Combobox combo = (Combobox)component;
			AtomFormFieldComboboxSyntax cs = getAtomComboboxSyntax();
			UnitValue width = cs.getWidth();
			// The defaults are 200000 wide and 20000 high, the same values getDefaultWidth and
			// getDefaultHeight return; stored values are truncated to int.
			combo.setWidth(width == null ? 200000 : (int) width.getValue(UnitValue.INTERNAL));
			UnitValue height = cs.getHeight();
			combo.setHeight(height == null ? 20000 : (int) height.getValue(UnitValue.INTERNAL));
			
	    	Color value = cs.getBackgroundColor();
	    	if (value != null) {
	    		combo.setBackgroundColor(value);
	    	}
	    	// Border colour and text colour are passed on even when null, unlike the background
	    	// colour above.
	    	combo.setBorderColor(cs.getBorderColor()); 
	    	String defaultValue = cs.getDefaultValue();
	    	// A default value is passed through mResolver.resolveText at the element's document
	    	// position before it reaches the component; a null default value leaves the component
	    	// unchanged.
	    	int pos = ((AbstractFormFieldSyntax)getElement()).getDocumentPosition();
	    	if (defaultValue != null) {
	    		combo.setDefaultValue(mResolver.resolveText(pos, defaultValue));
	    	}
	    	combo.setColor(cs.getColor());
	    	Boolean printable = cs.getPrintable();
	    	if (printable != null) {
	    		combo.setPrintable(printable);
	    	}
	    	Boolean editable = cs.getEditable();
	    	if (editable != null) {
	    		combo.setEditable(editable); 
	    	}
	    	// Options are kept as one semicolon-separated string. String.split turns "A;B;C" into
	    	// three entries, keeps the empty middle entry in "A;;B", and drops the trailing empty
	    	// one in "A;B;". When StringUtilities.isEmpty reports the string empty, no options are
	    	// set.
	    	String values = cs.getValues();
	    	if (!StringUtilities.isEmpty(values)) {
	    		combo.setValues(values.split(";"));
	    	}
	    	FontInformation font = cs.getFont();
	    	if (font != null) {
	    		// The component receives the result of createCopy rather than the syntax's own
	    		// FontInformation instance.
	    		combo.setFont(font.createCopy());
	    	}
		}
	}
	
	@Override
	protected int getDefaultWidth() {
		return 200000;
	}
	
	@Override
	protected int getDefaultHeight() {
		return 20000;
	}
	
	@Override
	public Rectangle getOriginalBounds() {
		AtomFormFieldComboboxSyntax cs = getAtomComboboxSyntax();
		UnitValue x = cs.getX();
		// An absent x or y coordinate reads as 0.
		int xVal = x == null ? 0 : (int) x.getValue(UnitValue.INTERNAL);
		
		UnitValue y = cs.getY();
		int yVal = y == null ? 0 : (int) y.getValue(UnitValue.INTERNAL);
				
		return new Rectangle(xVal, yVal, getSize(cs.getWidth(), true), getSize(cs.getHeight(), false));
	}
	
	public Boolean getEditable() {
		return getAtomComboboxSyntax().getEditable();
	}
	
	public String getDefaultValue() {
		return getAtomComboboxSyntax().getDefaultValue();
	}
	
	public String getValues() {
		return getAtomComboboxSyntax().getValues();
	}
	
	/**
	 * Unlike setBounds, these setters fire no notification after writing to the atom.
	 */
	public void setEditable(Boolean value) {
		getAtomComboboxSyntax().setEditable(value);
	}
	
	public void setDefaultValue(String value) {
		getAtomComboboxSyntax().setDefaultValue(value);
	}
	
	public void setValues(String value) {
		getAtomComboboxSyntax().setValues(value);
	}
	
	public FontInformation getFont() {
		return getAtomComboboxSyntax().getFont();
	}
	
	public void setFont(FontInformation value) {
		getAtomComboboxSyntax().setFont(value);
	}
}
