package de.dorrevia.mtext.api;

import de.dorrevia.mtext.api.databinding.DataBindingNotFoundException;
import de.dorrevia.mtext.api.databinding.DataSource;
import de.dorrevia.mtext.api.databinding.DocumentDataBinding;
import de.dorrevia.mtext.api.databinding.SplittingCallback;

import java.security.Principal;
import java.util.Locale;
import java.util.Properties;

/**
* Main entry point to M-Text API.
*/
public interface MText
{
	/** Access to the server version string. */
	public static final String SERVER_VERSION_KEY = "Server.Version";

	/** Access to the client version string. */
	public static final String CLIENT_VERSION_KEY = "Client.Version";

	/**
	* Gets the environment of the M-Text server.
	* @return the environment
	* @throws MTextInstanceClosedException if the instance is closed
	* @see Environment
	*/
	public Environment getEnvironment()
		throws MTextInstanceClosedException;

	/**
	* Gets the default folder for the current principal.
	* @return the default folder
	* @throws MTextInstanceClosedException if the instance is closed
	*/
	public Folder getDefaultFolder()
		throws MTextInstanceClosedException;

	/**
	* Returns the Mtext root folder
	* @return the RootFolder object 
	* @throws MTextInstanceClosedException if the instance is closed
	*/
	public RootFolder getRootFolder()
		throws MTextInstanceClosedException;
	
	/**
	* Closes this instance.
	* @throws MTextInstanceClosedException if the instance is already closed
	* @throws MTextCommunicationException if a server-client error occurs and there
	* is no longer any open connection
	*/
	public void close()
		throws MTextInstanceClosedException, MTextCommunicationException;

	/**
	* Returns true, if the instance is closed, otherwise false. 
	*/
	public boolean isClosed();

	/**
	* Gets the principal for the current M-Text instance.
	* @return the principal
	* @throws MTextInstanceClosedException if the instance is closed
	*/
	public Principal getPrincipal()
		throws MTextInstanceClosedException;

	/**
	* Gets the current locale for the M-Text instance's user.
	* @return the locale
	* @throws MTextInstanceClosedException if the instance is closed
	*/
	public Locale getPrincipalLocale()
		throws MTextInstanceClosedException;

	/**
	* Gets the configuration factory.
	* @return the configuration factory
	*/
	public ConfigurationFactory getConfigurationFactory();

	/**
	* Gets the GUID of the server database that is connected.
	* @return the GUID
	*/
	public String getServerDatabaseGUID();
	
	/**
	* Gets the server database name.
	* @return the server database name
	*/
	public String getServerDatabaseName();

	/**
	* Indicates whether uncommited activation is allowed.
	* @return <code>true</code> if uncommited activation is allowed, otherwise <code>false</code>
	*/
	public boolean isUncommitedActivationAllowed();
	
	/**
	* Gets the server database description.
	*/
	public String getServerDatabaseDescription();

	/**
	 * Tests whether the logged-in user is granted a role-specific permission.
	 * @param permissionName the permission to evaluate
	 * @return <code>true</code> if permission is granted, otherwise <code>false</code>.
	 */
	public boolean isUserPermissionGranted( UserPermission permissionName );

	/**
	 * Tests whether a role-specific permission is explicitly set for the logged-in user or not.
	 * @param permissionName the permission to evaluate
	 * @return <code>true</code> if permission is explicitly set for the logged-in user, otherwise <code>false</code>.
	 */
	public boolean isUserPermissionExcplicitlySet( UserPermission permissionName );

	/**
	 * Creates a document data binding.
	 * @param dataBindingName the name of the data binding
	 * @param documentType the name of the document type
	 * @return the data binding
	 * @throws DataBindingNotFoundException if the binding specified by <code>dataBindingName</code> was not found
	 * @throws MTextException if an error occurs
	 */
	public DocumentDataBinding createDocumentDataBinding(
		String dataBindingName, String documentType )
		throws DataBindingNotFoundException, MTextException;

	/**
	 * Gets the server's template tree.
	 * @return the template tree root
	 * @see SearchTreeRoot
	 * @throws MTextInstanceClosedException if the instance is closed
	 */
	public SearchTreeRoot getTemplateTree() throws MTextInstanceClosedException;

	/**
	 * Gets the postbox folder.
	 * @return the postbox folder
	 * @throws MTextInstanceClosedException if the instance is closed
	 */
	public Folder getPostbox()
		throws MTextInstanceClosedException;

	/**
	 * Gets the group postbox folder.
	 * @return the group postbox folder
	 * @throws MTextInstanceClosedException if the instance is closed
	 */
	public Folder getGroupPostbox()
		throws MTextInstanceClosedException;


