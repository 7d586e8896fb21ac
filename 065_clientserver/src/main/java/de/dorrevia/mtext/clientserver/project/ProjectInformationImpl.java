/*
 * A read-only view of one RuntimeProjectInformation for API and editor callers. Name, description
 * and icon are passed straight through, and both template accessors return the template root the
 * project already holds. The roles and locale given at construction are used only to fetch the
 * model search tree, always with the MODEL resource type.
 */
package de.dorrevia.mtext.clientserver.project;

import de.dorrevia.mtext.api.DocumentTemplateRoot;
import de.dorrevia.mtext.api.ProjectInformation;
import de.dorrevia.mtext.api.SearchTreeFolder;
import de.dorrevia.mtext.editor.common.IDocumentTemplateRoot;
import de.dorrevia.mtext.editor.common.IProjectInformation;
import de.dorrevia.mtext.resource.ResourceType;

import java.util.Locale;

public class ProjectInformationImpl implements ProjectInformation,
		IProjectInformation
{
	private final RuntimeProjectInformation mProject;
	private final String[] mRoles;
	private final Locale mLocale;

	public ProjectInformationImpl(RuntimeProjectInformation project,
			String[] roles, Locale locale)
	{
		mProject = project;
		mRoles = roles;
		mLocale = locale;
	}

	@Override
	public String getDescription()
	{
		return mProject.getDescription();
	}

	@Override
	public String getIcon()
	{
		return mProject.getIcon();
	}

	@Override
	public String getName()
	{
		return mProject.getName();
	}

	private String[] getRoles()
	{
		return mRoles;
	}

	public String toString()
	{
		// Shows the project name wherever this object is turned into text.
		return getName();
	}

	protected RuntimeProjectInformation getProject()
	{
		return mProject;
	}

	/**
	 * Both this method and getTemplates cast the root to TemplateRoot; the cast holds when the
	 * root comes from RuntimeProjectInformation.createTemplateRoot, which builds a TemplateRoot.
	 */
	@Override
	public IDocumentTemplateRoot getDocumentTemplateRoot()
	{
		// The project already contains the root template folder, so we just
		// have to return it.
		return (TemplateRoot) mProject.getTemplateRoot();
	}

	@Override
	public DocumentTemplateRoot getTemplates()
	{
		// The project already contains the root template folder, so we just
		// have to return it.
		return (TemplateRoot) mProject.getTemplateRoot();
	}

	@Override
	public SearchTreeFolder getModelSearchTree()
	{
		// The cast relies on the root being a folder such as the ModelSearchTreeFolder that
		// ModelSearchTreeFactory creates.
		return (SearchTreeFolder) mProject.getModelSearchTreeRoot(getRoles(),
				mLocale, ResourceType.MODEL);
	}
}
