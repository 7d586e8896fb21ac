/*
 * Client-side base of an M/TEXT session that sends each operation to a server through a
 * ClientCommunication and caches what comes back. The constructor takes the login result
 * (TaskResultInit) and derives from it the identity, locale, root and default folder, refresh
 * timestamps and optional special permissions. Each later request is built by newRequestData from
 * that result and sent through execute, which serializes all traffic on the communication object.
 * Folders, principals, users, roles, search trees, preferences and the image context are filled
 * lazily and invalidated by refresh, which compares server timestamps with the supplied
 * RefreshTimestamps. Many public methods call checkInstanceClosed first, and close flushes tracked
 * open documents, marks the instance closed and drops its references, while subclasses supply the
 * resource provider, formatter configuration and configuration factory.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.AbstractFolder;
import de.dorrevia.mtext.api.AccessPermission;
import de.dorrevia.mtext.api.Attribute;
import de.dorrevia.mtext.api.ConfigurationFactory;
import de.dorrevia.mtext.api.DocumentType;
import de.dorrevia.mtext.api.Environment;
import de.dorrevia.mtext.api.Filter;
import de.dorrevia.mtext.api.FilterComparison;
import de.dorrevia.mtext.api.Folder;
import de.dorrevia.mtext.api.FolderAlreadyExistsException;
import de.dorrevia.mtext.api.FolderCreationException;
import de.dorrevia.mtext.api.FolderNotFoundException;
import de.dorrevia.mtext.api.FolderOrigin;
import de.dorrevia.mtext.api.LoginRevalidateException;
import de.dorrevia.mtext.api.MText;
import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.MTextPrincipal;
import de.dorrevia.mtext.api.MTextRuntimeException;
import de.dorrevia.mtext.api.MTextUser;
import de.dorrevia.mtext.api.OrFilter;
import de.dorrevia.mtext.api.PrintDestination;
import de.dorrevia.mtext.api.PropertySimpleFilter;
import de.dorrevia.mtext.api.ReadOnlyListIterator;
import de.dorrevia.mtext.api.ResourceProvider;
import de.dorrevia.mtext.api.Role;
import de.dorrevia.mtext.api.RoleNotFoundException;
import de.dorrevia.mtext.api.RootFolder;
import de.dorrevia.mtext.api.SearchTreeRoot;
import de.dorrevia.mtext.api.UserNotFoundException;
import de.dorrevia.mtext.api.UserPermission;
import de.dorrevia.mtext.api.databinding.DataSource;
import de.dorrevia.mtext.api.databinding.DataSplittingNotFoundException;
import de.dorrevia.mtext.api.databinding.DocumentDataBinding;
import de.dorrevia.mtext.api.databinding.SplittingCallback;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.client.MTextOptions;
import de.dorrevia.mtext.client.impl.server.parser.XmlDocumentImporter;
import de.dorrevia.mtext.client.talker.ClientCommunication;
import de.dorrevia.mtext.client.talker.ClientTalker;
import de.dorrevia.mtext.client.talker.ClientTalkerRegistrar;
import de.dorrevia.mtext.clientserver.MTextRequestData;
import de.dorrevia.mtext.clientserver.MTextTaskData;
import de.dorrevia.mtext.clientserver.ReadOnlyListIteratorImpl;
import de.dorrevia.mtext.clientserver.ResultRoleInformation;
import de.dorrevia.mtext.clientserver.ResultUserInformation;
import de.dorrevia.mtext.clientserver.RightsPath;
import de.dorrevia.mtext.clientserver.TaskCloseDocumentData;
import de.dorrevia.mtext.clientserver.TaskCreateFolderData;
import de.dorrevia.mtext.clientserver.TaskGetGlobalMUserListData;
import de.dorrevia.mtext.clientserver.TaskGetLastActivationData;
import de.dorrevia.mtext.clientserver.TaskGetPrincipalData;
import de.dorrevia.mtext.clientserver.TaskGetRolesByAttributeValueData;
import de.dorrevia.mtext.clientserver.TaskGetUsersByAttributeValueData;
import de.dorrevia.mtext.clientserver.TaskResult;
import de.dorrevia.mtext.clientserver.TaskResultCreateFolder;
import de.dorrevia.mtext.clientserver.TaskResultGetLastActivation;
import de.dorrevia.mtext.clientserver.TaskResultGetPrincipal;
import de.dorrevia.mtext.clientserver.TaskResultGetUserProps;
import de.dorrevia.mtext.clientserver.TaskResultInit;
import de.dorrevia.mtext.clientserver.TaskResultRoleList;
import de.dorrevia.mtext.clientserver.TaskResultSet;
import de.dorrevia.mtext.clientserver.TaskResultUserList;
import de.dorrevia.mtext.clientserver.TaskVerifyUserData;
import de.dorrevia.mtext.clientserver.naming.FolderPathNameValidator;
import de.dorrevia.mtext.clientserver.project.ModelSearchTreeFactory;
import de.dorrevia.mtext.clientserver.project.ModelSearchTreeFolder;
import de.dorrevia.mtext.clientserver.userprops.ObjectType;
import de.dorrevia.mtext.clientserver.userprops.TaskGetUserPropsData;
import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.config.FontsConfigurationUtil;
import de.dorrevia.mtext.datasplitting.DataSplittingLoader;
import de.dorrevia.mtext.datasplitting.DataSplittingModel;
import de.dorrevia.mtext.datasplitting.DataSplittingUtils;
import de.dorrevia.mtext.docstore.AccessRights;
import de.dorrevia.mtext.docstore.content.BinaryContentData;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;
import de.dorrevia.mtext.docstore.provider.ResourceProviderURIResolver;
import de.dorrevia.mtext.editor.common.IDocumentFolder;
import de.dorrevia.mtext.editor.common.IFolderRightsResolver;
import de.dorrevia.mtext.editor.common.ISystemFolder;
import de.dorrevia.mtext.editor.common.SystemFolder;
import de.dorrevia.mtext.editor.model.PrincipalAttributes;
import de.dorrevia.mtext.editor.model.PrincipalAttributesImpl;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.format.FOPFactoryHolder;
import de.dorrevia.mtext.format.config.FormatterConfiguration;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.format.config.ResourceProviderFormatterConfigurationProvider;
import de.dorrevia.mtext.format.datamapping.DataModel;
import de.dorrevia.mtext.format.datamapping.DataModelLoader;
import de.dorrevia.mtext.format.dataprovider.DocumentDataBindingLoader;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.format.dataprovider.script.DataModelScriptManager;
import de.dorrevia.mtext.oidc.CommunicationTimeoutExpiredException;
import de.dorrevia.mtext.prefs.FavouriteResources;
import de.dorrevia.mtext.prefs.FavouriteResourcesFactory;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.calendar.CalendarInstance;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.localization.UserLanguage;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.Random;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.image.FOPImageContext;
import org.apache.fop.image.FontInfoCacheContainer;
import org.apache.fop.image.FontInfoContainer;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Abstract base implementation of the MText interface that executes its tasks on the server
 * through a {@link ClientCommunication}.
 *
 */
public abstract class MTextImpl implements MText, IFolderRightsResolver
{
    /**
     * Capacity handed to the PrincipalCache in the constructor; the cache is built there once, so
     * changing this value afterwards has no effect on an existing instance.
     */
    protected int PRINCIPAL_CACHE_SIZE = 100;

    /**
     * A variable that is set to the caller object of the API.
     */
    public static final String DORREVIA_ENV_MTEXT_API_CALLER = "dorrevia.env.mtext.api.Caller";
    
    /**
     * A variable to pass {@link AccessPermission}s to the mtext4j. Must be a {@link Collection} containing {@link AccessPermission} objects.
     */
    public static final String DORREVIA_ENV_MTEXT_API_SPECIAL_PERMISSIONS = "dorrevia.env.mtext.api.SpecialPermissions";

    /**
     * Internal constant!
     */
    public static final String BRIEFCASE_ENGINE_CLASS = "de.dorrevia.mtext.offline.briefcase.BriefcaseEngine";
    
    /**
     * Internal constant!
     */
    public static final String BRIEFCASE_REPO_SYNC_ENGINE_CLASS = "de.dorrevia.mtext.offline.briefcase.BriefcaseRepositorySynchronizationEngine";
    
    /**
     * Internal constant!
     */
    public static final String SERVER_DESCRIPTOR_CLASS = "de.dorrevia.mtext.workbench.controlcenter.activation.ServerDescriptor"; 

    /**
     * Runs once, when the class is first initialized, so the talker registration is in place
     * before any instance can send a request.
     */
    static
    {
        ClientTalkerRegistrar.register();
    }

    // collection of all documents that have been opened
    private final HashMap<Long, TaskCloseDocumentData> mCloseOpenedDocuments = new HashMap<>();

    /**
     * Built first in the constructor from the init result and this instance; close sets it to
     * null, and getGlobalSettings and refreshLocal read and update its global settings.
     */
    private EnvironmentImpl mEnvironment;
    /**
     * Parsed from the init result's default folder or left null; getHomeFolder falls back to the
     * root folder name when it is null, and resolveFolderRights grants it full rights instead of
     * inherited ones.
     */
    private Folder mDefaultFolder;
    /**
     * Created through the overridable createRootFolderInstance in the constructor and set to null
     * by close; folder lookups by name or id fall back to it when mFolders has no entry.
     */
    private RootFolderImpl mRootFolder;
    
    /**
     * execute synchronizes on this object, so requests from several threads through one instance
     * go out one at a time; close calls cleanup and only clears the field when cleanup does not
     * throw.
     */
    protected ClientCommunication mCommunication;
    
    /**
     * Obtained from the abstract createConfigurationFactory at the end of the constructor and set
     * to null by close.
     */
    private ConfigurationFactory mConfigurationFactory;
    
    // user and password of this M/TEXT instance
    private final String mUserName;
    /**
     * May be null; verifyPassword then accepts any password, checkLocalCaches re-verifies with an
     * empty string instead, and equals and hashCode include it.
     */
    private final String mPassword;
    /**
     * Set by checkLocalCaches after a failed password re-check and by updateUserInfo when the user
     * lookup returns the unknown-user GUID; while true, checkLocalCaches throws
     * LoginRevalidateException.
     */
    private boolean mLoginInvalid;
    
    // true, if close() has been called
    private boolean mClosed;
    
    // synchronization object guarding mClosed
    protected final Object mClosedSync = new Object();
    
    // counter for new local document id's
    private long mLocalDocumentCounter;

    // counter for new job idents
    private long mLocalJobCounter = 0;
    
    // all folders (needed to cache folders that has been created directly
    // in virtual folders and should be placed into a subfolder tree)
    private final HashMap<Long, FolderImpl> mFolders;
    
    // Global unique identifier of the user (or appserver context)
    // that this M/TEXT instance belongs to
    private String mGUID;
    
    // the user/context GUID that the objects from the server belong to
    // (this may be different from the client GUID)
    private final String mLockGUID;
    
    /**
     * Keyed by a PrincipalKey built from the GUID; every access in this class synchronizes on the
     * cache object itself, and close clears it.
     */
    private final PrincipalCache mPrincipalCache;
    
    // principal instance of this M/TEXT instance
    private final MTextPrincipal mPrincipal;
    
    /**
     * The size of one split in the activation package splitting on the server(number of items). 
     */
    private final int mActPackageSplitSize;
    
    // synchronization object for postbox and tree root
    private final Object mPostboxSync = new Object();
    
    // the virtual postbox (lazy-initialized)
    private VirtualFolderImpl mPostbox;
    
    // the virtual group postbox (lazy-initialized)
    private VirtualFolderImpl mGroupPostbox;

    // the document search tree root (lazy-initialized)
    private RootFolder mDocumentSearchTreeRoot;


