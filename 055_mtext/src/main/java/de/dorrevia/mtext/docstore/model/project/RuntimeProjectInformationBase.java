package de.dorrevia.mtext.docstore.model.project;

import de.dorrevia.mtext.docstore.model.ProjectType;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Provides runtime information (that is configuration information) of an MText project.
 *
 */
public class RuntimeProjectInformationBase
{
  /**
   * Selectors are kept in insertion order; an empty list places no restriction, because the
   * matches methods then return true.
   */
  private final ArrayList<FolderSelector> mFolders = new ArrayList<>();
  private final ArrayList<UserSelector> mUsers = new ArrayList<>();

  private String mName;
  private String mDescription = "";
  private String mIcon;
  private String mTestDocument;
  private IResourceProvider mResourceProvider;
  private ProjectType mProjectType = ProjectType.APPLICATION;

  private final TemplateRootBase mTemplateRoot;
  private SearchTreeFolderBase mModelSearchTreeRoot;
  private SearchTreeFactoryBase mModelSearchTreeFactory;

  /**
   * Creates a new instance for the specified project; this is usually done by
   * a runtime project information factory.
   *
   * @param name Name of the project for which the runtime information is created.
   */
  public RuntimeProjectInformationBase(String name)
  {
    mName = name;
    // createTemplateRoot runs inside the constructor, so an override runs before the subclass's
    // own fields are initialized.
    mTemplateRoot = createTemplateRoot(name);
  }

  public void setResourceProvider(IResourceProvider resourceProvider)
  {
    mResourceProvider = resourceProvider;
  }

  protected TemplateRootBase createTemplateRoot(String name)
  {
    return new TemplateRootBase(name);
  }

  /**
   * Gets the root of the template tree for the project.
   *
   * @return Root template folder.
   */
  public TemplateRootBase getTemplateRoot()
  {
    return mTemplateRoot;
  }

  /**
   * Creates (if necessary) and returns the search tree factory.
   *
   * @param roles  Roles of the user for which the search tree should be built
   * @param locale Locale of the user for which the search tree should be built
   * @param resourceType Resource type for which the search tree should be built
   * @return Search tree factory (cached after the first call).
   */
  public SearchTreeFactoryBase getModelSearchTreeFactory(String roles[], Locale locale, ResourceType resourceType)
  {
    // The factory is built once, using the roles, locale and type of the first caller and the
    // resource provider set at that moment. Later calls with other arguments, and later
    // setResourceProvider calls, do not change it.
    if (mModelSearchTreeFactory == null)
    {
      mModelSearchTreeFactory = createModelSearchTreeFactory(mResourceProvider, roles, locale, resourceType);
    }
    return mModelSearchTreeFactory;
  }

  /**
   * Creates (if necessary) and returns the search tree root.
   *
   * @param roles  Roles of the user for which the search tree should be built
   * @param locale Locale of the user for which the search tree should be built
   * @param resourceType Resource type for which the search tree should be built
   * @return Search tree root (cached after the first successful load).
   */
  public SearchTreeFolderBase getModelSearchTreeRoot(String roles[], Locale locale, ResourceType resourceType)
  {
    // On an IOException the error is reported and null is returned without being cached, so the
    // next call tries again using the cached factory. A successful root is kept for all later
    // callers, whatever arguments they pass.
    if (mModelSearchTreeRoot == null)
    {
      try
      {
        mModelSearchTreeRoot = getModelSearchTreeFactory(roles, locale, resourceType).loadSearchTreeRoot(mName);
      }
      catch (IOException e)
      {
        Debug.reportException("Error getting the model search tree.", e);
      }
    }
    return mModelSearchTreeRoot;
  }

  /**
   * Creates a search tree factory for project documents.
   *
   * @param resourceProvider Resource provider to be used.
   * @param roles            Roles of current user.
   * @param locale           Locale of current user.
   * @param resourceType     Resource type of the search tree.
   * @return New factory instance.
   */
  protected SearchTreeFactoryBase createModelSearchTreeFactory(IResourceProvider resourceProvider, String roles[], Locale locale, ResourceType resourceType)
  {
    return new ModelSearchTreeFactoryBase(resourceProvider, roles, locale, resourceType);
  }


  /**
   * Returns the name of the project for which runtime information is available.
   *
   * @return Project name.
   */
  public String getName()
  {
    return mName;
  }

