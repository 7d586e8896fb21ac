package de.dorrevia.stubs.docserver;

import de.dorrevia.mtext.api.activation.ActivatedDocumentName;
import de.dorrevia.mtext.api.activation.ActivatedDocumentName.ActivatedDocumentState;
import de.dorrevia.mtext.api.activation.ActivatedDocumentNameSimple;
import de.dorrevia.mtext.api.activation.ExceptionDetails;
import de.dorrevia.mtext.api.activation.RepositorySyncState;
import de.dorrevia.mtext.clientserver.ResultEraserInfo;
import de.dorrevia.mtext.clientserver.ResultPackageInfo;
import de.dorrevia.mtext.clientserver.TaskChangeActivationDateData;
import de.dorrevia.mtext.clientserver.TaskContentHubOperationData;
import de.dorrevia.mtext.clientserver.TaskData;
import de.dorrevia.mtext.clientserver.TaskGetActivationStatsData;
import de.dorrevia.mtext.clientserver.TaskGetRepositorySyncStateData;
import de.dorrevia.mtext.clientserver.TaskResultActivationStats;
import de.dorrevia.mtext.clientserver.TaskResultGetRepositorySyncState;
import de.dorrevia.mtext.clientserver.TaskEraserListData;
import de.dorrevia.mtext.clientserver.TaskGetPackageContentData;
import de.dorrevia.mtext.clientserver.TaskGetPackageGroupInfoData;
import de.dorrevia.mtext.clientserver.TaskGetPackageGroupListData;
import de.dorrevia.mtext.clientserver.TaskGetPackageInfoData;
import de.dorrevia.mtext.clientserver.TaskGetRepositoryUrlData;
import de.dorrevia.mtext.clientserver.TaskGetRunningActivationsData;
import de.dorrevia.mtext.clientserver.TaskRemoveActivationPackageData;
import de.dorrevia.mtext.clientserver.TaskResult;
import de.dorrevia.mtext.clientserver.TaskResultContentHubOperation;
import de.dorrevia.mtext.clientserver.TaskResultEraserList;
import de.dorrevia.mtext.clientserver.TaskResultGetRepositoryUrl;
import de.dorrevia.mtext.clientserver.TaskResultPackageContent;
import de.dorrevia.mtext.clientserver.TaskResultPackageGroupInfo;
import de.dorrevia.mtext.clientserver.TaskResultPackageGroupList;
import de.dorrevia.mtext.clientserver.TaskResultPackageInfo;
import de.dorrevia.mtext.clientserver.TaskResultRunningActivations;
import de.dorrevia.mtext.clientserver.TaskResultStartEraser;
import de.dorrevia.mtext.clientserver.TaskResultSynchroniseRepository;
import de.dorrevia.mtext.clientserver.TaskSetActivationPackageStatusInvalidData;
import de.dorrevia.mtext.clientserver.TaskStartEraserData;
import de.dorrevia.mtext.clientserver.TaskSynchroniseRepositoryData;
import de.dorrevia.mtext.clientserver.TaskWritePackSetData;
import de.dorrevia.mtext.contenthubsupport.serverview.ContentHubFolder;
import de.dorrevia.mtext.contenthubsupport.serverview.ContentHubServerRequestInfo.RequestType;
import de.dorrevia.mtext.clientserver.naming.ActivationPackageUtils;
import de.dorrevia.mtext.clientserver.updates.PackageInfo;
import de.dorrevia.mtext.clientserver.updates.UpdateInfo;
import de.dorrevia.mtext.clientserver.updates.UpdateList;
import de.dorrevia.mtext.clientserver.updates.UpdatePackageContent;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.eraser.core.EraserConfiguration;
import de.dorrevia.mtext.eraser.core.EraserDefinition;
import de.dorrevia.mtext.eraser.core.EraserState;
import de.dorrevia.mtext.resource.FolderName;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Part of the document server STAND-IN (see DocServer): the Control Center's server tasks. It keeps
 * the activation packages sent to it (listed as package groups, one package each) and activates each
 * at its date (at once without one): the package's resources are written to the store under their
 * library paths, its removals deleted there; a package's date can be changed and a package removed
 * until then. A repository synchronisation reads the synchronisation script (the update list
 * "\library\repositorySynchronisation.update.xml" the client writes to the store) and activates the
 * resources it lists from the repository (a folder, by its file URL: the library folder unless the
 * client names another); a scheduled one (with a state entry) runs at once and keeps its state,
 * finished or failed, under the entry's id. The activation state counts the packages waiting for
 * their date and those whose activation failed. The erasers are those of the library's
 * configuration, read again when the server's caches are cleaned; starting one schedules it. The content hub has no git contexts; its caches are the stand-in's package and
 * synchronisation state, which Dump lists and Refresh drops.
 */
