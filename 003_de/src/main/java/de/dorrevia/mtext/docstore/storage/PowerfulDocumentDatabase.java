package de.dorrevia.mtext.docstore.storage;

import de.dorrevia.mtext.api.AccessPermission;
import de.dorrevia.mtext.docstore.AccessRights;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.model.Compression;
import de.dorrevia.mtext.docstore.model.DocumentContent;
import de.dorrevia.mtext.docstore.model.DocumentContentType;
import de.dorrevia.mtext.docstore.model.DocumentFolderInfo;
import de.dorrevia.mtext.docstore.model.DocumentHeader;
import de.dorrevia.mtext.docstore.model.DocumentLockingMode;
import de.dorrevia.mtext.docstore.model.DocumentType;
import de.dorrevia.mtext.docstore.model.DocumentUser;
import de.dorrevia.mtext.docstore.model.DocumentVersion;
import de.dorrevia.mtext.docstore.model.EraserInfo;
import de.dorrevia.mtext.docstore.model.ListFilter;
import de.dorrevia.mtext.docstore.model.PrintedDocumentContent;
import de.dorrevia.mtext.docstore.model.PrintoutInfo;
import de.dorrevia.mtext.docstore.model.PropertyListFilter;
import de.dorrevia.mtext.docstore.model.VirtualTreeListFilter;
import de.dorrevia.mtext.docstore.provider.Cache;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidDocumentNameException;
import de.dorrevia.mtext.util.MultiProperties;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.calendar.CalendarInstance;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.debug.ILogger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.zip.ZipException;

import javax.sql.DataSource;

/** Base class for storage providers with advanced access capabilities
 */
@SuppressFBWarnings({"SECSQLIJDBC", "SQL"})
public abstract class PowerfulDocumentDatabase extends LiteDocumentDatabase implements DocumentDatabase
{
	protected static final int ERASER_ID_UNKNOWN = -1;
	// This is the row limit per multi-row insert. fillTemporaryTableMultiRow sends at most 128
	// rows, while insertPropertiesIfNeeded writes once its list grows past the limit, at 129.
	protected static final int MULTI_INSERT_CHUNK_LIMIT = 128;
	// The lock is static, so wildcard naming is serialized across all instances in the JVM.
	private static final Object documentNameLock = new Object();
	protected long firstFreeId = 0;
	// This starts one below firstFreeId. The first call to getNewUniqueResourceId therefore finds
	// no free ID left and reserves a block before handing any ID out.
	protected long lastReservedId = firstFreeId - 1;
	// This is placed into SQL text as a literal, not bound as a parameter.
	private static final String ERASER_STATE_WAITING = "0";

	public abstract long getNumberOfReservedIds() throws SeriousStorageException;
	public abstract long reserveNewDocumentIds() throws SeriousStorageException;

	public abstract long generateNewFolderId() throws SeriousStorageException;
	public abstract long generateNewEraserId() throws SeriousStorageException;

	protected void storeContentDBSpecific(long documentId, long versionNum, int contentTypeValue, InputStream input,
		Compression compress, int attemptNumber, PreparedStatementFactory preparedStatementFactory)
		throws SeriousStorageException, SQLException, IOException
	{
		PreparedStatement prepared = preparedStatementFactory.setupStoreBlob(getJDBConnection(),getDatabasePrefix(),
		  documentId,versionNum,contentTypeValue,input,compress,attemptNumber);
		try
		{
			// Exactly one row must be inserted. The statement is closed in every case.
			int result = prepared.executeUpdate();
			if(result != 1)
			{
				throw new SeriousStorageException("Insertion of document content failed ("+result+
				  " records updated).");
			}
		}
		finally
		{
			closeQuietly(prepared);
		}
	}

	protected abstract void storePreviewDBSpecific(long documentId, long versionNum, InputStream packedPreview,
		Compression compression, int attemptNumber)
		throws SeriousStorageException, SQLException, IOException;


	protected abstract boolean isRecordAlreadyExistsException(SQLException except);

	// Returns false here, so checkDeadlockException never waits or retries unless a subclass
	// recognizes its database's deadlock error.
	@SuppressWarnings("EmptyMethod")
    protected boolean isDeadlockDetectedException(SQLException except)
	{
		return false;
	}

	// Returns true when the caller may repeat the failed statement, and only after the random
	// wait.
	@SuppressFBWarnings("SECPR")
    protected boolean checkDeadlockException(SQLException except)
	{
		if(isDeadlockDetectedException(except))
		{
			// Sleeps a random 0 to 219 ms so that two transactions that deadlocked do not retry in
			// lockstep. An interrupt only ends the sleep early.
			Random rnd = new Random(System.currentTimeMillis());
			try
			{
				Thread.sleep(rnd.nextInt(220));
			}
			catch (InterruptedException e)
			{
				// Ignore
			}
			return true;
		}
		return false;
	}

	protected abstract boolean shouldRetryStatement(SQLException except);

	protected abstract void storeOfflinePrintDBSpecific(long printId,String destination,String documentName,
		String description, int contentTypeValue, Compression compression,InputStream input)
		throws SeriousStorageException,SQLException, IOException;

    protected PowerfulDocumentDatabase(DataSource dataSource, ILogger log)
	{
		super(dataSource, log);
	}

	/** Returns the document ID for a new document.
	  * Depending on the implementation, this may include to reserve new document IDs.
	  *
	  * @throws SeriousStorageException if document ID cannot be returned.
	  */
	protected long getNewDocumentId(long folderId)
		throws SeriousStorageException
	{
		boolean document;
		try
		{
			// A missing folder is reported here as a storage error rather than as
			// FolderNotFoundException.
			document = isDocumentFolder(folderId);
		}
		catch(FolderNotFoundException e)
		{
			throw new SeriousStorageException(e);
		}
		long newId = getNewUniqueResourceId();
		if(!document)
		{
			// Resources outside a document folder get negative IDs from the same counter. A
			// counter value of 1000 becomes -1010, and 0 becomes -10. As long as the counter
			// yields only non-negative values, these IDs never meet document IDs and never fall on
			// -1, which this class uses for the folder root.
			newId = - newId - 10;
		}
		return newId;
	}

	// Document IDs, folder versions, log entry IDs, offline document IDs and print IDs all come
	// from this one counter. Within a reserved block they therefore never repeat each other.
	private long getNewUniqueResourceId()
		throws SeriousStorageException
	{
		// The counter refills only when the current block is used up. Example:
		// reserveNewDocumentIds returns 1000 and getNumberOfReservedIds returns 50. IDs 1000 to
		// 1049 are then handed out locally. After 1049, firstFreeId is 1050, which exceeds
		// lastReservedId and triggers the next reservation. This class never gives unused IDs
		// back.
		if(firstFreeId > lastReservedId)
		{
			firstFreeId = reserveNewDocumentIds();
			lastReservedId = firstFreeId + getNumberOfReservedIds() - 1;
		}
		long newId = firstFreeId;
		++ firstFreeId;
		return newId;
	}

	/** Stores a document content record.
	  * This method is given a document content instance that contains
	  * the binary content and its corresponding meta information strings.
	  *
	  * @param documentId ID of document.
	  * @param versionNum version number (NOT -1).
	  * @param content document content instance (NOT null).
	  * @param attemptNumber 0 if this is the first write attempt
	  *
	  * @exception IOException if reading from the given stream failed.
	  * @exception SQLException if preparing statement executions or writing to the stream failed.
	  * @exception SeriousStorageException if anything unexpected occurs.
	  */
	protected void storeContent(long documentId,long versionNum, DocumentContent content, int attemptNumber)
		throws IOException, SQLException, SeriousStorageException
	{
		InputStream input;
		try
		{
			input = content.getCompressedDataStream();
		}
		catch(Content.ContentCompressionException e)
		{
			throw e.unwind();
		}
		try
		{
			storeContentDBSpecific(documentId,versionNum,content.getType().getTypeValue(),input, Compression.ZIP,
				attemptNumber, mStatementFactory);
		}
		finally
		{
			// A null stream is tolerated. The stream is closed even when the write fails.
			if(input != null)
			{
				input.close();
			}
		}
	}

	/** Stores a document content record.
	  * This method is given a document content instance that contains
	  * the binary content and its corresponding meta information strings.
	  * A failed attempt is retried once if the database allows it.
	  *
	  * @param documentId ID of document.
	  * @param versionNum version number (NOT -1).
	  * @param content document content instance (NOT null).
	  *
	  * @exception IOException if reading from the given stream failed.
	  * @exception SQLException if preparing statement executions or writing to the stream failed.
	  * @exception SeriousStorageException if anything unexpected occurs.
	  */
	protected void storeContent(long documentId,long versionNum, DocumentContent content)
		throws IOException, SQLException, SeriousStorageException
	{
		int count = 0;
		boolean retry = true;
		while(retry)
		{
			retry = false;
			try
			{
				storeContent(documentId,versionNum,content,count);
			}
			catch(SQLException except)
			{
				// A failed statement is rolled back before a retry or before the error goes up. In
				// auto-commit mode there is nothing to roll back.
				if (! getJDBConnection().getAutoCommit())
				{
					getJDBConnection().rollback();
				}
				logSqlException(except);
				// count starts at 0 and is incremented only once, so the write runs at most twice,
				// as attempt 0 and attempt 1. Any other error, or a second failure, goes to the
				// caller.
				if(shouldRetryStatement(except) && count < 1)
				{
					++ count;
					retry = true;
				}
				else
				{
					throw except;
				}
			}
		}
	}

	/** Stores a document content preview record.
	  * This method is give a document content preview instance and writes it
	  * into MXCSMODPREVIEW.
	  *
	  * @param documentId ID of document.
	  * @param versionNum version number (NOT -1).
	  * @param preview document content preview string (NOT null).
	  * @param attemptNumber 0 if this is the first write attempt
	  *
	  * @exception IOException if reading from the given stream failed.
	  * @exception SQLException if preparing statement executions or writing to the stream failed.
	  * @exception SeriousStorageException if anything unexpected occurs.
	  */
	@SuppressWarnings("RedundantThrows")
	protected void storePreview(long documentId,long versionNum, String preview, int attemptNumber)
		throws IOException, SQLException, SeriousStorageException
	{
		// The preview is encoded as UTF-8 before compression. An empty preview yields no packed
		// stream; try-with-resources skips closing a null resource, and only the delete below
		// runs, removing the stored preview.
		try(InputStream input = new ByteArrayInputStream(preview.getBytes("UTF-8"));
			InputStream packed = (preview.isEmpty() ? null : mCompressor.compress(input)))
		{
			// The delete goes by document ID alone, so previews of all versions of the document
			// are removed, not only versionNum.
			try (PreparedStatement prepared = getJDBConnection().prepareStatement(
			  "delete from "+getDatabasePrefix()+"MXCSMODPREVIEW "+
			  " where MPDOCIDENT = ? "))
			{
				prepared.setLong(1, documentId);
				prepared.executeUpdate();
			}
			if (packed != null)
			{
				storePreviewDBSpecific(documentId, versionNum, packed, Compression.ZIP, attemptNumber);
			}
		}
	}

	/** Stores a document content preview record.
	  * This method is give a document content preview instance and writes it
	  * into MXCSMODPREVIEW. A failed attempt is retried once if the database allows it.
	  *
	  * @param documentId ID of document.
	  * @param versionNum version number (NOT -1).
	  * @param preview document content preview string (NOT null).
	  *
	  * @exception IOException if reading from the given stream failed.
	  * @exception SQLException if preparing statement executions or writing to the stream failed.
	  * @exception SeriousStorageException if anything unexpected occurs.
	  */
	protected void storePreview(long documentId,long versionNum, String preview)
		throws IOException, SQLException, SeriousStorageException
	{
		int count = 0;
		boolean retry = true;
		while(retry)
		{
			retry = false;
			try
			{
				storePreview(documentId,versionNum,preview,count);
			}
			catch(SQLException except)
			{
				if (! getJDBConnection().getAutoCommit())
				{
					getJDBConnection().rollback();
				}
				logSqlException(except);
				// This follows the same rule as for content: at most two attempts, with the
				// rollback first.
				if(shouldRetryStatement(except) && count < 1)
				{
					++ count;
					retry = true;
				}
				else
				{
					throw except;
				}
			}
		}
	}

	/** Stores a version record.
	  * This method is given a document version instance that contains the most
	  * typical version information. Additionally document ID, version number and
	  * user are provided and set into the version instance.
	  *
	  * @param documentId ID of document.
	  * @param versionNum document specific number of version (NOT -1).
	  *
	  * @param version document version instance (NOT null).
	  * @param user User who performed this version.
	  *
	  * @exception SQLException if writing to database failed.
	  * @exception NotAllowedException if a passed user is not allowed to write to the database.
	  * @exception SeriousStorageException if anything unexpected occurs.
	  */
	protected void storeVersion(long documentId,long versionNum, DocumentVersion version, DocumentUser user)
		throws SQLException, NotAllowedException, SeriousStorageException
	{
		// The instance must belong to documentId and is modified in place. The version number and
		// changer are always overwritten; the change date is set only when it is missing.
		if (version.getDocumentId() != documentId)
		{
			throw new InvalidArgumentException("Invalid version instance has been passed (doc ID = "+
			  version.getDocumentId()+"), expected ID = "+documentId+".");
		}
		version.setVersion(versionNum);
		if (version.getChangeDate() == null)
		{
			version.setChangeDate(new Date());
		}
		version.setChanger(user);
		storeVersion(version);
	}

	/** Stores a version record.
	  * This method is given a document version instance that contains the most
	  * typical version information. This method stores this record without any
	  * modifications.
	  *
	  * @exception SQLException if writing to database failed.
	  * @exception SeriousStorageException if anything unexpected occurs.
	  */
	protected void storeVersion(DocumentVersion version)
		throws SQLException, SeriousStorageException
	{
		try (PreparedStatement prepared = mStatementFactory.
		  setupStoreVersion(getJDBConnection(), getDatabasePrefix(), version))
		{
			int result = prepared.executeUpdate();
			// Exactly one inserted row is expected; any other count is reported with the document
			// and version.
			if(result != 1)
			{
				throw new SqlExecutionException("Insertion of version info failed ("+result+
				  " records updated, doc ID = "+version.getDocumentId()+", version "+version.getVersion()+")."
				);
			}
		}
	}

	/** Stores a new folder record.
	  * This method is given a folder instance and stores it into the database.
	  * It happens without testing whether the provided information are already
	  * in the database.
	  *
	  * @exception SQLException if writing to database failed.
	  * @exception SeriousStorageException if anything unexpected occurs. */
	protected void storeFolder(DocumentFolderInfo folder)
		throws SQLException, SeriousStorageException
	{
		// There is no existence check here; a duplicate is rejected only by the database's own
		// constraints, as an SQLException.
		PreparedStatement prepared = getJDBConnection().prepareStatement("insert into "+getDatabasePrefix()+"MXCSDOCFOLDERS "+
          "  (FLDRIDENT,    FLDRPARENT,    FLDRMODELVERSION,    FLDRNAME,    FLDRSYSATTR,    FLDRDESCRIPTION) "+
          "  values (?, ?, ?, ?, ?, ?) ");
		try
		{
			prepared.setLong(1,folder.getFolderId());
			prepared.setLong(2,folder.getParentId());
			prepared.setLong(3,folder.getFolderVersion());
			prepared.setString(4,folder.getName());
			prepared.setInt(5,folder.getSysAttr());
			prepared.setString(6,folder.getDescription());
			int result = prepared.executeUpdate();
			if(result != 1)
			{
				throw new SqlExecutionException("Folder insertion failed ("+result+
				  " records updated, folder ID = "+folder.getFolderId()+").");
			}
		}
		finally
		{
			prepared.close();
		}
	}