	/**
	 * Creates a virtual folder with a filter.
	 * @param name the folder name
	 * @param filter the filter
	 * @return the virtual folder.
	 * @throws MTextInstanceClosedException if the instance is closed
	 */
	public Folder getVirtualFolder( String name, Filter filter )
		throws MTextInstanceClosedException;

	/**
	* Gets the root folder of the document search tree.
	* @return the root folder
	* @throws MTextInstanceClosedException if this instance is closed
	*/
	public RootFolder getDocumentSearchTreeRoot()
		throws MTextInstanceClosedException;

	/**
	* Splits a data source.
	* @param dataSource the data source
	* @param name the name
	* @param splitting callback that is called for the split results
	* @throws MTextException if an error during the operation occured
	*/
	public void splitDataSource(
		DataSource dataSource, String name, SplittingCallback splitting )
		throws MTextException;

	/**
	* Gets the currently logged-in user.
	* @throws  MTextInstanceClosedException if the instance is closed
	* @return the current user
	*/
	public MTextUser getCurrentUser() throws MTextInstanceClosedException;

	/**
	* Gets the user specified by a login id.
	* @param  loginId the user's login id
	* @return the user
	* @throws  MTextInstanceClosedException if the instance is closed
	* @throws  UserNotFoundException id the user could not be found
	*/
	public MTextUser getUserByLoginId( String loginId )
		throws MTextInstanceClosedException, UserNotFoundException;

	/**
	* Gets the user specified by a GUID.
	* @param guid the user's GUID
	* @return the user
	* @throws  MTextInstanceClosedException if the instance is closed
	* @throws  UserNotFoundException id the user could not be found
	*/
	public MTextUser getUserByGUID( String guid )
		throws MTextInstanceClosedException, UserNotFoundException;

	/**
	* Gets all M-Text users.
	* @return the M-Text users
	* @throws MTextInstanceClosedException if the instance is closed.
	*/
	public ReadOnlyListIterator<MTextUser> getMTextUsers() throws MTextInstanceClosedException;

	/**
	* Gets the roles that have been configured on the server.
	* @return all roles
	* @throws MTextInstanceClosedException if the instance is closed.
	*/
	public ReadOnlyListIterator<Role> getRoles()
		throws MTextInstanceClosedException;

	/**
	* Gets the role identified by the specified name.
	* @param name the name of the role to be obtained
	* @return the appropriate role
	* @throws MTextInstanceClosedException if the instance is closed.
	* @throws RoleNotFoundException if the role could not be found
	*/
	public Role getRoleByName( String name )
		throws MTextInstanceClosedException, RoleNotFoundException;

	/**
	* Refreshes the instance.
	* @throws MTextInstanceClosedException if the instance is closed
	* @throws LoginRevalidateException if the login re-validation fails
	*/
	public void refresh()
		throws MTextInstanceClosedException, LoginRevalidateException;

	/**
	* Refreshes the instance.
	* @param  lastModified the last modified value
	* @throws MTextInstanceClosedException if the instance is closed
	* @throws LoginRevalidateException if the login re-validation fails
	**/
	public void refresh( long lastModified )
		throws MTextInstanceClosedException, LoginRevalidateException;

	/**
	* Returns the print destinations.
	* @return  the print destinations
	* @throws MTextInstanceClosedException if the instance is closed
	*/
	public ReadOnlyListIterator<PrintDestination> getPrintDestinations() throws MTextInstanceClosedException;

	/**
	* Gets version information.
	* @return the properties
	* @see #SERVER_VERSION_KEY
	* @see #CLIENT_VERSION_KEY
	* @throws MTextInstanceClosedException if the instance is closed.
	*/
	public Properties getVersionInformation()
		throws MTextInstanceClosedException;

	/**
	* Gets a <code>ResourceProvider</code> instance to access server side resources.
	* @return a <code>ResourceProvider</code> instance
	* @throws MTextInstanceClosedException if the instance is closed
	*/
	public ResourceProvider getResourceProvider() throws MTextInstanceClosedException;

	/**
	* Sets the document type by which documents are filtered.
	* @param documentType the document type by which to filter
	* @throws MTextInstanceClosedException if the instance is closed
	*/
	public void setDocumentTypeFilter( DocumentType documentType ) throws MTextInstanceClosedException;

	/**
	* Gets the current document type that is used for filtering.
	* @return the document type
	* @see #setDocumentTypeFilter
	*/
	public DocumentType getDocumentTypeFilter();

}
