/*
 * Factory base for descriptors of localizable properties: it asks the subclass for the project
 * that owns the model and builds a LocalizablePropertyDescriptor from the property, display name,
 * that project and a fixed maximum length.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.tonic.workbench.core.property.IPropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import org.eclipse.core.resources.IProject;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

public abstract class AbstractLocalizablePropertyDescriptorFactory implements IPropertyDescriptorFactory
{
	private final int mMaxLength;
	
	/**
	 * With no argument the maximum length is -1, and that value is passed on unchanged.
	 */
	protected AbstractLocalizablePropertyDescriptorFactory()
	{
		this(-1);
	}
	protected AbstractLocalizablePropertyDescriptorFactory(int maxLength)
	{
		mMaxLength = maxLength;
	}

	public IPropertyDescriptor createPropertyDescriptor(Object model, Property id, String displayName)
	{
		IProject project = getProject(model);
		return getPropertyDescriptor(id, displayName, project);
	}
	/**
	 * Subclasses may override to return another descriptor for the same property, name and
	 * project.
	 */
	protected IPropertyDescriptor getPropertyDescriptor(Property id, String displayName, IProject project)
	{
		return new LocalizablePropertyDescriptor(id, displayName, project, mMaxLength);
	}
	protected abstract IProject getProject(Object model);
	protected int getMaxLength()
	{
		return mMaxLength;
	}
}
