package de.dorrevia.stubs.docserver;

import de.dorrevia.mtext.clientserver.TaskWriteDocumentData;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.MultiProperties;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Part of the document server STAND-IN (see DocServer): folders, documents and their versions,
 * kept in memory. Folder paths are qualified names as the client sends them ("\a\b", "" for the
 * root); a document's versions hold its compressed content as the client sent it, numbered from 1
 * in the order they were written (a write without versioning replaces the newest).
 */
class DocStore
{
	static class Folder
	{
		final long id;
		final String path;

		Folder(long id, String path)
		{
			this.id = id;
			this.path = path;
		}
	}

	static class Document
	{
		final long id;
		String folder;
		String name;
		String description;
		String title;
		/** Whether each write keeps the earlier versions (else it replaces the newest). */
		boolean versioning;
		final Date created = new Date();
		Date changed = created;
		final List<byte[]> versions = new ArrayList<>();
		/** When each version was written. */
		final List<Date> versionDates = new ArrayList<>();
		/** The user-defined properties (metadata) the client wrote; null until then. */
		MultiProperties properties;
		/** The GUIDs of the user who created it and of the one who wrote it last; null: the start user. */
		String createdBy;
		String changedBy;
		/** The resource type the client gave it; null when it gave none. */
		ResourceType resourceType;

		Document(long id, String folder, String name)
		{
			this.id = id;
			this.folder = folder;
			this.name = name;
		}

		byte[] latest()
		{
			return versions.isEmpty() ? null : versions.get(versions.size() - 1);
		}

		/** The version with this number (from 1), the latest for -1 or 0; null when there is none. */
		byte[] version(long number)
		{
			if (number <= 0)
				return latest();
			return number <= versions.size() ? versions.get((int) number - 1) : null;
		}
	}

	private long mNextId = 1;
	private final Map<String, Folder> mFolders = new TreeMap<>();
	private final Map<Long, Folder> mFoldersById = new TreeMap<>();
	private final Map<String, Document> mDocuments = new TreeMap<>();

	DocStore()
	{
		// -1: the id the client gives its root folder (AbstractFolderImpl.getFolderId)
		Folder root = new Folder(-1, "");
		mFolders.put("", root);
		mFoldersById.put(root.id, root);
	}

	static String normalize(String folder)
	{
		if (folder == null || folder.isEmpty() || folder.equals("\\"))
			return "";
		String path = folder.replace('/', '\\');
		if (!path.startsWith("\\"))
			path = "\\" + path;
		return path.endsWith("\\") ? path.substring(0, path.length() - 1) : path;
	}

	private static String key(String folder, String name)
	{
		return normalize(folder) + "\\" + name;
	}

	synchronized Folder getFolder(String path)
	{
		return mFolders.get(normalize(path));
	}

	synchronized Folder getFolder(long id)
	{
		return mFoldersById.get(id);
	}

	/** Creates the folder and its missing parents; returns null when it exists already. */
	synchronized Folder createFolder(String path)
	{
		String p = normalize(path);
		if (mFolders.containsKey(p))
			return null;
		int cut = p.lastIndexOf('\\');
		if (cut > 0 && !mFolders.containsKey(p.substring(0, cut)))
			createFolder(p.substring(0, cut));
		Folder folder = new Folder(mNextId++, p);
		mFolders.put(p, folder);
		mFoldersById.put(folder.id, folder);
		return folder;
	}

	/** Removes an empty folder; false when it is not empty (check that it exists first). */
	synchronized boolean deleteFolder(String path)
	{
		String p = normalize(path);
		if (p.isEmpty() || !listDocuments(p).isEmpty() || !subfolders(p).isEmpty())
			return false;
		mFoldersById.remove(mFolders.remove(p).id);
		return true;
	}

	/**
	 * Gives a folder a new last name; its subfolders and documents move with it and keep their ids.
	 * Returns the renamed folder, null when a folder of the new name exists.
	 */
	synchronized Folder renameFolder(Folder folder, String newName)
	{
		String target = folder.path.substring(0, folder.path.lastIndexOf('\\') + 1) + newName;
		if (mFolders.containsKey(target))
			return null;
		for (Folder f : new ArrayList<>(mFolders.values()))
			if (f.path.equals(folder.path) || f.path.startsWith(folder.path + "\\"))
			{
				Folder moved = new Folder(f.id, target + f.path.substring(folder.path.length()));
				mFolders.remove(f.path);
				mFolders.put(moved.path, moved);
				mFoldersById.put(moved.id, moved);
			}
		for (Document d : new ArrayList<>(mDocuments.values()))
			if (d.folder.equals(folder.path) || d.folder.startsWith(folder.path + "\\"))
			{
				mDocuments.remove(key(d.folder, d.name));
				d.folder = target + d.folder.substring(folder.path.length());
				mDocuments.put(key(d.folder, d.name), d);
			}
		return mFolders.get(target);
	}

	synchronized List<String> subfolders(String path)
	{
		String p = normalize(path);
		List<String> result = new ArrayList<>();
		for (String f : mFolders.keySet())
			if (f.startsWith(p + "\\") && f.indexOf('\\', p.length() + 1) < 0)
				result.add(f);
		return result;
	}

	synchronized Document getDocument(String folder, String name)
	{
		return mDocuments.get(key(folder, name));
	}

	synchronized Document getDocument(long id)
	{
		for (Document d : mDocuments.values())
			if (d.id == id)
				return d;
		return null;
	}

	synchronized List<Document> listDocuments(String folder)
	{
		String p = normalize(folder);
		List<Document> result = new ArrayList<>();
		for (Document d : mDocuments.values())
			if (d.folder.equals(p))
				result.add(d);
		return result;
	}

	/** Creates an empty document; returns null when the folder is missing. */
	synchronized Document createDocument(String folder, String name)
	{
		String p = normalize(folder);
		if (!mFolders.containsKey(p))
			return null;
		Document d = new Document(mNextId++, p, name);
		mDocuments.put(key(p, name), d);
		return d;
	}

	synchronized void addVersion(Document d, byte[] content)
	{
		d.changed = new Date();
		d.versions.add(content);
		d.versionDates.add(d.changed);
	}

	/**
	 * Writes the content as the client asks: deleting all earlier versions, the newest one (it is
	 * replaced) or none.
	 */
	synchronized void write(Document d, byte[] content, TaskWriteDocumentData.DeleteOldVersions delete)
	{
		if (delete == TaskWriteDocumentData.DeleteOldVersions.all)
		{
			d.versions.clear();
			d.versionDates.clear();
		}
		else if (delete == TaskWriteDocumentData.DeleteOldVersions.last && !d.versions.isEmpty())
		{
			d.versions.remove(d.versions.size() - 1);
			d.versionDates.remove(d.versionDates.size() - 1);
		}
		addVersion(d, content);
	}

	synchronized Document copy(Document source, String folder, String name)
	{
		Document d = createDocument(folder, name);
		if (d != null)
		{
			d.description = source.description;
			d.title = source.title;
			d.versioning = source.versioning;
			d.properties = source.properties;
			d.resourceType = source.resourceType;
			if (source.latest() != null)
				addVersion(d, source.latest());
		}
		return d;
	}

	synchronized void move(Document d, String folder, String name)
	{
		mDocuments.remove(key(d.folder, d.name));
		d.folder = normalize(folder);
		d.name = name;
		d.changed = new Date();
		mDocuments.put(key(d.folder, d.name), d);
	}

	synchronized void delete(Document d)
	{
		mDocuments.remove(key(d.folder, d.name));
	}
}
