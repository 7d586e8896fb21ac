package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.AbstractFolder;
import de.dorrevia.mtext.api.Folder;
import de.dorrevia.mtext.api.FolderCreationException;
import de.dorrevia.mtext.api.FolderDeletedException;
import de.dorrevia.mtext.api.FolderNotFoundException;
import de.dorrevia.mtext.api.FolderOrigin;
import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.RootFolder;
import de.dorrevia.mtext.clientserver.TaskGetFolderData;
import de.dorrevia.mtext.clientserver.TaskResultGetFolder;
import de.dorrevia.mtext.clientserver.naming.FolderPathNameValidator;
import de.dorrevia.mtext.editor.common.IDocumentFolder;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.util.debug.Debug;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Implements the functionality of the root folder in the M/TEXT filesystem. The root folder cannot be deleted and
 * cannot be moved to the trash folder, is has no parent folder and its name is an empty string.
 * 
 */
public class RootFolderImpl extends AbstractFolderImpl implements RootFolder, IDocumentFolder
{
	/** All subfolders that are looked up by their qualified name by this object. */
	private HashMap<String, FolderImpl> mFolderByName;

	/**
	 * System folders are held here instead of in the regular subfolder list (see
	 * addSubfolderInstance). So subfolderIterator() does not return them, while findSubfolder
	 * still searches them.
	 */
	private final ArrayList<FolderImpl> mSystemFolders = new ArrayList<FolderImpl>();
	
	// folder name of the root folder
	private static FolderName ROOT_FOLDER_NAME;

	/**
	 * Most simple constructor.
	 * 
	 * @param mtext          The M/TEXT client instance.
	 */
	public RootFolderImpl( MTextImpl mtext )
	{
		super( mtext );
		try
		{
			// The field is static, so every constructor assigns it again for all instances.
			ROOT_FOLDER_NAME = new FolderName("\\");
		}
		catch (InvalidFolderNameException e) {
		}
		mFolderByName = new HashMap<String, FolderImpl>();
	}

	/**
	 * Creates a new subfolder in this folder.
	 * 
	 * @param folderName Name of the new folder. The name must be a valid folder name (not containing special characters)
	 *           else an <code>IllegalArgumentException</code> will be thrown. The name must also be unique in this folder,
	 *           else the method will fail.
	 * @return The newly created folder.
	 * @throws FolderDeletedException If this folder had already been deleted.
	 * @throws MTextInstanceClosedException If this M/TEXT iopEnterpriseRelDocument instance had already been closed.
	 * @throws FolderCreationException If the folder creation fails (for example, because the name already exists in
	 *            the parent folder).
	 * @throws MTextCommunicationException Communication with the server failed.
	 * @see de.dorrevia.mtext.api.MText#createSubfolder(java.lang.String, de.dorrevia.mtext.api.AbstractFolder)
	 */
	public Folder createSubFolder( String folderName )
			throws FolderDeletedException, MTextInstanceClosedException, FolderCreationException,
			MTextCommunicationException
	{
		return mMText.createSubfolder( folderName, this );
	}

	/**
	 * Returns an empty string (the root folder does not have a name).
	 * 
	 * @return string The name of the root folder (an empty string).
	 * @throws MTextInstanceClosedException If this M/TEXT iopEnterpriseRelDocument instance had already been closed.
	 */
	@Override
	public String getName() throws MTextInstanceClosedException
	{
		checkInstanceClosed();
		return "";
	}

	/**
	 * Returns null (the root folder does not have a parent folder).
	 * 
	 * @return null The parent folder (which is always null).
	 * @throws FolderDeletedException If this folder had already been deleted.
	 * @throws MTextInstanceClosedException If this M/TEXT iopEnterpriseRelDocument instance had already been closed.
	 */
	@Override
	public AbstractFolder getParentFolder() throws FolderDeletedException, MTextInstanceClosedException
	{
		checkInstanceClosed();
		return null;
	}

	/**
	 * Returns the fully qualified name of the root folder, which is a single backslash.
	 * 
	 * @return string The fully qualified name of the root folder ("\").
	 * @throws MTextInstanceClosedException If this M/TEXT iopEnterpriseRelDocument instance had already been closed.
	 */
	@Override
	public String getQualifiedName() throws MTextInstanceClosedException
	{
		checkInstanceClosed();
		StringBuffer result = new StringBuffer();
		String name = getName();
		result.insert( 0, name );
		// getName() always returns "" here, so the result is always a single backslash.
		if (result.length( ) == 0 || ! result.substring( 0, 1 ).startsWith( "\\" )) 
			result.insert( 0, "\\" );
		return result.toString();
	}

