// written from its callers
package de.dorrevia.mtext.workbench.markingdesigner.model.moms;

import de.dorrevia.extension.ExtensionException;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;

/**
 * Wraps one extension configuration of an extension owner; the name is that of its extension.
 */
public abstract class AbstractConfigurationWrapper extends AbstractMomsConfigurationObject
{
    private AbstractExtensionOwner mOwner;
    protected boolean mAutoCreated;
    private String mName;

    public AbstractConfigurationWrapper(MomsConfigurationHandler handler, AbstractExtensionOwner owner, boolean autoCreated)
    {
        super(handler);
        mOwner = owner;
        mAutoCreated = autoCreated;
    }

    public AbstractExtensionOwner getOwner()
    {
        return mOwner;
    }

    @Override
    public String getName()
    {
        return mName;
    }

    @Override
    public void setName(String name)
    {
        mName = name;
    }

    public String getDisplayName()
    {
        return getName();
    }

    /**
     * Carries the wrapper's new name over to its extension in the owner.
     */
    public void itemRenamed()
    {
        ExtensionConfiguration extension = mOwner == null ? null : mOwner.getExtension(this);
        if (extension != null)
        {
            extension.setName(getName());
        }
    }

    public abstract String serializeConfiguration() throws ExtensionException;

    public abstract String getConfigurationClass();

    public abstract String getNameSpaceUri();
}
