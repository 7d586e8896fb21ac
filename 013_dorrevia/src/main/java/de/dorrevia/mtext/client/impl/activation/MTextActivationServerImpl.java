/*
 * Client-side connection to an activation server, built on the base server session. It sends and
 * schedules activation packages, reads package groups, projects and server statistics, runs bulk
 * document administration, edits user-administration objects and drives repository
 * synchronisation. Nearly every operation fills a task data object, sends it with
 * executeSingleTask or execute, and turns a non-zero return code into a specific exception
 * carrying a plain and a localized message. Lists fetched from the server are cached in fields on
 * first use and dropped again by refresh or edited in place by the user-object methods. Listener
 * callbacks run over copied or copy-on-write lists, outside any lock.
 */
package de.dorrevia.mtext.client.impl.activation;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.api.ConfigurationFactory;
import de.dorrevia.mtext.api.Document;
import de.dorrevia.mtext.api.DocumentAccessMode;
import de.dorrevia.mtext.api.DocumentException;
import de.dorrevia.mtext.api.DocumentInformation;
import de.dorrevia.mtext.api.Folder;
import de.dorrevia.mtext.api.FolderCreationException;
import de.dorrevia.mtext.api.FolderNotFoundException;
import de.dorrevia.mtext.api.InvalidMTextInstanceException;
import de.dorrevia.mtext.api.Job;
import de.dorrevia.mtext.api.JobExecutionException;
import de.dorrevia.mtext.api.JobExecutionStrategy;
import de.dorrevia.mtext.api.JobInProgressException;
import de.dorrevia.mtext.api.JobNotTerminatedException;
import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.MTextRuntimeException;
import de.dorrevia.mtext.api.PersistentDocument;
import de.dorrevia.mtext.api.TextDocumentInformation;
import de.dorrevia.mtext.api.UserPermission;
import de.dorrevia.mtext.api.activation.ActivatedDocumentName;
import de.dorrevia.mtext.api.activation.ActivatedDocumentNameSimple;
import de.dorrevia.mtext.api.activation.ActivationPackage;
import de.dorrevia.mtext.api.activation.ActivationPackageDependency;
import de.dorrevia.mtext.api.activation.ActivationPackageType;
import de.dorrevia.mtext.api.activation.ActivationState;
import de.dorrevia.mtext.api.activation.ExceptionDetails;
import de.dorrevia.mtext.api.activation.RepositorySyncState;
import de.dorrevia.mtext.api.activation.RepositorySynchronisationException;
import de.dorrevia.mtext.api.activation.SendActivationPackageException;
import de.dorrevia.mtext.api.server.ServerJob;
import de.dorrevia.mtext.client.MTextOptions;
import de.dorrevia.mtext.client.impl.server.AbstractFolderImpl;
import de.dorrevia.mtext.client.impl.server.DocumentImpl;
import de.dorrevia.mtext.client.impl.server.FolderAccessRightsImpl;
import de.dorrevia.mtext.client.impl.server.FolderImpl;
import de.dorrevia.mtext.client.impl.server.JobImpl;
import de.dorrevia.mtext.client.impl.server.MTextServerImpl;
import de.dorrevia.mtext.client.impl.server.RootFolderImpl;
import de.dorrevia.mtext.client.impl.server.ServerJobImpl;
import de.dorrevia.mtext.client.impl.server.SynchronizationConfiguration;
import de.dorrevia.mtext.client.talker.ClientCommunication;
import de.dorrevia.mtext.clientserver.MTextRequestData;
import de.dorrevia.mtext.clientserver.ResultAttributeDefinitionInformation;
import de.dorrevia.mtext.clientserver.ResultCompanyInformation;
import de.dorrevia.mtext.clientserver.ResultDepartmentInformation;
import de.dorrevia.mtext.clientserver.ResultEraserInfo;
import de.dorrevia.mtext.clientserver.ResultRoleInformation;
import de.dorrevia.mtext.clientserver.ResultUserDictionaryInformation;
import de.dorrevia.mtext.clientserver.ResultUserInformation;
import de.dorrevia.mtext.clientserver.TaskChangeActivationDateData;
import de.dorrevia.mtext.clientserver.TaskCleanServerCacheData;
import de.dorrevia.mtext.clientserver.TaskContentHubOperationData;
import de.dorrevia.mtext.clientserver.TaskDeleteDocumentData;
import de.dorrevia.mtext.clientserver.TaskEraserListData;
import de.dorrevia.mtext.clientserver.TaskGetActivationStatsData;
import de.dorrevia.mtext.clientserver.TaskGetExportedMUserData;
import de.dorrevia.mtext.clientserver.TaskGetExportedUsersData;
import de.dorrevia.mtext.clientserver.TaskGetFolderRightsData;
import de.dorrevia.mtext.clientserver.TaskGetGlobalMUserListData;
import de.dorrevia.mtext.clientserver.TaskGetPackageContentData;
import de.dorrevia.mtext.clientserver.TaskGetPackageGroupInfoData;
import de.dorrevia.mtext.clientserver.TaskGetPackageGroupListData;
import de.dorrevia.mtext.clientserver.TaskGetPackageInfoData;
import de.dorrevia.mtext.clientserver.TaskGetPrintLstData;
import de.dorrevia.mtext.clientserver.TaskGetProjectListData;
import de.dorrevia.mtext.clientserver.TaskGetRepositorySyncStateData;
import de.dorrevia.mtext.clientserver.TaskGetRepositoryUrlData;
import de.dorrevia.mtext.clientserver.TaskGetRunningActivationsData;
import de.dorrevia.mtext.clientserver.TaskGetStatisticsListData;
import de.dorrevia.mtext.clientserver.TaskImportMUserData;
import de.dorrevia.mtext.clientserver.TaskPrintOfflineDocumentData;
import de.dorrevia.mtext.clientserver.TaskRefreshServerNodeData;
import de.dorrevia.mtext.clientserver.TaskRemoveActivationPackageData;
import de.dorrevia.mtext.clientserver.TaskResult;
import de.dorrevia.mtext.clientserver.TaskResultActivationStats;
import de.dorrevia.mtext.clientserver.TaskResultAttributeDefinitionList;
import de.dorrevia.mtext.clientserver.TaskResultCompanyList;
import de.dorrevia.mtext.clientserver.TaskResultContentHubOperation;
import de.dorrevia.mtext.clientserver.TaskResultEraserList;
import de.dorrevia.mtext.clientserver.TaskResultExportedMUser;
import de.dorrevia.mtext.clientserver.TaskResultFolderRoleRightsList;
import de.dorrevia.mtext.clientserver.TaskResultFolderUserRightsList;
import de.dorrevia.mtext.clientserver.TaskResultGetFolderRights;
import de.dorrevia.mtext.clientserver.TaskResultGetRepositorySyncState;
import de.dorrevia.mtext.clientserver.TaskResultGetRepositoryUrl;
import de.dorrevia.mtext.clientserver.TaskResultGetUserProps;
import de.dorrevia.mtext.clientserver.TaskResultInit;
import de.dorrevia.mtext.clientserver.TaskResultPackageContent;
import de.dorrevia.mtext.clientserver.TaskResultPackageGroupInfo;
import de.dorrevia.mtext.clientserver.TaskResultPackageGroupList;
import de.dorrevia.mtext.clientserver.TaskResultPackageInfo;
import de.dorrevia.mtext.clientserver.TaskResultPrintLst;
import de.dorrevia.mtext.clientserver.TaskResultProjectInfoList;
import de.dorrevia.mtext.clientserver.TaskResultRoleList;
import de.dorrevia.mtext.clientserver.TaskResultRunningActivations;
import de.dorrevia.mtext.clientserver.TaskResultSet;
import de.dorrevia.mtext.clientserver.TaskResultStartEraser;
import de.dorrevia.mtext.clientserver.TaskResultStatistics;
import de.dorrevia.mtext.clientserver.TaskResultStatisticsList;
import de.dorrevia.mtext.clientserver.TaskResultSynchroniseRepository;
import de.dorrevia.mtext.clientserver.TaskResultUserDictionaryList;
import de.dorrevia.mtext.clientserver.TaskResultUserList;
import de.dorrevia.mtext.clientserver.TaskResultUserModify;
import de.dorrevia.mtext.clientserver.TaskSetActivationPackageStatusInvalidData;
import de.dorrevia.mtext.clientserver.TaskStartEraserData;
import de.dorrevia.mtext.clientserver.TaskSynchroniseRepositoryData;
import de.dorrevia.mtext.clientserver.TaskUnlockDocumentData;
import de.dorrevia.mtext.clientserver.TaskVerifyRemoteServerData;
import de.dorrevia.mtext.clientserver.TaskWritePackSetData;
import de.dorrevia.mtext.clientserver.project.RuntimeProjectInformation;
import de.dorrevia.mtext.clientserver.updates.InvalidPackageVersionNumberException;
import de.dorrevia.mtext.clientserver.updates.PackageInfo;
import de.dorrevia.mtext.clientserver.updates.PackageType;
import de.dorrevia.mtext.clientserver.updates.PackageVersionNumber;
import de.dorrevia.mtext.clientserver.updates.ProjectPackageDependencies;
import de.dorrevia.mtext.clientserver.updates.UpdatePackageContent;
import de.dorrevia.mtext.clientserver.userprops.ObjectType;
import de.dorrevia.mtext.clientserver.userprops.ParticipantProperties;
import de.dorrevia.mtext.clientserver.userprops.TaskGetUserBlobAttributesData;
import de.dorrevia.mtext.clientserver.userprops.TaskGetUserPropsData;
import de.dorrevia.mtext.clientserver.userprops.TaskModifyUserData;
import de.dorrevia.mtext.clientserver.userprops.UserProperties;
import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.contenthubsupport.serverview.ContentHubServerRequestInfo;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.provider.IResourceChangeListener;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ISimpleResourceStorage;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.eraser.core.Eraser;
import de.dorrevia.mtext.eraser.core.EraserImpl;
import de.dorrevia.mtext.eraser.core.EraserState;
import de.dorrevia.mtext.internalapi.activation.ActivationPackageGroup;
import de.dorrevia.mtext.internalapi.activation.ActivationPackageInformation;
import de.dorrevia.mtext.internalapi.activation.DocumentOperationException;
import de.dorrevia.mtext.internalapi.activation.DocumentsException;
import de.dorrevia.mtext.internalapi.activation.ExtendedProjectInformation;
import de.dorrevia.mtext.internalapi.activation.FolderRoleRights;
import de.dorrevia.mtext.internalapi.activation.FolderUserRights;
import de.dorrevia.mtext.internalapi.activation.GetExportedUserException;
import de.dorrevia.mtext.internalapi.activation.GetExportedUsersException;
import de.dorrevia.mtext.internalapi.activation.GetPrintDocumentOutputException;
import de.dorrevia.mtext.internalapi.activation.IContentHubRootFolder;
import de.dorrevia.mtext.internalapi.activation.IMUserHelper;
import de.dorrevia.mtext.internalapi.activation.IProjectFolder;
import de.dorrevia.mtext.internalapi.activation.IProjectRootFolder;
import de.dorrevia.mtext.internalapi.activation.ImportUserException;
import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.internalapi.activation.MTextUser;
import de.dorrevia.mtext.internalapi.activation.MUserAttributeDefinition;
import de.dorrevia.mtext.internalapi.activation.MUserCompany;
import de.dorrevia.mtext.internalapi.activation.MUserDepartment;
import de.dorrevia.mtext.internalapi.activation.MUserDictionary;
import de.dorrevia.mtext.internalapi.activation.MUserDuplicateException;
import de.dorrevia.mtext.internalapi.activation.MUserInvalidParamException;
import de.dorrevia.mtext.internalapi.activation.MUserInvalidValueException;
import de.dorrevia.mtext.internalapi.activation.MUserObject;
import de.dorrevia.mtext.internalapi.activation.MUserRole;
import de.dorrevia.mtext.internalapi.activation.MUserRuntimeException;
import de.dorrevia.mtext.internalapi.activation.MUserStoreException;
import de.dorrevia.mtext.internalapi.activation.PrintOfflineDocumentException;
import de.dorrevia.mtext.internalapi.activation.ProjectActivationInformation;
import de.dorrevia.mtext.internalapi.activation.ReadPackageContentException;
import de.dorrevia.mtext.internalapi.activation.RemoveActivationPackageException;
import de.dorrevia.mtext.internalapi.activation.ResourceActivationListener;
import de.dorrevia.mtext.internalapi.activation.ServerComponent;
import de.dorrevia.mtext.internalapi.activation.ServerList;
import de.dorrevia.mtext.internalapi.activation.ServerListListener;
import de.dorrevia.mtext.internalapi.activation.ServerStatistics;
import de.dorrevia.mtext.internalapi.activation.ServerType;
import de.dorrevia.mtext.internalapi.activation.SetActivationStatusInvalidException;
import de.dorrevia.mtext.internalapi.activation.UpdateActivationDateException;
import de.dorrevia.mtext.internalapi.activation.VerificationException;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IGenericResource;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.notifications.api.ComponentId;
import de.dorrevia.notifications.api.RemoteClientInfo;
import de.dorrevia.notifications.api.client.NotificationClientException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.SAXException;