	/**
	 * Returns false (the root folder cannot be deleted).
	 * 
	 * @return false The root folder is not yet deleted because it cannot be deleted.
	 * @throws MTextInstanceClosedException If this M/TEXT iopEnterpriseRelDocument instance had already been closed.
	 */
	@Override
	public boolean isDeleted() throws MTextInstanceClosedException
	{
		checkInstanceClosed();
		return false;
	}

	/**
	 * Returns false (the root folder cannot be emptied).
	 * 
	 * @return false The root folder cannot be emptied, so this method always returns false.
	 * @throws MTextInstanceClosedException If this M/TEXT iopEnterpriseRelDocument instance had already been closed.
	 */
	public boolean isEmpty() throws MTextInstanceClosedException
	{
		checkInstanceClosed();
		// Always false, even when the root holds no subfolders.
		return false;
	}

	/**
	 * Refreshes the content of this folder from the server.
	 * It also clears the child folder cache because now there can be created/deleted/moved/renamed child folders.
	 * Because refresh leads to recreation of FolderImp instances, all (also indirect) cached FolderImpl instances
	 * below this object are disposed, so their attributes are not valid any more and access to them fails
	 * by throwing a <code>FolderDeletedException</code> instead. To read folders by their names, use
	 * <code>getFolderByName(String)</code> instead. 
	 * 
	 * @throws FolderDeletedException If this folder had already been deleted.
	 * @throws MTextInstanceClosedException If this M/TEXT iopEnterpriseRelDocument instance had already been closed.
	 */
	@Override
	public void refresh() throws FolderDeletedException, MTextInstanceClosedException
	{
		checkInstanceClosed();
		// Disposes the subfolder instances before the caches are emptied, so stale FolderImpl
		// objects fail instead of being handed out again from mFolderByName.
		disposeSubFoldersList();
		mMText.clearFoldersCache(null);
		mFolderByName.clear();
		mSystemFolders.clear();
		mLastRefresh = System.currentTimeMillis();
	}

	/**
	 * Does nothing, the root folder cannot be deleted.
	 * 
	 * @throws FolderDeletedException Never thrown.
	 * @throws MTextInstanceClosedException Never thrown.
	 */
	@Override
	public void delete() throws FolderDeletedException, MTextInstanceClosedException
	{
		// cannot delete the root folder
	}
	
	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.client.impl.server.AbstractFolderImpl#checkFolderDeleted()
	 
	 * The root folder is never deleted
	 */
	@Override
	protected void checkFolderDeleted() throws FolderDeletedException 
	{
	}
	
	/**
	 * Checks, whether the specified folder name is a subfolder of the root folder.
	 * 
	 * @param name Name of the subfolder, for which the presence in  the root folder is checked.
	 * @return The subfolder, if found, else null.
	 */
	@Override
	public FolderImpl findSubfolder( String name )
	{
		// Lookup order is the name cache, then the regular subfolders, then the system folders
		// kept apart in mSystemFolders.
		FolderImpl result = mFolderByName.get(name);
		if (result != null) return result;
		Iterator<AbstractFolder> it = subfolderIterator();
		while (it.hasNext()) {
			AbstractFolder fldr = it.next();
			if (fldr.getName().equals(name))
				return (FolderImpl) fldr;
		}
		for (int i=0; i<mSystemFolders.size(); i++) {
			result = mSystemFolders.get(i);
			if (result.getName().equals(name))
				return result;
		}
		return null;
	}