class Activations
{
	/** The client's return code of a package it sends twice. */
	static final int RC_DUPLICATE_PACKAGE = 1017;
	/** The client's return code of a package it cannot read. */
	static final int RC_INVALID_PACKAGE = 1016;
	static final FolderName SCRIPT_FOLDER = FolderName.LIB_FOLDER_NAME;
	static final String SCRIPT_NAME = "repositorySynchronisation.update.xml";

	/** One package sent: its content, the date it is activated at, and when it was. */
	private static final class Pack
	{
		long id;
		PackageInfo info;
		byte[] data;
		Date scheduled;
		Date activated;
		Date received = new Date();
		String sender;
		TimerTask task;
		/** Whether its activation failed. */
		boolean failed;
	}

	private final DocStore mStore;
	private final TaskHandler mHandler;
	private final File mLibraryFolder;
	private final Map<Long, Pack> mPacks = new LinkedHashMap<>();
	private final Map<String, ResultEraserInfo> mErasers = new LinkedHashMap<>();
	private final Timer mTimer = new Timer("docserver activations", true);
	private long mNextId = TaskHandler.LIBRARY_VERSION + 1;
	private String mRepositoryUrl;
	/** When a package was last activated or the repository last synchronised (at first the stand-in's start). */
	private volatile Date mLastActivation = new Date();
	/** What the last synchronisation activated. */
	private List<ActivatedDocumentName> mLastSynchronisation = new ArrayList<>();
	/** The state of each scheduled synchronisation (its result of the state task) by its state entry's id. */
	private final Map<String, TaskResultGetRepositorySyncState> mSyncStates = new LinkedHashMap<>();

	Activations(DocStore store, TaskHandler handler, File libraryFolder)
	{
		mStore = store;
		mHandler = handler;
		mLibraryFolder = libraryFolder;
		mRepositoryUrl = libraryFolder == null ? null : libraryFolder.getAbsoluteFile().toURI().toString();
	}

