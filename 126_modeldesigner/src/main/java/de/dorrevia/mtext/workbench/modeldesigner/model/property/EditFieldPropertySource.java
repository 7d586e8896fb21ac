/*
 * Shows an edit field's width, maximum length and attributes in the property sheet, added to the
 * properties the parent source already supplies. setupPropertyDescriptors registers one descriptor
 * per id. getPropertyValue and setPropertyValue route each id to the underlying IDialogEditField
 * and pass unknown ids to the parent. Each change is written to the field first and then announced
 * with a PropertyChangeEvent on the model object.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.editor.model.IDialogEditField;
import de.dorrevia.mtext.editor.model.ImgEditFieldAttributes;
import de.dorrevia.mtext.workbench.common.property.DialogUnitValuePropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.IntegerPropertyDescriptor;
import de.dorrevia.mtext.workbench.modeldesigner.model.EditFieldObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.event.PropertyChangeEvent;

public class EditFieldPropertySource extends VariableDialogItemPropertySource
{
	public static final String PROPERTY_WIDTH = "width";

	public static final String PROPERTY_MAX_LENGTH = "max. length";

	public EditFieldPropertySource(EditFieldObject editFieldObject)
	{
		super(editFieldObject);
	}

	protected String getHelpContextId()
	{
		return "ID_EditFieldProperties";
	}

	void setupPropertyDescriptors()
	{
		super.setupPropertyDescriptors();

		addPropertyDescriptor(new Object[] {
				PROPERTY_WIDTH,
				CATEGORY_POSITION,
				new DialogUnitValuePropertyDescriptor(PROPERTY_WIDTH, mLocalizator.getString("WIDTH"),
						DialogUnitValue.DialogUnit.ColsWidth, DialogUnitValue.ONE_COL_WIDTH, null) });

		addPropertyDescriptor(new Object[] {
				PROPERTY_MAX_LENGTH,
				CATEGORY_BASIC,
				new IntegerPropertyDescriptor(PROPERTY_MAX_LENGTH, mLocalizator.getString("MAX_LENGTH"), 0,
						Integer.MAX_VALUE) });

		// The id "atributtes" has no constant, so this literal must match the ones in
		// getPropertyValue and setPropertyValue.
		addPropertyDescriptor(new Object[] {
				"atributtes",
				CATEGORY_BASIC,
				new EditFieldAttributesPropertyDescriptor("atributtes",
								mLocalizator.getString("ATTRIBUTES"), this) });
	}

	/**
	 * Max length is returned as a String, and a stored value of zero or below shows as "0".
	 * Example: -1 reads "0", and 25 reads "25".
	 */
	public Object getPropertyValue(Object id)
	{
		IDialogEditField editField = (IDialogEditField) mModelObject.getElement();
		if (id.equals(PROPERTY_WIDTH)) return editField.getWidth();
		else if ("atributtes".equals(id)) {
			ImgEditFieldAttributes attr = editField.getAttributes();
			return attr;
		}
		else if (id.equals(PROPERTY_MAX_LENGTH)) return editField.getMaxLength() > 0 ? Integer.valueOf(
				editField.getMaxLength()).toString() : "0";
		else return super.getPropertyValue(id);
	}

	public void setPropertyValue(Object id, Object value)
	{
		IDialogEditField editField = (IDialogEditField) mModelObject.getElement();
		if (id.equals(PROPERTY_WIDTH))
		{
			editField.setWidth((DialogUnitValue) value);
			mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
		}
		else if (id.equals(PROPERTY_MAX_LENGTH))
		{
			// The value must be a String holding a decimal integer. Anything else, including null,
			// throws NumberFormatException before the field changes.
			editField.setMaxLength(Integer.valueOf((String) value).intValue());
			mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
		}
		else if ("atributtes".equals(id)) {
			editField.setAttributes((ImgEditFieldAttributes) value);
			mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
		}
		else super.setPropertyValue(id, value);
	}
}
