/*
 * Holds the identity and display data of one project resource: its project folder, a document name
 * relative to that project, title, description, icon, image, reference flag, resource type and
 * metadata that is created on first use. The constructors split a full document name into a
 * project and a project-relative part when the name lies in a project subfolder. The getters
 * rebuild full, project-relative and path strings from those two parts. Names in an embedded
 * folder are not joined to the project. updateData takes over identity from another resource info
 * but keeps local text where the source has none.
 */
package de.dorrevia.mtext.docstore.model.project;

import de.dorrevia.mtext.docstore.model.KernelConstants;
import de.dorrevia.mtext.editor.common.IDocumentTemplate;
import de.dorrevia.mtext.editor.model.IResourceInfo;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.MultiProperties;

import java.util.Collections;
import java.util.List;

/**
 * The base class for a resource of a project.
 *
 */
public class ResourceBase implements IResourceInfo, IDocumentTemplate
{
  protected FolderName mProject;
  protected DocumentName mName;
  private String mTitle;
  private String mDescription;
  protected String mIcon;
  protected  String mImage;
  protected boolean mFromReference;
  protected ResourceType mResourceType;
  private MultiProperties mMetadata;


  public ResourceBase(String projectName, String name)
  {
    this(projectName, name, false);
  }

  public ResourceBase(String projectName, String name, boolean fromReference)
  {
    this(projectName, name, null, null, fromReference);
  }

  public ResourceBase(String projectName, String name, String title, String description, boolean fromReference)
  {
    mProject = (projectName == null ? null : FolderName.fromProjectName(projectName));
    if (name != null)
    {
      // Only names that start with the path separator have every '/' turned into '\'; other names
      // are parsed as given.
      if (name.startsWith(KernelConstants.MST_PATH_SEPARATOR))
      {
        name = name.replace('/', '\\');
      }
      DocumentName fullName = new DocumentName(name);
      // a name inside a project subfolder overrides the given project
      if (fullName.getFolderName().isProjectSubfolder())
      {
        mProject = fullName.getFolderName().getProjectFolder();
        mName = new DocumentName(fullName.getFolderName().getProjectRelativePath(), fullName.getName());
      }
      else
      {
        mName = fullName;
      }
    }
    mFromReference = fromReference;
    mDescription = description;
    mTitle = title;
    // The type comes from the name after that conversion, because the parameter was reassigned;
    // with a null name the type stays null.
    if (name != null)
    {
      mResourceType = ResourceType.fromFilename(name);
    }
  }

  public ResourceBase(DocumentName fullName)
  {
    // The name must lie in a project folder. Title and description stay null and fromReference
    // stays false.
    mProject = fullName.getFolderName().getProjectFolder();
    mName = new DocumentName(fullName.getFolderName().getProjectRelativePath(), fullName.getName());
    mResourceType = ResourceType.fromFilename(fullName.getName());
  }


  public void setTitle(String title)
  {
    mTitle = title;
  }

  public void setDescription(String desc)
  {
    mDescription = desc;
  }

  public void setIcon(String icon)
  {
    mIcon = icon;
  }

  public void setImage(String image)
  {
    mImage = image;
  }

  @Override
  public String getSimpleName()
  {
    String string = getName();
    int index;
    // The name is cut at its last dot, so "report.v2.xml" gives "report.v2"; a name without a dot
    // is returned whole.
    if ((index = string.lastIndexOf(".")) >= 0)
    {
      string = string.substring(0, index);
    }
    return string;
  }

  @Override
  public String toString()
  {
    if (mName != null)
    {
      return getSimpleName();
    }
    else
    {
      return "";
    }
  }

  @Override
  public String getProjectRelativeName()
  {
    if (mName == null)
    {
      return "";
    }
    String result = mName.getFullName();
    // "\embedded\a\b.xml" skips its 9-character prefix plus the following backslash, giving
    // "~\a\b.xml".
    if (result.startsWith("\\embedded"))
    {
      return "~\\" + result.substring("\\embedded".length() + 1);
    }
    // A plain leading backslash is dropped, so "\sub\x.xml" becomes "sub\x.xml".
    if (result.startsWith("\\"))
    {
      return result.substring(1);
    }
    return result;
  }

