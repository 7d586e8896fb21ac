/*
 * Declares the storage operations of the document store on top of Database: resolving and
 * versioning folders, listing, counting and faceting document headers, reading and writing
 * document content, versions, locks and properties, model previews and keywords, the document log,
 * offline documents and prints, eraser records, property value descriptors, title translations and
 * synchronization states. Several operations come in pairs that address a folder either by
 * FolderName or by numeric id, and most take AccessRights. Failures are reported through checked
 * exceptions rather than sentinel values, with SeriousStorageException declared on most methods.
 */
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

public interface DocumentDatabase extends Database {
    /**
     * Resolves a folder id from a numeric folder id plus one name, while the overload below takes
     * a whole FolderName; both report an unknown folder by throwing FolderNotFoundException
     * instead of returning a special id.
     */
    long getFolderId(long folderId, String name) throws FolderNotFoundException, SeriousStorageException;

    long getFolderId(FolderName folderName) throws FolderNotFoundException, SeriousStorageException;

    /**
     * Answers with a boolean for one folder id, filtered by the caller's AccessRights.
     */
    boolean hasFolderDocs(long folderId, AccessRights rights) throws SeriousStorageException;

    /**
     * The id form declares only SeriousStorageException; the FolderName form below also declares
     * FolderNotFoundException, so only a name-based call has that checked failure for an unknown
     * folder.
     */
    String[] getDocumentNames(long folderId, AccessRights rights) throws SeriousStorageException;

    String[] getDocumentNames(FolderName folderName, AccessRights rights)
            throws FolderNotFoundException, SeriousStorageException;

    /**
     * Returns nothing and adds its results to the caller-supplied collection, so the caller owns
     * and creates that collection; the recursive flag extends the request beyond the given folder
     * id.
     */
    void getHeaderDataTranslations(long folderId, boolean recursive, Collection<HeaderDataTranslation> translations)
            throws SeriousStorageException;

    /**
     * Three overloads differ in how the folder is given and in extras: this one takes a FolderName
     * and so adds FolderNotFoundException, the id form follows, and the third adds a ListFilter
     * and an ExecutionTimeWatcher.
     */
    DocumentHeader[] getDocumentHeaders(FolderName folderName, DocumentType type, Locale locale, AccessRights rights,
                                        boolean recursive)
            throws InvalidDocumentNameException, FolderNotFoundException, SeriousStorageException;

    DocumentHeader[] getDocumentHeaders(long folderId, DocumentType type, Locale locale, AccessRights rights,
                                        boolean recursive)
            throws InvalidDocumentNameException, SeriousStorageException;

    DocumentHeader[] getDocumentHeaders(long folderId, DocumentType type, Locale locale, AccessRights rights,
                                        ListFilter filter, ExecutionTimeWatcher timeWatcher, boolean recursive)
            throws InvalidDocumentNameException, SeriousStorageException;

    /**
     * Returns at most maxCount values of one named column across several folder ids, under the
     * same type, rights and virtual tree filter arguments as the listings.
     */
    String[] getFacetValues(long[] folderIds, boolean recursive, DocumentType type, AccessRights rights, VirtualTreeListFilter filter, String column, int maxCount)
            throws SeriousStorageException;

    /**
     * Paged listing across several folder ids: startPage and itemsPerPage select a page,
     * favoritesUserId names a user for favourites, and ignoreDefaultSorting is passed as a flag.
     */
    DocumentHeader[] getDocumentHeaders(long[] folderIds, boolean recursive, DocumentType type, Locale locale, AccessRights rights,
                                        ListFilter filter, ExecutionTimeWatcher timeWatcher, long favoritesUserId,
                                        int startPage, int itemsPerPage, boolean ignoreDefaultSorting)
            throws InvalidDocumentNameException, SeriousStorageException;

    /**
     * Counting companion to the paged listing above; it takes the same folders, recursion, type,
     * rights and filter, but a favoritesOnly flag in place of a user id, and has no paging
     * arguments.
     */
    int getDocumentCount(long[] folderIds, boolean recursive, DocumentType type, AccessRights rights,
                         ListFilter filter, boolean favoritesOnly)
            throws InvalidDocumentNameException, SeriousStorageException;

