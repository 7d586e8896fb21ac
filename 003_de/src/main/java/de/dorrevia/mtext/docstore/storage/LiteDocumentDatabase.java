package de.dorrevia.mtext.docstore.storage;

import de.dorrevia.mtext.api.AccessPermission;
import de.dorrevia.mtext.docstore.AccessRights;
import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.docstore.model.Compression;
import de.dorrevia.mtext.docstore.model.DocumentContent;
import de.dorrevia.mtext.docstore.model.DocumentContentType;
import de.dorrevia.mtext.docstore.model.DocumentFolderInfo;
import de.dorrevia.mtext.docstore.model.DocumentFolderInfoList;
import de.dorrevia.mtext.docstore.model.DocumentHeader;
import de.dorrevia.mtext.docstore.model.DocumentLockingMode;
import de.dorrevia.mtext.docstore.model.DocumentUser;
import de.dorrevia.mtext.docstore.model.DocumentVersion;
import de.dorrevia.mtext.docstore.model.EraserInfo;
import de.dorrevia.mtext.docstore.model.PrintedDocumentContent;
import de.dorrevia.mtext.docstore.model.PrintoutInfo;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.MultiProperties;
import de.dorrevia.mtext.util.StringList;
import de.dorrevia.mtext.util.calendar.CalendarInstance;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.debug.ILogger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipException;

import javax.sql.DataSource;

/**
 * Table names are assembled from the database prefix at run time, which these checks report on
 * statement creation.
 */
@SuppressFBWarnings({"SECSQLIJDBC", "SQL"})
public abstract class LiteDocumentDatabase extends CommonDatabase
{
    /**
     * Constant specifying that no specific folder tree is associated with a document model.
     */
    public static final long FOLDER_TREE_VERSION_UNKNOWN = -1;

	/**
	 * Supports sorting of MultiProperties (string name value pairs).
	 *
	 */
	private static class SortedProperty implements Comparable<SortedProperty>
	{
		private final String mName;
		private final String mValue;
		private final long mOrder;

		/**
		 * Creates a new sorted property.
		 *
		 * @param name the property name.
		 * @param value the property value.
		 * @param order the property order.
		 */
		public SortedProperty(String name, String value, long order)
		{
			mName = name;
			mValue = value;
			mOrder = order;
		}

		@Override
		public int compareTo(SortedProperty other)
		{
			// Long.compare is used instead of subtracting and casting. For order values such as 0
			// and 3000000000, the difference does not fit into an int and would flip sign.
			return Long.compare(mOrder, other.mOrder);
		}
		
		/**
		 * Sorts an List of sorted properties according to their order and adds them to a MultiProperties object.
		 *
		 * @param sourceList the list of properties to copy.
		 * @param properties the target of the properties copy.
		 */
		public static void copy(List<SortedProperty> sourceList, MultiProperties properties)
		{
			// Collections.sort is stable, so properties with equal order values keep the order in
			// which the database returned them.
			Collections.sort(sourceList);
			for (SortedProperty prop : sourceList)
				properties.setProperty(prop.mName, prop.mValue, false);
		}
		
		/**
		 * Only the values are copied, so the names may be null in this case.
		 */
		public static void copy(List<SortedProperty> sourceList, List<String> targetList)
		{
			Collections.sort(sourceList);
			for (SortedProperty prop : sourceList)
				targetList.add(prop.mValue);
		}
	}

    // Cache of isDocumentFolder answers, keyed by folder ID. It is a plain HashMap with no
    // locking, and entries are never removed.
    private HashMap<Long,Boolean> mDocumentFolders = new HashMap<Long, Boolean>(); 
    protected final PreparedStatementFactory mStatementFactory;

    /**
     * Creates a new LiteDocumentDatabase object using the specified data source.
     *
     * @param dataSource the datasource to use.
     * @param logger the logger to write log messages to.
     */
    protected LiteDocumentDatabase(DataSource dataSource, ILogger logger)
    {
        // The factory is created from within the constructor. An override of
        // createPreparedStatementFactory in a subclass runs before that subclass's own fields are
        // initialised.
        super(dataSource, logger);
        mStatementFactory = createPreparedStatementFactory();
    }

    /**
     * Returns the {@link PreparedStatementFactory} for the connected database.
     *
     * @return the prepared statement factory.
     */
    protected PreparedStatementFactory createPreparedStatementFactory()
    {
        return new PreparedStatementFactory();
    }

    /**
     * Sets the prefix for all docstore database scheme names.
     *
     * @param prefix the prefix for all table names, can be the empty string or null for no prefix.
     */
    @Override
    public void setDatabasePrefix(String prefix)
    {
        // The prefix is placed directly before each table name. For example, "T_" gives
        // "T_MXCSDOCFOLDERS", so any separator must be part of the prefix.
        super.setDatabasePrefix(prefix);
    }

    /**
     * Returns the folder with the specified name directly below the specified parent folder.
     *
     * @param parentId the ID of the parent folder.
     * @param folderName the name of the folder.
     *
     * @return the ID of the folder within the database.
     *
     * @exception FolderNotFoundException if the specified folder was not found.
     */
    public long getFolderId(long parentId, String folderName) throws FolderNotFoundException, SeriousStorageException
    {
        try
        {
        	final PreparedStatement prepared = getJDBConnection().prepareStatement(
            			"select FLDRIDENT " +
            			"  from " + getDatabasePrefix() + "MXCSDOCFOLDERS " +
            			"  where FLDRPARENT = ? and FLDRNAME = ? "
            );
            
            try
            {
            	prepared.setLong(1, parentId);
            	prepared.setString(2, folderName);
            	
            	final ResultSet result = prepared.executeQuery();
            	try
            	{
                    if (!result.next())
                        throw new FolderNotFoundException(
                                "Folder '" + folderName + "' was not found (parent ID = " + parentId + ").",
                                folderName
                        );
                    else
                        return result.getLong("FLDRIDENT");
            	}
            	finally
            	{
            		result.close();
            	}
            }
            finally 
            {
            	prepared.close();
            }
        }
        catch (SQLException except)
        {
        	// A truncation error means the name is longer than the column can hold. No stored
        	// folder can have such a name, so it is reported as not found instead of as a storage
        	// failure.
        	if (isStringTruncation(except))
        		throw new FolderNotFoundException(
        				"Folder '" + folderName + "' was not found (parent ID = " + parentId + ").",
        				folderName
        		);
        	
            handleSeriousSQLException(except);
            return -1;// to satisfy the compiler
        }
    }

    /**
     * Returns the folder with the specified full name.
     *
     * @param folderName the full name of the folder to get the ID for.
     *
     * @return the ID of the folder within the database.
     *
     * @exception FolderNotFoundException if the specified folder was not found.
     */
    public long getFolderId(FolderName folderName) throws FolderNotFoundException, SeriousStorageException
    {
        try
        {
            // Walks the path from the top level, one query per element, starting with parent ID
            // -1. Example: for "a/b", it first finds "a" under -1, for instance ID 5, and then "b"
            // under 5. An empty path runs no query and returns -1. The level in the error message
            // counts from 0.
            final String[] folderNames = folderName.getPathElements();
            long actualFolderId = -1;
            if (folderNames.length > 0)
            {
                final PreparedStatement prepared = getJDBConnection().prepareStatement(
                        "select FLDRIDENT " +
                        "  from " + getDatabasePrefix() + "MXCSDOCFOLDERS " +
                        "  where FLDRPARENT = ? and FLDRNAME = ? ");
                try
                {
                	ResultSet result = null;
                    for (int index = 0; index < folderNames.length; index++)
                    {
                    	// The prepared statement is reused for each level. Both parameters are
                    	// bound again on every pass.
                    	prepared.setLong(1, actualFolderId);
                    	prepared.setString(2, folderNames[index]);
                        
                    	result = prepared.executeQuery();
                        try
                        {
                            if (!result.next())
                            {
                            	final String folderNameString = folderNames[index];
                                throw new FolderNotFoundException(
                                        "Folder '" + folderName.toString() + "' was not found" +
                                                " (failed on " + index + "th level, subfolder '" + folderNameString +
                                                "', parent ID = " + actualFolderId + ").",
                                        folderName
                                );
                            }
                            else
                                actualFolderId = result.getLong("FLDRIDENT");
                        }
                        finally
                        {
                            result.close();
                        }
                    }
                }
                finally
                {
                prepared.close();
                }
            }
            return actualFolderId;
        }
        catch (SQLException except)
        {
            handleSeriousSQLException(except);
            return -1;// to satisfy the compiler
        }
    }

    /**
     * Returns the folder IDs for all existing folders specified in the passed folder name array. Using this method
     * prevents is more convenient and efficient than invoking {@link #getFolderId(FolderName)} for each element of
     * the array by hand.
     *
     * @param folderNames an array of folder full names to get the IDs for.
     *
     * @return an array with folder IDs corresponding to the folders which exist. If a folder specified in the passed
     * folder name array does not exist, it is not included in the result array, so the size of the result is equal
     * or less than the size of the passed array of folder names.
     */
    public long[] getFolderIds(FolderName[] folderNames) throws SeriousStorageException
    {
        // -1 marks names whose folder was not found. The second pass skips these, keeping the
        // remaining IDs in input order. Example: three names with the middle one missing give the
        // first and third IDs. The result index therefore no longer matches the input index.
        final long[] resultTmp = new long[folderNames.length];

        int newCount = 0;
        for (int i = 0; i < folderNames.length; i++)
        {
            try
            {
                resultTmp[i] = getFolderId(folderNames[i]);
                newCount++;
            }
            catch(FolderNotFoundException e)
            {
                resultTmp[i] = -1;
            }
        }

        final long[] result = new long[newCount];
        int cnt = 0;
        for (int i = 0; i < resultTmp.length; i++)
        {
            if (resultTmp[i] == -1)
                continue;

            result[cnt] = resultTmp[i];
            cnt++;
        }

        return result;
    }

    private boolean isResourceFolderName(String name)
    {
        // Top-level folders with these names, matched exactly and case-sensitively, hold resources
        // rather than documents.
        if ("library".equals(name) || "kwsystem".equals(name))
            return true;
        
        return false;
    }

