package de.dorrevia.stubs.docserver;

import de.dorrevia.mtext.api.FilterField;
import de.dorrevia.mtext.api.UserPermission;
import de.dorrevia.mtext.clientserver.TaskGetDocumentHeaderData;
import de.dorrevia.mtext.clientserver.TaskGetFolderHashData;
import de.dorrevia.mtext.clientserver.TaskGetGlobalMUserListData;
import de.dorrevia.mtext.clientserver.TaskGetPackSetSplitData;
import de.dorrevia.mtext.clientserver.TaskGetProjectListData;
import de.dorrevia.mtext.clientserver.TaskGetStatisticsListData;
import de.dorrevia.mtext.clientserver.TaskGetPropertiesData;
import de.dorrevia.mtext.clientserver.TaskRenameFolderData;
import de.dorrevia.mtext.clientserver.TaskResourceVersionListData;
import de.dorrevia.mtext.clientserver.TaskResultFolderHash;
import de.dorrevia.mtext.clientserver.TaskResultPackSetSplitData;
import de.dorrevia.mtext.clientserver.TaskResultPackSplitData;
import de.dorrevia.mtext.clientserver.TaskResultProjectInfoList;
import de.dorrevia.mtext.clientserver.TaskResultStatistics;
import de.dorrevia.mtext.clientserver.TaskResultStatisticsList;
import de.dorrevia.mtext.clientserver.project.RuntimeProjectInformation;
import de.dorrevia.mtext.clientserver.project.RuntimeProjectInformationFactory;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.model.Compression;
import de.dorrevia.mtext.clientserver.TaskResultGetUserProps;
import de.dorrevia.mtext.clientserver.userprops.TaskUserData;
import de.dorrevia.notifications.api.ComponentId;
import de.dorrevia.mtext.clientserver.TaskResultProperties;
import de.dorrevia.mtext.clientserver.TaskResultRenameFolder;
import de.dorrevia.mtext.clientserver.TaskResultResourceVersion;
import de.dorrevia.mtext.clientserver.TaskResultResourceVersionList;
import de.dorrevia.mtext.clientserver.TaskWritePropertiesData;
import de.dorrevia.mtext.docstore.model.ListFilter;
import de.dorrevia.mtext.docstore.model.ListFilterComparison;
import de.dorrevia.mtext.docstore.model.StringListFilter;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.MultiProperties;
import de.dorrevia.mtext.clientserver.MTextRequestData;
import de.dorrevia.mtext.clientserver.RequestData;
import de.dorrevia.mtext.clientserver.TaskCheckDocumentExistenceData;
import de.dorrevia.mtext.clientserver.TaskCleanServerCacheData;
import de.dorrevia.mtext.clientserver.TaskCloseDocumentData;
import de.dorrevia.mtext.clientserver.TaskCopyDocumentData;
import de.dorrevia.mtext.clientserver.TaskCreateFolderData;
import de.dorrevia.mtext.clientserver.TaskCreateNewDocumentData;
import de.dorrevia.mtext.clientserver.TaskData;
import de.dorrevia.mtext.clientserver.TaskDeleteDocumentData;
import de.dorrevia.mtext.clientserver.TaskDeleteFolderData;
import de.dorrevia.mtext.clientserver.TaskDocumentOpData;
import de.dorrevia.mtext.clientserver.TaskFolderListData;
import de.dorrevia.mtext.clientserver.TaskGetFolderData;
import de.dorrevia.mtext.clientserver.TaskGetLastActivationData;
import de.dorrevia.mtext.clientserver.TaskGetPrincipalData;
import de.dorrevia.mtext.clientserver.TaskGetUserInfoData;
import de.dorrevia.mtext.clientserver.TaskGetDocumentData;
import de.dorrevia.mtext.clientserver.TaskInitData;
import de.dorrevia.mtext.clientserver.TaskLockDocumentData;
import de.dorrevia.mtext.clientserver.TaskReadinessCheckData;
import de.dorrevia.mtext.clientserver.TaskRefreshServerNodeData;
import de.dorrevia.mtext.clientserver.TaskRelockDocumentData;
import de.dorrevia.mtext.clientserver.TaskResult;
import de.dorrevia.mtext.clientserver.TaskResultBoolean;
import de.dorrevia.mtext.clientserver.TaskResultContent;
import de.dorrevia.mtext.clientserver.TaskResultCreateFolder;
import de.dorrevia.mtext.clientserver.TaskResultDocHeader;
import de.dorrevia.mtext.clientserver.TaskResultDocHeaderList;
import de.dorrevia.mtext.clientserver.TaskResultDocument;
import de.dorrevia.mtext.clientserver.TaskResultDocumentCount;
import de.dorrevia.mtext.clientserver.TaskResultFolderList;
import de.dorrevia.mtext.clientserver.TaskResultFolderTree;
import de.dorrevia.mtext.clientserver.TaskResultGetFolder;
import de.dorrevia.mtext.clientserver.TaskResultGetLastActivation;
import de.dorrevia.mtext.clientserver.TaskResultGetPrincipal;
import de.dorrevia.mtext.clientserver.TaskResultGetUserFolderRightsAttributes;
import de.dorrevia.mtext.clientserver.TaskResultGetUserInfo;
import de.dorrevia.mtext.editor.model.ExtendedDocumentUserInformation;
import de.dorrevia.mtext.clientserver.TaskResultInit;
import de.dorrevia.mtext.clientserver.TaskResultReadinessCheck;
import de.dorrevia.mtext.clientserver.TaskResultSet;
import de.dorrevia.mtext.clientserver.TaskUnlockDocumentData;
import de.dorrevia.mtext.clientserver.TaskUserFolderRightsAttributesData;
import de.dorrevia.mtext.clientserver.TaskVerifyUserData;
import de.dorrevia.mtext.clientserver.TaskWriteDocHeaderData;
import de.dorrevia.mtext.clientserver.TaskWriteDocumentData;
import de.dorrevia.mtext.clientserver.TaskWritePartDocumentData;
import de.dorrevia.mtext.clientserver.DocumentLinesData;

import java.lang.reflect.Proxy;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the document server STAND-IN (see DocServer): answers each task of a request from the
 * DocStore, with the result classes the client code reads. Return codes as the client reads them:
 * 999 login refused, 1001 invalid name, 1003 document not found, 1007 folder not found, 1008
 * folder not empty, 1009 folder already exists, 1011 document already exists, 5000 any other
 * error; the result set carries the code and error of its first failed task, as the client reads
 * it before it looks at each task's. A task it does not handle gets the result class the client
 * casts its answer to, with return code 5000, so that the client's own error path runs. Each
 * login is its user's (the user store's): his name, home folder and the documents he creates.
 */