    /**
     * Subfolders can be asked for by FolderName, which may throw FolderNotFoundException, or by
     * id, which declares only SeriousStorageException.
     */
    DocumentFolderInfo[] getSubfolders(FolderName projectName)
            throws FolderNotFoundException, SeriousStorageException;

    DocumentFolderInfo[] getSubfolders(long folderId) throws SeriousStorageException;

    DocumentFolderInfo getFolderInfo(long folderId) throws FolderNotFoundException, SeriousStorageException;

    /**
     * The folder version is read and stored as a long; the store methods also declare
     * NotAllowedException, which the read methods do not.
     */
    long getFolderVersion(FolderName folderName) throws FolderNotFoundException, SeriousStorageException;

    long getFolderVersion(long _folderId) throws FolderNotFoundException, SeriousStorageException;

    void storeFolderVersion(FolderName folderName, long newVersion)
            throws FolderNotFoundException, SeriousStorageException, NotAllowedException;

    void storeFolderVersion(long folderId, long newVersion) throws SeriousStorageException, NotAllowedException;

    /**
     * Maps a DocumentName inside one folder id to the numeric document id that the document
     * operations below take.
     */
    long getDocumentId(long folderId, DocumentName documentName)
            throws DocumentNotFoundException, SeriousStorageException;

    DocumentHeader readDocumentHeader(long documentId, AccessRights rights)
            throws DocumentNotFoundException, SeriousStorageException;

    /**
     * Content is chosen by document id, version number and DocumentContentType;
     * ContentNotFoundException is declared separately from DocumentNotFoundException.
     */
    DocumentContent readDocumentContent(long documentId, long versionNumber, DocumentContentType type, AccessRights rights)
            throws DocumentNotFoundException, ContentNotFoundException, SeriousStorageException;

    /**
     * Returns a long and writes header, version, user, content and a separate preview content in
     * one call; setActiveVersion is a flag of the call, and the next overload adds only a
     * tenantId.
     */
    long writeDocument(long documentId, DocumentHeader header, DocumentVersion version, DocumentUser user,
                       DocumentContent content, DocumentContent previewContent,
                       boolean setActiveVersion, AccessRights rights)
            throws DocumentNotFoundException, NotAllowedException, SeriousStorageException;

    long writeDocument(long documentId, long tenantId, DocumentHeader header, DocumentVersion version, DocumentUser user,
                       DocumentContent content, DocumentContent previewContent,
                       boolean setActiveVersion, AccessRights rights)
            throws DocumentNotFoundException, NotAllowedException, SeriousStorageException;


    /**
     * Two overloads: the second takes an explicit printDate, the first has no date parameter.
     */
    void writeDocumentPrinted(long documentId, DocumentHeader header, DocumentUser user)
            throws DocumentNotFoundException, SeriousStorageException;

    void writeDocumentPrinted(long documentId, DocumentHeader header, DocumentUser user, Date printDate)
            throws DocumentNotFoundException, SeriousStorageException;

    void updateDocumentHeader(DocumentHeader header, DocumentUser user, AccessRights rights)
            throws DocumentNotFoundException, NotAllowedException, SeriousStorageException;

    void updateDocumentDescription(long documentId, String description, AccessRights rights)
            throws DocumentNotFoundException, NotAllowedException, SeriousStorageException;

    /**
     * Alone among the writes, it declares VersionNotFoundException for a version number that does
     * not exist.
     */
    void activateDocumentVersion(long documentId, DocumentHeader header, long version, AccessRights rights)
            throws DocumentNotFoundException, VersionNotFoundException, NotAllowedException, SeriousStorageException;

    void writeDocumentVersion(long documentId, DocumentHeader header, DocumentVersion version, AccessRights rights)
            throws DocumentNotFoundException, NotAllowedException, SeriousStorageException;

    long getActiveDocumentVersionNumber(long documentId, AccessRights rights)
            throws DocumentNotFoundException, SeriousStorageException;

