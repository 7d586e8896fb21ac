package de.dorrevia.mtext.docstore.storage;

import de.dorrevia.mtext.docstore.AccessRights;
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
import de.dorrevia.mtext.docstore.model.VirtualTreeListFilter;
import de.dorrevia.mtext.docstore.options.DatabaseOptions;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidDocumentNameException;
import de.dorrevia.mtext.util.MultiProperties;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Storage contract for folders, documents, versions, locks, properties, logs, offline data,
 * erasers and synchronization state. Most operations take the caller's AccessRights and report
 * storage failures as SeriousStorageException. DocumentDatabaseFactory picks the implementation
 * from a database ID.
 */
public interface DocumentDatabase extends Database
{
    /**
     * Resolves a folder ident from a parent ident and one name segment. An unknown folder is
     * reported by FolderNotFoundException, not by a sentinel value.
     */
    long getFolderId( long parentFolderId, String folderName ) throws FolderNotFoundException, SeriousStorageException;
    /**
     * Resolves a full folder path in one call, with the same failure contract as the segment
     * overload above.
     */
    long getFolderId( FolderName folderName ) throws FolderNotFoundException, SeriousStorageException;

    /**
     * Specifies, whether a folder contains documents below it (in the folder or any subfolder).
     * <br>User rights are taken account for subfolders:
     * Only subfolders with read access are checked, folders without read access are ignored.
     * @param folderId - ident of folder to be examined
     * @param accessRights - access rights used for document row read access
     * @return true, if folder or any accessible subfolder contains any documents
     */
    boolean hasFolderDocs( long folderId, AccessRights accessRights ) throws SeriousStorageException;
    /**
     * Ident-based listing; unlike the path overload below, it declares no FolderNotFoundException.
     */
    String [] getDocumentNames( long folderId, AccessRights accessRights ) throws SeriousStorageException;
    /**
     * Path-based variant, which declares FolderNotFoundException for a path that cannot be found.
     */
    String [] getDocumentNames( FolderName folderName, AccessRights accessRights ) throws FolderNotFoundException, SeriousStorageException;

    /**
     * Retrieve all known translations of a property from the database for a given folder.
     * The property is identified by database ID.
     */
    void getHeaderDataTranslations( long folderId, boolean readSubFolders, Collection<HeaderDataTranslation> translations ) throws SeriousStorageException;

    /**
     * Retrieves headers of all documents stored in a folder that have the passed name; if no name is passed the headers
     * of all (matching) documents in the folder are returned.
     * <br>When a name is passed the string must contain a full name, wildcards are not permitted; any path reference
     * of the parameter is ignored (i.e. only the name segment of the string is taken). Name segment must not denote a
     * folder.
     * 
     * @param folderName  the name of the folder to read the documents from
     * @param documentType  type of document to be returned: headers of normal, archived, or all documents
     * @param locale locale used for translations (if any)
     * @param accessRights the rights the passed user has on documents in the folder.
     * @param readSubFolders true, if also subfolders of the passed folder shall be read
     * @return the document headers.
     */
    DocumentHeader [] getDocumentHeaders( FolderName folderName, DocumentType documentType, Locale locale, AccessRights accessRights, boolean readSubFolders )
        throws InvalidDocumentNameException, FolderNotFoundException, SeriousStorageException;

    /**
     * Ident-based form of the method above with the same filters; it declares no
     * FolderNotFoundException.
     */
    DocumentHeader[] getDocumentHeaders( long folderId, DocumentType documentType, Locale locale, AccessRights accessRights, boolean readSubFolders )
        throws InvalidDocumentNameException, SeriousStorageException;

    /**
     * Returns all header data for all documents matching the passed constraints and ordered by name.
     * @param folderId - ident of the folder to search for documents into
     * @param documentType - filters document type
     * @param locale - used for translation
     * @param accessRights - specifies rights the user is granted
     * @param listFilter - optional filter for documents; if null, no additional filtering is done
     * @param timeWatcher - the watcher used to check for query timeout
     * @param readSubFolders - true, if subfolders shall also be examined
     * @return the header data
     */
    DocumentHeader [] getDocumentHeaders( long folderId, DocumentType documentType, Locale locale, AccessRights accessRights,
                                          ListFilter listFilter, ExecutionTimeWatcher timeWatcher, boolean readSubFolders )
        throws InvalidDocumentNameException, SeriousStorageException;

