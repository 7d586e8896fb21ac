package de.dorrevia.mtext.workbench.common.wizard;

import de.dorrevia.mtext.afpbox.tools.extractresources.AFPNameBlacklist;
import de.dorrevia.mtext.workbench.common.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;

/**
 * Wizard page for the afp resource extractor. This page allows to select a list of afp files
 * and the target folder for the resulting resources.
 * 
 */
public class AfpResourceExtractionWizardPage extends WizardPage
{
	
	/** The default number of requested occurrences. */
	private static final String DEFAULT_NUMBER_OF_OCCURRENCES = "2";
	
	/** The default minimal file size. */
	private static final String DEFAULT_MINIMAL_FILE_SIZE     = "1024";
	
	/** The allowed extensions for the afp input file. */
	private final static String[] ALLOWED_EXTENSIONS = {"*.afp"};
	
	/** The flags indicating which resources are to be extracted. Determined by resource type */
	private int mFlags = 0;

	/** List for displaying and maintaining the input files. */
	private List<File> mFileList = new ArrayList<File>();
	
	/** The field that contains the requested number of occurrences of a file. */
	private Text mNumberOfOccurrencesText;
	
	/** The field that contains the minimal file size. */
	private Text mMinimalSizeText;
	
	/** The target container. */
	private String mContainerName = "";

	/** Number of columns. */
	private static final int COLUMNS_COUNT = 3;
	
	/** Flag that indicates whether we have a valid input. */
	private Boolean mValidInput;
	
	/** List containing the option input objects. */
	private List<Control> mExtractionOptionsControls;
	
	/**
	 * Create the wizard page.
	 * @param pageName name of the page
	 * @param selection selection of the wizard as passed by calling instance. May be used to get the selected container
	 */
    public AfpResourceExtractionWizardPage(String pageName, IStructuredSelection selection)
	{
        super(pageName);
		mValidInput = null;
        setTitle(pageName);
		// selection must not be null. With exactly one selected element, a container is used
		// directly and a file contributes its parent. Any other selection leaves the target as the
		// empty initial value.
		if (selection.size() == 1)
		{
			Object selected = selection.getFirstElement();
			if (selected instanceof IContainer)
			{
				this.mContainerName = ((IContainer)selected).getFullPath().toString();
			}
			else
			if (selected instanceof IFile)
			{
				this.mContainerName = ((IFile)selected).getParent().getFullPath().toString();
			}
		}
        setDescription(Messages.getString("AfpResourceExtractionWizardPage.RESOURCE_PAGE_DESCRIPTION")); //$NON-NLS-1$
    }