    /**
     * Returns the new DocumentHeader rather than an id and declares no DocumentNotFoundException,
     * since no existing document is addressed.
     */
    DocumentHeader createDocument(long folderId, DocumentName name, DocumentType type, DocumentUser creator,
                                  DocumentUser owner, DocumentHeader.Versioning versioningMode, AccessRights rights)
            throws NotAllowedException, SeriousStorageException;

    void deleteDocument(long documentId, DocumentUser user, AccessRights rights)
            throws DocumentNotFoundException, NotAllowedException, SeriousStorageException;

    /**
     * Three version deletions are declared: one taking a DocumentVersion named new version, one
     * removing a single version by number, and one taking a DocumentVersion named new active
     * version.
     */
    void deleteDocumentVersions(long documentId, DocumentVersion newVersion, AccessRights rights)
            throws DocumentNotFoundException, NotAllowedException, SeriousStorageException;

    void deleteDocumentVersion(long documentId, long versionNumber, AccessRights rights)
            throws DocumentNotFoundException, NotAllowedException, SeriousStorageException;

    void deleteNewDocumentVersions(long documentId, DocumentVersion newActiveVersion, AccessRights rights)
            throws DocumentNotFoundException, NotAllowedException, SeriousStorageException;

    DocumentFolderInfo createFolder(long parentFolderId, String name, int favoritesId, String title, AccessRights rights)
            throws NotAllowedException, SeriousStorageException;

    void deleteFolder(long folderId, AccessRights rights)
            throws FolderNotFoundException, NotAllowedException, SeriousStorageException;

    /**
     * The overload without allowNonEmpty has no flag for non-empty folders; this one lets the
     * caller pass that choice explicitly.
     */
    void deleteFolder(long folderId, AccessRights rights, boolean allowNonEmpty)
            throws FolderNotFoundException, NotAllowedException, SeriousStorageException;

    void renameFolder(long folderId, String newName, AccessRights rights)
            throws FolderNotFoundException, NotAllowedException, SeriousStorageException;

    /**
     * Reports its outcome as a boolean and declares only SeriousStorageException, so a lock that
     * is not granted is not signalled by an exception.
     */
    boolean lockDocument(long documentId, DocumentHeader header, DocumentLockingMode mode, DocumentUser user,
                         DocumentUser owner, AccessRights rights)
            throws SeriousStorageException;

    void unlockDocument(long documentId, DocumentHeader header, AccessRights rights)
            throws DocumentNotFoundException, SeriousStorageException;

    /**
     * Declares no checked exception, so callers can query it before calling lockDocument.
     */
    boolean isLockingSupported(long documentId);

    /**
     * Takes the acting user and the user to be locked separately, and returns a boolean like
     * lockDocument.
     */
    boolean forceDocumentLockState(long documentId, DocumentHeader header, DocumentLockingMode mode, DocumentUser user,
                                   DocumentUser userToBeLocked)
        throws SeriousStorageException;

    MultiProperties getProperties(long documentId, AccessRights rights)
            throws SeriousStorageException;

    /**
     * Returns a MultiProperties result; the overload with appendAllProperties passes that flag
     * explicitly.
     */
    MultiProperties writeProperties(long documentId, Properties properties, AccessRights rights)
            throws DocumentNotFoundException, NotAllowedException, SeriousStorageException;

    MultiProperties writeProperties(long documentId, Properties properties, AccessRights rights, boolean appendAllProperties)
            throws DocumentNotFoundException, NotAllowedException, SeriousStorageException;

    /**
     * Preview and keywords are keyed by document id and version number; the preview write takes a
     * language string.
     */
    void writeModelPreview(long documentId, long versionNumber, String language, AccessRights rights)
            throws DocumentNotFoundException, NotAllowedException, SeriousStorageException;

    void writeModelKeywords(long documentId, long versionNumber, String[] values, AccessRights rights)
            throws DocumentNotFoundException, NotAllowedException, SeriousStorageException;

    /**
     * A single tree-wide version with its own FolderTreeVersionNotFoundException, in contrast to
     * the per-folder versions above.
     */
    long getFolderTreeVersion()
            throws SeriousStorageException, FolderTreeVersionNotFoundException;