	/** The answer of a Control Center task; null for a task that is none of them. */
	synchronized TaskResult execute(TaskData task, String userGuid) throws Exception
	{
		String name = TaskHandler.name(task);
		if (task instanceof TaskWritePackSetData)
			return receive((TaskWritePackSetData) task, userGuid);
		if (task instanceof TaskGetPackageGroupListData)
		{
			TaskResultPackageGroupList result = new TaskResultPackageGroupList(name);
			String group = ((TaskGetPackageGroupListData) task).getName();
			for (Pack pack : mPacks.values())
				if (group == null || group.equals(pack.info.getName()))
					result.add(groupInfo(new TaskResultPackageGroupInfo(name), pack));
			return result;
		}
		if (task instanceof TaskGetPackageGroupInfoData)
		{
			Pack pack = mPacks.get(((TaskGetPackageGroupInfoData) task).getPackageGroup());
			TaskResultPackageGroupInfo result = new TaskResultPackageGroupInfo(name);
			return pack == null ? TaskHandler.error(result, TaskHandler.RC_ERROR, "No such package") : groupInfo(result, pack);
		}
		if (task instanceof TaskGetPackageInfoData)
		{
			TaskGetPackageInfoData get = (TaskGetPackageInfoData) task;
			TaskResultPackageInfo result = new TaskResultPackageInfo(name);
			for (Pack pack : mPacks.values())
				if ((get.getGroupId() == -1 || get.getGroupId() == pack.id)
						&& (get.getProjectName() == null || get.getProjectName().equals(pack.info.getName())))
				{
					ResultPackageInfo info = new ResultPackageInfo();
					info.setPackageId(pack.id);
					info.setGroupId(pack.id);
					info.setVersion(version(pack));
					info.setActivationDate(pack.activated);
					info.setCreationDate(pack.received);
					info.setCreatorGuid(pack.sender);
					info.setPackageType(pack.info.getType().getTypeValue());
					info.setProjectName(pack.info.getName());
					result.add(info);
				}
			return result;
		}
		if (task instanceof TaskGetPackageContentData)
		{
			TaskGetPackageContentData get = (TaskGetPackageContentData) task;
			Pack pack = mPacks.get(get.getPackageId());
			TaskResultPackageContent result = new TaskResultPackageContent(name);
			if (pack == null)
				return TaskHandler.error(result, TaskHandler.RC_ERROR, "No such package");
			result.setContentData(get.isRetrieveFullContent() ? pack.data : contentXml(pack.data));
			return result;
		}
		if (task instanceof TaskChangeActivationDateData)
		{
			TaskChangeActivationDateData change = (TaskChangeActivationDateData) task;
			Pack pack = mPacks.get(change.getPackageGroupId());
			if (pack == null || pack.activated != null)
				return TaskHandler.error(new TaskResult(name), TaskHandler.RC_ERROR, pack == null ? "No such package" : "Package already activated");
			pack.task.cancel();
			schedule(pack, change.getActivationDate());
			return new TaskResult(name);
		}
		if (task instanceof TaskRemoveActivationPackageData)
		{
			Pack pack = mPacks.remove(((TaskRemoveActivationPackageData) task).getPackageGroupId());
			if (pack == null)
				return TaskHandler.error(new TaskResult(name), TaskHandler.RC_ERROR, "No such package");
			pack.task.cancel();
			return new TaskResult(name);
		}
		if (task instanceof TaskSetActivationPackageStatusInvalidData)
			return mPacks.containsKey(((TaskSetActivationPackageStatusInvalidData) task).getPackageGroupId()) ? new TaskResult(name)
					: TaskHandler.error(new TaskResult(name), TaskHandler.RC_ERROR, "No such package");
		if (task instanceof TaskGetActivationStatsData)
		{
			TaskResultActivationStats result = new TaskResultActivationStats(name);
			for (Pack pack : mPacks.values())
				if (pack.failed)
					result.setErrorsPackages(result.getErrorsPackages() + 1);
				else if (pack.activated == null)
					result.setWaitingPackages(result.getWaitingPackages() + 1);
			return result; // activations run at their date at once: none is running
		}
		if (task instanceof TaskGetRepositorySyncStateData)
		{
			String id = ((TaskGetRepositorySyncStateData) task).getRepositorySyncStateDbId();
			TaskResultGetRepositorySyncState state = mSyncStates.get(id);
			return state != null ? state
					: TaskHandler.error(new TaskResultGetRepositorySyncState(name), TaskHandler.RC_ERROR, "No such synchronisation: " + id);
		}
		if (task instanceof TaskGetRunningActivationsData)
			return new TaskResultRunningActivations(name); // activations run at once, none is ever running
		if (task instanceof TaskGetRepositoryUrlData)
		{
			TaskResultGetRepositoryUrl result = new TaskResultGetRepositoryUrl(name);
			result.setRepositoryUrl(mRepositoryUrl);
			return result;
		}
		if (task instanceof TaskSynchroniseRepositoryData)
			return synchronise((TaskSynchroniseRepositoryData) task, name, userGuid);
		if (task instanceof TaskEraserListData)
		{
			TaskResultEraserList result = new TaskResultEraserList(name);
			for (ResultEraserInfo eraser : erasers().values())
				result.add(eraser);
			return result;
		}
		if (task instanceof TaskStartEraserData)
		{
			TaskResultStartEraser result = new TaskResultStartEraser(name);
			String eraserName = ((TaskStartEraserData) task).getEraserName();
			ResultEraserInfo eraser = eraserName == null ? null : erasers().get(eraserName.toUpperCase());
			if (eraser == null)
				return TaskHandler.error(result, TaskHandler.RC_ERROR, "No such eraser: " + eraserName);
			eraser.setState(EraserState.WAITING.name());
			eraser.setScheduledAt(new EraserDefinition().getNextScheduleDate(true));
			return result;
		}
		if (task instanceof TaskContentHubOperationData)
			return contentHub((TaskContentHubOperationData) task, name);
		return null;
	}

