package de.dorrevia.mtext.workbench.common.wizard;

import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.dom.AFPStreamResourceExpensive;
import de.dorrevia.mtext.afpbox.internal.io.FilenameUtil;
import de.dorrevia.mtext.afpbox.io.in.InputStreamFactory;
import de.dorrevia.mtext.afpbox.io.out.OutputStreamFactory;
import de.dorrevia.mtext.afpbox.io.temp.Expensive;
import de.dorrevia.mtext.afpbox.io.temp.MemoryTempStorage;
import de.dorrevia.mtext.afpbox.obj.resources.AbstractSharedResourceResolver;
import de.dorrevia.mtext.afpbox.tools.extractresources.AFPExtractResourceInfo;
import de.dorrevia.mtext.afpbox.tools.extractresources.AFPExtractResourcesDecisionMaker;
import de.dorrevia.mtext.afpbox.tools.extractresources.AFPExtractResourcesWorker;
import de.dorrevia.mtext.afpbox.tools.extractresources.AFPNameBlacklist;
import de.dorrevia.mtext.afpbox.tools.makeresourceconfig.AFPMakeResourceConfigWorker;
import de.dorrevia.mtext.afpbox.tools.makeresourceconfig.AFPResourceConfig;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.resource.IConfigurationResource;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Implements an {@link IImportWizard Import Wizard} for AFP resources.
 */
public class AfpResourceExtractionWizard extends Wizard implements IImportWizard
{
	/**
	 * Default afp resource extension to use if the extract resource name does not end with ".afp".
	 */
	private final static String DEFAULT_AFP_RESOURCE_EXTENSION = ".afp";
	/**
	 * List of permitted file extensions for AFP resources.
	 */
	private final static List<String> AFP_RESOURCE_EXTENSIONS = Arrays.asList(new String[] { "afp", "ovl" });
	/**
	 * The extraction worker performing the AFP resource extraction.
	 */
	AFPExtractResourcesWorker mExtractor;
	/**
	 * The makeconfig worker to act on the create directory.
	 */
	AFPMakeResourceConfigWorker mConfigMaker;
	/**
	 * The first page of the wizard to specify the input files and their target directory.
	 */
	AfpResourceExtractionWizardPage mResourcesPage;
	/**
	 * The second page of the wizard to specify the configuration.
	 */
	AfpResourceConfigurationPage mConfigurationPage;
	/**
	 * The configuration file resource.
	 */
	IConfigurationResource mConfigurationResource;
	private List<File> mInputFiles;
	private static final String XPATH_DESTINATIONS = "/*[local-name()='configuration']/*[local-name()='destinations']";
	private static final String XPATH_DESTINATION_DEFAULTS = "/*[local-name()='configuration']/*[local-name()='destinations']/*[local-name()='destination-defaults']";
	private static final String XPATH_AFP_RESOURCES = "/*[local-name()='configuration']/*[local-name()='destinations']/*[local-name()='destination-defaults']/*[local-name()='afp-resources']";
	private static final String AFP_RESOURCES_ELEMENT = "afp-resources";
	private static final String MATCH_ATTRIBUTE = "match";
	private static final String BASE_URI_ATTRIBUTE = "base-uri";
	private static final String EXT_ATTRIBUTE = "ext";
	private static final String GENERIC_ELEMENT = "generic";

