/*
 * Exposes one property-sheet row per modification right of an element. The rights come from either
 * the allowed or the denied list of a ModificationRights value, chosen by the type id given at
 * construction. Each getPropertyDescriptors call rebuilds the rows and an id-to-operations map.
 * The per-row label providers read that map, so labels reflect the most recent build. Values are
 * not kept per row: getPropertyValue and getEditableValue return the whole ModificationRights
 * object for any id, and setPropertyValue replaces it.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.dom.part.ModificationRight;
import de.dorrevia.mtext.tonic.dom.part.ModificationRights;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Implementation of IPropertySource presenting the allowed or denied modification rights of an element.
 */
public class ModificationRightsPropertySource implements IPropertySource
{
	private ModificationRights mModificationRights;
	private AbstractObject mElement;
	private Object mModificationRightsType;
	/**
	 * Maps each synthetic row id to the text of that right's operations. It stays null until
	 * getPropertyDescriptors first runs, and each run replaces it with a new map.
	 */
	private Map<String, String> mOperationMap;

	/**
	 * Role value that is shown with a localized label instead of the raw string.
	 */
	private static final String MODIFICATION_ROLE_EVERYONE =  "_EVERYONE_"; //$NON-NLS-1$

	/**
	 * Creates a new instance.
	 */
	public ModificationRightsPropertySource(ModificationRights rights, AbstractObject element, Object id)
	{
		mModificationRights = rights;
		mElement = element;
		mModificationRightsType = id;
	}

	/**
	 * @see IPropertySource#getPropertyDescriptors
	 */
	public IPropertyDescriptor[] getPropertyDescriptors()
	{
		List<IPropertyDescriptor> descriptors = new ArrayList<IPropertyDescriptor>();
		mOperationMap = new HashMap<>();
		// Only an id equal to MODIFICATION_RIGHTS_ALLOWED selects the allowed list. Any other id,
		// including null, lists the denied rights.
		Iterator<ModificationRight> iterator = PropertyDescriptors.MODIFICATION_RIGHTS_ALLOWED.equals(mModificationRightsType) ? mModificationRights.getAllowed().iterator() : mModificationRights
		.getDenied().iterator();
		ModificationRightsPropertyDescriptorFactory factory = new ModificationRightsPropertyDescriptorFactory();
		int index = 0;

		while (iterator.hasNext())
		{
			ModificationRight modificationRight = iterator.next();
			// Ids are positional, so the third right becomes "MODIFICATION_RIGHT_2". They are
			// unique within one build but do not identify a right across rebuilds.
			String id = "MODIFICATION_RIGHT_" + index; //$NON-NLS-1$
			String role = modificationRight.getRole();
			if (role.equals(MODIFICATION_ROLE_EVERYONE))
			{
				role = Messages.getString("ModificationRightsDialog.Role.Label.EVERYONE"); //$NON-NLS-1$
			}
			Property modificationRightProperty = new Property(id, String.class);
			// The role becomes the row's display name, and the label provider keyed by id shows
			// the operations. mElement is passed as the model so the factory decides by element
			// kind whether an editor appears.
			PropertyDescriptor descriptor = (PropertyDescriptor) factory.createPropertyDescriptor(mElement, modificationRightProperty, role, new ModificationRightLabelProvider(id));
			// The label text is whatever the operations collection's toString produces.
			mOperationMap.put(id, modificationRight.getOperations().toString());
			descriptors.add(descriptor);
			index++;
		}
		return descriptors.toArray(new IPropertyDescriptor[descriptors.size()]);
	}

	public Object getPropertyValue(Object id)
	{
		// The id is ignored; every row reports the same ModificationRights object.
		return mModificationRights;
	}

	public boolean isPropertySet(Object id)
	{
		return false;
	}

	public void resetPropertyValue(Object id)
	{
	}

	public void setPropertyValue(Object id, Object value)
	{
		// value must be a ModificationRights, or the cast throws. Labels built earlier keep the
		// operations captured at their build until getPropertyDescriptors runs again.
		mModificationRights = (ModificationRights) value;
	}

	protected class ModificationRightLabelProvider extends LabelProvider
	{
		private Object mId;

		/**
		 * Creates a ModficationRightsLabelProvider for the defined ID.
		 */
		private ModificationRightLabelProvider(Object id)
		{
			mId = id;
		}

		/**
		 * Returns the operations of the modification right as the text.
		 */
		@Override
		public String getText(Object element)
		{
			// Returns null if mId is not in the current map, for example after a rebuild with
			// fewer rights.
			return mOperationMap.get(mId);
		}
	}

	public Object getEditableValue()
	{
		return mModificationRights;
	}
}
