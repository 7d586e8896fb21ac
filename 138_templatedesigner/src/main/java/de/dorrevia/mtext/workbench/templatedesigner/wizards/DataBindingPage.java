/*
 * Lets the user either skip data binding or define one for a new dynamic document template,
 * optionally copying an existing .dataBinding file, its template content and its metadata. Picking
 * a binding file runs reloadTemplateContent, which records the file, checks completeness and calls
 * load; load discards the in-memory SourceCode, rebuilds it from a ".BASE <project>" line plus
 * content taken from the binding's template, and hands the parsed template to the provider editor.
 * The fields mSourceCode, mHelper and mDataBindingFile carry this state to the wizard's finish
 * code through getTemplateContentStream, getDataBindingFileStream and the copy methods.
 * createControl must run before setSelectedContainer, initialize or any listener, since they use
 * its widgets, and mProject must be set before the first load.
 */
package de.dorrevia.mtext.workbench.templatedesigner.wizards;

import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.format.dataprovider.DataBindingDefinition;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.SourceCode;
import de.dorrevia.mtext.util.source.SourceCodeLine;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dialogs.ResourceTypeFileDialogFilter;
import de.dorrevia.mtext.workbench.common.property.DataBindingProperties;
import de.dorrevia.mtext.workbench.common.property.ResourceProperties;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.swt.FileSelectionChangeListener;
import de.dorrevia.mtext.workbench.common.swt.FileSelectionEntry;
import de.dorrevia.mtext.workbench.common.util.MetadataLoader;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.common.wizard.FileNameSelectionComposite;
import de.dorrevia.mtext.workbench.datamapping.util.DataBindingHelper;
import de.dorrevia.mtext.workbench.templatedesigner.HelpIds;
import de.dorrevia.mtext.workbench.templatedesigner.Messages;
import de.dorrevia.mtext.workbench.templatedesigner.editor.components.DataProvidersEditorComposite;
import de.dorrevia.mtext.workbench.templatedesigner.model.DocumentTemplateLoader;
import de.dorrevia.mtext.workbench.templatedesigner.model.DocumentTemplateObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.UsesObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;

/**
 * Wizard page to define some data bindings for dynamic document templates.
 * 
 */
public class DataBindingPage extends WizardPage implements FileSelectionChangeListener
{
	/**
	 * Mirrors the define checkbox; while false the page is always complete and
	 * getTemplateContentStream returns null.
	 */
	private boolean mDefineDataBinding = true;

	private Composite mCopyFromComposite;

	private FileSelectionEntry mFileSelectionEntry;

	private FileNameSelectionComposite mFilenameEditor;

	private Composite mDataBindingComposite;

	/**
	 * Mirrors the copy-from checkbox; while true the page is complete only once a binding file is
	 * selected.
	 */
	private boolean mCopyFromExistingDataBinding = false;

	/**
	 * Chooses the copy mode in copyFromDataBinding: true copies the whole template text, false
	 * copies only its uses lines.
	 */
	private boolean mCopyTemplateContent = false;

	private DataProvidersEditorComposite mDataProviderEditor;

	private IProject mProject;

	/**
	 * In-memory template source built by load; null makes createTemporaryDocumentTemplate rebuild
	 * it, and clear and dispose release it.
	 */
	private SourceCode mSourceCode;

	/**
	 * Binding file chosen in mFileSelectionEntry, or null when none is chosen or copy-from is
	 * unchecked.
	 */
	private IFile mDataBindingFile;

	private Button mCopyFromButton;

	private Button mCopyTemplateButton;

	/**
	 * Template parsed from mSourceCode by load; updateUsesPath rewrites its uses paths when the
	 * project changes.
	 */
	private DocumentTemplateObject mDocumentTemplate;

	/**
	 * Kept so createFileSelectionComposite can apply a name that was set before the controls
	 * existed.
	 */
	private String mTemplateFileName;

	private Button mDefineDataBindingButton;

	/**
	 * Until initialize runs, isPageComplete reports true regardless of the stored state.
	 */
	private boolean mInitialized = false;
	
