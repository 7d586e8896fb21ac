package de.dorrevia.mtext.api.databinding;

/**
 * A factory to create objects of type WritableDataProvider.
 * 
 * @see WritableDataProvider
 */
public interface WritableDataProviderFactory 
{
	/**
	 * Provides the WritableDataProvider instance for a node with 
	 * the given name, optionally initializing it with a parent 
	 * node or not. After having created the instance, it may be 
     * initialized by adding children and/or setting the value.<br>
	 * It depends on the used factory, methods can be called for
	 * the created instance that are not supported by the base interface
	 * {@link WritableDataProvider} or evaluate arbitrary other objects stored as
	 * user data (see the methods setUserData() and getUserData() of the
	 * interface {@link UserDataHolder}). 
	 * Therefore, the factory used to create the 
	 * writable data provider instances should be constructed
	 * by the data mapping. 
	 * 
	 * @param name The name of the node or a parent node.
	 * @param parent The parent to be set for the created instance, 
	 * 				can be <code>null</code>.
	 * @return A WritableDataProvider instance representing the node.
	 */
	public WritableDataProvider createDataProvider(String name, WritableDataProvider parent);
}
