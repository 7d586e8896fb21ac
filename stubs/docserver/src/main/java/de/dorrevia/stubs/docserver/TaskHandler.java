package de.dorrevia.stubs.docserver;

import de.dorrevia.mtext.api.UserPermission;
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

import java.lang.reflect.Proxy;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the document server STAND-IN (see DocServer): answers each task of a request from the
 * DocStore, with the result classes the client code reads. Return codes as the client reads them:
 * 999 login refused, 1001 invalid name, 1003 document not found, 1007 folder not found, 1011
 * document already exists, 5000 any other error.
 */
class TaskHandler
{
	static final int RC_LOGIN_FAILED = 999;
	static final int RC_INVALID_NAME = 1001;
	static final int RC_DOCUMENT_NOT_FOUND = 1003;
	static final int RC_FOLDER_NOT_FOUND = 1007;
	static final int RC_DOCUMENT_EXISTS = 1011;
	static final int RC_ERROR = 5000;
	static final String SERVER_VERSION = DocServer.VERSION;

	private final DocStore mStore;
	private final String mUser;
	private final String mPassword;
	private final String mUserGuid = UUID.randomUUID().toString();
	private final Set<String> mLogins = ConcurrentHashMap.newKeySet();
	/** Nothing is activated on the stand-in and its one user never changes: both date from its start. */
	private final Date mStarted = new Date();

	TaskHandler(DocStore store, String user, String password)
	{
		mStore = store;
		mUser = user;
		mPassword = password;
	}

	TaskResultSet execute(RequestData request)
	{
		TaskResultSet results = new TaskResultSet();
		// the checksum that init handed out identifies the login in every later request
		String session = request instanceof MTextRequestData ? ((MTextRequestData) request).getHash() : null;
		for (int i = 0; i < request.getTaskDataCount(); i++)
		{
			TaskData task = request.getTaskData(i);
			TaskResult result;
			if (task instanceof TaskInitData)
				result = init((TaskInitData) task);
			else if (task instanceof TaskReadinessCheckData)
				result = readiness();
			else if (session == null || !mLogins.contains(session))
				result = error(new TaskResult(name(task)), RC_LOGIN_FAILED, "Not logged in");
			else
				result = execute(task);
			results.addResult(result);
		}
		return results;
	}

	private static String name(TaskData task)
	{
		return task.getClass().getSimpleName();
	}

	private static <T extends TaskResult> T error(T result, int code, String message)
	{
		result.setReturnCode(code);
		result.setError(message);
		return result;
	}

