/*
 * Translates a stack's persistence settings into an internal form: one of a fixed set of modes,
 * plus a group name, a maximum bulk size and two continuation flags. The static factory copies the
 * stack's PersistenceConfiguration when there is one, turning the CONSISTENCY mode into one mode
 * per consistency set. Without a configuration, the stack's allow-update flag picks one of two
 * compatibility modes. Both paths then set the split-document update flag from the static
 * isAllowedToUpdateSplitDocuments, so the instance getter and the static check give the same
 * answer for a stack.
 */
package de.dorrevia.moms.configuration.validator.stack;

import de.dorrevia.moms.configuration.model.stack.PersistenceConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;

public class PersistenceConfigurationInternal
{
	/**
	 * The factory sets the two _COMPATIBILITY values only when the stack has no persistence
	 * configuration; every other value comes from an explicitly configured mode.
	 */
	public enum PersistenceMode
	{
		DEFAULT_COMPATIBILITY,
		DEFAULT,
		PERFORMANCE,
		DOCUMENT,
		GROUP,
		COLLECTION,
		STACK,
		NO_PERSISTING_COMPATIBILITY,
		NO_PERSISTING;
	}

	private PersistenceMode persistenceMode;

	private String groupName;

	private Integer maxBulkSize;

	private boolean setErrorStatusForAllDocsAtContinuation;

	/**
	 * Starts as true, and the factory overwrites it only when a persistence configuration exists,
	 * so stacks without one keep true.
	 */
	private boolean storeDataCreatedBeforeErrorAtContinuation = true;

	private boolean isAllowedToUpdateSplitDocuments;

	@Override
	public String toString()
	{
		// The split-document update flag is not part of this text.
		return "PersistenceConfiguration: persistenceMode: " + persistenceMode + ", groupName: " + groupName + ", maxBulkSize: " + maxBulkSize + ", setErrorStatusForAllDocsAtContinuation: " +
				setErrorStatusForAllDocsAtContinuation + ", storeDataCreatedBeforeErrorAtContinuation: " + storeDataCreatedBeforeErrorAtContinuation;
	}

	/**
	 * Builds a new instance on every call; nothing is cached. A configuration whose mode is null
	 * still has its group name, bulk size and flags copied, but the internal mode stays null.
	 */
	public static PersistenceConfigurationInternal getOrCreatePersistenceConfiguration(Stack stack)
	{
		PersistenceConfigurationInternal persistenceConfigurationInternal = new PersistenceConfigurationInternal();

		PersistenceConfiguration persistenceConfiguration = stack.getPersistenceConfiguration();
		if (persistenceConfiguration != null)
		{
			// Persistence konfiguriert
			PersistenceMode persistenceMode = null;
			if (persistenceConfiguration._getPersistenceMode() != null)
			{
				switch (persistenceConfiguration._getPersistenceMode())
				{
				case CONSISTENCY:
					// CONSISTENCY with no consistency set, or with a set not listed here, gives a
					// null mode rather than an error; CONSISTENCY with GROUP gives GROUP.
					if (persistenceConfiguration._getConsistencySet() != null)
					{
						switch (persistenceConfiguration._getConsistencySet())
						{
						case COLLECTION:
							persistenceMode = PersistenceMode.COLLECTION;
							break;
						case DOCUMENT:
							persistenceMode = PersistenceMode.DOCUMENT;
							break;
						case GROUP:
							persistenceMode = PersistenceMode.GROUP;
							break;
						case STACK:
							persistenceMode = PersistenceMode.STACK;
							break;
						default:
							persistenceMode = null;
						}
					}
					break;

				case DEFAULT:
					persistenceMode = PersistenceMode.DEFAULT;
					break;

				case PERFORMANCE:
					persistenceMode = PersistenceMode.PERFORMANCE;
					break;

				case NO_PERSISTING:
					persistenceMode = PersistenceMode.NO_PERSISTING;
					break;

				default:
					// Any configured mode other than the four handled above stops the factory with
					// an IllegalArgumentException, and no instance is returned.
					throw new IllegalArgumentException(persistenceConfiguration._getPersistenceMode() + " not supported");
				}
			}

			persistenceConfigurationInternal.setPersistenceMode(persistenceMode);
			persistenceConfigurationInternal.groupName = persistenceConfiguration.getGroupName();
			persistenceConfigurationInternal.maxBulkSize = persistenceConfiguration.getMaxBulkSize();
			persistenceConfigurationInternal.setErrorStatusForAllDocsAtContinuation = persistenceConfiguration.isSetErrorStatusForAllDocsAtContinuation();
			persistenceConfigurationInternal.storeDataCreatedBeforeErrorAtContinuation = persistenceConfiguration.isStoreDataCreatedBeforeErrorAtContinuation();
		}
		else
		{
			// Persistence nicht konfiguriert
			if (stack.getAllowToUpdateDocuments() == false)
			{
				// kein AllowToUpdateDocuments => NO_PERSISTING
				persistenceConfigurationInternal.setPersistenceMode(PersistenceMode.NO_PERSISTING_COMPATIBILITY);
			}
			else
			{
				// AllowToUpdateDocuments => DEFAULT
				persistenceConfigurationInternal.setPersistenceMode(PersistenceMode.DEFAULT_COMPATIBILITY);
			}
		}

		// Set on both branches through the static overload, so the instance flag follows the same
		// rule.
		persistenceConfigurationInternal.isAllowedToUpdateSplitDocuments = isAllowedToUpdateSplitDocuments(stack);

		return persistenceConfigurationInternal;
	}

	public PersistenceMode getPersistenceMode()
	{
		return persistenceMode;
	}

	public void setPersistenceMode(PersistenceMode persistenceMode)
	{
		this.persistenceMode = persistenceMode;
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
	 * Reads the same field as isSetErrorStatusForAllDocsAtContinuation; both accessor forms are
	 * kept side by side.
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

	/**
	 * If the stack has no configuration, or its configuration has no mode, the stack's
	 * allow-update flag decides. Otherwise every mode except NO_PERSISTING allows updates, so
	 * PERFORMANCE gives true even when the stack flag is false.
	 */
	public static boolean isAllowedToUpdateSplitDocuments(Stack stack)
	{
		PersistenceConfiguration persistenceConfiguration = stack.getPersistenceConfiguration();
		if (persistenceConfiguration == null || persistenceConfiguration._getPersistenceMode() == null)
		{
			// keine Persitenz konfiguriert, dann AllowToUpdateDocuments auswerten
			return stack.getAllowToUpdateDocuments();
		}
		else
		{
			return persistenceConfiguration._getPersistenceMode() != PersistenceConfiguration.PersistenceMode.NO_PERSISTING;
		}
	}

	public boolean isAllowedToUpdateSplitDocuments()
	{
		return isAllowedToUpdateSplitDocuments;
	}
}