	/**
	 * Parses the folder chain returned by the server below the supplied parent directory.
	 * 
	 * @param parent Parent folder for the new folder. The new folder will be added to his subfolders.
	 * @param content The folder chain returned by the server for the new folder.
	 * @param serverTime Server time set as subfolder request timestamp of all created folders.
	 * @return The last created folder, or null if the content contains no folder.
	 * @throws IllegalArgumentException Thrown in case of an error in the received content that leads to an illegal
	 *            folder structure.
	 */
	protected FolderImpl parseContent( AbstractFolderImpl parent, String content, Date serverTime )
			throws IllegalArgumentException
	{
		char c;
		int i = 0;
		FolderImpl folder = null;
		// Parses a chain of nodes, each written as "[<id>.<len>.<name><one char>]". Every node
		// becomes the child of the node before it, so the result is a single path and not a tree.
		// Example: "[12.4.Docs?][30.3.Out?]" creates folder 12 "Docs" below parent, then folder 30
		// "Out" below "Docs", and returns "Out". Empty content returns null.
		while (i < content.length())
		{
			c = content.charAt( i );
			if (c == '[')
			{
				// we begin a node
				i++;
				c = content.charAt( i );
				// we get the folderId
				long folderId = 0l;
				while (c != '.')
				{
					// Accumulates decimal digits up to the dot, e.g. "345" gives 3, 34, then 345.
					folderId = folderId * 10l + c - '0';
					i++;
					c = content.charAt( i );
				}
				// get the length of the name of the node
				i++;
				c = content.charAt( i );
				int iLen = 0;
				while (c != '.')
				{
					iLen = iLen * 10 + c - '0';
					i++;
					c = content.charAt( i );
				}
				i++;
				// get the node name
				StringBuffer folderName = new StringBuffer( "" );
				// The name is cut by its declared length, not by a delimiter, so it may itself
				// contain '.' or ']'.
				folderName.append( content.substring( i, i + iLen ));
				i += iLen;
				// skip the separator after the name
				i++;
				c = content.charAt( i );
				if (c != ']')
				{
					// wrong format, emit exception
					throw new IllegalArgumentException( "Error parsing folder tree received from the server." );
				}
				// close the folder
				i++;
				// create the folder
				folder = mMText.createFolder( parent, folderId, folderName.toString( ), false );
				folder.setSubfoldersRequestTimestamp( serverTime );
				// the just created folder is the new parent for the folders yet
				// to come
				parent = folder;
			}
		}
		// the last created folder is returned (the leaf of the hierarchy)
		return folder;
	}
	
	/**
	 * Returns the Folder instance for the requested name, if it is cached. Return null
	 * if folder instance isn't cached.
	 * @param folderName
	 * @return Folder instance for the name or null if not cached.
	 */
	FolderImpl getCacheFolderByName( String folderName )
	{
		return mFolderByName.get(folderName);
	}

	@Override
	public AbstractFolder getFolderByName( String folderName )
			throws IllegalArgumentException, FolderNotFoundException, MTextInstanceClosedException,
			MTextCommunicationException
	{
		// The bare root path is answered here, before the empty-name check and the normalization
		// in the two-argument overload.
		if ("\\".equals( folderName ))
			return this;
		try
		{
			return getFolderByName( folderName, false );
		}
		catch (FolderCreationException e)
		{
			// Never auto-creates, so a creation failure is reported to the caller as null.
			return null;
		}
	}
	
	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.client.impl.server.AbstractFolderImpl#getFolderByName(java.lang.String, boolean)
	 */
	public AbstractFolder getFolderByName( String folderName, boolean autoCreate )
			throws IllegalArgumentException,
			FolderNotFoundException, MTextInstanceClosedException, FolderCreationException,
			MTextCommunicationException
	{
		if (folderName == null)
			throw new IllegalArgumentException( "Folder name in RootFolder.getFolderByName() must not be null." );
		if ("".equals( folderName ))
			throw new IllegalArgumentException( "Folder name in RootFolder.getFolderByName() must not be empty." );
		// Appends the trailing backslash so cache keys match those written by
		// putCacheFolderByName. "\A\B" and "\A\B\" then share one entry.
		if (!folderName.endsWith( "\\" ))
			folderName += "\\";
		// check whether folder name is valid
		if (!FolderPathNameValidator.isPathValid( folderName ))
			throw new IllegalArgumentException(
				"Folder name in RootFolder.getFolderByName() is not valid (\"" + folderName + "\")" );
		// first look in the cache, if the requested name is available there
		FolderImpl res = getCacheFolderByName( folderName );
		if (res != null) return res;
		// we have to lookup the Folder instance
		// get all the subfoldernames from the whole folderName
		String[] subfolders = FolderPathNameValidator.getDirectoriesList( folderName );
		if (subfolders.length == 0) return null;
		// start with this folder as the root folder and continue with its subfolders
		AbstractFolderImpl parent = this;
		for (int index=0; index<subfolders.length; index++)
		{
			// A leading "root" element names this folder itself and is skipped; "root" at any
			// later position is treated as an ordinary folder name.
			if (index == 0 && "root".equals( subfolders[index] )) continue;
			FolderImpl subfolder = parent.findSubfolder( subfolders[index]);
			if (subfolder == null)
			{
				// get the data from the server
				checkInstanceClosed();
				// build the task
				TaskGetFolderData task = new TaskGetFolderData();
				task.setAutoCreate( autoCreate );
				task.setFolderId( parent.getFolderId() );
				ArrayList subfolders2 = task.getSubfolders();
				// Only the path elements from the first one not found locally onwards are sent,
				// starting below the deepest folder already known. The server then resolves the
				// rest in a single request.
				for (int j=index; j<subfolders.length; j++)
				{
					subfolders2.add(subfolders[j]);
				}
				// execute the task
				TaskResultGetFolder result = (TaskResultGetFolder) mMText.executeSingleTask( task );
				// Only these return codes are turned into exceptions, after the error text is
				// logged at level 3. Any other code goes on to parsing the returned content.
				if (result.getReturnCode() == 1009)
				{
					Debug.message( result.getError(), 3 );
					throw new FolderCreationException( result.getError(), null );
				}
				if (result.getReturnCode() == 1007)
				{
					Debug.message( result.getError(), 3 );
					throw new FolderNotFoundException( result.getError(), null );
				}
				if (result.getReturnCode() == 1001)
				{
					Debug.message( result.getError(), 3 );
					throw new FolderNotFoundException( result.getError(), null );
				}
				FolderImpl resFldr = parseContent( parent, result.getContent().toString(), result.getServerTime() );
				// Only the requested leaf is cached, under the normalized name with a trailing
				// backslash.
				putCacheFolderByName( folderName, resFldr );
				return resFldr;
			}
			parent = subfolder;
		}
		// reached only, if all path elements were found without asking the server
		if (parent instanceof FolderImpl)
			putCacheFolderByName( folderName, (FolderImpl) parent );
		return parent;
	}