class TaskHandler
{
	static final int RC_LOGIN_FAILED = 999;
	static final int RC_INVALID_NAME = 1001;
	static final int RC_DOCUMENT_NOT_FOUND = 1003;
	static final int RC_FOLDER_NOT_FOUND = 1007;
	static final int RC_FOLDER_NOT_EMPTY = 1008;
	static final int RC_FOLDER_EXISTS = 1009;
	static final int RC_DOCUMENT_EXISTS = 1011;
	static final int RC_ERROR = 5000;
	static final String SERVER_VERSION = DocServer.VERSION;
	/** The name and description of the server's database: the stand-in's store in memory. */
	static final String DATABASE_NAME = "stand-in";
	static final String DATABASE_DESCRIPTION = "The document server stand-in's store (in memory)";
	/**
	 * The result class the client casts the answer of each task to, for the tasks not handled here
	 * and for handled tasks that fail.
	 */
	private static final Map<String, String> RESULTS = Map.ofEntries(
			Map.entry("TaskGetDocumentData", "TaskResultDocument"),
			Map.entry("TaskWriteDocumentData", "TaskResultDocument"),
			Map.entry("TaskCreateNewDocumentData", "TaskResultDocument"),
			Map.entry("TaskCopyDocumentData", "TaskResultDocument"),
			Map.entry("TaskWriteDocHeaderData", "TaskResultDocument"),
			Map.entry("TaskGetPropertiesData", "TaskResultProperties"),
			Map.entry("TaskWritePropertiesData", "TaskResultProperties"),
			Map.entry("TaskGetFolderHashData", "TaskResultFolderHash"),
			Map.entry("TaskFolderListData", "TaskResultDocHeaderList"),
			Map.entry("TaskContentHubOperationData", "TaskResultContentHubOperation"),
			Map.entry("TaskEraserListData", "TaskResultEraserList"),
			Map.entry("TaskGetExportedMUserData", "TaskResultExportedMUser"),
			Map.entry("TaskGetExportedUsersData", "TaskResultExportedMUser"),
			Map.entry("TaskGetFolderRightsData", "TaskResultFolderUserRightsList"),
			Map.entry("TaskGetPackageContentData", "TaskResultPackageContent"),
			Map.entry("TaskGetPackageGroupInfoData", "TaskResultPackageGroupInfo"),
			Map.entry("TaskGetPackageGroupListData", "TaskResultPackageGroupList"),
			Map.entry("TaskGetPackageInfoData", "TaskResultPackageInfo"),
			Map.entry("TaskGetProjectListData", "TaskResultProjectInfoList"),
			Map.entry("TaskGetPackSetSplitData", "TaskResultPackSetSplitData"),
			Map.entry("TaskGetRepositorySyncStateData", "TaskResultGetRepositorySyncState"),
			Map.entry("TaskGetRepositoryUrlData", "TaskResultGetRepositoryUrl"),
			Map.entry("TaskGetRolesByAttributeValueData", "TaskResultRoleList"),
			Map.entry("TaskGetRunningActivationsData", "TaskResultRunningActivations"),
			Map.entry("TaskGetStatisticsListData", "TaskResultStatisticsList"),
			Map.entry("TaskGetUserBlobAttributesData", "TaskResultGetUserProps"),
			Map.entry("TaskGetUserPropsData", "TaskResultGetUserProps"),
			Map.entry("TaskGetUsersByAttributeValueData", "TaskResultUserList"),
			Map.entry("TaskInvokePostProcessData", "TaskResultInvokePostProcess"),
			Map.entry("TaskListTranslationsData", "TaskResultListTranslations"),
			Map.entry("TaskModifyUserData", "TaskResultUserModify"),
			Map.entry("TaskPrintOfflineDocumentData", "TaskResultStatistics"),
			Map.entry("TaskStartEraserData", "TaskResultStartEraser"));
	/** The result classes of TaskGetGlobalMUserListData's list types 1 to 5 (0, the users, is answered). */
	private static final String[] USER_LISTS = { "TaskResultRoleList", "TaskResultCompanyList",
			"TaskResultUserDictionaryList", "TaskResultUserDictionaryList", "TaskResultAttributeDefinitionList" };

	private final DocStore mStore;
	/** The library folder's resources; null when none was named at the start. */
	private final Library mLibrary;
	private final String mUserGuid = UUID.randomUUID().toString();
	/** The GUID of the store (the server's database) the clients name their caches by. */
	private final String mStoreGuid = UUID.randomUUID().toString();
	/** The GUID of the user of each login, by the checksum init handed out. */
	private final Map<String, String> mLogins = new ConcurrentHashMap<>();
	/** The stand-in's start: the beginning of its uptime, and the activation date of the library's projects as packages. */
	private final Date mStarted = new Date();
	/** The server's own services: formatting, data provisioning and model resolution. */
	private final ServerServices mServices;
	/** The user administration's users, roles, rights and attributes. */
	private final Users mUsers;
	/** The Control Center's activation packages, repository synchronisation, erasers and content hub. */
	private final Activations mActivations;
	/** The stand-in's one component (a text server with one worker): the tasks it ran. */
	private final TaskResultStatistics mStatistics = new TaskResultStatistics();
	/** The version of the library's projects as activation packages: activated once, at the start. */
	static final long LIBRARY_VERSION = 1;

	TaskHandler(DocStore store, String user, String password, Library library)
	{
		mStore = store;
		mLibrary = library;
		mServices = new ServerServices(store, this::find, library, this::libraryProvider, user, mUserGuid);
		mUsers = new Users(user, password, mUserGuid);
		mActivations = new Activations(store, this, library == null ? null
				: ((de.dorrevia.mtext.format.resource.FileClassResourceProvider) library.provider()).getLocation(FolderName.LIB_FOLDER_NAME));
		mStatistics.setServerId(DocServer.class.getSimpleName());
		mStatistics.setServerType(TaskResultStatistics.TYPE_MTEXTSERVER);
		mStatistics.setServerStatus(TaskResultStatistics.STATE_RUNNING);
		mStatistics.setAvailable(true);
		mStatistics.setWorkerCount(1);
	}

	/** The library as a resource provider for the server's own services; null when there is none. */
	IResourceProvider libraryProvider()
	{
		return mLibrary == null ? null : mLibrary.provider();
	}