	private boolean performAfpExtraction (final IContainer targetContainer, final AFPNameBlacklist blackList)
	{
		final IPath targetPath = targetContainer.getFullPath();
		final OutputStreamFactory<AFPExtractResourceInfo> outputFactory = new OutputStreamFactory<AFPExtractResourceInfo>()
		{
			@Override
			public OutputStream newOutputStream (final AFPExtractResourceInfo request) throws IOException
			{
				String fileName = request.mName;
				// A name that already ends in ".afp" in any letter case is kept, otherwise ".afp"
				// is appended. "F1ABC" becomes "F1ABC.afp" and "O1X.ovl" becomes "O1X.ovl.afp".
				if (!fileName.toLowerCase().endsWith(DEFAULT_AFP_RESOURCE_EXTENSION))
					fileName += DEFAULT_AFP_RESOURCE_EXTENSION;
				final IPath path = targetPath.append(String.valueOf('/')).append(fileName);
				final IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(path);
				final ByteArrayInputOutputStream bos = new ByteArrayInputOutputStream()
				{
					private boolean isClosed = false;

					@Override
					public synchronized void close () throws IOException
					{
						// The buffered bytes reach the workspace file only on the first close. The
						// flag is set before writing, so a repeated close does nothing more, even
						// after a failed write.
						if (!isClosed)
						{
							try
							{
								isClosed = true;
								if (file.exists())
									file.setContents(this.toInputStream(), true, false, null);
								else
									file.create(this.toInputStream(), true, null);
							}
							catch (final CoreException e)
							{
								// Wrapped because the stream contract only lets close throw
								// IOException.
								throw new IOException(e);
							}
							finally
							{
								super.close();
							}
						}
					}
				};
				return bos;
			}
		};

		// If building the resolver fails, the error is only logged and extraction goes on with a
		// null resolver.
		WorkspaceSharedDirectoryResolver resolver = null;
		try
		{
			resolver = new WorkspaceSharedDirectoryResolver(targetContainer);
		}
		catch (final IOException | CoreException e)
		{
			CommonPlugin.logError(this.getClass(), "Error initializing Shared Resource Resolver: "
					+ e.getLocalizedMessage(), e);
		}
		final AFPExtractResourcesDecisionMaker decisionMaker = new AFPExtractResourcesDecisionMaker()
		{

			@Override
			public boolean shouldExtract (final AFPExtractResourceInfo resourceInfo)
			{
				if (checkMinFileSize(resourceInfo.mSize) && checkNumberOfOccurrences(resourceInfo.mFrequency))
					return true;
				return false;
			}

			private boolean checkNumberOfOccurrences (final int frequency)
			{
				final int minOccurrences = mResourcesPage.getNumberOfOccurrences();
				// Any negative limit disables this check. A resource is extracted only if it
				// passes both the size and the occurrence limit.
				return (minOccurrences > -1 ? frequency >= minOccurrences : true);
			}

			private boolean checkMinFileSize (final long size)
			{
				final long minSize = mResourcesPage.getMinimalFileSize();
				return (minSize > -1 ? size >= minSize : true);
			}
		};
		final int flags = mResourcesPage.getFlags();
		// One temp storage is shared by the workers of all input files.
		final MemoryTempStorage storage = new MemoryTempStorage();
		try
		{
			final List<File> afpInputFiles = mResourcesPage.getInputFiles();
			// A new worker runs per input file, all writing into the same target container. An
			// empty list extracts nothing and leaves the container as it is.
			for (final File file : afpInputFiles)
			{
				try (final InputStream input = new FileInputStream(file))
				{
					this.mExtractor = new AFPExtractResourcesWorker(input, resolver, outputFactory, decisionMaker,
							blackList, flags, storage);
					this.mExtractor.run();
				}
			}
		}
		catch (final IOException e)
		{
			CommonPlugin.logError(this.getClass(), "Error extracting resources: " + e.getLocalizedMessage(), e);
			this.errorMessage(e);
			return false;
		}
		return true;
	}

	/**
	 * @return The <code>Container</code> to which the results should be exported. If the <code>Container</code> did not exist,
	 * it is created using the defined directory parts of the workspace path.
	 */
	private IContainer getAfpContainer ()
	{
		final IPath targetPath = this.mResourcesPage.getContainerFullPath();
		IContainer targetContainer = null;
		final IWorkspaceRoot wsRoot = ResourcesPlugin.getWorkspace().getRoot();
		final IProgressMonitor monitor = new NullProgressMonitor();
		if (!wsRoot.exists(targetPath))
		{
			// Get first segment of target path should be the project.
			final String projectName = targetPath.segment(0);
			final IProject project = wsRoot.getProject(projectName);
			try
			{
				if (!project.exists())
					project.create(monitor);
				if (!project.isOpen())
					project.open(monitor);
				this.createContainerPath(project, targetPath.removeFirstSegments(1), monitor);
			}
			catch (final CoreException e1)
			{
				CommonPlugin.logError(this.getClass(), "Could not create target path: " + e1.getLocalizedMessage(), e1);
				this.errorMessage(e1);
				return targetContainer;
			}
		}
		// The cast assumes the path names a project or folder.
		targetContainer = (IContainer) wsRoot.findMember(targetPath);
		return targetContainer;
	}

