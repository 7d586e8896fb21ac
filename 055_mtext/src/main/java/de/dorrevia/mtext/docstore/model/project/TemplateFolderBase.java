/*
 * A named template folder that is itself a template root, so it holds its own subfolders and
 * templates for the same project and adds a name, description, icon and image. toString returns
 * the name, which may be null.
 */
package de.dorrevia.mtext.docstore.model.project;

public class TemplateFolderBase
        extends TemplateRootBase
{
    private String mDescription;
    private String mIcon;
    private String mImage;
    private String mName;

    public TemplateFolderBase(String projectName, String name)
    {
        super(projectName);
        mName = name;
    }


    public String getDescription()
    {
        return mDescription;
    }

    public String getIcon()
    {
        return mIcon;
    }

    public String getImage()
    {
        return mImage;
    }

    public String getName()
    {
        return mName;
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

    public void setName(String name)
    {
        mName = name;
    }

    public String toString()
    {
        return mName;
    }
}