    // Answers whether a folder belongs to the document tree rather than a resource tree. The
    // folder's parents are followed up to the top-level folder, whose parent ID is -1. If that
    // top-level folder is named "library" or "kwsystem", the folder is a resource folder. Every
    // answer is kept in mDocumentFolders for the life of this object and is never removed. A later
    // rename or move of a top-level folder therefore does not change an answer that is already
    // cached.
    boolean isDocumentFolder(long folderId) throws FolderNotFoundException, SeriousStorageException
    {
        // The key is taken before the loop because the loop reuses the folderId parameter as its
        // cursor. Once the walk is done, folderId holds -1, not the folder that was asked for.
        final Long key = folderId;
    	final Boolean result = mDocumentFolders.get(key);
        if (result != null)
            return result;

        Boolean res = Boolean.TRUE;
        DocumentFolderInfo folderInfo;
        // folderInfo is assigned in the body before the update expression reads getParentId(). A
        // missing folder anywhere in the chain throws FolderNotFoundException, and nothing is
        // cached in that case.
        for (;folderId != -1; folderId = folderInfo.getParentId())
        {
            folderInfo = getFolderInfo(folderId);
            // The name test only applies at the top level. A subfolder named "library" deeper in a
            // document tree does not make its branch a resource branch.
            if ((folderInfo.getParentId() == -1) && (isResourceFolderName(folderInfo.getName())))
            {
                res = Boolean.FALSE;
                break;
            }
        }

        mDocumentFolders.put(key, res);
        return res;
    }

    /**
     * Checks if there are any documents directly in the specified folder.
     *
     * @param folderId the ID of the folder to check.
     * @param rights the rights to check or null to always grant the right.
     *
     * @return true if there is at least one document in the specified folder, false otherwise.
     */
    public boolean hasFolderDocs(long folderId, AccessRights rights) throws SeriousStorageException
    {
        boolean isDocumentFolder;
        try
        {
            isDocumentFolder = isDocumentFolder(folderId);
        }
        catch (FolderNotFoundException e)
        {
            return false;
        }

        // LIST_DOCUMENTS is only required for document folders. Resource folders can be listed
        // with any rights.
        if ((isDocumentFolder) && (rights != null) && (!rights.isPermissionGranted(AccessPermission.LIST_DOCUMENTS)))
            return false;

        try
        {
            final PreparedStatement prepared = mStatementFactory.setupHasFolderDocs(
            		getJDBConnection(),
                    getDatabasePrefix(),
                    folderId,
                    isDocumentFolder
            );
            
            try
            {
            	final ResultSet result = prepared.executeQuery();
            	try
            	{
                    // The query is read as returning one numeric row. Any non-zero value in column
                    // 1 means at least one document exists.
                    result.next();
                    return (result.getInt(1) != 0);
            	}
            	finally
            	{
            		result.close();
            	}
            }
            finally
            {
            	prepared.close();
            }                
        }
        catch (SQLException except)
        {
            handleSeriousSQLException(except);
            return false;   // to satisfy the compiler
        }
    }
 
    /**
     * Returns the names of all documents directly in the specified folder.
     *
     * @param folderId the ID of the folder to get the document names for.
     *
     * @return an array containing the names of all documents in the specified folder. If there are no documents in
     * the folder, an empty array is returned.
     */
    public String[] getDocumentNames(long folderId, AccessRights rights) throws SeriousStorageException
    {
        boolean isDocumentFolder;
        try
        {
            isDocumentFolder = isDocumentFolder(folderId);
        }
        catch (FolderNotFoundException e)
        {
            // Unlike the FolderName overload, an unknown folder ID gives an empty array here.
            return new String[0];
        }

        try
        {
            if ((isDocumentFolder) && (rights != null) && (!rights.isPermissionGranted(AccessPermission.LIST_DOCUMENTS)))
                return new String[0];

            final PreparedStatement prepared = mStatementFactory.setupGetDocumentNames(
            		getJDBConnection(),
                    getDatabasePrefix(),
                    folderId,
                    isDocumentFolder
            );
            
            // The factory may return no statement. That is treated as a folder with no documents.
            if (prepared == null)
            	return new String[0];
            
            try
            {
            	 // The folder ID is bound again as parameter 1 after the factory has set up the
            	 // statement.
            	 prepared.setLong(1, folderId);
                 
            	 final ResultSet result = prepared.executeQuery();
            	 try
            	 {
	                final StringList list = new StringList();
	                while (result.next())
	                    list.add(result.getString(1));
	
	                return list.toArray();
            	 }
            	 finally
            	 {
            		 result.close();
            	 }
            }
            finally
            {
            	prepared.close();
            }
        }
        catch (SQLException except)
        {
            handleSeriousSQLException(except);
            return null;  // to satisfy the compiler
        }
    }

    /**
     * Returns the names of all documents directly in the specified folder.
     *
     * @param folderName the full name of the folder to get the document names for.
     * @param rights the rights to check or null to always grant the right.
     *
     * @return an array containing the names of all documents in the specified folder.
     *
     * @exception FolderNotFoundException if the specified folder was not found.
     */
    public String[] getDocumentNames(FolderName folderName, AccessRights rights) throws FolderNotFoundException, SeriousStorageException
    {
        final long folderId = getFolderId(folderName);
        return getDocumentNames(folderId, rights);
    }
    
    /**
     * Returns information about all folders directly in the specified folder.
     *
     * @param rootFolderName the full name of the root folder.
     *
     * @return an array containing the information for all subfolders of the specified root folder.
     *
     * @exception FolderNotFoundException if the specified folder was not found.
     */
    public DocumentFolderInfo[] getSubfolders(FolderName rootFolderName) throws FolderNotFoundException, SeriousStorageException
    {
        final long rootFolderId = getFolderId(rootFolderName);
        return getSubfolders(rootFolderId);
    }

    /**
     * Returns information about all subfolders directly in the specified folder.
     *
     * @param rootFolderId the ID of the root folder.
     *
     * @return an array containing the information for all direct nested folders of the specified root folder.
     */
    public DocumentFolderInfo[] getSubfolders(long rootFolderId) throws SeriousStorageException
    {
        try
        {
        	final PreparedStatement prepared = getJDBConnection().prepareStatement(
        			"select FLDRIDENT, " +
        			"       FLDRMODELVERSION, " +
        			"       FLDRNAME, " +
        			"       FLDRSYSATTR, " +
        			"       FLDRDESCRIPTION " +
        			"  from " + getDatabasePrefix() + "MXCSDOCFOLDERS " +
        			"  where FLDRPARENT = ? and FLDRPARENT <> FLDRIDENT "
            );
        	
        	try
        	{
        	  prepared.setLong(1, rootFolderId);
              
        	  final ResultSet result = prepared.executeQuery();
        	  try
        	  {
                 final DocumentFolderInfoList list = new DocumentFolderInfoList();
                 while (result.next())
                     list.add(readFolderInfo(result, rootFolderId, result.getLong("FLDRIDENT")));

                 return list.toArray();
        	  }
        	  finally
        	  {
        		  result.close();
        	  }
        	}
        	finally
        	{
        		prepared.close();
        	}
        }
        catch (SQLException except)
        {
            handleSeriousSQLException(except);
            return null;  // to satisfy the compiler
        }
    }

    /**
     * Returns the model version of the specified folder.
     *
     * @param folder the full name of the folder to get the model version for.
     *
     * @return the model version of the specified folder.
     *
     * @exception FolderNotFoundException if the specified folder was not found.
     */
    public long getFolderVersion(FolderName folder) throws FolderNotFoundException, SeriousStorageException
    {
    	return getFolderVersion(getFolderId(folder));
    }
    
    /**
     * Returns the model version of the specified folder.
     *
     * @param folderId the ID of the specified folder to get the model version for.
     *
     * @return the model version of the specified folder.
     *
     * @exception FolderNotFoundException if the specified folder was not found.
     */
    public long getFolderVersion(long folderId) throws FolderNotFoundException, SeriousStorageException
    {
        try
        {
            final PreparedStatement prepared = getJDBConnection().prepareStatement(
            		"select FLDRMODELVERSION " +
            		"  from " + getDatabasePrefix() + "MXCSDOCFOLDERS " +
            		"  where FLDRIDENT = ? "
            );
            
            try
            {
            	prepared.setLong(1, folderId);
            	
            	final ResultSet result = prepared.executeQuery();
            	try
            	{
            		if (!result.next())
            			throw new FolderNotFoundException("Folder with ID = " + folderId + " was not found.", (FolderName)null);
            		
            		return result.getLong("FLDRMODELVERSION");
            	}
            	finally
            	{
            		result.close();
            	}
            }
            finally 
            {
            	prepared.close();
            }
        }
        catch (SQLException except)
        {
            handleSeriousSQLException(except);
            return -1;// to satisfy the compiler
        }
    }

    /**
     * Returns the information for the specified folder.
     *
     * @param folderId the ID of the folder to get the information for.
     *
     * @return the information for the specified folder.
     */
    protected DocumentFolderInfo getFolderInfo(long folderId) throws FolderNotFoundException, SeriousStorageException
    {
        try
        {
            final PreparedStatement prepared = getJDBConnection().prepareStatement(
            		"select FLDRPARENT, " +
            		"      FLDRMODELVERSION, " +
                    "      FLDRNAME, " +
                    "      FLDRSYSATTR, " +
                    "      FLDRDESCRIPTION " +
                    "  from " + getDatabasePrefix() + "MXCSDOCFOLDERS " +
                    "  where FLDRIDENT = ? "
            );
            
            try
            {
            	prepared.setLong(1, folderId);
            	
            	final ResultSet result = prepared.executeQuery();
            	try
            	{
            		if (!result.next())
            			throw new FolderNotFoundException("Folder with ID = " + folderId + " was not found.", (FolderName)null);
            		
            		// The query must select FLDRMODELVERSION, FLDRNAME, FLDRSYSATTR and
            		// FLDRDESCRIPTION, because readFolderInfo reads them by name.
            		return readFolderInfo(result, result.getLong("FLDRPARENT"), folderId);
            	}
            	finally
            	{
            		result.close();
            	}
            }
            finally 
            {
            	prepared.close();
            }
        }
        catch (SQLException except)
        {
            handleSeriousSQLException(except);
            return null;    // to satisfy the compiler
        }
    }

    /**
     * Reads a folder information from the specified result set.
     *
     * @param result the result set to read the information from.
     * @param rootId the root ID of the folder.
     * @param folderId the ID of the folder within the database.
     *
     * @return the read folder information.
     */
    protected DocumentFolderInfo readFolderInfo(ResultSet result, long rootId, long folderId) throws SQLException, SeriousStorageException
    {
        // rootId is stored as the parent ID of the new folder information.
        final DocumentFolderInfo folder = new DocumentFolderInfo(rootId, folderId, result.getLong("FLDRMODELVERSION"));
        folder.setName(result.getString("FLDRNAME"));
        folder.setSysAttr(result.getInt("FLDRSYSATTR"));
        folder.setDescription(result.getString("FLDRDESCRIPTION"));
        return folder;
    }
   
