package de.dorrevia.moms.configuration.model.stack;

import de.dorrevia.moms.configuration.model.Node;

/**
 * Object model of InstantStackPersistenceConfiguration element.
 */
public class InstantStackPersistenceConfiguration extends Node
{
	/**
	 * Narrower than the stack PersistenceMode: only DEFAULT and CONSISTENCY, both mapped when a
	 * Stack is built.
	 */
	public enum PersistenceMode
	{
		DEFAULT, CONSISTENCY
	}

	// persistence mode
	private PersistenceMode persistenceMode;

	// if there are any errors in an InstantStack, then it must be defined,
	// if the data which was created so far should be stored or not (default true)
	private boolean storeDataCreatedBeforeErrorAtContinuation = true;
	
	public InstantStackPersistenceConfiguration()
	{
	}

	// --------------------------------------------------------------------------------------------
	// non getter/setter code
	// --------------------------------------------------------------------------------------------
	@Override
	public String toString()
	{
		return "PersistenceConfiguration: persistenceMode: " + persistenceMode	+ ", storeDataCreatedBeforeErrorAtContinuation: " + storeDataCreatedBeforeErrorAtContinuation;
	}

	// --------------------------------------------------------------------------------------------
	// the getters and setters needed by beanutils
	// --------------------------------------------------------------------------------------------
	public String getPersistenceMode()
	{
		// Returns the constant name, or null when unset or when an unknown name was given.
		return (persistenceMode == null) ? null : persistenceMode.toString();
	}

	/**
	 * Only exact constant names, with matching case, are accepted; any other name leaves the mode
	 * null instead of failing.
	 */
	public void setPersistenceMode(String persistenceMode)
	{
		try
		{
			this.persistenceMode = PersistenceMode.valueOf(persistenceMode);
		}
		catch (IllegalArgumentException x)
		{
			this.persistenceMode = null;
		}
	}

	public PersistenceMode _getPersistenceMode()
	{
		return persistenceMode;
	}

	public void _setPersistenceMode(PersistenceMode persistenceMode)
	{
		this.persistenceMode = persistenceMode;
	}

	/**
	 * Both get and is forms return the same flag, so either accessor style can read it.
	 */
	public boolean getStoreDataCreatedBeforeErrorAtContinuation()
	{
		return storeDataCreatedBeforeErrorAtContinuation;
	}

	public boolean isStoreDataCreatedBeforeErrorAtContinuation()
	{
		return storeDataCreatedBeforeErrorAtContinuation;
	}

	public void setStoreDataCreatedBeforeErrorAtContinuation(boolean storeDataCreatedBeforeErrorAtContinuation)
	{
		this.storeDataCreatedBeforeErrorAtContinuation = storeDataCreatedBeforeErrorAtContinuation;
	}
}