	/**
	 * @see org.eclipse.jface.wizard.IWizard#performFinish()
	 */
	@Override
	public boolean performFinish ()
	{
		/*
		 * Get the container for the target AFP resources. If the container did not exist it is created now.
		 */
		final IContainer targetContainer = this.getAfpContainer();
		// Returning false keeps the wizard open.
		if (targetContainer == null)
			return false;

		final boolean mergeConfiguration = this.mConfigurationPage.getMergeConfig();
		/*
		 * Read the configuration file.
		 */
		Node cfgRoot;
		try
		{
			cfgRoot = this.loadConfigurationRoot();
		}
		catch (IOException | SAXException | CoreException e)
		{
			CommonPlugin.logError(this.getClass(), e.getLocalizedMessage(), e);
			return false;
		}

		/*
		 * Get the afp-resources element; if the merge option is selected, the names of the
		 * resources already configured are collected as well.
		 */
		List<String> currentCfgResources = new ArrayList<>();
		// In non-merge mode the list stays empty, so writeConfiguration adds an entry for every
		// resource found.
		final Node afpResourcesElement = this.getAfpResourcesElement(cfgRoot, mergeConfiguration, currentCfgResources);

		// Create the blacklist for the extraction if the merge option is applied.
		AFPNameBlacklist blackList = null;
		// Without merge the blacklist stays null and is passed on as such.
		if (mergeConfiguration)
			blackList = this.mResourcesPage.getBlackList(targetContainer, currentCfgResources);

		try
		{
			this.performAfpExtraction(targetContainer, blackList);
			// Names are read from the container after extraction, so resources that were already
			// there are configured as well.
			final List<String> afpResourceNames = this.afpResourceContainerFilter(targetContainer);
			this.mConfigMaker = new AFPMakeResourceConfigWorker("mtx:/" + targetContainer.getFullPath().toString());
			this.mConfigMaker.addResources(afpResourceNames);
			final AFPResourceConfig newConfig = this.mConfigMaker.getResult();
			if (!this.writeConfiguration(newConfig, cfgRoot, afpResourcesElement, currentCfgResources))
				return false;
		}
		catch (final CoreException e)
		{
			CommonPlugin.logError(this.getClass(), "Error reading resources from target container: "
					+ e.getLocalizedMessage(), e);
			this.errorMessage(e);
			return false;
		}
		return true;
	}

	/**
	 * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench, org.eclipse.jface.viewers.IStructuredSelection)
	 */
	@Override
	public void init (final IWorkbench workbench, final IStructuredSelection selection)
	{
		this.setWindowTitle(Messages.getString("AfpResourceExtractionWizard.WIZARD_TITLE"));
		this.setNeedsProgressMonitor(true);
		this.mResourcesPage = new AfpResourceExtractionWizardPage(
				Messages.getString("AfpResourceExtractionWizard.WIZARD_RESOURCE_PAGE_NAME"), selection);
		this.mConfigurationPage = new AfpResourceConfigurationPage(
				Messages.getString("AfpResourceExtractionWizard.WIZARD_CONFIGURATION_PAGE_NAME"));
	}

	/**
	 * @see org.eclipse.jface.wizard.Wizard#addPages()
	 */
	@Override
	public void addPages ()
	{
		super.addPages();
		this.addPage(this.mResourcesPage);
		this.addPage(this.mConfigurationPage);
	}