    /**
     * Takes several folder idents at once, like the paged getDocumentHeaders, but filters with a
     * VirtualTreeListFilter instead of a ListFilter and has no locale or time watcher.
     */
    String[] getFacetValues( long[] folderIds, boolean readSubFolders, DocumentType documentType,
                              AccessRights accessRights, VirtualTreeListFilter filter, String property,
                              int maxValues ) throws SeriousStorageException;

    /**
     * Returns all header data for all matching documents.
     * @param folderIds - ident of the folders to search for documents into
     * @param readSubFolders - true, if subfolders shall also be examined
     * @param documentType - filters document type
     * @param locale - used for translation
     * @param accessRights - specifies rights the user is granted
     * @param listFilter - optional filter for documents; if null, no additional filtering is done
     * @param timeWatcher - the watcher used to check for query timeout
     * @param startIndex - index of the first document to be returned
     * @param maxCount - maximum number of documents to be returned
     * @param sortMode - sorting of documents: 0:none; 1:by name, older first; 2:by name, newer first; 3: by date, older first; 4: by date, newer first
     * @param withoutTranslations - if true, no property translations will be retrieved
     * @return the header data
     */
    DocumentHeader [] getDocumentHeaders( long[] folderIds, boolean readSubFolders, DocumentType documentType, Locale locale,
                                          AccessRights accessRights, ListFilter listFilter, ExecutionTimeWatcher timeWatcher,
                                          long startIndex, int maxCount, int sortMode, boolean withoutTranslations )
        throws InvalidDocumentNameException, SeriousStorageException;

    /**
     * Returns the number of all matching documents.
     * @param folderIds - ident of the folders to search for documents into
     * @param readSubFolders - true, if subfolders shall also be examined
     * @param documentType - filters document type
     * @param accessRights - specifies rights the user is granted
     * @param listFilter - optional filter for documents; if null, no additional filtering is done
     * @param fullCount - true, if number shall be examined by full document check
     * @return the number of documents
     */
    int getDocumentCount( long[] folderIds, boolean readSubFolders, DocumentType documentType, AccessRights accessRights, ListFilter listFilter, boolean fullCount )
        throws InvalidDocumentNameException, SeriousStorageException;

    /**
     * Returns all subfolders of a folder. Subfolders are folders that are stored in the passed folder,
     * i.e no recursive search for subfolders is done. No doublettes, also hidden subfolders are returned
     * (these are subfolders with names beginning with an underscore ('_')).
     * <br>The folder may have access restrictions. 
     * 
     * @param folderName the pathname of the folder to look for subfolders in 
     * @return the subfolders
     * @throws FolderNotFoundException if the folder is not found or not accessible
     */
    DocumentFolderInfo[] getSubfolders( FolderName folderName ) throws FolderNotFoundException, SeriousStorageException;
    
    /**
     * Ident-based form of the path variant documented above; it declares no
     * FolderNotFoundException.
     */
    DocumentFolderInfo[] getSubfolders( long folderId ) throws SeriousStorageException;

    /**
     * Returns information about a folder.
     */
    DocumentFolderInfo getFolderInfo( long folderId ) throws FolderNotFoundException, SeriousStorageException;

    /**
     * Folder versions are plain longs kept per folder; the path overloads additionally declare
     * FolderNotFoundException.
     */
    long getFolderVersion( FolderName folderName ) throws FolderNotFoundException, SeriousStorageException;
    long getFolderVersion( long folderId ) throws FolderNotFoundException, SeriousStorageException;
    /**
     * Storing a version can be refused with NotAllowedException; the ident overload below does not
     * declare FolderNotFoundException.
     */
    void storeFolderVersion( FolderName folderName, long version ) throws FolderNotFoundException, SeriousStorageException, NotAllowedException;
    void storeFolderVersion( long folderId, long version ) throws SeriousStorageException, NotAllowedException;

    /**
     * Lookup is scoped to the passed folder; a name that is not present there ends in
     * DocumentNotFoundException.
     */
    long getDocumentId( long folderId, DocumentName documentName ) throws DocumentNotFoundException, SeriousStorageException;

    /**
     * Reads only the header; content is read separately through readDocumentContent.
     */
    DocumentHeader readDocumentHeader( long documentId, AccessRights accessRights ) throws DocumentNotFoundException, SeriousStorageException;

