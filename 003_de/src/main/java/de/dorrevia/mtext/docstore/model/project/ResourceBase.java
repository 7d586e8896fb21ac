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
 * This class is intended as base class for resources (documents and templates).
 */
public class ResourceBase implements IResourceInfo, IDocumentTemplate
{
    protected FolderName mProject;

    protected DocumentName mName;

    private String mTitle;

    private String mDescription;
    
    protected String mIcon;

    protected String mImage;

    /**
     * Set to true, if the resource has been created as reference from a source resource.
     */
    protected boolean mFromReference;

    protected ResourceType mResourceType;

    private MultiProperties mMetadata;

    /**
     * exists() returns UNKNOWN in this class. The favourites folder treats only NOT_FOUND as
     * missing.
     */
    public static enum Existence
    {
        NOT_FOUND, VERIFIED, UNKNOWN;
    };

    /**
     * creates a new resource with the name per default not referenced.
     */
    public ResourceBase(String projectName, String name)
    {
        this(projectName, name, false);
    }

    /**
     * creates a new resource from a name and a project name.
     *
     * @param projectName
     *            the project name, may be null
     * @param name
     *            the maybe fully qualified name; if it lies in a project subfolder, that project is used
     * @param fromReference
     *            true, if the resource has been created as reference from a source resource
     */
    public ResourceBase(String projectName, String name, boolean fromReference)
    {
        this(projectName, name, null, null, fromReference);
    }

    /**
     * creates a new resource from a name and a project name.
     *
     * @param projectName
     *            the project name, may be null
     * @param name
     *            the maybe fully qualified name; if it lies in a project subfolder, that project is used
     * @param title
     *            the title
     * @param description
     *            the description
     * @param fromReference
     *            true, if the resource has been created as reference from a source resource
     */
    public ResourceBase(String projectName, String name, String title, String description,
            boolean fromReference)
    {
        super();

        // May be replaced below when the name itself lies in a project subfolder.
        mProject = projectName == null ? null : FolderName.fromProjectName(projectName);

        if( name != null )
        {
            // Normalize path separators
            if( name.startsWith(KernelConstants.MST_PATH_SEPARATOR) )
            {
                name = name.replace('/', '\\');
            }

            DocumentName fullName = new DocumentName(name);
            // The project taken from the name overrides projectName, and mName becomes
            // project-relative.
            if( fullName.getFolderName().isProjectSubfolder() )
            {
                mProject = fullName.getFolderName().getProjectFolder();
                mName = new DocumentName(fullName.getFolderName().getProjectRelativePath(),
                        fullName.getName());
            }
            else
            {
                mName = fullName;
            }
        }
        mFromReference = fromReference;

        mDescription = description;
        mTitle = title;
        // A null name leaves mName and mResourceType null. getResourceName, isSeparator and
        // getPath then fail.
        if( name != null )
        {
            mResourceType = ResourceType.fromFilename(name);
        }
    }

    /**
     * creates a new resource from a fully qualified document name.
     *
     * @param fullName
     *            the fully qualified document name including the project
     */
    public ResourceBase(DocumentName fullName)
    {
        mProject = fullName.getFolderName().getProjectFolder();
        mName = new DocumentName(fullName.getFolderName().getProjectRelativePath(), fullName
                .getName());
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
        // Strips only the last extension: "a.b.txt" gives "a.b". A name without a dot is
        // unchanged.
        if( (index = string.lastIndexOf(".")) >= 0 )
        {
            string = string.substring(0, index);
        }
        return string;
    }

    @Override
    public String toString()
    {
        if( mName != null )
        {
            return getSimpleName();
        }
        else
        {
            return "";
        }
    }