    /**
     * Stays null unless the constructor's caller check passes; a null set means
     * isSpecialPermissionGranted returns false for every permission.
     */
    private final HashSet<AccessPermission> mSpecialPermission;

    /**
     * Guards mUsers, mRoles, mContentHubConfigRole and mUserLogins, and the one-time creation of
     * mUserInformationProvider.
     */
    private final Object mUserListSync = new Object();

    // all users (if used by the current user)
    private TaskResultUserList mUsers;

    /**
     * Keyed by role full name with a leading "Templates" segment stripped, in the order the server
     * listed the roles; null until getAllRoles runs and again after dropRoleCaches.
     */
    private LinkedHashMap<String, Role> mRoles;

    /**
     * Login ids of all users loaded by getUserLoginIds; filled once under mUserListSync.
     */
    private TaskResultGetUserProps mUserLogins;

    /**
     * Keyed by project folder name plus the tonic flag; clearTreeCaches empties it whenever the
     * local activation timestamp is advanced or the user's roles change.
     */
    private final HashMap<ModelSearchCacheKey, ModelSearchTreeFolder> mModelSearchCache = new HashMap<>();

    /**
     * Activation time that the local tree caches reflect; checkLocalCaches clears the trees when
     * the shared timestamp in mRefreshTimestamps is newer, then copies it here.
     */
    private Date mLocalActivationTimeStamp;

    /**
     * User update time that the cached principal data reflects; checkLocalCaches reloads user info
     * and re-checks the password when mRefreshTimestamps holds a newer time.
     */
    private Date mLocalUserUpdateTimeStamp;

    /**
     * Only stored and returned by this class; nothing here changes behaviour based on it.
     */
    private boolean mOffline;

    /**
     * Derived from the init result's language and replaced by updateUserInfo when newer user data
     * arrives.
     */
    private Locale mPrincipalLocale;
    /**
     * Short language name kept in step with mPrincipalLocale; updateUserInfo derives the locale
     * from this value.
     */
    private String mPrincipalLanguage;

    /**
     * Source of the login id, GUID, server time and checksum put into every request by
     * newRequestData; updateUserInfo writes the current GUID, checksum, roles and permission
     * attributes back into it, and close sets it to null.
     */
    protected TaskResultInit mTaskResultInit;
    
    /**
     * Properties with which this instance was created; may be null.
     */
    protected Properties mOrigProperties = null;

    /**
     * Copied from the init result and never changed afterwards.
     */
    private final String mServerDatabaseGUID;
    
    /** Name of the database configured at the current server */
    private final String mServerDatabaseName;
    
    /**
     * Description of the connected database, taken from the init result.
     */
    private final String mServerDatabaseDescription;

    /** Version of the M/TEXT implementation in the server */
    private final String mServerImplementationVersion;
    
    /** Whether uncommitted activation is allowed */
    private final boolean mActivateUncommited;

    /** The tree root for the project tree (lazy-initialized) */
    private TemplateSearchTreeRootImpl mTemplateTree = null;
    
    /**
     * Lazily copied from the init result by getRolesArray and replaced by updateUserInfo; group
     * postbox, template tree and model search trees are built from it.
     */
    private String[] mRolesArray;
    
    /**
     * Volatile so the unlocked first check in getUserInformationProvider sees a fully constructed
     * provider published by another thread.
     */
    private volatile MTextClientUserInformationProvider mUserInformationProvider;
    
    /**
     * Supplied by the creator; holds the last known activation, user update and refresh times that
     * every cache check compares against.
     */
    protected final RefreshTimestamps mRefreshTimestamps;
    
    /**
     * Supplied by the creator; holds folder rights and user data, is reloaded from the init result
     * in the constructor and is dropped by dropUserCaches.
     */
    private final UserCaches mUserCaches;
    
    /**
     * When true, checkLocalCaches skips the server password re-check after a user update.
     */
    private final boolean mUsingSSO;
    
    /**
     * Starts as UNKNOWN and is passed to the template tree when it is built; setDocumentTypeFilter
     * rejects null.
     */
    private DocumentType mDocumentTypeFilter = DocumentType.UNKNOWN;
    
    /**
     * Sent with every request by newRequestData and with each password verification.
     */
    private final boolean mAutoLogin;
    
    /**
     * A single cached image context for the last destination name asked for; getImageContext
     * rebuilds it for a different destination, and refresh clears it when resource caches are
     * stale.
     */
    private FOPImageContext mImageContext;
    
    /**
     * Resolved once by getPreferencesFolder from the GUID current at first use.
     */
    private ISystemFolder mPreferences; 
    
    /**
     * Copied from the init result and only read through useActivationPackages.
     */
    private final boolean mUseActivationPackages;

	/**
	 * Filled by updateUserInfo; while null, getPrincipalAttributes builds a fallback from the init
	 * result's favourites flags on each call.
	 */
	private PrincipalAttributes mPrincipalAttributes;

	/**
	 * Copied from the init result in the constructor and only returned by getClientCachePassword.
	 */
	private final String mClientCachePassword;

	/**
	 * Listener that is informed when a timeout happens during the communication between the server and the client.
	 */
	private CommunicationTimeoutExpiredListener mCommunicationTimeoutExpiredListener;
	
	/**
	 * Set by checkCacheUptodate when the server reports a new checksum and consumed by
	 * updateUserInfo, which writes it into mTaskResultInit so later requests carry it and then
	 * clears it.
	 */
	private String mUpdatedChecksum; 

    /**
     * Newest role update time already acted on; checkRoleCacheUptodate compares the server's user
     * update time with it and advances it.
     */
    private Date mLastRoleUpdate;
    /**
     * The role named "_contenthub_global_configuration_" is kept here instead of in mRoles, so
     * getRoles and getRoleByName do not return it.
     */
    private Role mContentHubConfigRole;

	/**
	 * Reports the activation-package setting the server returned at login.
	 */
	public boolean useActivationPackages()
	{
		return mUseActivationPackages;
	}

    /**
     * Returns the login name that was used when creating this MText instance.
     * 
     *
     * @return the login name
     */
    public String getLoginName()
    {
        // mUserName holds the login id from the init result rather than the name supplied by the
        // caller.
        return mUserName;
    }

    /**
     * Returns the login password that was used when creating this MText instance.
     * 
     *
     * @return the login password
     */
    public String getLoginPassword()
    {
        return mPassword;
    }
    
    /**
     * Returns true, if this is a "auto-login" instance, where no login data is stored in the persistent layer.
     * @return true, if this is a "auto-login" instance, where no login data is stored in the persistent layer,
     * else false
     */
    public boolean isAutoLogin()
    {
    	return mAutoLogin;
    }
    
    /**
     * Reads mClosed through isClosed, so the check takes mClosedSync and sees the value written by
     * close on another thread.
     */
    protected void checkInstanceClosed() throws MTextInstanceClosedException
    {
    	if (isClosed())
    	{
    		throw new MTextInstanceClosedException("M/TEXT instance already closed");
    	}
    }

    /**
     * Returns a new, unique document id that is used for all documents that have not been
     * stored yet (i.e. newly created document objects and modified documents related
     * to original documents will get a new document id).
     * 
     *
     * @return see above
     */
    protected long getNewLocalDocumentId()
    {
        // Locking on this makes concurrent callers receive distinct ids; the counter starts at 0
        // and is post-incremented, so the first id handed out is 0, then 1, 2 and so on.
        synchronized (this)
        {
            return mLocalDocumentCounter++;
        }
    }
    
    /**
     * Returns a user instance for the given GUID.
     * 
     *
     * @param guid the requested GUID
     * @return the user instance
     * @throws MTextInstanceClosedException
     * @see #getPrincipal()
     */
    public PrincipalImpl getPrincipal(String guid) throws MTextInstanceClosedException
    {
        // A null GUID yields a fresh PrincipalImpl that is neither looked up nor cached; any other
        // GUID goes through the cache under its lock, so the server call below also runs while
        // other principal lookups wait.
        checkInstanceClosed();
        
        if (guid == null)
        {
            return new PrincipalImpl(guid);
        }
        
        PrincipalKey key = new PrincipalKey(guid);

        synchronized (mPrincipalCache)
        {
            PrincipalImpl principal = mPrincipalCache.get(key);
            if (principal != null)
            {
                return principal;
            }
            
            // These two GUIDs and the empty GUID never reach the server; they get a principal
            // built from the GUID alone.
            if ("_activationserver_".equals(guid) || "_installer_".equals(guid) || guid.isEmpty())
            {
                principal = new PrincipalImpl(guid);
            }
            else
            {
                TaskGetPrincipalData taskData = new TaskGetPrincipalData();
                taskData.setGuid(guid);
                
                try
                {
                    TaskResultGetPrincipal result = (TaskResultGetPrincipal)executeSingleTask(taskData);
                    
                    // Only return code 0 supplies a name and login id; a null result or any other
                    // code gives a GUID-only principal.
                    if ((result != null) && (result.getReturnCode() == 0))
                    {
                        principal = new PrincipalImpl(guid, result.getName(),result.getLoginID());
                    }
                    else
                    {
                        principal = new PrincipalImpl(guid);
                    }
                }
                catch (MTextCommunicationException e)
                {
                    // ignore and return new principal without name
                    principal = new PrincipalImpl(guid);
                }
            }
            
            // Failed lookups are cached like successful ones, so a later call returns the
            // GUID-only principal without asking the server again while it remains in the cache.
            mPrincipalCache.put(key, principal);
            return principal;
        }
    }

    /**
     * Returns the globally unique identifier of the user (or appserver context)
     * that this M/TEXT instance belongs to.
     * 
     *
     * @see MText#getGUID() 
     */
    public String getGUID()
    {
        return mGUID;
    }

    /**
     * Returns the globally unique identifier that will be used for creating locks on
     * documents or folders. It may be a user or an appserver id.
     * 
     *
     * @return the lock GUID
     */
    public String getLockGUID()
    {
        return mLockGUID;
    }

    /**
     * Returns the globally unique identifier of the database that is connected.
     * 
     *
     * @return see above
     */
    public String getServerDatabaseGUID()
    {
        return mServerDatabaseGUID;
    }

    /**
     * Returns the name of the database configured at the current server.
     * 
     *
     * @return see above
     */
    public String getServerDatabaseName()
    {
        return mServerDatabaseName;
    }

    public String getServerDatabaseDescription()
    {
        return mServerDatabaseDescription;
    }

    /**
     * Returns whether uncommitted activation is allowed.
     * @return true, if uncommitted activation is allowed
     */
    public boolean isUncommitedActivationAllowed()
    {
        return mActivateUncommited;
    }

    /**
     * Executes the given request on the server and retrieves the response.
     * 
     *
     * @param data the request data to be sent to the server
     * @return the corresponding response data
     * @throws MTextInstanceClosedException
     * @throws MTextCommunicationException
     */
    public TaskResultSet execute(MTextRequestData data) throws MTextInstanceClosedException, MTextCommunicationException
    {
        // Closed-state check and trace output happen before the lock; the whole round trip then
        // runs inside the lock on mCommunication, so at most one request per communication object
        // is in flight.
        checkInstanceClosed();
        
        data.writeDebugTraceInfo();
        
        synchronized (mCommunication)
        {
        	try
        	{
	        	return mCommunication.execute(data, true);
        	}
        	catch(MTextCommunicationException e)
        	{
        		// The listener is notified and the exception rewrapped only when both a timeout
        		// cause is found and a listener is registered; in every other case the caught
        		// exception is rethrown unchanged.
        		MTextRuntimeException communicationTimeoutExpiredException = getCommunicationTimeoutExpiredException(e);
				if (communicationTimeoutExpiredException != null && mCommunicationTimeoutExpiredListener != null)
				{
					mCommunicationTimeoutExpiredListener.onCommunicationTimeoutExpired();
					// rethrow the unwrapped cause as a plain MTextCommunicationException
					Throwable cause = communicationTimeoutExpiredException.getFirstReason().getCause();
					if (cause == null)
					{
						cause = communicationTimeoutExpiredException.getFirstReason();
					}
					// The cause of the first reason of the matching exception (or the first reason
					// itself when it has no cause) is what gets rethrown, wrapped in a new
					// MTextCommunicationException.
					throw new MTextCommunicationException(cause.getMessage(), cause);
				}
        		throw e;
        	}
		}
    }