    /**
     * Returns the ID of the specified document.
     *
     * @param folderId the ID of the folder.
     * @param docName the name of the document.
     *
     * @return the ID of the specified document.
     *
     * @exception DocumentNotFoundException if the specified document was not found.
     */
    public long getDocumentId(long folderId, DocumentName docName) throws DocumentNotFoundException, SeriousStorageException
    {
        boolean isDocumentFolder;
        try
        {
            isDocumentFolder = isDocumentFolder(folderId);
        }
        catch (FolderNotFoundException e)
        {
            // A missing folder is reported as a missing document, so callers only have to handle
            // one exception.
            throw new DocumentNotFoundException("Document '" + docName + "' in folder " + folderId + " was not found." +
                                                        " Folder with the given id does not exist.");
        }

        try
        {
            // The factory chooses the query from isDocumentFolder, because documents and resources
            // are looked up differently.
            final PreparedStatement prepared = mStatementFactory.setupGetDocumentId(
            		getJDBConnection(),
                    getDatabasePrefix(),
                    folderId,
                    docName,
                    isDocumentFolder
            );
            
            try
            {
	            final ResultSet result = prepared.executeQuery();
	            try 
	            {
	                if (!result.next())
	                {
	                    final String msg = "Document '" + docName + "' in folder " + folderId + " was not found.";
	                    throw new DocumentNotFoundException(msg, docName);
	                }
	    
	                // the result set contains the document id
	                return result.getLong(1);
	            }
	            finally
	            {
	            	result.close();
	            }
            }
            finally
            {
            	prepared.close();
            }
        }
        catch (SQLException except)
        {
        	// Names too long for the column cannot match any document. In that case -1 is returned
        	// instead of DocumentNotFoundException, so callers must check for -1 as well.
        	if (isStringTruncation(except))
        		return -1;
        	
            handleSeriousSQLException(except);
            return -1; // to satisfy the compiler
        }
    }

	/**
	 * Returns the active version number for a specified document.
	 *
	 * @param documentId the ID of the document to get the active version number for.
	 * @param rights the rights to check or null to always grant the right.
	 *
	 * @return the active version number of a document or -1 if the document has not been created, yet.
	 *
	 * @exception DocumentNotFoundException if the specified document was not found.
	 */
	public long getActiveDocumentVersionNumber(long documentId, AccessRights rights) throws DocumentNotFoundException, SeriousStorageException
	{
        try
        {
       	    return readActiveVersionNumber(documentId, rights);
        }
        catch (SQLException except)
        {
            handleSeriousSQLException(except);
            return -1;
        }
	}

    /**
     * Reads the last (i.e. newest) version number of the specified document.
     *
     * @param documentId the ID of the document.
     *
     * @return the last version number of the specified document.
     *
     * @exception DocumentNotFoundException if the specified document was not found.
     */
    protected long readLastVersionNumber(long documentId) throws SQLException, DocumentNotFoundException, SeriousStorageException
    {
    	final PreparedStatement prepared = mStatementFactory.setupReadLastVersionNumber(getJDBConnection(),
                getDatabasePrefix(),
                documentId);
        
    	try
    	{
    		final ResultSet result = prepared.executeQuery();
    		try
    		{
        		// No row means the document is unknown. The query returns the newest version
        		// number in column 1.
        		if (!result.next())
        			throw new DocumentNotFoundException("Document with ID " + documentId + " was not found.");
        		
                // there is at least one result (the returned docid therefore cannot be null)
                return result.getLong(1);
    		}
    		finally
    		{
    			result.close();
    		}
    	}
    	finally
    	{
    		prepared.close();
    	}
    }

    // Same as readLastVersionNumber, but a document without a result row gives -1 instead of an
    // exception.
    protected long readLastVersionNumberDirect(long documentId) throws SQLException, SeriousStorageException
    {
    	final PreparedStatement prepared = mStatementFactory.setupReadLastVersionNumberDirect(getJDBConnection(),
                getDatabasePrefix(),
                documentId);
        
    	try
    	{
    		final ResultSet result = prepared.executeQuery();
    		try
    		{
                if (result.next())
                   return result.getLong(1);
    		}
    		finally
    		{
    			result.close();
    		}
    		
            return -1;
    	}
    	finally
    	{
    		prepared.close();
    	}
    }
    
 
    /**
     * Reads the active version number of the specified document.
     *
     * @param documentId the ID of the document to get the active version number for.
     * @param rights the rights to check or null to always grant the right.
     *
     * @return the active version number of a document or -1 if the document has not been created, yet.
     *
     * @exception DocumentNotFoundException if the specified document was not found.
     */
    public long readActiveVersionNumber(long documentId, AccessRights rights) throws SQLException, DocumentNotFoundException, SeriousStorageException
    {
    	// READ_DOCUMENTS is only checked for documents. Resources are read without it.
    	if (mStatementFactory.isDocument(documentId))
            checkRights(rights, AccessPermission.READ_DOCUMENTS);

    	final PreparedStatement prepared = mStatementFactory.setupReadActiveVersionNumber(getJDBConnection(),
                getDatabasePrefix(),
                documentId);
        
        try
        {
            final ResultSet result = prepared.executeQuery();
            try
            {
	            // Two cases are told apart. A missing row means an unknown document, while a NULL
	            // active version means the document exists but has no version yet, reported as -1.
	            if (!result.next())
	            	throw new DocumentNotFoundException("Document with ID " + documentId + " was not found.");
	    
	            final long res = result.getLong(1);
	            if (result.wasNull())
	            	return -1;
	            
	            return res;
            }
            finally
            {
            	result.close();
            }
        }
        finally
        {
        	prepared.close();
        }
    }

    /**
     * Reads a version of the specified document.
     *
     * @param documentId the ID of the document.
     * @param versionNum the version number of the version to get.
     *
     * @return a DocumentVersion instance with the specified version number.
     *
     * @exception VersionNotFoundException if the specified document version was not found.
     */
    protected DocumentVersion readVersion(long documentId, long versionNum) throws SQLException, VersionNotFoundException, SeriousStorageException
    {
    	final PreparedStatement prepared = mStatementFactory.setupReadVersion(getJDBConnection(),
                getDatabasePrefix(),
                documentId,
                versionNum);
        
    	try
    	{
            final ResultSet result = prepared.executeQuery();
            try
            {
	            if (!result.next())
	                throw new VersionNotFoundException("Version " + versionNum + " of document with ID " + documentId +
	                                                           " was not found.");
	    
	            final DocumentVersion version = new DocumentVersion(documentId, versionNum);
	            mStatementFactory.fillVersion(version, result, false);
	            return version;
            }
            finally
            {
            	result.close();
            }
    	}
    	finally
    	{
    		prepared.close();
    	}
    }

    // Prefers the localized column. When it is NULL, the default column is used, and a value
    // starting with "%" is treated as an international label and replaced by its default value.
    public static String extractLocalizedValue(ResultSet result, String intlKey, String defaultKey) throws SQLException
    {
    	String description = result.getString(intlKey);
        if (description == null)
        {
        	description = result.getString(defaultKey);
            if ((description != null) && (description.startsWith("%")))
            {
                final InternationalLabel lbl = new InternationalLabel(description);
                description = lbl.getDefaultValue();
            }
        }
        
        return description;		
	}

    protected void checkRights(AccessRights rights, AccessPermission permType) throws InsufficientPermissionException
    {
        // Null rights grant every permission.
        if (rights == null)
           return;

        if (!rights.isPermissionGranted(permType))
        	throw new InsufficientPermissionException(permType, "Permission for '" + permType + "' needed.");
    }
    
    /**
     * Reads the header data for a specified document.
     *
     * @param documentId the ID of the document to get the header data for.
     * @param rights the rights to check or null to always grant the right.
     *
     * @return the header data for a specified document.
     *
     * @exception DocumentNotFoundException if the specified document was not found.
     */
    public DocumentHeader readDocumentHeader(long documentId, AccessRights rights) throws DocumentNotFoundException, SeriousStorageException
    {
        final DocumentHeader header = new DocumentHeader(documentId);
        try
        {
            final PreparedStatement prepared = mStatementFactory.setupReadHeader(
            		getJDBConnection(),
                    getDatabasePrefix(),
                    documentId);
            
            try
            {
            	// The document ID is bound again as parameter 1 after the factory setup.
            	prepared.setLong(1, documentId);
            	
            	final ResultSet result = prepared.executeQuery();
            	try
            	{
            		if (!result.next())
            			throw new DocumentNotFoundException("Document with ID " + documentId + " was not found.");
            		
                    mStatementFactory.fillHeader(header, result, false);
                    // Whether a READ check applies is only known once the header is read. The
                    // check therefore follows the query, and for resources it is skipped.
                    if (header.isDocument())
                        checkRights(rights, AccessPermission.READ_DOCUMENTS);
                    
                    return header;
            	}
            	finally
            	{
            		result.close();
            	}
            }
            finally
            {
            	prepared.close();
            }
        }
        catch (SQLException except)
        {
            handleSeriousSQLException(except);
            return null; // to satisfy the compiler
        }
    }

    /**
     * Reads the content of the specified document identified by a document ID.
     *
     * @param documentId the ID of the document to get the content for.
     * @param versionNum the version number of the document to get the content for. If -1 is
     *                   passed, the active version number is read and used.
     * @param contentType the type of the content to return.
     * @param rights the access rights or null to grant all.
     *
     * @return the document content.
     *
     * @exception DocumentNotFoundException if the specified document was not found.
     * @exception ContentNotFoundException if the specified document content is not in the database.
     * @exception SeriousStorageException if a serious storage error occurred during the method execution.
     * @exception InsufficientPermissionException if the executing user does not have the permission to read documents.
     */
    public DocumentContent readDocumentContent(long documentId, long versionNum, DocumentContentType contentType,
                                               AccessRights rights)
            throws DocumentNotFoundException, ContentNotFoundException, SeriousStorageException
    {
        // Rights are checked before the transaction starts. The active version is then read with
        // null rights so that the same permission is not checked twice.
        if (mStatementFactory.isDocument(documentId))
        	checkRights(rights, AccessPermission.READ_DOCUMENTS);

        try
        {
            // The statement is prepared inside the transaction so that the version lookup and the
            // content read run in the same read-committed transaction.
            startTransaction(TransactionIsolationLevel.COMMITTED_READ);
            try
            {
            	ResultSet result = null;
            	
                DocumentContentType type;
                // A null content type falls back to MTX.
                if (contentType == null)
                    type = DocumentContentType.MTX;
                else
                   type = contentType;
                
                long version;
                // -1 means "use the active version". If the document has no active version yet,
                // that lookup itself yields -1, which leads to the ContentNotFoundException below.
                if (versionNum == -1)
                   version = readActiveVersionNumber(documentId, null);
                else
                   version = versionNum;
                   
                if (version == -1)
                    throw new ContentNotFoundException("Document " + documentId + " of type '" + type +
                                                               "' has no content yet.");
                   
                final PreparedStatement prepared = mStatementFactory.setupReadDocumentContent(getJDBConnection(),
                		getDatabasePrefix(),
                        documentId,
                        version,
                        type);
                try
                {
	                result = prepared.executeQuery();
	                try
	                {
		                if (!result.next())
		                    throw new ContentNotFoundException(
		                            "Content of document " + documentId + " version " + version + " and type '" +  type +
		                                    "' was not found.");
		                
		                return readDocumentContent(result, type);
	                }
	                finally
	                {
	                	result.close();
	                }
                }
                finally
                {
                	prepared.close();
                }
            }
            finally
            {
                // The read transaction is committed in every case, including when one of the
                // not-found exceptions is thrown.
                commitTransaction();
            }
        }
        catch (java.util.zip.ZipException except)
        {
            throw new SqlExecutionException("Document content decompression failed.", except);
        }
        catch (java.io.IOException except)
        {
            throw new SqlExecutionException("Document content reading failed.", except);
        }
        catch (SQLException except)
        {
            handleSeriousSQLException(except);
          	return null;
        }
    }

