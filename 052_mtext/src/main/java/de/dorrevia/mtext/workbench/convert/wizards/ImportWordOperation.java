/*
 * Converts a list of local files into workspace documents. Each file is read with XWPFReader and
 * saved either as an .mtx text file, with its /images/ and /models/ entries written as separate
 * project files, or as a single .mtxz package. execute walks the files in order: it works out and
 * creates the destination folder, then calls importFile, which serializes the document and writes
 * it through writeFile. writeFile asks queryOverwrite before replacing an existing file, and the
 * user's ALL or NO_ALL answer is kept in mOverwriteState for every later file. Per-file failures
 * are gathered in mFailures and read back through getStatus once execute has finished.
 */
package de.dorrevia.mtext.workbench.convert.wizards;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.convert.xwpf.XWPFReader;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.MTextDocumentWriter6Configuration;
import de.dorrevia.mtext.editor.model.MTextRawDocumentWriter;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.convert.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.dialogs.IOverwriteQuery;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;

public class ImportWordOperation extends WorkspaceModifyOperation
{
	private final List<File>        mResources;
	/**
	 * Root of the selected files; getDestinationFolder mirrors each file's path below this folder
	 * inside the destination.
	 */
	private final File          mImportFolder;

	private IOverwriteQuery     mOverwriteCallback;
	private final IPath         mDestination;

	/**
	 * Starts at all when overwriteAll is set and otherwise at ask; queryOverwrite can switch it
	 * for the rest of the run.
	 */
	private OverwriteState      mOverwriteState;

	/**
	 * Failures are collected here and the loop goes on to the next file; only Errors and
	 * RuntimeExceptions stop the run.
	 */
	private final List<IStatus> mFailures = new ArrayList<IStatus>();

	private final boolean       mCreateDirectoryStructure;
	private final boolean       mEmbedResources;

	private enum OverwriteState
	{
		ask, none, all;
	}

	public ImportWordOperation(IPath destination, List<File> resources,
			File importFolder, boolean embedResources,
			boolean createDirectoryStructure, IOverwriteQuery overwriteCallback,
			boolean overwriteAll)
	{
		mDestination = destination;
		mEmbedResources = embedResources;
		mResources = resources;
		mCreateDirectoryStructure = createDirectoryStructure;
		mImportFolder = importFolder;
		mOverwriteCallback = overwriteCallback;
		mOverwriteState = overwriteAll ? OverwriteState.all : OverwriteState.ask;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.actions.WorkspaceModifyOperation#execute(org.eclipse.core
	 * .runtime.IProgressMonitor)
	 */
	@Override
	protected void execute(IProgressMonitor monitor)
			throws CoreException, InvocationTargetException, InterruptedException
	{
		// One unit for setup plus two per file, one after reading and one after serializing; 3
		// files give 7 units.
		monitor.beginTask(
				Messages.getString("ImportWordOperation_ImportingStatus"), 1
						+ mResources.size() * 2);
		DocumentUserInformationProvider user = CommonPlugin.getInstance()
				.getDocumentUserInformationProvider();
		UI ui = UI.getInstance();
		final IWorkspace workspace = IDEWorkbenchPlugin.getPluginWorkspace();
		// The destination must already exist as a container, because its project name is read on
		// the next line.
		final IContainer rootFolder = (IContainer) workspace.getRoot()
				.findMember(mDestination);
		final FolderName project = FolderName
				.fromProjectName(rootFolder.getProject().getName(), true);

		FontData defaultFont = ui.getFontManager().getFont(ui.getDefaultFont());
		XWPFReader reader = new XWPFReader(user,
				defaultFont,
				ui.getGlobalSettings(), "UTF-8", ui.getFontNameAliases(),
				mEmbedResources);
		// Remembers the last folder created, so createFromRoot only runs when consecutive files go
		// to different folders.
		IContainer lastDestination = null;
		monitor.worked(1);
		for (int i = 0; i < mResources.size(); i++)
		{
			File file = mResources.get(i);
			monitor.subTask(file.getAbsolutePath());
			IContainer destinationFolder = mCreateDirectoryStructure
					? getDestinationFolder(rootFolder, file)
					: rootFolder;
			if (!destinationFolder.equals(lastDestination))
			{
				createFromRoot(destinationFolder.getFullPath());
				lastDestination = destinationFolder;
			}
			try
			{
				importFile(file, reader, project, destinationFolder, monitor);
			}
			catch (Error e)
			{
				CommonPlugin.logError(getClass(),
						"Runtime error occured when importing " + file, e);
				throw e;
			}
			catch (RuntimeException e)
			{
				CommonPlugin.logError(getClass(),
						"Runtime exception occured when importing " + file, e);
				throw e;
			}
		}
	}