	/**
	 * Find a CommunicationTimeoutExpiredException from an exception.
	 * 
	 * @param e The exception to examine.
	 * @return The exception whose reasons contain a CommunicationTimeoutExpiredException, else null.
	 */
	public static MTextRuntimeException getCommunicationTimeoutExpiredException(MTextRuntimeException e)
	{
		// Returns e itself when one of its direct reasons is, or is caused by, a
		// CommunicationTimeoutExpiredException. Reasons that are MTextRuntimeExceptions are
		// searched recursively, and the first match found among them is kept as the candidate.
		MTextRuntimeException result = null;
		@SuppressWarnings("unchecked")
		Iterator<Exception> reasons = e.getReasons();
		while (reasons.hasNext())
		{
			Object next = reasons.next();
			if (next instanceof MTextRuntimeException)
			{
				// Nested reasons are searched only while no candidate has been found yet, but a
				// direct timeout reason at this level still wins because it returns e itself; for
				// reasons [nested exception holding a timeout, plain timeout] the result is e, not
				// the nested exception.
				if (result == null)
				{
					result = getCommunicationTimeoutExpiredException((MTextRuntimeException)next);
				}
			}
			else
			{
				// Every reason that is not an MTextRuntimeException is treated as an Exception,
				// and only it and its immediate cause are tested, not deeper causes.
				Exception exception = (Exception)next; 
				if 
				(
					exception instanceof CommunicationTimeoutExpiredException
					||
					exception.getCause() instanceof CommunicationTimeoutExpiredException
				)
				{
					return e;
				}
			}
		}
		return result;
	}

    /**
     * See {@link #execute(MTextRequestData)}.
     * 
     *
     * @param task the task to be executed
     * @return the response data for the executed task
     * @throws MTextInstanceClosedException
     * @throws MTextCommunicationException
     * @see #execute(MTextRequestData)
     */
    public TaskResult executeSingleTask(MTextTaskData task) throws MTextInstanceClosedException, MTextCommunicationException
    {
        // Each single task is wrapped in its own request with strategy 1, so every call is a
        // separate round trip through execute.
        MTextRequestData data = newRequestData();
        data.addTaskData(task);
        data.setStrategy(1);
        
        TaskResultSet result = execute(data);
        // A missing result set or one with no results is logged and turned into an
        // MTextCommunicationException, so callers can read result 0 without a null or empty check.
        if ((result == null) || (result.getCount() == 0))
        {
            String message = "Error executing " + task.toString() + ". Server did not return any response.";
            Debug.message(message, 2);
            throw new MTextCommunicationException(message);
        }
        else if (result.getReturnCode() == 999)
        {
            // the result set return code 999 signals an invalid login
            throw new MTextCommunicationException("Your login is no longer valid. Please reconnect to the server.",
                    Messages.formatMessage("INVALID_SIGNON"));
        }
        // Only the first result is returned; callers cast it to the result type that matches the
        // task they sent.
        return result.getResult(0);
    }
    
    /**
     * Returns the folder for the given folder id (that was passed by the server) or null
     * if no such folder exists (because it has not been yet requested).
     * 
     *
     * @param folderId the folder id
     * @param extendedFolderName look in extendedFolderName if the folder could not be found by its id
     * @return see above
     */
    public FolderImpl getFolderByName(long folderId, String extendedFolderName)
    {
        // Ids greater than -1 are looked up in mFolders first; a negative id or a cache miss falls
        // back to resolving extendedFolderName through the root folder, and a
        // FolderNotFoundException there yields null.
        checkInstanceClosed();
        
        FolderImpl res = null;
        synchronized (mFolders)
        {
            if (folderId > -1L)
            {
                res = mFolders.get(Long.valueOf(folderId));
            }
            if (res == null)
            {
                try
				{
					res = (FolderImpl)mRootFolder.getFolderByName(extendedFolderName);
				} 
                catch (FolderNotFoundException e) 
                { 

                }
            }
        }
        return res;
    }

    /**
     * Returns the folder for the given folder path. If autoCreate is set to true, intermediate
     * folders that do not exist will be automatically created.
     * 
     *
     * @param folderName the folder path
     * @param autoCreate indicator for auto-creation of missing folders in the path
     * @return the corresponding folder instance
     * @throws IllegalArgumentException if autoCreate is true and the intermediate folder
     * cannot be created because of an incorrect folder name
     * @throws FolderNotFoundException if the folder was not found
     * @throws MTextInstanceClosedException
     * @throws FolderCreationException if the folder could not be created
	 * @throws MTextCommunicationException 
     * @see #getFolderByName(String)
     */
    public Folder getFolderByName(String folderName, boolean autoCreate) throws IllegalArgumentException, FolderNotFoundException, MTextInstanceClosedException, FolderCreationException, MTextCommunicationException
    {
        checkInstanceClosed();
        
        // With autoCreate the root folder creates missing intermediate folders; a result that is
        // an AbstractFolder but not a Folder is reported as not found rather than returned.
        AbstractFolder result = mRootFolder.getFolderByName(folderName, autoCreate);
        
        if (result instanceof Folder)
        {
            return (Folder)result;
        }
        throw new FolderNotFoundException(MessageFormat.format("Folder \"{0}\" does not exist", folderName), null);
    }

    /**
     * Returns the folder for the given folder path without creating missing folders.
     * 
     *
     * @param folderName the folder path
     * @return the corresponding folder instance
     * @throws FolderNotFoundException if the folder was not found
     * @see #getFolderByName(String, boolean)
     */
    public Folder getFolderByName(String folderName) throws IllegalArgumentException, FolderNotFoundException, MTextInstanceClosedException, FolderCreationException, MTextCommunicationException
    {
        checkInstanceClosed();
        
        // Same lookup as the two-argument variant with autoCreate fixed to false, so missing
        // folders are never created here.
        AbstractFolder result = mRootFolder.getFolderByName(folderName, false);
        
        if (result instanceof Folder)
        {
            return (Folder)result;
        }
        throw new FolderNotFoundException(MessageFormat.format("Folder \"{0}\" does not exist", folderName), null);
    }

    /**
     * Clean up caches before loading some stuff from server. By default dropping Script caches is enough.
     * 
     *
     */
    protected interface InitialCacheCleaner
    {
		/**
		 * Invoked by the constructor only when the init result's activation time shows the
		 * resource caches are outdated.
		 */
		void dropCaches();
    }
    
    /**
     * Used whenever the constructor receives no cleaner; it only clears the data model script
     * cache.
     */
    protected static class DefaultInitialCacheCleaner implements InitialCacheCleaner
    {
		@Override
		public void dropCaches()
		{
            // Drop JavaScript cache
            DataModelScriptManager.getInstance().clearScriptCache();
		}
    }
    
    /**
     * Field assignments follow a required order: mCommunication, mTaskResultInit, mGUID, mLockGUID
     * and mAutoLogin must be set before getPrincipal runs, because it may send a request through
     * newRequestData and executeSingleTask. createRootFolderInstance and
     * createConfigurationFactory are called from here, so subclass overrides run before the
     * subclass's own field initializers.
     */
    public MTextImpl(ClientCommunication comm, String userName, String password, TaskResultInit data, MTextOptions options, Properties originalConfiguration,
    		RefreshTimestamps refreshTimestamps, InitialCacheCleaner initialCacheCleaner, UserCaches userCaches, boolean usingSSO, boolean autoLogin)
    {
        // The flag is a static field of ClientTalker, so setting it affects all instances; nothing
        // here resets it to false.
        if ("true".equals(System.getProperty("dorrevia.env.measureCommunicationSize")))
        {
            ClientTalker.RECORD_COMMUNICATION_SIZE = true;
        }

        mEnvironment = new EnvironmentImpl(this, data, null);
        mAutoLogin = autoLogin;
        // Both locale and short language name are derived from the same numeric language value of
        // the init result.
        mPrincipalLocale = UserLanguage.getLanguageLocale(data.getLanguage());
        mPrincipalLanguage = UserLanguage.getLanguageShortName(data.getLanguage());
        mTaskResultInit = data;
        mGUID = data.getGUID();
        mLockGUID = data.getLockGUID();
        mServerDatabaseGUID = data.getServerDatabaseGUID();
        mServerDatabaseName = data.getServerDatabaseName();
        mServerDatabaseDescription = data.getServerDatabaseDescription();
        mServerImplementationVersion = data.getServerVersion();
        mUseActivationPackages = data.useActivationPackages();

        // Set before any folder or postbox names are formatted through Messages.
        Messages.setLocale(getPrincipalLocale());
        
        // Special permissions are only read when the API caller object's runtime class name equals
        // one of the three internal class names and the permissions value is a Collection; in all
        // other cases mSpecialPermission stays null.
        HashSet<AccessPermission> specialPermission = null;
        if(originalConfiguration != null) 
        {
            Object caller = originalConfiguration.get(MTextImpl.DORREVIA_ENV_MTEXT_API_CALLER);
            if(caller != null)
            {
            	String callerClass = caller.getClass().getName();
            	/* must be one of the internal classes */
            	if (MTextImpl.BRIEFCASE_ENGINE_CLASS.equals(callerClass) || MTextImpl.BRIEFCASE_REPO_SYNC_ENGINE_CLASS.equals(callerClass)
            			|| MTextImpl.SERVER_DESCRIPTOR_CLASS.equals(callerClass))
            	{
            		//special permissions may be defined
            		Object specialPermissions = originalConfiguration.get(MTextImpl.DORREVIA_ENV_MTEXT_API_SPECIAL_PERMISSIONS);
            		if (specialPermissions instanceof Collection)
            		{
                		// The collection's elements are copied into a new set without checking
                		// that each one is an AccessPermission.
                		specialPermission = new HashSet<>((Collection<AccessPermission>)specialPermissions);
            		}
            	}
            }
        }
        
        mSpecialPermission = specialPermission;
        mCommunication = comm;
        
        mUserName = data.getLoginId();
        mPassword = password;
        mUsingSSO = usingSSO;
        // The cache must exist before getPrincipal on the next line, which stores the principal
        // for this instance's own GUID in it.
        mPrincipalCache = new PrincipalCache(PRINCIPAL_CACHE_SIZE);
        mPrincipal = getPrincipal(data.getGUID());
        mRefreshTimestamps = refreshTimestamps;
        
        if (initialCacheCleaner == null)
        {
        	initialCacheCleaner = new DefaultInitialCacheCleaner();
        }
        
        // If mRefreshTimestamps says the init result's activation time requires an activation, the
        // cleaner drops caches before the local activation stamp is copied from
        // mRefreshTimestamps.
        if (!checkResourceCacheUptodate(mTaskResultInit.getLastActivationTimestamp()))
        {
        	initialCacheCleaner.dropCaches();
        }
        mLocalActivationTimeStamp = mRefreshTimestamps.getLastActivation();
        
        // check user cache in case it was filled during login
        if (mRefreshTimestamps.getLastUserUpdate() == null)
        {
			checkUserCacheUptodate(mTaskResultInit.getLastUserUpdate());
        }
        mLocalUserUpdateTimeStamp = mRefreshTimestamps.getLastUserUpdate();
        updateLastRefreshTimestamp();
        
        // Local calendar computations use the server's clock as their base from here on.
        CalendarInstance.setBaseTime(data.getServerTimeMillis());
        
        mRootFolder = createRootFolderInstance();
        // The root folder's subfolder request time is the server time from the init result, the
        // same value handed to the default folder parsing below.
        mRootFolder.setSubfoldersRequestTimestamp(new Date(data.getServerTimeMillis()));
        mClosed = false;
        mLocalDocumentCounter = 0;
        String localImplementationVersion = getClientImplementationVersion();
        // Matching versions are logged at level 4 and differing versions at level 3; construction
        // continues in both cases.
        if (localImplementationVersion.equals(mServerImplementationVersion))
        {
            Debug.message(
                    MessageFormat.format("Client and server implementation version is \"{0}\"", localImplementationVersion),
                    4);
        }
        else
        {
            Debug.message(
                    MessageFormat.format("Client implementation version \"{0}\" is not equal to the server implementation version \"{1}\"",
                            localImplementationVersion, mServerImplementationVersion),
                    3);
        }
        mActivateUncommited = data.getActivateUncommited();

        // Must be assigned before the default folder is parsed and cached below; createFolder and
        // the lookups by id synchronize on this map.
        mFolders = new HashMap<>();
        
        if (originalConfiguration != null)
        {
            // Cloned so later changes to the caller's Properties object do not alter what this
            // instance keeps.
            mOrigProperties = (Properties)originalConfiguration.clone();
        }
        else
        {
            mOrigProperties = null;
        }

        if (data.getDefaultFolder() != null)
        {
            // The default folder is parsed from the string form of the init result's folder data,
            // as a child of the root with the root's request timestamp, then cached in the root
            // folder.
            mDefaultFolder = mRootFolder.parseContent(mRootFolder, data.getDefaultFolder().toString(), mRootFolder.getSubfoldersRequestTimestamp());
            mRootFolder.cacheFolder((FolderImpl)mDefaultFolder);
        }
        else
        {
            mDefaultFolder = null;
        }
        
        // make sure that implementation classes are registered
        try
        {
            // Each importer registration failure, including errors, is only logged, so the
            // instance is still created without that import format.
            XmlDocumentImporter.register();
        }
        catch (Throwable e)
        {
            Debug.reportException("Failed to register XmlDocumentImporter. Import in XML format will not be available.", e);
        }
        try
        {
            CompoundDocumentImporter.register();
        }
        catch (Throwable e)
        {
            Debug.reportException("Failed to register CompoundDocumentImporter. Import in MTXZ format will not be available.", e);
        }

        // Any value Integer.parseInt rejects, including null or "abc", is logged and stored as -1.
        int splitSize;
		try
		{
			splitSize = Integer.parseInt(options.getActivationPackageSplitSize());
		}
		catch(NumberFormatException e)
		{
            Debug.message("Invalid activation package split size configured: '"+options.getActivationPackageSplitSize()+"'", 3);
			splitSize = -1;
		}
		mActPackageSplitSize = splitSize;
        mClientCachePassword = data.getClientCachePassword();
        mConfigurationFactory = createConfigurationFactory();
        
        mUserCaches = userCaches;
        // Folder rights are loaded from the init result now, so getFolderAccessRights and
        // resolveFolderRights have data from the start.
        mUserCaches.reloadFolderRights(data);

        mLoginInvalid = false;
    }
    
