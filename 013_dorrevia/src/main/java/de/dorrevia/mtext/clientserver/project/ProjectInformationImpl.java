/*
 * Client-side view of one runtime project, bound to the user's roles and locale. Name,
 * description, icon and template root are read straight from the wrapped
 * RuntimeProjectInformation. The roles and locale are used only to build the model search tree, so
 * that the tree matches what this user may see.
 */
package de.dorrevia.mtext.clientserver.project;

import de.dorrevia.mtext.api.DocumentTemplateRoot;
import de.dorrevia.mtext.api.ProjectInformation;
import de.dorrevia.mtext.api.SearchTreeFolder;
import de.dorrevia.mtext.editor.common.IDocumentTemplateRoot;
import de.dorrevia.mtext.editor.common.IProjectInformation;
import de.dorrevia.mtext.resource.ResourceType;

import java.util.Locale;

/**
 * This class represents a project definition within the
 * runtime repository on client side.
 */
public class ProjectInformationImpl implements ProjectInformation, IProjectInformation
{
  /**
   * Shared by reference, so every read reflects the current state of this project object.
   */
  private final RuntimeProjectInformation mProject;

  /**
   * The array is stored as passed, not copied, and is handed on unchanged when the model search
   * tree is built.
   */
  private final String[] mRoles;
  
  private final Locale mLocale;

  public ProjectInformationImpl( RuntimeProjectInformation project, String[] roles, Locale locale )
  {
    mProject = project;
    mRoles = roles;
    mLocale = locale;
  }

  /**
   * gets description of project
   * @return
   */
  public String getDescription()
  {
    return mProject.getDescription();
  }

  public String getIcon()
  {
    return mProject.getIcon();
  }
  
  /**
   * gets name of project
   * @return
   */
  public String getName()
  {
    return mProject.getName();
  }

  private String[] getRoles()
  {
    return mRoles;
  }

  /**
   * simplified string representation returns name
   */
  public String toString()
  {
    return getName();
  }

  protected RuntimeProjectInformation getProject()
  {
    return mProject;
  }

  /**
   * gets document template root
   * @return document
   */
  public IDocumentTemplateRoot getDocumentTemplateRoot()
  {
    // Both template accessors cast the same root object to TemplateRoot, so it has to implement
    // both interfaces.
    return (TemplateRoot) mProject.getTemplateRoot();
  }

  public DocumentTemplateRoot getTemplates()
  {
    return (TemplateRoot) mProject.getTemplateRoot();
  }

  public SearchTreeFolder getModelSearchTree()
  {
    // Built for model resources only, filtered by this user's roles and localized with the stored
    // locale.
    return (SearchTreeFolder) mProject.getModelSearchTreeRoot(getRoles(), mLocale, ResourceType.MODEL );
  }

}
