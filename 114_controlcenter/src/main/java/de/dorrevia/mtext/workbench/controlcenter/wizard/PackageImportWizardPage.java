package de.dorrevia.mtext.workbench.controlcenter.wizard;

import de.dorrevia.mtext.workbench.controlcenter.HelpIds;
import de.dorrevia.mtext.workbench.controlcenter.Messages;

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
 * Page for importing a package: picks an existing *.mtxp file, a target workspace container and an
 * overwrite option. It listens to the container group's events so that it can revalidate.
 */
public class PackageImportWizardPage extends WizardPage implements Listener {

	/**
	 * Adds validation to the container selection group and exposes the result as a problem type
	 * and message.
	 */
	private static class ContainerGroup extends ContainerSelectionGroup {

		// constants
		public static final int PROBLEM_NONE = 0;
		public static final int PROBLEM_CONTAINER_EMPTY = 5;
		public static final int PROBLEM_PROJECT_DOES_NOT_EXIST = 6;
		public static final int PROBLEM_PATH_OCCUPIED = 8;
        
        private String problemMessage = ""; //$NON-NLS-1$
        private int problemType = PROBLEM_NONE;

		public ContainerGroup(Composite parent, Listener listener,
				boolean allowNewContainerName, String message, boolean showClosedProjects) {
			super(parent, listener, allowNewContainerName, message, showClosedProjects);
		}

		protected boolean validateContainer() {
            // get the path represented by this group
            IPath containerFullPath = getContainerFullPath();
            // When no path is entered, the container check passes.
            if (containerFullPath == null) {
                return true;
            }
            
            IWorkspace workspace = ResourcesPlugin.getWorkspace();
            
            // segment(0) is null for a path without segments, which is reported as a missing
            // project.
            String projectName = containerFullPath.segment(0);
            
            // check the existence of the container's first segment (project)
            if (projectName == null || !workspace.getRoot().getProject(projectName).exists()) {
                problemType = PROBLEM_PROJECT_DOES_NOT_EXIST;
                problemMessage = IDEWorkbenchMessages.ResourceGroup_noProject;
                return false;
            }
	        
            // ensure that no file occupies the chosen path or one of its parents
            IWorkspaceRoot root = workspace.getRoot();
            IPath tempPath = containerFullPath;
            // Checks the full path and each parent, but never the project segment. getFile needs
            // at least two segments. For /P/a/b this checks /P/a/b, then /P/a.
            while (tempPath.segmentCount() > 1) {
            	if (root.getFile(tempPath).exists()) {
            		problemType = PROBLEM_PATH_OCCUPIED;
	                problemMessage = NLS.bind(
	                        IDEWorkbenchMessages.ResourceGroup_pathOccupied, tempPath.makeRelative());
	                return false;
            	}
            	tempPath = tempPath.removeLastSegments(1);
            }

	        return true;
		}

		public String getProblemMessage() {
			return problemMessage;
		}

		public int getProblemType() {
			return problemType;
		}

	}

	private IStructuredSelection mCurrentSelection;

	private ContainerGroup mContainerGroup;

	private FileFieldEditor mFileNameEditor;
	
	/**
	 * Holds a path given before createControl built the container group. It is applied when the
	 * field is first populated.
	 */
	private IPath initialContainerFullPath;    

	/** the checkbox to overwrite any existing resources. */
	private Button mOverwriteCheckButton;

	public PackageImportWizardPage(String pageName, IStructuredSelection selection) {
		super(pageName);
		setPageComplete(false);
		mCurrentSelection = selection;
		setTitle(pageName);
		setDescription(Messages.getString("PackageImportWizardPage.DESCRIPTION")); //$NON-NLS-1$
	}

