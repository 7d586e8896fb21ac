/*
 * Supplies the project lookup for the shared localizable descriptor factory, where content
 * designer model objects report their own project.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.workbench.common.properties.AbstractLocalizablePropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;

import org.eclipse.core.resources.IProject;

public class LocalizablePropertyDescriptorFactory extends AbstractLocalizablePropertyDescriptorFactory
{
	public LocalizablePropertyDescriptorFactory()
	{
		this(-1);
	}

	public LocalizablePropertyDescriptorFactory(int maxLength)
	{
		super(maxLength);
	}

	@Override
	protected IProject getProject(Object model)
	{
		if (model instanceof AbstractObject abstractModelObject)
			return abstractModelObject.getProject();
		// Any other model, including null, gets no project.
		return null;
	}
}