	/**
	 * Create the UI's of the wizard page.
	 */
	public void createControl(Composite parent)
	{
		Composite topLevel = new Composite(parent, SWT.NONE);
		topLevel.setLayout(new GridLayout());
		topLevel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));
		topLevel.setFont(parent.getFont());
		createFileSelectionArea(topLevel);
		createExtractionOptions(topLevel);
		setControl(topLevel);
		// This must run after createExtractionOptions, because validateInput iterates
		// mExtractionOptionsControls, which is null until then.
		setPageComplete(validatePage());
	}
	
	/**
	 * Creates the UI's for maintaining the input file list.
	 * @param parent the parent control
	 */
	@SuppressWarnings("deprecation")
	private void createFileSelectionArea(Composite parent)
	{
		Composite fileSelectionArea = new Composite(parent, SWT.NONE);
		GridData fileSelectionData = new GridData(GridData.FILL_HORIZONTAL);

		fileSelectionArea.setLayoutData(fileSelectionData);

		GridLayout fileSelectionLayout = new GridLayout();
		fileSelectionLayout.numColumns = COLUMNS_COUNT;
		fileSelectionLayout.makeColumnsEqualWidth = false;
		fileSelectionLayout.marginWidth = 0;
		fileSelectionLayout.marginHeight = 0;
		fileSelectionArea.setLayout(fileSelectionLayout);

		GridData labelData = new GridData(GridData.FILL_HORIZONTAL);
		// The label spans all COLUMNS_COUNT columns. The viewer and the container text take two
		// columns each, which leaves the third for a button composite.
		labelData.horizontalSpan = COLUMNS_COUNT;

		GridData viewerData = new GridData(GridData.FILL_HORIZONTAL);
		viewerData.horizontalSpan = 2;

		GridData textData = new GridData(GridData.FILL_HORIZONTAL);
		textData.horizontalSpan = 2;

		// Info label
		Label label = new Label(fileSelectionArea, SWT.NONE);
		label.setLayoutData(labelData);
		label.setText(Messages.getString("AfpResourceExtractionWizardPage.SELECT_AFP_FILE")); //$NON-NLS-1$

		// Selection list
		final ListViewer listViewer = new ListViewer(fileSelectionArea);
		listViewer.setLabelProvider(new LabelProvider()
		{
			@Override
			public String getText(Object element)
			{
				return ((File)element).getAbsolutePath().toString();
			}
		});
		listViewer.setContentProvider(new IStructuredContentProvider() 
		{
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) 
			{
			}
			
			public void dispose() 
			{
			}
			
			public Object[] getElements(Object inputElement)
			{
				// This returns a snapshot of mFileList, so listViewer.refresh() is needed after
				// every change to the list.
				return mFileList.toArray();
			}
		});
		listViewer.setInput(mFileList);
		listViewer.getControl().setLayoutData(viewerData);

		// Button composite
		Composite buttonComp = createButtonComposite(fileSelectionArea);
		GridData buttonData = new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_BEGINNING);
		buttonData.widthHint = 90;

		// "Add" button
		Button addButton = new Button(buttonComp, SWT.PUSH);
		addButton.setLayoutData(buttonData);
		addButton.setText(Messages.getString("AfpResourceExtractionWizardPage.ADD_CAPTION")); //$NON-NLS-1$
		addButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				List<File> newList = openFileDialog(ALLOWED_EXTENSIONS);
				for (File f : newList)
				{
					// File.equals compares abstract paths, so a file picked again under the same
					// path is listed only once.
					if (!mFileList.contains(f))
					{
						mFileList.add(f);
					}
					// This runs once per returned file. If the dialog is cancelled or none of the
					// chosen files exist, both the list and the option state stay unchanged.
					validateInput();
				}
				listViewer.refresh();
			}
		});

		// "Remove" button
		final Button removeButton = new Button(buttonComp, SWT.PUSH);
		removeButton.setLayoutData(buttonData);
		removeButton.setText(Messages.getString("AfpResourceExtractionWizardPage.REMOVE_CAPTION")); //$NON-NLS-1$
		removeButton.setEnabled(false);
		removeButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				IStructuredSelection selection = (IStructuredSelection)listViewer.getSelection();
				// This removes every selected entry. The selection holds the File objects supplied
				// by the content provider.
				mFileList.removeAll(selection.toList());
				listViewer.refresh();
				validateInput();
			}
		});
		listViewer.addSelectionChangedListener(new ISelectionChangedListener()
		{
			public void selectionChanged(SelectionChangedEvent event)
			{
				// Remove is enabled only while at least one entry is selected, matching its
				// disabled start state.
				removeButton.setEnabled(!listViewer.getSelection().isEmpty());
			}
		});

		{
			Label targetLabel = new Label(fileSelectionArea, SWT.NONE);
			targetLabel.setText(Messages.getString("AfpResourceExtractionWizardPage.CONTAINER_GROUP_MESSAGE")); //$NON-NLS-1$
			targetLabel.setLayoutData(labelData);

			final Text containerText = new Text(fileSelectionArea, SWT.SINGLE | SWT.BORDER);
			containerText.setLayoutData(textData);
			containerText.setText(mContainerName);
			containerText.addModifyListener(new ModifyListener()
			{
				public void modifyText(ModifyEvent e)
				{
					mContainerName = containerText.getText();
					// Page completion depends only on a non-empty container name. The file list
					// only enables or disables the option controls.
					setPageComplete(validatePage());
				}
			});
	
			// "Browse" button
			Composite browseButtonComp = createButtonComposite(fileSelectionArea);
			Button button = new Button(browseButtonComp, SWT.PUSH);
			button.setLayoutData(buttonData);
			button.setText(Messages.getString("AfpResourceExtractionWizardPage.BROWSE_CAPTION")); //$NON-NLS-1$
			button.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					// open the directory dialog
					ContainerSelectionDialog dialog = new ContainerSelectionDialog(getShell(),
							ResourcesPlugin.getWorkspace().getRoot(), true,
							Messages.getString("AfpResourceExtractionWizardPage.CHOOSE_TARGET_CONTAINER"));
					if (dialog.open() == Window.OK)
					{
						Object[] result = dialog.getResult();
						if (result != null)
						{
							// The first result is the selected container's workspace path. Setting
							// the text fires the modify listener above, which updates
							// mContainerName and page completion.
							containerText.setText(result[0].toString());
						}
					}
				}
			});
		}
	}
	
	/**
	 * Helper method which creates a composite for a group of related buttons.
	 */
	private Composite createButtonComposite(Composite parent)
	{
		Composite buttonComp = new Composite(parent, SWT.NONE);
		buttonComp.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		GridLayout buttonLayout = new GridLayout();
		buttonLayout.marginHeight = 0;
		buttonLayout.marginWidth = 0;
		buttonComp.setLayout(buttonLayout);
		return buttonComp;
	}
	
	/**
	 * Creates the ui's for reading the extraction options.
	 * @param parent the parent composite
	 */
	private void createExtractionOptions(Composite parent)
	{
		Composite optionsArea = new Composite(parent, SWT.NONE);
		GridData optionsData = new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.FILL_BOTH);

		optionsArea.setLayoutData(optionsData);

		GridLayout optionsLayout = new GridLayout();
		optionsLayout.numColumns = 3;
		optionsLayout.makeColumnsEqualWidth = false;
		optionsLayout.marginWidth = 0;
		optionsLayout.marginHeight = 0;
		optionsArea.setLayout(optionsLayout);
			
		mExtractionOptionsControls = new ArrayList<Control>();
		// add option to configure  requested occurrences
		
		Label label1 = new Label(optionsArea, SWT.NONE);
		label1.setText(Messages.getString("AfpResourceExtractionWizardPage.NUMBER_OF_OCCURRENCES")); //$NON-NLS-1$
		this.mNumberOfOccurrencesText = new Text(optionsArea, SWT.BORDER);
		GridData gd = new GridData();
		gd.horizontalSpan = 2;
		this.mNumberOfOccurrencesText.setLayoutData(gd);
		mExtractionOptionsControls.add(label1);
		mExtractionOptionsControls.add(mNumberOfOccurrencesText);
		mNumberOfOccurrencesText.setText(DEFAULT_NUMBER_OF_OCCURRENCES);
		
		Label label2 = new Label(optionsArea, SWT.NONE);
		// The label text is formatted with the unit suffix "(Bytes)", since the value is a byte
		// count.
		label2.setText(Messages.format("AfpResourceExtractionWizardPage.MINIMAL_FILE_SIZE", "(Bytes)")); //$NON-NLS-1$
		this.mMinimalSizeText = new Text(optionsArea, SWT.BORDER);
		this.mMinimalSizeText.setLayoutData(gd);
		mExtractionOptionsControls.add(label2);
		mExtractionOptionsControls.add(mMinimalSizeText);
		
		mMinimalSizeText.setText(DEFAULT_MINIMAL_FILE_SIZE);
		
	}
	
	/**
	 * Returns the extraction flags that determine the resources to be extracted.
	 * @return the flags
	 */
	public int getFlags()
	{
		return mFlags;
	}
	
	/**
	 * Returns the resource blacklist built from those of the given resources that do not exist in the target container.
	 * @param targetContainer, the target container, must neither be null nor empty
	 * @param currentResources, the current set of resources, must not be null, may be empty
	 * @return the resource blacklist, not null
	 */
	public AFPNameBlacklist getBlackList(IContainer targetContainer, List<String> currentResources)
	{
		return new ContainerBasedAFPNameBlacklist(targetContainer, currentResources);
	}
	
	/**
	 * Returns the number of occurrences of a file required for storing it as a resource.
	 * @return the requested number of occurrences. Negative value indicates invalid user input.
	 */
	public int getNumberOfOccurrences()
	{
		try
		{
			// Empty, non-numeric or out-of-int-range text throws NumberFormatException and gives
			// -1. A typed negative number is returned as is, so callers must treat any negative
			// value as invalid.
			return Integer.valueOf(mNumberOfOccurrencesText.getText());
		}
		catch (Exception e)
		{
			return -1;
		}
	}
	
	/**
	 * Returns the file size threshold for storing a file as a resource.
	 * @return the file size to exceed for storing a file as resource. Negative value indicates invalid user input.
	 */
	public int getMinimalFileSize()
	{
		try
		{
			// This follows the same parsing rules as getNumberOfOccurrences: "1k" gives -1, "2048"
			// gives 2048.
			return Integer.valueOf(mMinimalSizeText.getText());
		}
		catch (Exception e)
		{
			return -1;
		}
	}
	
	/**
	 * Returns the full path of the container where the resources have to be saved.
	 * @return the full path of the container where the resources have to be saved.
	 */
	public IPath getContainerFullPath()
	{
		return new Path(mContainerName);
	}
	
	/**
	 * Performs various input validations.
	 */
	private boolean validatePage()
	{
		validateInput();
		if (mContainerName == null || mContainerName.isEmpty())
		{
			return false;
		}
		return true;
	}

	private void validateInput()
	{
		Boolean newState = mFileList != null && !mFileList.isEmpty();
		// mValidInput starts as null, so the first call always differs and sets the enabled state
		// of the option controls. After that the controls are touched only when the file list
		// flips between empty and non-empty. Autoboxing yields the cached Boolean.TRUE and
		// Boolean.FALSE, so this reference comparison acts as a value comparison.
		if (newState != mValidInput) 
		{
			mValidInput = newState;
			enableExtractionOptions(mValidInput);
		}
	}


	private void enableExtractionOptions(boolean validInput)
	{
		for (Control ctrl : mExtractionOptionsControls)
		{
			ctrl.setEnabled(validInput);
		}
	}
	
	/**
	 * Returns the input file list.
	 */
	public List<File> getInputFiles()
	{
		return mFileList;
	}

	/**
	 * Opens a file dialog and returns the existing files among those selected.
	 */
	private List<File> openFileDialog(String[] extensions)
	{
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN | SWT.MULTI | SWT.SHEET);
		if (extensions != null)
		{
			dialog.setFilterExtensions(extensions);
		}

		String singleResult = dialog.open();
		// the dialog was cancelled
		if (singleResult == null)
		{
			return new ArrayList<File>();
		}
		// dialog.open() returns the full path of the first selected file. Dropping its last
		// segment gives the directory, and each name from getFileNames() is appended to it. For
		// example "C:/in/a.afp" with names "a.afp" and "b.afp" yields "C:/in/a.afp" and
		// "C:/in/b.afp".
		IPath path = new Path(singleResult).removeLastSegments(1);
		String[] fileNames = dialog.getFileNames();
		List<File> fileList = getFileList(path, fileNames);
		return fileList;
	}

	/**
	 * Builds the list of existing files from the given path and file names.
	 * @param path the file path
	 * @param fileNames the list of file names
	 */
	public List<File> getFileList(IPath path, String[] fileNames)
	{
		List<File> files = new ArrayList<File>();
		for (int i = 0; i < fileNames.length; i++)
		{
			String part = path.append(fileNames[i]).toString().trim();
			// The quote check applies to the whole combined, trimmed path, not only to the file
			// name.
			if (part.startsWith("\"") && part.endsWith("\"")) //$NON-NLS-1$
			{
				part = part.substring(1, part.length() - 1);
			}
			if (part.length() > 0)
			{
				File f = new File(part);
				// Paths that do not exist on disk are dropped without notice, so the result may be
				// shorter than fileNames, or empty.
				if (f.exists())
				{
					files.add(f);
				}
			}
		}
		return files;
	}
	
	/**
	 * Implementation of {@link AFPNameBlacklist} that scans a given list of current resource names 
	 * for resources that do not exist in a given workspace container and uses these names as blacklist. 
	 */
	private static class ContainerBasedAFPNameBlacklist implements AFPNameBlacklist
	{
		
		/** The list containing all resources to blacklist. */
		private final List<String> resourceBlacklist;

		/**
		 * Creates a resource blacklist for resources that do not exist in the given target container.
		 * @param targetContainer, the target container, must neither be null nor empty
		 * @param currentResources, the current set of resources, must not be null, may be empty
		 */		
		public ContainerBasedAFPNameBlacklist(IContainer targetContainer, List<String> currentResources)
		{
			resourceBlacklist = loadBlacklist(targetContainer, currentResources);
		}


		/* (non-Javadoc)
		 * @see de.dorrevia.mtext.afpbox.tools.extractresources.AFPNameBlacklist#isNameBlacklisted(java.lang.String)
		 */
		public boolean isNameBlacklisted(String resourceName)
		{
			// This is an exact, case-sensitive string match through List.contains.
			return resourceBlacklist.contains(resourceName);
		}

		/**
		 * Lists all given resources that do not exist in the given target container.
		 * @param container, the target container, must not be null or empty
		 * @param currentResources, the current set of resources, must not be null, may be empty
		 * @return the list of missing resources, not null, empty if all of the specified resources exist in the given container.
		 */
		private List<String> loadBlacklist(IContainer container, List<String> currentResources)
		{
			List<String> blacklist = new ArrayList<String>();
			for (String res : currentResources)
			{
				// Each name is resolved relative to the container, and names not found there form
				// the blacklist. An empty input list yields an empty blacklist.
				if (!container.exists(new Path(res)))
				{
					blacklist.add(res);
				}
			}
			return blacklist;
		}
		
	}
	
}
