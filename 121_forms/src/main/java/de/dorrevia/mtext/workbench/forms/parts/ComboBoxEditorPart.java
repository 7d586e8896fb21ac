package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.workbench.common.property.AutoCompleteTextPropertyValue;
import de.dorrevia.mtext.workbench.forms.model.ComboBoxObject;
import de.dorrevia.mtext.workbench.forms.model.SimpleObject;
import de.dorrevia.mtext.workbench.forms.model.command.ComboBoxCommand;
import de.dorrevia.mtext.workbench.forms.model.command.SetComboboxValuesCommand;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

/**
 * Part for edit operations / display of a {@link ComboBoxObject}.
 */
public class ComboBoxEditorPart extends AbstractFormFieldEditorPart
{
	// CONSTRUCTORS

	/**
	 * Creates a new instance for the given model.
	 */
	public ComboBoxEditorPart(SimpleObject model)
	{
		super(model);
	}

	// OVERRIDDEN METHODS

	/**
	 * Used to declare the properties of this part that can be edited.
	 * 
	 * @return The properties of this part
	 */
	@Override
	public IPropertyDescriptor[] getPropertyDescriptors()
	{
		IPropertyDescriptor[] propertyDescriptors = PropertySourceDescriptors.ComboboxPropertyDescriptors.INSTANCE.getPropertyDescriptors();
		setupMutablePropertyDescriptors(propertyDescriptors);

		return propertyDescriptors;
	}

	// OVERRIDDEN IPropertySource METHODS

	/**
	 * Returns the value for the property with the given id.
	 * 
	 * @param id
	 *            Id of the property to get
	 * @return Read value
	 */
	@Override
	public Object getPropertyValue(Object id)
	{
		ComboBoxObject model = (ComboBoxObject)getModel();
		if ("EDITABLE_PROPERTY".equals(id))
		{
			// Result is the index of the model value + 1
			Boolean editable = model.getEditable();
			// The editable flag maps to a choice index: null gives 0, true gives 1, false gives 2.
			int index = (editable == null) ? -1 : (editable.booleanValue() ? 0 : 1);

			return Integer.valueOf(index + 1);
		}
		if ("DEFAULT_VALUE_PROPERTY".equals(id))
		{
			String value = model.getDefaultValue();
			// A null default value is shown as an empty string.
			return value == null ? "" : value;
		}
		if ("VALUES_PROPERTY".equals(id))
		{
			final IWorkbenchPage activePage = Workbench.getInstance().getActiveWorkbenchWindow().getActivePage();
			// Without an active page or editor, or when the input is not a file, the edited file
			// is null.
			final IEditorPart activeEditor = (activePage == null ? null : activePage.getActiveEditor());
			final IFile editedFile = (activeEditor == null ? null : (IFile)activeEditor.getEditorInput().getAdapter(
				IFile.class));
			String values = model.getValues();
			return new AutoCompleteTextPropertyValue(values == null ? "" : values, model.getElement(), editedFile);
		}
		if ("FORM_FIELD_FONT_PROPERTY".equals(id))
			return model.getFont();

		return super.getPropertyValue(id);
	}

	/**
	 * Sets a new value for the property with the given id.
	 * 
	 * @param id
	 *            Id of the property to set
	 * @param value
	 *            Value to set
	 */
	@Override
	public void setPropertyValue(Object id, Object value)
	{
		ComboBoxObject model = (ComboBoxObject)getModel();
		if ("VALUES_PROPERTY".equals(id))
		{
			// Set new values
			if (value != null)
			{
				// A null value leaves the values unchanged; otherwise the text goes through
				// SetComboboxValuesCommand.
				String text = ((AutoCompleteTextPropertyValue)value).getText();
				final SetComboboxValuesCommand cmd = new SetComboboxValuesCommand(model, text);
				cmd.execute();
			}
		}
		else if ("DEFAULT_VALUE_PROPERTY".equals(id)
			|| "EDITABLE_PROPERTY".equals(id)
			|| "FORM_FIELD_FONT_PROPERTY".equals(id))
		{
			// Set default value, editable flag or font
			final ComboBoxCommand command = new ComboBoxCommand(model, value, id);
			command.execute();
		}
		// The superclass is called for every id, including those already handled above.
		super.setPropertyValue(id, value);
	}
}
