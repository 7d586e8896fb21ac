/*
 * Lists, loads and queries document-store resources by sending task objects to a remote server and
 * keeping several caches over the answers. Lookups check in-memory caches first: folder listings
 * by ResourceListKey, document ids by name, versions by ResourceVersionKey, and query results by
 * the serialized task bytes. Query and facet results also fall back to a persisted cache in a
 * local Derby database before a server round trip. Successful answers fill those caches, and
 * storeResource and deleteResource fire listeners and then call resourceChanged, which evicts
 * affected entries and drops the query caches. listSubfolders records folder version numbers as a
 * side effect, and the folder versioning provider reads them back.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.client.MTextEditorRes;
import de.dorrevia.mtext.clientserver.ObjectFactory;
import de.dorrevia.mtext.clientserver.StreamParseable;
import de.dorrevia.mtext.clientserver.StreamParser;
import de.dorrevia.mtext.clientserver.StreamParserException;
import de.dorrevia.mtext.clientserver.TaskCreateFolderData;
import de.dorrevia.mtext.clientserver.TaskDeleteDocumentData;
import de.dorrevia.mtext.clientserver.TaskDeleteFolderData;
import de.dorrevia.mtext.clientserver.TaskFolderListData;
import de.dorrevia.mtext.clientserver.TaskGetDocumentData;
import de.dorrevia.mtext.clientserver.TaskGetFolderHashData;
import de.dorrevia.mtext.clientserver.TaskListTranslationsData;
import de.dorrevia.mtext.clientserver.TaskRenameFolderData;
import de.dorrevia.mtext.clientserver.TaskResult;
import de.dorrevia.mtext.clientserver.TaskResultContent;
import de.dorrevia.mtext.clientserver.TaskResultDocHeader;
import de.dorrevia.mtext.clientserver.TaskResultDocHeaderList;
import de.dorrevia.mtext.clientserver.TaskResultDocument;
import de.dorrevia.mtext.clientserver.TaskResultFolderHash;
import de.dorrevia.mtext.clientserver.TaskResultFolderList;
import de.dorrevia.mtext.clientserver.TaskResultListTranslations;
import de.dorrevia.mtext.clientserver.TaskResultRenameFolder;
import de.dorrevia.mtext.clientserver.TaskResultSimpleDocHeader;
import de.dorrevia.mtext.clientserver.TaskWriteDocHeaderData;
import de.dorrevia.mtext.clientserver.TaskWriteDocumentData;
import de.dorrevia.mtext.clientserver.naming.FolderPathNameValidator;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.model.DocumentType;
import de.dorrevia.mtext.docstore.model.ListFilter;
import de.dorrevia.mtext.docstore.model.VirtualTreeListFilter;
import de.dorrevia.mtext.docstore.provider.AbstractResourceProvider;
import de.dorrevia.mtext.docstore.provider.Cache;
import de.dorrevia.mtext.docstore.provider.IDocumentDatabaseProvider;
import de.dorrevia.mtext.docstore.provider.IFolderVersioningProvider;
import de.dorrevia.mtext.docstore.provider.IRenameFolderSupport;
import de.dorrevia.mtext.docstore.provider.IResourceChangeListener;
import de.dorrevia.mtext.docstore.provider.IResourceChanger;
import de.dorrevia.mtext.docstore.provider.ISimpleResourceStorage;
import de.dorrevia.mtext.docstore.provider.InvalidResoucePasswordException;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceCache;
import de.dorrevia.mtext.docstore.provider.ResourceCaches;
import de.dorrevia.mtext.docstore.provider.ResourceChanger;
import de.dorrevia.mtext.docstore.provider.ResourceFactory;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;
import de.dorrevia.mtext.docstore.resource.Facet;
import de.dorrevia.mtext.docstore.resource.FolderHashResource;
import de.dorrevia.mtext.docstore.resource.IResourceInfoCollection;
import de.dorrevia.mtext.docstore.storage.FolderNotFoundException;
import de.dorrevia.mtext.docstore.storage.SeriousStorageException;
import de.dorrevia.mtext.docstore.storage.derby.CachedQueryResult;
import de.dorrevia.mtext.docstore.storage.derby.DerbyDatabase;
import de.dorrevia.mtext.docstore.storage.derby.DerbyDocumentDatabase;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IFacet;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.resource.ResourceVersion;
import de.dorrevia.mtext.util.Base64;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.debug.Debug;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Acts as a resource provider, and also as a change listener: resourceChanged and
 * resourceCacheInvalidated evict this instance's caches. Listener registration is delegated to
 * mResourceChanger, which may be shared with other providers through the caches object given to
 * the constructor.
 */