	// Finds the name in the folder with the highest all-digit suffix of exactly astericsCount
	// characters after beginStr. The result is a list with at most one element, or an empty list
	// when no name matches. It is null only when the SQL error handler returns without throwing.
	private List<String> getDocumentNamesBeginningWith(long folderId, String beginStr, int astericsCount)
		throws SeriousStorageException, SQLException
	{
		boolean tryAgain = false;
		do
		{
			try
			{
				// LIKE with one '_' per digit fixes the name length, and the range from all zeros
				// to all nines narrows the candidates. Example for beginStr "Letter" and 4 digits:
				// LIKE 'Letter____', range 'Letter0000' to 'Letter9999'. The range compares by the
				// database's collation, so the digit test below still runs on every row.
				PreparedStatement prepared = getJDBConnection().prepareStatement("select DOCNAME "+
                  "  from "+getDatabasePrefix()+"MXCSDOCUMENT "+
                  "  where DOCFOLDER = ? "+
                  " AND (DOCNAME like ?) AND (DOCNAME >= ?) AND (DOCNAME <= ?) "+
                  " ORDER BY DOCNAME DESC");
				try
				{
					StringBuilder buffNulls = new StringBuilder();
					StringBuilder buffNines = new StringBuilder();
					StringBuilder buffSuffix = new StringBuilder();

					for(int i = 0; i < astericsCount; i++)
					{
						buffNulls.append('0');
						buffNines.append('9');
						buffSuffix.append('_');
					}
					prepared.setLong(1, folderId);
					prepared.setString(2, beginStr + buffSuffix);
					prepared.setString(3, beginStr + buffNulls);
					prepared.setString(4, beginStr + buffNines);

					try(ResultSet result = prepared.executeQuery())
					{
						List<String> names = new ArrayList<>();
						while(result.next())
						{
							String resultString = result.getString("DOCNAME");
							// The LIKE pattern guarantees exactly astericsCount characters after
							// beginStr, so this substring is the candidate number.
							String number = resultString.substring(resultString.length() - astericsCount);
							boolean endsWithNumber = true;
							for(int i = 0; i < number.length(); i++)
							{
								if(!Character.isDigit(number.charAt(i)))
								{
									endsWithNumber = false;
									break;
								}
							}
							if(endsWithNumber)
							{
								names.add(resultString);
								// Rows arrive in descending order, so the first all-digit match is
								// the highest number, and the scan stops there.
								break;
							}
						}
						return names;
					}
				}
				finally
				{
					prepared.close();
				}
			}
			catch (SQLException except)
			{
				if (! getJDBConnection().getAutoCommit())
				{
					getJDBConnection().rollback();
				}
				// A deadlock repeats the whole query after the random wait. Any other error goes
				// to handleSeriousSQLException.
				if(checkDeadlockException(except))
				{
					tryAgain = true;
				}
				else
				{
					handleSeriousSQLException(except);
				}
			}
		}
		while (tryAgain);

		// This is reached only if handleSeriousSQLException returned without throwing;
		// fillNameWildcards treats null as a failure.
		return null;
	}

	// Counts trailing '*' characters, for documents only; every other resource type gets 0 and
	// keeps its name as given. Examples: "Letter**" gives 2, "Le*tter" gives 0.
	protected int getAsterisksCount(DocumentHeader header, String docName)
		throws SeriousStorageException
	{
		int result = 0;
		if(mStatementFactory.isDocument(header))
		{
			int l = docName.length();
			for(int i = l - 1; i >= 0 && docName.charAt(i) == '*'; i--)
			{
				result++;
			}
		}
		return result;
	}

	private void fillNameWildcards(DocumentHeader header, int asteriskCount)
	  throws SeriousStorageException, SQLException
	{
		if(!mStatementFactory.isDocument(header))
		{
			return;
		}

		String name = header.getDocumentName().getName();
		// Remove asterisks
		name = name.substring(0, name.length() - asteriskCount);

		// A single '*' stands for four digits. Two or more asterisks give exactly that many
		// digits.
		if(asteriskCount == 1)
		{
			asteriskCount = 4;
		}
		// This is where the number starts in every returned name, since they all begin with the
		// stripped name.
		int numberPos = name.length();

		List<String> aNames = getDocumentNamesBeginningWith(header.getFolderId(), name, asteriskCount);
		if(aNames == null)
		{
			throw new SqlExecutionException("Unable to find out the highest document number.");
		}
		int val, max = 0;
		for(String aName : aNames)
		{
			try
			{
				val = Integer.parseInt(aName.substring(numberPos));
			}
			catch(NumberFormatException e)
			{
				continue; // Ignore bad cases
			}
			if(val > max)
			{
				max = val;
			}
		}
		// This is the next number after the highest one found, or 1 when none exists. Example:
		// "Letter*" with "Letter0041" stored gives 42, written as "Letter0042". With nothing
		// stored it gives "Letter0001".
		max++;
		String valueStr = String.valueOf(max);
		// The number may not need more digits than the asterisks allow. "Letter**" with "Letter99"
		// stored would need 100 and fails here.
		if(valueStr.length() > asteriskCount)
		{
			throw new SqlExecutionException("Document name * exceeds the limit.");
		}
		StringBuilder buff = new StringBuilder();
		// This left-pads with zeros: four zeros with "42" written over the last two give "0042".
		buff.append("0".repeat(asteriskCount));
		buff.replace(buff.length() - valueStr.length(), buff.length(), valueStr);
		DocumentName docName = new DocumentName(FolderName.UNKNOWN_FOLDER_NAME, name + buff);
		header.setDocumentName(docName);
	}

	/** Stores a document header record into database.
	  * Trailing asterisks in a document name are replaced by the next free number.
	  *
	  * @exception SQLException if writing to database failed.
	  * @exception SeriousStorageException if anything unexpected occurs.
	  */
	protected void storeDocumentHeader(DocumentHeader header)
		throws SQLException, SeriousStorageException
	{
		PreparedStatement prepared = mStatementFactory.
		  setupStoreHeader(getJDBConnection(),getDatabasePrefix(),header);
		try
		{
			int result = 0;
			DocumentName originalName = header.getDocumentName();
			int asteriskCount = getAsterisksCount(header, originalName.getName());
			boolean tryAgain;
			if(asteriskCount == 0)
			{
				tryAgain = false;
				// The statement from setupStoreHeader takes the name at index 4. The name is bound
				// here rather than in the factory so that the wildcard path can bind a new name on
				// each attempt.
				setDocumentNameParameter(prepared, 4, originalName);
				result = prepared.executeUpdate();
			}
			else
			{
				// The lock is static, so computing a wildcard name and inserting it form one step
				// for all instances in this JVM. Two threads cannot pick the same number. Other
				// processes are not covered; their collisions arrive as duplicate-key errors,
				// handled below.
				synchronized(documentNameLock)
				{
					DocumentName firstTryName = null;
					do
					{
						tryAgain = false;
						fillNameWildcards(header, asteriskCount);
						setDocumentNameParameter(prepared, 4, header.getDocumentName());
						try
						{
							try
							{
								result = prepared.executeUpdate();
							}
							catch(SQLException e)
							{
								if(!getJDBConnection().getAutoCommit())
								{
									getJDBConnection().rollback();
								}
								// A duplicate key means another writer took the number, and a
								// deadlock means the insert may succeed on a second try. In both
								// cases the loop retries with a freshly computed number after the
								// rollback. Any other error goes to handleSQLExceptionCarefully.
								if(isRecordAlreadyExistsException(e) || checkDeadlockException(e))
								{
									// Each retry recomputes the name from originalName. If it
									// yields the name that just failed, the highest-number query
									// did not move past the conflict, and another round would
									// repeat forever. So the loop gives up. A second failure on
									// the same computed name ends the loop whether it was a
									// duplicate key or a deadlock.
									if(firstTryName != null &&
									  firstTryName.toString().equals(header.getDocumentName().toString()))
									{
										throw new SeriousStorageException(
										  "Unable to find new document name. Got the same name twice (" +
										  header.getDocumentName() + ")", e);
									}
									firstTryName = header.getDocumentName();
									// The asterisk form is restored because fillNameWildcards
									// strips trailing asterisks from the header's current name.
									header.setDocumentName(originalName);
									tryAgain = true;
								}
								else
								{
									handleSQLExceptionCarefully(e);
								}
							}
						}
						catch(NotAllowedException e)
						{
							throw new SeriousStorageException(e.getMessage(), e);
						}
					}
					while(tryAgain);
				}
			}
			// After the loop tryAgain is always false, so this fires whenever the insert count is
			// not 1. That includes a count left at 0 after handleSQLExceptionCarefully returned
			// without throwing.
			if(result != 1 && !tryAgain)
			{
				throw new SqlExecutionException("Document header insertion failed (" + result +
				  " records updated, doc ID = " + header.getDocumentId() + ").");
			}
		}
		finally
		{
			closeQuietly(prepared);
		}
	}

	/** Updates the database record matching to the given version instance.
	  *
	  * @exception SQLException if writing to database failed.
	  * @exception SeriousStorageException if anything unexpected occurs.
	  */
	protected void updateVersion(DocumentVersion version)
		throws SQLException, SeriousStorageException
	{
		PreparedStatement prepared = mStatementFactory.
		  setupUpdateVersion(getJDBConnection(), getDatabasePrefix(), version);
		try
		{
			int result = prepared.executeUpdate();
			if(result != 1)
			{
				throw new SqlExecutionException("Version info update failed ("+result+
				  " records updated, doc ID = "+version.getDocumentId()+", version "+version.getVersion()+")."
				);
			}
		}
		finally
		{
			closeQuietly(prepared);
		}
	}

	private long incrementVersionNumber(long version)
	{
		return version + 1;
	}

	/** Writes a new version of the document addressed by documentId.
	  * The new version number is the last stored version number plus one.
	  *
	  * @param documentId ID of document which version should be written.
	  *
	  * @param header document header instance which is connected to this document.
	  * It can be null. If not null it will be updated.
	  *
	  * @param version document version instance with basic information (NOT null).
	  *
	  * @param user user who performed this version.
	  *
	  * @param content document content instance with full data and metadata information.
	  * Can be null.
	  *
	  * @param xmlInfo document content instance of additional xml information.
	  * Can be null.
	  *
	  * @param makeActive sets whether is this version should be marked active
	  * in the provided header and in the database.
	  *
	  * @return the written version number or -1 if a database error was handled.
	  *
	  * @exception DocumentNotFoundException in infrequent cases the given document
	  * was deleted somewhere between database operation phases.
	  * @exception NotAllowedException if the operation is not allowed.
	  * @exception SeriousStorageException if anything unexpected occurs. */
	@Override
	@SuppressWarnings("RedundantThrows")
	public long writeDocument(long documentId, DocumentHeader header,
                              DocumentVersion version, DocumentUser user,
                              DocumentContent content, DocumentContent xmlInfo,
                              boolean makeActive, AccessRights rights)
		throws DocumentNotFoundException, NotAllowedException, SeriousStorageException
	{
		return writeDocument(documentId,-1,header,version,user,content,xmlInfo,makeActive,rights);
	}


	/** Writes a new version of the document addressed by documentId.
	  * If currentVersionNum is not negative it is used as the new version number,
	  * otherwise the last stored version number plus one is used. If a version with
	  * this number already exists, the number is increased and storing is retried.
	  *
	  * @param documentId ID of document which version should be written.
	  *
	  * @param currentVersionNum version number to use or -1.
	  *
	  * @param header document header instance which is connected to this document.
	  * It can be null. If not null it will be updated.
	  *
	  * @param version document version instance with basic information (NOT null).
	  *
	  * @param user user who performed this version.
	  *
	  * @param content document content instance with full data and metadata information.
	  * Can be null.
	  *
	  * @param xmlInfo document content instance of additional xml information. Can be null.
	  *
	  * @param makeActive sets whether is this version should be marked active
	  * in the provided header and in the database.
	  *
	  * @return the written version number or -1 if a database error was handled.
	  *
	  * @exception DocumentNotFoundException in infrequent cases the given document
	  * was deleted somewhere between database operation phases.
	  *
	  * @exception SeriousStorageException if anything unexpected occurs.
	  * @exception NotAllowedException if the operation is not allowed. */
	@Override
	public long writeDocument(long documentId, long currentVersionNum, DocumentHeader header,
                              DocumentVersion version, DocumentUser user,
                              DocumentContent content, DocumentContent xmlInfo,
                              boolean makeActive, AccessRights rights)
		throws DocumentNotFoundException, NotAllowedException, SeriousStorageException
	{
		try
		{
			// A non-negative currentVersionNum is used as given. Otherwise the number is the
			// stored last version plus one; for example, 4 stored gives 5.
			long lastVersion = currentVersionNum > -1 ? currentVersionNum :
			  incrementVersionNumber(readLastVersionNumber(documentId));

			// Writing without WRITE_DOCUMENTS is refused only for documents. Other resource types
			// pass, and null rights skip the check entirely.
			if(rights != null && !rights.isPermissionGranted(AccessPermission.WRITE_DOCUMENTS))
			{
				if(mStatementFactory.isDocument(documentId))
				{
					checkRights(rights, AccessPermission.WRITE_DOCUMENTS);
				}
			}

			boolean retrySame = true;
			do
			{
				try
				{
					storeVersion(documentId,lastVersion,version,user);
					break;
				}
				catch (SQLException except)
				{
					if (! getJDBConnection().getAutoCommit())
					{
						getJDBConnection().rollback();
					}
					// A duplicate key means the version number is already taken. The last number
					// is read again directly, and the next attempt uses the larger of that plus
					// one and the failed number plus one. Example: 5 failed and the fresh read
					// gives 8, so 8 is tried; a fresh read giving 3 leads to 6. If the fresh read
					// points at the same failed number 5, then 5 is tried once more, and a second
					// such failure is rethrown.
					if(isRecordAlreadyExistsException(except))
					{
						long verifiedLastVersion = incrementVersionNumber(readLastVersionNumberDirect(documentId));
						if(verifiedLastVersion == lastVersion)
						{
							if(retrySame)
							{
								retrySame = false;
							}
							else
							{
								throw except;
							}
						}
						final long prevVersion = lastVersion;
						version.resetVersion();
						lastVersion = Math.max(verifiedLastVersion, lastVersion + 1);
						Debug.message("Error storing document version ("+documentId+","+prevVersion+") retrying with "+lastVersion,3);
					}
					else
					{
						throw except;
					}
				}
			}
			while(true);

			// A header belonging to another document is rejected only after the version row has
			// already been written.
			if(header != null)
			{
				if(header.getDocumentId() != documentId)
				{
					throw new InvalidArgumentException("Invalid document instance has been passed (doc ID = "+
					  header.getDocumentId()+"), expected ID = "+documentId+".");
				}
				header.setLastVersionNumber(lastVersion);
				if (makeActive)
				{
					header.setActiveVersion(version);
				}
			}

			if (! makeActive)
			{
				// An active version updates the last version number further below together with the active one.
				updateDocumentLastVersion(documentId ,lastVersion);
			}
			// Content and XML info are stored under the version number actually used. After a
			// duplicate-key retry this can differ from the number first computed.
			if(content != null)
			{
				storeContent(documentId,lastVersion,content);
			}
			if(xmlInfo != null)
			{
				storeContent(documentId,lastVersion,xmlInfo);
			}
			// This is the last step, so the document switches to the new active version only after
			// its content rows exist.
			if (makeActive)
			{
				updateDocumentActiveAndLastVersion(version);
			}
			return lastVersion;
		}
		catch (ZipException except)
		{
			// ZipException extends IOException. This catch must therefore stay before the
			// IOException one to keep its own message.
			throw new SqlExecutionException("Document content compression failed.",except);
		}
		catch (IOException except)
		{
			throw new SqlExecutionException("Document content writting failed.",except);
		}
		catch (SQLException except)
		{
			// This returns -1 only when handleSQLExceptionCarefully did not throw.
			handleSQLExceptionCarefully(except);
			return -1;
		}
	}

	/** Retrieves an array of all document headers found in the given folder.
	  * The folder name must be a valid folder name. If no header was found upon the search the method
	  * returns an array of length 0 (which is different from a null return value).
	  *
	  * Mandatory fields in the returned headers are:
	  *   Document ID, folder ID, document type, document name
	  *
	  * @param folderName name of folder in which passed document headers are searched (NOT null).
	  *
	  * @param type If it is not UNKNOWN the passed header types are used to restrict
	  * the search to the corresponding headers.
	  *
	  * @param locale If not NULL the retrieved titles and descriptions
	  * will be localized depending on this parameter.
	  *
	  * @param rights access rights to use for given operation
	  *
	  * @return array of retrieved headers or NULL if reading from database failed.
	  *
	  * @exception FolderNotFoundException if the passed folder hasn't been found.
	  * @exception SeriousStorageException if anything unexpected occurs.
	  */
	@Override
	@SuppressWarnings({"RedundantThrows","Duplicates"})
	public DocumentHeader[] getDocumentHeaders(FolderName folderName, DocumentType type, Locale locale,
                                               AccessRights rights, boolean includeDeleted)
		throws InvalidDocumentNameException, FolderNotFoundException, SeriousStorageException
	{
		long folderId = getFolderId(folderName);
		return getDocumentHeaders(folderId,type,locale,rights, includeDeleted);
	}

