package de.dorrevia.mtext.workbench.project.wizard;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.wizard.ProjectConfigurationXMLReader;
import de.dorrevia.mtext.workbench.project.Messages;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorValueProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.ValueChangeListenerAdapter;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.internal.core.PackageFragmentRoot;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;

/**
 * A wizard page that lets the user add languages.
 * 
 */
public class AddLanguagesPage extends WizardPage {

	/**
	 * Page name. 
	 */
	private static final String PAGE_NAME = Messages.getString("AddLanguagesPage.PAGE_NAME"); //$NON-NLS-1$

	/**
	 * Page description. 
	 */
	private static final String PAGE_DESCRIPTION =
		Messages.getString("AddLanguagesPage.PAGE_DESCRIPTION"); //$NON-NLS-1$

	/**
	 * The currently selected project element
	 */
	private IStructuredSelection mSelection;
	
	/**
	 * The current selected project.
	 */
	private IProject mCurrentProject;

	/**
	 * Helper to access the project configuration.
	 */
	private 	IProjectConfigurationXmlHelper mHelper;
	
	/**
	 * Composite containing the editor of this page 
	 */
	private Composite mTableContent;
	
	/**
	 * Field to enter project selection.
	 */
	private Text mProjectText;
	
	/**
	 * Editor controls.
	 */
	private INodeEditorValueProvider mLanguageEditor;
	
	/**
	 * Specifies if the wizard was initialized with null
	 * selection(e.g. handler of wizard called via main menu)
	 */
	private boolean mInitializedWithNullSelection = false;

	/**
	 * Modify listener to validate the PageComplete
	 */
	private ModifyListener mModifyListener = new ModifyListener()
	{
		// Revalidates on every edit of the project name field.
		public void modifyText(ModifyEvent e)
		{
			boolean status = validatePageComplete();
			setPageComplete(status);
		}
	};
	
	/**
	 * Constructor
	 * @param pageName
	 */
	protected AddLanguagesPage(String pageName, String title, ImageDescriptor titleImage) {
		super(pageName, title, titleImage);
	}

	/**
	 * Constructor
	 */
	protected AddLanguagesPage() {
		// The page name also serves as the title.
		super(PAGE_NAME);
		setTitle(PAGE_NAME);
		setDescription(PAGE_DESCRIPTION);
	}
	
	/**
	 * Initialize the page with current Javaproject selections
	 */
	public void init(IStructuredSelection aSelection)
	{
		// Must be called before createControl, because the selection is read when the project
		// field is filled.
		mSelection = aSelection;
	}

	/**
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent) {

		// container which holds all the components of the wizard page
		final Composite container = new Composite(parent, SWT.NONE);

		// set the font of the parent to this container 
		Font font = parent.getFont();

		// container data 
		GridLayout layout = new GridLayout(1, false);
		container.setLayout(layout);
		container.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		container.setFont(font);

		// Order matters. The project field resolves mCurrentProject from the selection first, so
		// createLanguagesTable can build the editor for that project straight away.
		createProjectField(container);	
		createLanguagesTable(container);
		setControl(container);
	}

	/*
	 * @see WizardPage#setVisible
	 */
	@Override
	public void setVisible(boolean visible) {
		// Validation runs each time the page is shown, so the message and completeness match the
		// current text.
		if (visible) {
			// page is just visible
			boolean status = validatePageComplete();
			setPageComplete(status);
		}
		super.setVisible(visible);
	}	
	
	IProject getProject() {
		return mCurrentProject;
	}
	
	/**
	 * Returns an empty list when no helper exists yet or the configuration cannot be read.
	 */
	List<Locale> getLanguages() {
		if (mHelper != null) {
			try {
				return CommonPlugin.getInstance().getProjectLanguages(
						new ProjectConfigurationXMLReader(mHelper.getDocument()));
			} catch (IOException e) {
				return Collections.emptyList();
			}
		}
		return Collections.emptyList();
	}
	
	/**
	 * Requires mHelper, which exists only after an editor has been created for a project.
	 */
	void saveLanguages() throws CoreException {
		mHelper.saveConfiguration(getProject()); 
	}
	