	private TaskResultPackageGroupInfo groupInfo(TaskResultPackageGroupInfo result, Pack pack)
	{
		result.setIdent(pack.id);
		result.setName(pack.info.getName());
		result.setVersion(version(pack));
		result.setVersionLabel(pack.info.getVersionLabel());
		result.setDescription(pack.info.getDescription());
		result.setDepends(pack.info.getDepends());
		result.setDependsLabel(pack.info.getDepends());
		result.setCreationDate(pack.received);
		result.setCreatorGuid(pack.info.getCreatorGUID());
		result.setCreatorName(pack.info.getCreatorName());
		result.setPackageType(pack.info.getType().getTypeValue());
		result.setScheduledDate(pack.scheduled);
		result.setSchedulerGUID(pack.sender);
		result.setActivationDate(pack.activated);
		return result;
	}

	/** A package's version as the client reads it: its number once activated, -1 (prepared) until then. */
	private static long version(Pack pack)
	{
		return pack.activated != null ? pack.id : -1;
	}

	private TaskResult receive(TaskWritePackSetData task, String userGuid)
	{
		TaskResult result = new TaskResult(TaskHandler.name(task));
		PackageInfo info;
		try
		{
			info = UpdatePackageContent.loadFromStream(new ByteArrayInputStream(task.getData()), "No content").getPackageInfo();
			// its resources must be readable too: they are activated later
			try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(task.getData())))
			{
				while (zip.getNextEntry() != null)
					zip.readAllBytes();
			}
		}
		catch (Exception e)
		{
			return TaskHandler.error(result, RC_INVALID_PACKAGE, String.valueOf(e));
		}
		for (Pack pack : mPacks.values())
			if (pack.info.getNameAndVersion().equals(info.getNameAndVersion()))
				return TaskHandler.error(result, RC_DUPLICATE_PACKAGE, "Package already sent: " + info.getNameAndVersion());
		Pack pack = new Pack();
		pack.id = mNextId++;
		pack.info = info;
		pack.data = task.getData();
		pack.sender = userGuid;
		mPacks.put(pack.id, pack);
		schedule(pack, task.getInstallDate());
		return result;
	}

	/** Activates the package at the date given (at once for 0 or a date passed). */
	private void schedule(Pack pack, long date)
	{
		pack.scheduled = date == 0 ? new Date() : new Date(date);
		pack.task = new TimerTask()
		{
			@Override
			public void run()
			{
				synchronized (Activations.this)
				{
					if (mPacks.get(pack.id) == pack && pack.activated == null)
						activate(pack);
				}
			}
		};
		if (date <= System.currentTimeMillis())
			pack.task.run();
		else
			mTimer.schedule(pack.task, pack.scheduled);
	}

	private void activate(Pack pack)
	{
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(pack.data)))
		{
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;)
			{
				String path = entry.getName();
				if (ActivationPackageUtils.isLibRemovePackageEntry(entry))
				{
					String removed = ActivationPackageUtils.extractRemovePrefix(path);
					remove(ActivationPackageUtils.extractLibPath(removed), ActivationPackageUtils.extractLibName(removed));
				}
				else if (ActivationPackageUtils.isLibPackageEntry(entry))
					store(ActivationPackageUtils.extractLibPath(path), ActivationPackageUtils.extractLibName(path), zip.readAllBytes(), pack.sender);
			}
			pack.activated = new Date();
			mLastActivation = pack.activated;
		}
		catch (Exception e)
		{
			pack.failed = true;
			System.err.println("Activation of " + pack.info.getNameAndVersion() + " failed: " + e);
		}
	}

	/** Writes a resource to the store as its newest version; true when it is new there. */
	private boolean store(String folder, String name, byte[] content, String user) throws Exception
	{
		if (mStore.getFolder(folder) == null)
			mStore.createFolder(folder);
		DocStore.Document d = mStore.getDocument(folder, name);
		boolean created = d == null;
		if (created)
		{
			d = mStore.createDocument(folder, name);
			d.createdBy = user;
		}
		d.changedBy = user;
		mStore.addVersion(d, new Content(content).getCompressedDataBytes());
		return created;
	}

	private boolean remove(String folder, String name)
	{
		DocStore.Document d = mStore.getDocument(folder, name);
		if (d != null)
			mStore.delete(d);
		return d != null;
	}

	/** The package's content list (its "content.xml"). */
	private static byte[] contentXml(byte[] data) throws Exception
	{
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data)))
		{
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;)
				if (ActivationPackageUtils.isCmdFileEntry(entry))
					return zip.readAllBytes();
		}
		return new byte[0];
	}

	/**
	 * Runs the synchronisation script on the repository: each document it lists is read from the
	 * repository's folder and written to the store, each removal deleted (a test run only reports).
	 * Without a script, or with a repository that is no folder, the result carries the exception. A
	 * synchronisation with a state entry answers the entry's id and keeps the outcome as its state:
	 * finished with the documents activated, or failed with the exception.
	 */
	private TaskResult synchronise(TaskSynchroniseRepositoryData task, String name, String user) throws Exception
	{
		TaskResultSynchroniseRepository result = new TaskResultSynchroniseRepository(name);
		List<ActivatedDocumentName> documents = new ArrayList<>();
		Exception failure = synchronise(task, user, documents);
		if (!task.isCreateStateDbEntry())
		{
			if (failure != null)
				result.setException(failure);
			else
				result.setDocuments(documents);
			return result;
		}
		String id = java.util.UUID.randomUUID().toString();
		TaskResultGetRepositorySyncState state = new TaskResultGetRepositorySyncState(TaskGetRepositorySyncStateData.class.getSimpleName());
		state.setRepositorySyncStateDbId(id);
		ObjectMapper json = new ObjectMapper();
		if (failure == null)
		{
			List<ActivatedDocumentNameSimple> names = new ArrayList<>();
			for (ActivatedDocumentName document : documents)
				names.add(new ActivatedDocumentNameSimple(document));
			state.setRepositorySyncState(RepositorySyncState.FINISHED_SUCCESS.name());
			state.setResultData(json.writeValueAsString(names));
		}
		else
		{
			List<String> trace = new ArrayList<>();
			for (StackTraceElement element : failure.getStackTrace())
				trace.add(element.toString());
			state.setRepositorySyncState(RepositorySyncState.FINISHED_FAILURE.name());
			state.setResultData(json.writeValueAsString(new ExceptionDetails(failure.getClass().getName(), failure.getMessage(), trace)));
		}
		mSyncStates.put(id, state);
		result.setRepositorySyncStateDbId(id);
		return result;
	}

	/** Runs the script; the exception that ended it, or null when the documents listed were activated. */
	private Exception synchronise(TaskSynchroniseRepositoryData task, String user, List<ActivatedDocumentName> activated)
	{
		if (task.getRepositoryUrl() != null && !task.getRepositoryUrl().isEmpty())
			mRepositoryUrl = task.getRepositoryUrl();
		try
		{
			DocStore.Document script = mStore.getDocument(SCRIPT_FOLDER.getName(), SCRIPT_NAME);
			if (script == null || script.latest() == null)
				throw new FileNotFoundException("No repository synchronisation script " + SCRIPT_FOLDER.getName() + "\\" + SCRIPT_NAME);
			UpdatePackageContent content = UpdatePackageContent.loadFromXml(new ByteArrayInputStream(
					new Content(script.latest(), de.dorrevia.mtext.docstore.model.Compression.ZIP).getMainContentBytes()));
			File repository = mRepositoryUrl == null ? null : new File(new java.net.URI(mRepositoryUrl));
			if (repository == null || !repository.isDirectory())
				throw new FileNotFoundException("Repository is no folder: " + mRepositoryUrl);
			for (int list = 0; list < UpdateList.LIST_SIZE; list++)
				for (Iterator<?> it = content.getUpdateList(list).iterator(); it.hasNext();)
				{
					String path = ((UpdateInfo) it.next()).getZipLocation();
					String entry = list == UpdateList.LIST_REMOVE_DOCUMENTS ? ActivationPackageUtils.extractRemovePrefix(path) : path;
					String folder = ActivationPackageUtils.extractLibPath(entry);
					String document = ActivationPackageUtils.extractLibName(entry);
					FolderName folderName = new FolderName(folder);
					if (list == UpdateList.LIST_REMOVE_DOCUMENTS)
					{
						if (task.isTestRun() ? mStore.getDocument(folder, document) != null : remove(folder, document))
							activated.add(new ActivatedDocumentName(folderName, document, ActivatedDocumentState.asDeleted));
						continue;
					}
					File file = new File(repository, folder.substring(FolderName.LIB_FOLDER_NAME.getName().length())
							.replace('\\', File.separatorChar) + File.separator + document);
					if (!file.isFile())
						throw new FileNotFoundException("Not in the repository: " + file);
					boolean created = task.isTestRun() ? mStore.getDocument(folder, document) == null
							: store(folder, document, Files.readAllBytes(file.toPath()), user);
					activated.add(new ActivatedDocumentName(folderName, document,
							created ? ActivatedDocumentState.asNew : ActivatedDocumentState.asModified));
				}
		}
		catch (Exception e)
		{
			return e;
		}
		mLastSynchronisation = activated;
		if (!task.isTestRun())
			mLastActivation = new Date();
		return null;
	}

	/** When a package was last activated or the repository last synchronised, as the clients are told it. */
	Date lastActivation()
	{
		return mLastActivation;
	}

	/** Drops what was read from the library's configuration (its erasers): it is read again. */
	synchronized void clearCache()
	{
		mErasers.clear();
	}

	/** The erasers of the library's configuration, by their names (upper case). */
	private Map<String, ResultEraserInfo> erasers() throws Exception
	{
		if (mErasers.isEmpty() && mHandler.libraryProvider() != null)
		{
			long id = 1;
			for (EraserDefinition definition : EraserConfiguration.loadConfiguration(mHandler.libraryProvider()).getErasers())
			{
				ResultEraserInfo eraser = new ResultEraserInfo();
				eraser.setId(id++);
				eraser.setName(definition.getName());
				eraser.setState(EraserState.NEW.name());
				eraser.setScheduledAt(definition.getNextScheduleDate(false));
				mErasers.put(definition.getName().toUpperCase(), eraser);
			}
		}
		return mErasers;
	}

	/**
	 * Folders: the stand-in has no git contexts (no folders at the root); Dump lists its caches
	 * (packages, the last synchronisation, erasers); Refresh drops the erasers' and the last
	 * synchronisation's state. Other content hub operations need a git back end: refused.
	 */
	private TaskResult contentHub(TaskContentHubOperationData task, String name) throws Exception
	{
		TaskResultContentHubOperation result = new TaskResultContentHubOperation(name);
		result.setMTextServerGuid(task.getMTextServerGuid());
		int type = task.getRequestTypeId();
		if (type == RequestType.GET_FOLDERS.getRequestTypeId())
		{
			result.addFolders(new ArrayList<ContentHubFolder>());
			return result;
		}
		if (type == RequestType.DUMP_CONTENTHUB_CACHES.getRequestTypeId())
		{
			StringBuilder dump = new StringBuilder("Repository: " + mRepositoryUrl + "\nPackages:\n");
			for (Pack pack : mPacks.values())
				dump.append("  ").append(pack.id).append(' ').append(pack.info.getNameAndVersion()).append(pack.activated == null
						? " scheduled " + pack.scheduled : " activated " + pack.activated).append('\n');
			dump.append("Last synchronisation:\n");
			for (ActivatedDocumentName document : mLastSynchronisation)
				dump.append("  ").append(document.getState().getSymbol()).append(' ').append(document.getFullName()).append('\n');
			dump.append("Erasers:\n");
			for (ResultEraserInfo eraser : erasers().values())
				dump.append("  ").append(eraser.getName()).append(' ').append(eraser.getState()).append('\n');
			result.setContentHubDump(dump.toString());
			return result;
		}
		if (type == RequestType.REFRESH_CONTENTHUB_CACHES.getRequestTypeId())
		{
			mErasers.clear();
			mLastSynchronisation = new ArrayList<>();
			return result;
		}
		return TaskHandler.error(result, TaskHandler.RC_ERROR, "The document server stand-in has no content hub back end");
	}
}