	TaskResultSet execute(RequestData request)
	{
		TaskResultSet results = new TaskResultSet();
		// the checksum that init handed out identifies the login in every later request
		String session = request instanceof MTextRequestData ? ((MTextRequestData) request).getHash() : null;
		String user = session == null ? null : mLogins.get(session);
		for (int i = 0; i < request.getTaskDataCount(); i++)
		{
			TaskData task = request.getTaskData(i);
			TaskResult result;
			long start = System.currentTimeMillis();
			mStatistics.addIncomingTime();
			if (task instanceof TaskInitData)
				result = init((TaskInitData) task);
			else if (task instanceof TaskReadinessCheckData)
				result = readiness();
			else if (user == null)
				result = error(new TaskResult(name(task)), RC_LOGIN_FAILED, "Not logged in");
			else
				result = execute(task, user);
			mStatistics.addFinishedTimes(0, System.currentTimeMillis() - start, result.getReturnCode() == 0);
			results.addResult(result);
			if (results.getReturnCode() == 0 && result.getReturnCode() != 0)
			{
				results.setReturnCode(result.getReturnCode());
				results.setError(result.getError());
			}
		}
		return results;
	}

	static String name(TaskData task)
	{
		return task.getClass().getSimpleName();
	}

	static <T extends TaskResult> T error(T result, int code, String message)
	{
		result.setReturnCode(code);
		result.setError(message);
		return result;
	}

	private TaskResult init(TaskInitData task)
	{
		TaskResultInit result = new TaskResultInit(name(task));
		String guid = mUsers.login(task.getUserName(), task.getPassword());
		if (guid == null)
			return error(result, RC_LOGIN_FAILED, "Login failed");
		String session = UUID.randomUUID().toString();
		mLogins.put(session, guid);
		result.setChecksum(session);
		result.setLoginId(task.getUserName());
		result.setGUID(guid);
		result.setUseActivationPackages(1);
		result.setServerTimeMillis(System.currentTimeMillis());
		result.setDateFormat(new SimpleDateFormat("dd.MM.yyyy"));
		result.setTimeFormat(new SimpleDateFormat("HH:mm:ss"));
		result.setDecimalFormat(new DecimalFormat("#,##0.##"));
		result.setDecimalSeparator('.');
		result.setThousandsSeparator(',');
		result.setDefaultLanguage("en");
		// the user's home folder (his record's, "\<login id>" without one), as the folder tree string
		// of RootFolderImpl.parseContent: a node for each level
		String path = DocStore.normalize(mUsers.homeFolder(guid));
		if (mStore.getFolder(path) == null)
			mStore.createFolder(path);
		StringBuilder home = new StringBuilder();
		for (int cut = path.indexOf('\\', 1); ; cut = path.indexOf('\\', cut + 1))
		{
			String level = cut < 0 ? path : path.substring(0, cut);
			home.append(node(mStore.getFolder(level).id, level.substring(level.lastIndexOf('\\') + 1)));
			if (cut < 0)
				break;
		}
		result.setDefaultFolder(new StringBuffer(home));
		result.setServerVersion(SERVER_VERSION);
		result.setServerDatabaseGUID(mStoreGuid);
		result.setServerDatabaseName(DATABASE_NAME);
		result.setServerDatabaseDescription(DATABASE_DESCRIPTION);
		result.setLastActivationTimestamp(mActivations.lastActivation());
		result.setLastUserUpdate(mUsers.lastChange());
		// each user of the stand-in may do everything
		for (UserPermission permission : UserPermission.values())
			result.getAttributes().setValue(permission, true);
		return result;
	}

	private TaskResult readiness()
	{
		TaskResultReadinessCheck result = new TaskResultReadinessCheck("TaskReadinessCheckData");
		result.setServerVersion(SERVER_VERSION);
		result.setTextConfReady(true);
		return result;
	}

