package de.dorrevia.moms.configuration.extension.userextension;

import de.dorrevia.moms.configuration.extension.api.event.ResourceAtEventExtensionConfiguration;
import java.io.Serializable;

/**
 * Configuration of a user extension: its class and the parameters and resources it uses at its events.
 */
public class UserExtensionConfiguration extends ResourceAtEventExtensionConfiguration implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String className;

	public String getClassName()
	{
		return className;
	}

	public void setClassName( String className )
	{
		this.className = className;
	}
}
