package de.dorrevia.mtext.workbench.debug.model;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Wrapper for ILaunchConfiguration instance which simplifies reading of attributes.
 */
public class LaunchConfigurationParameters
{
	/** The launch configuration instance. */
	protected final ILaunchConfiguration mLaunchConfiguration;

	/**
	 * Constructor.
	 * 
	 * @param launchConfiguration
	 *            the launch configuration instance.
	 */
	public LaunchConfigurationParameters(ILaunchConfiguration launchConfiguration)
	{
		mLaunchConfiguration = launchConfiguration;
	}

	/**
	 * Reads an attribute value from the launch configuration.
	 * 
	 * @param name
	 *            the attribute name.
	 * @param defaultValue
	 *            the default value.
	 * @return the value.
	 */
	protected boolean getAttribute(String name, boolean defaultValue)
	{
		try
		{
			// A read failure is treated like a missing attribute. The caller gets defaultValue and
			// never an exception.
			return mLaunchConfiguration.getAttribute(name, defaultValue);
		}
		catch (CoreException e)
		{
			return defaultValue;
		}
	}

	/**
	 * Reads an attribute value from the launch configuration.
	 * 
	 * @param name
	 *            the attribute name.
	 * @param defaultValue
	 *            the default value.
	 * @return the value.
	 */
	protected String getAttribute(String name, String defaultValue)
	{
		try
		{
			// Same fallback as the boolean variant. A CoreException yields defaultValue.
			return mLaunchConfiguration.getAttribute(name, defaultValue);
		}
		catch (CoreException e)
		{
			return defaultValue;
		}
	}
}