	/** The answer to a task of the logged-in user with the GUID given. */
	private TaskResult execute(TaskData task, String user)
	{
		try
		{
			TaskResult own = mUsers.execute(task);
			if (own == null)
				own = mActivations.execute(task, user);
			if (own != null)
				return own;
			// subclasses first: copy and write are create tasks too; what was written or activated
			// into the library is read from the store
			if (task instanceof TaskGetDocumentData && mLibrary != null && Library.contains(((TaskGetDocumentData) task).getFolder())
					&& find((TaskGetDocumentData) task) == null)
				return libraryGet((TaskGetDocumentData) task);
			if (task instanceof TaskCopyDocumentData)
				return copy((TaskCopyDocumentData) task, user);
			if (task instanceof TaskWriteDocumentData)
				return write((TaskWriteDocumentData) task, user);
			if (task instanceof TaskWritePartDocumentData)
				return writePart((TaskWritePartDocumentData) task, user);
			if (task instanceof TaskCreateNewDocumentData)
				return create((TaskCreateNewDocumentData) task, user);
			if (task instanceof TaskGetDocumentData)
				return get((TaskGetDocumentData) task);
			if (task instanceof TaskWriteDocHeaderData)
				return rename((TaskWriteDocHeaderData) task, user);
			if (task instanceof TaskDeleteDocumentData)
				return delete((TaskDeleteDocumentData) task);
			if (task instanceof TaskCheckDocumentExistenceData)
			{
				TaskResultBoolean result = new TaskResultBoolean(name(task));
				result.setValue(find((TaskDocumentOpData) task) != null);
				return result;
			}
			if (task instanceof TaskResourceVersionListData)
				return versions((TaskResourceVersionListData) task);
			if (task instanceof TaskGetPropertiesData)
			{
				DocStore.Document d = find((TaskDocumentOpData) task);
				if (d == null)
					return error(new TaskResultProperties(name(task)), RC_DOCUMENT_NOT_FOUND, "Document not found: " + ((TaskDocumentOpData) task).getDocument());
				TaskResultProperties result = new TaskResultProperties(name(task));
				fillHeader(result.getDocHeader(), d);
				result.setProperties(d.properties != null ? d.properties : new MultiProperties());
				return result;
			}
			if (task instanceof TaskWritePropertiesData)
			{
				TaskWritePropertiesData write = (TaskWritePropertiesData) task;
				DocStore.Document d = find(write);
				if (d == null)
					return error(new TaskResultProperties(name(task)), RC_DOCUMENT_NOT_FOUND, "Document not found: " + write.getDocument());
				if (d.properties == null || write.ignoreExisting())
					d.properties = new MultiProperties();
				d.properties.addAll(write.getProperties());
				return new TaskResultProperties(name(task));
			}
			if (task instanceof TaskGetDocumentHeaderData)
			{
				TaskResultDocHeaderList result = new TaskResultDocHeaderList(name(task));
				DocStore.Document d = mStore.getDocument(((TaskGetDocumentHeaderData) task).getDocumentId());
				if (d == null)
					return error(result, RC_DOCUMENT_NOT_FOUND, "Document not found: " + ((TaskGetDocumentHeaderData) task).getDocumentId());
				TaskResultDocHeader header = new TaskResultDocHeader();
				fillHeader(header, d);
				result.addHeader(header);
				return result;
			}
			if (task instanceof TaskCleanServerCacheData || task instanceof TaskRefreshServerNodeData)
			{
				// the library's configuration is read again: the formatter's and the erasers'
				mServices.clearCache();
				mActivations.clearCache();
				return new TaskResult(name(task));
			}
			if (task instanceof TaskCloseDocumentData || task instanceof TaskLockDocumentData
					|| task instanceof TaskUnlockDocumentData || task instanceof TaskRelockDocumentData)
				return new TaskResult(name(task)); // no locks are kept
			if (task instanceof TaskCreateFolderData)
				return createFolder((TaskCreateFolderData) task);
			if (task instanceof TaskDeleteFolderData)
			{
				// the client names the folder by its qualified name
				String path = ((TaskDeleteFolderData) task).getFolder();
				TaskResult result = new TaskResult(name(task));
				if (mStore.getFolder(path) == null)
					return error(result, RC_FOLDER_NOT_FOUND, "Folder not found: " + path);
				return mStore.deleteFolder(path) ? result : error(result, RC_FOLDER_NOT_EMPTY, "Folder not empty: " + path);
			}
			if (task instanceof TaskRenameFolderData)
				return renameFolder((TaskRenameFolderData) task);
			if (task instanceof TaskGetFolderHashData)
				return folderHash((TaskGetFolderHashData) task);
			if (task instanceof TaskFolderListData)
				return list((TaskFolderListData) task);
			if (task instanceof TaskGetFolderData)
				return getFolder((TaskGetFolderData) task);
			if (task instanceof TaskVerifyUserData)
			{
				TaskVerifyUserData verify = (TaskVerifyUserData) task;
				TaskResult result = new TaskResult(name(task));
				return mUsers.login(verify.getUserName(), verify.getPassword()) != null ? result
						: error(result, RC_LOGIN_FAILED, "Login failed");
			}
			if (task instanceof TaskGetUserInfoData)
				return userInfo((TaskGetUserInfoData) task);
			if (task instanceof TaskUserFolderRightsAttributesData)
			{
				// the stand-in grants its users rights on no folder in particular: their user
				// attributes (see init) allow everything
				TaskResultGetUserFolderRightsAttributes result = new TaskResultGetUserFolderRightsAttributes(name(task));
				return mUsers.loginId(((TaskUserFolderRightsAttributesData) task).getGuid()) != null ? result
						: error(result, RC_ERROR, "Unknown user");
			}
			if (task instanceof TaskGetLastActivationData)
			{
				TaskResultGetLastActivation result = new TaskResultGetLastActivation(name(task));
				result.setActivationTimestamp(mActivations.lastActivation());
				result.setLastUserUpdate(mUsers.lastChange());
				return result;
			}
			if (task instanceof TaskGetPrincipalData)
			{
				TaskResultGetPrincipal result = new TaskResultGetPrincipal(name(task));
				String loginId = mUsers.loginId(((TaskGetPrincipalData) task).getGuid());
				if (loginId == null)
					return error(result, RC_ERROR, "Unknown user");
				result.setName(mUsers.name(((TaskGetPrincipalData) task).getGuid()));
				result.setLoginID(loginId);
				return result;
			}
			if (task instanceof TaskGetProjectListData && mLibrary != null)
				return projects(task);
			if (task instanceof TaskGetPackSetSplitData && mLibrary != null)
				return packs((TaskGetPackSetSplitData) task);
			if (task instanceof TaskGetStatisticsListData)
				return statistics(task);
			TaskResult handed = mServices.execute(task);
			if (handed != null)
				return handed;
			return error(unsupported(task), RC_ERROR, name(task) + " is not supported by the document server stand-in");
		}
		catch (Exception e)
		{
			return error(unsupported(task), RC_ERROR, String.valueOf(e));
		}
	}

	/**
	 * The project a client asks for as one activation package (complete, of the library's version),
	 * unless it holds that version already; sent whole, not split. A follow-up request (naming the
	 * packs it got) finds nothing more.
	 */
	private TaskResult packs(TaskGetPackSetSplitData task) throws Exception
	{
		TaskResultPackSetSplitData result = new TaskResultPackSetSplitData(name(task));
		Long local = task.getLocalVersions().get(task.getFolderName());
		if (task.getPreviousTaskResultPackSetSplitData() != null || local != null && local >= LIBRARY_VERSION)
			return result;
		byte[] content = mLibrary.pack(new FolderName(DocStore.normalize(task.getFolderName())), mStore);
		if (content == null)
			return error(result, RC_FOLDER_NOT_FOUND, "Folder not found: " + task.getFolderName());
		TaskResultPackSplitData pack = new TaskResultPackSplitData();
		pack.setPack(content);
		pack.setVersion(LIBRARY_VERSION);
		pack.setComplete(true);
		pack.setFolderName(task.getFolderName());
		pack.setActivationDate(mStarted);
		pack.setPackageID(LIBRARY_VERSION);
		pack.setSize(content.length);
		pack.setTransferFinished(true);
		result.addPack(pack);
		return result;
	}

	/**
	 * The library folder's projects and those activated into the store (its folders below the
	 * library that hold a ".project.configuration"), each once.
	 */
	private TaskResult projects(TaskData task) throws Exception
	{
		TaskResultProjectInfoList result = new TaskResultProjectInfoList(name(task));
		Set<String> names = new java.util.HashSet<>();
		for (RuntimeProjectInformation project : mLibrary.projects())
			if (names.add(project.getName().toLowerCase()))
				result.add(project);
		for (String folder : mStore.subfolders(FolderName.LIB_FOLDER_NAME.getName()))
		{
			String project = folder.substring(folder.lastIndexOf('\\') + 1);
			DocStore.Document configuration = mStore.getDocument(folder, ResourceType.PROJECT_CONFIGURATION_EXTENSION);
			if (configuration != null && configuration.latest() != null && names.add(project.toLowerCase()))
				result.add((RuntimeProjectInformation) new RuntimeProjectInformationFactory().read(project,
						new java.io.ByteArrayInputStream(new Content(configuration.latest(), Compression.ZIP).getMainContentBytes())));
		}
		return result;
	}

	/** The stand-in's one component, the text server, with the tasks it ran and its memory. */
	private TaskResult statistics(TaskData task)
	{
		TaskResultStatisticsList result = new TaskResultStatisticsList(name(task));
		mStatistics.setServerTime(System.currentTimeMillis() - mStarted.getTime());
		mStatistics.setJavaHeapSize(Runtime.getRuntime().totalMemory());
		mStatistics.setJavaFreeMemory(Runtime.getRuntime().freeMemory());
		mStatistics.recalculateAverageTimes();
		result.add(new TaskResultStatisticsList.ServerInstanceData(mStatistics.getServerId(), ComponentId.TEXT, mStatistics));
		return result;
	}