	/**
	 * The first path segment is taken as the project and each later segment as a folder, created
	 * when missing; returns the innermost container.
	 */
	private IContainer createFromRoot(IPath path) throws CoreException
	{
		int segmentCount = path.segmentCount();
		IWorkspace workspace = IDEWorkbenchPlugin.getPluginWorkspace();
		IContainer container = workspace.getRoot()
				.getProject(path.segment(0));
		for (int i = 1; i < segmentCount; i++)
		{
			container = container
					.getFolder(new org.eclipse.core.runtime.Path(path.segment(i)));
			if (!container.exists())
				// TODO Use own monitor here?
				((IFolder) container).create(false, true, null);
		}
		return container;
	}

	private IContainer getDestinationFolder(final IContainer rootFolder,
			final File file)
	{
		// Collects parent names up to mImportFolder, outermost first; with import folder /in and
		// file /in/a/b/x.docx the list is [a, b], giving rootFolder/a/b. Returns a handle that may
		// not exist yet.
		File path = file.getParentFile();
		ArrayList<String> create = new ArrayList<String>();
		while (!path.equals(mImportFolder))
		{
			create.add(0, path.getName());
			path = path.getParentFile();
		}
		IContainer folder = rootFolder;
		for (int i = 0; i < create.size(); i++)
		{
			folder = folder
					.getFolder(new org.eclipse.core.runtime.Path(create.get(i)));
		}
		return folder;
	}

	/**
	 * Cuts at the last dot, so "report.v2.docx" becomes "report.v2"; a name without a dot is
	 * returned unchanged.
	 */
	private String removeFileExtension(String fileName)
	{
		// strips the file extension from filenames
		int idx = fileName.lastIndexOf('.');
		if (idx > -1)
			return fileName.substring(0, idx);
		return fileName;
	}

	/**
	 * Returns false after recording an error through addError, and otherwise returns the result of
	 * writing the main output file.
	 */
	boolean importFile(File file, XWPFReader reader, final FolderName project,
			IContainer destinationFolder, IProgressMonitor monitor)
	{

		Document document;
		UI ui = UI.getInstance();
		try
		{
			// The third argument is empty when embedding; otherwise it is the base name plus "_",
			// e.g. "report_" for report.docx.
			document = reader.read(project,
					new DocumentName(project, file.getName()),
					mEmbedResources ? ""
							: removeFileExtension(file.getName()) + "_",
					new FileInputStream(file));
		}
		catch (FileNotFoundException e)
		{
			addError(Messages.formatString("ImportWordOperation_FileNotFound",
					file,
					e.getLocalizedMessage()),
					e);
			return false;
		}
		catch (IOException e)
		{
			addError(Messages.formatString("ImportWordOperation_ImportError",
					file,
					e.getLocalizedMessage()),
					e);
			return false;
		}
		monitor.worked(1);
		IFile destFile;
		MTextDocumentWriter6Configuration writerConfiguration = new MTextDocumentWriter6Configuration(
				"UTF-8", ui.getGlobalSettings(), Constants.getSystemLineSeparator());
		MTextRawDocumentWriter writer = ui.createRawWriter(writerConfiguration);

		ByteArrayInputOutputStream data = new ByteArrayInputOutputStream();
		try
		{
			// Without embedding, the text goes to <base>.mtx. Each embedded entry under /images/
			// or /models/ becomes its own file at that path relative to the project root, not the
			// destination folder, and other entries are skipped.
			if (!mEmbedResources)
			{
				destFile = destinationFolder.getFile(
						new org.eclipse.core.runtime.Path(
								removeFileExtension(file.getName()) + ".mtx"));
				writer.saveDocument(document, CharsetHelper.newOutputStreamWriter(data, "UTF-8"));
				EmbeddedObjects objs = document.getEmbeddedObjects();
				for (Iterator<String> it = objs.getEntryNames(); it.hasNext();)
				{
					String entry = it.next();
					if (entry.startsWith("/images/") || entry.startsWith("/models/"))
					{
						IFile resourceFile = destinationFolder.getProject().getFile(entry);
						// Missing parent folders are created first; if that fails, the method
						// returns before the .mtx file is written.
						if (!resourceFile.getParent().exists())
						{
							try
							{
								createFromRoot(resourceFile.getParent().getFullPath());
							}
							catch (CoreException e)
							{
								addError(Messages.formatString("ImportWordOperation_CreateFolderError",
										resourceFile, e.getLocalizedMessage()), e);
								return false;
							}
						}
						// Resource files pass through writeFile too, so the overwrite prompt and
						// state apply to each of them.
						writeFile(resourceFile, objs.getEntryStream(entry));
					}
				}
			}
			else
			{
				// With embedding, the serialized text and the embedded objects are packed into one
				// Content, and its saved bytes become the .mtxz file.
				destFile = destinationFolder.getFile(
						new org.eclipse.core.runtime.Path(
								removeFileExtension(file.getName()) + ".mtxz"));
				writer.saveDocument(document, CharsetHelper.newOutputStreamWriter(data, "UTF-8"));
				// store mtxz
				Content content = new Content(data.toByteArray());
				document.getEmbeddedObjects().saveToContent(content);
				// The buffer is replaced so that the final writeFile receives the packaged bytes
				// rather than the plain text.
				data = new ByteArrayInputOutputStream();
				try
				{
					content.saveContent(data);
				}
				catch (Content.ContentCompressionException e)
				{
					// A compression failure is rethrown as the exception returned by unwind().
					throw e.unwind();
				}
			}
			monitor.worked(1);
		}
		catch (IOException e)
		{
			addError(Messages.formatString("ImportWordOperation_InternalImportError",
					file,
					e.getLocalizedMessage()),
					e);
			return false;
		}
		return writeFile(destFile, data.toInputStream());
	}