    /**
     * Reads a DocumentContent instance from the specified result set.
     *
     * @param result the result set to get the data from.
     * @param type the type of the resource.
     *
     * @return a new DocumentContent instance.
     *
     * @exception IOException if a reading error occurred while accessing the returned data stream.
     * @exception SQLException if a SQL error occurred while executing the corresponding SQL statement.
     * @exception SeriousStorageException if a serious storage error occurred while executing the corresponding SQL query.
     */
    protected DocumentContent readDocumentContent(ResultSet result, DocumentContentType type) throws IOException, ZipException, SQLException, SeriousStorageException
    {
        // Column 1 must hold the compression code and column 2 the binary data. The setup
        // statement of the factory has to select them in this order.
        final Compression compress = Compression.getCompression(result.getInt(1));
        
        final InputStream input = result.getBinaryStream(2);
        // DocumentContent has to take everything it needs from the stream inside its constructor.
        // The buffered wrapper and the raw stream are both closed as soon as the constructor
        // returns. Closing the raw stream again after the wrapper has closed it has no effect
        // under the Closeable contract.
        try
        {
            // A NULL data column becomes a content with a null stream, not an exception.
            if (input == null)
               return new DocumentContent(type, (InputStream)null, compress);
      
            final InputStream buffered = new BufferedInputStream(input);
            try
            {
                return new DocumentContent(type, buffered, compress);
            }
            finally
            {
                buffered.close();
            }
        }
        finally 
        {
            if(input != null)
                input.close();
        }
    }

    /**
     * Reads a PrintedDocumentContent instance from the specified result set.
     *
     * @param result the result set to get the data from.
     * @param type the type of the resource.
     * @param timestamp the timestamp the print was executed for offline presentation
     * @Param readBlobContent true, provide the pdf data, false: only the information
     * @return a new PrintedDocumentContent instance.
     *
     * @exception IOException if a reading error occurred while accessing the returned data stream.
     * @exception SQLException if a SQL error occurred while executing the corresponding SQL statement.
     * @exception SeriousStorageException if a serious storage error occurred while executing the corresponding SQL query.
     */
    protected PrintedDocumentContent readPrintedContent(ResultSet result, DocumentContentType type, Date timestamp, boolean readBlobContent)
            throws IOException, ZipException, SQLException, SeriousStorageException
    {
        final long id = result.getLong("PBLBIDENT");
        final String destination = result.getString("PBLBDESTINATION");
        final String docname = result.getString("PBLBDOCNAME");
        final String description = result.getString("PBLBDESCRIPTION");
        final Compression compress = Compression.getCompression(result.getInt("PBLBCOMPRESSION"));
        // The PBLBDATA column is only selected when readBlobContent is true, so it must not be
        // read otherwise. This test has to stay before getBinaryStream.
        if (!readBlobContent)
        	return new PrintedDocumentContent(id, destination, docname, description, timestamp, type, null, compress);
        
        final InputStream input = result.getBinaryStream("PBLBDATA");
        try
        {
            if (input == null)
            	return new PrintedDocumentContent(id, destination, docname, description, timestamp, type, null, compress);
            
            final InputStream buffered = new BufferedInputStream(input);
            try
            {
            	// As with document content, the stream is closed on return, so
            	// PrintedDocumentContent must read it while it is being constructed.
            	return new PrintedDocumentContent(id, destination, docname, description, timestamp, type, buffered, compress);
            }
            finally
            {
                buffered.close();
            }
        }
        finally 
        {
            if(input != null)
                input.close();
        }
    }
    
    /**
     * Locks the specified document in the specified mode.
     *
     * @param documentId the ID of the document to lock.
     * @param header an instance of type DocumentHeader to fill with the new data or null if the data should not be set.
     * @param mode the locking mode to set.
     * @param lockSession the the lock session.
     * @param lockRealUser the guid of the locked user.
     * @Param rights the rights to check or null to always grant the right.
     *
     * @return true if the document has been locked successfully, false if the document was already locked.
     */
    public boolean lockDocument(long documentId, DocumentHeader header, DocumentLockingMode mode, DocumentUser lockSession, DocumentUser lockRealUser, AccessRights rights)
    																				throws SeriousStorageException
    {
        // Resources cannot be locked at all. This is decided before any rights check or database
        // access.
        if (!mStatementFactory.isDocument(documentId))
        	throw new SeriousStorageException("Locking of resources is not supported.");
        
        try
        {
            // checkRights already ignores null rights, so this test only skips the call.
            if (rights != null)
               checkRights(rights, AccessPermission.WRITE_DOCUMENTS);
            
    		final PreparedStatement prepared = getJDBConnection().prepareStatement(
    				"update " + getDatabasePrefix() + "MXCSDOCUMENT " +
                    "  set DOCLOCKEDBYGUID = ? , " +
                    "      DOCLOCKEDUSERGUID = ? , " +
                    "      DOCLOCKEDDATE = ? , " +
                    "      DOCLOCKTYPE = ? " +
                    " where DOCIDENT = ? and DOCLOCKTYPE = ? "
            );
    		
    		try
    		{
            	// One timestamp is used for both the database row and the header, so the two
            	// always carry the same lock date.
            	final Date date = CalendarInstance.getCalendar().getTime();
            	
            	setUserParameter(prepared, 1, lockSession);
            	setUserParameter(prepared, 2, lockRealUser);
            	
            	setDateParameter(prepared, 3, date);
    			
            	prepared.setInt(4, mode.getModeValue());
            	prepared.setLong(5, documentId);
            	prepared.setInt(6, DocumentLockingMode.NOT_LOCKED.getModeValue());
            	
            	// 1 means this call took the lock. 0 means the document was already locked in some
            	// mode, or no row has this ID.
            	final int result = prepared.executeUpdate();
            	if ((header != null) && (result == 1))
            	{
            		// Checked only when the lock was obtained. The update has already run at this
            		// point.
            		if (header.getDocumentId() != documentId)
            			throw new InvalidArgumentException("Invalid document instance has been passed (doc ID = " + header.getDocumentId() + "), " +
            					"expected ID = " + documentId + ".");
            		
            		header.setLockedBy(lockSession);
            		header.setLockedByUser(lockRealUser);
            		header.setLockDate(date);
            		header.setLockingMode(mode);
            	}
            	
            	return (result == 1);
    		}
    		finally
    		{
    			prepared.close();
    		}
        }
        catch (SQLException except)
        {
            handleSeriousSQLException(except);
            return false;
        }
    }

    /**
     * Unlocks the specified document.
     *
     * @param documentId the ID of the document to lock.
     * @param header an instance of type DocumentHeader to fill with the new data or null if the data should not be set.
     * @Param rights the rights to check or null to always grant the right.
     *
     * @exception DocumentNotFoundException if the specified document does not exist or the document is not locked.
     */
    public void unlockDocument(long documentId, DocumentHeader header, AccessRights rights) throws DocumentNotFoundException, SeriousStorageException
    {
        try
        {
	        if (!mStatementFactory.isDocument(documentId))
				throw new SeriousStorageException("Locking of resources is not supported.");

	        // Unlocking requires UNLOCK_DOCUMENTS, not WRITE_DOCUMENTS as locking does.
	        checkRights(rights, AccessPermission.UNLOCK_DOCUMENTS);
	        
	        final PreparedStatement prepared = getJDBConnection().prepareStatement(
					"update " + getDatabasePrefix() + "MXCSDOCUMENT " +
					"  set DOCLOCKEDBYGUID = ? , " +
					"      DOCLOCKEDUSERGUID = ? , " +
					"      DOCLOCKEDDATE = ? , " +
					"      DOCLOCKTYPE = ? " +
					" where DOCIDENT = ? and DOCLOCKTYPE <> ? "
	        );
	        
	        try
	        {
	        	prepared.setNull(1, java.sql.Types.VARCHAR);
				prepared.setNull(2, java.sql.Types.VARCHAR);
	        	prepared.setNull(3, java.sql.Types.TIMESTAMP);
				
				prepared.setInt(4, DocumentLockingMode.NOT_LOCKED.getModeValue());
				prepared.setLong(5, documentId);
				prepared.setInt(6, DocumentLockingMode.NOT_LOCKED.getModeValue());
	        	
	        	final int result = prepared.executeUpdate();
	        	if (result <= 0)
	        		throw new DocumentNotFoundException("Document with ID " + documentId + " cannot be unlocked.");
	        	
	        	if (header != null)
	        	{
	        		if (header.getDocumentId() != documentId)
	        			throw new InvalidArgumentException("Invalid document instance has been passed (doc ID = " + header.getDocumentId() + "), " +
	        					"expected ID = " + documentId + ".");
	        		
	        		header.setLockedBy(null);
	        		header.setLockedByUser(null);
	        		header.setLockDate(null);
	        		
	        		header.setLockingMode(DocumentLockingMode.NOT_LOCKED);
	        	}
	        }
	        finally
	        {
	        	prepared.close();
	        }
        }
        catch (SQLException except)
        {
            handleSeriousSQLException(except);
        }
    }
    