public class RemoteResourceProvider extends AbstractResourceProvider implements IResourceChangeListener,
		IResourceChanger {

	private final MTextImpl mMText;

	/**
	 * Folder listings per key; shared with other providers when a ResourceProviderCaches object is
	 * passed in, otherwise private.
	 */
	private final ResourceListCache mListCache;

	/**
	 * Maps a document name to its server document id; -1 is stored for names that
	 * resolveResourceName found absent or deleted.
	 */
	private final ResourceNameCache mNameCache;

	/**
	 * Folder version numbers parsed from listSubfolders output; never shared, and entries are
	 * removed before any write that changes the folder.
	 */
	private final HashMap<FolderName, Long> mFolderVersions = new HashMap<FolderName, Long>();

	private final ResourceFactory mResourceFactory = new ResourceFactory(true);

	/**
	 * Holds the registered change listeners and fires change and invalidation events to them.
	 */
	private final ResourceChanger mResourceChanger;

	/**
	 * In-memory query and facet results keyed by the serialized bytes of the task that produced
	 * them.
	 */
	private final QueryCache mQueryCache;

	/**
	 * Optional; when null every step that touches the persisted query cache is skipped.
	 */
	private IDocumentDatabaseProvider mDerbyDatabaseProvider;

	/**
	 * When true, storeResource sends privileged mode and removeFolder and createFolder disable
	 * permission checks for any folder.
	 */
	private final boolean mPrivileged;

	private final ResourceVersionCache mResourceVersionCache;

	/**
	 * Per-type resource caches filled by prefetching; when null, executeQuery never prefetches.
	 */
	private ResourceCaches mResourceCaches;

	/**
	 * Same four arguments as ResourceVersionCache's named constructor: initial capacity 64, load
	 * factor 1.0, max size 1024, default content size 1.
	 */
	public static class ResourceNameCache extends Cache<DocumentName, Long> {
		public ResourceNameCache() {
			super(64, 1.0f, 1024, 1);
		}
	}

	/**
	 * Cache key for findValidVersion results: document, type, and either a date or a content hash,
	 * never both.
	 */
	private static class ResourceVersionKey {
		private final DocumentName mDocumentName;

		private final ResourceType mResourceType;

		private final Date mValidAt;

		private final String mHash;

		/**
		 * A non-empty hash wins and the date is dropped, so lookups with hash "h" at two different
		 * dates share one entry; an empty or null hash is stored as null and the date is kept.
		 */
		public ResourceVersionKey(DocumentName documentName, ResourceType resourceType, Date validAt,
				String hash) {
			mDocumentName = documentName;
			mResourceType = resourceType;
			if (StringUtilities.isEmpty(hash)) {
				mValidAt = validAt;
				mHash = null;
			} else {
				mValidAt = null;
				mHash = hash;
			}
		}

		/**
		 * Mixes the four fields with multiplier 31, with 0 for null fields, so keys that are equal
		 * under equals hash alike.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((mDocumentName == null) ? 0 : mDocumentName.hashCode());
			result = prime * result
					+ ((mResourceType == null) ? 0 : mResourceType.hashCode());
			result = prime * result
					+ ((mValidAt == null) ? 0 : mValidAt.hashCode());
			result = prime * result + ((mHash == null) ? 0 : mHash.hashCode());
			return result;
		}

		/**
		 * The resource type is compared by identity, the hash by character content, and the other
		 * fields with equals, treating two nulls as equal.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			ResourceVersionKey other = (ResourceVersionKey) obj;
			if (mDocumentName == null) {
				if (other.mDocumentName != null) {
					return false;
				}
			} else if (!mDocumentName.equals(other.mDocumentName)) {
				return false;
			}
			if (mResourceType != other.mResourceType) {
				return false;
			}
			if (mValidAt == null) {
				if (other.mValidAt != null) {
					return false;
				}
			} else if (!mValidAt.equals(other.mValidAt)) {
				return false;
			}
			if (mHash == null) {
				if (other.mHash != null) {
					return false;
				}
			} else if (!mHash.contentEquals(other.mHash)) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Cache key for folder listings built from base folder, type, name prefix, date and locale.
	 */
	private static class ResourceListKey {
		private final FolderName mBase;

		private final ResourceType mResourceType;

		private final String mPrefix;

		private final Date mValidAt;

		private final Locale mLocale;

		public ResourceListKey(FolderName base, ResourceType resourceType,
				String prefix, Date validAt, Locale locale) {
			mBase = base;
			mResourceType = resourceType;
			mPrefix = prefix;
			mValidAt = validAt;
			mLocale = locale;
		}

		/**
		 * Same 31-multiplier scheme as ResourceVersionKey, with 0 for each null field.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((mBase == null) ? 0 : mBase.hashCode());
			result = prime * result
					+ ((mPrefix == null) ? 0 : mPrefix.hashCode());
			result = prime * result
					+ ((mResourceType == null) ? 0 : mResourceType.hashCode());
			result = prime * result
					+ ((mValidAt == null) ? 0 : mValidAt.hashCode());
			result = prime * result
					+ ((mLocale == null) ? 0 : mLocale.hashCode());
			return result;
		}

		/**
		 * Field-by-field equality with nulls matching only nulls; the resource type is compared by
		 * identity.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			ResourceListKey other = (ResourceListKey) obj;
			if (mBase == null) {
				if (other.mBase != null) {
					return false;
				}
			} else if (!mBase.equals(other.mBase)) {
				return false;
			}
			if (mPrefix == null) {
				if (other.mPrefix != null) {
					return false;
				}
			} else if (!mPrefix.equals(other.mPrefix)) {
				return false;
			}
			if (mResourceType != other.mResourceType) {
				return false;
			}
			if (mValidAt == null) {
				if (other.mValidAt != null) {
					return false;
				}
			} else if (!mValidAt.equals(other.mValidAt)) {
				return false;
			}
			if (mLocale == null) {
				if (other.mLocale != null) {
					return false;
				}
			} else if (!mLocale.equals(other.mLocale)) {
				return false;
			}
			return true;
		}
	}
	
	/**
	 * Version lookups keyed by ResourceVersionKey; the protected constructor lets subclasses
	 * choose other sizes.
	 */
	public static class ResourceVersionCache extends
			Cache<ResourceVersionKey, ResourceVersion> {
		protected ResourceVersionCache(int initialCapacity, float loadFactor,
				long maxSize, long defaultContentSize) {
			super(initialCapacity, loadFactor, maxSize, defaultContentSize);
		}

		public ResourceVersionCache() {
			super(64, 1.0f, 512 * 1024, 1);
		}
	}

	/**
	 * Folder listings keyed by ResourceListKey; sized through ResourceList.getSize.
	 */
	public static class ResourceListCache extends
			Cache<ResourceListKey, ResourceList> {
		ResourceListCache() {
			super(64, 1.0f, 512 * 1024, 1);
		}

		/**
		 * Drops every cached listing that contains the document, whatever its key. Keys are
		 * gathered into a separate list first, so no entry is removed during the iteration over
		 * entries(); both passes run while holding the cache's lock. A document shown in two
		 * listings causes both to be evicted.
		 */
		void remove(DocumentName document) {
			synchronized (this) {
				ArrayList<ResourceListKey> remove = new ArrayList<ResourceListKey>();
				for (Map.Entry<ResourceListKey, ResourceList> e : entries()) {
					ResourceListKey key = e.getKey();
					ResourceList list = e.getValue();
					if (list.contains(document)) {
						remove.add(key);
					}
				}
				for (ResourceListKey key : remove) {
					remove(key);
				}
			}
		}
	}

	/**
	 * One folder listing with an estimated size, so the cache can weigh it against its maximum
	 * size.
	 */
	private static class ResourceList implements Cache.ISizedContent {
		private final ArrayList<ResourceInfo> mData = new ArrayList<ResourceInfo>();

		private long mSize;

		/**
		 * Appends the stored infos to the caller's collection; the internal list itself is never
		 * handed out.
		 */
		void get(IResourceInfoCollection result) {
			result.addAll(mData);
		}

		/**
		 * Size estimate is name length plus description length plus 12; a 10-character name with a
		 * 4-character description adds 26.
		 */
		void add(ResourceInfo info) {
			mData.add(info);
			mSize += info.getName().toString().length();
			if (info.getDescription() != null)
				mSize += info.getDescription().length();
			mSize += 12;
		}

		public long getSize() {
			return mSize;
		}

		/**
		 * Linear scan matching the document against each entry's full name.
		 */
		boolean contains(DocumentName document) {
			int cnt = mData.size();
			for (int i = 0; i < cnt; i++) {
				if (document.equals(mData.get(i).getFullName())) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Without a caches object every cache, the query cache and the changer are created fresh for
	 * this instance; with one, all five are shared. mFolderVersions is always private to the
	 * instance, and resourceCaches may be null.
	 */
	public RemoteResourceProvider(MTextImpl mtext,
			IDocumentDatabaseProvider provider, ResourceProviderCaches caches, ResourceCaches resourceCaches,
			boolean privileged) {
		mMText = mtext;
		mDerbyDatabaseProvider = provider;
		mListCache = (caches != null) ? caches.getListCache()
				: new ResourceListCache();
		mNameCache = (caches != null) ? caches.getNameCache()
				: new ResourceNameCache();
		mQueryCache = (caches != null) ? caches.getQueryCache()
				: new QueryCache();
		mResourceVersionCache = (caches != null) ? caches.getVersionCache()
				: new ResourceVersionCache();
		mResourceChanger = (caches != null) ? caches.getResourceChanger()
				: new ResourceChanger();
		mResourceCaches = resourceCaches;
		mPrivileged = privileged;
	}

	/**
	 * recurseSubdirectories has no effect here; every call sends list type 15.
	 */
	public void listProjectResources(IResourceInfoCollection collection,
			FolderName base, String namePrefix, ResourceType resourceType, Date validAt,
			boolean recurseSubdirectories, Locale locale) throws ProviderException {
		executeTaskFolderList(collection, base, namePrefix, resourceType,
				validAt, locale, 15);
	}

	public void listResources(IResourceInfoCollection collection,
			FolderName base, String namePrefix, ResourceType resourceType,
			Date validDate, boolean recurseSubdirectories, Locale locale) throws ProviderException {
		// List type 9 when recursing, 11 otherwise.
		int listType = recurseSubdirectories ? 9 : 11;
		executeTaskFolderList(collection, base, namePrefix, resourceType,
				validDate, locale, listType);
	}

	/**
	 * Serves a listing from mListCache when possible; otherwise asks the server and builds a
	 * ResourceList from the returned headers, records each document's id in the name cache, caches
	 * the list and copies it into the collection.
	 */
	private void executeTaskFolderList(IResourceInfoCollection collection,
			FolderName base, String namePrefix, ResourceType resourceType, Date validAt, Locale locale, int listType)
			throws ProviderException {
		ResourceListKey key = new ResourceListKey(base, resourceType,
				namePrefix, validAt, locale);
		// Listings of system folders skip the cache lookup, so they are fetched from the server on
		// each call; a null base is still looked up.
		if (base == null || !base.isSystemFolder()) {
			ResourceList list = mListCache.find(key);
			if (list != null) {
				list.get(collection);
				return;
			}
		}
		TaskFolderListData task = new TaskFolderListData();
		task.setFolder((base == null) ? null : base.getName());
		task.setListType(listType);
		task.setDocumentType(DocumentType.fromResourceType(resourceType));
		task.setPrefix(namePrefix);
		task.setValidAtDate(validAt);
		// Listings are requested with the permission check disabled.
		task.setPermissionCheckDisabled(true);
		task.setLocale(locale);
		try {
			// The cast relies on the server answering a folder list task with a
			// TaskResultDocHeaderList.
			TaskResultDocHeaderList result = (TaskResultDocHeaderList) mMText
					.executeSingleTask(task);
			ResourceList list = new ResourceList();
			if (result.getReturnCode() == 0) {
				int size = result.getCount();
				for (int index = 0; index < size; index++) {
					TaskResultSimpleDocHeader header = result
							.getSimpleHeader(index);
					ResourceType type = ResourceType.valueOf(header
							.getResourceType());
					DocumentName name = new DocumentName(header.getName());
					FolderName baseFolderName = new FolderName(header.getBase());
					ResourceInfo resourceInfo = new ResourceInfo(header
							.getDocumentId(), baseFolderName, name, header
							.getTitle(), header.getDescription(), type, header
							.getVersionNumber(), header.getChanged(), header
							.getContentHash());
					list.add(resourceInfo);
					// Remembering the id lets a later readRemoteResource send the document id
					// along with its name.
					mNameCache.add(resourceInfo.getFullName(), header
							.getDocumentId());
				}
			}
			mListCache.add(key, list);
			list.get(collection);
		} catch (MTextCommunicationException e) {
			throw new ProviderException(e);
		}
	}

	/**
	 * Reads the document from the server and turns its first content part into a resource,
	 * decoding it as UTF-8. Without a header the title is null, the description empty, version and
	 * id -1 and the timestamp the factory's current one. With a header, the change date is used,
	 * then the creation date, then that timestamp.
	 */
	public IResource loadResource(FolderName base, DocumentName name, ResourceType resourceType,
			String password, Date validAt, String versionHash) throws ProviderException {
		name = ResourceType.fixDocumentNameExtension(name);
		TaskResultDocument result = readRemoteResource(name, password, validAt, versionHash);
		TaskResultDocHeader docHeader = result.getDocHeader();
		TaskResultContent content = result.getContent(0);
		String description = "";
		String title = null;
		Date validSince = mResourceFactory.getTimestamp();
		long versionNumber = -1;
		long documentId = -1;
		String contentHash = null;
		if (docHeader != null) {
			title = docHeader.getTitle();
			description = docHeader.getDescription();
			Date valid = docHeader.getChanged();
			if (valid == null) {
				valid = docHeader.getCreated();
			}
			if (valid != null) {
				validSince = valid;
			}
			versionNumber = docHeader.getVersionNumber();
			documentId = docHeader.getDocumentId();
			contentHash = docHeader.getContentHash();
		}
		try {
			// Parser and I/O failures while building the resource are rethrown as
			// ProviderException.
			return mResourceFactory.createResource(resourceType, name,
					documentId, title, description, content.getContent(), "UTF-8",
					versionNumber, validSince, contentHash);
		} catch (IOException e) {
			throw new ProviderException(e);
		} catch (SAXException e) {
			throw new ProviderException(e);
		} catch (ParserConfigurationException e) {
			throw new ProviderException(e);
		}
	}

	/**
	 * Sends one folder hash request and adds one FOLDER_HASH resource per returned folder, named
	 * ".list" inside that folder and built from that folder's content and hash. Entries already in
	 * the map for the same folder are replaced.
	 */
	public void readFolderHash(FolderName folder, boolean recursive, Map<FolderName, FolderHashResource> result)
			throws ProviderException {
		TaskGetFolderHashData task = new TaskGetFolderHashData();
		task.setFolderName(folder);
		task.setRecursive(recursive);
		try {
			TaskResultFolderHash hashList = (TaskResultFolderHash) mMText
					.executeSingleTask(task);
			for (int i = 0; i < hashList.size(); i++) {
				TaskResultContent content = hashList.getContent(i);
				FolderName folderName = hashList.getFolder(i);
				DocumentName resourceName = new DocumentName(folderName, ".list");
				FolderHashResource resource = (FolderHashResource) mResourceFactory
						.createResource(ResourceType.FOLDER_HASH,
								resourceName, -1, null, null, content
										.getContent(), "UTF-8", -1,
								null, hashList.getHash(i));
				result.put(folderName, resource);
			}
		} catch (MTextCommunicationException e) {
			throw new ProviderException(e);
		} catch (IOException e) {
			throw new ProviderException(e);
		} catch (SAXException e) {
			throw new ProviderException(e);
		} catch (ParserConfigurationException e) {
			throw new ProviderException(e);
		}
	}

	/**
	 * Fetches a document with its content and translates the server's return code into exceptions.
	 * Codes 1001, 1003 and 1007 become ResourceNotFoundException, 1010
	 * InvalidResoucePasswordException and 3073 a ProviderException. Any other non-zero code is
	 * thrown as MTextCommunicationException and wrapped into ProviderException by the surrounding
	 * catch.
	 */
	public TaskResultDocument readRemoteResource(DocumentName name, String password, Date validAt,
			String resourceHash) throws InvalidResoucePasswordException, ProviderException, ResourceNotFoundException {
		TaskGetDocumentData task = new TaskGetDocumentData();
		// A cached id is sent along with the name when one is known; otherwise -1 is sent.
		long id = lookupNameCache(name);
		task.setFolder(name.getFolder(), -1);
		task.setDocument(name.getName(), id, -1);
		task.setPassword(password);
		// Privileged mode is requested only for documents inside a project subfolder.
		task.setPrivilegedMode(name.getFolderName().isProjectSubfolder());
		task.setEditMode(0);
		task.setValidAt(validAt);
		task.setContentHash(resourceHash);
		TaskResultDocument result;
		try {
			result = (TaskResultDocument) mMText.executeSingleTask(task);
			switch (result.getReturnCode()) {
			case 0:
				break;

			case 1001:
			case 1003:
			case 1007: {
				String message = MessageFormat.format("Resource {0} could not be found", name);
				String localizedMessage = MessageFormat.format(MTextEditorRes
						.formatMessage("ERROR_NO_SUCH_DOCUMENT"), name);
				throw new ResourceNotFoundException(message, localizedMessage, name.toString());
			}

			case 1010: {
				String message = MessageFormat.format("Invalid password to read {0}.", name);
				String localizedMessage = MessageFormat.format(MTextEditorRes
						.formatMessage("ERROR_INVALID_DOCUMENT_PASSWORD"), name);
				throw new InvalidResoucePasswordException(message, localizedMessage);
			}

			case 3073: {
				String message = MessageFormat.format("Insufficient rights to read {0}", name);
				String localizedMessage = MessageFormat.format(MTextEditorRes
						.formatMessage("ERROR_INSUFFICIENT_DOCUMENT_RIGHTS"), name);
				throw new ProviderException(message, localizedMessage);
			}

			default:
				throw new MTextCommunicationException(result.getError());
			}
		} catch (MTextCommunicationException e) {
			throw new ProviderException(e);
		}
		// After a successful read the returned document id is cached for later requests.
		TaskResultDocHeader docHeader = result.getDocHeader();
		if (docHeader != null) {
			mNameCache.add(name, docHeader.getDocumentId());
		}
		return result;
	}

	/**
	 * Returns -1 for a cache miss, for a stored -1 and for any system folder, whose ids are never
	 * looked up here.
	 */
	private long lookupNameCache(DocumentName name) {
		if (name.getFolderName().isSystemFolder()) {
			return -1L;
		}
		Long docId = mNameCache.find(name);
		long id = (docId == null) ? -1L : docId;
		return id;
	}

	/**
	 * Returns the name if the document exists and null otherwise, after checking that the name is
	 * absolute. A cached id other than -1 answers without a server call. Otherwise a header-only,
	 * privileged request decides: a non-zero code, a missing header or a deleted document give -1.
	 * That result is cached either way, and since a stored -1 reads like a miss, such names are
	 * asked again on the next call.
	 */
	public DocumentName resolveResourceName(FolderName base, DocumentName name, ResourceType resourceType, Date validAt)
			throws ProviderException {
		checkIsAbsolute(name);
		long resultId = lookupNameCache(name);
		if (resultId == -1L) {
			TaskGetDocumentData task = new TaskGetDocumentData();
			task.setFolder(name.getFolder(), -1);
			task.setDocument(name.getName(), -1, -1);
			task.setPrivilegedMode(true);
			task.setEditMode(0);
			task.setTransferContent(false);
			try {
				TaskResultDocument result = (TaskResultDocument) mMText
						.executeSingleTask(task);
				TaskResultDocHeader docHeader = result.getDocHeader();
				long documentId = (docHeader == null) ? -1L : docHeader.getDocumentId();
				resultId = (result.getReturnCode() != 0) || (docHeader == null)
						||
								(docHeader.isDeleted()) ? -1L : documentId;
				mNameCache.add(name, resultId);
			} catch (MTextCommunicationException e) {
				throw new ProviderException(e);
			}
		}
		return (resultId == -1L) ? null : name;
	}

	/**
	 * Without a date or hash the inherited lookup is used. Otherwise the answer comes from
	 * mResourceVersionCache or from a header-only, privileged server request. An empty error with
	 * a header state other than 1 gives a version carrying the header's number, anything else an
	 * invalid version, and both outcomes are cached. Two calls with the same hash but different
	 * dates hit the same entry, because the key drops the date.
	 */
	@Override
	public ResourceVersion findValidVersion(DocumentName name, ResourceType resourceType, Date validAt, String versionHash)
		throws ProviderException {
		if (validAt == null  &&  versionHash == null) {
			return super.findValidVersion(name, resourceType, validAt, versionHash);
		}
		ResourceVersionKey resourceVersionKey = new ResourceVersionKey(name, resourceType, validAt, versionHash);
		ResourceVersion result = mResourceVersionCache.find(resourceVersionKey);
		if (result == null) {
			TaskGetDocumentData task = new TaskGetDocumentData();
			task.setFolder(name.getFolder(), -1);
			task.setDocument(name.getName(), -1, -1);
			task.setValidAt(validAt);
			task.setPrivilegedMode(true);
			task.setEditMode(0);
			task.setTransferContent(false);
			task.setContentHash(versionHash);
			try {
				TaskResultDocument taskResult = (TaskResultDocument) mMText.executeSingleTask(task);
				TaskResultDocHeader header = taskResult.getDocHeader();
				if (StringUtilities.isEmpty(taskResult.getError())  &&  header.getState() != 1) {
					long resVersion = header.getVersionNumber();
					result = ResourceVersion.newVersion(name, resVersion);
				} else {
					result = ResourceVersion.newInvalidVersion(name);
				}
				mResourceVersionCache.add(resourceVersionKey, result);
			} catch (MTextCommunicationException e) {
				throw new ProviderException(e);
			}
		}
		return result;
	}

	/**
	 * Clears all caches and then tells listeners; resourceCacheInvalidated clears in the same way
	 * without firing an event.
	 */
	public void dropCaches() {
		clearCaches();
		mResourceChanger.fireResourceCacheInvalidated();
	}

	/**
	 * Also removes the query results persisted in Derby, through dropQueryCache.
	 */
	private void clearCaches() {
		mListCache.clear();
		mNameCache.clear();
		mFolderVersions.clear();
		dropQueryCache();
		mResourceVersionCache.clear();
	}

	/**
	 * Clears in-memory query results, then deletes the persisted ones if a database provider
	 * exists. The borrowed instance is returned in finally, so it goes back even when dropping
	 * fails. Storage and SQL failures are only logged, so callers continue with the memory cache
	 * already empty.
	 */
	private void dropQueryCache() {
		mQueryCache.clear();
		if (mDerbyDatabaseProvider != null) {
			try {
				DerbyDocumentDatabase database = (DerbyDocumentDatabase) mDerbyDatabaseProvider
						.borrowDatabaseInstance();
				try {
					database.dropCachedQueryResults();
				} finally {
					mDerbyDatabaseProvider.returnDatabaseInstance(database);
				}
			} catch (SeriousStorageException e) {
				Debug.message("Failed to drop persisted cached queries"
						+ e.getMessage(), 3);
			} catch (SQLException e) {
				Debug.message("Failed to drop persisted cached queries"
						+ e.getMessage(), 3);
			}
		}
	}

	/**
	 * Evicts every listing containing the resource and its cached id. Query caches are dropped too
	 * unless the resource lies in a system folder, so a change in a system folder keeps query
	 * results.
	 */
	public void resourceChanged(DocumentName resourceName) {
		mListCache.remove(resourceName);
		mNameCache.remove(resourceName);
		FolderName folder = resourceName.getFolderName();
		if (folder == null || !folder.isSystemFolder()) {
			dropQueryCache();
		}
	}

	/**
	 * Each name is handled separately, so the query caches may be dropped once per name.
	 */
	public void resourceChanged(DocumentName[] resourceNames) {
		for (int i = 0; i < resourceNames.length; i++) {
			resourceChanged(resourceNames[i]);
		}
	}

	public void resourceCacheInvalidated() {
		clearCaches();
	}

	/**
	 * With a base folder, the query targets its project name at unlimited depth; with null, no
	 * folder is set on the task.
	 */
	public List<ResourceInfo> executeQuery(FolderName base, Locale language, 
			ResourceType resourceType, ListFilter query) throws ProviderException {
		TaskFolderListData task = new TaskFolderListData();
		if (base != null) {
			task.setFolder(base.getProjectName());
			task.setDepth(-1);
		}
		task.setLocale(language);
		return executeQuery(resourceType, query, task);
	}

	/**
	 * Finds a persisted result by the task's digest, then compares the full stored task bytes with
	 * the key's bytes, so a digest match on different tasks is not returned. Returns null without
	 * a provider, on a miss and on any read or parse failure, and the caller then goes to the
	 * server. A hit here is not added to mQueryCache.
	 */
	TaskResult findPersistedQuery(TaskKey key) {
		if (mDerbyDatabaseProvider != null) {
			try {
				DerbyDocumentDatabase database = (DerbyDocumentDatabase) mDerbyDatabaseProvider
						.borrowDatabaseInstance();
				try {
					CachedQueryResult cached = database.findCachedQueryResult(key.hashKey());
					if (cached != null) {
						if (Arrays.equals(cached.getQuery(), key.getBytes())) {
							StreamParser p = new StreamParser(cached
									.getResultStream());
							return (TaskResult) ObjectFactory.read(p);
						}
					}
				} finally {
					mDerbyDatabaseProvider.returnDatabaseInstance(database);
				}
			} catch (SQLException e) {
				Debug.reportException("Failed to read persisted cached query, ", e);
			} catch (SeriousStorageException e) {
				Debug.reportException("Failed to read persisted cached query, ", e);
			} catch (IOException e) {
				Debug.reportException("Failed to read persisted cached query, ", e);
			} catch (StreamParserException e) {
				Debug.reportException("Failed to read persisted cached query, ", e);
			}
		}
		return null;
	}

	/**
	 * Runs a filtered query through three levels: memory cache, persisted cache, then the server.
	 * Only results with return code 0 are stored, and each header becomes a ResourceInfo in the
	 * returned list.
	 */
	private List<ResourceInfo> executeQuery(ResourceType resourceType, ListFilter query, TaskFolderListData task)
			throws ProviderException {
		task.setFilter(query);
		// Prefetching happens only for MODEL_SEARCH_TREE and only when per-type resource caches
		// exist; it switches the list type from 10 to 16.
		boolean prefetch = resourceType == ResourceType.MODEL_SEARCH_TREE  &&  mResourceCaches != null;
		if (prefetch) {
			task.setListType(16);
		} else {
			task.setListType(10);
		}
		DocumentType requestedDt = DocumentType.fromResourceType(resourceType);
		task.setDocumentType(requestedDt);
		task.setPermissionCheckDisabled(true);
		ArrayList<ResourceInfo> result = new ArrayList<ResourceInfo>();
		TaskKey key;
		// The key is taken after the filter, list type, document type and permission flag are set,
		// so all of them take part in cache matching; changing the task after this line would
		// leave the key stale.
		try {
			key = encodeTask(task);
		} catch (IOException e1) {
			// If the task cannot be encoded, the in-memory lookup is skipped.
			key = null;
		}
		TaskResultDocHeaderList taskResult = (TaskResultDocHeaderList) ((key == null) ? null
				: mQueryCache.find(key));
		if (taskResult == null) {
			taskResult = (TaskResultDocHeaderList) findPersistedQuery(key);
		}
		try {
			if (taskResult == null) {
				taskResult = (TaskResultDocHeaderList) mMText.executeSingleTask(task);
				if (taskResult.getReturnCode() == 0) {
					// Storing and persisting happen before cachePrefetchedResources clears the
					// fetched resources, so the persisted copy still carries the prefetched
					// content while the in-memory copy loses it.
					mQueryCache.add(key, taskResult);
					persistQueryToDerbyCache(key, taskResult);
				}
			}
			if (taskResult.getReturnCode() == 0) {
				if (prefetch) {
					// Runs for results from any source; a result taken from mQueryCache has
					// already had its fetched resources cleared, so it adds nothing.
					cachePrefetchedResources(resourceType, taskResult);
				}
				int size = taskResult.getCount();
				for (int index = 0; index < size; index++) {
					TaskResultSimpleDocHeader header = taskResult
							.getSimpleHeader(index);
					ResourceType type = ResourceType.valueOf(header
							.getResourceType());
					DocumentName name = new DocumentName(header.getName());
					FolderName baseFolderName = new FolderName(header.getBase());
					ResourceInfo resourceInfo = new ResourceInfo(header
							.getDocumentId(), baseFolderName, name, header
							.getTitle(), header.getDescription(), type, header
							.getVersionNumber(), header.getChanged(), header
							.getContentHash());
					result.add(resourceInfo);
				}
			}
		} catch (MTextCommunicationException e) {
			throw new ProviderException(e);
		}
		return result;
	}

	/**
	 * Parses each fetched resource and puts it into the cache for its type under a single-version
	 * key with the current timestamp. Unparseable entries are skipped, and the fetched list is
	 * then cleared so the content is not kept inside the result.
	 */
	private void cachePrefetchedResources(ResourceType resourceType,
			TaskResultDocHeaderList taskResult) {
		ResourceCache cache = mResourceCaches.getCacheForType(resourceType);
		for (TaskResultDocHeaderList.FetchedResource f : taskResult.getFetchedResources()) {
			ResourceVersion version = ResourceVersion.newSingleVersion(f.getName());
			try {
				IResource resource = mResourceFactory.createResource(resourceType, f
						.getName(), f.getDocumentId(), null, null,
						new Content(f.getContent()),
						"UTF-8", f.getVersionId(),
						mResourceFactory.getTimestamp(), f.getContentHash());
				cache.add(version, resource, null);
			} catch (IOException e) {
				// unparseable resources are simply not prefetched
			} catch (SAXException e) {
				// unparseable resources are simply not prefetched
			} catch (ParserConfigurationException e) {
				// unparseable resources are simply not prefetched
			}
		}
		taskResult.clearFetchedResources();
	}

	/**
	 * Serializes the result like a task and bundles it with the task's digest and bytes in the
	 * form the Derby cache stores.
	 */
	private CachedQueryResult encodeTaskResult(TaskKey task, TaskResult result) throws IOException {
		TaskKey resultEncoded = encodeTask(result);
		return new CachedQueryResult(task.hashKey(), task.getBytes(), resultEncoded.getBytes());
	}

	/**
	 * Sends each folder's full name; a null array leaves the folder list unset, and the flag for
	 * project subfolders is passed through.
	 */
	public List<ResourceInfo> executeQuery(FolderName[] folders, boolean includeProjectSubfolders, Locale language, 
			ResourceType resourceType, ListFilter query) throws ProviderException {
		TaskFolderListData task = new TaskFolderListData();
		task.setIncludeProjectSubfolders(includeProjectSubfolders);
		if (folders != null) {
			String[] folderNames = new String[folders.length];
			for (int i = 0; i < folderNames.length; i++) {
				folderNames[i] = folders[i].getName();
			}
			task.setFolders(folderNames);
		}
		task.setLocale(language);
		return executeQuery(resourceType, query, task);
	}
	
	/**
	 * Fetches the facet values for a project with list type 8, using the same memory, persisted
	 * and server lookup order as executeQuery. A non-zero return code is logged and thrown with
	 * the server error as both messages. The content is read in line pairs of value and
	 * description, skipping empty values, so lines "red", "Red colour", "", "x" yield one facet
	 * "red".
	 */
	public IFacet[] getFacetValues(FolderName project, 
			ResourceType resourceType, VirtualTreeListFilter filter, Locale locale)	throws ProviderException {
		TaskFolderListData task = new TaskFolderListData();
		task.setFolder(project == null  ?  null  :  project.getProjectName());
		task.setFilter(filter);
		task.setListType(8);
		task.setPermissionCheckDisabled(true);
		task.setDocumentType(DocumentType.fromResourceType(resourceType));
		task.setLocale(locale);
		TaskKey key;
		try {
			key = encodeTask(task);
		} catch (IOException e1) {
			key = null;
		}
		TaskResultFolderList taskResult = (TaskResultFolderList) ((key == null) ? null : mQueryCache.find(key));
		if (taskResult == null) {
			taskResult = (TaskResultFolderList) findPersistedQuery(key);
		}
		ArrayList<IFacet> result = new ArrayList<IFacet>();
		try {
			if (taskResult == null) {
				taskResult = (TaskResultFolderList) mMText.executeSingleTask(task);
				// Only successful results with an encodable key are cached in memory and
				// persisted.
				if (key != null  &&  taskResult.getReturnCode() == 0) {
					mQueryCache.add(key, taskResult);
					persistQueryToDerbyCache(key, taskResult);
				}
			}
			if (taskResult.getReturnCode() != 0) {
				Debug.message("Error retrieving facet values in project " + project
						+ ". " + taskResult.getError(), 3);
				throw new ProviderException(taskResult.getError(), taskResult.getError());
			}
			TaskResultContent content = taskResult.getContent(0);
			int size = content.getMainTextContentLineCount();
			for (int index = 0; index < size; index += 2) {
				String value = content.getMainTextContentLine(index);
				String description = content.getMainTextContentLine(index + 1);
				if (value != null  &&  value.length() > 0) {
					Facet facet = new Facet(value, description);
					result.add(facet);
				}
			}
		} catch (MTextCommunicationException e) {
			throw new ProviderException(e);
		} catch (Content.ContentCompressionException e) {
			throw new ProviderException(e);
		}
		return result.toArray(new IFacet[result.size()]);
	}
	
	/**
	 * Writes a query result to Derby when a provider exists. An SQL error reporting that the
	 * record already exists is ignored, because that key is already stored. Other SQL, storage and
	 * I/O errors are only logged, and the instance is returned in finally on every path.
	 */
	private void persistQueryToDerbyCache(TaskKey key, TaskResult taskResult) {
		if (mDerbyDatabaseProvider != null) {
			try {
				DerbyDocumentDatabase database = (DerbyDocumentDatabase) mDerbyDatabaseProvider
						.borrowDatabaseInstance();
				try {
					CachedQueryResult cached = encodeTaskResult(key, taskResult);
					try {
						database.storeCachedQueryResult(cached);
					} catch (SQLException e) {
						if (!DerbyDatabase.isRecordAlreadyExistsException(e)) {
							throw e;
						}
					}
				} finally {
					mDerbyDatabaseProvider.returnDatabaseInstance(database);
				}
			} catch (IOException e) {
				Debug.reportException("Failed persist cached query, ", e);
			} catch (SeriousStorageException e) {
				Debug.reportException("Failed persist cached query, ", e);
			} catch (SQLException e) {
				Debug.reportException("Failed persist cached query, ", e);
			}
		}
	}

	public IFacet[] getFacetValues(FolderName[] projects, boolean includeProjectSubfolders, ResourceType resourceType, 
			VirtualTreeListFilter filter, Locale locale) throws ProviderException {
		return null;
	}
	
	/**
	 * Serializes any stream-parseable object with its type id; tasks with identical fields give
	 * identical bytes and so equal TaskKeys.
	 */
	private TaskKey encodeTask(StreamParseable task) throws IOException {
		ByteArrayInputOutputStream result = new ByteArrayInputOutputStream();
		StreamParser parser = new StreamParser(result);
		ObjectFactory.write(parser, task, task.getStreamParseableId());
		return new TaskKey(result.toByteArray());
	}
	
	/**
	 * Lists the direct or, when recursive, all subfolders; a null folder lists a fixed folder path
	 * instead. Each line is "version<TAB>path" or a bare path, and every version found is stored
	 * in mFolderVersions. The first line is recorded but left out of the result, so "7\t\a" then
	 * "3\t\a\b" store both versions and return only \a\b. Return code 1001 throws with an
	 * InvalidFolderNameException cause and 1007 with a FolderNotFoundException cause.
	 */
	public FolderName[] listSubfolders(FolderName folder, boolean recursive) throws ProviderException,
			ResourceNotFoundException {
		TaskFolderListData task = new TaskFolderListData();
		task.setFolder((folder == null) ? "\\library" : folder.getName());
		task.setListType(2);
		if (recursive) {
			task.setDepth(-1);
		}
		task.setPermissionCheckDisabled(true);
		ArrayList<FolderName> result = new ArrayList<FolderName>();
		try {
			TaskResultFolderList taskResult = (TaskResultFolderList) mMText
					.executeSingleTask(task);
			switch (taskResult.getReturnCode()) {
			case 0: {
				TaskResultContent content = taskResult.getContent(0);
				int size = content.getMainTextContentLineCount();
				for (int index = 0; index < size; index++) {
					String path = content.getMainTextContentLine(index);
					Long version = null;
					int idx = path.indexOf('\t');
					FolderName name;
					// A tab must follow at least one character to count as a version separator; a
					// line starting with a tab is taken as a plain path.
					if (idx > 0) {
						version = Long.valueOf(path.substring(0, idx));
						name = new FolderName(path.substring(idx + 1));
						mFolderVersions.put(name, version);
					} else {
						name = new FolderName(path);
					}
					if (index > 0)
						result.add(name);
				}
			}
				break;

			case 1001:
				throw new ProviderException(new InvalidFolderNameException((folder == null) ? "null" : folder
						.getName()));
				
			case 1007:
				throw new ProviderException(new FolderNotFoundException("Folder " + folder + " could not be found.",
						folder));
			}
		} catch (MTextCommunicationException e) {
			throw new ProviderException(e);
		} catch (Content.ContentCompressionException e) {
			throw new ProviderException(e);
		}
		return result.toArray(new de.dorrevia.mtext.resource.FolderName[result
				.size()]);
	}

	/**
	 * Each call returns a new provider with its own mLastParent, reading and writing this
	 * instance's mFolderVersions.
	 */
	public IFolderVersioningProvider getFolderVersioningProvider() {
		return new IFolderVersioningProvider() {

			private FolderName mLastParent;

			public long getFolderVersion(FolderName folder,
					boolean allowCachedValue) throws ProviderException {
				// Listing a folder records the versions of its children, so right after a folder
				// has been listed here, the stored version of each child is accepted even if the
				// caller asked for a fresh value.
				if (mLastParent != null && mLastParent.equals(folder.getParentName()))
					allowCachedValue = true;
				Long result = (allowCachedValue) ? mFolderVersions.get(folder) : null;
				if (result == null) {
					try {
						mLastParent = folder;
						// Only called for its side effect of filling mFolderVersions.
						listSubfolders(folder, false);
					} catch (ProviderException e) {
						Throwable cause = e.getCause();
						// A missing folder is recorded as version 0; any other failure is
						// rethrown.
						if (!(cause instanceof FolderNotFoundException)) {
							throw e;
						}
						mFolderVersions.put(folder, Long.valueOf(0));
					}
					result = mFolderVersions.get(folder);
				}
				// A folder that listing did not record reports version 0.
				return result == null ? 0 : result.longValue();
			}

			public void setFolderVersion(FolderName folder, long version)
					throws ProviderException {
				mFolderVersions.put(folder, Long.valueOf(version));
			}

		};
	}

	/**
	 * A new storage object is returned on each call; it is an inner class working on this
	 * provider's caches and flags.
	 */
	public ISimpleResourceStorage getSimpleStorage() {
		return new RemoteSimpleResourceStorage();
	}

	public String getGUID() {
		return mMText.getServerDatabaseGUID();
	}

	/**
	 * The checksum is the server's last activation time in milliseconds as text, or null when none
	 * is known.
	 */
	public String getContentChecksum(Date validAt) {
		Date timeStamp = mMText.getLastActivation();
		return (timeStamp == null) ? null : Long.toString(timeStamp
				.getTime());
	}

	public void addResourceChangeListener(IResourceChangeListener listener) {
		mResourceChanger.addResourceChangeListener(listener);
	}

	public void removeResourceChangeListener(IResourceChangeListener listener) {
		mResourceChanger.removeResourceChangeListener(listener);
	}

	/**
	 * Query and facet results keyed by serialized task bytes; shared through
	 * ResourceProviderCaches when given.
	 */
	public static class QueryCache extends Cache<TaskKey, TaskResult> {
		public QueryCache() {
			super(512);
		}
	}

	/**
	 * Wraps serialized task bytes with content-based equality, so separately built but identical
	 * tasks share a cache entry. The array is held and returned as given.
	 */
	private static class TaskKey {
		private final byte[] mBytes;

		public TaskKey(byte[] bytes) {
			mBytes = bytes;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + Arrays.hashCode(mBytes);
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			TaskKey other = (TaskKey) obj;
			if (!Arrays.equals(mBytes, other.mBytes)) {
				return false;
			}
			return true;
		}

		/**
		 * Base64 of the MD5 digest of the bytes, used as the lookup key in Derby; returns null if
		 * MD5 is unavailable.
		 */
		@SuppressFBWarnings("SECMD5")
		public String hashKey() {
			MessageDigest digest;
			try {
				digest = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				return null;
			}
			byte[] hash = digest.digest(mBytes);
			return Base64.encode(hash);
		}

		public byte[] getBytes() {
			return mBytes;
		}
	}
	
	/**
	 * Never throws for failed reads: runtime exceptions and non-zero return codes are logged, and
	 * an empty result built from null is returned, so callers always get a non-null object.
	 */
	public TaskResultListTranslations listResourceTitleTranslations(FolderName folderName) {
		TaskListTranslationsData task = new TaskListTranslationsData();
		task.setFolder(folderName);

		TaskResultListTranslations res = null;
		try {
			res = (TaskResultListTranslations) mMText.executeSingleTask(task);
		}
		catch (RuntimeException e) {
			Debug.message("Caught an exception when trying read translations in folder '" + folderName + "'. " + e.getMessage(), 3);
		}

		if (res != null  &&  res.getReturnCode() == 0) {
			return res;
		}
		String msg = (res == null) ? "(null result)" : res.getError();
		Debug.message("Failed to read translations in folder '" + folderName + "'. " + msg, 3);
		return new TaskResultListTranslations(null);
	}

	/**
	 * Write operations against the server. Each first removes the stored version of the affected
	 * folder, so the next getFolderVersion asks the server again.
	 */
	private class RemoteSimpleResourceStorage implements ISimpleResourceStorage, IRenameFolderSupport {

		/**
		 * Creates or overwrites the document, creating missing folders and deleting old versions,
		 * with the content sent compressed. Privileged mode is used when the provider is
		 * privileged or the target lies under the personal favourites or preferences folders. A
		 * non-zero code includes the server error only in the plain message, not the localized
		 * one.
		 */
		public void storeResource(DocumentName name, String title,
				String description, ResourceType resourceType, Content content)
				throws ProviderException {
			mFolderVersions.remove(name.getFolderName());

			TaskWriteDocumentData task = new TaskWriteDocumentData();
			task.setAutoCreateFolder(true);
			task.setAutoOpen(false);
			task.setCloseDoc(true);
			task.setCreateNewDoc(true);
			task.setOverwriteEnabled(true);
			task.setResourceType(resourceType);
			task.setFolder(name.getFolder(), -1);
			task.setDocument(name.getName(), -1, -1);
			if (mPrivileged || name.getFolderName().isSubfolderPath(FolderName.FAVOURITES_PERSONAL_FOLDER)
					|| name.getFolderName().isSubfolderPath(FolderName.PREFERENCES_ROOT_FOLDER)) {
				task.setPrivilegedMode(true);
			}
			try {
				task.getDocumentLines().setCompressedContent(
						content.getCompressedDataBytes());
			} catch (Content.ContentCompressionException e) {
				throw new ProviderException(e);
			}
			task.setTitle(title);
			task.setDescription(description);
			task.setDeleteOldVersions(true);
			try {
				TaskResult result = mMText.executeSingleTask(task);
				if (result.getReturnCode() != 0) {
					throw new ProviderException(MessageFormat.format(
							"Document \"{0}\" could not be created. {1}", name, result.getError()), MessageFormat.format(
							"Document \"{0}\" could not be created.", name));
				}
			} catch (MTextCommunicationException e) {
				throw new ProviderException(e);
			}
			// After a successful write, listeners are told first and then this provider's own
			// caches are evicted through resourceChanged.
			mResourceChanger.fireResourceChanged(name);
			resourceChanged(name);
		}

		/**
		 * Deletes in privileged mode and then notifies listeners and evicts local caches, like
		 * storeResource.
		 */
		public void deleteResource(DocumentName name) throws ProviderException {
			mFolderVersions.remove(name.getFolderName());

			TaskDeleteDocumentData task = new TaskDeleteDocumentData();
			task.setFolder(name.getFolder(), -1);
			task.setDocument(name.getName(), -1, -1);
			task.setPrivilegedMode(true);
			try {
				mMText.executeSingleTask(task);
			} catch (MTextCommunicationException e) {
				throw new ProviderException(e);
			}
			mResourceChanger.fireResourceChanged(name);
			resourceChanged(name);
		}

		/**
		 * Updates only the header description, in privileged mode.
		 */
		public void storeDescription(DocumentName name,
				ResourceType resourceType, String description)
				throws ProviderException {
			mFolderVersions.remove(name.getFolderName());

			TaskWriteDocHeaderData task = new TaskWriteDocHeaderData();
			task.setFolder(name.getFolder(), -1);
			task.setDocument(name.getName(), -1, -1);
			task.setPrivilegedMode(true);
			task.setDescription(description);
			try {
				mMText.executeSingleTask(task);
			} catch (MTextCommunicationException e) {
				throw new ProviderException(e);
			}
		}

		/**
		 * The parent's version is dropped as well, since removing a child changes the parent's
		 * listing. Return code 1007 counts as success, 1008 gets a message that the folder is not
		 * empty, and other non-zero codes include the server error.
		 */
		public void removeFolder(FolderName folder) throws ProviderException {
			mFolderVersions.remove(folder);
			mFolderVersions.remove(folder.getParentName());

			TaskDeleteFolderData task = new TaskDeleteFolderData();
			task.setFolder(folder.getName());
			// Permission checks are disabled only for a privileged provider or folders under the
			// personal favourites folder.
			if (mPrivileged || folder.isSubfolderPath(FolderName.FAVOURITES_PERSONAL_FOLDER)) {
				task.setPermissionCheckDisabled(true);
			}
			try {
				TaskResult result = mMText.executeSingleTask(task);
				switch (result.getReturnCode()) {
				case 1007:
					break;

				case 1008:
					throw new ProviderException(MessageFormat.format(
							"Folder \"{0}\" is not empty and cannot be deleted.", folder), MessageFormat.format(
							"Folder \"{0}\" is not empty and cannot be deleted.", folder));

				default:
					if (result.getReturnCode() != 0)
						throw new ProviderException(MessageFormat.format(
								"Folder \"{0}\" could not be deleted. "
										+ result.getError(), folder),
								MessageFormat.format(
										"Folder \"{0}\" could not be deleted. "
												+ result.getError(), folder));
				}
			} catch (MTextCommunicationException e) {
				throw new ProviderException(e);
			}
		}

		/**
		 * Creates child name inside the parent folder, whose stored version is dropped. Permission
		 * checks are disabled for a privileged provider, for the system and favourites root folder
		 * paths, and under the personal favourites or preferences folders. Code 1009 gets a
		 * generic message and other non-zero codes include the server error.
		 */
		public void createFolder(FolderName folder, String name)
				throws ProviderException {
			mFolderVersions.remove(folder);

			TaskCreateFolderData task = new TaskCreateFolderData();
			task.setFolder(name);
			task.setParentPath(folder.getName());
			FolderName created = new FolderName(folder, name);
			if (mPrivileged || created.isFolderPath(FolderName.SYSTEM_FOLDER)
					|| created.isFolderPath(FolderName.FAVOURITES_ROOT_FOLDER)
					|| folder.isSubfolderPath(FolderName.FAVOURITES_PERSONAL_FOLDER)
					|| folder.isSubfolderPath(FolderName.PREFERENCES_ROOT_FOLDER)) {
				task.setPermissionCheckDisabled(true);
			}
			try {
				TaskResult result = mMText.executeSingleTask(task);
				switch (result.getReturnCode()) {
				case 0:
					break;

				case 1009:
					throw new ProviderException(MessageFormat.format(
							"Folder \"{0}\" could not be created.", folder),
							MessageFormat.format(
									"Folder \"{0}\" could not be created.",
									folder));

				default:
					throw new ProviderException(MessageFormat.format(
							"Folder \"{0}\" could not be created. "
									+ result.getError(), folder),
							MessageFormat.format(
									"Folder \"{0}\" could not be created. "
											+ result.getError(), folder));
				}
			} catch (MTextCommunicationException e) {
				throw new ProviderException(e);
			}
		}

		/**
		 * The new name is checked locally before any server call; an invalid name and server code
		 * 1001 both raise IllegalArgumentException. Code 1009 becomes a ProviderException
		 * including the server error. Any other non-zero code uses the server error text as the
		 * message pattern, with the folder filling {0}.
		 */
		public void renameFolder(FolderName folder, String newFolderName) throws ProviderException {
	        if(!FolderPathNameValidator.isValidFolderName(newFolderName)) {
	            throw new IllegalArgumentException("Invalid new folder name \"" + newFolderName + "\" in Folder.rename()");
	        }

			TaskRenameFolderData task = new TaskRenameFolderData();
			task.setFolder(folder.getName());
			task.setNewFolderName(newFolderName);
			TaskResultRenameFolder result = (TaskResultRenameFolder) mMText.executeSingleTask(task);
			if (result.getReturnCode() == 1001) {
				Debug.message("Invalid folder name:" + newFolderName, 2);
	            throw new IllegalArgumentException("Invalid new folder name \"" + newFolderName +
	            		"\" in Folder.rename() (rejected by the server)");
			}
			if (result.getReturnCode() == 1009) {
				throw new ProviderException(MessageFormat.format(
						"Folder \"{0}\" could not be renamed. "
								+ result.getError(), folder), MessageFormat.format(
						"Folder \"{0}\" could not be renamed. " + result.getError(), folder));
			}
			if (result.getReturnCode() != 0) {
				Debug.message("Error when renaming folder:" + folder.getName(),
						2);
				throw new ProviderException(MessageFormat.format(result.getError(), folder), MessageFormat.format(result
						.getError(), folder));
			}
		}

	}

}