	/**
	 * Checks run in order: empty name, invalid name, missing project, no languages. An empty name
	 * is shown as a plain message rather than an error. The first three failures hide the table
	 * and clear mCurrentProject.
	 */
	private boolean validatePageComplete() {
		IWorkspace workspace = IDEWorkbenchPlugin.getPluginWorkspace();
		String projectName = getProjectTextContent();
		
		if (projectName.equals("")) { //$NON-NLS-1$
			setErrorMessage(null);
			setMessage(Messages.getString("AddLanguagesPage.ERROR_NOT_SELECTED")); //$NON-NLS-1$
			setLangTableVisibility(false);
			mCurrentProject = null;
			return false;
		}

		IStatus nameStatus = workspace.validateName(projectName, IResource.PROJECT);
		if (!nameStatus.isOK()) {
			setErrorMessage(nameStatus.getMessage());
			setLangTableVisibility(false);
			mCurrentProject = null;
			return false;
		}

		IProject handle = getProjectHandle();
		if (!handle.exists()) {
			setErrorMessage(Messages.getString("AddLanguagesPage.ERROR_PROJECT_DOESNT_EXIST") ); //$NON-NLS-1$
			setLangTableVisibility(false);
			mCurrentProject = null;
			return false;
		}
		setLangTableVisibility(true);
		// The editor is rebuilt only when the project actually changes. Since failed checks clear
		// mCurrentProject, returning to a valid name always rebuilds it.
		setCurrentProject(handle);
		
		// The language check is skipped while mTableContent is still null. This happens during the
		// initial setText in createProjectField.
		if (mTableContent != null && getLanguages().isEmpty()) {
			setMessage(
					Messages.getString("AddLanguagesPage.MESSAGE_LANG_SELECT")); //$NON-NLS-1$
			setErrorMessage(null);
			return false;
		}
		
		setErrorMessage(null);
		setMessage(null);
		
		return true;
	}

	/**
	 * Null-safe equality: null equals only null.
	 */
	private boolean equals(Object aObject1, Object aObject2) {
		if (aObject1 == null) {
			if (aObject2 == null) {
				return true;
			} else {
				return false;
			}
		} 
		
		return aObject1.equals(aObject2);
	}
	
	
	private void setCurrentProject(IProject aProject) {
		if (!equals(mCurrentProject, aProject)) {
			mCurrentProject = aProject;
			editorControl();
		}	
	}


	/**
	 * Shows the language table/editor on visible true or 
	 * hides it.
	 */
	private void setLangTableVisibility(boolean visible) {
		if (mTableContent != null) {
			mTableContent.setVisible(visible);
		}	
	}
	
	/**
	 * Disposes the editor when the table is hidden and an editor exists; otherwise the editor is
	 * (re)created. createLanguageEditor does nothing until both a project and the table exist.
	 */
	private void editorControl() {
		boolean tableContentVisibility = false;
		if (mTableContent != null) {
			tableContentVisibility = mTableContent.isVisible();
		}
		if (!tableContentVisibility && mLanguageEditor != null) {
			if (mLanguageEditor != null) {
				mLanguageEditor.getNodeEditor().dispose();
				mLanguageEditor = null;
			}
		} else {
			createLanguageEditor();
		}
	}
	
	private IProject getCurrentSelectedProject() {
		// initialize with the current resource selection
		IProject project = null;

		// instanceof is false for null, so a null selection yields no project.
		if (mSelection instanceof IStructuredSelection) {
			Object element = mSelection.getFirstElement();
			if (element instanceof IResource) {
				project = ((IResource) element).getProject();
			} else if (element instanceof PackageFragmentRoot) {
				IJavaProject jProject = ((PackageFragmentRoot) element).getJavaProject();
				project = jProject.getProject();
			} else if (element instanceof IJavaElement) {
				IJavaProject jProject = ((IJavaElement) element).getJavaProject();
				project = jProject.getProject();
			}
		}
		return project;
	}
	
	/**
	 * Creates the languages table and the editor to add languages.
	 * 
	 * @param aParent container
	 */
	private void createLanguagesTable(Composite aParent) {
		
		// container of the languages table and the editor to add languages
		mTableContent = new Composite(aParent, SWT.NONE);
		
		// set font of parent
		Font font = aParent.getFont();
		
		// Three columns are used for the language editor's layout.
		GridLayout layout = new GridLayout(3, false);
		mTableContent.setLayout(layout);
		mTableContent.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		mTableContent.setFont(font);
		
		createLanguageEditor();
	}
	
