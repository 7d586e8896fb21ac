/*
 * Builds an activation package as a zip archive in two stages. Resources are added one by one, or
 * by walking a project folder, and are written into a temporary zip file. Meanwhile an
 * UpdatePackageContent collects one update info per entry, holding its zip path, CRC and revision.
 * Finishing writes the final archive, with a \Meta-inf\content.xml descriptor first and then a
 * copy of every temporary entry, into either an in-memory buffer or the caller's stream. Finishing
 * also marks the builder closed, so later calls guarded by checkClosed throw
 * BuilderAlreadyClosedException.
 */
package de.dorrevia.mtext.client.impl.activation;

import de.dorrevia.mtext.api.activation.ActivationPackage;
import de.dorrevia.mtext.api.activation.ActivationPackageBuilder;
import de.dorrevia.mtext.api.activation.ActivationPackageType;
import de.dorrevia.mtext.api.activation.BuilderAlreadyClosedException;
import de.dorrevia.mtext.api.activation.BuilderContentNotAvailableException;
import de.dorrevia.mtext.clientserver.naming.ActivationPackageUtils;
import de.dorrevia.mtext.clientserver.updates.DocumentUpdateInfo;
import de.dorrevia.mtext.clientserver.updates.PackageInfo;
import de.dorrevia.mtext.clientserver.updates.PackageType;
import de.dorrevia.mtext.clientserver.updates.ProjectPackageDependencies;
import de.dorrevia.mtext.clientserver.updates.RemoveDocumentUpdateInfo;
import de.dorrevia.mtext.clientserver.updates.UpdateInfo;
import de.dorrevia.mtext.clientserver.updates.UpdatePackageContent;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.format.util.ResourceInfoLoader;
import de.dorrevia.mtext.resource.Crc32OutputStream;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ActivationPackageBuilderImpl implements ActivationPackageBuilder {

	/**
	 * These are the resource types whose bytes addResource buffers in memory, so that a second
	 * copy can be parsed for resource info. Other types are streamed straight into the zip.
	 */
	protected final static HashSet<ResourceType> NEED_CONTENT = new HashSet<ResourceType>();
	
	static {
		NEED_CONTENT.add(ResourceType.DOCUMENT);
		NEED_CONTENT.add(ResourceType.MODEL);
		NEED_CONTENT.add(ResourceType.DOCUMENT_DATA_BINDING);
		NEED_CONTENT.add(ResourceType.TONIC_TEMPLATE);
		NEED_CONTENT.add(ResourceType.TONIC_MODEL);
		NEED_CONTENT.add(ResourceType.TONIC_TESTCASE);
	}
	
	protected final ProjectPackageDependencies mDependencies;
	/**
	 * The package descriptor: the PackageInfo plus one UpdateInfo per entry, written as
	 * content.xml by finish.
	 */
	protected final UpdatePackageContent mContent = new UpdatePackageContent();
	/**
	 * Set by finish only when no custom stream was given; it holds the complete archive handed to
	 * StreamActivationPackageImpl.
	 */
	protected ByteArrayInputOutputStream mResult;
	/**
	 * Points to the temporary zip created by checkInitialized until finish, and afterwards to the
	 * final archive stream.
	 */
	private ZipOutputStream mZip;
	private boolean mClosed;
	/**
	 * Null for the in-memory constructor. When set, finish writes the archive here, and closing
	 * the ZipOutputStream closes this stream as well.
	 */
	private final OutputStream mCustomStream;
	/**
	 * Deleted by finish once its entries are copied, and also marked deleteOnExit.
	 */
	private File mTempFile;

	public UpdatePackageContent getContent() {
		return mContent;
	}

	public ActivationPackageBuilderImpl(String name, String version, ActivationPackageType packageType) {
		mDependencies = new ProjectPackageDependencies();
		// Only ActivationPackageType.COMPLETE maps to a complete package; any other value, null
		// included, gives a delta package.
		PackageInfo info = new PackageInfo(name, version, ActivationPackageType.COMPLETE.equals(packageType) ? PackageType.COMPLETE : PackageType.DELTA);
		mContent.setPackageInfo(info);
		mCustomStream = null;
	}
	
	/**
	 * Not guarded by checkClosed; once finish has run, the change no longer reaches the written
	 * descriptor.
	 */
	public void setPackageVersion(String version) {
		mContent.getPackageInfo().setVersionLabel(version);
	}

	public void setPackageDescription(String description) {
		mContent.getPackageInfo().setDescription(description);
	}
	
	public ActivationPackageBuilderImpl(OutputStream result, String name, String version, ActivationPackageType packageType) {
		mDependencies = new ProjectPackageDependencies();
		PackageInfo info = new PackageInfo(name, version, ActivationPackageType.COMPLETE.equals(packageType) ? PackageType.COMPLETE : PackageType.DELTA);
		mContent.setPackageInfo(info);
		mCustomStream = result;
	}
	
	@Override
	public void addDependency(String project, String version) {
		checkClosed();
		mDependencies.addDependency(project, version);
	}
	
	@Override
	public void setRemoveOlderVersions(boolean value) throws IllegalArgumentException {
		checkClosed();
		// Only a complete package may set auto-cleanup to true; false is accepted for any type.
		if (value && !PackageType.COMPLETE.equals(mContent.getPackageInfo().getType())) {
			throw new IllegalArgumentException(
					"The \"Remove older version\" flag can only be set to true if the package type is complete package."
					);
		}
		mContent.getPackageInfo().setAutoCleanup(value);
	}

	@Override
	public void setContainsUncommittedResources(boolean value) {
		checkClosed();
		mContent.getPackageInfo().setContainsUncommitted(value);
	}

	
	@Override
	public void addResource(String relativePath, String resourceName, InputStream data) throws IOException {
		checkClosed();
		checkInitialized();
		
		/* Inspect resource type */
		ResourceType resourceType = ResourceType.fromFilename(resourceName);
		// The path is made to start with the separator, so "forms" becomes "/forms" on Unix and
		// joins the project name as "Proj/forms".
		if (!relativePath.startsWith(File.separator)) {
			relativePath = File.separator + relativePath;
		}

		/* Build zip entry path relative to zip file using ActivationPackageUtils */
		String path = ActivationPackageUtils.buildZipLibName(getProjectName() + relativePath, resourceName);
		
		long crcValue = 0;
		InputStream copy = null;
		// Buffers the whole resource and closes the caller's stream. data and copy then read the
		// same bytes independently, one for the zip entry and one for addResourceInfo.
		if (NEED_CONTENT.contains(resourceType)) {
			ByteArrayInputOutputStream baios = new ByteArrayInputOutputStream();
			try {
				baios.readFrom(data);
			} finally {
				data.close();
			}
			data = baios.toInputStream(true);
			copy = baios.toInputStream(true);
		}
		
		/* Create new entry in the zip file */
		ZipEntry entry = new ZipEntry(path);
		// The entry stays open after writing; the next putNextEntry or finish closes it.
		mZip.putNextEntry(entry);

		/* Write data to the entry using a Crc32OutputStream as wrapping */
		try {
			Crc32OutputStream crc = new Crc32OutputStream(mZip);
			byte[] buffer = new byte[32768];
			int cnt;
			while ((cnt = data.read(buffer)) > 0) {
				crc.write(buffer, 0, cnt);
			}
			// The CRC of exactly the bytes written to this entry is recorded in the update info.
			crcValue = crc.getCrc();
		} finally {
			// The stream passed in, or its buffered replacement, is closed on every path,
			// including after a failed write.
			data.close();
		}
		
		// Every added resource gets revision "0". copy is null for types outside NEED_CONTENT, so
		// no resource info is parsed for them.
		addResourceInfo(getProjectName(), relativePath, resourceName, path, mContent, crcValue, "0",
				false, copy);
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.api.activation.ActivationPackageBuilder#addResourceRemoval(java.lang.String, java.lang.String)
	 */
	@Override
	public void addResourceRemoval(String relativePath, String resourceName)
			throws IOException , BuilderAlreadyClosedException {
		checkClosed();
		checkInitialized();
		
		if (!relativePath.startsWith(File.separator)) {
			relativePath = File.separator + relativePath;
		}

		/* Build zip entry path relative to zip file using ActivationPackageUtils */
		String path = ActivationPackageUtils.buildZipRemoveLibName(getProjectName() + relativePath, resourceName);
		
		long crcValue = 0;
		
		/* Create new entry in the zip file */
		ZipEntry entry = new ZipEntry(path);
		mZip.putNextEntry(entry);

		/* Write data to the entry using a Crc32OutputStream as wrapping */
		Crc32OutputStream crc = new Crc32OutputStream(mZip);
		// A removal entry holds the two bytes 0xFF 0xFF, and its CRC is computed the same way as
		// for a real resource.
		byte[] buffer = new byte[] { (byte) 255, (byte) 255 };
		crc.write(buffer, 0, 2);
		crcValue = crc.getCrc();
		
		addResourceInfo(getProjectName(), relativePath, resourceName, path, mContent, crcValue, "0",
				true, null);
	}

	protected String getProjectName() {
		return mContent.getPackageInfo().getName();
	}
	
	/**
	 * Accepts every file that is not hidden by its attribute, and every folder except those in
	 * IGNORED_FOLDERS; hidden folders pass unless they are listed. A leading dot is no hidden
	 * attribute, though File.isHidden() counts it on Unix: dot files such as
	 * ".project.configuration" pass.
	 */
	public static class DefaultFilter implements FileFilter {
		
		/* (non-Javadoc)
		 * @see java.io.FileFilter#accept(java.io.File)
		 */
		@Override
		public boolean accept(File pathname) {
			if (pathname.isDirectory()) {
				return !IGNORED_FOLDERS.contains(pathname.getName());
			}
			if (pathname.isHidden() && !pathname.getName().startsWith(".")) {
				return false;
			}
			return true;
		}
		
	}

	/**
	 * Accepts only plain files by default, or only directories after setDirectory(true), so one
	 * folder level can be listed in two passes.
	 */
	private static class FFilter implements FileFilter {
		private boolean mDirectory;

		public FFilter() {
			this(false);
		}
		
		public FFilter(boolean directory) {
			mDirectory = directory;
		}
		
		/* (non-Javadoc)
		 * @see java.io.FileFilter#accept(java.io.File)
		 */
		@Override
		public boolean accept(File pathname) {
			if (pathname.isDirectory() == isDirectory()) {
				return true;
			}
			return false;
		}
		
		public boolean isDirectory() {
			return mDirectory;
		}
		
		public void setDirectory(boolean directory) {
			mDirectory = directory;
		}
		
	}
	
	private void addFolderResources(File root, String folder, FileFilter filter) throws IOException {
		FFilter ff = new FFilter();
		// listFiles returns null when root is not a listable directory, and that case is reported
		// as an IOException.
		File[] files = root.listFiles(ff);
		if (files == null) {
			throw new IOException("Cannot list files in " + root.getAbsolutePath());
		}
		for (File file : files) {
			if (filter != null && !filter.accept(file)) {
				continue;
			}
			
			// addResource closes each FileInputStream, so none is closed here. Files directly in
			// the root get folder "", which addResource turns into the separator alone.
			addResource(folder, file.getName(), new FileInputStream(file));
		}

		// Subfolders are visited after all files of this folder, with paths growing as "" then
		// "/sub" then "/sub/deeper" on Unix.
		ff.setDirectory(true);
		File[] dirs = root.listFiles(ff);
		for (File dir : dirs) {
			// The caller's filter applies to folders too, so a rejected folder drops its whole
			// subtree.
			if (filter != null && !filter.accept(dir)) {
				continue;
			}
			
			addFolderResources(dir, folder + File.separator + dir.getName(), filter);
		}
	}
	
	@Override
	public void addProject(File projectFolder)
			throws IOException {
		checkClosed();
		// DefaultFilter skips the folders in IGNORED_FOLDERS and the files hidden by attribute.
		addProject(projectFolder, new DefaultFilter());
	}

	@Override
	public void addProject(File projectFolder, FileFilter filter)
			throws IOException {
		checkClosed();
		// The project folder's own name never appears in an entry path; every path is built from
		// the package name instead.
		addFolderResources(projectFolder, "", filter);
	}

	/**
	 * Never returns null: a removal gets a RemoveDocumentUpdateInfo and anything else a
	 * DocumentUpdateInfo, both typed from the resource name.
	 */
	private UpdateInfo createUpdateInfo(ResourceType resourceType, boolean isRemoving) {
		UpdateInfo result = null;
		
		Object info;;
		if (isRemoving) {
			info = new RemoveDocumentUpdateInfo(resourceType);
		} else {
			info = new DocumentUpdateInfo(resourceType);
		}
		return (UpdateInfo) info;
	}
	
	protected void addResourceInfo(String project, String relativePath, String resourceName, String zipLocation,
			UpdatePackageContent packageInfo, long crc, String revision, boolean isRemoving, InputStream data) {
		ResourceType resourceType = ResourceType.fromFilename(resourceName);
		
		UpdateInfo info = createUpdateInfo(resourceType, isRemoving);
		
		// Info is parsed only for added resources with buffered content. A read failure is
		// reported through Debug, and the entry is still recorded.
		if (!isRemoving && data != null) {
			try {
				ResourceInfoLoader.readResourceInfo(data, resourceType, info, true);
			} catch (IOException e) {
				Debug.reportException(String.format(
						"Reading info for resource '\\\\%s%s%s' failed.", project, relativePath, resourceName), e);
			}
		}
		if (info != null) {
			info.setZipLocation(zipLocation);
			info.setCrc(crc);
			info.setRevision(revision);
		}

		packageInfo.add(info);
	}

	protected void checkClosed() {
		if (mClosed) {
			throw new BuilderAlreadyClosedException(
					"The activation package builder has already been closed and the package produced."
					);
		}
	}
	
	/**
	 * Creates the temporary zip on first use, so even a builder with no resources has an empty
	 * archive to finish.
	 */
	protected void checkInitialized() throws IOException {
		if (mZip == null) {
			mTempFile = File.createTempFile("activation", "mtxp");
			mTempFile.deleteOnExit();
			mZip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(mTempFile)));
		}
	}

	@Override
	public void finishStream() throws IOException {
		checkClosed();
		checkInitialized();
		finish();
	}

	@Override
	public ActivationPackage finishActivationPackage(Date activationDate) throws IOException {
		checkClosed();
		checkInitialized();
		
		// This refusal comes before finish, so the builder stays open and finishStream can still
		// be called.
		if (mCustomStream != null) {
			throw new BuilderContentNotAvailableException(
					"Cannot create an ActivationPackage instance. The builder was created with a custom target output stream.");
		}
		finish();
		
		PackageInfo info = mContent.getPackageInfo();
		// A complete package stays COMPLETE; a delta package becomes UPDATE.
		ActivationPackageType packageType = PackageType.COMPLETE.equals(info.getType()) ? 
				ActivationPackageType.COMPLETE : 
				ActivationPackageType.UPDATE;
		
		ActivationPackage result = new StreamActivationPackageImpl(activationDate, 
				packageType, 
				mDependencies, 
				info.getName(), 
				info.getVersionLabel(), 
				mResult);
		
		return result;
	}

	protected void finish() throws IOException {
		// Marked closed first, so a failure further down still leaves the builder closed.
		mClosed = true;
		mZip.finish();
		mZip.close();

		// A length whose int cast turns negative is clamped to 0. For example, a 100000-byte temp
		// file gives the argument 100000 + 16384 = 116384.
		int size = Math.max(0, (int) mTempFile.length());

		if (mCustomStream == null) {
			// close is a no-op so that closing mZip at the end leaves the buffer readable for the
			// returned package.
			mResult = new ByteArrayInputOutputStream(size + 16*1024) {
				@Override
				public void close() throws IOException {
					// Do not close !!!
				}
			};
			mZip = new ZipOutputStream(mResult);
		} else {
			mZip = new ZipOutputStream(mCustomStream);
		}
		
		// The descriptor is the first entry of the final archive, written before any resource.
		ZipEntry entry = new ZipEntry("\\Meta-inf\\content.xml");
		mZip.putNextEntry(entry);
		PackageInfo info = mContent.getPackageInfo();
		// The depends string is set only when at least one dependency was added.
		if (!mDependencies.isEmpty()) {
			info.setDepends(mDependencies.getDependencyString());
		}
		info.setCreateDate(new Date());
		mContent.writeXML(mZip);
		mZip.closeEntry();
		
		/* Copy the resources from the temporary zip file behind the content descriptor */
		try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(mTempFile)))) {
			byte[] buff = new byte[8192];
			ZipEntry next;
			while ((next = zin.getNextEntry()) != null) {
				// Reuses each entry read from the temporary zip, so names and order match the
				// order in which resources were added.
				mZip.putNextEntry(next);
				int len;
				
				// read returns -1 at the end of the current entry, not at the end of the whole
				// archive.
				while ((len = zin.read(buff)) > -1) {
					mZip.write(buff, 0, len);
				}
				mZip.closeEntry();
			}
		}
		mTempFile.delete();
		mZip.finish();
		mZip.close();
	}

	/**
	 * Holds folder names, not paths, which DefaultFilter skips at every depth. The set is public
	 * and mutable, so any addition affects every later walk.
	 */
	public final static HashSet<String> IGNORED_FOLDERS = new HashSet<String>();

	static {
		IGNORED_FOLDERS.add(".settings");
		IGNORED_FOLDERS.add(".svn");
	}
	
}