    private String getClientImplementationVersion()
    {
        return EnvironmentImpl.getImplementationVersion();
    }

    /**
     * Adds the given document to the list of of opened documents.
     * 
     *
     * @param docId the document id
     * @param folderId the folder id
     * @see #removeOpenedDocument(Long)
     * @see #closeOpenedDocuments()
     */
    public void addOpenedDocument(Long docId, long folderId)
    {
        // A document already present is ignored, so repeated opens register only one close task
        // per document id.
        synchronized (mCloseOpenedDocuments)
        {
            if (mCloseOpenedDocuments.containsKey(docId))
            {
                // the document has already been added
                return;
            }

            TaskCloseDocumentData task = new TaskCloseDocumentData();
            
            // note: the base folder of the document is not set here
            task.setDocument("", docId.longValue(), -1L);
            // Folder and document names are left empty; the close task identifies them by id only,
            // with -1 as the document's base id.
            task.setFolder("", folderId);
            
            mCloseOpenedDocuments.put(docId, task);
        }
    }

    /**
     * Removes the given document from the list of opened documents.
     * 
     *
     * @param docId the id of the document to remove
     * @see #closeOpenedDocuments()
     * @see #addOpenedDocument(Long, long)
     */
    public void removeOpenedDocument(Long docId)
    {
        synchronized (mCloseOpenedDocuments)
        {
            mCloseOpenedDocuments.remove(docId);
        }
    }

    /**
     * Closes all documents that are currently part of the list of opened documents by sending 
     * their TaskCloseDocumentData tasks and resets the list afterwards.
     * 
     *
     * @throws MTextInstanceClosedException
     * @throws MTextCommunicationException
     * @see #addOpenedDocument(Long, long)
     * @see #removeOpenedDocument(Long)
     */
    protected void closeOpenedDocuments() throws MTextInstanceClosedException, MTextCommunicationException
    {
        // The request is built and the map cleared under the lock, but execute runs after the lock
        // is released; if execute fails, the tracked documents are already gone and are not sent
        // again.
        MTextRequestData request = null;
        synchronized (mCloseOpenedDocuments)
        {
            Iterator<TaskCloseDocumentData> it = mCloseOpenedDocuments.values().iterator();
            if (it.hasNext())
            {
                // create only if there is at least one open document
                request = newRequestData();
                request.setStrategy(1);
                while (it.hasNext())
                {
                    request.addTaskData(it.next());
                }
            }
            mCloseOpenedDocuments.clear();
        }

        if (request != null)
        {
            execute(request);
        }
    }
    
    public void close() throws MTextInstanceClosedException, MTextCommunicationException
    {
    	// Closing documents happens while mClosed is still false, so their requests pass
    	// checkInstanceClosed; the flag is only set if that step succeeds, and a second close
    	// throws MTextInstanceClosedException.
    	synchronized(mClosedSync)
    	{
	        checkInstanceClosed();
	        
	        closeOpenedDocuments();
	        mClosed = true;
    	}
        // The printed counters are static ClientTalker totals, not figures for this instance
        // alone.
        if (ClientTalker.RECORD_COMMUNICATION_SIZE)
        {
            Debug.message("Communication stats: ", 4);
            Debug.message("Total server roundtrips: " + ClientTalker.COMMUNICATION_COUNTER, 4);
            Debug.message("Outgoing communication size (bytes): " + ClientTalker.OUTGOING_COMMUNICATION_SIZE, 4);
            Debug.message("Incoming communication size (bytes): " + ClientTalker.INCOMMING_COMMUNICATION_SIZE, 4);
        }
        
        // let the class be garbage collected immediately
        mRootFolder = null;
        mDefaultFolder = null;
        mCloseOpenedDocuments.clear();
        mFolders.clear();
        
        // try to close the communication object (this is synchronized and may block)
        try
        {
            // A RuntimeException from cleanup is swallowed, and in that case mCommunication stays
            // set.
            mCommunication.cleanup();
            mCommunication = null;
        }
        catch (RuntimeException e)
        {/**/}

        // Remaining caches and references are cleared after the communication is shut down; later
        // calls fail in checkInstanceClosed before touching them.
        mPrincipalCache.clear();
        
        mEnvironment = null;
        
        mTaskResultInit = null;
        
        mConfigurationFactory = null;
    }
    
    public Folder getDefaultFolder() throws MTextInstanceClosedException
    {
        checkInstanceClosed();
        return mDefaultFolder;
    }

    @Override
    public Environment getEnvironment() throws MTextInstanceClosedException
    {
        checkInstanceClosed();
        return mEnvironment;
    }

    GlobalSettings getGlobalSettings()
    {
    	// Package-private access to the global formatter settings that refreshLocal replaces after
    	// an activation.
    	return mEnvironment.getGlobalSettings();
    }

    public Principal getPrincipal() throws MTextInstanceClosedException
    {
        checkInstanceClosed();
        return mPrincipal;
    }
    
    public MTextPrincipal getMTextPrincipal() throws MTextInstanceClosedException
    {
        checkInstanceClosed();
        return mPrincipal;
    }
    
    public Locale getPrincipalLocale() throws MTextInstanceClosedException
    {
        checkInstanceClosed();
        return mPrincipalLocale;
    }

    /**
     * Unlike getPrincipalLocale, this getter does not check whether the instance is closed.
     */
    public String getPrincipalLanguage()
    {
    	return mPrincipalLanguage;
    }
    
    public boolean isClosed()
    {
    	// All reads and writes of mClosed go through mClosedSync, which is also held for the whole
    	// of close's first phase.
    	synchronized(mClosedSync)
    	{
    		return mClosed;
    	}
    }

    public int getActivationPackageSplitSize()
    {
		return mActPackageSplitSize;
	}
    
    public void refreshTopFolders() throws MTextInstanceClosedException
    {
        checkInstanceClosed();
        
        // Delegates to the root folder's refresh so its top-level folders are reloaded.
        mRootFolder.refresh();
    }
    
	public ConfigurationFactory getConfigurationFactory()
	{
    	return mConfigurationFactory;
	}
	
	protected abstract ConfigurationFactory createConfigurationFactory();

	@Override
	public RootFolder getRootFolder() throws MTextInstanceClosedException
    {
	    checkInstanceClosed();
	    
	    return mRootFolder;
	}

    /**
     * Null arguments are answered locally from the stored login data, and a pair equal to the
     * stored login is accepted without a round trip because it was verified at login; anything
     * else is verified by the server.
     */
    public boolean checkPassword(String userName, String userPassword) throws MTextInstanceClosedException,
            MTextCommunicationException
    {
    	if(userName == null)
    	{
    		return mUserName == null;
    	}
    	else if(userPassword == null)
    	{
    		return mPassword == null;
    	}
    	else if(userName.equals(mUserName) && userPassword.equals(mPassword))
    	{
    		return true; // for performance reasons - the password was already checked while creating the M/TEXT instance
    	}
    	
    	return checkPasswordInternal(userName, userPassword, mAutoLogin);
    }

	private boolean checkPasswordInternal(String userName, String userPassword, boolean autoLogin)
	{
		// The auto-login flag is sent along with the credentials; only return code 0 counts as a
		// match, while a missing response throws from executeSingleTask.
		TaskVerifyUserData taskData = new TaskVerifyUserData();
        taskData.setUserName(userName);
        taskData.setPassword(userPassword);
        taskData.setAutoLogin(autoLogin);
        
        TaskResult result = executeSingleTask(taskData);
        boolean passwordMatch = (result.getReturnCode() == 0);
		return passwordMatch;
	}

    /**
     * Creates a new MTextRequestData object and initializes it with user informations.
     * 
     *
     * @return the new request data object
     * @throws MTextInstanceClosedException
     */
    public MTextRequestData newRequestData() throws MTextInstanceClosedException
    {
        // Without an init result a bare request carrying no login data is returned; otherwise the
        // request carries the login id, current GUID, server time and checksum, so GUID and
        // checksum updates made by updateUserInfo reach every later request.
        checkInstanceClosed();
        if (mTaskResultInit == null)
        {
            return new MTextRequestData();
        }

        MTextRequestData result = new MTextRequestData(mTaskResultInit.getLoginId(), mGUID,
                mTaskResultInit.getServerTimeMillis(), mTaskResultInit.getChecksum());
        
        result.setAutoLogin(mAutoLogin);
        result.setOfflineClient(mTaskResultInit.isOfflineClient());
        result.setLockGUID(mLockGUID);
        
        return result;
    }
    