	/** Retrieves an array of all document headers found in the given folder.
	  * The folder ID must be a valid ID of an existing folder.
	  * If no header was found upon the search the method returns an array of length 0
	  * (which is different from a null return value).
	  *
	  * Mandatory fields in the returned headers are:
	  *  - Document ID
	  *  - folder ID
	  *  - document type
	  *  - document name
	  *
	  * @param folderId ID of folder in which passed document headers are searched (NOT negative).
	  *
	  * @param type If it is not UNKNOWN the passed header types are used to restrict
	  * the search to the corresponding headers.
	  *
	  * @param locale If not NULL the retrieved titles and descriptions
	  * will be localized depending on this parameter.
	  *
	  * @param rights access rights to use for given operation
	  *
	  * @return array of retrieved headers or NULL if reading from database failed.
	  *
	  * @exception SeriousStorageException if anything unexpected occurs.
	  */
	@Override
	@SuppressWarnings("Duplicates")
	public DocumentHeader[] getDocumentHeaders(long folderId, DocumentType type, Locale locale,
                                               AccessRights rights, boolean includeDeleted)
		throws InvalidDocumentNameException, SeriousStorageException
	{
		return getDocumentHeaders(folderId,type,locale,rights,null,null, includeDeleted);
	}

	@Override
	@SuppressWarnings("Duplicates")
	public DocumentHeader[] getDocumentHeaders(long folderId, DocumentType type, Locale locale,
                                               AccessRights rights, ListFilter optionalFilter,
                                               ExecutionTimeWatcher optionalWatcher, boolean includeDeleted)
		throws InvalidDocumentNameException, SeriousStorageException
	{
		// A negative folder ID is passed as a null array, which the query factory treats like a
		// single -1. The arguments -1, 0, 0 mean no document is skipped, there is no limit and no
		// sorting.
		return getDocumentHeaders(folderId < 0 ? null : new long[] {folderId},false, type, locale, rights,
		  optionalFilter, optionalWatcher, -1, 0, 0, includeDeleted);
	}

	/** Optimized get-count-method.
	 *
	 * @see #getDocumentHeaders(long, DocumentType, Locale, AccessRights, ListFilter, ExecutionTimeWatcher, boolean)
	 *
	 * @param folderIds IDs of folders in which passed document headers are searched (NOT negative).
	 * A NULL value is equivalent to a single element array with value -1
	 * @param includeProjectSubfolders The parameter flag whether all
	 * subfolders of the server hierarchy should be included into the search
	 * @param type If it is not UNKNOWN the passed header types are used to restrict
	 *    the search to the corresponding headers.
	 * @param rights Will be applied if it is a document query
	 * @param filterExpression filter to limit query
	 * @param includeDeleted Defines whether deleted documents should be included in the result
	 *
	 * @return number of headers or 0 if none
	 *
	 * @exception SeriousStorageException if anything unexpected occurs.
	 */
	@Override
	public int getDocumentCount(long[] folderIds,boolean includeProjectSubfolders, DocumentType type,
                                AccessRights rights, ListFilter filterExpression, boolean includeDeleted)
	  throws InvalidDocumentNameException, SeriousStorageException
	{
		checkAccessRights(type, rights);
		try
		{
			boolean doCommit = true;
			final ExtendedQuery query = mStatementFactory.setupDocumentCountQuery(this,
			  folderIds, includeProjectSubfolders, type, rights, filterExpression, includeDeleted);
			if(query == null)
			{
				return 0;
			}
			try
			{
				try(PreparedStatement prepared = query.getPreparedStatement())
				{
					try(ResultSet resultSet = prepared.executeQuery())
					{
						if(resultSet.next())
						{
							return resultSet.getInt(1);
						}
						// A missing row is treated as an error rather than as a count of 0.
						throw new SeriousStorageException("Select count in document list did not return any record.");
					}
				}
			}
			catch(Exception except)
			{
				// Any failure closes the query without commit. Precise rethrow keeps the declared
				// exceptions unchanged.
				doCommit = false;
				throw except;
			}
			finally
			{
				query.close(doCommit);
			}
		}
		catch (SQLException except)
		{
			handleSeriousSQLException(except);
			return 0;
		}
	}

	/** Retrieves an array of all document headers found in the given folders.
	  * If no header was found upon the search the method returns an array of length 0
	  * (which is different from a null return value).
	  *
	  * Mandatory fields in the returned headers are:
	  *  - Document ID
	  *  - folder ID
	  *  - document type
	  *  - document name
	  *
	  * @param folderIds IDs of folders in which passed document headers are searched (NOT negative).
	  * A NULL value is equivalent to a single element array with value -1
	  * @param includeProjectSubfolders The parameter flag whether all
	  * subfolders of the server hierarchy should be included into the search
	  * @param type If it is not UNKNOWN the passed header types are used to restrict
	  *    the search to the corresponding headers.
	  * @param locale If not NULL the retrieved titles and descriptions
	  *    will be localized depending on this parameter.
	  * @param rights Will be applied if it is a document query
	  * @param filterExpression filter to limit query
	  * @param optionalWatcher optional callback to verify execution
	  * @param skipDocumentId special ID to skip in result (except zero) (<code>-1</code> - off)
	  * @param limit limit maximum records to read if it not zero
	  * @param sortBy sort field or 0 (do not sort).
	  * @param includeDeleted Flag whether include into the list deleted documents
	  *
	  * @return array of retrieved headers or NULL if reading from database failed.
	  *
	  * @exception SeriousStorageException if anything unexpected occurs.
	  * @throws InvalidDocumentNameException If document's name is invalid
	  */
	@Override
	@SuppressWarnings({"RedundantThrows","Duplicates"})
	public DocumentHeader[] getDocumentHeaders(long[] folderIds,boolean includeProjectSubfolders, DocumentType type,
                                               Locale locale, AccessRights rights, ListFilter filterExpression,
                                               ExecutionTimeWatcher optionalWatcher, long skipDocumentId, int limit,
                                               int sortBy, boolean includeDeleted)
		throws InvalidDocumentNameException, SeriousStorageException
	{
		checkAccessRights(type,rights);
		// Localized titles are read only for localized types. A null locale tells fillHeader not
		// to expect them.
		if(type == null || !type.isLocalized())
		{
			locale = null;
		}
		// ALL is mapped to UNKNOWN, which means no type restriction.
		if(DocumentType.ALL.equals(type))
		{
			type = DocumentType.UNKNOWN;
		}
		try
		{
			boolean doCommit = true;
			final ExtendedQuery query = mStatementFactory.setupDocumentsQuery(this,
			  folderIds, includeProjectSubfolders, type, locale,
			  rights, filterExpression, skipDocumentId, limit, sortBy, includeDeleted);
			// A null query means nothing can match, so an empty array is returned. Null stays
			// reserved for a handled database error.
			if(query == null)
			{
				return new DocumentHeader[0];
			}
			try
			{
				try(PreparedStatement prepared = query.getPreparedStatement())
				{
					try(ResultSet resultSet = prepared.executeQuery())
					{
						ArrayList<DocumentHeader> list = new ArrayList<>();
						while(resultSet.next())
						{
							DocumentHeader header = new DocumentHeader(resultSet.getLong(1));
							mStatementFactory.fillHeader(header, resultSet, locale != null);
							list.add(header);
							// The watcher can stop reading early. The rows read so far are then
							// returned as a partial result, not as an error.
							if(optionalWatcher != null && !optionalWatcher.check())
							{
								break;
							}
						}
						return list.toArray(new DocumentHeader[0]);
					}
				}
			}
			catch(Exception except)
			{
				// Any failure closes the query without commit. Precise rethrow lets
				// catch(Exception) rethrow only what the try block can throw, so the declared
				// exceptions stay the same.
				doCommit = false;
				throw except;
			}
			finally
			{
				query.close(doCommit);
			}
		}
		catch (SQLException except)
		{
			handleSeriousSQLException(except);
			return null;
		}
	}

	/** Returns all facet values for all properties found in queries for given parameters.
	  *
	  * @param folderIds IDs of folders in which passed document headers are searched (NOT negative).
	  * A NULL value is equivalent to a single element array with value -1
	  * @param includeProjectSubfolders The parameter flag whether all
	  * subfolders of the server hierarchy should be included into the search
	  * @param type If it is not UNKNOWN the passed header types are used to restrict
	  *    the search to the corresponding headers.
	  * @param rights Will be applied if it is a document query
	  * @param filterExpression optional filter to limit query
	  * @param prefix defines the text to match against the values within the documents.
	  * @param limit limit maximum records to read if it not zero
	  *
	  * @return array of retrieved values or NULL if reading from database failed.
	  *
	  * @exception SeriousStorageException if anything unexpected occurs.
	  */
	@Override
	@SuppressWarnings({"RedundantThrows","UnusedParameters"})
	public String[] getFacetValues(long[] folderIds,boolean includeProjectSubfolders, DocumentType type,
                                   AccessRights rights, VirtualTreeListFilter filterExpression,
                                   String prefix, int limit)
		throws SeriousStorageException
	{
		checkAccessRights(type,rights);
		try
		{
			boolean doCommit = true;
			final ExtendedQuery query = mStatementFactory.setupFacetsQuery(this,
			  folderIds, includeProjectSubfolders, type, filterExpression, prefix, limit);
			if(query == null)
			{
				return new String[0];
			}
			try
			{
				try(PreparedStatement prepared = query.getPreparedStatement())
				{
					try(ResultSet resultSet = prepared.executeQuery())
					{
						ArrayList<String> list = new ArrayList<>();
						while(resultSet.next())
						{
							list.add(resultSet.getString(1));
						}
						return list.toArray(new String[0]);
					}
				}
			}
			catch(Exception except)
			{
				// Any failure closes the query without commit. Precise rethrow keeps the declared
				// exceptions unchanged.
				doCommit = false;
				throw except;
			}
			finally
			{
				query.close(doCommit);
			}
		}
		catch (SQLException except)
		{
			handleSeriousSQLException(except);
			return null;
		}
	}

	private void checkAccessRights(DocumentType type, AccessRights rights)
		throws InsufficientPermissionException
	{
		// Null rights mean no check, and only document types need LIST_DOCUMENTS.
		if(type.isDocument() && rights != null && !rights.isPermissionGranted(AccessPermission.LIST_DOCUMENTS))
		{
			throw new InsufficientPermissionException(AccessPermission.LIST_DOCUMENTS,
			  "Permission needed to list documents/models.");
		}
	}

	/** Stores a new active version in database.
	  *
	  * @param activeVersion new active version (NOT null).
	  * @param checkIsLast whether must be proofed that the active version is the last version in database.
	  *
	  * @return True when an update had been performed.
	  *
	  * @exception SeriousStorageException if anything unexpected occurs.
	  * @exception SQLException if writing to database failed. */
	@SuppressWarnings("SameParameterValue")
	protected boolean updateDocumentActiveVersion(DocumentVersion activeVersion, boolean checkIsLast)
		throws SQLException, DocumentNotFoundException, SeriousStorageException
	{
		try (PreparedStatement prepared = mStatementFactory.
		  setupUpdateDocumentActiveVersion(getJDBConnection(), getDatabasePrefix(), activeVersion, checkIsLast))
		{
			int result = prepared.executeUpdate();
			if (checkIsLast)
            {
                return result > 0; // Let the caller decide whether it is an exception
            }

            // Without checkIsLast, a zero count can only mean the document is gone.
            if(result <= 0)
            {
                throw new DocumentNotFoundException("Document with ID "+activeVersion.getDocumentId()+" was not found.");
            }
            return true;
		}
	}


	/** Stores a new active version and last version in database.
	  *
	  * @param activeVersion new active version (NOT null).
	  *
	  * @exception DocumentNotFoundException if no document with the doc id exists.
	  * @exception SeriousStorageException if anything unexpected occurs.
	  * @exception SQLException if writing to database failed.
	  */
	protected void updateDocumentActiveAndLastVersion(DocumentVersion activeVersion)
		throws SQLException, DocumentNotFoundException, SeriousStorageException
	{
		// This replaces the separate last-version update when the new version becomes active.
		PreparedStatement prepared = mStatementFactory.setupUpdateActiveAndLastVersion(getJDBConnection(),getDatabasePrefix(),activeVersion);
		try
		{
			int result = prepared.executeUpdate();
			if (result <= 0)
			{
				throw new DocumentNotFoundException("Document with ID "+activeVersion.getDocumentId()+" was not found.");
			}
		}
		finally
		{
			closeQuietly(prepared);
		}
	}

	/** Updates the last version number in database.
	  *
	  * @param lastVersion new last version number.
	  *
	  * @exception DocumentNotFoundException if no document with the doc id exists.
	  * @exception SeriousStorageException if anything unexpected occurs.
	  * @exception SQLException if writing to database failed.
	  */
	protected void updateDocumentLastVersion(long documentId, long lastVersion)
		throws SQLException, DocumentNotFoundException, SeriousStorageException
	{
		try (PreparedStatement prepared = mStatementFactory.
		  setupUpdateDocumentLastVersion(getJDBConnection(), getDatabasePrefix(), documentId, lastVersion))
        {
            int result = prepared.executeUpdate();
            if (result <= 0)
            {
                throw new DocumentNotFoundException("Document with ID " + documentId + " was not found.");
            }
        }
	}

	/** Marks a document as printed in document database by setting attributes PrintedDate and
	  * PrintedBy to the current date and the given user.
	  *
	  * @param documentId ID of document where status should be updated.
	  *
	  * @param header optional document header instance. If it is not NULL
	  * then it's corresponding attributes (see arguments) will also be updated.
	  *
	  * @param user User who performed printing.
	  *
	  * @exception SeriousStorageException if anything unexpected occurs.
	  * @exception DocumentNotFoundException if no document with documentId can be found. */
	@Override
	@SuppressWarnings("RedundantThrows")
	public void writeDocumentPrinted(long documentId, DocumentHeader header, DocumentUser user)
		throws DocumentNotFoundException, SeriousStorageException
	{
		writeDocumentPrinted(documentId,header,user,CalendarInstance.getCalendar().getTime());
	}

	/** Marks a document as printed in document database by setting attributes PrintedDate and
	  * PrintedBy to the given date and user.
	  *
	  * @param documentId ID of document where status should be updated.
	  *
	  * @param header optional document header instance. If it is not NULL
	  * then it's corresponding attributes (see arguments) will also be updated.
	  *
	  * @param user User who performed printing.
	  * @param date The date of the print operation.
	  *
	  * @exception SeriousStorageException if anything unexpected occurs.
	  * @exception DocumentNotFoundException if no document with documentId can be found. */
	@Override
	@SuppressWarnings("RedundantThrows")
	public void writeDocumentPrinted(long documentId, DocumentHeader header, DocumentUser user, Date date)
		throws DocumentNotFoundException, SeriousStorageException
	{
		try
		{
			try (PreparedStatement prepared = mStatementFactory.setupWriteDocumentPrinted(getJDBConnection(),getDatabasePrefix(),documentId,user,date))
			{
				int updated = prepared.executeUpdate();
				// The header copy is updated only after the database row has changed. A header for
				// another document is rejected after that update.
				if (updated > 0)
				{
					if (header != null)
					{
						if (header.getDocumentId() != documentId)
						{
							throw new InvalidArgumentException("Invalid document instance has been passed (doc ID = "+header.getDocumentId()+"), expected ID = "+documentId+".");
						}
						header.setPrintedBy(user);
						header.setPrintDate(date);
					}
				}
				else
				{
					throw new DocumentNotFoundException("Document with ID "+documentId+" was not found.");
				}
			}
		}
		catch (SQLException except)
		{
			handleSeriousSQLException(except);
		}
	}