    /**
     * Reads a single document version.
     * 
     * @param documentId - ident of the document to read
     * @param versionNumber - version of the document to read
     * @param contentType - content type of the requested version: original resource, internal converted MXML only, MXML and model
     * @param accessRights - specifies user rights for the read operation
     * @return the document version
     * @throws DocumentNotFoundException - if the document is not found
     * @throws ContentNotFoundException - if the requested content is not found
     * @throws SeriousStorageException - on any other error
     */
    DocumentContent readDocumentContent( long documentId, long versionNumber, DocumentContentType contentType,
                                         AccessRights accessRights )
        throws DocumentNotFoundException, ContentNotFoundException, SeriousStorageException;

    /**
     * Writes header, version data, content and preview content in one call, and can be refused
     * with NotAllowedException.
     */
    long writeDocument( long documentId, DocumentHeader header, DocumentVersion version, DocumentUser user,
                        DocumentContent resource, DocumentContent previewResource, boolean activate, AccessRights accessRights )
        throws DocumentNotFoundException, NotAllowedException, SeriousStorageException;

    /**
     * Same as above with an explicit folder ident in front. Both leading parameters are longs, so
     * swapping folderId and documentId compiles without error.
     */
    long writeDocument( long folderId, long documentId, DocumentHeader header, DocumentVersion version, DocumentUser user,
                        DocumentContent resource, DocumentContent previewResource, boolean activate, AccessRights accessRights )
        throws DocumentNotFoundException, NotAllowedException, SeriousStorageException;

    /**
     * Records a print with an explicit date; the overload below takes none. Neither overload
     * declares NotAllowedException.
     */
    void writeDocumentPrinted( final long documentId, final DocumentHeader documentHeader,
                               final DocumentUser documentUser, final Date printDate)
        throws DocumentNotFoundException, SeriousStorageException;

    void writeDocumentPrinted( final long documentId, final DocumentHeader documentHeader,
                               final DocumentUser documentUser )
        throws DocumentNotFoundException, SeriousStorageException;

    /**
     * A refusal under the passed rights is NotAllowedException; an unknown document is
     * DocumentNotFoundException.
     */
    void updateDocumentHeader( DocumentHeader header, DocumentUser user, AccessRights accessRights )
        throws DocumentNotFoundException, NotAllowedException, SeriousStorageException;

    /**
     * Updates only the document description; used when MXML data of a stored document changes.
     */
    void updateDocumentDescription( long documentId, String description, AccessRights accessRights )
        throws DocumentNotFoundException, NotAllowedException, SeriousStorageException;

    /**
     * Besides an unknown document, activation can also fail with VersionNotFoundException for the
     * passed versionNumber.
     */
    void activateDocumentVersion( long documentId, DocumentHeader header, long versionNumber, AccessRights accessRights )
        throws DocumentNotFoundException, VersionNotFoundException, NotAllowedException, SeriousStorageException;

    /**
     * Writes metadata of a document version certain type, in particular: user literals and any other changeable data.
     */
    void writeDocumentVersion( long documentId, DocumentHeader header, DocumentVersion version, AccessRights accessRights )
        throws DocumentNotFoundException, NotAllowedException, SeriousStorageException;

    /**
     * Same result type as readActiveVersionNumber below, but that method also declares
     * SQLException.
     */
    long getActiveDocumentVersionNumber( long documentId, AccessRights accessRights ) throws DocumentNotFoundException, SeriousStorageException;

    /**
     * Creates a new document that contains no versions. Versions can be added with writeDocument().
     * <br>Until at least one version is written the document is in newly-created state.
     * @return document header
     */
    DocumentHeader createDocument( long folderId, DocumentName documentName, DocumentType documentType,
                                   DocumentUser lockingUser, DocumentUser modifyingUser,
                                   DocumentHeader.Versioning initialVersioning,
                                   AccessRights accessRights )
        throws NotAllowedException, SeriousStorageException;

    /**
     * The deleting user is passed separately from the rights. deleteDocumentVersions can also end
     * in this operation.
     */
    void deleteDocument( long documentId, DocumentUser deletingUser, AccessRights accessRights )
        throws DocumentNotFoundException, NotAllowedException, SeriousStorageException;

