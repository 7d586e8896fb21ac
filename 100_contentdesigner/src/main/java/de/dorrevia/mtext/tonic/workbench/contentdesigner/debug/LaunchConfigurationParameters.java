/*
 * Base wrapper for reading launch configuration attributes. Each getter returns the caller's
 * default when the attribute is missing or when reading it throws a CoreException, so callers
 * never handle that exception.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.debug;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;

public class LaunchConfigurationParameters
{
	protected final ILaunchConfiguration mLaunchConfiguration;
	
    public LaunchConfigurationParameters(ILaunchConfiguration launchConfiguration)
    {
        this.mLaunchConfiguration = launchConfiguration;
    }

    protected boolean getAttribute(String name, boolean defaultValue)
    {
        try
        {
            return mLaunchConfiguration.getAttribute(name, defaultValue);
        }
        catch (CoreException e)
        {
            // A read failure cannot be told apart from a missing attribute, since both return
            // defaultValue.
            return defaultValue;
        }
    }

    protected String getAttribute(String name, String defaultValue)
    {
        try
        {
            return mLaunchConfiguration.getAttribute(name, defaultValue);
        }
        catch (CoreException e)
        {
            return defaultValue;
        }
    }		

}