	/** Updates information in database record matching to the given document header instance.
	  * Trailing asterisks in a document name are replaced by the next free number.
	  *
	  * @exception NotAllowedException if the operation is not allowed.
	  * @exception SeriousStorageException if anything unexpected occurs.
	  */
	@Override
	@SuppressWarnings("Duplicates")
	public void updateDocumentHeader(DocumentHeader header, DocumentUser user, AccessRights rights)
		throws NotAllowedException, SeriousStorageException
	{
		try
		{
			if(header.isDocument())
			{
				checkRights(rights,AccessPermission.WRITE_DOCUMENTS);
			}

			try (PreparedStatement prepared = mStatementFactory.
			  setupUpdateDocumentHeader(getJDBConnection(), getDatabasePrefix(), header))
			{
				int result = 0;
				DocumentName originalName = header.getDocumentName();
				// This uses the same wildcard numbering and retry as storeDocumentHeader, except
				// that the name is bound at index 1 of the update statement.
				int asteriskCount = getAsterisksCount(header, originalName.getName());
				boolean tryAgain;
				if(asteriskCount == 0)
				{
					tryAgain = false;
					setDocumentNameParameter(prepared, 1, originalName);
					result = prepared.executeUpdate();
				}
				else
				{
					// The same static lock as in storeDocumentHeader serializes wildcard naming
					// for inserts and updates alike.
					synchronized(documentNameLock)
					{
						DocumentName firstTryName = null;
						do
						{
							tryAgain = false;
							fillNameWildcards(header, asteriskCount);
							setDocumentNameParameter(prepared, 1, header.getDocumentName());
							try
							{
								try
								{
									result = prepared.executeUpdate();
								}
								catch(SQLException e)
								{
									if(!getJDBConnection().getAutoCommit())
									{
										getJDBConnection().rollback();
									}
									if(isRecordAlreadyExistsException(e) || checkDeadlockException(e))
									{
										if(firstTryName != null &&
										  firstTryName.toString().equals(header.getDocumentName().toString()))
										{
											throw new SeriousStorageException(
											  "Unable to find new document name. Got the same name twice (" +
											  header.getDocumentName() + ")", e);
										}
										firstTryName = header.getDocumentName();
										header.setDocumentName(originalName);
										tryAgain = true;
									}
									else
									{
										handleSQLExceptionCarefully(e);
									}
								}
							}
							catch(NotAllowedException e)
							{
								throw new SeriousStorageException(e.getMessage(), e);
							}
						}
						while(tryAgain);
					}
				}
				// After the loop tryAgain is false, so this fires whenever the update count is not
				// 1.
				if(!tryAgain && result != 1)
				{
					throw new SqlExecutionException("Document header update failed (" + result +
					  " records updated, doc ID = " + header.getDocumentId() + ").");
				}
			}
		}
		catch (SQLException except)
		{
			handleSQLExceptionCarefully(except);
		}
	}

	/** Updates document description.
	  *
	  * @param documentId ID of document.
	  * @param description new text.
	  * @param rights access rights to use for this operation
	  *
	  * @exception SeriousStorageException if anything unexpected occurs.
	  * @exception NotAllowedException if the operation is not allowed.
	  * @exception DocumentNotFoundException if not exactly one record was updated.
	  */
	@Override
	@SuppressWarnings({"RedundantThrows"})
	public void updateDocumentDescription(long documentId, String description, AccessRights rights)
		throws DocumentNotFoundException, NotAllowedException, SeriousStorageException
	{
		try (PreparedStatement prepared = mStatementFactory.
		  setupUpdateDocumentDescription(getJDBConnection(), getDatabasePrefix(), documentId, description))
		{
			// Description and document ID are bound at 1 and 2; this code relies on that order in
			// the factory's statement.
			prepared.setString(1,description);
			prepared.setLong(2,documentId);

			int result = prepared.executeUpdate();
			// Zero or several updated rows are both reported as a missing document.
			if(result != 1)
			{
				throw new DocumentNotFoundException("Document description update failed ("+result+" records updated, doc ID = " + documentId + ").");
			}
		}
		catch (SQLException except)
		{
			handleSQLExceptionCarefully(except);
		}
	}


	/** Activates an existing version of the document specified by the document ID.
	  *
	  * @param documentId document ID (NOT -1)
	  * @param header document header instance that corresponds to the given
	  * document. If given it will be updated.
	  *
	  * @param versionNum identifier of the version which should be activated (NOT -1)
	  *
	  * @param rights access rights to use for this operation
	  *
	  * @exception VersionNotFoundException if no corresponding version within the document
	  * has been found in database.
	  *
	  * @exception NotAllowedException if the operation is not allowed.
	  *
	  * @exception DocumentNotFoundException in infrequent cases the given document was
	  * deleted somewhere between database operation phases of this.
	  *
	  * @exception SeriousStorageException if anything unexpected occurs.
	  */
	@Override
	@SuppressWarnings({"RedundantThrows"})
	public void activateDocumentVersion(long documentId,DocumentHeader header,long versionNum, AccessRights rights)
		throws DocumentNotFoundException, VersionNotFoundException, NotAllowedException, SeriousStorageException
	{
		try
		{
			// Null rights skip the check, and non-document resources need no WRITE_DOCUMENTS.
			if(rights != null)
			{
				if(mStatementFactory.isDocument(documentId))
				{
					checkRights(rights, AccessPermission.WRITE_DOCUMENTS);
				}
			}

			DocumentVersion version = readVersion(documentId, versionNum);
			// With false, the version need not be the last one, so zero updated rows mean the
			// document is missing.
			updateDocumentActiveVersion(version, false);
			if(header != null)
			{
				if(header.getDocumentId() != documentId)
				{
					throw new InvalidArgumentException("Invalid document instance has been passed (doc ID = " +
					  header.getDocumentId() + "), expected ID = " + documentId + ".");
				}
				header.setActiveVersion(version);
			}
		}
		catch (SQLException except)
		{
			handleSQLExceptionCarefully(except);
		}
	}


	/** Writes a changed version of the document at documentId and version number.
	  *
	  * The method updates the version record and makes the given version active
	  * if it is the last version of this document.
	  *
	  * @param documentId document ID (NOT -1)
	  * @param version instance of this version
	  *
	  * @param header currently activated document resource information.
	  * This will be also updated, but not stored into the database.
	  *
	  * @param rights access rights to use for this operation
	  *
	  * @exception NotAllowedException if the operation is not allowed.
	  *
	  * @exception DocumentNotFoundException in infrequent cases the given document was
	  * deleted somewhere between database operation phases of this.
	  *
	  * @exception SeriousStorageException if anything unexpected occurs.
	  */
	@Override
	@SuppressWarnings({"RedundantThrows"})
	public void writeDocumentVersion(long documentId,DocumentHeader header,DocumentVersion version, AccessRights rights)
		throws DocumentNotFoundException, NotAllowedException, SeriousStorageException
	{
		if (version.getDocumentId() != documentId)
		{
			throw new InvalidArgumentException("Invalid version instance has been passed (doc ID = "+
			  version.getDocumentId()+"), expected ID = "+documentId+".");
		}

		try
		{
			if(rights != null)
			{
				if(mStatementFactory.isDocument(documentId))
				{
					checkRights(rights, AccessPermission.WRITE_DOCUMENTS);
				}
			}

			updateVersion(version);
			// Only the last version becomes active. For an older version no row is updated, the
			// header stays as it was, and no error is raised.
			if(updateDocumentActiveVersion(version, true) && header != null)
			{
				if(header.getDocumentId() != documentId)
				{
					throw new InvalidArgumentException("Invalid document instance has been passed (doc ID = " +
					  header.getDocumentId() + "), expected ID = " + documentId + ".");
				}
				header.setActiveVersion(version);
			}
		}
		catch (SQLException except)
		{
			handleSQLExceptionCarefully(except);
		}
	}

	private final FolderInfoCache mFolderInfoCache = new FolderInfoCache();

	@Override
	@SuppressWarnings("RedundantThrows")
	public DocumentFolderInfo getFolderInfo(long id)
		throws FolderNotFoundException, SeriousStorageException
	{
		return getFolderInfo(id, false);
	}

	private DocumentFolderInfo getFolderInfo(long id, boolean allowCachedValue)
		throws FolderNotFoundException, SeriousStorageException
	{
		// Cached values are used only when asked for. The public getFolderInfo always reads the
		// database and refreshes the cache.
		DocumentFolderInfo folderInfo = allowCachedValue ? mFolderInfoCache.find(id) : null;
		if(folderInfo == null)
		{
			folderInfo = super.getFolderInfo(id);
			mFolderInfoCache.add(id, folderInfo);
		}
		return folderInfo;
	}

	private long findProjectId(long folder)
	  throws FolderNotFoundException, SeriousStorageException
	{
		// Walks up through cached folder infos to the ancestor whose parent is a top-level folder.
		// Example: for A/B/C/D with A at the top (parent -1), D yields B, and B itself also yields
		// B.
		DocumentFolderInfo folderInfo = getFolderInfo(folder, true);
		long result = folder;
		while(folderInfo != null)
		{
			DocumentFolderInfo parent = getFolderInfo(folderInfo.getParentId(), true);
			if(parent.getParentId() == -1)
			{
				break;
			}
			result = parent.getFolderId();
			folderInfo = parent;
		}
		return result;
	}

	/** Creates a new document header in folder which is addressed by its ID.
	  *
	  * @param user User who creates this header.
	  *
	  * @param lockUser Locked for this user
	  *
	  * @param name document name which will be used in the new header (NOT null).
	  *
	  * @param type type of document which will initialized here.
	  *
	  * @param versioning desired versioning mode or null
	  * @param rights access rights to use for current operation
	  * @return new header which was added to the database or null
	  *
	  * @exception NotAllowedException if the operation is not allowed.
	  * @exception SeriousStorageException if anything unexpected occurs.
	  */
	@Override
	public DocumentHeader createDocument(long folderId,DocumentName name, DocumentType type, DocumentUser user,
	  DocumentUser lockUser, DocumentHeader.Versioning versioning, AccessRights rights)
		throws NotAllowedException, SeriousStorageException
	{
		return createDocument(folderId,name,type,user,lockUser,versioning,rights,null,null);
	}

	/** Creates a new document header in folder which is addressed by its ID.
	  *
	  * @param user User who creates this header.
	  *
	  * @param lockUser Locked for this user
	  *
	  * @param name document name which will be used in the new header (NOT null).
	  *
	  * @param type type of document which will initialized here.
	  *
	  * @param versioning desired versioning mode or null
	  * @param rights access rights to use for current operation
	  * @param title document title if not null
	  * @param description document description if not null
	  * @return new header which was added to the database or null
	  *
	  * @exception NotAllowedException if the operation is not allowed.
	  * @exception SeriousStorageException if anything unexpected occurs.
	  */
	@SuppressWarnings("RedundantThrows")
	public DocumentHeader createDocument(long folderId,DocumentName name, DocumentType type, DocumentUser user,
		DocumentUser lockUser, DocumentHeader.Versioning versioning, AccessRights rights, String title, String description)
		throws NotAllowedException, SeriousStorageException
	{
		if(type.isDocument())
		{
			checkRights(rights, AccessPermission.CREATE_DOCUMENTS);
		}

		try
		{
			Date now = CalendarInstance.getCalendar().getTime();
			// The ID is drawn before the insert. If the insert fails, that ID stays unused.
			DocumentHeader header = new DocumentHeader(getNewDocumentId(folderId));
			header.setDocumentType(type);
			header.setFolderId(folderId);
			// Documents in document folders have no project (-1). All others get the project
			// folder from findProjectId.
			header.setProjectId(isDocumentFolder(folderId) ? -1 : findProjectId(folderId));
			header.setDocumentName(name);
			header.setCreatedBy(user);
			header.setCreationDate(now);
			// A new header starts exclusively locked, with the lock date equal to the creation
			// date.
			header.setLockedBy(lockUser);
			header.setLockedByUser(user);
			header.setLockDate(now);
			header.setLockingMode(DocumentLockingMode.EXCLUSIVE);
			if (versioning != null)
			{
				header.setUseVersions(versioning);
			}
            if(title != null)
            {
                header.setTitle(title);
            }
            if(description != null)
            {
                header.setDescription(description);
            }
			storeDocumentHeader(header);
			return header;
		}
		catch (SQLException except)
		{
			// Null is returned only if the handler returns instead of throwing.
			handleSQLExceptionCarefully(except,SQLExceptionType.RECORD_ALREADY_EXISTS);
			return null;
		}
		catch (FolderNotFoundException e)
		{
			throw new NotAllowedException(e);
		}
	}

	/** Deletes a document from database.
	  *
	  * @param documentId document identifier.
	  * @param user User who deletes this header.
	  * @param rights access rights to use for current operation
	  *
	  * @exception SeriousStorageException if anything unexpected occurs.
	  * @exception NotAllowedException if the operation is not allowed.
	  * @exception DocumentNotFoundException if no document with the doc id exists.
	  */
	@Override
	@SuppressWarnings("RedundantThrows")
	public void deleteDocument(long documentId, DocumentUser user, AccessRights rights)
		throws DocumentNotFoundException, NotAllowedException, SeriousStorageException
	{
		try
		{
			if(rights != null)
			{
				if(mStatementFactory.isDocument(documentId))
				{
					checkRights(rights,AccessPermission.REMOVE_DOCUMENTS);
				}
			}

			PreparedStatement prepared = mStatementFactory.setupDelete(getJDBConnection(),getDatabasePrefix(),documentId);
			try
			{
				int result = prepared.executeUpdate();
				if (result == 0)
				{
					throw new DocumentNotFoundException("Document with ID "+documentId+" was not found.");
				}
			}
			finally
			{
				closeQuietly(prepared);
			}
		}
		catch (SQLException e)
		{
			handleSQLExceptionCarefully(e);
		}
	}

	/** Deletes all versions of a document except the given active one from database.
	 *
	 * @param documentId document identifier.
	 * @param activeVersion current active version which should be kept
	 * @param rights access rights to use for current operation
	 *
	 * @exception SeriousStorageException if anything unexpected occurs.
	 * @exception NotAllowedException if the operation is not allowed.
	 * @exception DocumentNotFoundException if no document with the doc id exists.
	 */
	@Override
	@SuppressWarnings({"RedundantThrows" })
	public void deleteDocumentVersions(long documentId, DocumentVersion activeVersion, AccessRights rights)
		throws DocumentNotFoundException, NotAllowedException, SeriousStorageException
	{
		deleteVersions(documentId, activeVersion.getVersion(), rights,
		  PreparedStatementFactoryBase.Comparison.NOT_EQUAL);
	}

	/**
	 * Deletes the versions whose numbers compare to the given version according to the op argument.
	 *
	 * @throws SeriousStorageException if anything unexpected occurs.
	 */
	private void deleteVersions(long documentId, long documentVersion, AccessRights rights,
		PreparedStatementFactoryBase.Comparison op)
		throws SeriousStorageException, DocumentNotFoundException, NotAllowedException
	{
		try
		{
			if(rights != null)
			{
				if(mStatementFactory.isDocument(documentId))
				{
					checkRights(rights,AccessPermission.REMOVE_DOCUMENTS);
				}
			}

			PreparedStatement[] prepared = mStatementFactory.setupDeleteDocumentVersions(getJDBConnection(),
			  getDatabasePrefix(), documentId, documentVersion, op);

			try
			{
				for(int i = 0; i < prepared.length; i++)
				{
					int result = prepared[i].executeUpdate();
					if(i == prepared.length - 1 && result < 1)  // Just check the return code of the last statement
					{
						throw new DocumentNotFoundException("Document with ID " + documentId + " was not found.");
					}
				}
			}
			finally
			{
				for(PreparedStatement ps : prepared)
				{
					ps.close();
				}
			}
		}
		catch (SQLException e)
		{
			handleSQLExceptionCarefully(e);
			return;
		}
	}

	/** Deletes the given version of document with the specified ID from database.
	 *
	 * @param documentId document identifier.
	 * @param versionId document's version
	 * @param rights access rights to use for current operation
	 *
	 * @exception SeriousStorageException if anything unexpected occurs.
	 * @exception NotAllowedException if the operation is not allowed.
	 * @exception DocumentNotFoundException if no document with the doc id exists.
	 */
	@Override
	@SuppressWarnings({"RedundantThrows" })
	public void deleteDocumentVersion(long documentId, long versionId, AccessRights rights)
		throws DocumentNotFoundException, NotAllowedException, SeriousStorageException
	{
		deleteVersions(documentId, versionId, rights, PreparedStatementFactoryBase.Comparison.EQUAL);
	}