	/**
	 * @see org.eclipse.jface.wizard.Wizard#getNextPage(org.eclipse.jface.wizard.IWizardPage)
	 */
	@Override
	public IWizardPage getNextPage (IWizardPage page)
	{
		if (page instanceof AfpResourceExtractionWizardPage)
		{
			/*
			 * Note that there is an assumption here,namely ,that the next page after the class of AfpResourceExtractionWizardPage
			 * is the page for the AfpResourceConfigurationPage class.
			 */
			this.mInputFiles = ((AfpResourceExtractionWizardPage) page).getInputFiles();
			// With no input files nothing is extracted, and finishing only rebuilds the
			// configuration from the files already in the target folder.
			if (this.mInputFiles.isEmpty())
				this.mConfigurationPage.setMessage(Messages.format(
						"AfpResourceExtractionWizard.FIXING_CONFIGURATION_FOR_AFP_RESOURCES_IN_FOLDER",
						this.mResourcesPage.getContainerFullPath().toString()));
			else
				this.mConfigurationPage.setMessage(Messages
						.getString("AfpResourceConfigurationWizardPage.CONFIGURATION_PAGE_DESCRIPTION"));
		}
		return super.getNextPage(page);
	}

	/**
	 * Returns a list of names of afp resources from the target container +
	 * <code>IResource</code> containing either only AFP resources or AFP resource + additional
	 * elements. If required a {@link MessageDialog} is displayed to the user.
	 * 
	 * @param container
	 *            The {@link IContainer container} containing the resources.
	 * @return {@link List} of Afp resources' names.
	 * @throws CoreException
	 *             If the resources of the container cannot be accessed.
	 */
	private List<String> afpResourceContainerFilter (IContainer container) throws CoreException
	{
		boolean afpFilesOnly = true;
		boolean dialogShown = false;
		List<String> result = new ArrayList<String>();
		IResource[] resources = container.members();
		for (IResource resource : resources)
			if (resource instanceof IFile)
			{
				String resourceName = resource.getName();
				// The extension match is case-sensitive, and a file without extension has a null
				// extension that is not in the list. So "X.AFP" or "README" also trigger the
				// question.
				if (afpFilesOnly)
					if (AfpResourceExtractionWizard.AFP_RESOURCE_EXTENSIONS.contains(resource.getFileExtension()))
						result.add(resourceName);
					else if (!dialogShown)
					{
						// The question is asked at most once, on the first file whose extension is
						// neither afp nor ovl. Answering yes takes that file and every later file
						// whatever its extension. Answering no skips such files silently from then
						// on. Files listed before it were all afp or ovl anyway.
						afpFilesOnly = !MessageDialog.openQuestion(this.getShell(), Messages
								.getString("AfpResourceExtractionWizard.NON-AFP_RESOURCES_FOUND_DIALOG_TITLE"), Messages
								.getString("AfpResourceExtractionWizard.NON-AFP_RESOURCES_FOUND_DIALOG_MESSAGE"));
						dialogShown = true;
						if (!afpFilesOnly)
							// Ensure this resource is added to the list !
							result.add(resourceName);
					}
					else
						; // otherwise just ignore this resource.
				else
					result.add(resourceName);
			}
		return result;
	}

	/**
	 * Implementation of an <code>AbstractSharedResourceResolver</code> for use against a workspace.
	 */
	public class WorkspaceSharedDirectoryResolver extends AbstractSharedResourceResolver
	{
		public WorkspaceSharedDirectoryResolver (final IContainer container) throws IOException, CoreException
		{
			IResource[] resources;
			// members() lists only direct children, so files in subfolders are not offered to the
			// resolver.
			resources = container.members();
			List<IResource> resList = new ArrayList<IResource>();
			for (IResource resource : resources)
			{
				if (resource instanceof IFile)
				{
					if (AfpResourceExtractionWizard.AFP_RESOURCE_EXTENSIONS.contains(resource.getFileExtension()))
						resList.add(resource);
				}
			}
			this.readResources(resList);
		}

