package de.dorrevia.editor.xml.mtext.wizards;

import de.dorrevia.editor.xml.mtext.Messages;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.text.MessageFormat;
import java.util.ArrayList;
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
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Operation for importing fonts from the file system to a workspace resource.
 * 
 */
public class ImportFontsOperation extends WorkspaceModifyOperation {
 
	/**
	 * The destination path of the resource.
	 */
	private final IPath mDestination;
 
	/**
	 * The resources that will be imported.
	 */
	private final List<File> mResources;
 
	/**
	 * The list of failures. Maybe empty.
	 */
	private final List<IStatus> mFailures = new ArrayList<>();
 
	/**
	 * If set to <code>true</code> the directory structure will be created.
	 * Otherwise the resources will be directly put into the destination path.
	 */
	private final boolean mCreateDirectoryStructure;
 
	/**
	 * The import base folder.
	 */
	private final File mImportFolder;
 
	/**
	 * Overwrite callback if resource already exists.
	 */
	private IOverwriteQuery mOverwriteCallback;
 
	/**
	 * The state whether to ask or always overwrite or never overwrite.
	 */
	private OverwriteState mOverwriteState;
	
	/**
	 * the font set
	 */
	private Element mFontSetElement;
	
	/**
	 * the font base
	 */
	private String mFontBaseURL;
 
 
	/**
	 * Constructor for an instance of operation class the will import the
	 * specified resources.
	 */
	public ImportFontsOperation(IPath destination, List<File> resources, 
			File importFolder, boolean createDirectoryStructure, IOverwriteQuery overwriteCallback, boolean overwriteAll, Element fontSetElement) {
		super();
		mDestination = destination;
		mResources = resources;
		mCreateDirectoryStructure = createDirectoryStructure;
		mImportFolder = importFolder;
 
		mOverwriteCallback = overwriteCallback;
		// With overwriteAll every existing file is replaced silently; otherwise each one is put to
		// the callback.
		mOverwriteState = overwriteAll? OverwriteState.all : OverwriteState.ask;
		mFontSetElement = fontSetElement;
		
		if (mFontSetElement != null) {
			// get font base
			Element fontBaseElement = DOMUtils.getChildElement(mFontSetElement, "font-base");
			// The font-base text is later compared verbatim with the mtx:/ URL of each destination
			// folder.
			mFontBaseURL = DOMUtils.getNodeValue(fontBaseElement);
		}
	}
 
 
	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.ui.actions.WorkspaceModifyOperation#execute(org.eclipse. core.runtime.IProgressMonitor)
	 */
	protected void execute(IProgressMonitor monitor) throws CoreException, InvocationTargetException, InterruptedException {
 
		try {
			// Total work is one unit for creating the destination plus one per file.
			monitor.beginTask(Messages.getString("ImportFontsOperation_ImportingStatus"), 1+mResources.size());
 
			IContainer rootFolder = createFromRoot(mDestination);
			IContainer lastDestination = null;
			monitor.worked(1);
 
			for (int i = 0; i < mResources.size(); i++) {
				File file = mResources.get(i);
				monitor.subTask(file.getAbsolutePath());
 
				IContainer destinationFolder = mCreateDirectoryStructure? 
						getDestinationFolder(rootFolder, file): rootFolder;
				
				// Folder creation is skipped while consecutive files share a destination, because
				// getDestinationFolder only returns handles that may not exist yet.
				if (!destinationFolder.equals(lastDestination)) {
					IPath destinationFolderFullPath = destinationFolder.getFullPath();
					createFromRoot(destinationFolderFullPath);
					lastDestination = destinationFolder;
				}
 
				// importFile returns true unless reading or writing fails, so the entry is written
				// whether or not existing content was replaced.
				boolean importFile = importFile(file, destinationFolder, monitor);
				
				if (importFile) {
					// write entry in xml configuration
					writeConfiguration(file, destinationFolder);
				}
 
				monitor.worked(1);
			}
		} finally {
			monitor.done();
		}
	}
	