    /**
     * Returns a new job ident (a counter for the actual connection).
     * 
     *
     * @return see above
     */
    public long getNewJobIdent()
    {
        // Pre-increment under the lock, so the first job ident is 1 and idents are distinct across
        // threads.
        synchronized (this)
        {
            return ++mLocalJobCounter;
        }
    }

    /**
     * Creates and adds a new subfolder instance to the given parent folder.
     * 
     *
     * @param parent the parent folder
     * @param folderId the folder id
     * @param name the name of the new folder
     * @param addToParent indicates whether to add it to the parent
     * @return the new folder
     * @throws MTextInstanceClosedException
     */
    FolderImpl createFolder(AbstractFolderImpl parent, Long folderId, String name, boolean addToParent) throws MTextInstanceClosedException
    {
        // One FolderImpl per folder id: an existing cached instance is reused, and addToParent
        // attaches it to the parent even when it was already cached.
        synchronized (mFolders)
        {
            FolderImpl res = mFolders.get(folderId);
            if (res == null)
            {
                res = createFolderInstance(parent, name, folderId);
                mFolders.put(folderId, res);
            }
            if (addToParent)
            {
                parent.addSubfolderInstance(res);
            }
            return res;
        }
    }
    
    /**
     * Clears the cached folders below the given parent folder, or all cached folders if parent is null.
     * 
     *
     */
    public void clearFoldersCache(AbstractFolderImpl parent)
    {
		// A null parent empties the whole folder cache; otherwise only the parent's descendants
		// are removed and the parent itself stays cached.
		if (parent == null)
		{
			synchronized (mFolders)
			{
				mFolders.clear();
			}
		}
		else
		{
			clearFoldersCacheRecursive(parent);
		}
    }
    
    private void clearFoldersCacheRecursive(AbstractFolderImpl parent)
    {
    	if (parent == null)
    	{
    		return;
    	}
    	
        // The lock on mFolders is reentrant, so each recursive call takes it again on the same
        // thread without blocking; children are cleared depth-first before being removed
        // themselves.
        synchronized (mFolders)
        {
        	Iterator<AbstractFolder> children = parent.subfolderIterator();
        	while (children.hasNext())
        	{
        		AbstractFolderImpl child = (AbstractFolderImpl)children.next();
        		clearFoldersCacheRecursive(child);
        		mFolders.remove(child.getFolderId());
        	}
        }
    }
    
    /**
     * Constructor method for folders to allow
     * subclasses to override the folder construction.
     */
    protected FolderImpl createFolderInstance(AbstractFolderImpl parent, String name, long folderId)
    {
    	// Hook for subclasses; createFolder calls it only on a cache miss.
    	return new FolderImpl(this, parent, name, folderId);
    }
    
    /**
     * Constructor method for RootFolder instances to allow
     * subclasses to override the constructor.
     */
    protected RootFolderImpl createRootFolderInstance()
    {
        // Called from the constructor, before subclass field initializers have run.
        return new RootFolderImpl(this);
    }
    
    /**
     * Converts the given folder access path to the corresponding $FULL_NAME attribute.
     * 
     *
     * @param folderFullName the folder access path (for normal folders of templatefolders)
     * @return the corresponding $FULL_NAME attribute
     */
    private String getAttributeFullName(String folderFullName)
    {
        // Folder access paths are mapped to the $FULL_NAME key format that the cached folder
        // rights map uses.
        return RightsPath.getFullAttributeName(RightsPath.getMUserPath(folderFullName));
    }
    
    public AccessRights getFolderAccessRights(FolderName folderName)
    {
        if (folderName.isSubfolderPath(FolderName.FAVOURITES_PERSONAL_FOLDER))
        {
            // always allow full access to the personal favourites folder
            return AccessRights.FULL_RIGHTS;
        }

        // resolve the rights using the folder name path instead of loading the folder
        
        String originalFullName = folderName.getName();
        // The walk goes from the given folder up through its parents and stops at the first one
        // with an explicit rights entry; for a folder C under B under A with rights only on A, C
        // and B miss and A matches, an inherited copy of A's rights is stored under C's key so the
        // next lookup hits directly, and a walk that finds nothing grants full rights.
        String originalAttrName = getAttributeFullName(originalFullName);
        HashMap<String, FolderAccessRightsImpl> folderRights = mUserCaches.checkFolderRights(mGUID, this);

        FolderName actualFolder = folderName;
        while (actualFolder != null)
        {
            String fullName = actualFolder.getName();
            String attrName = getAttributeFullName(fullName);
            
            FolderAccessRightsImpl rights = folderRights.get(attrName);
            if (rights != null)
            {
                // explicitly set entry found
                
                if (!originalFullName.equals(fullName))
                {
                    // some parent folder had rights assigned -> inherit it then
                    rights = rights.createInherited();
                    folderRights.put(originalAttrName, rights);
                }
                
                return rights.getValue();
            }

            actualFolder = actualFolder.getParentName();
        }

        // no folder entry found in any of the parent folders -> return default
        // access rights for this user
        return AccessRights.FULL_RIGHTS;
    }

    FolderAccessRightsImpl resolveFolderRights(AbstractFolder folder)
    {
    	// Same upward walk as getFolderAccessRights but over folder objects, returning the rights
    	// object itself; the inherited entry written into the shared rights map makes later
    	// lookups for this folder skip the walk.
    	String originalFullName = folder.getQualifiedName();
        String originalAttrName = getAttributeFullName(originalFullName);
        HashMap<String, FolderAccessRightsImpl> folderRights = mUserCaches.checkFolderRights(mGUID, this);

        AbstractFolder actualFolder = folder;
        while (actualFolder != null)
        {
            String fullName = actualFolder.getQualifiedName();
            String attrName = getAttributeFullName(fullName);
            
            FolderAccessRightsImpl rights = folderRights.get(attrName);
            if (rights != null)
            {
                // explicitly set entry found
                
                if (!originalFullName.equals(fullName))
                {
					// some parent folder had rights assigned -> inherit it then
					// special case: the default folder gets full rights instead of inherited ones
					rights = folder.equals(mDefaultFolder) ? FolderAccessRightsImpl.FULL_RIGHTS : rights.createInherited();
					folderRights.put(originalAttrName, rights);
                }
                
                return rights;
            }

            actualFolder = actualFolder.getParentFolder();
        }

        return FolderAccessRightsImpl.FULL_RIGHTS;
    }

    public String getClientCachePassword()
	{
		return mClientCachePassword;
	}

	private boolean compareValues(Object o1, Object o2)
	{
		// Null-safe equality used by equals, so two instances with null passwords compare equal on
		// that field.
		return o1 == null ? o2 == null : o1.equals(o2);
	}
    
    @Override
    public int hashCode()
    {
    	// Uses the same three fields as equals, keeping hashCode consistent with it.
    	return Objects.hash(mCommunication, mUserName, mPassword);
    }
    
    @Override
    public boolean equals(Object obj)
    {
    	if(obj instanceof MTextImpl) {
            MTextImpl mtext = (MTextImpl)obj;
            return compareValues(mtext.mCommunication, mCommunication)
                && compareValues(mtext.mUserName, mUserName)
                && compareValues(mtext.mPassword, mPassword);
    	}
    	return false;
    }
    
    public TaskResultInit getInitResult()
    {
        return mTaskResultInit;
    }

    public boolean isUserPermissionGranted(UserPermission permission)
    {
    	// Reads the permission attributes from the init result, which updateUserInfo updates from
    	// newer user data.
    	return mTaskResultInit.isGranted(permission);
    }

	public boolean isUserPermissionExcplicitlySet(UserPermission permission)
	{
		return mTaskResultInit.isExplicitlySet(permission);
	}
    
    protected abstract IResourceProvider getInternalResourceProvider();
    
    public ResourceProvider getResourceProvider()
    {
    	checkInstanceClosed();
    	// Each call wraps this instance in a new provider object.
    	return new MTextResourceProviderImpl(this);
    }
    
	public DocumentDataBinding createDocumentDataBinding(String projectBase, String dataBinding) throws MTextException
	{
		// Bindings are loaded through the subclass's internal resource provider.
		IResourceProvider rp = getInternalResourceProvider();
		DocumentDataBindingLoader dbLoader = new DocumentDataBindingLoader(rp);
		return dbLoader.createDocumentDataBinding(projectBase, dataBinding);
	}

    public boolean isOffline()
    {
    	return mOffline;
    }
    
    public void setOffline(boolean offline)
    {
    	mOffline = offline;
    }
    
    public SearchTreeRoot getTemplateTree()
    {
    	checkInstanceClosed();
    	// Built once from the current roles, locale and document type filter; clearTreeCaches
    	// discards it so the next call rebuilds it with newer data.
    	if (mTemplateTree == null)
    	{
    		mTemplateTree = new TemplateSearchTreeRootImpl(getInternalResourceProvider(), getRolesArray(), getPrincipalLocale(), mDocumentTypeFilter);
    	}
    	return mTemplateTree;
    }
    
    public String[] getRolesArray()
    {
        // The assignment expression both caches and returns the array taken from the init result
        // on first use.
        return mRolesArray == null ? mRolesArray = mTaskResultInit.getRolesArray() : mRolesArray;
    }
    
    public Folder getPostbox() throws MTextInstanceClosedException
    {
        checkInstanceClosed();

        synchronized (mPostboxSync)
        {
            // The assignee filter captures the GUID current at the first call.
            if (mPostbox == null)
            {
                Filter filter = new PropertySimpleFilter("Metadata.Assignee", 
                        FilterComparison.EQUAL, getGUID());
                
                mPostbox = new VirtualFolderImpl(this, Messages.formatMessage("POSTBOX_FOLDER_NAME"),
                        filter, FolderOrigin.postbox);
            }
            return mPostbox;
        }
    }
    
    
    public Folder getGroupPostbox() throws MTextInstanceClosedException
    {
        checkInstanceClosed();

        synchronized (mPostboxSync)
        {
            if (mGroupPostbox == null)
            {
                String[] roles = getRolesArray();
            	Filter filter;
            	// Zero roles give a single condition for the "everyone" value; with roles ["R1",
            	// "R2"] the OR filter has three conditions: R1, R2 and the "everyone" value.
            	// updateUserInfo sets this folder back to null when the roles change.
            	if (roles.length == 0)
            	{
            		filter = new PropertySimpleFilter("Metadata.GroupAssignee", 
            				FilterComparison.EQUAL, MetadataNodeInstance.SYSTEM_METADATA_VALUE_EVERYONE);
            	}
            	else
            	{
                	Filter[] conditions = new Filter[roles.length + 1];
                	for (int i = 0; i < roles.length; i++)
                	{
                		conditions[i] = new PropertySimpleFilter("Metadata.GroupAssignee", 
                                FilterComparison.EQUAL, roles[i]); 	
                	}
                	
                	conditions[roles.length] =  new PropertySimpleFilter("Metadata.GroupAssignee", 
                            FilterComparison.EQUAL, MetadataNodeInstance.SYSTEM_METADATA_VALUE_EVERYONE);
                	filter = new OrFilter(conditions);
            	}
                
                mGroupPostbox = new VirtualFolderImpl(this, Messages.formatMessage("GROUPBOX_FOLDER_NAME"),
                        		filter, FolderOrigin.groupbox);
            }
            return mGroupPostbox;
        }
    }

    public RootFolder getDocumentSearchTreeRoot()
    {
        checkInstanceClosed();

        // Created once on first use from the roles and locale current at that time.
        if (mDocumentSearchTreeRoot == null)
        {
        	mDocumentSearchTreeRoot = new DocumentSearchTreeRootImpl(this, Messages.formatMessage("DOCUMENT_TREE_FOLDER_NAME"),
        			getInternalResourceProvider(), getRolesArray(), getPrincipalLocale());
        }
        return mDocumentSearchTreeRoot;
    }
    