  /**
   * Sets the name of the project.
   *
   * @param value New value.
   */
  protected void setName(String value)
  {
    mName = value;
  }

  /**
   * Returns the description for the project.
   *
   * @return Project description.
   */
  public String getDescription()
  {
    return mDescription;
  }

  /**
   * Changes the description of the project.
   *
   * @param description New value.
   */
  public void setDescription(String description)
  {
    mDescription = description;
  }

/**
   * Returns the icon for the project.
   *
   * @return Project icon.
   */
  public String getIcon()
  {
    return mIcon;
  }

  /**
   * Sets the icon of this project.
   *
   * @param icon New value.
   */
  public void setIcon(String icon)
  {
    mIcon = icon;
  }

  public ProjectType getProjectType()
  {
    return mProjectType;
  }

  public void setProjectType(ProjectType projectType)
  {
    mProjectType = projectType;
  }

  /**
   * Returns the test document for the project. If such a document exists,
   * it can be used as a starting point for the project - instead starting the
   * modeling from scratch.
   *
   * @return String with the reference to a test document.
   */
  public String getTestDocument()
  {
    return mTestDocument;
  }

  /**
   * Changes the test document of the project.
   *
   * @param testDocument New value
   * @see #getTestDocument()
   */
  public void setTestDocument(String testDocument)
  {
    mTestDocument = testDocument;
  }

  /**
   * Gets the count of folder selectors specified for the project runtime configuration.
   *
   * @return FolderSelector count.
   */
  public int getFolderSelectorCount()
  {
    return mFolders.size();
  }

  /**
   * Adds a folder selector to the project definition. This method is usually called by
   * the factory during the configuration XML parsing.
   *
   * @param value New object value.
   */
  public void addFolderSelector(FolderSelector value)
  {
    mFolders.add(value);
  }

  /**
   * Returns the specific folder selector.
   *
   * @param index Index of the folder selector.
   * @return Requested information.
   */
  public FolderSelector getFolderSelector(int index)
  {
    return mFolders.get(index);
  }

  /**
   * Adds a user selector for this project. Normally this object is constructed during the
   * configuration XML parsing.
   *
   * @param value New object value.
   * @return true if the selector was added.
   */
  public boolean addUserSelector(UserSelector value)
  {
    return mUsers.add(value);
  }

  /**
   * Returns the specified user selector.
   *
   * @param index Index of the user selector.
   * @return Requested information.
   */
  public UserSelector getUserSelector(int index)
  {
    return mUsers.get(index);
  }

  /**
   * Returns the count of user selectors of this project.
   *
   * @return User selector count.
   */
  public int getUserSelectorCount()
  {
    return mUsers.size();
  }

  /**
   * Decides if the project is valid for the specified user in the specified folder.
   *
   * @param project Folder to check.
   * @param loginId Login id of the user.
   * @param roles Roles of the user.
   * @return true if matching.
   */
  public boolean matches(FolderName project, String loginId, String[] roles)
  {
    // Library projects never match, whatever the user or folder.
    if (ProjectType.LIBRARY.equals(getProjectType()))
    {// libraries cannot be modeled
      return false;
    }
    // At least one user selector must accept the user, and then at least one folder selector must
    // accept the folder; an empty list accepts everything.
    if (!matches(loginId, roles))
    {
      return false;
    }
    int cnt = getFolderSelectorCount();
    if (cnt == 0)
    {
      return true;
    }
    for (int i = 0; i < cnt; i++)
    {
      // Folder selectors also receive the login id and roles so they can apply their own
      // restrictions.
      if (getFolderSelector(i).matches(project, loginId, roles))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Decides if the project is valid for the specified folder.
   *
   * @param project Folder to check.
   * @return true if matching.
   */
  public boolean matches(FolderName project)
  {
    // This overload ignores the project type and the user selectors.
    int cnt = getFolderSelectorCount();
    if (cnt == 0)
    {
      return true;
    }
    for (int i = 0; i < cnt; i++)
    {
      if (getFolderSelector(i).matches(project))
      {
        return true;
      }
    }
    return false;
  }

  public boolean matches(String loginId, String[] roles)
  {
    // One matching user selector is enough; with none configured every user matches.
    int cnt = getUserSelectorCount();
    if (cnt == 0)
    {
      return true;
    }
    for (int i = 0; i < cnt; i++)
    {
      if (getUserSelector(i).matches(loginId, roles))
      {
        return true;
      }
    }
    return false;
  }
}
