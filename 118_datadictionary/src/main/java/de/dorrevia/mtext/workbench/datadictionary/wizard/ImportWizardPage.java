package de.dorrevia.mtext.workbench.datadictionary.wizard;

import de.dorrevia.mtext.workbench.datadictionary.classic.HelpIds;
import de.dorrevia.mtext.workbench.datadictionary.classic.Messages;

import java.io.File;
import java.util.Iterator;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.internal.ide.IDEWorkbenchMessages;
import org.eclipse.ui.internal.ide.misc.ContainerSelectionGroup;

/**
 * {@link WizardPage Wizard page} for importing data dictionaries from an XML file
 * into a workspace project. 
 */
@SuppressWarnings("restriction")
public class ImportWizardPage extends WizardPage implements Listener
{
	private IStructuredSelection mCurrentSelection;
	private ContainerGroup mContainerGroup;
	private FileFieldEditor mFileNameEditor;
	private IPath initialContainerFullPath;
	private Button mOverwriteCheckButton;
	
	public ImportWizardPage(String pageName, IStructuredSelection selection)
	{
		super(pageName);
		setPageComplete(false);
		mCurrentSelection = selection;
		setTitle(pageName);
		setDescription(Messages.getString("ImportWizardPage.PAGE_DESCRIPTION"));
	}
	
	/**
	 * @name createControl
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public void createControl(Composite parent)
	{
		// initialize the dialog units
		initializeDialogUnits(parent);
		// create composite which is the return value
		Composite topLevel = new Composite(parent, SWT.NONE);
		topLevel.setLayout(new GridLayout());
		topLevel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));
		topLevel.setFont(parent.getFont());
		// The help context is attached to the page's top composite, so it covers every control
		// created below it.
		HelpIds.setHelpContextId(topLevel, "ID_DataDictionaryImportWizard");
		// create the various widget groups
		mContainerGroup = new ContainerGroup(topLevel, this, true, IDEWorkbenchMessages.WizardImportPage_destinationLabel, false);
		// This needs mContainerGroup to exist. It must also run after any setContainerFullPath
		// call made before the controls existed.
		initialPopulateContainerNameField();
		createAdvancedControls(topLevel);
		// The result is discarded, so the page stays incomplete, as set in the constructor, until
		// a container or file event revalidates it.
		validatePage();
		// Clears whatever validatePage reported, so the page first shows no error before the user
		// has entered anything.
		setErrorMessage(null);
		setMessage(null);
		setControl(topLevel);
	}	
	/**
	 * Returns the container's full path name
	 */
	public IPath getContainerFullPath()
	{
		return mContainerGroup.getContainerFullPath();
	}
	
	/**
	 * The validation has changed.  Set the 
	 * completion flag accordingly.
	 */
	public void handleEvent(Event event)
	{
		// This is called by the container group, because this page was passed to it as its
		// listener.
		setPageComplete(validatePage());
	}
	
	/**
	 * Initializes the control with a suitable value.
	 * 
	 */
	protected void initialPopulateContainerNameField()
	{
		// test first if we should use the initial containerFullPath setted from outside
		if (initialContainerFullPath!=null)
		{
			mContainerGroup.setSelectedContainer(containerForPath(initialContainerFullPath));
		}
		else
		{
			// Only the first selected element is used to preselect a destination.
			Iterator<?> it=mCurrentSelection.iterator();
			if (it.hasNext())
			{
				Object element = it.next();
				IResource target = null;
				if (element instanceof IResource)
				{
					target = (IResource) element;
				}
				else if (element instanceof IAdaptable)
				{
					// The adapter may give no resource, and then no container is preselected.
					target = (IResource) ((IAdaptable) element).getAdapter(IResource.class);
				}
		
				if (target != null)
				{
					// A selected file stands for its parent folder.
					if (target.getType() == IResource.FILE)
						target = target.getParent();
					if (target.isAccessible())
						mContainerGroup.setSelectedContainer(containerForPath(target.getFullPath()));
				}
			}
		}
	}
	
	/**
	 * Sets the target container path; before the controls exist it is kept
	 * as the initial value.
	 */
	public void setContainerFullPath(IPath newContainerFullPath)
	{
		// Before createControl there is no group yet, so the path is kept and applied later by
		// initialPopulateContainerNameField.
		if (mContainerGroup==null)
		{
			// save target path
			initialContainerFullPath = newContainerFullPath;
		}
		else
		{
			mContainerGroup.setSelectedContainer(containerForPath(newContainerFullPath));
		}
	}
	
	/**
	 * Returns the container itself, the parent of a file, or null when the path is not in the
	 * workspace.
	 */
	private IContainer containerForPath(IPath path)
	{
		IResource target = ResourcesPlugin.getWorkspace().getRoot().findMember(path);
		if (target instanceof IContainer)
		{
			return (IContainer) target;
		}
		if (target != null)
		{
			return target.getParent();
		}
		return null;
	}
	
	/**
	 * Ensures that both the container and the file are set.
	 */
	protected boolean validatePage()
	{
		boolean valid=true;

		// check container group
		if (!mContainerGroup.validateContainer())
		{
			// An empty destination is shown as a plain message rather than an error, so an
			// unfilled page is not flagged as faulty.
			if (mContainerGroup.getProblemType() == ContainerGroup.PROBLEM_CONTAINER_EMPTY)
			{
				setMessage(mContainerGroup.getProblemMessage());
				setErrorMessage(null);
			}
			else
			{
				setErrorMessage(mContainerGroup.getProblemMessage());
			}
			valid=false;
		}
		
		// check file name group
		if (mFileNameEditor==null)
		{
			valid=false;
			setErrorMessage(null);
		}
		else if (!mFileNameEditor.isValid())
		{
			valid=false;
			setErrorMessage(mFileNameEditor.getErrorMessage());
		}		
		
		if (valid)
		{
			setErrorMessage(null);
			setMessage(null);
		}
		return valid;
	}
	