	/** An empty result of the class the client casts the task's answer to (TaskResult when it reads no more). */
	private static TaskResult unsupported(TaskData task)
	{
		String type = RESULTS.get(name(task));
		if (task instanceof TaskGetGlobalMUserListData)
		{
			int list = ((TaskGetGlobalMUserListData) task).getListType();
			type = list > 0 && list <= USER_LISTS.length ? USER_LISTS[list - 1] : "TaskResultUserList";
		}
		if (type == null)
			return new TaskResult(name(task));
		if (task instanceof TaskUserData && type.equals("TaskResultGetUserProps"))
			return new TaskResultGetUserProps(name(task), ((TaskUserData) task).getObjectType());
		if (type.equals("TaskResultStatistics"))
			return new TaskResultStatistics();
		try
		{
			// some result classes are made only by the client's own package: their constructors are not public
			java.lang.reflect.Constructor<?> constructor = Class.forName(TaskResult.class.getPackageName() + "." + type)
					.getDeclaredConstructor(String.class);
			constructor.setAccessible(true);
			return (TaskResult) constructor.newInstance(name(task));
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The document a task names: by its id when it has one, else by its folder (path or id) and name. */
	private DocStore.Document find(TaskDocumentOpData op)
	{
		if (op.getDocumentId() > 0)
			return mStore.getDocument(op.getDocumentId());
		String folder = folderPath(op);
		return folder == null ? null : mStore.getDocument(folder, op.getDocument());
	}

	private String folderPath(TaskDocumentOpData op)
	{
		if (op.getFolder() != null)
			return op.getFolder();
		DocStore.Folder folder = mStore.getFolder(op.getFolderId());
		return folder == null ? null : folder.path;
	}

	/**
	 * The record of a user the user store does not know (Users answers the others): the one the
	 * client reads as "not found", GUID "0000-00000-000", login id and presentation name the id
	 * asked for, language English; no attributes, roles or other entries.
	 */
	private TaskResult userInfo(TaskGetUserInfoData task)
	{
		TaskResultGetUserInfo result = new TaskResultGetUserInfo(name(task));
		result.setUser(record(ExtendedDocumentUserInformation.class, task.getId(), "0000-00000-000"));
		return result;
	}

	@SuppressWarnings("unchecked")
	private static <T> T record(Class<T> type, String loginId, String guid)
	{
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			switch (method.getName())
			{
				case "getLoginId":
				case "getLoginName":
				case "getPresentationName":
					return loginId;
				case "getGuid":
					return guid;
				case "getLanguage":
					return "en";
				case "getValidAlways":
					return true;
				default:
					Class<?> r = method.getReturnType();
					if (r == boolean.class)
						return false;
					if (r == int.class)
						return 0;
					return r.isInterface() ? record(r, loginId, guid) : null;
			}
		});
	}

	/** One node of a folder tree string: "[id.length.name?]". */
	private static String node(long id, String name)
	{
		return "[" + id + "." + name.length() + "." + name + "?]";
	}

	/**
	 * The subfolders of a folder as AbstractFolderImpl.decodeFolders reads them: "[id.length.name"
	 * with the subfolders' own entries while levels remain, then "]".
	 */
	private String tree(String path, int levels)
	{
		StringBuilder content = new StringBuilder();
		for (String sub : mStore.subfolders(path))
			content.append(treeEntry(sub, levels));
		return content.toString();
	}

	/** A store folder's entry of a folder tree string (see tree), with its subfolders' while levels remain. */
	private String treeEntry(String folder, int levels)
	{
		String name = folder.substring(folder.lastIndexOf('\\') + 1);
		return "[" + mStore.getFolder(folder).id + "." + name.length() + "." + name
				+ (levels != 1 ? tree(folder, levels - 1) : "") + "]";
	}

	/** The path below a known folder, as a chain of nodes; created on the way when asked to. */
	private TaskResult getFolder(TaskGetFolderData task) throws Exception
	{
		TaskResultGetFolder result = new TaskResultGetFolder(name(task));
		result.setServerTime(new Date());
		DocStore.Folder parent = mStore.getFolder(task.getFolderId());
		if (parent == null)
			return error(result, RC_FOLDER_NOT_FOUND, "Folder not found: " + task.getFolderId());
		StringBuffer content = new StringBuffer();
		String path = parent.path;
		for (Object element : task.getSubfolders())
		{
			path = path + "\\" + element;
			DocStore.Folder folder = mStore.getFolder(path);
			if (folder == null)
				folder = libraryFolder(path);
			if (folder == null && task.isAutoCreate())
				folder = mStore.createFolder(path);
			if (folder == null)
				return error(result, RC_FOLDER_NOT_FOUND, "Folder not found: " + path);
			content.append(node(folder.id, String.valueOf(element)));
		}
		result.setContent(content);
		return result;
	}

	private static String child(String parent, String name)
	{
		return DocStore.normalize(parent) + "\\" + name;
	}

	/**
	 * A stored document's header: its creator and last writer (the start user where none is known),
	 * and its resource type as the client gave it, else a Tonic document container for Tonic content
	 * and the type of its file name for other content.
	 */
	private void fillHeader(TaskResultDocHeader header, DocStore.Document d)
	{
		header.setName(d.name);
		header.setBase(d.folder);
		header.setFolderId(mStore.getFolder(d.folder).id);
		header.setCreatedBy(d.createdBy != null ? d.createdBy : mUserGuid);
		header.setChangedBy(d.changedBy != null ? d.changedBy : mUserGuid);
		header.setVersioning(d.versioning);
		header.setDocumentId(d.id);
		header.setDescription(d.description);
		header.setTitle(d.title);
		header.setCreated(d.created);
		header.setChanged(d.changed);
		header.setVersionNumber(d.versions.size());
		header.setResourceType(resourceType(d).name());
	}

	private static ResourceType resourceType(DocStore.Document d)
	{
		if (d.resourceType != null)
			return d.resourceType;
		try
		{
			if (d.latest() != null && new Content(d.latest(), Compression.ZIP).hasTonicContent())
				return ResourceType.TONIC_DOCUMENT_CONTAINER;
		}
		catch (Exception e)
		{
			// content the client did not compress is no container: its file name tells its type
		}
		return ResourceType.fromFilename(d.name);
	}

	private TaskResultDocument document(TaskData task, DocStore.Document d)
	{
		TaskResultDocument result = new TaskResultDocument(name(task));
		fillHeader(result.getDocHeader(), d);
		result.setDocumentId(d.id);
		result.setDocumentName(d.name);
		result.setFolderId(mStore.getFolder(d.folder).id);
		return result;
	}