    /**
     * Deletes versions with versionNumber lesser or equal passed version. If deleted version is active and due
     * to availability of further versions stored in the archive, the document will be deleted
     * (see {@link #deleteDocument(long, DocumentUser, AccessRights)}. 
     * 
     */
    void deleteDocumentVersions( long documentId, DocumentVersion toVersion, AccessRights accessRights )
        throws DocumentNotFoundException, NotAllowedException, SeriousStorageException;

    /**
     * Deletes one version by number, whereas deleteDocumentVersions removes every version up to
     * and including the passed one.
     */
    void deleteDocumentVersion( long documentId, long versionNumber, AccessRights accessRights )
        throws DocumentNotFoundException, NotAllowedException, SeriousStorageException;

    /**
     * The bound is given as a DocumentVersion, as in deleteDocumentVersions.
     */
    void deleteNewDocumentVersions( long documentID, DocumentVersion toVersion, AccessRights accessRights )
        throws DocumentNotFoundException, NotAllowedException, SeriousStorageException;

    /**
     * folderType is a plain int and titleTranslations a single string; the info of the created
     * folder is returned.
     */
    DocumentFolderInfo createFolder( long parentFolderId, String subfolderName, int folderType, String titleTranslations, AccessRights accessRights )
        throws NotAllowedException, SeriousStorageException;

    /**
     * Two-argument form; the overload below adds the deleteFolderWithDocuments flag.
     */
    void deleteFolder( long folderId, AccessRights accessRights )
        throws FolderNotFoundException, NotAllowedException, SeriousStorageException;

    void deleteFolder( long folderId, AccessRights accessRights, boolean deleteFolderWithDocuments )
            throws FolderNotFoundException, NotAllowedException, SeriousStorageException;

    /**
     * Takes only the new name segment; the folder itself is addressed by ident.
     */
    void renameFolder( long folderId, String newFolderName, AccessRights accessRights )
        throws FolderNotFoundException, NotAllowedException, SeriousStorageException;

    /**
     * Tries to acquire or release locking for the document if this is supported.<br>
     * If more than one locks are allowed it assumed that locks for other users are not affected. However, the
     * number of locks allowed is controlled by the caller.
     * 
     * @param documentId the internal ID of the document
     * @param header document header (for document data that is redundant to database data)
     * @param lockingMode locking mode to be set
     * @param lockedByUser locking user 
     * @param lockRequestingUser user requesting locking state
     * @param accessRights rights of the requesting user
     * @return true if all locks could be set or released; false, if at least for one locking request the lock could
     * not have been set (assuming storage supports locking status)
     */
    boolean lockDocument( long documentId, DocumentHeader header, DocumentLockingMode lockingMode, DocumentUser lockedByUser, DocumentUser lockRequestingUser, AccessRights accessRights )
        throws SeriousStorageException;

    /**
     * Unlike lockDocument, this declares DocumentNotFoundException and returns no result.
     */
    void unlockDocument( long documentId, DocumentHeader header, AccessRights accessRights )
        throws DocumentNotFoundException, SeriousStorageException;

    /**
     * Asked per document, without rights and without checked exceptions; the boolean from
     * lockDocument assumes the storage supports locking.
     */
    boolean isLockingSupported( long documentId );

    /**
     * Just forces a locking state onto the database without checking the current state
     * or any locking rules. Used for overriding locking states (i.e. to unlock documents
     * when a database is unlocked by overriding active and inactive locks).
     * Use only if exactly know what you are doing. 
     */
    boolean forceDocumentLockState( long documentId, DocumentHeader header, DocumentLockingMode lockingMode, DocumentUser lockingUser, DocumentUser forcingUser )
            throws SeriousStorageException;

    /**
     * Returns the properties of a document.
     * @param documentId - the internal ID of the document
     * @param accessRights - user rights for the read operation
     * @return the properties
     */
    MultiProperties getProperties( long documentId, AccessRights accessRights ) throws SeriousStorageException;

    /**
     * Replaces the stored properties of the document by the passed ones.
     */
    MultiProperties writeProperties( final long documentID, Properties properties, AccessRights accessRights )
        throws DocumentNotFoundException, NotAllowedException, SeriousStorageException;