    public Folder getVirtualFolder(String name, Filter filter) throws MTextInstanceClosedException
    {
        checkInstanceClosed();

        // Arguments are checked after the closed check; each call returns a new, uncached folder.
        if (name == null)
        {
            throw new NullPointerException("Virtual folder name must not be null.");
        }
        else if (filter == null)
        {
            throw new NullPointerException("Virtual folder filter must not be null");
        }

        return new VirtualFolderImpl(this, name, filter, FolderOrigin.virtual);
    }
    
    public FolderImpl getFolderById(long folderId)
    {
        checkInstanceClosed();

        synchronized (mFolders)
        {
            // The folder cache is consulted first and the root folder only on a miss, all under
            // the mFolders lock.
            FolderImpl res = mFolders.get(folderId);
            if (res == null)
            {
            	res = mRootFolder.getFolderById(folderId);
            }
            return res;
        }
    }
    
    public FolderName getHomeFolder()
    {
    	// With no default folder the root folder's name serves as the home folder.
    	return mDefaultFolder == null ? mRootFolder.getFolderName() : ((IDocumentFolder)mDefaultFolder).getFolderName();
    }
    
    public MTextClientUserInformationProvider getUserInformationProvider()
    {
    	// Double-checked creation: the unlocked read covers the common case, and the second check
    	// under mUserListSync stops two threads from both creating a provider.
    	if (mUserInformationProvider != null)
    	{
    		return mUserInformationProvider;
    	}
    	
        synchronized (mUserListSync) 
        {
        	if (mUserInformationProvider == null)
        	{
        		mUserInformationProvider = new MTextClientUserInformationProvider(this, mUserCaches);
        	}
		}
    	return mUserInformationProvider;
    }
    
	/**
	 * Checks whether the passed password is equal to the one used by the MText instance.
	 * Note: The password is null, if the MText instance was created without specifing one. 
	 * @param password The password to verify.
	 * @return True, if the password match or if the MText instance password is null, else false.
	 */
	public boolean verifyPassword(String password) 
	{
		return mPassword == null || mPassword.equals(password);
	}
    
    /**
     * Checks whether the current M/TEXT instance was authorized to
     * use the specified AccessPermission.
     * @param permission The requested AccessPermission.
     * @return True, if the specified AccessPermission was
	 * granted.
     */
    public boolean isSpecialPermissionGranted(AccessPermission permission)
    {
    	// createSubfolder uses this to ask the server to skip its permission check for
    	// CREATE_FOLDERS.
    	return mSpecialPermission != null && mSpecialPermission.contains(permission);
    }

    /**
     * {@inheritDoc}
     */
	public void splitDataSource(DataSource dataSource, String splittingResourceName, SplittingCallback callback) throws MTextException
	{
		// The splitting definition is loaded as a DATA_SPLITTING resource; an invalid path becomes
		// IllegalArgumentException, a missing resource DataSplittingNotFoundException, and other
		// provider failures a plain MTextException.
		IResourceProvider resourceProvider = getInternalResourceProvider();
		IResource dataSplittingModelResource;
		try
		{
			DocumentName splittingResourceDocumentName = DocumentName.fromPath(splittingResourceName);
			dataSplittingModelResource = resourceProvider.loadResource(null, splittingResourceDocumentName, ResourceType.DATA_SPLITTING);
		}
		catch (InvalidFolderNameException e)
		{
			throw new IllegalArgumentException("Invalid folder name in the parameter splittingResourceName of the method MText.splitDataSource() (\"" +
				splittingResourceName + "\")", e);
		}
		catch (ResourceNotFoundException e)
		{
			throw new DataSplittingNotFoundException(MessageFormat.format("Data splitting definition {0} could not be found.", splittingResourceName), e);
		}
		catch (ProviderException e)
		{
			throw new MTextException(e.getMessage(), e);
		}

		// Only stream and DOM sources are parsed; any other Source type leaves the model null, and
		// then the callback is never invoked.
		Source dataSplittingModelSource = dataSplittingModelResource.getSource();
		DataSplittingModel model = null;
		if (dataSplittingModelSource instanceof StreamSource)
		{
			InputStream inputStream = ((StreamSource)dataSplittingModelSource).getInputStream();
			try
			{
				model = DataSplittingLoader.loadDataSplittingModel(inputStream);
			}
			catch (IOException | SAXException e)
			{
				throw new MTextException(MessageFormat.format("Error loading data splitting resource {0}.", splittingResourceName), e);
			}
		}
		else if (dataSplittingModelSource instanceof DOMSource)
		{
			Node node = ((DOMSource)dataSplittingModelSource).getNode();
			Document doc;
			if (node instanceof Document)
			{
				doc = (Document)node;
			}
			else
			{
				// For a DOM node that is not itself a Document, its owner document is loaded
				// instead of just that node.
				doc = node.getOwnerDocument();
			}
			model = DataSplittingLoader.loadDataSplittingModel(doc);
		}
		if (model != null)
		{
			try
			{
				Source dataSourceSource = dataSource.getSource();
				DataSplittingUtils.runSplitting(dataSourceSource, model, callback);

			}
			catch (IOException | SAXException e)
			{
				throw new MTextException("Error while splitting the input data source.", e);
			}
		}
	}

	/**
	 * Create a subfolder, returned from 
	 * createTemplateFolder and 
	 * createSubfolder. Implementations 
	 * that need to override these methods 
	 * use this to have the implementation
	 * of throwing exceptions.  
	 * 
	 *
	 * @param folderName
	 * @param parent
	 * @return The new subfolder instance.
	 */
    Folder createSubfolder(String folderName, AbstractFolderImpl parent) throws FolderCreationException
    {
        // The name is validated locally before any closed or deleted check or server call.
        if (!FolderPathNameValidator.isValidFolderName(folderName))
        {
            throw new IllegalArgumentException("Invalid folder name " + folderName);
        }

        // communicate with the server and create a new subfolder;
        // the parent path must be specified only in case of a folder
        checkInstanceClosed();
        parent.checkFolderDeleted();
        
        TaskCreateFolderData task = new TaskCreateFolderData();
        task.setFolder(folderName);
        // Only a Folder parent contributes its qualified path; any other parent kind sends an
        // empty parent path.
        task.setParentPath(parent instanceof Folder ? parent.getQualifiedName() : "");
        if (isSpecialPermissionGranted(AccessPermission.CREATE_FOLDERS))
        {
        	task.setPermissionCheckDisabled(true);
        }

        TaskResultCreateFolder result = (TaskResultCreateFolder)executeSingleTask(task);

        // The server's return codes map to exceptions: 1001 to IllegalArgumentException, 1009 to
        // FolderAlreadyExistsException, and any other non-zero code to FolderCreationException.
        if (result.getReturnCode() == 1001)
        {
            String msg = "Invalid folder name in Folder.createSubfolder() (\"" +
                folderName + "\")";
            Debug.message(msg, 2);
            throw new IllegalArgumentException(msg);
        }
        if (result.getReturnCode() == 1009)
        {
        	throw new FolderAlreadyExistsException(result.getError(), parent instanceof Folder ? (Folder)parent : null);
        }
        if (result.getReturnCode() != 0)
        {
            Debug.message("Error when creating folder:" + folderName, 2);
            throw new FolderCreationException(result.getError(), parent instanceof Folder ? (Folder)parent : null);
        }

        // On success the new folder is registered in the folder cache under the server's id and
        // attached to the parent.
        return createFolder(parent, Long.valueOf(result.getFolderId()), folderName, true);
    }

	public TaskResultUserList getAllUsers()
	{
        // Loaded once with list type 0 and kept; this private field is never reset by this class
        // afterwards.
        synchronized (mUserListSync)
        {
            if (mUsers == null)
            {
                TaskGetGlobalMUserListData task = new TaskGetGlobalMUserListData();
                task.setListType(0);
                mUsers = (TaskResultUserList)executeSingleTask(task);
            }
            return mUsers;
		}
	}

	public HashMap<String, Role> getAllRoles()
	{
		synchronized (mUserListSync) 
		{
			// Roles are loaded with list type 1; inactive roles and the system configuration role
			// are skipped, and a later role with the same full name replaces an earlier one in the
			// map.
			if (mRoles == null)
			{
				TaskGetGlobalMUserListData task = new TaskGetGlobalMUserListData();
				task.setListType(1);
				TaskResultRoleList result = (TaskResultRoleList)executeSingleTask(task);
				mRoles = new LinkedHashMap<>(result.getCount());
				for (int i = 0; i < result.getCount(); i++)
				{
					ResultRoleInformation role = result.get(i);
					if (role.isActive())
					{
						if (!UserProperty.MU_SYSCONFIG_NAME.equals(role.getName()))
						{
							String fullName = role.getFullName();
							// remove pre-defined role prefix
							if (fullName.startsWith("Templates"))
							{
								// Removes "Templates" plus one following separator character, so
								// nine letters and one separator are cut from the front of the
								// full name.
								fullName = fullName.substring("Templates".length() + 1);
							}
							if ("_contenthub_global_configuration_".equals(role.getName()))
							{
								mContentHubConfigRole = new MTextRoleImpl(this, role.getKey(), role.getName(), fullName);
							}
							else
							{
								mRoles.put(fullName, new MTextRoleImpl(this, role.getKey(), role.getName(), fullName));
							}
						}
					}
				}
			}
			return mRoles;
		}
	}

	public Role getContentHubConfigRole() 
	{
		synchronized (mUserListSync) 
		{
			// Loads the role list first if needed; the lock is reentrant, so getAllRoles can take
			// it again.
			getAllRoles();
			return mContentHubConfigRole;
		}
	}

    public TaskResultGetUserProps getUserLoginIds()
    {
        synchronized (mUserListSync) 
        {
            if (mUserLogins == null)
            {
                // Asks the server for the LOGINID property of every user GUID from getAllUsers, as
                // participant objects, and keeps the answer.
                TaskResultUserList users = getAllUsers();

                TaskGetUserPropsData task = new TaskGetUserPropsData();
                List<Object> ids = new ArrayList<Object>();
                for (int i = 0; i < users.getCount(); i++)
                {
                    ids.add(users.get(i).getGuid());
                }
                task.setUserIDs(ids);

                List<UserProperty<?>> missingProps = new ArrayList<>();
                missingProps.add(UserProperty.LOGINID);
                task.setRequiredProps(missingProps);
                task.setObjectType(ObjectType.PARTICIPANT);

                mUserLogins = (TaskResultGetUserProps)executeSingleTask(task);
            }
            return mUserLogins;
		}
    }

    TaskResultGetUserProps getRoleProps(int roleId, UserProperty<?> prop)
    {
        // Requests one property of one role per call; the result is not cached.
        TaskGetUserPropsData task = new TaskGetUserPropsData();
        List<Object> ids = new ArrayList<Object>();
        ids.add(roleId);
        task.setUserIDs(ids);

        List<UserProperty<?>> missingProps = new ArrayList<>();
        missingProps.add(prop);
        task.setRequiredProps(missingProps);
        task.setObjectType(ObjectType.ROLE);

        return (TaskResultGetUserProps)executeSingleTask(task);
    }

    public MTextUser getCurrentUser()
    {
        checkInstanceClosed();
        return getUserInformationProvider().getCurrent();
    }

    public MTextUser getUserByLoginId(String loginId) throws MTextInstanceClosedException, UserNotFoundException
    {
        checkInstanceClosed();
        MTextUser result = getUserInformationProvider().getByLoginId(loginId);
        // The user information provider signals an unknown login id by returning a user with this
        // GUID.
        if ("0000-00000-000".equals(result.getGuid()))
        {
        	throw new UserNotFoundException(loginId);
        }
    	return result;
    }

