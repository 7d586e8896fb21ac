package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.editor.model.IDialogDateField;
import de.dorrevia.mtext.editor.model.ModelErrorType;
import de.dorrevia.mtext.workbench.common.property.EditableComboBoxPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.syntax.DateEditFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.VariableValueCheckings;
import de.dorrevia.mtext.workbench.modeldesigner.model.EditFieldObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.event.PropertyChangeEvent;

import java.util.Arrays;

/**
 * Property-Source fuer ein Eingabefeld fuer ein Datum.
 *
 */
public class DateEditFieldPropertySource extends EditFieldPropertySource
{

	/**
	 * ID for the property containing the edit-field format. The ID is used in
	 * a propertySheet to identify the property.
	 */
	public final static String PROPERTY_DATEFORMAT = "dateformat";

	/**
	 * These are only suggestions in an editable combo. Any other typed format is stored as the
	 * text entered.
	 */
	final String[] DATEFORMATS_LABELS = { "dd.MM.yyyy", "dd.MM.yy", "yyyy-MM-dd", "yy-MM-dd", "MM/dd/yyyy", "MM/dd/yy",
			"HH:mm", "dd.MM.yyyy HH:mm" };

	/**
	 * Erzeugt ein neues Property-Source-Objekt fuer ein Eingabefeld.
	 * @param editFieldObject Modell-Objekt des Eingabefelds mit den anzuzeigenden Properties.
	 */
	public DateEditFieldPropertySource(EditFieldObject editFieldObject)
	{
		super(editFieldObject);
	}

	@Override
	protected String getHelpContextId()
	{
		return "ID_DateFieldProperties";
	}

	/**
	 * Erzeugt alle noetigen Property-Deskriptoren.
	 */
	void setupPropertyDescriptors()
	{
		super.setupPropertyDescriptors();

		// Configure the property descriptor
		EditableComboBoxPropertyDescriptor dateProperty = new EditableComboBoxPropertyDescriptor(PROPERTY_DATEFORMAT,
				mLocalizator.getString("DATEFORMAT"), DATEFORMATS_LABELS);

		// the width property is not offered for date fields
		removePropertyDescriptor("width");
		addPropertyDescriptor(PROPERTY_DATEFORMAT, CATEGORY_BASIC, dateProperty);
	}

	/**
	 * Liefert den Wert fuer einen bestimmten Property.
	 * @param id ID des gesuchten Property (PROPERTY_*)
	 * @return Wert des Property
	 */
	public Object getPropertyValue(Object id)
	{
		// The cast comes before the id check, so the element must be an IDialogDateField for every
		// property asked for, including inherited ones.
		IDialogDateField date = (IDialogDateField) mModelObject.getElement();
		if (id.equals(PROPERTY_DATEFORMAT))
			return date.getFormat();

		return super.getPropertyValue(id);
	}

	/**
	 * Setzt den Wert fuer einen bestimmten Property.
	 * @param id ID des gesuchten Property (PROPERTY_*)
	 * @param value neuer Wert des Property
	 */
	public void setPropertyValue(Object id, Object value)
	{
		if (id.equals(PROPERTY_DATEFORMAT))
		{
			// The setter needs the concrete DateEditFieldSyntax, because it also reads and
			// replaces the checkings.
			DateEditFieldSyntax date = (DateEditFieldSyntax) mModelObject.getElement();
			String format = (String) value;
			date.setFormat(format);
			mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));

			// remove the "ModelErrorType.DATE_FORMAT_ERROR" if date format is corrected
			VariableValueCheckings checkings = date.getCheckings();
			// Checkings are rebuilt for the new format only when a DATE_FORMAT_ERROR is recorded.
			// Otherwise they stay as they are.
			if (Arrays.asList(checkings.getCheckings()).contains(ModelErrorType.DATE_FORMAT_ERROR))
				date.setCheckings(checkings.modify(format));
		}
		else
			super.setPropertyValue(id, value);
	}
}