	/**
	 * A missing folder yields null silently; any other failure is reported through Debug and also
	 * yields null.
	 */
	public IDocumentFolder getFolderByName(FolderName name) {
		try {
			return (IDocumentFolder) getFolderByName(name.getName(), false);
		}
		catch (FolderNotFoundException e) {
		}
		catch (Exception e) {
			Debug.reportException("getFolderByName(" + name + ") failed.", e);
			return null;
		}
		return null;
	}
	
	/**
	 * Puts a FolderImpl instance to the cache under the given name.
	 * @param folderName
	 * @param folder
	 */
	void putCacheFolderByName( String folderName, FolderImpl folder )
	{
		if (!folderName.endsWith( "\\" ))
			folderName += "\\";
		mFolderByName.put( folderName, folder );
	}

	/**
	 * Puts a FolderImpl instance and its parent folders to the folder name cache.
	 * @param folder
	 */
	void cacheFolder( FolderImpl folder )
	{
		if (folder != null)
		{
			// Walks up through the parents and caches each one. The walk stops at the root, whose
			// instance is not a FolderImpl.
			putCacheFolderByName( folder.getQualifiedName(), folder );
			// also cache the parent folder
			if (folder.getParentFolder() instanceof FolderImpl)
				cacheFolder( (FolderImpl) folder.getParentFolder());
		}
	}
	
	@Override
	public FolderName getFolderName() {
		return ROOT_FOLDER_NAME;
	}

	public boolean isRoot() {
		return true;
	}

	@Override
	public IDocumentFolder getParent() {
		return null;
	}

	@Override
	public boolean isPermissionCheckDisabled() {
		return false;
	}

	public FolderImpl getFolderById(long folderId) {
		ArrayList<FolderImpl> subfolders = getSubfolderList();
		return getFolderById(subfolders, folderId);
	}
	
	/**
	 * Direct children are checked before any recursion, so a match at a shallower level wins.
	 * Deeper levels are searched depth-first, in list order.
	 */
	private FolderImpl getFolderById(ArrayList<FolderImpl> subfolders, long folderId) {
		// check all directly contained subfolders
		int cnt = subfolders.size();
		for (int i=0; i<cnt; i++) {
			FolderImpl next = subfolders.get(i);
			if (next.getFolderId() == folderId)
				return next;
		}
		// try to find folder in subfolders of subfolders
		for (int i=0; i<cnt; i++) {
			FolderImpl next = subfolders.get(i);
			FolderImpl result = getFolderById(next.getSubfolderList(), folderId);
			if (result != null)
				return result;
		}
		return null;
	}

	@Override
	public FolderOrigin getOrigin() {
		return FolderOrigin.physical;
	}

	@Override
	void addSubfolderInstance(FolderImpl res) {
		if (res.getFolderName().isSystemFolder())
			mSystemFolders.add(res);
		else
			super.addSubfolderInstance(res);
	}
}
