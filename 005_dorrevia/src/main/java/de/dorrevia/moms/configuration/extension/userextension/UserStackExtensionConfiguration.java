package de.dorrevia.moms.configuration.extension.userextension;

/**
 * Konfigurationsbeschreibung für einen Stack.
 */
public class UserStackExtensionConfiguration extends UserExtensionConfiguration
{
	private static final long serialVersionUID = 1L;
	/**
	 * By default a stack may run in parallel and is not moved to an additional pass.
	 */
	private boolean canRunParallel = true;
	private boolean executeInNewPass = false;
	/**
	 * This flag concerns the extension that follows this stack, not the stack itself.
	 */
	private boolean executeNextExtensionInNewPass = false;
	
	/**
	 * Legt fest, ob der Stack parallel läuft.
	 * @param canRunParallel
	 */
	public void setCanRunParallel( boolean canRunParallel )
	{
		this.canRunParallel = canRunParallel;
	}
	
	/**
	 * Gibt an, ob der Stack in einem zusätzlichen Pass ausgeführt werden soll.
	 * @return Boolean.
	 */
	public boolean isExecuteInNewPass()
	{
		return executeInNewPass;
	}

	/**
	 * Gibt an, ob der Stack in einem zusätzlichen Pass ausgeführt werden soll.
	 * @param executeInNewPass Boolean.
	 */	
	public void setExecuteInNewPass( boolean executeInNewPass )
	{
		this.executeInNewPass = executeInNewPass;
	}
	
	/**
	 * Gibt an, ob der Stack parallel ausgeführt werden kann.
	 * @return Boolean.
	 */
	public boolean isCanRunParallel()
	{
		return canRunParallel;
	}

	/**
	 * Gibt an, ob die nächste Extension in einem zusätzlichen Pass ausgeführt werden soll.
	 * @return Boolean.
	 */
	public boolean isExecuteNextExtensionInNewPass()
	{
		return executeNextExtensionInNewPass;
	}

	/**
	 * Gibt an, ob die nächste Extension in einem zusätzlichen Pass ausgeführt werden soll.
	 * @param executeNextExtensionInNewPass Boolean.
	 */
	public void setExecuteNextExtensionInNewPass( boolean executeNextExtensionInNewPass )
	{
		this.executeNextExtensionInNewPass = executeNextExtensionInNewPass;
	}
}
