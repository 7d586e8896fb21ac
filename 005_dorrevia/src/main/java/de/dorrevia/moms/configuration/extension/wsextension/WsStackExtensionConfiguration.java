/*
 * Adds four scheduling values to the web service settings: a parallel flag that starts true, an
 * optional group name that starts null, and two new-pass flags that start false. The flag getters
 * carry the flag's own name without an is or get prefix.
 */
package de.dorrevia.moms.configuration.extension.wsextension;

import java.io.Serializable;

/**
 * Konfigurationsbeschreibung für einen WebService-Stack.
 */
public class WsStackExtensionConfiguration extends WsExtensionConfiguration implements Serializable
{
	private static final long serialVersionUID = 7766313370490641694L;
	
	/**
	 * Starts true, so a new instance reports parallel execution as allowed until
	 * setCanRunParallel(false) is called.
	 */
	private boolean canRunParallel = true;
	private String groupName = null;

	private boolean executeInNewPass = false;
	private boolean executeNextExtensionInNewPass = false;
	
	public WsStackExtensionConfiguration()
	{
		super();
	}
	
	public boolean canRunParallel()
	{
		return canRunParallel;
	}

	public void setCanRunParallel( boolean canRunParallel )
	{
		this.canRunParallel = canRunParallel;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public void setGroupName( String groupName )
	{
		this.groupName = groupName;
	}
	
	public boolean executeInNewPass()
	{
		return executeInNewPass;
	}
	
	public void setExecuteInNewPass( boolean executeInNewPass )
	{
		this.executeInNewPass = executeInNewPass;
	}
	
	public boolean executeNextExtensionInNewPass()
	{
		return executeNextExtensionInNewPass;
	}

	public void setExecuteNextExtensionInNewPass( boolean executeNextExtensionInNewPass )
	{
		this.executeNextExtensionInNewPass = executeNextExtensionInNewPass;
	}
}
