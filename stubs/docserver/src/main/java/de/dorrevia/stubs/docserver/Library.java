package de.dorrevia.stubs.docserver;

import de.dorrevia.mtext.api.activation.ActivationPackageType;
import de.dorrevia.mtext.client.impl.activation.ActivationPackageBuilderImpl;
import de.dorrevia.mtext.clientserver.project.RuntimeProjectInformation;
import de.dorrevia.mtext.clientserver.project.RuntimeProjectInformationFactory;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.model.Compression;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceInfoCollection;
import de.dorrevia.mtext.docstore.resource.FolderHashResourceWriter;
import de.dorrevia.mtext.docstore.resource.Resource;
import de.dorrevia.mtext.docstore.storage.FolderHashUpdater;
import de.dorrevia.mtext.format.resource.FileClassResourceProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the document server STAND-IN (see DocServer): the library ("\library\..."), read from the
 * folder named at the start through the project's file resource provider. Its class path search
 * stays on, so the library may name resources that ship on the class path (the fonts of 003_de)
 * as "mtx:/library/de/dorrevia/...". Every resource is version 1 with id 0; its hash is the
 * project's content hash of its bytes. Each folder's ".list" is its folder hash list, made on
 * each read.
 */
class Library
{
	/** One resource read from the library. */
	static class Entry
	{
		final ResourceInfo info;
		final byte[] content;

		Entry(ResourceInfo info, byte[] content)
		{
			this.info = info;
			this.content = content;
		}
	}

	private final FileClassResourceProvider mProvider = new FileClassResourceProvider();
	private final Date mStarted = new Date();

	Library(File folder)
	{
		mProvider.setRootPath(folder.getAbsolutePath());
	}

	IResourceProvider provider()
	{
		return mProvider;
	}

	/** Whether a folder path as the client sends it lies in the library. */
	static boolean contains(String folder)
	{
		String path = DocStore.normalize(folder);
		String library = FolderName.LIB_FOLDER_NAME.getName();
		return path.equalsIgnoreCase(library) || path.regionMatches(true, 0, library + "\\", 0, library.length() + 1);
	}

	/** The resource, or null when the library holds none of that name; ".list" is the folder's hash list. */
	Entry read(String folder, String name) throws Exception
	{
		FolderName folderName = new FolderName(DocStore.normalize(folder));
		DocumentName documentName = new DocumentName(folderName, name);
		if (FolderHashUpdater.FOLDER_HASH_RESOURCE_NAME.equals(name))
			return subfolders(folder, false) == null ? null : folderHashes(folderName, false).get(folderName);
		IResource resource;
		try
		{
			resource = mProvider.loadResource(null, documentName, ResourceType.GENERIC, null, null, null);
		}
		catch (ProviderException e)
		{
			return null;
		}
		byte[] content;
		try (InputStream in = resource.getStream())
		{
			content = in.readAllBytes();
		}
		File file = file(documentName);
		Date changed = file != null ? new Date(file.lastModified()) : mStarted;
		return new Entry(info(folderName, name, ResourceType.fromFilename(name), changed, hash(content)), content);
	}

	/** A resource's info as the client lists it: its project folder and its name relative to it. */
	private static ResourceInfo info(FolderName folder, String name, ResourceType type, Date changed, String hash)
	{
		boolean root = folder.isLibraryRootFolder();
		return new ResourceInfo(0, root ? folder : folder.getProjectFolder(),
				new DocumentName(root ? FolderName.EMPTY : folder.getProjectRelativePath(), name), "", "", type, 1, changed, hash);
	}

	/** A listed resource's name relative to its project folder, as the client reads it from a list. */
	static String relativeName(ResourceInfo info)
	{
		String folder = info.getName().getFolderName().getName();
		return folder.isEmpty() ? info.getName().getName() : folder + "\\" + info.getName().getName();
	}

	private File file(DocumentName name)
	{
		File folder = mProvider.getLocation(name.getFolderName());
		File file = folder == null ? null : new File(folder, name.getName());
		return file != null && file.isFile() ? file : null;
	}

	private static String hash(byte[] content) throws Exception
	{
		return Resource.computeContentHash(new ByteArrayInputStream(content));
	}

	/** The resources of a folder (and its subfolders when asked) of the type asked, with their hashes. */
	List<ResourceInfo> list(String folder, ResourceType type, String prefix, boolean recursive) throws Exception
	{
		List<ResourceInfo> listed = new ArrayList<>();
		mProvider.listResources(new ResourceInfoCollection(listed), new FolderName(DocStore.normalize(folder)), prefix,
				ResourceType.GENERIC, null, recursive, null);
		List<ResourceInfo> result = new ArrayList<>();
		for (ResourceInfo info : listed)
		{
			ResourceType actual = ResourceType.fromFilename(info.getName().getName());
			if (type != null && type != ResourceType.GENERIC && type != actual)
				continue;
			String relative = info.getName().getFolderName().getName();
			Entry entry = read(info.getBase().getName() + (relative.isEmpty() ? "" : "\\" + relative), info.getName().getName());
			if (entry != null)
				result.add(entry.info);
		}
		return result;
	}