	/**
	 * Deletes document's versions greater then specified
	 *
	 * @param documentId document identifier.
	 * @param activeVersion document's version that will not be deleted
	 * @param rights access rights to use for current operation
	 *
	 * @exception SeriousStorageException if anything unexpected occurs.
	 * @exception NotAllowedException if the operation is not allowed.
	 * @exception DocumentNotFoundException if no document with the doc id exists.
	 */
	@Override
	@SuppressWarnings({"RedundantThrows" })
	public void deleteNewDocumentVersions(long documentId, DocumentVersion activeVersion, AccessRights rights)
		throws DocumentNotFoundException, NotAllowedException, SeriousStorageException
	{
		deleteVersions(documentId, activeVersion.getVersion(), rights, PreparedStatementFactoryBase.Comparison.GREATER);
	}

	/** Stores a new version for the folder, taken from the unique resource ID sequence.
	  * The parameter folderId can be -1 - this affects the root of the tree.
	  *
	  * @throws SeriousStorageException if anything unexpected occurs.
	  * @throws NotAllowedException if the operation is not allowed.
	  */
	@Override
	public void increaseFolderVersion(long folderId)
		throws SeriousStorageException, NotAllowedException
	{
		// The new version is the next value of the resource ID counter.
		storeFolderVersion(folderId, getNewUniqueResourceId());
	}

	/** Stores the given folder version for the folder addressed by its name.
	  *
	  * @throws SeriousStorageException If anything unexpected occurs.
	  * @throws NotAllowedException if the operation is not allowed.
	  * @throws FolderNotFoundException If folder not found
	  */
	@Override
	public void storeFolderVersion(FolderName folderName, long versionId)
		throws FolderNotFoundException, SeriousStorageException, NotAllowedException
	{
		storeFolderVersion(getFolderId(folderName), versionId);
	}

	/** Stores the given folder version in the folder record and in the cached folder information.
	  * The parameter folderId can be -1 - this affects the root of the tree.
	  *
	  * @throws SeriousStorageException If anything unexpected occurs.
	  * @throws NotAllowedException if the operation is not allowed.
	  */
	@Override
	public void storeFolderVersion(long folderId, long versionId)
		throws SeriousStorageException, NotAllowedException
	{
		try
		{
			// Update folder
			PreparedStatement prepared = getJDBConnection().prepareStatement("update "+getDatabasePrefix()+"MXCSDOCFOLDERS "+
			  "set FLDRMODELVERSION = ? "+
			  " where FLDRIDENT = ? ");
			try
			{
				prepared.setLong(1, versionId);
				prepared.setLong(2, folderId);
				// The row count is not checked, so an unknown folder ID changes nothing and raises
				// no error.
				prepared.executeUpdate();
			}
			finally
			{
				prepared.close();
			}

			// A cached entry is replaced by a new instance rather than changed. Folders not in the
			// cache are loaded on demand later.
			DocumentFolderInfo cached = mFolderInfoCache.find(folderId);
			if(cached != null)
			{
				DocumentFolderInfo updated = new DocumentFolderInfo(cached.getParentId(), folderId, versionId);
				updated.setName(cached.getName());
				updated.setSysAttr(cached.getSysAttr());
				updated.setDescription(cached.getDescription());
				mFolderInfoCache.add(folderId, updated);
			}
		}
		catch (SQLException except)
		{
			handleSQLExceptionCarefully(except);
		}
	}

	/** Creates a new folder record in parent folder which is addressed by 'parentId'.
	  * The new folder gets a newly generated folder ID and is added to the folder cache.
	  *
	  * @param parentId ID of parent folder where new item should be created
	  *
	  * @param name folder name (NOT null).
	  *
	  * @param sysAttributes system attributes of the folder.
	  *
	  * @param description optional description for the new folder.
	  *
	  * @param rights access rights to use for current operation
	  *
	  * @return new folder instance or null if a database error was handled.
	  *
	  * @exception NotAllowedException if the operation is not allowed.
	  * @exception SeriousStorageException if anything unexpected occurs.
	  */
	@Override
	@SuppressWarnings("RedundantThrows")
	public DocumentFolderInfo createFolder(long parentId,String name,int sysAttributes, String description,
		AccessRights rights)
		throws NotAllowedException, SeriousStorageException
	{
		checkRights(rights,AccessPermission.CREATE_FOLDERS);

		try
		{
			long folderId = generateNewFolderId();
			// New folders start with version -1 until increaseFolderVersion or storeFolderVersion
			// sets one.
			DocumentFolderInfo folder = new DocumentFolderInfo(parentId,folderId,-1);
			folder.setName(name);
			folder.setSysAttr(sysAttributes);
			folder.setDescription(description);
			storeFolder(folder);
			// The folder is cached only after a successful insert.
			mFolderInfoCache.add(folder.getFolderId(), folder);
			return folder;
		}
		catch (SQLException except)
		{
			handleSQLExceptionCarefully(except,SQLExceptionType.RECORD_ALREADY_EXISTS);
			return null;
		}
	}

	/** Deletes given folder and all its children recursively from database.
	  * The folder is verified to be empty.
	  *
	  * @param folderId ID of folder where this deletion should start.
	  *
	  * @param rights access rights to use for current operation
	  *
	  * @exception FolderNotFoundException if the folder couldn't be found.
	  * @exception NotAllowedException if the operation is not allowed.
	  * @exception SeriousStorageException if anything unexpected occurs.
	  */
	@Override
	@SuppressWarnings("Duplicates")
	public void deleteFolder(long folderId,AccessRights rights)
		throws FolderNotFoundException, NotAllowedException, SeriousStorageException
	{
		deleteFolder(folderId,rights,true);
	}

	/** Deletes given folder and all its children recursively from database.
	  *
	  * @param folderId ID of folder where this deletion should start.
	  *
	  * @param rights access rights to use for current operation
	  *
	  * @param verifyEmpty if set to false no verification will be done to assure,
	  * that deleted folder doesn't contain any documents.
	  *
	  * @exception FolderNotFoundException if the folder couldn't be found.
	  * @exception NotAllowedException if the operation is not allowed.
	  * @exception InvalidReferenceException if folder contains files. This exception is thrown only as result of the internal consistency check.
	  * @exception SeriousStorageException if anything unexpected occurs.
	  */
	@Override
	@SuppressWarnings("Duplicates")
	public void deleteFolder(long folderId,AccessRights rights, boolean verifyEmpty)
		throws FolderNotFoundException, NotAllowedException, SeriousStorageException
	{
		checkRights(rights, AccessPermission.REMOVE_FOLDERS);

		// This is read before any delete, since the folder record is deleted last.
		boolean isDocumentFolder = isDocumentFolder(folderId);
		if (verifyEmpty)
		{
			try
			{
				// The count covers documents or models, depending on isDocumentFolder.
				PreparedStatement checkEmpty = mStatementFactory.setupCheckFolderEmpty(getJDBConnection(),getDatabasePrefix(),folderId,isDocumentFolder);
				try
				{
					ResultSet result = checkEmpty.executeQuery();
					if (result.next())
					{
						long count = result.getLong(1);
						if (count > 0)
						{
							throw new InvalidReferenceException("Folder is not empty, contains "+count+" documents or models.");
						}
					}
				}
				finally
				{
					checkEmpty.close();
				}
			}
			catch (SQLException except)
			{
				handleSQLExceptionCarefully(except);
			}
		}

		// Only non-document folders have their resources and subfolders removed here. A document
		// folder loses only its own record below.
		if(!isDocumentFolder)
		{
			try
			{
				String sql = "delete from " + getDatabasePrefix()+"MXCSRESOURCE where (RESFOLDER = ?)";
				try(PreparedStatement deleteVersions = getJDBConnection().prepareStatement(sql))
				{
					deleteVersions.setLong(1, folderId);
					deleteVersions.executeUpdate();
				}

				// Subfolder IDs are collected and the result set is closed before recursing, so no
				// cursor stays open during the nested deletes.
				ArrayList<Long> subfolderIds = new ArrayList<>();
				sql = "select FLDRIDENT from " + getDatabasePrefix()+"MXCSDOCFOLDERS where (FLDRPARENT = ?)";
				try(PreparedStatement subfolders = getJDBConnection().prepareStatement(sql))
				{
					subfolders.setLong(1, folderId);
					try(ResultSet rs = subfolders.executeQuery())
					{
						while(rs.next())
						{
							subfolderIds.add(rs.getLong(1));
						}
					}
				}
				for (Long sf : subfolderIds)
				{
					// Each subfolder is deleted with the same rights and emptiness check. A
					// non-empty one stops the deletion at that point, and the deletions already
					// made stay done.
					deleteFolder(sf, rights, verifyEmpty);
				}
			}
			catch (SQLException e)
			{
				handleSQLExceptionCarefully(e);
			}
		}

		// The folder record goes last, after its resources and children.
		try
		{
			PreparedStatement prepared = getJDBConnection().prepareStatement("delete from "+getDatabasePrefix()+"MXCSDOCFOLDERS "+
			  "  where FLDRIDENT = ? ");
			try
			{
				prepared.setLong(1,folderId);
				int result = prepared.executeUpdate();
				if (result <= 0)
				{
					throw new FolderNotFoundException("Folder with ID "+folderId+" was not found (deleteFolder).",(FolderName)null);
				}
			}
			finally
			{
				prepared.close();
			}
		}
		catch (SQLException except)
		{
			handleSQLExceptionCarefully(except);
		}
		// This runs whenever the handlers return, so the next lookup reads the database.
		mFolderInfoCache.remove(folderId);
	}

	/**
	* Renames the given folder.
	*
	* @param folderId ID of folder to rename.
	* @param newFolderName new name
	* @param rights access rights to use for current operation
	*
	* @exception FolderNotFoundException if specified folder does not exist
	* @exception NotAllowedException if the operation is not allowed.
	* @exception SeriousStorageException if anything unexpected occurs.
	*/
	@Override
    public void renameFolder(long folderId, String newFolderName, AccessRights rights)
		throws FolderNotFoundException, NotAllowedException, SeriousStorageException
	{
		// Renaming requires CREATE_FOLDERS; there is no separate rename permission.
		checkRights(rights,AccessPermission.CREATE_FOLDERS);
		try
		{
			PreparedStatement prepared = getJDBConnection().prepareStatement("update "+getDatabasePrefix()+"MXCSDOCFOLDERS "+
			  "set FLDRNAME = ? "+
			  " where FLDRIDENT = ? ");
			try
			{
				prepared.setString(1,newFolderName);
				prepared.setLong(2,folderId);
				int result = prepared.executeUpdate();
				if (result <= 0)
				{
					throw new FolderNotFoundException("Folder with ID "+folderId+" was not found. (Rename to '"+newFolderName+"'", (FolderName)null);
				}
			}
			finally
			{
				prepared.close();
			}
		}
		catch (SQLException except)
		{
			handleSQLExceptionCarefully(except);
		}
	}


	/** Stores the given set of properties as document properties.
	  * First it compares the given properties with already stored properties and
	  * if anything changed it stores the passed set instead.
	  *
	  * @param documentId ID of document the properties belong to.
	  *
	  * @param prop set of document properties (can be NULL).
	  *
	  * @param rights access rights
	  *
	  * @return previously stored properties, or null if a database error was handled.
	  *
	  * @exception NotAllowedException if this operation is not allowed
	  * @exception SeriousStorageException if anything unexpected occurs.
	  */
	@Override
	public MultiProperties writeProperties(long documentId, Properties prop, AccessRights rights)
	  throws NotAllowedException, SeriousStorageException
	{
		return writeProperties(documentId, prop, rights, false);
	}

	/**
	 * Deletes all document properties
	 */
	public void deleteAllDocumentProperties(boolean document) throws SeriousStorageException, SQLException
	{
		try(PreparedStatement preparedDel = mStatementFactory.setupDeleteAllProperties(
		  getJDBConnection(), getDatabasePrefix(), document))
		{
			preparedDel.executeUpdate();
		}
	}

	/** Stores the given set of properties as document properties.
	  * First it compares the given properties with already stored properties and
	  * if anything changed it stores the passed set instead.
	  *
	  * @param documentId ID of document the properties belong to.
	  *
	  * @param prop set of document properties (can be NULL).
	  *
	  * @param rights access rights
	  * @param doNotCheckExisting speedup for import, use with attention!
	  *
	  * @return previously stored properties (or a copy of the given ones when existing
	  * properties are not checked), or null if a database error was handled.
	  *
	  * @exception NotAllowedException this operation is not allowed.
	  * @exception SeriousStorageException if anything unexpected occurs.
	  */
	@Override
	@SuppressWarnings("RedundantThrows")
	public MultiProperties writeProperties(long documentId, Properties prop, AccessRights rights,
	  boolean doNotCheckExisting)
	  throws NotAllowedException, SeriousStorageException
	{
		try
		{
			if(rights != null)
			{
				if(mStatementFactory.isDocument(documentId))
				{
					checkRights(rights, AccessPermission.WRITE_DOCUMENTS);
				}
			}

			/* Nothing to do if the stored properties equal the given ones, otherwise delete the stored ones. */
			MultiProperties original;
			// With doNotCheckExisting, no stored properties are read or deleted, so any existing
			// rows stay and the new ones are added next to them.
			if(!doNotCheckExisting)
			{
				original = getProperties(documentId,null);
				// Nothing is written when the stored set equals the given one, or when nothing is
				// stored and an empty set is given.
				if
				  (
					(original instanceof EmptyMultiProperties && prop != null && prop.isEmpty()) ||
					compareProperties(original, prop)
				  )
				{
					return original;
				}

				// An empty stored set needs no delete.
				if(! (original instanceof EmptyMultiProperties))
				{
					try (PreparedStatement preparedDel = mStatementFactory.setupDeleteProperties(
					  getJDBConnection(), getDatabasePrefix(), documentId))
					{
						preparedDel.executeUpdate();
					}
				}
			}
			else
			{
				original = new MultiProperties();     // Don't check and don't delete
				original.addAll(prop);
			}

			if (prop != null)
			{
				// These two keys are removed from the caller's Properties object after the
				// comparison above. They take part in that comparison but are never stored here.
				prop.remove("METADATA.STATE");
				prop.remove("METADATA.ASSIGNEE");
			}
			if(prop != null && ! prop.isEmpty())
			{
				List<PreparedStatementFactory.Property> properties = new ArrayList<>();
				for(Map.Entry<Object, Object> entry : prop.entrySet())
				{
					String key = (String) entry.getKey();
					String normKey = PropertyListFilter.normalizePropertyKey(key);

					Object values = entry.getValue();
					if(values instanceof List)
					{
						// Only values up to the last non-empty one are stored, each keeping its
						// position. Example: ["a", "", "b", ""] stores "a", "", "b".
						int last = -1;
						@SuppressWarnings("unchecked")
                        List<String> vl = (List) values;
						for(int i = 0; i < vl.size(); i++)
						{
							if(processPropertyValue(vl.get(i)))
							{
								last = i;
							}
						}

						for(int i = 0; i <= last; i++)
						{
							properties.add(new PreparedStatementFactory.Property(normKey, vl.get(i)));
							// This is called after every added value, so a statement goes out as
							// soon as the list passes MULTI_INSERT_CHUNK_LIMIT.
							insertPropertiesIfNeeded(documentId, properties, false);
						}
					}
					else
					{
						if(processPropertyValue(values))
						{
							properties.add(new PreparedStatementFactory.Property(normKey, values.toString()));
							insertPropertiesIfNeeded(documentId, properties, false);
						}
					}
				}
				// This is the final flush for whatever remains below the limit.
				insertPropertiesIfNeeded(documentId,properties,true);
			}
			return original;
		}
		catch (SQLException except)
		{
			handleSQLExceptionCarefully(except);
			return null;
		}
	}

	// Null values and values whose text is empty count as absent.
	protected boolean processPropertyValue(Object values)
	{
		if(values != null)
		{
			String value = values.toString();
			return !value.isEmpty();
		}
		else
		{
			return false;
		}
	}

	// A null original never counts as equal.
	protected boolean compareProperties(MultiProperties original, Properties prop)
	{
		return original != null && original.equals(prop,true);
	}