	private TaskResult init(TaskInitData task)
	{
		TaskResultInit result = new TaskResultInit(name(task));
		if (!mUser.equals(task.getUserName()) || !mPassword.equals(task.getPassword()))
			return error(result, RC_LOGIN_FAILED, "Login failed");
		String session = UUID.randomUUID().toString();
		mLogins.add(session);
		result.setChecksum(session);
		result.setLoginId(mUser);
		result.setGUID(mUserGuid);
		result.setServerTimeMillis(System.currentTimeMillis());
		result.setDateFormat(new SimpleDateFormat("dd.MM.yyyy"));
		result.setTimeFormat(new SimpleDateFormat("HH:mm:ss"));
		result.setDecimalFormat(new DecimalFormat("#,##0.##"));
		result.setDecimalSeparator('.');
		result.setThousandsSeparator(',');
		result.setDefaultLanguage("en");
		// the user's home folder, as the folder tree string of RootFolderImpl.parseContent
		DocStore.Folder home = mStore.getFolder("\\" + mUser);
		if (home == null)
			home = mStore.createFolder("\\" + mUser);
		result.setDefaultFolder(new StringBuffer(node(home.id, mUser)));
		result.setServerVersion(SERVER_VERSION);
		// the one user of the stand-in may do everything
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

	private TaskResult execute(TaskData task)
	{
		try
		{
			// subclasses first: copy and write are create tasks too
			if (task instanceof TaskCopyDocumentData)
				return copy((TaskCopyDocumentData) task);
			if (task instanceof TaskWriteDocumentData)
				return write((TaskWriteDocumentData) task);
			if (task instanceof TaskCreateNewDocumentData)
				return create((TaskCreateNewDocumentData) task);
			if (task instanceof TaskGetDocumentData)
				return get((TaskGetDocumentData) task);
			if (task instanceof TaskWriteDocHeaderData)
				return rename((TaskWriteDocHeaderData) task);
			if (task instanceof TaskDeleteDocumentData)
				return delete((TaskDeleteDocumentData) task);
			if (task instanceof TaskCheckDocumentExistenceData)
			{
				TaskDocumentOpData op = (TaskDocumentOpData) task;
				TaskResultBoolean result = new TaskResultBoolean(name(task));
				result.setValue(mStore.getDocument(op.getFolder(), op.getDocument()) != null);
				return result;
			}
			if (task instanceof TaskCleanServerCacheData || task instanceof TaskRefreshServerNodeData)
				return new TaskResult(name(task)); // the stand-in keeps no caches
			if (task instanceof TaskCloseDocumentData || task instanceof TaskLockDocumentData
					|| task instanceof TaskUnlockDocumentData || task instanceof TaskRelockDocumentData)
				return new TaskResult(name(task)); // no locks are kept
			if (task instanceof TaskCreateFolderData)
				return createFolder((TaskCreateFolderData) task);
			if (task instanceof TaskDeleteFolderData)
			{
				TaskDeleteFolderData op = (TaskDeleteFolderData) task;
				TaskResult result = new TaskResult(name(task));
				return mStore.deleteFolder(child(op.getParentPath(), op.getFolder())) ? result
						: error(result, RC_ERROR, "Folder missing or not empty");
			}
			if (task instanceof TaskFolderListData)
				return list((TaskFolderListData) task);
			if (task instanceof TaskGetFolderData)
				return getFolder((TaskGetFolderData) task);
			if (task instanceof TaskVerifyUserData)
			{
				TaskVerifyUserData verify = (TaskVerifyUserData) task;
				TaskResult result = new TaskResult(name(task));
				return mUser.equals(verify.getUserName()) && mPassword.equals(verify.getPassword()) ? result
						: error(result, RC_LOGIN_FAILED, "Login failed");
			}
			if (task instanceof TaskGetUserInfoData)
				return userInfo((TaskGetUserInfoData) task);
			if (task instanceof TaskUserFolderRightsAttributesData)
			{
				// the stand-in grants its one user rights on no folder in particular: its user
				// attributes (see init) allow everything
				TaskResultGetUserFolderRightsAttributes result = new TaskResultGetUserFolderRightsAttributes(name(task));
				return mUserGuid.equals(((TaskUserFolderRightsAttributesData) task).getGuid()) ? result
						: error(result, RC_ERROR, "Unknown user");
			}
			if (task instanceof TaskGetLastActivationData)
			{
				TaskResultGetLastActivation result = new TaskResultGetLastActivation(name(task));
				result.setActivationTimestamp(mStarted);
				result.setLastUserUpdate(mStarted);
				return result;
			}
			if (task instanceof TaskGetPrincipalData)
			{
				TaskResultGetPrincipal result = new TaskResultGetPrincipal(name(task));
				if (!mUserGuid.equals(((TaskGetPrincipalData) task).getGuid()))
					return error(result, RC_ERROR, "Unknown user");
				result.setName(mUser);
				result.setLoginID(mUser);
				return result;
			}
			return error(new TaskResult(name(task)), RC_ERROR, name(task) + " is not supported by the document server stand-in");
		}
		catch (Exception e)
		{
			return error(new TaskResult(name(task)), RC_ERROR, String.valueOf(e));
		}
	}

	/**
	 * The user's record: login id, GUID and presentation name, language English; no attributes,
	 * roles or other entries. An unknown user gets the record the client reads as "not found":
	 * GUID "0000-00000-000", login id and presentation name the id asked for.
	 */
	private TaskResult userInfo(TaskGetUserInfoData task)
	{
		TaskResultGetUserInfo result = new TaskResultGetUserInfo(name(task));
		String id = task.getId();
		boolean known = task.isGuid() ? mUserGuid.equals(id) : mUser.equals(id);
		result.setUser(record(ExtendedDocumentUserInformation.class, known ? mUser : id, known ? mUserGuid : "0000-00000-000"));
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
		{
			String name = sub.substring(sub.lastIndexOf('\\') + 1);
			content.append('[').append(mStore.getFolder(sub).id).append('.').append(name.length()).append('.').append(name);
			if (levels != 1)
				content.append(tree(sub, levels - 1));
			content.append(']');
		}
		return content.toString();
	}

	/** The path below a known folder, as a chain of nodes; created on the way when asked to. */
	private TaskResult getFolder(TaskGetFolderData task)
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

	private static void fillHeader(TaskResultDocHeader header, DocStore.Document d)
	{
		header.setName(d.name);
		header.setBase(d.folder);
		header.setDocumentId(d.id);
		header.setDescription(d.description);
		header.setTitle(d.title);
		header.setCreated(d.created);
		header.setChanged(d.changed);
		header.setVersionNumber(d.versions.size());
	}

	private static TaskResultDocument document(TaskData task, DocStore.Document d)
	{
		TaskResultDocument result = new TaskResultDocument(name(task));
		fillHeader(result.getDocHeader(), d);
		return result;
	}

	private TaskResult create(TaskCreateNewDocumentData task)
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
		return document(task, d);
	}