	/** What activations wrote to the store's library folder and its subfolders, of the type asked, as listed resources. */
	List<ResourceInfo> activated(DocStore store, String folder, ResourceType type) throws Exception
	{
		List<ResourceInfo> result = new ArrayList<>();
		for (DocStore.Document d : store.listDocuments(folder))
			if (d.latest() != null && (type == null || type == ResourceType.GENERIC || type == ResourceType.fromFilename(d.name)))
				result.add(info(new FolderName(d.folder), d.name, ResourceType.fromFilename(d.name), d.changed,
						hash(new Content(d.latest(), Compression.ZIP).getMainContentBytes())));
		for (String subfolder : store.subfolders(folder))
			result.addAll(activated(store, subfolder, type));
		return result;
	}

	/** The subfolders of a folder, all levels when asked; null when the folder is not in the library. */
	FolderName[] subfolders(String folder, boolean recursive) throws Exception
	{
		FolderName name = new FolderName(DocStore.normalize(folder));
		if (!name.equals(FolderName.LIB_FOLDER_NAME) && mProvider.getLocation(name) == null)
			return null;
		return mProvider.listSubfolders(name, recursive);
	}

	/**
	 * The folder hash lists ("FH1" text of FolderHashResourceWriter) of a folder and, when asked,
	 * of all its subfolders, with each list's hash; a folder's list names its resources and the
	 * hashes of its subfolders' lists.
	 */
	Map<FolderName, Entry> folderHashes(FolderName folder, boolean recursive) throws Exception
	{
		Map<FolderName, Entry> result = new LinkedHashMap<>();
		folderHash(folder, recursive, result);
		return result;
	}

	private Entry folderHash(FolderName folder, boolean recursive, Map<FolderName, Entry> result) throws Exception
	{
		List<ResourceInfo> resources = list(folder.getName(), ResourceType.GENERIC, null, false);
		resources.sort((a, b) -> a.getName().getName().compareToIgnoreCase(b.getName().getName()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		OutputStreamWriter writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		FolderHashResourceWriter hashes = new FolderHashResourceWriter(writer);
		for (ResourceInfo resource : resources)
			hashes.appendResource(resource);
		FolderName[] subfolders = mProvider.listSubfolders(folder, false);
		Arrays.sort(subfolders, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
		for (FolderName subfolder : subfolders)
			hashes.appendFolder(subfolder, folderHash(subfolder, recursive, recursive ? result : new LinkedHashMap<>()).info.getContentHash());
		hashes.flush();
		byte[] content = out.toByteArray();
		Entry entry = new Entry(info(folder, FolderHashUpdater.FOLDER_HASH_RESOURCE_NAME, ResourceType.FOLDER_HASH, mStarted,
				hash(content)), content);
		result.put(folder, entry);
		return entry;
	}

	/** The library's projects: its folders that hold a project configuration (".project.configuration"). */
	List<RuntimeProjectInformation> projects() throws Exception
	{
		List<RuntimeProjectInformation> result = new ArrayList<>();
		for (FolderName folder : mProvider.listSubfolders(FolderName.LIB_FOLDER_NAME, false))
		{
			Entry configuration = read(folder.getName(), ResourceType.PROJECT_CONFIGURATION_EXTENSION);
			if (configuration != null)
				result.add((RuntimeProjectInformation) new RuntimeProjectInformationFactory().read(folder.getLastPathElement(),
						new ByteArrayInputStream(configuration.content)));
		}
		return result;
	}

	/**
	 * A project as one complete activation package, as the client's package builder writes it: its
	 * library folder's files and what activations wrote to the store's folder of that name, the
	 * store's in place of the folder's; null when there is neither.
	 */
	byte[] pack(FolderName project, DocStore store) throws Exception
	{
		File folder = project.isProjectFolder() ? mProvider.getLocation(project) : null;
		String activated = DocStore.normalize(project.getName());
		if (folder == null && (!project.isProjectFolder() || store.getFolder(activated) == null))
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ActivationPackageBuilderImpl builder = new ActivationPackageBuilderImpl(out, project.getProjectName(),
				String.valueOf(TaskHandler.LIBRARY_VERSION), ActivationPackageType.COMPLETE);
		// the builder's own filter, leaving out what the store holds
		FileFilter builderFilter = new ActivationPackageBuilderImpl.DefaultFilter();
		if (folder != null)
			builder.addProject(folder, file -> builderFilter.accept(file) && (file.isDirectory()
					|| store.getDocument(activated + "\\" + folder.toPath().relativize(file.toPath().getParent()).toString()
							.replace(File.separatorChar, '\\'), file.getName()) == null));
		addStored(builder, store, activated, "");
		builder.finishStream();
		return out.toByteArray();
	}

	/** The store's documents in a folder and its subfolders, by their paths relative to the project. */
	private static void addStored(ActivationPackageBuilderImpl builder, DocStore store, String folder, String relative) throws Exception
	{
		for (DocStore.Document d : store.listDocuments(folder))
			if (d.latest() != null)
				builder.addResource(relative, d.name, new ByteArrayInputStream(new Content(d.latest(), Compression.ZIP).getMainContentBytes()));
		for (String subfolder : store.subfolders(folder))
			addStored(builder, store, subfolder, relative + File.separator + subfolder.substring(subfolder.lastIndexOf('\\') + 1));
	}
}