public class MTextActivationServerImpl
    extends MTextServerImpl
    implements MTextActivationServer, de.dorrevia.mtext.api.activation.MTextActivationServer
{
	   
	/**
	 * Cached projects, built by loadProjects as an unmodifiable list; null means not yet loaded or
	 * discarded by refresh, and the next accessor then asks the server again.
	 */
	private List<ExtendedProjectInformation> mProjects;	   
	/**
	 * Cached package groups, built by loadPackageGroups as an unmodifiable list; null means the
	 * next getPackageGroups or getPackageGroupByName call reloads from the server.
	 */
	private List<ActivationPackageGroup> mPackages;
	/**
	 * Cached users; unlike the project and package caches this list stays mutable, because
	 * createNewUserObject, removeNewUserObject and modifyUser add and remove entries in place.
	 */
	private List<MTextUser> mUsers;
	/**
	 * Cached roles, mutable for the same reason as mUsers; refresh(ROLES) clears it together with
	 * mRoleDictionaries.
	 */
	private List<MUserRole> mRoles;
	/**
	 * Cached companies, mutable and handed out directly by getCompanies, so in-place edits by the
	 * user-object methods are visible to callers holding that list.
	 */
	private List<MUserCompany> mCompanies;
	
	/**
	 * Null when the internal activation API flag is off; close, equals and hashCode each check for
	 * null before using it.
	 */
	private final NotificationServerLink mNotificationServer;
    /**
     * Guards mServerStatistics; every read and write of that field in this class happens while
     * holding this lock, including the lazy load and the updates pushed by the notification link.
     */
    private final Object mServerStatisticsLock = new Object();
	/**
	 * Lazily built list of remote server components; null until getServerComponents or
	 * reloadServerComponents fills it, and refresh(STATISTICS) sets it back to null.
	 */
	private ServerListImpl mServerStatistics;

	/**
	 * Created once in the constructor and returned by getProjectRootFolder after the closed check.
	 */
	private final ProjectRootFolderImpl mProjectRootFolder;
	/**
	 * Left null when dontInitializeContentHubRootFolder was called while the constructor built the
	 * content hub root folder.
	 */
	private ContentHubRootFolderImpl mContentHubRootFolder;	
	/**
	 * Read only in the constructor, after the content hub root folder has been constructed with
	 * this instance.
	 */
	private boolean mInitializeContentHubRootFolder = true;
	
    /**
     * Guarded by synchronizing on the list itself; each fire method clones it under that lock and
     * then notifies outside it, so listeners may register or unregister during a callback.
     */
    private final ArrayList<ResourceActivationListener> mActivationListeners = new ArrayList<>();
    /**
     * Cached role dictionaries, loaded with list type 3; cleared by refresh(ROLES) as well as
     * refresh(ALL).
     */
    private List<MUserDictionary> mRoleDictionaries;
    /**
     * Cached attribute dictionaries, loaded with list type 4; cleared together with
     * mAttributeDefinitions.
     */
    private List<MUserDictionary> mAttributeDictionaries;
    /**
     * Cached attribute definitions, loaded with list type 5 and mutable so new definitions can be
     * appended before they are stored.
     */
    private List<MUserAttributeDefinition> mAttributeDefinitions;
    /**
     * Source of temporary keys for objects not yet stored on the server. It starts at -10 and is
     * decremented on each use, so the first new object gets -10 and the next -11. The keys stay
     * negative and distinct within this instance, and modifyUser also draws from it for deleted
     * non-user objects.
     */
    private int lastId = -10;
    /**
     * Copy-on-write, so fireServerAdded iterates a stable snapshot even if a listener is added or
     * removed during dispatch.
     */
    private final List<ServerListListener> mServerListListeners = new CopyOnWriteArrayList<>();
    /**
     * Created on first getMUserHelper call; close invalidates its lists and drops it so a later
     * call would build a new one.
     */
    private IMUserHelper mMUserHelper;
    /**
     * Cached erasers; retrieveErasers assigns the field directly instead of returning the list.
     */
    private List<Eraser> mErasers;
    /**
     * File name of the repository synchronisation script inside the library folder.
     */
    public static final String REPOSITORY_SYNCHRONISATION_UPDATE_XML_NAME = "repositorySynchronisation.update.xml";
    /**
     * Document name combining the library folder with the script file name;
     * readRepositorySynchronisationScript and writeRepositorySynchronisationScript both address
     * the script through it.
     */
    public static DocumentName REPOSITORY_SYNCHRONISATION_DOCUMENT_NAME = new DocumentName(FolderName.LIB_FOLDER_NAME,
    		REPOSITORY_SYNCHRONISATION_UPDATE_XML_NAME);
    
    /** Meldung bei abgeschalteter Paket-Aktivierung. */
    private static final String PACKAGE_ACTIVATION_IS_DISABLED = "Package activation is disabled.";
	
	/**
	 * The notification link is only set up when dorrevia.env.mtext.internalapi.activation is true in
	 * originalConfiguration. Otherwise mNotificationServer stays null, and close, equals and
	 * hashCode all allow for that. A failed connection aborts construction with an MTextException
	 * that wraps the cause.
	 */
	public MTextActivationServerImpl(ClientCommunication comm, String userName, String password,
			TaskResultInit data, MTextOptions options, Properties originalConfiguration,  boolean usingSSO, boolean autoLogin)
			throws MTextException           
	{
		// The base class must finish its session setup before the notification link is connected,
		// because connect receives this instance.
		super(comm, userName, password, data, options, originalConfiguration,usingSSO,autoLogin);
		Debug.message("Activation of uncommitted resources is " + 
				(data.getActivateUncommited() ? "enabled." : "disabled."), 4);
	    // Only a value that Boolean.parseBoolean accepts as true enables the link: "true" in any
	    // case enables it, while "yes" or "1" leave it disabled.
	    boolean initInternalApi = getBooleanProperty(originalConfiguration, "dorrevia.env.mtext.internalapi.activation", false);
		if (initInternalApi) {
		    mNotificationServer = new NotificationServerLink();
		    try {
                mNotificationServer.connect(this, originalConfiguration);
            } catch (NotificationClientException e) {
                throw new MTextException(e.getMessage(), e);
            }
		}
		else {
		    mNotificationServer = null;
		}
		// The project root folder is always built; only the content hub root folder is optional.
		mProjectRootFolder = new ProjectRootFolderImpl(this);
	    // The folder is constructed with this instance before the flag is tested, so code run
	    // during that construction can call dontInitializeContentHubRootFolder and still be
	    // honoured on the next line.
	    mContentHubRootFolder = new ContentHubRootFolderImpl(this);
		// The field initializer has already set the flag to true by now, so only a call made while
		// the previous line ran can turn it false.
		if (!mInitializeContentHubRootFolder) {
		    mContentHubRootFolder = null;
		}
	}
	
	/**
	 * Has an effect only when called during the content hub root folder construction in the
	 * constructor, since the flag is not read anywhere else.
	 */
	void dontInitializeContentHubRootFolder() {
		mInitializeContentHubRootFolder = false;
	}
	
	/**
	 * Returns defaultValue when there is no configuration or no entry for the key; otherwise the
	 * text is parsed with Boolean.parseBoolean, so an unrecognised value such as "on" gives false
	 * rather than the default.
	 */
	private static boolean getBooleanProperty(Properties configuration, 
			String property, boolean defaultValue) {
		if (configuration == null) {
			return defaultValue;
		}
		String value = configuration.getProperty(property);
		if (value == null) {
			return defaultValue;
		}
		return Boolean.parseBoolean(value);
	}
	
	/**
	 * Shuts down in order: the notification link first, then the user helper's cached lists, and
	 * the base session last, so neither holds on to a session that is already closed.
	 */
	@Override
	public void close() throws MTextInstanceClosedException,
			MTextCommunicationException {
	    if (mNotificationServer != null) {
	        mNotificationServer.close();
	    }
	    if (mMUserHelper != null) {
	        mMUserHelper.invalidateLists();
	        mMUserHelper = null;
	    }
		super.close();
	}
	
	/**
	 * Requests every project with group ident -1 and wraps the result unmodifiable; it does
	 * nothing while the cache is filled, so repeated calls cost one server round trip until
	 * refresh clears mProjects.
	 */
	private void loadProjects()
	{
		if(mProjects == null)
		{
            ArrayList<ExtendedProjectInformation> projectList = retrieveProjectInformationList(-1);
			mProjects = Collections.unmodifiableList(projectList);
		}
	}
	
    /**
     * The iterator runs over the unmodifiable cache, so calling remove on it throws
     * UnsupportedOperationException.
     */
    @Override
    public Iterator<ExtendedProjectInformation> getProjects() throws MTextCommunicationException
    {
    	loadProjects();
        return mProjects.iterator();
    }
    
    /**
     * Loads the cache if needed and scans it linearly, returning the first project whose name
     * matches exactly and case-sensitively, or null when none matches; a null name matches nothing
     * because equals(null) is false.
     */
    @Override
    public ExtendedProjectInformation getProjectByName(String name)
    {
    	loadProjects();
    	for (ExtendedProjectInformation project : mProjects) {
			if (project.getName().equals(name)) {
				return project;
			}
		}
    	return null;
    }
    
    /**
     * Throws once the session is closed; otherwise returns the instance built in the constructor.
     */
    @Override
    public IProjectRootFolder getProjectRootFolder() throws MTextInstanceClosedException
    {
    	checkInstanceClosed();
    	return mProjectRootFolder;
    }

    /**
     * Can return null when the content hub root folder was disabled during construction.
     */
    public IContentHubRootFolder getContentHubRootFolder() throws MTextInstanceClosedException
    {
        checkInstanceClosed();
        return mContentHubRootFolder;
    }
    
	/**
	 * Asks the root folder for the favourites folder and for its Personal and Group subfolders,
	 * passing true each time, and returns only the favourites folder itself. Folder lookup
	 * failures become FolderCreationException carrying the failed folder; communication and
	 * argument failures are reported as MTextInstanceClosedException.
	 */
	@Override
	public Folder getFavouritesRootFolder()
		throws			MTextInstanceClosedException,
                        FolderCreationException {
    	checkInstanceClosed();
		RootFolderImpl root = (RootFolderImpl) getRootFolder();
        try {
            Folder result = (Folder) root.getFolderByName(FolderName.FAVOURITES_ROOT_FOLDER.getName(), true);
            root.getFolderByName(new FolderName(FolderName.FAVOURITES_ROOT_FOLDER, "Personal").getName(), true);
            root.getFolderByName(new FolderName(FolderName.FAVOURITES_ROOT_FOLDER, "Group").getName(), true);
            return result;
        } catch (FolderNotFoundException e) {
            throw new FolderCreationException(e.getMessage(), (Folder) e.getFolder(), e);
        } catch (MTextCommunicationException e) {
            throw new MTextInstanceClosedException(e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            throw new MTextInstanceClosedException(e.getMessage(), e);
        }
	}

    /**
     * Maps the stored package type number to the enum: 1 gives COMPLETE, 2 gives UPDATE, and any
     * other value, including 0, gives null, which callers must allow for.
     */
    static ActivationPackageType packageTypeFromDatabaseValue(int value) {
        ActivationPackageType type;
        switch (value) {
        case 1:
            type = ActivationPackageType.COMPLETE;
            break;
        case 2:
            type = ActivationPackageType.UPDATE;
            break;
        default:
            type = null;
            break;
        }
        return type;
    }
    
	/**
	 * Invalidates caches by setting them to null, so the next accessor reloads from the server.
	 * ROLES also drops the role dictionaries and ATTRIBUTEDEFINITIONS also drops the attribute
	 * dictionaries. ALL clears every list cache but leaves server statistics alone; only
	 * STATISTICS clears those, and it does so under the statistics lock.
	 */
	@Override
	public void refresh(MTextActivationServer.ListType listType)
	{
		switch (listType)
		{
			case ALL:
			    mPackages = null;
			    mProjects = null;
			    mRoles = null;
			    mUsers = null;
			    mCompanies=null;
			    mRoleDictionaries = null;
			    mAttributeDefinitions = null;
			    mAttributeDictionaries = null;
			    mErasers=null;
				break;
			case PROJECTS:
			    mProjects = null;
				break;
			case PACKAGE_GROUPS:
				mPackages = null;
				break;
			case USERS:
			    mUsers = null;
				break;
			case ROLES:
			    mRoles = null;
			    mRoleDictionaries = null;
			    break;
			case COMPANIES:
			    mCompanies = null;
			    break;
			case STATISTICS:
			    synchronized (mServerStatisticsLock) {
			        mServerStatistics = null;
                }
			    break;
			case ATTRIBUTEDEFINITIONS:
	            mAttributeDefinitions = null;
	            mAttributeDictionaries = null;
	            break;
	        case ERASERS:
	            mErasers = null;
	            break;
            default:
                break;	
		 }
	}

	/**
	 * Iterates the unmodifiable package group cache, loading it first if needed.
	 */
	@Override
	public Iterator<ActivationPackageGroup> getPackageGroups()
	{
		loadPackageGroups();
		return mPackages.iterator();
	}

	/**
	 * Linear, case-sensitive scan of the package group cache; returns null when no group has this
	 * name.
	 */
	@Override
	public ActivationPackageGroup getPackageGroupByName(String name)
	{
		loadPackageGroups();
		for (ActivationPackageGroup group : mPackages) {
			if (group.getName().equals(name))
				return group;
		}
		return null;
	}
	
	/**
	 * Builds groups from one flat server list by starting a new group whenever the name differs
	 * from the previous entry. Same-named entries therefore join one group only when they are
	 * adjacent: names A, A, B give two groups, A with two packages and B with one, whereas A, B, A
	 * give three groups.
	 */
	private void loadPackageGroups()
	{
		if(mPackages == null)
		{
			TaskGetPackageGroupListData task = new TaskGetPackageGroupListData();
		
			TaskResultPackageGroupList result = (TaskResultPackageGroupList) executeSingleTask(task);
		
			ArrayList<ActivationPackageGroup> packageList = new ArrayList<>();			
			String lastName = null;
			ActivationPackageGroupImpl current = null;
			ArrayList<ActivationPackageInformation> currentList = null;
			
			for(int i = 0; i<result.getCount(); i++)
			{
				TaskResultPackageGroupInfo next = result.get(i);
				// A name change closes the previous group by handing it its collected package list
				// before a new group and list are started.
				if (lastName == null || !lastName.equals(next.getName())) {
					if (current != null)
						current.setPackages(currentList);
					lastName = next.getName();
					current = new ActivationPackageGroupImpl(lastName, this);
					packageList.add(current);
					currentList = new ArrayList<>();
				}
				if (currentList != null)
					currentList.add(new ActivationPackageInformationImpl(this, next));
			}
			// The last group is never closed inside the loop because no later name change follows
			// it, so its packages are assigned here; with zero results current stays null and the
			// cache becomes an empty list.
			if (current != null)
				current.setPackages(currentList);
			mPackages = Collections.unmodifiableList(packageList);
		}
	}
	
    /**
     * Uncached query for the packages of the named group; each result entry becomes its own
     * ActivationPackageInformationImpl, in server order.
     */
    ArrayList<ActivationPackageInformation> retrievePackageGroupList(String name)
    {
        TaskGetPackageGroupListData task = new TaskGetPackageGroupListData();
        task.setName(name);
        
        TaskResultPackageGroupList result = (TaskResultPackageGroupList) executeSingleTask(task);
        
        ArrayList<ActivationPackageInformation> packageList = new ArrayList<>();            
        
        for(int i = 0; i<result.getCount(); i++)
            packageList.add(new ActivationPackageInformationImpl(this, result.get(i)));
        
        return packageList;
    }
	
    /**
     * Uncached query for the packages of one project, sent with group id -1 and the project name.
     */
    ArrayList<ProjectActivationInformation> retrieveProjectActivationList(String name) {
        TaskGetPackageInfoData task = new TaskGetPackageInfoData();
        task.setGroupId(-1);
        task.setProjectName(name);

        TaskResultPackageInfo result = (TaskResultPackageInfo) executeSingleTask(task);

        ArrayList<ProjectActivationInformation> packages = new ArrayList<>();

        for (int i = 0; i < result.getCount(); i++)
            packages.add(new ProjectActivationInformationImpl(this,
                    result.get(i)));

        return packages;
    }
    
    /**
     * Fetches one package group's information and throws MTextCommunicationException carrying the
     * server's error text on a non-zero return code.
     */
    ActivationPackageInformation retrievePackageGroupInfo(long groupId) {
        TaskGetPackageGroupInfoData task = new TaskGetPackageGroupInfoData();
        task.setPackageGroup(groupId);
        TaskResultPackageGroupInfo result = (TaskResultPackageGroupInfo)executeSingleTask(task);
        if (result.getReturnCode() != 0) {
            throw new MTextCommunicationException(result.getError());
        }
        return new ActivationPackageInformationImpl(this, result);
    }
    
    /**
     * Sends no folder and the given group ident; every result entry is cast to
     * RuntimeProjectInformation, so a result of another type fails with ClassCastException.
     */
    ArrayList<ExtendedProjectInformation> retrieveProjectInformationList(long ident) {
        TaskGetProjectListData task = new TaskGetProjectListData();
        task.setFolder(null);
        task.setGroupId(ident);
        
        TaskResultProjectInfoList result = (TaskResultProjectInfoList) executeSingleTask(task);
        
        ArrayList<ExtendedProjectInformation> projectList = new ArrayList<>();
        
        for(int i = 0; i<result.getCount(); i++)
        {
            RuntimeProjectInformation project = (RuntimeProjectInformation) result.get(i);
            projectList.add(new ExtendedProjectInformationImpl(project, this));
        }
        
        return projectList;
    }

    /**
     * Like retrieveProjectActivationList, but with a caller-chosen group ident instead of -1.
     */
    ArrayList<ProjectActivationInformation> retrieveProjectPackagesList(long ident, String name)
    {
        TaskGetPackageInfoData task = new TaskGetPackageInfoData();
        task.setGroupId(ident);
        task.setProjectName(name);
        
        TaskResultPackageInfo result = (TaskResultPackageInfo) executeSingleTask(task);
        
        ArrayList<ProjectActivationInformation> packages = new ArrayList<>();            
        
        for(int i = 0; i<result.getCount(); i++)
            packages.add(new ProjectActivationInformationImpl(this, result.get(i)));
        
        return packages;        
    }
	
    /**
     * Reads the package content as structured data. A non-zero return code and a parse failure
     * (SAXException or IOException) both end in one ReadPackageContentException, whose plain and
     * localized messages carry the underlying error text.
     */
    public UpdatePackageContent retrievePackageContentXml(long packageId)
            throws ReadPackageContentException {
        TaskGetPackageContentData task = new TaskGetPackageContentData();
        task.setPackageId(packageId);

        TaskResultPackageContent taskResult = (TaskResultPackageContent) executeSingleTask(task);

		UpdatePackageContent result = null;
		Exception error = null;
        if (taskResult.getReturnCode() != 0) {
            error = new Exception(taskResult.getError());
		} else {
			try {
				result = taskResult.getUpdatePackageContent();
            } catch (SAXException | IOException ex) {
				error = ex;
			}
		}
		
        if (error != null) {
            throw new ReadPackageContentException("Error reading activation package content:" + error.getMessage(), 
                    Messages.getString("MTextActivationServerImpl.ERROR_READING_CONTENT") + error.getLocalizedMessage());
		}

        return result;
	}
    
    /**
     * Requests the full raw content instead of the parsed form and returns it as an in-memory
     * stream over the received bytes.
     */
    public InputStream retrievePackageContentData(long packageId) {
        TaskGetPackageContentData task = new TaskGetPackageContentData();
        task.setPackageId(packageId);
        task.setRetrieveFullContent(true);

        TaskResultPackageContent taskResult = (TaskResultPackageContent) executeSingleTask(task);
        return new ByteArrayInputStream(taskResult.getContentData());
    }	
	
	/**
	 * Chooses the folder class from the parent: children of a project folder become project
	 * folders, the system folder under the extended root and everything below it become system
	 * folders, and all other folders become extended folders.
	 */
	@Override
    protected FolderImpl createFolderInstance(AbstractFolderImpl parent, String name, long folderId) {
	    if (parent instanceof IProjectFolder) {
	        return new ProjectFolderImpl(this, parent, name, folderId);
	    } else if (parent instanceof ExtendedRootFolderImpl && FolderName.SYSTEM_FOLDER.getLastPathElement().equals(name)) {
	        return new SystemFolderImpl(this, parent, name, folderId);
	    } else if (parent instanceof SystemFolderImpl) {
	        return new SystemFolderImpl(this, parent, name, folderId);
	    } else {
	        return new ExtendedFolderImpl(this, parent, name, folderId);
	    }
	}		
	
    /**
     * Each call returns a new server job bound to this session.
     */
    @Override
	public ServerJob createJob() throws MTextInstanceClosedException {
		return new ServerJobImpl(this);
	}
	
	/**
	 * Supplies the extended root folder class, which createFolderInstance relies on when
	 * recognising the system folder.
	 */
	@Override
	protected RootFolderImpl createRootFolderInstance() {
		return new ExtendedRootFolderImpl(this);
	}
	
    /**
     * Rights type 1 yields a user rights list, which the cast relies on. Rights entry i and user
     * entry i describe the same assignment and are paired into one FolderUserRights.
     */
    List<FolderUserRights> retrieveFolderUserRights(long folderId) {
        TaskGetFolderRightsData task = new TaskGetFolderRightsData();
        task.setFolderId(folderId);
        task.setRightsFor(1);
        TaskResultFolderUserRightsList result = (TaskResultFolderUserRightsList) executeSingleTask(task);
        ArrayList<FolderUserRights> folderUserRights = new ArrayList<>();
        for (int i = 0; i < result.getCount(); i++) {
            TaskResultGetFolderRights r = result.getRights(i);
            FolderAccessRightsImpl right = new FolderAccessRightsImpl(r.getFolderRights(), 
                    r.isFromRole(), r.isInherited());
            ResultUserInformation u = result.getUser(i);
            MTextUserImpl user = createUserInformation(u);
            folderUserRights.add(new FolderUserRightsImpl(right, user));
        }
        return folderUserRights;
    }

    /**
     * Copies only GUID, presentation name, department key and active flag into a lightweight user
     * object.
     */
    private MTextUserImpl createUserInformation(ResultUserInformation u) {
        return new MTextUserImpl(u.getGuid(), u.getPresentationName(),
                u.getDepartmentKey(), u.isActive());
    }

    /**
     * Rights type 2 yields the role rights list; entry i of the rights is paired with role i, as
     * for user rights.
     */
    List<FolderRoleRights> retrieveFolderRoleRights(long folderId) {
        TaskGetFolderRightsData task = new TaskGetFolderRightsData();
        task.setFolderId(folderId);
        task.setRightsFor(2);
        TaskResultFolderRoleRightsList result = (TaskResultFolderRoleRightsList) executeSingleTask(task);
        ArrayList<FolderRoleRights> folderUserRights = new ArrayList<>();
        for (int i = 0; i < result.getCount(); i++) {
            TaskResultGetFolderRights r = result.getRights(i);
            FolderAccessRightsImpl right = new FolderAccessRightsImpl(r.getFolderRights(), 
                    r.isFromRole(), r.isInherited());
            ResultRoleInformation u = result.getRole(i);
            MTextRoleImpl user = createRoleInformation(u);
            folderUserRights.add(new FolderRoleRightsImpl(right, user));
        }
        return folderUserRights;
    }

	/**
	 * Iterates the mutable user cache directly, loading it first if needed.
	 */
	@Override
	public Iterator<MTextUser> getUsers() {
	    loadUsers();
		return mUsers.iterator();
	}

	/**
	 * Loads the whole user list to count it; there is no separate count request.
	 */
	@Override
	public int getUserCount() {
	    loadUsers();
		return mUsers.size();
	}

	/**
	 * Synchronized so concurrent loads do not interleave while building one request. New objects
	 * get missing properties filled locally and are not sent. For existing objects, the union of
	 * missing, non-computed properties across all users is fetched in one request for the users
	 * that lack something. The returned property sets are then assigned back in request order.
	 */
	@Override
	public synchronized void loadUserProperties(List<MUserObject> userObjects, List<UserProperty<?>> props)
			throws LoadUserPropertiesException {
		if (userObjects.isEmpty()) {
			return;
		}
		List<Object> ids = new ArrayList<>();
		List<MUserObject> requstedUsers = new ArrayList<>();
		List<UserProperty<?>> missingProps = new ArrayList<>();
		for (MUserObject user : userObjects) {
			UserProperties userProps = user.getUserProperties();
			// An object not yet stored has nothing on the server, so requested properties it lacks
			// get local defaults and the user is skipped for the server request.
			if (user.isNew()) {
				fillKnownUserProperties(user, userProps, props);
				for (UserProperty<?> prop : props) {
					if (!userProps.containsProperty(prop)) {
						Object value = null;
						Class<?> propertyClass = 
							prop.getPropertyClass();
						if (propertyClass == String.class) {
							// Defaults are chosen by property class: "" for String, 0 for Integer,
							// and null for any other class.
							value = "";							
						}
						else if (propertyClass == Integer.class) {
							value = 0;
						}
						userProps.setProperty(null, prop, value, true);							
					}
				}
				continue;
			}
			// allFound turns false as soon as one requested property is absent; it decides whether
			// this user's key joins the request.
			boolean allFound = true;
			if (userProps != null) {
				for (UserProperty<?> prop : props) {
					boolean propPresent = userProps.containsProperty(prop);
					allFound = propPresent && allFound;
					// A property is requested once even if several users lack it, and computed
					// properties are never requested.
					if (!propPresent && !missingProps.contains(prop) && !userProps.isComputed(prop)) {
						missingProps.add(prop);
					}
				}
			} else {
				allFound = false;
				// A user without any property object lacks everything, so the whole requested list
				// becomes the missing list.
				missingProps = props;
			}
			if (!allFound) {
				requstedUsers.add(user);
				ids.add(user.getKey());
			}
		}
		// Every user already had all properties, so no server call is made.
		if (ids.isEmpty()) {
			return;
		}
		TaskResultGetUserProps results = null;
		// The missing list can be empty while users still lack properties, when those properties
		// are all computed; then no request is sent and only the locally known values are filled
		// in.
		if (!missingProps.isEmpty()) {
			TaskGetUserPropsData taskGetUserPropsData = new TaskGetUserPropsData();
			taskGetUserPropsData.setUserIDs(ids);
			taskGetUserPropsData.setRequiredProps(missingProps);
			// The object type of the first entry is used for the whole request, so all objects
			// passed in one call are expected to share a type.
			taskGetUserPropsData.setObjectType(userObjects.get(0).getObjectType());
				results = (TaskResultGetUserProps) executeSingleTask(taskGetUserPropsData);
				if (results.getReturnCode() != 0) {
					throw new LoadUserPropertiesException("Error getting User properties: " + results.getError(),
							MessageFormat.format(Messages.getString("MTextActivationServerImpl.USER_PROPS_READ_ERROR"), results.getError()));
				}
			}
		// Results come back in the order of the ids sent, so the i-th result belongs to the i-th
		// requested user.
		int i = 0;
        for (MUserObject user : requstedUsers) {
            UserProperties userProperties;
            if (results == null) {
                userProperties = user.getUserProperties();
            } else {
                userProperties = results.get(i++);
            }
            // Known values such as the GUID are set after the server data arrives, so they
            // override anything in the fetched set.
            fillKnownUserProperties(user, userProperties, props);
            if (results != null) {
                // Without a server result the user's own property object was modified in place, so
                // there is nothing to assign back.
                user.setUserProperties(userProperties, true);
            }
        }
	}

    /**
     * Only the GUID is known locally, and only for MTextUser objects when it was requested; all
     * other properties are left to the server.
     */
    @Override
    public void fillKnownUserProperties(MUserObject user, UserProperties userProperties, List<UserProperty<?>> props) {
        if (user instanceof MTextUser && props.contains(UserProperty.GUID)) {
            userProperties.setProperty(null, UserProperty.GUID, ((MTextUser)user).getGuid(), true);
        }
    }
	
    /**
     * Loads users once; later calls reuse the cache until refresh(USERS) or refresh(ALL).
     */
    private void loadUsers() {
        if (mUsers == null) {
            mUsers = retrieveAllUsers();
        }
    }

    /**
     * List type 0 yields the user list, as the cast to TaskResultUserList requires.
     */
    private List<MTextUser> retrieveAllUsers() {
        List<MTextUser> list;
        TaskGetGlobalMUserListData task = new TaskGetGlobalMUserListData();
        task.setListType(0);
        TaskResultUserList result = (TaskResultUserList) executeSingleTask(task);
        list = new ArrayList<>();
        for (int i = 0; i < result.getCount(); i++) {
            ResultUserInformation r = result.get(i);
            MTextUser user = createUserInformation(r);
            list.add(user);
        }
        return list;
    }
    
    /**
     * Iterates the role cache, loading it first if needed.
     */
    @Override
    public Iterator<MUserRole> getUserRoles() {
        loadRoles();
        return mRoles.iterator();
    }

    /**
     * Loads roles once until refresh clears them.
     */
    private void loadRoles() {
        if (mRoles == null) {
            mRoles = retrieveAllRoles();
        }
    }

    /**
     * List type 1 yields the role list, as the cast to TaskResultRoleList requires.
     */
    private List<MUserRole> retrieveAllRoles() {
        List<MUserRole> list;
        TaskGetGlobalMUserListData task = new TaskGetGlobalMUserListData();
        task.setListType(1);
        TaskResultRoleList result = (TaskResultRoleList) executeSingleTask(task);
        list = new ArrayList<>();
        for (int i = 0; i < result.getCount(); i++) {
            ResultRoleInformation r = result.get(i);
            MTextRoleImpl role = createRoleInformation(r);
            list.add(role);
        }
        return list;
    }

    /**
     * Carries key, name, dictionary key, active and read-only flags into the role object.
     */
    private MTextRoleImpl createRoleInformation(ResultRoleInformation r) {
        return new MTextRoleImpl(r.getKey(), r.getName(), r.getDictKey(),
                r.isActive(), r.isReadOnly());
    }
    
    /**
     * List type 4 produces attribute dictionaries; any other type, in practice 3, produces role
     * dictionaries. removeNewUserObject tells them apart by these two classes.
     */
    private MUserDictionaryImpl createUserDictionaryInformation(ResultUserDictionaryInformation r, int listType) {
		if (listType == 4) {
			return new MAttrDictionaryImpl(r.getKey(), r.getName(), r.getParentKey(),
	                r.isReadOnly());
		}
        return new MRoleDictionaryImpl(r.getKey(), r.getName(), r.getParentKey(),
                r.isReadOnly());
    }
    
    /**
     * Closes the caller's package stream once its contents have been read into the task, even if
     * reading fails. The install date is in epoch milliseconds, with 0 when no activation date was
     * set.
     */
    private void addPackage(MTextRequestData request, InputStream packageData, 
            long installDate, boolean ignoreDependencies) 
            throws IOException {
        try (InputStream stream = packageData) {
            TaskWritePackSetData taskData = new TaskWritePackSetData();
            taskData.readFromStream(packageData);
            taskData.setInstallDate(installDate);
            taskData.setIgnoreDependencies(ignoreDependencies);
            request.addTaskData(taskData);
        }         
    }
    
    /**
     * Orders packages so that each comes after every package it depends on that is also in the
     * list. Each round takes the first ready package in version order. With A 1.0 having no
     * dependencies and B 1.0 depending on A 1.0, A is placed first and B second. When no remaining
     * package is ready, the rest form a cycle and SendActivationPackageException is thrown
     * describing it.
     */
    public List<ActivationPackage> sortDependencies(List<ActivationPackage> dependencyList) 
            throws SendActivationPackageException {
        HashMap<String, ActivationPackage> remaining = new HashMap<>();
        // Compares parsed version numbers, and falls back to comparing the name-and-version
        // strings when either label cannot be parsed, so packages with unparsable versions still
        // get a deterministic order.
        TreeSet<ActivationPackage> remainingSorted = new TreeSet<>((o1, o2) -> {
            PackageVersionNumber v1;
            try {
                v1 = PackageVersionNumber.createFromLabel(o1.getName(), o1.getVersion());
            } catch (InvalidPackageVersionNumberException e) {
                Debug.message("Error parsing package version number." + o1.getName() + " " + o1.getVersion(), 
                        3);
                return o1.getNameAndVersion().compareTo(o2.getNameAndVersion());
            }
            PackageVersionNumber v2;
            try {
                v2 = PackageVersionNumber.createFromLabel(o2.getName(), o2.getVersion());
            } catch (InvalidPackageVersionNumberException e) {
                Debug.message("Error parsing package version number." + o2.getName() + " " + o2.getVersion(), 
                        3);
                return o1.getNameAndVersion().compareTo(o2.getNameAndVersion());
            }
            return v1.compareTo(v2);
        });
        ArrayList<ActivationPackage> result = new ArrayList<>();
        for (ActivationPackage inf : dependencyList) {
            // The map is keyed by name-and-version because dependency strings are looked up
            // against exactly that key.
            remaining.put(inf.getNameAndVersion(), inf);
            remainingSorted.add(inf);
        }
        // Each pass removes at most one package, so n packages need n passes, each scanning the
        // remaining ones.
        while (!remaining.isEmpty()) {
            Iterator<ActivationPackage> it = remainingSorted.iterator();
            boolean found = false;
            while (it.hasNext()) {
                ActivationPackage info = it.next();
                Iterator<ActivationPackageDependency> deps = info.getDependencies().iterator();
                boolean valid = true;
                while (deps.hasNext()) {
                    ActivationPackageDependency dep = deps.next();
                    String depName = dep.getDependencyString();
                    // Only dependencies still waiting in the list block a package; dependencies
                    // outside the list are treated as met.
                    if (remaining.containsKey(depName)) {
                        valid = false;
                        break;
                    }
                }
                if (valid) {
                    result.add(info);
                    remaining.remove(info.getNameAndVersion());
                    remainingSorted.remove(info);
                    found = true;
                    break;
                }
            }
            // A full pass found no ready package, so every remaining package waits on another
            // remaining one.
            if (!found) {
                // circular dependencies
                StringBuffer info = new StringBuffer();
                Iterator<ActivationPackage> it2 = remaining.values().iterator();
                while (it2.hasNext()) {
                    ActivationPackage pi = it2.next();
                    List<ActivationPackage> cycle = new ArrayList<>();
                    // Describes the remaining packages one after another and stops after the first
                    // description that ran into a cycle.
                    if (!printDependencies(cycle, info, remaining, pi)) {
                        break;
                    }
                }
                throw new SendActivationPackageException(
                        MessageFormat.format("Circular dependencies found in packages {0}", info), 
                        MessageFormat.format(Messages.getString("MTextActivationServerImpl.CIRCULAR_DEPENDENCIES"), info),
                        "", "");
            }
        }
        return result;
    }
    
    /**
     * Appends a dependency tree for actPackage, indented one space per nesting level, and returns
     * false as soon as a package already on the current path comes up again. For A depending on B
     * and B on A the text reads A(, then B( one level deeper, then A marked "=> cycle detected".
     * The path list is restored when a branch finishes without a cycle.
     */
    protected static boolean printDependencies(List<ActivationPackage> cycle, StringBuffer buffer, 
            HashMap<String, ActivationPackage> remaining, 
            ActivationPackage actPackage) {
        buffer.append("\n");
        buffer.append(" ".repeat(cycle.size()));
        buffer.append(actPackage.getNameAndVersion());
        if (cycle.contains(actPackage)) {
            buffer.append(" => cycle detected\n");
            return false;
        }
        // The package is on the current path only while its dependencies are being walked, and is
        // removed again afterwards.
        cycle.add(actPackage);
        buffer.append("(");
        Iterator<ActivationPackageDependency> depIt = actPackage.getDependencies().iterator();
        while (depIt.hasNext()) {
            ActivationPackageDependency depInfo = depIt.next();
            ActivationPackage depPackage = remaining.get(depInfo.getDependencyString());
            // Dependencies that are not among the remaining packages are skipped, because only
            // those can be part of the cycle.
            if (depPackage != null) {
                if (!printDependencies(cycle, buffer, remaining, depPackage)) {
                    return false;
                }
            }
        }
        cycle.remove(actPackage);
        buffer.append(")\n");
        return true;
    }

	/**
	 * Refuses when package activation is disabled, then sends with dependency ordering; the
	 * two-argument overload does not check the disabled state itself.
	 */
	@Override
	public void sendActivationPackages(List<ActivationPackage> activationList)
			throws SendActivationPackageException {
	    
        if ( !useActivationPackages() )
        {
            throw new SendActivationPackageException(PACKAGE_ACTIVATION_IS_DISABLED, 
                    PACKAGE_ACTIVATION_IS_DISABLED, "", "");
        }
		sendActivationPackages(activationList, false);
	}
	
	/**
	 * Builds one request with a package-write task per package, in dependency order unless
	 * dependencies are ignored, and sends them together. Result i is matched to package i of the
	 * ordered list to name the failing package. Return codes 1017 and 1016 get dedicated messages;
	 * any other failure ends in a generic error carrying the overall return code.
	 */
	@Override
	public void sendActivationPackages(List<ActivationPackage> activationList,
			boolean ignoreDependencies) throws SendActivationPackageException {
		MTextRequestData request = newRequestData();
		// The sorted order matters twice: the server receives the packages in this order, and
		// error handling maps result indices back onto this same list.
		List<ActivationPackage> ordered = ignoreDependencies ? activationList : sortDependencies(activationList);
		for (ActivationPackage activationPackage : ordered) {
			// A package without an activation date is sent with install time 0.
			long installTime = 0;
			Date actDate = activationPackage.getActivationDate();
			if (actDate != null) {
				installTime = actDate.getTime();
			}
            try {
                addPackage(request, activationPackage.getInputStream(), installTime, ignoreDependencies);
            } catch (IOException ex) {
                throw new SendActivationPackageException(
                        MessageFormat.format("Error reading content of activation package \"{0}\" version \"{1}\":", 
                                activationPackage.getName(), activationPackage.getVersion()), 
                        MessageFormat.format(Messages.getString("MTextActivationServerImpl.ERROR_READING_CONTENT"), 
                                activationPackage.getName(), activationPackage.getVersion(), ex.getLocalizedMessage()),
                        activationPackage.getName(), activationPackage.getVersion(), ex);
            }
		}
		TaskResultSet results;
		try {
		    // Communication failures are rewrapped so that callers only have to deal with
		    // SendActivationPackageException.
		    results = execute(request);
		} catch (MTextCommunicationException e) {
		    throw new SendActivationPackageException(
		            MessageFormat.format("An unexpected communication exception occurred while sending activation packages to the server. ({0})",
		                    e.getMessage()),
		            MessageFormat.format(Messages.getString("MTextActivationServerImpl.UNEXPECTED_COMM_ERROR"),
                            e.getLocalizedMessage()),
                    "", "");
		}
		// Individual results are inspected only when the whole set reports failure; the first
		// result with a dedicated code ends the method.
		if (results.getReturnCode() != 0) {
			for (int i = 0; i < results.getCount(); i++) {
				TaskResult res = results.getResult(i);
				int code = res.getReturnCode();
				if (code != 0) {
				    String packageName ="";
				    String packageVersion = "";
				    // Guards against more results than packages; the package name and version then
				    // stay empty strings.
				    if (i < ordered.size()) {
				        ActivationPackage activationPackage = ordered.get(i);
				        packageName = activationPackage.getName();
				        packageVersion = activationPackage.getVersion();
				    }
					switch(code) {
					    case 1017:
	                        throw new SendActivationPackageException(
                                    MessageFormat.format("Duplicate activation package. Activation package \"{0}\" version \"{1}\" has already been activated.", 
                                            packageName, packageVersion),
	                                MessageFormat.format(Messages.getString("MTextActivationServerImpl.ERROR_DUPLICATE_PACKAGE_GROUP"), 
	                                        packageName, packageVersion),
                                    packageName, packageVersion);
					    case 1016:
                            throw new SendActivationPackageException(res.getError(), 
                                    MessageFormat.format(Messages.getString("MTextActivationServerImpl.ERROR_INVALID_PACKAGE_CONTENT"),
                                    packageName, packageVersion),
                                    packageName, packageVersion);
					    default:
					        break;
					}
				}
			}
			// Reached when no individual result carried 1017 or 1016, including when every
			// individual code was 0.
			String parameter = String.valueOf(results.getReturnCode());
            throw new SendActivationPackageException(
                    MessageFormat.format("Error sending activation package (RC = {0})", parameter),
                    Messages.format("MTextActivationServerImpl.ERROR_SENDING_PACKAGE", parameter), "", "");
		}
	}

    /**
     * Loads the component list under the lock if it is missing and returns the current list
     * object; later pushes from the notification link update that same object.
     */
    @Override
    public ServerList getServerComponents() throws MTextCommunicationException
    {
        ServerListImpl result;
        synchronized (mServerStatisticsLock) {
            if (mServerStatistics == null) {
                reloadServerComponents();
            }
            result = mServerStatistics;
        }
        return result;
    }

    /**
     * Replaces the list with a fresh empty one and refills it from the server. On a non-zero
     * return code the list stays empty rather than null, so it is not requested again until
     * refresh(STATISTICS).
     */
    private void reloadServerComponents() {
        synchronized (mServerStatisticsLock) {
            mServerStatistics = new ServerListImpl();
            TaskGetStatisticsListData task = new TaskGetStatisticsListData();
            TaskResultStatisticsList result = (TaskResultStatisticsList)executeSingleTask(task);
            if (result.getReturnCode() == 0) {
                // Each entry is routed through addRemoteComponent, which also notifies server list
                // listeners about components it has not seen before.
                for (TaskResultStatisticsList.ServerInstanceData data : result.getList()) {
                    addRemoteComponent(data.getNfyClientId(), getServerType(data.getComponent()), data.getStats(), 
                            data.getComponent());
                }
            }
        }
    }

    /**
     * Ignores components of unknown type. A known component already in the list only gets its
     * statistics replaced; a new one is wrapped in the matching statistics class, added to the
     * list and announced to listeners. Listener notification happens outside the lock-held blocks
     * of this method.
     */
    private void addRemoteComponent(String serverId, ServerType serverType, 
            TaskResultStatistics data, ComponentId component) {
        if (serverType == null) {
            return;
        }
        ServerStatisticsImpl server = null;
        synchronized (mServerStatisticsLock) {
            if (mServerStatistics != null) {
                server = (ServerStatisticsImpl) mServerStatistics.getServerComponent(serverType, serverId);
            }
        }
        if (server != null) {
            server.setData(data);
        } else {
            switch (serverType) {
            case ACTIVATION:
                server = new ActivationServerStatisticsImpl(data);
                synchronized (mServerStatisticsLock) {
                    // The list can have been cleared by refresh(STATISTICS) between the lookup and
                    // this point, so the add is skipped when it is null.
                    if (mServerStatistics != null) {
                        mServerStatistics.add(server);
                    }
                }
                fireServerAdded(serverId, ServerType.ACTIVATION, server);
                break;
            case MTEXT:
                server = new MTextServerStatisticsImpl(data);
                synchronized (mServerStatisticsLock) {
                    if (mServerStatistics != null) {
                        mServerStatistics.add(server);
                    }
                }
                fireServerAdded(serverId, ServerType.MTEXT, server);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Text components map to MTEXT and installer components to ACTIVATION; any other component
     * yields null, which addRemoteComponent ignores.
     */
    private ServerType getServerType(ComponentId component) {
        ServerType serverType = null;
        if (ComponentId.TEXT.equals(component)) {
            serverType = ServerType.MTEXT;
        } else if (ComponentId.INSTALLER.equals(component)) {
            serverType = ServerType.ACTIVATION;
        }
        return serverType;
    }

    /**
     * Iterates the copy-on-write list, so listeners added or removed during dispatch do not
     * disturb the loop.
     */
    private void fireServerAdded(String serverId, ServerType serverType, 
            ServerStatistics server) {
        for (ServerListListener mServerListListener : mServerListListeners) {
            mServerListListener.serverAdded(serverId, serverType, server);
        }
    }

    /**
     * Uses the statistics the remote client published for the component, or an empty statistics
     * object tagged with the client id when none were published.
     */
    private TaskResultStatistics getStatistics(RemoteClientInfo item, ComponentId component) {
        TaskResultStatistics data = (TaskResultStatistics)item.getDetails(component);
        if (data == null) {
            data = new TaskResultStatistics();
            data.setServerId(item.getClientId());
        }
        return data;
    }

    /**
     * Needs document admin permission. A first job opens every listed document read-write without
     * transferring content; documents that fail are recorded and dropped. A second job sets the
     * versioning flag on the remaining documents, saves and closes them. All per-document failures
     * from both jobs are reported together in one DocumentsException at the end.
     */
    @Override
    public void setDocumentsVersioning(List<DocumentInformation> documentList, boolean versioning,
            boolean removeOldVersions) throws DocumentsException {
        if (!isUserPermissionGranted(UserPermission.DOCUMENT_ADMIN)) {
            throw new DocumentsException("Insufficient permission.", Messages.getString("MTextActivationServerImpl.ERROR_INSUFFICIENT_PERMISSIONS"));
        }
        Job job = createJob();
        ConfigurationFactory cfgFactory = getConfigurationFactory();
        Configuration jobCfg = cfgFactory.newJobConfiguration();
        // The jobs are configured to execute everything, and per-document failures are collected
        // from the JobExecutionException reasons afterwards.
        jobCfg.put("executionStrategy", JobExecutionStrategy.EXECUTE_EVERYTHING);
        List<DocumentOperationException> failed = new ArrayList<>();
        try {
            job.setConfiguration(jobCfg);
            job.begin();
            List<Document> docs = new ArrayList<>();
            for (Iterator<DocumentInformation> docInfoIt = documentList.iterator(); docInfoIt.hasNext();) {
                DocumentInformation document = docInfoIt.next();
                Configuration cfg = cfgFactory.newOpenTextDocumentConfiguration();
                cfg.put("transferContent", Boolean.FALSE);
                // Only when versioning is being switched off and old versions are to be removed is
                // overwriteLastVersion set to false in the open configuration.
                if (!versioning && removeOldVersions) {
                    cfg.put("overwriteLastVersion", Boolean.FALSE);
                }
                docs.add(job.openTextDocument(document.getQualifiedDocumentName(), DocumentAccessMode.READ_WRITE, cfg));
            }
            try {
                job.execute();
            } catch (JobExecutionException e) {
                
                // Only DocumentException reasons name a document; other reasons in the exception
                // are skipped.
                for (Iterator<Exception> it = e.getReasons(); it.hasNext();) {
                    Exception next = it.next();
                    if (next instanceof DocumentException) {
                        Document failedDocument = ((DocumentException)next).getDocument();
                        failed.add(new DocumentOperationException(((DocumentImpl)failedDocument).intGetDocumentInformation(), next.getMessage(), next.getLocalizedMessage()));
                        // A document that failed to open is left out of the second job, so it is
                        // reported once rather than failing again.
                        docs.remove(failedDocument);
                    }
                }
            }
            // A new job is needed because the first one has already been executed.
            job = createJob();
            jobCfg = cfgFactory.newJobConfiguration();
            jobCfg.put("executionStrategy", JobExecutionStrategy.EXECUTE_EVERYTHING);
            job.setConfiguration(jobCfg);
            job.begin();
            for (Iterator<Document> it = docs.iterator(); it.hasNext(); ) {
                Document document = (Document)it.next();
                job.assignDocument(document);
                ((PersistentDocument)document).setVersioning(!versioning);
                ((PersistentDocument)document).setVersioning(versioning);
                ((PersistentDocument)document).save();
                document.close();
            }
            try {
                job.execute();
            } catch (JobExecutionException e) {
                for (Iterator<Exception> it = e.getReasons(); it.hasNext();) {
                    Exception next = it.next();
                    if (next instanceof DocumentException) {
                        Document failedDocument = ((DocumentException)next).getDocument();
                        failed.add(new DocumentOperationException(((DocumentImpl)failedDocument).intGetDocumentInformation(), next.getMessage(), next.getLocalizedMessage()));
                    }
                }
            }  
        } catch (JobInProgressException e) {
            // never occurs as the job is new
        } catch (InvalidMTextInstanceException e) {
            // ignored
        } catch (MTextCommunicationException e) {
            throw new DocumentsException(
                    "Failed to modify document versioning state due to a problem in communication with the server.",
                    Messages.getString("MTextActivationServerImpl.UPDATE_VERSIONING_COMM_ERROR"), e);
        } catch (JobNotTerminatedException e)  {
            // never occurs for a new job
        }
        // One failure and several failures use different message texts; both list the quoted
        // qualified document names.
        if (!failed.isEmpty()) {
            if (failed.size() == 1) {
                throw new DocumentsException(failed.toArray(new DocumentOperationException[0]), 
                        MessageFormat.format("Failed to modify the versioning flag of the document {0}.", formatDocumentNames(failed)),
                        MessageFormat.format(Messages.getString("MTextActivationServerImpl.UPDATE_VERSIONING_ERROR"), 
                                formatDocumentNames(failed)));
            } else {
                throw new DocumentsException(failed.toArray(new DocumentOperationException[0]), 
                        MessageFormat.format("Failed to modify the versioning flag of the following documents: {0}", formatDocumentNames(failed)),
                        MessageFormat.format(Messages.getString("MTextActivationServerImpl.UPDATE_VERSIONING_ERROR2"), 
                                formatDocumentNames(failed)));               
            }
        }
    }

    /**
     * Joins the qualified names of the failed documents, each in double quotes and separated by
     * comma and space, for example "/a/x", "/b/y".
     */
    private String formatDocumentNames(List<DocumentOperationException> failed) {
        StringBuilder result = new StringBuilder();
        for (Iterator<DocumentOperationException> it = failed.iterator(); it.hasNext();) {
           DocumentOperationException e = it.next();
           if (!result.isEmpty()) {
               result.append(", ");
           }
           result.append("\"");
           result.append(e.getDocument().getQualifiedDocumentName());
           result.append("\"");
        }
        return result.toString();
    }

    /**
     * Classification of a failed per-document result: extractErrors picks one from the server
     * return code, and both message builders switch on it to choose the text.
     */
    private enum FailureReason {
        noresult,
        unexpected,
        permission,
        notlocked,
        invalidfoldername,
        foldernotfound,
        documentnotfound,
        locked
    }
            
    /**
     * The constant name appears literally in the plain message, as in "Unlock failed for document
     * ...", and selects the localized prefix.
     */
    private enum FailedOperation {
        Unlock,
        Deletion
    }
    
    /**
     * A null list is a no-op and does not even check permissions. Otherwise one unlock task per
     * document is sent in a single request, and failures are collected by extractErrors. One
     * failure rethrows that document's own messages; several failures produce a summary listing
     * the document names.
     */
    @Override
    public void unlockDocuments(List<TextDocumentInformation> documentList) throws DocumentsException {
        if (documentList != null) {
            if (!isUserPermissionGranted(UserPermission.DOCUMENT_ADMIN)) {
                throw new DocumentsException("Insufficient permission.", Messages.getString("MTextActivationServerImpl.ERROR_INSUFFICIENT_PERMISSIONS"));
            }
            MTextRequestData request = newRequestData();
            request.setStrategy(1);
            for (Iterator<TextDocumentInformation> documentIter = documentList.iterator(); documentIter.hasNext();) {
                TextDocumentInformation item = documentIter.next();
                Folder folder = item.getFolder();
                String docname = item.getDocumentName();
                TaskUnlockDocumentData taskData = new TaskUnlockDocumentData();
                taskData.setFolder(folder.getQualifiedName(), -1);
                taskData.setDocument(docname, -1, -1);
                request.addTaskData(taskData);
            }
            TaskResultSet results = execute(request);
            ArrayList<DocumentOperationException> errors = extractErrors(FailedOperation.Unlock, documentList, 
                    request, results);
            if (!errors.isEmpty()) {
                String message;
                String localizedMessage;
                if (errors.size() != 1) {
                    StringBuilder documentNames = new StringBuilder();
                    for (int i = 0; i < errors.size(); i++) {
                        // The 200-character check runs before a name is appended, so the list can
                        // exceed 200 characters by one name plus ", ..." before it is cut off.
                        if (documentNames.length() > 200) {
                            documentNames.append(", ...");
                            break;
                        } else {
                            if (i > 0)
                                documentNames.append(", ");
                            documentNames.append(errors.get(i).getDocument().getDocumentName());
                        }
                    }
                    message = MessageFormat.format("Unlock failed. The following documents could not be unlocked: {0}"
                            ,documentNames.toString());
                    localizedMessage = MessageFormat.format(Messages.getString("MTextActivationServerImpl.UNLOCK_FAILED_MULTIPLE"), documentNames.toString());
                } else {
                    message = errors.get(0).getMessage();
                    localizedMessage = errors.get(0).getLocalizedMessage();
                }
                throw new DocumentsException(errors.toArray(new DocumentOperationException[0]), message, localizedMessage);                
            }
        }
    }

    /**
     * Task i of the request belongs to document i of the list, so the request must have been built
     * in list order. A task with no result is reported as noresult; any non-zero code is
     * classified, with codes 3072 to 3081 all treated as missing permissions and unlisted codes as
     * unexpected.
     */
    private ArrayList<DocumentOperationException> extractErrors(FailedOperation op,
            List<TextDocumentInformation> documentList, MTextRequestData request, TaskResultSet results) {
        ArrayList<DocumentOperationException> errors = new ArrayList<>();
        for (int i = 0; i < request.getTaskDataCount(); i++) {
            if (i >= results.getCount()) {
                TextDocumentInformation document = documentList.get(i);
                errors.add(createDocumentOparationException(op, FailureReason.noresult, document, -1));
            } else {
                TaskResult result = results.getResult(i);
                int code = result.getReturnCode();
                if (code != 0) {
                    TextDocumentInformation document = documentList.get(i);
                    switch (code) {
                    case 1001:
                        errors.add(createDocumentOparationException(op, FailureReason.invalidfoldername, document, code));
                        break;
                    case 1007:
                        errors.add(createDocumentOparationException(op, FailureReason.foldernotfound, document, code));
                        break;
                    case 1003:
                        errors.add(createDocumentOparationException(op, FailureReason.documentnotfound, document, code));
                        break;
                    case 1013:
                        errors.add(createDocumentOparationException(op, FailureReason.locked, document, code));
                        break;
                    case 1005:
                        errors.add(createDocumentOparationException(op, FailureReason.notlocked, document, code));
                        break; 
                    case 3072:
                    case 3073:
                    case 3074:
                    case 3075:
                    case 3076:
                    case 3077:
                    case 3078:
                    case 3079:
                    case 3080:
                    case 3081:
                        errors.add(createDocumentOparationException(op, FailureReason.permission, document, code));
                        break;
                    default:
                        errors.add(createDocumentOparationException(op, FailureReason.unexpected, document, code));
                        break;
                    }
                }
            }
        }
        return errors;
    }

    /**
     * Builds the plain English message: an operation prefix naming document and folder, followed
     * by the reason. Pattern placeholder {2} is the document and {1} the folder, which gives
     * "Deletion failed for document report in folder /a. The specified document does not exist."
     * for a missing document.
     */
    private String getErrorMessage(FailedOperation op, FailureReason error, TextDocumentInformation document, int rc) { 
        String s;
        // The folder is inserted through its toString form, as MessageFormat does for non-string
        // arguments.
        String opFailed = MessageFormat.format("{0} failed for document {2} in folder {1}. ",
                op, document.getFolder(), document.getDocumentName());
        switch (error) {
        case permission:
            s = opFailed + "You do not have required permissions for this operation.";
            break;
        case locked:
            s = opFailed + "The specified document is locked.";
            break;
        case notlocked:
            s = opFailed + "Document is not locked.";
            break;
        case invalidfoldername:
            s = opFailed + "Folder name is not valid.";
            break;
        case documentnotfound:
            s = opFailed + "The specified document does not exist.";
            break;
        case foldernotfound:
            s = opFailed + "The specified folder does not exist.";
            break;
        case unexpected:
            // The return code is converted to a string first so MessageFormat does not apply
            // number grouping to it.
            s = opFailed + MessageFormat.format("Server returned an unexpected return code. (RC = {0})", String.valueOf(rc));
            break;
        case noresult:
            s = opFailed + "Server returned no result.";
            break;
        default:
            s = opFailed + "Invalid reason";
        }
        return s;
    }

    /**
     * Builds the same message from localized resources. Unknown operations and unknown reasons
     * fall back to the plain English text from getErrorMessage.
     */
    private String getLocalizedErrorMessage(FailedOperation op, FailureReason error, TextDocumentInformation document, int rc) { 
        String s;
        String opFailed;
        switch (op) {
        case Deletion:
            opFailed = MessageFormat.format(Messages.getString("MTextActivationServerImpl.ERROR_DELETION_FAILED"), document.getFolder(), document.getDocumentName());
            break;
        case Unlock:
            opFailed = MessageFormat.format(Messages.getString("MTextActivationServerImpl.ERROR_UNLOCK_FAILED"), document.getFolder(), document.getDocumentName());
            break;
        default:
            return getErrorMessage(op, error, document, rc);
        }
        opFailed += " ";
        switch (error) {
        case permission:
            s = opFailed + Messages.getString("MTextActivationServerImpl.ERROR_INSUFFICIENT_PERMISSIONS");
            break;
        case locked:
            s = opFailed + Messages.getString("MTextActivationServerImpl.DOCUMENT_LOCKED");
            break;
        case notlocked:
            s = opFailed + Messages.getString("MTextActivationServerImpl.ERROR_DOCUMENT_NOT_LOCKED");
            break;
        case invalidfoldername:
            s = opFailed + Messages.getString("MTextActivationServerImpl.ERROR_INVALID_FOLDER_NAME");
            break;
        case documentnotfound:
            s = opFailed + Messages.getString("MTextActivationServerImpl.DOCUMENT_NOT_FOUND");
            break;
        case foldernotfound:
            s = opFailed + Messages.getString("MTextActivationServerImpl.ERROR_FOLDER_NOT_FOUND");
            break;
        case unexpected:
            s = opFailed + MessageFormat.format(Messages.getString("MTextActivationServerImpl.ERROR_UNEXPECTED"), String.valueOf(rc));
            break;
        case noresult:
            s = opFailed + Messages.getString("MTextActivationServerImpl.ERROR_NO_SERVER_RESULT");
            break;
        default:
            s = getErrorMessage(op, error, document, rc);
        }
        return s;
    }
    
    /**
     * Pairs the plain and localized texts for one document into an exception that keeps the
     * document, so callers can tell which entries failed.
     */
    private DocumentOperationException createDocumentOparationException(FailedOperation op, FailureReason reason,
            TextDocumentInformation document, int rc) {
        return new DocumentOperationException(document, getErrorMessage(op, reason, document, rc), 
                getLocalizedErrorMessage(op, reason, document, rc));
    }

    /**
     * Mirror of unlockDocuments with delete tasks: a null list does nothing, document admin
     * permission is required, all tasks go in one request, and failures are summarised the same
     * way.
     */
    @Override
    public void deleteDocuments(List<TextDocumentInformation> documentList) throws DocumentsException {
        if (documentList != null) {
            if (!isUserPermissionGranted(UserPermission.DOCUMENT_ADMIN)) {
                throw new DocumentsException("Insufficient permission.", Messages.getString("MTextActivationServerImpl.ERROR_INSUFFICIENT_PERMISSIONS"));
            }
            MTextRequestData request = newRequestData();
            request.setStrategy(1);
            for (Iterator<TextDocumentInformation> documentIter = documentList.iterator(); documentIter.hasNext();) {
                TextDocumentInformation item = documentIter.next();
                Folder folder = item.getFolder();
                String docname = item.getDocumentName();
                TaskDeleteDocumentData taskData = new TaskDeleteDocumentData();
                taskData.setFolder(folder.getQualifiedName(), -1);
                taskData.setDocument(docname, -1, -1);
                request.addTaskData(taskData);
            }
            TaskResultSet results = execute(request);
            ArrayList<DocumentOperationException> errors = extractErrors(FailedOperation.Deletion, documentList,
                    request, results);
            if (!errors.isEmpty()) {
                String message;
                String localizedMessage;
                if (errors.size() != 1) {
                    StringBuilder documentNames = new StringBuilder();
                    for (int i = 0; i < errors.size(); i++) {
                        if (documentNames.length() > 200) {
                            documentNames.append(", ...");
                            break;
                        } else {
                            if (i > 0)
                                documentNames.append(", ");
                            documentNames.append(errors.get(i).getDocument().getDocumentName());
                        }
                    }
                    message = MessageFormat
                            .format("Document deletion failed. The following documents could not be deleted: {0}",
                                    documentNames.toString());
                    localizedMessage = MessageFormat.format(Messages.getString("MTextActivationServerImpl.DELETION_FAILED_MULTIPLE"), documentNames.toString());
                } else {
                    message = errors.get(0).getMessage();
                    localizedMessage = errors.get(0).getLocalizedMessage();
                }
                throw new DocumentsException(errors.toArray(new DocumentOperationException[0]), message, localizedMessage);
            }
        }
    }


	/**
	 * Needs package admin permission. Packages are processed one by one, so a failure stops the
	 * loop and leaves earlier packages removed. A package whose version equals -2 is first marked
	 * invalid, and that step must succeed before the removal task is sent.
	 */
	@Override
	public void removeActivationPackage(
			List<ActivationPackageInformation> activationPackages) throws RemoveActivationPackageException {
        if (!isUserPermissionGranted(UserPermission.PACKAGE_ADMIN)) {
            throw new RemoveActivationPackageException("Insufficient permission.", Messages.getString("MTextActivationServerImpl.ERROR_INSUFFICIENT_PERMISSIONS"));
        }
		TaskRemoveActivationPackageData taskRemoveData = new TaskRemoveActivationPackageData();
		for (ActivationPackageInformation activationPackage : activationPackages) {
		    if (-2L == activationPackage.getVersion()) { 
		        TaskSetActivationPackageStatusInvalidData taskSetStatusInvalidData = new TaskSetActivationPackageStatusInvalidData();
		        taskSetStatusInvalidData.setPackageGroupId(activationPackage.getIdent());
		        TaskResult result = executeSingleTask(taskSetStatusInvalidData);
                if (result.getReturnCode() != 0) {
                    String parameter = String.valueOf(result.getReturnCode());
		            throw new RemoveActivationPackageException(MessageFormat.format("Error removing activation package (RC = {0})", parameter), Messages.format("MTextActivationServerImpl.ERROR_REMOVE_ACT_PACKAGE", parameter));
                }
		    }
			// One task object is reused for every package; only its group id changes between
			// requests.
			taskRemoveData.setPackageGroupId(activationPackage.getIdent());
			TaskResult result = executeSingleTask(taskRemoveData);
			if (result.getReturnCode() != 0) {
                String parameter = String.valueOf(result.getReturnCode());
                throw new RemoveActivationPackageException(MessageFormat.format("Error removing activation package (RC = {0})", parameter), Messages.format("MTextActivationServerImpl.ERROR_REMOVE_ACT_PACKAGE", parameter));
			}
		}
	}

	/**
	 * Needs package admin permission and processes packages one by one; the first failure aborts,
	 * leaving earlier packages already updated. Packages with version -2 are marked invalid first,
	 * as in removeActivationPackage.
	 */
	@Override
	public void updateActivationDate(
			List<ActivationPackageInformation> activationPackages, Date newDate)
			throws UpdateActivationDateException {
        if (!isUserPermissionGranted(UserPermission.PACKAGE_ADMIN)) {
            throw new UpdateActivationDateException("Insufficient permission.", Messages.getString("MTextActivationServerImpl.ERROR_INSUFFICIENT_PERMISSIONS"));
        }
		TaskChangeActivationDateData taskData = new TaskChangeActivationDateData();
		for (ActivationPackageInformation activationPackage : activationPackages) {
            if (-2L == activationPackage.getVersion()) { 
                TaskSetActivationPackageStatusInvalidData taskSetStatusInvalidData = new TaskSetActivationPackageStatusInvalidData();
                taskSetStatusInvalidData.setPackageGroupId(activationPackage.getIdent());
                TaskResult result = executeSingleTask(taskSetStatusInvalidData);
                if (result.getReturnCode() != 0) {
                    String parameter = String.valueOf(result.getReturnCode());
                    throw new UpdateActivationDateException(MessageFormat.format("Error updating activation package (RC = {0})", parameter), Messages.format("MTextActivationServerImpl.ERROR_UPDATE_ACT_DATE", parameter));
                }
            }
			taskData.setPackageGroupId(activationPackage.getIdent());
			// A null date is sent as 0.
			long date = newDate == null ? 0 : newDate.getTime();
			taskData.setActivationDate(date);
			TaskResult result = executeSingleTask(taskData);
            if (result.getReturnCode() != 0) {
                String parameter = String.valueOf(result.getReturnCode());
                throw new UpdateActivationDateException(MessageFormat.format("Error updating activation date (RC = {0})", parameter), Messages.format("MTextActivationServerImpl.ERROR_UPDATE_ACT_DATE", parameter));
			}
		}
	}

    /**
     * Marks each package invalid in turn, reusing one task object, and stops at the first non-zero
     * return code with earlier packages already changed.
     */
    @Override
    public void setActivationPackageStatusInvalid(
            List<ActivationPackageInformation> activationPackages) throws SetActivationStatusInvalidException {
        if (!isUserPermissionGranted(UserPermission.PACKAGE_ADMIN)) {
            throw new SetActivationStatusInvalidException("Insufficient permission.", Messages.getString("MTextActivationServerImpl.ERROR_INSUFFICIENT_PERMISSIONS"));
        }
        TaskSetActivationPackageStatusInvalidData taskData = new TaskSetActivationPackageStatusInvalidData();
        for (ActivationPackageInformation activationPackage : activationPackages) {
            taskData.setPackageGroupId(activationPackage.getIdent());
            TaskResult result = executeSingleTask(taskData);
            if (result.getReturnCode() != 0) {
                String parameter = String.valueOf(result.getReturnCode());
                throw new SetActivationStatusInvalidException(MessageFormat.format("Error changing activation package status (RC = {0})", parameter), Messages.format("MTextActivationServerImpl.ERROR_CHANGE_ACT_PCKG_STATUS", parameter));
            }
        }
    }
    
    /**
     * Combines the base hash with the notification link's hash, which Objects.hashCode makes 0
     * when the link is null.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + Objects.hashCode(mNotificationServer);
        return result;
    }
    
    /**
     * Equal only to another instance of this class whose base state is equal and whose
     * notification link is equal, with two null links counting as equal; this keeps equals
     * consistent with hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MTextActivationServerImpl) {
            MTextActivationServerImpl mtext = (MTextActivationServerImpl) obj;
            if (!super.equals(obj)) {
                return false;
            }
            if (mNotificationServer == null) {
                if (mtext.mNotificationServer == null) {
                    return true;
                } else {
                    return false;
                }
            } 
            return mNotificationServer.equals(mtext.mNotificationServer);
        } 
        return false;
    }
    
    /**
     * The principal GUID is the GUID of the logged-in session.
     */
    @Override
    public String getPrincipalGuid() {
        return getGUID();
    }

    /**
     * Exports without the system configuration.
     */
    @Override
    public byte[] getExportedUser(String guid) throws GetExportedUserException {
        return getExportedUser(guid, false);
    }
    
    /**
     * Users may export themselves without extra permission; exporting anyone else requires user
     * rights admin. A null result is treated as return code 1021 and ends in the generic error.
     * Code 1024 and code 1010 get their own messages.
     */
    @Override
    public byte[] getExportedUser(String guid, boolean includeSystemConfiguration) throws GetExportedUserException {
        if (!guid.equals(getGUID()) && !isUserPermissionGranted(UserPermission.USER_RIGHTS_ADMIN)) {
            throw new GetExportedUserException("Access denied. Only user rights administrators can export users.", Messages.getString("MTextActivationServerImpl.ERROR_GET_EXPORTED_USER_ACCESS_DENIED")); 
        }
        TaskGetExportedMUserData taskData = new TaskGetExportedMUserData();
        taskData.setGuid(guid);
        taskData.setIncludeSystemConfiguration(includeSystemConfiguration);
        TaskResultExportedMUser result = (TaskResultExportedMUser)executeSingleTask(taskData);
        // Mapping a missing result to 1021 sends it down the generic error branch below.
        int rc = result == null ? 1021 : result.getReturnCode();
        String errorMessage = result == null ? "No results from server" : result.getError();
        if (result != null && rc == 0) {
            return result.getData();
        } else if (rc == 1024) {
            throw new GetExportedUserException(String.format("Error getting M/USER data for user with GUID '%s'.", errorMessage),  
                    Messages.format("MTextActivationServerImpl.ERROR_USER_NOT_FOUND", errorMessage));
        } else if (rc == 1010) {
            throw new GetExportedUserException("Access denied. " + errorMessage, Messages.getString("MTextActivationServerImpl.ERROR_GET_EXPORTED_USER_ACCESS_DENIED"));
        } else {
            throw new GetExportedUserException("Error getting M/USER data for user " + guid, Messages.getString("MTextActivationServerImpl.ERROR_GET_EXPORTED_USER"));
        }
    }

	/**
	 * Always requires user rights admin, even when only the caller's own GUID is listed; the
	 * return-code handling matches getExportedUser.
	 */
	@Override
	public byte[] getExportedUsers(List<String> guids)
	        throws GetExportedUsersException {
        if (!isUserPermissionGranted(UserPermission.USER_RIGHTS_ADMIN)) {
            throw new GetExportedUsersException("Access denied. Only user rights administrators can export users.", Messages.getString("MTextActivationServerImpl.ERROR_GET_EXPORTED_USER_ACCESS_DENIED")); 
        }
        TaskGetExportedUsersData taskData = new TaskGetExportedUsersData();
        taskData.setGuids(guids);
        TaskResultExportedMUser result = (TaskResultExportedMUser)executeSingleTask(taskData);
        int rc = result == null ? 1021 : result.getReturnCode();
        String errorMessage = result == null ? "No results from server" : result.getError();
        if (result != null && rc == 0) {
            return result.getData();
        } else if (rc == 1024) {
            throw new GetExportedUsersException(String.format("Error getting M/USER data for selected users with GUID '%s'.", errorMessage),  
                    Messages.format("MTextActivationServerImpl.ERROR_USER_NOT_FOUND", errorMessage));
        } else if (rc == 1010) {
            throw new GetExportedUsersException("Access denied. " + errorMessage, Messages.getString("MTextActivationServerImpl.ERROR_GET_EXPORTED_USER_ACCESS_DENIED"));
        } else {
            throw new GetExportedUsersException("Error getting M/USER data for selected users.", Messages.getString("MTextActivationServerImpl.ERROR_GET_EXPORTED_USER"));
        }		
	}
	
    /**
     * Requires user rights admin. The clean flag is passed to the server as setCleanDB; a null
     * result or any non-zero code other than 1010 gives the generic import error.
     */
    @Override
    public void importUser(byte[] data, boolean clean) throws ImportUserException {
        if (!isUserPermissionGranted(UserPermission.USER_RIGHTS_ADMIN)) {
            throw new ImportUserException("Access denied. Only user rights administrators can import users.", Messages.getString("MTextActivationServerImpl.ERROR_IMPORT_USER_ACCESS_DENIED"));
        }
        TaskImportMUserData taskData = new TaskImportMUserData();
        taskData.setData(data);
        taskData.setCleanDB(clean);
        TaskResult result = executeSingleTask(taskData);
        int rc = result == null ? 1021 : result.getReturnCode();
        String errorMessage = result == null ? "No results from server" : result.getError();
        if (result != null && rc == 0) {
            return;
        } else if (rc == 1010) {
            throw new ImportUserException("Access denied. " + errorMessage, Messages.getString("MTextActivationServerImpl.ERROR_IMPORT_USER_ACCESS_DENIED"));
        } else {
            throw new ImportUserException("Error importing a new M/USER data.", Messages.getString("MTextActivationServerImpl.ERROR_IMPORT_USER"));
        }       
    }
    
    /**
     * Return code 0 means the GUID was verified and 1022 means it was not; any other code throws
     * VerificationException rather than returning false.
     */
    @Override
    public boolean verifyRemoteServer(String GUID) throws VerificationException {
        TaskVerifyRemoteServerData taskData = new TaskVerifyRemoteServerData();
        taskData.setGUID(GUID);
        TaskResult result = executeSingleTask(taskData);
        boolean z=true;
        switch (result.getReturnCode()) {
        case 0:
            break;
        case 1022:
            z= false;
            break;
        default:                
            throw new VerificationException("Error verifying the remote server.", 
                Messages.getString("MTextActivationServerImpl.ERROR_VERIFY_REMOTE_SERVER"));
     }
        return z;
    }    
	

	/**
	 * Null listeners and listeners already registered are ignored, so each listener is notified
	 * once per event.
	 */
	@Override
	public void addResouceActivationListener(ResourceActivationListener listener) {
		synchronized (mActivationListeners) {
			if (listener != null) {
				if (!mActivationListeners.contains(listener)) {
					mActivationListeners.add(listener);
				}
			}			
		}
	}

	/**
	 * Removing a listener that is not registered has no effect.
	 */
	@Override
	public void removeResourceActivationListener(ResourceActivationListener listener) {
		synchronized (mActivationListeners) {
			mActivationListeners.remove(listener);
		}
	}

	/**
	 * The internal resource provider is told first about every changed resource whose path parses
	 * as a document name, and only then are the registered listeners notified with the full list.
	 */
	void fireResourceActivationEvent(List<String> changedResources) {            
		List<ResourceActivationListener> listeners;
		synchronized (mActivationListeners) {
			// Cloning under the lock and notifying outside it lets listeners register or
			// unregister from inside the callback without a ConcurrentModificationException.
			listeners = (List<ResourceActivationListener>) mActivationListeners.clone();				
		}
		IResourceProvider resourceProvider = getInternalResourceProvider();
        if (resourceProvider instanceof IResourceChangeListener) {
            IResourceChangeListener resourceListener = (IResourceChangeListener) resourceProvider;
            for (String resourceName : changedResources) {
                DocumentName name;
                try {
                    // A path that is not a valid document name is skipped for the provider but
                    // still reaches the listeners below.
                    name = DocumentName.fromPath(resourceName);
                    resourceListener.resourceChanged(name); 
                } catch (InvalidFolderNameException e) {
                    // invalid paths are ignored
                }
            }
        }
		for (ResourceActivationListener listener : listeners) {
			listener.resourcesChanged(this, changedResources);
		}
	}        

    /**
     * Notifies listeners from a snapshot, like the other fire methods, so callbacks run without
     * holding the listener lock.
     */
    void fireActivationStartEvent(String packageName, String packageVersion) {            
		List<ResourceActivationListener> listeners;
		synchronized (mActivationListeners) {
			listeners = (List<ResourceActivationListener>) mActivationListeners.clone();				
		}
		for (ResourceActivationListener listener : listeners) {
            listener.activationStart(this, packageName, packageVersion);
		}
	}        
    
    /**
     * Passes the result flag and status text through unchanged to each listener.
     */
    void fireActivationEndEvent(String packageName, String packageVersion, boolean result, String status) {            
        List<ResourceActivationListener> listeners;
        synchronized (mActivationListeners) {
            listeners = (List<ResourceActivationListener>) mActivationListeners.clone();                
        }
        for (ResourceActivationListener listener : listeners) {
            listener.activationEnd(this, packageName, packageVersion, result, status);
        }
    }        

    /**
     * Snapshot dispatch of the synchronisation start for the given path.
     */
    void fireRepositorySynchronizationStartEvent(String path) {            
        List<ResourceActivationListener> listeners;
        synchronized (mActivationListeners) {
            listeners = (List<ResourceActivationListener>) mActivationListeners.clone();                
        }
        for (ResourceActivationListener listener : listeners) {
            listener.repositorySynchronizationStart(this, path);
        }
    }        
    
    /**
     * Snapshot dispatch of the synchronisation end with its result flag.
     */
    void fireRepositorySynchronizationEndEvent(String path, boolean result) {            
        List<ResourceActivationListener> listeners;
        synchronized (mActivationListeners) {
            listeners = (List<ResourceActivationListener>) mActivationListeners.clone();                
        }
        for (ResourceActivationListener listener : listeners) {
            listener.repositorySynchronizationEnd(this, path, result);
        }
    }

    /**
     * Public so code outside this package can report a received package; dispatch works like the
     * other fire methods.
     */
    public void fireActivationPackageReceivedEvent(String packageName, String packageVersion) {
        List<ResourceActivationListener> listeners;
        synchronized (mActivationListeners) {
            listeners = (List<ResourceActivationListener>) mActivationListeners.clone();
        }
        for (ResourceActivationListener listener : listeners) {
            listener.activationPackageReceived(this, packageName, packageVersion);
        }
    }

    /**
     * Maps the public cache type onto the task's cache type. MUSER and RESOURCES are supported;
     * any other value throws IllegalArgumentException.
     */
    private de.dorrevia.mtext.clientserver.TaskCleanServerCacheData.CacheType convertCacheType(
			de.dorrevia.mtext.api.activation.MTextActivationServer.ServerCacheType type) {
    	TaskCleanServerCacheData.CacheType type1;
    	switch (type) {
    	case MUSER:
				type1 = TaskCleanServerCacheData.CacheType.MUSER;
				break;
			case RESOURCES:
				type1 = TaskCleanServerCacheData.CacheType.RESOURCES;
				break;
			default:
				throw new IllegalArgumentException("Unexpected cache type " + type);
		}
    	return type1;
	}

	/**
	 * Checks the session first; an unsupported cache type fails before anything is sent, and a
	 * non-zero return code becomes an unchecked MTextRuntimeException with the server's error
	 * text.
	 */
	@Override
	public void cleanServerCache(de.dorrevia.mtext.api.activation.MTextActivationServer.ServerCacheType cache)
			throws MTextInstanceClosedException {
		checkInstanceClosed();
		TaskCleanServerCacheData data = new TaskCleanServerCacheData();
		data.setCacheType(convertCacheType(cache));
		TaskResult result = executeSingleTask(data);
		if (result.getReturnCode() != 0) {
			throw new MTextRuntimeException(result.getError());
		}
    }

    /**
     * Sends an empty content hub task tagged with the dump request type.
     */
    public TaskResultContentHubOperation dumpContentHubDiagData() {
        return executeContentHubServerTask(ContentHubServerRequestInfo.RequestType.DUMP_CONTENTHUB_CACHES.getRequestTypeId(), 
                new TaskContentHubOperationData());
    }
    
    /**
     * The two flags choose which content hub caches the server clears.
     */
    public TaskResultContentHubOperation refreshContentHubCaches(boolean clearRepoMirros,
            boolean clearRefSearchCache) {
        TaskContentHubOperationData taskData = new TaskContentHubOperationData();
        taskData.setClearRepoMirrors(clearRepoMirros);
        taskData.setClearRefSearchCache(clearRefSearchCache);
        return executeContentHubServerTask(ContentHubServerRequestInfo.RequestType.REFRESH_CONTENTHUB_CACHES.getRequestTypeId(), 
                taskData);
    }
    
    /**
     * Tags the task with its request type and with the id of the first MTEXT component in the
     * server list, or "unknown" when the list holds none. This may trigger the lazy load of the
     * server list, and a non-zero return code becomes MTextRuntimeException.
     */
    private TaskResultContentHubOperation executeContentHubServerTask(int taskType, TaskContentHubOperationData taskData ) {
        checkInstanceClosed();
        taskData.setRequestTypeId(taskType);
        String serverHostName = "unknown";
        ServerListImpl serverList = (ServerListImpl) getServerComponents();
        for (int i = 0; i < serverList.getCount(); i++) {
            ServerComponent server = serverList.getServerComponent(i);
            if (server.getServerType()  == ServerType.MTEXT) {
                serverHostName = server.getServerId();
                break;
            }
        }
        taskData.setMTextServerGuid(serverHostName);
        TaskResultContentHubOperation result = (TaskResultContentHubOperation)executeSingleTask(taskData);
        if (result.getReturnCode() != 0) {
            throw new MTextRuntimeException(result.getError());
        }
        return result;
    }

    /**
     * Splits the full document name into folder and name for the task. Any non-zero return code
     * gives the same plain message, while the localized one includes the code.
     */
    @Override
    public void printOfflineDocument(String destination, String fullDocName, Date timestamp, byte[] printedDocument,
            byte[] extensionContext) throws PrintOfflineDocumentException {
        TaskPrintOfflineDocumentData taskData = new TaskPrintOfflineDocumentData();
        DocumentName docName = new DocumentName(fullDocName);
        taskData.setFolder(docName.getFolder(), -1);
        taskData.setDocument(docName.getName(), -1, -1);
        taskData.setTimestamp(timestamp);
        taskData.setPrintedDocumentData(printedDocument);
        taskData.setExtensionContextData(extensionContext);
        taskData.setPrinterName(destination);

        TaskResult result = executeSingleTask(taskData);
        if (result.getReturnCode() != 0) {
            String parameter = String.valueOf(result.getReturnCode());
            throw new PrintOfflineDocumentException("Error printing offline document.", Messages.format("MTextActivationServerImpl.ERROR_PRINT_OFFLINE_DOCUMENT", parameter));
        }
    }
    
    /**
     * Statistics updates pushed for a remote component are applied through addRemoteComponent;
     * details of any other type are ignored.
     */
    public void remoteComponentUpdated(String clientId, ComponentId component, Object details) {
        if (details instanceof TaskResultStatistics) {
            addRemoteComponent(clientId, getServerType(component), (TaskResultStatistics) details, component);
        }
    }

    /**
     * Builds the department and, recursively, all of its subdepartments, so the whole subtree is
     * copied from the server data.
     */
    private MUserDepartment createDepartmentInformation(ResultDepartmentInformation d) {
        MUserDepartmentImpl mUserDepartmentImpl = new MUserDepartmentImpl(d.getKey(), d.getParentKey(), d.getName(),
                d.isActive());
        for (ResultDepartmentInformation resultDepartmentInformation : d.getDepartmentList()) {
        	mUserDepartmentImpl.getDepartmentList().add(createDepartmentInformation(resultDepartmentInformation));
		}
        return mUserDepartmentImpl;
    }

    private MUserCompany createCompanyInformation(ResultCompanyInformation c) {
        return new MUserCompanyImpl(c.getKey(), c.getParentKey(), c.getName(), c.isActive());
    }

    /**
     * List type 2 yields companies. Each company gets its top-level departments, each of which
     * recursively carries its own subdepartments.
     */
    private List<MUserCompany> retrieveAllCompanies() {
        List<MUserCompany> list;
        TaskGetGlobalMUserListData task = new TaskGetGlobalMUserListData();
        task.setListType(2);
        TaskResultCompanyList result = (TaskResultCompanyList) executeSingleTask(task);
        list = new ArrayList<>();
        for (int i = 0; i < result.getCount(); i++) {
            ResultCompanyInformation c = result.get(i);
            MUserCompany company = createCompanyInformation(c);
            List<MUserDepartment> departments = new ArrayList<>();
            for (ResultDepartmentInformation depInfo : c.getDepartmentList())
            {
                departments.add(createDepartmentInformation(depInfo));
            }
            company.setDepartmentList(departments);
            list.add(company);
        }
        return list;
    }
    
    /**
     * Loads companies once until refresh(COMPANIES) or refresh(ALL).
     */
    private void loadCompanies() {
        if (mCompanies == null) {
            mCompanies = retrieveAllCompanies();
        }
    }    

    /**
     * Returns the mutable cache itself, so callers see later additions and removals made by the
     * user-object methods.
     */
    @Override
    public List<MUserCompany> getCompanies() {
        loadCompanies();
        return mCompanies;
    }
    
    /**
     * Turns the result of a user-administration task into an exception: 0 returns normally, 1028,
     * 1029, 1027 and 1026 each select a specific subclass, and 1021 or any other code gives the
     * generic MUserRuntimeException.
     */
    private void handleMuserOpResult(TaskResult result) throws MUserRuntimeException {
        switch (result.getReturnCode()) {
        case 0:
            return;
        case 1021:
            throw new MUserRuntimeException(result.getError());
        case 1028:
            throw new MUserInvalidValueException(result.getError());
        case 1029:
            throw new MUserInvalidParamException(result.getError());
        case 1027:
            throw new MUserDuplicateException(result.getError());
        case 1026:
            throw new MUserStoreException(result.getError());
        default:
            throw new MUserRuntimeException(result.getError());
        }
    }
    
    /**
     * An object that is both new and deleted was never stored, so nothing is sent. Action 2 sends
     * the parent key of the object's type with all properties, then takes the key the server
     * returns and drops the DELETED marker. Other actions send the object's own key with only
     * changed properties; a deleted non-user object then gets a fresh negative key, and objects
     * marked DELETED are removed from their cached list.
     */
    @Override
    public void modifyUser(MUserObject user, int action) throws MUserRuntimeException {
    	if (user.isNew() && user.isDeleted()) {
    		return;
    	}
        TaskModifyUserData task = new TaskModifyUserData();
        task.setObjectType(user.getObjectType());
        UserProperties userProperties = user.getUserProperties();
        UserProperties changedProps = new ParticipantProperties();
        if (action == 2) {
            // Each object type uses a different parent key: a department key for users, a
            // dictionary key for roles and attribute definitions, and a parent key for
            // dictionaries, departments and companies.
            switch (user.getObjectType()) {
            case PARTICIPANT:
                task.setUserId(((MTextUser)user).getDepartmentKey());
                break;
            case ROLE:
                task.setUserId(((MUserRole)user).getDictionaryKey());
                break;
            case ATTRIBUTE_DEF:
                task.setUserId(((MUserAttributeDefinition)user).getDictionaryKey());
                break;
            case ROLE_DICTIONARY:
            case ATTR_DICTIONARY:
                task.setUserId(((MUserDictionary)user).getParentKey());
                break;
            case DEPARTMENT: 
                task.setUserId(((MUserDepartment)user).getParentKey());
                break;
            case COMPANY: 
                task.setUserId(((MUserCompany)user).getParentKey());
                break;
            default:
                break;
            }
            changedProps.mergeProperties(userProperties, false);
        } else {
            task.setUserId(user.getKey());
            changedProps.mergeProperties(userProperties, true);
        }
        task.setChangedProps(changedProps);
        task.setActionType(action);
        TaskResultUserModify result = (TaskResultUserModify) executeSingleTask(task);
        handleMuserOpResult(result);
        if (action == 2) {
            // The temporary negative key is replaced by the key the server assigned.
            user.setKey(result.getUserId());
            userProperties.removeProperty(UserProperty.DELETED);
        } else {
        	if (user.isDeleted() && !(user instanceof MTextUser)) {
        		// The deleted object's key is replaced by a new negative temporary key.
        		user.setKey(lastId--);
        	}
        	if (userProperties.containsProperty(UserProperty.DELETED)) {
                switch (user.getObjectType()) {
                case PARTICIPANT:
                    if (mUsers != null)
                        mUsers.remove(user);
                    break;
                case ROLE:
                    if (mRoles != null)
                        mRoles.remove(user);
                    break;
                case ATTRIBUTE_DEF:
                    if (mAttributeDefinitions != null) {
                        mAttributeDefinitions.remove(user);
                    }
                    break;
                case ROLE_DICTIONARY:
                    if (mRoleDictionaries != null) {
                        mRoleDictionaries.remove(user);
                    }
                    break;
                case ATTR_DICTIONARY:
                    if (mAttributeDictionaries != null) {
                        mAttributeDictionaries.remove(user);
                    }
                    break;
                case COMPANY:
                    if (mCompanies != null) {
                        mCompanies.remove(user);
                    }
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Iterates the role dictionary cache, loading it with list type 3 first if needed.
     */
    @Override
    public Iterator<MUserDictionary> getRoleDictionaries() {
        loadRoleDictionaries();
        return mRoleDictionaries.iterator();
    }

    private void loadRoleDictionaries() {
        if (mRoleDictionaries == null) {
            mRoleDictionaries = retrieveAllDictionaries(3);
        }
    }

    /**
     * Shared loader for both dictionary kinds; the list type decides which class
     * createUserDictionaryInformation builds.
     */
    private List<MUserDictionary> retrieveAllDictionaries(int listType) {
        List<MUserDictionary> list;
        TaskGetGlobalMUserListData task = new TaskGetGlobalMUserListData();
        task.setListType(listType);
        TaskResultUserDictionaryList result = (TaskResultUserDictionaryList) executeSingleTask(task);
        list = new ArrayList<>();
        for (int i = 0; i < result.getCount(); i++) {
            ResultUserDictionaryInformation r = result.get(i);
            MUserDictionaryImpl dict = createUserDictionaryInformation(r, listType);
            list.add(dict);
        }
        return list;
    }

    /**
     * Loads attribute dictionaries once, with list type 4.
     */
    private void loadAttributeDictionaries() {
        if (mAttributeDictionaries == null) {
            mAttributeDictionaries = retrieveAllDictionaries(4);
        }
    }

    /**
     * Iterates the attribute dictionary cache directly.
     */
    @Override
    public Iterator<MUserDictionary> getAttributeDictionaries() {
        loadAttributeDictionaries();
        return mAttributeDictionaries.iterator();
    }
    
    /**
     * The list type given, 5 in practice, yields attribute definitions, as the cast requires.
     */
    private List<MUserAttributeDefinition> retrieveAllDefinitions(int listType) {
        List<MUserAttributeDefinition> list;
        TaskGetGlobalMUserListData task = new TaskGetGlobalMUserListData();
        task.setListType(listType);
        TaskResultAttributeDefinitionList result = (TaskResultAttributeDefinitionList) executeSingleTask(task);
        list = new ArrayList<>();
        for (int i = 0; i < result.getCount(); i++) {
            ResultAttributeDefinitionInformation r = result.get(i);
            MUserAttributeDefinition dict = createAttributeDefinitionInformation(r);
            list.add(dict);
        }
        return list;
    }

    /**
     * Passes the definition's fields in the constructor's order: key, active, type, compressed,
     * dictionary key, encrypted, name, read-only.
     */
    private MUserAttributeDefinition createAttributeDefinitionInformation(
            ResultAttributeDefinitionInformation r) {
        return new MUserAttributeDefinitionImpl(r.getKey(), r.isActive(), r.getAttributeType(), r.isCompressed(), 
                r.getDictionaryKey(), r.isEncrypted(), r.getName(), r.isReadOnly());
    }

    /**
     * Loads definitions once until refresh clears them.
     */
    private void loadAttributeDefinitions() {
        if (mAttributeDefinitions == null) {
            mAttributeDefinitions = retrieveAllDefinitions(5);
        }
    }

    /**
     * Returns the mutable cache itself, like getCompanies.
     */
    @Override
    public List<MUserAttributeDefinition> getAttributeDefinitions() {
        loadAttributeDefinitions();
        return mAttributeDefinitions;
    }

	/**
	 * Fetches the requested blob attributes for one object and replaces its properties with the
	 * first returned set. A non-zero return code throws before anything is assigned.
	 */
	@Override
	public void getUserBlobAttributes(MUserObject user, List<Integer> attrKeys)
			throws LoadUserBlobException {
	    TaskGetUserBlobAttributesData taskGetUserBlobAttributes = new TaskGetUserBlobAttributesData();
	    taskGetUserBlobAttributes.setUserGUID(user.getKey());
	    taskGetUserBlobAttributes.setObjectType(user.getObjectType());
	    taskGetUserBlobAttributes.setRequiredAttrs(attrKeys);
		TaskResultGetUserProps results = (TaskResultGetUserProps) executeSingleTask(taskGetUserBlobAttributes);
		if (results.getReturnCode() != 0) {
				throw new LoadUserBlobException("Error getting User blob: " + results.getError(),
						MessageFormat.format(Messages.getString("MTextActivationServerImpl.USER_PROPS_READ_BLOB_ERROR"), results.getError()));
			}
		UserProperties userProperties = results.get(0);
		user.setUserProperties(userProperties, true);
	}
    
    /**
     * Drops an unsaved object from wherever createNewUserObject put it. Companies are removed from
     * the company cache independently of the rest; a department parent takes precedence over the
     * other lists, and otherwise the first matching type decides which cache is touched.
     */
    @Override
    public void removeNewUserObject(MUserObject obj, MUserObject parentObj) {
        if (obj instanceof MUserCompany && mCompanies!=null) {
            mCompanies.remove((MUserCompany)obj);
        }
        if (parentObj instanceof MUserDepartment) {
            ((MUserDepartment)parentObj).getDepartmentList().remove(obj);
        } else if (obj instanceof MTextUser && mUsers != null) {
            mUsers.remove((MTextUser)obj);
        } else if (obj instanceof MRoleDictionaryImpl && mRoleDictionaries != null) {
            mRoleDictionaries.remove((MRoleDictionaryImpl)obj);
        }  else if (obj instanceof MAttrDictionaryImpl && mAttributeDictionaries != null) {
            mAttributeDictionaries.remove((MAttrDictionaryImpl)obj);
        } else if (obj instanceof MUserRole && mRoles != null) {
            mRoles.remove((MUserRole)obj);
        } else if (obj instanceof MUserAttributeDefinition && mAttributeDefinitions != null) {
            mAttributeDefinitions.remove((MUserAttributeDefinition)obj);
        }
    }

    /**
     * Creates a placeholder with the next negative temporary key and empty name, under the
     * parent's key or -1 when there is no parent. The matching cache is loaded first so the
     * placeholder is appended to the complete list. A department is attached only to its parent's
     * department list, and an unsupported type throws IllegalArgumentException.
     */
    @Override
	public MUserObject createNewUserObject(MUserObject parentObj, ObjectType objtype) {
        Integer key = parentObj == null ? Integer.valueOf(-1) : (Integer) parentObj.getKey();
		MUserObject result;
        switch (objtype) {
            case PARTICIPANT:
            	// Users take the temporary key as their GUID string, so the first new user gets
            	// GUID "-10".
            	result = new MTextUserImpl(Integer.toString(lastId--), "", key, true);
            	loadUsers();
            	mUsers.add((MTextUser)result);
                break;
            case ROLE:
                result = new MTextRoleImpl(lastId--, "", key, true, false);
                loadRoles();
                mRoles.add((MUserRole)result);
                break;
            case ATTRIBUTE_DEF:
                result = new MUserAttributeDefinitionImpl(lastId--, true,
						0, false, key, false, "", false);
                loadAttributeDefinitions();
                mAttributeDefinitions.add((MUserAttributeDefinition)result);
                break;
            case ROLE_DICTIONARY:
            	result = new MRoleDictionaryImpl(lastId--, "", key, false);
            	loadRoleDictionaries();
            	mRoleDictionaries.add((MUserDictionary)result);
                break;
            case ATTR_DICTIONARY:
            	result = new MAttrDictionaryImpl(lastId--, "", key, false);
            	loadAttributeDictionaries();
            	mAttributeDictionaries.add((MUserDictionary)result);
                break;
            case DEPARTMENT:
                result = new MUserDepartmentImpl(lastId--, key, "", true);
                if (parentObj != null) {
                    ((MUserDepartment)parentObj).getDepartmentList().add((MUserDepartment) result);
                }
                break;
            case COMPANY:
            	result = new MUserCompanyImpl(lastId--, key, "", true);
            	loadCompanies();
            	mCompanies.add((MUserCompany)result);
                break;            
            default:
                throw new IllegalArgumentException("Do not know how to create " + objtype);
		}
        return result;
	}
	
    /**
     * Package backed by a file; each getInputStream call opens a new stream on the file, so the
     * content can be read once for its metadata and again when it is sent.
     */
    private static final class FileActivationPackageImpl extends AbstractActivationPackageImpl {
        private final File mFile;
        
        private FileActivationPackageImpl(Date activationDate, ActivationPackageType type,
                ProjectPackageDependencies dependencies, String name, String versionLabel,
                File file) {
            super(activationDate, type, dependencies, name, versionLabel);
            mFile = file;
        }
        
        @Override
        public InputStream getInputStream() throws IOException {
            return new FileInputStream(mFile);
        }
    }
    
    /**
     * Parses the package content only to obtain its package info; an XML parse failure is rethrown
     * as IOException with the original exception kept as cause.
     */
    private PackageInfo getPackageInfo(InputStream stream) throws IOException {
        try {
            return UpdatePackageContent.loadFromStream(stream, Messages.getString("MTextActivationServerImpl.INVALID_PACKAGE_FILE_NO_CONTENT")).getPackageInfo();
        } catch (SAXException e) {
            IOException ex = new IOException(e.toString());
            ex.initCause(e);
            throw ex;
        }
    }
    
    /**
     * Refuses when package activation is disabled, reads name, version, type and dependency
     * structure from the file, and treats any type other than COMPLETE as UPDATE.
     */
    @Override
    public ActivationPackage createActivationPackage(Date scheduleDate, File packageFile)
            throws IOException {
        if ( !useActivationPackages() )
        {
            throw new IOException(PACKAGE_ACTIVATION_IS_DISABLED);
        }
        PackageInfo info = getPackageInfo(new FileInputStream(packageFile));
        ActivationPackageType packageType = PackageType.COMPLETE.equals(info.getType()) ?
                ActivationPackageType.COMPLETE : ActivationPackageType.UPDATE;
        return new FileActivationPackageImpl(scheduleDate, packageType,
                info.getDependencyStructure(), info.getName(), info.getVersionLabel(), packageFile);
    }

    /**
     * Buffers the whole stream in memory first, so it can be parsed for metadata here and read
     * again when the package is sent. Unlike the file variant, this one does not check whether
     * package activation is disabled.
     */
    @Override
	public ActivationPackage createActivationPackage(Date scheduleDate,
			InputStream packageContents) throws IOException {
		ByteArrayInputOutputStream data = new ByteArrayInputOutputStream();
        data.readFrom(packageContents);
        PackageInfo info = getPackageInfo(data.toInputStream());
        ActivationPackageType packageType = PackageType.COMPLETE.equals(info.getType()) ?
                ActivationPackageType.COMPLETE : ActivationPackageType.UPDATE;
        return new StreamActivationPackageImpl(scheduleDate, packageType,
                info.getDependencyStructure(), info.getName(), info.getVersionLabel(), data);
	}

	/**
	 * Requires document admin permission and requests the printed output for preview, using the
	 * printer name "preview" and the preview flag. On failure the document name, return code and
	 * error text fill both messages.
	 */
	@Override
    public byte[] getPrintDocumentOutput(Folder folder, String docName, 
            Date validAt, String password)
            throws GetPrintDocumentOutputException {
        if (!isUserPermissionGranted(UserPermission.DOCUMENT_ADMIN)) {
			throw new GetPrintDocumentOutputException("Insufficient permission.",
				Messages.getString("MTextActivationServerImpl.ERROR_INSUFFICIENT_PERMISSIONS"));
		}
        TaskGetPrintLstData taskData = new TaskGetPrintLstData();
        taskData.setFolder(folder.getQualifiedName(), -1);
        taskData.setDocument(docName, -1, -1);
        taskData.setPassword(password);
        taskData.setValidAt(validAt);
        taskData.setPrinterName("preview");
        taskData.setForPreview(true);
        TaskResult result = executeSingleTask(taskData);
        if (result.getReturnCode() != 0) {
            String[] parameters = {docName, String.valueOf(result.getReturnCode()), result.getError()};
            throw new GetPrintDocumentOutputException(String.format("Error printing document. (document = "
                    + "%s, RC = %s, error = %s)", parameters[0], parameters[1], parameters[2]),
                    Messages.format("MTextActivationServerImpl.ERROR_PRINT_DOCUMENT", parameters));
        }
        TaskResultPrintLst printLst = (TaskResultPrintLst) result;        
        return printLst.getData();
    }

    /**
     * Applies only while a component list is loaded. The new component is added with its published
     * statistics, and when an activation component reports server time 0 the whole list is
     * reloaded from the server.
     */
    public void remoteComponentAdded(String clientId, RemoteClientInfo client,
            ComponentId component) {
        synchronized (mServerStatisticsLock) {
            if (mServerStatistics != null) {
                ServerType serverType = getServerType(component);
                TaskResultStatistics statistics = getStatistics(client, component);
                addRemoteComponent(clientId, serverType, statistics, component);
                if (ServerType.ACTIVATION.equals(serverType) && statistics.getServerTime() == 0) {
                    reloadServerComponents();
                }
            }
        }
    }

    /**
     * Null listeners are ignored; a listener added twice is notified twice.
     */
    @Override
    public void addServerListListener(ServerListListener l) {
        if (l != null) {
            mServerListListeners.add(l);
        }
    }

    /**
     * Removes one registration of the listener.
     */
    @Override
    public void removeServerListListener(ServerListListener l) {
        mServerListListeners.remove(l);
    }

    /**
     * Exports all users; requires user rights admin and handles return codes like
     * getExportedUsers, except that the generic error also appends the server's error text.
     */
    @Override
    public byte[] getAllExportedUsers()
            throws GetExportedUsersException {
        if (!isUserPermissionGranted(UserPermission.USER_RIGHTS_ADMIN)) {
            throw new GetExportedUsersException(
                    "Access denied. Only user rights administrators can export users.", Messages.getString("MTextActivationServerImpl.ERROR_GET_EXPORTED_USER_ACCESS_DENIED")); 
        }
        TaskGetExportedUsersData taskData = new TaskGetExportedUsersData();
        taskData.setExportAll(true);
        TaskResultExportedMUser result = (TaskResultExportedMUser)executeSingleTask(taskData);
        int rc = result == null ? 1021 : result.getReturnCode();
        String errorMessage = result == null ? "No results from server" : result.getError();
        if (result != null && rc == 0) {
            return result.getData();
        } else if (rc == 1024) {
            throw new GetExportedUsersException(String.format("Error getting M/USER data for user with GUID '%s'.", errorMessage),  
                    Messages.format("MTextActivationServerImpl.ERROR_USER_NOT_FOUND", errorMessage));
        } else if (rc == 1010) {
            throw new GetExportedUsersException("Access denied. " + errorMessage, Messages.getString("MTextActivationServerImpl.ERROR_GET_EXPORTED_USER_ACCESS_DENIED"));
        } else {
            throw new GetExportedUsersException("Error getting M/USER data. " + errorMessage, Messages.getString("MTextActivationServerImpl.ERROR_GET_EXPORTED_USER") + " " + errorMessage);
        }       
    }
    
    /**
     * The old password must equal the password used to log in, otherwise
     * MUserInvalidValueException is thrown. A transient user object carrying only the new password
     * is sent with action 1, addressed by the principal GUID; the "000-000-000" principal gets the
     * same request built from that literal GUID.
     */
    @Override
    public void changePassword(String newPwd, String oldPwd)
       throws MUserRuntimeException {
        if (!getLoginPassword().equals(oldPwd)) {
            throw new MUserInvalidValueException("WRONG_PASSWORD"); //$NON-NLS-1$
        }
        if ("000-000-000".equals(getPrincipalGuid())) {
            MTextUserImpl masterUser = new MTextUserImpl("000-000-000", "", -1, true);
            masterUser.getUserProperties().setProperty(null, UserProperty.PASSWORD, newPwd, false);
            modifyUser(masterUser, 1);
        } else {
            MTextUserImpl user = new MTextUserImpl(getGUID(), "", -1, true);
            user.getUserProperties().setProperty(null, UserProperty.PASSWORD, newPwd, false);
            modifyUser(user, 1);
        }
    }

    /**
     * Created lazily on first call and kept until close discards it.
     */
    @Override
    public IMUserHelper getMUserHelper() {
        if (mMUserHelper == null) {
            mMUserHelper = new MUserHelperImpl(this);            
        }
        return mMUserHelper;
    }
     
    /**
     * Returns the cached eraser list itself, loading it first if needed.
     */
    @Override
    public List<Eraser> getErasers() {
        loadErasers();
        return mErasers;
    }
    
    
    /**
     * Loads erasers once; refresh(ERASERS) or refresh(ALL) forces a reload.
     */
    private void loadErasers() {
        if (mErasers==null) {
            retrieveErasers();
        }
    }

    /**
     * The state text of each eraser is converted with EraserState.valueOf, which throws
     * IllegalArgumentException for a name the enum does not define.
     */
    private void retrieveErasers()  {
        TaskEraserListData task = new TaskEraserListData();        
        TaskResultEraserList result = (TaskResultEraserList) executeSingleTask(task);
        List<Eraser> list=new ArrayList<>();
        for (int i = 0; i < result.getCount(); i++) {
            ResultEraserInfo info = result.get(i);
             list.add(new EraserImpl(info.getName(),info.getScheduledAt(),EraserState.valueOf(info.getState())));
        }
        mErasers=list;
    }

    /**
     * Returns false for a null eraser or a non-zero return code, and true only when the server
     * accepted the start.
     */
    @Override
    public boolean startEraser(Eraser eraser) {
        if (eraser!=null) {            
            TaskStartEraserData task = new TaskStartEraserData();
            task.setEraserName(eraser.getName());              
            TaskResultStartEraser result = (TaskResultStartEraser) executeSingleTask(task);
            if(result.getReturnCode() == 0)
                return true;
            else
                return false;
        }
        return false;
    }

    /**
     * Shared synchronisation request. The first argument only fixes the return type. When the
     * server reports success together with a stack trace, RepositorySynchronisationException is
     * thrown. Otherwise createStateDbEntry decides the return value: the state entry id (String)
     * when true, the list of activated document names when false. A missing result or a non-zero
     * return code returns null.
     */
    private <T> T synchroniseRepository(T objectOfReturnType, String url, boolean testRun, boolean blocking, boolean createStateDbEntry,
    		boolean completePackage, boolean mirrorProjectDeletions, Integer removeResourceVersionOlderThan, boolean makeUpdateRemoteAutoCleanup,
    		 Properties customProps) throws RepositorySynchronisationException {
    	
		TaskSynchroniseRepositoryData taskData = new TaskSynchroniseRepositoryData();
		taskData.setRepositoryUrl(url);
		taskData.setBlocking(blocking);
		taskData.setCreateStateDbEntry(createStateDbEntry);
		taskData.setTestRun(testRun);
		taskData.setCompletePackage(completePackage);
		taskData.setMirrorProjectDeletions(mirrorProjectDeletions);
		taskData.setRemoteAutoCleanup(makeUpdateRemoteAutoCleanup);
		taskData.setCustomProps(customProps);
        taskData.setRemoveResourceVersionOlderThan(removeResourceVersionOlderThan);
    	TaskSynchroniseRepositoryData request = (TaskSynchroniseRepositoryData) taskData;
        TaskResultSynchroniseRepository taskResult = (TaskResultSynchroniseRepository) executeSingleTask(request);
        if( taskResult != null ) {
        	if (taskResult.getReturnCode() == 0) {
        		if (taskResult.getExceptionStackTrace() != null) {
        			throw new RepositorySynchronisationException(taskResult.getExceptionClass(), 
        					taskResult.getExceptionMsg(), taskResult.getExceptionMsg(), taskResult.getExceptionStackTrace());
        		} else {
        			
        			// The unchecked cast is correct only if callers pair createStateDbEntry with a
        			// matching T: String for true, the document name list for false.
        			@SuppressWarnings("unchecked")
					T result = createStateDbEntry ? 
        							(T)taskResult.getRepositorySyncStateDbId() : 
        							(T)taskResult.getDocumentNames();
        			return result;        			
        		}
        	}
        }
		return null;
    	        
    }

    
	/**
	 * Blocking run without a state entry, so the activated document names are returned.
	 */
	@Override
	public List<ActivatedDocumentName> synchroniseRepositoryBlocking(String url, boolean testRun)
			throws RepositorySynchronisationException {
		return synchroniseRepository(new ArrayList<ActivatedDocumentName>(), url, testRun, 
				true, false, false, false, null, false, null);
	}

	/**
	 * Schedules with the configured default URL by passing a null URL.
	 */
	@Override
    public String scheduleRepositorySynchronization()
            throws RepositorySynchronisationException {
        return scheduleRepositorySynchronization((String) null);
    }

	/**
	 * Wraps the URL in a default synchronisation configuration so that only one scheduling path
	 * exists.
	 */
	@Override
    public String scheduleRepositorySynchronization(String url)
            throws RepositorySynchronisationException {
	    SynchronizationConfiguration configuration = new SynchronizationConfiguration();
	    configuration.setUrl(url);
	    return scheduleRepositorySynchronization(configuration);
    }

	/**
	 * Non-blocking run that creates a state entry and returns its id, which can then be polled
	 * with getRepositorySynchronizationTaskState; null configuration means defaults, and the
	 * configuration must be a SynchronizationConfiguration.
	 */
	@Override
	public String scheduleRepositorySynchronization(Configuration configuration)
			throws RepositorySynchronisationException {
		JobImpl.checkConfiguration(configuration, SynchronizationConfiguration.class);
		if (configuration == null) {
		    configuration = new SynchronizationConfiguration();
		}
		SynchronizationConfiguration synchConf = (SynchronizationConfiguration)configuration;
		return synchroniseRepository("", synchConf.getUrl(), synchConf.isTestRun(),
				false, true, synchConf.isCompletePackageMode(), synchConf.isMirrorProjectDeletions(), 
				synchConf.getRemoveOlderThan(), synchConf.isRemoteAutoCleanup(), synchConf.getCustomProperties());
	}

	/**
	 * Polls one synchronisation state entry. A server-side exception is rethrown and a mismatched
	 * id raises RuntimeException. FINISHED_SUCCESS carries a JSON list of activated documents and
	 * FINISHED_FAILURE carries JSON exception details, both parsed with Jackson; other states
	 * carry neither. A missing result or non-zero return code gives null.
	 */
	@Override
	public de.dorrevia.mtext.api.activation.MTextActivationServer.StateDto getRepositorySynchronizationTaskState(
			String repositorySyncStateDbId) throws RepositorySynchronisationException {

		TaskGetRepositorySyncStateData taskData = new TaskGetRepositorySyncStateData();
		taskData.setRepositorySyncStateDbId(repositorySyncStateDbId);
		TaskGetRepositorySyncStateData request = (TaskGetRepositorySyncStateData) taskData;  
		TaskResultGetRepositorySyncState taskResult = (TaskResultGetRepositorySyncState) executeSingleTask(request);
        if( taskResult != null ) {
        	if (taskResult.getReturnCode() == 0) {
        		if (taskResult.getExceptionStackTrace() != null) {
        			throw new RepositorySynchronisationException(taskResult.getExceptionClass(), 
        					taskResult.getExceptionMsg(), taskResult.getExceptionMsg(), taskResult.getExceptionStackTrace());
        		} else {
        			// The server must echo the requested id; a different id means the answer does
        			// not belong to this request.
        			if (!Objects.equals(repositorySyncStateDbId, taskResult.getRepositorySyncStateDbId())) {
        				throw new RuntimeException("Expected repositorySyncStateDbId " + repositorySyncStateDbId + 
        						" but got " + taskResult.getRepositorySyncStateDbId());
        			}
        			
        			// The state name must match a RepositorySyncState constant, or valueOf throws
        			// IllegalArgumentException.
        			RepositorySyncState state = RepositorySyncState.valueOf(taskResult.getRepositorySyncState());
        			if (state == RepositorySyncState.FINISHED_SUCCESS) {
        				
        				try {
        					List<ActivatedDocumentNameSimple> activatedDocumentNameSimples = new ObjectMapper()
        							.readValue(taskResult.getResultData(), new TypeReference<List<ActivatedDocumentNameSimple>>(){});
							return new de.dorrevia.mtext.api.activation.MTextActivationServer
        							.StateDto(repositorySyncStateDbId, state, activatedDocumentNameSimples, null);
						} catch (JsonProcessingException e) {
							throw new RuntimeException(e);
						}
        			} else if (state == RepositorySyncState.FINISHED_FAILURE) {
        				try {
        					ExceptionDetails exceptionDetails = new ObjectMapper()
        							.readValue(taskResult.getResultData(), ExceptionDetails.class);
							return new de.dorrevia.mtext.api.activation.MTextActivationServer
        							.StateDto(repositorySyncStateDbId, state, null, exceptionDetails);
						} catch (JsonProcessingException e) {
							throw new RuntimeException(e);
						}
        			}        			
        			
        			return new de.dorrevia.mtext.api.activation.MTextActivationServer
        					.StateDto(repositorySyncStateDbId, state, null, null);
        		}
        	}
        }
		return null;
	}

	/**
	 * Non-blocking run for the given URL; true when the server returned a document name list,
	 * false for a null result or a reported exception.
	 */
	@Override
	public boolean synchroniseRepository(String url) {
		try {
			@SuppressWarnings("unchecked")
			List<ActivatedDocumentName> synchroniseRepository = (List<ActivatedDocumentName>)synchroniseRepository(new ArrayList<ActivatedDocumentName>(), 
					url, false, false, false, false, false, null, false, null);
			if( synchroniseRepository != null )
				return true;
			else
				return false;
		} catch (RepositorySynchronisationException e) {
			return false;
		}
	}

    /**
     * Same as the URL variant but with a null URL, leaving the choice of repository to the server.
     */
    @Override
    public boolean synchroniseRepository() {
        try {
            @SuppressWarnings("unchecked")
            List<ActivatedDocumentName> synchroniseRepository = (List<ActivatedDocumentName>)synchroniseRepository(new ArrayList<ActivatedDocumentName>(), null, false, 
                    false, false, false, false, null, false, null);
            if( synchroniseRepository != null )
                return true;
            else
                return false;
        } catch (RepositorySynchronisationException e) {
            return false;
        }
    }

	/**
	 * Copies the stored synchronisation script to the stream in 256-byte chunks and writes nothing
	 * when the script does not exist. Provider failures are reported and rewrapped as
	 * MTextException, and the caller keeps ownership of the output stream.
	 */
	@Override
	public void readRepositorySynchronisationScript(OutputStream stream) throws MTextException, IOException {
		IResourceProvider resourceProvider = getInternalResourceProvider();		
		try {
			if (!resourceProvider.existsDocument(REPOSITORY_SYNCHRONISATION_DOCUMENT_NAME)) {
				return;
			}
			IGenericResource loadDocument = (IGenericResource) resourceProvider.loadResource(REPOSITORY_SYNCHRONISATION_DOCUMENT_NAME.getFolderName(), REPOSITORY_SYNCHRONISATION_DOCUMENT_NAME, ResourceType.GENERIC);
			Source source = loadDocument.getSource();
			// Only stream sources can be copied here; any other source form is rejected.
			if (!(source instanceof StreamSource)) {
				throw new MTextException("Unexpected source format");
			}
			byte buf[] = new byte[256];
			try (InputStream inputStream = ((StreamSource)source).getInputStream()) {
				int len;
				while ((len = inputStream.read(buf)) > 0) {
					stream.write(buf, 0, len);
				}
			}
			
		} catch (ProviderException e) {
			Debug.reportException(e.getLocalizedMessage(), e);
			throw new MTextException(e.getLocalizedMessage(), e);
		}		
	}

	/**
	 * Stores the stream's contents as the generic synchronisation script resource and releases the
	 * temporary content even when storing fails. The method returns false whenever storing
	 * succeeds, and provider failures become MTextException.
	 */
	@Override
	public boolean writeRepositorySynchronisationScript(InputStream stream) throws MTextException, IOException {
		IResourceProvider resourceProvider = getInternalResourceProvider();	
		ISimpleResourceStorage simpleStorage = resourceProvider.getSimpleStorage();
		try {
			Content content = new Content(stream);
			try {								
				simpleStorage.storeResource(REPOSITORY_SYNCHRONISATION_DOCUMENT_NAME, "", "", ResourceType.GENERIC, content);
			} finally {
				content.clean();
			}
			return false;
		} catch (ProviderException e) {
			Debug.reportException(e.getLocalizedMessage(), e);
			throw new MTextException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Throws MTextException when there is no result or the return code is non-zero.
	 */
	@Override
	public String readRepositoryUrl() throws MTextException {
		TaskResult result = executeSingleTask(new TaskGetRepositoryUrlData());
		if (result != null && result.getReturnCode() == 0) {
			return ((TaskResultGetRepositoryUrl)result).getRepositoryUrl();
		}
		throw new MTextException("Unable to read respository URL");
	}

	/**
	 * Supplies the activation-specific factory, so configurations created through this session are
	 * the activation variants.
	 */
	@Override
	protected ConfigurationFactory createConfigurationFactory() {
		return new ActivationConfigurationFactoryImpl();
	}

	/**
	 * Non-blocking run from a configuration: null means defaults, the configuration must be a
	 * SynchronizationConfiguration, and any RepositorySynchronisationException is turned into
	 * false.
	 */
	@Override
	public boolean synchroniseRepository(Configuration configuration) {
	    JobImpl.checkConfiguration(configuration, SynchronizationConfiguration.class);
        if (configuration == null) {
            configuration = new SynchronizationConfiguration();
        }
        SynchronizationConfiguration synchConf = (SynchronizationConfiguration)configuration;
        try {
			@SuppressWarnings("unchecked")
			List<ActivatedDocumentName> results = (List<ActivatedDocumentName>) synchroniseRepository(
					new ArrayList<ActivatedDocumentName>(), 
					synchConf.getUrl(), 
					synchConf.isTestRun(), 
					false, 
					false, 
					synchConf.isCompletePackageMode(), 
					synchConf.isMirrorProjectDeletions(),
					synchConf.getRemoveOlderThan(),
					synchConf.isRemoteAutoCleanup(),
					synchConf.getCustomProperties());
			if( results != null )
				return true;
			else
				return false;
		} catch (RepositorySynchronisationException e) {
			return false;
		}
	}

	/**
	 * Blocking run from a configuration that returns the activated document names, or null when
	 * the server returned no usable result.
	 */
	@Override
	public List<ActivatedDocumentName> synchroniseRepositoryBlocking(Configuration configuration)
			throws RepositorySynchronisationException {
        JobImpl.checkConfiguration(configuration, SynchronizationConfiguration.class);
        if (configuration == null) {
            configuration = new SynchronizationConfiguration();
        }
        SynchronizationConfiguration synchConf = (SynchronizationConfiguration)configuration;
        return (List<ActivatedDocumentName>)synchroniseRepository(
                new ArrayList<ActivatedDocumentName>(),
                synchConf.getUrl(), 
                synchConf.isTestRun(), 
                true, 
                false, 
                synchConf.isCompletePackageMode(), 
                synchConf.isMirrorProjectDeletions(),
                synchConf.getRemoveOlderThan(),
                synchConf.isRemoteAutoCleanup(),
                synchConf.getCustomProperties());
    }

    /**
     * One information object per running activation, in server order; an empty array when nothing
     * is running.
     */
    @Override
    public ActivationPackageInformation[] getRunningActivations() {
        TaskGetRunningActivationsData taskData = new TaskGetRunningActivationsData();
        TaskResultRunningActivations taskResult = (TaskResultRunningActivations)executeSingleTask(taskData);
        ActivationPackageInformation[] result = new ActivationPackageInformation[taskResult.getCount()];
        for (int i = 0; i < taskResult.getCount(); i++) {
            result[i] = new ActivationPackageInformationImpl(this, taskResult.get(i));
        }
        return result;
    }

    /**
     * Delegates to cleanServerCache, so the closed check and cache type mapping are the same.
     */
    @Override
    public void refreshServerCache(de.dorrevia.mtext.api.activation.MTextActivationServer.ServerCacheType cacheType)
            throws MTextInstanceClosedException
    {
        cleanServerCache(cacheType);
    }

    /**
     * Throws MTextCommunicationException with the server's error text on a non-zero return code;
     * otherwise wraps the returned statistics.
     */
    @Override
    public ActivationState getActivationState()  {
        TaskGetActivationStatsData taskData = new TaskGetActivationStatsData();
        TaskResultActivationStats result = (TaskResultActivationStats)executeSingleTask(taskData);
        if (result.getReturnCode() != 0) {
            throw new MTextCommunicationException(result.getError());
        }       
        return new ActivationStatisticsImpl(result);
    }
    
    /**
     * Uses the same cache type mapping as cleanServerCache, but sends a node refresh task and
     * reports failure as MTextCommunicationException.
     */
    @Override
    public void refreshServerNode(de.dorrevia.mtext.api.activation.MTextActivationServer.ServerCacheType cacheType)
            throws MTextCommunicationException, MTextInstanceClosedException {
        TaskRefreshServerNodeData task = new TaskRefreshServerNodeData();
        task.setType(convertCacheType(cacheType));
        TaskResult result = executeSingleTask(task);
        if (result.getReturnCode() != 0) {
            throw new MTextCommunicationException(result.getError());
        }
    }
}