	private TaskResult write(TaskWriteDocumentData task) throws Exception
	{
		DocStore.Document d = mStore.getDocument(task.getFolder(), task.getDocument());
		if (d == null && (task.getCreateNewDoc() || task.getAutoCreateFolder()))
		{
			if (task.getAutoCreateFolder() && mStore.getFolder(task.getFolder()) == null)
				mStore.createFolder(task.getFolder());
			d = mStore.createDocument(task.getFolder(), task.getDocument());
		}
		if (d == null)
			return error(new TaskResultDocument(name(task)), RC_DOCUMENT_NOT_FOUND, "Document not found: " + task.getDocument());
		mStore.addVersion(d, task.getDocumentLines().getCompressedBytes());
		return document(task, d);
	}

	private TaskResult get(TaskGetDocumentData task)
	{
		DocStore.Document d = mStore.getDocument(task.getFolder(), task.getDocument());
		if (d == null)
			return error(new TaskResultDocument(name(task)), RC_DOCUMENT_NOT_FOUND, "Document not found: " + task.getDocument());
		TaskResultDocument result = document(task, d);
		if (task.isTransferContent() && d.latest() != null)
		{
			TaskResultContent content = new TaskResultContent();
			content.setCompressedContent(d.latest());
			result.setContent(content);
		}
		return result;
	}

	private TaskResult copy(TaskCopyDocumentData task)
	{
		DocStore.Document source = mStore.getDocument(task.getFolder(), task.getDocument());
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
		return document(task, d);
	}

	private TaskResult rename(TaskWriteDocHeaderData task)
	{
		DocStore.Document d = mStore.getDocument(task.getFolder(), task.getDocument());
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
		return document(task, d);
	}

	private TaskResult delete(TaskDeleteDocumentData task)
	{
		DocStore.Document d = mStore.getDocument(task.getFolder(), task.getDocument());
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
	 * List type 5: the folder's subfolders (depth -1: all levels); 6: whether the folder holds
	 * documents; 13: how many; any other: their headers.
	 */
	private TaskResult list(TaskFolderListData task)
	{
		List<DocStore.Document> documents = mStore.listDocuments(task.getFolder());
		switch (task.getListType())
		{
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
}
