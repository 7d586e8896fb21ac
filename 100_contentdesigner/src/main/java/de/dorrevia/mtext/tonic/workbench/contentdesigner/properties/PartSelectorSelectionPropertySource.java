/*
 * Adapts a PartSelectorObject to the property sheet for its selection properties. The rows come
 * from the shared PartSelectorSelectionPropertyDescriptors.INSTANCE and are built fresh for this
 * object on each call. Values are read and written through the object's own getPropertyValue and
 * setPropertyValue by id. getPartSelector gives callers the underlying DOM element. There is no
 * editable value and no default state, so reset does nothing.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.dom.part.selector.PartSelector;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.PartSelectorObject;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * Implementation of IPropertySource presenting the selection properties of a part selector.
 */
public class PartSelectorSelectionPropertySource implements IPropertySource
{
	private PartSelectorObject mPartSelectorObject;

	/**
	 * Creates a new instance.
	 */
	public PartSelectorSelectionPropertySource(PartSelectorObject partSelectorObject)
	{
		mPartSelectorObject = partSelectorObject;
	}

	/**
	 * @see IPropertySource#getEditableValue
	 */
	public Object getEditableValue()
	{
		return null;
	}

	/**
	 * Returns the related model object.
	 */
	public PartSelector getPartSelector()
	{
		// Reads the element through the wrapped object each time, so it reflects any element
		// change there.
		return mPartSelectorObject.getElement();
	}

	/**
	 * @see IPropertySource#getPropertyDescriptors
	 */
	public IPropertyDescriptor[] getPropertyDescriptors()
	{
		// Rebuilt on every call; the shared info list fixes which rows appear and in what order.
		PropertyDescriptorInfo[] infos = PropertyDescriptors.PartSelectorSelectionPropertyDescriptors.INSTANCE.getPropertyDescriptors();
		List<IPropertyDescriptor> descriptors = new ArrayList<IPropertyDescriptor>();

		for (PropertyDescriptorInfo info : infos)
		{
			descriptors.add(info.createPropertyDescriptor(mPartSelectorObject));
		}
		return descriptors.toArray(new IPropertyDescriptor[descriptors.size()]);
	}

	/**
	 * @see IPropertySource#getPropertyValue
	 */
	public Object getPropertyValue(Object propertyId)
	{
		return mPartSelectorObject.getPropertyValue(propertyId);
	}

	public boolean isPropertySet(Object propertyId)
	{
		// Always false, so the sheet treats no value as changed from a default.
		return false;
	}

	public void resetPropertyValue(Object propertyId)
	{
	}

	/**
	 * @see IPropertySource#setPropertyValue
	 */
	public void setPropertyValue(Object id, Object value)
	{
		mPartSelectorObject.setPropertyValue(id, value);
	}
}
