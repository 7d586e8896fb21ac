/*
 * Configuration of an instant stack: the shared stack fields plus a flag for running
 * synchronously, an equality condition and an optional persistence configuration.
 * createStackForInstantStack turns it into a regular Stack by copying the shared fields and
 * allowing document updates. When a persistence configuration is set, it also translates that
 * configuration into a PersistenceConfiguration.
 */
package de.dorrevia.moms.configuration.model.stack;

import de.dorrevia.moms.configuration.model.select.EqualCondition;

/**
 * Object model of InstantStack element.
 */
public class InstantStack extends StackBase
{
	private static final long serialVersionUID = 1L;

	// run the documents directly inside the doc creation or modification request?
	// or inside a new thread afterwards?
	private boolean runSynchronously;
	
	// condition to enable the InstantStack
	private EqualCondition condition;

	// persistence configuration
	private InstantStackPersistenceConfiguration persistenceConfiguration;

	public InstantStack()
	{
	}

	// --------------------------------------------------------------------------------------------
	// non getter/setter code
	// --------------------------------------------------------------------------------------------
	@Override
	public String toString()
	{
		return super.toString() + ", runSynchronously: " + runSynchronously + ", condition: " + condition;
	}

	// --------------------------------------------------------------------------------------------
	// others
	// --------------------------------------------------------------------------------------------
	public Stack createStackForInstantStack()
	{
		Stack stack = new Stack();

		// copyFrom assigns the list fields by reference, so the new Stack and this instant stack
		// share their extension and existing-resource lists.
		stack.copyFrom(this);
		stack.setAllowToUpdateDocuments(true);

		if (persistenceConfiguration != null)
		{
			PersistenceConfiguration _persistenceConfiguration = new PersistenceConfiguration();
			
			if (persistenceConfiguration.getPersistenceMode() != null)
			{
				// The mode is mapped one to one, and CONSISTENCY additionally gets consistency set
				// DOCUMENT. For example, mode CONSISTENCY yields a PersistenceConfiguration with
				// mode CONSISTENCY and consistencySet DOCUMENT, while DEFAULT leaves
				// consistencySet null.
				switch (persistenceConfiguration._getPersistenceMode())
				{
					case DEFAULT:
						_persistenceConfiguration._setPersistenceMode(PersistenceConfiguration.PersistenceMode.DEFAULT);
						break;
					case CONSISTENCY:
						_persistenceConfiguration._setPersistenceMode(PersistenceConfiguration.PersistenceMode.CONSISTENCY);
						_persistenceConfiguration._setConsistencySet(PersistenceConfiguration.ConsistencySet.DOCUMENT);
						break;
				}
			}
			else
				_persistenceConfiguration._setPersistenceMode(null);
			// Only this flag and the id are taken over. groupName, maxBulkSize and
			// setErrorStatusForAllDocsAtContinuation keep the PersistenceConfiguration defaults of
			// null, null and false.
			_persistenceConfiguration.setStoreDataCreatedBeforeErrorAtContinuation(persistenceConfiguration.getStoreDataCreatedBeforeErrorAtContinuation());
			_persistenceConfiguration.setId(persistenceConfiguration.getId());
			stack.setPersistenceConfiguration(_persistenceConfiguration);
			// Set only inside this branch, so without a persistence configuration this method
			// leaves the flag untouched.
			stack.setCallExtensionGroupEventsSeparately(true);
		}
		
		return stack;
	}
	
	// --------------------------------------------------------------------------------------------
	// the getters and setters needed by beanutils
	// --------------------------------------------------------------------------------------------
	public boolean isRunSynchronously()
	{
		return runSynchronously;
	}

	public void setRunSynchronously(boolean runSynchronously)
	{
		this.runSynchronously = runSynchronously;
	}

	public EqualCondition getCondition() {
		return condition;
	}

	public void setCondition(EqualCondition condition) {
		this.condition = condition;
	}

	public InstantStackPersistenceConfiguration getPersistenceConfiguration()
	{
		return persistenceConfiguration;
	}

	public void setPersistenceConfiguration(InstantStackPersistenceConfiguration persistenceConfiguration)
	{
		this.persistenceConfiguration = persistenceConfiguration;
	}
}