	protected void insertPropertiesIfNeeded(long documentID, List<PreparedStatementFactory.Property> properties,
        boolean flush)
		throws SeriousStorageException, SQLException
	{
		int size = properties.size();
		// Writes when the list exceeds the limit, that is at 129 entries, or on the final flush
		// when anything remains. The list is cleared only when the factory returned a statement.
		if((flush && size > 0) || size > MULTI_INSERT_CHUNK_LIMIT)
		{
			try(PreparedStatement preparedIns = mStatementFactory.setupInsertProperties(
			  getJDBConnection(), getDatabasePrefix(), documentID, properties))
			{
				if(preparedIns != null)
				{
					preparedIns.executeUpdate();
					properties.clear();
				}
			}
		}
	}

	/** Stores the given model preview text.
	  *
	  * @param documentId the document ID.
	  *
	  * @param versionNumber versionNumber (may be -1 to mark last version).
	  *
	  * @param preview preview text (must not be null).
	  *
	  * @param rights access rights
	  * @exception NotAllowedException if the operation is not allowed.
	  * @exception SeriousStorageException if anything unexpected occurs.
	  */
	@Override
	@SuppressWarnings("RedundantThrows")
	public void writeModelPreview(long documentId, long versionNumber, String preview, AccessRights rights)
		throws DocumentNotFoundException, NotAllowedException, SeriousStorageException
	{
		try
		{
			long useVersion = versionNumber;
			// -1 stands for the last stored version.
			if (useVersion == -1)
			{
				useVersion = readLastVersionNumber(documentId);
			}
			storePreview(documentId,useVersion,preview);
		}
		catch (ZipException except)
		{
			// ZipException extends IOException. This catch must therefore stay before the
			// IOException one to keep its own message.
			throw new SqlExecutionException("Model preview compression failed.",except);
		}
		catch (IOException except)
		{
			throw new SqlExecutionException("Model preview writting failed.",except);
		}
		catch (SQLException except)
		{
			handleSQLExceptionCarefully(except);
		}
	}


	/** Stores the given model keywords, replacing the previously stored ones.
	  * Nothing is done if no keywords are given.
	  *
	  * @param documentId the document ID.
	  *
	  * @param versionNumber versionNumber (may be -1 to mark last version).
	  *
	  * @param keywords keywords (must not be null).
	  *
	  * @param rights access rights
	  * @exception NotAllowedException if the operation is not allowed.
	  * @exception SeriousStorageException if anything unexpected occurs.
	  */
	@Override
	@SuppressWarnings("RedundantThrows")
	public void writeModelKeywords(long documentId, long versionNumber, String[] keywords, AccessRights rights)
		throws DocumentNotFoundException, NotAllowedException, SeriousStorageException
	{
		try
		{
			// An empty keyword array leaves the stored keywords untouched; it does not clear them.
			if (keywords.length > 0)
			{
				long useVersion = versionNumber;
				if (useVersion == -1)
				{
					useVersion = readLastVersionNumber(documentId);
				}

				/* Remove all old keywords of the document. */
				PreparedStatement prepared = getJDBConnection().prepareStatement("delete from "+getDatabasePrefix()+"MXCSMODKEYS "+
				  " where MKDOCIDENT = ? ");
				try
				{
					// This removes keywords of every version of the document, not only useVersion.
					prepared.setLong(1, documentId);
					prepared.executeUpdate();
				}
				finally
				{
					prepared.close();
				}

				prepared = getJDBConnection().prepareStatement("insert into "+getDatabasePrefix()+"MXCSMODKEYS "+
				  "  (MKDOCIDENT, MKDOCVERSION, MKVALUE) "+
				  "values (?, ?, ?) ");
				try
				{
					for (String keyword : keywords)
					{
						prepared.setLong(1, documentId);
						prepared.setLong(2, useVersion);
						prepared.setString(3, keyword);
						int result = prepared.executeUpdate();
						if (result != 1)
						{
							throw new SqlExecutionException("Insertion of model keywords failed (" + result + " records updated).");
						}
					}
				}
				finally
				{
					prepared.close();
				}
			}
		}
		catch (SQLException except)
		{
			handleSQLExceptionCarefully(except);
		}
	}

	/** Stores given document log entry constructed from input parameters.
	  *
	  * @param documentId ID of document.
	  *
	  * @param operation document log operation type.
	  *
	  * @param guid optional user's identifier (can be NULL).
	  *
	  * @param timestamp the date of the entry.
	  *
	  * @exception SeriousStorageException if anything unexpected occurs.
	  * @exception NotAllowedException if this method is not allowed for given user.
	  */
	@Override
	@SuppressWarnings("RedundantThrows")
	public void writeDocumentLog(long documentId, DocumentLogEntry.OperationType operation,
                                 String guid, Date timestamp)
		throws SeriousStorageException, NotAllowedException
	{
		try
		{
			PreparedStatement prepared = getJDBConnection().prepareStatement("insert into "+getDatabasePrefix()+"MXCSOFFLINELOG "+
			  " (OFFIDENT, "+
			  " OFFDOCIDENT, "+
			  " OFFOPERATION, "+
			  " OFFCHANGERGUID, "+
			  " OFFCHANGEDDATE) "+
			  " values (?, ?, ?, ?, ?) ");
			try
			{
				// Log entry IDs come from the resource ID counter, not from a table sequence.
				prepared.setLong(1, getNewUniqueResourceId());
				prepared.setLong(2, documentId);

				// The operation is stored as the enum ordinal. Reordering or inserting
				// OperationType constants changes the meaning of rows already stored.
				prepared.setInt(3, operation.ordinal());
				prepared.setString(4, guid);
				setDateParameter(prepared, 5, timestamp);

				int result = prepared.executeUpdate();
				if (result != 1)
				{
					throw new SqlExecutionException("Insertion of document log failed ("+result+
					  " records updated, doc ID = "+documentId+").");
				}
			}
			finally
			{
				prepared.close();
			}
		}
		catch (SQLException except)
		{
			handleSQLExceptionCarefully(except);
		}
	}

	/** Stores an offline document info entry constructed from input parameters.
	  *
	  * @param localDocument ID of local document.
	  *
	  * @param remoteDocument ID of remote document.
	  *
	  * @param remoteTimeStamp timestamp of remote document.
	  *
	  * @exception SeriousStorageException if anything unexpected occurs.
	  * @exception NotAllowedException if this method is not allowed for given user.
	  */
	@Override
	@SuppressWarnings("RedundantThrows")
	public void writeOfflineDocumentInfo(long localDocument, long remoteDocument,
                                         Date remoteTimeStamp)
		throws SeriousStorageException, NotAllowedException
	{
		try
		{
			PreparedStatement prepared = getJDBConnection().prepareStatement("insert into "+getDatabasePrefix()+"MXCSOFFLINEDOCUMENTS "+
			  " (OFDIDENT, "+
			  " OFDLOCALIDENT, "+
			  " OFDREMOTEIDENT, "+
			  " OFDTIMESTAMP) "+
			  "  values (?, ?, ?, ?) ");
			try
			{
				prepared.setLong(1, getNewUniqueResourceId());
				prepared.setLong(2, localDocument);
				prepared.setLong(3, remoteDocument);
 				setDateParameter(prepared, 4, remoteTimeStamp);

				int result = prepared.executeUpdate();
				if (result != 1)
				{
					throw new SqlExecutionException("Insertion of offline document info failed ("+result+
					  " records updated, doc ID = "+localDocument+").");
				}
			}
			finally
			{
				prepared.close();
			}
		}
		catch (SQLException except)
		{
			handleSQLExceptionCarefully(except);
		}
	}

	/** Removes all document log entries for the specified document except for those with the specified
	  * operation types.
	  *
	  * @param documentId ID of document.
	  *
	  * @param exceptStates states which should not be deleted.
	  *
	  * @exception SeriousStorageException if anything unexpected occurs.
	  * @exception NotAllowedException if this method is not allowed for given user.
	  * @exception DocumentNotFoundException if no document with documentId can be found. */
	@Override
	@SuppressWarnings({"RedundantThrows"})
	public void deleteDocumentLog(long documentId, int[] exceptStates)
		throws SeriousStorageException, NotAllowedException, DocumentNotFoundException
	{
		try
		{
			StringBuilder sql = new StringBuilder();
			sql.append("delete from ");
			sql.append(getDatabasePrefix());
			sql.append("MXCSOFFLINELOG ");
			sql.append("  where OFFDOCIDENT = ? ");
			// Empty exceptStates deletes all entries of the document. One state uses "<>", several
			// use "not ... in (?, ...)", and the states are bound from index 2 on. Example: {3, 5}
			// gives "and not OFFOPERATION in (?,?)" with 3 at index 2 and 5 at index 3.
			if(exceptStates.length > 0)
			{
				if(exceptStates.length != 1)
				{
					sql.append(" and not OFFOPERATION in (");
					for(int i = 0; i < exceptStates.length; i++)
					{
						if(i > 0)
						{
							sql.append(",");
						}
						sql.append("?");
					}
					sql.append(")");
				}
				else
				{
					sql.append(" and OFFOPERATION <> ?");
				}
			}

			try(PreparedStatement prepared = getJDBConnection().prepareStatement(sql.toString()))
			{
				prepared.setLong(1, documentId);
				for(int i = 0; i < exceptStates.length; i++)
				{
					prepared.setInt(i + 2, exceptStates[i]);
				}
				int result = prepared.executeUpdate();
				// Zero deleted entries counts as a missing document, even when the document has
				// only excepted entries.
				if(result <= 0)
				{
					throw new DocumentNotFoundException("Document with ID " + documentId + " was not found.");
				}
			}
		}
		catch (SQLException except)
		{
			handleSQLExceptionCarefully(except);
		}
	}

	/** Removes the document log entries for the specified document with the specified
	  * operation type.
	  *
	  * @param documentId ID of document.
	  *
	  * @param state state of the entries which should be deleted.
	  *
	  * @exception SeriousStorageException if anything unexpected occurs.
	  * @exception NotAllowedException if this method is not allowed for given user.
	  * @exception DocumentNotFoundException if no entry for documentId and state can be found. */
	@Override
	@SuppressWarnings({"RedundantThrows"})
	public void deleteDocumentLog(long documentId, int state)
		throws SeriousStorageException, NotAllowedException, DocumentNotFoundException
	{
		try
		{
			StringBuilder sql = new StringBuilder();
			sql.append("delete from ");
			sql.append(getDatabasePrefix());
			sql.append("MXCSOFFLINELOG ");
			sql.append("  where OFFDOCIDENT = ? ");
			sql.append(" and OFFOPERATION = ?");

			try(PreparedStatement prepared = getJDBConnection().prepareStatement(sql.toString()))
			{
				prepared.setLong(1, documentId);
				prepared.setInt(2, state);
				int result = prepared.executeUpdate();
				if(result <= 0)
				{
					throw new DocumentNotFoundException("Document with ID " + documentId + " and state " + state +
					  " was not found.");
				}
			}
		}
		catch (SQLException except)
		{
			handleSQLExceptionCarefully(except);
		}
	}

	/** Updates offline document info entry.
	  *
	  * @param remoteDocumentId ID of the remote document.
	  * @param serverTimeStamp timestamp of remote document.
	  *
	  * @exception SeriousStorageException if anything unexpected occurs.
	  * @exception NotAllowedException if this method is not allowed for given user.
	  * @exception DocumentNotFoundException if no document with documentId can be found.
	  */
	@Override
	public void updateOfflineDocumentInfo(long remoteDocumentId, Date serverTimeStamp)
		throws SeriousStorageException, NotAllowedException, DocumentNotFoundException
	{
		try
		{
			PreparedStatement prepared = getJDBConnection().prepareStatement("update "+getDatabasePrefix()+"MXCSOFFLINEDOCUMENTS "+
			  "set OFDTIMESTAMP = ? "+
			  "  where OFDREMOTEIDENT = ? ");
			try
			{
				setDateParameter(prepared, 1, serverTimeStamp);
				prepared.setLong(2, remoteDocumentId);

				int result = prepared.executeUpdate();
				if (result <= 0)
				{
					throw new DocumentNotFoundException("Document with ID "+remoteDocumentId+" was not found.");
				}
			}
			finally
			{
				prepared.close();
			}
		}
		catch (SQLException except)
		{
			handleSQLExceptionCarefully(except);
		}
	}

	/** Removes the document log entries and the offline document info of the specified document.
	  *
	  * @param documentId ID of document.
	  *
	  * @exception SeriousStorageException if anything unexpected occurs.
	  * @exception NotAllowedException if this method is not allowed for given user.
	  * @exception DocumentNotFoundException if no document with documentId can be found.
	  */
	@Override
	@SuppressWarnings({"RedundantThrows"})
	public void deleteOfflineDocumentInfo(long documentId)
		throws SeriousStorageException, NotAllowedException, DocumentNotFoundException
	{
		// Log entries go first. If there are none, this throws DocumentNotFoundException and the
		// offline record is kept.
		deleteDocumentLog(documentId, new int[0]);
		try
		{
			PreparedStatement prepared = getJDBConnection().prepareStatement("delete from "+getDatabasePrefix()+"MXCSOFFLINEDOCUMENTS "+
			  " where OFDLOCALIDENT = ? ");
			try
			{
				prepared.setLong(1, documentId);
				int result = prepared.executeUpdate();
				if (result <= 0)
				{
					throw new DocumentNotFoundException("Document with ID "+documentId+" was not found.");
				}
			}
			finally
			{
				prepared.close();
			}
		}
		catch (SQLException except)
		{
			handleSQLExceptionCarefully(except);
		}
	}

	/** Stores the given document print process information and marks it as print in scope of offline synchronization.
	  *
	  * @param documentContent printed content of document (NOT null).
	  *
	  * @param contextContent printed context content of document (NOT null).
	  *
	  * @param guid optional user's identifier (can be NULL).
	  *
	  * @param timeStamp the date of the operation.
	  *
	  * @return id of the created print record.
	  *
	  * @exception SeriousStorageException if anything unexpected occurs.
	  * @exception NotAllowedException if this method is not allowed for given user.
	  */
	@Override
	@SuppressWarnings("RedundantThrows")
	public long writeOfflinePrint(PrintedDocumentContent documentContent, PrintedDocumentContent contextContent,
                                  String guid, Date timeStamp)
		throws NotAllowedException, SeriousStorageException
	{
		long printId = -1;

		boolean commit = false;
		try
		{
			// Both print contents and the log entry are written in one transaction, committed only
			// if all three succeed.
			startTransaction(TransactionIsolationLevel.COMMITTED_READ);
			printId = getNewUniqueResourceId();

			storeOfflinePrint(printId,documentContent);
			storeOfflinePrint(printId,contextContent);
			// The log entry is filed under the print ID, and deleteOfflinePrint removes it by the
			// same ID.
			writeDocumentLog(printId,DocumentLogEntry.OperationType.DOCUMENT_PRINTED,  guid,timeStamp);
			commit = true;
		}
		catch (IOException except)
		{
			throw new SqlExecutionException("Document print writting failed.",except);
		}
		catch (SQLException except)
		{
			handleSQLExceptionCarefully(except);
		}
		finally
		{
			closeTransaction(commit);
		}

		return printId;
	}

	/** Removes print data from offline synchronization tables. */
	@Override
	@SuppressWarnings({"RedundantThrows"})
	public void deleteOfflinePrint(long printId)
		throws DocumentNotFoundException, NotAllowedException, SeriousStorageException
	{
		// Blobs go first, then the log entries filed under the print ID.
		deleteOfflinePrintData(printId);
		deleteDocumentLog(printId, new int[0]);
	}

	/** Performs just the deletion of print data from offline synchronization tables. */
	@SuppressWarnings({"RedundantThrows"})
	protected void deleteOfflinePrintData(long printId)
		throws DocumentNotFoundException, NotAllowedException, SeriousStorageException
	{
		try
		{
			StringBuilder sql = new StringBuilder();
			sql.append("delete from ");
			sql.append(getDatabasePrefix());
			sql.append("MXCSOFFLINEPRINTBLOBS ");
			sql.append("  where PBLBIDENT = ? ");

			PreparedStatement prepared = getJDBConnection().prepareStatement(sql.toString());
			try
			{
				prepared.setLong(1, printId);
				int result = prepared.executeUpdate();
				if (result <= 0)
				{
					throw new DocumentNotFoundException("Document offline print with ID "+printId+" was not found.");
				}
			}
			finally
			{
				prepared.close();
			}
		}
		catch (SQLException except)
		{
			handleSQLExceptionCarefully(except);
		}
	}