	/**
	 * Creates the language editor which lets the user enter language to add
	 * to the project.
	 */
	private void createLanguageEditor() {
		// disposes the treeeditor
		if (mLanguageEditor != null) {
			// The previous editor is disposed because each project gets its own helper and editor.
			mLanguageEditor.getNodeEditor().dispose();
		}
		if (mCurrentProject != null && mTableContent != null) {
			// create editor
			mHelper = new ProjectConfigurationXmlHelper(mCurrentProject);
			mLanguageEditor = mHelper.createLanguageEditor(mTableContent);
			
			// add listener
			mLanguageEditor.addValueChangeListener(new ValueChangeListenerAdapter()
			{
				// Any change in the language editor revalidates, so, for example, adding the first
				// language can complete the page.
				public void valueChange(final PropertyChangeEvent evt)
				{
					boolean status = validatePageComplete();
					setPageComplete(status);
				}
			});
			
			// repack editor, if wizard is initialized with blank JavaProject
			// selection(e.g. initalized via main menu)
			final Shell shell = getShell();
			if (shell != null && mInitializedWithNullSelection) {
				// Changing the shell height by one pixel forces a new layout so the freshly
				// created editor appears. This happens only once after an empty-selection start.
				shell.setSize(shell.getSize().x, shell.getSize().y -1);
				mInitializedWithNullSelection = false;
			}
		}
	}
	
	/**
	 * Creates the text fields and a browse button to select the project
	 * name.
	 * @param container
	 */
	private void createProjectField(Composite container) {
		
		// container which holds all the components of the project field
		final Composite project = new Composite(container, SWT.NONE);
		
		// set the font of the parent to this container 
		Font font = container.getFont();

		// container data 
		GridLayout layout = new GridLayout(3, false);
		project.setLayout(layout);
		project.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		project.setFont(font);
		
		// label element
		Label projectLabel = new Label(project, SWT.NONE);
		projectLabel.setText(Messages.getString(
				"AddLanguagesPage.LABEL_PROJECT_NAME")); //$NON-NLS-1$
		
		// text field element
		mProjectText = new Text(project, SWT.SINGLE | SWT.BORDER);
		mProjectText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		mProjectText.addModifyListener(mModifyListener);
		// The text is set after the listener is added, so a non-empty initial name triggers
		// validation.
		mProjectText.setText(initProjectNameText());
		
		// button element
		Button button = new Button(project, SWT.PUSH);
		button.setText(Messages.getString("AddLanguagesPage.LABEL_BROWSE_BUTTON")); //$NON-NLS-1$
		button.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent event) {
				//show a project selection dialog
				ElementListSelectionDialog dialog =
					new ElementListSelectionDialog(project.getShell(), new LanguagesLabelProvider());
				dialog.setElements(getProjects());
				dialog.setTitle(Messages.getString("AddLanguagesPage.DIALOG_TITLE")); //$NON-NLS-1$
				if (dialog.open() == Window.OK) {
					Object[] result = dialog.getResult();
					if (result != null) {
						// Only the first chosen project is used. Setting the text triggers
						// validation through mModifyListener.
						IProject currentProject = (IProject) result[0];
						mProjectText.setText(currentProject.getName());
					}
				}				
			}

			// A default selection behaves like a click.
			public void widgetDefaultSelected(SelectionEvent event) {
				widgetSelected(event);	
			}
		});
	}
	
	/**
	 * Initializes the project name shown in the project text field.
	 * If a project could be resolved from the current selection, its
	 * name is returned. Otherwise, the result is an empty string.
	 */
	private String initProjectNameText() {
		IProject project = getCurrentSelectedProject();
		if (project == null) {
			// Remembered so that the first editor created later resizes the shell.
			mInitializedWithNullSelection = true;
			return ""; //$NON-NLS-1$
		}
		setCurrentProject(project);
		return project.getName() != null ? project.getName() : ""; //$NON-NLS-1$
	}
	
	private String getProjectTextContent() {
		if (mProjectText == null) {
			return ""; //$NON-NLS-1$
		}
		// The name is trimmed, so whitespace-only input counts as empty.
		return mProjectText.getText().trim();
	}
	
	/**
	 * Returns the workspace projects.
	 */
	private IProject[] getProjects() {
		IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		
		return projects;
	}
		
	/**
	 * Returns a project handle with the project name entered in 
	 * the text field.
	 */
	private IProject getProjectHandle() {
		// Returns a handle whether or not the project exists; validatePageComplete checks
		// existence.
		return ResourcesPlugin.getWorkspace().getRoot().getProject(getProjectTextContent());
	}
}