	private TaskResult create(TaskCreateNewDocumentData task, String user)
	{
		DocStore.Document existing = mStore.getDocument(task.getFolder(), task.getDocument());
		if (existing != null && !task.isOverwriteEnabled())
			return error(new TaskResultDocument(name(task)), RC_DOCUMENT_EXISTS, "Document already exists: " + task.getDocument());
		if (existing != null)
			mStore.delete(existing);
		DocStore.Document d = mStore.createDocument(task.getFolder(), task.getDocument());
		if (d == null)
			return error(new TaskResultDocument(name(task)), RC_FOLDER_NOT_FOUND, "Folder not found: " + task.getFolder());
		d.description = task.getDescription();
		d.title = task.getTitle();
		d.versioning = task.isVersioning();
		d.resourceType = task.getResourceType();
		d.createdBy = d.changedBy = user;
		return document(task, d);
	}

	private TaskResult write(TaskWriteDocumentData task, String user) throws Exception
	{
		DocStore.Document d = find(task);
		if (d == null && (task.getCreateNewDoc() || task.getAutoCreateFolder()))
		{
			if (task.getAutoCreateFolder() && mStore.getFolder(task.getFolder()) == null)
				mStore.createFolder(task.getFolder());
			d = mStore.createDocument(task.getFolder(), task.getDocument());
			if (d != null)
				d.createdBy = user;
		}
		if (d == null)
			return error(new TaskResultDocument(name(task)), RC_DOCUMENT_NOT_FOUND, "Document not found: " + task.getDocument());
		if (task.getDescription() != null)
			d.description = task.getDescription();
		if (task.getResourceType() != null)
			d.resourceType = task.getResourceType();
		d.versioning = task.isVersioning();
		d.changedBy = user;
		mStore.write(d, task.getDocumentLines().getCompressedBytes(), task.getDeleteOldVersions());
		return document(task, d);
	}

	/** The lines the client inserts before and appends after the newest version's, as a new version. */
	private TaskResult writePart(TaskWritePartDocumentData task, String user) throws Exception
	{
		DocStore.Document d = find(task);
		if (d == null || d.latest() == null)
			return error(new TaskResultDocument(name(task)), RC_DOCUMENT_NOT_FOUND, "Document not found: " + task.getDocument());
		d.changedBy = user;
		DocumentLinesData lines = new DocumentLinesData();
		lines.setCompressedContent(d.latest());
		lines.insertAll(task.getInsertLines());
		lines.addAll(task.getAppendLines());
		mStore.write(d, lines.getCompressedBytes(), d.versioning ? TaskWriteDocumentData.DeleteOldVersions.none
				: TaskWriteDocumentData.DeleteOldVersions.last);
		return document(task, d);
	}

	/** The document's newest version, or the version asked for (numbered from 1). */
	private TaskResult get(TaskGetDocumentData task)
	{
		DocStore.Document d = find(task);
		if (d == null)
			return error(new TaskResultDocument(name(task)), RC_DOCUMENT_NOT_FOUND, "Document not found: " + task.getDocument());
		byte[] version = d.version(task.getDocumentVersion());
		if (version == null && task.getDocumentVersion() > 0)
			return error(new TaskResultDocument(name(task)), RC_DOCUMENT_NOT_FOUND, "Version " + task.getDocumentVersion()
					+ " of " + d.name + " not found");
		TaskResultDocument result = document(task, d);
		if (task.getDocumentVersion() > 0)
			result.getDocHeader().setVersionNumber(task.getDocumentVersion());
		if (task.isTransferContent() && version != null)
		{
			TaskResultContent content = new TaskResultContent();
			content.setCompressedContent(version);
			result.setContent(content);
		}
		return result;
	}

	private TaskResult versions(TaskResourceVersionListData task) throws Exception
	{
		TaskResultResourceVersionList result = new TaskResultResourceVersionList(name(task));
		if (mLibrary != null && Library.contains(task.getFolder()))
		{
			// a library resource has one version
			Library.Entry entry = mLibrary.read(task.getFolder(), task.getDocument());
			if (entry == null)
				return error(result, RC_DOCUMENT_NOT_FOUND, "Document not found: " + task.getDocument());
			TaskResultResourceVersion version = new TaskResultResourceVersion();
			version.setDocumentId(entry.info.getDocumentId());
			version.setVersion(entry.info.getVersionNumber());
			version.setChangeDate(entry.info.getChangeDate());
			result.addVersion(version);
			return result;
		}
		DocStore.Document d = find(task);
		if (d == null)
			return error(result, RC_DOCUMENT_NOT_FOUND, "Document not found: " + task.getDocument());
		for (int i = 0; i < d.versions.size(); i++)
		{
			TaskResultResourceVersion version = new TaskResultResourceVersion();
			version.setDocumentId(d.id);
			version.setVersion(i + 1);
			version.setDescription(d.description);
			version.setChangeDate(d.versionDates.get(i));
			version.setChangedBy(d.changedBy != null ? d.changedBy : mUserGuid);
			result.addVersion(version);
		}
		return result;
	}

	/** A library resource as a document: its header and, when asked, its bytes as the main content. */
	private TaskResult libraryGet(TaskGetDocumentData task) throws Exception
	{
		Library.Entry entry = mLibrary.read(task.getFolder(), task.getDocument());
		if (entry == null)
			return error(new TaskResultDocument(name(task)), RC_DOCUMENT_NOT_FOUND, "Document not found: " + task.getDocument());
		TaskResultDocument result = new TaskResultDocument(name(task));
		libraryHeader(result.getDocHeader(), entry.info);
		// the folder it lies in, as the client's folder tree knows it (none for a resource of the class path)
		DocStore.Folder folder = libraryFolder(task.getFolder());
		if (folder != null)
		{
			result.getDocHeader().setFolderId(folder.id);
			result.setFolderId(folder.id);
		}
		result.setDocumentName(task.getDocument());
		if (task.isTransferContent())
		{
			TaskResultContent content = new TaskResultContent();
			// a container's file (a metadata container, ...) is the content itself
			if (entry.info.getResourceType().isCompressed())
				content.setCompressedContent(entry.content);
			else
				content.setMainTextDocumentContent(entry.content);
			result.setContent(content);
		}
		return result;
	}

	/**
	 * A library folder as a folder of the store, which gives it its id (made on its first use);
	 * null when the library holds no such folder.
	 */
	private DocStore.Folder libraryFolder(String path) throws Exception
	{
		if (mLibrary == null || !Library.contains(path) || mLibrary.subfolders(path, false) == null)
			return null;
		DocStore.Folder folder = mStore.getFolder(path);
		return folder != null ? folder : mStore.createFolder(path);
	}

	private static void libraryHeader(TaskResultDocHeader header, ResourceInfo info)
	{
		header.setName(Library.relativeName(info));
		header.setBase(info.getBase().getName());
		header.setDocumentId(info.getDocumentId());
		header.setTitle(info.getTitle());
		header.setDescription(info.getDescription());
		header.setResourceType(info.getResourceType().name());
		header.setVersionNumber(info.getVersionNumber());
		header.setChanged(info.getChangeDate());
		header.setCreated(info.getChangeDate());
		header.setContentHash(info.getContentHash());
	}