    /**
     * Writes the passed properties into the properties of a document.<br>
     * If {@code merge} is true, the current document properties are read, and merged with the passed properties.
     * Otherwise the document properties (if any) are fully replaced with the passed ones. 
     */
    MultiProperties writeProperties( long documentID, Properties properties, AccessRights accessRights, boolean merge )
        throws DocumentNotFoundException, NotAllowedException, SeriousStorageException;

    /**
     * Model preview and keywords are addressed by a document ident plus version number pair.
     */
    void writeModelPreview( final long documentID, final long versionNumber, String previewMXML, AccessRights accessRights )
        throws DocumentNotFoundException, NotAllowedException, SeriousStorageException;

    void writeModelKeywords( final long documentID, final long versionNumber, String[] modelKeywords, AccessRights accessRights )
        throws DocumentNotFoundException, NotAllowedException, SeriousStorageException;

    /**
     * A missing folder tree version is reported by FolderTreeVersionNotFoundException, not by a
     * sentinel value.
     */
    public long getFolderTreeVersion() throws SeriousStorageException, FolderTreeVersionNotFoundException;

    /**
     * A missing preview gives PreviewNotFoundException; the compressed variant below returns
     * DocumentContent for the requested content type.
     */
    String readModelPreview( final long documentId, final long versionNumber, AccessRights accessRights )
        throws DocumentNotFoundException, PreviewNotFoundException, SeriousStorageException;

    DocumentContent readModelPreviewCompressed( final long documentId, final long versionNumber,
                                                DocumentContentType contentType,
                                                AccessRights accessRights )
        throws DocumentNotFoundException, PreviewNotFoundException, SeriousStorageException;

    String[] readModelKeywords( final long documentId, final long versionNumber, AccessRights accessRights )
        throws DocumentNotFoundException, NotAllowedException, SeriousStorageException;

    /**
     * Retrieves all folders that are marked as project folders by a respective property.
     */
    DocumentFolderInfo[] getProjectList() throws SeriousStorageException, FolderNotFoundException;

    /**
     * Reads the versions of a document.
     */
    DocumentVersion[] getDocumentVersions( long documentId, AccessRights accessRights )
            throws SQLException, DocumentNotFoundException, NotAllowedException, SeriousStorageException;

    /**
     * Reads a single version of a document.
     */
    DocumentVersion getDocumentVersion( long documentId, long versionNum, AccessRights accessRights )
            throws SQLException, DocumentNotFoundException, SeriousStorageException, NotAllowedException;

    /**
     * Only reads version number of active document version.
     */
    long readActiveVersionNumber( long documentId, AccessRights accessRights )
            throws SQLException, DocumentNotFoundException, SeriousStorageException;

    /**
     * The operation is stored with the entry and comes back in DocumentLogEntry, whose
     * OperationType.fromInt decodes ints by enum position.
     */
    void writeDocumentLog( long documentId, DocumentLogEntry.OperationType operation, String userGuid, Date timestamp )
            throws SeriousStorageException, NotAllowedException;

    void deleteOfflineDocumentInfo( long ident )
            throws SeriousStorageException, NotAllowedException, DocumentNotFoundException;

    /**
     * The first argument here is a document ident, together with an array of log idents.
     */
    void deleteDocumentLog( long documentIdent, int[] logIdents )
            throws SeriousStorageException, NotAllowedException, DocumentNotFoundException;

    /**
     * The first argument here is a log ident, not a document ident. A call with a single int as
     * second argument resolves to this overload, not to the array one.
     */
    void deleteDocumentLog( long logIdent, int cur_seq )
            throws SeriousStorageException, NotAllowedException, DocumentNotFoundException;

    /**
     * An entry that cannot be found is reported as DocumentNotFoundException.
     */
    DocumentLogEntry getDocumentLogEntry( long logIdent )
            throws SeriousStorageException, DocumentNotFoundException;

    /**
     * The result is an array, so all matching entries are loaded at once.
     */
    DocumentLogEntry[] getDocumentLogSince( long logIdent )
            throws SeriousStorageException, DocumentNotFoundException;

    /**
     * Offline document info is addressed by a plain long ident. This method reads it; the write,
     * update and delete methods change it.
     */
    OfflineDocumentInfo getRemoteDocument( long ident )
            throws SeriousStorageException, DocumentNotFoundException;