		private void readResources (final List<IResource> resources) throws IOException
		{
			List<Expensive<AFPObjectNode>> resourceExpensives = new ArrayList<Expensive<AFPObjectNode>>();
			for (IResource resource : resources)
			{
				if (resource instanceof IFile)
				{
					IFile file = (IFile) resource;
					// The file name without its extension becomes the resource name.
					String resourceName = FilenameUtil.removeExtension(file.getName());
					InputStreamFactory inputStreamFactory = new WorkspaceFileInputStreamFactory(file);
					AFPStreamResourceExpensive expensive = new AFPStreamResourceExpensive(file.getLocation().toString(),
							resourceName, inputStreamFactory);
					resourceExpensives.add(expensive);
				}
			}
			this.addResources(resourceExpensives);
		}

		private class WorkspaceFileInputStreamFactory implements InputStreamFactory
		{
			private IFile mFile;

			public WorkspaceFileInputStreamFactory (final IFile file)
			{
				this.mFile = file;
			}

			@Override
			public InputStream newInputStream () throws IOException
			{
				try
				{
					// Each call opens a new stream. A CoreException is rethrown as IOException
					// carrying its message and its own cause.
					return this.mFile.getContents();
				}
				catch (final CoreException e)
				{
					throw new IOException(e.getMessage(), e.getCause());
				}
			}
		}

	}

	private IFile getConfigFile ()
	{
		// The configuration always lives at this fixed place in the "Configuration" project.
		final IProject configProject = ResourcesPlugin.getWorkspace().getRoot().getProject("Configuration");
		final IFile configFile = configProject.getFile("mtext.conf.xml");
		return configFile;
	}

	/**
	 * Returns the root of the configuration document (which is read from the configuration document).
	 * 
	 * @return The configuration document.
	 * @throws CoreException
	 * @throws SAXException
	 * @throws IOException
	 */
	private Node loadConfigurationRoot () throws IOException, SAXException, CoreException
	{
		return de.dorrevia.mtext.util.dom.DOMUtils.loadDocument(this.getConfigFile().getContents());
	}

	/**
	 * Returns the afp-resources element in which all afp resources are being listed. The element
	 * is created if it does not exist, or recreated if the configuration is not merged.
	 * 
	 * @param configurationRoot
	 *            The configuration document.
	 * @param mergeConfiguration
	 *            The option to write or reuse the configuration elements.
	 * @param currentResourceNames
	 *            Receives the match names of the resources already configured when merging.
	 * @return The afp-resources node.
	 */
	private Node getAfpResourcesElement (final Node configurationRoot, boolean mergeConfiguration,
			List<String> currentResourceNames)
	{
		Node destinationDefaultsElement = DOMUtils.evaluateXPathAsNode(
				"/*[local-name()='configuration']/*[local-name()='destinations']/*[local-name()='destination-defaults']",
				configurationRoot);
		// A missing destination-defaults element is created as the first child of destinations,
		// where the configuration schema expects it.
		if (destinationDefaultsElement == null)
		{
			final Node destinationsElement = DOMUtils.evaluateXPathAsNode(XPATH_DESTINATIONS, configurationRoot);
			destinationDefaultsElement = destinationsElement.insertBefore(
					DOMUtils.createElementWithoutAppend(destinationsElement, "destination-defaults"),
					destinationsElement.getFirstChild());
		}
		// The XPath is absolute, so it resolves from the document root whatever the context node.
		// Using local-name() matches the elements regardless of their namespace.
		Node afpResourcesElement = DOMUtils
				.evaluateXPathAsNode(
						"/*[local-name()='configuration']/*[local-name()='destinations']/*[local-name()='destination-defaults']/*[local-name()='afp-resources']",
						destinationDefaultsElement);
		// If the afp-resources element is not found, create it.
		if (afpResourcesElement == null)
			afpResourcesElement = DOMUtils.createElement(destinationDefaultsElement, "afp-resources");
		else
		{
			// Destination exists. If merge has been chosen, list the defined resources
			// containing in the afp-resources and returns this element to the caller.
			if (mergeConfiguration)
			{
				List<Element> currentResourceElements = new ArrayList<Element>();
				DOMUtils.getChildElements(afpResourcesElement, currentResourceElements);
				if (currentResourceNames == null)
					currentResourceNames = new ArrayList<String>(currentResourceElements.size());
				for (Element element : currentResourceElements)
					currentResourceNames.add(element.getAttribute(MATCH_ATTRIBUTE));
				return afpResourcesElement;
			}
			// Otherwise delete the afp-resources element and recreate the existing node.
			destinationDefaultsElement.removeChild(afpResourcesElement);
			afpResourcesElement = DOMUtils.createElement(destinationDefaultsElement, AFP_RESOURCES_ELEMENT);
		}
		return afpResourcesElement;
	}