	protected void storeOfflinePrint(long printId, PrintedDocumentContent content)
		throws IOException, SQLException, SeriousStorageException
	{
		String documentName = content.getDocumentName();
		String description = content.getDescription();
		String destination = content.getDestination();
		DocumentContentType type = content.getType();
		InputStream input;
		try
		{
			input = content.getCompressedDataStream();
		}
		catch(Content.ContentCompressionException e)
		{
			throw e.unwind();
		}
		try
		{
			storeOfflinePrintDBSpecific(printId,destination,documentName,description,type.getTypeValue(), Compression.ZIP,input);
		}
		finally
		{
			// The compressed stream is closed even when the database write fails.
			if(input != null)
			{
				input.close();
			}
		}
	}

	/** Saves one property value descriptor by passing it as a single element list to
	 * storeDocumentPropertyValueDescriptors.
	 *
	 * @see #storeDocumentPropertyValueDescriptors
	 * @see #getDocumentPropertyValueDescriptors
	 *
	 * @param name property name
	 * @param value property value
	 * @param description property value description. If it is empty or null the descriptor is ignored
	 * @param locale property value locale.
	 *
	 * @throws SeriousStorageException Save/read/other operation failed
	 */
	@Override
	public void storeDocumentPropertyValueDescriptor(String name, String value, String description,
                                                     Locale locale)
		throws SeriousStorageException
	{
		PropertyDescriptor descriptor = new PropertyDescriptor(value, description, locale);
		List<PropertyDescriptor> list = new ArrayList<>(1);
		list.add(descriptor);
		// This goes through the list version so that a single value gets the same filtering and
		// duplicate handling.
		storeDocumentPropertyValueDescriptors(name, locale, list);
	}

	/** Saves some property value descriptors.
	 * Descriptors without description are ignored.
	 * The length of the passed array may be zero.
	 * If the given descriptions contain no entries or equal the saved ones no action is performed.
	 *
	 * @see #storeDocumentPropertyValueDescriptors
	 * @see #getDocumentPropertyValueDescriptors
	 *
	 * @param name property name
	 * @param descriptors array of propertyDesriptor instances.
	 * @param locale property value locale.
	 *
	 * @throws SeriousStorageException save/read/other operation failed
	 */
	@Override
	public void storeDocumentPropertyValueDescriptors(String name, Locale locale,
                                                      DocumentDatabase.PropertyDescriptor[] descriptors)
		throws SeriousStorageException
	{
		storeDocumentPropertyValueDescriptors(name, locale, Arrays.asList(descriptors));
	}

	/** Saves some property value descriptors.
	 * Descriptors without description are ignored.
	 * The length of the passed list may be zero.
	 * If the given descriptions contain no entries or equal the saved ones no action is performed.
	 *
	 * @see #storeDocumentPropertyValueDescriptors
	 * @see #getDocumentPropertyValueDescriptors
	 *
	 * @param name property name
	 * @param descriptors list of propertyDesriptor instances.
	 * @param locale property value locale.
	 *
	 * @throws SeriousStorageException save/read/other operation failed
	 */
	@Override
	@SuppressWarnings("Duplicates")
	public void storeDocumentPropertyValueDescriptors(String name, Locale locale,
                                                      List<PropertyDescriptor> descriptors)
		  throws SeriousStorageException
	  {
		// Stored descriptors without a description are left out of the comparison, because
		// descriptors without one are never written below.
		Iterator<PropertyDescriptor> previous = getDocumentPropertyValueDescriptors(name, locale, false);
		HashSet<PropertyDescriptor> previousValues = new HashSet<>();
		while(previous.hasNext())
		{
			PropertyDescriptor propertyDescriptor = previous.next();
			if(propertyDescriptor.hasDescription())
			{
				previousValues.add(propertyDescriptor);
			}
		}
		HashSet<PropertyDescriptor> currentValues = new LinkedHashSet<>();
		HashSet<String> duplicates = new HashSet<>();
		// For each property value the first descriptor wins. A later descriptor with the same
		// value is still kept when it exactly equals a stored descriptor. Descriptors without a
		// description are dropped.
		for(PropertyDescriptor propertyDescriptor : descriptors)
		{
			if(duplicates.contains(propertyDescriptor.getPropertyValue()) &&
			  !previousValues.contains(propertyDescriptor))
			{
				continue;
			}

			duplicates.add(propertyDescriptor.getPropertyValue());
			if(propertyDescriptor.hasDescription())
			{
				currentValues.add(propertyDescriptor);
			}
		}
		// There is nothing to do when the filtered set equals what is stored, or when it holds
		// nothing to write.
		if(previousValues.equals(currentValues) || currentValues.isEmpty())
		{
			return;
		}

		descriptors = new ArrayList<>();
		  descriptors.addAll(currentValues);
		  descriptors.removeAll(previousValues); // Eliminate already existing

		  if(descriptors.isEmpty())
		  {
				 return;
		  }

		  try
		  {
				String propertyName = PropertyListFilter.normalizePropertyKey(name);
				String localeID = getLocaleID(locale);
				String prefix = getDatabasePrefix();

				startTransaction(TransactionIsolationLevel.COMMITTED_READ);

				// Update all possible
				List<PropertyDescriptor> missingDesc = new ArrayList<>();
				try
				{
					 for(PropertyDescriptor desc : descriptors)
					 {
						  PreparedStatement update = getJDBConnection().prepareStatement("update "+prefix+
							 "MXCSDOCUMENTPROPDESCRIPTORS "+
							 "set DCPPDSDESCRIPTION = ? "+
							 " where DCPPDSNAME = ? and DCPPDSLOCALE = ? and "+
							 " DCPPDSVALUE = ?");
						  try
						  {
								update.setString(2, propertyName);
								update.setString(3, localeID);

								String propertyValue = desc.getPropertyValue();
								// An empty value is stored as a single space. The insert below
								// makes the same substitution, so update and insert address the
								// same row.
								update.setString(4, isEmpty(propertyValue) ? " " : propertyValue);

								setStringParameter(update, 1, desc.getValueDescription());

								int changed = update.executeUpdate();
								// A zero count means there is no row for this value yet. It is
								// queued for insert only if it carries a description.
								if(changed == 0 && !StringUtilities.isEmpty(desc.getValueDescription()))
								{
									 missingDesc.add(desc);
								}
						  }
						  finally
						  {
								update.close();
						  }
					 }
				}
				finally
				{
					 // The update transaction is committed before the inserts run, so the inserts
					 // happen outside it.
					 commitTransaction();
				}

				// Those values, which were not updated - insert
				if(!missingDesc.isEmpty())
				{
					 PreparedStatement insert = getJDBConnection().prepareStatement("insert into "+prefix+
						"MXCSDOCUMENTPROPDESCRIPTORS"+
						"(DCPPDSNAME, DCPPDSLOCALE, DCPPDSVALUE, DCPPDSDESCRIPTION) "+
						"values (?, ?, ?, ?)");
					 try
					 {
						  // The tab-joined key of name, locale and value is used only to skip
						  // duplicates within this call.
						  String key = propertyName + "\t" + localeID;
						  insert.setString(1, propertyName);
						  insert.setString(2, localeID);

						  HashSet<String> inserted = new HashSet<>();
						  for(PropertyDescriptor desc : missingDesc)
						  {
								String propertyValue = desc.getPropertyValue();
								if(isEmpty(propertyValue))
								{
									 propertyValue = " ";
								}
								String keyValue = key + "\t" + propertyValue;
								if(!inserted.contains(keyValue))
								{
									 inserted.add(keyValue);
									 insert.setString(3, propertyValue);
									 setStringParameter(insert, 4, desc.getValueDescription());

									 try
									 {
										  insert.executeUpdate();
									 }
									 catch(SQLException e)
									 { // Ignore record exists exceptions.
										  if(isRecordAlreadyExistsException(e))
										  {
												// Another writer may have inserted the same row
												// since the update ran. That case is logged and
												// skipped.
												Debug.message("Record already exists reported by database. Ignoring. '" +
												  propertyName + "','" + localeID + "','" + propertyValue + "' '", 3);
										  }
										  else
										  {
												handleSeriousSQLException(e);
										  }
									 }
								}
								else
								{
									 Debug.message("Found a duplicate value when updating property value descriptions " +
										keyValue, 3);
								}
						  }
					 }
					 finally
					 {
						  insert.close();
					 }
				}
		  }
		  catch(SQLException except)
		  {
				handleSeriousSQLException(except);
		  }
	 }

    @Override
	public long[] createFolderPath(FolderName folder, FolderRightsProvider rightsProvider,
      boolean errorIfExists)
		throws SeriousStorageException, NotAllowedException
	{
		// Walks the path from the top, starting with parent -1, reusing existing folders and
		// creating missing ones. result[i] receives the ID for path element i.
		String [] subFolders = folder.getPathElements();
		long iParent = -1;
		long iFldr;
		long[] result = new long[subFolders.length];
		boolean created = false;

		for(int i = 0; i < subFolders.length; ++i)
		{
			try
			{
				iFldr = getFolderId(iParent,subFolders[i]);
			}
			catch(FolderNotFoundException e)
			{
				try
				{
					DocumentFolderInfo folderInfo = createFolder(iParent,subFolders[i], 0, "",
					  rightsProvider == null ? null : rightsProvider.getFolderRights(iParent));
					created = true;
					iFldr = folderInfo.getFolderId();
					if (folder.isSystemFolder())
					{
						// For system folders, the parent's version is raised after each creation.
						increaseFolderVersion(iParent);
					}
				}
				catch(RecordAlreadyExistsException ex)
				{
					try
					{
						iFldr = getFolderId(iParent,subFolders[i]);
						created = true; // folder created somewhere else
					}
					catch(FolderNotFoundException e1)
					{
						throw new NotAllowedException("Folder already exists, folder "+folder,ex);
					}
				}
			}
			result[i] = iFldr;
			iParent = iFldr;
		}
		// errorIfExists fails only when no element at all had to be created.
		if (errorIfExists && ! created)
		{
			throw new NotAllowedException("Folder already exists, folder "+folder);
		}
		return result;
	}

	// max over no rows yields one row holding SQL NULL, which getLong reads as 0. The first
	// printout of a document therefore gets sequence 1, and stored sequences 1 to 3 give 4.
	private long getNextPrintoutInfoSequence(long documentId)
		throws SeriousStorageException
	{
		try
		{
			String query = "select max(PIFSequence) from "+getDatabasePrefix()+"MXCSDOCPRINTINFO INFO " +
			  "where (Info.PIFDocIdent = ?)";
			try(PreparedStatement prepared = getJDBConnection().prepareStatement(query))
			{
				prepared.setLong(1,documentId);
				try(ResultSet resultSet = prepared.executeQuery())
				{
					if(resultSet.next())
					{
						long sequence = resultSet.getLong(1);
						return (sequence + 1L);
					}
				}
			}
		}
		catch(SQLException except)
		{
			handleSeriousSQLException(except);
		}
		// This is reached only when the SQL error handler returned without throwing.
		return 0;
	}

	/** Stores printout information into the storage.
	* Storage implementation allocates sequence information. That sequence can be stored into the
	* 'PrintoutInfo' to be displayed by the caller.
	*
	* @param info Information about print-out-job to store
	* @throws SeriousStorageException if anything unexpected occurs.
	* @see #writePrintoutInfo(long,PrintoutInfo)
	*/
	@Override
    public void writePrintoutInfo(PrintoutInfo info)
		throws SeriousStorageException
	{
		writePrintoutInfo(info.getDocumentId(), info);
	}

	/** Stores printout information into the storage
	 *
	 * @param documentId document ID the information is stored for
	 * @param info Information about print-out-job to store
	 * @throws SeriousStorageException if anything unexpected occurs.
	 */
	@Override
	public void writePrintoutInfo(long documentId, PrintoutInfo info)
	  throws SeriousStorageException
	{
		// The main record is committed in its own transaction before the key rows are written. A
		// failure below therefore leaves the main record without keys.
		long sequence = writePrintoutInfoMainRecord(documentId, info);

		int cnt = info.count();
		String query = "insert into " + getDatabasePrefix()+"MXCSDOCPRINTINFOKEYS(PIKDocIdent, PIKPIFSequence, " +
				"PIKSequence, PIKKey, PIKValue)values(?,?,?,?,?)";
		startTransaction(TransactionIsolationLevel.COMMITTED_READ);
		boolean commit = false;
		try
		{
			try(PreparedStatement prepared = getJDBConnection().prepareStatement(query))
			{
				for(int i = 0; i < cnt; i++)
				{
					PrintoutInfo.KeyValue v = info.get(i);
					prepared.setLong(1, documentId);
					prepared.setLong(2, sequence);
					// Key rows are numbered 0 to count-1 under the main record's sequence.
					prepared.setLong(3, i);
					prepared.setString(4, v.getKey());
					prepared.setString(5, v.getValue());
					prepared.executeUpdate();
				}
			}
			commit = true;
		}
		catch(SQLException e)
		{
			handleSeriousSQLException(e);
		}
		finally
		{
			closeTransaction(commit);
		}
	}

	@SuppressFBWarnings("SECPR")
	private long writePrintoutInfoMainRecord(long documentId, PrintoutInfo info)
		throws SeriousStorageException
	{
		String query = "insert into "+getDatabasePrefix()+"MXCSDOCPRINTINFO(PIFDocIdent, PIFSequence, " +
			"PIFDestination, PIFUserGUID, PIFTimestamp)values(?,?,?,?,?)";
		// Reading max+1 and then inserting is not atomic, so a concurrent writer can take the same
		// sequence. The duplicate key is then caught, and the loop repeats with a fresh sequence
		// after a random pause of 0 to 299 ms. Each attempt runs in its own transaction. Any other
		// error goes to handleSeriousSQLException.
		while(true)
		{
			startTransaction(TransactionIsolationLevel.COMMITTED_READ);

			// Get sequence
			long sequence = getNextPrintoutInfoSequence(documentId);

			try
			{
				try(PreparedStatement prepared = getJDBConnection().prepareStatement(query))
				{
					prepared.setLong(1, documentId);
					prepared.setLong(2, sequence);
					prepared.setString(3, info.getDestination());
					prepared.setString(4, info.getUserGuid());
					setDateParameter(prepared, 5, info.getTimestamp());
					prepared.executeUpdate();
				}
				closeTransaction(true);
				// The sequence is written back into info only after the commit.
				info.setSequence(sequence);
				return sequence;
			}
			catch(SQLException except)
			{
				closeTransaction(false);
				if(isRecordAlreadyExistsException(except) || checkDeadlockException(except))
				{
					double rnd = Math.random();
					try
					{
						Thread.sleep((long)(300 * rnd));
					}
					catch(InterruptedException e)
					{
						// Just interrupted
					}
				}
				else
				{
					handleSeriousSQLException(except);
				}
			}
		}
	}

	@Override
	public int updateEraserNextScheduleDate(String name, Date nextScheduleDate)
		throws SeriousStorageException
	{
		startTransaction(TransactionIsolationLevel.COMMITTED_READ);

		boolean commit = false;
		// Every eraser method upper-cases the name, so names differing only in case address the
		// same eraser.
		name = name.toUpperCase();
		try
		{
			long eraserId;
      EraserInfo eraserInfo = getEraserByName(name);
      // For an unknown eraser nothing changes, 0 is returned, and the transaction is closed
      // without commit.
      if(eraserInfo == null)
      {
        return 0;
      }
      eraserId = eraserInfo.getId();

      PreparedStatement prepared = getJDBConnection().prepareStatement(
			 "update " + getDatabasePrefix()+"MXCSERASER " +
			   "  set ERSCHEDULEDATE = ? " +
			   "where ERIDENT = ? ");
			try
			{
				setDateParameter(prepared, 1, nextScheduleDate);
				prepared.setLong(2, eraserId);
				int res = prepared.executeUpdate();
				commit = true;
				return res;
			}
			finally
			{
				prepared.close();
		   }
		}
		catch(SQLException e)
		{
			handleSeriousSQLException(e);
		}
		finally
		{
			closeTransaction(commit);
		}

		return 0;
	}