    /**
     * Writing takes a version number, while updating below takes only a timestamp and, unlike
     * writing, declares DocumentNotFoundException.
     */
    void writeOfflineDocumentInfo( long ident, long versionNum, Date timestamp )
            throws SeriousStorageException, NotAllowedException;

    void updateOfflineDocumentInfo( long ident, Date timestamp )
            throws SeriousStorageException, NotAllowedException, DocumentNotFoundException;

    /**
     * Both the content and its preview are passed; the user is a plain string here, not a
     * DocumentUser.
     */
    long writeOfflinePrint( PrintedDocumentContent data, PrintedDocumentContent previewData, String user, Date timestamp )
            throws NotAllowedException, SeriousStorageException;

    void deleteOfflinePrint( long ident )
            throws DocumentNotFoundException, NotAllowedException, SeriousStorageException;

    /**
     * Reads offline print content.
     * @param printIdent ident of the print
     * @param contentType type of content to read
     * @param asArchivedResource if passed, the content is returned as Zip archive (here only relevant for MXML content)
     * @return the content
     */
    PrintedDocumentContent readOfflinePrint( long printIdent,
                                             DocumentContentType contentType,
                                             boolean asArchivedResource )
            throws DocumentNotFoundException, ContentNotFoundException, SeriousStorageException;

    /**
     * Unlike the other reads, this declares no checked exception.
     */
    java.util.Date getServerTime();

    /**
     * A single value for the whole database; no document or folder ident is involved.
     */
    void writeLatestActivationTime( Date activationTime ) throws SeriousStorageException;
    Date getLatestActivationTime() throws SeriousStorageException;

    /**
     * Descriptors are keyed by property name and locale; the List and array overloads below take
     * the same data in different containers.
     */
    Iterator<PropertyDescriptor> getDocumentPropertyValueDescriptors( String name, Locale locale ) throws SeriousStorageException;
    void storeDocumentPropertyValueDescriptor( String name, String value, String description, Locale locale ) throws SeriousStorageException;
    void storeDocumentPropertyValueDescriptors( String name, Locale locale, List<PropertyDescriptor> descriptors ) throws SeriousStorageException;
    void storeDocumentPropertyValueDescriptors( String name, Locale locale, PropertyDescriptor [] descriptors ) throws SeriousStorageException;

    /**
     * Can be refused with NotAllowedException; compare storeFolderVersion, which sets an explicit
     * value instead.
     */
    void increaseFolderVersion( long folderId ) throws SeriousStorageException, NotAllowedException;

    /**
     * Creates a folder path, or makes sure that the folder exists
     * @param folderPath path of folder to be created
     * @param parentFolderRightsProvider provides folder rights of existing parent folders (may be null)
     * @param assumeExisting if true, parent folders are assumed to exist. If false, existence of parent folders is checked and folders are created if needed.
     * @return array containing folder IDs from the parent folder of the system root to the new folder; rights may be null of parent assumed to exist
     * @throws SeriousStorageException on any type of error
     * @throws NotAllowedException on error when creating folder(s)
     */
    long [] createFolderPath( FolderName folderPath, FolderRightsProvider parentFolderRightsProvider, boolean assumeExisting )
        throws SeriousStorageException, NotAllowedException;

    /**
     * Retrieves all unique property names known.
     */
    String [] getPropertyNames( boolean includeHiddenProperties ) throws SeriousStorageException;

    /**
     * Retrieves all unique property values for a property name.
     */
    String [] getPropertyValues( String propertyName, boolean includeHiddenProperties ) throws SeriousStorageException;

    /**
     * Reads printout information for a document.
     */
    PrintoutInfo [] readPrintoutInfo( long documentId ) throws SeriousStorageException;

    /**
     * Writes printout information into the database. The member documentId must be set correctly, the junction ID
     * is ignored.
     */
    void writePrintoutInfo( PrintoutInfo info ) throws SeriousStorageException;

    /**
     * Writes printout information into the database. The passed document ID is used to link the printout information
     * to the document, the document ID property is ignored (if set).
     */
    void writePrintoutInfo( long documentId, PrintoutInfo info ) throws SeriousStorageException;

    /**
     * Retrieves the status of all known erasers.
     */
    EraserInfo [] getErasers() throws SeriousStorageException;

    /**
     * Retrieves a specific eraser by its internal name.
     */
    EraserInfo getEraserByName( String name ) throws SeriousStorageException;

