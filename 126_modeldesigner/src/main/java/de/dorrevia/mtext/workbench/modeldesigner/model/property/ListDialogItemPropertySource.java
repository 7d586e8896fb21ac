/*
 * Adds an "items" property to the property sources of list-based dialog fields. The descriptor is
 * a UniversalListItemPropertyDescriptor configured with the model's document name, a translation
 * key provider without a caption target, the resource bundle's locale and the set of list item
 * kinds the field accepts. Comboboxes and listboxes additionally accept data-model items. Reading
 * the property returns the list field element itself; writing it only fires a change event.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.AbstractListFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ComboboxFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ListboxFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.modeldesigner.dialogitem.ModelDialogFactoryProvider;
import de.dorrevia.mtext.workbench.modeldesigner.model.AbstractModelObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.event.PropertyChangeEvent;

import java.util.HashSet;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Abstract property source for dialog items that hold a list of items.
 */
public abstract class ListDialogItemPropertySource extends VariableDialogItemPropertySource {

	// property names
	public static final String PROPERTY_ITEMS = "items";		// items
	
	/**
	 * Available data source names.
	 */
	String mDataSourceNames[];

	public ListDialogItemPropertySource(AbstractModelObject modelObject) {
		super(modelObject);
	}

	/**
	 * @see de.dorrevia.mtext.workbench.modeldesigner.model.property.AbstractModelObjectPropertySource
	 * #setupPropertyDescriptors()
	 */
	void setupPropertyDescriptors() {
		// Inherited descriptors come first, so the items property is added after them.
		super.setupPropertyDescriptors();

		// add items property
		ModelDialogFactoryProvider dialogFactoryProvider = mModelObject.getDialogFactoryProvider();
		DocumentName modelName = dialogFactoryProvider.getRootSyntax().getDocumentName();
		MTextDocumentSyntax document = mModelObject.getDialogFactoryProvider().getRootSyntax();
		ResourceBundle resourceBundle = dialogFactoryProvider.getResourceBundle();
		// The locale is null when the model has no resource bundle.
		Locale currentLanguage = resourceBundle == null ? null : resourceBundle.getLocale();
		PropertyDescriptor items = new UniversalListItemPropertyDescriptor(
			PROPERTY_ITEMS,
			mLocalizator.getString("ITEMS"),
			modelName,
			new ModelTranslationKeyProvider(
				document, 
				null, 
				dialogFactoryProvider.getResourceBundle()),
			currentLanguage,
			getSupportedListItemTypes());
		// Registered in the basic category under the same id that getPropertyValue and
		// setPropertyValue check.
		addPropertyDescriptor(new Object[] {PROPERTY_ITEMS, CATEGORY_BASIC, items});
	}

	/**
	 * Return <code>true</code> if model object is a combobox or listbox.
	 */
	private boolean hasDataModelItemsProperty(AbstractModelObject modelObject) {
		ISyntaxElement element = modelObject.getElement();
		// Only combobox and listbox elements qualify; any other list field gets just the
		// value-list item type.
		if (!((element instanceof ComboboxFieldSyntax) || (element instanceof ListboxFieldSyntax))) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Return supported list item types.
	 */
	protected Set<UniversalListItemDialog.ListItemDialogType> getSupportedListItemTypes() {
		Set<UniversalListItemDialog.ListItemDialogType> types = new HashSet<UniversalListItemDialog.ListItemDialogType>();
		// VALUE_LIST_DSC is offered to every list field, so the set is never empty.
		types.add(UniversalListItemDialog.ListItemDialogType.VALUE_LIST_DSC);
		if (hasDataModelItemsProperty(mModelObject)) {
			types.add(UniversalListItemDialog.ListItemDialogType.DATA_MODEL);
		}
		return types;
	}
	
	/**
	 * @see org.eclipse.ui.views.properties.IPropertySource#getPropertyValue(Object)
	 */
	public Object getPropertyValue(Object id) {
		// The cast runs before the id check, so the element must be an AbstractListFieldSyntax for
		// every property id.
		AbstractListFieldSyntax listbox = (AbstractListFieldSyntax) mModelObject.getElement();
		if (PROPERTY_ITEMS.equals(id)) {
			// The element itself is handed to the items editor.
			return listbox;
		}
		return super.getPropertyValue(id);
	}

	/**
	 * @see org.eclipse.ui.views.properties.IPropertySource#setPropertyValue(Object, Object)
	 */
	public void setPropertyValue(Object id, Object value) {
		if (PROPERTY_ITEMS.equals(id)) {
			// The passed value is not stored here; only a PropertyChangeEvent is fired on the
			// model object.
			mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));		
		} else {
			super.setPropertyValue(id, value);
		}
	}

}