    /**
     * Forcefully sets the locking state of a document to the specified values. Any existing lock will be overwritten.
     *
     * @param documentId the ID of the document to lock.
     * @param header an instance of type DocumentHeader to fill with the new data or null if the data should not be set.
     * @param mode the locking mode to set.
     * @param lockSession the the locking session
     * @param lockRealUser the guid of the locked user.
     * 
     * @return true if the document has been locked successfully, false if the document was already locked.
     */
    public boolean forceDocumentLockState(long documentId, DocumentHeader header, DocumentLockingMode mode, DocumentUser lockSession, DocumentUser lockRealUser) throws SeriousStorageException
    {
        try
        {
            if (!mStatementFactory.isDocument(documentId))
            	throw new SeriousStorageException("Locking of resources is not supported.");
            
            final PreparedStatement prepared = getJDBConnection().prepareStatement(
        			"update " + getDatabasePrefix() + "MXCSDOCUMENT " +
        			"  set DOCLOCKEDBYGUID = ? , " +
        			"      DOCLOCKEDUSERGUID = ? , " +
        			"      DOCLOCKEDDATE = ? , " +
        			"      DOCLOCKTYPE = ? " +
        			" where DOCIDENT = ?"
            );
            
            try
            {
            	final Date date = CalendarInstance.getCalendar().getTime();
            	
            	setUserParameter(prepared, 1, lockSession);
            	setUserParameter(prepared, 2, lockRealUser);
            	
            	setDateParameter(prepared, 3, date);
            	
            	prepared.setInt(4, mode.getModeValue());
            	prepared.setLong(5, documentId);
            	
            	final int result = prepared.executeUpdate();
            	// The header is filled even when no row matched. Only the return value shows
            	// whether the database really changed.
            	if (header != null)
            	{
            		if (header.getDocumentId() != documentId)
            			throw new InvalidArgumentException("Invalid document instance has been passed (doc ID = " + header.getDocumentId() + "), " +
            					"expected ID = " + documentId + ".");
            		
            		header.setLockedBy(lockSession);
            		header.setLockedByUser(lockRealUser);
            		header.setLockDate(date);
            		header.setLockingMode(mode);
            	}
            	
            	// true only if exactly one row was updated. A missing document gives false, not an
            	// exception.
            	return (result == 1);
            }
            finally
            {
            	prepared.close();
            }
        }
        catch (SQLException except)
        {
            handleSeriousSQLException(except);
        }
        
        return false;
    }

	/**
	 * Contains an empty multiproperties object.
	 *
	 */
	public static class EmptyMultiProperties extends MultiProperties
	{
	}

	/**
	 * Gets properties of the specified object defined by documentId
	 *
	 * @param documentId object identifier.
	 * @param rights the access rights or null to grant all.
	 *
	 * @return Object's properties.
	 *
	 * @exception SeriousStorageException if some storage error occurs.
	 */
	public MultiProperties getProperties(long documentId, AccessRights rights) throws SeriousStorageException
	{
		final MultiProperties res = new MultiProperties();
		boolean empty = true;
		try
		{
			// READ_DOCUMENTS is only enforced for documents. A caller without that right can still
			// read the properties of a resource.
			if (rights != null)
			{
                if (!rights.isPermissionGranted(AccessPermission.READ_DOCUMENTS))
                	if (mStatementFactory.isDocument(documentId))
                       checkRights(rights, AccessPermission.READ_DOCUMENTS);				
			}
			
			final PreparedStatement prepared = mStatementFactory.setupGetProperties(
					getJDBConnection(),
					getDatabasePrefix(),
					documentId
			);
			try
			{
				final ResultSet result = prepared.executeQuery();
				try
				{
					final List<SortedProperty> rawResult = new ArrayList<SortedProperty>();

					while (result.next()) 
					{
						empty = false;
						// Column 1 is the name, column 2 the value and column 3 the sort order.
						// NULL values are stored as "".
						String value = result.getString(2);
						if (value == null)
							value = "";

						rawResult.add(new SortedProperty(result.getString(1), value, result.getLong(3)));
					}
					
					SortedProperty.copy(rawResult, res);
				}
				finally
				{
					result.close();
				}
			}
			finally
			{
				prepared.close();
			}
		} 
        catch (SQLException ex)
        {
            handleSeriousSQLException(ex);
        }
        
		// Callers can tell "no rows at all" apart by type: an EmptyMultiProperties is returned
		// instead of an ordinary empty MultiProperties.
		return empty ? new EmptyMultiProperties() : res;
    }

	/**
	 * Gets values of properties with specific name of the specified object defined by documentId
	 *
	 * @param documentId object identifier.
	 * @param propertyName the name of the property.
	 * @param rights the access rights or null to grant all.
	 *
	 * @return the values of the property, empty if the property was not found.
	 *
	 * @exception SeriousStorageException if some storage error occurs.
	 */
	public List<String> getProperties(long documentId, String propertyName, AccessRights rights) throws 
									SeriousStorageException
	{
        final ArrayList<String> res = new ArrayList<String>();
		try
		{
			// Same rule as in the other getProperties: only documents need READ_DOCUMENTS.
			if (rights != null)
				if (!rights.isPermissionGranted(AccessPermission.READ_DOCUMENTS))
					if (mStatementFactory.isDocument(documentId))
						checkRights(rights, AccessPermission.READ_DOCUMENTS);				
			
			final PreparedStatement prepared = mStatementFactory.setupGetProperties(
					getJDBConnection(),
					getDatabasePrefix(),
					documentId,
					propertyName
			);
			
			try
	        {
		        final ResultSet result = prepared.executeQuery();
		        try
		        {
					final List<SortedProperty> rawResult = new ArrayList<SortedProperty>();
					while (result.next())
					{
						String value = result.getString(2);
						if (value == null)
							value = "";
						
						// No name is kept, because only the values of the one requested property
						// are returned.
						rawResult.add(new SortedProperty(null, value, result.getLong(3)));
					}
					
					SortedProperty.copy(rawResult, res);
		        }
		        finally
		        {
		        	result.close();
		        }
	        }
	        finally
	        {
	        	prepared.close();
	        }
		} 
        catch (SQLException ex)
        {
            handleSeriousSQLException(ex);
        }
		
		return res;
    }

	/**
	 * Gets a list of property names of documents or resources.
	 *
	 * @param documents true: fetch the property list for documents, false: for resources
	 *
	 * @return the String array containing the property names, empty if there aren't none
	 *
	 * @exception SeriousStorageException if some storage error occurs.
	 */
    public String[] getPropertyNames(boolean documents) throws SeriousStorageException
    {
        final ArrayList<String> res = new ArrayList<String>();
        try
        {
            final PreparedStatement prepared = mStatementFactory.setupGetPropertyNames(
                    getJDBConnection(),
                    getDatabasePrefix(),
                    documents
            );
            try
            {
                final ResultSet result = prepared.executeQuery();
                try
                {
                    while (result.next()) 
                    {
                        final String value = result.getString(1);
                        res.add(value);
                    }
                }
                finally
                {
                    result.close();
                }
            }
            finally
            {
                prepared.close();
            }
        }
        catch (SQLException ex)
        {
            handleSeriousSQLException(ex);
        }
        
        return res.toArray(new String[res.size()]);
       
    }

	/**
	 * Gets a list of property values with a specified name of documents or resources.
	 *
	 * @param property the name of the property
	 * @param documents true: fetch the property list for documents, false: for resources
	 *
	 * @return the String array containing the property values, empty if there aren't none
	 *
	 * @exception SeriousStorageException if some storage error occurs.
	 */
	public String[] getPropertyValues(String property, boolean documents) throws SeriousStorageException
	{
        final ArrayList<String> res = new ArrayList<String>();
        try
        {
            final PreparedStatement prepared = mStatementFactory.setupGetPropertyValues(
                    getJDBConnection(),
                    getDatabasePrefix(),
                    property,
                    documents
            );
            try
            {
		        final ResultSet result = prepared.executeQuery();
		        try
		        {
                    while (result.next()) 
                    {
                        final String value = result.getString(1);
                        res.add(value);
                    }
		        }
		        finally
		        {
		        	result.close();
		        }
	        }
	        finally
	        {
	        	prepared.close();
	        }
		}
		catch (SQLException ex)
		{
			handleSeriousSQLException(ex);
		}
		
        return res.toArray(new String[res.size()]);
	}

    
    /**
     * Reads the preview for the specified document as a preview object.
     *
     * @param documentId the document to read the preview for
     * @param versionNum the version number or -1 to fetch the active version number
     * @param contentType the type to si presented as.
     * @param rights the access rights or null to grant all.
     *
     * @return the object representing the preview, or a DocumentNotFoundException/PreviewNotFoundException if
     * it cannot be returned.
     */
    public DocumentContent readModelPreviewCompressed(long documentId, long versionNum, DocumentContentType contentType, AccessRights rights)
            throws DocumentNotFoundException, PreviewNotFoundException, SeriousStorageException
    {
        try
        {
            // Same pattern as readDocumentContent. The stream is wrapped and closed before this
            // method returns, so DocumentContent must consume it in its constructor.
            startTransaction(TransactionIsolationLevel.COMMITTED_READ);
            try
            {
            	ResultSet result = null;
            	final PreparedStatement prepared =
    	        		getJDBConnection().prepareStatement(
    	        				"select MPCOMPRESSION, MPDATA " +
    	        				"  from " + getDatabasePrefix() + "MXCSMODPREVIEW " +
    	        				"  where MPDOCIDENT = ? " +
    	        				"    and MPDOCVERSION = ? "
    	        		);
            	
            	try
                {
	                long version;
                    if (versionNum == -1)
	                   version = readActiveVersionNumber(documentId, null);
	                else
	                   version = versionNum;
	                   
	                prepared.setLong(1, documentId);
	                prepared.setLong(2, version);
	                result = prepared.executeQuery();
	                try
	                {
	                    if (!result.next())
	                        throw new PreviewNotFoundException("Preview of model " + documentId + " version " + version + " was not found.");
	    
	                    final Compression compress = Compression.getCompression(result.getInt("MPCOMPRESSION"));
	                    // Only uncompressed and ZIP previews are accepted. Any other stored code
	                    // is reported as corrupted content before the data column is touched.
	                    if (!((compress == Compression.NONE) || (compress == Compression.ZIP)))
	                        throw new ContentCorruptedException("Document content couldn't be read - found compression method is not supported " +
	                                                                    "(compression: " + compress + ").");

	                    try
	                    {
	                        final InputStream input = result.getBinaryStream("MPDATA");
	                        try
	                        {
	                            // Unlike readDocumentContent, the content type is passed on
	                            // unchanged here, even when it is null.
	                            if (input == null)
	                               return new DocumentContent(contentType, (InputStream)null, compress);
	                            
	                            final InputStream buffered = new BufferedInputStream(input);
	                            try
	                            {
	                                return new DocumentContent(contentType, buffered, compress);
	                            }
	                            finally
	                            {
	                                buffered.close();
	                            }
	                        }
	                        finally 
	                        {
	                            if(input != null)
	                                input.close();
	                        }
	                    }
	                    catch (java.io.IOException ex)
	                    {
	                        throw new SqlExecutionException("Document content reading failed.", ex);
	                    }
	                }
	                finally
	                {
	                	result.close();
	                }
                }
            	finally
            	{
            		prepared.close();
            	}
            }
            finally
            {
                commitTransaction();
            }
        }
        catch (SQLException except)
        {
            handleSeriousSQLException(except);
        }
        return null;
    }

    
    