	/**
	 * Returns false for none and true for all. For ask, it prompts with the relative path: NO and
	 * NO_ALL return false, with NO_ALL also switching the state to none; ALL switches it to all;
	 * any other answer returns true. CANCEL throws OperationCanceledException, which is not caught
	 * here or in writeFile and so ends execute.
	 */
	boolean queryOverwrite(IPath resourcePath) throws OperationCanceledException
	{
		switch (mOverwriteState)
		{
			case none:
				return false;
			case all:
				return true;
			default:
				String overwriteAnswer = mOverwriteCallback
						.queryOverwrite(resourcePath.makeRelative().toString());
				if (overwriteAnswer.equals(IOverwriteQuery.CANCEL))
					throw new OperationCanceledException(""); //$NON-NLS-1$
				if (overwriteAnswer.equals(IOverwriteQuery.NO))
					return false;
				if (overwriteAnswer.equals(IOverwriteQuery.NO_ALL))
				{
					mOverwriteState = OverwriteState.none;
					return false;
				}
				if (overwriteAnswer.equals(IOverwriteQuery.ALL))
				{
					mOverwriteState = OverwriteState.all;
				}
				return true;
		}
	}

	/**
	 * Creates a missing file with force set; an existing file is replaced only if queryOverwrite
	 * agrees. Declining still returns true, and only a CoreException returns false after being
	 * recorded.
	 */
	private boolean writeFile(IFile destFile, InputStream data)
	{
		try
		{
			if (!destFile.exists())
			{
				destFile.create(data, true, new NullProgressMonitor());
			}
			else
			{
				if (queryOverwrite(destFile.getFullPath()))
				{
					destFile.setContents(data, true, true, new NullProgressMonitor());
				}
			}
			return true;
		}
		catch (CoreException e)
		{
			addError(Messages.formatString("ImportWordOperation_FileWriteError", destFile,
					e.getLocalizedMessage()), e);
			return false;
		}

	}

	/**
	 * Logs the exception's own message and queues an ERROR status carrying the user-facing message
	 * for getStatus.
	 */
	void addError(String message, Throwable e)
	{
		CommonPlugin.logError(getClass(), e.getMessage(), e);
		Status s = new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.convert", message, e);
		mFailures.add(s);
	}

	/**
	 * Meant to be read after execute: OK when nothing failed, otherwise an ERROR MultiStatus
	 * holding every recorded failure.
	 */
	public IStatus getStatus()
	{
		if (mFailures.size() == 0)
			return org.eclipse.core.runtime.Status.OK_STATUS;
		IStatus[] errors = mFailures.toArray(
				new IStatus[mFailures.size()]);
		return new MultiStatus("de.dorrevia.mtext.workbench.convert", IStatus.ERROR, errors,
				Messages.getString("ImportWordOperation_ErrorStatus"), null);
	}

}