	/** The library's folder hash lists (the store's own folders have none). */
	private TaskResult folderHash(TaskGetFolderHashData task) throws Exception
	{
		TaskResultFolderHash result = new TaskResultFolderHash(name(task));
		FolderName folder = task.getFolderName();
		if (mLibrary == null || folder == null || !Library.contains(folder.getName())
				|| mLibrary.subfolders(folder.getName(), false) == null)
			return error(result, RC_FOLDER_NOT_FOUND, "Folder not found: " + folder);
		for (Map.Entry<FolderName, Library.Entry> entry : mLibrary.folderHashes(folder, task.isRecursive()).entrySet())
		{
			TaskResultContent content = new TaskResultContent();
			content.setMainTextDocumentContent(entry.getValue().content);
			result.add(entry.getKey(), content, entry.getValue().info.getContentHash());
		}
		return result;
	}

	/**
	 * A resource query (list type 10, or 16 with prefetching): the resources of the type asked in
	 * the folders given (projects by name, all of the library when none), all levels, with what
	 * activations wrote there (the projects activated from packages) in place of the folder's; a name
	 * filter is applied, other filters are not evaluated by the stand-in.
	 */
	private TaskResult libraryQuery(TaskFolderListData task) throws Exception
	{
		TaskResultDocHeaderList result = new TaskResultDocHeaderList(name(task));
		List<String> folders = new ArrayList<>();
		if (task.getFolders() != null)
			folders.addAll(List.of(task.getFolders()));
		else if (task.getFolder() != null)
			folders.add(Library.contains(task.getFolder()) ? task.getFolder() : FolderName.fromProjectName(task.getFolder()).getName());
		else
			folders.add(FolderName.LIB_FOLDER_NAME.getName());
		ResourceType type = task.getDocumentType() == null ? null : task.getDocumentType().getResourceType();
		for (String folder : folders)
		{
			// what activations wrote, then the library folder's files that they did not replace
			List<ResourceInfo> infos = mLibrary.activated(mStore, folder, type);
			if (mLibrary.subfolders(folder, false) != null)
				for (ResourceInfo info : mLibrary.list(folder, type, null, true))
					if (infos.stream().noneMatch(activated -> activated.getFullName().equals(info.getFullName())))
						infos.add(info);
			for (ResourceInfo info : infos)
				if (matches(task.getFilter(), info.getName().getName()))
				{
					TaskResultDocHeader header = new TaskResultDocHeader();
					libraryHeader(header, info);
					result.addHeader(header);
				}
		}
		return result;
	}

	private static boolean matches(ListFilter filter, String name)
	{
		if (!(filter instanceof StringListFilter) || !FilterField.NAME.equals(((StringListFilter) filter).getField()))
			return true;
		StringListFilter byName = (StringListFilter) filter;
		boolean equal = byName.isCaseSensitive() ? name.equals(byName.getValue()) : name.equalsIgnoreCase(byName.getValue());
		if (ListFilterComparison.EQUAL.equals(byName.getComparison()))
			return equal;
		if (ListFilterComparison.NOT_EQUAL.equals(byName.getComparison()))
			return !equal;
		return true;
	}

	private TaskResult renameFolder(TaskRenameFolderData task)
	{
		TaskResultRenameFolder result = new TaskResultRenameFolder(name(task));
		String newName = task.getNewFolderName();
		if (newName == null || newName.isEmpty() || newName.contains("\\"))
			return error(result, RC_INVALID_NAME, "Invalid folder name: " + newName);
		DocStore.Folder folder = mStore.getFolder(task.getFolder());
		if (folder == null || folder.path.isEmpty())
			return error(result, RC_FOLDER_NOT_FOUND, "Folder not found: " + task.getFolder());
		DocStore.Folder renamed = mStore.renameFolder(folder, newName);
		if (renamed == null)
			return error(result, RC_FOLDER_EXISTS, "Folder already exists: " + newName);
		result.setFolderId(renamed.id);
		return result;
	}

	private TaskResult copy(TaskCopyDocumentData task, String user)
	{
		DocStore.Document source = find(task);
		if (source == null)
			return error(new TaskResultDocument(name(task)), RC_DOCUMENT_NOT_FOUND, "Document not found: " + task.getDocument());
		DocStore.Document existing = mStore.getDocument(task.getTargetFolderName(), task.getTargetDocumentName());
		if (existing != null && !task.isOverwriteEnabled())
			return error(new TaskResultDocument(name(task)), RC_DOCUMENT_EXISTS, "Document already exists: " + task.getTargetDocumentName());
		if (existing != null)
			mStore.delete(existing);
		DocStore.Document d = mStore.copy(source, task.getTargetFolderName(), task.getTargetDocumentName());
		if (d == null)
			return error(new TaskResultDocument(name(task)), RC_FOLDER_NOT_FOUND, "Folder not found: " + task.getTargetFolderName());
		d.createdBy = d.changedBy = user;
		return document(task, d);
	}

	private TaskResult rename(TaskWriteDocHeaderData task, String user)
	{
		DocStore.Document d = find(task);
		if (d == null)
			return error(new TaskResultDocument(name(task)), RC_DOCUMENT_NOT_FOUND, "Document not found: " + task.getDocument());
		String folder = task.getFolderName() != null ? task.getFolderName() : d.folder;
		String newName = task.getDocumentName() != null ? task.getDocumentName() : d.name;
		if (mStore.getFolder(folder) == null)
			return error(new TaskResultDocument(name(task)), RC_FOLDER_NOT_FOUND, "Folder not found: " + folder);
		DocStore.Document existing = mStore.getDocument(folder, newName);
		if (existing != null && existing != d)
		{
			if (!task.isOverwriteEnabled())
				return error(new TaskResultDocument(name(task)), RC_DOCUMENT_EXISTS, "Document already exists: " + newName);
			mStore.delete(existing);
		}
		mStore.move(d, folder, newName);
		if (task.getDescription() != null)
			d.description = task.getDescription();
		if (task.getVersioning() != null)
			d.versioning = task.getVersioning();
		d.changedBy = user;
		return document(task, d);
	}

	private TaskResult delete(TaskDeleteDocumentData task)
	{
		DocStore.Document d = find(task);
		if (d == null)
			return error(new TaskResult(name(task)), RC_DOCUMENT_NOT_FOUND, "Document not found: " + task.getDocument());
		mStore.delete(d);
		return new TaskResult(name(task));
	}

