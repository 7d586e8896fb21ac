package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * A row whose value reaches, through an indirection, an object described by a nested set of
 * property descriptors. The row shows the nested values that its filters let through, or the
 * value itself where it reaches no such object; it cannot be edited.
 */
public class PropertySheetIndirectionDescriptor extends PropertyDescriptor
{
	private final PropertySheetIndirection mIndirection;

	private final PropertyDescriptors mDescriptors;

	private IPropertySheetEntryFilter[] mFilters = new IPropertySheetEntryFilter[0];

	/**
	 * A row for the property that the indirection starts from.
	 */
	public PropertySheetIndirectionDescriptor(String displayName, PropertySheetIndirection indirection,
			PropertyDescriptors descriptors)
	{
		this(indirection.getProperty(), displayName, indirection, descriptors);
	}

	public PropertySheetIndirectionDescriptor(Object id, String displayName, PropertySheetIndirection indirection,
			PropertyDescriptors descriptors)
	{
		super(id, displayName);
		mIndirection = indirection;
		mDescriptors = descriptors;
		setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element)
			{
				return getValueText(element);
			}
		});
	}

	/**
	 * @param filters
	 *            the filters that a nested entry must pass to show; none lets every entry through
	 */
	public void setFilters(IPropertySheetEntryFilter[] filters)
	{
		mFilters = filters != null ? filters : new IPropertySheetEntryFilter[0];
	}

	private boolean accept(Property property)
	{
		for (IPropertySheetEntryFilter filter : mFilters)
		{
			if (!filter.accept(property))
			{
				return false;
			}
		}
		return true;
	}

	private String getValueText(Object value)
	{
		IPropertySource source = mIndirection.getPropertySource(value);
		if (source == null)
		{
			return value != null ? value.toString() : ""; //$NON-NLS-1$
		}
		StringBuilder text = new StringBuilder();
		for (PropertyDescriptorInfo info : mDescriptors.getPropertyDescriptors())
		{
			if (accept(info.getProperty()))
			{
				IPropertyDescriptor descriptor = info.createPropertyDescriptor(source);
				String valueText = descriptor.getLabelProvider().getText(source.getPropertyValue(descriptor.getId()));
				if (valueText != null && valueText.length() > 0)
				{
					if (text.length() > 0)
					{
						text.append(", "); //$NON-NLS-1$
					}
					text.append(valueText);
				}
			}
		}
		return text.toString();
	}
}