	@Override
	public int insertNewEraser(String name)
		throws SeriousStorageException
	{
		startTransaction(TransactionIsolationLevel.COMMITTED_READ);

		boolean commit = false;
		name = name.toUpperCase();
		try
		{
			// ERASER_STATE_WAITING is placed into the SQL text as a literal, so every new eraser
			// starts in that state.
			PreparedStatement prepared = getJDBConnection().prepareStatement(
			 "insert into " + getDatabasePrefix()+"MXCSERASER" +
			   "(ERIDENT, ERNAME, ERSTATE) " +
			   "values(?, ?, "+ERASER_STATE_WAITING+")");
			try
			{
				prepared.setLong(1, generateNewEraserId());
				prepared.setString(2, name);
				int res = prepared.executeUpdate();
				commit = true;
				return res;
			}
			finally
			{
				prepared.close();
		   }
		}
		catch(SQLException e)
		{
			// An existing name is not an error here; the method then returns 0.
			if(!isRecordAlreadyExistsException(e))
			{
				handleSeriousSQLException(e);
			}
		}
		finally
		{
			closeTransaction(commit);
		}

		return 0;
	}

	@Override
	public int updateEraserState(String name, int eraserState)
		throws SeriousStorageException
	{
		startTransaction(TransactionIsolationLevel.COMMITTED_READ);

		boolean commit = false;
		name = name.toUpperCase();
		try
		{
			EraserInfo eraserInfo = getEraserByName(name);
			if(eraserInfo == null)
			{
				return 0;
			}
			PreparedStatement prepared = getJDBConnection().prepareStatement(
			 "update " + getDatabasePrefix()+"MXCSERASER " +
			   "  set ERSTATE = ? " +
			   "where ERIDENT = ? and ERSTATE <> ?");
			try
			{
				prepared.setInt(1, eraserState);
				prepared.setLong(2, eraserInfo.getId());
				prepared.setInt(3, eraserState);
				int res = prepared.executeUpdate();
				commit = true;
				return res;
			}
			finally
			{
				prepared.close();
		   }
		}
		catch(SQLException e)
		{
			handleSeriousSQLException(e);
		}
		finally
		{
			closeTransaction(commit);
		}

		return 0;
	}

	@Override
	public int updateEraserAliveTimestamp(String name, Date aliveTimestamp)
		throws SeriousStorageException
	{
		startTransaction(TransactionIsolationLevel.COMMITTED_READ);

		boolean commit = false;
		name = name.toUpperCase();
		try
		{
			EraserInfo eraserInfo = getEraserByName(name);
			if(eraserInfo == null)
			{
				return 0;
			}
			PreparedStatement prepared = getJDBConnection().prepareStatement(
			 "update " + getDatabasePrefix()+"MXCSERASER " +
			   "  set ERALIVETIMESTAMP = ? " +
			   "where ERIDENT = ? ");
			try
			{
				setDateParameter(prepared, 1, aliveTimestamp);
				prepared.setLong(2, eraserInfo.getId());
				int res = prepared.executeUpdate();
				commit = true;
				return res;
			}
			finally
			{
				prepared.close();
		   }
		}
		catch(SQLException e)
		{
			handleSeriousSQLException(e);
		}
		finally
		{
			closeTransaction(commit);
		}

		return 0;
	}

	@Override
	public int removeEraser(long eraserId)
		throws SeriousStorageException
	{
		startTransaction(TransactionIsolationLevel.COMMITTED_READ);

		boolean commit = false;
		try
		{
			PreparedStatement prepared = getJDBConnection().prepareStatement(
			 "delete from " + getDatabasePrefix()+"MXCSERASER " +
			   "where ERIDENT = ?");
			try
			{
				prepared.setLong(1, eraserId);
				int res = prepared.executeUpdate();
				commit = true;
				return res;
			}
			finally
			{
				prepared.close();
		   }
		}
		catch(SQLException e)
		{
			handleSeriousSQLException(e);
		}
		finally
		{
			closeTransaction(commit);
		}

		return 0;
	}

    @Override
	public void writeDocumentTitleTranslation(long documentId, Locale language, String title,
      String description)
		throws SeriousStorageException
	{
		writeDocumentTitleTranslation(documentId, getLocaleID(language), title, description);
	}

	@Override
	public void writeDocumentTitleTranslation(long documentId, String localeID, String title,
      String description)
		throws SeriousStorageException
	{
		startTransaction(TransactionIsolationLevel.COMMITTED_READ);

		boolean commit = false;
		try
		{
			Connection conn = getJDBConnection();
			// Delete and insert are committed together. Passing null for both title and
			// description removes the translation.
			try(PreparedStatement deleteStmt = mStatementFactory.setupDeleteI18N(conn,
			  getDatabasePrefix(), documentId, localeID))
			{
				deleteStmt.executeUpdate();
			}

			// Insert new translation if any
			if((title != null) || (description != null))
			{
				try(PreparedStatement insertStmt = mStatementFactory.setupInsertI18N(conn,
				  getDatabasePrefix(), documentId, localeID, title, description))
				{
					insertStmt.executeUpdate();
				}
			}
			commit = true;
		}
		catch(SQLException e)
		{
			handleSeriousSQLException(e);
		}
		finally
		{
			closeTransaction(commit);
		}
	}

	/**
	 * Updates synchronization state to acknowledge job is done. The state is stored in the database
	 *
	 * @param id Unique id of the synchronization id
	 * @param state New state
	 * @param resultData Optional result data to preserve
	 *
	 * @return Optional text id for the record
	 * @throws StorageException In case of general errors
	 */
	@Override
	public String setSynchronizationState(String id, String state, String resultData)
		throws StorageException
	{
		String sql;
		if(id == null)
		{
			sql = "insert into " + getDatabasePrefix() + "MXCS_SYNCHRONIZATION_STATE (STATE" +
			  (resultData != null ? ", RESULT_DATA) values (?, ?)" : ") values (?)");
		}
		else
		{
			// With resultData the parameters are STATE=1, RESULT_DATA=2, ID=3; without it they are
			// STATE=1, ID=2.
			sql = "update " + getDatabasePrefix() + "MXCS_SYNCHRONIZATION_STATE set STATE = ?" +
			  (resultData != null ? ", RESULT_DATA = ? ":" ") +
			  "where ID = ?";
		}

		boolean commit = false;
		startTransaction(TransactionIsolationLevel.COMMITTED_READ);
		try
		{
			try(PreparedStatement pstmt = getJDBConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS))
			{
				pstmt.setString(1, state);
				if(id != null)
				{
					// The id must be a decimal integer; anything else throws
					// NumberFormatException.
					pstmt.setInt(resultData != null ? 3 : 2, Integer.parseInt(id));
				}
				if(resultData != null)
				{
					pstmt.setString(2, resultData);
				}
				int affectedRows = pstmt.executeUpdate();
				if(affectedRows <= 0)
				{
					throw new StorageException("No rows affected");
				}
				// A new record's id comes from the generated key. If the driver returns none, null
				// is returned.
				if(id == null)
				{
					try(ResultSet generatedKeys = pstmt.getGeneratedKeys())
					{
						if(generatedKeys.next())
						{
							id = generatedKeys.getString(1);
						}
					}
				}
			}
			commit = true;
		}
		catch(SQLException e)
		{
			handleSQLExceptionCarefully(e);
		}
		finally
		{
			closeTransaction(commit);
		}

		return id;
	}

	/**
	 * Updates synchronization state to acknowledge job is done. The state is stored in the database
	 *
	 * @param id Unique id of the synchronization id
	 * @param state New state
	 * @return Optional text id for the record
	 * @throws StorageException In case of general errors
	 */
	@Override
	public String setSynchronizationState(String id, String state)
		throws StorageException
	{
		return setSynchronizationState(id, state, null);
	}

	/**
	 * Returns stored synchronization state data
	 *
	 * @param id Identify of the state
	 *
	 * @return Identified synchronization state data
	 * @throws SeriousStorageException In case of general errors
	 * @throws NotAllowedException In case of access denied
	 * @throws NotFoundException If no state with the given id exists
	 */
	@Override
	public SynchronizationState getSynchronizationState(String id)
		throws SeriousStorageException, NotAllowedException, NotFoundException
	{
		String sql = "select ID, STATE, RESULT_DATA from " + getDatabasePrefix() +
		  "MXCS_SYNCHRONIZATION_STATE where ID = ?";
		try
		{
			try(PreparedStatement pstmt = getJDBConnection().prepareStatement(sql))
			{
				pstmt.setInt(1, Integer.parseInt(id));
				try(ResultSet rs = pstmt.executeQuery())
				{
					if(rs.next())
					{
						return new SynchronizationState(rs.getString(1), rs.getString(2), rs.getString(3));
					}
				}
			}
		}
		catch(SQLException e)
		{
			handleSQLExceptionCarefully(e);
		}
		// This is also reached when the SQL error handler returns without throwing.
		throw new NotFoundException("Synchronization state with id " + id + " not found");
	}

	/**
	 * Deletes stored synchronization state.
	 *
	 * @param id Identifies synchronization state to delete
	 * @throws StorageException In case of general errors
	 */
	@Override
	public void deleteSynchronizationState(String id)
		throws StorageException
	{
		String sql = "delete from " + getDatabasePrefix() + "MXCS_SYNCHRONIZATION_STATE where ID = ?";
		boolean commit = false;
		startTransaction(TransactionIsolationLevel.COMMITTED_READ);
		try
		{
			try(PreparedStatement pstmt = getJDBConnection().prepareStatement(sql))
			{
				pstmt.setInt(1, Integer.parseInt(id));
				int affectedRows = pstmt.executeUpdate();
				if(affectedRows <= 0)
				{
					throw new StorageException("No rows affected");
				}
			}
			commit = true;
		}
		catch(SQLException e)
		{
			handleSQLExceptionCarefully(e);
		}
		finally
		{
			closeTransaction(commit);
		}
	}

	// ---------------------------------------------------------------------------------------------

	/** Creates a table from values of the iterator and returns its name so that the caller can
	  * use it in a larger statement. The table is created with the statement returned by
	  * getTemporaryTableCreateStatement and then filled with the values by fillTemporaryTable.
	  *
	  * Temporary tables need to be disposed of if they are no longer needed.
	  *
	  * @param values document IDs for which to create the temporary table
	  *
	  * @return name of created and filled table or null
	  * @throws SeriousStorageException table creation failed
	  * @see #getTemporaryTableCreateStatement(String)
	  * @see #fillTemporaryTable(String, Iterator)
	  * @see #disposeTemporaryTable(String)
	  */
	protected String prepareTemporaryTable(Iterator<Long> values)
		throws SeriousStorageException
	{
		// The table name is taken before the table is filled from the same iterator.
		String tableName = getTemporaryTableName(values);
		String sql;
		try
		{
			sql = getTemporaryTableCreateStatement(tableName);
			executeSQLCommand(sql);
			this.fillTemporaryTable(tableName, values);
			return tableName;
		}
		catch (SQLException except)
		{
			handleSeriousSQLException(except);
			return null;
		}
	}

	protected void executeSQLCommand(String command)
		throws  SeriousStorageException
	{
		// A null command does nothing instead of failing.
		if (command == null)
		{
			return;
		}
		try (PreparedStatement prepared = getJDBConnection().prepareStatement(command))
        {
            prepared.execute();
        }
		catch (SQLException except)
		{
			handleSeriousSQLException(except);
		}
	}

	protected abstract String getTemporaryTableName(Iterator<Long> values);

	/** Returns the create statement for a temporary table.
	  * The table should consist of a single field of type long and be named VALUE.
	  * Each database may have its own sql dialect.
	  *
	  * @see #prepareTemporaryTable(Iterator)
	  *
	  * @param tableName how to name the table
	  *
	  * @return SQL statement for a temporary table creation
	  */
	protected abstract String getTemporaryTableCreateStatement(String tableName);

	/** Drops the temporary table.
	  */
	protected abstract void disposeTemporaryTable(String tableName)
		throws  SeriousStorageException, SQLException;

	/** Fills the temporary table with values.
	  * Values are stored in the VALUE field.
	  */
	protected abstract void fillTemporaryTable(String tableName, Iterator<Long> values)
		throws SeriousStorageException, SQLException;

	/** Stores the given key values into the temporary table, using multi-row inserts of
	  * up to MULTI_INSERT_CHUNK_LIMIT rows. */
	protected void fillTemporaryTableMultiRow(String tableName, Iterator<Long> values)
		throws SeriousStorageException, SQLException
	{
		AssembledQuery query = new AssembledQuery();
		// Each round sends up to MULTI_INSERT_CHUNK_LIMIT rows in one statement. Example: 300
		// values give statements of 128, 128 and 44 rows. An empty iterator sends nothing.
		while(values.hasNext())
		{
			query.clear();
			query.addQueryPart("insert into ");
			query.addQueryPart(tableName);
			query.addQueryPart("(VALUE) values ");
			for(int index = 0; index < MULTI_INSERT_CHUNK_LIMIT && values.hasNext(); index++)
			{
				if(index > 0)
				{
					query.addQueryPart(",");
				}
				query.addQueryPart("(?)", values.next());
			}
			try(PreparedStatement prepared = query.getPreparedStatement(getJDBConnection()))
            {
                prepared.execute();
            }
		}
	}

	protected String selectOldResourceVersionsSQL()
	{
		// Rows are grouped by resource, newest change first within each group;
		// deleteOldResourceVersions relies on this order.
		return "select r.resident,v.rsvrversion,r.resactiveversion from " + getDatabasePrefix() +
		  "mxcsresource r join " + getDatabasePrefix() +
		  "mxcsresourceversions v on (r.resident = v.rsvrident) " +
		  "where rsvrchangeddate < ? " +
		  "order by r.resident, v.rsvrchangeddate desc";
	}

	@Override
	public void deleteOldResourceVersions(int olderThenDays)
		throws NotAllowedException, SeriousStorageException
	{
		// The cut-off is the server time minus olderThenDays days, and only versions changed
		// before it are read. Example: 30 selects versions older than 30 days.
		Calendar cal = Calendar.getInstance();
		cal.setTime(getServerTime());
		cal.add(Calendar.DAY_OF_MONTH, - olderThenDays);

		PreparedStatement preparedVersions = null;
		ResultSet resultSetVersions;
		long id, version, activeVersion;
		int numOfVersionsDeleted = 0;

		try
		{
			preparedVersions = getJDBConnection().prepareStatement(selectOldResourceVersionsSQL());
			CommonDatabase.setDateParameter(preparedVersions, 1, cal.getTime());
			resultSetVersions = preparedVersions.executeQuery();

			List<Long> idsToDelete = new ArrayList<>();
			while(resultSetVersions != null && resultSetVersions.next())
			{
				id = resultSetVersions.getLong(1);

				// Keep the newest of the old versions of each resource
				if(!idsToDelete.contains(id))
				{
					// The list records resources whose first row has already been seen; that first
					// row is the one kept.
					idsToDelete.add(id);
					continue;
				}

				activeVersion = resultSetVersions.getLong(3);
				version = resultSetVersions.getLong(2);
				// The active version is never deleted, however old it is. Example: old versions 5,
				// 4 and 3 with 4 active keep 5 and 4 and delete 3.
				if(activeVersion != version)
				{
					// Each deletion runs in its own transaction. A failure is logged, and the loop
					// continues with the next row.
					startTransaction(TransactionIsolationLevel.COMMITTED_READ);
					try
					{
						// Null rights skip the permission check in deleteVersions.
						deleteDocumentVersion(id, version, null);
						numOfVersionsDeleted++;
					}
					catch(Exception e)
					{
						Debug.reportException(e.getMessage(), e);
					}
					finally
					{
						commitTransaction();
					}
				}
			}

			if(resultSetVersions != null)
			{
				log(4, String.format("Deleted %d non-active resource versions older than %s.",
				  numOfVersionsDeleted, new SimpleDateFormat().format(cal.getTime())));
			}
		}
		catch(SQLException e)
		{
			handleSQLExceptionCarefully(e);
		}
		finally
		{
			try
			{
				if(preparedVersions != null)
				{
					preparedVersions.close();
				}
			}
			catch(SQLException e)
			{
				handleSQLExceptionCarefully(e);
			}
		}
	}

	// ---------------------------------------------------------------------------------------------

	/** Cache of folder information. */
	private static final class FolderInfoCache extends Cache<Long, DocumentFolderInfo>
	{
		/**
		 * This is a per-instance cache of folder information keyed by folder ID. getFolderInfo and
		 * createFolder fill it, storeFolderVersion replaces entries, and deleteFolder removes them
		 * per folder.
		 */
		FolderInfoCache()
		{
			super(64, 0.75F, 24576L, 1L);
		}
	}
}
