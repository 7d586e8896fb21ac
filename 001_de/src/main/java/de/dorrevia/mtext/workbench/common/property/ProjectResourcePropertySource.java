/*
 * Extends the standard resource property page of a project with a read-only description entry,
 * shown only for projects with the MText nature. getPropertyDescriptors appends the shared
 * DESCRIPTION descriptor after the inherited ones. getPropertyValue answers that id by loading the
 * description from the plugin's project information once and caching it in this instance.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.docstore.model.project.RuntimeProjectInformationBase;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.nature.MTextNature;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;
import org.eclipse.ui.views.properties.ResourcePropertySource;

/**
 * Ändert die Properties für MText-Projekte(IResources).
 */
public class ProjectResourcePropertySource extends ResourcePropertySource
{

	/**
	 * getPropertyValue compares requested names with this id to decide whether to answer itself or
	 * delegate to the superclass.
	 */
	private static final String DESCRIPTION_PROPERTY_ID = "de.dorrevia.mtext.workbench.common.modelDescription"; //$NON-NLS-1$
	/**
	 * Cached description: null until first requested, then the project's description or an empty
	 * string.
	 */
	private String mDescription;

	// Neuen Eintrag hinzufügen.
	private static final PropertyDescriptor DESCRIPTION = new PropertyDescriptor(DESCRIPTION_PROPERTY_ID,
			Messages.getString("ProjectResourcePropertySource.DESCRIPTION_PROPERTY")); //$NON-NLS-1$
	static
	{
		// Keeps the entry out of the sheet when several elements are selected at once.
		DESCRIPTION.setAlwaysIncompatible(true);
		DESCRIPTION.setCategory(Messages.getString("ProjectResourcePropertySource.MTEXT_CATEGORY")); //$NON-NLS-1$
	}

	public ProjectResourcePropertySource(final IResource res)
	{
		super(res);
	}

	public IPropertyDescriptor[] getPropertyDescriptors()
	{
		final IPropertyDescriptor[] superDescriptors = super.getPropertyDescriptors();
		IPropertyDescriptor[] result = superDescriptors;

		// Es wird nur die Beschreibung für MText-Projekte angezeigt.
		final IProject project = (IProject)element;
		// The element is cast to IProject, so this source needs a project resource; a project
		// without the nature gets the inherited array unchanged.
		if ( MTextNature.hasMTextNature(project) )
		{
			final int superLength = superDescriptors.length;
			// The copy is one slot longer: with 5 inherited descriptors the result holds 6, and
			// DESCRIPTION goes in at index 5.
			result = new IPropertyDescriptor[superLength + 1];
			System.arraycopy(superDescriptors, 0, result, 0, superLength);

			// den neuen Eintrag hinzufügen
			result[superLength] = DESCRIPTION;
		}
		return result;
	}

	public Object getPropertyValue(final Object name)
	{
		if ( DESCRIPTION_PROPERTY_ID.equals(name) )
		{
			if ( mDescription == null )
			{
				// Beschreibung für dieses Projekt ermitteln
				final IProject project = (IProject)element;
				final RuntimeProjectInformationBase info = CommonPlugin.getInstance().getProjectInformation(project);
				// Missing project information gives an empty string, which also stops the lookup
				// from repeating because mDescription is no longer null.
				mDescription = (info == null) ? "" : info.getDescription(); //$NON-NLS-1$
			}
			return mDescription;
		}

		return super.getPropertyValue(name);
	}

}