	private void writeConfiguration(File file, IContainer destinationFolder) {
		
		String fontFilename = file.getName();
		String fontName     = FileUtils.extractFilenameWithoutExt(fontFilename);
		
		// embed URL, relative to the font base if the font lies directly in it
		String embedURL;
		{
			IPath destinationFolderPath = destinationFolder.getFullPath();
			// The prefix is mtx:/ followed by the folder's full workspace path as IPath prints it.
			// Only an exact match with the font base gives a bare file name.
			String embedURLBase = "mtx:/" + destinationFolderPath;
			if (embedURLBase.equals(mFontBaseURL)) {
				embedURL = fontFilename;
			}
			else {
				embedURL = embedURLBase + "/" + fontFilename;
			}
		}

		// check if font is already available
		String xpathFont = MessageFormat.format("./font[@embed-url=''{0}'']", embedURL);
		Node fontElement = DOMUtils.evaluateXPathAsNode(xpathFont, mFontSetElement);
		if (fontElement == null) {

			// Files that are neither TrueType nor PCL are copied, but they get no configuration
			// entry.
			if (isTrueTypeFont(fontFilename)) {
				// bold and italic are always false, so every triplet is written as normal weight
				// and style.
				boolean bold = false;
				boolean italic = false;
	
				Element elementFont = DOMUtils.createElementWithoutAppend(mFontSetElement, "font", "http://www.dorrevia.de/mtext/ext/renderer/font/ttf");
				elementFont.setAttribute("embed-url",embedURL);
				Element elementTriplet = DOMUtils.createElementWithoutAppend(elementFont, "font-triplet") ;			
				elementTriplet.setAttribute("name", fontName);
	
				String weight = bold?"bold":"normal";
				String style  = italic?"italic":"normal";
				elementTriplet.setAttribute("weight", weight);
				elementTriplet.setAttribute("style", style);
	
				elementFont.appendChild(elementTriplet);
				mFontSetElement.appendChild(elementFont);
			}
			else if (isPCLFont(fontFilename)) {
				boolean bold = false;
				boolean italic = false;
	
				Element elementFont = DOMUtils.createElementWithoutAppend(mFontSetElement, "font", "http://www.dorrevia.de/mtext/ext/renderer/font/pcl-printer");
				Element elementPclFont = DOMUtils.createElementWithoutAppend(elementFont, "pcl-font") ;			
				// PCL entries reference the file through metrics-url instead of embed-url.
				elementPclFont.setAttribute("metrics-url",embedURL);
				elementPclFont.setAttribute("type", "printer");
				elementFont.appendChild(elementPclFont);
	
				Element elementTriplet = DOMUtils.createElementWithoutAppend(elementFont, "font-triplet") ;
				elementFont.appendChild(elementTriplet);
				elementTriplet.setAttribute("name", fontName);
	
				String weight = bold?"bold":"normal";
				String style  = italic?"italic":"normal";
				elementTriplet.setAttribute("weight", weight);
				elementTriplet.setAttribute("style", style);
	
				mFontSetElement.appendChild(elementFont);
			}
		}
	}


	/**
	 * Create the folder resource and all parent folders if necessary.
	 *
	 * @param path
	 *            The full path of the resource.
	 */
	private IContainer createFromRoot(IPath path) throws CoreException {

		int segmentCount = path.segmentCount();
		
		IWorkspace workspace = IDEWorkbenchPlugin.getPluginWorkspace();
		// Segment 0 names the project, which is not created here. Folders are created top-down for
		// the remaining segments, e.g. /proj/fonts/ttf yields project proj and folders fonts and
		// ttf. A one-segment path returns the project itself.
		IContainer base = workspace.getRoot().getProject(path.segment(0));
		
		for (int i = 1; i < segmentCount; i++) {
			IFolder folder = base.getFolder(new Path(path.segment(i)));

			base = folder;
			
			if (!folder.exists()) {
				folder.create(false, true, null);
			}
		}
		
		return base;
	}
 
	/**
	 * Finds the import resource in the source folder and returns a target
	 * folder in the target folder.
	 *
	 * @param file
	 *            The file that will be imported.
	 * @return The destination folder for the file.
	 */
	private IContainer getDestinationFolder(IContainer rootFolder, File file) {
		File path = file.getParentFile();
		List<String> create = new ArrayList<>();

		// Collects folder names from the file's parent up to mImportFolder, outermost first:
		// import folder /src and file /src/a/b/x.ttf give [a, b]. The file must lie below
		// mImportFolder by File.equals, or the walk reaches a null parent and fails.
		while (!path.equals(mImportFolder)) {
			create.add(0, path.getName());
			path = path.getParentFile();
		}
		
		for (int i = 0; i<create.size(); i++) {
			// These are handles only; execute creates the folders before the file is written.
			rootFolder = rootFolder.getFolder(new Path(create.get(i)));
		}

		return rootFolder;
	}
	
