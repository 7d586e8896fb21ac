/*
 * Internal extension of the server interface bundling administration calls: projects and
 * activation packages, users, roles, dictionaries and attributes, document unlock, delete and
 * versioning, folders, erasers, printing and repository synchronisation. List data is grouped by
 * ListType, which refresh and IMUserHelper.invalidateList both take. Many bulk calls take lists
 * and report failure through dedicated exception types.
 */
package de.dorrevia.mtext.internalapi.activation;

import de.dorrevia.mtext.api.DocumentInformation;
import de.dorrevia.mtext.api.Folder;
import de.dorrevia.mtext.api.FolderCreationException;
import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.TextDocumentInformation;
import de.dorrevia.mtext.api.activation.ActivatedDocumentName;
import de.dorrevia.mtext.api.activation.ActivationPackage;
import de.dorrevia.mtext.api.activation.RepositorySynchronisationException;
import de.dorrevia.mtext.api.activation.SendActivationPackageException;
import de.dorrevia.mtext.api.server.MTextServer;
import de.dorrevia.mtext.client.impl.activation.LoadUserBlobException;
import de.dorrevia.mtext.client.impl.activation.LoadUserPropertiesException;
import de.dorrevia.mtext.clientserver.userprops.ObjectType;
import de.dorrevia.mtext.clientserver.userprops.UserProperties;
import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.eraser.core.Eraser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public interface MTextActivationServer extends MTextServer
{
  // Projects
  /**
   *
   * Liefert Informationen ueber alle Projekte
   */
  Iterator<ExtendedProjectInformation> getProjects();

  /**
   * Looks up one project by name, unlike getProjects, which iterates all of them.
   */
  ExtendedProjectInformation getProjectByName(String pProjectName);

  // Package
  Iterator<ActivationPackageGroup> getPackageGroups();

  /**
   * Refresh the list data
   */
  void refresh(ListType pListType);

  // Users
  Iterator<MTextUser> getUsers();

  /**
   * Exports come back as raw bytes; the second overload adds a flag about including the password
   * hash.
   */
  byte[] getExportedUser(String pName) throws GetExportedUserException;
  byte[] getExportedUser(String pName, boolean pWithPwdHash) throws GetExportedUserException;

  /**
   * Takes a list of names, unlike getAllExportedUsers; both throw GetExportedUsersException.
   */
  byte[] getExportedUsers(List<String> pNames) throws GetExportedUsersException;

  byte[] getAllExportedUsers() throws GetExportedUsersException;

  /**
   * Takes user data as a byte array and an overwrite flag; failures arrive as ImportUserException.
   */
  void importUser(byte[] pUserZip, boolean pOverwrite) throws ImportUserException;

  // Roles
  Iterator<MUserRole> getUserRoles();

  void removeNewUserObject(MUserObject pParent, MUserObject pUserObject);

  /**
   * Creates a user object under a parent, typed by ObjectType; removeNewUserObject takes the same
   * parent and object.
   */
  MUserObject createNewUserObject(MUserObject pParent, ObjectType pPrecondition);

  // Dictionaries
  Iterator<MUserDictionary> getRoleDictionaries();

  Iterator<MUserDictionary> getAttributeDictionaries();

  // Companies
  List<MUserCompany> getCompanies();

  // Attribute
  List<MUserAttributeDefinition> getAttributeDefinitions();

  /**
   * Returns nothing, so loaded values can only reach the caller through the passed user objects.
   */
  void loadUserProperties(List<MUserObject> pUserList,
                          List<UserProperty<?>> pPropertyKeyList)
    throws LoadUserPropertiesException;

  void getUserBlobAttributes(MUserObject pUser, List<Integer> pBlobAttributes)
    throws LoadUserBlobException;

  // ActivationPackages
  void sendActivationPackages(List<ActivationPackage> pActivationPackageList)
    throws SendActivationPackageException;

  /**
   * Overload of sendActivationPackages with an added pForceLock flag.
   */
  void sendActivationPackages(List<ActivationPackage> pActivationPackageList, boolean pForceLock)
    throws SendActivationPackageException;

  /**
   * Builds a package for the given activation date from a zip given as a stream or a file; the
   * result is the type sendActivationPackages takes.
   */
  ActivationPackage createActivationPackage(Date pActivationDate, InputStream pZipFileStream)
    throws IOException;

  ActivationPackage createActivationPackage(Date pActivationDate, File pZipFile)
    throws IOException;

  // Server
  ServerList getServerComponents()
    throws MTextCommunicationException;

  /**
   * A DocumentsException can carry DocumentOperationException reasons, each naming a document,
   * reachable through getReasons.
   */
  void unlockDocuments(List<TextDocumentInformation> pTextDocuments)
    throws DocumentsException;

  void deleteDocuments(List<TextDocumentInformation> pTextDocuments)
    throws DocumentsException;

  /**
   * Each of these three package operations throws its own exception type.
   */
  void removeActivationPackage(
    List<ActivationPackageInformation> pActivationPackageList)
    throws RemoveActivationPackageException;

  void updateActivationDate(
    List<ActivationPackageInformation> pActivationPackageList, Date pNewDate)
    throws UpdateActivationDateException;

  void setActivationPackageStatusInvalid(
    List<ActivationPackageInformation> pActivationPackageList)
    throws SetActivationStatusInvalidException;

  /**
   * Takes DocumentInformation, not TextDocumentInformation as unlock and delete do.
   */
  void setDocumentsVersioning(List<DocumentInformation> pDocInfoList,
                              boolean pIsVersionEnabled, boolean pIsLifeCycleEnabled)
    throws DocumentsException;

  /**
   * The project root is an IProjectRootFolder; the favourites root below is a plain Folder and may
   * throw FolderCreationException.
   */
  IProjectRootFolder getProjectRootFolder()
    throws MTextInstanceClosedException;

  Folder getFavouritesRootFolder()
    throws MTextInstanceClosedException, FolderCreationException;

  String getPrincipalGuid();

  boolean verifyRemoteServer(String pUrl)
    throws VerificationException;

  ActivationPackageGroup getPackageGroupByName(String pGroupName);

  void addResouceActivationListener(ResourceActivationListener pListner);

  void removeResourceActivationListener(ResourceActivationListener pListner);

  /**
   * ServerCacheType is written fully qualified because the simple name MTextActivationServer here
   * means this interface, not the public one.
   */
  void cleanServerCache(de.dorrevia.mtext.api.activation.MTextActivationServer.ServerCacheType pCacheType)
    throws MTextInstanceClosedException;

  /**
   * Takes document content and password as byte arrays, along with a printer name and a validity
   * date.
   */
  void printOfflineDocument(String pQualifiedDocumentName, String pPrinterName, Date pValidDate, byte[] pData, byte[] pPassword)
    throws PrintOfflineDocumentException;

  IResourceProvider getInternalResourceProvider();

  void modifyUser(MUserObject pUser, int pFlags)
    throws MUserRuntimeException;

  void changePassword(String pName, String pPassword)
    throws MUserRuntimeException;

  // MUser
  void fillKnownUserProperties(MUserObject pUser, UserProperties pProp, List<UserProperty<?>> pKnows);

  /**
   * Names the lists that refresh and IMUserHelper.invalidateList act on.
   */
  enum ListType
  {
    ALL,
    PROJECTS,
    PACKAGE_GROUPS,
    USERS,
    ROLES,
    COMPANIES,
    STATISTICS,
    ATTRIBUTEDEFINITIONS,
    ERASERS
  }

  /**
   * Returns output bytes for the named document in a folder, for a date and an output format
   * string.
   */
  byte[] getPrintDocumentOutput(Folder pFolder,
                                String pDocumentName,
                                Date pDate,
                                String pOutputFormat)
    throws GetPrintDocumentOutputException;

  void addServerListListener(ServerListListener pListener);
  void removeServerListListener(ServerListListener pListener);

  /**
   * Gives access to key, name and GUID lookups for users, roles and attributes.
   */
  IMUserHelper getMUserHelper();

  //Eraser
  List<Eraser> getErasers();

  /**
   * Reports its outcome only as a boolean.
   */
  boolean startEraser(Eraser pEraser);
  //RepositorySynchronisation
  boolean synchroniseRepository();
  /**
   * Takes a local repository path and returns a boolean, unlike the blocking form below, which
   * returns activated document names and throws RepositorySynchronisationException.
   */
  boolean synchroniseRepository(String pAbsoluteLocalRepoyPath);

  List<ActivatedDocumentName> synchroniseRepositoryBlocking(String pAbsoluteLocalRepoyPath,
                                                            boolean pDeleteUnassignedActivations)
    throws RepositorySynchronisationException;

  String readRepositoryUrl()
    throws MTextException;

  /**
   * The script travels through caller-supplied streams; the write form returns a boolean result.
   */
  void readRepositorySynchronisationScript(OutputStream pOutputStream)
    throws MTextException, IOException;

  boolean writeRepositorySynchronisationScript(InputStream pInputStream)
    throws MTextException, IOException;

  // activation
  ActivationPackageInformation[] getRunningActivations();

  // server cache

  void refreshServerCache(de.dorrevia.mtext.api.activation.MTextActivationServer.ServerCacheType pServerCacheType)
    throws MTextInstanceClosedException;

 // user management

  int getUserCount();


}
