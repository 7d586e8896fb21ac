package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;

/**
 * UIContributionScriptContributor is the base class for ScriptContributor for UI elements.
 * UI elements are no elements of the OMS document, but of the UI of the
 * content designer. 
 */
public abstract class UIContributionScriptContributor extends CommonScriptContributor
{
    protected final int mIndex;
    /**
     * Null until buildContributiorPath has run.
     */
    protected String mContributiorPath;
    /**
     * Null until setPart is called; getBase and canBeEdited dereference it without a check.
     */
    protected Part mPart;
    
    
    /**
     * Constructor.
     * @param index index of the entity being processed by the contributor.
     */
    public UIContributionScriptContributor(int index)
    {
        mIndex = index;
    }
    
    /**
     * 
     * @return index of the entity being processed by the contributor.
     */
    public int getIndex()
    {
        return mIndex;
    }
    
    /**
     * Name of the Contributor used for script naming.
     * @return name of the Contributor used for script naming.
     */
    protected abstract String getContributorName();
    
    /**
     * Build a path that includes the contributorpath
     * for this contributor.
     * @param parentPath path of parent contributor
     * @return path for this contributor
     */
    public String buildContributiorPath(String parentPath)
    {
        // Stores the built path on this contributor as well as returning it.
        mContributiorPath = createPath(parentPath, getContributorName());
        return mContributiorPath;
    }

    /**
     * create a path by concatenating child path and parent path.
     * @param parentPath path of parent contributor
     * @param path path of contributor
     * @return path combining contributorpath and parent path
     */
    public static String createPath(String parentPath, String path)
    {
        // A null or empty parent path returns the child path unchanged. For example, an empty
        // parent with name X gives X; otherwise the id helper combines both.
        return (parentPath == null || parentPath.length() == 0) ? path :
            ScriptContribution.IScriptContributionId.createPropertyId(path, parentPath);
    }
    
    /**
     * Return title of ScriptContributor for window title.
     * @return title of ScriptContributor for window title
     */
    public abstract String getTitle();
    
    @Override
    public String getContributorDisplayId()
    {
        return getTitle();
    }
    
    @Override
    public String getObjectDescription()
    {
        return getPropertyDescription();
    }
    
    /**
     * Returns Part that is represented by this ScriptContributor.
     * @return Part that is represented by this ScriptContributor.
     */
    public Part getPart()
    {
        return mPart;
    }
    
    /**
     * Set Part that is represented by this ScriptContributor.
     * @param part Part that is represented by this ScriptContributor.
     */
    public void setPart(Part part)
    {
        mPart = part;
    }

    @Override
    public FolderName getBase()
    {
        // The base comes from the root of the part's parent, so the part must already have a
        // parent.
        Element element = mPart.getParent();
        return element.getRoot().getBase();
    }

    @Override
    public boolean canBeEdited()
    {
        // The user roles are read from the context on each call, so the result can change between
        // calls.
        return mPart.canBeEdited(UserRolesContext.getUserRolesFromContext());
    }
}