	private boolean importFile(File file, IContainer destinationFolder, IProgressMonitor monitor) {
 
		String filename = file.getName();
		
		IFile destFile = destinationFolder.getFile(new Path(filename));
		
		InputStream openStream;
		try {
			// When the stream cannot be opened, the file is skipped and a failure status is
			// recorded.
			openStream = file.toURI().toURL().openStream();
		} catch (MalformedURLException e) {
			addError(file.getAbsolutePath() + ": " + e.getLocalizedMessage(), e); //$NON-NLS-1$
			return false;
		} catch (IOException e) {
			addError(file.getAbsolutePath() + ": " + e.getLocalizedMessage(), e); //$NON-NLS-1$
			return false;
		}
		
		return writeFile(destFile, openStream);
	}

	/**
	 * Indicate whether or not the resource at the given source path should be
	 * overwritten in the workspace.
	 */
	private boolean queryOverwrite(IPath resourcePath) throws OperationCanceledException {

		// After an ALL or NOALL answer the state changes, so later files are not asked again.
		switch (mOverwriteState) {
			case none:
				return false;
			case all:
				return true;
			default: {
				// ask
				String overwriteAnswer = mOverwriteCallback
						.queryOverwrite(resourcePath.makeRelative().toString());

				// The cancel exception leaves execute, since writeFile catches only CoreException.
				// Any answer not handled below overwrites.
				if (overwriteAnswer.equals("CANCEL")) { //$NON-NLS-1$
					throw new OperationCanceledException(""); //$NON-NLS-1$
				}

				if (overwriteAnswer.equals("NO")) { //$NON-NLS-1$
					return false;
				}

				if (overwriteAnswer.equals("NOALL")) { //$NON-NLS-1$
					mOverwriteState = OverwriteState.none;
					return false;
				}

				if (overwriteAnswer.equals("ALL")) { //$NON-NLS-1$
					mOverwriteState = OverwriteState.all;
				}

				return true;
			}
		}
	}

	/**
	 * Copies the specified resource to the specified destination. If the
	 * destination already exists checks should be made if the file should be
	 * overwritten. The file is left unchanged if the user selects not to
	 * overwrite it.
	 *
	 * @throws OperationCanceledException
	 */
	private boolean writeFile(IFile destFile, InputStream data) {

		try {
			
			// New files are created without asking; only existing files go through the overwrite
			// query.
			if (!destFile.exists()) {
				destFile.create(data, true, new NullProgressMonitor());
			} 
			else if (queryOverwrite(destFile.getFullPath())) {
				destFile.setContents(data, true, true, new NullProgressMonitor());
			}
	
			return true;
		} catch (CoreException e) {
			String msg = Messages.format("ImportFontsOperation_FileWriteError", destFile, e.getLocalizedMessage());
			addError(msg, e);
			return false;
		} finally {
			try {
				data.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}
 
	private void addError(String message, Throwable e) {
 
		CommonPlugin.logError(getClass(), e.getMessage(), e);
 
		IStatus status = new Status(IStatus.ERROR, 
				"de.dorrevia.tools.xml.config.mtext",//$NON-NLS-1$
				message, e);
		mFailures.add(status);
	}
 
	/**
	 * Answer the status of the operation.
	 */
	public IStatus getStatus() {
 
		// Without failures the result is OK; otherwise one MultiStatus wraps each collected error.
		if (mFailures.size() == 0) {
			return Status.OK_STATUS;
		}
 
		IStatus[] errors = mFailures.toArray(new IStatus[mFailures.size()]);
		return new MultiStatus("de.dorrevia.tools.xml.config.mtext",//$NON-NLS-1$
								IStatus.ERROR, 
								errors,
								Messages.getString("ImportFontsOperation_ErrorStatus"), 
								null);//$NON-NLS-1$
	}
	
	/**
	 * States when overwriting an existing resource.
	 *
	 */
	private enum OverwriteState {
		/**
		 * Ask if resource already exists.
		 */
		ask,
 
		/**
		 * Don't overwrite existing resource.
		 */
		none,
 
		/**
		 * Overwrite all existing resources.
		 */
		all
	}
	
	private boolean isTrueTypeFont(String filename) {
		return ImportFontsWizardPage.isTrueTypeFont(filename);
	}

	private boolean isPCLFont(String filename) {
		return ImportFontsWizardPage.isPCLFont(filename);
	}
	
}
