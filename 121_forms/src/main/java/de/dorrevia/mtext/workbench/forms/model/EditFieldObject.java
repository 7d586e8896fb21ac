/*
 * Wraps a text-field form field syntax element so the forms designer can edit it. Every property
 * accessor reads or writes the nested atom text field that getAtomTextField takes from the owning
 * element. setBounds turns designer coordinates into element positions stored in internal units,
 * and getOriginalBounds reads them back. setupFormComponent copies the stored properties onto a
 * Textfield component, filling in fixed default sizes and leaving component values alone where the
 * element has none. countDefaultMaxLength works out a character limit for comb fields that have no
 * explicit maximum length.
 */
package de.dorrevia.mtext.workbench.forms.model;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.AlignmentOption;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.FormFieldControlType;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.format.extensions.iforms.components.FormComponent;
import de.dorrevia.mtext.format.extensions.iforms.components.TextComponent;
import de.dorrevia.mtext.format.extensions.iforms.components.Textfield;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.AbstractFormFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomFormFieldTextfieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.FormFieldTextFieldSyntax;
import de.dorrevia.mtext.workbench.forms.Messages;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Model object that represents an edit field in a FOCoS forms document fragment
 * 
 */
public class EditFieldObject extends AbstractFormFieldObject {

	/**
	 * Divisor applied to the font point size in countDefaultMaxLength; see the worked example
	 * there.
	 */
	private static final int SIZE_DIVISOR_CONST = 1000;

	public EditFieldObject() {
		this(null);
	}
	
    public EditFieldObject(ISyntaxElement data) {
    	super(data);
    }
    
	@Override
	ISyntaxElement createDefaultData() {
		return new FormFieldTextFieldSyntax();
	}

	@Override
	public String getDisplayName() {
		return Messages.getString("EditFieldObject.DISPLAY_NAME"); //$NON-NLS-1$
	}

	@Override
	public FormFieldControlType getType() {
		return FormFieldControlType.TEXTFIELD;
	}

	/**
	 * Set a new bounds for the edit field
	 * 
	 * @param value value that contains the new edit field bounds 
	 */
	@Override
	public void setBounds(Rectangle value) {
		AtomFormFieldTextfieldSyntax element = getAtomTextField();
		Point pos = computeElementPosition(value.x, value.y);
		element.setX(new UnitValue(pos.x, UnitValue.INTERNAL));
		element.setY(new UnitValue(pos.y, UnitValue.INTERNAL));
		// A zero width or height is stored as null, so the dimension is left unset rather than
		// recorded as zero; setupFormComponent then uses its default size for it.
		element.setWidth(value.width == 0 ? null : new UnitValue(value.width, UnitValue.INTERNAL));
		element.setHeight(value.height == 0 ? null : new UnitValue(value.height, UnitValue.INTERNAL));
		fireSetBounds();
	}

	/**
	 * Retrieve the associated atom textfield element
	 * 
	 * @return instance of associated syntax element
	 */
	protected AtomFormFieldTextfieldSyntax getAtomTextField() {
		// Throws ClassCastException if the element is not a FormFieldTextFieldSyntax; every
		// accessor in this class goes through here.
		return ((FormFieldTextFieldSyntax) getElement()).getTextField();
	}