	public void createControl(Composite parent) {
		initializeDialogUnits(parent);

		Composite topLevel = new Composite(parent, SWT.NONE);
		HelpIds.setHelpContextId(topLevel, "ID_PackageImportWizardSelectionPage"); //$NON-NLS-1$
		topLevel.setLayout(new GridLayout());
		topLevel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | 
                			                GridData.HORIZONTAL_ALIGN_FILL));
		topLevel.setFont(parent.getFont());

		// The filename editor is built before the container group; validatePage treats a missing
		// editor as incomplete.
		createFilenameControl(topLevel);
		mContainerGroup = new ContainerGroup(topLevel, this, true, Messages.getString("PackageImportWizardPage.TARGET_FOLDER_LABEL"), false); //$NON-NLS-1$
		
		// create the options (Overwrite existing)
		createOverwriteButton(topLevel);

		// initialize all elements
		initialPopulateContainerNameField();
		
		// Only the messages are affected; the result is not applied. The page stays incomplete, as
		// set in the constructor, until the first change event.
		validatePage();
		
		// the very last thing to do: get the error message set right
		setErrorMessage(null);
		setMessage(null);
		
		setControl(topLevel);
	}

	public IPath getContainerFullPath() {
        return mContainerGroup.getContainerFullPath();
    }

	/**
	 * Container group changes arrive here and recompute page completeness.
	 */
	public void handleEvent(Event event) {
		setPageComplete(validatePage());
	}

    /**
     * Set an initially selected container name.  Users will want to import into
     * this container by default.
     */
    protected void initialPopulateContainerNameField() {
    	// A path set through setContainerFullPath takes precedence over the workbench selection.
    	if (initialContainerFullPath != null)
            mContainerGroup.setSelectedContainer(containerForPath(initialContainerFullPath));
        else {
	        // Only the first selected element is used; mCurrentSelection must not be null.
	        Iterator resources = mCurrentSelection.iterator();
	        if (resources.hasNext()) {
	            Object object = resources.next();
	
	            IResource selectedResource = null;
	            if (object instanceof IResource)
	                selectedResource = (IResource) object;
	            else if (object instanceof IAdaptable)
	                selectedResource = (IResource) ((IAdaptable)object).getAdapter(IResource.class);
	            if (selectedResource != null) {
	                // A selected file resolves to its parent; an inaccessible resource, such as a
	                // closed project, leaves the field empty.
	                if (selectedResource.getType() == IResource.FILE)
	                    selectedResource = selectedResource.getParent();
	                if (selectedResource.isAccessible())
	                    mContainerGroup.setSelectedContainer(containerForPath(selectedResource.getFullPath()));
	            }
	        }
        }
    }

    /**
     * Set an initial container to import into.
     */
    public void setContainerFullPath(IPath path) {
    	// Before createControl there is no group yet, so the path is kept for
    	// initialPopulateContainerNameField.
    	if (mContainerGroup == null)
    		initialContainerFullPath = path;
    	else
    		mContainerGroup.setSelectedContainer(containerForPath(path));
    }

    /**
     * Given an IPath representing an IResource's full path, return the nearest
     * existing container of that resource, or <code>null</code> if none exists.
     */
    private IContainer containerForPath(IPath path) {
    	// Walks up from the member to its first container, e.g. /P/a/x.txt gives folder /P/a. If
    	// the path itself does not exist, findMember yields null and so does this method.
    	Object selectedContainer = ResourcesPlugin.getWorkspace().getRoot().findMember(path); 
		while (true) {
			if (selectedContainer instanceof IContainer)
				return (IContainer)selectedContainer;
			else if (selectedContainer != null)
				selectedContainer = ((IResource)selectedContainer).getParent();
			else
				return null;
		}
    }

	/**
	 * Check the rules of this page to ensure that the finish button should be enabled.
	 * @return boolean  <code>true</code> if validation succeeded and there is enough
	 *   				information to enable the finish button, otherwise <code>false</code>
	 */
	protected boolean validatePage() {

		boolean valid = true;
		
		// container
        if (!mContainerGroup.validateContainer()) {
			// This problem type is shown as a plain message rather than an error.
			if (mContainerGroup.getProblemType() == ContainerGroup.PROBLEM_CONTAINER_EMPTY) {
				setMessage(mContainerGroup.getProblemMessage());
				setErrorMessage(null);
			} else  
				setErrorMessage(mContainerGroup.getProblemMessage());
			valid = false;      	
        }

        // ensure there is an import filename
        if (mFileNameEditor == null) {
        	valid = false;
        	setErrorMessage(null);
        } else if (!mFileNameEditor.isValid()) {
        	valid = false;
        	// Runs after the container check, so the filename error replaces a container error.
        	setErrorMessage(mFileNameEditor.getErrorMessage());        	
        }
	
		// Both messages are cleared only when every check passed.
		if (valid) {
			setErrorMessage(null);
			setMessage(null);
		}
		
		return valid;
	}
	
	public void setVisible(boolean val) {
		super.setVisible(val);
		if (val) {
			mFileNameEditor.setFocus();
		}
	}
	
	private void createFilenameControl(Composite parent) {
		Composite fileSelectionArea = new Composite(parent, SWT.NONE);
		GridData fileSelectionData = new GridData(GridData.FILL_HORIZONTAL);
		fileSelectionArea.setLayoutData(fileSelectionData);
		//There will be 3 columns, the label, the entry field and the button
		GridLayout fileSelectionLayout = new GridLayout();
		// Three columns hold the label, the text field and the browse button of the
		// FileFieldEditor.
		fileSelectionLayout.numColumns = 3;
		fileSelectionLayout.makeColumnsEqualWidth = false;
		fileSelectionLayout.marginWidth = 0;
		fileSelectionLayout.marginHeight = 0;
		fileSelectionArea.setLayout(fileSelectionLayout);

		// true enforces an absolute path. SWT.NONE is 0, the value of
		// StringFieldEditor.VALIDATE_ON_KEY_STROKE.
		mFileNameEditor = new FileFieldEditor("fileSelect", Messages.getString("PackageImportWizardPage.SELECT_FILE_TITLE"), true, SWT.NONE, fileSelectionArea);  //$NON-NLS-1$ //$NON-NLS-2$ 
		String[] extentions = {"*.mtxp"};  //$NON-NLS-1$
		// An empty field is invalid, so the page cannot complete without a file.
		mFileNameEditor.setEmptyStringAllowed(false);
		mFileNameEditor.setFileExtensions(extentions);
		// Every value or validity change of the editor revalidates the page.
		mFileNameEditor.setPropertyChangeListener(new IPropertyChangeListener() {
					
					public void propertyChange(PropertyChangeEvent event) {
						setPageComplete(validatePage());
					}
					
				});
	};
	
	/**
     * Creates the overwrite checkbox.
     * 
     * @param parent the parent control
     */
    private void createOverwriteButton(Composite parent) {
		mOverwriteCheckButton = new Button(parent, SWT.CHECK);
        mOverwriteCheckButton.setText(Messages.getString("PackageImportWizardPage.OVERWRITE_BUTTON")); //$NON-NLS-1$
    }

    /**
     * Valid only after createControl has built the checkbox.
     */
    boolean isOverwriteExisting() {
        return mOverwriteCheckButton.getSelection();
    } 

	public File getSelectedFile() {
		// Meaningful once the editor is valid: the value is then a non-empty absolute path to an
		// existing file.
		return new File(mFileNameEditor.getStringValue());
	}
	
    /**
     * Validates the target location of the linked resource. This implementation
     * accepts every location.
     * 
     * @return an OK status
     */
    protected IStatus validateLinkedResource() {
    	return new Status(IStatus.OK, "de.dorrevia.mtext.workbench.controlcenter", IStatus.OK, "", null);  //$NON-NLS-1$ //$NON-NLS-2$

    }
}