	/**
	 * Reads the preview for the specified document.
	 *
	 * @param documentId the document to read the preview for
	 * @param versionNum the version number or -1 to fetch the active version number
	 * @param rights the access rights or null to grant all.
	 *
	 * @return the string containing the preview, or a DocumentNotFoundException/PreviewNotFoundException if
	 * it cannot be returned.
	 */
    public String readModelPreview(long documentId, long versionNum, AccessRights rights)
            throws DocumentNotFoundException, PreviewNotFoundException, SeriousStorageException
    {
        try
        {
            startTransaction(TransactionIsolationLevel.COMMITTED_READ);
            try
            {
            	ResultSet result = null;
            	
            	final PreparedStatement prepared =
            		getJDBConnection().prepareStatement(
            			"select MPCOMPRESSION, MPDATA " +
            			"  from " + getDatabasePrefix() + "MXCSMODPREVIEW " +
            			"  where MPDOCIDENT = ? " +
            			"    and MPDOCVERSION = ? "
            		);
            	
            	try
                {
	                long version;
                    if (versionNum == -1)
	                   version = readActiveVersionNumber(documentId, null);
	                else
	                   version = versionNum;
	                   
	                prepared.setLong(1, documentId);
	                prepared.setLong(2, version);
	                result = prepared.executeQuery();
	                try
	                {
	                    if (!result.next())
	                    	throw new PreviewNotFoundException("Preview of model " + documentId + " version " + version + " was not found.");
	                    
	                    return readModelPreview(result, rights);
	                }
	                finally
	                {
	                    result.close();
	                }
                }
            	finally
            	{
            		prepared.close();
            	}
            }
            finally
            {
                commitTransaction();
            }
        }
        catch (java.util.zip.ZipException except)
        {
            throw new SqlExecutionException("Document preview decompression failed.", except);
        }
        catch (java.io.IOException except)
        {
            throw new SqlExecutionException("Document preview reading failed.", except);
        }
        catch (SQLException except)
        {
            handleSeriousSQLException(except);
            return null;
        }
    }

    /**
     * Reads a preview string from the specified result set.
     *
     * @param result the result set to get the data from.
     * @param rights the access rights or null to grant all.
     *
     * @return a new string object.
     *
     * @exception IOException if a reading error occurred while accessing the returned data stream.
     * @exception SQLException if a SQL error occurred while executing the corresponding SQL statement.
     */
    protected String readModelPreview(ResultSet result, AccessRights rights) throws IOException, ZipException, SQLException, SeriousStorageException
    {
        final Compression compress = Compression.getCompression(result.getInt("MPCOMPRESSION"));
        // Rejects unknown compression codes before any data is read.
        if (!((compress == Compression.NONE) || (compress == Compression.ZIP)))
            throw new PreviewCorruptedException("Document preview couldn't be read " +
                    "- found compression method is not supported (compression: " + compress + ").");

        final InputStream input = result.getBinaryStream("MPDATA");
        try
        {
            if (input == null)
               return readString((InputStream)null);
      
            final InputStream buffered = new BufferedInputStream(input);
            try
            {
            	// Uncompressed data is read directly. ZIP data goes through the inherited
            	// compressor first, and its stream is closed before the buffered and raw streams.
            	if (compress == Compression.NONE)
                    return readString(buffered);
           
                final InputStream unpacked = mCompressor.decompress(buffered);
                try
                {
                    return readString(unpacked);
                }
                finally
                {
                    unpacked.close();
                }
            }
            finally
            {
                buffered.close();
            }
        }
        finally 
        {
            if(input != null)
                input.close();
        }
    }
    
    /**
     * Returns the keywords found in the specified model version.
     *
     * @param documentId the ID of the document to get the keywords for.
     * @param versionNumber the version number of the document to get the keywords for, or -1 for the last version.
     *
     * @return the keywords found in the specified model version, or null if there are none.
     *
     * @exception DocumentNotFoundException if the specified model does not exist.
     * @exception NotAllowedException not a model specified.
     * @exception SeriousStorageException if a serious error occurred during the method execution.
     */
    public String[] readModelKeywords(long documentId, long versionNumber, AccessRights rights)
            throws DocumentNotFoundException, NotAllowedException, SeriousStorageException
    {
        final ArrayList array = new ArrayList();
        try
        {
            long useVersion = versionNumber;
            // Here -1 selects the newest stored version, not the active version as in the other
            // readers. Also, a document without any version rows throws DocumentNotFoundException.
            if (useVersion == -1)
            {
            	useVersion = readLastVersionNumber(documentId);
            }
            
     		final PreparedStatement prepared = getJDBConnection().prepareStatement(
    				"select MKVALUE " +
    				"  from " + getDatabasePrefix() + "MXCSMODKEYS " +
    				"  where MKDOCIDENT = ? and MKDOCVERSION = ? "
    		);
     		
     		try
     		{
    	     	prepared.setLong(1, documentId);
    	    	prepared.setLong(2, useVersion);

    	    	final ResultSet result = prepared.executeQuery();
    	    	try
    	    	{
    	    		while (result.next()) 
    	    			array.add(result.getString("MKVALUE"));
    	
    	    		// An empty keyword list is reported as null, not as an empty array.
    	    		if (array.size() > 0)
    	    			return (String[])array.toArray(new String[0]);
    	    	}
    	    	finally
    	    	{
    	    		result.close();
    	    	}
     		}
     		finally
     		{
     			prepared.close();
     		}
        }
        catch (java.sql.SQLException sqle)
        {
            handleSeriousSQLException(sqle);
        }
        return null;
    }

    
	/**
	 * Gets folder tree version, which is incremented whenever the folder structure changes,
	 * which is sufficient in most cases. The currently connected workspace is used for obtaining the folder tree version.
	 *
	 * @return folder tree version.
	 *
	 * @exception SeriousStorageException if some storage error occurs.
	 * @exception FolderTreeVersionNotFoundException if folder tree version for the given workspace could not be found.
	 */
	public long getFolderTreeVersion() throws SeriousStorageException, FolderTreeVersionNotFoundException
	{
		try
		{
			ResultSet result = null;
			
			final PreparedStatement prepared = getJDBConnection().prepareStatement(
					"select VERSION " +
					"  from " + getDatabasePrefix() + "MXCSFLDRTREEVER "
			);
			
			try
			{
				result = prepared.executeQuery();
				try
				{
					// Only the first row of the version table is read.
					if (!result.next())
						throw new FolderTreeVersionNotFoundException("Folder tree version was not found.");
					
					return result.getLong("VERSION");
				}
				finally
				{
					result.close();
				}
			}
			finally
			{
				prepared.close();
			}
		}
		catch (SQLException except)
		{
			handleSeriousSQLException(except);
		}
		return -1;
	}

	/**
	 * Gets entries from the list of projects user's access rights are considered.
	 *
	 * @return the array of project information.
	 */
	public DocumentFolderInfo[] getProjectList() throws SeriousStorageException, FolderNotFoundException
	{
		// Projects are the direct subfolders of the library folder. This throws
		// FolderNotFoundException if that folder does not exist.
		return getSubfolders(FolderName.LIB_FOLDER_NAME);
	}

	/**
	 * Loads all versions of a specific object.
	 *
	 * @param documentId object identifier.
	 * @param rights the access rights or null to grant all.
	 *
	 * @return an array containing all versions.
	 *
	 * @exception SQLException if a sql error occurs.
	 * @exception DocumentNotFoundException if the document was not found.
	 * @exception SeriousStorageException if a serious error occurs.
	 */
	public DocumentVersion[] getDocumentVersions(long documentId, AccessRights rights) throws SQLException,
                                                                                   DocumentNotFoundException,
	                                                                               SeriousStorageException, NotAllowedException
	{
		// Unlike most readers here, SQL errors are not handled and reach the caller as
		// SQLException.
		final PreparedStatement prepared = mStatementFactory.setupGetDocumentVersions(
				getJDBConnection(),
				getDatabasePrefix(),
				documentId,
				rights
		);
		
		try
		{
			final ResultSet result = prepared.executeQuery();
			try
			{
				final List<DocumentVersion> versionsList = new ArrayList<DocumentVersion>();
				while (result.next())
				{
					final DocumentVersion version = new DocumentVersion(documentId);
					mStatementFactory.fillVersion(version, result, true);
					
					versionsList.add(version);
				}
				
				return versionsList.toArray(new DocumentVersion[versionsList.size()]);
			}
			finally
			{
				result.close();
			}			
		}
		finally
		{
			prepared.close();
		}
	}

	public DocumentVersion getDocumentVersion(long documentId, long versionId, AccessRights rights) throws SQLException,
                                                                                   DocumentNotFoundException,
	                                                                               SeriousStorageException, NotAllowedException
	{
		// -1 selects the active version. A document without an active version, or an unknown
		// version number, gives null rather than an exception.
		if (versionId == -1)
			versionId = readActiveVersionNumber(documentId, null);
		
		if (versionId == -1)
			return null;

		try
		{
			return readVersion(documentId, versionId);
		}
		catch (VersionNotFoundException ex)
		{
			return null;
		}
	}
	
    /**
     * Returns a document log entry.
     *
     * @param entryId the ID the entry to get.
     *
     * @return the document log entry.
     */
    public DocumentLogEntry getDocumentLogEntry(long entryId) throws SeriousStorageException, DocumentNotFoundException
    {
        try
        {
            final PreparedStatement prepared = getJDBConnection().prepareStatement(
            		"select OFFIDENT, OFFDOCIDENT, " +
            		"  OFFOPERATION, " +
            		"  OFFCHANGERGUID, " +
            		"  OFFCHANGEDDATE " +
            		"  from " + getDatabasePrefix() + "MXCSOFFLINELOG " +
            		"  where OFFIDENT = ? "
            );
            
            try
            {
            	prepared.setLong(1, entryId);
            	
            	final ResultSet result = prepared.executeQuery();
            	try
            	{
            		// An unknown log entry is reported with DocumentNotFoundException.
            		if (!result.next())
            			throw new DocumentNotFoundException("Document log entry " + entryId + " not found.");	
		
            		return extractDocumentLogEntry(result);
            	}
            	finally
            	{
            		result.close();
            	}
            }
            finally
            {
            	prepared.close();
            }
        }
        catch (SQLException e)
        {
            handleSeriousSQLException(e);
            return null;    // to satisfy the compiler
        }
    }
    
