/*
 * Creates a data binding file in the workspace through a three-page wizard and opens it in an
 * editor. The main page supplies the container and file name, while the template and details pages
 * are handed the single mResult definition object. On Finish, performFinish runs doFinish off the
 * UI thread; doFinish writes the helper's XML document, extended by openContentStream with the
 * data sources in mResult, and then posts opening the editor back to the UI thread. init must run
 * before addPages, since the main page is built from the selection it stores.
 */
package de.dorrevia.mtext.workbench.databinding.wizard;

import de.dorrevia.mtext.format.dataprovider.ClassicDatabindingDefinition;
import de.dorrevia.mtext.format.dataprovider.DataBindingDefinition;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.databinding.Messages;
import de.dorrevia.tools.xml.config.ui.wizards.NewXMLFileWizardHelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.Iterator;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Wizard to create new data binding files
 */
public class NewDataBindingWizard extends Wizard implements INewWizard {

	private static final String ID = "databinding_file_template";
	
	private NewDataBindingWizardPage mMainPage;

	private ISelection mSelection;

	/**
	 * Passed by reference to the template and details pages, and openContentStream later reads its
	 * data sources, so the same instance must be kept for the wizard's lifetime.
	 */
	private final DataBindingDefinition mResult = new ClassicDatabindingDefinition();

	/**
	 * Built once in the constructor with the template ID; openContentStream adds elements to its
	 * document and then returns its content stream.
	 */
	private NewXMLFileWizardHelper helper;
	
	/**
	 * Default contructor.
	 */
	public NewDataBindingWizard() {
		super();
		helper = new NewXMLFileWizardHelper(ID);
		setNeedsProgressMonitor(true);
	}

	public String getTemplateId() {
		return ID;
	}

	public NewXMLFileWizardHelper getHelper() {
		return helper;
	}
	
	/**
	 * Adding the pages to the wizard.
	 */

	public void addPages() {
		mMainPage = new NewDataBindingWizardPage(mSelection);
		addPage(mMainPage);

		addPage(new NewDataBindingTemplatePage(mResult));

		addPage(new NewDataBindingDetailsPage(mResult));
	}

	/**
	 * Returns the project named by the first segment of the chosen container,
	 * or <code>null</code> if no container is entered.
	 */
	IProject getTargetProject() {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		// Relies on mMainPage, so this only works after addPages has run.
		Path path = new Path(mMainPage.getContainerName());
		if (path.isEmpty()) {
			return null;
		}
		// Example: a container of "/proj/src" yields the handle for project "proj"; a handle is
		// returned whether or not that project exists.
		return root.getProject(path.segment(0));
	}

