/*
 * Exposes the properties of a combobox model element in the Eclipse property sheet.
 * setupPropertyDescriptors registers descriptors for width, style, sorting, maximum length and
 * drop-down count. getPropertyValue reads each value from the ComboboxFieldSyntax behind the model
 * object and converts it to the form its descriptor edits. setPropertyValue converts it back,
 * writes it and fires a PropertyChangeEvent. Ids not handled here are passed to the superclass in
 * both directions, and the list-item dialog types inherited from the superclass are extended with
 * DATABASE.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.workbench.common.property.BooleanPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.DialogUnitValuePropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.IntegerPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.syntax.ComboboxFieldSyntax;
import de.dorrevia.mtext.workbench.modeldesigner.model.AbstractModelObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.event.PropertyChangeEvent;
import de.dorrevia.mtext.workbench.modeldesigner.model.property.UniversalListItemDialog.ListItemDialogType;

import java.util.Set;

import org.eclipse.ui.views.properties.ComboBoxPropertyDescriptor;

public class ComboboxPropertySource extends ListDialogItemPropertySource {

	// ID's fuer alle Properties der Combobox

	public final static String	PROPERTY_WIDTH = "width";

	protected final static String	PROPERTY_COMBOSTYLE = "combostyle";

	protected final static String PROPERTY_COMBOSORTED = "combosorted";

	public static final String	PROPERTY_MAX_LENGTH = "maxLength";

	protected final static String PROPERTY_DROP_COUNT = "dropcount";

	/**
	 * Contains (externalized) strings of combobox styles.
	 */
	String[] COMBOSTYLE = {mLocalizator.getString("COMBO_STYLE_EDITABLE"), mLocalizator.getString("COMBO_STYLE_LIST")};

	/**
	 * Erzeugt ein neues Property-Source-Objekt fuer ein Combobox.
	 * @param modelObject Modell-Objekt der Combobox mit den anzuzeigenden Properties.
	 */
	public ComboboxPropertySource(AbstractModelObject modelObject)
	{
		super(modelObject);
	}

	@Override
	protected String getHelpContextId()
	{
		return "ID_ComboboxProperties";
	}

	/**
	 * Erzeugt alle noetigen Property-Deskriptoren.
	 */
	void setupPropertyDescriptors()
	{
		super.setupPropertyDescriptors();

        // Position
        addPropertyDescriptor(PROPERTY_WIDTH, CATEGORY_POSITION, new DialogUnitValuePropertyDescriptor(PROPERTY_WIDTH, mLocalizator.getString("WIDTH"),
        		DialogUnitValue.DialogUnit.ColsWidth, DialogUnitValue.ONE_COL_WIDTH, null));

        // Allgemeine Eigenschaften
		addPropertyDescriptor(PROPERTY_COMBOSTYLE, CATEGORY_BASIC, new ComboBoxPropertyDescriptor(PROPERTY_COMBOSTYLE, mLocalizator.getString("COMBOSTYLE"), COMBOSTYLE));

		// Sorted
		addPropertyDescriptor(PROPERTY_COMBOSORTED, CATEGORY_BASIC, new BooleanPropertyDescriptor(PROPERTY_COMBOSORTED, mLocalizator.getString("SORTED")));

		// Maximum length accepts 0 up to Integer.MAX_VALUE, and the drop-down count below accepts
		// 1 up to Integer.MAX_VALUE.
		addPropertyDescriptor(PROPERTY_MAX_LENGTH, CATEGORY_BASIC, new IntegerPropertyDescriptor(PROPERTY_MAX_LENGTH, mLocalizator.getString("MAX_LENGTH"), 0, Integer.MAX_VALUE));

		// Dropcount
		addPropertyDescriptor(PROPERTY_DROP_COUNT, CATEGORY_BASIC, new IntegerPropertyDescriptor(PROPERTY_DROP_COUNT, mLocalizator.getString("DROP_DOWN_COUNT"), 1, Integer.MAX_VALUE));
	}

	/**
	 * Liefert den Wert fuer einen bestimmten Property.
	 * @param id ID des gesuchten Property (PROPERTY_*)
	 * @return Wert des Property
	 */
	public Object getPropertyValue(Object id)
	{
		// Every branch reads from this cast element, and the cast runs before delegating to the
		// superclass, so the model object's element must be a ComboboxFieldSyntax even for
		// inherited ids.
		ComboboxFieldSyntax combobox = (ComboboxFieldSyntax) mModelObject.getElement();

        if (PROPERTY_WIDTH.equals(id))
            return combobox.getWidth();

        if (id.equals(PROPERTY_MAX_LENGTH))
        {
        	// The integer descriptor works with strings, so the length is returned as text; a
        	// stored length of 0 or below shows as "0", e.g. -5 displays as "0" and 80 as "80".
        	return combobox.getMaxLength() > 0 ? Integer.valueOf(combobox.getMaxLength()).toString() : "0";
        }

		// ComboBoxPropertyDescriptor edits an Integer index into COMBOSTYLE, so 0 selects the
		// editable label and 1 the list label; setPropertyValue maps index 0 back to editable.
		if (PROPERTY_COMBOSTYLE.equals(id))
		{
			if (combobox.isEditable())
				return 0;

			return 1;
		}

		// Sorted uses the same encoding, 0 for sorted and 1 for unsorted, matching the check in
		// setPropertyValue.
		if (PROPERTY_COMBOSORTED.equals(id))
		{
			if (combobox.isSorted())
				return 0;

			return 1;
		}

		// Drop count is also returned as a string, e.g. 8 becomes "8".
		if (PROPERTY_DROP_COUNT.equals(id))
			return Integer.valueOf(combobox.getDropCount()).toString();

		return super.getPropertyValue(id);
	}

	/**
	 * Setzt den Wert fuer einen bestimmten Property.
	 * @param id ID des gesuchten Property (PROPERTY_*)
	 * @param value neuer Wert des Property
	 */
	public void setPropertyValue(Object id, Object value)
	{
		ComboboxFieldSyntax combobox = (ComboboxFieldSyntax) mModelObject.getElement();

        if (PROPERTY_WIDTH.equals(id))
        {
        	combobox.setWidth((DialogUnitValue) value);
    		mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
        }
        else if (id.equals(PROPERTY_MAX_LENGTH))
        {
        	// Expects the String given by the integer descriptor; Integer.valueOf throws
        	// NumberFormatException for non-numeric text before anything is set or fired.
        	combobox.setMaxLength(Integer.valueOf((String) value));
    		mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
        }
		else if (PROPERTY_COMBOSTYLE.equals(id))
		{
			// Index 0 of COMBOSTYLE means editable; any other index, e.g. 1, makes the combobox
			// list-only.
			boolean b = ((Integer) value).intValue() == 0;
			combobox.setEditable(b);
    		mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
		}
		else if (PROPERTY_COMBOSORTED.equals(id))
		{
			// Reverse of getPropertyValue: 0 sets sorted, any other Integer clears it.
			boolean b = ((Integer) value).intValue() == 0;
			combobox.setSorted(b);
    		mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
		}
		else if (PROPERTY_DROP_COUNT.equals(id))
		{
			// value.toString() accepts either a String or an Integer from the editor, e.g. "12"
			// and 12 both set 12.
			combobox.setDropCount(Integer.parseInt(value.toString()));
    		mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
		}
        else
        	super.setPropertyValue(id, value);
	}

	@Override
	protected Set<ListItemDialogType> getSupportedListItemTypes()
	{
		Set<ListItemDialogType> list = super.getSupportedListItemTypes();
		// Adds DATABASE to the set the superclass returns; if it is already there the set stays
		// unchanged.
		list.add(ListItemDialogType.DATABASE);
		return list;
	}

}