	// Looks the print ID up as OFFDOCIDENT in the offline log and takes the first row's
	// OFFCHANGEDDATE. No order is given, so with several log rows for one ID the database decides
	// which timestamp is returned.
	private Date getOfflinePrintedDocumentTimestamp(long docId) throws SeriousStorageException, DocumentNotFoundException
	{
		try
		{
			final PreparedStatement prepared = getJDBConnection().prepareStatement(
					"select OFFDOCIDENT, " +
					"  OFFOPERATION, " +
					"  OFFCHANGEDDATE " +
					"  from " + getDatabasePrefix() + "MXCSOFFLINELOG " +
					"  where OFFDOCIDENT = ? "
			);
			
			try
			{
				prepared.setLong(1, docId);
				
				final ResultSet result = prepared.executeQuery();
				try
				{
					if (!result.next())
						throw new DocumentNotFoundException("Offline printed document " + docId + " not found.");
					
					return result.getTimestamp("OFFCHANGEDDATE");
				}
				finally
				{
					result.close();
				}
			}
			finally
			{
				prepared.close();
			}
		}
		catch (SQLException e)
		{
			handleSeriousSQLException(e);
			return null;    // to satisfy the compiler
		}
	}
    
	/**
	 * Returns a list of all document log entries with an ID > than specified.
	 *
	 * @param entryId the ID after which entries are returned.
	 *
	 * @return the list of all document log entries with an ID > than specified.
	 */
    public DocumentLogEntry[] getDocumentLogSince(long entryId) throws SeriousStorageException, DocumentNotFoundException
    {
        try
        {
        	final PreparedStatement prepared = getJDBConnection().prepareStatement(
            		"select OFFIDENT, OFFDOCIDENT, " +
            		"  OFFOPERATION, " +
            		"  OFFCHANGERGUID, " +
            		"  OFFCHANGEDDATE " +
            		"  from " + getDatabasePrefix() + "MXCSOFFLINELOG " +
            		"  where OFFIDENT > ? " +
                    "order by OFFDOCIDENT, OFFIDENT"
        	);
            
            try
            {
                prepared.setLong(1, entryId);
                
            	final ResultSet result = prepared.executeQuery();
            	try
            	{
            		 final ArrayList<DocumentLogEntry> list = new ArrayList<DocumentLogEntry>();
                     while (result.next()) 
                    	 list.add(extractDocumentLogEntry(result));
            		
                     return list.toArray(new DocumentLogEntry[list.size()]);
            	}
            	finally
            	{
            		result.close();
            	}
            }
            finally
            {
            	prepared.close();
            }
        }
        catch (SQLException e)
        {
            handleSeriousSQLException(e);
            return null;    // to satisfy the compiler
        }
    }

    private DocumentLogEntry extractDocumentLogEntry(ResultSet result) throws SQLException
	{
        return new DocumentLogEntry(
                result.getLong("OFFIDENT"),
                result.getLong("OFFDOCIDENT"),
                DocumentLogEntry.OperationType.fromInt(result.getInt("OFFOPERATION")),
                result.getString("OFFCHANGERGUID"),
                result.getTimestamp("OFFCHANGEDDATE")
        );
	}

    public OfflineDocumentInfo getRemoteDocument(long localDocumentId) throws SeriousStorageException, DocumentNotFoundException
    {
        try
        {
            final PreparedStatement prepared = getJDBConnection().prepareStatement(
                    "select OFDIDENT, OFDLOCALIDENT, OFDREMOTEIDENT, OFDTIMESTAMP " +
                    "  from " + getDatabasePrefix() + "MXCSOFFLINEDOCUMENTS " +
                    "  where OFDLOCALIDENT = ?"
            );

            try
            {
                prepared.setLong(1, localDocumentId);

                final ResultSet result = prepared.executeQuery();
                try
                {
                    if (!result.next())
                        throw new DocumentNotFoundException("Offline document " + localDocumentId + " not found.");

                    return extractOfflineDocumentEntry(result);
                }
                finally
                {
                    result.close();
                }
            }
            finally
            {
                prepared.close();
            }
        }
        catch (SQLException e)
        {
            handleSeriousSQLException(e);
            return null;    // to satisfy the compiler
        }
    }

    private OfflineDocumentInfo extractOfflineDocumentEntry(ResultSet result) throws SQLException
    {
        return new OfflineDocumentInfo(
                result.getLong("OFDLOCALIDENT"),
                result.getLong("OFDREMOTEIDENT"),
                result.getTimestamp("OFDTIMESTAMP")
        );
    }

    /**
     * Reads the printed document from the offline table.
     *
     * @param printId the id of the offline print document.
     * @param type the type to read.
     * @Param readBlobContent true, provide the pdf data, false: only the information
     *
     * @return the document to return.
     *
     * @exception DocumentNotFoundException if the specified document was not found.
     * @exception ContentNotFoundException if the specified document content for the specified type is not in the database.
     * @exception SeriousStorageException if a serious storage error occurred during the method execution.
     */
    @SuppressFBWarnings("SQL")
    public PrintedDocumentContent readOfflinePrint(long printId, DocumentContentType type, boolean readBlobContent)
            throws DocumentNotFoundException, ContentNotFoundException, SeriousStorageException
    {
        try
        {
            // The timestamp lookup and the blob query share one read-committed transaction, which
            // is committed even when an exception is thrown.
            startTransaction(TransactionIsolationLevel.COMMITTED_READ);
            try
            {
            	ResultSet result = null;
            	// get the timestamp of the offline print operation
            	final Date date = getOfflinePrintedDocumentTimestamp(printId);

            	final StringBuilder query = new StringBuilder();
                query.append("select PBLBIDENT, PBLBDESTINATION, PBLBDOCNAME, PBLBDESCRIPTION, PBLBCOMPRESSION, PBLBTYPE");
                // The data column is appended only when it is wanted. readPrintedContent relies on
                // this flag to avoid reading an absent column.
                if (readBlobContent)
                    query.append(", PBLBDATA ");
                query.append(" from ");
                query.append(getDatabasePrefix());
                query.append("MXCSOFFLINEPRINTBLOBS ");
                query.append(" where PBLBIDENT = ?");
                query.append(" and PBLBTYPE = ? ");
				
            	final PreparedStatement prepared = getJDBConnection().prepareStatement(query.toString());
            	try
            	{
                  prepared.setLong(1, printId);
                  prepared.setInt(2, type.getTypeValue());
                      
	               result = prepared.executeQuery();
	               try
	               {
                      if (!result.next())
                           throw new ContentNotFoundException(
                                   "Content of printed document with id " + printId + " and type '" +  type + "' was not found.");

                      return readPrintedContent(result, type, date, readBlobContent);
                   }
                   finally
                   {
                      result.close();
                   }
            	}
            	finally
            	{
            		prepared.close();
            	}
            }
            finally
            {
                commitTransaction();
            }
        }
        catch (java.util.zip.ZipException except)
        {
            throw new SqlExecutionException("Document content decompression failed.", except);
        }
        catch (java.io.IOException except)
        {
            throw new SqlExecutionException("Document content reading failed.", except);
        }
        catch (SQLException except)
        {
            handleSeriousSQLException(except);
          	return null;
        }
    }
    
    // The column name is put into the SQL text as is, so it has to name a column of
    // MXCSSERVERINFO. On an SQL or storage error, or an empty table, the method logs at level 3
    // and returns the local clock of this JVM instead of the database time.
    protected Date getServerTime(String columnName)
    {
        try
        {
            final PreparedStatement prepared = getJDBConnection().prepareStatement(
            		" select " + columnName + " " +
            		" from " + getDatabasePrefix() + "MXCSSERVERINFO"
            );
            try
            {
            	final ResultSet result = prepared.executeQuery();
            	try
            	{
                    if (result.next())
                    	return result.getTimestamp(1);

                    Debug.message("Error geting database time. No results returned.", 3);
            	}
            	finally
            	{
            		result.close();
            	}
            }
            finally
            {
            	prepared.close();
            }
        }
        catch (SQLException except)
        {
            Debug.message("Error geting database time: " + except.toString(), 3);
        }
        catch (SeriousStorageException except)
        {
            Debug.message("Error geting database time: " + except.toString(), 3);
        }
        return new Date();
    }

	/**
	 * Composes a query for getting document property value descriptors for the given locale. Optionally the
	 * descriptors defined with the default locale ('*') are added for those values which are not defined with the
	 * given locale.
	 *
	 * @param propertyName the name of the property to get descriptors for.
	 * @param localeID the current locale identifier.
	 * @param useParentLocale true to also search among values defined using the default locale, false otherwise.
	 *
	 * @return the select query using the current locale identifiers.
	 *
	 * @exception SeriousStorageException if a serious storage error occurred during the method execution.
	 */
	protected String composeDescriptionsQuery(String propertyName, String localeID, boolean useParentLocale) throws SeriousStorageException
	{
		// select all matching values with current locale 
		String query =
			"select MAIN.DCPPDSNAME, MAIN.DCPPDSVALUE, MAIN.DCPPDSDESCRIPTION, MAIN.DCPPDSLOCALE " +
			" from " + getDatabasePrefix() + "MXCSDOCUMENTPROPDESCRIPTORS MAIN " +
			" where (MAIN.DCPPDSNAME = ?) and ((MAIN.DCPPDSLOCALE = ?)";
	
		// Parameter order of the resulting SQL: 1 = property name, 2 = locale. Parameter 3 is the
		// locale again, and exists only when useParentLocale is true. The caller must bind exactly
		// this many parameters. Example for locale "de": rows stored under "de" are returned, plus
		// rows stored under "*" whose name and value have no "de" row. So for the values A(de, *)
		// and B(*), you get A in "de" and B in "*".
		if (useParentLocale)
		{
			// Add values with the default locale, but only those which are not defined using the current locale
			String subQuery =
				"select SUB.DCPPDSNAME " +
				" from " + getDatabasePrefix() + "MXCSDOCUMENTPROPDESCRIPTORS SUB " +
				" where (SUB.DCPPDSNAME = MAIN.DCPPDSNAME)" +
				" and (SUB.DCPPDSVALUE = MAIN.DCPPDSVALUE)" +
				" and (SUB.DCPPDSLOCALE = ?)";
			query +=
				" or ((MAIN.DCPPDSLOCALE = '*') and  (not exists (" + subQuery + ")))";
	
		}
		// Closes the group opened with "((MAIN.DCPPDSLOCALE = ?)", so that the optional OR stays
		// inside the name condition.
		query += ")";
		return query;
	}