	/*
	 * (non-Javadoc) Method declared on IDialogPage.
	 */
	@Override
	public void setVisible(boolean visible)
	{
		super.setVisible(visible);
		if (visible)
		{
			mContainerGroup.setFocus();
		}
	}

	/** Creates the controls for selecting the file to import and the overwrite option. */
	protected void createAdvancedControls(Composite parent)
	{
		// This area is created after the container group, so the moveAbove call below is what
		// places the file field above the destination.
		Composite fileSelectionArea = new Composite(parent, SWT.NONE);
		GridData fileSelectionData = new GridData(GridData.GRAB_HORIZONTAL | GridData.FILL_HORIZONTAL);
		fileSelectionArea.setLayoutData(fileSelectionData);

		GridLayout fileSelectionLayout = new GridLayout();
		
		fileSelectionLayout.numColumns = 3;
		// 	same setting as in ContainerGroup
		fileSelectionLayout.makeColumnsEqualWidth = false;
		fileSelectionLayout.marginWidth = 0;
		fileSelectionLayout.marginHeight = 0;
		fileSelectionArea.setLayout(fileSelectionLayout);

		mFileNameEditor = new FileFieldEditor("fileSelect", //$NON-NLS-1$
				Messages.getString("ImportWizardPage.SELECT_FILE_TITLE"),
				fileSelectionArea);

		String[] extensions = { "*.xml" }; //$NON-NLS-1$
		mFileNameEditor.setFileExtensions(extensions);
		// Revalidates the page whenever the file field changes.
		mFileNameEditor.setPropertyChangeListener(new IPropertyChangeListener() 
		{
			public void propertyChange(PropertyChangeEvent event)
			{
				setPageComplete(validatePage());
         	}
		});
		
		// explicitly move the file selection area to the top of its siblings
		fileSelectionArea.moveAbove(null);
		
		// overwrite check button
		mOverwriteCheckButton = new Button(parent, SWT.CHECK);
		// The checkbox goes straight into the parent, after both other groups, so it stays last.
		mOverwriteCheckButton.setText(Messages.getString("ImportWizardPage.OVERWRITE_BUTTON"));
	}
	
	boolean isOverwriteExisting()
	{
		// Read by the import runnable in the UI thread, after the controls exist.
		return mOverwriteCheckButton.getSelection();
	}

	/**
	 * Return the selected file.
	 * 
	 * @return selected file
	 */
	public File getSelectedFile()
	{
		return new File(mFileNameEditor.getStringValue());
	}

	/** 
	 * @return a valid dummy status.
	 */
	protected IStatus validateLinkedResource()
	{
		return new Status(IStatus.OK, "de.dorrevia.mtext.workbench.datadictionary.classic", IStatus.OK, "", null); //$NON-NLS-1$
	}

   /**
    * A <code>ContainerGroup</code> is a widget group which provides the ability to select or enter the name of a
    * container resource and validates the selected container.
    */
	private static class ContainerGroup extends ContainerSelectionGroup
	{
		/**
		 * Only these codes are set by validateContainer. PROBLEM_NONE remains until the first
		 * failure.
		 */
		public static final int PROBLEM_NONE = 0;
		public static final int PROBLEM_CONTAINER_EMPTY = 5;
		public static final int PROBLEM_PROJECT_DOES_NOT_EXIST = 6;
		public static final int PROBLEM_PATH_OCCUPIED = 8;
		private String problemMessage = ""; //$NON-NLS-1$
		private int problemType = PROBLEM_NONE;
		
		public ContainerGroup(Composite parent, Listener listener, boolean allowNewContainerName,
				String message, boolean showClosedProjects)
		{
			super(parent, listener, allowNewContainerName, message, showClosedProjects);
		}
		protected boolean validateContainer()
		{
			IPath path = getContainerFullPath();
			// empty folder
			if (path == null)
			{
				problemType = PROBLEM_CONTAINER_EMPTY;
				problemMessage = IDEWorkbenchMessages.ResourceGroup_folderEmpty;
				return false;
			}
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			// non-existent project
			String projectName = path.segment(0);
          	// A path with no segments has no project name.
          	if (projectName == null || !workspace.getRoot().getProject(projectName).exists())
			{
				problemType = PROBLEM_PROJECT_DOES_NOT_EXIST;
				problemMessage = IDEWorkbenchMessages.ResourceGroup_noProject;
				return false;
			}
			IWorkspaceRoot root = workspace.getRoot();
			// path exists, but folder is already occupied by a file
			while (path.segmentCount() > 1)
			{
				// IWorkspaceRoot.getFile needs at least two segments, which is why the loop stops
				// at one segment.
				if (root.getFile(path).exists())
				{
					problemType = PROBLEM_PATH_OCCUPIED;
					problemMessage = NLS.bind(IDEWorkbenchMessages.ResourceGroup_pathOccupied, path.makeRelative());
					return false;
				}
				path = path.removeLastSegments(1);
			}
			return true;
		}

		public String getProblemMessage()
		{
			return problemMessage;
		}

		public int getProblemType()
		{
			return problemType;
		}
	}
}