    /**
     * Returns the project relative filename of the resource.
     *
     * @return the project relative filename
     */
    @Override
    public String getProjectRelativeName()
    {
        if( mName == null )
        {
            return "";
        }
        String result = mName.getFullName();
        // "\embedded\a.txt" becomes "~\a.txt". The +1 also skips the backslash after "\embedded".
        if( result.startsWith("\\embedded") )
        {
            // embedded folder support for base projects
            return "~\\" + result.substring("\\embedded".length() + 1);
        }
        else if( result.startsWith("\\") )
        {
            return result.substring(1);
        }
        else
        {
            return result;
        }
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

    /**
     * get the name of the project that holds the document.
     *
     * @return the name of the project
     */
    @Override
    public String getProjectName()
    {
        return mProject == null ? "" : mProject.getProjectName();
    }

    /**
     * returns the full filename of the resource including the project.
     *
     * @return the full name of the resource
     */
    @Override
    public String getFullName()
    {
        if( mName == null )
        {
            return "";
        }

        // Embedded names are returned without a project. With no project, the project-relative
        // path is returned as is.
        if( mName.getFolderName().isEmbeddedFolder() )
        {
            return mName.getFullName();
        }
        else
        {
            String path = mName.getFullName();

            if( mProject == null )
            {
                return path;
            }

            DocumentName result;
            // Splits at the last backslash so the directory part is rebuilt as a folder under the
            // project.
            int idx = path.lastIndexOf('\\');
            if( idx > -1 )
            {
                String name = path.substring(idx + 1);
                path = path.substring(0, idx);

                FolderName folder = new FolderName(mProject, path);
                result = new DocumentName(folder, name);
            }
            else
            {
                result = new DocumentName(mProject, path);
            }
            return result.getFullName();
        }
    }

    /**
     * returns the name of the resource (including extension, without path).
     *
     * @return the name of the resource, or an empty string if none is set
     */
    public String getName()
    {
        return mName == null ? "" : mName.getName();
    }

    /**
     * returns the name of the resource (including extension, without path).
     *
     * @return the name of the resource
     */
    @Override
    public String getResourceName()
    {
        // Unlike getName, this does not guard against a null name.
        return mName.getName();
    }

    @Override
    public FolderName getBase()
    {
        return mProject;
    }

    /**
     * Checks, if the resource has been created as reference from a source resource.
     * 
     * @return true, if the resource is a reference, false otherwise
     */
    @Override
    public boolean isFromReference()
    {
        return mFromReference;
    }

    @Override
    public void updateData(IResourceInfo source)
    {
        String description = source.getDescription();

        // Project, name and reference flag are always overwritten. Description is taken only when
        // non-null and title only when non-empty.
        mProject = source.getBase();
        mName = new DocumentName(source.getProjectRelativeName());
        mFromReference = source.isFromReference();

        if( description != null )
        {
            mDescription = description;
        }
        String title = source.getTitle();

        if( title != null && title.length() > 0 )
        {
            mTitle = title;
        }
    }

    @Override
    public boolean isSeparator()
    {
        // An empty file name marks a separator entry.
        if( mName.getName().length() == 0 )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public String getPath()
    {
        // Embedded names are returned whole, file name included. Otherwise returns base, a
        // backslash, and the directory part with its trailing backslash: "a\b.txt" gives base +
        // "\a\". Requires a non-null base.
        String name = getProjectRelativeName();
        if( name.startsWith("~\\") )
        {
            return name;
        }
        else
        {
            return getBase().toMTextString(true)
                    + "\\"
                    + name.substring(0, name.length() - getResourceName().length());
        }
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

    /**
     * returns the metadata properties of the resource.
     * If needed metadata is initialized.
     *
     * @return the metadata properties
     */
    protected MultiProperties _getMetadata()
    {
        if( mMetadata == null )
        {
            // Created on first access, so any call to getMetadataTree makes isMetadataSet return
            // true from then on.
            mMetadata = new MultiProperties();
        }

        return mMetadata;
    }

    /**
     * Checks, if the metadata has been evaluated.
     * 
     * @return true if yes, false otherwise
     */
    protected boolean isMetadataSet()
    {
        if( mMetadata != null )
        {
            return true;
        }
        return false;
    }

    @Override
    public MultiProperties getMetadataTree()
    {
        return _getMetadata();
    }

    /**
     * computes the title or name of the resource and returns it.
     *
     * @return the title if set, otherwise the name
     */
    public String getTitleOrName()
    {
        if( mTitle == null || mTitle.length() == 0 )
        {
            return mName == null ? "" : mName.getName();
        }
        else
        {
            return mTitle;
        }
    }

    public List<String> getUserRoles()
    {
        // This class reports no roles and UNKNOWN existence.
        return Collections.emptyList();
    }

    public Existence exists()
    {
        return Existence.UNKNOWN;
    }
}