    /**
     * PreviewNotFoundException is declared separately from DocumentNotFoundException; the
     * compressed variant below returns DocumentContent of a requested content type instead of a
     * String.
     */
    String readModelPreview(long documentId, long versionNumber, AccessRights rights)
            throws DocumentNotFoundException, PreviewNotFoundException, SeriousStorageException;

    DocumentContent readModelPreviewCompressed(long documentId, long versionNumber, DocumentContentType contentType, AccessRights rights)
            throws DocumentNotFoundException, PreviewNotFoundException, SeriousStorageException;

    String[] readModelKeywords(long documentId, long versionNumber, AccessRights rights)
            throws DocumentNotFoundException, NotAllowedException, SeriousStorageException;

    DocumentFolderInfo[] getProjectList()
            throws SeriousStorageException, FolderNotFoundException;

    /**
     * These version reads declare java.sql.SQLException directly, next to SeriousStorageException.
     */
    DocumentVersion[] getDocumentVersions(long documentId, AccessRights rights)
            throws SQLException, DocumentNotFoundException, NotAllowedException, SeriousStorageException;

    DocumentVersion getDocumentVersion(long documentId, long versionNumber, AccessRights rights)
            throws SQLException, DocumentNotFoundException, SeriousStorageException, NotAllowedException;

    long readActiveVersionNumber(long documentId, AccessRights rights)
            throws SQLException, DocumentNotFoundException, SeriousStorageException;

    /**
     * Log entries are addressed by a numeric log ident, and the operation uses
     * DocumentLogEntry.OperationType.
     */
    void writeDocumentLog(long logIdent, DocumentLogEntry.OperationType operation,
                                 String userGuid, Date timestamp)
            throws SeriousStorageException, NotAllowedException;

    void deleteOfflineDocumentInfo(long logIdent)
            throws SeriousStorageException, NotAllowedException, DocumentNotFoundException;

    /**
     * Log deletion is scoped by tenant id, for either an int array of document ids or a single
     * one.
     */
    void deleteDocumentLog(long tenantId, int[] documentIds)
        throws SeriousStorageException, NotAllowedException, DocumentNotFoundException;

    void deleteDocumentLog(long tenantId, int documentId)
        throws SeriousStorageException, NotAllowedException, DocumentNotFoundException;

    /**
     * Both reads take the last log id to skip: the first returns one DocumentLogEntry, the second
     * an array.
     */
    DocumentLogEntry getDocumentLogEntry(long lastLogIdToSkip)
            throws SeriousStorageException, DocumentNotFoundException;

    DocumentLogEntry[] getDocumentLogSince(long lastLogIdToSkip)
            throws SeriousStorageException, DocumentNotFoundException;

    /**
     * Offline document info is keyed by the same log ident as the log entries.
     */
    OfflineDocumentInfo getRemoteDocument(long logIdent)
            throws SeriousStorageException, DocumentNotFoundException;

    void writeOfflineDocumentInfo(long logIdent, long version, Date downloadFinished)
            throws SeriousStorageException, NotAllowedException;

    void updateOfflineDocumentInfo(long logIdent, Date timestamp)
            throws SeriousStorageException, NotAllowedException, DocumentNotFoundException;

    /**
     * Stores document and preview print content with a printer URL and print time, and returns a
     * long id.
     */
    long writeOfflinePrint(PrintedDocumentContent document, PrintedDocumentContent preview, String printerUrl, Date printTime)
        throws  NotAllowedException, SeriousStorageException;

    void deleteOfflinePrint(long logId)
        throws DocumentNotFoundException, NotAllowedException, SeriousStorageException;

    /**
     * allowPreviewCase is passed as a flag next to the requested content type.
     */
    PrintedDocumentContent readOfflinePrint(long printId, DocumentContentType contentType, boolean allowPreviewCase)
        throws DocumentNotFoundException, ContentNotFoundException, SeriousStorageException;

    /**
     * Declares no checked exception, unlike the activation-time methods below.
     */
    Date getServerTime();

    void writeLatestActivationTime(Date timeStamp) throws SeriousStorageException;

    Date getLatestActivationTime() throws SeriousStorageException;