	/**
	 * Holds the binding definition shown in the provider editor and serialized by
	 * getDataBindingFileStream.
	 */
	private DataBindingHelper mHelper;

	private Button mCopyMetadataButton;
	/**
	 * True only while the metadata checkbox is both selected and enabled; read by the wizard
	 * through isCopyMetadata.
	 */
	protected boolean mCopyMetadataContent = false;
	
	/**
	 * Creates the page with an empty data binding.
	 */
	public DataBindingPage()
	{
		super("dataBindingPage", Messages.getString("DataBindingPageTitle"), null);

		// An empty definition exists from the start, so getDataBindingFileStream has something to
		// write even if load never runs.
		mHelper = new DataBindingHelper(false);
		mHelper.createEmptyDataBinding();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent)
	{
		Composite mainComposite = new Composite(parent, SWT.NONE);
		mainComposite.setLayout(new GridLayout());
		mainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		HelpIds.setHelpContextId(mainComposite, "ID_NewDynamicDocumentTemplateMainPage");

		mDefineDataBindingButton = new Button(mainComposite, SWT.CHECK);
		mDefineDataBindingButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		mDefineDataBindingButton.setText(Messages.getString("DefineBinding"));
		// Starts selected to match the initial value of mDefineDataBinding.
		mDefineDataBindingButton.setSelection(true);
		mDefineDataBindingButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				defineDataBindingChanged(mDefineDataBindingButton.getSelection());
			}
		});

		mDataBindingComposite = new Composite(mainComposite, SWT.NONE);
		mDataBindingComposite.setLayout(new GridLayout());
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		layoutData.horizontalIndent = 15;
		mDataBindingComposite.setLayoutData(layoutData);

		layoutData = new GridData(GridData.FILL, GridData.BEGINNING, true, false);
		createFileSelectionComposite(mDataBindingComposite, layoutData);

		layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		layoutData.horizontalIndent = 5;
		layoutData.verticalIndent = 5;
		mCopyFromButton = new Button(mDataBindingComposite, SWT.CHECK);
		mCopyFromButton.setText(Messages.getString("CopyExistingBinding"));
		mCopyFromButton.setLayoutData(layoutData);
		mCopyFromButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				super.widgetSelected(e);
				// Toggling copy-from enables the file entry and the template checkbox, and sets
				// template copying to the same state; unchecking also clears the selected file.
				mCopyFromExistingDataBinding = mCopyFromButton.getSelection();
				mFileSelectionEntry.setEnabled(mCopyFromExistingDataBinding);
				if (!mCopyFromExistingDataBinding)
				{
					mFileSelectionEntry.setDefaultEditValue("");
					mDataBindingFile = null;
					refreshCopyMetadataEnabled();
				}
				mCopyTemplateButton.setEnabled(mCopyFromExistingDataBinding);
				mCopyTemplateContent = mCopyFromExistingDataBinding;
				mCopyTemplateButton.setSelection(mCopyTemplateContent);
				// The metadata checkbox follows template copying here; refreshCopyMetadataEnabled
				// then deselects it if it cannot be enabled.
				mCopyMetadataButton.setSelection(mCopyTemplateContent);
				refreshCopyMetadataEnabled();
				// The provider list is read-only while a binding file is chosen, because its
				// providers come from that file.
				mDataProviderEditor.setReadOnly(mDataBindingFile != null);
				checkPageCompleted();
			}
		});

		layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		layoutData.horizontalIndent = 15;
		mCopyFromComposite = new Composite(mDataBindingComposite, SWT.NONE);
		mCopyFromComposite.setLayoutData(layoutData);
		mCopyFromComposite.setLayout(new GridLayout(2, false));

		mFileSelectionEntry = new FileSelectionEntry(mCopyFromComposite, SWT.NONE, null, Messages.getString("LabelCopyFrom"),
				null, ".dataBinding", false)
		{
			protected ResourceTypeFileDialogFilter createResourceTypeFileDialogFilter()
			{
				// The filter is built on each call with the current mProject, so a project change
				// made after construction is used.
				ResourceTypeFileDialogFilter filter = new ResourceTypeFileDialogFilter(mProject,
						WorkbenchResourceType.DOCUMENT_DATA_BINDING);
				return filter;
			}
		};
		// Stays disabled until copy-from is checked.
		mFileSelectionEntry.setEnabled(false);
		mFileSelectionEntry.setFileSelectionChangeListener(this);

		GridData copyTemplateButtonlayoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		copyTemplateButtonlayoutData.horizontalSpan = 2;
		mCopyTemplateButton = new Button(mCopyFromComposite, SWT.CHECK);
		mCopyTemplateButton.setText(Messages.getString("CopyExistingTemplate"));
		mCopyTemplateButton.setLayoutData(copyTemplateButtonlayoutData);
		mCopyTemplateButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// copyFromDataBinding branches on this flag, so the template content is rebuilt
				// right away.
				mCopyTemplateContent = mCopyTemplateButton.getSelection();
				reloadTemplateContent();
			}
		});
		mCopyTemplateButton.setEnabled(false);
		
		mCopyMetadataButton = new Button(mCopyFromComposite, SWT.CHECK);
		mCopyMetadataButton.setText(Messages.getString("CopyExistingMetadata"));
		GridData copyMetadataButtonlayoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		copyMetadataButtonlayoutData.horizontalSpan = 2;
		mCopyMetadataButton.setLayoutData(copyMetadataButtonlayoutData);
		mCopyMetadataButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				refreshCopyMetadataContent();
			}
		});
		mCopyMetadataButton.setEnabled(false);
		// Called while the button is disabled, so mCopyMetadataContent starts false.
		refreshCopyMetadataContent();

		mDataProviderEditor = new DataProvidersEditorComposite(mDataBindingComposite, null, mHelper);
		Table table = mDataProviderEditor.getTable();
		GridData gridData = (GridData) table.getLayoutData();
		// A minimum of the header plus two rows keeps the table usable when the wizard is small.
		gridData.minimumHeight = table.getHeaderHeight() + table.getItemHeight() * 2;
		mDataProviderEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		setControl(mainComposite);
		// mInitialized is still false here, so the page reports complete whatever the file name
		// check sets.
		checkPageCompleted();
	}

	private void refreshCopyMetadataContent()
	{
		// A disabled checkbox is forced off, so its selection cannot come back on later without
		// the user or refreshCopyMetadataEnabled selecting it.
		if (mCopyMetadataButton.getSelection() && !mCopyMetadataButton.isEnabled())
			mCopyMetadataButton.setSelection(false);
		mCopyMetadataContent = mCopyMetadataButton.getSelection() && mCopyMetadataButton.isEnabled();
	}

	/**
	 * Turning binding on reloads the source from scratch; turning it off keeps the current source,
	 * but getTemplateContentStream then returns null.
	 */
	protected void defineDataBindingChanged(boolean define)
	{
		mDefineDataBinding = define;

		mFilenameEditor.setEnabled(define);
		mCopyFromButton.setEnabled(define);
		mFileSelectionEntry.setEnabled(mCopyFromExistingDataBinding && define);
		
		if (define)
			load();
		
		checkPageCompleted();
		refreshCopyMetadataEnabled();
	}

	public void setDataBindingEnabled(boolean enabled)
	{
		// Same path as the checkbox handler, but the checkbox's own selection is left as it is.
		defineDataBindingChanged(enabled);
	}

	private void createTemporaryDocumentTemplate()
	{
		// Acts only when mSourceCode is null, which load ensures by calling clear first; the
		// source always starts with the ".BASE <project>" line from DummyDocumentReader.
		if (mSourceCode == null)
		{
			DummyDocumentReader reader = new DummyDocumentReader(mProject.getName());
			mSourceCode = new SourceCode();
			try
			{
				mSourceCode.read(reader);
			}
			catch (InvalidFolderNameException e)
			{
				// Read errors are logged and the partly read source is kept, so load still
				// produces a template.
				CommonPlugin.logError(getClass(), "Failed to read the source code", e);
			}
			catch (IOException e)
			{
				CommonPlugin.logError(getClass(), "Failed to read the source code", e);
			}
			
			if (mDataBindingFile != null)
			{
				try
				{
					mHelper.loadFromFile(mDataBindingFile);
					copyFromDataBinding();
				}
				catch (Exception e)
				{
					// On any load or copy failure the helper is reset with a null file before
					// logging.
					mHelper.loadFromFile(null);
					CommonPlugin.logError(getClass(), "Error parsing data binding file", e);
				}
			}
			else
				mHelper.createEmptyDataBinding();
		}
	}

	private void copyFromDataBinding()
	{
		if (mHelper.getDataBindingDefinition() != null)
		{
			String templateName = mHelper.getDataBindingDefinition().getTemplateName();
			if (! StringUtilities.isEmpty(templateName))
			{
				// The template name is looked up as a workspace path; a missing member leaves the
				// source holding only its ".BASE" line.
				IFile templateFile = (IFile) ResourcesPlugin.getWorkspace().getRoot().findMember(templateName);
				if (templateFile != null)
				{
					if (mCopyTemplateContent)
					{
						try
						{
							// Full copy drops the ".BASE" line read earlier and takes the
							// template's own text instead.
							mSourceCode.clear();
							mSourceCode.read(new InputStreamReader(templateFile.getContents(), templateFile.getCharset()));
							for (ISourceCodeLine scl : mSourceCode.getLines())
							{
								String line = scl.getText();
								// The match ignores case and leading spaces, so ".base Other" is
								// rewritten to ".BASE MyProject" for project MyProject; only the
								// first such line changes.
								if (!StringUtilities.isEmpty(line) && line.trim().toUpperCase().startsWith(".BASE"))
								{
									((SourceCodeLine)scl).setText(".BASE " + mProject.getName());
									break;
								}	
							}
						}
						catch (Exception e)
						{
							CommonPlugin.logError(getClass(), "Failed to read the source template content", e);
						}
					}
					else
					{
						// Uses-only mode parses the template and rewrites each data model path for
						// the new project before copying its uses line.
						DocumentTemplateObject template = DocumentTemplateLoader.loadDocumentTemplate(templateFile);
						if (template != null)
						{
							IProject templateProject = templateFile.getProject();
							for (UsesObject uses : template.getDataProviders())
							{
								IFile dataModelFile = getDataModelFile(templateProject, uses);
								if (dataModelFile != null)
								{
									// A model inside mProject gets a project-relative path; one in
									// another project keeps its full workspace path so it still
									// resolves.
									if (dataModelFile.getProject().equals(mProject))
										uses.setDataModelFile(PathUtil.toMTextPath(dataModelFile.getProjectRelativePath(), true));
									else
										uses.setDataModelFile(PathUtil.toMTextPath(dataModelFile.getFullPath(), true));
								}
								
								// Copy only the uses command
								ISourceCodeLine line = uses.getElement().getLines()[0];
		            			// Only the first line of each uses element is appended after the
		            			// ".BASE" line, keeping its tag.
		            			mSourceCode.add(line.getText(), line.getTag());
							}
						}
					}
				}
			}
		}
	}

	private IFile getDataModelFile(IProject project, UsesObject uses) {
		// Converts the stored path to workspace form and adds ".datamodel" when there is no
		// extension, so "models/order" resolves as "models/order.datamodel" in the given project.
		IPath path = new Path(PathUtil.toWorkspacePath(uses.getDataModelFile()));
		if (path.getFileExtension() == null)
			path = path.addFileExtension("datamodel");

		final IFile dataModelFile;
		// Absolute paths resolve from the workspace root, relative ones against project; null
		// means the file does not exist.
		if (path.isAbsolute())
			dataModelFile = (IFile) ResourcesPlugin.getWorkspace().getRoot().findMember(path);
		else
			dataModelFile = (IFile) project.findMember(path);
		return dataModelFile;
	}

	private void load()
	{
		// The order matters: drop the old source, rebuild it for mProject, parse it into a
		// template, then show it.
		clear();
		createTemporaryDocumentTemplate();

		// Create the new document template
		mDocumentTemplate = DocumentTemplateLoader.loadDocumentTemplate(null, null, mProject, mSourceCode, null);
		mDataProviderEditor.load(mDocumentTemplate);
	}

	private void clear()
	{
		if (mSourceCode != null)
		{
			mSourceCode.dispose();
			mSourceCode = null;
		}
	}

	protected void checkPageCompleted()
	{
		if (mDefineDataBinding)
		{
			// checkStatus reports through updateStatus, which sets completeness; only a page still
			// complete is then checked for a missing copy-from file.
			mFilenameEditor.checkStatus();
			if (isPageComplete() && mCopyFromExistingDataBinding)
			{
				setPageComplete(mDataBindingFile != null);
				checkCopyFromFile();
			}
		}
		else
		{
			// With binding off nothing is validated, and any earlier error is cleared.
			setPageComplete(true);
			setErrorMessage(null);
		}
	}

	/**
	 * Creates a file selection composite.
	 * 
	 * @param parent Parent composite.
	 * @param layoutData Layout data.
	 * 
	 * @return Returns the template name composite created.
	 */
	protected FileNameSelectionComposite createFileSelectionComposite(Composite parent, Object layoutData)
	{
		mFilenameEditor = new FileNameSelectionComposite(parent, SWT.NONE,
				"dataBinding")
		{
			// Routes the file name editor's status to the page, so the error line and completeness
			// follow the name check.
			protected void updateStatus(String errorMessage)
			{
				DataBindingPage.this.updateStatus(errorMessage);
			}
		};
		mFilenameEditor.setLayoutData(layoutData);
		// Falls back to the localized default name when no template file name has been set.
		if (mTemplateFileName == null)
			mFilenameEditor.setFileName(Messages.getString("NewDataBindingFileName"));
		else
			mFilenameEditor.setFileName(mTemplateFileName);

		return mFilenameEditor;
	}

	/**
	 * Updates the page status line.
	 */
	protected void updateStatus(String message)
	{
		// Messages are ignored while binding is off, so they cannot block the wizard.
		if (mDefineDataBinding)
		{
			setErrorMessage(message);
			setPageComplete(message == null);
		}
	}

	/**
	 * Sets the selected container.
	 * 
	 * @param container Container used for resources.
	 * @param containerName Name of the selected container name.
	 */
	public void setSelectedContainer(IContainer container, String containerName)
	{
		if (container != null)
		{
			// updateUsesPath runs before mProject changes because relative uses paths must still
			// be resolved against the old project.
			IProject newProject = container.getProject();
			updateUsesPath(mProject, newProject);
			mProject = newProject;
			mDataProviderEditor.setProject(newProject);
		}
		// A null container updates only the shown container name.
		mFilenameEditor.setContainerName(containerName);
	}

	private void updateUsesPath(IProject oldProject, IProject newProject) {
		if (mDefineDataBinding && mDocumentTemplate != null)
		{
			// Does nothing for a first project, a null one, or a reselection of the same project.
			if (oldProject != null && newProject != null && !oldProject.equals(newProject))
			{
				boolean reload = false;
				for (UsesObject uses : mDocumentTemplate.getDataProviders())
				{
					IFile dataModelFile = getDataModelFile(oldProject, uses);
					if (dataModelFile != null)
					{
						// For example a model at "models/order.datamodel" in P1 becomes a full
						// workspace path when switching to P2, and project-relative when switching
						// back to P1.
						if (dataModelFile.getProject().equals(newProject))
							uses.setDataModelFile(PathUtil.toMTextPath(dataModelFile.getProjectRelativePath(), true));
						else
							uses.setDataModelFile(PathUtil.toMTextPath(dataModelFile.getFullPath(), true));
						reload = true;
					}
				}
				// The editor reloads only when at least one uses path was rewritten.
				if (reload)
					mDataProviderEditor.load(mDocumentTemplate);
			}
		}
	}

	/**
	 * Internal class for creating a dummy document template.
	 */
	private class DummyDocumentReader extends StringReader
	{
		/**
		 * Creates an instance.
		 * 
		 * @param projectName Name of the project.
		 */
		public DummyDocumentReader(String projectName)
		{
			// The whole content is one line, ".BASE <projectName>", which opens each temporary
			// source.
			super(".BASE " + projectName);
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.jface.dialogs.DialogPage#dispose()
	 */
	public void dispose()
	{
		// Releases the source, the listener registered in createControl, and the helper before the
		// controls are disposed.
		if (mSourceCode != null)
			mSourceCode.dispose();
		mFileSelectionEntry.removeFileSelectionChangeListener(this);
		mHelper.dispose();
		super.dispose();
	}

	@Override
	public void fileSelectionChanged(boolean fromDialog)
	{
		// Each change of the selected file, typed or chosen in the dialog, rebuilds the content.
		reloadTemplateContent();
	}

	private void reloadTemplateContent()
	{
		// load reads mDataBindingFile and refreshCopyMetadataEnabled depends on it, so it is
		// stored first.
		mDataBindingFile = mFileSelectionEntry.getSelectedFile();
		mDataProviderEditor.setReadOnly(mDataBindingFile != null);
		checkCopyFromFile();
		checkPageCompleted();
		load();
		refreshCopyMetadataEnabled();
	}

	private void checkCopyFromFile()
	{
		// Reports a missing file only when copy-from is checked; otherwise the error is cleared.
		if (mCopyFromExistingDataBinding && mDataBindingFile == null)
			updateStatus(Messages.getString("MissingOrInvalidFile"));
		else
			updateStatus(null);
	}

	public OutputStream getTemplateContentStream()
	{
		// Serializes the current source as UTF-8 bytes; null when binding is off or nothing has
		// been loaded. Write errors are logged and the stream is still returned.
		if (mDefineDataBinding && mSourceCode != null)
		{
			OutputStream result = new ByteArrayOutputStream();
			try
			{
				mSourceCode.write(new OutputStreamWriter(result, "UTF-8"));
			}
			catch (IOException e)
			{
				CommonPlugin.logError(getClass(), "Error writting source code", e);
			}
			return result;
		}
		return null;
	}

	public boolean isDefineDataBinding()
	{
		return mDefineDataBinding;
	}

	public InputStream getDataBindingFileStream(IContainer container, IContainer templateContainer, String templateFileName)
	{
		// Stamps the new template's path into the helper's definition before serializing it.
		addTemplateToDataBinding(templateContainer, templateFileName, mHelper.getDataBindingDefinition());
		return mHelper.getDataBindingContentStream();
	}

	public static void addTemplateToDataBinding(IContainer templateContainer, String templateFileName,
			DataBindingDefinition dataBinding)
	{
		// Builds the template's path from its container and file name; a null definition is left
		// untouched.
		if (dataBinding != null)
		{
			IFile file = templateContainer.getFile(new Path(templateFileName));
			String templateName = PathUtil.toMTextPath(file.getFullPath(), true, false);
			dataBinding.setTemplateName(templateName);
		}
	}

	public String getContainerName()
	{
		return mFilenameEditor.getContainerName();
	}

	public String getFileName()
	{
		return mFilenameEditor.getFileName();
	}

	public IFile getDataBindingFile()
	{
		return mDataBindingFile;
	}

	public void copyDataBindingPropertyFile(IFile newDataBindingFile, IFile oldDataBindingFile,
			IProgressMonitor monitor) throws CoreException
	{
		// Nothing is copied unless both files are given and the old property file exists.
		if (oldDataBindingFile == null || newDataBindingFile == null)
			return;

		IFile oldPropertyFile = ResourceProperties.getPropertyFile(oldDataBindingFile);
		if (oldPropertyFile != null)
		{
			IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(oldPropertyFile.getFullPath());
			if (file != null && file.exists())
			{
				DataBindingProperties dataBindingProperties = DataBindingProperties.getDataBindingProperties(
						newDataBindingFile);
				try
				{
					IFile newPropertyFile = dataBindingProperties.getPropertyFile();
					// The old property contents are written to the new binding's property file;
					// release runs even if create throws.
					newPropertyFile.create(oldPropertyFile.getContents(), IResource.FORCE, monitor);
				}
				finally
				{
					dataBindingProperties.release();
				}
			}
		}
	}

	public void setTemplateFileName(String fileName)
	{
		mTemplateFileName = fileName;
		// Before createControl the name is only stored, and applied when the editor is created.
		if (mFilenameEditor != null)
			mFilenameEditor.setFileName(fileName);
	}
	
	public void initialize()
	{
		if (! mInitialized)
		{
			// Runs once: the first load, then the page is marked complete and mInitialized set, so
			// isPageComplete uses the stored state from then on.
			defineDataBindingChanged(true);
			setPageComplete(true);
			mInitialized = true;
			// Refreshes the wizard buttons, since completeness reporting has just switched mode.
			getContainer().updateButtons();
		}
	}
	
	@Override
	public boolean isPageComplete()
	{
		if (! mInitialized)
			return true;
		
		return super.isPageComplete();
	}

	/**
	 * Enables metadata copying only when template copying is selected and both projects have
	 * equal, non-null metadata project sets.
	 */
	private void refreshCopyMetadataEnabled()
	{
		Set<IProject> metadataProjects;
		Set<IProject> metadataProjectsOfDatabindingFile;
		try
		{
			metadataProjects = mProject != null ? WorkspaceResourceUtils.getMetadataProjects(mProject) : null;
			metadataProjectsOfDatabindingFile = mDataBindingFile != null ? WorkspaceResourceUtils.getMetadataProjects(mDataBindingFile.getProject()) : null;
		}
		catch (CoreException e)
		{
			// A lookup failure counts as no match, which disables the checkbox.
			metadataProjects = null;
			metadataProjectsOfDatabindingFile = null;
		}
		boolean projectCondition = mProject != null
				&& mDataBindingFile != null
				&& metadataProjects != null
				&& metadataProjects.equals(metadataProjectsOfDatabindingFile);
		
		boolean enabled = mCopyMetadataButton.isEnabled();
		boolean newEnabled = mCopyTemplateButton.getSelection() && projectCondition;
		mCopyMetadataButton.setEnabled(newEnabled);
		// When the checkbox goes from disabled to enabled it is also selected, so matching
		// projects copy metadata by default.
		if (! enabled && newEnabled)
			mCopyMetadataButton.setSelection(true);
		
		refreshCopyMetadataContent();
	}
	
	boolean isCopyMetadata()
	{
		return mCopyMetadataContent;
	}

	void copyMetadata(IFile newDataBindingFile, IFile oldDataBindingFile, IProgressMonitor monitor)
			throws CoreException, IOException, ProviderException
	{
		// Copies the old binding's metadata file to the new binding's metadata location; does
		// nothing if the old file is absent.
		IFile metadataFile = MetadataLoader.getResourceMetadataFile(oldDataBindingFile);
		if (metadataFile.exists())
		{
			MetadataNodeInstance root = MetadataLoader.loadMetadata(metadataFile,
					CommonPlugin.getWorkbenchResourceProvider(), MetadataNode.METADATA_RESOURCETYPE_DATABINDING, -1, false,
					true, false);
			IFile metadataFileNew = MetadataLoader.getResourceMetadataFile(newDataBindingFile);
			MetadataLoader.saveMetadata(root, metadataFileNew, true, monitor);
		}
	}
	
	void copyTranslations(IFile newDataBindingFile, IFile origDataBindingFile,
			IProgressMonitor monitor) throws CoreException
	{
		String newMTextPath = PathUtil.toMTextPath(newDataBindingFile.getFullPath());
		// Translation files for the new binding are located by its document name and each original
		// locale.
		DocumentName newDataBindingDocumentName = new DocumentName(newMTextPath);
		
		List<CommonPlugin.TranslationFileInfo> origTranslations = CommonPlugin.getInstance()
				.getAvailableTranslations(origDataBindingFile, ".dataBinding");
		// A CoreException from any create stops the loop, and copies made earlier in it stay in
		// place.
		for (CommonPlugin.TranslationFileInfo translation : origTranslations)
		{
			IFile origTranslationFile = translation.getFile();
			Locale origLocale = translation.getLocale();
			
			IFile newTranslationFile = CommonPlugin.getInstance().getTranslationPropertyFile(newDataBindingDocumentName,
					origLocale);
			InputStream contents = origTranslationFile.getContents();
			newTranslationFile.create(contents, true, monitor);
		}
	}
}