	/**
	 * This method is called when 'Finish' button is pressed in the wizard. We
	 * will create an operation and run it using wizard as execution context.
	 */
	public boolean performFinish() {
		// Read here on the UI thread, because the operation below runs in a forked thread where
		// the page's widgets cannot be accessed.
		final String containerName = mMainPage.getContainerName();
		final String fileName = mMainPage.getFileName();
		IRunnableWithProgress op = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor)
					throws InvocationTargetException {
				// Both checked and runtime failures are wrapped, so the InvocationTargetException
				// catch below can show their message in one error dialog.
				try {
					doFinish(containerName, fileName, monitor);
				} catch (CoreException e) {
					throw new InvocationTargetException(e);
				} catch (RuntimeException e) {
					throw new InvocationTargetException(e);
				} finally {
					monitor.done();
				}
			}
		};
		try {
			// fork = true runs op in a separate thread; cancelable = false means the user cannot
			// cancel it.
			getContainer().run(true, false, op);
		} catch (InterruptedException e) {
			return false;
		} catch (InvocationTargetException e) {
			Throwable realException = e.getTargetException();
			CommonPlugin.errorMessage(getClass(), getShell(), Messages
					.getString("NewDataBindingWizard.ERROR_MESSAGE_TITLE"), //$NON-NLS-1$
					realException.getMessage());
			// Returning false keeps the wizard open so the user can correct the input.
			return false;
		}
		return true;
	}

	/**
	 * The worker method. It will find the container, create the file if missing
	 * or just replace its contents, and open the editor on the newly created
	 * file.
	 */
	private void doFinish(String containerName, String fileName,
			IProgressMonitor monitor) throws CoreException {
		// Two units of work: one for writing the file and one for scheduling the editor.
		monitor.beginTask(
				Messages.format("NewDataBindingWizard.PROGRESS_CREATING", fileName), 2); //$NON-NLS-1$
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IResource resource = root.findMember(new Path(containerName));
		if (resource == null || !resource.exists() || !(resource instanceof IContainer)) {
			throwCoreException(Messages.format(
					"NewDataBindingWizard.ERROR_CONTAINER_NOT_FOUND", containerName)); //$NON-NLS-1$
		}
		// throwCoreException always throws, so this cast is reached only for an existing
		// container.
		IContainer container = (IContainer) resource;
		final IFile file = container.getFile(new Path(fileName));
		try {
			InputStream stream = openContentStream(fileName);
			// An existing file is overwritten with force and keep-history set, otherwise it is
			// created; both branches consume the same generated stream.
			if (file.exists()) {
				file.setContents(stream, true, true, monitor);
			} else {
				file.create(stream, true, monitor);
			}
			stream.close();
		} catch (IOException e) {
			throwCoreException(Messages.format(
					"NewDataBindingWizard.ERROR_FILE_CREATION", containerName, e.getLocalizedMessage())); //$NON-NLS-1$
		}
		monitor.worked(1);
		monitor.setTaskName(Messages.format("NewDataBindingWizard.PROGRESS_OPENING", fileName)); //$NON-NLS-1$
		// doFinish runs in the forked thread, so opening the editor is posted to the UI thread. It
		// happens after this method returns, and a failure is only logged, leaving the created
		// file in place.
		getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				IWorkbenchPage page = PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow().getActivePage();
				try {
					IDE.openEditor(page, file, true);
				} catch (PartInitException e) {
					CommonPlugin.logError(NewDataBindingWizard.class,
							MessageFormat
									.format(
											"An error occured while opening the editor. {0}", e.getMessage()), //$NON-NLS-1$
							e);
				}
			}
		});
		monitor.worked(1);
	}

	/**
	 * Opens a stream with the content of the file which will be written. Gathers additional data for data sources/bindings.
	 * @param fileName the file name
	 */
	private InputStream openContentStream(String fileName) throws IOException {
		
		Document document = helper.getDocument();
		Node root = document.getDocumentElement();
		Iterator<DataBindingDefinition.DataSourceDefinition> dataSources = mResult.getDataSources();
		while (dataSources.hasNext()) {
			DataBindingDefinition.DataSourceDefinition ds = dataSources.next();
			// For each data source this adds, under the root element, a DataSource element with a
			// Name child, and inside it one DataMapping element with Name and Mapping children per
			// mapping. With no data sources, this method adds nothing.
			Element dsNode = DOMUtils.createElement(root, "DataSource");
			DOMUtils.createElement(dsNode, "Name", ds.getName());
			Iterator<DataBindingDefinition.DataMappingDefinition> mappings = ds.getMappings();
			while (mappings.hasNext()) {
				DataBindingDefinition.DataMappingDefinition mapping = mappings.next();
				Element mapNode = DOMUtils.createElement(dsNode, "DataMapping");
				DOMUtils.createElement(mapNode, "Name", mapping.getName());
				DOMUtils.createElement(mapNode, "Mapping", mapping.getMappingUrl());
			}
		}
		return helper.createContentStream();
	}

	private void throwCoreException(String message) throws CoreException {
		// The status code is IStatus.OK and no cause is attached, so only the message reaches the
		// error dialog in performFinish.
		IStatus status = new Status(IStatus.ERROR,
				"de.dorrevia.mtext.workbench.databinding", IStatus.OK, message, null);
		throw new CoreException(status);
	}

	/**
	 * We will accept the selection in the workbench to see if we can initialize
	 * from it.
	 * 
	 * @see IWorkbenchWizard#init(IWorkbench, IStructuredSelection)
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		// Stored for addPages, which runs after init, so that the main page can be prefilled from
		// the workbench selection.
		mSelection = selection;
		setWindowTitle(Messages.getString("NewDataBindingWizard.WIZARD_TITLE")); //$NON-NLS-1$
	}
	
	/**
	 * Builds a grid row with zero margins and 1-pixel vertical spacing, so nested rows line up
	 * with the surrounding controls.
	 */
	static Composite createRowPanel(Composite parent, int columns) {
		Composite row = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = columns;
		layout.verticalSpacing = 1;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		row.setLayout(layout);
		return row;
	}
}