    /**
     * Results come back as an Iterator over descriptors of one value table and locale; the store
     * overloads accept a single value, a List or an array.
     */
    Iterator<PropertyDescriptor> getDocumentPropertyValueDescriptors(String valueTableName, Locale locale)
        throws SeriousStorageException;
    void storeDocumentPropertyValueDescriptor(String valueTableName, String value, String title, Locale locale)
        throws SeriousStorageException;
    void storeDocumentPropertyValueDescriptors(String valueTableName, Locale locale,
                                                      List<PropertyDescriptor> values)
        throws SeriousStorageException;

    void storeDocumentPropertyValueDescriptors(String valueTableName, Locale locale,
                                                      PropertyDescriptor[] values)
        throws SeriousStorageException;

    /**
     * Declares NotAllowedException in addition to SeriousStorageException.
     */
    void increaseFolderVersion(long folderId) throws SeriousStorageException, NotAllowedException;

    /**
     * Returns a long array for a FolderName; folder rights come through the FolderRightsProvider
     * callback, and setFolderVersion is passed as a flag.
     */
    long[] createFolderPath(FolderName folderName, FolderRightsProvider rightsProvider,
                                   boolean setFolderVersion)
            throws SeriousStorageException, NotAllowedException;

    /**
     * Both lookups take includeHidden as a flag.
     */
    String[] getPropertyNames(boolean includeHidden) throws SeriousStorageException;
    String[] getPropertyValues(String propertyName, boolean includeHidden) throws SeriousStorageException;

    /**
     * Printout info can be written either from the PrintoutInfo alone or with an explicit document
     * id.
     */
    PrintoutInfo[] readPrintoutInfo(long documentId) throws SeriousStorageException;

    void writePrintoutInfo(PrintoutInfo info) throws SeriousStorageException;

    void writePrintoutInfo(long documentId, PrintoutInfo info) throws SeriousStorageException;

    // Eraser administration API:

    EraserInfo[] getErasers() throws SeriousStorageException;

    /**
     * The eraser updates, insert and removal return an int; erasers are addressed by name, except
     * removeEraser, which takes a numeric id.
     */
    EraserInfo getEraserByName(String eraserName) throws SeriousStorageException;

    int updateEraserState(String eraserName, int newState) throws SeriousStorageException;

    int updateEraserNextScheduleDate(String eraserName, Date nextDate) throws SeriousStorageException;

    int insertNewEraser(String name) throws SeriousStorageException;

    int updateEraserAliveTimestamp(String name, Date timestamp) throws SeriousStorageException;

    int removeEraser(long eraserId) throws SeriousStorageException;

    // End of eraser administration API.

    void writeDocumentTitleTranslation(long contextId, Locale locale, String documentTypeName,
                                         String title)
        throws SeriousStorageException;
    /**
     * Same operation as the Locale overload above, with the language given as a String.
     */
    void writeDocumentTitleTranslation(long contextId, String language, String documentTypeName,
                                            String title)
        throws SeriousStorageException;

    void writeRepositoryURL(String newRepositoryURL) throws SeriousStorageException;

    String readRepositoryUrl() throws SeriousStorageException;

    void setOptions(DatabaseOptions options);

    /**
     * versionLimit is an int passed to the deletion of old resource versions.
     */
    void deleteOldResourceVersions(int versionLimit) throws NotAllowedException, SeriousStorageException;

    /**
     * Returns a String; the overload with a remark also declares SQLException, which the
     * two-argument form does not.
     */
    String setSynchronizationState(String token, String newState, String remark) throws StorageException, SQLException;

    String setSynchronizationState(String token, String newState) throws StorageException;

    /**
     * Returns the SynchronizationState record and declares NotFoundException for an unknown token.
     */
    SynchronizationState getSynchronizationState(String token)
        throws SeriousStorageException, NotAllowedException, NotFoundException;

    void deleteSynchronizationState(String token) throws StorageException;

    // State of a synchronization operation.
    public record SynchronizationState(String id, String state, String resultData) {}

    // Provides the access rights of a folder.
    interface FolderRightsProvider {
        /**
         * Callback handed to createFolderPath; it declares no checked exception, so
         * implementations must answer for any folder id passed to them.
         */
        AccessRights getFolderRights(long folderId);
    }
}
