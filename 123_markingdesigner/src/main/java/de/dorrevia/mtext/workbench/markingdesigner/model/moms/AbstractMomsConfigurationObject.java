// written from its callers
package de.dorrevia.mtext.workbench.markingdesigner.model.moms;

/**
 * Base of all wrappers of the moms configuration model: holds the configuration handler and
 * names the wrapped object by its XPath in the configuration document.
 */
public abstract class AbstractMomsConfigurationObject
{
    protected MomsConfigurationHandler mHandler;

    public AbstractMomsConfigurationObject(MomsConfigurationHandler handler)
    {
        mHandler = handler;
    }

    public MomsConfigurationHandler getHandler()
    {
        return mHandler;
    }

    public abstract String createXPath();

    public abstract String getName();

    public abstract void setName(String name);
}