    public MTextUser getUserByGUID(String guid) throws MTextInstanceClosedException, UserNotFoundException
    {
        checkInstanceClosed();
        if (guid == null)
        {
            throw new NullPointerException("The GUID passed to getUserByGUID() must not be null");
        }
        MTextClientUserInformationProvider.MTextClientUserInformation result = getUserInformationProvider().getByGUID(guid);
        // An unknown GUID is recognised by a result that echoes the GUID as both login id and
        // presentation name.
        if (guid.equals(result.getLoginId()) && guid.equals(result.getPresentationName()))
        {
        	throw new UserNotFoundException(guid);
        }
        return result;
    }
    
    public ReadOnlyListIterator<MTextUser> getMTextUsers() throws MTextInstanceClosedException
    {
        checkInstanceClosed();
		return getUserInformationProvider().users();
    }

    public ReadOnlyListIterator<Role> getRoles() throws MTextInstanceClosedException
    {
        checkInstanceClosed();
        Collection<Role> values = getAllRoles().values();
		// The roles are copied into an array first, so the iterator is not affected when the role
		// cache is later dropped or reloaded.
		List<Role> list = Arrays.asList(values.toArray(new Role[0]));
		return (ReadOnlyListIterator) new ReadOnlyListIteratorImpl(list.listIterator());
    }

    public Role getRoleByName(String qualifiedName) throws MTextInstanceClosedException, RoleNotFoundException
    {
        checkInstanceClosed();
        // Lookup uses the same key as mRoles, the full name with any leading "Templates" segment
        // removed.
        Role result = getAllRoles().get(qualifiedName);
        if (result == null)
        {
        	throw new RoleNotFoundException(qualifiedName);
        }
    	return result;
    }

    public void refresh() throws MTextInstanceClosedException, LoginRevalidateException
    {
    	checkInstanceClosed();
        // One server call decides which cache groups are stale; refreshLocal may then throw
        // LoginRevalidateException, in which case the last refresh timestamp is not updated.
        CachesState checkCacheUptodate = checkCacheUptodate();
		if (checkCacheUptodate.isNeedToUpdateResourceCaches())
		{
			getInternalResourceProvider().dropCaches();
            // Drop JavaScript cache
            DataModelScriptManager.getInstance().clearScriptCache();
            mImageContext = null;
		}
		if (checkCacheUptodate.isNeedToUpdateUserCaches())
		{
			dropUserCaches();
		}
		if (checkCacheUptodate.isNeedToUpdateRoleCaches())
		{
		    dropRoleCaches();
		}
		refreshLocal();
		updateLastRefreshTimestamp();
    }

	private void refreshLocal()
	{
		Date lastActivation = mRefreshTimestamps.getLastActivation();
		// Computed before checkLocalCaches, because that call advances mLocalActivationTimeStamp;
		// without this order the global settings would not be reloaded after an activation.
		boolean localCachesOld = mLocalActivationTimeStamp == null || mLocalActivationTimeStamp.before(lastActivation);
		checkLocalCaches();
		if (localCachesOld)
		{
			try
			{
				mEnvironment.setGlobalSettings(getFormatterConfiguration().getGlobal());
			}
			catch (ConfigurationException e)
			{
				// A configuration error keeps the previous global settings and is only logged.
				Debug.warnException("Error while refreshing global settings from configuration.", e);
			}
		}
	}

	protected void dropRoleCaches()
	{
        synchronized (mUserListSync)
        {
            // Cleared under mUserListSync so the next getAllRoles reloads both the map and the
            // separate content hub role.
            mRoles = null;
            mContentHubConfigRole = null;
        }
	}

	protected void checkLocalCaches()
	{
		Date lastActivation = mRefreshTimestamps.getLastActivation();
		Date lastUserUpdate = mRefreshTimestamps.getLastUserUpdate();
		// A newer user update reloads user info and, unless SSO is used, re-verifies the stored
		// password, an empty string standing in for a null one.
		if (mLocalUserUpdateTimeStamp == null || mLocalUserUpdateTimeStamp.before(lastUserUpdate))
		{
			updateUserInfo();
			if (!mUsingSSO)
			{
				mLoginInvalid = !checkPasswordInternal(mUserName, mPassword == null ? "" : mPassword, mAutoLogin);
			}
			mLocalUserUpdateTimeStamp = lastUserUpdate;
		}
		if (mLoginInvalid)
		{
			throw new LoginRevalidateException();
		}
		// The login-invalid check comes before the activation step, so an invalid login throws
		// without clearing the trees.
		if (mLocalActivationTimeStamp == null || mLocalActivationTimeStamp.before(lastActivation))
		{
			clearTreeCaches();
			mLocalActivationTimeStamp = lastActivation;
		}
	}

	public void clearTreeCaches()
	{
		// Only the template tree and model search cache are discarded; both are rebuilt lazily on
		// next use.
		if (mTemplateTree != null)
		{
			mTemplateTree = null;
		}
		mModelSearchCache.clear();
	}

	protected void dropUserCaches()
	{
		// Delegates to the shared user caches; the user and role lists held in this class are
		// handled separately.
		mUserCaches.dropCaches();
	}

	private void updateUserInfo() 
	{
		// Fresh data for this instance's own login id updates language, locale and roles; the
		// unknown-user GUID marks the login invalid, otherwise the principal's name and GUID are
		// updated.
		MTextClientUserInformationProvider.MTextClientUserInformation user = getUserInformationProvider().getByLoginId(mUserName);
		mPrincipalLanguage = user.getLanguageInt();
		mPrincipalLocale = UserLanguage.getLanguageLocale(mPrincipalLanguage);
		String[] prevRoles = mRolesArray;
		mRolesArray = user.getUserRoles();
		if ("0000-00000-000".equals(user.getGuid()))
		{
			mLoginInvalid = true;
		}
		else if (mPrincipal instanceof PrincipalImpl)
		{
			((PrincipalImpl)mPrincipal).updateInfo(user.getPresentationNameFromResult(), user.getGuid());
		}
		// The GUID is written back into the init result so newRequestData sends it on the next
		// request.
		mGUID = user.getGuid();
		mTaskResultInit.setGUID(mGUID);
		if (mUpdatedChecksum != null)
		{
			mTaskResultInit.setChecksum(mUpdatedChecksum);
			mUpdatedChecksum = null; 
		}
		mPrincipalAttributes = user.getUserPrincipalAttributes();
        // On the first update prevRoles is still null, so no caches are cleared even if roles
        // differ from the init result.
        if (prevRoles != null && !Arrays.equals(prevRoles, mRolesArray))
        {
        	mGroupPostbox = null;
        	clearTreeCaches();
            mTaskResultInit.setRoles(mRolesArray);
        }
        ReadOnlyListIterator<Attribute> attrIterator = user.getAttributes();
        while (attrIterator.hasNext())
		{
			Attribute record = attrIterator.next();
			// Only attributes whose full name maps to a UserPermission are copied into the init
			// result's permission values; others are ignored.
			UserPermission permission = UserPermission.getEnumByFullName(record.getFullName());
			if (permission != null)
			{
				mTaskResultInit.getAttributes().setValue(permission, (Boolean) record.getValue());
			}
		}
        
	}

	protected void updateLastRefreshTimestamp() 
	{
		// Delegates to the shared timestamps after each successful refresh.
		mRefreshTimestamps.updateLastRefreshTimestamp();
	}

	protected CachesState checkCacheUptodate()
	{
		TaskGetLastActivationData task = new TaskGetLastActivationData();
		// The server returns the activation time, the user update time and an optional new
		// checksum, which is held until updateUserInfo applies it.
		TaskResultGetLastActivation taskResult = (TaskResultGetLastActivation) executeSingleTask(task);
		if (taskResult != null) 
		{
			Date lastActivation = taskResult.getActivationTimestamp();
			Date lastUserUpdate = taskResult.getLastUserUpdate();
			if (taskResult.getUpdatedChecksum() != null)
			{
				mUpdatedChecksum = taskResult.getUpdatedChecksum();
			}
			// The user update time drives both the user and the role check; a null result from the
			// server marks all three cache groups stale.
			return new CachesState(!checkResourceCacheUptodate(lastActivation),
				!checkUserCacheUptodate(lastUserUpdate), !checkRoleCacheUptodate(lastUserUpdate));
		}
		else
		{
			return new CachesState(true, true, true);
		}
	}

	/**
	 * Immutable result of checkCacheUptodate; each flag is true when that cache group must be
	 * dropped.
	 */
	public static class CachesState
	{
		private final boolean mNeedToUpdateResourceCaches;
		private final boolean mNeedToUpdateUserCaches;
		private final boolean mNeedToUpdateRoleCaches;
		
		public CachesState(boolean needToUpdateResourceCaches, boolean needToUpdateUserCaches, boolean needToUpdateRoleCaches)
		{
			super();
			mNeedToUpdateResourceCaches = needToUpdateResourceCaches;
			mNeedToUpdateUserCaches = needToUpdateUserCaches;
			mNeedToUpdateRoleCaches = needToUpdateRoleCaches;
		}
		public boolean isNeedToUpdateResourceCaches()
		{
			return mNeedToUpdateResourceCaches;
		}
		public boolean isNeedToUpdateUserCaches()
		{
			return mNeedToUpdateUserCaches;
		}
		public boolean isNeedToUpdateRoleCaches()
		{
			return mNeedToUpdateRoleCaches;
		}
	}
	
	private boolean checkResourceCacheUptodate(Date lastActivation)
	{
		// The decision about whether this activation time is newer is left to mRefreshTimestamps.
		return !mRefreshTimestamps.needActivation(lastActivation);
	}
	
	private boolean checkUserCacheUptodate(Date lastUserUpdate)
	{
		// Same delegation as for activations, for user updates.
		return !mRefreshTimestamps.needUserUpdate(lastUserUpdate);
	}

	private boolean checkRoleCacheUptodate(Date lastRoleUpdate)
	{
		// A null time counts as up to date; a time not later than the recorded one also does; a
		// later time is recorded and reported as stale, so with nothing recorded, T1 gives stale,
		// a repeated T1 fresh, and a later T2 stale again.
		if (lastRoleUpdate == null)
		{
			return true;
		}
		if (mLastRoleUpdate != null && !mLastRoleUpdate.before(lastRoleUpdate))
		{
			return true;
		}
		mLastRoleUpdate = lastRoleUpdate;
		return false;
	}

	protected Date getLastActivation()
	{
		// Exposes the shared activation timestamp to subclasses.
		return mRefreshTimestamps.getLastActivation();
	}

	/**
	 * Static, so one lock serializes timed refreshes across all instances in the JVM.
	 */
	private static final Object mRefreshLock = new Object();
    public void refresh(long timeout) throws MTextInstanceClosedException, LoginRevalidateException
    {
    	checkInstanceClosed();
		boolean refreshed = false;
        // needRefresh is tested again inside the lock so threads that waited while another
        // refreshed skip a second server call.
        if (mRefreshTimestamps.needRefresh(timeout))
        {
            synchronized(mRefreshLock)
            {
                if (mRefreshTimestamps.needRefresh(timeout))
                {
            		refresh();
            		mRefreshTimestamps.resetLastRefresh();
            		refreshed = true;
                }
            }
        }
        // When no full refresh ran here, either because none was due or another thread already did
        // it, refreshLocal still applies any newer timestamps to this instance's caches.
        if (!refreshed)
        {
            refreshLocal();
        }
    }

	protected abstract FormatterConfiguration getFormatterConfiguration() throws ConfigurationException;