    /**
     * Retrieves descriptors for the document header database entries named by the specified property.
     *
     * @param propertyName the name of the property, not null.
     * @param locale the current user locale descriptor or null to obtain default values.
     *
     * @exception SeriousStorageException if a serious storage error occurred during the method execution.
     */
    public Iterator<PropertyDescriptor> getDocumentPropertyValueDescriptors(String propertyName, Locale locale) throws SeriousStorageException
    {
    	return getDocumentPropertyValueDescriptors(propertyName, locale, true);
    }
    
    /**
     * Retrieves descriptors for the document header database entries named by the specified property.
     *
     * @param propertyName the name of the property to be translated
     * @param locale the valid client locale
     * @param includeParentLocale true, if the translations should not be limited to the given locale specification
     * but also include the resources defined with the default locale.
     *
     * @return the list of descriptors (may be empty)
     *
     * @exception SeriousStorageException if a serious storage error occurred during the method execution.
     */
    public Iterator<PropertyDescriptor> getDocumentPropertyValueDescriptors(String propertyName, Locale locale, boolean includeParentLocale) 
    																throws SeriousStorageException
    {
        try
        {
            // Property names are matched in upper case, so stored names must be upper case too.
            final String cookedName = propertyName.toUpperCase();
    		final String localeID = getLocaleID(locale);
    		// With the default locale "*" itself, the fallback to "*" would only repeat the same
    		// rows, so it is turned off. This also drops the third parameter.
    		includeParentLocale &= (!localeID.equals("*"));
    		
			// if only the same locale is needed, the locale parameter is bound once, otherwise a second
			// time for the subquery
			final String query = composeDescriptionsQuery(cookedName, localeID, includeParentLocale);
			final PreparedStatement prepared = getJDBConnection().prepareStatement(query);
			
			try
			{
				prepared.setString(1, cookedName);
				prepared.setString(2, localeID);
				if (includeParentLocale)
					prepared.setString(3, localeID);
				
				final ResultSet result = prepared.executeQuery();
				try
				{
					final List<PropertyDescriptor> descriptors = new ArrayList<PropertyDescriptor>();
					while (result.next())
					{
						// null values become empty strings
						final String currentValue = getPropertyValue(result.getString("DCPPDSVALUE"));
						final String description = result.getString("DCPPDSDESCRIPTION");
						final Locale currentLocale = isLocaleSet(result.getString("DCPPDSLOCALE")) ? locale : null;
						
						final PropertyDescriptor descriptor = new PropertyDescriptor(currentValue, description, currentLocale);
						descriptors.add(descriptor);
					}
						
					return descriptors.iterator();
				}
				finally
				{
					result.close();
				}
			}
			finally
			{
				prepared.close();
			}
        }
        catch (SQLException except)
        {
            handleSeriousSQLException(except);
       	    return null;
        }
    }
 
	/**
	 * Returns the print information recorded for the specified document.
	 *
	 * @param documentId the ID of the document.
	 */
	public PrintoutInfo[] readPrintoutInfo(long documentId) throws SeriousStorageException
	{
		try
		{
			// An inner join: a print record with no key rows is not returned at all. The ORDER BY
			// on the sequence is required, because the grouping loop below only merges consecutive
			// rows that share a sequence.
			final String query =	
			"SELECT " +
				"INFO.PIFSequence, " +	//1
				"INFO.PIFDestination, " +	//2
				"INFO.PIFUserGUID, " +	//3
				"INFO.PIFTimestamp, " +	//4
				"KEYS.PIKKey, " +	//5
				"KEYS.PIKValue " +	//6
			"FROM " +
				getDatabasePrefix() + "MXCSDOCPRINTINFO INFO," +
				getDatabasePrefix() + "MXCSDOCPRINTINFOKEYS KEYS "+
			"WHERE " +
				"(Info.PIFDocIdent = ?) and " +
				"(Keys.PIKDocIdent = ?) and (Info.PIFSequence=Keys.PIKPIFSequence) " +
			"ORDER BY INFO.PIFSequence, KEYS.PIKSequence";
			
			PrintoutInfo[] infos;
			
			final PreparedStatement prepared = getJDBConnection().prepareStatement(query);
			try
			{
				// The document ID is bound twice, once to restrict each table.
				prepared.setLong(1, documentId);
				prepared.setLong(2, documentId);
				
				try (final ResultSet resultSet = prepared.executeQuery())
				{
					final ArrayList<PrintoutInfo> result = new ArrayList<PrintoutInfo>();
					long prevSequence = -1;
					
					PrintoutInfo prevInfo = null;
					
					while (resultSet.next())
					{
						final long sequence = resultSet.getLong(1);
						final String destination = resultSet.getString(2);
						final String userGuid = resultSet.getString(3);
						final Date timeStamp = resultSet.getTimestamp(4);
						
						final String key = resultSet.getString(5);
						final String value = resultSet.getString(6);
						
						PrintoutInfo info;
						// A new PrintoutInfo starts whenever the sequence changes. Example: rows
						// (1,k1), (1,k2), (2,k3) give two entries with two keys and one key. The
						// null test also covers a first row whose sequence happens to equal the
						// start value -1.
						if ((prevInfo == null) || (prevSequence != sequence))
						{
							info = new PrintoutInfo(documentId, destination, userGuid, timeStamp, sequence);
							result.add(info);
							
							prevInfo = info;
							prevSequence = sequence;
						}
						else
							info = prevInfo;
						
						info.add(new PrintoutInfo.KeyValue(key, value));
					}
					
					infos = result.toArray(new PrintoutInfo[result.size()]);
				}
			}
			finally
			{
				prepared.close();
			}
			return infos;
		}
		catch (SQLException except)
		{
			handleSeriousSQLException(except);
       	     return null;
		}
	}
	
	/**
	 * Whether the given string is empty or null.
	 */
	protected boolean isEmpty(String value)
	{
		return (value == null) ? true : (value.length() <= 0);
	}

	/**
	 * Whether the given locale identifier is the default locale marker '*'.
	 */
	protected boolean isLocaleSet(String localeID)
	{
		// true only for the default locale marker "*". Null and "" count as not set.
		if (isEmpty(localeID))
			return false;
		
		return localeID.equals("*");
	}

	/**
	 * Extracts the current document property value from the given string.
	 */
	protected String getPropertyValue(String internalValue)
	{
		// NULL becomes "", and surrounding blanks are removed.
		if (internalValue == null)
			return "";
		return internalValue.trim();		
	}

	/**
	 * Returns a list of the existing erasers.
	 */
	public EraserInfo[] getErasers() throws SeriousStorageException
	{
      	final ArrayList<EraserInfo> res = new ArrayList<EraserInfo>();
      	
		try
		{
			final PreparedStatement prepared = getJDBConnection().prepareStatement(
	        		"select ERIDENT, ERNAME, ERSTATE, ERSCHEDULEDATE, ERALIVETIMESTAMP "+
	            	"from " + getDatabasePrefix() + "MXCSERASER " +
					"order by ERNAME");
			try
	        {
	        	final ResultSet result = prepared.executeQuery();
	        	try
	        	{
		        	while (result.next())
		        	{
		        		final long id = result.getLong("ERIDENT");
				        final String name = result.getString("ERNAME");
				        final int state = result.getInt("ERSTATE");
				        final Date scheduledAt = result.getTimestamp("ERSCHEDULEDATE");
				        final Date aliveTimestamp = result.getTimestamp("ERALIVETIMESTAMP");
				        res.add(new EraserInfo(id, name, state, scheduledAt, aliveTimestamp));
		        	}
	        	}
	        	finally
	        	{
	        		result.close();
	        	}
	        }
	        finally 
	        {
	        	prepared.close();
	        }
		}
		catch (SQLException ex)
		{
			handleSeriousSQLException(ex);
		}
		
		return res.toArray(new EraserInfo[res.size()]);
	}

	/**
	 * Returns the eraser with the specified name or null if it does not exist.
	 */
	public EraserInfo getEraserByName(String eraserName) throws SeriousStorageException
	{
		try
		{
			final PreparedStatement prepared = getJDBConnection().prepareStatement(
	        		"select ERIDENT, ERNAME, ERSTATE, ERSCHEDULEDATE, ERALIVETIMESTAMP "+
	            	"from " + getDatabasePrefix() + "MXCSERASER " +
					"where ERNAME = ?");
			try
			{
				// Eraser names are matched in upper case, so they must be stored in upper case.
				// Only the first matching row is returned.
				prepared.setString(1, eraserName.toUpperCase());
				
	        	final ResultSet result = prepared.executeQuery();
	        	try
	        	{
		        	if (result.next())
		        	{
		        		final long id = result.getLong("ERIDENT");
				        final String name = result.getString("ERNAME");
				        final int state = result.getInt("ERSTATE");
				        final Date scheduledAt = result.getTimestamp("ERSCHEDULEDATE");
				        final Date aliveTimestamp = result.getTimestamp("ERALIVETIMESTAMP");
				        return new EraserInfo(id, name, state, scheduledAt, aliveTimestamp);
		        	}
	        	}
	        	finally
	        	{
	        		result.close();
	        	}
			}	
	        finally 
	        {
	        	prepared.close();
	        }
		}
		catch (SQLException ex)
		{
			handleSeriousSQLException(ex);
		}
		return null;
	}
	
	/**
	 * Determines whether locking is supported for the specified node.
	 *
	 * @param id the ID of the node.
	 */
	public boolean isLockingSupported(long id)
	{
		return mStatementFactory.isDocument(id);
	}

	public void getHeaderDataTranslations(long folderId, boolean documents, Collection<HeaderDataTranslation> result) throws SeriousStorageException
	{
		try
		{
			// Closing the statement also closes its open result set under JDBC, which is why only
			// the statement is closed here. Rows are appended to the caller's collection, and
			// existing entries are kept.
			final PreparedStatement prepared = mStatementFactory.setupListI18N(getJDBConnection(), getDatabasePrefix(), documents, folderId);
			try
			{
				final ResultSet rs = prepared.executeQuery();
				while (rs.next())
				{
					// Column order from the factory query: name, ID, locale, title, description.
					final String name = rs.getString(1);
					final long id = rs.getLong(2);
					final String localeId = rs.getString(3);
					final String title = rs.getString(4);
					final String dsc = rs.getString(5);
					
					result.add(new HeaderDataTranslation(name, id, localeId, title, dsc));
				}
			}
			finally
			{
				prepared.close();
			}
		}
		catch (SQLException e)
		{
			handleSeriousSQLException(e);
		}
	}
}