	/**
	 * Write the configuration. A generic element is added for each new afp resource that is not
	 * configured yet, then the configuration file is saved.
	 * 
	 * @param newConfig
	 *            the new afp resource configuration.
	 * @param configurationRoot
	 *            the root of the configuration document.
	 * @param afpResourcesElement
	 *            the afp-resources element that contains the list of afp-resources.
	 * @param currentResourceNames
	 *            {@link List} of resources already configured in the configuration file or <code>null</code>.
	 * If this list is <code>null</code>, there is no need to check already defined resources.
	 * @return <code>true</code> if the configuration is created successfully.<code>false</code> otherwise.
	 */
	private boolean writeConfiguration (final AFPResourceConfig newConfig, Node configurationRoot, Node afpResourcesElement,
			List<String> currentResourceNames)
	{
		for (final AFPResourceConfig.AFPResourceConfigItem item : newConfig.mItems)
		{
			// A resource whose match value is already listed is not written again. A null list
			// means every item is written.
			if ((currentResourceNames == null) || (!currentResourceNames.contains(item.mMatch)))
			{
				Element resourceElement = DOMUtils.createElement(afpResourcesElement, AfpResourceExtractionWizard.GENERIC_ELEMENT);
				resourceElement.setAttribute(BASE_URI_ATTRIBUTE, item.mBaseURI);
				// The ext attribute is left out when the extension is empty.
				if (item.mExt.length() > 0)
					resourceElement.setAttribute(EXT_ATTRIBUTE, item.mExt);
				resourceElement.setAttribute(MATCH_ATTRIBUTE, item.mMatch);
			}
		}
		Document doc = DOMUtils.getDocument(configurationRoot);
		try
		{
			String xml = DOMUtils.serializeDocument(doc);
			// The serialized document declares UTF-8, so its bytes are written in UTF-8.
			InputStream input = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
			// Forces the write past an out-of-sync state and keeps local history of the previous
			// file.
			this.getConfigFile().setContents(input, true, true, null);
			return true;
		}
		catch (TransformerException | IOException | CoreException e)
		{
			CommonPlugin.logError(this.getClass(), e.getLocalizedMessage(), e);
			this.errorMessage(e);
		}
		return false;
	}

	private void createContainerPath (final IContainer parent, final IPath path, final IProgressMonitor monitor)
			throws CoreException
	{
		if (path.segmentCount() > 0)
		{
			// One segment is handled per call. Existing folders are reused and missing ones are
			// created without forcing.
			final IFolder folder = parent.getFolder(path.uptoSegment(1));
			if (!folder.exists())
				folder.create(false, true, monitor);
			this.createContainerPath(folder, path.removeFirstSegments(1), monitor);
		}
	}

	/**
	 * Displays an error dialog for the given exception.
	 * 
	 * @param e the exception to report.
	 */
	private void errorMessage (final Throwable e)
	{
		CommonPlugin.displayErrorMessage(this.getShell(), Messages.getString("AfpResourceExtractionWizard.ERROR_DIALOG_TITLE"),
				Messages.format("AfpResourceExtractionWizard.ERROR_DIALOG_MESSAGE", e.getLocalizedMessage()));
	}
}
