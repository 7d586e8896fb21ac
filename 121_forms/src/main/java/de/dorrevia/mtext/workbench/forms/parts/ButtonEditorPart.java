/*
 * Adapts a form button to the property sheet. It reads the active colours, font, value and
 * transparency from the button model. Writes to those six properties are applied through a
 * ButtonCommand, and every id is also passed to the superclass.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.workbench.forms.model.ButtonObject;
import de.dorrevia.mtext.workbench.forms.model.SimpleObject;
import de.dorrevia.mtext.workbench.forms.model.command.ButtonCommand;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

public class ButtonEditorPart extends AbstractFormFieldEditorPart
{
	public ButtonEditorPart(SimpleObject model)
	{
		super(model);
	}
	
	@Override
	public IPropertyDescriptor[] getPropertyDescriptors()
	{
		IPropertyDescriptor[] propertyDescriptors = PropertySourceDescriptors.ButtonPropertyDescriptors.INSTANCE.getPropertyDescriptors();
		setupMutablePropertyDescriptors(propertyDescriptors);
		return propertyDescriptors;
	}
	
	@Override
	public Object getPropertyValue(Object id)
	{
		ButtonObject model = (ButtonObject) getModel();
		if ("ACTIVE_COLOR_PROPERTY".equals(id))
			return model.getActiveColor();
		else if ("ACTIVE_BORDER_COLOR_PROPERTY".equals(id))
			return model.getActiveBorderColor();
		else if ("ACTIVE_BACKGROUND_COLOR_PROPERTY".equals(id))
			return model.getActiveBackgroundColor();
		else if ("FORM_FIELD_FONT_PROPERTY".equals(id))
			return model.getFont();
		else if ("VALUE_PROPERTY".equals(id))
		{
			String value = model.getValue(); 
			// A button without a value shows as an empty string.
			return value == null ? "" : value;
		}
		else if ("TRANSPARENT_PROPERTY".equals(id))
		{
			Boolean value = model.getTransparent();
			// The three-state value maps null to 0, true to 1 and false to 2; the -1 intermediate
			// is shifted up by one, so an unset value gets its own entry.
			int index = value == null ? -1 : value ? 0 : 1; 
			return index + 1;
		}
		else
			return super.getPropertyValue(id);
	}

	@Override
	public void setPropertyValue(Object id, Object value)
	{
		ButtonObject model = (ButtonObject) getModel();
		if ("ACTIVE_BACKGROUND_COLOR_PROPERTY".equals(id) || 
			"TRANSPARENT_PROPERTY".equals(id) || 
			"ACTIVE_BORDER_COLOR_PROPERTY".equals(id) || 
			"ACTIVE_COLOR_PROPERTY".equals(id) ||
			"VALUE_PROPERTY".equals(id) ||
			"FORM_FIELD_FONT_PROPERTY".equals(id))
		{
			ButtonCommand command = new ButtonCommand(model, value, id);
			command.execute();
		}
		// Runs for every id, including the six just handled by the command, so the superclass also
		// sees each of those changes.
		super.setPropertyValue(id, value);
	}
	
	@Override
	protected boolean isTransparent()
	{
		ButtonObject model = (ButtonObject) getModel();
		Boolean transparent = model.getTransparent();
		// A null transparency counts as not transparent.
		if (transparent != null && transparent.booleanValue())
			return true;
		else
			return false;
		
	}
}