    /**
     * Updates an eraser state in the database.
     * @param name name of the eraser to be updated
     * @param state the new state
     * @return updated row count
     */
    int updateEraserState( String name, int state ) throws SeriousStorageException;

    /**
     * Updates the next schedule date of an eraser.
     * @param name name of the eraser to be updated
     * @param nextScheduleDate next run time
     * @return updated row count
     */
    int updateEraserNextScheduleDate( String name, Date nextScheduleDate ) throws SeriousStorageException;

    /**
     * Inserts row for a new eraser into the database.
     * @param name name of the eraser to be inserted
     * @return inserted row count
     */
    int insertNewEraser( String name ) throws SeriousStorageException;

    /**
     * Updates an eraser "alive" timestamp in the database. The timestamp is automatically inserted if it did not exist.
     * @param name name of the eraser to be updated
     * @param aliveTimestamp - optional eraser running timestamp; if NULL then the current database time is used
     * @return updated row count
     */
    int updateEraserAliveTimestamp( String name, Date aliveTimestamp ) throws SeriousStorageException;

    /**
     * Deletes an eraser from the database.
     * @param aEraserId - raw ID of the eraser to be deleted (from eraser database status)
     * @return deleted row count
     */
    int removeEraser( long aEraserId ) throws SeriousStorageException;

    /**
     * Writes a translated document title into the database.
     *
     * @param documentId the ident of the document to update
     * @param locale the locale the translated title relates to
     * @param typeName the name of the document type the translated title relates to
     * @param translation the translation to be added
     */
    void writeDocumentTitleTranslation( long documentId, Locale locale, String typeName, String translation ) throws SeriousStorageException;
    /**
     * Same as above, with a language string in place of a Locale.
     */
    void writeDocumentTitleTranslation( long documentId, String language, String typeName, String translation ) throws SeriousStorageException;

    /**
     * The factory calls this only for non-null options, directly after construction.
     */
    void setOptions( DatabaseOptions options );

    void writeRepositoryURL( String url ) throws SeriousStorageException;
    String readRepositoryUrl( ) throws SeriousStorageException;

    /**
     * Deletes old resource versions from the database.
     * Be careful, as effects on resources is not reported to the caller.
     * Affected documents are marked as changed.
     * @param versionsToKeep number of versions per resource to keep
     */
    void deleteOldResourceVersions( int versionsToKeep ) throws NotAllowedException, SeriousStorageException;

    /**
     * Value returned by getSynchronizationState; its three components mirror the parameters of
     * setSynchronizationState.
     */
    record SynchronizationState(String id, String state, String resultData) {}

    /**
     * Marks begin, progress and successful or unsuccessful end of a synchronization operation executed on the server
     * for the state database of the system itself. Used as cross-node synchronization device, as all caches are
     * managed by the state DB.
     *
     * Parameters id, state and resultData may not contain the character <b>|</b>.
     *
     * @param id user-defined ID - later used to inquire the state of the synchronization operation. Length limit 32 chars.
     * @param state state to be set in the database: Any non-empty string, without state name validity check. Length limit 32 chars.
     * @param resultData additional data for the current or previous step. Limit depends on database implementation.
     */
    String setSynchronizationState( String id, String state, String resultData ) throws StorageException, SQLException;

    /**
     * Version of {@link #setSynchronizationState(String, String, String)} without result data.
     * @param id user-defined ID - later used to inquire the state of the synchronization operation. Length limit 32 chars.
     * @param state state to be set in the database: Any non-empty string, without state name validity check. Length limit 32 chars.
     */
    String setSynchronizationState( String id, String state ) throws StorageException;

    /**
     * Returns the current state of a synchronization operation.
     * @param id id of the operation (as set by {@link #setSynchronizationState(String, String, String)})
     * @return the state of the operation.
     */
    SynchronizationState getSynchronizationState( String id ) throws SeriousStorageException, NotAllowedException, NotFoundException;

    /**
     * Takes the same id as setSynchronizationState and declares only StorageException.
     */
    void deleteSynchronizationState( String id ) throws StorageException;

    /**
     * Supplies the rights of existing parent folders to createFolderPath, where null may be passed
     * instead of a provider.
     */
    interface FolderRightsProvider
    {
        AccessRights getFolderRights( long folderId );
    }
}
