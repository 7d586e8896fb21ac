/*
 * Adapts a PartSelectorChildObject to the property sheet. The row set comes from the shared
 * PartSelectorChildSelectionMembershipPropertyDescriptors.INSTANCE, and each entry is instantiated
 * for this child on every call. Reads and writes go straight to the child object by property id.
 * There is no editable value, isPropertySet always answers false and reset does nothing, so the
 * sheet never offers restoring a default here.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.PartSelectorChildObject;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;

public class PartSelectorChildSelectionMembershipPropertySource implements IPropertySource
{
	private PartSelectorChildObject mPartSelectorChildObject;

	/**
	 * Constructor.
	 */
	public PartSelectorChildSelectionMembershipPropertySource(PartSelectorChildObject partSelectorChildObject)
	{
		mPartSelectorChildObject = partSelectorChildObject;
	}

	/**
	 * @see IPropertySource#getEditableValue
	 */
	public Object getEditableValue()
	{
		return null;
	}

	/**
	 * @see IPropertySource#getPropertyDescriptors
	 */
	public IPropertyDescriptor[] getPropertyDescriptors()
	{
		PropertyDescriptorInfo[] infos = PropertyDescriptors.PartSelectorChildSelectionMembershipPropertyDescriptors.INSTANCE.getPropertyDescriptors();
		List<IPropertyDescriptor> descriptors = new ArrayList<IPropertyDescriptor>();

		for (PropertyDescriptorInfo info : infos)
		{
			// Each info yields a fresh descriptor bound to this child, so descriptors are not
			// shared between objects.
			descriptors.add(info.createPropertyDescriptor(mPartSelectorChildObject));
		}
		return descriptors.toArray(new IPropertyDescriptor[descriptors.size()]);
	}

	public Object getPropertyValue(Object id)
	{
		// The child object interprets the id; this class does no mapping.
		return mPartSelectorChildObject.getPropertyValue(id);
	}

	public boolean isPropertySet(Object id)
	{
		return false;
	}

	public void resetPropertyValue(Object id)
	{
	}

	/**
	 * @see IPropertySource#setPropertyValue
	 */
	public void setPropertyValue(Object id, Object value)
	{
		mPartSelectorChildObject.setPropertyValue(id, value);
	}
}