	@Override
	public void setupFormComponent(FormComponent component) {
		// Components of any other type are ignored.
		if (component instanceof Textfield) {
			Textfield editFieldComponent = (Textfield) component;
			AtomFormFieldTextfieldSyntax element = getAtomTextField();
			
			UnitValue width = element.getWidth();
			// A missing width falls back to 200000 and a missing height to 20000, the same values
			// getDefaultWidth and getDefaultHeight return; keep them in step when changing either.
			editFieldComponent.setWidth(width == null ? 200000 : (int) width.getValue(UnitValue.INTERNAL));  
			
			UnitValue height = element.getHeight();
			editFieldComponent.setHeight(height == null ? 20000 : (int) height.getValue(UnitValue.INTERNAL));  
			
			Color c = element.getBackgroundColor();
			if (c != null) {
				editFieldComponent.setBackgroundColor(c);
			}
			
			// Border colour and text colour are copied even when null, unlike background colour,
			// where the component keeps its own value when the element has none.
			editFieldComponent.setBorderColor(element.getBorderColor());
				
			String text = element.getText();
			int docPos = ((AbstractFormFieldSyntax)getElement()).getDocumentPosition();
			// Stored text is passed to mResolver together with the element's document position;
			// null text becomes an empty string and skips the resolver.
			editFieldComponent.setText(text == null ? "" : mResolver.resolveText(docPos, text)); //$NON-NLS-1$
	
			AlignmentOption alignment = element.getAlignment();
			if (alignment != null) {
				// The component receives the enum ordinal, the same integer form that getAlignment
				// exposes.
				editFieldComponent.setAlignment(alignment.ordinal());
			}
			
			editFieldComponent.setColor(element.getColor());
	
			FontInformation font = element.getFont();
			if (font != null) {
				// The component gets the result of createCopy rather than the element's own
				// FontInformation instance.
				editFieldComponent.setFont(font.createCopy());
			}
			
			// These Boolean flags and the max length below are copied only when set, so unset
			// values leave the component's values unchanged.
			Boolean value = element.getHidden();
			if (value != null) {
				editFieldComponent.setHidden(value);
			}
			
			value = element.getMultiline();
			if (value != null) {
				editFieldComponent.setMultiline(value);
			}
			
			value = element.getDoNotScroll();
			if (value != null) {
				editFieldComponent.setDoNotScroll(value); 
			}
			
			value = element.getPrintable();
			if (value != null) {
				editFieldComponent.setPrintable(value);
			}
			
			value = element.getTransparent();
			if (value != null) {
				editFieldComponent.setTransparent(value);
			}
			
			value = element.getComb();
			if (value != null) {
				editFieldComponent.setComb(value);
			}
			
			Integer intValue = element.getMaxLength();
			if (intValue != null) {
				editFieldComponent.setMaxLength(intValue);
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
		AtomFormFieldTextfieldSyntax atom = getAtomTextField();
		UnitValue uv = atom.getX();
		int x = uv == null ? 0 : (int) uv.getValue(UnitValue.INTERNAL);
		uv = atom.getY();
		int y = uv == null ? 0 : (int) uv.getValue(UnitValue.INTERNAL);
		Rectangle bounds = new Rectangle(x, y, getSize(atom.getWidth(), true), getSize(atom.getHeight(), false)); 
		return bounds;
	}
	
	public Boolean getMultiline() {
		return getAtomTextField().getMultiline();
	}
	
	public Boolean getDoNotScroll() {
		return getAtomTextField().getDoNotScroll();
	}
	
	public void setDoNotScroll(Boolean value) {
		getAtomTextField().setDoNotScroll(value);
	}
	
	public void setMultiline(Boolean value) {
		getAtomTextField().setMultiline(value);
	}
	
	public Integer getMaxLength() {
		return getAtomTextField().getMaxLength();
	}

	public void setMaxLength(Integer value) {
		getAtomTextField().setMaxLength(value);
	}

	public void setFont(FontInformation value) {
		getAtomTextField().setFont(value);
	}
	
	public FontInformation getFont() {
		return getAtomTextField().getFont();
	}
	
	public String getText() {
		return getAtomTextField().getText();
	}
	
	public void setText(String value) {
		getAtomTextField().setText(value);
	}
	
	public Integer getAlignment() {
		// Alignment is exposed as the enum ordinal, or null when unset; setAlignment maps an
		// integer back through AlignmentOption.get.
		AlignmentOption v = getAtomTextField().getAlignment();
		return v == null ? null : v.ordinal();
	}
	
	public void setAlignment(Integer value) {
		getAtomTextField().setAlignment(AlignmentOption.get(value));
	}
	
	public Boolean getTransparent() {
		return getAtomTextField().getTransparent();
	}
	
	public void setTransparent(Boolean value) {
		getAtomTextField().setTransparent(value);
	}
	
	public Boolean getComb() {
		return getAtomTextField().getComb();
	}

	public void setComb(Boolean value) {
		getAtomTextField().setComb(value);
	}
	
	/**
	 * Get the maximum number of chars allowed for the field.
	 * 
	 * To get this information we must take the combField into consideration. If the combField is true we must count the number of allowed characters by
	 * calculation.
	 * 
	 * @return the max length of the string for this field
	 */
	public Integer countDefaultMaxLength() {
		// The computed limit applies only to comb fields without an explicit maximum length; in
		// every other case the stored max length is returned, which may be null.
		if (getComb() != null && getComb() && getMaxLength() == null) {

			FontInformation fi = getFont();
			UnitValue uv = getAtomTextField().getWidth();
			int w = uv == null ? 200000 : (int) uv.getValue(UnitValue.INTERNAL);
			// A missing font or a point size of zero falls back to the point size of
			// TextComponent.DEFAULT_FONT_INFO, truncated to int.
			int fontSize = fi != null && fi.getPointSize() != 0 ? (int) fi.getPointSize() : (int) TextComponent.DEFAULT_FONT_INFO.getPointSize();

			// Integer division truncates: a width of 200000 internal units and a 10-point font
			// give 200000 / (10 * 1000) = 20 characters.
			return w / (fontSize * SIZE_DIVISOR_CONST);

		} else {
			return getMaxLength();
		}
	}
}