	private TaskResult createFolder(TaskCreateFolderData task)
	{
		TaskResultCreateFolder result = new TaskResultCreateFolder(name(task));
		String folderName = task.getFolder();
		if (folderName == null || folderName.isEmpty() || folderName.contains("\\"))
			return error(result, RC_INVALID_NAME, "Invalid folder name: " + folderName);
		DocStore.Folder folder = mStore.createFolder(child(task.getParentPath(), folderName));
		if (folder == null)
			return error(result, RC_ERROR, "Folder already exists: " + folderName);
		result.setFolderId(folder.id);
		return result;
	}

	/**
	 * List type 2: the folder's path, then its subfolders' paths, one a line (depth -1: all
	 * levels); 5: its subfolders as a folder tree (depth -1: all levels); 6: whether the folder
	 * holds documents; 8 and 14: facets (none); 13: how many documents; any other: their headers.
	 * Library folders list their subfolders (2, and 5 as a folder tree) and resources (any other type).
	 */
	private TaskResult list(TaskFolderListData task) throws Exception
	{
		// resource lists and queries without a folder are the library's (its root); a library folder
		// that only activations made is the store's
		int type = task.getListType();
		boolean resources = type == 9 || type == 11 || type == 15 || type == 10 || type == 16;
		if (mLibrary != null && (Library.contains(task.getFolder()) && (mLibrary.subfolders(task.getFolder(), false) != null
				|| mStore.getFolder(task.getFolder()) == null) || task.getFolder() == null && resources))
			return libraryList(task);
		List<DocStore.Document> documents = mStore.listDocuments(task.getFolder());
		switch (task.getListType())
		{
			case 2:
			{
				TaskResultFolderList result = new TaskResultFolderList(name(task));
				if (mStore.getFolder(task.getFolder()) == null)
					return error(result, RC_FOLDER_NOT_FOUND, "Folder not found: " + task.getFolder());
				List<String> folders = new ArrayList<>(List.of(DocStore.normalize(task.getFolder())));
				for (int i = 0; i < folders.size(); i++)
					if (i == 0 || task.getDepth() == -1)
						folders.addAll(mStore.subfolders(folders.get(i)));
				for (String folder : folders)
					result.addLine(folder.isEmpty() ? "\\" : folder);
				return result;
			}
			case 5:
			{
				TaskResultFolderTree result = new TaskResultFolderTree(name(task));
				result.setServerTime(new Date());
				if (mStore.getFolder(task.getFolder()) == null)
					return error(result, RC_FOLDER_NOT_FOUND, "Folder not found: " + task.getFolder());
				result.setContent(new StringBuffer(tree(task.getFolder(), task.getDepth())));
				return result;
			}
			case 6:
			{
				TaskResultFolderList result = new TaskResultFolderList(name(task));
				result.setHasDocs(!documents.isEmpty());
				return result;
			}
			case 8:
			case 14:
				return new TaskResultFolderList(name(task)); // no facets
			case 13:
			{
				TaskResultDocumentCount result = new TaskResultDocumentCount(name(task));
				result.setDocumentCount(documents.size());
				return result;
			}
			default:
			{
				TaskResultDocHeaderList result = new TaskResultDocHeaderList(name(task));
				for (DocStore.Document d : documents)
				{
					TaskResultDocHeader header = new TaskResultDocHeader();
					fillHeader(header, d);
					result.addHeader(header);
				}
				return result;
			}
		}
	}

	/**
	 * The library's subfolders of a folder as a folder tree string (see tree), then those that only
	 * activations made in the store (the projects activated from packages). Library folders are
	 * not the store's: their ids lie above the store's (2^32 plus the hash of the path).
	 */
	private String libraryTree(String folder, int levels) throws Exception
	{
		StringBuilder content = new StringBuilder();
		Set<String> names = new java.util.HashSet<>();
		for (FolderName sub : mLibrary.subfolders(folder, false))
		{
			String name = sub.getLastPathElement();
			names.add(name.toLowerCase());
			long id = 0x100000000L + (sub.getName().toLowerCase().hashCode() & 0xffffffffL);
			content.append('[').append(id).append('.').append(name.length()).append('.').append(name);
			if (levels != 1)
				content.append(libraryTree(sub.getName(), levels - 1));
			content.append(']');
		}
		for (String sub : activatedFolders(folder, false))
			if (names.add(sub.substring(sub.lastIndexOf('\\') + 1).toLowerCase()))
				content.append(treeEntry(sub, levels));
		return content.toString();
	}

	/** The store's subfolders of a library folder (all levels when asked) that the library folder does not hold. */
	private List<String> activatedFolders(String folder, boolean recursive) throws Exception
	{
		List<String> result = new ArrayList<>();
		for (String sub : mStore.subfolders(folder))
		{
			if (mLibrary.subfolders(sub, false) == null)
				result.add(sub);
			if (recursive)
				result.addAll(activatedFolders(sub, true));
		}
		return result;
	}

	private TaskResult libraryList(TaskFolderListData task) throws Exception
	{
		if (task.getListType() == 10 || task.getListType() == 16)
			return libraryQuery(task);
		if (task.getListType() == 8 || task.getListType() == 14)
			return new TaskResultFolderList(name(task)); // no facets
		String folder = task.getFolder() == null ? FolderName.LIB_FOLDER_NAME.getName() : task.getFolder();
		if (task.getListType() == 5)
		{
			TaskResultFolderTree result = new TaskResultFolderTree(name(task));
			result.setServerTime(new Date());
			if (mLibrary.subfolders(folder, false) == null)
				return error(result, RC_FOLDER_NOT_FOUND, "Folder not found: " + task.getFolder());
			result.setContent(new StringBuffer(libraryTree(folder, task.getDepth())));
			return result;
		}
		if (task.getListType() == 2)
		{
			TaskResultFolderList result = new TaskResultFolderList(name(task));
			FolderName[] subfolders = mLibrary.subfolders(folder, task.getDepth() == -1);
			if (subfolders == null)
				return error(result, RC_FOLDER_NOT_FOUND, "Folder not found: " + task.getFolder());
			result.addLine(DocStore.normalize(folder));
			for (FolderName subfolder : subfolders)
				result.addLine(subfolder.getName());
			for (String subfolder : activatedFolders(folder, task.getDepth() == -1))
				result.addLine(subfolder);
			return result;
		}
		TaskResultDocHeaderList result = new TaskResultDocHeaderList(name(task));
		if (mLibrary.subfolders(folder, false) == null)
			return error(result, RC_FOLDER_NOT_FOUND, "Folder not found: " + folder);
		// 9 lists the subfolders' resources too
		for (ResourceInfo info : mLibrary.list(folder,
				task.getDocumentType() == null ? null : task.getDocumentType().getResourceType(), task.getPrefix(),
				task.getListType() == 9))
		{
			TaskResultDocHeader header = new TaskResultDocHeader();
			libraryHeader(header, info);
			result.addHeader(header);
		}
		return result;
	}
}