	public ReadOnlyListIterator getPrintDestinations() throws MTextInstanceClosedException
	{
		checkInstanceClosed();
		
		List<PrintDestination> result;
		try
		{
			// A configuration error is logged and an empty iterator returned, so callers never see
			// the exception.
			FormatterConfiguration config = getFormatterConfiguration();
			result = new ArrayList<>();
			Collection<Destination> destinations = config.getDestinations().values();
			for (Destination destination : destinations)
			{
				result.add(new PrintDestinationImpl(destination));
			}
		}
		catch (ConfigurationException e)
		{
			Debug.reportException("Error reading print destinations.", e);
			result = Collections.emptyList();
		}
		return (ReadOnlyListIterator) new ReadOnlyListIteratorImpl(result.listIterator());
	}
    
    public Properties getVersionInformation() throws MTextInstanceClosedException
    {
    	checkInstanceClosed();
    	Properties result = new Properties();
    	// Two fixed keys, Server.Version and Client.Version, carry the server and local
    	// implementation versions.
    	result.put("Server.Version", mServerImplementationVersion);
    	result.put("Client.Version", getClientImplementationVersion());
    	
    	return result;
    }

    public DataModel loadDataModel(String dataModelResource) throws ProviderException, IOException
	{
        IResourceProvider resourceProvider = getInternalResourceProvider();
        // Loaded through the internal resource provider with no base folder.
        return new DataModelLoader(resourceProvider).loadDataModel(null, dataModelResource);
	}
	
    public boolean isUsingSSO()
    {
    	return mUsingSSO;
    }
    
	public ModelSearchTreeFolder getModelSearchTree(FolderName project, boolean tonic) throws IOException
	{
		return getModelSearchTree(project, tonic, null);
	}

	public ModelSearchTreeFolder getModelSearchTree(FolderName project, boolean tonic, IResourceProvider  resourceProvider)
			throws IOException
	{
		// Null project names are rejected before any cache access.
		if (project == null)
		{
			throw new NullPointerException("Project name in getModelSearchTree() must not be null");
		}
		
		ModelSearchCacheKey key = new ModelSearchCacheKey(project, tonic);
		
		// The passed resource provider is only used to build a missing entry; a cached tree is
		// returned regardless of which provider the caller passes, until clearTreeCaches empties
		// the cache.
		ModelSearchTreeFolder result = mModelSearchCache.get(key); 
		if (result == null)
		{
			ModelSearchTreeFactory factory = new ModelSearchTreeFactory(
					resourceProvider != null? resourceProvider : getInternalResourceProvider(), 
					getRolesArray(),
					getPrincipalLocale(),
					tonic ? ResourceType.TONIC_MODEL : ResourceType.MODEL);
			
			result = (ModelSearchTreeFolder) factory.
					loadSearchTreeRoot(project.getProjectName());
			
			mModelSearchCache.put(key, result);
		}
			
		return result;
	}
	
	public DocumentType getDocumentTypeFilter() throws MTextInstanceClosedException
	{
		return mDocumentTypeFilter;
	}
	
	public void setDocumentTypeFilter(DocumentType documentType) throws MTextInstanceClosedException
	{
		// Null is rejected before the closed check; an existing template tree gets the new filter
		// directly instead of being rebuilt.
		if (documentType == null)
		{
			throw new NullPointerException("Document type must not be null");
		}
		else
		{
			checkInstanceClosed();
		}
		
		mDocumentTypeFilter = documentType;
		if (mTemplateTree != null)
		{
			mTemplateTree.setTemplateTypeFilter(documentType);
		}
	}
	
	public FOPImageContext getImageContext(String destinationName, IResourceProvider resourceProvider) 
			throws ConfigurationException, FOPException
	{
		// Only one context is cached: asking for another destination name replaces it, and the FOP
		// factory, renderer document handler and fonts are built again from that destination's
		// configuration.
		if (mImageContext == null || !destinationName.equals(mImageContext.getDestination()))
		{
			IResourceProvider resProvider = resourceProvider == null ? getInternalResourceProvider() : resourceProvider;
			ResourceProviderFormatterConfigurationProvider provider = new ResourceProviderFormatterConfigurationProvider(resProvider);
			FormatterConfiguration formatterConfiguration = provider.getFormatterConfiguration();
			Destination destination = formatterConfiguration.getDestination(destinationName);
			FopFactory fopFactory = FopFactory.newInstance();
			fopFactory.setUserConfig(destination.getFOPConfig(), destinationName);
			fopFactory.setURIResolver(new ResourceProviderURIResolver(resProvider));
			FOUserAgent userAgent = new FOUserAgent(fopFactory);
			@SuppressWarnings("synthetic-access")
			IFDocumentHandler documentHandler = fopFactory.getRendererFactory().createDocumentHandler(userAgent, destination.getRendererMimeType());
			final FontInfoCacheContainer fontCaches = new FontInfoCacheContainer();
			FontsConfigurationUtil.setupFonts(documentHandler, destinationName, fontCaches);
			@SuppressWarnings("synthetic-access")
            final FontInfoContainer fonts = new FontInfoContainer(fontCaches, destinationName);
			
			try
			{
				mImageContext = new FOPImageContextImpl(
				        destinationName, 
				        fonts, 
				        destination.getPDFEgine(),
						destination.getAttachmentFontMapping(), 
						fopFactory.getSourceResolution(), 
						fopFactory.getTargetResolution(),
						FOPFactoryHolder.makeAFPResourceMappers(userAgent, destination),
						FOPFactoryHolder.makeAFPFontNameMap(destination),
						FOPFactoryHolder.makePCLMapTypefaceNumberToFontName(destination),
						destination.isUseComboboxDescription());
			}
			catch (org.apache.avalon.framework.configuration.ConfigurationException e)
			{
				// Avalon configuration errors from building the context are rewrapped as the
				// M/TEXT ConfigurationException.
				throw new ConfigurationException(e.getMessage(), e);
			}
		}
		return mImageContext;
	}

    /**
     * Holder class so the Random instance is only created the first time a hidden name is
     * generated.
     */
    @SuppressFBWarnings("SECPR")
	private static class RandomHolder
    {
        private static final Random VALUE = new Random();
    }
    
	public String newTonicHiddenDocumentName()
	{
		// Twelve random bytes encode to sixteen URL-safe Base64 characters without padding,
		// combined with the current user's GUID into the hidden name.
		byte[] randomBytes = new byte[12];
		RandomHolder.VALUE.nextBytes(randomBytes);
		return ResourceType.makeTonicHiddenDocumentname(getCurrentUser().getGuid(), Base64.getUrlEncoder().encodeToString(randomBytes));
	}

	public boolean isTonicHiddenDocumentName(DocumentName documentName)
	{
		// The check is done against the GUID of the current user, so names generated for another
		// user do not match.
		return ResourceType.isTonicHiddenDocumentName(documentName.getName(), getCurrentUser().getGuid());
	}

    private ISystemFolder getPreferencesFolder()
    {
		// Resolved once from the GUID current at first use and reused afterwards.
		if (mPreferences == null)
        {
            SystemFolder root = new SystemFolder(this, FolderName.PREFERENCES_ROOT_FOLDER);
			mPreferences = root.getFolderByName(getGUID(), getInternalResourceProvider());
        }
        return mPreferences;
    }

	public InputStream loadPreferences(String name) 
	{
	    ISystemFolder preferencesFolder = getPreferencesFolder();
        // The resource info carries only the document name and type, with -1 for the numeric ids.
        ResourceInfo ri = new ResourceInfo(-1, null, new DocumentName(preferencesFolder.getName(), name), null, null, ResourceType.PREFERENCES, -1, null, null);
		try
		{
            Content content = preferencesFolder.loadContent(ri, getInternalResourceProvider());
            // Only the "/content.xml" entry is returned; a missing preference surfaces as
            // OperationFailedException and is returned as null.
            return content.getEntryStream("/content.xml");
		}
		catch (OperationFailedException e)
		{
			// preferences do not exist
			return null;
		}
	}
	
	public void storePreferences(String name, InputStream data) throws IOException, OperationFailedException 
	{
	    ISystemFolder preferencesFolder = getPreferencesFolder();
        // The stream becomes the single "/content.xml" entry, stored under this instance's login
        // name.
        Content content = new Content();
		content.setEntry("/content.xml", new BinaryContentData(data));
		preferencesFolder.storeContent(new DocumentName(preferencesFolder.getName(), name), 
		        ResourceType.PREFERENCES, getLoginName(), null, content, getInternalResourceProvider());
	}

	public FavouriteResources loadFavouriteTemplates() 
	{
		InputStream content = loadPreferences("FavouriteTemplates.prefs");
		// A missing or unreadable file yields empty favourites; read errors are only logged.
		if (content != null)
        {
            try
            {
	            return FavouriteResourcesFactory.read(content);
            }
            catch (IOException e)
            {
            	Debug.warnException("An error occured when reading favourite templates of " + getLoginName(), e);
            }
        }

        return new FavouriteResources();
	}
	
	public void storeFavouriteTemplates(FavouriteResources fav) throws OperationFailedException
	{
		// Favourites are serialized into an in-memory buffer first, so a write failure happens
		// before anything is stored; IOExceptions are logged and rethrown wrapped.
		ByteArrayInputOutputStream out = new ByteArrayInputOutputStream();

        try
        {
            FavouriteResourcesFactory.write(fav, out);

            storePreferences("FavouriteTemplates.prefs", out.toInputStream());
        }
        catch (IOException e)
        {
            Debug.warnException("An error occured storing favourite templates of " + getLoginName(), e);
            throw new OperationFailedException(e);
        }
	}
	
	/**
	 * Cache key for model search trees; two keys are equal when both folder name and tonic flag
	 * match.
	 */
	private static class ModelSearchCacheKey
	{
		private final FolderName mFolderName;
		private final boolean mTonic;
		
		ModelSearchCacheKey(FolderName folderName, boolean tonic)
		{
			mFolderName = folderName;
			mTonic = tonic;
		}
		
		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + ((mFolderName == null) ? 0 : mFolderName.hashCode());
			// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
			result = prime * result + (mTonic ? 1231 : 1237);
			return result;
		}
		
		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
			{
				return true;
			}
			if (obj == null)
			{
				return false;
			}
			if (getClass() != obj.getClass())
			{
				return false;
			}
			ModelSearchCacheKey other = (ModelSearchCacheKey)obj;
			if (mFolderName == null)
			{
				if (other.mFolderName != null)
				{
					return false;
				}
			}
			else if (!mFolderName.equals(other.mFolderName))
			{
				return false;
			}
			if (mTonic != other.mTonic)
			{
				return false;
			}
			return true;
		}
		
	}

	public PrincipalAttributes getPrincipalAttributes()
	{
		// Until updateUserInfo has supplied attributes, a new fallback object is built on every
		// call from the init result's favourites flags.
		return Objects.requireNonNullElseGet(mPrincipalAttributes,
				() -> new PrincipalAttributesImpl(mTaskResultInit.getUseFavourites(), mTaskResultInit.getModifyFavourites()));
	}

    public void setCommunicationTimeoutExpiredListener(CommunicationTimeoutExpiredListener communicationTimeoutExpiredListener)
    {
		// Only one listener is kept; a new one replaces the old, and null disables the
		// notification in execute.
		mCommunicationTimeoutExpiredListener = communicationTimeoutExpiredListener;
    }

    public TaskResultUserList getUsersByAttributeValue(String attributeName, Object attributeValue)
    {
        // Each call is a separate, uncached server request.
        TaskGetUsersByAttributeValueData task = new TaskGetUsersByAttributeValueData(attributeName, attributeValue);
        TaskResultUserList result = (TaskResultUserList)executeSingleTask(task);

        return result;
    }
    
    public TaskResultRoleList getRolesByAttributeValue(String attributeName, Object attributeValue)
    {
        // Same as getUsersByAttributeValue but for roles; the result is not cached.
        TaskGetRolesByAttributeValueData task = new TaskGetRolesByAttributeValueData(attributeName, attributeValue);
        TaskResultRoleList result = (TaskResultRoleList)executeSingleTask(task);

        return result;
    }

}
