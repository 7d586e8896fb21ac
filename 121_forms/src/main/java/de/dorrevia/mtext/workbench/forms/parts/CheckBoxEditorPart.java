/*
 * Adapts a form check box to the property sheet. Size comes from the model's bounds width, and the
 * checked state is converted with propertyToEditor. Writes to these two properties are converted
 * back with editorToProperty and applied through a CheckBoxCommand.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.workbench.forms.model.CheckBoxObject;
import de.dorrevia.mtext.workbench.forms.model.SimpleObject;
import de.dorrevia.mtext.workbench.forms.model.command.CheckBoxCommand;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

public class CheckBoxEditorPart extends AbstractFormFieldEditorPart
{	
	public CheckBoxEditorPart(SimpleObject model)
	{
		super(model);
	}
	
	@Override
	public IPropertyDescriptor[] getPropertyDescriptors()
	{
		IPropertyDescriptor[] propertyDescriptors = PropertySourceDescriptors.CheckboxPropertyDescriptors.INSTANCE.getPropertyDescriptors();
		setupMutablePropertyDescriptors(propertyDescriptors);
		return propertyDescriptors;
	}

	@Override
	public Object getPropertyValue(Object id)
	{
		CheckBoxObject model = (CheckBoxObject) getModel();
		if ("SIZE_PROPERTY".equals(id))
			return new UnitValue(model.getBounds().width, UnitValue.INTERNAL);
		else if ("CHECKED_PROPERTY".equals(id))
			return propertyToEditor(id, model.getChecked());
		else
			return super.getPropertyValue(id);
	}

	@Override
	public void setPropertyValue(Object id, Object value)
	{
		CheckBoxObject model = (CheckBoxObject) getModel();
		if ("CHECKED_PROPERTY".equals(id) || "SIZE_PROPERTY".equals(id))
		{
			value = editorToProperty(id, value);
			CheckBoxCommand command = new CheckBoxCommand(model, value, id);
			command.execute();
		}
		// Runs for every id; for checked and size it receives the value already converted above.
		super.setPropertyValue(id, value);
	}
}