  @Override
  public String getTitle()
  {
    return mTitle;
  }

  @Override
  public String getDescription()
  {
    return mDescription;
  }

  @Override
  public String getIcon()
  {
    return mIcon;
  }

  @Override
  public String getImage()
  {
    return mImage;
  }

  @Override
  public String getProjectName()
  {
    return mProject == null ? "" : mProject.getProjectName();
  }

  @Override
  public String getFullName()
  {
    if (mName == null)
    {
      return "";
    }
     if (mName.getFolderName().isEmbeddedFolder())
     {
       return mName.getFullName();
     }
    String path = mName.getFullName();
    if (mProject == null)
    {
      return path;
    }
    DocumentName result;
    // "\sub\x.xml" splits into folder path "\sub" and name "x.xml", and the folder is rebuilt
    // under the project; without a backslash the name sits directly in the project folder.
    int idx = path.lastIndexOf('\\');
		if (idx > -1)
		{
			String name = path.substring(idx+1);
			path = path.substring(0,idx);
			FolderName folder = new FolderName(mProject, path);
			result = new DocumentName(folder, name);
		}
		else
		{
			result = new DocumentName(mProject, path);
		}

    return result.getFullName();
  }

  public String getName()
  {
    return mName == null ? "" : mName.getName();
  }

  @Override
  public String getResourceName()
  {
    // Needs a name to be set; unlike getName, there is no empty-string fallback.
    return mName.getName();
  }

  @Override
  public FolderName getBase()
  {
    return mProject;
  }

  @Override
  public boolean isFromReference()
  {
    return mFromReference;
  }

  @Override
  public void updateData(IResourceInfo source)
  {
    String description = source.getDescription();
    mProject = source.getBase();
    // Project and name are always replaced. A null description leaves the old one, but an empty
    // one overwrites it, whereas the title needs at least one character to replace the current
    // one.
    mName = new DocumentName(source.getProjectRelativeName());
    mFromReference = source.isFromReference();
    if (description != null)
    {
      mDescription = description;
    }
    String title = source.getTitle();
    if (title != null && title.length() > 0)
    {
      mTitle = title;
    }
  }

  @Override
  public boolean isSeparator()
  {
    // A resource whose name is empty counts as a separator; mName must be set.
    return mName.getName().length() == 0;
  }

  @Override
  public String getPath()
  {
    String name = getProjectRelativeName();
    // "~\" names are returned whole, including the resource name.
    if(name.startsWith("~\\"))
    {
      return name;
    }
    // For "sub\x.xml" the trailing "x.xml" is removed, leaving "sub\" after the project folder
    // string and a backslash; getBase must not be null here.
    return getBase().toMTextString(true) + "\\" + name.substring(0, name.length() - getResourceName().length());
  }

  @Override
  public ResourceType getResourceType()
  {
    return mResourceType;
  }

  protected DocumentName getDocumentName()
  {
    return mName;
  }

  protected MultiProperties _getMetadata()
  {
    if (mMetadata == null)
    {
      // Metadata is created on first access; isMetadataSet lets callers test for it without
      // creating it.
      mMetadata = new MultiProperties();
    }
    return mMetadata;
  }

  protected boolean isMetadataSet()
  {
    return mMetadata != null;
  }

  @Override
  public MultiProperties getMetadataTree()
  {
    return _getMetadata();
  }

  public String getTitleOrName()
  {
    // An empty title counts as missing and falls back to the name.
    if (mTitle != null && mTitle.length() != 0)
    {
      return mTitle;
    }
    return mName == null ? "" : mName.getName();
  }

  public List<String> getUserRoles()
  {
          // Base defaults: no user roles, and existence UNKNOWN without any lookup.
          return Collections.EMPTY_LIST;
  }

  /**
   * Enum for the existence state of a resource.
   *
   */
  public enum Existence
  {
    NOT_FOUND, VERIFIED, UNKNOWN;
  }

  public Existence exists()
  {
    return Existence.UNKNOWN;
  }
}
