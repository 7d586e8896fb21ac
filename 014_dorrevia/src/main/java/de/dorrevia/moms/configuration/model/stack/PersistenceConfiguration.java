package de.dorrevia.moms.configuration.model.stack;

import de.dorrevia.moms.configuration.model.Node;

/**
 * Object model of PersistenceConfiguration element.
 */
public class PersistenceConfiguration extends Node
{
	/**
	 * The String accessors are for bean-style configuration; the underscore accessors work with
	 * these enums directly.
	 */
	public enum PersistenceMode
	{
		DEFAULT, PERFORMANCE, CONSISTENCY, NO_PERSISTING
	}

	// persistence mode
	private PersistenceMode persistenceMode;

	// group name of the group which should be persisted
	private String groupName;

	// for PERFORMANCE mode
	private Integer maxBulkSize;

	public enum ConsistencySet
	{
		DOCUMENT, GROUP, COLLECTION, STACK
	}

	// for CONSISTENCY mode
	private ConsistencySet consistencySet;

	// should the error status be set for all documents of the consistency set
	// instead of only for the document which failed at persisting?
	private boolean setErrorStatusForAllDocsAtContinuation;

	// if there are any errors in a stack which is continued by error, then it must be defined,
	// if the data which was created so far should be stored or not (default true)
	private boolean storeDataCreatedBeforeErrorAtContinuation = true;

	public PersistenceConfiguration()
	{
	}

	// --------------------------------------------------------------------------------------------
	// non getter/setter code
	// --------------------------------------------------------------------------------------------
	@Override
	public String toString()
	{
		return "PersistenceConfiguration: persistenceMode: " + persistenceMode + ", groupName: " + groupName
				+ ", maxBulkSize: " + maxBulkSize + ", consistencySet: " + consistencySet
				+ ", setErrorStatusForAllDocsAtContinuation: " + setErrorStatusForAllDocsAtContinuation
				+ ", storeDataCreatedBeforeErrorAtContinuation: " + storeDataCreatedBeforeErrorAtContinuation;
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

	public String getConsistencySet()
	{
		return (consistencySet == null) ? null : consistencySet.toString();
	}

	/**
	 * Same rule as setPersistenceMode: exact constant names only, and anything else leaves the set
	 * null.
	 */
	public void setConsistencySet(String consistencySet)
	{
		try
		{
			this.consistencySet = ConsistencySet.valueOf(consistencySet);
		}
		catch (IllegalArgumentException x)
		{
			this.consistencySet = null;
		}
	}

	public ConsistencySet _getConsistencySet()
	{
		return consistencySet;
	}

	public void _setConsistencySet(ConsistencySet consistencySet)
	{
		this.consistencySet = consistencySet;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}

	public Integer getMaxBulkSize()
	{
		return maxBulkSize;
	}

	public void setMaxBulkSize(Integer maxBulkSize)
	{
		this.maxBulkSize = maxBulkSize;
	}

	/**
	 * Both get and is forms return the same flag, so either accessor style can read it.
	 */
	public boolean getSetErrorStatusForAllDocsAtContinuation()
	{
		return setErrorStatusForAllDocsAtContinuation;
	}

	public boolean isSetErrorStatusForAllDocsAtContinuation()
	{
		return setErrorStatusForAllDocsAtContinuation;
	}

	public void setSetErrorStatusForAllDocsAtContinuation(boolean setErrorStatusForAllDocsAtContinuation)
	{
		this.setErrorStatusForAllDocsAtContinuation = setErrorStatusForAllDocsAtContinuation;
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
